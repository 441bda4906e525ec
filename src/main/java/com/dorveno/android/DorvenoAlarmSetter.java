/*
 * Restores reminder alarms on broadcast: onReceive walks every reminder stored in RemindersData
 * and re-arms it through DorvenoFunction.setAlarm with its item, excuse and time in seconds.
 * changeDatabases instead reads every DorvenoDBAdapter entry and sends them all in one batched
 * action string through DorvenoCommunication. It opens the adapter before reading and closes it
 * after.
 */
package com.dorveno.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorveno.android.beans.DorvenoEvent;
import com.dorveno.android.beans.RemindersData;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DorvenoAlarmSetter extends BroadcastReceiver {

	void changeDatabases(Context context) {
		DorvenoFunction dorvenoFunction = new DorvenoFunction();
		dorvenoFunction.context = context;
		String action = "";
		
		String responseMode = DorvenoConstants.TYPED;
		DorvenoCommunication dorvenoCommunication = new DorvenoCommunication(context);
		
		// RELOADING OLD REMINDERS
		
        DorvenoDBAdapter remdb = new DorvenoDBAdapter(context);
     	remdb.open();
     	ArrayList<DorvenoEvent> ces = remdb.getAllEntries();
     	for (DorvenoEvent ce : ces) {
     		// Names are stored as item|excuse; the pipe is escaped because split takes a regex,
     		// and only the item part goes into the action.
     		String namePart = ce.getName().split("\\|")[0];
     		String excusePart = "";
     		try {
     			excusePart = ce.getName().split("\\|")[1];
     		} catch (ArrayIndexOutOfBoundsException ae) {
     			// name has no excuse part
     		}
     		long newTime = (ce.getTime()/1000);
     		// Each entry adds one {k_addToReminderDb,,id,,name,,seconds} group, so an entry at
     		// 1500000 ms is sent as 1500.
     		action += "{k_addToReminderDb,,"+ce.getId()+",,"+namePart+",,"+newTime+"}";
     		
     	}
     	remdb.close();
		
     	if (!action.equals("")) {
     		boolean display = false;
     		dorvenoCommunication.sendAction(action, display, responseMode);
     	}
	}
	
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		DorvenoFunction dorvenoFunction = new DorvenoFunction();
		dorvenoFunction.context = context;
		
		RemindersData remindersData = new RemindersData(context);
		
		// This is where you restore your alarms.
		JSONObject reminders = remindersData.getReminders();
		Iterator<String> iter = reminders.keys();
		while (iter.hasNext()) {
			final String id = iter.next();
			JSONObject reminder = remindersData.getReminder(id);
			
			try {
				String spokenMsg = reminder.getString("item");
				String msg = reminder.getString("excuse");
				long time = reminder.getLong("time");
				
				// Stored times are in milliseconds, so they are passed as seconds. A reminder
				// missing any of the three keys is logged and skipped while the loop goes on.
				dorvenoFunction.setAlarm(spokenMsg, Long.toString(time/1000), id, msg);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

}
