package mh.knoedelbart.metronomerous.playback;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.VibManager;
import mh.knoedelbart.metronomerous.lists.ListBase;
import mh.knoedelbart.metronomerous.lists.arrangement.Arrangement;
import mh.knoedelbart.metronomerous.lists.arrangement.ArrangementList;
import mh.knoedelbart.metronomerous.lists.beatlist.BeatList;
import mh.knoedelbart.metronomerous.settings.ApplicationSettingsV3;

/**
 * Foreground service that plays the metronome: a Timer runs the FillBufferTask, which writes the
 * beats of the BeatManager frame by frame into the short track (app in front) or the long track
 * (app in the background). It owns the media session, the notification and the audio focus.
 */
public class FillTrackService extends Service {
    private static final String CUSTOM_ACTION_DECR_TEMPO = "mh.knoedelbart.metronomerous.CUSTOM_ACTION_DECR_TEMPO";
    private static final String CUSTOM_ACTION_INCR_TEMPO = "mh.knoedelbart.metronomerous.CUSTOM_ACTION_INCR_TEMPO";

    /**
     * Beats queued for writing. FillBufferTask fills and drains it under fsListManipulationMutex.
     */
    static ArrayList<BeatToWrite> fsList = new ArrayList<BeatToWrite>();
    AudioTrack shortTrack;
    AudioTrack longTrack;

    private final IBinder binder = new FillTrackServiceBinder();
    private final ReentrantLock trackSwitchMutex = new ReentrantLock();
    private final ReentrantLock fsListManipulationMutex = new ReentrantLock();
    private Timer timer;

    private BeatManager beatManager;
    private NewBeatStartsSignaler newBeatStartsSignaler;
    private VibManager vibManager;
    private BeatList beatList;
    private ArrangementList arrangementList;
    private ApplicationSettingsV3 currentSettings;
    private MediaSessionHelper mediaSessionHelper;
    private AudioManager audioManager;

    private volatile boolean playing = false;
    private boolean arrangementMode = false;
    private boolean usingLongTrack = false;
    private boolean trackSwitchIsPending = false;
    private int lengthShortTrackMs = MetronomiconActivity.SHORTFRAMEBUFFER_LENGTH_IN_MS_DEFAULT;
    private int lengthLongTrackMs = MetronomiconActivity.LONGFRAMEBUFFER_LENGTH_IN_MS_DEFAULT;
    private boolean outputIsBluetooth = false;

    private List<MediaButtonEventListener> mediaButtonEventListeners = new CopyOnWriteArrayList<MediaButtonEventListener>();
    private List<PlaybackDeviceChangedEventListener> playbackDeviceChangedListeners = new CopyOnWriteArrayList<PlaybackDeviceChangedEventListener>();

    public class FillTrackServiceBinder extends Binder {
        public FillTrackService getService() {
            return FillTrackService.this;
        }
    }

    @Override
    public void onCreate() {
        Log.v("asdf", "service onCreate");
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The notification is needed by the first onStartCommand, which comes before init.
        mediaSessionHelper = new MediaSessionHelper(this);
        mediaSessionHelper.setCallbacks(new MediaSessionCallbacks());
        // A null handler delivers the device callbacks on the main thread.
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
    }

    /**
     * Reached by startForegroundService from the app, by MediaButtonReceiver (media keys and the
     * play/stop/skip actions of the notification) and by the tempo actions of the notification.
     * Each call goes to the foreground with a notification showing the state after the action.
     * A media key before the app's init cannot play: the service then leaves again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Headsets send a down and an up event per press; only the down event acts.
            if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                handleMediaKey(keyEvent.getKeyCode());
            }
        } else if (CUSTOM_ACTION_DECR_TEMPO.equals(action) || CUSTOM_ACTION_INCR_TEMPO.equals(action)) {
            changeTempo(action);
        }

        startForeground(1, mediaSessionHelper.createInitialNotification(playing, arrangementMode));
        if (Intent.ACTION_MEDIA_BUTTON.equals(action) && serviceNeedsInit()) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        Log.v("asdf", "service onDestroy");
        stopPlaying();
        audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
        mediaSessionHelper.onDestroy();
        releaseTracks();
        super.onDestroy();
    }

    /**
     * Called by the app on every connect before startPlaying. The tracks are built here with the
     * current track lengths, so changed lengths apply from the next start.
     */
    public void init(BeatManager beatManager, NewBeatStartsSignaler signaler, VibManager vibManager, BeatList beatList, ArrangementList arrangementList, boolean arrangementMode, int lengthShortTrackMs, int lengthLongTrackMs, MetronomiconActivity activity) {
        Log.v("asdf", "service init");
        this.beatManager = beatManager;
        this.newBeatStartsSignaler = signaler;
        this.vibManager = vibManager;
        this.beatList = beatList;
        this.arrangementList = arrangementList;
        this.arrangementMode = arrangementMode;
        this.lengthShortTrackMs = lengthShortTrackMs;
        this.lengthLongTrackMs = lengthLongTrackMs;

        releaseTracks();
        shortTrack = createTrack(lengthShortTrackMs);
        longTrack = createTrack(lengthLongTrackMs);
        usingLongTrack = false;
        trackSwitchIsPending = false;
    }

