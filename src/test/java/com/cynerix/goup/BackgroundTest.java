/*
 * Starts the app with its services running and a linked band, raises phone events through
 * Robolectric shadows and broadcasts, and checks the frames the band receives. startOwner brings
 * each test to a connected band with an empty write log; clockAt moves the wall clock by changing
 * the default time zone, and host.wait advances the looper. The default time zone and locale that
 * tests change are put back by tearDown.
 */
package com.cynerix.goup;

import static com.cynerix.goup.Host.lastWritten;
import static com.cynerix.goup.Host.until;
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
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.guoan.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import media.StandInProvider;

import no.nordicsemi.android.nrftoolbox.proximity.StandInBand;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The services the app starts: calls, SMS, weather, the connection poll, find-me and the idle link. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	/**
	 * Saved when the test object is built so tearDown can restore the default time zone and locale
	 * that clockAt and the German-locale test replace.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private final Locale locale = Locale.getDefault();
	@Rule
	public final Host.Server server = new Host.Server();
	private Host host;

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		Locale.setDefault(locale);
	}

	/** Contacts: "5550001" is John Smith, "5550003" a name in Chinese; other numbers are unknown. */
	public static class Contacts extends StandInProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Columns follow the caller's projection; an unknown number gets an empty cursor, and
			// the app then sends the raw digits.
			MatrixCursor cursor = new MatrixCursor(projection);
			String number = uri.getLastPathSegment();
			if (number.equals("5550001") || number.equals("5550003"))
				cursor.addRow(new Object[] { number.equals("5550001") ? "John Smith" : "王伟" });
			return cursor;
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
		// Registers Contacts under the contacts authority, so the app's caller lookups read from
		// it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		host.addUser("Ann", true);
		host.runServices = true;
		host.start();
		// Starting alone does not link the band; it links only after coming into range and one
		// second of looper time.
		assertFalse(ConnectionManager.getInstance().isCurrentDeviceConnected());
		host.bandInRange();
		host.wait(1);
		assertTrue(ConnectionManager.getInstance().isCurrentDeviceConnected());
		// Cleared so lastWritten and size checks in each test see only frames written after
		// linking.
		StandInBand.written.clear();
	}

	/** The home screen's sync, from its sync button to its end. */
	private void homeSync() {
		host.top().findViewById(R.id.syncButton).performClick();
		// Runs the looper until the session's connection host falls back to UNKNOWN, which marks
		// the end of the sync.
		until(() -> {
			host.idle();
			return Session.getInstance().connectionHost == Session.ConnectionHost.UNKNOWN;
		});
	}

	/** The one 20-byte frame a short text makes: head, length, the text, zeros, tail. */
	private static byte[] frame(int head, int tail, String text) {
		byte[] frame = Records.frame(tail, 0, head, text.length());
		// The ASCII text overwrites the frame from index 2, after the head and length bytes.
		System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, frame, 2, text.length());
		return frame;
	}

	private static byte[] weather(int code, int temperature) {
		return Records.frame(0xD4, 0, 0xD5, code, temperature);
	}

	private void ring(String number) {
		TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow reports a ringing call from this number; idle lets the app's call listener
		// run and write to the band.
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
		// For UCS-2 the user-data length counts bytes: "Hi there" is 8 characters and 16 bytes.
		pdu.write(text.length);
		pdu.write(text, 0, text.length);
		host.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu.toByteArray() }));
		host.idle();
	}

	/** Sets the phone's time zone so that its wall clock (which the app reads) shows hour:minute now. */
	private static void clockAt(int hour, int minute) throws InterruptedException {
		// In the last five seconds of a minute, wait six seconds so the minute cannot roll over
		// between setting the zone and the app reading the clock.
		if (System.currentTimeMillis() / 1000 % 60 >= 55)
			Thread.sleep(6000);
		// Minutes from the current UTC minute of day to the target, taken into 0..1439: at UTC
		// 23:30 (1410) for 8:00 (480), 480 - 1410 = -930, giving 510.
		long offset = ((hour * 60 + minute - System.currentTimeMillis() / 60000 % 1440) % 1440 + 1440) % 1440;
		// Offsets past twelve hours turn negative, keeping the zone within twelve hours of GMT:
		// 510 stays GMT+08:30, while UTC 10:00 to 9:00 gives 1380, then -60, GMT-01:00.
		offset = offset > 720 ? offset - 1440 : offset;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
	}

	@Test
	public void ringingCallSendsTheCallersName() {
		startOwner("Smart Gear", 157);
		ring("5550001");
		// A known contact is sent by name in upper case; an unknown number is sent as its digits.
		assertArrayEquals(frame(0xB5, 0xB4, "JOHN SMITH"), lastWritten());
		ring("5550002");
		assertArrayEquals(frame(0xB5, 0xB4, "5550002"), lastWritten());
	}

	@Test
	public void smsSendsSenderAndBody() {
		startOwner("Smart Gear", 157);
		sms("5550002", "Hi there");
		// Sender and body are joined by a colon, with the body upper-cased.
		assertArrayEquals(frame(0xA5, 0xA4, "5550002:HI THERE"), lastWritten());
	}

	@Test
	public void nonAsciiCallerOrMessageIsSentAsAPlainLabel() {
		startOwner("Smart Gear", 157);
		ring("5550003");
		// A non-ASCII contact name or message body is replaced by fixed labels.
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
		// At 8:00 the poll syncs, writing three frames that begin DAILY, SLEEP and RUN, in that
		// order; at 9:00 it wrote nothing.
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
		host.locate(45.7, 126.6);
		clockAt(10, 0);
		// On the hour, one minute of looper time lets the weather for the place nearest the
		// location be sent.
		host.wait(60);
		until(() -> !StandInBand.written.isEmpty());
		assertArrayEquals(weather(7, -7), lastWritten());
		host.locate(39.95, 116.3);
		StandInBand.written.clear();
		homeSync();
		until(() -> lastWritten()[0] == (byte) 0xD5);
		assertArrayEquals(weather(2, 12), lastWritten());
	}

	@Test
	public void smartGearWithTheWeatherBugGetsNoFrostAndKeepsItsLink() throws Exception {
		startOwner("Smart Gear", 150);
		host.locate(45.7, 126.6);
		Locale.setDefault(Locale.GERMANY); // decimals written with a comma
		homeSync();
		until(() -> lastWritten()[0] == (byte) 0xD5);
		// Firmware 150 gets the same weather code but temperature 0 where firmware 157 got -7.
		assertArrayEquals(weather(7, 0), lastWritten());
		Session.getInstance().lastTouchTime = new Date(System.currentTimeMillis() - 2 * 60 * 1000);
		host.wait(130);
		// With the last touch two minutes back, 130 seconds pass and this band stays linked,
		// unlike the idle close in idleLinkClosesTwoMinutesAfterTheLastTouch.
		assertTrue(DeviceManager.getInstance().isConnected());
	}

	@Test
	public void destroyedServicesNoLongerHearCallsSmsOrBluetoothNorPollOrLocate() throws Exception {
		startOwner("Smart Gear", 157);
		// Once each running service is destroyed, no location listener remains, and calls, SMS,
		// the sync hour and Bluetooth off change nothing.
		for (ServiceController<?> service : host.running)
			service.destroy();
		assertTrue(shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
		ring("5550001");
		sms("5550002", "Hi there");
		clockAt(8, 0); // the poll's sync hour, and the weather's minute
		host.wait(60);
		assertTrue(StandInBand.written.isEmpty());
		host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		host.idle();
		assertTrue(DeviceManager.getInstance().isConnected());
	}

	@Test
	public void findFramesAndAlertLevelStartAndStopTheAlert() {
		startOwner("Smart Gear", 157);
		StandInBand.sendFind(true);
		host.idle();
		// A find frame from the band starts the proximity alert and the opposite frame stops it.
		assertTrue(host.proximity.alerting);
		StandInBand.sendFind(false);
		host.idle();
		assertFalse(host.proximity.alerting);

		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		StandInBand.sendAlertLevel(2);
		host.idle();
		assertNotNull(shadowOf(notifications).getNotification(1));
		AlertDialog dialog = Host.alert();
		assertTrue(dialog.isShowing());
		// Cancelled by hand, the notification is posted again within five seconds while the
		// level-2 alert lasts.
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
		// Still linked after 119 seconds of looper time; within two more seconds the app writes a
		// frame starting END and drops the link.
		host.wait(119);
		assertTrue(DeviceManager.getInstance().isConnected());
		host.wait(2);
		assertEquals("END", new String(lastWritten(), 0, 3, StandardCharsets.US_ASCII));
		assertFalse(DeviceManager.getInstance().isConnected());
	}
}
