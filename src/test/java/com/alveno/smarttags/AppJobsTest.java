/*
 * Runs the app's screens against StandInTag objects under Robolectric: setUpTag grants the
 * location permission so MainActivity scans on resume, and chooseTag drives the path from an
 * advertisement to a click on the first row, returning the intent that opens DeviceActivity. Each
 * test then acts on widgets or on the tag and checks the tag's characteristic values, the
 * SmartTagDevice fields and the dialogs shown. idle() runs the main looper between steps because
 * scan results, GATT answers and queued commands arrive as posted work.
 */
package com.alveno.smarttags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alveno.smarttags.bluetooth.SmartTagDevice;
import com.alveno.smarttags.bluetooth.UUIDS;
import com.alveno.smarttags.stubs.StandInTag;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Jobs 1, 3, 4 and 7, through MainActivity and DeviceActivity as the app runs them.
 */
public class AppJobsTest extends TagTestCase {

    private ActivityController<MainActivity> main;
    private StandInTag tag;

    @Before
    public void setUpTag() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The tag reports version "v_1.4" and battery 87 and starts unbonded, so it is activated
        // as soon as it connects.
        tag = new StandInTag("00:11:22:33:44:40", "SmartTag", "v_1.4", 87, BluetoothDevice.BOND_NONE);
    }

    private ListView list() {
        // MainActivity sets a bare ListView as its content view, so it is the only child of
        // android.R.id.content.
        return (ListView) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private List<String> listed() {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++)
            items.add((String) list().getItemAtPosition(i));
        return items;
    }

    /** Starts the main screen and chooses the advertising tag; returns the intent that it started. */
    private Intent chooseTag() {
        // setup runs onCreate and onResume, and with the permission granted onResume starts the LE
        // scan that advertise feeds.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        tag.advertise();
        idle();
        // Row 0 is the tag because it is the only advertising SmartTag; the click connects it and
        // starts DeviceActivity.
        shadowOf(list()).performItemClick(0);
        idle();
        // RSSI samples are given by hand below.
        application.getDevice(tag.address).manager.stopTimers();
        // openDeviceScreen builds DeviceActivity from this intent, with the chosen device already
        // current.
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private DeviceActivity openDeviceScreen() {
        return Robolectric.buildActivity(DeviceActivity.class, chooseTag()).setup().get();
    }

    @Test
    public void theMainScreenListsAdvertisingTagsOnly() {
        // A bonded device in range whose services are not the SmartTag's.
        BluetoothDevice bonded = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:41");
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        // Connecting to the bonded device discovers only the device information service, and the
        // connection is posted to the main looper so it arrives during idle().
        shadowOf(bonded).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUIDS.ORG_BLUETOOTH_SERVICE_DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY));
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(bonded.getAddress()));
        });
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(bonded));

        main = Robolectric.buildActivity(MainActivity.class).setup();
        tag.advertise();
        // An advertisement listing the battery service alone.
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:42");
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())
            scan.onLeScan(other, -50, new byte[] { 3, 0x03, 0x0F, 0x18, 0 });
        idle();

        // Only the advertising tag is listed: the other advertisement lacks the SmartTag service,
        // and the bonded device failed its probe, so it is marked ignored and disconnected again.
        assertEquals(List.of("SmartTag\n" + tag.address), listed());
        assertTrue(application.getDevice(bonded.getAddress()).ignored);
        assertEquals(SmartTagDevice.DISCONNECTED, application.getDevice(bonded.getAddress()).state);
    }

    @Test
    public void aTagWhoseBondCompletesIsActivatedThen() {
        // Bonding at connect time keeps the tag from being activated, so no version is read yet.
        shadowOf(tag.device).setBondState(BluetoothDevice.BOND_BONDING);
        openDeviceScreen();
        SmartTagDevice device = application.getDevice(tag.address);
        assertNull(device.version);

        shadowOf(tag.device).setBondState(BluetoothDevice.BOND_BONDED);
        // MainActivity's bondReceiver handles this broadcast and starts the activation sequence,
        // which reads "v_1.4" as version "1.4".
        application.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, tag.device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        idle();
        assertEquals("1.4", device.version);
    }

    @Test
    public void theSettingsTabWritesAlertsAndSetsTheThreshold() {
        DeviceActivity screen = openDeviceScreen();
        SmartTagDevice device = application.getDevice(tag.address);
        assertTrue(device.current);
        assertTrue(device.known);
        // After activation device.alertLevel is 2, which the screen shows as link_alert_sound
        // checked.
        assertTrue(((RadioButton) screen.findViewById(R.id.link_alert_sound)).isChecked());

        int[] immediate = { R.id.alert_led, R.id.alert_sound, R.id.alert_none };
        // Buttons led, sound and none write 1, 2 and 0; level % 3 gives those values, e.g. level 3
        // for alert_none gives 0.
        for (int level = 1; level <= 3; level++) {
            screen.findViewById(immediate[level - 1]).performClick();
            idle();
            assertEquals(level % 3, tag.value(UUIDS.SMART_TAG_SERVICE, UUIDS.SMT_ALERT_LEVEL)[0]);
        }

        screen.findViewById(R.id.link_alert_led).performClick();
        idle();
        // The link loss choice is written to the link loss service's alert level characteristic,
        // not the SmartTag service's, and updates device.alertLevel.
        assertEquals(1, tag.value(UUIDS.ORG_BLUETOOTH_SERVICE_LINK_LOSS, UUIDS.SMT_ALERT_LEVEL)[0]);
        assertEquals(1, device.alertLevel);
        assertTrue(((RadioButton) screen.findViewById(R.id.link_alert_led)).isChecked());
        assertFalse(((RadioButton) screen.findViewById(R.id.link_alert_sound)).isChecked());

        ((SeekBar) screen.findViewById(R.id.distanceSlider)).setProgress(30);
        // Slider progress 30 sets a threshold of -70 dB, which the next test then reaches.
        assertEquals(-70, device.rssiThreshold);
    }

    @Test
    public void anRssiAtTheThresholdShowsTheDistanceWarning() {
        DeviceActivity screen = openDeviceScreen();
        SmartTagDevice device = application.getDevice(tag.address);
        ((SeekBar) screen.findViewById(R.id.distanceSlider)).setProgress(30);

        // A reading equal to the threshold, -70, is enough to raise the warning, and the tag is
        // set to alert level 2.
        tag.setRssi(-70);
        device.manager.readRssiValue();
        idle();
        assertEquals("-70dB", ((TextView) screen.findViewById(R.id.rssiValue)).getText().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Distance warning", shadowOf(dialog).getTitle().toString());
        assertEquals(2, tag.value(UUIDS.SMART_TAG_SERVICE, UUIDS.SMT_ALERT_LEVEL)[0]);

        // OK writes alert level 0 and moves the screen's immediate alert choice to none.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, tag.value(UUIDS.SMART_TAG_SERVICE, UUIDS.SMT_ALERT_LEVEL)[0]);
        assertTrue(((RadioButton) screen.findViewById(R.id.alert_none)).isChecked());

        // The back key silences the tag as OK does.
        device.lastAlert = 0;
        device.manager.readRssiValue();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        // The cancel path must leave device.immediateAlert at 0 as well as the tag's value.
        assertEquals(0, tag.value(UUIDS.SMART_TAG_SERVICE, UUIDS.SMT_ALERT_LEVEL)[0]);
        assertEquals(0, device.immediateAlert);
        assertTrue(((RadioButton) screen.findViewById(R.id.alert_none)).isChecked());
    }

    @Test
    public void unpairForgetsTheTagAndClosesTheScreen() {
        DeviceActivity screen = openDeviceScreen();
        SmartTagDevice device = application.getDevice(tag.address);

        screen.findViewById(R.id.deviceUnpair).performClick();
        idle();
        // Unpairing clears known, so Callback shows no dialog when the link then drops.
        assertFalse(device.known);
        assertTrue(screen.isFinishing());
        assertEquals(SmartTagDevice.DISCONNECTED, device.state);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theHotColdTabFollowsRssiSamples() {
        DeviceActivity screen = openDeviceScreen();
        SmartTagDevice device = application.getDevice(tag.address);
        // Tab 1 is the Hot/Cold tab.
        screen.getActionBar().selectTab(screen.getActionBar().getTabAt(1));
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView title = screen.findViewById(R.id.titleValueText);

        int[] samples = { -40, -40, -40, -90, -90 };
        String[] titles = { "Lukewarm", "Lukewarm", "Warm", "Warm", "Lukewarm" };
        // The title trails the samples: it reaches Warm only on the third -40 and returns to
        // Lukewarm only on the second -90, while the RSSI text shows each sample at once.
        for (int i = 0; i < samples.length; i++) {
            tag.setRssi(samples[i]);
            device.manager.readRssiValue();
            idle();
            assertEquals(titles[i], title.getText().toString());
            assertEquals("RSSI: " + samples[i] + "dB", ((TextView) screen.findViewById(R.id.rssiValueText)).getText().toString());
        }
    }

    @Test
    public void leavingTheMainScreenDisconnectsConnectedTags() {
        chooseTag();
        SmartTagDevice device = application.getDevice(tag.address);
        assertEquals(SmartTagDevice.CONNECTED, device.state);

        // finish() before destroy makes isFinishing true, so the disconnects caused by onDestroy's
        // deactivation show no dialog, as Callback skips finishing screens.
        main.get().finish();
        main.pause().stop().destroy();
        idle();
        assertEquals(SmartTagDevice.DISCONNECTED, device.state);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
