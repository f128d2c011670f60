/*
 * Moves user settings between three places: packets from the device, the shared Session objects,
 * and the SQLite tables settings and calibration. parseAllSettingsData and parseStride decode
 * fixed byte offsets from a packet into the Session's Settings, User and Calibration. addSettings
 * and addCalibration insert a row for a user. loadSettings and loadCalibration read that row back,
 * and the two save overloads update it in place, so a row must be inserted before an update can
 * change anything. Every database method gets its handle through GoUpDB using the context field,
 * and logs and swallows SQL failures.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;

public class SettingsManager
{
	/**
	 * Log tag used by most DLog calls in this class.
	 */
	public static final String TAG = "SettingsManager";

	/**
	 * Lazily created single instance returned by getInstance.
	 */
	private static SettingsManager instance;
	/**
	 * Passed to GoUpDB.getInstance by every method that opens the database.
	 */
	private Context context;

	/**
	 * Synchronized so that two threads calling this at the same time cannot each create an
	 * instance.
	 */
	public static synchronized SettingsManager getInstance()
	{
		if (instance == null)
			instance = new SettingsManager();
		return instance;
	}

	public void parseData(byte[] data)
	{
		Settings settings = Session.getInstance().settings;
		
		if (settings != null)
		{
		
			int length = data.length;
		}
	}

	/**
	 * Decodes a full settings packet in two stages: bytes 6 to 34 when the packet has at least 40
	 * bytes, and bytes 40 to 48 when it has at least 60. Each byte is masked with 0xFF so it reads
	 * as 0 to 255 rather than a negative Java byte. Multi-byte numbers are little-endian, low byte
	 * first.
	 */
	public void parseAllSettingsData(byte[] data)
	{
		// Both flags stay false when DeviceManager has no device info, which skips the unit
		// conversion at 168 and the imperial override at 208.
		boolean supportInchLB = false;
		boolean canStoreLB = false;

		DeviceInfo deviceInfo = DeviceManager.getInstance().deviceInfo;
		if (deviceInfo != null)
		{
			supportInchLB = deviceInfo.supportInchLB();
			canStoreLB = deviceInfo.canStoreLB();
		}

		int timeFormatInt;
		int distanceUnitInt;
		int genderInt;
		int deviceAge;
		int height;
		int weight;
		int window;

		int timeHour;
		int timeMin;
		int alarmHour;
		int alarmMin;
		int goalSteps;
		int goalCalories;
		int idleTimeOn;
		int idleTimeHour;
		int idleTimeMin;
		int sleepAuto;
		int alarmOn;
		int vibrationOn;
		int display;

		int dateFormatInt;

		int hourlyAlertOn;
		int startTimeHour;
		int startTimeMin;
		int endTimeHour;
		int endTimeMin;

		int location;

		DLog.e("", "parseAllSettingsData(A)" + data.length);
		DLog.e("", "parseAllSettingsData(A1)" + AndUtils.stringFromBytes(data));
		// A packet shorter than 40 bytes changes nothing in Session. Bytes 0 to 5 and 15 to 19 are
		// not read here.
		if (data.length >= 40)
		{
			DLog.e("", "parseAllSettingsData(B)");
			timeFormatInt = data[6] & 0xFF;
			display = data[7] & 0xFF;
			distanceUnitInt = data[8] & 0xFF;
			genderInt = data[9] & 0xFF;
			deviceAge = data[10] & 0xFF;
			height = data[11] & 0xFF;
			// Two little-endian bytes: data[12]=0x2C and data[13]=0x01 give 0x012C, which is 300.
			weight = ((data[13] & 0xFF) << 8) | (data[12] & 0xFF);
			idleTimeOn = data[14] & 0xFF;

			// Byte 20 packs the on/off flags, one bit each
			int settingsInt = data[20] & 0xFF;
			// With byte 20 = 0xA0 (1010 0000), sleepAuto=1, alarmOn=0, vibrationOn=1 and
			// dateFormat=0. The low four bits are ignored.
			sleepAuto = (settingsInt >> 7) & 0x01;
			alarmOn = (settingsInt >> 6) & 0x01;
			vibrationOn = (settingsInt >> 5) & 0x01;
			dateFormatInt = (settingsInt >> 4) & 0x01;

			timeHour = data[21] & 0xFF;
			timeMin = data[22] & 0xFF;
			alarmHour = data[23] & 0xFF;
			alarmMin = data[24] & 0xFF;
			window = data[25] & 0xFF;

			int sleepGoalHour = data[26] & 0xFF;
			int sleepGoalMin = data[27] & 0xFF;
			// Three little-endian bytes: 0x10, 0x27, 0x00 at bytes 28, 29 and 30 give 0x002710,
			// which is 10000 steps.
			goalSteps = ((data[30] & 0xFF) << 16) | ((data[29] & 0xFF) << 8) | (data[28] & 0xFF);

			goalCalories = ((data[32] & 0xFF) << 8) | (data[31] & 0xFF);

			idleTimeHour = data[33] & 0xFF;
			idleTimeMin = data[34] & 0xFF;

			DLog.e(TAG, "sleep auto : " + sleepAuto);
			DLog.e(TAG, "goal steps : " + goalSteps);
			DLog.e(TAG, "window : " + window);

			Settings settings = Session.getInstance().settings;
			User user = Session.getInstance().user;
			// A missing Session object is replaced by a new one, which is stored back into Session
			// at 178. This is why the second stage can read Session.settings without a null check.
			if (settings == null)
				settings = new Settings();
			if (user == null)
				user = new User();

			settings.display = display;
			// An out-of-range unit byte leaves the previous distanceUnit in place. The time and
			// date formats below instead fall back to FORMAT_12 and FORMAT_MMDD.
			if (distanceUnitInt >= 0 && distanceUnitInt < Settings.DistanceUnit.values().length)
				settings.distanceUnit = Settings.DistanceUnit.values()[distanceUnitInt];
			// Only 0 maps to FEMALE; every other value maps to MALE.
			if (genderInt == 0)
				user.gender = User.Gender.FEMALE;
			else
				user.gender = User.Gender.MALE;
			user.deviceAge = deviceAge;
			user.height = height;
			user.weight = weight;
			// Stores the inverse of the device bit: bit 1 becomes sleepAuto 0, and bit 0 becomes
			// 1.
			if (sleepAuto == 0)
				settings.sleepAuto = 1;
			else
				settings.sleepAuto = 0;
			// Hour and minute become seconds since midnight: 22:30 gives (22*60+30)*60 = 81000.
			// The window byte is minutes, so 30 gives 1800 seconds.
			settings.timeToBed = (timeHour * 60 + timeMin) * 60;
			settings.wakeUpTime = (alarmHour * 60 + alarmMin) * 60;
			settings.window = window * 60;
			settings.goalSleep = (sleepGoalHour * 60 + sleepGoalMin) * 60;
			settings.goalSteps = goalSteps;
			settings.goalCalories = goalCalories;
			settings.idleTime = (idleTimeHour * 60 + idleTimeMin) * 60;
			settings.display = display;
			// alarmOn and vibrationOn are true when their bit is 0. idleTimeOn is true only for a
			// byte of exactly 1.
			settings.alarmOn = (alarmOn == 0);
			settings.idleTimeOn = (idleTimeOn == 1);
			settings.vibrationOn = (vibrationOn == 0);
			Settings.TimeFormat timeFormat = Settings.TimeFormat.FORMAT_12;
			if (timeFormatInt >= 0 && timeFormatInt < Settings.TimeFormat.values().length)
				timeFormat = Settings.TimeFormat.values()[timeFormatInt];
			settings.timeFormat = timeFormat;
			Settings.DateFormat dateFormat = Settings.DateFormat.FORMAT_MMDD;
			if (dateFormatInt >= 0 && dateFormatInt < Settings.DateFormat.values().length)
				dateFormat = Settings.DateFormat.values()[dateFormatInt];
			settings.dateFormat = dateFormat;

			// When the device can store pounds, the unit set is chosen from the distance unit: KM
			// selects UK, and anything else selects US.
			if (canStoreLB)
			{
				if (settings.distanceUnit == Settings.DistanceUnit.KM)
					settings.setUnit(Settings.Unit.UK);
				else
					settings.setUnit(Settings.Unit.US);
			}

			settings.print();

			Session.getInstance().settings = settings;
			Session.getInstance().user = user;
		}

		// Any packet of 60 or more bytes has also passed the 40-byte stage, so Session.settings
		// and Session.user are non-null here.
		if (data.length >= 60)
		{
			Settings settings = Session.getInstance().settings;
			User user = Session.getInstance().user;

			hourlyAlertOn = data[40] & 0xFF;

			startTimeHour = data[41] & 0xFF;
			startTimeMin = data[42] & 0xFF;
			endTimeHour = data[43] & 0xFF;
			endTimeMin = data[44] & 0xFF;

			// Any value other than 1 turns the hourly alert off. The start and end times use the
			// same seconds-since-midnight form as above.
			settings.hourlyAlertOn = hourlyAlertOn == 1 ? true : false;
			settings.phoneAlertStartTime = (startTimeHour * 60 + startTimeMin) * 60;
			settings.phoneAlertEndTime = (endTimeHour * 60 + endTimeMin) * 60;

			DLog.e(TAG, "hourlyAlertOn:" + settings.hourlyAlertOn);
			DLog.e(TAG, "startTimeHour:" + startTimeHour);
			DLog.e(TAG, "startTimeMin:" + startTimeMin);
			DLog.e(TAG, "endTimeHour:" + endTimeHour);
			DLog.e(TAG, "endTimeMin:" + endTimeMin);

			location = data[48] & 0xFF;
			// A location byte beyond the enum leaves the current location unchanged.
			if (location >= 0 && location < Settings.Location.values().length)
				settings.location = Settings.Location.values()[location];

			// Bytes 45 to 47 hold height in inches and weight in pounds (little-endian). Each
			// replaces the metric value from the first stage only when the current unit for it is
			// INCH or LB.
			if (supportInchLB)
			{
				int heightInch = data[45] & 0xFF;
				int weightLB = ((data[47] & 0xFF) << 8) | (data[46] & 0xFF);

				if (settings.heightUnit == Settings.HeightUnit.INCH)
					user.height = heightInch;
				if (settings.weightUnit == Settings.WeightUnit.LB)
					user.weight = weightLB;
			}

			Session.getInstance().settings = settings;
			Session.getInstance().user = user;
		}
	}

	/**
	 * Inserts one settings row for user.userID. Enums are stored by ordinal and booleans as 1 or
	 * 0, which loadSettings reverses. last_sync_time is always written as an empty string here;
	 * save writes the real value.
	 */
	public void addSettings(Settings settings, User user)
	{
		int timeFormat = settings.timeFormat.ordinal();
		int distanceUnit = settings.distanceUnit.ordinal();
		int weightUnit = settings.weightUnit.ordinal();
		String lastSyncTime = "";

		long timeToBed = settings.timeToBed;
		long wakeUpTime = settings.wakeUpTime;
		long goalSleep = settings.goalSleep;
		int goalSteps = settings.goalSteps;
		int goalCalories = settings.goalCalories;
		int window = settings.window;
		int sleepAuto = settings.sleepAuto;
		int display = settings.display;
		int alarmOn = settings.alarmOn ? 1 : 0;
		long idleTime = settings.idleTime;
		int idleTimeOn = settings.idleTimeOn ? 1 : 0;
		int vibrationOn = settings.vibrationOn ? 1 : 0;
		int dateFormat = settings.dateFormat.ordinal();
		long goalExerciseTime = settings.goalExerciseTime;
		int goalDistance = settings.goalDistance;
		int hourlyAlertOn = settings.hourlyAlertOn ? 1 : 0;
		long phoneAlertStartTime = settings.phoneAlertStartTime;
		long phoneAlertEndTime = settings.phoneAlertEndTime;
		int heightUnit = settings.heightUnit.ordinal();
		int location = settings.location.ordinal();

		GoUpDB goupDB = GoUpDB.getInstance(context);
		SQLiteDatabase db = goupDB.getWritableDatabase();

		// The placeholders follow the column list one for one. Adding a column means changing the
		// list, the placeholders and the arguments together.
		String sql = String.format("INSERT INTO settings (user_id, time_format, distance_unit, weight_unit, last_sync_time, time_to_bed, wake_up_time, goal_sleep, goal_steps, "
				+ "goal_calories, window, sleep_auto, display, alarm_on, idle_time, idle_time_on, goal_exercise_time, vibration_on, date_format, goal_distance, "
				+ "hourly_alert_on, phone_alert_start_time, phone_alert_end_time, height_unit, location)" + " values (%d, %d, %d, %d, '%s', %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d)",
				user.userID, timeFormat, distanceUnit, weightUnit, lastSyncTime, timeToBed, wakeUpTime, goalSleep, goalSteps, goalCalories, window, sleepAuto, display, alarmOn, idleTime, idleTimeOn,
				goalExerciseTime, vibrationOn, dateFormat, goalDistance, hourlyAlertOn, phoneAlertStartTime, phoneAlertEndTime, heightUnit, location);

		DLog.e("", sql + "");
		// A failed insert, such as a constraint error, is only logged, so the caller cannot tell
		// it happened.
		try
		{
			db.execSQL(sql);
			DLog.e("", "INSERT settings success");
		}
		catch (Exception e)
		{
			DLog.e("", "INSERT settings failed");
		}
	}

	/**
	 * Creates the user's calibration row with both strides set to 0. save(Calibration, User) and
	 * loadCalibration need this row to exist.
	 */
	public void addCalibration(User user)
	{
		GoUpDB goupDB = GoUpDB.getInstance(context);
		SQLiteDatabase db = goupDB.getWritableDatabase();

		String sql = String.format("INSERT INTO calibration (user_id, walk_stride, run_stride) values (%d, 0, 0)", user.userID);

		DLog.e("", "" + sql);
		try
		{
			db.execSQL(sql);
			DLog.e("", "INSERT calibration success");
		}
		catch (Exception e)
		{
			DLog.e("", "INSERT calibration failed");
		}
	}

	/**
	 * Returns null when the user has no settings row, otherwise a Settings built from the first
	 * matching row. The cursor is closed on both paths.
	 */
	public Settings loadSettings(User user)
	{
		Cursor c;
		Settings settings = null;

		DLog.e(TAG, "loadSettings(A)");
		GoUpDB goupDB = GoUpDB.getInstance(context);
		SQLiteDatabase db = goupDB.getWritableDatabase();

		String sql = String.format("SELECT time_format, distance_unit, weight_unit, last_sync_time, time_to_bed, wake_up_time, goal_sleep, "
				+ "goal_steps, goal_calories, window, sleep_auto, display, alarm_on, idle_time, idle_time_on, goal_exercise_time, vibration_on, "
				+ "date_format, goal_distance, hourly_alert_on, phone_alert_start_time, phone_alert_end_time, height_unit, location FROM settings WHERE user_id = %d", user.userID);

		c = db.rawQuery(sql, null);
		if (c.moveToNext())
		{
			DLog.e(TAG, "loadSettings(B)");
			// The column indexes follow the order of the SELECT list, not the table layout.
			int timeFormatInt = c.getInt(0);
			int distanceUnitInt = c.getInt(1);
			int weightUnitInt = c.getInt(2);
			String lastSyncDateString = c.getString(3);
			long timeToBed = c.getLong(4);
			long wakeUpTime = c.getLong(5);
			long goalSleep = c.getLong(6);
			int goalSteps = c.getInt(7);
			int goalCalories = c.getInt(8);
			int window = c.getInt(9);
			int sleepAuto = c.getInt(10);
			int display = c.getInt(11);
			boolean alarmOn = (c.getInt(12) == 1) ? true : false;
			long idleTime = c.getLong(13);
			boolean idleTimeOn = (c.getInt(14) == 1) ? true : false;
			long goalExerciseTime = c.getLong(15);
			boolean vibrationOn = (c.getInt(16) == 1) ? true : false;
			int dateFormatInt = c.getInt(17);
			int goalDistance = c.getInt(18);
			boolean hourlyAlertOn = (c.getInt(19) == 1) ? true : false;
			long phoneAlertStartTime = c.getLong(20);
			long phoneAlertEndTime = c.getLong(21);
			int heightUnitInt = c.getInt(22);
			int locationInt = c.getInt(23);

			DLog.e(TAG, "distanceUnitInt:" + distanceUnitInt);
			// An empty or null string, as written by addSettings, leaves lastSyncDate null instead
			// of parsing it.
			Date lastSyncDate = null;
			if (lastSyncDateString != null && !lastSyncDateString.equals(""))
				lastSyncDate = AndUtils.dateFromString(lastSyncDateString);

			Settings.TimeFormat timeFormat = Settings.TimeFormat.FORMAT_12;
			// Only the upper bound is checked: an ordinal past the end of the enum falls back to
			// the default chosen on the line above.
			if (timeFormatInt < Settings.TimeFormat.values().length)
				timeFormat = Settings.TimeFormat.values()[timeFormatInt];

			Settings.DistanceUnit distanceUnit = Settings.DistanceUnit.KM;
			if (distanceUnitInt < Settings.DistanceUnit.values().length)
				distanceUnit = Settings.DistanceUnit.values()[distanceUnitInt];

			DLog.e(TAG, "distanceUnit:" + distanceUnit);
			Settings.WeightUnit weightUnit = Settings.WeightUnit.KG;
			if (weightUnitInt < Settings.WeightUnit.values().length)
				weightUnit = Settings.WeightUnit.values()[weightUnitInt];

			Settings.DateFormat dateFormat = Settings.DateFormat.FORMAT_MMDD;
			if (dateFormatInt < Settings.DateFormat.values().length)
				dateFormat = Settings.DateFormat.values()[dateFormatInt];

			Settings.HeightUnit heightUnit = Settings.HeightUnit.CM;
			if (heightUnitInt < Settings.HeightUnit.values().length)
				heightUnit = Settings.HeightUnit.values()[heightUnitInt];

			Settings.Location location = Settings.Location.LEFT_HAND;
			if (locationInt < Settings.Location.values().length)
				location = Settings.Location.values()[locationInt];

			settings = new Settings(timeFormat, distanceUnit, weightUnit, heightUnit, lastSyncDate, timeToBed, wakeUpTime, goalSleep, goalSteps, goalCalories, window, sleepAuto, display, idleTime,
					alarmOn, idleTimeOn, vibrationOn, dateFormat, goalExerciseTime, goalDistance, hourlyAlertOn, phoneAlertStartTime, phoneAlertEndTime, location);
		}

		c.close();
		return settings;
	}

	/**
	 * Reads walk and run stride from the first calibration row for the user. Returns null when
	 * there is no row.
	 */
	public Calibration loadCalibration(User user)
	{
		Cursor c;
		Calibration calibration = null;

		GoUpDB goupDB = GoUpDB.getInstance(context);
		SQLiteDatabase db = goupDB.getWritableDatabase();

		String sql = String.format("SELECT walk_stride, run_stride FROM calibration WHERE user_id = %d", user.userID);
		c = db.rawQuery(sql, null);
		if (c.moveToNext())
		{
			int walkStride = c.getInt(0);
			int runStride = c.getInt(1);

			calibration = new Calibration(walkStride, runStride);
		}

		c.close();
		return calibration;
	}

	/**
	 * Updates the user's existing settings row with every field, encoded as in addSettings. If no
	 * row matches user_id, the UPDATE changes nothing.
	 */
	public void save(Settings settings, User user)
	{
		int timeFormat = settings.timeFormat.ordinal();
		int distanceUnit = settings.distanceUnit.ordinal();
		int weightUnit = settings.weightUnit.ordinal();
		// A null lastSyncDate is stored as an empty string, which loadSettings reads back as null.
		String lastSyncString = "";
		if (settings.lastSyncDate != null)
			lastSyncString = AndUtils.stringFromDate(settings.lastSyncDate);
		long timeToBed = settings.timeToBed;
		long wakeUpTime = settings.wakeUpTime;
		long goalSleep = settings.goalSleep;
		int goalSteps = settings.goalSteps;
		int goalCalories = settings.goalCalories;
		long window = settings.window;
		int sleepAuto = settings.sleepAuto;
		int display = settings.display;
		int alarmOn = settings.alarmOn ? 1 : 0;
		long idleTime = settings.idleTime;
		int idleTimeOn = settings.idleTimeOn ? 1 : 0;
		long goalExerciseTime = settings.goalExerciseTime;
		int vibrationOn = settings.vibrationOn ? 1 : 0;
		int dateFormat = settings.dateFormat.ordinal();
		int goalDistance = settings.goalDistance;

		int heightUnit = settings.heightUnit.ordinal();
		int hourlyAlertOn = settings.hourlyAlertOn ? 1 : 0;
		long phoneAlertStartTime = settings.phoneAlertStartTime;
		long phoneAlertEndTime = settings.phoneAlertEndTime;

		int location = settings.location.ordinal();

		GoUpDB goupDB = GoUpDB.getInstance(context);
		SQLiteDatabase db = goupDB.getWritableDatabase();

		String sql = String
				.format("UPDATE settings SET time_format=%d, distance_unit=%d, weight_unit=%d, last_sync_time='%s', time_to_bed=%d, wake_up_time=%d, goal_sleep=%d, goal_steps=%d, goal_calories=%d,"
						+ " window=%d, sleep_auto=%d, display=%d, alarm_on=%d, idle_time=%d, idle_time_on=%d, goal_exercise_time=%d, vibration_on=%d, date_format=%d, goal_distance=%d, hourly_alert_on=%d, "
						+ "phone_alert_start_time=%d, phone_alert_end_time=%d, height_unit=%d, location=%d WHERE user_id=%d", timeFormat, distanceUnit, weightUnit, lastSyncString, timeToBed,
						wakeUpTime, goalSleep, goalSteps, goalCalories, window, sleepAuto, display, alarmOn, idleTime, idleTimeOn, goalExerciseTime, vibrationOn, dateFormat, goalDistance, hourlyAlertOn,
						phoneAlertStartTime, phoneAlertEndTime, heightUnit, location, user.userID);

		DLog.e(TAG, sql);
		try
		{
			db.execSQL(sql);
			DLog.e(TAG, "save success");
		}
		catch (Exception e)
		{
			DLog.e(TAG, "save failed");
		}
	}

	/**
	 * Decodes a stride packet of at least 20 bytes: walk stride from byte 6 and run stride from
	 * byte 7, each 0 to 255.
	 */
	public void parseStride(byte[] data)
	{
		if (data.length >= 20)
		{
			int walkStride = data[6] & 0xFF;
			int runStride = data[7] & 0xFF;

			DLog.e(TAG, "parseStride:" + walkStride + " runStride:" + runStride);
			User user = Session.getInstance().user;
			Calibration calibration = Session.getInstance().calibration;
			// Both Session objects must exist. The Session calibration is changed in place, so
			// readers of Session see the new strides before the database write finishes.
			if (user != null && calibration != null)
			{
				calibration.walkStride = walkStride;
				calibration.runStride = runStride;

				save(calibration, user);
			}
		}
	}

	/**
	 * Writes both stride values to the user's calibration row created by addCalibration. A failure
	 * is logged and not reported to the caller.
	 */
	public void save(Calibration calibration, User user)
	{
		GoUpDB goupDB = GoUpDB.getInstance(context);
		SQLiteDatabase db = goupDB.getWritableDatabase();

		String sql = String.format("UPDATE calibration SET walk_stride=%d, run_stride=%d WHERE user_id = %d", calibration.walkStride, calibration.runStride, user.userID);

		try
		{
			db.execSQL(sql);
			DLog.e(TAG, "save success");
		}
		catch (Exception e)
		{
			DLog.e(TAG, "save failed");
		}
	}

}
