/*
 * Shows exercise figures for the chosen day, week or month: pace or speed, distance, time,
 * calories, steps and goal percentages, with a seven-bar summary chart and, for the current day, a
 * per-minute popup bar chart with a touch indicator. The class overrides the set-up and update
 * hooks of GraphFragment; onCreateView runs the inherited setUp and then update, and the radio
 * listener runs update again. The isPace flag is shared by the labels, both datasets, the text
 * views and the averages, and it decides whether values are shown as pace or as speed. Units come
 * from the session settings, with km as the default when settings are null.
 */
package com.cynerix.goup.fragment;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynerix.goup.graph.CustomBarChart;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.RunInfo;
import com.cynerix.goup.model.RunRecord;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.Settings.DistanceUnit;
import com.cynerix.goup.model.Settings.TimeFormat;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;
import com.cynerix.guoan.R;

import java.math.RoundingMode;
import java.text.NumberFormat;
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
 * Fields without initializers are bound from the inflated layout during setup, so the update
 * methods that write to them depend on setup having run first.
 */
public class ExerciseFragment extends GraphFragment {

	/**
	 * Number of series per dataset, and also the point count of the placeholder series built in
	 * setUpDataset and setUpPopUpDataset, so each chart starts with a single zero bar.
	 */
	private static final int SERIES_NR = 1;

	private TextView distanceUnitTextView;
	private TextView averagePaceUnitTextView;
	private TextView speedUnitTextView;
	private TextView startTimeTextView;
	private TextView endTimeTextView;
	private TextView averagePaceTextView;
	private TextView distanceTextView;
	private TextView exerciseTimeTextView;
	private TextView exerciseBurnTextView;
	private TextView speedTextView;
	private TextView stepsTextView;
	private TextView exerciseTimeGoalTextView;
	private TextView distanceGoalTextView;
	private TextView yLabelTextView;
	private TextView popUpYLabelTextView;
	
	private RadioGroup paceRadioGroup;
	/**
	 * Looked up by the same id as layoutForPop, so the indicator that onTouch adds here sits in
	 * the same layout as the popup chart view.
	 */
	private RelativeLayout popUpGraphContentLayout;

	/**
	 * Bound to the same id as popUpYLabelTextView; showCrackerElements toggles this reference
	 * while the update methods set text through the other.
	 */
	private TextView popUpYLabelView;
	private RelativeLayout layoutForPop;
	private View indicator;
	private TextView indicatorTextView;
	private RelativeLayout crackerElementLeftRetivelayout;
	private RelativeLayout crackerElementRightRetivelayout;
	
	/**
	 * Per-minute values for the current-day popup chart, replaced by runRecord.values in
	 * updatePopUpDataset; the assignment shares that list, so the in-place pace and unit
	 * conversions write into the record's own list.
	 */
	protected List<Float> popUpValues = new ArrayList<Float>();
	
	/**
	 * Start time of the last RunInfo found by updateTextViews; onTouch adds one minute per bar to
	 * it, and falls back to today's normalized date while it is null.
	 */
	private Date startTimeForIndicator;
	
	private 	ImageView	goalDistanceImage;
	private 	ImageView	exerciseTimeImage;
	private 	TextView	goalDistanceValue;
	private 	TextView	exerciseTimeValue;
	private 	TextView	goalDistanceName;
	private 	TextView	exerciseTimeName;
	
	/**
	 * True shows pace and false shows speed; it starts true, matching the pace labels set in
	 * setUpTextViews.
	 */
	private Boolean		isPace=true;						// Pace or speed
	
	/**
	 * Record behind the popup chart; updatePopUpRenderer reads its startTime for the x labels and
	 * skips those labels while it is null.
	 */
	protected RunRecord runRecord;
	
