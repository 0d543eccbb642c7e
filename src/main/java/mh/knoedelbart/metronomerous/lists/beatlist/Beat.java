package mh.knoedelbart.metronomerous.lists.beatlist;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import mh.knoedelbart.metronomerous.playback.BeatManager.BeatManagerSettingsV3;
import mh.knoedelbart.metronomerous.settings.INamedSetting;
import mh.knoedelbart.metronomerous.settings.IXmlConvertableSetting;
import mh.knoedelbart.metronomerous.settings.SettingsManager;
import mh.knoedelbart.metronomerous.sound.Instrline;
import mh.knoedelbart.metronomerous.sound.settings.InstrlinesConverter;
import mh.knoedelbart.metronomerous.sound.settings.SoundArrangerSettingsV3;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The Class Beat representing the beat including its settings.
 */
public class Beat implements Serializable, IXmlConvertableSetting, INamedSetting {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** The name. */
	private String name;
	
	/** The beat manager settings. */
	private BeatManagerSettingsV3 beatManagerSettings;
	
	/** The sound arranger settings. */
	private SoundArrangerSettingsV3 soundArrangerSettings;
	
	/** The instrlines. */
	private ArrayList<Instrline> instrlines;
	
	/**
	 * Instantiates a new beat.
	 */
	public Beat() {		
	}
	
	/**
	 * Instantiates a new beat.
	 *
	 * @param name the name
	 * @param beatManagerSettings the beat manager settings
	 * @param soundArrangerSettings the sound arranger settings
	 */
	public Beat(String name, BeatManagerSettingsV3 beatManagerSettings, SoundArrangerSettingsV3 soundArrangerSettings) {
		this.name = name;
		this.beatManagerSettings = beatManagerSettings;
		this.soundArrangerSettings = soundArrangerSettings;
		// The instrlines are derived only here, from the settings passed in.
		// setSoundArrangerSettings and initFromXml replace the settings without rebuilding this
		// list.
		instrlines = new InstrlinesConverter().convertToInstrlines(soundArrangerSettings);
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the beat manager settings.
	 *
	 * @return the beat manager settings
	 */
	public BeatManagerSettingsV3 getBeatManagerSettings() {
		return beatManagerSettings;
	}

	/**
	 * Gets the sound arranger settings.
	 *
	 * @return the sound arranger settings
	 */
	public SoundArrangerSettingsV3 getSoundArrangerSettings() {
		return soundArrangerSettings;
	}

	/**
	 * Gets the instrlines.
	 *
	 * @return the instrlines
	 */
	public ArrayList<Instrline> getInstrlines() {
		return instrlines;
	}
	
	/**
	 * Sets the name.
	 *
	 * @param name the new name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the beat manager settings.
	 *
	 * @param beatManagerSettings the new beat manager settings
	 */
	public void setBeatManagerSettings(
			BeatManagerSettingsV3 beatManagerSettings) {
		this.beatManagerSettings = beatManagerSettings;
	}

	/**
	 * Sets the sound arranger settings.
	 *
	 * @param soundArrangerSettings the new sound arranger settings
	 */
	public void setSoundArrangerSettings(
			SoundArrangerSettingsV3 soundArrangerSettings) {
		this.soundArrangerSettings = soundArrangerSettings;
	}
	
	/**
	 * Sets the instrlines.
	 *
	 * @param instrlines the new instrlines
	 */
	public void setInstrlines(ArrayList<Instrline> instrlines) {
		this.instrlines = instrlines;
	}

	/* (non-Javadoc)
	 * @see mh.knoedelbart.metronomerous.settings.IXmlConvertableSetting#toXml(org.xmlpull.v1.XmlSerializer)
	 */
	@Override
	public void toXml(XmlSerializer serializer) throws IOException {
		// Writes the name and then the two settings blocks. initFromXml reads them back in this
		// same order, so changing the order here means changing it there too.
		serializer.startTag("", "beat");
		
		SettingsManager.addAttribute(serializer, "version", 1);
				
		SettingsManager.addSingleValueTag(serializer, "name", name);
 			
		serializer.startTag("", "beat_beatManagerSettings");
		// Unlike fixMissingValuesAfterDeserialization, there is no null check here. A Beat built
		// with the no-argument constructor and never initialised throws NullPointerException in
		// this call.
		beatManagerSettings.toXml(serializer);
		serializer.endTag("", "beat_beatManagerSettings");
		
		serializer.startTag("", "beat_soundArrangerSettings");
		soundArrangerSettings.toXml(serializer);
		serializer.endTag("", "beat_soundArrangerSettings");
		
		
 		serializer.endTag("", "beat");		
	}

	/* (non-Javadoc)
	 * @see mh.knoedelbart.metronomerous.settings.IXmlConvertableSetting#initFromXml(org.xmlpull.v1.XmlPullParser)
	 */
	@Override
	public void initFromXml(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		SettingsManager.readToStartTag(parser, "beat");
		
		name = SettingsManager.getSingleStringValueTag(parser, "name");
				
		SettingsManager.readToStartTag(parser, "beat_beatManagerSettings");
		// Fresh settings objects are created before parsing, so values from an earlier state of
		// this Beat never leak into the result.
		beatManagerSettings = new BeatManagerSettingsV3();
		beatManagerSettings.initFromXml(parser);
		
		SettingsManager.readToStartTag(parser, "beat_soundArrangerSettings");
		soundArrangerSettings = new SoundArrangerSettingsV3();
		soundArrangerSettings.initFromXml(parser);
		
	}

	/* (non-Javadoc)
	 * @see mh.knoedelbart.metronomerous.settings.IXmlConvertableSetting#fixMissingValuesAfterDeserialization()
	 */
	@Override
	public void fixMissingValuesAfterDeserialization() {
		// Either field may still be null, for example after the no-argument constructor, so each
		// one is repaired only if present.
		if (beatManagerSettings != null) {
			beatManagerSettings.fixMissingValuesAfterDeserialization();
		}
		
		if (soundArrangerSettings != null) {
			soundArrangerSettings.fixMissingValuesAfterDeserialization();			
		}
	}
}
