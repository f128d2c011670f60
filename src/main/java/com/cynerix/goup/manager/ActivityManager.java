/*
 * Stores per-day activity totals and per-hour details from device byte packets in the SQLite
 * tables activity and activity_detail, keyed by the Session user. It reads them back as averages
 * over day, week and month ranges, and as value lists for charts. It is a singleton, and setUp
 * must supply a context before any database call. Packets go through parse, whose returned
 * activity id is then passed to parseDetailData for that day's hourly records.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.ActivityInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ActivityManager {

	public static final String TAG = "ActivityManager";
	private static ActivityManager instance;
	private Context context;
	private List<HostLocationListener> listeners = new ArrayList<HostLocationListener>();
	/**
	 * Captured once when the singleton is built, so a later change to the Session time zone is not
	 * seen here.
	 */
	protected TimeZone timeZone = Session.getInstance().appTimeZone;
	
	public static synchronized ActivityManager getInstance() {
		if (instance == null) {
			instance = new ActivityManager();
		}
		return instance;
	}
	
	/**
	 * Clamps a range end to today's normalized date when it lies in the future, so an unfinished
	 * week or month is averaged only over the days reached so far.
	 */
	private Date replaceByTodayIfNeeded(Date date) {
		Date today = AndUtils.getNormalizedDate(new Date(), timeZone);
		return today.compareTo(date) < 0 ? today : date;
	}
	
	/**
	 * Only the first context is kept, and later calls do nothing.
	 */
	public void setUp(Context context) {
		if (this.context == null) {
			this.context = context;
		}
	}
	
	/**
	 * Add the entry into database, or update the existing entry for that date and user.
	 * 
	 * @param date
	 * @param steps
	 * @param distance
	 * @param calories
	 * @param activeTime
	 * @param noActiveTime
	 * @param userID
	 * @return the activity id, or -1 on failure
	 */
	private int addActivityEntry(Date date, int steps, int distance, int calories, long activeTime, long noActiveTime, int userID) {
		// Works as an upsert: an existing row for the same date and user is updated, otherwise a
		// new row is inserted, so each user has at most one row per date.
		int newID = -1;
		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
		
		String dateString = AndUtils.stringFromDate(date);
		String sql = "SELECT activity_id FROM activity WHERE date='" + dateString + "' AND user_id=" + userID;
		Cursor c = db.rawQuery(sql, null);
		if(c != null){
			if(c.moveToFirst()){
				newID = c.getInt(0);
			}
			c.close();
		}
		
		if(newID != -1){
			sql = "UPDATE activity SET date='" + dateString + "', step=" + steps + ", distance=" + distance 
					+ ", calories=" + calories + ", active_time=" + activeTime+ ", no_active_time=" + noActiveTime
					+ " WHERE activity_id=" + newID;
			try{
				db.execSQL(sql);
			}catch(Exception e){
				// A failed update reports -1 even though a row for that date exists.
				newID = -1;
			}
		}else{
			sql = "INSERT into activity (date, step, distance, calories, active_time, no_active_time, user_id) values ('" 
					+ dateString + "', " + steps + ", " + distance + ", " + calories + ", " + activeTime + ", " + noActiveTime+", "+userID +")";
			try{
				db.execSQL(sql);
				
				// last_insert_rowid gives the id of the row inserted on this connection, which
				// becomes the returned activity id. If the insert throws, the id stays -1.
				sql = "SELECT last_insert_rowid()";
				c = db.rawQuery(sql, null);
				if (c != null && c.moveToFirst()) {
				    newID = c.getInt(0);
				}
				c.close();
			}catch(Exception e){}
		}
		return newID;
	}
	
	/**
	 * Upserts one hourly row, matched by activity id and hour. Database errors are swallowed and
	 * nothing is returned, so callers cannot tell whether the write succeeded.
	 */
	private void addActivityDetailEntry(int activityID, int steps, int distance, int calories, int hour){
		int newID = -1;
		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
		String sql = String.format("SELECT activity_id FROM activity_detail WHERE activity_id=%d AND hour=%d",
				activityID, hour);
		Cursor c = db.rawQuery(sql, null);
		if(c != null){
			if(c.moveToFirst()){
				newID = c.getInt(0);
			}
			c.close();
		}
		
		if(newID != -1){
			sql = String.format("UPDATE activity_detail SET step=%d, distance=%d, calories=%d WHERE activity_id=%d AND hour=%d",
					steps, distance, calories, activityID, hour); 
			try{
				db.execSQL(sql);
			}catch(Exception e){}
		}else{
			sql = String.format("INSERT OR REPLACE INTO activity_detail (activity_id, step, distance, calories, hour) values(%d, %d, %d, %d, %d)", 
					activityID, steps, distance, calories, hour);
			try{
				db.execSQL(sql);
			}catch(Exception e){}
		}
	}
	
	public Date getLastDate() {
		Date date = null;
		SQLiteDatabase db= GoUpDB.getInstance(context).getWritableDatabase();
		
		User user = Session.getInstance().user;
		if (user != null) {
			int userID = user.userID;
			
			// Dates are compared as stored strings, so the newest row depends on how
			// AndUtils.stringFromDate formats them.
			Cursor c= db.rawQuery("SELECT date FROM activity WHERE user_id =" + userID + " ORDER BY date DESC LIMIT 1", null);
			if(c.moveToNext()){
				String string = c.getString(0);
				date = AndUtils.dateFromString(string);
			}
			c.close();
		}
		return date;
	}
	
	private int getAverageSteps(Date startTime, Date endTime) {
		float steps = 0;
		int count = 0;
		
		User user = Session.getInstance().user;
		if (user != null) {
			String startTimeString = AndUtils.stringFromDate(startTime);
			String endTimeString = AndUtils.stringFromDate(endTime);
			
			SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
			String sql = "SELECT step FROM activity WHERE ";
			sql += "date >= '" + startTimeString + "' and date < '" + endTimeString + "' and ";
			sql += "user_id = " + user.userID;
			Cursor c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				steps += c.getInt(0);
				count++;
			}
			// The total is divided by the number of days in the range, not by the rows found, so
			// days with no row count as zero.
			count = AndUtils.daysBetween(startTime, endTime);
			if (count > 0) {
				steps /= count;
			}
			c.close();
		}
		
		return (int) (steps + 0.5);
	}
	
	/**
	 * Sums step, distance, active time and calories over rows with start <= date < end, then
	 * averages them per day in the range. It rounds half up and turns the step and calorie
	 * averages into whole percentages of the goals. If there is no user or settings, every field
	 * is zero.
	 */
	private ActivityInfo getActivityInfo(Date startTime, Date endTime) {
		ActivityInfo activityInfo;
		
		float steps = 0;
		int goalSteps = 0;
		float distance = 0;
		double activeTime = 0;
		float calories = 0;
		int goalCalories = 0;
		
		int count = 0;
		
		
		User user = Session.getInstance().user;
		Settings settings = Session.getInstance().settings;
		if (user != null && settings != null) {
			String startTimeString = AndUtils.stringFromDate(startTime);
			String endTimeString = AndUtils.stringFromDate(endTime);
			
			SQLiteDatabase db= GoUpDB.getInstance(context).getWritableDatabase();
			String sql = "SELECT step, distance, active_time, calories FROM activity WHERE ";
			sql += "date >= '" + startTimeString + "' and date < '" + endTimeString + "' and ";
			sql += "user_id = " + user.userID;
			
			Cursor c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				steps += c.getInt(0);
				distance += c.getInt(1);
				activeTime += c.getLong(2);
				calories += c.getInt(3);
				count++;
			}
			count = AndUtils.daysBetween(startTime, endTime);
			if (count > 0) {
				steps /= count;
				distance /= count;
				activeTime /= count;
				calories /= count;
			}
			c.close();
			
			goalSteps = settings.goalSteps;
			goalCalories = settings.goalCalories;
		}
		
		int stepsInt = (int) (steps + 0.5);
		int distanceInt = (int) (distance + 0.5);
		long activeTimeLong = (long) (activeTime + 0.5);
		int caloriesInt = (int) (calories + 0.5);
		
		int goal = 0;
		if (goalSteps != 0) {
			// Integer percentage: an average of 7,500 steps against a goal of 10,000 gives 100 *
			// 7500 / 10000 = 75. The result can exceed 100.
			goal = 100 * stepsInt / goalSteps;
		}
		if (goalCalories != 0) {
			// goalCalories is reused to hold the calorie percentage passed on to ActivityInfo.
			goalCalories = 100 * caloriesInt / goalCalories;
		}
		activityInfo = new ActivityInfo(goal, goalCalories, stepsInt, distanceInt, activeTimeLong, caloriesInt);
		
		return activityInfo;
	}
	
	public ActivityInfo getDailyActivityInfo(Date date, int noOfDays) {
		ActivityInfo activityInfo;
		
		Date startDate = AndUtils.getNormalizedDate(date, timeZone);
		Date endDate = AndUtils.getDateOffsetDay(startDate, noOfDays, timeZone);
		// Only seven-day ranges are clamped to today, so other lengths still divide by their full
		// day count.
		if (noOfDays == 7) {
			endDate = replaceByTodayIfNeeded(endDate);
		}

		activityInfo = getActivityInfo(startDate, endDate);
		
		return activityInfo;
	}
	
	public ActivityInfo getMonthlyActivityInfo(Date date, int noOfMonths) {
		ActivityInfo activityInfo;
		
		Date startDate = AndUtils.getNormalizedMonth(date, timeZone);
		Date endDate = AndUtils.getDateOffsetMonth(startDate, noOfMonths, timeZone);
		endDate = replaceByTodayIfNeeded(endDate);
		
		activityInfo = getActivityInfo(startDate, endDate);
		
		return activityInfo;
	}

	/**
	 * Builds one value per consecutive day from the given date forward, each being the step
	 * average over a one-day range.
	 */
	public List<Float> getDailyActivityValues(Date date, int noOfItems) {
		List<Float> values = new ArrayList<Float>();
		
		for (int i = 0; i < noOfItems; i++) {
			date = AndUtils.getNormalizedDate(date, timeZone);
			ActivityInfo activityInfo = getDailyActivityInfo(date, 1);
			values.add((float) activityInfo.steps);
			
			date = AndUtils.getDateOffsetDay(date, 1, timeZone);
		}
		
		return values;
	}
	
	/**
	 * Each value is the daily step average over a seven-day block, and the blocks follow one
	 * another with no gap or overlap.
	 */
	public List<Float> getWeeklyActivityValues(Date date, int noOfItems) {
		List<Float> values = new ArrayList<Float>();
		
		for (int i = 0; i < noOfItems; i++) {
			date = AndUtils.getNormalizedDate(date, timeZone);
			ActivityInfo activityInfo = getDailyActivityInfo(date, 7);
			values.add((float) activityInfo.steps);
			
			date = AndUtils.getDateOffsetDay(date, 7, timeZone);
		}
		
		return values;
	}
	
	public List<Float> getMonthlyActivityValues(Date date, int noOfItems) {
		List<Float> values = new ArrayList<Float>();
		
		for (int i = 0; i < noOfItems; i++) {
			date = AndUtils.getNormalizedMonth(date, timeZone);
			ActivityInfo activityInfo = getMonthlyActivityInfo(date, 1);
			values.add((float) activityInfo.steps);
			
			date = AndUtils.getDateOffsetMonth(date, 1, timeZone);
		}
		
		return values;
	}
	

	/**
	 * Returns step counts for hours 0 to noOfItems-1 of the given day. An hour with no detail row
	 * adds 0, so the list always has noOfItems entries when a user is set, and is empty when none
	 * is.
	 */
	public List<Float> getCurrentDayActivityValues(Date date, int noOfItems) {
		List<Float> values = new ArrayList<Float>();
		
		User user = Session.getInstance().user;
		if (user != null) {
			String dateString = AndUtils.stringFromDate(AndUtils.getNormalizedDate(date, timeZone));
			for (int i = 0; i < noOfItems; i++) {
				SQLiteDatabase db= GoUpDB.getInstance(context).getWritableDatabase();
				String sql = "SELECT activity_detail.step FROM activity, activity_detail WHERE "
						+ "activity.activity_id = activity_detail.activity_id and "
						+ "activity.date = '" + dateString + "' and "
						+ "activity_detail.hour = " + i + " and "
						+ "user_id = " + user.userID;
				Cursor c = db.rawQuery(sql, null);
				if(c.moveToFirst()){
					int step = c.getInt(0);
					values.add((float)step);
				}else{
					values.add(0f);
				}
				c.close();
			}
		}
		return values;
	}
	
	/**
	 * Decodes a daily summary packet of at least 20 bytes and stores it through addActivityEntry.
	 * It returns the activity id, or -1 when there is no user, the packet is short, the day is
	 * over 31, or the store fails.
	 */
	public int parse(byte[] data){
		int newID = -1;
		
		int day;
		int month;
		int year;
		int steps;
		int distance;
		int calories;
		int activeHour;
		int activeMinute;
		int noActiveHour;
		int noActiveMinute;
		int i;
		
		User user = Session.getInstance().user;
		if (user != null) {
			byte[] b = data;

			if(b.length >= 20)
			{
				day = (b[0] & 0xff);
				month = (b[1] & 0xff);
				// The year byte is an offset from 2000, so 24 decodes as 2024.
				year = (b[2] & 0xff) + 2000;

				// Three-byte little-endian value: bytes 0x10, 0x27, 0x00 give 0x002710 = 10,000
				// steps.
				steps = (((b[5] & 0xff) << 16) | ((b[4] & 0xff) << 8) | (b[3] & 0xff));
				distance = (((b[8] & 0xff) << 16) | ((b[7] & 0xff) << 8) | (b[6] & 0xff));
				calories = (((b[11] & 0xff) << 16) | ((b[10] & 0xff) << 8) | (b[9] & 0xff));
				i = (b[12] & 0xff);

				// The active time has its minute byte before its hour byte, while the inactive
				// time at bytes 15 and 16 has the hour first.
				activeHour= (b[14] & 0xff);
				activeMinute = (b[13] & 0xff);

				noActiveHour= (b[15] & 0xff);
				noActiveMinute = (b[16] & 0xff);

				if ( day > 31) {
					newID = -1;
				}else {
					TimeZone timeZone = Session.getInstance().appTimeZone;
					Date date = AndUtils.getDateByInt(year, month, day, timeZone);

					// Converted to seconds: 1 hour 30 minutes gives 3600 + 1800 = 5400.
					long activeTime = activeHour * 60 * 60 + activeMinute * 60;
					long noActiveTime = noActiveHour * 60 * 60 + noActiveMinute * 60;

					int userID = user.userID;
					newID = addActivityEntry(date, steps, distance, calories, activeTime, noActiveTime, userID);
				}
			}
		}
		
		return newID;
	}
	
	/**
	 * Each 20-byte packet carries two hourly records, at bytes 0 to 8 and 9 to 17, each stored
	 * under the given activity id. Shorter packets are ignored.
	 */
	public void parseDetailData(byte[] data, int activityID){
		int steps;
		int distance;
		int calories;
		int hour;
		
		
		byte[] b = data;
		if(b.length >= 20){
			// Two-byte little-endian value: bytes 0xE8, 0x03 give 1,000 steps.
			steps = (((b[1] & 0xff) << 8) | (b[0] & 0xff));
			// Little-endian: bytes 2 to 5 are the distance, lowest byte first.
			distance = (((b[5] & 0xff) << 24) | ((b[4] & 0xff) << 16) | ((b[3] & 0xff) << 8) | (b[2] & 0xff));
			calories = (((b[7] & 0xff) << 8) | (b[6] & 0xff));
			hour = (b[8] & 0xff);
			
			addActivityDetailEntry(activityID, steps, distance, calories, hour);
			
			steps = (((b[10] & 0xff) << 8) | (b[9] & 0xff));
			distance = (((b[14] & 0xff) << 24) | ((b[13] & 0xff) << 16) | ((b[12] & 0xff) << 8) | (b[11] & 0xff));
			calories = (((b[16] & 0xff) << 8) | (b[15] & 0xff));
			hour = (b[17] & 0xff);
			
			addActivityDetailEntry(activityID, steps, distance, calories, hour);
		}
	}
	
	public void clearActivityDetail(int activityID){
		SQLiteDatabase db= GoUpDB.getInstance(context).getWritableDatabase();
		String sql = String.format("DELETE FROM activity_detail WHERE activity_id=%d", activityID);
		try{
			db.execSQL(sql);
		}catch(Exception e){}
	}
	
	/**
	 * Detail rows are deleted per activity before the activity rows, because the activity ids are
	 * needed to find them.
	 */
	public void clearActivityData(User user){
		SQLiteDatabase db= GoUpDB.getInstance(context).getWritableDatabase();
		String sql = String.format("SELECT activity_id FROM activity WHERE user_id=%d", user.userID);
		Cursor c = db.rawQuery(sql, null);
		while(c.moveToNext()){
			int activityID = c.getInt(0);
			clearActivityDetail(activityID);
		}
		c.close();
		
		sql = String.format("DELETE FROM activity WHERE user_id=%d", user.userID);
		try{
			db.execSQL(sql);
		}catch(Exception e){}
	}
}