	/**
	 * 點到和結束調用的方法
	 */
	private View.OnTouchListener graphTouchListener = new View.OnTouchListener() {
	// Maps the touch point to a bar and labels the indicator with start time plus the bar index in
	// minutes; for example, a start of 7:00 and bar index 12 gives "07:12", or "7:12 AM" under the
	// 12-hour setting.
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		float x = event.getX();
		float y = event.getY();
		Point point = new Point(x, y);
		// The 24-hour pattern is the default here, so null settings keep 24-hour text; only an
		// explicit FORMAT_12 switches to the 12-hour pattern.
		SimpleDateFormat dateFormat = new  SimpleDateFormat("HH:mm" , Locale.US);

		Settings settings = Session.getInstance().settings;
		if (settings != null && settings.timeFormat == Settings.TimeFormat.FORMAT_12) {
			dateFormat = new  SimpleDateFormat("h:mm a" , Locale.US);
		}
		// Both start time and label are rendered in the fragment's timeZone, so the label matches
		// the app date rather than the device zone.
		dateFormat.setTimeZone(timeZone);
		Date startTime = startTimeForIndicator;
		Calendar c = Calendar.getInstance();
		// Null when the touch misses every bar; the label then keeps its old text and a DOWN event
		// does not attach the indicator.
		SeriesSelection seriesSelection = popUpGraphView.getCurrentSeriesAndPoint(point);
		if(seriesSelection != null) {
			// No run has been loaded yet, so the time base becomes the normalized form of today's
			// app date.
			if(startTime == null) {
				Date today = AndUtils.getAppDateFromSystemDate(new Date(), timeZone);
				Date date = AndUtils.getNormalizedDate(today, timeZone);
				startTime = date;
			}
			int i = seriesSelection.getPointIndex();
			long time = startTime.getTime();
			// each bar is one minute
			time = time + (i * DateUtils.MINUTE_IN_MILLIS);
			c.setTimeInMillis(time);
			startTime = c.getTime();
			String timeString = dateFormat.format(startTime);
			indicatorTextView.setText(timeString);
		}
		
		// CANCEL and UP detach the indicator, so it must be detached before the next DOWN, because
		// addView throws when the view already has a parent.
		if(event.getAction() == MotionEvent.ACTION_CANCEL) {
			popUpGraphContentLayout.removeView(indicator);
		} else if(event.getAction() == MotionEvent.ACTION_DOWN) {
			if(seriesSelection != null) {
				popUpGraphContentLayout.addView(indicator);
				float width = indicator.getWidth();
				// Centers the indicator on the touch x; on the first DOWN the newly added view may
				// not be laid out yet, so getWidth can be 0 and the left edge lands at x until a
				// MOVE recenters it.
				indicator.setX(x - width / 2);
			}
		} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
			if(seriesSelection != null) {
				float width = indicator.getWidth();
				indicator.setX(x - width / 2);
			}
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			popUpGraphContentLayout.removeView(indicator);
		}
		// Consuming every event keeps the MOVE and UP events of the gesture coming to this
		// listener.
		return true;
	}
};

/**
 * Reads the checked id from the group, sets isPace and reruns update so that labels, both charts
 * and the text views redraw in the new mode; any other id changes nothing.
 */
private RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener(){
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch(group.getCheckedRadioButtonId()){
			case R.id.pace:
				DLog.e("","radio pace checked");
				isPace=true;
				ExerciseFragment.this.update();
				break;
			case R.id.speed:
				DLog.e("","radio speed checked");
				isPace=false;
				ExerciseFragment.this.update();
				break;
		}
		
	}
	
};

