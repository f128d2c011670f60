/*
 * Checks the club feed screens of the menu against feeds from the Host.Server rule: schedule rows
 * with logos, score and match state, news and video rows whose pictures load and open links
 * through a view intent, and the interact page's links. open starts the app without a band and
 * picks a menu button; rows waits for the feed update and builds each row from the adapter. The
 * last test swaps in a server with a truncated news feed and no video feed.
 */
package com.cynerix.goup;

import static com.cynerix.goup.Host.text;
import static com.cynerix.goup.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.cynerix.goup.manager.GuoanManager;
import com.cynerix.guoan.R;
import com.cynerix.standin.StandInServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The club's feeds, from the app's start through the menu, with the stand-in feed server. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
	@Rule
	public final Host.Server web = new Host.Server();
	private Host host;

	/** Start, "I don't have one", then the menu button. */
	private Activity open(int menuButton) {
		host = new Host();
		host.start();
		// Skips linking a band, which leads to the menu.
		host.click(R.id.iDontHaveButton);
		return host.click(menuButton);
	}

	/** The feed's rows once its update arrived. */
	private View[] rows(Activity tab, int count) {
		ListView list = (ListView) tab.findViewById(R.id.listView);
		// The manager's listener is cleared once the update is delivered, so reaching null means
		// the list holds the new rows.
		until(() -> GuoanManager.getInstance().listener == null);
		assertEquals(count, list.getAdapter().getCount());
		View[] rows = new View[count];
		for (int i = 0; i < count; i++)
			rows[i] = list.getAdapter().getView(i, null, list);
		return rows;
	}

	/** The picture downloaded from the stand-in (64 px wide), not the loading picture. */
	private static void assertPicture(View row) {
		ImageView image = (ImageView) row.findViewById(R.id.image);
		// Waits until the image is a 64-pixel-wide bitmap, which tells the downloaded picture from
		// the loading one.
		until(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64);
	}

	private String clickedLink(View view) {
		view.performClick();
		// Robolectric records started activities instead of launching them; the next one must be a
		// view intent, and its data is the link.
		Intent intent = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void scheduleShowsEachMatchWithLogosScoreAndState() {
		View[] rows = rows(open(R.id.scheduleButton), 3);
		assertEquals("2014-03-08 19:35", text(rows[0], R.id.dateTextView));
		assertEquals("中超第1轮 | 工人体育场", text(rows[0], R.id.siteTextView));
		assertEquals("2:1", text(rows[0], R.id.scoreTextView));
		assertEquals(R.drawable.logo_11, shadowOf(rows[0].findViewById(R.id.logo0Image).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.logo_13, shadowOf(rows[0].findViewById(R.id.logo1Image).getBackground()).getCreatedFromResId());
		// A team with its own logo has its name hidden.
		assertEquals(View.INVISIBLE, rows[0].findViewById(R.id.team0TextView).getVisibility());
		// Final and Upcoming appear in the black state view and Live in the yellow one; row 0
		// hides its yellow view.
		assertEquals("Final", text(rows[0], R.id.blackStateTextView));
		assertEquals(View.VISIBLE, rows[0].findViewById(R.id.blackStateTextView).getVisibility());
		assertEquals(View.INVISIBLE, rows[0].findViewById(R.id.yellowStateTextView).getVisibility());
		// a team with no logo of its own: logo_unknown, and its name shown
		assertEquals(R.drawable.logo_unknown, shadowOf(rows[1].findViewById(R.id.logo1Image).getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, rows[1].findViewById(R.id.team1TextView).getVisibility());
		assertEquals("青岛海牛", text(rows[1], R.id.team1TextView));
		assertEquals("Live", text(rows[1], R.id.yellowStateTextView));
		assertEquals(View.VISIBLE, rows[1].findViewById(R.id.yellowStateTextView).getVisibility());
		assertEquals("0:0", text(rows[2], R.id.scoreTextView));
		assertEquals("Upcoming", text(rows[2], R.id.blackStateTextView));
	}

	@Test
	public void newsShowsPictureAndTitleAndThePictureOpensTheArticle() {
		View[] rows = rows(open(R.id.newsButton), 2);
		assertEquals("Guoan win the opening match", text(rows[0], R.id.newsTextView));
		assertEquals("New signing joins the squad", text(rows[1], R.id.newsTextView));
		// The second row's picture must load, then its cover image opens the article.
		assertPicture(rows[1]);
		assertEquals("http://www.clubfeed.example/news/2", clickedLink(rows[1].findViewById(R.id.coverImage)));
	}

	@Test
	public void videoShowsPictureAndTitleAndATapOpensTheVideo() {
		View[] rows = rows(open(R.id.videoButton), 2);
		assertEquals("Highlights: Guoan 2:1 Evergrande", text(rows[0], R.id.videoTextView));
		assertPicture(rows[0]);
		// For video, a tap on the button image opens the video link.
		assertEquals("http://www.clubfeed.example/video/1", clickedLink(rows[0].findViewById(R.id.buttonImage)));
	}

	@Test
	public void interactRowsOpenTheirPages() {
		Activity tab = open(R.id.interactButton);
		// Each of the three layouts opens its own page with a view intent.
		assertEquals("http://weibo.example/clubpage", clickedLink(tab.findViewById(R.id.weibo0Layout)));
		assertEquals("http://weibo.example/u/0000000001", clickedLink(tab.findViewById(R.id.weibo1Layout)));
		assertEquals("http://weibo.example/fanpage", clickedLink(tab.findViewById(R.id.weibo2Layout)));
	}

	@Test
	public void malformedOrFailingFeedsLeaveTheScreenUsable() throws Exception {
		File dir = Files.createTempDirectory("feeds").toFile();
		new File(dir, "feeds").mkdir();
		// news.json is cut off mid-object, so parsing it fails.
		Files.write(new File(dir, "feeds/news.json").toPath(), "[{\"news\":{\"title\":".getBytes("UTF-8"));
		// The rule's server is stopped and swapped for one serving only this directory.
		web.server.stop();
		web.server = new StandInServer(dir).start();
		Activity tab = open(R.id.newsButton);
		// The broken news feed gives an empty list rather than a crash.
		rows(tab, 0);
		// no video.json: the stand-in answers 404
		tab.findViewById(R.id.videoButton).performClick();
		host.idle();
		rows(tab, 0);
		View content = tab.findViewById(R.id.contentFragment);
		// The content header still reads VIDEO, and the select button still brings up the menu
		// buttons.
		assertEquals("VIDEO", text(content, R.id.userNameTextView));
		content.findViewById(R.id.selectButton).performClick();
		assertTrue(tab.findViewById(R.id.buttonsLayout).isShown());
	}
}
