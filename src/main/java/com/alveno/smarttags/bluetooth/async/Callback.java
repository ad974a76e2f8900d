/*
 * Turns the GATT events of one SmartTagDevice into updates of that device: its connection state
 * and time, alert dialogs on a drop, and a local broadcast of every connection state change. Data
 * events go to device.manager, while the shared RssiQueue and ServiceDiscoveryQueue are told when
 * their current request has answered so the next can start. A connect first queues a service
 * discovery; its result lets the manager process the services and, for a normal connection, start
 * its timers.
 */
package com.alveno.smarttags.bluetooth.async;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alveno.smarttags.bluetooth.RssiQueue;
import com.alveno.smarttags.bluetooth.ServiceDiscoveryQueue;
import com.alveno.smarttags.bluetooth.SmartTagDevice;
import com.alveno.smarttags.global.BroadcastUpdate;
import com.alveno.smarttags.global.Context;

import java.util.Date;

/**
 * The GATT callback of one SmartTagDevice connection. Events arrive on a binder thread and are
 * handed to the device's BluetoothManager and to the RSSI and service discovery queues.
 */
public class Callback extends BluetoothGattCallback
{
	private static final String TAG = "Callback";

	private SmartTagDevice device;

	public Callback(SmartTagDevice device)
	{
		this.device = device;
	}

	/**
	 * Sent through LocalBroadcastManager taken from the global Context, so it stays inside the
	 * app; MainActivity rebuilds its list on it.
	 */
	public void sendConnectionStateBroadcast(String address, int state, int status)
	{
		Intent intent = new Intent(BroadcastUpdate.CONNECTION_STATE_UPDATE);
		intent.putExtra("address", address);
		intent.putExtra("state", state);
		intent.putExtra("status", status);
		LocalBroadcastManager.getInstance(Context.getContext()).sendBroadcast(intent);
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
	{
		Log.d(TAG, "onConnectionStateChange " + device.address + ": status=" + status + ", state=" + newState);
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			device.state = SmartTagDevice.CONNECTED;
			// connectionTime is in milliseconds and is compared with PAIRING_TIMEOUT when the link
			// drops.
			device.connectionTime = new Date().getTime();
			// Queued rather than started at once because ServiceDiscoveryQueue runs one discovery
			// at a time across all devices.
			ServiceDiscoveryQueue.getInstance().discoverServices(gatt);
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			// A tag bonded when connecting that drops soon after lost its pairing information.
			final boolean pairingFailure = device.bondedWhenConnecting && new Date().getTime() - device.connectionTime < SmartTagDevice.PAIRING_TIMEOUT;
			final Activity activity = Context.getContext();
			// Probes and forgotten devices are dropped on purpose, and a finishing screen shows no dialog.
			if (device.known && !device.checkServices && activity != null && !activity.isFinishing()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						if (pairingFailure)
							device.showPairingAlert(activity);
						else
							device.showDisconnectAlert(activity);
					}
				});
			}
			// Cleared whether or not a dialog was shown, so the next connection of this device is
			// a normal one unless scan marks it again.
			device.checkServices = false;
			device.close();
		} else {
			// Other states, such as connecting, are stored as the BluetoothProfile value itself.
			device.state = newState;
		}
		// Sent for every state change, and after close on a drop, so receivers see the device's
		// updated state.
		sendConnectionStateBroadcast(device.address, device.state, status);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status)
	{
		// The next queued discovery is started first, before this device's services are processed.
		ServiceDiscoveryQueue.getInstance().startNextServiceDiscovery();
		// A bonded-device probe disconnects in processServices and is never activated.
		boolean probe = device.checkServices;
		device.manager.processServices();
		if (!probe)
			device.manager.startTimers();
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
	{
		device.manager.processCharacteristicRead(characteristic, status);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
	{
		device.manager.processCharacteristicWrite(characteristic, status);
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
	{
		device.manager.processCharacteristicChanged(characteristic);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
	{
		device.manager.processDescriptorWrite(descriptor, status);
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
	{
		device.manager.processRssiRead(rssi, status);
		// The shared queue starts the next device's RSSI read only after this answer has been
		// handled.
		RssiQueue.getInstance().readNextRssi();
	}
}
