package com.cynerix.goup.fragment;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerix.goup.adapter.RunListAdapter;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.Session.ConnectionHost;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.RunInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;
import com.cynerix.guoan.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Calibration start screen. Start asks for walk or run, links the band and reads its runs, lists
 * today's runs, asks the real distance of the chosen one and opens CalibrateResultFragment with
 * the stride measured from it. Reset puts both strides back to the ones computed from the user's
 * height.
 */
public class CalibrateHomeFragment extends ConnectionFragment {
	public static final String TAG = "CalibrateHomeFragment";

	/**
	 * The walk or run choice of the current calibration: true for run.
	 */
	private boolean isRun;

	/**
	 * Listener active only while the runs are read. Either outcome resets the host to UNKNOWN and
	 * detaches it; the data link stays open for CalibrateResultFragment's stride sync, which closes
	 * it.
	 */
	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {
		@Override
		public void onDataSync(boolean success) {
			UIUtils.hideDialog();
			// The host is reset before anything else, so later connection events are no longer
			// handled as calibration.
			Session.getInstance().connectionHost = ConnectionHost.UNKNOWN;
			DeviceManager.getInstance().setListener(null);
			if (success) {
				showRunList();
			} else {
				// The start screen stays in place, so Start can be tried again.
				UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
			}
		}

		@Override
		public void onDeviceTimeout() {
			UIUtils.hideDialog();
			UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
			Session.getInstance().connectionHost = ConnectionHost.UNKNOWN;
			DeviceManager.getInstance().setListener(null);
		}
	};

