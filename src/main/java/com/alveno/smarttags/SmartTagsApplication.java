/*
 * Application-wide registry of tag devices, shared through one concurrent map keyed by address.
 * getDevice creates entries on demand, getCurrentDevice finds the flagged one, and
 * removeUnknownDevices prunes entries after a scan and resets their per-scan flags.
 */
package com.alveno.smarttags;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import com.alveno.smarttags.bluetooth.SmartTagDevice;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SmartTagsApplication extends Application {

	public ConcurrentHashMap<String, SmartTagDevice> tags = new ConcurrentHashMap<>();

	/**
	 * Returns a SmartTagDevice with this address.
	 * If needed function creates a new object and returns it.
	 */
	public SmartTagDevice getDevice(String address) {
		// If two callers race, putIfAbsent keeps the first object stored, so every caller gets
		// that same instance back from get.
		if (!tags.containsKey(address)) {
			tags.putIfAbsent(address, new SmartTagDevice(address));
		}
		return tags.get(address);
	}

	/**
	 * Map iteration order is unspecified, so if several devices are flagged the choice among them
	 * is arbitrary; returns null when none is flagged.
	 */
	public SmartTagDevice getCurrentDevice() {
		for (SmartTagDevice device : tags.values()) {
			if (device.current)
				return device;
		}
		return null;
	}

	public void removeUnknownDevices() {
		Iterator<Map.Entry<String, SmartTagDevice>> iterator = tags.entrySet().iterator();
		while (iterator.hasNext()) {
			SmartTagDevice device = iterator.next().getValue();
			// btDevice is only dereferenced when the device is neither known nor awaiting a
			// service check.
			boolean keep = device.known || device.checkServices || (device.btDevice.getBondState() == BluetoothDevice.BOND_BONDED && device.ignored);
			if (!device.known) {
				device.foundBonded = false; // reset for next scan
				device.found = false; // reset for next scan
			}
			if (!keep) {
				iterator.remove();
			}
		}
	}
}
