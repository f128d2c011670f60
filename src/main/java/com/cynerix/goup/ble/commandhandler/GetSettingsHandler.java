/*
 * Requests settings with the same frame as GetAllSettingsHandler but always stops after two reply
 * frames. The 00 00 EE EE frame starts the buffer, the 00 01 EE EE frame completes it, and the
 * joined bytes go to SettingsManager.parseData.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.util.AndUtils;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class GetSettingsHandler extends CommandHandler {
    public final static String TAG = "GetSettingsHandler";

    public GetSettingsHandler() {
        this.command = BLEService.Command.GET_SETTINGS;
        this.sendData = BLECommand.Get_Setting_Write;
    }

    @Override
    public void handleData(byte[] data, String hexText) {
        if (hexText.matches(".*00 00 ee ee ")) {
            tempData = new ArrayList<>();
            tempData = AndUtils.appendBytes(tempData, data);
        } else if (hexText.matches(".*00 01 ee ee ")) {
            // Any 00 01 frame is appended to the existing list, so the 00 00 frame (or a reset)
            // must come first to create it.
            for (int i = 0; i < data.length; i++) {
                tempData.add(data[i]);
            }

            Byte[] byteArray = tempData.toArray(new Byte[tempData.size()]);
            byte[] primByte = ArrayUtils.toPrimitive(byteArray);
            SettingsManager.getInstance().parseData(primByte);
            finished = true;
        }
    }
}
