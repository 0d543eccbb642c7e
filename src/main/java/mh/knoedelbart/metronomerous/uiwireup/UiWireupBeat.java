/*
 * Builds and syncs the beat-volume screen. WireUp sets up three toggles that switch between the
 * beat panel and the accents table, the beats-per-bar wheel, nine beat volume changers keyed by
 * VolMapUtils, a clear button and a 24-row accents table whose changers are stored on the
 * activity. Every volume changer that has the shared listener writes to SoundArranger.setVol and
 * then refreshes the beat list. SetUiValues reads volumes and view flags back from SoundArranger
 * and the settings. refreshAccVolVisible shows rows only for the current beats per bar and swaps
 * sixteenth and triplet columns. WireUp must run before SetUiValues and refreshAccVolVisible,
 * because both read the accent array it creates.
 */
package mh.knoedelbart.metronomerous.uiwireup;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TableRow;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.lists.beatlist.BeatList;
import mh.knoedelbart.metronomerous.playback.BeatManager;
import mh.knoedelbart.metronomerous.settings.ApplicationSettingsV3;
import mh.knoedelbart.metronomerous.sound.SoundArranger;
import mh.knoedelbart.metronomerous.sound.utils.VolMapUtils;
import mh.knoedelbart.metronomerous.util.UIHelper;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;
import mh.knoedelbart.metronomerous.views.MyTableLayout;
import mh.knoedelbart.metronomerous.views.StandardButton;
import mh.knoedelbart.metronomerous.views.ToggleButton;
import mh.knoedelbart.metronomerous.views.VolChanger;

public class UiWireupBeat extends UiWireupBase {
    
    private final SoundArranger soundArranger;
    /**
     * Shared settings object: the toggles and the scroll listener write view flags into it, and
     * SetUiValues reads them back.
     */
    private final ApplicationSettingsV3 currSet;
    
    private final BeatList beatList;
    
    public UiWireupBeat(MetronomiconActivity activity, SoundArranger soundArranger, 
            ApplicationSettingsV3 currSet) {
        super(activity);
        this.soundArranger = soundArranger;
        this.currSet = currSet;
        
        this.beatList = activity.getBeatList();
    }

