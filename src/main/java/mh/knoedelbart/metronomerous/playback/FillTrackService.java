package mh.knoedelbart.metronomerous.playback;

import android.app.Service;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.EventObject;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.VibManager;
import mh.knoedelbart.metronomerous.lists.arrangement.ArrangementList;
import mh.knoedelbart.metronomerous.lists.beatlist.BeatList;
import mh.knoedelbart.metronomerous.settings.ApplicationSettingsV3;

// SKELETON: to be completed
public class FillTrackService extends Service {
	static ArrayList<BeatToWrite> fsList = new ArrayList<BeatToWrite>();
	AudioTrack shortTrack;
	AudioTrack longTrack;
	private final IBinder binder = new FillTrackServiceBinder();

	public class FillTrackServiceBinder extends Binder {
		public FillTrackService getService() { return FillTrackService.this; }
	}

	public interface MediaButtonEventListener { void handleMediaButtonEvent(MediaButtonEvent e); }

	public class MediaButtonEvent extends EventObject {
		public MediaSessionHelper.NotificationActions Action;
		public MediaButtonEvent(Object source, MediaSessionHelper.NotificationActions action) { super(source); Action = action; }
	}

	public interface PlaybackDeviceChangedEventListener { void handlePlaybackDeviceChangedEvent(PlaybackDeviceChangedEvent e); }

	public class PlaybackDeviceChangedEvent extends EventObject {
		public boolean IsBluetooth;
		public PlaybackDeviceChangedEvent(Object source, boolean isBluetooth) { super(source); IsBluetooth = isBluetooth; }
	}

	@Override
	public IBinder onBind(Intent intent) { return binder; }

	public boolean isPlaying() { return false; }
	public void switchTrackLength(boolean useLongTrack) { }
	public void addMediaButtonEventListener(MediaButtonEventListener l) { }
	public void removeMediaButtonEventListener(MediaButtonEventListener l) { }
	public void addPlaybackDeviceChangedListener(PlaybackDeviceChangedEventListener l) { }
	public void removePlaybackDeviceChangedListener(PlaybackDeviceChangedEventListener l) { }
	public void stopPlayAndDetachFromUi() { }
	public BeatManager getBeatManager() { return null; }
	public VibManager getVibManager() { return null; }
	public NewBeatStartsSignaler getNewBeatStartsSignaler() { return null; }
	public void setBeatList(BeatList beatList) { }
	public void setArrangementList(ArrangementList arrangementList) { }
	public ArrangementList getArrangementList() { return null; }
	public void setArrangementMode(boolean arrangementMode) { }
	public void setCurrentSettings(ApplicationSettingsV3 settings) { }
	public boolean serviceNeedsInit() { return true; }
	public void init(BeatManager beatManager, NewBeatStartsSignaler signaler, VibManager vibManager, BeatList beatList, ArrangementList arrangementList, boolean arrangementMode, int lengthShortTrackMs, int lengthLongTrackMs, MetronomiconActivity activity) { }
	public void startPlaying() { }
	void stopPlaying() { }
	boolean getArrangementMode() { return false; }
	boolean getTrackSwitchIsPending() { return false; }
	void toogleUsingLongTrack() { }
	int getEffectiveFrameBufferLengthToUse() { return 120; }
	void clearTrackSwitchIsPending() { }
	boolean getUsingLongTrack() { return false; }
	int getEffectiveLongFrameBufferLengthMs() { return 120; }
	int getEffectiveShortFrameBufferLengthMs() { return 120; }
}
