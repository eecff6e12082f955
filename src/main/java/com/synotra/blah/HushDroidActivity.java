/*
 * One screen where a seek bar sets the trigger level and shows the live peak as secondary
 * progress. An image changes pose while a clip plays. onCreate binds to AudioService to receive
 * its callbacks. onStart sends a start or stop intent according to the saved enabled flag, and
 * onStop stops listening. The trigger level and the enabled flag persist in private
 * SharedPreferences.
 */
package com.synotra.blah;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import java.util.Random;

public class HushDroidActivity extends Activity implements AudioService.AudioServiceListener {

	private static final String LOG_TAG = "AudioListenerActivity";
	private static final String PREFS = "PREFS";
	private static final String KEY_ENABLED = "key_enabled";
	private static final String KEY_TRIGGER_LEVEL = "key_trigger_level";
	private SeekBar seekBar;
	private ImageView droid;
	private ToggleButton enableButton;
	private AudioService audioService;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must run before setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		droid = findViewById(R.id.droid);
		seekBar = findViewById(R.id.seekbar);
		// The bar spans trigger levels 0 to 20000, and the live peak is drawn on the same scale.
		seekBar.setMax(20000);

		
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// The first run falls back to the current static value, and the saved value is pushed into
		// the static field so recording uses it before the bar moves.
		int triggerLevel = prefs.getInt(KEY_TRIGGER_LEVEL, AudioRecordListener.TRIGGER_LEVEL);
		AudioRecordListener.TRIGGER_LEVEL = triggerLevel;
		// The change listener is attached only after this, so this call does not write the value
		// back.
		seekBar.setProgress(triggerLevel);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The recording thread picks up the new level on its next buffer; commit writes
				// the preference synchronously on each change.
				AudioRecordListener.TRIGGER_LEVEL = progress;
				
				SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(KEY_TRIGGER_LEVEL, progress);
				editor.commit();
			}
		});
		Intent i = new Intent(this, AudioService.class);
		// BIND_AUTO_CREATE creates the service if needed; the reference arrives later in
		// onServiceConnected.
		bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Listening defaults to enabled on first run.
		boolean enabled = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true);
		setEnabled(enabled);
	}
	

	/**
	 * Saves the flag, then sends an action intent; each startService reaches handleStart, and the
	 * service ignores a start while it is already listening.
	 */
	private void setEnabled(boolean b) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_ENABLED, b);
		editor.commit();

		if (b) {
			Intent i = new Intent(this, AudioService.class);
			i.setAction(AudioService.ACTION_START_LISTENING);
			startService(i);
		} else {
			Intent i = new Intent(this, AudioService.class);
			i.setAction(AudioService.ACTION_STOP_LISTENING);
			startService(i);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (audioService != null) {
				audioService.removeAudioServiceListener(this);
			}
			// Inside the try so a failed unbind is printed instead of thrown.
			unbindService(serviceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Ends the whole process, including the service and any recording thread in it.
		android.os.Process.killProcess(android.os.Process.myPid());

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Before the binding connects there is no reference yet.
		if (audioService != null) {
			// Listening stops whenever the screen is left; onStart restarts it from the saved
			// flag.
			audioService.stopListening();
		}
	}

	@Override
	public void onFinishedPlayingSound() {
		Log.d(LOG_TAG, "onFinishedPlayingSound");
		// post runs the image change on the UI thread; onStartedPlayingSound is called from the
		// recording thread.
		droid.post(new Runnable() {

			@Override
			public void run() {
				droid.setImageResource(R.drawable.droid_pose_default);
			}
		});
	}

	@Override
	public void onStartedPlayingSound() {
		Log.d(LOG_TAG, "onStartedPlayingSound");
		droid.post(new Runnable() {

			@Override
			public void run() {
				// nextInt(10) gives 0 to 9, and only 8 or 9 pass, so pose 2 shows 2 times in 10.
				if(new Random().nextInt(10) > 7){
					droid.setImageResource(R.drawable.droid_pose_2);
				}else{
					droid.setImageResource(R.drawable.droid_pose_1);
				}
			}
		});
	}

	@Override
	public void onSoundLevelChanged(int peak) {
		// Arrives once per buffer; the progress bar draws a peak above 20000 as full.
		seekBar.setSecondaryProgress(peak);

	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName className) {
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The cast holds because the service runs in this process and returns its LocalBinder.
			audioService = ((AudioService.LocalBinder) binder).getService();
			audioService.addAudioServiceListener(HushDroidActivity.this);
		}
	};
}
