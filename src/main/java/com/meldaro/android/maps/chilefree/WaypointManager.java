package com.meldaro.android.maps.chilefree;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 *
 * Helper to update waypoints in ContentProvider
 *
 */
public class WaypointManager {
    /**
     * Sentinel id for an entry that has not been stored yet.
     */
    public static final Long NO_ID = -1L;

    /**
     *
     * Updates ContentProvider with waypoint data
     * @param context - Android Context
     * @param id - waypoint id, or NO_ID for a new entry
     * @param name - waypoint name
     * @param comment - waypoint comment/remarks
     * @param lat - latitude
     * @param lon - longitude
     * @return Uri of the inserted entry, or null if an existing entry was updated
     */
    public static Uri update(Context context, Long id, String name, String comment, double lat, double lon) {
        ContentValues values = new ContentValues();
        values.put(POIProvider.WAYPOINT_CONFIG[0][2], Utils.escape(name));
        values.put(POIProvider.WAYPOINT_CONFIG[1][2], Utils.escape(comment));
        values.put(POIProvider.WAYPOINT_CONFIG[2][2], lat);
        values.put(POIProvider.WAYPOINT_CONFIG[3][2], lon);

        if (id != null && !NO_ID.equals(id)) {
            context.getContentResolver().update(POIProvider.WAYPOINT_URI, values, "_id = ?", new String[] {id.toString()});
            context.getContentResolver().notifyChange(POIProvider.WAYPOINT_URI, null);
            return null;
        }
        return context.getContentResolver().insert(POIProvider.WAYPOINT_URI, values);
    }

    /**
     *
     * Stores a waypoint read from a GPX file as a new entry
     * @param context - Android Context
     * @param name - waypoint name
     * @param comment - waypoint comment/remarks
     * @param lat - latitude
     * @param lon - longitude
     */
    public static void importWaypoint(Context context, String name, String comment, double lat, double lon) {
        update(context, NO_ID, name, comment, lat, lon);
    }

    /**
     *
     * Deletes waypoint data from ContentProvider
     * @param context - Android Context
     * @param id - waypoint id, nothing is deleted for NO_ID
     */
    public static void delete(Context context, Long id) {
        if (id != null && !NO_ID.equals(id)) {
            context.getContentResolver().delete(POIProvider.WAYPOINT_URI, "_id = ?", new String[] {id.toString()});
            context.getContentResolver().notifyChange(POIProvider.WAYPOINT_URI, null);
        }
    }
}
