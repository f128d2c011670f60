package com.cynerix.goup.profile;

import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;

/**
 * Adapts a loaded user's settings to what the linked device can do; changes stay in memory.
 */
public interface Profile {

	/**
	 * Changes the given settings in place; nothing is returned or saved here.
	 */
	void apply(User user, Settings settings);
}
