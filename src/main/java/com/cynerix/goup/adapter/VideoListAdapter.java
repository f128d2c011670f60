package com.cynerix.goup.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.android.bitmapfun.util.ImageWorker;
import com.cynerix.goup.model.Video;
import com.cynerix.guoan.R;

import java.util.List;

/**
 * Row adapter for the video list; rows are built from videos, each with its thumbnail and title,
 * and tapping a row's play button opens the video's link.
 */
public class VideoListAdapter extends BaseAdapter
{
	private LayoutInflater myAdapterLayoutInflater;

	Context context;

	public List<Video> videos;

	/**
	 * Assigned from outside; getView swallows the failure if it is still null when a row binds.
	 */
	public ImageWorker imageWorker;

	public VideoListAdapter(Context c, List<Video> videos)
	{
		this.context=c;
		myAdapterLayoutInflater=LayoutInflater.from(c);
		this.videos=videos;
	}

	@Override
	public int getCount()
	{
		return videos.size();
	}

	@Override
	public Object getItem(int position)
	{
		return videos.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Every row has id 0, so the ids are not stable and hasStableIds must stay false, as
		// BaseAdapter leaves it.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup par)
	{
		View v=null;
		if (convertView==null)
		{
			// Inflated without a parent, so the layout params written on the row's root in XML are
			// not applied.
			v=myAdapterLayoutInflater.inflate(R.layout.video_list_row,null);
		}
		else
		{
			v=convertView;
		}
		// A position outside the list returns the row unbound, showing whatever a recycled row
		// last held.
		if (position<videos.size())
		{
			final Video video=videos.get(position);

			ImageView imageView=(ImageView) v.findViewById(R.id.image);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			TextView videoTextView=(TextView) v.findViewById(R.id.videoTextView);
			videoTextView.setText(video.title);

			// Set on every bind, so a recycled row opens its current video.
			ImageView buttonImageView=(ImageView) v.findViewById(R.id.buttonImage);
			buttonImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The link is parsed as given, and the system picks whichever app views it.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(video.url));
					context.startActivity(browserIntent);
				}
			});

			// Any failure to load the thumbnail, including a missing imageWorker, is dropped.
			try {
				imageWorker.loadImage(video.image, imageView);
			} catch (Exception e) {
			}
		}
		return v;
	}
}
