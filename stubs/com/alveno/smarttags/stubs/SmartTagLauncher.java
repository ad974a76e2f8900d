/*
 * The start under Robolectric: it does the host's part and no more (Bluetooth on, the location
 * permission granted, the launcher activity resolved from the manifest and started as Android
 * does) with one stand-in tag in range, and prints what the main screen lists.
 * Run it with: mvn -B test -Dtest=SmartTagLauncher
 */
package com.alveno.smarttags.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartTagLauncher {

    @Test
    public void start() throws ClassNotFoundException {
        StandInTag tag = new StandInTag("C0:FF:EE:00:00:01", "SmartTag", "v_1.4", 95, BluetoothDevice.BOND_NONE);
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        tag.advertise();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("The main screen lists " + list.getCount() + " tag(s):");
        for (int i = 0; i < list.getCount(); i++)
            System.out.println("  " + list.getItemAtPosition(i).toString().replace("\n", "  "));
    }
}
