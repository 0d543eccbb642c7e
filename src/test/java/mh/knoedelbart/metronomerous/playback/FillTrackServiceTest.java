/*
 * Drives the playback service from the UI, the notification, media keys and audio-system events,
 * with audio writes captured by ShadowPcmAudioTrack. onsets() finds beat starts in the captured
 * PCM, so timing is checked in frames: 11025 between beats at 120 BPM and 22050 at 60 BPM, so
 * 22050 frames make one second. Before each test the capture is cleared and a service is
 * registered; after each test it is stopped. Service calls that touch the activity are carried out
 * on the main thread, so tests run TestHelper.idle() before checking the UI.
 */
package mh.knoedelbart.metronomerous.playback;

import static mh.knoedelbart.metronomerous.TestHelper.click;
import static mh.knoedelbart.metronomerous.TestHelper.waitFor;
import static mh.knoedelbart.metronomerous.playback.ShadowPcmAudioTrack.onsets;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.media.session.MediaButtonReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.NotificationActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.TestHelper;
import mh.knoedelbart.metronomerous.lists.arrangement.ArrElementBeat;
import mh.knoedelbart.metronomerous.lists.arrangement.Arrangement;
import mh.knoedelbart.metronomerous.lists.arrangement.ArrangementList;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPcmAudioTrack.class)
public class FillTrackServiceTest {

	/**
	 * Set anew before each test; one test replaces it when it starts a second run.
	 */
	private FillTrackService service;

	@Before
	public void registerService() {
		// The capture is static and outlives a test, so it is cleared before each one.
		ShadowPcmAudioTrack.clear();
		service = TestHelper.registerService();
	}

	@After
	public void stopPlayback() {
		// Stops the audio writer so that it cannot write into the next test's capture.
		service.stopPlaying();
	}

	@Test
	public void startButtonPlaysBeatsAtTheTempoAndStopButtonStops() {
		MetronomiconActivity activity = TestHelper.start().get();
		HorizSlideWheel bpmWheel = (HorizSlideWheel) activity.findViewById(R.id.bpmWheel);

		bpmWheel.setValueAndFireValueChangedEvent(120);
		activity.findViewById(R.id.btStartStop).performClick();
		// Polls until three beat starts show in the audio written since frame 0, with no track
		// named.
		assertTrue(waitFor(() -> onsets(ShadowPcmAudioTrack.pcm(null, 0)).size() >= 3));
		List<Integer> onsets = onsets(ShadowPcmAudioTrack.pcm(null, 0));
		// 120 BPM is half a second a beat, 22050 / 2 = 11025 frames; both gaps are checked so that
		// the spacing is shown to hold steady.
		assertEquals(11025, onsets.get(2) - onsets.get(1));
		assertEquals(11025, onsets.get(1) - onsets.get(0));
		assertTrue(service.isPlaying());
		assertTrue(playButtonShowsPlaying(activity));

		click(activity.findViewById(R.id.btStartStop));
		assertFalse(service.isPlaying());
		assertFalse(playButtonShowsPlaying(activity));
		sleep(100); // a frame already being written when stop came
		// Nothing written during the next 300 ms shows that the writer really stopped.
		int framesAtStop = ShadowPcmAudioTrack.frameCount();
		sleep(300);
		assertEquals(framesAtStop, ShadowPcmAudioTrack.frameCount());

		// started again at 60 BPM: a second apart
		bpmWheel.setValueAndFireValueChangedEvent(60);
		activity.findViewById(R.id.btStartStop).performClick();
		// Reading from framesAtStop leaves out the first run's audio, so the first two onsets here
		// belong to the new start.
		assertTrue(waitFor(() -> onsets(ShadowPcmAudioTrack.pcm(null, framesAtStop)).size() >= 2));
		onsets = onsets(ShadowPcmAudioTrack.pcm(null, framesAtStop));
		assertEquals(22050, onsets.get(1) - onsets.get(0));
		// Stopped here, and again in the After method.
		activity.findViewById(R.id.btStartStop).performClick();
	}

	@Test
	public void inTheBackgroundPlaybackGoesOnOnTheLongTrackOnlyIfSet() {
		ActivityController<MetronomiconActivity> controller = TestHelper.start();
		MetronomiconActivity activity = controller.get();
		// The setting is changed on the settings object directly, with no settings UI.
		activity.getCurrentSettings().keepPlayingInBackground = true;
		activity.findViewById(R.id.btStartStop).performClick();
		// In the foreground the audio goes to the short track.
		assertTrue(waitFor(() -> ShadowPcmAudioTrack.pcm(service.shortTrack, 0).length > 0));

		controller.pause();
		// Only audio written after the pause counts, so the check shows that the long track takes
		// over.
		int framesAtPause = ShadowPcmAudioTrack.frameCount();
		assertTrue(waitFor(() -> ShadowPcmAudioTrack.pcm(service.longTrack, framesAtPause).length > 0));
		assertTrue(service.isPlaying());
		assertTrue(service.getUsingLongTrack());

		// After resuming, the setting is cleared, and the next pause stops playback; idle runs the
		// main-thread work that the pause posts.
		controller.resume();
		activity.getCurrentSettings().keepPlayingInBackground = false;
		controller.pause();
		TestHelper.idle();
		assertFalse(service.isPlaying());
		assertFalse(playButtonShowsPlaying(activity));
	}

