/*
 * Checks that UUIDS.parseFromAdvertisementData walks a record of length-prefixed structures,
 * returning the service UUIDs from 16-bit and 128-bit lists in record order.
 */
package com.alveno.smarttags.bluetooth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.UUID;

public class UUIDSTest {

    /**
     * Takes ints so that literals above 0x7F, such as 0xEF, need no casts; the cast keeps the low
     * eight bits.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            bytes[i] = (byte) values[i];
        return bytes;
    }

    @Test
    public void readsSixteenAndHundredTwentyEightBitServiceLists() {
        UUID custom = UUID.fromString("01234567-89ab-cdef-0011-223344556677");
        // Each length byte counts the type byte too: 0x05 covers type plus two 2-byte UUIDs, 0x11
        // (17) covers type plus 16 bytes.
        byte[] record = bytes(
                0x02, 0x01, 0x06,                   // flags
                0x05, 0x03, 0x02, 0x18, 0x0F, 0x18, // complete 16-bit list
                0x11, 0x06,                         // partial 128-bit list, least significant byte first
                0x77, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11, 0x00, 0xEF, 0xCD, 0xAB, 0x89, 0x67, 0x45, 0x23, 0x01);

        assertEquals(Arrays.asList(UUIDS.SMART_TAG_SERVICE, UUIDS.ORG_BLUETOOTH_SERVICE_BATTERY_SERVICE, custom),
                UUIDS.parseFromAdvertisementData(record));
    }

    @Test
    public void stopsAtZeroLengthAndAtStructureLongerThanTheData() {
        // The 0x00 length ends parsing, so the list after it is never read.
        byte[] padded = bytes(0x03, 0x02, 0x02, 0x18, 0x00, 0x03, 0x03, 0x0F, 0x18);
        assertEquals(Arrays.asList(UUIDS.SMART_TAG_SERVICE), UUIDS.parseFromAdvertisementData(padded));

        // The second structure claims nine bytes with three left; its UUID is still expected.
        byte[] cut = bytes(0x03, 0x03, 0x02, 0x18, 0x09, 0x03, 0x0F, 0x18);
        assertEquals(Arrays.asList(UUIDS.SMART_TAG_SERVICE, UUIDS.ORG_BLUETOOTH_SERVICE_BATTERY_SERVICE),
                UUIDS.parseFromAdvertisementData(cut));
    }
}
