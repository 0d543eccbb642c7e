/*
 * Keeps a volume table for one instrument line and converts it to and from a text form. The
 * two-argument constructor builds 24 beat maps, each holding every key of beatPosKeys at volume 0;
 * the three-argument constructor builds that table first and then applies a string to it through
 * setVolMapString. The text form is a space-separated list of "beat:key:vol" items, and
 * getVolMapString writes only entries whose volume is above 0. All reads and writes go through the
 * beat's index in volMap.
 */
package mh.knoedelbart.metronomerous.sound;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Instrline {
    private SubdivisionType subdivisionType;


    /**
     * Each constant carries the number passed to its constructor, from 1 to 7, and getValue
     * returns it.
     */
    public enum SubdivisionType {

        ONE(1),
        TWO(2),
        THREE(3),
        FOUR(4),
        FIVE(5),
        SIX(6),
        SEVEN(7);


        private final int id;

        SubdivisionType(int id) {
            this.id = id;
        }

        public int getValue() {
            return this.id;
        }
    }

    private String instrument;

    private List<HashMap<String, Integer>> volMap; // per beat: beat position key -> vol


    /**
     * Every beat map starts with exactly these keys, and getVolMapString walks them in this order,
     * so this order sets the order of items within a beat in the exported string.
     */
    private static String[] beatPosKeys =
            new String[] { "v3_2", "v3_3" , "v4" , "v16_2", "v8" ,"v16_4",
                    "v5_2", "v5_3", "v5_4", "v5_5"
                    ,"v6_2", "v6_6"
                    ,"v7_2", "v7_3", "v7_4", "v7_5", "v7_6", "v7_7"
                    };

    public String getInstrument()
    {
        return instrument;
    }

    public SubdivisionType getSubdivisionType()
    {
        return subdivisionType;
    }

    public void setSubdivisionType(SubdivisionType type)
    {
        this.subdivisionType = type;
    }

    /**
     * setVolMapString must run only after the delegated constructor has built the zeroed table,
     * because it writes into existing beat maps.
     */
    public Instrline(String instrument, SubdivisionType subdivisionType, String volMapString)
    {
        this(instrument, subdivisionType);

        this.setVolMapString(volMapString);
    }

    public Instrline(String instrument, SubdivisionType subdivisionType)  {
        this.instrument = instrument;
        this.subdivisionType = subdivisionType;

        volMap = new ArrayList<>();

        // 24 beat maps are created; getVolMapString also loops over a fixed 24 beats, so both
        // numbers must stay equal.
        int maxLengthSubdivision = 3 * 8;

        for(int i = 0 ; i < maxLengthSubdivision; ++i) {
            HashMap<String, Integer> volForBeat = new HashMap<>();
            for(String pos : beatPosKeys)
            {
                 volForBeat.put(pos, 0);
            }
            volMap.add(volForBeat);
        }
    }

    /**
     * Returns the stored map object itself, so a caller's changes to it change this line's
     * volumes.
     */
    public HashMap<String, Integer> getVolMapForBeat(Integer beat)
    {
        return volMap.get(beat);
    }

    /**
     * A beat outside 0..23 throws IndexOutOfBoundsException, and a key that is not in the beat's
     * map gives null.
     */
    public Integer getVol(Integer beat, String beatPosKey) {
        return volMap.get(beat).get(beatPosKey);
    }

    /**
     * Any key is accepted, but getVolMapString only writes out keys listed in beatPosKeys.
     */
    public void setVol(Integer beat, String beatPosKey, Integer vol, Boolean isRaw)
    {
        volMap.get(beat).put(beatPosKey, vol);
    }

    /**
     * Items that do not split into exactly three parts are skipped, so an empty string changes
     * nothing. A non-numeric beat or volume throws NumberFormatException, and a beat outside 0..23
     * throws from setVol. For example, "2:v8:80" sets key v8 of beat 2 to 80.
     */
    public void setVolMapString(String volMapString)
    {
        String[] items = volMapString.split(" ");
        for(String item : items)
        {
            // Beat:Key:Val
            String[] parts = item.split(":");
            if(parts.length == 3) {
                setVol(Integer.parseInt(parts[0]), parts[1], Integer.parseInt(parts[2]), false);
            }
        }
    }

    /**
     * Builds the string that setVolMapString reads back, beat by beat and in key order. For
     * example, volume 80 at beat 2, key v8, and nothing else gives "2:v8:80". An all-zero table
     * gives an empty string.
     */
    public String getVolMapString()
    {
        String volMapString = "";

        for(int beat = 0 ; beat < 24; beat++) {
            for (String beatItem : beatPosKeys) {
                Integer vol = getVol(beat, beatItem);
                if (vol > 0) {
                    volMapString += beat + ":" + beatItem + ":" + vol + " ";
                }
            }
        }


        // cut last space
        volMapString = volMapString.trim();

        return volMapString;
    }

}
