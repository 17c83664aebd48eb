package com.meldaro.android.maps.chilefree;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *
 * A cursor that is sorted on the distance from a POI
 *
 */
class POIDistanceSortedCursor extends MatrixCursor {

    /**
     *
     * Constructor that sorts the cursor
     * @param cursor - original cursor
     * @param lat - latitude of POI
     * @param lon - longitude of POI
     */
    POIDistanceSortedCursor(Cursor cursor, double lat, double lon) {
        // The first seven columns mirror the source cursor. "dist" at index 7 is the column
        // POIItem reads.
        super(new String[] { "_id", "poitype", "name", "lat", "lon", "cat", "fav", "dist" }, cursor.getCount());

        List<Pair> relPosAndDist = new ArrayList<Pair>();

        double realDistance;

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            // The distance is in kilometres and is converted to miles unless units is "0".
            realDistance = MapComputations.distance(lat, lon, cursor.getDouble(3), cursor.getDouble(4));
            if (!"0".equals(MapConfiguration.units)) {
                realDistance = MapComputations.kmToMiles(realDistance);
            }
            // Keeps the original row position with its distance, so rows can be copied in sorted
            // order.
            relPosAndDist.add(new Pair(realDistance, cursor.getPosition()));
            cursor.moveToNext();
        }

        Collections.sort(relPosAndDist, new DistanceSort());

        for (Pair p : relPosAndDist) {
            cursor.moveToPosition((Integer) p.second);
            addRow(new Object[] { cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getDouble(3),
                    cursor.getDouble(4), cursor.getString(5), cursor.getInt(6), p.first });
        }

        // Closes the source cursor; callers must not use it afterwards.
        cursor.close();
    }
}
