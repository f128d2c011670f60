/*
 * Backs a screen of five maintenance buttons, each of which only opens a yes/no dialog; the real
 * work runs in the dialog's yes callback. Clearing the user's records and clearing the app
 * database act on local data at once. The three device operations go through the DeviceManager
 * singleton. Each stores the pending step in action, sets the Session connection host to RECORD
 * and attaches deviceManagerListener. The listener's callbacks report the outcome, then set the
 * host back to UNKNOWN, detach themselves and reset action. Clearing device data first goes
 * through the inherited connection check, and performActionWhenConnectionSuccess sends the command
 * once connected.
 */
package com.cynerix.goup.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.manager.ActivityManager;
import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SleepManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;
import com.cynerix.guoan.R;

public class RecordFragment extends ConnectionFragment {

	// -----------------------------------------------------------------------------------------------------
	// MARK: - private members

	private Action action = Action.UNDEFINED;

	// -----------------------------------------------------------------------------------------------------
	// MARK: - private functions

	// -----------------------------------------------------------------------------------------------------
	private void setUp() {
		// setUp runs from onCreateView, so the context field holds the host activity before any
		// dialog listener below reads it.
		context = this.getActivity();
		
		// set up buttons
		setUpButtons();
	}

	// -----------------------------------------------------------------------------------------------------
	private void setUpButtons() {
		// 解绑设备
		Button unlinkDeviceButton = (Button)findViewById(R.id.unlinkDeviceButton);
		
		// 解绑定设备和帐号绑定关系
		Button unlinkDeviceToAccountButton = (Button)findViewById(R.id.unlinkDeviceToAccountButton);
		
		// 清除设备存储数据
		Button clearDeviceDataButton = (Button)findViewById(R.id.clearAllDeviceDatautton);
		
		// 清除账户存储数据
		Button clearMyDataButton = (Button)findViewById(R.id.clearAllMyDataDatautton);
		
		// 清除APP存储数据
		Button clearAppDataButton = (Button)findViewById(R.id.clearAllAppDataDatautton);
		
		// set functions
		unlinkDeviceButton.setOnClickListener(unlinkDeviceButtonClickListener);
		// A button with no confirmation of its own still only opens a dialog; a "no" answer passes
		// a null listener, which just dismisses it.
		unlinkDeviceToAccountButton.setOnClickListener(unlinkDeviceToAccountButtonClickListener);
		clearDeviceDataButton.setOnClickListener(clearDeviceButtonClickListener);
		clearMyDataButton.setOnClickListener(clearMyDataButtonClickListener);
		clearAppDataButton.setOnClickListener(clearAppDataButtonClickListener);
	}
	
	// -----------------------------------------------------------------------------------------------------
	private void performClearDeviceData() {
		// checkAndMakeConnection replaces this listener with its own connection listener;
		// performActionWhenConnectionSuccess attaches this one again.
		DeviceManager.getInstance().setListener(deviceManagerListener);

		// A null deviceInfo means no device is linked to the account, so no connection is
		// attempted.
		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
		if (deviceInfo != null) {
			// The action must be set before connecting: performActionWhenConnectionSuccess reads
			// it to decide whether to send the clear command.
			action = Action.CLEAR_DEVICE_DATA;

			// Nothing more happens here; the clear command is sent later from
			// performActionWhenConnectionSuccess.
			checkAndMakeConnection(Session.ConnectionHost.RECORD);
		} else {
			// The listener attached above is detached again because no device call will follow to
			// reset it.
			DeviceManager.getInstance().setListener(null);
			UIUtils.showAlert(R.string.error, R.string.no_device_linked_your_account, context);
		}
	}
	
