// Stand-in for the nRF Toolbox ProximityService (Nordic Semiconductor): the link between the phone
// and the band, with the binder and the local broadcasts the app uses. The band itself is
// StandInBand, next to this file.
package no.nordicsemi.android.nrftoolbox.proximity;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Connects to the band at the address given in EXTRA_DEVICE_ADDRESS, writes frames to it and
 * reports the band's answers as local broadcasts, always posted to the main looper.
 */
public class ProximityService extends Service {
	private static final String PREFIX = "no.nordicsemi.android.nrftoolbox.proximity.";
	public static final String EXTRA_DEVICE_ADDRESS = PREFIX + "EXTRA_DEVICE_ADDRESS";
	public static final String BROADCAST_CONNECTION_STATE = PREFIX + "BROADCAST_CONNECTION_STATE";
	public static final String EXTRA_CONNECTION_STATE = PREFIX + "EXTRA_CONNECTION_STATE";
	public static final String BROADCAST_SERVICES_DISCOVERED = PREFIX + "BROADCAST_SERVICES_DISCOVERED";
	public static final String BROADCAST_BATTERY_LEVEL = PREFIX + "BROADCAST_BATTERY_LEVEL";
	public static final String EXTRA_BATTERY_LEVEL = PREFIX + "EXTRA_BATTERY_LEVEL";
	public static final String BROADCAST_NORMAL_COMM_READ = "com.cynerix.BROADCAST_NORMAL_COMM_READ";
	public static final String EXTRA_NORMAL_COMM_READ = "com.cynerix.EXTRA_NORMAL_COMM_READ";
	public static final String BROADCAST_MODEL_NO_READ = "com.cynerix.BROADCAST_MODEL_NO_READ";
	public static final String EXTRA_MODEL_NO_READ = "com.cynerix.EXTRA_MODEL_NO_READ";
	public static final String BROADCAST_ALERT_LEVEL = "com.cynerix.proximity.BROADCAST_ALERT_LEVEL";
	public static final String EXTRA_ALERT_LEVEL = "no.national.proximity.EXTRA_ALERT_LEVEL";

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ProximityBinder binder = new ProximityBinder();
	private String address;
	private boolean connected;
	private String findMeString;
	private Ringtone ringtone;
	/** True while the phone's find-me alert rings. */
	public boolean alerting;

	public class ProximityBinder extends Binder {
		public void setFindMeString(String text) {
			findMeString = text;
		}

		public boolean isConnected() {
			return connected;
		}

		public boolean isConnected(BluetoothDevice device) {
			return connected && device.getAddress().equals(address);
		}

		public void disconnect() {
			dropLink();
		}

		public void readBatteryLevel() {
			if (connected)
				broadcast(new Intent(BROADCAST_BATTERY_LEVEL).putExtra(EXTRA_BATTERY_LEVEL, StandInBand.batteryLevel));
		}

		/** Writes one frame to the band; whatever it answers comes back as broadcasts. */
		public void sendTelephone(byte[] frame) {
			if (connected)
				StandInBand.write(frame);
		}

		public void showAlert() {
			if (ringtone == null)
				ringtone = RingtoneManager.getRingtone(ProximityService.this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
			if (ringtone != null)
				ringtone.play();
			alerting = true;
		}

		public void stopAlert() {
			if (ringtone != null)
				ringtone.stop();
			alerting = false;
		}

		public boolean hasDeviceInfoService() {
			return connected;
		}

		public void getDeviceInfo() {
			if (connected)
				broadcast(new Intent(BROADCAST_MODEL_NO_READ).putExtra(EXTRA_MODEL_NO_READ, StandInBand.model));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		connect(intent);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		connect(intent);
		return binder;
	}

	/** Connects when the intent names the band's address and no link is up yet. */
	private void connect(Intent intent) {
		String target = intent == null ? null : intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
		// No Bluetooth link is made. Only StandInBand's address connects, at once, and services
		// are reported found straight after. nRF Toolbox's service opens a GATT connection and
		// waits for its callbacks.
		if (connected || target == null || !target.equalsIgnoreCase(StandInBand.address))
			return;
		address = target;
		connected = true;
		StandInBand.link = this;
		broadcast(new Intent(BROADCAST_CONNECTION_STATE).putExtra(EXTRA_CONNECTION_STATE, 1).putExtra(EXTRA_DEVICE_ADDRESS, address));
		broadcast(new Intent(BROADCAST_SERVICES_DISCOVERED));
	}

	/** Ends the link and reports CONNECTION_STATE 0. */
	void dropLink() {
		connected = false;
		if (StandInBand.link == this)
			StandInBand.link = null;
		broadcast(new Intent(BROADCAST_CONNECTION_STATE).putExtra(EXTRA_CONNECTION_STATE, 0));
	}

	/** A notification from the band's read characteristic. */
	void notifyFrame(byte[] frame) {
		broadcast(new Intent(BROADCAST_NORMAL_COMM_READ).putExtra(EXTRA_NORMAL_COMM_READ, frame));
	}

	/** A write to the phone's alert level by the band. */
	void notifyAlertLevel(int level) {
		broadcast(new Intent(BROADCAST_ALERT_LEVEL).putExtra(EXTRA_ALERT_LEVEL, level));
	}

	private void broadcast(final Intent intent) {
		mainHandler.post(() -> LocalBroadcastManager.getInstance(this).sendBroadcast(intent));
	}
}
