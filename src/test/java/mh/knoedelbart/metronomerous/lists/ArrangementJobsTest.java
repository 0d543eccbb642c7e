/*
 * Robolectric tests of the arrangement list and its editor on the lists screen. They cover
 * creating, selecting, leaving and deleting arrangements, adding and reordering elements, keeping
 * arrangements across a restart, sharing one through a local ShareServer, and the selection
 * events. The helpers open the list through its tab, create an entry through the add dialog, and
 * flatten an arrangement into a string of beat names and element types, so the playing order can
 * be compared as text. Selecting an arrangement turns on the activity's arrangement mode, which
 * disables the beat, speed and silence tiles and the beat tab and puts the progress view inside
 * the selected entry.
 */
package mh.knoedelbart.metronomerous.lists;

import static mh.knoedelbart.metronomerous.TestHelper.answerDialog;
import static mh.knoedelbart.metronomerous.TestHelper.click;
import static mh.knoedelbart.metronomerous.TestHelper.findEditText;
import static mh.knoedelbart.metronomerous.TestHelper.findText;
import static mh.knoedelbart.metronomerous.lists.BeatListJobsTest.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.TestHelper;
import mh.knoedelbart.metronomerous.lists.arrangement.ArrElementBeat;
import mh.knoedelbart.metronomerous.lists.arrangement.Arrangement;
import mh.knoedelbart.metronomerous.lists.arrangement.ArrangementEditor;
import mh.knoedelbart.metronomerous.lists.arrangement.ArrangementElement;
import mh.knoedelbart.metronomerous.lists.arrangement.ArrangementList;
import mh.knoedelbart.metronomerous.lists.arrangement.ListEntryArrangement;
import mh.knoedelbart.metronomerous.settings.SettingsManager;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;
import mh.knoedelbart.metronomerous.views.ToggleButton;
import stubs.ShareServer;

@RunWith(RobolectricTestRunner.class)
public class ArrangementJobsTest {

	static ArrangementList openArrangementList(MetronomiconActivity activity) {
		click(activity.findViewById(R.id.btSidebarLists));
		((ToggleButton) activity.findViewById(R.id.btLists_Arrangement)).onTouchEvent(null);
		return activity.getArrangementList();
	}

	static ListEntryArrangement createArrangement(ArrangementList list, String name) {
		click(list.findViewById(R.id.btListAdd));
		answerDialog(name);
		// The new entry is read back as the selected one, so creating an arrangement also selects
		// it.
		return (ListEntryArrangement) list.getSelectedEntry();
	}

	/**
	 * True only while all three tiles are enabled; arrangement mode disables them.
	 */
	static boolean tilesEnabled(MetronomiconActivity activity) {
		return activity.findViewById(R.id.btSidebarBeat).isEnabled() && activity.findViewById(R.id.btSidebarAccel).isEnabled()
				&& activity.findViewById(R.id.btSidebarSilence).isEnabled();
	}

