/*
 * Tests the codes a server answer can carry in braces: a name followed by arguments, each
 * introduced by ",,", for example "{setReminderV2,,item,,time,,id,,excuse}", while text outside
 * the braces is the answer itself. reply feeds such text to a running main activity, and the
 * effects are read back from preferences, RemindersData, scheduled alarms, started intents and
 * shadowed system services. Times in codes are Unix seconds, while stored reminders and alarm
 * triggers are in milliseconds, so expectations multiply by 1000. PhoneData supplies contact and
 * calendar rows here and in ReceiversTest.
 */
package com.dorveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.widget.TableLayout;
import android.widget.TextView;
import android.view.ViewGroup;

import com.dorveno.android.beans.DorvenoUtils;
import com.dorveno.android.beans.RemindersData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

public class ReplyCodesTest extends AppTestBase {
	/**
	 * One hour ahead in Unix seconds, the unit the codes take; computed once per test instance.
	 */
	long inAnHour = System.currentTimeMillis() / 1000 + 3600;

	/** The activities started so far, first first, forgetting them. */
	List<Intent> started() {
		List<Intent> started = new ArrayList<Intent>();
		// Each intent is inserted at the front, reversing the order the shadow yields them: C, B,
		// A becomes [A, B, C].
		for (Intent intent; (intent = shadowOf(context).getNextStartedActivity()) != null;) started.add(0, intent);
		return started;
	}

	@Test
	public void wakeUpAlarmIsSetToldCancelledAndRingsWhenDue() throws Exception {
		DorvenoMark2Activity activity = startMain();
		// One second in the past, so the alarm is already due when it is fired by hand.
		long due = System.currentTimeMillis() / 1000 - 1;
		// An empty first argument schedules the alarm under id "0"; checkAlarm speaks it, and
		// cancelAlarm with that id removes it.
		reply(activity, "{setAlarmV2,," + due + "}");
		assertEquals(due * 1000, alarmFor("0").triggerAtTime);
		reply(activity, "{checkAlarm}");
		assertTrue(lastSaid(activity).startsWith("Your alarm is set for "));
		reply(activity, "{cancelAlarm,,0}");
		assertNull(alarmFor("0"));
		reply(activity, "{checkAlarm}");
		assertEquals("You have no alarm set.", lastSaid(activity));

		reply(activity, "{setAlarmV2,," + due + "}");
		// Firing the alarm's pending intent runs the receiver without waiting for the clock;
		// afterwards the wake lock it took must be released.
		alarmFor("0").operation.send();
		idle();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		Intent ring = started().get(0);
		assertTrue(ring.hasExtra(DorvenoConstants.WAKE_UP_NOTIFICATION));
		// Giving every source empty media info lets the shadow player prepare, so the ringing
		// activity can start playback.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		DorvenoMark2Activity ringing = startMain(ring);
		assertTrue(ringing.mp.isPlaying());
		// Ringing also sends the wake-up query and clears ALARM_TIME from preferences.
		assertTrue(queries().contains("Wake me up"));
		assertFalse(prefs.contains(DorvenoConstants.ALARM_TIME));
	}

