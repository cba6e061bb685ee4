/*
 * Robolectric tests of Home_Activity: the portal it loads, the WebView settings it applies, the
 * scripts it sends once a page finishes, restoring state after recreation, the 20-second fallback
 * to the local 404 page, and which load errors trigger that fallback. They also cover downloads
 * sent through the JavaScript bridge, refusal of names that leave their folder, asking for
 * all-files access, and printing. open fills the shared fields `external_dir`, `controller`,
 * `webview` and `bridge`, and each test calls it first. Work the activity posts to the main looper
 * only shows up after idle, and results are read back from the recording shadows' `scripts` and
 * `job_name` fields.
 */
package com.teltanor.Forms.Home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.print.PrintManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltanor.Device;
import com.teltanor.R;
import com.teltanor.Recording_Shadows.Recording_PrintManager;
import com.teltanor.Recording_Shadows.Recording_WebView;
import com.teltanor.WebViewUtils.WebView_Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Recording_WebView.class, Recording_PrintManager.class})
public class Home_ActivityTest {
    private static final String PORTAL = "https://portal.example";
    // The local asset page Home is expected to show when the portal fails or does not finish in
    // time.
    private static final String PAGE_404 = "file:///android_asset/404.html";
    private File external_dir;
    private ActivityController<Home_Activity> controller;
    private WebView webview;
    private WebView_Utils bridge;

    // Storage is set before the activity is built, and the external directory is read after
    // Device.storage adds it. A second call in the same test replaces every shared field.
    private Home_Activity open(boolean all_files_access) {
        Device.storage(all_files_access);
        external_dir = Environment.getExternalStorageDirectory();
        controller = Robolectric.buildActivity(Home_Activity.class).setup();
        find_webview();
        return controller.get();
    }

    // This has to run again after recreate, because recreation builds a new activity and WebView.
    private void find_webview() {
        webview = controller.get().findViewById(R.id.webview);
        bridge = (WebView_Utils) shadowOf(webview).getJavascriptInterface("AndroidInterface");
    }

    // What the WebView does once the page has loaded.
    private void finish_page() {
        // The shadow WebView never finishes a load by itself, so the activity's own client is
        // called as the WebView would call it.
        shadowOf(webview).getWebViewClient().onPageFinished(webview, PORTAL);
    }

