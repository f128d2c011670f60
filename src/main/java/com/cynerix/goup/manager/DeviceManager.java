/*
 * Keeps one app-wide object that scans for Bluetooth LE bands, starts and binds ProximityService
 * to connect to one, and runs a request/reply exchange of 20-byte frames over that link. setUp
 * must run once with a Context before anything else, since it builds the command handlers, the
 * adapter reference and the device list, and registers the local broadcast receiver. Requests go
 * out through sendCommand, which records the current command and starts a silence timer. Incoming
 * frames arrive as local broadcasts, are posted to handler, and handleData gives them first to the
 * notification handlers and then to the current command's handler. A finished command either sends
 * the next request in a chain or reports to the single DeviceManagerListener. The discovery,
 * connection, sync-silence and idle-unlink timers are Runnables posted on that same handler.
 */
package com.cynerix.goup.manager;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.cynerix.goup.activity.FirstTimeActivity;
import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.ble.commandhandler.CommandHandler;
import com.cynerix.goup.ble.commandhandler.DeleteDataHandler;
import com.cynerix.goup.ble.commandhandler.FindMeHandler;
import com.cynerix.goup.ble.commandhandler.GetAllDayHandler;
import com.cynerix.goup.ble.commandhandler.GetAllSettingsHandler;
import com.cynerix.goup.ble.commandhandler.GetRunHandler;
import com.cynerix.goup.ble.commandhandler.GetSettingsHandler;
import com.cynerix.goup.ble.commandhandler.GetSleepHandler;
import com.cynerix.goup.ble.commandhandler.LinkHandler;
import com.cynerix.goup.ble.commandhandler.SetSettingsHandler;
import com.cynerix.goup.ble.commandhandler.SetStrideHandler;
import com.cynerix.goup.ble.commandhandler.SetUsernameHandler;
import com.cynerix.goup.ble.commandhandler.UnlinkDataHandler;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.guoan.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import no.nordicsemi.android.log.LogSession;
import no.nordicsemi.android.log.Logger;
import no.nordicsemi.android.nrftoolbox.proximity.ProximityService;
import no.nordicsemi.android.nrftoolbox.scanner.DeviceListAdapter;
import no.nordicsemi.android.nrftoolbox.scanner.ExtendedBluetoothDevice;
import no.nordicsemi.android.nrftoolbox.scanner.ScannerFragment;
import no.nordicsemi.android.nrftoolbox.scanner.ScannerServiceParser;
import no.nordicsemi.android.nrftoolbox.utility.DebugLogger;

/**
 * Scan callbacks, the broadcast receiver and the posted Runnables all read and write the fields
 * below, so a change to one path can alter the others.
 */
public class DeviceManager
{
	public static final String TAG = "DeviceManager";
	public static final int VERSION = 157;

	/**
	 * RSSI given to bonded devices that were listed without a scan reading; it is far below
	 * anything a scan reports.
	 */
	static final int NO_RSSI = -1000;
	/**
	 * startScan stops the adapter scan after 5 s. discoverAll's separate 10 s timer is what tells
	 * the listener that discovery ended, so the radio scan stops about 5 s before that signal.
	 */
	private static final long SCAN_DURATION = 5000;

	private static final String	CUSTOM_UUID			= "custom_uuid";
	private static final String	PARAM_UUID			= "param_uuid";

	/**
	 * Passed to ExtendedBluetoothDevice to mark list entries as bonded; scanned entries get
	 * DEVICE_NOT_BONDED.
	 */
	private static final boolean		DEVICE_IS_BONDED	= true;
	
	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int STATE_OFF = 10;
	private static final int STATE_READY = 10;
	private static final int BLE_PROFILE_DISCONNECTED = 21;
	private static final int BLE_PROFILE_CONNECTED = 20;

	/**
	 * The find-me dialog on screen. showDialog builds one only while this is null, and the OK
	 * button sets it back to null, so repeated find-me ticks reuse one dialog.
	 */
	AlertDialog mDialog;



	private static DeviceManager	     instance = null;

	/**
	 * When true, the scan callback checks each advertisement for mUuid itself instead of the
	 * adapter filtering. startScan sets it before every scan.
	 */
	private boolean mIsCustomUUID;
	/**
	 * Service UUID that advertisements must carry to be accepted; setUp sets it to the normal
	 * communication service.
	 */
	private UUID mUuid;
	private Button mScanButton;
	private Button mConnectButton;

	
	private Context context            = null;
	
	private ScannerFragment.OnDeviceSelectedListener mListener;

	/**
	 * Receives every result. Each call site here checks it for null, so events that arrive while
	 * none is set are dropped.
	 */
	DeviceManagerListener listener;


	/**
	 * Address that connectDevice hands to ProximityService; onDeviceDisconnected clears it.
	 */
	public  String deviceToConnect     = null;

	/**
	 * Set only from the address in the connected-state broadcast, so it stays null from
	 * connectDevice until that broadcast arrives.
	 */
	public  BluetoothDevice connectedDevice     = null;


	public  BluetoothAdapter bluetoothAdapter;


	public  DeviceInfo deviceInfo         = null;

	/**
	 * The command whose reply frames handleData routes to a command handler. It goes back to
	 * NO_COMMAND as soon as that handler reports finished.
	 */
	private BLEService.Command currentCommand                     = BLEService.Command.NO_COMMAND;

	/**
	 * Last RSSI per address, used by addDevice to keep deviceList in order. Only discoverAll
	 * creates it, and scanning starts only from discoverAll, so it exists before any scan result
	 * arrives.
	 */
	Map<String, Integer> devRssiValues;
	public List<BluetoothDevice> deviceList;
	/**
	 * Holds the last frame taken from a BLE_VALUE_MSG on the normal read characteristic.
	 */
	byte[]                     comm_data   = new byte[20];


	private static final boolean		DEVICE_NOT_BONDED	= false;
	/**
	 * Used only to end a scan after SCAN_DURATION.
	 */
	private Handler mHandler = new Handler();
	private BluetoothAdapter	mBluetoothAdapter;
	/**
	 * Also read by closeDataLinkRunnable, which will not close the link while a scan runs.
	 */
	private boolean				mIsScanning = false;
	private DeviceListAdapter	mAdapter;

	/**
	 * Set by the connection callbacks. isConnected also requires a bound binder.
	 */
	private boolean mDeviceConnected = false;

	private TextView mDeviceNameView;
	private TextView mBatteryLevelView;
	private LogSession mLogSession;

	/**
	 * Set by closeDataLink. The next disconnected-state broadcast reports onDeviceUnlink only
	 * while it is set, then clears it.
	 */
	private boolean unlinkRequested = false;
	/**
	 * Non-null from onServiceConnected until onServiceDisconnected. Most senders skip their work
	 * while it is null, but getBatteryLevel and getDeviceInfo need it to be set.
	 */
	private ProximityService.ProximityBinder mBinder;

	/**
	 * Lazily created and synchronized so that concurrent first calls share one instance. The
	 * instance is unusable until setUp has given it a Context.
	 */
	public static synchronized DeviceManager getInstance()
	{
		if (instance == null)
		{
			instance = new DeviceManager();
		}

		return instance;
	}


	/**
	 * One handler per command, keyed by the enum ordinal. A command with no entry, such as
	 * NO_COMMAND, has its frames seen only by the notification handlers.
	 */
	private SparseArray<CommandHandler> commandHandlers;

	/**
	 * These handlers see every incoming frame, whatever command is pending.
	 */
	private List<CommandHandler> notificationCommandHandlers;

	/**
	 * Separate from handler so that stopNotification removes only the find-me repeat.
	 */
	private Handler notificationHandler = new Handler();

