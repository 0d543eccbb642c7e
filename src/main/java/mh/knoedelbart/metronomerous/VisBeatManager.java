/*
 * Keeps the visual-beat display options (mode, first-beat marking, beat and bar number display,
 * muting on silence) in mutable fields, plus an effective delay value. Options come in as a
 * VisualBeatViewSettingsV3 snapshot through setSettings and go out as a new snapshot from
 * getSettings, with single-field setters and getters in between. The nested snapshot class is the
 * form that gets persisted, either by Java serialization or as XML tags written and read through
 * SettingsManager helpers. The effective delay is kept outside the snapshot, so neither path
 * stores it.
 */
package mh.knoedelbart.metronomerous;

import java.io.IOException;
import java.io.Serializable;

import mh.knoedelbart.metronomerous.settings.IXmlConvertableSetting;
import mh.knoedelbart.metronomerous.settings.SettingsManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class VisBeatManager {

	/**
	 * Shared fallback for setSettings when it receives null; the static block below fills it once
	 * at class load, with mode 1 and only muteOnSilence turned on.
	 */
	private static VisualBeatViewSettingsV3 defaultSettings = new VisualBeatViewSettingsV3();
	static {
		defaultSettings.visualMode = 1;
		defaultSettings.visualMarkFirst = false;
		defaultSettings.visualShowBeatNr = false;
		defaultSettings.visualShowBarNr = false;
		defaultSettings.visualMuteOnSilence = true;
	}

	int visualMode;
	boolean markFirst;
	boolean showBeatNr;
	boolean showBarNr;
	boolean muteOnSilence;
	/**
	 * Starts at 0 and changes only through setEffectiveDelayVis; setSettings and getSettings leave
	 * it out.
	 */
	int effectiveDelayVis = 0;

	public VisBeatManager(VisualBeatViewSettingsV3 settings) {
		this.setSettings(settings);
	}

	/**
	 * Copies each value into this object's own fields, so later setter calls here do not alter the
	 * passed snapshot or the shared defaults; null selects the defaults.
	 */
	public void setSettings(VisualBeatViewSettingsV3 settings) {
		if (settings == null) {
			settings = defaultSettings;
		}
		if (settings != null) {
			this.visualMode = settings.visualMode;
			this.markFirst = settings.visualMarkFirst;
			this.showBeatNr = settings.visualShowBeatNr;
			this.showBarNr = settings.visualShowBarNr;
			this.muteOnSilence = settings.visualMuteOnSilence;
		}
	}

	/**
	 * Builds a new snapshot on every call, so callers may change or keep the result without
	 * affecting this manager.
	 */
	public VisualBeatViewSettingsV3 getSettings() {
		VisualBeatViewSettingsV3 result = new VisualBeatViewSettingsV3();
		result.visualMode = this.visualMode;
		result.visualMarkFirst = this.markFirst;
		result.visualShowBarNr = this.showBarNr;
		result.visualShowBeatNr = this.showBeatNr;
		result.visualMuteOnSilence = this.muteOnSilence;
		return result;
	}

	/**
	 * Sets the effective delay of the visual beat.
	 * 
	 * @param delay effective delay
	 */
	public void setEffectiveDelayVis(int delay) {
		this.effectiveDelayVis  = delay;
	}
	
	public int getEffectiveDelayVis() {
		return this.effectiveDelayVis;
	}
	
	public void setVisualMode(int currentVisualMode) {
		this.visualMode = currentVisualMode;
	}

	public void setVisualMarkFirst(boolean currentVisualMarkFirst) {
		this.markFirst = currentVisualMarkFirst;
	}

	public void setVisualShowBarNr(boolean currentVisualShowBarNr) {
		this.showBarNr = currentVisualShowBarNr;
	}

	public void setVisualShowBeatNr(boolean currentVisualShowBeatNr) {
		this.showBeatNr = currentVisualShowBeatNr;
	}

	public void setVisualMuteOnSilence(boolean muteOnSilence) {
		this.muteOnSilence = muteOnSilence;
	}
	
	public int getVisualMode() {
		return this.visualMode;
	}
	
	public boolean getVisualMarkFirst() {
		return this.markFirst;
	}
	public boolean getVisualShowBarNr() {
		return this.showBarNr;
	}
	public boolean getVisualShowBeatNr() {
		return this.showBeatNr;
	}
	public boolean getVisualMuteOnSilence() {
		return this.muteOnSilence;
	}
	
	// Used for storage
	public static class VisualBeatViewSettingsV3 implements Serializable, IXmlConvertableSetting {

		private static final long serialVersionUID = 1L;

		int visualMode;
		boolean visualMarkFirst;
		boolean visualShowBeatNr;
		boolean visualShowBarNr;
		boolean visualMuteOnSilence;
		
		@Override
		public void toXml(XmlSerializer serializer) throws IOException {
			SettingsManager.addSingleValueTag(serializer, "visualMode", this.visualMode);
			SettingsManager.addSingleValueTag(serializer, "visualShowBeatNr", this.visualShowBeatNr);
			SettingsManager.addSingleValueTag(serializer, "visualShowBarNr", this.visualShowBarNr);
			SettingsManager.addSingleValueTag(serializer, "visualMarkFirst", this.visualMarkFirst);
			SettingsManager.addSingleValueTag(serializer, "visualMuteOnSilence", this.visualMuteOnSilence);

		}

		@Override
		public void initFromXml(XmlPullParser xpp) throws IOException, XmlPullParserException {
			this.visualMode = SettingsManager.getSingleIntValueTag(xpp, "visualMode");
			this.visualShowBeatNr = SettingsManager.getSingleBoolValueTag(xpp, "visualShowBeatNr");
			this.visualShowBarNr = SettingsManager.getSingleBoolValueTag(xpp, "visualShowBarNr");
			this.visualMarkFirst = SettingsManager.getSingleBoolValueTag(xpp, "visualMarkFirst");
			this.visualMuteOnSilence = SettingsManager.getSingleBoolValueTag(xpp, "visualMuteOnSilence");
		}

		/**
		 * Left empty: no field gets a fallback value after deserialization.
		 */
		@Override
		public void fixMissingValuesAfterDeserialization() {
		}
	}
}
