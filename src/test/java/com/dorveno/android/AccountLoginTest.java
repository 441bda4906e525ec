/*
 * Checks logging on to the server. An account picked in AccountList is remembered, so later
 * launches skip the list, until that account is removed. The first query of a session logs on with
 * the account's token, and the stored cookie spares later sessions that step. A failed log-on is
 * not retried in an endless loop.
 */
package com.dorveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class AccountLoginTest extends AppTestBase {

	AccountList launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, AccountList.class);
		// setup runs the activity through create, start and resume, so the list or the finishing
		// decision is already in place.
		return Robolectric.buildActivity(AccountList.class, launcher).setup().get();
	}

	boolean loggedOnWith(String token) {
		for (String request : server.requests) {
			// A log-on request is the login path whose query ends with the token, so the check
			// tells which token was sent.
			if (request.startsWith("/_ah/login") && request.endsWith("auth=" + token)) return true;
		}
		return false;
	}

	@Test
	public void firstLaunchListsAccountsAndThePickedOneLogsOn() {
		Account pepper = new Account("pepper@example.com", "com.google");
		shadowOf(AccountManager.get(context)).addAccount(pepper);
		// The "ah" token type is the one the app requests, so this account logs on with token-2,
		// not the token-1 set up for the other account.
		AccountManager.get(context).setAuthToken(pepper, "ah", "token-2");
		AccountList list = launch();
		assertFalse(list.isFinishing());
		assertEquals("pepper@example.com", list.getListAdapter().getItem(1));
		list.getListView().performItemClick(null, 1, 1);
		Intent main = shadowOf(list).getNextStartedActivity();
		assertEquals(pepper, main.getParcelableExtra("account"));
		type(startMain(main), "hello");
		// Typing a query triggers the log-on, and the query then reaches the server with its input
		// parameter.
		assertTrue(loggedOnWith("token-2"));
		assertEquals("hello", server.lastParam("input"));

		AccountList later = launch();
		// With an account remembered, AccountList finishes at once and starts the main screen.
		assertTrue(later.isFinishing());
		assertEquals(DorvenoMark2Activity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());

		// the picked account is removed: the list is shown again
		AccountManager.get(context).removeAccountExplicitly(pepper);
		AccountList again = launch();
		assertFalse(again.isFinishing());
		// Only the account added in setup remains in the list.
		assertEquals(1, again.getListAdapter().getCount());
	}

	@Test
	public void aRedirectLogsOnAndResendsAndTheCookieIsKeptAcrossRestarts() {
		DorvenoMark2Activity activity = startMain();
		assertTrue(loggedOnWith("token-1"));
		assertTrue(shown(activity).contains("\nHAJIME HELLO\n"));
		// The session cookie is saved in prefs, which is what lets a restarted activity skip
		// logging on.
		assertNotNull(prefs.getString("SACSID", null));

		server.requests.clear();
		DorvenoMark2Activity restarted = startMain();
		type(restarted, "hello");
		// Requests were cleared before the restart, so any log-on seen here would be a new one.
		assertFalse(loggedOnWith("token-1"));
		assertTrue(shown(restarted).endsWith("HELLO\n"));
	}

	/** Runs the main looper's tasks, 200 at the most: false when they go on without end. */
	static boolean settles() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// A task may post another, so the limit of 200 makes an endless chain end in a failed
		// check rather than a hung test.
		for (int i = 0; i < 200 && !looper.isIdle(); i++) looper.runOneTask();
		return looper.isIdle();
	}

	@Test
	public void aFailedLogOnIsNotTriedAgainWithoutEnd() {
		DorvenoMark2Activity activity = startMain();
		// With the cookie store cleared, the next query has to log on again.
		activity.http_client.getCookieStore().clear();
		// the stand-in sets no cookie for an empty token
		AccountManager.get(context).setAuthToken(ACCOUNT, "ah", "");
		server.requests.clear();
		EditText query = (EditText) activity.findViewById(R.id.query);
		query.setText("hello");
		query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// A second query also arrives through a DorvenoCommunication built apart from the
		// activity, to check that this path also stops after one try.
		new DorvenoCommunication(context).sendQuery("hello", false, DorvenoConstants.TYPED);
		assertTrue(settles());
		// each query and each log-on once
		assertEquals(4, server.requests.size());
	}
}
