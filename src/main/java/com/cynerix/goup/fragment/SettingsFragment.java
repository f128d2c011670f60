/*
 * Lets the user view and edit their profile and the wearable's settings, then pushes them to the
 * device. `loadSettings` copies the Session user and settings into `localUser` and `localSettings`
 * and derives paired fields, such as weight in kg and lb, height in cm and inches, and goal
 * distance in metres and miles. Each tapped row opens a dialog whose callback edits only those
 * local copies and then calls `updateTextViews` to redraw. `saveSettings` writes everything back
 * to Session and the managers on every pause and before a sync. The sync then runs as a chain of
 * `DeviceManager` callbacks: settings first, then calibration when the device supports it.
 */
package com.cynerix.goup.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cynerix.goup.dialogfragment.DatePickerDialogFragment;
import com.cynerix.goup.dialogfragment.DoubleNumberDialogFragment;
import com.cynerix.goup.dialogfragment.NumberDialogFragment;
import com.cynerix.goup.dialogfragment.TimePickerDialogFragment;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;
import com.cynerix.guoan.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Relies on the `ConnectionFragment` base for `view`, `context`, `listener`, `findViewById` and
 * `checkAndMakeConnection`, and overrides its `performActionWhenConnectionSuccess` hook to start
 * the device sync.
 */
public class SettingsFragment extends ConnectionFragment {

    public static final String TAG = "SettingsFragment";

    /**
     * The display timeout is a count of seconds, as the label in `updateTextViews` shows.
     * `displayTimeoutPopUp` limits the picker to this inclusive range.
     */
    public static final int MIN_DISPLAY_TIMEOUT = 3;
    public static final int MAX_DISPLAY_TIMEOUT = 30;
    /**
     * Inclusive range of the kg weight picker. The lb picker's range and both lookup tables are
     * derived from these two bounds in `setUpWeightPopUpElements`.
     */
    public static final Integer MIN_WEIGHT_IN_KG = 30;
    public static final Integer MAX_WEIGHT_IN_KG = 460;
    /**
     * Inclusive range of the cm height picker used when the height unit is CM.
     */
    public static final Integer MIN_HEIGHT_IN_CM = 91;
    public static final Integer MAX_HEIGHT_IN_CM = 241;
    /**
     * Upper bound, in minutes, of the window picker. The setting itself is stored in seconds, so
     * the largest stored value is 20 * 60 = 1200.
     */
    public static final int MAX_WINDOW = 20;
    public static final float FONT_SIZE = 26;
    /**
     * Largest hour value in the idle (move) time picker; the minute column always runs from 0 to
     * 59.
     */
    public static final Integer MAX_MOVE_TIME_HOURS = 4;
    /**
     * Cap on the goal distance in metres when the distance unit is km. It is applied both on load
     * and on manual entry.
     */
    public static final float MAX_GOAL_DISTANCE_KM_IN_M = 50000;
    /**
     * Cap on the goal distance in miles when the distance unit is mile, applied on load and on
     * manual entry.
     */
    public static final float MAX_GOAL_DISTANCE_MILE = 50;

    private static int goalDistance;

    /**
     * Goal distance held in both units at once. Every edit updates both fields, and `saveSettings`
     * encodes whichever one matches the distance unit in effect at save time.
     */
    private float goalDistanceInM = 0;
    private float goalDistanceInMile = 0;

    /**
     * First-run mode: shows the Next button, suppresses the height-change alert, and makes
     * `saveSettings` always recompute the calibration.
     */
    public boolean isFirst = false;
    /**
     * Set by `showHeightChangeAlertIfNeeded` once the user changes height outside first run. It is
     * cleared by `loadSettings`, and while set, `saveSettings` rebuilds the stride calibration.
     */
    public boolean heightHasChanged = false;

    //UI

    TextView syncDateTextView;
    TextView syncTimeTextView;

    TextView genderTextView;
    TextView ageTextView;
    TextView weightTextView;
    TextView heightTextView;
    TextView distanceUnitTextView;


    TextView timeToBedTextView;
    TextView wakeUpTextView;
    TextView windowTextView;
    TextView sleepHourTextView;
    TextView stepsTextView;
    TextView caloriesTextView;

    TextView timeTextView;
    TextView moveTextView;
    TextView alarmTextView;
    TextView vibrationTextView;
    TextView exerciseTimeTextView;

    TextView dateFormatTextView;
    TextView timeFormatTextView;
    TextView displayTimeoutTextView;

    TextView phoneAlertStartTextView;
    TextView phoneAlertEndTextView;
    TextView hourlyAlertTextView;
    TextView exerciseDistanceTextView;
    TextView sleepAutoTextView;

    NumberPicker kgNumberPicker;
    NumberPicker lbNumberPicker;

    //Helper
    private Handler handler = new Handler();

    /**
     * Height held in both units. The one matching `heightUnit` is written to `user.height` on
     * save; the imperial picker edits `heightInch` and the cm picker edits `heightCM`.
     */
    private int heightInch;
    private int heightCM;

    /**
     * Text field of the goal-distance dialog. It is a field so the button callbacks can read it
     * and hide the keyboard from its window.
     */
    private EditText dialogInput;
    private InputMethodManager imm;

    // Fonts
    private Typeface roundedFont;


    // Popup for weight unit
    EditText kgInput;
    EditText lbInput;
    View weightView;
    /**
     * Pending kg value of the open weight dialog. The pickers and text watchers change it, and the
     * Set button copies it into the committed fields only if it lies in the kg range.
     */
    private int weightInKg;
    /** The same weight in lb, as the lb picker or field gave it. */
    private int weightInLb;
    /**
     * Committed weight in kg and lb. These, not `user.weight`, are what the weight row shows and
     * what `saveSettings` writes to the user, chosen by `weightUnit`.
     */
    private int weightKG;
    private int weightLB;
    /**
     * Lookup tables keyed by whole kg and whole lb, built once in `setUpWeightPopUpElements`. The
     * two pickers use them to keep each other in step.
     */
    HashMap<Integer, Integer> getLbFromKg;
    HashMap<Integer, Integer> getKgFromLb;

    /**
     * Working copies that every dialog edits. Session is untouched until `saveSettings` runs, so
     * views always render from these.
     */
    Settings localSettings;
    User localUser;

    /**
     * Built once with its title and buttons. `weightPopUp` gives it a freshly inflated picker view
     * each time before showing it.
     */
    AlertDialog.Builder weightBuilder;

    private void setUpImageViews() {
    }

