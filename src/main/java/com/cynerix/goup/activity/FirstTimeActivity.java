package com.cynerix.goup.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cynerix.goup.manager.Session;
import com.cynerix.goup.util.DLog;
import com.cynerix.guoan.R;

/**
 * The app's root screen, started for result by StartActivity: finishing it ends the app. A user
 * restored by StartActivity goes straight on to the home screen; otherwise the user says whether
 * they have a band. With a band, the home screen syncs at once, and its sync finds the band and
 * leads an unknown one to sign-up.
 */
public class FirstTimeActivity extends Activity {
	public static final String TAG = "FirstTimeActivity";

	private View.OnClickListener iHaveButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// HomeFragment.onResume consumes the flag and starts its sync.
			Session.getInstance().shouldSync = true;
			goHome();
		}
	};

	private View.OnClickListener iDontHaveButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// No sync flag is set on this path, so this choice gives HomeFragment no sync to
			// start.
			goHome();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DLog.e(TAG, "onCreate");

		setContentView(R.layout.sc_first_time);

		findViewById(R.id.iHaveButton).setOnClickListener(iHaveButtonClickListener);
		findViewById(R.id.iDontHaveButton).setOnClickListener(iDontHaveButtonClickListener);

		// Only here, not in onResume, so that signing out of TabActivity comes back to this screen.
		if (Session.getInstance().user != null) {
			// A restored user skips the choice, but this screen still opens first and stays below
			// TabActivity.
			goHome();
		}
	}

	/**
	 * This screen stays below TabActivity, so leaving TabActivity returns here.
	 */
	private void goHome() {
		Intent intent = new Intent(this, TabActivity.class);
		// The start screen travels as an ordinal, so it holds only while both sides use the same
		// StartFragment order.
		intent.putExtra("startFragment", TabActivity.StartFragment.HOME.ordinal());
		startActivity(intent);
	}
}
