/*
 * Builds the 16-bit sample buffer for each metronome beat from a volume map (volume per position
 * key) and a sound map (recorded sound per element), laid over a precomputed noise background.
 * calcBeatSounddata first fills the buffer with noise. fillWithBeatSounds then turns the maps into
 * instrument lines and groups the audible entries by position within the beat. It asks
 * SoundResManager for one mix per position and copies each mix in at its start sample. The class
 * also holds the selectable sound maps, the current volume map and user edits to sounds, loads and
 * exports them as SoundArrangerSettingsV3, and pushes warning state to main-menu listeners
 * whenever the sound map or the volumes change.
 */
package mh.knoedelbart.metronomerous.sound;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.lists.ListBase;
import mh.knoedelbart.metronomerous.lists.beatlist.ListEntryBeat;
import mh.knoedelbart.metronomerous.playback.BeatToWrite;
import mh.knoedelbart.metronomerous.sound.SoundResManager.RawSoundId;
import mh.knoedelbart.metronomerous.sound.settings.EditableSoundSetting;
import mh.knoedelbart.metronomerous.sound.settings.InstrlinesConverter;
import mh.knoedelbart.metronomerous.sound.settings.SoundArrangerSettingsV3;
import mh.knoedelbart.metronomerous.sound.utils.VolMapUtils;
import mh.knoedelbart.metronomerous.views.mainmenu.IMainMenuInfoListener;
import mh.knoedelbart.metronomerous.views.mainmenu.IMainMenuInfoSender;
import mh.knoedelbart.metronomerous.views.mainmenu.MainMenuInfoManager;

public class SoundArranger implements ListBase.ListSelectionChangedEventListener, IMainMenuInfoSender {

    /**
     * Length in samples of each noise pattern; beat buffers longer than this repeat the pattern
     * from its start.
     */
    final private static int noiseLength = 20000;
    int sampleRate;
    int encoding;
    HashMap<SoundResManager.RawSoundId, EditableSoundSetting> editableSoundSetting; // speichert Änderungen zu Instrumentaufnahmen von Nutzer
    private final Resources resources;
    private SoundResManager soundResManager = SoundResManager.getInstance();
    /**
     * Volume per position key such as "v4", "v8" or "v16_2"; a value of zero or less keeps that
     * position silent.
     */
    private HashMap<String, Integer> curVolMap;
    private short[] noise1;
    private short[] noise2;
    /**
     * Selects the background: 0 gives zeros, 2 gives noise2, and any other value gives noise1.
     */
    private int noiseGeneration;
    private HashMap<soundMapsEnum, SoundMap> soundMaps;
    /**
     * Key into soundMaps of the map used when none is passed in; several methods dereference this
     * lookup directly, so it needs an entry in soundMaps.
     */
    private soundMapsEnum curSoundMapEnum;
    /**
     * While true, beats render as background noise only; changing the map, a sound or a volume
     * clears it.
     */
    private boolean isTemporarySilent = false;

    public SoundArranger(int sampleRate, int encoding, Resources resources, SoundArrangerSettingsV3 settings)
    {
        this.sampleRate = sampleRate;
        this.encoding = encoding;
        this.resources = resources;

        curVolMap = new HashMap<>();
        editableSoundSetting = new HashMap<>();


        // noises für Ticks berechnen
        Random r = new Random();
        noise1 = new short[noiseLength];
        noise2 = new short[noiseLength];
        // noise1 holds values from -2 to 1 and noise2 values from -10 to 9, so both are very
        // low-amplitude patterns.
        for(int i=0; i<noiseLength; i++) { noise1[i] = (short) (r.nextInt(4) - 2); noise2[i] = (short) (r.nextInt(20) - 10); }

        // soundMaps must exist before setSettings, which adds the individual maps and the
        // beatSettingSoundMap entry to it.
        soundMaps = GetStaticSoundMaps();

        // einstellungen übernehmen
        setSettings(settings);

    }

