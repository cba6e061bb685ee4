/*
 * Entry screen that shows the app version and opens Home once storage permission is granted.
 * onStart checks the permission through Storage_Utils every time the screen becomes visible. A
 * grant from the permission dialog, a grant found on return from the settings screen, or a tap on
 * the splash image each leads to start_application. start_application opens Home as the root of a
 * new task and finishes the splash.
 */
package com.teltanor.Forms;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.teltanor.Forms.Home.Home_Activity;
import com.teltanor.Logger.Logger;
import com.teltanor.R;
import com.teltanor.Storage.Storage_Interface;
import com.teltanor.Storage.Storage_Utils;
import com.teltanor.app;

public class SplashActivity extends AppCompatActivity {
    /**
     * Compared with the request code that comes back in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;
    Storage_Interface storage_interface;
    ActivityResultLauncher<Intent> storage_launcher;
    private Storage_Utils storage_utils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is logged, not thrown, so the screen stays open.
        try {
            super.onCreate(savedInstanceState);
            EdgeToEdge.enable(this);
            setContentView(R.layout.activity_splash);
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                    return insets;
                }
            });
            // Must run here: the launcher has to be registered in onCreate, and onStart uses
            // storage_utils.
            init_storage();
            TextView lbl_version = findViewById(R.id.lbl_version);
            lbl_version.setText(app.app_version);
            ImageView splash_screen_image = findViewById(R.id.splash_screen_image);
            // A tap opens Home without checking the storage permission.
            splash_screen_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SplashActivity.this.start_application();
                }
            });
        } catch (Exception e) {
            Logger.error("SplashActivity onCreate() : " + e.toString());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each visible start, including the return from a settings screen. Only a granted
        // result moves on, and any other result leaves the splash showing.
        boolean is_permission_granted = this.storage_utils.check_permission(Storage_Utils.REQUEST_SERVICE);
        if (is_permission_granted) {
            start_application();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Any one result that is not granted ends the handling quietly. An empty grantResults
            // array gets through the loop and counts as granted.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            this.storage_interface.on_storage_permission_granted();
        }
    }

    private void init_storage() {
        this.storage_interface = new Storage_Interface() {
            @Override
            public void on_storage_permission_granted() {
                Logger.dev("Storage Access Permission Granted");
                SplashActivity.this.start_application();
            }

            @Override
            public void on_storage_permission_denied(boolean request_permission) {
                Logger.info("Storage Access Permission Denied");
                if (request_permission) {
                    SplashActivity.this.storage_utils.request_permission();
                }
            }
        };
        this.storage_launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // The result code is ignored and the permission is checked again, because the user
                // may change it on the settings screen.
                if (SplashActivity.this.storage_utils.is_permission_granted()) {
                    SplashActivity.this.storage_interface.on_storage_permission_granted();
                } else {
                    // Passing false reports the denial without starting another request.
                    SplashActivity.this.storage_interface.on_storage_permission_denied(false);
                }
            }
        });
        this.storage_utils = new Storage_Utils(this, getApplicationContext(), this.storage_launcher, this.storage_interface);
    }

    public void start_application() {
        // Once started, later calls (onStart and the settings result both run on return from the
        // settings screen) start nothing more.
        if (isFinishing()) {
            return;
        }
        // Opening Home takes no extras, so Home always starts with its own fresh state.
        Intent home_intent = new Intent(this, Home_Activity.class);
        // NEW_TASK | CLEAR_TASK makes Home the root of a fresh task, so Back does not return to the
        // splash.
        home_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(home_intent);
        finish();
    }
}