	/**
	 * Depth-first in tree order, so index 0 is the first wheel in the layout; the list passed in
	 * collects the results.
	 */
	static List<HorizSlideWheel> wheels(View view, List<HorizSlideWheel> found) {
		if (view instanceof HorizSlideWheel) found.add((HorizSlideWheel) view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) wheels(((ViewGroup) view).getChildAt(i), found);
		}
		return found;
	}

	static String elements(Arrangement arrangement) {
		StringBuilder text = new StringBuilder();
		for (ArrangementElement element : arrangement.getElementList()) {
			// Beats appear by name and other elements by type, e.g. "beatA RepeatStart beatB
			// RepeatEnd Groove".
			text.append(element instanceof ArrElementBeat ? ((ArrElementBeat) element).getName() : element.getType().toString()).append(' ');
		}
		return text.toString().trim();
	}

	@Test
	public void createSelectLeaveAndDeleteArrangements() {
		MetronomiconActivity activity = TestHelper.start().get();
		ArrangementList list = openArrangementList(activity);
		assertEquals(View.VISIBLE, list.getVisibility());

		ListEntryArrangement song = createArrangement(list, "Song");
		assertEquals("Song", song.getName());
		assertTrue(activity.isArrangementMode());
		assertFalse(tilesEnabled(activity));
		assertFalse(activity.findViewById(R.id.btLists_Beats).isEnabled());
		// While an arrangement is selected, the shared progress view sits inside its entry.
		assertTrue(list.getArrangementProgressView().getParent() == song);

		// tapping the selected arrangement leaves the arrangement mode
		click(song);
		assertNull(list.getSelectedEntry());
		assertFalse(activity.isArrangementMode());
		assertTrue(tilesEnabled(activity));
		assertNull(list.getArrangementProgressView().getParent());

		// an empty name is taken as entered
		ListEntryArrangement unnamed = createArrangement(list, "");
		// An empty name is stored as empty, not replaced.
		assertEquals("", unnamed.getArrangement().getName());
		assertTrue(activity.isArrangementMode());

		// deleting the selected arrangement ends the arrangement mode
		click(unnamed.btDelete);
		// A null answer only confirms the delete dialog; afterwards only Song is left.
		answerDialog(null);
		assertEquals(1, list.getNumberOfEntries());
		assertNull(list.getSelectedEntry());
		assertFalse(activity.isArrangementMode());
		assertTrue(tilesEnabled(activity));
	}

	@Test
	public void editArrangementElements() {
		MetronomiconActivity activity = TestHelper.start().get();
		click(activity.findViewById(R.id.btSidebarLists));
		// The beat list gets an entry, Groove, first, so the editor's import has a beat to take.
		click(activity.getBeatList().findViewById(R.id.btListAdd));
		answerDialog("Groove");
		ArrangementList list = openArrangementList(activity);
		ListEntryArrangement song = createArrangement(list, "Song");
		// A second arrangement, Other, is what the editor switches to at the end.
		click(list.findViewById(R.id.btListAdd));
		answerDialog("Other");
		Arrangement arrangement = song.getArrangement();

		// opening the editor selects the arrangement
		click(song.btEdit);
		assertTrue(list.getSelectedEntry() == song);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutArrangementEdit).getVisibility());
		ArrangementEditor editor = activity.getArrangementEditor();

		// Each new beat answers two dialogs and a repeat start answers one, while a repeat end
		// asks nothing; the beats get the names beatA and beatB.
		click(activity.findViewById(R.id.btArrEditorNewBeat));
		answerDialog(null);
		answerDialog(null);
		click(activity.findViewById(R.id.btArrEditorNewRepStart));
		answerDialog(null);
		click(activity.findViewById(R.id.btArrEditorNewBeat));
		answerDialog(null);
		answerDialog(null);
		click(activity.findViewById(R.id.btArrEditorNewRepEnd));
		// The import dialog takes the beat list as its source, then three confirmations bring in
		// Groove as the fifth element.
		click(activity.findViewById(R.id.btArrEditorImportBeat));
		AlertDialog importer = ShadowAlertDialog.getLatestAlertDialog();
		click(findText(importer.getWindow().getDecorView(), activity.getString(R.string.rbArrEditorImpBeatList)));
		answerDialog(null);
		answerDialog(null);
		answerDialog(null);
		assertEquals("beatA RepeatStart beatB RepeatEnd Groove", elements(arrangement));
		assertEquals(5, editor.getNumberOfEntries());

		// bars and tempo of the first beat
		ListEntryBase first = entry(editor, 0);
		click(first.btEdit);
		// In the edit dialog the first wheel sets 8 bars and the second sets twice the arrangement
		// tempo, and then two dialogs are confirmed.
		List<HorizSlideWheel> dialogWheels = wheels(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), new ArrayList<>());
		dialogWheels.get(0).setValue(8);
		dialogWheels.get(1).setValue(arrangement.getBpm() * 2);
		answerDialog(null);
		answerDialog(null);
		ArrElementBeat beatA = (ArrElementBeat) arrangement.getElementList().get(0);
		assertEquals(8, beatA.getBars());
		// The beat's tempo is read back relative to the arrangement tempo and must give that
		// doubled value.
		assertEquals(arrangement.getBpm() * 2, beatA.getBpmToArrBpm(arrangement.getBpm()));

		// the list order is the playing order
		click(entry(editor, 4));
		click(editor.btListUp);
		assertEquals("beatA RepeatStart beatB Groove RepeatEnd", elements(arrangement));
		click(entry(editor, 3).btDelete);
		answerDialog(null);
		assertEquals("beatA RepeatStart beatB RepeatEnd", elements(arrangement));

		// arrangements with beats are the import sources
		assertEquals(1, list.getArrangementsWithBeats().size());

		// The first element is selected before closing, so the check on the next editor shows that
		// the selection is not carried over.
		click(entry(editor, 0));
		click(activity.findViewById(R.id.btArrEditorClose));
		assertEquals(View.GONE, activity.findViewById(R.id.layoutArrangementEdit).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutLists).getVisibility());
		assertTrue(activity.isArrangementMode());

		// the next arrangement's editor starts without a selection
		click(((ListEntryArrangement) entry(list, 1)).btEdit);
		// Other's editor opens empty, with nothing selected.
		assertEquals(0, editor.getNumberOfEntries());
		assertNull(editor.getSelectedEntry());
	}

	@Test
	public void arrangementsSurviveRestart() {
		ActivityController<MetronomiconActivity> controller = TestHelper.start();
		ArrangementList list = openArrangementList(controller.get());
		click(list.findViewById(R.id.btListAdd));
		answerDialog("Intro");
		ListEntryArrangement song = createArrangement(list, "Song");
		click(song.btEdit);
		click(controller.get().findViewById(R.id.btArrEditorNewBeat));
		answerDialog(null);
		answerDialog(null);
		// The first activity goes through its full teardown, and a new one must rebuild both
		// entries, the selection of Song, its beat and the arrangement mode from what was stored.
		controller.pause().stop().destroy();

		MetronomiconActivity activity = TestHelper.start().get();
		list = activity.getArrangementList();
		assertEquals(2, list.getNumberOfEntries());
		assertEquals("Intro", ((ListEntryArrangement) entry(list, 0)).getName());
		song = (ListEntryArrangement) entry(list, 1);
		assertTrue(list.getSelectedEntry() == song);
		assertEquals("beatA", elements(song.getArrangement()));
		assertTrue(activity.isArrangementMode());
		assertTrue(list.getArrangementProgressView().getParent() == song);
	}

	@Test
	public void shareArrangementShowsItsKeyOrTheNetworkError() throws Exception {
		// Port 0 lets the server choose a free port. Its URL reaches the app through the
		// metronomerous.shareUrl property, which the finally block clears.
		ShareServer server = new ShareServer(0);
		server.start();
		System.setProperty("metronomerous.shareUrl", server.getBaseUrl());
		try {
			MetronomiconActivity activity = TestHelper.start().get();
			ListEntryArrangement song = createArrangement(openArrangementList(activity), "Song");
			// The share button is the first child of the entry's button layout.
			View shareButton = song.buttonLayout.getChildAt(0);
			click(shareButton);
			answerDialog(null);
			// The result dialog's edit field holds the share key; restoring data by that key must
			// give back an arrangement named Song.
			String key = findEditText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).getText().toString();
			assertEquals("Song", new Arrangement(SettingsManager.GetRestoreDataViaShare(key)).getName());

			// With the server stopped, the same share must show the network error text instead of
			// a key.
			server.stop();
			click(shareButton);
			answerDialog(null);
			assertTrue(findText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
					activity.getString(R.string.dialog_arr_shareNetworkError)) != null);
		} finally {
			// Stopped again here in case an assertion failed before the first stop.
			server.stop();
			System.clearProperty("metronomerous.shareUrl");
		}
	}

	@Test
	public void selectionEventsModeAndProgressView() {
		MetronomiconActivity activity = TestHelper.start().get();
		click(activity.findViewById(R.id.btSidebarLists));
		click(activity.getBeatList().findViewById(R.id.btListAdd));
		answerDialog("Groove");
		ArrangementList list = openArrangementList(activity);
		ListEntryArrangement a = createArrangement(list, "A");
		ListEntryArrangement b = createArrangement(list, "B");
		List<ListBase.ListSelectionChangedEvent> events = new ArrayList<>();
		list.addListSelectionChangedEventListener(events::add);

		// one event per selection; the progress view follows the selection
		click(a);
		// Clicking A and then btForward makes two events, the second for B, and the progress view
		// moves into B.
		click(list.findViewById(R.id.btForward));
		assertEquals(2, events.size());
		assertTrue(events.get(1).element == b && list.getArrangementProgressView().getParent() == b);
		assertTrue(b.getArrangement() == activity.getArrangementList().getSelectedEntry().getObject());

		// a selected folder ends the arrangement mode and hides the progress view
		click(list.findViewById(R.id.btListAddFolder));
		answerDialog("F");
		assertEquals(3, events.size());
		assertTrue(events.get(2).isFolder);
		assertFalse(activity.isArrangementMode());
		assertNull(list.getArrangementProgressView().getParent());
		assertEquals(View.GONE, list.getArrangementProgressView().getVisibility());

		// the disabled beat tab asks to leave the arrangement mode, then shows the beats
		click(b);
		// Selecting B again turns the mode back on, and the beat list has no selection.
		assertTrue(activity.isArrangementMode());
		assertTrue(activity.getBeatList().getSelectedEntry() == null);
		((ToggleButton) activity.findViewById(R.id.btLists_Beats)).onTouchEvent(null);
		// Confirming the leave dialog ends the mode, clears the arrangement selection and shows
		// the beat list. Two more events arrive, the last with entryIsSelected false.
		answerDialog(null);
		assertFalse(activity.isArrangementMode());
		assertNull(list.getSelectedEntry());
		assertEquals(View.VISIBLE, activity.getBeatList().getVisibility());
		assertEquals(5, events.size());
		assertFalse(events.get(4).entryIsSelected);
	}
}
