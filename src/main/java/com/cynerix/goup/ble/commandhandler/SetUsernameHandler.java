package com.cynerix.goup.ble.commandhandler;

public class SetUsernameHandler extends CommandHandler {
    @Override
    public void handleData(byte[] data, String driverMsg) {
        // Lower-case hex of "NAME", as driverMsg is written.
        if (driverMsg.matches("4e 41 4d 45 .*")) {
            finished = true;
        }
    }
}
