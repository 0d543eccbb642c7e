/*
 * Wires up the sound section of the metronome screen: text sizes and note bitmaps, a map from the
 * twelve sound text and image view ids to sound element types, a sound-change listener and an
 * edit-sounds button. Clicking a sound view opens a dialog that lists every raw sound. Picking one
 * replaces that element's sound in the current sound map, pushes the settings to the beat list and
 * redraws the section. refreshSoundChangeViews reads the id map and the listener back from the
 * activity, so WireUp must run before it or SetUiValues. Raw-sound play mode is restarted when a
 * dialog opens and stopped when it closes.
 */
package mh.knoedelbart.metronomerous.uiwireup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.sound.RawSound;
import mh.knoedelbart.metronomerous.sound.SoundArranger;
import mh.knoedelbart.metronomerous.sound.SoundResManager;
import mh.knoedelbart.metronomerous.util.UIHelper;
import mh.knoedelbart.metronomerous.views.StandardButton;
import mh.knoedelbart.metronomerous.views.ToggleButton;
import mh.knoedelbart.metronomerous.views.mainmenu.PlayButton;

/**
 * Adds sound-specific wiring on top of UiWireupBase, which supplies activity, imageProvider,
 * findViewById and getResources.
 */
public class UiWireupSound extends UiWireupBase {
  /**
   * The arranger whose current sound map the dialog changes and whose state
   * refreshSoundChangeViews displays.
   */
  private final SoundArranger soundArranger;

  public UiWireupSound(MetronomiconActivity activity, SoundArranger soundArranger) {
    super(activity);
    this.soundArranger = soundArranger;
  }

