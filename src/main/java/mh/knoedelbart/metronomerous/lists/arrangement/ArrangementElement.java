/*
 * Base type for arrangement entries; getType tells Arrangement which subclass to cast to, and
 * getMainContentString supplies display text.
 */
package mh.knoedelbart.metronomerous.lists.arrangement;

import android.content.res.Resources;

import java.io.Serializable;

public abstract class ArrangementElement implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Arrangement.ArrElementType getType();

    public abstract String getMainContentString(boolean withCustomText, Resources resources);
}
