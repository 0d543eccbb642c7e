package mh.knoedelbart.metronomerous.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.DataFormatException;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.VibManager;
import mh.knoedelbart.metronomerous.VisBeatManager;
import mh.knoedelbart.metronomerous.lists.ListBase;
import mh.knoedelbart.metronomerous.lists.ListEntryBase;
import mh.knoedelbart.metronomerous.lists.arrangement.Arrangement;
import mh.knoedelbart.metronomerous.lists.arrangement.ArrangementEditor;
import mh.knoedelbart.metronomerous.lists.arrangement.ArrangementList;
import mh.knoedelbart.metronomerous.lists.arrangement.ArrangementPlayManager;
import mh.knoedelbart.metronomerous.lists.arrangement.ArrangementProgressView;
import mh.knoedelbart.metronomerous.lists.arrangement.ListEntryArrangement;
import mh.knoedelbart.metronomerous.lists.beatlist.Beat;
import mh.knoedelbart.metronomerous.lists.beatlist.BeatList;
import mh.knoedelbart.metronomerous.playback.FillTrackService;
import mh.knoedelbart.metronomerous.playback.NewBeatStartsSignaler;
import mh.knoedelbart.metronomerous.settings.ApplicationSettingsV3;
import mh.knoedelbart.metronomerous.settings.SettingsManager;
import mh.knoedelbart.metronomerous.sound.SoundArranger;
import mh.knoedelbart.metronomerous.sound.utils.VolMapUtils;
import mh.knoedelbart.metronomerous.uiwireup.UiWireupBase;
import mh.knoedelbart.metronomerous.uiwireup.UiWireupBeat;
import mh.knoedelbart.metronomerous.uiwireup.UiWireupSettings;
import mh.knoedelbart.metronomerous.uiwireup.UiWireupSilence;
import mh.knoedelbart.metronomerous.uiwireup.UiWireupSound;
import mh.knoedelbart.metronomerous.uiwireup.UiWireupSpeed;
import mh.knoedelbart.metronomerous.uiwireup.UiWireupVisVib;
import mh.knoedelbart.metronomerous.util.UIHelper;
import mh.knoedelbart.metronomerous.views.mainmenu.MainMenuButton;
import mh.knoedelbart.metronomerous.views.mainmenu.PlayButton;

/**
 * Wires up the main activity's always-present views and inflates the sublayouts from their stubs
 * lazily, the first time each is shown.
 */
public class ActivityUiHandling extends UiWireupBase {

	
	//////////////////////// static members ////////////////////////////////////////////////////////
	
	// a table that maps layouts to their stubs
	private static HashMap<Integer,Integer> mapSubLayoutToStub;
	
	static {
		// Only the layouts in this map start as ViewStubs; the lists and arrangement edit layouts
		// are always part of the hierarchy.
		mapSubLayoutToStub = new HashMap<>();
		mapSubLayoutToStub.put(R.id.layoutBeat, R.id.stub_layoutBeat);
		mapSubLayoutToStub.put(R.id.layoutVisualVib, R.id.stub_layoutVisualVib);
		mapSubLayoutToStub.put(R.id.layoutSilence, R.id.stub_layoutSilence);
		mapSubLayoutToStub.put(R.id.layoutSpeed, R.id.stub_layoutSpeed);
		mapSubLayoutToStub.put(R.id.layoutSound, R.id.stub_layoutSound);
		mapSubLayoutToStub.put(R.id.layoutSettings, R.id.stub_layoutSettings);
		mapSubLayoutToStub.put(R.id.layoutDonate, R.id.stub_layoutDonate);
		mapSubLayoutToStub.put(R.id.layoutHelp, R.id.stub_layoutHelp);
	}
	
	
	/////////////////////////// fields /////////////////////////////////////////////////////////////

	// get global values for performance reasons
	float screenFactor = MetronomiconActivity.screenFactor;
	/**
	 * Both are read once, when this object is created.
	 */
	boolean landscape = MetronomiconActivity.landscape;

	
	//
	// singletons
	//
	
	// references to all rather global / singleton objects within the app
	private final VisBeatManager visBeatManager;
	private final VibManager vibManager;
	private final SoundArranger soundArranger;
	private final ArrangementPlayManager arrangementPlayManager;
	private final SettingsManager setMng;
	private final ApplicationSettingsV3 currentSettings;
	
	private final ArrangementEditor arrangementEditor;
	private final NewBeatStartsSignaler beatStartsSignaler;
	// local reference to which sublayouts are inflated atm
	private ArrayList<Integer> currentlyInflatedSubLayouts;
	private final BeatList beatList;
	private final ArrangementList arrangementList;
	
	
	
	/**
	 * When false, the next calibration dialog dismiss only resets it to true and skips the delay
	 * readout and restore.
	 */
	boolean stopPlaybackOnNextDialogDismiss = true;

	
	
	//////////////////////// methods ///////////////////////////////////////////////////////////////
	
	//
	// constructors
	//
	
	public ActivityUiHandling(MetronomiconActivity act) {
		
		super(act);

		this.visBeatManager = act.getVisBeatManager();
		this.vibManager = act.getVibManager();
		this.soundArranger = act.getSoundArranger();
		this.arrangementPlayManager = act.getArrangementPlayManager();
		this.currentSettings = act.getCurrentSettings();
		this.setMng = act.getSettingsManager();
		this.currentlyInflatedSubLayouts = act.getInflatedSubLayoutIds();
		this.beatList = act.getBeatList();
		this.arrangementList = act.getArrangementList();
		this.arrangementEditor = act.getArrangementEditor();
		this.beatStartsSignaler = act.getNewBeatStartsSignaler(); 
		
	}

	
	
	@Override
	public View findViewById(int id) {
		return this.activity.findViewById(id);
	}
	
	@Override
	public Resources getResources() {
		return this.activity.getResources();
	}
	
	@Override
	public Context getContext() {
		return this.activity;
	}
	
