/*
 * Maps each elementSoundType to a RawSoundId. A map can be built from explicit ids or from the
 * description strings that getSoundDescrArray produces; SoundResManager.mapRawSoundIdInstr
 * translates descriptions in both directions. getSoundIdForVolKey picks the element for a volume
 * key by its prefix, and IsComplete and IsSilent check the elements for RawSoundId.silence.
 */
package mh.knoedelbart.metronomerous.sound;

import java.util.HashMap;
import java.util.Map;

import mh.knoedelbart.metronomerous.sound.SoundArranger.elementSoundType;
import mh.knoedelbart.metronomerous.sound.SoundResManager.RawSoundId;

public class SoundMap {

    private HashMap<elementSoundType, RawSoundId> soundMap;

    /**
     * Uses the second sound for every element except the accent.
     */
    public SoundMap(RawSoundId acc, RawSoundId zwei)
    {
        this(acc, zwei, zwei, zwei, zwei, zwei);
    }

    public SoundMap(RawSoundId acc, RawSoundId st4, RawSoundId st8, RawSoundId st16, RawSoundId st3, RawSoundId st57)
    {
        soundMap = new HashMap<>();
        soundMap.put(elementSoundType.stAcc, acc);
        soundMap.put(elementSoundType.st4, st4);
        soundMap.put(elementSoundType.st8, st8);
        soundMap.put(elementSoundType.st3, st3);
        soundMap.put(elementSoundType.st16, st16);
        soundMap.put(elementSoundType.st57, st57);
    }
    /**
     * Each description is found by a linear search of mapRawSoundIdInstr, and a description with
     * no match leaves its slot null. Array order is acc, st4, st8, st3, st16, st57, the same as
     * getSoundDescrArray, so its output round-trips; in the six-argument constructor st16 instead
     * comes before st3.
     */
    public SoundMap(String[] instrumentBeschreibungen) {
        RawSoundId[] arr = new RawSoundId[instrumentBeschreibungen.length];
        for (int i = 0; i < instrumentBeschreibungen.length; i++)
            for (Map.Entry<RawSoundId, String> entry : SoundResManager.mapRawSoundIdInstr.entrySet())
                if (entry.getValue().equals(instrumentBeschreibungen[i]))
                { arr[i] = entry.getKey(); break;}
        soundMap = new HashMap<>();
        soundMap.put(elementSoundType.stAcc, arr[0]);
        soundMap.put(elementSoundType.st4, arr[1]);
        soundMap.put(elementSoundType.st8, arr[2]);
        soundMap.put(elementSoundType.st3, arr[3]);
        soundMap.put(elementSoundType.st16, arr[4]);
        soundMap.put(elementSoundType.st57, arr[5]);
    }

    public RawSoundId get(elementSoundType elementSoundType)
    {
        return soundMap.get(elementSoundType);
    }

    /**
     * False as soon as any element is silence, whereas IsSilent is true only when all of them are.
     */
    public boolean IsComplete()
    {
        for (elementSoundType e : soundMap.keySet())
            if (soundMap.get(e) == RawSoundId.silence) return false;
        return true;
    }

    public boolean IsSilent()
    {
        for (elementSoundType e : soundMap.keySet())
            if (soundMap.get(e) != RawSoundId.silence) return false;
        return true;
    }

    public String getSoundDescr(elementSoundType elementSoundType)
    {
        var rawsound = soundMap.get(elementSoundType);
        return SoundResManager.mapRawSoundIdInstr.get(rawsound);
    }

    /**
     * Order acc, st4, st8, st3, st16, st57 matches what the String[] constructor expects.
     */
    public String[] getSoundDescrArray()
    {
        return new String[] {getSoundDescr(elementSoundType.stAcc),
                            getSoundDescr(elementSoundType.st4),
                            getSoundDescr(elementSoundType.st8),
                            getSoundDescr(elementSoundType.st3),
                            getSoundDescr(elementSoundType.st16),
                            getSoundDescr(elementSoundType.st57)};
    }

    public void put(elementSoundType elementSoundType, RawSoundId soundId)
    {
        soundMap.put(elementSoundType, soundId);
    }

    /**
     * Each later prefix test overrides the earlier result, and a key matching no prefix falls back
     * to st4; for example "v16_2" gives st16, "v5_3" and "v7_6" give st57, and a key starting with
     * "acc" gives stAcc.
     */
    public RawSoundId getSoundIdForVolKey(String key)
    {
        elementSoundType targetElement = elementSoundType.st4;
        targetElement = key.startsWith("acc") ? elementSoundType.stAcc : targetElement;
        targetElement = key.startsWith("v4") ? elementSoundType.st4 : targetElement;
        targetElement = key.startsWith("v16") ? elementSoundType.st16 : targetElement;
        targetElement = key.startsWith("v8") ? elementSoundType.st8 : targetElement;
        targetElement = key.startsWith("v3") ? elementSoundType.st3 : targetElement;
        targetElement = key.startsWith("v5") ? elementSoundType.st57 : targetElement;
        targetElement = key.startsWith("v7") ? elementSoundType.st57 : targetElement;
        return get(targetElement);
    }

}
