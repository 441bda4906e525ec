/*
 * Keeps reminders as one JSON object keyed by reminder id and saves it as a string in the default
 * shared preferences. A list of integer alert ids is saved separately as indexed keys. The Context
 * constructor loads both; the String constructor only parses JSON and leaves context and the alert
 * list unset. Methods that persist data or use the notification manager therefore need the Context
 * constructor. Changes set a synced flag and write the whole object back. Entries flagged deleted
 * are hidden from getSortedReminders and getReminders but still appear in getAllReminders.
 */
package com.dorveno.android.beans;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorveno.android.DorvenoConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemindersData {
	
	String remindersStr;
	JSONObject reminders;
	Context context;
	List<Integer> alertIds;
	
	public RemindersData(String rems){
		remindersStr = rems;
		try {
			reminders = new JSONObject(remindersStr);
		} catch (JSONException e) {		
			e.printStackTrace();
		}
	}
	
	public RemindersData(Context context){
		this.context = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The "{}" default makes a first run parse to an empty object instead of failing.
		remindersStr  = prefs.getString(DorvenoConstants.REMINDERS,"{}");
		alertIds = new ArrayList<Integer>();
		loadAlerts();
		try {
			reminders = new JSONObject(remindersStr );
		} catch (JSONException e) {		
			e.printStackTrace();
		}
	}
	
	private void loadAlerts(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Alert ids are stored as "alerts_size" plus "alerts_0" up to "alerts_(size-1)"; a missing
		// index reads as -1.
		int size = prefs.getInt("alerts_size", 0);
		for (int i = 0; i < size; i++) {
			alertIds.add(prefs.getInt("alerts_" + i, -1));
		}

	}

	private void saveAlerts(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("alerts_size", alertIds.size());
		for (Integer alertId: alertIds) {
			editor.putInt("alerts_" + alertIds.indexOf(alertId), alertId);
		}
		editor.commit();
	}
	
	/**
	 * Returns the reminders not flagged deleted, in ascending order of their "time" value. A
	 * missing "deleted" flag counts as not deleted.
	 */
	public List<JSONObject> getSortedReminders(){
		Iterator<String> it = reminders.keys();
	    List<JSONObject> orderedRems = new ArrayList<JSONObject>();
	    while(it.hasNext()){
	    	String remkey = it.next();
	    	JSONObject rem = this.getReminder(remkey);
	    	 try {
				if(rem.getBoolean("deleted")) continue;
			} catch (JSONException e) { }
	    	orderedRems.add(rem);
	    }
	    
        // Example: times 300, 100 and 200 come out as 100, 200, 300. A pair where either side
        // lacks "time" compares as equal and keeps its relative place.
        Collections.sort(orderedRems, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
				try {
					Long lhsL = new Long(lhs.getLong("time"));
					Long rhsL = new Long(rhs.getLong("time"));
					return lhsL.compareTo(rhsL);
				} catch (JSONException e) {
					e.printStackTrace();
					return 0;
				}
            }
        });
		return orderedRems;
	}

	public JSONObject getReminders(){
		Iterator<String> it = reminders.keys();
	    JSONObject resultingRems = new JSONObject();
	    while(it.hasNext()){
	    	String remkey = it.next();
	    	JSONObject rem = this.getReminder(remkey);
	    	 try {
				if(rem.getBoolean("deleted")) continue;
			} catch (JSONException e) { }
	    	 try {
				resultingRems.put(remkey, rem);
			} catch (JSONException e) {				
				e.printStackTrace();
			}
	    }
		return resultingRems;
	}
	
	public JSONObject getAllReminders(){

		return reminders;
	}
	
	private void saveReminders(){
		try {
			// Pretty-prints with an indent of three spaces; the whole object is rewritten on every
			// change.
			remindersStr = reminders.toString(3);
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(DorvenoConstants.REMINDERS, remindersStr);
	        editor.commit();
		} catch (JSONException e) {			
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws random ints until one is not already in alertIds, so the new id is unique among the
	 * known alert ids. Each attempt sleeps 10 ms on the calling thread.
	 */
	private int generateId() {
	    int tagid;
	    do {
	    	tagid = new Random().nextInt();	    	
	    	try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    } while (alertIds.contains(tagid));
	    return tagid;
	}
	
	/**
	 * Returns the reminder's alert id. A new id gets a fresh alert id and is stored whole. An
	 * existing id keeps its alert id and only takes the new time and synced=true. The result is -1
	 * when a JSON error stops it before an id is set. The alert list is saved in every case.
	 */
	public int storeReminder(String rem_id, JSONObject rem){
		JSONObject existingRem;
		int alertId = -1;
		try{	
			existingRem = this.getReminder(rem_id);

			if(existingRem == null){
				// new entry: give it a fresh alert id
				rem.put("synced", true);
				alertId = generateId();
				alertIds.add(alertId);
				rem.put("alertId", alertId);
				reminders.put(rem_id, rem);
				this.saveReminders();
			} else {
				//does exist, trying to sync new changes
				//marking it as synced, updating time
				existingRem.put("synced", true);
				existingRem.put("time", rem.getLong("time"));
				alertId = existingRem.getInt("alertId");
				this.saveReminders();
			}
		} catch (JSONException e) {		
			e.printStackTrace();
		} catch (Throwable e) {
		} finally{
	        this.saveAlerts();
		}
		return alertId;
	}
	
	/**
	 * Returns null when the key is absent or its value is not a JSON object. Callers that
	 * dereference the result without a check throw in that case.
	 */
	public JSONObject getReminder(String remkey){
		
		JSONObject object = null;
		try {
			object = reminders.getJSONObject(remkey);
		} catch (JSONException e) {			
		}
		return object;
	}
	
	/**
	 * Cancels the notification whose id equals the reminder's alertId, then removes the key
	 * entirely. The deleted and synced flags are set on the object just before it is dropped from
	 * storage.
	 */
	public void deleteReminder(String remkey){
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		JSONObject rem = this.getReminder(remkey);
		try {
			notificationManager.cancel(rem.getInt("alertId"));
			rem.put("deleted", true);
			rem.put("synced", true);
			reminders.remove(remkey);
			this.saveReminders();
		} catch (JSONException e) {			
			e.printStackTrace();
		}
	}

    /**
     * Unlike deleteReminder, the entry is kept with deleted=true and synced=false. It stays hidden
     * from readers until onSyncSuccessful removes it.
     */
    public void doneReminder(String remkey){
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        JSONObject rem = this.getReminder(remkey);
        try {
            notificationManager.cancel(rem.getInt("alertId"));
            rem.put("deleted", true);
            rem.put("synced", false);
            this.saveReminders();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Scheduled commands are skipped, so only plain reminders are deleted. When there are no keys,
	 * names() returns null and the method returns at once.
	 */
	public void deleteAllReminders(){
		JSONArray keys = reminders.names();
		// names() is null when there are no reminders
		if (keys == null) return;
		for (int i = 0; i < keys.length (); ++i) {
			try {
				if(!this.isScheduledCommand(keys.getString(i))) {
					this.deleteReminder(keys.getString(i));
				}
			} catch (JSONException e) {				
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Adds a default "excuse" prefix only when none exists, then stores the new time and marks the
	 * reminder as unsynced.
	 */
	public void updateReminder(String remkey, long newtime){
		JSONObject rem = this.getReminder(remkey);
		try {
			if(!rem.has("excuse")){
				rem.put("excuse", "Excuse me. ");
			} 
			rem.put("synced", false);
			rem.put("time", newtime);
			this.saveReminders();
		} catch (JSONException e) {	
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks the reminder synced and removes it if it is flagged deleted. When "deleted" is
	 * missing, getBoolean throws, so the entry is kept. The object is saved in every case.
	 */
	public void onSyncSuccessful(String remkey){
		JSONObject rem = this.getReminder(remkey);
		try {
			rem.put("synced", true);
			if(rem.getBoolean("deleted")) reminders.remove(remkey);
		} catch (JSONException e) {					
		} finally{
			this.saveReminders();
		}
	}
	
	/**
	 * Returns false when the reminder has no "scheduled_cmd" flag or the flag is not a boolean.
	 */
	public boolean isScheduledCommand(String remkey){
		JSONObject reminder = this.getReminder(remkey);
		try{
			return reminder.getBoolean("scheduled_cmd");
		} catch (JSONException e){
			return false;
		}
	}

}
