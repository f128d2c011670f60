/*
 * Static Android UI helpers: one shared progress dialog that showDialog replaces and hideDialog
 * dismisses, a one-button alert, and photo loaders that decode a file downsampled toward a size
 * and then rotate it upright from its EXIF orientation tag. A scaled gender-based default photo
 * and a looping two-frame percentage animation complete the set. File overloads delegate to the
 * String overloads, and each photo loader returns null when nothing could be decoded.
 */
package com.cynerix.goup.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.cynerix.goup.model.User;
import com.cynerix.guoan.R;

import java.io.File;

public class UIUtils {

	/**
	 * Shared by all callers, so at most one progress dialog from these methods is open at a time.
	 */
	private static ProgressDialog progressDialog;

	public static void showDialog(Context context, int stringID) {
		// An earlier dialog is dismissed first so it is not left on screen once its reference is
		// overwritten.
		if (progressDialog != null) {
			progressDialog.dismiss();

		}
		progressDialog = new ProgressDialog(context);
		String string = context.getString(stringID);
		progressDialog.setMessage(string);
		// Back presses cannot close it; it stays until hideDialog runs.
		progressDialog.setCancelable(false);
		progressDialog.show();

	}

	public static void hideDialog() {
		// The reference is dropped after dismissing, so the dialog's Context can be freed.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public static void showAlert(int titleID, int messageID, Context mcontext) {
		String message = mcontext.getString(messageID);
		String title = mcontext.getString(titleID);

		AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
		builder.setMessage(message);
		builder.setTitle(title);

		// Adding buttons
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					// Empty handler; pressing the positive button still closes the dialog.
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		// Creating dialog box
		AlertDialog alert = builder.create();

		alert.show();
	}

	public static Bitmap correctBitmapOrientationFromFile(File bitmapFile,
			Bitmap bmp) {
		return correctBitmapOrientationFromFile(bitmapFile.getPath(), bmp);
	}

	public static Bitmap correctBitmapOrientationFromFile(String bitmapFile,
			Bitmap bmp) {

		Matrix matrix = new Matrix();
		// Stays 0 if reading the EXIF data fails, so the bitmap is copied unrotated.
		int degree = 0;

		try {
			ExifInterface exif = new ExifInterface(bitmapFile);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// A missing tag reads as normal; mirrored or transposed orientations reach the default
			// and are not rotated.
			switch (orientation) {
			case ExifInterface.ORIENTATION_NORMAL:
				degree =0;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				degree = 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
			DLog.e("DLog", "correctBitmapOrientationFromFile" + " : "
					+ e.toString());
		}

		matrix.postRotate(degree);
		// Returns a new bitmap; for 90 or 270 degrees width and height swap, and filtering smooths
		// the rotated pixels.
		Bitmap rotateBMP = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
				bmp.getHeight(), matrix, true);
		return rotateBMP;

	}

	public static Bitmap loadPhotoFromPathAndFitSize(File path, int reqWidth,
			int reqHeight) {
		// A missing file yields null without any decoding.
		if (path.exists()) {
			return loadPhotoFromPathAndFitSize(path.getPath(), reqWidth,
					reqHeight);
		}

		return null;
	}

	public static Bitmap loadPhotoFromPathAndFitSize(String path, int reqWidth,
			int reqHeight) {

		File temp = new File(path);

		if (temp.exists()) {
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// This first pass fills only outWidth and outHeight, allocating no pixels.
			bmOptions.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(path, bmOptions);

			int imageHeight = bmOptions.outHeight;
			int imageWidth = bmOptions.outWidth;
			// Integer division. A 4000x3000 image fitted to 1000x1000 gives min(4, 3) = 3, which
			// the decoder rounds down to 2, so it is decoded at half its size. A required size of 0
			// throws ArithmeticException.
			int scaleFactor = Math.min(imageWidth / reqWidth, imageHeight
					/ reqHeight);

			bmOptions.inJustDecodeBounds = false;
			// An image smaller than the target gives 0 here, which the decoder treats as 1, so it
			// loads at full size.
			bmOptions.inSampleSize = scaleFactor;

			Bitmap bitmap = BitmapFactory.decodeFile(path, bmOptions);

			// A file that is not a decodable image gives null.
			return bitmap == null ? null : correctBitmapOrientationFromFile(path, bitmap);
		}

		return null;
	}

	/**
	 * The caller picks the sample size directly; there is no existence check, so an unreadable
	 * path gives null.
	 */
	public static Bitmap loadPhotoFromPathAndFitSize(File path, int scaleFactor) {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bmOptions.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(path.getPath(), bmOptions);

		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;

		Bitmap bitmap = BitmapFactory.decodeFile(path.getPath(), bmOptions);

		return bitmap == null ? null : correctBitmapOrientationFromFile(path, bitmap);
	}

	public static Bitmap loadDefaultPhoto(Context mcontext, User.Gender gender,
			int reqWidth, int reqHeight) {
		Bitmap defaultBitmap = null;
		// Any other gender value, including null, takes the female drawable.
		if (gender == User.Gender.MALE) {
			defaultBitmap = BitmapFactory.decodeResource(
					mcontext.getResources(), R.drawable.bg_user_male_top);
		} else {
			defaultBitmap = BitmapFactory.decodeResource(
					mcontext.getResources(), R.drawable.bg_user_female_top);
		}

		// Stretched to exactly the requested size, so the aspect ratio is not kept.
		return Bitmap.createScaledBitmap(defaultBitmap, reqWidth, reqHeight,
				false);
	}

	public static ImageView updateCircle(Context mcontext,ImageView iv,int percentage)
	{
		AnimationDrawable percentage_ad;
		// Two frames are chosen: 40 gives circle_40 and circle_39, 0 gives circle_0 twice, 150
		// gives circle_100 twice, and negatives become 0.
		percentage = Math.max(percentage,0);
		int percentage2 = percentage;
		if(percentage > 0 && percentage <= 100)
		{
			percentage2--;
		}
		else if(percentage > 100)
		{
			percentage = 100;
			percentage2 = percentage;
		}


		// If no drawable has this name the id is 0 and getDrawable below throws.
		int percentage_id1 = mcontext.getResources()
				.getIdentifier("circle_" + percentage, "drawable", mcontext.getPackageName());

		int percentage_id2 = mcontext
				.getResources()
				.getIdentifier("circle_" + percentage2, "drawable",
						mcontext.getPackageName());

		Drawable percentage_drawable = mcontext.getResources().getDrawable(
				percentage_id1);
		Drawable percentage_drawable2 = mcontext.getResources().getDrawable(
				percentage_id2);

		percentage_ad = new AnimationDrawable();
		// Loops forever, swapping frames every 500 ms so the last step appears to blink.
		percentage_ad.setOneShot(false);

		percentage_ad.addFrame(percentage_drawable, 500);
		percentage_ad.addFrame(percentage_drawable2, 500);

		iv.setImageDrawable(percentage_ad);

		percentage_ad.start();
		return iv;
	}
}
