/*
 * Feeds frames built with Records straight to the activity, sleep and run managers, checks what
 * they store and read back, and checks the weekly and monthly averages. Each test first makes a
 * Host, resetting the singletons, and a session user the parsed rows belong to.
 */
package com.cynerix.goup;

import static com.cynerix.goup.Records.day;
import static com.cynerix.goup.Records.dayHeader;
import static com.cynerix.goup.Records.frame;
import static com.cynerix.goup.Records.join;
import static com.cynerix.goup.Records.le;
import static org.junit.Assert.assertEquals;

import com.cynerix.goup.manager.ActivityManager;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.SleepManager;
import com.cynerix.goup.model.ActivityInfo;
import com.cynerix.goup.util.AndUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The band's frames as the managers read them, and the sums the period bars show. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

	/**
	 * First n1, then n2, then n3 copies in order; a zero count adds none, so runs(5f, 9, 6.5f, 1,
	 * 0f, 0) is nine 5s and one 6.5.
	 */
	static <T> List<T> runs(T first, int n1, T second, int n2, T third, int n3) {
		List<T> list = new ArrayList<>(Collections.nCopies(n1, first));
		list.addAll(Collections.nCopies(n2, second));
		list.addAll(Collections.nCopies(n3, third));
		return list;
	}

	@Test
	public void dayFramesUpdateTheirDayAndDropImpossibleDays() {
		new Host().addUser("Ann", true);
		ActivityManager days = ActivityManager.getInstance();
		// Day byte 32 is no date, so nothing is stored and parse gives -1.
		assertEquals(-1, days.parse(frame(0xFA, 0, 32, 1, 20)));
		byte[] header = dayHeader(0, 1234, 987, 321);
		header[13] = 5;
		header[14] = 1;
		int id = days.parse(dayHeader(0, 10, 10, 10));
		// A second header for the same day returns the same id and replaces 10, 10, 10 with the
		// new values.
		assertEquals(id, days.parse(header));
		ActivityInfo info = days.getDailyActivityInfo(new Date(), 1);
		assertEquals(Arrays.asList(1234, 987, 321, 3900L), Arrays.asList(info.steps, info.distance, info.calories, info.activeTime));
	}

	@Test
	public void sleepStatesFillFiveMinutesEachUpToTheNightsLength() {
		new Host().addUser("Ann", true);
		int[] d = day(0);
		SleepManager sleep = SleepManager.getInstance();
		int id = sleep.parseData(join(frame(0xFC, 0, 0, 2, d[0], d[1], d[2], 30, 2, d[0], d[1], d[2], 1, 1, 0), frame(0xFC, 1, 30)));
		// Each state fills 5 minutes and 9 fills none: awake 5, deep 5, then light fills only the
		// 20 minutes left of the 30-minute night.
		sleep.parseDetailData(frame(0xFC, 2, 2, 9, 0, 1, 1, 1, 1, 1, 1), id);
		// band states: 2 awake, 0 deep, 1 light; 9 is no state
		assertEquals(runs(1, 5, 3, 5, 2, 20), sleep.getCurrentDaySleepRecord(new Date(), 0).values);
	}

	@Test
	public void runPacesAreMinutesPerKmForTheRunsMinutesOnly() {
		new Host().addUser("Ann", true);
		int[] d = day(0);
		RunManager runs = RunManager.getInstance();
		// Byte 0 is the start minute in giveRun's layout; 60 is no minute, so -1.
		assertEquals(-1, runs.parseData(join(frame(0xFB, 0, 60, 9, d[0], d[1], d[2]), frame(0xFB, 1), frame(0xFB, 2))));
		int id = runs.parseData(join(frame(0xFB, 0, 0, 9, d[0], d[1], d[2], 10, 9, d[0], d[1], d[2], 1, 2), frame(0xFB, 1), frame(0xFB, 2)));
		byte[] paces = frame(0xFB, 3);
		for (int i = 0; i < 9; i++)
			le(paces, 2 * i, 300, 2);
		runs.parseDetailData104(paces, 0);
		runs.parseDetailData104(paces, id);
		// Nine paces of 300 s (5 min/km) plus one of 390 s (6.5) make the ten minutes 09:00 to
		// 09:10; the last frame's other eight entries fall past the run and are dropped.
		runs.parseDetailData104(le(frame(0xFB, 4), 0, 390, 2), id);
		assertEquals(runs(5f, 9, 6.5f, 1, 0f, 0), runs.getCurrentDayRunRecord(new Date(), 0).values);
	}

	@Test
	public void weeklyAndMonthlyBarsAverageTheirDays() {
		new Host().addUser("Ann", true);
		TimeZone zone = TimeZone.getDefault();
		Date today = AndUtils.getNormalizedDate(new Date(), zone);
		Date lastWeek = AndUtils.getDateOffsetDay(AndUtils.getNormalizedWeek(today, zone), -7, zone);
		Date monthBeforeLast = AndUtils.getDateOffsetMonth(AndUtils.getNormalizedMonth(today, zone), -2, zone);
		int daysOfThatMonth = AndUtils.daysBetween(monthBeforeLast, AndUtils.getDateOffsetMonth(monthBeforeLast, 1, zone));
		ActivityManager days = ActivityManager.getInstance();
		days.parse(dayHeader(AndUtils.daysBetween(today, lastWeek), 700, 0, 0));
		// 700 + 1400 over last week's 7 days gives 300; this week has no rows, so 0.
		days.parse(dayHeader(AndUtils.daysBetween(today, lastWeek) + 6, 1400, 0, 0));
		days.parse(dayHeader(AndUtils.daysBetween(today, monthBeforeLast), 10 * daysOfThatMonth, 0, 0));
		// 10n + 20n steps over that month's n days averages 30.
		days.parse(dayHeader(AndUtils.daysBetween(today, monthBeforeLast) + 1, 20 * daysOfThatMonth, 0, 0));
		// the running week ends at today's start
		assertEquals(Arrays.asList(300f, 0f), days.getWeeklyActivityValues(lastWeek, 2));
		assertEquals(Arrays.asList(30f), days.getMonthlyActivityValues(monthBeforeLast, 1));
	}
}
