/*
 * Subclasses WebViewClient to wrap an app WebView. It applies the view's settings, times out slow
 * loads and replaces failed loads with a bundled 404 page, and runs JavaScript in the page. Its
 * @JavascriptInterface methods let page scripts print HTML, save downloads through Storage_Utils,
 * or ask for camera and location. Page events and these requests are forwarded to the
 * WebViewInterface. Every Java-to-page call goes through ExecuteJavaScript, which posts the script
 * to the view's thread.
 */
package com.teltanor.WebViewUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltanor.Logger.LogType;
import com.teltanor.Logger.Logger;
import com.teltanor.Storage.Storage_Utils;
import com.teltanor.app;

@SuppressWarnings({"deprecation", "unused"})
public class WebView_Utils extends WebViewClient {

    private Activity activity;
    Context context;
    private Storage_Utils storage_utils;
    private WebView webview;
    private WebViewInterface webview_interface;
    // Set by start_timeout_handler and null until it is first called; each call replaces both
    // fields.
    private Handler page_timeout_handler;
    private Runnable page_timeout_runnable;
    // Holds the view that prints, so it is not collected before its page has loaded.
    private WebView print_webview;


    public WebView_Utils(Activity activity, Context context, WebView webview, WebViewInterface webview_interface,Storage_Utils storage_utils) {
        this.activity = activity;
        this.context = context;
        this.webview = webview;
        this.webview_interface = webview_interface;
        this.storage_utils = storage_utils;
        Settings();
    }

