/*
 * Stand-in for Google Play services' LocationCallback: receives the fixes that the
 * FusedLocationProviderClient stand-in hands on from the platform LocationManager.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