	/** The band the link was made with, handed over when closeDataLinkIfNeeded schedules the close. */
	private DeviceInfo linkedDeviceInfo;

	/**
	 * First posted two minutes after closeDataLinkIfNeeded, then re-polls every 10 s until the
	 * last touch is more than two minutes old and no scan runs. Example: touch 90 s ago, so it
	 * reposts; 10 s later the touch is still 90 s old if the user touched again, else 100 s, and
	 * so on until it passes 120 s and the unlink frame is sent.
	 */
	public Runnable closeDataLinkRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Date currentDate = new Date();
			// 2 * 60 * 1000 = 120000 ms of idle time.
			if (currentDate.getTime() - Session.getInstance()	.lastTouchTime.getTime() > (2 * 60 * 1000)
					&& mIsScanning == false)
			{
				// Close data link if last touch date was 2 minutes before.
				DeviceInfo activeDeviceInfo = Session.getInstance().deviceInfo;
				// The link closes only when linkedDeviceInfo names the same device as the
				// session's active device. If either is null or the IDs differ, the runnable ends
				// without rescheduling.
				if (linkedDeviceInfo != null && activeDeviceInfo != null
						&& linkedDeviceInfo.deviceID.equals(
								activeDeviceInfo.deviceID))
				{
					DLog.e(TAG, "closeDataLinkIfNeeded close now");

					// closeDataLink also sets unlinkRequested, so the disconnect that follows is
					// reported as an unlink.
					closeDataLink();
				}
			}
			else
			{
				DLog.e(TAG, "closeDataLinkIfNeeded fail check again in 10 secs "
						+ Session.getInstance()	.lastTouchTime);
				DLog.e(TAG,
						"closeDataLinkIfNeeded isScanning" + mIsScanning);
				// Reposts on the same handler. The receiver removes this Runnable on disconnection
				// and on service discovery, which ends the polling.
				handler.postDelayed(this, 10000);
			}
		}
	};

	private Date lastPacketTime;

	/**
	 * Fires 10 s after startSyncDataMonitor and then every 10 s. Each normal frame refreshes
	 * lastPacketTime, so a timeout is reported once more than 9 s pass without a frame. Example:
	 * the last frame came 4 s before a check, so it reposts; at the next check 14 s have passed,
	 * so onDeviceTimeout runs and polling stops.
	 */
	public Runnable checkSyncDataTimeoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Date currentDate = new Date();
			// Never null here, because the only outside post, in startSyncDataMonitor, sets
			// lastPacketTime first.
			long timeOut = currentDate.getTime() - lastPacketTime.getTime();
			DLog.e(TAG, "checkSyncDataTimeoutRunnable " + timeOut);

			if (timeOut > 9000)
			{
				if (listener != null)
				{
					listener.onDeviceTimeout();
				}
			}
			else
			{
				handler.postDelayed(this, 10000);
			}
		}
	};

	/**
	 * Posted for 10 s by discoverAll, and removed by stopDiscover and connectDevice.
	 * onDeviceDiscover(false, null) is the listener's end-of-discovery signal.
	 */
	public Runnable discoverTimeoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			stopScan();
			if (listener != null)
			{
				listener.onDeviceDiscover(false, null);
			}
		}
	};

	/**
	 * Posted for 30 s by connectDevice. Only a disconnected-state or services-discovered broadcast
	 * cancels it; the connected state alone does not. When it fires it only notifies the listener.
	 */
	public Runnable connectTimeoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (listener != null)
			{
				DLog.e(TAG, "connectTimeout");
				listener.onDeviceConnect(false, null);
			}
		}
	};


	/**
	 * Consumes message 6 and hands every other message to the default Handler.
	 */
	public Handler deviceListHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 6:
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	};

	/**
	 * Runs every posted Runnable of this class and also handles BLE messages by their what code,
	 * which the case comments name.
	 */
	public Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1: // BLE_MESSAGES.BLE_CONNECT_MSG:
					DLog.e(TAG, "BLE_CONNECT_MSG");
					break;
				case 2: // BLE_MESSAGES.BLE_DISCONNECT_MSG:
					DLog.e(TAG, "BLE_DISCONNECT_MSG(A)");
					disconnectCurrentDevice();
					if (listener != null)
					{
						DLog.e(TAG, "BLE_DISCONNECT_MSG(B)");
						listener.onDeviceDisconnected();
					}
					break;
				case 7: // BLE_MESSAGES.BLE_PAIR_ERROR:
					DLog.e(TAG, "BLE_PAIR_ERROR(A)");
					if (listener != null)
					{
						listener.onDevicePairError();
					}
					// falls through
				case 3: // BLE_MESSAGES.BLE_READY_MSG:
					DLog.e(TAG, "BLE_READY_MSG");
					Bundle bundle = msg.getData();
					BluetoothDevice thisdevice = bundle.getParcelable(
							BluetoothDevice.EXTRA_DEVICE);

					break;
				// The value message names its characteristic by UUID string, compared
				// case-insensitively against the service's constants.
				case 4: // BLE_MESSAGES.BLE_VALUE_MSG:
					DLog.e(TAG, "BLE_VALUE_MSG(A)");

					Bundle vala = msg.getData();
					String uuidval = vala.getString("com.cynerix.ble.BLEService.uuidval");
					if (uuidval != null)
					{
						if (uuidval.equalsIgnoreCase(BLEService.BATT_CHAR_UUID.toString()))
						{
							byte[] outval = vala.getByteArray("com.cynerix.ble.BLEService.battval");
							// The first byte of the value is passed on as the battery level; an
							// empty array is ignored.
							if ((outval.length > 0) && (listener != null))
							{
								listener.onBatteryLevelUpdate(outval[0]);
							}
						}
						else if (uuidval.equalsIgnoreCase(
								BLEService.ALERT_LEVEL_CHAR_UUID.toString()))
						{
							// User alert Service here
						}
						else if (uuidval.equalsIgnoreCase(
								BLEService.NORMAL_READ_CHAR_UUID.toString()))
						{
							// Normal read frames go through the same handleData path as broadcast
							// frames, and the refreshed lastPacketTime keeps the sync timer from
							// firing.
							comm_data = vala.getByteArray(
									"com.cynerix.ble.BLEService.normcomm");

							handleData(comm_data);

							lastPacketTime = new Date();
						}
						else
						{
							DLog.e(TAG, "BLE_VALUE_MSG(H)");
						}
					}
					
					break;
				case 5: // BLE_MESSAGES.BLE_WRITE_MSG:
					DLog.e(TAG, "BLE_WRITE_MSG");
					break;
				case 6: // GATT_DEVICE_FOUND_MSG
				{
					DLog.e(TAG, "GATT_DEVICE_FOUND_MSG isMainThread" + AndUtils.isMainThread());
					DLog.e(TAG,"GATT_DEVICE_FOUND_MSG");

					break;
				}// End of case GATT_DEVICE_FOUND_MSG

				default:
					DLog.e(TAG,"default");
					super.handleMessage(msg);
			}
		}
	};

	/**
	 * Counters for run_ic_sync; neither is reset when it stops.
	 */
	int	                       retry_count = 0;
	int	                       retry_times = 0;
	private Handler sync_handler = new Handler();

	/**
	 * Ticks once a second. Every 33rd tick resets retry_count and adds one to retry_times, and the
	 * tick that makes retry_times 3 stops reposting. Example: ticks 33 and 66 give retry_times 1
	 * and 2, and tick 99 stops. A later post would stop after 33 ticks, since retry_times stays at
	 * 3.
	 */
	Runnable         run_ic_sync = new Runnable()
	{
		@Override
		public void run()
		{
			retry_count++;

			if (retry_count > 32)
			{
				retry_count = 0;
				retry_times++;
				if (retry_times > 2)
				{
					// failed to sync
					return;

				}
			}

			sync_handler.postDelayed(this, 1000);
		}
	};

	// Bond and adapter state callback
	public BroadcastReceiver deviceStateListener = new BroadcastReceiver()
	{
		@Override public void onReceive(Context context,
				Intent intent)
		{
			String action = intent.getAction();

			if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
			{
				BluetoothDevice device = intent.getParcelableExtra(
						BluetoothDevice.EXTRA_DEVICE);
				final int state = intent	.getIntExtra(
						BluetoothDevice.EXTRA_BOND_STATE,
						-1);
				DLog.e(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED");
			}

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
				final int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, -1);

				DLog.e(TAG,
						"BluetoothAdapter.ACTION_STATE_CHANGED" + "state is"
								+ state);
			}
		}
	};

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback()
	{
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord)
		{
			if (device != null)
			{

				updateScannedDevice(device, rssi);
				if (mIsCustomUUID)
				{
					final ScannerServiceParser parser = ScannerServiceParser.getParser();
					try
					{
						parser.decodeDeviceAdvData(scanRecord, mUuid);

						if (parser.isValidSensor())
						{
							addScannedDevice(device, rssi, DEVICE_NOT_BONDED);
							addDevice(device, rssi);
						}
					}
					catch (final Exception e)
					{
						DebugLogger.e(TAG, "Invalid data in Advertisement packet "
										+ e.toString());
					}
				}
				else
				{
					addScannedDevice(device, rssi, DEVICE_NOT_BONDED);
					addDevice(device, rssi);
				}
			}
		}
	};

	public void setListener(DeviceManagerListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Both the connected flag and a bound binder are needed. After onDeviceDisconnected the binder
	 * may stay set, but the flag is already false.
	 */
	public boolean isConnected()
	{
		DLog.e(TAG, "isConnected:" + mDeviceConnected);
		return mDeviceConnected && mBinder != null;
	}

	/**
	 * Refreshes the public bluetoothAdapter field on each call; needs the Context from setUp.
	 */
	public Set<BluetoothDevice> getBondedDevices()
	{
		final BluetoothManager manager = (BluetoothManager) context.getSystemService(
				Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = manager.getAdapter();
		return bluetoothAdapter.getBondedDevices();
	}

	public List<BluetoothDevice> getDeviceList()
	{
		return deviceList;
	}

	/**
	 * Replaces the RSSI map and device list before scanning, so every band heard again is reported
	 * as newly discovered. Two calls without stopDiscover in between post the timeout twice.
	 */
	public void discoverAll()
	{
		handler.postDelayed(discoverTimeoutRunnable, 10000);
		DLog.e(TAG, "discoverAll(A)");
		devRssiValues = new HashMap<String, Integer>();
		deviceList = new ArrayList<BluetoothDevice>();

		for (BluetoothDevice device : deviceList)
		{
			if (listener != null)
			{
				DLog.e(TAG, "discoverAll(C)");
				listener.onDeviceDiscover(true, device);
			}

		}

		startScan();
	}

	/**
	 * Removing the timer first means an explicit stop is not followed by onDeviceDiscover(false,
	 * null).
	 */
	public void stopDiscover()
	{
		handler.removeCallbacks(discoverTimeoutRunnable);
		stopScan();
	}

	/**
	 * Three outcomes. Already connected to this address: it reports success and returns true.
	 * Connected to another band: it asks the service to disconnect and returns false without
	 * connecting to the new one. Not connected: it starts the service for this address, arms the
	 * 30 s timer and returns true, with the real result coming later through broadcasts.
	 */
	public boolean connectDevice(BluetoothDevice device)
	{
		boolean isConnected = true;
		DLog.e(TAG, "connectDevice(A)");

		if (isConnected())
		{
			DLog.e(TAG, "connectDevice(B)");

			// Addresses are compared rather than objects, so a new BluetoothDevice for the same
			// band counts as the same device.
			if (connectedDevice.getAddress().equals(device.getAddress()))
			{
				DLog.e(TAG, "connectDevice(C)");

				if (listener != null)
				{
					listener.onDeviceConnect(true, device);
				}
			}
			else
			{
				DLog.e(TAG, "connectDevice(D)");
				
				getInstance().disconnectCurrentDevice();
				isConnected = false;

			}
		}
		else
		{
			deviceToConnect = device.getAddress();
			connectedDevice = null;

			// Clearing both timers first leaves exactly one pending connection timeout and stops
			// discovery from reporting its end during the connection attempt.
			handler.removeCallbacks(discoverTimeoutRunnable);
			handler.removeCallbacks(connectTimeoutRunnable);
			handler.postDelayed(connectTimeoutRunnable, 30000);

			bindService(deviceToConnect);

		}
		return isConnected;
	}

	/**
	 * Only asks the service to drop the link, and does nothing while unbound. Unbinding and
	 * clearing state wait for the disconnected-state broadcast.
	 */
	public void disconnectCurrentDevice()
	{
		if (mBinder != null)
		{
			mBinder.disconnect();
			return;
		}

	}

	public void startBleService()
	{
	}

	/**
	 * The service is started as well as bound so it keeps running past the binding. Flag 0 means
	 * the bind only attaches to the service that startService created. Without a log session, no
	 * log URI extra is added.
	 */
	private void bindService(String address)
	{
		mLogSession = Logger.newSession(context.getApplicationContext(), context.getString(
				R.string.proximity_feature_title), address, address);
		final Intent bindIntent = new Intent(context, ProximityService.class);
		bindIntent.putExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_DEVICE_ADDRESS", address);
		if (mLogSession != null)
		{
			bindIntent.putExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_LOG_URI",
					mLogSession.getSessionUri());
		}
		context.startService(bindIntent);
		context.bindService(bindIntent, mServiceConnection, 0);
	}
	
	private void unbindService()
	{
		if (mBinder != null)
		{
			context.unbindService(mServiceConnection);
		}
	}

	// Makes command current with a fresh handler, restarts the timeout poll and writes the frame.
	private void sendCommand(byte[] data, BLEService.Command command)
	{
		currentCommand = command;
		// reset drops anything left over from an earlier reply to the same command.
		CommandHandler commandHandler = commandHandlers.get(command.ordinal());
		if (commandHandler != null)
			commandHandler.reset();
		// The timer starts even when no binder is bound, so in that case the listener gets
		// onDeviceTimeout about 10 s later.
		startSyncDataMonitor();
		if (mBinder != null)
			mBinder.sendTelephone(data);
	}

	public void stopBleService()
	{
	}

	/**
	 * Completion of the LINK reply stops the sync timer and calls onDeviceLink with
	 * connectedDevice.
	 */
	public void makeDataLink()
	{
		sendCommand(BLECommand.Link_Command_Write, BLEService.Command.LINK);
		DLog.e(TAG, "makeDataLink(B)");

	}

	/**
	 * The unlink frame makes the band drop the link, so the UNLINK handler's completion only logs.
	 * Success is reported from the disconnected-state broadcast, via unlinkRequested.
	 */
	public void closeDataLink()
	{
		DLog.e(TAG, "closeDataLink(A)");
		sendCommand(BLECommand.End_Connect_BLE_Write,
				BLEService.Command.UNLINK);
		DLog.e(TAG, "closeDataLink(B)");
		unlinkRequested = true;
		

	}

	/**
	 * Acts only with a signed-in user and a session device that is not SMART_GEAR. Each call
	 * removes the pending close and restarts the two-minute countdown, remembering which device it
	 * was armed for.
	 */
	public void closeDataLinkIfNeeded()
	{
		User user = Session.getInstance().user;

		DLog.e(TAG, "closeDataLinkIfNeeded(A)");
		if (user != null)
		{
			DLog.e(TAG, "closeDataLinkIfNeeded(B)");
			DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
			if (deviceInfo != null && deviceInfo.getDeviceType()
					!= DeviceInfo.DeviceType.SMART_GEAR)
			{
				DLog.e(TAG, "closeDataLinkIfNeeded(C)");
				handler.removeCallbacks(closeDataLinkRunnable);
				linkedDeviceInfo = deviceInfo;
				// wait 2 minutes
				handler.postDelayed(closeDataLinkRunnable, 2 * 60 * 1000);
			}
		}
	}

	/**
	 * The GET_SETTINGS reply chains into setSettings(0), so the full round trip ends with
	 * onSettingsSync.
	 */
	public void syncSettings()
	{

		sendCommand(BLECommand.Get_Setting_Write, BLEService.Command.GET_SETTINGS);
	}

	
	/**
	 * Builds a 20-byte frame: four ASCII tag bytes, the walk stride at byte 4 and the run stride
	 * at byte 5 (low 8 bits each), and zeros after. Example: walk 70 and run 300 give bytes 70 and
	 * 300 & 0xFF = 44. With no calibration, the frame is still sent with both strides 0.
	 */
	public void syncCalibration()
	{
		byte[] iCtoSgCalibration = new byte[20];

		iCtoSgCalibration[0] = (byte) 'R';
		iCtoSgCalibration[1] = (byte) 'E';
		iCtoSgCalibration[2] = (byte) 'G';
		iCtoSgCalibration[3] = (byte) 'U';

		Calibration calibration = Session.getInstance().calibration;

		if (calibration != null)
		{
			DLog.e(TAG,
					"calibration walk stride:" + Session.getInstance().calibration.walkStride
							+ ", run stride:" + Session.getInstance().calibration.runStride);

			int walk_stride = calibration.walkStride;
			int run_stride = calibration.runStride;
			iCtoSgCalibration[4] = (byte) (walk_stride & 0xFF);
			iCtoSgCalibration[5] = (byte) (run_stride & 0xFF);
			DLog.e(TAG, "b4 : " + iCtoSgCalibration[4] + ", b5 : "
					+ iCtoSgCalibration[5]);
		}

		sendCommand(iCtoSgCalibration, BLEService.Command.SET_STRIDE);
		
	}

	public void syncCalories()
	{
		

	}

	/**
	 * Builds a frame with the tag in bytes 0–3, up to 15 name bytes from byte 4, and the byte
	 * count in byte 19. The name is cut to 15 characters and then to 15 encoded bytes. Example:
	 * "Anna", at one byte per character, fills bytes 4–7 and byte 19 = 4. firstName must not be
	 * null. With no user, the listener gets onUsernameSync(false) and nothing is sent.
	 */
	public void syncUsername()
	{
	
		User activeUser = Session.getInstance().user;
		if (activeUser != null)
		{
			byte[] iCtoSgUsername = new byte[20];

			iCtoSgUsername[0] = (byte) 'N';
			iCtoSgUsername[1] = (byte) 'A';
			iCtoSgUsername[2] = (byte) 'M';
			iCtoSgUsername[3] = (byte) 'E';

			String username = activeUser.firstName;
			int stringLength = username.length();

			stringLength = Math.min(stringLength, 15);
			byte[] nameBytes = AndUtils.bytesFromString(username.substring(0, stringLength),
					32);
			int userlen = Math.min(nameBytes.length, 15);
			System.arraycopy(nameBytes, 0, iCtoSgUsername, 4, userlen);
			iCtoSgUsername[19] = (byte) userlen;

			sendCommand(iCtoSgUsername, BLEService.Command.SET_USERNAME);
			DLog.e(TAG, AndUtils.stringFromBytes(iCtoSgUsername));

		}
		else
		{
			if (listener != null)
			{
				listener.onUsernameSync(false);
			}
		}
	}

	/**
	 * Starts the chain in handleData: the day reply leads to getSleep, the sleep reply to getRun,
	 * and the run reply ends in onDataSync.
	 */
	public void syncData()
	{

		sendCommand(BLECommand.Get_All_Daily_Data_Write, BLEService.Command.GET_ALL_DAY);
	}
	
	public void getSleep()
	{
		sendCommand(BLECommand.Get_All_Sleep_Data_Write, BLEService.Command.GET_ALL_SLEEP);
	}
	
	public void getRun()
	{
		sendCommand(BLECommand.Get_All_Run_Data_Write, BLEService.Command.GET_ALL_RUN);
	}

	/**
	 * Needs a bound binder. The reading comes back through the battery-level broadcast and
	 * onBatteryValueReceived.
	 */
	public void getBatteryLevel()
	{
		DLog.e(TAG, "getBatteryLevel(A)");
		mBinder.readBatteryLevel();
		DLog.e(TAG, "getBatteryLevel(B)");
	}

	/**
	 * Session.toBle supplies the frame. One shorter than 20 bytes is reported as a failure and
	 * never sent.
	 */
	public void setSettings(int index)
	{
		byte[] sgSetting = Session.getInstance().toBle(index);

		if (sgSetting.length >= 20)
		{
			DLog.e(TAG, "setSettings:" + AndUtils.stringFromBytes(sgSetting));
			sendCommand(sgSetting, BLEService.Command.SET_SETTINGS);
		}
		else
		{
			if (listener != null)
			{
				listener.onSettingsSync(false);
			}
		}
	}

	/**
	 * Upper-cases the name and encodes it as US-ASCII, where Java replaces unmappable characters
	 * with '?'. The bytes are split into 20-byte packets with 0xB5 and the length at the start and
	 * 0xB4 in the last slot. Each packet goes straight to the binder, without a command or timer.
	 */
	public void sendTelephoneOld(String name)
	{
		DLog.e(TAG, "sendTelephone(A)");
		if (mBinder != null)
		{
			DLog.e(TAG, "sendTelephone(B)");
			try
			{
				DLog.e(TAG, "sendTelephone(C)");
				byte[] nameBytes = name.toUpperCase().getBytes("US-ASCII");
				// Two header bytes plus one closing byte. Example: 5 name bytes make dataSize 8,
				// which is one packet. 18 bytes make 21, which is two packets, the second all
				// zeros up to the closing byte.
				int dataSize = nameBytes.length + 3;
				int noOfPackets = dataSize / 20;

				if (dataSize % 20 != 0)
				{
					noOfPackets++;
				}

				for (int i = 0, byteIndex = 0; i < noOfPackets; i++)
				{
					List<Byte> data = new ArrayList<Byte>();

					for (int j = 0; j < 20; j++)
					{
						if (i == 0 && j == 0)
						{

							data.add((byte) 0xB5);
							data.add((byte) (nameBytes.length & 0xFF));
							// Skips a slot because the length byte already took position 1, so the
							// first packet carries at most 18 payload bytes.
							j++;
						}
						else
						{
							if (byteIndex < nameBytes.length)
							{
								data.add(nameBytes[byteIndex++]);
							}
							else
							{
								// Slot 19 gets the closing byte only once the payload is used up.
								// A packet still carrying payload at slot 19 puts a payload byte
								// there.
								if (j < 19)
								{
									data.add((byte) 0x00);
								}
								else
								{
									data.add((byte) 0xB4);
								}
							}
						}
					}
					byte[] result = AndUtils.toByteArray(data);
					mBinder.sendTelephone(result);
				}
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same packet layout as sendTelephoneOld, but with 0xA5 leading and 0xA4 closing. The length
	 * byte keeps only the low 8 bits, so 300 bytes would be sent as 44.
	 */
	public void sendMessageOld(String message)
	{
		try
		{
			if (mBinder != null)
			{
				byte[] nameBytes = message.toUpperCase().getBytes("US-ASCII");
				int dataSize = nameBytes.length + 3;
				int noOfPackets = dataSize / 20;

				if (dataSize % 20 != 0)
				{
					noOfPackets++;
				}

				for (int i = 0, byteIndex = 0; i < noOfPackets; i++)
				{
					List<Byte> data = new ArrayList<Byte>();

					for (int j = 0; j < 20; j++)
					{
						if (i == 0 && j == 0)
						{
							data.add((byte) 0xA5);
							data.add((byte) (nameBytes.length & 0xFF));
							j++;
						}
						else
						{
							if (byteIndex < nameBytes.length)
							{
								data.add(nameBytes[byteIndex++]);
							}
							else
							{
								if (j < 19)
								{
									data.add((byte) 0x00);
								}
								else
								{
									data.add((byte) 0xA4);
								}
							}
						}
					}
					byte[] result = AndUtils.toByteArray(data);
					mBinder.sendTelephone(result);
				}
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

	}


	/**
	 * Same 0xB5/0xB4 packet layout as sendTelephoneOld, but the text is encoded by
	 * AndUtils.bytesFromString without upper-casing. A null name or an unbound service sends
	 * nothing.
	 */
	public void sendTelephone(String name)
	{
		DLog.e(TAG, "sendTelephone(A)");
		if (mBinder != null && name != null)
		{
			DLog.e(TAG, "sendTelephone(B)");
			
			byte[] utf8Bytes = AndUtils.bytesFromString(name, 32);
			int dataSize = utf8Bytes.length + 3;
			int noOfPackets = dataSize / 20;

			if (dataSize % 20 != 0)
			{
				noOfPackets++;
			}

			for (int i = 0, byteIndex = 0; i < noOfPackets; i++)
			{
				List<Byte> data = new ArrayList<Byte>();

				for (int j = 0; j < 20; j++)
				{
					if (i == 0 && j == 0)
					{
						data.add((byte) 0xB5);
						data.add((byte) (utf8Bytes.length & 0xFF));
						j++;
					}
					else
					{
						if (byteIndex < utf8Bytes.length)
						{
							data.add(utf8Bytes[byteIndex++]);
						}
						else
						{
							if (j < 19)
							{
								data.add((byte) 0x00);
							}
							else
							{
								data.add((byte) 0xB4);
							}
						}
					}
				}
				
				byte[] result = AndUtils.toByteArray(data);

				DLog.e(TAG, "data:" + i + ":" + AndUtils.stringFromBytes(result));
				mBinder.sendTelephone(result);
			}
		}
	}

	/**
	 * Joins title, a ':' byte and message into one payload and sends it in the 0xA5/0xA4 layout.
	 * Example: "Bob" and "Hi" at one byte each give 6 payload bytes, dataSize 9, one packet. Only
	 * message is checked for null, so title must be non-null.
	 */
	public void sendMessage(String title, String message)
	{
		if (mBinder != null && message != null)
		{
			byte[] byteTitle = AndUtils.bytesFromString(title, 32);
			byte[] byteMessage = AndUtils.bytesFromString(message, 32);
			
			byte[] utf8Bytes = new byte[byteTitle.length + byteMessage.length + 1];
			System.arraycopy(byteTitle, 0, utf8Bytes, 0, byteTitle.length);
			utf8Bytes[byteTitle.length] = ':';
			System.arraycopy(byteMessage, 0, utf8Bytes, byteTitle.length + 1, byteMessage.length);
			
			int dataSize = utf8Bytes.length + 3;
			int noOfPackets = dataSize / 20;

			if (dataSize % 20 != 0)
			{
				noOfPackets++;
			}

			for (int i = 0, byteIndex = 0; i < noOfPackets; i++)
			{
				List<Byte> data = new ArrayList<Byte>();

				for (int j = 0; j < 20; j++)
				{
					if (i == 0 && j == 0)
					{

						data.add((byte) 0xA5);
						data.add((byte) (utf8Bytes.length & 0xFF));
						j++;
					}
					else
					{
						if (byteIndex < utf8Bytes.length)
						{
							data.add(utf8Bytes[byteIndex++]);
						}
						else
						{
							if (j < 19)
							{
								data.add((byte) 0x00);
							}
							else
							{
								data.add((byte) 0xA4);
							}
						}
					}
				}
				
				byte[] result = AndUtils.toByteArray(data);

				DLog.e(TAG, "data:" + i + ":" + AndUtils.stringFromBytes(result));
				mBinder.sendTelephone(result);
			}
		}
	}
	
	/**
	 * A single 20-byte frame: 0xD5, the code, the temperature, 16 zeros and 0xD4. Both values keep
	 * only their low 8 bits, so -5 is sent as 0xFB.
	 */
	public void sendWeather(int weatherCode, int temperature)
	{
		if (mBinder != null)
		{
			List<Byte> data = new ArrayList<Byte>();
			data.add((byte) 0xD5);
			data.add((byte) weatherCode);
			data.add((byte) temperature);
			for (int i = 0; i < 16; i++)
			{
				data.add((byte) 0x00);
			}
			data.add((byte) 0xD4);
			byte[] result = AndUtils.toByteArray(data);
			mBinder.sendTelephone(result);
		}
	}

	/**
	 * Sends the same request bytes as syncSettings, but under GET_ALL_SETTINGS, so completion
	 * calls onAllSettingsGet instead of chaining into setSettings.
	 */
	public void getAllSettings()
	{
		sendCommand(BLECommand.Get_Setting_Write, BLEService.Command.GET_ALL_SETTINGS);
	}

	public void clearDeviceData()
	{
		sendCommand(BLECommand.Delete_All_Data_Write, BLEService.Command.DELETE_DATA);
	}

	/**
	 * Removing the pending check first keeps a single poll running, and resetting lastPacketTime
	 * gives the band a full window before the first check.
	 */
	public void startSyncDataMonitor()
	{
		stopSyncDataMonitor();
		lastPacketTime = new Date();
		handler.postDelayed(checkSyncDataTimeoutRunnable, 10000);
	}
	public void stopSyncDataMonitor()
	{
		handler.removeCallbacks(checkSyncDataTimeoutRunnable);
	}


	/**
	 * Returns false when the device has no Bluetooth adapter.
	 */
	public boolean isBluetoothEnabled()
	{
		final BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter != null)
		{
			return mBluetoothAdapter.isEnabled();
		}
		return false;
	}
	
	public boolean isDeviceConnected(BluetoothDevice device)
	{
		boolean connected = false;
		if (mBinder != null)
		{
			connected = mBinder.isConnected(device);
		}

		return connected;
	}
	

	/**
	 * Notification handlers see the frame first, whatever command is pending, and then only the
	 * current command's handler gets it. On completion, the handler is reset and currentCommand
	 * cleared before the switch, so a chained send inside the switch (getSleep, getRun,
	 * setSettings) sets the next command without being overwritten.
	 */
	private void handleData(byte[] data)
	{
		String text = AndUtils.stringFromBytes(data);

		for (CommandHandler handler : notificationCommandHandlers)
		{
			handler.handleData(data, text);
		}
		
		if (currentCommand != null)
		{
			CommandHandler handler = commandHandlers.get(currentCommand.ordinal());

			if (handler != null)
			{
				handler.handleData(data, text);

				if (handler.finished)
				{
					BLEService.Command finishedCmd = currentCommand;
					handler.reset();
					currentCommand = BLEService.Command.NO_COMMAND;

					switch (finishedCmd)
					{
						case LINK:
							if (listener != null)
							{
								stopSyncDataMonitor();
								listener.onDeviceLink(true, connectedDevice);
							}
							break;
						case UNLINK:
						{
							DLog.e(TAG,"Not possible on android cause the command cause link loss");
							break;
						}
						// The last step of the data sync. lastSyncDate is stamped and saved only
						// when both a user and settings exist, and the listener is told either
						// way.
						case GET_ALL_RUN:
						{
							Settings settings = Session.getInstance().settings;
							User wUser = Session.getInstance().user;
							if (wUser != null && settings != null)
							{

								settings.lastSyncDate = new Date();

									SettingsManager.getInstance().save(settings, wUser);

							}
							if (listener != null)
							{
								stopSyncDataMonitor();
								listener.onDataSync(true);
							}
							break;
						}
						// Chains to sleep data. sendCommand restarts the sync timer, so the chain
						// is timed as one run.
						case GET_ALL_DAY:
						{
							DLog.e(TAG,"GET_ALL_DAY");
							getSleep();
							break;
						}
						case GET_ALL_SLEEP:
						{
							DLog.e(TAG,"GET_ALL_SLEEP");
							getRun();
							break;
						}
						case SET_SETTINGS:
						{
							if (listener != null)
							{
								stopSyncDataMonitor();
								listener.onSettingsSync(true);
							}

							break;
						}
						// Fetching settings leads straight into writing settings at index 0. The
						// outcome reaches the listener through the SET_SETTINGS case.
						case GET_SETTINGS:
							setSettings(0);
							break;
						case SET_STRIDE:
							if (listener != null)
							{
								stopSyncDataMonitor();
								listener.onCalibrationSync(true);
							}
							break;
						case GET_ALL_SETTINGS:
							if (listener != null)
							{
								listener.onAllSettingsGet(true);
							}
							break;
						case DELETE_DATA:
							if (listener != null)
							{
								listener.onDataDelete(true);
							}
							break;
						case SET_USERNAME:
						{
							DLog.e(TAG,"SET_USERNAME(A)");
							if (listener != null)
							{
								DLog.e(TAG,"SET_USERNAME(B)");
								listener.onUsernameSync(true);
							}
							break;
						}
						default:
							// No action
							break;
					}
				}
			}
		}
		
		
	}

	/**
	 * Passes the raw frame and the current device to the listener without parsing; the bike and
	 * shoe handlers below do the same.
	 */
	private void handleHRMData(byte[] data)
	{
		if (listener != null)
		{
			listener.onUpdateHRM(true, connectedDevice, data);
		}
	}
	
	private void handleBIKEData(byte[] data)
	{
		if (listener != null)
		{
			listener.onUpdateBIKE(true, connectedDevice, data);
		}
	}
	
	private void handleSHOESData(byte[] data)
	{
		if (listener != null)
		{
			listener.onUpdateSHOES(true, connectedDevice, data);
		}
	}

	private void handleBleVersionData(String title)
	{
		DLog.e(TAG, "handleBleVersionData");
		if (listener != null)
		{
			listener.onBleVersionUpdate(title);
		}
	}
	
	/**
	 * showAlert and stopAlert do nothing while no service is bound.
	 */
	public void showAlert()
	{
		if (mBinder != null)
		{
			mBinder.showAlert();
		}
	}
	public void stopAlert()
	{
		if (mBinder != null)
		{
			mBinder.stopAlert();
		}
	}
	

	/**
	 * Starts scanning for BLE devices
	 */
	
	private void startScan()
	{
		// Scanning here is unfiltered at the adapter; the callback matches mUuid in the
		// advertisement data itself.
		mIsCustomUUID = true;
		if (mIsCustomUUID)
		{
			mBluetoothAdapter.startLeScan(mLEScanCallback);
		}
		else
		{
			final UUID[] uuids = new UUID[] { mUuid };
			mBluetoothAdapter.startLeScan(uuids, mLEScanCallback);
		}

		// Scanning will automatically stop after SCAN_DURATION ms. Run a handler.
		mIsScanning = true;
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (mIsScanning)
				{
					stopScan();
				}
			}
		}, SCAN_DURATION);
	}

	/**
	 * Stops scanning for BLE devices
	 */

	private void stopScan()
	{
		// The flag makes repeated stops harmless, and discoverTimeoutRunnable depends on that
		// after the 5 s auto-stop.
		if (mIsScanning)
		{
			mBluetoothAdapter.stopLeScan(mLEScanCallback);
			mIsScanning = false;
		}
	}

	/**
	 * Adds all devices bonded to this device to the adapter and to the device list.
	 */
	private void addBondedDevices()
	{
		final Set<BluetoothDevice> bondedDevices = this.mBluetoothAdapter.getBondedDevices();
		for (final BluetoothDevice device : bondedDevices)
		{
			this.mAdapter.addBondedDevice(new ExtendedBluetoothDevice(device, NO_RSSI, DEVICE_IS_BONDED));
			deviceList.add(device);
		}
	}

	
	/**
	 * Posted so the list adapter is changed only on handler's thread.
	 */
	private void addScannedDevice(final BluetoothDevice device, final int rssi, final boolean isBonded)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				mAdapter.addOrUpdateDevice(new ExtendedBluetoothDevice(device, rssi, isBonded));
			}
		});
	}

	
	private void updateScannedDevice(final BluetoothDevice device, final int rssi)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				mAdapter.updateRssiOfBondedDevice(device.getAddress(), rssi);
			}
		});
	}

	
	/**
	 * Stores the RSSI on every sighting, but only a new address is inserted and reported. It goes
	 * before the first listed device with weaker RSSI. Example: listed values -40, -60 and -80
	 * with a new -70 stop at -80, giving -40, -60, -70, -80. Equal RSSI goes after existing
	 * entries, and a repeat sighting does not reorder the list.
	 */
	private void addDevice(BluetoothDevice device, int rssi)
	{
		boolean deviceFound = false;

		for (BluetoothDevice listDev : deviceList)
		{
			if (listDev.getAddress().equals(device.getAddress()))
			{
				deviceFound = true;
				break;
			}
		}

		devRssiValues.put(device.getAddress(), Integer.valueOf(rssi));
		if (!deviceFound)
		{
			DLog.e(TAG,"addr" + device.getAddress() + " rssi:" + rssi);
			int index = 0;

			// keep the list sorted by descending RSSI
			for (BluetoothDevice listDev : deviceList)
			{
				// Devices added here always have a map entry, since the put comes before the
				// insert.
				int listRssi = devRssiValues.get(listDev.getAddress());
				if (rssi > listRssi)
				{
					break;
				}
				DLog.e(TAG,"index:" + index + "(B) addr" + device.getAddress() + " rssi:"
						+ rssi);
				index++;
			}
			DLog.e(TAG,"index:" + index);
			deviceList.add(index, device);

			if (listener != null)
			{
				listener.onDeviceDiscover(true, device);

			}
		}
	}

	/**
	 * The flag is set at once. The address is saved to preferences later on handler's thread,
	 * where connectedDevice has already been set by the receiver.
	 */
	public void onDeviceConnected()
	{
		mDeviceConnected = true;

		DLog.e(TAG, "onDeviceConnected");
		handler.post(new Runnable()
		{
			public void run()
			{
				if (connectedDevice != null)
				{
					setDeviceAddress(connectedDevice.getAddress());
				}
				
				DLog.e(TAG, "onDeviceConnected");
			}
		});

	}

	/**
	 * Unbinds and clears the connection fields. If unbindService throws because nothing is bound,
	 * the steps after it are skipped and the fields keep their values. Unbinding does not trigger
	 * onServiceDisconnected, so mBinder may stay set, and isConnected relies on the cleared flag
	 * instead.
	 */
	public void onDeviceDisconnected()
	{
		DLog.e(TAG, "onDeviceDisconnected");
		mDeviceConnected = false;
		handler.post(new Runnable()
		{
			public void run()
			{
				DLog.e(TAG, "onDeviceDisconnected");

			}
		});

		try
		{
			Logger.v(mLogSession, "Unbinding from the service...");
			context.unbindService(mServiceConnection);
			Logger.i(mLogSession, "Activity unbinded from the service");
			onServiceUnbinded();
			mLogSession = null;
			deviceToConnect = null;
			connectedDevice = null;
		}
		catch (final IllegalArgumentException e)
		{
			// not bound to the service, ignored
		}
	}

	/**
	 * Only clears the connected flag; the listener is not told.
	 */
	public void onLinklossOccur()
	{
		mDeviceConnected = false;

		DLog.e(TAG, "onLinklossOccur");
		handler.post(new Runnable()
		{
			public void run()
			{
				

			}
		});
	}

	public void onBondingRequired()
	{
		DLog.e(TAG, "onBondingRequired");
	}

	public void onBonded()
	{
		DLog.e(TAG, "onBonded");
	}

	public void onDeviceNotSupported()
	{
		DLog.e(TAG, "onDeviceNotSupported");
	}

	/**
	 * The listener hears of discovery before any rebind. If no binder is held, a bind with flag 0
	 * reattaches to the running service without starting a new one.
	 */
	public void onServiceDiscovered()
	{
		DLog.e(TAG, "onServiceDiscovered(A)");

		if (listener != null)
		{
			listener.onServiceDiscover(true);

			DLog.e(TAG, "onServiceDiscovered(B)");
		}

		if (mBinder == null)
		{
			DLog.e(TAG, "onServiceDiscovered(C)");
			final Intent bindIntent = new Intent(context, ProximityService.class);
			context.bindService(bindIntent, mServiceConnection, 0);
		}

	}


	/**
	 * Reported on handler's thread; the receiver passes only values above zero.
	 */
	public void onBatteryValueReceived(final int value)
	{
		handler.post(new Runnable()
		{
			public void run()
			{

				DLog.e(TAG, "onBatteryValueReceived(A):" + value);
				if (listener != null)
				{
					DLog.e(TAG, "onBatteryValueReceived(A):" + value);

					listener.onBatteryLevelUpdate(value);

				}
			}
		});

	}

	

	/**
	 * Value 2 starts the repeating find-me alert, and any other value stops it, including the -1
	 * the receiver passes when the extra is missing.
	 */
	public void onAlertValueReceived(final int value)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				DLog.e(TAG, "onAlertValueReceived:" + value);
				if (value == 2)
				{
					startNotification();
				}
				else
				{
					stopNotification();
				}

			}
		});
	}

	

	/**
	 * Only clears the connected flag and logs; the listener is not told of the error.
	 */
	public void onError(String message, int errorCode)
	{
		mDeviceConnected = false;

		DLog.e(TAG, "onError");
		
		DebugLogger.e(TAG, "Error occured: " + message + ",  error code: " + errorCode);
		
	}

	public void onPairError()
	{
		
	}

	public void onServiceBinded()
	{
		DLog.e(TAG, "onServiceBinded");

	}

	public void onServiceUnbinded()
	{
		DLog.e(TAG, "onServiceUnbinded");

	}

	/**
	 * On connect, the binder is stored and given the find-me string. On disconnect, which happens
	 * when the service is lost rather than unbound, the binder and log session are dropped.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service)
		{
			DLog.e(TAG, "onServiceConnected");
			mBinder = (ProximityService.ProximityBinder) service;
			mBinder.setFindMeString(context.getString(R.string.find_me));
			onServiceBinded();

			DLog.e(TAG, "onServiceConnected(A)");

			if (mBinder.isConnected())
			{
				DLog.e(TAG, "mServiceConnection(B)");

			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName className)
		{
			DLog.e(TAG, "onServiceDisconnected(A)");
			Logger.i(mLogSession, "Activity disconnected from the service");
			mBinder = null;
			mLogSession = null;
			onServiceUnbinded();
		}
	};

	/**
	 * Each action here must match a string compared in mCommonBroadcastReceiver; an action left
	 * out never reaches it.
	 */
	private static IntentFilter makeIntentFilter()
	{
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_CONNECTION_STATE");
		intentFilter.addAction("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_SERVICES_DISCOVERED");
		intentFilter.addAction("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_BOND_STATE");
		intentFilter.addAction("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_BATTERY_LEVEL");
		intentFilter.addAction("com.cynerix.BROADCAST_NORMAL_COMM_READ");
		intentFilter.addAction("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_ERROR");
		intentFilter.addAction("com.cynerix.proximity.BROADCAST_ALERT_LEVEL");
		intentFilter.addAction("com.cynerix.BROADCAST_HRM_COMM_READ");
		intentFilter.addAction("com.cynerix.BROADCAST_BIKE_COMM_READ");
		intentFilter.addAction("com.cynerix.BROADCAST_SHOES_COMM_READ");
		intentFilter.addAction("com.cynerix.BROADCAST_MODEL_NO_READ");
		return intentFilter;
	}

	/**
	 * Registered with LocalBroadcastManager in setUp, so only broadcasts from this process arrive.
	 * Frame payloads are posted to handler so that parsing and listener calls run after the
	 * receiver returns.
	 */
	private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_CONNECTION_STATE".equals(action))
			{
				DLog.e(TAG, "onReceive(B)");
				final int state = intent	.getIntExtra(
						"no.nordicsemi.android.nrftoolbox.proximity.EXTRA_CONNECTION_STATE",
						0);
				DLog.e(TAG, "mCommonBroadcastReceiver(A)" + state);
				switch (state)
				{
					// Disconnection cancels the connect and idle-close timers, resets local state,
					// and tells the listener. It adds onDeviceUnlink only when closeDataLink came
					// first.
					case 0: // disconnected
						handler.removeCallbacks(connectTimeoutRunnable);
						handler.removeCallbacks(closeDataLinkRunnable);
						onDeviceDisconnected();
						if (listener != null)
						{
							listener.onDeviceDisconnected();
						}
						if (unlinkRequested)
						{
							stopSyncDataMonitor();
							if (listener != null)
							{
								listener.onDeviceUnlink(true);
							}
						}
						unlinkRequested = false;
						break;
					case 1: // connected
						final String deviceAddress = intent.getStringExtra(
								"no.nordicsemi.android.nrftoolbox.proximity.EXTRA_DEVICE_ADDRESS");
						DLog.e(TAG, "mCommonBroadcastReceiver(B)" + deviceAddress);
						// The band is resolved from the broadcast address. Only a null result is
						// treated as an unsupported device.
						connectedDevice = getBluetoothDevice(deviceAddress);
						if (connectedDevice != null)
							onDeviceConnected();
						else
						{
							onDeviceNotSupported();
						}
						break;
					default:
						break;
				}
			}
			else if ("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_SERVICES_DISCOVERED".equals(action))
			{
				DLog.e(TAG, "onServiceDiscovered");
				final boolean notSupported = intent.getBooleanExtra(
						"no.nordicsemi.android.nrftoolbox.proximity.EXTRA_SERVICE_PRIMARY",
						false);
				final boolean linklossNotAvailable = intent.getBooleanExtra(
						"no.nordicsemi.android.nrftoolbox.proximity.EXTRA_SERVICE_SECONDARY",
						false);
				// This broadcast, not the connected state, ends the 30 s connection window.
				handler.removeCallbacks(connectTimeoutRunnable);
				handler.removeCallbacks(closeDataLinkRunnable);
				onServiceDiscovered();

			}
			else if ("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_BOND_STATE".equals(action))
			{
				DLog.e(TAG, "onReceive(C)");
				final int state = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_BOND_STATE",
						BluetoothDevice.BOND_NONE);
				switch (state)
				{
					case BluetoothDevice.BOND_BONDING:
						onBondingRequired();
						break;
					case BluetoothDevice.BOND_BONDED:
						onBonded();
						break;
					default:
						break;
				}
			}
			else if ("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_BATTERY_LEVEL".equals(action))
			{
				final int value = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_BATTERY_LEVEL",
						-1);

				// Values of zero or below, including the -1 default for a missing extra, are
				// ignored, so a 0% reading is never reported.
				if (value > 0)
				{
					onBatteryValueReceived(value);
				}
			}
			else if ("com.cynerix.proximity.BROADCAST_ALERT_LEVEL".equals(action))
			{
				final int value = intent.getIntExtra("no.national.proximity.EXTRA_ALERT_LEVEL",
						-1);
				onAlertValueReceived(value);
			}
			else if ("com.cynerix.BROADCAST_NORMAL_COMM_READ".equals(action))
			{
				final byte[] b = intent.getByteArrayExtra("com.cynerix.EXTRA_NORMAL_COMM_READ");
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						handleData(b);

					}
				});

				// Refreshed at receipt, before the posted handleData runs, so the sync timer sees
				// the frame at once.
				lastPacketTime = new Date();
			}
			else if ("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_ERROR".equals(action))
			{
				DLog.e(TAG, "onReceive(G)");
				final String message = intent.getStringExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_ERROR_MESSAGE");
				final int errorCode = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_ERROR_CODE", 0);
				onError(message, errorCode);
			}
			else if ("com.cynerix.BROADCAST_HRM_COMM_READ".equals(action))
			{
				final byte[] b = intent.getByteArrayExtra("com.cynerix.EXTRA_HRM_COMM_READ");
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						handleHRMData(b);

					}
				});
			}
			else if ("com.cynerix.BROADCAST_BIKE_COMM_READ".equals(action))
			{
				final byte[] b = intent.getByteArrayExtra("com.cynerix.EXTRA_BIKE_COMM_READ");
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						handleBIKEData(b);

					}
				});
			}
			else if ("com.cynerix.BROADCAST_SHOES_COMM_READ".equals(action))
			{
				DLog.e(TAG, "SHOES");
				final byte[] b = intent.getByteArrayExtra("com.cynerix.EXTRA_SHOES_COMM_READ");
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						DLog.e(TAG, "onReceive(SHOES)");
						handleSHOESData(b);

					}
				});
			}
			else if ("com.cynerix.BROADCAST_MODEL_NO_READ".equals(action))
			{
				DLog.e(TAG, "BROADCAST_MODEL_NO_READ");
				final String title = intent.getStringExtra(
						"com.cynerix.EXTRA_MODEL_NO_READ");
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						DLog.e(TAG, "onReceiveBLEVersion");
						handleBleVersionData(title);

					}
				});
			}
		}
	};

	/**
	 * Each handler instance is reused for every send of its command; sendCommand resets it before
	 * the request goes out.
	 */
	private void setUpCommandHandlers()
	{
		commandHandlers = new SparseArray<CommandHandler>();
		commandHandlers.put(BLEService.Command.LINK.ordinal(), new LinkHandler());
		commandHandlers.put(BLEService.Command.GET_ALL_SETTINGS.ordinal(), new GetAllSettingsHandler());
		commandHandlers.put(BLEService.Command.GET_SETTINGS.ordinal(), new GetSettingsHandler());
		commandHandlers.put(BLEService.Command.SET_SETTINGS.ordinal(), new SetSettingsHandler());
		commandHandlers.put(BLEService.Command.GET_ALL_DAY.ordinal(), new GetAllDayHandler());
		commandHandlers.put(BLEService.Command.GET_ALL_SLEEP.ordinal(), new GetSleepHandler());
		commandHandlers.put(BLEService.Command.GET_ALL_RUN.ordinal(), new GetRunHandler());
		commandHandlers.put(BLEService.Command.SET_STRIDE.ordinal(), new SetStrideHandler());
		commandHandlers.put(BLEService.Command.DELETE_DATA.ordinal(), new DeleteDataHandler());
		commandHandlers.put(BLEService.Command.UNLINK.ordinal(), new UnlinkDataHandler());
		commandHandlers.put(BLEService.Command.SET_USERNAME.ordinal(), new SetUsernameHandler());
	}
	
	private void setUpNotificationCommandHandlers()
	{
		notificationCommandHandlers = new ArrayList<CommandHandler>();
		// FindMeHandler is the only handler that sees every frame.
		notificationCommandHandlers.add(new FindMeHandler());
		
	}

	/**
	 * Only the first call does anything: the first Context is kept, and later calls, even with
	 * another Context, change nothing.
	 */
	public void setUp(Context aContext)
	{
		if (context == null)
		{

			context = aContext;

			this.setUpCommandHandlers();
			this.setUpNotificationCommandHandlers();
			mAdapter = new DeviceListAdapter(aContext);
			final BluetoothManager bluetoothManager = (BluetoothManager) aContext
					.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			mUuid = BLEService.NORMAL_COMM_SERVICE_UUID;

			deviceList = new ArrayList<BluetoothDevice>();

			LocalBroadcastManager.getInstance(context).registerReceiver(
					mCommonBroadcastReceiver,
					makeIntentFilter());

		}
	}

	/**
	 * Shows the dialog (once, through showDialog) and posts the notification under the same id
	 * each time, so each repeat replaces the previous one instead of stacking.
	 */
	public void performNotification()
	{

		DLog.e(TAG, "performNotification");

		showDialog("Find Me");
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Smart Gear")
				.setContentText("Find Me!")
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));

		Intent resultIntent = new Intent(context, FirstTimeActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(FirstTimeActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent =
			stackBuilder.getPendingIntent(
					0,
					PendingIntent.FLAG_UPDATE_CURRENT
					);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Its id, 1, allows you to update the notification later on.
		mNotificationManager.notify(1, mBuilder.build());
	}

	private void showDialog(CharSequence string)
	{
		if (mDialog == null)
		{
			mDialog = new AlertDialog.Builder(context)
					.setMessage(string)
					.setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mDialog.dismiss();
									stopNotification();
									mDialog = null;
								}
							})
							.create();
			// The system window type lets the dialog appear even though context need not be an
			// Activity.
			mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
			mDialog.show();
		}
	}

	/**
	 * Removing before posting keeps a single chain running. It repeats every 5 s until
	 * stopNotification runs, either from an alert value other than 2 or from the dialog's OK
	 * button.
	 */
	public void startNotification()
	{
		notificationHandler.removeCallbacks(notificationRunnable);
		notificationHandler.post(notificationRunnable);
	}

	public void stopNotification()
	{
		notificationHandler.removeCallbacks(notificationRunnable);
	}

	public Runnable notificationRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			performNotification();
			notificationHandler.postDelayed(this, 5000);
		}
	};

	/**
	 * commit writes synchronously, so the address is stored before this returns.
	 */
	private void setDeviceAddress(String address)
	{
		SharedPreferences settings = context.getSharedPreferences("MyPreferences", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("deviceAddress", address);
		editor.commit();
	}

	private BluetoothDevice getBluetoothDevice(String address)
	{
		return mBluetoothAdapter.getRemoteDevice(address);
	}

	/**
	 * Returns false while no service is bound.
	 */
	public boolean hasDeviceInfoService()
	{
		boolean hasDeviceInfoService = false;
		if (mBinder != null)
		{
			hasDeviceInfoService = mBinder.hasDeviceInfoService();
		}
		return hasDeviceInfoService;
	}

	/**
	 * Needs a bound binder.
	 */
	public void getDeviceInfo()
	{
		mBinder.getDeviceInfo();
	}
}
