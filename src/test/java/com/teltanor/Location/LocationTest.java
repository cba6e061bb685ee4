/*
 * Robolectric tests of the location flow reached through the page bridge. device sets up
 * permission, whether GPS is enabled, and a last known GPS position on the shadow location
 * manager, and open_home does this before building Home. An attendance photo sends the position to
 * the page, opens the camera with process type 101, and after the Camera_ActivityTest round trip
 * sends the position again before the image chunks. A plain getLocation sends only the position.
 * Missing permission leads to a request; GPS off shows an alert whose buttons lead to settings or
 * just log; a missing position logs an error. Location_Activity is checked separately for its map
 * and its returned coordinates.
 */
package com.teltanor.Location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.teltanor.Camera.Camera_Activity;
import com.teltanor.Camera.Camera_ActivityTest;
import com.teltanor.Device;
import com.teltanor.Forms.Home.Home_Activity;
import com.teltanor.R;
import com.teltanor.Recording_Shadows.Recording_WebView;
import com.teltanor.WebViewUtils.WebView_Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Recording_WebView.class)
public class LocationTest {
    /**
     * The script expected for the position set in device, with an empty third argument.
     */
    private static final String SET_LOCATION = "set_location('12.5', '77.25', '')";
    private Home_Activity home;
    private WebView_Utils bridge;

    /**
     * This only adds grants and never takes them away. The network provider is always on, so
     * `service` switches only the GPS provider.
     */
    private static void device(boolean permission, boolean service, boolean fix) {
        Application application = RuntimeEnvironment.getApplication();
        if (permission) {
            shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        ShadowLocationManager location_manager = shadowOf(application.getSystemService(LocationManager.class));
        location_manager.setProviderEnabled(LocationManager.GPS_PROVIDER, service);
        location_manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        if (fix) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(12.5);
            location.setLongitude(77.25);
            location.setTime(1000);
            location_manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
    }

    /**
     * The device is set up before Home is built, and then storage access is granted so Home does
     * not stop to ask.
     */
    private void open_home(boolean permission, boolean service, boolean fix) {
        device(permission, service, fix);
        Device.storage(true);
        home = Robolectric.buildActivity(Home_Activity.class).setup().get();
        bridge = (WebView_Utils) shadowOf((WebView) home.findViewById(R.id.webview)).getJavascriptInterface("AndroidInterface");
    }

    /**
     * Idles first so posted scripts are recorded before the list is read.
     */
    private List<String> scripts() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Recording_WebView) Shadow.extract(home.findViewById(R.id.webview))).scripts;
    }

    private Intent assert_camera_opened_with_location() {
        // The position goes to the page first, before the camera is started.
        assertEquals(SET_LOCATION, scripts().get(0));
        Intent camera_intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Camera_Activity.class.getName(), camera_intent.getComponent().getClassName());
        // 101 marks the attendance photo, against 100 for the employee photo.
        assertEquals(101, camera_intent.getIntExtra("process_type", 0));
        return camera_intent;
    }

    @Test
    public void attendance_photo_sends_the_location_before_and_after_the_capture() throws Exception {
        open_home(true, true, true);
        bridge.OnStartCamera_AttendencePhoto();
        Intent camera_intent = assert_camera_opened_with_location();
        Camera_Activity camera = Camera_ActivityTest.open_camera(camera_intent);
        // The process type comes back unchanged through the camera result.
        assertEquals(101, Camera_ActivityTest.capture_and_preview(camera, true).getIntExtra("process_type", 0));
        List<String> scripts = Camera_ActivityTest.return_to_home(home, camera_intent, camera);
        // Index 0 is the position sent before the capture, index 1 the one sent after returning,
        // and the rest are the image chunks.
        assertEquals(SET_LOCATION, scripts.get(1));
        Camera_ActivityTest.assert_image_chunks(scripts.subList(2, scripts.size()));
    }

    @Test
    public void the_page_asking_for_the_location_gets_it_and_no_camera() {
        open_home(true, true, true);
        bridge.getLocation();
        // Exactly one script is sent, and no camera is started for a plain location request.
        assertEquals(Arrays.asList(SET_LOCATION), scripts());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void without_permission_it_is_asked_for() {
        open_home(false, true, true);
        bridge.getLocation();
        // Both location permissions are requested, fine then coarse, and nothing reaches the page.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(home).getLastRequestedPermission().requestedPermissions);
        assertTrue(scripts().isEmpty());
    }

    private static void click_on_service_alert(int button) {
        // The latest dialog must be the showing alert with this title, so a different dialog fails
        // the test.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Location services not active", ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        alert.getButton(button).performClick();
        // Idles so whatever the button posted to the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void with_the_service_off_settings_leads_to_the_location_settings_and_back_to_the_fix() {
        open_home(true, false, true);
        bridge.OnStartCamera_AttendencePhoto();
        click_on_service_alert(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // GPS is turned on before the settings result arrives. Home then has to look again and go
        // on to send the position and start the camera, even though the result is canceled.
        device(true, true, true);
        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assert_camera_opened_with_location();
    }

    @Test
    public void with_the_service_off_cancel_only_logs() {
        open_home(true, false, true);
        bridge.getLocation();
        click_on_service_alert(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(scripts().isEmpty());
        // Only the last info entry is checked, since earlier entries may come from other steps.
        List<ShadowLog.LogItem> infos = ShadowLog.getLogsForTag("ONEWAY : INFO");
        assertEquals("Location services need to be enabled for this app to work", infos.get(infos.size() - 1).msg);
    }

    @Test
    public void no_fix_reports_an_error_and_opens_no_camera() {
        open_home(true, true, false);
        bridge.OnStartCamera_AttendencePhoto();
        assertTrue(scripts().isEmpty());
        assertNull(shadowOf(home).getNextStartedActivity());
        List<ShadowLog.LogItem> errors = ShadowLog.getLogsForTag("ONEWAY : ERROR");
        // Only the start of the error message is checked.
        assertTrue(errors.get(errors.size() - 1).msg.startsWith("onLocationError() : Unable to get location"));
    }

    @Test
    public void location_screen_loads_the_map_and_returns_the_found_location() {
        device(true, true, true);
        // The device is set up before the screen is built, so the find button gets the set
        // position.
        Location_Activity screen = Robolectric.buildActivity(Location_Activity.class).setup().get();
        WebView map = screen.findViewById(R.id.web_view);
        // The map starts at a fixed place URL, not at the device's position.
        assertEquals("https://www.google.com/maps/place/8.7248518,77.6731186", shadowOf(map).getLastLoadedUrl());

        screen.findViewById(R.id.btn_find_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The area line is empty, matching the empty third argument in SET_LOCATION.
        assertEquals("Latitude: 12.5\nLongitude: 77.25\nArea: ", ((TextView) screen.findViewById(R.id.txt_location)).getText().toString());
        // The found coordinates are written into the map page's input element through evaluated
        // JavaScript.
        assertTrue(shadowOf(map).getLastEvaluatedJavascript().contains("inputElement.value = '12.5,77.25';"));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The coordinates come back as strings, in the same text shown on screen.
        assertEquals("12.5", shadowOf(screen).getResultIntent().getStringExtra("latitude"));
        assertEquals("77.25", shadowOf(screen).getResultIntent().getStringExtra("longitude"));
    }
}
