/*
 * Holds the user's watch preferences: display formats, measurement units, daily goals, the sleep
 * schedule and alert windows. Times of day are kept as seconds after midnight. The no-argument
 * constructor fills in defaults, the copy constructor takes every field from another instance, and
 * the long constructor sets each field from its own argument. setUnit switches the weight,
 * distance and height units together, and print writes part of the state to the error log.
 */
package com.cynerix.goup.model;

import com.cynerix.goup.util.DLog;

import java.util.Date;

public class Settings {

	public static final String TAG = "Settings";
	
	public static enum DateFormat {
		 FORMAT_MMDD
		,FORMAT_DDMM
	};
	
	public static enum Location
	{
		LEFT_HAND,
		RIGHT_HAND,
		WAIST
	}
	
	public static enum Sex
	{
		FEMALE, //女 
		MALE
	};

	public static enum Unit
	{
		UK, 
		US
	};

	public static enum TimeFormat
	{
		FORMAT_12, 
		FORMAT_24
	};

	public static enum WeightUnit {
		KG,
		LB
	};
	
	public static enum DistanceUnit {
		MILE,
		KM
	}
	
	public static enum HeightUnit {
		CM,
		INCH
	}
	
	public TimeFormat timeFormat;
	public DistanceUnit distanceUnit;
	public WeightUnit weightUnit;
	public HeightUnit heightUnit;
	
	public Date lastSyncDate;
	/**
	 * Seconds after midnight, so the default 23:30 is 23*3600 + 30*60 = 84600.
	 */
	public long timeToBed;	//s
	public long wakeUpTime; //s
	
	public int goalSteps;
	public int goalCalories;
	/**
	 * A duration in seconds, not a time of day; the default 8 hours is 28800.
	 */
	public long goalSleep; //s
	
	public int window;
	public int sleepAuto;
	public int display;
	
	public long idleTime; //s
	public boolean alarmOn;
	public boolean idleTimeOn;
	
	public boolean vibrationOn;
	
	public DateFormat dateFormat;
	
	public boolean hourlyAlertOn;
	/**
	 * Together with phoneAlertEndTime this bounds a daily window in seconds after midnight; the
	 * defaults run from 23400 (06:30) to 82800 (23:00).
	 */
	public long phoneAlertStartTime; //s
	public long phoneAlertEndTime; //s
	public Location location;

	public long goalExerciseTime;
	public int goalDistance;
	
	/**
	 * Fields not set here keep their Java defaults: dateFormat is null, sleepAuto, display and
	 * idleTime are 0, and alarmOn and vibrationOn are false.
	 */
	public Settings()
	{
		goalSteps = 10000;
		goalCalories = 2006;
		window = 10;
		timeToBed = 60*60*23 + 60*30; //23:30
		wakeUpTime = 60*60*6; //06:00
		goalSleep = 60*60*8; //8 hours
		weightUnit = WeightUnit.KG;
		lastSyncDate = null;
		distanceUnit = DistanceUnit.KM;
		timeFormat = TimeFormat.FORMAT_12;
		
		idleTimeOn = false;
		
		heightUnit = HeightUnit.CM;
		
		goalDistance = 5000;
		goalExerciseTime = 3600;
		
		hourlyAlertOn = false;
		phoneAlertStartTime	= 60*60*6 + 60*30; //06:30
		phoneAlertEndTime = 60*60*23; //23:00
		
		location = Location.LEFT_HAND;
	}
	
	/**
	 * Copies all 24 fields, but lastSyncDate is the same Date object as the source's, so changing
	 * that Date through one instance changes it in both.
	 */
	public Settings(Settings settings)
	{
		sleepAuto = settings.sleepAuto;
		timeToBed = settings.timeToBed;
		alarmOn = settings.alarmOn;
		wakeUpTime = settings.wakeUpTime;
		window = settings.window;
		vibrationOn = settings.vibrationOn;
		goalSteps = settings.goalSteps;
		goalCalories = settings.goalCalories;
		goalSleep = settings.goalSleep;
		
		goalExerciseTime = settings.goalExerciseTime;
		goalDistance = settings.goalDistance;
		
		lastSyncDate = settings.lastSyncDate;
		
		idleTimeOn = settings.idleTimeOn;
		idleTime = settings.idleTime;
		
		dateFormat = settings.dateFormat;
		timeFormat = settings.timeFormat;
		
		phoneAlertStartTime = settings.phoneAlertStartTime;
		phoneAlertEndTime = settings.phoneAlertEndTime;
		
		hourlyAlertOn = settings.hourlyAlertOn;
		
		display = settings.display;
		
		distanceUnit = settings.distanceUnit;
		weightUnit = settings.weightUnit;
		heightUnit = settings.heightUnit;
		
		location = settings.location;
	}
	
