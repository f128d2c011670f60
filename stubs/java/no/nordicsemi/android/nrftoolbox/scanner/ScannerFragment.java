// Stand-in for the nRF Toolbox ScannerFragment (Nordic Semiconductor); the app only names its
// listener type.
package no.nordicsemi.android.nrftoolbox.scanner;

/**
 * Device picker; only its selection listener type is used.
 */
public class ScannerFragment {
	/**
	 * Empty here. nRF Toolbox's listener declares onDeviceSelected and onDialogCanceled.
	 */
	public interface OnDeviceSelectedListener {
	}
}
