/*
 * Converts a volume map, keyed by strings such as "v4", "v5_2" or "acc2_16_3", into Instrline rows
 * for a SoundMap. Keys starting with "acc" and all other keys are handled as two separate groups,
 * and the normal group's lines come first in the result. Within a group, keys with nonzero volume
 * are grouped by the sound id the SoundMap assigns them. For each sound, the subdivision that fits
 * the most keys is chosen, those keys become one line with a volume string, and the remaining keys
 * loop again. Finally optimizeSubdivisions lifts coarse subdivisions in the group to finer ones
 * already present.
 */
package mh.knoedelbart.metronomerous.sound.settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import mh.knoedelbart.metronomerous.sound.Instrline;
import mh.knoedelbart.metronomerous.sound.Instrline.SubdivisionType;
import mh.knoedelbart.metronomerous.sound.SoundMap;
import mh.knoedelbart.metronomerous.sound.SoundResManager;

public class InstrlinesConverter {

  public InstrlinesConverter() { }

  /**
   * Reads the volume map and the current SoundMap from the settings and delegates.
   */
  public ArrayList<Instrline> convertToInstrlines(SoundArrangerSettingsV3 soundSettings) {
    return convertToInstrlines(soundSettings.getVolMap(), soundSettings.getCurrentSoundMap());
  }

  public ArrayList<Instrline> convertToInstrlines(HashMap<String, Integer> volMap, SoundMap soundMap) {

    HashMap<String, Integer> normalVolKeyCandidates = new HashMap<>();
    HashMap<String, Integer> accentVolKeyCandidates = new HashMap<>();

    // Splits by prefix, so every key lands in exactly one group.
    for (Map.Entry<String, Integer> entry : volMap.entrySet()) {
      String key = entry.getKey();
      (key.startsWith("acc") ? accentVolKeyCandidates : normalVolKeyCandidates).put(key, entry.getValue());
    }

    // Each group is optimized on its own, so accent lines never change the subdivisions of normal
    // lines, and the other way round.
    ArrayList<Instrline> result = convertToInstrlinesIntern(normalVolKeyCandidates, soundMap);
    result.addAll(convertToInstrlinesIntern(accentVolKeyCandidates, soundMap));

    return result;
  }

  protected ArrayList<Instrline> convertToInstrlinesIntern(HashMap<String, Integer> volKeyCandidates, SoundMap soundMap) {

    // The steps must run in this order: group keys by sound, build the lines, then adjust
    // subdivisions across the finished lines.
    HashMap<SoundResManager.RawSoundId, ArrayList<String>> mapSoundIdKeyCandidate = getMapInstrVolKeys(soundMap, volKeyCandidates);
    ArrayList<Instrline> instrlines = createInstrlines(volKeyCandidates, mapSoundIdKeyCandidate);
    optimizeSubdivisions(instrlines);

    return instrlines;
  }

  /**
   * Groups volume keys by the sound id that soundMap returns for them; keys with volume 0 are left
   * out, so a sound whose keys are all silent gets no line.
   */
  protected HashMap<SoundResManager.RawSoundId, ArrayList<String>> getMapInstrVolKeys(SoundMap soundMap, HashMap<String, Integer> volMap) {
    HashMap<SoundResManager.RawSoundId, ArrayList<String>> mapInstrVolKey = new HashMap<>();
    for (String volKey : volMap.keySet()) {
      if (volMap.get(volKey) == 0) continue;
      SoundResManager.RawSoundId soundIdForVolKey = soundMap.getSoundIdForVolKey(volKey);
      if (!mapInstrVolKey.containsKey(soundIdForVolKey)) {
        mapInstrVolKey.put(soundIdForVolKey, new ArrayList<String>());
      }
      mapInstrVolKey.get(soundIdForVolKey).add(volKey);
    }
    return mapInstrVolKey;
  }

