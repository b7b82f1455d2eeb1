/*
 * Holds a from-city and a to-city, both set by the constructor.
 */
package com.evsafen.bus.vo;

public class JieBusQuery {
	public String fromCity;
	public String toCity;
	
	public JieBusQuery(String fromCity, String toCity) {
		this.fromCity = fromCity;
		this.toCity = toCity;
	}
}
