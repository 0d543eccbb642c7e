/*
 * Connects the settings screen's widgets to an ApplicationSettingsV3 object in both directions.
 * WireUp sizes texts and views from MetronomiconActivity.screenFactor and installs listeners. Each
 * user change is written into currentSettings, and many changes are applied at once to the
 * activity window, the beat manager, the sound arranger or the main menu info. SetUiValues goes
 * the other way and pushes stored values into the widgets. Because CompoundButton.setChecked
 * notifies checked-change listeners whenever the state really changes, SetUiValues also reruns the
 * side effects of the listeners WireUp installed; if WireUp has not run yet, it only sets widget
 * states.
 */
package mh.knoedelbart.metronomerous.uiwireup;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.ScrollView;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.settings.ApplicationSettingsV3;
import mh.knoedelbart.metronomerous.sound.SoundArranger;
import mh.knoedelbart.metronomerous.util.UIHelper;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;
import mh.knoedelbart.metronomerous.views.StandardButton;
import mh.knoedelbart.metronomerous.views.mainmenu.MainMenuInfoManager;

/**
 * Listeners mutate the shared settings object in place, so any other code holding the same
 * ApplicationSettingsV3 reference sees each change immediately, with no separate save step here.
 */
public class UiWireupSettings extends UiWireupBase {

  /**
   * Receives window flags, requested orientation, dialogs and the setEffectiveDelays and
   * refreshSpeedUis calls.
   */
  private final MetronomiconActivity metronomiconActivity;
  /**
   * Holds the noise generation value itself; this screen reads and writes it here and never in
   * currentSettings.
   */
  private final SoundArranger soundArranger;
  /**
   * Written by almost every listener in WireUp and read by SetUiValues to fill the widgets.
   */
  private final ApplicationSettingsV3 currentSettings;

  /**
   * The activity also goes to the base class, which supplies findViewById, initWheel, beatManager
   * and mainMenuInfoListener; none of these are declared in this class.
   */
  public UiWireupSettings(MetronomiconActivity metronomiconActivity, SoundArranger soundArranger, ApplicationSettingsV3 currentSettings) {
    super(metronomiconActivity);
    this.metronomiconActivity = metronomiconActivity;
    this.soundArranger = soundArranger;
    this.currentSettings = currentSettings;
  }