  protected ArrayList<Instrline> createInstrlines(HashMap<String, Integer> volMap,
                                                  HashMap<SoundResManager.RawSoundId, ArrayList<String>> mapInstrVolKey) {
    ArrayList<Instrline> instrlines = new ArrayList<>();
    for (Map.Entry<SoundResManager.RawSoundId, ArrayList<String>> instrMap : mapInstrVolKey.entrySet()) {
      String instrText = SoundResManager.getRawSoundString(instrMap.getKey());

      ArrayList<String> soundKeyCandidates = instrMap.getValue();
      // The loop ends because every key fits at least one subdivision, so the winning one matches
      // at least one remaining key, and those keys are removed each pass. Example: "v4", "v5_2"
      // and "v5_3" all fit FIVE (3 votes), which gives one FIVE line with all three keys.
      while (!soundKeyCandidates.isEmpty()) {
        SubdivisionType subdivision = getBestSubdivision(soundKeyCandidates);
        ArrayList<String> matchingVolKeys = getMatchingVolKeys(subdivision, soundKeyCandidates);

        String volStr = createVolString(matchingVolKeys, volMap);
        instrlines.add(new Instrline(instrText, subdivision, volStr));

        soundKeyCandidates = getNonMatchingVolKeys(subdivision, soundKeyCandidates);
      }
    }
    return instrlines;
  }

  /**
   * Joins colon-separated entries with spaces. bottomVol is the "v4" volume when "v4" is among
   * these keys, and 0 otherwise.
   */
  private String createVolString(ArrayList<String> soundKeys, HashMap<String, Integer> volMap) {
    ArrayList<String> volStringList = new ArrayList<>();
    int bottomVol = soundKeys.contains("v4") ? volMap.get("v4") : 0;

    // transform value of each sound map entry to a separate volString...
    for (String key : soundKeys) {
      if (key.startsWith("acc")) {
        // Accent keys are rewritten: "acc" is removed, "16_3" becomes "8", and the underscore
        // parts then choose the slot. For example "acc2" gives "2:v4", "acc2_16_3" gives "2_8" and
        // then "2:v8", and "acc2_5_3" gives "2:v5_3". The key's volume is appended after a colon.
        String accentIndex = key.replace("acc", "").replace("16_3", "8");
        String[] split = accentIndex.split("_");
        if (split.length == 1) accentIndex += ":v4";
        else if (split.length == 2) accentIndex = split[0] + ":v" + split[1];
        else if (split.length == 3) accentIndex = split[0] + ":v" + split[1] + "_" + split[2];
        volStringList.add(accentIndex + ":" + volMap.get(key));
      } else {
        addEntriesForBeatVolString(volStringList, key, volMap.get(key), bottomVol);
      }
    }

    return String.join(" ", volStringList);
  }

  /**
   * Writes entries for each index 0 to 23. An ordinary key gets one "index:key:vol" entry. "v5"
   * and "v7" get the v4 slot at max(vol, bottomVol) plus every sub-slot (v5_2..v5_5 or v7_2..v7_7)
   * at vol. Example: "v5" at 3 with "v4" at 5 gives "0:v4:5 0:v5_2:3 … 0:v5_5:3", and so on, 120
   * entries in all.
   */
  private void addEntriesForBeatVolString(ArrayList<String> volStringList, String key, Integer vol, int bottomVol) {

    int maxVol = Math.max(vol, bottomVol);

    for (int mIdx = 0; mIdx < 24; mIdx++) {
      if ("v5".equals(key)) {
        volStringList.add(mIdx + ":v4:" + maxVol);
        volStringList.add(mIdx + ":v5_2:" + vol);
        volStringList.add(mIdx + ":v5_3:" + vol);
        volStringList.add(mIdx + ":v5_4:" + vol);
        volStringList.add(mIdx + ":v5_5:" + vol);
      } else if ("v7".equals(key)) {
        volStringList.add(mIdx + ":v4:" + maxVol);
        volStringList.add(mIdx + ":v7_2:" + vol);
        volStringList.add(mIdx + ":v7_3:" + vol);
        volStringList.add(mIdx + ":v7_4:" + vol);
        volStringList.add(mIdx + ":v7_5:" + vol);
        volStringList.add(mIdx + ":v7_6:" + vol);
        volStringList.add(mIdx + ":v7_7:" + vol);
      } else {
        volStringList.add(mIdx + ":" + key + ":" + vol);
      }
    }
  }

