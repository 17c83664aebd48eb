package com.meldaro.android.maps.chilefree;

import android.content.ContentValues;
import android.content.Context;

/**
 *
 * Helper to mark points of interest as favourites in ContentProvider
 *
 */
public class FavouritesManager {

    /**
     *
     * Sets or clears the FAV flag of one point of interest
     * @param context - Android Context
     * @param key - the POI's _id
     * @param fav - true to mark it as favourite
     */
    public static void updateFavourite(Context context, long key, boolean fav) {
        ContentValues values = new ContentValues();
        values.put(POIProvider.POI_CONFIG[5][2], fav ? 1 : 0);
        context.getContentResolver().update(POIProvider.POI_URI, values, "_id = ?", new String[] {Long.toString(key)});
        context.getContentResolver().notifyChange(POIProvider.POI_URI, null);
    }
}
