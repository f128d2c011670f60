package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLEService;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for a single request/reply exchange: DeviceManager sends the request, then each 20-byte
 * reply is passed to handleData until finished is set.
 */
public abstract class CommandHandler {
    public BLEService.Command command;

    public boolean finished = false;
    public int tempID = 0;
    public List<Byte> tempData;

    public byte[] sendData;

    public abstract void handleData(byte[] data, String hexText);

    /**
     * Call before reuse, because tempData starts out null and the subclasses add to it across
     * packets.
     */
    public void reset() {
        finished = false;
        tempID = 0;
        tempData = new ArrayList<>();
    }
}
