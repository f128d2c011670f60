/*
 * Shows the news list held by GuoanManager, with thumbnails loaded through an ImageFetcher backed
 * by a memory-bounded ImageCache. onCreateView must build the image worker before the list,
 * because the adapter is given the worker when it is created. Each onResume registers a one-shot
 * listener and requests a refresh. The callback swaps the manager's current list into the adapter
 * and unregisters itself, and onPause unregisters it too.
 */
package com.cynerix.goup.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.android.bitmapfun.provider.Images;
import com.example.android.bitmapfun.util.ImageCache;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.example.android.bitmapfun.util.ImageWorker;
import com.example.android.bitmapfun.util.Utils;
import com.cynerix.goup.adapter.NewsListAdapter;
import com.cynerix.goup.manager.GuoanListener;
import com.cynerix.goup.manager.GuoanManager;
import com.cynerix.goup.model.News;
import com.cynerix.guoan.R;

import java.util.List;
import java.util.Locale;

public class NewsFragment extends BaseFragment {
    
    public static final String TAG = "NewsFragment";

    /**
     * Created in setUpList during onCreateView. The refresh callback relies on it being set, which
     * holds because onResume comes after view creation.
     */
    NewsListAdapter adapter;
    
    /**
     * Cache name passed to ImageCacheParams for the thumbnail cache.
     */
    private static final String IMAGE_CACHE_DIR = "thumbs";

    protected ImageWorker imageWorker;
    
    private GuoanListener guoanListener = new GuoanListener() {
        
        @Override
        public void onListOfNewsUpdate() {
            // The adapter takes the manager's current list reference. The listener then removes
            // itself, so one refresh request yields one adapter update.
            adapter.listOfNews = GuoanManager.getInstance().listOfNews;
            adapter.notifyDataSetChanged();
            GuoanManager.getInstance().setListener(null);
        }
    };
    
    // Event
    
    private OnClickListener selectButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // show menu
            if (listener != null) {
                listener.onShowMenu();
            }
        }
    };
    
    // user method
    
    private void setUpImageWorker() {
        
        // Thumbnail size in pixels, read from a dimension resource and given to the ImageFetcher.
        int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.DP_314);
        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(IMAGE_CACHE_DIR);

        // A third of the app's memory class in MB, converted to bytes. A memory class of 32 gives
        // 33554432 / 3 = 11184810 bytes, which is under the cap below; a class of 64 gives
        // 22369621 bytes, which is then capped to 16777216.
        cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(getActivity()) / 3;

        // Cap the memory cache at 16MB
        cacheParams.memCacheSize = Math.min(cacheParams.memCacheSize, 1024 * 1024 * 16);
        imageWorker = new ImageFetcher(getActivity(), mImageThumbSize);

        imageWorker.setAdapter(Images.imageThumbWorkerUrlsAdapter);
        imageWorker.setLoadingImage(R.drawable.video_transparent);
        // The cache is attached after the loading image is set. It uses the cacheParams computed
        // above, so the memory cap applies to every thumbnail.
        imageWorker.setImageCache(new ImageCache(context, cacheParams));
        
    }
    
    private void setUpList() {

        // The adapter starts with whatever list the manager holds now, which is shown until the
        // refresh from onResume replaces it.
        List<News> listOfNews = GuoanManager.getInstance().listOfNews;
        ListView listView = (ListView)findViewById(R.id.listView);
        
        adapter = new NewsListAdapter(context, listOfNews);
        // The adapter uses the same worker and cache that setUpImageWorker built, so it must
        // already be set up.
        adapter.imageWorker = imageWorker;
        
        listView.setAdapter(adapter);
         
    }
    
    @Override
    public void updateTitle() {
        TextView titleTextView=(TextView)findViewById(R.id.userNameTextView);
        titleTextView.setText(context.getString(R.string.guoan_news).toUpperCase(Locale.getDefault()));
    }
    
    // ----------------
    // LIFECYCLE EVENTS
    // ----------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Initialize the view
        context = getActivity();
        view = inflater.inflate(R.layout.sc_news, container, false);

        
        Button button  = (Button)findViewById(R.id.selectButton);
        button.setOnClickListener(selectButtonClickListener);
        
        setUpImageWorker();
        setUpList();

        if (listener != null) {
            listener.setTabBarVisibility(View.GONE);
        }

        updateTitle();
        
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh the news list
        GuoanManager.getInstance().setListener(guoanListener);
        // The listener is registered before the request so that the update callback can reach this
        // screen.
        GuoanManager.getInstance().updateListOfNews();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Unregistering on pause stops list updates from reaching this screen while it is not
        // visible.
        GuoanManager.getInstance().setListener(null);
    }
}
