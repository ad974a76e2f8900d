package com.alveno.smarttags.bluetooth;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;

import com.alveno.smarttags.bluetooth.async.Callback;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.Date;

/**
 * Represents state and BLE information from a remote on-range BLE device.
 */
public class SmartTagDevice
{
	private static final String TAG = "SmartTagDevice";

	/* Disconnected */
	public static final int DISCONNECTED = 0;
	/* Connecting */
	public static final int CONNECTING = 1;
	/* Connected */
	public static final int CONNECTED = 2;
	/* Disconnecting */
	public static final int DISCONNECTING = 3;

	/* Pairing timeout */
	public static final int PAIRING_TIMEOUT = 3000;

	/* Rssi invalid */
	public static final int RSSI_INVALID = Integer.MIN_VALUE;
	/* Battery level invalid */
	public static final int BATTERY_INVALID = Integer.MIN_VALUE;

	/* Default RSSI threshold */
	public static final int DEFAULT_RSSI_THRESHOLD = -120;

	/* Alert delay */
	public static final int ALERT_DELAY = 5000;

	/* Address */
	public String address;
	/* Name */
	public String name;

	/* The state of the device */
	public int state = DISCONNECTED;
	/* Whether device operations are allowed */
	public boolean allowOperations;
	/* Signal Strength */
	public int rssi = RSSI_INVALID;
	/* RSSI threshold */
	public int rssiThreshold = DEFAULT_RSSI_THRESHOLD;

	// Battery Service
	/* Battery level */
	public int battery = BATTERY_INVALID;

	// Alert Service
	/* Alert Level (desired) */
	public byte alertLevel;

	// Immediate Alert Service
	/* Immediate Alert (state) */
	public byte immediateAlert;

	/* Android representation of the remote device */
	public BluetoothDevice btDevice;
	/* GATT client */
	public BluetoothGatt gatt;
	/* GATT client callback */
	public Callback callback;

	/* Bluetooth manager */
	public BluetoothManager manager;

	/* Time of connection */
	public long connectionTime;

	/* Time of last alert */
	public long lastAlert = 0;

	public boolean current;
	/* Flag indicating whether this device was found */
	public boolean found;
	/* Flag indicating whether this device was found to be bonded */
	public boolean foundBonded;
	/* Flag indicating whether the device was already bonded when connecting */
	public boolean bondedWhenConnecting;
	public boolean checkServices;
	/* Flag indicating whether an out-of-range alert is currently shown */
	public boolean displayingAlert;
	/* Flag indicating whether this device is known */
	public boolean known;
	/* Flag indicating whether this device should be ignored */
	public boolean ignored;

	/* Version String */
	public String version;


