/*
 * Carries out the phone-side actions named in server replies. These include showing and speaking
 * text, saving mode switches to default shared preferences, and setting and cancelling alarms
 * through AlarmManager and RemindersData. It also launches intents for calls, messages, calendar,
 * settings and music. The mode fields gate what speak does, and the set...Prefs methods both
 * persist and update them. The alarm methods share one rule: id "0" is the single wake-up alarm,
 * with its time kept under ALARM_TIME. Any other id is a RemindersData entry whose alertId serves
 * as its PendingIntent request code.
 */
package com.dorveno.android;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;

import com.dorveno.android.beans.RemindersData;
import com.dorveno.android.patches.PatchedTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The assistant's actions on the phone, run for the {code,,param...} commands of the server's
 * replies. A String return is the text that replaces the code in the reply.
 */
public class DorvenoFunction {
	/**
	 * Set to the activity by the activity constructor; the no-argument constructor leaves it null,
	 * so a caller must assign it before using any method that reaches the system.
	 */
	public Context context;
	/**
	 * Null after the no-argument constructor; openWebsiteLocal and reportBack choose their path by
	 * testing it.
	 */
	public DorvenoMark2Activity mainActivity;
	/**
	 * Every spoken line goes through this one engine, so QUEUE_FLUSH in one call cuts off speech
	 * queued by another.
	 */
	public TextToSpeech synthesis;

	// the modes, as DorvenoMark2Activity.getPrefs() reads them
	public boolean SPEECH_MODE = true;
	public boolean VIBRATE_MODE = true;
	public boolean AUTORUN_MODE = false;
	public boolean MEDIA_MODE = false;
	public boolean SPEAK_REM_MODE = true;
	public boolean CONVO_MODE = false;
	public boolean ISPEECH_MODE = false;
	public boolean READALERT_MODE = false;
	public boolean BATTERYALERT_MODE = true;
	public boolean OMNI_MODE = true;
	public boolean SENDBTN_MODE = false;
	public boolean TEST_BRAIN = false;
	public int USER_COLOR = DorvenoConstants.RED_GRADIENT;
	public int BOT_COLOR = DorvenoConstants.BLUE_GRADIENT;

	/**
	 * While true, speak drops every utterance, including dummySpeak's marker; speakText with flush
	 * clears it, and setMuted sets it.
	 */
	private boolean muted = false;

	public DorvenoFunction() {
	}

	public DorvenoFunction(DorvenoMark2Activity mainActivity) {
		this.mainActivity = mainActivity;
		this.context = mainActivity;
		synthesis = new TextToSpeech(mainActivity, null);
		// conversation mode listens again once the "owari" utterance is done
		synthesis.setOnUtteranceCompletedListener(mainActivity);
	}

	// ***************display and speech***************

