/*
 * Flat copy of a route and one of its stops, filled from a JieBusRoute and a JieBusStop and turned
 * back into a route by getRoute.
 */
package com.evsafen.bus.vo;

public class JieBusFavorite {
	// 路線相關資料
	public String routeCity = "";
	public String routeId = "";
	public String routeName = "";
	public String routeDesc = "";
	public String routeDepartureStopName = "";
	public String routeDestinationStopName = "";
	public String routeInfo = "";
	public String stopCity = "";
	public String stopId = "";
	public String stopName = "";
	public double stopLat = 0.0;
	public double stopLng = 0.0;
	
	public int stopSequence = 0;
	public int stopDirection = 0;
	/**
	 * The constructor does not copy stop.status, so this field keeps its default text until it is
	 * changed elsewhere.
	 */
	public String stopStatus = "載入中";
	
	public JieBusFavorite(JieBusRoute route, JieBusStop stop) {
		routeCity = route.city;
		routeId = route.id;
		routeName = route.name;
		routeDesc = route.desc;
		routeDepartureStopName = route.departureStopName;
		routeDestinationStopName = route.destinationStopName;
		routeInfo = route.info;

		stopCity = stop.city;
		stopId = stop.id;
		stopName = stop.name;
		stopLat = stop.lat;
		stopLng = stop.lng;
		
		stopSequence = stop.sequence;
		stopDirection = stop.direction;
	}
	
	/**
	 * Builds a new JieBusRoute on each call from the copied route fields; direction is not stored
	 * here, so it stays at its default of 0.
	 */
	public JieBusRoute getRoute() {
		JieBusRoute route = new JieBusRoute();
		route.city = routeCity;
		route.id = routeId;
		route.name = routeName;
		route.desc = routeDesc;
		route.departureStopName = routeDepartureStopName;
		route.destinationStopName = routeDestinationStopName;
		route.info = routeInfo;
		return route;
	}
}