  /**
   * Counts how many candidate keys fit each subdivision and returns the one with the most votes.
   * The LinkedHashMap keeps first-seen order, and only a strictly greater count replaces the
   * leader, so a tie goes to the subdivision inserted first. With no candidates the result is ONE.
   */
  private SubdivisionType getBestSubdivision(ArrayList<String> soundKeyCandidates) {
    HashMap<SubdivisionType, Integer> voteCount = new LinkedHashMap<>();
    for (String soundKey : soundKeyCandidates) {
      SubdivisionType[] subdivisions = getPossibleSubdivisions(soundKey);
      for (SubdivisionType subdivision : subdivisions) {
        Integer existingCount = voteCount.get(subdivision);
        if (existingCount == null)
          existingCount = 0;
        voteCount.put(subdivision, existingCount + 1);
      }
    }

    int maxVotes = 0;
    SubdivisionType bestSubdiv = SubdivisionType.ONE;
    for (HashMap.Entry<SubdivisionType, Integer> e : voteCount.entrySet()) {
      if (e.getValue() > maxVotes) {
        maxVotes = e.getValue();
        bestSubdiv = e.getKey();
      }
    }
    return bestSubdiv;
  }

  /**
   * Keys that fit the chosen subdivision; getNonMatchingVolKeys returns exactly the rest, so
   * together they split the candidates with no key lost or repeated.
   */
  private ArrayList<String> getMatchingVolKeys(SubdivisionType subdivision, ArrayList<String> soundKeyCandidates) {
    ArrayList<String> matchingVolKeys = new ArrayList<>();
    for (String volKeyCandidate : soundKeyCandidates) {
      if (Arrays.asList(getPossibleSubdivisions(volKeyCandidate)).contains(subdivision))
        matchingVolKeys.add(volKeyCandidate);
    }
    return matchingVolKeys;
  }

  private ArrayList<String> getNonMatchingVolKeys(SubdivisionType subdivision, ArrayList<String> soundKeyCandidates) {
    ArrayList<String> nonMatchingVolKeys = new ArrayList<>();
    for (String volKeyCandidate : soundKeyCandidates) {
      if (!Arrays.asList(getPossibleSubdivisions(volKeyCandidate)).contains(subdivision))
        nonMatchingVolKeys.add(volKeyCandidate);
    }
    return nonMatchingVolKeys;
  }