  /**
   * One-time setup of the sound views. Both dialogs are built again on every click, so they always
   * show the current sound list.
   */
  public void WireUp() {
    // Read once and captured by the listeners, so the dialogs use the orientation in effect at
    // wire-up time.
    final boolean landscape = MetronomiconActivity.landscape;
    // Used below only as the source of the Context that the dialogs are built with.
    final PlayButton btStartStop = (PlayButton) findViewById(R.id.btStartStop);

    //start caption: Sound
    ((ToggleButton) findViewById(R.id.btCaption_Sound)).init(0, 0, true, imageProvider);


    //set listener for sound change actions
    View.OnClickListener soundChangeListener = new View.OnClickListener() {
      // v is one of the twelve sound text or image views, and its id selects which sound element
      // the chosen sound will replace.
      public void onClick(View v) {
        // Play mode is restarted so the preview buttons in the dialog can play; the dialog's
        // positive button stops it again.
        RawSound.stopPlayMode();
        RawSound.startPlayMode();

        // The map is filled later in WireUp via setViewToSoundType, so this lookup only works for
        // ids placed in that map.
        final SoundArranger.elementSoundType type = activity.getViewToSoundType().get(v.getId());
        ArrayList<String> soundStrings = SoundResManager.getRawSoundStringsForUi();
        Context context = btStartStop.getContext();

        // Nesting: vertical root, then a scroll view, then one horizontal row holding two or four
        // equal columns.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        ScrollView scrollView = new ScrollView(context);
        layout.addView(scrollView);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        scrollView.addView(ll);

        LinearLayout llVertical1 = new LinearLayout(context);
        llVertical1.setOrientation(LinearLayout.VERTICAL);
        ll.addView(llVertical1);
        // The cast holds because addView on a LinearLayout gives the child default
        // LinearLayout.LayoutParams, so this must come after addView.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llVertical1.getLayoutParams();
        // Width 0 with equal weights splits the row into equal columns, whatever their contents.
        params.width = 0; // 0, add weight, if it is same value, it will take same width
        params.weight = 1; // if weight is 1 both, it will take same width
        llVertical1.setLayoutParams(params);

        LinearLayout llVertical2 = new LinearLayout(context);
        llVertical2.setOrientation(LinearLayout.VERTICAL);
        ll.addView(llVertical2);
        params = (LinearLayout.LayoutParams) llVertical2.getLayoutParams();
        params.width = 0; // 0, add weight, if it is same value, it will take same width
        params.weight = 1; // if weight is 1 both, it will take same width
        llVertical2.setLayoutParams(params);

        LinearLayout llVertical3 = new LinearLayout(context);
        LinearLayout llVertical4 = new LinearLayout(context);
        // Landscape adds two more columns, giving four. In portrait the third and fourth layouts
        // are created but never attached.
        if (landscape) {
          llVertical3.setOrientation(LinearLayout.VERTICAL);
          ll.addView(llVertical3);
          params = (LinearLayout.LayoutParams) llVertical3.getLayoutParams();
          params.width = 0; // 0, add weight, if it is same value, it will take same width
          params.weight = 1; // if weight is 1 both, it will take same width
          llVertical3.setLayoutParams(params);

          llVertical4.setOrientation(LinearLayout.VERTICAL);
          ll.addView(llVertical4);
          params = (LinearLayout.LayoutParams) llVertical4.getLayoutParams();
          params.width = 0; // 0, add weight, if it is same value, it will take same width
          params.weight = 1; // if weight is 1 both, it will take same width
          llVertical4.setLayoutParams(params);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);

        UIHelper.setDefaultPadding(ll);

        // The dialog is shown before the sound rows are added; rows added afterwards still appear
        // inside the live layout.
        final AlertDialog alertDialog = builder.create();
        // All row buttons close the dialog through this button, so play mode is stopped in this
        // one listener.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            RawSound.stopPlayMode();
          }
        });
        alertDialog.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copies the window's current attributes so that only the width and, in portrait, the
        // vertical offset change.
        lp.copyFrom(alertDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        if (!landscape) {
          //if in portrait, we move up a bit
          lp.y = -100;
        }
        alertDialog.getWindow().setAttributes(lp);

        // Sounds are dealt round-robin into the columns. With 7 sounds in landscape, i%4 puts 0
        // and 4 in column 1, 1 and 5 in column 2, 2 and 6 in column 3, and 3 in column 4. In
        // portrait, i%2 puts 0, 2, 4, 6 left and 1, 3, 5 right.
        for(int i=0; i<soundStrings.size(); i++) {
          LinearLayout linearLayout = new LinearLayout(context);
          linearLayout.setOrientation(LinearLayout.HORIZONTAL);

          // Captured by the three listeners below; each turns it back into a RawSoundId only when
          // clicked, and does nothing if no id matches.
          final String content = soundStrings.get(i);
          if (!landscape) {
            if (i%2 == 0) {
              llVertical1.addView(linearLayout);
            } else {
              llVertical2.addView(linearLayout);
            }
          } else {
            switch (i % 4) {
              case 0:
                llVertical1.addView(linearLayout);
                break;
              case 1:
                llVertical2.addView(linearLayout);
                break;
              case 2:
                llVertical3.addView(linearLayout);
                break;
              case 3:
                llVertical4.addView(linearLayout);
                break;
            }
          }
          // Selecting a name writes the sound into the current map for the clicked element type,
          // syncs the beat list and redraws with exchange still allowed. The dialog can only be
          // opened while the listener is attached, and that happens only when exchange is allowed.
          View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
              SoundResManager.RawSoundId id = SoundResManager.getRawSoundIdForString(content);
              if (id != null) {
                soundArranger.changeSoundInCurSoundMap(type, id);
                activity.getBeatList().updateSoundArrangerSettings(soundArranger);
                refreshSoundChangeViews(true);

                //refresh sound57Image
                findViewById(R.id.sound57Image).setVisibility(View.GONE);
                findViewById(R.id.sound57Image).setVisibility(View.VISIBLE);
              }

              //close the dialog
              alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
          };

          // Opens the editor for this raw sound, passing the activity along.
          View.OnClickListener clickListenerEdit = new View.OnClickListener() {
              public void onClick(View v) {
                SoundResManager.RawSoundId id = SoundResManager.getRawSoundIdForString(content);
                if (id != null) {
                  SoundResManager.getInstance().editSingleRawSound(id, activity);

                }
              }
          };

          // Plays only this one sound, as a preview.
          View.OnClickListener clickListenerPlay = new View.OnClickListener() {
            public void onClick(View v) {
              SoundResManager.RawSoundId id = SoundResManager.getRawSoundIdForString(content);
              if (id != null) {
                SoundResManager.playSingleRawSound(id);
              }
            }
          };


          // Name button: with width 0, the last argument is its weight. A plain row is 3 + 1 for
          // the play button; an editable row is 2 + 1 + 1. Every row with a play button therefore
          // totals 4, and the buttons line up across columns.
          StandardButton sb = new StandardButton(context, null);
          sb.setText(content);
          sb.setOnClickListener(clickListener);
          linearLayout.addView(sb);
          UIHelper.setViewHeightWidthWeight(sb, UIHelper.NO_CHANGE, 0, 3);
          sb.setMargin(1, 1, 0, 1);
          // Drops horizontal padding but keeps the existing top and bottom padding, giving long
          // sound names more room.
          sb.setPadding(0, sb.getPaddingTop(), 0, sb.getPaddingBottom());

          // Editable sounds get an edit button between the name and the play button. The name
          // shrinks to weight 2 and its text is right-aligned.
          if (SoundResManager.isEditableSound(content)) {
            StandardButton sbEdit = new StandardButton(context, null);
            linearLayout.addView(sbEdit);
            sbEdit.setBitmap(R.drawable.icon_edit_light, imageProvider);

            UIHelper.setViewHeightWidthWeight(sbEdit, UIHelper.NO_CHANGE, 0, 1);
            sbEdit.setMargin(0, 1, 0, 1);
            sbEdit.setOnClickListener(clickListenerEdit);
            UIHelper.setViewHeightWidthWeight(sb, UIHelper.NO_CHANGE, 0, 2);
            sb.setGravity(Gravity.RIGHT);
          }

          // The entry "-" gets no play button, so its name button alone fills the row.
          if (!content.equals("-")) {
            StandardButton sbPlay = new StandardButton(context, null);
            linearLayout.addView(sbPlay);
            sbPlay.setBitmap(R.drawable.symbol_sound, imageProvider);

            UIHelper.setViewHeightWidthWeight(sbPlay, UIHelper.NO_CHANGE, 0, 1);
            sbPlay.setMargin(0, 1, 1, 1);
            sbPlay.setOnClickListener(clickListenerPlay);
          }
        }
      }
    };
    // Stored in the activity; refreshSoundChangeViews fetches it from there and attaches it to the
    // sound views only when exchange is allowed.
    activity.setSoundChangeListener(soundChangeListener);


    //tiny text size for the individual sound map buttons, note images for the sound buttons
    ((StandardButton) findViewById(R.id.btSoundMapIndividual1)).setTextSize(UIHelper.TextSizeEnum.Tiny);
    ((StandardButton) findViewById(R.id.btSoundMapIndividual2)).setTextSize(UIHelper.TextSizeEnum.Tiny);
    ((StandardButton) findViewById(R.id.btSoundMapIndividual3)).setTextSize(UIHelper.TextSizeEnum.Tiny);
    ((StandardButton) findViewById(R.id.soundAccImage)).setBitmap(R.drawable.nacc_transparent_white,
        imageProvider);
    ((StandardButton) findViewById(R.id.sound4Image)).setBitmap(R.drawable.n4_transparent_white,
        imageProvider);
    ((StandardButton) findViewById(R.id.sound8Image)).setBitmap(R.drawable.n8_transparent_white,
        imageProvider);
    ((StandardButton) findViewById(R.id.sound16Image)).setBitmap(R.drawable.n16_transparent_white,
        imageProvider);
    ((StandardButton) findViewById(R.id.sound3Image)).setBitmap(R.drawable.n3_transparent_white,
        imageProvider);
    ((StandardButton) findViewById(R.id.sound57Image)).setBitmap(R.drawable.n5_transparent_white,
        imageProvider);
    ((StandardButton) findViewById(R.id.sound57Image)).setImageBorder(0);
    // Landscape shrinks the preset, edit-sounds and sound text labels to tiny; portrait uses
    // medium for the six sound texts.
    if (landscape) {
      //tiny text sizes in landscape
      ((StandardButton) findViewById(R.id.btSoundMapPreset1)).setTextSize(UIHelper.TextSizeEnum.Tiny);
      ((StandardButton) findViewById(R.id.btSoundMapPreset2)).setTextSize(UIHelper.TextSizeEnum.Tiny);
      ((StandardButton) findViewById(R.id.btSoundMapPreset3)).setTextSize(UIHelper.TextSizeEnum.Tiny);
      ((StandardButton) findViewById(R.id.btSoundMapPreset4)).setTextSize(UIHelper.TextSizeEnum.Tiny);
      ((StandardButton) findViewById(R.id.btSoundMapPreset5)).setTextSize(UIHelper.TextSizeEnum.Tiny);
      ((StandardButton) findViewById(R.id.btSoundMapPreset6)).setTextSize(UIHelper.TextSizeEnum.Tiny);
      ((StandardButton) findViewById(R.id.btEditSounds)).setTextSize(UIHelper.TextSizeEnum.Tiny);
      UIHelper.setTinyTextSizeToTextView(R.id.soundAccText);
      UIHelper.setTinyTextSizeToTextView(R.id.sound4Text);
      UIHelper.setTinyTextSizeToTextView(R.id.sound8Text);
      UIHelper.setTinyTextSizeToTextView(R.id.sound16Text);
      UIHelper.setTinyTextSizeToTextView(R.id.sound3Text);
      UIHelper.setTinyTextSizeToTextView(R.id.sound57Text);
    } else {
      //medium text sizes for the 6 sound texts in portrait
      UIHelper.setMediumTextSizeToTextView(R.id.soundAccText);
      UIHelper.setMediumTextSizeToTextView(R.id.sound4Text);
      UIHelper.setMediumTextSizeToTextView(R.id.sound8Text);
      UIHelper.setMediumTextSizeToTextView(R.id.sound16Text);
      UIHelper.setMediumTextSizeToTextView(R.id.sound3Text);
      UIHelper.setMediumTextSizeToTextView(R.id.sound57Text);
    }
    // Each element has two keys, its text id and its image id, both mapped to the same type.
    // Clicking either view opens the dialog for the same element. refreshSoundChangeViews also
    // uses the text keys to choose each label's description.
    HashMap<Integer, SoundArranger.elementSoundType> hashMap = new HashMap<Integer, SoundArranger.elementSoundType>();
    //texts are in same order as images
    hashMap.put(R.id.soundAccText, SoundArranger.elementSoundType.stAcc);
    hashMap.put(R.id.sound4Text, SoundArranger.elementSoundType.st4);
    hashMap.put(R.id.sound8Text, SoundArranger.elementSoundType.st8);
    hashMap.put(R.id.sound16Text, SoundArranger.elementSoundType.st16);
    hashMap.put(R.id.sound3Text, SoundArranger.elementSoundType.st3);
    hashMap.put(R.id.sound57Text, SoundArranger.elementSoundType.st57);
    hashMap.put(R.id.soundAccImage, SoundArranger.elementSoundType.stAcc);
    hashMap.put(R.id.sound4Image, SoundArranger.elementSoundType.st4);
    hashMap.put(R.id.sound8Image, SoundArranger.elementSoundType.st8);
    hashMap.put(R.id.sound16Image, SoundArranger.elementSoundType.st16);
    hashMap.put(R.id.sound3Image, SoundArranger.elementSoundType.st3);
    hashMap.put(R.id.sound57Image, SoundArranger.elementSoundType.st57);
    activity.setViewToSoundType(hashMap);

    //...and buttons to edit sounds
    StandardButton sb = (StandardButton) findViewById(R.id.btEditSounds);
    sb.setMargin(0, 0, 0, 0);
    // Tiny text in landscape, small in portrait.
    sb.setTextSize(landscape ? UIHelper.TextSizeEnum.Tiny : UIHelper.TextSizeEnum.Small);
    sb.setMargin(0, 0, 0, 0);
    // Opens a dialog listing the six fixed editable sounds, each with a name button that opens its
    // editor and a play button.
    findViewById(R.id.btEditSounds).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // As in the sound-change dialog, play mode is restarted so previews can play; the close
        // button stops it.
        RawSound.stopPlayMode();
        RawSound.startPlayMode();

        Context context = btStartStop.getContext();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(ll);

        LinearLayout llVertical1 = new LinearLayout(context);
        llVertical1.setOrientation(LinearLayout.VERTICAL);
        ll.addView(llVertical1);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llVertical1.getLayoutParams();
        params.width = 0; // 0, add weight, if it is same value, it will take same width
        params.weight = 1; // if weight is 1 both, it will take same width
        llVertical1.setLayoutParams(params);

        LinearLayout llVertical2 = new LinearLayout(context);
        llVertical2.setOrientation(LinearLayout.VERTICAL);
        ll.addView(llVertical2);
        params = (LinearLayout.LayoutParams) llVertical2.getLayoutParams();
        params.width = 0; // 0, add weight, if it is same value, it will take same width
        params.weight = 1; // if weight is 1 both, it will take same width
        llVertical2.setLayoutParams(params);


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(ll);

        UIHelper.setDefaultPadding(layout);

        String content;
        // Six fixed keys, placed by i%2: saw1, sin1 and square1 go in the left column, and saw2,
        // sin2 and square2 in the right. Each row pairs variants 1 and 2 of one waveform.
        for(int i=0; i<6; i++) {
          LinearLayout linearLayout = new LinearLayout(context);
          linearLayout.setOrientation(LinearLayout.HORIZONTAL);

          SoundResManager.RawSoundId key = null;
          switch (i) {
            case 0: key = SoundResManager.RawSoundId.saw1; break;
            case 1: key = SoundResManager.RawSoundId.saw2; break;
            case 2: key = SoundResManager.RawSoundId.sin1; break;
            case 3: key = SoundResManager.RawSoundId.sin2; break;
            case 4: key = SoundResManager.RawSoundId.square1; break;
            case 5: key = SoundResManager.RawSoundId.square2; break;
          }
          content = SoundResManager.getRawSoundString(key);

          if (i%2 == 0) {
            llVertical1.addView(linearLayout);
          } else {
            llVertical2.addView(linearLayout);
          }

          // A final copy is needed because key is reassigned on every pass, and the anonymous
          // listener can only capture a final local.
          final SoundResManager.RawSoundId keyForListener = key;
          View.OnClickListener clickListenerEdit = new View.OnClickListener() {
            public void onClick(View v) {
              if (keyForListener != null) {
                SoundResManager.getInstance().editSingleRawSound(keyForListener, activity);
              }
            }
          };

          // The play listener turns the display string back into an id, whereas the edit listener
          // uses the key directly.
          final String contentForPlayListener = content;
          View.OnClickListener clickListenerPlay = new View.OnClickListener() {
            public void onClick(View v) {
              SoundResManager.RawSoundId id = SoundResManager.getRawSoundIdForString(contentForPlayListener);
              if (id != null) {
                SoundResManager.playSingleRawSound(id);
              }
            }
          };


          // In this dialog the name button opens the editor instead of selecting the sound.
          // Weights are 3 for the name and 1 for play, as in the plain rows above.
          StandardButton sb = new StandardButton(context, null);
          sb.setText(content);
          sb.setOnClickListener(clickListenerEdit);
          linearLayout.addView(sb);
          UIHelper.setViewHeightWidthWeight(sb, UIHelper.NO_CHANGE, 0, 3);
          sb.setMargin(1, 1, 0, 1);
          sb.setPadding(0, sb.getPaddingTop(), 0, sb.getPaddingBottom());

          StandardButton sbPlay = new StandardButton(context, null);
          linearLayout.addView(sbPlay);
          sbPlay.setBitmap(R.drawable.symbol_sound, imageProvider);

          UIHelper.setViewHeightWidthWeight(sbPlay, UIHelper.NO_CHANGE, 0, 1);
          sbPlay.setMargin(0, 1, 1, 1);
          sbPlay.setOnClickListener(clickListenerPlay);
        }
        // The outer layout, which holds the two columns, is handed to the helper; its close button
        // stops play mode.
        UIHelper.ShowOkDialog(0, layout, R.string.dialogButtonClose, context, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            RawSound.stopPlayMode();
          }
        });
      }
    });

  }
  /**
   * Sounds may only be exchanged while the arranger reports an editable sound map as selected.
   */
  public void SetUiValues() {
    refreshSoundChangeViews(soundArranger.editableSoundMapSelected());
  }

  /**
   * Redraws the nine sound-map buttons and the twelve sound views. soundExchangeAllowed decides
   * whether the sound views open the change dialog.
   */
  public void refreshSoundChangeViews(boolean soundExchangeAllowed) {
    Resources res = getResources();

    int idColorBackNormal = res.getColor(R.color.buttonBackground);
    int idColorText = res.getColor(R.color.activatedText);

    Button btActiveSoundMap = null;
    Button[] buttons = {(Button) findViewById(R.id.btSoundMapPreset1),
                        (Button) findViewById(R.id.btSoundMapPreset2),
                        (Button) findViewById(R.id.btSoundMapPreset3),
                        (Button) findViewById(R.id.btSoundMapPreset4),
                        (Button) findViewById(R.id.btSoundMapPreset5),
                        (Button) findViewById(R.id.btSoundMapPreset6),
                        (Button) findViewById(R.id.btSoundMapIndividual1),
                        (Button) findViewById(R.id.btSoundMapIndividual2),
                        (Button) findViewById(R.id.btSoundMapIndividual3)};
    // All nine buttons are reset first, so only the button for the current map stays highlighted
    // after the switch below.
    for(Button button : buttons) {
      button.setBackgroundColor(idColorBackNormal);
      button.setTextColor(idColorText);
    }

    // p1 to p6 map to preset buttons 0 to 5, and i1 to i3 to individual buttons 6 to 8. Any other
    // value leaves btActiveSoundMap null, and nothing is highlighted.
    switch(soundArranger.getCurSoundMapEnum()) {
      case p1: btActiveSoundMap = buttons[0]; break;
      case p2: btActiveSoundMap = buttons[1]; break;
      case p3: btActiveSoundMap = buttons[2]; break;
      case p4: btActiveSoundMap = buttons[3]; break;
      case p5: btActiveSoundMap = buttons[4]; break;
      case p6: btActiveSoundMap = buttons[5]; break;
      case i1: btActiveSoundMap = buttons[6]; break;
      case i2: btActiveSoundMap = buttons[7]; break;
      case i3: btActiveSoundMap = buttons[8]; break;
    }
    if (btActiveSoundMap != null) {
      btActiveSoundMap.setBackgroundColor(res.getColor(R.color.toggleButtonSelectedBackground));
      btActiveSoundMap.setTextColor(res.getColor(R.color.toggleButtonSelectedText));
    }

    // Order matters: indexes 0 to 5 are the text views, treated as TextViews below, and 6 to 11
    // are the images, the only views that get enabled or disabled.
    View[] soundViews = {
      //0-5: texts, in same order as the images 6-11
      findViewById(R.id.soundAccText),
      findViewById(R.id.sound4Text),
      findViewById(R.id.sound8Text),
      findViewById(R.id.sound16Text),
      findViewById(R.id.sound3Text),
      findViewById(R.id.sound57Text),

      findViewById(R.id.soundAccImage),
      findViewById(R.id.sound4Image),
      findViewById(R.id.sound8Image),
      findViewById(R.id.sound16Image),
      findViewById(R.id.sound3Image),
      findViewById(R.id.sound57Image) };

    //show texts as sounds:
    for(int i=0; i<6; i++) {
      // The text id gives the element type through the map built in WireUp; the label then shows
      // the arranger's description of that element's sound.
      SoundArranger.elementSoundType v = activity.getViewToSoundType().get(soundViews[i].getId());
      ((TextView)soundViews[i]).setText(soundArranger.getSoundDescr(v));
    }

    for(int i=0; i<soundViews.length; i++) {
      View b = soundViews[i];
      // Passing null removes the change listener when exchange is not allowed, so tapping a sound
      // view opens no dialog.
      b.setOnClickListener(soundExchangeAllowed ? activity.getSoundChangeListener() : null);

      //only the image buttons get enabled or disabled
      if (i>=6) {
        // Text views stay enabled, so only the note images show the disabled state.
        b.setEnabled(soundExchangeAllowed);
      }
    }
  }

}
