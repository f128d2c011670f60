package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;

/**
 * The band confirms the delete with the same FF FF FD tail the request carries.
 */
public class DeleteDataHandler extends CommandHandler {
    public DeleteDataHandler() {
        this.command = BLEService.Command.DELETE_DATA;
        this.sendData = BLECommand.Delete_All_Data_Write;
    }

    @Override
    public void handleData(byte[] data, String hexText) {
        // matches needs the whole text to fit, so the reply must end in lower-case "ff ff fd" with
        // its trailing space.
        if (hexText.matches(".*ff ff fd ")) {
            finished = true;
        }
    }
}
