/*
 * Wires up the visual and vibration settings panel. Two toggle buttons act as tabs: each shows one
 * of two layouts, hides the other, and stores the choice in currentSettings.viewTabVis. An inline
 * VisualBeatView and a full-screen VisualBeatView are initialized and registered with the
 * beat-start signaler. The inline view's full-screen request reveals the frame that holds the
 * second view. Radio, checkbox and wheel listeners pass every change to VisBeatManager or
 * VibManager. SetUiValues copies the managers' current values and the stored tab choice back into
 * the widgets.
 */
package mh.knoedelbart.metronomerous.uiwireup;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.VibManager;
import mh.knoedelbart.metronomerous.VisBeatManager;
import mh.knoedelbart.metronomerous.playback.NewBeatStartsSignaler;
import mh.knoedelbart.metronomerous.settings.ApplicationSettingsV3;
import mh.knoedelbart.metronomerous.sound.SoundArranger;
import mh.knoedelbart.metronomerous.util.UIHelper;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;
import mh.knoedelbart.metronomerous.views.ToggleButton;
import mh.knoedelbart.metronomerous.views.VisualBeatView;

public class UiWireupVisVib extends UiWireupBase {

	/**
	 * The settings object and the four collaborators are taken from the activity once, in the
	 * constructor, and shared by every listener created in WireUp.
	 */
	private final ApplicationSettingsV3 currentSettings;
	private final SoundArranger soundArranger;
	private final VisBeatManager visBeatManager;
	private final VibManager vibManager;
	private final NewBeatStartsSignaler beatStartsSignaler;
	
	public UiWireupVisVib(MetronomiconActivity instance) {
		super(instance);

		currentSettings = instance.getCurrentSettings();
		soundArranger = instance.getSoundArranger();
		visBeatManager = instance.getVisBeatManager();
		vibManager = instance.getVibManager();
		beatStartsSignaler = instance.getNewBeatStartsSignaler();
	}

