/*
 * Loads the metronome's instrument sounds and mixes several of them into one cached sample buffer.
 * initSounds must fill the static rawSoundMap with generated waveforms and raw resources before
 * getSoundMix, playSingleRawSound or editSingleRawSound can use an id. The static name table links
 * each RawSoundId to the instrument string used by settings and the UI. getSoundMix turns
 * (instrument, volume) pairs into a cache key and builds a mix only on a miss. editSingleRawSound
 * clears that per-instance cache after a sound's samples change.
 */
package mh.knoedelbart.metronomerous.sound;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.sound.settings.SoundArrangerSettingsV3;

public class SoundResManager {

  /**
   * Mix cache of the singleton, keyed by the string built in getSoundMix; a hit hands out the
   * stored array itself, so a caller's changes to it would show up in later hits.
   */
  private HashMap<String, short[]> mixes = new HashMap<>();
  /**
   * Sample data per sound id, filled by initSounds and read by getSoundMix, addInstrData and the
   * play and edit methods.
   */
  public static HashMap<RawSoundId, RawSound> rawSoundMap = new HashMap<>();
  /**
   * Id to instrument name, searched in reverse by the two name lookups, which works because every
   * name here appears once; several names differ from their enum ids (shaker2 is "kick", sticks1
   * is "snare"), so an id's name() is not its instrument string.
   */
  public static HashMap<RawSoundId, String> mapRawSoundIdInstr = new HashMap<>();
  private static SoundResManager instance = null;

  static {
    // SilenceString is a compile-time constant, so it already holds "-" here although it is
    // declared further down.
    mapRawSoundIdInstr.put(RawSoundId.silence, SoundResManager.SilenceString);
    mapRawSoundIdInstr.put(RawSoundId.classic, "classic");
    mapRawSoundIdInstr.put(RawSoundId.shaker2, "kick");
    mapRawSoundIdInstr.put(RawSoundId.hhclosed, "hhclosed");
    mapRawSoundIdInstr.put(RawSoundId.hhopen, "hhopen");
    mapRawSoundIdInstr.put(RawSoundId.sticks1, "snare");
    mapRawSoundIdInstr.put(RawSoundId.clap1, "clap1");
    mapRawSoundIdInstr.put(RawSoundId.clap2, "clap2");
    mapRawSoundIdInstr.put(RawSoundId.claves1, "claves1");
    mapRawSoundIdInstr.put(RawSoundId.claves2, "claves2");
    mapRawSoundIdInstr.put(RawSoundId.shaker1, "shaker");
    mapRawSoundIdInstr.put(RawSoundId.sticks2, "woodblock");
    mapRawSoundIdInstr.put(RawSoundId.cowbell, "cowbell");
    mapRawSoundIdInstr.put(RawSoundId.tamburin, "tamburin");
    mapRawSoundIdInstr.put(RawSoundId.saw1, "saw1");
    mapRawSoundIdInstr.put(RawSoundId.saw2, "saw2");
    mapRawSoundIdInstr.put(RawSoundId.sin1, "sin1");
    mapRawSoundIdInstr.put(RawSoundId.sin2, "sin2");
    mapRawSoundIdInstr.put(RawSoundId.square1, "square1");
    mapRawSoundIdInstr.put(RawSoundId.square2, "square2");
  }

  public final static String SilenceString = "-";

  /**
   * Return a cached short array mixing the given instruments
   */
  public short[] getSoundMix(ArrayList<SoundArranger.VolInstrInfo> volInstrInfoList){

    // mixes are cached by key = mapping specific instruments to their summed volume

    if (volInstrInfoList.isEmpty()) return new short[0];

    // Zero-volume entries are dropped, and sorting by instrument name fixes the insertion order
    // into the HashMap below, so equal inputs give the same key order and hit the same cache
    // entry.
    List<SoundArranger.VolInstrInfo> orderedVolInstrInfos = volInstrInfoList.stream()
        .filter(info -> info.getVol() > 0)
        .sorted(Comparator.comparing(SoundArranger.VolInstrInfo::getInstrument))
        .collect(Collectors.toList());

    // Sums the volume per sound id; names unknown to mapRawSoundIdInstr are skipped, so several
    // inputs for one instrument merge into a single layer.
    Map<RawSoundId, Integer> nofInstrList = new HashMap<>();
    for (SoundArranger.VolInstrInfo instrInfo : orderedVolInstrInfos){
      final RawSoundId instr = getRawSoundIdByInstrument(instrInfo.getInstrument());
      if (instr == null) continue;

      // Capped at 6 because the layering below covers codes 0 to 5; for example two "snare"
      // entries at 4 and 3 sum to 7 and are stored as 6.
      int targetVol = nofInstrList.getOrDefault(instr, 0) + instrInfo.getVol();
      nofInstrList.put(instr, Math.min(targetVol, 6));     //   --> limit since we only have 3 volumes for 6 instruments.
    }

    String key = "";
    for (Map.Entry<RawSoundId, Integer> entry : nofInstrList.entrySet()) {
      RawSoundId instr = entry.getKey();
      Integer nofInstr = entry.getValue();
      key += "i" + instr + "v" + nofInstr;
    }

    // The cached array is returned as is, not copied.
    if (mixes.containsKey(key))
      return mixes.get(key);

    // Mix length is the longest sound's sample count; each id here must already be in rawSoundMap,
    // or get returns null. If every input was filtered or skipped, the map is empty and a
    // zero-length mix is cached.
    int maxSamples = 0;
    for (Map.Entry<RawSoundId, Integer> entry : nofInstrList.entrySet()) {
      RawSoundId instr = entry.getKey();
      maxSamples = Math.max(maxSamples, rawSoundMap.get(instr).samples);
    }

    short[] mix = new short[maxSamples];
    // Headroom factor that shrinks with the number of distinct sounds: one sound gives 1.0, two
    // give 0.8125, three about 0.766, approaching 0.75.
    float amp = (float) (1d / Math.pow(4, nofInstrList.size()) + 0.75);
    for (Map.Entry<RawSoundId, Integer> entry : nofInstrList.entrySet()) {
      RawSoundId instr = entry.getKey();
      // Summed volume 1..6 becomes code 0..5. Codes 0 to 2 add one layer at factor 0.2, 0.5 or 1.
      // Codes 3 to 5 add a full layer plus a layer at code % 3, so volume 5 gives code 4, that is
      // 1.0 + 0.5 = 1.5 times the sample.
      int volumeCode = entry.getValue() - 1;

      if (volumeCode > 2) addInstrData(mix, instr, 2, amp); 
      addInstrData(mix, instr, volumeCode % 3, amp);
    }

    mixes.put(key, mix);
    return mix;
  }



