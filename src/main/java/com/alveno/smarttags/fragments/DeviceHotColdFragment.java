/*
 * Turns RSSI broadcasts for the application's current device into a nine-step hot/cold scale.
 * onCreate picks the device and registers a local receiver for RSSI updates. onCreateView builds
 * the image switcher, slide animations and indicator dots, then starts a two-second delay before
 * samples count. Each sample is compared with the thresholds around the current step, and a signed
 * counter moves the step only after enough samples in one direction. onDestroy cancels the pending
 * delay and unregisters the receiver.
 */
package com.alveno.smarttags.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.alveno.smarttags.R;
import com.alveno.smarttags.SmartTagsApplication;
import com.alveno.smarttags.bluetooth.SmartTagDevice;
import com.alveno.smarttags.global.BroadcastUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment displays the "Hot Cold" tab.
 * <p>
 * In this tab, the RSSI value is constantly sampled and the value is displayed, along with a "hot/cold" icon
 * which visually portrays this value.
 */
public class DeviceHotColdFragment extends Fragment {

	private static final String TAG = "DeviceHotColdFragment";

	private SmartTagsApplication application;
	private SmartTagDevice device;
	private BroadcastReceiver rssiReceiver;

	// RSSI bounds between the levels
	private static final int[] thresholds = new int[] { -85, -80, -75, -70, -66, -63, -59, -55, -52, -50, 0 };
	/**
	 * One icon per step, indexed by currentStep. Step i lies between thresholds[i-1] and
	 * thresholds[i+1], so thresholds needs two more entries than this array.
	 */
	private static final int[] drawable = new int[] {
			R.drawable.icon_freezing, R.drawable.icon_cold, R.drawable.icon_chilly, R.drawable.icon_cool, R.drawable.icon_walk,
			R.drawable.icon_lukewarm, R.drawable.icon_warm, R.drawable.icon_hot, R.drawable.icon_boiling };
	/**
	 * Static, so it is loaded once and shared by every instance. It is indexed by step like the
	 * drawable array.
	 */
	private static String titleValues[];
	/**
	 * Ranges 0 to drawable.length - 1 (8). The same value also indexes titleValues and dots.
	 */
	private int currentStep;
	/**
	 * Signed tally of samples: up for closer, down for farther. The step changes once it reaches
	 * count or -count.
	 */
	private int counter;
	private boolean firstRun;

	private Handler handler = new Handler();

	private ImageSwitcher imageSwitcher;
	private TextView titleValue;
	private Animation outTop;
	private Animation inBottom;
	private Animation outBottom;
	private Animation inTop;
	private Typeface typeface;
	private Typeface typefaceBoldCond;
	private List<ImageView> dots;

	private TextView rssiValue;

	/**
	 * While true, RSSI samples are dropped.
	 */
	private boolean showWalkDelay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");

		application = (SmartTagsApplication) getActivity().getApplication();
		device = application.getCurrentDevice();

		if (titleValues == null)
			titleValues = getResources().getStringArray(R.array.seek_title_values);

		// Starts mid-scale at step 4, so the first move can go either way.
		currentStep = 4;
		counter = 0;
		firstRun = true;
		showWalkDelay = true;

		rssiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts for other devices are ignored.
				if (device.address.equals(intent.getStringExtra("address"))) {
					int rssi = intent.getIntExtra("rssi", SmartTagDevice.RSSI_INVALID);
					final int prevValue;
					final int nextValue;
					final int count;

					// This also keeps onReceive from touching imageSwitcher, titleValue or dots
					// before onCreateView has created them.
					if (showWalkDelay)
						return;

					// Example: at step 4, prevValue is thresholds[3] = -70 and nextValue is
					// thresholds[5] = -63. At step 0 the lower bound is thresholds[0] = -85. If
					// the extra is missing, RSSI_INVALID is below any bound and counts as moving
					// away.
					prevValue = thresholds[currentStep > 0 ? currentStep - 1 : 0];
					nextValue = thresholds[currentStep + 1];
					// The first sample moves the step on its own. After that, two net samples in
					// one direction are needed.
					count = firstRun ? 1 : 2;
					if (firstRun)
						selectDot(currentStep); // show feedback without waiting
												// for movement first
					firstRun = false;
					if (rssi > nextValue) { // device moves closer
						Log.d(TAG, "Going closer rssi: " + rssi + " > " + nextValue);
						counter++;
					} else if (rssi < prevValue) { // device moves further away
						Log.d(TAG, "Going further rssi: " + rssi + " < " + prevValue);
						counter--;
					} else {
						Log.d(TAG, "No distance change rssi: " + rssi + " NextValue:" + nextValue + " prevValue:"
								+ prevValue);
						// A sample inside the band decays the counter one unit toward zero. This
						// means isolated spikes cancel out.
						if (counter > 0)
							counter--;
						else if (counter < 0)
							counter++;
					}
					// At the top step the counter is held at 1 instead of growing. A single
					// in-band sample can then bring it back toward zero. The bottom step is
					// handled the same way with -1.
					if (counter >= count) {
						if (currentStep < drawable.length - 1) {
							counter = 0;
							currentStep++;
							// Moving closer slides the new icon in from the bottom and the old one
							// out the top. Moving away uses the reverse pair.
							imageSwitcher.setInAnimation(inBottom);
							imageSwitcher.setOutAnimation(outTop);
							imageSwitcher.setImageResource(drawable[currentStep]);
							titleValue.setText(titleValues[currentStep]);
							selectDot(currentStep);
						} else
							counter = 1;
					} else if (counter <= -count) {
						if (currentStep > 0) {
							counter = 0;
							currentStep--;
							imageSwitcher.setInAnimation(inTop);
							imageSwitcher.setOutAnimation(outBottom);
							imageSwitcher.setImageResource(drawable[currentStep]);
							titleValue.setText(titleValues[currentStep]);
							selectDot(currentStep);
						} else
							counter = -1;
					}
					// The raw value is shown for every accepted sample, whether or not the step
					// changed.
					rssiValue.setText("RSSI: " + rssi + "dB");
				}
			}
		};

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(rssiReceiver, new IntentFilter(BroadcastUpdate.RSSI_UPDATE));
	}

	/**
	 * Helper method to add the "indicator" dots of the "hot cold" icon.
	 * @param dotsLayout The layout to add the dots on
	 */
	public void addDots(LinearLayout dotsLayout) {
		dots = new ArrayList<ImageView>();
		// Exactly nine dots, one per step. selectDot needs this to have run first, because it
		// reads dots.
		for (int i = 0; i < 9; i++) {
			ImageView dot = new ImageView(getActivity());
			dot.setImageDrawable(getResources().getDrawable(R.drawable.pager_dot_not_selected));

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(12, 0, 0, 0);
			dotsLayout.addView(dot, params);

			dots.add(dot);
		}
	}

	/**
	 * Updates the "indicator" dots of the "hot cold" icon.
	 * @param index The position of the currently selected dot
	 */
	public void selectDot(int index) {
		Resources res = getResources();
		// Selects only the dot at index and clears the other eight. An index outside 0 to 8 leaves
		// all nine unselected.
		for (int i = 0; i < 9; i++) {
			int drawableId = (i == index) ? R.drawable.pager_dot_selected : R.drawable.pager_dot_not_selected;
			dots.get(i).setImageDrawable(res.getDrawable(drawableId));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/MyriadPro-Regular.ttf");
		typefaceBoldCond = Typeface.createFromAsset(getActivity().getAssets(), "fonts/MyriadPro-BoldCond.ttf");

		View fragmentView = inflater.inflate(R.layout.fragment_hotcold, container, false);

		imageSwitcher = (ImageSwitcher) fragmentView.findViewById(R.id.hotColdSwitcher);
		rssiValue = (TextView) fragmentView.findViewById(R.id.rssiValueText);
		titleValue = (TextView) fragmentView.findViewById(R.id.titleValueText);

		imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				return getActivity().getLayoutInflater().inflate(R.layout.hotcold_switcher_view,
						imageSwitcher, false);
			}
		});

		rssiValue.setTypeface(typeface);
		titleValue.setTypeface(typefaceBoldCond);

		inBottom = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom);
		outBottom = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
		outTop = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top);
		inTop = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
		imageSwitcher.setInAnimation(inBottom);
		imageSwitcher.setOutAnimation(outTop);

		addDots((LinearLayout) fragmentView.findViewById(R.id.dots));

		// Clears showWalkDelay 2000 ms after the view is built, so samples from the first two
		// seconds are dropped.
		handler.postDelayed(new Runnable() {
			public void run() {
				showWalkDelay = false;
			}
		}, 2000);
		return fragmentView;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy()");
		super.onDestroy();

		// Drops the delay runnable if it has not yet run. It then undoes the registration made in
		// onCreate, so no more RSSI broadcasts reach this fragment.
		handler.removeCallbacksAndMessages(null);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(rssiReceiver);
	}

}
