package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;

/**
 * The band acknowledges the stride frame by echoing it, so a reply starting with "REGU" ends the
 * command.
 */
public class SetStrideHandler extends CommandHandler {
    public SetStrideHandler() {
        this.command = BLEService.Command.SET_STRIDE;
        this.sendData = BLECommand.Set_Stride;
    }

    @Override
    public void handleData(byte[] data, String hexText) {
        // Whole-text match: the reply must begin with these four bytes, each written as two digits
        // and a space.
        if (hexText.matches("52 45 47 55 .*")) {
            finished = true;
        }
    }
}
