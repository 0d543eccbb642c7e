/*
 * Turns metronome beat events into phone vibrations and keeps the vibration settings. Each
 * non-stop beat event starts a thread that waits effectiveDelayVib ms, then vibrates for 30, 90 or
 * 250 ms at strength 1, 2 or 3. Beat 0 uses the first-beat strength, and silent beats are skipped
 * when mute-on-silence is set. Settings travel in VibManagerSettingsV3, which writes and reads
 * them as XML tags. Every setter pushes a short info string to the registered main-menu listeners.
 */
package mh.knoedelbart.metronomerous;

import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import mh.knoedelbart.metronomerous.playback.BeatToWrite;
import mh.knoedelbart.metronomerous.playback.NewBeatStartsSignaler;
import mh.knoedelbart.metronomerous.settings.IXmlConvertableSetting;
import mh.knoedelbart.metronomerous.settings.SettingsManager;
import mh.knoedelbart.metronomerous.views.mainmenu.IMainMenuInfoListener;
import mh.knoedelbart.metronomerous.views.mainmenu.IMainMenuInfoSender;
import mh.knoedelbart.metronomerous.views.mainmenu.MainMenuInfoManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class VibManager implements NewBeatStartsSignaler.NewBeatStartsEventListener, IMainMenuInfoSender{
	
	//Vibrationsdauer je Stärkestufe 1..3
	static final int VIB_DURATION1_IN_MS = 30;
	static final int VIB_DURATION2_IN_MS = 90;
	static final int VIB_DURATION3_IN_MS = 250;
	
	/**
	 * The setters do not clamp to this range; during playback any strength other than 1, 2 or 3
	 * gives no vibration.
	 */
	public static final int MIN_VIB_STRENGTH = 0;
	public static final int MAX_VIB_STRENGTH = 3;
	
	//Verzögerung (ms), bevor vibriert wird
	int effectiveDelayVib = 0;
	
	/**
	 * Fallback for setSettings(null): vibration off, muting on silent beats, and both strengths at
	 * 2, which is 90 ms.
	 */
	private static VibManagerSettingsV3 defaultSettings;
	
	Vibrator vibrator;
	
	boolean vibActivate;
    int vibFirstBeatStrength;
    int vibNormalBeatStrength;
    boolean vibMuteOnSilence;
	
    
    
	static{
		defaultSettings = new VibManagerSettingsV3();
		defaultSettings.vibActivate = false;
		defaultSettings.vibMuteOnSilence = true;
		defaultSettings.vibFirstBeatStrength = 2;
		defaultSettings.vibNormalBeatStrength = 2;
	}
	
	/**
	 * The listener list is initialised at its declaration, which runs before this body, so the
	 * notifications from setSettings find an empty list rather than null.
	 */
	public VibManager(Vibrator vibrator, VibManagerSettingsV3 vibManagerSettings, int effectiveDelayVib){
		super();
		this.vibrator = vibrator;
		this.effectiveDelayVib = effectiveDelayVib;
		setSettings(vibManagerSettings);
	}
	
	
	/**
	 * A null argument falls back to defaultSettings. Each of the four setters republishes the menu
	 * info, so one call sends four updates.
	 */
	public void setSettings(VibManagerSettingsV3 vibManagerSettings){
		if (vibManagerSettings==null){
			vibManagerSettings = defaultSettings;
		}
		
		if (vibManagerSettings!=null){
			setVibActivate(vibManagerSettings.vibActivate);
			setVibMuteOnSilence(vibManagerSettings.vibMuteOnSilence);
			setVibFirstBeatStrength(vibManagerSettings.vibFirstBeatStrength);
			setVibNormalBeatStrength(vibManagerSettings.vibNormalBeatStrength);
		}
	}
	
	
	/**
	 * Returns a fresh copy on each call; changing it does not affect this manager until it is
	 * passed back to setSettings.
	 */
	public VibManagerSettingsV3 getSettings(){
		VibManagerSettingsV3 settings = new VibManagerSettingsV3();
		settings.vibActivate = this.vibActivate;
		settings.vibMuteOnSilence = this.vibMuteOnSilence;
		settings.vibFirstBeatStrength = this.vibFirstBeatStrength;
		settings.vibNormalBeatStrength = this.vibNormalBeatStrength;
		return settings;
	}
	
	
	public void setVibActivate(boolean vibActivate){
		this.vibActivate = vibActivate;
		setMainMenuInfo();
	}
	
	
	public void setVibMuteOnSilence(boolean vibMuteOnSilence){
		this.vibMuteOnSilence = vibMuteOnSilence;
		setMainMenuInfo();
	}
	
	
	public void setVibFirstBeatStrength(int vibFirstBeatStrength){
		this.vibFirstBeatStrength = vibFirstBeatStrength;
		setMainMenuInfo();
	}
	
	
	public void setVibNormalBeatStrength(int vibNormalBeatStrength){
		this.vibNormalBeatStrength = vibNormalBeatStrength;
		setMainMenuInfo();
	}
	
	
	
	/**
	 * Unlike the other setters, this one does not notify listeners; the new delay applies to beats
	 * whose thread has not yet read it.
	 */
	public void setEffectiveDelayVib(int effectiveDelayVib){
		this.effectiveDelayVib = effectiveDelayVib;
	}
	
	
	public boolean getVibActive(){
		return vibActivate;
	}
	
	
	public boolean getVibMuteOnSilence(){
		return vibMuteOnSilence;
	}
	
	
	public int getVibFirstBeatStrength(){
		return vibFirstBeatStrength;
	}
	
	
	public int getVibNormalBeatStrength(){
		return vibNormalBeatStrength;
	}
	
	
    @Override
	public void handleNewBeatStartsEvent(final NewBeatStartsSignaler.NewBeatStartsEvent event){
		// Stop events, or a missing vibrator, produce nothing. Every other event gets its own
		// thread, so the sleep never blocks the caller's thread.
		if (vibrator==null || event.stop){
			return;
		}
		
		//Vibration in eigenem Thread auslösen (wegen Verzögerung per sleep)
		new Thread(new Runnable() {
			public void run() {
				handleNewBeatStartsEventInNewThread(event);
			}
		}).start();
	}
	
    
    private void handleNewBeatStartsEventInNewThread(NewBeatStartsSignaler.NewBeatStartsEvent event){
    	// Read once so the check and the sleep use the same value even if setEffectiveDelayVib
    	// runs meanwhile.
    	int effectiveDelayVib = this.effectiveDelayVib;
    	if (effectiveDelayVib > 0){
			// An interrupt ends the wait early, and the vibration still happens.
			try {
				//Für effectiveDelayVib>0: Warte, bis es eigtl. passieren sollte
				Thread.sleep(effectiveDelayVib);
			} catch (InterruptedException e) {}
		}
    	
    	BeatToWrite newBeat = event.beat;
		
		// A silent beat vibrates only when vibMuteOnSilence is off; with vibActivate false nothing
		// happens at all.
		if (vibActivate && !(newBeat.getSilent() && vibMuteOnSilence)){
			int vibStrengthToBePlayed = this.vibNormalBeatStrength;
			// For example, with first-beat strength 3 and normal strength 1, beat 0 vibrates 250
			// ms and every other beat 30 ms.
			if (newBeat.beatNr==0){
				vibStrengthToBePlayed = this.vibFirstBeatStrength;
			}
			
			long audioVibDuration = 0;
			switch(vibStrengthToBePlayed){
				case 1:
					audioVibDuration = VIB_DURATION1_IN_MS;
					break;
				case 2:
					audioVibDuration = VIB_DURATION2_IN_MS;
					break;
				case 3:
					audioVibDuration = VIB_DURATION3_IN_MS;
					break;
			}
		
			if (audioVibDuration>0){
				// API 26 and up uses a one-shot VibrationEffect at the default amplitude; older
				// versions use the duration-only call.
				if (Build.VERSION.SDK_INT >= 26) {
					VibrationEffect ve = VibrationEffect.createOneShot(audioVibDuration, VibrationEffect.DEFAULT_AMPLITUDE);
					vibrator.vibrate(ve);
				} else {
					vibrator.vibrate(audioVibDuration);
				}
			}
		}
    }

    
	
	/**
	 * Carries the four vibration settings and is Java-serialisable; VibManager reads and writes
	 * its package-private fields directly.
	 */
	public static class VibManagerSettingsV3 implements Serializable, IXmlConvertableSetting{
		private static final long serialVersionUID = 1L;
		
		boolean vibActivate;
	    int vibFirstBeatStrength;
	    int vibNormalBeatStrength;
	    boolean vibMuteOnSilence;
	    
	    @Override
	    public void toXml(XmlSerializer serializer) throws IOException {
	    	SettingsManager.addSingleValueTag(serializer, "vibActivate", vibActivate);
	    	SettingsManager.addSingleValueTag(serializer, "vibMuteOnSilence", vibMuteOnSilence);
	    	SettingsManager.addSingleValueTag(serializer, "vibFirstBeatStrength", vibFirstBeatStrength);
	    	SettingsManager.addSingleValueTag(serializer, "vibNormalBeatStrength", vibNormalBeatStrength);
	    }
	    
	    @Override
	    public void initFromXml(XmlPullParser parser) throws IOException, XmlPullParserException {
	    	vibActivate = SettingsManager.getSingleBoolValueTag(parser, "vibActivate");
	    	vibMuteOnSilence = SettingsManager.getSingleBoolValueTag(parser, "vibMuteOnSilence");
	    	vibFirstBeatStrength = SettingsManager.getSingleIntValueTag(parser, "vibFirstBeatStrength");
	    	vibNormalBeatStrength = SettingsManager.getSingleIntValueTag(parser, "vibNormalBeatStrength");
	    }
	    
	    @Override
	    public void fixMissingValuesAfterDeserialization(){
	    	//Nichts zu tun
	    }
	}
	
	
	
	
  //////////////////////////////////////////////////
  //For Settings-Highlight-Info manager local class
  //////////////////////////////////////////////////
	private List<IMainMenuInfoListener> mainMenuInfoListener = new ArrayList<IMainMenuInfoListener>();

	/**
	 * Sends the current info right away so a new listener starts in sync.
	 */
	@Override
	public synchronized void AddMainMenuInfoListener(IMainMenuInfoListener listener) {
		mainMenuInfoListener.add(listener);
		setMainMenuInfo();
	}
	
	private void setMainMenuInfo(){
		String infoString = "";
		
		// The info string stays empty, and the visibility flag false, when vibration is off or
		// both strengths add up to 0 or less. For example, active with strengths 3 and 1 gives Vib
		// 3 1.
		if (vibActivate && vibFirstBeatStrength+vibNormalBeatStrength>0){
			//Display vibration strengths here
			infoString = "Vib " + vibFirstBeatStrength + " " + vibNormalBeatStrength;
		}
		
		for (IMainMenuInfoListener listener : mainMenuInfoListener) {
			listener.setInfoString(MainMenuInfoManager.MainMenuInfoStringTopics.Visualvib, infoString, !infoString.equals(""));
		}
	}
	
	
}
