/*
 * Checks the rules of the Bluetooth layer: the per-device command queue sends one GATT write at a
 * time with the value captured when each command was made, moves on after a timeout, and drops
 * requests until the device is activated. It also checks that the shared RSSI and service
 * discovery queues skip a gatt that cannot start, that processServices accepts only devices
 * offering all five services, and which devices removeUnknownDevices keeps. Each test starts from
 * TagTestCase's cleared queues.
 */
package com.alveno.smarttags.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.alveno.smarttags.TagTestCase;
import com.alveno.smarttags.stubs.StandInTag;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothRulesTest extends TagTestCase {

    /**
     * Reads the first byte of the SmartTag service's alert level characteristic as the tag holds
     * it.
     */
    private static byte alert(StandInTag tag) {
        return tag.value(UUIDS.SMART_TAG_SERVICE, UUIDS.SMT_ALERT_LEVEL)[0];
    }

    @Test
    public void commandQueueSendsOneCommandAtATimeWithTheValueItWasGiven() {
        StandInTag tag = new StandInTag("00:11:22:33:44:10", "SmartTag", "v_1.4", 90, BluetoothDevice.BOND_NONE);
        SmartTagDevice device = connect(tag);

        // All three commands are made before any answer, and each keeps the value it was made
        // with, so the writes carry 1, 2 and 0 in turn.
        device.manager.soundAlarm(1);
        device.manager.soundAlarm(2);
        device.manager.soundAlarm(0);
        // The first write is sent at once; each answer, run as one looper task, sends the next.
        assertEquals(1, alert(tag));
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(2, alert(tag));
        idle();
        assertEquals(0, alert(tag));
    }

    @Test
    public void commandQueueTimeoutSendsTheNextCommandWhenAnAnswerIsLost() {
        StandInTag tag = new StandInTag("00:11:22:33:44:11", "SmartTag", "v_1.4", 90, BluetoothDevice.BOND_NONE);
        SmartTagDevice device = connect(tag);

        // While silent the tag takes the first write but its answer is lost, so the second command
        // stays queued.
        tag.silent = true;
        device.manager.soundAlarm(1);
        device.manager.soundAlarm(2);
        tag.silent = false;
        idle();
        assertEquals(1, alert(tag));
        // Five seconds of looper time let the queue's timeout fire and send the waiting command.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, alert(tag));
    }

    @Test
    public void requestsBeforeActivationAreDropped() {
        // A tag still bonding is connected but not activated, so allowOperations stays false.
        StandInTag tag = new StandInTag("00:11:22:33:44:12", "SmartTag", "v_1.4", 90, BluetoothDevice.BOND_BONDING);
        SmartTagDevice device = connect(tag);

        assertEquals(SmartTagDevice.CONNECTED, device.state);
        assertFalse(device.allowOperations);
        device.manager.soundAlarm(2);
        device.manager.readBatteryLevel();
        idle();
        // Neither the alert write nor the battery read reaches the tag: alert stays 0 and battery
        // stays BATTERY_INVALID.
        assertEquals(0, alert(tag));
        assertEquals(SmartTagDevice.BATTERY_INVALID, device.battery);
    }

    /** A gatt whose RSSI reads and service discoveries start and report to the list, or cannot start. */
    private static BluetoothGatt gatt(String address, final List<BluetoothGatt> reported, boolean canStart) {
        BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(btDevice);
        // A failing gatt gets no callback or service, so its RSSI read and discovery are not
        // started and never report.
        if (canStart) {
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    reported.add(gatt);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    reported.add(gatt);
                }
            });
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUIDS.SMART_TAG_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        }
        return gatt;
    }

    @Test
    public void queuesSkipAGattThatCannotStart() {
        List<BluetoothGatt> reported = new ArrayList<>();
        BluetoothGatt first = gatt("00:11:22:33:44:13", reported, true);
        BluetoothGatt failing = gatt("00:11:22:33:44:14", reported, false);
        BluetoothGatt last = gatt("00:11:22:33:44:15", reported, true);

        RssiQueue rssiQueue = RssiQueue.getInstance();
        // readRssi starts the first request at once and queues the others behind it.
        rssiQueue.readRssi(first);
        rssiQueue.readRssi(failing);
        rssiQueue.readRssi(last);
        assertEquals(List.of(first), reported);
        // readNextRssi, which Callback calls after each RSSI answer, passes over the gatt that
        // cannot start and starts last.
        rssiQueue.readNextRssi();
        assertEquals(List.of(first, last), reported);

        reported.clear();
        ServiceDiscoveryQueue discoveryQueue = ServiceDiscoveryQueue.getInstance();
        discoveryQueue.discoverServices(first);
        discoveryQueue.discoverServices(failing);
        discoveryQueue.discoverServices(last);
        assertEquals(List.of(first), reported);
        // Service discovery follows the same rule, with startNextServiceDiscovery as the step
        // Callback takes on each discovery result.
        discoveryQueue.startNextServiceDiscovery();
        assertEquals(List.of(first, last), reported);
    }

    @Test
    public void processServicesMarksDevicesWithAllFiveServicesAndIgnoresOthers() {
        StandInTag tag = new StandInTag("00:11:22:33:44:16", "SmartTag", "v_1.4", 90, BluetoothDevice.BOND_BONDED);
        SmartTagDevice bondedTag = application.getDevice(tag.address);
        // checkServices makes this connection a probe: the tag is marked foundBonded, not
        // activated (no version) and disconnected again.
        bondedTag.checkServices = true;
        connect(tag);
        assertTrue(bondedTag.foundBonded);
        assertFalse(bondedTag.ignored);
        assertNull(bondedTag.version);
        assertEquals(SmartTagDevice.DISCONNECTED, bondedTag.state);

        // Four of the five services: the link loss service is missing.
        SmartTagDevice other = application.getDevice("00:11:22:33:44:17");
        other.checkServices = true;
        other.connect(activity);
        for (UUID uuid : new UUID[] { UUIDS.SMART_TAG_SERVICE, UUIDS.ORG_BLUETOOTH_SERVICE_TX_POWER,
                UUIDS.ORG_BLUETOOTH_SERVICE_DEVICE_INFO, UUIDS.ORG_BLUETOOTH_SERVICE_BATTERY_SERVICE })
            shadowOf(other.gatt).addDiscoverableService(new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(other.gatt).notifyConnection(other.address);
        // With the link loss service missing the device is ignored, so scan will not probe it
        // again.
        assertTrue(other.ignored);
        assertFalse(other.foundBonded);
    }

    @Test
    public void removeUnknownDevicesKeepsKnownCheckedAndIgnoredBondedDevices() {
        SmartTagDevice known = application.getDevice("00:11:22:33:44:20");
        known.known = true;
        known.found = true;
        SmartTagDevice checking = application.getDevice("00:11:22:33:44:21");
        checking.checkServices = true;
        checking.found = true;
        SmartTagDevice ignoredBonded = application.getDevice("00:11:22:33:44:22");
        ignoredBonded.ignored = true;
        shadowOf(ignoredBonded.btDevice).setBondState(BluetoothDevice.BOND_BONDED);
        SmartTagDevice ignoredUnbonded = application.getDevice("00:11:22:33:44:23");
        ignoredUnbonded.ignored = true;
        SmartTagDevice found = application.getDevice("00:11:22:33:44:24");
        found.found = true;
        found.foundBonded = true;

        // Traced per device: known stays with found kept true; the device under probe stays with
        // found cleared; an ignored device stays only while bonded; a device only found is removed
        // even with foundBonded set.
        application.removeUnknownDevices();

        assertTrue(application.tags.containsValue(known));
        assertTrue(known.found);
        assertTrue(application.tags.containsValue(checking));
        assertFalse(checking.found);
        assertTrue(application.tags.containsValue(ignoredBonded));
        assertFalse(application.tags.containsValue(ignoredUnbonded));
        assertFalse(application.tags.containsValue(found));
    }
}
