/*
 * Tests the Maintenance screen's actions, each tapped and then confirmed. maintenance() starts the
 * app and opens the screen; connect() uses a confirmed clear-band-data tap to find and connect the
 * band, so the action under test is sent on its next tap. Results are read from the last frame
 * written to the band, the database, the session and the alert shown last.
 */
package com.cynerix.goup;

import static com.cynerix.goup.Host.alertMessage;
import static com.cynerix.goup.Host.lastWritten;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.User;
import com.cynerix.guoan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {
	/**
	 * JUnit builds a new instance per test, so each test gets a fresh Host, which resets the
	 * singletons, and its own band-owning user.
	 */
	private Host host = new Host();
	private User user = host.addUser("Ann", true);
	private Activity tab;

	/** The app started, then Maintenance from the menu. */
	private void maintenance() {
		tab = host.start();
		host.click(R.id.button5);
	}

	/** Taps a Maintenance button and says yes to its confirmation. */
	private void confirm(int button) {
		tab.findViewById(button).performClick();
		// ok answers the alert shown last, so the confirmation must be the latest alert.
		host.ok();
	}

	/** Clearing the band's data first finds and connects the band; it is sent on the next tap. */
	private void connect() {
		confirm(R.id.clearAllDeviceDatautton);
		host.bandInRange();
		// Three seconds for the connection before asserting it.
		host.wait(3);
		assertTrue(ConnectionManager.getInstance().isCurrentDeviceConnected());
	}

	@Test
	public void unlinkBandEndsTheLink() {
		maintenance();
		connect();
		confirm(R.id.unlinkDeviceButton);
		// The first three bytes of the frame, read as text.
		assertEquals("END", new String(lastWritten(), 0, 3));
		assertFalse(ConnectionManager.getInstance().isCurrentDeviceConnected());
		assertEquals(host.app.getString(R.string.device_unlinked_successfully), alertMessage());
	}

	@Test
	public void unlinkFromAccountTakesTheUserOffTheDevice() {
		maintenance();
		confirm(R.id.unlinkDeviceToAccountButton);
		assertEquals("", host.query("SELECT user_id FROM device"));
		assertNull(Session.getInstance().deviceInfo);
	}

	@Test
	public void clearBandDataEmptiesTheBand() {
		// A run on the band, so the later calibration would find one if the clear had not emptied
		// it.
		Records.giveRun(0, 30, 800, 1000);
		maintenance();
		connect();
		confirm(R.id.clearAllDeviceDatautton);
		// Byte 19 is where Records.frame puts a frame's kind.
		assertEquals(0xFD, lastWritten()[19] & 0xFF);
		assertEquals(host.app.getString(R.string.data_cleared_successfully), alertMessage());
		// The band, asked for its runs again by calibration, has none.
		assertNull(CalibrationTest.startCalibration(host, tab, 1));
		assertEquals(host.app.getString(R.string.not_available), alertMessage());
	}

	@Test
	public void clearMyDataKeepsOtherUsersRows() {
		// One row per table for Ann and one for id 99; group_concat gives 99 only if just Ann's
		// rows went.
		for (String table : new String[] { "activity", "sleep", "run" })
			for (int id : new int[] { user.userID, 99 })
				host.db().execSQL("INSERT INTO " + table + " (user_id) VALUES (?)", new Object[] { id });
		maintenance();
		confirm(R.id.clearAllMyDataDatautton);
		for (String table : new String[] { "activity", "sleep", "run" })
			assertEquals(table, "99", host.query("SELECT group_concat(user_id) FROM " + table));
		assertEquals(host.app.getString(R.string.data_cleared_successfully), alertMessage());
	}

	@Test
	public void clearAppDataLeavesNoUser() {
		maintenance();
		confirm(R.id.clearAllAppDataDatautton);
		for (String table : new String[] { "user", "settings", "calibration", "device" })
			assertEquals(table, "0", host.query("SELECT COUNT(*) FROM " + table));
		assertNull(Session.getInstance().user);
	}
}
