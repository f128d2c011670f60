package com.cynerix.goup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.service.WeatherService;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.standin.StandInServer;

import no.nordicsemi.android.nrftoolbox.proximity.ProximityService;
import no.nordicsemi.android.nrftoolbox.proximity.StandInBand;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part around the app under Robolectric: it builds each activity the app starts, runs the
 * services it starts, binds the services it binds to the real classes, turns Bluetooth on, gives the
 * phone GPS (so the weather service listens for locations) and puts the stand-in band in range. Tests
 * and the start example share it, with the helpers they have in common.
 */
public class Host {
	/**
	 * Class names under com.cynerix.goup; each needs a static field named instance, or
	 * resetSingletons throws.
	 */
	private static final String[] SINGLETONS = { "manager.Session", "manager.ActivityManager", "manager.SleepManager",
			"manager.RunManager", "manager.UserManager", "manager.SettingsManager", "manager.DeviceManager",
			"manager.DeviceInfoManager", "manager.ConnectionManager", "manager.GuoanManager",
			"manager.HostLocationManager", "profile.ProfileFactory", "db.GoUpDB" };

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Activity> activities = new ArrayList<>();
	public final List<Intent> services = new ArrayList<>();
	/** Every activity intent the app started, its own screens and others' (browser, chooser, launcher) alike. */
	public final List<Intent> started = new ArrayList<>();
	/** Run the started CallMonitorService and WeatherService too (the start example does). */
	public boolean runServices;
	/** The services run so far, to be destroyed as the system would. */
	public final List<ServiceController<? extends Service>> running = new ArrayList<>();
	/**
	 * The one ProximityService; intents started for it are delivered to this instance and never to
	 * a new one.
	 */
	public final ProximityService proximity;

	public Host() {
		// Singletons are cleared before the services below are built, so the services never meet
		// an earlier test's instances.
		resetSingletons();
		StandInBand.reset();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		// ProximityService and BLEService run onCreate before binding; WeatherService is bound
		// without it.
		proximity = Robolectric.buildService(ProximityService.class).create().get();
		bind(ProximityService.class, proximity);
		bind(WeatherService.class, Robolectric.buildService(WeatherService.class).get());
		bind(BLEService.class, Robolectric.buildService(BLEService.class).create().get());
	}

	private void bind(Class<? extends Service> cls, Service service) {
		// bindService for an intent to cls then gets this instance's binder, so the app talks to
		// these objects.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), new ComponentName(app, cls), service.onBind(null));
	}

