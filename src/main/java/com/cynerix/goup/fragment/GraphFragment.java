/*
 * Base fragment for a chart screen that shows readings for one day or for daily, weekly or monthly
 * windows of seven entries, with a top row of mode buttons and a row of seven date buttons.
 * setUp() looks up the views and wires the click listeners, and every listener changes shared
 * fields (state, dateIndex, lastSelectedDate, currentDayIndex) and then calls update(). update()
 * runs a fixed chain of update hooks, so the date window is recomputed before any labels or charts
 * are drawn. Many hooks are empty here and are meant to be filled in by subclasses. A share action
 * captures the scroll view's content under a banner as a JPEG and offers it through the system
 * share chooser.
 */
package com.cynerix.goup.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynerix.goup.graph.CustomBarChart;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.guoan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Holds the navigation state shared by all listeners. Views are only valid after setUp() has run,
 * and update() redraws from these fields.
 */
public class GraphFragment extends BaseFragment {
    
    /**
     * The ordinal of each constant is also the tag of the matching mode button (0 to 3), so
     * State.values()[tag] and buttons.get(state.ordinal()) both rely on this order.
     */
    public enum State {
        CURRENT_DAY,
        DAILY,
        WEEKLY,
        MONTHLY
    }
    
    /**
     * Only the starting value; setUp() replaces it with the device's configured locale before any
     * label is formatted.
     */
    Locale currentLocale = Locale.CHINA;
    
    protected CustomBarChart customBarChart;
    protected XYMultipleSeriesDataset dataset;
    protected XYMultipleSeriesRenderer renderer;
    protected GraphicalView graphView;
    protected View graphLayout;
    protected Button graphLeftButton;
    protected Button graphRightButton;
    protected TextView graphLeftTextView;
    protected TextView graphRightTextView;
    
    protected CustomBarChart customPopUpBarChart;
    protected XYMultipleSeriesDataset popUpDataset;
    protected XYMultipleSeriesRenderer popUpRenderer;
    protected GraphicalView popUpGraphView;
    protected View popUpGraphLayout;
    protected Button popUpGraphLeftButton;
    protected Button popUpGraphRightButton;
    
    /**
     * Current display mode; the listeners change it and update() reads it to decide the window and
     * the labels.
     */
    protected State state = State.CURRENT_DAY;
    protected List<Button> buttons = new ArrayList<Button>();
    protected List<Button> dateButtons = new ArrayList<Button>();
    protected List<Button> tabButtons = new ArrayList<Button>();
    protected View dateButtonLayout;
    /**
     * Index of the selected date button, from 0 to 6. It starts at 6, the right-most button, which
     * is the entry ending the window at lastSelectedDate.
     */
    protected int dateIndex = 6;
    /**
     * Dates behind the seven date buttons. updateDateButtons() refills it only in DAILY mode.
     */
    protected List<Date> dates;
    protected int xUnit;
    /**
     * Position of the record shown for the single day. The pop-up arrows keep it between 0 and
     * noOfCurrentDayRecords - 1.
     */
    protected int currentDayIndex = 0;
    protected int noOfCurrentDayRecords = 0;
    protected List<Float> values = new ArrayList<Float>();
    protected List<Integer> popUpValues = new ArrayList<Integer>();
    
    protected Date oneDayDate;
    private Date currentDate;
    protected Date beginSelectedDate;
    protected Date lastSelectedDate;
    
    /**
     * True while the DAILY mode is active; setUp() skips resetting the last date when it is set.
     */
    protected Boolean isOnDaily = false;
    protected Boolean isCracker = false;
    
    private Button selectButton;
    private Button shareButton;
    
    protected Date oneDayOnDaily;
    /**
     * Picks the share subject in sendEmail(): 1, 2 and 3 each map to a string, and any other value
     * leaves the subject empty.
     */
    protected int tabIndex = 0;
    
    /**
     * Handles the four mode buttons, whose tags 0 to 3 are State ordinals.
     */
    private OnClickListener buttonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int tag = (Integer)v.getTag();
            
