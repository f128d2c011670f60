/*
 * Hosts the main screen, where a bottom bar of four tabs and a left sliding menu both swap
 * fragments into the one contentFragment container. onCreate reads the integer "startFragment"
 * extra to choose the first fragment, then builds the tab buttons and the menu. Before replacing
 * the content, showContent and the tab click listener each empty the whole fragment back stack, so
 * onBackPressed can only pop entries added after the latest switch. The Session singleton supplies
 * the setup flag, the signed-in user and the device type. The device type picks between the two
 * settings fragments and can disable the fourth tab, and every touch updates Session's
 * lastTouchTime.
 */
package com.cynerix.goup.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.fragment.AboutFragment;
import com.cynerix.goup.fragment.ActivityFragment;
import com.cynerix.goup.fragment.BaseFragmentListener;
import com.cynerix.goup.fragment.CalibrateHomeFragment;
import com.cynerix.goup.fragment.ExerciseFragment;
import com.cynerix.goup.fragment.HomeFragment;
import com.cynerix.goup.fragment.InteractFragment;
import com.cynerix.goup.fragment.NewsFragment;
import com.cynerix.goup.fragment.RecordFragment;
import com.cynerix.goup.fragment.ScheduleFragment;
import com.cynerix.goup.fragment.SettingsCrackerFragment;
import com.cynerix.goup.fragment.SettingsFragment;
import com.cynerix.goup.fragment.SleepFragment;
import com.cynerix.goup.fragment.UserListFragment;
import com.cynerix.goup.fragment.VideoFragment;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.DLog;
import com.cynerix.guoan.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the BaseFragmentListener for the fragments it hosts; onShowMenu is the callback that
 * opens the sliding menu.
 */
public class TabActivity extends FragmentActivity implements BaseFragmentListener{
	private static final String TAG = "TabActivity";
    private static final int REQUEST_SELECT_DEVICE 	= 1;
    private static final int REQUEST_ENABLE_BT 		= 2;
    private static final int BLE_PROFILE_CONNECTED 		= 20;
	private static final int BLE_PROFILE_DISCONNECTED 	= 21;
    private static final int STATE_OFF = 10;
    
	private static final int STATE_READY = 10;
	
	/**
	 * onCreate decodes this by ordinal, so 0 gives HOME, 1 gives FIRST_TIME_SETTINGS, and any
	 * other value throws ArrayIndexOutOfBoundsException.
	 */
	public enum StartFragment {
		HOME, FIRST_TIME_SETTINGS
	}
	/**
	 * There is one value per sliding-menu entry. SIGN_OUT is never passed to showContent in this
	 * class, because onButton6 opens a confirmation dialog instead.
	 */
	public enum MenuItem {
		HOME, USER, SETTINGS, CALIBRATE, SCHEDULE, NEWS, VIDEO, INTERACT, ABOUT, MAINTENANCE, SIGN_OUT
	}
	
	Context context;

	private static BluetoothDevice device = null;
	private static BLEService service = null;
	private static BluetoothAdapter btAdapter = null;
	
	SlidingMenu menu;
	
	/**
	 * Each button's index here equals the tag set in setUpTabButtons (0-3), which lets the click
	 * listener select the tapped tab with tabButtons.get(tag).
	 */
	protected List<Button> tabButtons = new ArrayList<Button>();
	/**
	 * setUpMenu fills this with eleven buttons in MenuItem order, and showContent relies on that
	 * order.
	 */
	protected List<Button> menuButtons = new ArrayList<Button>();
	
	LinearLayout tabBarLayout;
	
	private Handler handler = new Handler();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DLog.e(TAG, "onCreate");
		
		DLog.e(TAG, "Session hasStarted:" + Session.getInstance().hasSetUp);
		
