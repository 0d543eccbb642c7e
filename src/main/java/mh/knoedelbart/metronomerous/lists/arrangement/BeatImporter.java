/*
 * Builds the body of a dialog for picking one beat to import into an arrangement: a radio group of
 * sources above, or in landscape beside, a radio group of the beats that source offers. Choosing a
 * source refills the beat group through one of three fill methods, and checking a beat records its
 * button in SelectedBeatRadioButton. getArrElementBeatFromSelection then turns the recorded choice
 * into a new ArrElementBeat, using the flags ArrangementSelected and GlobalBeatSelected to tell
 * which kind of object the button holds.
 */
package mh.knoedelbart.metronomerous.lists.arrangement;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.lists.beatlist.Beat;
import mh.knoedelbart.metronomerous.lists.beatlist.BeatList;
import mh.knoedelbart.metronomerous.util.ImageProvider;
import mh.knoedelbart.metronomerous.util.UIHelper;
import mh.knoedelbart.metronomerous.views.RadioButtonWithObject;

/**
 * Arrangement source buttons hold an Arrangement as their object; the global-beat and beat-list
 * buttons both hold null and are told apart by the global button's id.
 */
public class BeatImporter extends LinearLayout {

	/**
	 * Supplies the window size and the settings used to build a global beat.
	 */
	private MetronomiconActivity metronomiconActivity;
	
	/**
	 * Final so that the source listener can refill it; its content is replaced on each source
	 * change.
	 */
	final RadioGroup rGroupBeats ;
	ScrollView svGroupBeats ;
	private RadioGroup rGroupSources;
	
	/**
	 * Checked beat button; its object is an ArrElementBeat for arrangement sources and a Beat for
	 * the beat list, and it is not read when the global beat is chosen.
	 */
	private RadioButtonWithObject SelectedBeatRadioButton;
	/**
	 * True when the checked source button holds an arrangement.
	 */
	private boolean ArrangementSelected;
	private boolean GlobalBeatSelected;
	
	
	
