/*
 * Callbacks that receive page-load results, load errors, and page requests for camera and
 * location.
 */
package com.teltanor.WebViewUtils;

import android.webkit.WebView;

public interface WebViewInterface {
    void onPageFinished(WebView view, String url);

    void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

    void OnStartCamera_EmployeePhoto();

    void OnStartCamera_AttendencePhoto();

    void getLocation();
}
