package com.cynerix.goup.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.RunInfo;
import com.cynerix.goup.model.RunRecord;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Keeps run sessions per user in the local database, turns device packets into rows and builds
 * daily, weekly and monthly summaries in the app time zone. A run belongs to the day it starts.
 * Distances are in metres, times in seconds, pace in min/km and speed in km/h.
 */
public class RunManager {

	public static final String TAG = "RunManager";

	private Context context;
	private static RunManager instance = null;
	/**
	 * These fields carry state from one parseData call to the following parseDetailData104 calls,
	 * so only one run can be received at a time.
	 */
	private int tempDetailDataLength;
	private int tempNoOfMinutes;
	private StringBuffer tempString;
	private int tempNoOfMinutesAdded;
	/**
	 * Read from the session once, when the instance is built, so a later change to the app time
	 * zone is not seen here. parseData reads the session zone afresh on each call.
	 */
	protected TimeZone timeZone;

	/**
	 * Synchronized so concurrent first calls cannot build two instances.
	 */
	public synchronized static RunManager getInstance() {
		if (instance == null) {
			instance = new RunManager();
		}
		return instance;
	}

	public RunManager() {
		timeZone = Session.getInstance().appTimeZone;
	}

	/**
	 * The first context given is kept; later calls do not replace it.
	 */
	public void setUp(Context context) {
		if (this.context == null)
			this.context = context;
	}

	/**
	 * Caps a range end at the start of today in the app time zone.
	 */
	private Date replaceByTodayIfNeeded(Date date) {
		Date todayDate = AndUtils.getNormalizedDate(new Date(), timeZone);
		return todayDate.compareTo(date) < 0 ? todayDate : date;
	}

	private String[] rangeArgs(Date startTime, Date endTime, User user) {
		return new String[] { AndUtils.stringFromDate(startTime), AndUtils.stringFromDate(endTime), String.valueOf(user.userID) };
	}

	/**
	 * Builds the summary from totals; pace and speed follow from distance and time, and the goal
	 * percentages use the session settings. goalDistance is in metres for KM and in hundredths of
	 * a mile for MILE.
	 */
	private RunInfo makeRunInfo(Date startTime, Date endTime, float distance, float exerciseTime, float calories, float steps) {
		float pace = 0;
		float speed = 0;
		if (distance > 0) {
			// Example: 1800 s over 5000 m gives 30 min / 5 km = 6 min/km, and a speed of 10 km/h.
			pace = (exerciseTime / 60f) / (distance / 1000f);
			speed = AndUtils.speedFromPace(pace);
		}
		// Rounded half up. The distance goal percentage below uses this rounded value.
		int distanceInt = (int) (distance + 0.5);
		long exerciseTimeLong = (long) (exerciseTime + 0.5);

		int goalExercisePercentage = 0;
		int goalDistancePercentage = 0;
		Settings settings = Session.getInstance().settings;
		if (settings != null) {
			if (settings.goalExerciseTime > 0) {
				// Integer division truncates. 1800 s against a 3600 s goal gives 50, and a passed
				// goal gives more than 100.
				goalExercisePercentage = (int) (100 * exerciseTimeLong / settings.goalExerciseTime);
			}
			float goalDistance = settings.goalDistance;
			if (settings.distanceUnit == Settings.DistanceUnit.MILE) {
				// A hundredth of a mile is 16.09344 m, so a goal of 300 (3 miles) becomes about
				// 4828 m.
				goalDistance = goalDistance * 16.09344f;
			}
			if (goalDistance > 0) {
				goalDistancePercentage = (int) (100 * distanceInt / goalDistance);
			}
		}
		return new RunInfo(startTime, endTime, pace, distanceInt, exerciseTimeLong, (int) (calories + 0.5),
				(int) (steps + 0.5), speed, goalExercisePercentage, goalDistancePercentage);
	}

