package com.cynerix.goup.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.User;
import com.cynerix.guoan.R;

import java.util.TimeZone;

/**
 * Base of every screen shown in TabActivity's content area. It keeps the inflated view, the
 * context, the app time zone, and the host listener through which the screens open the menu and
 * show or hide the tab bar.
 */
public class BaseFragment extends Fragment {

	protected Context context;
	/**
	 * Root of the screen, set by each subclass in onCreateView; findViewById searches it.
	 */
	protected View view;
	protected TimeZone timeZone;
	/**
	 * The host activity when it implements BaseFragmentListener, from onAttach until onDetach;
	 * null otherwise.
	 */
	protected BaseFragmentListener listener;

	/**
	 * The time zone is read here rather than at construction, because TabActivity may create a
	 * fragment before the session has set up its time zone.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		context = activity;

		timeZone = Session.getInstance().appTimeZone;
		// Falls back to the device's zone while the session has none yet.
		if (timeZone == null) {
			timeZone = TimeZone.getDefault();
		}

		if (activity instanceof BaseFragmentListener) {
			listener = (BaseFragmentListener) activity;
		}
	}

	@Override
	public void onDetach() {
		// Dropped so the fragment no longer holds the old activity; every use of listener must
		// check it for null.
		listener = null;
		super.onDetach();
	}

	/**
	 * Looks the id up in this screen's view; null before the view is inflated.
	 */
	public View findViewById(int id) {
		if (view == null) {
			return null;
		}
		return view.findViewById(id);
	}

	/**
	 * Default title: the session user's name in upper case, or empty with no user. Screens with a
	 * title of their own override it.
	 */
	public void updateTitle() {
		TextView nameTextView = (TextView) findViewById(R.id.userNameTextView);
		// Screens without this view get no title here.
		if (nameTextView != null) {
			User user = Session.getInstance().user;
			if (user != null) {
				// For example, first name "a" and last name "b" give "A B"; a null part prints as
				// "NULL".
				nameTextView.setText((user.firstName + " " + user.lastName).toUpperCase());
			} else {
				nameTextView.setText("");
			}
		}
	}
}
