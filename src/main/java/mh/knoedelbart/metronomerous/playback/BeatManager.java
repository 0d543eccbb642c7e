/*
 * Generates the metronome's beat stream: nextFrame appends BeatToWrite objects to a caller-owned
 * list until a sample budget is used up. Along the way it advances bar and beat counters, a mute
 * pattern of audible and silent bars, and an optional speed trainer that ramps or steps the tempo;
 * in arrangement mode it pulls beats from ArrangementPlayManager instead. Settings live in fields,
 * are copied to and from BeatManagerSettingsV3 snapshots that also read and write XML, and most
 * setters push summary text to main-menu listeners. reset() rewinds every counter and must run
 * before a new run; it is called by the constructor, when a run ends and after a list selection.
 * Tempo changes notify listeners either at once or from a short-lived delay thread.
 */
package mh.knoedelbart.metronomerous.playback;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.lists.ListBase;
import mh.knoedelbart.metronomerous.lists.arrangement.ArrElementBeat;
import mh.knoedelbart.metronomerous.lists.arrangement.ArrangementPlayManager;
import mh.knoedelbart.metronomerous.lists.beatlist.ListEntryBeat;
import mh.knoedelbart.metronomerous.settings.IXmlConvertableSetting;
import mh.knoedelbart.metronomerous.views.mainmenu.IMainMenuInfoListener;
import mh.knoedelbart.metronomerous.views.mainmenu.IMainMenuInfoSender;
import mh.knoedelbart.metronomerous.views.mainmenu.MainMenuInfoManager;

import static mh.knoedelbart.metronomerous.settings.SettingsManager.addAttribute;
import static mh.knoedelbart.metronomerous.settings.SettingsManager.addSingleValueTag;
import static mh.knoedelbart.metronomerous.settings.SettingsManager.getIntAttribute;
import static mh.knoedelbart.metronomerous.settings.SettingsManager.getOptionalSingleBoolValueTag;
import static mh.knoedelbart.metronomerous.settings.SettingsManager.getOptionalSingleStringValueTag;
import static mh.knoedelbart.metronomerous.settings.SettingsManager.getSingleBoolValueTag;
import static mh.knoedelbart.metronomerous.settings.SettingsManager.getSingleIntValueTag;
import static mh.knoedelbart.metronomerous.settings.SettingsManager.getSingleStringValueTag;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings("serial")
public class BeatManager implements ListBase.ListSelectionChangedEventListener, IMainMenuInfoSender
{
    /**
     * Of these limits, only MIN_BPM and MAX_BPM are applied by this class: they clamp tempi in
     * nextFrame, getSpeedChangeEndTempo and the manual increment and decrement methods. The
     * setters store whatever they are given.
     */
    public static final int MIN_BPM = 5;
    public static final int MAX_BPM = 600;
    public static final int MAX_BPB = 24;
    public static final int MIN_SIL1 = 1;
    public static final int MAX_SIL1 = 128;
    public static final int MIN_SIL2 = 0;
    public static final int MAX_SIL2 = 128;
    
    /**
     * The bpm change range is ±(MAX_BPM - MIN_BPM), 600 - 5 = 595, so a change from either tempo
     * bound can reach the other.
     */
    public static final int MIN_SPEED_CHANGE_BPM = -595;
    public static final int MAX_SPEED_CHANGE_BPM = 595;
    public static final int MIN_SPEED_CHANGE_PERCENT = -99;
	public static final int MAX_SPEED_CHANGE_PERCENT = 200;
	public static final int MIN_SPEED_DURATION_BARS = 1;
	public static final int MAX_SPEED_DURATION_BARS = 512;
	public static final int MIN_SPEED_DURATION_TIME = 1;
	/**
	 * Time durations are indices from 1 to 18, the keys of getSpeedDurationDescriptions and the
	 * cases of getSpeedDurationInSeconds, not seconds.
	 */
	public static final int MAX_SPEED_DURATION_TIME = 18;
	public static final int MIN_SPEED_STEP_DURATION_BARS = 1;
	public static final int MAX_SPEED_STEP_DURATION_BARS = 512;
	public static final int MIN_SPEED_STEP_DURATION_TIME = 1;
	public static final int MAX_SPEED_STEP_DURATION_TIME = 18;
	
	public static final int MIN_SPEED_STEPS = 1;
	public static final int MAX_SPEED_STEPS = 128;
	
	/**
	 * Sleep time of the thread started by fireDelayedTempoValuesChangedEvent before it notifies
	 * listeners.
	 */
	static final int DELAYED_VALUES_CHANGED_EVENT_DELAY_IN_MS = 140;
	
	/**
	 * True after reset until the end of the next nextFrame call. While it is set, each loop pass
	 * zeroes the speed, step and silence bar counters and fires tempo events synchronously instead
	 * of delayed.
	 */
	private boolean firstRunOfNextFrame;
    private int bpm = 100;
    /**
     * Sum of tempo differences from setBPM not yet applied to beats that are already queued;
     * nextFrame shifts those beats by it and clears it.
     */
    private int bpmChange = 0;
    /**
     * When true, loading a beat-list entry keeps the tempo that was playing before; see
     * handleListSelectionChangedEvent.
     */
    private boolean keepBpmSticky = false;
    private int countInBars = 0;
    private int beatsPerBar = 4;
    private int nextBeatNr;
    /**
     * Starts at -countInBars, so count-in bars are negative and bar 0 is the first real bar; speed
     * logic only runs once this is at least 0.
     */
    private int currentBar;
    /**
     * Position within the current silence cycle of usedSil1 + usedSil2 bars; -1 means no run has
     * started yet.
     */
    private int currBarOfSil = -1;
    private int numberOfSkippedBeats = 0;
    /**
     * Bar index within the smooth speed ramp, counting through a way-back pass as well; -1 means
     * idle, which isSpeedManagementActive tests.
     */
    public int currBarOfSpeed = -1;
    private int currBarOfCurrentStep = -1;
    private int bpmOfCurrentBeat;

	private boolean speedActivate;
	private BarsOrTimeEnum speedDurationType;
    private int speedDurationBars;
    private int speedDurationTime;
    private boolean speedChangeActivate;
    private BpmOrPercentEnum speedChangeType;
    private int speedChangeBpm;
    private int speedChangePercent;
    private boolean speedStepsActivate;
    private BarsOrTimeEnum speedStepsDurationType;
    private int speedStepDurationBars;
    private int speedStepDurationTime;
    /**
     * Step whose tempo is playing; it climbs to speedSteps and walks back down when way back is
     * on.
     */
    private int currentStep;
    /**
     * Counts steps played in both directions and only rises, so WeiterNachLogikNextStep can tell
     * when the way back is finished.
     */
    private int currentStepIncludingWayBack;
    private boolean isOnWayBack = false;
	
	private int speedSteps = 2;
	/**
	 * Whitespace-separated list of integer bpm increments, applied step by step and cycled when it
	 * runs out.
	 */
	private String speedIncrementPerStep = defaultSettings.speedIncrementPerStep;
	private boolean useSpeedIncrementPerStep = defaultSettings.useSpeedIncrementPerStep;
    private boolean speedWayBack = false;
    private boolean speedRepeat = false;
    
	private int sil1 = 1;
    private int sil2 = 0;
	/**
	 * Silence lengths applied to the current cycle; they differ from sil1 and sil2 only when
	 * randomSilence re-rolls them in initsetUsedSil.
	 */
	private int usedSil1 = sil1;
	private int usedSil2 = sil2;
	private boolean randomSilence = false;
	
	Random random;
	long timestampStart = -1;
	int frameDurationMs;
	/**
	 * Iteration over a CopyOnWriteArrayList works on a snapshot, so events fired from the delay
	 * thread can run while listeners are added or removed.
	 */
	private List<TempoValuesChangedEventListener> listeners = new CopyOnWriteArrayList<TempoValuesChangedEventListener>();
	private ArrangementPlayManager arrangementPlayManager;
	
    private List<IMainMenuInfoListener> mainMenuInfoListener = new ArrayList<IMainMenuInfoListener>();
    
    
    public BeatManager(int frameDurationMs, int countInBars, BeatManagerSettingsV3 settings, ArrangementPlayManager arrangementPlayManager) {
        this.frameDurationMs = frameDurationMs;
        this.countInBars = countInBars;
        nextBeatNr = 0;
        // Setting the bar directly puts the manager in count-in before reset repeats the same
        // assignment.
        currentBar = -countInBars;
        setSettings(settings);
        this.arrangementPlayManager = arrangementPlayManager;
        // random must exist before reset(), because reset calls initsetUsedSil, which draws from
        // it when random silence is on.
        random = new Random();
        
        reset();
    }

