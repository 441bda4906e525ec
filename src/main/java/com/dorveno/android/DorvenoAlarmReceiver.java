/*
 * Handles a fired alarm whose extras carry a title, a message, a spoken message and an id. Id "0"
 * wakes the screen, vibrates and opens DorvenoMark2Activity; any other id is looked up in
 * RemindersData. A scheduled command with autorun enabled also just opens DorvenoMark2Activity
 * with that id. Otherwise the receiver posts a notification that opens DorvenoReminderActivity,
 * then speaks a phrase and vibrates as the stored preferences allow, unless a call is active.
 */
package com.dorveno.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.dorveno.android.beans.DorvenoUtils;
import com.dorveno.android.beans.RemindersData;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class DorvenoAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent receivedIntent) {
		
		Bundle extras = receivedIntent.getExtras();
		
		String title = extras.getString(DorvenoConstants.NOTIFICATION_TITLE);
		String msg = extras.getString(DorvenoConstants.NOTIFICATION_MSG);
		String spokenMsg = extras.getString(DorvenoConstants.NOTIFICATION_SPOKEN_MSG);
		// The id extra must be present, because a missing one makes the equals check below throw.
		String id = extras.getString(DorvenoConstants.NOTIFICATION_ID);
		

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Speech, vibration and autorun default to on when never set; speaking the reminder text
		// defaults to off.
		boolean speechMode = prefs.getBoolean(DorvenoConstants.SPEECH_MODE, true);
		boolean vibrateMode = prefs.getBoolean(DorvenoConstants.VIBRATE_MODE, true);
		boolean autoRunMode = prefs.getBoolean(DorvenoConstants.AUTORUN_MODE, true);
		boolean speakRemMode = prefs.getBoolean(DorvenoConstants.SPEAK_REM_MODE, false);
		
		if(id.equals("0")){
			
			Intent i = new Intent(context, DorvenoMark2Activity.class);
			i.putExtra(DorvenoConstants.WAKE_UP_NOTIFICATION, "");
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	        // ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it lit for a
	        // while after the lock is released, which happens right after startActivity.
	        PowerManager.WakeLock wl = pm.newWakeLock(
	                PowerManager.FULL_WAKE_LOCK |
	                PowerManager.ACQUIRE_CAUSES_WAKEUP |
	                PowerManager.ON_AFTER_RELEASE, "DorvenoMark2");

	        //Acquire the lock
	        wl.acquire();
	        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(1000);
			context.startActivity(i);
			wl.release();
			
		}else{
			
			RemindersData remindersData = new RemindersData(context);
			JSONObject rem = remindersData.getReminder(id);
			
			String displayMessage;
			String notificationMessage;
			
			if (remindersData.isScheduledCommand(id)) {
				// IF YES, AUTORUN
				if (autoRunMode) {
					Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(1000);
					Intent i = new Intent(context.getApplicationContext(), DorvenoMark2Activity.class);
					i.putExtra(DorvenoConstants.REM_KEY, id);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
					return;
				}
				
				// msg must be non-null here; the "*dorveno*" marker is stripped before display.
				displayMessage = "DORVENO task: " + msg.replace("*dorveno*", "");
				
				// nextFloat is in [0, 1): for example, 0.73 picks the information phrase, while
				// 0.5 or less picks the scheduled-command phrase.
				float randomNum = (new Random()).nextFloat();
				// CYMANESQUE REMINDER MESSAGING STYLE
				if(randomNum > 0.5){
					notificationMessage = "I have some information for you";
				}else{
					notificationMessage = "I have a scheduled command";
				}
				
			} else {
				// Plain reminders show msg unchanged; msg is added to the spoken phrase only when
				// speakRemMode is set.
				displayMessage = msg;
				// CYMANESQUE REMINDER MESSAGING STYLE
			notificationMessage = "you have a new reminder. " +
				( speakRemMode == true ? msg : "" );
			}
			
			Intent intent = new Intent(context, DorvenoReminderActivity.class);
			intent.putExtra(DorvenoConstants.NOTIFICATION_TITLE, title);
			intent.putExtra(DorvenoConstants.NOTIFICATION_MSG, msg);
			intent.putExtra(DorvenoConstants.NOTIFICATION_SPOKEN_MSG, spokenMsg);
			intent.putExtra(DorvenoConstants.NOTIFICATION_ID, id);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// alertId stays -1 if the reminder has no alertId. It serves both as the PendingIntent
			// request code and as the notification id, so a later alarm with the same alertId
			// replaces this notification and, through FLAG_CANCEL_CURRENT, its pending intent
			// extras.
			int alertId = -1;
			try {
				alertId = rem.getInt("alertId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			PendingIntent pendingIntent = PendingIntent.getActivity(context, alertId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// The ticker and the expanded notification share the display message
			CharSequence tickerText = "Dorveno alert: " + displayMessage;
			long when = System.currentTimeMillis();

			Notification notification = new Notification(R.drawable.notification_logo, tickerText, when);
			notification.setLatestEventInfo(context, title, displayMessage, pendingIntent);
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			long[] vibrate = new long[1];
			vibrate[0] = 2;
			notification.vibrate = vibrate;
			
			manager.notify(alertId, notification);

			
			TelephonyManager myTM = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// CALL_STATE_OFFHOOK means a call is in progress; the notification is still posted
			// then, but speech and vibration are skipped.
			int callState = myTM.getCallState();
			
			if (speechMode && callState != TelephonyManager.CALL_STATE_OFFHOOK) {
				if(spokenMsg == null){
					spokenMsg = "";
				}
				if(spokenMsg.equalsIgnoreCase(notificationMessage)){
					spokenMsg = "";
				}
				// With spokenMsg "Buy milk" and speakRemMode off, this speaks "Buy milk, you have
				// a new reminder. ."
				DorvenoUtils.speak(spokenMsg + ", " + notificationMessage + ".", context);
			}

			if (callState != TelephonyManager.CALL_STATE_OFFHOOK && vibrateMode) {
				Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(2000);
			}
		}
	}

}
