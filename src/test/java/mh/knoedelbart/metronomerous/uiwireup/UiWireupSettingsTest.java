/*
 * Robolectric tests drive the settings screen of a started activity and check that each control
 * writes the shared settings object and takes effect on the activity, the beat manager or the
 * sound arranger. The setup registers the service, starts the activity, keeps its current settings
 * object and opens the settings screen, so every test begins on that screen. The assertions read
 * fields of that same object after each click or wheel turn. Small helpers click by view id,
 * search the latest dialog's view tree and press that dialog's OK button by its localized label.
 */
package mh.knoedelbart.metronomerous.uiwireup;

import static mh.knoedelbart.metronomerous.TestHelper.find;
import static mh.knoedelbart.metronomerous.TestHelper.findText;
import static mh.knoedelbart.metronomerous.TestHelper.texts;
import static mh.knoedelbart.metronomerous.TestHelper.turn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.function.Predicate;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.TestHelper;
import mh.knoedelbart.metronomerous.playback.BeatToWrite;
import mh.knoedelbart.metronomerous.settings.ApplicationSettingsV3;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;
import mh.knoedelbart.metronomerous.views.RefTimeTapButton;

@RunWith(RobolectricTestRunner.class)
public class UiWireupSettingsTest {
	private MetronomiconActivity activity;
	/**
	 * The assertions read this object's fields directly, so they rely on the controls writing into
	 * the same instance the activity returned at setup.
	 */
	private ApplicationSettingsV3 settings;

	@Before
	public void openSettings() {
		// Registration happens before the activity is started, so the service is already in place
		// while the activity starts.
		TestHelper.registerService();
		activity = TestHelper.start().get();
		settings = activity.getCurrentSettings();
		click(R.id.btSettings);
	}

	private void click(int id) {
		TestHelper.click(activity.findViewById(id));
	}

