/*
 * Runs as a sticky service that listens for calls, incoming SMS and Bluetooth state, and keeps the
 * paired device connected and synced. onCreate sets up the call and SMS listeners and posts
 * checkConnectionRunnable, which reschedules itself on the handler. When no connection exists, the
 * runnable starts discovery and hands deviceManagerListener to DeviceManager, whose callbacks
 * connect to a matching device or detach after a sync. The Bluetooth receiver disconnects on
 * power-off and restarts the loop on power-on, and onDestroy undoes each registration.
 */
package com.cynerix.goup.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cynerix.goup.listener.PhoneListener;
import com.cynerix.goup.listener.SMSListener;
import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.util.DLog;

import java.util.Calendar;

public class CallMonitorService extends Service {
	public static final String TAG = "CallMonitorService";
	
	protected PhoneListener phoneListener = new PhoneListener();
	protected SMSListener smsListener = new SMSListener();
	protected TelephonyManager telephonyManager = null;
	
	private Handler handler = new Handler();
	public Runnable checkConnectionRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Session.ConnectionHost host = Session.getInstance().connectionHost;
			DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
			DLog.e(TAG, "connectionHost:" + host);
			
			boolean syncStarted = false;
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			DLog.e(TAG, "checkConnectionRunnable(A)");
			// The check runs only when Session reports the host as UNKNOWN, Bluetooth exists and
			// is on, and a known device is not of type CRACKER; otherwise the runnable just
			// reschedules itself.
			if(host == Session.ConnectionHost.UNKNOWN
					&& adapter != null
					&& adapter.isEnabled()
					&& deviceInfo != null 
					&& deviceInfo.getDeviceType() != DeviceInfo.DeviceType.CRACKER)
			{
				DLog.e(TAG, "checkConnectionRunnable(B)");
				
				// There are three cases. If both managers report a connection, nothing happens. If
				// DeviceManager is connected but not to the current device, this is only logged.
				// With no connection, discovery starts and deviceManagerListener waits for the
				// result.
				if(DeviceManager.getInstance().isConnected()
						&& ConnectionManager.getInstance().isCurrentDeviceConnected())
				{
					DLog.e(TAG, "OK");
				}
				else if(DeviceManager.getInstance().isConnected())
				{
					DLog.e(TAG, "not isConnected");
				}
				else
				{
					DeviceManager.getInstance().discoverAll();
					DeviceManager.getInstance().setListener(deviceManagerListener);
					DLog.e(TAG, "connectIfMatchCurrentUser");
				}
				
				Calendar calendar = Calendar.getInstance();
				int minute = calendar.get(Calendar.MINUTE);
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				
				// Sync is allowed in minute 0 of hours 8, 12, 16 and 20 and in minute 20 of hour
				// 0, and only while the current device is connected. With a 30 s tick, each slot
				// minute is usually seen twice.
				boolean canPerformSync = false;
				if(minute == 0)
				{
					int[] checkHours = new int[]{8, 12, 16, 20};
					for(int i = 0; i < checkHours.length; i++)
					{
						if(hour == checkHours[i])
							canPerformSync = true;
					}
				}
				if(minute == 20)
				{
					int[] checkHours = new int[]{0};
					for(int i = 0; i < checkHours.length; i++)
					{
						if(hour == checkHours[i])
							canPerformSync = true;
					}
				}
				
				if(canPerformSync && ConnectionManager.getInstance().isCurrentDeviceConnected())
				{
					DeviceManager.getInstance().syncData();
					
					DLog.e(TAG, "performSync");
					
					DeviceManager.getInstance().setListener(deviceManagerListener);
					syncStarted = true;
				}
			}
			
			// After a sync starts, the next tick waits 60 s, which moves it past the current
			// minute, so the same slot does not trigger a second sync.
			int interval = 30000;
			if(syncStarted)interval = 60000;
			
			handler.postDelayed(this, interval);
		}
	};
	
	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {
		
		@Override
		public void onDeviceDiscover(boolean success, BluetoothDevice device) 
		{
			// Discoveries are ignored unless the host is still UNKNOWN. The listener is detached
			// only once connectIfMatchCurrentUser reports success, so later discoveries keep
			// retrying.
			Session.ConnectionHost host = Session.getInstance().connectionHost;
			if(host == Session.ConnectionHost.UNKNOWN)
			{
				DLog.e(TAG, "onDeviceDiscover" + success);
				
				boolean result = ConnectionManager.getInstance().connectIfMatchCurrentUser();
				if(result)
				{
					DeviceManager.getInstance().setListener(null);
				}
			}
		}
		
		@Override
		public void onDataSync(boolean success)
		{
			DLog.e(TAG, "onDataSync");
			DeviceManager.getInstance().setListener(null);
		}
	};
	
	private final BroadcastReceiver mBluetoothAdapterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
				// A missing EXTRA_STATE yields ERROR, which matches no case and is ignored.
				switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) 
				{
				case BluetoothAdapter.STATE_OFF:
					Log.e(TAG, "Bluetooth off");
					DeviceManager.getInstance().disconnectCurrentDevice();
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					Log.e(TAG, "Turning Bluetooth off...");
					break;
				case BluetoothAdapter.STATE_ON:
					Log.e(TAG, "Bluetooth on");
					// Removing pending runs first keeps a single self-rescheduling chain; without
					// it a second loop would run alongside the one started in
					// setUpTelephonyManager.
					handler.removeCallbacks(checkConnectionRunnable);
					handler.postDelayed(checkConnectionRunnable, 0);
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					Log.e(TAG, "Turning Bluetooth on...");
					break;
				}
			}
		}
	};
	
	@Override
	public void onCreate() 
	{
		DLog.e(TAG, "onCreate");
		
		super.onCreate();
		
		setUpTelephonyManager(getApplicationContext());

		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		getApplicationContext().registerReceiver(mBluetoothAdapterReceiver, filter);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		DLog.e(TAG, "onStartCommand " + intent);
		
		// START_STICKY asks the system to recreate the service after it is killed, in which case
		// the intent may be null.
		return Service.START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; the service is only started.
		return null;
	}
	
	@Override
	public void onDestroy() 
	{
		DLog.e(TAG, "onDestroy");
		
		getApplicationContext().unregisterReceiver(mBluetoothAdapterReceiver);
		getApplicationContext().unregisterReceiver(smsListener);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		handler.removeCallbacks(checkConnectionRunnable);
		super.onDestroy();
	}
	
	/**
	 * Hooks the call listener into TelephonyManager and the SMS listener into SMS_RECEIVED
	 * broadcasts, then posts the first connection check at once.
	 */
	protected void setUpTelephonyManager(Context context)
	{
		phoneListener.setUp(context);
		smsListener.setUp(context);
		
		DLog.e(TAG, "setUpTelephonyManager");
		// listen for state changes
		
		telephonyManager = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		// listen for messages
		if( smsListener == null ){
			smsListener = new SMSListener();
		}
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");    
		context.registerReceiver(smsListener, filter);
		
		handler.post(checkConnectionRunnable);
	}
}
