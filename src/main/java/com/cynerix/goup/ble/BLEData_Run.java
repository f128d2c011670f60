package com.cynerix.goup.ble;

/**
 * Holder for run data read from the band; it carries no fields yet.
 */
public class BLEData_Run {
}
