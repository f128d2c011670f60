package com.cynerix.goup.ble.commandhandler;

public class SetUsernameHandler extends CommandHandler {
    @Override
    public void handleData(byte[] data, String driverMsg) {
        // Upper-case hex of "NAME"; a lowercase driverMsg like the other handlers match would
        // never match this.
        if (driverMsg.matches("4E 41 4D 45 .*")) {
            finished = true;
        }
    }
}