	@Test
	public void anArrangementPlaysItsBeatsInOrderAndStopsAtItsEnd() {
		MetronomiconActivity activity = TestHelper.start().get();
		Arrangement arrangement = new Arrangement("A", 120, false);
		// One bar of the empty element plays four beats at 120 BPM.
		ArrElementBeat fourBeatsAt120 = (ArrElementBeat) ArrElementBeat.createEmptyElement("4 at 120", null);
		fourBeatsAt120.setBars(1);
		arrangement.addElement(fourBeatsAt120);
		// Two beats that the name puts at 60 BPM follow the first four.
		arrangement.addElement(new ArrElementBeat("2 at 60", 1, 0.5, 0, new int[]{2, 0, 0, 0, 0, 0, 0, 0}, 2, new int[24 * 6], null));
		ArrangementList arrangementList = activity.getArrangementList();
		arrangementList.addNewEntryFromObject(arrangement);
		arrangementList.addNewEntryFromObject(new Arrangement("B", 100, false));
		// Tapping the first of two arrangements selects it and switches to arrangement mode.
		click(arrangementList.getLogic().getEntries().get(0).getView());
		assertTrue(activity.getArrangementMode());

		activity.findViewById(R.id.btStartStop).performClick();
		// The arrangement ends by itself; the frame count shows that it had played before it
		// stopped.
		assertTrue(waitFor(() -> !service.isPlaying() && ShadowPcmAudioTrack.frameCount() > 0));
		assertTrue(waitFor(() -> !playButtonShowsPlaying(activity)));
		List<Integer> onsets = onsets(ShadowPcmAudioTrack.pcm(null, 0));
		int[] spacing = new int[onsets.size() - 1];
		for (int i = 0; i < spacing.length; i++) spacing[i] = onsets.get(i + 1) - onsets.get(i);
		// Six onsets give five gaps: three between the four 120 BPM beats, 11025 from the last of
		// them to the first slow beat, and 22050 between the two slow beats.
		assertArrayEquals(new int[]{11025, 11025, 11025, 11025, 22050}, spacing);

		// the media key "next" selects the next arrangement, on the main thread
		service.onStartCommand(mediaKeyIntent(KeyEvent.KEYCODE_MEDIA_NEXT), 0, 1);
		// Runs the selection that the key handler posted.
		TestHelper.idle();
		assertEquals("B", ((Arrangement) arrangementList.getSelectedEntry().getObject()).getName());
	}

	@Test
	public void notificationOpensTheAppAndItsActionsAndMediaKeysChangeTempoAndStartStop() {
		Application application = RuntimeEnvironment.getApplication();
		MetronomiconActivity activity = TestHelper.start().get();
		HorizSlideWheel bpmWheel = (HorizSlideWheel) activity.findViewById(R.id.bpmWheel);
		bpmWheel.setValueAndFireValueChangedEvent(120);
		activity.findViewById(R.id.btStartStop).performClick();
		NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 appears once playback runs; actions 0 and 2 change the tempo and
		// action 1 is play/stop.
		assertTrue(waitFor(() -> shadowOf(notificationManager).getNotification(1) != null));
		Notification notification = shadowOf(notificationManager).getNotification(1);
		Notification.Action[] actions = notification.actions;
		assertEquals("Stop", actions[1].title);

		// its content brings the app forward
		Activity trampoline = Robolectric.buildActivity(NotificationActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).create().get();
		// The trampoline activity finishes itself and starts the main activity.
		assertTrue(trampoline.isFinishing());
		assertEquals(MetronomiconActivity.class.getName(), shadowOf(trampoline).getNextStartedActivity().getComponent().getClassName());

		// the tempo actions start the service with their intents (the host's part: deliver them)
		service.onStartCommand(shadowOf(actions[2].actionIntent).getSavedIntent(), 0, 1);
		service.onStartCommand(shadowOf(actions[0].actionIntent).getSavedIntent(), 0, 1);
		service.onStartCommand(shadowOf(actions[0].actionIntent).getSavedIntent(), 0, 1);
		// Both the beat manager and the wheel show the new tempo once the main thread has run.
		TestHelper.idle();
		assertEquals(115, activity.getBeatManager().getBPM());
		assertEquals(115, bpmWheel.getValue());

		// stop and play through MediaButtonReceiver, as the notification's play/stop action does
		deliverMediaButton(actions[1].actionIntent);
		TestHelper.idle();
		assertFalse(service.isPlaying());
		assertFalse(playButtonShowsPlaying(activity));
		// The rebuilt notification now offers "Play" on the same action slot.
		Notification.Action[] stoppedActions = shadowOf(notificationManager).getNotification(1).actions;
		assertEquals("Play", stoppedActions[1].title);
		deliverMediaButton(stoppedActions[1].actionIntent);
		TestHelper.idle();
		assertTrue(service.isPlaying());
		assertTrue(playButtonShowsPlaying(activity));
		// The pause key stops playback inside onStartCommand; no idle is needed.
		service.onStartCommand(mediaKeyIntent(KeyEvent.KEYCODE_MEDIA_PAUSE), 0, 1);
		assertFalse(service.isPlaying());
	}

