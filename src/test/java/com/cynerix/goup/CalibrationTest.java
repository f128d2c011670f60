package com.cynerix.goup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
	/** A stored 170 cm user whose band is the stand-in band, so the app starts at home. */
	static User userWithBand(Host host, Settings.DistanceUnit unit) {
		Session.getInstance().setUp(host.app);
		User user = new User("Ann", "Lee", "ann@example.com", "pw", AndUtils.getDateByInt(1990, 1, 1, null), 30, 60, 170, User.Gender.FEMALE, "");
		user.userID = UserManager.getInstance().addUser(user);
		Settings settings = new Settings();
		settings.dateFormat = Settings.DateFormat.FORMAT_MMDD;
		settings.distanceUnit = unit;
		SettingsManager.getInstance().addSettings(settings, user);
		SettingsManager.getInstance().addCalibration(user);
		DeviceInfoManager.getInstance().updateDeviceInfo(new DeviceInfo(StandInBand.address, StandInBand.name, StandInBand.model,
				StandInBand.version, null, "0102030405"), user);
		Session.getInstance().setPreferenceUserID(user.userID);
		return user;
	}

	/** Today's run from 00:01 to 00:31 as the band keeps it: header frames 00, 01, 02 and no detail frames. */
	static byte[][] runFrames(int metres, int steps) {
		Calendar now = Calendar.getInstance();
		byte[][] frames = new byte[3][20];
		for (int i = 0; i < 3; i++) {
			frames[i][18] = (byte) i;
			frames[i][19] = (byte) 0xFB;
		}
		int day = now.get(Calendar.DAY_OF_MONTH), month = now.get(Calendar.MONTH) + 1, year = now.get(Calendar.YEAR) - 2000;
		int[] startEnd = { 1, 0, day, month, year, 31, 0, day, month, year };
		for (int i = 0; i < 10; i++)
			frames[0][i] = (byte) startEnd[i];
		for (int i = 0; i < 3; i++) {
			frames[0][13 + i] = (byte) (metres >> (8 * i));
			frames[1][3 + i] = (byte) (steps >> (8 * i));
		}
		frames[1][1] = 30; // exercise time 0:30:00 (bytes 20-22)
		return frames;
	}

	static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void menu(Host host, Activity tab, int button) {
		tab.findViewById(button).performClick();
		host.idle();
	}

	/** Calibrate from the menu: walk or run, the band's runs fetched; gives the list of today's runs. */
	static ListView startCalibration(Host host, Activity tab, int walkOrRun) {
		menu(host, tab, R.id.button3);
		tab.findViewById(R.id.startCalibrationButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(walkOrRun);
		host.idle();
		host.bandInRange();
		host.wait(3);
		return (ListView) tab.findViewById(R.id.runListView);
	}

	static void enterDistance(Host host, String distance) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.username)).setText(distance);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle();
	}

	static int[] strides(Host host) {
		Cursor c = host.db().rawQuery("SELECT walk_stride, run_stride FROM calibration", null);
		c.moveToFirst();
		int[] strides = { c.getInt(0), c.getInt(1) };
		c.close();
		return strides;
	}

	@Test
	public void runCalibrationKeepsAndSendsTheStride() {
		Host host = new Host();
		userWithBand(host, Settings.DistanceUnit.KM);
		StandInBand.addRunFrames(runFrames(800, 1000));
		Activity tab = host.start();
		ListView runs = startCalibration(host, tab, 1);

		assertEquals(1, runs.getAdapter().getCount());
		View row = runs.getAdapter().getView(0, null, runs);
		assertEquals("steps : 1,000", ((TextView) row.findViewById(R.id.stepsTextView)).getText().toString());
		assertEquals("Distance : 800 m", ((TextView) row.findViewById(R.id.distanceTextView)).getText().toString());
		runs.performItemClick(row, 0, 0);
		enterDistance(host, "900");
		assertEquals("90cm", ((TextView) tab.findViewById(R.id.strideTextView)).getText().toString());

		tab.findViewById(R.id.syncButton).performClick();
		host.idle();
		byte[] regu = StandInBand.written.get(StandInBand.written.size() - 1);
		assertEquals("REGU", new String(regu, 0, 4));
		assertEquals(90, regu[5]);
		assertEquals(90, strides(host)[1]);
		assertEquals(host.app.getString(R.string.sync_calibration_success), alertMessage());
	}

	@Test
	public void resetSetsBothStridesFromTheHeight() {
		Host host = new Host();
		userWithBand(host, Settings.DistanceUnit.KM);
		Activity tab = host.start();
		menu(host, tab, R.id.button3);
		tab.findViewById(R.id.resetCalibrationButton).performClick();
		assertEquals(71, strides(host)[0]);
		assertEquals(110, strides(host)[1]);
	}

	@Test
	public void badDistanceIsRefusedAndMilesGiveFeetAndInches() {
		Host host = new Host();
		userWithBand(host, Settings.DistanceUnit.MILE);
		StandInBand.addRunFrames(runFrames(800, 1000));
		Activity tab = host.start();
		ListView runs = startCalibration(host, tab, 0);
		runs.performItemClick(null, 0, 0);
		enterDistance(host, "far");
		assertEquals(host.app.getString(R.string.invalid_number), alertMessage());
		assertNull(tab.findViewById(R.id.strideTextView));

		runs.performItemClick(null, 0, 0);
		enterDistance(host, "0.5");
		assertEquals(host.app.getString(R.string.walk_stride_info), ((TextView) tab.findViewById(R.id.strideInfoTextView)).getText().toString());
		assertEquals("2 ft 8 in", ((TextView) tab.findViewById(R.id.strideTextView)).getText().toString());
	}

	@Test
	public void noRunTodayListsNothing() {
		Host host = new Host();
		userWithBand(host, Settings.DistanceUnit.KM);
		Activity tab = host.start();
		assertNull(startCalibration(host, tab, 1));
		assertEquals(host.app.getString(R.string.not_available), alertMessage());
	}
}
