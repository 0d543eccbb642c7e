/*
 * Holds the user's sound setup for the metronome and converts it to and from XML. The setup has
 * four six-slot sound-name maps, a selector that picks one of them or a predefined map, a volume
 * map, per-instrument tone settings and a noise-generation value. toXml writes these sections in a
 * fixed order, and initFromXml must read them back in that same order. A version attribute lets
 * older layouts still be read. After any load, fixSoundNamesInSoundMaps repairs the slot names, so
 * the four arrays must be non-null by then.
 */
package mh.knoedelbart.metronomerous.sound.settings;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mh.knoedelbart.metronomerous.settings.IXmlConvertableSetting;
import mh.knoedelbart.metronomerous.settings.SettingsManager;
import mh.knoedelbart.metronomerous.sound.SoundArranger;
import mh.knoedelbart.metronomerous.sound.SoundArranger.soundMapsEnum;
import mh.knoedelbart.metronomerous.sound.SoundMap;
import mh.knoedelbart.metronomerous.sound.SoundResManager;
import mh.knoedelbart.metronomerous.sound.SoundResManager.RawSoundId;
import mh.knoedelbart.metronomerous.sound.utils.VolMapUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoundArrangerSettingsV3 implements Serializable, IXmlConvertableSetting {

	private static final long serialVersionUID = 1L;

	/**
	 * The static block below fills this single shared instance when the class loads.
	 */
	public static SoundArrangerSettingsV3 defaultSettings = new SoundArrangerSettingsV3();
	
	static {
		
		// All four sound maps get this same array instance, so changing one slot of the defaults
		// shows up in all four maps.
		String[] def = new String[6]; 
		for (int i=0; i < 6; i++) {
			def[i] = SoundResManager.mapRawSoundIdInstr.get(RawSoundId.silence);
		}
		
		defaultSettings.soundMapi1 = def;
		defaultSettings.soundMapi2 = def;
		defaultSettings.soundMapi3 = def;
		defaultSettings.beatSettingSoundMap = def;
		
		defaultSettings.currSoundMapEnum = soundMapsEnum.p1;
		defaultSettings.curVolMap = new HashMap<>();
		for (String s : VolMapUtils.getBeatVolStrings()) {
			defaultSettings.curVolMap.put(s, 0);
		}
		// Only "v4" starts with a non-zero volume (2); every other beat and accent key starts at
		// 0.
		defaultSettings.curVolMap.put("v4", 2);
		// Accent volume keys are created for beats 0 to 23.
		for (int i=0; i<24; i++) {
			for (String s : VolMapUtils.getAccVolStringsForBeat(i)) {
				defaultSettings.curVolMap.put(s, 0);
			}
		}

		defaultSettings.editableSoundSetting = new HashMap<>();
		
		// The constructor arguments are hz, sustain ms and fall-off ms, matching initFromXml. The
		// three "1" instruments share one 880 Hz / 20 / 100 instance, and the three "2"
		// instruments share one 1760 Hz / 100 / 100 instance.
		EditableSoundSetting wavealiketwicenote = new EditableSoundSetting(1760, 100, 100);
		EditableSoundSetting sine = new EditableSoundSetting(880, 20, 100);
		defaultSettings.editableSoundSetting.put(RawSoundId.saw1, sine);
		defaultSettings.editableSoundSetting.put(RawSoundId.saw2, wavealiketwicenote);
		defaultSettings.editableSoundSetting.put(RawSoundId.sin1, sine);
		defaultSettings.editableSoundSetting.put(RawSoundId.sin2, wavealiketwicenote);
		defaultSettings.editableSoundSetting.put(RawSoundId.square1, sine);
		defaultSettings.editableSoundSetting.put(RawSoundId.square2, wavealiketwicenote);
		
		defaultSettings.noiseGeneration = 1;
	}
	
	
	/**
	 * aktuell gewählte Sound-Map
	 */
	public SoundArranger.soundMapsEnum currSoundMapEnum;
	
	/**
	 * map für die aktuelle Samplezuordnung an die Taktstellen
	 */
	public String[] soundMapi1;
	/**
	 * These use the same six-slot layout as soundMapi1; soundMapToXml defines which slot is which.
	 */
	public String[] soundMapi2;
	public String[] soundMapi3;
	public String[] beatSettingSoundMap;
	
	/**
	 * map für die aktuellen Lautstärken für die vordefinierten und anpassbaren sequenzierten taktpositionen
	 */
	public HashMap<String, Integer> curVolMap;

	/**
	 * aktuelle mittels Note definierbare Sound Settings je Instrument
	 */
	public HashMap<RawSoundId, EditableSoundSetting> editableSoundSetting;

	/**
	 * Angabe darüber, wie die Klangerzeugung geschehen soll.
	 */
	public int noiseGeneration;

	public HashMap<String, Integer> getVolMap() {
		return curVolMap;
	}
	
	/**
	 * Returns a new wrapper for the four editable maps and the shared static map for p1 to p6. Any
	 * other enum constant falls back to the static p1 map.
	 */
	public SoundMap getCurrentSoundMap() {
		switch(currSoundMapEnum) {
		case i1:
			return new SoundMap(soundMapi1);
		case i2:
			return new SoundMap(soundMapi2);
		case i3:
			return new SoundMap(soundMapi3);
		case beatSettingSoundMap:
			return new SoundMap(beatSettingSoundMap);
		case p1:
		case p2:
		case p3:
		case p4:
		case p5:
		case p6:
			return SoundArranger.GetStaticSoundMaps().get(currSoundMapEnum);
		default:
			return SoundArranger.GetStaticSoundMaps().get(SoundArranger.soundMapsEnum.p1);
			
		}
	}

	//*******************************************************************************
	//************************** 
	//************************** XML implementation of IXmlConvertableSetting
	//************************** 
	//*******************************************************************************

	
	@Override
	public void toXml(XmlSerializer serializer) throws IOException {
		
		// Version 3 is the only layout this method writes. initFromXml uses the number to choose
		// how to read the volume section.
		SettingsManager.addAttribute(serializer, "version", 3);

		SettingsManager.addSingleValueTag(serializer,"currSoundMapEnum", this.currSoundMapEnum.name());

		// This order of the four maps must match the order of the soundMapFromXml calls in
		// initFromXml.
		soundMapToXml(serializer,"beatSettingSoundMap", beatSettingSoundMap);
		soundMapToXml(serializer,"soundMapi1", soundMapi1);
		soundMapToXml(serializer,"soundMapi2", soundMapi2);
		soundMapToXml(serializer,"soundMapi3", soundMapi3);

		// Only non-zero volumes are written. The reader rebuilds the zeros from a silent map, so a
		// map of all zeros is written as items="0".
		List<String> nonZeroVols = new ArrayList<>();
		for (String s : curVolMap.keySet())
		{
			if (curVolMap.get(s) != 0)
				nonZeroVols.add(s);
		}

		serializer.startTag("", "nonZeroVols");
		SettingsManager.addAttribute(serializer, "items", nonZeroVols.size());
		for (String s : nonZeroVols) 
		{
			SettingsManager.addSingleValueTag(serializer, s, curVolMap.get(s).intValue());
		}
		serializer.endTag("", "nonZeroVols");
		
		serializer.startTag("", "editableSoundSettings");
		// The items count tells the reader how many child tags to consume.
		SettingsManager.addAttribute(serializer, "items", editableSoundSetting.size());
		for (RawSoundId s : editableSoundSetting.keySet()) {
			editableSoundSettingToXml(serializer, s.name(), editableSoundSetting.get(s));
		}
		serializer.endTag("", "editableSoundSettings");
		SettingsManager.addSingleValueTag(serializer, "noiseGeneration", this.noiseGeneration);
	}
	
	/**
	 * Expects at least six entries. Indexes 0 to 5 are written as stAcc, st4, st8, st3, st16 and
	 * st57.
	 */
	public static void soundMapToXml(XmlSerializer serializer, String tagname, String[] soundMap) throws IOException {
		serializer.startTag("", tagname);
		SettingsManager.addSingleValueTag(serializer, "stAcc", soundMap[0]);
		SettingsManager.addSingleValueTag(serializer, "st4", soundMap[1]);
		SettingsManager.addSingleValueTag(serializer, "st8", soundMap[2]);
		SettingsManager.addSingleValueTag(serializer, "st3", soundMap[3]);
		SettingsManager.addSingleValueTag(serializer, "st16", soundMap[4]);
		SettingsManager.addSingleValueTag(serializer, "st57", soundMap[5]);
		serializer.endTag("", tagname);
	}

	/**
	 * Each setting becomes one empty element named after the enum constant, with its three values
	 * as attributes.
	 */
	private void editableSoundSettingToXml(XmlSerializer serializer, String name, EditableSoundSetting editableSetting) throws IOException {
		serializer.startTag("", name);
		SettingsManager.addAttribute(serializer, "hz", editableSetting.hz);
		SettingsManager.addAttribute(serializer, "sustainInMs", editableSetting.sustainInMs);
		SettingsManager.addAttribute(serializer, "fallOffInMs", editableSetting.fallOffInMs);
		serializer.endTag("", name);
	}
	
	@Override
	public void initFromXml(XmlPullParser xpp) throws IOException, XmlPullParserException {

		// A version of 0 is treated as layout 1.
		int version = SettingsManager.getIntAttribute(xpp, "version");
		if (version == 0)
			version = 1;
		
		// fehlerfreundlich Enum in initial lesen
		currSoundMapEnum = soundMapsEnum.p1;
		// The stored name is matched without regard to case. If no constant matches, p1 stays
		// selected.
		String vSoundMapEnum = SettingsManager.getSingleStringValueTag(xpp,"currSoundMapEnum");
		for (soundMapsEnum s : soundMapsEnum.values()) {
			if (s.name().equalsIgnoreCase(vSoundMapEnum)) {
				this.currSoundMapEnum = s;
				break;
			}
		}

		this.beatSettingSoundMap = soundMapFromXml(xpp, "beatSettingSoundMap");
		this.soundMapi1 = soundMapFromXml(xpp, "soundMapi1");
		this.soundMapi2 = soundMapFromXml(xpp, "soundMapi2");
		this.soundMapi3 = soundMapFromXml(xpp, "soundMapi3");
		
		// fehlende Namen auf silence setzen, veraltete Namen ersetzen
		fixSoundNamesInSoundMaps();
		
		// Layout 1 listed every volume under curVolMap. The map is built only from the listed
		// entries.
		if (version == 1) {
			SettingsManager.readToStartTag(xpp, "curVolMap");
			int volMapItemCnt = SettingsManager.getIntAttribute(xpp, "items");
			this.curVolMap = new HashMap<String, Integer>();
			for (int i=0; i < volMapItemCnt; i++) {
				// Each entry is assumed to be one start tag followed directly by its end tag. The
				// first next() lands on the start tag and the second on the end tag.
				xpp.next();
				String vname = xpp.getName();
				int vvalue = SettingsManager.getIntAttribute(xpp, "value");
				this.curVolMap.put(vname, vvalue);
				xpp.next(); // hits on endtag
			}
		}
			
			
		// Layout 2 and later store only non-zero volumes. The map therefore starts silent and the
		// listed entries overwrite it. For example, items="1" with <v4 value="2"/> gives all zeros
		// except v4=2.
		if (version >= 2) {		
			SettingsManager.readToStartTag(xpp, "nonZeroVols");
			this.curVolMap = VolMapUtils.createSilentVolMap();
			int volMapItemCnt = SettingsManager.getIntAttribute(xpp, "items");
			for (int i=0; i < volMapItemCnt; i++) {
				xpp.next();
				String vname = xpp.getName();
				int vvalue = SettingsManager.getIntAttribute(xpp, "value");
				this.curVolMap.put(vname, vvalue);
				xpp.next(); // hits on endtag
			}
		}
			
		
		SettingsManager.readToStartTag(xpp, "editableSoundSettings");
		int editableSettingsCnt = SettingsManager.getIntAttribute(xpp, "items");
		this.editableSoundSetting = new HashMap<RawSoundId, EditableSoundSetting>();
		for (int i=0; i < editableSettingsCnt; i++) {

			xpp.next(); // move to start tag
			
			// An unknown instrument name falls back to sin1, so its values replace sin1's entry. A
			// repeated name also keeps only the last values read.
			RawSoundId vsound = RawSoundId.sin1;
			for (RawSoundId s : RawSoundId.values()) {
				if (s.name().equalsIgnoreCase(xpp.getName())) {
					vsound = s;
					break;
				}
			}
			
			float vhz = SettingsManager.getFloatAttribute(xpp, "hz");
			int vsustainInMs = SettingsManager.getIntAttribute(xpp, "sustainInMs");
			int vfallOffInMs = SettingsManager.getIntAttribute(xpp, "fallOffInMs");
			EditableSoundSetting setting = new EditableSoundSetting(vhz, vsustainInMs, vfallOffInMs);
			this.editableSoundSetting.put(vsound, setting);
			xpp.next(); // hits on end tag
		}
		
		// Only version 3 output writes noiseGeneration. The version > 2 flag is passed along with
		// a default of 1.
		this.noiseGeneration = SettingsManager.getOptionalSingleIntValueTag(
				xpp, 
				"noiseGeneration", 
				(version > 2), 
				1);
	}

	@Override
	public void fixMissingValuesAfterDeserialization() {
		// Applies the same slot-name repair that initFromXml uses, so object-deserialized settings
		// follow the same rules.
		fixSoundNamesInSoundMaps();
	}
	
	
	/**
	 * Setzt fehlende Sound-Namen auf silence und ersetzt veraltete Namen.
	 */
	private void fixSoundNamesInSoundMaps() {

		// Empty slots are filled with the name that the sound resource manager maps to the silence
		// sound.
		String silent = SoundResManager.mapRawSoundIdInstr.get(RawSoundId.silence);

		// Each array is walked to its own length and repaired in place.
		for (int i=0; i < soundMapi1.length; i++) {
			soundMapi1[i] = fixSoundName(soundMapi1[i], silent);
		}
		for (int i=0; i < soundMapi2.length; i++) {
			soundMapi2[i] = fixSoundName(soundMapi2[i], silent);
		}
		for (int i=0; i < soundMapi3.length; i++) {
			soundMapi3[i] = fixSoundName(soundMapi3[i], silent);
		}
		for (int i=0; i < beatSettingSoundMap.length; i++) {
			beatSettingSoundMap[i] = fixSoundName(beatSettingSoundMap[i], silent);
		}
	}

	/**
	 * Returns silent for null, swaps the listed old names (matched exactly and case-sensitively)
	 * for current ones, and passes any other name through unchanged. For example, "sticks1"
	 * becomes "snare", while "Sticks1" stays as it is.
	 */
	private static String fixSoundName(String soundName, String silent) {
		if (soundName == null)
			return silent;
		if (soundName.equals("shaker2"))
			return "kick";
		if (soundName.equals("sticks"))
			return "snare";
		if (soundName.equals("sticks1"))
			return "snare";
		if (soundName.equals("sticks2"))
			return "woodblock";
		return soundName;
	}
	
	/**
	 * Advances to the named tag, then reads the six slot values in the same order soundMapToXml
	 * writes them, and always returns a six-element array.
	 */
	public static String[] soundMapFromXml(XmlPullParser xpp, String tagname) throws XmlPullParserException, IOException {
		SettingsManager.readToStartTag(xpp, tagname);
		
		return new String[]{
				SettingsManager.getSingleStringValueTag(xpp, "stAcc"),
				SettingsManager.getSingleStringValueTag(xpp, "st4"),
				SettingsManager.getSingleStringValueTag(xpp, "st8"),
				SettingsManager.getSingleStringValueTag(xpp, "st3"),
				SettingsManager.getSingleStringValueTag(xpp, "st16"),
				SettingsManager.getSingleStringValueTag(xpp, "st57")
		};
	}


	
}
