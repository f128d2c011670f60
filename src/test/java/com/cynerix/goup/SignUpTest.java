package com.cynerix.goup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.widget.EditText;

import com.cynerix.goup.activity.SignUpActivity;
import com.cynerix.goup.activity.TabActivity;
import com.cynerix.guoan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
	@Test
	public void bandNoUserOwnsLeadsToSignUp() {
		Host host = new Host();
		host.start().findViewById(R.id.iHaveButton).performClick();
		host.idle();
		assertTrue(host.top() instanceof TabActivity);
		host.bandInRange();
		host.wait(3);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		host.idle();
		Activity signUp = host.top();
		assertTrue(signUp instanceof SignUpActivity);
	}
}
