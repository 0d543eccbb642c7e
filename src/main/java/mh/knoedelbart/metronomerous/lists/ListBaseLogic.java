/*
 * Maintains a tree of folders and entries stored as one flat list in display order, with each
 * folder directly followed by all of its descendants. Parent links and child lists live on the
 * entries themselves, so every add, delete or move must update both the flat list and those links.
 * A single selected entry decides where new entries go, what can be moved and where stepping
 * starts. Each insertion or removal in the flat list is reported to registered listeners. After
 * loading, finishInitialization rebuilds the links from the folders' stored child counts.
 */
package mh.knoedelbart.metronomerous.lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Stack;

public class ListBaseLogic {
	
	
	
	/**
	 * May be null, meaning nothing is selected.
	 */
	private ListEntryBaseLogic selectedEntry;
	private List<EntryRemovedOrAddedEventListener> listEntryRemovedOrAddedEventListener = new ArrayList<EntryRemovedOrAddedEventListener>();
	/**
	 * Flat display order: a folder's index plus its getTotalSubItemCount gives the index of its
	 * last descendant.
	 */
	private List<ListEntryBaseLogic> entries = new ArrayList<ListEntryBaseLogic>();


	public ListBaseLogic() {
	}

	/**
	 * Returns the live list itself, so loaders fill it directly before calling
	 * finishInitialization.
	 */
	public List<ListEntryBaseLogic>  getEntries() {
		return this.entries;
	}
	
	/**
	 * The stack holds the entries reversed, so pop yields them in list order, and each outer loop
	 * call builds one top-level subtree. For example, [F(2 items), A, B, C] makes A and B children
	 * of F and leaves C top-level. prefsCurrentPresetId is a flat-list index, and a negative value
	 * selects nothing.
	 */
	public void finishInitialization(int prefsCurrentPresetId) {
		Stack<ListEntryBaseLogic> stray = new Stack<ListEntryBaseLogic>();
		stray.addAll(entries);
		Collections.reverse(stray);
		while (!stray.empty()) {
			setTreeStructure(stray, null);
		}

		if (prefsCurrentPresetId >= 0) {
			select(this.entries.get(prefsCurrentPresetId));
		}
	}

	/**
	 * Pops one entry, links it to currParent, and for a folder recursively consumes as many
	 * following subtrees as its stored count. When the stack empties early, the remaining calls do
	 * nothing.
	 */
	private void setTreeStructure(Stack<ListEntryBaseLogic> stray, ListEntryFolderLogic currParent) {
		if (!stray.empty()) {
			ListEntryBaseLogic currChild = stray.pop();
			
			currChild.setParent(currParent);
			if (currParent != null)
				currParent.addChild(currChild);
			
			if (currChild.getType() == ListEntryType.Folder) {
				// The child list is cleared before refilling, so existing children are not added
				// twice.
				int folderItemCnt = ((ListEntryFolderLogic)currChild).getFolder().getItemsInFolder();
				// clear children list
				((ListEntryFolderLogic)currChild).clearChilds();
				
				for (int i = 0;i < folderItemCnt; i++) {
					setTreeStructure(stray, (ListEntryFolderLogic) currChild);
				}
			}
		}
	}


	/**
	 * The event carries the index where the entry actually landed, which may be inside a folder.
	 */
	public void addEntry(ListEntryBaseLogic newEntry) {
		addEntryWithoutAddedEvent(newEntry);
		fireEntryRemovedOrAddedEvent(newEntry, true, this.entries.indexOf(newEntry));
	}

	/**
	 * Fires no event itself, so callers can batch insertions.
	 */
	public void addEntryWithoutAddedEvent(ListEntryBaseLogic newEntry) {
		// Decide where to insert
		// if selected entry is a folder or lies inside a folder -> append to that folder
		if (this.selectedEntry != null && 
			((this.selectedEntry.getType() == ListEntryType.Folder) ||
			 (this.selectedEntry.getParent() != null)))  {
			
			ListEntryFolderLogic parent = (this.selectedEntry.getType() == ListEntryType.Folder ?
					(ListEntryFolderLogic) this.selectedEntry :
						this.selectedEntry.getParent());
			// The insertion point is just past the folder's last descendant. For example, a folder
			// at index 3 with 4 descendants receives the new entry at index 8.
			int insPos = this.entries.indexOf(parent) + parent.getTotalSubItemCount() + 1;
			
			this.entries.add(insPos, newEntry);
			newEntry.setParent(parent);
			parent.addChild(newEntry);

		} else {
				// if nothing is selected or selected is a top-level entry -> insert at the end
				this.entries.add(newEntry);
		}
	}

