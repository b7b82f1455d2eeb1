/*
 * Mutable route record; its text fields default to empty strings and direction defaults to 0.
 */
package com.evsafen.bus.vo;

public class JieBusRoute {
	public String city = "";
	public String id = "";
	public String name = "";
	public String desc = "";

	public String departureStopName = "";
	public String destinationStopName = "";
	public String info = "";
	
	public int direction = 0;
}
