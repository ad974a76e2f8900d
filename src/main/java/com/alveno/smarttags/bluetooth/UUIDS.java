package com.alveno.smarttags.bluetooth;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Holds the UUIDs of GATT services specific to the application.
 */
public class UUIDS
{
	public static final UUID SMART_TAG_SERVICE = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");

	public static final UUID ORG_BLUETOOTH_SERVICE_DEVICE_INFO = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
	public static final UUID ORG_BLUETOOTH_SERVICE_LINK_LOSS = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
	public static final UUID ORG_BLUETOOTH_SERVICE_TX_POWER = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
	public static final UUID ORG_BLUETOOTH_SERVICE_BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");

	// Alert Level
	public static final UUID SMT_ALERT_LEVEL = UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");

	// Tx Power Level
	public static final UUID TX_POWER_LEVEL = UUID.fromString("00002A07-0000-1000-8000-00805f9b34fb");

	// Battery Level
	public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_BATTERY_LEVEL = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

	// Version String
	public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_VERSION = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");

	// Client Characteristic Configuration Descriptor
	public static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


	/**
	 * Parses in the case of Advertisement & Scan Response Data pair.
	 */
	public static List<UUID> parseFromAdvertisementData(byte[] advertisedData)
	{
		List<UUID> uuids = new ArrayList<UUID>();

		// Each AD structure is a length byte, a type byte, then data. The length counts the type
		// byte plus the data. Multi-byte fields are little-endian.
		ByteBuffer buf = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
		// At least a length byte, a type byte and one data byte are needed to go on.
		while (buf.remaining() > 2) {
			int length = buf.get() & 0xFF;
			// A zero length marks the end of the significant data; any trailing bytes are padding.
			if (length == 0) {
				break;
			}

			int type = buf.get() & 0xFF;
			--length;
			switch (type) {
				case 0x02:  // Partial list of 16-bit UUIDs
				case 0x03:  // Complete list of 16-bit UUIDs
					while (length >= 2 && buf.remaining() >= 2) {
						// %08x on a Short prints 16 unsigned bits. For example, bytes 0F 18 read
						// as 0x180F and give "0000180f-0000-1000-8000-00805f9b34fb".
						uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buf.getShort())));
						length -= 2;
					}
					break;
				case 0x06:  // Partial list of 128-bit UUIDs
				case 0x07:  //  Complete list of 128-bit UUIDs
					while (length >= 16 && buf.remaining() >= 16) {
						// The 128-bit UUID is stored least significant byte first, so the low 64
						// bits come first.
						long leastSigBits = buf.getLong();
						long mostSigBits = buf.getLong();
						uuids.add(new UUID(mostSigBits, leastSigBits));
						length -= 16;
					}
					break;
				default:
					break;
			}

			// This skips whatever the switch left unread in the structure, such as unknown types
			// or odd bytes. A structure longer than the buffer ends parsing.
			if (length > buf.remaining())
				break;
			buf.position(buf.position() + length);
		}

		return uuids;
	}
}
