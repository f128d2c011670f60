/*
 * Drives a device through discovery, connection, service discovery and data linking, with a
 * progress dialog for each stage and an alert on each failure. Subclasses call
 * checkAndMakeConnection with their host. It records the host in both the session and this field,
 * then installs the shared listener. The later stages advance only while the session host still
 * equals this fragment's host, so a host reset elsewhere halts the sequence.
 * performActionWhenConnectionSuccess is the final hook. Its base version clears the listener and
 * host, so an override that needs further device events sets them again after calling super.
 */
package com.cynerix.goup.fragment;

import android.bluetooth.BluetoothDevice;

import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.Session.ConnectionHost;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;
import com.cynerix.guoan.R;

/**
 * Base for screens that need a connected and linked device. It runs discovery, connection and
 * linking, then calls performActionWhenConnectionSuccess.
 */
public class ConnectionFragment extends BaseFragment {

    /**
     * Host from the last checkAndMakeConnection call. It is compared with the session host before
     * linking and before the success action.
     */
    protected ConnectionHost connectionHost;
    
    private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {
        @Override
        public void onDeviceDiscover(boolean isSuccess, BluetoothDevice bluetoothDevice) {
            
            DLog.e("BaseFragment", "onDeviceDiscover" + isSuccess);
            
            if (isSuccess) {
                // Discovery proceeds only if a found device matches the current user. When none
                // matches, the discovering dialog stays open and no further step is taken here.
                boolean isFound = ConnectionManager.getInstance().connectIfMatchCurrentUser();
                
                if (isFound) {
                    UIUtils.hideDialog();
                    UIUtils.showDialog(context, R.string.connecting);
                }
                
            } else {
                // A failed discovery ends the attempt by removing the listener and resetting the
                // session host.
                UIUtils.hideDialog();
                UIUtils.showAlert(R.string.error, R.string.device_not_found, context);
                DeviceManager.getInstance().setListener(null);
                Session.getInstance().connectionHost = ConnectionHost.UNKNOWN;
            }
            
        }
        
        @Override
        public void onDeviceConnect(boolean isSuccess, BluetoothDevice bluetoothDevice) {
            
            // Success needs no action in this callback. The connecting dialog is hidden in
            // onServiceDiscover.
            if (!isSuccess) {
                UIUtils.hideDialog();
                UIUtils.showAlert(R.string.error, R.string.connect_failed, context);
            }
        }
        
        @Override
        public void onServiceDiscover(boolean isSuccess) {
            UIUtils.hideDialog();
            if (isSuccess) {
                // Only this screen's host moves on to making a data link. For other hosts the
                // dialog is hidden and nothing more happens.
                if (Session.getInstance().connectionHost == connectionHost) {
                    // allow make calibration
                    UIUtils.showDialog(context, R.string.linking);
                    DeviceManager.getInstance().makeDataLink();
                }
            } else {
                UIUtils.showAlert(R.string.error, R.string.connect_failed, context);
            }
        }
        
        @Override
        public void onDeviceLink(boolean isSuccess, BluetoothDevice bluetoothDevice) {
            
            UIUtils.hideDialog();
            if (isSuccess) {
                // The success action runs only for this screen's host.
                if (Session.getInstance().connectionHost == connectionHost) {
                    performActionWhenConnectionSuccess();
                }
            } else {
                UIUtils.showAlert(R.string.error, R.string.link_failed, context);
            }
            
            DLog.e("BaseFragment", "onDeviceLink" + isSuccess);
            
        }
        
        @Override
        public void onDeviceDisconnected() {
            UIUtils.showAlert(R.string.error, R.string.device_disconnected, context);
            UIUtils.hideDialog();
        }
        
        @Override
        public void onDeviceTimeout() {
            UIUtils.hideDialog();
            UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
        }
    };
    
    
    protected void performActionWhenConnectionSuccess() {
        // Clearing the listener stops the connection callbacks above from reacting to later device
        // events.
        DeviceManager.getInstance().setListener(null);
        Session.getInstance().connectionHost = ConnectionHost.UNKNOWN;
    }
    
    // user method
    protected void checkAndMakeConnection(ConnectionHost connectionHost) {
        // Setting both the shared session host and this fragment's copy makes the host checks in
        // onServiceDiscover and onDeviceLink pass for this attempt.
        Session.getInstance().connectionHost = this.connectionHost = connectionHost;
        DeviceManager.getInstance().setListener(deviceManagerListener);
        
        // 2 case can make calibration:
        // 1.device is connected but link facilities does't make
        // 2.device is not connected, so need to rescan and make connect, link facilities
        
        boolean isConnected = ConnectionManager.getInstance().isCurrentDeviceConnected();
        
        // When already connected, discovery, connection and linking are all skipped and the
        // success action runs immediately.
        if (isConnected) {
            performActionWhenConnectionSuccess();
        } else {
            UIUtils.showDialog(context, R.string.discovering);
            DeviceManager.getInstance().discoverAll();
        }
    }
}
