/*
 * Holds a route's go stops (direction 0) and back stops (direction 1) and works out from stop
 * names which way a vehicle runs. getIndexByStopName finds a stop by a loosely matched name.
 * getDirection tries the go list first and falls back to getBackDirection on the back list, and
 * both return only 0 or 1.
 */
package com.evsafen.bus.vo;

import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;

import java.util.ArrayList;

public class JieBusTable {
	public JieBusRoute route = null;
	public ArrayList<JieBusStop> goStopList = new ArrayList<JieBusStop>();
	public ArrayList<JieBusStop> backStopList = new ArrayList<JieBusStop>();
	public String updateTime = "1985/03/02 12:12:12";
	
	/**
	 * Returns the first index whose name matches once the listed characters are stripped from both
	 * names, or -1 if none does; an empty stopName returns -1 at once.
	 */
	public int getIndexByStopName(String stopName, int direction) {
		if (!stopName.equals("")) {
			// A direction of 1 selects backStopList; any other value searches goStopList.
			ArrayList<JieBusStop> stopList = goStopList;
			if (direction == 1)
				stopList = backStopList;

			String[] removeStrings = {"台", "臺", "火", "車", "站", "路"};
			int index = -1;
			
			// 試看看一模一樣的站名
			for (int i = 0; i < stopList.size(); i++) {
				if (JieStringTools.removeStrings(stopList.get(i).name, removeStrings).equals(JieStringTools.removeStrings(stopName, removeStrings))) {
					index = i;
					break;
				}
			}
			
			// 大範圍找站名（有包含即可）
			if (index == -1 && !JieStringTools.removeStrings(stopName, removeStrings).equals("")) {
				for (int i = 0; i < stopList.size(); i++) {
					JieBusStop stop = stopList.get(i);
					if (!JieStringTools.removeStrings(stop.name, removeStrings).equals("") && (JieStringTools.removeStrings(stop.name, removeStrings).contains(JieStringTools.removeStrings(stopName, removeStrings)) ||
						JieStringTools.removeStrings(stopName, removeStrings).contains(JieStringTools.removeStrings(stop.name, removeStrings)))) {
						index = i;
						break;
					}
				}
			}
			
			return index;
		}
		
		return -1;
	}
	
	/**
	 * Works on the go list first. A departure at index 0 gives 1. Otherwise a found vehicle after
	 * the departure gives 1 and one at or before it gives 0; for example, departure 3 and vehicle
	 * 5 give 1. If the departure is not found, a vehicle after the destination gives 1, and every
	 * other case defers to getBackDirection.
	 */
	public int getDirection(String departureStopName, String vehicleStopName, String destinationStopName) {
		int goDepartureIndex = getIndexByStopName(departureStopName, 0);

		int goVehicleIndex = getIndexByStopName(vehicleStopName, 0);
		JiePrint.print("goEndIndex = " + goDepartureIndex);
		JiePrint.print("goFocusIndex = " + goVehicleIndex);
		
		if (goDepartureIndex != -1) { // 出發站有找到
			if (goDepartureIndex == 0) {// 處於折返站，一定會走回程。
				return 1;
			} else {
				if (goVehicleIndex != -1) {
					if (goVehicleIndex > goDepartureIndex) { // 如果去程比回程後面，則往前走
						return 1;
					} else { // 否則往回走
						return 0;
					}
				} else { // 如果去程沒找到，則要取決於回程。
					return getBackDirection(departureStopName, vehicleStopName, destinationStopName);
				}
			}
		} else {
			int goDestinationIndex = getIndexByStopName(destinationStopName, 0);
			JiePrint.print("goTargetIndex = " + goDestinationIndex);
			
			if (goVehicleIndex != -1) {
				if (goDestinationIndex != -1) {
					if (goVehicleIndex > goDestinationIndex) { // 如果去程比回程後面，則往前走
						return 1;
					} else { // 否則往回走
						return getBackDirection(departureStopName, vehicleStopName, destinationStopName);
					}
				} else {
					return getBackDirection(departureStopName, vehicleStopName, destinationStopName);
				}
			} else {
				return getBackDirection(departureStopName, vehicleStopName, destinationStopName);
			}
		}
	}
	
	/**
	 * Back-list counterpart of getDirection with the results swapped. A departure at index 0 gives
	 * 0. A vehicle after the departure (or, if the departure is missing, after the destination)
	 * gives 0, and one at or before it gives 1. A vehicle found with neither stop found gives 0.
	 * With no vehicle match, a found destination gives 1 and otherwise the result is 0.
	 */
	private int getBackDirection(String departureStopName, String vehicleStopName, String destinationStopName) {
		int backDepartureIndex = getIndexByStopName(departureStopName, 1);
		int backVehicleIndex = getIndexByStopName(vehicleStopName, 1);
		JiePrint.print("backEndIndex = " + backDepartureIndex);
		JiePrint.print("backFocusIndex = " + backVehicleIndex);
		
		if (backDepartureIndex != -1) {
			if (backDepartureIndex == 0) {
				return 0;
			} else {
				if (backVehicleIndex != -1) {
					if (backVehicleIndex > backDepartureIndex) { // 如果去程比回程後面，則往前走
						return 0;
					} else { // 否則往回走
						return 1;
					}
				} else {
					int backDestinationIndex = getIndexByStopName(destinationStopName, 1);
					JiePrint.print("backTargetIndex = " + backDestinationIndex);
					if (backDestinationIndex != -1) {
						return 1;
					} else {
						return 0;
					}
				}
			}
		} else {
			int backDestinationIndex = getIndexByStopName(destinationStopName, 1);
			JiePrint.print("backTargetIndex = " + backDestinationIndex);
			
			if (backVehicleIndex != -1) {
				if (backDestinationIndex != -1) {
					if (backVehicleIndex > backDestinationIndex) { // 如果去程比回程後面，則往前走
						return 0;
					} else { // 否則往回走
						return 1;
					}
				} else {
					return 0;
				}
			} else {
				if (backDestinationIndex != -1) {
					return 1;
				} else {
					return 0;
				}
			}
		}
	}
}
