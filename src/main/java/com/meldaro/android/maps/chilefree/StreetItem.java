/*
 * Holds one street search hit, read by column index from a cursor positioned on a row.
 */
package com.meldaro.android.maps.chilefree;

import android.database.Cursor;

/**
 * A result row with all columns for one street search hit. Optional distance
 */
final class StreetItem {
	long key;
	String name;
	double minlat;
	double maxlat;
	double minlon;
	double maxlon;
	double ctrlat;
	double ctrlon;
	double distance;
	String info;

	public static StreetItem fromCursor(Cursor streetCursor) {
		StreetItem item = new StreetItem();
		item.key = streetCursor.getLong(0);
		item.name = streetCursor.getString(1);
		item.minlat = streetCursor.getDouble(2);
		item.maxlat = streetCursor.getDouble(3);
		item.minlon = streetCursor.getDouble(4);
		item.maxlon = streetCursor.getDouble(5);
		item.ctrlat = streetCursor.getDouble(6);
		item.ctrlon = streetCursor.getDouble(7);
		// Column 8, the search term, is skipped.
		item.info = streetCursor.getString(9);
		// Only the distance-sorted cursor has column 10. Other cursors get -1000.0 to mark that no
		// distance is known.
		if (streetCursor instanceof StreetDistanceSortedCursor) {
			item.distance = streetCursor.getDouble(10);
		} else {
			item.distance = -1000.0D;
		}
		return item;
	}
}
