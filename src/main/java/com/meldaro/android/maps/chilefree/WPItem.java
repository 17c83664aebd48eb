/*
 * Builds a plain waypoint record from the cursor's current row, reading columns by position: id,
 * name, comment, latitude, longitude and, when present, distance.
 */
package com.meldaro.android.maps.chilefree;

import android.database.Cursor;

@SuppressWarnings("all")
final class WPItem {
    long key;
    String name;
    String comment;
    double lat;
    double lon;
    double distance;

    public static WPItem fromCursor(Cursor cursor) {
        WPItem item = new WPItem();
        item.key = cursor.getLong(0);
        item.name = cursor.getString(1);
        item.comment = cursor.getString(2);
        item.lat = cursor.getDouble(3);
        item.lon = cursor.getDouble(4);
        // Only WaypointDistanceSortedCursor has a sixth column. Items from other cursors get
        // -1000, marking them as having no distance.
        if (cursor instanceof WaypointDistanceSortedCursor) {
            item.distance = cursor.getDouble(5);
        } else {
            item.distance = -1000;
        }
        return item;
    }
}
