/*
 * Shows sleep data: a bar chart of seven totals for the daily, weekly and monthly views, and, for
 * one day, a minute-by-minute chart of sleep states with a time indicator that follows the finger,
 * plus text totals and a goal-percentage circle. The setUp methods build each renderer, dataset
 * and chart view once. The update methods then refill them from the SleepManager singleton, using
 * the inherited state, dateIndex, currentDayIndex, noOfCurrentDayRecords and date fields to pick
 * which days or which record to load. Fields written by one update step are read by later ones:
 * popUpValues, sleepRecord and startTimeForIndicator.
 */
package com.cynerix.goup.fragment;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynerix.goup.graph.CustomBarChart;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SleepManager;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.SleepInfo;
import com.cynerix.goup.model.SleepRecord;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;
import com.cynerix.guoan.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.Point;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Each inherited chart hook is filled in with sleep values: sleep totals for the bar chart and
 * per-minute sleep-state ordinals for the pop-up chart.
 */
public class SleepFragment extends GraphFragment {

	public static final String TAG = "SleepFragment";

	/**
	 * Number of placeholder zero points each starting series gets before real values are loaded.
	 */
	private static final int SERIES_NR = 1;

	private TextView sleepTimeTextView;
	private TextView deepSleepTextView;
	private TextView lightSleepTextView;
	private TextView wakeUpTextView;
	private TextView toBedTextView;
	private TextView wakeUpSecondTextView;

	private ImageView sleep_iv;
	private TextView sleepValue;
	private TextView sleepTitle;

	/**
	 * Per-minute sleep states of the shown record, stored as ordinals of SleepRecord.State; both
	 * the pop-up bars and their colours come from this list.
	 */
	protected List<Integer> popUpValues = new ArrayList<Integer>();

	private View indicator;
	private RelativeLayout popUpGraphContentLayout;
	private TextView indicatorTextView;
	/**
	 * Start of the last loaded SleepInfo; the touch indicator adds minutes to it. It keeps its old
	 * value when a later lookup returns no info.
	 */
	private Date startTimeForIndicator;

	/**
	 * Record behind the pop-up chart; updatePopUpRenderer builds the time labels only when it is
	 * set.
	 */
	protected SleepRecord sleepRecord;

	@Override
	protected void setUpDate() {
		// The current system time is moved into the app's time zone and normalized before being
		// handed to setUpDate(Date).
		Date today = AndUtils.getAppDateFromSystemDate(new Date(), timeZone);
		Date nDate = AndUtils.getNormalizedDate(today, timeZone);
		setUpDate(nDate);
	}

	@Override
	protected void setUpRenderer() {

		renderer = new XYMultipleSeriesRenderer();
		float left = AndUtils.convertDpToPixels(60.75F,
				context);
		float bottom = AndUtils.convertDpToPixels(24.0F,
				context);

		DLog.e("", "x:" + left + " bottom:" + bottom);

		float top = AndUtils.convertDpToPixels(15.0F,
				context);
		// The array order is top, left, bottom, right; the right margin is zero, so bars reach the
		// right edge.
		renderer.setMargins(new int[] { (int) top, (int) left, (int) bottom, 0 });

		XYSeriesRenderer r = new XYSeriesRenderer();

		r.setColor(getResources().getColor(R.color.football_green));

		renderer.addSeriesRenderer(r);

		renderer.setChartTitle("");
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.addXTextLabel(0, "00:00");
		// you may adjust the text size
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float sp2Pixels = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 14.0F,
				metrics);
		renderer.setLabelsTextSize(sp2Pixels);

		renderer.setBarSpacing(0.2);

		renderer.setXTitle("");
		renderer.setYTitle("");

		renderer.setShowGrid(true);
		renderer.setGridColor(Color.GRAY);

		renderer.addYTextLabel(0, "");
		// Zero numeric x labels, so only text labels added with addXTextLabel are drawn.
		renderer.setXLabels(0);

