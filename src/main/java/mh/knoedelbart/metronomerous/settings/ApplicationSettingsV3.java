/*
 * Holds the app-wide view, playback-delay and tempo-stepping preferences as public fields, and
 * converts them to and from XML through the static helpers of SettingsManager. A static
 * defaultSettings instance holds the baseline values and the current format version, 8. toXml
 * stamps that version and writes one tag per field in a fixed order. initFromXml reads the tags
 * back in the same order and uses the stored version to decide which tags an older file may lack.
 * postCorrection must run after initFromXml, because it uses the version just read to pull values
 * that files of version 6 and earlier kept in the beat-manager settings entry.
 */
package mh.knoedelbart.metronomerous.settings;

import static mh.knoedelbart.metronomerous.settings.SettingsManager.*;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;

import mh.knoedelbart.metronomerous.MetronomiconActivity.ManualTempoDecrIncrMode;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ApplicationSettingsV3 implements Serializable, IXmlConvertableSetting, Cloneable {
	private static final long serialVersionUID = 1L;

	public boolean viewAcc16;
	public boolean viewAcc3;
	public int viewAccentsScrollPos;
	public int viewSettingsScrollPos;
	public int visibleSubViewId;
	public boolean viewTabVis;

	public boolean keepPlayingInBackground;
	public boolean keepScreenOn;
	public boolean bypassAudioFocus;
	public int orientation;
	public boolean hideCountIn;
	/**
	 * Starts at 0, the same as the default. Only version 6+ XML or postCorrection sets it from
	 * data.
	 */
	public int countInBars = 0;
	public boolean activate57Accents;

	public boolean startPlaybackOnBeat;
	public boolean startPlaybackOnBeatSkipFirstBeats;
	public int delaySound;
	public int delaySoundBluetooth;
	public int delaySoundCurrentType;
	public boolean autoSwitchSoundDelays;
	public int delayVis;
	public int delayVib;
	public int lengthShortTrackMs;
	public int lengthLongTrackMs;
	
	public boolean showWheelTapInfo;
	public boolean tapOnMainScreenChangesTempoDirectly;
	public boolean clearButtonClearsBeats;
	public boolean enableAdvancedSpeedStepMode;
	/**
	 * These initializers match defaultSettings. When a file is version 5 or older, initFromXml
	 * never touches these three fields, so they stay BPM, 5 and 5 unless postCorrection replaces
	 * them.
	 */
	public ManualTempoDecrIncrMode manualTempoDecrIncrMode = ManualTempoDecrIncrMode.BPM;
	public int manualTempoDecrInrcBpmStepSize = 5;
	public int manualTempoDecrInrcPercentStepSize = 5;

	public boolean viewTabArrangements;
	public boolean viewArrangementProgressViewExpanded;
	
	/**
	 * Holds the format version of the last XML read, with 0 turned into 1. postCorrection branches
	 * on it, so initFromXml must run first.
	 */
	public int version;
	/**
	 * Public and mutable: besides the defaults, its version field is the one toXml writes.
	 */
	public static ApplicationSettingsV3 defaultSettings;
	static {
		defaultSettings = new ApplicationSettingsV3();
		defaultSettings.version = 8;
		defaultSettings.visibleSubViewId = 0;
		defaultSettings.viewAcc16 = false;
		defaultSettings.viewAcc3 = false;
		defaultSettings.viewAccentsScrollPos = 0;
		defaultSettings.viewSettingsScrollPos = 0;
		defaultSettings.viewTabVis = true;
		defaultSettings.viewTabArrangements = false;
		defaultSettings.viewArrangementProgressViewExpanded = false;
		defaultSettings.keepPlayingInBackground = true;
		defaultSettings.keepScreenOn = true;
		defaultSettings.bypassAudioFocus = false;
		defaultSettings.orientation = 3;
		defaultSettings.activate57Accents = false;
		defaultSettings.startPlaybackOnBeat = false;
		defaultSettings.startPlaybackOnBeatSkipFirstBeats = false;
		defaultSettings.delaySound = 340;
		defaultSettings.delaySoundBluetooth = 560;
		defaultSettings.delaySoundCurrentType = 0;
		defaultSettings.autoSwitchSoundDelays = true;
		defaultSettings.delayVis = 230;
		defaultSettings.delayVib = 230;
		defaultSettings.lengthShortTrackMs = 120;
		defaultSettings.lengthLongTrackMs = 120;
		defaultSettings.showWheelTapInfo = true;
		defaultSettings.tapOnMainScreenChangesTempoDirectly = false;
		defaultSettings.clearButtonClearsBeats = false;
		defaultSettings.enableAdvancedSpeedStepMode = false;
		defaultSettings.countInBars = 0;
		defaultSettings.manualTempoDecrIncrMode = ManualTempoDecrIncrMode.BPM;
		defaultSettings.manualTempoDecrInrcBpmStepSize = 5;
		defaultSettings.manualTempoDecrInrcPercentStepSize = 5;
	}

	@Override
	public void toXml(XmlSerializer serializer) throws IOException {
		// The version comes from defaultSettings, not from this instance. So an object loaded from
		// a version 3 file is saved as version 8, and the next load then expects every tag gated
		// on 8 or lower.
		addAttribute(serializer, "version", defaultSettings.version);
		addSingleValueTag(serializer, "visibleSubViewId", visibleSubViewId);
		addSingleValueTag(serializer, "viewAcc16", viewAcc16);
		addSingleValueTag(serializer, "viewAcc3", viewAcc3);
		addSingleValueTag(serializer, "viewAccentsScrollPos", viewAccentsScrollPos);
		addSingleValueTag(serializer, "viewSettingsScrollPos", viewSettingsScrollPos);
		addSingleValueTag(serializer, "viewAcc5", false);
		addSingleValueTag(serializer, "viewAcc7", false);
		addSingleValueTag(serializer, "viewTabVis", viewTabVis);
		addSingleValueTag(serializer, "viewTabArrangements", viewTabArrangements);
		addSingleValueTag(serializer, "viewArrangementProgressViewExpanded", viewArrangementProgressViewExpanded);
		addSingleValueTag(serializer, "keepPlayingInBackground", keepPlayingInBackground);
		addSingleValueTag(serializer, "keepScreenOn", keepScreenOn);
		addSingleValueTag(serializer, "bypassAudioFocus", bypassAudioFocus);
		addSingleValueTag(serializer, "orientation", orientation);
		addSingleValueTag(serializer, "hideCountIn", hideCountIn);
		addSingleValueTag(serializer, "activate57Accents", activate57Accents);
		addSingleValueTag(serializer, "startPlaybackOnBeat", startPlaybackOnBeat);
		addSingleValueTag(serializer, "startPlaybackOnBeatSkipFirstBeats", startPlaybackOnBeatSkipFirstBeats);
		addSingleValueTag(serializer, "delaySound", delaySound);
		addSingleValueTag(serializer, "delaySoundBluetooth", delaySoundBluetooth);
		addSingleValueTag(serializer, "delaySoundCurrentType", delaySoundCurrentType);
		addSingleValueTag(serializer, "autoSwitchSoundDelays", autoSwitchSoundDelays);
		addSingleValueTag(serializer, "delayVis", delayVis);
		addSingleValueTag(serializer, "delayVib", delayVib);
		addSingleValueTag(serializer, "lengthShortTrackMs", lengthShortTrackMs);
		addSingleValueTag(serializer, "lengthLongTrackMs", lengthLongTrackMs);
		addSingleValueTag(serializer, "showWheelTapInfo", showWheelTapInfo);
		addSingleValueTag(serializer, "tapOnMainScreenChangesTempoDirectly", tapOnMainScreenChangesTempoDirectly);
		addSingleValueTag(serializer, "clearButtonClearsBeats", clearButtonClearsBeats);
		addSingleValueTag(serializer, "enableAdvancedSpeedStepMode", enableAdvancedSpeedStepMode);
		addSingleValueTag(serializer, "countInBars", countInBars);
		// Stored by enum constant name, which initFromXml matches without regard to case. A null
		// mode throws NullPointerException here.
		addSingleValueTag(serializer, "manualTempoDecrIncrMode", manualTempoDecrIncrMode.name());
		addSingleValueTag(serializer, "manualTempoDecrInrcBpmStepSize", manualTempoDecrInrcBpmStepSize);
		addSingleValueTag(serializer, "manualTempoDecrInrcPercentStepSize", manualTempoDecrInrcPercentStepSize);
	}

	@Override
	public void initFromXml(XmlPullParser parser) throws IOException, XmlPullParserException {
		// A zero version is raised to 1, so every "version >= N" gate below treats it as the
		// oldest format.
		version = getIntAttribute(parser, "version");
		if (version == 0) {
			version = 1;
		}
		// The boolean says whether a file of this version must carry the tag. For example, a
		// version 2 file gets visibleSubViewId 0, while a version 3 file reads it.
		visibleSubViewId = getOptionalSingleIntValueTag(parser, "visibleSubViewId", version >= 3, 0);
		viewAcc16 = getSingleBoolValueTag(parser, "viewAcc16");
		viewAcc3 = getSingleBoolValueTag(parser, "viewAcc3");
		
		viewAccentsScrollPos = getOptionalSingleIntValueTag(parser, "viewAccentsScrollPos", version >= 3, 0);
		viewSettingsScrollPos = getOptionalSingleIntValueTag(parser, "viewSettingsScrollPos", version >= 3, 0);
		
		viewTabVis = getSingleBoolValueTag(parser, "viewTabVis");
		viewTabArrangements = getOptionalSingleBoolValueTag(parser, "viewTabArrangements", version >= 3, false);
		viewArrangementProgressViewExpanded = getOptionalSingleBoolValueTag(parser, "viewArrangementProgressViewExpanded", version >= 3, false);
		keepPlayingInBackground = getSingleBoolValueTag(parser, "keepPlayingInBackground");
		keepScreenOn = getSingleBoolValueTag(parser, "keepScreenOn");
		// Only files of version 8 carry this tag. Anything older gets false.
		bypassAudioFocus = getOptionalSingleBoolValueTag(parser, "bypassAudioFocus", version >= 8, false);
		orientation = getSingleIntValueTag(parser, "orientation");
		hideCountIn = getSingleBoolValueTag(parser, "hideCountIn");
		activate57Accents = getSingleBoolValueTag(parser, "activate57Accents");
		startPlaybackOnBeat = getOptionalSingleBoolValueTag(parser, "startPlaybackOnBeat", version >= 3, false);
		startPlaybackOnBeatSkipFirstBeats = getOptionalSingleBoolValueTag(parser, "startPlaybackOnBeatSkipFirstBeats", version >= 4, false);
		delaySound = getOptionalSingleIntValueTag(parser, "delaySound", version >= 3, 340);
		delaySoundBluetooth = getOptionalSingleIntValueTag(parser, "delaySoundBluetooth", version >= 5, 560);
		delaySoundCurrentType = getOptionalSingleIntValueTag(parser, "delaySoundCurrentType", version >= 5, 0);
		autoSwitchSoundDelays = getOptionalSingleBoolValueTag(parser, "autoSwitchSoundDelays", version >= 5, true);
		delayVis = getSingleIntValueTag(parser, "delayVis");
		delayVib = getSingleIntValueTag(parser, "delayVib");
		lengthShortTrackMs = getSingleIntValueTag(parser, "lengthShortTrackMs");
		lengthLongTrackMs = getSingleIntValueTag(parser, "lengthLongTrackMs");
		showWheelTapInfo = getSingleBoolValueTag(parser, "showWheelTapInfo");
		tapOnMainScreenChangesTempoDirectly = getOptionalSingleBoolValueTag(parser, "tapOnMainScreenChangesTempoDirectly", version >= 7, false);
		clearButtonClearsBeats = getOptionalSingleBoolValueTag(parser, "clearButtonClearsBeats", version >= 2, false);
		enableAdvancedSpeedStepMode = getOptionalSingleBoolValueTag(parser, "enableAdvancedSpeedStepMode", version >= 3, false);

		// Version 3 files are the only ones whose delay and track-length values are discarded
		// after reading. They are replaced by the same numbers used in defaultSettings, e.g.
		// delaySound 340 and delayVis 230.
		if (version == 3) {
			lengthShortTrackMs = 120;
			lengthLongTrackMs = 120;
			delaySound = 340;
			delaySoundBluetooth = 560;
			delaySoundCurrentType = 0;
			autoSwitchSoundDelays = true;
			delayVis = 230;
			delayVib = 230;
		}

		// From version 6 on, the count-in and tempo-step settings are read here. Older files get
		// them through postCorrection.
		if (version >= 6) {
			countInBars = getSingleIntValueTag(parser, "countInBars");
			manualTempoDecrIncrMode = ManualTempoDecrIncrMode.BPM;
			String value = getSingleStringValueTag(parser, "manualTempoDecrIncrMode");
			// An unknown or missing name matches no constant, so the mode stays BPM from the line
			// above. For example, "bpm" matches BPM because case is ignored.
			for (ManualTempoDecrIncrMode mode : ManualTempoDecrIncrMode.values()) {
				if (mode.name().equalsIgnoreCase(value)) {
					manualTempoDecrIncrMode = mode;
					break;
				}
			}
			
			manualTempoDecrInrcBpmStepSize =  getSingleIntValueTag(parser,"manualTempoDecrInrcBpmStepSize");
			manualTempoDecrInrcPercentStepSize =  getSingleIntValueTag(parser,"manualTempoDecrInrcPercentStepSize");
		}
	}
	
	@Override
	public void fixMissingValuesAfterDeserialization() {
		// Overwrites the delay and track-length fields unconditionally with the default numbers,
		// whatever values they held.
		delaySound = 340;
		delaySoundBluetooth = 560;
		delaySoundCurrentType = 0;
		autoSwitchSoundDelays = true;
		delayVis = 230;
		delayVib = 230;
		lengthShortTrackMs = 120;
		lengthLongTrackMs = 120;		
	}

	@Override
	public ApplicationSettingsV3 clone() {
		try {
			// The class implements Cloneable, so this shallow field copy cannot throw, and the
			// null return below is not reached.
			return (ApplicationSettingsV3) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	/**
	 * Needs the complete settings XML, because it opens another entry of it through
	 * settingsManager.
	 */
	public void postCorrection(SettingsManager settingsManager, String settingsXml) {
		try {
			// old settings from V3 that have now been moved into the BeatManagerSettings
			// reload these settings.
			if (version <= 6) {
				XmlPullParser parser = settingsManager.getXmlParserForSetting(SettingsKeyV3.beatManagerSettings, settingsXml);
				if (parser == null) {
					// Turns a missing entry into an exception, so it ends in the same catch as
					// parse errors and leaves the fields unchanged.
					throw new ParseException("Setting nicht gefunden: " + SettingsKeyV3.beatManagerSettings, -1);
				}
				
				// If a later read fails, the catch keeps this countInBars value while the other
				// three fields keep their earlier values.
				countInBars = getSingleIntValueTag(parser, "countInBars");
				manualTempoDecrIncrMode = defaultSettings.manualTempoDecrIncrMode;
				// The entry stores the BPM step under the tag name decrInrcBpmStepSize, not under
				// this field's name. The mode and percent step have no source there and take the
				// defaults.
				manualTempoDecrInrcBpmStepSize =  getSingleIntValueTag(parser, "decrInrcBpmStepSize");
				manualTempoDecrInrcPercentStepSize =  defaultSettings.manualTempoDecrInrcPercentStepSize;
			}
		} catch (IOException | XmlPullParserException | ParseException e) {
			// ignore; take the defaults.
		}		
	}
}
