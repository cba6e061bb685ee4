package com.teltanor;

import android.app.Application;
import android.content.pm.PackageManager;

import com.teltanor.Logger.Logger;

/**
 * The Application that the manifest names. The screens read the app's name and version from here.
 */
public class app extends Application {
    public static String app_name;
    public static String app_version;

    @Override
    public void onCreate() {
        super.onCreate();
        app_name = getString(R.string.app_name);
        try {
            app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("app onCreate() : " + e.toString());
        }
    }
}
