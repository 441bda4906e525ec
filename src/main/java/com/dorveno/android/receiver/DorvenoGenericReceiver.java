/*
 * Routes broadcasts to the app's features, branching on the intent action. A media-button press
 * opens the main activity. Low-battery and incoming-SMS broadcasts are spoken aloud through
 * DorvenoUtils.speak, but only when the matching preference flags are enabled. On boot it starts
 * the location service, may show the notification, and rebinds the speech widget's button. Every
 * branch reads the app's default shared preferences independently; no state is kept between calls.
 */
package com.dorveno.android.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.dorveno.android.DorvenoConstants;
import com.dorveno.android.DorvenoLocationService;
import com.dorveno.android.DorvenoMark2Activity;
import com.dorveno.android.DorvenoSpeechWidgetProvider;
import com.dorveno.android.R;
import com.dorveno.android.beans.DorvenoUtils;

import java.util.Random;

public class DorvenoGenericReceiver extends BroadcastReceiver {
	public DorvenoGenericReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			Intent dorvenoIntent = new Intent(context, DorvenoMark2Activity.class);
			dorvenoIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
			// NEW_TASK is required because a receiver's context is not an activity.
			// EXCLUDE_FROM_RECENTS keeps this launch out of the recents list.
			dorvenoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			context.startActivity(dorvenoIntent);
		} else if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context.getApplicationContext());
			// Both flags default to true, so battery alerts speak unless the user has turned
			// either one off.
			boolean speechMode = prefs.getBoolean(DorvenoConstants.SPEECH_MODE, true);
			boolean batteryAlertMode = prefs
					.getBoolean(DorvenoConstants.BATTERYALERT_MODE, true);

			if (!speechMode || !batteryAlertMode)
				return;
			Random rand = new Random();
			float randomNum = rand.nextFloat();
			String msg = "";
			// nextFloat returns a value in [0, 1), so each phrase is picked about half the time.
			// For example, 0.73 gives the backup-power line.
			if (randomNum > .5) {
				msg = "You are now running on emergency back up power.";
			} else {
				msg = "Alert, you battery appears to be low.";
			}
			DorvenoUtils.speak(msg, context);
		}

		else if (intent.getAction().equals(
				"android.provider.Telephony.SMS_RECEIVED")) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context.getApplicationContext());
			boolean speechMode = prefs.getBoolean(DorvenoConstants.SPEECH_MODE, true);
			// Unlike battery alerts, reading SMS aloud defaults to off and must be enabled
			// explicitly.
			boolean readAlertMode = prefs.getBoolean(DorvenoConstants.READALERT_MODE, false);

			if (!speechMode || !readAlertMode)
				return;

			Bundle bundle = intent.getExtras();
			String str = "";
			if (bundle != null) {
				Object[] pdus = (Object[]) bundle.get("pdus");
				SmsMessage[] msgs = new SmsMessage[pdus.length];
				// A long SMS arrives as several PDUs. Each part adds its own prefix, so two parts
				// from one sender produce "Incoming SMS from X :part1Incoming SMS from X :part2".
				for (int i = 0; i < msgs.length; i++) {
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					str += "Incoming SMS from ";
					String telStr = msgs[i].getOriginatingAddress();
					// telToName turns the sender's number into the text spoken in place of the raw
					// address.
					str += DorvenoUtils.telToName(telStr, context);
					str += " :";
					str += msgs[i].getMessageBody();
				}

				Log.i("DorvenoGenericReceiver for text:", str);
				DorvenoUtils.speak(str, context);

			}
		} else if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {

		} else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Intent locationIntent = new Intent(context,
					DorvenoLocationService.class);
			// The location service is started on every boot, whatever the preferences say.
			context.startService(locationIntent);
	        SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context.getApplicationContext());

            // Omni mode defaults to on, so the notification appears after boot unless it has been
            // disabled.
            boolean omniMode = prefs.getBoolean(DorvenoConstants.OMNI_MODE, true);
            if(omniMode) {
                DorvenoUtils.startNotification(context);
            }

            ComponentName thisWidget = new ComponentName(context, DorvenoSpeechWidgetProvider.class);
            // Get the remote views
            RemoteViews remoteViews =
                    new RemoteViews(context.getPackageName(),
                            R.layout.speech_widget_layout);

            try {
                Intent intentLongpress = new Intent(context.getApplicationContext(),
                        DorvenoMark2Activity.class);
                intentLongpress.setAction(Intent.ACTION_SEARCH_LONG_PRESS);
                // FLAG_CANCEL_CURRENT drops any existing pending intent with request code -2 and
                // this intent, then makes a fresh one.
                PendingIntent pLongpress = PendingIntent.getActivity(
                        context, -2,
                        intentLongpress, PendingIntent.FLAG_CANCEL_CURRENT);

                // listen for clicks on the widget button
                remoteViews.setOnClickPendingIntent(R.id.widgetSpeechBtn,
                        pLongpress);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            // Update the widget
            appWidgetManager.updateAppWidget(thisWidget, remoteViews);

	}
        // The early returns in the battery and SMS branches skip this log line.
        Log.i("DorvenoGenericReceiver:", intent.getAction());
	}
}
