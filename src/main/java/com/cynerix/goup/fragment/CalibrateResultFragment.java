/*
 * Displays a stride value that the caller sets, and lets the user push it to the device. isRun and
 * stride must be set before the view is created, because setUpTextViews reads them once in
 * onCreateView. Tapping sync hands the CALIBRATION_RESULT host to the inherited connection
 * sequence. Once a link exists, performActionWhenConnectionSuccess writes the stride into the
 * session calibration and starts the sync. The sync result then arrives on this class's own
 * DeviceManagerListener, which replaces the base listener, shows the outcome and resets the shared
 * session host and listener.
 */
package com.cynerix.goup.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.Session.ConnectionHost;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.Settings.DistanceUnit;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.UIUtils;
import com.cynerix.guoan.R;

/**
 * Shows the stride measured by calibration and, after a device connection, writes it into the
 * session calibration, saves it and syncs it to the device.
 */
public class CalibrateResultFragment extends ConnectionFragment {
    public static final String TAG = "CalibrateHomeFragment";
    /**
     * Selects the kind of stride: true for running, false for walking. It picks both the info text
     * and the calibration field that gets written.
     */
    public boolean isRun;
    /**
     * Stride in centimetres. It is truncated to an int for display and when stored, so 72.9 shows
     * as 72 plus the cm suffix and is saved as 72.
     */
    public float stride;

    /**
     * Installed only after performCalibration succeeds, so it hears just the sync outcome. Each
     * callback closes the data link, resets the session host to UNKNOWN and removes itself from
     * the device manager.
     */
    private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {
        @Override
        public void onCalibrationSync(boolean success) {
            UIUtils.hideDialog();
            if (success) {
                UIUtils.showAlert(R.string.info, R.string.sync_calibration_success, context);
            } else {
                UIUtils.showAlert(R.string.error, R.string.sync_calibration_failed, context);
            }
            DeviceManager.getInstance().closeDataLinkIfNeeded();
            Session.getInstance().connectionHost = ConnectionHost.UNKNOWN;
            DeviceManager.getInstance().setListener(null);
        }

        @Override
        public void onDeviceTimeout() {
            UIUtils.hideDialog();
            UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
            DeviceManager.getInstance().closeDataLinkIfNeeded();
            Session.getInstance().connectionHost = ConnectionHost.UNKNOWN;
            DeviceManager.getInstance().setListener(null);
        }
    };

    private OnClickListener selectButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The host listener may be absent, in which case the tap does nothing.
            if (listener != null) {
                listener.onShowMenu();
            }
        }
    };

    private OnClickListener syncButtonOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // Runs discovery first, or goes straight to performActionWhenConnectionSuccess when
            // the device is already connected.
            checkAndMakeConnection(ConnectionHost.CALIBRATION_RESULT);
        }
    };

    private void setUpButtons() {
        Button btnSync = (Button) findViewById(R.id.syncButton);
        btnSync.setOnClickListener(syncButtonOnClickListener);
    }

    private void setUpTextViews() {

        // The font is loaded from the app assets each time the view is built.
        Typeface typeFace = Typeface.createFromAsset(getResources().getAssets(), "fonts/Century_Gothic_Bold.ttf");
        TextView txtInfo = (TextView) findViewById(R.id.strideInfoTextView);
        TextView txtStride = (TextView) findViewById(R.id.strideTextView);
        
        txtInfo.setTypeface(typeFace);
        txtStride.setTypeface(typeFace);
        
        if (isRun) {
            txtInfo.setText(context.getText(R.string.run_stride_info));
        } else {
            txtInfo.setText(context.getText(R.string.walk_stride_info));
        }
        
        // KM is the fallback when the session has no settings yet, so the stride is then shown in
        // centimetres.
        DistanceUnit distanceUnit = DistanceUnit.KM;
        Settings settings = Session.getInstance().settings;
        if (settings != null) {
            distanceUnit = settings.distanceUnit;
        }
        
        if (distanceUnit == DistanceUnit.KM) {
            txtStride.setText(((int) stride) + context.getString(R.string.cm));
        } else {
            //convert metric to English
            txtStride.setText(AndUtils.cmConvertToFeet(stride, context));
        }
    }

    @Override
    public void updateTitle() {
        TextView titleTextView=(TextView)findViewById(R.id.userNameTextView);
        titleTextView.setText(context.getString(R.string.calibration).toUpperCase());
    }

    /**
     * Returns false and changes nothing unless there is a user, device info that reports
     * calibration support, and a session calibration. Otherwise it overwrites only the run or walk
     * stride, saves it and starts the device sync.
     */
    private boolean performCalibration() {
        boolean success = false;
        User user = Session.getInstance().user;
        DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
        Calibration calibration = Session.getInstance().calibration;
        
        if (user != null && deviceInfo != null && 
            deviceInfo.supportCalibration() &&
            calibration != null) {
            if (isRun) {
                calibration.runStride = (int) stride;
            } else {
                calibration.walkStride = (int) stride;
            }
            // The session calibration is updated and saved before the sync, so the sync sends the
            // new stride and the next loadUser keeps it.
            SettingsManager.getInstance().save(calibration, user);
            DeviceManager.getInstance().syncCalibration();
            success = true;
        }
        return success;
    }
    
    // ----------------
    // LIFECYCLE EVENTS
    // ----------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Initialize the view
        context = getActivity();
        view = inflater.inflate(R.layout.sc_calibrate_result, container, false);
        
        Button button  = (Button)findViewById(R.id.selectButton);
        button.setOnClickListener(selectButtonClickListener);

        if (listener != null) {
            listener.setTabBarVisibility(View.GONE);
        }

        setUpButtons();
        setUpTextViews();
        updateTitle();
        
        return view;
    }
    
    
    
    // override method

    @Override
    public void performActionWhenConnectionSuccess() {
        // The base call clears the listener and the session host. Both are set again below only
        // when the calibration was accepted, so a rejected attempt leaves no listener on the
        // device manager.
        super.performActionWhenConnectionSuccess();
        
        boolean isAllowed = performCalibration();
        
        if (isAllowed) {
            // performCalibration has already started the sync. Attaching this class's listener
            // here routes onCalibrationSync and onDeviceTimeout to this screen instead of the
            // connection listener.
            Session.getInstance().connectionHost = ConnectionHost.CALIBRATION_RESULT;
            DeviceManager.getInstance().setListener(deviceManagerListener);
            UIUtils.showDialog(context, R.string.sync_calibration);
        
        } else {
            // Shown when performCalibration finds a missing user, device info or calibration, or a
            // device without calibration support.
            UIUtils.showAlert(R.string.error, R.string.error, context);
        }
        
    }
}
