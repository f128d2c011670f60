/*
 * Builds a screen with three tappable rows, each of which opens a fixed social page in the
 * browser. onCreateView inflates the layout, wires the menu button to the host listener, hides the
 * tab bar and sets the title. It then attaches one shared click listener to all three rows, which
 * chooses the address by the tapped view's id.
 */
package com.cynerix.goup.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cynerix.guoan.R;

import java.util.Locale;

public class InteractFragment extends BaseFragment {

    public static final String TAG = "InteractFragment";
    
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
    
    /**
     * One listener serves all three rows. The tapped view's id selects the address, and the page
     * opens through an ACTION_VIEW intent started from the hosting activity's context.
     */
    private OnClickListener weiboClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            
            String url = null;
            int id = v.getId();
            
            switch (id) {
            case R.id.weibo0Layout:
                url = "http://weibo.example/clubpage";
                break;
                
            case R.id.weibo1Layout:
                url = "http://weibo.example/u/0000000001";
                break;
                
            case R.id.weibo2Layout:
                url = "http://weibo.example/fanpage";
                break;

            default:
                break;
            }
            
            // Uri.parse turns the chosen address into the intent data, so the system picks a
            // browser or another app that handles it.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(browserIntent);
        }
    };
    
    // user method
    
    private void setUpButtons() {
        View view0 = findViewById(R.id.weibo0Layout);
        View view1 = findViewById(R.id.weibo1Layout);
        View view2 = findViewById(R.id.weibo2Layout);
        
        // Because the rows share one listener, adding a row needs both a setOnClickListener call
        // here and a matching case in the switch.
        view0.setOnClickListener(weiboClickListener);
        view1.setOnClickListener(weiboClickListener);
        view2.setOnClickListener(weiboClickListener);
    }
    
    @Override
    public void updateTitle() {
        TextView titleTextView=(TextView)findViewById(R.id.userNameTextView);
        // Upper-cases the title using the device's default locale.
        titleTextView.setText(context.getString(R.string.fan_interaction).toUpperCase(Locale.getDefault()));
    }
    
 // ----------------
    // LIFECYCLE EVENTS
    // ----------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Initialize the view
        context = getActivity();
        view = inflater.inflate(R.layout.sc_interact, container, false);
        
        Button button  = (Button)findViewById(R.id.selectButton);
        button.setOnClickListener(selectButtonClickListener);

        // The tab bar is hidden while this screen is shown, and only when a host listener exists.
        if (listener != null) {
            listener.setTabBarVisibility(View.GONE);
        }

        updateTitle();
        setUpButtons();
        
        return view;
    }
}
