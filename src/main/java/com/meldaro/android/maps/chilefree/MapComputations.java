/*
 * Computes great-circle distance in kilometers with the haversine formula over a 6371 km earth
 * radius, and offers a LatLong overload and a kilometers-to-miles conversion.
 */
package com.meldaro.android.maps.chilefree;

import org.mapsforge.core.model.LatLong;

/**
 * Calculates average distances between two latitude/longitude points.
 */
class MapComputations {
	//The mean radius of the earch is 3959.87433 miles.
	private static double EARTH_RADIUS = 6371; // km (1 mile = 1.609344 km)
	
	static double distance(double startLat, double startLon, double endLat, double endLon) {
		double dLat = Math.toRadians(endLat - startLat);
		double dLon = Math.toRadians(endLon - startLon);
		
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
	            Math.cos(Math.toRadians(startLat)) * Math.cos(Math.toRadians(endLat)) *
	            Math.sin(dLon/2) * Math.sin(dLon/2);
		
		// For example, two points one degree of latitude apart give dLat ≈ 0.017453 rad, a ≈
		// 7.6e-5 and c ≈ 0.017453, so d ≈ 111.2 km.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		double d = EARTH_RADIUS * c;
		return d;
	}
	
	static double distance(LatLong start, LatLong end) {
		return distance(start.latitude, start.longitude, end.latitude, end.longitude);
	}
	
	static double kmToMiles(double km) {
		return km * 0.621371192;
	}
}
