/*
 * Puts records on the band with Records, starts and syncs the app through Host, then opens the
 * steps, sleep and run tabs and checks their texts and bar heights. bars() reads the heights by
 * reflection: chart() takes a content layout's first child, field() reads GraphicalView's private
 * chart and then BarChart's private dataset, and series 0's Y values come out in bar order.
 */
package com.cynerix.goup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cynerix.guoan.R;

import no.nordicsemi.android.nrftoolbox.proximity.StandInBand;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GraphTest {

	/**
	 * getDeclaredField sees only fields declared on cls itself, so callers pass the declaring
	 * class, not the object's runtime class.
	 */
	static Object field(Object object, Class<?> cls, String name) throws ReflectiveOperationException {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/** The chart view the fragment put into the given content layout. */
	static View chart(Activity tab, int layout) {
		return ((ViewGroup) tab.findViewById(layout)).getChildAt(0);
	}

	/** The bar heights of series 0 the chart in the given content layout draws. */
	static List<Double> bars(Activity tab, int layout) throws ReflectiveOperationException {
		BarChart chart = (BarChart) field(chart(tab, layout), org.achartengine.GraphicalView.class, "chart");
		XYSeries series = ((XYMultipleSeriesDataset) field(chart, BarChart.class, "dataset")).getSeriesAt(0);
		List<Double> bars = new ArrayList<>();
		for (int k = 0; k < series.getItemCount(); k++)
			bars.add(series.getY(k));
		return bars;
	}

	static List<Double> repeat(double value, int times) {
		return Collections.nCopies(times, value);
	}

	@Test
	public void graphTabsShowTheSyncedDay() throws ReflectiveOperationException {
		Host host = new Host();
		host.addUser("Ann", true);
		Records.giveTodaysRecords();
		// Pace is 10 × 60000 / 2000 = 300 s/km, shown as 5.0 min/km; speed is 2 km in 1/6 h = 12
		// km/h.
		Records.giveRun(12, 10, 2000, 4000);
		Activity tab = host.start();
		HomeTest.sync(host, tab);

		host.click(R.id.tabButton1);
		assertEquals("1,234", host.text(R.id.stepsTextView));
		List<Double> hours = bars(tab, R.id.popUpGraphContentLayout);
		assertEquals(24, hours.size());
		assertEquals(600.0, hours.get(8), 0);
		assertEquals(634.0, hours.get(9), 0);
		View dayChart = chart(tab, R.id.popUpGraphContentLayout);
		// The plot is taken to lie between a 60 dp left margin and a 30 dp right margin, each
		// truncated to whole pixels.
		float density = tab.getResources().getDisplayMetrics().density, left = (int) (60 * density), right = (int) (30 * density);
		// 8.5 slot widths is the middle of bar 8 of 24: with a 480 px plot that is left + 170.
		float x = left + (9 - 0.5f) * (dayChart.getWidth() - left - right) / 24;
		dayChart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, dayChart.getHeight() / 2f, 0));
		assertEquals("8 AM", host.text(R.id.indicatorTextView));
		dayChart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, dayChart.getHeight() / 2f, 0));
		// After the finger lifts, the indicator view is removed, not only hidden.
		assertNull(tab.findViewById(R.id.indicatorTextView));
		// Today is the last of seven bars; the average counts only days with steps, so it reads
		// 1,234, not 1234 / 7.
		host.click(R.id.groupButton1);
		assertEquals(1234.0, bars(tab, R.id.graphContentLayout).get(6), 0);
		assertEquals("Avg:1,234 steps", host.text(R.id.graphRightTextView));
		host.click(R.id.graphLeftButton);
		assertEquals(repeat(0.0, 7), bars(tab, R.id.graphContentLayout));

		host.click(R.id.tabButton2);
		assertEquals("02:00", host.text(R.id.sleepTimeTextView));
		List<Double> night = new ArrayList<>(repeat(3.0, 40));
		night.addAll(repeat(2.0, 60));
		night.addAll(repeat(1.0, 20));
		// One bar per minute of the two-hour night: 40 deep (3), 60 light (2), 20 awake (1).
		assertEquals(night, bars(tab, R.id.popUpGraphContentLayout));

		host.click(R.id.tabButton3);
		assertEquals("5.00", host.text(R.id.distanceTextView));
		// 30 × 60000 / 5000 = 360 s/km, so 30 bars of 6.0.
		assertEquals(repeat(6.0, 30), bars(tab, R.id.popUpGraphContentLayout));
		// The left button hides on the first run; the right one pages to the 12:00 run.
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.popUpGraphLeftButton).getVisibility());
		host.click(R.id.popUpGraphRightButton);
		assertEquals("2.00", host.text(R.id.distanceTextView));
		assertEquals(repeat(5.0, 10), bars(tab, R.id.popUpGraphContentLayout));
		host.click(R.id.speed);
		assertEquals(repeat(12.0, 10), bars(tab, R.id.popUpGraphContentLayout));
		assertEquals("12.00", host.text(R.id.speedTextView));
	}

	@Test
	public void aCrackerBandGetsRingsInsteadOfTheDayChart() {
		Host host = new Host();
		// Set before addUser, which stores StandInBand.name in the user's device info.
		StandInBand.name = "Cracker";
		host.addUser("Ann", true);
		Activity tab = host.start();
		host.click(R.id.tabButton1);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.goalStep).getVisibility());
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.popUpGraphContentLayout).getVisibility());
		assertEquals("0%", host.text(R.id.stepValue));
	}

	@Test
	public void shareSavesTheScreenAndOpensAnEmailChooser() {
		Host host = new Host();
		host.addUser("Ann", true);
		Activity tab = host.start();
		host.click(R.id.tabButton2);
		// Clicked without host.click, because Host.idle would drain the chooser intent and leave
		// getNextStartedActivity null.
		tab.findViewById(R.id.shareButton).performClick();
		Intent chooser = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(tab.getString(R.string.my_sleep), email.getStringExtra(Intent.EXTRA_SUBJECT));
		File picture = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(picture.length() > 0);
	}
}
