/*
 * Drives the beat tab of the activity. Taps on the volume changers and on the accent grid change
 * the SoundArranger volume under keys such as "v4", "acc3" or "acc0_16_2". The tests also cover
 * the Clear button, changing beats per bar together with the silence warning, the beat numbers
 * reported during playback, the link between the triplet row and the beat changer, and the volumes
 * and tab that come back after a restart. Each tap steps a volume up and wraps from 3 to 0.
 */
package mh.knoedelbart.metronomerous.uiwireup;

import static mh.knoedelbart.metronomerous.TestHelper.click;
import static mh.knoedelbart.metronomerous.TestHelper.tap;
import static mh.knoedelbart.metronomerous.TestHelper.texts;
import static mh.knoedelbart.metronomerous.TestHelper.turn;
import static mh.knoedelbart.metronomerous.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.TestHelper;
import mh.knoedelbart.metronomerous.sound.SoundArranger;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;
import mh.knoedelbart.metronomerous.views.VolChanger;

@RunWith(RobolectricTestRunner.class)
public class UiWireupBeatTest {

	/**
	 * Shared with other tests in the package: registers the service, starts the activity and opens
	 * the beat tab.
	 */
	static MetronomiconActivity openBeat() {
		TestHelper.registerService();
		MetronomiconActivity activity = TestHelper.start().get();
		click(activity.findViewById(R.id.btSidebarBeat));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutBeat).getVisibility());
		return activity;
	}

	static View accent(MetronomiconActivity activity, int beat, int child) {
		// The row index is the beat counted from 0 and the child index is the cell in that row:
		// accent(activity, 3, 1) is the fourth beat's cell whose volume key is "acc3".
		return ((TableRow) ((ViewGroup) activity.findViewById(R.id.tableAccVol)).getChildAt(beat)).getChildAt(child);
	}

	@Test
	public void volumesAccentsClearAndBeatsPerBar() throws Exception {
		MetronomiconActivity activity = openBeat();
		SoundArranger sound = activity.getSoundArranger();
		String silent = activity.getString(R.string.warningSilence);

		// the subdivision and accent changers step the volumes of the sound arranger
		tap(activity.findViewById(R.id.vol4));
		tap(activity.findViewById(R.id.vol8));
		assertEquals(3, sound.getVol("v4"));
		// One tap moves v4 from its default 2 to 3 and v8 from 0 to 1.
		assertEquals(1, sound.getVol("v8"));
		tap(activity.findViewById(R.id.btBeat_Accents16));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutBeat_Accents).getVisibility());
		tap(accent(activity, 3, 1));
		tap(accent(activity, 0, 2));
		assertEquals(1, sound.getVol("acc3"));
		// In 16th mode, cell 2 of beat 0 is stored as "acc0_16_2".
		assertEquals(1, sound.getVol("acc0_16_2"));
		tap(activity.findViewById(R.id.btBeat_Accents3));
		tap(accent(activity, 3, 3));
		// In triplet mode, cell 3 of beat 3 is stored as "acc3_3_2".
		assertEquals(1, sound.getVol("acc3_3_2"));

		// Clear: the beat back to its default, everything else silent
		activity.findViewById(R.id.btBeat_AccentsClear).performClick();
		assertEquals(2, sound.getVol("v4"));
		assertEquals(0, sound.getVol("v8") + sound.getVol("acc3") + sound.getVol("acc0_16_2") + sound.getVol("acc3_3_2"));

		// only beat 4 accented, the beats muted (2 -> 3 -> 0)
		tap(accent(activity, 3, 1));
		tap(activity.findViewById(R.id.btBeat_Beat));
		tap(activity.findViewById(R.id.vol4));
		tap(activity.findViewById(R.id.vol4));
		// Tapping v4 after accenting beat 4 moves it 2 to 3 and then to 0, so beat 4's accent is
		// the only sound left.
		assertEquals(0, sound.getVol("v4"));
		// beats per bar 4 -> 3: beat 4 leaves the bar, so the tile warns of silence
		turn(activity, R.id.bpbWheel, 3);
		assertEquals(3, activity.getBeatManager().getBeatsPerBar());
		// The row of beat 4 is hidden once the bar holds three beats.
		assertEquals(View.INVISIBLE, ((View) accent(activity, 3, 1).getParent()).getVisibility());
		assertEquals(true, texts(activity.findViewById(R.id.btSidebarBeat)).contains(silent));
		// playback counts bars of 3
		List<Integer> beats = new CopyOnWriteArrayList<>();
		// Records the beat number of every beat that starts, skipping stop events.
		activity.getNewBeatStartsSignaler().addNewBeatStartsEventListener(e -> { if (!e.stop) beats.add(e.beat.beatNr); });
		((HorizSlideWheel) activity.findViewById(R.id.bpmWheel)).setValueAndFireValueChangedEvent(240);
		activity.findViewById(R.id.btStartStop).performClick();
		waitFor(() -> beats.size() >= 7);
		click(activity.findViewById(R.id.btStartStop));
		// The numbering starts at 0 again after every third beat.
		assertEquals(List.of(0, 1, 2, 0, 1, 2, 0), beats.subList(0, 7));
		turn(activity, R.id.bpbWheel, 4);
		// With four beats per bar again, the accented beat 4 sounds and the warning disappears.
		assertEquals(false, texts(activity.findViewById(R.id.btSidebarBeat)).contains(silent));
	}

	@Test
	public void tripletChangerFollowsBeatColumnsSwapClearSettingAndRestart() {
		ActivityController<MetronomiconActivity> controller = TestHelper.start();
		MetronomiconActivity activity = controller.get();
		click(activity.findViewById(R.id.btSidebarBeat));
		VolChanger vol4 = (VolChanger) activity.findViewById(R.id.vol4);
		VolChanger vol3_1 = (VolChanger) activity.findViewById(R.id.vol3_1);

		// the triplet row's first changer is the beat itself, both ways
		tap(vol3_1);
		// Tapping the triplet row's first changer moves v4 from 2 to 3, and the beat changer shows
		// 3 as well.
		assertEquals(3, activity.getSoundArranger().getVol("v4"));
		assertEquals(3, vol4.getVolume());
		tap(vol4);
		tap(vol4);
		// Two taps on vol4 go 3 to 0 to 1, and the triplet changer follows them.
		assertEquals(1, vol3_1.getVolume());

		// triplet accents take the 16th columns' place
		tap(activity.findViewById(R.id.btBeat_Accents3));
		for (int child = 2; child <= 7; child++)
			assertEquals(child % 2 == 0 ? View.GONE : View.VISIBLE, accent(activity, 0, child).getVisibility());
		tap(activity.findViewById(R.id.btBeat_Accents16));
		assertEquals(View.VISIBLE, accent(activity, 0, 2).getVisibility());
		assertEquals(View.GONE, accent(activity, 0, 3).getVisibility());
		tap(accent(activity, 1, 1));

		// with "clear button clears beats" Clear silences the beat too
		activity.getCurrentSettings().clearButtonClearsBeats = true;
		activity.findViewById(R.id.btBeat_AccentsClear).performClick();
		assertEquals(0, activity.getSoundArranger().getVol("v4"));
		assertEquals(0, vol3_1.getVolume());

		// a restart shows the stored volumes and tab again
		tap(accent(activity, 1, 1));
		tap(activity.findViewById(R.id.btBeat_Beat));
		tap(activity.findViewById(R.id.vol8));
		// This time the activity is destroyed too, so the new one must rebuild everything from
		// stored state.
		controller.pause().stop().destroy();
		activity = TestHelper.start().get();
		// The Beat tab, the last one open, is shown again.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutBeat_Beat).getVisibility());
		assertEquals(1, ((VolChanger) activity.findViewById(R.id.vol8)).getVolume());
		assertEquals(1, ((VolChanger) accent(activity, 1, 1)).getVolume());
	}
}
