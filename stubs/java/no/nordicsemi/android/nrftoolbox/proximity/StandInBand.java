// A stand-in for the fitness band hardware, which these machines lack. ProximityService hands it
// every frame the phone writes; it answers through ProximityService the way the band's
// notifications would. Whoever runs it sets its identity and gives it the records it holds.
package no.nordicsemi.android.nrftoolbox.proximity;

import com.cynerix.goup.model.DeviceInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The band: link identity, three settings packets, stored day/sleep/run frames, battery level,
 * and the frames the phone wrote to it.
 */
public class StandInBand {
	/** Address the band answers to; its Bluetooth name (also give it to the BluetoothDevice). */
	public static String address, name;
	/** Model (starting with 'M' selects link layout A), firmware version, manufacture date. */
	public static String model;
	public static int version, year, month, day;
	/** Layout A: five serial bytes; layout B: region, id_c, id_p, pid (the fifth is unused). */
	public static int[] serial;
	public static int batteryLevel;
	/** Every frame the phone wrote, oldest first. */
	public static final List<byte[]> written = new ArrayList<>();
	static ProximityService link;

	private static final List<byte[]> dayFrames = new ArrayList<>(), sleepFrames = new ArrayList<>(), runFrames = new ArrayList<>();
	/** The last SET frame written for each settings packet 0..2, in the phone's "SET" layout. */
	private static final byte[][] settings = new byte[3][];

	static {
		reset();
	}

	/** Back to a fresh band: default identity, factory settings, no records, nothing written. */
	public static void reset() {
		address = "00:11:22:AA:BB:CC";
		name = "Smart Gear";
		model = "M13-1521";
		version = 157;
		year = 2015;
		month = 1;
		day = 1;
		serial = new int[]{1, 2, 3, 4, 5};
		batteryLevel = 100;
		written.clear();
		dayFrames.clear();
		sleepFrames.clear();
		runFrames.clear();
		// 12 h, km, male, 30 years, 170 cm, 70 kg; all switches off, bed 22:00, wake 7:00,
		// window 30 min, sleep 8 h, 10000 steps, 2000 kcal, idle 1 h; hourly alert off 8:00-22:00,
		// 67 in, 154 lb, left hand.
		settings[0] = setFrame(0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 30, 170, 70, 0, 0);
		settings[1] = setFrame(1, 0xE0, 22, 0, 7, 0, 30, 8, 0, 0x10, 0x27, 0, 0xD0, 0x07, 1, 0);
		settings[2] = setFrame(2, 0, 8, 0, 22, 0, 67, 154, 0, 0);
	}

	public static void addDayFrames(byte[]... frames) {
		dayFrames.addAll(Arrays.asList(frames));
	}

	public static void addSleepFrames(byte[]... frames) {
		sleepFrames.addAll(Arrays.asList(frames));
	}

	public static void addRunFrames(byte[]... frames) {
		runFrames.addAll(Arrays.asList(frames));
	}

	/** The band's find button: "FIND" with [4]=01 asks the phone to ring, 00 to stop. */
	public static void sendFind(boolean ring) {
		byte[] frame = tagged("FIND");
		frame[4] = (byte) (ring ? 1 : 0);
		notifyFrame(frame);
	}

	/** The band writes the phone's alert level (2 = high). */
	public static void sendAlertLevel(int level) {
		if (link != null)
			link.notifyAlertLevel(level);
	}

	/** Advertisement data: flags, the complete 128-bit service list (little-endian) and the name. */
	public static byte[] scanRecord() {
		UUID uuid = com.cynerix.goup.ble.BLEService.NORMAL_COMM_SERVICE_UUID;
		byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
		byte[] record = new byte[3 + 18 + 2 + nameBytes.length];
		record[0] = 2;
		record[1] = 0x01;
		record[2] = 0x06;
		record[3] = 17;
		record[4] = 0x07;
		for (int i = 0; i < 8; i++) {
			record[5 + i] = (byte) (uuid.getLeastSignificantBits() >> (8 * i));
			record[13 + i] = (byte) (uuid.getMostSignificantBits() >> (8 * i));
		}
		record[21] = (byte) (nameBytes.length + 1);
		record[22] = 0x09;
		System.arraycopy(nameBytes, 0, record, 23, nameBytes.length);
		return record;
	}

