/*
 * Robolectric tests cover the visual and vibration screen. Option checkboxes and the vibration
 * strength wheels set the visual beat manager and the vibration settings. During playback, or when
 * beats are fed straight into the activity's new-beat signaler, the tests watch the beat view's
 * colour, the drawn numbers and the vibration lengths recorded by the shadow vibrator.
 * Timing-based checks poll in real time with a deadline and run the main looper so that posted
 * view updates take effect. The last test restarts the activity to confirm the options were
 * stored.
 */
package mh.knoedelbart.metronomerous.uiwireup;

import static mh.knoedelbart.metronomerous.TestHelper.click;
import static mh.knoedelbart.metronomerous.TestHelper.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.TestHelper;
import mh.knoedelbart.metronomerous.VisBeatManager;
import mh.knoedelbart.metronomerous.playback.BeatToWrite;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;

@RunWith(RobolectricTestRunner.class)
public class UiWireupVisVibTest {

	/** A tap at the given fraction of the view's size, confirmed once the double tap time has passed. */
	static void tapAt(View v, float fx, float fy) {
		tap(v, v.getWidth() * fx, v.getHeight() * fy);
		// Advancing the main looper by 500 ms lets the single tap be confirmed, since no second
		// tap follows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	static int signalColor(MetronomiconActivity activity) {
		// Reads the background colour of the beat view's first child; this throws a
		// ClassCastException if that background is not a plain ColorDrawable.
		return ((ColorDrawable) ((ViewGroup) activity.findViewById(R.id.visualBeatView)).getChildAt(0).getBackground()).getColor();
	}