	/**
	 * Each argument maps onto the field of the same name, and none is checked, so null units or
	 * formats pass straight through.
	 */
	public Settings(TimeFormat timeFormat_, DistanceUnit distanceUnit_, 
			WeightUnit weightUnit_, HeightUnit heightUnit_,
			Date lastSyncDate_, long timeToBed_, long wakeUpTime_, 
			long goalSleep_, int goalSteps_, int goalCalories_, 
			int window_, int sleepAuto_, int display_, 
			long idleTime_, boolean alarmOn_, boolean idleTimeOn_, boolean vibrationOn_, 
			DateFormat dateFormat_,
			
			long goalExerciseTime_, int goalDistance_, 
			
			boolean hourlyAlertOn_,
			long phoneAlertStartTime_, long phoneAlertEndTime_,
			
			Location location_
			)
	{
		timeFormat = timeFormat_;
		distanceUnit = distanceUnit_;
		weightUnit = weightUnit_;
		
		lastSyncDate = lastSyncDate_;
		timeToBed = timeToBed_;
		wakeUpTime = wakeUpTime_;
		
		goalSleep = goalSleep_;
		goalSteps = goalSteps_;
		goalCalories = goalCalories_;
		
		window = window_;
		sleepAuto = sleepAuto_;
		display = display_;
		
		idleTime = idleTime_;
		alarmOn = alarmOn_;
		idleTimeOn = idleTimeOn_;
		
		vibrationOn = vibrationOn_;
		
		dateFormat = dateFormat_;
		
		goalExerciseTime = goalExerciseTime_;
		goalDistance = goalDistance_;
		
		heightUnit = heightUnit_;
		
		hourlyAlertOn = hourlyAlertOn_;
		
		phoneAlertStartTime = phoneAlertStartTime_;
		phoneAlertEndTime = phoneAlertEndTime_;
		
		location = location_;
	}
	
	/**
	 * Logs thirteen fields at error level; heightUnit, dateFormat, location, the on/off flags, the
	 * phone alert window and the exercise and distance goals are left out.
	 */
	public void print()
	{
		DLog.e(TAG, "timeFormat:"+timeFormat);
		DLog.e(TAG, "distanceUnit:"+distanceUnit);
		DLog.e(TAG, "weightUnit:"+weightUnit);
		
		DLog.e(TAG, "lastSyncDate:"+lastSyncDate);
		DLog.e(TAG, "timeToBed:"+timeToBed);
		DLog.e(TAG, "wakeUpTime:"+wakeUpTime);
		
		DLog.e(TAG, "goalSteps:"+goalSteps);
		DLog.e(TAG, "goalCalories:"+goalCalories);
		DLog.e(TAG, "goalSleep:"+goalSleep);
		
		
		DLog.e(TAG, "window:"+window);
		DLog.e(TAG, "sleepAuto:"+sleepAuto);
		DLog.e(TAG, "display:"+display);
		
		DLog.e(TAG, "idleTime:"+idleTime);
	}

	/**
	 * US selects pounds, miles and inches; any other value, null included, selects kilograms,
	 * kilometres and centimetres, so this call never leaves the units mixed.
	 */
	public void setUnit(Unit unit) 
	{
		if(unit == Unit.US)
		{
			weightUnit = WeightUnit.LB;
			distanceUnit = DistanceUnit.MILE;
			heightUnit = HeightUnit.INCH;
		}
		else
		{
			weightUnit = WeightUnit.KG;
			distanceUnit = DistanceUnit.KM;
			heightUnit = HeightUnit.CM;
		}
	}
}
