/*
 * Stand-in for Google Play services' LocationServices (play-services-location). The fused
 * provider lives in the Play services app of a phone and never answers on these machines, so this
 * small replacement hands location requests on to the platform LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
