package com.teltanor.Location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * It needs ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION permissions
 **/
public class Location_Utils {
    /**
     * Trigger values only decide the flag passed to the failure callbacks. Only TRIGGER_SERVICE
     * passes true.
     */
    public static final int TRIGGER_SERVICE = 1;
    public static final int TRIGGER_INTERFACE = 2;

    /**
     * Must equal the code the activity matches in onRequestPermissionsResult (100), or grant
     * results are ignored.
     */
    public static int PERMISSION_REQUEST_CODE = 100;

    private Activity activity;
    private FusedLocationProviderClient fused_location_client;

    /**
     * Location_Interface interface for getting location updates
     **/
    private Location_Interface location_interface;

    /**
     * ActivityResultLauncher is used to handle the result of starting an activity for result
     * The callback will be executed when the user turns on the gps/network.
     * So invoke the on_service_enabled method in the callback of the launcher when the activity object for location request is executed
     **/
    private ActivityResultLauncher<Intent> location_launcher;

    Context context;

    public Location_Utils(Activity activity, Context context, ActivityResultLauncher<Intent> location_launcher, Location_Interface location_interface) {
        this.activity = activity;
        this.context = context;
        this.location_launcher = location_launcher;
        this.location_interface = location_interface;
    }

    /**
     * check the app has ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION permissions
     *
     * @return boolean
     **/
    public boolean is_permission_granted() {
        // Both permissions are required. Holding only coarse location counts as not granted.
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * checks that both the GPS and the network location providers are enabled.
     *
     * @return boolean
     **/
    public boolean is_location_enabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Both providers must be on. GPS-only or network-only counts as disabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * It prompts user to grant the permissions as required for the app
     **/
    public void request_permission() {
        ActivityCompat.requestPermissions(this.activity, new String[]
                {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_CODE);
    }

    public boolean check_permission() {
        // Trigger 0 matches neither constant, so failures report false and never re-prompt.
        return check_permission(0);
    }

    /**
     * checks the location permissions and that the location services are enabled.
     *
     * @return boolean
     **/
    public boolean check_permission(int trigger) {
        // Permission is checked before service, so at most one callback fires per call.
        if (!is_permission_granted()) {
            location_interface.on_permission_denied(trigger == TRIGGER_SERVICE);
            return false;
        }

        if (!is_location_enabled()) {
            location_interface.on_service_disabled(trigger == TRIGGER_SERVICE);
            return false;
        }

        return true;
    }

    public AlertDialog.Builder open_service_alert() {
        // The alert is for a service that is off, so it needs the permission alone.
        if (!is_permission_granted()) {
            return null;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this.activity);
        // Not cancelable, so only the two buttons dismiss it.
        dialog.setCancelable(false);
        dialog.setTitle("Location services not active");
        dialog.setMessage("Please enable location services to continue");

        dialog.setPositiveButton("Settings",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog_interface, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.putExtra("job", Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.putExtra("job_code", PERMISSION_REQUEST_CODE);
                        // The result goes to the activity's launcher callback, which re-checks and
                        // then fetches the location.
                        location_launcher.launch(intent);
                    }
                });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog_interface, int which) {
                dialog_interface.cancel();
                location_interface.on_service_dialog_negative();
            }
        });

        dialog.show();
        // Returns the builder after showing the dialog. Returns null without the permission.
        return dialog;
    }

    /**
     * Get the last known location of the device
     **/
    public void get_location() {
        if (!check_permission(TRIGGER_SERVICE)) {
            return;
        }

        fused_location_client = LocationServices.getFusedLocationProviderClient(activity);
        // The lint warning is suppressed because the check above returns early unless both
        // permissions are held.
        @SuppressLint("MissingPermission")
        Task<Location> task_location = fused_location_client.getLastLocation();
        task_location.addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(@NonNull Task<Location> task) {
                if (!task.isSuccessful() || task.getResult() == null) {
                    location_interface.on_error("Unable to get location : " + task.toString());
                    return;
                }
                Location location = task.getResult();
                location_interface.on_success(location);
            }
        });
    }

    /**
     * get the area name from the latitude and longitude
     **/
    public String get_area_name(double latitude, double longitude) {
        // TRIGGER_INTERFACE keeps calls from on_success from prompting. A failed check returns "".
        if (!check_permission(TRIGGER_INTERFACE)) {
            return "";
        }

        String area = "";
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            // Only the first address is requested. Its locality may be null, and on IOException
            // the method returns "".
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses == null || addresses.isEmpty()) {
                return area;
            }
            area = addresses.get(0).getLocality();
        } catch (IOException exception) {
            location_interface.on_area_error(exception);
        }
        return area;
    }

}
