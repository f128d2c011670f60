/*
 * Drives the settings screen under Robolectric through Host, which starts the app, clicks views,
 * answers dialogs and queries the database. Each test reaches settings in one of two ways: as a
 * stored user through the menu (openSettings), or as a user just signed up with the band (signUp).
 * It then edits rows through their picker, list or text dialogs. Finally it checks the shown text,
 * the saved rows, or the packets written to StandInBand. Static StandInBand fields (name, written)
 * are set or cleared inside a test before they matter.
 */
package com.cynerix.goup;

import static com.cynerix.goup.Host.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.cynerix.goup.activity.SettingsActivity;
import com.cynerix.goup.activity.UserActivity;
import com.cynerix.goup.fragment.SettingsFragment;
import com.cynerix.goup.fragment.UserFragment;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.guoan.R;

import no.nordicsemi.android.nrftoolbox.proximity.ProximityService;
import no.nordicsemi.android.nrftoolbox.proximity.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/** Types a number into a picker's field, as a user would; the dialog's Set applies it. */
	static void type(Dialog dialog, int pickerId, int value) {
		NumberPicker picker = (NumberPicker) dialog.findViewById(pickerId);
		// Types into the picker's own EditText child rather than calling setValue, so the number
		// goes through the same path as a user's entry.
		for (int i = 0; i < picker.getChildCount(); i++)
			if (picker.getChildAt(i) instanceof EditText) {
				picker.getChildAt(i).requestFocus();
				((EditText) picker.getChildAt(i)).setText(String.valueOf(value));
			}
	}

	/** A stored user owning the stand-in band, from the app's start to the menu's Settings; gives the user's id. */
	static int openSettings(Host host) {
		int id = host.addUser("Ann", true).userID;
		host.start();
		host.click(R.id.button2);
		return id;
	}

	/**
	 * Signs a new user up with the band, starting from the first-run screen; idle lets the sign-up
	 * finish, and the returned top activity is the tab screen.
	 */
	static Activity signUp(Host host) {
		host.start();
		host.click(R.id.iHaveButton);
		host.bandInRange();
		host.chooseTheNewBand();
		SignUpTest.fill(host.top(), "Ann", "Lee", "ann@example.org");
		host.idle();
		return host.top();
	}

	@Test
	public void rowsEditedThroughTheirDialogsAreSavedWhenTheScreenIsLeft() {
		Host host = new Host();
		int id = openSettings(host);
		host.click(R.id.stepsTextView);
		type(alert(), R.id.number_picker, 12345);
		host.ok();
		host.click(R.id.alarmTextView);
		// Item 1 of the alarm list turns the alarm on; it shows as "On" and is stored as alarm_on
		// 1.
		shadowOf(alert()).clickOnItem(1);
		host.click(R.id.phoneAlertStartTextView);
		((TimePickerDialog) alert()).updateTime(7, 15);
		host.ok();
		host.click(R.id.timeTextView);
		// The idle-time dialog uses the lb and kg picker ids for hours and minutes: 2 and 30 show
		// as "2:30" and are stored as 2 × 3600 + 30 × 60 = 9000.
		type(alert(), R.id.lbNumberPicker, 2);
		type(alert(), R.id.kgNumberPicker, 30);
		host.ok();
		host.click(R.id.weightTextView);
		type(alert(), R.id.kgNumberPicker, 80);
		host.ok();
		host.click(R.id.ageTextView);
		((DatePickerDialog) alert()).updateDate(1990, 4, 20);
		host.ok();
		host.click(R.id.exerciseDistanceTextView);
		// The distance goal is entered in metres: 8000 shows as "8.0 km" and is stored as 8000.
		host.enter("8000");
		assertEquals("12345 On 2:30 80 kg 8.0 km", host.text(R.id.stepsTextView) + " " + host.text(R.id.alarmTextView) + " "
				+ host.text(R.id.timeTextView) + " " + host.text(R.id.weightTextView) + " " + host.text(R.id.exerciseDistanceTextView));
		// Leaving through the menu's Home item saves the edits; the database is checked only after
		// it.
		host.click(R.id.button0);
		assertEquals("12345 1 26100 9000 8000", host.query("SELECT goal_steps, alarm_on, phone_alert_start_time, idle_time, goal_distance FROM settings WHERE user_id = " + id));
		assertEquals("80 1990-05-20", host.query("SELECT weight, substr(date_of_birth, 1, 10) FROM user WHERE user_id = " + id));
	}

	@Test
	public void firstTimeSyncSendsTheEditedPacketsAndTheBandAnswersWithThemThenNextOpensTheProfile() {
		Host host = new Host();
		Activity tab = signUp(host);
		// Drops the writes made during sign-up so only the sync's packets are counted.
		StandInBand.written.clear();
		host.click(R.id.displayTimeoutTextView);
		type(alert(), R.id.number_picker, 20);
		host.ok();
		host.click(R.id.stepsTextView);
		type(alert(), R.id.number_picker, 12345);
		host.ok();
		host.click(R.id.hourlyAlertTextView);
		shadowOf(alert()).clickOnItem(1);
		host.click(R.id.syncButton);
		// Copied so that later writes to the shared list do not change what is checked.
		List<byte[]> sent = new ArrayList<>(StandInBand.written);
		assertEquals(5, sent.size());
		// Each later check ties one edit to one packet. Timeout 20 is byte 10 of sent[1]. Steps
		// 12345 = 0x3039 sit in bytes 11 and 12 of sent[2], low byte first (0x39, then 0x30).
		// Hourly alert item 1 is byte 3 of sent[3]. sent[4] begins with the ASCII text REGU.
		assertEquals((byte) 0xEE, sent.get(0)[19]);
		assertEquals(20, sent.get(1)[10]);
		assertEquals(12345, (sent.get(2)[11] & 0xFF) | (sent.get(2)[12] & 0xFF) << 8);
		assertEquals(1, sent.get(3)[3]);
		assertEquals("REGU", new String(sent.get(4), 0, 4));
		assertFalse(alert().isShowing());

		final List<byte[]> answers = new ArrayList<>();
		// Registered only after the first sync, this receiver keeps the read frames whose bytes 18
		// and 19 are both 0xEE, which the test treats as the band's answers.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				byte[] frame = intent.getByteArrayExtra(ProximityService.EXTRA_NORMAL_COMM_READ);
				if ((frame[18] & 0xFF) == 0xEE && (frame[19] & 0xFF) == 0xEE)
					answers.add(frame);
			}
		}, new IntentFilter(ProximityService.BROADCAST_NORMAL_COMM_READ));
		host.click(R.id.syncButton);
		// The second sync yields three such answers. The first 15 bytes of answer k equal bytes 3
		// to 17 of sent[k + 1].
		assertEquals(3, answers.size());
		for (int k = 0; k < 3; k++)
			for (int i = 0; i < 15; i++)
				assertEquals(sent.get(1 + k)[3 + i], answers.get(k)[i]);

		// After the sync, Next goes from settings to the profile, and Next on the profile comes
		// back to settings.
		host.click(R.id.nextButton);
		assertTrue(tab.getFragmentManager().findFragmentById(R.id.contentFragment) instanceof UserFragment);
		host.click(R.id.nextButton);
		assertTrue(tab.getFragmentManager().findFragmentById(R.id.contentFragment) instanceof SettingsFragment);
	}

	@Test
	public void crackerSettingsLackVibrationAndExerciseGoals() {
		Host host = new Host();
		// Set before openSettings starts the app, so the settings screen is laid out for this
		// band.
		StandInBand.name = "Cracker";
		openSettings(host);
		for (int id : new int[] { R.id.vibrationLayout, R.id.goalR1C0Layout, R.id.goalR1C1Layout })
			assertEquals(View.GONE, host.top().findViewById(id).getVisibility());
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.stepsTextView).getVisibility());
	}

	@Test
	public void settingsAndUserActivitiesOpenEachOtherAndClose() {
		Host host = new Host();
		// Built directly rather than through Host.start, so it is added to host.activities for
		// click and top to find; setup brings it to resumed and binds one service.
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		Activity settings = controller.get();
		host.activities.add(settings);
		assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
		// Next opens the user screen, and Next there opens a second settings screen on top; each
		// Previous then finishes the screen it was pressed on.
		host.click(R.id.nextButton);
		Activity user = host.top();
		assertTrue(user instanceof UserActivity);
		host.click(R.id.nextButton);
		assertTrue(host.top() instanceof SettingsActivity);
		host.click(R.id.previousButton);
		assertTrue(host.top().isFinishing());
		user.findViewById(R.id.previousButton).performClick();
		assertTrue(user.isFinishing());
		settings.findViewById(R.id.previousButton).performClick();
		assertTrue(settings.isFinishing());
		controller.destroy(); // the second settings screen, opened from the user screen, stays
		// Destroying only the first settings screen unbinds one connection and leaves one
		// bond-state receiver registered.
		assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
		assertEquals(1, shadowOf(host.app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)).size());
	}

	@Test
	public void weightCancelAndRangeHeightAndDistanceUnitKeepTheWorkingValuesInStep() {
		Host host = new Host();
		openSettings(host);
		// A weight typed and then cancelled is dropped, and 25 confirmed is not taken either, so
		// the stored 70 kg remains.
		host.click(R.id.weightTextView);
		type(alert(), R.id.kgNumberPicker, 90);
		host.answer(AlertDialog.BUTTON_NEGATIVE);
		host.click(R.id.weightTextView);
		type(alert(), R.id.kgNumberPicker, 25);
		host.ok();
		assertEquals("70 kg", host.text(R.id.weightTextView));

		host.click(R.id.heightTextView);
		type(alert(), R.id.number_picker, 180);
		host.ok();
		// The age comes from a 1990-01-01 birth date. Calories = 10 × 70 + 6.25 × 180 − 5 × age +
		// 5 = 1830 − 5 × age, truncated to int.
		int age = AndUtils.getAge(AndUtils.getDateByInt(1990, 1, 1, null));
		assertEquals("" + (int) (10 * 70 + 6.25f * 180 - 5 * age + 5), host.text(R.id.caloriesTextView));

		host.click(R.id.exerciseDistanceTextView);
		host.enter("8000");
		host.click(R.id.distanceUnitTextView);
		// Item 1 switches to miles: 8000 m / 1609.344 ≈ 4.971, shown as "4.97 mi".
		shadowOf(alert()).clickOnItem(1);
		assertEquals("4.97 mi", host.text(R.id.exerciseDistanceTextView));
	}

	@Test
	public void unitSwitchConvertsHeightWeightAndDistanceGoal() {
		Host host = new Host();
		int id = openSettings(host);
		host.click(R.id.distanceUnitTextView);
		shadowOf(alert()).clickOnItem(1);
		// Miles also switch weight to pounds: 70 × 2.20462 ≈ 154.3, shown as 154 lb.
		assertEquals("154 lb 3.11 mi", host.text(R.id.weightTextView) + " " + host.text(R.id.exerciseDistanceTextView));
		String units = "SELECT u.height, u.weight, s.goal_distance, s.distance_unit FROM user u JOIN settings s ON s.user_id = u.user_id WHERE u.user_id = " + id;
		host.click(R.id.button0);
		// In miles the row holds height in inches (170 / 2.54 ≈ 66.9 → 66), weight in pounds, the
		// goal in hundredths of a mile (311) and distance_unit 0.
		assertEquals("66 154 311 0", host.query(units));
		host.click(R.id.button2);
		host.click(R.id.distanceUnitTextView);
		shadowOf(alert()).clickOnItem(0);
		host.click(R.id.button0);
		// Switching back truncates again, so the values drift. Height: 66 × 2.54 = 167.64 → 167.
		// Weight: 154 / 2.20462 ≈ 69.9 → 69. Distance: 3.11 mi ≈ 5005 m. distance_unit becomes 1.
		assertEquals("167 69 5005 1", host.query(units));
	}
}
