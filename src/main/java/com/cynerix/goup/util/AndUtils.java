package com.cynerix.goup.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Patterns;

import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.guoan.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers for dates in the app time zone, unit conversions, byte packing for the band,
 * text formatting, files and simple HTTP. A null TimeZone means TimeZone.getDefault() and a null
 * Date gives null.
 */
public final class AndUtils {

	public static final String TAG = "AndUtils";

	/**
	 * Stored dates are written in UTC with a fixed width, so SQL can compare and sort them as text.
	 */
	private static final String DB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final int HTTP_TIMEOUT = 15000;

	private AndUtils() {
	}

	private static Calendar calendar(Date date, TimeZone timeZone) {
		Calendar cal = Calendar.getInstance(timeZone == null ? TimeZone.getDefault() : timeZone);
		cal.setTime(date);
		return cal;
	}

	private static SimpleDateFormat dbFormat() {
		// A new formatter is made per call because SimpleDateFormat cannot be shared across
		// threads. Locale.US keeps the digits ASCII, so the stored text parses and sorts the same
		// everywhere.
		SimpleDateFormat format = new SimpleDateFormat(DB_DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	// ---- bytes ----

	/**
	 * Appends in place and returns the same list; a null list gives a new one.
	 */
	public static List<Byte> appendBytes(List<Byte> list, byte[] data) {
		if (list == null) {
			list = new ArrayList<Byte>();
		}
		for (byte b : data) {
			list.add(b);
		}
		return list;
	}

	public static byte[] toByteArray(List<Byte> list) {
		byte[] bytes = new byte[list.size()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = list.get(i);
		}
		return bytes;
	}

	/**
	 * UTF-8 bytes, not padded, cut to at most maxBytes without splitting a character.
	 */
	public static byte[] bytesFromString(String string, int maxBytes) {
		if (string == null) {
			return new byte[0];
		}
		byte[] bytes;
		try {
			bytes = string.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new byte[0];
		}
		if (bytes.length <= maxBytes) {
			return bytes;
		}
		// bytes[maxBytes] exists because the array is longer than maxBytes. Example: "aé" takes
		// three bytes; with maxBytes 2 the cut would split é, so only "a" is kept.
		int length = maxBytes;
		// a continuation byte (10xxxxxx) at the cut means its character started before the cut
		while (length > 0 && (bytes[length] & 0xC0) == 0x80) {
			length--;
		}
		return Arrays.copyOf(bytes, length);
	}

	/**
	 * Lowercase two-digit hex with a space after every byte, e.g. {0x46, 0x0A} gives "46 0a ".
	 */
	public static String stringFromBytes(byte[] data) {
		StringBuilder builder = new StringBuilder(data.length * 3);
		for (byte b : data) {
			builder.append(String.format(Locale.US, "%02x ", b & 0xFF));
		}
		return builder.toString();
	}

	// ---- dates ----

	/**
	 * Database text of a date, the exact inverse of dateFromString; null gives null.
	 */
	public static String stringFromDate(Date date) {
		if (date == null) {
			return null;
		}
		return dbFormat().format(date);
	}

	/**
	 * Parses text written by stringFromDate; null, "", "null" or unparsable text gives null.
	 */
	public static Date dateFromString(String string) {
		if (string == null || string.length() == 0) {
			return null;
		}
		try {
			return dbFormat().parse(string);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Midnight of the given day; month is 1 to 12.
	 */
	public static Date getDateByInt(int year, int month, int day, TimeZone timeZone) {
		return getDateByInt(year, month, day, 0, 0, 0, timeZone);
	}

	public static Date getDateByInt(int year, int month, int day, int hour, int minute, int second, TimeZone timeZone) {
		Calendar cal = Calendar.getInstance(timeZone == null ? TimeZone.getDefault() : timeZone);
		// clear() also zeroes the milliseconds, so equal arguments give equal Dates. Calendar
		// months are 0-based, hence month - 1. The calendar is lenient, so day 32 rolls into the
		// next month.
		cal.clear();
		cal.set(year, month - 1, day, hour, minute, second);
		return cal.getTime();
	}

	/**
	 * Adds to a calendar field in the zone; days keep local midnight across daylight-saving changes.
	 */
	private static Date offset(Date date, int field, int amount, TimeZone timeZone) {
		if (date == null) {
			return null;
		}
		Calendar cal = calendar(date, timeZone);
		// Adding months clamps the day, so January 31 plus one month gives the last day of
		// February.
		cal.add(field, amount);
		return cal.getTime();
	}

	public static Date getDateOffsetMinute(Date date, int minutes, TimeZone timeZone) {
		return offset(date, Calendar.MINUTE, minutes, timeZone);
	}

	public static Date getDateOffsetDay(Date date, int days, TimeZone timeZone) {
		return offset(date, Calendar.DAY_OF_MONTH, days, timeZone);
	}

	public static Date getDateOffsetMonth(Date date, int months, TimeZone timeZone) {
		return offset(date, Calendar.MONTH, months, timeZone);
	}

	/**
	 * 00:00:00.000 of the date's local day.
	 */
	public static Date getNormalizedDate(Date date, TimeZone timeZone) {
		if (date == null) {
			return null;
		}
		Calendar cal = calendar(date, timeZone);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Midnight of the first day of the week, as the calendar's locale defines it.
	 */
	public static Date getNormalizedWeek(Date date, TimeZone timeZone) {
		if (date == null) {
			return null;
		}
		Calendar cal = calendar(getNormalizedDate(date, timeZone), timeZone);
		// Example: a Wednesday with Sunday as first day steps back (4 - 1 + 7) % 7 = 3 days. A
		// Sunday with Monday first steps back 6 days.
		int offset = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
		cal.add(Calendar.DAY_OF_MONTH, -offset);
		return cal.getTime();
	}

	public static Date getNormalizedMonth(Date date, TimeZone timeZone) {
		if (date == null) {
			return null;
		}
		Calendar cal = calendar(getNormalizedDate(date, timeZone), timeZone);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return cal.getTime();
	}

	/**
	 * Shifts the instant so that the system wall-clock time reads the same in the app time zone;
	 * the identity while both zones agree.
	 */
	public static Date getAppDateFromSystemDate(Date date, TimeZone appTimeZone) {
		if (date == null) {
			return null;
		}
		TimeZone appZone = appTimeZone == null ? TimeZone.getDefault() : appTimeZone;
		long time = date.getTime();
		// Example: with the system at UTC+8 and the app at UTC, a system wall time of 10:00 moves
		// 8 hours later, so it reads 10:00 in UTC.
		return new Date(time + TimeZone.getDefault().getOffset(time) - appZone.getOffset(time));
	}

	/**
	 * Whole days from start to end, rounded so a range crossing a daylight-saving change still
	 * counts its calendar days; may be zero or negative.
	 */
	public static int daysBetween(Date startDate, Date endDate) {
		// A 23-hour day gives 0.96, which rounds to 1. Seven days that include a spring change
		// give 167 h / 24 = 6.96, which rounds to 7.
		return (int) Math.round((endDate.getTime() - startDate.getTime()) / 86400000d);
	}

	/**
	 * Whole years since the date of birth as of today; null gives 0.
	 */
	public static int getAge(Date dateOfBirth) {
		if (dateOfBirth == null) {
			return 0;
		}
		Calendar birth = calendar(dateOfBirth, null);
		Calendar now = calendar(new Date(), null);
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		// The year difference is cut by one until this year's birthday is reached, using the
		// default zone.
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
				&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}

	/**
	 * 12-hour clock time, e.g. "9:05 PM".
	 */
	public static String dateStringFromCustomFormat(Date date, TimeZone timeZone) {
		if (date == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("h:mm a", Locale.US);
		format.setTimeZone(timeZone == null ? TimeZone.getDefault() : timeZone);
		return format.format(date);
	}

	// ---- time intervals (seconds) ----

	/**
	 * {hours, minutes, seconds}; hours do not wrap at 24.
	 */
	public static int[] timesFromTimeInterval(long interval) {
		// Example: 90061 gives {25, 1, 1}.
		return new int[] { (int) (interval / 3600), (int) (interval % 3600 / 60), (int) (interval % 60) };
	}

	public static long intervalFromTimes(int hours, int minutes) {
		// Long arithmetic keeps large hour counts from overflowing int.
		return hours * 3600L + minutes * 60L;
	}

	/**
	 * "HH:mm", e.g. 23400 gives "06:30".
	 */
	public static String stringFromTimeInterval(long interval) {
		int[] times = timesFromTimeInterval(interval);
		// Hours past 99 widen the field, e.g. 360000 gives "100:00".
		return String.format(Locale.US, "%02d:%02d", times[0], times[1]);
	}

	/**
	 * "H:mm", e.g. 28800 gives "8:00".
	 */
	public static String stringFromTimeIntervalNoPad(long interval) {
		int[] times = timesFromTimeInterval(interval);
		return String.format(Locale.US, "%d:%02d", times[0], times[1]);
	}

	/**
	 * Clock time of seconds after midnight: "23:30" for FORMAT_24, "11:30 PM" for FORMAT_12.
	 */
	public static String stringFromTimeIntervalNoPad(long interval, Settings.TimeFormat timeFormat) {
		int[] times = timesFromTimeInterval(interval);
		// Hours wrap at 24 here. 0 reads "12:00 AM" and 43200 reads "12:00 PM".
		int hour = times[0] % 24;
		if (timeFormat == Settings.TimeFormat.FORMAT_12) {
			int hour12 = hour % 12 == 0 ? 12 : hour % 12;
			return String.format(Locale.US, "%d:%02d %s", hour12, times[1], hour < 12 ? "AM" : "PM");
		}
		return String.format(Locale.US, "%d:%02d", hour, times[1]);
	}

	/**
	 * "H:mm:ss", e.g. 3600 gives "1:00:00".
	 */
	public static String stringFromTimeIntervalWithSecNoPad(long interval) {
		int[] times = timesFromTimeInterval(interval);
		return String.format(Locale.US, "%d:%02d:%02d", times[0], times[1], times[2]);
	}

	// ---- units ----

	public static float cmConvertToInch(float cm) {
		return cm / 2.54f;
	}

	public static float inchConvertToCM(float inch) {
		return inch * 2.54f;
	}

	public static float kgConvertToLb(float kg) {
		return kg * 2.20462f;
	}

	public static float lbConvertToKG(float lb) {
		return lb / 2.20462f;
	}

	public static float kmConvertToMile(float km) {
		return km * 0.621371f;
	}

	public static float mileConvertToKm(float mile) {
		return mile * 1.609344f;
	}

	public static float mConvertToMile(float metre) {
		return metre / 1609.344f;
	}

	/**
	 * Speed in units per hour from a pace in minutes per unit; 0 when the pace is not positive.
	 */
	public static float speedFromPace(float pace) {
		if (pace <= 0) {
			return 0;
		}
		// Example: 6 min/km gives 10 km/h.
		return 60f / pace;
	}

	/**
	 * Feet and inches, e.g. 67 gives "5 ft 7 in".
	 */
	public static String ftLongStringFromInch(int inches, Context context) {
		return (inches / 12) + " " + context.getString(R.string.ft) + " " + (inches % 12) + " "
				+ context.getString(R.string.in);
	}

	public static String cmConvertToFeet(float cm, Context context) {
		// 170 cm is about 66.9 inches, which rounds to 67 and gives 5 ft 7 in.
		return ftLongStringFromInch(Math.round(cmConvertToInch(cm)), context);
	}

	public static float convertDpToPixels(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Bottom margin for the achartengine charts; no device needs an adjustment, so dp is returned.
	 */
	public static float dirtyAChartEngineFixBottom(Context context, float dp) {
		return dp;
	}

	/**
	 * Parsed number, or 0 when the text is not a number.
	 */
	public static float getPositiveNumberFromString(String string) {
		try {
			// Negative numbers and "NaN" come back as parsed.
			return Float.parseFloat(string);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---- body and goals ----

	public static int calculateWalkStride(int heightCM) {
		// Example: 180 cm gives a walk stride of 75 and a run stride of 117.
		return Math.round(heightCM * 0.415f);
	}

	public static int calculateRunStride(int heightCM) {
		return Math.round(heightCM * 0.65f);
	}

	public static float getBmi(float weightKG, float heightCM) {
		float heightM = heightCM / 100f;
		// Example: 70 kg at 175 cm gives about 22.9. This is float division, so a zero height
		// gives Infinity or NaN instead of an exception.
		return weightKG / (heightM * heightM);
	}

	/**
	 * Daily energy in kcal by the Mifflin-St Jeor resting formula, with weight and height taken in
	 * the units passed.
	 */
	public static float getCalories(int age, User.Gender gender, int weight, int height) {
		// Example: a 30-year-old male, 70 kg and 175 cm, gives 700 + 1093.75 - 150 + 5 = 1648.75.
		float calories = 10f * weight + 6.25f * height - 5f * age;
		return calories + (gender == User.Gender.FEMALE ? -161 : 5);
	}

	/**
	 * Daily exercise goal in seconds: one hour, or 90 minutes with a BMI of 25 or more.
	 */
	public static long getExerciseTime(float bmi, User.Gender gender, int age) {
		// Only the BMI decides, and a BMI of exactly 25 already gets 5400 s.
		return bmi >= 25 ? 5400 : 3600;
	}

	/**
	 * Sleep goal in seconds by age.
	 */
	public static long goalSleepFromAge(int age) {
		float hours;
		// The bounds are inclusive: age 12 gets 10 hours, and 65 gets 7.5 hours, which is 27000 s.
		if (age <= 5) {
			hours = 11;
		} else if (age <= 12) {
			hours = 10;
		} else if (age <= 17) {
			hours = 9;
		} else if (age <= 64) {
			hours = 8;
		} else {
			hours = 7.5f;
		}
		return (long) (hours * 3600);
	}

	// ---- text ----

	public static boolean isValidEmail(String string) {
		// Null and empty text are rejected before the pattern is tried.
		return string != null && string.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(string).matches();
	}

	/**
	 * "logo_11.png" gives "logo_11"; a name without a dot is returned unchanged.
	 */
	public static String trimSuffix(String name) {
		int index = name.lastIndexOf('.');
		// Only the last dot counts: "a.b.png" gives "a.b", and ".png" gives "".
		return index < 0 ? name : name.substring(0, index);
	}

	/**
	 * Percent-escapes a URL query, keeping & = ' , * ? / : ( ) literal and writing spaces as %20.
	 */
	public static String stringByAddingPercentEscapesUsingEncoding(String string, String encoding)
			throws UnsupportedEncodingException {
		// URLEncoder writes a space as "+" and a literal "+" as "%2B", so replacing "+" afterwards
		// changes only spaces.
		String encoded = URLEncoder.encode(string, encoding).replace("+", "%20");
		String[][] kept = { { "%26", "&" }, { "%3D", "=" }, { "%27", "'" }, { "%2C", "," }, { "%2A", "*" },
				{ "%3F", "?" }, { "%2F", "/" }, { "%3A", ":" }, { "%28", "(" }, { "%29", ")" } };
		for (String[] pair : kept) {
			encoded = encoded.replace(pair[0], pair[1]);
		}
		return encoded;
	}

	// ---- system ----

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Contact display name for a phone number, else the number itself, else ""; never null.
	 */
	public static String getNameFromContactNumber(Context context, String number) {
		if (number == null || number.length() == 0) {
			return "";
		}
		String name = number;
		Cursor cursor = null;
		try {
			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			cursor = context.getContentResolver().query(uri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
			// A contact without a display name falls back to the number.
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
				name = cursor.getString(0);
			}
		} catch (Exception e) {
			// Failures, such as a SecurityException without contacts permission, are logged and
			// the number is returned.
			DLog.e(TAG, "contact lookup failed " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return name;
	}

	/**
	 * Blocking GET; the UTF-8 body, or null on any error or a non-2xx status.
	 */
	public static String getHttpContent(String urlString) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urlString).openConnection();
			connection.setConnectTimeout(HTTP_TIMEOUT);
			// Blocks the caller for up to 15 s to connect and up to 15 s for each read.
			connection.setReadTimeout(HTTP_TIMEOUT);
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			DLog.e(TAG, "getHttpContent failed " + e);
			return null;
		} finally {
			// Runs on every path, including the early return for a non-2xx status.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	// ---- files ----

	public static void copyFile(File source, File destination) throws IOException {
		InputStream in = new FileInputStream(source);
		try {
			// Opened inside the outer try so the input still closes when the destination cannot be
			// opened. An existing destination file is overwritten.
			OutputStream out = new FileOutputStream(destination);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Per-user file the camera app writes to.
	 */
	public static File getPhotoExternalPathFromUserId(Context context, int userID) {
		return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo_" + userID + ".jpg");
	}

	/**
	 * Per-user photo kept in the app's private files.
	 */
	public static File getPhotoPathFromUserId(Context context, int userID) {
		return new File(context.getFilesDir(), "photo_" + userID + ".jpg");
	}

	public static void deleteExternalPathFromUserId(Context context, int userID) {
		// The result of delete is ignored, so a missing file is not an error.
		getPhotoExternalPathFromUserId(context, userID).delete();
	}

	public static File getPictureExternalPathByString(Context context, String name) {
		return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name + ".jpg");
	}
}
