package com.cynerix.goup.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynerix.guoan.R;

/**
 * Settings screen for a cracker band: the full settings screen without the rows the band lacks,
 * vibration (DeviceInfo.supportVibration is false for it) and the exercise distance and time goals
 * (it has no exercise tab). The rows are only hidden; the rest of the screen still fills them.
 */
public class SettingsCrackerFragment extends SettingsFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View settingsView = super.onCreateView(inflater, container, savedInstanceState);

		// These lookups run after super.onCreateView, which builds the layout they search. GONE
		// also removes each row's space, so the rows below close up, unlike INVISIBLE.
		findViewById(R.id.vibrationLayout).setVisibility(View.GONE);
		findViewById(R.id.goalR1C0Layout).setVisibility(View.GONE);
		findViewById(R.id.goalR1C1Layout).setVisibility(View.GONE);

		return settingsView;
	}
}
