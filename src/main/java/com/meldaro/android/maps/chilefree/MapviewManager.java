package com.meldaro.android.maps.chilefree;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 *
 * Helper to update mapviews in ContentProvider
 *
 */
public class MapviewManager {
    /**
     * Sentinel id for an entry that has not been stored yet.
     */
    public static final Long NO_ID = -1L;

    /**
     *
     * Updates ContentProvider with mapview data
     * @param context - Android Context
     * @param id - mapview id, or NO_ID for a new entry
     * @param name - mapview name/title
     * @param comment - mapview comment/remarks
     * @param lat - latitude
     * @param lon - longitude
     * @param zoom - zoomlevel
     * @return Uri of the inserted entry, or null if an existing entry was updated
     */
    public static Uri update(Context context, Long id, String name, String comment, double lat, double lon, int zoom) {
        // Stays null when an existing row is updated, so callers can tell insert from update.
        Uri ret = null;

        ContentValues values = new ContentValues();
        // Name and comment are stored escaped, not as typed.
        name = Utils.escape(name);
        comment = Utils.escape(comment);
        // Column names come from the third entry of each MAPVIEW_CONFIG row, in the order name,
        // comment, lat, lon, zoom. Readers rely on this order.
        values.put(POIProvider.MAPVIEW_CONFIG[0][2], name);
        values.put(POIProvider.MAPVIEW_CONFIG[1][2], comment);
        values.put(POIProvider.MAPVIEW_CONFIG[2][2], lat);
        values.put(POIProvider.MAPVIEW_CONFIG[3][2], lon);
        values.put(POIProvider.MAPVIEW_CONFIG[4][2], zoom);

        // Any id other than NO_ID is treated as an existing row, and no insert happens.
        if (id != MapviewManager.NO_ID) {
            // existing entry, update ...
            String where = "_id = " + id.toString();
            context.getContentResolver().update(POIProvider.MAPVIEW_URI, values, where, null);
            // Tells observers of MAPVIEW_URI that the data changed.
            context.getContentResolver().notifyChange(POIProvider.MAPVIEW_URI, null);
        }
        else {
            // adding new entry, insert ...
            ret = context.getContentResolver().insert(POIProvider.MAPVIEW_URI, values);
        }
        return ret;
    }

    /**
     *
     * Deletes mapview data from ContentProvider
     * @param context - Android Context
     * @param id - mapview id, nothing is deleted for NO_ID
     */
    public static void delete(Context context, Long id) {

        // NO_ID makes this a no-op.
        if (id != NO_ID) {
            String where = "_id = " + id.toString();
            context.getContentResolver().delete(POIProvider.MAPVIEW_URI, where, null);
            context.getContentResolver().notifyChange(POIProvider.MAPVIEW_URI, null);
        }
    }

    /**
     *
     * Delete all mapviews from ContentProvider
     * @param context - Android Context
     */
    public static void deleteAll(Context context) {
        // A null selection removes every mapview row.
        context.getContentResolver().delete(POIProvider.MAPVIEW_URI, null, null);
        context.getContentResolver().notifyChange(POIProvider.MAPVIEW_URI, null);
    }

}