	/**
	 * Runs the inherited success handling first, then acts only on CLEAR_DEVICE_DATA; a connection
	 * that succeeds while action is UNDEFINED or an unlink value does nothing further here.
	 */
	@Override
	public void performActionWhenConnectionSuccess() {
		DLog.e("BaseFragment", "performActionWhenConnectionSuccess(A)");
		super.performActionWhenConnectionSuccess();
		DLog.e("BaseFragment", "performActionWhenConnectionSuccess(B)");
		
		switch (action) {
		case CLEAR_DEVICE_DATA:
			DLog.e("BaseFragment", "performActionWhenConnectionSuccess(C)");
			
			// The host is set to RECORD again here; onDataDelete sets it back to UNKNOWN when the
			// result arrives.
			Session.getInstance().connectionHost = Session.ConnectionHost.RECORD;
			// The listener is set again because the super call detached the connection
			// listener.
			DeviceManager.getInstance().setListener(deviceManagerListener);
			// The outcome arrives in deviceManagerListener.onDataDelete, which shows the alert and
			// resets action.
			DeviceManager.getInstance().clearDeviceData();
			break;
			
		default:
			break;
		}
	}
	
	// -----------------------------------------------------------------------------------------------------
	// MARK: - on click listeners
	private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {
		// Asks the host to open the side menu; with no listener attached the tap is ignored.
		public void onClick(View v) {
			if (listener != null) {
				listener.onShowMenu();
			}
		}
	};