    /**
     * Applies each value through its setter, so main-menu texts are refreshed and setBPM may fire
     * a tempo event; the bar and beat counters are left alone, and callers reset when needed.
     */
    public void setSettings(BeatManagerSettingsV3 settings) {
    	// A null argument falls back to the static defaults.
    	if(settings == null)
    		settings = defaultSettings;
    	if(settings == null)
    		return;

    	setBPM(settings.bpm);
    	setBeatsPerBar(settings.beatsPerBar);
    	
    	setSpeedActivate(settings.speedActivate);
        setSpeedDurationType(settings.speedDurationType);
    	setSpeedDurationBars(settings.speedDurationBars);
    	setSpeedDurationTime(settings.speedDurationTime);
        setSpeedChangeActivate(settings.speedChangeActivate);
        setSpeedChangeType(settings.speedChangeType);
    	setSpeedChangeBpm(settings.speedChangeBpm); 
    	setSpeedChangePercent(settings.speedChangePercent);
        setSpeedStepsActivate(settings.speedStepsActivate);
    	setSpeedSteps(settings.speedSteps);
        setSpeedStepsDurationType(settings.speedStepsDurationType);
    	setSpeedStepDurationBars(settings.speedStepDurationBars);
    	setSpeedStepDurationTime(settings.speedStepDurationTime);
    	setUseSpeedIncrementPerStep(settings.useSpeedIncrementPerStep);
    	setSpeedIncrementPerStep(settings.speedIncrementPerStep);
		setSpeedWayBack(settings.speedWayBack);
    	setSpeedRepeat(settings.speedRepeat);
    	
    	setSil1(settings.sil1);
    	setSil2(settings.sil2);
    	setRandomSilence(settings.randomSilence);
    }
    
    /**
     * Builds a new snapshot on each call, so changes to the returned object don't affect this
     * manager.
     */
    public BeatManagerSettingsV3 getSettings() {
    	BeatManagerSettingsV3 s = new BeatManagerSettingsV3();
    	s.bpm = bpm;
    	s.beatsPerBar = beatsPerBar;
    	
    	s.speedActivate = speedActivate;
    	s.speedDurationType = speedDurationType;
    	s.speedDurationBars = speedDurationBars;
    	s.speedDurationTime = speedDurationTime;
    	s.speedChangeActivate = speedChangeActivate;
    	s.speedChangeType = speedChangeType;
    	s.speedChangeBpm = speedChangeBpm; 
    	s.speedChangePercent = speedChangePercent;
    	s.speedStepsActivate = speedStepsActivate;
    	s.speedSteps = speedSteps;
    	s.speedStepsDurationType = speedStepsDurationType;
    	s.speedStepDurationBars = speedStepDurationBars;
    	s.speedStepDurationTime = speedStepDurationTime;
    	s.useSpeedIncrementPerStep = useSpeedIncrementPerStep;
    	s.speedIncrementPerStep = speedIncrementPerStep;
    	s.speedWayBack = speedWayBack;
        s.speedRepeat = speedRepeat;
        
        s.sil1 = sil1;
        s.sil2 = sil2;
        s.randomSilence = randomSilence;
    	
    	return s;
    }
    
    public void restoreDefaultSettings() {
    	setSettings(defaultSettings);
    }
    
    public int getBPM() {
    	return bpm;
    }
    
    public int getBeatsPerBar() {
    	return beatsPerBar;
    }
    
    public void setKeepBpmSticky(boolean value) {
        keepBpmSticky  = value;
    }
    
    public void setBeatsPerBar(int value) {
    	beatsPerBar = value;
    	setMainMenuBeatBPBInfo();
    }
    
    /**
     * Takes effect at the next reset, which is where currentBar is set to -countInBars.
     */
    public void setCountInBars(int value) {
    	countInBars = value;
    }
    
    /**
     * Beats that the first frame after a reset advances past without producing sound.
     */
    public void setNumberOfSkippedBeats(int value) {
    	numberOfSkippedBeats = value;
    }
    
    public int getNumberOfSkippedBeats() {
    	return numberOfSkippedBeats;
    }
    
    public boolean getSpeedActivate() {
    	return speedActivate;
    }
    public BarsOrTimeEnum getSpeedDurationType() {
    	return speedDurationType;
    }

    public int getSpeedDurationBars() {
    	return speedDurationBars;
    }

    public int getSpeedDurationTime() {
    	return speedDurationTime;
    }

    public boolean getSpeedChangeActivate() {
    	return speedChangeActivate;
    }
    public BpmOrPercentEnum getSpeedChangeType() {
    	return speedChangeType;
    }

    public int getSpeedChangeBpm() {
    	return speedChangeBpm;
    }

    public int getSpeedChangePercent() {
    	return speedChangePercent;
    }

    public boolean getSpeedStepsActivate() {
    	return speedStepsActivate;
    }
    public int getSpeedSteps() {
    	return speedSteps;
    }

    public BarsOrTimeEnum getSpeedStepsDurationType() {
    	return speedStepsDurationType;
    }

    public int getSpeedStepDurationBars() {
    	return speedStepDurationBars;
    }

    public int getSpeedStepDurationTime() {
    	return speedStepDurationTime;
    }
    
    public String getSpeedIncrementPerStep() {
    	return speedIncrementPerStep;
    }

    
    public boolean getUseSpeedIncrementPerStep() {
    	return useSpeedIncrementPerStep;
    }

    public boolean getSpeedWayBack() {
        return speedWayBack;
    }

    public boolean getSpeedRepeat() {
        return speedRepeat;
    }
    
    public void setSpeedActivate(boolean value) {
    	speedActivate = value;
		setMainMenuSpeedInfo();
    }
    public void setSpeedDurationType(BarsOrTimeEnum value) {
    	speedDurationType = value;
		setMainMenuSpeedInfo();
    }
    public void setSpeedDurationBars(int value) {
    	speedDurationBars = value;
		setMainMenuSpeedInfo();
    }
    public void setSpeedDurationTime(int value) {
    	speedDurationTime = value;
		setMainMenuSpeedInfo();
    }
    public void setSpeedChangeActivate(boolean value) {
    	speedChangeActivate = value;
		setMainMenuSpeedInfo();
    }
    public void setSpeedChangeType(BpmOrPercentEnum value) {
    	speedChangeType = value;
		setMainMenuSpeedInfo();
    }
    public void setSpeedChangeBpm(int value) {
    	speedChangeBpm = value;
		setMainMenuSpeedInfo();
    }
    public void setSpeedChangePercent(int value) {
    	speedChangePercent = value;
		setMainMenuSpeedInfo();
    }
    public void setSpeedStepsActivate(boolean value) {
    	speedStepsActivate = value;
		setMainMenuSpeedInfo();
    }
    public void setSpeedSteps(int value) {
    	speedSteps = value;
		setMainMenuSpeedInfo();
    }
    public void setSpeedStepsDurationType(BarsOrTimeEnum value) {
    	speedStepsDurationType = value;
		setMainMenuSpeedInfo();
    }
    public void setSpeedStepDurationBars(int value) {
    	speedStepDurationBars = value;
		setMainMenuSpeedInfo();
    }
    public void setSpeedStepDurationTime(int value) {
    	speedStepDurationTime = value;
		setMainMenuSpeedInfo();
    }
    public void setSpeedIncrementPerStep(String value) {
    	speedIncrementPerStep = value;
		setMainMenuSpeedInfo();
    }
    /**
     * Besides the main-menu text, this fires a tempo event with bar and beat -1, since the flag
     * changes how getSpeedChangeEndTempo computes the end tempo.
     */
    public void setUseSpeedIncrementPerStep(boolean value) {
    	useSpeedIncrementPerStep = value;
		setMainMenuSpeedInfo();
		fireTempoValuesChangedEvent();
    }
    /**
     * Neither way back nor repeat appears in the speed summary text, so these setters don't
     * refresh the main menu.
     */
    public void setSpeedWayBack(boolean value) {
        speedWayBack = value;
    }
    public void setSpeedRepeat(boolean value) {
        speedRepeat = value;
    }

