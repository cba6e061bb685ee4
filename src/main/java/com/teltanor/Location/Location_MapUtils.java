/*
 * Drives a Google Maps web page inside a WebView. Settings configures the view, and load_map opens
 * a place URL. When a page finishes, the view is hidden while scripts restyle and remove page
 * elements, then shown again once the last script reports back. FindLocation types coordinates
 * into the page's search box and fakes an Enter key. Every script goes through ExecuteJavaScript,
 * which posts it to the view's thread so scripts run in call order. Bad-URL, timeout and connect
 * errors replace the page with a bundled error page.
 */
package com.teltanor.Location;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltanor.Logger.Logger;

public class Location_MapUtils extends WebViewClient
{
	/**
	 * The view that FindLocation scripts; the page callbacks act on the view passed to them
	 * instead.
	 */
	private WebView web_view;
	
	
	public Location_MapUtils(
		WebView view)
	{
		this.web_view = view;
	}
	
	
	public static void Settings(
		WebView web_view)
	{
		web_view.setScrollbarFadingEnabled(true);
		
		web_view.getSettings().setJavaScriptEnabled(true);
		web_view.getSettings().setLoadWithOverviewMode(true);
		web_view.getSettings().setUseWideViewPort(true);
		web_view.getSettings().setDomStorageEnabled(true);
		web_view.getSettings().setLoadsImagesAutomatically(true); // Load Images Automatically
		web_view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); // Do not load HTTP content into HTTPS pages.
		web_view.getSettings().setSaveFormData(true);
		web_view.getSettings().setAllowContentAccess(true);
		// File URLs may load, but the next two settings stop scripts in file pages from reading
		// other files or other origins.
		web_view.getSettings().setAllowFileAccess(true);
		web_view.getSettings().setAllowFileAccessFromFileURLs(false);
		web_view.getSettings().setAllowUniversalAccessFromFileURLs(false);
		web_view.getSettings().setSupportZoom(true);
		
		web_view.setClickable(true);
		
