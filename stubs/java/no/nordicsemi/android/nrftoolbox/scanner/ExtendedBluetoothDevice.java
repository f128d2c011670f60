// Stand-in for the nRF Toolbox ExtendedBluetoothDevice (Nordic Semiconductor): a scanned device
// with its signal strength and bond state.
package no.nordicsemi.android.nrftoolbox.scanner;

import android.bluetooth.BluetoothDevice;

/**
 * A device as the scanner saw it.
 */
public class ExtendedBluetoothDevice {
	public BluetoothDevice device;
	public int rssi;
	public boolean isBonded;

	public ExtendedBluetoothDevice(BluetoothDevice device, int rssi, boolean isBonded) {
		this.device = device;
		this.rssi = rssi;
		this.isBonded = isBonded;
	}
}