    /**
     * Tempo of the last beat produced while speed is active; setBPM shifts it by the same
     * difference as the base tempo.
     */
    public int getBpmOfCurrentBeat() {
    	return bpmOfCurrentBeat;
    }
    
    public int getCurrentStep() {
    	return currentStep;
    }
    
    /**
     * True once the first loop pass of nextFrame has set the speed bar counter and the count-in is
     * over.
     */
    public boolean isSpeedManagementActive() {
		return currBarOfSpeed != -1 && currentBar >= 0;
	}
    
    
    public boolean isOnWayBack() {
		return isOnWayBack;
	}

    // Sums the sample lengths of all beats of a smooth tempo change and converts them to seconds
    public float getCorrectSmoothDurationInS(int bpm, int endbpm, int barsPerStep){
    	// The per-bar tempo step is truncated to int for each bar, and the per-beat step of a bar
    	// is that step divided by beatsPerBar. Example: 100 to 120 over 2 bars in 4/4 gives +10
    	// per bar and +2.5 per beat, so bar 0 plays 100, 102, 105, 107. When barsPerStep is 0 the
    	// loops never run and the result is 0.
    	double arraydataaddbpm = ((double)(endbpm-bpm))/((double)barsPerStep);
    	double beatadd = arraydataaddbpm/(double)beatsPerBar;
    	int a, b, c;
    	int result = 0;
    	for(a=0;a<barsPerStep;a++)
    	{
    		int curBpm = bpm + ((int)(a*arraydataaddbpm));
    		for(b=0;b<beatsPerBar;b++)
    		{
    			double curBpmBeat = curBpm + ((int)(b*beatadd));
    			c = (int)((1323000/(curBpmBeat+beatadd)));
    			result += (int)(c - ((c - (int)((1323000/curBpmBeat)))/176400)*88410.0);
    		}
    	}
		return (float)result/MetronomiconActivity.SAMPLE_RATE;
    }
    
    /**
     * Smooth mode returns the exact ramp duration over the bar count derived from the current
     * duration settings.
     */
    public float getDurationInS() {
    	if(!speedStepsActivate)
    	{
    		int endtempo = getSpeedChangeEndTempo();
    		int numBars = getSpeedDurationInBars(bpm, speedDurationType, speedDurationBars, speedDurationTime);
    		return getCorrectSmoothDurationInS(bpm, endtempo, numBars);
    	}
    	else
    	{
    		float result = 0;
    		boolean useStepIncr = getUseSpeedIncrementPerStep();
    	    // Linear steps: the tempo rises by (end - bpm) / speedSteps per step, and steps 0
    	    // through speedSteps are summed, which is speedSteps + 1 of them. Example: 100 to 120
    	    // with 2 steps of 4 bars in 4/4 gives 60/100·16 + 60/110·16 + 60/120·16 ≈ 9.6 + 8.73 +
    	    // 8 = 26.33 s.
    	    if(!useStepIncr)
    	    {
    	        int endBPM = getSpeedChangeEndTempo();
    	    	int speedStepsTmp = speedSteps;
    	    	double bpmIncm = ((double)(endBPM-bpm))/speedStepsTmp;
	    	    int bpmStep;
	    	    for(int step = 0; step <= speedStepsTmp; step++ ) {
	    			bpmStep = bpm + (int) (step * bpmIncm);
	    			int daur = getSpeedDurationInBars(bpmStep, speedStepsDurationType, speedStepDurationBars, speedStepDurationTime);
	    	    	result += 60.0f / bpmStep * beatsPerBar * daur;
		    	}
    	    }
    	    else
    	    {
    	        // Increment-list steps: each step's tempo is the previous one plus the next
    	        // increment, cycling through the list, and the first increment is already added
    	        // before step 0. An empty or unparsable list yields 0.
    	        ArrayList<Integer> list = getSpeedIncrementStepValues(false);
    	        int idx = 0, step = 0;
    	    	int bpmStep = bpm;
    	        if(list.size()>0)
    	        {
		    	    for(step = 0; step <= speedSteps; ) {
		    			if(idx >= list.size())
		    			{
		    				idx = 0;
		    			}
		    			bpmStep += list.get(idx);
		    			
		    			int daur = getSpeedDurationInBars(bpmStep, speedStepsDurationType, speedStepDurationBars, speedStepDurationTime);
		    	    	result += 60.0f / bpmStep * beatsPerBar * daur;
    	    	    	
			    		step++;
			    		idx++;
		    	    }
    	        }
    	    }
    		return result;
    	}
    }
    
    
    public int getSil1() {
      return sil1;
    }
    
    public int getSil2() {
      return sil2;
    }
    
    public boolean getRandomSilence() {
      return randomSilence;
    }
    
    public void setSil1(int value) {
      sil1 = value;
      setMainMenuSilenceInfo();
    }
    
    public void setSil2(int value) {
      sil2 =value;
      setMainMenuSilenceInfo();
    }
    
    public void setRandomSilence(boolean value) {
      randomSilence = value;
      setMainMenuSilenceInfo();
    }

    /**
     * A random draw only happens when sil2 > 0, because Random.nextInt needs a positive bound. It
     * picks usedSil1 from 1..sil1 and usedSil2 from 1..sil2; otherwise both are copied unchanged.
     */
    private void initsetUsedSil() {
		if(randomSilence && sil2 > 0) {
	    	usedSil1 = random.nextInt(sil1) + 1;
	    	usedSil2 = random.nextInt(sil2) + 1;
		}else{
			usedSil1 = sil1;
			usedSil2 = sil2;
		}
	}
    
    /**
     * Pushes the current beats-per-bar, silence and speed info to every registered listener,
     * including the new one, so it starts in sync.
     */
    @Override
    public synchronized void AddMainMenuInfoListener(IMainMenuInfoListener l){
      mainMenuInfoListener.add(l);
      setMainMenuBeatBPBInfo();
      setMainMenuSilenceInfo();
      setMainMenuSpeedInfo();
    }

    private void setMainMenuBeatBPBInfo() {
      for(IMainMenuInfoListener l : mainMenuInfoListener)
      {
        l.setSingleInfo(MainMenuInfoManager.MainMenuSingleInfoTopics.BeatBPB, beatsPerBar);
      }
    }
    
    /**
     * Example: sil1 3 and sil2 1 give "3 - 1", or "R 3-1" with random silence. The default of 1
     * and 0 means every bar sounds, so the text stays empty and the boolean tells listeners to
     * hide it.
     */
    private void setMainMenuSilenceInfo() {
      String text = "";
      if(sil1 > 1 || sil2 > 0){
        text = ((randomSilence) ? "R " : "") + sil1 + ((randomSilence) ? "-" : " - ") + sil2;
      }
      
      for(IMainMenuInfoListener l : mainMenuInfoListener)
      {
        l.setInfoString(MainMenuInfoManager.MainMenuInfoStringTopics.Silence, text, !text.equals(""));
      }
    }
    
    /**
     * With speed off the text is empty. With a tempo change it shows the signed change ("+10",
     * "-5", "0") or a percentage. With the increment list it shows the computed end tempo minus
     * bpm. Without a change it shows the duration: "|4|" for bars or the time label.
     */
    private void setMainMenuSpeedInfo() {
    	String text = "";
    	if(speedActivate)
    	{
    		if(speedChangeActivate){
    			if(speedStepsActivate){
    				boolean useStepIncr = getUseSpeedIncrementPerStep();
    			    if(!useStepIncr)
    			    {
	    				if(speedChangeType == BpmOrPercentEnum.BPM) {
	    					text = ((speedChangeBpm > 0) ? "+" + speedChangeBpm : "" + speedChangeBpm);
	    				}else{
	    					text = speedChangePercent + "%";
	    				}
    			    }
    			    else
    			    {
    			    	int tempoDiff = getSpeedChangeEndTempo() - bpm;
    			    	text = ((tempoDiff > 0) ? "+" + tempoDiff : "" + tempoDiff);
    			    }
    			}else{
    				if(speedChangeType == BpmOrPercentEnum.BPM) {
    					text = ((speedChangeBpm > 0) ? "+" + speedChangeBpm : "" + speedChangeBpm);
    				}else{
    					text = speedChangePercent + "%";
    				}
    			}
    		}else{
    			if(speedDurationType == BarsOrTimeEnum.BARS){
    				text = "|" + speedDurationBars + "|";
    			}else{
    				text = "" + getSpeedDurationDescriptions().get(speedDurationTime);
    			}
    		}
    	}
      
      for(IMainMenuInfoListener l : mainMenuInfoListener)
      {
        l.setInfoString(MainMenuInfoManager.MainMenuInfoStringTopics.Speed, text, !text.equals(""));
      }
    }