    private void setUpTextViews() {

        //Set fonts
        roundedFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ARLRDBD_0.TTF");
        // Each editable row gets the rounded font and the shared `textViewClickListener`, which
        // picks the dialog by view id. The two sync rows below get only the font, so they are
        // read-only.
        distanceUnitTextView = (TextView) findViewById(R.id.distanceUnitTextView);

        distanceUnitTextView.setTypeface(roundedFont);
        distanceUnitTextView.setOnClickListener(textViewClickListener);

        syncDateTextView = (TextView) findViewById(R.id.syncDateTextView);
        syncDateTextView.setTypeface(roundedFont);

        syncTimeTextView = (TextView) findViewById(R.id.syncTimeTextView);
        syncTimeTextView.setTypeface(roundedFont);


        genderTextView = (TextView) findViewById(R.id.genderTextView);
        genderTextView.setTypeface(roundedFont);
        genderTextView.setOnClickListener(textViewClickListener);

        ageTextView = (TextView) findViewById(R.id.ageTextView);
        ageTextView.setTypeface(roundedFont);
        ageTextView.setOnClickListener(textViewClickListener);

        weightTextView = (TextView) findViewById(R.id.weightTextView);
        weightTextView.setTypeface(roundedFont);
        weightTextView.setOnClickListener(textViewClickListener);

        heightTextView = (TextView) findViewById(R.id.heightTextView);
        heightTextView.setTypeface(roundedFont);
        heightTextView.setOnClickListener(textViewClickListener);

        timeToBedTextView = (TextView) findViewById(R.id.timeToBedTextView);
        timeToBedTextView.setTypeface(roundedFont);
        timeToBedTextView.setOnClickListener(textViewClickListener);

        sleepAutoTextView = (TextView) findViewById(R.id.sleepAutoTextView);
        sleepAutoTextView.setTypeface(roundedFont);
        sleepAutoTextView.setOnClickListener(textViewClickListener);

        wakeUpTextView = (TextView) findViewById(R.id.wakeUpTextView);
        wakeUpTextView.setTypeface(roundedFont);
        wakeUpTextView.setOnClickListener(textViewClickListener);

        windowTextView = (TextView) findViewById(R.id.windowTextView);
        windowTextView.setTypeface(roundedFont);
        windowTextView.setOnClickListener(textViewClickListener);

        sleepHourTextView = (TextView) findViewById(R.id.sleepHourTextView);
        sleepHourTextView.setTypeface(roundedFont);
        sleepHourTextView.setOnClickListener(textViewClickListener);

        stepsTextView = (TextView) findViewById(R.id.stepsTextView);
        stepsTextView.setTypeface(roundedFont);
        stepsTextView.setOnClickListener(textViewClickListener);


        timeFormatTextView = (TextView) findViewById(R.id.timeFormatTextView);
        // This placeholder label is replaced by `updateTextViews` according to
        // `localSettings.timeFormat`.
        timeFormatTextView.setText("12 Hr");
        timeFormatTextView.setTypeface(roundedFont);
        timeFormatTextView.setOnClickListener(textViewClickListener);

        caloriesTextView = (TextView) findViewById(R.id.caloriesTextView);
        caloriesTextView.setTypeface(roundedFont);
        caloriesTextView.setOnClickListener(textViewClickListener);

        moveTextView = (TextView) findViewById(R.id.moveTextView);
        moveTextView.setTypeface(roundedFont);
        moveTextView.setOnClickListener(textViewClickListener);

        alarmTextView = (TextView) findViewById(R.id.alarmTextView);
        alarmTextView.setTypeface(roundedFont);
        alarmTextView.setOnClickListener(textViewClickListener);

        vibrationTextView = (TextView) findViewById(R.id.vibrationTextView);
        vibrationTextView.setTypeface(roundedFont);
        vibrationTextView.setOnClickListener(textViewClickListener);

        exerciseTimeTextView = (TextView) findViewById(R.id.exerciseTimeTextView);
        exerciseTimeTextView.setTypeface(roundedFont);
        exerciseTimeTextView.setOnClickListener(textViewClickListener);


        timeTextView = (TextView) findViewById(R.id.timeTextView);
        timeTextView.setTypeface(roundedFont);
        timeTextView.setOnClickListener(textViewClickListener);

        dateFormatTextView = (TextView) findViewById(R.id.dateFormatTextView);
        dateFormatTextView.setTypeface(roundedFont);
        dateFormatTextView.setOnClickListener(textViewClickListener);

        displayTimeoutTextView = (TextView) findViewById(R.id.displayTimeoutTextView);
        displayTimeoutTextView.setTypeface(roundedFont);
        displayTimeoutTextView.setOnClickListener(textViewClickListener);


        phoneAlertStartTextView = (TextView) findViewById(R.id.phoneAlertStartTextView);
        phoneAlertStartTextView.setTypeface(roundedFont);
        phoneAlertStartTextView.setOnClickListener(textViewClickListener);

        phoneAlertEndTextView = (TextView) findViewById(R.id.phoneAlertEndTextView);
        phoneAlertEndTextView.setTypeface(roundedFont);
        phoneAlertEndTextView.setOnClickListener(textViewClickListener);

        hourlyAlertTextView = (TextView) findViewById(R.id.hourlyAlertTextView);
        hourlyAlertTextView.setTypeface(roundedFont);
        hourlyAlertTextView.setOnClickListener(textViewClickListener);



        exerciseDistanceTextView = (TextView) findViewById(R.id.exerciseDistanceTextView);
        exerciseDistanceTextView.setTypeface(roundedFont);
        exerciseDistanceTextView.setOnClickListener(textViewClickListener);

        // The weight dialog builder and lookup tables must exist before any tap on the weight row,
        // because `weightPopUp` reads both.
        setUpWeightPopUpElements();

    }

    /**
     * Prepares the reusable weight dialog and fills the kg-to-lb and lb-to-kg tables that keep the
     * two pickers aligned.
     */
    private void setUpWeightPopUpElements() {

        // Pop up Weight view

        weightBuilder = new AlertDialog.Builder(getActivity());

        weightBuilder.setTitle(R.string.Select_weight);
        weightBuilder.setPositiveButton(R.string.set, weightBuilderClickListener);
        weightBuilder.setNegativeButton(R.string.cancel, null);


        // The lb bounds are the kg bounds converted and truncated by the int cast. They define
        // which lb keys the reverse table covers.
        int minWeightInLB = (int) (AndUtils.kgConvertToLb(MIN_WEIGHT_IN_KG * 1.0f));
        int maxWeightInLB = (int) (AndUtils.kgConvertToLb(MAX_WEIGHT_IN_KG * 1.0f));

        getLbFromKg = new HashMap<Integer, Integer>();
        getKgFromLb = new HashMap<Integer, Integer>();


        // One entry for each whole kg from 30 to 460 inclusive, mapping it to its lb value
        // truncated to a whole number.
        for (int i = MIN_WEIGHT_IN_KG; i <= MAX_WEIGHT_IN_KG; i++) {
            int tempKG = i;
            int tempLB = (int) (AndUtils.kgConvertToLb(i * 1.0f));
            getLbFromKg.put(tempKG, tempLB);
        }

        // One entry for each whole lb across the derived range, mapping it to its kg value
        // truncated to a whole number.
        for (int x = minWeightInLB; x <= maxWeightInLB; x++) {
            int tempLB = x;
            int tempKG = (int) (AndUtils.lbConvertToKG(x * 1.0f));

            // The two end lb values are pinned to the kg bounds instead of converted. This way the
            // extremes of the lb picker always land on the extremes of the kg picker, whatever the
            // truncating round trip would give.
            if (x == minWeightInLB) {
                getKgFromLb.put(tempLB, MIN_WEIGHT_IN_KG);
            } else if (x == maxWeightInLB) {
                getKgFromLb.put(tempLB, MAX_WEIGHT_IN_KG);
            } else {
                getKgFromLb.put(tempLB, tempKG);
            }
        }

    }


