package com.teltanor;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Test shadows that record what the app hands to the page's JavaScript, and to the print service
 * that a Robolectric device lacks.
 */
public class Recording_Shadows {

    @Implements(WebView.class)
    public static class Recording_WebView extends ShadowWebView {
        public final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }

        // As on a device, a page given as data reports onPageFinished later, from the main loop.
        @Implementation
        @Override
        protected void loadDataWithBaseURL(String base_url, String data, String mime_type, String encoding, String history_url) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(base_url, data, mime_type, encoding, history_url);
        }
    }

    @Implements(PrintManager.class)
    public static class Recording_PrintManager {
        public String job_name;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            this.job_name = name;
            return null;
        }
    }
}
