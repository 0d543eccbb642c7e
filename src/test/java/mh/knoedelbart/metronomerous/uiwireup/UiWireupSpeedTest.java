/*
 * Robolectric tests open the speed screen and tap its mode toggles (autostop, smooth, steps, off).
 * They check the beat manager's three activation flags, which layouts are visible and the settings
 * the wheels and options write. A second test switches advanced step mode on in the settings
 * screen and returns to enter per-step tempo increments. It checks that a valid entry updates the
 * end tempo at once and that an invalid entry is kept as typed, with an error toast shown only
 * after a delay. Each test starts from the setup, which starts a new activity and opens the speed
 * screen.
 */
package mh.knoedelbart.metronomerous.uiwireup;

import static mh.knoedelbart.metronomerous.TestHelper.click;
import static mh.knoedelbart.metronomerous.TestHelper.tap;
import static mh.knoedelbart.metronomerous.TestHelper.turn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.TestHelper;
import mh.knoedelbart.metronomerous.playback.BeatManager;
import mh.knoedelbart.metronomerous.playback.BeatManager.BarsOrTimeEnum;
import mh.knoedelbart.metronomerous.playback.BeatManager.BpmOrPercentEnum;
import mh.knoedelbart.metronomerous.views.ToggleButton;

@RunWith(RobolectricTestRunner.class)
public class UiWireupSpeedTest {
	private MetronomiconActivity activity;
	private BeatManager beatManager;

	@Before
	public void openSpeed() {
		activity = TestHelper.start().get();
		beatManager = activity.getBeatManager();
		click(activity.findViewById(R.id.btSidebarAccel));
	}

	/** Draws the options button as the screen does, then taps the half of the given option. */
	static void tapOption(View button, int option) {
		// Bitmap.createBitmap throws for a zero width or height, so the button must already be
		// laid out with a nonzero size.
		button.draw(new Canvas(Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888)));
		long t = SystemClock.uptimeMillis();
		// The x position is the centre of the chosen half: option 0 lands at a quarter of the
		// width and option 1 at three quarters.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (option + 0.5f) * button.getWidth() / 2, 1, 0));
		// Runs work posted to the main looper so that the option's effect is visible to the
		// assertions.
		TestHelper.idle();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	/**
	 * Compares, in order, the speed, speed-change and speed-steps activation flags.
	 */
	private void assertMode(boolean speed, boolean change, boolean steps) {
		assertEquals(speed, beatManager.getSpeedActivate());
		assertEquals(change, beatManager.getSpeedChangeActivate());
		assertEquals(steps, beatManager.getSpeedStepsActivate());
	}

