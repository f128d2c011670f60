/*
 * Shows the video list held by GuoanManager, with thumbnails fetched and cached through an
 * ImageWorker. onCreateView builds the image worker before the list, because the adapter is handed
 * the worker when it is created. Each onResume registers a listener and asks the manager to
 * update; the first update swaps the adapter's list and unregisters, and onPause unregisters as
 * well, so callbacks arrive only while the screen is resumed.
 */
package com.cynerix.goup.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.android.bitmapfun.provider.Images;
import com.example.android.bitmapfun.util.ImageCache;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.example.android.bitmapfun.util.ImageWorker;
import com.example.android.bitmapfun.util.Utils;
import com.cynerix.goup.adapter.VideoListAdapter;
import com.cynerix.goup.manager.GuoanListener;
import com.cynerix.goup.manager.GuoanManager;
import com.cynerix.goup.model.Video;
import com.cynerix.guoan.R;

import java.util.List;
import java.util.Locale;

/**
 * Shows the list of videos from {@link GuoanManager}; thumbnails are loaded through an {@link ImageWorker}.
 */
public class VideoFragment extends BaseFragment
{
    public static final String TAG = "VideoFragment";
    
    /**
     * Directory name for the on-disk thumbnail cache, handed to ImageCacheParams.
     */
    private static final String IMAGE_CACHE_DIR = "thumbs";
    
    VideoListAdapter adapter;
    
    /**
     * Empty constructor as per the Fragment documentation
     */
    public VideoFragment()
    {
    }
    
    protected ImageWorker imageWorker;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        context = getActivity();
        
        view = inflater.inflate(R.layout.sc_news, container, false);
        Button selectButton = (Button) findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);
        
        setUpImageWorker();
        setUpList();
        if (listener != null)
        {
            listener.setTabBarVisibility(View.GONE);
        }
        updateTitle();
        
        return view;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // The manager holds a single listener, so registering here replaces any listener set by
        // another screen.
        GuoanManager.getInstance().setListener(guoanListener);
        GuoanManager.getInstance().updateVideos();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        
        GuoanManager.getInstance().setListener(null);
    }
    
    private void setUpImageWorker()
    {
        int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.DP_314);
        
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(IMAGE_CACHE_DIR);
        
        // Memory cache: a third of the memory class, at most 16 MB
        cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(getActivity()) / 3;
        // For example, a memory class of 96 gives 32 MB, which is capped here to 16 MB; a class of
        // 24 gives 8 MB, which is kept.
        cacheParams.memCacheSize = Math.min(cacheParams.memCacheSize, 16 * 1024 * 1024);
        
        // Thumbnails are requested at the pixel size of the DP_314 dimension, and the transparent
        // drawable is shown while each one loads.
        imageWorker = new ImageFetcher(getActivity(), mImageThumbSize);
        imageWorker.setAdapter(Images.imageThumbWorkerUrlsAdapter);
        imageWorker.setLoadingImage(R.drawable.video_transparent);
        imageWorker.setImageCache(new ImageCache(context, cacheParams));
    }
    
    private void setUpList()
    {
        // The adapter starts with whatever list the manager holds now; newer data arrives later
        // through guoanListener.
        List<Video> videos = GuoanManager.getInstance().videos;
        
        ListView listView = ((ListView) findViewById(R.id.listView));
        
        adapter = new VideoListAdapter(context, videos);
        adapter.imageWorker = imageWorker;
        
        listView.setAdapter(adapter);
    }
    
    @Override
    public void updateTitle()
    {
        TextView nameTextView = ((TextView) findViewById(R.id.userNameTextView));
        nameTextView.setText(context.getString(R.string.guoan_video).toUpperCase(Locale.getDefault()));
    }
    
    private GuoanListener guoanListener = new GuoanListener() {
        
        @Override
        public void onVideosUpdate()
        {
            adapter.videos = GuoanManager.getInstance().videos;
            adapter.notifyDataSetChanged();
            
            // Unregisters after the first update, so later updates reach this screen only after
            // the next onResume registers again.
            GuoanManager.getInstance().setListener(null);
        }
    };
    
    private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v)
        {
            if (listener != null)
            {
                listener.onShowMenu();
            }
        }
    };
}
