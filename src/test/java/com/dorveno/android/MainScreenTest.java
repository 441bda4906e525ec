/*
 * Robolectric tests that start the main activity and drive it by typing, button clicks, menu items
 * and dialog buttons. Each test then checks what the fake server received, what the conversation
 * view shows, what is spoken, and which intents, services, notifications, toasts and clipboard
 * text result. Fixtures and helpers such as context, prefs, server, startMain, type, shown,
 * lastSaid and idle come from AppTestBase. Preference flags a test depends on are committed before
 * startMain, and idle runs after any step whose work is posted to the looper, before the server's
 * last parameters are read.
 */
package com.dorveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

	/**
	 * Reads the query field's current text; tests use it to see that sending clears the field and
	 * that picking an example phrase fills it.
	 */
	String queryBox(Activity activity) {
		return ((EditText) activity.findViewById(R.id.query)).getText().toString();
	}

	@Test
	public void startWelcomesNotifiesRegistersAndFindsTheLocation() {
		DorvenoMark2Activity activity = startMain();
		// Only the start is compared because more output follows the welcome.
		assertTrue(shown(activity).startsWith("Dorveno version 2.65, logging on to my server..."));
		// The notification is looked up under id -1, where startup is expected to post it.
		assertNotNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(-1));
		assertEquals(DorvenoLocationService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
		// The expected query is built from whatever registration id GCMRegistrar holds, so the
		// test does not depend on its value.
		assertTrue(queries().contains("REGISTERME " + GCMRegistrar.getRegistrationId(context)));
	}

	@Test
	public void typedQueryIsEchoedSentShownAndSpoken() {
		DorvenoMark2Activity activity = startMain();
		type(activity, "Who is Tony Stark?");
		assertEquals("Who is Tony Stark?", server.lastParam("input"));
		assertEquals("typed", server.lastParam("inputmethod"));
		// The view shows the typed input and then the answer, both upper-cased and separated by a
		// blank line, while the spoken text checked next keeps the original case.
		assertTrue(shown(activity).endsWith(" WHO IS TONY STARK?\n\nWHO IS TONY STARK?\n"));
		assertEquals("Who is Tony Stark?", lastSaid(activity));
		assertEquals("", queryBox(activity));
		// not in conversation mode: no listening afterwards
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void emptyQueryIsNotSentAndAServerThatDoesNotAnswerIsToldOf() {
		DorvenoMark2Activity activity = startMain();
		// Counting requests before and after proves the empty query sent nothing, without knowing
		// what startup sent.
		int requests = server.requests.size();
		type(activity, "");
		assertEquals(requests, server.requests.size());
		// Each server failure switch yields its own toast; down must be cleared before blank is
		// set, or the network message would show again.
		server.down = true;
		type(activity, "hello");
		assertEquals("I was unable to connect to my server due to network problems", ShadowToast.getTextOfLatestToast());
		server.down = false;
		server.blank = true;
		type(activity, "hello");
		assertEquals("We appear to be experiencing problems", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void speechButtonSendsTypedTextInSendButtonMode() {
		// With SENDBTN_MODE on, the speech button sends the typed text instead of opening the
		// recognizer.
		prefs.edit().putBoolean("SENDBTN_MODE", true).commit();
		DorvenoMark2Activity activity = startMain();
		((EditText) activity.findViewById(R.id.query)).setText("Tell me a joke");
		activity.findViewById(R.id.speechBtn).performClick();
		// The send is posted, so the looper must run before the server's last input is read.
		idle();
		assertEquals("Tell me a joke", server.lastParam("input"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void spokenQueryIsSentAndLongPressStopsSpeech() {
		DorvenoMark2Activity activity = startMain();
		activity.findViewById(R.id.speechBtn).performClick();
		ShadowActivity.IntentForResult listen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.intent.getAction());
		// Two candidates are returned; only the first is expected as the sent input.
		Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("what time is it", "what time is in")));
		shadowOf(activity).receiveResult(listen.intent, Activity.RESULT_OK, said);
		idle();
		assertEquals("what time is it", server.lastParam("input"));
		assertEquals("spoken", server.lastParam("inputmethod"));
		activity.findViewById(R.id.speechBtn).performLongClick();
		assertTrue(shadowOf(activity.utilities.synthesis).isStopped());
	}

	@Test
	public void withoutARecogniserTheSpeechButtonIsDisabled() {
		// With no activity resolving ACTION_RECOGNIZE_SPEECH at start, the button is disabled and
		// the toast checked below is shown, and its wording must match exactly.
		shadowOf(context.getPackageManager()).removeResolveInfosForIntent(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), "com.example.speech");
		DorvenoMark2Activity activity = startMain();
		assertFalse(activity.findViewById(R.id.speechBtn).isEnabled());
		assertTrue(ShadowToast.showedToast("You do not have a speech recogonizer on your device."));
	}

	@Test
	public void menuOpensSettingsExamplesShareUpdateHelpAndReleaseNotes() {
		// Conversation mode makes startup open the recognizer; that pending request is taken off
		// first, so the next started intent read is the settings screen.
		prefs.edit().putBoolean("CONVO_MODE", true).commit();
		DorvenoMark2Activity activity = startMain();
		ShadowActivity screen = shadowOf(activity);
		screen.getNextStartedActivityForResult();
		screen.clickMenuItem(R.id.prefs);
		Intent settings = screen.getNextStartedActivity();
		assertEquals(DorvenoPreferenceActivity.class.getName(), settings.getComponent().getClassName());
		// The preference screen is built from the very intent the menu started, and its checkbox
		// must reflect the stored CONVO_MODE.
		DorvenoPreferenceActivity preferences = Robolectric.buildActivity(DorvenoPreferenceActivity.class, settings).setup().get();
		assertTrue(((CheckBoxPreference) preferences.findPreference("CONVO_MODE")).isChecked());
		int[] examples = {R.id.alarmeg, R.id.weathereg, R.id.remindereg, R.id.locationeg, R.id.informationeg,
				R.id.traveleg, R.id.androideg, R.id.conversationeg, R.id.listmanageeg, R.id.newseg, R.id.unitconveg};
		for (int example : examples) {
			screen.clickMenuItem(example);
			AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
			// For every example menu, the last entry of its list is picked, and its text must land
			// unchanged in the query box.
			String last = shadowOf(list).getItems()[shadowOf(list).getItems().length - 1].toString();
			shadowOf(list).clickOnItem(shadowOf(list).getItems().length - 1);
			assertEquals(last, queryBox(activity));
		}
		screen.clickMenuItem(R.id.shareapp);
		// The share item starts a chooser, so the actual share intent sits in its EXTRA_INTENT.
		Intent share = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=com.dorveno.android"));
		screen.clickMenuItem(R.id.updateapp);
		assertEquals("http://play.google.com/store/apps/details?id=com.dorveno.android", screen.getNextStartedActivity().getDataString());
		assertTrue(shown(activity).endsWith("Checking Google Play...\n"));
		screen.clickMenuItem(R.id.help);
		assertEquals("http://www.twitter.com/assistanttips", screen.getNextStartedActivity().getDataString());
		screen.clickMenuItem(R.id.releasenotes);
		// Release notes go out as an ordinary query, hence idle before reading the server.
		idle();
		assertEquals("What's new?", server.lastParam("input"));
	}

	@Test
	public void privacyPolicyThenReleaseNotesOnlyForANewVersion() {
		// Three launches in order: declining the privacy dialog finishes the activity; accepting
		// stores PRIVACY_READ and then shows release notes; a third launch with that state stored
		// shows no dialog at all.
		DorvenoMark2Activity declined = startMain(new Intent(context, DorvenoMark2Activity.class));
		AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Privacy Policy", shadowOf(privacy).getTitle());
		assertTrue(shadowOf(privacy).getMessage().toString().contains("server"));
		privacy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(declined.isFinishing());

		startMain(new Intent(context, DorvenoMark2Activity.class));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(prefs.getBoolean(DorvenoConstants.PRIVACY_READ, false));
		assertEquals("What's new", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// Clearing the recorded dialogs makes the final null mean the third launch opened none.
		ShadowAlertDialog.reset();
		startMain(new Intent(context, DorvenoMark2Activity.class));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void conversationModeListensAgainOnceTheReplyIsSpoken() {
		prefs.edit().putBoolean("CONVO_MODE", true).commit();
		DorvenoMark2Activity activity = startMain();
		// With CONVO_MODE on, the recognizer starts again once the answer to a typed query is
		// done.
		type(activity, "Motivate me");
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void longPressCopiesAConversationLine() {
		DorvenoMark2Activity activity = startMain();
		// The first row's first child is the earliest conversation line; long-pressing it must
		// copy its exact text and show a confirmation toast.
		View line = ((ViewGroup) ((TableLayout) activity.findViewById(R.id.tableLayout1)).getChildAt(0)).getChildAt(0);
		line.performLongClick();
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(((TextView) line).getText().toString(), clipboard.getText().toString());
		assertEquals("Text copied", ShadowToast.getTextOfLatestToast());
	}
}
