/*
 * Runs the sign-up form of first name, last name and email. Each onResume registers a listener
 * with the DeviceManager singleton, then either links to the connected device or opens
 * FirstTimeActivity. The listener chains connect, then data link, then fetching all settings, and
 * sets hasAllSettingsGot when the fetch succeeds. A failure at any step shows a dialog that
 * finishes the activity. performSignUp validates the form and requires that flag. It then builds a
 * user from device values and stores the user, settings, calibration and device info, reloads the
 * Session and opens TabActivity. onPause removes the listener again.
 */
package com.cynerix.goup.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;
import com.cynerix.guoan.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SignUpActivity extends Activity {
	public static final String TAG = "SignUpActivity";
	EditText firstNameEditText;
	EditText lastNameEditText;	
	EditText emailEditText;

	Context context;
	/**
	 * Holds the fields in form order; each field's tag equals its index here, which
	 * editorActionListener uses to move focus.
	 */
	List<EditText> editTexts;
	int selectedDeviceIndex = 0;
	/**
	 * Set by onAllSettingsGet on success and reset in each onResume; performSignUp creates no user
	 * while it is false.
	 */
	boolean hasAllSettingsGot = false;
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				focusDummyAndHideKeyboard();
			} else if (actionId == EditorInfo.IME_ACTION_NEXT) {
				// The index comes from the tag set in setUpTextViews. For example, Next on last
				// name (1) focuses email (2), while Next on email (2) finds no index 3 and leaves
				// focus where it is.
				int editTextIndex = (Integer) v.getTag();

				if (editTextIndex + 1 < editTexts.size()) {
					EditText editTextNext = editTexts.get(editTextIndex + 1);
					editTextNext.requestFocus();
				}
			}
			// Returning false lets the framework also apply its default handling of the action.
			return false;
		}
	};

	private View.OnClickListener navigationButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int direction = (Integer) v.getTag();
			switch (direction) {
			// The button tagged -1 runs sign-up; the one tagged 1 goes home without creating a
			// user.
			case -1: {
				performSignUp();
				break;
			}
			case 1: {
				performHome();
				break;
			}
			}
		}
	};

	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {

		@Override
		public void onServiceConnect() {
			DLog.e(TAG, "onServiceConnected(A0)" + DeviceManager.getInstance().getDeviceList().size());
			DLog.e(TAG, "onServiceConnected(A1)" + selectedDeviceIndex);

			// Same branch as onResume. With a connected device it starts the data link, whose
			// result comes back in onDeviceLink; otherwise it opens FirstTimeActivity.
			if (DeviceManager.getInstance().isConnected()) {
				DLog.e(TAG, "onServiceConnected(A2)");
				DeviceManager.getInstance().makeDataLink();
			} else {
				DLog.e(TAG, "onServiceConnected(B)");
				Intent intent = new Intent(context, FirstTimeActivity.class);
				startActivity(intent);
			}
		}

		@Override
		public void onDeviceConnect(boolean success, BluetoothDevice device) {
			DLog.e(TAG, "onDeviceConnect " + success);
			if (success) {
				// Each success advances one step: connect, then data link, then fetching all
				// settings. Any failure ends in showDeviceNotFound, which finishes this activity
				// when dismissed.
				DeviceManager.getInstance().makeDataLink();
			} else {
				showDeviceNotFound();
			}
		}

		@Override
		public void onDeviceLink(boolean success, BluetoothDevice device) {
			DLog.e(TAG, "onDeviceLink(A)");
			if (success) {
				// The outcome of this request arrives in onAllSettingsGet.
				DeviceManager.getInstance().getAllSettings();
			} else {
				showDeviceNotFound();
			}
		}

		@Override
		public void onAllSettingsGet(boolean success) {
			DLog.e(TAG, "onAllSettingsGet(B)");
			if (success) {
				hasAllSettingsGot = true;
			} else {
				showDeviceNotFound();
			}
		}
	};

	private void setUpButtons() {
		// One bold font loaded from assets for both navigation buttons.
		Typeface centuryGothicBold = Typeface.createFromAsset(getResources().getAssets(), "fonts/Century_Gothic_Bold.ttf");
		Button previousButton = (Button) findViewById(R.id.previousButton);
		Button nextButton = (Button) findViewById(R.id.nextButton);
		previousButton.setTypeface(centuryGothicBold);
		nextButton.setTypeface(centuryGothicBold);

		// Direction tags read by navigationButtonClickListener.
		nextButton.setTag(1);
		previousButton.setTag(-1);

		previousButton.setOnClickListener(navigationButtonClickListener);
		nextButton.setOnClickListener(navigationButtonClickListener);
	}

	private void performSignUp() {
		String firstName = firstNameEditText.getText().toString();
		String lastName = lastNameEditText.getText().toString();		
		String email = emailEditText.getText().toString();
		Date birthday = new Date();
		// The password stays empty, since the form only asks for names and email.
		String password = "";
		// The checks below run in order, and each failure overwrites messageID, so only the last
		// failing check's message is shown. For example, an invalid email together with an empty
		// last name reports user_name_isEmpty.
		int messageID = R.string.empty;
		Boolean allChecked = true;
		DLog.e("", "performSignUp(A0)");

		// check if email is valid
		if (!AndUtils.isValidEmail(email)) {
			DLog.e("", "performSignUp(A)");
			messageID = R.string.email_is_invalid;
			allChecked = false;
		}
		// check if email is in use
		if (UserManager.getInstance().isUserExist(email)) {
			DLog.e("", "performSignUp(B)");
			messageID = R.string.email_already_in_use;
			allChecked = false;
		}
		// check if first name and last name are empty				
		if (firstName.isEmpty() || lastName.isEmpty() ) {
			messageID = R.string.user_name_isEmpty;
			allChecked = false;
		}
		
		// A single alert covers every failed check, and nothing else is done.
		if (!allChecked) {
			DLog.e("", "performSignUp(C) ");
			UIUtils.showAlert(R.string.error, messageID, context);
			return;
		} else {
			DLog.e("", "performSignUp(D)");
			// get info from device and update age in User
			if (hasAllSettingsGot) {
				DLog.e("", "performSignUp(E)");
				// create new user
				User.Gender gender = User.Gender.MALE;
				// Defaults used when Session holds no user: MALE, age 18, weight 45, height 160.
				int age = 18;
				Date date = new Date();
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				TimeZone timezone = TimeZone.getDefault();
				// The birthday is built from the current year minus the age, with 1 and 1 as the
				// other two arguments, in the default time zone. The default age of 18 gives the
				// year 18 before the current one.
				birthday = AndUtils.getDateByInt((calendar.get(Calendar.YEAR)-age), 1, 1, timezone);
				int weight = 45;
				int height = 160;

				User userFromDevice = Session.getInstance().user;
				if (userFromDevice != null) {
					DLog.e("", "performSignUp(F)");
					// Device values replace every default, and the birthday is recomputed from the
					// device age in the same way.
					age = userFromDevice.deviceAge;
					birthday = AndUtils.getDateByInt((calendar.get(Calendar.YEAR)-age), 1, 1, timezone);
					weight = userFromDevice.weight;
					height = userFromDevice.height;
					gender = userFromDevice.gender;
				}
				User user = new User(firstName, lastName, email, password, birthday, age, weight, height, gender, "");
				Settings settings = Session.getInstance().settings;
				settings.goalExerciseTime = 60 * 60;  // default goal: one hour
				// The kilometre setting gets 5 * 1000 = 5000. Otherwise 0.005 is added to the
				// converted value of 5 before scaling by 100, so the truncating int cast rounds to
				// the nearest hundredth: a converted 3.107 becomes 311.
				if (settings.distanceUnit == Settings.DistanceUnit.KM) {
					settings.goalDistance = 5*1000; 	
				} else {
					settings.goalDistance = (int) (100*(0.005f + AndUtils.kmConvertToMile(5)));
				}
				DLog.e(TAG, "performSignUp(G0):" + settings.phoneAlertStartTime);
				// insert new user into DB
				int userID = UserManager.getInstance().addUser(user);
				// addUser returns -1 on failure: nothing more is stored and the sign-up stops.
				if ( userID != -1 ) {
					// Settings and calibration are added only after the new ID is assigned to the
					// user object passed to them.
					user.userID = userID;
					DLog.e("", "performSignUp(G1)");
					DLog.e(TAG, "performSignUp(G2):" + settings.phoneAlertStartTime);
					SettingsManager.getInstance().addSettings(settings, user);
					SettingsManager.getInstance().addCalibration(user);
					DLog.e("", "performSignUp(I)");			
					// The preference is written before loadUser, so the load runs after the new
					// user ID is stored.
					Session.getInstance().setPreferenceUserID(userID);
					Session.getInstance().loadUser();					
				} else {
					UIUtils.showAlert(R.string.error, R.string.error, context);
					return;
				}
				// If DeviceManager holds no device info, no device record is written for the new
				// user.
				DeviceInfo deviceInfo = DeviceManager.getInstance().deviceInfo;
				// store deviceInfo for the new user
				if (deviceInfo != null) {					
					DLog.e("", "performSignUp(H) deviceID:" + deviceInfo.deviceID);
					// The user reloaded after the successful add.
					User newUser = Session.getInstance().user;
					DeviceInfoManager.getInstance().updateDeviceInfo(deviceInfo, newUser);
				}				
				// The user is loaded again after the device info update. shouldSync is set before
				// TabActivity opens on the first-time settings fragment, passed as the enum's
				// ordinal.
				Session.getInstance().loadUser();
				DLog.e(TAG, "performSignUp(I):" + Session.getInstance().settings.phoneAlertStartTime);
				Session.getInstance().shouldSync = true;
				Intent intent = new Intent(context, TabActivity.class);
				intent.putExtra("startFragment", TabActivity.StartFragment.FIRST_TIME_SETTINGS.ordinal());
				startActivity(intent);
			} else {
				// Reached when settings were never fetched; the OK button disconnects the current
				// device and closes sign-up.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("" + getResources().getText(R.string.device_not_linked));
				builder.setTitle("" + getResources().getText(R.string.error));

				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DeviceManager.getInstance().disconnectCurrentDevice();
						finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	private void performHome() {
		// Reloads the Session user, then opens the home fragment without creating anything.
		Session.getInstance().loadUser();
		Intent intent = new Intent(context, TabActivity.class);
		intent.putExtra("startFragment", TabActivity.StartFragment.HOME.ordinal());
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning activity result, whatever its code, closes this screen.
		finish();
	}

	private void focusDummyAndHideKeyboard() {
		DLog.e("", "focusDummyAndHideKeyboard");
		// The window token of any view in the window is enough to hide the keyboard. The view with
		// id sc_sign_up then takes focus, so no text field keeps it.
		EditText editTextInput = (EditText) findViewById(R.id.firstNameEditText);		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);				
		imm.hideSoftInputFromWindow(editTextInput.getWindowToken(), 0);
		View dummy = findViewById(R.id.sc_sign_up);
		dummy.requestFocus();		
	}

	private void setUpTextViews() {				
		editTexts = new ArrayList<EditText>();		
		firstNameEditText = (EditText) findViewById(R.id.firstNameEditText);
		lastNameEditText = (EditText) findViewById(R.id.lastNameEditText);		
		emailEditText = (EditText) findViewById(R.id.emailEditText);

		// These tags must match the list positions added below, because editorActionListener uses
		// them as indices.
		firstNameEditText.setTag(0);
		lastNameEditText.setTag(1);
		emailEditText.setTag(2);

		editTexts.add(firstNameEditText);
		editTexts.add(lastNameEditText);
		editTexts.add(emailEditText);

		firstNameEditText.setOnEditorActionListener(editorActionListener);
		lastNameEditText.setOnEditorActionListener(editorActionListener);		
		emailEditText.setOnEditorActionListener(editorActionListener);		

		firstNameEditText.setTextColor(Color.WHITE);
		lastNameEditText.setTextColor(Color.WHITE);
		emailEditText.setTextColor(Color.WHITE);
	}

	/**
	 * Shown for a failed connect, link or settings fetch; OK finishes the activity.
	 */
	private void showDeviceNotFound() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("" + getResources().getText(R.string.device_not_found));
		builder.setTitle("" + getResources().getText(R.string.error));

		builder.setPositiveButton("" + getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.sc_sign_up);
		setUpButtons();
		setUpTextViews();
		// Called here so that no field holds focus or shows the keyboard when the form opens.
		focusDummyAndHideKeyboard();
	}

	@Override
	protected void onResume() {
		DLog.e(TAG, "onResume(A)");
		super.onResume();
		// Reset on every resume, so the settings must be fetched again after returning to this
		// screen.
		hasAllSettingsGot = false;
		DLog.e(TAG, "onResume(B)");
		// The listener is set before makeDataLink so that the link's result reaches this activity.
		DeviceManager.getInstance().setListener(deviceManagerListener);

		if (DeviceManager.getInstance().isConnected()) {
			DLog.e(TAG, "onResume(A2)");
			DeviceManager.getInstance().makeDataLink();
		} else {
			DLog.e(TAG, "onResume(B)");
			Intent intent = new Intent(context, FirstTimeActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onPause() {
		DLog.e(TAG, "onPause(A)");
		// Cleared so that DeviceManager callbacks do not reach the paused activity; onResume sets
		// it again.
		DeviceManager.getInstance().setListener(null);
		super.onPause();
		DLog.e(TAG, "onPause(E)");
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch stamps lastTouchTime. The event is still dispatched by super, but false is
		// returned whatever super returned.
		super.dispatchTouchEvent(ev);
		Session.getInstance().lastTouchTime = new Date();
		return false;
	}
}
