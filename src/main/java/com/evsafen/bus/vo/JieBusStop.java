/*
 * Mutable record of one stop on a route, with coordinates, status text, plate number, sequence,
 * direction and distance.
 */
package com.evsafen.bus.vo;

public class JieBusStop {
	public String city = "";
	public String routeId = "";
	public String id = "";
	public String name = "";
	public double lat = 0.0;
	public double lng = 0.0;
	public String status = "載入中";
	
	public String plateNumber = "";
	public int sequence = 0;
	public int direction = 0;
	public double distance = 0;
}
