/*
 * A stand-in SmartTag: the tag is a device, so tests and the launcher use this one, built on
 * Robolectric's Bluetooth shadows. It advertises the SmartTag service, accepts a GATT connection
 * on its own, serves the five services of UUIDS, keeps what is written and answers reads with what
 * it holds; its link-loss alert level starts at 2 (sound). Its answers are posted to the main
 * looper, as a tag's come later over the air.
 */
package com.alveno.smarttags.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.alveno.smarttags.bluetooth.UUIDS;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StandInTag extends BluetoothGattCallback {

    public final String address;
    public final BluetoothDevice device;
    private final BluetoothGattService[] services;
    private final BluetoothGattCharacteristic battery;
    /* What the tag holds, per characteristic or descriptor */
    private final Map<Object, byte[]> held = new HashMap<>();
    private final Handler air = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private int rssi = -60;
    /* While set, the tag takes requests but its answers are lost on the air */
    public boolean silent;

    public StandInTag(String address, String name, String version, int batteryLevel, int bondState) {
        this.address = address;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);

        battery = characteristic(UUIDS.ORG_BLUETOOTH_CHARACTERISTIC_BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[] { (byte) batteryLevel });
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(UUIDS.CLIENT_CONFIG_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        battery.addDescriptor(config);
        held.put(config, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        services = new BluetoothGattService[] {
                service(UUIDS.ORG_BLUETOOTH_SERVICE_DEVICE_INFO, characteristic(UUIDS.ORG_BLUETOOTH_CHARACTERISTIC_VERSION, BluetoothGattCharacteristic.PROPERTY_READ, version.getBytes())),
                service(UUIDS.ORG_BLUETOOTH_SERVICE_LINK_LOSS, characteristic(UUIDS.SMT_ALERT_LEVEL, readWrite, new byte[] { 2 })),
                service(UUIDS.SMART_TAG_SERVICE, characteristic(UUIDS.SMT_ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[] { 0 })),
                service(UUIDS.ORG_BLUETOOTH_SERVICE_TX_POWER, characteristic(UUIDS.TX_POWER_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ, new byte[] { 0 })),
                service(UUIDS.ORG_BLUETOOTH_SERVICE_BATTERY_SERVICE, battery) };

        // A tag in range takes every connection asked of it.
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        held.put(characteristic, value);
        return characteristic;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic characteristic) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        return service;
    }

    /**
     * The advertisement record: flags, the complete list of 16-bit service UUIDs with the SmartTag
     * service (little-endian), the name, and zero padding as a scan record has.
     */
    public byte[] advertisement() {
        byte[] name = device.getName().getBytes();
        int service = (int) (UUIDS.SMART_TAG_SERVICE.getMostSignificantBits() >>> 32);
        byte[] record = new byte[62];
        byte[] head = { 2, 0x01, 0x06, 3, 0x03, (byte) service, (byte) (service >> 8), (byte) (name.length + 1), 0x09 };
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(name, 0, record, head.length, name.length);
        return record;
    }

    /** Sends the advertisement to every LE scan running. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())
            scan.onLeScan(device, rssi, advertisement());
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(this);
        for (BluetoothGattService service : services)
            shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(battery);
        shadowOf(gatt).setRssi(rssi);
        shadowOf(gatt).notifyConnection(address);
    }

    /** What the tag holds for a characteristic. */
    public byte[] value(UUID serviceUuid, UUID characteristicUuid) {
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(serviceUuid))
                return held.get(service.getCharacteristic(characteristicUuid));
        }
        return null;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        if (gatt != null)
            shadowOf(gatt).setRssi(rssi);
    }

    /** The battery level changes, and the tag notifies it if the client asked for that. */
    public void notifyBattery(int level) {
        final byte[] value = { (byte) level };
        held.put(battery, value);
        if (Arrays.equals(held.get(battery.getDescriptor(UUIDS.CLIENT_CONFIG_DESCRIPTOR)), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
            answer(() -> {
                battery.setValue(value);
                app.onCharacteristicChanged(gatt, battery, value);
            });
    }

    /** The tag goes out of range. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    private void answer(Runnable answer) {
        if (!silent)
            air.post(answer);
    }

    // What the shadow gatt reports, relayed to the app's callback later.

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        answer(() -> app.onConnectionStateChange(gatt, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        answer(() -> app.onServicesDiscovered(gatt, status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        final byte[] holding = held.get(characteristic);
        answer(() -> {
            characteristic.setValue(holding);
            app.onCharacteristicRead(gatt, characteristic, holding, status);
        });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        held.put(characteristic, characteristic.getValue().clone());
        answer(() -> app.onCharacteristicWrite(gatt, characteristic, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        held.put(descriptor, descriptor.getValue().clone());
        answer(() -> app.onDescriptorWrite(gatt, descriptor, status));
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        answer(() -> app.onReadRemoteRssi(gatt, rssi, status));
    }
}
