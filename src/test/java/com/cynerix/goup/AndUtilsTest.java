/*
 * Pins down the AndUtils helpers with fixed inputs and the rounded outputs they give: the hex text
 * of byte frames, the text form of stored dates, and the weight, length, distance, pace and
 * time-interval conversions.
 */
package com.cynerix.goup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynerix.goup.util.AndUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The rules the frames, the stored dates and the unit displays rest on. */
@RunWith(RobolectricTestRunner.class)
public class AndUtilsTest {
	@Test
	public void framesReadAsLowerCaseHexWithASpaceAfterEachByte() {
		// 0xFF is a negative byte yet still reads as ff, so its sign never reaches the text.
		assertEquals("46 0a ff ", AndUtils.stringFromBytes(new byte[] { 0x46, 0x0A, (byte) 0xFF }));
	}

	@Test
	public void storedDateTextRoundTripsToTheSecondAndSortsInTimeOrder() {
		Date date = new Date(1418400005000L);
		assertEquals(date, AndUtils.dateFromString(AndUtils.stringFromDate(date)));
		assertTrue(AndUtils.stringFromDate(new Date(999999999000L)).compareTo(AndUtils.stringFromDate(date)) < 0);
		assertNull(AndUtils.stringFromDate(null));
		assertNull(AndUtils.dateFromString("null"));
		assertNull(AndUtils.dateFromString(""));
	}

	@Test
	public void unitConversions() {
		// 70 kg is about 154.32 lb, and 154.32 lb converts back to 70 kg.
		assertEquals(154, Math.round(AndUtils.kgConvertToLb(70)));
		assertEquals(70, Math.round(AndUtils.lbConvertToKG(154.32f)));
		assertEquals(67, Math.round(AndUtils.cmConvertToInch(170)));
		assertEquals("5 ft 7 in", AndUtils.ftLongStringFromInch(67, RuntimeEnvironment.getApplication()));
		// 5 km is about 3.107 miles; adding 0.005 and truncating the hundredfold value rounds it
		// to 3.11.
		assertEquals(311, (int) (100 * (0.005f + AndUtils.kmConvertToMile(5))));
		assertEquals(5f, AndUtils.speedFromPace(12), 0.001f);
		assertEquals(0f, AndUtils.speedFromPace(0), 0f);
		// 3725 s splits into 1 h, 2 min and 5 s; intervalFromTimes turns 1 h and 2 min back into
		// 3720 s.
		assertArrayEquals(new int[] { 1, 2, 5 }, AndUtils.timesFromTimeInterval(3725));
		assertEquals(3720, AndUtils.intervalFromTimes(1, 2));
	}
}
