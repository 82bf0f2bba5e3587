/*
 * Stand-in for com.google.android.gms.location.LocationServices (play-services-location): Google
 * Play services is not on these machines, so the served client's getLastLocation always fails;
 * this one hands out the stand-in FusedLocationProviderClient.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