  /**
   * Adds one sound's samples into the mix at amp times 1, 0.5 or 0.2 for volCode 2, 1 or 0. Each
   * sum is clamped to the short range before the cast, so loud overlaps saturate instead of
   * wrapping: 30000 + 1.0 * 10000 stores 32767.
   */
  private void addInstrData(short[] mixToPlay, RawSoundId instr, int volCode, float amp) {
    short[] instrData = rawSoundMap.get(instr).data;
    amp *= volCode == 2 ? 1f : volCode == 1 ? 0.5f : 0.2f;

    for (int s = 0; s < instrData.length; s++){
      float val = mixToPlay[s] + amp * instrData[s];
      val = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, val));
      mixToPlay[s] = (short) val;
    }
  }


  /**
   * Linear reverse lookup by name; returns null when no id carries that name, which getSoundMix
   * treats as skip.
   */
  private RawSoundId getRawSoundIdByInstrument(String instrument) {
    for (Map.Entry<RawSoundId, String> instrEntry : mapRawSoundIdInstr.entrySet()){
      if(instrEntry.getValue().equals(instrument))
        return instrEntry.getKey();
    }

    return null;
  }

  /**
   * Ids of the loadable sounds; each has a name in mapRawSoundIdInstr, and each gets a RawSound
   * once initSounds has run.
   */
  public enum RawSoundId
  {
    silence, sin1, sin2, saw1, saw2, square1, square2, 
    hhclosed, hhopen, 
    clap1, clap2, 
    claves1, claves2, cowbell, classic, shaker1, shaker2,
    sticks1, sticks2, tamburin
  }


  /**
   * Creates the instance on the first call; later calls return the same object and so share its
   * mix cache.
   */
  public static SoundResManager getInstance()
  {
    if(instance == null)
      instance = new SoundResManager();

    return instance;
  }

  /**
   * Fills rawSoundMap for all twenty ids: six waveform sounds built from
   * settings.editableSoundSetting, silence as a sine with first argument 0 that reuses sin1's
   * setting, and thirteen sounds from raw resources. RawSound.resources is assigned before any
   * RawSound is constructed, and a second call replaces every entry.
   */
  static void initSounds(Resources resources, SoundArrangerSettingsV3 settings)
  {
    RawSound.resources = resources;
    //   some generated sounds (sine, saw, square)
    rawSoundMap.put(RawSoundId.silence, new RawSound(0, settings.editableSoundSetting.get(RawSoundId.sin1), RawSound.GenerateType.Sinus));
    rawSoundMap.put(RawSoundId.sin1, new RawSound(400, settings.editableSoundSetting.get(RawSoundId.sin1), RawSound.GenerateType.Sinus));
    rawSoundMap.put(RawSoundId.sin2, new RawSound(400, settings.editableSoundSetting.get(RawSoundId.sin2), RawSound.GenerateType.Sinus));
    rawSoundMap.put(RawSoundId.saw1, new RawSound(400, settings.editableSoundSetting.get(RawSoundId.saw1), RawSound.GenerateType.Sawtooth));
    rawSoundMap.put(RawSoundId.saw2, new RawSound(400, settings.editableSoundSetting.get(RawSoundId.saw2), RawSound.GenerateType.Sawtooth));
    rawSoundMap.put(RawSoundId.square1, new RawSound(400, settings.editableSoundSetting.get(RawSoundId.square1), RawSound.GenerateType.Square));
    rawSoundMap.put(RawSoundId.square2, new RawSound(400, settings.editableSoundSetting.get(RawSoundId.square2), RawSound.GenerateType.Square));

    //   some raw sounds
    rawSoundMap.put(RawSoundId.hhclosed, new RawSound(R.raw.hh_closed));
    rawSoundMap.put(RawSoundId.hhopen, new RawSound(R.raw.hh_open));
    rawSoundMap.put(RawSoundId.clap1, new RawSound(R.raw.clap1));
    rawSoundMap.put(RawSoundId.clap2, new RawSound(R.raw.clap4));
    rawSoundMap.put(RawSoundId.claves1, new RawSound(R.raw.claves1));
    rawSoundMap.put(RawSoundId.claves2, new RawSound(R.raw.claves3));
    rawSoundMap.put(RawSoundId.cowbell, new RawSound(R.raw.kuhglocke07));
    rawSoundMap.put(RawSoundId.classic, new RawSound(R.raw.metronom2));
    rawSoundMap.put(RawSoundId.shaker1, new RawSound(R.raw.shaker1));
    rawSoundMap.put(RawSoundId.shaker2, new RawSound(R.raw.kick));
    rawSoundMap.put(RawSoundId.sticks1, new RawSound(R.raw.snare));
    rawSoundMap.put(RawSoundId.sticks2, new RawSound(R.raw.woodblock));
    rawSoundMap.put(RawSoundId.tamburin, new RawSound(R.raw.tamburin));
  }

  /**
   * Return list of instrument Strings in the order shown in the UI
   */
  public static ArrayList<String> getRawSoundStringsForUi()
  {
    // Fixed UI order that starts with the silence marker, differs from the enum order and holds
    // all twenty names.
    ArrayList<String> result = new ArrayList<>();
    result.add(mapRawSoundIdInstr.get(RawSoundId.silence));
    result.add(mapRawSoundIdInstr.get(RawSoundId.classic));
    result.add(mapRawSoundIdInstr.get(RawSoundId.shaker2));
    result.add(mapRawSoundIdInstr.get(RawSoundId.sticks1));
    result.add(mapRawSoundIdInstr.get(RawSoundId.hhclosed));
    result.add(mapRawSoundIdInstr.get(RawSoundId.hhopen));
    result.add(mapRawSoundIdInstr.get(RawSoundId.clap1));
    result.add(mapRawSoundIdInstr.get(RawSoundId.clap2));
    result.add(mapRawSoundIdInstr.get(RawSoundId.claves1));
    result.add(mapRawSoundIdInstr.get(RawSoundId.claves2));
    result.add(mapRawSoundIdInstr.get(RawSoundId.shaker1));
    result.add(mapRawSoundIdInstr.get(RawSoundId.sticks2));
    result.add(mapRawSoundIdInstr.get(RawSoundId.cowbell));
    result.add(mapRawSoundIdInstr.get(RawSoundId.tamburin));
    result.add(mapRawSoundIdInstr.get(RawSoundId.saw1));
    result.add(mapRawSoundIdInstr.get(RawSoundId.saw2));
    result.add(mapRawSoundIdInstr.get(RawSoundId.sin1));
    result.add(mapRawSoundIdInstr.get(RawSoundId.sin2));
    result.add(mapRawSoundIdInstr.get(RawSoundId.square1));
    result.add(mapRawSoundIdInstr.get(RawSoundId.square2));


    return result;
  }

  /**
   * Returns null for an id that has no entry.
   */
  public static String getRawSoundString(RawSoundId soundId)
  {
    return mapRawSoundIdInstr.get(soundId);
  }

  /**
   * True only for the six waveform names whose RawSounds initSounds builds from editable settings.
   */
  public static boolean isEditableSound(String soundName)
  {
    return (soundName.equals("sin1") || soundName.equals("sin2") || 
         soundName.equals("saw1") || soundName.equals("saw2") || soundName.equals("square1") || soundName.equals("square2"));
  }

  /**
   * Public counterpart of getRawSoundIdByInstrument: returns the id named soundName, or null.
   */
  public static RawSoundId getRawSoundIdForString(String soundName)
  {
    for (Map.Entry<RawSoundId, String> entry : mapRawSoundIdInstr.entrySet())
    {
      if (entry.getValue().equals(soundName))
        return entry.getKey();
    }

    return null;
  }

  public static void playSingleRawSound(RawSoundId soundKey)
  {
    // Ids without a loaded sound, for example before initSounds, are ignored.
    RawSound sound = rawSoundMap.get(soundKey);
    if (sound == null) return;
    sound.play();
  }

  public void editSingleRawSound(RawSoundId soundKey, MetronomiconActivity context)
  {
    RawSound sound = rawSoundMap.get(soundKey);
    // An id with no loaded sound returns here, before the cache is touched.
    if (sound == null) return;
    sound.edit(soundKey, context);

    // Cached mixes are sums of the old sample data, so the whole cache is dropped after an edit
    // and rebuilt on the next request.
    mixes.clear();
  }

}
