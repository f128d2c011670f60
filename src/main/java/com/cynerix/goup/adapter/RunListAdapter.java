/*
 * Binds RunInfo records to run_list_row rows, showing the date, distance, speed, exercise time,
 * start time and step count as labelled text. Each row's TextViews are looked up once, when it is
 * inflated, and kept in a TagView set as the view's tag, so recycled rows skip the lookups. The
 * units and clock format are read from the Session settings on every getView call. They default to
 * kilometres and 12-hour time when the session has no settings.
 */
package com.cynerix.goup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.RunInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.guoan.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RunListAdapter extends BaseAdapter
{
	/**
	 * Holds one row's TextViews. row_number is the position the row was first inflated for and is
	 * not updated when the row is recycled.
	 */
	public class TagView
	{
		TextView date,distance,exerciseTime,startTime;
		int row_number;
		TextView speed,steps;

		public TagView(TextView date, TextView distance,TextView exerciseTime,TextView startTime,TextView speed,TextView steps, int row_number)
		{
			this.date=date;
			this.distance=distance;
			this.exerciseTime=exerciseTime;
			this.startTime=startTime;
			this.row_number=row_number;
			this.speed=speed;
			this.steps=steps;
		};
	}

	private LayoutInflater inflater = null;

	private Context mcontext;
	private List<RunInfo> runList;
	private Settings settings;

	public RunListAdapter(Context c, List<RunInfo> runList)
	{
		mcontext=c;
		inflater=LayoutInflater.from(c);
		this.runList=runList;
	}
	
	/**
	 * A null settings falls back to a default Settings; the two-argument constructor leaves
	 * settings null. getView reads neither and takes the units from the session.
	 */
	public RunListAdapter(Context c, List<RunInfo> runList, Settings settings)
	{
		mcontext=c;
		inflater=LayoutInflater.from(c);
		this.runList=runList;
		// Only this constructor sets the field.
		this.settings = settings == null ? new Settings() : settings;
	}

	@Override
	public int getCount()
	{
		return runList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return runList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	/**
	 * A typed shortcut over getItem for callers that need only the step count or the whole record.
	 */
	public int getSteps(int position) {
		RunInfo run = (RunInfo) getItem(position);
		return run.steps;
	}
	
	public RunInfo getRunInfo(int position) {
		return (RunInfo)getItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Settings.DistanceUnit distanceUnit = Settings.DistanceUnit.KM;
		Settings.TimeFormat timeFormat = Settings.TimeFormat.FORMAT_12;
		// Reading the settings on each call means a units change appears on the next redraw
		// without a new adapter.
		Settings sessionSettings = Session.getInstance().settings;
		if (sessionSettings != null) {
			distanceUnit = sessionSettings.distanceUnit;
			timeFormat = sessionSettings.timeFormat;
		}
		View vi = convertView;
		TagView tag;
		if (convertView == null)
		{
			vi=inflater.inflate(R.layout.run_list_row,null);
			tag=new TagView
					((TextView) vi.findViewById(R.id.dateTextView),
							(TextView) vi.findViewById(R.id.distanceTextView),
							(TextView) vi.findViewById(R.id.exerciseTimeTextView),
							(TextView) vi.findViewById(R.id.startTimeTextView),
							(TextView) vi.findViewById(R.id.speedTextView),
							(TextView) vi.findViewById(R.id.stepsTextView),
							position);
			vi.setTag(tag);
		}
		else
		{
			// A recycled row was inflated by this method, so its tag is the TagView made for it.
			tag=(TagView)vi.getTag();
		}

		
			RunInfo run=runList.get(position);
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			tag.date.setText(mcontext.getResources().getText(R.string.date) + " : " + df.format(run.startTime));
			
			// Locale.US fixes the digit and grouping symbols. numberFormat prints whole numbers
			// and floatNumberFormat always prints two decimals, so 1234.6 gives "1,235" and
			// "1,234.60".
			NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
			numberFormat.setMaximumFractionDigits(0);
			numberFormat.setMinimumFractionDigits(0);
            NumberFormat floatNumberFormat = NumberFormat.getInstance(Locale.US);
            floatNumberFormat.setMaximumFractionDigits(2);
            floatNumberFormat.setMinimumFractionDigits(2);
			
			// In KM mode distance is printed as a whole number with the meter label and speed with
			// the km_to_hour label. The else branch converts both values with the AndUtils helpers
			// and prints two decimals.
			if (distanceUnit == Settings.DistanceUnit.KM) {
				tag.distance.setText(mcontext.getResources().getText(R.string.distance) + " : " + numberFormat.format(run.distance) + " " + mcontext.getResources().getText(R.string.meter));
				tag.speed.setText(mcontext.getResources().getText(R.string.speed) + " : " + floatNumberFormat.format(run.speed) + " " + mcontext.getResources().getText(R.string.km_to_hour));

			} else {
				float distanceMile = AndUtils.mConvertToMile(run.distance);
				float speedMile = AndUtils.kmConvertToMile(run.speed);

				tag.distance.setText(mcontext.getResources().getText(R.string.distance) + " : " + floatNumberFormat.format(distanceMile) + " " + mcontext.getResources().getText(R.string.mile));
				tag.speed.setText(mcontext.getResources().getText(R.string.speed) + " : " + floatNumberFormat.format(speedMile) + " " + mcontext.getResources().getText(R.string.miles_to_hour));
			}
			
			// The result is read as hours, minutes and seconds, in that order. %2d pads hours with
			// a space, so 1 h 5 min 9 s prints " 1:05:09".
			int[] temp=AndUtils.timesFromTimeInterval(run.exerciseTime);
			int hours=temp[0];
			int minutes=temp[1];
			int seconds=temp[2];
			
            tag.exerciseTime.setText(String.format(mcontext.getResources().getText(R.string.exercise_time) + " : %2d:%02d:%02d", hours,minutes,seconds));
			// For a 19:05 start, h:mma gives 7:05 followed by the locale's am/pm marker, and
			// FORMAT_24 switches to H:mm, which gives 19:05.
			SimpleDateFormat df1 = new SimpleDateFormat("h:mma");
			if (timeFormat == Settings.TimeFormat.FORMAT_24) {
				 df1 = new SimpleDateFormat("H:mm");
			}
			tag.startTime.setText(mcontext.getResources().getText(R.string.start_time) + " : " + df1.format(run.startTime));
			tag.steps.setText(mcontext.getResources().getText(R.string.steps) + " : " + numberFormat.format(run.steps));

		return vi;
	}


}