    public void Settings() {
        webview.setScrollbarFadingEnabled(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setLoadsImagesAutomatically(true);
        webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webview.getSettings().setSaveFormData(true);
        webview.getSettings().setAllowContentAccess(true);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setAllowFileAccessFromFileURLs(false);
        webview.getSettings().setAllowUniversalAccessFromFileURLs(false);

        webview.getSettings().setSupportZoom(true);
        webview.setClickable(true);
        webview.setWebChromeClient(new WebChromeClient());

    }


    // Runs js_func in the page on the view's thread and ignores any result. Posts to the same view
    // run in order, so scripts sent one after another execute in that order.
    public void ExecuteJavaScript(final String js_func) {
        try {
            // You need to run this on the UI thread
            webview.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        webview.evaluateJavascript(js_func, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                // You can handle the result here if needed
                            }
                        });
                    } catch (Exception e) {
                        Logger.error("JavascriptHandler Execute() run(): " + js_func + "\n" + e.toString());
                    }
                }
            });
        } catch (Exception e) {
            Logger.error("JavascriptHandler Execute(): " + js_func + "\n" + e.toString());
        }
    }


    // Schedules the 404 page after the given number of seconds, with 0 meaning 30: 0 gives 30000
    // ms and 5 gives 5000 ms. new Handler() binds to the calling thread's Looper, so this must run
    // on a thread that has one, such as the UI thread.
    public void start_timeout_handler(int seconds) {
        page_timeout_handler = new Handler();
        page_timeout_runnable = new Runnable() {
            @Override
            public void run() {
                webview.stopLoading();
                webview.loadUrl("file:///android_asset/404.html");
            }
        };
        if (seconds == 0) {
            seconds = 30; // Default 30 seconds if not specified
        }
        seconds = seconds * 1000; // Converted into milliseconds
        page_timeout_handler.postDelayed(page_timeout_runnable, seconds);
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    // Notifies the interface, then cancels the pending timeout so a page that finished in time is
    // not replaced by the 404 page.
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webview_interface.onPageFinished(view, url);
        // A page restored after recreation was loaded with no timeout handler.
        if (page_timeout_handler != null) {
            page_timeout_handler.removeCallbacks(page_timeout_runnable);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        webview_interface.onReceivedError(view, errorCode, description, failingUrl);
        // Only bad-URL, timeout and connect errors switch to the 404 page. Other codes, such as
        // host lookup failures, are only reported to the interface.
        switch (errorCode) {
            case ERROR_BAD_URL:
            case ERROR_TIMEOUT:
            case ERROR_CONNECT:
                view.loadUrl("file:///android_asset/404.html");
                break;
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        if (errorResponse != null) {
            errorResponse.getStatusCode();
        }
    }

    // Sends image text to the page in 80-character pieces. It calls clear_image(), then
    // read_chunk_image('...') for each piece, then set_chunk_image(). ExecuteJavaScript queues
    // each call, so they run in this order after this runnable.
    public void SendImageToHtml(final String image_data_str) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Newlines are removed because a raw line break inside the single-quoted
                        // script string would break the call.
                        final String data = image_data_str.replace("\n", "");

                        // Define the chunk size (80 characters)
                        final int chunkSize = 80;
                        int dataLength = data.length();
                        // Ceiling division: 200 characters give (200 + 79) / 80 = 3 chunks,
                        // covering 0-80, 80-160 and 160-200. An empty string gives 0 chunks, so
                        // only clear_image and set_chunk_image run.
                        int numberOfChunks = (dataLength + chunkSize - 1) / chunkSize; // Calculate the number of chunks

                        // First, clear any existing image content in HTML
                        ExecuteJavaScript("clear_image();");
                        // Now, send chunks
                        for (int i = 0; i < numberOfChunks; i++) {
                            int start = i * chunkSize;
                            int end = Math.min((i + 1) * chunkSize, dataLength);
                            String chunk = data.substring(start, end);
                            ExecuteJavaScript("read_chunk_image('" + chunk + "');");
                        }
                        // After all the chunks are sent, concatenate them back and set the image
                        Logger.log(LogType.INFO, "set_chunk_image();");
                        ExecuteJavaScript("set_chunk_image();");
                    } catch (Exception e) {
                        Logger.error("WebView_Utils SendImageToHtml() run(): " + e.toString());
                    }
                }
            });
        } catch (final Exception e) {
            Logger.error("WebView_Utils print_content(): " + e.toString());
        }
    }

    /**
     * Prints the given HTML content.
     * Called from JavaScript - do not rename.
     */
    @JavascriptInterface
    public void print_content(final String job_name, final String content) {
        // JavaScript bridge calls arrive on a background thread, so the WebView work is moved to
        // the UI thread.
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Context context = WebView_Utils.this.activity.getApplicationContext();
                        // An off-screen WebView, built from the application context, used only to
                        // render content for printing.
                        WebView webView = new WebView(context);
                        // The adapter is made once the content has loaded; made earlier, it prints a blank page.
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                try {
                                    PrintManager printManager = (PrintManager) WebView_Utils.this.activity.getSystemService(Context.PRINT_SERVICE);
                                    PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(job_name);

                                    // The print system shows app.app_name followed by job_name;
                                    // job_name alone also names the generated document.
                                    String name = app.app_name + " " + job_name;
                                    // Create a print job with the adapter
                                    if (printManager != null) {
                                        printManager.print(name, adapter, null);
                                    }
                                } catch (Exception e) {
                                    Logger.error("WebView_Utils print_content() onPageFinished(): " + e.toString());
                                }
                            }
                        });
                        // Each call replaces the held view, so only the newest print view stays
                        // referenced.
                        WebView_Utils.this.print_webview = webView;
                        // The content is loaded as UTF-8 HTML with no base URL; the onPageFinished
                        // above then starts the print job.
                        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);

                    } catch (Exception e) {
                        Logger.error("WebView_Utils print_content() run(): " + e.toString());
                    }
                }
            });
        } catch (Exception e) {
            Logger.error("WebView_Utils print_content(): " + e.toString());
        }
    }

    /**
     * Saves base64 data (Pdf & Excel) to a file and opens it.
     * Called from JavaScript - do not rename.
     */
    @JavascriptInterface
    public void Download_Data(final String file_name, final String blob_data) {
        // Moves to the UI thread and lets blob_to_file decode, save and open the file, logging its
        // own failures.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                storage_utils.blob_to_file(file_name, blob_data, true);
            }
        });

    }

    // These page-callable hooks forward camera and location requests to the WebViewInterface
    // directly, on the bridge thread rather than the UI thread.
    @JavascriptInterface
    public void OnStartCamera_EmployeePhoto() {
        webview_interface.OnStartCamera_EmployeePhoto();
    }

    @JavascriptInterface
    public void OnStartCamera_AttendencePhoto() {
        webview_interface.OnStartCamera_AttendencePhoto();
    }

    @JavascriptInterface
    public void getLocation() {
        webview_interface.getLocation();
    }

}