    /**
     * Returns a fresh map holding the six presets; the two-argument SoundMap uses its second sound
     * for every non-accent element, while p6 gives each element its own sound.
     */
    public static HashMap<soundMapsEnum, SoundMap> GetStaticSoundMaps() {
        var map = new HashMap<soundMapsEnum, SoundMap>();
        map.put(soundMapsEnum.p1, new SoundMap(RawSoundId.sin1, RawSoundId.classic));
        map.put(soundMapsEnum.p2, new SoundMap(RawSoundId.sin2, RawSoundId.sin1));
        map.put(soundMapsEnum.p3, new SoundMap(RawSoundId.saw2, RawSoundId.saw1));
        map.put(soundMapsEnum.p4, new SoundMap(RawSoundId.clap2, RawSoundId.clap1));
        map.put(soundMapsEnum.p5, new SoundMap(RawSoundId.hhopen, RawSoundId.hhclosed));
        map.put(soundMapsEnum.p6, new SoundMap(RawSoundId.cowbell, RawSoundId.shaker1, RawSoundId.tamburin, RawSoundId.claves2, RawSoundId.claves1, RawSoundId.shaker1));
        return map;
    }

    /**
     * A null argument falls back to the defaults. Sound maps are set first because the main-menu
     * update inside initSoundMaps reads curSoundMapEnum and the map it names.
     */
    public void setSettings(SoundArrangerSettingsV3 settings)
    {
        if (settings == null) settings = SoundArrangerSettingsV3.defaultSettings;
        initSoundMaps(settings, true);
        initVolMaps(settings);
        initEditableSounds(settings);
        SoundResManager.initSounds(resources, settings);
        noiseGeneration = settings.noiseGeneration;
    }

    public boolean isTemporarySilent() {
        return isTemporarySilent;
    }

    public void setTemporarySilent(boolean temporarySilent) {
        isTemporarySilent = temporarySilent;
    }

    /**
     * With initInstrumentMaps false, the user maps i1 to i3 stay untouched, so loading a saved
     * beat replaces only beatSettingSoundMap and the current-map choice.
     */
    private void initSoundMaps(SoundArrangerSettingsV3 settings, boolean initInstrumentMaps)
    {
        if (initInstrumentMaps) {
            soundMaps.put(soundMapsEnum.i1, new SoundMap(settings.soundMapi1));
            soundMaps.put(soundMapsEnum.i2, new SoundMap(settings.soundMapi2));
            soundMaps.put(soundMapsEnum.i3, new SoundMap(settings.soundMapi3));
        }
        soundMaps.put(soundMapsEnum.beatSettingSoundMap, new SoundMap(settings.beatSettingSoundMap));
        curSoundMapEnum = settings.currSoundMapEnum;
        setMainMenuSoundMapInfo();
    }

    /**
     * Keys are only added or overwritten, never removed, so keys from earlier calls remain. When
     * the settings hold fewer keys than the defaults, every default is written first and the
     * settings then overwrite it, so older settings still get a value for each default key.
     */
    private void initVolMaps(SoundArrangerSettingsV3 settings)
    {
        // noch nicht enthaltene parameter füllen
        if (settings.curVolMap.size() < SoundArrangerSettingsV3.defaultSettings.curVolMap.size())
            for (Map.Entry<String, Integer> entry : SoundArrangerSettingsV3.defaultSettings.curVolMap.entrySet())
                curVolMap.put(entry.getKey(), entry.getValue());

        // übernehme alle, die in settings vorhanden sind
        for (Map.Entry<String, Integer> entry : settings.curVolMap.entrySet())
            curVolMap.put(entry.getKey(), entry.getValue());

        setMainMenuBeatVolMapInfo();
    }

    /**
     * Entries are added by reference to the existing map, so edits for sounds absent from these
     * settings are kept.
     */
    private void initEditableSounds(SoundArrangerSettingsV3 settings)
    {
        for (Map.Entry<SoundResManager.RawSoundId, EditableSoundSetting> entry : settings.editableSoundSetting.entrySet())
            editableSoundSetting.put(entry.getKey(), entry.getValue());
    }

    /**
     * Renders with the current volume map and the current sound map.
     */
    public short[] calcBeatSounddata(BeatToWrite beat)
    {
        return calcBeatSounddata(beat, curVolMap, soundMaps.get(curSoundMapEnum));
    }

