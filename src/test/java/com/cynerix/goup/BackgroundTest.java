package com.cynerix.goup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.guoan.R;
import com.cynerix.standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.TimeZone;

import no.nordicsemi.android.nrftoolbox.proximity.StandInBand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The services the app starts: calls, SMS, weather, the connection poll, find-me and the idle link. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private final TimeZone zone = TimeZone.getDefault();
	private StandInServer server;
	private Host host;

	@Before
	public void setUp() throws Exception {
		server = new StandInServer().start();
	}

	@After
	public void tearDown() {
		server.stop();
		TimeZone.setDefault(zone);
	}

	/** Contacts: "5550001" is John Smith, "5550003" a name in Chinese; other numbers are unknown. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			String number = uri.getLastPathSegment();
			if (number.equals("5550001") || number.equals("5550003"))
				cursor.addRow(new Object[] { number.equals("5550001") ? "John Smith" : "王伟" });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * A user who owns the stand-in band (named bandName, firmware version) starts the app with its
	 * services running; the band comes in range and the connection poll links it.
	 */
	private void startOwner(String bandName, int version) {
		host = new Host();
		StandInBand.name = bandName;
		StandInBand.version = version;
		StandInBand.model = "M13-1666";
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Session.getInstance().setUp(host.app);
		User user = new User("Ann", "Lee", "ann@example.org", "", new Date(0), 30, 60, 165, User.Gender.FEMALE, "");
		user.userID = UserManager.getInstance().addUser(user);
		Settings settings = new Settings();
		settings.dateFormat = Settings.DateFormat.values()[0];
		SettingsManager.getInstance().addSettings(settings, user);
		SettingsManager.getInstance().addCalibration(user);
		DeviceInfoManager.getInstance().updateDeviceInfo(new DeviceInfo(StandInBand.address, bandName, StandInBand.model, version, new Date(), "1-2-3-4-5"), user);
		Session.getInstance().setPreferenceUserID(user.userID);
		host.runServices = true;
		host.start();
		assertFalse(ConnectionManager.getInstance().isCurrentDeivceConnected());
		host.bandInRange();
		host.wait(1);
		assertTrue(ConnectionManager.getInstance().isCurrentDeivceConnected());
		StandInBand.written.clear();
	}

	/** The home screen's sync, from its sync button to its end. */
	private void homeSync() {
		host.top().findViewById(R.id.syncButton).performClick();
		FeedsTest.until(() -> {
			host.idle();
			return Session.getInstance().connectionHost == Session.ConnectionHost.UNKNOWN;
		});
	}

	/** The one 20-byte frame a short text makes: head, length, the text, zeros, tail. */
	private static byte[] frame(int head, int tail, String text) {
		byte[] frame = new byte[20];
		frame[0] = (byte) head;
		frame[1] = (byte) text.length();
		System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, frame, 2, text.length());
		frame[19] = (byte) tail;
		return frame;
	}

	private static byte[] weather(int code, int temperature) {
		byte[] frame = new byte[20];
		frame[0] = (byte) 0xD5;
		frame[1] = (byte) code;
		frame[2] = (byte) temperature;
		frame[19] = (byte) 0xD4;
		return frame;
	}

	private static byte[] lastWritten() {
		return StandInBand.written.get(StandInBand.written.size() - 1);
	}

	private void ring(String number) {
		TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		host.idle();
	}

	/** An SMS_RECEIVED broadcast with one SMS-DELIVER PDU (sender in semi-octets, UCS-2 body). */
	private void sms(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0);
		pdu.write(0x04);
		pdu.write(from.length());
		pdu.write(0x81);
		for (int i = 0; i < from.length(); i += 2)
			pdu.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4 | (from.charAt(i) - '0'));
		pdu.write(0);
		pdu.write(0x08);
		pdu.write(new byte[] { 0x41, 0x30, 0x10, 0x21, 0x00, 0x00, 0x00 }, 0, 7);
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(text.length);
		pdu.write(text, 0, text.length);
		host.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu.toByteArray() }));
		host.idle();
	}

	/** Sets the phone's time zone so that its wall clock (which the app reads) shows hour:minute now. */
	private static void clockAt(int hour, int minute) throws InterruptedException {
		if (System.currentTimeMillis() / 1000 % 60 >= 55)
			Thread.sleep(6000);
		long offset = ((hour * 60 + minute - System.currentTimeMillis() / 60000 % 1440) % 1440 + 1440) % 1440;
		offset = offset > 720 ? offset - 1440 : offset;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
	}

	private void locate(double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		host.idle();
	}

	@Test
	public void ringingCallSendsTheCallersName() {
		startOwner("Smart Gear", 157);
		ring("5550001");
		assertArrayEquals(frame(0xB5, 0xB4, "JOHN SMITH"), lastWritten());
		ring("5550002");
		assertArrayEquals(frame(0xB5, 0xB4, "5550002"), lastWritten());
	}

	@Test
	public void smsSendsSenderAndBody() {
		startOwner("Smart Gear", 157);
		sms("5550002", "Hi there");
		assertArrayEquals(frame(0xA5, 0xA4, "5550002:HI THERE"), lastWritten());
	}

	@Test
	public void nonAsciiCallerOrMessageIsSentAsAPlainLabel() {
		startOwner("Smart Gear", 157);
		ring("5550003");
		assertArrayEquals(frame(0xB5, 0xB4, "INCOMING CALL"), lastWritten());
		sms("5550002", "你好");
		assertArrayEquals(frame(0xA5, 0xA4, "INCOMING MESSAGE"), lastWritten());
	}

	@Test
	public void pollSyncsTheBandAtASyncHourAndBluetoothOffDropsIt() throws Exception {
		startOwner("Smart Gear", 157);
		clockAt(9, 0);
		host.wait(30);
		assertTrue(StandInBand.written.isEmpty());
		clockAt(8, 0);
		host.wait(30);
		assertEquals(3, StandInBand.written.size());
		assertEquals("DAILY", new String(StandInBand.written.get(0), 0, 5, StandardCharsets.US_ASCII));
		assertEquals("SLEEP", new String(StandInBand.written.get(1), 0, 5, StandardCharsets.US_ASCII));
		assertEquals("RUN", new String(StandInBand.written.get(2), 0, 3, StandardCharsets.US_ASCII));
		assertNotNull(Session.getInstance().settings.lastSyncDate);
		host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		host.idle();
		assertFalse(DeviceManager.getInstance().isConnected());
	}

	@Test
	public void weatherOfTheNearestPlaceOnTheHourAndAfterTheHomeSync() throws Exception {
		startOwner("Smart Gear", 157);
		locate(45.7, 126.6);
		clockAt(10, 0);
		host.wait(60);
		FeedsTest.until(() -> !StandInBand.written.isEmpty());
		assertArrayEquals(weather(7, -7), lastWritten());
		locate(39.95, 116.3);
		StandInBand.written.clear();
		homeSync();
		FeedsTest.until(() -> lastWritten()[0] == (byte) 0xD5);
		assertArrayEquals(weather(2, 12), lastWritten());
	}

	@Test
	public void smartGearWithTheWeatherBugGetsNoFrostAndKeepsItsLink() throws Exception {
		startOwner("Smart Gear", 150);
		locate(45.7, 126.6);
		homeSync();
		FeedsTest.until(() -> lastWritten()[0] == (byte) 0xD5);
		assertArrayEquals(weather(7, 0), lastWritten());
		Session.getInstance().lastTouchTime = new Date(System.currentTimeMillis() - 2 * 60 * 1000);
		host.wait(130);
		assertTrue(DeviceManager.getInstance().isConnected());
	}

	@Test
	public void findFramesAndAlertLevelStartAndStopTheAlert() {
		startOwner("Smart Gear", 157);
		StandInBand.sendFind(true);
		host.idle();
		assertTrue(host.proximity.alerting);
		StandInBand.sendFind(false);
		host.idle();
		assertFalse(host.proximity.alerting);

		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		StandInBand.sendAlertLevel(2);
		host.idle();
		assertNotNull(shadowOf(notifications).getNotification(1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		notifications.cancelAll();
		host.wait(5);
		assertNotNull(shadowOf(notifications).getNotification(1));
		StandInBand.sendAlertLevel(1);
		host.idle();
		notifications.cancelAll();
		host.wait(10);
		assertNull(shadowOf(notifications).getNotification(1));

		StandInBand.sendAlertLevel(2);
		host.idle();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		notifications.cancelAll();
		host.wait(10);
		assertNull(shadowOf(notifications).getNotification(1));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void idleLinkClosesTwoMinutesAfterTheLastTouch() {
		startOwner("Fit Gear", 60);
		homeSync();
		// The app reads the JDK's wall clock, which the looper's time doesn't move: the last touch
		// is put two minutes back.
		Session.getInstance().lastTouchTime = new Date(System.currentTimeMillis() - 2 * 60 * 1000);
		StandInBand.written.clear();
		host.wait(119);
		assertTrue(DeviceManager.getInstance().isConnected());
		host.wait(2);
		assertEquals("END", new String(lastWritten(), 0, 3, StandardCharsets.US_ASCII));
		assertFalse(DeviceManager.getInstance().isConnected());
	}
}