	/**
	 * Selection is cleared first. A folder's children are deleted last-first, each firing its own
	 * removal event. The loop ends only because each recursive call unlinks that child via
	 * removeChild.
	 */
	public void deleteEntry(ListEntryBaseLogic e) {
		if (e == this.selectedEntry) {
			select(null);
		}

		if (e.getType() == ListEntryType.Folder) {
			ListEntryFolderLogic eF = (ListEntryFolderLogic)e;
			while (eF.getLastChild() != null)
				deleteEntry(eF.getLastChild());
		}
		if (e.getParent() != null)
			e.getParent().removeChild(e);
		this.entries.remove(e);
		fireEntryRemovedOrAddedEvent(e, false, -1);
	}
	

	// Collects all folders the given entry may be moved to (a folder itself and its
	// sub folders are excluded). Returns the index of the current parent, or -1.
	public int getFolderSelection(ListEntryBaseLogic entryToSelectedFor, ArrayList<ListEntryFolderLogic> result) {
		// Cleared first so the caller can reuse the list.
		result.clear();

		int selectedIndex = -1;

		for (ListEntryBaseLogic plwf : this.entries) {
			if (plwf.getType() != ListEntryType.Folder)
				continue;
			
			// A folder being moved excludes itself and its descendants. For example, a folder at
			// index 2 with 3 descendants excludes indices 2 to 5, so nothing can move into its own
			// subtree.
			if ((entryToSelectedFor.getType() == ListEntryType.Folder) &&
					(this.entries.indexOf(plwf) >= this.entries.indexOf(entryToSelectedFor) &&
					 this.entries.indexOf(plwf) <= (this.entries.indexOf(entryToSelectedFor)+((ListEntryFolderLogic) entryToSelectedFor).getTotalSubItemCount())))
				continue;

			result.add((ListEntryFolderLogic) plwf);
			
			if (plwf == entryToSelectedFor.getParent()) {
				// The returned index is a position in result, not in entries. A top-level entry
				// never matches here, so it gets -1.
				selectedIndex = result.size() - 1;
			}
		}

		return selectedIndex;
	}

	/**
	 * A null newParent means top level, where the subtree is appended at the end. The old links
	 * are removed and the subtree is taken out of the flat list before the target index is
	 * computed, so the index reflects the list without it.
	 */
	public void moveToFolder(ListEntryBaseLogic toMove, ListEntryFolderLogic newParent) {
		if (toMove.getParent() == newParent)
			return; // nothing to do
		
		if (toMove.getParent() != null) {
			toMove.getParent().removeChild(toMove);
		}

		removeEntryRecursive(toMove);

		int insPos = this.entries.size();
		if (newParent != null) {
			insPos = ((newParent.getLastSubChild() != null) ?
					this.entries.indexOf(newParent.getLastSubChild()) :
					this.entries.indexOf(newParent)) + 1;
		}
		addRecursive(insPos, toMove);
		// Linked only after insPos is computed, so the moved entry is not yet counted among
		// newParent's children at that point.
		toMove.setParent(newParent);
		if (newParent != null)
			newParent.addChild(toMove);

		// expand collapsed parent folders up to the first expanded one
		ListEntryFolderLogic folderToCheck = toMove.getParent();
		while (folderToCheck != null && !folderToCheck.isExpanded()) {
			folderToCheck.setExpanded(true);
			
			folderToCheck = folderToCheck.getParent();
		}
	}
	
	/**
	 * Children are inserted last-first at the same index, then the entry itself, so the entry ends
	 * up first and its children stay in order. For example, folder F with [a, b] becomes F, a, b
	 * at insPos. Listeners hear of each insertion just before it happens.
	 */
	private void addRecursive(int insPos, ListEntryBaseLogic e) {
		if (e.getType() == ListEntryType.Folder) {
			List<ListEntryBaseLogic> childs = ((ListEntryFolderLogic)e).getChilds();
			for (int i=childs.size()-1; i>=0; i--) {
				addRecursive(insPos, childs.get(i));
			}
		}
		fireEntryRemovedOrAddedEvent(e, true, insPos);
		this.entries.add(insPos, e);
	}
	
