/*
 * Callback base for Bluetooth device, sync and sensor events; every method has an empty body, so a
 * subclass overrides only the events it wants and all others do nothing.
 */
package com.cynerix.goup.manager;

import android.bluetooth.BluetoothDevice;

public class DeviceManagerListener {

    public void onDeviceDiscover(boolean ready, BluetoothDevice device){}

    public void onDeviceConnect(boolean ready, BluetoothDevice device){}

    public void onDeviceLink(boolean ready, BluetoothDevice device){}

    public void onDeviceTimeout(){}

    public void onDataSync(boolean ready){}

    public void onDataDelete(boolean ready){}

    public void onSettingsSync(boolean ready){}

    public void onAllSettingsGet(boolean ready){}

    public void onBatteryLevelUpdate(int value){}

    public void onCalibrationSync(boolean ready){}

    public void onStrideSuccessSet(boolean ready){}

    public void onServiceConnect(){}

    public void onServiceDisconnect(){}

    public void onDeviceDisconnected(){

    }

    public void onDeviceUnlink(boolean ready) {

    }

    public void onDevicePairError(){

    }

    public void onLinklossOccur() {

    }

    public void onServiceDiscover(boolean ready) {

    }

    public void onCaloriesSync(boolean ready){};

    public void onUsernameSync(boolean ready){};

    public void onBleVersionUpdate(String bleVersion){}

    /**
     * The HRM, BIKE and SHOES callbacks pass the device and a raw byte array; any decoding happens
     * in the overriding subclass.
     */
    public void onUpdateHRM(boolean isConnected, BluetoothDevice device, byte[] data){}

    public void onUpdateBIKE(boolean isConnected, BluetoothDevice device, byte[] data){}

    public void onUpdateSHOES(boolean isConnected, BluetoothDevice device, byte[] data){}

    public void onSendVibration(boolean isConnected){}
}