	/**
	 * Constructor for SmartTagDevice.
	 * Expects the address of the corresponding Bluetooth device.
	 */
	public SmartTagDevice(String address)
	{
		this.address = address;

		// Without a default Bluetooth adapter btDevice stays null, so name also stays null until
		// connect() finds a device.
		initBluetoothDevice();

		if (btDevice != null) {
			String btName = btDevice.getName();
			if (btName != null)
				name = btName;
		}
	}
	/**
	 * Initializes the Android BluetoothDevice the first time it is called. Subsequent calls have no effect.
	 */
	private void initBluetoothDevice()
	{
		if (btDevice == null) {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter != null)
				btDevice = btAdapter.getRemoteDevice(address);
		}
	}

	/**
	 * Checks the equality of two {@link SmartTagDevice} objects.
	 * <p>
	 * Two devices are equal if their addresses are equal.
	 * @param o			The object to compare with
	 * @return			Whether the objects are equal
	 */
	@Override
	public boolean equals(Object o)
	{
		// Equality uses the address only, so two instances for the same address are equal whatever
		// their connection state or flags.
		return o != null && address.equals(((SmartTagDevice)o).address);
	}

	/**
	 * Returns whether the device is bonding.
	 */
	public boolean bonding()
	{
		return btDevice != null && btDevice.getBondState() == BluetoothDevice.BOND_BONDING;
	}
	/**
	 * Returns whether the device is bonded.
	 */
	public boolean bonded()
	{
		return btDevice != null && btDevice.getBondState() == BluetoothDevice.BOND_BONDED;
	}

	/**
	 * Returns whether the out-of-range alert is enabled.
	 */
	public boolean alertEnabled()
	{
		return alertLevel != 0;
	}

	/**
	 * Returns whether an alert has been recently displayed for this device.
	 */
	public boolean recentlyDisplayedAlert()
	{
		// True while the dialog is open and for ALERT_DELAY ms after it is dismissed. For example,
		// dismissed at t=10000 means no new alert before t=15000. Since lastAlert starts at 0, the
		// first alert is never delayed.
		return displayingAlert || (new Date().getTime() - lastAlert < ALERT_DELAY);
	}
	/**
	 * Checks the given RSSI value and displays an alert if needed.
	 * <p>
	 * If the alert level is not "No alert" and {@link #rssiThreshold rssi threshold} has been exceeded,
	 * then a warning alert is displayed with the given OK button action.
	 * @param rssi		The RSSI value to check
	 * @param onAlertOK	The action for the OK button of the alert
	 * @return			Whether the out-of-range alert was displayed
	 */
	public boolean checkRssiAndAlert(int rssi, DialogInterface.OnClickListener onAlertOK)
	{
		// A lower RSSI is a weaker signal, so the alert fires at or below the threshold. With the
		// default of -120, -121 triggers it and -119 does not.
		if (alertEnabled() && !recentlyDisplayedAlert() && rssi <= rssiThreshold) {
			// This is set before the dialog is shown so that later RSSI samples do not open a
			// second dialog on top of it.
			displayingAlert = true;
			// This records the level sent to the tag. It is reset to 0 when the user dismisses the alert.
			immediateAlert = alertLevel;
			manager.soundAlarm(alertLevel);
			showAlert(onAlertOK);
			return true;
		}

		return false;
	}

	/**
	 * Creates a basic alert dialog with a warning icon and with the given context and OK button action.
	 * @param context	The context for the alert
	 * @param onAlertOK	The action for the OK button of the alert
	 * @return			The dialog builder with the basic settings
	 */
	private AlertDialog.Builder prepareAlertDialog(Context context, DialogInterface.OnClickListener onAlertOK)
	{
		return new AlertDialog.Builder(context)
			.setIcon(new IconicsDrawable(com.alveno.smarttags.global.Context.getContext()).icon(GoogleMaterial.Icon.gmd_warning).color(Color.BLACK).sizeDp(24))
			.setPositiveButton(android.R.string.ok, onAlertOK);
	}

	/**
	 * Displays a warning alert dialog.
	 * <p>
	 * The alert turns off its sound when dismissed. Also the given OK action is executed.
	 * <p>
	 * When dismissed, the alert sets its "displayed" state to false and also records the current time,
	 * so that {@link #recentlyDisplayedAlert()} can return true for some time after the alert is dismissed.
	 * @param onAlertOK	The action for the OK button of the alert
	 */
	private void showAlert(DialogInterface.OnClickListener onAlertOK)
	{
		final DialogInterface.OnClickListener silence = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					// OK silences the tag by sending level 0 and clears the recorded alert before
					// running the caller's action.
					immediateAlert = 0;
					manager.soundAlarm(0);
					if (onAlertOK != null)
						onAlertOK.onClick(dialog, which);
				}
			};
		prepareAlertDialog(com.alveno.smarttags.global.Context.getContext(), silence).setTitle("Distance warning").setMessage("The device \"" + name + "\" is out of range.")
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						// The back key or a touch outside silences the tag as OK does.
						silence.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				}
			)
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog)
					{
						// This runs on any dismissal, not only OK. It reopens alerting and starts
						// the ALERT_DELAY quiet period.
						displayingAlert = false;
						lastAlert = new Date().getTime();
					}
				}
			).show();
	}

	/**
	 * Displays the "Connection lost" alert dialog for the device.
	 * @param context	The context for the alert
	 */
	public void showDisconnectAlert(Context context)
	{
		// Silent devices (alert level 0) get no "Connection lost" dialog.
		if (alertEnabled()) {
			prepareAlertDialog(context, null)
				.setTitle("Connection lost").setMessage("The connection to the device \"" + name + "\" was lost.").show();
		}
	}

	/**
	 * Displays the "Pairing failure" alert dialog for the device.
	 * @param context	The context for the alert
	 */
	public void showPairingAlert(Context context)
	{
		prepareAlertDialog(context, null)
			.setTitle("Pairing failure").setMessage("Pairing with the device \"" + name + "\" failed. "
					+ "Please reset pairing information on both devices.")
			.show();
	}


	/**
	 * Connects to the BLE device.
	 * <p>
	 * If the device is already connecting or connected, then it has no effect.
	 * Whether the connection was successful can be figured out through the application's main callback {@link Callback},
	 * which notifies the Main activity and the fragments of the connection state.
	 * @param context	The context
	 */
	public void connect(Context context)
	{
		if (state == CONNECTING)
			return;

		// Rebroadcasting the current state lets a listener that asks again still get its answer.
		if (state == CONNECTED) {
			callback.sendConnectionStateBroadcast(address, CONNECTED, BluetoothGatt.GATT_SUCCESS);
			return;
		}

		// gatt stays non-null after disconnect() until close(), so no new connection starts while
		// the old client is unreleased.
		if (gatt != null)
			return;

		initBluetoothDevice();
		if (btDevice != null) {
			state = CONNECTING;
			allowOperations = false;
			// This records whether a bond already existed before this connection.
			bondedWhenConnecting = btDevice.getBondState() == BluetoothDevice.BOND_BONDED;

			// Each connection gets a fresh manager and callback, and the callback must exist
			// before connectGatt so no event is missed. autoConnect=false asks for a direct
			// connection.
			manager = new BluetoothManager(this);
			callback = new Callback(this);
			gatt = btDevice.connectGatt(context, false, callback);

			// The name may have been unknown at construction, so it is refreshed here.
			String btName = btDevice.getName();
			if (btName != null)
				name = btName;
		}
	}

	/**
	 * Disconnects from the BLE device.
	 * <p>
	 * If the device is already disconnecting or disconnected, then it has no effect.
	 * Whether the disconnection was successful can be figured out through the application's main callback {@link Callback},
	 * which notifies the Main activity and the fragments of the connection state.
	 */
	public void disconnect()
	{
		// Stopping timers and dropping queued commands keeps them from running against a link
		// being torn down.
		if (manager != null) {
			manager.stopTimers();
			manager.clearCommandQueue();
		}

		if (gatt != null)
			gatt.disconnect();  // gatt will be cleared by close()
	}

	/**
	 * Disconnects and closes the BLE device.
	 * <p>
	 * Sets the device to disconnected, resets all its state and clears the Bluetooth manager and the GATT client.
	 */
	public void close()
	{
		state = DISCONNECTED;

		allowOperations = false;
		connectionTime = 0;
		rssi = RSSI_INVALID;  // does not clear alertLevel, known, lastAlert
		battery = BATTERY_INVALID;
		immediateAlert = 0;

		found = false;  // re-discovered
		bondedWhenConnecting = false;

		if (manager != null) {
			manager.stopTimers();
			manager.clearCommandQueue();
		}

		if (gatt != null) {
			// These pending entries are dropped before close so neither queue later acts on a
			// closed client.
			RssiQueue.getInstance().removePending(gatt);
			ServiceDiscoveryQueue.getInstance().removePending(gatt);
			gatt.close();
			// Clearing gatt is what lets connect() start a new connection.
			gatt = null;
		}
	}

	/**
	 * Forgets the device by resetting some of its state.
	 */
	public void forget()
	{
		// This does not disconnect, and alertLevel and lastAlert are kept.
		found = false;
		foundBonded = false;
		known = false;  // forgotten

		rssi = RSSI_INVALID;
		battery = BATTERY_INVALID;
		rssiThreshold = DEFAULT_RSSI_THRESHOLD;
		displayingAlert = false;
	}
}
