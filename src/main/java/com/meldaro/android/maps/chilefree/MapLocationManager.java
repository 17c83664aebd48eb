/*
 * Wraps the fused location provider. requestLocationUpdates registers a caller-supplied callback
 * for high-accuracy fixes every five seconds when location permission is held, and otherwise asks
 * for that permission under request code 189. removeLocationUpdates unregisters the same callback.
 * The last known location is kept in a static field, so every instance reads and writes one shared
 * value.
 */
package com.meldaro.android.maps.chilefree;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/*
 * Location services.
 */
final class MapLocationManager {

    private static String LOG = "APPL LocationManager";
    private FusedLocationProviderClient locationProviderClient;
    private static Location lastLocation;

    MapLocationManager(Context context) {
        locationProviderClient = LocationServices.getFusedLocationProviderClient(context.getApplicationContext());
    }

    public void setLastLocation(Location location) {
        MapLocationManager.lastLocation = location;
    }

    public Location lastKnownLocation() {
        return lastLocation;
    }

    /**
     * Request code 189 is MapView's; once it is granted, MapView.onPermissionsGranted calls this
     * again.
     */
    @AfterPermissionGranted(189)
    final void requestLocationUpdates(Activity activity, LocationCallback locationCallback) {
        // Request location updates, asking for the permission if it is missing.
        Log.i(LOG, "LOC requesting location updates");
        if (Utils.hasLocationPermission(activity)) {
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(5000);
            try {
                // A null Looper means callbacks run on the calling thread's Looper. If permission
                // is withdrawn between the check and this call, the SecurityException is only
                // logged and nothing is registered.
                locationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
            } catch (SecurityException e) {
                Log.e(LOG, "LOC security exception with location callback");
            }
        } else {
            Log.i(LOG, "LOC requesting location permission");
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.runtimepermission_location_text), 189,
                    "android.permission.ACCESS_FINE_LOCATION");
        }
    }

    final void removeLocationUpdates(Context context, LocationCallback locationCallback) {
        // The call is skipped when no callback exists or permission is gone, so calling this
        // before any request does nothing.
        if (locationCallback != null && Utils.hasLocationPermission(context))
            locationProviderClient.removeLocationUpdates(locationCallback);
    }

}
