package com.alveno.smarttags;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alveno.smarttags.bluetooth.RssiQueue;
import com.alveno.smarttags.bluetooth.ServiceDiscoveryQueue;
import com.alveno.smarttags.bluetooth.SmartTagDevice;
import com.alveno.smarttags.global.BroadcastUpdate;
import com.alveno.smarttags.global.Context;
import com.alveno.smarttags.stubs.StandInTag;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared by the tests that run the app under Robolectric: the application, an activity in front,
 * the local broadcasts sent, and a clean state between tests (the queues and LocalBroadcastManager
 * are singletons).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TagTestCase {

    protected SmartTagsApplication application;
    protected Activity activity;
    protected final List<Intent> broadcasts = new ArrayList<>();

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUpApplication() {
        application = (SmartTagsApplication) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Context.setContext(activity);
        RssiQueue.getInstance().clearPending();
        ServiceDiscoveryQueue.getInstance().clearPending();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { BroadcastUpdate.DEVICE_VERSION, BroadcastUpdate.CONNECTION_STATE_UPDATE,
                BroadcastUpdate.BATTERY_UPDATE, BroadcastUpdate.RSSI_UPDATE, BroadcastUpdate.LINK_LOSS_ALERT })
            filter.addAction(action);
        LocalBroadcastManager.getInstance(application).registerReceiver(recorder, filter);
    }

    @After
    public void closeDevices() {
        for (SmartTagDevice device : application.tags.values())
            device.close();
        LocalBroadcastManager.getInstance(application).unregisterReceiver(recorder);
    }

    /** Connects the app's device for the tag, as the app does, and lets the tag answer. */
    protected SmartTagDevice connect(StandInTag tag) {
        SmartTagDevice device = application.getDevice(tag.address);
        device.connect(activity);
        idle();
        return device;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last broadcast of this action sent for this address, or null. */
    protected Intent lastBroadcast(String action, String address) {
        Intent last = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction()) && address.equals(intent.getStringExtra("address")))
                last = intent;
        }
        return last;
    }
}