	/**
	 * Totals of the runs starting in [startTime, endTime), averaged over the calendar days in the
	 * range as the activity and sleep summaries are.
	 */
	private RunInfo getRunInfo(Date startTime, Date endTime) {
		float distance = 0;
		float exerciseTime = 0;
		float calories = 0;
		float steps = 0;
		Date newStartTime = null;
		Date newEndTime = null;

		User user = Session.getInstance().user;
		if (user != null) {
			SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
			Cursor c = db.rawQuery("SELECT distance, exercise_time, calories, steps, start_time, end_time FROM run "
					+ "WHERE start_time >= ? AND start_time < ? AND user_id = ? ORDER BY start_time", rangeArgs(startTime, endTime, user));
			while (c.moveToNext()) {
				distance += c.getInt(0);
				exerciseTime += c.getLong(1);
				calories += c.getInt(2);
				steps += c.getInt(3);
				if (newStartTime == null) {
					newStartTime = AndUtils.dateFromString(c.getString(4));
				}
				// Rows come in start order, so this ends as the end of the last-starting run,
				// which need not be the latest end.
				newEndTime = AndUtils.dateFromString(c.getString(5));
			}
			c.close();

			// Distance and time are divided by the same count, so pace is unchanged. Example:
			// 14000 m over 7 days gives 2000 m. A count of zero or less leaves the totals
			// undivided.
			int count = AndUtils.daysBetween(startTime, endTime);
			if (count > 0) {
				distance /= count;
				exerciseTime /= count;
				calories /= count;
				steps /= count;
			}
		}
		return makeRunInfo(newStartTime, newEndTime, distance, exerciseTime, calories, steps);
	}

	/**
	 * The run at position requestIndex, in start order, among the runs starting in the range; an
	 * index past the last run gives zeros and null dates.
	 */
	private RunInfo getRunInfoByIndex(Date startTime, Date endTime, int requestIndex) {
		User user = Session.getInstance().user;
		if (user != null) {
			SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
			Cursor c = db.rawQuery("SELECT distance, exercise_time, calories, steps, start_time, end_time FROM run "
					+ "WHERE start_time >= ? AND start_time < ? AND user_id = ? ORDER BY start_time", rangeArgs(startTime, endTime, user));
			try {
				// moveToPosition fails past the last row, which falls through to the empty result.
				// The finally block closes the cursor on both paths.
				if (requestIndex >= 0 && c.moveToPosition(requestIndex)) {
					return makeRunInfo(AndUtils.dateFromString(c.getString(4)), AndUtils.dateFromString(c.getString(5)),
							c.getInt(0), c.getLong(1), c.getInt(2), c.getInt(3));
				}
			} finally {
				c.close();
			}
		}
		return makeRunInfo(null, null, 0, 0, 0, 0);
	}

	public RunInfo getDailyRunInfo(Date date, int noOfDays) {
		Date startDate = AndUtils.getNormalizedDate(date, timeZone);
		Date endDate = AndUtils.getDateOffsetDay(startDate, noOfDays, timeZone);
		// Only seven-day ranges are clipped to today, as in the other managers.
		if (noOfDays == 7) {
			endDate = replaceByTodayIfNeeded(endDate);
		}
		return getRunInfo(startDate, endDate);
	}

	public RunInfo getMonthlyRunInfo(Date date, int noOfMonths) {
		Date startDate = AndUtils.getNormalizedMonth(date, timeZone);
		Date endDate = AndUtils.getDateOffsetMonth(startDate, noOfMonths, timeZone);
		// Month ranges are always clipped, whatever noOfMonths is.
		endDate = replaceByTodayIfNeeded(endDate);
		return getRunInfo(startDate, endDate);
	}

	public RunInfo getDailyRunInfoByIndex(Date date, int index) {
		Date startDate = AndUtils.getNormalizedDate(date, timeZone);
		Date endDate = AndUtils.getDateOffsetDay(startDate, 1, timeZone);
		return getRunInfoByIndex(startDate, endDate, index);
	}

	/**
	 * One pace per day for count days from baseDate; 0 for a day without runs.
	 */
	public List<Float> getDailyRunValues(Date baseDate, int count) {
		List<Float> values = new ArrayList<Float>();
		Date date = baseDate;
		for (int i = 0; i < count; i++) {
			// Normalizing on each pass keeps every value on a day boundary even when baseDate is
			// mid-day.
			date = AndUtils.getNormalizedDate(date, timeZone);
			values.add(getDailyRunInfo(date, 1).pace);
			date = AndUtils.getDateOffsetDay(date, 1, timeZone);
		}
		return values;
	}