	@Test
	public void modeButtonsSetTheSpeedModeAndShowItsSettings() {
		// AutoStop: a duration, here by time, and the speed view shows it
		tap(activity.findViewById(R.id.speedTbAutostop));
		assertMode(true, false, false);
		assertFalse(((ToggleButton) activity.findViewById(R.id.speedTbOff)).isSet());
		assertEquals(View.VISIBLE, visibility(R.id.speedTvAutoStopDurationCaption));
		assertEquals(View.GONE, visibility(R.id.speedLayoutSpeedChange));
		// Autostop shows the speed view but hides the speed-change layout.
		assertEquals(View.VISIBLE, visibility(R.id.visualSpeedView));
		// Option 1 is the second half of the button, which selects time as the duration type.
		tapOption(activity.findViewById(R.id.speedOptionsDurationType), 1);
		assertEquals(BarsOrTimeEnum.TIME, beatManager.getSpeedDurationType());
		assertEquals(View.GONE, visibility(R.id.speedWheelDurationBars));
		turn(activity, R.id.speedWheelDurationTime, 5);
		assertEquals(5, beatManager.getSpeedDurationTime());

		// Smooth: a change in percent over the duration, way back and repeat
		tap(activity.findViewById(R.id.speedTbSmooth));
		assertMode(true, true, false);
		assertEquals(View.VISIBLE, visibility(R.id.speedTvSpeedChangeDurationCaption));
		assertEquals(View.GONE, visibility(R.id.speedTvAutoStopDurationCaption));
		tapOption(activity.findViewById(R.id.speedOptionsSpeedchangeType), 1);
		assertEquals(BpmOrPercentEnum.PERCENT, beatManager.getSpeedChangeType());
		turn(activity, R.id.speedWheelSpeedchangePercent, 20);
		// A change of 20 percent from the start tempo of 100 gives an end tempo of 120.
		assertEquals(120, beatManager.getSpeedChangeEndTempo());
		activity.findViewById(R.id.speedCbWayBack).performClick();
		activity.findViewById(R.id.speedCbRepeat).performClick();
		assertTrue(beatManager.getSpeedWayBack() && beatManager.getSpeedRepeat());

		// Steps: number of steps and step duration take the duration's place
		tap(activity.findViewById(R.id.speedTbSteps));
		assertMode(true, true, true);
		assertEquals(View.GONE, visibility(R.id.speedLayoutDuration));
		assertEquals(View.VISIBLE, visibility(R.id.speedLayoutStepDuration));
		turn(activity, R.id.speedWheelSteps, 4);
		turn(activity, R.id.speedWheelStepDurationBars, 2);
		assertEquals(4, beatManager.getSpeedSteps());
		assertEquals(2, beatManager.getSpeedStepDurationBars());

		// Off: nothing shown, the speed view keeps its room
		tap(activity.findViewById(R.id.speedTbOff));
		assertMode(false, false, false);
		assertEquals(View.GONE, visibility(R.id.speedLayoutSpeedChange));
		// Off makes the speed view INVISIBLE rather than GONE, so its space stays reserved.
		assertEquals(View.INVISIBLE, visibility(R.id.visualSpeedView));
	}

	@Test
	public void perStepIncrementsInAdvancedModeRejectAnInvalidEntry() throws Exception {
		tap(activity.findViewById(R.id.speedTbSteps));
		// Without advanced mode, the per-step layout stays hidden even in steps mode.
		assertEquals(View.GONE, visibility(R.id.speedLayoutStepsBpmPerStepActivate));
		click(activity.findViewById(R.id.btSettings));
		activity.findViewById(R.id.cbEnableAdvancedSpeedStepMode).performClick();
		click(activity.findViewById(R.id.btSidebarAccel));
		assertEquals(View.VISIBLE, visibility(R.id.speedLayoutStepsBpmPerStepActivate));

		click(activity.findViewById(R.id.speedCbBpmPerStepActivate));
		assertTrue(beatManager.getUseSpeedIncrementPerStep());
		// Per-step increments take over from the single BPM change, so its wheel is disabled.
		assertFalse(activity.findViewById(R.id.speedWheelSpeedchangeBPM).isEnabled());
		EditText increments = (EditText) activity.findViewById(R.id.editTextSpeedStepsBpmPerStep);
		increments.setText("10 -5");
		// A valid entry updates the end tempo right away, with no waiting.
		assertEquals(115, beatManager.getSpeedChangeEndTempo());
		increments.setText("10 x");
		assertEquals("10 x", beatManager.getSpeedIncrementPerStep());
		// The invalid-values toast appears only after a delay, so the test waits 3.8 s of real
		// time before running the looper; a longer delay in the app would fail the test.
		Thread.sleep(3800);
		TestHelper.idle();
		assertEquals(activity.getString(R.string.dialog_speedStepBpmPerStepInvalidValues), ShadowToast.getTextOfLatestToast());

		// advanced mode off also ends the per-step increments
		click(activity.findViewById(R.id.btSettings));
		activity.findViewById(R.id.cbEnableAdvancedSpeedStepMode).performClick();
		// Switching advanced mode off from the settings screen clears the per-step use and hides
		// its layout without the speed screen being reopened.
		assertFalse(beatManager.getUseSpeedIncrementPerStep());
		assertEquals(View.GONE, visibility(R.id.speedLayoutStepsBpmPerStep));
	}
}
