/*
 * Binds Schedule entries to schedule_list_row rows. Each row shows the score, date, type and
 * venue, two team logos and a status label. Logos are found at bind time: the name from
 * Schedule.getImageName, trimmed by AndUtils.trimSuffix, is looked up as a drawable in the app's
 * package. A team whose name trims to logo_unknown also shows its name as text. The score uses a
 * bold font that the constructor loads once from assets.
 */
package com.cynerix.goup.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynerix.goup.model.Schedule;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.guoan.R;

import java.util.List;

public class ScheduleListAdapter extends BaseAdapter
{

	private LayoutInflater myAdapterLayoutInflater;

	Context context;
    Typeface font;
	private String TAG;

	public List<Schedule> schedules;
	

	public ScheduleListAdapter(Context c, List<Schedule> schedules)
	{
		this.TAG=this.getClass().getSimpleName();
		this.context=c;
		myAdapterLayoutInflater=LayoutInflater.from(c);
		this.schedules=schedules;
		
    	// The font is loaded here once and shared by every row's score view, not created per bind.
    	font = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/Century_Gothic_Bold.ttf");
	}

	@Override
	public int getCount()
	{
		return schedules.size();
	}

	@Override
	public Object getItem(int position)
	{
		return schedules.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup par)
	{
		View v=null;
		if (convertView==null)
		{
			v=myAdapterLayoutInflater.inflate(R.layout.schedule_list_row,null);
		}
		else
		{
			v=convertView;
		}
		
		
		// No view holder is kept in the tag, so these lookups run on every bind.
		TextView scoreTextView=(TextView) v.findViewById(R.id.scoreTextView);
		TextView dateTextView=(TextView) v.findViewById(R.id.dateTextView);
		TextView siteTextView=(TextView) v.findViewById(R.id.siteTextView);
		ImageView logo0Image=(ImageView) v.findViewById(R.id.logo0Image);
		ImageView logo1Image=(ImageView) v.findViewById(R.id.logo1Image);
		TextView team0TextView=(TextView) v.findViewById(R.id.team0TextView);
		TextView team1TextView=(TextView) v.findViewById(R.id.team1TextView);
		TextView blackStateTextView=(TextView) v.findViewById(R.id.blackStateTextView);
		TextView yellowStateTextView=(TextView) v.findViewById(R.id.yellowStateTextView);
		scoreTextView.setTypeface(font);

		DLog.e(TAG, "position:" + position);
		DLog.e(TAG, "size:" + schedules.size());
		
		// When position is past the end of the list, nothing is bound and a recycled row keeps its
		// old content.
		if (position<schedules.size())
		{
			Schedule schedule=schedules.get(position);
			scoreTextView.setText(schedule.score);
			dateTextView.setText(schedule.dateString);
			siteTextView.setText(schedule.type + " | " + schedule.mainSite);

			DLog.e(TAG, "team0:" + schedule.team0);
			String team0Image = Schedule.getImageName(schedule.team0);
			String team1Image = Schedule.getImageName(schedule.team1);
			
			String uri0 = team0Image;
			String uri1 = team1Image;
			
            uri0=AndUtils.trimSuffix(uri0);
            uri1=AndUtils.trimSuffix(uri1);

            DLog.e(TAG, "uri0:" + uri0);
			// getIdentifier returns 0 when no drawable has that name. setBackgroundResource(0)
			// then removes the background, so an unmatched name leaves the logo slot empty.
			int image0 = context.getResources().getIdentifier(uri0, "drawable", context.getPackageName());
            DLog.e(TAG, "image0:" + image0);
			int image1 = context.getResources().getIdentifier(uri1, "drawable", context.getPackageName());
			
			

			logo0Image.setBackgroundResource(image0);
			logo1Image.setBackgroundResource(image1);
            
            // teams without a bundled logo show their name instead
            if (uri0.equals("logo_unknown")) {
                // Visibility is set in both branches because rows are recycled; otherwise a name
                // shown for one match would stay on a later row that has a logo.
                team0TextView.setVisibility(View.VISIBLE);
                team0TextView.setText(schedule.team0);
            } else {
                team0TextView.setVisibility(View.INVISIBLE);
            }
            
            if (uri1.equals("logo_unknown")) {
                team1TextView.setVisibility(View.VISIBLE);
                team1TextView.setText(schedule.team1);
            } else {
                team1TextView.setVisibility(View.INVISIBLE);
            }
			
			// Both labels are hidden first so that only one ends up visible. COMING and
			// IN_PROGRESS use the yellow label; FUTURE uses the black one, and any other state
			// gets the black label with the finish text.
			yellowStateTextView.setVisibility(View.INVISIBLE);
			blackStateTextView.setVisibility(View.INVISIBLE);
			if (schedule.state == Schedule.State.COMING) {
				yellowStateTextView.setText(R.string.coming);
				yellowStateTextView.setVisibility(View.VISIBLE);
			}
			else if (schedule.state == Schedule.State.IN_PROGRESS) {
				yellowStateTextView.setText(R.string.in_progress);
				yellowStateTextView.setVisibility(View.VISIBLE);
			}
			else if (schedule.state == Schedule.State.FUTURE) {
				blackStateTextView.setText(R.string.future);
				blackStateTextView.setVisibility(View.VISIBLE);
			}
			else {
				blackStateTextView.setText(R.string.finish);
				blackStateTextView.setVisibility(View.VISIBLE);
			}

			
		}
		return v;

	}


	
}
