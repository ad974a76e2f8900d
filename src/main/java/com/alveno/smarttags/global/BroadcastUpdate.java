/*
 * Action strings for local broadcast intents. Receivers match them with IntentFilter, as the
 * settings fragment does for battery, RSSI and link-loss updates.
 */
package com.alveno.smarttags.global;

public class BroadcastUpdate {

    public static final String DEVICE_VERSION = "DeviceVersion";

    public static final String CONNECTION_STATE_UPDATE = "ConnectionState";

    public static final String BATTERY_UPDATE = "BatteryUpdate";

    public static final String RSSI_UPDATE = "RssiUpdate";

    public static final String LINK_LOSS_ALERT = "LinkLossAlert";

}
