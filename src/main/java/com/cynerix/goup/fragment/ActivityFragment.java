/*
 * Shows a daily-activity summary screen built on the GraphFragment hooks: text fields for steps,
 * distance, active and exercise time, calories and goal percentages; a seven-bar main chart for
 * the daily, weekly or monthly view; and, in the current-day view, a 24-bar hourly pop-up chart.
 * The setUp methods build the renderers, datasets and chart views once. The update methods then
 * refill them from ActivityManager and RunManager according to state, dateIndex and
 * beginSelectedDate. The main-chart methods share the values list, and the pop-up methods share
 * popUpValues. A touch listener on the pop-up chart floats an hour indicator over the bar under
 * the finger, and two goal images blink between neighbouring circle drawables.
 */
package com.cynerix.goup.fragment;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynerix.goup.graph.CustomBarChart;
import com.cynerix.goup.manager.ActivityManager;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SleepManager;
import com.cynerix.goup.model.ActivityInfo;
import com.cynerix.goup.model.RunInfo;
import com.cynerix.goup.model.RunRecord;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.guoan.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

public class ActivityFragment extends GraphFragment
{
    /**
     * Number of series each dataset is built with. Every series-building loop uses it, so each
     * chart holds one bar series.
     */
    private final static int SERIES_NR = 1;

    private TextView          distanceTextView;
    private TextView          activeTimeTextView;
    private TextView          exerciseTimeTextView;
    private TextView          totalBurnTextView;
    private TextView          exerciseBurnTextView;
    private TextView          stepsTextView;
    private TextView          goalTextView;
    private TextView          stepsGoalTextView;
    private TextView          caloriesGoalTextView;
    private TextView          distanceUnitTextView;
    protected RunRecord        runRecord;
    private RelativeLayout    layout,layoutForPop;
    private TextView stepValue,step;
    private TextView caloriesValue,calories;
    private ImageView goalStep_iv,goalCalories_iv;
    private RelativeLayout popUpGraphContentLayout;
    private TextView popUpYLabelView;
    /**
     * Starts as an empty list so that updatePopUpRenderer and the size logging work before any
     * current-day data is loaded. updatePopUpDataset replaces the whole list rather than adding to
     * it.
     */
    protected List<Float>popUpValues=new ArrayList<Float>();
    /**
     * Inflated once in setUpPopUpGraphView. The touch listener adds it to layoutForPop on a press
     * over a bar and removes it on release or cancel.
     */
    private View indicator;
    private TextView indicatorTextView;
	@Override
	protected void setUpDate() {
      // Converts the system time into the app date for timeZone, normalizes it, and hands it to
      // the setUpDate(Date) overload.
      Date today = AndUtils.getAppDateFromSystemDate(new Date(), timeZone);
      Date date = AndUtils.getNormalizedDate(today, timeZone);
      setUpDate(date);
	}

	@Override
	protected void setUpRenderer() {

		renderer = new XYMultipleSeriesRenderer();
		float x = AndUtils.convertDpToPixels(60.75f, context);
    float bottom = AndUtils.convertDpToPixels(24, context);
		DLog.e("", "x:" + x + " bottom:" + bottom);

		float top = AndUtils.convertDpToPixels(15, context);
		// Margins run top, left, bottom, right. The 60.75dp left margin leaves room for the
		// right-aligned y labels, and there is no right margin.
		renderer.setMargins(new int[] { (int) top, (int) x, (int) bottom, 0 });

		XYSeriesRenderer r = new XYSeriesRenderer();
		
		r.setColor(getResources().getColor(R.color.football_green));
		 renderer.addSeriesRenderer(r);
		 renderer.setChartTitle("");
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);

