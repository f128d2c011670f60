/*
 * Pairs a start date with a list of integer samples, keeping the caller's list object itself;
 * State names the sleep stages.
 */
package com.cynerix.goup.model;

import java.util.Date;
import java.util.List;

public class SleepRecord {
	
	public enum State
	{
		 UNKNOWN
		,WAKE_UP
		,LIGHT_SLEEP
		,DEEP_SLEEP
	}
	
	public Date startTime;
	public List<Integer> values;
	
	public SleepRecord(Date startTime_, List<Integer> values_)
	{
		startTime = startTime_;
		values = values_;
	}
}
