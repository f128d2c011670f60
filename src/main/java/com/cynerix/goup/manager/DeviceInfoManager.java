/*
 * Keeps device records in the device table of the app's SQLite database, with user_id linking a
 * row to a user. updateDeviceInfo writes the current user's record by deleting that user's rows
 * and then updating or inserting by device ID; the readers build a DeviceInfo from the first
 * matching row, and getUserByDeviceID chains a device lookup into UserManager. setUp must run
 * before any database method, since each opens the database through GoUpDB with the stored
 * context. Write failures are logged and swallowed, so callers get no error.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;

/**
 * Database manager for Device Info
 */

public class DeviceInfoManager {

    public final static String TAG = "DeviceInfoManager";

    private Context context;
    private static DeviceInfoManager instance;

    public static synchronized DeviceInfoManager getInstance() {
        if (instance == null)
            instance = new DeviceInfoManager();
        return instance;
    }

    /**
     * Only the first non-null context is kept.
     */
    public void setUp(Context context){

        if(this.context == null)
            this.context = context;

    }

    /**
     * currentUser's ID is written instead of deviceInfo.userID. After the delete, a row with the
     * same device ID can only belong to another user; it is updated and so moves to this user
     * instead of being duplicated.
     */
    public void updateDeviceInfo(DeviceInfo deviceInfo, User currentUser){

        String deviceID = deviceInfo.deviceID;
        String name = deviceInfo.name;
        String model = deviceInfo.model;
        int version = deviceInfo.version;
        // The date is stored as text and read back with AndUtils.dateFromString.
        String date = AndUtils.stringFromDate(deviceInfo.date);
        String serialNo = deviceInfo.serialNo;
        int userID = currentUser.userID;
        int batteryLevel = deviceInfo.batteryLevel;
        String bleVersion = deviceInfo.bleVersion;

        SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();

        String sql = null;
        // userID is an int, so it is concatenated as plain digits, e.g. 42 gives user_id=42.
        sql = "DELETE from device WHERE user_id="+currentUser.userID;

        DLog.e(TAG,sql);
        try {
            db.execSQL(sql);
            DLog.e(TAG, "DELETE success");
        }catch (Exception e){
            DLog.e(TAG,"DELETE failed");
        }

        String deviceIDRetrieved = null;//INSERT if null else UPDATE

        sql = "SELECT device_id FROM device WHERE device_id=?";


        // String.valueOf turns a null ID into the text "null", which is then searched for
        // literally.
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(deviceID)});

        if(c!=null) {
            if(c.moveToFirst()){
                deviceIDRetrieved = c.getString(0);
            }
            c.close();
        }

        Object[] args;

        if (deviceIDRetrieved!=null) {
            //UPDATE
            sql = "UPDATE device SET device_id=?, name=?, model=?, version=?, date=?, serial_no=?, battery_level=?, user_id=?, ble_version=? WHERE device_id=?";
            // The WHERE key is the ID just read back; each String.valueOf stores a null field as
            // the text "null".
            args = new Object[]{String.valueOf(deviceID), String.valueOf(name), String.valueOf(model), version, String.valueOf(date), String.valueOf(serialNo), batteryLevel, userID, String.valueOf(bleVersion), deviceIDRetrieved};

        } else {
            //INSERT
            sql = "INSERT INTO device(device_id, name, model, version, date, serial_no, battery_level, user_id, ble_version) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
            args = new Object[]{String.valueOf(deviceID), String.valueOf(name), String.valueOf(model), version, String.valueOf(date), String.valueOf(serialNo), batteryLevel, userID, String.valueOf(bleVersion)};

        }

        DLog.e(TAG, sql);

        try {
            db.execSQL(sql, args);
            DLog.e("", "UPDATE or INSERT success");
        }catch (Exception e){
            DLog.e("", "UPDATE or INSERT failed");
        }
    }

    /**
     * Returns the first row whose device_id equals the argument, or null when there is none or the
     * cursor is null.
     */
    public DeviceInfo getDeviceInfo(String deviceIDRetrieved) {
        DeviceInfo deviceInfo = null;
        SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();
        String sql = "SELECT device_id, name, model, version, date, serial_no, battery_level, user_id, ble_version FROM device WHERE device_id=?";
        DLog.e(TAG,sql);
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(deviceIDRetrieved)});

        String deviceID = null;
        String name;
        String model;
        int version;
        String dateStr;
        Date date;
        String serialNo;
        int batteryLevel;
        int userID;
        String bleVersion;

        if(c!=null){

            int i=0;

            // This pass only logs every matching ID with its index and leaves the cursor after the
            // last row.
            while(c.moveToNext()){
                deviceID = c.getString(0);

                DLog.e(TAG,"i:"+i+":"+deviceID);

                i++;
            }
            // moveToFirst rewinds past the log pass, so the first matching row is the one
            // returned.
            if(c.moveToFirst()){
                deviceID = c.getString(0);
                name = c.getString(1);
                model = c.getString(2);
                version = c.getInt(3);
                dateStr = c.getString(4);
                serialNo = c.getString(5);
                batteryLevel = c.getInt(6);
                userID = c.getInt(7);
                bleVersion = c.getString(8);

                DLog.e(TAG, "getDeviceInfo:" + userID);

                date = AndUtils.dateFromString(dateStr);

                deviceInfo = new DeviceInfo(deviceID, name, model, version, date, serialNo, batteryLevel, userID, bleVersion);

                DLog.e(TAG, "" + deviceInfo.toString());

            }
            c.close();
            return deviceInfo;
        }else{
            return deviceInfo;
        }
    }

    /**
     * Returns the first row for the user's ID, or null. The ID goes into the SQL through %d, so it
     * is always formatted as an integer.
     */
    public DeviceInfo getDeviceInfo(User currentUser) {

        DeviceInfo deviceInfo = null;

        SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();
        String sql = String.format("SELECT device_id, name, model, version, date, serial_no, battery_level, user_id, ble_version FROM device WHERE user_id=%d",
                currentUser.userID);
        DLog.e(TAG,sql);
        Cursor c = db.rawQuery(sql, null);

        String deviceID = null;
        String name;
        String model;
        int version;
        String dateStr;
        Date date;
        String serialNo;
        int batteryLevel;
        int userID;
        String bleVersion;

        if(c!=null){

            if(c.moveToFirst()){
                deviceID = c.getString(0);
                name = c.getString(1);
                model = c.getString(2);
                version = c.getInt(3);
                dateStr = c.getString(4);
                serialNo = c.getString(5);
                batteryLevel = c.getInt(6);
                userID = c.getInt(7);
                bleVersion = c.getString(8);

                DLog.e(TAG, "getDeviceInfo:" + userID);

                date = AndUtils.dateFromString(dateStr);

                deviceInfo = new DeviceInfo(deviceID, name, model, version, date, serialNo, batteryLevel, userID, bleVersion);

                DLog.e(TAG, "getDeviceInfo:" +deviceInfo);
            }
            c.close();

            return deviceInfo;
        }else{
            return deviceInfo;
        }
    }

    /**
     * Returns null when no record has this device ID; otherwise loads the user named by the
     * record's userID.
     */
    public User getUserByDeviceID(String deviceID){

        User user = null;

        DeviceInfo deviceInfo = this.getDeviceInfo(deviceID);

        if(null!=deviceInfo){
            user = UserManager.getInstance().loadUser(deviceInfo.userID);
        }

        return user;
    }

    /**
     * Breaks the link by setting user_id to an empty string; the row and its other columns stay,
     * so getDeviceInfo(String) still finds it. A failure is only logged.
     */
    public void unlinkDevice(DeviceInfo deviceInfo){

        SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();
        String sql = "UPDATE device SET user_id ='' WHERE device_id = ?";
        DLog.e(TAG,""+sql);
        try {
            db.execSQL(sql, new Object[]{String.valueOf(deviceInfo.deviceID)});
            DLog.e(TAG, "unlinkDevice success");
        }catch (Exception e){
            DLog.e(TAG,"unlinkDevice failed");
        }

    }

    /**
     * Like getDeviceInfo(User) but reads eight columns, taking userID from the argument instead of
     * the user_id column. A null or empty date string leaves the date null rather than being
     * parsed.
     */
    public DeviceInfo loadDeviceInfo(User user){

        DeviceInfo deviceInfo = null;
        SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();

        String sql = String.format("SELECT device_id, name, model, version, date, serial_no, battery_level, ble_version FROM device WHERE user_id=%d",
                user.userID);

        Cursor c = db.rawQuery(sql, null);
        // moveToNext on a fresh cursor lands on the first row, so only that row is used; no row
        // means null is returned.
        if(c.moveToNext()) {
            String deviceID = c.getString(0);
            String name = c.getString(1);
            String model = c.getString(2);
            int version = c.getInt(3);
            String dateStr = c.getString(4);
            Date date = null;
            if(dateStr!=null && !dateStr.isEmpty()) {
                date = AndUtils.dateFromString(dateStr);
            }
            String serialNo = c.getString(5);
            int batteryLevel = c.getInt(6);
            String bleVersion = c.getString(7);
            int userID = user.userID;
            deviceInfo = new DeviceInfo(deviceID, name, model, version, date, serialNo, batteryLevel, userID, bleVersion);
        }
        c.close();
        return deviceInfo;
    }
}
