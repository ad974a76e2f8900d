/*
 * Puts two action bar tabs on the screen, each backed by one fragment instance made once in
 * onCreate and kept by its TabListener, so switching tabs reuses the same fragment objects.
 * Selecting a tab swaps its fragment into the activity's content view. On every resume the
 * activity makes itself the global Context, which other code reads to reach the screen in front.
 */
package com.alveno.smarttags;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.alveno.smarttags.fragments.DeviceHotColdFragment;
import com.alveno.smarttags.fragments.DeviceSettingsFragment;
import com.alveno.smarttags.global.Context;

/**
 * The device screen of the current device, with a "Settings" and a "Hot/Cold" tab.
 */
public class DeviceActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText("Settings").setTabListener(new TabListener(new DeviceSettingsFragment())));
		actionBar.addTab(actionBar.newTab().setText("Hot/Cold").setTabListener(new TabListener(new DeviceHotColdFragment())));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Context.setContext(this);
	}

	/**
	 * Shows its fragment while its tab is selected.
	 */
	private static class TabListener implements ActionBar.TabListener
	{
		private Fragment fragment;

		TabListener(Fragment fragment)
		{
			this.fragment = fragment;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
		{
			// replace removes whichever tab fragment was shown before, which is why
			// onTabUnselected has nothing to undo.
			ft.replace(android.R.id.content, fragment);
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
		{
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
		{
		}
	}
}
