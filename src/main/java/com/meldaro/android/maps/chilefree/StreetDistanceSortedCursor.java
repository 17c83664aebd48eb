/*
 * Copies every row of a street query into an in-memory cursor ordered by DistanceSort, adding a
 * "dist" column. That column holds the distance from the given point, in kilometres when units is
 * "0" and in miles otherwise. The source must have the column layout read below, and it is closed
 * afterwards.
 */
package com.meldaro.android.maps.chilefree;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class StreetDistanceSortedCursor extends MatrixCursor {

	StreetDistanceSortedCursor(Cursor cursor, double currentLat,
			double currentLon) {
		super(new String[] { StreetProvider.COLUMN_ID, "name", "minlat",
				"maxlat", "minlon", "maxlon", "ctrlat", "ctrlon",
				"search", "info", "dist" }, cursor
				.getCount());

		List<Pair<Double, Integer>> sorted = new ArrayList<Pair<Double, Integer>>();
		// An empty source leaves the cursor after the last row at once, which gives an empty
		// result.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			double distance = MapComputations.distance(currentLat, currentLon,
					cursor.getDouble(6), cursor.getDouble(7));
			if (!"0".equals(MapConfiguration.units)) {
				// convert to miles
				distance = MapComputations.kmToMiles(distance);
			}
			// The row position is kept so each row can be revisited in sorted order.
			sorted.add(new Pair<Double, Integer>(distance, cursor.getPosition()));
			cursor.moveToNext();
		}
		// sort by distance
		Collections.sort(sorted, new DistanceSort());
		// add a new entry per position
		for (Pair<Double, Integer> pair : sorted) {
			// get row with index stored in pair
			cursor.moveToPosition(pair.second);
			addRow(new Object[] {cursor.getInt(0), cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3),
					cursor.getDouble(4), cursor.getDouble(5), cursor.getDouble(6), cursor.getDouble(7), 
					cursor.getString(8), cursor.getString(9), pair.first });
		}
		// close original cursor
		cursor.close();

	}

}