	/**
	 * Only flat-list positions are removed; parent and child links stay, so addRecursive can
	 * reinsert the same subtree.
	 */
	private void removeEntryRecursive(ListEntryBaseLogic e) {
		this.entries.remove(e);
		fireEntryRemovedOrAddedEvent(e, false, -1);

		if (e.getType() == ListEntryType.Folder) {
			for (ListEntryBaseLogic cE : ((ListEntryFolderLogic) e).getChilds()) {
				removeEntryRecursive(cE);
			}
		}
	}


	
	/**
	 * Walks back to the nearest earlier entry with the same parent, which is the previous
	 * sibling's start. For example, in [A, F, f1, B] with B selected, index 2 is skipped (f1 is
	 * inside F) and B is reinserted at 1, giving [A, B, F, f1]. Removing the later subtree leaves
	 * insPos unchanged.
	 */
	public void moveSelectedUp() {
		if (!canMoveSelectedUp())
			return;

		int indSelInArray = this.entries.indexOf(this.selectedEntry);
		int insPos = indSelInArray - 1;
		
		while (insPos >= 0) {
			if (this.entries.get(insPos).getParent() == this.selectedEntry.getParent()) {
				break; // ListEntry may be inserted here
			}
			insPos--;
		}
		
		removeEntryRecursive(this.selectedEntry);
		addRecursive(insPos, this.selectedEntry);

		ListEntryFolderLogic parent = selectedEntry.getParent();
		if (parent != null) {
			int indFolder = parent.getChilds().indexOf(this.selectedEntry);
			parent.getChilds().remove(this.selectedEntry);
			parent.getChilds().add(indFolder-1, this.selectedEntry);
		}
	}

	/**
	 * nextElemInd skips the selected subtree to reach the next sibling. After the selected subtree
	 * is removed, that sibling starts at the old index, so insPos is the old index plus 1 plus the
	 * sibling's descendant count. For example, [S, s1, N, n1, n2] with S selected gives insPos 3
	 * and the result [N, n1, n2, S, s1].
	 */
	public void moveSelectedDown() {
		if (!canMoveSelectedDown())
			return;
		
		int indSelInArray = this.entries.indexOf(this.selectedEntry);
		int nextElemInd = indSelInArray + 1;
		if (selectedEntry.getType() == ListEntryType.Folder)
			nextElemInd += ((ListEntryFolderLogic)selectedEntry).getTotalSubItemCount();
		
		int insPos = this.entries.indexOf(this.selectedEntry) + 1;

		{// insert cursor behind after moving down
			ListEntryBaseLogic elemToMove = this.entries.get(nextElemInd);
			if (elemToMove.getType() == ListEntryType.Folder)
				insPos +=  ((ListEntryFolderLogic) elemToMove).getTotalSubItemCount();
		}
		
		
		removeEntryRecursive(this.selectedEntry);
		addRecursive(insPos, this.selectedEntry);
		
		ListEntryFolderLogic parent = selectedEntry.getParent();
		if (parent != null) {
			int indFolder = parent.getChilds().indexOf(this.selectedEntry);
			parent.getChilds().remove(this.selectedEntry);
			parent.getChilds().add(indFolder+1, this.selectedEntry);
		}
	}

	/**
	 * False with no selection, or when the entry is already first among its siblings: its folder's
	 * first child, or entry 0 at top level.
	 */
	public boolean canMoveSelectedUp() {
		if (this.selectedEntry == null)
			return false;
		
		ListEntryBaseLogic prevElem = ((this.selectedEntry.getParent() != null) ?
											this.selectedEntry.getParent().getFirstChild() :
											this.entries.get(0));
		
		return (this.selectedEntry != prevElem);
	}
	
	/**
	 * At top level, the last index of the selected subtree must lie before the list end. For
	 * example, a folder at 3 with 2 descendants in a list of 6 gives 5 < 5, which is false.
	 */
	public boolean canMoveSelectedDown() {
		if (this.selectedEntry == null)
			return false;
		
		if (this.selectedEntry.getParent() != null) {
			return (this.selectedEntry != this.selectedEntry.getParent().getLastChild());
		} else {
			int indSelInArray = this.entries.indexOf(this.selectedEntry);
			if (this.selectedEntry.getType() == ListEntryType.Folder)
				indSelInArray += ((ListEntryFolderLogic)this.selectedEntry).getTotalSubItemCount();
	
			return (indSelInArray < this.entries.size() -1);
		}
	}
	
	
	public ListEntryBaseLogic getSelectedEntry() {
		return this.selectedEntry;
	}
	
