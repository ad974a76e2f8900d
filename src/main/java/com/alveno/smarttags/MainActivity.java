/*
 * Lists SmartTags found two ways: LE advertisements that name the SmartTag service, and bonded
 * devices, which are connected briefly so their services can be probed. Both paths set flags on
 * devices in the application's shared tags map, and refreshList rebuilds the list from those flags
 * whenever a scan result or a connection state broadcast arrives. Choosing a row makes that device
 * the only current one and opens DeviceActivity. The bond receiver finishes activating a tag whose
 * bonding completed after it connected, and destroying the screen deactivates every connected tag.
 */
package com.alveno.smarttags;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alveno.smarttags.bluetooth.SmartTagDevice;
import com.alveno.smarttags.bluetooth.UUIDS;
import com.alveno.smarttags.global.BroadcastUpdate;
import com.alveno.smarttags.global.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: scans for SmartTags, probes bonded devices and lists the tags found. Choosing a
 * tag connects it and opens the device screen.
 */
public class MainActivity extends FragmentActivity implements BluetoothAdapter.LeScanCallback, AdapterView.OnItemClickListener
{
	private SmartTagsApplication application;
	private BluetoothAdapter adapter;
	private ArrayAdapter<String> listAdapter;
	/* The devices in the list, in the order shown */
	private List<SmartTagDevice> listed = new ArrayList<>();

	/**
	 * Rebuilds the list on every local connection state broadcast, since a finished probe can
	 * change a device's foundBonded flag.
	 */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(android.content.Context context, Intent intent)
		{
			refreshList();
		}
	};

	/**
	 * Starts the activation that processServices held back while the tag was bonding.
	 */
	private BroadcastReceiver bondReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(android.content.Context context, Intent intent)
		{
			BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			SmartTagDevice device = application.tags.get(btDevice.getAddress());
			// device is null for bonds of devices the app never looked at; activation is started
			// only for a connected tag not yet allowed operations, and only when the new bond
			// state is bonded.
			if (device != null && device.state == SmartTagDevice.CONNECTED && !device.allowOperations
					&& intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR) == BluetoothDevice.BOND_BONDED)
				device.manager.startActivationSequence();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		application = (SmartTagsApplication) getApplication();
		adapter = BluetoothAdapter.getDefaultAdapter();

		ListView list = new ListView(this);
		listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(listAdapter);
		list.setOnItemClickListener(this);
		setContentView(list);

		LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, new IntentFilter(BroadcastUpdate.CONNECTION_STATE_UPDATE));
		// Bond changes come as system broadcasts, so this receiver is registered with the context
		// itself rather than with LocalBroadcastManager; onDestroy unregisters both.
		registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

		// An LE scan needs the location permission; onResume scans once it is granted.
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Context.setContext(this);
		// Runs on every resume, so each return to the screen starts a new scan and probes the
		// bonded devices again.
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			scan();
		refreshList();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Scanning stops while the screen is not in front; onResume starts it again.
		adapter.stopLeScan(this);
	}

	@Override
	protected void onDestroy()
	{
		// Each tag still connected is deactivated before the receivers are unregistered.
		for (SmartTagDevice device : application.tags.values()) {
			if (device.state == SmartTagDevice.CONNECTED)
				device.manager.startDeactivationSequence(this);
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
		unregisterReceiver(bondReceiver);
		super.onDestroy();
	}

	private void scan()
	{
		// Drops devices from earlier scans that are neither known nor being probed, so they are
		// listed again only if seen again.
		application.removeUnknownDevices();
		adapter.startLeScan(this);

		// Bonded devices do not advertise: they are connected to see whether they are SmartTags.
		for (BluetoothDevice btDevice : adapter.getBondedDevices()) {
			SmartTagDevice device = application.getDevice(btDevice.getAddress());
			// Known devices are connected by choice and ignored ones already failed a probe, so
			// neither is probed; checkServices marks the connection as a probe for Callback and
			// processServices.
			if (!device.known && !device.ignored) {
				device.checkServices = true;
				device.connect(this);
			}
		}
	}

	@Override
	public void onLeScan(final BluetoothDevice btDevice, final int rssi, final byte[] scanRecord)
	{
		// The scan callback may arrive off the UI thread; the work moves there because listAdapter
		// and the shared tags map are changed from the UI thread elsewhere.
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// Devices whose advertisement does not list the SmartTag service are not taken
				// into the tags map here.
				if (UUIDS.parseFromAdvertisementData(scanRecord).contains(UUIDS.SMART_TAG_SERVICE)) {
					SmartTagDevice device = application.getDevice(btDevice.getAddress());
					device.found = true;
					device.rssi = rssi;
					refreshList();
				}
			}
		});
	}

	private void refreshList()
	{
		// listed and listAdapter are cleared and filled together in the same order, so a row
		// position in onItemClick indexes listed directly.
		listed.clear();
		listAdapter.clear();
		for (SmartTagDevice device : application.tags.values()) {
			if (device.found || device.foundBonded) {
				listed.add(device);
				listAdapter.add(device.name + "\n" + device.address);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		SmartTagDevice device = listed.get(position);
		// Clearing every other device first leaves exactly one current device, the one
		// DeviceActivity shows.
		for (SmartTagDevice other : application.tags.values())
			other.current = false;
		device.current = true;
		// Marking the device known keeps it through later removeUnknownDevices calls and lets
		// Callback show an alert if its link drops.
		device.known = true;
		device.connect(this);
		startActivity(new Intent(this, DeviceActivity.class));
	}
}