    public boolean serviceNeedsInit() {
        return beatManager == null;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Does nothing while playing or before init. Without the audio focus (unless bypassed) it does
     * not start either.
     */
    public synchronized void startPlaying() {
        if (playing || serviceNeedsInit()) return;

        if (!currentSettings.bypassAudioFocus && audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return;
        }

        fsListManipulationMutex.lock();
        fsList.clear();
        fsListManipulationMutex.unlock();
        beatManager.reset();
        if (arrangementMode && arrangementList != null && arrangementList.getSelectedEntry() != null) {
            beatManager.getArrangementPlayManager().setArrangementToPlay((Arrangement) arrangementList.getSelectedEntry().getObject());
        }
        beatManager.setNumberOfSkippedBeats(calcNumberOfSkippedBeats());

        (usingLongTrack ? longTrack : shortTrack).play();

        // Marked as playing before the task runs, because the task may stop at once (empty
        // arrangement) and stopPlaying only acts while playing.
        playing = true;
        mediaSessionHelper.setMediaSessionStatePlaying(arrangementMode);
        fireMediaButtonEvent(MediaSessionHelper.NotificationActions.Start);

        // The blocking write in the task paces playback, so the task is called more often than
        // frames are played: every half of the shorter frame.
        FillBufferTask.stopInstance();
        timer = new Timer();
        timer.schedule(FillBufferTask.getInstance(this, trackSwitchMutex, fsListManipulationMutex, newBeatStartsSignaler), 0, Math.max(1, Math.min(getEffectiveShortFrameBufferLengthMs(), getEffectiveLongFrameBufferLengthMs()) / 2));
    }

    /**
     * Also called by FillBufferTask on the Timer thread when the beats end (end of an arrangement
     * or of a speed run). Does nothing when not playing.
     */
    synchronized void stopPlaying() {
        if (!playing) return;
        playing = false;

        FillBufferTask.stopInstance();
        timer.cancel();
        shortTrack.pause();
        shortTrack.flush();
        longTrack.pause();
        longTrack.flush();

        fsListManipulationMutex.lock();
        fsList.clear();
        fsListManipulationMutex.unlock();
        beatManager.reset();
        newBeatStartsSignaler.stop();

        if (!currentSettings.bypassAudioFocus) {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
        mediaSessionHelper.setMediaSessionStateStopped(arrangementMode);
        fireMediaButtonEvent(MediaSessionHelper.NotificationActions.Stop);
    }

    /**
     * The app leaves: playback stops, the app's objects are dropped (the next connect runs init
     * again) and the service ends.
     */
    public void stopPlayAndDetachFromUi() {
        stopPlaying();
        mediaButtonEventListeners.clear();
        playbackDeviceChangedListeners.clear();
        beatManager = null;
        newBeatStartsSignaler = null;
        vibManager = null;
        beatList = null;
        arrangementList = null;
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * true: the long track (app in the background), false: the short track. While playing, the
     * switch is left to FillBufferTask, which makes it between two frames.
     */
    public void switchTrackLength(boolean useLongTrack) {
        trackSwitchMutex.lock();
        if (playing) {
            trackSwitchIsPending = (useLongTrack != usingLongTrack);
        } else {
            usingLongTrack = useLongTrack;
            trackSwitchIsPending = false;
        }
        trackSwitchMutex.unlock();
    }

    boolean getTrackSwitchIsPending() {
        return trackSwitchIsPending;
    }

    void clearTrackSwitchIsPending() {
        trackSwitchIsPending = false;
    }

    void toogleUsingLongTrack() {
        usingLongTrack = !usingLongTrack;
    }

    boolean getUsingLongTrack() {
        return usingLongTrack;
    }

    int getEffectiveShortFrameBufferLengthMs() {
        return lengthShortTrackMs;
    }

    int getEffectiveLongFrameBufferLengthMs() {
        return lengthLongTrackMs;
    }

    int getEffectiveFrameBufferLengthToUse() {
        return usingLongTrack ? lengthLongTrackMs : lengthShortTrackMs;
    }

    public BeatManager getBeatManager() {
        return beatManager;
    }

    public VibManager getVibManager() {
        return vibManager;
    }

    public NewBeatStartsSignaler getNewBeatStartsSignaler() {
        return newBeatStartsSignaler;
    }

    public void setBeatList(BeatList beatList) {
        this.beatList = beatList;
    }

    public void setArrangementList(ArrangementList arrangementList) {
        this.arrangementList = arrangementList;
    }

    public ArrangementList getArrangementList() {
        return arrangementList;
    }

    public void setArrangementMode(boolean arrangementMode) {
        this.arrangementMode = arrangementMode;
    }

    boolean getArrangementMode() {
        return arrangementMode;
    }

    /**
     * Called by the app on every connect, after it has registered its listeners: an output that
     * changed while nobody listened is reported now. A new service starts from the output that the
     * settings' current delay stands for.
     */
    public void setCurrentSettings(ApplicationSettingsV3 settings) {
        if (this.currentSettings == null) outputIsBluetooth = settings.delaySoundCurrentType == 1;
        this.currentSettings = settings;
        checkPlaybackDevice();
    }

    /**
     * With "start playback on beat" and "skip first beats", the beats that pass before the first
     * sound is heard (the silent first frame plus the sound delay of the current output) are
     * skipped, to the nearest beat. Example: 120 ms frame, 340 ms delay, 120 BPM (500 ms) gives 1.
     */
    private int calcNumberOfSkippedBeats() {
        if (!(currentSettings.startPlaybackOnBeat && currentSettings.startPlaybackOnBeatSkipFirstBeats)) return 0;

        int soundDelayMs = currentSettings.delaySoundCurrentType == 1 ? currentSettings.delaySoundBluetooth : currentSettings.delaySound;
        return (int) Math.round((getEffectiveFrameBufferLengthToUse() + soundDelayMs) * beatManager.getBPM() / 60000.0);
    }

    private AudioTrack createTrack(int lengthMs) {
        AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
        attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        attributesBuilder.setUsage(AudioAttributes.USAGE_MEDIA);

        AudioFormat.Builder formatBuilder = new AudioFormat.Builder();
        formatBuilder.setEncoding(AudioFormat.ENCODING_PCM_16BIT);
        formatBuilder.setSampleRate(MetronomiconActivity.SAMPLE_RATE);
        formatBuilder.setChannelMask(AudioFormat.CHANNEL_OUT_MONO);

        // One frame: two bytes per 16-bit sample.
        int samples = (int) (MetronomiconActivity.SAMPLE_RATE / (1000.0 / lengthMs));
        return new AudioTrack(attributesBuilder.build(), formatBuilder.build(), samples * 2, AudioTrack.MODE_STREAM, 0);
    }

    private void releaseTracks() {
        if (shortTrack != null) shortTrack.release();
        if (longTrack != null) longTrack.release();
    }

    /**
     * Tempo steps as the app's -/+ buttons make them.
     */
    private void changeTempo(String action) {
        if (serviceNeedsInit()) return;

        if (CUSTOM_ACTION_DECR_TEMPO.equals(action)) {
            beatManager.decrBPMWithBorderCheck(currentSettings.manualTempoDecrIncrMode, currentSettings.manualTempoDecrInrcBpmStepSize, currentSettings.manualTempoDecrInrcPercentStepSize);
            fireMediaButtonEvent(MediaSessionHelper.NotificationActions.DecrTempo);
        } else {
            beatManager.incrBPMWithBorderCheck(currentSettings.manualTempoDecrIncrMode, currentSettings.manualTempoDecrInrcBpmStepSize, currentSettings.manualTempoDecrInrcPercentStepSize);
            fireMediaButtonEvent(MediaSessionHelper.NotificationActions.IncrTempo);
        }
    }

    /**
     * Previous/next step through the active list on the main thread; its selection change then
     * restarts playback with the new entry.
     */
    private void skipInList(final boolean forward) {
        final ListBase list = arrangementMode ? arrangementList : beatList;
        if (list == null) return;

        list.post(new Runnable() {
            @Override
            public void run() {
                if (forward)
                    list.forwardButtonClicked();
                else
                    list.backwardButtonClicked();
            }
        });
    }

    private void handleMediaKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                startPlaying();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                stopPlaying();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                skipInList(false);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                skipInList(true);
                break;
        }
    }

    private class MediaSessionCallbacks extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            startPlaying();
        }

