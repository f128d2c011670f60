/*
 * Exercises the menu's user list and the profile. Tapping a row switches the session user and
 * loads that user's settings. A confirmed long press deletes the user and moves the session to the
 * first one left. A photo file that does not decode falls back to the default picture. The profile
 * shows BMI, edits the name, and stores a photo returned by the camera through
 * MediaProviderStandIn.
 */
package com.cynerix.goup;

import static com.cynerix.goup.Host.alertMessage;
import static com.cynerix.goup.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.guoan.R;

import media.MediaProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class UserTest {
	/** Opens the menu's User list; its rows are laid out. */
	static ListView userList(Host host) {
		ListView list = (ListView) host.click(R.id.button1).findViewById(R.id.listView);
		// populateItems lays the rows out so getChildAt can return them.
		shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void tapSwitchesToTheUserAndLongPressDeletesMovingTheSessionToTheFirstRemaining() {
		Host host = new Host();
		User bob = host.addUser("Bob", true);
		// Each goal is set on the session's settings and saved for the user just added: Bob gets
		// 7000, Ann 9000.
		Session.getInstance().settings.goalSteps = 7000;
		SettingsManager.getInstance().save(Session.getInstance().settings, bob);
		User ann = host.addUser("Ann", true);
		Session.getInstance().settings.goalSteps = 9000;
		SettingsManager.getInstance().save(Session.getInstance().settings, ann);
		host.start();
		ListView list = userList(host);
		assertEquals(2, list.getCount());
		// Row 0 is Bob, the first user added.
		View row = list.getChildAt(0);
		assertEquals("Bob Lee|Gender : Male|Height : 170 cm|Weight : 70 kg", text(row, R.id.userName) + "|" + text(row, R.id.userGender)
				+ "|" + text(row, R.id.userHeight) + "|" + text(row, R.id.userWeight));
		shadowOf(list).performItemClick(0);
		host.idle();
		assertEquals(bob.userID, Session.getInstance().user.userID);
		assertEquals(7000, Session.getInstance().settings.goalSteps);
		assertEquals("Bob Lee", host.text(R.id.nameTextView));

		list = userList(host);
		// The long-click listener is called directly for position 0; the confirmation names that
		// user.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		assertEquals("Do you really want to delete Bob Lee ?", alertMessage());
		host.ok();
		assertEquals(1, list.getCount());
		// With Bob gone, Ann is the first user left, and her saved 9000-step goal is loaded.
		assertEquals(ann.userID, Session.getInstance().user.userID);
		assertEquals(9000, Session.getInstance().settings.goalSteps);
	}

	@Test
	public void aPhotoFileThatIsNoImageLeavesTheRowWithTheDefaultPhoto() throws Exception {
		Host host = new Host();
		File photo = AndUtils.getPhotoPathFromUserId(host.app, host.addUser("Ann", true).userID);
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), "not an image".getBytes());
		// With this flag off, Robolectric gives no bitmap for bytes that are not an image, so the
		// text file decodes to nothing.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device decodes: no bitmap from it
		host.start();
		ImageView image = (ImageView) userList(host).getChildAt(0).findViewById(R.id.userImage);
		// The row's bitmap was created from the empty_photo resource.
		assertEquals(R.drawable.empty_photo, shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId());
	}

	@Test
	public void profileShowsBmiEditsTheNameAndKeepsTheTakenPhoto() throws Exception {
		Host host = new Host();
		int id = host.addUser("Ann", true).userID;
		MediaProviderStandIn media = Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaStore.AUTHORITY);
		host.start();
		shadowOf(userList(host)).performItemClick(0);
		host.idle();
		// BMI from 170 cm and 70 kg: 70 / 1.7² ≈ 24.2, shown as 24.
		assertEquals("24", host.text(R.id.userBMITextView));
		ImageView top = (ImageView) host.top().findViewById(R.id.imageViewTopBackground);
		assertEquals(32, ((BitmapDrawable) top.getDrawable()).getBitmap().getHeight());

		host.click(R.id.nameTextView);
		// A blank entry does not become the name; the next two entries set the first and last
		// name, and the first name is saved at once.
		host.enter(" ");
		host.enter("Anna");
		host.enter("Smith");
		assertEquals("Anna Smith", host.text(R.id.nameTextView));
		assertEquals("Anna", host.query("SELECT first_name FROM user WHERE user_id = " + id));

		Activity tab = host.top();
		tab.findViewById(R.id.takePhotoButton).performClick();
		// The camera intent comes from the tab activity's queue. The MediaProviderStandIn maps its
		// output URI to a file, and a real PNG copied there acts as the taken picture.
		ShadowActivity.IntentForResult capture = shadowOf(tab).getNextStartedActivityForResult();
		shadowOf(host.app).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		File taken = media.file((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		Files.copy(Paths.get("src/main/res/drawable/empty_photo.png"), taken.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(tab).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
		// On RESULT_OK the picture moves to the user's photo path, and the top background is
		// redrawn from it: its bitmap height goes from 32 to 64.
		assertTrue(AndUtils.getPhotoPathFromUserId(host.app, id).exists());
		assertFalse(taken.exists());
		assertEquals(64, ((BitmapDrawable) top.getDrawable()).getBitmap().getHeight());
	}
}
