package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;

/**
 * The band echoes "END" before it drops the link; the unlink itself is reported from the
 * disconnect.
 */
public class UnlinkDataHandler extends CommandHandler {
    public UnlinkDataHandler() {
        this.command = BLEService.Command.UNLINK;
        this.sendData = BLECommand.End_Connect_BLE_Write;
    }

    @Override
    public void handleData(byte[] data, String hexText) {
        // Whole-text match: the reply must begin with these three bytes, written in lower-case hex
        // with spaces.
        if (hexText.matches("45 4e 44 .*")) {
            finished = true;
        }
    }
}
