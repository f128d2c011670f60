/*
 * Collects the daily activity download. A header frame ending 00 00 FA registers a record with
 * ActivityManager and keeps its ID, and later FA frames add detail to that record. An all-0xFF
 * frame ends the exchange. Branch order matters, since the catch-all ".*fa " also matches both
 * header forms.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.ActivityManager;

import java.util.ArrayList;

public class GetAllDayHandler extends CommandHandler {
    public static final String TAG = "GetActivityHandler";

    public GetAllDayHandler() {
        this.command = BLEService.Command.GET_ALL_DAY;
        this.sendData = BLECommand.Get_All_Daily_Data_Write;
    }

    @Override
    public void handleData(byte[] data, String hexText) {
        if (hexText.matches(".*00 00 fa ")) {
            tempID = ActivityManager.getInstance().parse(data);
        } else if (hexText.matches(".*00 01 fa ")) {
            tempData = new ArrayList<>();
            for (int i = 0; i < 20; i++) {
                tempData.add(data[i]);
            }
        } else if (hexText.matches(".*fa ")) {
            // Detail frames are dropped while tempID is -1, so a header for which parse returned
            // -1 has its details discarded.
            if (tempID != -1) {
                ActivityManager.getInstance().parseDetailData(data, tempID);
            }
        } else if (hexText.matches("ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ")) {
            finished = true;
        }
    }
}
