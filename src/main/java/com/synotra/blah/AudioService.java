/*
 * A started and bound Android service that runs an AudioRecordListener on a single-thread executor
 * and plays a randomly chosen clip on each trigger, unless a clip is already playing. Start
 * intents carrying ACTION_START_LISTENING or ACTION_STOP_LISTENING switch listening on and off. A
 * client in the same process binds through LocalBinder and registers one AudioServiceListener. The
 * service forwards playback start, playback finish and live sound levels to that listener. Trigger
 * and level callbacks arrive on the recording thread.
 */
package com.synotra.blah;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioService extends Service implements AudioRecordListener.OnTheDickListener, MediaPlayer.OnCompletionListener {
	private static final String LOG_TAG = "NumberInfoService";
	/**
	 * handleStart compares an intent's action with these values using equals.
	 */
	public static String ACTION_START_LISTENING = "startListening";
	public static String ACTION_STOP_LISTENING = "stopListening";
	private AudioRecordListener audioListener;
	private ExecutorService executor;
	private MediaPlayer mediaPlayer;
	private ArrayList<Integer> resources;
	private boolean isListening = false;
	/**
	 * Only one listener is held: add replaces it, and remove clears it whatever the argument.
	 */
	private AudioServiceListener listener;

	public void addAudioServiceListener(AudioServiceListener l) {
		this.listener = l;
	}

	public void removeAudioServiceListener(AudioServiceListener l) {
		this.listener = null;
	}

	@Override
	public void onTheDick() {
		// Triggers are ignored while a clip plays, so clips never overlap; the finished player is
		// released before a new one is made.
		if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
			try {
				if (mediaPlayer != null) {
					mediaPlayer.release();
				}
				mediaPlayer = MediaPlayer.create(this, getRandomSoundResource());
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.start();
				
				if (listener != null) {
					listener.onStartedPlayingSound();
				}

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (listener != null) {
			listener.onFinishedPlayingSound();
		}
	}

	private int getRandomSoundResource() {

		Random randomGenerator = new Random();
		// nextInt gives 0 to size-1; of the seven entries added in onCreate, shh1 fills three, so
		// it is picked 3 times in 7, shh2 2 in 7, and shh3 and shh4 1 in 7 each.
		int index = randomGenerator.nextInt(resources.size());

		return resources.get(index);
	}

	public AudioService() {
		Log.d(LOG_TAG, "constructor");
	}
	private final  IBinder mBinder = new LocalBinder();
	@Override
	public void onCreate() {
		resources = new ArrayList<Integer>();
		resources.add(R.raw.shh1);
		resources.add(R.raw.shh2);
		resources.add(R.raw.shh3);
		resources.add(R.raw.shh4);
		resources.add(R.raw.shh1);
		resources.add(R.raw.shh2);
		resources.add(R.raw.shh1);
	}	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the recording thread so the microphone is freed when the service goes away.
		stopListening();
	}

	@Override
	public IBinder onBind(Intent i) {
		return mBinder;
	}

	public class LocalBinder extends Binder {
		/**
		 * Package-private, so only clients in this package can reach the service object.
		 */
		AudioService getService() {
			return AudioService.this;
		}
	}

	@Override
	public void onStart(Intent i, int id) {
		// Older platforms call onStart; both entry points share handleStart.
		handleStart(i);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStart(intent);
		// START_STICKY lets the system restart the service after it is killed, possibly with a
		// null intent, which handleStart ignores.
		return START_STICKY;
	}

	private void handleStart(Intent i) {
		if (i != null) {
			String action = i.getAction();
			if (action.equals(ACTION_START_LISTENING)) {
				startListening();
			} else if (action.equals(ACTION_STOP_LISTENING)) {
				stopListening();
			}
		}
	}

	public void startListening() {
		// isListening prevents a second recording thread when a start action arrives twice.
		if (!isListening) {
			audioListener = new AudioRecordListener();
			audioListener.addOnTheDickListener(this);
			// A new executor is made for each start because stopListening shuts the previous one
			// down.
			executor = Executors.newSingleThreadExecutor();
			executor.execute(audioListener);
			isListening = true;
		}
	}

	public void stopListening() {
		if (audioListener != null) {
			// The flag ends the loop after its current read; shutdownNow then lets the worker
			// thread finish once run returns.
			audioListener.stop();
		}
		if (executor != null) {
			executor.shutdownNow();
		}
		isListening = false;
	}

	public interface AudioServiceListener {
		public void onFinishedPlayingSound();
		public void onStartedPlayingSound();
		public void onSoundLevelChanged(int peak);
	}

	int count = 10;

	@Override
	public void onSoundLevelChanged(int peak) {
		count++;
		count = 0;
		if (listener != null) {
			listener.onSoundLevelChanged(peak);
		}
	}
}
