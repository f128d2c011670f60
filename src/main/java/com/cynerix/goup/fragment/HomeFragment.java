/*
 * Shows today's steps, calories, distance, goal percentage, sleep time, battery level and last
 * sync time, and drives a Bluetooth sync of a wearable through DeviceManager. A sync starts from
 * the sync button, or from onResume when Session.shouldSync is set. performActionBeforeSync routes
 * DeviceManager callbacks to deviceManagerListener, and each success callback starts the next
 * step: discover, connect, service discovery, data link, settings, optional calibration, calories
 * and username, data, device info or battery. performActionAfterSync detaches the listener when
 * the chain ends or fails. The flags goToSignUp, performSync, needConnect, hasPairError and retry
 * carry state between these callbacks. While discovering, deviceDetectRunnable polls the device
 * list and offers a picker whose choice can lead through sign-up, upgrade and data-clearing
 * dialogs before connecting.
 */
package com.cynerix.goup.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynerix.goup.activity.SignUpActivity;
import com.cynerix.goup.ble.BLEData_Daily;
import com.cynerix.goup.ble.BLEData_Run;
import com.cynerix.goup.ble.BLEData_Sleep;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.dialogfragment.DeviceListDialogFragment;
import com.cynerix.goup.dialogfragment.DeviceListDialogFragment.DeviceListDialogFragmentListener;
import com.cynerix.goup.manager.ActivityManager;
import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.Session.ConnectionHost;
import com.cynerix.goup.manager.SleepManager;
import com.cynerix.goup.model.ActivityInfo;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.Settings.DistanceUnit;
import com.cynerix.goup.model.SleepInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.service.WeatherService;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;
import com.cynerix.guoan.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class HomeFragment extends BaseFragment {

    private static final int BLE_PROFILE_CONNECTED = 20;
    private static final int BLE_PROFILE_DISCONNECTED = 21;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int STATE_OFF = 10;
    private static final int STATE_READY = 10;
    public static final String TAG = "HomeFragment";
    private static Context mContext = null;
    /**
     * Public and static, so every instance and other classes share one value; it starts at the
     * disconnected code.
     */
    public static int mState = BLE_PROFILE_DISCONNECTED;
    private static BLEService mService = null;
    private static BluetoothDevice mDevice = null;
    private static BluetoothAdapter mBtAdapter = null;
    private static BLEData_Run ble_run_data = new BLEData_Run();
    private static BLEData_Sleep ble_sleep_data = new BLEData_Sleep();
    private static BLEData_Daily ble_daily_data = new BLEData_Daily();

    private WeatherService.LocalBinder binder;
    private ProgressDialog progressDialog;
    private TextView caloriesTextView;
    private TextView stepsTextView;
    private TextView distanceTextView;
    private TextView percentageTextView;
    private TextView sleepTimeTextView;
    private TextView sleepPercentageTextView;
    private TextView lastSyncDateTextView;
    private TextView lastSleepDateTextView;
    private TextView batteryTextView;
    private TextView lastSyncTimeTextView;
    private TextView leftUserNameTextView;
    private Button selectButton;
    private ImageView circleView;
	/**
	 * Created with the fragment, so both updateRunnable and deviceDetectRunnable run on its
	 * looper, and onPause can cancel them with removeCallbacks.
	 */
	private Handler handler = new Handler();
    /**
     * When true, a successful data link opens SignUpActivity instead of syncing settings. It is
     * set when the picked device has no stored user, and each sync button press clears it.
     */
    private boolean goToSignUp = false;
    private List<Byte> tempData;
    /**
     * Position in DeviceManager's device list chosen in the picker. connectAtSelectedIndex reads
     * it later, after any dialogs, and does nothing if the list no longer reaches that index.
     */
    private int selectedIndex = 0;
    /**
     * Set only when the sync button must drop a connection to another device. It turns the next
     * onDeviceDisconnected into a rediscovery, and that callback clears it again.
     */
    private boolean needConnect = false;
    /**
     * Set by pair errors and link loss. While true, discovery does not connect on its own, service
     * discovery does not open the data link, and a disconnect shows no alert. Only the sync button
     * clears it.
     */
    private boolean hasPairError = false;
    byte[] comm_data = new byte[20];
    private int tempID = 0;
    /**
     * Makes onServiceDiscover open the data link once per button press; it is cleared as soon as
     * the link is requested.
     */
    private boolean performSync = false;
    /**
     * Number of data-link timeouts already retried in this sync; onDeviceTimeout retries only
     * while it is below 2.
     */
    private int retry = 0;
    
    /**
     * Reposts itself every 1000 ms until onPause removes it. Each tick reads the managers again,
     * so data stored by a sync appears within about a second.
     */
    private Runnable updateRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			updateTextViews();
			updateBar();
			handler.postDelayed(this, 1000L);
		}
	};
	
	/**
	 * onResume calls onClick(null), so v may be null; the body never reads it.
	 */
	private View.OnClickListener syncButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
    		
    		// Three paths: already linked to the session device, so sync at once; connected to
    		// some other device, so disconnect first and rediscover in onDeviceDisconnected; not
    		// connected, so start discovery here.
    		if(DeviceManager.getInstance().isBluetoothEnabled() == true){
	        	
    			// Each press starts a fresh run for the existing user. performSync arms
    			// onServiceDiscover to open the data link.
    			goToSignUp = false;
    			performSync = true;
	        	DLog.e(TAG, "syncButtonClickListener(A)");
	    		
	    		boolean hasToConnectDevice = true;
	    		
	    		// Clearing these lets a press recover after an earlier pair error or exhausted
	    		// retries.
	    		hasPairError = false;
	    		retry = 0;
	    		if(DeviceManager.getInstance().isConnected() == true && ConnectionManager.getInstance().isCurrentDeviceConnected() == true){
	    			
	    			hasToConnectDevice = false;
	    			
	    			// The listener must be registered before makeDataLink so that onDeviceLink and
	    			// the later steps reach this fragment.
	    			performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);
	    			DeviceManager.getInstance().makeDataLink();
	    		}
	    		
	    		if(hasToConnectDevice == true){
	    			
	    			if(DeviceManager.getInstance().isConnected() == true){
	    				
	    				// The disconnect callback must reach this fragment to start the rediscovery.
	    				performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);
	    				DeviceManager.getInstance().disconnectCurrentDevice();
	    				// Tells onDeviceDisconnected to start discovery instead of reporting the
	    				// disconnect as an error.
	    				needConnect = true;
	    			}
	    			else{
	    				
	    				// The picker poll is scheduled before discovery starts. If discovery
	    				// connects to a device matching the current user, onDeviceDiscover cancels
	    				// the poll.
	    				handler.postDelayed(deviceDetectRunnable, 3000L);
			    		performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);
			    		DeviceManager.getInstance().discoverAll();
			    		UIUtils.showDialog(context, R.string.discovering);
	    			}
	    		}
	    		else{
	    			
	    			// On the already-linked path this dialog stays up until onDeviceLink hides it.
	    			UIUtils.showDialog(context, R.string.connecting);
	    		}
    		}
    		else{
    			
    			// With Bluetooth off, no flag is reset and no listener is registered; the press
    			// only shows an alert.
    			UIUtils.showAlert(R.string.error, R.string.turn_on_bluetooth_alert, context);
    		}
		}
	};
	
	private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
    		
    		// Does nothing when no host listener is attached.
    		if(listener != null){
    			
    			listener.onShowMenu();
    		}
		}
	};
	
	/**
	 * Handles one callback per sync step. A success starts the next DeviceManager request, and a
	 * failure hides the progress dialog and shows an alert.
	 */
	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {

		@Override
		public void onDeviceDiscover(boolean success, BluetoothDevice bluetoothDevice) {
			
			DLog.e(TAG, "onDeviceDiscover" + success);
			if(success == true){
				
				// After a pair error, discovery results no longer connect by themselves, so the
				// device has to be chosen through the picker.
				if(hasPairError == false){
					
					// Returns whether a connection was started. Only then is the picker poll
					// cancelled, so an unmatched device still leads to the picker.
					boolean isConnectingToDevice = ConnectionManager.getInstance().connectIfMatchCurrentUser();
					if(isConnectingToDevice == true){
						
						DLog.e(TAG, "onDeviceDiscover(B)");
						handler.removeCallbacks(deviceDetectRunnable);
					}
				}
			}
			else{
				DLog.e(TAG, "onDeviceDiscover(C)");
				
				// When discovery fails, the poll is stopped so no picker appears after the error
				// alert.
				handler.removeCallbacks(deviceDetectRunnable);
				
				UIUtils.hideDialog();
				UIUtils.showAlert(R.string.error, R.string.device_not_found, context);
			}
			DLog.e(TAG, "onDeviceDiscover(D)");
		}

		@Override
		public void onDeviceConnect(boolean success, BluetoothDevice device) {
			
			// Success is not handled here; the chain continues in onServiceDiscover.
			if(success == false){
				
				UIUtils.hideDialog();
				UIUtils.showAlert(R.string.error, R.string.connect_failed, context);
			}
		}
		
		@Override
		public void onServiceDiscover(boolean success) {
			
			// Whether or not services were found, the picker poll and the progress dialog end
			// here.
			handler.removeCallbacks(deviceDetectRunnable);
			
			UIUtils.hideDialog();
			if(success == true){
				
				// The data link opens only once per button press and never after a pair error, so
				// a later connection keeps the device connected without starting a sync.
				if(hasPairError == false && performSync == true){

					UIUtils.showDialog(context, R.string.linking);
					DeviceManager.getInstance().makeDataLink();
					performSync = false;
				}
			}
			
			DLog.e(TAG, "onDeviceConnect" + success);
		}
		
		@Override
		public void onDeviceLink(boolean success, final BluetoothDevice device) {
			
			UIUtils.hideDialog();
			if(success == true){

				UIUtils.showDialog(context, R.string.sync_settings);
				
				// In the sign-up case the settings, data and battery steps are not requested from
				// this callback.
				if(goToSignUp == true){
					
					Intent intent = new Intent(context, SignUpActivity.class);
					// FLAG_ACTIVITY_NO_HISTORY keeps SignUpActivity off the back stack once the
					// user leaves it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);
				}
				else{

					DeviceManager.getInstance().syncSettings();
				}
			}
			
			DLog.e(TAG, "onDeviceLink" + success);
		}
		
		@Override
		public void onSettingsSync(boolean success) {
			
			// All three capabilities default to false when the session has no device info, which
			// sends a successful settings sync straight to syncData.
			boolean supportCalibration = false;
			boolean supportUsername = false;
			boolean supportCalories = false;
			
			DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
			if(deviceInfo != null){

				supportCalibration = deviceInfo.supportCalibration();
				supportUsername = deviceInfo.supportUsername();
				supportCalories = deviceInfo.supportCalories();
			}
			
			if(success == true){
			
				// The optional steps run in this order: calibration, calories, username, then
				// data. Each later callback picks the next supported step. For example, a device
				// supporting calories and username but not calibration goes settings, calories,
				// username, data.
				if(supportCalibration == true){
					
					DeviceManager.getInstance().syncCalibration();
				}
				else if(supportCalories == true){
					
					DeviceManager.getInstance().syncCalories();
				}
				else if(supportUsername == true){
					
					DeviceManager.getInstance().syncUsername();
				}
				else{
					
					DeviceManager.getInstance().syncData();
				}
			}
			else{
				
				UIUtils.hideDialog();
				UIUtils.showAlert(R.string.error, R.string.sync_settings_failed, context);
			}
			
			DLog.e(TAG, "onSettingsSync" + success);
		}
		
		@Override
		public void onCalibrationSync(boolean success) {
			
			// A calibration failure ends the chain here with an alert; none of the later steps are
			// requested.
			UIUtils.hideDialog();
			if(success == true){

				UIUtils.showDialog(context, R.string.sync_data);

				DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
				if(deviceInfo != null && deviceInfo.supportCalories()){
					
					DeviceManager.getInstance().syncCalories();
				}
				else if(deviceInfo != null && deviceInfo.supportUsername()){
					
					DeviceManager.getInstance().syncUsername();
				}
				else{
					
					DeviceManager.getInstance().syncData();
				}
			}
			else{
				
				UIUtils.showAlert(R.string.error, R.string.sync_calibration_failed, context);
			}
			
			DLog.e(TAG, "onCalibrationSync" + success);
		}
		
		@Override
		public void onCaloriesSync(boolean success) {
			
			// success is not checked, so a failed calorie sync still moves on to username or data.
			DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
			if(deviceInfo != null && deviceInfo.supportUsername() == true){
				
				DeviceManager.getInstance().syncUsername();
			}
			else{
				
				DeviceManager.getInstance().syncData();
			}	
		}
		
		@Override
		public void onUsernameSync(boolean success) {
			
			// Runs whatever the outcome, like onCaloriesSync.
			DeviceManager.getInstance().syncData();
		}
		
		@Override
		public void onDataSync(boolean success) {
			
			UIUtils.hideDialog();
			if(success == true){
				
				DLog.e(TAG, "hasDeviceInfoService:" + DeviceManager.getInstance().hasDeviceInfoService());
				// Both branches end with a battery read. With the device information service,
				// onBleVersionUpdate asks for the battery when the version arrives; otherwise the
				// battery is asked for directly.
				if(DeviceManager.getInstance().hasDeviceInfoService() == true){
					
					DeviceManager.getInstance().getDeviceInfo();
				}
				else{
				
					DeviceManager.getInstance().getBatteryLevel();
				}
			}
			else{
				
				UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
			}
			
			DLog.e(TAG, "onDataSync" + success);
		}
		
		@Override
		public void onDeviceTimeout() {

			UIUtils.hideDialog();

			// Trace: the first timeout sees retry 0, retries and sets it to 1. The second retries
			// and sets it to 2. The third fails with an alert and detaches the listener. That
			// gives at most two extra makeDataLink attempts per button press.
			if(retry < 2){
				
				UIUtils.showDialog(context, R.string.linking);
				DeviceManager.getInstance().makeDataLink();
				retry++;
			}
			else{
				
				UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
				performActionAfterSync();
			}
		}
		
		@Override
		public void onDeviceDisconnected() {
			
			// This path is reached after the sync button dropped a connection to another device.
			// Discovery restarts with the same picker poll as a fresh press.
			if(needConnect == true){
				
				handler.postDelayed(deviceDetectRunnable, 3000L);
				performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);
				DeviceManager.getInstance().discoverAll();
				UIUtils.showDialog(context, R.string.discovering);
			}
			else{

				// The listener is detached first, so later callbacks no longer reach this
				// fragment.
				performActionAfterSync();
				// After a pair error or link loss, the disconnect is expected, so no alert is
				// shown.
				if(hasPairError == false){
					
					UIUtils.showAlert(R.string.error, R.string.device_disconnected, context);
					UIUtils.hideDialog();
				}
			}

			// Cleared on both paths, so only the first disconnect after the press triggers
			// rediscovery.
			needConnect = false;
		}
		
		@Override
		public void onBatteryLevelUpdate(int level) {
			
			DLog.e(TAG, "onBatteryLevelUpdate(A)");
			
			DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
			User user = Session.getInstance().user;
			// The reading is stored in the session's device info and persisted through
			// DeviceInfoManager with the session user. Without device info, the level is dropped.
			if(deviceInfo != null){
				
				DLog.e(TAG, "onBatteryLevelUpdate(B)" + level);
				deviceInfo.batteryLevel = level;
				
				DeviceInfoManager.getInstance().updateDeviceInfo(deviceInfo, user);
			}
			
			updateTextViews();
			// The weather service is told to update only while it is bound.
			if(binder != null){

				binder.update();
			}

			// The battery read is the last step of a successful sync. The data link is closed if
			// DeviceManager decides to, and the listener is detached.
			DeviceManager.getInstance().closeDataLinkIfNeeded();
			performActionAfterSync();
		}

		@Override
		public void onDevicePairError() {
			
			// Only the first pair error of a run hides the dialog; later reports only set the flag
			// and detach again.
			if(hasPairError == false){
				
				UIUtils.hideDialog();
			}
			
			hasPairError = true;
			performActionAfterSync();
		}
		
		@Override
		public void onLinklossOccur() {
			
			// Link loss is treated like a pair error: it suppresses the disconnect alert and stops
			// discovery from connecting on its own.
			hasPairError = true;
			performActionAfterSync();
		}

		@Override
		public void onBleVersionUpdate(String version) {
			
			DLog.e(TAG, "onBleVersionUpdate(A)");
			
			User user = Session.getInstance().user;
			DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
			// The version is stored only when both a user and device info are in the session, but
			// the battery is requested in every case.
			if(user != null && deviceInfo != null){
			
				DLog.e(TAG, "onBleVersionUpdate(B)" + version);
				deviceInfo.bleVersion = version;
				
				DeviceInfoManager.getInstance().updateDeviceInfo(deviceInfo, user);
			}
			
			DeviceManager.getInstance().getBatteryLevel();
		}
	}; 
	
    /**
     * While discovery runs, checks the found-device list every 3 s and keeps reposting while it is
     * empty. Once a device is found, it stops discovery and asks whether to connect. "Yes" opens
     * the device picker, and "no" only logs.
     */
    public Runnable deviceDetectRunnable = new Runnable() {
		
		@Override
		public void run() {

			DLog.e(TAG, "deviceDetectRunnable");
			
			if(DeviceManager.getInstance().getDeviceList().size() > 0){
			
				UIUtils.hideDialog();
				DeviceManager.getInstance().stopDiscover();
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setTitle(R.string.new_device_found);
				alertDialogBuilder.setMessage(R.string.ask_connect_new_device)
				.setPositiveButton(R.string.popup_yes,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,int which) {

								DeviceListDialogFragment dialogFragment = new DeviceListDialogFragment();
								dialogFragment.addListener(deviceListDialogListener);
								// The picker reports its choice to deviceListDialogListener.
								dialogFragment.show(getFragmentManager(), "");
							}
						}
				);
				alertDialogBuilder.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    	DLog.e("", "no");
                    }
                });

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
			else{

				handler.postDelayed(this, 3000L);
			}
		}
	};
	
	/**
	 * Handles a device chosen in the picker. The index is checked against the current list because
	 * discovery may have changed it since the picker was shown.
	 */
	public DeviceListDialogFragmentListener deviceListDialogListener = new DeviceListDialogFragmentListener() {
		
		@Override
		public void onDeviceSelected(int which) {
			
			selectedIndex = which;
			List<BluetoothDevice> devices = DeviceManager.getInstance().getDeviceList();
			
			if(which < devices.size()){
				
				BluetoothDevice device = devices.get(which);
				if(device != null){
					
					// Looks up a stored user by the device's Bluetooth address. If one is found,
					// it becomes the preferred session user and is loaded before connecting.
					User user = DeviceInfoManager.getInstance().getUserByDeviceID(device.getAddress());
					if(user != null){
						
						Session.getInstance().setPreferenceUserID(user.userID);
						Session.getInstance().loadUser();

						DeviceManager.getInstance().connectDevice(device);
						UIUtils.showDialog(context, R.string.connecting);
					}
					else{
						
						User currentUser = Session.getInstance().user;
						// If someone is already signed in, the user is asked whether to create a
						// new user. If no one is signed in, the session user and settings are
						// cleared and the device is connected with goToSignUp set, so the link
						// opens sign-up.
						if(currentUser != null){

							showUserNotFoundAlert();
						}
						else{

							goToSignUp = true;
							Session.getInstance().user = null;
							Session.getInstance().settings = null;
							connectAtSelectedIndex();
						}
					}
				}
			}
		}
	};

	/**
	 * Keeps the WeatherService binder only while bound; onBatteryLevelUpdate checks it for null.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			binder = (WeatherService.LocalBinder)service;
		}

		public void onServiceDisconnected(ComponentName className) {
			
			binder = null;
		}
	}; 
	
	/**
	 * Finds the dashboard views and gives the value labels a black shadow of radius 3 offset by
	 * 1,1. It sets the user's name as first and last name on two lines.
	 */
	private void setUpTextViews() {
        
		lastSleepDateTextView = (TextView) findViewById(R.id.cTime);
		
		caloriesTextView = (TextView) findViewById(R.id.caroris);
		caloriesTextView.setShadowLayer(3, 1, 1, Color.BLACK);
		
		stepsTextView = (TextView) findViewById(R.id.T_step);
		stepsTextView.setShadowLayer(3, 1, 1, Color.BLACK);
		
		distanceTextView = (TextView) findViewById(R.id.T_dist);
		distanceTextView.setShadowLayer(3, 1, 1, Color.BLACK);
		
		sleepTimeTextView = (TextView) findViewById(R.id.T_HR);
		sleepTimeTextView.setShadowLayer(3, 1, 1, Color.BLACK);
		
		sleepPercentageTextView = (TextView) findViewById(R.id.T_PS);
		sleepPercentageTextView.setShadowLayer(3, 1, 1, Color.BLACK);
		
		percentageTextView = (TextView) findViewById(R.id.percentageTextView);
		percentageTextView.setShadowLayer(3, 1, 1, Color.BLACK);
		
		lastSyncDateTextView = (TextView) findViewById(R.id.lastSyncDateTextView);
		
		lastSyncTimeTextView = (TextView) findViewById(R.id.lastSyncTimeTextView);
		
		batteryTextView = (TextView) findViewById(R.id.batteryValue);
		batteryTextView.setShadowLayer(3, 1, 1, Color.BLACK);
		
		leftUserNameTextView = (TextView) findViewById(R.id.leftUserNameTextView);
		User user = Session.getInstance().user;
		if(user != null){
			
			leftUserNameTextView.setText(user.firstName + "\n" + user.lastName);
		}
		
		TextView lastSynctextView = (TextView) findViewById(R.id.lastSyncTextView);
		
		TextView textView = (TextView) findViewById(R.id.staticCaloriesLabel);
		
		textView = (TextView) findViewById(R.id.staticBatteryLabel);
		
		textView = (TextView) findViewById(R.id.staticStepLabel);
		
		// After these reassignments textView holds the distance label. It gets the miles text
		// here, and setUpForMile writes the same view again afterwards.
		textView = (TextView) findViewById(R.id.staticDistanceLabel);
		
		DistanceUnit distanceUnit = DistanceUnit.KM;
		
		Settings settings = Session.getInstance().settings;
		if(settings != null){
		
			distanceUnit = settings.distanceUnit;
			if(distanceUnit == DistanceUnit.MILE){

				textView.setText("" + getResources().getText(R.string.miles_in_upper));
			}
		}
	}
	
	private void setUpButtons() {
        
        Button syncButton = (Button) findViewById(R.id.syncButton);
        syncButton.setOnClickListener(syncButtonClickListener);
    
        selectButton = (Button) findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);
	}
	
	/**
	 * Loops two 500 ms frames, drawable circle_(p-1) then circle_p. For example, 37 gives
	 * circle_36 and circle_37, 0 or a negative value gives circle_0 twice, and 150 gives
	 * circle_100 twice.
	 */
	private void updateAnimationByPercentage(int percentage) {

		percentage = Math.max(0, percentage);
		
		int previousPercentage = 0;
		int currentPercentage = 0;
		if(percentage > 0 && percentage <= 100){
			
			previousPercentage = percentage - 1;
			currentPercentage = percentage;
		}
		else if(percentage > 100){
			
			previousPercentage = 100;
			currentPercentage = 100;
		}
		
		// getIdentifier returns 0 when no drawable has that name, and getDrawable(0) then throws
		// Resources.NotFoundException. So circle_0 through circle_100 must exist.
		int previousStartResId = context.getResources().getIdentifier("circle_" + previousPercentage, "drawable", context.getPackageName());
		int currentStartResId = context.getResources().getIdentifier("circle_" + currentPercentage, "drawable", context.getPackageName());
		
		Drawable previousDrawable = context.getResources().getDrawable(previousStartResId);
		Drawable currentDrawable = context.getResources().getDrawable(currentStartResId);
		
        AnimationDrawable frameAnimation = new AnimationDrawable();
        frameAnimation.setOneShot(false);
        frameAnimation.addFrame(previousDrawable, 500);
        frameAnimation.addFrame(currentDrawable, 500);
        
        circleView.setImageDrawable(frameAnimation);
        frameAnimation.start();
	}
	
	private void setUp() {
		
		// context must be set before the other setup calls and before any dialog or service
		// binding uses it.
		context = getActivity();
		if(listener != null){
			
			listener.setTabBarVisibility(View.VISIBLE);
		}
		
		circleView = (ImageView) findViewById(R.id.circle);
		
    	setUpButtons();
    	setUpTextViews();
    	// Runs after setUpTextViews, so its distance label text is the one that remains.
    	setUpForMile();
	}
	
    public void connectAtSelectedIndex() {
    	
    	List<BluetoothDevice> devices = DeviceManager.getInstance().getDeviceList();
    	
		// If the list has shrunk past selectedIndex, nothing happens and no dialog is shown.
		if(selectedIndex < devices.size()){
			
			BluetoothDevice device = devices.get(selectedIndex);
			
			UIUtils.showDialog(context, R.string.connecting);
			DeviceManager.getInstance().connectDevice(device);
		}
    }

    /**
     * "Yes" clears the session user and settings and connects for sign-up; "no" moves on to the
     * upgrade question.
     */
    public void showUserNotFoundAlert() {

    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.no_user_found);
		alertDialogBuilder.setMessage(R.string.ask_create_new_user)
		.setPositiveButton(R.string.popup_yes,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,int which) {

						goToSignUp = true;
						Session.getInstance().user = null;
						Session.getInstance().settings = null;
						connectAtSelectedIndex();
					}
				}
		);
		alertDialogBuilder.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

            	showUpgradeAlert();
            }
        });

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
    
    /**
     * "Yes" asks whether to clear stored data; "no" leaves the device unconnected.
     */
    public void showUpgradeAlert() {

    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    	alertDialogBuilder.setTitle(R.string.upgrade_device);
		alertDialogBuilder.setMessage(R.string.ask_upgrade_device)
		.setPositiveButton(R.string.popup_yes,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,int which) {

						showClearBeforeUpgradeAlert();
					}
				}
		);
		alertDialogBuilder.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

            }
        });

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

    /**
     * Both answers connect to the selected device. "Yes" first deletes the session user's stored
     * sleep, run and activity data, if there is a user.
     */
    public void showClearBeforeUpgradeAlert() {
    	
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    	alertDialogBuilder.setTitle(R.string.upgrade_device);
		alertDialogBuilder.setMessage(R.string.ask_clear_before_upgrade)
		.setPositiveButton(R.string.popup_yes,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,int which) {

						User user = Session.getInstance().user;
						if(user != null){
							
							SleepManager.getInstance().clearSleepData(user);
							RunManager.getInstance().clearRunData(user);
							ActivityManager.getInstance().clearActivityData(user);
						}
						connectAtSelectedIndex();
					}
				}
		);
		alertDialogBuilder.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

            	connectAtSelectedIndex();
            }
        });

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
    }
    
    /**
     * Records which screen owns the connection and routes DeviceManager callbacks to the given
     * listener. It must run before any DeviceManager request whose callback this fragment needs.
     */
    public void performActionBeforeSync(ConnectionHost connectionHost, DeviceManagerListener deviceManagerListener){
    	
		Session.getInstance().connectionHost = connectionHost;
		DeviceManager.getInstance().setListener(deviceManagerListener);
	}
	
    /**
     * Reverses performActionBeforeSync; after it, DeviceManager callbacks no longer reach this
     * fragment.
     */
    public void performActionAfterSync(){
    	
		DeviceManager.getInstance().setListener(null);
		Session.getInstance().connectionHost = ConnectionHost.UNKNOWN;
	}
    
	protected void updateTextViews() {
        
		// The current time is shifted into the app's timeZone and normalized to a day, and today's
		// totals are read with a count of 1.
		Date nowDate = AndUtils.getAppDateFromSystemDate(new Date(), timeZone);
		Date date = AndUtils.getNormalizedDate(nowDate, timeZone);
        
        int calories = 0;
        int steps = 0;
        int distance = 0;
        int percentage = 0;
        long sleepValue = 0;
        float sleepPercentage = 0;
        Date sleepDate = date;

        if (date != null) {
        	ActivityInfo info = ActivityManager.getInstance().getDailyActivityInfo(date, 1);
        	calories = info.calories;
        	steps = info.steps;
        	distance = info.distance;
        	percentage = info.goal;
            
        	// Distance is shown as zero whenever there are no steps, whatever the stored distance.
        	if (steps <= 0){
        		distance = 0;
        	}
        }
        
        if(date != null){
        	SleepInfo info = SleepManager.getInstance().getDailySleepInfo(date, 1);
        	sleepValue = info.sleepTime;
        	sleepPercentage = SleepManager.getInstance().getGoalPercentage(date, 1);
        }
        
        // Locale.US grouping gives, for example, 12345 steps as "12,345".
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        
        String caloriesStr = format.format(calories);
        String stepStr = format.format(steps);

        // The same formatter is switched to two decimals only after calories and steps are
        // formatted, so those stay whole numbers.
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        // The stored distance is divided by 1000 and then shown as kilometres or converted to
        // miles. For example, 2500 shows as "2.50" in kilometres.
        float floatDistance = ((float)distance)*1.0f/1000;
        
        DistanceUnit distanceUnit = DistanceUnit.KM;
        
        Settings settings = Session.getInstance().settings;
        if(settings != null){
        
        	distanceUnit = settings.distanceUnit;
        }
        
        if(distanceUnit == DistanceUnit.MILE){
        	
        	floatDistance = AndUtils.kmConvertToMile(floatDistance);
        }
        
        String distanceStr = format.format(floatDistance);
        
        caloriesTextView.setText(caloriesStr);
        stepsTextView.setText(stepStr);
        distanceTextView.setText(distanceStr);
        percentageTextView.setText("" + percentage + "%");
        
        updateAnimationByPercentage(percentage);

        String sleepTimeStr = AndUtils.stringFromTimeIntervalNoPad(sleepValue);
        sleepTimeTextView.setText(sleepTimeStr);
        // The sleep goal percentage is truncated, so 87.9 shows as "87%".
        sleepPercentageTextView.setText(String.format("%d%%", (int)sleepPercentage));

        Date syncDate = null;
        if(settings != null){
        
        	syncDate = settings.lastSyncDate;
        }
        if(syncDate != null){

        	// 24-hour HH:mm in the default zone by default; 12-hour settings replace it with
        	// AndUtils' custom format.
        	SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);
            lastSyncTimeTextView.setText(dateFormat.format(syncDate));
            
            if(settings != null){
            	
            	if(settings.timeFormat == Settings.TimeFormat.FORMAT_12){
            		
            		String timeString = AndUtils.dateStringFromCustomFormat(syncDate, TimeZone.getDefault());
            		lastSyncTimeTextView.setText(timeString);
            	}
            }
        }
        else{
        	
        	lastSyncTimeTextView.setText("" + getResources().getText(R.string.nil));
        }
        
        // The last sync's day is compared with today as yyyy-MM-dd strings in the app time zone,
        // so a sync made today shows the localized "today" label instead of the date.
        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format2.setTimeZone(timeZone);
        String todayDateStr = format2.format(nowDate);
        
        if(syncDate != null){
        	
        	String syncDateStr = format2.format(syncDate);
        	
	        if(syncDateStr.equals(todayDateStr) == true){
	        	
	        	lastSyncDateTextView.setText("" + getResources().getText(R.string.today_in_upper));
	        }
	        else{
	        	
	        	lastSyncDateTextView.setText(syncDateStr);
	        }
        }
	        
        // sleepDate is today's normalized app date, compared with the same day string.
        if(sleepDate != null){
        	
        	String sleepDateStr = format2.format(sleepDate);
        	
        	if(sleepDateStr.equals(todayDateStr) == true){
        	
        		lastSleepDateTextView.setText("" + getResources().getText(R.string.today_in_upper));
        	}
        	else{
        		
        		lastSleepDateTextView.setText(sleepDateStr);
        	}
        }
		
		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
		if(deviceInfo != null){
		
			// The battery label is left as it is when the session has no device info.
			batteryTextView.setText("" + deviceInfo.batteryLevel + "%");
		}
		
		// Title updating is handled by the base class.
		updateTitle();
    }
	
    /**
     * Sizes the sleep bar from today's sleep time in whole hours over a 12-hour scale, capped at
     * full. For example, 27000 s gives 7 h, 7/12 ≈ 0.583, and (int)(180 × 0.583) = 105 dp. Twelve
     * hours or more gives 180 dp.
     */
    private void updateBar(){
		
		Date nowDate = AndUtils.getAppDateFromSystemDate(new Date(), timeZone);
		Date date = AndUtils.getNormalizedDate(nowDate, timeZone);
        long sleepValue = 0;
        
        Date sleepDate = date;
        
        if(date != null){
        	
        	SleepInfo info = SleepManager.getInstance().getDailySleepInfo(date, 1);
        	sleepValue = info.sleepTime;
        }

        // whole hours only
        float sleepTimeInHour = sleepValue / 60 / 60;
        
        float sleepPercentageFloat = 0 / 100.0f;
        if(sleepTimeInHour < 12){
        	
        	sleepPercentageFloat = sleepTimeInHour / 12.0f;
        }
        else{
        	
        	sleepPercentageFloat = 1;
        }
        
        float sleepBarMaxHeight = 180.0f;
        int sleepBarHeight = (int) (sleepBarMaxHeight * sleepPercentageFloat);
        
        float stepCenter = 455 - sleepBarHeight / 2;
        
        float stepTopPos = stepCenter - sleepBarHeight / 2 - 15.0f;
        float top = 419;
        top  = Math.min(stepTopPos, top);
        
        stepTopPos = stepCenter - sleepBarHeight / 2 - 15.0f;
        top = 419;
        top  = Math.min(stepTopPos, top);
		
		View view = findViewById(R.id.progressBarImageView);
		
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// The bar height is computed in dp and converted to pixels for the layout.
		params.height = (int) AndUtils.convertDpToPixels(sleepBarHeight, context);
		view.setLayoutParams(params);
		
		int originMarginBottom = (int) AndUtils.convertDpToPixels(-17, context);
		int newMargin = (int) AndUtils.convertDpToPixels(5, context);

		RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams) sleepPercentageTextView.getLayoutParams();
		// With no sleep the two sleep labels sit at a 5 dp bottom margin; otherwise they use -17
		// dp.
		viewParams.setMargins(viewParams.leftMargin, viewParams.topMargin, viewParams.rightMargin, sleepPercentageFloat <= 0 ? newMargin : originMarginBottom);

		viewParams = (RelativeLayout.LayoutParams) sleepTimeTextView.getLayoutParams();
		viewParams.setMargins(viewParams.leftMargin, viewParams.topMargin, viewParams.rightMargin, sleepPercentageFloat <= 0 ? newMargin : originMarginBottom);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The inflated layout is stored in view before setUp runs, because setUp's view lookups
		// depend on it.
		view = inflater.inflate(R.layout.sc_home, container, false);
		setUp();

		return view;
	}
	
	@Override
	public void onResume() {

		super.onResume();
		// Binds the service and refreshes the screen at once, then starts the one-second ticker.
		doBindService();
		updateTextViews();
		updateBar();
    	handler.post(updateRunnable);
    	
    	if(Session.getInstance().shouldSync == true){
    		
    		// The flag is cleared before the sync starts, so it triggers only one automatic sync.
    		Session.getInstance().shouldSync = false;
    		syncButtonClickListener.onClick(null);
    	}
	}
	
	@Override
	public void onPause() {
		
		// Each unbind here pairs with the bind in onResume. Both pending runnables are cancelled
		// so neither runs while the fragment is paused.
		doUnbindService();
		UIUtils.hideDialog();
		handler.removeCallbacks(updateRunnable);
		handler.removeCallbacks(deviceDetectRunnable);
		super.onPause();
	}
	
	protected void setUpForMile(){
		
		TextView staticDistanceLabel = (TextView) findViewById(R.id.staticDistanceLabel);
		
		// Falls back to kilometres when the session has no settings.
		DistanceUnit distanceUnit = DistanceUnit.KM;
		
		Settings settings = Session.getInstance().settings;
		if(settings != null){
		
			distanceUnit = settings.distanceUnit;
		}
		
		if(distanceUnit == DistanceUnit.KM){
		
			staticDistanceLabel.setText("" + getResources().getText(R.string.distance_km));
		}
		else{
			
			staticDistanceLabel.setText("" + getResources().getText(R.string.distance_mi));
		}
	}
	
	void doBindService() {

		Intent serviceIntent = new Intent(context, WeatherService.class);
		// Starting the service before binding lets it keep running after onPause unbinds.
		// BIND_AUTO_CREATE creates it if it is not running.
		context.startService(serviceIntent);
		context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
	}

	void doUnbindService() {
		
		context.unbindService(connection);
	}

}
