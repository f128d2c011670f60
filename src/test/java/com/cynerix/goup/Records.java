package com.cynerix.goup;

import no.nordicsemi.android.nrftoolbox.proximity.StandInBand;

import java.util.Calendar;

/** Frames in the layouts the band sends, given to the stand-in band. */
public class Records {
	/** A 20-byte frame: the given leading bytes, [18] = index, [19] = kind. */
	static byte[] frame(int kind, int index, int... bytes) {
		// Zero-filled, so bytes not given stay 0.
		byte[] frame = new byte[20];
		for (int i = 0; i < bytes.length; i++)
			frame[i] = (byte) bytes[i];
		frame[18] = (byte) index;
		frame[19] = (byte) kind;
		return frame;
	}

	/** Writes value little-endian into frame[at .. at+n-1]. */
	static byte[] le(byte[] frame, int at, int value, int n) {
		for (int i = 0; i < n; i++)
			frame[at + i] = (byte) (value >> (8 * i));
		return frame;
	}

	/** Frames one after another, as a manager reads a record's header. */
	static byte[] join(byte[]... frames) {
		byte[] joined = new byte[20 * frames.length];
		for (int i = 0; i < frames.length; i++)
			System.arraycopy(frames[i], 0, joined, 20 * i, 20);
		return joined;
	}

	/** The day's date bytes (day, month, year - 2000) offset by days from today. */
	static int[] day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		// The year is stored as year - 2000 so it fits in one byte.
		return new int[] { c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) - 2000 };
	}

	/** A day header: steps, distance (m) and calories of the day offset from today. */
	static byte[] dayHeader(int offset, int steps, int distance, int calories) {
		int[] d = day(offset);
		byte[] header = frame(0xFA, 0, d[0], d[1], d[2]);
		// Steps at [3..5], distance at [6..8] and calories at [9..11], 3 bytes each.
		return le(le(le(header, 3, steps, 3), 6, distance, 3), 9, calories, 3);
	}

	/**
	 * Today's records on the band: 1234 steps (600 at 8h, 634 at 9h), 987 m, 321 kcal; a sleep
	 * from 01:00 to 03:00 (40 min deep, 60 light, 20 awake); a run from 10:00 to 10:30 of 5000 m,
	 * 300 kcal, 4000 steps at 6 min/km.
	 */
	static void giveTodaysRecords() {
		int[] d = day(0);
		// Two hour slots in frame 2: 600 steps at [0..1] for the hour at [8], and 634 at [9..10]
		// for the hour at [17].
		byte[] hours = le(le(frame(0xFA, 2), 0, 600, 2), 9, 634, 2);
		hours[8] = 8;
		hours[17] = 9;
		StandInBand.addDayFrames(dayHeader(0, 1234, 987, 321), hours);
		StandInBand.addSleepFrames(frame(0xFC, 0, 0, 1, d[0], d[1], d[2], 0, 3, d[0], d[1], d[2], 1, 2, 0),
				frame(0xFC, 1, 0, 2, 50, 0, 0, 1, 10, 0, 0, 8),
				frame(0xFC, 2, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1),
				frame(0xFC, 3, 1, 1, 1, 1, 2, 2, 2, 2, 9, 9, 9, 9, 9, 9, 9, 9));
		giveRun(10, 30, 5000, 4000);
	}

	/** A run today from startHour:00 for minutes, over distance m in steps at an even pace, 300 kcal. */
	static void giveRun(int startHour, int minutes, int distance, int steps) {
		int[] d = day(0);
		// One pace frame per 9 minutes, rounded up: 30 minutes give 4 frames, 10 give 2.
		int frames = (minutes + 8) / 9;
		// The end time is correct only when the run starts on the hour: 10:00 for 30 minutes ends
		// at 10:30.
		byte[] run = frame(0xFB, 0, 0, startHour, d[0], d[1], d[2], minutes % 60, startHour + minutes / 60, d[0], d[1], d[2], 1, frames, 0);
		// Distance at [13..15] and 300 kcal at [16..17]; the second frame has the minutes at [2]
		// and the steps at [3..5].
		StandInBand.addRunFrames(le(le(run, 13, distance, 3), 16, 300, 2), le(frame(0xFB, 1, 0, minutes, 0), 3, steps, 3), frame(0xFB, 2));
		for (int k = 3; k < 3 + frames; k++) {
			byte[] paces = frame(0xFB, k);
			for (int i = 0; i < 9; i++)
				le(paces, 2 * i, minutes * 60000 / distance, 2);
			StandInBand.addRunFrames(paces);
		}
	}
}
