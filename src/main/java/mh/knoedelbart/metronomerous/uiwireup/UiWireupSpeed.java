/*
 * Wires the speed panel of the metronome screen to the shared beatManager. Four toggle buttons
 * pick one mode: off, auto-stop, smooth change or stepped change. Wheels, option buttons,
 * checkboxes and a text field edit the values behind each mode. Every handler writes its new value
 * into beatManager, pushes beatManager.getSettings() to the BeatList and asks the activity to
 * redraw its speed view. SetUiValues copies the manager state back into the controls and then runs
 * refreshUiElementVisiblity, which shows or hides whole sections from the nested activation flags.
 * A Timer field delays the check of the typed per-step increment until typing pauses.
 */
package mh.knoedelbart.metronomerous.uiwireup;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.lists.beatlist.BeatList;
import mh.knoedelbart.metronomerous.playback.BeatManager;
import mh.knoedelbart.metronomerous.util.UIHelper;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;
import mh.knoedelbart.metronomerous.views.OptionsButton;
import mh.knoedelbart.metronomerous.views.ToggleButton;

public class UiWireupSpeed extends UiWireupBase {
    public UiWireupSpeed(MetronomiconActivity activity) {
        super(activity);
    }

    /**
     * Builds three nested flags, each requiring the one above, so a stored steps flag counts only
     * when speed and speed change are also on. For example, smooth mode (speed on, change on,
     * steps off) gives plainAutoStopSettingActive true, so the duration section shows with the
     * speed-change caption. Steps mode hides the duration section and shows the step rows instead.
     */
    private void refreshUiElementVisiblity() {
        ConstraintLayout clDuration = (ConstraintLayout) findViewById(R.id.speedLayoutDuration);
        TextView tvAutoStopDurationCaption = (TextView) findViewById(R.id.speedTvAutoStopDurationCaption);
        TextView tvSpeedChangeDurationCaption = (TextView) findViewById(R.id.speedTvSpeedChangeDurationCaption);
        ConstraintLayout clSpeedChange = (ConstraintLayout) findViewById(R.id.speedLayoutSpeedChange);
        ConstraintLayout clNumberOfSteps = (ConstraintLayout) findViewById(R.id.speedLayoutNumberOfSteps);
        ConstraintLayout clStepDuration = (ConstraintLayout) findViewById(R.id.speedLayoutStepDuration);
        ConstraintLayout clActivateBpmIncrementPerStep = (ConstraintLayout) findViewById(R.id.speedLayoutStepsBpmPerStepActivate);
        ConstraintLayout clBpmIncrementPerStep = (ConstraintLayout) findViewById(R.id.speedLayoutStepsBpmPerStep);
        CheckBox cbWayBack = (CheckBox) findViewById(R.id.speedCbWayBack);
        CheckBox cbRepeat = (CheckBox) findViewById(R.id.speedCbRepeat);

        boolean speedActivate = beatManager.getSpeedActivate();
        boolean speedChangeActivateWithinSpeedActivate = speedActivate && beatManager.getSpeedChangeActivate();
        boolean speedStepsActivateWithinSpeedChangeActivate = speedChangeActivateWithinSpeedActivate && beatManager.getSpeedStepsActivate();
        // True in auto-stop and smooth modes, false when off or in steps mode; it gates the single
        // overall duration row.
        boolean plainAutoStopSettingActive = speedActivate && !speedStepsActivateWithinSpeedChangeActivate;
        // The advanced-mode switch lives on the activity, not in beatManager, so it is read fresh
        // on every refresh.
        boolean advancedModeIsActive = activity.getEnableAdvancedSpeedStepMode();

        // Needs steps mode, the stored per-step flag and advanced mode together; while it holds,
        // the speed-change wheels, their type button and the step-duration type button are
        // disabled below.
        boolean useBpmIncrementPerStep = speedStepsActivateWithinSpeedChangeActivate &&
                beatManager.getUseSpeedIncrementPerStep() &&
                advancedModeIsActive;

        clDuration.setVisibility(plainAutoStopSettingActive ? View.VISIBLE : View.GONE);
        // Exactly one caption shows while the duration row is visible: the auto-stop caption when
        // there is no speed change, the speed-change caption in smooth mode.
        tvAutoStopDurationCaption.setVisibility(plainAutoStopSettingActive && !speedChangeActivateWithinSpeedActivate ? View.VISIBLE : View.GONE);
        tvSpeedChangeDurationCaption.setVisibility(plainAutoStopSettingActive && speedChangeActivateWithinSpeedActivate ? View.VISIBLE : View.GONE);
        // Shows the bars wheel or the time wheel according to the stored duration type, and hides
        // both when the duration row is hidden.
        setAlternateWheelVisibility(plainAutoStopSettingActive, beatManager.getSpeedDurationType() == BeatManager.BarsOrTimeEnum.BARS, R.id.speedWheelDurationBars, R.id.speedWheelDurationTime);

        clSpeedChange.setVisibility(speedChangeActivateWithinSpeedActivate ? View.VISIBLE : View.GONE);
        setAlternateWheelVisibility(speedChangeActivateWithinSpeedActivate, beatManager.getSpeedChangeType() == BeatManager.BpmOrPercentEnum.BPM, R.id.speedWheelSpeedchangeBPM, R.id.speedWheelSpeedchangePercent);
        // Both wheels are disabled, not only the visible one, so switching the BPM/percent type
        // cannot bring an enabled wheel back.
        findViewById(R.id.speedWheelSpeedchangeBPM).setEnabled(!useBpmIncrementPerStep);
        findViewById(R.id.speedWheelSpeedchangePercent).setEnabled(!useBpmIncrementPerStep);
        findViewById(R.id.speedOptionsSpeedchangeType).setEnabled(!useBpmIncrementPerStep);

        clNumberOfSteps.setVisibility(speedStepsActivateWithinSpeedChangeActivate ? View.VISIBLE : View.GONE);
        clStepDuration.setVisibility(speedStepsActivateWithinSpeedChangeActivate ? View.VISIBLE : View.GONE);
        setAlternateWheelVisibility(speedStepsActivateWithinSpeedChangeActivate, beatManager.getSpeedStepsDurationType() == BeatManager.BarsOrTimeEnum.BARS, R.id.speedWheelStepDurationBars, R.id.speedWheelStepDurationTime);
        findViewById(R.id.speedOptionsStepDurationType).setEnabled(!useBpmIncrementPerStep);

        // The activation checkbox row appears only in steps mode with advanced mode on; the field
        // row under it also needs the checkbox state stored in the manager.
        clActivateBpmIncrementPerStep.setVisibility(speedStepsActivateWithinSpeedChangeActivate && advancedModeIsActive ? View.VISIBLE : View.GONE);
        clBpmIncrementPerStep.setVisibility(useBpmIncrementPerStep ? View.VISIBLE : View.GONE);

        // Way-back and repeat apply to both smooth and steps mode, so they follow the speed-change
        // flag rather than the steps flag.
        cbWayBack.setVisibility(speedChangeActivateWithinSpeedActivate ? View.VISIBLE : View.GONE);
        cbRepeat.setVisibility(speedChangeActivateWithinSpeedActivate ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows at most one of two views. With showParent=true and showFirstChild=false, the first
     * view is GONE and the second VISIBLE. With showParent=false, both are GONE whatever
     * showFirstChild is.
     */
    private void setAlternateWheelVisibility(boolean showParent, boolean showFirstChild, int idToShowWhenFirstChildIsActive, int idToShowWhenFirstChildIsNotActive) {
        boolean showFirstId = showParent && showFirstChild;
        boolean showSndId = showParent && !showFirstChild;

        findViewById(idToShowWhenFirstChildIsActive).setVisibility(showFirstId ? View.VISIBLE : View.GONE);
        findViewById(idToShowWhenFirstChildIsNotActive).setVisibility(showSndId ? View.VISIBLE : View.GONE);
    }

    @Override
    public void WireUp() {
        final BeatList beatList = (BeatList) findViewById(R.id.BeatList);
        final ToggleButton tbOff = (ToggleButton) findViewById(R.id.speedTbOff);
        final ToggleButton tbAutostop = (ToggleButton) findViewById(R.id.speedTbAutostop);
        final ToggleButton tbSteps = (ToggleButton) findViewById(R.id.speedTbSteps);
        final ToggleButton tbSmooth = (ToggleButton) findViewById(R.id.speedTbSmooth);
        final HorizSlideWheel wheelDurationBars = (HorizSlideWheel) findViewById(R.id.speedWheelDurationBars);
        final HorizSlideWheel wheelDurationTime = (HorizSlideWheel) findViewById(R.id.speedWheelDurationTime);
        final OptionsButton obDurationType = (OptionsButton) findViewById(R.id.speedOptionsDurationType);
        final HorizSlideWheel wheelSpeedChangeBPM = (HorizSlideWheel) findViewById(R.id.speedWheelSpeedchangeBPM);
        final HorizSlideWheel wheelSpeedChangePercent = (HorizSlideWheel) findViewById(R.id.speedWheelSpeedchangePercent);
        final OptionsButton obSpeedChangeType = (OptionsButton) findViewById(R.id.speedOptionsSpeedchangeType);
        final HorizSlideWheel wheelStepDurationBars = (HorizSlideWheel) findViewById(R.id.speedWheelStepDurationBars);
        final HorizSlideWheel wheelStepDurationTime = (HorizSlideWheel) findViewById(R.id.speedWheelStepDurationTime);
        final OptionsButton obStepDurationType = (OptionsButton) findViewById(R.id.speedOptionsStepDurationType);
        final CheckBox cbStepBpmPerStepActivate = (CheckBox) findViewById(R.id.speedCbBpmPerStepActivate);
        final EditText editTextSpeedStepsBpmPerStep = (EditText) findViewById(R.id.editTextSpeedStepsBpmPerStep);
        final CheckBox cbWayBack = (CheckBox) findViewById(R.id.speedCbWayBack);
        final CheckBox cbRepeat = (CheckBox) findViewById(R.id.speedCbRepeat);

        // All four toggles get the same init arguments; which one is on is decided later by
        // SetUiValues from the manager flags.
        tbOff.init(0, 0, false, imageProvider);
        tbAutostop.init(0, 0, false, imageProvider);
        tbSteps.init(0, 0, false, imageProvider);
        tbSmooth.init(0, 0, false, imageProvider);

        // Turns the other three toggles off so only one mode stays selected, then clears all three
        // manager flags. Unlike the other mode handlers, this one does not stop playback.
        // SetUiValues then re-syncs every control and section visibility to the new flags.
        tbOff.addToggledEventListener(new ToggleButton.ToggledEventListener() {
            @Override
            public void handleToggledEvent(ToggleButton.ToggledEvent event) {
                tbSteps.set(false);
                tbAutostop.set(false);
                tbSmooth.set(false);
                beatManager.setSpeedActivate(false);
                beatManager.setSpeedChangeActivate(false);
                beatManager.setSpeedStepsActivate(false);
                beatList.updateBeatManagerSettings(beatManager.getSettings());
                refreshVisualSpeedViews();
                SetUiValues();
            }
        });

        // Stops playback before changing the flags. Speed on with change and steps off is the
        // combination that SetUiValues maps back to this button.
        tbAutostop.addToggledEventListener(new ToggleButton.ToggledEventListener() {
            @Override
            public void handleToggledEvent(ToggleButton.ToggledEvent event) {
                tbOff.set(false);
                tbSteps.set(false);
                tbSmooth.set(false);
                stopPlaying();

                beatManager.setSpeedActivate(true);
                beatManager.setSpeedChangeActivate(false);
                beatManager.setSpeedStepsActivate(false);
                beatList.updateBeatManagerSettings(beatManager.getSettings());
                refreshVisualSpeedViews();
                SetUiValues();
            }
        });

        // Sets all three flags, which is the only combination SetUiValues maps to the steps
        // button.
        tbSteps.addToggledEventListener(new ToggleButton.ToggledEventListener() {
            @Override
            public void handleToggledEvent(ToggleButton.ToggledEvent event) {
                tbOff.set(false);
                tbAutostop.set(false);
                tbSmooth.set(false);
                stopPlaying();

                beatManager.setSpeedActivate(true);
                beatManager.setSpeedChangeActivate(true);
                beatManager.setSpeedStepsActivate(true);
                beatList.updateBeatManagerSettings(beatManager.getSettings());
                refreshVisualSpeedViews();
                SetUiValues();
            }
        });

        // Speed and change on with steps off; SetUiValues maps this to the smooth button.
        tbSmooth.addToggledEventListener(new ToggleButton.ToggledEventListener() {
            @Override
            public void handleToggledEvent(ToggleButton.ToggledEvent event) {
                tbOff.set(false);
                tbAutostop.set(false);
                tbSteps.set(false);
                stopPlaying();

                beatManager.setSpeedActivate(true);
                beatManager.setSpeedChangeActivate(true);
                beatManager.setSpeedStepsActivate(false);
                beatList.updateBeatManagerSettings(beatManager.getSettings());
                refreshVisualSpeedViews();
                SetUiValues();
            }
        });

        // initWheel comes from the base class and takes the wheel id, the range from BeatManager
        // and the listener. Each value change follows the same path: manager, then BeatList, then
        // redraw.
        initWheel(R.id.speedWheelDurationBars, BeatManager.MIN_SPEED_DURATION_BARS, BeatManager.MAX_SPEED_DURATION_BARS, true, new HorizSlideWheel.ValueChangedEventListener() {
            @Override
            public void handleValueChangedEvent(HorizSlideWheel.ValueChangedEvent event) {
                beatManager.setSpeedDurationBars(event.value);
                beatList.updateBeatManagerSettings(beatManager.getSettings());
                refreshVisualSpeedViews();
            }
        });

        // The time wheel is initialised directly, with a step of 1 and a description map from the
        // manager, so its values can be shown by their descriptions rather than as raw numbers.
        HashMap<Integer, String> timeDescriptions = beatManager.getSpeedDurationDescriptions();
        wheelDurationTime.init(BeatManager.MIN_SPEED_DURATION_TIME, BeatManager.MAX_SPEED_DURATION_TIME, 1, false, imageProvider, timeDescriptions, true);
        wheelDurationTime.addValueChangedListener(new HorizSlideWheel.ValueChangedEventListener() {
            @Override
            public void handleValueChangedEvent(HorizSlideWheel.ValueChangedEvent event) {
                beatManager.setSpeedDurationTime(event.value);
                beatList.updateBeatManagerSettings(beatManager.getSettings());
                refreshVisualSpeedViews();
            }
        });

        // Option index 0 means bars and 1 means time; SetUiValues uses the same indexes when it
        // restores the button.
        obDurationType.init(0, GetTextValuesArray(R.string.optionBtSpeedBars, R.string.optionBtSpeedTime));
        obDurationType.addOptionsButtonEventListener(new OptionsButton.OptionsButtonEventListener() {
            @Override
            public void handleOptionsButtonEvent(OptionsButton.OptionsButtonEvent event) {
                beatManager.setSpeedDurationType(event.newOption == 0 ? BeatManager.BarsOrTimeEnum.BARS : BeatManager.BarsOrTimeEnum.TIME);
                beatList.updateBeatManagerSettings(beatManager.getSettings());
                refreshVisualSpeedViews();

                // Swaps the two wheels directly instead of calling refreshUiElementVisiblity, so
                // the section's other rows are left as they are.
                if (event.newOption == 0) {
                    wheelDurationBars.setVisibility(View.VISIBLE);
                    wheelDurationTime.setVisibility(View.GONE);
                } else {
                    wheelDurationBars.setVisibility(View.GONE);
                    wheelDurationTime.setVisibility(View.VISIBLE);
                }
            }
        });


        // BPM variant of the speed change amount; only one of this wheel and the percent wheel is
        // visible at a time, chosen by the type button below.
        initWheel(R.id.speedWheelSpeedchangeBPM, BeatManager.MIN_SPEED_CHANGE_BPM, BeatManager.MAX_SPEED_CHANGE_BPM, true, new HorizSlideWheel.ValueChangedEventListener() {
            @Override
            public void handleValueChangedEvent(HorizSlideWheel.ValueChangedEvent event) {
                beatManager.setSpeedChangeBpm(event.value);
                beatList.updateBeatManagerSettings(beatManager.getSettings());
                refreshVisualSpeedViews();
            }
        });

        initWheel(R.id.speedWheelSpeedchangePercent, BeatManager.MIN_SPEED_CHANGE_PERCENT, BeatManager.MAX_SPEED_CHANGE_PERCENT, true, new HorizSlideWheel.ValueChangedEventListener() {
            @Override
            public void handleValueChangedEvent(HorizSlideWheel.ValueChangedEvent event) {
                beatManager.setSpeedChangePercent(event.value);
                beatList.updateBeatManagerSettings(beatManager.getSettings());
                refreshVisualSpeedViews();
            }
        });

        // Index 0 is BPM and 1 is percent; the list order from GetTextValuesArray fixes this
        // mapping.
        obSpeedChangeType.init(0, GetTextValuesArray(R.string.optionBtSpeedBpm, R.string.optionBtSpeedPercent));
        obSpeedChangeType.addOptionsButtonEventListener(new OptionsButton.OptionsButtonEventListener() {
            @Override
            public void handleOptionsButtonEvent(OptionsButton.OptionsButtonEvent event) {
                beatManager.setSpeedChangeType(event.newOption == 0 ? BeatManager.BpmOrPercentEnum.BPM : BeatManager.BpmOrPercentEnum.PERCENT);
                beatList.updateBeatManagerSettings(beatManager.getSettings());
                refreshVisualSpeedViews();

                if (event.newOption == 0) {
                    wheelSpeedChangeBPM.setVisibility(View.VISIBLE);
                    wheelSpeedChangePercent.setVisibility(View.GONE);
                } else {
                    wheelSpeedChangeBPM.setVisibility(View.GONE);
                    wheelSpeedChangePercent.setVisibility(View.VISIBLE);
                }
            }
        });

        // The step-count wheel has no local variable because nothing else in WireUp touches it;
        // SetUiValues finds it by id.
        initWheel(R.id.speedWheelSteps, BeatManager.MIN_SPEED_STEPS, BeatManager.MAX_SPEED_STEPS, true, new HorizSlideWheel.ValueChangedEventListener() {
            @Override
            public void handleValueChangedEvent(HorizSlideWheel.ValueChangedEvent event) {
                beatManager.setSpeedSteps(event.value);
                beatList.updateBeatManagerSettings(beatManager.getSettings());
                refreshVisualSpeedViews();
            }
        });

        // Length of each step in bars; it is the alternative to the step time wheel below.
        initWheel(R.id.speedWheelStepDurationBars, BeatManager.MIN_SPEED_STEP_DURATION_BARS, BeatManager.MAX_SPEED_STEP_DURATION_BARS, true, new HorizSlideWheel.ValueChangedEventListener() {
            @Override
            public void handleValueChangedEvent(HorizSlideWheel.ValueChangedEvent event) {
                beatManager.setSpeedStepDurationBars(event.value);
                beatList.updateBeatManagerSettings(beatManager.getSettings());
                refreshVisualSpeedViews();
            }
        });

        // The step time wheel uses the same description source as the overall duration wheel, with
        // its own step-duration range.
        HashMap<Integer, String> stepDurationDescriptions = beatManager.getSpeedDurationDescriptions();
        wheelStepDurationTime.init(BeatManager.MIN_SPEED_STEP_DURATION_TIME, BeatManager.MAX_SPEED_STEP_DURATION_TIME, 1, false, imageProvider, stepDurationDescriptions, true);
        wheelStepDurationTime.addValueChangedListener(new HorizSlideWheel.ValueChangedEventListener() {
            @Override
            public void handleValueChangedEvent(HorizSlideWheel.ValueChangedEvent event) {
                beatManager.setSpeedStepDurationTime(event.value);
                beatList.updateBeatManagerSettings(beatManager.getSettings());
                refreshVisualSpeedViews();
            }
        });

        // Same bars/time index mapping as the overall duration button, but it writes the steps
        // duration type.
        obStepDurationType.init(0, GetTextValuesArray(R.string.optionBtSpeedBars, R.string.optionBtSpeedTime));
        obStepDurationType.addOptionsButtonEventListener(new OptionsButton.OptionsButtonEventListener() {
            @Override
            public void handleOptionsButtonEvent(OptionsButton.OptionsButtonEvent event) {
                beatManager.setSpeedStepsDurationType(event.newOption == 0 ? BeatManager.BarsOrTimeEnum.BARS : BeatManager.BarsOrTimeEnum.TIME);
                beatList.updateBeatManagerSettings(beatManager.getSettings());
                refreshVisualSpeedViews();

                if (event.newOption == 0) {
                    wheelStepDurationBars.setVisibility(View.VISIBLE);
                    wheelStepDurationTime.setVisibility(View.GONE);
                } else {
                    wheelStepDurationBars.setVisibility(View.GONE);
                    wheelStepDurationTime.setVisibility(View.VISIBLE);
                }
            }
        });

        // Medium text size is applied to the checkbox by resource id.
        UIHelper.setMediumTextSizeToCheckbox(R.id.speedCbBpmPerStepActivate);

        // Returns early when the new state equals the stored one, so SetUiValues restoring the
        // stored value via setChecked does not reset anything. A real change stores the flag,
        // forces the step duration type to bars on both the option button and the manager, and
        // refreshes visibility so the increment field and the disabled wheels update at once.
        cbStepBpmPerStepActivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked == beatManager.getUseSpeedIncrementPerStep())
                {
                    return;
                }

                beatManager.setUseSpeedIncrementPerStep(isChecked);
                // The option button and the manager are both set to bars so they cannot disagree.
                // While the increment is in use, refreshUiElementVisiblity disables this button,
                // so the step duration type stays bars.
                obStepDurationType.setOption(0);
                beatManager.setSpeedStepsDurationType(BeatManager.BarsOrTimeEnum.BARS);
                beatList.updateBeatManagerSettings(beatManager.getSettings());
                refreshVisualSpeedViews();

                refreshUiElementVisiblity();
                refreshVisualSpeedViews();
            }
        });

        // The edit text gets the numeric medium size directly, while labels and checkboxes go
        // through the id-based UIHelper calls.
        float textSize = UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium);
        editTextSpeedStepsBpmPerStep.setTextSize(textSize);
        editTextSpeedStepsBpmPerStep.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Acts only when the field is enabled, laid out taller than 10 px, and the text
                // differs from the stored value. This keeps SetUiValues writing the stored text
                // back from counting as an edit. The raw text is stored as typed; validation comes
                // later through the timer.
                if (editTextSpeedStepsBpmPerStep.isEnabled() && editTextSpeedStepsBpmPerStep.getHeight() > 10 && !s.toString().equals(beatManager.getSpeedIncrementPerStep())) {
                    beatManager.setSpeedIncrementPerStep(s.toString());
                    beatList.updateBeatManagerSettings(beatManager.getSettings());

                    // Debounce: each qualifying edit cancels the pending check and schedules a new
                    // one 3600 ms later. Edits at 0 s and 2 s therefore give a single check at 5.6
                    // s.
                    if (evaluateTextSpeedBpmPerStepTimer != null) {
                        evaluateTextSpeedBpmPerStepTimer.cancel();
                    }

                    evaluateTextSpeedBpmPerStepTimer = new Timer();
                    evaluateTextSpeedBpmPerStepTimer.schedule(new evaluateTextSpeedBpmPerStepTask(), 3600L);
                }
            }
        });
        // Styles the label of the per-step increment row.
        UIHelper.setMediumTextSizeToTextView(R.id.tvSpeedStepsBpmPerStep);

        // Same early-return pattern as the per-step checkbox, so SetUiValues writing the stored
        // value back causes no extra settings push or redraw.
        CompoundButton.OnCheckedChangeListener wayBackChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked == beatManager.getSpeedWayBack())
                {
                    return;
                }

                beatManager.setSpeedWayBack(isChecked);
                beatList.updateBeatManagerSettings(beatManager.getSettings());
                refreshVisualSpeedViews();
            }
        };

        // Repeat uses the same guard, compared against the stored repeat flag.
        CompoundButton.OnCheckedChangeListener repeatChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked == beatManager.getSpeedRepeat())
                {
                    return;
                }

                beatManager.setSpeedRepeat(isChecked);
                beatList.updateBeatManagerSettings(beatManager.getSettings());
                refreshVisualSpeedViews();
            }
        };

        // Listeners are attached after creation; the medium text size is set by id afterwards.
        cbWayBack.setOnCheckedChangeListener(wayBackChangeListener);
        cbRepeat.setOnCheckedChangeListener(repeatChangeListener);
        UIHelper.setMediumTextSizeToCheckbox(R.id.speedCbWayBack);
        UIHelper.setMediumTextSizeToCheckbox(R.id.speedCbRepeat);
    }

    /**
     * Returns a fixed two-item list in argument order; position 0 is the first resource, which the
     * option handlers treat as option 0.
     */
    private List<String> GetTextValuesArray(int firstResId, int secondResId) {
        String[] res = new String[]{
                this.activity.getResources().getString(firstResId),
                this.activity.getResources().getString(secondResId)
        };

        return Arrays.asList(res);
    }

    /**
     * Mode buttons follow an if-chain where the first false flag decides. Speed on, change on and
     * steps off selects smooth; the steps flag matters only when both outer flags are on, matching
     * the nesting in refreshUiElementVisiblity.
     */
    @Override
    public void SetUiValues() {
        final ToggleButton tbOff = (ToggleButton) findViewById(R.id.speedTbOff);
        final ToggleButton tbAutostop = (ToggleButton) findViewById(R.id.speedTbAutostop);
        final ToggleButton tbSteps = (ToggleButton) findViewById(R.id.speedTbSteps);
        final ToggleButton tbSmooth = (ToggleButton) findViewById(R.id.speedTbSmooth);

        if (!beatManager.getSpeedActivate()) {
            tbOff.set(true);
            tbAutostop.set(false);
            tbSteps.set(false);
            tbSmooth.set(false);
        } else if (!beatManager.getSpeedChangeActivate()) {
            tbOff.set(false);
            tbAutostop.set(true);
            tbSteps.set(false);
            tbSmooth.set(false);
        } else if (!beatManager.getSpeedStepsActivate()) {
            tbOff.set(false);
            tbAutostop.set(false);
            tbSteps.set(false);
            tbSmooth.set(true);
        } else {
            tbOff.set(false);
            tbAutostop.set(false);
            tbSteps.set(true);
            tbSmooth.set(false);
        }

        // Restores option index 0 for bars and 1 for time, matching the handler's mapping.
        if (beatManager.getSpeedDurationType() == BeatManager.BarsOrTimeEnum.BARS) {
            ((OptionsButton) findViewById(R.id.speedOptionsDurationType)).setOption(0);
        } else {
            ((OptionsButton) findViewById(R.id.speedOptionsDurationType)).setOption(1);
        }

        ((HorizSlideWheel) findViewById(R.id.speedWheelDurationBars)).setValue(beatManager.getSpeedDurationBars());
        ((HorizSlideWheel) findViewById(R.id.speedWheelDurationTime)).setValue(beatManager.getSpeedDurationTime());

        // Index 0 for BPM and 1 for percent, as in the speed-change type handler.
        if (beatManager.getSpeedChangeType() == BeatManager.BpmOrPercentEnum.BPM) {
            ((OptionsButton) findViewById(R.id.speedOptionsSpeedchangeType)).setOption(0);
        } else {
            ((OptionsButton) findViewById(R.id.speedOptionsSpeedchangeType)).setOption(1);
        }

        ((HorizSlideWheel) findViewById(R.id.speedWheelSpeedchangeBPM)).setValue(beatManager.getSpeedChangeBpm());
        ((HorizSlideWheel) findViewById(R.id.speedWheelSpeedchangePercent)).setValue(beatManager.getSpeedChangePercent());

        ((HorizSlideWheel) findViewById(R.id.speedWheelSteps)).setValue(beatManager.getSpeedSteps());

        // Restores the step duration type button with the same bars/time indexes.
        if (beatManager.getSpeedStepsDurationType() == BeatManager.BarsOrTimeEnum.BARS) {
            ((OptionsButton) findViewById(R.id.speedOptionsStepDurationType)).setOption(0);
        } else {
            ((OptionsButton) findViewById(R.id.speedOptionsStepDurationType)).setOption(1);
        }

        ((HorizSlideWheel) findViewById(R.id.speedWheelStepDurationBars)).setValue(beatManager.getSpeedStepDurationBars());
        ((HorizSlideWheel) findViewById(R.id.speedWheelStepDurationTime)).setValue(beatManager.getSpeedStepDurationTime());

        ((CheckBox) findViewById(R.id.speedCbBpmPerStepActivate)).setChecked(beatManager.getUseSpeedIncrementPerStep());
        ((EditText) findViewById(R.id.editTextSpeedStepsBpmPerStep)).setText(beatManager.getSpeedIncrementPerStep());

        ((CheckBox) findViewById(R.id.speedCbWayBack)).setChecked(beatManager.getSpeedWayBack());
        ((CheckBox) findViewById(R.id.speedCbRepeat)).setChecked(beatManager.getSpeedRepeat());

        // Runs after all values are written so the visibility and enabled states match the final
        // manager flags; then the activity redraws its speed view.
        refreshUiElementVisiblity();
        refreshVisualSpeedViews();
    }

    /**
     * Delegates to the activity, which owns the speed visualisation shared with the other panels.
     */
    private void refreshVisualSpeedViews() {
        activity.refreshVisualSpeedView();
    }

    /**
     * Mode handlers other than off call this before changing flags.
     */
    private void stopPlaying() {
        activity.stopPlaying();
    }

    /**
     * Null until the first qualifying edit; each later edit replaces it with a new Timer after
     * cancelling the previous one.
     */
    private Timer evaluateTextSpeedBpmPerStepTimer = null;

    /**
     * Runs on the Timer's background thread, so the view and Toast work is posted to the UI
     * thread. It clears the field's focus, then asks the manager whether the whole increment
     * setting is valid and shows a long toast when it is not.
     */
    private class evaluateTextSpeedBpmPerStepTask extends TimerTask {
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.editTextSpeedStepsBpmPerStep).clearFocus();
                    if (!beatManager.speedIncrementIsCompleteValid()) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.dialog_speedStepBpmPerStepInvalidValues), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
