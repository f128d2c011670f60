/*
 * Reassembles the full settings reply, which arrives as two or three frames ending 00 00 EE EE, 00
 * 01 EE EE and 00 02 EE EE. It hands the joined bytes to SettingsManager.parseAllSettingsData and
 * then sets finished. The frame count comes from DeviceManager's deviceInfo, which LinkHandler
 * fills in during linking.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.util.AndUtils;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class GetAllSettingsHandler extends CommandHandler {
    public GetAllSettingsHandler() {
        this.command = BLEService.Command.GET_ALL_SETTINGS;
        this.sendData = BLECommand.Get_Setting_Write;
    }

    @Override
    public void handleData(byte[] data, String hexText) {
        if (hexText.matches(".*00 00 ee ee ")) {
            tempData = new ArrayList<>();
            tempData = AndUtils.appendBytes(tempData, data);
        } else if (hexText.matches(".*00 01 ee ee ")) {
            DeviceInfo deviceInfo = DeviceManager.getInstance().deviceInfo;
            // With no device info yet, the two-frame layout is assumed, so parsing happens on the
            // second frame; otherwise the second frame is only buffered and the third triggers the
            // parse.
            if (deviceInfo == null || !deviceInfo.hasThreeSettingsPackets()) {
                for (int i = 0; i < data.length; i++) {
                    tempData.add(data[i]);
                }

                Byte[] byteArray = tempData.toArray(new Byte[tempData.size()]);
                byte[] primByte = ArrayUtils.toPrimitive(byteArray);
                SettingsManager.getInstance().parseAllSettingsData(primByte);
                finished = true;
            } else {
                tempData = AndUtils.appendBytes(tempData, data);
            }
        } else if (hexText.matches(".*00 02 ee ee ")) {
            // Appends to the list started by the 00 00 frame; without that frame, tempData is
            // whatever reset or an earlier exchange left.
            for (int i = 0; i < data.length; i++) {
                tempData.add(data[i]);
            }

            Byte[] byteArray = tempData.toArray(new Byte[tempData.size()]);
            byte[] primByte = ArrayUtils.toPrimitive(byteArray);
            SettingsManager.getInstance().parseAllSettingsData(primByte);
            finished = true;
        }
    }
}
