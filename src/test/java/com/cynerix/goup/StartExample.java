package com.cynerix.goup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cynerix.guoan.R;
import com.cynerix.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The start example: runs the app from its launcher screen under Robolectric with the stand-in band
 * in range (holding today's records) and the stand-in web server running, signs a new user up with
 * the band and walks through the screens, printing each screen's texts and saving a screenshot of it
 * under target/screens/. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h640dp") // tall enough for the home screen's sleep bar
public class StartExample {
	private Host host;
	private int shots;

	@Test
	public void run() throws IOException {
		host = new Host();
		host.runServices = true;
		StandInServer server = new StandInServer().start();
		// The records are set before the start, so the band already holds them when the app
		// connects.
		Records.giveTodaysRecords();
		Activity first = host.start();
		host.locate(39.9042, 116.4074);
		show("first run", first);

		host.click(R.id.iHaveButton);
		host.bandInRange();
		// Gives the scan time to find the band.
		host.wait(3);
		show("new band found", host.top());
		host.ok();
		// Picks the first listed band.
		shadowOf(Host.alert()).clickOnItem(0);
		host.idle();

		Activity signUp = host.top();
		((EditText) signUp.findViewById(R.id.firstNameEditText)).setText("Ann");
		((EditText) signUp.findViewById(R.id.lastNameEditText)).setText("Lee");
		((EditText) signUp.findViewById(R.id.emailEditText)).setText("ann@example.com");
		show("sign-up", signUp);
		// The previous button submits the sign-up.
		host.click(R.id.previousButton);
		Activity tabs = host.top();
		show("first-time settings", tabs);

		int[] menu = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.scheduleButton, R.id.newsButton,
				R.id.videoButton, R.id.interactButton, R.id.button4, R.id.button5 };
		for (int id : menu) {
			tabs.findViewById(R.id.selectButton).performClick();
			// Lets the menu open before its item is clicked.
			host.idle();
			TextView item = tabs.findViewById(id);
			item.performClick();
			host.wait(1);
			show("menu " + item.getText(), tabs);
		}
		// Returns home so that the tab walk starts from the home screen.
		tabs.findViewById(R.id.button0).performClick();
		for (int id : new int[] { R.id.tabButton1, R.id.tabButton2, R.id.tabButton3, R.id.tabButton0 }) {
			TextView tab = tabs.findViewById(id);
			tab.performClick();
			host.wait(1);
			show("tab " + tab.getText(), tabs);
		}
		server.stop();
	}

	/** Prints the texts a person would read on the screen (and on a dialog over it) and saves its picture. */
	private void show(String name, Activity activity) throws IOException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the next frame lays out what changed
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already have been dismissed, so only a showing one is read.
		if (dialog != null && dialog.isShowing())
			collect(dialog.getWindow().getDecorView(), texts.append(" | dialog:"));
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "):" + texts);
		// Bitmap.createBitmap throws on a zero width or height, so a view not yet laid out still
		// gives a 1 x 1 picture.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// The files are numbered in the order shown, and each run of non-word characters becomes
		// one underscore: the third screen, "menu Home", becomes 03-menu_Home.png.
		try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++shots, name.replaceAll("\\W+", "_"))))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void collect(View view, StringBuilder texts) {
		// A hidden view's children are skipped with it, so only readable texts are collected,
		// depth first.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(" [").append(((TextView) view).getText()).append(']');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