	private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onShowMenu();
			}
		}
	};

	private View.OnClickListener startButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String[] items = { context.getString(R.string.walk), context.getString(R.string.run) };

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.select_walk_run);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Index 1 is Run because of the order of items above; swapping the items swaps
					// the mode.
					isRun = which == 1;
					// The choice is stored first, because distancePopUp and showResult read it
					// only after the band has answered.
					checkAndMakeConnection(ConnectionHost.CALIBRATION_HOME);
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.create().show();
		}
	};

	/**
	 * As SettingsFragment does on a height change: both strides from the height in cm, kept in the
	 * session and saved. The band gets them with the next settings sync.
	 */
	private View.OnClickListener resetButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			User user = Session.getInstance().user;
			if (user != null) {
				// The height is cut to whole centimetres, so 175.9 becomes 175.
				int heightCM = (int) UserManager.getInstance().getHeightInCM(user);
				Calibration calibration = new Calibration(AndUtils.calculateWalkStride(heightCM), AndUtils.calculateRunStride(heightCM));

				Session.getInstance().calibration = calibration;
				SettingsManager.getInstance().save(calibration, user);
				DLog.e(TAG, "reset walk stride:" + calibration.walkStride + ", run stride:" + calibration.runStride);
			}
		}
	};

	/**
	 * Replaces the screen's content with the given layout inside the holder returned by
	 * onCreateView, and sets up its title bar.
	 */
	private void showContent(int layoutID) {
		// Needs the FrameLayout that onCreateView stores in view; before that, view is null.
		ViewGroup holder = (ViewGroup) view;
		// The old layout's views and listeners go with it, so the title bar of each new layout is
		// wired again below.
		holder.removeAllViews();
		View.inflate(context, layoutID, holder);

		// Every layout passed here must contain selectButton and userNameTextView.
		Button selectButton = (Button) findViewById(R.id.selectButton);
		selectButton.setOnClickListener(selectButtonClickListener);
		updateTitle();
	}

	/**
	 * Lists the runs the band has stored for today, or says there are none.
	 */
	private void showRunList() {
		// Today is taken in the app time zone, not the device's, before the per-day run lookups.
		Date today = AndUtils.getNormalizedDate(AndUtils.getAppDateFromSystemDate(new Date(), timeZone), timeZone);
		int noOfRuns = RunManager.getInstance().getNoOfRunRecords(today);

		// With no runs, only an alert appears and the start layout stays.
		if (noOfRuns == 0) {
			UIUtils.showAlert(R.string.info, R.string.not_available, context);
			return;
		}

		List<RunInfo> runs = new ArrayList<RunInfo>();
		// Runs are fetched by index from 0 to noOfRuns - 1 and listed in that order.
		for (int i = 0; i < noOfRuns; i++) {
			runs.add(RunManager.getInstance().getDailyRunInfoByIndex(today, i));
		}

		// The start layout is swapped out only once there are runs to show.
		showContent(R.layout.sc_calibrate);

		final RunListAdapter adapter = new RunListAdapter(context, runs);
		ListView runListView = (ListView) findViewById(R.id.runListView);
		runListView.setAdapter(adapter);
		runListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				distancePopUp(adapter.getRunInfo(position));
			}
		});
	}

	/**
	 * Asks how far the chosen run went, in metres, or in miles when the distance unit is miles.
	 */
	private void distancePopUp(final RunInfo runInfo) {
		Settings settings = Session.getInstance().settings;
		// With no settings, the distance is taken in metres.
		final boolean isMile = settings != null && settings.distanceUnit == Settings.DistanceUnit.MILE;

		int questionID;
		if (isRun) {
			questionID = isMile ? R.string.how_long_run_mile : R.string.how_long_run;
		} else {
			questionID = isMile ? R.string.how_long_walk_mile : R.string.how_long_walk;
		}

		View distanceView = View.inflate(context, R.layout.dia_distance, null);
		// In dia_distance, the distance field has the id username.
		final EditText distanceEditText = (EditText) distanceView.findViewById(R.id.username);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(questionID);
		builder.setView(distanceView);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Whatever the parse returns at or below 0 is refused below.
				float distance = AndUtils.getPositiveNumberFromString(distanceEditText.getText().toString().trim());
				if (distance <= 0) {
					UIUtils.showAlert(R.string.error, R.string.invalid_number, context);
					return;
				}

				// Metres times 100 give centimetres, so 150 m is 15000 cm. Miles go through
				// kilometres first, then times 1000 and 100.
				float distanceCM = isMile ? AndUtils.mileConvertToKm(distance) * 1000 * 100 : distance * 100;
				// Stride in cm per step: 15000 cm over 200 steps gives 75. With 0 steps the result
				// is Infinity, because float division does not throw.
				showResult(distanceCM / runInfo.steps);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	/**
	 * Opens the result screen in this screen's place, as TabActivity switches screens.
	 */
	private void showResult(float stride) {
		CalibrateResultFragment fragment = new CalibrateResultFragment();
		fragment.isRun = isRun;
		fragment.stride = stride;

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// Replaces whatever is in contentFragment. With no back stack entry, Back does not return
		// to this screen.
		fragmentTransaction.replace(R.id.contentFragment, fragment, "TAG");
		// The commit runs later, not at once, and it throws if the activity has already saved its
		// state.
		fragmentTransaction.commit();
	}

	@Override
	public void updateTitle() {
		TextView titleTextView = (TextView) findViewById(R.id.userNameTextView);
		titleTextView.setText(context.getString(R.string.calibration).toUpperCase());
	}

	// ----------------
	// LIFECYCLE EVENTS
	// ----------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		// The screen's layouts are swapped inside this holder, so the fragment's root never changes.
		view = new FrameLayout(context);
		showContent(R.layout.sc_calibrate_home);

		Button startButton = (Button) findViewById(R.id.startCalibrationButton);
		startButton.setOnClickListener(startButtonClickListener);
		Button resetButton = (Button) findViewById(R.id.resetCalibrationButton);
		resetButton.setOnClickListener(resetButtonClickListener);

		// This screen hides the tab bar while it is open.
		if (listener != null) {
			listener.setTabBarVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Runs once the band is linked: reads its runs, which ends in onDataSync.
	 */
	@Override
	public void performActionWhenConnectionSuccess() {
		// After super, this screen claims the connection host and the device listener before the
		// read starts, so both callbacks come here.
		super.performActionWhenConnectionSuccess();

		Session.getInstance().connectionHost = ConnectionHost.CALIBRATION_HOME;
		DeviceManager.getInstance().setListener(deviceManagerListener);
		UIUtils.showDialog(context, R.string.sync_data);
		// Ends in onDataSync or onDeviceTimeout, and both hide this dialog.
		DeviceManager.getInstance().getRun();
	}
}
