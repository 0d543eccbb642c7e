/*
 * Base for classes that connect one part of the activity's screen to the playback objects. The
 * constructor pulls the image provider, beat manager and main-menu listener from the activity
 * once; subclasses use WireUp to attach listeners and SetUiValues to push current state into the
 * views. The helpers forward view lookup, resources and context to the activity.
 */
package mh.knoedelbart.metronomerous.uiwireup;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.playback.BeatManager;
import mh.knoedelbart.metronomerous.util.ImageProvider;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;
import mh.knoedelbart.metronomerous.views.mainmenu.IMainMenuInfoListener;

public abstract class UiWireupBase {
    protected MetronomiconActivity activity;
    protected ImageProvider imageProvider;
    protected BeatManager beatManager;
    protected IMainMenuInfoListener mainMenuInfoListener;
    
    
    public UiWireupBase(MetronomiconActivity activity) {
        this.activity = activity;
        this.imageProvider = activity.getImageProvider();
        this.beatManager = activity.getBeatManager();
        this.mainMenuInfoListener = activity.getMainMenuInfoManager();
    }
    
    public abstract void WireUp();
    
    public abstract void SetUiValues();
    
    protected View findViewById(int viewId){
        return activity.findViewById(viewId);
    }
    
    
    /**
     * Casts the found view, so viewId must name a HorizSlideWheel in the activity's current
     * layout; the wheel starts at minVal and the listener is added only after init.
     */
    protected void initWheel(int viewId, int minVal, int maxVal, boolean doWrap, 
            HorizSlideWheel.ValueChangedEventListener valueChangedListener) {
        HorizSlideWheel hsw = ((HorizSlideWheel)findViewById(viewId));
        hsw.init(minVal, maxVal, minVal, doWrap, imageProvider);
        hsw.addValueChangedListener(valueChangedListener);
    }
    
    protected Resources getResources(){
        return activity.getResources();
    }
    
    protected Context getContext(){
        return activity;
    }
}
