/*
 * This activity is the chat screen of a voice assistant. It takes a command from speech
 * recognition or the text box and sends it as a GET query to a remote server through one HTTP
 * client that holds the login cookie. It then shows and speaks the one-line JSON reply.
 * Brace-delimited control words in the reply are either replaced with results from DorvenoFunction
 * helpers or queued as device actions that run after the text appears. When the server answers
 * with a 302, the login chain runs: reAuthenticate, then GetAuthTokenCallback, then GetCookieTask.
 * That chain swaps an account token for a cookie and resends the message. onCreate builds the UI,
 * onStart loads preferences and restores the cookie once, and onResume handles the launching
 * intent.
 */
package com.dorveno.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorveno.android.beans.DorvenoUtils;
import com.dorveno.android.beans.RemindersData;
import com.dorveno.android.patches.PatchedTextView;
import com.dorveno.android.receiver.DorvenoGenericReceiver;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the utterance listener so conversation mode can start listening again after speech
 * ends. It also implements the audio focus listener required by the AudioManager API.
 */
public class DorvenoMark2Activity extends Activity implements TextToSpeech.OnUtteranceCompletedListener, 
AudioManager.OnAudioFocusChangeListener {
	
	/**
	 * Preference key that stores the last versionCode seen, as a string. onResume compares it with
	 * the running versionCode so the first-run dialogs appear once per install or upgrade.
	 */
	private static final String DORVENO_VERSION = "DORVENO_VERSION";
	
	/**
	 * Fallback version name, replaced in onCreate from the package info. It is shown in the
	 * welcome text and release notes, and sent as the "v" query parameter.
	 */
	private static String DORVENO_VERSION_NUMBER = "2.65";
	/**
	 * Fallback versionCode, also replaced in onCreate. The stored version defaults to this value
	 * minus one, so a fresh install with no stored key always counts as a new version.
	 */
	private static int DORVENO_ANDROID_VERSION = 46; 
    
    /**
     * Links startActivityForResult in startVoiceRecognitionActivity to the request code check in
     * onActivityResult; both must use the same value.
     */
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
    
    /**
     * Names DorvenoGenericReceiver as the component that gets media-button events while it is
     * registered with the AudioManager.
     */
    private ComponentName mRemoteControlResponder;
    /**
     * Set in onCreate and set again on the wake-up path of onResume. It is used for media-button
     * registration and for scaling the alarm volume.
     */
    public AudioManager am;
	
    // Global 
    TextToSpeech mTts;
    /**
     * Player for the wake-up sound started in onResume. A long press on the speak button stops it
     * if one exists.
     */
    public MediaPlayer mp; 
    @SuppressWarnings("unused")
	PowerManager pm;
    /**
     * Created in onCreate. It holds the mode flags, colors, text output, speech output and device
     * actions that replies trigger, so nearly every method here needs onCreate to have run first.
     */
    DorvenoFunction utilities;
    Handler handler;

    /**
     * The example commands of the last example dialog built. The item click listener indexes into
     * this field, so it must still hold the array that dialog was built from.
     */
    CharSequence []items;
	/**
	 * Handler that handleUIRequest posts toast messages to.
	 */
	private Handler uiHandler;
	
	/**
	 * Gets the local "locationResult" broadcast sent by the location service started in onCreate.
	 * The address it stores is sent as the "loc" parameter with every query.
	 */
	private BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      if(intent.getAction().equals("locationResult")) {
	    	  address = intent.getStringExtra("address");
	    	  // A result with no address extra becomes the text "unknown", so the loc parameter
	    	  // always carries a string.
	    	  if(address == null) {
	    		  address = "unknown";
	    	  }
	      }
	    }
	  };
	
    //cookie store 
	DefaultHttpClient http_client = new DefaultHttpClient();
	
	//geo positioning 
	LocationManager lm;
	/**
	 * Last address received from the location broadcast. It stays empty until the first broadcast
	 * arrives.
	 */
	String address = "";
	/**
	 * Sent as the "postcode" query parameter on every request.
	 */
	String postcode = "";
	/**
	 * Latitude and longitude are added to a query only while this is non-null.
	 */
	Location currLocation;
	/**
	 * Key issued by the server and sent as "hk". getPrefs loads it, the addHK control word sets it
	 * through saveHK, and both login tasks clear it before logging on again.
	 */
	String hashkey = "";
	
	//handler 
	public Handler mHandler = new Handler();
	
	/**
	 * Set true at the end of each onResume. The greeting query on a plain launch is therefore sent
	 * once per activity instance, not on every resume.
	 */
	boolean started = false;
	/**
	 * Set before the app hands off to another app, a call or quitting, so
	 * startVoiceRecognitionActivity returns without opening the recognizer. onStart clears it when
	 * the activity comes back.
	 */
	public boolean leaving = false;
	/**
	 * Set in onCreate and cleared in onStart, so initAuth runs once per creation and not on every
	 * restart.
	 */
	private boolean newCreation = false;
	
    @Override
    public void onDestroy() {
    	// Must unregister the same receiver instance registered in onCreate, through the same
    	// application-context LocalBroadcastManager.
    	LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(mLocationReceiver);
    	super.onDestroy();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// Reads the installed version name and code. If the package cannot be found, the field
    	// defaults stay in place.
    	try {
	    	PackageInfo pInfo = getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
	    	DORVENO_VERSION_NUMBER = pInfo.versionName;
	    	DORVENO_ANDROID_VERSION = pInfo.versionCode;
    	} catch(PackageManager.NameNotFoundException ex) {
    		ex.printStackTrace();
    	}
    	
    	//use the holo theme where the device supports it
    	try {
	    	// Holo exists from API 11. setTheme is called before super.onCreate and setContentView
	    	// so the theme applies to the inflated layout.
	    	if(android.os.Build.VERSION.SDK_INT < 11) {
	    		setTheme(android.R.style.Theme);
	    	} else {
	    		setTheme(android.R.style.Theme_Holo);
	    	}
    	} catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	super.onCreate(savedInstanceState);
    	
    	// The service returns its results through the local broadcast registered just below, so
    	// the receiver must be in place before any address can arrive.
    	Intent locationIntent = new Intent(this.getApplicationContext(), DorvenoLocationService.class);

        this.getApplicationContext().startService(locationIntent);
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mLocationReceiver,
  	          new IntentFilter("locationResult"));
	     
        
        // checkDevice throws on devices without the push service, and the catch then skips
        // registration. An empty registration id means the device is not registered yet. The id
        // itself reaches the server later through registerComplete.
        try {
	        // Make sure the device has the proper dependencies.
	        GCMRegistrar.checkDevice(this);
	        
	        final String regId = GCMRegistrar.getRegistrationId(this);
	        if (regId.equals("")) {
	                // Automatically registers application on startup.
	                GCMRegistrar.register(this, DorvenoConstants.SENDER_ID);
	        } else {
	        	Log.v(DorvenoMark2Activity.class.getName(),"Already registered\n"+regId);
	        }
        } catch(Exception e) {
        	//possibly no google play services, not much we can do
        }


        // These flags let the window wake the screen, stay on, and show over the lock screen. The
        // alarm wake-up path in onResume depends on this.
        setContentView(R.layout.main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | 
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
        		WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        		WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        utilities = new DorvenoFunction(this);
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
		mRemoteControlResponder = new ComponentName(getPackageName(),
        		DorvenoGenericReceiver.class.getName());
        
        // The speak button is wired up only when some activity can handle the recognize-speech
        // intent. Otherwise it is disabled and a toast explains why.
        Button speakBtn = (Button) findViewById(R.id.speechBtn);
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
        		new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() != 0) {
            speakBtn.setClickable(true);
            speakBtn.setLongClickable(true);
            speakBtn.setOnLongClickListener(new View.OnLongClickListener()  {

				// A long press silences the assistant. It mutes speech, stops the wake-up sound,
				// and marks synthesis muted before stopping it. Returning true stops a normal
				// click from also firing.
				public boolean onLongClick(View v) {
					utilities.muteSpeech();
					if(mp != null) {
						mp.stop();
					}
					//stop text to speech too
					if(utilities.synthesis != null) {
						utilities.setMuted(true);
						utilities.synthesis.stop();
					}
					return true;
				}
            	
            });
            speakBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	// Set as send button
                	if(utilities.SENDBTN_MODE) {
                		   EditText txtbox = (EditText) findViewById(R.id.query);
                		   if (txtbox.getText().toString().trim().equals("")) {
                			   //if blank, the blue button works as normal
                			   startVoiceRecognitionActivity();
                		   }
                		   else {
	                		String msg = txtbox.getText().toString().trim();
		            		sendQuery(msg, true, DorvenoConstants.TYPED);
                		   }
                	}
                	else {
                		startVoiceRecognitionActivity();
                	}
                }

            });
        } else {
            speakBtn.setEnabled(false);
            Toast.makeText(utilities.mainActivity, "You do not have a speech recogonizer on your device.", Toast.LENGTH_LONG).show();
        }
        TextView txtV = (TextView) findViewById(R.id.query);
        txtV.setOnKeyListener(new View.OnKeyListener() {
        	public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
        		// Only the ENTER key-down event sends. It sends the box contents as a typed query
        		// and hides the keyboard, and returning true consumes the event.
        		if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
        			String msg = ((TextView) v).getText() + "";
        			sendQuery(msg, true, DorvenoConstants.TYPED);
        			EditText txtbox = (EditText) findViewById(R.id.query);
        			//hide the keyboard
        		    InputMethodManager imm = (InputMethodManager)getSystemService(
        		      Context.INPUT_METHOD_SERVICE);
        		    imm.hideSoftInputFromWindow(txtbox.getWindowToken(), 0);
        			return true;
        		} else {
        			return false;
        		}
        	}
        });

        // Tells the onStart that follows to run initAuth for this new instance.
        newCreation = true;
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        String version = prefs.getString(DORVENO_VERSION, DORVENO_ANDROID_VERSION - 1 + "");
        
        // Both calls go through the helper, which must already exist, and they run on every
        // creation of the activity.
        utilities.changeDatabases();
        utilities.syncReminders();
       
    }
    
    /**
     * Shows the logo button with a click handler that opens a web page, or sets it GONE so it
     * takes no layout space.
     */
    private void enableISpeechLogo(boolean enable) {
        final Button ispeechBtn = (Button) findViewById(R.id.ispeechlogo);
    	if(enable) {
    		ispeechBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	utilities.openWebsite("http://www.ispeech.org/");
                }

            });
    		ispeechBtn.setVisibility(View.VISIBLE);
    	} else {
    		ispeechBtn.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Sends "REGISTERME" plus the push registration id as a hidden typed query, because display is
     * false. It repeats on every resume until the REGISTER_COMPLETE preference becomes true while
     * the device is registered.
     */
    private void registerComplete() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
    	boolean registerComplete = prefs.getBoolean(DorvenoConstants.REGISTER_COMPLETE, false);
    	if(!registerComplete && GCMRegistrar.isRegistered(getApplicationContext())) {
    		//send registration details
    		System.out.println("Attempting to send registry.");
    		sendQuery("REGISTERME " + GCMRegistrar.getRegistrationId(getApplicationContext()), false, DorvenoConstants.TYPED);
    	}
    }
    
    
    /**
     * Stores the new intent so that onResume, which runs after onNewIntent, handles it in place of
     * the one that created the activity.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
    
    /**
     * Puts the saved login cookie back into the client's cookie store, so requests carry it
     * without a fresh token exchange. It then shows a welcome text with a random tip.
     */
    @SuppressWarnings("deprecation")
	private void initAuth() {
    	
    	System.out.println("initAuth");
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
    	if(prefs.contains(DorvenoConstants.COOKIE_KEY_CODE)) {
    		// The preference was checked with contains just above, so the "null" default is never
    		// used here. The domain comes from the saved cookieDomain, with a fixed fallback host.
    		BasicClientCookie cookie = new BasicClientCookie(DorvenoConstants.COOKIE_KEY_CODE, prefs.getString(DorvenoConstants.COOKIE_KEY_CODE, "null"));
    		cookie.setDomain(prefs.getString("cookieDomain", "assistant-console.example"));
    		cookie.setVersion(0);
    		cookie.setPath("/");
    		http_client.getCookieStore().addCookie(cookie);
    	}
    	
    	String msg = "Dorveno version " + DORVENO_VERSION_NUMBER + ", logging on to my server...\n";
    	
    	//additional tip
    	double rand = new Random().nextDouble();
    	
    	if(rand < 0.2) {
    		//release notes 
    		msg += "\n" + "For latest updates, check our release notes in your menu or ask me what is new.";
    	} else if(rand < 0.4) {
    		msg += "\n" + "For example commands, check the examples menu option.";
    	} else if(rand < 0.6) {
    		msg += "\n" + "If you wish to hear me speak, ensure your phone is not on silent or vibrate.";
    	} else if(rand < 0.8) {
    		msg += "\n" + "To speak, press the circular blue button.\n" +
    				"To type, use the text box below and press enter.";
    	} 	
    	msg += "\n" + "Need help? Join the Dorveno community - <a href='http://community.example/users'>http://community.example/users</a>";
    	msg += "\n" + "\nTo remove ads, get an unlimited daily quota of commands, and a wake up call mode allowing for voice activation, be sure to download the paid version of Dorveno Mark 2!";
    	msg += "\n" + " - <a href='http://community.example/paid'>Click here to download.</a>";
    	utilities.showText(msg);
    }
    @Override
    public void onStart() {
    	super.onStart();
    	getPrefs();
    	leaving = false;
    	if(newCreation) {
    		initAuth();
    		newCreation = false;
    	}
    }
    
	/**
	 * Copies the preferences into the helper's mode fields on every onStart, so changes made in
	 * the preference activity take effect on return.
	 */
	private void getPrefs() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
    	boolean speechMode = prefs.getBoolean(DorvenoConstants.SPEECH_MODE, true);
    	boolean vibrateMode = prefs.getBoolean(DorvenoConstants.VIBRATE_MODE, true);
    	boolean autoRunMode = prefs.getBoolean(DorvenoConstants.AUTORUN_MODE, false);
    	boolean mediaMode = prefs.getBoolean(DorvenoConstants.MEDIA_MODE, false);
    	boolean speakRemMode = prefs.getBoolean(DorvenoConstants.SPEAK_REM_MODE, true);
    	boolean convoMode = prefs.getBoolean(DorvenoConstants.CONVO_MODE, false);
    	boolean readAlertMode = prefs.getBoolean(DorvenoConstants.READALERT_MODE, false);
    	boolean batteryAlertMode = prefs.getBoolean(DorvenoConstants.BATTERYALERT_MODE, true);
    	boolean omniMode = prefs.getBoolean(DorvenoConstants.OMNI_MODE, true);
    	// Colors are stored as hex strings. They are parsed as a long and cast so that opaque
    	// values with the top bit set fit. For example, "ffff0000" is 4294901760 as a long, which
    	// an int parse would reject, and the cast gives -65536, which is opaque red.
    	int userColor = (int) Long.parseLong(prefs.getString(DorvenoConstants.USER_COLOR, Integer.toHexString(DorvenoConstants.RED_GRADIENT)), 16);
    	int botColor = (int) Long.parseLong(prefs.getString(DorvenoConstants.BOT_COLOR, Integer.toHexString(DorvenoConstants.BLUE_GRADIENT)), 16);
    	hashkey = prefs.getString(DorvenoConstants.HASH_KEY, "");
    	boolean sendBtnMode = prefs.getBoolean(DorvenoConstants.SENDBTN_MODE, false);
    	
    	// Always false here. As a result dummySpeak runs after every reply, and
    	// onUtteranceCompleted may restart listening in conversation mode.
    	boolean iSpeechMode = false;
    	
    	utilities.SPEECH_MODE = speechMode;
    	utilities.VIBRATE_MODE = vibrateMode;
    	utilities.AUTORUN_MODE = autoRunMode;
    	utilities.MEDIA_MODE = mediaMode;
    	utilities.SPEAK_REM_MODE = speakRemMode;
    	utilities.CONVO_MODE = convoMode;
    	utilities.ISPEECH_MODE = iSpeechMode;
    	utilities.READALERT_MODE = readAlertMode;
    	utilities.BATTERYALERT_MODE = batteryAlertMode;
    	utilities.OMNI_MODE = omniMode;
    	// Always true, so both sendToDorveno and GetCookieTask prefix the server host with
    	// "3-dot-".
    	utilities.TEST_BRAIN = true;
    	utilities.USER_COLOR = userColor;
    	utilities.BOT_COLOR = botColor;
    	utilities.SENDBTN_MODE = sendBtnMode;
    	
    	//start omni mode if it wasn't already started
    	if(utilities.OMNI_MODE) {
    		DorvenoUtils.startNotification(this.getApplicationContext());
    	} else {
    		DorvenoUtils.stopNotification(this.getApplicationContext());
    	}
    	
    	// With media mode on, the receiver is unregistered here. registerMediaButtonMediaMode in
    	// the following onResume then registers it again. With media mode off, it is registered
    	// here.
    	if(utilities.MEDIA_MODE) {
        	//unhook media key home control 
        	unregisterMediaButton();    		
    	} else {
    		//hook media key into Dorveno
    		registerMediaButton();
    	}
    	
    }

	/**
	 * Picks the account at the saved index among accounts of type "com.google", recording index 0
	 * the first time. It then asks for a token of type "ah". The callback starts with invalidate
	 * true and carries msg so the message is resent after login.
	 */
	protected void reAuthenticate(String msg) {
            AccountManager accountManager = AccountManager.get(this.getApplicationContext());
            Account mAccounts[] = accountManager.getAccountsByType("com.google");
            Account account;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
            if(prefs.contains("accountIndex")) {
            	account = mAccounts[prefs.getInt("accountIndex", 0)];
            } else {
            	account = mAccounts[0];
            	SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("accountIndex", 0);
                edit.commit();
            }
            GetAuthTokenCallback authTokenCallback = new GetAuthTokenCallback(accountManager, account, true, msg);
            accountManager.getAuthToken(account, "ah", false, authTokenCallback, null);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	//first run of this version: show the privacy policy or the release notes
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String version = prefs.getString(DORVENO_VERSION, DORVENO_ANDROID_VERSION - 1 + "");
    	// A mismatch means the first run after an install or upgrade. The privacy dialog comes
    	// first if it has not been accepted, and accepting it shows the release notes. The alarm
    	// setter then runs and the version is saved, so this branch runs once.
    	if(!version.equals(DORVENO_ANDROID_VERSION + "")) {
    		if(!utilities.getPrivacyRead()) {
    			showDialog(DorvenoConstants.PRIVACY);
    		} else {
    			showDialog(DorvenoConstants.NEW_FEATURES);
    		}
    		
    		//set the alarm
    		new DorvenoAlarmSetter().onReceive(this, null);
    		//remember this version
    		SharedPreferences.Editor editor = prefs.edit();
            editor.putString(DORVENO_VERSION, DORVENO_ANDROID_VERSION + "");
            editor.commit(); 
    	} else {
    		if(!utilities.getPrivacyRead()) {
    			showDialog(DorvenoConstants.PRIVACY);
    		}
    	}
    	
    	
    	// Exactly one branch handles the launching intent, checked in order: wake-up notification,
    	// reminder id, intent action, then plain launch.
    	Intent intent = getIntent();
        Bundle bundle = intent == null ? null : intent.getExtras(); 
        String wakeup = bundle == null ? null : bundle.getString(DorvenoConstants.WAKE_UP_NOTIFICATION);
        
        //re-register the media button when media mode is on
        registerMediaButtonMediaMode();
        
        System.out.println("onNewIntent");
        if(wakeup != null) {
	        //only ring once the alarm time has passed
	        long alarmTime = prefs.getLong(DorvenoConstants.ALARM_TIME, 0);
	        // An ALARM_TIME of 0 means no alarm is set. The sound plays only once the stored time
	        // has passed.
	        if(alarmTime != 0 && alarmTime < System.currentTimeMillis()) {
	        	Vibrator vibr = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	        	vibr.vibrate(1000);
	        	//scale the music volume to the alarm volume
	        	am = (AudioManager) getSystemService(AUDIO_SERVICE);
        		int curVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
        		int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        		// Keeps the alarm's relative loudness on the music stream. For example, alarm
        		// volume 5 of 7 with a music maximum of 15 gives round(0.714 × 15) = round(10.71)
        		// = 11.
        		int newVolume = Math.round(((float) curVolume / maxVolume) * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        		am.setStreamVolume(
    			    AudioManager.STREAM_MUSIC,
        			    newVolume,
        			    0);
        		// Forces the ringer to normal mode so the sound and spoken reply can be heard.
        		if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
        			am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        		}
	        	
	        	mp = MediaPlayer.create(this, R.raw.jarvis_weather);
	        	mp.setVolume(1, 1);
	        	mp.start();
	        	// Asks the server for the wake-up reply. The alarm is then deleted so it does not
	        	// ring again on the next resume.
	        	sendQuery("Wake me up", true, DorvenoConstants.TYPED);
	        	
	        	utilities.deleteAlarm();
	        } else if(bundle == null) {
	        	if(!started) sendQuery("hajime hello", false, DorvenoConstants.TYPED);
	        }
	        
		} else if(bundle != null) {
		   	// A notification without a reminder id returns early, which skips clearing the intent,
		   	// registerComplete and setting started. The stored reminder's "item" is sent as a
		   	// typed query and then deleted so it cannot replay.
		   	String id = bundle.getString(DorvenoConstants.REM_KEY);
	       	if(id == null) {
	       		return;
	       	}
	       	
	       	RemindersData scheduledData = new RemindersData(getApplication());
	       	JSONObject obj = scheduledData.getReminder(id);
	       	
	       	//if the reminder has disappeared
	       	String item = "say no command found";
	       	try {
	       		if(obj != null) {
	       			item = obj.getString("item");
	       		}
			} catch (JSONException e) {
				e.printStackTrace();
			}

	       	if(obj != null) {
	       		sendQuery(item, true, DorvenoConstants.TYPED);
	       		scheduledData.deleteReminder("" + id);
	       	}
		} else if(intent != null && intent.getAction() != null) {
			
			if(intent.getAction().equals(Intent.ACTION_SEARCH_LONG_PRESS)) {
				startVoiceRecognitionActivity();
			} else if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
				// Media player mode on to normal Dorveno
				if(utilities.MEDIA_MODE) {
					startVoiceRecognitionActivity();
				}
			} else if(intent.getAction().equals(Intent.ACTION_VOICE_COMMAND)) {
				// Media player mode on to normal Dorveno
				if(utilities.MEDIA_MODE) {
					startVoiceRecognitionActivity();
				}
			} else {
				if(bundle == null) {
			    	if(!started) sendQuery("hajime hello", false, DorvenoConstants.TYPED);
			    }
			}
			
		} else if(bundle == null && !started) 	{
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			sendQuery("hajime hello", false, DorvenoConstants.TYPED);
		} 
		// Clearing the intent stops the next resume from handling it again. onActivityResult later
		// sets the recognizer's result intent; its extras have no reminder id, so that resume
		// takes the early return in the reminder branch. A cancelled result sets null, which sends
		// nothing because started is already true.
		setIntent(null);
    	
    	//send the GCM registration if that has not been done yet
    	registerComplete();
    	
    	started = true;
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dorveno_menu, menu);
        return true;
    }
    
    /**
     * The privacy and release-notes cases build and show their dialog directly and then return
     * super's null. The activity therefore caches nothing for those ids, and each showDialog call
     * shows a fresh dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	switch(id) {
    	case DorvenoConstants.NEW_FEATURES: {
    		//release notes
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("What's new");
    		String updateMsg = "V" + DORVENO_VERSION_NUMBER + "\n";
    		updateMsg += "- GPS battery bug fixes";
    		updateMsg += "\n\n";
    		updateMsg += "- The paid version has been updated to give you more";
    		updateMsg += " control over the read text alert mode. You can ask Dorveno to";
    		updateMsg += " read and reply to texts as they come in by voice.";
    		builder.setMessage(updateMsg);
    		builder.create().show();
    		return super.onCreateDialog(id);
    	}
    	case DorvenoConstants.PRIVACY: {
    		//privacy policy, declining closes the app
    		AlertDialog.Builder privacyBuilder = new AlertDialog.Builder(this);
    		privacyBuilder.setTitle("Privacy Policy");
    		privacyBuilder.setIcon(android.R.drawable.ic_dialog_alert);
    		String msg = "";
    		try {
    			// Reads the policy text line by line from a raw resource. On an IOException the
    			// dialog shows whatever lines were read before it.
    			InputStream inputStream = getApplicationContext().getResources().openRawResource(R.raw.privacy_policy);
    			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
    			String line;
    			while((line = reader.readLine()) != null) {
    				msg += line + "\n";
    			}
    			reader.close();
    		} catch(IOException e) {
    			// show whatever was read
    		}
    		// Accept records that the policy was read and moves on to the release notes. Decline
    		// and back-cancel both finish the activity, so the app cannot be used until the policy
    		// is accepted.
    		privacyBuilder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				utilities.setPrivacyRead();
    				showDialog(DorvenoConstants.NEW_FEATURES);
    			}
    		});
    		privacyBuilder.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				finish();
    			}
    		});
    		privacyBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface dialog) {
    				finish();
    			}
    		});
    		privacyBuilder.setMessage(msg);
    		privacyBuilder.create().show();
    		return super.onCreateDialog(id);
    	}
    	// Each example menu id fills items and breaks out of the switch to the shared list dialog
    	// below. Any other unknown id returns null.
    	case R.id.alarmeg:
    		items = new CharSequence[]{"Set my alarm to 9am", "What time is my alarm", "Cancel my alarm","Set my alarm news feed to sports"};
    		break;
    	case R.id.weathereg:
    		items = new CharSequence[]{"How is the weather outside?", "What is the weather like today?", "Tell me the weather for Thursday",
    				"Is it going to rain tomorrow?", "What is the temperature in fahrenheit?",
    				"Set my temperature units to celsius"};
    		break;
    	case R.id.remindereg:
    		items = new CharSequence[]{"Remind me to do the shopping at 4pm", "Get my reminders", "Delete number 4", 
    				"Reset reminder 3 for 10am", "Remember to get news headlines at 9pm", 
    				"Remind Rhodey to pack my dvd in his bag tomorrow morning"};
    		break;
    	case R.id.locationeg:
    		items = new CharSequence[]{"Find the nearest chinese restaurant", 
    				"Where am I?", "Where is the London Eye?", "Movies nearby",
    				"Movies near London"};
    		break;
    	case R.id.informationeg:
    		items = new CharSequence[]{"Who is Tony Stark?","What is the tallest building in Europe?", 
    				"How old is Stan Lee?",
    				"Define procrastination", "How do I bake a cake?",
    				"Search for the Olympics website", "Google image search Canadian flag"};
    		break;
    	case R.id.traveleg:
    		items = new CharSequence[]{"Journey to London Bridge by car", "Directions to London Bridge", "What is the tube status on the Northern Line", 
    				"When is the next train from London Bridge to Greenwich"};
    		break;
    	case R.id.androideg:
    		items = new CharSequence[]{"Call Joe Bloggs", "Send a text to Joe Bloggs", "Refer to Rhodes as my best friend", 
    				"show me my contact references",
    				"Open application gmail", "Open website facebook", "Turn on my bluetooth", "Wifi on", "Tweet I am Iron Man", 
    				"Facebook status hello facebook friends", "Search Google Play for Angry birds"};
    		break;
    	case R.id.conversationeg:
    		items = new CharSequence[]{"What's your favourite food?", "What's new?", "What can you do?","Tell me a joke", "Tell me something interesting",
    				"Motivate me", "Tell me something about Chuck Norris"};
    		break;
    	case R.id.listmanageeg:
    		items = new CharSequence[]{"What is on my shopping list?", "Add Arrow to my tv shows list", "Put Iron Man 3 on my movies list",
    				"What lists do I have?", "I need to buy bread", "Clear my shopping list"};
    		break;
    	case R.id.newseg:
    		items = new CharSequence[]{"Get the latest news updates", "Technology news", "Any news on football?", 
    				"Set my default country for news to South Africa"};
    		break;
    	case R.id.unitconveg:
    		items = new CharSequence[]{"Convert 50 dollars to pounds", "How many stone in kilograms", "Convert centimetres to inches", 
    				"What is 1pm GMT in Pacific Standard Time?"};
    		break;
    	default:
    		return null;	
    	}
    	// Choosing an example only puts it in the text box, focuses the box and shows the
    	// keyboard. Nothing is sent until the user presses enter or the send button.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	return builder.setItems(items, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int which) {
    	    	TextView txtV = (TextView) findViewById(R.id.query);
 			    txtV.setText(items[which]);
 			    txtV.requestFocus();
 			    InputMethodManager imm = (InputMethodManager)getSystemService(
 	 			      Context.INPUT_METHOD_SERVICE);
 	 			    imm.showSoftInput(txtV, InputMethodManager.SHOW_IMPLICIT);
    	    }
    	}).create();
    		
    }
    
    @SuppressLint("NewApi")
	private void unregisterMediaButton() {
    	  if (android.os.Build.VERSION.SDK_INT > 5) {
        	//unhook media key home control 
        	am.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
          }
    }
    
    @SuppressLint("NewApi")
	private void registerMediaButton() {
    	if (android.os.Build.VERSION.SDK_INT > 5) {
		   //hook media key into Dorveno
     	   am.registerMediaButtonEventReceiver(mRemoteControlResponder);
    	}    	
    }
    
    /**
     * Registers the receiver only in media mode. onResume calls this after getPrefs may have
     * unregistered it.
     */
    @SuppressLint("NewApi")
	private void registerMediaButtonMediaMode() {
    	if (android.os.Build.VERSION.SDK_INT > 5) {
    		if(utilities.MEDIA_MODE) {
    			//hook media key into Dorveno
         	    am.registerMediaButtonEventReceiver(mRemoteControlResponder);
    		}	
    	}
    	
    }
    
   
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.prefs:
        	startActivity(new Intent(this, DorvenoPreferenceActivity.class));
        	break;

        case R.id.alarmeg:
        case R.id.weathereg:
        case R.id.remindereg:
        case R.id.locationeg:
        case R.id.informationeg:
        case R.id.traveleg:
        case R.id.androideg:
        case R.id.conversationeg:
        case R.id.listmanageeg:
        case R.id.newseg:
        case R.id.unitconveg:
        	// Removing the managed dialog first forces onCreateDialog to run again for this id.
        	// Without that, a cached dialog would be reused while items may hold another
        	// category's commands.
        	removeDialog(item.getItemId());
        	showDialog(item.getItemId());
        	return super.onOptionsItemSelected(item);
        	
        case R.id.shareapp:
        	Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        	sharingIntent.setType("text/plain");
        	String sharemsg = "I have a digital butler called Dorveno, which I talk to on my phone. Check it out on Google Play!" +
    	                " http://play.google.com/store/apps/details?id=com.dorveno.android";
        	sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharemsg);
        	startActivity(Intent.createChooser(sharingIntent, "Share me using"));
        	break;
        case R.id.updateapp:
        	utilities.showText("Checking Google Play...");
        	utilities.speakText("CHECKING GOOGLE PLAY.", true);    
        	utilities.openWebsite("http://play.google.com/store/apps/details?id=com.dorveno.android");
        	break;
        case R.id.help:
        	utilities.showText("Opening my tips feed.");
        	utilities.speakText("OPENING MY TIPS FEED.", true);    
        	utilities.openWebsite("http://www.twitter.com/assistanttips");
        	break;
        case R.id.releasenotes:
        	sendQuery("What's new?", true, DorvenoConstants.TYPED);
        	break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Posting the scroll lets the rows just added be laid out first, so the full scroll reaches
     * the real bottom.
     */
    private void scrollToFloor() {
        final ScrollView scroll = ((ScrollView)findViewById(R.id.scrollView1));
        scroll.post(new Runnable() {
            @Override
            public void run() {
            	scroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

    }
    
    /**
     * Keeps the key in memory for the next query's "hk" parameter and also persists it through
     * DorvenoUtils.
     */
    public void saveHK(String key) {
    	hashkey = key;
    	DorvenoUtils.saveHK(key, getApplication());
    }
    
    /**
     * Only a successful result for the voice request code sends anything. It sends the first of up
     * to five recognized phrases, marked SPOKEN. The button image is reset whatever the outcome,
     * and the returned intent replaces the current one for onResume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                    Intent data) {
    	Button speakBtn = (Button) findViewById(R.id.speechBtn);
            if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
                ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                sendQuery(thingsYouSaid.get(0), true, DorvenoConstants.SPOKEN);
            }
            speakBtn.setBackgroundResource(R.drawable.arc_reactor_off);
            setIntent(data);
    }
	
    /**
     * Speech is muted first so the recognizer does not hear the assistant talking. The glowing
     * button image set here is reset in onActivityResult.
     */
    public void startVoiceRecognitionActivity() {
    	utilities.muteSpeech();
    	//make sure the recognizer wont start again if the app is closing
    	if(leaving) return;
    	
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Waiting on your command...");
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        Button speakBtn = (Button) findViewById(R.id.speechBtn);
        speakBtn.setBackgroundResource(R.drawable.arc_reactor_on);
        startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
        
    }
    
    /**
     * Sends the message under the "act" parameter, while sendQuery uses "input". Both share the
     * same request path.
     */
    public void sendAction(String msg, boolean display, String method) {
    	sendToDorveno(msg, display, method, "act");
    }

    public void sendQuery(String msg, boolean display, String method) {
    	sendToDorveno(msg, display, method, "input");
    }
    
    @SuppressLint("NewApi")
	public void sendToDorveno(String msg, boolean display, String method, String type) {
        if (!msg.equals("")) {
                final String url = "https://";
                String prefix="";
                if(utilities.TEST_BRAIN) prefix = "3-dot-";
                
                
                Uri.Builder b = Uri.parse(url + prefix + "assistant-console.example/").buildUpon();

                // A message that starts with '{' always goes in the "act" parameter, whichever
                // type the caller passed.
                if(msg.startsWith("{")) {
    				b.appendQueryParameter("act", msg);
    			} else {
    				b.appendQueryParameter(type, msg);
    			}
                //process timezone 
                Calendar cal;
                // Uses the locale from the system configuration, falling back to the default
                // calendar if reading it throws. Only its time zone is used.
                try {
                	Configuration userConfig = new Configuration();
                    Settings.System.getConfiguration(this.getContentResolver(), userConfig);
                    cal = Calendar.getInstance(userConfig.locale);
                } catch(Exception e) {
                	cal = Calendar.getInstance();
                }
                
                TimeZone tz = cal.getTimeZone();
                // Sends the current offset in seconds, including any daylight saving in effect.
                // For example, UTC+5:30 is 19800000 ms, which is sent as "19800".
                b.appendQueryParameter("tz",tz.getOffset(System.currentTimeMillis())/1000 + "");
                b.appendQueryParameter("loc", address);
                b.appendQueryParameter("postcode", postcode);
                b.appendQueryParameter("l", "u");
                b.appendQueryParameter("inputmethod", method);
                b.appendQueryParameter("v", DORVENO_VERSION_NUMBER);
                //HASHKEY
                b.appendQueryParameter("hk", hashkey);
                if(currLocation != null) {	
                	b.appendQueryParameter("lat", currLocation.getLatitude() + "");
                	b.appendQueryParameter("long", currLocation.getLongitude() + "");
                }
                
                //echo the user's message
                if(display) {
                	final PatchedTextView txt = createTextView(true);
                	GradientDrawable gd = new GradientDrawable(
            	            GradientDrawable.Orientation.RIGHT_LEFT,
            	            new int[] {utilities.USER_COLOR, 0});
            	    gd.setCornerRadius(2f);
            	    txt.setTextColor(Color.WHITE);
            	    txt.setTextColor(Color.YELLOW); 
            	    txt.setGravity(Gravity.RIGHT);
            	    
            	    Typeface tf = Typeface.createFromAsset(getAssets(),"texgyreadventor-regular.otf");
            	    txt.setTypeface(tf);
            	    
                	//show msg in uppercase
            	    txt.append(" " + msg.toUpperCase() + "\n");
                }    
                
                //scroll to the bottom
                scrollToFloor();
                
            	Button speakBtn = (Button) findViewById(R.id.speechBtn); 
            	boolean hasRecognizer = speakBtn.isEnabled();
            	speakBtn.setEnabled(false);
                // The task keeps the message so it can be resent after a re-login triggered by a
                // 302.
                AuthenticatedRequestTask authenticatedReqTask = new AuthenticatedRequestTask(msg);
                authenticatedReqTask.execute(b.build().toString());

            	speakBtn.setEnabled(hasRecognizer);
          }
    }
    
    /**
     * Each call adds a new row to the table holding one text view, weighted 100 of 100 so it fills
     * the row width. Long-pressing the text copies it to the clipboard.
     */
    public PatchedTextView createTextView(final boolean right) {
        final PatchedTextView txt = new PatchedTextView(this);
        
        TableLayout layout = (TableLayout) findViewById(R.id.tableLayout1);
        LinearLayout row = new LinearLayout(this);
        layout.addView(row);
        row.setWeightSum(100);
        txt.setHorizontallyScrolling(false); //gets round overflow
        
        // Every bubble fades in over 800 ms after a 20 ms delay. When right is false, the fade's
        // start also launches a slide in from 20% of the view's own width to the left.
        AlphaAnimation textAnimation = new AlphaAnimation(0.0f,1.0f);
         // delay is in ms!!
        textAnimation.setDuration(800);
        textAnimation.setStartOffset(20);
        textAnimation.setRepeatCount(0);
        if(!right) {
        	textAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					//also slide the text in
			         TranslateAnimation moveAnimation = new TranslateAnimation(
			         Animation.RELATIVE_TO_SELF, -0.2f, Animation.RELATIVE_TO_SELF, 0f,
			         Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
			         moveAnimation.setDuration(800);
			         txt.startAnimation(moveAnimation);
				}
				
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				public void onAnimationEnd(Animation animation) {
				}
        	});
        }
        
        row.addView(txt);
        
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                 0,  LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.weight = 100;
        llp.setMargins(1, 10, 10, 45);  // llp.setMargins(left, top, right, bottom);
        txt.setLayoutParams(llp);
        txt.setPadding(4, 0, 0, 0);

        txt.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
            	ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
            	clipboard.setText(txt.getText());
            	Toast.makeText(utilities.mainActivity, "Text copied", Toast.LENGTH_LONG).show();
            	return true; 
            }
        });
        
        txt.setAnimation(textAnimation);
        
        return txt;
    }
    
    /**
     * Sends a plain GET with the message as the "input" parameter to the given host and port. The
     * returned line is not used by any caller here.
     */
    public void sendMark1Command(String msg, String ip, String port) {
    	//build URI and execute http get 
		Uri.Builder b = Uri.parse("http://"+ ip + ":" + port).buildUpon();
		b.appendQueryParameter("input", msg);
		new Mark1RequestTask().execute(b.build().toString());  
    }
	
	private class Mark1RequestTask extends AsyncTask<Object, Object, String> {
		@Override
        protected String doInBackground(Object... urls) {
            HttpResponse resp = null;
            HttpGet http_get = new HttpGet( (String) urls[0]);
            try {
                    resp = http_client.execute(http_get);
                    //read the resultant http line 
                    if (resp.getStatusLine().getStatusCode() == 200) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
                            return reader.readLine();
                    }
            } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    return null;
            } catch (IOException e) {
                    e.printStackTrace();
                    return null;
            }
            return null; 
	    }
	}
	    
	    // ensure that the message gets to the ui thread 
	  protected void handleUIRequest(String message) {
	        Message msg = uiHandler.obtainMessage(UIHandler.DISPLAY_UI_TOAST);
	        msg.obj = message;
	        uiHandler.sendMessage(msg);
	    }
	  
	  //shows toasts posted from other threads
	  private final class UIHandler extends Handler {
	        public static final int DISPLAY_UI_TOAST = 0;
	        public static final int DISPLAY_UI_DIALOG = 1;

	       public UIHandler(Looper looper) {
	                super(looper);
	        }

	        @Override
	        public void handleMessage(Message msg) {
	                switch (msg.what) {
	                case DISPLAY_UI_TOAST:
	                        Context context = getApplicationContext();
	                        CharSequence text = (String) msg.obj;
	                        int duration = Toast.LENGTH_LONG;

	                        Toast t = Toast.makeText(context, text, duration);
	                        t.show();
	                        break;
	                // No work is done for this message type.
	                case DISPLAY_UI_DIALOG:
	                	break;   
	                }
	        }
	  }

	  	//exchanges the auth token for the login cookie, then resends the message
	  	protected class GetCookieTask extends AsyncTask<Object, Object, Boolean> {
			
			/**
			 * The message to resend once the login cookie is obtained.
			 */
			String intendedMsg = "hajime hello";
			public GetCookieTask(String msg) {
				intendedMsg = msg;
			}
			
			@SuppressWarnings("deprecation")
			@Override
			protected Boolean doInBackground(Object... tokens) {
				try {
					//reset the hk
					saveHK("");
				    HttpResponse resp;
				    // Don't follow redirects
				    http_client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS,false);
				    String prefix="";
				    if(utilities.TEST_BRAIN) prefix="3-dot-";
				    HttpGet http_get = new HttpGet("https://" + prefix + "assistant-console.example/_ah/login?continue=http://localhost/&auth=" + tokens[0]);
				    resp = http_client.execute(http_get);
				    // After a 302 the cookie store is searched for the COOKIE_KEY_CODE cookie. If
				    // found, its value and domain are saved for initAuth on later launches and
				    // redirects are turned back on.
				    if (resp.getStatusLine().getStatusCode() == 302) {
				    	resp.getEntity().consumeContent();
						// We should have the cookie now.
				    	Iterator<Cookie> it = http_client.getCookieStore().getCookies().iterator();
				    	boolean loggedOn = false;
						while (it.hasNext()) {
							Cookie cookie = it.next();
							if(cookie.getName().equals(DorvenoConstants.COOKIE_KEY_CODE)) {
								http_client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS,true);
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString(DorvenoConstants.COOKIE_KEY_CODE, cookie.getValue());
								editor.putString("cookieDomain", cookie.getDomain());
								editor.commit();
								loggedOn = true;
								break;
							}
						}
						resp.getEntity().consumeContent();
						return loggedOn;
					} else {
						resp.getEntity().consumeContent(); 
						return false;
					}
				} catch (ClientProtocolException e) {
					http_client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS,true);
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					http_client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS,true);
					return false;
				} catch (RuntimeException e) {
					utilities.speakText("Apologies, there appears to be a problem logging on. If this persists, please contact the developers on www.assistant-support.example", true);
                    runOnUiThread(new Runnable() {
                    	public void run() {
    			        	Toast.makeText(utilities.mainActivity, 
    								"Apologies, there appears to be a problem logging on. If this persists, please contact the developers on www.assistant-support.example"
    								, Toast.LENGTH_LONG).show();
                    	}
                	});
					return false;
				} 
			}

			/**
			 * Resends the original message with display false, because it was already echoed when
			 * first sent.
			 */
			@Override
			protected void onPostExecute(Boolean result) {
					//logged on, so now go again
					if(result) sendQuery(intendedMsg, false, DorvenoConstants.TYPED);
			}
		}
		/**
		 * Async task that sends a request to the server and handles the reply.
		 * A redirect means the login has expired, so it re-authenticates and resends the message.
		 */
		protected class AuthenticatedRequestTask extends AsyncTask<Object, Object, String> {

			 /**
			  * Response kept as a field so the 302 branch can consume its body before
			  * re-authenticating.
			  */
			 HttpResponse resp = null;
			 String resultTxt = "";
			 String msg = "hajime hello";
			 
			 public AuthenticatedRequestTask(String spokenMsg) {
				 msg = spokenMsg;
			 }
			 
			 @Override
             protected String doInBackground(Object... urls) {
 				try {
 					// Don't follow redirects, a redirect means we have to log on again
 					http_client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS,false);
                    HttpGet http_get = new HttpGet( (String) urls[0]);
                    
                    // rebuild the client on a thread safe connection manager, keeping params and cookies
                    ClientConnectionManager mgr = http_client.getConnectionManager();
                    HttpParams params = http_client.getParams();
                    CookieStore cookiestore = http_client.getCookieStore();
                    http_client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
                    http_client.setCookieStore(cookiestore);
                    
                    
                    resp = http_client.execute(http_get);
                    if (resp.getStatusLine().getStatusCode() == 200) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
                            return reader.readLine();
                    } else if(resp.getStatusLine().getStatusCode() == 302) {
                   	 		// re-authenticate
                   	 		 saveHK("");
 	                    	if(resp != null) resp.getEntity().consumeContent();
 	                    	runOnUiThread(new Runnable() {
 	                            public void run() {
 	                            	Toast.makeText(utilities.mainActivity, "Re-authenticating...", Toast.LENGTH_LONG).show();
 	                            }
 	                    	});
 	                    	
 	                    	reAuthenticate(msg);
 	                    	// An empty string is not "null", so onPostExecute tries to parse it.
 	                    	// new JSONObject("") throws a JSONException, which is caught and
 	                    	// printed, so nothing shows until the message is resent after login.
 	                    	return "";
                 	}
               } catch (HttpResponseException e) {
				   e.printStackTrace();
               } catch (ClientProtocolException e) {
				   e.printStackTrace();
			   } catch (IOException e) {
				   e.printStackTrace();
			   } catch (Exception e) {
				   e.printStackTrace();
			   } catch (Throwable t) {
				   t.printStackTrace();
               }
               return "null";
 			}
			
	        @Override
	        protected void onPostExecute(String first_line) {
	                //now actually parse the response 
	        	   
	        	if("null".equals(first_line)) {
	                runOnUiThread(new Runnable() {
	                    public void run() {
	                        	Toast.makeText(utilities.mainActivity, 
								"I was unable to connect to my server due to network problems", Toast.LENGTH_LONG).show();
	                    }
	                });
	        		
	        	} else {
	        		try {
	                   System.out.println(first_line);
	                   // "result" is the text to speak. The optional "extras" array holds a
	                   // display string at index 0 and an app object at index 1. If index 1 is
	                   // missing, the display string is still kept because it was read first.
	                   JSONObject jsonObj = new JSONObject(first_line);
	                   resultTxt = jsonObj.getString("result");
					   final ArrayList<String[]> afterActions = new ArrayList<String[]>();
					   JSONObject appExtra = null;
					   
					   String displayString = "";
					   //display string will always be first in the array
					   try {
						   JSONArray extras = jsonObj.getJSONArray("extras");	
						   displayString = extras.getString(0);
						   appExtra = extras.getJSONObject(1);
					   } catch (JSONException e) {
						   // extras are optional
					   }
					   
					   //special control words in the text 
					   
					   ArrayList<String> linkReplace = new ArrayList<String>();
					   // Matches brace-enclosed runs that contain no inner braces. The inside is
					   // split on ",,", so "{cmd,,a,,b}" gives ["cmd", "a", "b"], where args[0] is
					   // the command.
					   Pattern codePattern = Pattern.compile("\\{[^\\{\\}]*\\}");
					   // Control words are searched only in the text to be displayed. When a
					   // separate display string exists, control words found only in the result
					   // are never run; they are simply stripped before speaking.
					   String textDisplay = displayString.equals("") ? resultTxt : displayString;
					   Matcher codeMatcher = codePattern.matcher(textDisplay);
					   while (codeMatcher.find()) {
						   System.out.println(codeMatcher.group());
						   String match = codeMatcher.group();
						   String args[] = match.substring(1, match.length() - 1)
								   .split(",,");
						   String cmd = args[0];
						   
						   String replacement = "";
						   String textReplacement = null;
						   Log.w(DorvenoMark2Activity.class.toString(), match);
						   
						   // These commands run immediately, and their returned text replaces the
						   // control word in both the display and the spoken text. Unknown
						   // commands are deferred to afterActions and replaced with an empty
						   // string.
						   if(cmd.equalsIgnoreCase("addHK")) {
							    //add hash key (place into prefs!)
							    saveHK(args[1]);
						   } 
						   else if(cmd.equalsIgnoreCase("link")) {
									replacement = args[1];	
									linkReplace.add(replacement); 
						   } else if(cmd.equalsIgnoreCase("checkAlarm")) {
								replacement = utilities.checkAlarm();
							} else if(cmd.equalsIgnoreCase("cancelAlarm")) { 
								replacement = utilities.cancelAlarm(args[1]);
							} else if(cmd.equalsIgnoreCase("deleteAlarm")) {
								replacement = utilities.deleteAlarm();
							}
							else if(cmd.equalsIgnoreCase("setReminderV2")) {
								replacement = utilities.setAlarm(args[1], args[2], args[3], args[4]);
							} else if(cmd.equalsIgnoreCase("setScheduledCommandV2")) {
								
								//set in scheduled command db
								replacement = utilities.setAlarm(args[1], args[2], args[3], args[4]);
								
							} else if(cmd.equalsIgnoreCase("mute")) {
								replacement = utilities.mute(args[1]);
							} else if(cmd.equalsIgnoreCase("unMute")) {
								replacement = utilities.unMute(args[1]);
							} else if(cmd.equalsIgnoreCase("createCalendar")) {
								utilities.createCalendar(args[1], args[2], args[3]);
							} else if(cmd.equalsIgnoreCase("openApp")) {
							    // Setting leaving stops the recognizer from starting again once
							    // this activity is no longer in front.
							    leaving = true;
							    Thread.sleep(500);
								replacement = utilities.openApp(args[1]);
							} else if(cmd.equalsIgnoreCase("getTasksToday")) {
								 replacement = utilities.getTasksToday();
							} else if(cmd.equalsIgnoreCase("getTasksWeek")) {
								 replacement = utilities.getTasksWeek();
							} else if(cmd.equalsIgnoreCase("commandMusic")) {
								 replacement = utilities.commandMusic(args[1]);
							} else if(cmd.equalsIgnoreCase("unPauseMusic")) {
								 replacement = utilities.playMusic();
							} else if(cmd.equalsIgnoreCase("verbatim")) {
								 // The argument is shown in the display text, but the spoken text
								 // gets the empty replacement, so it is displayed and not spoken.
								 textReplacement = args[1];
							} else if(cmd.equalsIgnoreCase("htmlString")) {
								 //html placeholder, nothing to do here
							} else {
								//handled after the text is shown
								afterActions.add(args);
							}
							if(textReplacement == null) textReplacement = replacement;
						   textDisplay = textDisplay.replace(match, textReplacement);
						   resultTxt = resultTxt.replace(match, replacement);
					   }
					   //strip any control words left before speaking
					   resultTxt = resultTxt.replaceAll("\\{[^\\{\\}]*\\}", "");
					   utilities.speakText(resultTxt, true); 
					   //clear the text
					   EditText txtE = (EditText) findViewById(R.id.query);
                	   txtE.setText("");
					   
					   // Display text is uppercased only when the server sent no separate display
					   // string. Each link is then turned back to lowercase and wrapped in an
					   // anchor, so links stay usable after uppercasing.
					   if(displayString.equals("")) {
						   textDisplay = textDisplay.toUpperCase();
					   }
					   for(String linkR : linkReplace) {
						   textDisplay = textDisplay.replace(linkR.toUpperCase(), linkR.toLowerCase());
						   textDisplay = textDisplay.replace(linkR, "<a href='" + linkR + "'>" + linkR + "</a>");
					   }
					   // If showText throws on the formatted text, a fixed notice is shown instead
					   // and reply processing carries on.
					   try {
						    utilities.showText(textDisplay);
					   } catch(Exception e) {
						    utilities.showText("*Unable to show text.*");
						    System.out.println(e.toString());
					   }
					   
					   // Deferred actions run only after the reply is shown and spoken, so the
					   // user sees the answer before a call, app launch or web page takes over.
					   for(String[] args : afterActions) {
						    String cmd = args[0];
							if(cmd.equalsIgnoreCase("openWebsite")) {
								utilities.openWebsite(args[1]);
							} else if(cmd.equalsIgnoreCase("callContact")) {
								//brief pause before leaving the app
								leaving = true;
							    Thread.sleep(500);
								utilities.callContact(args[1]);
							} else if(cmd.equalsIgnoreCase("confirmContact")) {
								utilities.confirmContact(args[1]);
							} else if(cmd.equalsIgnoreCase("setAlarmV2")) {
								utilities.setAlarm(args[1]);
							} else if(cmd.equalsIgnoreCase("openWebsiteLocal")) {
								utilities.openWebsiteLocal(args[1]);
							} else if(cmd.equalsIgnoreCase("openMapLocal")) { 
								
							} else if(cmd.equalsIgnoreCase("getReportBack")) {
								utilities.reportBack(args[1], args[2]);
							} else if(cmd.equalsIgnoreCase("getDiagnostics")) {
								utilities.openSettings();
							} else if(cmd.equalsIgnoreCase("quitApp")) {
								leaving = true;
							    Thread.sleep(500);
								utilities.quitApp();
								// Returns at once, which skips the app extra and the final scroll
								// for a quitting app.
								return; //important return
							} else if(cmd.equalsIgnoreCase("turnBluetooth")) {
								utilities.turnBluetooth(args[1]);
							} else if(cmd.equalsIgnoreCase("turnWifi")) {
								utilities.turnWifi(args[1]);
							} else if(cmd.equalsIgnoreCase("tellMark1")) {
								utilities.sendToMark1(args[1], args[2], args[3]);
							} else if(cmd.equalsIgnoreCase("sendSms")) {
								utilities.sendSms(args[1], args[2]);
							} else if(cmd.equalsIgnoreCase("sendEmail")) {
								utilities.sendEmail(args[1], args[2]);
							} else if(cmd.equalsIgnoreCase("setAutoRun")) {
								utilities.setAutoRunModePrefs(args[1]);
							} else if(cmd.equalsIgnoreCase("setMediaMode")) {
								utilities.setMediaModePrefs(args[1]);
							} else if(cmd.equalsIgnoreCase("setSpeakRemMode")) {
								utilities.setSpeakRemModePrefs(args[1]);
							} else if(cmd.equalsIgnoreCase("searchMusic")) {
								utilities.searchMusic(args[1]);
							} else if(cmd.equalsIgnoreCase("playMusic")) {
								utilities.playMusic(args[1]);
							} else if(cmd.equalsIgnoreCase("playPlaylist")) {
								utilities.playPlaylist(args[1]);
							} else if(cmd.equalsIgnoreCase("convoMode")) {
								utilities.setConvoModePrefs(args[1]);
							} else if(cmd.equalsIgnoreCase("takePhoto")) {
								utilities.takePhoto();
							} else if(cmd.equalsIgnoreCase("registered")) {
								utilities.registeredGCM();
							} else if(cmd.equalsIgnoreCase("cancelAllAlarms")) {
								utilities.cancelAllAlarms();
							} else if(cmd.equalsIgnoreCase("syncsuccess")) {
								utilities.syncSuccess(args[1], args[2]);
							} else if(cmd.equalsIgnoreCase("refreshReminders")) {
								utilities.refreshReminders();
							} else if(cmd.equalsIgnoreCase("updateReminder")) {
								utilities.updateReminder(args[1], args[2]);
							} else if(cmd.equalsIgnoreCase("gender")) {
								utilities.setGender(args[1]);
							}
					   }
					   // Only the "mergereminders" app extra is handled; its "details" object is
					   // passed to the helper.
					   if(appExtra != null) {
						   String app = appExtra.getString("app");
						   if(app.equalsIgnoreCase("mergereminders")) {
							   utilities.mergeReminders(appExtra.getJSONObject("details"));
						   }
					   }
					    //always finally 
					    scrollToFloor();
					    // ISPEECH_MODE is always false after getPrefs, so this runs after every
					    // parsed reply.
					    if(!utilities.ISPEECH_MODE) {
					    	utilities.dummySpeak();
					    }
				    } catch (IllegalStateException e) {
					   e.printStackTrace();
				    } catch (JSONException e) {
					   e.printStackTrace();
				    } catch(Throwable e) {
				    	e.printStackTrace();
				    	runOnUiThread(new Runnable() {
	        	 		    public void run() {
	        	 		    	Toast.makeText(utilities.mainActivity, 
	        	 					"We appear to be experiencing problems", Toast.LENGTH_LONG).show();
	        	 		    }
	        	 	    });
				    } 
	        	}
	
	    } 
	  }
	  /**
	   * Account-manager callback that ends in GetCookieTask. It carries the message to resend
	   * after login, and whether the next token it receives should be invalidated first.
	   */
	  protected class GetAuthTokenCallback implements AccountManagerCallback {
		  //the first token is invalidated so a fresh one is fetched
		  boolean invalidate = true;
          String intendedSpeech = "hajime hello";
          AccountManager accManager;
        
          Account account;
          
          public GetAuthTokenCallback(AccountManager inAccManager, Account inAccount, Boolean inInvalidate, String toSpeak) {
        	  accManager = inAccManager;
        	  account = inAccount;
        	  invalidate = inInvalidate;
        	  intendedSpeech = toSpeak;
          }

          @Override
          public void run(AccountManagerFuture result) {
        	  
              Bundle bundle;
              try {
                  bundle = (Bundle) result.getResult();
                  Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
                  if (intent != null) {
                      // User input required
                      startActivity(intent);
                  } else {
                      onGetAuthToken(bundle);
                  }
              } catch (OperationCanceledException e) {
                  e.printStackTrace();
              } catch (AuthenticatorException e) {
                  e.printStackTrace();
              } catch (IOException e) {
                  e.printStackTrace();
              }
          }

          /**
           * With invalidate set, the token is dropped from the cache and the same callback asks
           * again with invalidate now false. For example, reAuthenticate passes true, the first
           * token T1 is invalidated, and the second token T2 goes to GetCookieTask together with
           * the message.
           */
          protected void onGetAuthToken(Bundle bundle) {
              String auth_token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
              if(invalidate) {
            	  //then invalidate this token and find another one
            	  accManager.invalidateAuthToken(account.type, auth_token);
            	  invalidate = false; 
            	  accManager.getAuthToken(account, "ah", false, this, null);
              } else {
	              GetCookieTask cookieTask = new GetCookieTask(intendedSpeech);
	              cookieTask.execute(auth_token);
              }
          }
	  }
	  /**
	   * Called off the UI thread when speech ends. Only the utterance id "owari", in conversation
	   * mode, posts a restart of voice recognition to the UI thread.
	   */
	  @Override
	  public void onUtteranceCompleted(String utteranceId) {
		    	//in conversation mode, listen again once speaking is done
		    	if(utteranceId.equals("owari") && utilities.CONVO_MODE && !utilities.ISPEECH_MODE) {
		    		runOnUiThread(new Runnable() {
	                    public void run() {
	                    	startVoiceRecognitionActivity();
	                    }
                	});
		    	}
	    }
	  
	  	@Override
	  	public void onAudioFocusChange(int focusChange) {
    }
}
