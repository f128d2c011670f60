package com.cynerix.goup.ble;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.util.UUID;

/**
 * Names the band commands and the GATT UUIDs of the band link; an activity binds it and hands it
 * the handler that BLE events are meant for.
 */
public class BLEService extends Service {
    /**
     * The command in progress on the band link; DeviceManager keys its reply handlers by these.
     */
    public enum Command {
        /**
         * Stands for no command in progress on the link.
         */
        NO_COMMAND,
        LINK,
        UNLINK,
        GET_SETTINGS,
        SET_SETTINGS,
        GET_ALL_SETTINGS,
        GET_ALL_DAY,
        GET_ALL_SLEEP,
        GET_ALL_RUN,
        SET_STRIDE,
        DELETE_DATA,
        SET_USERNAME
    }

    // The band's own communication service and its notifying characteristic.
    public static final UUID NORMAL_COMM_SERVICE_UUID = UUID.fromString("6e4e0001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NORMAL_READ_CHAR_UUID = UUID.fromString("6e4e0003-b5a3-f393-e0a9-e50e24dcca9e");
    // Standard Battery Level and Alert Level characteristics.
    public static final UUID BATT_CHAR_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID ALERT_LEVEL_CHAR_UUID = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");

    /**
     * One binder serves every client, and getService hands each one this same instance, so only
     * clients in the app's own process can use it.
     */
    private final IBinder binder = new LocalBinder();
    private Handler activityHandler;

    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * A later call replaces the earlier handler, so only the last activity to set it gets the
     * events.
     */
    public void setActivityHandler(Handler handler) {
        activityHandler = handler;
    }
}
