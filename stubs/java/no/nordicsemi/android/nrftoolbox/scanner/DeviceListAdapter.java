// Stand-in for the nRF Toolbox DeviceListAdapter (Nordic Semiconductor): the scanner's list of
// bonded and found devices (never shown by this app, so no views).
package no.nordicsemi.android.nrftoolbox.scanner;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps bonded devices and scanned devices, one entry per address, with their latest RSSI.
 */
public class DeviceListAdapter {
	public final List<ExtendedBluetoothDevice> bondedDevices = new ArrayList<>();
	public final List<ExtendedBluetoothDevice> scannedDevices = new ArrayList<>();

	/**
	 * The context is ignored. nRF Toolbox's version is a BaseAdapter that inflates list rows.
	 */
	public DeviceListAdapter(Context context) {
	}

	public void addBondedDevice(ExtendedBluetoothDevice device) {
		bondedDevices.add(device);
	}

	public void updateRssiOfBondedDevice(String address, int rssi) {
		ExtendedBluetoothDevice bonded = find(bondedDevices, address);
		if (bonded != null)
			bonded.rssi = rssi;
	}

	public void addOrUpdateDevice(ExtendedBluetoothDevice device) {
		ExtendedBluetoothDevice known = find(scannedDevices, device.device.getAddress());
		if (known != null)
			known.rssi = device.rssi;
		else
			scannedDevices.add(device);
	}

	private static ExtendedBluetoothDevice find(List<ExtendedBluetoothDevice> list, String address) {
		for (ExtendedBluetoothDevice each : list)
			if (each.device.getAddress().equals(address))
				return each;
		return null;
	}
}