	@Test
	public void optionsBeatViewFullScreenAndVibration() throws Exception {
		TestHelper.registerService();
		MetronomiconActivity activity = TestHelper.start().get();
		click(activity.findViewById(R.id.btSidebarVisualVib));
		VisBeatManager vis = activity.getVisBeatManager();

		click(activity.findViewById(R.id.rbVisMode2));
		click(activity.findViewById(R.id.cbVisMarkFirst));
		click(activity.findViewById(R.id.cbVisShowBeatnr));
		click(activity.findViewById(R.id.cbVisShowBarnr));
		click(activity.findViewById(R.id.cbVisMuteOnSilence));
		assertEquals(2, vis.getVisualMode());
		assertTrue(vis.getVisualMarkFirst() && vis.getVisualShowBeatNr() && vis.getVisualShowBarNr());
		// Mute on silence starts on, so the click turns it off.
		assertFalse(vis.getVisualMuteOnSilence());

		// vibration tab: on, first beat strength 3 (250 ms), the others 1 (30 ms)
		tap(activity.findViewById(R.id.btVibration));
		assertEquals(View.GONE, activity.findViewById(R.id.layoutVisual).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutVibration).getVisibility());
		click(activity.findViewById(R.id.cbVibActivate));
		assertTrue(activity.findViewById(R.id.vibWheelFirstBeatVibStrength).isEnabled());
		((HorizSlideWheel) activity.findViewById(R.id.vibWheelFirstBeatVibStrength)).setValueAndFireValueChangedEvent(3);
		((HorizSlideWheel) activity.findViewById(R.id.vibWheelNormalBeatVibStrength)).setValueAndFireValueChangedEvent(1);
		// stored values loaded into the controls
		activity.getVibManager().setVibMuteOnSilence(false);
		// Changing the stored value directly and then calling SetUiValues checks that the controls
		// are loaded from the vibration manager.
		new UiWireupVisVib(activity).SetUiValues();
		assertFalse(((CheckBox) activity.findViewById(R.id.cbVibMuteOnSilence)).isChecked());
		tap(activity.findViewById(R.id.btVisual));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutVisual).getVisibility());

		// playing at 240 BPM: the view flashes red on the first beat, grey on the others; the vibrator follows
		((HorizSlideWheel) activity.findViewById(R.id.bpmWheel)).setValueAndFireValueChangedEvent(240);
		click(activity.findViewById(R.id.btStartStop));
		Set<Integer> colors = new HashSet<>();
		Set<Long> vibrations = new HashSet<>();
		Vibrator vibrator = activity.getSystemService(Vibrator.class);
		// Polls every 10 ms for up to 5 s and stops early once both colours and two distinct
		// vibration lengths have been seen.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
				&& !(colors.containsAll(Set.of(0xFFFF1010, 0xFFBBBBBB)) && vibrations.size() == 2); ) {
			Thread.sleep(10);
			TestHelper.idle();
			colors.add(signalColor(activity));
			// A length of 0 means no vibration has been recorded yet, so it is skipped.
			if (shadowOf(vibrator).getMilliseconds() > 0) vibrations.add(shadowOf(vibrator).getMilliseconds());
		}
		assertTrue(colors.toString(), colors.containsAll(Set.of(0xFFFF1010, 0xFFBBBBBB)));
		// The set must hold exactly these two lengths; any third distinct length would fail the
		// check.
		assertEquals(Set.of(250L, 30L), vibrations);

		// a tap on the lower right corner opens the full screen view, a tap on it closes it
		View fullScreen = activity.findViewById(R.id.flVisualBeatViewFullScreen);
		tapAt(activity.findViewById(R.id.visualBeatView), 0.9f, 0.9f);
		assertEquals(View.VISIBLE, fullScreen.getVisibility());
		tapAt(activity.findViewById(R.id.visualBeatViewFullScreen), 0.5f, 0.5f);
		assertEquals(View.GONE, fullScreen.getVisibility());
		// Stops playback so that no beats keep running after the test.
		click(activity.findViewById(R.id.btStartStop));
	}

	/** Beat 2 (silent or not), then 0.3 s later beat 1 of bar 2; the vibration lengths seen until beat 1's (250 ms) or for 1.5 s. */
	static Set<Long> twoBeats(MetronomiconActivity activity, boolean silent) throws Exception {
		// Resetting the shadow vibrator keeps a length recorded earlier from showing up in this
		// call's set.
		ShadowVibrator.reset();
		Vibrator vibrator = activity.getSystemService(Vibrator.class);
		long now = System.nanoTime();
		activity.getNewBeatStartsSignaler().addEvent(new BeatToWrite(0, 1, 120, silent, 0), now);
		// 300,000,000 ns puts the second beat 0.3 s after the first.
		activity.getNewBeatStartsSignaler().addEvent(new BeatToWrite(1, 0, 120, false, 0), now + 300_000_000L);
		Set<Long> vibrations = new HashSet<>();
		// Polls every 5 ms for up to 1.5 s and stops early once the 250 ms vibration appears.
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end && !vibrations.contains(250L); ) {
			Thread.sleep(5);
			if (shadowOf(vibrator).getMilliseconds() > 0) vibrations.add(shadowOf(vibrator).getMilliseconds());
		}
		// The extra wait and the looper run let posted view updates finish before the caller reads
		// the colour.
		Thread.sleep(100);
		TestHelper.idle();
		return vibrations;
	}

	/** The texts the view draws. */
	static List<String> drawnTexts(View view) {
		List<String> texts = new ArrayList<>();
		// Only the drawText(String, float, float, Paint) overload is recorded, and the fixed 100
		// by 100 bitmap does not depend on the view's size.
		view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	@Test
	public void onOffMuteOnSilenceNumbersStrengthZeroAndRestart() throws Exception {
		ActivityController<MetronomiconActivity> controller = TestHelper.start();
		MetronomiconActivity activity = controller.get();
		click(activity.findViewById(R.id.btSidebarVisualVib));
		View visualBeatView = activity.findViewById(R.id.visualBeatView);

		// vibration off: none; the view steps a colour per beat in mode 1, shows no numbers
		assertEquals(Set.of(), twoBeats(activity, false));
		// With vibration off the beats still reach the beat view; after these two beats in mode 1
		// its colour is 0xFF999999.
		assertEquals(0xFF999999, signalColor(activity));
		assertEquals(false, drawnTexts(visualBeatView).contains("1"));
		tap(activity.findViewById(R.id.btVibration));
		click(activity.findViewById(R.id.cbVibActivate));
		((HorizSlideWheel) activity.findViewById(R.id.vibWheelFirstBeatVibStrength)).setValueAndFireValueChangedEvent(3);
		((HorizSlideWheel) activity.findViewById(R.id.vibWheelNormalBeatVibStrength)).setValueAndFireValueChangedEvent(1);

		// muted on silence (the default): the silent beat neither vibrates nor flashes
		assertEquals(Set.of(250L), twoBeats(activity, true));
		assertEquals(0xFFDDDDDD, signalColor(activity));
		click(activity.findViewById(R.id.cbVibMuteOnSilence));
		tap(activity.findViewById(R.id.btVisual));
		click(activity.findViewById(R.id.cbVisMuteOnSilence));
		// With both mutes off, the silent beat vibrates 30 ms and the colour after the two beats
		// differs from the muted case.
		assertEquals(Set.of(30L, 250L), twoBeats(activity, true));
		assertEquals(0xFF333333, signalColor(activity));

		// beat and bar numbers drawn; strength 0: no vibration
		click(activity.findViewById(R.id.cbVisShowBeatnr));
		click(activity.findViewById(R.id.cbVisShowBarnr));
		((HorizSlideWheel) activity.findViewById(R.id.vibWheelNormalBeatVibStrength)).setValueAndFireValueChangedEvent(0);
		// Normal-beat strength 0 leaves only the first beat's 250 ms vibration.
		assertEquals(Set.of(250L), twoBeats(activity, false));
		assertTrue(drawnTexts(visualBeatView).containsAll(List.of("1", "2")));

		// a restart shows the stored options
		controller.pause().stop().destroy();
		activity = TestHelper.start().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutVisual).getVisibility());
		assertTrue(((CheckBox) activity.findViewById(R.id.cbVibActivate)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.cbVibMuteOnSilence)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.cbVisMuteOnSilence)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.cbVisShowBarnr)).isChecked());
		assertEquals(0, ((HorizSlideWheel) activity.findViewById(R.id.vibWheelNormalBeatVibStrength)).getValue());
	}
}
