/*
 * Plays a two-element arrangement from start to end through the real start button, with audio
 * writes captured by ShadowPcmAudioTrack. The tempo is set to 240 BPM, the arrangement tab is
 * opened, an arrangement is added, and an intro of 1 bar and a verse of 6 bars are inserted
 * straight into its data. The test then waits for playback to start and to end by itself, and
 * checks which element the progress view shows and that arrangement mode is kept.
 */
package mh.knoedelbart.metronomerous.lists.arrangement;

import static mh.knoedelbart.metronomerous.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.TestHelper;
import mh.knoedelbart.metronomerous.playback.FillTrackService;
import mh.knoedelbart.metronomerous.playback.ShadowPcmAudioTrack;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;
import mh.knoedelbart.metronomerous.views.ToggleButton;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPcmAudioTrack.class)
public class ArrangementPlaybackTest {

	@Test
	public void playingAnArrangementAdvancesItsProgressAndStopsAtTheEnd() throws InterruptedException {
		// The service is registered before the activity starts, and the waits below poll it.
		FillTrackService service = TestHelper.registerService();
		MetronomiconActivity activity = TestHelper.start().get();
		((HorizSlideWheel) activity.findViewById(R.id.bpmWheel)).setValueAndFireValueChangedEvent(240);
		activity.findViewById(R.id.btSidebarLists).performClick();
		((ToggleButton) activity.findViewById(R.id.btLists_Arrangement)).onTouchEvent(null);
		ArrangementList list = activity.getArrangementList();
		list.findViewById(R.id.btListAdd).performClick();
		// The add dialog is answered with no name; the new arrangement becomes the selected entry.
		TestHelper.answerDialog(null);
		Arrangement arrangement = ((ListEntryArrangement) list.getSelectedEntry()).getArrangement();
		ArrElementBeat intro = (ArrElementBeat) ArrElementBeat.createEmptyElement("Intro", null);
		intro.setBars(1);
		ArrElementBeat verse = (ArrElementBeat) ArrElementBeat.createEmptyElement("Verse", null);
		verse.setBars(6);
		arrangement.addElement(intro);
		arrangement.addElement(verse);
		// The elements were added behind the list's back, so it is refreshed before its progress
		// view is read.
		list.refresh();
		ArrangementProgressView progress = list.getArrangementProgressView();
		// Before playing, the progress view points at the first element.
		assertEquals(0, progress.currElemIndex);

		activity.findViewById(R.id.btStartStop).performClick();
		// First waits for playback to begin, then for it to end by itself after the last bar.
		assertTrue(waitFor(() -> service.isPlaying()));
		assertTrue(waitFor(() -> !service.isPlaying()));
		// the beats of the end are still queued when playback stops, so only the verse's start is sure to be shown
		assertEquals(1, progress.currElemIndex);
		assertTrue(activity.isArrangementMode());
	}
}