	@Test
	public void reminderIsStoredNotifiedSpokenAndMarkedDone() throws Exception {
		DorvenoMark2Activity activity = startMain();
		// Arguments are item, time in seconds, id and excuse; "Noted." is the answer text ahead of
		// the code.
		reply(activity, "Noted.{setReminderV2,,buy milk,," + inAnHour + ",,r1,,Excuse me sir}");
		JSONObject reminder = new RemindersData(context).getReminder("r1");
		assertEquals(inAnHour * 1000, reminder.getLong("time"));
		assertEquals(inAnHour * 1000, alarmFor("r1").triggerAtTime);
		// The result is dropped here, so the service read after the alarm fires is the one the
		// alarm started.
		lastService();
		alarmFor("r1").operation.send();
		idle();
		Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(reminder.getInt("alertId"));
		assertEquals("Dorveno alert: buy milk", notification.tickerText.toString());
		// The spoken text starts with the excuse, followed by the fixed reminder phrase.
		assertEquals("Excuse me sir, you have a new reminder. .", lastService().getStringExtra("SPEECH_TEXT"));
		assertEquals(2000, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// Opening the notification's content intent shows the item in a dialog; confirming marks
		// the reminder deleted, rather than removing it, and closes the screen.
		DorvenoReminderActivity screen = Robolectric.buildActivity(DorvenoReminderActivity.class,
				shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("buy milk", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(new RemindersData(context).getReminder("r1").getBoolean("deleted"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void scheduledCommandRunsOnTheMainScreenAndAlarmsAreCancelled() throws Exception {
		prefs.edit().putBoolean("AUTORUN_MODE", true).commit();
		DorvenoMark2Activity activity = startMain();
		// One answer carries three codes, each stored and scheduled under its own id.
		reply(activity, "{setScheduledCommandV2,,*dorveno*news headlines,," + inAnHour + ",,s1,,Sir}"
				+ "{setReminderV2,,call Rhodey,," + inAnHour + ",,r1,,Sir}{setReminderV2,,pack,," + inAnHour + ",,r2,,Sir}");
		alarmFor("s1").operation.send();
		idle();
		// The alarm for a scheduled command opens the main screen; with AUTORUN_MODE on, that
		// launch sends the command as a query and drops the stored record.
		startMain(started().get(0));
		assertTrue(queries().contains("*dorveno*news headlines"));
		assertNull(new RemindersData(context).getReminder("s1"));

		// cancelAlarm both unschedules the alarm and removes the reminder; cancelAllAlarms does
		// the same for every remaining one.
		reply(activity, "{cancelAlarm,,r1}");
		assertNull(alarmFor("r1"));
		assertNull(new RemindersData(context).getReminder("r1"));
		reply(activity, "{cancelAllAlarms}");
		assertNull(alarmFor("r2"));
		assertEquals(0, new RemindersData(context).getReminders().length());
	}

	@Test
	public void remindersSyncWithTheServer() throws Exception {
		// Before start, one unsynced reminder sits as JSON under REMINDERS and another as a row in
		// the dorveno_reminders.db table, whose name column holds item and excuse joined by a bar.
		prefs.edit().putString("REMINDERS", new JSONObject().put("r3", new JSONObject().put("item", "pay rent")
				.put("excuse", "Sir").put("time", 1900000000000L).put("synced", false).put("alertId", 5)).toString()).commit();
		android.database.sqlite.SQLiteDatabase old = context.openOrCreateDatabase("dorveno_reminders.db", 0, null);
		old.execSQL("CREATE TABLE reminders (id INTEGER PRIMARY KEY, name TEXT, time INTEGER)");
		old.execSQL("INSERT INTO reminders VALUES (7, 'water the plants|Sir', 1800000000500)");
		old.close();
		DorvenoMark2Activity activity = startMain();
		// Both are sent at start with times in seconds: 1800000000500 ms becomes 1800000000 with
		// the 500 ms remainder dropped, and only the item part of the name is sent.
		assertTrue(queries().contains("{k_addToReminderDb,,r3,,pay rent,,1900000000}"));
		assertTrue(queries().contains("{k_addToReminderDb,,7,,water the plants,,1800000000}"));
		// syncsuccess marks r3 synced, and refreshReminders schedules its alarm at the stored
		// millisecond time.
		reply(activity, "{syncsuccess,,r3,,1}{refreshReminders}");
		assertTrue(new RemindersData(context).getReminder("r3").getBoolean("synced"));
		assertEquals(1900000000000L, alarmFor("r3").triggerAtTime);

		// A structured answer whose extras hold an app named mergereminders, with details keyed by
		// reminder id and the time in seconds.
		JSONObject merge = new JSONObject().put("app", "mergereminders").put("details",
				new JSONObject().put("r4", new JSONObject().put("item", "call mum").put("excuse", "Sir").put("time", 1900000000)));
		// The test relies on the typed JSON coming back as the answer, so its extras are processed
		// as if the server sent them.
		type(activity, new JSONObject().put("result", "Merged.").put("extras", new JSONArray().put("").put(merge)).toString());
		assertEquals("call mum", new RemindersData(context).getReminder("r4").getString("item"));
		// updateReminder moves both the record and the alarm: 1900000600 s becomes 1900000600000
		// ms.
		reply(activity, "{updateReminder,,r4,,1900000600}");
		assertEquals(1900000600000L, new RemindersData(context).getReminder("r4").getLong("time"));
		assertEquals(1900000600000L, alarmFor("r4").triggerAtTime);
	}

	@Test
	public void serverSettingsAndDisplayCodes() throws Exception {
		DorvenoMark2Activity activity = startMain();
		// Settings codes in one answer: on and true both set a flag, off clears one, female makes
		// the address form madam, and the hash key is then sent as hk with every query.
		reply(activity, "{addHK,,hk-42}{setAutoRun,,on}{setMediaMode,,true}{setSpeakRemMode,,off}{convoMode,,on}{gender,,female}{registered}");
		assertEquals("hk-42", prefs.getString("HASH_KEY", ""));
		assertTrue(prefs.getBoolean("AUTORUN_MODE", false) && prefs.getBoolean("MEDIA_MODE", false) && prefs.getBoolean("CONVO_MODE", false));
		assertFalse(prefs.getBoolean("SPEAK_REM_MODE", true));
		assertTrue(prefs.getBoolean("REGISTER_COMPLETE", false));
		assertEquals("madam", DorvenoUtils.getGenderAddress(context));
		type(activity, "hello");
		assertEquals("hk-42", server.lastParam("hk"));

		// Link text is shown with a clickable URL span and is spoken; verbatim text is shown but
		// not spoken; the shown line is upper-cased.
		reply(activity, "See {link,,http://example.com/page} and {verbatim,,Shown only}{htmlString}{sayNothing}");
		TableLayout table = (TableLayout) activity.findViewById(R.id.tableLayout1);
		// The last row of the table holds the newest answer.
		TextView line = (TextView) ((ViewGroup) table.getChildAt(table.getChildCount() - 1)).getChildAt(0);
		assertEquals("SEE http://example.com/page AND SHOWN ONLY", line.getText().toString());
		assertEquals("http://example.com/page", ((Spanned) line.getText()).getSpans(0, line.length(), URLSpan.class)[0].getURL());
		assertEquals("See http://example.com/page and ", lastSaid(activity));

		// In a JSON answer, result is spoken and the first extras entry is shown.
		type(activity, new JSONObject().put("result", "spoken words").put("extras", new JSONArray().put("Shown Words")).toString());
		assertTrue(shown(activity).endsWith("\nShown Words\n"));
		assertEquals("spoken words", lastSaid(activity));
	}

	/** Contacts and calendar as the phone holds them. */
	public static class PhoneData extends android.content.ContentProvider {
		/**
		 * Calendar queries get one Lunch row timed 12 hours after the third path segment read as
		 * milliseconds, so a segment of 0 gives 43200000. Contact queries whose last segment is
		 * the known name or number get one row with data1 as the number, display_name as the name
		 * and every other column as "1". Any other URI gets an empty cursor.
		 */
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String s, String[] a, String o) {
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
			if (uri.getAuthority().equals(CalendarContract.AUTHORITY)) {
				cursor.addRow(new Object[] {"Lunch", Long.parseLong(uri.getPathSegments().get(2)) + 12 * 3600 * 1000});
			} else if (uri.getLastPathSegment().equals("Pepper") || uri.getLastPathSegment().equals("+31641600986")) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < row.length; i++) {
					row[i] = projection[i].equals("data1") ? "+31641600986" : projection[i].equals("display_name") ? "Pepper" : "1";
				}
				cursor.addRow(row);
			}
			return cursor;
		}
		/**
		 * onCreate returns true so the provider counts as started; the write methods change
		 * nothing.
		 */
		public boolean onCreate() { return true; }
		public String getType(android.net.Uri uri) { return null; }
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
		public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
		public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void phoneActions() throws Exception {
		Robolectric.setupContentProvider(PhoneData.class, "com.android.contacts");
		Robolectric.setupContentProvider(PhoneData.class, CalendarContract.AUTHORITY);
		// A launcher activity labelled Maps is registered so openApp can find it; no app matches
		// the second name, which yields the spoken apology.
		ResolveInfo maps = new ResolveInfo();
		maps.nonLocalizedLabel = "Maps";
		maps.activityInfo = new ActivityInfo();
		maps.activityInfo.packageName = "com.example.maps";
		maps.activityInfo.name = "com.example.maps.Main";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), maps);
		DorvenoMark2Activity activity = startMain();
		reply(activity, "{createCalendar,,Lunch,,1900000000,,1900003600}{openApp,,Maps}{openApp,,Jarvis}{getTasksToday}"
				+ "{openWebsite,,http://example.com}{openWebsiteLocal,,help}{sendEmail,,happy@example.com,,Lunch?}"
				+ "{takePhoto}{callContact,,Pepper}{getDiagnostics}");
		// Started intents follow the order of the codes; codes that only speak, such as
		// getTasksToday, start nothing, so index 2 is the website.
		List<Intent> started = started();
		assertEquals(Intent.ACTION_INSERT, started.get(0).getAction());
		assertEquals(1900003600000L, started.get(0).getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
		assertEquals("com.example.maps.Main", started.get(1).getComponent().getClassName());
		// Both spoken results are joined into one utterance with no separator.
		assertEquals("I could not find an application called Jarvis.Your events today: Lunch at 12:00 PM.", lastSaid(activity));
		assertEquals("http://example.com", started.get(2).getDataString());
		// openWebsiteLocal puts a fixed base address in front of the page name.
		assertEquals("https://3-dot-assistant-console.example/help", started.get(3).getDataString());
		assertEquals("mailto:happy@example.com", started.get(4).getDataString());
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.get(5).getAction());
		// The plus sign of the number is percent-encoded in the tel URI.
		assertEquals("tel:%2B31641600986", started.get(6).getDataString());
		assertEquals(android.provider.Settings.ACTION_SETTINGS, started.get(7).getAction());

		// sendSms and confirmContact resolve the name through PhoneData; the confirm dialog's
		// positive button places the call.
		reply(activity, "{sendSms,,Pepper,,On my way}{turnBluetooth,,on}{turnWifi,,off}{mute,,ringer}{confirmContact,,Pepper}");
		assertEquals("+31641600986", shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertFalse(((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Intent.ACTION_CALL, started().get(0).getAction());
		// unMute restores the normal ringer, and quitApp finishes the activity.
		reply(activity, "{unMute,,ringer}{quitApp}");
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void musicCommands() throws Exception {
		DorvenoMark2Activity activity = startMain();
		reply(activity, "{commandMusic,,next}{unPauseMusic}{playMusic,,Back in Black}{searchMusic,,Iron Man}{playPlaylist,,Workout}");
		List<KeyEvent> keys = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getDispatchedMediaKeyEvents();
		// Index 2 rather than 1 holds the play key, so the first command accounts for two
		// dispatched events.
		assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, keys.get(0).getKeyCode());
		assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, keys.get(2).getKeyCode());
		List<Intent> started = started();
		// playMusic and searchMusic both start intents carrying QUERY; playPlaylist passes the
		// name under EXTRA_MEDIA_PLAYLIST.
		assertEquals("Back in Black", started.get(0).getStringExtra(SearchManager.QUERY));
		assertEquals("Iron Man", started.get(1).getStringExtra(SearchManager.QUERY));
		assertEquals("Workout", started.get(2).getStringExtra(MediaStore.EXTRA_MEDIA_PLAYLIST));
	}

	@Test
	public void mark1IsToldOverHttp() throws Exception {
		final List<String> told = new ArrayList<String>();
		// Port 0 lets the system pick a free port, read back from getAddress for the code's port
		// argument.
		HttpServer mark1 = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mark1.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				told.add(exchange.getRequestURI().toString());
				// Length -1 sends no body, and closing ends the exchange.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		mark1.start();
		DorvenoMark2Activity activity = startMain();
		// Arguments are text, host and port; the text arrives as the input query parameter with
		// its space percent-encoded.
		reply(activity, "{tellMark1,,lights on,,127.0.0.1,," + mark1.getAddress().getPort() + "}");
		// The server is stopped right after reply, so the assertion relies on the request having
		// completed by the time reply returns.
		mark1.stop(0);
		assertEquals("[/?input=lights%20on]", told.toString());
	}

	@Test
	public void reportBackAsksTheServerAgainLater() throws Exception {
		DorvenoMark2Activity activity = startMain();
		// The arguments are the question and a delay in seconds; nothing is sent at once, and
		// advancing the main looper by that delay sends the question.
		reply(activity, "Checking.{getReportBack,,How is the weather outside?,,5}");
		assertFalse(queries().contains("How is the weather outside?"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("How is the weather outside?", server.lastParam("input"));
	}
}
