package com.cynerix.goup;

import static com.cynerix.goup.SettingsTest.click;
import static com.cynerix.goup.SettingsTest.dialog;
import static com.cynerix.goup.SettingsTest.ok;
import static com.cynerix.goup.SettingsTest.query;
import static com.cynerix.goup.SettingsTest.storeUser;
import static com.cynerix.goup.SettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.guoan.R;

import media.MediaProviderStandIn;

import no.nordicsemi.android.nrftoolbox.proximity.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class UserTest {
	/** Opens the menu's User list; its rows are laid out. */
	static ListView userList(Host host) {
		ListView list = (ListView) click(host, R.id.button1).findViewById(R.id.listView);
		shadowOf(list).populateItems();
		return list;
	}

	static String row(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	static void answer(Host host, String name) {
		((EditText) shadowOf((AlertDialog) dialog()).getView()).setText(name);
		ok(host);
	}

	@Test
	public void tapSwitchesToTheUserAndLongPressDeletesMovingTheSessionToTheFirstRemaining() {
		Host host = new Host();
		User bob = storeUser(host, "Bob", StandInBand.name, 7000);
		User ann = storeUser(host, "Ann", StandInBand.name, 9000);
		host.start();
		ListView list = userList(host);
		assertEquals(2, list.getCount());
		assertEquals("Bob Test|Gender : Male|Height : 170 cm|Weight : 70 kg", row(list, 0, R.id.userName) + "|" + row(list, 0, R.id.userGender)
				+ "|" + row(list, 0, R.id.userHeight) + "|" + row(list, 0, R.id.userWeight));
		shadowOf(list).performItemClick(0);
		host.idle();
		assertEquals(bob.userID, Session.getInstance().user.userID);
		assertEquals(7000, Session.getInstance().settings.goalSteps);
		assertEquals("Bob Test", text(host, R.id.nameTextView));

		list = userList(host);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		assertEquals("Do you really want to delete Bob Test ?", shadowOf((AlertDialog) dialog()).getMessage().toString());
		ok(host);
		assertEquals(1, list.getCount());
		assertEquals(ann.userID, Session.getInstance().user.userID);
		assertEquals(9000, Session.getInstance().settings.goalSteps);
	}

	@Test
	public void profileShowsBmiEditsTheNameAndKeepsTheTakenPhoto() throws Exception {
		Host host = new Host();
		int id = storeUser(host, "Ann", StandInBand.name, 10000).userID;
		MediaProviderStandIn media = Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaStore.AUTHORITY);
		host.start();
		shadowOf(userList(host)).performItemClick(0);
		host.idle();
		assertEquals("24", text(host, R.id.userBMITextView));
		ImageView top = (ImageView) host.top().findViewById(R.id.imageViewTopBackground);
		assertEquals(32, ((BitmapDrawable) top.getDrawable()).getBitmap().getHeight());

		click(host, R.id.nameTextView);
		answer(host, " ");
		answer(host, "Anna");
		answer(host, "Smith");
		assertEquals("Anna Smith", text(host, R.id.nameTextView));
		assertEquals("Anna", query(host, "SELECT first_name FROM user WHERE user_id = " + id));

		Activity tab = host.top();
		tab.findViewById(R.id.takePhotoButton).performClick();
		ShadowActivity.IntentForResult capture = shadowOf(tab).getNextStartedActivityForResult();
		shadowOf(host.app).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		File taken = media.file((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		Files.copy(Paths.get("src/main/res/drawable/empty_photo.png"), taken.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(tab).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
		assertTrue(AndUtils.getPhotoPathFromUserId(host.app, id).exists());
		assertFalse(taken.exists());
		assertEquals(64, ((BitmapDrawable) top.getDrawable()).getBitmap().getHeight());
	}
}
