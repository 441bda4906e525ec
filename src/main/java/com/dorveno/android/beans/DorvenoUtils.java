/*
 * Static helpers for speech output, command-tag processing, contact lookup, the ongoing
 * notification and a stored hash key. speak and speakRing both start the TTS service with the text
 * in an extra. processCommands is the main path: it scans reply text for brace-delimited command
 * tags and runs the immediate ones through the DorvenoFunction it is given, using their results to
 * build the displayed text. It then shows that text as a toast, and only after that runs the
 * deferred ones. getHK and saveHK share one default-preferences key.
 */
package com.dorveno.android.beans;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;
import android.widget.Toast;

import com.dorveno.android.DorvenoConstants;
import com.dorveno.android.DorvenoFunction;
import com.dorveno.android.DorvenoMark2Activity;
import com.dorveno.android.R;
import com.dorveno.android.TTS;
import com.dorveno.android.receiver.DorvenoGenericReceiver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DorvenoUtils {
	/**
	 * Speech is skipped silently when the speech preference is off or the ringer is silent or on
	 * vibrate. The preference counts as on when it is absent. Callers get no signal when nothing
	 * is spoken.
	 */
	public static void speak(String talkback, Context context){
		boolean speechMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(DorvenoConstants.SPEECH_MODE, true);
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		if(speechMode && am.getRingerMode()==AudioManager.RINGER_MODE_NORMAL){
			Intent speechService = new Intent(context, TTS.class);
			speechService.putExtra(DorvenoConstants.SPEECH_TEXT, talkback);
			speechService.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startService(speechService);
		}
	}
	
	/**
	 * Maps the stored gender preference to a form of address. An absent value counts as male and
	 * gives sir. "undefined" gives an empty string, and any other value gives madam.
	 */
	public static String getGenderAddress(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String gender = prefs.getString("gender", "male");
		if(gender.equals("undefined")) return "";
		if(gender.equals("male")) return "sir";
		else return "madam";
	}
	
	/**
	 * Unlike speak, this ignores the speech preference and the ringer mode, and it always asks for
	 * the ring stream.
	 */
	public static void speakRing(String talkback, Context context){
		Intent speechService = new Intent(context, TTS.class);
	    speechService.putExtra(DorvenoConstants.SPEECH_TEXT, talkback);
	    speechService.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_NEW_TASK);
	    // TTS only checks that this extra exists, so the ring stream is chosen whatever value is
	    // stored here.
	    speechService.putExtra("streamType", String.valueOf(AudioManager.STREAM_RING));
	    context.startService(speechService);
	}
	
	/**
	 * A tag has the form {action,,param1,,param2}, with parameters split on a doubled comma.
	 * Actions handled in the first pass replace their tag with the text they return. Any other
	 * action is queued for the second pass, and its tag is replaced by an empty string, so the
	 * toast never shows tag markup.
	 */
	public static void processCommands(String speak, DorvenoFunction utilities){

		ArrayList<String[]> afterActions = new ArrayList<String[]>(); 
    	ArrayList<String> linkReplace = new ArrayList<String>();
    	// Matches one brace pair with no braces inside it, so tags cannot nest. In "a {x,,1} b",
    	// only "{x,,1}" matches.
    	String codeRE = "\\{[^\\{\\}]*\\}";
    	Pattern p = Pattern.compile(codeRE);
    	String textDisplay = speak;
    	Matcher m = p.matcher(textDisplay);
    	while (m.find()) {
    		System.out.println(m.group());
 			String match = m.group();
 			// Example: "{cancelAlarm,,7}" gives codeAction "cancelAlarm" and codeActionParams[1]
 			// "7". Parameters are read by fixed position, so each tag must carry as many as its
 			// action reads.
 			String[] codeActionParams = match.substring(1,match.length()-1).split(",,");
 			String codeAction = codeActionParams[0];
 			String replacement = "";
 			Log.w(DorvenoMark2Activity.class.toString(), match);
 			// The parameter is persisted as the hash key, and the tag disappears from the
 			// displayed text.
 			if (codeAction.equalsIgnoreCase("addHK")){
 				DorvenoUtils.saveHK(codeActionParams[1], utilities.context);
 				replacement = "";
 			} else if (codeAction.equalsIgnoreCase("link")){
 				// Link text stays in the display and is remembered so that the later upper-casing
 				// can be undone for it.
 				replacement = codeActionParams[1];
 				linkReplace.add(replacement);
 			} else if(codeAction.equalsIgnoreCase("checkAlarm")){
 				replacement = utilities.checkAlarm();
 			} else if(codeAction.equalsIgnoreCase("cancelAlarm")){
 				replacement = utilities.cancelAlarm(codeActionParams[1]);
 			} else if(codeAction.equalsIgnoreCase("setReminderV2")){
 				// Reminders and scheduled commands go through the same setAlarm call with the same
 				// four parameters.
 				replacement = utilities.setAlarm(codeActionParams[1], codeActionParams[2], codeActionParams[3], codeActionParams[4]);
 			} else if(codeAction.equalsIgnoreCase("setScheduledCommandV2")){
 				replacement = utilities.setAlarm(codeActionParams[1], codeActionParams[2], codeActionParams[3], codeActionParams[4]);		
 			} else if(codeAction.equalsIgnoreCase("mute")){
 				replacement = utilities.mute(codeActionParams[1]);
 			} else if(codeAction.equalsIgnoreCase("unMute")){	
 				replacement = utilities.unMute(codeActionParams[1]);
 			} else if (codeAction.equalsIgnoreCase("createCalendar")){
 				// The result is not used, so replacement stays empty and the tag vanishes from the
 				// display.
 				utilities.createCalendar(codeActionParams[1], codeActionParams[2], codeActionParams[3]);
 			} else if (codeAction.equalsIgnoreCase("openApp")){
 				replacement = utilities.openApp(codeActionParams[1]);
 			} else if (codeAction.equalsIgnoreCase("getTasksToday")){
 				replacement = utilities.getTasksToday();
 			} else if (codeAction.equalsIgnoreCase("getTasksWeek")){		
 				replacement = utilities.getTasksWeek();
 			} else if (codeAction.equalsIgnoreCase("commandMusic")){		
 				replacement = utilities.commandMusic(codeActionParams[1]);
  			} else if (codeAction.equalsIgnoreCase("unPauseMusic")){		
  				replacement = utilities.playMusic();
 			} else if (codeAction.equalsIgnoreCase("verbatim")){		
 				replacement = codeActionParams[1];
 			} else{
 				// Actions that open other screens, send messages or change settings wait until the
 				// toast is shown.
 				afterActions.add(codeActionParams);
 			}
 			// String.replace changes every copy of the same tag text, while the matcher keeps
 			// scanning the original string. A repeated tag therefore has its action run again, but
 			// the later replace finds nothing left to change.
 			textDisplay = textDisplay.replace(match, replacement);
		}
    	
    	// The whole message is shown in upper case. Each link's text is then turned back to lower
    	// case, not to its original mixed case.
    	textDisplay = textDisplay.toUpperCase();
    	for(Iterator<String> it = linkReplace.iterator();it.hasNext();) {
			String linkR= it.next();	    			   
			textDisplay = textDisplay.replace(linkR.toUpperCase(), linkR.toLowerCase());
		}
    	
    	// The toast is shown before any deferred action runs, so the message appears even when a
    	// later action leaves the app or quits it.
    	Toast.makeText(utilities.context, textDisplay, Toast.LENGTH_LONG).show();		    	
	
		 // Deferred actions run in the order their tags appeared in the text.
		 for(Iterator<String[]> it = afterActions.iterator();it.hasNext();) {
    		 String[] codeActionParams= it.next();
    		 String codeAction = codeActionParams[0];
		    	if (codeAction.equalsIgnoreCase("openWebsite")){		
		    		utilities.openWebsite(codeActionParams[1]);	
		    	} else if (codeAction.equalsIgnoreCase("callContact")){
		    		utilities.callContact(codeActionParams[1]);
		    	} else if (codeAction.equalsIgnoreCase("confirmContact")){
		    		utilities.confirmContact(codeActionParams[1]);			    	
		    	} else if(codeAction.equalsIgnoreCase("setAlarmV2")){
		    		// A spoken alarm always gets the label "Alarm" and fixed values for the third
		    		// and fourth setAlarm arguments.
		    		utilities.setAlarm("Alarm", codeActionParams[1], "0", "");
		    	} else if (codeAction.equalsIgnoreCase("openWebsiteLocal")){
		    		utilities.openWebsiteLocal(codeActionParams[1]);
		    	} else if (codeAction.equalsIgnoreCase("openMapLocal")){	
		    	} else if (codeAction.equalsIgnoreCase("getReportBack")){
		    		utilities.reportBack(codeActionParams[1],codeActionParams[2]);
		    	} else if (codeAction.equalsIgnoreCase("getDiagnostics")){		
		    		utilities.openSettings();
		    	} else if (codeAction.equalsIgnoreCase("quitApp")){
		    		try {
						// Blocks the calling thread for half a second before quitApp runs.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		    		utilities.quitApp();
		    	} else if (codeAction.equalsIgnoreCase("turnBluetooth")){
		    		utilities.turnBluetooth(codeActionParams[1]);
		    	} else if (codeAction.equalsIgnoreCase("turnWifi")){
		    		utilities.turnWifi(codeActionParams[1]);    			    			    	
		    	} else if (codeAction.equalsIgnoreCase("tellMark1")){		    		
		    		utilities.sendToMark1(codeActionParams[1], codeActionParams[2], codeActionParams[3]);
		    	} else if (codeAction.equalsIgnoreCase("sendSms")){		
		    		utilities.sendSms(codeActionParams[1],codeActionParams[2]); 
		    	} else if (codeAction.equalsIgnoreCase("sendEmail")){		  
		    		utilities.sendEmail(codeActionParams[1], codeActionParams[2]);
		    	} else if (codeAction.equalsIgnoreCase("setAutoRun")){		
		    		utilities.setAutoRunModePrefs(codeActionParams[1]);
		    	} else if (codeAction.equalsIgnoreCase("setMediaMode")){		
		    		utilities.setMediaModePrefs(codeActionParams[1]);
		    	} else if (codeAction.equalsIgnoreCase("setSpeakRemMode")){		 
		    		utilities.setSpeakRemModePrefs(codeActionParams[1]);
		    	} else if (codeAction.equalsIgnoreCase("searchMusic")){
					utilities.searchMusic(codeActionParams[1]);
				} else if (codeAction.equalsIgnoreCase("playMusic")){				
					utilities.playMusic(codeActionParams[1]);
				} else if (codeAction.equalsIgnoreCase("playPlaylist")){
					utilities.playPlaylist(codeActionParams[1]);
				} else if (codeAction.equalsIgnoreCase("convoMode")){				
					utilities.setConvoModePrefs(codeActionParams[1]); 
 				} else if (codeAction.equalsIgnoreCase("takePhoto")){				
 					utilities.takePhoto(); 
				} else if (codeAction.equalsIgnoreCase("registered")){				
					utilities.registeredGCM();
 				} else if (codeAction.equalsIgnoreCase("cancelAllAlarms")){				
 					utilities.cancelAllAlarms();
				} else if (codeAction.equalsIgnoreCase("syncsuccess")){
					utilities.syncSuccess(codeActionParams[1],codeActionParams[2]);
				} else if (codeAction.equalsIgnoreCase("refreshReminders")){
					utilities.refreshReminders();	
				} else if (codeAction.equalsIgnoreCase("updateReminder")){
					utilities.updateReminder(codeActionParams[1],codeActionParams[2]);
		    	}			    	
		    }
	}

	/**
	 * Looks the number up through the contacts phone-lookup filter and returns the display name of
	 * the first match. When nothing matches it returns the number itself, so callers always get
	 * text they can speak. The cursor is closed on both paths.
	 */
	public static String telToName(String phone, Context context){
		String[] projection = {PhoneLookup.DISPLAY_NAME, PhoneLookup._ID};
		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
		Cursor cursor = context.getContentResolver().query(contactUri, projection, null, null, null);
		if (cursor.moveToFirst()) {
			String contactId = cursor.getString(cursor.getColumnIndex(PhoneLookup._ID));
			String name =
			cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
			Log.v(DorvenoUtils.class.getName(), "Contact Found @ "+ phone);
			Log.v(DorvenoUtils.class.getName(), "Contact name  = "+ name);
			Log.v(DorvenoUtils.class.getName(), "Contact id    = "+ contactId);       			
			cursor.close();
			return name;
		} else {
			Log.v(DorvenoGenericReceiver.class.getName(), "Started uploadcontactphoto: Contact Not Found @ "+ phone);
		}
		cursor.close();
		return phone;
	}

	public static void startNotification(Context context) {
        // Set the icon, scrolling text and timestamp

		Intent remIntent = new Intent(context, DorvenoMark2Activity.class);
		remIntent.setAction(Intent.ACTION_SEARCH_LONG_PRESS);
		remIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With FLAG_CANCEL_CURRENT, any earlier pending intent under request code -1 is cancelled
		// and replaced with one for this intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context,-1, remIntent,  PendingIntent.FLAG_CANCEL_CURRENT);


		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification mNotification = new Notification(R.drawable.arc_reactor_on, "Dorveno online and ready", System.currentTimeMillis());
		mNotification.setLatestEventInfo(context, "Dorveno System", "Tap to speak", contentIntent);
		// Assigning rather than OR-ing leaves ongoing as the only flag, so the notification cannot
		// be swiped away.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		// stopNotification cancels this same id, -1, so the two methods must keep that id in step.
		mNotificationManager.notify(-1, mNotification);
    }
	
	public static void stopNotification(Context context) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(-1);
    }
	
	public static String getHK(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads the value that saveHK writes, including values from addHK tags.
		return prefs.getString(DorvenoConstants.HASH_KEY, "");
	}
	
	public static void saveHK(String text, Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(DorvenoConstants.HASH_KEY, text);
        // commit writes synchronously, so the key is stored before this method returns.
        editor.commit();
	}
	
	
}