        @Override
        public void onPause() {
            stopPlaying();
        }

        @Override
        public void onStop() {
            stopPlaying();
        }

        @Override
        public void onSkipToPrevious() {
            skipInList(false);
        }

        @Override
        public void onSkipToNext() {
            skipInList(true);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            changeTempo(action);
        }
    }

    /**
     * Another app taking the focus for good or for a while (a call) stops playback; short
     * interruptions that allow ducking do not.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                stopPlaying();
            }
        }
    };

    /**
     * Reports only switches between a Bluetooth output and the other outputs.
     */
    private final AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            checkPlaybackDevice();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            checkPlaybackDevice();
        }
    };

    private void checkPlaybackDevice() {
        boolean isBluetooth = false;
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER)
                isBluetooth = true;
        }

        // While nobody listens the state is not stored, so the next connect still reports it.
        if (isBluetooth == outputIsBluetooth || playbackDeviceChangedListeners.isEmpty()) return;
        outputIsBluetooth = isBluetooth;

        if (currentSettings != null && currentSettings.autoSwitchSoundDelays) {
            PlaybackDeviceChangedEvent event = new PlaybackDeviceChangedEvent(this, isBluetooth);
            for (PlaybackDeviceChangedEventListener l : playbackDeviceChangedListeners) {
                l.handlePlaybackDeviceChangedEvent(event);
            }
        }
    }