	@Test
	public void startOnBeatWithSkipFirstBeatsSkipsTheBeatsOfTheSoundDelay() {
		MetronomiconActivity activity = TestHelper.start().get();
		((HorizSlideWheel) activity.findViewById(R.id.bpmWheel)).setValueAndFireValueChangedEvent(120);
		List<BeatToWrite> signalledBeats = new ArrayList<BeatToWrite>();
		// Stop events are left out. The listener adds under a lock because the test thread reads
		// the same list while it waits.
		activity.getNewBeatStartsSignaler().addNewBeatStartsEventListener(e -> { if (!e.stop) synchronized (signalledBeats) { signalledBeats.add(e.beat); } });

		activity.findViewById(R.id.btStartStop).performClick();
		assertTrue(waitFor(() -> !signalledBeats.isEmpty()));
		// With no start-on-beat options, the first signalled beat is beat 0.
		assertEquals(0, signalledBeats.get(0).getBeatNr());
		activity.findViewById(R.id.btStartStop).performClick();
		signalledBeats.clear();

		// 120 ms frame + 380 ms sound delay = one beat at 120 BPM; one bar of count-in
		activity.getCurrentSettings().delaySound = 380;
		// Opening the settings panel makes the count-in wheel and checkboxes available.
		activity.findViewById(R.id.btSettings).performClick();
		((HorizSlideWheel) activity.findViewById(R.id.countinWheel)).setValueAndFireValueChangedEvent(1);
		((CheckBox) activity.findViewById(R.id.cbStartPlaybackOnBeat)).performClick();
		((CheckBox) activity.findViewById(R.id.cbStartPlaybackOnBeatSkipFirstBeat)).performClick();
		activity.findViewById(R.id.btStartStop).performClick();
		assertTrue(waitFor(() -> !signalledBeats.isEmpty()));
		// The first signalled beat is beat 1 of the count-in bar -1: beat 0 fell within the delay
		// and was skipped.
		assertEquals(-1, signalledBeats.get(0).getBarNr());
		assertEquals(1, signalledBeats.get(0).getBeatNr());
		assertTrue(ShadowToast.getTextOfLatestToast().contains(" 2. "));
		activity.findViewById(R.id.btStartStop).performClick();
	}