    /**
     * The sync button is always wired. The Next button is visible and clickable only in first-run
     * mode, and otherwise stays invisible but keeps its layout space.
     */
    private void setUpButtons() {
        Button button = (Button) findViewById(R.id.syncButton);
        button.setOnClickListener(syncButtonClickListener);

        Button nextButton = (Button) findViewById(R.id.nextButton);

        if (isFirst) {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(nextButtonClickListener);
        } else {
            nextButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void updateTitle() {
        TextView nameTextView = (TextView) findViewById(R.id.userNameTextView);
        // The title always reads the settings string in upper case, whatever the fragment's state.
        nameTextView.setText(context.getString(R.string.settings).toUpperCase());

    }

    /**
     * Redraws every row from `localSettings`, `localUser` and the derived unit fields, and is
     * called after each edit. It assumes `loadSettings` has already run, since it dereferences
     * `localSettings` and `localUser` directly.
     */
    private void updateTextViews() {
        SimpleDateFormat myFormat = new SimpleDateFormat("HH:mm");
        Settings settings = localSettings;
        User user = localUser;
        // Update date time
        if (settings.lastSyncDate != null) {
            // The 24-hour HH:mm text is written first and replaced with the custom format when the
            // time format is 12-hour. The date row is always yyyy-MM-dd.
            syncTimeTextView.setText(myFormat.format(settings.lastSyncDate));
            if (settings.timeFormat == Settings.TimeFormat.FORMAT_12)
                syncTimeTextView.setText(AndUtils.dateStringFromCustomFormat(settings.lastSyncDate, TimeZone.getDefault()));
            SimpleDateFormat stf = new SimpleDateFormat("yyyy-MM-dd");
            syncDateTextView.setText(stf.format(settings.lastSyncDate));
        } else {
            // With no recorded sync, both the date and the time row show the same nil string.
            syncDateTextView.setText("" + getResources().getText(R.string.nil_in_upper));
            syncTimeTextView.setText("" + getResources().getText(R.string.nil_in_upper));
        }

        genderTextView.setText(User.stringFromGender(user.gender, context));
        ageTextView.setText("" + user.getAge());
        // This cm text is provisional; the unit-aware height text further down overwrites it on
        // every call.
        heightTextView.setText(user.height + " " + getResources().getText(R.string.cm));
        stepsTextView.setText("" + settings.goalSteps);
        timeToBedTextView.setText(AndUtils.stringFromTimeIntervalNoPad(settings.timeToBed, settings.timeFormat));
        phoneAlertStartTextView.setText(AndUtils.stringFromTimeIntervalNoPad(settings.phoneAlertStartTime, settings.timeFormat));
        phoneAlertEndTextView.setText(AndUtils.stringFromTimeIntervalNoPad(settings.phoneAlertEndTime, settings.timeFormat));
        // The window is stored in seconds and shown in whole minutes, so 900 shows as "15 min" and
        // a remainder below 60 seconds is dropped.
        windowTextView.setText("" + (settings.window / 60) + " " + getResources().getText(R.string.min_in_lower));
        sleepHourTextView.setText(AndUtils.stringFromTimeIntervalNoPad(settings.goalSleep));

        if (settings.distanceUnit == Settings.DistanceUnit.KM) {
            distanceUnitTextView.setText(R.string.settings_unit_km);
        } else {
            distanceUnitTextView.setText(R.string.settings_unit_mi);
        }

        // Defaults to the 12-hour label and switches only for `FORMAT_24`, so any other value
        // shows as 12-hour.
        timeFormatTextView.setText(R.string.hr_12);
        if (settings.timeFormat == Settings.TimeFormat.FORMAT_24) { timeFormatTextView.setText(R.string.hr_24); }

        caloriesTextView.setText("" + settings.goalCalories);
        vibrationTextView.setText(getResources().getText(R.string.off));
        if (settings.vibrationOn) {
            vibrationTextView.setText(getResources().getText(R.string.on));
        }
        exerciseTimeTextView.setTextSize(22);
        exerciseTimeTextView.setText(AndUtils.stringFromTimeIntervalWithSecNoPad(settings.goalExerciseTime));
        timeTextView.setText(AndUtils.stringFromTimeIntervalNoPad(settings.idleTime));
        moveTextView.setText(getResources().getText(R.string.off));
        if (settings.idleTimeOn) {
            moveTextView.setText(getResources().getText(R.string.on));
        }
        dateFormatTextView.setText(getResources().getText(R.string.month_date));
        if (settings.dateFormat == Settings.DateFormat.FORMAT_DDMM) {
            dateFormatTextView.setText(getResources().getText(R.string.date_month));
        }
        displayTimeoutTextView.setText("" + settings.display + " " + getResources().getText(R.string.sec));

        // Update weight
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(0);
        if (settings.weightUnit == Settings.WeightUnit.KG) {
            // Weight text comes from the committed `weightKG` or `weightLB`, picked by
            // `weightUnit`, so switching the unit needs no conversion here.
            weightTextView.setText("" + weightKG + " " + getResources().getText(R.string.kg));
        } else {
            weightTextView.setText("" + weightLB + " " + getResources().getText(R.string.lb));
        }

        //Update height
        if (settings.heightUnit == Settings.HeightUnit.CM) {
            heightTextView.setText("" + heightCM + " " + getResources().getText(R.string.cm));
        } else {
            DLog.e(TAG , "heightInch(A)" + heightInch);
            // Imperial height is rendered from the whole-inch total by
            // `AndUtils.ftLongStringFromInch`.
            heightTextView.setText(AndUtils.ftLongStringFromInch(heightInch, context));
            DLog.e(TAG ,"heightInch(B)" + AndUtils.ftLongStringFromInch(heightInch, context));
        }

        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(1);
        nf.setMinimumIntegerDigits(1);
        // The km text is always built first with one decimal, for example 5000 m gives "5.0 km".
        // The mile branch then replaces it.
        float km = goalDistanceInM / 1000.0f;
        exerciseDistanceTextView.setText("" + nf.format(km) + " " + getResources().getText(R.string.km));

        if (settings.distanceUnit == Settings.DistanceUnit.MILE) {
            // show mile
            nf.setMinimumFractionDigits(2);
            nf.setMaximumFractionDigits(2);
            float mile = goalDistanceInMile;
            exerciseDistanceTextView.setText("" + nf.format(mile) + " " + getResources().getText(R.string.mile));
        }

        hourlyAlertTextView.setText(getResources().getText(R.string.off));
        if (settings.hourlyAlertOn) {
            hourlyAlertTextView.setText(getResources().getText(R.string.on));
        }

        // Wake-up shows a placeholder unless sleep is automatic or the alarm is on; either of
        // those writes the real time.
        wakeUpTextView.setText("--:--");
        // In manual sleep mode the bedtime row shows a placeholder and stops reacting to taps.
        // Switching to auto makes it clickable again.
        if (settings.sleepAuto == 0) {
            sleepAutoTextView.setText(getResources().getText(R.string.manual));
            timeToBedTextView.setText("--:--");
            timeToBedTextView.setClickable(false);
        } else {
            sleepAutoTextView.setText(getResources().getText(R.string.auto));
            timeToBedTextView.setClickable(true);

            wakeUpTextView.setText(AndUtils.stringFromTimeIntervalNoPad(settings.wakeUpTime, settings.timeFormat));
        }

        alarmTextView.setText(getResources().getText(R.string.off));
        if (settings.alarmOn) {
            alarmTextView.setText(getResources().getText(R.string.on));
            wakeUpTextView.setText(AndUtils.stringFromTimeIntervalNoPad(settings.wakeUpTime, settings.timeFormat));
        }

        updateTitle();
    }

    /**
     * Rebuilds the working copies and derived unit fields from Session. It runs on create and on
     * every resume, so local edits already saved by `onPause` are reloaded, not lost.
     */
    private void loadSettings() {

        User user = Session.getInstance().user;
        Settings settings = Session.getInstance().settings;
        // Fresh objects are created first, so `updateTextViews` has something to render even when
        // Session has no user or settings; the derived fields then keep their previous values.
        localUser = new User();
        localSettings = new Settings();

        if (user != null && settings != null) {

            // Settings are copied through the copy constructor. The user is copied field by field,
            // covering only id, gender, height, weight and date of birth.
            localSettings = new Settings(settings);
            localUser.userID = user.userID;
            localUser.gender = user.gender;
            localUser.height = user.height;
            localUser.weight = user.weight;
            localUser.dateOfBirth = user.dateOfBirth;

            String unit = "" + getResources().getText(R.string.km);

            float distance = localSettings.goalDistance;

            // In mile mode the stored goal is in hundredths of a mile, so 325 becomes 3.25 mi. The
            // metre value is then derived from it.
            if (settings.distanceUnit == Settings.DistanceUnit.MILE) {

                goalDistanceInMile = distance / 100.0f;
                goalDistanceInM = AndUtils.mileConvertToKm(goalDistanceInMile) * 1000.0f;

                unit = "" + getResources().getText(R.string.mile);
            } else {
                unit = "" + getResources().getText(R.string.km);
                // In km mode the stored goal is already in metres and is used as is; miles are
                // derived from it.
                goalDistanceInM = distance;
                goalDistanceInMile = (float) AndUtils.kmConvertToMile(distance / 1000.0f);
            }


            // Update weight
            if (settings.weightUnit == Settings.WeightUnit.KG) {
                // The unit of `user.weight` follows `weightUnit`. The stored number fills one
                // field and the other is converted and truncated, so 70 kg fills `weightKG` with
                // 70 and `weightLB` with the truncated conversion.
                weightKG = user.weight;
                weightLB = (int) AndUtils.kgConvertToLb(user.weight);

            } else {

                weightKG = (int) AndUtils.lbConvertToKG(user.weight);
                weightLB = user.weight;

            }

            // `user.height` is read the same way: its unit follows `heightUnit`, and the other
            // unit is converted and truncated.
            if (settings.heightUnit == Settings.HeightUnit.CM) {

                heightCM = user.height;
                heightInch = (int) AndUtils.cmConvertToInch(user.height);

            } else {


                heightCM = (int) AndUtils.inchConvertToCM(user.height);
                heightInch = user.height;


            }

            // Both distances are clamped to their caps after conversion, so an oversized stored
            // goal is reduced to at most 50000 m or 50 mi.
            goalDistanceInM = Math.min(goalDistanceInM, MAX_GOAL_DISTANCE_KM_IN_M);
            goalDistanceInMile = Math.min(goalDistanceInMile, MAX_GOAL_DISTANCE_MILE);

            DLog.e(TAG, unit + ", M:" + goalDistanceInM + ", mile:" + goalDistanceInMile + ", distance:" + settings.goalDistance);

        }
        // Reset on every load, so a height change only triggers a recalibration if it happens
        // after the most recent load.
        heightHasChanged = false;
    }

    /**
     * Copies the working state back into the Session objects and persists the user, the settings
     * and, when needed, a new calibration. It does nothing when Session has no user or settings.
     */
    private void saveSettings() {
        DLog.e(TAG, "saveSettings(A)");
        User user = Session.getInstance().user;
        Settings settings = Session.getInstance().settings;

        if (user != null && settings != null) {

            DLog.e(TAG, "saveSettings(B)");
            // These copies are partly provisional: height and weight are overwritten just below by
            // the unit-matched derived fields, which are the values that persist.
            user.gender = localUser.gender;
            user.height = localUser.height;
            user.dateOfBirth = localUser.dateOfBirth;
            user.weight = localUser.weight;

            // A fresh copy is stored, so Session never shares the object that the dialogs keep
            // editing.
            Settings localNewSettings = new Settings(localSettings);
            DLog.e(TAG, "Distance unit:" + localNewSettings.distanceUnit);
            // Update height
            if (localNewSettings.heightUnit == Settings.HeightUnit.CM) {
                user.height = heightCM;
            } else {
                user.height = heightInch;
            }
            // Update weight
            if (localNewSettings.weightUnit == Settings.WeightUnit.KG) {
                user.weight = weightKG;
            } else {
                user.weight = weightLB;
            }


            // Km goals are saved as whole metres, truncated. Mile goals are saved as hundredths of
            // a mile, rounded half up; for example 3.257 mi gives 325.7 + 0.5 = 326.2, stored as
            // 326.
            localNewSettings.goalDistance = localSettings.distanceUnit == Settings.DistanceUnit.KM ? (int) goalDistanceInM : (int) (0.5 + goalDistanceInMile * 100f);

            DLog.e(TAG, "on save, " + (localSettings.distanceUnit == Settings.DistanceUnit.KM ? "" + getResources().getText(R.string.km) : "" + getResources().getText(R.string.mile)) + ", " + localNewSettings.goalDistance);

            // Session is updated before the managers save, so anything that reads Session
            // afterwards sees the new values.
            Session.getInstance().settings = localNewSettings;
            Session.getInstance().user = user;
            UserManager.getInstance().save(user);
            SettingsManager.getInstance().save(localNewSettings, user);
            // Walk and run strides are recomputed from the height in cm only on first run or after
            // a confirmed height change. Otherwise the existing calibration is kept.
            if (isFirst || heightHasChanged) {
                int walkStride = AndUtils.calculateWalkStride((int) UserManager.getInstance().getHeightInCM(user));
                int runStride = AndUtils.calculateRunStride((int) UserManager.getInstance().getHeightInCM(user));
                Calibration newCalibration = new Calibration(walkStride, runStride);

                Session.getInstance().calibration = newCalibration;
                SettingsManager.getInstance().save(newCalibration, user);
            }


            DLog.e(TAG, "window(B)" + localNewSettings.window);


        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here: `context` must be set before `updateTextViews` uses it, the views
        // and weight tables before any tap, and `loadSettings` before `updateTextViews`, which
        // dereferences the local copies.
        view = inflater.inflate(R.layout.sc_settings, container, false);
        Button selectButton = (Button) findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);

        if (listener != null) {
            // The tab bar is hidden while this screen is shown, provided a listener is attached.
            listener.setTabBarVisibility(View.GONE);
        }
        // Update UI
        context = getActivity();
        setUpTextViews();
        setUpImageViews();
        setUpButtons();
        loadSettings();
        updateTextViews();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // `onPause` has already written any edits to Session, so this reload shows them along with
        // any changes made elsewhere.
        loadSettings();
        updateTextViews();
    }

    @Override
    public void onPause() {
        // Saving on every pause means leaving the screen commits the edits without an explicit
        // save action.
        saveSettings();

        super.onPause();
    }

    private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onShowMenu();
            }
        }
    };

    private View.OnClickListener syncButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Saving first puts the current edits into Session before the connection and sync
            // sequence starts.
            saveSettings();
            checkAndMakeConnection(Session.ConnectionHost.SETTINGS);
        }
    };

    private View.OnClickListener nextButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clears the whole back stack, then replaces the content area with a `UserFragment` in
            // first-run mode. This fragment's `onPause` still saves on the way out.
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            Fragment fragment = new UserFragment();
            ((UserFragment) fragment).isFirst = true;

            fragmentTransaction.replace(R.id.contentFragment, fragment, "TAG");

            fragmentTransaction.commit();
        }
    };

    private View.OnClickListener distanceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int tag = (Integer) v.getTag();
            Settings.DistanceUnit unit = Settings.DistanceUnit.values()[tag];
            if (unit == Settings.DistanceUnit.KM) {
                localSettings.distanceUnit = Settings.DistanceUnit.KM;
            } else {
                localSettings.distanceUnit = Settings.DistanceUnit.MILE;
            }

            updateTextViews();
        }
    };

    private View.OnClickListener weightClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int tag = (Integer) v.getTag();

            Settings.WeightUnit unit = Settings.WeightUnit.values()[tag];

            if (unit == Settings.WeightUnit.KG) {
                localSettings.weightUnit = Settings.WeightUnit.KG;
            } else {
                localSettings.weightUnit = Settings.WeightUnit.LB;
            }

            updateTextViews();
        }
    };

    private View.OnClickListener textViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches on the tapped view's id to the matching dialog; any id without a case
            // does nothing.
            int id = v.getId();

            switch (id) {
                case R.id.exerciseTimeTextView:
                    exerciseTimePopUp();
                    break;
                case R.id.stepsTextView:
                    stepsPopUp();
                    break;
                case R.id.distanceUnitTextView:
                    distanceUnitPopUp();
                    break;
                case R.id.genderTextView:
                    genderPopUp();
                    break;
                case R.id.ageTextView:
                    agePopUp();
                    break;
                case R.id.weightTextView:
                    weightPopUp();
                    break;
                case R.id.heightTextView:
                    heightPopUp();
                    break;
                case R.id.sleepAutoTextView:
                    sleepAutoPopUp();
                    break;
                case R.id.timeToBedTextView:
                    timeToBedPopUp();
                    break;
                case R.id.windowTextView:
                    windowPopUp();
                    break;
                case R.id.wakeUpTextView:
                    wakeUpPopUp();
                    break;
                case R.id.alarmTextView:
                    alarmPopUp();
                    break;
                case R.id.vibrationTextView:
                    vibrationPopUp();
                    break;
                case R.id.caloriesTextView:
                    caloriesPopUp();
                    break;
                case R.id.exerciseDistanceTextView:
                    distanceGoalPopUp();
                    break;
                case R.id.sleepHourTextView:
                    sleepHourPopUp();
                    break;
                case R.id.moveTextView:
                    movePopUp();
                    break;
                case R.id.timeTextView:
                    moveTimePopUp();
                    break;
                case R.id.dateFormatTextView:
                    dateFormatPopUp();
                    break;
                case R.id.timeFormatTextView:
                    timeFormatPopUp();
                    break;

                case R.id.phoneAlertStartTextView:
                    phoneAlertStartPopUp();
                    break;
                case R.id.phoneAlertEndTextView:
                    phoneAlertEndPopUp();
                    break;
                case R.id.hourlyAlertTextView:
                    hourlyAlertPopUp();
                    break;
                case R.id.displayTimeoutTextView:
                    displayTimeoutPopUp();
                    break;
                default:
                    break;
            }
        }
    };

    private void sleepHourPopUp() {
        // Only shows an informational alert. The sleep goal is not edited directly;
        // `updateGoalSleep` recomputes it when the date of birth changes.
        UIUtils.showAlert(R.string.settings, R.string.goal_sleep_base, context);
    }

    private void exerciseTimePopUp() {
        TimePickerDialogFragment popUp = new TimePickerDialogFragment();
        // The goal is stored in seconds and split into hour and minute to pre-fill the picker. On
        // set it is rebuilt, so 1 h 30 min becomes 3600 + 1800 = 5400.
        long time = localSettings.goalExerciseTime;
        int[] data = AndUtils.timesFromTimeInterval(time);
        popUp.hour = data[0];
        popUp.minute = data[1];
        popUp.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                localSettings.goalExerciseTime = hourOfDay * 60 * 60 + minute * 60;
                updateTextViews();
            }
        };
        popUp.show(getFragmentManager(), "");
    }

    /**
     * The two halves live in fields because each picker column's callback receives only its own
     * value. Both callbacks recombine the pair into the idle time.
     */
    private static int moveTimeHours;
    private static int moveTimeMinutes;

    private void moveTimePopUp() {

        int[] data = AndUtils.timesFromTimeInterval(localSettings.idleTime);
        moveTimeHours = data[0];
        moveTimeMinutes = data[1];

        DoubleNumberDialogFragment dndPopUp = new DoubleNumberDialogFragment();
        // Hours run from 0 to 4 and minutes from 0 to 59, each pre-filled from the current idle
        // time.
        dndPopUp.setValues(context, 0, MAX_MOVE_TIME_HOURS,
                moveTimeHours,
                0,
                59,
                moveTimeMinutes,
                "" + getResources().getText(R.string.hr),
                "" + getResources().getText(R.string.min));
        dndPopUp.leftNumberChangeListener = new NumberDialogFragment.NumberChangeListener() {

            @Override
            public void onNumberChange(int value) {
                moveTimeHours = value;
                // Every change to either column rewrites the full interval from both halves and
                // redraws.
                localSettings.idleTime = AndUtils.intervalFromTimes(moveTimeHours, moveTimeMinutes);
                updateTextViews();
            }
        };
        dndPopUp.rightNumberChangeListener = new NumberDialogFragment.NumberChangeListener() {

            @Override
            public void onNumberChange(int value) {
                moveTimeMinutes = value;
                localSettings.idleTime = AndUtils.intervalFromTimes(moveTimeHours, moveTimeMinutes);
                updateTextViews();
            }
        };
        dndPopUp.show(getFragmentManager(), "");
    }

    /**
     * Scans the children of `np` in order and returns the first direct child that is an
     * `EditText`, or null if there is none. It is used to reach a `NumberPicker`'s text field so
     * typing can be observed.
     */
    private EditText findInput(ViewGroup np) {

        int childCount = np.getChildCount();

        for (int i = 0; i < childCount; i++) {

            View child = np.getChildAt(i);

            if (child instanceof ViewGroup) {

                findInput((ViewGroup) child);

            } else if (child instanceof EditText) {

                return (EditText) child;
            }
        }

        return null;
    }


    /**
     * Opens the kg/lb picker dialog. weightInKg is seeded from weightKG each time, so pressing
     * Set without moving a picker keeps the current weight.
     */
    private void weightPopUp() {

        // The pending values start from the committed weight, so pressing Set without touching
        // anything re-applies the same weight.
        weightInKg = weightKG;
        weightInLb = weightLB;

        weightView = View.inflate(context, R.layout.numberpickers, null);
        kgNumberPicker = (NumberPicker) weightView.findViewById(R.id.kgNumberPicker);
        lbNumberPicker = (NumberPicker) weightView.findViewById(R.id.lbNumberPicker);

        // The lb picker's range comes from the table entries for the kg bounds, so it matches the
        // keys of the reverse table.
        int minWeightInLB = getLbFromKg.get(MIN_WEIGHT_IN_KG);
        int maxWeightInLB = getLbFromKg.get(MAX_WEIGHT_IN_KG);

        kgNumberPicker.setMaxValue(MAX_WEIGHT_IN_KG);
        kgNumberPicker.setMinValue(MIN_WEIGHT_IN_KG);

        lbNumberPicker.setMaxValue(maxWeightInLB);
        lbNumberPicker.setMinValue(minWeightInLB);


        // Listeners are attached before the initial values are set. `setValue` on a `NumberPicker`
        // does not fire its change listener, so this seeding, and the cross-updates inside the
        // listeners, do not bounce between the two pickers.
        kgNumberPicker.setOnValueChangedListener(kgValueChangeListener);
        lbNumberPicker.setOnValueChangedListener(lbValueChangeListener);


        kgNumberPicker.setValue(weightKG);
        lbNumberPicker.setValue(weightLB);


        kgInput = findInput(kgNumberPicker);
        lbInput = findInput(lbNumberPicker);

        // The watchers catch typed digits, which the pickers' scroll listeners would not report.
        kgInput.addTextChangedListener(kgTextWatcher);
        lbInput.addTextChangedListener(lbTextWatcher);

        kgInput.setOnEditorActionListener(kgEditorActionListener);
        lbInput.setOnEditorActionListener(lbEditorActionListener);

        weightBuilder.setView(weightView);
        weightBuilder.show();
    }


    /**
     * Moving the kg picker moves the lb picker to the table value and records the pending kg, then
     * returns focus to the kg text field.
     */
    private NumberPicker.OnValueChangeListener kgValueChangeListener = new NumberPicker.OnValueChangeListener() {

        @Override
        public void onValueChange(
                NumberPicker picker, int oldVal, int newVal) {
            lbNumberPicker.setValue(getLbFromKg.get(newVal));
            weightInKg = newVal;
            kgInput.requestFocus();
        }
    };


    /**
     * Moving the lb picker moves the kg picker through the reverse table. The pending kg is read
     * back from the kg picker, so it is always a value the kg picker accepts.
     */
    private NumberPicker.OnValueChangeListener lbValueChangeListener = new NumberPicker.OnValueChangeListener() {

        @Override
        public void onValueChange(
                NumberPicker picker, int oldVal, int newVal) {
            kgNumberPicker.setValue(getKgFromLb.get(newVal));
            weightInKg = kgNumberPicker.getValue();
            weightInLb = newVal;
            lbInput.requestFocus();
        }
    };


    /**
     * On Set, the pending weight is applied only when it lies between 30 and 460 kg; a typed 500
     * kg, for example, changes nothing. `localUser.weight` always takes kg here, because the
     * calorie formula reads it.
     */
    private DialogInterface.OnClickListener weightBuilderClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (weightInKg >= MIN_WEIGHT_IN_KG && weightInKg <= MAX_WEIGHT_IN_KG) {

                localUser.weight = weightInKg;
                weightKG = weightInKg;
                weightLB = weightInLb;
                updateGoalCalories();
                updateTextViews();

            }

        }
    };


    /**
     * Typed digits go into weightInKg and weightInLb, which Set applies. An empty field is ignored
     * so that clearing the text does not throw.
     */
    private TextWatcher kgTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {

            // An empty field is skipped. Otherwise the typed whole number becomes the pending kg,
            // and lb is converted and truncated; typing 80 sets the pending kg to 80.
            if (s.toString().length() != 0) {

                Integer i = Integer.parseInt(s.toString());
                weightInKg = i;
                weightInLb = (int) AndUtils.kgConvertToLb(i);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int
                count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before
                , int count) {
        }

    };

    private TextWatcher lbTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {

            // Mirror of the kg watcher: a typed lb value becomes the pending lb, and kg is
            // converted and truncated from it.
            if (s.toString().length() != 0) {

                Integer i = Integer.parseInt(s.toString());
                weightInLb = i;
                weightInKg = (int) AndUtils.lbConvertToKG(i);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int
                count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before
                , int count) {
        }

    };

    private TextView.OnEditorActionListener kgEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView tv, int action, KeyEvent kE) {
            // Returning false leaves the keyboard action to the default handling.
            return false;
        }
    };

    private TextView.OnEditorActionListener lbEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView tv, int action, KeyEvent kE) {
            return false;
        }

    };


    private void windowPopUp() {
        NumberDialogFragment popUp = new NumberDialogFragment();
        // The picker shows whole minutes from 0 to 20, pre-filled from the stored seconds divided
        // by 60.
        popUp.setValues(0,
                MAX_WINDOW,
                localSettings.window / 60);
        popUp.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {

            @Override
            public void onNumberChange(int value) {

                int m = value;
                // A value above the maximum resets to 0 instead of clamping. The result is stored
                // in seconds, so choosing 15 stores 900.
                if (m > MAX_WINDOW) {
                    m = 0;
                }
                localSettings.window = m * 60;
                updateTextViews();
            }
        };
        popUp.show(getFragmentManager(), "");
    }

    private void timeFormatPopUp() {
        List<String> labels = new ArrayList<String>();


        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());

        labels.add("" + getResources().getText(R.string.hr_12));
        labels.add("" + getResources().getText(R.string.hr_24));

        CharSequence[] items = labels.toArray(new CharSequence[labels.size()]);
        builder.setTitle(R.string.select_time_format)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 selects 12-hour and index 1 selects 24-hour, in the order the
                        // labels were added. Cancel leaves the setting untouched.
                        switch (which) {
                            case 0:
                                localSettings.timeFormat = Settings.TimeFormat.FORMAT_12;
                                break;
                            case 1:
                                localSettings.timeFormat = Settings.TimeFormat.FORMAT_24;
                                break;
                            default:
                                break;
                        }
                        updateTextViews();
                    }
                });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create();
        builder.show();

    }

    private void dateFormatPopUp() {
        List<String> labels = new ArrayList<String>();


        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());

        labels.add("" + getResources().getText(R.string.month_date));
        labels.add("" + getResources().getText(R.string.date_month));

        CharSequence[] items = labels.toArray(new CharSequence[labels.size()]);
        builder.setTitle(R.string.select_date_format)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 selects month-first and index 1 selects day-first, matching the
                        // label order.
                        switch (which) {
                            case 0:
                                localSettings.dateFormat = Settings.DateFormat.FORMAT_MMDD;
                                break;
                            case 1:
                                localSettings.dateFormat = Settings.DateFormat.FORMAT_DDMM;
                                break;
                            default:
                                break;
                        }
                        updateTextViews();
                    }
                });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create();
        builder.show();

    }

    private void distanceUnitPopUp() {

        List<String> labels = new ArrayList<String>();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        labels.add("" + getResources().getText(R.string.settings_unit_km));
        labels.add("" + getResources().getText(R.string.settings_unit_mi));

        CharSequence[] items = labels.toArray(new CharSequence[labels.size()]);
        builder.setTitle("").setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 (km label) passes the UK unit system to `Settings.setUnit`, and index 1
                // (mi label) passes US. The goal distance fields are left as they are, because
                // `saveSettings` picks the one matching the distance unit at save time.
                switch (which) {
                    case 0:
                        localSettings.setUnit(Settings.Unit.UK);
                        break;
                    case 1:
                        localSettings.setUnit(Settings.Unit.US);
                        break;
                    default:
                        break;
                }
                // Calorie goal is recomputed after any choice, including re-selecting the current
                // unit system.
                updateGoalCalories();
                updateTextViews();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create();
        builder.show();

    }


    private void genderPopUp() {
        List<String> labels = new ArrayList<String>();


        AlertDialog.Builder genderBuilder;
        genderBuilder = new AlertDialog.Builder(getActivity());

        labels.add("" + getResources().getText(R.string.gender_female));
        labels.add("" + getResources().getText(R.string.gender_male));

        CharSequence[] items = labels.toArray(new CharSequence[labels.size()]);
        genderBuilder.setTitle(R.string.select_gender)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                            // Index 0 is female and index 1 is male, matching the label order. The
                            // calorie goal is recomputed because it depends on gender.
                            case 0:
                                localUser.gender = User.Gender.FEMALE;
                                break;
                            case 1:
                                localUser.gender = User.Gender.MALE;
                                break;
                            default:
                                break;
                        }
                        updateGoalCalories();
                        updateTextViews();
                    }
                });

        genderBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        genderBuilder.create();
        genderBuilder.show();

    }

    private void vibrationPopUp() {
        List<String> labels = new ArrayList<String>();


        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());

        labels.add("" + getResources().getText(R.string.off));
        labels.add("" + getResources().getText(R.string.on));

        CharSequence[] items = labels.toArray(new CharSequence[labels.size()]);
        builder.setTitle(R.string.turn_vibration)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                            // Index 0 turns vibration off and index 1 turns it on, following the
                            // off/on label order.
                            case 0:
                                localSettings.vibrationOn = false;
                                break;
                            case 1:
                                localSettings.vibrationOn = true;
                                break;
                            default:
                                break;
                        }
                        updateTextViews();
                    }
                });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create();
        builder.show();

    }

    private void alarmPopUp() {
        List<String> labels = new ArrayList<String>();


        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());

        labels.add("" + getResources().getText(R.string.off));
        labels.add("" + getResources().getText(R.string.on));

        CharSequence[] items = labels.toArray(new CharSequence[labels.size()]);
        builder.setTitle(R.string.turn_alarm)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                            // Off/on as for vibration. The alarm flag also controls whether the
                            // wake-up time is shown.
                            case 0:
                                localSettings.alarmOn = false;
                                break;
                            case 1:
                                localSettings.alarmOn = true;
                                break;
                            default:
                                break;
                        }
                        updateTextViews();
                    }
                });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create();
        builder.show();

    }

    private void hourlyAlertPopUp() {
        List<String> labels = new ArrayList<String>();


        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());

        labels.add("" + getResources().getText(R.string.off));
        labels.add("" + getResources().getText(R.string.on));

        CharSequence[] items = labels.toArray(new CharSequence[labels.size()]);
        builder.setTitle(R.string.turn_hourly_alert)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                            // Off/on toggle for the hourly alert flag only.
                            case 0:
                                localSettings.hourlyAlertOn = false;
                                break;
                            case 1:
                                localSettings.hourlyAlertOn = true;
                                break;
                            default:
                                break;
                        }
                        updateTextViews();
                    }
                });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create();
        builder.show();
    }

    private void locationAlertPopUp() {
    }

    private void movePopUp() {
        List<String> labels = new ArrayList<String>();


        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());

        labels.add("" + getResources().getText(R.string.off));
        labels.add("" + getResources().getText(R.string.on));

        CharSequence[] items = labels.toArray(new CharSequence[labels.size()]);
        builder.setTitle(R.string.turn_move_time)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                            // Off/on toggle for the idle-time reminder. The interval itself is
                            // edited separately through the time row.
                            case 0:
                                localSettings.idleTimeOn = false;
                                break;
                            case 1:
                                localSettings.idleTimeOn = true;
                                break;
                            default:
                                break;
                        }
                        updateTextViews();
                    }
                });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create();
        builder.show();
    }

    private void sleepAutoPopUp() {
        List<String> labels = new ArrayList<String>();


        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());

        labels.add("" + getResources().getText(R.string.manual));
        labels.add(""+ getResources().getText(R.string.auto));

        CharSequence[] items = labels.toArray(new CharSequence[labels.size()]);
        builder.setTitle(R.string.set_sleep_auto)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                            // Index 0 stores 0 (manual) and index 1 stores 1 (auto).
                            // `updateTextViews` treats 0 as manual, which disables the bedtime
                            // row, and any other value as auto.
                            case 0:
                                localSettings.sleepAuto = 0;
                                break;
                            case 1:
                                localSettings.sleepAuto = 1;
                                break;
                            default:
                                break;
                        }
                        updateTextViews();
                    }
                });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create();
        builder.show();
    }

    private void distanceGoalPopUp() {

        DLog.e(TAG, "distanceGoalPopUp");

        // Builds a free-text dialog whose prompt asks for metres in km mode and miles otherwise.
        // The soft keyboard is forced open after showing and hidden again by either button.
        dialogInput = new EditText(context);
        dialogInput.setInputType(InputType.TYPE_CLASS_PHONE);
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        String s;
        if (localSettings.distanceUnit == Settings.DistanceUnit.KM) {
            // show M
            s = "" + getResources().getText(R.string.enter_goal_distance_m);
        } else {
            s = "" + getResources().getText(R.string.enter_goal_distance_mile);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        builder.setMessage(s);
        builder.setView(dialogInput);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);
                        // Blank input is ignored. Otherwise the parsed number is floored at 0 and
                        // capped by unit before both distance fields are updated.
                        if (!dialogInput.getText().toString().trim().isEmpty()) {
                            float rawValue = AndUtils.getPositiveNumberFromString(dialogInput.getText().toString().trim());
                            rawValue = Math.max(rawValue, 0);
                            if (localSettings.distanceUnit == Settings.DistanceUnit.KM) {
                                // show M
                                rawValue = Math.min(rawValue, MAX_GOAL_DISTANCE_KM_IN_M);

                                goalDistanceInM = rawValue;
                                goalDistanceInMile = (float) AndUtils.kmConvertToMile(goalDistanceInM / 1000.0f);
                                localSettings.goalDistance = (int) goalDistanceInM;
                            } else {
                                //show mile
                                rawValue = Math.min(rawValue, MAX_GOAL_DISTANCE_MILE);
                                goalDistanceInMile = rawValue;
                                goalDistanceInM = AndUtils.mileConvertToKm(goalDistanceInMile) * 1000.0f;
                                // In mile mode the input is miles capped at 50. The value later
                                // persisted is re-encoded in hundredths from `goalDistanceInMile`
                                // by `saveSettings`, not taken from this truncated number.
                                localSettings.goalDistance = (int) goalDistanceInMile;
                            }
                            updateTextViews();
                        }
                    }
                }
        ).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);
            }
        }

        );
        builder.create();
        builder.show();

        // Focus must be on the text field before the keyboard is forced open, so typing goes into
        // it.
        dialogInput.requestFocus();
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Warns about the height change and marks it for recalibration, but only outside first run.
     * First-run saves recalibrate anyway.
     */
    private void showHeightChangeAlertIfNeeded()
    {
        if (!isFirst){

            UIUtils.showAlert(R.string.info, R.string.height_changed_info, context);
            heightHasChanged = true;
        }
    }

    /**
     * Current feet and inches, kept in fields so each column callback can recombine them with the
     * other column's last value.
     */
    private static int feet;
    private static int inch;

    private void heightPopUp() {

        // Heights at the time the dialog opens, captured so the callbacks can tell whether the
        // user actually changed anything.
        final int oldHeightInch = heightInch;
        final int oldHeightCM = heightCM;

        if (localSettings.heightUnit == Settings.HeightUnit.CM) {
            // show CM
            NumberDialogFragment popUp = new NumberDialogFragment();
            popUp.setValues(MIN_HEIGHT_IN_CM,
                    MAX_HEIGHT_IN_CM,
                    heightCM);
            popUp.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {

                @Override
                public void onNumberChange(int value) {
                    // Each cm change updates `heightCM` and `localUser.height`, recomputes
                    // calories and redraws. The alert fires for any reported value that differs
                    // from the height at open.
                    heightCM = value;
                    localUser.height = heightCM;
                    updateGoalCalories();
                    updateTextViews();

                    if (!(oldHeightCM == heightCM))
                    {
                        showHeightChangeAlertIfNeeded();
                    }
                }
            };
            popUp.show(getFragmentManager(), "");
        } else {
            DoubleNumberDialogFragment dndPopUp = new DoubleNumberDialogFragment();

            // Total inches are split for the pickers, so 70 inches opens at 5 ft 10 in. Feet range
            // from 2 to 7 and inches from 0 to 11.
            feet = heightInch / 12;
            inch = heightInch % 12;

            dndPopUp.setValues(context,
                    2,
                    7,
                    feet,
                    0,
                    11,
                    inch,
                    "" + getResources().getText(R.string.ft),
                    "" + getResources().getText(R.string.in));
            dndPopUp.leftNumberChangeListener = new NumberDialogFragment.NumberChangeListener() {

                @Override
                public void onNumberChange(int value) {
                    feet = value;
                    DLog.e(TAG, "feet" + feet + " inch" + inch);
                    // Recombines feet and inches, for example 5 ft 10 in gives 70.
                    // `localUser.height` gets the cm conversion for the calorie formula, while
                    // `saveSettings` writes `heightInch` in imperial mode.
                    heightInch = (feet * 12) + inch;
                    DLog.e(TAG, "heightInch" + heightInch);
                    localUser.height = (int) AndUtils.inchConvertToCM(heightInch);
                    updateGoalCalories();
                    updateTextViews();
                }
            };
            dndPopUp.rightNumberChangeListener = new NumberDialogFragment.NumberChangeListener() {

                @Override
                public void onNumberChange(int value) {
                    inch = value;
                    DLog.e(TAG, "feet" + feet + " inch" + inch);
                    heightInch = (feet * 12) + inch;
                    DLog.e(TAG, "heightInch" + heightInch);
                    localUser.height = (int) AndUtils.inchConvertToCM(heightInch);
                    updateGoalCalories();
                    updateTextViews();
                }
            };

            dndPopUp.setClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // In imperial mode the alert check runs once, on Set, against the inch total
                    // at open, not on each column change.
                    if (!(oldHeightInch == heightInch))
                    {
                        showHeightChangeAlertIfNeeded();
                    }
                }
            };
            dndPopUp.show(getFragmentManager(), "");
        }
    }

    private void displayTimeoutPopUp() {
        NumberDialogFragment popUp = new NumberDialogFragment();
        // The timeout picker runs from 3 to 30 seconds, pre-filled with the current value.
        popUp.setValues(MIN_DISPLAY_TIMEOUT,
                MAX_DISPLAY_TIMEOUT,
                localSettings.display);
        popUp.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {

            @Override
            public void onNumberChange(int value) {
                localSettings.display = value;
                updateTextViews();
            }
        };
        popUp.show(getFragmentManager(), "");
    }

    private void stepsPopUp() {
        NumberDialogFragment popUp = new NumberDialogFragment();
        popUp.setValues(0,
                Integer.MAX_VALUE,
                localSettings.goalSteps);
        popUp.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {
            @Override
            public void onNumberChange(int value) {

                int s = value;
                // The picker itself allows any non-negative int, so the step goal is clamped here
                // to at most 90000.
                if (s > 90000) {
                    s = 90000;
                }
                localSettings.goalSteps = s;
                updateTextViews();
            }
        };
        popUp.show(getFragmentManager(), "");
    }

    private void caloriesPopUp() {
        NumberDialogFragment popUp = new NumberDialogFragment();
        popUp.setValues(0,
                Integer.MAX_VALUE,
                localSettings.goalCalories);
        popUp.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {
            @Override
            public void onNumberChange(int value) {

                int c = value;
                // Calorie goal entries are clamped to at most 9999. Profile edits recompute the
                // goal through `updateGoalCalories` and overwrite a manual value.
                if (c > 9999) {
                    c = 9999;
                }
                localSettings.goalCalories = c;
                updateTextViews();
            }
        };
        popUp.show(getFragmentManager(), "");
    }

    private void timeToBedPopUp() {

        DLog.e("", "call method success");
        TimePickerDialogFragment popUp = new TimePickerDialogFragment();
        // Bedtime is stored as seconds after midnight, so choosing 22:30 stores 22 * 3600 + 30 *
        // 60 = 81000.
        long time = localSettings.timeToBed;
        int[] data = AndUtils.timesFromTimeInterval(time);
        popUp.hour = data[0];
        popUp.minute = data[1];
        popUp.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                localSettings.timeToBed = hourOfDay * 60 * 60 + minute * 60;
                updateTextViews();
            }
        };
        popUp.show(getFragmentManager(), "");
    }

    private void phoneAlertStartPopUp() {
        TimePickerDialogFragment popUp = new TimePickerDialogFragment();
        // Same seconds-after-midnight encoding as bedtime, here for the start of the phone alert
        // period.
        long time = localSettings.phoneAlertStartTime;
        int[] data = AndUtils.timesFromTimeInterval(time);
        popUp.hour = data[0];
        popUp.minute = data[1];
        popUp.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                localSettings.phoneAlertStartTime = hourOfDay * 60 * 60 + minute * 60;
                updateTextViews();
            }
        };
        popUp.show(getFragmentManager(), "");
    }

    private void phoneAlertEndPopUp() {
        TimePickerDialogFragment popUp = new TimePickerDialogFragment();
        // Same encoding, for the end of the phone alert period.
        long time = localSettings.phoneAlertEndTime;
        int[] data = AndUtils.timesFromTimeInterval(time);
        popUp.hour = data[0];
        popUp.minute = data[1];
        popUp.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                localSettings.phoneAlertEndTime = hourOfDay * 60 * 60 + minute * 60;
                updateTextViews();
            }
        };
        popUp.show(getFragmentManager(), "");
    }

    private void wakeUpPopUp() {
        TimePickerDialogFragment popUp = new TimePickerDialogFragment();
        // Same encoding for the wake-up time. The row shows it only when sleep is automatic or the
        // alarm is on.
        long time = localSettings.wakeUpTime;
        int[] data = AndUtils.timesFromTimeInterval(time);
        popUp.hour = data[0];
        popUp.minute = data[1];
        popUp.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                localSettings.wakeUpTime = hourOfDay * 60 * 60 + minute * 60;
                updateTextViews();
            }
        };
        popUp.show(getFragmentManager(), "");
    }

    private void agePopUp() {
        DatePickerDialogFragment dialog = new DatePickerDialogFragment();
        // The date picker is pre-filled with the current date of birth; age is derived from it.
        dialog.date = localUser.dateOfBirth;

        dialog.onDateSetListener = onDateSetListener;
        dialog.show(getFragmentManager(), "");
    }

    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The picker reports zero-based months, hence the + 1. The calorie and sleep goals are
            // then recomputed from the new age.
            localUser.dateOfBirth = AndUtils.getDateByInt(year, (monthOfYear + 1), dayOfMonth, TimeZone.getDefault());
            updateGoalCalories();
            updateGoalCalories();
            updateGoalSleep();
            updateTextViews();
        }
    };

    @Override
    public void performActionWhenConnectionSuccess() {

        // Once connected, starts the settings sync, shows a progress dialog, and marks this screen
        // as the connection host. The listener registered last receives the sync results.
        super.performActionWhenConnectionSuccess();

        DeviceManager.getInstance().syncSettings();
        UIUtils.showDialog(context, R.string.sync_settings);
        Session.getInstance().connectionHost = Session.ConnectionHost.SETTINGS;
        DeviceManager.getInstance().setListener(deviceManagerListener);
    }

    /**
     * Drives the sync sequence. A successful settings sync moves on to a calibration sync when the
     * device supports it. Every path that ends the sequence hides the dialog, resets the host to
     * UNKNOWN and clears the listener.
     */
    private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {

        @Override
        public void onSettingsSync(boolean success) {
            UIUtils.hideDialog();
            boolean support = false;
            DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
            if (deviceInfo != null) {
                // With no device info, calibration support is taken as false and the sequence ends
                // after the settings sync.
                support = deviceInfo.supportCalibration();
            }

            if (success) {
                if (support) {
                    DeviceManager.getInstance().syncCalibration();
                    UIUtils.showDialog(context, R.string.sync_calibration);
                } else {
                    Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
                    DeviceManager.getInstance().setListener(null);
                }
            } else {
                UIUtils.showAlert(R.string.error, R.string.sync_settings_failed, context);
                Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
                DeviceManager.getInstance().setListener(null);
            }

            DLog.e(TAG, "onAllSettingsGet" + success);

        }

        @Override
        public void onCalibrationSync(boolean success) {
            // The sequence ends here whatever the result; only a failure shows an alert.
            DLog.e(TAG, "onCalibrationSync" + success);
            UIUtils.hideDialog();
            if (!success) {
                UIUtils.showAlert(R.string.error, R.string.sync_calibration_failed, context);
            }
            Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
            DeviceManager.getInstance().setListener(null);
        }

        @Override
        public void onDeviceTimeout() {
            // A device timeout at any stage ends the sequence with a generic sync failure alert.
            UIUtils.hideDialog();
            UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
            Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
            DeviceManager.getInstance().setListener(null);
        }
    };

    //Helper function
    private void updateGoalCalories() {
        // Computes the calorie goal from age, gender, weight and height as currently held in
        // `localUser`. The height callbacks keep `localUser.height` in cm for this.
        int age_year = AndUtils.getAge(localUser.dateOfBirth);
        User.Gender gender = localUser.gender;
        int height = localUser.height;
        int weight = localUser.weight;
        localSettings.goalCalories = (int) AndUtils.getCalories(age_year, gender, weight, height);
    }

    private void updateGoalExerciseTime() {
        int age_year = AndUtils.getAge(localUser.dateOfBirth);
        User.Gender gender = localUser.gender;
        int height = localUser.height;
        int weight = localUser.weight;
        float bmi = AndUtils.getBmi(weight * 1.0f, height * 1.0f);
        localSettings.goalExerciseTime = AndUtils.getExerciseTime(bmi, gender, age_year);
    }

    private void updateGoalSleep() {
        // The sleep goal depends only on the age computed from the date of birth.
        int age_year = AndUtils.getAge(localUser.dateOfBirth);
        localSettings.goalSleep = AndUtils.goalSleepFromAge(age_year);
    }
}
