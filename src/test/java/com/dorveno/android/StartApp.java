/*
 * Runs the launch path as one Robolectric test in which each step takes its object from the step
 * before: the started intent from the account list's shadow, then the newest dialog shown.
 */
package com.dorveno.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as Android does, for a person to try (see the README): the launcher opens the
 * account list, a click on the stand-in account opens the main screen, the privacy policy is
 * accepted and a typed query goes to the stand-in server. Prints the screen's text.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, AccountList.class);
		AccountList accounts = Robolectric.buildActivity(AccountList.class, launcher).setup().get();
		// Clicks the first row (position 0, id 0) without passing a row view.
		accounts.getListView().performItemClick(null, 0, 0);
		DorvenoMark2Activity main = startMain(shadowOf(accounts).getNextStartedActivity());
		// getLatestAlertDialog returns the most recently shown dialog, so this read must come
		// right after startMain.
		AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("==== " + shadowOf(privacy).getTitle() + ":\n" + shadowOf(privacy).getMessage() + "==== Accept");
		privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Setting -Dquery replaces the default question.
		type(main, System.getProperty("query", "Who is Tony Stark?"));
		System.out.println("==== The main screen:\n" + shown(main) + "====");
	}
}