@Override
protected void setUpDate() {
		Date today = AndUtils.getAppDateFromSystemDate(new Date(), timeZone);
		Date date = AndUtils.getNormalizedDate(today, timeZone);
		setUpDate(date);
	}

	@Override
	protected void setUpRenderer() {
		renderer = new XYMultipleSeriesRenderer();
		
		float left = AndUtils.convertDpToPixels(60.75f, context);
		
		float bottom = AndUtils.convertDpToPixels(24f, context);
		
		DLog.e("", "x:" + left + " bottom:" + bottom );
		float top = AndUtils.convertDpToPixels(15, context);
		
		// AChartEngine reads the margins as top, left, bottom, right; the int casts drop
		// fractional pixels, and the right margin is 0 here, while the popup uses 30dp.
		renderer.setMargins(new int[] {(int)top, (int)left, (int)bottom, 0});

		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(Color.parseColor("#ff4657a6"));
		renderer.addSeriesRenderer(r);
		renderer.setChartTitle("");
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.addXTextLabel(0, "13:33");

		//convert sp to px for text size
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Converts 14sp to pixels so that the axis labels follow the user's font scale.
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics);
		renderer.setLabelsTextSize(textSize);
		renderer.setBarSpacing(0.2);
		renderer.setXTitle("");
		renderer.setYTitle("");
		renderer.setShowGrid(true);
		renderer.setGridColor(Color.GRAY);
		renderer.addYTextLabel(0, "");
		
		// Turns off the numeric x labels, so only labels added through addXTextLabel appear under
		// the bars.
		renderer.setXLabels(0);
		// Initial range of 0 to 100 on both axes, replaced by updateRenderer once values exist.
		renderer.setRange(new double[] {0, 100, 0, 100});
		// With zoom and pan off, the range set in updateRenderer stays fixed under touch.
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);
		renderer.setShowLegend(false);

		renderer.setYAxisColor(Color.TRANSPARENT);
		renderer.setYLabelsColor(0, Color.BLACK);
		renderer.setXLabelsColor(Color.BLACK);

		float padding = AndUtils.convertDpToPixels(20f, context);
		renderer.setYLabelsPadding(padding);
		
		// The alpha is 0, so the margin area is fully transparent and the layout behind shows
		// through.
		renderer.setMarginsColor(Color.argb(0x00, 0x01, 0x01, 0x01));
		renderer.setInScroll(true);
	}

	@Override
	protected void setUpDataset() {
		dataset = new XYMultipleSeriesDataset();
		for (int i = 0; i < SERIES_NR; i++) {
			CategorySeries series = new CategorySeries("");
			for (int j=0; j < SERIES_NR; j++) {
				series.add(0);
			}
			dataset.addSeries(series.toXYSeries());
		}
	}

	@Override
	protected void setUpGraphView() {
		super.setUpGraphView();
		RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.graphContentLayout);
		
		customBarChart = new CustomBarChart(dataset, renderer, BarChart.Type.DEFAULT);
		graphView = new GraphicalView(context, customBarChart);
		
		layout.addView(graphView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}



	@Override
	protected void setUpPopUpRenderer() {
		XYMultipleSeriesRenderer r = new XYMultipleSeriesRenderer();
		
		float left = AndUtils.convertDpToPixels(60.75f, context);
		float right = AndUtils.convertDpToPixels(30f, context);
		float bottom = AndUtils.convertDpToPixels(AndUtils.dirtyAChartEngineFixBottom(context, 28f), context);
		
		DLog.e("", "left:" + left + " bottom:" + bottom);
		float top = AndUtils.convertDpToPixels(15, context);
		r.setMargins(new int[]{(int)top, (int)left, (int)bottom, (int)right});

		XYSeriesRenderer renderer1 = new XYSeriesRenderer();

		renderer1.setColor(Color.parseColor("#ffff0000"));
		r.addSeriesRenderer(renderer1);

		r.setChartTitle("");
		r.setBackgroundColor(Color.TRANSPARENT);
		r.setYLabelsAlign(Paint.Align.RIGHT);
		r.addXTextLabel(0, "13:33");

		//convert sp to px for text size
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics);
		r.setLabelsTextSize(textSize);
		r.setBarSpacing(0.2);
		r.setXTitle("");
		r.setYTitle("");
		r.setShowGrid(true);

		r.setGridColor(Color.GRAY);
		
		r.setXLabels(0);
		r.addYTextLabel(0, "");
		r.setYAxisColor(Color.TRANSPARENT);
		
		r.setRange(new double[] {0, 100, 0, 100});
		
		r.setZoomEnabled(false, false);
		r.setPanEnabled(false, false);
		r.setShowLegend(false);
		r.setXLabelsColor(Color.BLACK);
		r.setMarginsColor(Color.argb(0x00, 0x01, 0x01, 0x01));
		r.setYLabelsColor(0, Color.BLACK);
		float padding = AndUtils.convertDpToPixels(20f, context);
		r.setYLabelsPadding(padding);

		// Assigned only after every setting is applied, so popUpRenderer never refers to a
		// half-configured renderer.
		popUpRenderer = r;
	}

	@Override
	protected void setUpPopUpDataset() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		for (int i = 0; i < SERIES_NR; i++) {
			CategorySeries series = new CategorySeries("");
			for (int j=0; j < SERIES_NR; j++) {
				series.add(0);
			}
			dataset.addSeries(series.toXYSeries());
		}
		popUpDataset = dataset;
	}

	@Override
	protected void setUpPopUpGraphView() {
		super.setUpPopUpGraphView();
		layoutForPop = (RelativeLayout) this.findViewById(R.id.popUpGraphContentLayout);

		popUpGraphView = ChartFactory.getBarChartView(context, popUpDataset, popUpRenderer,
				BarChart.Type.DEFAULT);
		customPopUpBarChart = new CustomBarChart(popUpDataset, popUpRenderer, BarChart.Type.DEFAULT);
		popUpGraphView = new GraphicalView(context, customPopUpBarChart);
		
		indicator = View.inflate(context, R.layout.graph_indicator, null);
		indicatorTextView = (TextView) indicator.findViewById(R.id.indicatorTextView);
		
		
		popUpGraphView.setOnTouchListener(graphTouchListener);
		layoutForPop.addView(popUpGraphView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		view =  inflater.inflate(R.layout.sc_exercise, container, false);
		tabIndex = 3;
		setUp();
		update();

		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void setUpTextViews() {

		RadioButton paceButton 			= (RadioButton)this.findViewById(R.id.pace);
		RadioButton speedButton 		= (RadioButton)this.findViewById(R.id.speed);
		TextView exerciseBurnUnitTextView = (TextView) this.findViewById(R.id.exerciseBurnUnitTextView);
		
		distanceUnitTextView 		= (TextView) this.findViewById(R.id.distanceUnitTextView);
		averagePaceUnitTextView 	= (TextView) this.findViewById(R.id.averagePaceUnitTextView);
		speedUnitTextView 			= (TextView) this.findViewById(R.id.speedUnitTextView);
		startTimeTextView 			= (TextView) this.findViewById(R.id.startTimeTextView);
		endTimeTextView 			= (TextView) this.findViewById(R.id.endTimeTextView);
		averagePaceTextView 		= (TextView) this.findViewById(R.id.averagePaceTextView);
		distanceTextView 			= (TextView) this.findViewById(R.id.distanceTextView);
		exerciseTimeTextView 		= (TextView) this.findViewById(R.id.exerciseTimeTextView);
		exerciseBurnTextView 		= (TextView) this.findViewById(R.id.exerciseBurnTextView);
		speedTextView 				= (TextView) this.findViewById(R.id.speedTextView);
		stepsTextView 				= (TextView) this.findViewById(R.id.stepsTextView);
		exerciseTimeGoalTextView 	= (TextView) this.findViewById(R.id.exerciseTimeGoalTextView);
		distanceGoalTextView 		= (TextView) this.findViewById(R.id.distanceGoalTextView);
		
		yLabelTextView				= (TextView)this.findViewById(R.id.yLabelTextView);
		popUpYLabelTextView			= (TextView)this.findViewById(R.id.popUpYLabelTextView);
		
		if(isPace){
			yLabelTextView.setText(getResources().getText(R.string.pace)+"\n"+getResources().getText(R.string.min_km_in_lower));
			popUpYLabelTextView.setText(getResources().getText(R.string.pace)+"\n"+getResources().getText(R.string.min_km_in_lower));
		}else{
			yLabelTextView.setText(getResources().getText(R.string.speed)+"\n"+getResources().getText(R.string.km_hr_in_lower));
			popUpYLabelTextView.setText(getResources().getText(R.string.speed)+"\n"+getResources().getText(R.string.km_hr_in_lower));
		}
	}

	@Override
	protected void updateTextViews() {
		Date startTime = null;
		Date endTime = null;
		float pace = 0;
		int distance = 0;
		long exerciseTime = 0;
		int calories = 0;
		int steps = 0;
		float speed = 0;	//calculate by pace
		TimeFormat timeFormat = Settings.TimeFormat.FORMAT_12;
		int goalExerciseTimePercentage  						= 0;
		int goalDistancePercentage  							= 0;
		
		Settings settings = Session.getInstance().settings;
		// Km is the default whenever settings are null.
		DistanceUnit distanceUnit = DistanceUnit.KM;
		timeFormat = Settings.TimeFormat.FORMAT_12;
		DLog.e("", "settings is null : " + (settings == null));
		if (settings != null) {
			distanceUnit = settings.distanceUnit;
			timeFormat  = settings.timeFormat;
		}
		
		if(distanceUnit == DistanceUnit.MILE){
			distanceUnitTextView.setText(""+getResources().getText(R.string.mi_in_lower));
			averagePaceUnitTextView.setText(context.getString(R.string.min_mi_in_lower));
			speedUnitTextView.setText(context.getString(R.string.mi_hr_in_lower));
			
			if(isPace){
				yLabelTextView.setText(getResources().getText(R.string.pace)+"\n"+getResources().getText(R.string.min_mi_in_lower));
				popUpYLabelTextView.setText(getResources().getText(R.string.pace)+"\n"+getResources().getText(R.string.min_mi_in_lower));
			}else{
				yLabelTextView.setText(getResources().getText(R.string.speed)+"\n"+getResources().getText(R.string.mi_hr_in_lower));
				popUpYLabelTextView.setText(getResources().getText(R.string.speed)+"\n"+getResources().getText(R.string.mi_hr_in_lower));
			}	
		}
		else{
			
			distanceUnitTextView.setText(""+getResources().getText(R.string.km_in_lower));
			averagePaceUnitTextView.setText(context.getString(R.string.min_km_in_lower));
			speedUnitTextView.setText(context.getString(R.string.km_to_hour));
			
			if(isPace){
				yLabelTextView.setText(getResources().getText(R.string.pace)+"\n"+getResources().getText(R.string.min_km_in_lower));
				popUpYLabelTextView.setText(getResources().getText(R.string.pace)+"\n"+getResources().getText(R.string.min_km_in_lower));
			}else{
				yLabelTextView.setText(getResources().getText(R.string.speed)+"\n"+getResources().getText(R.string.km_hr_in_lower));
				popUpYLabelTextView.setText(getResources().getText(R.string.speed)+"\n"+getResources().getText(R.string.km_hr_in_lower));
			}	
		}
			
		if (beginSelectedDate != null) {
			RunInfo runInfo = null;
			// Anchors contentLayout below graphLayout on every update.
			moveCrackerElements(false);					// Resume the layout
			// For MONTHLY, dateIndex counts whole months from beginSelectedDate and one month of
			// info is requested.
			if (state == State.MONTHLY) {
				Date next = AndUtils.getDateOffsetMonth(beginSelectedDate, dateIndex, timeZone);
				runInfo = RunManager.getInstance().getMonthlyRunInfo(next, 1);
			} else if (state == State.CURRENT_DAY) {
				runInfo = RunManager.getInstance().getDailyRunInfoByIndex(beginSelectedDate, currentDayIndex);
				// When a day has several runs, updateDate adds one extra index for a whole-day
				// total; with 3 runs the count is 4, and index 3 loads the day's combined info
				// instead of a single run.
				if(currentDayIndex == noOfCurrentDayRecords - 1 && noOfCurrentDayRecords > 1) {
					runInfo = RunManager.getInstance().getDailyRunInfo(beginSelectedDate, 1);
				}
				showCrackerElements(isCracker);
			} else if (state == State.DAILY || state == State.WEEKLY) {
				int noOfDays = 1;
				if (state == State.WEEKLY) {
					noOfDays = 7;
				}
				// dateIndex moves forward by whole periods of noOfDays: one day for DAILY, seven for
				// WEEKLY.
				Date next = AndUtils.getDateOffsetDay(beginSelectedDate, dateIndex * noOfDays, timeZone);
				runInfo = RunManager.getInstance().getDailyRunInfo(next, noOfDays);
			}
			
			// A null runInfo leaves every zero default in place and does not touch
			// startTimeForIndicator, which keeps the start time of the last period that had data.
			if(runInfo != null) {
				startTime				= runInfo.startTime;
				startTimeForIndicator = startTime;
				endTime 				= runInfo.endTime;
				pace 					= runInfo.pace;							// get the pace value
				distance 				= runInfo.distance;
				exerciseTime 			= runInfo.exerciseTime;
				calories 				= runInfo.calories;
				steps 					= runInfo.steps;
				goalDistancePercentage	= runInfo.goalDistancePercentage;
				goalExerciseTimePercentage 	= runInfo.goalExercisePercentage;
			}
		}
	
		// Speed is 60 divided by pace; a pace of 6 gives 1 / (6 / 60) = 10. A pace of 0 leaves
		// speed at 0 and avoids dividing by zero.
		if(pace > 0){
			speed=1/(pace/60f);
		}
		
		// Distance is divided by 1000 for display; 2345 becomes 2.345, shown as "2.34" because of
		// the FLOOR rounding below.
		float distanceInKM = distance * 1.0f/ 1000f;
		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
		format.setTimeZone(timeZone);
		// Start and end times appear only for CURRENT_DAY and DAILY; weekly and monthly periods
		// show the na_in_upper string.
		if (state == State.CURRENT_DAY || state == GraphFragment.State.DAILY) {
			if(startTime != null) {
				startTimeTextView.setText(format.format(startTime));
				// The 24-hour text is written first and then overwritten when the setting is
				// 12-hour, so the last setText wins.
				if(timeFormat  == TimeFormat.FORMAT_12)
					startTimeTextView.setText(AndUtils.dateStringFromCustomFormat(startTime, timeZone));
			} else {
				// Without a time the fields read "00:00", or "0:00" under the 12-hour setting.
				startTimeTextView.setText("00:00");
				if(timeFormat  == TimeFormat.FORMAT_12)
					startTimeTextView.setText("0:00");
			}
			if(endTime != null) {
				endTimeTextView.setText(format.format(endTime));
				if(timeFormat  == TimeFormat.FORMAT_12)
					endTimeTextView.setText(AndUtils.dateStringFromCustomFormat(endTime, timeZone));
			} else {
				endTimeTextView.setText("00:00");
				if(timeFormat  == TimeFormat.FORMAT_12)
					endTimeTextView.setText("0:00");
			}
		} else {
			startTimeTextView.setText(""+getResources().getText(R.string.na_in_upper));
			endTimeTextView.setText(""+getResources().getText(R.string.na_in_upper));
		}
		
		// Locale.US fixes the decimal separator as a dot and the grouping separator as a comma on
		// every device; exactly two decimals are shown, truncated rather than rounded.
		NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setMinimumFractionDigits(2);
		numberFormat.setRoundingMode(RoundingMode.FLOOR);
		String distanceTextViewString = numberFormat.format(distanceInKM);
		distanceTextView.setText(distanceTextViewString);
		
		// Pace times 3600, truncated to an int; a pace of 6 gives 21600, which
		// stringFromTimeInterval formats.
		long timeInterval = (int)(pace*60*60);
		
		// In miles, the distance and speed texts set above are overwritten, and the pace interval
		// is rescaled.
		if (distanceUnit == DistanceUnit.MILE) {
			distanceTextView.setText(numberFormat.format(AndUtils.kmConvertToMile(distanceInKM)));
			if(pace>0)
				speed = AndUtils.kmConvertToMile(1)/(pace/60f);
			// For miles the displayed speed is recomputed from the km pace, and the pace interval
			// is scaled by mileConvertToKm, because minutes per mile is larger than minutes per km.
			timeInterval = (long) AndUtils.mileConvertToKm(timeInterval*1f);
		}
		
		// Speed has to be formatted before the fraction digits drop to 0; moving this line down
		// would print speed as a whole number.
		speedTextView.setText(numberFormat.format(speed));
		// From here on numbers carry no decimals but keep grouping, so 12345 steps show as
		// "12,345".
		numberFormat.setMaximumFractionDigits(0);
		numberFormat.setMinimumFractionDigits(0);
		averagePaceTextView.setText(AndUtils.stringFromTimeInterval(timeInterval));
		exerciseTimeTextView.setText(AndUtils.stringFromTimeIntervalWithSecNoPad(exerciseTime));
		String exerciseBurnTextViewString = numberFormat.format(calories);
		exerciseBurnTextView.setText(exerciseBurnTextViewString);
		
		String stepsString = numberFormat.format(steps);
		stepsTextView.setText(stepsString);
		
		// Goal percentages are shown as the raw ints from RunInfo followed by a percent sign.
		exerciseTimeGoalTextView.setText(goalExerciseTimePercentage+"%");
		distanceGoalTextView.setText(goalDistancePercentage+"%");
		
		// The progress circles are only refreshed when isCracker is set.
		if (isCracker) {
			updateCrackerElements(goalExerciseTimePercentage, goalDistancePercentage);
		}
		updateTitle();
	}

	@Override
	protected void updateDataset() {
		
		Settings settings = Session.getInstance().settings;
		DistanceUnit distanceUnit = DistanceUnit.KM;
		if (settings != null) {
			distanceUnit = settings.distanceUnit;
		} 
		
		switch (state) {
		case DAILY:
			 values = RunManager.getInstance().getDailyRunValues(beginSelectedDate, 7);
			break;
		case WEEKLY:
			 values = RunManager.getInstance().getWeeklyRunValues(beginSelectedDate, 7);
			break;
		case MONTHLY:
			 values = RunManager.getInstance().getMonthlyRunValues(beginSelectedDate, 7);
			break;
		default:
			break;
		}

		// Clearing first ensures the dataset holds exactly SERIES_NR series after each update,
		// rather than stacking new series on old ones.
		dataset.clear();
		
		// Order matters here. Pace is turned into speed first, and then the unit conversion is
		// picked by isPace. Pace per km becomes pace per mile through mileConvertToKm, while speed
		// in km/h becomes mi/h through kmConvertToMile.
		if(!isPace){
			for (int i = 0; i < values.size(); i++) {
				values.set(i, AndUtils.speedFromPace(values.get(i)));
			}
		}
		
		if (distanceUnit == DistanceUnit.MILE) {
			if(isPace){
				for (int i = 0; i < values.size(); i++) {
					values.set(i, AndUtils.mileConvertToKm(values.get(i)));
				}
			}else{
				for (int i = 0; i < values.size(); i++) {
					values.set(i, AndUtils.kmConvertToMile(values.get(i)));
				}
			}
		}
		// toXYSeries places the bars at x = 1 to n, which is why updateRenderer frames the x axis
		// from 0.5 to 7.5 for seven bars.
		for (int i = 0; i < SERIES_NR; i++) {
			CategorySeries series = new CategorySeries("");
			for (int j= 0; j < values.size(); j++) {
				series.add(values.get(j));
			}
			dataset.addSeries(series.toXYSeries());
		}
		graphStartAnimation(graphView);
	}

	@Override
	protected void updateRenderer() {
		if (values.size() > 0) {
			Float max = Collections.max(values);
			DLog.e("", "f:" + max);
			float f = max + 1f;
			
			renderer.setRange(new double[] {0.5, 7.5 , 0 , f});
		}
	}

	@Override
	protected void updateGraphView() {

		if (state == State.CURRENT_DAY) {
			graphLayout.setVisibility(View.INVISIBLE);
			showCrackerElements(isCracker);
		} else {
			customBarChart.setColors(makeColorList(values));
			graphView.repaint();
			popUpGraphLayout.setVisibility(View.INVISIBLE);
			crackerElementLeftRetivelayout.setVisibility(View.INVISIBLE);
			crackerElementRightRetivelayout.setVisibility(View.INVISIBLE);
			graphLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void updateGraphTextViews() {
		super.updateGraphTextViews();
		if(values != null && dateIndex < values.size()) {
			float value = values.get(dateIndex);
			long timeInterval = (long) (value * 60 * 60);
			
			if (isPace) {
				graphRightTextView.setText(getResources().getText(R.string.avg_pace)+
						":"+AndUtils.stringFromTimeInterval(timeInterval));
			}else{
				graphRightTextView.setText(getResources().getText(R.string.avg_speed)+""+
						":"+speedTextView.getText()+"");
			}
		}
	}

	@Override
	protected void updatePopUpDataset() {
		Settings settings = Session.getInstance().settings;
		DistanceUnit distanceUnit = DistanceUnit.KM;
		if (settings != null) {
			distanceUnit = settings.distanceUnit;
		} 
		if(state == State.CURRENT_DAY) {
			popUpDataset.clear();
			if(noOfCurrentDayRecords > 1 && currentDayIndex == noOfCurrentDayRecords - 1) {
				  // Without an index, the call returns the whole day's record, used for the extra
				  // total entry.
				  runRecord = RunManager.getInstance().getCurrentDayRunRecord(oneDayDate);
				  popUpValues = runRecord.values;
				  DLog.e("Testing sum", "on updatePopUpDataset, sum graph");
			} else {
				 runRecord = RunManager.getInstance().getCurrentDayRunRecord(oneDayDate, currentDayIndex);
				 popUpValues = runRecord.values;
			}
			
			if(!isPace){
				for (int i = 0; i < popUpValues.size(); i++) {
					popUpValues.set(i, AndUtils.speedFromPace(popUpValues.get(i)));
				}
			}
			
			if (distanceUnit == DistanceUnit.MILE) {
				if(isPace){
					for (int i = 0; i < popUpValues.size(); i++) {
						popUpValues.set(i, AndUtils.mileConvertToKm(popUpValues.get(i)));
					}
				}else{
					for (int i = 0; i < popUpValues.size(); i++) {
						popUpValues.set(i, AndUtils.kmConvertToMile(popUpValues.get(i)));
					}
				}
			}
			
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
		if (popUpValues.size() > 0) {
			int noOfMinutes = popUpValues.size();
			if(runRecord != null) {
				popUpRenderer.clearXTextLabels();
				
				// Here the default is 12-hour and only FORMAT_24 switches to 24-hour, the reverse
				// of onTouch, where null settings mean 24-hour.
				SimpleDateFormat format = new SimpleDateFormat("h:mma", Locale.US);
				if (Session.getInstance().settings != null && Session.getInstance().settings.timeFormat == TimeFormat.FORMAT_24) {
					format = new SimpleDateFormat("H:mm", Locale.US);
				}
				format.setTimeZone(timeZone);
				Date endTime = AndUtils.getDateOffsetMinute(runRecord.startTime, noOfMinutes, timeZone);
				popUpRenderer.addXTextLabel(0.5, format.format(runRecord.startTime));
				popUpRenderer.addXTextLabel(popUpValues.size()+0.5, format.format(endTime));
				// Stopping at noOfMinutes - 1 keeps a blank label from landing on the last minute
				// next to the end label.
				for (int i = 15; i < noOfMinutes - 1; i += 15) {
					popUpRenderer.addXTextLabel(i, "");
				}
			}
			

			//Y axis
			Float max = Collections.max(popUpValues);
			DLog.e("", "popUpValues f:" + (max));
			// The y top equals the max exactly, and the bottom is 0.9 times the min; values from 5
			// to 8 give a range of 4.5 to 8, so the differences between bars stay visible.
			double f = max * 1f;
			
			Float min = Collections.min(popUpValues);
			double g = min * 0.9f
					;
			popUpRenderer.setRange(new double[] {0.0, popUpValues.size()+1, g , f});
		} else {
			popUpRenderer.clearXTextLabels();
			popUpRenderer.setRange(new double[] {-0.5, 2, 0, 0});
		}
	}
	
	/**
	 * Returns one color per value, so the list length matches the bar count; every entry is the
	 * same color resource.
	 */
	private List<Integer> makeColorList(List<Float> values) {
		List<Integer> colorList = new ArrayList<Integer>();
		int color;
		
		float threshold = 12f;
		
		if(!isPace){
			threshold=AndUtils.speedFromPace(threshold);
		}
		DLog.e("", "indicator = " + threshold + ", the bool is : "+ isPace + ", i/2 : " + (threshold/2f));
		for (Float value : values) {
			color = getResources().getColor(R.color.football_green);
			colorList.add(color);
		}
		return colorList;
	}
	
	@Override
	protected void updatePopUpGraphView() {
		if(state == State.CURRENT_DAY) {
			customPopUpBarChart.setColors(makeColorList(popUpValues));
			popUpGraphView.repaint();
			popUpGraphLayout.setVisibility(View.VISIBLE);
			showCrackerElements(isCracker);
		} else {
			popUpGraphLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	 @Override
	 protected void updateDate() {
		 super.updateDate();
		noOfCurrentDayRecords =  RunManager.getInstance().getNoOfRunRecords(beginSelectedDate);
		if(noOfCurrentDayRecords > 1) {
			noOfCurrentDayRecords++;
		}
	}
	 
	@Override
	protected void setLastDateToOneDayDate() {

		Date today = AndUtils.getAppDateFromSystemDate(new Date(), timeZone);
		Date date = AndUtils.getNormalizedDate(today, timeZone);
		oneDayDate = date;
		if(oneDayDate != null) {
			noOfCurrentDayRecords = RunManager.getInstance().getNoOfRunRecords(oneDayDate);
		}
	}
	
	@Override
	protected void setupRadioButton() {
		paceRadioGroup	= (RadioGroup)this.findViewById(R.id.radiogroup1);
		paceRadioGroup.setOnCheckedChangeListener(radioListener);
	}

	@Override
	protected void setUpCrackerElements() {
		popUpGraphContentLayout = (RelativeLayout) this.findViewById(R.id.popUpGraphContentLayout);
		
		popUpYLabelView 				= (TextView) findViewById(R.id.popUpYLabelTextView);
		crackerElementLeftRetivelayout 	=(RelativeLayout) findViewById(R.id.crackerElementLeftRetivelayout);
		crackerElementRightRetivelayout =(RelativeLayout) findViewById(R.id.crackerElementRightRetivelayout);
		
		goalDistanceImage				= (ImageView) findViewById(R.id.goalDistanceImage);
		exerciseTimeImage				= (ImageView) findViewById(R.id.goalExerciseTimeImage);
		goalDistanceValue				= (TextView) findViewById(R.id.goalDistanceValue);
		exerciseTimeValue				= (TextView) findViewById(R.id.exerciseTimeValue);
		goalDistanceName				= (TextView) findViewById(R.id.goalDistanceName);
		exerciseTimeName				= (TextView) findViewById(R.id.exerciseTimeName);
		
		//Set up custom font
		Typeface boxFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/VictoryExtendedBold.ttf");
		goalDistanceValue.setTypeface(boxFont);
		goalDistanceValue.setShadowLayer(3, 1, 1, Color.BLACK);
		exerciseTimeValue.setTypeface(boxFont);
		exerciseTimeValue.setShadowLayer(3, 1, 1, Color.BLACK);
		goalDistanceName.setTypeface(boxFont);
		goalDistanceName.setShadowLayer(3, 1, 1, Color.BLACK);
		exerciseTimeName.setTypeface(boxFont);
		exerciseTimeName.setShadowLayer(3, 1, 1, Color.BLACK);
		
		crackerElementLeftRetivelayout.setVisibility(View.INVISIBLE);
		crackerElementRightRetivelayout.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void showCrackerElements(Boolean show) {
		if(Session.getInstance().user != null ){
			if (show) {
				popUpGraphContentLayout.setVisibility(View.INVISIBLE);
				popUpYLabelView.setVisibility(View.INVISIBLE);
				paceRadioGroup.setVisibility(View.INVISIBLE);
				popUpGraphLayout.setBackgroundColor(getResources().getColor(R.color.soleus_red));
				crackerElementLeftRetivelayout.setVisibility(View.VISIBLE);
				crackerElementRightRetivelayout.setVisibility(View.VISIBLE);
			} else {
				popUpGraphContentLayout.setVisibility(View.VISIBLE);
				popUpYLabelView.setVisibility(View.VISIBLE);
				paceRadioGroup.setVisibility(View.VISIBLE);
				popUpGraphLayout.setBackgroundColor(getResources().getColor(R.color.white));
				crackerElementLeftRetivelayout.setVisibility(View.INVISIBLE);
				crackerElementRightRetivelayout.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private void moveCrackerElements(Boolean toMove){
		// RelativeLayout keeps one rule per verb, so addRule with BELOW replaces the previous
		// anchor instead of adding a second one.
		RelativeLayout contentRelativeLayout = (RelativeLayout) findViewById(R.id.contentLayout);
		
		if(toMove){
			DLog.e("DLog","on moveCrackerElements... toMove:"+toMove);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentRelativeLayout
					.getLayoutParams();
			layoutParams.addRule(RelativeLayout.BELOW,R.id.groupButtonLayout);
			contentRelativeLayout.setLayoutParams(layoutParams);			
		}else{
			DLog.e("DLog","on moveCrackerElements... toMove:"+toMove);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentRelativeLayout
					.getLayoutParams();
			layoutParams.addRule(RelativeLayout.BELOW,R.id.graphLayout);
			contentRelativeLayout.setLayoutParams(layoutParams);
		}
	}
	
	@Override
	protected void setUpForMile() {
		
	}
	
	/**
	 * Update the two progress circles
	 */
	private void updateCrackerElements(int exTimePercentage , int goalDistPercentage){
		exerciseTimeValue.setText(exTimePercentage + "%")				;
		goalDistanceValue.setText(goalDistPercentage + "%");
		if (context != null) {
			exerciseTimeImage = UIUtils.updateCircle(context, exerciseTimeImage, exTimePercentage);
			goalDistanceImage = UIUtils.updateCircle(context, goalDistanceImage, goalDistPercentage);
		}
	}
}