    /**
     * A null soundMap means the current one. Beats with a negative barNr use
     * VolMapUtils.countInVolMap instead of volMap.
     */
    public short[] calcBeatSounddata(BeatToWrite beat, HashMap<String, Integer> volMap, SoundMap soundMap)
    {
        // A beat that starts part-way (playpos > 0) and already has sound data with a non-zero
        // first sample is returned as is rather than rendered again.
        if (beat.playpos > 0 && beat.sounddata[0] != 0) return beat.sounddata;

        short[] beatdata = new short[beat.getSamplesPerBeat()];
        fillWithNoise(beatdata, noiseGeneration);
        if (!beat.getSilent() && !isTemporarySilent) {
            fillWithBeatSounds(beatdata, beat, beat.barNr < 0 ? VolMapUtils.countInVolMap : volMap, soundMap == null ? soundMaps.get(curSoundMapEnum) : soundMap);
        }
        // When playback starts inside the beat, only the remaining tail is returned: with 22050
        // samples per beat and playpos 0.25, l = (int)(22050 * 0.75) = 16537, copied from index
        // 5513 to the end.
        if (beat.playpos > 0) {
            int l = (int) (beat.getSamplesPerBeat() * (1 - beat.playpos));
            short[] shortened = new short[l];
            System.arraycopy(beatdata, beat.getSamplesPerBeat() - l, shortened, 0, l);
            return shortened;
        }
        else return beatdata;
    }

    /**
     * Example: a 45000-sample beat gets two full copies of the pattern (n = 2) followed by its
     * first 5000 samples (l = 5000).
     */
    private void fillWithNoise(short[] beatdata, int noiseGeneration)
    {
        if (noiseGeneration == 0) { Arrays.fill(beatdata, (short) 0); return; }
        short[] noise = noise1;
        if (noiseGeneration == 2) noise = noise2;

        int n = beatdata.length/noiseLength; // anzahl ganzer Durchläufe
        int l = beatdata.length%noiseLength; // dazu noch Rest auffüllen

        for(int i=0; i<n; i++)
            System.arraycopy(noise, 0, beatdata, i * noiseLength, noiseLength);
        System.arraycopy(noise, 0, beatdata, n * noiseLength, l);
    }

    /**
     * Offset within the beat for each position key, in units of 1/420 beat; 420 is divisible by 2
     * through 7, so every subdivision lands on a whole number, for example "v8" at 210 (half a
     * beat), "v3_2" at 140 and "v7_3" at 120.
     */
    private static final Map<String, Integer> MAP_POS_KEY_TO_REL_POS_420 = Map.ofEntries(
            Map.entry("v4",    0),
            Map.entry("v16_2", 210/2),
            Map.entry("v8",    420/2),
            Map.entry("v16_4", 630/2),
            Map.entry("v3_2",  840/6),
            Map.entry("v3_3",  1680/6),
            Map.entry("v5_2",  420/5),
            Map.entry("v5_3",  840/5),
            Map.entry("v5_4",  1260/5),
            Map.entry("v5_5",  1680/5),
            Map.entry("v6_2",  420/6),
            Map.entry("v6_6",  2100/6),
            Map.entry("v7_2",  420/7),
            Map.entry("v7_3",  840/7),
            Map.entry("v7_4",  1260/7),
            Map.entry("v7_5",  1680/7),
            Map.entry("v7_6",  2100/7),
            Map.entry("v7_7",  2520/7)
    );

