/*
 * Process-wide singleton that runs remote RSSI reads one at a time across connections; the head of
 * the queue is the connection whose read is in flight. readRssi starts a read only when its entry
 * is alone in the queue, and readNextRssi drops the finished head and starts the next, skipping
 * any that cannot start.
 */
package com.alveno.smarttags.bluetooth;

import android.bluetooth.BluetoothGatt;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Queue;

public class RssiQueue {

	private static RssiQueue instance;

	private Queue<BluetoothGatt> pendingRssiRead = new ArrayDeque<>();

	public static RssiQueue getInstance() {
		if (instance == null)
			instance = new RssiQueue();
		return instance;
	}

	private RssiQueue() {
	}

	/**
	 * Must be called once the head's result arrives, or later entries never start.
	 */
	public synchronized void readNextRssi() {
		pendingRssiRead.poll();
		while (!pendingRssiRead.isEmpty() && !pendingRssiRead.peek().readRemoteRssi()) {
			pendingRssiRead.poll();
		}
	}

	public synchronized void readRssi(BluetoothGatt gatt) {
		pendingRssiRead.add(gatt);
		if (pendingRssiRead.size() == 1 && !gatt.readRemoteRssi()) {
			// only entry and the read could not be started, drop it
			pendingRssiRead.poll();
		}
	}

	public synchronized void batchReadRssi(Collection<BluetoothGatt> gatts) {
		for (BluetoothGatt gatt : gatts) {
			readRssi(gatt);
		}
	}

	public synchronized void removePending(BluetoothGatt gatt) {
		if (pendingRssiRead.peek() == gatt) {
			readNextRssi();
		} else {
			pendingRssiRead.remove(gatt);
		}
	}

	public synchronized void clearPending() {
		pendingRssiRead.clear();
	}
}
