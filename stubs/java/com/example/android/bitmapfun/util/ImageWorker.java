// Stand-in for the bitmapfun sample's ImageWorker (the Android "Displaying Bitmaps Efficiently"
// sample library, not available here).
package com.example.android.bitmapfun.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Loads images into ImageViews off the main thread. A memory-cache hit is shown at once; otherwise
 * the loading image is shown, the bitmap is made in the background by processBitmap, cached, and
 * set on the view if the view still wants that image (the view is tagged with its data).
 */
public abstract class ImageWorker {

	private ImageCache imageCache;
	private int loadingImage;
	private ImageWorkerAdapter adapter;

	/**
	 * A source of image data for a worker; nothing in this app reads it.
	 */
	public static class ImageWorkerAdapter {
	}

	/**
	 * Makes the bitmap for data (e.g. downloads a URL) on a background thread; null on failure.
	 */
	protected abstract Bitmap processBitmap(Object data);

	public void setAdapter(ImageWorkerAdapter adapter) {
		this.adapter = adapter;
	}

	public void setLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void setImageCache(ImageCache imageCache) {
		this.imageCache = imageCache;
	}

	public void loadImage(Object data, ImageView imageView) {
		// Overwrites any tag the caller put on the view. The bitmapfun sample instead tracks loads
		// through the view's drawable and cancels older ones.
		imageView.setTag(data);
		Bitmap bitmap = imageCache != null && data != null ? imageCache.getBitmapFromMemCache(data.toString()) : null;
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		if (loadingImage != 0) {
			imageView.setImageResource(loadingImage);
		}
		if (data != null) {
			new LoadTask(data, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {

		private final Object data;
		private final ImageView imageView;

		LoadTask(Object data, ImageView imageView) {
			this.data = data;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = processBitmap(data);
			if (bitmap != null && imageCache != null) {
				imageCache.addBitmapToCache(data.toString(), bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null && data.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