	public enum BarsOrTimeEnum { BARS, TIME};
    public enum BpmOrPercentEnum { BPM, PERCENT};
	public enum SpeedModeEnum { SPEED_MODE_OFF, SPEED_MODE_STEPS, SPEED_MODE_SMOOTH};
	
	/**
	 * Plain value snapshot of every user setting; fields are package-visible so BeatManager copies
	 * them directly. It is persisted through Java serialization or through XML as version 6.
	 */
	public static class BeatManagerSettingsV3 implements Serializable, Cloneable, IXmlConvertableSetting
	{
		private static final long serialVersionUID = 1L;
		int bpm;
		int beatsPerBar;
		
		boolean speedActivate;
		BarsOrTimeEnum speedDurationType;
		int speedDurationBars;
		int speedDurationTime;
		boolean speedChangeActivate;
		BpmOrPercentEnum speedChangeType;
		int speedChangeBpm;
		int speedChangePercent;
		boolean speedStepsActivate;
		int speedSteps = 2;
		BarsOrTimeEnum speedStepsDurationType;
		int speedStepDurationBars;
		int speedStepDurationTime;
		String speedIncrementPerStep;
    	boolean useSpeedIncrementPerStep;
		boolean speedWayBack;
		boolean speedRepeat;

		int sil1;
		int sil2;
		boolean randomSilence;
		
		
		public int getBeatsPerBar() {
			return beatsPerBar;
		}
		
		public int getBpm() {
			return bpm;
		}
		
		/**
		 * Enum fields are written by name(), so they must be non-null here; initFromXml maps the
		 * names back without regard to case.
		 */
		@Override
    	public void toXml(XmlSerializer xs) throws IOException
    	{
	    		addAttribute(xs, "version", 6);
	    		addSingleValueTag(xs, "bpm", bpm);
	    		addSingleValueTag(xs, "beatsPerBar", beatsPerBar);
	    		addSingleValueTag(xs, "speedActivate", speedActivate);
	    		addSingleValueTag(xs, "speedDurationType", speedDurationType.name());
	    		addSingleValueTag(xs, "speedDurationBars", speedDurationBars);
	    		addSingleValueTag(xs, "speedDurationTime", speedDurationTime);
	    		
	    		addSingleValueTag(xs, "speedChangeActivate", speedChangeActivate);
	    		addSingleValueTag(xs, "speedChangeType", speedChangeType.name());
	    		addSingleValueTag(xs, "speedChangeBpm", speedChangeBpm);
	    		addSingleValueTag(xs, "speedChangePercent", speedChangePercent);
	    		
	    		addSingleValueTag(xs, "speedStepsActivate", speedStepsActivate);
	    		addSingleValueTag(xs, "speedSteps", speedSteps);
	    		addSingleValueTag(xs, "speedStepsDurationType", speedStepsDurationType.name());
	    		addSingleValueTag(xs, "speedStepDurationBars", speedStepDurationBars);
	    		addSingleValueTag(xs, "speedStepDurationTime", speedStepDurationTime);
	    		addSingleValueTag(xs, "speedIncrementPerStep", speedIncrementPerStep);
	    		addSingleValueTag(xs, "useSpeedIncrementPerStep", useSpeedIncrementPerStep);

	    		addSingleValueTag(xs, "speedWayBack", speedWayBack);
	    		addSingleValueTag(xs, "speedRepeat", speedRepeat);
	    		addSingleValueTag(xs, "sil1", sil1);
	    		addSingleValueTag(xs, "sil2", sil2);
	    		addSingleValueTag(xs, "randomSilence", randomSilence);
    	}
		
		@Override
		public void initFromXml(XmlPullParser xp) throws IOException, XmlPullParserException {
			// A version of 0 is treated as 1; versions below 3 use a different tag layout.
			int version = getIntAttribute(xp, "version");
			if(version == 0)
				version = 1;
			
			bpm = getSingleIntValueTag(xp, "bpm");
			beatsPerBar = getSingleIntValueTag(xp, "beatsPerBar");
			// Old files store one speedMode string. Any mode except SPEED_MODE_OFF turns speed and
			// tempo change on, and SPEED_MODE_STEPS turns steps on. Durations become bar-based,
			// and values the old format lacks take the defaults. Example: SPEED_MODE_SMOOTH,
			// increment 20 and 8 smooth bars become a smooth +20 bpm ramp over 8 bars.
			if(version < 3)
			{
				String speedMode = getSingleStringValueTag(xp, "speedMode");
				int speedIncrement = getSingleIntValueTag(xp, "speedIncrement");
				// Version 1 has no increment-list tags, so the optional reads fall back to "10"
				// and false.
				speedIncrementPerStep = getOptionalSingleStringValueTag(xp, "speedIncrementPerStep", (version > 1), "10");
				useSpeedIncrementPerStep = getOptionalSingleBoolValueTag(xp, "useSpeedIncrementPerStep", (version > 1), false);
				speedSteps = getSingleIntValueTag(xp, "speedSteps");
				int speedBarsPerStep = getSingleIntValueTag(xp, "speedBarsPerStep");
				int speedSmoothBars = getSingleIntValueTag(xp, "speedSmoothBars");
				
				speedActivate = !speedMode.equalsIgnoreCase("SPEED_MODE_OFF");
				speedDurationType = BarsOrTimeEnum.BARS;
				speedDurationBars = speedSmoothBars;
				speedDurationTime = defaultSettings.speedDurationTime;
				
				speedChangeActivate = !speedMode.equalsIgnoreCase("SPEED_MODE_OFF");
				speedChangeType = BpmOrPercentEnum.BPM;
				speedChangeBpm = speedIncrement;
				speedChangePercent =  defaultSettings.speedChangePercent;
				
				speedStepsActivate = speedMode.equalsIgnoreCase("SPEED_MODE_STEPS");
				speedStepsDurationType = BarsOrTimeEnum.BARS;
				speedStepDurationBars = speedBarsPerStep;
				speedStepDurationTime =  defaultSettings.speedStepDurationTime;
			}
			else
			{
				speedActivate = getSingleBoolValueTag(xp, "speedActivate");
				speedDurationType = getBarsOrTimeEnumFromSettings(xp, "speedDurationType");
		    	speedDurationBars = getSingleIntValueTag(xp, "speedDurationBars");
		    	speedDurationTime = getSingleIntValueTag(xp, "speedDurationTime");
		    	
		    	// version 3 used a different index table for the duration times
		    	if(version == 3)
		    	{
			    	// Checks run from the highest old index down so a remapped value can't match a
			    	// later check. Had 8→10 run before the 10 check, an old 8 would end at 14. The
			    	// mapped targets are the 5m, 10m, 15m and 30m entries of the current table.
			    	if(speedDurationTime == 10)
			    		speedDurationTime = 14;

			    	if(speedDurationTime == 9)
			    		speedDurationTime = 11;
			    	
			    	if(speedDurationTime == 8)
			    		speedDurationTime = 10;
			    	
			    	if(speedDurationTime == 7)
			    		speedDurationTime = 9;
		    	}

		    	speedChangeActivate = getSingleBoolValueTag(xp, "speedChangeActivate");
		    	speedChangeType = getBpmOrPercentEnumFromSettings(xp, "speedChangeType");
		    	speedChangeBpm = getSingleIntValueTag(xp, "speedChangeBpm");
		    	speedChangePercent = getSingleIntValueTag(xp, "speedChangePercent");
		    	speedStepsActivate = getSingleBoolValueTag(xp, "speedStepsActivate");
		    	speedSteps = getSingleIntValueTag(xp, "speedSteps");
		    	speedStepsDurationType = getBarsOrTimeEnumFromSettings(xp, "speedStepsDurationType");
		    	speedStepDurationBars = getSingleIntValueTag(xp, "speedStepDurationBars");
		    	speedStepDurationTime = getSingleIntValueTag(xp, "speedStepDurationTime");
		    	
		    	// Same remapping as above, applied to the step duration index.
		    	if(version == 3)
		    	{
			    	if(speedStepDurationTime == 10)
			    		speedStepDurationTime = 14;

			    	if(speedStepDurationTime == 9)
			    		speedStepDurationTime = 11;
			    	
			    	if(speedStepDurationTime == 8)
			    		speedStepDurationTime = 10;
			    	
			    	if(speedStepDurationTime == 7)
			    		speedStepDurationTime = 9;
		    	}

		    	speedIncrementPerStep = getSingleStringValueTag(xp, "speedIncrementPerStep");
		    	useSpeedIncrementPerStep = getSingleBoolValueTag(xp, "useSpeedIncrementPerStep");
			}

	    	speedWayBack = getSingleBoolValueTag(xp, "speedWayBack");
	    	speedRepeat = getSingleBoolValueTag(xp, "speedRepeat");
	    	sil1 = getSingleIntValueTag(xp, "sil1");
	    	sil2 = getSingleIntValueTag(xp, "sil2");
	    	randomSilence = getSingleBoolValueTag(xp, "randomSilence");
		}
		
