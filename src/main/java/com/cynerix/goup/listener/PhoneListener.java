/*
 * Forwards incoming-call notices to the device: when the phone starts ringing, it looks up the
 * caller's contact name, swaps a non-ASCII name for a fixed label, cuts it to 32 characters and
 * passes it to DeviceManager. setUp must run before the first ringing state, because the lookup
 * uses the context it stores.
 */
package com.cynerix.goup.listener;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.common.base.CharMatcher;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import no.nordicsemi.android.nrftoolbox.proximity.ProximityService;

public class PhoneListener extends PhoneStateListener
{

	public static final String TAG = "PhoneStateListener";
	public ProximityService.ProximityBinder binder;
	private Context context;
	private boolean isPhoneCalling = false;

	public void setUp(Context context)
	{
		Session.getInstance().setUp(context);
		Session.getInstance().loadUser();
		this.context = context;
	}

	public void sendTelephone(String name)
	{
		DeviceManager.getInstance().sendTelephoneOld(name);
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber)
	{
		// Only the ringing state is handled, so answering or ending a call sends nothing.
		if (TelephonyManager.CALL_STATE_RINGING == state)
		{

			// incoming call
			DLog.e(TAG, "incomingNumber 0 :" + incomingNumber);
			String name = AndUtils.getNameFromContactNumber(context, incomingNumber);
			// Names with non-ASCII characters are replaced by a generic label.
			if (!CharMatcher.ASCII.matchesAllOf(name))
			{
				DLog.e(TAG, "onCallStateChanged(B)");
				name = "Incoming Call";
			}
			// Names under 32 characters are kept whole and longer ones keep their first 32, so a
			// 40-character name sends 32.
			name = (name.length() < 32) ? name.substring(0, name.length()) : name.substring(0, 32);
			DLog.e(TAG, "incomingNumber 1 :" + name);
			sendTelephone(name);
		}
	}

}
