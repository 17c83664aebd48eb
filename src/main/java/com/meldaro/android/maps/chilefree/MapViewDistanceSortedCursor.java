/*
 * Builds an in-memory copy of a map-view query ordered by distance from a given point. It appends
 * a dist column in kilometers when MapConfiguration.units is "0" and in miles otherwise. The
 * constructor reads every source row and then closes the source cursor, so the caller must not use
 * that cursor afterwards.
 */
package com.meldaro.android.maps.chilefree;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//extends MatrixCursor and abstracts the sorting aspects;
//user can get mapviews ordered by distance from a given location
class MapViewDistanceSortedCursor extends MatrixCursor {
	MapViewDistanceSortedCursor(Cursor c, double lat1, double lon1) {
		super(new String[] {"_id", "name", "comment", "lat", "lon", "zoom", "dist"}, c.getCount());
		double currentDistance;
		
		List<Pair<Double, Integer>> distances = new ArrayList<Pair<Double, Integer>>();
		c.moveToFirst();
	    while (!c.isAfterLast()) {
	    	currentDistance = MapComputations.distance(lat1, lon1, c.getDouble(3), c.getDouble(4));
	    	if (!"0".equals(MapConfiguration.units)) {
	    		currentDistance = MapComputations.kmToMiles(currentDistance);
	    	}
	    	// Each distance is paired with its source row position, so the rows can be read again
	    	// in the order DistanceSort gives.
	    	distances.add(new Pair<Double,Integer>(currentDistance, c.getPosition()));
	    	c.moveToNext();
	    }
		Collections.sort(distances, new DistanceSort());
		for (Pair<Double, Integer> distance : distances) {
		    c.moveToPosition(distance.second);
		    addRow(new Object[] 
		    		{
		    		c.getInt(0),
		    		c.getString(1),
		    		c.getString(2),
		    		c.getDouble(3),
		    		c.getDouble(4),
		    		c.getInt(5),
		    		distance.first
		    		}); 
		}
        c.close();
	}
}
