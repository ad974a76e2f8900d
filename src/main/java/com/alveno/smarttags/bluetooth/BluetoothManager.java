/*
 * Per-device GATT client that runs reads, writes and descriptor writes one at a time through a
 * command queue. The queue methods append a BluetoothCommand and start it at once when nothing is
 * in flight. The send methods raise mWaitingCommandResponse when the stack accepts a request, and
 * the process callbacks call dequeCommand to start the next command. A handler timeout moves the
 * queue on if no response comes. Read results are stored on the SmartTagDevice and sent as local
 * broadcasts carrying its address, and timers poll RSSI and battery.
 */
package com.alveno.smarttags.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alveno.smarttags.SmartTagsApplication;
import com.alveno.smarttags.global.BroadcastUpdate;
import com.alveno.smarttags.global.Context;
import com.alveno.smarttags.global.Utils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BluetoothManager {

	private static final String TAG = "BluetoothManager";

	/**
	 * Milliseconds given to Handler.postDelayed before mQueueTimeout forces the queue forward.
	 */
	private static final int COMMAND_QUEUE_TIMEOUT = 5000;
	/**
	 * Milliseconds processServices waits before activating an already bonded device.
	 */
	private static final int BONDED_ACTIVATION_DELAY = 1000;

	/**
	 * Created lazily in startTimers and nulled in stopTimers, because a cancelled java.util.Timer
	 * cannot schedule new tasks.
	 */
	private Timer timer;
	private SmartTagDevice device;
	private SmartTagsApplication application;
	/**
	 * new Handler() binds to the constructing thread's Looper, so the constructor must run on a
	 * thread that has one.
	 */
	private Handler mHandler;
	private ConcurrentLinkedQueue<BluetoothCommand> mCommandQueue = new ConcurrentLinkedQueue<>();
	/**
	 * True from the moment the stack accepts a request until dequeCommand runs; while false, the
	 * queue methods dispatch immediately.
	 */
	private boolean mWaitingCommandResponse;
	// Used when disconnecting
	private Queue<BluetoothGattCharacteristic> characteristicsDisconnectionQueue = new LinkedList<>();
	/**
	 * Does nothing when the queue is empty; otherwise it abandons the in-flight command and starts
	 * the next one.
	 */
	private Runnable mQueueTimeout = new Runnable() {
		@Override
		public void run() {
			if (!mCommandQueue.isEmpty()) {
				Log.e(TAG, "Queue item timed out! Remaining items: " + mCommandQueue.size());
				dequeCommand();
			}
		}
	};

	public BluetoothManager(SmartTagDevice device) {
		this.device = device;
		this.application = (SmartTagsApplication) Context.getContext().getApplication();
		this.mHandler = new Handler();
	}

	/**
	 * Passing null removes every pending callback on this handler, including the queue timeout and
	 * any delayed activation posted by processServices.
	 */
	public void clearCommandQueue() {
		mHandler.removeCallbacksAndMessages(null);
		mCommandQueue.clear();
	}

	/**
	 * Writes the descriptor directly instead of queueing it, so it does not set
	 * mWaitingCommandResponse, and it only searches the SmartTag service.
	 */
	public void disableNotification(UUID characteristicUuid) {
		Log.d(TAG, "disableNotification()");

		if (device.gatt == null) {
			Log.e(TAG, "BluetoothGatt is null");
			return;
		}

		BluetoothGattService service = device.gatt.getService(UUIDS.SMART_TAG_SERVICE);

		if (service == null) {
			Log.e(TAG, "BluetoothService is null");
			return;
		}

		BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);

		if (characteristic == null) {
			Log.e(TAG, "Characteristic not found, UUID: " + characteristicUuid.toString());
			return;
		}

		device.gatt.setCharacteristicNotification(characteristic, false);

		// Disable remote notification
		BluetoothGattDescriptor desc = characteristic.getDescriptor(UUIDS.CLIENT_CONFIG_DESCRIPTOR);
		if (desc == null) {
			Log.d(TAG, "Descriptor not found for characteristic: " + characteristic.getUuid().toString());
			return;
		}
		desc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		device.gatt.writeDescriptor(desc);
	}

	/**
	 * Clears the waiting flag and the timeout first because it is reached both from response
	 * callbacks and from the timeout. Type 0 is read, 1 is write and 2 is descriptor write. If the
	 * stack rejects a request the flag stays false, and the queue next moves on an enqueue or when
	 * the re-armed timeout fires.
	 */
	private synchronized void dequeCommand() {
		mWaitingCommandResponse = false;
		mHandler.removeCallbacks(mQueueTimeout);

		if (!mCommandQueue.isEmpty()) {
			BluetoothCommand command = mCommandQueue.poll();
			mHandler.postDelayed(mQueueTimeout, COMMAND_QUEUE_TIMEOUT);

			Log.d(TAG, "Process a command");
			switch (command.getType()) {
				case 0: // read
					sendReadCommand(command.getCharacteristic());
					break;
				case 1: // write
					BluetoothGattCharacteristic characteristic = command.getCharacteristic();
					// The command's value is applied just before sending, so the write carries
					// that value and not whatever the shared characteristic object holds now.
					characteristic.setValue(command.getValue());
					sendWriteCommand(characteristic);
					break;
				case 2: // write descriptor
					BluetoothGattDescriptor descriptor = command.getDescriptor();
					descriptor.setValue(command.getValue());
					sendWriteDescriptorCommand(descriptor);
					break;
				default:
					break;
			}
		} else {
			Log.d(TAG, "No more commands left.");
		}
	}

	/**
	 * dequeCommand cancels every pending post of mQueueTimeout, so this post only survives when a
	 * command is already in flight; it then gives that command up to COMMAND_QUEUE_TIMEOUT from
	 * now.
	 */
	private synchronized void queueWriteCommand(final BluetoothGattCharacteristic characteristic) {
		BluetoothCommand command = new BluetoothCommand(1, characteristic);
		mCommandQueue.add(command);
		mHandler.postDelayed(mQueueTimeout, COMMAND_QUEUE_TIMEOUT);

		if (!mWaitingCommandResponse) {
			Log.d(TAG, "Not waiting for commands, executing directly");
			dequeCommand();
		} else {
			Log.d(TAG, "Commands still running, waiting... " + mCommandQueue.size());
		}
	}

	private synchronized void queueReadCommand(final BluetoothGattCharacteristic characteristic) {
		BluetoothCommand command = new BluetoothCommand(0, characteristic);
		mCommandQueue.add(command);
		mHandler.postDelayed(mQueueTimeout, COMMAND_QUEUE_TIMEOUT);

		if (!mWaitingCommandResponse) {
			Log.d(TAG, "Not waiting for commands, executing directly");
			dequeCommand();
		} else {
			Log.d(TAG, "Commands still running, waiting... " + mCommandQueue.size());
		}
	}

	/**
	 * Notification is switched on locally right away, but the CCCD write that tells the tag to
	 * send notifications waits its turn in the queue as type 2.
	 */
	private synchronized void queueDescriptorEnNotifyCommand(final BluetoothGattCharacteristic characteristic) {
		device.gatt.setCharacteristicNotification(characteristic, true);

		// Enable remote notification
		BluetoothGattDescriptor desc = characteristic.getDescriptor(UUIDS.CLIENT_CONFIG_DESCRIPTOR);
		desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		BluetoothCommand command = new BluetoothCommand(2, desc);
		mCommandQueue.add(command);
		mHandler.postDelayed(mQueueTimeout, COMMAND_QUEUE_TIMEOUT);

		if (!mWaitingCommandResponse) {
			Log.d(TAG, "Not waiting for commands, executing directly");
			dequeCommand();
		} else {
			Log.d(TAG, "Commands still running, waiting... " + mCommandQueue.size());
		}
	}

	/**
	 * Unlike the byte[] overload, this one does not check allowOperations.
	 */
	public synchronized void writeCharacteristic(UUID serviceUuid, UUID characteristicUuid, int value, int format) {
		Log.d(TAG, "writeCharacteristic()");
		if (device.gatt != null) {
			final BluetoothGattService service = device.gatt.getService(serviceUuid);

			if (service == null) {
				Log.e(TAG, "Service is null");
			} else {
				final BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
				if (characteristic == null) {
					Log.e(TAG, "Characteristic is null");
				} else {
					// Clearing the value first makes setValue allocate an array sized for the
					// format; for example value 300 in FORMAT_UINT16 becomes the two bytes 0x2C,
					// 0x01 (little-endian).
					characteristic.setValue((byte[]) null);
					characteristic.setValue(value, format, 0);
					queueWriteCommand(characteristic);
				}
			}
		} else {
			Log.e(TAG, "BluetoothGatt is null");
		}
	}

	/**
	 * Returns without queueing while allowOperations is false, which stays so until
	 * startActivationSequence sets it.
	 */
	public synchronized void writeCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
		Log.d(TAG, "writeCharacteristic: " + characteristicUuid);

		if (!device.allowOperations) { // NOT ready or bonding
			Log.d(TAG, "writeCharacteristic disabled (device not ready or bonding)");
			return;
		}

		if (device.gatt != null) {
			final BluetoothGattService service = device.gatt.getService(serviceUuid);

			if (service == null) {
				Log.e(TAG, "Service is null");
			} else {
				final BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
				if (characteristic == null) {
					Log.e(TAG, "Characteristic is null");
				} else {
					characteristic.setValue(value);
					queueWriteCommand(characteristic);
				}
			}
		} else {
			Log.e(TAG, "BluetoothGatt is null");
		}
	}

	/**
	 * Missing gatt, service or characteristic is only logged; nothing is queued.
	 */
	public void readCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
		Log.d(TAG, "readCharacteristic: " + characteristicUuid);

		if (!device.allowOperations) { // NOT ready or bonding
			Log.d(TAG, "readCharacteristic disabled (device not ready or bonding)");
			return;
		}

		if (device.gatt != null) {
			final BluetoothGattService service = device.gatt.getService(serviceUuid);

			if (service == null) {
				Log.e(TAG, "Service is null");
			} else {
				final BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
				if (characteristic == null) {
					Log.e(TAG, "Characteristic is null");
				} else {
					queueReadCommand(characteristic);
				}
			}
		} else {
			Log.e(TAG, "BluetoothGatt is null");
		}
	}

	/**
	 * The flag is raised only when the stack accepts the request; a rejected request is only
	 * logged.
	 */
	private void sendWriteCommand(BluetoothGattCharacteristic characteristic) {
		if (device.gatt.writeCharacteristic(characteristic)) {
			mWaitingCommandResponse = true;
		} else {
			Log.e(TAG, "Error writing characteristic:" + characteristic.getUuid());
		}
	}

	private void sendReadCommand(BluetoothGattCharacteristic characteristic) {
		if (device.gatt.readCharacteristic(characteristic)) {
			mWaitingCommandResponse = true;
		} else {
			Log.e(TAG, "Error reading characteristic:" + characteristic.getUuid());
		}
	}

	private void sendWriteDescriptorCommand(BluetoothGattDescriptor descriptor) {
		if (device.gatt.writeDescriptor(descriptor)) {
			mWaitingCommandResponse = true;
		} else {
			Log.e(TAG, "Error writing descriptor:" + descriptor.getUuid() + " of " + descriptor.getCharacteristic().getUuid());
		}
	}

	/**
	 * allowOperations must be set first, because the read helpers drop requests while it is false.
	 * The four requests then run one after another in this order through the queue.
	 */
	public void startActivationSequence() {
		Log.d(TAG, "startActivationSequence()");

		device.allowOperations = true;

		/** Read device version */
		readVersionCharacteristic();
		/** Read link loss alert level */
		readLinkLossAlert();
		/** Read battery level */
		readBatteryLevel();
		/** Enable battery notifications */
		enableBatteryLevelNotifications();
	}

	public void startDeactivationSequence(FragmentActivity context) {
		Log.d(TAG, "startDeactivationSequence()");

		processDisconnectionStep();
	}

	/**
	 * RSSI is polled every second after one second, and battery every minute after one minute, on
	 * the Timer's own thread. Calling this twice without stopTimers schedules each task twice.
	 */
	public void startTimers() {
		Log.d(TAG, "startTimers");

		if (timer == null)
			timer = new Timer();

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				readRssiValue();
			}
		}, 1000, 1000);

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				readBatteryLevel();
			}
		}, 60000, 60000);
	}

	public void stopTimers() {
		Log.d(TAG, "stopTimers");

		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	/**
	 * Each call disables one notification; when none remain it disconnects and clears the command
	 * queue. A null gatt is caught and logged, and the queue is then left as it is.
	 */
	public void processDisconnectionStep() {
		Log.d(TAG, "processDisconnectionStep " + characteristicsDisconnectionQueue.size());

		if (!characteristicsDisconnectionQueue.isEmpty()) {
			BluetoothGattCharacteristic characteristic = characteristicsDisconnectionQueue.poll();
			disableNotification(characteristic.getUuid());
		} else {
			try {
				device.gatt.disconnect();
				mCommandQueue.clear();
			} catch (NullPointerException e) {
				Log.i(TAG, "BluetoothGatt not initialized.");
			}
		}
	}

	/**
	 * After discovery, a device still awaiting a service check is marked foundBonded only if all
	 * five services exist, otherwise ignored, and is disconnected either way. A bonded device is
	 * activated after BONDED_ACTIVATION_DELAY. Any other device is activated at once unless
	 * bonding is in progress.
	 */
	public void processServices() {
		Log.d(TAG, "processServices()");
		if (device.checkServices) {
			Log.d(TAG, "Checking for SmartTag services on " + device.address);
			if (device.gatt.getService(UUIDS.SMART_TAG_SERVICE) != null
					&& device.gatt.getService(UUIDS.ORG_BLUETOOTH_SERVICE_LINK_LOSS) != null
					&& device.gatt.getService(UUIDS.ORG_BLUETOOTH_SERVICE_TX_POWER) != null
					&& device.gatt.getService(UUIDS.ORG_BLUETOOTH_SERVICE_DEVICE_INFO) != null
					&& device.gatt.getService(UUIDS.ORG_BLUETOOTH_SERVICE_BATTERY_SERVICE) != null) {
				Log.d(TAG, "Bonded SmartTag found: " + device.address);
				device.foundBonded = true;
			} else {
				// device is not a SmartTag
				device.ignored = true;
			}
			device.disconnect();
		} else if (device.bonded()) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivationSequence();
				}
			}, BONDED_ACTIVATION_DELAY);
		} else {
			if (!device.bonding()) {
				startActivationSequence();
			}
		}
	}

	/**
	 * Only battery-level notifications update state; every notification is logged. Notifications
	 * do not advance the command queue.
	 */
	public void processCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
		if (characteristic.getUuid().compareTo(UUIDS.ORG_BLUETOOTH_CHARACTERISTIC_BATTERY_LEVEL) == 0) {
			device.battery = characteristic.getValue()[0];
			Intent intent = new Intent();
			intent.setAction(BroadcastUpdate.BATTERY_UPDATE);
			intent.putExtra("address", device.address);
			intent.putExtra("battery", device.battery);
			LocalBroadcastManager.getInstance(Context.getContext()).sendBroadcast(intent);
		}
		Log.d(TAG, "\tRECEIVE\t" + characteristic.getUuid() + "\t" + Utils.getLogStringFromBytes(characteristic.getValue()));
	}

	public void processCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
		Log.d(TAG, "processCharacteristicWrite: " + characteristic.getUuid());
		// The status is only logged; the queue advances whether the write succeeded or not.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			Log.i(TAG, "write succeeded");
		} else {
			Log.e(TAG, "write failed: " + status);
		}
		dequeCommand();
	}

	public void processCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
		Log.d(TAG, "processCharacteristicRead: " + characteristic.getUuid());
		if (status == BluetoothGatt.GATT_SUCCESS) {
			Log.i(TAG, "read succeeded");

			if (characteristic.getUuid().compareTo(UUIDS.ORG_BLUETOOTH_CHARACTERISTIC_VERSION) == 0) {
				// Decodes the value from offset 0 and strips a leading "v_", so "v_1.4" is stored
				// as "1.4".
				device.version = characteristic.getStringValue(0).replaceAll("^v_", "");
				Log.d(TAG, "Version found: " + device.version);
				Intent intent = new Intent();
				intent.setAction(BroadcastUpdate.DEVICE_VERSION);
				intent.putExtra("address", device.address);
				intent.putExtra("version", device.version);
				LocalBroadcastManager.getInstance(Context.getContext()).sendBroadcast(intent);
			} else if (characteristic.getUuid().compareTo(UUIDS.SMT_ALERT_LEVEL) == 0) {
				device.alertLevel = characteristic.getValue()[0];
				Log.d(TAG, "processCharacteristicRead: link loss value: " + device.alertLevel);
				Intent intent = new Intent();
				intent.setAction(BroadcastUpdate.LINK_LOSS_ALERT);
				intent.putExtra("address", device.address);
				intent.putExtra("linkloss", device.alertLevel);
				LocalBroadcastManager.getInstance(Context.getContext()).sendBroadcast(intent);
			} else if (characteristic.getUuid().compareTo(UUIDS.ORG_BLUETOOTH_CHARACTERISTIC_BATTERY_LEVEL) == 0) {
				device.battery = characteristic.getValue()[0];
				Log.d(TAG, "processCharacteristicRead: battery: " + device.battery);
				Intent intent = new Intent();
				intent.setAction(BroadcastUpdate.BATTERY_UPDATE);
				intent.putExtra("address", device.address);
				intent.putExtra("battery", device.battery);
				LocalBroadcastManager.getInstance(Context.getContext()).sendBroadcast(intent);
			}
		} else {
			// A failed read leaves the stored device values unchanged.
			Log.e(TAG, "read failed: " + status);
		}
		dequeCommand();
	}

	/**
	 * The queue advances regardless of status.
	 */
	public void processDescriptorWrite(final BluetoothGattDescriptor descriptor, int status) {
		Log.d(TAG, "processDescriptorWrite: " + descriptor.getCharacteristic().getUuid() + ", status=" + status);
		dequeCommand();
	}

	/**
	 * Failed RSSI reads are dropped without any broadcast.
	 */
	public void processRssiRead(int rssi, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			device.rssi = rssi;
			Intent intent = new Intent();
			intent.setAction(BroadcastUpdate.RSSI_UPDATE);
			intent.putExtra("address", device.address);
			intent.putExtra("rssi", rssi);
			LocalBroadcastManager.getInstance(Context.getContext()).sendBroadcast(intent);
		}
	}

	/** Read device version */
	public void readVersionCharacteristic() {
		readCharacteristic(UUIDS.ORG_BLUETOOTH_SERVICE_DEVICE_INFO, UUIDS.ORG_BLUETOOTH_CHARACTERISTIC_VERSION);
	}


	/**
	 * The level is cast to a single byte, so 2 becomes {0x02}; this write goes to the SmartTag
	 * service, not the link-loss service.
	 */
	public void soundAlarm(int proximityServiceAlertLevel) {
		byte[] bytes = {(byte) proximityServiceAlertLevel};
		writeCharacteristic(UUIDS.SMART_TAG_SERVICE, UUIDS.SMT_ALERT_LEVEL, bytes);
	}

	/** Read link loss alert level */
	public void readLinkLossAlert() {
		readCharacteristic(UUIDS.ORG_BLUETOOTH_SERVICE_LINK_LOSS, UUIDS.SMT_ALERT_LEVEL);
	}

	/**
	 * The read-back is queued after the write, so it runs once the write completes and broadcasts
	 * the level the tag reports.
	 */
	public void writeLinkLossAlert(final int alertLevel) {
		byte[] bytes = {(byte) alertLevel};
		writeCharacteristic(UUIDS.ORG_BLUETOOTH_SERVICE_LINK_LOSS, UUIDS.SMT_ALERT_LEVEL, bytes);
		readLinkLossAlert();
	}

	/**
	 * RSSI reads go through the shared RssiQueue, which lets only one device's read run at a time.
	 */
	public void readRssiValue() {
		if (device.gatt != null)
			RssiQueue.getInstance().readRssi(device.gatt);
	}

	public void readBatteryLevel() {
		readCharacteristic(UUIDS.ORG_BLUETOOTH_SERVICE_BATTERY_SERVICE, UUIDS.ORG_BLUETOOTH_CHARACTERISTIC_BATTERY_LEVEL);
	}

	/**
	 * A missing battery service or characteristic is only logged, and no notification is enabled.
	 */
	public void enableBatteryLevelNotifications() {
		final BluetoothGattService batteryService = device.gatt.getService(UUIDS.ORG_BLUETOOTH_SERVICE_BATTERY_SERVICE);
		BluetoothGattCharacteristic characteristic = null;
		if (batteryService != null) {
			characteristic = batteryService.getCharacteristic(UUIDS.ORG_BLUETOOTH_CHARACTERISTIC_BATTERY_LEVEL);
		}
		if (characteristic == null) {
			Log.e(TAG, "Battery service not found");
		} else {
			queueDescriptorEnNotifyCommand(characteristic);
		}
	}
}