	/**
	 * Searches the decor view of whichever dialog was shown last, so it must be called only after
	 * the wanted dialog has opened.
	 */
	private static View inLatestDialog(Predicate<View> wanted) {
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), wanted);
	}

	/**
	 * Finds OK by its string resource text rather than by an id, so it presses OK on whatever
	 * dialog is currently on top.
	 */
	private void clickOk() {
		String ok = activity.getString(R.string.dialogButtonOK);
		TestHelper.click(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ok));
	}

	@Test
	public void screenOrientationCountInAndTempoButtons() {
		// Keep-screen-on starts set on the window; unchecking must clear both the window flag and
		// the main layout's own keep-screen-on.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		click(R.id.cbKeepScreenOn);
		assertFalse(settings.keepScreenOn);
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertFalse(activity.findViewById(R.id.outerMainLayout).getKeepScreenOn());

		click(R.id.rbSettingsPortrait);
		// The orientation values run 1 for portrait, 2 for landscape and 3 for both, and 3 maps to
		// an unspecified requested orientation.
		assertEquals(1, settings.orientation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		// stored landscape loaded while portrait is checked
		settings.orientation = 2;
		// Loading controls from a stored 2 while portrait is still checked must not write the old
		// radio choice back, hence the check that orientation stays 2.
		new UiWireupSettings(activity, activity.getSoundArranger(), settings).SetUiValues();
		assertEquals(2, settings.orientation);
		assertTrue(((RadioButton) activity.findViewById(R.id.rbSettingsLandscape)).isChecked());
		click(R.id.rbSettingsBoth);
		assertEquals(3, settings.orientation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

		turn(activity, R.id.countinWheel, 2);
		assertEquals(2, settings.countInBars);
		// The count-in choice also shows up in the start button's texts.
		assertTrue(texts(activity.findViewById(R.id.btStartStop)).contains("CI 2"));

		// the - and + buttons step by the chosen mode and size
		turn(activity, R.id.wheelSettingTempoDecrIncrModeBpmStepSize, 7);
		// Starting from 100 BPM with a step size of 7, the plus button gives 107.
		click(R.id.btIncrBpm);
		assertEquals(107, activity.getBeatManager().getBPM());
		click(R.id.rbSettingsTempoDecrIncrModePercent);
		assertFalse(((RadioButton) activity.findViewById(R.id.rbSettingsTempoDecrIncrModeBpm)).isChecked());
		assertFalse(activity.findViewById(R.id.wheelSettingTempoDecrIncrModeBpmStepSize).isEnabled());
		turn(activity, R.id.wheelSettingTempoDecrIncrModePercentStepSize, 10);
		click(R.id.btIncrBpm);
		// Ten percent of 107 is 10.7, and 107 becomes 117 rather than 118, so the percent step
		// drops the fraction.
		assertEquals(117, activity.getBeatManager().getBPM());
		click(R.id.rbSettingsTempoDecrIncrModeClassic);
		click(R.id.btIncrBpm);
		// Classic mode moves 117 up to 120 and then down to 116, not by a fixed amount.
		assertEquals(120, activity.getBeatManager().getBPM());
		click(R.id.btDecrBpm);
		assertEquals(116, activity.getBeatManager().getBPM());
	}

	@Test
	public void delaysTheirDefaultsAndTheCalibrationDialogs() throws Exception {
		turn(activity, R.id.wheelDelayVis, 30);
		// The delay wheel counts in 10 ms units, so 30 stores 300.
		assertEquals(300, settings.delayVis);
		// The effective visual delay is 70 for a stored 300 and 0 for the default 230 (checked
		// below); both readings are 230 below the stored value.
		assertEquals(70, activity.getEffectiveDelayVis());
		click(R.id.rbSettingsDelaySoundBluetooth);
		assertEquals(1, settings.delaySoundCurrentType);
		// Choosing the Bluetooth type disables the wheel of the normal sound delay.
		assertFalse(activity.findViewById(R.id.wheelDelaySound).isEnabled());
		turn(activity, R.id.wheelDelaySoundBluetooth, 60);
		assertEquals(600, settings.delaySoundBluetooth);
		click(R.id.btDelaysDefault);
		assertEquals(340, settings.delaySound);
		assertEquals(560, settings.delaySoundBluetooth);
		assertEquals(230, settings.delayVis);
		assertEquals(230, settings.delayVib);
		assertEquals(0, activity.getEffectiveDelayVis());
		// Switches back to the default type so that the calibration below writes delaySound and
		// not the Bluetooth value.
		click(R.id.rbSettingsDelaySoundDefault);

		// sound step: plays 80 BPM, a tap 50 ms after a click gives the sound delay
		click(R.id.btCalcDelaySound);
		assertEquals(80, activity.getBeatManager().getBPM());
		View tapButton = inLatestDialog(v -> v instanceof RefTimeTapButton);
		// The real-time wait makes the tap land after a click has started, so the measured delay
		// is not 340.
		Thread.sleep(50);
		// The touch is a down event at (1, 1) with both times at 0.
		tapButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		clickOk();
		assertNotEquals(340, settings.delaySound);
		// The wheel shows the stored delay divided by 10 with integer division, so a stored 347
		// would show 34.
		assertEquals(settings.delaySound / 10, ((HorizSlideWheel) activity.findViewById(R.id.wheelDelaySound)).getValue());
		// visual step, then vibration step; closing the last one puts the beat back
		((HorizSlideWheel) inLatestDialog(v -> v instanceof HorizSlideWheel)).setValueAndFireValueChangedEvent(30);
		clickOk();
		// Keeps a reference to the vibration dialog because the latest dialog changes once it
		// closes.
		Dialog vibration = ShadowDialog.getLatestDialog();
		((HorizSlideWheel) inLatestDialog(v -> v instanceof HorizSlideWheel)).setValueAndFireValueChangedEvent(25);
		clickOk();
		assertFalse(vibration.isShowing());
		assertEquals(300, settings.delayVis);
		assertEquals(250, settings.delayVib);
		assertEquals(30, ((HorizSlideWheel) activity.findViewById(R.id.wheelDelayVis)).getValue());
		// Closing the last calibration step puts the tempo back from the 80 BPM used for measuring
		// to the 100 BPM in use before.
		assertEquals(100, activity.getBeatManager().getBPM());
	}

	@Test
	public void trackLengthsClearButtonTapNoiseAndAdvancedMode() {
		turn(activity, R.id.wheelTrackLengthShort, 200);
		turn(activity, R.id.wheelTrackLengthLong, 400);
		assertEquals(200, settings.lengthShortTrackMs);
		assertEquals(400, settings.lengthLongTrackMs);
		click(R.id.btTrackLengthsDefault);
		// Track lengths are stored in milliseconds straight from the wheel value, and the default
		// button sets both to 120.
		assertEquals(120, settings.lengthShortTrackMs);
		assertEquals(120, settings.lengthLongTrackMs);

		// noise between the clicks: none, or the second kind
		turn(activity, R.id.wheelNoiseGeneration, 0);
		assertEquals(0, activity.getSoundArranger().getNoiseGeneration());
		// With noise generation 0, a newly built beat's sound data equals an array of zeros of
		// that length; with 2 it no longer does.
		assertTrue(Arrays.equals(new short[13230], new BeatToWrite(0, 0, 100, true, 0).sounddata));
		turn(activity, R.id.wheelNoiseGeneration, 2);
		assertFalse(Arrays.equals(new short[13230], new BeatToWrite(0, 0, 100, true, 0).sounddata));

		click(R.id.cbTapOnMainScreenChangesTempoDirectly);
		assertTrue(settings.tapOnMainScreenChangesTempoDirectly);
		// Direct tempo tapping swaps the visible tap button on the main screen.
		assertEquals(View.GONE, activity.findViewById(R.id.btTapStart).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btTapDirect).getVisibility());

		// advanced mode on and off before the speed screen was ever opened
		click(R.id.cbEnableAdvancedSpeedStepMode);
		click(R.id.cbEnableAdvancedSpeedStepMode);
		// Two clicks must leave the flag off without failing, even though the speed screen's views
		// have not been set up yet.
		assertFalse(settings.enableAdvancedSpeedStepMode);

		// the beat screen's clear button then silences the first beat as well
		click(R.id.cbClearButtonClearsBeats);
		assertTrue(settings.clearButtonClearsBeats);
		click(R.id.btSidebarBeat);
		click(R.id.btBeat_AccentsClear);
		// With clearing beats enabled, the clear button also sets the volume read under "v4" to 0.
		assertEquals(0, activity.getSoundArranger().getVol("v4"));
	}
}
