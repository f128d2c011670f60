package com.cynerix.goup.profile;

import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;

/**
 * Gives the profile for a device; never null.
 */
public class ProfileFactory {

	private static ProfileFactory instance;

	public static synchronized ProfileFactory getInstance() {
		if (instance == null) {
			instance = new ProfileFactory();
		}
		return instance;
	}

	/**
	 * A new profile is made on each call. deviceInfo is read only when apply runs, so a null
	 * deviceInfo fails in apply, not here.
	 */
	public Profile factory(final DeviceInfo deviceInfo) {
		return new Profile() {
			/**
			 * Vibration is switched off for a device without a vibrator; nothing else changes.
			 */
			@Override
			public void apply(User user, Settings settings) {
				if (!deviceInfo.supportVibration()) {
					settings.vibrationOn = false;
				}
			}
		};
	}
}
