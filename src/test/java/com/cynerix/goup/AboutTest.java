package com.cynerix.goup;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.cynerix.goup.model.Settings;
import com.cynerix.guoan.R;

import no.nordicsemi.android.nrftoolbox.proximity.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void aboutShowsTheLinkedBand() {
		Host host = new Host();
		CalibrationTest.userWithBand(host, Settings.DistanceUnit.KM);
		Activity tab = host.start();
		CalibrationTest.menu(host, tab, R.id.button4);
		assertEquals(StandInBand.model, text(tab, R.id.modelTextView));
		assertEquals("0102030405", text(tab, R.id.serialTextView));
		assertEquals(View.GONE, tab.findViewById(R.id.infoTextView).getVisibility());
	}

	@Test
	public void aboutWithoutBandSaysNoneIsLinked() {
		Host host = new Host();
		Activity tab = host.start();
		tab.findViewById(R.id.iDontHaveButton).performClick();
		host.idle();
		tab = host.top();
		CalibrationTest.menu(host, tab, R.id.button4);
		assertEquals(host.app.getString(R.string.device_not_linked), text(tab, R.id.infoTextView));
		assertEquals(View.GONE, tab.findViewById(R.id.modelViewLayout).getVisibility());
	}
}
