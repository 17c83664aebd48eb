/*
 * Copies every row of a waypoint cursor into an in-memory cursor, ordered by DistanceSort on each
 * row's distance from a base point. That distance is added as a sixth column, "dist". The source
 * cursor is read fully and closed in the constructor, so callers must not use it afterwards.
 */
package com.meldaro.android.maps.chilefree;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("all")
class WaypointDistanceSortedCursor extends MatrixCursor {
    WaypointDistanceSortedCursor(Cursor wpcursor, double baselat, double baselon) {
        super(new String[] { "_id", "name", "comment", "lat", "lon", "dist" }, wpcursor.getCount());
        List<Pair<Double, Integer>> distances = new ArrayList<>();
        wpcursor.moveToFirst();
        while(!wpcursor.isAfterLast()) {
            // Columns 3 and 4 of the source are latitude and longitude, the same positions WPItem
            // reads.
            double dist = MapComputations.distance(baselat, baselon, wpcursor.getDouble(3), wpcursor.getDouble(4));
            // dist is in km; any units setting other than "0" shows miles
            if (!Objects.equals(MapConfiguration.units, "0")) {
                dist = MapComputations.kmToMiles(dist);
            }
            // Only the distance and the row position are kept here; each row is read again by
            // position once the list is sorted.
            distances.add(new Pair<>(dist, wpcursor.getPosition()));
            wpcursor.moveToNext();
        }
        Collections.sort(distances, new DistanceSort());
        for(Pair<Double, Integer> pair : distances) {
            wpcursor.moveToPosition(pair.second);
            addRow(new Object[] {wpcursor.getInt(0), wpcursor.getString(1), wpcursor.getString(2), wpcursor.getDouble(3), wpcursor.getDouble(4), pair.first });
        }
        // The constructor closes the cursor it was given, so ownership passes here.
        wpcursor.close();
    }
}
