/*
 * Builds a GET query from the user's message plus time-zone offset, last geocoded address,
 * postcode, app version, input method and stored hash key, and sends it on a background task
 * through the shared http_client. The first line of the reply is parsed as JSON. Its result text
 * is spoken with every {...} block removed. Each {cmd,,arg...} block either runs at once, with its
 * return value spliced into the toast text, or is deferred until after the toast. A 302 reply
 * starts reAuthenticate, which fetches an AccountManager token, invalidates it once and fetches
 * again; GetCookieTask then logs in to collect the session cookie and resends the original
 * message.
 */
package com.dorveno.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.dorveno.android.beans.DorvenoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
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
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 	Sends queries to the server; a result may contain speech, display text and embedded {code,,param...} commands.
 */
public class DorvenoCommunication {
	/**
	 * Shared by every request and login task; AuthenticatedRequestTask swaps in a thread-safe copy
	 * that keeps the same params and cookie store, so the cookie obtained by GetCookieTask is sent
	 * with later queries.
	 */
	DefaultHttpClient http_client= new DefaultHttpClient(); 
	public MyLocation myLocation;
	MyLocation.LocationResult locationResult;
	LocationManager lm;
	/**
	 * Written only by the gotLocation callback; address and postcode start empty, so a query sent
	 * before any fix carries empty loc and postcode parameters.
	 */
	Location currLocation; 
	String address="",postcode="";
	private Context context;
	DorvenoFunction utilities;
	/**
	 * Reloaded from preferences on every send and sent as the hk parameter.
	 */
	String hashkey="";
	/**
	 * Stays empty if the package lookup fails and is then sent as an empty v parameter.
	 */
	String DORVENO_VERSION_NUMBER="";
	