	/** One frame from the phone; answers what the band answers and keeps the frame. */
	static void write(byte[] frame) {
		written.add(frame.clone());
		int last = frame[19] & 0xFF;
		if ((frame[0] & 0xFF) == 0xEE && (frame[1] & 0xFF) == 0xEE) {
			notifyFrame(linkReply());
		} else if ((frame[18] & 0xFF) == 0xEE && last == 0xEE) {
			boolean three = new DeviceInfo(address, name, model, version, null, "").hasThreeSettingsPackets();
			for (int k = 0; k < (three ? 3 : 2); k++)
				notifyFrame(settingsPacket(k));
		} else if (startsWith(frame, "SET") && last == 0xFF && frame[18] >= 0 && frame[18] <= 2) {
			settings[frame[18]] = frame.clone();
			notifyFrame(frame);
		} else if (startsWith(frame, "REGU") || startsWith(frame, "NAME")) {
			notifyFrame(frame);
		} else if (startsWith(frame, "DAILY") && last == 0xFA) {
			sendRecords(dayFrames);
		} else if (startsWith(frame, "SLEEP") && last == 0xFC) {
			sendRecords(sleepFrames);
		} else if (startsWith(frame, "RUN") && last == 0xFB) {
			sendRecords(runFrames);
		} else if ((frame[17] & 0xFF) == 0xFF && (frame[18] & 0xFF) == 0xFF && last == 0xFD) {
			dayFrames.clear();
			sleepFrames.clear();
			runFrames.clear();
			notifyFrame(frame);
		} else if (startsWith(frame, "END")) {
			ProximityService service = link;
			notifyFrame(frame);
			service.dropLink();
		}
	}

	private static byte[] linkReply() {
		byte[] frame = new byte[20];
		frame[0] = (byte) 0xEE;
		frame[1] = (byte) 0xEE;
		if (model.startsWith("M")) {
			putText(frame, 2, model, 8);
			frame[10] = (byte) version;
			frame[11] = (byte) (year - 2010);
			frame[12] = (byte) month;
			frame[13] = (byte) day;
			for (int i = 0; i < 5; i++)
				frame[15 + i] = (byte) serial[i];
		} else {
			putText(frame, 2, model, 7);
			frame[9] = (byte) version;
			frame[10] = (byte) serial[0];
			putLE16(frame, 11, serial[1]);
			putLE16(frame, 13, serial[2]);
			frame[15] = (byte) (year - 2000);
			frame[16] = (byte) month;
			frame[17] = (byte) day;
			putLE16(frame, 18, serial[3]);
		}
		return frame;
	}

	/** Packet k carries bytes 3..17 of the last SET frame k, then 00 k EE EE. */
	private static byte[] settingsPacket(int k) {
		byte[] frame = new byte[20];
		System.arraycopy(settings[k], 3, frame, 0, 15);
		frame[17] = (byte) k;
		frame[18] = (byte) 0xEE;
		frame[19] = (byte) 0xEE;
		return frame;
	}

	/** The stored frames of one kind, then twenty FF to end them. */
	private static void sendRecords(List<byte[]> frames) {
		for (byte[] frame : frames)
			notifyFrame(frame.clone());
		byte[] end = new byte[20];
		Arrays.fill(end, (byte) 0xFF);
		notifyFrame(end);
	}

	private static void notifyFrame(byte[] frame) {
		if (link != null)
			link.notifyFrame(frame);
	}

	private static byte[] setFrame(int index, int... payload) {
		byte[] frame = tagged("SET");
		for (int i = 0; i < payload.length; i++)
			frame[3 + i] = (byte) payload[i];
		frame[18] = (byte) index;
		frame[19] = (byte) 0xFF;
		return frame;
	}

	private static byte[] tagged(String tag) {
		byte[] frame = new byte[20];
		putText(frame, 0, tag, tag.length());
		return frame;
	}

	/** ASCII text, cut or padded with spaces to width. */
	private static void putText(byte[] frame, int at, String text, int width) {
		byte[] bytes = String.format("%-" + width + "s", text).getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(bytes, 0, frame, at, width);
	}

	private static void putLE16(byte[] frame, int at, int value) {
		frame[at] = (byte) value;
		frame[at + 1] = (byte) (value >> 8);
	}

	private static boolean startsWith(byte[] frame, String tag) {
		for (int i = 0; i < tag.length(); i++)
			if (frame[i] != tag.charAt(i))
				return false;
		return true;
	}
}
