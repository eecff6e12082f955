/*
 * Exercises the hush screen and its audio service under Robolectric, against a simulated
 * microphone and media player. Each test sets the shared samples field, which every microphone
 * read copies into the buffer. It then runs the main looper until the screen, the seek bar or the
 * service's recording thread shows the expected effect. setUp creates one service per test and
 * registers it as the bind target, and launch delivers the service's start intents by hand, so the
 * service runs inside the test. tearDown stops listening and joins every reader thread so no loop
 * outlives its test.
 */
package com.synotra.blah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class HushDroidActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every thread that has read the microphone, so one entry per recording loop that has run.
	 */
	private final Set<Thread> readers = ConcurrentHashMap.newKeySet();
	/**
	 * Every recorder the shadow built; released() checks the first one.
	 */
	private final Set<AudioRecord> recorders = ConcurrentHashMap.newKeySet();
	/**
	 * Shadows of every media player created, so a test can count the shush sounds played.
	 */
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
	/**
	 * Start intents delivered by launch, in order; its size also gives the start id passed to
	 * onStartCommand.
	 */
	private final List<Intent> started = new ArrayList<Intent>();
	/**
	 * Read on a recording thread and written by tests, hence volatile; a single zero means
	 * silence, and null makes reads fail.
	 */
	private volatile short[] samples = { 0 };
	private AudioService service;
	private ActivityController<HushDroidActivity> controller;

	@Before
	public void setUp() {
		// The level is a static field that outlives a test, so it is reset to the default 1200
		// before each one.
		AudioRecordListener.TRIGGER_LEVEL = 1200;
		// The microphone: every read fills the buffer with the current samples, about 100 times a second;
		// null samples make the read fail.
		ShadowAudioRecord.AudioRecordSource microphone = new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
				readers.add(Thread.currentThread());
				short[] s = samples;
				if (s == null) {
					return AudioRecord.ERROR_BAD_VALUE;
				}
				// Repeats the samples cyclically: for samples {500, -1000, 300} and size 5 the
				// buffer gets 500, -1000, 300, 500, -1000.
				for (int i = 0; i < size; i++) {
					buffer[offset + i] = s[i % s.length];
				}
				try {
					// The pause paces the loop at about 100 reads a second and keeps it from
					// spinning.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the reading loop can still see the interrupt.
					Thread.currentThread().interrupt();
				}
				return size;
			}
		};
		ShadowAudioRecord.setSourceProvider(recorder -> {
			recorders.add(recorder);
			return microphone;
		});
		// Every sound lasts 500 ms with no preparation delay, which endSound relies on.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		service = Robolectric.buildService(AudioService.class).create().get();
		// Makes any bind to AudioService connect to this same instance, so the screen and the test
		// share one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
		        service.onBind(new Intent(app, AudioService.class)));
	}

	@After
	public void tearDown() throws InterruptedException {
		// Stops the loop before joining; each join waits at most two seconds, so a stuck loop
		// delays the run rather than hanging it.
		service.stopListening();
		for (Thread t : readers) {
			t.join(2000);
		}
	}

	/** Launches the screen as the host does: it binds the service, whose start intents are then delivered. */
	private HushDroidActivity launch() {
		// setup drives the screen to resumed, and idle then runs whatever it posted before the
		// started intents are collected.
		controller = Robolectric.buildActivity(HushDroidActivity.class).setup();
		idle();
		Intent i;
		// Drains every startService intent the shadow application recorded; the start id is the
		// count of delivered intents, starting at 1.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (i.getAction() != null) { // bind intents are listed too
				started.add(i);
				service.onStartCommand(i, 0, started.size());
			}
		}
		return controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for two seconds at most. */
	private static boolean await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 200 times, sleeping 10 ms and then idling the looper so posts from the
		// recording thread run; the final check is returned for the caller to assert.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		return condition.getAsBoolean();
	}

	private static int shownPose(HushDroidActivity activity) {
		ImageView droid = activity.findViewById(R.id.droid);
		return shadowOf(droid.getDrawable()).getCreatedFromResId();
	}

	private static SeekBar seekBar(HushDroidActivity activity) {
		return activity.findViewById(R.id.seekbar);
	}

	private void awaitReading() throws InterruptedException {
		assertTrue("microphone not read", await(() -> !readers.isEmpty()));
	}

	private boolean released() {
		// Expects exactly one recorder built in the test; the microphone counts as released once
		// its state is uninitialized.
		return recorders.iterator().next().getState() == AudioRecord.STATE_UNINITIALIZED;
	}

	private void awaitEnded(Thread reader) throws InterruptedException {
		// Joins first so that the release check only waits on the looper after the thread has
		// ended.
		reader.join(2000);
		assertFalse("recording loop still running", reader.isAlive());
		assertTrue("microphone not released", await(this::released));
	}

	@Test
	public void opensAtRestAtTheDefaultLevelAndStartsListening() throws InterruptedException {
		HushDroidActivity activity = launch();

		assertEquals(R.drawable.droid_pose_default, shownPose(activity));
		assertEquals(20000, seekBar(activity).getMax());
		assertEquals(1200, seekBar(activity).getProgress());
		assertEquals(1, started.size());
		assertEquals(AudioService.ACTION_START_LISTENING, started.get(0).getAction());
		assertEquals(AudioService.class.getName(), started.get(0).getComponent().getClassName());
		assertTrue(app.getSharedPreferences("PREFS", 0).getBoolean("key_enabled", false));
		awaitReading();
	}

	@Test
	public void movingTheSeekBarSetsTheLevelAndANewLaunchRestoresIt() {
		seekBar(launch()).setProgress(5000);
		assertEquals(5000, AudioRecordListener.TRIGGER_LEVEL);
		// Because the static level is reset next, the second launch can only get 5000 from what
		// the first screen saved.
		controller.pause().stop().destroy();

		AudioRecordListener.TRIGGER_LEVEL = 1200; // a new process starts from the default
		assertEquals(5000, seekBar(launch()).getProgress());
		assertEquals(5000, AudioRecordListener.TRIGGER_LEVEL);
	}

	@Test
	public void startIntentStartsOneLoopAndStopIntentEndsIt() throws InterruptedException {
		Intent start = new Intent(app, AudioService.class).setAction(AudioService.ACTION_START_LISTENING);
		service.onStartCommand(start, 0, 1);
		awaitReading();
		// A repeated start and a null intent must not start another loop; the 200 ms pause gives a
		// wrongly started loop time to read.
		service.onStartCommand(start, 0, 2);
		service.onStartCommand(null, 0, 3);
		Thread.sleep(200);
		assertEquals(1, readers.size());
		Thread reader = readers.iterator().next();
		assertTrue(reader.isAlive());

		service.onStartCommand(new Intent(app, AudioService.class).setAction(AudioService.ACTION_STOP_LISTENING), 0, 4);
		awaitEnded(reader);
	}

	@Test
	public void aReadErrorEndsTheLoopAndReleasesTheMicrophone() throws InterruptedException {
		service.startListening();
		awaitReading();
		// With null samples, the next read returns ERROR_BAD_VALUE.
		samples = null;
		assertTrue("microphone not released", await(this::released));
	}

	@Test
	public void peakAbsoluteSampleIsShownAsSecondaryProgress() throws InterruptedException {
		SeekBar seekBar = seekBar(launch());
		samples = new short[] { 500, -1000, 300 };
		// The peak is the largest absolute value: 1000 from -1000 beats 500 and 300.
		assertTrue(await(() -> seekBar.getSecondaryProgress() == 1000));
	}

	@Test
	public void loudPeakPlaysAShushWhileTheDroidPoses() throws InterruptedException {
		HushDroidActivity activity = launch();
		samples = new short[] { 2000 };
		assertTrue("no pose", await(() -> shownPose(activity) != R.drawable.droid_pose_default));
		// The pose and the sound are each chosen from several, so any of them is accepted.
		assertTrue(shownPose(activity) == R.drawable.droid_pose_1 || shownPose(activity) == R.drawable.droid_pose_2);
		assertEquals(1, players.size());
		int sound = players.get(0).getSourceResId();
		assertTrue(sound == R.raw.shh1 || sound == R.raw.shh2 || sound == R.raw.shh3 || sound == R.raw.shh4);
		assertTrue(players.get(0).isReallyPlaying());

		endSound();
		assertEquals(R.drawable.droid_pose_default, shownPose(activity));
	}

	@Test
	public void onlyAPeakAboveTheLevelPlaysAndAtMostOnceASecond() throws InterruptedException {
		HushDroidActivity activity = launch();
		// A peak exactly at the level of 1200 must not trigger; seeing 1200 as secondary progress
		// proves it was read, and the extra 100 ms gives a wrong trigger time to show.
		samples = new short[] { 1200 };
		assertTrue(await(() -> seekBar(activity).getSecondaryProgress() == 1200));
		Thread.sleep(100);
		idle();
		assertTrue("a peak equal to the level played", players.isEmpty());

		// -1201 has an absolute value of 1201, just above the level, so a negative peak must
		// trigger.
		samples = new short[] { -1201 };
		assertTrue("no pose", await(() -> shownPose(activity) != R.drawable.droid_pose_default));
		endSound();
		// The samples are still loud, so a second player here would mean the once-a-second limit
		// did not hold.
		Thread.sleep(200);
		idle();
		assertEquals("played again within the second", 1, players.size());
	}

	@Test
	public void leavingBeforeTheServiceConnectsStillUnbinds() {
		// Never idles the looper, so the screen is torn down before any queued connection callback
		// runs.
		Robolectric.buildActivity(HushDroidActivity.class).create().start().stop().destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void leavingStopsListeningAndUnbinds() throws InterruptedException {
		launch();
		awaitReading();
		// Pausing and stopping alone, before destroy, should end the loop and free the microphone.
		controller.pause().stop();
		awaitEnded(readers.iterator().next());

		controller.destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	/** Runs the main looper past the sound's 500 ms, so that it completes. */
	private static void endSound() {
		// Advances the looper clock by 600 ms, past the 500 ms duration set in setUp, so the
		// completion callback runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}
}
