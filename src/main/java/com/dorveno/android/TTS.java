/*
 * Speaks one piece of text through the platform text-to-speech engine as a started service.
 * onStartCommand stores the text and the stream choice and builds a new engine. onInit speaks once
 * that engine is ready. onUtteranceCompleted stops the service, and onDestroy then releases the
 * engine. The text, the stream flag and the engine fields are shared by these callbacks, so each
 * new start replaces what an earlier start set up.
 */
package com.dorveno.android;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

public class TTS extends Service implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener{

	private String spokenText;
	private TextToSpeech mTts;
	private boolean ringing = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	 @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		spokenText = intent.getExtras().getString(DorvenoConstants.SPEECH_TEXT);
		// Only whether the extra is present matters; its value is never read, so any non-null
		// string sends the utterance to the ring stream.
		ringing = intent.getStringExtra("streamType")!=null;
		
		// Shutting down the previous engine drops anything it was still speaking, so the newest
		// request replaces the older one.
		if (mTts != null) mTts.shutdown();
		mTts = new TextToSpeech(this, this);
		return Service.START_NOT_STICKY;
	    
	}
	 
	  // This gets called when service is created

	  @Override
	  public void onCreate() {
		  super.onCreate();

	  }
	  
	@Override
	public void onInit(int status) {
        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
        if (status == TextToSpeech.SUCCESS) {
            HashMap<String, String> map = new HashMap<String, String>();
            if(ringing) map.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_RING));	
            // Without an utterance id the engine does not report completion, so
            // onUtteranceCompleted would never run and the service would not stop itself.
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "spoken");
        	mTts.setOnUtteranceCompletedListener(this);
        	mTts.speak(spokenText, TextToSpeech.QUEUE_ADD, map);
        }
	}
	
	@Override
    public void onUtteranceCompleted(String utteranceId) {
		stopSelf();
	}
  
	@Override 
	public void onDestroy(){
		if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
		super.onDestroy();
	}
}
