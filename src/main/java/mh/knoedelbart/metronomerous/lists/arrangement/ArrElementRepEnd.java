/*
 * Provides the marker that closes a repeat section in an arrangement. It carries no data, so its
 * type and optional label are all that Arrangement writes and shows.
 */
package mh.knoedelbart.metronomerous.lists.arrangement;

import android.content.res.Resources;

import java.io.Serializable;

import mh.knoedelbart.metronomerous.R;

public class ArrElementRepEnd extends ArrangementElement implements Serializable {
    private static final long serialVersionUID = 1L;

    public static ArrangementElement createEmptyElement() {
        return new ArrElementRepEnd();
    }

    @Override
    public Arrangement.ArrElementType getType() {
        return Arrangement.ArrElementType.RepeatEnd;
    }

    @Override
    public String getMainContentString(boolean withLabel, Resources r) {
        // Without a label an empty string is returned, so the marker shows no text beyond its
        // position.
        if (withLabel) {
            return r.getString(R.string.arrElementRepEnd);
        }else {
            return "";
        }
    }
}
