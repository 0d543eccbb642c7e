package mh.knoedelbart.metronomerous.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class ListBaseLogicTest {

	private static ListEntryFolderLogic folder(String name, int items) {
		FolderData data = new FolderData(name);
		data.setItemsInFolder(items);
		return new ListEntryFolderLogic(data);
	}

	private static String order(ListBaseLogic logic) {
		StringBuilder text = new StringBuilder();
		for (ListEntryBaseLogic entry : logic.getEntries()) {
			text.append(entry.getObject() instanceof FolderData ? ((FolderData) entry.getObject()).getName() : entry.getObject());
		}
		return text.toString();
	}

	/** The stored flat order [F(2), G(1), a, b, c] becomes F{G{a}, b}, c. */
	private static ListBaseLogic storedList() {
		ListBaseLogic logic = new ListBaseLogic();
		logic.addEntryWithoutAddedEvent(folder("F", 2));
		logic.addEntryWithoutAddedEvent(folder("G", 1));
		for (String name : new String[]{"a", "b", "c"}) logic.addEntryWithoutAddedEvent(new ListEntryBaseLogic(name));
		logic.finishInitialization(-1);
		return logic;
	}

	@Test
	public void foldersAreRebuiltFromTheStoredCountsAndTakeNewAndDeletedEntries() {
		ListBaseLogic logic = storedList();
		ListEntryFolderLogic f = (ListEntryFolderLogic) logic.getEntries().get(0);
		ListEntryFolderLogic g = (ListEntryFolderLogic) logic.getEntries().get(1);
		ListEntryBaseLogic a = logic.getEntries().get(2);
		assertTrue(a.getParent() == g && g.getParent() == f && logic.getEntries().get(3).getParent() == f);
		assertNull(logic.getEntries().get(4).getParent());
		assertEquals(2, a.getFolderDetph());
		assertFalse(a.isVisible());
		assertEquals(3, f.getTotalSubItemCount());

		// a new entry goes behind the last item of the selected entry's folder
		logic.select(a);
		assertTrue(f.isExpanded() && g.isExpanded() && a.isVisible());
		logic.addEntry(new ListEntryBaseLogic("d"));
		assertEquals("FGadbc", order(logic));
		assertEquals(2, g.getFolder().getItemsInFolder());

		// a deleted folder takes its items along
		logic.deleteEntry(g);
		assertEquals("Fbc", order(logic));
		assertEquals(1, f.getFolder().getItemsInFolder());
		assertNull(logic.getSelectedEntry());
	}

	@Test
	public void movingKeepsFoldersTogether() {
		ListBaseLogic logic = storedList();
		ListEntryFolderLogic f = (ListEntryFolderLogic) logic.getEntries().get(0);
		ListEntryFolderLogic g = (ListEntryFolderLogic) logic.getEntries().get(1);
		ListEntryBaseLogic c = logic.getEntries().get(4);

		// a top-level entry moves over a whole folder
		logic.select(c);
		assertFalse(logic.canMoveSelectedDown());
		logic.moveSelectedUp();
		assertEquals("cFGab", order(logic));
		assertFalse(logic.canMoveSelectedUp());
		logic.moveSelectedDown();
		assertEquals("FGabc", order(logic));

		// a folder moves with its items, inside its parent folder
		logic.select(g);
		assertFalse(logic.canMoveSelectedUp());
		logic.moveSelectedDown();
		assertEquals("FbGac", order(logic));
		assertTrue(f.getChilds().get(1) == g);

		// a folder cannot be moved into itself or its subfolders; moving into a collapsed folder opens it
		ArrayList<ListEntryFolderLogic> targets = new ArrayList<>();
		assertEquals(-1, logic.getFolderSelection(f, targets));
		assertTrue(targets.isEmpty());
		assertEquals(0, logic.getFolderSelection(g, targets));
		assertEquals(1, targets.size());
		g.setExpanded(false);
		logic.moveToFolder(c, g);
		assertEquals("FbGac", order(logic));
		assertTrue(c.getParent() == g && g.isExpanded());
		logic.moveToFolder(g, null);
		assertEquals("FbGac", order(logic));
		assertEquals(1, f.getFolder().getItemsInFolder());
		assertNull(g.getParent());

		// previous and next skip the folders
		logic.select(logic.getEntries().get(1));
		logic.selectNext();
		assertEquals("a", logic.getSelectedEntry().getObject());
		logic.select(g);
		logic.selectPrev();
		assertEquals("b", logic.getSelectedEntry().getObject());
	}
}
