/*
 * Callbacks through which Location_Utils reports permission, service, geocoding and location
 * outcomes, leaving the next step to its owner.
 */
package com.teltanor.Location;

import android.location.Location;

import java.io.IOException;

public interface Location_Interface
{
	void on_permission_granted();
	
	void on_permission_denied(boolean request_permission);
	
	void on_service_enabled();
	
	void on_service_disabled(boolean open_alert);
	
	void on_service_dialog_negative();
	
	void on_area_error(IOException exception);
	
	void on_success(Location location);
	
	void on_error(String error);
}
