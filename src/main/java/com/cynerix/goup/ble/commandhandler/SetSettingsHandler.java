/*
 * Steps through the acknowledgements of a settings upload. A reply ending 00 FF asks DeviceManager
 * to send packet 1. One ending 01 FF sends packet 2 only when the session's device info reports
 * three settings packets, and otherwise finishes; 02 FF finishes.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;

public class SetSettingsHandler extends CommandHandler {
    public static final String TAG = "SetSettingsHandler";

    public SetSettingsHandler() {
        // Its frames are built per packet from the session's settings by DeviceManager.setSettings.
        this.command = BLEService.Command.SET_SETTINGS;
    }

    @Override
    public void handleData(byte[] data, String hexText) {
        if (hexText.matches(".*00 ff ")) {
            DeviceManager.getInstance().setSettings(1);
        } else if (hexText.matches(".*01 ff ")) {
            // The session's deviceInfo is checked here, whereas GetAllSettingsHandler checks
            // DeviceManager's.
            DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
            if (deviceInfo != null && deviceInfo.hasThreeSettingsPackets()) {
                DeviceManager.getInstance().setSettings(2);
            } else {
                finished = true;
            }
        } else if (hexText.matches(".*02 ff ")) {
            finished = true;
        }
    }
}
