/*
 * Shows a captured image file full screen and lets the user confirm it. The File arrives as a
 * serializable "image_file" intent extra and is decoded by Image_Utils.get_bitmap into the
 * ImageView. The confirm button hands the same File back to the caller as an OK result and closes
 * the screen.
 */
package com.teltanor.Camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.teltanor.R;

import java.io.File;

public class Camera_ImagePreview_Activity extends AppCompatActivity {
    /**
     * Kept as a field so the click listener returns the same File object that was decoded and
     * shown.
     */
    File image_file;
    ImageView image_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.camera_image_preview_activity);
        // Pads the root view by the system bar insets so edge-to-edge content is not drawn under
        // the status and navigation bars, and returns the insets so they pass on to child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return insets;
            }
        });
        // The extra is cast straight to File, so the caller must put a File under this key.
        this.image_file = (File) getIntent().getSerializableExtra("image_file");
        this.image_view = findViewById(R.id.image_view);
        this.image_view.setImageBitmap(Image_Utils.get_bitmap(this.image_file));
        FloatingActionButton btn_ok = findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent return_intent = new Intent();
                return_intent.putExtra("image_file", Camera_ImagePreview_Activity.this.image_file);
                // The file goes back under the same "image_file" key it arrived on. Leaving with
                // Back returns no file.
                Camera_ImagePreview_Activity.this.setResult(RESULT_OK, return_intent);
                Camera_ImagePreview_Activity.this.finish();
            }
        });
    }
}