	public List<Float> getWeeklyRunValues(Date baseDate, int count) {
		List<Float> values = new ArrayList<Float>();
		Date date = baseDate;
		for (int i = 0; i < count; i++) {
			date = AndUtils.getNormalizedDate(date, timeZone);
			// Every value here is a seven-day window, so getDailyRunInfo clips any window that
			// reaches past today.
			values.add(getDailyRunInfo(date, 7).pace);
			date = AndUtils.getDateOffsetDay(date, 7, timeZone);
		}
		return values;
	}

	public List<Float> getMonthlyRunValues(Date baseDate, int count) {
		List<Float> values = new ArrayList<Float>();
		Date date = baseDate;
		for (int i = 0; i < count; i++) {
			date = AndUtils.getNormalizedMonth(date, timeZone);
			values.add(getMonthlyRunInfo(date, 1).pace);
			date = AndUtils.getDateOffsetMonth(date, 1, timeZone);
		}
		return values;
	}

	private static long minutesBetween(Date startDate, Date endDate) {
		// Truncates toward zero, so 90 seconds counts as one minute.
		return TimeUnit.MILLISECONDS.toMinutes(endDate.getTime() - startDate.getTime());
	}

	/**
	 * Appends one run to a per-minute list that begins at firstStart: the gap before the run is
	 * filled with 0, then the stored values follow, padded with the run's last value up to its end.
	 */
	private void appendRunValues(List<Float> values, Date firstStart, Date startDate, Date endDate, String record) {
		// Example: firstStart 10:00, a run 10:05 to 10:08 with record "6.0,5.5" and an empty list.
		// The list gets five zeros, then 6.0 and 5.5, then one more 5.5 to reach eight minutes.
		long gap = minutesBetween(firstStart, startDate) - values.size();
		// A negative gap, as when runs overlap, adds nothing.
		for (long i = 0; i < gap; i++) {
			values.add(0f);
		}
		int runStartIndex = values.size();
		if (record != null && record.length() > 0) {
			try {
				for (String string : record.split(",")) {
					values.add(Float.parseFloat(string));
				}
			} catch (NumberFormatException e) {
				// Values parsed before a bad entry stay in the list, and the padding below fills
				// the rest.
				e.printStackTrace();
			}
		}
		long padding = minutesBetween(firstStart, endDate) - values.size();
		// A run with no parsed values is padded with 0.
		float lastValue = values.size() > runStartIndex ? values.get(values.size() - 1) : 0f;
		for (long i = 0; i < padding; i++) {
			values.add(lastValue);
		}
	}

	/**
	 * All runs starting on the given day, joined into one list of minutes from the first run's
	 * start; with no run the list is empty and the start is the day's start.
	 */
	public RunRecord getCurrentDayRunRecord(Date date) {
		return getCurrentDayRunRecord(date, -1);
	}

	/**
	 * One run of the day, by start order, as a list of minutes from its start; requestIndex -1
	 * joins every run of the day.
	 */
	public RunRecord getCurrentDayRunRecord(Date date, int requestIndex) {
		List<Float> values = new ArrayList<Float>();
		Date startDate = AndUtils.getNormalizedDate(date, timeZone);
		Date endDate = AndUtils.getDateOffsetDay(startDate, 1, timeZone);
		Date recordStart = startDate;

		User user = Session.getInstance().user;
		if (user != null) {
			SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
			Cursor c = db.rawQuery("SELECT start_time, end_time, record FROM run "
					+ "WHERE start_time >= ? AND start_time < ? AND user_id = ? ORDER BY start_time", rangeArgs(startDate, endDate, user));
			int index = 0;
			boolean first = true;
			while (c.moveToNext()) {
				// With requestIndex 0 or more, only that run is appended and its start becomes the
				// list start. An index past the last run leaves an empty list starting at the
				// day's start.
				if (requestIndex < 0 || requestIndex == index) {
					Date sDate = AndUtils.dateFromString(c.getString(0));
					Date eDate = AndUtils.dateFromString(c.getString(1));
					if (first) {
						// Later runs are placed by their minute offset from this first start.
						recordStart = sDate;
						first = false;
					}
					appendRunValues(values, recordStart, sDate, eDate, c.getString(2));
				}
				index++;
			}
			c.close();
		}
		return new RunRecord(recordStart, values);
	}

