package com.cynerix.goup.ble.commandhandler;

public class SetUsernameHandler extends CommandHandler {
    @Override
    public void handleData(byte[] data, String hexText) {
        // Lower-case hex of "NAME", as hexText is written.
        if (hexText.matches("4e 41 4d 45 .*")) {
            finished = true;
        }
    }
}
