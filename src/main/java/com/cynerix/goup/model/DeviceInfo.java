/*
 * Describes a paired device and answers which features it supports. getDeviceType maps the device
 * name to one of the DeviceType families. Each capability check then compares that family and the
 * version number against fixed thresholds; supportUsername looks at the model string instead. The
 * type is recomputed on every call, so changing name or version changes the answers at once.
 */
package com.cynerix.goup.model;

import com.cynerix.goup.util.DLog;

import java.util.Date;

public class DeviceInfo {
    /**
     * UNKNOWN is produced only for a null or empty name.
     */
    public enum DeviceType {
        UNKNOWN,
        CRACKER,
        FIT_GEAR,
        SMART_GEAR
    }
    
    public String deviceID;
    public String name;
    public String model;
    public int version;
    public Date date;
    public String serialNo;
    /**
     * Set to -1 by the six-argument constructor.
     */
    public int userID;
    /**
     * Set to 0 by both shorter constructors.
     */
    public int batteryLevel;
    public String bleVersion;
    public static final String TAG = "SleepManager";
    
    /**
     * Defaults: batteryLevel 0, userID -1, bleVersion empty.
     */
    public DeviceInfo(String deviceID, String name, String model, int version,
            Date date, String serialNo) {
        this(deviceID, name, model, version, date, serialNo, 0, -1, "");
    }
    
    public DeviceInfo(String deviceID, String name, String model, int version,
            Date date, String serialNo, int userID) {
        this(deviceID, name, model, version, date, serialNo, 0, userID, "");
    }
    
    /**
     * Here batteryLevel comes before userID, while the seven-argument constructor takes userID
     * last; both are ints, so swapping them still compiles.
     */
    public DeviceInfo(String deviceID, String name, String model, int version,
            Date date, String serialNo, int batteryLevel, int userID, String bleVersion) {
        this.deviceID = deviceID;
        this.name = name;
        this.model = model;
        this.version = version;
        this.date = date;
        this.serialNo = serialNo;
        this.userID = userID;
        this.batteryLevel = batteryLevel;
        this.bleVersion = bleVersion;
    }
    
    /**
     * Starts from SMART_GEAR, so any non-empty name missing from the list counts as SMART_GEAR.
     * Matching is exact and case-sensitive, which is why two spellings that differ only in case
     * are both listed.
     */
    public DeviceType getDeviceType() {
        DeviceType deviceType = DeviceType.SMART_GEAR;
        if (name == null || name.equals("")) {
            deviceType = DeviceType.UNKNOWN;
        } else if (name.equals("Led watch")) {
            deviceType = DeviceType.FIT_GEAR;
        } else if (name.equals("Body sensor")) {
            deviceType = DeviceType.CRACKER;
        } else if (name.equals("Newco watch")) {
            deviceType = DeviceType.SMART_GEAR;
        } else if (name.equals("Cracker")) {
            deviceType = DeviceType.CRACKER;
        } else if (name.equals("Fit Gear")) {
            deviceType = DeviceType.FIT_GEAR;
        } else if (name.equals("Smart Gear")) {
            deviceType = DeviceType.SMART_GEAR;
        } else if (name.equals("SOLEUS GO!")) {
            deviceType = DeviceType.SMART_GEAR;
        } else if (name.equals("iFit Active")) {
            deviceType = DeviceType.SMART_GEAR;
        } else if (name.equals("Timex")) {
            deviceType = DeviceType.SMART_GEAR;
        } else if (name.equals("iFit Act")) {
            deviceType = DeviceType.CRACKER;
        } else if (name.equals("Soleus PUSH")) {
            deviceType = DeviceType.CRACKER;
        } else if (name.equals("SOLEUS PUSH")) {
            deviceType = DeviceType.CRACKER;
        }
        return deviceType;
    }
    
    /**
     * Leaves out batteryLevel and bleVersion.
     */
    @Override
    public String toString() {
        String value = "deviceID:" + deviceID;
        value += "\nname:" + name;
        value += "\nmodel:" + model;
        value += "\nversion:" + version;
        value += "\ndate:" + date;
        value += "\nserialNo:" + serialNo;
        value += "\nuserID:" + userID;
        
        
        return value;
    }
    
    /**
     * Each family has its own minimum version. For example, SMART_GEAR at 125 gives true and at
     * 124 gives false; FIT_GEAR needs 54 and CRACKER 64. UNKNOWN always gives false.
     */
    public boolean hasThreeSettingsPackets() {
        boolean hasThreeSettingsPackets = false;
        if (getDeviceType() == DeviceType.SMART_GEAR 
                && version >= 125) {
            hasThreeSettingsPackets = true;
        } else if (getDeviceType() == DeviceType.FIT_GEAR 
                && version >= 54) {
            hasThreeSettingsPackets = true;
        } else if (getDeviceType() == DeviceType.CRACKER 
                && version >= 64) {
            hasThreeSettingsPackets = true;
        }
        // Logs the version on every call.
        DLog.e(TAG, "hasThreeSettingsPackets " + version);
        return hasThreeSettingsPackets;
    }
    