    	/**
    	 * Any name that matches no constant, case-insensitively, yields BARS.
    	 */
    	private BarsOrTimeEnum getBarsOrTimeEnumFromSettings(XmlPullParser xpp, String valueName) throws IOException, XmlPullParserException
    	{
    		BarsOrTimeEnum enumResult = BarsOrTimeEnum.BARS;
    		String value = getSingleStringValueTag(xpp, valueName);
    		
    		for(BarsOrTimeEnum en : BarsOrTimeEnum.values())
    		{
    			if(en.name().equalsIgnoreCase(value))
    			{
    				enumResult = en;
    				break;
    			}
    		}

    		return enumResult;
    	}
    	
    	private BpmOrPercentEnum getBpmOrPercentEnumFromSettings(XmlPullParser xpp, String valueName) throws IOException, XmlPullParserException
    	{
    		BpmOrPercentEnum enumResult = BpmOrPercentEnum.BPM;
    		String value = getSingleStringValueTag(xpp, valueName);
    		
    		for(BpmOrPercentEnum en : BpmOrPercentEnum.values())
    		{
    			if(en.name().equalsIgnoreCase(value))
    			{
    				enumResult = en;
    				break;
    			}
    		}

    		return enumResult;
    	}
		
		/**
		 * Shallow copy. The class implements Cloneable, so super.clone does not throw and the
		 * result is never null; the String field is shared, which is harmless because strings are
		 * immutable.
		 */
		@Override
		public BeatManagerSettingsV3 clone()
		{
			BeatManagerSettingsV3 result = null;
			try {
				result = (BeatManagerSettingsV3) super.clone();
			} catch (CloneNotSupportedException e) {
			}
			return result;
		}
		
		@Override
		public void fixMissingValuesAfterDeserialization() {
		}
	}

	/**
	 * Static initialisation finishes before any BeatManager exists, so the instance initialisers
	 * of speedIncrementPerStep and useSpeedIncrementPerStep already see these values.
	 */
	private static BeatManagerSettingsV3 defaultSettings = new BeatManagerSettingsV3();
	static {
		defaultSettings.bpm = 100;
		defaultSettings.beatsPerBar = 4;
		
		defaultSettings.speedActivate = false;
		defaultSettings.speedDurationType = BarsOrTimeEnum.BARS;
		defaultSettings.speedDurationBars = 4;
		defaultSettings.speedDurationTime = 4;
		defaultSettings.speedChangeActivate = false;
		defaultSettings.speedChangeType = BpmOrPercentEnum.BPM;
		defaultSettings.speedChangeBpm = 4;
		defaultSettings.speedChangePercent = 4;
		defaultSettings.speedStepsActivate = false;
		defaultSettings.speedSteps = 2;
		defaultSettings.speedStepsDurationType = BarsOrTimeEnum.BARS;
		defaultSettings.speedStepDurationBars = 4;
		defaultSettings.speedStepDurationTime = 4;
		// Two increments, +10 then -5, cycled from step to step.
		defaultSettings.speedIncrementPerStep = "10 -5";
		defaultSettings.useSpeedIncrementPerStep = false;
 		
		defaultSettings.speedWayBack = false;
		defaultSettings.speedRepeat = false;
		
		defaultSettings.sil1 = 1;
		defaultSettings.sil2 = 0;
		defaultSettings.randomSilence = false;
	}
	
	/**
	 * Builds a new map on each call; an index without an entry returns null from get.
	 */
	public HashMap<Integer, String> getSpeedDurationDescriptions()
	{
		HashMap<Integer, String> items = new HashMap<Integer, String>();
		items.put(1, "5s");
		items.put(2, "10s");
		items.put(3, "15s");
		items.put(4, "30s");
		items.put(5, "1m");
		items.put(6, "2m");
		items.put(7, "3m");
		items.put(8, "4m");
		items.put(9, "5m");
		items.put(10, "10m");
		items.put(11, "15m");
		items.put(12, "20m");
		items.put(13, "25m");
		items.put(14, "30m");
		items.put(15, "35m");
		items.put(16, "40m");
		items.put(17, "45m");
		items.put(18, "1h");
		return items;
	}
	
	/**
	 * Any index outside 1..18 yields -1.
	 */
	private int getSpeedDurationInSeconds(int durationTimeIndex)
	{
		int result = -1;
		switch (durationTimeIndex) {
		case 1: result = 5; break;
		case 2: result = 10; break;
		case 3: result = 15; break;
		case 4: result = 30; break;
		case 5: result = 60; break;
		case 6: result = 60*2; break;
		case 7: result = 60*3; break;
		case 8: result = 60*4; break;
		case 9: result = 60*5; break;
		case 10: result = 60*10; break;
		case 11: result = 60*15; break;
		case 12: result = 60*20; break;
		case 13: result = 60*25; break;
		case 14: result = 60*30; break;
		case 15: result = 60*35; break;
		case 16: result = 60*40; break;
		case 17: result = 60*45; break;
		case 18: result = 60*60; break;
		default:
			break;
		}
		
		return result;
	}
	
	/**
	 * Example: at 100 bpm one beat takes 600 ms, a 420th of it about 1.4286 ms, and the result is
	 * about 31.5.
	 */
	private double getSamplesPer420(int bpm)
	{
		double timePer420 = 60.0 / bpm * 1000.0 / 420.0;
		return timePer420 * 22.05;
	}

	public int getSpeedDurationInBars()
	{
		return getSpeedDurationInBars(bpm, speedDurationType, speedDurationBars, speedDurationTime);
	}

	// Estimates the bar count from the geometric series of beat lengths, then corrects it against the exact duration
	private int getSpeedDurationInBars(int bpm, BarsOrTimeEnum durationType, int durationBars, int durationTime)
	{
		int result = 0;
		// BARS durations are used as they are; only TIME durations need the conversion below.
		if(durationType == BarsOrTimeEnum.BARS)
		{
			result = durationBars;
		}
		else
		{
			int seconds = getSpeedDurationInSeconds(durationTime);
			int samples = seconds * MetronomiconActivity.SAMPLE_RATE;
			double samplesPer420 = getSamplesPer420(bpm);
			double samplesPer420EndTempo = getSamplesPer420(getSpeedChangeEndTempo());
			
			// Constant tempo: bars = ceil(samples / (samples per beat) / beatsPerBar), where
			// samples per beat is samplesPer420 · 420.
			if(samplesPer420 == samplesPer420EndTempo)
			{
				result = (int)Math.ceil((double)samples / samplesPer420 / 420.0 / beatsPerBar);
			}
			else
			{
				// The end tempo here always comes from the current settings, even when a step
				// tempo is passed in as bpm.
				double q = (samples + samplesPer420EndTempo - samplesPer420) / (double)samples;
				double a1 = samplesPer420;
				int n = (int) Math.ceil(Math.log((samples - (a1 * samples / (a1 - samplesPer420EndTempo))) / (a1 - (a1 * samples / (a1 - samplesPer420EndTempo)))) / Math.log(q) / 420.0 / beatsPerBar);
				
				float durationForChosenResult = getCorrectSmoothDurationInS(bpm, getSpeedChangeEndTempo(), n);

				// Walks n up until the exact duration reaches the target, or down while one bar
				// fewer still reaches it. Either way the result is the smallest bar count whose
				// exact duration is at least the chosen time, given durations that grow with n.
				if(durationForChosenResult < (float)seconds)
				{
					do {
						n++;
						float newDuration = getCorrectSmoothDurationInS(bpm, getSpeedChangeEndTempo(), n);
						if(newDuration >= (float)seconds)
							break;
					}
					while(true);
					
					result = n;
				}
				else
				{
					while(n > 0)
					{
						float newDuration = getCorrectSmoothDurationInS(bpm, getSpeedChangeEndTempo(), n-1);
						if(newDuration < (float)seconds)
							break;
						n--;
					}

					result = n;
				}
			}
		}
		return result;
	}
	