		web_view.setWebChromeClient(new WebChromeClient());
	}
	
	
	public void load_map(
		double latitude,
		double longitude)
	{
		// %s uses Double.toString, so full precision and a '.' separator are kept, whatever the locale.
		this.web_view.loadUrl(String.format("https://www.google.com/maps/place/%s,%s", latitude, longitude));
	}
	
	
	public void FindLocation(
		double latitude,
		double longitude)
	{
		// Both statements declare inputElement with var, so the second just rebinds the name. If a
		// class or id is absent, the script throws at that step and nothing after it runs.
		String js_func =
			"var inputElement = document.getElementsByClassName('NtcBjb')[0];" +
			"inputElement.click();" +
			"var inputElement = document.getElementById('ml-searchboxinput');" +
			"inputElement.click();";
		
		// For 8.7248518 and 77.6731186 this writes the value '8.7248518,77.6731186', the same text
		// form that load_map puts in its URL.
		js_func += String.format("inputElement.value = '%s,%s';", latitude, longitude);
		
		// A synthetic keydown carrying the Enter codes stands in for submitting the search;
		// bubbles lets listeners on ancestor elements receive it.
		js_func += "var event = new KeyboardEvent('keydown', { key: 'Enter', keyCode: 13, code: 'Enter', which: 13, bubbles: true });";
		
		js_func += "inputElement.dispatchEvent(event);";
		
		ExecuteJavaScript(web_view, js_func);
	}
	
	
	public static void ExecuteJavaScript(
		WebView web_view,
		String js_func)
	{
		// show_webview defaults to false, so the view's visibility is left as it is.
		ExecuteJavaScript(web_view, js_func, false);
	}
	
	
	public static void ExecuteJavaScript(
		final WebView web_view,
		final String js_func,
		final boolean show_webview)
	{
		try
		{
			// post moves the work to the view's UI thread, so callers on any thread may use this,
			// and scripts queued in a row run in that order.
			web_view.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// The callback runs once the script has been evaluated; its JSON result
						// string is ignored.
						web_view.evaluateJavascript(js_func, new ValueCallback<String>()
						{
							@Override
							public void onReceiveValue(
								String s)
							{
								if(show_webview)
								{
									web_view.setVisibility(View.VISIBLE);
									// Made visible but left disabled, as onPageFinished set it.
									web_view.setEnabled(false);
								}
							}
							
						});
					}catch(Exception ex)
					{
						Logger.error("JavascriptHandler Execute() run(): " + js_func + "\n" + ex.toString());
					}
				}
			});
		}catch(Exception ex)
		{
			Logger.error("JavascriptHandler Execute(): " + js_func + "\n" + ex.toString());
		}
	}
	
	
	@Override
	public void onPageStarted(
		WebView view,
		String url,
		Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);
	}
	
	
	@Override
	public void onPageFinished(
		WebView view,
		String url)
	{
		super.onPageFinished(view, url);
		
		// make webview invisible
		view.setVisibility(View.GONE);
		// Hidden first so the unstyled page stays off screen. Each element fix below is its own
		// script, so a missing element stops only that script.
		view.setEnabled(false);
		
		// restyle, hide and collapse elements of the loaded page
		String js_func = "document.getElementsByClassName('Q6cQSe')[0].style['max-height'] = '900px';" +
			"document.getElementsByClassName('Q6cQSe')[0].style.position = 'fixed';" +
			"document.getElementsByClassName('Q6cQSe')[0].style['top'] = '-60px';" +
			"document.getElementsByClassName('Q6cQSe')[0].style['height'] = '-60px';";
		ExecuteJavaScript(view, js_func);
		
		
		js_func = "document.getElementsByClassName('uWaeI')[0].style.display = 'none';" +
			"document.getElementsByClassName('uWaeI')[0].remove();";
		ExecuteJavaScript(view, js_func);
		
		js_func = "document.getElementsByClassName('DDgW8d')[0].style.display = 'none';" +
			"document.getElementsByClassName('DDgW8d')[0].remove();";
		ExecuteJavaScript(view, js_func);
		
		js_func = "document.getElementsByClassName('ylP2Xc')[0].style.display = 'none';" +
			"document.getElementsByClassName('ylP2Xc')[0].remove();";
		ExecuteJavaScript(view, js_func);
		
		js_func = "document.getElementsByClassName('Cw1rxd')[0].style.display = 'none';" +
			"document.getElementsByClassName('Cw1rxd')[0].remove();";
		ExecuteJavaScript(view, js_func);
		
		js_func = "document.getElementsByClassName('bVzuaf')[0].style.display = 'none';";
		ExecuteJavaScript(view, js_func);
		
		js_func = "document.getElementsByClassName('dryRY')[0].style.display = 'none';" +
			"document.getElementsByClassName('dryRY')[0].style.height = '0px';";
		ExecuteJavaScript(view, js_func);
		
		
		js_func = "document.getElementsByClassName('cRLbXd')[0].style.display = 'none';" +
			"document.getElementsByClassName('cRLbXd')[0].style.height = '0px';";
		ExecuteJavaScript(view, js_func);
		
		js_func = "document.getElementsByClassName('TIHn2')[0].style.display = 'none';" +
			"document.getElementsByClassName('TIHn2')[0].style.height = '0px';";
		ExecuteJavaScript(view, js_func);
		
		js_func = "document.getElementsByClassName('vRIAEd')[0].style.display = 'none';" +
			"document.getElementsByClassName('vRIAEd')[0].style.height = '0px';";
		ExecuteJavaScript(view, js_func);
		
		js_func = "document.getElementsByClassName('JXAzz')[0].style.display = 'none';" +
			"document.getElementsByClassName('JXAzz')[0].style.height = '0px';";
		ExecuteJavaScript(view, js_func);
		
		js_func = "document.getElementsByClassName('lMbq3e')[0].style.display = 'none';" +
			"document.getElementsByClassName('lMbq3e')[0].style.height = '0px';";
		ExecuteJavaScript(view, js_func);
		
		// last script makes the webview visible again once it has run
		js_func = "document.getElementsByClassName('PthBsc')[0].style.height = '0px';";
		// Only this final script passes true; because posted scripts run in order, the view
		// reappears after all the earlier ones.
		ExecuteJavaScript(view, js_func, true);
	}
	
	
	@Override
	public void onReceivedError(
		WebView view,
		int error_code,
		String description,
		String url)
	{
		super.onReceivedError(view, error_code, description, url);
		
		// Only these three failures swap in the bundled page; other error codes leave the view as
		// it is.
		if(error_code == WebViewClient.ERROR_BAD_URL || error_code == WebViewClient.ERROR_TIMEOUT || error_code == WebViewClient.ERROR_CONNECT)
		{
			// Load the error page
			view.loadUrl("file:///android_asset/404.html");
		}
	}
	
	
	@Override
	public void onReceivedHttpError(
		WebView view,
		WebResourceRequest request,
		WebResourceResponse error_response)
	{
		super.onReceivedHttpError(view, request, error_response);
		
		if(error_response != null)
		{
			error_response.getStatusCode();
		}
	}
	
}
