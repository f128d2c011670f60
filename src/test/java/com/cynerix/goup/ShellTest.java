/*
 * Checks the tab screen for a stored user. It opens on Home. The menu shows the user's name and
 * signs out. Each tab button and menu item puts its own fragment in the content area and marks
 * itself selected. A band named Cracker leaves the exercise tab disabled.
 */
package com.cynerix.goup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.fragment.AboutFragment;
import com.cynerix.goup.fragment.ActivityFragment;
import com.cynerix.goup.fragment.CalibrateHomeFragment;
import com.cynerix.goup.fragment.ExerciseFragment;
import com.cynerix.goup.fragment.HomeFragment;
import com.cynerix.goup.fragment.InteractFragment;
import com.cynerix.goup.fragment.NewsFragment;
import com.cynerix.goup.fragment.RecordFragment;
import com.cynerix.goup.fragment.ScheduleFragment;
import com.cynerix.goup.fragment.SettingsFragment;
import com.cynerix.goup.fragment.SleepFragment;
import com.cynerix.goup.fragment.UserListFragment;
import com.cynerix.goup.fragment.VideoFragment;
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
		// The name view's grandparent is the menu panel, which selectButton makes visible.
		assertEquals(View.VISIBLE, ((View) menuName.getParent().getParent()).getVisibility());
		assertEquals("Ann Lee", ((TextView) menuName).getText().toString());

		// Sign-out asks first; confirming with OK finishes the tab activity.
		tabs.findViewById(R.id.button6).performClick();
		host.ok();
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void tabsAndMenuItemsShowTheirScreens() {
		Host host = new Host();
		host.addUser("Ann", true);
		Activity tabs = host.start();
		// The arrays hold pairs of button id and expected fragment class, read two at a time. Home
		// comes last in each, so both loops end on the screen they started from.
		Object[] tabScreens = { R.id.tabButton1, ActivityFragment.class, R.id.tabButton2, SleepFragment.class,
				R.id.tabButton3, ExerciseFragment.class, R.id.tabButton0, HomeFragment.class };
		Object[] menuScreens = { R.id.button1, UserListFragment.class, R.id.button2, SettingsFragment.class,
				R.id.button3, CalibrateHomeFragment.class, R.id.scheduleButton, ScheduleFragment.class,
				R.id.newsButton, NewsFragment.class, R.id.videoButton, VideoFragment.class,
				R.id.interactButton, InteractFragment.class, R.id.button4, AboutFragment.class,
				R.id.button5, RecordFragment.class, R.id.button0, HomeFragment.class };
		for (int i = 0; i < tabScreens.length; i += 2) {
			host.click((Integer) tabScreens[i]);
			assertTrue(tabs.findViewById((Integer) tabScreens[i]).isSelected());
			assertEquals(tabScreens[i + 1], tabs.getFragmentManager().findFragmentById(R.id.contentFragment).getClass());
		}
		for (int i = 0; i < menuScreens.length; i += 2) {
			// Each menu item is reached by opening the menu first, as a user would.
			host.click(R.id.selectButton);
			host.click((Integer) menuScreens[i]);
			assertTrue(tabs.findViewById((Integer) menuScreens[i]).isSelected());
			assertEquals(menuScreens[i + 1], tabs.getFragmentManager().findFragmentById(R.id.contentFragment).getClass());
		}
	}

	@Test
	public void crackerBandHasNoExerciseTab() {
		Host host = new Host();
		StandInBand.name = "Cracker";
		host.addUser("Ann", true);
		// tabButton3 is the exercise tab; StandInBand.name is set before start, so the tab screen
		// is built for that band.
		assertFalse(host.start().findViewById(R.id.tabButton3).isEnabled());
	}
}