	/**
	 * Null clears the selection. Expansion flags are changed on the folders directly, and no event
	 * is fired.
	 */
	public void select(ListEntryBaseLogic selectedEntry) {
		this.selectedEntry = selectedEntry;
		if (selectedEntry != null) {
			// expand collapsed parent folders up to the first expanded one
			ListEntryFolderLogic folderToCheck = selectedEntry.getParent();
			while (folderToCheck != null && !folderToCheck.isExpanded()) {
				folderToCheck.setExpanded(true);
				
				folderToCheck = folderToCheck.getParent();
			}
			// also expand, if current entry is a folder
			if (selectedEntry.getType() == ListEntryType.Folder) {
				((ListEntryFolderLogic) selectedEntry).setExpanded(true);
			}
		}
	}

	public void selectPrev() {
		ListEntryBaseLogic prevElem = GetPreviousNonFolderEntry();
		if (prevElem != null)
			select(prevElem);
	}
	
	public boolean canSelectPrev() {
		return (GetPreviousNonFolderEntry() != null);
	}
	
	/**
	 * Scans from the front up to the selection and keeps the last plain entry seen, so folders are
	 * skipped and the result may lie in another folder. For example, [e1, F, f1, S] gives f1.
	 */
	private ListEntryBaseLogic GetPreviousNonFolderEntry() {
		if (this.selectedEntry == null)
			return null;
		
		ListEntryBaseLogic prevElem = null;
		
		for (int ind = 0; ind < this.entries.size(); ind++) {
			ListEntryBaseLogic crt = this.entries.get(ind);
			if (crt == this.selectedEntry)
				break;
			
			if (crt.getType() == ListEntryType.Entry)
				prevElem = crt;
		}
		
		return prevElem;
	}


	public void selectNext() {
		ListEntryBaseLogic nextElem = GetNextNonFolderEntry();
		if (nextElem != null)
			select(nextElem);
	}
	
	public boolean canSelectNext() {
		return (GetNextNonFolderEntry() != null);
	}
	
	/**
	 * Mirrors the previous-entry search by scanning from the end, giving the nearest plain entry
	 * after the selection.
	 */
	private ListEntryBaseLogic GetNextNonFolderEntry() {
		if (this.selectedEntry == null)
			return null;
		
		ListEntryBaseLogic nextElem = null;
		
		for (int ind = this.entries.size()-1; ind >= 0; ind--) {
			ListEntryBaseLogic crt = this.entries.get(ind);
			if (crt == this.selectedEntry)
				break;
			
			if (crt.getType() == ListEntryType.Entry)
				nextElem = crt;
		}
		
		return nextElem;
	}
	
	
	/**
	 * Going backward means descendants, which always follow their folder, are deleted before it,
	 * so each step removes one entry and the remaining indices stay valid.
	 */
	public void clearAllEntries() {
		for (int ind = this.entries.size()-1; ind >= 0; ind--)
			deleteEntry(this.entries.get(ind));
	}

	

    /**
     * Registration is synchronized on this list logic object.
     */
    public synchronized void addEntryRemovedOrAddedEventListener(EntryRemovedOrAddedEventListener toAdd) {
		listEntryRemovedOrAddedEventListener.add(toAdd);
	}
	public synchronized void removeEntryRemovedOrAddedEventListener(EntryRemovedOrAddedEventListener listener) {
		listEntryRemovedOrAddedEventListener.remove(listener);
	}
	/**
	 * addedPostition is a flat-list index for insertions and -1 for removals.
	 */
	public class EntryRemovedOrAddedEvent extends EventObject {
		private static final long serialVersionUID = 1L;
		public ListEntryBaseLogic entry;
		public boolean added;
		public int addedPostition;

		public EntryRemovedOrAddedEvent(Object source, ListEntryBaseLogic entry, boolean added, int addedPostition) {
			super(source);
			this.entry = entry;
			this.added = added;
			this.addedPostition = addedPostition;
		}
	}
	public interface EntryRemovedOrAddedEventListener {
		void handleEntryRemovedOrAddedEvent(EntryRemovedOrAddedEvent evt);
	}
	/**
	 * Listeners run synchronously on the calling thread in registration order.
	 */
	protected void fireEntryRemovedOrAddedEvent(ListEntryBaseLogic entry, boolean added, int addedPostition) {
		EntryRemovedOrAddedEvent evt = new EntryRemovedOrAddedEvent(this, entry, added, addedPostition);
		for (EntryRemovedOrAddedEventListener elistener : listEntryRemovedOrAddedEventListener) {
			elistener.handleEntryRemovedOrAddedEvent(evt);
		}
	}
}