    @Override
    public void WireUp() {
      final ToggleButton btBeat = (ToggleButton)findViewById(R.id.btBeat_Beat);
      final ToggleButton btAcc16 = (ToggleButton)findViewById(R.id.btBeat_Accents16);
      final ToggleButton btAcc3 = (ToggleButton)findViewById(R.id.btBeat_Accents3);
      
      // The beat toggle starts selected with resource ids 0 for both images, and the accent
      // toggles start unselected, matching the beat panel being shown and the accents hidden just
      // below.
      btBeat.init(0, 0, true, imageProvider);
      btAcc16.init(R.drawable.n16_transparent_selected, R.drawable.n16_transparent_unselected, false,
              imageProvider);
      btAcc3.init(R.drawable.n3_transparent_selected, R.drawable.n3_transparent_unselected, false, 
              imageProvider);
      
      findViewById(R.id.layoutBeat_Beat).setVisibility(View.VISIBLE);
      findViewById(R.id.layoutBeat_Accents).setVisibility(View.GONE);
      
      // Each toggle listener clears the other two buttons and writes both view flags, so at most
      // one of viewAcc16 and viewAcc3 is true; SetUiValues relies on this to choose the selected
      // button.
      btBeat.addToggledEventListener(event -> {
          btAcc16.set(false);   btAcc3.set(false);
          findViewById(R.id.layoutBeat_Beat).setVisibility(View.VISIBLE);
          findViewById(R.id.layoutBeat_Accents).setVisibility(View.GONE);
          currSet.viewAcc16 = false;    currSet.viewAcc3 = false;
      });
      // Both accent modes share one layout; refreshAccVolVisible then picks the sixteenth or
      // triplet columns from viewAcc3.
      btAcc16.addToggledEventListener(event -> {
          btBeat.set(false);   btAcc3.set(false);
          findViewById(R.id.layoutBeat_Beat).setVisibility(View.GONE);
          findViewById(R.id.layoutBeat_Accents).setVisibility(View.VISIBLE);
          currSet.viewAcc16 = true;    currSet.viewAcc3 = false;
          refreshAccVolVisible();
      });
      btAcc3.addToggledEventListener(event -> {
          btBeat.set(false);   btAcc16.set(false);
          findViewById(R.id.layoutBeat_Beat).setVisibility(View.GONE);
          findViewById(R.id.layoutBeat_Accents).setVisibility(View.VISIBLE);
          currSet.viewAcc3 = true;    currSet.viewAcc16 = false;
          refreshAccVolVisible();
      });
      
      ////// BeatsPerBar -Wheel
      initWheel(R.id.bpbWheel, 1, BeatManager.MAX_BPB, false, event -> {
          // The wheel covers 1 to BeatManager.MAX_BPB. The beat manager is updated first so that
          // the beat list copies settings that already hold the new count.
          beatManager.setBeatsPerBar(event.value);
          beatList.updateBeatManagerSettings(beatManager.getSettings());
          // The first accent changer is only a handle for post, so this needs the accent array
          // that WireUp creates further down.
          activity.getAccVolChanger()[0].post(this::refreshAccVolVisible); // enqueue on the UI thread
      });
      UIHelper.setSmallTextSizeToTextView(R.id.tvBeatsPerBar);
      
      // / Volume Changers
      VolChanger.VolumeChangedEventListener volListener = new VolChanger.VolumeChangedEventListener() {
          @Override
          public void handleVolumeChangedEvent(VolChanger.VolumeChangedEvent event) {                        
              // event.element is the map key the changer got in initVolChanger, e.g. "v8" for vol8
              // or "acc2_16_3" for an accent; the beat list is then refreshed from the whole
              // arranger.
              soundArranger.setVol(event.element, event.vol);
              beatList.updateSoundArrangerSettings(soundArranger);
          }
      };
      
      VolChanger vol = (VolChanger)findViewById(R.id.vol4);
      // Indexes into getBeatVolStrings: 0 v4, 1 v16_2, 2 v8, 3 v16_4, 4 v3_2, 5 v3_3, 6 v5, 7 v7.
      initVolChanger(vol, VolMapUtils.getBeatVolStrings()[0], -1, null, volListener);
      
      vol = (VolChanger)findViewById(R.id.vol16_2);
      initVolChanger(vol, VolMapUtils.getBeatVolStrings()[1], -1, null, volListener);
      
      vol = (VolChanger)findViewById(R.id.vol8);
      initVolChanger(vol, VolMapUtils.getBeatVolStrings()[2], -1, null, volListener);
      
      vol = (VolChanger)findViewById(R.id.vol16_4);
      initVolChanger(vol, VolMapUtils.getBeatVolStrings()[3], -1, null, volListener);
      
      vol = (VolChanger)findViewById(R.id.vol3_1);
      // vol3_1 is bound to the same key v4 but gets no shared listener, so it never calls setVol
      // itself; its changes reach the arranger only through the sync listener below, which drives
      // vol4.
      initVolChanger(vol, VolMapUtils.getBeatVolStrings()[0], -1, null, null);
      
      vol = (VolChanger)findViewById(R.id.vol3_2);
      initVolChanger(vol, VolMapUtils.getBeatVolStrings()[4], -1, null, volListener);
      
      vol = (VolChanger)findViewById(R.id.vol3_3);
      initVolChanger(vol, VolMapUtils.getBeatVolStrings()[5], -1, null, volListener);
      
      vol = (VolChanger)findViewById(R.id.vol5);
      initVolChanger(vol, VolMapUtils.getBeatVolStrings()[6], -1, null, volListener);
      
      vol = (VolChanger)findViewById(R.id.vol7);
      initVolChanger(vol, VolMapUtils.getBeatVolStrings()[7], -1, null, volListener);
      
      // keep vol4 and vol3_1 in sync:
      VolChanger vol_AccNull = (VolChanger)findViewById(R.id.vol3_1);
      // The two directions pass different flags: vol3_1 drives vol4 with true, as the clear button
      // does, while vol4 mirrors into vol3_1 with false, the flag SetUiValues uses when restoring
      // stored values.
      vol_AccNull.addVolumeChangedEventListener((VolChanger.VolumeChangedEvent eventArg) -> {((VolChanger)findViewById(R.id.vol4)).setVolume(eventArg.vol, true); });

      VolChanger vol_Beat4Null = (VolChanger)findViewById(R.id.vol4);
      vol_Beat4Null.addVolumeChangedEventListener((VolChanger.VolumeChangedEvent eventArg) -> {((VolChanger)findViewById(R.id.vol3_1)).setVolume(eventArg.vol, false); });
      
      ////////////////////// Clear Button:
      final StandardButton btClear = (StandardButton)findViewById(R.id.btBeat_AccentsClear);
      btClear.setTextColor(getResources().getColor(R.color.toggleButtonUnSelectedText));
      btClear.setMargin(0, 0, 0, 0);
      // Labels longer than six characters get tiny text and no padding so they fit the button.
      if(btClear.getText().length() > 6) {
          btClear.setTextSize(UIHelper.TextSizeEnum.Tiny);
          btClear.setPadding(0, 0, 0, 0);
      }
      // Clear sets both first-beat changers to the activity's default volume and every other beat
      // and accent changer to 0, each time passing true.
      btClear.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              ((VolChanger)findViewById(R.id.vol4)).setVolume(activity.getDefaultVolumeForFirstBeatOnClear(), true);
              ((VolChanger)findViewById(R.id.vol16_2)).setVolume(0, true);
              ((VolChanger)findViewById(R.id.vol8)).setVolume(0, true);
              ((VolChanger)findViewById(R.id.vol16_4)).setVolume(0, true);
              ((VolChanger)findViewById(R.id.vol3_1)).setVolume(activity.getDefaultVolumeForFirstBeatOnClear(), true);
              ((VolChanger)findViewById(R.id.vol3_2)).setVolume(0, true);
              ((VolChanger)findViewById(R.id.vol3_3)).setVolume(0, true);
              ((VolChanger)findViewById(R.id.vol5)).setVolume(0, true);
              ((VolChanger)findViewById(R.id.vol7)).setVolume(0, true);
              
              // Walks the whole 24 * 16 array that WireUp creates, not only the six bound slots
              // per beat.
              for(VolChanger volChan : activity.getAccVolChanger() ) {
                  volChan.setVolume(0, true);
              }
          }
      });

      
      /////////////// Accents 16 & 3 - Table (layoutBeat_Accents)
      MyTableLayout tableAccVol = (MyTableLayout) findViewById(R.id.tableAccVol);
      tableAccVol.init(6, 8);
      
      VolChanger volchan;
      // 16 accent slots for each of the 24 beats
      VolChanger[] AccVolChangerNew = new VolChanger[24 * 16];
      // The array is stored on the activity before the rows are filled, so the activity,
      // SetUiValues and refreshAccVolVisible all work on this same array.
      activity.setAccVolChanger(AccVolChangerNew);
      // For each beat:
      
      for (int i = 0; i < 24; i++) {
          // add the beat number
          volchan = new VolChanger(getContext(), null);
          // Column 0 of each row is a disabled label changer that shows the 1-based beat number,
          // e.g. "3" for i = 2.
          volchan.init("", R.drawable.volchanger_overlay_lines, String.valueOf(i + 1),
                  imageProvider);
          volchan.setBackgroundResource(R.color.transparent);
          volchan.setEnabled(false);
          tableAccVol.addViewElement(volchan, 0);

          // add the 16 Accents for that beat
          int j = i * 16;  // j is the Accents index
          // this goes through the accents of that beat:
          for (; j < i * 16 + 16; j++) {
              volchan = new VolChanger(getContext(), null);
              // Slot j % 16 follows the index layout of getAccVolStringsForBeat: 0 is the beat
              // itself, 3, 8 and 13 are sixteenths, 5 and 11 are triplets. Only these six are
              // added to the table, in slot order 0, 3, 5, 8, 11, 13, so sixteenths and triplets
              // alternate; the other ten slots are created and stored but never added.
              AccVolChangerNew[j] = volchan;
              switch (j % 16) {
                  case 0:                        
                      tableAccVol.addViewElement(volchan, 1);
                      break;
                  case 3:
                      tableAccVol.addViewElement(volchan, 2);
                      break;
                  case 8:
                      tableAccVol.addViewElement(volchan, 3);
                      break;
                  case 13:
                      tableAccVol.addViewElement(volchan, 4);
                      break;
                  case 5:
                      tableAccVol.addViewElement(volchan, 2);
                      break;
                  case 11:
                      tableAccVol.addViewElement(volchan, 3);
                      break;
              }
          }
          
          // Add two more Dummy volume changers with the "----"-marks only, for styling at beats' end
          volchan = new VolChanger(getContext(), null);
          // Each row ends with two disabled filler changers, in columns 4 and 5, whose margins of
          // -1 sit on their facing sides.
          volchan.init("", R.drawable.volchanger_overlay_lines, null, imageProvider);
          volchan.setBackgroundResource(R.color.transparent);
          volchan.setEnabled(false);
          volchan.setMargin(0, 0, -1, 0);
          tableAccVol.addViewElement(volchan, 4);
          
          volchan = new VolChanger(getContext(), null);
          volchan.init("", R.drawable.volchanger_overlay_lines_end, null, imageProvider);
          volchan.setBackgroundResource(R.color.transparent);
          volchan.setEnabled(false);
          volchan.setMargin(-1, 0, 0, 0);
          tableAccVol.addViewElement(volchan, 5);
          
          // bind the accent changers to their volume map keys:
          String[] beatKey = VolMapUtils.getAccVolStringsForBeat(i);  // add the "acc2" etc. string
          // j is reset to the row start, and beatKey[k] is bound to slot j + k, so the slot and
          // key indexes match; e.g. for beat 2, slot 32 + 8 = 40 gets "acc2_16_3".
          j = i * 16;
          initVolChanger(AccVolChangerNew[j], beatKey[0], R.drawable.volchanger_overlay_acc4_1, null, volListener);
          initVolChanger(AccVolChangerNew[j + 3], beatKey[3], R.drawable.volchanger_overlay_acc4_2, null, volListener);
          initVolChanger(AccVolChangerNew[j + 8], beatKey[8], R.drawable.volchanger_overlay_acc4_2, null, volListener);
          initVolChanger(AccVolChangerNew[j + 13], beatKey[13], R.drawable.volchanger_overlay_acc4_3, null, volListener);
          // The two triplet slots get triplet overlays; the downbeat slot gets the acc4_1 overlay,
          // which refreshAccVolVisible swaps depending on the mode.
          initVolChanger(AccVolChangerNew[j + 5], beatKey[5], R.drawable.volchanger_overlay_acc3_2, null, volListener);
          initVolChanger(AccVolChangerNew[j + 11], beatKey[11], R.drawable.volchanger_overlay_acc3_3, null, volListener);
          
          // refreshAccVolVisible treats table child i as the row of beat i, so exactly one row per
          // beat must be finished here.
          tableAccVol.finishRow();
      }

      final ScrollView accentsScrollViewer = (ScrollView) findViewById(R.id.layoutBeat_Accents_ScrollView);
      accentsScrollViewer.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
          public void onScrollChanged() {
              // The scroll position is only saved into the settings here; this class does not read
              // it back.
              currSet.viewAccentsScrollPos = accentsScrollViewer.getScrollY();
          }
      });
    }

    
    /**
     * Binds a changer to a volume map key, which later comes back as event.element and
     * getElement(). A null listener means the changer never calls setVol itself, as with vol3_1.
     */
    private void initVolChanger(final VolChanger volchanElement, final String volMapKey, 
            final int imageResId, final String overlayText, 
            VolChanger.VolumeChangedEventListener volumeChangedEventListener) {
        volchanElement.init(volMapKey, imageResId, overlayText, imageProvider);
        if(volumeChangedEventListener != null) {
            volchanElement.addVolumeChangedEventListener(volumeChangedEventListener);
        }
    }

    
    /**
     * "refresh" method for GUI -states.
     * Is-visible - states and selected Volumes of all UI elements are updated to the current (shared) settings.
     */
    @Override
    public void SetUiValues() {
        ((HorizSlideWheel)findViewById(R.id.bpbWheel)).setValue(beatManager.getBeatsPerBar());
        
      //// UpdateGuiToSoundArranger Volumes
        VolChanger currVolChanger = (VolChanger)findViewById(R.id.vol4);
        // Each changer reads back the volume stored under its own key, so vol4 and vol3_1 both
        // show the v4 value; false is passed, as in the vol4 to vol3_1 mirror.
        currVolChanger.setVolume(soundArranger.getVol(currVolChanger.getElement()), false);
        
        currVolChanger = (VolChanger)findViewById(R.id.vol16_2);
        currVolChanger.setVolume(soundArranger.getVol(currVolChanger.getElement()), false);
        
        currVolChanger = (VolChanger)findViewById(R.id.vol8);
        currVolChanger.setVolume(soundArranger.getVol(currVolChanger.getElement()), false);
        
        currVolChanger = (VolChanger)findViewById(R.id.vol16_4);
        currVolChanger.setVolume(soundArranger.getVol(currVolChanger.getElement()), false);
        
        currVolChanger = (VolChanger)findViewById(R.id.vol3_1);
        currVolChanger.setVolume(soundArranger.getVol(currVolChanger.getElement()), false);
        
        currVolChanger = (VolChanger)findViewById(R.id.vol3_2);
        currVolChanger.setVolume(soundArranger.getVol(currVolChanger.getElement()), false);
        
        currVolChanger = (VolChanger)findViewById(R.id.vol3_3);
        currVolChanger.setVolume(soundArranger.getVol(currVolChanger.getElement()), false);
        
        currVolChanger = (VolChanger)findViewById(R.id.vol5);
        currVolChanger.setVolume(soundArranger.getVol(currVolChanger.getElement()), false);
        
        currVolChanger = (VolChanger)findViewById(R.id.vol7);
        currVolChanger.setVolume(soundArranger.getVol(currVolChanger.getElement()), false);
        
        // for Accents16
        VolChanger[] accVolChangers = activity.getAccVolChanger();
        // Refreshes the six bound slots for all 24 beats, whatever the current beats per bar,
        // using the array created in WireUp.
        for(int i = 0; i < 24; i++) {
            int j = i * 16;
            accVolChangers[j].setVolume(soundArranger.getVol(accVolChangers[j].getElement()), false);
            accVolChangers[j + 3].setVolume(soundArranger.getVol(accVolChangers[j + 3].getElement()), false);
            accVolChangers[j + 8].setVolume(soundArranger.getVol(accVolChangers[j + 8].getElement()), false);
            accVolChangers[j + 13].setVolume(soundArranger.getVol(accVolChangers[j + 13].getElement()), false);
            accVolChangers[j + 5].setVolume(soundArranger.getVol(accVolChangers[j + 5].getElement()), false);
            accVolChangers[j + 11].setVolume(soundArranger.getVol(accVolChangers[j + 11].getElement()), false);
        }
        
        // Toggle Buttons Beat / Accent16 / Accent3
        ((ToggleButton)findViewById(R.id.btBeat_Beat)).set(!currSet.viewAcc3 && !currSet.viewAcc16);
        ((ToggleButton)findViewById(R.id.btBeat_Accents16)).set(currSet.viewAcc16);
        ((ToggleButton)findViewById(R.id.btBeat_Accents3)).set(currSet.viewAcc3);
        // The beat panel is visible exactly when neither accent flag is set, matching the toggle
        // states set just above.
        findViewById(R.id.layoutBeat_Beat).setVisibility(currSet.viewAcc3 || currSet.viewAcc16 ? View.GONE : View.VISIBLE);
        findViewById(R.id.layoutBeat_Accents).setVisibility(currSet.viewAcc3 || currSet.viewAcc16 ? View.VISIBLE : View.GONE);        
    }



    /**
     * Handles the selection of the current Accent visible mode.
     * The selected one is either the ACCENT16 or ACCENT3. 
     * Does not consider if the plain BEAT-setting is selected, of course.
     */
    public void refreshAccVolVisible() {
        // Does nothing while the beats-per-bar wheel is still rolling, so a refresh requested
        // during a spin is skipped.
        if (((HorizSlideWheel)findViewById(R.id.bpbWheel)).isRollingActive()) return;
       
        MyTableLayout tableAccVol = (MyTableLayout) findViewById(R.id.tableAccVol);
    
        // show only the current beats and change the inner Triplets visibility
        for (int i = 0; i < beatManager.getBeatsPerBar(); i++) {
            // Rows 0 to beatsPerBar-1 are shown; e.g. with 4 beats per bar rows 0 to 3 are made
            // visible here.
            TableRow row = (TableRow) tableAccVol.getChildAt(i);
            row.setVisibility(View.VISIBLE);
    
            // Child indexes depend on the order of addViewElement calls in WireUp: triplet mode
            // hides children 2, 4 and 6 and shows 3, 5 and 7, and the other mode does the reverse.
            // Any change to that order must be matched here.
            if (currSet.viewAcc3) {
                // set the [1] accent Volume changer of each beat to Drawable 3-1
                row.getChildAt(2).setVisibility(View.GONE);
                row.getChildAt(4).setVisibility(View.GONE);
                row.getChildAt(6).setVisibility(View.GONE);
                
                row.getChildAt(3).setVisibility(View.VISIBLE);
                row.getChildAt(5).setVisibility(View.VISIBLE);
                row.getChildAt(7).setVisibility(View.VISIBLE);
                
                VolChanger volchan_acc = (VolChanger) row.getChildAt(1);
                // Child 1 is the downbeat changer; between modes only its overlay image changes,
                // while its key stays "accN".
                volchan_acc.setContentBitmap(R.drawable.volchanger_overlay_acc3_1);
            }
            else {
                // show the [1] accent Volume changer of each beat with Drawable 4-1
                row.getChildAt(2).setVisibility(View.VISIBLE);
                row.getChildAt(4).setVisibility(View.VISIBLE);
                row.getChildAt(6).setVisibility(View.VISIBLE);
                
                row.getChildAt(3).setVisibility(View.GONE);
                row.getChildAt(5).setVisibility(View.GONE);
                row.getChildAt(7).setVisibility(View.GONE);
                
                final VolChanger volchan_acc = (VolChanger) row.getChildAt(1);
                volchan_acc.setContentBitmap(R.drawable.volchanger_overlay_acc4_1);
            }
        }
    
        // The remaining rows up to 23 become INVISIBLE rather than GONE, so they keep their space
        // in the layout.
        for (int i = beatManager.getBeatsPerBar(); i < 24; i++) {
            tableAccVol.getChildAt(i).setVisibility(View.INVISIBLE);
        }
    }

}
