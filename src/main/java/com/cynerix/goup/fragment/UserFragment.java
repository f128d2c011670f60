/*
 * Shows the session user's profile with a header photo, and lets the user retype the name and take
 * a new photo. onCreateView builds the shared dialog builder first, since popUpDialog reuses it,
 * then wires the views, fills them from Session and loads the photo. Name entry is two dialogs
 * driven by isFirstName: OK on the first name reopens the dialog for the last name, and OK on that
 * saves both to the session user through UserManager. The camera writes to an external file per
 * user ID, and onActivityResult copies it to the app's photo path and reloads the header.
 */
package com.cynerix.goup.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;
import com.cynerix.guoan.R;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;

public class UserFragment extends BaseFragment
{
    ImageView userImageView;
    
    Button takePhotoButton;
    /**
     * Must be set before the view is created, because setUpButtons reads it to show the next
     * button; while it is true, tapping the name opens no dialog.
     */
    public boolean isFirst = false;
    
    private InputMethodManager imm;
    private AlertDialog.Builder builder;
    private TextView nameTextView, genderTextView, ageTextView, heightTextView, weightTextView, userBmiTextView;
    private TextView nameLabelTextView, genderLabelTextView, ageLabelTextView, heightLabelTextView, weightLabelTextView,
            userBmiLabelTextView;
    /**
     * Hold the typed first name between the two dialogs; cancelling clears them so a later pass
     * starts empty.
     */
    private String firstName, lastName;
    private EditText dialogInput;
    /**
     * Chooses which prompt popUpDialog shows and which field OK fills; true means the first-name
     * step.
     */
    private boolean isFirstName;
    
    /**
     * Request code matched in onActivityResult so that only this camera request is handled there.
     */
    private static final int TAKE_PHOTO_CODE = 168;
    /**
     * Fallback target size for decoding the photo when the image view has not been measured yet.
     */
    private static final int PHOTO_WIDTH = 1280;
    private static final int PHOTO_HEIGHT = 720;
    
