package com.cynerix.goup.fragment;

/**
 * Implemented by the activity hosting the screens (TabActivity); BaseFragment picks it up in
 * onAttach.
 */
public interface BaseFragmentListener {

	/**
	 * Opens the sliding menu.
	 */
	void onShowMenu();

	/**
	 * Shows or hides the tab bar, with a View visibility constant.
	 */
	void setTabBarVisibility(int visibility);
}
