package com.teltanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): does the part that Android does on a device, and no more. It finds the launcher
 * activity of com.teltanor through the manifest, starts it on a device with external storage to
 * which the user has given all-files access, and prints what the splash shows and what it starts
 * next. Robolectric is the host here; run it with: mvn -q test -Dtest=Start_App
 */
@RunWith(RobolectricTestRunner.class)
public class Start_App {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Device.storage(true);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher_info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        System.out.println("Launcher activity: " + launcher_info.activityInfo.name);

        Activity splash = Robolectric.buildActivity(Class.forName(launcher_info.activityInfo.name).asSubclass(Activity.class)).setup().get();
        System.out.println("Splash shows: " + ((TextView) splash.findViewById(R.id.lbl_version)).getText());
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash starts: " + (next == null ? "nothing" : next.getComponent().getClassName()));
    }
}
