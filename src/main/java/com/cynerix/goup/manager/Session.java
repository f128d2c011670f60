/*
 * Keeps the app's shared session state, meaning the logged-in user, settings, calibration, device
 * info and app time zone, in one lazily created object. It also encodes those values into three
 * 20-byte command packets for a BLE device. setUp must run first with a Context: it keeps that
 * context, fixes the time zone and calls setUp on the database and the managers. loadUser then
 * reads the stored user ID from the "MyPreferences" shared preferences and fills the public fields
 * through the managers. toBle reads those fields, so it writes packet bytes only after a user and
 * settings have been loaded.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.profile.Profile;
import com.cynerix.goup.profile.ProfileFactory;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Session {
    public static final String TAG = "Session";
    private static Session instance;

    Context context;
    public User user;
    public Settings settings;
    public Calibration calibration;
    public DeviceInfo deviceInfo;
    public enum ConnectionHost {
        UNKNOWN, CALIBRATION_HOME, CALIBRATION_RESULT, SETTINGS, CRACKER_SETTINGS, RECORD, FIRST_TIME, HOME;
    }
    public TimeZone appTimeZone;
    public boolean shouldSync;
    public ConnectionHost connectionHost;
    public boolean hasSetUp = false;

    /**
     * Set when the object is constructed; nothing in this class updates it afterwards.
     */
    public Date lastTouchTime = new Date();

    /**
     * Synchronized so concurrent first calls create only one instance; later calls return the same
     * object.
     */
    public static synchronized Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }

        return instance;
    }

    public Session() {
        hasSetUp = false;

        connectionHost = ConnectionHost.UNKNOWN;
    }

    /**
     * The null check on context makes only the first call do any work; later calls are ignored
     * even with a different Context. The context must be assigned before setUpTimeZone, which
     * reads preferences through this.context.
     */
    public void setUp(Context context) {
        if (this.context == null) {
            this.context = context;

            setUpTimeZone();
            GoUpDB.getInstance(context).setUp();
            ActivityManager.getInstance().setUp(context);
            SleepManager.getInstance().setUp(context);
            RunManager.getInstance().setUp(context);
            UserManager.getInstance().setUp(context);
            DeviceManager.getInstance().setUp(context);
            DeviceInfoManager.getInstance().setUp(context);
            ConnectionManager.getInstance().setUp(context);

            hasSetUp = true;
        }
    }

    /**
     * Uses commit, so the write finishes before returning; loadUser treats the value 0 as "no user
     * logged in".
     */
    public void setPreferenceUserID(int userID) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("userID", userID);
        editor.commit();
    }

    public void loadUser() {
        // 检查用户是否已经登入了，如果有就load它
        DLog.e(TAG, "loadUser(A)");
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // A missing key yields 0, which takes the logged-out branch below.
        int userID = sharedPreferences.getInt("userID", 0);

        DLog.e(TAG, "loadUser userID:" + userID);
        if (userID != 0) {
            DLog.e(TAG, "loadUser(B)");

            User user = UserManager.getInstance().loadUser(userID);
            if (user != null) {
                DLog.e(TAG, "loadUser(C)");

                Settings settings = SettingsManager.getInstance().loadSettings(user);
                Calibration calibration = SettingsManager.getInstance().loadCalibration(user);

                DeviceInfo deviceInfo = DeviceInfoManager.getInstance().loadDeviceInfo(user);
                DLog.e(TAG, deviceInfo != null ? "deviceInfo is not null, id:" + deviceInfo.deviceID + (deviceInfo.getDeviceType() == DeviceInfo.DeviceType.CRACKER ? ", is a cracker" : ", not a cracker") : "deviceInfo is null");

                // The session fields change only when both settings and calibration loaded;
                // otherwise the fields from any earlier load stay in place, deviceInfo included.
                if (settings != null && calibration != null) {
                    DLog.e(TAG, "loadUser(D)");
                    this.user = user;
                    this.settings = settings;
                    this.calibration = calibration;
                    this.deviceInfo = deviceInfo;
                }

                // Checks the session fields, not the locals, so the profile chosen from deviceInfo
                // is also applied when a partial load left earlier values in place.
                if (this.deviceInfo != null && this.user != null && this.settings != null) {
                    Profile profile = ProfileFactory.getInstance().factory(this.deviceInfo);
                    profile.apply(this.user, this.settings);
                    DLog.e(TAG, "alarm on" + this.settings.alarmOn);
                }

            }

        } else {
            // Fields are cleared only for user ID 0; an ID whose user is not found leaves the
            // previous session untouched.
            this.user = null;
            this.settings = null;
            this.calibration = null;
            this.deviceInfo = null;
        }
    }

    // index : 0, 1, 2
    public byte[] toBle(int index) {
        // Any index other than 0, 1 or 2, or a missing user or settings, adds no bytes. Each
        // packet built below is 20 bytes: "SET", 15 payload bytes, the index value itself, then a
        // 0xFF terminator.
        List<Byte> bytes = new ArrayList<>();

        // Reads the DeviceManager's deviceInfo, not this.deviceInfo; when it is null both flags
        // stay false and the metric-only path is used.
        DeviceInfo deviceInfo = DeviceManager.getInstance().deviceInfo;
        boolean supportInchLB = false, canStoreLB = false;

        if (deviceInfo != null) {
            supportInchLB = deviceInfo.supportInchLB();
            canStoreLB = deviceInfo.canStoreLB();
        }

        if (this.user != null && this.settings != null) {
            if (index == 0) {
                String set = "SET";
                try {
                    // US-ASCII is a charset every Java platform must support, so the catch is not
                    // expected to run.
                    byte[] sets = set.getBytes("US-ASCII");
                    AndUtils.appendBytes(bytes, sets);
                } catch (UnsupportedEncodingException e) {

                }

                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());

                // Subtracting 2000 keeps the year within one byte; Calendar months are zero-based,
                // hence the +1.
                int year = cal.get(Calendar.YEAR) - 2000;
                int month = cal.get(Calendar.MONTH) + 1;
                int day = cal.get(Calendar.DAY_OF_MONTH);

                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                int second = cal.get(Calendar.SECOND);

                bytes.add((byte) year);
                bytes.add((byte) month);
                bytes.add((byte) day);
                bytes.add((byte) hour);
                bytes.add((byte) minute);
                bytes.add((byte) second);
                // Enum ordinals are sent as the wire values, so reordering the constants of these
                // enums changes what the device receives.
                bytes.add((byte) this.settings.timeFormat.ordinal());
                bytes.add((byte) this.settings.display);

                DLog.e(TAG, "toBle " + this.settings.distanceUnit);
                bytes.add((byte) this.settings.distanceUnit.ordinal());
                bytes.add((byte) (this.user.gender == User.Gender.MALE ? 1 : 0));

                int age = this.user.getAge();
                // Age is clamped to 5..99, so 3 is sent as 5 and 120 as 99.
                age = Math.max(age, 5);
                bytes.add((byte) (Math.min(age, 99)));


                // On devices that can store LB, the unit is always cm if supportInchLB is set, and
                // otherwise cm for KM and inches for any other unit, clamped to 53..241. All other
                // devices get cm clamped to 91..241. Either way the value fits one unsigned byte.
                int height = this.user.height;
                if (canStoreLB) {
                    if (supportInchLB) {
                        height = (int) UserManager.getInstance().getHeightInCM(user);
                    } else {
                        if (this.settings.distanceUnit == Settings.DistanceUnit.KM) {
                            height = (int) UserManager.getInstance().getHeightInCM(user);
                        } else {
                            height = (int) UserManager.getInstance().getHeightInInch(user);
                        }
                    }

                    height = Math.max(height, 53);
                    height = Math.min(height, 241);
                } else {
                    height = (int) UserManager.getInstance().getHeightInCM(user);
                    height = Math.max(height, 91);
                    height = Math.min(height, 241);
                }
                bytes.add((byte) height);

                // Weight follows the same unit choice as height. It is capped at 0xFFFF on
                // LB-capable devices and at 0xFB otherwise, then sent low byte first: 300 is 0x12C
                // and becomes 0x2C, 0x01.
                int weight = this.user.weight;
                if (canStoreLB) {
                    if (supportInchLB) {
                        weight = (int) UserManager.getInstance().getWeightInKG(user);
                    } else {
                        if (this.settings.distanceUnit == Settings.DistanceUnit.KM) {
                            weight = (int) UserManager.getInstance().getWeightInKG(user);
                        } else {
                            weight = (int) UserManager.getInstance().getWeightInLB(user);
                        }
                    }

                    weight = Math.max(weight, 20);
                    weight = Math.min(weight, 0xFFFF);
                } else {
                    weight = (int) UserManager.getInstance().getWeightInKG(user);
                    weight = Math.max(weight, 20);
                    weight = Math.min(weight, 0xFB);
                }
                bytes.add((byte) (weight & 0xFF));
                bytes.add((byte) ((weight >> 8) & 0xFF));
                bytes.add((byte) (this.settings.idleTimeOn ? 1 & 0xFF : 0 & 0xFF));
                // Index 18 holds the packet index (0 here) and index 19 the 0xFF terminator,
                // matching packets 1 and 2.
                bytes.add((byte) 0);
                bytes.add((byte) 0xFF);
            } else if (index == 1) {
                // 1) 0x53, 0x45, 0x54
                String set = "SET";
                try {
                    byte[] sets = set.getBytes("US-ASCII");
                    AndUtils.appendBytes(bytes, sets);
                } catch (UnsupportedEncodingException e) {

                }

                // 2) alarm + sleep screen + ...

                // sleep screen
                int autoSleepScreen = 1;
                // These three flags are inverted: a bit is 1 when the feature is off, or when
                // sleepAuto is not 1.
                if (settings.sleepAuto == 1) {
                    autoSleepScreen = 0;
                }

                // alarm
                int alarmOffset = 1;
                if (settings.alarmOn) {
                    alarmOffset = 0;
                }

                // vibration
                int vibrationOffset = 1;
                if (settings.vibrationOn) {
                    vibrationOffset = 0;
                }

                // date format
                int dateFormatOffset = this.settings.dateFormat.ordinal();

                // Bit 7 is the sleep screen, bit 6 the alarm, bit 5 vibration, and bit 4 the low
                // bit of the date format ordinal; bits 0-3 stay zero. Example: sleepAuto 1, alarm
                // on, vibration off, date format ordinal 1 gives 0x20 | 0x10 = 0x30.
                int firstByte = ((autoSleepScreen & 0x01) << 7) | ((alarmOffset & 0x01) << 6) | ((vibrationOffset & 0x01) << 5) | ((dateFormatOffset & 0x01) << 4);
                bytes.add((byte) firstByte);

                // 3) time to bed
                int toBedHr = 0, toBedMin = 0;
                // The code uses element 0 of the returned array as hours and element 1 as minutes,
                // and sends each as one byte.
                int[] toBedTimes = AndUtils.timesFromTimeInterval(settings.timeToBed);
                toBedHr = toBedTimes[0];
                toBedMin = toBedTimes[1];
                bytes.add((byte) toBedHr);
                bytes.add((byte) toBedMin);

                // 4) wake up time
                int wakeupHr = 0, wakeupMin = 0;
                int[] wakeupTimes = AndUtils.timesFromTimeInterval(settings.wakeUpTime);
                wakeupHr = wakeupTimes[0];
                wakeupMin = wakeupTimes[1];
                bytes.add((byte) wakeupHr);
                bytes.add((byte) wakeupMin);

                // 5) smart alarm window
                int window = this.settings.window / 60;
                window = Math.max(window, 0);
                window = Math.min(window, 59);
                bytes.add((byte) window);

                // 6) goal sleep
                int goalSleepHr = 0, goalSleepMin = 0;
                int[] goalSleepTimes = AndUtils.timesFromTimeInterval(settings.goalSleep);
                goalSleepHr = goalSleepTimes[0];
                goalSleepMin = goalSleepTimes[1];
                bytes.add((byte) goalSleepHr);
                bytes.add((byte) goalSleepMin);

                // 7) goal steps
                int goalSteps = this.settings.goalSteps;
                goalSteps = Math.max(goalSteps, 0);
                // 90000 exceeds 0xFFFF, so three bytes are sent low byte first: 90000 = 0x015F90
                // goes out as 0x90, 0x5F, 0x01.
                goalSteps = Math.min(goalSteps, 90000);

                bytes.add((byte) (goalSteps & 0xFF));
                bytes.add((byte) ((goalSteps >> 8) & 0xFF));
                bytes.add((byte) ((goalSteps >> 16) & 0xFF));

                // 8) goal calories
                int goalCalories = this.settings.goalCalories;
                goalCalories = Math.max(goalCalories, 0);
                // The cap of 9999 fits in two bytes: 0x270F is sent as 0x0F, 0x27.
                goalCalories = Math.min(goalCalories, 9999);

                bytes.add((byte) (goalCalories & 0xFF));
                bytes.add((byte) ((goalCalories >> 8) & 0xFF));

                // 9) idle
                long totalTime = this.settings.idleTime;
                int[] times = AndUtils.timesFromTimeInterval(totalTime);

                int hr = times[0];
                int min = times[1];

                bytes.add((byte) hr);
                bytes.add((byte) min);

                // Packet index 1 followed by the 0xFF terminator.
                bytes.add((byte) 1);

                bytes.add((byte) 0xFF);
            } else if (index == 2) {
                // 1) 0x53, 0x45, 0x54
                String set = "SET";
                try {
                    byte[] sets = set.getBytes("US-ASCII");
                    AndUtils.appendBytes(bytes, sets);
                } catch (UnsupportedEncodingException e) {

                }

                // 2) hourly alert
                int hourlyAlert = 0;
                if (this.settings.hourlyAlertOn) {
                    hourlyAlert = 1;
                }
                bytes.add((byte) hourlyAlert);

                // 3) phone alert start time
                int phoneAlertStartHr = 0, phoneAlertStartMin = 0, phoneAlertStartSec = 0;
                // Element 2 is read as seconds here, but only the hour and minute of each time are
                // added to the packet.
                int[] startTimes = AndUtils.timesFromTimeInterval(settings.phoneAlertStartTime);
                phoneAlertStartHr = startTimes[0];
                phoneAlertStartMin = startTimes[1];
                phoneAlertStartSec = startTimes[2];

                // 4) phone alert end time
                int phoneAlertEndHr = 0, phoneAlertEndMin = 0, phoneAlertEndSec = 0;
                int[] endTimes = AndUtils.timesFromTimeInterval(settings.phoneAlertEndTime);
                phoneAlertEndHr = endTimes[0];
                phoneAlertEndMin = endTimes[1];
                phoneAlertEndSec = endTimes[2];

                bytes.add((byte) phoneAlertStartHr);
                bytes.add((byte) phoneAlertStartMin);

                bytes.add((byte) phoneAlertEndHr);
                bytes.add((byte) phoneAlertEndMin);

                // This packet always carries inches and pounds, whatever distanceUnit is, and
                // without clamping; height is cast to a single byte.
                int height = (int) UserManager.getInstance().getHeightInInch(user);
                bytes.add((byte) height);

                int weight = (int) UserManager.getInstance().getWeightInLB(user);
                bytes.add((byte) (weight & 0xFF));
                bytes.add((byte) ((weight >> 8) & 0xFF));

                // The wearing-location ordinal is masked to one byte.
                int wearingLocation = this.settings.location.ordinal();
                wearingLocation = (wearingLocation & 0xFF);
                bytes.add((byte) wearingLocation);

                // The loop starts at 12 because 12 bytes have been written so far; it pads
                // positions 12 to 17 with zeros.
                for (int i = 12; i < 18; i++) {
                    bytes.add((byte) 0);
                }

                // Packet index 2 followed by the 0xFF terminator.
                bytes.add((byte) 2);

                bytes.add((byte) 0xFF);
            }
        }

        return AndUtils.toByteArray(bytes);
    }

    /**
     * Refreshes only when a user is loaded; the result replaces deviceInfo even if the manager
     * returns null.
     */
    public void loadDeviceInfo() {
        if (user != null) {
            this.deviceInfo = DeviceInfoManager.getInstance().loadDeviceInfo(user);
        }
    }

    /**
     * Writing 0 makes the following loadUser take its logged-out branch, which nulls user,
     * settings, calibration and deviceInfo. Both calls go through getInstance, not this.
     */
    public void clearUserSession() {
        Session.getInstance().setPreferenceUserID(0);
        Session.getInstance().loadUser();
    }

    /**
     * On first run the device's default zone ID is saved; later runs reuse the saved ID even if
     * the device zone changes. TimeZone.getTimeZone returns GMT for an ID it does not recognise.
     */
    private void setUpTimeZone() {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String timeZoneID = sharedPreferences.getString("timeZoneID", null);

        if (timeZoneID == null) {
            DLog.e(TAG, "timeZoneID:" + timeZoneID);
            TimeZone timeZone = TimeZone.getDefault();
            timeZoneID = timeZone.getID();

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("timeZoneID", timeZoneID);
            editor.commit();
        }

        this.appTimeZone = TimeZone.getTimeZone(timeZoneID);
        DLog.e(TAG, "timeZone:" + this.appTimeZone);
    }
}
