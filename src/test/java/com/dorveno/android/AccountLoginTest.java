package com.dorveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountLoginTest extends AppTestBase {

	AccountList launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, AccountList.class);
		return Robolectric.buildActivity(AccountList.class, launcher).setup().get();
	}

	boolean loggedOnWith(String token) {
		for (String request : server.requests) {
			if (request.startsWith("/_ah/login") && request.endsWith("auth=" + token)) return true;
		}
		return false;
	}

	@Test
	public void firstLaunchListsAccountsAndThePickedOneLogsOn() {
		Account pepper = new Account("pepper@example.com", "com.google");
		shadowOf(AccountManager.get(context)).addAccount(pepper);
		AccountManager.get(context).setAuthToken(pepper, "ah", "token-2");
		AccountList list = launch();
		assertFalse(list.isFinishing());
		assertEquals("pepper@example.com", list.getListAdapter().getItem(1));
		list.getListView().performItemClick(null, 1, 1);
		Intent main = shadowOf(list).getNextStartedActivity();
		assertEquals(pepper, main.getParcelableExtra("account"));
		type(startMain(main), "hello");
		assertTrue(loggedOnWith("token-2"));
		assertEquals("hello", server.lastParam("input"));

		AccountList later = launch();
		assertTrue(later.isFinishing());
		assertEquals(DorvenoMark2Activity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRedirectLogsOnAndResendsAndTheCookieIsKeptAcrossRestarts() {
		DorvenoMark2Activity activity = startMain();
		assertTrue(loggedOnWith("token-1"));
		assertTrue(shown(activity).contains("\nHAJIME HELLO\n"));
		assertNotNull(prefs.getString("SACSID", null));

		server.requests.clear();
		DorvenoMark2Activity restarted = startMain();
		type(restarted, "hello");
		assertFalse(loggedOnWith("token-1"));
		assertTrue(shown(restarted).endsWith("HELLO\n"));
	}
}
