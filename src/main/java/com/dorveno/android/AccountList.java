/*
 * Shows the device's Google accounts in a single-choice list and keeps the chosen row's index
 * under the "accountIndex" preference. On a later onCreate, the stored index is looked up in the
 * freshly fetched account array, and that account goes straight to DorvenoMark2Activity as the
 * "account" extra. onResume finishes this activity whenever the key exists, so the activity leaves
 * the back stack once a choice is stored.
 */
package com.dorveno.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lets the user pick a Google account once. The chosen list position is saved, and later launches
 * go straight to DorvenoMark2Activity with that account.
 */
public class AccountList extends ListActivity {
	protected Account[] mAccounts;
	protected AccountManager accountManager;
	protected Intent intent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.accountManager = AccountManager.get(this.getApplicationContext());
    	this.mAccounts = accountManager.getAccountsByType("com.google");
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// a saved position past the accounts (one was removed since) is picked again
    	if (prefs.getInt("accountIndex", 0) >= this.mAccounts.length) prefs.edit().remove("accountIndex").commit();
    	
    	if (!prefs.contains("accountIndex")) {
    		// Rows are built in the same order as mAccounts, so a clicked position indexes the
    		// matching Account in onListItemClick.
    		String[] mAccountNames = new String[this.mAccounts.length];
    		for (int i = 0; i < this.mAccounts.length; i++) {
    			mAccountNames[i] = this.mAccounts[i].name;
    		}
    		
    		ArrayAdapter<String> adapter =
    			new ArrayAdapter<String>(
    					AccountList.this, android.R.layout.simple_list_item_single_choice, mAccountNames);
    		
    		this.setListAdapter(adapter);
    	}
    	else {
    		this.startApp(this.mAccounts[prefs.getInt("accountIndex", 0)]);
    	}
	}
	
	 @Override
	 public void onResume() {
		 super.onResume();
		 
		 if (PreferenceManager.getDefaultSharedPreferences(this).contains("accountIndex")) this.finish();
	 }
	
	// When user clicks a list item
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Account account = this.mAccounts[position];
		// The index is committed before startApp so that onResume sees the key when this activity
		// comes back, and finishes it.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("accountIndex", position).commit();
		this.startApp(account);
	}

	protected void startApp(Account account) {
		Intent intent = new Intent(this, DorvenoMark2Activity.class);
		intent.putExtra("account", account);
		this.startActivity(intent);
	}
}