	@Override
	public void WireUp() {

		//
		// wire up non-inflated views
		//
		
	    
		// init the tempo indicator
		final TempoIndicator tempoIndicator = ((TempoIndicator)this.findViewById(R.id.tempoIndicator));
		tempoIndicator.init(imageProvider);
		
	    // wire up the main page button to open the selected help page
	    MainPageImageButton btnMp = ((MainPageImageButton)findViewById(R.id.btMainPage));
	    btnMp.addHelpPageSelectedEventListener(
	    	(event) -> {
	    		// An empty help page name is ignored; otherwise the help layout is toggled and the
	    		// page loaded below the help base URL.
	    		if (!event.helpPage.isEmpty()) {
	    	    	// Toggling inflates the help layout if needed, so webViewHelp exists on the
	    	    	// next line.
	    	    	activity.toggleSubLayout(R.id.layoutHelp, -1, R.id.btHelp);
	    	    	final WebView wv = (WebView)findViewById(R.id.webViewHelp);
	    	    	wv.loadUrl(this.getResources().getString(R.string.helpurl) + event.helpPage);
	    		}
	    	});
	    
	    // wire up the direct tap button 
	    final TempoTapButton btDirectTap = ((TempoTapButton)findViewById(R.id.btTapDirect));
	    // The tap button accepts 5 to 600 bpm, the same range as the bpm wheel.
	    btDirectTap.init(5, 600, imageProvider);
	    btDirectTap.addNewTempoEventListener(
	    	(event) -> {
	    		beatManager.setBPM(event.bpm);
	    		// View updates are posted to the tempo indicator's queue, so they run on the UI
	    		// thread.
	    		tempoIndicator.post(
    		    	() -> {
		    			HorizSlideWheel wheel = ((HorizSlideWheel)findViewById(R.id.bpmWheel));
		    			wheel.setValue(event.bpm);
		    			tempoIndicator.redraw(event.bpm);
		    			refreshVisualSpeedView();
    		    	}
    		    );
	    	});
	   
	    // wiring up the tap start button 
	    final StandardButton btTapStart = ((StandardButton)findViewById(R.id.btTapStart));
	    // In landscape the image is fitted to the height on the left, with a smaller margin factor
	    // than in portrait.
	    if (landscape) {
		    
	    	btTapStart.setImageCenterMode(StandardButton.CenterImageMode.FitHeightLeft);
		    btTapStart.setBitmap(R.drawable.tap_start, imageProvider, (int)(MetronomiconActivity.screenFactor * 2f));
	    	
	    } else {
	    	
		    btTapStart.setBitmap(R.drawable.tap_start, imageProvider, (int)(MetronomiconActivity.screenFactor * 5f));
	    	
	    }
	    
	    btTapStart.setBackgroundColor(Color.TRANSPARENT);
	    
	    // open a dialog with a tap button that sets the bpm
		btTapStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// get a reference of the resources and of the context
				Resources r = getResources();
				final Context context = btTapStart.getContext();
				
				// create a normal dialog with an embedded tapper button
				final LinearLayout llPopup = new LinearLayout(context);
				llPopup.setOrientation(LinearLayout.VERTICAL);
				UIHelper.setDefaultPadding(llPopup);

				AlertDialog.Builder popupBuilder = new AlertDialog.Builder(context);
				popupBuilder.setView(llPopup);
								
				TextView tvTapCaption = new TextView(context);
				llPopup.addView(tvTapCaption);
				tvTapCaption.setText(r.getString(R.string.tempoTapCaption));
				tvTapCaption.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
				tvTapCaption.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
				
				UIHelper.setViewMarginLayoutAware(tvTapCaption, 5, 1, 5, 15);

				// create a label that will be filled with the latest tap bpm
				final TextView tvBpmDisplay = new TextView(context);
				llPopup.addView(tvBpmDisplay);

				// init the display with a dash (will be replaced with value if user has tapped) 
				tvBpmDisplay.setText("-");
				tvBpmDisplay.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
				tvBpmDisplay.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
				UIHelper.setViewMarginLayoutAware(tvBpmDisplay, 5, 10, 5, 10);

				// create the button, init and place it in the dialog
				final TempoTapButton tapButton = new TempoTapButton(context, null);
				tapButton.init(5, 600, imageProvider);
				tapButton.addNewTempoEventListener(
					(event) -> {
					
						// set the bpm
						beatManager.setBPM(event.bpm);
			
						// update the ui
						tempoIndicator.post(
				    		    	() -> {
		    		    			// bpmWheel is not a member of this class, so search for it directly
		    		    			((HorizSlideWheel)findViewById(R.id.bpmWheel)).setValue(event.bpm);
		    		    			tempoIndicator.redraw(event.bpm);
		    		    			refreshVisualSpeedView();
		    		    			
		    		    			// set the display to the click result bpm
		    		    			tvBpmDisplay.setText(event.bpm + " BPM");
		   		    	    	}
		   		    	    );
				    		});

				llPopup.addView(tapButton);
				UIHelper.setViewHeightWidthWeight(tapButton, (int)(MetronomiconActivity.screenFactor * 120f), UIHelper.NO_CHANGE, UIHelper.NO_CHANGE);
				UIHelper.setViewMarginLayoutAware(tapButton, 1, 5, 1, 5);

				// show the popup 
				UIHelper.ShowOkDialog(0, llPopup, R.string.dialogButtonClose, context, null);
	
			}
		});
		
		// create reference to bpm sticky button
		final StandardButton btBpmSticky = ((StandardButton)this.findViewById(R.id.btBpmSticky));

		// set transparent bg and init images for enabled and disabled state

		btBpmSticky.setBackgroundColor(Color.TRANSPARENT);
		btBpmSticky.setBitmap(R.drawable.bpmsticky_off, imageProvider);
		btBpmSticky.setVisibility(View.GONE);
		
		btBpmSticky.setOnClickListener(
				new View.OnClickListener() {
					
					public void onClick(View v) {
						
						// Each press flips stickiness in the activity and in the beat manager, and
						// the image follows the new state.
						boolean isSticky = activity.getBpmWheelIsSticky(); 

						isSticky = !isSticky;
						
						activity.setBpmWheelIsSticky(isSticky);
						beatManager.setKeepBpmSticky(isSticky);
	
						// update ui
						if (isSticky)
							btBpmSticky.setBitmap(R.drawable.bpmsticky_on, imageProvider);
						else
							btBpmSticky.setBitmap(R.drawable.bpmsticky_off, imageProvider);
					}
			});

		// configure decr bpm button 
		StandardButton btDecr = ((StandardButton)this.findViewById(R.id.btDecrBpm));
		btDecr.setBackgroundColor(Color.TRANSPARENT);
		btDecr.setBitmap(R.drawable.bpmdecr, imageProvider, (int)(MetronomiconActivity.screenFactor*15f));
		btDecr.setMarginLayoutAware(0, 0, 0, 0);
		btDecr.setOnClickListener(
			(view) -> {
					
				// decrease bpm w/ border check
				beatManager.decrBPMWithBorderCheck(currentSettings.manualTempoDecrIncrMode, currentSettings.manualTempoDecrInrcBpmStepSize, currentSettings.manualTempoDecrInrcPercentStepSize);
					
				// update bpmwheel and tempo indicator ui
				((HorizSlideWheel)findViewById(R.id.bpmWheel)).setValue(beatManager.getBPM());
				((TempoIndicator)findViewById(R.id.tempoIndicator)).redraw(beatManager.getBPM());
									
				// update lists
				beatList.updateBeatManagerSettings(beatManager.getSettings());
					
				// update visual speed view
				refreshVisualSpeedView();
					
			});

		// configure incr bpm button 
		StandardButton btIncr = ((StandardButton)this.findViewById(R.id.btIncrBpm));
		btIncr.setBackgroundColor(Color.TRANSPARENT);
		btIncr.setBitmap(R.drawable.bpmincr, imageProvider, (int)(MetronomiconActivity.screenFactor*15f));
		btIncr.setMarginLayoutAware(0, 0, 20, 0);
		btIncr.setOnClickListener(
			(view) -> {
					
				// increase bpm w/ border check
				beatManager.incrBPMWithBorderCheck(currentSettings.manualTempoDecrIncrMode, currentSettings.manualTempoDecrInrcBpmStepSize, currentSettings.manualTempoDecrInrcPercentStepSize);
					
				// update bpmwheel and tempo indicator ui
				((HorizSlideWheel)findViewById(R.id.bpmWheel)).setValue(beatManager.getBPM());
				((TempoIndicator)findViewById(R.id.tempoIndicator)).redraw(beatManager.getBPM());
					
				// update lists
				beatList.updateBeatManagerSettings(beatManager.getSettings());

				// update visual speed view
				refreshVisualSpeedView();
					
			});
		

		// configure bpm wheel for bpm changes
		this.initWheel(R.id.bpmWheel, 5, 600, true, new HorizSlideWheel.ValueChangedEventListener() {
			
			public void handleValueChangedEvent(HorizSlideWheel.ValueChangedEvent e) {
					
				// update tempo indicator
				tempoIndicator.redraw(e.value); 
					
				// While the wheel is rolling, only multiples of five reach the beat manager. For
				// example, 123 is skipped and 125 is applied. The final non-rolling value is
				// always applied.
				if (!e.rolling || e.value % 5 == 0) {
						
					// while rolling, only values that are multiples of five are applied
					beatManager.setBPM(e.value);
						
					// update the beat list
					beatList.updateBeatManagerSettings(beatManager.getSettings());
						
				}
					
				// update visual speed view
				refreshVisualSpeedView();

			} // handle value changed event
		});

		// set slider colors and init tempoindicator to work with the wheel
		((HorizSlideWheel)this.findViewById(R.id.bpmWheel)).setEnabledForegroundColor(R.color.bpmWheelForeground);
		tempoIndicator.setWheel(((HorizSlideWheel)this.findViewById(R.id.bpmWheel)));

		// listener that pushes changed volumes to the arranger and the list
		new VolChanger.VolumeChangedEventListener() {
			
			public void handleVolumeChangedEvent(VolChanger.VolumeChangedEvent e) {
				
				// persist the new volumes within the arranger
				soundArranger.setVol(e.element, e.vol);
								
				// persist the new volumes as well in the list
				beatList.updateSoundArrangerSettings(soundArranger);
				
			}
		};

		
		// callable for deselecting list entries
		final Callable deselectListsCallable = new Callable<Void>() {
			
		    public Void call() throws Exception {
		    	arrangementList.deselect();
		    	return null;
		    }
		    
		};

		//
		// wire up main menu buttons
		//
		
		((MainMenuButton)this.findViewById(R.id.btSidebarBeat)).init(R.drawable.symbol_beat, imageProvider, deselectListsCallable);
		((MainMenuButton)this.findViewById(R.id.btSidebarVisualVib)).init(R.drawable.symbol_visvib, imageProvider, deselectListsCallable);
		((MainMenuButton)this.findViewById(R.id.btSidebarSound)).init(R.drawable.symbol_sound, imageProvider, deselectListsCallable);
		((MainMenuButton)this.findViewById(R.id.btSidebarAccel)).init(R.drawable.symbol_speed, imageProvider, deselectListsCallable);
		((MainMenuButton)this.findViewById(R.id.btSidebarSilence)).init(R.drawable.symbol_silence, imageProvider, deselectListsCallable);
		((MainMenuButton)this.findViewById(R.id.btSidebarLists)).init(R.drawable.symbol_lists, imageProvider, deselectListsCallable);

		
		// enable or disable buttons depending on arrangement mode
		this.setButtonsEnabledForArrangementMode(activity.getArrangementMode());
	    
		//
		// wire up start/stop button
		//
		
	    ((PlayButton)this.findViewById(R.id.btStartStop)).init(imageProvider);
		// The start/stop button is set to the current playback state, since wire-up can happen
		// while playing.
		activity.setStartStopButton(activity.getIsPlaying());
		
		
		((VisualSpeedView)this.findViewById(R.id.visualSpeedView)).init(this.beatManager);
		
	    
		//
		// configure lists toggle buttons
		//

		final ToggleButton btBeatListsBeat = ((ToggleButton)this.findViewById(R.id.btLists_Beats));
		final ToggleButton btBeatListsArrangement = ((ToggleButton)this.findViewById(R.id.btLists_Arrangement));

		// do not use and set a single toggle button with two images and a label but use two toggle buttons alternating their on/off states
		// => this way on and off visuals are totally customizable
		btBeatListsBeat.init(0, 0, !currentSettings.viewTabArrangements, imageProvider, deselectListsCallable);
		btBeatListsArrangement.init(0, 0, currentSettings.viewTabArrangements, imageProvider);

		// configure the two toggle buttons and tab views for alternate behaviour
		// set initial visibility of lists objects and toggleButton objects
		if (currentSettings.viewTabArrangements) {
			beatList.setVisibility(View.GONE);
			arrangementList.setVisibility(View.VISIBLE);
		} else {
			beatList.setVisibility(View.VISIBLE);
			arrangementList.setVisibility(View.GONE);
		}
		
		// wire up the beat list toggle button
		btBeatListsBeat.addToggledEventListener(
			new ToggleButton.ToggledEventListener() {
				
				public void handleToggledEvent(
						ToggleButton.ToggledEvent event) {
					
					// Turning one tab on turns the other off, so exactly one list is shown.
					btBeatListsArrangement.set(false);
					beatList.setVisibility(View.VISIBLE);
					arrangementList.setVisibility(View.GONE);
					arrangementList.hideMoveButtons();

					// remember user choice
					currentSettings.viewTabArrangements = false;
					
				}
			});

		// wire up the arrangement list toggle button
		btBeatListsArrangement.addToggledEventListener(
			new ToggleButton.ToggledEventListener() {
				
				public void handleToggledEvent(
						ToggleButton.ToggledEvent event) {
					
					btBeatListsBeat.set(false);
					beatList.setVisibility(View.GONE);
					beatList.hideMoveButtons();
					arrangementList.setVisibility(View.VISIBLE);
					
	    			// remember user choice
	    			currentSettings.viewTabArrangements = true;
					
				}
			});

		

		//
		// init beat list 
		//
		
		beatList.init(activity, imageProvider);
		
		beatList.addListSelectionChangedEventListener(beatManager);

		// update soundarrangers settings when ever the list selection has changed
		beatList.addListSelectionChangedEventListener(soundArranger);
		
		// handle list selection changed for ui things
		beatList.addListSelectionChangedEventListener((event) -> {
			// Selecting a beat (not a folder) clears the arrangement selection, so arrangement
			// mode and a beat entry are never selected together.
			if (event.entryIsSelected && !event.isFolder) {
				arrangementList.deselect();
			}

			activity.setMainMenuListInfo();
		});

		beatList.addListSelectionIsEditableChangedEventListener(
				(event) -> {
						activity.setMainMenuListInfo();
				});

		beatList.addSettingsChangedEventListener(activity);
		

		// set correct enabled state for sound change things
		refreshSoundChangeViews(soundArranger.editableSoundMapSelected());

		
		//
		// configure arrangement list
		//
		
		arrangementList.init(activity, activity.getEffectiveDelayVis(), imageProvider);
		
		// register for arrangement selection right here:
		// if an arrangement is being selected, the arrangement mode should be started
		arrangementList.addListSelectionChangedEventListener(
			new ListBase.ListSelectionChangedEventListener() {

				public void handleListSelectionChangedEvent(ListBase.ListSelectionChangedEvent event) {
					
					// A null element or any entry that is not an arrangement (for example a
					// folder) ends arrangement mode.
					if (event.element == null || !(event.element instanceof ListEntryArrangement)) {
						
						// no arrangement list entry selected => deselected
						activity.stopArrangementMode();
						
					} else {
						
						// arrangement selected!
						
						// stash the selected arrangement |> note that at this point arrangementList.selectedEntry() may still return the previously selected arrangement. this is why we need to "stash" event.entry
						Arrangement a = ((ListEntryArrangement)event.element).getArrangement();
						
						// deselect any accidently selected beat list entry
						beatList.deselect();
						
						// remember if playback is running
						boolean pbRunning = activity.getIsPlaying();

						// stop playback
						if (pbRunning)
							activity.stopPlaying();
						
						// start arrangement mode
						activity.startArrangementMode(a);

						// start playing if it was running before
						// ensure that the arrangement to play is being set on arrangementPlayManager before starting playback
						if (pbRunning && arrangementPlayManager.setArrangementToPlay(a))
							activity.startPlaying();
						
					}
					
					activity.setMainMenuListInfo();
				}
			});
		
		
		
		//
		// wire-up arrangement mode ui
		//
		
		ArrangementProgressView apv = arrangementList.getArrangementProgressView();

		FillTrackService fs;
		fs = this.activity.getFillTrackService();
		// An arrangement progress view from an earlier wire-up can still be reached through the
		// fill track service's list. Unregister it so only the current view receives beat-start
		// events.
		if (fs != null && fs.getArrangementList() != null) {

			// detach the previously assigned apv from beat start notifications
			
			ArrangementProgressView oldApv = fs.getArrangementList().getArrangementProgressView();
			
			beatStartsSignaler.removeNewBeatStartsEventListener(oldApv);
		}

		// The current progress view must be registered every time, because the old one was removed
		// above.
		beatStartsSignaler.addNewBeatStartsEventListener(apv);
		
		// let apv update beatmanager when its selected start position changes
		apv.addNewStartPositionListener(beatManager.getArrangementPlayManager());
				
		
		//
		// init arrangement editor view
		//
		
		arrangementEditor.init(this.activity, imageProvider, beatList, arrangementList, (HorizSlideWheel)findViewById(R.id.bpmWheel));
		// Start positions set in the editor go both to the play manager and to the progress view,
		// so the two stay in step.
		arrangementEditor.addNewStartPositionListener(beatManager.getArrangementPlayManager());
		arrangementEditor.addNewStartPositionListener(apv);
		

		// One random value from 0 to 9 picks both the banner color and the info button image, so
		// they always change as a pair. The values 3-9 select the default, 7 out of 10 cases.
		final int ad = new Random().nextInt(10);
		
		if (activity.getIsPaidVersion()) {
			
			findViewById(R.id.layoutFreeBanner).setVisibility(View.GONE);
			
		} else {
			
			UIHelper.setTinyTextSizeToTextView(R.id.tvFreeBanner);
			
			// randomly change text color
			TextView tveBottomLineDebug = ((TextView)findViewById(R.id.tvFreeBanner));
			int cid;
			switch (ad) { // values from 0 to 9 will be generated, so any value higher than 2 means the default color
			case 0:
				cid = R.color.MainPage_FreeBanner_Foreground2;
				break;
			case 1:
				cid = R.color.MainPage_FreeBanner_Foreground3;
				break;
			case 2:
				cid = R.color.MainPage_FreeBanner_Foreground4;
				break;
			default:
				cid = R.color.MainPage_FreeBanner_Foreground1;
				break;
			}
			tveBottomLineDebug.setTextColor(getResources().getColor(cid));
		}
		
		// randomly change info button image
		ImageView btInfo = (ImageView)this.findViewById(R.id.btInfo);
		final int id;
		switch (ad) { // values from 0 to 9 will be generated, so any value higher than 2 means the default image
		case 0:
			id = R.drawable.donate2;
			break;
		case 1:
			id = R.drawable.donate3;
			break;
		case 2:
			id = R.drawable.donate4;
			break;
		default:
			id = R.drawable.donate1;
			break;
		}
		btInfo.setImageDrawable(getResources().getDrawable(id));

	}

	@Override
	public void SetUiValues() {

		refreshAccVolVisible();
		
    	TempoIndicator tempoT = (TempoIndicator)this.findViewById(R.id.tempoIndicator);
		// Both the target and the current tempo start at the beat manager's bpm.
		tempoT.tempo = this.beatManager.getBPM();
		tempoT.currentTempo = this.beatManager.getBPM();

		// set bpm value
		((HorizSlideWheel)this.findViewById(R.id.bpmWheel)).setValue(this.beatManager.getBPM());
		
	}

	
	/**
	 * This method sets stored beat and arrangement settings to the shared lists
	 */
	public void setSettingsToLists() {
		
		// beat list
		ListBase.ListSettingsV3 blstSettings = (ListBase.ListSettingsV3)setMng.getSettingFromXml(SettingsManager.SettingsKeyV3.beatListSettings, ListBase.ListSettingsV3.class);
		// When nothing is stored, null is still passed to the list.
		if (blstSettings != null)
			blstSettings.initListEntriesFromXml(setMng, SettingsManager.SettingsKeyV3.beatListSettings, Beat.class);
		beatList.setSettings(blstSettings);
		
		// arrangement list		
		ListBase.ListSettingsV3 arlstSettings = (ListBase.ListSettingsV3)setMng.getSettingFromXml(SettingsManager.SettingsKeyV3.arrListSettings, ListBase.ListSettingsV3.class);
		if (arlstSettings != null)
			arlstSettings.initListEntriesFromXml(setMng, SettingsManager.SettingsKeyV3.arrListSettings, Arrangement.class);
		arrangementList.setSettings(arlstSettings);
		
		// if an arrangement entry (no folder) is selected, set basic mode to arrangement mode
		if (arrangementList.getSelectedEntry() != null && !arrangementList.selectedEntryIsFolder()) {

			activity.setArrangementMode(true);
			this.setButtonsEnabledForArrangementMode(activity.getArrangementMode());
			
			// let the arrangement progress view respect the user setting for its expanded state
			arrangementList.getArrangementProgressView().setPreviewMode(!currentSettings.viewArrangementProgressViewExpanded);
			
		    // refresh visual speed
	    	this.refreshVisualSpeedView();
		}

	}

	public void restoreLastUiState() {
		
		// A non-zero id means a sublayout was open, so the main layout is hidden before the switch
		// below shows the sublayout.
		if (currentSettings.visibleSubViewId != 0) {
			
			this.findViewById(R.id.mainLayout).setVisibility(View.GONE);
			this.findViewById(R.id.subLayout).setVisibility(View.VISIBLE);
			
		}
		
    	switch (currentSettings.visibleSubViewId) {
    	
    	
    		// beat
    		case 1:
    			
    			this.inflateAndActivateSubLayout(R.id.layoutBeat, R.id.btSidebarBeat, -1);
    			
    			break;
    			
    		// silence
    		case 2:
    			
    			this.inflateAndActivateSubLayout(R.id.layoutSilence, R.id.btSidebarSilence, -1);
    			
    			break;
    			
    		// speed
    		case 3:
    			
    			this.inflateAndActivateSubLayout(R.id.layoutSpeed, R.id.btSidebarAccel, -1);
    			
    			break;
    			
    		// sound
    		case 4:
    			
    			this.inflateAndActivateSubLayout(R.id.layoutSound, R.id.btSidebarSound, -1);
    			
    			break;
    			
    		// visual/vibration
    		case 5:
    			
    			this.inflateAndActivateSubLayout(R.id.layoutVisualVib, R.id.btSidebarVisualVib, -1);
    			
    			break;
    			
    		// lists (beat lists stored)
    		case 6:
    			
    			// Ids 6, 7 and 8 all reopen the lists layout.
    			this.inflateAndActivateSubLayout(R.id.layoutLists, R.id.btSidebarLists, -1);
    			
    			break;
    			
    		// lists (arrangement lists stored)
    		case 7:
    			
    			this.inflateAndActivateSubLayout(R.id.layoutLists, R.id.btSidebarLists, -1);
    			
    			break;
    			
    		// arrangement edit
    		case 8:
    			
    			this.inflateAndActivateSubLayout(R.id.layoutLists, R.id.btSidebarLists, -1);
    			
    			break;
    			
    		// help
    		case 9:
    			
    			this.inflateAndActivateSubLayout(R.id.layoutHelp, -1, R.id.btHelp);
    			
    			break;
    			
    		// settings
    		case 10:
    			
    			this.inflateAndActivateSubLayout(R.id.layoutSettings, -1, R.id.btSettings);
    			
    			break;
    			
    		// donate
    		case 11:
    			
    			this.inflateAndActivateSubLayout(R.id.layoutDonate, -1, R.id.btInfo);
    			
    			break;
    			
    		default:
    			
     			break;
 	
    	}		
	}
	
	
	/**
	 * Calibrates the sound, visual and vibration delays in a chain of three dialogs. Playback,
	 * volumes, vis/vib and beat settings are stashed first and replaced by a plain test setup. The
	 * dismiss listener writes the chosen delays and puts every stashed value and list selection
	 * back. Any value changed here must also be saved above and restored in onDismiss.
	 */
	public void btCalcDelaySound_ClickImpl() {
		
		// stop playback if running
		activity.stopPlaying();

		// remember current settings
		boolean oldStartPlaybackOnBeat = currentSettings.startPlaybackOnBeat;
		boolean oldStartPlaybackOnBeatSkipFirstBeats = currentSettings.startPlaybackOnBeatSkipFirstBeats;
		final int oldCountInBars = currentSettings.countInBars;
		final int oldVisMode = visBeatManager.getVisualMode();
		final boolean oldVisualMarkFirst = visBeatManager.getVisualMarkFirst();
		final boolean oldtVisualShowBarNr = visBeatManager.getVisualShowBarNr();
		final boolean oldVisualShowBeatNr = visBeatManager.getVisualShowBeatNr();
		final boolean oldVibActive = vibManager.getVibActive();
		final int oldVibFirstBeatStrength = vibManager.getVibFirstBeatStrength();
		final int oldVibNormalBeatStrength = vibManager.getVibNormalBeatStrength();
		final int oldBpm = beatManager.getBPM();
		final int oldBpb = beatManager.getBeatsPerBar();
		final int oldSil2 = beatManager.getSil2();
		final boolean oldSpeedActivate = beatManager.getSpeedActivate();
		final HashMap<String,Integer> oldBeatVolMap = new HashMap<>();
		for (String vid : VolMapUtils.getBeatVolStrings())
			oldBeatVolMap.put(vid, soundArranger.getVol(vid));
		final HashMap<String,Integer> oldAccVolMap = new HashMap<>();
		// Only beat 0's accent ids are stashed and later restored.
		for (String vid : VolMapUtils.getAccVolStringsForBeat(0)) // all accents use the same volume values 
			oldAccVolMap.put(vid, soundArranger.getVol(vid));
		
		// stash currently selected beat and arrangement
		final ListEntryBase oldSelectedBeat = beatList.getSelectedEntry();
		final ListEntryBase oldSelectedArrangement = arrangementList.getSelectedEntry();
		
		// change vis, vib and beat manager to calc visual delay
		currentSettings.startPlaybackOnBeat = false;
		currentSettings.startPlaybackOnBeatSkipFirstBeats = false;
		vibManager.setVibActivate(false);
		// The test setup is 80 bpm, one beat per bar, no count-in, no silence and no speed change,
		// so every beat sounds alike.
		int bpm = 80; // some comfortable tempo
		beatManager.setBPM(bpm);
		beatManager.setBeatsPerBar(1);
		beatManager.setCountInBars(0);
		beatManager.setSil2(0);
		beatManager.setSpeedActivate(false);

		// change sounds to only simple claves
		for (String bvid : oldBeatVolMap.keySet())
			soundArranger.setVol(bvid, 0);
		// Of all beat and accent volumes, only "v4" stays audible, at volume 2.
		soundArranger.setVol("v4", 2);
		for (String avid : oldAccVolMap.keySet())
			soundArranger.setVol(avid, 0);

		// manually deselect any selected list entry (as any ui changes in dialog could confuse the user)
		beatList.deselect();
		arrangementList.deselect();
		
		// when the dialog chain is closed, read the delays and restore the changed settings
		final DialogInterface.OnDismissListener dialogDismissListener = new DialogInterface.OnDismissListener() {
			
			public void onDismiss(DialogInterface dialog) {
				
				// Dismissing any dialog of the calibration chain ends up here. An OK click that
				// opens the next step clears the flag first, so that dismiss only sets the flag
				// back to true and keeps the test setup running. Only a dismiss with the flag
				// still true reads the delays and restores the saved state. That happens after a
				// cancel at any step or after OK on the last (vibration) step.
				if (!stopPlaybackOnNextDialogDismiss) {
					
					// if false, reset flag to true
					stopPlaybackOnNextDialogDismiss = true;
					
					// and do not do dialog dismiss stuff

				} else {

					// read new values
			    	currentSettings.delayVis = ((HorizSlideWheel)findViewById(R.id.wheelDelayVis)).getValue() * 10;
			    	currentSettings.delayVib = ((HorizSlideWheel)findViewById(R.id.wheelDelayVib)).getValue() * 10;
			    	activity.setEffectiveDelays();
			    		
					// stop playback
					activity.stopPlaying();
					
					// restore changed settings
					currentSettings.startPlaybackOnBeat = oldStartPlaybackOnBeat;
					currentSettings.startPlaybackOnBeatSkipFirstBeats = oldStartPlaybackOnBeatSkipFirstBeats;
					currentSettings.countInBars = oldCountInBars;
					visBeatManager.setVisualMode(oldVisMode);
					visBeatManager.setVisualMarkFirst(oldVisualMarkFirst);
					visBeatManager.setVisualShowBarNr(oldtVisualShowBarNr);
					visBeatManager.setVisualShowBeatNr(oldVisualShowBeatNr);
					vibManager.setVibActivate(oldVibActive);
					vibManager.setVibFirstBeatStrength(oldVibFirstBeatStrength);
					vibManager.setVibNormalBeatStrength(oldVibNormalBeatStrength);
					beatManager.setBPM(oldBpm);
					beatManager.setBeatsPerBar(oldBpb);
					// The count-in is restored both in the settings object and in the beat
					// manager, because the test setup changed both.
					beatManager.setCountInBars(oldCountInBars);
					beatManager.setSil2(oldSil2);
					beatManager.setSpeedActivate(oldSpeedActivate);
					for (String bvid : oldBeatVolMap.keySet())
						soundArranger.setVol(bvid, oldBeatVolMap.get(bvid));
					for (String avid : oldAccVolMap.keySet())
						soundArranger.setVol(avid, oldAccVolMap.get(avid));

					// restore the selected beat and arrangement
					if (oldSelectedBeat != null)
						beatList.select(false, oldSelectedBeat);
					if (oldSelectedArrangement != null)
						arrangementList.select(false, oldSelectedArrangement);
					
				}
			}
		};

		final Context context = this.activity;
		
		LinearLayout pLayout;

		pLayout = new LinearLayout(context);
		pLayout.setOrientation(LinearLayout.VERTICAL);
		
		TextView tvMsg = UIHelper.AddTextViewToDialog(pLayout, R.string.settingsDelaySoundDialogMsg);
		tvMsg.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Small));
		UIHelper.setViewMarginLayoutAware(tvMsg, UIHelper.NO_CHANGE, UIHelper.NO_CHANGE, UIHelper.NO_CHANGE, 50);

		final RefTimeTapButton btTap = new RefTimeTapButton(context, null);
		UIHelper.AddButtonToDialog(pLayout, btTap, "", UIHelper.TextSizeEnum.Medium);
		UIHelper.setViewHeightWidthWeight(btTap, (int)(screenFactor * 80f), UIHelper.NO_CHANGE, UIHelper.NO_CHANGE);
		btTap.setBitmap(R.drawable.tap_light, imageProvider);
		btTap.setImageCenterMode(StandardButton.CenterImageMode.FitHeight);
		btTap.setBackgroundColor(Color.TRANSPARENT);
		
		final TextView tvResultDiff = new TextView(context);
		UIHelper.AddViewToDialog(pLayout, tvResultDiff);
		tvResultDiff.setText("");
		UIHelper.setViewMarginLayoutAware(tvResultDiff, 10, 0, 10, 0);
		tvResultDiff.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Small));
		
		// register for new diff event and display it as quick and dirty text modification
		btTap.addNewTimeDiffEventListener(new RefTimeTapButton.NewTimeDiffEventListener() {
			
			public void handleNewTimeDiffEvent(RefTimeTapButton.NewTimeDiffEvent event) {
				
				// Shows the last tap difference in the same tenths as the delay wheels. For
				// example, a diff of 150 shows as 15.
				tvResultDiff.setText("" + (event.diff / 10));
			}
		});

		// start playback
		activity.startPlaying();
		
		// init button
		if (currentSettings.delaySoundCurrentType == 1)
			btTap.reset(currentSettings.delaySoundBluetooth, 750);
		else 
			btTap.reset(currentSettings.delaySound, 750);
			
		// create listener for dialog completion
		DialogInterface.OnClickListener calcOkOnClickListener = new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {

				// Clear the flag before this dialog closes, so its dismiss moves on to the visual
				// step instead of restoring the saved settings.
				stopPlaybackOnNextDialogDismiss = false;
				
		    	//
		    	// visual dialog will be first to open for setting delay vis
		    	//
		    	
		    	// remember calc result
		    	int diff = (int)btTap.getResultDiff();
				if (currentSettings.delaySoundCurrentType == 1) {
					
					currentSettings.delaySoundBluetooth = diff;
					((HorizSlideWheel)findViewById(R.id.wheelDelaySoundBluetooth)).setValue(diff / 10);
					
				} else {
					
					currentSettings.delaySound = diff;
					((HorizSlideWheel)findViewById(R.id.wheelDelaySound)).setValue(diff / 10);
					
				}
				
		    	activity.setEffectiveDelays();
		    	
		    	LinearLayout pLayout;

		    	pLayout = new LinearLayout(context);
		    	pLayout.setOrientation(LinearLayout.VERTICAL);
				
				TextView tvMsg1 = UIHelper.AddTextViewToDialog(pLayout, R.string.settingsDelayVisDialogMsg);
				tvMsg1.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Small));

				final VisualBeatView vbv = new VisualBeatView(context, null);
				vbv.init(visBeatManager, pLayout, false, soundArranger);
				visBeatManager.setVisualMode(2);
				visBeatManager.setVisualMarkFirst(false);
				visBeatManager.setVisualShowBarNr(false);
				visBeatManager.setVisualShowBeatNr(false);

				// register for new beat notifications
				beatStartsSignaler.addNewBeatStartsEventListener(vbv);

				UIHelper.AddViewToDialog(pLayout, vbv);
				
				final HorizSlideWheel localWheelDelayVis = new HorizSlideWheel(context, null);
				// The local wheel starts from the stored delay divided by ten, matching the factor
				// of ten used when writing it back.
				localWheelDelayVis.init(0, 99, currentSettings.delayVis / 10, true, imageProvider);
				localWheelDelayVis.addValueChangedListener(new HorizSlideWheel.ValueChangedEventListener() {
					
					public void handleValueChangedEvent(HorizSlideWheel.ValueChangedEvent e) {
						
				    	// set the new delays in app settings
				    	currentSettings.delayVis = e.value * 10;
				    	activity.setEffectiveDelays();

				    	// Push the new effective delay into the visual manager right away, so the
				    	// flashing view in this dialog reflects each wheel change.
				    	visBeatManager.setEffectiveDelayVis(activity.getEffectiveDelayVis());
				    		
					}
				});
				UIHelper.AddWheelToDialog(pLayout, localWheelDelayVis, R.string.settingsDelayVis);
				
				// create listener to continue with next step (vibration)
				DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {

						// Same as the sound step: this OK leads on to the vibration dialog, so its
						// dismiss must not restore anything yet.
						stopPlaybackOnNextDialogDismiss = false;
						
						// read final value and set to ui
						((HorizSlideWheel)findViewById(R.id.wheelDelayVis)).setValue(localWheelDelayVis.getValue());
					
						//
				    	// vibration dialog will be second to open for setting delay vib
				    	//
						
						vibManager.setVibActivate(true);
						vibManager.setVibFirstBeatStrength(2);
						vibManager.setVibNormalBeatStrength(2);
						
				    	LinearLayout pLayout;
	
				    	pLayout = new LinearLayout(context);
				    	pLayout.setOrientation(LinearLayout.VERTICAL);
						
						TextView tvMsg1 = UIHelper.AddTextViewToDialog(pLayout, R.string.settingsDelayVibDialogMsg);
						tvMsg1.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Small));

						final HorizSlideWheel localWheelDelayVib = new HorizSlideWheel(context, null);
						localWheelDelayVib.init(0, 99, currentSettings.delayVib / 10, true, imageProvider);
						localWheelDelayVib.addValueChangedListener(new HorizSlideWheel.ValueChangedEventListener() {
							
							public void handleValueChangedEvent(HorizSlideWheel.ValueChangedEvent e) {
								
						    	// set the new delays in app settings
						    	currentSettings.delayVib = e.value * 10;
						    	activity.setEffectiveDelays();
						    		
							}
						});
						UIHelper.AddWheelToDialog(pLayout, localWheelDelayVib, R.string.settingsDelayVib);
						
						// create listener for completing the vibration step
						DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
							
							// This listener leaves the flag set, so the dismiss after the last OK
							// runs the full restore in dialogDismissListener.
							public void onClick(DialogInterface dialog, int which) {

								// read final value and set to ui
								((HorizSlideWheel)findViewById(R.id.wheelDelayVib)).setValue(localWheelDelayVib.getValue());
								
							}
						};

				    	// show the dialog
				    	UIHelper.ShowOkDialog(R.string.settingsDelayVibDialogCaption, pLayout, context, dialogOnClickListener, dialogDismissListener);
						
					}
				};

		    	// show the dialog; its beat view stops receiving beats once it closes
		    	UIHelper.ShowOkDialog(R.string.settingsDelayVisDialogCaption, pLayout, context, dialogOnClickListener, d -> {
		    		beatStartsSignaler.removeNewBeatStartsEventListener(vbv);
		    		dialogDismissListener.onDismiss(d);
		    	});

			}
		};

		// show the dialog
		stopPlaybackOnNextDialogDismiss = true;
		UIHelper.ShowOkDialog(R.string.settingsDelaySoundDialogCaption, pLayout, context, calcOkOnClickListener, dialogDismissListener);
	}
	
	/**
	 * Update UI to fit a recent beat settings change.
	 * @param event The event that sent the change (values are read directly from managing classes, so this value is not used within this method)
	 */
	public void UpdateUiAfterBeatSettingsChanged(BeatList.BeatSettingsChangedEvent event) {

		// refresh visibility state of accent volume changers
		refreshAccVolVisible();
		
		// update tempo wheel and indicator view
		((HorizSlideWheel)this.findViewById(R.id.bpmWheel)).setValue(this.beatManager.getBPM());
		((TempoIndicator)this.findViewById(R.id.tempoIndicator)).redraw(this.beatManager.getBPM()); 

		// if beat layout is inflated (can be when refreshing a beat list entry while not beat layout is active)
		// then beat controls need to be updated here
		if (currentlyInflatedSubLayouts.contains(R.id.layoutBeat)) {
			
			// set bpb
			((HorizSlideWheel)this.findViewById(R.id.bpbWheel)).setValue(this.beatManager.getBeatsPerBar());
			
			// set beat volumes
			((VolChanger)this.findViewById(R.id.vol4)).setVolume(this.soundArranger.getVol("v4"), false);
			((VolChanger)this.findViewById(R.id.vol16_2)).setVolume(this.soundArranger.getVol("v16_2"), false);
			((VolChanger)this.findViewById(R.id.vol8)).setVolume(this.soundArranger.getVol("v8"), false);
			((VolChanger)this.findViewById(R.id.vol16_4)).setVolume(this.soundArranger.getVol("v16_4"), false);
			((VolChanger)this.findViewById(R.id.vol3_1)).setVolume(this.soundArranger.getVol("v4"), false);
			((VolChanger)this.findViewById(R.id.vol3_2)).setVolume(this.soundArranger.getVol("v3_2"), false);
			((VolChanger)this.findViewById(R.id.vol3_3)).setVolume(this.soundArranger.getVol("v3_3"), false);
			((VolChanger)this.findViewById(R.id.vol5)).setVolume(this.soundArranger.getVol("v5"), false);
			((VolChanger)this.findViewById(R.id.vol7)).setVolume(this.soundArranger.getVol("v7"), false);
			
			// 24 is the number of accent rows, the same bound refreshAccVolVisible uses.
			for (int b_i = 0; b_i < 24; b_i++) {
				
				String[] saccVolvid = VolMapUtils.getAccVolStringsForBeat(b_i);
				
				// The accent changers form one flat array of 24 beats by 16 accents. For example,
				// beat 2, accent 3 is index 2 * 16 + 3 = 35.
				for (int a_i = 0; a_i < 16; a_i++) 
					activity.getAccVolChanger()[b_i * 16 + a_i].setVolume(this.soundArranger.getVol(saccVolvid[a_i]), false);
				
			}
		}
		
		// if speed layout is inflated then update speed controls
		if (currentlyInflatedSubLayouts.contains(R.id.layoutSpeed)) {
			
			// A fresh wire-up object is only used to write current values into the already
			// inflated views; WireUp is not called again.
			UiWireupSpeed s = new UiWireupSpeed(activity);
			s.SetUiValues();
			this.refreshVisualSpeedView();
			
		}
		
		// if silence layout is inflated then update silence controls
		if (currentlyInflatedSubLayouts.contains(R.id.layoutSilence)) {
			
			UiWireupSilence s = new UiWireupSilence(activity);
			s.SetUiValues();
			
		}		
		
		this.refreshSoundChangeViews(soundArranger.editableSoundMapSelected());
	}
	
	
	//
	// responsive design methods
	//
	
	/**
	 * Lets the outer main layout extend below the system bars and pads it by the window insets.
	 */
	public void fixInsetsOnLayout() {
		
		final View v = findViewById(R.id.outerMainLayout);
		
		// add insets listener to update layout every time insets changed
        v.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
        	
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets fInsets) {

                // Set the padding to match the system window insets.
                v.setPadding(fInsets.getSystemWindowInsetLeft(), fInsets.getSystemWindowInsetTop(), fInsets.getSystemWindowInsetRight(), fInsets.getSystemWindowInsetBottom());
                // The insets are consumed here, so child views do not apply them again.
                return fInsets.consumeSystemWindowInsets();

            }
        });
        
        // let the layout extend below the system bars and apply the insets
       	v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				   				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Request insets after the listener is set, so the padding is applied right away.
        v.requestApplyInsets();

	}
	
	
	
	//
	// view stub inflating (subviews) and initializing methods
	//

	/**
	 * This method inflates (if not already inflated) and wires up sublayouts lazily aka by need.
	 * @param activatedLayoutId id of the sublayout to inflate
	 */
	private void inflateSublayoutIfNecessary(int activatedLayoutId) {
		
		// Only ids in mapSubLayoutToStub are stubs; other ids, such as the lists layout, are
		// ignored here. Each stub is inflated at most once.
		if (mapSubLayoutToStub.containsKey(activatedLayoutId) && !currentlyInflatedSubLayouts.contains(activatedLayoutId)) {
			
			// The id is recorded before inflating, so any call made during wire-up sees the layout
			// as inflated and does not inflate the stub a second time.
			currentlyInflatedSubLayouts.add(activatedLayoutId);
			
			Integer resId = mapSubLayoutToStub.get(activatedLayoutId);
			
			// After inflation the stub is gone from the hierarchy, so this lookup only works on
			// the first call for an id.
			ViewStub vs = (ViewStub)activity.findViewById(resId);
			View viewInflated = vs.inflate();
			// Freshly inflated layouts stay hidden until activateSubLayout shows the selected one.
			viewInflated.setVisibility(View.GONE);
			
			if (activatedLayoutId == R.id.layoutBeat) {
				
				UiWireupBeat beatWireUp = new UiWireupBeat(this.activity, this.soundArranger, this.currentSettings);
				beatWireUp.WireUp();
				
				// initialize it
				beatWireUp.SetUiValues();

				// set correct accent volume Changers visible
				beatWireUp.refreshAccVolVisible();
				
				// set initial scroll position of the accent table after 30 ms, when the layout has been inflated  
				Runnable accentScrollTask1 = new Runnable() {
					public void run() {
						ScrollView layoutBeatAccentScrollView = (ScrollView)findViewById(R.id.layoutBeat_Accents_ScrollView);
						layoutBeatAccentScrollView.scrollTo(0, currentSettings.viewAccentsScrollPos);
						layoutBeatAccentScrollView.invalidate();
					}
					
				};
				Handler handleraccentScrollTask = new Handler();
				// Scroll after 30 ms, once the inflated table has been laid out, so the saved
				// scroll position is not lost on a view that has no height yet.
				handleraccentScrollTask.postDelayed(accentScrollTask1, 30);

			}
			
			if (activatedLayoutId == R.id.layoutVisualVib) {
				
				UiWireupVisVib visVibWireUp = new UiWireupVisVib(this.activity);
				visVibWireUp.WireUp();
				
				// initialize it
				visVibWireUp.SetUiValues();

			}
			
			if (activatedLayoutId == R.id.layoutSilence) {
				
				UiWireupSilence silenceWireUp = new UiWireupSilence(this.activity);
				silenceWireUp.WireUp();
				
				// initialize it
				silenceWireUp.SetUiValues();
				
			}
			
			if (activatedLayoutId == R.id.layoutSpeed) {
				
				UiWireupSpeed speedWireUp = new UiWireupSpeed(this.activity);
				speedWireUp.WireUp();
				
				// initialize it
				speedWireUp.SetUiValues();
				
			}
			
			if (activatedLayoutId == R.id.layoutSound) {
				
				UiWireupSound soundWireUp = new UiWireupSound(this.activity, this.soundArranger);
				soundWireUp.WireUp();
				
				// initialize it
				soundWireUp.SetUiValues();
				
			}
			
			if (activatedLayoutId == R.id.layoutSettings) {
				
				UiWireupSettings settingsWireUp = new UiWireupSettings(this.activity, this.soundArranger, this.currentSettings);
				settingsWireUp.WireUp();
				
				// initialize it
				settingsWireUp.SetUiValues();

				// set view scroll pos
				Runnable settingsScrollTask = new Runnable() {
					public void run() {
						ScrollView settingsScrollView = (ScrollView)findViewById(R.id.scrollViewSettings);
						settingsScrollView.scrollTo(0, currentSettings.viewSettingsScrollPos);
						settingsScrollView.invalidate();
					}
				};
				Handler handler = new Handler();
				// Same 30 ms delay as for the accent table, so the saved settings scroll position
				// is applied after layout.
				handler.postDelayed(settingsScrollTask, 30);

			}
			
			if (activatedLayoutId == R.id.layoutDonate) {
				
				// the donate view is static except for the version dependent texts
				boolean isPaidVersion = this.activity.getIsPaidVersion(); 
				
				UIHelper.setMediumTextSizeToTextView(R.id.tvDonateCaption);

				// set caption based on app version
				int captionRes = (isPaidVersion ? R.string.donate_captionPaid : R.string.donate_captionFree);
				((TextView)findViewById(R.id.tvDonateCaption)).setText(captionRes);
				
				// if paid version, no need to show buying options
				findViewById(R.id.layoutDonate_getMetronomerousSE).setVisibility(isPaidVersion ? View.GONE : View.VISIBLE);
				
				UIHelper.setMediumTextSizeToTextView(R.id.tvDonateGooglePlayCaption);
				UIHelper.setMediumTextSizeToTextView(R.id.btDonate_getMetronomerousSE);
				UIHelper.setMediumTextSizeToTextView(R.id.btDonate_rateOnGooglePlay);
				UIHelper.setMediumTextSizeToTextView(R.id.tvDonateFacebookCaption);
				UIHelper.setMediumTextSizeToTextView(R.id.btDonate_visitOnFacebook_visit);
				UIHelper.setMediumTextSizeToTextView(R.id.tvDonateKnoedelbartCaption);
				UIHelper.setMediumTextSizeToTextView(R.id.btDonate_visitKnoedelbart_visit);
				UIHelper.setMediumTextSizeToTextView(R.id.tvInfoPrivacyPolicy);
				UIHelper.setMediumTextSizeToTextView(R.id.tvInfoPrivacyPolicyUrl);
				UIHelper.setMediumTextSizeToTextView(R.id.tvInfoVersion);
				UIHelper.setMediumTextSizeToTextView(R.id.tvInfoVersionValue);
				UIHelper.setMediumTextSizeToTextView(R.id.tvInfoVersionDesc);

				int versionDescRes = (isPaidVersion ? R.string.info_versionDescPaid : R.string.info_versionDescFree);
				((TextView)findViewById(R.id.tvInfoVersionDesc)).setText(versionDescRes);
				

			}
			
			// the help view is a dynamically loading web site
			if (activatedLayoutId == R.id.layoutHelp) {
				
				final WebView webViewHelp = (WebView)findViewById(R.id.webViewHelp);
				String helpurl = this.getResources().getString(R.string.helpurl);
				// On first inflation the help view loads the start page below the help base URL.
				webViewHelp.loadUrl(helpurl + "help.html");
				webViewHelp.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				webViewHelp.setWebViewClient(new WebViewClient() {
					
					@Override
					public boolean shouldOverrideUrlLoading(WebView webView, String url) {
					    webView.loadUrl(url);
					    return false;
					}
				});
			}
			
		}
	}
	
	/**
	 * Inflate if not done yet and activate the sublayout associated with this button, if its not activated yet
	 * @param activateSubLayoutId id of the sublayout to toggle
	 * @param sidebarButtonId id of the sidebar button to mark, or a value <= 0 for none
	 * @param footerButtonId id of the footer button to mark, or a value <= 0 for none
	 * @return true if sublayout has been activated, otherwise false, which is the case if button again has been pressed 
	 */
	public boolean toggleSubLayout(int activateSubLayoutId, int sidebarButtonId, int footerButtonId) {
		
		// remove any selection from footer buttons
		this.hideFooterSelection();
		
		// inflate and initialize when necessary
		inflateSublayoutIfNecessary(activateSubLayoutId);

		// toggle view
		if (this.findViewById(activateSubLayoutId).getVisibility() != View.VISIBLE) {
			
			activateSubLayout(activateSubLayoutId, sidebarButtonId, footerButtonId);
			
			// return true if the sublayout has been activated
			return true;		
		} else {
			
			activity.goToMainmenu();

			// return false if the sublayout has been closed
			return false;
			
		}
		
	}
    
	/**
	 * Unlike toggleSubLayout, this always shows the layout and never goes back to the main menu.
	 * Restoring the UI state relies on that.
	 */
	private void inflateAndActivateSubLayout(int activatedLayoutId, int sidebarButtonId, int footerButtonId) {

		// always inflate (and then wire up and initialize) the selected layout if not already inflated
		inflateSublayoutIfNecessary(activatedLayoutId);
		
		activateSubLayout(activatedLayoutId, sidebarButtonId, footerButtonId);
    	
    }
    
