// Stand-in for the nRF Toolbox ScannerServiceParser (Nordic Semiconductor): finds a required
// 128-bit service UUID in BLE advertisement data.
package no.nordicsemi.android.nrftoolbox.scanner;

import java.util.UUID;

/**
 * Walks the advertisement's AD structures (length, type, payload) and notes whether a 128-bit
 * service UUID list holds the required UUID.
 */
public class ScannerServiceParser {
	private static final int SERVICES_MORE_128_BIT = 0x06, SERVICES_COMPLETE_128_BIT = 0x07;
	private static ScannerServiceParser parser;
	private boolean validSensor;

	public static synchronized ScannerServiceParser getParser() {
		if (parser == null)
			parser = new ScannerServiceParser();
		return parser;
	}

	/** Throws on a structure that runs past the data or a UUID list that is not whole UUIDs. */
	public void decodeDeviceAdvData(byte[] data, UUID requiredUUID) throws Exception {
		validSensor = false;
		int index = 0;
		while (index < data.length) {
			int length = data[index] & 0xFF;
			if (length == 0)
				break;
			if (index + length >= data.length)
				throw new Exception("AD structure at " + index + " runs past the data");
			int type = data[index + 1] & 0xFF;
			if (type == SERVICES_MORE_128_BIT || type == SERVICES_COMPLETE_128_BIT) {
				if ((length - 1) % 16 != 0)
					throw new Exception("128-bit UUID list of " + (length - 1) + " bytes");
				for (int at = index + 2; at < index + 1 + length; at += 16) {
					if (requiredUUID.equals(uuidAt(data, at)))
						validSensor = true;
				}
			}
			index += length + 1;
		}
	}

	public boolean isValidSensor() {
		return validSensor;
	}

	/** The 16 little-endian bytes at offset as a UUID. */
	private static UUID uuidAt(byte[] data, int offset) {
		long lsb = 0, msb = 0;
		for (int i = 7; i >= 0; i--) {
			lsb = (lsb << 8) | (data[offset + i] & 0xFF);
			msb = (msb << 8) | (data[offset + 8 + i] & 0xFF);
		}
		return new UUID(msb, lsb);
	}
}
