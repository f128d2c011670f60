/*
 * Forwards received SMS texts to the device. For each PDU in the broadcast, it resolves the sender
 * to a contact name and cuts both name and body. It joins them as "name:body", swaps a non-ASCII
 * result for a fixed label, and sends each message separately through DeviceManager.
 */
package com.cynerix.goup.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.google.common.base.CharMatcher;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import no.nordicsemi.android.nrftoolbox.proximity.ProximityService;

public class SMSListener extends BroadcastReceiver
{

	public static final String TAG = "PhoneStateListener";
	public ProximityService.ProximityBinder binder;

	public void setUp(Context context)
	{
		Session.getInstance().setUp(context);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{

		DLog.e(TAG, "intent.getAction():" + intent.getAction().toString());

		// Other broadcast actions are only logged and otherwise ignored.
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
		{

			Bundle bundle = intent.getExtras();
			SmsMessage[] msgs = null;

			try
			{
				// A broadcast without extras does nothing.
				if (bundle != null)
				{
					// ---retrieve the SMS message received---
					Object[] pdus = (Object[]) bundle.get("pdus");
					msgs = new SmsMessage[pdus.length];

					for (int i = 0; i < msgs.length; i++)
					{
						msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

						String msg_from = msgs[i].getOriginatingAddress();
						String msg = msgs[i].getMessageBody();
						String text = AndUtils.getNameFromContactNumber(context, msg_from);
						DLog.e(TAG, "ab : " + text);
						DLog.e(TAG, "message from:" + msg_from + "\nmessage body:" + msg);
						// Sender and body are each cut to at most 32 characters.
						text = (text.length() < 32) ? text.substring(0, text.length()) : text.substring(0, 32);
						msg = (msg.length() < 32) ? msg.substring(0, msg.length()) : msg.substring(0, 32);
						text = text + ":" + msg;
						// The check runs on the joined text, so one non-ASCII character in either
						// the name or the body replaces the whole text.
						if (!CharMatcher.ASCII.matchesAllOf(text)) text = "Incoming Message";

						DeviceManager.getInstance().sendMessageOld(text);

					}

				}
			} catch (Exception e)
			{
				DLog.e(TAG, "err : " + e.toString());
			}

		}

	}
}
