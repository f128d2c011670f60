/*
 * Binds a list of News items to news_list_row rows. Each row shows the item's title and loads its
 * image through imageWorker, which the caller assigns. Tapping the cover image opens the item's
 * url with an ACTION_VIEW intent. The adapter holds the caller's list rather than a copy, so
 * changes to it show on the next getView.
 */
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
import com.cynerix.goup.model.News;
import com.cynerix.guoan.R;

import java.util.List;

public class NewsListAdapter extends BaseAdapter
{
	private LayoutInflater myAdapterLayoutInflater;

	Context context;
    private String TAG;

	public List<News> listOfNews;
	
	public ImageWorker imageWorker;

	public NewsListAdapter(Context c, List<News> listOfNews)
	{
		this.TAG=this.getClass().getSimpleName();
		this.context=c;
		myAdapterLayoutInflater=LayoutInflater.from(c);
		this.listOfNews=listOfNews;
	}

	@Override
	public int getCount()
	{
		return listOfNews.size();
	}

	@Override
	public Object getItem(int position)
	{
		return listOfNews.get(position);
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
		// A recycled row is reused as is, so every view below is set again to clear what the row
		// showed before.
		if (convertView==null)
		{
			v=myAdapterLayoutInflater.inflate(R.layout.news_list_row,null);
		}
		else
		{
			v=convertView;
		}
		// The guard skips binding when position is past the end of the list, and the row is
		// returned unchanged.
		if (position<listOfNews.size())
		{
			final News news=listOfNews.get(position);

			ImageView imageView=(ImageView) v.findViewById(R.id.image);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			TextView newsTextView=(TextView) v.findViewById(R.id.newsTextView);
			newsTextView.setText(news.title);

			ImageView coverImageView=(ImageView) v.findViewById(R.id.coverImage);
			
			// The listener is replaced on every bind, so a recycled row opens the url of the news
			// it now shows; news is final so the anonymous listener can capture it.
			coverImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(news.url));
					context.startActivity(browserIntent);
				}
			});
			
			// Any exception from image loading is dropped, so the row still shows its title
			// without a picture.
			try {
				imageWorker.loadImage(news.image, imageView);
			} catch (Exception e) {
			}
			
		}
		return v;
	}
}
