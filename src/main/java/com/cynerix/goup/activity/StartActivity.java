/*
 * Prepares the app at launch and hands over to FirstTimeActivity. It sets up and loads the
 * Session, starts the call-monitor and weather services, then opens FirstTimeActivity for a
 * result. Whatever comes back, it stops the BLE service through DeviceManager and finishes.
 */
package com.cynerix.goup.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.service.CallMonitorService;
import com.cynerix.goup.service.WeatherService;
import com.cynerix.goup.util.DLog;
import com.cynerix.guoan.R;

public class StartActivity extends Activity { 
	public static final String TAG = "StartActivity";	
	
	// for debug
	private void showDeviceInfo() {
		// Logs the display metrics for debugging only.
		DisplayMetrics display = getResources().getDisplayMetrics();		
		Log.e(TAG, "" + display);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DLog.e(TAG, "onCreate(A)");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sc_start);
		showDeviceInfo();
		DLog.e(TAG, "onCreate(B)");
		// The application context is passed on instead of this activity, since the session and
		// services outlive it; setUp must run before loadUser.
		Context context = getApplicationContext();
		Session.getInstance().setUp(context);
		DLog.e(TAG, "onCreate(C)");
		Session.getInstance().loadUser();
		DLog.e(TAG, "onCreate(D)");
		Intent intent = new Intent(context, CallMonitorService.class);
		context.startService(intent);
		DLog.e(TAG, "onCreate(E)");
		intent = new Intent(context, WeatherService.class);
		context.startService(intent);		
		DLog.e(TAG, "onCreate(F)");
		intent = new Intent(this, FirstTimeActivity.class);
		// Request code 1; onActivityResult ignores the code, the result and the data.
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onResume() { 
		DLog.e(TAG, " onResume");
		super.onResume();		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		DLog.e(TAG, " onActivityResult");
		// Any result, including a cancelled one, stops the BLE service and closes this screen.
		DeviceManager.getInstance().stopBleService();
		finish();		
	}
}