	@Override
	public void WireUp() {
		final ToggleButton btVisual = (ToggleButton) findViewById(R.id.btVisual);
		final ToggleButton btVibration = (ToggleButton) findViewById(R.id.btVibration);
		// The only difference between these two calls is the boolean: true for the visual button,
		// false for the vibration button. SetUiValues later sets both buttons from viewTabVis.
		btVisual.init(0, 0, true, imageProvider); 
		btVibration.init(0, 0, false, imageProvider);  
		
		btVisual.addToggledEventListener(new ToggleButton.ToggledEventListener() {
			@Override
			public void handleToggledEvent(ToggleButton.ToggledEvent e) {
				// The visual tab flag follows this button's new state. Untoggling the visual
				// button gives false, which shows the vibration layout.
				currentSettings.viewTabVis = e.newSet;
				btVibration.set(false); //turn off the other button
				
				// The two layouts use opposite visibility tests on the same flag, so exactly one
				// of them is visible after every toggle.
				findViewById(R.id.layoutVisual).setVisibility(currentSettings.viewTabVis ? View.VISIBLE : View.GONE);
				findViewById(R.id.layoutVibration).setVisibility(currentSettings.viewTabVis ? View.GONE : View.VISIBLE);
				
				//re-initialize GUI for Visual- or Vibration-Class
				activity.refreshVisualSpeedView();
			}
		});
		
		btVibration.addToggledEventListener(new ToggleButton.ToggledEventListener() {
			@Override
			public void handleToggledEvent(ToggleButton.ToggledEvent e) {
				// The mapping is inverted: switching the vibration button on means the visual tab
				// is off.
				currentSettings.viewTabVis = !e.newSet;
				btVisual.set(false); //turn off the other button
				
				findViewById(R.id.layoutVisual).setVisibility(currentSettings.viewTabVis ? View.VISIBLE : View.GONE);
				findViewById(R.id.layoutVibration).setVisibility(currentSettings.viewTabVis ? View.GONE : View.VISIBLE);
				
				//re-initialize GUI for Visual- or Vibration-Class
				activity.refreshVisualSpeedView();
			}
		});
		
		final VisualBeatView visualView = (VisualBeatView)findViewById(R.id.visualBeatView);
		visualView.init( activity.getVisBeatManager(), findViewById(R.id.layoutVisualVib), false, soundArranger);
		// Both beat views are registered as listeners, so each receives beat-start events whether
		// or not it is currently shown.
		beatStartsSignaler.addNewBeatStartsEventListener(visualView);
		visualView.addRequestFullSreenEventListener(new VisualBeatView.RequestFullSreenEventListener() {
			@Override
			public void handleRequestFullSreenEvent(
					VisualBeatView.RequestFullSreenEvent e) {
				// The frame is made visible and then raised above its siblings so that it covers
				// the rest of the screen.
				findViewById(R.id.flVisualBeatViewFullScreen).setVisibility(View.VISIBLE);
				findViewById(R.id.flVisualBeatViewFullScreen).bringToFront();
			}
		});
		
		final VisualBeatView fullscreen = (VisualBeatView)findViewById(R.id.visualBeatViewFullScreen);
		fullscreen.init( activity.getVisBeatManager(), findViewById(R.id.flVisualBeatViewFullScreen), true, soundArranger);
		final FrameLayout flFullsreen = (FrameLayout)findViewById(R.id.flVisualBeatViewFullScreen);
		// The full-screen frame starts hidden and only appears after the inline view requests it.
		flFullsreen.setVisibility(View.GONE);
		beatStartsSignaler.addNewBeatStartsEventListener(fullscreen);
		
		
		//VIS Tab
		UIHelper.setMediumTextSizeToRb(R.id.rbVisMode1);
		UIHelper.setMediumTextSizeToRb(R.id.rbVisMode2);
		((RadioGroup)findViewById(R.id.radioGroupVisual)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than rbVisMode1 selects mode 2. This includes -1, which
				// RadioGroup passes when its selection is cleared.
				if(checkedId == R.id.rbVisMode1){
					visBeatManager.setVisualMode(1);
				} else {
					visBeatManager.setVisualMode(2);
				}
			}
		});
		final CheckBox cbVisMarkFirst = (CheckBox)findViewById(R.id.cbVisMarkFirst);
		UIHelper.setMediumTextSizeToCheckbox(R.id.cbVisMarkFirst);
		cbVisMarkFirst.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				visBeatManager.setVisualMarkFirst(isChecked);
			}
		});
		final CheckBox cbVisShowBeatnr = (CheckBox)findViewById(R.id.cbVisShowBeatnr);
		UIHelper.setMediumTextSizeToCheckbox(R.id.cbVisShowBeatnr);
		cbVisShowBeatnr.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				visBeatManager.setVisualShowBeatNr(isChecked);
			}
		});
		final CheckBox cbVisShowBarnr = (CheckBox)findViewById(R.id.cbVisShowBarnr);
		UIHelper.setMediumTextSizeToCheckbox(R.id.cbVisShowBarnr);
		cbVisShowBarnr.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				visBeatManager.setVisualShowBarNr(isChecked);
			}
		});
		final CheckBox cbVisMuteOnSilence = (CheckBox)findViewById(R.id.cbVisMuteOnSilence);
		UIHelper.setMediumTextSizeToCheckbox(R.id.cbVisMuteOnSilence);
		cbVisMuteOnSilence.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				visBeatManager.setVisualMuteOnSilence(isChecked);
			}
		});
		
		//Vib Tab
		final CheckBox cbVibActivate = (CheckBox)findViewById(R.id.cbVibActivate);
		UIHelper.setMediumTextSizeToCheckbox(R.id.cbVibActivate);
		final CheckBox cbVibMuteOnSilence = (CheckBox)findViewById(R.id.cbVibMuteOnSilence);
		final HorizSlideWheel firstBeatWheel = (HorizSlideWheel)findViewById(R.id.vibWheelFirstBeatVibStrength);
		final HorizSlideWheel normalBeatWheel = (HorizSlideWheel)findViewById(R.id.vibWheelNormalBeatVibStrength);
		
		// The activate checkbox also enables or disables the dependent controls, so the mute
		// option and both strength wheels can only be used while vibration is active.
		cbVibActivate.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				vibManager.setVibActivate(isChecked);
				cbVibMuteOnSilence.setEnabled(isChecked);
				firstBeatWheel.setEnabled(isChecked);
				normalBeatWheel.setEnabled(isChecked);
			}
		});
		UIHelper.setMediumTextSizeToCheckbox(R.id.cbVibMuteOnSilence);
		// The stored value is applied before the listener is attached, so this initial setChecked
		// does not call setVibMuteOnSilence.
		cbVibMuteOnSilence.setChecked(vibManager.getVibMuteOnSilence());
		cbVibMuteOnSilence.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				vibManager.setVibMuteOnSilence(isChecked);
			}
		});
		
		// Both strength wheels use the VibManager minimum and maximum as their range. Each wheel
		// change is written straight to the matching strength setter.
		initWheel(R.id.vibWheelFirstBeatVibStrength, VibManager.MIN_VIB_STRENGTH, VibManager.MAX_VIB_STRENGTH, false, new HorizSlideWheel.ValueChangedEventListener() {
			@Override
			public void handleValueChangedEvent( HorizSlideWheel.ValueChangedEvent e) {
				vibManager.setVibFirstBeatStrength(e.value);
			}
		} );
		UIHelper.setMediumTextSizeToTextView(R.id.tvWheelFirstBeatVibStrength);
		
		initWheel(R.id.vibWheelNormalBeatVibStrength, VibManager.MIN_VIB_STRENGTH, VibManager.MAX_VIB_STRENGTH, false, new HorizSlideWheel.ValueChangedEventListener() {
			@Override
			public void handleValueChangedEvent( HorizSlideWheel.ValueChangedEvent e) {
				vibManager.setVibNormalBeatStrength(e.value);
			}
		} );
		UIHelper.setMediumTextSizeToTextView(R.id.tvWheelNormalBeatVibStrength);
	}

	@Override
	public void SetUiValues() {
		final CheckBox cbVisMarkFirst = (CheckBox)findViewById(R.id.cbVisMarkFirst);
		final CheckBox cbVisShowBeatnr = (CheckBox)findViewById(R.id.cbVisShowBeatnr);
		final CheckBox cbVisShowBarnr = (CheckBox)findViewById(R.id.cbVisShowBarnr);
		final CheckBox cbVisMuteOnSilence = (CheckBox)findViewById(R.id.cbVisMuteOnSilence);
		final CheckBox cbVibActivate = (CheckBox)findViewById(R.id.cbVibActivate);
		final CheckBox cbVibMuteOnSilence = (CheckBox)findViewById(R.id.cbVibMuteOnSilence);
		final HorizSlideWheel firstBeatWheel = (HorizSlideWheel)findViewById(R.id.vibWheelFirstBeatVibStrength);
		final HorizSlideWheel normalBeatWheel = (HorizSlideWheel)findViewById(R.id.vibWheelNormalBeatVibStrength);
		final RadioButton rbVisMode1 = (RadioButton)findViewById(R.id.rbVisMode1); 
		
		// Each radio button is checked only if the mode equals its number. A mode other than 1 or
		// 2 leaves both unchecked.
		rbVisMode1.setChecked( visBeatManager.getVisualMode() == 1 );
		((RadioButton)findViewById(R.id.rbVisMode2)).setChecked( visBeatManager.getVisualMode() == 2 );

		cbVisMarkFirst.setChecked( visBeatManager.getVisualMarkFirst() );
		cbVisShowBeatnr.setChecked( visBeatManager.getVisualShowBeatNr() );
		cbVisShowBarnr.setChecked( visBeatManager.getVisualShowBarNr() );
		cbVisMuteOnSilence.setChecked( visBeatManager.getVisualMuteOnSilence() );
		cbVibMuteOnSilence.setChecked( vibManager.getVibMuteOnSilence() );
		
		// The same active flag drives the checkbox and the enabled state of the dependent
		// controls, matching what the activate listener does on a user change.
		boolean vibActive = vibManager.getVibActive();
		cbVibActivate.setChecked(vibActive);
		cbVibMuteOnSilence.setEnabled(vibActive);
		firstBeatWheel.setEnabled(vibActive);
		normalBeatWheel.setEnabled(vibActive);

		firstBeatWheel.setValue( vibManager.getVibFirstBeatStrength());
		normalBeatWheel.setValue( vibManager.getVibNormalBeatStrength());
		
		((ToggleButton)findViewById(R.id.btVisual)).set(currentSettings.viewTabVis);
		((ToggleButton)findViewById(R.id.btVibration)).set(!currentSettings.viewTabVis);
		// The layout visibility is restored from the stored tab flag with the same rule the toggle
		// listeners use.
		findViewById(R.id.layoutVisual).setVisibility(currentSettings.viewTabVis ? View.VISIBLE : View.GONE);
		findViewById(R.id.layoutVibration).setVisibility(currentSettings.viewTabVis ? View.GONE : View.VISIBLE);
	}
}