		// setXLabels(0) below turns off the generated numeric x labels, so only text labels like
		// this one are drawn.
		renderer.addXTextLabel(0.0, "0:00");
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// 14sp is converted to pixels through the display metrics, so the label size follows the
		// user's font scale.
		float val = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics);
		renderer.setLabelsTextSize(val);
		renderer.setBarSpacing(0.2);
		renderer.setXTitle("");
		renderer.setYTitle("");
		 renderer.setShowGrid(true);
		renderer.setGridColor(Color.GRAY);
		 renderer.addYTextLabel(0.0, "");
		
		renderer.setXLabels(0);
		// Placeholder range. updateRenderer replaces it with 0.5..7.5 on x once values is
		// non-empty.
		renderer.setRange(new double[] { 0, 100, 0, 100 });
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);
    renderer.setShowLegend(false);
    renderer.setYAxisColor(Color.TRANSPARENT);
    renderer.setYLabelsColor(0, Color.parseColor("#505050"));
		float padding = AndUtils.convertDpToPixels(20, context);
		renderer.setYLabelsPadding(padding);
    // An alpha of 0 makes the margin area transparent, so the layout behind the chart shows
    // through.
    renderer.setMarginsColor(Color.argb(0,1, 1, 1));
	}

	@Override
	protected void setUpDataset() {
		dataset = new XYMultipleSeriesDataset();
		for (int i = 0; i < SERIES_NR; i++) {
			CategorySeries series = new CategorySeries("");
			for (int k = 0; k < 1; k++) {
				series.add(0);
			}
			dataset.addSeries(series.toXYSeries());
		}

		
	}

	@Override
	protected void setUpGraphView() {
		super.setUpGraphView();

		layout = (RelativeLayout) findViewById(R.id.graphContentLayout);

		// Kept in customBarChart so updateGraphView can set per-bar colors before repainting. The
		// chart keeps references to dataset and renderer, which is why later updates change those
		// objects in place instead of replacing them.
		customBarChart = new CustomBarChart(dataset, renderer, BarChart.Type.DEFAULT);

		 graphView = new GraphicalView(context, customBarChart);
		layout.addView(graphView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

	}

	@Override
	protected void setUpPopUpRenderer() {

		// This local shadows the renderer field and is stored into popUpRenderer at the end.
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		float left = AndUtils.convertDpToPixels(60, context);
		float right = AndUtils.convertDpToPixels(30, context);
	// The 28dp bottom margin is first passed through AndUtils.dirtyAChartEngineFixBottom, and only
	// the result is converted to pixels.
	float bottom = AndUtils.convertDpToPixels(AndUtils.dirtyAChartEngineFixBottom(context,28), context);
		DLog.e("", "left:" + left + " bottom:" + bottom);
		float top = AndUtils.convertDpToPixels(15, context);
		renderer.setMargins(new int[] { (int) top, (int) left, (int) bottom, (int) right });

		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(android.graphics.Color.parseColor("#ffff0000"));
		renderer.addSeriesRenderer(r);
		 renderer.setChartTitle("");
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);

    // Placeholder label. updatePopUpRenderer clears all x labels and writes one per hour once data
    // exists.
    renderer.addXTextLabel(0.0, "00:00");
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float val = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics);
		renderer.setLabelsTextSize(val);
		renderer.setBarSpacing(0.2);
		renderer.setXTitle("");
		renderer.setYTitle("");
		 renderer.setShowGrid(true);
		renderer.setGridColor(Color.GRAY);
		renderer.setXLabels(0);
    renderer.addYTextLabel(0.0, "");
    renderer.setYAxisColor(Color.TRANSPARENT);
		renderer.setRange(new double[] { 0, 100, 0, 100 });
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);
	  renderer.setShowLegend(false);
		renderer.setXLabelsColor(Color.BLACK);
	  renderer.setYLabelsColor(0, Color.parseColor("#505050"));
		renderer.setMarginsColor(Color.argb(0, 1, 1, 1));

    float padding = AndUtils.convertDpToPixels(20, context);
    renderer.setYLabelsPadding(padding);
	  
		// Stored only after it is fully configured, so readers of popUpRenderer see a complete
		// renderer.
		popUpRenderer = renderer;
	}
	
	@Override
	protected void setUpPopUpDataset() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		for (int i = 0; i < SERIES_NR; i++) {
			CategorySeries series = new CategorySeries("");
			for (int k = 0; k < 1; k++) {
				series.add(0);
			}
			dataset.addSeries(series.toXYSeries());
		}

		popUpDataset = dataset;
	}
	
	@Override
	protected void setUpPopUpGraphView() {
		super.setUpPopUpGraphView();

		 layoutForPop = (RelativeLayout) findViewById(R.id.popUpGraphContentLayout);

		popUpGraphView = ChartFactory.getBarChartView(context, popUpDataset, popUpRenderer,BarChart.Type.DEFAULT);
    // The custom chart is kept in customPopUpBarChart so updatePopUpGraphView can color its bars.
    customPopUpBarChart = new CustomBarChart(popUpDataset, popUpRenderer,	BarChart.Type.DEFAULT);
    popUpGraphView = new GraphicalView(context, customPopUpBarChart);
		
		// Inflated without a parent. It stays detached until a touch down lands on a bar.
		indicator = View.inflate(context, R.layout.graph_indicator, null);
		indicatorTextView =  (TextView) indicator.findViewById(R.id.indicatorTextView);
		popUpGraphView.setOnTouchListener(graphTouchListener);
		
		layoutForPop.addView(popUpGraphView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		popUpYLabelView =  (TextView)findViewById(R.id.popUpYLabelTextView);
		// Stays hidden until updatePopUpGraphView finds a signed-in user.
		popUpYLabelView.setVisibility(View.INVISIBLE);

	}
    /**
     * Maps each touch to the bar under it and formats that bar's index as an hour. In 12-hour
     * format, index 13 gives "1 PM", index 12 gives hour 0, then "12 PM", and index 0 gives "12
     * AM". In 24-hour format, index 7 gives "07:00" and index 15 gives "15:00". With no settings,
     * index 7 gives "7:00".
     */
    private View.OnTouchListener graphTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            float x = event.getX();
            float y = event.getY();

            Point point = new Point(x, y);
            String suffix = ":00", prefix = "";

            SeriesSelection seriesSelection = popUpGraphView
                    .getCurrentSeriesAndPoint(point);

            Settings settings = Session.getInstance().settings;

            if (seriesSelection != null) {
                // The point index is used as the hour, matching the 24 hourly bars that
                // updatePopUpRenderer labels from midnight onward.
                int hour = seriesSelection.getPointIndex();
                if (settings != null) {
                    if (settings.timeFormat == Settings.TimeFormat.FORMAT_12) {
                        if (seriesSelection.getPointIndex() >= 12) {
                            suffix = " PM";
                            hour = hour - 12;
                        } else
                            suffix = " AM";
                        if (hour == 0)
                            hour = 12;
                    } else {// if 24hr format
                        if (hour < 10)
                            prefix = "0";
                    }
                }
                indicatorTextView.setText(new StringBuilder().append(prefix)
                        .append(hour).append(suffix).toString());
            }

            // Release or cancel detaches the indicator. A press only attaches it when it lands on
            // a bar, and a move only repositions it while over a bar.
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                layoutForPop.removeView(indicator);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (seriesSelection != null) {
                    layoutForPop.addView(indicator);

                    float xVal = indicator.getWidth();
                    // Centers the indicator horizontally on the finger by moving it left by half
                    // its width.
                    indicator.setX(x - xVal / 2);
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (seriesSelection != null) {
                    float xVal = indicator.getWidth();
                    indicator.setX(x - xVal / 2);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                layoutForPop.removeView(indicator);
            }

            // Consuming every event, the press included, keeps the move and release events of the
            // same gesture arriving here.
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.sc_activity, container, false);
        // Set before setUp() and update() run, both of which are inherited.
        tabIndex = 1;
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

    TextView hourMinuteTextView = (TextView) findViewById(R.id.yLabelTextView);
    TextView hourMinuteTextView2 = (TextView) findViewById(R.id.popUpYLabelTextView);
		distanceUnitTextView = (TextView) findViewById(R.id.distanceUnitTextView);
		TextView totalBurnUnitTextView = (TextView) findViewById(R.id.totalBurnUnitTextView);
		TextView exerciseBurnUnitTextView = (TextView) findViewById(R.id.exerciseBurnUnitTextView);

		stepsTextView = (TextView) findViewById(R.id.stepsTextView);
		goalTextView = (TextView) findViewById(R.id.textView0b);
		// Hidden, although updateTextViews still writes the goal into it.
		goalTextView.setVisibility(View.INVISIBLE);
		distanceTextView = (TextView) findViewById(R.id.distanceTextView);
		activeTimeTextView = (TextView) findViewById(R.id.activeTimeTextView);
		exerciseTimeTextView = (TextView) findViewById(R.id.exerciseTimeTextView);
		totalBurnTextView = (TextView) findViewById(R.id.totalBurnTextView);
		exerciseBurnTextView = (TextView) findViewById(R.id.exerciseBurnTextView);
		stepsGoalTextView = (TextView) findViewById(R.id.stepsGoalTextView);
		caloriesGoalTextView = (TextView) findViewById(R.id.caloriesGoalTextView);
    // The unit label only changes for miles. Otherwise the layout's own text is kept.
    if(Session.getInstance().settings != null && Session.getInstance().settings.distanceUnit == Settings.DistanceUnit.MILE)
    {
      distanceUnitTextView.setText("" + getResources().getText(R.string.mi_in_lower));
    }
	}

	/**
	 * Every figure defaults to zero, and stays zero when beginSelectedDate is null or a manager
	 * returns null. DAILY reads 1 day shifted by dateIndex days. WEEKLY reads 7 days shifted by
	 * dateIndex*7 days, so dateIndex 2 starts 14 days after beginSelectedDate. MONTHLY shifts by
	 * dateIndex months, and CURRENT_DAY reads beginSelectedDate itself.
	 */
	@Override
	protected void updateTextViews() {
    int steps = 0, goal = 0, distance = 0, totalBurn = 0, exerciseBurn = 0,goalCalories=0;
    long activeTime = 0, exerciseTime = 0;
    Settings.DistanceUnit distanceUnit = Settings.DistanceUnit.KM;
    Settings settings = Session.getInstance().settings;
		if(settings != null)
		{
			distanceUnit = settings.distanceUnit;
		}
		if (beginSelectedDate != null) {

			RunInfo runInfo = null;
			ActivityInfo activityInfo = null;
			if (state == GraphFragment.State.MONTHLY) {
        Date selectedDate = AndUtils.getDateOffsetMonth(beginSelectedDate, dateIndex, timeZone);
        runInfo = RunManager.getInstance().getMonthlyRunInfo(selectedDate, 1);
        activityInfo = ActivityManager.getInstance().getMonthlyActivityInfo(selectedDate, 1);
			} else if (state == GraphFragment.State.CURRENT_DAY) {
        runInfo = RunManager.getInstance().getDailyRunInfo(beginSelectedDate, 1);
				activityInfo = ActivityManager.getInstance().getDailyActivityInfo(beginSelectedDate, 1);
			} else if (state == GraphFragment.State.DAILY || state == GraphFragment.State.WEEKLY) {
        int noOfDays = 1;
				if (state == GraphFragment.State.WEEKLY) {
					noOfDays = 7;
				}
        Date selectedDate = AndUtils.getDateOffsetDay(beginSelectedDate, dateIndex * noOfDays, timeZone);
        runInfo = RunManager.getInstance().getDailyRunInfo(selectedDate, noOfDays);
        activityInfo = ActivityManager.getInstance().getDailyActivityInfo(selectedDate, noOfDays);
			}

			if (runInfo != null) {
				exerciseTime = runInfo.exerciseTime;
				exerciseBurn = runInfo.calories;
			}
			if (activityInfo != null) {
				steps = activityInfo.steps;
				goal = activityInfo.goal;
				distance = activityInfo.distance;
				activeTime = activityInfo.activeTime;
				totalBurn = activityInfo.calories;
        goalCalories = activityInfo.goalCalories;
			}

		}
		// A distance with no steps is shown as zero.
		if(steps <=0)
		{
			distance = 0;
		}
		
		// Divides by 1000 before formatting, so a stored 1234 is shown as "1.23" in km, or
		// converted to miles when that unit is set.
		float distanceInKm = distance * 1.0f / 1000.0f;

		// The US locale fixes the separators to "." and ",", whatever the device locale.
		NumberFormat format = NumberFormat.getInstance(Locale.US);
		format.setMaximumFractionDigits(2);
		format.setMinimumFractionDigits(2);

		if(distanceUnit == Settings.DistanceUnit.KM)
		{
			distanceTextView.setText(format.format(distanceInKm));
		}
		else
		{
			distanceTextView.setText(format.format(AndUtils.kmConvertToMile(distanceInKm)));
		}
    
		format.setMaximumFractionDigits(1);
		format.setMinimumFractionDigits(1);

		// Zero fraction digits with US grouping, so 12345 steps reads "12,345".
		format.setMaximumFractionDigits(0);
		format.setMinimumFractionDigits(0);

		activeTimeTextView.setText(AndUtils.stringFromTimeInterval(activeTime));

		exerciseTimeTextView.setText(AndUtils.stringFromTimeIntervalWithSecNoPad(exerciseTime));
    
		totalBurnTextView.setText(format.format(totalBurn));
		exerciseBurnTextView.setText(format.format(exerciseBurn));

		stepsTextView.setText(format.format(steps));
		goalTextView.setText(format.format(goal));

		// Percentages are written unclamped, so a goal of 130 shows "130%".
		stepsGoalTextView.setText(new StringBuilder().append(goal).append("%").toString());
		caloriesGoalTextView.setText(new StringBuilder().append(goalCalories).append("%").toString());
		updateTitle();
	}

	@Override
	protected void updateDataset() {
		switch (state) {
		case DAILY:
			values = ActivityManager.getInstance().getDailyActivityValues(beginSelectedDate, 7);
			break;
		case WEEKLY:
			values = ActivityManager.getInstance().getWeeklyActivityValues(beginSelectedDate, 7);
			break;
		case MONTHLY:
			values = ActivityManager.getInstance().getMonthlyActivityValues(beginSelectedDate, 7);
			break;
		default:
			break;
		}
		dataset.clear();
		for (int j = 0; j < SERIES_NR; j++) {
			CategorySeries series = new CategorySeries("");
			for (int k = 0; k < values.size(); k++) {
				series.add(values.get(k));
			}
			dataset.addSeries(series.toXYSeries());
		}
		graphStartAnimation(graphView);
	}

	@Override
	protected void updateRenderer() {
    if(values.size()>0){
      Float f= Collections.max(values);
      DLog.e("","f:"+f);
      double max = f;
      renderer.setRange(new double[] { 0.5, 7.5, 0, max*1.2 });
    }

	}

	@Override
	protected void updateGraphView() {

		// The current-day view hides the main chart, and updatePopUpGraphView shows the hourly
		// chart in its place.
		if (state == GraphFragment.State.CURRENT_DAY) {
			graphLayout.setVisibility(View.INVISIBLE);
		} else {
			// Colors are set before the repaint so that the new bars are drawn in them.
			customBarChart.setColors(makeColorList(values));
			graphView.repaint();
			graphLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void updateGraphTextViews() {
		super.updateGraphTextViews();
		if(values!=null && dateIndex < values.size()){
			int avg = values.get(dateIndex).intValue();
			NumberFormat format = NumberFormat.getInstance(Locale.US);
			graphRightTextView.setText(getResources().getText(R.string.avg) + ":"+format.format(avg) + " "+ getResources().getText(R.string.steps));
		}
	}

	
	@Override
	protected void updatePopUpDataset() {
		DLog.e("","updatePopUpDataset(A)");  
		if (state == GraphFragment.State.CURRENT_DAY) {
			popUpDataset.clear();
			 popUpValues = ActivityManager.getInstance().getCurrentDayActivityValues(oneDayDate, 24);

			CategorySeries series = new CategorySeries("");
			for (int k = 0 ; k < popUpValues.size(); k++) {
				series.add(popUpValues.get(k));
			}
			popUpDataset.addSeries(series.toXYSeries());
		}
		DLog.e("","updatePopUpDataset(B) " + popUpValues.size());  
		popUpGraphStartAnimation();
	}
	
	@Override
	protected void updatePopUpRenderer() {
		DLog.e("","updatePopUpRenderer(A)"+ popUpValues.size());  
		for(Float f : popUpValues)
		{
		}
		if(popUpValues.size()>0){
		  int noOfHours = popUpValues.size();
		  // Clears the labels from any previous pass, including the setup placeholder, before new
		  // ones are added.
		  popUpRenderer.clearXTextLabels();
		  SimpleDateFormat format = new SimpleDateFormat("ha", Locale.US);
		  if (Session.getInstance().settings != null
		      && Session.getInstance().settings.timeFormat == Settings.TimeFormat.FORMAT_24) {
		    format = new SimpleDateFormat("H", Locale.US);
		  }
		  DLog.e("", "noOfHours:" + noOfHours);
      // label every fourth hour, leave the others blank
      for (int i = 1; i <= noOfHours; i++) {
          if ((i-1) % 4 == 0) {
            Date today = AndUtils.getAppDateFromSystemDate(new Date(), timeZone);
            Date date = AndUtils.getNormalizedDate(today, timeZone);
            date = AndUtils.getDateOffsetMinute(date, (i-1)*60, timeZone);
            // The formatter gets timeZone so the label matches the hour that the offset date
            // represents in that zone.
            format.setTimeZone(timeZone);
            String dateString = format.format(date);
            popUpRenderer.addXTextLabel(i, dateString);
          }
          else
          {
            popUpRenderer.addXTextLabel(i, "");
          }
		  }

      Float f = Collections.max(popUpValues);
      DLog.e("", "f:" + f);
      double max = f;
      // Half a unit of padding on each side of the x range. With 24 values the range is
      // 0.5..24.5. The y range stops exactly at the tallest bar, with no headroom, unlike the
      // main chart.
      popUpRenderer.setRange(new double[] { 0.5, popUpValues.size()+0.5, 0, max });
		}

  }
	
	/**
	 * Returns one color per value, all the same green, so the color list always matches the bar
	 * count.
	 */
	private List<Integer> makeColorList(List<Float> values) {
		List<Integer> colorForBar = new ArrayList<Integer>();
     for(Float f:values){
         colorForBar.add(getResources().getColor(R.color.football_green) );
         }
	       
	       return colorForBar;
	   }
	@Override
	protected void updatePopUpGraphView() {
		if(Session.getInstance().user ==null){
			popUpGraphView.setVisibility(View.INVISIBLE);
			popUpYLabelView.setVisibility(View.INVISIBLE);
		}else{
			popUpGraphView.setVisibility(View.VISIBLE);
			popUpYLabelView.setVisibility(View.VISIBLE);
			if (state == GraphFragment.State.CURRENT_DAY) {
				customPopUpBarChart.setColors(makeColorList(popUpValues));
				popUpGraphView.repaint();
				popUpGraphLayout.setVisibility(View.VISIBLE);
				
				showCrackerElements(isCracker);
			} else {
				popUpGraphLayout.setVisibility(View.INVISIBLE);
			}	
		}
		
	}

  @Override
  protected void updateDate() {
    super.updateDate();
    noOfCurrentDayRecords = SleepManager.getInstance().getNoOfSleepRecords(beginSelectedDate);
  }
  
  private void popUpGraphStartAnimation() {
    // Hides the view, attaches a one-second animation, then shows it again, so the animation runs
    // when the view is next drawn. setFillAfter keeps the final full scale. Without a user nothing
    // happens.
    if(Session.getInstance().user != null){
      popUpGraphView.setVisibility(View.INVISIBLE);

      
      AnimationSet animSet = new AnimationSet(true);
      // Only the y scale changes, from 0 to 1, pivoting at the right edge (1.0) on x and at 80% of the
      // height on y.
      ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 0.0f,
        1.0f, Animation.RELATIVE_TO_SELF, 1.0f,
        Animation.RELATIVE_TO_SELF, 0.8f);
      anim.setFillAfter(true);
      animSet.addAnimation(anim);
      // The duration is set on the set, which applies it to the scale animation it holds.
      animSet.setDuration(1000);
      popUpGraphView.setAnimation(animSet);
      popUpGraphView.setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  protected void setLastDateToOneDayDate() {
    Date today = AndUtils.getAppDateFromSystemDate(new Date(), timeZone);
    Date date = AndUtils.getNormalizedDate(today, timeZone);
    oneDayDate = date;
  }

  @Override
  protected void setUpCrackerElements() {
    goalStep_iv = (ImageView) findViewById(R.id.goalStep);
    goalCalories_iv = (ImageView) findViewById(R.id.goalCalories);
    
    popUpGraphContentLayout = (RelativeLayout) findViewById(R.id.popUpGraphContentLayout);
    
    stepValue = (TextView) findViewById(R.id.stepValue);
    step = (TextView) findViewById(R.id.step);
    
    caloriesValue = (TextView) findViewById(R.id.caloriesValue);
    calories = (TextView) findViewById(R.id.calories);
    
    Typeface boxFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/VictoryExtendedBold.ttf");
    step.setTypeface(boxFont);
    step.setShadowLayer(3, 1, 1, 0xff000000);
    stepValue.setTypeface(boxFont);
    stepValue.setShadowLayer(3, 1, 1, 0xff000000);
    calories.setTypeface(boxFont);
    calories.setShadowLayer(3, 1, 1, 0xff000000);
    caloriesValue.setTypeface(boxFont);
    caloriesValue.setShadowLayer(3, 1, 1, 0xff000000);
    goalStep_iv.setVisibility(View.INVISIBLE);
    goalCalories_iv.setVisibility(View.INVISIBLE);
    step.setVisibility(View.INVISIBLE);
    stepValue.setVisibility(View.INVISIBLE);
    calories.setVisibility(View.INVISIBLE);
    caloriesValue.setVisibility(View.INVISIBLE);
  }
  
  @Override
  protected void showCrackerElements(Boolean show) {
    if (Session.getInstance().user != null) {
      if(show){
        updateCrackerElements();
        goalStep_iv.setVisibility(View.VISIBLE);
        goalCalories_iv.setVisibility(View.VISIBLE);
        step.setVisibility(View.VISIBLE);
        stepValue.setVisibility(View.VISIBLE);
        calories.setVisibility(View.VISIBLE);
        caloriesValue.setVisibility(View.VISIBLE);
        popUpGraphLayout.setBackgroundColor(getResources().getColor(R.color.soleus_light_green));
        popUpGraphContentLayout.setVisibility(View.INVISIBLE);
        popUpYLabelView.setVisibility(View.INVISIBLE);
      } else {
        goalStep_iv.setVisibility(View.INVISIBLE);
        goalCalories_iv.setVisibility(View.INVISIBLE);
        step.setVisibility(View.INVISIBLE);
        stepValue.setVisibility(View.INVISIBLE);
        calories.setVisibility(View.INVISIBLE);
        caloriesValue.setVisibility(View.INVISIBLE);
        popUpGraphLayout.setBackgroundColor(getResources().getColor(R.color.white));
        popUpGraphContentLayout.setVisibility(View.VISIBLE);
        popUpYLabelView.setVisibility(View.VISIBLE);
      }
    }
  }
  
  @Override
  protected void updateCrackerElements() {
    if(oneDayDate != null){
      updateCrackerElements(oneDayDate);
    }
  }
  
  @Override
  protected void updateCrackerElements(Date onDate) {

    ActivityInfo activityInfo = ActivityManager.getInstance().getDailyActivityInfo(onDate, 1);

    // the circle blinks between the previous and the current percentage
    int goalStep = activityInfo.goal;
    stepValue.setText(new StringBuilder().append(goalStep).append("%").toString());
    int goalStep2 = 0;
    if (goalStep > 0 && goalStep <= 100) {
      goalStep2 = goalStep;
      goalStep--;
    } else if (goalStep > 100) {
      goalStep = 100;
      goalStep2 = goalStep;
    } else if (goalStep < 0) {
      goalStep = 0;
      goalStep2 = goalStep;
    }
    int resIDStep1 = context.getResources().getIdentifier("circle_"+goalStep, "drawable", context.getPackageName());
    int resIDStep2 = context.getResources().getIdentifier("circle_"+goalStep2, "drawable", context.getPackageName());
    Drawable step1 = context.getResources().getDrawable(resIDStep1);
    Drawable step2 = context.getResources().getDrawable(resIDStep2);
    AnimationDrawable ad = new AnimationDrawable();
    // Not one-shot, so the two frames keep alternating until the drawable is replaced.
    ad.setOneShot(false);
    ad.addFrame(step1, 500);
    ad.addFrame(step2, 500);
    
    goalStep_iv.setImageDrawable(ad);
    ad.start();
    
    
    // The calorie goal goes through the same clamping and two-frame animation as the step goal.
    int goalCalories = activityInfo.goalCalories;
    caloriesValue.setText(new StringBuilder().append(goalCalories).append("%").toString());

    int goalCalories2 = 0;
    if (goalCalories > 0 && goalCalories <= 100) {
      goalCalories2 = goalCalories;
      goalCalories--;
    } else if (goalCalories > 100) {
      goalCalories = 100;
      goalCalories2 = goalCalories;
    } else if (goalCalories < 0) {
      goalCalories = 0;
      goalCalories2 = goalCalories;
    }
    int resIDCalories1 = context.getResources().getIdentifier("circle_"+goalCalories, "drawable", context.getPackageName());
    int resIDCalories2 = context.getResources().getIdentifier("circle_"+goalCalories2, "drawable", context.getPackageName());
    Drawable calories1 = context.getResources().getDrawable(resIDCalories1);
    Drawable calories2 = context.getResources().getDrawable(resIDCalories2);
    AnimationDrawable ad2 = new AnimationDrawable();
    ad2.setOneShot(false);
    ad2.addFrame(calories1, 500);
    ad2.addFrame(calories2, 500);
    
    goalCalories_iv.setImageDrawable(ad2);
    ad2.start();
  }

  @Override
  protected void setUpForMile() {
  }
  
  @Override
  protected void updatePopUpGraphButtons() {
    if (popUpGraphLeftButton != null && popUpGraphRightButton != null) {
        popUpGraphLeftButton.setVisibility(View.INVISIBLE);
        popUpGraphRightButton.setVisibility(View.INVISIBLE);
    }
  }
}
