// Stand-in for the bitmapfun sample's Images provider (the Android "Displaying Bitmaps
// Efficiently" sample library, not available here).
package com.example.android.bitmapfun.provider;

import com.example.android.bitmapfun.util.ImageWorker;

/**
 * Shared image sources for workers.
 */
public class Images {

	public static ImageWorker.ImageWorkerAdapter imageThumbWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter();
}
