/*
 * Robolectric tests of when the splash screen starts Home. They cover having all-files access at
 * start, granting it in the settings screen it opens, a runtime storage permission answer, and
 * tapping the splash image. Each way that leads to Home must start it as a new task that clears
 * the old one. A denied grant or an unchanged setting must start nothing. Device.storage sets the
 * access that SplashActivity sees before each step.
 */
package com.teltanor.Forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.teltanor.Device;
import com.teltanor.Forms.Home.Home_Activity;
import com.teltanor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static void assert_home_started_as_new_task(Intent intent) {
        assertEquals(Home_Activity.class.getName(), intent.getComponent().getClassName());
        // The flags must match exactly, so any extra flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
    }

    @Test
    public void with_access_shows_version_and_starts_home() {
        Device.storage(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The version label shows the build's version name.
        assertEquals("1.0", ((TextView) splash.findViewById(R.id.lbl_version)).getText().toString());
        assert_home_started_as_new_task(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void without_access_asks_for_it_and_starts_home_once_granted() {
        // Each pass builds a fresh splash, so both outcomes are checked from the same starting
        // state.
        for (boolean granted_in_settings : new boolean[]{false, true}) {
            Device.storage(false);
            ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get());
            Intent settings = splash.getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
            // The settings request is scoped to this package through a package URI.
            assertEquals("package:com.teltanor", settings.getDataString());

            Device.storage(granted_in_settings);
            // The result code is always canceled here, so the splash has to check access again
            // itself: Home starts only when the setting was actually granted.
            splash.receiveResult(settings, Activity.RESULT_CANCELED, null);
            Intent next = splash.getNextStartedActivity();
            if (granted_in_settings) {
                assert_home_started_as_new_task(next);
            } else {
                assertNull(next);
            }
        }
    }

    @Test
    public void a_granted_storage_request_starts_home_a_denied_one_does_not() {
        Device.storage(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Drains the settings intent started at launch, so the later checks see only what the
        // permission answers start.
        shadowOf(splash).getNextStartedActivity();
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // With one of the two permissions denied, nothing starts; once both are granted, Home
        // starts.
        splash.onRequestPermissionsResult(100, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(splash).getNextStartedActivity());
        splash.onRequestPermissionsResult(100, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assert_home_started_as_new_task(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void tapping_the_image_starts_home() {
        Device.storage(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(splash).getNextStartedActivity();
        // Tapping the image starts Home even though access was never granted.
        splash.findViewById(R.id.splash_screen_image).performClick();
        assert_home_started_as_new_task(shadowOf(splash).getNextStartedActivity());
    }
}
