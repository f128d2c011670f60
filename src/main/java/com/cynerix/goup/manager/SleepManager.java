/*
 * Turns sleep summaries and per-minute sleep-state packets from a device into rows of the SQLite
 * sleep table, and reads them back as averages, per-period hour series, goal percentages and
 * minute-by-minute timelines. Every query is scoped to the session user and does nothing when no
 * user is set. parseData must run before the parseDetailData calls for the same record, because it
 * resets the shared temp fields that track how many minutes are expected and how many have been
 * buffered. Dates are normalized with the app time zone captured when the instance is built.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.SleepInfo;
import com.cynerix.goup.model.SleepRecord;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class SleepManager {
	
	public static final String TAG = "SleepManager";
	
	/**
	 * Set once by setUp; every database call passes it to GoUpDB.getInstance.
	 */
	private Context context;
	private static SleepManager instance = null;
	/**
	 * Shared between parseData and parseDetailData. This is the packet count from the summary
	 * header, used to decide which detail packet is the last.
	 */
	private int tempDetailDataLength;
	/**
	 * Expected number of minute entries, taken as the whole minutes from the record's start to its
	 * end.
	 */
	private int tempNoOfMinutes;
	/**
	 * Minute entries buffered so far; appending stops once it reaches tempNoOfMinutes.
	 */
	private int tempNoOfMinutesAdded;
	/**
	 * Comma-separated state buffer for the record being received. A sequence-2 detail packet
	 * replaces it.
	 */
	private StringBuffer tempString;
	/**
	 * Copied from the session in the constructor, so later changes to the session time zone do not
	 * reach this instance.
	 */
	protected TimeZone timeZone;

	/**
	 * Lazily creates one shared instance; synchronized so that concurrent first calls cannot
	 * create two.
	 */
	public synchronized static SleepManager getInstance() {
		if (instance == null) {
			instance = new SleepManager();
		}
		return instance;
	}
	
	/**
	 * Clamps a window end to the start of today when it lies in the future. Dates already at or
	 * before today pass through unchanged.
	 */
	private Date replaceByTodayIfNeeded(Date date) {
		Date searchingDate = date;
		Date todayDate = AndUtils.getNormalizedDate(new Date(), timeZone);
		if (todayDate.compareTo(searchingDate) < 0) {
			searchingDate = todayDate;
		}
		
		return searchingDate;
	}
	
	public SleepManager() {
		timeZone = Session.getInstance().appTimeZone;
	}
	
	/**
	 * Only the first non-null context is kept; later calls are ignored.
	 */
	public void setUp(Context context) {
		if (this.context == null)
			this.context = context;
	}

	/**
	 * Sums each duration column over rows whose end_time falls in [startTime, endTime) and divides
	 * the sums by AndUtils.daysBetween of the bounds, not by the row count. When that day count is
	 * 0 the raw sums are returned. The returned start is the first row's start_time and the end is
	 * the last row's end_time, both null when no row matched.
	 */
	private SleepInfo getSleepInfo(Date startTime, Date endTime) {
		long sleepTime;
		long deepSleepTime;
		long lightSleepTime;
		long wakeUpTime;
		long sleepTarget;
		
		sleepTime = 0;
		deepSleepTime = 0;
		lightSleepTime = 0;
		wakeUpTime = 0;
		sleepTarget = 0;
		int count = 0;
		
		User user = Session.getInstance().user;
		Date newStartTime = null;
		Date newEndTime = null;
		
		if (user != null) {
			String startDateString = AndUtils.stringFromDate(startTime);
			String endDateString = AndUtils.stringFromDate(endTime);
			
			SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
			
			String sql = "SELECT sleep_time, deep_sleep_time, light_sleep_time, wake_up_time, sleep_target, start_time, end_time FROM sleep WHERE ";
			// A session belongs to the window in which it ends, so a night that starts before
			// midnight counts toward the following day.
			sql += "end_time >= '" + startDateString + "' and end_time < '" + endDateString + "' and ";
			sql += "user_id = " + user.userID;
			
			Cursor c = db.rawQuery(sql, null);
			Date tempDate = null;
			while (c.moveToNext()) {
				sleepTime += c.getLong(0);
				deepSleepTime += c.getLong(1);
				lightSleepTime += c.getLong(2);
				wakeUpTime += c.getLong(3);
				sleepTarget += c.getLong(4);
				
				String startDatetimeString = c.getString(5);
				String endDatetimeString = c.getString(6);
				
				Date startDate = AndUtils.dateFromString(startDatetimeString);
				Date endDate = AndUtils.dateFromString(endDatetimeString);
				
				if (newStartTime == null) {
					newStartTime = startDate;
				}
				newEndTime = endDate;
				
				endDate = AndUtils.getNormalizedDate(endDate, timeZone);
				
				if (tempDate == null || tempDate.equals(endDate) == false) {
					tempDate = endDate;
					count++;
				}
			}
			
			// The distinct-day count from the loop is replaced here. A 7-day window clamped by
			// replaceByTodayIfNeeded therefore divides by the days elapsed so far, as daysBetween
			// counts them.
			count = AndUtils.daysBetween(startTime, endTime);
			if (count > 0) {
				sleepTime = sleepTime / count;
				deepSleepTime = deepSleepTime / count;
				lightSleepTime = lightSleepTime / count;
				wakeUpTime = wakeUpTime / count;
				sleepTarget = sleepTarget / count;
			}
			c.close();
		}
		
		SleepInfo sleepInfo = new SleepInfo(sleepTime, deepSleepTime, lightSleepTime, wakeUpTime, sleepTarget, newStartTime, newEndTime);
		return sleepInfo;
	}
	
	/**
	 * Returns the single row at position requestIndex in cursor order, with no averaging. If the
	 * index is past the last row, all values are zero and both dates are null.
	 */
	private SleepInfo getSleepInfoByIndex(Date startTime, Date endTime, int requestIndex) {
		long sleepTime;
		long deepSleepTime;
		long lightSleepTime;
		long wakeUpTime;
		long sleepTarget;
		
		sleepTime = 0;
		deepSleepTime = 0;
		lightSleepTime = 0;
		wakeUpTime = 0;
		sleepTarget = 0;
		int count = 0;
		
		User user = Session.getInstance().user;
		Date newStartTime = null;
		Date newEndTime = null;
		
		if (user != null) {
			String startDateString = AndUtils.stringFromDate(startTime);
			String endDateString = AndUtils.stringFromDate(endTime);
			
			SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
			
			String sql = "SELECT sleep_time, deep_sleep_time, light_sleep_time, wake_up_time, sleep_target, start_time, end_time FROM sleep WHERE ";
			sql += "end_time >= '" + startDateString + "' and end_time < '" + endDateString + "' and ";
			sql += "user_id = " + user.userID;
			
			Cursor c = db.rawQuery(sql, null);
			int index = 0;
			while (c.moveToNext()) {
				if (requestIndex == index) {
					sleepTime = c.getLong(0);
					deepSleepTime = c.getLong(1);
					lightSleepTime = c.getLong(2);
					wakeUpTime = c.getLong(3);
					sleepTarget = c.getLong(4);
					
					String startDatetimeString = c.getString(5);
					String endDatetimeString = c.getString(6);
					
					Date startDate = AndUtils.dateFromString(startDatetimeString);
					Date endDate = AndUtils.dateFromString(endDatetimeString);
					
					// count stays 0 in this method, so the matched row's start is always used.
					if (count == 0) {
						newStartTime = startDate;
					}
					newEndTime = endDate;
					
					DLog.e("", "sleepTime:" + sleepTime + " deepSleepTime:" + deepSleepTime + " lightSleepTime" + lightSleepTime);
					
					break;
				}
				index++;
			}
			
			c.close();
		}
		
		SleepInfo sleepInfo = new SleepInfo(sleepTime, deepSleepTime, lightSleepTime, wakeUpTime, sleepTarget, newStartTime, newEndTime);
		return sleepInfo;
	}
	
	/**
	 * Like getWeeklySleepValues, but leaves the values in seconds rather than converting them to
	 * hours.
	 */
	private List<Float> getSleepValues(Date startTime, long interval, int count) {
		List<Float> values = new ArrayList<Float>();
		Date date = startTime;
		for (int i = 0; i < count; i++) {
			date = AndUtils.getNormalizedDate(date, timeZone);
			SleepInfo sleepInfo = getDailySleepInfo(date, 7);
			float sleepTime = sleepInfo.sleepTime;
			values.add(Float.valueOf(sleepTime));
			
			date = AndUtils.getDateOffsetDay(date, 7, timeZone);
		}
		return values;
	}
	
	/**
	 * Returns the greatest end_time stored for the session user, or null when there is no user or
	 * no row.
	 */
	public Date getLastDate() {
		
		Date date = null;
		User user = Session.getInstance().user;
		
		if (user != null) {
			SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
			int userID = user.userID;
			Cursor c = db.rawQuery("SELECT end_time FROM sleep WHERE user_id =" + userID + " ORDER BY end_time DESC LIMIT 1", null);
			while (c.moveToNext()) {
				String dateString = c.getString(0);
				date = AndUtils.dateFromString(dateString);
				break;
			}
			c.close();
		}
		return date;
	}
	
	/**
	 * Percent of goal reached, using deep plus light sleep only. The goal is the period's summed
	 * sleep_target when the device supports targets, otherwise settings.goalSleep. Example: 25200
	 * s of sleep against a 28800 s goal gives 2520000 / 28800 = 87, truncated by integer division.
	 */
	public float getGoalPercentage(Date date, int interval) {
		SleepInfo sleepInfo = getDailySleepInfo(date, interval);
		
		long totalSleep = sleepInfo.deepSleepTime + sleepInfo.lightSleepTime;
		int percentage = 0;
		
		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
		if (deviceInfo != null && deviceInfo.supportSleepTarget()) {
			long goalSleep = sleepInfo.sleepTarget;
			if (goalSleep > 0) {
				percentage = (int) totalSleep * 100 / (int) goalSleep;	
			}
		} else {
			Settings settings = Session.getInstance().settings;
			if (settings != null) {
				long goalSleep = settings.goalSleep;
				if (goalSleep > 0) {
					percentage = (int) totalSleep * 100 / (int) goalSleep;
				}
			}
		}
		
		return percentage;
	}
	
	/**
	 * Window runs from the first of the month for numOfMonth months, clamped to today, so the
	 * current month is averaged over the days so far.
	 */
	public SleepInfo getMonthlySleepInfo(Date date, int numOfMonth) {
		Date startDate = AndUtils.getNormalizedMonth(date, timeZone);
		Date endDate = AndUtils.getDateOffsetMonth(startDate, numOfMonth, timeZone);
		endDate = replaceByTodayIfNeeded(endDate);
		return getSleepInfo(startDate, endDate);
	}
	
	/**
	 * Window of interval days from the normalized date. Only 7-day windows are clamped to today;
	 * windows of other lengths may extend into the future.
	 */
	public SleepInfo getDailySleepInfo(Date date, int interval) {
		Date startDate = AndUtils.getNormalizedDate(date, timeZone);
		Date endDate = AndUtils.getDateOffsetDay(startDate, interval, timeZone);
		if (interval == 7) {
			endDate = replaceByTodayIfNeeded(endDate);
		}

		return getSleepInfo(startDate, endDate);
	}
	
	/**
	 * Same one-day window and row selection as getCurrentDaySleepRecord(Date, int), but returns
	 * the summary values of the chosen row.
	 */
	public SleepInfo getDailySleepInfoByIndex(Date date, int index) {
		Date startDate = AndUtils.getNormalizedDate(date, timeZone);
		Date endDate = AndUtils.getDateOffsetDay(startDate, 1, timeZone);
		
		return getSleepInfoByIndex(startDate, endDate, index);
	}
	
	/**
	 * One value per day for count consecutive days from baseDate, in hours. Example: 27000 s
	 * becomes 27000 / 60 / 60 = 7.5.
	 */
	public List<Float> getDailySleepValues(Date baseDate, int count) {
		List<Float> values = new ArrayList<Float>();
		Date date = baseDate;
		for (int i = 0; i < count; i++) {
			
			date = AndUtils.getNormalizedDate(date, timeZone);
			SleepInfo sleepInfo = getDailySleepInfo(date, 1);
			float sleepTime = sleepInfo.sleepTime * 1.0f / 60 / 60;
			values.add(Float.valueOf(sleepTime));
			
			date = AndUtils.getDateOffsetDay(date, 1, timeZone);
		}
		return values;
	}
	
	/**
	 * One value per 7-day block, each being that block's daily average in hours.
	 */
	public List<Float> getWeeklySleepValues(Date baseDate, int count) {
		List<Float> values = new ArrayList<Float>();
		Date date = baseDate;
		for (int i = 0; i < count; i++) {
			date = AndUtils.getNormalizedDate(date, timeZone);
			SleepInfo sleepInfo = getDailySleepInfo(date, 7);
			float sleepTime = sleepInfo.sleepTime * 1.0f / 60 / 60;
			values.add(Float.valueOf(sleepTime));
			
			date = AndUtils.getDateOffsetDay(date, 7, timeZone);
		}
		return values;
	}
	
	/**
	 * One value per calendar month, starting from baseDate's month.
	 */
	public List<Float> getMonthlySleepValues(Date baseDate, int count) {
		List<Float> values = new ArrayList<Float>();
		Date date = baseDate;
		for (int i = 0; i < count; i++) {
			date = AndUtils.getNormalizedMonth(date, timeZone);
			SleepInfo sleepInfo = getMonthlySleepInfo(date, 1);
			float sleepTime = sleepInfo.sleepTime * 1.0f / 60 / 60;
			values.add(Float.valueOf(sleepTime));
			
			date = AndUtils.getDateOffsetMonth(date, 1, timeZone);
		}
		return values;
	}
	
	/**
	 * Builds a per-minute state list for the row at position requestIndex among the rows ending
	 * that day. Codes 0, 1 and 2 map to deep sleep, light sleep and wake; any other code maps to
	 * UNKNOWN. Ordinals are stored rather than enum values. If nothing matches, the record starts
	 * at the day's start with an empty list.
	 */
	public SleepRecord getCurrentDaySleepRecord(Date date, int requestIndex) {
		List<Integer> sleepStates = new ArrayList<Integer>();
		Date startDate = AndUtils.getNormalizedDate(date, timeZone);
		Date endDate = AndUtils.getDateOffsetDay(startDate, 1, timeZone);
		
		User user = Session.getInstance().user;
		
		if (user != null) {
			String startDateString = AndUtils.stringFromDate(startDate);
			String endDateString = AndUtils.stringFromDate(endDate);
			
			SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
			
			String sql = "SELECT start_time, record, end_time FROM sleep WHERE ";
			sql += "end_time >= '" + startDateString + "' and end_time < '" + endDateString + "' and ";
			sql += "user_id = " + user.userID;
			
			Cursor c = db.rawQuery(sql, null);
			int count = 0;
			while (c.moveToNext()) {
				if (count == requestIndex) {
					String startDatetimeString = c.getString(0);
					String recordString = c.getString(1);
					String endDatetimeString = c.getString(2);
					
					Date sDate = AndUtils.dateFromString(startDatetimeString);
					Date eDate = AndUtils.dateFromString(endDatetimeString);
					
					// The record is anchored at the session's own start, not at midnight.
					startDate = sDate;
					
					// A malformed entry stops parsing; the states parsed before it are kept and
					// the rest are filled in by the padding below.
					try {
						String[] strings = recordString.split(",");
						DLog.e(TAG, "strings length:" + strings.length + ", content : " + recordString);
						for (int i = 0; i < strings.length; i++) {
							SleepRecord.State sleepState = SleepRecord.State.UNKNOWN;
							int value = Integer.parseInt(strings[i]);
							switch (value) {
							case 0:
								sleepState = SleepRecord.State.DEEP_SLEEP;
								break;
							
							case 1:
								sleepState = SleepRecord.State.LIGHT_SLEEP;
								break;
								
							case 2:
								sleepState = SleepRecord.State.WAKE_UP;
								break;
							} 
							
							sleepStates.add(sleepState.ordinal());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
						
					// Pads the list to the session length in minutes by repeating the last state.
					// Example: a 60-minute session with 55 parsed states gets 5 copies of the
					// 55th. An empty list is padded with UNKNOWN instead.
					long diff = eDate.getTime() - sDate.getTime();
					long diffInNumOfMin = TimeUnit.MILLISECONDS.toSeconds(diff) / 60;
					diffInNumOfMin = diffInNumOfMin - sleepStates.size();
					
					for (int i = 0; i < diffInNumOfMin; i++) {
						if (sleepStates.size() > 0) {
							Integer lastValue = Integer.valueOf(sleepStates.get(sleepStates.size() - 1));
							sleepStates.add(lastValue);
						} else {
							sleepStates.add(SleepRecord.State.UNKNOWN.ordinal());
						}	
					}
				}
				count++;
			}
			c.close();
		}
		
		SleepRecord sleepRecord = new SleepRecord(startDate, sleepStates);
		return sleepRecord;
	}
	
	/**
	 * Joins all rows ending that day into one timeline that starts at the first row's start.
	 * Uncovered minutes between rows are filled with UNKNOWN, so that list position n is n minutes
	 * after firstStartDate.
	 */
	public SleepRecord getCurrentDaySleepRecord(Date date) {
		List<Integer> sleepStates = new ArrayList<Integer>();
		Date startDate = AndUtils.getNormalizedDate(date, timeZone);
	
		Date firstStartDate = startDate; // start time of the first record of the day
		Date previousEndDate = startDate;
		Date endDate = AndUtils.getDateOffsetDay(startDate, 1, timeZone);
		
		
		
		User user = Session.getInstance().user;
		
		if (user != null) {
			String startDateString = AndUtils.stringFromDate(startDate);
			String endDateString = AndUtils.stringFromDate(endDate);
			
			SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
			
			String sql = "SELECT start_time, record, end_time FROM sleep WHERE ";
			sql += "end_time >= '" + startDateString + "' and end_time < '" + endDateString + "' and ";
			sql += "user_id = " + user.userID;
			
			Cursor c = db.rawQuery(sql, null);
			int count = 0;
			while (c.moveToNext()) {

					String startDatetimeString = c.getString(0);
					String recordString = c.getString(1);
					String endDatetimeString = c.getString(2);
					
					Date sDate = AndUtils.dateFromString(startDatetimeString);
					Date eDate = AndUtils.dateFromString(endDatetimeString);
					
					// Seeding previousEndDate with the first row's end means no gap is inserted
					// before that row.
					if(count == 0){
						firstStartDate =  sDate;
						previousEndDate = eDate;
					}
		
					
					try {
						
						String[] strings = recordString.split(",");
						
						// fill the gap between the previous record and this one with unknown states
						if (previousEndDate.compareTo(sDate) < 0) {
							long missedTime = sDate.getTime() - previousEndDate.getTime();
							long missedMinInterval = TimeUnit.MILLISECONDS.toSeconds(missedTime) / 60;
							
							for (int i = 0; i < missedMinInterval; i++) {
								sleepStates.add(SleepRecord.State.UNKNOWN.ordinal());
							}
						}
						previousEndDate = eDate;
						for (int i = 0; i < strings.length; i++) {
							SleepRecord.State sleepState = SleepRecord.State.UNKNOWN;
							int value = Integer.parseInt(strings[i]);
							switch (value) {
							case 0:
								sleepState = SleepRecord.State.DEEP_SLEEP;
								break;
							
							case 1:
								sleepState = SleepRecord.State.LIGHT_SLEEP;
								break;
								
							case 2:
								sleepState = SleepRecord.State.WAKE_UP;
								break;
							} 
							
							sleepStates.add(sleepState.ordinal());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
						
				
					// After each row, the list is padded so its length equals the minutes from the
					// first start to this row's end. Example: rows 01:00–02:00 and 02:30–04:00
					// give 60 states, 30 UNKNOWN and 90 states, which is 180 minutes.
					long diff = eDate.getTime() - firstStartDate.getTime();
					long diffInNumOfMin = TimeUnit.MILLISECONDS.toSeconds(diff) / 60;
					diffInNumOfMin = diffInNumOfMin - sleepStates.size();
					
					for (int i = 0; i < diffInNumOfMin; i++) {
						if (sleepStates.size() > 0) {
							Integer lastValue = Integer.valueOf(sleepStates.get(sleepStates.size() - 1));
							sleepStates.add(lastValue);
						} else {
							sleepStates.add(SleepRecord.State.UNKNOWN.ordinal());
						}	
					}
				
				count++;
			}
			c.close();
		}
		
		SleepRecord sleepRecord = new SleepRecord(firstStartDate, sleepStates);
		return sleepRecord;
	}
	
	/**
	 * Counts rows whose end_time falls within the given day, using the same window as the timeline
	 * methods, so valid indexes run from 0 to the count minus 1.
	 */
	public int getNoOfSleepRecords(Date date) {
		int count = 0;
		
		User user = Session.getInstance().user;
		if (user != null) {
			Date startDate = AndUtils.getNormalizedDate(date, timeZone);
			Date endDate = AndUtils.getDateOffsetDay(startDate, 1, timeZone);
			
			String startDateString = AndUtils.stringFromDate(startDate);
			String endDateString = AndUtils.stringFromDate(endDate);
			
			SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
			
			String sql = "SELECT start_time FROM sleep WHERE ";
			sql += "end_time >= '" + startDateString + "' and end_time < '" + endDateString + "' and ";
			sql += "user_id = " + user.userID;
			
			Cursor c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				count++;
			}
			c.close();
		}
		
		return count;
	}
	
	/**
	 * Decodes a summary packet of at least 40 bytes and upserts it as a sleep row with an empty
	 * record. It returns the row id, or -1 when there is no user, the packet is short, the start
	 * minute exceeds 60, or the insert fails. It also primes the temp fields for the detail
	 * packets that follow.
	 */
	public int parseData(byte[] data) {
		int sleepID = -1;
		
		User user = Session.getInstance().user;
		
		if (user != null && data.length >= 40) {
			int startMinByteIndex = 0;
			int startHourByteIndex = 1;
			int startDayByteIndex = 2;
			int startMonthByteIndex = 3;
			int startYearByteIndex = 4;
			int endMinByteIndex = 5;
			int endHourByteIndex = 6;
			int endDayByteIndex = 7;
			int endMonthByteIndex = 8;
			int endYearByteIndex = 9;
			int sequenceByteIndex = 10;
			int noOfDataByteIndex1 = 12;
			int noOfDataByteIndex2 = 11;
			int noOfDailyByteIndex = 13;
			// for each duration: index 1 holds the minutes, index 2 the hours
			int sleepTimeByteIndex1 = 20;
			int sleepTimeByteIndex2 = 21;
			int deepSleepTimeByteIndex1 = 22;
			int deepSleepTimeByteIndex2 = 23;
			int lightSleepTimeByteIndex1 = 24;
			int lightSleepTimeByteIndex2 = 25;
			int wakeUpTimeByteIndex1 = 26;
			int wakeUpTimeByteIndex2 = 27;
			int sleepTargetByteIndex1 = 28;
			int sleepTargetByteIndex2 = 29;
			
			int startMin = (data[startMinByteIndex] & 0xFF);
			int startHour = (data[startHourByteIndex] & 0xFF);
			int startDay = (data[startDayByteIndex] & 0xFF);
			int startMonth = (data[startMonthByteIndex] & 0xFF);
			int startYear = (data[startYearByteIndex] & 0xFF) + 2000;
			int endMin = (data[endMinByteIndex] & 0xFF);
			int endHour = (data[endHourByteIndex] & 0xFF);
			int endDay = (data[endDayByteIndex] & 0xFF);
			int endMonth = (data[endMonthByteIndex] & 0xFF);
			int endYear = (data[endYearByteIndex] & 0xFF) + 2000;
			int sequence = (data[sequenceByteIndex] & 0xFF);
			// Little-endian 16-bit count with byte 11 low and byte 12 high. Example: byte 11 =
			// 0x2C and byte 12 = 0x01 give 0x012C = 300.
			int noOfData = (0x0000 | (data[noOfDataByteIndex1] << 8) & 0xFF00) | data[noOfDataByteIndex2] & 0x00FF;
			int noOfDaily = (data[noOfDailyByteIndex] & 0xFF);
			int sleepTime1 = (data[sleepTimeByteIndex1] & 0xFF);
			int sleepTime2 = (data[sleepTimeByteIndex2] & 0xFF);
			
			int deepSleepTime1 = (data[deepSleepTimeByteIndex1] & 0xFF);
			int deepSleepTime2 = (data[deepSleepTimeByteIndex2] & 0xFF);
			
			int lightSleepTime1 = (data[lightSleepTimeByteIndex1] & 0xFF);
			int lightSleepTime2 = (data[lightSleepTimeByteIndex2] & 0xFF);
			
			int wakeUpTime1 = (data[wakeUpTimeByteIndex1] & 0xFF);
			int wakeUpTime2 = (data[wakeUpTimeByteIndex2] & 0xFF);
			
			int sleepTargetTime1 = (data[sleepTargetByteIndex1] & 0xFF);
			int sleepTargetTime2 = (data[sleepTargetByteIndex2] & 0xFF);
			
			// A start minute above 60 rejects the whole packet before any state is changed.
			if (startMin > 60) {
				sleepID = -1;
			} else {
				tempDetailDataLength = noOfData;

				TimeZone timeZone = Session.getInstance().appTimeZone;
				Date sDate = AndUtils.getDateByInt(startYear, startMonth, startDay, startHour, startMin, 0, timeZone);
				Date eDate = AndUtils.getDateByInt(endYear, endMonth, endDay, endHour, endMin, 0, timeZone);
				
				// Converts hours and minutes to seconds. Example: byte 21 = 7 and byte 20 = 30
				// give 7*3600 + 30*60 = 27000.
				long sTime = sleepTime2 * 60 * 60 + sleepTime1 * 60;
				long dSTime = deepSleepTime2 * 60 * 60 + deepSleepTime1 * 60;
				long lSTime = lightSleepTime2 * 60 * 60 + lightSleepTime1 * 60;
				long wUTime = wakeUpTime2 * 60 * 60 + wakeUpTime1 * 60;
				long sTarget = sleepTargetTime2 * 60 * 60 + sleepTargetTime1 * 60;
				
				long diffSeconds = (eDate.getTime() - sDate.getTime()) / 1000;
				tempNoOfMinutes = (int)(diffSeconds / 60);
				tempNoOfMinutesAdded = 0;
				
				int userID = user.userID;
				sleepID = addSleepEntry(sDate, eDate, sequence, noOfData, noOfDaily, 
						sTime, dSTime, lSTime, wUTime, sTarget, "", userID);
			}
		}
		
		return sleepID;
	}
	
	/**
	 * Appends per-minute states from a detail packet to tempString. Each of the first 16 bytes
	 * that holds 0, 1 or 2 is expanded to five entries, and other bytes are skipped. Appending
	 * stops once tempNoOfMinutes entries exist. Example: with 12 minutes expected, bytes 0, 1 and
	 * 2 give "0,0,0,0,0,1,1,1,1,1,2,2".
	 */
	public void parseDetailData(byte[] data, int sleepID) {
		
		if (tempNoOfMinutesAdded < tempNoOfMinutes && data.length >= 20) {
			int sequenceByteIndex = 18;
			int sequence = (data[sequenceByteIndex] & 0xFF);
			// each state byte stands for this many minutes
			int inputDataUnit = 5;
			
			boolean finished = false;
			
			// Sequence 2 opens a new buffer, and its first entry is written without a leading
			// comma.
			if (sequence == 2) {
				tempString = new StringBuffer();
				for (int index = 0; index < 16 && !finished; index++) {
					if ((data[index] == 0 || data[index] == 1 || data[index] == 2)) {
						if (tempString.length() == 0) {
							tempString.append(data[index]);
							tempNoOfMinutesAdded++;
							if (tempNoOfMinutesAdded >= tempNoOfMinutes) {
								break;
							}
							
							for (int i = 1; i < inputDataUnit; i++) {
								tempString.append("," + data[index]);
								tempNoOfMinutesAdded++;
								if (tempNoOfMinutesAdded >= tempNoOfMinutes) {
									finished = true;
									break;
								}
							}
						} else {
							for (int i = 0; i < inputDataUnit; i++) {
								tempString.append("," + data[index]);
								tempNoOfMinutesAdded++;
								if (tempNoOfMinutesAdded >= tempNoOfMinutes) {
									finished = true;
									break;
								}
							}
						}
					}
				}
			} else {
				// Later packets only append when a buffer exists and the sequence does not exceed
				// tempDetailDataLength + 1.
				if (sequence <= tempDetailDataLength + 1 && tempString != null) {				
					for (int index = 0; index < 16 && !finished; index++) {
						if ((data[index] == 0 || data[index] == 1 || data[index] == 2)) {
							for (int i = 0; i < inputDataUnit; i++) {
								tempString.append("," + data[index]);
								tempNoOfMinutesAdded++;
								if (tempNoOfMinutesAdded >= tempNoOfMinutes) {
									finished = true;
									break;
								}
							}
						}
					}
				}
			}
			
			// The packet with sequence tempDetailDataLength + 1 or higher writes the buffer to the
			// row. Example: with noOfData 3, packets 2, 3 and 4 are appended and packet 4 triggers
			// the write.
			if (sequence >= tempDetailDataLength + 1 && tempString != null) {
				updateSleepRecord(sleepID, tempString.toString());
			}
		}
	}
	
	/**
	 * Replaces the record column of one row. Any exception from execSQL is caught and not
	 * reported.
	 */
	private void updateSleepRecord(int sleepID, String record) {
		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
		String sql = String.format("UPDATE sleep set record = '%s' WHERE sleep_id = %d", record, sleepID);
    	try {
    		db.execSQL(sql);
    	} catch (Exception exception) {
    	}
	}
	
	/**
	 * Upserts keyed on start_time and user. A matching row has every column overwritten, record
	 * included, so parseData's empty record clears earlier detail until parseDetailData writes it
	 * again. Otherwise a row is inserted and its id is read back with last_insert_rowid().
	 */
	private int addSleepEntry(Date startTime, Date endTime, int sequenceNo, int noOfData, int noOfDaily,
			long sleepTime, long deepSleepTime, long lightSleepTime, long wakeUpTime, long sleepTarget,
			String record, int userID) {
		
		int sleepID = -1;
		
		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
		String startTimeString = AndUtils.stringFromDate(startTime);
		String endTimeString = AndUtils.stringFromDate(endTime);
		
    	String sql = "SELECT sleep_id FROM sleep WHERE start_time='" + startTimeString + "' AND user_id=" + userID;
    	Cursor c = db.rawQuery(sql, null);
    	if (c != null) {
	    	if (c.moveToFirst()) {
	    		sleepID = c.getInt(0);
	    	}
	    	c.close();
    	}
		
		if (sleepID != -1) {
			sql = String.format("UPDATE sleep SET start_time='%s', end_time='%s', sequence_no=%d, no_of_data=%d, no_of_daily=%d, sleep_time=%d, deep_sleep_time=%d, light_sleep_time=%d, wake_up_time=%d, sleep_target=%d, record='%s' WHERE sleep_id=%d", 
					startTimeString, endTimeString, sequenceNo, noOfData, noOfDaily, sleepTime, deepSleepTime,
					lightSleepTime, wakeUpTime, sleepTarget, record, sleepID);
			
			try {
	    		db.execSQL(sql);
	    	} catch (Exception exception) {
	    	}
		} else {
			sql = String.format("INSERT INTO sleep (start_time, end_time, sequence_no, no_of_data, no_of_daily, sleep_time, deep_sleep_time, light_sleep_time, wake_up_time, sleep_target, record, user_id) values ('%s', '%s', %d, %d, %d, %d, %d, %d, %d, %d, '%s', %d)", 
					startTimeString, endTimeString, sequenceNo, noOfData, noOfDaily, sleepTime, deepSleepTime,
					lightSleepTime, wakeUpTime, sleepTarget, record, userID);
			
	    	try {
	    		db.execSQL(sql);
	    		
	    		sql = "SELECT last_insert_rowid()";
	    		Cursor idCursor = db.rawQuery(sql, null);
	    		if (idCursor != null && idCursor.moveToFirst()) {
	    			sleepID = idCursor.getInt(0);
	    		}

	    		idCursor.close();
	    		
	    	} catch (Exception exception) {
	    	}
		}
		
		return sleepID;
	}
	
	/**
	 * Deletes all sleep rows of the given user; user must be non-null because its userID is read
	 * directly.
	 */
	public void clearSleepData(User user) {
		
		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
		
		String sql = String.format("DELETE FROM sleep WHERE user_id = %d", user.userID);
		
    	try {
    		db.execSQL(sql);
    	} catch (Exception exception) {
    	}
	}
}
