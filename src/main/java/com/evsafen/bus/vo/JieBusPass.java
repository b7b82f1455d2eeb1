/*
 * Carries a route together with one stop's id, sequence, direction and status.
 */
package com.evsafen.bus.vo;

public class JieBusPass {
	public JieBusRoute route = null;
	public String stopId = "";
	public int stopSequence = 0;
	public int stopDirection = 0;
	public String stopStatus = "載入中";
}
