// Stand-in for play-services-location (README: stubs/). The real library gives no location without
// the Google Play services app on the device, which these machines lack; this keeps only what
// Location_Utils calls and hands the request to the platform LocationManager.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
