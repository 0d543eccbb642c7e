/*
 * Provides the marker that opens a repeat section, holding how many times the section runs.
 * Arrangement writes runs as the RepeatStart tag's Runs attribute and reads it back into the
 * constructor.
 */
package mh.knoedelbart.metronomerous.lists.arrangement;

import android.content.res.Resources;

import java.io.Serializable;

import mh.knoedelbart.metronomerous.R;

public class ArrElementRepStart extends ArrangementElement implements Serializable {
    private static final long serialVersionUID = 1L;

    private int runs;

    public ArrElementRepStart(int runs) {
        this.runs = runs;
    }

    /**
     * An empty marker starts with 0 runs, which getMainContentString shows as endless repetition.
     */
    public static ArrangementElement createEmptyElement() {
        return new ArrElementRepStart(0);
    }

    @Override
    public Arrangement.ArrElementType getType() {
        return Arrangement.ArrElementType.RepeatStart;
    }

    @Override
    public String getMainContentString(boolean withLabel, Resources r) {
        String ret = "";
        if (withLabel) {
            ret = r.getString(R.string.arrElementRepStart) + " ";
        }
        // A value of 0 means the section repeats without end; any other value, for example 3, is
        // shown as "3x", with the label prefixed when withLabel is set.
        if (this.runs == 0){
            ret += "\u221E";// infinity sign
        }else {
            ret += String.valueOf(this.runs) + "x";
        }
        return ret;
    }

    public int getRuns() {
        return runs;
    }

    public void setRuns(int runs) {
        this.runs = runs;
    }


}
