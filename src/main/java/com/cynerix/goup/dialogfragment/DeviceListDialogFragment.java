package com.cynerix.goup.dialogfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.guoan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the devices found by the last discovery, by name or else by address. Tapping one tells
 * every listener its index in DeviceManager's device list and closes the dialog.
 */
public class DeviceListDialogFragment extends DialogFragment {

	public interface DeviceListDialogFragmentListener {
		void onDeviceSelected(int which);
	}

	/**
	 * Listeners are never removed, and one added twice is told twice.
	 */
	private List<DeviceListDialogFragmentListener> listeners = new ArrayList<DeviceListDialogFragmentListener>();

	public DeviceListDialogFragment() {
	}

	public void addListener(DeviceListDialogFragmentListener listener) {
		listeners.add(listener);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The list is read once when the dialog is built, and the index sent to listeners follows
		// this order. It matches DeviceManager's list only while that list is unchanged.
		List<BluetoothDevice> devices = DeviceManager.getInstance().getDeviceList();
		String[] names = new String[devices.size()];
		for (int i = 0; i < names.length; i++) {
			BluetoothDevice device = devices.get(i);
			String name = null;
			try {
				name = device.getName();
			} catch (SecurityException e) {
				// Newer systems refuse the name without the connect permission.
			}
			// A null or empty name shows the address instead.
			names[i] = (name == null || name.equals("")) ? device.getAddress() : name;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.choose_your_device);
		builder.setItems(names, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				for (DeviceListDialogFragmentListener listener : listeners) {
					listener.onDeviceSelected(which);
				}
			}
		});

		return builder.create();
	}
}
