/*
 * Bundles one sleep summary: total, deep and light sleep, a wake-up value, a target, and start and
 * end dates, all set once by the constructor. print logs the first four values under an empty tag,
 * with each value appended directly after its name.
 */
package com.cynerix.goup.model;

import com.cynerix.goup.util.DLog;

import java.util.Date;

public class SleepInfo 
{
	public long sleepTime;
	public long deepSleepTime;
	public long lightSleepTime;
	public long wakeUpTime;
	public long sleepTarget;
	public Date startTime;
	public Date endTime;
	
	public SleepInfo(long sleepTime_, long deepSleepTime_, long lightSleepTime_, long wakeUpTime_, long sleepTarget_,
					 Date startTime_, Date endTime_) 
	{
		sleepTime = sleepTime_;
		deepSleepTime = deepSleepTime_;
		lightSleepTime = lightSleepTime_;
		wakeUpTime = wakeUpTime_;
		sleepTarget = sleepTarget_;
		startTime = startTime_;
		endTime = endTime_;
	}
	
	public void print()
	{
		DLog.e("", "sleepTime" + sleepTime);
		DLog.e("", "deepSleepTime" + deepSleepTime);
		DLog.e("", "lightSleepTime" + lightSleepTime);
		DLog.e("", "wakeUpTime" + wakeUpTime);
	}
}
