/*
 * Robolectric tests that drive the beat list through its buttons and dialogs: saving beats,
 * carrying a tempo change into a pending edit or reverting it, renaming, deleting, nesting beats
 * in folders, moving entries and reloading the list after a restart. Each test starts a fresh
 * activity, and most open the lists sidebar before pressing the list's buttons. The three static
 * helpers read the shown rows by position, read the tempo wheel, and open the sidebar. Asserted
 * tempos are the wheel's values, compared against the BPM stored in each beat's settings.
 */
package mh.knoedelbart.metronomerous.lists;

import static mh.knoedelbart.metronomerous.TestHelper.answerDialog;
import static mh.knoedelbart.metronomerous.TestHelper.click;
import static mh.knoedelbart.metronomerous.TestHelper.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.TestHelper;
import mh.knoedelbart.metronomerous.lists.beatlist.BeatList;
import mh.knoedelbart.metronomerous.lists.beatlist.ListEntryBeat;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;

@RunWith(RobolectricTestRunner.class)
public class BeatListJobsTest {

	/**
	 * Reads a row by its position among the list layout's child views. Entries inside a folder are
	 * children too, placed right after the folder, so the folder test finds the folder at 1 and
	 * its beat at 2. Collapsed rows stay in the layout as GONE views.
	 */
	static ListEntryBase entry(ListBase list, int index) {
		return (ListEntryBase) list.linearLayoutList.getChildAt(index);
	}

	/**
	 * Uses the wheel's value as the tempo shown to the user.
	 */
	static int wheelBpm(MetronomiconActivity activity) {
		return ((HorizSlideWheel) activity.findViewById(R.id.bpmWheel)).getValue();
	}

	/**
	 * Presses the sidebar's lists button, then returns the activity's beat list.
	 */
	static BeatList openBeatList(MetronomiconActivity activity) {
		click(activity.findViewById(R.id.btSidebarLists));
		return activity.getBeatList();
	}

	@Test
	public void saveBeatChangeTempoSelectItAgainAndStep() {
		MetronomiconActivity activity = TestHelper.start().get();
		BeatList list = openBeatList(activity);
		// The start tempo of a fresh activity is the baseline for every later comparison.
		int bpm = wheelBpm(activity);

		// Adding asks for a name in a dialog; the new beat becomes row 0 and is selected at once.
		click(list.findViewById(R.id.btListAdd));
		answerDialog("Slow");
		ListEntryBeat slow = (ListEntryBeat) entry(list, 0);
		assertEquals("Slow", slow.getName());
		assertTrue(list.getSelectedEntry() == slow);

		// a tempo change goes into the selected beat's pending edit; revert drops it
		click(activity.findViewById(R.id.btIncrBpm));
		// One press of the increment button raises the wheel above the saved tempo.
		int faster = wheelBpm(activity);
		assertTrue(faster > bpm);
		assertTrue(list.isSettingEditable());
		// The first child of the entry's button layout works as revert here: the selection is
		// cleared, the wheel keeps the raised tempo and the stored beat keeps the baseline.
		click(slow.buttonLayout.getChildAt(0));
		assertNull(list.getSelectedEntry());
		assertEquals(faster, wheelBpm(activity));
		assertEquals(bpm, slow.getBeat().getBeatManagerSettings().getBpm());

		// "Fast" is saved with the raised tempo still on the wheel; tapping "Slow" loads its
		// stored baseline back onto the wheel.
		click(list.findViewById(R.id.btListAdd));
		answerDialog("Fast");
		click(slow);
		assertEquals(bpm, wheelBpm(activity));

		// Forward and backward step the selection through the rows and load each beat's tempo onto
		// the wheel.
		click(list.findViewById(R.id.btForward));
		assertEquals("Fast", ((ListEntryBeat) list.getSelectedEntry()).getName());
		assertEquals(faster, wheelBpm(activity));
		click(list.findViewById(R.id.btBackward));
		assertTrue(list.getSelectedEntry() == slow);
		assertEquals(bpm, wheelBpm(activity));
	}