/**
 * activate sublayout with given id and make respective sidebar/footerbutton look pressed
 * @param activatedLayoutId
 * @param sidebarButtonId
 * @param footerButtonId
 */
	private void activateSubLayout(int activatedLayoutId, int sidebarButtonId, int footerButtonId) {

		// hide the main view and show the subview
    	this.findViewById(R.id.mainLayout).setVisibility(View.GONE);
    	this.findViewById(R.id.subLayout).setVisibility(View.VISIBLE);
    	
    	// deactivate all sublayouts
    	hideSublayout();
    	
    	// activate the selected one
    	this.findViewById(activatedLayoutId).setVisibility(View.VISIBLE);
		
    	// When the arrangement editor is opened, the current sidebar and footer marks are left as
    	// they are.
    	if (activatedLayoutId != R.id.layoutArrangementEdit) {
    		
    		// hide the arrangement edit view
    		this.findViewById(R.id.layoutArrangementEdit).setVisibility(View.GONE);
        	
        	// make button images pressed
        	this.hideSidebarButtonMarks();
        	if (sidebarButtonId > 0)
        		((MainMenuButton)this.findViewById(sidebarButtonId)).markAsSelected();
        	if (footerButtonId > 0)
        		this.findViewById(footerButtonId).setBackgroundResource(R.color.MainMenuButtonBackground_On);
    	}
    	
    	// The bpm-sticky button is shown only for the lists and the arrangement editor, since
    	// hideSublayout has just hidden it. Opening the beat layout switches stickiness off in the
    	// activity, the beat manager and the button image.
    	if (activatedLayoutId == R.id.layoutLists || activatedLayoutId == R.id.layoutArrangementEdit) {
    		
    		// show the lock bpm button
    		this.findViewById(R.id.btBpmSticky).setVisibility(View.VISIBLE);
    		
    	} else if (activatedLayoutId == R.id.layoutBeat) {
    		
    		// de-activate bpm-sticky functionality
    		
    		StandardButton btBpmSticky = ((StandardButton)this.findViewById(R.id.btBpmSticky));
			activity.setBpmWheelIsSticky(false);
			beatManager.setKeepBpmSticky(false);
			
			// update ui
			btBpmSticky.setBitmap(R.drawable.bpmsticky_off, imageProvider);
	
    		
    	}

    	
    	// persist currently activated sublayout
    	if (activatedLayoutId == R.id.layoutBeat)
    		currentSettings.visibleSubViewId = 1;
    	else if (activatedLayoutId == R.id.layoutSilence)
    		currentSettings.visibleSubViewId = 2;
    	else if (activatedLayoutId == R.id.layoutSpeed)
    		currentSettings.visibleSubViewId = 3;
    	else if (activatedLayoutId == R.id.layoutSound)
    		currentSettings.visibleSubViewId = 4;
    	else if (activatedLayoutId == R.id.layoutVisualVib)
    		currentSettings.visibleSubViewId = 5;
    	else if (activatedLayoutId == R.id.layoutLists)
    		currentSettings.visibleSubViewId = 6; // cant set directly to 7 not telling about if its gona be beat or arrangement, so provide "anything else"
    	else if (activatedLayoutId == R.id.layoutArrangementEdit)
    		currentSettings.visibleSubViewId = 8;
    	else if (activatedLayoutId == R.id.layoutHelp)
    		currentSettings.visibleSubViewId = 9;
    	else if (activatedLayoutId == R.id.layoutSettings)
    		currentSettings.visibleSubViewId = 10;
    	else if (activatedLayoutId == R.id.layoutDonate)
    		currentSettings.visibleSubViewId = 11;

    	//
    	// update sidebar visual speed view
    	//
    	this.refreshVisualSpeedView();
	}

    
