/*
 * Shows a settings screen of text views in a rounded font, with a previous button that closes the
 * screen and a next button that opens UserActivity. onCreate sets the layout, sets up the views
 * and buttons, then starts and binds BLEService. It also registers a receiver for bond-state and
 * adapter-state broadcasts. When the service connects, it is given this activity's handler, so
 * service messages reach handleMessage. The handler and the receiver only log what they get.
 * onDestroy must undo the receiver registration and the binding made in onCreate.
 */
package com.cynerix.goup.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;
import com.cynerix.guoan.R;

public class SettingsActivity extends Activity { 
	TextView distanceUnitTextView;
	TextView syncDateTextView;
	TextView syncTimeTextView;
	TextView genderTextView;
	TextView ageTextView;
	TextView weightTextView;
	TextView heightTextView;
	TextView timeToBedTextView;
	TextView wakeUpTextView;
	TextView windowTextView;
	TextView sleepHourTextView;
	TextView stepsTextView;	
	Button selectButton;	
	Button previousButton;	
	Button nextButton;		
	Context context;
	Typeface roundedFont;

	// Start Bluetooth 	
	private static BLEService service = null;	
	/**
	 * Static, so the device chosen in onActivityResult outlives this activity instance; it is set
	 * only when a device selection returns RESULT_OK with data.
	 */
	private static BluetoothDevice device = null;
	private static BluetoothAdapter btAdapter = null;		
	/**
	 * Request codes matched by the switch in onActivityResult.
	 */
	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;	
	private static final int STATE_OFF = 10;
	private static final int STATE_READY = 10;
	private static final int BLE_PROFILE_CONNECTED = 20;
	private static final int BLE_PROFILE_DISCONNECTED = 21;
	// End Bluetooth
	private View.OnClickListener navigationButtonClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			Intent intent = null;
			// The tag is set by setUpButtons: -1 on previous, 1 on next; any other Integer tag
			// does nothing, and a view without an Integer tag would fail this cast.
			int direction = (Integer) v.getTag(); 
			switch (direction) {
			case -1: {
				// Previous closes this screen, returning to whichever activity started it.
				finish();
				break;
			}
			case 1: {
				intent = new Intent(context, UserActivity.class);
				startActivity(intent);
				break;
			}
			} // end of switch
		} // end of onClick method
	};

	private void setUpTextViews() {
		// The font is loaded once from assets and applied to every text view below; the lookups
		// need the layout set by onCreate first.
		roundedFont = Typeface.createFromAsset(getAssets(), "fonts/ARLRDBD_0.TTF");
		distanceUnitTextView = (TextView) findViewById(R.id.distanceUnitTextView);
		distanceUnitTextView.setTypeface(roundedFont);
		
		syncDateTextView = (TextView) findViewById(R.id.syncDateTextView);
		syncDateTextView.setTypeface(roundedFont);
		
		syncTimeTextView = (TextView) findViewById(R.id.syncTimeTextView);
		syncTimeTextView.setTypeface(roundedFont);
		
		genderTextView = (TextView) findViewById(R.id.genderTextView);
		genderTextView.setTypeface(roundedFont);
		
		ageTextView = (TextView) findViewById(R.id.ageTextView);
		ageTextView.setTypeface(roundedFont);
		
		weightTextView = (TextView) findViewById(R.id.weightTextView);
		weightTextView.setTypeface(roundedFont);
		
		heightTextView = (TextView) findViewById(R.id.heightTextView);
		heightTextView.setTypeface(roundedFont);
		
		timeToBedTextView = (TextView) findViewById(R.id.timeToBedTextView);
		timeToBedTextView.setTypeface(roundedFont);

		wakeUpTextView = (TextView) findViewById(R.id.wakeUpTextView);
		wakeUpTextView.setTypeface(roundedFont);
		
		windowTextView = (TextView) findViewById(R.id.windowTextView);
		windowTextView.setTypeface(roundedFont);
		
		sleepHourTextView = (TextView) findViewById(R.id.sleepHourTextView);
		sleepHourTextView.setTypeface(roundedFont);
		
		stepsTextView = (TextView) findViewById(R.id.stepsTextView);
		stepsTextView.setTypeface(roundedFont);        
	}

	private void setUpButtons() {
		selectButton = (Button) findViewById(R.id.selectButton);
		// Select is hidden on this screen, so only previous and next respond.
		selectButton.setVisibility(View.INVISIBLE);
		
		previousButton = (Button) findViewById(R.id.previousButton);
		previousButton.setVisibility(View.VISIBLE);
		
		nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setVisibility(View.VISIBLE);
		
		// These tags are the direction values read by navigationButtonClickListener.
		previousButton.setTag(-1);
		nextButton.setTag(1);

		previousButton.setOnClickListener(navigationButtonClickListener);
		nextButton.setOnClickListener(navigationButtonClickListener);
	}
	
	// Set up bluetooth service
	private void setUpBleService() {
		// Bind to BLEService
		Intent bindIntent = new Intent(context, BLEService.class);
		// Starting the service as well as binding keeps it running after unbindService in
		// onDestroy, until it is stopped separately.
		startService(bindIntent);		
		// BIND_AUTO_CREATE creates the service if needed; the binder arrives later,
		// asynchronously, in serviceConnection.
		bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		
		// Device state listener
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);			
		// Registered on the activity context; onDestroy unregisters it and unbinds the service.
		context.registerReceiver(deviceStateListener, filter);
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			// The binder is cast to BLEService's local binder, so the service must run in this
			// process. The handler is then handed over so the service can post messages into
			// handleMessage.
			service = ((BLEService.LocalBinder) rawBinder).getService();
			DLog.e("", "onServiceConnected mService= " + service);
			service.setActivityHandler(handler);
		}

		public void onServiceDisconnected(ComponentName classname) {
			// Called when the service's process ends unexpectedly; onServiceConnected sets the
			// field again on reconnect.
			service = null;
		}
	};					

	private Handler handler = new Handler() { // BLE response handler
		@Override
		public void handleMessage(Message msg) {
			// Codes 1 to 5 are only logged by name; any other code goes to the default Handler
			// handling.
			switch (msg.what) {

			case 1:
				DLog.e("", "BLE_CONNECT_MSG");
				break;

			case 2:
				DLog.e("", "BLE_DISCONNECT_MSG");
				break;

			case 3:
				DLog.e("", "BLE_READY_MSG");		
			break;

			case 4:
				DLog.e("", "BLE_VALUE_MSG");
				break;

			case 5:
				DLog.e("", "BLE_WRITE_MSG");
				break;

			default:							
				super.handleMessage(msg);
			}
		}
	};

	private BroadcastReceiver deviceStateListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both checks run for each broadcast, but an action matches at most one of them; both
			// branches only log.
			if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				DLog.e("", "BluetoothDevice.ACTION_BOND_STATE_CHANGED"); 
			}
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// BluetoothAdapter.ERROR is returned as the state if the extra is absent.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				DLog.e("", "BluetoothAdapter.ACTION_STATE_CHANGEDstate is" + state);
			}
		}
	};
	// End Bluetooth
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so that listeners, dialogs and intents can use this activity as their Context.
		context = this;
		// The layout must be set before the setup methods below, or their findViewById lookups
		// return null.
		setContentView(R.layout.sc_settings);
		setUpTextViews();
		setUpButtons();
		setUpBleService();
	}	
	
	@Override
	protected void onDestroy() {
		// unregisterReceiver and unbindService throw IllegalArgumentException for something not
		// registered or bound, so both calls rely on setUpBleService having run in onCreate.
		unregisterReceiver(deviceStateListener);
		unbindService(serviceConnection);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Shows the synchronizing dialog every time the screen comes back to the foreground.
		UIUtils.showDialog(context, R.string.synchronizing);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_SELECT_DEVICE:
			// Returned with the selected device address
			if (resultCode == Activity.RESULT_OK && data != null) {
				String deviceAddress;
				// The address is read under the standard BluetoothDevice.EXTRA_DEVICE key string;
				// getRemoteDevice throws IllegalArgumentException for a malformed address.
				deviceAddress = data.getStringExtra("android.bluetooth.device.extra.DEVICE");
				device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
				DLog.e("", "... onActivityResultdevice.address==" + device +   "mserviceValue" + service);   			
			}
			break;

		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(context, "Bluetooth has turned on ",Toast.LENGTH_SHORT).show();
			} else { // User did not enable Bluetooth or an error occurred
				DLog.e("", "BT not enabled");
				Toast.makeText(context, "Problem in BT Turning ON ",	Toast.LENGTH_SHORT).show();
				break;
			}

		case 100:
			break;

		default:
			// Any request code other than 1, 2 and 100 is only logged.
			DLog.e("", "wrong requst Code");
			break;
		}
	}	
}