/********************************************************************************************************
 *********************** Event system ************************************************
 *******************************************************************************************************/

    public class MediaButtonEvent extends EventObject {
        private static final long serialVersionUID = 1L;
        public MediaSessionHelper.NotificationActions Action;

        public MediaButtonEvent(Object source, MediaSessionHelper.NotificationActions action) {
            super(source);
            Action = action;
        }
    }

    public interface MediaButtonEventListener {
        public void handleMediaButtonEvent(MediaButtonEvent e);
    }

    public void addMediaButtonEventListener(MediaButtonEventListener l) {
        mediaButtonEventListeners.add(l);
    }

    public void removeMediaButtonEventListener(MediaButtonEventListener l) {
        mediaButtonEventListeners.remove(l);
    }

    private void fireMediaButtonEvent(MediaSessionHelper.NotificationActions action) {
        MediaButtonEvent event = new MediaButtonEvent(this, action);
        for (MediaButtonEventListener l : mediaButtonEventListeners) {
            l.handleMediaButtonEvent(event);
        }
    }

    public class PlaybackDeviceChangedEvent extends EventObject {
        private static final long serialVersionUID = 1L;
        public boolean IsBluetooth;

        public PlaybackDeviceChangedEvent(Object source, boolean isBluetooth) {
            super(source);
            IsBluetooth = isBluetooth;
        }
    }

    public interface PlaybackDeviceChangedEventListener {
        public void handlePlaybackDeviceChangedEvent(PlaybackDeviceChangedEvent e);
    }

    public void addPlaybackDeviceChangedListener(PlaybackDeviceChangedEventListener l) {
        playbackDeviceChangedListeners.add(l);
    }

    public void removePlaybackDeviceChangedListener(PlaybackDeviceChangedEventListener l) {
        playbackDeviceChangedListeners.remove(l);
    }
}
