/*
 * Hosts the web portal in a WebView and connects it to native storage, camera and location
 * helpers. onCreate builds storage first, because WebView_Utils is built with storage_utils, then
 * builds the WebView, camera and location parts. Calls from the page arrive through
 * webview_interface. Location fixes are cached in bundle_data and pushed to the page by
 * set_location. Camera results are compressed, Base64-encoded and sent with SendImageToHtml.
 * location_for_attendance is shared state that decides whether a location fix goes on to open the
 * camera.
 */
package com.teltanor.Forms.Home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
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

import com.teltanor.Camera.Camera_Activity;
import com.teltanor.Camera.Image_Utils;
import com.teltanor.Location.Location_Interface;
import com.teltanor.Location.Location_Utils;
import com.teltanor.Logger.Logger;
import com.teltanor.R;
import com.teltanor.Storage.Storage_Interface;
import com.teltanor.Storage.Storage_Utils;
import com.teltanor.WebViewUtils.WebViewInterface;
import com.teltanor.WebViewUtils.WebView_Utils;
import com.teltanor.app;

import java.io.File;
import java.io.IOException;

public class Home_Activity extends AppCompatActivity {
    private TextView lbl_version;
    Location_Interface location_interface;
    ActivityResultLauncher<Intent> location_launcher;
    private Location_Utils location_utils;
    private Bundle savedInstanceState;
    private ImageView screen_image;
    Storage_Interface storage_interface;
    ActivityResultLauncher<Intent> storage_launcher;
    private Storage_Utils storage_utils;
    private WebView webview;
    WebViewInterface webview_interface;
    private WebView_Utils webview_utils;
    /**
     * Stays null until init_camera registers it, so start_camera works only after onCreate has
     * finished.
     */
    private ActivityResultLauncher<Intent> result_camera = null;
    /**
     * Shared cache holding latitude, longitude, area_name and the last base64 image.
     * Bundle.getDouble gives 0.0 for a key that was never set, so coordinates read before any fix
     * are 0.0.
     */
    Bundle bundle_data = new Bundle();
    // Set by the page's location calls: only the attendance photo opens the camera.
    private boolean location_for_attendance = false;
    /**
     * Request codes sent to Camera_Activity as the "process_type" extra and compared when the
     * result comes back. Only the attendance code adds the location to the result.
     */
    private final int PROCESS_EMPLOYEE_IMAGE = 100;
    private final int PROCESS_ATTENDANCE_IMAGE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_home);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return insets;
            }
        });
        // Kept so init_webview can choose between restoring the saved page and loading it fresh.
        this.savedInstanceState = savedInstanceState;
        // All result launchers are registered inside onCreate, as the Activity Result API requires
        // registration before the activity starts.
        init_storage();
        init_webview();
        init_camera();
        init_location();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's history in outState so a recreated activity can restore the page
        // instead of reloading it.
        this.webview.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.webview.restoreState(savedInstanceState);
    }

    private void init_webview() {
        this.screen_image = findViewById(R.id.screen_image);
        this.lbl_version = findViewById(R.id.lbl_version);
        this.lbl_version.setText(app.app_version);
        this.webview = findViewById(R.id.webview);
        this.webview_interface = new WebViewInterface() {
            @Override
            public void getLocation() {
                // A plain location request clears the flag so that its fix does not open the
                // camera.
                Home_Activity.this.location_for_attendance = false;
                Home_Activity.this.location_utils.get_location();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page load, so these globals are set again each time. The splash
                // image and version label are hidden once content shows.
                Home_Activity.this.webview_utils.ExecuteJavaScript("is_app=true;");
                Home_Activity.this.webview_utils.ExecuteJavaScript("download_link_status(false);");
                Home_Activity.this.screen_image.setVisibility(View.GONE);
                Home_Activity.this.lbl_version.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int error_code, String description, String failing_url) {
            }

            @Override
            public void OnStartCamera_AttendencePhoto() {
                // The attendance flow fetches the location first. on_success then opens the camera
                // with PROCESS_ATTENDANCE_IMAGE.
                Home_Activity.this.location_for_attendance = true;
                Home_Activity.this.location_utils.get_location();
            }

            @Override
            public void OnStartCamera_EmployeePhoto() {
                Home_Activity.this.start_camera(PROCESS_EMPLOYEE_IMAGE);
            }
        };
        // The same WebView_Utils object is both the JavaScript bridge, under the name
        // "AndroidInterface", and the WebViewClient. It calls back into webview_interface for page
        // events and camera or location requests.
        this.webview_utils = new WebView_Utils(this, getApplicationContext(), this.webview, this.webview_interface, this.storage_utils);
        this.webview.addJavascriptInterface(this.webview_utils, "AndroidInterface");
        this.webview.setWebViewClient(this.webview_utils);
        if (this.savedInstanceState != null) {
            this.webview.restoreState(this.savedInstanceState);
        } else {
            // The timeout handler starts only on a fresh load, not when saved state is restored.
            this.webview_utils.start_timeout_handler(20);
            this.webview.loadUrl("https://portal.example");
        }
    }

    private void init_storage() {
        // On this screen a grant is only logged, and a denial asks again only when the caller
        // passes true.
        this.storage_interface = new Storage_Interface() {
            @Override
            public void on_storage_permission_granted() {
                Logger.dev("Storage Access Permission Granted");
            }

            @Override
            public void on_storage_permission_denied(boolean request_permission) {
                Logger.info("Storage Access Permission Denied");
                if (request_permission) {
                    Home_Activity.this.storage_utils.request_permission();
                }
            }
        };
        // Used when returning from the storage permission screen: the result code is ignored and
        // the permission is checked again. A denial is reported with false so that no new request
        // starts.
        this.storage_launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (Home_Activity.this.storage_utils.is_permission_granted()) {
                    Home_Activity.this.storage_interface.on_storage_permission_granted();
                } else {
                    Home_Activity.this.storage_interface.on_storage_permission_denied(false);
                }
            }
        });
        // Built last because it needs both the launcher and the interface.
        this.storage_utils = new Storage_Utils(this, getApplicationContext(), this.storage_launcher, this.storage_interface);
    }

    /**
     * Every capture uses the same file name "Temp_Image.JPG". process_type travels with the
     * request so the result handler can tell employee and attendance photos apart.
     */
    private void start_camera(int process_type) {
        Intent capture_intent = new Intent(this, Camera_Activity.class);
        capture_intent.putExtra("image_file_name", "Temp_Image.JPG");
        capture_intent.putExtra("process_type", process_type);
        this.result_camera.launch(capture_intent);
    }

    private void set_location(String lat, String lon, String area_name) {
        // The three values are read from bundle_data. Only area_name is escaped, since it sits
        // inside single quotes in the script. For example, latitude 12.5 and area "King's Road"
        // become set_location('12.5', '<lon>', 'King\'s Road'). A null area name is formatted as
        // the text null.
        this.webview_utils.ExecuteJavaScript(String.format("set_location('%s', '%s', '%s')", Double.toString(this.bundle_data.getDouble("latitude")), Double.toString(this.bundle_data.getDouble("longitude")), escape_js(this.bundle_data.getString("area_name"))));
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escape_js(String value) {
        // A null value is returned as null, and String.format then writes it as the text null.
        if (value == null) {
            return null;
        }
        // Backslashes are replaced first so the backslashes added for quotes and line breaks are
        // not doubled again. For example, a'b becomes a\'b and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    private void init_camera() {
        this.result_camera = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                Intent data = result.getData();
                // Cancelled results and results without data are ignored.
                if (result.getResultCode() == RESULT_OK && data != null) {
                    File image_file = (File) data.getSerializableExtra("image_file");
                    // A missing extra gives 0, which matches neither process code, so only the
                    // image is sent.
                    int process_type = data.getIntExtra("process_type", 0);
                    Bitmap bitmap = Image_Utils.get_bitmap(image_file);
                    byte[] bitmap_byte_array = Image_Utils.get_bitmap_bytes(bitmap, 20, Bitmap.CompressFormat.JPEG);
                    String base64 = Image_Utils.getBase64(bitmap_byte_array, Bitmap.CompressFormat.JPEG);
                    // The last image is kept in bundle_data next to the location values.
                    Home_Activity.this.bundle_data.putString("base64", base64);
                    if (process_type == PROCESS_ATTENDANCE_IMAGE) {
                        // For attendance photos the cached location is pushed again just before
                        // the image, so the page receives both together.
                        Home_Activity.this.set_location(Double.toString(Home_Activity.this.bundle_data.getDouble("latitude")), Double.toString(Home_Activity.this.bundle_data.getDouble("longitude")), Home_Activity.this.bundle_data.getString("area_name"));
                    }
                    Home_Activity.this.webview_utils.SendImageToHtml(base64);
                }
            }
        });
    }

    private void init_location() {
        this.location_launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Runs on return from the location settings screen. Either a granted permission or
                // an OK result counts as enabled and leads to a new location request.
                boolean is_permission_granted = Home_Activity.this.location_utils.check_permission();
                if (is_permission_granted || result.getResultCode() == RESULT_OK) {
                    Home_Activity.this.location_interface.on_service_enabled();
                } else {
                    // Passing false keeps a disabled service from reopening the alert in a loop.
                    Home_Activity.this.location_interface.on_service_disabled(false);
                }
            }
        });
        this.location_interface = new Location_Interface() {
            @Override
            public void on_permission_granted() {
                Logger.dev("Location Access Permission Granted");
                // Granting permission does not fetch a location by itself. It only raises the
                // service alert when location is switched off.
                if (!Home_Activity.this.location_utils.is_location_enabled()) {
                    Home_Activity.this.location_utils.open_service_alert();
                }
            }

            @Override
            public void on_permission_denied(boolean request_permission) {
                Logger.info("Location Access Permission Denied");
                if (request_permission) {
                    Home_Activity.this.location_utils.request_permission();
                }
            }

            @Override
            public void on_service_enabled() {
                Logger.dev("Location Service Enabled");
                // Once the service is on, the fix is requested again, and on_success receives the
                // result.
                Home_Activity.this.location_utils.get_location();
            }

            @Override
            public void on_service_disabled(boolean request_service_alert) {
                Logger.info("Location Service Disabled, Please Enable Location Service");
                if (request_service_alert) {
                    Home_Activity.this.location_utils.open_service_alert();
                }
            }

            @Override
            public void on_service_dialog_negative() {
                Logger.info("Location services need to be enabled for this app to work");
            }

            @Override
            public void on_success(Location location) {
                // With a null fix nothing is sent to the page, and location_for_attendance keeps
                // its current value.
                if (location == null) {
                    return;
                }
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                Home_Activity.this.bundle_data.putDouble("latitude", latitude);
                Home_Activity.this.bundle_data.putDouble("longitude", longitude);
                // The area name is looked up from the coordinates and cached with them, so the
                // camera result can send it again later.
                Home_Activity.this.bundle_data.putString("area_name", Home_Activity.this.location_utils.get_area_name(latitude, longitude));
                Home_Activity.this.set_location(Double.toString(Home_Activity.this.bundle_data.getDouble("latitude")), Double.toString(Home_Activity.this.bundle_data.getDouble("longitude")), Home_Activity.this.bundle_data.getString("area_name"));
                // The location is sent to the page before the camera opens, so the attendance
                // photo only follows a non-null fix. A location asked for alone opens no camera.
                if (Home_Activity.this.location_for_attendance) {
                    Home_Activity.this.start_camera(PROCESS_ATTENDANCE_IMAGE);
                }
            }

            @Override
            public void on_error(String error_message) {
                Logger.error("onLocationError() : " + error_message);
            }

            @Override
            public void on_area_error(IOException e) {
                Logger.error("get_area_name() : Unable to get area name : " + e.getMessage() + " : " + e.toString());
            }
        };
        // Created last because it needs both the launcher and the interface, which are built
        // above.
        this.location_utils = new Location_Utils(this, getApplicationContext(), this.location_launcher, this.location_interface);
    }
}
