/*
 * Builds the view once in onCreateView, which wires the menu button, hides the tab bar and fills
 * every value. The band rows come from the session's DeviceInfo, and the connection state is asked
 * of ConnectionManager right then. Nothing here refreshes them later, so the screen shows the
 * state from when its view was made.
 */
package com.cynerix.goup.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.guoan.R;

import java.text.SimpleDateFormat;

/**
 * About screen: the app's version and the information of the session's band, with whether it is
 * connected now. Without a linked band the band rows are hidden and a note says so.
 */
public class AboutFragment extends BaseFragment {
	public static final String TAG = "AboutFragment";

	/**
	 * The band's section header and rows, hidden together when there is no band.
	 */
	private static final int[] DEVICE_ROW_IDS = {
		R.id.deviceInfoTextView, R.id.batteryViewLayout, R.id.deviceViewLayout, R.id.modelViewLayout,
		R.id.versionViewLayout, R.id.bleViewLayout, R.id.dateViewLayout, R.id.serialViewLayout,
		R.id.statusViewLayout
	};

	private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// listener is null when the host is not a BaseFragmentListener or after onDetach, so a
			// tap then does nothing.
			if (listener != null) {
				listener.onShowMenu();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		view = inflater.inflate(R.layout.sc_about, container, false);

		Button selectButton = (Button) findViewById(R.id.selectButton);
		selectButton.setOnClickListener(selectButtonClickListener);

		if (listener != null) {
			listener.setTabBarVisibility(View.GONE);
		}

		// Both need context and view, so they run only after the two are set above.
		updateTitle();
		updateTextViews();

		return view;
	}

	@Override
	public void updateTitle() {
		TextView titleTextView = (TextView) findViewById(R.id.userNameTextView);
		titleTextView.setText(context.getString(R.string.about).toUpperCase());
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	private void updateTextViews() {
		String appVersion = "";
		// If the package lookup fails, the version row stays empty.
		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		setText(R.id.appVersionTextView, appVersion);

		TextView infoTextView = (TextView) findViewById(R.id.infoTextView);
		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;

		// With no band, every id in DEVICE_ROW_IDS is hidden and only the not-linked note shows.
		if (deviceInfo == null) {
			for (int id : DEVICE_ROW_IDS) {
				findViewById(id).setVisibility(View.GONE);
			}
			infoTextView.setText(R.string.device_not_linked);
			infoTextView.setVisibility(View.VISIBLE);
		} else {
			// A batteryLevel of 80 shows as "80%".
			setText(R.id.batteryTextView, "" + deviceInfo.batteryLevel + "%");
			setText(R.id.deviceTextView, deviceInfo.name);
			setText(R.id.modelTextView, deviceInfo.model);
			setText(R.id.versionTextView, "" + deviceInfo.version);
			setText(R.id.bleTextView, deviceInfo.bleVersion);
			setText(R.id.serialTextView, deviceInfo.serialNo);
			// SimpleDateFormat uses the default time zone, not the session's timeZone; a null date
			// leaves the row empty.
			setText(R.id.dateTextView, deviceInfo.date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(deviceInfo.date));

			boolean isConnected = ConnectionManager.getInstance().isCurrentDeviceConnected();
			setText(R.id.statusTextView, context.getString(isConnected ? R.string.connected : R.string.disconnected));

			// The note is hidden whenever the band rows are shown.
			infoTextView.setVisibility(View.GONE);
		}
	}
}
