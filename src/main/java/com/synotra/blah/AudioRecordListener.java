/*
 * Captures microphone audio as 16-bit mono PCM at DEFAULT_SAMPLE_RATE and takes the peak absolute
 * sample of each buffer. It reports that peak to every registered listener and fires onTheDick
 * when the peak is above TRIGGER_LEVEL, at most once per second. run() is meant for a worker
 * thread: it calls start(), which blocks in the read loop until stop() sets done, then releases
 * the recorder. Each instance builds its own AudioRecord when it is constructed.
 */
package com.synotra.blah;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.concurrent.CopyOnWriteArrayList;

public class AudioRecordListener implements Runnable {
	/**
	 * Static and volatile so a write from another thread is seen by the recording loop on its next
	 * buffer; it is compared with the peak absolute sample.
	 */
	public static volatile int TRIGGER_LEVEL = 1200;
	public static final int DEFAULT_SAMPLE_RATE = 8000;
	
	public interface OnTheDickListener {
		public void onTheDick();

		public void onSoundLevelChanged(int peak);
	}

	private AudioRecordListener(int samplingRate) {
	}

	/**
	 * Time of the last trigger in milliseconds; starting at 0 lets the first loud buffer trigger
	 * at once.
	 */
	private volatile long timeSound = 0;
	/**
	 * Volatile so a stop() from another thread ends the loop in start() after its current read
	 * returns.
	 */
	private volatile boolean done = false;
	/**
	 * A copy-on-write list lets listeners be added or removed while the recording thread iterates,
	 * without a ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<OnTheDickListener> onTheDickListeners = new CopyOnWriteArrayList<OnTheDickListener>();
	private final int bufferSize;
	private final AudioRecord recorder;

	public synchronized void stop() {
		done = true;
	}

	
	public AudioRecordListener(){
		this(DEFAULT_SAMPLE_RATE);
	}
	{
		// The initializer runs on every construction, so each instance owns one recorder sized to
		// the platform minimum buffer.
		bufferSize = AudioRecord.getMinBufferSize(DEFAULT_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
		        AudioFormat.ENCODING_PCM_16BIT);

		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, DEFAULT_SAMPLE_RATE,
		        AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
	}

	public void addOnTheDickListener(OnTheDickListener o) {
		// The contains check keeps a listener from being registered twice, so it gets one callback
		// per event.
		if (!onTheDickListeners.contains(o)) {

			onTheDickListeners.add(o);
		}
	}

	public void removeOnTheDickListener(OnTheDickListener o) {
		onTheDickListeners.remove(o);
	}

	public void notifyOnTheDickListeners() {
		for (OnTheDickListener o : onTheDickListeners) {
			o.onTheDick();
		}
	}

	public void notifySoundLevelChanged(int peak) {
		for (OnTheDickListener o : onTheDickListeners) {
			o.onSoundLevelChanged(peak);
		}
	}

	public void start() {
		int idxBuffer = 0;
		short[] tempBuffer = new short[bufferSize];
		int maxAmp, minAmp, val;
		int bufferRead = 0;

		recorder.startRecording();
		while (!done) {
			bufferRead = recorder.read(tempBuffer, 0, bufferSize);
			if (bufferRead == AudioRecord.ERROR_INVALID_OPERATION) {
				throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");

			} else if (bufferRead == AudioRecord.ERROR_BAD_VALUE) {
				throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");

			} else if (bufferRead == AudioRecord.ERROR_INVALID_OPERATION) {
				throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
			}

			maxAmp = 0;
			minAmp = 0;
			// The peak is the largest absolute sample: samples -1500, 300 and 900 give maxAmp
			// 1500.
			for (idxBuffer = 0; idxBuffer < bufferSize; idxBuffer++) {
				val = Math.abs(tempBuffer[idxBuffer]);
				if (val < minAmp) {
					minAmp = val;
				}
				if (val > maxAmp) {
					maxAmp = val;
				}
			}
			// The level is reported for every buffer, whether or not it triggers.
			notifySoundLevelChanged(maxAmp);
			// With TRIGGER_LEVEL 1200, a peak of 1500 at t=5000 fires and sets timeSound, one at
			// 5800 is skipped, and one at 6100 fires again.
			long t = System.currentTimeMillis();
			// trigger at most once per second
			if (maxAmp > TRIGGER_LEVEL && t-timeSound>1000) {
				notifyOnTheDickListeners();
				timeSound = t;
			}
		}
		// Reached only when done ends the loop; after an exception, run()'s finally still releases
		// the recorder.
		recorder.stop();
	}


	@Override
	public void run() {
		// Exceptions, including the IllegalStateException for read errors, are printed here rather
		// than reaching the executor.
		try {
			start();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Frees the microphone whether the loop was stopped or failed.
			recorder.release();
		}
	}
}