  /**
   * Meant to run once per inflated layout: the scroll listener is added to the view tree observer
   * and would pile up on repeated calls, while each setOn...Listener call replaces the earlier
   * listener.
   */
  @Override
  public void WireUp() {
    // Scale for all pixel sizes below. The int casts truncate, so a factor of 1.5 turns the 55
    // unit button height into 82 pixels, not 83.
    float screenFactor = MetronomiconActivity.screenFactor;

    ScrollView svSettings = (ScrollView) findViewById(R.id.scrollViewSettings);
    // Runs on every scroll step and overwrites the stored offset, so the settings object always
    // holds the latest scroll position of this screen.
    svSettings.getViewTreeObserver().addOnScrollChangedListener(() -> {
      currentSettings.viewSettingsScrollPos = svSettings.getScrollY();
    });

    UIHelper.setMediumTextSizeToTextView(R.id.tvSettingsBackupCaption);
    UIHelper.setSmallTextSizeToTextView(R.id.tvSettingsBackup);
    UIHelper.setSmallTextSizeToTextView(R.id.tvSettingsRestore);
    // Shared height for every standard button on this screen; with a factor of 2 it is 110 pixels.
    int buttonHeight = (int) (55 * screenFactor);
    UIHelper.setViewHeightWidthWeight(findViewById(R.id.btBackup), buttonHeight, UIHelper.NO_CHANGE, UIHelper.NO_CHANGE);
    UIHelper.setViewHeightWidthWeight(findViewById(R.id.btRestore), buttonHeight, UIHelper.NO_CHANGE, UIHelper.NO_CHANGE);

    UIHelper.setMediumTextSizeToTextView(R.id.tvSettingsResetCaption);
    UIHelper.setSmallTextSizeToTextView(R.id.tvSettingsReset);
    UIHelper.setViewHeightWidthWeight(findViewById(R.id.btReset), buttonHeight, UIHelper.NO_CHANGE, UIHelper.NO_CHANGE);

    UIHelper.setMediumTextSizeToTextView(R.id.tvSettingsPlaying);
    CheckBox cbKeepPlayingInBackground = (CheckBox) findViewById(R.id.cbKeepPlayingInBackground);
    UIHelper.setSmallTextSizeToCheckbox(R.id.cbKeepPlayingInBackground);
    // A click listener, unlike a checked-change listener, runs only on user taps. So the warning
    // dialog never appears when SetUiValues calls setChecked.
    cbKeepPlayingInBackground.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        currentSettings.keepPlayingInBackground = cbKeepPlayingInBackground.isChecked();
        if (currentSettings.keepPlayingInBackground) {
          // The warning appears only when the option is switched on, never when it is switched
          // off.
          UIHelper.showMessageDialog(R.string.settingsKeepPlayingInBackgroundWarning, metronomiconActivity);
        }
      }
    });
    UIHelper.setSmallTextSizeToTextView(R.id.tvSettingsCountInCaption);
    // Count-in bars go to three places at once: the settings, the beat manager and the main menu
    // summary. This keeps them in step while the wheel moves.
    initWheel(R.id.countinWheel, 0, 99, true, event -> {
      currentSettings.countInBars = event.value;
      beatManager.setCountInBars(event.value);
      mainMenuInfoListener.setSingleInfo(MainMenuInfoManager.MainMenuSingleInfoTopics.CountInBars, event.value);
    });
    UIHelper.setSmallTextSizeToTextView(R.id.tvSettingsCountInWheel);
    UIHelper.setViewHeightWidthWeight(findViewById(R.id.countinWheel), (int) (50 * screenFactor), UIHelper.NO_CHANGE, UIHelper.NO_CHANGE);

    CheckBox cbKeepScreenOn = (CheckBox) findViewById(R.id.cbKeepScreenOn);
    UIHelper.setSmallTextSizeToCheckbox(R.id.cbKeepScreenOn);
    // Both the layout's keepScreenOn and the window flag are set or cleared together, so each
    // mechanism follows the checkbox state.
    cbKeepScreenOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        currentSettings.keepScreenOn = isChecked;
        findViewById(R.id.outerMainLayout).setKeepScreenOn(currentSettings.keepScreenOn);
        if (currentSettings.keepScreenOn) {
          metronomiconActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
          metronomiconActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      }
    });

    UIHelper.setSmallTextSizeToTextView(R.id.tvBypassAudioFocusCaption);
    CheckBox cbBypassAudioFocus = (CheckBox) findViewById(R.id.cbBypassAudioFocus);
    UIHelper.setSmallTextSizeToCheckbox(R.id.cbBypassAudioFocus);
    // Also a click listener, so restoring the box in SetUiValues does not write the value back
    // here.
    cbBypassAudioFocus.setOnClickListener(v -> currentSettings.bypassAudioFocus = cbBypassAudioFocus.isChecked());

    UIHelper.setMediumTextSizeToTextView(R.id.tvSettingsOrientation);
    UIHelper.setSmallTextSizeToRb(R.id.rbSettingsPortrait);
    UIHelper.setSmallTextSizeToRb(R.id.rbSettingsLandscape);
    UIHelper.setSmallTextSizeToRb(R.id.rbSettingsBoth);
    RadioButton rbSettingsPortrait = (RadioButton) findViewById(R.id.rbSettingsPortrait);
    RadioButton rbSettingsLandscape = (RadioButton) findViewById(R.id.rbSettingsLandscape);
    RadioButton rbSettingsBoth = (RadioButton) findViewById(R.id.rbSettingsBoth);
    // One listener serves all three buttons. It ignores isChecked and recomputes from the state of
    // all three, so it also runs when a button becomes unchecked. During a switch it can briefly
    // see none checked and pick 3, until the newly checked button fires it again. Any state
    // without portrait or landscape checked maps to 3.
    CompoundButton.OnCheckedChangeListener orientationListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (rbSettingsPortrait.isChecked()) {
          currentSettings.orientation = 1;
        } else if (rbSettingsLandscape.isChecked()) {
          currentSettings.orientation = 2;
        } else {
          currentSettings.orientation = 3;
        }

        // 1 locks portrait, 2 locks landscape, and 3 leaves rotation to the system through
        // SCREEN_ORIENTATION_UNSPECIFIED.
        if (currentSettings.orientation == 1) {
          metronomiconActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (currentSettings.orientation == 2) {
          metronomiconActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
          metronomiconActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
      }
    };
    rbSettingsPortrait.setOnCheckedChangeListener(orientationListener);
    rbSettingsLandscape.setOnCheckedChangeListener(orientationListener);
    rbSettingsBoth.setOnCheckedChangeListener(orientationListener);


    UIHelper.setMediumTextSizeToTextView(R.id.tvSettingsTempoDecrIncrTitle);
    UIHelper.setSmallTextSizeToTextView(R.id.tvSettingsTempoDecrIncrRemarks);
    UIHelper.setSmallTextSizeToTextView(R.id.tvSettingTempoDecrIncrModeBpm);
    // Both step sizes are stored as the raw wheel value, without the scaling used for the delays.
    initWheel(R.id.wheelSettingTempoDecrIncrModeBpmStepSize, 1, 50, false, event -> currentSettings.manualTempoDecrInrcBpmStepSize = event.value);
    UIHelper.setViewHeightWidthWeight(findViewById(R.id.wheelSettingTempoDecrIncrModeBpmStepSize), (int) (50 * screenFactor), UIHelper.NO_CHANGE, UIHelper.NO_CHANGE);

    UIHelper.setSmallTextSizeToTextView(R.id.tvSettingTempoDecrIncrModePercent);
    initWheel(R.id.wheelSettingTempoDecrIncrModePercentStepSize, 1, 100, false, event -> currentSettings.manualTempoDecrInrcPercentStepSize = event.value);
    UIHelper.setViewHeightWidthWeight(findViewById(R.id.wheelSettingTempoDecrIncrModePercentStepSize), (int) (50 * screenFactor), UIHelper.NO_CHANGE, UIHelper.NO_CHANGE);

    UIHelper.setSmallTextSizeToRb(R.id.rbSettingsTempoDecrIncrModeClassic);
    RadioButton rbTempoBpm = (RadioButton) findViewById(R.id.rbSettingsTempoDecrIncrModeBpm);
    RadioButton rbTempoPercent = (RadioButton) findViewById(R.id.rbSettingsTempoDecrIncrModePercent);
    RadioButton rbTempoClassic = (RadioButton) findViewById(R.id.rbSettingsTempoDecrIncrModeClassic);
    // The three mode buttons exclude each other in code: the button that becomes checked unchecks
    // the other two. Those unchecks fire the other listeners, but each listener acts only when its
    // own button is checked, so they return without effect.
    rbTempoBpm.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (buttonView.isChecked()) {
        rbTempoPercent.setChecked(false);
        rbTempoClassic.setChecked(false);
        // BPM mode enables only the BPM step wheel, so the unused percent wheel cannot be edited.
        findViewById(R.id.wheelSettingTempoDecrIncrModeBpmStepSize).setEnabled(true);
        findViewById(R.id.wheelSettingTempoDecrIncrModePercentStepSize).setEnabled(false);
        currentSettings.manualTempoDecrIncrMode = MetronomiconActivity.ManualTempoDecrIncrMode.BPM;
      }
    });
    rbTempoPercent.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (buttonView.isChecked()) {
        rbTempoBpm.setChecked(false);
        rbTempoClassic.setChecked(false);
        findViewById(R.id.wheelSettingTempoDecrIncrModeBpmStepSize).setEnabled(false);
        // Percent mode is the mirror case: only the percent step wheel stays editable.
        findViewById(R.id.wheelSettingTempoDecrIncrModePercentStepSize).setEnabled(true);
        currentSettings.manualTempoDecrIncrMode = MetronomiconActivity.ManualTempoDecrIncrMode.PERCENT;
      }
    });
    rbTempoClassic.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (buttonView.isChecked()) {
        rbTempoBpm.setChecked(false);
        rbTempoPercent.setChecked(false);
        // Classic mode uses neither step size, so both wheels are disabled.
        findViewById(R.id.wheelSettingTempoDecrIncrModeBpmStepSize).setEnabled(false);
        findViewById(R.id.wheelSettingTempoDecrIncrModePercentStepSize).setEnabled(false);
        currentSettings.manualTempoDecrIncrMode = MetronomiconActivity.ManualTempoDecrIncrMode.CLASSIC;
      }
    });

    RadioButton rbDelaySoundDefault = (RadioButton) findViewById(R.id.rbSettingsDelaySoundDefault);
    RadioButton rbDelaySoundBluetooth = (RadioButton) findViewById(R.id.rbSettingsDelaySoundBluetooth);
    HorizSlideWheel wheelDelaySound = (HorizSlideWheel) findViewById(R.id.wheelDelaySound);
    HorizSlideWheel wheelDelaySoundBluetooth = (HorizSlideWheel) findViewById(R.id.wheelDelaySoundBluetooth);
    CheckBox cbAutoSwitchSoundDelays = (CheckBox) findViewById(R.id.cbSettingsAutoSwitchSoundDelays);
    UIHelper.setMediumTextSizeToTextView(R.id.tvSettingsDelays);
    UIHelper.setSmallTextSizeToTextView(R.id.tvSettingsDelaysRemarks);
    UIHelper.setViewHeightWidthWeight(findViewById(R.id.btCalcDelaySound), buttonHeight, UIHelper.NO_CHANGE, UIHelper.NO_CHANGE);
    UIHelper.setViewHeightWidthWeight(findViewById(R.id.wheelDelaySound), (int) (50 * screenFactor), UIHelper.NO_CHANGE, UIHelper.NO_CHANGE);
    UIHelper.setViewHeightWidthWeight(findViewById(R.id.wheelDelaySoundBluetooth), (int) (50 * screenFactor), UIHelper.NO_CHANGE, UIHelper.NO_CHANGE);
    UIHelper.setViewHeightWidthWeight(findViewById(R.id.wheelDelayVis), (int) (50 * screenFactor), UIHelper.NO_CHANGE, UIHelper.NO_CHANGE);
    UIHelper.setViewHeightWidthWeight(findViewById(R.id.wheelDelayVib), (int) (50 * screenFactor), UIHelper.NO_CHANGE, UIHelper.NO_CHANGE);
    UIHelper.setSmallTextSizeToTextView(R.id.tvSettingsDelayAudioCaption);
    UIHelper.setSmallTextSizeToTextView(R.id.tvSettingsDelayVisVibCaption);
    UIHelper.setSmallTextSizeToTextView(R.id.tvDelaySoundBluetooth);
    UIHelper.setSmallTextSizeToTextView(R.id.tvDelaySound);
    UIHelper.setSmallTextSizeToTextView(R.id.tvDelayVis);
    UIHelper.setSmallTextSizeToTextView(R.id.tvDelayVib);
    UIHelper.setSmallTextSizeToCheckbox(R.id.cbSettingsAutoSwitchSoundDelays);
    UIHelper.setViewHeightWidthWeight(findViewById(R.id.btDelaysDefault), buttonHeight, UIHelper.NO_CHANGE, UIHelper.NO_CHANGE);

    // Same exclusion pattern for the two sound delay profiles. Type 0 enables the default wheel
    // and type 1 the Bluetooth wheel, then setEffectiveDelays applies the choice at once.
    rbDelaySoundDefault.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (buttonView.isChecked()) {
        rbDelaySoundBluetooth.setChecked(false);
        wheelDelaySound.setEnabled(true);
        wheelDelaySoundBluetooth.setEnabled(false);
        currentSettings.delaySoundCurrentType = 0;
        metronomiconActivity.setEffectiveDelays();
      }
    });
    rbDelaySoundBluetooth.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (buttonView.isChecked()) {
        rbDelaySoundDefault.setChecked(false);
        wheelDelaySound.setEnabled(false);
        wheelDelaySoundBluetooth.setEnabled(true);
        currentSettings.delaySoundCurrentType = 1;
        metronomiconActivity.setEffectiveDelays();
      }
    });
    // Only stored here; no effect is applied at this point.
    cbAutoSwitchSoundDelays.setOnCheckedChangeListener((buttonView, isChecked) -> currentSettings.autoSwitchSoundDelays = isChecked);
    // The stored delay is ten times the wheel value, so wheel 25 stores 250. SetUiValues divides
    // by 10 to go back, and integer division drops the remainder, so a stored 255 shows as 25.
    initWheel(R.id.wheelDelaySound, 0, 99, true, event -> {
      currentSettings.delaySound = 10 * event.value;
      metronomiconActivity.setEffectiveDelays();
    });
    initWheel(R.id.wheelDelaySoundBluetooth, 0, 99, true, event -> {
      currentSettings.delaySoundBluetooth = 10 * event.value;
      metronomiconActivity.setEffectiveDelays();
    });
    // The visual and vibration delays use the same times-ten scale, and each change also refreshes
    // the effective delays.
    initWheel(R.id.wheelDelayVis, 0, 99, true, event -> {
      currentSettings.delayVis = 10 * event.value;
      metronomiconActivity.setEffectiveDelays();
    });
    initWheel(R.id.wheelDelayVib, 0, 99, true, event -> {
      currentSettings.delayVib = 10 * event.value;
      metronomiconActivity.setEffectiveDelays();
    });

    UIHelper.setMediumTextSizeToTextView(R.id.tvStartPlaybackOnBeat);
    UIHelper.setSmallTextSizeToTextView(R.id.tvStartPlaybackOnBeatRemarks);
    CheckBox cbStartPlaybackOnBeat = (CheckBox) findViewById(R.id.cbStartPlaybackOnBeat);
    final CheckBox cbStartPlaybackOnBeatSkipFirstBeat = (CheckBox) findViewById(R.id.cbStartPlaybackOnBeatSkipFirstBeat);
    UIHelper.setSmallTextSizeToCheckbox(R.id.cbStartPlaybackOnBeat);
    // The skip-first-beat box is editable only while start-on-beat is on. The main menu gets 1
    // only when both flags are true; with start off and skip on it gets 0, while the stored skip
    // flag is kept.
    cbStartPlaybackOnBeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        currentSettings.startPlaybackOnBeat = isChecked;
        cbStartPlaybackOnBeatSkipFirstBeat.setEnabled(isChecked);
        mainMenuInfoListener.setSingleInfo(MainMenuInfoManager.MainMenuSingleInfoTopics.StartPlaybackOnBeatSkipFirstBeats, currentSettings.startPlaybackOnBeat && currentSettings.startPlaybackOnBeatSkipFirstBeats ? 1 : 0);
      }
    });

    UIHelper.setSmallTextSizeToTextView(R.id.tvStartPlaybackOnBeatSkipFirstBeatRemarks);
    UIHelper.setSmallTextSizeToCheckbox(R.id.cbStartPlaybackOnBeatSkipFirstBeat);
    // Computes the same combined value as the start-on-beat listener, so the menu flag stays
    // consistent whichever box changes.
    cbStartPlaybackOnBeatSkipFirstBeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        currentSettings.startPlaybackOnBeatSkipFirstBeats = isChecked;
        mainMenuInfoListener.setSingleInfo(MainMenuInfoManager.MainMenuSingleInfoTopics.StartPlaybackOnBeatSkipFirstBeats, currentSettings.startPlaybackOnBeat && currentSettings.startPlaybackOnBeatSkipFirstBeats ? 1 : 0);
      }
    });

    UIHelper.setMediumTextSizeToTextView(R.id.tvSettingsNoiseGeneration);
    UIHelper.setSmallTextSizeToTextView(R.id.tvSettingsNoiseGenerationRemarks);
    UIHelper.setViewHeightWidthWeight(findViewById(R.id.wheelNoiseGeneration), (int) (50 * screenFactor), UIHelper.NO_CHANGE, UIHelper.NO_CHANGE);
    // The value goes straight to the SoundArranger and is read back from there in SetUiValues.
    initWheel(R.id.wheelNoiseGeneration, 0, 2, false, new HorizSlideWheel.ValueChangedEventListener() {
      @Override
      public void handleValueChangedEvent(HorizSlideWheel.ValueChangedEvent event) {
        soundArranger.setNoiseGeneration(event.value);
      }
    });

    UIHelper.setMediumTextSizeToTextView(R.id.tvSettingsTrackLengths);
    UIHelper.setSmallTextSizeToTextView(R.id.tvSettingsTrackLengthsRemarks);
    UIHelper.setViewHeightWidthWeight(findViewById(R.id.wheelTrackLengthShort), (int) (50 * screenFactor), UIHelper.NO_CHANGE, UIHelper.NO_CHANGE);
    UIHelper.setViewHeightWidthWeight(findViewById(R.id.wheelTrackLengthLong), (int) (50 * screenFactor), UIHelper.NO_CHANGE, UIHelper.NO_CHANGE);
    UIHelper.setSmallTextSizeToTextView(R.id.tvTrackLengthShort);
    UIHelper.setSmallTextSizeToTextView(R.id.tvTrackLengthLong);
    UIHelper.setViewHeightWidthWeight(findViewById(R.id.btTrackLengthsDefault), buttonHeight, UIHelper.NO_CHANGE, UIHelper.NO_CHANGE);
    ((StandardButton) findViewById(R.id.btTrackLengthsDefault)).setTextSize(UIHelper.TextSizeEnum.Small);
    // Track lengths are stored as the raw wheel value in the Ms fields, with no scaling, unlike
    // the delays.
    initWheel(R.id.wheelTrackLengthShort, 1, 9999, true, new HorizSlideWheel.ValueChangedEventListener() {
      @Override
      public void handleValueChangedEvent(HorizSlideWheel.ValueChangedEvent event) {
        currentSettings.lengthShortTrackMs = event.value;
      }
    });
    initWheel(R.id.wheelTrackLengthLong, 1, 9999, true, new HorizSlideWheel.ValueChangedEventListener() {
      @Override
      public void handleValueChangedEvent(HorizSlideWheel.ValueChangedEvent event) {
        currentSettings.lengthLongTrackMs = event.value;
      }
    });

    UIHelper.setMediumTextSizeToTextView(R.id.tvSettingsOther);
    CheckBox cbClearButtonClearsBeats = (CheckBox) findViewById(R.id.cbClearButtonClearsBeats);
    UIHelper.setSmallTextSizeToCheckbox(R.id.cbClearButtonClearsBeats);
    cbClearButtonClearsBeats.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        currentSettings.clearButtonClearsBeats = isChecked;
      }
    });

    final CheckBox cbTapOnMainScreenChangesTempoDirectly = (CheckBox) findViewById(R.id.cbTapOnMainScreenChangesTempoDirectly);
    UIHelper.setSmallTextSizeToCheckbox(R.id.cbTapOnMainScreenChangesTempoDirectly);
    // Exactly one of the two tap buttons is visible at a time: the direct one when checked, the
    // start one otherwise.
    cbTapOnMainScreenChangesTempoDirectly.setOnCheckedChangeListener((buttonView, isChecked) -> {
      currentSettings.tapOnMainScreenChangesTempoDirectly = isChecked;
      findViewById(R.id.btTapStart).setVisibility(isChecked ? View.GONE : View.VISIBLE);
      findViewById(R.id.btTapDirect).setVisibility(isChecked ? View.VISIBLE : View.GONE);
    });

    CheckBox cbEnableAdvancedSpeedStepMode = (CheckBox) findViewById(R.id.cbEnableAdvancedSpeedStepMode);
    UIHelper.setSmallTextSizeToCheckbox(R.id.cbEnableAdvancedSpeedStepMode);
    // Switching the mode off also turns off per-step speed increments in the beat manager and
    // unchecks the matching box on the speed screen. Switching it on changes only the flag. Both
    // cases end with refreshSpeedUis so the speed screens match.
    cbEnableAdvancedSpeedStepMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        currentSettings.enableAdvancedSpeedStepMode = isChecked;
        if (!isChecked) {
          beatManager.setUseSpeedIncrementPerStep(false);
          // The box exists only once the speed screen has been inflated.
          if (findViewById(R.id.speedCbBpmPerStepActivate) != null)
            ((CheckBox) findViewById(R.id.speedCbBpmPerStepActivate)).setChecked(false);
        }
        metronomiconActivity.refreshSpeedUis();
      }
    });


  }

  /**
   * Fills the widgets from currentSettings and from the arranger's noise value. A checked-change
   * listener runs only for a box or radio whose state really changes, so some enabled states are
   * also set directly here. Click listeners never run from setChecked.
   */
  @Override
  public void SetUiValues() {
    // General
    CheckBox cbKeepPlayingInBackground = (CheckBox) findViewById(R.id.cbKeepPlayingInBackground);
    cbKeepPlayingInBackground.setChecked(currentSettings.keepPlayingInBackground);
    CheckBox cbKeepScreenOn = (CheckBox) findViewById(R.id.cbKeepScreenOn);
    // If the state changes, the keep-screen-on listener also updates the window flag and the
    // layout.
    cbKeepScreenOn.setChecked(currentSettings.keepScreenOn);
    CheckBox cbBypassAudioFocus = (CheckBox) findViewById(R.id.cbBypassAudioFocus);
    cbBypassAudioFocus.setChecked(currentSettings.bypassAudioFocus);

    RadioButton rbPortrait = (RadioButton) findViewById(R.id.rbSettingsPortrait);
    RadioButton rbLandscape = (RadioButton) findViewById(R.id.rbSettingsLandscape);
    RadioButton rbBoth = (RadioButton) findViewById(R.id.rbSettingsBoth);
    // If orientation is outside 1..3, all three buttons end up unchecked. The value is read
    // first, since unchecking a button runs the listener, which rewrites orientation.
    int orientation = currentSettings.orientation;
    rbPortrait.setChecked(orientation == 1);
    rbLandscape.setChecked(orientation == 2);
    rbBoth.setChecked(orientation == 3);

    HorizSlideWheel wheelDelaySound = (HorizSlideWheel) findViewById(R.id.wheelDelaySound);
    HorizSlideWheel wheelDelaySoundBluetooth = (HorizSlideWheel) findViewById(R.id.wheelDelaySoundBluetooth);
    RadioButton rbDelaySoundDefault = (RadioButton) findViewById(R.id.rbSettingsDelaySoundDefault);
    RadioButton rbDelaySoundBluetooth = (RadioButton) findViewById(R.id.rbSettingsDelaySoundBluetooth);
    // For type 1, unchecking the default button first does nothing in its listener; checking the
    // Bluetooth button then runs the Bluetooth branch and setEffectiveDelays.
    rbDelaySoundDefault.setChecked(currentSettings.delaySoundCurrentType == 0);
    rbDelaySoundBluetooth.setChecked(currentSettings.delaySoundCurrentType == 1);
    CheckBox autoSwitchSoundDelays = (CheckBox) findViewById(R.id.cbSettingsAutoSwitchSoundDelays);
    autoSwitchSoundDelays.setChecked(currentSettings.autoSwitchSoundDelays);
    // Set directly because a radio that is already in the right state does not fire its listener.
    // A type other than 0 or 1 leaves both radios unchecked and both enabled states unchanged.
    if (currentSettings.delaySoundCurrentType == 0) {
      wheelDelaySound.setEnabled(true);
      wheelDelaySoundBluetooth.setEnabled(false);
    }
    if (currentSettings.delaySoundCurrentType == 1) {
      wheelDelaySound.setEnabled(false);
      wheelDelaySoundBluetooth.setEnabled(true);
    }
    HorizSlideWheel delaySound = (HorizSlideWheel) findViewById(R.id.wheelDelaySound);
    // Converts back to wheel units by dividing by 10, the inverse of the times-ten scale in
    // WireUp.
    delaySound.setValue(currentSettings.delaySound / 10);
    delaySound = (HorizSlideWheel) findViewById(R.id.wheelDelaySoundBluetooth);
    delaySound.setValue(currentSettings.delaySoundBluetooth / 10);
    HorizSlideWheel delayVis = (HorizSlideWheel) findViewById(R.id.wheelDelayVis);
    delayVis.setValue(currentSettings.delayVis / 10);
    HorizSlideWheel delayVib = (HorizSlideWheel) findViewById(R.id.wheelDelayVib);
    delayVib.setValue(currentSettings.delayVib / 10);

    HorizSlideWheel trackLengthShort = (HorizSlideWheel) findViewById(R.id.wheelTrackLengthShort);
    trackLengthShort.setValue(currentSettings.lengthShortTrackMs);
    HorizSlideWheel trackLengthLong = (HorizSlideWheel) findViewById(R.id.wheelTrackLengthLong);
    trackLengthLong.setValue(currentSettings.lengthLongTrackMs);

    CheckBox cbStartPlaybackOnBeat = (CheckBox) findViewById(R.id.cbStartPlaybackOnBeat);
    cbStartPlaybackOnBeat.setChecked(currentSettings.startPlaybackOnBeat);

    final CheckBox cbStartPlaybackOnBeatSkipFirstBeat = (CheckBox) findViewById(R.id.cbStartPlaybackOnBeatSkipFirstBeat);
    // The skip box's enabled state follows the start flag, as it does in the listener. The menu
    // value is sent explicitly because the start-on-beat listener runs only when that box changes
    // state.
    cbStartPlaybackOnBeatSkipFirstBeat.setChecked(currentSettings.startPlaybackOnBeatSkipFirstBeats);
    cbStartPlaybackOnBeatSkipFirstBeat.setEnabled(currentSettings.startPlaybackOnBeat);
    mainMenuInfoListener.setSingleInfo(MainMenuInfoManager.MainMenuSingleInfoTopics.StartPlaybackOnBeatSkipFirstBeats,
            currentSettings.startPlaybackOnBeat && currentSettings.startPlaybackOnBeatSkipFirstBeats ? 1 : 0);

    HorizSlideWheel wheelNoiseGeneration = (HorizSlideWheel) findViewById(R.id.wheelNoiseGeneration);
    // Read from the arranger, matching where the noise listener writes it.
    wheelNoiseGeneration.setValue(soundArranger.getNoiseGeneration());

    CheckBox cbClearButtonClearsBeats = (CheckBox) findViewById(R.id.cbClearButtonClearsBeats);
    cbClearButtonClearsBeats.setChecked(currentSettings.clearButtonClearsBeats);

    CheckBox cbTapOnMainScreenChangesTempoDirectly = (CheckBox) findViewById(R.id.cbTapOnMainScreenChangesTempoDirectly);
    cbTapOnMainScreenChangesTempoDirectly.setChecked(currentSettings.tapOnMainScreenChangesTempoDirectly);

    CheckBox cbEnableAdvancedSpeedStepMode = (CheckBox) findViewById(R.id.cbEnableAdvancedSpeedStepMode);
    // If this unchecks the box, its listener also turns off speed increments in the beat manager
    // and refreshes the speed screens.
    cbEnableAdvancedSpeedStepMode.setChecked(currentSettings.enableAdvancedSpeedStepMode);

    final HorizSlideWheel countinWheel = (HorizSlideWheel) findViewById(R.id.countinWheel);
    countinWheel.setValue(currentSettings.countInBars);
    // Sent directly here instead of going through the wheel listener.
    mainMenuInfoListener.setSingleInfo(MainMenuInfoManager.MainMenuSingleInfoTopics.CountInBars, currentSettings.countInBars);

    final RadioButton rbTempoBpm = (RadioButton) findViewById(R.id.rbSettingsTempoDecrIncrModeBpm);
    final RadioButton rbTempoPercent = (RadioButton) findViewById(R.id.rbSettingsTempoDecrIncrModePercent);
    final RadioButton rbTempoClassic = (RadioButton) findViewById(R.id.rbSettingsTempoDecrIncrModeClassic);
    // Checking the matching mode button runs its listener, which unchecks the others and enables
    // the right step wheel. A button that is already checked does not fire again, so the wheels
    // keep their earlier enabled state.
    rbTempoBpm.setChecked(currentSettings.manualTempoDecrIncrMode == MetronomiconActivity.ManualTempoDecrIncrMode.BPM);
    rbTempoPercent.setChecked(currentSettings.manualTempoDecrIncrMode == MetronomiconActivity.ManualTempoDecrIncrMode.PERCENT);
    rbTempoClassic.setChecked(currentSettings.manualTempoDecrIncrMode == MetronomiconActivity.ManualTempoDecrIncrMode.CLASSIC);
    final HorizSlideWheel wheelSettingTempoDecrIncrModeBpmStepSize = (HorizSlideWheel) findViewById(R.id.wheelSettingTempoDecrIncrModeBpmStepSize);
    final HorizSlideWheel wheelSettingTempoDecrIncrModePercentStepSize = (HorizSlideWheel) findViewById(R.id.wheelSettingTempoDecrIncrModePercentStepSize);
    // Restores the step values whether or not their wheels are currently enabled.
    wheelSettingTempoDecrIncrModeBpmStepSize.setValue(currentSettings.manualTempoDecrInrcBpmStepSize);
    wheelSettingTempoDecrIncrModePercentStepSize.setValue(currentSettings.manualTempoDecrInrcPercentStepSize);
  }
}
