/*
 * Shows the sc_red layout with a title-bar select button that asks the host listener to open the
 * menu; nothing else is set up.
 */
package com.cynerix.goup.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cynerix.guoan.R;

public class RedFragment extends BaseFragment {
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.sc_red, container, false);
		
		// set up title bar
		Button selectButton = (Button)findViewById(R.id.selectButton);
		selectButton.setOnClickListener(selectButtonClickListener);
		
        return view;
    }

    // -----------------------------------------------------------------------------------------------------
	// MARK - on click listeners
	private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The tap is ignored when no host listener is attached.
			if (listener != null) {
				listener.onShowMenu();
			}
		}
	};    
}