	/**
	 * Without speed and tempo change both active, the end tempo is simply bpm.
	 */
	public int getSpeedChangeEndTempo(){
		int result = bpm;
		if(speedActivate && speedChangeActivate){
			// Increment list: it adds speedSteps + 1 increments, cycling. Example: "10 -5" with 2
			// steps from 100 gives 100 + 10 - 5 + 10 = 115. This branch does not clamp to the bpm
			// limits.
			if(speedStepsActivate && useSpeedIncrementPerStep)
			{
				int tmpBpm = bpm;
				ArrayList<Integer> list = getSpeedIncrementStepValues(false);
    	    	if(list.size()>0)
    	    	{
    	    		int idx = 0, step = 0;
    	    	    for(step = 0; step <= speedSteps; step++) {
		    			if(idx >= list.size())
		    				idx = 0;
		    			tmpBpm += list.get(idx);
		    			
			    		idx++;
		    	    }
    	    	}
	    		result = tmpBpm;
			}
			else
			{
				// Example: 100 bpm at -15% gives (int)(100·85/100) = 85. The result is clamped to
				// 5..600 and returned directly.
				int tempTempo = bpm; 
				if(speedChangeType == BpmOrPercentEnum.BPM)
					tempTempo = bpm + speedChangeBpm;
				
		    	if(speedChangeType == BpmOrPercentEnum.PERCENT){
		    		tempTempo = (int) ((double)(bpm * (100+speedChangePercent)) / 100.0 );
		    	}
				
		    	tempTempo = Math.max(MIN_BPM, tempTempo);
		    	tempTempo = Math.min(MAX_BPM, tempTempo);
		    	
		    	return tempTempo;
			}
		}
        return result;
	}
    
    public boolean setBPM(int value)
    {
    	// Records the difference so nextFrame can shift beats that were queued at the old tempo.
    	int valueDiff = value - bpm;
    	bpmChange = bpmChange + valueDiff;
    	bpmOfCurrentBeat = bpmOfCurrentBeat + valueDiff;
        bpm = value;
        // The test uses the accumulated change, not this call's difference. Example: 100→110 then
        // 110→100 before a frame leaves bpmChange at 0, so the second call returns false and fires
        // nothing.
        if(bpmChange!=0)
        {
        	fireTempoValuesChangedEvent();
        	return true;
        }
        return false;
    }

    /**
     * Appends beats until those already in the list plus new ones cover sampleBufferSize samples.
     * Returns false when the speed run or arrangement has ended, after resetting.
     */
    public boolean nextFrame(ArrayList<BeatToWrite> beats, int sampleBufferSize, boolean useArrangement)
    {
    	boolean isFirstFrame = false;
    	// A timestamp of -1, set by reset, marks the first frame of a run, which is where skipped
    	// beats are applied.
    	if(timestampStart == -1)
    	{
    		timestampStart = System.nanoTime();
    		isFirstFrame = true;
    	}

        // Count-in in arrangement mode swaps in the arrangement's start tempo and meter; they are
        // restored at the end of the call.
        int origBeatsPerBar = beatsPerBar;
        int origBpm = bpm;
    	
        if(useArrangement)
        {
        	if(currentBar >= 0)
        	{
                 // After count-in, arrangement mode produces all beats in
                 // nextFrameArrangementMode, so the code below is skipped.
                 if(isFirstFrame)
                 {
                     if( nextFrameArrangementMode(beats, sampleBufferSize, numberOfSkippedBeats) )
                         return true;
                 }
                 else
                 {
                     if( nextFrameArrangementMode(beats, sampleBufferSize, 0) )
                         return true;
                 }
                 
                 return false;
        	}
        	else
        	{
        		bpm = arrangementPlayManager.getStartBPM(bpm);
        		beatsPerBar = arrangementPlayManager.getStartBeatsPerBar();
        	}
        }
        
        // Skipping only advances the counters; no beats are generated for the skipped positions.
        if(isFirstFrame)
        {
        	for(int b = 0; b<numberOfSkippedBeats; b++)
        	{
        		weiterschaltenZuNaechstemBeat();
        	}
        }

        // Shifts beats queued at the old tempo by the pending tempo change so the change is heard
        // without waiting for the queue to drain.
        if(bpmChange!= 0)
        {
	        for(BeatToWrite beat : beats){
	        	beat.changeBPM(bpmChange);
	        }
	        bpmChange = 0;
        }

        // Deducts the queued beats from the budget, stopping once it is exhausted.
        for(BeatToWrite beat2 : beats)
    	{
			sampleBufferSize -= beat2.getSounddataLength();
			if(sampleBufferSize <= 0)
				break;
    	}
        
        // Runs while the list is empty or budget remains, so the last beat may overrun the budget.
        // Example: budget 1000 with beats of 400 adds three beats, leaving -200.
        while(beats.size() <= 0 || sampleBufferSize > 0)
        {

            // The flag stays set for every pass of the first call, so the counters hold at 0
            // throughout that frame.
            if(firstRunOfNextFrame)
            {
                currBarOfSpeed = 0;
				currBarOfCurrentStep = 0;
				currBarOfSil = 0;
            }

			// Fixed silence follows sil1 and sil2 edits at once; random silence keeps the lengths
			// drawn for the current cycle.
			if(!randomSilence) {
				usedSil1 = sil1;
				usedSil2 = sil2;
			}

			// Example: 3 audible and 1 silent bar mute cycle positions 3, 7, 11 and so on. The -1
			// of a fresh run gives -1 % n = -1, which is audible.
			boolean muteCurrBeat = ((currBarOfSil) % (usedSil1+usedSil2)) >= usedSil1;

			int aktcurbpm = bpm;
			double addBpmBeat = 0.0;

			// Linear steps: each step adds (end - bpm) / speedSteps, truncated when applied.
			// Example: 100 to 130 in 3 steps plays step 2 at 120. A step's length is computed at
			// its own tempo, which matters for time-based durations.
			if(speedActivate && speedStepsActivate && !useSpeedIncrementPerStep && currentBar >= 0) {

	    		int speedChangeEndTempo = getSpeedChangeEndTempo() - bpm;
				double arraydataaddbpm = ((double)(speedChangeEndTempo))/((double)speedSteps);
				// After reset currentStep is -1, so the first counted bar starts step 0.
				if(currentStep < 0)
				{
					currentStepIncludingWayBack = currentStep = 0;
				}
		        int speedDurationInBars = getSpeedDurationInBars(bpm + ((int)(arraydataaddbpm * currentStep)), speedStepsDurationType, speedStepDurationBars, speedStepDurationTime);
		        if(currBarOfCurrentStep >= speedDurationInBars)
		        {
		        	// false means the steps are finished without repeat, so the run ends and the
		        	// caller stops.
		        	if( !WeiterNachLogikNextStep() )
					{
				        reset();
				        return false;
					}
		        }

        		aktcurbpm += (int) (currentStep * arraydataaddbpm);
			}
			else if(speedActivate && speedStepsActivate && useSpeedIncrementPerStep && currentBar >= 0) {
				// Increment list: step n plays bpm plus the sum of the first n increments, so step
				// 0 always plays at bpm.
				if(currentStep < 0)
				{
					currentStepIncludingWayBack = currentStep = 0;
				}
				
				if(currBarOfCurrentStep >= getSpeedDurationInBars(bpm + getSpeedIncrementStepsForStep(currentStep), speedStepsDurationType, speedStepDurationBars, speedStepDurationTime))
				{
					if( !WeiterNachLogikNextStep() )
					{
				        reset();
				        return false;
					}
				}
				
				aktcurbpm = bpm + getSpeedIncrementStepsForStep(currentStep);
			}
			else if(speedActivate && !speedStepsActivate && currentBar >= 0) {
				// Smooth ramp: the tempo rises by (end - bpm) / bars per bar and by a quarter of
				// that per beat in 4/4. With tempo change off the end tempo equals bpm, so the
				// tempo stays flat and the run ends once the duration is reached.
				int speedChangeEndTempo = getSpeedChangeEndTempo() - bpm;
				int speedDurationInBars = getSpeedDurationInBars(bpm, speedDurationType, speedDurationBars, speedDurationTime);
				double arraydataaddbpm = ((double)(speedChangeEndTempo))/((double)speedDurationInBars);
    			// Once the ramp's bars are done, the run either plays the way back, restarts on
    			// repeat, or ends.
    			if(currBarOfSpeed >= speedDurationInBars)
    			{
    				// The way back is a second pass of equal length: it starts from the end tempo
    				// with the slope negated. Example: 100 to 120 over 4 bars, speed bar 5 is pass
    				// bar 1, giving 120 - 5 = 115. Once the way back ends, repeat restarts at bar
    				// 0.
    				if(speedChangeActivate && speedWayBack && currBarOfSpeed < 2 * speedDurationInBars)
        			{
        				arraydataaddbpm = -arraydataaddbpm;
        				isOnWayBack = true;
        				aktcurbpm += speedChangeEndTempo;
        			}
    				else if(speedChangeActivate && speedRepeat)
	    			{
	    				// A repeat restarts at bar 0 with the rising slope; this branch is also
	    				// reached after a way back completes.
	    				isOnWayBack = false;
	    				currBarOfSpeed = 0;
	    				arraydataaddbpm = ((double)(speedChangeEndTempo))/((double)speedDurationInBars);
	    			}
	    			else
	    			{
	    				isOnWayBack = false;
	    		        reset();
	    		        return false;
	    			}
    			}

    			// Example for 100 to 120 over 4 bars in 4/4: bar 2 beat 3 gives 100 + 2·5 +
    			// (int)(3·1.25) = 113. The per-beat slope is also passed to the beat as
    			// addBpmBeat.
    			aktcurbpm += ((int)((currBarOfSpeed % speedDurationInBars) * arraydataaddbpm));
				
				arraydataaddbpm /= beatsPerBar;
				addBpmBeat = arraydataaddbpm;
				aktcurbpm += ((int)(nextBeatNr * arraydataaddbpm));
			}

			// Clamps the tempo and caps the slope so tempo plus slope stays within range. Example:
			// 598 with a slope of 3.5 is capped to 2.
			if (speedActivate)
			{
				aktcurbpm = Math.min(aktcurbpm, MAX_BPM);
				aktcurbpm = Math.max(aktcurbpm, MIN_BPM);
				if (aktcurbpm + addBpmBeat > MAX_BPM)
				{
					addBpmBeat = MAX_BPM - aktcurbpm;
				}
				if (aktcurbpm + addBpmBeat < MIN_BPM)
				{
					addBpmBeat = MIN_BPM - aktcurbpm;
				}
			
				// The first frame notifies listeners synchronously; later beats notify from a new
				// thread after the delay.
				bpmOfCurrentBeat = aktcurbpm;
				if(firstRunOfNextFrame)
					fireTempoValuesChangedEvent(currBarOfSpeed, nextBeatNr);
				else
					fireDelayedTempoValuesChangedEvent(currBarOfSpeed, nextBeatNr);
			}
        
        	// Count-in beats carry a negative bar number.
        	BeatToWrite beat = new BeatToWrite(currentBar, nextBeatNr, aktcurbpm, muteCurrBeat, addBpmBeat);
        	
			sampleBufferSize -= beat.getSounddataLength();
        	beats.add(beat);

            weiterschaltenZuNaechstemBeat();
        }
        
        // Only the count-in branch replaced these values, so they are restored only in arrangement
        // mode.
        if(useArrangement)
        {
            beatsPerBar = origBeatsPerBar;
            bpm = origBpm;
        }

        firstRunOfNextFrame = false;
        return true;
    }

