/*
 * Checks the menu's About tab in both cases: a user with a linked band sees the band's model and
 * serial with the info line gone, and a user who declined a band sees only the not-linked message
 * with the model block gone.
 */
package com.cynerix.goup;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.cynerix.guoan.R;

import no.nordicsemi.android.nrftoolbox.proximity.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@Test
	public void aboutShowsTheLinkedBand() {
		Host host = new Host();
		host.addUser("Ann", true);
		host.start();
		Activity tab = host.click(R.id.button4);
		assertEquals(StandInBand.model, host.text(R.id.modelTextView));
		assertEquals("0102030405", host.text(R.id.serialTextView));
		assertEquals(View.GONE, tab.findViewById(R.id.infoTextView).getVisibility());
	}

	@Test
	public void aboutWithoutBandSaysNoneIsLinked() {
		Host host = new Host();
		host.start();
		// Declining a band leaves nothing linked for the About tab to show.
		host.click(R.id.iDontHaveButton);
		Activity tab = host.click(R.id.button4);
		assertEquals(host.app.getString(R.string.device_not_linked), host.text(R.id.infoTextView));
		assertEquals(View.GONE, tab.findViewById(R.id.modelViewLayout).getVisibility());
	}
}
