/*
 * Tests Storage_Utils on a Robolectric device whose all-files access is set by Device.storage
 * before a Home_Activity is built. The helper passes that activity in twice and records each
 * denied callback's flag, so each test can check whether folders under OneWay on external storage
 * are made.
 */
package com.teltanor.Storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.teltanor.Device;
import com.teltanor.Forms.Home.Home_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Storage_UtilsTest {
    /**
     * Each on_storage_permission_denied call appends its request_permission flag here; JUnit
     * builds a new instance per test, so the list starts empty.
     */
    private final List<Boolean> denied = new ArrayList<>();

    private Storage_Utils storage_utils(boolean all_files_access) {
        Device.storage(all_files_access);
        Home_Activity home = Robolectric.buildActivity(Home_Activity.class).setup().get();
        return new Storage_Utils(home, home, null, new Storage_Interface() {
            @Override
            public void on_storage_permission_denied(boolean request_permission) {
                denied.add(request_permission);
            }

            @Override
            public void on_storage_permission_granted() {
            }
        });
    }

    @Test
    public void with_access_the_app_folders_and_named_ones_are_made() {
        Storage_Utils storage_utils = storage_utils(true);
        File one_way = new File(Environment.getExternalStorageDirectory(), "OneWay");
        // Images and Database exist before any create_directory call, so building Storage_Utils
        // with access makes them.
        assertTrue(new File(one_way, "Images").isDirectory());
        assertTrue(new File(one_way, "Database").isDirectory());
        String reports = storage_utils.create_directory("Reports");
        assertEquals(new File(one_way, "Reports").getAbsolutePath(), reports);
        assertTrue(new File(reports).isDirectory());
        assertTrue(denied.isEmpty());
    }

    @Test
    public void without_access_the_denied_callback_runs() {
        Storage_Utils storage_utils = storage_utils(false);
        // Without access, create_directory returns null and the denied callback runs once with
        // true, and no OneWay folder is made.
        assertNull(storage_utils.create_directory("Reports"));
        assertEquals(Collections.singletonList(true), denied);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "OneWay").exists());
    }
}