		// When Session reports setup as incomplete, StartActivity is launched; CLEAR_TOP brings an
		// existing StartActivity instance forward and clears the activities above it.
		if (!Session.getInstance().hasSetUp) {
			Intent intent = new Intent(this, StartActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		
		context = this;
		
		// The launching intent must carry extras. If the "startFragment" key is missing,
		// Bundle.getInt returns 0, which maps to HOME.
		int startFragmentInt = getIntent().getExtras().getInt("startFragment");
		DLog.e("", "startFragmentInt:"+startFragmentInt);
		
		// The layout must be inflated before setUpTabButtons and the tabLayout lookup can find
		// their views.
		setContentView(R.layout.sc_tab);
		
		tabBarLayout = (LinearLayout)findViewById(R.id.tabLayout);
		
		setUpTabButtons();
		
		
		// Pops every back-stack entry, the first one included, so the start fragment becomes the
		// root of the container.
		getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

		StartFragment startFragment = StartFragment.values()[startFragmentInt];
		Fragment fragment = null;
		switch (startFragment) {
		case FIRST_TIME_SETTINGS:
			DLog.e("", "FIRST_TIME_SETTINGS");
			
			// The device type decides which settings fragment appears, and isFirst marks it as the
			// first-run variant.
			if (checkCracker()) {
				fragment = new SettingsCrackerFragment();
				((SettingsCrackerFragment)fragment).isFirst = true;
			} else {
				fragment = new SettingsFragment();
				((SettingsFragment)fragment).isFirst = true;
			}
			break;
			
		default:
			DLog.e("", "default");
			fragment = new HomeFragment();
			break;
		}


		// Every content fragment this activity installs uses the same tag "TAG", so a lookup by
		// that tag finds whichever fragment was placed last.
		fragmentTransaction.replace(R.id.contentFragment, fragment, "TAG");
		fragmentTransaction.commit();
		
		// The first tab is marked selected even when the first-run settings screen is the one
		// shown.
		tabButtons.get(0).setSelected(true);
		
		
		// The menu buttons live in R.layout.menu, which setUpMenu installs, so they are looked up
		// there rather than here.
		setUpMenu();
		
	}
	
	/**
	 * Gives each tab its index as a tag and registers one shared click listener. When checkCracker
	 * is true, the fourth tab is disabled and greyed, so the listener never sees tag 3.
	 */
	private void setUpTabButtons() {
    	Typeface.createFromAsset(getResources().getAssets(), "fonts/VictoryExtendedBold.ttf");
		Button tabButton0 = (Button)findViewById(R.id.tabButton0);
		Button tabButton1 = (Button)findViewById(R.id.tabButton1);
		Button tabButton2 = (Button)findViewById(R.id.tabButton2);
		Button tabButton3 = (Button)findViewById(R.id.tabButton3);
		
		tabButton0.setTag(0);
		tabButton1.setTag(1);
		tabButton2.setTag(2);
		tabButton3.setTag(3);
		
		if (checkCracker()) {
			tabButton3.setEnabled(false);
			tabButton3.setTextColor(getResources().getColor(R.color.gray));
		}
		
		tabButtons.add(tabButton0);
		tabButtons.add(tabButton1);
		tabButtons.add(tabButton2);
		tabButtons.add(tabButton3);
		
		for (Button button : tabButtons) {
			button.setOnClickListener(tabButtonClickListener);
		}
    	
    }
	
	/**
	 * Maps tag 0-3 to Home, Activity, Sleep or Exercise, and an unknown tag leaves fragment null
	 * so the tap changes nothing. On a match it empties the back stack, swaps the content and
	 * moves the selected state: tapping tag 2, for example, shows SleepFragment and selects only
	 * tabButtons.get(2).
	 */
	private View.OnClickListener tabButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int tag = (Integer)v.getTag();
			
			Fragment fragment = null;
			switch (tag) {
            case 0:
                fragment = new HomeFragment();
                break;
            case 1:
                fragment = new ActivityFragment();
                break;
            case 2:
                fragment = new SleepFragment();
                break;
            case 3:
                fragment = new ExerciseFragment();
                break;
            }
			
    	    if (fragment != null) {
    	        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    	        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
    	        fragmentTransaction.replace(R.id.contentFragment, fragment, "TAG");
                fragmentTransaction.commit();
                for (Button button : tabButtons) {
                	button.setSelected(false);
                }
                tabButtons.get(tag).setSelected(true);
    	    }
			
		}
		
    };
    
	/**
	 * Attaches a left SlidingMenu and collects its eleven buttons in MenuItem order; b4-b7 are
	 * schedule, news, video and interact, and b8-b10 are button4-button6. Only b0 starts out
	 * selected. Clicks are not wired here, and the public onButtonN and onXButton methods have the
	 * (View) signature used by layout onClick attributes.
	 */
	private void setUpMenu() {

		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu);
		
		Button b0 = (Button)findViewById(R.id.button0);
		Button b1 = (Button)findViewById(R.id.button1);
		Button b2 = (Button)findViewById(R.id.button2);
		Button b3 = (Button)findViewById(R.id.button3);
		Button b4 = (Button)findViewById(R.id.scheduleButton);
		Button b5 = (Button)findViewById(R.id.newsButton);
		Button b6 = (Button)findViewById(R.id.videoButton);
		Button b7 = (Button)findViewById(R.id.interactButton);
		Button b8 = (Button)findViewById(R.id.button4);
		Button b9 = (Button)findViewById(R.id.button5);
		Button b10 = (Button)findViewById(R.id.button6);

		menuButtons.add(b0);
		menuButtons.add(b1);
		menuButtons.add(b2);
		menuButtons.add(b3);
		menuButtons.add(b4);
		menuButtons.add(b5);
		menuButtons.add(b6);
		menuButtons.add(b7);
		menuButtons.add(b8);
		menuButtons.add(b9);
		menuButtons.add(b10);
		
		b0.setSelected(true);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Every return to the foreground asks the DeviceManager singleton to stop its
		// notification.
		DeviceManager.getInstance().stopNotification();
		
		DLog.e(TAG, "onResume(A)");
	}
	
	@Override
	protected void onPause() {
		
		DLog.e(TAG, "onPause(A)");
		
		super.onPause();
	}
	
	/**
	 * The header name is re-read from Session each time the menu opens, so a user change since the
	 * last opening shows up, and with no user the name is cleared rather than left stale.
	 */
	@Override
	public void onShowMenu() {
		
		TextView nameTextView = (TextView)findViewById(R.id.userNameTextView);
		
		User user = Session.getInstance().user;
		if (user != null) {
			nameTextView.setText(user.firstName + " " + user.lastName);
		} else {
			nameTextView.setText("");
		}
		
		menu.showMenu();
		
	}
	
	/**
	 * Builds the fragment for menuItem, empties the back stack, replaces the content, closes the
	 * menu, then syncs the selection state of both the menu buttons and the tab bar. SIGN_OUT has
	 * no case of its own, so it falls to default, which shows HomeFragment and selects b10.
	 */
	public void showContent(MenuItem menuItem){
		
	
	    Fragment fragment = null;
	    switch (menuItem) {
            // user
            case USER:
                fragment = new UserListFragment();
                break;
                
            // settings
            case SETTINGS:
            	// Uses the same device-type check as onCreate, but leaves isFirst unset, so the
            	// regular settings screen opens.
            	if (checkCracker()) {
            		fragment = new SettingsCrackerFragment();
            	} else {
            		fragment = new SettingsFragment();
            	}
                
                break;

            // calibrate
            case CALIBRATE:
                fragment = new CalibrateHomeFragment();
                break;

            // schedule
            case SCHEDULE:
                fragment = new ScheduleFragment();
                break;

            // news
            case NEWS:
                fragment = new NewsFragment();
                break;

            // video
            case VIDEO:
                fragment = new VideoFragment();
                break;

            // interact
            case INTERACT:
                fragment = new InteractFragment();
                break;

            // about
            case ABOUT:
                fragment = new AboutFragment();
                break;

            // maintenance
            case MAINTENANCE:
                fragment = new RecordFragment();
                break;

            // home
            case HOME:
            default:
                fragment = new HomeFragment();
                break;
        }

	    getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
	    fragmentTransaction.replace(R.id.contentFragment, fragment, "TAG");
        fragmentTransaction.commit();
	    menu.showContent();
	    
	    for (Button button : menuButtons) {
        	button.setSelected(false);
        }
        // Selection uses the MenuItem ordinal as the index into menuButtons, so the enum order
        // must match the order buttons are added in setUpMenu; MAINTENANCE (9) lands on b9.
        menuButtons.get(menuItem.ordinal()).setSelected(true);
        
        for (Button button : tabButtons) {
        	button.setSelected(false);
        }
        // Any menu choice resets the tab bar to the first tab, matching the HomeFragment shown for
        // HOME.
        tabButtons.get(0).setSelected(true);
	}
	
	/**
	 * Takes View.VISIBLE, INVISIBLE or GONE, and only the tab bar layout changes, not the content
	 * container.
	 */
	public void setTabBarVisibility(int visibility) {
		tabBarLayout.setVisibility(visibility);
	}
	
	/**
	 * Each menu handler maps one layout button to a MenuItem. button4 opens ABOUT and button5
	 * opens MAINTENANCE, while the schedule, news, video and interact buttons have their own
	 * handlers below.
	 */
	public void onButton0(View view) {
    	Log.e("", "onButton0");
    	showContent(MenuItem.HOME);
	}
	
	public void onButton1(View view) {
    	Log.e("", "onButton1");
    	showContent(MenuItem.USER);
	}
	
	public void onButton2(View view) {
    	Log.e("", "onButton2");
    	showContent(MenuItem.SETTINGS);
	}
	
	public void onButton3(View view) {
    	Log.e("", "onButton3");
    	showContent(MenuItem.CALIBRATE);
	}
	
	public void onButton4(View view) {
    	Log.e("", "onButton4");
    	showContent(MenuItem.ABOUT);
	}
	
	public void onButton5(View view) {
    	Log.e("", "onButton5");
    	showContent(MenuItem.MAINTENANCE);
	}
	
	public void onScheduleButton(View view) {
		showContent(MenuItem.SCHEDULE);
	}
	
	public void onNewsButton(View view) {
		showContent(MenuItem.NEWS);
	}
	
	public void onVideoButton(View view) {
		showContent(MenuItem.VIDEO);
	}
	
	public void onInteractButton(View view) {
		showContent(MenuItem.INTERACT);
	}
	
	/**
	 * Sign-out asks for confirmation first. Yes only finishes this activity and does nothing to
	 * Session here, while No simply closes the dialog.
	 */
	public void onButton6(View view) {
    	Log.e("", "onButton6");
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sign_out);
		builder.setMessage(R.string.ask_sign_out);
		
		builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener()  {
            public void onClick(DialogInterface dialog, int id) {
            	DLog.e("", "yes");
            	TabActivity.this.finish();
            }
        });

		builder.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	DLog.e("", "no");
            }
        });

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	

	/**
	 * Returns true only when Session holds a deviceInfo whose type is CRACKER, and a null
	 * deviceInfo counts as false. It also logs which of the three cases applied.
	 */
	private Boolean checkCracker() {
		
		Boolean isCracker = false;
		String msg = "deviceInfo is null";
		if (Session.getInstance().deviceInfo != null) {
			msg = "deviceInfo is not null, but not a cracker";
			if (Session.getInstance().deviceInfo.getDeviceType() == DeviceInfo.DeviceType.CRACKER) {
				isCracker = true;
				msg = "deviceInfo is not null, and is a cracker";
			}
		} 
		
		DLog.e(TAG, msg);
		
		return isCracker;
	}
	
	/**
	 * With an empty back stack, back sends the user to the launcher home screen through
	 * ACTION_MAIN with CATEGORY_HOME, and this activity is not finished. Otherwise it pops exactly
	 * one entry.
	 */
	public void onBackPressed() {
		DLog.e(TAG, "onBackPressed(A)");
		
		
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			DLog.e(TAG, "onBackPressed(B)");
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		} else {
			DLog.e(TAG, "onBackPressed(C)");
			getFragmentManager().popBackStackImmediate();
		}
	}
	
	/**
	 * The normal dispatch runs first, and then Session's lastTouchTime is stamped on every event,
	 * whether down, move or up.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		Session.getInstance().lastTouchTime = new Date();
		return false;
	}
	
}