	@Test
	public void audioFocusAndBluetoothOutputAreFollowedUnlessSetOtherwise() {
		MetronomiconActivity activity = TestHelper.start().get();
		// The shadow of the service's audio manager, used to read its focus request and to add or
		// remove output devices.
		ShadowAudioManager audioManager = shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE));
		activity.findViewById(R.id.btStartStop).performClick();
		assertTrue(waitFor(() -> service.isPlaying()));

		// another app takes the audio focus
		ShadowAudioManager.AudioFocusRequest focusRequest = audioManager.getLastAudioFocusRequest();
		// Focus loss is sent through the listener that the service's own request registered.
		focusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		TestHelper.idle();
		assertFalse(service.isPlaying());
		assertFalse(playButtonShowsPlaying(activity));
		activity.getCurrentSettings().bypassAudioFocus = true;
		activity.findViewById(R.id.btStartStop).performClick();
		assertTrue(waitFor(() -> service.isPlaying()));
		// With bypass on, starting again makes no new focus request, so the last request is still
		// the same object.
		assertSame(focusRequest, audioManager.getLastAudioFocusRequest());

		// a Bluetooth output switches to the Bluetooth sound delay, unless auto switch is off
		AudioDeviceInfo bluetooth = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
		// Adding an A2DP output with notification switches the current delay type to Bluetooth, 1.
		audioManager.addOutputDevice(bluetooth, true);
		assertEquals(1, activity.getCurrentSettings().delaySoundCurrentType);
		activity.getCurrentSettings().autoSwitchSoundDelays = false;
		// With auto switch off, removing the device leaves the type at 1.
		audioManager.removeOutputDevice(bluetooth, true);
		assertEquals(1, activity.getCurrentSettings().delaySoundCurrentType);
	}

	/** The output found when the app connects, Bluetooth or not, gives the delay, whatever the last run saved. */
	@Test
	public void theOutputFoundWhenTheAppConnectsGivesTheDelay() {
		ShadowAudioManager audioManager = shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE));
		AudioDeviceInfo bluetooth = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
		// The Bluetooth output exists before the activity starts.
		audioManager.addOutputDevice(bluetooth, true);
		ActivityController<MetronomiconActivity> controller = TestHelper.start();
		// The settings panel is opened so that the delay radio buttons can be read after starting.
		click(controller.get().findViewById(R.id.btSettings));
		click(controller.get().findViewById(R.id.btStartStop));
		assertTrue(((RadioButton) controller.get().findViewById(R.id.rbSettingsDelaySoundBluetooth)).isChecked());
		assertEquals(1, controller.get().getCurrentSettings().delaySoundCurrentType);
		click(controller.get().findViewById(R.id.btStartStop));
		controller.pause().stop().destroy();
		// The device is removed after the first run ends, so the second run connects without
		// Bluetooth.
		audioManager.removeOutputDevice(bluetooth, true);

		// A second registration for the restarted app.
		service = TestHelper.registerService();
		MetronomiconActivity activity = TestHelper.start().get();
		click(activity.findViewById(R.id.btSettings));
		activity.findViewById(R.id.btStartStop).performClick();
		assertTrue(waitFor(() -> service.isPlaying()));
		// The default delay is chosen, though the last run ended on Bluetooth.
		assertTrue(((RadioButton) activity.findViewById(R.id.rbSettingsDelaySoundDefault)).isChecked());
		assertEquals(0, activity.getCurrentSettings().delaySoundCurrentType);
	}

	@Test
	public void aMediaPlayKeyAfterTheAppStoppedLeavesNoNotification() {
		MetronomiconActivity activity = TestHelper.start().get();
		activity.findViewById(R.id.btStartStop).performClick();
		assertTrue(waitFor(() -> service.isPlaying()));
		click(activity.findViewById(R.id.btStartStop));

		// A play key after the user stopped playback, with a later start id: no notification
		// stays, the service leaves the foreground and nothing plays.
		service.onStartCommand(mediaKeyIntent(KeyEvent.KEYCODE_MEDIA_PLAY), 0, 2);
		NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notificationManager).getNotification(1));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertFalse(service.isPlaying());
	}

	/** Beats due soon after a stop, already queued or waited for, reach no listener after its stop event. */
	@Test
	public void theStopEventIsTheLastEventTheSignalerSends() {
		// A standalone signaler, with no activity.
		NewBeatStartsSignaler signaler = new NewBeatStartsSignaler(0);
		List<Boolean> stops = Collections.synchronizedList(new ArrayList<Boolean>());
		signaler.addNewBeatStartsEventListener(e -> stops.add(e.stop));
		long now = System.nanoTime();
		// 30 beats due 10 ms apart cover about 300 ms. Stop comes after the first one arrives, and
		// the 400 ms sleep outlasts the rest of the schedule, so any late beat would be recorded
		// after the stop.
		for (int i = 0; i < 30; i++) signaler.addEvent(null, now + i * 10_000_000L);
		assertTrue(waitFor(() -> !stops.isEmpty()));
		signaler.stop();
		sleep(400);
		assertTrue(stops.get(stops.size() - 1));
	}

	/** MediaButtonReceiver forwards the key to the service with startForegroundService; the host then delivers it. */
	private void deliverMediaButton(PendingIntent pendingIntent) {
		Application application = RuntimeEnvironment.getApplication();
		// Cleared so that getNextStartedService returns the intent the receiver starts.
		shadowOf(application).clearStartedServices();
		new MediaButtonReceiver().onReceive(application, shadowOf(pendingIntent).getSavedIntent());
		// The started intent is handed to the service by hand, with start id 1.
		service.onStartCommand(shadowOf(application).getNextStartedService(), 0, 1);
	}

	private static Intent mediaKeyIntent(int keyCode) {
		// A key-down media button intent, as the system would deliver it.
		return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private static boolean playButtonShowsPlaying(MetronomiconActivity activity) {
		// The play button's first child shows the play background colour while playback runs.
		GradientDrawable background = (GradientDrawable) ((ViewGroup) activity.findViewById(R.id.btStartStop)).getChildAt(0).getBackground();
		return background.getColor().getDefaultColor() == activity.getResources().getColor(R.color.playbuttonBackgroundPlay);
	}

	private static void sleep(long ms) {
		try {
			// Wraps the interruption so that callers need no checked exception.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
