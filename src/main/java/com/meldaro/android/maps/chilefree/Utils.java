/*
 * Static helpers shared across the app: version lookup, character escaping, permission checks, a
 * synchronous content query, free-space measurement, and coordinate parsing and range checks. The
 * static block sets the number format, the escape tables and the map-start intent flags when the
 * class is first used. Transliterator reads the same escape tables as its base pair.
 */
package com.meldaro.android.maps.chilefree;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import java.text.DecimalFormat;

import org.apache.commons.lang3.StringUtils;

import pub.devrel.easypermissions.EasyPermissions;

@SuppressWarnings("all")
final class Utils {
    static DecimalFormat distformat;
    static String escapeIn, escapeOut;
    static int MAPSTARTFLAGS;

    static int getVersionNumber(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 when the package manager cannot find the app's own package name.
            return 0;
        }
    }

    static String escape(String text) {
        // By position in the two tables, each '?' or '%' becomes a space and each double quote
        // becomes an apostrophe.
        return StringUtils.replaceChars(text, escapeIn, escapeOut);
    }

    static void startActivity(String logName, Context context, Class actClass) {
        Log.i(logName, "starting activity");
        context.startActivity(new Intent(context, actClass));
    }

    static boolean hasLocationPermission(Context context) {
        return (EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION));
    }

    static boolean hasWriteExternalStoragePermission(Context context) {
        return (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    static boolean hasReadExternalStoragePermission(Context context) {
        return (EasyPermissions.hasPermissions(context, Manifest.permission.READ_EXTERNAL_STORAGE));
    }

    static Cursor managedQuery(Activity activity, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        CursorLoader cursorLoader = new CursorLoader(activity, uri, projection, selection, selectionArgs, sortOrder);
        // loadInBackground runs the query on the calling thread and hands back the cursor, which
        // the caller must close.
        return cursorLoader.loadInBackground();
    }

    static long getFreeDiskSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // The cast widens to long before multiplying, so large volumes cannot overflow int. For
        // example, 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000, beyond
        // Integer.MAX_VALUE.
        return ((long) stat.getBlockSize() * stat.getAvailableBlocks());
    }

    /**
     * The coordinate typed or linked, or NaN when the text is no number, so that verifyLatLon
     * refuses it.
     */
    static double parseCoordinate(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    static boolean verifyLatLon(double lat, double lon) {
        // The bounds are strict, so exactly ±90 latitude or ±180 longitude is refused. NaN fails
        // every comparison, so it is refused as well.
        return lat < 90 && lat > - 90 && lon < 180 && lon > -180;
    }

    static {
        // At most one decimal: 2.0 shows as "2" and 3.14 as "3.1".
        distformat = new DecimalFormat("#.#");
        escapeIn = "?%\"";
        escapeOut = "  '";
        // Brings an already running instance of the target activity to the front instead of
        // starting another one.
        MAPSTARTFLAGS = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
    }
}
