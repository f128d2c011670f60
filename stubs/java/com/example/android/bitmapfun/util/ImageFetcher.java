// Stand-in for the bitmapfun sample's ImageFetcher (the Android "Displaying Bitmaps Efficiently"
// sample library, not available here).
package com.example.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An ImageWorker that downloads the image at a URL and decodes it down-sampled to about
 * imageSize pixels.
 */
public class ImageFetcher extends ImageWorker {

	private final int imageSize;

	public ImageFetcher(Context context, int imageSize) {
		this.imageSize = imageSize;
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		// This stub downloads into memory with no disk cache, unlike the sample, which caches
		// downloads before decoding.
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(data.toString()).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return decode(out.toByteArray());
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Decodes with the largest power-of-two sample size that keeps both sides at least imageSize.
	 */
	private Bitmap decode(byte[] bytes) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= imageSize && options.outHeight / (sampleSize * 2) >= imageSize) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}
}