	// -----------------------------------------------------------------------------------------------------
	private View.OnClickListener clearDeviceButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Reads the activity directly rather than the context field; after setUp both refer to
			// the same host.
			Context context = RecordFragment.this.getActivity();

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.confirm);
			builder.setMessage(R.string.ask_confirm_clear_all_data_on_device);

			// yes
			builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The clear is requested only after the user confirms; the device-link check
					// happens inside performClearDeviceData, not before the dialog.
					performClearDeviceData();
				}
			});
			// no
			builder.setNegativeButton(R.string.popup_no, null);
		
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};

	// -----------------------------------------------------------------------------------------------------
	private View.OnClickListener clearMyDataButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.confirm);
			builder.setMessage(R.string.ask_confirm_clear_all_your_data);
			
			// yes
			builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// clear sleep, run and activity data
					User user = Session.getInstance().user;
					// With no loaded user, nothing is cleared and no alert is shown. Only the
					// local sleep, run and activity records are cleared; the device is left
					// untouched.
					if (user != null) {
						SleepManager.getInstance().clearSleepData(user);
						RunManager.getInstance().clearRunData(user);
						ActivityManager.getInstance().clearActivityData(user);
						UIUtils.showAlert(R.string.success, R.string.data_cleared_successfully, context);
					}
				}
			});
			// no
			builder.setNegativeButton(R.string.popup_no, null);
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};
	
	// -----------------------------------------------------------------------------------------------------
	private View.OnClickListener unlinkDeviceButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.confirm);
			builder.setMessage(R.string.ask_confirm_unlink_device);

			// yes
			builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The unlink runs only while the current device is connected; otherwise the
					// dialog closes with no action and no message. action is set before
					// closeDataLink so onDeviceUnlink can choose the success message.
					if (ConnectionManager.getInstance().isCurrentDeviceConnected()) {
						// inform the device it's unlinked
						action = Action.UNLINK_DEVICE;
						
						Session.getInstance().connectionHost = Session.ConnectionHost.RECORD;
						DeviceManager.getInstance().setListener(deviceManagerListener);
						DeviceManager.getInstance().closeDataLink();
					}
				}
			});
			// no
			builder.setNegativeButton(R.string.popup_no, null);
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};

	// -----------------------------------------------------------------------------------------------------
	private View.OnClickListener unlinkDeviceToAccountButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.confirm);
			builder.setMessage(R.string.ask_unlink_device_to_my_account);
			
			// yes
			builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// deviceInfo is read before the device call so the account unlink below can
					// still use it.
					DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
					
					if (ConnectionManager.getInstance().isCurrentDeviceConnected()) {
						action = Action.UNLINK_DEVICE_TO_ACCOUNT;
						
						Session.getInstance().connectionHost = Session.ConnectionHost.RECORD;
						DeviceManager.getInstance().setListener(deviceManagerListener);
						DeviceManager.getInstance().closeDataLink();
					}
					
					// This runs whether or not the device was connected, so the account link is
					// removed even when the device cannot be told. Clearing Session.deviceInfo and
					// reloading the user keeps the session in step with that change.
					if (deviceInfo != null) {
						// unlink device
						DeviceInfoManager.getInstance().unlinkDevice(deviceInfo);	
						Session.getInstance().deviceInfo = null;
						Session.getInstance().loadUser();
					}
				}
			});
			// no
			builder.setNegativeButton(R.string.popup_no, null);
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};

	// -----------------------------------------------------------------------------------------------------
	private View.OnClickListener clearAppDataButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.confirm);
			builder.setMessage(R.string.ask_confirm_clear_all_app_data);
			
			// yes
			builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The whole database is wiped, then the stored user ID is set to 0 and the
					// user is reloaded from that ID. updateTitle runs last so the title is rebuilt
					// after the session reload.
					GoUpDB.getInstance(context).clearDatabase();
					Session.getInstance().setPreferenceUserID(0);
					Session.getInstance().loadUser();
					
					UIUtils.showAlert(R.string.success, R.string.data_cleared_successfully, context);
					updateTitle();
				}
			});
			// no
			builder.setNegativeButton(R.string.popup_no, null);
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};

	// -----------------------------------------------------------------------------------------------------
	// MARK - DeviceManagerListener
	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {
		// -------------------------------------------------------------------------------------------------
		@Override
		public void onDataDelete(boolean success) {
			// A failed delete shows no alert, but the cleanup below still runs.
			if (success) {
				UIUtils.showAlert(R.string.success, R.string.data_cleared_successfully, context);
			}
			
			// terminate connection
			Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
			// Cleanup runs on success and failure alike, so a later callback cannot reuse a stale
			// action or host.
			DeviceManager.getInstance().setListener(null);
			action = Action.UNDEFINED;
		}
				
		// -------------------------------------------------------------------------------------------------
		@Override
		public void onDeviceUnlink(boolean success) {
			DLog.e("BaseFragment", "onDeviceUnlink:" + success);
			if (success) {
				// A success callback while action is UNDEFINED or CLEAR_DEVICE_DATA shows no
				// message. For example, an unlink result that arrives after onResume reset action
				// is silent.
				if (action == Action.UNLINK_DEVICE_TO_ACCOUNT) {
					UIUtils.showAlert(R.string.success, R.string.device_unlinked_to_account_successfully, context);
				} else if (action == Action.UNLINK_DEVICE) {
					UIUtils.showAlert(R.string.success, R.string.device_unlinked_successfully, context);
				}
			}
			
			// terminate connection
			Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
			DeviceManager.getInstance().setListener(null);
			action = Action.UNDEFINED;
		}
	};

	// -----------------------------------------------------------------------------------------------------
	public enum Action {
		/**
		 * UNDEFINED means no device operation is pending; action returns to it on resume and after
		 * every DeviceManagerListener callback.
		 */
		UNDEFINED,
		CLEAR_DEVICE_DATA,
		UNLINK_DEVICE,
		UNLINK_DEVICE_TO_ACCOUNT
	}

	// -----------------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.sc_record, container, false);
		
		// set up title bar
		Button selectButton = (Button)findViewById(R.id.selectButton);
		selectButton.setOnClickListener(selectButtonClickListener);
		
		// hide tab bar
		if (listener != null) {
			// The tab bar is hidden only when a host listener is attached.
			listener.setTabBarVisibility(View.GONE);
		}
		
		// set up
		setUp();
		
		return view;
	}
	
	// -----------------------------------------------------------------------------------------------------
	@Override
	public void onResume() {
		super.onResume();
		// Drops any step left pending from before; a late onDeviceUnlink then shows no message,
		// while onDataDelete still alerts on success.
		action = Action.UNDEFINED;
	}
	
	// -----------------------------------------------------------------------------------------------------
	@Override
	public void onPause() {
		// The progress dialog is hidden before pausing, so it does not outlive the screen.
		UIUtils.hideDialog();
		super.onPause();
	}
}