    // Runs the tasks posted to the main looper, after which the scripts and print jobs they
    // produce can be seen.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opens_the_portal_and_hands_the_finished_page_its_globals() {
        Home_Activity home = open(true);
        assertEquals(PORTAL, shadowOf(webview).getLastLoadedUrl());
        assertNotNull(bridge);
        WebSettings settings = webview.getSettings();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        finish_page();
        idle();
        // After the page finishes, exactly these two scripts are sent, in this order.
        assertEquals(Arrays.asList("is_app=true;", "download_link_status(false);"), ((Recording_WebView) Shadow.extract(webview)).scripts);
        assertEquals(View.GONE, home.findViewById(R.id.screen_image).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.lbl_version).getVisibility());
    }

    @Test
    public void recreation_restores_the_page_and_finishes_it() {
        open(true);
        // The extra history entry goes into the saved state, so the recreated activity reloads
        // that page and not the portal.
        shadowOf(webview).pushEntryToHistory(PORTAL + "/payslips");
        controller.recreate();
        find_webview();
        assertEquals(PORTAL + "/payslips", shadowOf(webview).getLastLoadedUrl());
        finish_page();
        idle();
        assertEquals(View.GONE, controller.get().findViewById(R.id.screen_image).getVisibility());
    }

    @Test
    public void the_404_page_loads_after_20_seconds_unless_the_page_finished() {
        open(true);
        // Waiting 19 seconds and then 1 more shows the switch to the 404 page happens at 20
        // seconds and not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(PORTAL, shadowOf(webview).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(PAGE_404, shadowOf(webview).getLastLoadedUrl());

        // A fresh activity whose page finishes in time keeps the portal even after the full 20
        // seconds.
        open(true);
        finish_page();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(PORTAL, shadowOf(webview).getLastLoadedUrl());
    }

    @Test
    public void bad_url_timeout_and_connect_errors_load_the_404_page_others_do_not() {
        open(true);
        WebViewClient client = shadowOf(webview).getWebViewClient();
        for (int error_code : new int[]{WebViewClient.ERROR_BAD_URL, WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_CONNECT}) {
            // The portal is reloaded before each error, so each code is shown on its own to switch
            // to the 404 page.
            webview.loadUrl(PORTAL);
            client.onReceivedError(webview, error_code, "", PORTAL);
            assertEquals(PAGE_404, shadowOf(webview).getLastLoadedUrl());
        }
        webview.loadUrl(PORTAL);
        // A host lookup error is not one of the three, so the portal stays loaded.
        client.onReceivedError(webview, WebViewClient.ERROR_HOST_LOOKUP, "", PORTAL);
        assertEquals(PORTAL, shadowOf(webview).getLastLoadedUrl());
    }

    private void assert_saved_and_opened(Home_Activity home, String folder, String name, String extension) throws Exception {
        // Exactly one file is expected, which holds because the two downloads go to different
        // folders.
        File[] files = new File(external_dir, "OneWay/" + folder).listFiles();
        assertEquals(1, files.length);
        // The name must be the given base name, a space, a date as four-two-two digits and a time
        // as two-two-two digits joined by hyphens, then the extension. The actual name is passed
        // as the failure message.
        assertTrue(files[0].getName(), files[0].getName().matches(name + " \\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\." + extension));
        assertArrayEquals("%PDF-1.4".getBytes(), Files.readAllBytes(files[0].toPath()));
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The data string is decoded before comparing so the spaces in the timestamped name match
        // as written.
        assertEquals("content://com.teltanor.provider/external_files/OneWay/" + folder + "/" + files[0].getName(), Uri.decode(view.getDataString()));
        // The viewer must get read permission on the content URI, or it cannot open the file.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void downloads_are_saved_by_type_with_a_timestamp_and_opened() throws Exception {
        Home_Activity home = open(true);
        String base64 = Base64.encodeToString("%PDF-1.4".getBytes(), Base64.NO_WRAP);
        // The first download comes as a data URL and the second as bare Base64; both must save the
        // same bytes. The folder follows the extension: pdf goes to Pdf and xlsx to Excel.
        bridge.Download_Data("Payslip.pdf", "data:application/pdf;base64," + base64);
        idle();
        assert_saved_and_opened(home, "Pdf", "Payslip", "pdf");
        bridge.Download_Data("Hours.xlsx", base64);
        idle();
        assert_saved_and_opened(home, "Excel", "Hours", "xlsx");
    }

    @Test
    public void a_download_named_outside_its_folder_is_refused() {
        Home_Activity home = open(true);
        // A name with a parent step would land outside the Pdf folder, so both that folder and the
        // OneWay folder itself must stay free of files, and no viewer is started.
        bridge.Download_Data("../x.pdf", "JVBERi0=");
        idle();
        assertEquals(0, new File(external_dir, "OneWay/Pdf").list().length);
        assertEquals(0, new File(external_dir, "OneWay").listFiles(File::isFile).length);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void a_download_without_access_asks_for_it() {
        // Without access, the download opens the all-files access settings and nothing is written,
        // not even the OneWay folder.
        Home_Activity home = open(false);
        bridge.Download_Data("Payslip.pdf", "JVBERi0=");
        idle();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(home).getNextStartedActivity().getAction());
        assertFalse(new File(external_dir, "OneWay").exists());
    }

    @Test
    public void print_hands_the_loaded_page_to_print_manager_under_the_app_name() {
        Home_Activity home = open(true);
        bridge.print_content("Payslip", "<p>Net pay</p>");
        Recording_PrintManager print_manager = Shadow.extract(home.getSystemService(PrintManager.class));
        // No job exists before idle, so the print call only posts its work and does not print
        // inside the bridge call.
        assertNull(print_manager.job_name);
        idle();
        assertEquals("OneWay Payslip", print_manager.job_name);
    }
}
