/*
 * Gathers run records. A three-frame header (…00 FB, …01 FB, …02 FB) is joined into 60 bytes and
 * passed to RunManager.parseData, and the ID it returns tags every further FB detail frame. An
 * all-0xFF frame ends the exchange.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.RunManager;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class GetRunHandler extends CommandHandler {
    public static final String TAG = "GetActivityHandler";

    public GetRunHandler() {
        this.command = BLEService.Command.GET_ALL_DAY;
        this.sendData = BLECommand.Get_All_Daily_Data_Write;
    }

    @Override
    public void handleData(byte[] data, String hexText) {
        // Matches any frame whose last two bytes are 00 FB and starts a fresh buffer. The three
        // header checks must stay ahead of the general ".* fb " branch, which would otherwise take
        // them; each copy reads indexes 0–19.
        if (hexText.matches(".*00 fb ")) {
            tempData = new ArrayList<>();
            for (int i = 0; i < 20; i++) {
                tempData.add(data[i]);
            }
        } else if (hexText.matches(".*01 fb ")) {
            for (int i = 0; i < 20; i++) {
                tempData.add(data[i]);
            }
        } else if (hexText.matches(".*02 fb ")) {
            for (int i = 0; i < 20; i++) {
                tempData.add(data[i]);
            }
            Byte[] byteArray = tempData.toArray(new Byte[tempData.size()]);
            byte[] primByte = ArrayUtils.toPrimitive(byteArray);
            tempID = RunManager.getInstance().parseData(primByte);
        } else if (hexText.matches(".* fb ")) {
            RunManager.getInstance().parseDetailData104(data, tempID);
        } else if (hexText.matches("ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ")) {
            finished = true;
        }
    }
}
