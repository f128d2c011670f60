// Stand-in for the bitmapfun sample's Utils (the Android "Displaying Bitmaps Efficiently" sample
// library, not available here).
package com.example.android.bitmapfun.util;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Device helpers.
 */
public class Utils {

	/** The app's memory class in megabytes. */
	public static int getMemoryClass(Context context) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}
}
