/*
 * Downloads sleep records. Two header frames ending 00 00 FC and 00 01 FC are joined into 40 bytes
 * for SleepManager.parseData, and the ID it returns tags later FC detail frames. An all-0xFF frame
 * finishes.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.SleepManager;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class GetSleepHandler extends CommandHandler {
    public static final String TAG = "GetActivityHandler";

    public GetSleepHandler() {
        this.command = BLEService.Command.GET_ALL_DAY;
        this.sendData = BLECommand.Get_All_Daily_Data_Write;
    }

    @Override
    public void handleData(byte[] data, String hexText) {
        if (hexText.matches(".*00 00 fc ")) {
            tempData = new ArrayList<>();
            for (int i = 0; i < 20; i++) {
                tempData.add(data[i]);
            }
        } else if (hexText.matches(".*00 01 fc ")) {
            for (int i = 0; i < 20; i++) {
                tempData.add(data[i]);
            }
            Byte[] byteArray = tempData.toArray(new Byte[tempData.size()]);
            byte[] primByte = ArrayUtils.toPrimitive(byteArray);
            tempID = SleepManager.getInstance().parseData(primByte);
        } else if (hexText.matches("ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ")) {
            finished = true;
        } else if (hexText.matches(".*fc ")) {
            if (tempID != -1) {
                SleepManager.getInstance().parseDetailData(data, tempID);
            }
        }
    }
}
