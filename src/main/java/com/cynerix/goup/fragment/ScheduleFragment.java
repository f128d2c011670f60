/*
 * Lists the season schedules held by the GuoanManager singleton. onCreateView fills a
 * ScheduleListAdapter with the cached list, hides the tab bar and sets the title. Each onResume
 * registers guoanListener and asks for fresh schedules. When onSchedulesUpdate fires, the
 * adapter's list is replaced and the listener removes itself, so each resume takes at most one
 * refresh. onPause also removes it.
 */
package com.cynerix.goup.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerix.goup.adapter.ScheduleListAdapter;
import com.cynerix.goup.manager.GuoanListener;
import com.cynerix.goup.manager.GuoanManager;
import com.cynerix.goup.model.Schedule;
import com.cynerix.goup.util.DLog;
import com.cynerix.guoan.R;

import java.util.List;
import java.util.Locale;

public class ScheduleFragment extends BaseFragment {

    public static final String TAG = "ScheduleFragment";

    // -----------------------------------------------------------------------------------------------------
    // MARK - members
    ScheduleListAdapter adapter;

    // -----------------------------------------------------------------------------------------------------
    // MARK - private functions

    private void setUpList() {
        // The first draw uses whatever list GuoanManager holds at creation time; fresher data
        // comes only through onSchedulesUpdate.
        List<Schedule> schedules = GuoanManager.getInstance().schedules;

        ListView listView = (ListView) findViewById(R.id.listView);
        adapter = new ScheduleListAdapter(context, schedules);
        listView.setAdapter(adapter);
    }

    @Override
    public void updateTitle() {
        TextView nameTextView = (TextView) findViewById(R.id.userNameTextView);
        // The title is upper-cased using the device's default locale.
        nameTextView.setText(context.getString(R.string.season_schedule).toUpperCase(Locale.getDefault()));
    }

    // -----------------------------------------------------------------------------------------------------
    // MARK - on click listeners
    private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (listener != null) {
                listener.onShowMenu();
            }
        }
    };

    // -----------------------------------------------------------------------------------------------------
    // MARK - GuoanListener
    private GuoanListener guoanListener = new GuoanListener() {
        public void onSchedulesUpdate() {
            // The adapter's list reference is replaced and notifyDataSetChanged makes the ListView
            // redraw. This relies on adapter having been created in onCreateView, which always
            // runs before onResume registers this listener.
            adapter.schedules = GuoanManager.getInstance().schedules;
            adapter.notifyDataSetChanged();
            DLog.e(TAG, "onSchedulesUpdate");
            // remove listener
            GuoanManager.getInstance().setListener(null);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // context must be set first because setUpList and updateTitle both read it.
        context = this.getActivity();

        view = inflater.inflate(R.layout.sc_schedule, container, false);

        // set up title bar
        Button selectButton = (Button) findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);

        setUpList();

        if (listener != null) {
            listener.setTabBarVisibility(View.GONE);
        }

        updateTitle();

        return view;
    }

    @Override
    public void onResume() {
        // The listener is attached before updateSchedules so that a result delivered during that
        // call is not missed.
        super.onResume();

        // add listener
        GuoanManager.getInstance().setListener(guoanListener);

        // refresh schedules
        GuoanManager.getInstance().updateSchedules();

    }

    @Override
    public void onPause() {
        // Removing the listener stops a late update from touching the list after the screen
        // pauses.
        super.onPause();
        // remove listener
        GuoanManager.getInstance().setListener(null);
    }
}
