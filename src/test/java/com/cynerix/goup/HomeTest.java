package com.cynerix.goup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynerix.goup.manager.ActivityManager;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.guoan.R;

import no.nordicsemi.android.nrftoolbox.proximity.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** A user stored as the app stores one, made the current user; with the stand-in band when it owns it. */
	static User storeUser(Host host, String firstName, boolean ownsBand) {
		Session.getInstance().setUp(host.app);
		User user = new User(firstName, "Lee", firstName + "@mail.example", "", AndUtils.getDateByInt(1990, 1, 1, TimeZone.getDefault()), 30, 70, 170, User.Gender.MALE, "");
		user.userID = UserManager.getInstance().addUser(user);
		Settings settings = new Settings();
		settings.dateFormat = Settings.DateFormat.values()[0];
		SettingsManager.getInstance().addSettings(settings, user);
		SettingsManager.getInstance().addCalibration(user);
		if (ownsBand)
			DeviceInfoManager.getInstance().updateDeviceInfo(new DeviceInfo(StandInBand.address, StandInBand.name, StandInBand.model, StandInBand.version, null, ""), user);
		Session.getInstance().setPreferenceUserID(user.userID);
		Session.getInstance().loadUser();
		return user;
	}

	/** A 20-byte frame: the given leading bytes, [18] = index, [19] = kind. */
	static byte[] frame(int kind, int index, int... bytes) {
		byte[] frame = new byte[20];
		for (int i = 0; i < bytes.length; i++)
			frame[i] = (byte) bytes[i];
		frame[18] = (byte) index;
		frame[19] = (byte) kind;
		return frame;
	}

	/** Writes value little-endian into frame[at .. at+n-1]. */
	static byte[] le(byte[] frame, int at, int value, int n) {
		for (int i = 0; i < n; i++)
			frame[at + i] = (byte) (value >> (8 * i));
		return frame;
	}

	/** The day's date bytes (day, month, year - 2000) offset by days from today. */
	static int[] day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new int[] { c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) - 2000 };
	}

	/** A day header: steps, distance (m) and calories of the day offset from today. */
	static byte[] dayHeader(int offset, int steps, int distance, int calories) {
		int[] d = day(offset);
		byte[] header = frame(0xFA, 0, d[0], d[1], d[2]);
		return le(le(le(header, 3, steps, 3), 6, distance, 3), 9, calories, 3);
	}

	/**
	 * Today's records on the band: 1234 steps (600 at 8h, 634 at 9h), 987 m, 321 kcal; a sleep
	 * from 01:00 to 03:00 (40 min deep, 60 light, 20 awake); a run from 10:00 to 10:30 of 5000 m,
	 * 300 kcal, 4000 steps at 6 min/km.
	 */
	static void giveTodaysRecords() {
		int[] d = day(0);
		byte[] hours = le(le(frame(0xFA, 2), 0, 600, 2), 9, 634, 2);
		hours[8] = 8;
		hours[17] = 9;
		StandInBand.addDayFrames(dayHeader(0, 1234, 987, 321), hours);
		StandInBand.addSleepFrames(frame(0xFC, 0, 0, 1, d[0], d[1], d[2], 0, 3, d[0], d[1], d[2], 1, 2, 0),
				frame(0xFC, 1, 0, 2, 50, 0, 0, 1, 10, 0, 0, 8),
				frame(0xFC, 2, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1),
				frame(0xFC, 3, 1, 1, 1, 1, 2, 2, 2, 2, 9, 9, 9, 9, 9, 9, 9, 9));
		giveRun(10, 30, 5000, 360);
	}

	/** A run today from startHour:00 for minutes, over distance m at an even pace (s/km), 300 kcal and 4000 steps. */
	static void giveRun(int startHour, int minutes, int distance, int secondsPerKm) {
		int[] d = day(0);
		int frames = (minutes + 8) / 9;
		byte[] run = frame(0xFB, 0, 0, startHour, d[0], d[1], d[2], minutes % 60, startHour + minutes / 60, d[0], d[1], d[2], 1, frames, 0);
		StandInBand.addRunFrames(le(le(run, 13, distance, 3), 16, 300, 2), le(frame(0xFB, 1, 0, minutes, 0), 3, 4000, 3), frame(0xFB, 2));
		for (int k = 3; k < 3 + frames; k++) {
			byte[] paces = frame(0xFB, k);
			for (int i = 0; i < 9; i++)
				le(paces, 2 * i, secondsPerKm, 2);
			StandInBand.addRunFrames(paces);
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int count(Host host, String sql, Object... args) {
		String[] strings = new String[args.length];
		for (int i = 0; i < args.length; i++)
			strings[i] = String.valueOf(args[i]);
		try (Cursor c = host.db().rawQuery(sql, strings)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	/** Answers the alert shown last. */
	static void answer(Host host, int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		host.idle();
	}

	/** Sync pressed with the band in range. */
	static void sync(Host host, Activity tab) {
		tab.findViewById(R.id.syncButton).performClick();
		host.bandInRange();
	}

	/** After a sync found a band no user owns: "new device found" → yes → the band in the list. */
	static void chooseTheNewBand(Host host) {
		host.wait(3);
		answer(host, AlertDialog.BUTTON_POSITIVE);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.idle();
	}

	@Test
	public void syncFromHomeFillsTheDashboard() {
		Host host = new Host();
		User user = storeUser(host, "Ann", true);
		Settings settings = Session.getInstance().settings;
		settings.lastSyncDate = AndUtils.getDateOffsetDay(new Date(), -3, TimeZone.getDefault());
		SettingsManager.getInstance().save(settings, user);
		giveTodaysRecords();
		StandInBand.batteryLevel = 77;
		Activity tab = host.start();
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(settings.lastSyncDate), text(tab, R.id.lastSyncDateTextView));

		sync(host, tab);
		assertEquals(1, count(host, "SELECT COUNT(*) FROM activity WHERE user_id = ?", user.userID));
		assertEquals(2, count(host, "SELECT COUNT(*) FROM activity_detail"));
		assertEquals(1, count(host, "SELECT COUNT(*) FROM sleep WHERE user_id = ?", user.userID));
		assertEquals(1, count(host, "SELECT COUNT(*) FROM run WHERE user_id = ?", user.userID));
		assertEquals(AndUtils.getNormalizedDate(new Date(), TimeZone.getDefault()),
				AndUtils.getNormalizedDate(SettingsManager.getInstance().loadSettings(user).lastSyncDate, TimeZone.getDefault()));
		assertEquals("M13-1521", DeviceInfoManager.getInstance().loadDeviceInfo(user).bleVersion);
		String[] shown = { "321", "1,234", "0.99", "12%", "2:00", "22%", "77%", "TODAY" };
		int[] ids = { R.id.caroris, R.id.T_step, R.id.T_dist, R.id.percentageTextView, R.id.T_HR, R.id.T_PS, R.id.batteryValue, R.id.lastSyncDateTextView };
		for (int i = 0; i < ids.length; i++)
			assertEquals(shown[i], text(tab, ids[i]));
		AnimationDrawable ring = (AnimationDrawable) ((ImageView) tab.findViewById(R.id.circle)).getDrawable();
		assertEquals(R.drawable.circle_12, shadowOf(ring.getFrame(1)).getCreatedFromResId());
		float density = tab.getResources().getDisplayMetrics().density;
		host.wait(1); // the sleep bar follows on the next second's refresh
		assertEquals((int) (180 * 2 / 12 * density), tab.findViewById(R.id.progressBarImageView).getLayoutParams().height);
	}

	@Test
	public void syncFailuresShowTheirAlerts() {
		Host host = new Host();
		storeUser(host, "Ann", true);
		Activity tab = host.start();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		tab.findViewById(R.id.syncButton).performClick();
		assertEquals(tab.getString(R.string.turn_on_bluetooth_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		tab.findViewById(R.id.syncButton).performClick();
		host.wait(10);
		assertEquals(tab.getString(R.string.device_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void choosingTheBandOfAStoredUserSwitchesToThatUser() {
		Host host = new Host();
		User bob = storeUser(host, "Bob", true);
		storeUser(host, "Ann", false);
		giveTodaysRecords();
		Activity tab = host.start();
		sync(host, tab);
		chooseTheNewBand(host);
		assertEquals(bob.userID, Session.getInstance().user.userID);
		assertEquals(1, count(host, "SELECT COUNT(*) FROM activity WHERE user_id = ?", bob.userID));
		assertEquals("1,234", text(tab, R.id.T_step));
	}

	@Test
	public void upgradingToANewBandClearsTheUsersDataWhenAsked() {
		Host host = new Host();
		User ann = storeUser(host, "Ann", false);
		ActivityManager.getInstance().parse(dayHeader(-3, 500, 400, 30));
		giveTodaysRecords();
		Activity tab = host.start();
		sync(host, tab);
		chooseTheNewBand(host);
		answer(host, AlertDialog.BUTTON_NEGATIVE); // no new user
		answer(host, AlertDialog.BUTTON_POSITIVE); // upgrade
		answer(host, AlertDialog.BUTTON_POSITIVE); // clear first
		assertEquals(ann.userID, DeviceInfoManager.getInstance().getUserByDeviceID(StandInBand.address).userID);
		assertEquals(1, count(host, "SELECT COUNT(*) FROM activity WHERE user_id = ?", ann.userID));
		assertEquals("1,234", text(tab, R.id.T_step));
	}
}
