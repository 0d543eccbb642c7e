/*
 * Checks how ArrangementPlayManager unrolls repeat marks, and that tapping an element in the
 * editor sets the play start. played() pulls beats one by one from a fresh manager and joins their
 * names into a string. That makes counts, nesting and start positions comparable as text, such as
 * "abbc".
 */
package mh.knoedelbart.metronomerous.lists.arrangement;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.TestHelper;

@RunWith(RobolectricTestRunner.class)
public class ArrangementRulesTest {

	private static ArrElementBeat beat(String name) {
		// Builds a beat element with the fixed parameters that played() relies on; only the name
		// differs.
		return new ArrElementBeat(name, 1, 1, 0, new int[]{2, 0, 0, 0, 0, 0, 0, 0}, 1, new int[24 * 6], null);
	}

	private static Arrangement arrangement(ArrangementElement... elements) {
		Arrangement arrangement = new Arrangement("A", 120, true);
		for (ArrangementElement element : elements) arrangement.addElement(element);
		return arrangement;
	}

	/** The names of the beats played from the start position on, one bar of one beat each. */
	private static String played(Arrangement arrangement, int startElement) {
		// A new manager per call, so no play position carries over between assertions.
		ArrangementPlayManager playManager = new ArrangementPlayManager();
		playManager.setArrangementToPlay(arrangement, startElement, 0);
		StringBuilder names = new StringBuilder();
		// Stops at the first null, or after 40 names so that an endless repeat still ends; the
		// count-0 case below fills all 40.
		for (ArrElementBeat beat = playManager.getNextArrElementBeat(); beat != null && names.length() < 40; beat = playManager.getNextArrElementBeat()) {
			names.append(beat.getName());
		}
		return names.toString();
	}

	@Test
	public void repeatsPlayTheirRunsNestedAndFromAStartInside() {
		// Indices are a=0, start=1, b=2, end=3, c=4. A start mark with count 2 plays b twice, and
		// starting at index 2, inside the repeat, still repeats b.
		Arrangement simple = arrangement(beat("a"), new ArrElementRepStart(2), beat("b"), new ArrElementRepEnd(), beat("c"));
		assertEquals("abbc", played(simple, 0));
		assertEquals("bbc", played(simple, 2));
		// A repeat count of 0 never ends, so only the 40-name cap stops it.
		assertEquals("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", played(arrangement(new ArrElementRepStart(0), beat("a"), new ArrElementRepEnd()), 0));
		// An inner repeat of 2 inside an outer repeat of 2 gives "abb" twice.
		assertEquals("abbabb", played(arrangement(new ArrElementRepStart(2), beat("a"), new ArrElementRepStart(2), beat("b"),
				new ArrElementRepEnd(), new ArrElementRepEnd()), 0));
		// an end without a start is passed over
		assertEquals("ab", played(arrangement(beat("a"), new ArrElementRepEnd(), beat("b")), 0));
	}

	@Test
	public void tappingAnEditorElementSetsThePlayStart() {
		MetronomiconActivity activity = TestHelper.start().get();
		ArrangementList list = activity.getArrangementList();
		list.addNewEntryFromObject(arrangement(beat("a"), new ArrElementRepStart(2), beat("b"), new ArrElementRepEnd()));
		// The list's first logic entry carries the view that onEntryEdit needs to open the editor.
		ListEntryArrangement entry = (ListEntryArrangement) list.getLogic().getEntries().get(0).getView();
		list.onEntryEdit(entry);
		ArrangementEditor editor = activity.getArrangementEditor();

		// Editor entry 2 is beat "b", behind a and the start mark; tapping it sets index 2 as the
		// start in both the play manager and the progress view.
		editor.getLogic().getEntries().get(2).getView().performClick();
		assertEquals(2, activity.getArrangementPlayManager().startElement);
		assertEquals(2, list.getArrangementProgressView().startElement);
	}
}