	/**
	 * The location callback is built before any send so getLocation always has a listener, and
	 * utilities gets the context before any reply command can run.
	 */
	public DorvenoCommunication(Context inContext){
		context=inContext;	
		myLocation = new MyLocation();
		initLocationResult();
		utilities = new DorvenoFunction();
		utilities.context = context;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			DORVENO_VERSION_NUMBER = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reverse-geocodes each fix to one address and joins its lines with a trailing ", ", e.g. "1
	 * Main St" and "Town" become "1 Main St, Town, ". An empty result throws from get(0) into the
	 * generic catch, which clears address and postcode; an IOException instead leaves the previous
	 * values untouched.
	 */
	public void initLocationResult(){
		locationResult = new MyLocation.LocationResult(){
			@Override
			public void gotLocation(Location location){
				Geocoder geo = new Geocoder(context, Locale.getDefault());
				List<Address> addresses;
				try{
					// Stored before geocoding, so currLocation updates even when the lookup fails.
					currLocation = location;
					addresses = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					Address addr = addresses.get(0);
					address="";
					for(int i = 0; i<=addr.getMaxAddressLineIndex(); i++){
						address += addr.getAddressLine(i) +", ";
					}
					postcode = addr.getPostalCode();
				} catch(IOException e){
					e.printStackTrace();
				} catch(Exception e){
					address="";
					postcode="";
				}
			}
		};
	}
	
	/**
	 * Does nothing for an empty message, and the display flag is never read. A message starting
	 * with "{" is always sent under the act key, whatever qType is, so sendQuery("{x}") reaches
	 * the server as an action.
	 */
	@SuppressLint("NewApi")
	protected void sendToDorveno(String msg, boolean display, String method, final String qType) {
        if (!msg.equals("")) {
        	String prefix="";
        	if (utilities.TEST_BRAIN){
        		prefix="3-dot-";
        	}
            Uri.Builder b = Uri.parse("https://" + prefix + "assistant-backend.example/").buildUpon();
            String typeQ = qType; //default is the query-type
            if (msg.startsWith("{")){
            	typeQ="act"; //for actions like click button for user
            }
            b.appendQueryParameter(typeQ, msg);
            // The URL below uses whatever address and postcode are stored when it is built, not a
            // result of this request.
            myLocation.getLocation(context,locationResult);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            this.hashkey=prefs.getString(DorvenoConstants.HASH_KEY, "");
            
            Calendar cal;
            try {
            	Configuration userConfig = new Configuration();
            	Settings.System .getConfiguration(context.getContentResolver(), userConfig);
            	cal = Calendar.getInstance(userConfig.locale);
            }
            catch(Exception e) {
            	cal = Calendar.getInstance();
            }

            TimeZone tz = cal.getTimeZone();
            // Offset from UTC in whole seconds for the current instant, daylight saving included;
            // e.g. UTC+5:30 gives 19800000 ms / 1000 = 19800.
            b.appendQueryParameter("tz",""+tz.getOffset(System.currentTimeMillis())/1000);
            b.appendQueryParameter("loc",address);
            b.appendQueryParameter("postcode",postcode);        
            b.appendQueryParameter("v",DORVENO_VERSION_NUMBER);
            b.appendQueryParameter("inputmethod",method);
            b.appendQueryParameter("hk",hashkey);
            
            // The message and its final type travel with the task so a 302 reply can replay the
            // same request after login.
            AuthenticatedRequestTask authenticatedReqTask = new AuthenticatedRequestTask(msg,typeQ);
            authenticatedReqTask.execute(b.build().toString());
        }
    }
	
	public void sendQuery(String msg, boolean display, String method){
    	sendToDorveno(msg, display, method, "input");
    }

	public void sendAction(String msg, boolean display, String method){
    	sendToDorveno(msg, display, method, "act");
    }
	
	/**
	 * Uses the "com.google" account at the saved accountIndex, or the first account, saving index
	 * 0 when no index is stored. The hash key is cleared before the token request. The callback is
	 * created with invalidate true, so the first token returned is discarded and a fresh one
	 * fetched. With a null handler, AccountManager delivers the callback on the main thread.
	 */
	protected void reAuthenticate(String spoken_words, String type){
		AccountManager accountManager = AccountManager.get(context);
	    Account[] mAccounts = accountManager.getAccountsByType("com.google");
	    Account account;
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	    if(prefs.contains("accountIndex")){
	    	account = mAccounts[prefs.getInt("accountIndex", 0)];
	    }
	    else{
	    	account = mAccounts[0];
	    	SharedPreferences.Editor edit = prefs.edit();
	        edit.putInt("accountIndex", 0);
	        edit.commit();
	    }
		DorvenoUtils.saveHK("", context);
		AccountManagerCallback<Bundle> authTokenCallback=new GetAuthTokenCallback(accountManager,account, true, spoken_words, type);
		accountManager.getAuthToken(account,"ah",false, authTokenCallback, null);		
	}
	
	/**
	 * doInBackground returns the first body line on 200, an empty string after starting
	 * re-authentication on 302, and the literal "null" for any other status or any exception.
	 * onPostExecute shows the network toast only for "null"; the empty string from the 302 path
	 * fails JSON parsing there and is only logged.
	 */
	protected class AuthenticatedRequestTask extends AsyncTask<Object, Object, String> {
        HttpResponse resp=null;
		String resultTxt="";
		String msg="hello", type="input";

		public AuthenticatedRequestTask(String spokenMsg, String inType) {
			msg=spokenMsg;
			type=inType;
		}
		
		@Override
        protected String doInBackground(Object... urls) {
            try {
                
                // With redirects off, the login redirect arrives as a 302 status instead of being
                // followed.
                http_client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS,false);
                HttpGet http_get = new HttpGet((String) urls[0]);                
                ClientConnectionManager mgr = http_client.getConnectionManager();
                HttpParams params = http_client.getParams();
                CookieStore cookiestore = http_client.getCookieStore();
                // The replacement client reuses the old params and scheme registry, and the cookie
                // store is carried over so the session cookie survives the swap.
                http_client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
                http_client.setCookieStore(cookiestore);
                
                resp=http_client.execute(http_get);
                if (resp.getStatusLine().getStatusCode()==200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
                    // Only the first line is read, so the whole JSON reply must sit on one line.
                    return reader.readLine();
                } else if (resp.getStatusLine().getStatusCode()==302){
                	// redirected to login: clear the hash key and authenticate again
                	DorvenoUtils.saveHK("", context);
                	if (resp!=null){
                		// Consuming the entity releases the connection before reAuthenticate
                		// issues new requests.
                		resp.getEntity().consumeContent();
                	}
                	reAuthenticate(msg, type);
                	return "";
                }
            } catch (HttpResponseException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } 
            catch(Exception e){
            	e.printStackTrace();
            }
            return "null"; 
        }
                
        @Override
        protected void onPostExecute(String first_line) {
        	if ("null".equals(first_line)){
        		Toast.makeText(context, "I was unable to connect to my server due to network problems", Toast.LENGTH_LONG).show();
        		return;
        	}
	            try {
	            	System.out.println(first_line);
					JSONObject jsonObj = new JSONObject(first_line);
					resultTxt = jsonObj.getString("result");
					JSONArray extras=null;
					JSONObject appExtra=null;
					// extras is optional; a missing key or an array with fewer than two elements
					// throws JSONException here, which leaves appExtra null.
					try {
						extras= jsonObj.getJSONArray("extras");
						appExtra= extras.getJSONObject(1);
					} catch (JSONException e) {
						
					}
					
					/*RE for code will be \{[^\{\}]*\} */
					String textToSpeak=resultTxt.replaceAll("\\{[^\\{\\}]*\\}","");
					// Speech is produced before any command runs. The pattern matches only
					// innermost brace pairs, e.g. "Done {verbatim,,ok}" is spoken as "Done ".
					DorvenoUtils.speak(textToSpeak, context);
					
		            // afterActions collects commands not handled inline, and linkReplace collects
		            // link texts whose case is restored after upper-casing.
		            ArrayList<String[]> afterActions = new ArrayList<String[]>();
		            ArrayList<String> linkReplace = new ArrayList<String>();
		            String textDisplay = resultTxt;
		            String codeRE="\\{[^\\{\\}]*\\}";
		            Pattern codePattern = Pattern.compile(codeRE);
		            Matcher codeMatcher = codePattern.matcher(textDisplay);
		            
		            while (codeMatcher.find()) {
		            	System.out.println(codeMatcher.group());
		            	String match=codeMatcher.group();
		            	// Strips the braces and splits on ",,", e.g. "{setReminder,,a,,b,,c,,d}"
		            	// gives [setReminder, a, b, c, d]; a block with no ",," has only args[0],
		            	// so a command reading args[1] throws.
		            	String[] args = match.substring(1,match.length()-1).split(",,");
		            	String cmd = args[0]; 
		            	String replacement = "";
		            	Log.w(DorvenoMark2Activity.class.toString(), match);
		            	
		            	//{code,,param1,,param2...}
		            	if (cmd.equalsIgnoreCase("link")){ 
		            		replacement = args[1];
		            		linkReplace.add(replacement);
		            	} else if (cmd.equalsIgnoreCase("checkAlarm")){
		            		replacement = utilities.checkAlarm();
		            	} else if (cmd.equalsIgnoreCase("cancelAlarm")){ 
		                    replacement = utilities.cancelAlarm(args[1]);
		                } else if (cmd.equalsIgnoreCase("setReminder")){
		                    replacement = utilities.setAlarm(args[1], args[2], args[3], args[4]);
		                } else if (cmd.equalsIgnoreCase("setScheduledCommand")){
		                    replacement = utilities.setAlarm(args[1], args[2], args[3], args[4]);
		                } else if (cmd.equalsIgnoreCase("mute")){ 
		                    replacement = utilities.mute(args[1]);
		                } else if (cmd.equalsIgnoreCase("unMute")){ 
		                    replacement = utilities.unMute(args[1]);
		                } else if (cmd.equalsIgnoreCase("createCalendar")){ 
		                    utilities.createCalendar(args[1], args[2], args[3]);
		                } else if (cmd.equalsIgnoreCase("openApp")){
		                    replacement = utilities.openApp(args[1]);
		               	} else if (cmd.equalsIgnoreCase("getTasksToday")){ 
		                    replacement = utilities.getTasksToday();
		                } else if (cmd.equalsIgnoreCase("getTasksWeek")){ 
		                    replacement = utilities.getTasksWeek();
		                } else if (cmd.equalsIgnoreCase("commandMusic")) {
		                	replacement = utilities.commandMusic(args[1]);
		                } else if (cmd.equalsIgnoreCase("unPauseMusic")){
		                	replacement = utilities.playMusic();
		                } else if (cmd.equalsIgnoreCase("verbatim")){
		                	replacement = args[1];
		                } else{
		            		// Unknown commands are deferred; their blocks still vanish from the
		            		// display because replacement stays empty.
		            		afterActions.add(args);
		                }

		                // replace swaps every identical occurrence at once, but the matcher scans
		                // the unchanged original string, so a repeated block still runs its
		                // command on each find.
		                textDisplay = textDisplay.replace(match, replacement);
		            }
		            
		            // Everything is upper-cased, then each link text is put back in lower case,
		            // e.g. "Visit {link,,Site.com}" shows as "VISIT site.com", not in its original
		            // case.
		            textDisplay = textDisplay.toUpperCase();
		            for(String linkR : linkReplace){
		            	textDisplay = textDisplay.replace(linkR.toUpperCase(), linkR.toLowerCase());
		            }
		            // The toast appears only when some text is left after the blocks are replaced.
		            if (!textDisplay.trim().equals("")){
		            	Toast.makeText(context, textDisplay, Toast.LENGTH_LONG).show();
		            }
	        
		            //do afterActions
		            for(String[] args: afterActions){
		            	// Deferred commands run in reply order after the toast; names matching no
		            	// branch are skipped.
		            	String cmd = args[0]; 
		            	if (cmd.equalsIgnoreCase("openWebsite")){ 
		                    utilities.openWebsite(args[1]);
		                } else if (cmd.equalsIgnoreCase("callContact")){ 
		                	utilities.callContact(args[1]);
		                } else if (cmd.equalsIgnoreCase("confirmContact")){
		                	utilities.confirmContact(args[1]);
		                } else if (cmd.equalsIgnoreCase("setAlarm")){ 
		                    // The fixed title "Alarm" with "0" and "" fills the arguments that
		                    // setReminder would otherwise take from the reply.
		                    utilities.setAlarm("Alarm", args[1], "0","");
		                } else if (cmd.equalsIgnoreCase("openWebsiteLocal")){ 
		                	utilities.openWebsiteLocal(args[1]);
		                } else if (cmd.equalsIgnoreCase("openMapLocal")){
		                	
		                }  else if (cmd.equalsIgnoreCase("getReportBack")){
		                	utilities.reportBack(args[1], args[2]);
		                } else if (cmd.equalsIgnoreCase("getDiagnostics")){
		                	utilities.openSettings();
		                } else if (cmd.equalsIgnoreCase("quitApp")){
		                	// onPostExecute runs on the UI thread, so this blocks it for half a
		                	// second before quitApp.
		                	Thread.sleep(500);
		                	utilities.quitApp();
		                } else if (cmd.equalsIgnoreCase("turnBluetooth")){
		                	utilities.turnBluetooth(args[1]);
		                } else if (cmd.equalsIgnoreCase("turnWifi")){	
		                	utilities.turnWifi(args[1]);
		                } else if (cmd.equalsIgnoreCase("tellMark1")){	
		                	utilities.sendToMark1(args[1],args[2],args[3]);
		                } else if (cmd.equalsIgnoreCase("sendSms")){	
		                	utilities.sendSms(args[1],args[2]);
		                } else if (cmd.equalsIgnoreCase("sendEmail")){	
		                	utilities.sendEmail(args[1], args[2]);
		                } else if (cmd.equalsIgnoreCase("setAutoRun")){
		                	utilities.setAutoRunModePrefs(args[1]);
		                } else if (cmd.equalsIgnoreCase("setMediaMode")){
		                	utilities.setMediaModePrefs(args[1]);
		                } else if (cmd.equalsIgnoreCase("setSpeakRemMode")){
		                	utilities.setSpeakRemModePrefs(args[1]);
		                } else if (cmd.equalsIgnoreCase("searchMusic")){
		                	utilities.searchMusic(args[1]);
		                } else if (cmd.equalsIgnoreCase("playMusic")){
		                	utilities.playMusic(args[1]);
		                } else if (cmd.equalsIgnoreCase("playPlaylist")){
		                	utilities.playPlaylist(args[1]);
		                } else if (cmd.equalsIgnoreCase("convoMode")){	
		                	utilities.setConvoModePrefs(args[1]);
		                } else if (cmd.equalsIgnoreCase("takePhoto")){	
		                	utilities.takePhoto();
		                } else if (cmd.equalsIgnoreCase("registered")){	
		                	utilities.registeredGCM();
		                } else if (cmd.equalsIgnoreCase("cancelAllAlarms")){
		                	utilities.cancelAllAlarms();
		                } else if (cmd.equalsIgnoreCase("syncsuccess")){
		                	utilities.syncSuccess(args[1],args[2]);
		                }  else if (cmd.equalsIgnoreCase("refreshReminders")){
		                	utilities.refreshReminders();
		                } else if (cmd.equalsIgnoreCase("updateReminder")){
		                	utilities.updateReminder(args[1],args[2]);
		                }
		            }
	            	
	            	// Runs only after every command; a missing "app" or "details" key throws
	            	// JSONException, which is only logged.
	            	if (appExtra!=null){
	            		String app=appExtra.getString("app");
	            		if (app.equalsIgnoreCase("mergereminders")){
	            			utilities.mergeReminders(appExtra.getJSONObject("details"));
	            		}
	            	}
	            	
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch(Exception e){
					// Any other failure, such as a command reading an argument its block lacks,
					// shows this toast and skips the remaining commands and the extras step.
					Toast.makeText(context, "We are experiencing problems.", Toast.LENGTH_LONG).show();
				}	            
        }
    }
	
	/**
	 * Carries the original message and type through the token exchange so GetCookieTask can resend
	 * them.
	 */
	protected class GetAuthTokenCallback implements AccountManagerCallback {
        boolean        invalidate=true;
        AccountManager accManager;
        Account        account;
        String          intendedSpeech="hello";
        String          type="input";
        
        public GetAuthTokenCallback(AccountManager inAccManager, Account inAccount, Boolean inInvalidate, String toSpeak, String inType){
            accManager = inAccManager;
            account = inAccount;
            invalidate = inInvalidate;
            intendedSpeech = toSpeak;
            type = inType;
        }
        
        /**
         * If the bundle holds an intent, the account needs user confirmation: that activity is
         * started and the query is not resent.
         */
        public void run(AccountManagerFuture result) {
            Bundle bundle;
            try {
                bundle = (Bundle) result.getResult();
                Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
                
                if (intent != null) {
                    context.startActivity(intent);
                } else {
                    onGetAuthToken(bundle);
                }
            } catch (OperationCanceledException e) {
                e.printStackTrace();
            } 
            catch (AuthenticatorException e) {
                e.printStackTrace();
            } 
            catch (IOException e) {
                e.printStackTrace();
            } 
        }

        /**
         * On the first pass the cached token is invalidated and requested again with this same
         * callback, now with invalidate false; the second pass hands the fresh token to
         * GetCookieTask.
         */
        protected void onGetAuthToken(Bundle bundle) {
            String auth_token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
            if (invalidate){
                accManager.invalidateAuthToken(account.type,auth_token);
                invalidate = false;
                accManager.getAuthToken(account,"ah",false, this, null);
            } else {
                GetCookieTask cookieTask = new GetCookieTask(intendedSpeech, type);
                cookieTask.execute(auth_token);
            }
        }
    }

    protected class GetCookieTask extends AsyncTask<Object, Object, Boolean> {
        String intendedMsg="hello";
        String type="input";
        
        public GetCookieTask(String msg, String type){
            intendedMsg = msg;
            this.type=type;
        }
        
        @Override
        protected Boolean doInBackground(Object... tokens) {
            try {
            	// The hash key is cleared again, so the resent query carries an empty hk until one
            	// is stored.
            	DorvenoUtils.saveHK("", context);
                http_client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS,false);
                String prefix="";
            	if (utilities.TEST_BRAIN){
            		prefix="3-dot-";
            	}
                HttpGet http_get = new HttpGet("https://"+prefix+"assistant-backend.example/_ah/login?continue=http://localhost/&auth="+tokens[0]);
                HttpResponse response = http_client.execute(http_get);
                // Success requires a 302 from the login endpoint; any other status returns false
                // with redirect handling still off.
                if (response.getStatusLine().getStatusCode() != 302){
                    response.getEntity().consumeContent();
                    // Response should be a redirect
                    return false;
                }
                response.getEntity().consumeContent();
                // Only a cookie named COOKIE_KEY_CODE counts; its value and domain are saved, and
                // redirect handling is turned back on. If no cookie matches, the method falls
                // through and returns false.
                for (Cookie cookie : http_client.getCookieStore().getCookies()){
                    if (cookie.getName().equals(DorvenoConstants.COOKIE_KEY_CODE)) {
                        http_client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS,true);
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
                        editor.putString(DorvenoConstants.COOKIE_KEY_CODE, cookie.getValue());
                        editor.putString("cookieDomain", cookie.getDomain());
                        editor.commit();
                        response.getEntity().consumeContent();
                        return true;
                    }
                }
            } catch (ClientProtocolException e) {
                // Both I/O failure paths restore redirect handling before returning false.
                http_client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS,true);
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                http_client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS,true);
                return false;
            }
            return false;
        }
        /**
         * On success the original message is resent as TYPED input with its original type; a
         * failure ends silently, and the result is never null because every return is a plain
         * boolean.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            //logged on: try query again
        	if (result) sendToDorveno(intendedMsg,false,DorvenoConstants.TYPED, type);
        }
    }
}