		// updateRenderer replaces this range with 0.5..7.5 and a value-based height once values
		// exist.
		renderer.setRange(new double[] { 0.0, 100.0, 0.0, 100.0 });

		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);
		renderer.setShowLegend(false);
		renderer.setYAxisColor(Color.TRANSPARENT);
		renderer.setYLabelsColor(0, Color.BLACK);
		renderer.setXLabelsColor(Color.BLACK);

		float yLabelPadding = AndUtils.convertDpToPixels(
				20.0F, context);
		renderer.setYLabelsPadding(yLabelPadding);

		// Alpha 0 makes the margin area fully transparent, so the layout background shows through.
		renderer.setMarginsColor(Color.argb(0, 0x01, 0x01, 0x01));

	}

	/**
	 * One series of SERIES_NR zeros gives the chart a valid dataset before updateDataset clears
	 * and refills it.
	 */
	@Override
	protected void setUpDataset() {
		dataset = new XYMultipleSeriesDataset();
		for (int j = 0; j < 1; j++) {
			CategorySeries series = new CategorySeries("");
			for (int i = 0; i < SERIES_NR; i++) {
				series.add(0);
			}
			dataset.addSeries(series.toXYSeries());
		}
	}

	@Override
	protected void setUpGraphView() {
		super.setUpGraphView();
		RelativeLayout graphContentLayout = (RelativeLayout) findViewById(R.id.graphContentLayout);
		graphView = ChartFactory.getBarChartView(context, dataset, renderer,
				BarChart.Type.DEFAULT);
		graphContentLayout.addView(graphView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

	}

	/**
	 * Built like the main renderer but with zero bar spacing, no grid and no y labels, so adjacent
	 * minute bars form a solid strip. The y range later becomes 0..3 to fit the state ordinals.
	 */
	@Override
	protected void setUpPopUpRenderer() {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		float left = AndUtils.convertDpToPixels(30.0F,
				context);
		float right = AndUtils.convertDpToPixels(30.0F,
				context);
		float bottom = AndUtils.convertDpToPixels(
				AndUtils.dirtyAChartEngineFixBottom(context,
						28.0F), context);

		DLog.e("", "left:" + left + " bottom:" + bottom);

		float top = AndUtils.convertDpToPixels(15.0F,
				context);
		renderer.setMargins(new int[] { (int) top, (int) left, (int) bottom,
				(int) right });

		XYSeriesRenderer r = new XYSeriesRenderer();

		r.setColor(getResources().getColor(R.color.soleus_light_blue));

		renderer.addSeriesRenderer(r);

		renderer.setChartTitle("");
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.addXTextLabel(0, "00:00");
		// you may adjust the text size
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float sp2Pixels = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 14.0F,
				metrics);
		renderer.setLabelsTextSize(sp2Pixels);

		renderer.setBarSpacing(0);

		renderer.setXTitle("");
		renderer.setYTitle("");

		renderer.setShowGrid(false);
		renderer.setGridColor(Color.GRAY);

		renderer.setXLabels(0);
		renderer.setYLabels(0);

		renderer.addYTextLabel(0, "");
		renderer.setYAxisColor(Color.TRANSPARENT);
		renderer.setRange(new double[] { 0.0, 100.0, 0.0, 100.0 });
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);
		renderer.setShowLegend(false);
		renderer.setXLabelsColor(Color.BLACK);

		renderer.setMarginsColor(Color.argb(0, 0x01, 0x01, 0x01));

		popUpRenderer = renderer;

	}

	@Override
	protected void setUpPopUpDataset() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		for (int j = 0; j < 1; j++) {
			CategorySeries series = new CategorySeries("");
			for (int i = 0; i < SERIES_NR; i++) {
				series.add(0);
			}
			dataset.addSeries(series.toXYSeries());
		}
		popUpDataset = dataset;

	}

	@Override
	protected void setUpPopUpGraphView() {
		super.setUpPopUpGraphView();
		popUpGraphContentLayout = (RelativeLayout) findViewById(R.id.popUpGraphContentLayout);
		popUpGraphView = ChartFactory.getBarChartView(context, popUpDataset,
				popUpRenderer, BarChart.Type.DEFAULT);

		// The CustomBarChart replaces the plain bar chart view so that updatePopUpGraphView and
		// popUpGraphOnDaily can give each bar its own colour through setColors.
		customPopUpBarChart = new CustomBarChart(popUpDataset, popUpRenderer,
				BarChart.Type.DEFAULT);
		popUpGraphView = new GraphicalView(context, customPopUpBarChart);

		// The indicator view is only inflated here; the touch listener adds it to and removes it
		// from the pop-up layout.
		indicator = View.inflate(context, R.layout.graph_indicator, null);
		indicatorTextView = (TextView) indicator
				.findViewById(R.id.indicatorTextView);

		popUpGraphView.setOnTouchListener(graphTouchListener);

		popUpGraphContentLayout.addView(popUpGraphView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

	}

	/**
	 * Maps a touch on the pop-up chart to a clock time and moves the indicator there. Returning
	 * true consumes every event, so the listener keeps getting MOVE and UP after DOWN.
	 */
	private View.OnTouchListener graphTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			Point point = new Point(x, y);

			SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);

			Settings settings = Session.getInstance().settings;
			if (settings != null
					&& settings.timeFormat == Settings.TimeFormat.FORMAT_12) {
				// A 12-hour setting overrides the 24-hour default; with no settings loaded,
				// 24-hour format is kept.
				format = new SimpleDateFormat("h:mm a", Locale.US);
			}

			format.setTimeZone(timeZone);

			Date d = startTimeForIndicator;
			Calendar c = Calendar.getInstance();

			SeriesSelection seriesSelection = popUpGraphView
					.getCurrentSeriesAndPoint(point);
			if (seriesSelection != null) {
				if (d == null) {
					// Without a loaded start time, the times are counted from today's normalized
					// date in the app time zone.
					Date today = AndUtils.getAppDateFromSystemDate(new Date(),
							timeZone);
					Date date = AndUtils.getNormalizedDate(today, timeZone);
					d = date;

				}
				// each bar of the pop-up graph is one minute
				int interval = seriesSelection.getPointIndex();
				// Example: bar index 90 with a start of 23:10 gives 00:40 on the next day.
				long ms = d.getTime() + interval * DateUtils.MINUTE_IN_MILLIS;
				c.setTimeInMillis(ms);
				d = c.getTime();
				indicatorTextView.setText(format.format(d));

			}

			// CANCEL and UP remove the indicator, DOWN adds it only when a bar was hit, and MOVE
			// recentres it horizontally on the finger.
			if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				popUpGraphContentLayout.removeView(indicator);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (seriesSelection != null) {

					popUpGraphContentLayout.addView(indicator);
					float width = indicator.getWidth();
					// Shifting left by half the indicator width centres it on the touch x.
					indicator.setX(x - width / 2);

				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (seriesSelection != null) {
					float width = indicator.getWidth();
					indicator.setX(x - width / 2);
				}
			}

			else if (event.getAction() == MotionEvent.ACTION_UP) {
				popUpGraphContentLayout.removeView(indicator);
			}

			return true;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DLog.e("", "onCreateView");
		view = inflater.inflate(R.layout.sc_sleep, container, false);
		// The tab index is set before setUp and update run.
		tabIndex = 2;
		setUp();
		update();

		return view;
	}

	@Override
	public void onResume() {
		DLog.e("", "onResume");

		super.onResume();
	}

	@Override
	protected void setUpTextViews() {
		TextView yLabelTextView = (TextView) findViewById(R.id.yLabelTextView);

		sleepTimeTextView = (TextView) findViewById(R.id.sleepTimeTextView);
		deepSleepTextView = (TextView) findViewById(R.id.deepSleepTextView);
		lightSleepTextView = (TextView) findViewById(R.id.lightSleepTextView);
		wakeUpTextView = (TextView) findViewById(R.id.wakeUpTextView);

		toBedTextView = (TextView) findViewById(R.id.toBedTextView);
		wakeUpSecondTextView = (TextView) findViewById(R.id.wakeUpSecondTextView);

	}

	@Override
	protected void updateTextViews() {
		// Each total stays 0 and each time stays null when no date is selected or no SleepInfo is
		// found, so the views then show zero durations and the N/A text.
		long sleepTime = 0, deepSleepTime = 0, lightSleepTime = 0, wakeUpTime = 0;
		Date startTime = null, endTime = null;

		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
		format.setTimeZone(timeZone);
		if (beginSelectedDate != null) {
			SleepInfo sleepInfo = null;
			if (state == State.MONTHLY) {
				// Monthly view: the month dateIndex months after beginSelectedDate, one month of
				// data.
				Date date = AndUtils.getDateOffsetMonth(beginSelectedDate,
						dateIndex, timeZone);
				sleepInfo = SleepManager.getInstance().getMonthlySleepInfo(date,
						1);
			} else if (state == State.CURRENT_DAY) {
				sleepInfo = SleepManager.getInstance().getDailySleepInfoByIndex(
						beginSelectedDate, currentDayIndex);

				// the extra last entry shows the whole day
				if (currentDayIndex == noOfCurrentDayRecords - 1
						&& noOfCurrentDayRecords > 1) {
					sleepInfo = SleepManager.getInstance().getDailySleepInfo(
							beginSelectedDate, 1);
				}
				showCrackerElements(isCracker);

			} else if (state == State.DAILY || state == State.WEEKLY) {
				int noOfDays = 1;
				if (state == State.WEEKLY)
					noOfDays = 7;
				// The offset is counted in days; weekly steps by 7, so dateIndex 2 starts 14 days
				// after beginSelectedDate.
				Date date = AndUtils.getDateOffsetDay(beginSelectedDate,
						noOfDays * dateIndex, timeZone);
				sleepInfo = SleepManager.getInstance().getDailySleepInfo(date,
						noOfDays);
			}
			if (sleepInfo != null) {
				sleepTime = sleepInfo.sleepTime;
				deepSleepTime = sleepInfo.deepSleepTime;
				lightSleepTime = sleepInfo.lightSleepTime;
				wakeUpTime = sleepInfo.wakeUpTime;
				startTime = sleepInfo.startTime;
				endTime = sleepInfo.endTime;

				startTimeForIndicator = sleepInfo.startTime;
			}
		}

		sleepTimeTextView.setText(AndUtils.stringFromTimeInterval(sleepTime));
		deepSleepTextView.setText(AndUtils.stringFromTimeInterval(deepSleepTime));
		lightSleepTextView.setText(AndUtils.stringFromTimeInterval(lightSleepTime));
		wakeUpTextView.setText(AndUtils.stringFromTimeInterval(wakeUpTime));

		if (startTime != null) {
			toBedTextView.setText(format.format(startTime));
		} else {
			toBedTextView.setText(getResources().getText(R.string.na_in_upper)
					+ "");
		}

		if (endTime != null) {
			wakeUpSecondTextView.setText(format.format(endTime));
		} else {
			wakeUpSecondTextView.setText(getResources().getText(
					R.string.na_in_upper)
					+ "");
		}

		// Cracker Circle
		int sleepPercentage = 0;
		Settings settings = Session.getInstance().settings;
		if (settings != null) {
			if (settings.goalSleep > 0) {
				// Example: a sleep time of 6 hours against a goal of 8 hours (same unit) gives 75.
				// A goal of 0 or less yields 0 rather than a division by zero.
				sleepPercentage = (int) (sleepTime * 1f / settings.goalSleep * 100);
			} else {
				sleepPercentage = 0;
			}
			// With the 12-hour setting, the 24-hour times set just above are overwritten.
			if (settings.timeFormat == Settings.TimeFormat.FORMAT_12) {
				if (startTime != null) {
					toBedTextView.setText(AndUtils.dateStringFromCustomFormat(
							startTime, timeZone));
				} else {
					toBedTextView.setText(getResources().getText(
							R.string.na_in_upper)
							+ "");
				}

				if (endTime != null) {
					wakeUpSecondTextView.setText(AndUtils
							.dateStringFromCustomFormat(endTime, timeZone));
				} else {
					wakeUpSecondTextView.setText(getResources().getText(
							R.string.na_in_upper)
							+ "");
				}
			}

		}

		if (isCracker) {
			updateCrackerElements(sleepPercentage);
		}

		// Title
		updateTitle();

	}

	@Override
	protected void updateDataset() {

		switch (state) {

		case DAILY:
			// Each view asks for seven values, matching the 0.5..7.5 x range set in
			// updateRenderer.
			values = SleepManager.getInstance().getDailySleepValues(
					beginSelectedDate, 7);
			break;
		case WEEKLY:
			values = SleepManager.getInstance().getWeeklySleepValues(
					beginSelectedDate, 7);
			break;
		case MONTHLY:
			values = SleepManager.getInstance().getMonthlySleepValues(
					beginSelectedDate, 7);
			break;
		default:
			break;
		}

		// The dataset is cleared first; otherwise each update would add another series on top of
		// the old bars.
		dataset.clear();
		for (int j = 0; j < 1; j++) {
			CategorySeries series = new CategorySeries("");
			for (int i = 0; i < values.size(); i++) {
				series.add(values.get(i));
			}
			dataset.addSeries(series.toXYSeries());
		}

		graphStartAnimation(graphView);

	}

	@Override
	protected void updateRenderer() {

		// An empty list leaves the previous range in place, since Collections.max throws on an
		// empty collection.
		if (values.size() > 0) {
			Float f = Collections.max(values);
			DLog.e("", "f:" + f.floatValue());
			// One unit of headroom above the tallest bar; a maximum of 8.2 gives a y range of
			// 0..9.2.
			float max = f + 1;
			// Seven categories sit at x 1..7, so 0.5..7.5 leaves half a bar of space at each edge.
			renderer.setRange(new double[] { 0.5, 7.5, 0.0, max });
		}

	}

	@Override
	protected void updateGraphView() {

		if (state == State.CURRENT_DAY) {
			graphLayout.setVisibility(View.INVISIBLE);
		} else {
			graphView.repaint();
			graphLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void updatePopUpDataset() {

		// Only the single-day view loads a record; in other states the pop-up dataset keeps its
		// contents and only the animation runs.
		if (state == State.CURRENT_DAY) {

			popUpDataset.clear();

			DLog.e(TAG, "on updatePopUpDataset, current:"+currentDayIndex+", total:"+noOfCurrentDayRecords+", bool is "+ (noOfCurrentDayRecords > 1 && currentDayIndex == noOfCurrentDayRecords - 1) );
		// the extra last entry shows the whole day
		if (noOfCurrentDayRecords > 1
				&& currentDayIndex == noOfCurrentDayRecords - 1) {
			sleepRecord = SleepManager.getInstance().getCurrentDaySleepRecord(
					oneDayDate);
		} else {
			sleepRecord = SleepManager.getInstance().getCurrentDaySleepRecord(
					oneDayDate, currentDayIndex);
		}

		// popUpValues is replaced here, and makeColorList and updatePopUpRenderer later read this
		// same list.
		popUpValues = sleepRecord.values;

		CategorySeries series = new CategorySeries("");
		for (int i = 0; i < popUpValues.size(); i++) {
			series.add(popUpValues.get(i));
		}
		popUpDataset.addSeries(series.toXYSeries());
		}

		graphStartAnimation(popUpGraphView);


	}

	@Override
	protected void updatePopUpRenderer() {

		int length;
		// Labels and range are rebuilt only when there are minutes to show; an empty list leaves
		// the old labels.
		if (popUpValues.size() > 0) {
			if (sleepRecord != null) {
				int noOfMinutes = popUpValues.size();
				popUpRenderer.clearXTextLabels();

				SimpleDateFormat format = new SimpleDateFormat("h:mma",
						Locale.US);
				format.setTimeZone(timeZone);

				if (Session.getInstance().settings != null
						&& Session.getInstance().settings.timeFormat == Settings.TimeFormat.FORMAT_24) {
					format = new SimpleDateFormat("H:mm", Locale.US);
					format.setTimeZone(timeZone);
				}

				// The end label is start plus one minute per value; 450 values starting at 23:00
				// end at 6:30.
				Date date = AndUtils.getDateOffsetMinute(sleepRecord.startTime,
						noOfMinutes, timeZone);

				popUpRenderer.addXTextLabel(0.5, format
						.format(sleepRecord.startTime));

				popUpRenderer.addXTextLabel(popUpValues.size() + 0.5,
						format.format(date));
				// an empty label every hour
				for (int i = 60; i < noOfMinutes - 1; i += 60) {
					popUpRenderer.addXTextLabel(i, "");
				}

				length = renderer.getSeriesRendererCount();

				for (int i = 0; i < length; i++) {
					XYSeriesRenderer r = (XYSeriesRenderer) renderer
							.getSeriesRendererAt(i);
					r.setLineWidth(30);
				}
			}

			// The y maximum of 3 leaves room above the highest state ordinal, and x runs one past
			// the last bar.
			popUpRenderer.setRange(new double[] { 0, popUpValues.size() + 1, 0,
					3 });
		}

	}

	/**
	 * Turns each state ordinal in popUpValues into a colour in the same order, one colour per bar:
	 * red for awake, light blue for light sleep, deep blue for deep sleep. Any other state falls
	 * back to light blue.
	 */
	private List<Integer> makeColorList() {
		List<Integer> list = new ArrayList<Integer>();
		int index = 0;
		for (Integer value : popUpValues) {
			SleepRecord.State state = SleepRecord.State.values()[value];
			switch (state) {
			case WAKE_UP:
				list.add(getResources().getColor(R.color.soleus_red));
				break;
			case LIGHT_SLEEP:
				list.add(getResources().getColor(R.color.soleus_light_blue));
				break;
			case DEEP_SLEEP:
				list.add(getResources().getColor(R.color.soleus_deep_blue));
				break;
			default:
				list.add(getResources().getColor(R.color.soleus_light_blue));
				break;
			}
			index++;
		}
		return list;
	}

	@Override
	protected void updatePopUpGraphView() {
		// The minute chart is shown only in the single-day view; its bar colours are refreshed
		// from popUpValues before repainting.
		if (state == State.CURRENT_DAY) {
			customPopUpBarChart.setColors(makeColorList());
			popUpGraphView.repaint();
			popUpGraphLayout.setVisibility(View.VISIBLE);
		} else {
			popUpGraphLayout.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	protected void updateGraphTextViews() {

		super.updateGraphTextViews();

		// The right-hand text reuses the text that updateTextViews last wrote to
		// sleepTimeTextView, so it reflects that call's period. It is skipped when dateIndex is
		// past the end of values.
		if (values != null && dateIndex < values.size()) {
			float f = values.get(dateIndex);
			long l = (long) (f * 60 * 60);
			graphRightTextView.setText(getResources().getText(R.string.avg_sleep)+": "+ sleepTimeTextView.getText());

		}

	}

	@Override
	protected void updateDate() {
		super.updateDate();
		noOfCurrentDayRecords = SleepManager.getInstance()
				.getNoOfSleepRecords(beginSelectedDate);

		// one extra entry for the whole day
		if (noOfCurrentDayRecords > 1)
			noOfCurrentDayRecords = noOfCurrentDayRecords + 1;
	}

	/**
	 * Opens the minute chart for the clicked record of a day. The dataset, sleepRecord and
	 * popUpValues must be set before updatePopUpRenderer and makeColorList run, as both read them.
	 */
	@Override
	protected void popUpGraphOnDaily(Date date, int clickedIndex) {
		graphView.setVisibility(View.INVISIBLE);
		popUpDataset.clear();
		sleepRecord = SleepManager.getInstance().getCurrentDaySleepRecord(date,
				clickedIndex);
		popUpValues = sleepRecord.values;

		CategorySeries series = new CategorySeries("");
		for (int i = 0; i < popUpValues.size(); i++) {
			series.add(popUpValues.get(i));
		}
		popUpDataset.addSeries(series.toXYSeries());
		updatePopUpRenderer();
		customPopUpBarChart.setColors(makeColorList());
		popUpGraphView.repaint();
		graphStartAnimation(popUpGraphView);

		popUpGraphView.setVisibility(View.VISIBLE);

	}

	@Override
	protected void setLastDateToOneDayDate() {
		// The pop-up day is reset to today in the app time zone, and its record count is reloaded.
		// Unlike updateDate, this does not add the extra whole-day entry.
		Date today = AndUtils.getAppDateFromSystemDate(new Date(), timeZone);
		Date nDate = AndUtils.getNormalizedDate(today, timeZone);

		oneDayDate = nDate;

		if (oneDayDate != null) {
			noOfCurrentDayRecords = SleepManager.getInstance()
					.getNoOfSleepRecords(oneDayDate);
		}

	}

	@Override
	protected void setUpCrackerElements() {
		// ImageView
		sleep_iv = (ImageView) findViewById(R.id.sleepImageView);
		sleepValue = (TextView) findViewById(R.id.sleepValue);
		sleepTitle = (TextView) findViewById(R.id.sleepTitle);

		// The font is loaded from the app assets; the value and title share it and a dark shadow.
		Typeface boxFont = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/VictoryExtendedBold.ttf");
		sleepValue.setTypeface(boxFont);
		sleepValue.setShadowLayer(3, 1, 1, Color.BLACK);
		sleepTitle.setTypeface(boxFont);
		sleepTitle.setShadowLayer(3, 1, 1, Color.BLACK);

		// All three circle elements start hidden until showCrackerElements(true) is called.
		sleep_iv.setVisibility(View.INVISIBLE);
		sleepValue.setVisibility(View.INVISIBLE);
		sleepTitle.setVisibility(View.INVISIBLE);

	}

	@Override
	protected void showCrackerElements(Boolean show) {
		// The circle and the minute chart take turns in the same area: showing one hides the other
		// and switches the background colour.
		if (show) {

			// Shows only the cracker circle
			sleep_iv.setVisibility(View.VISIBLE);
			sleepValue.setVisibility(View.VISIBLE);
			sleepTitle.setVisibility(View.VISIBLE);

			popUpGraphLayout.setBackgroundColor(getResources().getColor(
					R.color.soleus_blue));

			popUpGraphContentLayout.setVisibility(View.INVISIBLE);

		} else {

			// Shows only graph
			sleep_iv.setVisibility(View.INVISIBLE);
			sleepValue.setVisibility(View.INVISIBLE);
			sleepTitle.setVisibility(View.INVISIBLE);

			popUpGraphLayout.setBackgroundColor(getResources().getColor(
					R.color.white));

			popUpGraphContentLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void updateCrackerElements() {
		// Skipped until oneDayDate has been set, for example by setLastDateToOneDayDate.
		if(oneDayDate != null)
		updateCrackerElements(oneDayDate);
	}

	@Override
	protected void updateCrackerElements(Date onDate) {
		// The first value picks the frame shown first and the second picks the frame shown next,
		// so the circle flickers between two fill levels.
		int sleepPercentage = 0, sleepPercentage2 = 0;
	
		sleepPercentage = (int) SleepManager.getInstance()
				.getGoalPercentage(onDate, 1);

		sleepValue.setText(sleepPercentage + "%");

		// Cracker Circle
		if (sleepPercentage > 0 && sleepPercentage <= 100) {
			sleepPercentage2 = sleepPercentage;
			sleepPercentage = sleepPercentage - 1;
		} else if (sleepPercentage > 100) {
			sleepPercentage2 = 100;
			sleepPercentage = 100;
		} else if (sleepPercentage < 0) {
			sleepPercentage2 = 0;
			sleepPercentage = 0;
		}

		// Drawable ids are looked up by name at runtime, so a drawable named circle_0 through
		// circle_100 is needed for each value used.
		int id = context.getResources().getIdentifier(
				"circle_" + sleepPercentage, "drawable",
				context.getPackageName());
		int id2 = context.getResources().getIdentifier(
				"circle_" + sleepPercentage2, "drawable",
				context.getPackageName());

		Drawable drawable = context.getResources().getDrawable(id);
		Drawable drawable2 = context.getResources().getDrawable(id2);

		AnimationDrawable ad = new AnimationDrawable();
		// Not one-shot, so the two 500 ms frames repeat until a new drawable replaces this one.
		ad.setOneShot(false);

		ad.addFrame(drawable, 500);
		ad.addFrame(drawable2, 500);
        sleep_iv.setImageDrawable(ad);
		ad.start();
	}
	
	/**
	 * This overload draws the percentage computed in updateTextViews. The circle is skipped when
	 * the fragment has no context.
	 */
	protected void updateCrackerElements(int sleepPercentage){
		sleepValue.setText(sleepPercentage + "%");
		
		if(context != null){
		    // The view returned by updateCircle is stored back into sleep_iv, so later calls work
		    // on that view.
		    sleep_iv = UIUtils.updateCircle(context, sleep_iv, sleepPercentage);	
		}
		
	}

}
