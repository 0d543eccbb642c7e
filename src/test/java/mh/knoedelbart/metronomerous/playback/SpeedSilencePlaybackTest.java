/*
 * Checks the speed-change and silence features of playback in two ways. End to end, the activity
 * plays while the shadow audio track records every short write, and beat spacing is measured from
 * the onsets in that recorded sound. Directly, a BeatManager is stepped frame by frame and the
 * tempo or silence of each beat is read back. All sample counts assume 22050 samples a second, so
 * a beat lasts 22050 * 60 / BPM samples: 11025 at 120 BPM and 13230 at 100 BPM.
 */
package mh.knoedelbart.metronomerous.playback;

import static mh.knoedelbart.metronomerous.TestHelper.click;
import static mh.knoedelbart.metronomerous.TestHelper.tap;
import static mh.knoedelbart.metronomerous.TestHelper.turn;
import static mh.knoedelbart.metronomerous.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.TestHelper;
import mh.knoedelbart.metronomerous.lists.arrangement.ArrangementPlayManager;
import mh.knoedelbart.metronomerous.sound.SoundArranger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPcmAudioTrack.class)
public class SpeedSilencePlaybackTest {
	private FillTrackService service;
	private MetronomiconActivity activity;

	/**
	 * The shadow's lists are static, so without this a test would also measure the writes of every
	 * test that ran before it.
	 */
	@Before
	public void clearPcm() {
		ShadowPcmAudioTrack.clear();
	}

	private void start() {
		// The service is registered before the activity starts; both are kept so the tests can
		// click views and poll the playing state.
		service = TestHelper.registerService();
		activity = TestHelper.start().get();
	}

	/** Sample distances between the sounds played so far, each after at least 100 ms of near silence. */
	private static List<Integer> beatLengths() {
		// Passing null gathers the samples of every track from the first write on, so onsets are
		// found in one combined stream.
		List<Integer> onsets = ShadowPcmAudioTrack.onsets(ShadowPcmAudioTrack.pcm(null, 0));
		List<Integer> lengths = new ArrayList<Integer>();
		// Consecutive onsets are subtracted, so n onsets give n - 1 lengths, and zero or one onset
		// gives an empty list.
		for (int i = 1; i < onsets.size(); i++) lengths.add(onsets.get(i) - onsets.get(i - 1));
		return lengths;
	}

	private static void assertLengths(List<Integer> expected, List<Integer> actual) {
		// The counts must match exactly, but each length may be off by up to 2 samples: 12026 or
		// 12029 both pass for 12027. The actual list is the failure message.
		assertEquals(actual.toString(), expected.size(), actual.size());
		for (int i = 0; i < expected.size(); i++)
			assertTrue(actual.toString(), Math.abs(expected.get(i) - actual.get(i)) <= 2);
	}

	@Test
	public void stepsRaiseTheTempoWhilePlayingThenStop() throws Exception {
		start();
		click(activity.findViewById(R.id.btSidebarAccel));
		// Steps mode with +20 BPM in two steps of one bar each, starting from the default 100 BPM,
		// gives 10 BPM a step.
		tap(activity.findViewById(R.id.speedTbSteps));
		turn(activity, R.id.speedWheelSpeedchangeBPM, 20);
		turn(activity, R.id.speedWheelSteps, 2);
		turn(activity, R.id.speedWheelStepDurationBars, 1);

		activity.findViewById(R.id.btStartStop).performClick();
		waitFor(() -> service.isPlaying());
		// The run ends by itself after its last step, so no second click on start/stop is needed.
		waitFor(() -> !service.isPlaying());
		// a bar each of 100, 110 and 120 BPM (13230, 12027, 11025 samples a beat), then the run ends
		assertFalse(service.isPlaying());
		// Twelve beats give eleven distances. At 110 BPM a beat is 22050 * 60 / 110 = 12027.27
		// samples, shown here as 12027.
		assertLengths(Arrays.asList(13230, 13230, 13230, 13230, 12027, 12027, 12027, 12027, 11025, 11025, 11025), beatLengths());
	}

	@Test
	public void silentBarsAreMutedWhilePlaying() throws Exception {
		start();
		turn(activity, R.id.bpmWheel, 120);
		click(activity.findViewById(R.id.btSidebarSilence));
		// Two loud bars, then one silent bar.
		turn(activity, R.id.sil1Wheel, 2);
		turn(activity, R.id.sil2Wheel, 1);

		activity.findViewById(R.id.btStartStop).performClick();
		// Eight lengths need nine onsets, which is the first beat of bar 4 once the silent bar has
		// passed.
		waitFor(() -> beatLengths().size() >= 8);
		activity.findViewById(R.id.btStartStop).performClick();
		// bars 1 and 2 sound, bar 3 is silent: five beats from the last of bar 2 to the first of bar 4
		assertLengths(Arrays.asList(11025, 11025, 11025, 11025, 11025, 11025, 11025, 5 * 11025), beatLengths().subList(0, 8));
	}

