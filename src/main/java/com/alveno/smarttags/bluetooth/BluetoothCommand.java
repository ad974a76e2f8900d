package com.alveno.smarttags.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * One GATT request waiting in the BluetoothManager's queue: 0 read, 1 write, 2 descriptor write.
 * The value is taken when the command is made, since the characteristic or descriptor object is
 * shared and may be given another value before the command is sent.
 */
public class BluetoothCommand
{
	private int type;
	private BluetoothGattCharacteristic characteristic;
	private BluetoothGattDescriptor descriptor;
	private byte[] value;

	public BluetoothCommand(int type, BluetoothGattCharacteristic characteristic)
	{
		this.type = type;
		this.characteristic = characteristic;
		this.value = characteristic.getValue();
	}

	public BluetoothCommand(int type, BluetoothGattDescriptor descriptor)
	{
		this.type = type;
		this.descriptor = descriptor;
		this.value = descriptor.getValue();
	}

	public int getType()
	{
		return type;
	}

	public BluetoothGattCharacteristic getCharacteristic()
	{
		return characteristic;
	}

	public BluetoothGattDescriptor getDescriptor()
	{
		return descriptor;
	}

	public byte[] getValue()
	{
		return value;
	}
}
