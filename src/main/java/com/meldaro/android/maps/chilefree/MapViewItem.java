package com.meldaro.android.maps.chilefree;

import android.database.Cursor;

//object that maps MapView to database for list view adapter
final class MapViewItem {
    String name;
    String comment;
    double lat;
    double lon;
    int zoom;
    double distance;
    long key;
    
    /**
     * Reads columns by position, so the cursor must follow the order _id, name, comment, lat, lon,
     * zoom.
     */
    public static MapViewItem fromCursor(Cursor cursor) {
        MapViewItem mvi = new MapViewItem();
        mvi.key = cursor.getLong(0);
        mvi.name = cursor.getString(1);
        mvi.comment = cursor.getString(2);
        mvi.lat = cursor.getDouble(3);
        mvi.lon = cursor.getDouble(4);
        mvi.zoom = cursor.getInt(5);
        //need to see if this cursor is a distance sorted version with extra column
        if (cursor instanceof MapViewDistanceSortedCursor) {
        	mvi.distance = cursor.getDouble(6);
        }
        else {
        	// -1000 marks that no distance is known.
        	mvi.distance = -1000.0d;
        }
        return mvi;
    }
}
