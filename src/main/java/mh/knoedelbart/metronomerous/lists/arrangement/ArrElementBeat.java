package mh.knoedelbart.metronomerous.lists.arrangement;

import android.content.res.Resources;
import android.widget.LinearLayout;

import java.io.Serializable;
import java.util.HashMap;

import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.lists.beatlist.Beat;
import mh.knoedelbart.metronomerous.playback.BeatManager;
import mh.knoedelbart.metronomerous.sound.utils.VolMapUtils;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;
import mh.knoedelbart.metronomerous.views.ToggleButton;
import mh.knoedelbart.metronomerous.views.VolChanger;

/**
 * One beat entry of an arrangement. Tempo is stored as ratios to the arrangement BPM, so changing
 * the arrangement BPM rescales every element.
 */
public class ArrElementBeat extends ArrangementElement implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private int bars;
    /** Ratio of the element's BPM to the BPM of the arrangement containing that element. */
    private double bpmToArrBpm;
    /** Total BPM change within this element, relative to the BPM of the arrangement containing that element. */
    private double bpmChangeToArrBpm;

    /**
     * Eight volumes in this order: vol4, v16_2, v8, v16_4, v3_2, v3_3, v5, v7.
     * generateBeatVolsFromVolMap and setBeatVolLayoutResults must keep the same indexes.
     */
    int[] beatVols;
    int beatsPerBar;
    /**
     * 24 beats times 6 accent volumes, which gives 144 entries.
     */
    int[] accVols;
    String[] soundMap;

    /**
     * This constructor does not validate input!
     */
    public ArrElementBeat (String name, int bars, double bpmToArrBpm, double bpmChangeToArrBpm, int[] beatVols, int beatsPerBar, int[] accVols, String[] soundMap) {
        this.name = name;
        this.bars = bars;
        this.bpmToArrBpm = bpmToArrBpm;
        this.bpmChangeToArrBpm = bpmChangeToArrBpm;
        this.beatVols = beatVols;
        this.beatsPerBar = beatsPerBar;
        this.accVols = accVols;
        this.soundMap = soundMap;
    }

    /**
     * Clone a beat element.
     * @param beat The ArrElementBeat to be cloned.
     */
    public ArrElementBeat(ArrElementBeat beat) {
        this.name = beat.name;
        this.bars = beat.bars;
        this.bpmToArrBpm = beat.bpmToArrBpm;
        this.bpmChangeToArrBpm = beat.bpmChangeToArrBpm;
        // The arrays are copied so that editing the clone leaves the source untouched. beatVols
        // and accVols must be non-null here, while a null soundMap stays null.
        this.beatVols = beat.beatVols.clone();
        this.beatsPerBar = beat.beatsPerBar;
        this.accVols = beat.accVols.clone();
        if (beat.soundMap != null){
            this.soundMap = beat.soundMap.clone();
        }
    }

    public ArrElementBeat(Beat beat) {
        // The empty element only supplies the default bar count and carries the beat's sound map
        // array by reference, not as a copy.
        ArrElementBeat emptyBeatElement = (ArrElementBeat) ArrElementBeat.createEmptyElement("", beat.getSoundArrangerSettings().beatSettingSoundMap);
        BeatManager.BeatManagerSettingsV3 beatManagerSettings = beat.getBeatManagerSettings();

        this.name = beat.getName();
        this.bars = emptyBeatElement.getBars();
        // A ratio of 1 with a change of 0 means the element plays at the arrangement tempo without
        // change.
        this.bpmToArrBpm = 1;
        this.bpmChangeToArrBpm = 0;
        this.beatsPerBar = beatManagerSettings.getBeatsPerBar();

        HashMap<String, Integer> beatVolMap = beat.getSoundArrangerSettings().getVolMap();
        this.beatVols = generateBeatVolsFromVolMap(beatVolMap);
        this.accVols = generateAccVolsFromVolMap(beatVolMap);

        this.soundMap = emptyBeatElement.soundMap;
    }

    private int[] generateBeatVolsFromVolMap(HashMap<String, Integer> volMap) {
        // A key missing from volMap makes the unboxing throw a NullPointerException.
        return new int[]{volMap.get("v4"), volMap.get("v16_2"), volMap.get("v8"), volMap.get("v16_4"), volMap.get("v3_2"), volMap.get("v3_3"), volMap.get("v5"), volMap.get("v7")};
    }

    private int[] generateAccVolsFromVolMap(HashMap<String, Integer> volMap) {
        // Assumes every key array has 6 entries. More entries overflow the 144 slots, and fewer
        // leave trailing zeros.
        int[] result = new int[24*6];
        int resultIndex = 0;

        for (int i = 0; i < 24; i++) {
            String[] keysForBeat = VolMapUtils.getAccVolStringsForBeatWithout57(i);
            for (String key : keysForBeat) {
                result[resultIndex] = volMap.get(key);
                resultIndex++;
            }
        }

        return result;
    }

    public static ArrangementElement createEmptyElement(String name, String[] soundMap) {
        // Only the vol4 slot is nonzero by default.
        int[] beatVols = new int[]{2, 0, 0, 0, 0, 0, 0, 0};

        // Java zero-initializes new arrays, so all 144 accent volumes start at 0.
        int[] accVols = new int[24*6];

        // Defaults are 4 bars, ratio 1, no tempo change and 4 beats per bar.
        return new ArrElementBeat(name, 4, 1, 0, beatVols, 4, accVols, soundMap);
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public int getBars() {
        return bars;
    }
    public void setBars(int bars) {
        this.bars = bars;
    }

    public int getBeatsPerBar() {
        return beatsPerBar;
    }

    public int[] getBeatVols() {
        return beatVols;
    }

    public int[] getAccVols() {
        return accVols;
    }

    public String[] getSoundMap() {
        return soundMap;
    }
    public void setSoundMap(String[] soundMap){
        this.soundMap = soundMap;
    }

    /**
     * Get the BPM the element has, according to the BPM of the arrangement it is in.
     * @param arrangementBpm The BPM the arrangement has, which should be play back.
     * @return How the BPM of the element should be.
     */
    public int getBpmToArrBpm(int arrangementBpm) {
        // The result is clamped to 5..600. For example, 120 * 1.5 = 180, and 120 * 6 = 720 becomes
        // 600.
        return Math.max(Math.min((int) Math.round(arrangementBpm * bpmToArrBpm), 600), 5);
    }
    public void setBpmToArrBpm(int currentArrBpm, int newArrRelatedBpmOfElement) {
        // For example, an element at 90 in an arrangement at 120 gives 0.75. A currentArrBpm of 0
        // yields an infinite or NaN ratio.
        this.bpmToArrBpm = (double) newArrRelatedBpmOfElement / (double) currentArrBpm;
    }

    /**
     * Get the BPM change the element should have in total, according to the BPM of the arrangement it is in.
     * @param arrangementBpm The BPM the arrangement has, which should be play back.
     * @return How the total BPM change of the element should be.
     */
    public int getBpmChangeInWholeElementToArrBpm(int arrangementBpm) {
        // The cast truncates toward zero and the result is not clamped. For example, 100 * -0.125
        // = -12.5 gives -12.
        return (int) (arrangementBpm * bpmChangeToArrBpm);
    }
    public void setBpmChangeInWholeElementToArrBpm(int currentArrBpm, int newArrRelatedTempoChangeOfElement) {
        this.bpmChangeToArrBpm = (double) newArrRelatedTempoChangeOfElement / (double) currentArrBpm;
    }

    /**
     * Get the BPM change the element should have in one beat, according to the BPM of the arrangement it is in.
     * @param arrangementBpm The BPM the arrangement has, which should be play back.
     * @return How the BPM change of one beat should be.
     */
    public double getBpmChangeInOneBeat(int arrangementBpm) {
        // The total change is spread over all beats. For example, 30 over 4 bars * 4 beats gives
        // 1.875 per beat. Zero bars or beats gives an infinite or NaN value.
        return getBpmChangeInWholeElementToArrBpm(arrangementBpm) / ((double) this.bars * (double) this.beatsPerBar);
    }

    /**
     * Indexes are zero-based. The first beat plays the base tempo and the last beat reaches base +
     * change*(n-1)/n. For example, base 120 with a change of 30 over 16 beats gives 120 +
     * (int)(15*1.875) = 148 on the last beat, not 150.
     */
    public int getBpmOfSpecificBeat(int barIndex, int beatIndex, int arrangementBpm) {
        int bpmToArrBpm = this.getBpmToArrBpm(arrangementBpm);
        return Math.max(Math.min(
                (this.bpmChangeToArrBpm != 0 ?
                        bpmToArrBpm + (int) ((this.beatsPerBar * barIndex + beatIndex) * this.getBpmChangeInOneBeat(arrangementBpm)) :
                        bpmToArrBpm)
        ,600), 5);
    }

    public boolean hasDifferentBpm() {
        return bpmToArrBpm != 1;
    }
    public boolean hasBpmChange() {
        return bpmChangeToArrBpm != 0;
    }

    /**
     * @return Get the BPM the element has relative to the arrangement tempo.
     */
    public double getBpmToArrBpm() {
        return bpmToArrBpm;
    }
    /**
     * @return Get the BPM change the element has relative to the arrangement tempo.
     */
    public double getBpmChangeToArrBpm() {
        return bpmChangeToArrBpm;
    }

    @Override
    public String getMainContentString(boolean withLabel, Resources r) {
        return name;
    }

    public String getSubContentString(Resources r, final int arrangementBpm) {
        // For example, 4 bars at arrangement 120 with ratio 1 and change 0.25 gives "4 <label>
        // ♩=120 - 150".
        String ret = "" + String.valueOf(bars) + " " + r.getString(R.string.arrElementBeatSubContent);
        String secRet = "";
        if (this.bpmToArrBpm != 1) {
            int relatedBpm = this.getBpmToArrBpm(arrangementBpm);
            secRet = " ♩=" + String.valueOf(relatedBpm);
            if (this.bpmChangeToArrBpm != 0) {
                // The end tempo is clamped the same way as during playback.
                int bpmToWithChange = Math.max(Math.min(relatedBpm + this.getBpmChangeInWholeElementToArrBpm(arrangementBpm), 600), 5);
                secRet += " - " + String.valueOf(bpmToWithChange);
            }
        } else if (this.bpmChangeToArrBpm != 0) {
            int bpmToWithChange = Math.max(Math.min(arrangementBpm + this.getBpmChangeInWholeElementToArrBpm(arrangementBpm), 600), 5);
            secRet = " ♩=" + String.valueOf(arrangementBpm) + " - " + String.valueOf(bpmToWithChange);
        }
        ret +=  " " + secRet;
        // The degree sign marks an element without its own sound map, meaning null or empty.
        ret += ((soundMap == null || soundMap.length == 0) ? " °" : "");
        return ret;
    }

    @Override
    public Arrangement.ArrElementType getType() {
        return Arrangement.ArrElementType.Beat;
    }

    /**
     * Stores the volume results of the volume layout in this element.
     * @param vollayout The volume layout of the EditActivity
     * @param accentChangers The accent VolChanger, specific for each type of EditActivity.
     */
    public void setBeatVolLayoutResults(LinearLayout vollayout, VolChanger[] accentChangers) {
        beatVols[0] = ((VolChanger) vollayout.findViewById(R.id.vol4)).getVolume();
        beatVols[1] = ((VolChanger) vollayout.findViewById(R.id.vol16_2)).getVolume();
        beatVols[2] = ((VolChanger) vollayout.findViewById(R.id.vol8)).getVolume();
        beatVols[3] = ((VolChanger) vollayout.findViewById(R.id.vol16_4)).getVolume();
        beatVols[4] = ((VolChanger) vollayout.findViewById(R.id.vol3_2)).getVolume();
        beatVols[5] = ((VolChanger) vollayout.findViewById(R.id.vol3_3)).getVolume();
        beatVols[6] = ((VolChanger) vollayout.findViewById(R.id.vol5)).getVolume();
        beatVols[7] = ((VolChanger) vollayout.findViewById(R.id.vol7)).getVolume();

        HorizSlideWheel bpbWheel = (HorizSlideWheel) vollayout.findViewById(R.id.bpbWheel);
        ToggleButton btBeatAccents16 = (ToggleButton) vollayout.findViewById(R.id.btBeat_Accents16);

        beatsPerBar = bpbWheel.getValue();

        // Changers are copied in order into the existing accVols array. Extra changers overflow
        // it, and missing ones leave old values in place.
        int i = 0;
        for (VolChanger volChanger : accentChangers) {
            accVols[i] = volChanger.getVolume();
            i++;
        }
    }
}