	/**
	 * Counts the runs that start on the given day in the app time zone.
	 */
	public int getNoOfRunRecords(Date date) {
		int count = 0;
		User user = Session.getInstance().user;
		if (user != null) {
			Date startDate = AndUtils.getNormalizedDate(date, timeZone);
			Date endDate = AndUtils.getDateOffsetDay(startDate, 1, timeZone);

			SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM run WHERE start_time >= ? AND start_time < ? AND user_id = ?",
					rangeArgs(startDate, endDate, user));
			if (c.moveToFirst()) {
				count = c.getInt(0);
			}
			c.close();
		}
		return count;
	}

	/**
	 * Run header, 60 bytes joined from the frames numbered 00, 01 and 02 (bytes 18-19, 38-39 and
	 * 58-59 are each frame's number and 0xFB):
	 * 0-4 start minute, hour, day, month, year-2000; 5-9 end time in the same order;
	 * 10 sequence; 11-12 number of detail frames, low byte first;
	 * 13-15 distance in metres, low byte first; 16-17 calories, low byte first;
	 * 20-22 exercise time as hours, minutes, seconds; 23-25 steps, low byte first;
	 * the other bytes are unused.
	 * Returns the run id, or -1 with no session user, short data or a start minute above 59.
	 */
	public int parseData(byte[] data) {
		int runID = -1;

		User user = Session.getInstance().user;
		// Shorter data is rejected so that every fixed offset below stays inside the array.
		if (user != null && data.length >= 60) {
			int startMin = (data[0] & 0xFF);
			int startHour = (data[1] & 0xFF);
			int startDay = (data[2] & 0xFF);
			int startMonth = (data[3] & 0xFF);
			int startYear = (data[4] & 0xFF) + 2000;
			int endMin = (data[5] & 0xFF);
			int endHour = (data[6] & 0xFF);
			int endDay = (data[7] & 0xFF);
			int endMonth = (data[8] & 0xFF);
			int endYear = (data[9] & 0xFF) + 2000;
			int sequence = (data[10] & 0xFF);
			// Low byte first: bytes 0x10 then 0x02 give 0x0210, which is 528.
			int noOfData = ((data[12] & 0xFF) << 8) | (data[11] & 0xFF);
			int distance = ((data[15] & 0xFF) << 16) | ((data[14] & 0xFF) << 8) | (data[13] & 0xFF);
			int calories = ((data[17] & 0xFF) << 8) | (data[16] & 0xFF);
			// Example: bytes 1, 25, 30 give 3600 + 1500 + 30 = 5130 seconds.
			long exerciseTime = (data[20] & 0xFF) * 60 * 60 + (data[21] & 0xFF) * 60 + (data[22] & 0xFF);
			int steps = ((data[25] & 0xFF) << 16) | ((data[24] & 0xFF) << 8) | (data[23] & 0xFF);

			// A start minute above 59 rejects the whole header. No row is written, and the detail
			// state keeps its previous values.
			if (startMin <= 59) {
				// This local variable hides the field, so the zone is the session's current one,
				// not the one taken at construction.
				TimeZone timeZone = Session.getInstance().appTimeZone;
				Date sDate = AndUtils.getDateByInt(startYear, startMonth, startDay, startHour, startMin, 0, timeZone);
				Date eDate = AndUtils.getDateByInt(endYear, endMonth, endDay, endHour, endMin, 0, timeZone);

				float pace = 0;
				if (distance > 0) {
					pace = (exerciseTime / 60f) / (distance / 1000f);
				}

				tempDetailDataLength = noOfData;
				// One value is expected per whole minute between start and end.
				tempNoOfMinutes = (int) minutesBetween(sDate, eDate);
				tempNoOfMinutesAdded = 0;
				// Cleared so that detail frames arriving before a new frame 03 are ignored instead
				// of joining the previous run's text.
				tempString = null;

				// addRunEntry can return -1, and parseDetailData104 ignores frames for that id.
				runID = addRunEntry(sDate, eDate, sequence, noOfData, distance, exerciseTime, calories, steps,
						pace, AndUtils.speedFromPace(pace), user.userID);
			}
		}
		DLog.e(TAG, "parseData runID:" + runID);
		return runID;
	}

	/**
	 * Run detail frame (firmware 104 layout), 20 bytes: 0-17 nine per-minute paces of two bytes
	 * each, low byte first, in seconds per km (0 when standing still); 18 frame number, from 03
	 * up to the header's frame count + 2; 19 0xFB. Frame 03 starts the record; it is stored as a
	 * comma list of min/km values once the last frame has arrived, and values beyond the run's
	 * minute count are dropped. Frames for runID 0 or -1 (no header taken) are ignored.
	 */
	public void parseDetailData104(byte[] data, int runID) {
		// Once the run's minute count is reached, later frames return here. A run of zero minutes
		// takes no frames at all.
		if (runID <= 0 || data.length < 20 || tempNoOfMinutesAdded >= tempNoOfMinutes) {
			return;
		}
		int sequence = (data[18] & 0xFF);
		if (sequence == 3) {
			tempString = new StringBuffer();
		}
		if (tempString == null || sequence > tempDetailDataLength + 2) {
			return;
		}
		// Up to nine values per frame, stopping once the minute count is met. Example: a 20-minute
		// run fills 9, 9 and 2 slots over three frames.
		for (int index = 0; index < 18 && tempNoOfMinutesAdded < tempNoOfMinutes; index += 2) {
			int secondsPerKM = ((data[index + 1] & 0xFF) << 8) | (data[index] & 0xFF);
			if (tempString.length() > 0) {
				tempString.append(",");
			}
			// Seconds per km over 60 gives min/km: 360 becomes 6.0, and a standing minute stores
			// 0.0.
			tempString.append(secondsPerKM / 60f);
			tempNoOfMinutesAdded++;
		}
		// The record is written on the final frame or when the minutes are full, whichever comes
		// first. Until then the row keeps the empty record set by addRunEntry.
		if (sequence >= tempDetailDataLength + 2 || tempNoOfMinutesAdded >= tempNoOfMinutes) {
			updateRunRecord(runID, tempString.toString());
		}
	}

	private void updateRunRecord(int runID, String record) {
		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("record", record);
		try {
			// A failed update is ignored, and the row keeps its previous record.
			db.update("run", values, "run_id = ?", new String[] { String.valueOf(runID) });
		} catch (Exception exception) {
		}
	}

	/**
	 * A run is matched by its start time and user, so a resent header updates the row and clears
	 * its record instead of adding a duplicate.
	 */
	private int addRunEntry(Date startTime, Date endTime, int sequenceNo, int noOfData, int distance, long exerciseTime,
			int calories, int steps, float pace, float speed, int userID) {
		int runID = -1;
		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
		String startTimeString = AndUtils.stringFromDate(startTime);

		Cursor c = db.rawQuery("SELECT run_id FROM run WHERE start_time = ? AND user_id = ?",
				new String[] { startTimeString, String.valueOf(userID) });
		// Only the first match is used. start_time text comes from stringFromDate, so equal
		// instants give equal text.
		if (c.moveToFirst()) {
			runID = c.getInt(0);
		}
		c.close();

		ContentValues values = new ContentValues();
		values.put("start_time", startTimeString);
		values.put("end_time", AndUtils.stringFromDate(endTime));
		values.put("sequence_no", sequenceNo);
		values.put("no_of_data", noOfData);
		values.put("distance", distance);
		values.put("exercise_time", exerciseTime);
		values.put("calories", calories);
		values.put("steps", steps);
		values.put("pace", pace);
		values.put("speed", speed);
		// Cleared on every header, so a resent run must receive its detail frames again.
		values.put("record", "");
		values.put("user_id", userID);
		try {
			if (runID != -1) {
				db.update("run", values, "run_id = ?", new String[] { String.valueOf(runID) });
			} else {
				// SQLiteDatabase.insert returns -1 on failure, and that value is returned as the
				// run id.
				runID = (int) db.insert("run", null, values);
			}
		} catch (Exception exception) {
		}
		return runID;
	}

	/**
	 * Removes every stored run of the given user; a failure of the delete is ignored.
	 */
	public void clearRunData(User user) {
		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
		try {
			db.delete("run", "user_id = ?", new String[] { String.valueOf(user.userID) });
		} catch (Exception exception) {
		}
	}
}
