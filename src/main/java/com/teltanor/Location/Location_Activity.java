/*
 * Shows the device's last known location and hands it back to the caller. The button asks
 * Location_Utils for a fix, and every outcome comes back through the Location_Interface object
 * built in init_location. That callback requests permission, opens the settings alert or, on
 * success, fills the text view, searches the web map, returns the coordinates through setResult
 * and finishes. The settings screen is opened through location_launcher, and its result re-enters
 * the same callback. The MapView lifecycle calls are passed on only while map_view is non-null.
 */
package com.teltanor.Location;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.teltanor.Logger.Logger;
import com.teltanor.R;

import java.io.IOException;

public class Location_Activity extends AppCompatActivity
{
	/**
	 * Must equal Location_Utils.PERMISSION_REQUEST_CODE (100), which request_permission sends; any
	 * other code is ignored in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_CODE = 100;
	
	private TextView txt_location;
	
	private Location_Utils		   location_handler;
	ActivityResultLauncher<Intent> location_launcher;
	Location_Interface			   location_callback;
	
	private WebView			 web_view;
	private Location_MapUtils webview_map_handler;
	
	private MapView	 map_view   = null;
	private GoogleMap google_map = null;
	
	
	@Override
	protected void onCreate(
		Bundle saved_instance_state)
	{
		super.onCreate(saved_instance_state);
		EdgeToEdge.enable(this);
		setContentView(R.layout.activity_location);
		// Pads the root by the system bar insets so content laid out edge-to-edge is not drawn
		// under the status or navigation bar.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
			Insets system_bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(system_bars.left, system_bars.top, system_bars.right, system_bars.bottom);
			return insets;
		});
		
		// Must come first, because it creates location_handler, which onStart and the button
		// listener dereference.
		init_location();
		init_webview_map();
		
		init_map();
		
		// UI initialization
		txt_location = findViewById(R.id.txt_location);
		Button btn_find_location = findViewById(R.id.btn_find_location);
		
		btn_find_location.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// get_location checks again with TRIGGER_SERVICE, so a tap without permission
				// starts a permission request, and a tap with location off shows the settings
				// alert.
				location_handler.get_location();
			}
		});
	}
	
	
	// This is required for MapView lifecycle management
	@Override
	protected void onSaveInstanceState(
		Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(map_view != null)
		{
			map_view.onSaveInstanceState(outState);
		}
	}
	
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// With TRIGGER_SERVICE a failed check also prompts for permission or shows the alert, so
		// the map page loads only after both checks pass.
		if(!location_handler.check_permission(Location_Utils.TRIGGER_SERVICE))
			return;
		
		init_map();
		
		webview_map_handler.load_map(8.7248518, 77.6731186);
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if(map_view != null)
		{
			map_view.onResume();
		}
	}
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if(map_view != null)
		{
			map_view.onPause();
		}
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(map_view != null)
		{
			map_view.onDestroy();
		}
	}
	
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		if(map_view != null)
		{
			map_view.onLowMemory();
		}
	}
	
	
	@Override
	public void onRequestPermissionsResult(
		int request_code,
		String[] perms,
		int[] grant_results)
	{
		super.onRequestPermissionsResult(request_code, perms, grant_results);
		switch(request_code)
		{
			// One non-granted result returns silently; an empty grant_results array passes the
			// loop and counts as granted.
			case PERMISSION_REQUEST_CODE:
			{
				for(int grant_result : grant_results)
				{
					if(grant_result != PackageManager.PERMISSION_GRANTED)
					{
						return;
					}
				}
				location_callback.on_permission_granted();
				return;
			}
		}
	}
	
	
	private void init_location()
	{
		/**
		 * The callback will be executed when the user turns on the gps/network.
		 * So invoke the on_service_enabled method in the callback of the launcher when the activity object for location request is executed
		 **/
		location_launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
		{
			@Override
			public void onActivityResult(
				ActivityResult result)
			{
				// check_permission() uses trigger 0, so a failure here is reported without
				// prompting again. on_service_disabled is reached only if the check fails and the
				// settings screen did not return RESULT_OK; otherwise get_location runs and checks
				// once more.
				if(!location_handler.check_permission() && result.getResultCode() != Activity.RESULT_OK)
				{
					location_callback.on_service_disabled(false);
					return;
				}
				location_callback.on_service_enabled();
			}
		});
		
		// Turns each Location_Utils outcome into the next step, so the chain of permission, then
		// service, then location continues without another button press.
		location_callback = new Location_Interface()
		{
			@Override
			public void on_permission_granted()
			{
				Logger.dev("Location Access Permission Granted");
				// A fresh grant with location off goes straight to the settings alert; with
				// location already on, nothing more happens here.
				if(!location_handler.is_location_enabled())
				{
					location_handler.open_service_alert();
				}
			}
			
			
			@Override
			public void on_permission_denied(
				boolean request_permission)
			{
				Logger.info("Location Access Permission Denied");
				// Only TRIGGER_SERVICE checks pass true, so checks with other triggers never
				// reopen the permission dialog.
				if(request_permission)
				{
					location_handler.request_permission();
				}
			}
			
			
			@Override
			public void on_service_enabled()
			{
				Logger.dev("Location Service Enabled");
				location_handler.get_location();
			}
			
			
			@Override
			public void on_service_disabled(
				boolean open_alert)
			{
				Logger.dev("Location Service Disabled, Please Enable Location Service");
				if(open_alert)
				{
					location_handler.open_service_alert();
				}
			}
			
			
			@Override
			public void on_service_dialog_negative()
			{
				Logger.dev("Location services need to be enabled for this app to work");
			}
			
			
			@Override
			public void on_area_error(
				IOException exception)
			{
				Logger.error("get_area_name() : Unable to get area name : " + exception.getMessage() + " : " + exception.toString());
			}
			
			
			@Override
			public void on_success(
				Location location)
			{
				double latitude  = location.getLatitude();
				double longitude = location.getLongitude();
				// Runs the blocking geocoder lookup here and yields an empty string when a check
				// fails or no address is found.
				String area      = location_handler.get_area_name(latitude, longitude);
				
				txt_location.setText("Latitude: " + latitude + "\nLongitude: " + longitude + "\nArea: " + area);
				
				// Only posts JavaScript, which needs the page from load_map to already hold the
				// search box.
				webview_map_handler.FindLocation(latitude, longitude);
				
				// prepare intent
				Intent data = new Intent();
				// Sent as strings, so the caller parses them; Double.toString always uses a '.'
				// separator.
				data.putExtra("latitude", Double.toString(latitude));
				data.putExtra("longitude", Double.toString(longitude));
				// activity finished ok, return the data
				setResult(RESULT_OK, data);
				
				// finish only schedules the close, so the map drawing below still runs in this
				// call.
				finish();
				
				if(google_map == null)
					return;
				
				LatLng cur_location = new LatLng(location.getLatitude(), location.getLongitude());
				google_map.setMyLocationEnabled(true);
				google_map.addMarker(new MarkerOptions().position(cur_location).title("Current Location"));
				google_map.moveCamera(CameraUpdateFactory.newLatLngZoom(cur_location, 15));
			}
			
			
			@Override
			public void on_error(
				String error)
			{
				Logger.error("onLocationError() : " + error);
			}
		};
		
		// Built last because it keeps both the launcher and the callback; the activity serves
		// dialogs and permission requests, while the application context serves system services.
		location_handler = new Location_Utils(Location_Activity.this, getApplicationContext(), location_launcher, location_callback);
	}
	
	
	private void init_webview_map()
	{
		web_view = findViewById(R.id.web_view);
		
		// The same object is both the WebViewClient and the JavaScript interface exposed to the
		// page as "Android".
		webview_map_handler = new Location_MapUtils(web_view);
		Location_MapUtils.Settings(web_view);
		
		// Add reference to JavaScript Interface to WebView
		web_view.addJavascriptInterface(webview_map_handler, "Android");
		
		web_view.setWebViewClient(webview_map_handler);
	}
	
	
	private void init_map()
	{
		// Without a MapView there is nothing to attach, so google_map stays null and on_success
		// skips drawing.
		if(map_view == null)
			return;
		
		map_view.getMapAsync(new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(
				GoogleMap map)
			{
				MapsInitializer.initialize(getApplicationContext());
				google_map = map;
				google_map.setMyLocationEnabled(true);
			}
		});
	}
	
}
