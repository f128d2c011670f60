/*
 * Covers sign-up after a new band is linked. A filled form creates user, settings, calibration and
 * device rows from the band's values, then opens first-time settings. Bad fields show an alert and
 * create nothing. Next skips to Home. Without a linked band, sign-up refuses.
 */
package com.cynerix.goup;

import static com.cynerix.goup.Host.alertMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.widget.EditText;

import com.cynerix.goup.activity.SignUpActivity;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.goup.manager.Session;
import com.cynerix.guoan.R;

import no.nordicsemi.android.nrftoolbox.proximity.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
	/**
	 * JUnit creates a new instance for each test, so every test gets its own Host.
	 */
	private final Host host = new Host();

	/** From the first-run screen through the home screen's sync to the sign-up screen, with the band linked. */
	static Activity reachSignUp(Host host) {
		host.start();
		host.click(R.id.iHaveButton);
		assertTrue(host.top() instanceof TabActivity);
		host.bandInRange();
		host.chooseTheNewBand();
		assertTrue(host.top() instanceof SignUpActivity);
		return host.top();
	}

	/**
	 * previousButton submits the sign-up form, so the three fields must be set before it is
	 * clicked.
	 */
	static void fill(Activity signUp, String first, String last, String email) {
		((EditText) signUp.findViewById(R.id.firstNameEditText)).setText(first);
		((EditText) signUp.findViewById(R.id.lastNameEditText)).setText(last);
		((EditText) signUp.findViewById(R.id.emailEditText)).setText(email);
		signUp.findViewById(R.id.previousButton).performClick();
	}

	private long users() {
		return DatabaseUtils.queryNumEntries(host.db(), "user");
	}

	@Test
	public void signUpCreatesRowsFromBandSettings() {
		fill(reachSignUp(host), "Ann", "Lee", "ann@example.com");
		host.idle();
		assertEquals(1, users());
		// The password column holds a 32-hex-digit salt and a 64-hex-digit hash joined by a colon.
		assertTrue(host.query("SELECT password FROM user").matches("[0-9a-f]{32}:[0-9a-f]{64}")); // salt:hash, not the password
		assertEquals(1, DatabaseUtils.queryNumEntries(host.db(), "settings"));
		assertEquals(1, DatabaseUtils.queryNumEntries(host.db(), "calibration"));
		// The device row is keyed by the band's address.
		assertEquals(1, DatabaseUtils.queryNumEntries(host.db(), "device", "device_id=?", new String[] { StandInBand.address }));
		// the stand-in band's factory settings: 170 cm, 70 kg, 10000 steps
		assertEquals(170, Session.getInstance().user.height);
		assertEquals(70, Session.getInstance().user.weight);
		assertEquals(10000, Session.getInstance().settings.goalSteps);
		// After sign-up, the tab screen is opened with startFragment set to FIRST_TIME_SETTINGS.
		assertEquals(TabActivity.StartFragment.FIRST_TIME_SETTINGS.ordinal(),
				host.top().getIntent().getIntExtra("startFragment", -1));
	}

	@Test
	public void fieldErrorsShowTheirAlertAndCreateNothing() {
		host.addUser("Bob", true);
		// Bob is stored but signed out, and the band gets another address before reachSignUp,
		// which still asserts that sign-up is reached.
		Session.getInstance().clearUserSession();
		StandInBand.address = "00:11:22:AA:BB:DD";
		Activity signUp = reachSignUp(host);
		fill(signUp, "", "Lee", "ann@example.com");
		// A failing submit keeps the same activity, so it is filled again. The email check rejects
		// "ann@" and an address Bob already uses.
		assertEquals(host.app.getString(R.string.user_name_isEmpty), alertMessage());
		fill(signUp, "Ann", "Lee", "ann@");
		assertEquals(host.app.getString(R.string.email_is_invalid), alertMessage());
		fill(signUp, "Ann", "Lee", "Bob@example.com");
		assertEquals(host.app.getString(R.string.email_already_in_use), alertMessage());
		// Only Bob's row exists after the three failures.
		assertEquals(1, users());
	}

	@Test
	public void nextGoesHome() {
		reachSignUp(host).findViewById(R.id.nextButton).performClick();
		host.idle();
		assertEquals(TabActivity.StartFragment.HOME.ordinal(), host.top().getIntent().getIntExtra("startFragment", -1));
	}

	@Test
	public void withNoBandLinkedSignUpSaysSo() {
		host.start();
		// Built directly instead of through the band flow, so no band is linked.
		Activity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		fill(signUp, "Ann", "Lee", "ann@example.com");
		assertEquals(host.app.getString(R.string.device_not_linked), alertMessage());
		assertEquals(0, users());
	}
}