    private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v)
        {
            if (listener != null)
            {
                listener.onShowMenu();
            }
        }
    };
    
    private View.OnClickListener nextButtonClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v)
        {
            // Pops every back stack entry before replacing the content, so back from the settings
            // screen does not return to earlier entries.
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            
            // This listener is only attached while isFirst is true, so the settings screen is
            // opened in the same first-run mode.
            Fragment fragment = new SettingsFragment();
            ((SettingsFragment) fragment).isFirst = true;
            fragmentTransaction.replace(R.id.contentFragment, fragment, "TAG");
            fragmentTransaction.commit();
        }
    };
    
    private View.OnClickListener takePhotoButtonClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v)
        {
            DLog.e("DLog", "take photo button on click");
            takePhoto();
        }
    };
    
    private View.OnClickListener textViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            DLog.e("", "on textViewOnClickListener...");
            
            // In first-run mode the name is not editable here; otherwise the flow restarts at the
            // first-name step.
            if (!isFirst)
            {
                isFirstName = true;
                popUpDialog();
            }
        };
    };
    
    private DialogInterface.OnClickListener popUpOKClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id)
        {
            imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);
            
            DLog.e("DLog", "on popUpOKClickListener," + dialogInput.getText());
            
            // Blank or whitespace-only input reopens the same prompt, because isFirstName is
            // unchanged, so a step cannot be passed with an empty name.
            if (dialogInput.getText().toString().trim().isEmpty())
            {
                popUpDialog();
            }
            else
            {
                // First step: the name is only kept in memory and the last-name prompt opens;
                // nothing is saved until the second OK.
                if (isFirstName)
                {
                    firstName = dialogInput.getText().toString().trim();
                    afterEnterFirstName();
                }
                else
                {
                    lastName = dialogInput.getText().toString().trim();
                    // Second step: first and last name are written to the session user together
                    // and saved in one call, then the text views are refreshed.
                    User user = Session.getInstance().user;
                    user.firstName = firstName;
                    user.lastName = lastName;
                    UserManager.getInstance().save(user);
                    
                    DLog.e("", "user name:" + user.firstName + " " + user.lastName);
                    updateTextViews();
                }
            }
        }
    };
    
    private DialogInterface.OnClickListener popUpCancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id)
        {
            // Cancelling at either step drops any first name already typed and resets to the
            // first-name step.
            imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);
            isFirstName = true;
            firstName = "";
            lastName = "";
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        context = getActivity();
        
        view = inflater.inflate(R.layout.sc_user, container, false);
        Button selectButton = (Button) findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);
        if (listener != null)
        {
            listener.setTabBarVisibility(View.GONE);
        }
        
        // Order matters: the builder and input manager must exist before any dialog opens, and the
        // text-view fields must be found before updateTextViews writes to them.
        setUpEditTextView();
        setUpButtons();
        setUpTextViews();
        updateTextViews();
        // Runs before layout, so the image view reports zero size here and the fixed fallback size
        // is used.
        loadUserPhotoFromFile();
        
        return view;
    }
    
    private void setUpButtons()
    {
        Button nextButton = (Button) findViewById(R.id.nextButton);
        takePhotoButton = (Button) findViewById(R.id.takePhotoButton);
        takePhotoButton.setOnClickListener(takePhotoButtonClickListener);
        
        if (isFirst)
        {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(nextButtonClickListener);
        }
        else
            nextButton.setVisibility(View.INVISIBLE);
    }
    
    private void setUpTextViews()
    {
        nameTextView = (TextView) findViewById(R.id.nameTextView);
        nameTextView.setOnClickListener(textViewOnClickListener);
        genderTextView = (TextView) findViewById(R.id.genderTextView);
        ageTextView = (TextView) findViewById(R.id.ageTextView);
        heightTextView = (TextView) findViewById(R.id.heightTextView);
        weightTextView = (TextView) findViewById(R.id.weightTextView);
        userBmiTextView = (TextView) findViewById(R.id.userBMITextView);
        
        nameLabelTextView = (TextView) findViewById(R.id.r0c0TextView);
        genderLabelTextView = (TextView) findViewById(R.id.r1c0TextView);
        ageLabelTextView = (TextView) findViewById(R.id.r2c0TextView);
        heightLabelTextView = (TextView) findViewById(R.id.r3c0TextView);
        weightLabelTextView = (TextView) findViewById(R.id.r4c0TextView);
        userBmiLabelTextView = (TextView) findViewById(R.id.r5c0TextView);
    }
    
    @Override
    public void updateTitle()
    {
        TextView nameTextView = ((TextView) findViewById(R.id.userNameTextView));
        nameTextView.setText(context.getString(R.string.user).toUpperCase());
    }
    
    private void updateTextViews()
    {
        User user = Session.getInstance().user;
        Settings settings = Session.getInstance().settings;
        // With no user or no settings every value is blanked; the title is still refreshed at the
        // end.
        if (user == null || settings == null)
        {
            nameTextView.setText("");
            genderTextView.setText("");
            ageTextView.setText("");
            heightTextView.setText("");
            weightTextView.setText("");
            userBmiTextView.setText("");
        }
        else
        {
            // If both parts are empty the result is a single space, which trims to empty and falls
            // back to the no-name text.
            nameTextView.setText(user.firstName + " " + user.lastName);
            
            // "no name" text
            if (nameTextView.getText().toString().trim().isEmpty())
            {
                nameTextView.setText("" + getResources().getText(R.string.no_name_in_lower));
            }
            
            genderTextView.setText(User.stringFromGender(user.gender, context));
            ageTextView.setText("" + user.getAge());
            
            int weightKG, weightLB;
            
            // user.weight and user.height are stored in the unit chosen in settings; each branch
            // keeps the stored number for its own unit and converts it for the other, and the int
            // cast truncates, so a converted 69.9 becomes 69.
            if (settings.weightUnit == Settings.WeightUnit.KG)
            {
                weightKG = user.weight;
                weightLB = (int) AndUtils.kgConvertToLb(user.weight);
            }
            else
            {
                weightKG = (int) (AndUtils.lbConvertToKG(user.weight));
                weightLB = user.weight;
            }
            
            int heightCM, heightInch;
            if (settings.heightUnit == Settings.HeightUnit.CM)
            {
                heightCM = user.height;
                heightInch = (int) (AndUtils.cmConvertToInch(user.height));
            }
            else
            {
                heightCM = (int) (AndUtils.inchConvertToCM(user.height));
                heightInch = user.height;
            }
            
            // US locale with no fraction digits makes the BMI a whole number with ASCII digits,
            // rounded rather than cut off, so 22.6 shows as 23.
            NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
            numberFormat.setMaximumFractionDigits(0);
            
            int weightInKg;
            if (settings.weightUnit == Settings.WeightUnit.KG)
            {
                weightTextView.setText(weightKG + " " + getResources().getText(R.string.kg));
                weightInKg = weightKG;
            }
            else
            {
                weightTextView.setText(weightLB + " " + getResources().getText(R.string.lb));
                // BMI is always computed from kilograms and centimetres, so pound and inch values
                // are converted back here; converting the already truncated integer loses a little
                // precision.
                weightInKg = (int) (AndUtils.lbConvertToKG(weightLB));
            }
            
            int heightInCm;
            if (settings.heightUnit == Settings.HeightUnit.CM)
            {
                heightTextView.setText(heightCM + " " + getResources().getText(R.string.cm));
                heightInCm = heightCM;
            }
            else
            {
                DLog.e("BaseFragment", "heightInch(A)" + heightInch);
                
                // Inch heights are shown as a feet-based string built by AndUtils instead of a
                // bare number.
                heightTextView.setText(AndUtils.ftLongStringFromInch(heightInch, context));
                DLog.e("BaseFragment", "heightInch(B)" + AndUtils.ftLongStringFromInch(heightInch, context));
                heightInCm = (int) (AndUtils.inchConvertToCM(heightInch));
            }
            
            // A zero or negative height or weight would give a meaningless BMI, so "0" is shown
            // instead of calling getBmi.
            if (heightInCm > 0 && weightInKg > 0)
            {
                userBmiTextView.setText(""
                        + numberFormat.format(AndUtils.getBmi(weightInKg * 1.0f,
                                heightInCm * 1.0f)));
            }
            else
            {
                userBmiTextView.setText("0");
                
            }
        }
        
        // Runs in both branches so the header title is set even when there is no user.
        updateTitle();
    }
    
    private void takePhoto()
    {
        User user = Session.getInstance().user;
        if (user != null)
        {
            // EXTRA_OUTPUT makes the camera write the full image to this file instead of returning
            // it in the result Intent, which is why onActivityResult reads the file. Without a
            // session user nothing is launched.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            int userId = user.userID;
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(AndUtils.getPhotoExternalPathFromUserId(context,
                    userId)));
            startActivityForResult(intent, TAKE_PHOTO_CODE);
        }
    }
    
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data)
    {
        super.onActivityResult(reqCode, resCode, data);
        // Cancelled shots and other request codes are only logged; within this callback the photo
        // is reloaded only after a successful capture.
        if (resCode == Activity.RESULT_OK && reqCode == TAKE_PHOTO_CODE)
        {
            User user = Session.getInstance().user;
            if (user != null)
            {
                File tempFile = AndUtils.getPhotoExternalPathFromUserId(context, user.userID);
                File appFile = AndUtils.getPhotoPathFromUserId(context, user.userID);
                // If the camera left no file, nothing is copied and the reload below shows the
                // photo or default that was there before.
                if (tempFile.exists())
                {
                    try
                    {
                        printCameraResolutionByFile(tempFile);
                        // Copy and delete share one try: if the copy throws, the external file is
                        // kept and the error is only logged.
                        AndUtils.copyFile(tempFile, appFile);
                        AndUtils.deleteExternalPathFromUserId(context, user.userID);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        DLog.e("DLog", "onActivityResult : " + ex.toString());
                    }
                }
            }
            
            // Runs even when copying failed, so the header shows whatever is at the app path
            // afterwards.
            loadUserPhotoFromFile();
        }
        else
        {
            DLog.e("DLog", "no photo be taken");
        }
    }
    
    private void loadUserPhotoFromFile()
    {
        // Looked up lazily because both onCreateView and onActivityResult call this method.
        if (userImageView == null)
        {
            userImageView = (ImageView) findViewById(R.id.imageViewTopBackground);
        }
        
        User user = Session.getInstance().user;
        if (user != null)
        {
            File file = AndUtils.getPhotoPathFromUserId(context, user.userID);
            if (file.exists())
            {
                int myHeight = userImageView.getHeight();
                int myWidth = userImageView.getWidth();
                // Before layout the view's size is zero; decoding to 1280x720 then avoids fitting
                // the bitmap to a zero size.
                if (myWidth == 0 || myHeight == 0)
                {
                    myWidth = PHOTO_WIDTH;
                    myHeight = PHOTO_HEIGHT;
                }
                Bitmap bitmap = UIUtils.loadPhotoFromPathAndFitSize(file, myWidth, myHeight);
                userImageView.setImageBitmap(bitmap);
            }
            else
            {
                // With no saved photo a default header is chosen by gender; any gender other than
                // MALE gets the female image. Without a session user the view is left unchanged.
                if (user.gender == User.Gender.MALE)
                {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_user_male_top);
                    userImageView.setImageBitmap(bitmap);
                }
                else
                {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_user_female_top);
                    userImageView.setImageBitmap(bitmap);
                }
            }
        }
    }
    
    private void printCameraResolutionByFile(File src)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // inJustDecodeBounds reads only the width and height from the file without allocating
        // pixels; the result is just logged.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src.getPath(), options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        
        DLog.e("DLog", "Camera Resolution:" + imageWidth + "x" + imageHeight);
    }
    
    private void popUpDialog()
    {
        // A new EditText per dialog makes the field start empty and keeps it from still being
        // attached to the previous dialog; the OK and cancel listeners read this latest instance.
        dialogInput = new EditText(context);
        builder.setView(dialogInput);
        
        if (isFirstName)
            builder.setMessage(R.string.enter_fisrt_name);
        else
            builder.setMessage(R.string.enter_last_name);
        
        // The keyboard is forced open after showing so the user can type straight away; both
        // dialog buttons hide it again.
        builder.show();
        dialogInput.requestFocus();
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        
    }
    
    private void afterEnterFirstName()
    {
        // Switches the shared flag before reopening, so the same builder now asks for the last
        // name.
        isFirstName = false;
        popUpDialog();
    }
    
    private void setUpEditTextView()
    {
        dialogInput = new EditText(context);
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        firstName = "";
        lastName = "";
        // One builder is reused for every name dialog; only its view and message change per call.
        builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.ok, popUpOKClickListener).setNegativeButton(R.string.cancel,
                popUpCancelClickListener);
        
    }
}