	/** The tempo of each beat as the service takes them, one a frame, until the run ends. */
	private static List<Integer> tempi(BeatManager beatManager, int maxBeats) {
		List<Integer> tempi = new ArrayList<Integer>();
		ArrayList<BeatToWrite> beats = new ArrayList<BeatToWrite>();
		// Resetting first makes each call start a fresh run from the first beat.
		beatManager.reset();
		// nextFrame returns false once the run has ended; for a repeating run, maxBeats is the
		// only limit.
		while (tempi.size() < maxBeats && beatManager.nextFrame(beats, 1, false)) {
			tempi.add(beatManager.getBpmOfCurrentBeat());
			// Clearing the list keeps it holding only the current frame's beats.
			beats.clear();
		}
		return tempi;
	}

	private static BeatManager beatManager() {
		// The static sound arranger that every BeatToWrite uses is set before the BeatManager is
		// built.
		BeatToWrite.soundArranger = new SoundArranger(22050, 2, RuntimeEnvironment.getApplication().getResources(), null);
		BeatManager beatManager = new BeatManager(120, 0, null, new ArrangementPlayManager());
		beatManager.setSpeedActivate(true);
		return beatManager;
	}

	@Test
	public void speedRunsFollowTheirMode() {
		// AutoStop after 5 s: three bars at 100 BPM
		BeatManager autoStop = beatManager();
		autoStop.setSpeedDurationType(BeatManager.BarsOrTimeEnum.TIME);
		autoStop.setSpeedDurationTime(1);
		// Twelve beats are three bars of four, and the run stops by itself well before the limit
		// of 100.
		assertEquals(12, tempi(autoStop, 100).size());

		// Smooth +20 over two bars, back down, repeated
		BeatManager smooth = beatManager();
		smooth.setSpeedChangeActivate(true);
		smooth.setSpeedChangeBpm(20);
		smooth.setSpeedDurationBars(2);
		smooth.setSpeedWayBack(true);
		smooth.setSpeedRepeat(true);
		// Over eight beats the tempo rises by 2.5 BPM a beat and is shown as a whole number: 102.5
		// as 102 on the way up, 117.5 as 118 on the way down. Because repeat is on, it climbs
		// again after reaching 100.
		assertEquals(Arrays.asList(100, 102, 105, 107, 110, 112, 115, 117, 120, 118, 115, 113, 110, 108, 105, 103, 100, 102),
				tempi(smooth, 18));

		// Steps up by 10 and back down, then the run ends
		BeatManager steps = beatManager();
		steps.setSpeedChangeActivate(true);
		steps.setSpeedStepsActivate(true);
		steps.setSpeedChangeBpm(20);
		steps.setSpeedStepDurationBars(1);
		steps.setSpeedWayBack(true);
		List<Integer> stepTempi = tempi(steps, 100);
		assertEquals(20, stepTempi.size());
		// Indexes 0, 4, 8, 12 and 16 are the first beats of the five bars, one bar per step.
		assertEquals(Arrays.asList(100, 110, 120, 110, 100), Arrays.asList(stepTempi.get(0), stepTempi.get(4), stepTempi.get(8), stepTempi.get(12), stepTempi.get(16)));

		// per-step increments, cycled; an entry that is not a list of numbers is invalid
		steps.setSpeedWayBack(false);
		steps.setUseSpeedIncrementPerStep(true);
		steps.setSpeedIncrementPerStep("10 -5");
		assertTrue(steps.speedIncrementIsCompleteValid());
		stepTempi = tempi(steps, 100);
		// The increments are used in turn: 100, then +10 gives 110, then -5 gives 105. Three
		// one-bar steps of four beats make 12 beats.
		assertEquals(Arrays.asList(100, 110, 105), Arrays.asList(stepTempi.get(0), stepTempi.get(4), stepTempi.get(8)));
		assertEquals(12, stepTempi.size());
		// each step lasts 5 s: three bars
		steps.setSpeedStepsDurationType(BeatManager.BarsOrTimeEnum.TIME);
		steps.setSpeedStepDurationTime(1);
		// Thirty-six beats are nine bars: three steps of three bars each.
		assertEquals(36, tempi(steps, 100).size());
		steps.setSpeedIncrementPerStep("10  -5");
		// A double space between the numbers makes the entry invalid.
		assertFalse(steps.speedIncrementIsCompleteValid());
	}

	@Test
	public void randomSilenceVariesTheLoudBars() {
		BeatManager beatManager = beatManager();
		beatManager.setSpeedActivate(false);
		// With one beat per bar, each frame holds exactly one bar, so one character per frame
		// records the pattern.
		beatManager.setBeatsPerBar(1);
		beatManager.setSil1(2);
		beatManager.setSil2(1);
		beatManager.setRandomSilence(true);
		ArrayList<BeatToWrite> beats = new ArrayList<BeatToWrite>();
		beatManager.reset();
		String bars = "";
		for (int i = 0; i < 60; i++) {
			beatManager.nextFrame(beats, 1, false);
			// Removing the beat empties the list again before the next frame is added to it.
			bars += beats.remove(0).getSilent() ? "-" : "x";
		}
		// one silent bar after one or after two loud ones, both seen
		assertTrue(bars, bars.matches("(x{1,2}-)+x*"));
		assertTrue(bars, bars.contains("-x-") && bars.contains("-xx-"));
	}
}