/**
     * Hide all subviews and cancel their (running) selection modes
     */
	public void hideSublayout() {
    	
		// only inflated sublayouts can be hidden
		if (currentlyInflatedSubLayouts.contains(R.id.layoutBeat))
			this.findViewById(R.id.layoutBeat).setVisibility(View.GONE);
		if (currentlyInflatedSubLayouts.contains(R.id.layoutVisualVib))
			this.findViewById(R.id.layoutVisualVib).setVisibility(View.GONE);
		if (currentlyInflatedSubLayouts.contains(R.id.layoutSilence))
			this.findViewById(R.id.layoutSilence).setVisibility(View.GONE);
		if (currentlyInflatedSubLayouts.contains(R.id.layoutSpeed))
			this.findViewById(R.id.layoutSpeed).setVisibility(View.GONE);
		if (currentlyInflatedSubLayouts.contains(R.id.layoutSound))
			this.findViewById(R.id.layoutSound).setVisibility(View.GONE);
		// The lists layout has no stub and always exists, so it is hidden without checking.
		this.findViewById(R.id.layoutLists).setVisibility(View.GONE);
		if (currentlyInflatedSubLayouts.contains(R.id.layoutSettings))
			this.findViewById(R.id.layoutSettings).setVisibility(View.GONE);
		if (currentlyInflatedSubLayouts.contains(R.id.layoutDonate))
			this.findViewById(R.id.layoutDonate).setVisibility(View.GONE);
		if (currentlyInflatedSubLayouts.contains(R.id.layoutHelp))
			this.findViewById(R.id.layoutHelp).setVisibility(View.GONE);

		arrangementList.hideMoveButtons();
		beatList.hideMoveButtons();
		((ArrangementEditor)this.findViewById(R.id.ArrangementEditor)).hideMoveButtons();

		// also hide the lock bpm button
		this.findViewById(R.id.btBpmSticky).setVisibility(View.GONE);
		
	}
    
	public void hideSidebarButtonMarks() {
		((MainMenuButton)this.findViewById(R.id.btSidebarBeat)).markAsUnselected();
		((MainMenuButton)this.findViewById(R.id.btSidebarAccel)).markAsUnselected();
		((MainMenuButton)this.findViewById(R.id.btSidebarSilence)).markAsUnselected();
		((MainMenuButton)this.findViewById(R.id.btSidebarSound)).markAsUnselected();
		((MainMenuButton)this.findViewById(R.id.btSidebarVisualVib)).markAsUnselected();
		((MainMenuButton)this.findViewById(R.id.btSidebarLists)).markAsUnselected();	
	}
	
	public void hideFooterSelection() {
		// remove any pressed state from footer buttons
		this.findViewById(R.id.btSettings).setBackgroundResource(R.color.MainMenuButtonBackground_Off);
		this.findViewById(R.id.btInfo).setBackgroundResource(R.color.MainMenuButtonBackground_Off);
		this.findViewById(R.id.btHelp).setBackgroundResource(R.color.MainMenuButtonBackground_Off);
	}
	
	
	//
	// public ui refresh and initialize methods
	//
	
	
	
	public void setButtonsEnabledForArrangementMode(boolean arrMode) {
		
		// Arrangement mode disables the beat, speed and silence sidebar buttons and the beat list
		// tab.
		this.findViewById(R.id.btSidebarSilence).setEnabled(!arrMode);
		this.findViewById(R.id.btSidebarAccel).setEnabled(!arrMode);
		this.findViewById(R.id.btSidebarBeat).setEnabled(!arrMode);
		this.findViewById(R.id.btLists_Beats).setEnabled(!arrMode);
		
	}
	
	private void refreshAccVolVisible() {

		// note that wheel must be inflated, so check first and do nothing if not inflated
		if (!currentlyInflatedSubLayouts.contains(R.id.layoutBeat))
			return;
		
		// bpbWheel only exists once the beat layout is inflated, which is why the check above
		// comes first.
		boolean rollingActive = ((HorizSlideWheel)findViewById(R.id.bpbWheel)).isRollingActive();
		
		// prevent refresh if wheel is rolling. instead wait for re-refresh
		// many refresh calls come in during rolling and that makes ui looking jumpy
		if (rollingActive)
			return;
		
		// iterate over table and set visibility of child views, as follows:
		// if table row i shown but current bpb < i , hide this row
		MyTableLayout hvAccVol = (MyTableLayout)findViewById(R.id.tableAccVol);
		
		// Rows 0 to bpb-1 are shown and set up for the current accent mode. The remaining rows up
		// to 24 are made INVISIBLE. For example, with 4 beats per bar rows 0-3 are visible and
		// rows 4-23 are invisible. The table must have at least 24 rows.
		for (int i = 0; i < beatManager.getBeatsPerBar(); i++) {
			
			TableRow trow = (TableRow)hvAccVol.getChildAt(i);
			trow.setVisibility(View.VISIBLE);

			// In 3-accent mode, children 3, 5 and 7 are shown and 2, 4 and 6 hidden; 4-accent mode
			// is the reverse. Child 1 is always visible and only its overlay changes.
			if (currentSettings.viewAcc3) {
				
				// only accents with 3 visible
				
				// hide accent 2 and 3 of acc 4 view
				trow.getChildAt(2).setVisibility(View.GONE);
				trow.getChildAt(4).setVisibility(View.GONE);
				trow.getChildAt(6).setVisibility(View.GONE);

				// show views of acc3 view
				trow.getChildAt(3).setVisibility(View.VISIBLE);
				trow.getChildAt(5).setVisibility(View.VISIBLE);
				trow.getChildAt(7).setVisibility(View.VISIBLE);
				
				// adapt overlays on changers
				((VolChanger)trow.getChildAt(1)).setContentBitmap(R.drawable.volchanger_overlay_acc3_1);
				
			} else {
				
				// only accents with 4 visible
				
				// show accent 2 and 3 of acc 4 view
				trow.getChildAt(2).setVisibility(View.VISIBLE);
				trow.getChildAt(4).setVisibility(View.VISIBLE);
				trow.getChildAt(6).setVisibility(View.VISIBLE);

				// hide views of acc3 view
				trow.getChildAt(3).setVisibility(View.GONE);
				trow.getChildAt(5).setVisibility(View.GONE);
				trow.getChildAt(7).setVisibility(View.GONE);
				
				// adapt overlays on changers
				((VolChanger)trow.getChildAt(1)).setContentBitmap(R.drawable.volchanger_overlay_acc4_1);

			}

		}
		
		for (int i = beatManager.getBeatsPerBar(); i < 24; i++) {
			
			hvAccVol.getChildAt(i).setVisibility(View.INVISIBLE);
			
		}
		
	}
	
	/**
	 * Rewrites speed values only when that layout is inflated; the visual speed view is refreshed
	 * either way.
	 */
	public void refreshSpeedUis() {
		
		// re-init view values if speed layout is already inflated
		if (currentlyInflatedSubLayouts.contains(R.id.layoutSpeed)) {
			
			UiWireupSpeed speedWireup = new UiWireupSpeed(this.activity);
			speedWireup.SetUiValues();
			
		}
		
		refreshVisualSpeedView();
		
	}
	
	/**
	 * Shows the sidebar speed view only in the vis/vib layout (speed on, not in arrangement mode,
	 * visual part visible) or in the speed layout.
	 */
	public void refreshVisualSpeedView() {
		
		// Any other open sublayout leaves the visual speed view GONE.
		int speedVisibility = View.GONE;

		// show visual tempo in visual/vib layout
		if (currentSettings.visibleSubViewId == 5) {
			
			// but only for visual/vib layout
			if (currentlyInflatedSubLayouts.contains(R.id.layoutVisualVib)) {
				
				boolean speedVisualViewVisible =
						beatManager.getSpeedActivate() &&
		    			    					!activity.isArrangementMode() &&
		    			    					findViewById(R.id.layoutVisual).getVisibility() == View.VISIBLE;
				
				if (speedVisualViewVisible)
					speedVisibility = View.VISIBLE;
				
				// The visual layout weight is 34 while the speed view is shown and 44 otherwise,
				// so the speed view gets room only when visible.
				if (findViewById(R.id.layoutVisual).getVisibility() == View.VISIBLE)
					UIHelper.setViewHeightWidthWeight(findViewById(R.id.layoutVisual), UIHelper.NO_CHANGE, UIHelper.NO_CHANGE, speedVisualViewVisible ? 34 : 44);
			}
			
		}
		
		// in speed layout, show it if speed is active, otherwise keep its space
		if (currentSettings.visibleSubViewId == 3)
			speedVisibility = beatManager.getSpeedActivate() ? View.VISIBLE : View.INVISIBLE;
		
		VisualSpeedView v = ((VisualSpeedView)this.findViewById(R.id.visualSpeedView));
		v.refresh();
		v.setVisibility(speedVisibility);
		
	}
	
	/**
	 * Only acts when the sound layout is inflated, because only it holds these views.
	 */
	public void refreshSoundChangeViews(boolean editable) {
		
		// only sound layout has those views
		if (currentlyInflatedSubLayouts.contains(R.id.layoutSound)) {
			
			UiWireupSound uiSound = new UiWireupSound(activity, soundArranger);
			uiSound.refreshSoundChangeViews(editable);
			
		}
			
	}
	
	/**
	 * Asks for confirmation and, on OK, resets beat, vis/vib, speed, sound and settings values to
	 * defaults, mostly through the views themselves so their listeners update the managers.
	 */
	public void btReset_ClickImpl() {
		
		final Context context = this.getContext();
		
		LinearLayout dialogContent = new LinearLayout(context);
		dialogContent.setOrientation(LinearLayout.VERTICAL);
		UIHelper.setDefaultPadding(dialogContent);
	
		UIHelper.AddTextViewToDialog(dialogContent, R.string.btResetDescription);
			
			DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
					// Playback is stopped before defaults are written. Every stub is then
					// inflated, so all views below exist and their change events reach the
					// managers.
					activity.stopPlaying();
					
					// inflate content layouts in case they are not yet inflated to set their values
					for (int lid : mapSubLayoutToStub.keySet())
						inflateSublayoutIfNecessary(lid);

					// beat view
					findViewById(R.id.btBeat_Beat).onTouchEvent(null);
					((HorizSlideWheel)findViewById(R.id.bpbWheel)).setValueAndFireValueChangedEvent(4);
					((VolChanger)findViewById(R.id.vol4)).setVolume(2, true);
					((VolChanger)findViewById(R.id.vol16_2)).setVolume(0, true);
					((VolChanger)findViewById(R.id.vol8)).setVolume(0, true);
					((VolChanger)findViewById(R.id.vol16_4)).setVolume(0, true);
					((VolChanger)findViewById(R.id.vol3_2)).setVolume(0, true);
					((VolChanger)findViewById(R.id.vol3_3)).setVolume(0, true);
					((VolChanger)findViewById(R.id.vol5)).setVolume(0, true);
					((VolChanger)findViewById(R.id.vol7)).setVolume(0, true);
					findViewById(R.id.btBeat_AccentsClear).performClick();
					
					// vis/vib view
					findViewById(R.id.btVisual).onTouchEvent(null);
					findViewById(R.id.rbVisMode1).performClick();
					((CheckBox)findViewById(R.id.cbVisMarkFirst)).setChecked(false);
					((CheckBox)findViewById(R.id.cbVisShowBeatnr)).setChecked(false);
					((CheckBox)findViewById(R.id.cbVisShowBarnr)).setChecked(false);
					((CheckBox)findViewById(R.id.cbVisMuteOnSilence)).setChecked(true);
					
					((CheckBox)findViewById(R.id.cbVibActivate)).setChecked(false);
					((CheckBox)findViewById(R.id.cbVibMuteOnSilence)).setChecked(true);
					
					((HorizSlideWheel)findViewById(R.id.vibWheelFirstBeatVibStrength)).setValueAndFireValueChangedEvent(2);
					((HorizSlideWheel)findViewById(R.id.vibWheelNormalBeatVibStrength)).setValueAndFireValueChangedEvent(2);
					
					// speed view
					beatManager.restoreDefaultSettings();
					SetUiValues();
		    		new UiWireupSpeed(activity).SetUiValues();
		    		if (currentlyInflatedSubLayouts.contains(R.id.layoutSilence))
		    			new UiWireupSilence(activity).SetUiValues();

					// sound view
					findViewById(R.id.btSoundMapPreset1).performClick();
					
					beatList.deselect();
					// Both lists are deselected after the defaults are set.
					arrangementList.deselect();

					// lists view: nothing to do

					// settings view
					((HorizSlideWheel)findViewById(R.id.countinWheel)).setValueAndFireValueChangedEvent(0);	
					((CheckBox)findViewById(R.id.cbStartPlaybackOnBeat)).setChecked(false);
					((CheckBox)findViewById(R.id.cbStartPlaybackOnBeatSkipFirstBeat)).setChecked(false);

				}
			};
			
			UIHelper.ShowOkDialog(0, dialogContent, R.string.btResetShort, context, true, okClickListener);
		
		
	}
	
	/**
	 * Stops playback and offers three ways to restore settings: by share key, by file or by pasted
	 * text.
	 */
	public void btRestore_ClickImpl() {
		
		// stop playback if running
		activity.stopPlaying();
		
		final Resources r = this.getResources();
		final Context context = this.getContext();

		LinearLayout popup = new LinearLayout(activity);
		popup.setOrientation(LinearLayout.VERTICAL);
		UIHelper.setDefaultPadding(popup);
		popup.setBackgroundColor(r.getColor(R.color.dialogBackground));
		
		// create the restore dialog
		final AlertDialog restoreDialog = new AlertDialog.Builder(context).create();
		restoreDialog.setView(popup, 0, 0, 0, 0);
		restoreDialog.setButton(AlertDialog.BUTTON_POSITIVE, "", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		restoreDialog.show();
		
		// create label
		TextView tvCaption = new TextView(context);
		popup.addView(tvCaption);
		tvCaption.setText(r.getString(R.string.dialog_restore_by));
		tvCaption.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
		tvCaption.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		UIHelper.setViewMarginLayoutAware(tvCaption, 5, 1, 5, 15);
		
		// create three options: by share, by file, by copy and paste
		final StandardButton btByShare = new StandardButton(activity);
		popup.addView(btByShare);
		btByShare.setText(r.getString(R.string.dialog_restore_share));
		btByShare.setMarginLayoutAware(1, 1, 1, 20);
		btByShare.setOnClickListener((v) -> {
		
		    // close restore dialog
		    restoreDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	
			LinearLayout dialogContent = new LinearLayout(context);
			dialogContent.setOrientation(LinearLayout.VERTICAL);
			UIHelper.setDefaultPadding(dialogContent);
		
			UIHelper.AddTextViewToDialog(dialogContent, R.string.dialog_restore_shareEnterKey);
			
			final EditText editText = new EditText(context);
			UIHelper.AddEditTextToDialog(dialogContent, editText);	
			
			// listener for dialog completion
			DialogInterface.OnClickListener editTextDialogOnClickListener = new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {

					String restoreKey = editText.getText().toString();

					try {
						
				    	// get the restore data from the share service, retrying up to three times
				        String restoreObject = "";
				    	int retries = 0;
				    	// At most three requests are made; an empty answer counts as a failure and
				    	// triggers another try.
				    	do {
				    		
				    		restoreObject = SettingsManager.GetRestoreDataViaShare(restoreKey);
				    		retries++;
	
				    	} while (restoreObject.equals("") && retries < 3);
				    	
				    	// Still empty after three tries shows the generic error, not the network
				    	// error.
				    	if (restoreObject.equals(""))
							UIHelper.showMessageDialog(R.string.dialog_restore_shareUnknownError, context);
							
				    	else
				    		activity.RestoreSettingsFromRestoreData(restoreObject, context);
				    		
					} catch(IOException e) {
						
						UIHelper.showMessageDialog(R.string.dialog_restore_shareNetworkError, context);

					} catch(InvalidParameterException e) {
					
					UIHelper.showMessageDialog(R.string.dialog_restore_shareInvalidKey, context);

					} catch (Exception e) {
						
						// Parse and data format problems show the invalid-data message. Any other
						// exception is rethrown unchecked.
						if (e instanceof ParseException || e instanceof DataFormatException) {
						
							UIHelper.showMessageDialog(R.string.dialog_restore_invalidData, context);
							
						} else {
							
							throw new RuntimeException(e);
						}
						
					}
				}
			};

			// show the dialog
			UIHelper.ShowOkDialog(0, dialogContent, R.string.dialog_restore_shareThis, context, true, editTextDialogOnClickListener);
			
			
		});

		final StandardButton btByFile = new StandardButton(activity);
		popup.addView(btByFile);
		btByFile.setText(r.getString(R.string.dialog_restore_byfile));
		btByFile.setMarginLayoutAware(1, 1, 1, 20);
		btByFile.setOnClickListener((v) -> {
					
		    // close restore dialog. the user will be searching for a file now!
		    restoreDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		    
		    // request intent to restore settings from file.
		    // in onActivityResult, continue working there
		    
		    // start a dialog and request the user to select a settings file
		    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		    
		    // filter to only show readable text files
		    intent.addCategory(Intent.CATEGORY_OPENABLE);
		    // Only plain text documents are offered for selection.
		    intent.setType("text/plain");

		    // The chosen file is handled in the activity's onActivityResult, which must check this
		    // same request code.
		    activity.startActivityForResult(intent, MetronomiconActivity.REQUEST_CODE_OPEN_FILE);
			
		});

		final StandardButton btByCopyAndPaste = new StandardButton(activity);
		popup.addView(btByCopyAndPaste);
		btByCopyAndPaste.setText(r.getString(R.string.dialog_restore_bytext));
		btByCopyAndPaste.setMarginLayoutAware(1, 1, 1, 5);
		btByCopyAndPaste.setOnClickListener((v) -> {
			
		    // close restore dialog
		    restoreDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			
			LinearLayout dialogContent = new LinearLayout(context);
			dialogContent.setOrientation(LinearLayout.VERTICAL);
			UIHelper.setDefaultPadding(dialogContent);
		
			UIHelper.AddTextViewToDialog(dialogContent, R.string.dialog_restore_bytextEnterXml);

			// create multi line text box that will contain the users input
			final EditText _txtMl = new EditText(context);
			_txtMl.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
			dialogContent.addView(_txtMl);
			// The input type is only the multi-line flag, so the typed text is used as it is in
			// the restore.
			_txtMl.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			_txtMl.setMinLines(5);
			_txtMl.setMaxLines(5);
			_txtMl.setHorizontallyScrolling(false);
			_txtMl.setVerticalScrollBarEnabled(true);
			_txtMl.setMovementMethod(new ScrollingMovementMethod());
			_txtMl.setGravity(Gravity.TOP);

			StandardButton btPaste = new StandardButton(context);
			dialogContent.addView(btPaste);
			btPaste.setText(r.getString(R.string.dialog_restore_getFromClipboard));
			btPaste.setOnClickListener((v0) -> {
				
				// read clipboard and paste it to view
				String s = UIHelper.clipBoardWrapGetText(context);
				
				_txtMl.setText(s);
							
			});
				

			// listener for dialog completion
			DialogInterface.OnClickListener editTextDialogOnClickListener = new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {

					try {
						
						// restore from the entered text
						activity.RestoreSettingsFromRestoreData(_txtMl.getText().toString(), context);
						
					} catch (Exception e) {
						
						// Same handling as the share path: malformed input gets a message,
						// anything else is rethrown unchecked.
						if (e instanceof ParseException || e instanceof DataFormatException) {
						
							UIHelper.showMessageDialog(R.string.dialog_restore_invalidData, context);
							
						} else {
							
							throw new RuntimeException(e);
						}
						
					}
				}
			};

			// show the dialog
			UIHelper.ShowOkDialog(0, dialogContent, R.string.dialogButtonContinue, context, true, editTextDialogOnClickListener);
			
		});
		
	}

	/**
	 * Switches the delay settings to match the new playback device, speaker or Bluetooth.
	 */
	public void handlePlaybackDeviceChangedEvent(FillTrackService.PlaybackDeviceChangedEvent event) {
		
		// set default speaker vs. bluetooth radiobuttons
		
		// inflate settings layout if it is not inflated yet
		this.inflateSublayoutIfNecessary(R.id.layoutSettings);
		
		// get delay settings views
		RadioButton rbDpd = ((RadioButton)activity.findViewById(R.id.rbSettingsDelaySoundDefault));
		RadioButton rbBth = ((RadioButton)activity.findViewById(R.id.rbSettingsDelaySoundBluetooth));
		HorizSlideWheel wheelDpd = ((HorizSlideWheel)activity.findViewById(R.id.wheelDelaySound));
		HorizSlideWheel wheelBth = ((HorizSlideWheel)activity.findViewById(R.id.wheelDelaySoundBluetooth));
		
		// The two radio buttons are set against each other, and only the wheel for the active
		// device stays enabled.
		if (event.IsBluetooth) {
			
			rbDpd.setChecked(false); 
			rbBth.setChecked(true);
			wheelDpd.setEnabled(false);
			wheelBth.setEnabled(true);

		} else {
			
			rbDpd.setChecked(true); 
			rbBth.setChecked(false);
			wheelDpd.setEnabled(true);
			wheelBth.setEnabled(false);
			
		}
		
	}
		
}
