/*
 * Singleton that picks a Bluetooth device to connect for the signed-in user and reports whether
 * the session's device is linked. It reads the user and device record from Session, stored records
 * from DeviceInfoManager, and device lists and connection state from DeviceManager, matching
 * devices by their address against a stored device ID. The two connect methods differ in where
 * they search: the current discovery list, or the bonded devices. isCurrentDeviceConnected and
 * getLastConnection only compare the connected device's address with a stored ID.
 */
package com.cynerix.goup.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.DLog;

import java.util.List;
import java.util.Set;

public class ConnectionManager {

    public final static String TAG = "ConnectionManager";

    private Context context;
    private static ConnectionManager instance;

    /**
     * Creates the instance on first call; synchronized so concurrent first calls cannot build two.
     */
    public static synchronized ConnectionManager getInstance() {
        if (instance == null)
            instance = new ConnectionManager();
        return instance;
    }

    /**
     * Only the first non-null context is kept; later calls leave it unchanged.
     */
    public void setUp(Context context){
        if(this.context == null)
            this.context = context;
    }

    /**
     * getLastConnection only ever returns LINKED or UNLINKED; BACKGROUND appears only in its
     * logging switch.
     */
    public enum LastConnection{
        LAST_CONNECTION_LINKED,
        LAST_CONNECTION_LINKED_BACKGROUND,
        LAST_CONNECTION_UNLINKED,
    }

    /**
     * Returns true only when the session has a user, that user has a stored record with a device
     * ID, a device in DeviceManager's list has exactly that address, and connectDevice succeeds;
     * every other case returns false.
     */
    public boolean connectIfMatchCurrentUser(){

        boolean ret = false;

        DLog.e(TAG,"connectIfMatchCurrentUser(A)");

        User currentUser = Session.getInstance().user;

        if(null != currentUser){

            //look up device id

            DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(currentUser);
            DLog.e(TAG,"connectIfMatchCurrentUser(B) current userID:"+currentUser.userID);
            if(null!=deviceInfo && null!=deviceInfo.deviceID){
                DLog.e(TAG,"connectIfMatchCurrentUser(C) user's deviceID:"+deviceInfo.deviceID+" userID:"+deviceInfo.userID);

                List<BluetoothDevice> devices = DeviceManager.getInstance().getDeviceList();

                BluetoothDevice matchDevice = null;

                // The first matching address wins and the scan stops.
                for(BluetoothDevice device:devices){
                    DLog.e(TAG, "connectIfMatchCurrentUser(D) found device:"+device.getAddress());
                    // Case-sensitive comparison, unlike isCurrentDeviceConnected, so an ID stored
                    // in a different letter case never matches here.
                    if(device.getAddress().equals(deviceInfo.deviceID)){

                        DLog.e(TAG,"connectIfMatchCurrentUser(E) match found");
                        matchDevice = device;
                        break;
                    }
                }


                if(null != matchDevice){

                    DLog.e(TAG,"connectIfMatchCurrentUser(F)");
                    DLog.e(TAG,"matchDevice:"+matchDevice.getAddress());
                    DLog.e(TAG,"connectIfMatchCurrentUser(I)");

                    ret = DeviceManager.getInstance().connectDevice(matchDevice);

                    // Discovery is stopped only after a successful connect; a failed attempt
                    // leaves it running.
                    if(ret){
                        DeviceManager.getInstance().stopDiscover();
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Matches the session's device ID against bonded devices. A true result only says a match was
     * found and a connect was started, since connectDevice's own result is not checked.
     */
    public boolean connectRetrievedConnectedDevice(){

        boolean ret = false;

        DeviceInfo deviceInfo = Session.getInstance().deviceInfo;

        if(null!=deviceInfo){

            DLog.e(TAG,"connectRetrievedConnectedDevice(A) my device:"+deviceInfo.deviceID);

            Set<BluetoothDevice> devices = DeviceManager.getInstance().getBondedDevices();

            DLog.e(TAG, "connectRetrievedConnectedDevice(B) device count:" + devices.size());

            for(BluetoothDevice device:devices){
                DLog.e(TAG, "connectRetrievedConnectedDevice(C) device:" + device.getAddress());

                if(device.getAddress().equals(deviceInfo.deviceID)){
                    DLog.e(TAG,"connectRetrievedConnectedDevice(D) match");
                    DeviceManager.getInstance().connectDevice(device);
                    ret = true;
                    break;
                }
            }

        }

        return ret;
    }

    public boolean isCurrentDeviceConnected(){

        boolean ret = false;

        DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
        BluetoothDevice bluetoothDevice = DeviceManager.getInstance().connectedDevice;

        DLog.e(TAG,"isCurrentDeviceConnected(A) check devices");

        // Both the session record and a connected device must exist; otherwise the answer is false
        // without asking DeviceManager.
        if(null!=deviceInfo && null!=bluetoothDevice){

            DLog.e(TAG,"isCurrentDeviceConnected(B) session device?"+deviceInfo.deviceID);
            DLog.e(TAG, "isCurrentDeviceConnected(B) device manager device?" + bluetoothDevice.getAddress());

            // Case is ignored here, so a stored "aa:bb" matches an address "AA:BB".
            if (deviceInfo.deviceID.equalsIgnoreCase(bluetoothDevice.getAddress())) {

                ret = DeviceManager.getInstance().isDeviceConnected(bluetoothDevice);

            }

        }

        return ret;
    }

    /**
     * deviceInfo must not be null. LINKED needs a non-null ID, DeviceManager reporting a
     * connection, and the connected address equal to the ID with exact case; anything else gives
     * UNLINKED.
     */
    public ConnectionManager.LastConnection getLastConnection(DeviceInfo deviceInfo){

        String deviceID = deviceInfo.deviceID;

        ConnectionManager.LastConnection lastConnection = ConnectionManager.LastConnection.LAST_CONNECTION_UNLINKED;

        if(deviceID!=null && DeviceManager.getInstance().isConnected()){

            BluetoothDevice device = DeviceManager.getInstance().connectedDevice;

            if(device.getAddress().equals(deviceID)){

                lastConnection = ConnectionManager.LastConnection.LAST_CONNECTION_LINKED;

            }

        }

        // The switch only logs the chosen value.
        switch (lastConnection){

            case LAST_CONNECTION_LINKED:

                DLog.e(TAG, "getLastConnection LAST_CONNECTION_LINKED");
                break;

            case LAST_CONNECTION_LINKED_BACKGROUND:
                DLog.e(TAG, "getLastConnection LAST_CONNECTION_LINKED_BACKGROUND");
                break;

            case LAST_CONNECTION_UNLINKED:
                DLog.e(TAG, "getLastConnection LAST_CONNECTION_UNLINKED");
                break;

        }

        return lastConnection;

    }

}