	// Advances to the next speed step, walking back down when way back is enabled; false means the speed run is over
	private boolean WeiterNachLogikNextStep()
	{
		// Trace for 2 steps with way back and no repeat: 0,1,2,1,0, then false. With repeat the
		// bottom of the way back is replaced by the restart, giving 0,1,2,1,0,1,2,1,0,… Without
		// way back it plays 0,1,2 and then ends or restarts.
		currentStep++;
		currentStepIncludingWayBack++;
		currBarOfCurrentStep = 0;
		// Reaching the top step already counts as being on the way back.
		isOnWayBack = speedWayBack && currentStepIncludingWayBack >= speedSteps;
		if(speedWayBack && currentStepIncludingWayBack > speedSteps)
		{
			// Repeat lowers the limit by one so step 0 is played by the restart rather than twice
			// in a row.
			if(currentStepIncludingWayBack <= ((speedRepeat) ? speedSteps*2 - 1 : speedSteps*2))
			{
				currentStep -= 2;
			}
			else
			{
				isOnWayBack = false;
				currentStep = speedSteps + 1;
			}
		}
		
		// Past the last step the run ends, or on repeat the step and speed counters return to 0.
		if(currentStep > speedSteps)
		{
			if(!speedRepeat)
			{
				return false;
			}
			currBarOfSpeed = 0;
			currentStepIncludingWayBack = currentStep = 0;
			currBarOfCurrentStep = 0;
		}
		
		return true;
	}
	
	/**
	 * Splits on single whitespace characters, so doubled spaces produce empty tokens that fail to
	 * parse. With compWithExc false, bad tokens are skipped: "10 x -5" gives [10, -5]. With true,
	 * the first bad token throws.
	 */
	private ArrayList<Integer> getSpeedIncrementStepValues(boolean compWithExc)
	{
		ArrayList<Integer> list = new ArrayList<Integer>();
		String splitExp = "\\s";
		
		String []increments = speedIncrementPerStep.split(splitExp);
		for(String incr : increments)
		{
			try
			{
				int val = Integer.parseInt(incr);
				list.add(val);
			}catch (NumberFormatException ex){if(compWithExc) throw ex;}
		}

		return list;
	}

	/**
	 * Example: "10 -5" with step 3 gives 10 - 5 + 10 = 15. Step 0 or an empty list gives 0.
	 */
	private int getSpeedIncrementStepsForStep(int step)
	{
    	int result = 0;

    	ArrayList<Integer> list = getSpeedIncrementStepValues(false);
    	if(list.size()<=0)
    		return result;
    	
    	int idx = 0;
		for(int s = 0; s<step;)
		{
			if(idx >= list.size())
			{
				idx = 0;
			}
			
			result += list.get(idx);
		  
			s++;
			idx++;
		}

		return result;
	}

	/**
	 * True only if every token parses; "10  -5" with two spaces fails on the empty token.
	 */
	public boolean speedIncrementIsCompleteValid()
	{
		try
		{
			getSpeedIncrementStepValues(true);
		}
		catch (NumberFormatException ex){return false;}
		return true;
	}
    
	/**
	 * Bar counters advance only when the bar number passes 0, so they stay at 0 through count-in
	 * and bar 0 and then match currentBar.
	 */
	private void weiterschaltenZuNaechstemBeat()
	{
        nextBeatNr++;
        if(nextBeatNr >= beatsPerBar)
        {
            currentBar++;

            nextBeatNr = 0;
            if(currentBar > 0)
            {
                currBarOfSpeed++;
				currBarOfCurrentStep++;
				currBarOfSil++;
				// At the end of a silence cycle, position 0 starts over and random lengths are
				// drawn again.
				if(currBarOfSil >= usedSil1+usedSil2) {
					currBarOfSil = 0;
					initsetUsedSil();
				}
            }
        }
	}
	