    /**
     * SMART_GEAR qualifies at any version; FIT_GEAR needs 54 and CRACKER 43.
     */
    public boolean supportCalibration() {
        boolean supportCalibration = false;
        if (getDeviceType() == DeviceType.SMART_GEAR) {
            supportCalibration = true;
        } else if (getDeviceType() == DeviceType.FIT_GEAR 
                && version >= 54) {
            supportCalibration = true;
        } else if (getDeviceType() == DeviceType.CRACKER 
                && version >= 43) {
            supportCalibration = true;
        }
        return supportCalibration;
    }
    
    /**
     * Returns false for every device.
     */
    public boolean supportCalories() {
        boolean supportCalories = false;
        return supportCalories;
    }
    
    /**
     * Same thresholds as supportCalibration, except that SMART_GEAR also needs version 125.
     */
    public boolean canStoreLB() {
        boolean canStoreLB = false;
        if (getDeviceType() == DeviceType.SMART_GEAR 
                && version >= 125) {
            canStoreLB = true;
        } else if (getDeviceType() == DeviceType.FIT_GEAR 
                && version >= 54) {
            canStoreLB = true;
        } else if (getDeviceType() == DeviceType.CRACKER 
                && version >= 43) {
            canStoreLB = true;
        }
        return canStoreLB;
    }
    
    /**
     * True only for SMART_GEAR from 125 and FIT_GEAR from 54; the CRACKER branch also yields
     * false.
     */
    public boolean supportVibration() {
        boolean supportVibration = false;
        if (getDeviceType() == DeviceType.SMART_GEAR 
                && version >= 125) {
            supportVibration = true;
        } else if (getDeviceType() == DeviceType.FIT_GEAR 
                && version >= 54) {
            supportVibration = true;
        } else if (getDeviceType() == DeviceType.CRACKER 
                && version >= 43) {
            supportVibration = false;
        }
        return supportVibration;
    }
    
    /**
     * True for SMART_GEAR from 126 and CRACKER from 64; FIT_GEAR and UNKNOWN give false.
     */
    public boolean supportInchLB() {
        boolean supportInchLB = false;
        if (getDeviceType() == DeviceType.SMART_GEAR 
                && version >= 126) {
            supportInchLB = true;
        } else if (getDeviceType() == DeviceType.FIT_GEAR) {
            supportInchLB = false;
        } else if (getDeviceType() == DeviceType.CRACKER 
                && version >= 64) {
            supportInchLB = true;
        }
        return supportInchLB;
    }
    
    /**
     * Every branch leaves the flag false, so this returns false for all devices.
     */
    public boolean supportSleepTarget() {
        boolean supportSleepTarget = false;
        if (getDeviceType() == DeviceType.SMART_GEAR 
                && version >= 145) {
            supportSleepTarget = false;
        } else if (getDeviceType() == DeviceType.FIT_GEAR) {
            supportSleepTarget = false;
        } else if (getDeviceType() == DeviceType.CRACKER) {
            supportSleepTarget = false;
        }
        return supportSleepTarget;
    }
    
    /**
     * Depends only on an exact match of the model string; a null model gives false.
     */
    public boolean supportUsername() {
        boolean supportUsername = false;
        if (model != null && model.equals("M13-1521")) {
            supportUsername = true;
        }
        return supportUsername;
    }
    
    /**
     * Uses <= where the other checks use >=: true for SMART_GEAR at version 154 or lower.
     */
    public boolean hasWeatherBug() {
        boolean hasWeatherBug = false;
        if (getDeviceType() == DeviceType.SMART_GEAR 
                && version <= 154) {
            hasWeatherBug = true;
        }
        return hasWeatherBug;
    }
    
    /**
     * Returns true for every type except SMART_GEAR. For SMART_GEAR each branch, including the
     * fallback, gives false. The model string is read only for SMART_GEAR.
     */
    public boolean alwaysChangeStride() {
        boolean alwaysChangeStride = true;
        
        if (getDeviceType() == DeviceType.SMART_GEAR) {
            if ((model.equals("M14-168") || model.equals("M14-168 ")) && version >= 153) {
                alwaysChangeStride = false;
            } else if (model.equals("M13-1666") && version >= 158) {
                alwaysChangeStride = false;
            } else if (model.equals("M13-1540") && version >= 166) {
                alwaysChangeStride = false;
            } else {
                alwaysChangeStride = false;
            }
        }
        
        
        return alwaysChangeStride;
    }
}
