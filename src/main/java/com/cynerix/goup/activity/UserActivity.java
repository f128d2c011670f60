/*
 * Shows the user screen with only the previous and next buttons visible, and a shared listener
 * acts on each button's tag. Tag -1 finishes this activity to go back, and tag 1 opens
 * SettingsActivity on top of it.
 */
package com.cynerix.goup.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.cynerix.guoan.R;

public class UserActivity extends Activity {

	Context context;
	Button selectButton, previousButton, nextButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		setContentView(R.layout.sc_user);
		
		setUpButtons();
		
	}

	/**
	 * The select button stays hidden while previous and next are shown, and their tags -1 and 1
	 * are the values the listener switches on.
	 */
	private void setUpButtons() {
		
		selectButton = (Button)findViewById(R.id.selectButton);
		selectButton.setVisibility(View.INVISIBLE);
		previousButton = (Button)findViewById(R.id.previousButton);
		previousButton.setVisibility(View.VISIBLE);
		nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setVisibility(View.VISIBLE);
		
		previousButton.setTag(-1);
		nextButton.setTag(1);
		
		previousButton.setOnClickListener(navigationButtonClickListener);
		nextButton.setOnClickListener(navigationButtonClickListener);
	}

	/**
	 * Any other tag falls to the empty default branch. SettingsActivity starts without finishing
	 * this activity, so pressing back there returns here.
	 */
	private View.OnClickListener navigationButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int tag = (Integer)v.getTag();
			
			switch (tag) {
			case -1:
				finish();
				break;
			case 1:
				Intent intent = new Intent(context, SettingsActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};
	
}
