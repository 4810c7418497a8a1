package biz.velnovia.wa_lib.service;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;

/**
 * Wraps TextToSpeech. Speech happens only after a successful init and while enabled. It keeps a
 * rough count of pending utterances, changed under this object's lock because completions come on
 * the engine's thread.
 */
public class TtsService implements TextToSpeech.OnInitListener,
		TextToSpeech.OnUtteranceCompletedListener {
	// prefs
	final public static String PREFS_WANTTTS = "W_WantTTS";
	
	// Speech Synth
	private int mUtterances = 0;
	private boolean mWeHaveTTS = false;
	private boolean mWeWantTts = false;
	private boolean mUtterHandler = false;
	private TextToSpeech mTts = null;

	@Override
	public synchronized void onUtteranceCompleted(String utteranceId) {
		// Called when an utterance has finished
		if (mUtterances > 0)
			mUtterances--;
		Log.i("TtsService", "onUtteranceCompleted: remain:" + mUtterances
				+ " id:" + utteranceId);
	}

	@Override
	public void onInit(int status) {
		// Initialing the TTS engine
		if (status == TextToSpeech.SUCCESS) {
			mWeHaveTTS = true;
			// can also be used to add a listener
			if (mTts != null) {
				// This flag stops speak from registering the listener a second time.
				mUtterHandler = true;
				mTts.setOnUtteranceCompletedListener(this);
			}
		}
	}

	/*
	 * Service
	 */
	public void onCreate(Context context) {
		// Creating the engine is asynchronous. speak stays silent until onInit reports SUCCESS.
		if (mTts == null) {
			mTts = new TextToSpeech(context, this);
			// TTS is wanted by default once the engine exists. setEnabled can turn it off.
			mWeWantTts = true;
		}
	}

	/**
	 * After shutdown, onCreate must run again before speech works.
	 */
	public void onDestroy() {
		if (mTts != null) {
			mTts.shutdown();
			mTts = null;
		}
		mWeWantTts = false;
		mWeHaveTTS = false;
	}

	public void setEnabled(boolean enabled) {
		mWeWantTts = enabled;
	}

	public synchronized boolean isSpeaking() {
		return mTts != null && mUtterances > 0;
	}

	/**
	 * Speaks the phrase on the alarm stream. With untilDone the queue is
	 * flushed, otherwise the phrase is appended. The pending utterance count
	 * is tracked for isSpeaking().
	 */
	public synchronized void speak(String phrase, boolean untilDone) {
		if (mWeHaveTTS && mWeWantTts && mTts != null) {
			// register the completion listener if onInit did not do it
			if (!mUtterHandler) {
				mUtterHandler = true;
				mTts.setOnUtteranceCompletedListener(this);
			}

			// handle text
			HashMap<String, String> myHashAlarm = new HashMap<String, String>();
			myHashAlarm.put(
					TextToSpeech.Engine.KEY_PARAM_STREAM,
					String.valueOf(AudioManager.STREAM_ALARM));

			// the utterance id is needed for the onUtteranceCompleted callback
			myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, phrase);
			mTts.speak(phrase, untilDone ? TextToSpeech.QUEUE_FLUSH
					: TextToSpeech.QUEUE_ADD, myHashAlarm);

			if (untilDone) {
				if (mUtterances > 0)
					mUtterances = 2;
				else
					mUtterances = 1;
			} else
				mUtterances++;
		}
	}

	public synchronized void stop() {
		if (mTts != null) {
			// The pending count is reset because stopped utterances may not report completion.
			mTts.stop();
			if (mUtterances > 0)
				mUtterances = 0;
		}
	}
}
