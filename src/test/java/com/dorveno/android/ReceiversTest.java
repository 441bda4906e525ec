/*
 * Tests for the broadcast receivers, the speech service, the location service and the reminder
 * store. broadcast sends an intent and then idles the main looper, so receivers and the work they
 * post finish before assertions read started activities and services, notifications, scheduled
 * alarms, the vibrator or the fake server's parameters. A shadow Geocoder that returns one fixed
 * address and the PhoneData provider from ReplyCodesTest serve the address lookup and contacts.
 * Reminders are written through RemindersData and read back through fresh instances, so what is
 * checked is what was persisted.
 */
package com.dorveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.dorveno.android.beans.RemindersData;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class ReceiversTest extends AppTestBase {
	// an SMS from +31641600986 saying "How are you?"
	static final String PDU = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";

	NotificationManager notifications() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	void broadcast(Intent intent) {
		// Idling after the send lets receivers and anything they post run before the caller
		// asserts.
		context.sendBroadcast(intent);
		idle();
	}

	@Test
	public void mediaButtonOpensTheMainScreen() {
		broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON));
		// The media button opens the main activity with the same action still on the intent.
		Intent opened = shadowOf(context).getNextStartedActivity();
		assertEquals(DorvenoMark2Activity.class.getName(), opened.getComponent().getClassName());
		assertEquals(Intent.ACTION_MEDIA_BUTTON, opened.getAction());
	}

	@Test
	public void bootStartsLocationOmniNotificationAndRestoresAlarms() throws Exception {
		// A reminder stored before boot must be scheduled again by the boot receiver at its stored
		// millisecond time, unchanged.
		new RemindersData(context).storeReminder("r5", new JSONObject().put("item", "gym").put("excuse", "Sir").put("time", 1900000000000L));
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(DorvenoLocationService.class.getName(), lastService().getComponent().getClassName());
		assertNotNull(shadowOf(notifications()).getNotification(-1));
		assertEquals(1900000000000L, alarmFor("r5").triggerAtTime);
	}

	@Test
	public void lowBatteryIsSpokenUnlessTurnedOff() {
		broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		// The alert picks one of two phrases, so membership is checked rather than equality; with
		// BATTERYALERT_MODE false the same broadcast starts no speech.
		List<String> alerts = Arrays.asList("You are now running on emergency back up power.", "Alert, you battery appears to be low.");
		assertTrue(alerts.contains(lastService().getStringExtra("SPEECH_TEXT")));
		prefs.edit().putBoolean("BATTERYALERT_MODE", false).commit();
		broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		assertNull(lastService());
	}

	@Test
	public void incomingSmsIsReadWithTheContactNameOnlyInReadAlertMode() {
		// Contacts come from PhoneData, which answers a lookup by the sender's number with a
		// display name.
		Robolectric.setupContentProvider(ReplyCodesTest.PhoneData.class, "com.android.contacts");
		// The pdus extra holds raw PDU byte arrays, produced here from the hex text by hex.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {hex(PDU)});
		broadcast(sms);
		// READALERT_MODE is not set yet, so the first SMS is not read aloud.
		assertNull(lastService());
		prefs.edit().putBoolean("READALERT_MODE", true).commit();
		broadcast(sms);
		// Spoken form: the fixed prefix, the sender's name, a space and colon, then the body.
		assertEquals("Incoming SMS from Pepper :How are you?", lastService().getStringExtra("SPEECH_TEXT"));
	}

	/**
	 * Turns each pair of hex digits into one byte: "0C" gives 12, and "F0" parses to 240, which
	 * the cast wraps to -16; an odd trailing digit is dropped because the length is halved with
	 * integer division.
	 */
	static byte[] hex(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	@Test
	public void speechWidgetOpensTheMainScreenListening() {
		AppWidgetManager widgets = AppWidgetManager.getInstance(context);
		// Creating the widget runs the provider, which wires the button; clicking it opens the
		// main screen with ACTION_SEARCH_LONG_PRESS, and that launch makes the activity start the
		// recognizer at once.
		int widget = shadowOf(widgets).createWidget(DorvenoSpeechWidgetProvider.class, R.layout.speech_widget_layout);
		shadowOf(widgets).getViewFor(widget).findViewById(R.id.widgetSpeechBtn).performClick();
		Intent opened = shadowOf(context).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH_LONG_PRESS, opened.getAction());
		DorvenoMark2Activity activity = startMain(opened);
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void speechServiceSpeaksOnTheRingStreamWhenAsked() {
		// The stream type arrives as the string "2" and must reach the engine as the int 2 under
		// KEY_PARAM_STREAM.
		Intent speak = new Intent(context, TTS.class).putExtra("SPEECH_TEXT", "Good morning").putExtra("streamType", "2");
		ServiceController<TTS> service = Robolectric.buildService(TTS.class, speak).create().startCommand(0, 1);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// a second request while the first is under way: the first engine is let go
		service.withIntent(new Intent(context, TTS.class).putExtra("SPEECH_TEXT", "Hello")).startCommand(0, 2);
		assertTrue(shadowOf(tts).isShutdown());
		// Sending the first request again makes a new engine; the shadow never calls onInit
		// itself, so SUCCESS is fired by hand to let it speak.
		service.withIntent(speak).startCommand(0, 3);
		tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("Good morning", shadowOf(tts).getLastSpokenText());
		assertEquals(2, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
		// once spoken, the service stops
		idle();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	/** The phone's geocoder, which knows one address. */
	@Implements(Geocoder.class)
	public static class ShadowLondonGeocoder {
		/**
		 * Returns the same single address whatever coordinates or result limit are asked for.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.UK);
			address.setAddressLine(0, "10 Downing Street");
			address.setAddressLine(1, "London");
			address.setPostalCode("SW1A 2AA");
			return Arrays.asList(address);
		}
	}

	@Test
	@Config(shadows = ShadowLondonGeocoder.class)
	public void locationIsGeocodedAndSentWithQueries() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.5034);
		here.setLongitude(-0.1276);
		// This GPS last known location is what the location service reads when it is started
		// below, before any query is typed.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		DorvenoMark2Activity activity = startMain();
		Robolectric.buildService(DorvenoLocationService.class).create().startCommand(0, 1);
		idle();
		type(activity, "Where am I?");
		// The loc parameter is each address line followed by ", ", trailing separator included;
		// the postal code travels separately as postcode.
		assertEquals("10 Downing Street, London, ", server.lastParam("loc"));

		// A query sent straight through DorvenoCommunication shows its answer as an upper-cased
		// toast, and a blank answer gives a message worded differently from the main screen's.
		new DorvenoCommunication(context).sendQuery("Where am I?", false, DorvenoConstants.TYPED);
		idle();
		assertEquals("SW1A 2AA", server.lastParam("postcode"));
		assertEquals("WHERE AM I?", ShadowToast.getTextOfLatestToast());
		server.blank = true;
		new DorvenoCommunication(context).sendQuery("Where am I?", false, DorvenoConstants.TYPED);
		idle();
		assertEquals("We are experiencing problems.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scheduledCommandWithoutAutoRunIsNotifiedAndACallSilencesIt() throws Exception {
		prefs.edit().putBoolean("AUTORUN_MODE", false).commit();
		// storeReminder returns the alert id, which is also the notification id looked up below.
		int alertId = new RemindersData(context).storeReminder("s2", new JSONObject().put("item", "*dorveno*news")
				.put("excuse", "").put("time", 1900000000000L).put("scheduled_cmd", true));
		// During an off-hook call the alarm still posts the notification, with the command prefix
		// rendered as DORVENO task, but starts no activity, no speech and no vibration.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		broadcast(new Intent(context, DorvenoAlarmReceiver.class).putExtra("NOTIFICATION_TITLE", "Dorveno reminder")
				.putExtra("NOTIFICATION_MSG", "*dorveno*news").putExtra("NOTIFICATION_SPOKEN_MSG", "").putExtra("NOTIFICATION_ID", "s2"));
		assertEquals("Dorveno alert: DORVENO task: news", shadowOf(notifications()).getNotification(alertId).tickerText.toString());
		assertNull(shadowOf(context).getNextStartedActivity());
		assertNull(lastService());
		assertEquals(0, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void remindersAreSortedDoneOnesSkippedAndChangesSaved() throws Exception {
		RemindersData data = new RemindersData(context);
		// Times are stored out of order; "done" is then marked done, and "cmd" is a scheduled
		// command.
		data.storeReminder("late", new JSONObject().put("item", "late").put("time", 3000));
		data.storeReminder("early", new JSONObject().put("item", "early").put("time", 1000));
		data.storeReminder("done", new JSONObject().put("item", "done").put("time", 2000));
		data.storeReminder("cmd", new JSONObject().put("item", "*dorveno*x").put("time", 4000).put("scheduled_cmd", true));
		data.doneReminder("done");
		List<JSONObject> sorted = new RemindersData(context).getSortedReminders();
		// Sorted by time with the done reminder left out: early at 1000, late at 3000, the command
		// at 4000.
		assertEquals("early late *dorveno*x", sorted.get(0).getString("item") + " " + sorted.get(1).getString("item") + " " + sorted.get(2).getString("item"));
		assertEquals(3, sorted.size());

		// Storing under an existing id replaces that reminder, here moving late from 3000 to 500.
		data.storeReminder("late", new JSONObject().put("item", "late").put("time", 500));
		assertEquals(500, new RemindersData(context).getReminder("late").getLong("time"));
		// Sync success on a reminder marked done removes it entirely.
		data.onSyncSuccessful("done");
		assertNull(new RemindersData(context).getReminder("done"));
		// Deleting all reminders leaves the scheduled command in place, so only "cmd" remains.
		data.deleteAllReminders();
		assertEquals("[\"cmd\"]", new RemindersData(context).getReminders().names().toString());
	}
}
