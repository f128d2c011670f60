package com.cynerix.goup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.service.WeatherService;

import no.nordicsemi.android.nrftoolbox.proximity.ProximityService;
import no.nordicsemi.android.nrftoolbox.proximity.StandInBand;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part around the app under Robolectric: it builds each activity the app starts, runs the
 * services it starts, binds the services it binds to the real classes, turns Bluetooth on and puts
 * the stand-in band in range. Tests and the start example share it.
 */
public class Host {
	private static final String[] SINGLETONS = { "manager.Session", "manager.ActivityManager", "manager.SleepManager",
			"manager.RunManager", "manager.UserManager", "manager.SettingsManager", "manager.DeviceManager",
			"manager.DeviceInfoManager", "manager.ConnectionManager", "manager.GuoanManager",
			"manager.HostLocationManager", "profile.ProfileFactory", "db.GoUpDB" };

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Activity> activities = new ArrayList<>();
	public final List<Intent> services = new ArrayList<>();
	/** Run the started CallMonitorService and WeatherService too (the start example does). */
	public boolean runServices;
	public final ProximityService proximity;

	public Host() {
		resetSingletons();
		StandInBand.reset();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		proximity = Robolectric.buildService(ProximityService.class).create().get();
		bind(ProximityService.class, proximity);
		bind(WeatherService.class, Robolectric.buildService(WeatherService.class).get());
		bind(BLEService.class, Robolectric.buildService(BLEService.class).create().get());
	}

	private void bind(Class<? extends Service> cls, Service service) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), new ComponentName(app, cls), service.onBind(null));
	}

	/** The app's singletons outlive a test inside a sandbox: each host starts from none. */
	static void resetSingletons() {
		try {
			for (String name : SINGLETONS) {
				Field field = Class.forName("com.cynerix.goup." + name).getDeclaredField("instance");
				field.setAccessible(true);
				if (field.get(null) instanceof GoUpDB)
					((GoUpDB) field.get(null)).close();
				field.set(null, null);
			}
			// so is the support library's LocalBroadcastManager, with the receivers of earlier hosts' DeviceManagers
			Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
			broadcasts.setAccessible(true);
			broadcasts.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the app as the launcher would and runs what it starts. */
	public Activity start() {
		activities.add(Robolectric.buildActivity(com.cynerix.goup.activity.StartActivity.class).setup().get());
		idle();
		return top();
	}

	public Activity top() {
		return activities.get(activities.size() - 1);
	}

	/** Runs the posted work, then builds the activities and runs the services the app started, until none is left. */
	public void idle() {
		boolean more = true;
		while (more) {
			shadowOf(Looper.getMainLooper()).idle();
			more = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				more = true;
				services.add(intent);
				String cls = intent.getComponent().getClassName();
				if (cls.equals(ProximityService.class.getName()))
					proximity.onStartCommand(intent, 0, 1);
				else if (runServices && !cls.equals(BLEService.class.getName()))
					runService(intent);
			}
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				more = true;
				activities.add(build(intent));
			}
		}
	}

	/** Lets the given time pass on the main looper (timeouts, polls), running what the app starts meanwhile. */
	public void wait(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		idle();
	}

	@SuppressWarnings("unchecked")
	private Activity build(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void runService(Intent intent) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Delivers the stand-in band's advertisement to the app's LE scan callbacks. */
	public void bandInRange() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(StandInBand.address);
		shadowOf(device).setName(StandInBand.name);
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
			callback.onLeScan(device, -40, StandInBand.scanRecord());
		idle();
	}

	public SQLiteDatabase db() {
		return GoUpDB.getInstance(null).getWritableDatabase();
	}
}