	public BeatImporter(MetronomiconActivity metronomiconActivity, Arrangement thisArrangement, BeatList beatList,
			List<Arrangement> arrangementsImportSources, ImageProvider imageProvider, Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Resources resources = this.getResources() ;

		this.metronomiconActivity = metronomiconActivity;
		
		this.setOrientation(VERTICAL);

	    // The minimum size is 90% of the visible window width and 60% of its height, e.g. 972 by
	    // 1152 pixels for a 1080 by 1920 frame.
	    Rect rect = new Rect();
	    metronomiconActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
	    this.setMinimumWidth((int) (rect.width() * 0.9f));
	    this.setMinimumHeight((int) (rect.height() * 0.6f));
	    
	    
		this.rGroupBeats = new RadioGroup(context);
		
		// Layout für den Import-Dialog
		TextView labelSource = new TextView(context);
		labelSource.setText(resources.getString(R.string.dialog_arr_importsource));
		labelSource.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
		
		// welche Quellen-Arrangments haben nicht-leere Listen?
		rGroupSources = new RadioGroup(context);
		
		// aktuellen Arrangement hinüberwuppen
		if (thisArrangement.getBeatElements().size()>0) {		// nur Arrangements mit Beat-Elementen kommen als Quelle in Frage
	    	// Only sources with beat elements are listed, so choosing any arrangement source
	    	// always yields at least one beat button.
	    	RadioButtonWithObject rbArr = new  RadioButtonWithObject(thisArrangement, context);
		    rbArr.setText(R.string.rbArrEditorImpThisArr) ;
		    rbArr.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
		    rGroupSources.addView(rbArr);
		}
		
		// Globaler Beat hinüberwuppen
	    RadioButtonWithObject rbGlBeat = new  RadioButtonWithObject(null, context);
	    rbGlBeat.setText(R.string.rbArrEditorImpGlobalBeat) ;
	    rbGlBeat.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
	    // Always added, so the source group has at least one child when child 0 is checked and
	    // read further down.
	    rGroupSources.addView(rbGlBeat);
	    
	    // Beatliste: offered only when it holds beats, not just folders
	    if (beatList.getObjects().stream().anyMatch(o -> o instanceof Beat)) {
		    // Holds null like the global-beat button; it is offered only when the list holds at
		    // least one Beat, so its beat group is never empty.
		    RadioButtonWithObject rbBeatList = new  RadioButtonWithObject(null, context);
		    rbBeatList.setText(R.string.rbArrEditorImpBeatList) ;
		    rbBeatList.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
		    rGroupSources.addView(rbBeatList);
	    }
	    
	    
	    // und alle anderen dann entsprechend auch wieder
	    for (Arrangement tmpArr : arrangementsImportSources) {
	    	if (tmpArr.getBeatElements().size()>0) {
		    	RadioButtonWithObject rbTmpArr = new  RadioButtonWithObject(tmpArr, context);
			    rbTmpArr.setText(tmpArr.getName()) ;
			    rbTmpArr.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
			    rGroupSources.addView(rbTmpArr);
		    }
	    }
	    
	    ((RadioButton) rGroupSources.getChildAt(0)).setChecked(true);
	    
	    
	    // Child 0 was checked before this listener was attached, so the first fill is done by hand
	    // after the layout is built. The loop finds the checked button by the id the group passes
	    // in.
	    rGroupSources.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            	
		            // The listener gives us the ID which is used to identify the
		            // checked button.
            		
            		// welcher Button wurde gecheckt?
                    RadioButtonWithObject selectedRbButton;
            		for (int cntChild = 0; cntChild< radioGroup.getChildCount(); cntChild++) {
            			selectedRbButton = (RadioButtonWithObject) radioGroup.getChildAt(cntChild);
                		if (selectedRbButton.getId() == i) {
                			
                			BeatImporter.this.ArrangementSelected = selectedRbButton.object!=null;
                			// Needed because the beat-list button also holds null; only its id
                			// separates it from the global beat.
                			BeatImporter.this.GlobalBeatSelected = selectedRbButton.getId()==(rbGlBeat.getId());
                			
                			// kleine Ente: die Darstellung des Global-Beats in den entsprechenden
                			// Buttons wird nicht über ein passendes Beat-Objekt gelöst, das man
                			// zurückgeben kann, sondern über einen Bool. Daher muss diese ganze
                			// Schose etwas anders entschieden werden.
                			if (BeatImporter.this.ArrangementSelected) {
	                			// die Beat-Gruppe mit den Beats, die auf dem Arrangement liegen
	                			setBeatsRadioButtonsForArrangement(rGroupBeats, (Arrangement) selectedRbButton.object, context);
                			} else if (BeatImporter.this.GlobalBeatSelected) {
                				setBeatsRadioButtonsForGlobalBeat(rGroupBeats, context);
                			} else {
	                			// die Beat-Gruppe mit den Beats, die auf der Beatlist liegen
	                			setBeatsRadioButtonsForBeatList(rGroupBeats, beatList, context);
                			}
                        }
            		}                
		       }
	    });
	    
	    
	    
	    TextView labelBeat = new TextView(context);
	    labelBeat.setText(resources.getString(R.string.dialog_arr_importbeat));
	    labelBeat.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
	    
	    
	    
	    // Only records the checked beat button; the fill methods also set SelectedBeatRadioButton
	    // directly for the first button they preselect.
	    rGroupBeats.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            	
		            // The listener gives us the ID which is used to identify the
		            // checked button.
            		
            		// welcher Button wurde gecheckt?
            		RadioButtonWithObject radioButtonBeat;
            		for (int cntChild = 0; cntChild< radioGroup.getChildCount(); cntChild++) {
            			radioButtonBeat = (RadioButtonWithObject) radioGroup.getChildAt(cntChild);
                		if (radioButtonBeat.getId() == i) {
                			
                			BeatImporter.this.SelectedBeatRadioButton = radioButtonBeat;
                			
                            break;
                        }
            		}                
		       }
	    });
	    
	    
	    
	    /////////////////////////////////////////////////////////////////////////////////////////
	    // Layout
	    
	    // Im Querformat nutzen wir zwei große Spalten, im Hochformt ist es einfacher
	    if (MetronomiconActivity.landscape) {
	    	// Landscape uses two columns of zero width and equal weight, sources on the left and
	    	// beats on the right.
	    	LinearLayout llMain = new LinearLayout(context) ;
	    	llMain.setOrientation(LinearLayout.HORIZONTAL);
	    	
	    	this.addView(llMain);
	    	
	    	LinearLayout ll = new LinearLayout(context) ;
	    	ll.setOrientation(LinearLayout.VERTICAL);
	    	llMain.addView(ll);
	    	UIHelper.setViewHeightWidthWeight(ll, UIHelper.NO_CHANGE, 0, 1) ;
	    	UIHelper.setViewMargin(ll, 0, 0, 20, 0) ;
	    	ll.addView(labelSource);
	    	
	    	// Sources in Scrollview einfügen
	    	ScrollView sv = new ScrollView(context);
	    	sv.addView(rGroupSources);
	    	ll.addView(sv);
	    	
	    	ll = new LinearLayout(context) ;
	    	ll.setOrientation(LinearLayout.VERTICAL);
	    	llMain.addView(ll);
	    	UIHelper.setViewHeightWidthWeight(ll, UIHelper.NO_CHANGE, 0, 1) ;
	    	ll.addView(labelBeat);
	    	
	    	// Kept in a field because each fill method makes it visible.
	    	svGroupBeats = new ScrollView(context);
	    	svGroupBeats.addView(rGroupBeats);
	    	ll.addView(svGroupBeats);
	    
	    } else {
		    this.addView(labelSource);
		    
	    	// Sources in Scrollview einfügen
	    	ScrollView sv = new ScrollView(context);
	    	sv.addView(rGroupSources);
	    	this.addView(sv);
		    
		    this.addView(labelBeat);
		    
	    	svGroupBeats = new ScrollView(context);
	    	svGroupBeats.addView(rGroupBeats);
	    	this.addView(svGroupBeats);
	    	

	    	// dass die Scrollviews nicht zu groß werden, setzen wir ihre Höhe skaliert auf 200
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) sv.getLayoutParams(); 
			// The casts work because addView gave each ScrollView LinearLayout parameters. Both
			// lists get a fixed height of 200 scaled by screenFactor, e.g. 300 pixels at factor
			// 1.5, and the source list gets a scaled bottom margin of 20.
			layoutParams.height = (int)( 200f * MetronomiconActivity.screenFactor );
			layoutParams.bottomMargin = (int)( 20f * MetronomiconActivity.screenFactor );
			sv.setLayoutParams(layoutParams);
	    	
			LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) svGroupBeats.getLayoutParams(); 
			layoutParams2.height = (int)( 200f * MetronomiconActivity.screenFactor );
			svGroupBeats.setLayoutParams(layoutParams2);
			
	    }

	    
		    
		// Initialisierung der RadioGroup für die dazugehörigen Beats
		ArrangementSelected = false;
		GlobalBeatSelected = false;
		// Repeats the listener's decision for the source checked at child 0, since that check
		// happened before the listener existed.
		RadioButtonWithObject rb = (RadioButtonWithObject) rGroupSources.getChildAt(0);
		ArrangementSelected = rb.object!=null;
		GlobalBeatSelected =  rb.getId()==(rbGlBeat.getId());
		
		if (ArrangementSelected) {
			setBeatsRadioButtonsForArrangement(rGroupBeats, (Arrangement) rb.object, context);
		} else if (GlobalBeatSelected) {
			setBeatsRadioButtonsForGlobalBeat(rGroupBeats, context);
		} else {
			setBeatsRadioButtonsForBeatList(rGroupBeats, beatList, context);
		}

	    /////////////////////////////////////////////////////////////////////////////////////////
	
		
	}

	
	/**
	 * Needs a recorded beat button for arrangement and beat-list sources; both appear only with at
	 * least one beat, and each fill preselects the first. Arrangement beats are copied through the
	 * copy constructor, and beat-list beats are wrapped in a new element.
	 */
	public ArrElementBeat getArrElementBeatFromSelection() {
		if (ArrangementSelected)
			return new ArrElementBeat((ArrElementBeat)SelectedBeatRadioButton.object) ;
		else if (GlobalBeatSelected) {
			// The global beat is built fresh from the activity's current beat-manager and
			// sound-arranger settings, named "Beat", and given the current sound map.
			Beat beat = new Beat("Beat", this.metronomiconActivity.getBeatManagerSettings(), this.metronomiconActivity.getSoundArrangerSettings()) ;
			ArrElementBeat arrElem = new ArrElementBeat(beat);
			arrElem.setSoundMap(this.metronomiconActivity.getSoundArranger().getCurrentSoundMapSoundDescr());
			return arrElem;
		} else
			return new ArrElementBeat((Beat)SelectedBeatRadioButton.object) ;
		}

	
	
	/**
	 * Clears the beat group, adds one button per beat element of the arrangement labelled with its
	 * name, and checks the first one.
	 */
	private void setBeatsRadioButtonsForArrangement(RadioGroup rGroupBeats, Arrangement selectedArr, Context context) {
    	
    	svGroupBeats.setVisibility(VISIBLE);
    	
		// Beats des Arrangements in Radiobuttons packen
    	rGroupBeats.removeAllViews();
    	for (ArrElementBeat arrElemBeat : selectedArr.getBeatElements()) {
	    	RadioButtonWithObject rbBeat = new  RadioButtonWithObject(arrElemBeat, context);
	    	rbBeat.setText(arrElemBeat.getName());
	    	rbBeat.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
	    	rGroupBeats.addView(rbBeat);
	    }
		
		if (rGroupBeats.getChildCount()>0) {
	    	SelectedBeatRadioButton = (RadioButtonWithObject) rGroupBeats.getChildAt(0);
	    	SelectedBeatRadioButton.setChecked(true);
		}
	}

	
	private void setBeatsRadioButtonsForBeatList(RadioGroup rGroupBeats, BeatList beatList, Context context) {
    	
    	svGroupBeats.setVisibility(VISIBLE);
    	
		// Beats der Beatliste in Radiobuttons packen
    	rGroupBeats.removeAllViews();
    	// Folders and other non-Beat objects of the list are skipped.
    	for (Object elem : beatList.getObjects()) {
    		if (!(elem instanceof Beat))
    			continue;
    		Beat beat = (Beat) elem;
	    	RadioButtonWithObject rbBeat = new  RadioButtonWithObject(beat, context);
	    	rbBeat.setText(beat.getName());
	    	rbBeat.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
	    	rGroupBeats.addView(rbBeat);
	    }
		
		if (rGroupBeats.getChildCount()>0) {
	    	SelectedBeatRadioButton = (RadioButtonWithObject) rGroupBeats.getChildAt(0);
	    	SelectedBeatRadioButton.setChecked(true);
		}
	}

	/**
	 * Offers one descriptive button with no object; the import then builds the beat from current
	 * settings instead of reading it from the button.
	 */
	private void setBeatsRadioButtonsForGlobalBeat(RadioGroup rGroupBeats, Context context) {
		
		Resources resources = this.getResources() ;
    	
    	svGroupBeats.setVisibility(VISIBLE);
    	
		// globalen Beat als einzigen Radiobutton anbieten
    	rGroupBeats.removeAllViews();
    	
    	RadioButtonWithObject rbBeat = new  RadioButtonWithObject(null, context);
    	rbBeat.setText(resources.getString(R.string.rbArrEditorImpGlobalBeatDescr));
    	rbBeat.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
    	rGroupBeats.addView(rbBeat);
		
	    // The only child is preselected, so a beat selection exists for this source as well.
	    SelectedBeatRadioButton = (RadioButtonWithObject) rGroupBeats.getChildAt(0);
    	SelectedBeatRadioButton.setChecked(true);
	}
	

}
