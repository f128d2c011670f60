package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.manager.DeviceManager;

public class FindMeHandler extends CommandHandler {
    @Override
    public void handleData(byte[] data, String hexText) {
        // Matches only when hexText begins with the hex text of "FIND", in lowercase and
        // space-separated.
        if (hexText.matches("46 49 4e 44 .*")) {
            // A byte 4 of zero stops the alert and any other value shows it; frames of five bytes
            // or fewer just finish.
            if (data.length > 5) {
                if (data[4] == (byte) 0) {
                    DeviceManager.getInstance().stopAlert();
                } else {
                    DeviceManager.getInstance().showAlert();
                }
            }
            finished = true;
        }
    }
}
