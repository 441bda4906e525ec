/*
 * Shows a reminder's title and message from the intent extras in a dialog. Done marks the reminder
 * done through RemindersData, using its NOTIFICATION_ID, and closes the activity. Cancelling
 * closes it without marking anything.
 */
package com.dorveno.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dorveno.android.beans.RemindersData;

/**
 * Opened from a reminder's notification: shows the reminder, and Done marks it done.
 */
public class DorvenoReminderActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// showDialog calls onCreateDialog below with this id.
		showDialog(DorvenoConstants.DIALOG_REMINDER);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Bundle extras = getIntent().getExtras();
		return new AlertDialog.Builder(this)
			.setTitle(extras.getString(DorvenoConstants.NOTIFICATION_TITLE))
			.setMessage(extras.getString(DorvenoConstants.NOTIFICATION_MSG))
			.setPositiveButton("Done", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The id comes from the same extras that scheduleAlarm filled.
					new RemindersData(getApplicationContext()).doneReminder(extras.getString(DorvenoConstants.NOTIFICATION_ID));
					finish();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Back or an outside tap finishes without calling doneReminder.
					finish();
				}
			})
			.create();
	}
}