    /**
     * Same budget loop as nextFrame, but each beat is the arrangement's next element played at the
     * current bpm. Skipped beats are consumed from the arrangement without sound.
     */
    private boolean nextFrameArrangementMode(ArrayList<BeatToWrite> beats, int sampleBufferSize, int numberOfSkippedBeats)
    {
        for(int b = 0; b<numberOfSkippedBeats; b++)
        {
            arrangementPlayManager.getNextArrElementBeat();
        }
        
        if(bpmChange!= 0)
        {
            for(BeatToWrite beat : beats){
                beat.changeBPM(bpmChange);
            }
            bpmChange = 0;
        }
        
        for(BeatToWrite beat2 : beats)
        {
            sampleBufferSize -= beat2.getSounddataLength();
            if(sampleBufferSize <= 0)
                break;
        }
        
        while(beats.size() <= 0 || sampleBufferSize > 0)
        {
            if(firstRunOfNextFrame)
            {
                currBarOfSpeed = 0;
                currBarOfCurrentStep = 0;
                currBarOfSil = 0;
            }

            ArrElementBeat aElBeat = arrangementPlayManager.getNextArrElementBeat();
            // A null element means the arrangement is finished, so the manager resets and reports
            // the end.
            if(aElBeat == null)
            {
                reset();
                return false;
            }
            
            BeatToWrite beat = new BeatToWrite(aElBeat, bpm, arrangementPlayManager.getArrangementPlayState());
            
            sampleBufferSize -= beat.getSounddataLength();
            beats.add(beat);
        }
        
        firstRunOfNextFrame = false;
        return true;
    }
	
    /**
     * Ascending tempo ladder used by CLASSIC increment and decrement; it spans 42 to 208.
     */
    private static int[] classicTempi = 
    { 
    	42, 44, 46, 48, 50, 52, 54, 56, 58, 60, 
    	63, 66, 69, 72, 76, 80, 84, 88, 92, 96, 
    	100, 104, 108, 112, 116, 120, 126, 132, 
    	138, 144, 152, 160, 168, 176, 184, 192, 
    	200, 208
    };
    
     
	/**
	 * The new tempo comes from the chosen mode: a bpm step, a percent step, or the next classic
	 * tempo above bpm.
	 */
	public boolean incrBPMWithBorderCheck(MetronomiconActivity.ManualTempoDecrIncrMode incrementMode, int manualTempoBpmStep, int manualTempoPercentStep)
	{
        int newBPM = bpm;
        if(incrementMode == MetronomiconActivity.ManualTempoDecrIncrMode.BPM)
            newBPM = bpm + manualTempoBpmStep;

        if(incrementMode == MetronomiconActivity.ManualTempoDecrIncrMode.PERCENT)
            newBPM = (int)(newBPM * ( ((double)(manualTempoPercentStep + 100))/100.0 ));

        if(incrementMode == MetronomiconActivity.ManualTempoDecrIncrMode.CLASSIC)
            for(int i=0;i<classicTempi.length;i++)
            {
                if(classicTempi[i] > bpm)
                {
                    newBPM = classicTempi[i];
                    break;
                }
            }
        
        // If the mode produced no change, a fixed step is forced. Example: percent 5 at 10 bpm
        // gives (int)10.5 = 10, so 11. Classic at 210 finds no larger entry, so 220.
        if(newBPM == bpm && bpm > 200)
            newBPM += 10;
        else if(newBPM == bpm)
            newBPM += 1;
        
        newBPM = Math.min(MAX_BPM, Math.max(MIN_BPM, newBPM));
        
        // At 600 the result clamps back to 600, so this returns false unless an earlier change is
        // still pending.
        return setBPM(newBPM);
	}
	
    public boolean decrBPMWithBorderCheck(MetronomiconActivity.ManualTempoDecrIncrMode incrementMode, int manualTempoBpmStep, int manualTempoPercentStep)
    {
        int newBPM = bpm;
        if(incrementMode == MetronomiconActivity.ManualTempoDecrIncrMode.BPM)
            newBPM = bpm - manualTempoBpmStep;

        // Dividing and rounding up makes this the rough inverse of the percent increase. Example:
        // 100 bpm with 10% gives ceil(90.9) = 91.
        if(incrementMode == MetronomiconActivity.ManualTempoDecrIncrMode.PERCENT)
            newBPM = (int)Math.ceil(bpm / ( ((double)(manualTempoPercentStep + 100))/100.0 ));

        if(incrementMode == MetronomiconActivity.ManualTempoDecrIncrMode.CLASSIC)
            for(int i=classicTempi.length-1;i>=0;i--)
            {
                if(classicTempi[i] < bpm)
                {
                    newBPM = classicTempi[i];
                    break;
                }
            }
        
        // Example: classic mode below 42 finds no smaller entry, so it steps down by 1.
        if(newBPM == bpm && bpm > 200)
            newBPM -= 10;
        else if(newBPM == bpm)
            newBPM -= 1;
        
        newBPM = Math.min(MAX_BPM, Math.max(MIN_BPM, newBPM));
        
        return setBPM(newBPM);
    }
    
    /**
     * Rewinds all counters to count-in and re-rolls random silence. timestampStart -1 marks the
     * next frame as first, so skipped beats are applied again.
     */
    public void reset() {
        // Fires whenever the speed counter is not exactly 0, which includes the idle value -1.
        if(currBarOfSpeed!=0)
        	fireTempoValuesChangedEvent();
        
        nextBeatNr = 0;
        currentBar = -countInBars;
        currBarOfSil = -1;
        currBarOfSpeed = -1;
        currBarOfCurrentStep = -1;
        bpmOfCurrentBeat = bpm;
        currentStep = -1;
		currentStepIncludingWayBack = -1;
		isOnWayBack = false;
		initsetUsedSil();
		
    	firstRunOfNextFrame = true;
    	timestampStart = -1;
	}
    
    /**
     * Bar and beat are -1 when the event comes from a settings change rather than a generated
     * beat.
     */
    public class TempoValuesChangedEvent extends EventObject
    {
        private static final long serialVersionUID = 1L;
        public int currBarOfSpeed;
        public int beatNr;

        public TempoValuesChangedEvent(Object source, int currBarOfSpeed, int beatNr)
        {
            super(source);
            this.currBarOfSpeed = currBarOfSpeed;
            this.beatNr = beatNr;
        }
    }

    public interface TempoValuesChangedEventListener
    {
        public void handleTempoValuesChangedEvent(TempoValuesChangedEvent e);
    }
    
    public synchronized void addCurrentTempoChangedEventListener(TempoValuesChangedEventListener listener)  {
        listeners.add(listener);
    }

    public synchronized void removeCurrentTempoChangedEventListener(TempoValuesChangedEventListener listener)   {
    	listeners.remove(listener);
    }
    
    /**
     * Each call starts its own thread, which sleeps and then notifies with the captured bar and
     * beat. Listeners run on that thread; an interrupt only shortens the wait.
     */
    private void fireDelayedTempoValuesChangedEvent(final int currBarOfSpeed, final int beetNr)
    {
    	Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Thread.sleep(DELAYED_VALUES_CHANGED_EVENT_DELAY_IN_MS);
				} catch (InterruptedException e) {
				}
	    		fireTempoValuesChangedEvent(currBarOfSpeed, beetNr);
			}
    	});
    	t.start();
    }
    
    private void fireTempoValuesChangedEvent()
    {
    	fireTempoValuesChangedEvent(-1, -1);
    }
    
    /**
     * Calls listeners on the caller's thread, in registration order.
     */
    private void fireTempoValuesChangedEvent(final int currBarOfSpeed, final int beetNr)
    {
        TempoValuesChangedEvent event = new TempoValuesChangedEvent(this, currBarOfSpeed, beetNr);
        Iterator<TempoValuesChangedEventListener> i = listeners.iterator();

        while(i.hasNext())
        {
        	TempoValuesChangedEventListener listener = i.next();
            listener.handleTempoValuesChangedEvent(event);
        }
    }
    
    @Override
    public void handleListSelectionChangedEvent
            (ListBase.ListSelectionChangedEvent event)
    {
        // Only selecting an existing non-folder entry loads settings; the element is cast to
        // ListEntryBeat.
        if (event.entryIsSelected && !event.selectedEntryIsNewEntry && !event.isFolder)
        {
        	int tmpBPM = bpm;
            setSettings(((ListEntryBeat)event.element).getBeatManagerSettings());
            // Re-applying the old tempo through setBPM also records the difference for already
            // queued beats.
            if(keepBpmSticky)
            	setBPM(tmpBPM);
            // New settings invalidate the speed and silence positions, so playback restarts from
            // count-in.
            reset();
        }
    }
    
    public ArrangementPlayManager getArrangementPlayManager()
    {
        return arrangementPlayManager;
    }
    
}
