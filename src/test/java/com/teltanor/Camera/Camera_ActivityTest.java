/*
 * Robolectric tests of the camera screen against a shadow camera that has a back and a front
 * camera. The public static helpers drive the whole round trip: open the screen with permission,
 * capture, show the preview, answer OK or Back, and hand the result to Home_Activity. LocationTest
 * reuses these helpers for the attendance photo. Results never travel between activities on their
 * own here, so each hop is delivered by hand with receiveResult. The captured file is overwritten
 * with a generated JPEG so the preview and the page receive a decodable image.
 */
package com.teltanor.Camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ImageView;

import com.teltanor.Device;
import com.teltanor.Forms.Home.Home_Activity;
import com.teltanor.R;
import com.teltanor.Recording_Shadows.Recording_WebView;
import com.teltanor.WebViewUtils.WebView_Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Recording_WebView.class)
public class Camera_ActivityTest {

    /**
     * Runs before each test. Registering each camera under its facing constant gives id 0 the back
     * camera and id 1 the front camera, and the switch test depends on that order.
     */
    @Before
    public void add_cameras() {
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    public static Camera_Activity open_camera(Intent intent) {
        // The grant comes before setup so that open_camera, run in onResume, opens the camera
        // instead of requesting permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(Camera_Activity.class, intent).setup().get();
    }

    private static Intent camera_intent(int process_type) {
        // The name has to match the "Temp_Image.JPG" that capture_and_preview expects the preview
        // to receive.
        return new Intent(RuntimeEnvironment.getApplication(), Camera_Activity.class).putExtra("image_file_name", "Temp_Image.JPG").putExtra("process_type", process_type);
    }

    // The camera writes what the (absent) hardware hands it; a real device would hand a JPEG.
    private static void write_photo(File image_file) throws Exception {
        try (FileOutputStream stream = new FileOutputStream(image_file)) {
            // A 64 by 48 solid blue bitmap compressed at quality 90 is enough for BitmapFactory to
            // decode, which the preview assertion needs.
            Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.BLUE);
            photo.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
    }

    // Captures, lets the preview show the photo and returns what the preview's OK or Back gives.
    public static Intent capture_and_preview(Camera_Activity camera, boolean ok) throws Exception {
        camera.findViewById(R.id.btn_capture).performClick();
        // The capture callback has already written the file and launched the preview by this
        // point, so the next started activity is the preview.
        Intent preview_intent = shadowOf(camera).getNextStartedActivity();
        File image_file = (File) preview_intent.getSerializableExtra("image_file");
        assertEquals(new File(camera.getFilesDir(), "Temp_Image.JPG"), image_file);
        write_photo(image_file);
        Camera_ImagePreview_Activity preview = Robolectric.buildActivity(Camera_ImagePreview_Activity.class, preview_intent).setup().get();
        // A non-null drawable shows that the preview decoded the file that was just written.
        assertNotNull(((ImageView) preview.findViewById(R.id.image_view)).getDrawable());
        if (ok) {
            // For Back nothing is clicked, so the preview's result intent stays unset.
            preview.findViewById(R.id.btn_ok).performClick();
        }
        // Hands the preview's answer to the camera's result_preview callback, which only acts on
        // RESULT_OK.
        shadowOf(camera).receiveResult(preview_intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(preview).getResultIntent());
        // Null when the camera set no result, as after Back.
        return shadowOf(camera).getResultIntent();
    }

    // Sends the camera's result back to Home_Activity and gives the scripts the page received.
    public static List<String> return_to_home(Home_Activity home, Intent camera_intent, Camera_Activity camera) {
        // Replays the camera's code and intent into Home, then idles the main looper so the
        // scripts Home posts to the page are recorded before they are read.
        shadowOf(home).receiveResult(camera_intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return ((Recording_WebView) Shadow.extract(home.findViewById(R.id.webview))).scripts;
    }

    public static void assert_image_chunks(List<String> scripts) {
        // Expected shape: one clear script, then any number of read scripts, then one set script.
        assertEquals("clear_image();", scripts.get(0));
        assertEquals("set_chunk_image();", scripts.get(scripts.size() - 1));
        StringBuilder data_url = new StringBuilder();
        for (String script : scripts.subList(1, scripts.size() - 1)) {
            // Strips the wrapper around the chunk, and the next assertion rebuilds the full script
            // from it, so any script of another shape fails.
            String chunk = script.substring("read_chunk_image('".length(), script.length() - "');".length());
            assertEquals("read_chunk_image('" + chunk + "');", script);
            // Each chunk holds at most 80 characters of the data URL.
            assertTrue(chunk.length() <= 80);
            data_url.append(chunk);
        }
        assertTrue(data_url.toString().startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(data_url.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        // FF D8 is the JPEG start-of-image marker, so the reassembled chunks decode back to the
        // JPEG that was captured.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, new byte[]{jpeg[0], jpeg[1]});
    }

    @Test
    public void employee_photo_goes_from_the_page_to_the_camera_and_back_in_chunks() throws Exception {
        // With all-files access granted, Home starts without stopping to ask for it.
        Device.storage(true);
        Home_Activity home = Robolectric.buildActivity(Home_Activity.class).setup().get();
        // Calling the bridge object directly stands in for the page's JavaScript calling it.
        WebView_Utils bridge = (WebView_Utils) shadowOf((WebView) home.findViewById(R.id.webview)).getJavascriptInterface("AndroidInterface");
        bridge.OnStartCamera_EmployeePhoto();
        Intent camera_intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Camera_Activity.class.getName(), camera_intent.getComponent().getClassName());
        // The employee photo uses process type 100, while the attendance photo in LocationTest
        // uses 101.
        assertEquals(100, camera_intent.getIntExtra("process_type", 0));

        Camera_Activity camera = open_camera(camera_intent);
        Intent result = capture_and_preview(camera, true);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertEquals(100, result.getIntExtra("process_type", 0));
        assert_image_chunks(return_to_home(home, camera_intent, camera));
    }

    @Test
    public void back_from_the_preview_stays_on_the_camera_and_returns_nothing() throws Exception {
        Camera_Activity camera = open_camera(camera_intent(100));
        capture_and_preview(camera, false);
        // Activity's result code defaults to RESULT_CANCELED, so it stays canceled when nothing is
        // set.
        assertFalse(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
    }

    @Test
    public void without_the_camera_permission_it_is_asked_for() {
        // The permission is not granted here, so onResume asks for it instead of opening the
        // camera.
        Camera_Activity camera = Robolectric.buildActivity(Camera_Activity.class, camera_intent(100)).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(camera).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void switch_opens_the_other_camera() {
        Camera_Activity camera = open_camera(camera_intent(100));
        // Ids follow the order set in add_cameras: the screen starts on id 0, the back camera.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        camera.findViewById(R.id.btn_camera_switch).performClick();
        // Each press moves to the other facing, so the camera goes from 0 to 1 and then back to 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        camera.findViewById(R.id.btn_camera_switch).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }
}