    /**
     * Sounds at the same relative position are mixed by getSoundMix. Different positions are not
     * mixed but copied in ascending order, so a later sound overwrites the tail of an earlier one
     * wherever they overlap, and each sound replaces the noise beneath it.
     */
    private void fillWithBeatSounds(short[] beatdata, BeatToWrite beat, HashMap<String, Integer> volMap, SoundMap soundMap)
    {
        // darüber iterieren und rauskriegen, in welcher Zeile Belegung
        var instrlines = (new InstrlinesConverter()).convertToInstrlines(volMap, soundMap);
        var volPosMap = aggregateElementsByPlaypos(beat.getBeatNr(), instrlines);

        HashMap<Integer, short[]> soundMixesByAbsolutePlayPosition = new HashMap<>();
        // für jede Playposition die Mischung der Einzelklänge holen und an Menge mit absoluter Playposition übergeben
        for (Map.Entry<Integer, ArrayList<VolInstrInfo>> aggregatedElements : volPosMap.entrySet())
        {
            // sounds aus volumes zusammenstellen
            var montage = soundResManager.getSoundMix(aggregatedElements.getValue());
            // calcStartSample turns the 1/420 offset into a sample index; if two positions give
            // the same index, the later put replaces the earlier mix.
            var beatStartAbsPos = beat.calcStartSample(aggregatedElements.getKey());
            soundMixesByAbsolutePlayPosition.put(beatStartAbsPos, montage);
        }

        // sort by ascending position;
        var sortedSounds = new ArrayList<>(soundMixesByAbsolutePlayPosition.entrySet());
        sortedSounds.sort(Comparator.comparingInt(Map.Entry::getKey));

        // go through and fill beatdata
        if (!beat.getSilent())
            for (Map.Entry<Integer, short[]> entry : sortedSounds) {
                var pos = entry.getKey();
                var sound = entry.getValue();
                // Truncates a sound that runs past the end of the beat buffer.
                var length = Math.min(sound.length, beatdata.length - pos);
                System.arraycopy(sound, 0, beatdata, pos, length);
            }
    }

    /**
     * Returns, per relative position, the (volume, instrument) pairs of all instrument lines
     * sounding there on this beat; entries with volume zero or less are left out, so a position
     * silent on every line gets no key.
     */
    private HashMap<Integer, ArrayList<VolInstrInfo>> aggregateElementsByPlaypos(int beatNr, ArrayList<Instrline> instrlines) {
        var result = new HashMap<Integer, ArrayList<VolInstrInfo>>();
        // for each Instrument/Instrline
        for (var instrline : instrlines)
        {
            // get volume at playpos
            var instrlineVolMap = instrline.getVolMapForBeat(beatNr);
            for (var entry : instrlineVolMap.entrySet())
            {
                var curVol = entry.getValue();

                // skip empty entries
                if (curVol <= 0) continue;

                // add volume and corresponding instrument to playpos event
                var key = entry.getKey();
                var relPos = MAP_POS_KEY_TO_REL_POS_420.get(key);
                if (!result.containsKey(relPos)) result.put(relPos, new ArrayList<VolInstrInfo>());
                var volInstrInfo = new VolInstrInfo(curVol, instrline.getInstrument());
                result.get(relPos).add(volInstrInfo);
            }
        }
        return result;
    }

    /**
     * One instrument with its volume at a given position, in the form passed to
     * SoundResManager.getSoundMix.
     */
    public static class VolInstrInfo {
        public VolInstrInfo(int vol, String instrument) { this.vol = vol; this.instrument = instrument; }
        
        private int vol;
        private String instrument;

        public int getVol() {
            return vol;
        }

        public String getInstrument() {
            return instrument;
        }
    }


    /**
     * Also clears temporary silence so that the newly chosen map is heard.
     */
    public void changeSoundMap(soundMapsEnum soundMapEnum)
    {
        curSoundMapEnum = soundMapEnum;
        setMainMenuSoundMapInfo();
        isTemporarySilent = false;
    }

    public void changeSoundInCurSoundMap(elementSoundType element, RawSoundId soundId)
    {
        // This changes the current map object in place.
        if (soundMaps.get(curSoundMapEnum).get(element) != soundId) soundMaps.get(curSoundMapEnum).put(element, soundId);
        // Clears temporary silence so the edit is audible, then refreshes the sound-map warning.
        isTemporarySilent = false;

        setMainMenuSoundMapInfo();
    }

    public soundMapsEnum getCurSoundMapEnum() {
        return curSoundMapEnum;
    }

    public String[] getCurrentSoundMapSoundDescr()
    {
        return soundMaps.get(curSoundMapEnum).getSoundDescrArray();
    }

