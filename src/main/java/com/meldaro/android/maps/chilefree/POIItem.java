/*
 * Holds one POI row copied out of a cursor by fromCursor, which reads columns 0 to 6 by position.
 */
package com.meldaro.android.maps.chilefree;

import android.database.Cursor;

/**
 *
 * A POI entry
 *
 */
final class POIItem {
    long key;
    String poitype;
    String name;
    double lat;
    double lon;
    String cat;
    boolean fav;
    double distance;

    /**
     *
     * Constructs POI from cursor
     *
     * @param c - cursor
     * @return POIItem
     */
    public static POIItem fromCursor(Cursor c) {
        POIItem pi = new POIItem();
        pi.key = c.getLong(0);
        pi.poitype = c.getString(1);
        pi.name = c.getString(2);
        pi.lat = c.getDouble(3);
        pi.lon = c.getDouble(4);
        pi.cat = c.getString(5);
        pi.fav = c.getInt(6) != 0;

        // Only POIDistanceSortedCursor has the distance in column 7, in km or miles per
        // MapConfiguration.units; other cursors get the marker -1000.
        if (c instanceof POIDistanceSortedCursor) {
            pi.distance = c.getDouble(7);
        }
        else {
            pi.distance = -1000;
        }
        return pi;
    }
}
