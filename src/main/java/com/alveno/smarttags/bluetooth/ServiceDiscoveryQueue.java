/*
 * Process-wide singleton that runs service discovery on one connection at a time; the head of the
 * queue is the discovery in flight. discoverServices starts only when its entry is alone in the
 * queue, and startNextServiceDiscovery drops the finished head, then starts the next, skipping any
 * that fail to start.
 */
package com.alveno.smarttags.bluetooth;

import android.bluetooth.BluetoothGatt;

import java.util.ArrayDeque;
import java.util.Queue;

public class ServiceDiscoveryQueue {

	private static ServiceDiscoveryQueue instance;

	private Queue<BluetoothGatt> pendingDiscovery = new ArrayDeque<>();

	public static ServiceDiscoveryQueue getInstance() {
		if (instance == null)
			instance = new ServiceDiscoveryQueue();
		return instance;
	}

	private ServiceDiscoveryQueue() {
	}

	public synchronized void startNextServiceDiscovery() {
		pendingDiscovery.poll();
		while (!pendingDiscovery.isEmpty() && !pendingDiscovery.peek().discoverServices()) {
			pendingDiscovery.poll();
		}
	}

	public synchronized void discoverServices(BluetoothGatt gatt) {
		pendingDiscovery.add(gatt);
		if (pendingDiscovery.size() == 1 && !gatt.discoverServices()) {
			// only entry and the discovery could not be started, drop it
			pendingDiscovery.poll();
		}
	}

	/**
	 * Removing the head also starts the next discovery.
	 */
	public synchronized void removePending(BluetoothGatt gatt) {
		if (pendingDiscovery.peek() == gatt) {
			startNextServiceDiscovery();
		} else {
			pendingDiscovery.remove(gatt);
		}
	}

	public synchronized void clearPending() {
		pendingDiscovery.clear();
	}
}