            DLog.e("", "on buttonClickListener, tag:" + tag);
            
            // Choosing the single-day mode resets the day's record index to the first record and
            // lets a subclass move lastSelectedDate through the hook.
            if (tag == 0) {
                setLastDateToOneDayDate();
                currentDayIndex = 0;
            }
            
            state = State.values()[tag];
            
            if (state == State.DAILY) {
                isOnDaily = true;
                DLog.e("BaseFragment", "buttonClickListener, tag = " + tag + " and date : ");
            } else {
                isOnDaily = false;
            }
            
            update();
        }
        
    };
    
    /**
     * Handles the seven date buttons, whose tags are 0 to 6.
     */
    private OnClickListener dateButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int tag = (Integer)v.getTag();
            // A second tap on the already selected day in DAILY mode opens that day in CURRENT_DAY
            // mode. dates.get(tag) works because the last DAILY update filled dates with seven
            // entries.
            if (dateIndex == tag && state == State.DAILY) {
                DLog.e("", "is equal on date button");
                
                currentDayIndex = 0;
                oneDayDate = dates.get(tag);
                state = State.values()[0];
            }
            
            dateIndex = tag;
            
            update();
        }
        
    };
    
    /**
     * Moves the window back (tag -1) or forward (tag 1). Only lastSelectedDate has lasting effect,
     * because update() then recomputes beginSelectedDate from it in updateDate().
     */
    private OnClickListener graphButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int offset = (Integer)v.getTag();
            Date today = new Date();
            DLog.e("BaseFragment", "graphButtonClickListener, offset:" + offset);
            DLog.e("BaseFragment", "graphButtonClickListener, today:" + today);
            DLog.e("BaseFragment", "graphButtonClickListener, lastSelectedDate:" + lastSelectedDate);
            DLog.e("BaseFragment", "graphButtonClickListener, lastSelectedDate - today:" + (lastSelectedDate.getTime() - today.getTime()));
            
            // Today and lastSelectedDate are split into year, month and day in the fragment's time
            // zone, so the "is it today" check matches the calendar day the user sees.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
            formatter.setTimeZone(timeZone);
            int yearOfNow = Integer.parseInt(formatter.format(today));
            int yearOfLast = Integer.parseInt(formatter.format(lastSelectedDate));
            
            formatter = new SimpleDateFormat("MM");
            formatter.setTimeZone(timeZone);
            int monthOfNow = Integer.parseInt(formatter.format(today));
            int monthOfLast = Integer.parseInt(formatter.format(lastSelectedDate));
            
            formatter = new SimpleDateFormat("dd");
            formatter.setTimeZone(timeZone);
            int dateOfNow = Integer.parseInt(formatter.format(today));
            int dateOfLast = Integer.parseInt(formatter.format(lastSelectedDate));
            // As yyyymmdd numbers, so one comparison orders the whole dates.
            int dayOfNow = yearOfNow * 10000 + monthOfNow * 100 + dateOfNow;
            int dayOfLast = yearOfLast * 10000 + monthOfLast * 100 + dateOfLast;
            
            switch (state) {
                case DAILY:
                    // Moving forward stops once the last selected date has reached today.
                    if ((offset == 1) && (dayOfLast >= dayOfNow))
                        return;
                    
                    beginSelectedDate = AndUtils.getDateOffsetDay(beginSelectedDate, offset, timeZone);
                    lastSelectedDate = AndUtils.getDateOffsetDay(lastSelectedDate, offset, timeZone);
                    break;
                    
                case WEEKLY:
                    if (offset == 1) {
                        DLog.e("BaseFragment", "graphButtonClickListener, yearOfNow:" + yearOfNow + ", monthOfNow:" + monthOfNow + ", dateOfNow:" + dateOfNow);
                        DLog.e("BaseFragment", "graphButtonClickListener, yearOfLast:" + yearOfLast + ", monthOfLast:" + monthOfLast + ", dateOfLast" + dateOfLast);
                        // The forward check compares single days, not weeks: once lastSelectedDate
                        // has reached today, the window cannot go past the current week.
                        if (dayOfLast >= dayOfNow)
                            return;
                    }
                    
                    beginSelectedDate = AndUtils.getDateOffsetDay(beginSelectedDate, offset * 7, timeZone);
                    lastSelectedDate = AndUtils.getDateOffsetDay(lastSelectedDate, offset * 7, timeZone);
                    break;
                    
                case MONTHLY:
                    // Dividing by 100 drops the day digits and leaves year*100+month, so any date
                    // in the current month blocks moving forward. The month on its own would not
                    // be enough, because the year is part of the number.
                    if ((offset == 1) && (dayOfLast / 100 >= dayOfNow / 100))
                        return;
                    
                    beginSelectedDate = AndUtils.getDateOffsetMonth(beginSelectedDate, offset, timeZone);
                    lastSelectedDate = AndUtils.getDateOffsetMonth(lastSelectedDate, offset, timeZone);
                    break;
                    
                default:
                    break;
            }
            
            update();
        }
        
    };
    
    /**
     * Steps through the single day's records; tag -1 goes back, and any other tag goes forward.
     */
    private OnClickListener popUpGraphButtonClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            int offset = (Integer)v.getTag();
            switch (offset) {
                case -1:
                {
                    // Both directions clamp the index. Example: with 3 records, index 2 stays 2 on
                    // forward and index 0 stays 0 on back.
                    if (currentDayIndex > 0) {
                        currentDayIndex--;
                    }
                    break;
                }
                default:
                {
                    if (currentDayIndex+1 < noOfCurrentDayRecords) {
                        currentDayIndex++;
                    }
                    break;
                }
            }
            
            update();
        }
    };
    
    private OnClickListener shareButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            DLog.e("BaseFragment", "share button on click");
            sendEmail();
        }
        
    };
    
    private OnClickListener selectButtonClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Does nothing when no listener is attached.
            if (listener != null) {
                listener.onShowMenu();
            }
        }
    };
    
    protected void setUpDate() {
        
    }
    
    /**
     * Sets the starting day and a DAILY window that ends on it. A null date leaves all three
     * fields unchanged, and then update() draws nothing until they are set.
     */
    protected void setUpDate(Date startDate) {
        if (startDate != null) {
            oneDayDate = AndUtils.getNormalizedDate(startDate, timeZone);
            lastSelectedDate = AndUtils.getNormalizedDate(startDate, timeZone);
            // Begins seven days back; updateDate() replaces this with the exact span for the
            // current mode on each update.
            beginSelectedDate = AndUtils.getDateOffsetDay(lastSelectedDate, -7, timeZone);
        }
    }
    
    /**
     * Wires the four mode buttons. The tags must follow State order, and the list order is used by
     * updateButtons().
     */
    protected void setUpButtons() {
        Button btn0 = (Button)findViewById(R.id.groupButton0);
        Button btn1 = (Button)findViewById(R.id.groupButton1);
        Button btn2 = (Button)findViewById(R.id.groupButton2);
        Button btn3 = (Button)findViewById(R.id.groupButton3);
        
        btn0.setTag(0);
        btn1.setTag(1);
        btn2.setTag(2);
        btn3.setTag(3);
        
        btn0.setOnClickListener(buttonClickListener);
        btn1.setOnClickListener(buttonClickListener);
        btn2.setOnClickListener(buttonClickListener);
        btn3.setOnClickListener(buttonClickListener);
        
        buttons.add(btn0);
        buttons.add(btn1);
        buttons.add(btn2);
        buttons.add(btn3);
        
        selectButton = (Button)findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);
        
        shareButton = (Button)findViewById(R.id.shareButton);
        shareButton.setOnClickListener(shareButtonClickListener);
        
        // Runs after the mode buttons exist, so the hook can use them.
        setupRadioButton();
    }
    
    /**
     * Wires the seven date buttons with tags 0 to 6. The list order is the order of the dates in
     * the window, oldest first.
     */
    protected void setUpDateButtons() {
        Button btn0 = (Button)findViewById(R.id.dateButton0);
        Button btn1 = (Button)findViewById(R.id.dateButton1);
        Button btn2 = (Button)findViewById(R.id.dateButton2);
        Button btn3 = (Button)findViewById(R.id.dateButton3);
        Button btn4 = (Button)findViewById(R.id.dateButton4);
        Button btn5 = (Button)findViewById(R.id.dateButton5);
        Button btn6 = (Button)findViewById(R.id.dateButton6);
        
        btn0.setTag(0);
        btn1.setTag(1);
        btn2.setTag(2);
        btn3.setTag(3);
        btn4.setTag(4);
        btn5.setTag(5);
        btn6.setTag(6);
        
        btn0.setOnClickListener(dateButtonClickListener);
        btn1.setOnClickListener(dateButtonClickListener);
        btn2.setOnClickListener(dateButtonClickListener);
        btn3.setOnClickListener(dateButtonClickListener);
        btn4.setOnClickListener(dateButtonClickListener);
        btn5.setOnClickListener(dateButtonClickListener);
        btn6.setOnClickListener(dateButtonClickListener);
        
        dateButtons.add(btn0);
        dateButtons.add(btn1);
        dateButtons.add(btn2);
        dateButtons.add(btn3);
        dateButtons.add(btn4);
        dateButtons.add(btn5);
        dateButtons.add(btn6);
        
        dateButtonLayout = findViewById(R.id.dateButtonLayout);
    }
    
    protected void setUpRenderer() {
        
    }
    
    protected void setUpDataset() {
        
    }
    
    protected void setUpGraphView() {
        graphLayout = findViewById(R.id.graphLayout);
    }
    
    protected void setUpPopUpRenderer() {
        
    }
    
    protected void setUpPopUpDataset() {
        
    }
    
    protected void setUpPopUpGraphView() {
        popUpGraphLayout = findViewById(R.id.popUpGraphLayout);
    }
    
    /**
     * The tags -1 and 1 are the step direction that graphButtonClickListener reads.
     */
    protected void setUpGraphButtons() {
        graphLeftButton = (Button)findViewById(R.id.graphLeftButton);
        graphRightButton = (Button)findViewById(R.id.graphRightButton);
        
        graphLeftButton.setTag(-1);
        graphRightButton.setTag(1);
        
        graphLeftButton.setOnClickListener(graphButtonClickListener);
        graphRightButton.setOnClickListener(graphButtonClickListener);
    }
    
    protected void setUpPopUpGraphButtons() {
        popUpGraphLeftButton = (Button)findViewById(R.id.popUpGraphLeftButton);
        popUpGraphRightButton = (Button)findViewById(R.id.popUpGraphRightButton);
        
        // The tags give the step direction; both arrows start hidden until
        // updatePopUpGraphButtons() shows the ones that can move.
        popUpGraphLeftButton.setTag(-1);
        popUpGraphRightButton.setTag(1);
        
        popUpGraphLeftButton.setOnClickListener(popUpGraphButtonClickListener);
        popUpGraphRightButton.setOnClickListener(popUpGraphButtonClickListener);
        
        popUpGraphLeftButton.setVisibility(View.INVISIBLE);
        popUpGraphRightButton.setVisibility(View.INVISIBLE);
    }
    
    protected void setUpGraphTextViews() {
        graphLeftTextView = (TextView)findViewById(R.id.graphLeftTextView);
        graphRightTextView = (TextView)findViewById(R.id.graphRightTextView);
    }
    
    protected void setUpTextViews() {
        
    }
    
    /**
     * Builds the screen in dependency order. context and currentLocale come first because label
     * formatting uses them, and isCracker is set before setUpCrackerElements(). The date fields
     * are set before buttons, renderers, datasets and graph views.
     */
    protected void setUp() {
        context = getActivity().getApplicationContext();
        currentLocale = context.getResources().getConfiguration().locale;
        checkCracker();
        
        if (listener != null) {
            listener.setTabBarVisibility(View.VISIBLE);
        }
        
        setUpCrackerElements();
        setUpForMile();
        setUpDate();
        setUpButtons();
        setUpDateButtons();
        setUpTextViews();
        setUpRenderer();
        setUpDataset();
        setUpGraphView();
        setUpGraphButtons();
        setUpGraphTextViews();
        setUpPopUpGraphButtons();
        setUpPopUpRenderer();
        setUpPopUpDataset();
        setUpPopUpGraphView();
        // Outside DAILY mode, the screen starts at the first record of the chosen day.
        if (!isOnDaily) {
            setLastDateToOneDayDate();
            currentDayIndex = 0;
        }
    }
    
    /**
     * isCracker is true only when device info exists and its type is CRACKER; with no device info
     * it stays false.
     */
    protected void checkCracker() {
        isCracker = false;
        if ((Session.getInstance().deviceInfo != null) && (Session.getInstance().deviceInfo.getDeviceType() == DeviceInfo.DeviceType.CRACKER)) {
            isCracker = true;
        }
    }
    
    protected void setUpForMile() {
        
    }
    
    /**
     * Marks the button for the current mode. buttons.get(state.ordinal()) needs all four buttons
     * added in State order.
     */
    protected void updateButtons() {
        for (Button button : buttons) {
            button.setSelected(false);
        }
        buttons.get(state.ordinal()).setSelected(true);
        
        // The first mode button shows the selected day as month over day, or day over month when
        // the settings use FORMAT_DDMM, and shows the nil string when there is no day.
        Button currentDateButton = buttons.get(0);
        if (oneDayDate != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("MMM\ndd", currentLocale);
            formatter.setTimeZone(timeZone);
            
            if ((Session.getInstance().settings != null) && (Session.getInstance().settings.dateFormat == Settings.DateFormat.FORMAT_DDMM)) {
                formatter = new SimpleDateFormat("dd\nMMM", currentLocale);
                formatter.setTimeZone(timeZone);
            }
            
            String todayString = formatter.format(oneDayDate);
            currentDateButton.setText(todayString);
        } else {
            currentDateButton.setText(getResources().getText(R.string.nil) + "");
        }
    }
    
    /**
     * Hides the date row in single-day mode. In the other modes it labels each of the seven
     * buttons with the entry at offset i from beginSelectedDate, so updateDate() must run first.
     */
    protected void updateDateButtons() {
        for (Button btn : dateButtons) {
            btn.setSelected(false);
        }
        dateButtons.get(dateIndex).setSelected(true);
        
        if (state == State.CURRENT_DAY) {
            dateButtonLayout.setVisibility(View.INVISIBLE);
        } else {
            dateButtonLayout.setVisibility(View.VISIBLE);
            
            dates = new ArrayList<Date>();
            
            for (int i=0; i < dateButtons.size(); i++) {
                String s = "";
                Button btn = dateButtons.get(i);
                if (state == State.DAILY) {
                    SimpleDateFormat formatter = new SimpleDateFormat("MMM d\nE", currentLocale);
                    formatter.setTimeZone(timeZone);
                    // Only DAILY mode records the dates, because only the DAILY tap handler reads
                    // them back.
                    Date d = AndUtils.getDateOffsetDay(beginSelectedDate, i, timeZone);
                    
                    dates.add(d);
                    s = formatter.format(d);
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } else if (state == State.WEEKLY) {
                    Date startDate = AndUtils.getDateOffsetDay(beginSelectedDate, i * 7, timeZone);
                    Date endDate = AndUtils.getDateOffsetDay(beginSelectedDate, (i * 7) + 6, timeZone);
                    SimpleDateFormat formatter = new SimpleDateFormat("dd", currentLocale);
                    formatter.setTimeZone(timeZone);
                    String enddate = formatter.format(endDate);
                    
                    // The end day is baked into the pattern; digits and '-' are not pattern
                    // letters, so they print as they are. Example: a week starting on day 03 and
                    // ending on day 09 uses the pattern "dd-09\nMMM", which prints "03-09" and
                    // then the start's month.
                    String formatString = String.format("dd-%s\nMMM", enddate);
                    formatter = new SimpleDateFormat(formatString, currentLocale);
                    formatter.setTimeZone(timeZone);
                    
                    s = formatter.format(startDate);
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } else if (state == State.MONTHLY) {
                    SimpleDateFormat formatter = new SimpleDateFormat("MMM", currentLocale);
                    formatter.setTimeZone(timeZone);
                    Date d = AndUtils.getDateOffsetMonth(beginSelectedDate, i, timeZone);
                    
                    s = formatter.format(d);
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                }
                
                btn.setText(s);
            }
        }
    }
    
    /**
     * Recomputes the first date of the window from lastSelectedDate so the seven entries end at
     * it. If lastSelectedDate is null, beginSelectedDate becomes null too.
     */
    protected void updateDate() {
        switch (state) {
            case CURRENT_DAY:
                // In single-day mode, the window is just the chosen day.
                beginSelectedDate = oneDayDate;
                break;
            case DAILY:
                if (lastSelectedDate != null) {
                    Date d = AndUtils.getNormalizedDate(lastSelectedDate, timeZone);
                    // Six days back plus the selected day gives seven days, one per date button.
                    beginSelectedDate = AndUtils.getDateOffsetDay(d, -6, timeZone);
                } else {
                    beginSelectedDate = lastSelectedDate;
                }
                
                break;
            case WEEKLY:
                if (lastSelectedDate != null) {
                    Date d = AndUtils.getNormalizedWeek(lastSelectedDate, timeZone);
                    // Counts back from the start of the selected week: offsets 0, 7, ..., 42 for
                    // buttons 0 to 6 give seven weeks, with the last being the week of
                    // lastSelectedDate.
                    beginSelectedDate = AndUtils.getDateOffsetDay(d, -42, timeZone);
                } else {
                    beginSelectedDate = lastSelectedDate;
                }
                break;
            case MONTHLY:
                if (lastSelectedDate != null) {
                    Date d = AndUtils.getNormalizedMonth(lastSelectedDate, timeZone);
                    // Goes back from the month of lastSelectedDate, so offsets 0 to 6 cover seven
                    // months ending with that month.
                    beginSelectedDate = AndUtils.getDateOffsetMonth(d, -6, timeZone);
                } else {
                    beginSelectedDate = lastSelectedDate;
                }
                break;
            default:
                break;
        }
    }
    
    protected void updateTextViews() {
        
    }
    
    protected void updateRenderer() {
        
    }
    
    protected void updateDataset() {
        
    }
    
    protected void updateGraphView() {
        
    }
    
    protected void updateGraphButtons() {
        
    }
    
    /**
     * Labels the selected entry (dateIndex) the same way as its date button, on one line. In
     * CURRENT_DAY mode the label is set to empty.
     */
    protected void updateGraphTextViews() {
        String s = "";
        int index = dateIndex;
        if (state == State.DAILY) {
            SimpleDateFormat formatter = new SimpleDateFormat("d/MMM", currentLocale);
            formatter.setTimeZone(timeZone);
            Date d = AndUtils.getDateOffsetDay(beginSelectedDate, index, timeZone);
            
            s = formatter.format(d);
        } else if (state == State.WEEKLY) {
            Date startDate = AndUtils.getDateOffsetDay(beginSelectedDate, index * 7, timeZone);
            Date endDate = AndUtils.getDateOffsetDay(beginSelectedDate, (index * 7) + 6, timeZone);
            SimpleDateFormat formatter = new SimpleDateFormat("dd");
            formatter.setTimeZone(timeZone);
            String enddate = formatter.format(endDate);
            
            // Same literal end-day trick as the weekly button labels, with a space in place of the
            // line break.
            String formatString = String.format("dd-%s MMM", enddate);
            formatter = new SimpleDateFormat(formatString, currentLocale);
            formatter.setTimeZone(timeZone);
            
            s = formatter.format(startDate);
        } else if (state == State.MONTHLY) {
            SimpleDateFormat formatter = new SimpleDateFormat("MMM", currentLocale);
            formatter.setTimeZone(timeZone);
            Date d = AndUtils.getDateOffsetMonth(beginSelectedDate, index, timeZone);
            
            s = formatter.format(d);
        }
        
        graphLeftTextView.setText(s);
    }
    
    protected void updatePopUpDataset() {
        
    }
    
    protected void updatePopUpRenderer() {
        
    }
    
    protected void updatePopUpGraphView() {
        
    }
    
    /**
     * Both arrows start hidden, and each one appears only in single-day mode when there is a
     * record in its direction. Example: with index 0 of 2 records, only the right arrow shows.
     */
    protected void updatePopUpGraphButtons() {
        if (popUpGraphLeftButton != null && popUpGraphRightButton != null) {
            popUpGraphLeftButton.setVisibility(View.INVISIBLE);
            popUpGraphRightButton.setVisibility(View.INVISIBLE);
            
            if (state == State.CURRENT_DAY) {
                if (currentDayIndex > 0) {
                    popUpGraphLeftButton.setVisibility(View.VISIBLE);
                }
                if (currentDayIndex+1 < noOfCurrentDayRecords) {
                    popUpGraphRightButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    /**
     * Does nothing until both oneDayDate and beginSelectedDate are set. The order matters:
     * updateDate() fixes the window before the buttons, data, renderers and views are refreshed
     * from it.
     */
    protected void update() {
        if (oneDayDate != null && beginSelectedDate != null) {
            updateDate();
            updateButtons();
            updateDateButtons();
            updateTextViews();
            updateDataset();
            updateRenderer();
            updateGraphView();
            updateGraphTextViews();
            updatePopUpDataset();
            updatePopUpRenderer();
            updatePopUpGraphView();
            updatePopUpGraphButtons();
        }
    }
    
    /**
     * Grows the chart vertically from nothing to full height over 800 ms, with the width
     * unchanged. The pivot is at the right edge and 80% of the height. Hiding the view first and
     * showing it after the animation is set makes the animation start when the view appears.
     */
    protected void graphStartAnimation(GraphicalView view) {
        view.setVisibility(View.INVISIBLE);
        AnimationSet animationSet = new AnimationSet(true);
        ScaleAnimation scale = new ScaleAnimation(1.0f, 1.0f,0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.8f);
        // Keeps the final scale once the animation ends.
        scale.setFillAfter(true);
        animationSet.addAnimation(scale);
        animationSet.setDuration(800);
        view.setAnimation(animationSet);
        view.setVisibility(View.VISIBLE);
    }
    
    protected void popUpGraphOnDaily(Date oneDay, int clickedIndex) {
        
    }
    
    /**
     * Uses the same visibility rules as updatePopUpGraphButtons().
     */
    protected void updateGraphButtonsOnDaily() {
        if (popUpGraphLeftButton != null && popUpGraphRightButton != null) {
            popUpGraphLeftButton.setVisibility(View.INVISIBLE);
            popUpGraphRightButton.setVisibility(View.INVISIBLE);
            
            if (state == State.CURRENT_DAY) {
                if (currentDayIndex > 0) {
                    popUpGraphLeftButton.setVisibility(View.VISIBLE);
                }
                if (currentDayIndex+1 < noOfCurrentDayRecords) {
                    popUpGraphRightButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    protected void setLastDateToOneDayDate() {
        
    }
    
    protected void setupRadioButton() {
        
    }
    
    protected void setUpCrackerElements() {
        
    }
    
    protected void showCrackerElements(Boolean isShow) {
        
    }
    
    protected void updateCrackerElements() {
        
    }
    
    protected void updateCrackerElements(Date date) {
        
    }
    
    /**
     * Builds a share intent carrying a JPEG of the screen and a subject chosen by tabIndex, then
     * shows the system chooser. Any exception, including one from dumpScreen(), is printed and the
     * share is dropped.
     */
    protected void sendEmail() {
        try {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

            // The image MIME type limits the chooser to apps that accept images.
            emailIntent.setType("image/*");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
            String subject = "";
            if (tabIndex == 1) {
                subject = context.getString(R.string.my_activity);
            } else if (tabIndex == 2) {
                subject = context.getString(R.string.my_sleep);
            } else if (tabIndex == 3) {
                subject = context.getString(R.string.my_exercise);
            }
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

            // Send screen dump as well.
            File file = dumpScreen();

            // Points the attachment at the file that dumpScreen() just wrote.
            Uri uri = Uri.fromFile(file);
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

            // Let the user pick an app to share with.
            startActivity(Intent.createChooser(emailIntent, getResources().getText(R.string.sharing) + ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Renders the whole scroll view content, not only the visible part, into a bitmap with a
     * banner image at the top. The result is written to a picture file named screen_dump and that
     * file is returned.
     */
    protected File dumpScreen() {
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        
        // The size of the first child is the full scrollable content, so the capture includes
        // off-screen parts.
        int width = scrollView.getChildAt(0).getWidth();
        int height = scrollView.getChildAt(0).getHeight();
        ViewGroup.LayoutParams params = scrollView.getLayoutParams();
        
        // Lays the scroll view out at the full content size so draw() covers all of it.
        scrollView.layout(0, 0, width, height);
        // RGB_565 has no alpha channel and uses two bytes per pixel.
        Bitmap captureBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(captureBmp);
        scrollView.draw(canvas);
        // Restore original main layout
        scrollView.setLayoutParams(params);
        
        Bitmap bannerBmp = BitmapFactory.decodeResource(getResources(), R.drawable.title_soleus);
        int bannerWidth = bannerBmp.getWidth();
        // Scales the banner to the capture width and keeps its aspect ratio. Example: a 400x100
        // banner with a width of 1080 gives a banner height of 100*1080/400 = 270.
        int bannerHeight = (bannerBmp.getHeight() * width) / bannerWidth;
        bannerBmp = Bitmap.createScaledBitmap(bannerBmp, width, bannerHeight, true);
        DLog.e("BaseFragment", "width:" + width + ",height:" + height + ", bannerWidth:" + bannerWidth + ", bannerHeight:" + bannerHeight);
        
        // The output has the same size as the capture, so the banner takes up the top rows.
        Bitmap finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas finalCanvas = new Canvas(finalBitmap);
        
        BitmapDrawable captureBD = new BitmapDrawable(getResources(), captureBmp);
        // The capture is scaled into the rows below the banner, from bannerHeight to height, so it
        // is squeezed vertically by the banner's height.
        captureBD.setBounds(0, bannerHeight, width, height);
        captureBD.draw(finalCanvas);
        
        BitmapDrawable bannerBD = new BitmapDrawable(getResources(), bannerBmp);
        // The banner is drawn last, over the top rows of the output.
        bannerBD.setBounds(0, 0, width, bannerHeight);
        bannerBD.draw(finalCanvas);
        
        String name = "screen_dump";
        File tempFile = AndUtils.getPictureExternalPathByString(context, name);

        // Removes an earlier dump so the new image replaces it.
        if (tempFile.exists())
            tempFile.delete();

        if (finalBitmap != null) {
            try (OutputStream fout = new FileOutputStream(tempFile)) {
                // The image is written at JPEG quality 100. A write failure is only printed, and
                // the file is returned anyway; the stream is closed either way.
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);

                fout.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The file is returned even if writing it failed.
        return tempFile;
    }

}