  /**
   * Maps a key to the subdivisions it fits by its suffix. Keys ending in "v4" and any unrecognised
   * key fit all seven; "v8" fits TWO, FOUR and SIX.
   */
  private SubdivisionType[] getPossibleSubdivisions(String soundMapKey) {

    // Tests run top-down, so the "16_2" and "16_4" checks must stay before "6_2" and "6_4", which
    // those keys also end with: "acc2_16_4" gets FOUR, not SIX.
    if (soundMapKey.endsWith("3_2")) return new SubdivisionType[] { SubdivisionType.THREE, SubdivisionType.SIX };
    else if (soundMapKey.endsWith("3_3")) return new SubdivisionType[] { SubdivisionType.THREE, SubdivisionType.SIX };
    else if (soundMapKey.endsWith("16_2")) return new SubdivisionType[] { SubdivisionType.FOUR };
    else if (soundMapKey.endsWith("16_3")) return new SubdivisionType[] { SubdivisionType.FOUR };
    else if (soundMapKey.endsWith("16_4")) return new SubdivisionType[] { SubdivisionType.FOUR };
    else if (soundMapKey.endsWith("5_2")) return new SubdivisionType[] { SubdivisionType.FIVE };
    else if (soundMapKey.endsWith("5_3")) return new SubdivisionType[] { SubdivisionType.FIVE };
    else if (soundMapKey.endsWith("5_4")) return new SubdivisionType[] { SubdivisionType.FIVE };
    else if (soundMapKey.endsWith("5_5")) return new SubdivisionType[] { SubdivisionType.FIVE };
    else if (soundMapKey.endsWith("6_2")) return new SubdivisionType[] { SubdivisionType.SIX };
    else if (soundMapKey.endsWith("6_4")) return new SubdivisionType[] { SubdivisionType.SIX };
    else if (soundMapKey.endsWith("7_2")) return new SubdivisionType[] { SubdivisionType.SEVEN };
    else if (soundMapKey.endsWith("7_3")) return new SubdivisionType[] { SubdivisionType.SEVEN };
    else if (soundMapKey.endsWith("7_4")) return new SubdivisionType[] { SubdivisionType.SEVEN };
    else if (soundMapKey.endsWith("7_5")) return new SubdivisionType[] { SubdivisionType.SEVEN };
    else if (soundMapKey.endsWith("7_6")) return new SubdivisionType[] { SubdivisionType.SEVEN };
    else if (soundMapKey.endsWith("7_7")) return new SubdivisionType[] { SubdivisionType.SEVEN };

    else if (soundMapKey.endsWith("v4"))
      return new SubdivisionType[] {
          SubdivisionType.ONE, SubdivisionType.TWO, SubdivisionType.THREE,
          SubdivisionType.FOUR, SubdivisionType.FIVE, SubdivisionType.SIX, SubdivisionType.SEVEN
      };
    else if (soundMapKey.endsWith("v5")) return new SubdivisionType[] { SubdivisionType.FIVE };
    else if (soundMapKey.endsWith("v7")) return new SubdivisionType[] { SubdivisionType.SEVEN };
    else if (soundMapKey.endsWith("v8")) return new SubdivisionType[] { SubdivisionType.TWO, SubdivisionType.FOUR, SubdivisionType.SIX };
    else return new SubdivisionType[] {
        SubdivisionType.ONE, SubdivisionType.TWO, SubdivisionType.THREE,
        SubdivisionType.FOUR, SubdivisionType.FIVE, SubdivisionType.SIX, SubdivisionType.SEVEN
    };
  }

  /**
   * Flags are collected in a first full pass over the original types before anything changes. The
   * second pass then turns ONE into FOUR, else TWO, else SIX if such a line exists, TWO into FOUR,
   * and THREE into SIX. Each change is to a multiple of the old subdivision; FIVE, SEVEN and lines
   * with no finer partner stay as they are.
   */
  private void optimizeSubdivisions(ArrayList<Instrline> instrList) {
    boolean existsTwoSubdiv = false;
    boolean existsFourSubdiv = false;
    boolean existsSixSubdiv = false;

    for (Instrline line : instrList) {
      if (line.getSubdivisionType() == SubdivisionType.TWO) existsTwoSubdiv = true;
      if (line.getSubdivisionType() == SubdivisionType.FOUR) existsFourSubdiv = true;
      if (line.getSubdivisionType() == SubdivisionType.SIX) existsSixSubdiv = true;
    }

    // Example: lines ONE, TWO and FOUR all end up FOUR, while ONE next to only THREE stays ONE.
    for (Instrline line : instrList) {
      if (line.getSubdivisionType() == SubdivisionType.ONE) {
        if (existsFourSubdiv)
          line.setSubdivisionType(SubdivisionType.FOUR);
        else if (existsTwoSubdiv)
          line.setSubdivisionType(SubdivisionType.TWO);
        else if (existsSixSubdiv)
          line.setSubdivisionType(SubdivisionType.SIX);
      } else if (line.getSubdivisionType() == SubdivisionType.TWO) {
        if (existsFourSubdiv)
          line.setSubdivisionType(SubdivisionType.FOUR);
      } else if (line.getSubdivisionType() == SubdivisionType.THREE) {
        if (existsSixSubdiv)
          line.setSubdivisionType(SubdivisionType.SIX);
      }
    }
  }

}
