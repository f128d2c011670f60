// Stand-in for the nRF Toolbox DebugLogger (Nordic Semiconductor): error logging to logcat.
package no.nordicsemi.android.nrftoolbox.utility;

import android.util.Log;

/**
 * Writes debug errors to the Android log.
 */
public class DebugLogger {
	public static void e(String tag, String text) {
		// Always logs. nRF Toolbox's logger logs only in debug builds.
		Log.e(tag, text);
	}
}
