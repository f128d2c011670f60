/*
 * Drives stride calibration from the menu: the user picks walk or run, the band comes in range so
 * today's runs are fetched, a run is picked and its true distance entered, and the stride shown,
 * stored and sent to the band is checked.
 */
package com.cynerix.goup;

import static com.cynerix.goup.Host.alert;
import static com.cynerix.goup.Host.alertMessage;
import static com.cynerix.goup.Host.lastWritten;
import static com.cynerix.goup.Host.text;
import static com.cynerix.goup.Records.giveRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.model.Settings;
import com.cynerix.guoan.R;

import no.nordicsemi.android.nrftoolbox.proximity.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
	/** Calibrate from the menu: walk or run, the band's runs fetched; gives the list of today's runs. */
	static ListView startCalibration(Host host, Activity tab, int walkOrRun) {
		// Item 1 of the choice dialog is run and item 0 walk, as the tests below use them.
		host.click(R.id.button3);
		tab.findViewById(R.id.startCalibrationButton).performClick();
		shadowOf(alert()).clickOnItem(walkOrRun);
		host.idle();
		host.bandInRange();
		// The band comes into range only after the choice, and three seconds let the runs arrive;
		// the list is null when there is no run today.
		host.wait(3);
		return (ListView) tab.findViewById(R.id.runListView);
	}

	static void enterDistance(Host host, String distance) {
		((EditText) alert().findViewById(R.id.username)).setText(distance);
		host.ok();
	}

	@Test
	public void runCalibrationKeepsAndSendsTheStride() {
		Host host = new Host();
		host.addUser("Ann", true);
		// One run of 800 m and 1,000 steps, as its row shows.
		giveRun(0, 30, 800, 1000);
		Activity tab = host.start();
		ListView runs = startCalibration(host, tab, 1);

		assertEquals(1, runs.getAdapter().getCount());
		View row = runs.getAdapter().getView(0, null, runs);
		assertEquals("steps : 1,000", text(row, R.id.stepsTextView));
		assertEquals("Distance : 800 m", text(row, R.id.distanceTextView));
		runs.performItemClick(row, 0, 0);
		enterDistance(host, "900");
		// 900 m over 1,000 steps gives 0.9 m, shown as 90cm.
		assertEquals("90cm", host.text(R.id.strideTextView));

		host.click(R.id.syncButton);
		byte[] regu = lastWritten();
		assertEquals("REGU", new String(regu, 0, 4));
		// The REGU frame carries the run stride in centimetres at index 5.
		assertEquals(90, regu[5]);
		assertEquals("90", host.query("SELECT run_stride FROM calibration"));
		assertEquals(host.app.getString(R.string.sync_calibration_success), alertMessage());

		DeviceManager.getInstance().disconnectCurrentDevice(); // the band went away; Sync finds it again
		host.idle();
		StandInBand.written.clear();
		// The sync button also relinks a dropped band once it is in range, then sends the same
		// REGU frame.
		host.click(R.id.syncButton);
		host.bandInRange();
		assertEquals("REGU", new String(lastWritten(), 0, 4));
		assertEquals(host.app.getString(R.string.sync_calibration_success), alertMessage());
	}

	@Test
	public void resetSetsBothStridesFromTheHeight() {
		Host host = new Host();
		host.addUser("Ann", true);
		Activity tab = host.start();
		host.click(R.id.button3);
		tab.findViewById(R.id.resetCalibrationButton).performClick();
		// Reset derives both strides from the user's height, here 71 walk and 110 run, in the same
		// centimetres as run_stride above.
		assertEquals("71 110", host.query("SELECT walk_stride, run_stride FROM calibration"));
	}

	@Test
	public void badDistanceIsRefusedAndMilesGiveFeetAndInches() {
		Host host = new Host();
		host.addUser("Ann", true);
		Session.getInstance().settings.distanceUnit = Settings.DistanceUnit.MILE;
		SettingsManager.getInstance().save(Session.getInstance().settings, Session.getInstance().user);
		giveRun(0, 30, 800, 1000);
		Activity tab = host.start();
		ListView runs = startCalibration(host, tab, 0);
		runs.performItemClick(null, 0, 0);
		enterDistance(host, "far");
		assertEquals(host.app.getString(R.string.invalid_number), alertMessage());
		// A non-number shows an error, and no stride view appears.
		assertNull(tab.findViewById(R.id.strideTextView));

		runs.performItemClick(null, 0, 0);
		enterDistance(host, "0.5");
		assertEquals(host.app.getString(R.string.walk_stride_info), host.text(R.id.strideInfoTextView));
		// 0.5 mile over 1,000 steps is about 80.5 cm, 31.7 in, shown rounded as 2 ft 8 in.
		assertEquals("2 ft 8 in", host.text(R.id.strideTextView));
	}

	@Test
	public void noRunTodayListsNothing() {
		Host host = new Host();
		host.addUser("Ann", true);
		Activity tab = host.start();
		// With no run given to the band, no list is returned and the not-available message shows.
		assertNull(startCalibration(host, tab, 1));
		assertEquals(host.app.getString(R.string.not_available), alertMessage());
	}
}
