// A stand-in for Google's GCM client library class com.google.android.gcm.GCMRegistrar, not the real
// thing: it talks to no push service. register() makes up a registration id of its own and keeps it
// in the app's SharedPreferences file "com.google.android.gcm" under key "regId".
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Nothing to check for the stand-in; it returns. */
	public static void checkDevice(Context context) {
	}

	/** The kept registration id, or "" until registered. */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/** Makes a registration id of its own and keeps it (the sender ids are not used). */
	public static void register(Context context, String... senderIds) {
		String regId = "stand-in-" + UUID.randomUUID();
		// The id is stored at once, unlike the real library, where register only sends a request
		// and the id arrives later through the app's GCM intent service.
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	/** True when a registration id is kept. */
	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