	/** The app's singletons (and the local broadcasts) outlive a test inside a sandbox: each host starts from none. */
	static void resetSingletons() {
		try {
			for (String name : SINGLETONS) {
				Field field = Class.forName("com.cynerix.goup." + name).getDeclaredField("instance");
				field.setAccessible(true);
				// The database is closed before its instance is dropped, so its connection does
				// not outlive the test.
				if (field.get(null) instanceof GoUpDB)
					((GoUpDB) field.get(null)).close();
				field.set(null, null);
			}
			// Receivers of an earlier test's DeviceManager would still hear the band.
			Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
			broadcasts.setAccessible(true);
			broadcasts.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the app as the launcher would and runs what it starts. */
	public Activity start() {
		// setup() takes the activity through create, start and resume before the posted work runs.
		activities.add(Robolectric.buildActivity(com.cynerix.goup.activity.StartActivity.class).setup().get());
		idle();
		return top();
	}

	public Activity top() {
		// Activities are never taken off the list, so this is the newest one built, finished or
		// not.
		return activities.get(activities.size() - 1);
	}

	/** Runs the posted work, then builds the activities and runs the services the app started, until none is left. */
	public void idle() {
		// Work run in a pass may start more services or activities, so passes repeat until one
		// finds nothing.
		boolean more = true;
		while (more) {
			shadowOf(Looper.getMainLooper()).idle();
			more = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				more = true;
				services.add(intent);
				String cls = intent.getComponent().getClassName();
				// ProximityService always goes to the shared instance; BLEService is only ever
				// bound, never started here; the rest run only when runServices is set.
				if (cls.equals(ProximityService.class.getName()))
					proximity.onStartCommand(intent, 0, 1);
				else if (runServices && !cls.equals(BLEService.class.getName()))
					runService(intent);
			}
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				started.add(intent);
				// Implicit intents and those of other packages are only recorded in started.
				if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
					more = true;
					activities.add(build(intent));
				}
			}
		}
	}

	/** Lets the given time pass on the main looper (timeouts, polls), running what the app starts meanwhile. */
	public void wait(int seconds) {
		// Delayed tasks come due as the looper's clock moves forward.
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
			// Each service is created and then given one start command, with flags 0 and start id
			// 1.
			running.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Delivers the stand-in band's advertisement to the app's LE scan callbacks. */
	public void bandInRange() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(StandInBand.address);
		shadowOf(device).setName(StandInBand.name);
		// Iterates over a copy, since a callback that stops the scan may change the registered
		// set.
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
			callback.onLeScan(device, -40, StandInBand.scanRecord());
		idle();
	}

	/**
	 * A user (170 cm, 70 kg, male, default settings) stored as sign-up stores one, owning the stand-in
	 * band if ownsBand, and loaded as the session's user. Callers change its settings after, through
	 * Session.getInstance().settings and SettingsManager.save.
	 */
	public User addUser(String firstName, boolean ownsBand) {
		// The session is set up before any manager is used.
		Session.getInstance().setUp(app);
		User user = new User(firstName, "Lee", firstName + "@example.com", "", AndUtils.getDateByInt(1990, 1, 1, null), 30,
				70, 170, User.Gender.MALE, "");
		user.userID = UserManager.getInstance().addUser(user);
		Settings settings = new Settings();
		settings.dateFormat = Settings.DateFormat.FORMAT_MMDD;
		SettingsManager.getInstance().addSettings(settings, user);
		SettingsManager.getInstance().addCalibration(user);
		if (ownsBand)
			DeviceInfoManager.getInstance().updateDeviceInfo(new DeviceInfo(StandInBand.address, StandInBand.name,
					StandInBand.model, StandInBand.version, null, "0102030405"), user);
		// The user is stored as the preferred one and then loaded into the session.
		Session.getInstance().setPreferenceUserID(user.userID);
		Session.getInstance().loadUser();
		return user;
	}

	/** The phone's network location moves to the given place. */
	public void locate(double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	/** Clicks a view of the top activity (a row, a menu button) and lets the app run; gives that activity. */
	public Activity click(int id) {
		Activity activity = top();
		activity.findViewById(id).performClick();
		idle();
		return activity;
	}

	/** The text of a TextView of the top activity. */
	public String text(int id) {
		return text(top().getWindow().getDecorView(), id);
	}

	/** The text of a TextView inside view. */
	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The alert shown last. */
	public static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The message of the alert shown last. */
	public static String alertMessage() {
		return shadowOf(alert()).getMessage().toString();
	}

	/** Answers the alert shown last with the given button and lets the app run. */
	public void answer(int button) {
		alert().getButton(button).performClick();
		idle();
	}

	/** Says OK to the alert shown last. */
	public void ok() {
		answer(AlertDialog.BUTTON_POSITIVE);
	}

	/** Types text into the last alert's own view, an EditText, and says OK. */
	public void enter(String text) {
		((EditText) shadowOf(alert()).getView()).setText(text);
		ok();
	}

	/** After a sync found a band no user owns: "new device found" → yes → the band in the list. */
	public void chooseTheNewBand() {
		// Gives the new-device alert 3 s to appear before it is answered.
		wait(3);
		ok();
		shadowOf(alert()).clickOnItem(0);
		idle();
	}

	/** The frame the app wrote to the stand-in band last. */
	public static byte[] lastWritten() {
		// Throws if nothing has been written to the band yet.
		return StandInBand.written.get(StandInBand.written.size() - 1);
	}

	public SQLiteDatabase db() {
		return GoUpDB.getInstance(null).getWritableDatabase();
	}

	/** The first row a query gives, its columns joined by spaces. */
	public String query(String sql) {
		try (Cursor cursor = db().rawQuery(sql, null)) {
			// COUNT and group_concat always give one row; a query giving no row fails at
			// getString.
			cursor.moveToFirst();
			String row = "";
			for (int i = 0; i < cursor.getColumnCount(); i++)
				row += (i == 0 ? "" : " ") + cursor.getString(i);
			return row;
		}
	}

	/** Lets the background work (fetches, the app's threads) finish and its results reach the main looper. */
	public static void until(BooleanSupplier done) {
		// Up to 1000 polls 10 ms apart, about 10 s, before the assertion fails.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The stand-in web server around each test of a class holding it as a {@code @Rule}. */
	public static class Server extends ExternalResource {
		public StandInServer server;

		@Override
		protected void before() throws IOException {
			// A new server for each test, stopped after it.
			server = new StandInServer().start();
		}

		@Override
		protected void after() {
			server.stop();
		}
	}
}
