package com.cynerix.goup;

import static com.cynerix.goup.CalibrationTest.alertMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.DatabaseUtils;

import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.guoan.R;

import no.nordicsemi.android.nrftoolbox.proximity.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {
	private Host host = new Host();
	private User user = CalibrationTest.userWithBand(host, Settings.DistanceUnit.KM);
	private Activity tab;

	/** The app started, then Maintenance from the menu. */
	private void maintenance() {
		tab = host.start();
		CalibrationTest.menu(host, tab, R.id.button5);
	}

	/** Taps a Maintenance button and says yes to its confirmation. */
	private void confirm(int button) {
		tab.findViewById(button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle();
	}

	/** Clearing the band's data first finds and connects the band; it is sent on the next tap. */
	private void connect() {
		confirm(R.id.clearAllDeviceDatautton);
		host.bandInRange();
		host.wait(3);
		assertTrue(ConnectionManager.getInstance().isCurrentDeivceConnected());
	}

	private long rows(String table) {
		return DatabaseUtils.queryNumEntries(host.db(), table);
	}

	@Test
	public void unlinkBandEndsTheLink() {
		maintenance();
		connect();
		confirm(R.id.unlinkDeviceButton);
		byte[] last = StandInBand.written.get(StandInBand.written.size() - 1);
		assertEquals("END", new String(last, 0, 3));
		assertFalse(ConnectionManager.getInstance().isCurrentDeivceConnected());
		assertEquals(host.app.getString(R.string.device_unlinked_successfully), alertMessage());
	}

	@Test
	public void unlinkFromAccountTakesTheUserOffTheDevice() {
		maintenance();
		confirm(R.id.unlinkDeviceToAccountButton);
		assertEquals("", DatabaseUtils.stringForQuery(host.db(), "SELECT user_id FROM device", null));
		assertNull(Session.getInstance().deviceInfo);
	}

	@Test
	public void clearBandDataEmptiesTheBand() {
		StandInBand.addRunFrames(CalibrationTest.runFrames(800, 1000));
		maintenance();
		connect();
		confirm(R.id.clearAllDeviceDatautton);
		byte[] last = StandInBand.written.get(StandInBand.written.size() - 1);
		assertEquals(0xFD, last[19] & 0xFF);
		assertEquals(host.app.getString(R.string.data_cleared_successfully), alertMessage());
		// The band, asked for its runs again by calibration, has none.
		assertNull(CalibrationTest.startCalibration(host, tab, 1));
		assertEquals(host.app.getString(R.string.not_available), alertMessage());
	}

	@Test
	public void clearMyDataKeepsOtherUsersRows() {
		for (String table : new String[] { "activity", "sleep", "run" })
			for (int id : new int[] { user.userID, 99 })
				host.db().execSQL("INSERT INTO " + table + " (user_id) VALUES (?)", new Object[] { id });
		maintenance();
		confirm(R.id.clearAllMyDataDatautton);
		for (String table : new String[] { "activity", "sleep", "run" })
			assertEquals(table, 99, DatabaseUtils.longForQuery(host.db(), "SELECT group_concat(user_id) FROM " + table, null));
		assertEquals(host.app.getString(R.string.data_cleared_successfully), alertMessage());
	}

	@Test
	public void clearAppDataLeavesNoUser() {
		maintenance();
		confirm(R.id.clearAllAppDataDatautton);
		for (String table : new String[] { "user", "settings", "calibration", "device" })
			assertEquals(table, 0, rows(table));
		assertNull(Session.getInstance().user);
	}
}
