// Stand-in for play-services-location (README: stubs/): the last location comes from the platform
// LocationManager instead of Google Play services.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    // The newest last-known fix of the enabled providers; a null result when there is none.
    @SuppressLint("MissingPermission")
    public Task<Location> getLastLocation() {
        LocationManager location_manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : location_manager.getProviders(true)) {
            Location location = location_manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return Tasks.forResult(newest);
    }
}
