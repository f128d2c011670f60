/*
 * Tests the home dashboard around a sync: Host stores users and starts the app, Records puts
 * frames on the band, and sync() presses the sync button and then brings the band into range.
 * After a sync the tests check the stored rows, the dashboard texts and ring, the alerts for
 * Bluetooth off and no band found, and which user ends up with the band when it is chosen from the
 * found list.
 */
package com.cynerix.goup;

import static com.cynerix.goup.Host.alertMessage;
import static com.cynerix.goup.Records.dayHeader;
import static com.cynerix.goup.Records.giveTodaysRecords;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.cynerix.goup.manager.ActivityManager;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.guoan.R;

import no.nordicsemi.android.nrftoolbox.proximity.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** Sync pressed with the band in range. */
	static void sync(Host host, Activity tab) {
		// The click must come first: it starts the scan, and bandInRange reaches only the scan
		// callbacks registered when it runs.
		tab.findViewById(R.id.syncButton).performClick();
		host.bandInRange();
	}

	@Test
	public void syncFromHomeFillsTheDashboard() {
		Host host = new Host();
		User user = host.addUser("Ann", true);
		Settings settings = Session.getInstance().settings;
		// Three days back, shown as yyyy-MM-dd until the sync replaces it with TODAY.
		settings.lastSyncDate = AndUtils.getDateOffsetDay(new Date(), -3, TimeZone.getDefault());
		SettingsManager.getInstance().save(settings, user);
		giveTodaysRecords();
		StandInBand.batteryLevel = 77;
		Activity tab = host.start();
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(settings.lastSyncDate), host.text(R.id.lastSyncDateTextView));

		sync(host, tab);
		assertEquals("1", host.query("SELECT COUNT(*) FROM activity WHERE user_id = " + user.userID));
		assertEquals("2", host.query("SELECT COUNT(*) FROM activity_detail"));
		assertEquals("1", host.query("SELECT COUNT(*) FROM sleep WHERE user_id = " + user.userID));
		assertEquals("1", host.query("SELECT COUNT(*) FROM run WHERE user_id = " + user.userID));
		assertEquals(AndUtils.getNormalizedDate(new Date(), TimeZone.getDefault()),
				AndUtils.getNormalizedDate(SettingsManager.getInstance().loadSettings(user).lastSyncDate, TimeZone.getDefault()));
		assertEquals("M13-1521", DeviceInfoManager.getInstance().loadDeviceInfo(user).bleVersion);
		// Parallel arrays, shown[i] read from ids[i]: 987 m shows as 0.99 km, the two-hour sleep
		// as 2:00 and the battery level set above as 77%.
		String[] shown = { "321", "1,234", "0.99", "12%", "2:00", "22%", "77%", "TODAY" };
		int[] ids = { R.id.caroris, R.id.T_step, R.id.T_dist, R.id.percentageTextView, R.id.T_HR, R.id.T_PS, R.id.batteryValue, R.id.lastSyncDateTextView };
		for (int i = 0; i < ids.length; i++)
			assertEquals(shown[i], host.text(ids[i]));
		AnimationDrawable ring = (AnimationDrawable) ((ImageView) tab.findViewById(R.id.circle)).getDrawable();
		// Frame 1 of the ring animation is built from circle_12, matching the 12% shown.
		assertEquals(R.drawable.circle_12, shadowOf(ring.getFrame(1)).getCreatedFromResId());
		float density = tab.getResources().getDisplayMetrics().density;
		host.wait(1); // the sleep bar follows on the next second's refresh
		// Integer steps: 180 × 2 / 12 = 30 before the density multiply, so density 1.5 gives 45
		// px.
		assertEquals((int) (180 * 2 / 12 * density), tab.findViewById(R.id.progressBarImageView).getLayoutParams().height);
		View label = tab.findViewById(R.id.T_HR), bar = (View) label.getParent();
		assertTrue(label.getTop() >= bar.getPaddingTop() && label.getBottom() <= bar.getHeight() - bar.getPaddingBottom());
	}

	@Test
	public void syncFailuresShowTheirAlerts() {
		Host host = new Host();
		host.addUser("Ann", true);
		Activity tab = host.start();
		// With Bluetooth off the alert comes straight from the click, with no looper run.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		tab.findViewById(R.id.syncButton).performClick();
		assertEquals(tab.getString(R.string.turn_on_bluetooth_alert), alertMessage());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		tab.findViewById(R.id.syncButton).performClick();
		// The band is never put in range, so ten seconds pass with no advertisement and the
		// not-found alert shows.
		host.wait(10);
		assertEquals(tab.getString(R.string.device_not_found), alertMessage());
	}

	@Test
	public void choosingTheBandOfAStoredUserSwitchesToThatUser() {
		Host host = new Host();
		User bob = host.addUser("Bob", true);
		// Ann, added last, is the session user; Bob owns the band.
		User ann = host.addUser("Ann", false);
		giveTodaysRecords();
		Activity tab = host.start();
		sync(host, tab);
		// Choosing the band Bob owns makes Bob the session user and syncs into his rows.
		host.chooseTheNewBand();
		assertEquals(bob.userID, Session.getInstance().user.userID);
		assertEquals("1", host.query("SELECT COUNT(*) FROM activity WHERE user_id = " + bob.userID));
		assertEquals("1,234", host.text(R.id.T_step));

		// Ann takes the phone back while it is still linked to Bob's band, and the sync is over.
		Session.getInstance().setPreferenceUserID(ann.userID);
		// Reloading after setting the preference makes Ann the session user again.
		Session.getInstance().loadUser();
		tab.findViewById(R.id.syncButton).performClick();
		host.idle(); // the link to Bob's band drops, then the search starts
		host.bandInRange();
		host.chooseTheNewBand();
		// Even with a link still up to Bob's band, choosing it again returns to Bob.
		assertEquals(bob.userID, Session.getInstance().user.userID);
	}

	@Test
	public void upgradingToANewBandClearsTheUsersDataWhenAsked() {
		Host host = new Host();
		User ann = host.addUser("Ann", false);
		// An older day stored for Ann before the sync; the clear must remove it, leaving only
		// today's synced row.
		ActivityManager.getInstance().parse(dayHeader(-3, 500, 400, 30));
		giveTodaysRecords();
		Activity tab = host.start();
		sync(host, tab);
		host.chooseTheNewBand();
		host.answer(AlertDialog.BUTTON_NEGATIVE); // no new user
		host.ok(); // upgrade
		host.ok(); // clear first
		assertEquals(ann.userID, DeviceInfoManager.getInstance().getUserByDeviceID(StandInBand.address).userID);
		assertEquals("1", host.query("SELECT COUNT(*) FROM activity WHERE user_id = " + ann.userID));
		assertEquals("1,234", host.text(R.id.T_step));
	}
}