	public void showText(String html) {
		// The background fades from BOT_COLOR at the left to 0 (fully transparent) at the right.
		PatchedTextView txt = mainActivity.createTextView(false);
		txt.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[] {BOT_COLOR, 0}));
		txt.setTextColor(Color.WHITE);
		// Html.fromHtml treats a newline as plain whitespace, so newlines become <br/> first to
		// keep the reply's line breaks; the movement method on the next line makes its links
		// tappable.
		txt.setText(Html.fromHtml(html.replace("\n", "<br/>")));
		txt.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void speakText(String text, boolean flush) {
		// a new reply speaks again after a mute
		if (flush) muted = false;
		// flush true replaces whatever is being spoken; false queues the text behind it.
		speak(text, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null);
	}

	public void dummySpeak() {
		HashMap<String, String> params = new HashMap<String, String>();
		// QUEUE_ADD puts this empty utterance after everything already queued, so the completion
		// listener sees its id only once the earlier speech has finished.
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "owari");
		speak("", TextToSpeech.QUEUE_ADD, params);
	}

	private void speak(String text, int queueMode, HashMap<String, String> params) {
		// All three must hold; with the ringer on silent or vibrate, the text is dropped rather
		// than held for later.
		if (SPEECH_MODE && !muted && audio().getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			synthesis.speak(text, queueMode, params);
		}
	}

	public void muteSpeech() {
		// stop clears current and queued speech but leaves muted unchanged, so the next speak call
		// still talks.
		synthesis.stop();
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	// ***************settings***************

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static boolean isOn(String value) {
		// Case-insensitive: "ON" or "True" give true; any other word, such as "off", "yes" or "1",
		// gives false.
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on");
	}

	private boolean saveMode(String key, String value) {
		// commit writes synchronously, so the stored value is in place before the mode field is
		// assigned from the return value.
		prefs().edit().putBoolean(key, isOn(value)).commit();
		return isOn(value);
	}

	public boolean getPrivacyRead() {
		return prefs().getBoolean(DorvenoConstants.PRIVACY_READ, false);
	}

	public void setPrivacyRead() {
		prefs().edit().putBoolean(DorvenoConstants.PRIVACY_READ, true).commit();
	}

	public void setAutoRunModePrefs(String value) {
		AUTORUN_MODE = saveMode(DorvenoConstants.AUTORUN_MODE, value);
	}

	public void setMediaModePrefs(String value) {
		MEDIA_MODE = saveMode(DorvenoConstants.MEDIA_MODE, value);
	}

	public void setSpeakRemModePrefs(String value) {
		SPEAK_REM_MODE = saveMode(DorvenoConstants.SPEAK_REM_MODE, value);
	}

	public void setConvoModePrefs(String value) {
		CONVO_MODE = saveMode(DorvenoConstants.CONVO_MODE, value);
	}

	public void setGender(String gender) {
		prefs().edit().putString("gender", gender).commit();
	}

	public void registeredGCM() {
		prefs().edit().putBoolean(DorvenoConstants.REGISTER_COMPLETE, true).commit();
	}

	// ***************alarms and reminders***************

	private AlarmManager alarmManager() {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	public String setAlarm(String secs) {
		return setAlarm("Alarm", secs, "0", "");
	}

	/** id "0" is the wake-up alarm; any other id is a reminder or scheduled command. */
	public String setAlarm(String item, String secs, String id, String excuse) {
		// secs arrives as seconds and AlarmManager needs milliseconds, so "3600" becomes 3600000.
		// Non-numeric text throws NumberFormatException before anything is stored.
		long time = Long.parseLong(secs) * 1000;
		int requestCode = DorvenoConstants.ALARM;
		if (id.equals("0")) {
			// The wake-up alarm's time is kept only in prefs, for checkAlarm. It always uses
			// request code ALARM, so setting it again replaces the earlier one.
			prefs().edit().putLong(DorvenoConstants.ALARM_TIME, time).commit();
		} else {
			JSONObject rem = new JSONObject();
			try {
				rem.put("item", item);
				rem.put("excuse", excuse);
				rem.put("time", time);
				// An item containing "*dorveno*" is flagged as a scheduled command, which
				// cancelAllAlarms leaves scheduled.
				rem.put("scheduled_cmd", item.contains("*dorveno*"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// storeReminder hands back the request code that this reminder's PendingIntent uses,
			// and cancelAlarm later finds it as the entry's alertId.
			requestCode = new RemindersData(context).storeReminder(id, rem);
		}
		scheduleAlarm(item, time, id, excuse, requestCode);
		return "";
	}

	private void scheduleAlarm(String item, long time, String id, String excuse, int requestCode) {
		Intent intent = new Intent(context, DorvenoAlarmReceiver.class);
		intent.putExtra(DorvenoConstants.NOTIFICATION_TITLE, "Dorveno reminder");
		intent.putExtra(DorvenoConstants.NOTIFICATION_MSG, item);
		intent.putExtra(DorvenoConstants.NOTIFICATION_SPOKEN_MSG, excuse);
		intent.putExtra(DorvenoConstants.NOTIFICATION_ID, id);
		// RTC_WAKEUP fires even while the device sleeps. FLAG_UPDATE_CURRENT reuses a
		// PendingIntent with the same request code and swaps in the new extras. set then replaces
		// any alarm holding an equal PendingIntent, so rescheduling an id moves its alarm instead
		// of adding a second one.
		alarmManager().set(AlarmManager.RTC_WAKEUP, time,
				PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	private void cancelAlarmIntent(int requestCode) {
		// This intent has no extras, yet it still finds the scheduled PendingIntent, because the
		// lookup compares the intent's component and action plus the request code, not extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode,
				new Intent(context, DorvenoAlarmReceiver.class), 0);
		alarmManager().cancel(pendingIntent);
		pendingIntent.cancel();
	}

	public String checkAlarm() {
		long time = prefs().getLong(DorvenoConstants.ALARM_TIME, 0);
		// 0 is the default before any wake-up alarm is set and after deleteAlarm removes the
		// stored time.
		if (time == 0) return "You have no alarm set.";
		return "Your alarm is set for "
				+ new SimpleDateFormat("h:mm a 'on' EEEE d MMMM", Locale.getDefault()).format(new Date(time)) + ".";
	}

	public String cancelAlarm(String id) {
		if (id.equals("0")) {
			cancelAlarmIntent(DorvenoConstants.ALARM);
			// The stored time is dropped as well, so checkAlarm then reports no alarm.
			return deleteAlarm();
		}
		RemindersData remindersData = new RemindersData(context);
		JSONObject rem = remindersData.getReminder(id);
		// An unknown id cancels nothing. The empty string is returned in both cases.
		if (rem != null) {
			// optInt yields 0 when the entry has no alertId.
			cancelAlarmIntent(rem.optInt("alertId"));
			remindersData.deleteReminder(id);
		}
		return "";
	}

	public String deleteAlarm() {
		prefs().edit().remove(DorvenoConstants.ALARM_TIME).commit();
		return "";
	}

	public void cancelAllAlarms() {
		RemindersData remindersData = new RemindersData(context);
		JSONObject reminders = remindersData.getReminders();
		// The alertIds exist only in the stored entries, so they are all read and cancelled before
		// deleteAllReminders runs.
		Iterator<String> ids = reminders.keys();
		while (ids.hasNext()) {
			String id = ids.next();
			// deleteAllReminders keeps the scheduled commands
			if (!remindersData.isScheduledCommand(id)) {
				cancelAlarmIntent(reminders.optJSONObject(id).optInt("alertId"));
			}
		}
		remindersData.deleteAllReminders();
	}

	public void changeDatabases() {
		new DorvenoAlarmSetter().changeDatabases(context);
	}

	public void syncReminders() {
		JSONObject reminders = new RemindersData(context).getAllReminders();
		String action = "";
		Iterator<String> ids = reminders.keys();
		while (ids.hasNext()) {
			String id = ids.next();
			JSONObject rem = reminders.optJSONObject(id);
			// Entries already marked synced are skipped; only unsynced additions and deletions are
			// sent.
			if (rem.optBoolean("synced")) continue;
			if (rem.optBoolean("deleted")) {
				action += "{k_deleteFromReminderDb,," + id + "}";
			} else {
				// Times go back to seconds. For example, id "5" with item "Call" at 90000 ms
				// yields {k_addToReminderDb,,5,,Call,,90}.
				action += "{k_addToReminderDb,," + id + ",," + rem.optString("item") + ",," + rem.optLong("time") / 1000 + "}";
			}
		}
		// All pending changes go out as one action; when nothing is unsynced, no request is made.
		if (!action.equals("")) {
			mainActivity.sendAction(action, false, DorvenoConstants.TYPED);
		}
	}

	public void syncSuccess(String id, String result) {
		// Only the id is used; result does not affect what is stored.
		new RemindersData(context).onSyncSuccessful(id);
	}

	public void refreshReminders() {
		// Runs the receiver's onReceive directly with a null intent, rather than through a
		// broadcast.
		new DorvenoAlarmSetter().onReceive(context, null);
	}

	public void updateReminder(String id, String secs) {
		RemindersData remindersData = new RemindersData(context);
		// Same seconds-to-milliseconds conversion as setAlarm.
		long time = Long.parseLong(secs) * 1000;
		remindersData.updateReminder(id, time);
		JSONObject rem = remindersData.getReminder(id);
		// The entry is read after the update, and its stored alertId is reused as the request
		// code, so FLAG_UPDATE_CURRENT replaces the existing alarm rather than adding one.
		scheduleAlarm(rem.optString("item"), time, id, rem.optString("excuse"), rem.optInt("alertId"));
	}

	/** details maps each reminder id to its item, excuse and time in seconds. */
	public void mergeReminders(JSONObject details) throws JSONException {
		Iterator<String> ids = details.keys();
		while (ids.hasNext()) {
			String id = ids.next();
			JSONObject rem = details.getJSONObject(id);
			// Each entry goes through setAlarm, so it is both stored and scheduled. A missing key
			// throws JSONException and leaves the ids handled before it already set.
			setAlarm(rem.getString("item"), rem.getString("time"), id, rem.getString("excuse"));
		}
	}

	// ***************phone actions***************

	private void startActivity(Intent intent) {
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK; with the flag, the call works from either kind.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private AudioManager audio() {
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void openWebsite(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** Opens a page of the server that this caller's queries go to. */
	public void openWebsiteLocal(String path) {
		String host = mainActivity != null ? "assistant-console.example/" : "assistant-backend.example/";
		// With TEST_BRAIN on, "3-dot-" is put in front of the host.
		openWebsite("https://" + (TEST_BRAIN ? "3-dot-" : "") + host + path);
	}

	public String openApp(String name) {
		PackageManager pm = context.getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Only launcher activities are searched, and the first label equal to name, ignoring case,
		// wins.
		for (ResolveInfo app : pm.queryIntentActivities(launcher, 0)) {
			if (app.loadLabel(pm).toString().equalsIgnoreCase(name)) {
				// Setting the explicit class makes exactly the matched activity start, not a
				// chooser.
				startActivity(new Intent(launcher).setClassName(app.activityInfo.packageName, app.activityInfo.name));
				return "";
			}
		}
		return "I could not find an application called " + name + ".";
	}

	/** The number of the contact with that name, or the given text when there is none. */
	private String numberOf(String name) {
		// Starting from name means text that matches no contact, such as a typed number, is
		// dialled or texted as given.
		String number = name;
		Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(name)),
				new String[] {Phone.NUMBER}, null, null, null);
		if (cursor != null) {
			// Only the first matching contact's number is used.
			if (cursor.moveToFirst()) number = cursor.getString(0);
			cursor.close();
		}
		return number;
	}

	public void callContact(String name) {
		// ACTION_CALL dials at once; confirmContact adds a Call/Cancel dialog in front of this.
		startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", numberOf(name), null)));
	}

	public void confirmContact(final String name) {
		new AlertDialog.Builder(mainActivity)
			.setMessage("Call " + name + "?")
			.setPositiveButton("Call", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					callContact(name);
				}
			})
			.setNegativeButton("Cancel", null)
			.show();
	}

	public void sendSms(String to, String text) {
		SmsManager.getDefault().sendTextMessage(numberOf(to), null, text, null, null);
	}

	public void sendEmail(String to, String text) {
		Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
		email.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(email);
	}

	public void takePhoto() {
		startActivity(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
	}

	/** start and end are in seconds. */
	public void createCalendar(String title, String start, String end) {
		Intent event = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
		event.putExtra(CalendarContract.Events.TITLE, title);
		// start and end are multiplied by 1000 because the calendar extras take milliseconds.
		event.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, Long.parseLong(start) * 1000);
		event.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, Long.parseLong(end) * 1000);
		startActivity(event);
	}

	public String getTasksToday() {
		return getTasks(1, "today", "h:mm a");
	}

	public String getTasksWeek() {
		return getTasks(7, "this week", "EEEE h:mm a");
	}

	/** The calendar's events from the start of today for that many days. */
	private String getTasks(int days, String span, String timeFormat) {
		Calendar day = Calendar.getInstance();
		// Resets the clock to local midnight, so the span starts at the beginning of today and not
		// at the current time.
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long begin = day.getTimeInMillis();
		// days 1 covers today only; days 7 covers today plus the following six days.
		day.add(Calendar.DAY_OF_YEAR, days);
		Cursor cursor = CalendarContract.Instances.query(context.getContentResolver(),
				new String[] {CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN}, begin, day.getTimeInMillis());
		SimpleDateFormat format = new SimpleDateFormat(timeFormat, Locale.getDefault());
		String tasks = "";
		while (cursor != null && cursor.moveToNext()) {
			// Every event is prefixed with ", ", and substring(2) below strips the first one; an
			// event named "Lunch" gives "Your events today: Lunch at 1:00 PM."
			tasks += ", " + cursor.getString(0) + " at " + format.format(new Date(cursor.getLong(1)));
		}
		if (cursor != null) cursor.close();
		// This message is also returned when the query gives a null cursor.
		if (tasks.equals("")) return "You have nothing in your calendar " + span + ".";
		return "Your events " + span + ": " + tasks.substring(2) + ".";
	}

	public String mute(String what) {
		// A silent ringer also stops speak from talking, since speak needs RINGER_MODE_NORMAL.
		audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
		return "";
	}

	public String unMute(String what) {
		audio().setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		return "";
	}

	public void turnBluetooth(String state) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Uses the same "on"/"true" rule as the mode settings; any other word turns Bluetooth off.
		if (isOn(state)) {
			adapter.enable();
		} else {
			adapter.disable();
		}
	}

	public void turnWifi(String state) {
		((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(isOn(state));
	}

	public void openSettings() {
		startActivity(new Intent(Settings.ACTION_SETTINGS));
	}

	public void quitApp() {
		mainActivity.finish();
	}

	public void sendToMark1(String msg, String ip, String port) {
		mainActivity.sendMark1Command(msg, ip, port);
	}

	/** Sends the query to the server again after secs seconds. */
	public void reportBack(final String query, String secs) {
		// The task runs on the main thread, and mainActivity is checked when it runs, not when it
		// is posted.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				if (mainActivity != null) {
					mainActivity.sendQuery(query, false, DorvenoConstants.TYPED);
				} else {
					new DorvenoCommunication(context).sendQuery(query, false, DorvenoConstants.TYPED);
				}
			}
		}, Long.parseLong(secs) * 1000);
	}

	// ***************music***************

	/** play, pause, next, previous or stop, sent as a media key. */
	public String commandMusic(String command) {
		// Play is the default, so any word not listed below also sends play.
		int keyCode = KeyEvent.KEYCODE_MEDIA_PLAY;
		if (command.equalsIgnoreCase("pause")) keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
		else if (command.equalsIgnoreCase("next")) keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
		else if (command.equalsIgnoreCase("previous")) keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
		else if (command.equalsIgnoreCase("stop")) keyCode = KeyEvent.KEYCODE_MEDIA_STOP;
		// A down event followed by an up event makes a full key press; players act on the pair.
		audio().dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		audio().dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		return "";
	}

	public String playMusic() {
		return commandMusic("play");
	}

	public void playMusic(String query) {
		// A query plays through the same search intent as searchMusic.
		searchMusic(query);
	}

	public void searchMusic(String query) {
		// The generic item focus lets the player match a song, artist or album; playPlaylist
		// narrows it to playlists.
		startActivity(playFromSearch(query, "vnd.android.cursor.item/*"));
	}

	public void playPlaylist(String name) {
		Intent intent = playFromSearch(name, MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE);
		intent.putExtra(MediaStore.EXTRA_MEDIA_PLAYLIST, name);
		startActivity(intent);
	}

	private Intent playFromSearch(String query, String focus) {
		// Play-from-search leaves the choice of music app and matching track to the system.
		Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
		intent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, focus);
		intent.putExtra(SearchManager.QUERY, query);
		return intent;
	}
}