    public String[] getSoundMapSoundDescr(soundMapsEnum soundMapEnum)
    {
        return soundMaps.get(soundMapEnum).getSoundDescrArray();
    }

    /**
     * Any map without its own case, which here means beatSettingSoundMap, is named with
     * R.string.soundMapCurrent.
     */
    public String getSoundMapName(final soundMapsEnum soundMapEnum)
    {
        int res;
        switch (soundMapEnum) {
            case p1: res = R.string.btSoundMapPreset1; break;
            case p2: res = R.string.btSoundMapPreset2; break;
            case p3: res = R.string.btSoundMapPreset3; break;
            case p4: res = R.string.btSoundMapPreset4; break;
            case p5: res = R.string.btSoundMapPreset5; break;
            case p6: res = R.string.btSoundMapPreset6; break;
            case i1: res = R.string.btSoundMapIndividual1; break;
            case i2: res = R.string.btSoundMapIndividual2; break;
            case i3: res = R.string.btSoundMapIndividual3; break;
            default: res = R.string.soundMapCurrent; break;
        }
        return resources.getString(res);
    }

    public String getSoundDescr(elementSoundType element)
    {
        return soundMaps.get(curSoundMapEnum).getSoundDescr(element);
    }

    public EditableSoundSetting getDefaultEditableSoundSetting(RawSoundId rawSoundId)
    {
        return SoundArrangerSettingsV3.defaultSettings.editableSoundSetting.get(rawSoundId);
    }

    /**
     * True only for the three user maps; the presets and beatSettingSoundMap give false.
     */
    public boolean editableSoundMapSelected()
    {
        return curSoundMapEnum == soundMapsEnum.i1 || curSoundMapEnum == soundMapsEnum.i2 || curSoundMapEnum == soundMapsEnum.i3;
    }

    /**
     * Replaces any earlier setting stored for this sound.
     */
    public void setEditableSound(RawSoundId rawSoundId, EditableSoundSetting setting)
    {
        if (editableSoundSetting.containsKey(rawSoundId)) editableSoundSetting.remove(rawSoundId);
        editableSoundSetting.put(rawSoundId, setting);
    }

    /**
     * Snapshot for saving: maps are stored as description arrays and both hash maps are new, but
     * the EditableSoundSetting objects are the same instances held here. It expects i1 to i3 and
     * beatSettingSoundMap in soundMaps, which setSettings puts there.
     */
    public SoundArrangerSettingsV3 getSettings()
    {
        var settings = new SoundArrangerSettingsV3();
        settings.currSoundMapEnum = curSoundMapEnum;
        settings.beatSettingSoundMap = soundMaps.get(soundMapsEnum.beatSettingSoundMap).getSoundDescrArray();
        settings.soundMapi1 = soundMaps.get(soundMapsEnum.i1).getSoundDescrArray();
        settings.soundMapi2 = soundMaps.get(soundMapsEnum.i2).getSoundDescrArray();
        settings.soundMapi3 = soundMaps.get(soundMapsEnum.i3).getSoundDescrArray();
        settings.curVolMap = new HashMap<>();
        for (Map.Entry<String, Integer> entry : curVolMap.entrySet()) {
            settings.curVolMap.put(entry.getKey(), entry.getValue());
        }

        settings.editableSoundSetting = new HashMap<>();
        for (Map.Entry<RawSoundId, EditableSoundSetting> entry : editableSoundSetting.entrySet()) {
            settings.editableSoundSetting.put(entry.getKey(), entry.getValue());
        }

        settings.noiseGeneration = noiseGeneration;
        return settings;
    }

    public void setVol(String key, int value)
    {
        curVolMap.put(key, value);
        isTemporarySilent = false;

        setMainMenuBeatVolMapInfo();
    }

    public int getVol(String volKey)
    {
        return curVolMap.get(volKey);
    }

    public enum soundMapsEnum {
        p1, p2, p3, p4, p5, p6, i1, i2, i3, beatSettingSoundMap
    }

    public enum elementSoundType {
        stAcc, st4, st8, st16, st3, st57
    }

