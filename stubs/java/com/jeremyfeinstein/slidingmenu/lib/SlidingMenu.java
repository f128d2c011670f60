// Stand-in for the SlidingMenu library's SlidingMenu view (jfeinstein10/SlidingMenu, not available
// here).
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A layout that wraps an activity's content and keeps a menu behind it on the left. The menu is
 * the first child, so the activity's findViewById finds the menu's views before the content's.
 * showMenu slides the content right, leaving behindOffset pixels of it visible; a touch down on
 * that strip, or showContent, slides it back and hides the menu. Mode, shadow and fade settings
 * are only kept.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int SLIDING_CONTENT = 1;

	private Activity activity;
	private View menuView;
	private View contentView;
	private int mode = LEFT;
	private int shadowWidth;
	private int shadowDrawableRes;
	private int behindOffset;
	private float fadeDegree;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadowDrawableRes = resId;
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	/**
	 * Puts this view in place of the activity's content view and moves that view inside it.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored: the content view is always wrapped, as with SLIDING_CONTENT. The
		// library wraps the whole window content for SLIDING_WINDOW.
		this.activity = activity;
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		contentView = contentParent.getChildAt(0);
		contentParent.removeView(contentView);
		addView(contentView);
		contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Inflates the menu layout with the activity's inflater, so its android:onClick handlers reach
	 * the activity, and adds it hidden, before the content.
	 */
	public void setMenu(int layoutRes) {
		menuView = activity.getLayoutInflater().inflate(layoutRes, this, false);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		params.rightMargin = behindOffset;
		menuView.setVisibility(View.GONE);
		addView(menuView, 0, params);
	}

	public void showMenu() {
		menuView.setVisibility(View.VISIBLE);
		contentView.setTranslationX(Math.max(0, getWidth() - behindOffset));
	}

	public void showContent() {
		contentView.setTranslationX(0);
		menuView.setVisibility(View.GONE);
	}
}
