package com.cynerix.goup.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's single SQLite database. It is built once with the application context of the first
 * caller; later getInstance arguments (often null) are ignored. Dates are stored as
 * AndUtils.stringFromDate text, enums as ordinals, booleans as 0/1 and durations in seconds.
 */
public class GoUpDB extends SQLiteOpenHelper {

	public static final String TAG = "GoUpDB";
	private static final String DATABASE_NAME = "goup.db";
	/**
	 * Raising this runs onUpgrade, which drops every table and its data.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Must list every table onCreate makes, because clearDatabase and onUpgrade act only on the
	 * ones named here.
	 */
	private static final String[] TABLES = { "user", "settings", "calibration", "device", "activity",
			"activity_detail", "sleep", "run" };
	private static GoUpDB instance;

	/**
	 * Synchronized so that two threads cannot each build a helper.
	 */
	public static synchronized GoUpDB getInstance(Context context) {
		if (instance == null) {
			// The first call must pass a non-null context; the application context keeps no
			// activity alive.
			instance = new GoUpDB(context.getApplicationContext());
		}
		return instance;
	}

	private GoUpDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Opens the database, creating it on first use; calling it again does nothing more.
	 */
	public void setUp() {
		getWritableDatabase();
	}

	/**
	 * Deletes every row of every table and keeps the schema.
	 */
	public void clearDatabase() {
		SQLiteDatabase db = getWritableDatabase();
		for (String table : TABLES) {
			// The AUTOINCREMENT counters are kept, so new ids go on after the highest id deleted.
			db.execSQL("DELETE FROM " + table);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// With AUTOINCREMENT, a user_id is never reused, even after its row is deleted.
		db.execSQL("CREATE TABLE user (user_id INTEGER PRIMARY KEY AUTOINCREMENT, first_name TEXT, last_name TEXT, gender INTEGER, "
				+ "date_of_birth TEXT, email TEXT, password TEXT, weight INTEGER, height INTEGER, age INTEGER, picture_path TEXT)");
		// no uniqueness on user_id in settings, calibration and device: the managers allow duplicates
		db.execSQL("CREATE TABLE settings (user_id INTEGER, time_format INTEGER, distance_unit INTEGER, weight_unit INTEGER, "
				+ "last_sync_time TEXT, time_to_bed INTEGER, wake_up_time INTEGER, goal_sleep INTEGER, goal_steps INTEGER, "
				+ "goal_calories INTEGER, window INTEGER, sleep_auto INTEGER, display INTEGER, alarm_on INTEGER, idle_time INTEGER, "
				+ "idle_time_on INTEGER, goal_exercise_time INTEGER, vibration_on INTEGER, date_format INTEGER, goal_distance INTEGER, "
				+ "hourly_alert_on INTEGER, phone_alert_start_time INTEGER, phone_alert_end_time INTEGER, height_unit INTEGER, "
				+ "location INTEGER)");
		db.execSQL("CREATE TABLE calibration (user_id INTEGER, walk_stride INTEGER, run_stride INTEGER)");
		// user_id holds '' after an unlink
		db.execSQL("CREATE TABLE device (device_id TEXT, name TEXT, model TEXT, version INTEGER, date TEXT, serial_no TEXT, "
				+ "battery_level INTEGER, user_id INTEGER, ble_version TEXT)");
		// activity_detail rows point at activity_id and are keyed with hour, so an activity has at
		// most one row per hour.
		db.execSQL("CREATE TABLE activity (activity_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, step INTEGER, distance INTEGER, "
				+ "calories INTEGER, active_time INTEGER, no_active_time INTEGER, user_id INTEGER)");
		// no user_id here: ActivityManager joins with activity on an unqualified user_id
		db.execSQL("CREATE TABLE activity_detail (activity_id INTEGER, step INTEGER, distance INTEGER, calories INTEGER, "
				+ "hour INTEGER, PRIMARY KEY (activity_id, hour))");
		db.execSQL("CREATE TABLE sleep (sleep_id INTEGER PRIMARY KEY AUTOINCREMENT, start_time TEXT, end_time TEXT, "
				+ "sequence_no INTEGER, no_of_data INTEGER, no_of_daily INTEGER, sleep_time INTEGER, deep_sleep_time INTEGER, "
				+ "light_sleep_time INTEGER, wake_up_time INTEGER, sleep_target INTEGER, record TEXT, user_id INTEGER)");
		db.execSQL("CREATE TABLE run (run_id INTEGER PRIMARY KEY AUTOINCREMENT, start_time TEXT, end_time TEXT, "
				+ "sequence_no INTEGER, no_of_data INTEGER, distance INTEGER, exercise_time INTEGER, calories INTEGER, "
				+ "steps INTEGER, pace REAL, speed REAL, record TEXT, user_id INTEGER)");
	}

	/**
	 * Stored data is dropped and the schema built again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : TABLES) {
			// IF EXISTS lets this run even when a listed table was never created.
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		// SQLiteOpenHelper runs onUpgrade inside a transaction, so if the rebuild fails, the old
		// tables stay.
		onCreate(db);
	}
}
