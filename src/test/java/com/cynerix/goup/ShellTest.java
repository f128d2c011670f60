package com.cynerix.goup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.fragment.HomeFragment;
import com.cynerix.guoan.R;

import no.nordicsemi.android.nrftoolbox.proximity.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	@Test
	public void storedUserGoesHomeAndMenuShowsNameAndSignsOut() {
		Host host = new Host();
		host.addUser("Ann", true);
		Activity tabs = host.start();
		assertTrue(tabs instanceof TabActivity);
		assertTrue(tabs.getFragmentManager().findFragmentById(R.id.contentFragment) instanceof HomeFragment);

		tabs.findViewById(R.id.selectButton).performClick();
		View menuName = tabs.findViewById(R.id.userNameTextView);
		assertEquals(View.VISIBLE, ((View) menuName.getParent().getParent()).getVisibility());
		assertEquals("Ann Lee", ((TextView) menuName).getText().toString());

		tabs.findViewById(R.id.button6).performClick();
		host.ok();
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void crackerBandHasNoExerciseTab() {
		Host host = new Host();
		StandInBand.name = "Cracker";
		host.addUser("Ann", true);
		assertFalse(host.start().findViewById(R.id.tabButton3).isEnabled());
	}
}