	@Test
	public void renameEditRevertAndDeleteBeat() {
		MetronomiconActivity activity = TestHelper.start().get();
		BeatList list = openBeatList(activity);
		int bpm = wheelBpm(activity);
		click(list.findViewById(R.id.btListAdd));
		answerDialog("Slow");
		ListEntryBeat beat = (ListEntryBeat) entry(list, 0);

		// edit mode: tapping the beat renames it, the tempo change and name are kept on save
		click(beat.btEdit);
		assertTrue(list.isSettingEditable());
		// In edit mode a tap on the beat opens the rename dialog instead of selecting it.
		click(beat);
		answerDialog("Medium");
		click(activity.findViewById(R.id.btIncrBpm));
		int faster = wheelBpm(activity);
		// Neither the name nor the tempo is written to the beat while editing; pressing btEdit
		// again stores both.
		assertEquals("Slow", beat.getBeat().getName());
		click(beat.btEdit);
		assertFalse(list.isSettingEditable());
		assertEquals("Medium", beat.getBeat().getName());
		assertEquals(faster, beat.getBeat().getBeatManagerSettings().getBpm());

		// revert drops the pending change
		click(beat.btEdit);
		// A decrement followed by revert leaves the stored tempo at the value saved above.
		click(activity.findViewById(R.id.btDecrBpm));
		click(beat.buttonLayout.getChildAt(0));
		assertEquals(faster, beat.getBeat().getBeatManagerSettings().getBpm());
		// Shows that the saved tempo differs from the baseline, so the check above really tells
		// the saved value apart from the start value.
		assertTrue(bpm < faster);

		click(beat);
		// Delete asks for confirmation, answered here with no text; the emptied list has no
		// selection.
		click(beat.btDelete);
		answerDialog(null);
		assertEquals(0, list.getNumberOfEntries());
		assertNull(list.getSelectedEntry());
	}

	@Test
	public void foldersMoveIntoFolderAndUpDown() {
		MetronomiconActivity activity = TestHelper.start().get();
		BeatList list = openBeatList(activity);
		click(list.findViewById(R.id.btListAdd));
		answerDialog("A");
		// "A" is saved at the top level because nothing is selected yet.
		ListEntryBase a = entry(list, 0);
		click(list.findViewById(R.id.btListAddFolder));
		answerDialog("F");
		// A new folder goes behind "A" and becomes the selection.
		ListEntryFolder folder = (ListEntryFolder) entry(list, 1);
		assertTrue(list.getSelectedEntry() == folder);
		// a beat saved while the folder is selected goes into it
		click(list.findViewById(R.id.btListAdd));
		answerDialog("B");
		ListEntryBase b = entry(list, 2);
		assertTrue(b.getLogic().getParent() == folder.getLogic());

		// Moving starts from a selected entry: the move buttons are opened, and "move to folder"
		// shows a dialog that lists the folders by indented name.
		click(a);
		click(list.findViewById(R.id.btListOpenMoveButtons));
		click(list.findViewById(R.id.btListMoveToFolder));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		click(findText(dialog.getWindow().getDecorView(), "└ F"));
		answerDialog(null);
		// "A" leaves the top level and goes behind "B" at the end of F, so F becomes row 0 and
		// holds 2 items.
		assertTrue(entry(list, 0) == folder && entry(list, 1) == b && entry(list, 2) == a);
		assertEquals(2, folder.getFolder().getItemsInFolder());

		// Up and down swap "A" with its neighbour inside the folder.
		click(list.findViewById(R.id.btListUp));
		assertTrue(entry(list, 1) == a && entry(list, 2) == b);
		click(list.findViewById(R.id.btListDown));
		assertTrue(entry(list, 1) == b && entry(list, 2) == a);

		// renaming, then collapsing the folder by tapping it twice
		click(folder);
		click(folder.btEdit);
		answerDialog("Songs");
		assertEquals("Songs", folder.getFolder().getName());
		// A second tap on the selected folder collapses it, and its items turn GONE.
		click(folder);
		assertFalse(folder.isExpanded());
		assertEquals(View.GONE, a.getVisibility());
	}

	@Test
	public void beatListSurvivesRestart() {
		ActivityController<MetronomiconActivity> controller = TestHelper.start();
		BeatList list = openBeatList(controller.get());
		// The folder is selected when "Slow" is added, so "Slow" is saved inside it.
		click(list.findViewById(R.id.btListAddFolder));
		answerDialog("F");
		click(list.findViewById(R.id.btListAdd));
		answerDialog("Slow");
		// Full teardown, so the next activity must rebuild the list from what was stored.
		controller.pause().stop().destroy();

		// The list is read without opening the sidebar; the folder, its child link and the
		// selection all come back.
		list = TestHelper.start().get().getBeatList();
		assertEquals(2, list.getNumberOfEntries());
		assertEquals("F", ((ListEntryFolder) entry(list, 0)).getName());
		ListEntryBeat slow = (ListEntryBeat) entry(list, 1);
		assertEquals("Slow", slow.getName());
		assertTrue(slow.getLogic().getParent() == entry(list, 0).getLogic());
		assertTrue(list.getSelectedEntry() == slow);
	}
}