    /**
     * Sends no main-menu update; the new value takes effect from the next call to
     * calcBeatSounddata that renders a beat.
     */
    public void setNoiseGeneration(int noiseGeneration) { this.noiseGeneration = noiseGeneration; }
    public int getNoiseGeneration() { return this.noiseGeneration; }

    private List<IMainMenuInfoListener> mainMenuInfoListener = new ArrayList<>();
    /**
     * Adds the listener and at once sends the current sound-map and volume state to every
     * registered listener, so a new listener starts up to date.
     */
    @Override
    public synchronized void AddMainMenuInfoListener(IMainMenuInfoListener listener)
    {
        mainMenuInfoListener.add(listener);
        setMainMenuSoundMapInfo();
        setMainMenuBeatVolMapInfo();
    }

    /**
     * Sends an empty string when no element is silence. Otherwise it sends a warning, with warn
     * true and warningSilence only when every element is silence, and warningSilencePartly
     * otherwise.
     */
    private void setMainMenuSoundMapInfo()
    {
        final SoundMap map = soundMaps.get(curSoundMapEnum);
        String info = "";
        boolean warn = false;
        if (!map.IsComplete())
        {
            warn = map.IsSilent();
            info = warn ? resources.getString(R.string.warningSilence) : resources.getString(R.string.warningSilencePartly);
        }
        for (IMainMenuInfoListener listener : mainMenuInfoListener) {
            listener.setInfoString(MainMenuInfoManager.MainMenuInfoStringTopics.SoundMap, info, warn);
        }
    }

    private void setMainMenuBeatVolMapInfo()
    {
        int info = getVolumeInfo(); // {0: Grundschläge hörbar; -1: alles stumm; >0: nur Akzente, Nummer des ersten Schlags mit Akzent}
        for (IMainMenuInfoListener listener : mainMenuInfoListener) {
            listener.setSingleInfo(MainMenuInfoManager.MainMenuSingleInfoTopics.BeatVolMap, info);
        }
    }



    /**
     * Checks the base-beat keys first; only when all of them are silent does it scan beats 0 to 23
     * for the first with an audible accent key and return its 1-based number, for example 3 when
     * that accent is on beat index 2.
     */
    private int getVolumeInfo() {
        if (curVolMap.get("v4") > 0 ||
                curVolMap.get("v16_2") > 0 ||
                curVolMap.get("v8") > 0 ||
                curVolMap.get("v16_4") > 0 ||
                curVolMap.get("v3_2") > 0 ||
                curVolMap.get("v3_3") > 0 ||
                curVolMap.get("v5") > 0 ||
                curVolMap.get("v7") > 0) return 0;

        for (int i = 0; i < 24; i++)
            for (String acc : VolMapUtils.getAccVolStringsForBeatWithout57(i))
                if (curVolMap.get(acc) > 0)
                    return i + 1;
        return -1;
    }

    public void createAndSwitchToBeatSettingSoundMap()
    {
        // Stores a copy under the second key, so later edits while on beatSettingSoundMap leave
        // the map it was copied from as it was.
        soundMaps.put(soundMapsEnum.beatSettingSoundMap, new SoundMap(soundMaps.get(curSoundMapEnum).getSoundDescrArray()));
        changeSoundMap(soundMapsEnum.beatSettingSoundMap);
    }


    /**
     * Ignores deselection, new entries and folders. Loads the beat's sound and volume settings
     * without its user maps i1 to i3, then switches to beatSettingSoundMap whatever map the
     * settings name, which also clears temporary silence.
     */
    @Override
    public void handleListSelectionChangedEvent(ListBase.ListSelectionChangedEvent e) {
        if (!e.entryIsSelected || e.selectedEntryIsNewEntry || e.isFolder) return;
        SoundArrangerSettingsV3 songSoundSettings = ((ListEntryBeat) e.element).getSoundArrangerSettings();
        initSoundMaps(songSoundSettings, false);
        initVolMaps(songSoundSettings);

        changeSoundMap(soundMapsEnum.beatSettingSoundMap);

    }
}
