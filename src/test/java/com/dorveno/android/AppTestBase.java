/*
 * Base class for Robolectric tests of the app. Before each test, it resets the test server and
 * makes AsyncTask work run inline. It adds an account with token-1 and registers a speech
 * recogniser so speech intents resolve. The helpers drive the main screen by typing, run the main
 * looper, and read back shown lines, spoken text, server queries, started services and scheduled
 * alarms.
 */
package com.dorveno.android;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dorveno.android.stubs.AssistantServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The device the jobs run on: a Google account with its token, a speech recogniser, the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.ShadowGoogleAccounts.class)
public abstract class AppTestBase {
	/**
	 * setUpDevice adds this account and gives it token-1 under the "ah" type.
	 */
	static final Account ACCOUNT = new Account("tony@example.com", "com.google");

	/** The Google authenticator hands out a fresh token after an invalidation: here the same one. */
	@Implements(AccountManager.class)
	public static class ShadowGoogleAccounts extends ShadowAccountManager {
		@Implementation
		protected void invalidateAuthToken(String accountType, String authToken) {
		}
	}

	Application context = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	/**
	 * The server is started once per test instance; setUpDevice resets its recorded requests and
	 * state.
	 */
	AssistantServer server = AssistantServer.start();

	@Before
	public void setUpDevice() {
		server.reset();
		// AsyncTasks run where they are started; their results wait for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(AccountManager.get(context)).addAccount(ACCOUNT);
		AccountManager.get(context).setAuthToken(ACCOUNT, "ah", "token-1");
		ResolveInfo recogniser = new ResolveInfo();
		recogniser.activityInfo = new android.content.pm.ActivityInfo();
		recogniser.activityInfo.packageName = "com.example.speech";
		recogniser.activityInfo.name = "Recogniser";
		// Without a matching ResolveInfo, the speech-recognition intent would resolve to no
		// activity.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
	}

	static void idle() {
		// Runs every task on the main looper that is due, including the ones those tasks post.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The main screen as the app opens it after the first-run dialogs were read. */
	DorvenoMark2Activity startMain() {
		// Sets the privacy-read flag and the stored version, the values the app checks before
		// showing its first-run dialogs.
		prefs.edit().putBoolean(DorvenoConstants.PRIVACY_READ, true).putString("DORVENO_VERSION", "46").commit();
		return startMain(new Intent(context, DorvenoMark2Activity.class));
	}

	DorvenoMark2Activity startMain(Intent intent) {
		DorvenoMark2Activity activity = Robolectric.buildActivity(DorvenoMark2Activity.class, intent).setup().get();
		// The looper is idled so that work started during setup, such as the first server
		// exchange, has finished before the test looks.
		idle();
		return activity;
	}

	/** Types the text in the query box and presses Enter. */
	static void type(DorvenoMark2Activity activity, String text) {
		EditText query = (EditText) activity.findViewById(R.id.query);
		query.setText(text);
		// Only ACTION_DOWN of Enter is sent; the query box sends on that key event.
		query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
	}

	/** The conversation's lines, one a line. */
	static String shown(DorvenoMark2Activity activity) {
		// Each row of the table holds its line's TextView as child 0.
		TableLayout table = (TableLayout) activity.findViewById(R.id.tableLayout1);
		String text = "";
		for (int i = 0; i < table.getChildCount(); i++) {
			text += ((TextView) ((ViewGroup) table.getChildAt(i)).getChildAt(0)).getText() + "\n";
		}
		return text;
	}

	/** The input or act text of each request the server got, in order. */
	List<String> queries() {
		List<String> queries = new ArrayList<String>();
		// The loop runs over a copy, so requests added while it runs cannot throw
		// ConcurrentModificationException.
		for (String request : new ArrayList<String>(server.requests)) {
			// A scheme and host are added so Uri can parse the recorded path and query string.
			Uri uri = Uri.parse("https://server" + request);
			// act is read when present, else input; a request with neither is skipped.
			String query = uri.getQueryParameter(uri.getQueryParameterNames().contains("act") ? "act" : "input");
			if (query != null) queries.add(query);
		}
		return queries;
	}

	/** Lets the stand-in server answer with that result: it answers a JSON object with itself. */
	static void reply(DorvenoMark2Activity activity, String result) throws JSONException {
		type(activity, new JSONObject().put("result", result).toString());
	}

	static List<String> spoken(DorvenoMark2Activity activity) {
		// Every string the engine was asked to speak, in order, including the empty marker
		// utterances.
		return shadowOf(activity.utilities.synthesis).getSpokenTextList();
	}

	/** The last reply spoken (the empty "owari" utterance follows each). */
	static String lastSaid(DorvenoMark2Activity activity) {
		// Index size-2 skips the trailing empty marker; with fewer than two entries this throws.
		return spoken(activity).get(spoken(activity).size() - 2);
	}

	/** The service started last, forgetting the others. */
	Intent lastService() {
		List<Intent> services = shadowOf(context).getAllStartedServices();
		// The list is cleared, so the next call sees only services started after this one.
		shadowOf(context).clearStartedServices();
		return services.isEmpty() ? null : services.get(services.size() - 1);
	}

	/** The alarm set for that reminder id ("0": the wake-up alarm), or null. */
	ScheduledAlarm alarmFor(String id) {
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// Alarms are matched by the NOTIFICATION_ID extra of the intent inside the
			// PendingIntent, which scheduleAlarm sets to the reminder id.
			if (id.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra(DorvenoConstants.NOTIFICATION_ID))) return alarm;
		}
		return null;
	}
}
