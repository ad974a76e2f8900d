/*
 * Shows and edits the settings of the application's current tag device: its signal strength,
 * battery level, immediate-alert and link-loss alert levels, and a distance threshold. onCreate
 * fetches the device, registers three local broadcast receivers and asks the device's manager for
 * battery and RSSI reads. onCreateView binds the views and fills them from the device's cached
 * fields. The receivers and the click and seek bar handlers share that one device object, reading
 * and writing its alertLevel, immediateAlert, rssiThreshold and battery fields, and onDestroy
 * unregisters the receivers registered in onCreate.
 */
package com.alveno.smarttags.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alveno.smarttags.R;
import com.alveno.smarttags.SmartTagsApplication;
import com.alveno.smarttags.bluetooth.SmartTagDevice;
import com.alveno.smarttags.global.BroadcastUpdate;

public class DeviceSettingsFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "DeviceSettingsFragment";

    SmartTagsApplication application;
    Typeface typeface, typefaceBoldCond;

    private SeekBar seekBar;
    TextView rssiValue;
    TextView batteryValue;

    TextView bluetoothUnpair;
    RadioButton alertNone;
    RadioButton alertLED;
    RadioButton alertSound;
    RadioButton linkAlertNone;
    RadioButton linkAlertLED;
    RadioButton linkAlertSound;

    /**
     * Taken once in onCreate from the application. All receivers and handlers act on this
     * instance, so changing the application's current device later does not retarget a screen that
     * is already open.
     */
    private SmartTagDevice device;

    BroadcastReceiver rssiReceiver, linkLossAlertReceiver, batteryReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");

        application = (SmartTagsApplication) getActivity().getApplication();
        device = application.getCurrentDevice();

        rssiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts for other devices are ignored by comparing the intent's "address"
                // extra. Because equals is called on device.address, a missing extra (null) just
                // fails the match.
                if (device.address.equals(intent.getStringExtra("address"))) {
                    // A broadcast without an "rssi" extra yields RSSI_INVALID, which is shown
                    // as is.
                    int rssi = intent.getIntExtra("rssi", SmartTagDevice.RSSI_INVALID);
                    rssiValue.setText(String.format("%ddB", rssi));
                    Log.d(TAG, "Got rssi: " + rssi);

                    // checkRssiAndAlert decides from the new reading whether an alarm is needed.
                    // The listener passed in checks the "none" immediate-alert button when its
                    // dialog is clicked.
                    boolean needAlarm = device.checkRssiAndAlert(rssi, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertNone.setChecked(true);
                        }
                    });

                    // When an alarm is raised, the immediate-alert button matching
                    // device.alertLevel is checked. A level outside 0..2 leaves the buttons as
                    // they are.
                    if (needAlarm) {
                        switch (device.alertLevel) {
                            case 0:
                                alertNone.setChecked(true);
                                break;
                            case 1:
                                alertLED.setChecked(true);
                                break;
                            case 2:
                                alertSound.setChecked(true);
                                break;
                        }
                    }
                }
            }
        };

        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (device.address.equals(intent.getStringExtra("address"))) {
                    // The value shown is device.battery, not an intent extra, so the label
                    // reflects the device object's field when the broadcast arrives. For example,
                    // 85 prints as "85%".
                    Log.d(TAG, "Got battery: " + device.battery);
                    batteryValue.setText(String.format("%d%%", device.battery));
                }
            }
        };

        linkLossAlertReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (device.address.equals(intent.getStringExtra("address"))) {
                    Log.d(TAG, "Got link loss alert: " + device.alertLevel);

                    // As in the battery receiver, the level comes from the device's field rather
                    // than from the intent. Levels 0, 1 and 2 select none, LED and sound, and any
                    // other value changes nothing.
                    switch (device.alertLevel) {
                        case 0:
                            linkAlertNone.setChecked(true);
                            break;
                        case 1:
                            linkAlertLED.setChecked(true);
                            break;
                        case 2:
                            linkAlertSound.setChecked(true);
                            break;
                    }

                }
            }
        };

        // These are registered before the reads below are requested, so broadcasts sent in reply
        // to those reads find a receiver in place. Each one is removed again in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(rssiReceiver, new IntentFilter(BroadcastUpdate.RSSI_UPDATE));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(linkLossAlertReceiver, new IntentFilter(BroadcastUpdate.LINK_LOSS_ALERT));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(batteryReceiver, new IntentFilter(BroadcastUpdate.BATTERY_UPDATE));

        device.manager.readBatteryLevel();
        device.manager.readRssiValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/MyriadPro-Regular.ttf");
        typefaceBoldCond = Typeface.createFromAsset(getActivity().getAssets(), "fonts/MyriadPro-BoldCond.ttf");

        View detailsView = inflater.inflate(R.layout.fragment_details, container, false);

        alertNone = (RadioButton) detailsView.findViewById(R.id.alert_none);
        alertLED = (RadioButton) detailsView.findViewById(R.id.alert_led);
        alertSound = (RadioButton) detailsView.findViewById(R.id.alert_sound);

        linkAlertNone = (RadioButton) detailsView.findViewById(R.id.link_alert_none);
        linkAlertLED = (RadioButton) detailsView.findViewById(R.id.link_alert_led);
        linkAlertSound = (RadioButton) detailsView.findViewById(R.id.link_alert_sound);

        bluetoothUnpair = (TextView) detailsView.findViewById(R.id.deviceUnpair);

        alertNone.setOnClickListener(this);
        alertLED.setOnClickListener(this);
        alertSound.setOnClickListener(this);

        linkAlertNone.setOnClickListener(this);
        linkAlertLED.setOnClickListener(this);
        linkAlertSound.setOnClickListener(this);

        bluetoothUnpair.setOnClickListener(this);

        seekBar = (SeekBar) detailsView.findViewById(R.id.distanceSlider);
        // The slider stores distance as a positive offset: progress = -rssiThreshold - 40, so a
        // threshold of -70 gives 30. SeekBar keeps progress within 0..max, so any threshold above
        // -40 shows as 0.
        seekBar.setProgress(-device.rssiThreshold - 40);

        // The listener is attached after setProgress so that placing the initial position does not
        // call onProgressChanged. Otherwise a clamped threshold, such as -30 shown as 0, would be
        // overwritten with -40.
        seekBar.setOnSeekBarChangeListener(this);

        rssiValue = (TextView) detailsView.findViewById(R.id.rssiValue);
        batteryValue = (TextView) detailsView.findViewById(R.id.batteryValue);

        // RSSI_INVALID and BATTERY_INVALID mark a value not read yet, and the label keeps its
        // layout text.
        if (device.rssi != SmartTagDevice.RSSI_INVALID)
            rssiValue.setText(String.format("%ddB", device.rssi));

        if (device.battery != SmartTagDevice.BATTERY_INVALID)
            batteryValue.setText(String.format("%d%%", device.battery));

        // Each button is set from a comparison, so a value of 0..2 checks exactly one of the
        // three, and any other value leaves all three unchecked.
        alertNone.setChecked(device.immediateAlert == 0);
        alertLED.setChecked(device.immediateAlert == 1);
        alertSound.setChecked(device.immediateAlert == 2);

        linkAlertNone.setChecked(device.alertLevel == 0);
        linkAlertLED.setChecked(device.alertLevel == 1);
        linkAlertSound.setChecked(device.alertLevel == 2);

        return detailsView;
    }


    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
        // Receivers registered in onCreate are unregistered here, which pairs them with
        // onCreate/onDestroy rather than with the view lifecycle.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(rssiReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(linkLossAlertReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(batteryReceiver);
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick: " + v.getId());
        switch (v.getId()) {
            // Immediate-alert choices first update the device's field and then pass that same
            // value to soundAlarm.
            case R.id.alert_none:
                device.immediateAlert = 0;
                device.manager.soundAlarm(device.immediateAlert);
                break;
            case R.id.alert_led:
                device.immediateAlert = 1;
                device.manager.soundAlarm(device.immediateAlert);
                break;
            case R.id.alert_sound:
                device.immediateAlert = 2;
                device.manager.soundAlarm(device.immediateAlert);
                break;
            // Link-loss choices only send the level to the manager. device.alertLevel is not
            // changed here, and the link-loss buttons are synced again when a LINK_LOSS_ALERT
            // broadcast arrives.
            case R.id.link_alert_none:
                device.manager.writeLinkLossAlert(0);
                break;
            case R.id.link_alert_led:
                device.manager.writeLinkLossAlert(1);
                break;
            case R.id.link_alert_sound:
                device.manager.writeLinkLossAlert(2);
                break;
            // Unpairing disconnects and forgets the device, then closes the host activity so this
            // screen is no longer shown for a forgotten device.
            case R.id.deviceUnpair:
                device.disconnect();
                device.forget();
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This is the inverse of the mapping in onCreateView: progress 30 gives -30 - 40 = -70. It
        // runs for every change, whether fromUser or not, and each step is applied to the device
        // at once.
        device.rssiThreshold = -progress - 40;
        Log.d(TAG, "Distance alarm threshold: " + device.rssiThreshold);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

}
