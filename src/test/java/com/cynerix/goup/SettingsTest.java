package com.cynerix.goup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.cynerix.goup.activity.SettingsActivity;
import com.cynerix.goup.activity.UserActivity;
import com.cynerix.goup.fragment.SettingsFragment;
import com.cynerix.goup.fragment.UserFragment;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.guoan.R;

import no.nordicsemi.android.nrftoolbox.proximity.ProximityService;
import no.nordicsemi.android.nrftoolbox.proximity.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/** Stores a user (170 cm, 70 kg, default settings but the steps goal) owning the stand-in band under the given name, as the session's user. */
	static User storeUser(Host host, String firstName, String bandName, int goalSteps) {
		Session.getInstance().setUp(host.app);
		User user = new User();
		user.firstName = firstName;
		user.lastName = "Test";
		user.email = firstName + "@example.org";
		user.height = 170;
		user.weight = 70;
		user.userID = UserManager.getInstance().addUser(user);
		Settings settings = new Settings();
		settings.dateFormat = Settings.DateFormat.FORMAT_MMDD;
		settings.goalSteps = goalSteps;
		SettingsManager.getInstance().addSettings(settings, user);
		SettingsManager.getInstance().addCalibration(user);
		DeviceInfoManager.getInstance().updateDeviceInfo(new DeviceInfo(StandInBand.address, bandName, StandInBand.model, StandInBand.version, new Date(), "12345"), user);
		Session.getInstance().setPreferenceUserID(user.userID);
		return user;
	}

	/** Clicks a view of the top activity (a row, a menu button) and lets the app run. */
	static Activity click(Host host, int id) {
		Activity activity = host.top();
		activity.findViewById(id).performClick();
		host.idle();
		return activity;
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static void ok(Host host) {
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle();
	}

	/** Types a number into a picker's field, as a user would; the dialog's Set applies it. */
	static void type(Dialog dialog, int pickerId, int value) {
		NumberPicker picker = (NumberPicker) dialog.findViewById(pickerId);
		for (int i = 0; i < picker.getChildCount(); i++)
			if (picker.getChildAt(i) instanceof EditText) {
				picker.getChildAt(i).requestFocus();
				((EditText) picker.getChildAt(i)).setText(String.valueOf(value));
			}
	}

	static String text(Host host, int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	/** The first row a query gives, its columns joined by spaces. */
	static String query(Host host, String sql) {
		Cursor cursor = host.db().rawQuery(sql, null);
		cursor.moveToFirst();
		StringBuilder row = new StringBuilder();
		for (int i = 0; i < cursor.getColumnCount(); i++)
			row.append(i == 0 ? "" : " ").append(cursor.getString(i));
		cursor.close();
		return row.toString();
	}

	/** A stored user owning the stand-in band under the given name, from the app's start to the menu's Settings; gives the user's id. */
	static int openSettings(Host host, String bandName) {
		int id = storeUser(host, "Ann", bandName, 10000).userID;
		host.start();
		click(host, R.id.button2);
		return id;
	}

	static Activity signUp(Host host) {
		host.start();
		click(host, R.id.iHaveButton);
		host.bandInRange();
		host.wait(3);
		ok(host);
		shadowOf((AlertDialog) dialog()).clickOnItem(0);
		host.idle();
		Activity signUp = host.top();
		((EditText) signUp.findViewById(R.id.firstNameEditText)).setText("Ann");
		((EditText) signUp.findViewById(R.id.lastNameEditText)).setText("Lee");
		((EditText) signUp.findViewById(R.id.emailEditText)).setText("ann@example.org");
		click(host, R.id.previousButton);
		return host.top();
	}

	@Test
	public void rowsEditedThroughTheirDialogsAreSavedWhenTheScreenIsLeft() {
		Host host = new Host();
		int id = openSettings(host, StandInBand.name);
		click(host, R.id.stepsTextView);
		type(dialog(), R.id.number_picker, 12345);
		ok(host);
		click(host, R.id.alarmTextView);
		shadowOf((AlertDialog) dialog()).clickOnItem(1);
		click(host, R.id.phoneAlertStartTextView);
		((TimePickerDialog) dialog()).updateTime(7, 15);
		ok(host);
		click(host, R.id.timeTextView);
		type(dialog(), R.id.lbNumberPicker, 2);
		type(dialog(), R.id.kgNumberPicker, 30);
		ok(host);
		click(host, R.id.weightTextView);
		type(dialog(), R.id.kgNumberPicker, 80);
		ok(host);
		click(host, R.id.ageTextView);
		((DatePickerDialog) dialog()).updateDate(1990, 4, 20);
		ok(host);
		click(host, R.id.exerciseDistanceTextView);
		((EditText) shadowOf((AlertDialog) dialog()).getView()).setText("8000");
		ok(host);
		assertEquals("12345 On 2:30 80 kg 8.0 km", text(host, R.id.stepsTextView) + " " + text(host, R.id.alarmTextView) + " "
				+ text(host, R.id.timeTextView) + " " + text(host, R.id.weightTextView) + " " + text(host, R.id.exerciseDistanceTextView));
		click(host, R.id.button0);
		assertEquals("12345 1 26100 9000 8000", query(host, "SELECT goal_steps, alarm_on, phone_alert_start_time, idle_time, goal_distance FROM settings WHERE user_id = " + id));
		assertEquals("80 1990-05-20", query(host, "SELECT weight, substr(date_of_birth, 1, 10) FROM user WHERE user_id = " + id));
	}

	@Test
	public void firstTimeSyncSendsTheEditedPacketsAndTheBandAnswersWithThemThenNextOpensTheProfile() {
		Host host = new Host();
		Activity tab = signUp(host);
		StandInBand.written.clear();
		click(host, R.id.displayTimeoutTextView);
		type(dialog(), R.id.number_picker, 20);
		ok(host);
		click(host, R.id.stepsTextView);
		type(dialog(), R.id.number_picker, 12345);
		ok(host);
		click(host, R.id.hourlyAlertTextView);
		shadowOf((AlertDialog) dialog()).clickOnItem(1);
		click(host, R.id.syncButton);
		List<byte[]> sent = new ArrayList<>(StandInBand.written);
		assertEquals(5, sent.size());
		assertEquals((byte) 0xEE, sent.get(0)[19]);
		assertEquals(20, sent.get(1)[10]);
		assertEquals(12345, (sent.get(2)[11] & 0xFF) | (sent.get(2)[12] & 0xFF) << 8);
		assertEquals(1, sent.get(3)[3]);
		assertEquals("REGU", new String(sent.get(4), 0, 4));
		assertFalse(dialog().isShowing());

		final List<byte[]> answers = new ArrayList<>();
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				byte[] frame = intent.getByteArrayExtra(ProximityService.EXTRA_NORMAL_COMM_READ);
				if ((frame[18] & 0xFF) == 0xEE && (frame[19] & 0xFF) == 0xEE)
					answers.add(frame);
			}
		}, new IntentFilter(ProximityService.BROADCAST_NORMAL_COMM_READ));
		click(host, R.id.syncButton);
		assertEquals(3, answers.size());
		for (int k = 0; k < 3; k++)
			for (int i = 0; i < 15; i++)
				assertEquals(sent.get(1 + k)[3 + i], answers.get(k)[i]);

		click(host, R.id.nextButton);
		assertTrue(tab.getFragmentManager().findFragmentById(R.id.contentFragment) instanceof UserFragment);
		click(host, R.id.nextButton);
		assertTrue(tab.getFragmentManager().findFragmentById(R.id.contentFragment) instanceof SettingsFragment);
	}

	@Test
	public void crackerSettingsLackVibrationAndExerciseGoals() {
		Host host = new Host();
		openSettings(host, "Cracker");
		for (int id : new int[] { R.id.vibrationLayout, R.id.goalR1C0Layout, R.id.goalR1C1Layout })
			assertEquals(View.GONE, host.top().findViewById(id).getVisibility());
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.stepsTextView).getVisibility());
	}

	@Test
	public void settingsAndUserActivitiesOpenEachOtherAndClose() {
		Host host = new Host();
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		host.activities.add(settings);
		assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
		click(host, R.id.nextButton);
		Activity user = host.top();
		assertTrue(user instanceof UserActivity);
		click(host, R.id.nextButton);
		assertTrue(host.top() instanceof SettingsActivity);
		click(host, R.id.previousButton);
		assertTrue(host.top().isFinishing());
		user.findViewById(R.id.previousButton).performClick();
		assertTrue(user.isFinishing());
		settings.findViewById(R.id.previousButton).performClick();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void unitSwitchConvertsHeightWeightAndDistanceGoal() {
		Host host = new Host();
		int id = openSettings(host, StandInBand.name);
		click(host, R.id.distanceUnitTextView);
		shadowOf((AlertDialog) dialog()).clickOnItem(1);
		assertEquals("154 lb 3.11 mi", text(host, R.id.weightTextView) + " " + text(host, R.id.exerciseDistanceTextView));
		String units = "SELECT u.height, u.weight, s.goal_distance, s.distance_unit FROM user u JOIN settings s ON s.user_id = u.user_id WHERE u.user_id = " + id;
		click(host, R.id.button0);
		assertEquals("66 154 311 0", query(host, units));
		click(host, R.id.button2);
		click(host, R.id.distanceUnitTextView);
		shadowOf((AlertDialog) dialog()).clickOnItem(0);
		click(host, R.id.button0);
		assertEquals("167 69 5005 1", query(host, units));
	}
}
