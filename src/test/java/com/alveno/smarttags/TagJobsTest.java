/*
 * Connects SmartTagDevice objects to StandInTag objects through TagTestCase.connect and checks
 * what the app keeps and broadcasts: the fields filled by activation, the dialogs on a dropped
 * link, and battery notifications. Tests that expect a dialog set device.known, since Callback
 * shows dialogs only for known devices.
 */
package com.alveno.smarttags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.alveno.smarttags.bluetooth.SmartTagDevice;
import com.alveno.smarttags.global.BroadcastUpdate;
import com.alveno.smarttags.stubs.StandInTag;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 2, 5 and 6: connecting and activating a tag, losing its link, its battery notifications.
 */
public class TagJobsTest extends TagTestCase {

    /**
     * Reads the title of the dialog shown most recently, which Callback posts to the UI thread of
     * the activity in front.
     */
    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void connectingActivatesTheTagAndStartsTheRssiTimer() throws InterruptedException {
        StandInTag tag = new StandInTag("00:11:22:33:44:30", "SmartTag", "v_1.4", 87, BluetoothDevice.BOND_NONE);
        tag.setRssi(-58);
        // A BOND_NONE tag is activated during connect, which reads version "v_1.4" as "1.4", link
        // loss level 2 and battery 87, each also broadcast for the tag's address.
        SmartTagDevice device = connect(tag);

        assertEquals(SmartTagDevice.CONNECTED, device.state);
        assertEquals("1.4", device.version);
        assertEquals(2, device.alertLevel);
        assertEquals(87, device.battery);
        assertEquals("1.4", lastBroadcast(BroadcastUpdate.DEVICE_VERSION, tag.address).getStringExtra("version"));
        assertEquals(2, lastBroadcast(BroadcastUpdate.LINK_LOSS_ALERT, tag.address).getByteExtra("linkloss", (byte) 0));
        assertEquals(87, lastBroadcast(BroadcastUpdate.BATTERY_UPDATE, tag.address).getIntExtra("battery", 0));
        assertEquals(SmartTagDevice.CONNECTED, lastBroadcast(BroadcastUpdate.CONNECTION_STATE_UPDATE, tag.address).getIntExtra("state", -1));

        // The timer reads the RSSI every second, from its own thread.
        Intent rssi = null;
        // The timer thread runs in real time, so the loop sleeps up to 50 times 100 ms, five
        // seconds in all, idling each time to deliver the broadcasts posted to the main looper.
        for (int wait = 0; wait < 50 && rssi == null; wait++) {
            Thread.sleep(100);
            idle();
            rssi = lastBroadcast(BroadcastUpdate.RSSI_UPDATE, tag.address);
        }
        assertNotNull(rssi);
        assertEquals(-58, rssi.getIntExtra("rssi", 0));
        assertEquals(-58, device.rssi);
    }

    @Test
    public void aDroppedLinkShowsConnectionLostAndClosesTheDevice() {
        StandInTag tag = new StandInTag("00:11:22:33:44:31", "SmartTag", "v_1.4", 87, BluetoothDevice.BOND_NONE);
        SmartTagDevice device = connect(tag);
        device.known = true;

        tag.dropLink();
        idle();
        // Callback shows "Connection lost" and closes the device, leaving its gatt null.
        assertEquals("Connection lost", dialogTitle());
        assertEquals(SmartTagDevice.DISCONNECTED, device.state);
        assertNull(device.gatt);
        assertEquals(SmartTagDevice.DISCONNECTED, lastBroadcast(BroadcastUpdate.CONNECTION_STATE_UPDATE, tag.address).getIntExtra("state", -1));

        // A closed device connects again through the same object.
        device.connect(activity);
        idle();
        assertEquals(SmartTagDevice.CONNECTED, device.state);
    }

    @Test
    public void aBondedTagDroppingRightAfterConnectingShowsPairingFailure() {
        StandInTag tag = new StandInTag("00:11:22:33:44:32", "SmartTag", "v_1.4", 87, BluetoothDevice.BOND_BONDED);
        // connect records that the tag was already bonded, and dropLink follows at once, inside
        // PAIRING_TIMEOUT.
        SmartTagDevice device = connect(tag);
        device.known = true;
        assertTrue(device.bondedWhenConnecting);

        tag.dropLink();
        idle();
        assertEquals("Pairing failure", dialogTitle());
        assertEquals(SmartTagDevice.DISCONNECTED, device.state);
    }

    @Test
    public void aBatteryNotificationUpdatesTheBattery() {
        StandInTag tag = new StandInTag("00:11:22:33:44:33", "SmartTag", "v_1.4", 87, BluetoothDevice.BOND_NONE);
        SmartTagDevice device = connect(tag);

        // The notification goes through Callback.onCharacteristicChanged to the manager, which
        // updates device.battery and broadcasts the new level.
        tag.notifyBattery(42);
        idle();
        assertEquals(42, device.battery);
        assertEquals(42, lastBroadcast(BroadcastUpdate.BATTERY_UPDATE, tag.address).getIntExtra("battery", 0));
    }
}
