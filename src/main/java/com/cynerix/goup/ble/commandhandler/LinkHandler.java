/*
 * Decodes the device's link reply into a DeviceInfo. It reads model, version, a date and a serial
 * string from fixed offsets, and takes the address and name from DeviceManager's connected
 * BluetoothDevice. The result is stored in DeviceManager.deviceInfo and, when a user is set in the
 * session, saved through DeviceInfoManager before the session copy is reloaded. Two byte layouts
 * exist, chosen by data[2]. Any frame not starting with EE EE is ignored and leaves the handler
 * unfinished.
 */
package com.cynerix.goup.ble.commandhandler;

import android.bluetooth.BluetoothDevice;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.TimeZone;

public class LinkHandler extends CommandHandler {
    public static final String TAG = "LinkHandler";

    public LinkHandler() {
        this.command = BLEService.Command.LINK;
        this.sendData = BLECommand.Link_Command_Write;
    }

    @Override
    public void handleData(byte[] data, String hexText) {
        DLog.e("LinkHandler", "CommandHandler(0)");
        if (hexText.matches("ee ee .* ")) {
            // When data[2] is 0x4D, the model is the 8 bytes data[2..9], kept as read; otherwise
            // it is the 7 bytes data[2..8], trimmed and prefixed with "M", and the fields after it
            // use a different layout.
            if (data[2] == 0x4D) {
                byte[] modelData = new byte[8];
                for (int i = 2; i < 10; i++) {
                    modelData[i - 2] = data[i];
                }

                String model = "";
                try {
                    // If the charset is rejected, the exception is only printed and model stays
                    // empty.
                    model = new String(modelData, "ASCII");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Masking with 0xff reads each byte as 0–255, e.g. 0xC8 gives 200 instead of -56.
                int version = (int) data[10] & 0xff;
                int year = ((int) data[11] & 0xff) + 2010;
                int month = (int) data[12] & 0xff;
                int day = (int) data[13] & 0xff;
                int hour = (int) data[14] & 0xff;
                int date1 = month * 100 + day * 10 + hour;

                // Only the year enters the Date, with month 1 and day 1 in the default time zone;
                // the month, day and hour read above do not.
                Date date = AndUtils.getDateByInt(year, 1, 1, TimeZone.getDefault());
                int serial1 = (int) data[15] & 0xff;
                int serial2 = (int) data[16] & 0xff;
                int serial3 = (int) data[17] & 0xff;
                int serial4 = (int) data[18] & 0xff;
                int serial5 = (int) data[19] & 0xff;

                String deviceID = "";
                String name = "";

                BluetoothDevice mDevice = DeviceManager.getInstance().connectedDevice;
                if (mDevice != null) {
                    deviceID = mDevice.getAddress();
                    name = mDevice.getName();
                }

                // Each serial byte prints unpadded, e.g. bytes 1, 2, 30, 4, 255 give
                // "1-2-30-4-255".
                String serialNo = String.format("%d-%d-%d-%d-%d", serial1, serial2, serial3, serial4, serial5);
                DeviceInfo deviceInfo = new DeviceInfo(deviceID, name, model, version, date, serialNo);
                DeviceManager.getInstance().deviceInfo = deviceInfo;

                User user = Session.getInstance().user;
                DLog.e("LinkHandler", "CommandHandler(A)");
                if (deviceInfo != null && user != null) {
                    DLog.e("LinkHandler", "CommandHandler(B)");
                    DeviceInfoManager.getInstance().updateDeviceInfo(deviceInfo, user);

                    Session.getInstance().loadDeviceInfo();
                }
            } else {
                DLog.e("LinkHandler", "CommandHandler(C0)");
                byte[] modelData = new byte[7];
                for (int i = 2; i < 9; i++) {
                    modelData[i - 2] = data[i];
                    DLog.e("LinkHandler", data[i] + "");
                }

                String model = "";
                try {
                    model = new String(modelData, "ASCII");
                    model = model.trim();
                    model = "M" + model;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                int version = (int) data[9] & 0xff;

                int region = (int) data[10] & 0xff;
                // Two-byte fields are little-endian: data[11]=0x02 and data[12]=0x01 give 0x0102 =
                // 258.
                int id_c = ((data[12] & 0xff) << 8) | ((int) data[11] & 0xff);
                int id_p = ((data[14] & 0xff) << 8) | ((int) data[13] & 0xff);

                // The raw year byte goes into the serial as two digits, while year2 adds 2000 for
                // the Date.
                int year = (int) data[15] & 0xff;
                int year2 = ((int) data[15] & 0xff) + 2000;
                int month = (int) data[16] & 0xff;
                int day = (int) data[17] & 0xff;
                int pid = ((data[19] & 0xff) << 8) | ((int) data[18] & 0xff);
                Date date = AndUtils.getDateByInt(year2, month, day, TimeZone.getDefault());

                String deviceID = "";
                String name = "";

                BluetoothDevice mDevice = DeviceManager.getInstance().connectedDevice;
                if (mDevice != null) {
                    deviceID = mDevice.getAddress();
                    name = mDevice.getName();
                }

                // Fields are zero-padded, e.g. region 3 and id_c 258 start the serial with
                // "003-00258-"; the year, month and day digits run together without separators.
                String serialNo = String.format("%03d-%05d-%05d-%02d%02d%02d-%05d", region, id_c, id_p, year, month, day, pid);

                DLog.e(TAG, "deviceID:" + deviceID);
                DLog.e(TAG, "name:" + name);
                DLog.e(TAG, "model:" + model);
                DLog.e(TAG, "version:" + version);
                DLog.e(TAG, "date:" + date);
                DLog.e(TAG, "serialString:" + serialNo);

                DeviceInfo deviceInfo = new DeviceInfo(deviceID, name, model, version, date, serialNo);
                DeviceManager.getInstance().deviceInfo = deviceInfo;

                User user = Session.getInstance().user;
                DLog.e("LinkHandler", "CommandHandler(C)");
                if (deviceInfo != null && user != null) {
                    DLog.e("LinkHandler", "CommandHandler(D)");
                    // The link frame provides no battery level or BLE version, so these are copied
                    // from the session's current DeviceInfo before saving; the first layout does
                    // not do this.
                    DeviceInfo curDeviceInfo = Session.getInstance().deviceInfo;
                    if (curDeviceInfo != null) {
                        deviceInfo.batteryLevel = curDeviceInfo.batteryLevel;
                        deviceInfo.bleVersion = curDeviceInfo.bleVersion;
                    }

                    DeviceInfoManager.getInstance().updateDeviceInfo(deviceInfo, user);
                    Session.getInstance().loadDeviceInfo();
                }
            }
            // Set for either layout once an EE EE frame has been decoded.
            finished = true;
            return;
        }
    }
}
