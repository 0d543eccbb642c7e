package mh.knoedelbart.metronomerous.sound.utils;

import java.util.HashMap;

public class VolMapUtils {    
    
    /**
     * The map starts silent, then the static block below sets v4 and acc0. The field initializer
     * runs first because it comes before the block. The map is public, static and mutable, so
     * every user shares the same instance.
     */
    public static HashMap<String, Integer> 
        countInVolMap = VolMapUtils.createSilentVolMap();
    static {
        countInVolMap.put("v4", 2);     countInVolMap.put("acc0", 3);
    }
    
    /**
     * creates a new HashMap with all volume at Zero.
    */
    public static HashMap<String, Integer> createSilentVolMap() { 
        // Holds the 8 beat keys plus 24 × 16 accent keys, 392 entries in all, each set to 0.
        HashMap<String, Integer> silentVolMap = new HashMap<String, Integer>();
        
        for (int i = 0; i < VolMapUtils.getBeatVolStrings().length; i++){
            silentVolMap.put(VolMapUtils.getBeatVolStrings()[i], 0);
        }
        
        // The 24 matches the beat rows built in UiWireupBeat. Beats from 24 on get no accent keys
        // here.
        for (int i = 0; i < 24; i++) {
            for (String volKey : VolMapUtils.getAccVolStringsForBeat(i)) {
                silentVolMap.put(volKey, 0);
            }
        }

        return silentVolMap;
    }
    
    
    /**
     * get the 8 Beat volume Map keys
    */
    public static String[] getBeatVolStrings() {
        // A new array is built on every call. Callers pick keys by position (index 0 is v4), so
        // reordering it rebinds controls.
        String[] beatVolStrings = new String[8];
        
        beatVolStrings[0] = "v4";
        beatVolStrings[1] = "v16_2"; beatVolStrings[2] = "v8"; beatVolStrings[3] = "v16_4";
        beatVolStrings[4] = "v3_2"; beatVolStrings[5] = "v3_3";
        beatVolStrings[6] = "v5"; beatVolStrings[7] = "v7";
        
        return beatVolStrings;
    }
    
    
    /**
     * calculates the 16 Accent volume String for the given beat number
     * @param beat the beat with zero based counting (beat 0 = first of the bar;  beatsPerBar-1 = last).
     * @return a String array (length 16) with the keys to the accVol Hashmap
    */ 
    public static String[] getAccVolStringsForBeat(int beat) {
        // Indices are sorted by the fraction (k-1)/n of each _n_k suffix, with the plain key at 0:
        // 1/7, 1/5, 1/4, 2/7, 1/3, 2/5 ... 6/7 fill indices 1 to 15. Callers use indices 3, 8, 13
        // for the sixteenths and 5, 11 for the triplets.
        String[] accVolKeys = new String[16];
        
        String beatStr = "acc" + String.valueOf(beat);
        
        accVolKeys[0] = beatStr;
        
        // sixteenths
        accVolKeys[3] = beatStr + "_16_2";    accVolKeys[8] = beatStr + "_16_3";    
        accVolKeys[13] = beatStr + "_16_4";
        
        // triplet
        accVolKeys[5] = beatStr + "_3_2"; accVolKeys[11] = beatStr + "_3_3";
        
        // quintole
        accVolKeys[2] = beatStr + "_5_2";     accVolKeys[6] = beatStr + "_5_3";
        accVolKeys[10] = beatStr + "_5_4";    accVolKeys[14] = beatStr + "_5_5";
        
        // septole
        accVolKeys[1] = beatStr + "_7_2";     accVolKeys[4] = beatStr + "_7_3";
        accVolKeys[7] = beatStr + "_7_4";     accVolKeys[9] = beatStr + "_7_5";
        accVolKeys[12] = beatStr + "_7_6";    accVolKeys[15] = beatStr + "_7_7";
        
        return accVolKeys;
    }
                    
    
    /**
    * calculates the Accent volume Strings for the given beat number.
    * Only the ones for acc4 and acc3. They are the 16th and triplet accents.
    * @param beat the beat with zero based counting (beat 0 = first of the bar;  beatsPerBar-1 = last).
    * @return a String array (length 6) with the keys to the accVol Hashmap
   */ 
   public static String[] getAccVolStringsForBeatWithout57(int beat) {
       // Uses the same (k-1)/n ordering as the 16-key version, but the indices differ: _16_2 is
       // index 1 here and index 3 there.
       String[] accVolKeys = new String[6];
       
       String beatStr = "acc" + String.valueOf(beat);
       
       accVolKeys[0] = beatStr;
       
       // sixteenths
       accVolKeys[1] = beatStr + "_16_2";    accVolKeys[3] = beatStr + "_16_3";    
       accVolKeys[5] = beatStr + "_16_4";
       
       // triplet
       accVolKeys[2] = beatStr + "_3_2"; accVolKeys[4] = beatStr + "_3_3";               
       
       return accVolKeys;
   }

}
