/*
 * Holds shared constants: preference and extra keys, the input-method values sent to the server,
 * integer codes for alarms, dialogs and menu items, and named colour values.
 */
package com.dorveno.android;

public class DorvenoConstants {
	
	public static final String CLIENT = "client";

	/**
	 * GetCookieTask looks for a login cookie with this name and saves its value under this key,
	 * with the cookie's domain under "cookieDomain".
	 */
	public static final String COOKIE_KEY_CODE = "SACSID";
	
	/**
	 * sendToDorveno reads this preference on every send and passes it as the hk query parameter.
	 */
	public static final String HASH_KEY = "HASH_KEY";
	public static final String REM_KEY = "REM_KEY";
	public static final String ALERT_IDS = "ALERT_IDS";
	
	public static final String REMINDERS = "REMINDERS";
	
	public static final int ALARM = 0;
	
	public static final String WAKE_UP_NOTIFICATION = "WAKE_UP_NOTIFICATION";
	
	//notification params
	public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
	public static final String NOTIFICATION_MSG = "NOTIFICATION_MSG";
	public static final String NOTIFICATION_SPOKEN_MSG = "NOTIFICATION_SPOKEN_MSG";
	public static final String NOTIFICATION_SCH_CMD = "NOTIFICATION_SCH_CMD";
	public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
	
	public static final String ALARM_CALL = "ALARM_CALL";
	public static final String ALARM_TIME = "ALARM_TIME";
	
	public static final String ISPEECH_MODE = "ISPEECH_MODE";
	
	//input method values
	public static final String SPOKEN = "spoken";
	/**
	 * These values go out as the inputmethod parameter; GetCookieTask always resends a query as
	 * TYPED.
	 */
	public static final String TYPED = "typed";
	
	public static final String CONVO_MODE = "CONVO_MODE";
	
	//***************gcm stuff***************
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; //Google API Console project number
	public static final String REGISTER_COMPLETE = "REGISTER_COMPLETE";
	public static final String AUTORUN_MODE = "AUTORUN_MODE";
	public static final String MEDIA_MODE = "MEDIA_MODE";
	public static final String SPEAK_REM_MODE = "SPEAK_REM_MODE";
	
	/**
	 * COPY_ID and COLOR_ID must stay distinct from each other; ALARM and DIALOG_REMINDER also use
	 * 0.
	 */
	public static final int COPY_ID = 0, COLOR_ID = 1;
	public static final String USER_COLOR = "USER_COLOR";
	public static final String BOT_COLOR = "BOT_COLOR";
	public static final int GREEN_GRADIENT = 0x902C9B1B;
	public static final int RED_GRADIENT = 0x90AA0000;
	public static final int BLUE_GRADIENT = 0xAF3C77A4;
	public static final int PURPLE_GRADIENT = 0x90901B9B;
	public static final int YELLOW_GRADIENT = 0x909B901B;
	public static final int WHITE_GRADIENT = 0x90FFFFFF;
	public static final int DARK_GRADIENT = 0x90474448;
	
	public static final int DIALOG_REMINDER = 0;
	public static final int NEW_FEATURES = 10;
	
	public static final int PRIVACY = 11;
	public static final String PRIVACY_READ = "PRIVACY_READ";
	
	public static final String OMNI_MODE = "OMNI_MODE";
	
	//DEV/TEST only
	public static final String TEST_BRAIN = "TEST_BRAIN";
	
	// mode preference keys

	public static final String READALERT_MODE = "READALERT_MODE";
	public static final String BATTERYALERT_MODE = "BATTERYALERT_MODE";
	public static final String VIBRATE_MODE = "VIBRATE_MODE";
	public static final String SENDBTN_MODE = "SENDBTN_MODE";
	public static final String SPEECH_MODE = "SPEECH_MODE";
	public static final String SPEECH_TEXT = "SPEECH_TEXT";
	
}
