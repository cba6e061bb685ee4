/*
 * The activity holds the camera only while it is in front: onResume opens it and onPause releases
 * it, so the `camera` field is null at any other time and every user of it checks for null first.
 * Preview display is attempted both after a successful open and when the surface is created. A
 * capture writes the picture bytes to `image_file` and launches the preview through
 * `result_preview`; only an OK from there finishes this screen with a result, and any other answer
 * leaves it open to reopen the camera on resume. Switching releases the current camera, changes
 * `camera_id` and opens again.
 */
package com.teltanor.Camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.teltanor.Logger.Logger;
import com.teltanor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a photo with the platform camera. The JPEG is written to the file that "image_file_name"
 * names in the app's own storage and shown by Camera_ImagePreview_Activity; its OK returns the file
 * under "image_file" with the "process_type" this screen was started with.
 */
@SuppressWarnings("deprecation")
public class Camera_Activity extends AppCompatActivity {
    /**
     * Tags the camera permission request so onRequestPermissionsResult acts only on the answer to
     * this request.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;
    /**
     * Null before the first open, after release_camera, and when Camera.open fails or permission
     * is still pending; capture and show_preview do nothing while it is null.
     */
    private Camera camera;
    /**
     * Index passed to Camera.open; it starts at the first camera and only switch_camera changes
     * it, so a pause and resume reopens the last chosen camera.
     */
    private int camera_id = 0;
    private SurfaceHolder surface_holder;
    /**
     * The same file is overwritten by every capture and is both shown by the preview and returned
     * to the caller.
     */
    private File image_file;
    /**
     * Passed back unchanged with the result; 0 when the starting intent has no such extra.
     */
    private int process_type;
    /**
     * Registered in onCreate because AndroidX requires result launchers to be registered before
     * the activity reaches STARTED.
     */
    private ActivityResultLauncher<Intent> result_preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.camera_activity);
        // EdgeToEdge lets the layout draw under the system bars, so the root is padded by their
        // insets to keep the buttons out from under them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return insets;
            }
        });
        // Precondition: the intent must carry "image_file_name"; a null child name makes this File
        // constructor throw NullPointerException.
        this.image_file = new File(getFilesDir(), getIntent().getStringExtra("image_file_name"));
        this.process_type = getIntent().getIntExtra("process_type", 0);
        this.surface_holder = ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
        // When the surface is created before the camera is open, show_preview returns early on the
        // null camera and the later open_camera call starts the preview instead.
        this.surface_holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Camera_Activity.this.show_preview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        // Back from the preview returns here with no result, and the camera opens again in onResume.
        this.result_preview = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Only RESULT_OK ends this screen; Back from the preview gives RESULT_CANCELED,
                // which leaves the camera screen open with no result set.
                if (result.getResultCode() == RESULT_OK) {
                    Intent return_intent = new Intent();
                    // File is Serializable, so the receiver reads it back with
                    // getSerializableExtra.
                    return_intent.putExtra("image_file", Camera_Activity.this.image_file);
                    return_intent.putExtra("process_type", Camera_Activity.this.process_type);
                    Camera_Activity.this.setResult(RESULT_OK, return_intent);
                    Camera_Activity.this.finish();
                }
            }
        });
        FloatingActionButton btn_capture = findViewById(R.id.btn_capture);
        btn_capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Camera_Activity.this.capture();
            }
        });
        FloatingActionButton btn_camera_switch = findViewById(R.id.btn_camera_switch);
        btn_camera_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Camera_Activity.this.switch_camera();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starting the preview screen pauses this activity and releases the camera, so coming back
        // from it reopens the camera here.
        open_camera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        release_camera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant is checked because only the camera permission is requested; on
        // denial nothing happens and capture stays inert with a null camera.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            open_camera();
        }
    }

    private void open_camera() {
        // Without permission this asks and returns; the answer comes back through
        // onRequestPermissionsResult, which calls this method again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
            return;
        }
        try {
            this.camera = Camera.open(this.camera_id);
            show_preview();
        } catch (Exception e) {
            // Any failure to open, such as a busy camera or a missing id, is only logged and
            // leaves `camera` null.
            Logger.error("Camera_Activity open_camera() : " + e.toString());
        }
    }

    private void show_preview() {
        if (this.camera == null) {
            return;
        }
        try {
            // The display has to be bound before startPreview; an IOException from binding is
            // logged and no preview starts.
            this.camera.setPreviewDisplay(this.surface_holder);
            this.camera.startPreview();
        } catch (IOException e) {
            Logger.error("Camera_Activity show_preview() : " + e.toString());
        }
    }

    private void release_camera() {
        if (this.camera != null) {
            // Setting the field to null afterwards makes a second call a no-op and stops capture
            // from using a released camera.
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
    }

    private void capture() {
        if (this.camera == null) {
            return;
        }
        // Only the JPEG callback is given, with no shutter or raw callbacks; it runs later, after
        // takePicture returns.
        this.camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // If writing fails, the method logs and returns, so the preview is not opened with
                // a stale or partial file.
                try (FileOutputStream stream = new FileOutputStream(Camera_Activity.this.image_file)) {
                    stream.write(data);
                } catch (IOException e) {
                    Logger.error("Camera_Activity capture() : " + e.toString());
                    return;
                }
                Intent preview_intent = new Intent(Camera_Activity.this, Camera_ImagePreview_Activity.class);
                preview_intent.putExtra("image_file", Camera_Activity.this.image_file);
                Camera_Activity.this.result_preview.launch(preview_intent);
            }
        });
    }

    // Changes between the back and the front camera where the device has both.
    private void switch_camera() {
        Camera.CameraInfo current = new Camera.CameraInfo();
        Camera.getCameraInfo(this.camera_id, current);
        // Takes the first id, in id order, whose facing differs from the current one; with 0 back
        // and 1 front, id 0 switches to 1 and id 1 switches back to 0. If no camera faces the
        // other way, the loop ends and the current camera is left open.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            if (info.facing != current.facing) {
                // The old camera is released before the new one is opened.
                release_camera();
                this.camera_id = id;
                open_camera();
                return;
            }
        }
    }
}
