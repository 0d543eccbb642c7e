/*
 * Implements an Android list view whose entries are ListEntryBase views mirrored by
 * ListEntryBaseLogic objects kept in a ListBaseLogic. The logic holds order, selection, folder
 * membership and visibility, and this view keeps the children of linearLayoutList in step with it.
 * Subclasses call init to inflate the layout and wire the add, folder, forward, backward and move
 * buttons, and they supply entry views through createListEntryBase. Selection changes go through
 * select and deselect, which update both the view and the logic and then notify registered
 * listeners. ListSettingsV3 saves and restores the list, converts the entry objects to and from
 * XML and feeds a dialog that lets the user choose which entries to restore.
 */
package mh.knoedelbart.metronomerous.lists;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.settings.INamedSetting;
import mh.knoedelbart.metronomerous.settings.IXmlConvertableSetting;
import mh.knoedelbart.metronomerous.settings.SettingsManager;
import mh.knoedelbart.metronomerous.util.ImageProvider;
import mh.knoedelbart.metronomerous.util.UIHelper;
import mh.knoedelbart.metronomerous.views.StandardButton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Abstract base for concrete lists; a subclass must provide the entry factory and the add, delete,
 * edit and select handlers, and it must call init before any entry is added.
 */
public abstract class ListBase extends LinearLayout {

    protected Context context;
    protected MetronomiconActivity metronomiconActivity;
    /**
     * Scroll offset taken from the last applied settings; onDraw applies it once, shortly after
     * the first draw, because scrolling before layout has no effect.
     */
    private int targetScrollPosAfterLoading;
    /**
     * Source of truth for entry order, selection and folder visibility; the views are rebuilt or
     * shown and hidden from it.
     */
    protected ListBaseLogic listLogic;

    /**
     * View of the selected entry, or null; select, deselect and recreateChildViews keep it matched
     * to listLogic.getSelectedEntry().
     */
    protected ListEntryBase selectedEntry;
    /**
     * Every selection change in this class resets this to false; isSettingEditable reports true
     * only when it is set and an entry is selected.
     */
    protected boolean selectedEntryIsEditable = false;


    protected ImageProvider imageProvider;

    public ListBase(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // LinearLayout is a ViewGroup, which skips onDraw by default; clearing this flag makes
        // onDraw run so the saved scroll position can be restored.
        setWillNotDraw(false);

        this.context = context;
        listLogic = new ListBaseLogic();
        // Keeps child views in step with the logic: an added entry's view is inserted at the
        // position reported by the event, and a removed entry's view is detached from whatever
        // parent holds it. The handler writes into linearLayoutList, which exists only after init.
        listLogic.addEntryRemovedOrAddedEventListener(ev -> {

            if (ev.added) {
                linearLayoutList.addView(ev.entry.getView(), ev.addedPostition);
            } else {
                UIHelper.removeViewFromItsParent(ev.entry.getView());
            }
        });
    }


    protected void addNewEntry(ListEntryBase entry) {
        addNewEntry(true, entry);
    }

    /**
     * Adds the entry to the logic, whose added event inserts its view through the constructor's
     * listener; when selectNewEntry is true the entry is also selected, which fires a selection
     * event, and scrolled into view.
     */
    protected void addNewEntry(boolean selectNewEntry, ListEntryBase entry) {
        listLogic.addEntry(entry.listEntryLogic);
        if (selectNewEntry) {
            select(false, entry);
            scrollToSelectedEntry();
        }

    }

    public interface ListSelectionChangedEventListener {
        void handleListSelectionChangedEvent(ListSelectionChangedEvent ev);
    }

    public class ListSelectionChangedEvent extends EventObject {
        private static final long serialVersionUID = 1L;

        /**
         * True exactly when element is non-null, so a deselect produces an event with
         * entryIsSelected false.
         */
        public boolean entryIsSelected;
        public boolean selectedEntryIsNewEntry;
        public Object element;
        public boolean isFolder;

        public ListSelectionChangedEvent(Object source, boolean selectedEntryIsNewEntry, Object element) {
            super(source);
            entryIsSelected = element != null;
            this.selectedEntryIsNewEntry = selectedEntryIsNewEntry;
            // instanceof yields false for null, so a cleared selection never reports a folder.
            this.isFolder = element instanceof ListEntryFolder;
            this.element = element;
        }
    }

    /**
     * Copy-on-write list: firing iterates a snapshot, so a listener may add or remove listeners
     * during a callback without a ConcurrentModificationException.
     */
    private List<ListSelectionChangedEventListener> listSelectionChangedListener = new CopyOnWriteArrayList<ListSelectionChangedEventListener>();

    public synchronized void addListSelectionChangedEventListener(ListSelectionChangedEventListener listener) {
        listSelectionChangedListener.add(listener);
    }

    public synchronized void removeListSelectionChangedEventListener(ListSelectionChangedEventListener listener) {
        listSelectionChangedListener.remove(listener);
    }

    /**
     * Builds one event and hands it to every listener registered at the moment iteration starts,
     * in registration order.
     */
    protected void fireListSelectionChangedEvent(boolean selectedEntryIsNewEntry, ListEntryBase selectedEntry) {
        ListSelectionChangedEvent ev = new ListSelectionChangedEvent(this, selectedEntryIsNewEntry, selectedEntry);
        Iterator<ListSelectionChangedEventListener> i = listSelectionChangedListener.iterator();
        while (i.hasNext()) {
            i.next().handleListSelectionChangedEvent(ev);
        }
    }


    public interface ListSelectionIsEditableChangedEventListener {
        void handleListSelectionIsEditableChangedEvent(ListSelectionIsEditableChangedEvent ev);
    }

    public class ListSelectionIsEditableChangedEvent extends EventObject {
        private static final long serialVersionUID = 1L;


        public ListSelectionIsEditableChangedEvent(Object source) {
            super(source);
        }
    }

    /**
     * Copy-on-write for the same reason as the selection listener list.
     */
    private List<ListSelectionIsEditableChangedEventListener> listSelectionIsEditableChangedListener = new CopyOnWriteArrayList<ListSelectionIsEditableChangedEventListener>();

    public synchronized void addListSelectionIsEditableChangedEventListener(ListSelectionIsEditableChangedEventListener listener) {
        listSelectionIsEditableChangedListener.add(listener);
    }

    public synchronized void removeListSelectionIsEditableChangedEventListener(ListSelectionIsEditableChangedEventListener listener) {
        listSelectionIsEditableChangedListener.remove(listener);
    }

    /**
     * Carries only the source; listeners query the list, for example isSettingEditable, to learn
     * the new state.
     */
    protected void fireListSelectionIsEditableChangedEvent() {
        ListSelectionIsEditableChangedEvent ev = new ListSelectionIsEditableChangedEvent(this);
        Iterator<ListSelectionIsEditableChangedEventListener> i = listSelectionIsEditableChangedListener.iterator();
        while (i.hasNext()) {
            i.next().handleListSelectionIsEditableChangedEvent(ev);
        }
    }


    /**
     * Guards the scroll restore so it runs on the first draw only, not on every redraw.
     */
    private boolean firstDraw = true;

    @Override
    public void onDraw(Canvas canvas) {
        if (firstDraw) {
            firstDraw = false;
            // Gespeicherte Scroll-Position nach dem ersten Zeichnen wiederherstellen
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Runs 20 ms after the first draw so the ScrollView has been laid out and
                    // scrollTo can reach offsets beyond the visible height; if the layout has no
                    // such ScrollView nothing happens.
                    ScrollView mSvInnerLists = (ScrollView) findViewById(R.id.scrollViewList);
                    if (mSvInnerLists != null) {
                        mSvInnerLists.scrollTo(0, targetScrollPosAfterLoading);
                        mSvInnerLists.invalidate();
                    }
                }
            }, 20);
        }
        super.onDraw(canvas);

    }


    /**
     * Discards all entry views and builds fresh ones from the logic entries in order, applying
     * each entry's visibility and reselecting the view whose logic is the logic's selected entry.
     * No selection event is fired, so listeners are not told about the restored selection.
     */
    public void recreateChildViews() {

        linearLayoutList.removeAllViews();

        ListEntryBase entryToBeReselected = null;

        ListEntryBase entry;
        for (ListEntryBaseLogic logicEntry : listLogic.getEntries()) {

            entry = createListEntryBase(logicEntry);
            // New views start with the deselected look; only the one matched below is switched to
            // the selected look.
            entry.setDeselectedBackground();

            linearLayoutList.addView(entry);

            if (logicEntry.isVisible()) {
                entry.setVisibility(VISIBLE);
            } else {
                entry.setVisibility(GONE);
            }

            // Matches by identity with the logic's selected entry, so setSettings must have set
            // that selection through finishInitialization before calling this.
            if (logicEntry == listLogic.getSelectedEntry()) {
                entryToBeReselected = entry;
            }

        }


        // Set even when null, so a stale view from before the rebuild is never kept as the
        // selection.
        selectedEntry = entryToBeReselected;
        if (entryToBeReselected != null) {
            entryToBeReselected.select();
            selectedEntryIsEditable = false;
        }

        refreshMoveButtons();

    }


    protected abstract void onEntryAdd();


    public abstract void onEntryDelete(ListEntryBase entry);

    /**
     * Deselects first so listeners learn of the cleared selection before the entry disappears; the
     * logic's removed event then detaches the view through the constructor's listener.
     */
    protected void deleteEntry(ListEntryBase entry) {
        if (selectedEntry == entry) {
            deselect();
        }
        listLogic.deleteEntry(entry.listEntryLogic);
    }


    public abstract void onEntryEdit(ListEntryBase entry);

    public abstract void onEntrySelect(ListEntryBase entry);


    /**
     * Clears the selection in view and logic and fires a selection event with a null element; with
     * nothing selected it fires no event but still resets the editable flag and refreshes
     * visibility and buttons.
     */
    public void deselect() {
        if (selectedEntry != null) {
            selectedEntry.deselect();
            selectedEntry = null;
            listLogic.select(null);
            // selectedEntry is already null here, so listeners receive an event whose
            // entryIsSelected is false.
            fireListSelectionChangedEvent(false, selectedEntry);
        }
        selectedEntryIsEditable = false;

        refreshFolderStructure();
        refreshMoveButtons();
    }


    /**
     * Selects a view entry: the previous one gets deselectBeforeNewSelection, the new one is
     * marked selected in view and logic, and listeners are notified. entry must not be null, since
     * its select method and its logic are used directly.
     */
    public void select(boolean selectedEntryIsNewEntry, ListEntryBase entry) {

        if (selectedEntry != null) {
            selectedEntry.deselectBeforeNewSelection();
        }

        selectedEntry = entry;
        selectedEntry.select();
        selectedEntryIsEditable = false;
        // The logic is updated before the event fires so that listeners querying canSelectNext,
        // canMoveSelectedUp and the like see the new selection.
        listLogic.select(entry.listEntryLogic);

        refreshFolderStructure();
        fireListSelectionChangedEvent(selectedEntryIsNewEntry, selectedEntry);

        // Button states are refreshed 50 ms later, after the current event handling, rather than
        // immediately.
        postDelayed(new Runnable() {
            public void run() {
                refreshMoveButtons();
            }
        }, 50);
    }


    public boolean canSelectPrev() {
        return listLogic.canSelectPrev();
    }


    public boolean canSelectNext() {
        return listLogic.canSelectNext();
    }

    /**
     * The logic chooses the next entry; its view is then selected so view, logic and listeners
     * agree, and the list scrolls to it. If the logic has no selection afterwards nothing else
     * happens.
     */
    public void forwardButtonClicked() {

        listLogic.selectNext();
        if (listLogic.getSelectedEntry() != null) {
            select(false, listLogic.getSelectedEntry().getView());
            scrollToSelectedEntry();
        }
    }

    /**
     * Mirror of forwardButtonClicked, moving to the previous entry.
     */
    public void backwardButtonClicked() {
        listLogic.selectPrev();
        if (listLogic.getSelectedEntry() != null) {
            select(false, listLogic.getSelectedEntry().getView());
            scrollToSelectedEntry();
        }

    }


    /**
     * Scrolling is deferred 5 ms so the selected view's top and bottom are read after layout has
     * placed it; the selection is read again when the task runs, not when it is posted.
     */
    private void scrollToSelectedEntry() {

        if (selectedEntry != null) {
            // Ensure, the selected entry will be displayed:

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    scrollToShow(getSelectedEntry().getTop(), getSelectedEntry().getBottom());
                }
            }, 5);
        }

    }

    /**
     * Scrolls the list the least amount needed to show the area from selTop to selBottom.
     */
    protected void scrollToShow(int selTop, int selBottom) {
        // Three cases, with scrollY 100 and height 400: a selection from 50 to 90 lies above the
        // view, so it scrolls to 50; a selection from 200 to 600 ends below 500, so it scrolls to
        // 600 - 400 = 200; a selection from 150 to 450 is already visible and nothing moves.
        ScrollView mSvInnerLists = (ScrollView) findViewById(R.id.scrollViewList);
        int currentY = mSvInnerLists.getScrollY();
        int height = mSvInnerLists.getHeight();

        if (selTop < currentY) {
            mSvInnerLists.scrollTo(0, selTop);
        } else if (currentY + height < selBottom) {
            mSvInnerLists.scrollTo(0, selBottom - height);
        }

        mSvInnerLists.invalidate();
    }


    public ListBaseLogic getLogic() {
        return listLogic;
    }


    /**
     * Reads the type from the entry's logic, not from its view class.
     */
    public boolean selectedEntryIsFolder() {
        if (selectedEntry == null) return false;
        else return selectedEntry.getLogic().getType() == ListEntryType.Folder;
    }


    /**
     * Counts child views, which includes entries hidden with GONE inside folders.
     */
    public int getNumberOfEntries() {
        return linearLayoutList.getChildCount();
    }

    public boolean isSettingEditable() {
        return (selectedEntry != null && selectedEntryIsEditable);
    }


    /**
     * Returns the position among all child views, hidden ones included, or -1 when nothing is
     * selected or the selected view is no longer a child.
     */
    public int getSelectedIndex() {
        if (selectedEntry == null) {
            return -1;
        }

        for (int index = 0; index < linearLayoutList.getChildCount(); index++) {
            ListEntryBase entryBase = (ListEntryBase) linearLayoutList.getChildAt(index);
            if (entryBase.equals(selectedEntry)) {
                return index;
            }
        }

        return -1;
    }


    /**
     * One stored object per child view, in display order, hidden entries included.
     */
    public List<Object> getObjects() {
        List<Object> objectList = new ArrayList<>();

        List<ListEntryBase> entryList = getEntries();

        for (ListEntryBase entry : entryList) {
            objectList.add(entry.getObject());
        }

        return objectList;
    }


    /**
     * Assumes every child of linearLayoutList is a ListEntryBase; the cast fails for any other
     * view.
     */
    private List<ListEntryBase> getEntries() {
        List<ListEntryBase> entryList = new ArrayList<>();
        for (int i = 0; i < linearLayoutList.getChildCount(); i++) {
            entryList.add((ListEntryBase) linearLayoutList.getChildAt(i));
        }

        return entryList;
    }


    public ListEntryBase getSelectedEntry() {
        return selectedEntry;
    }


    /**
     * Snapshot for saving: the entry objects in display order, the selected view's index (-1 when
     * none) and the current scroll offset of the inner ScrollView.
     */
    public ListSettingsV3 getSettings() {
        ListSettingsV3 settings = new ListSettingsV3();
        settings.selectedEntryIndex = -1;
        settings.entries = new Object[linearLayoutList.getChildCount()];
        for (int i = 0; i < linearLayoutList.getChildCount(); i++) {
            ListEntryBase entry = (ListEntryBase) linearLayoutList.getChildAt(i);
            settings.entries[i] = entry.getObject();
            if (entry.equals(selectedEntry)) {
                settings.selectedEntryIndex = i;
            }
        }
        settings.scrollPos = ((ScrollView) findViewById(R.id.scrollViewList)).getScrollY();
        return settings;
    }


    /**
     * Replaces the whole list from saved settings; null settings or settings without entries fall
     * back to the shared empty defaultSettings. Entries go into the logic without added events, so
     * the constructor's listener inserts no views, and recreateChildViews then builds them all in
     * one pass.
     */
    public void setSettings(ListSettingsV3 settings) {
        if (settings == null || settings.entries == null) {
            settings = defaultSettings;
        }
        listLogic.clearAllEntries();
        for (Object o : settings.entries) {
            ListEntryBaseLogic entryLogic = createListEntryBaseLogic(o);
            listLogic.addEntryWithoutAddedEvent(entryLogic);
        }
        // Hands the saved selection index to the logic before the views exist, so
        // recreateChildViews can find and mark the selected view.
        listLogic.finishInitialization(settings.selectedEntryIndex);
        recreateChildViews();
        // Stored after the rebuild and applied by onDraw after the first draw.
        targetScrollPosAfterLoading = settings.scrollPos;
    }


    /**
     * FolderData objects become folder logic entries; every other object is wrapped as a plain
     * logic entry.
     */
    private ListEntryBaseLogic createListEntryBaseLogic(Object o) {
        if (o instanceof FolderData) {
            return new ListEntryFolderLogic((FolderData) o);
        }
        return new ListEntryBaseLogic(o);
    }


    /**
     * Builds a logic and view pair for the object and appends it without selecting or scrolling; a
     * subclass factory may return null, in which case nothing is added.
     */
    public void addNewEntryFromObject(Object o) {
        ListEntryBase entry = createListEntryBase(createListEntryBaseLogic(o));
        if (entry != null) {
            addNewEntry(false, entry);
        }
    }


    abstract protected ListEntryBase createListEntryBase(ListEntryBaseLogic entryLogic);


    /**
     * Saved form of a list: entry objects in order, the selected index and the scroll offset. The
     * header fields and the entries are read from XML in separate passes, initFromXml and
     * initListEntriesFromXml.
     */
    public static class ListSettingsV3 implements Serializable, IXmlConvertableSetting {
        private static final long serialVersionUID = 1L;

        public int selectedEntryIndex;
        public int scrollPos;

        protected Object[] entries;


        public ListSettingsV3() {

        }


        /**
         * Settings for a list holding a single entry with nothing selected and no scroll offset.
         */
        public ListSettingsV3(Object entry) {
            entries = new Object[1];
            entries[0] = entry;
            selectedEntryIndex = -1;
            scrollPos = 0;
        }


        /**
         * Writes a version 2 attribute, the entry count, selected index and scroll offset, then a
         * folderIndices block naming the positions of FolderData entries, then each entry's own
         * XML. For entries beat, folder, beat, folder the block has items 2 and values 1 and 3.
         */
        public void toXml(XmlSerializer xmlSerializer) throws IOException {
            SettingsManager.addAttribute(xmlSerializer, "version", 2);
            SettingsManager.addSingleValueTag(xmlSerializer, "numberOfEntries", entries.length);

            SettingsManager.addSingleValueTag(xmlSerializer, "selectedEntryIndex", selectedEntryIndex);

            SettingsManager.addSingleValueTag(xmlSerializer, "scrollPos", scrollPos);

            xmlSerializer.startTag("", "folderIndices");
            // The count is written as an attribute before the folderIndex children, so a reader
            // knows how many to expect.
            int count = 0;
            for (int i = 0; i < entries.length; i++) {
                if (entries[i] instanceof FolderData)
                    count += 1;
            }
            SettingsManager.addAttribute(xmlSerializer, "items", count);
            for (int i = 0; i < entries.length; i++) {
                if (entries[i] instanceof FolderData) {
                    xmlSerializer.startTag("", "folderIndex");
                    SettingsManager.addAttribute(xmlSerializer, "value", i);
                    xmlSerializer.endTag("", "folderIndex");
                }
            }

            xmlSerializer.endTag("", "folderIndices");


            xmlSerializer.startTag("", "entries");
            // The items attribute counts every entry, but only entries implementing
            // IXmlConvertableSetting write XML, so readers rely on numberOfEntries and the folder
            // indices to match objects to positions.
            SettingsManager.addAttribute(xmlSerializer, "items", entries.length);

            for (Object o : entries) {
                if (o instanceof IXmlConvertableSetting) {
                    ((IXmlConvertableSetting) o).toXml(xmlSerializer);
                }
            }


            xmlSerializer.endTag("", "entries");
        }


        public void initFromXml(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {

            // Fehlende Versionsangabe gilt als Version 1
            int version = SettingsManager.getIntAttribute(xmlPullParser, "version");
            // A missing version attribute reads as 0 and is treated as version 1.
            if (version == 0) {
                version = 1;
            }

            // Reads only the header fields; the scroll offset is read next, passing the helper
            // whether the version is at least 2 and 0 as the fallback. Entries are loaded
            // separately by initListEntriesFromXml.
            selectedEntryIndex = SettingsManager.getSingleIntValueTag(xmlPullParser, "selectedEntryIndex");

            // Scroll-Pos
            scrollPos = SettingsManager.getOptionalSingleIntValueTag(xmlPullParser, "scrollPos", version >= 2, 0);
        }


        /**
         * Initialisiert die ListEntries aus ihren entsprechenden Settings-Klassen.
         */
        public void initListEntriesFromXml(SettingsManager settingsManager, SettingsManager.SettingsKeyV3 filenameKey, Class settingsClassType) {
            // Any failure while opening or reading is swallowed; because this.entries is assigned
            // only after every entry has been read, a failed read leaves the previous entries in
            // place.
            try {
                XmlPullParser xmlPullParser = settingsManager.getXmlParserForSetting(filenameKey);
                initListEntriesFromXml(xmlPullParser, settingsManager, settingsClassType);
            } catch (Exception ex) {
                // Fehler beim Einlesen werden ignoriert
            }
        }


        /**
         * Same as the overload above, but the parser is looked up with an additional custom name.
         */
        public void initListEntriesFromXml(SettingsManager settingsManager, SettingsManager.SettingsKeyV3 filenameKey, Class settingsClassType, String customName) {
            try {
                XmlPullParser xmlPullParser = settingsManager.getXmlParserForSetting(filenameKey, customName);
                initListEntriesFromXml(xmlPullParser, settingsManager, settingsClassType);
            } catch (Exception ex) {
                // Fehler beim Einlesen werden ignoriert
            }
        }


        /**
         * A null parser is turned into an exception so the caller's catch handles it like any
         * other read failure.
         */
        private void initListEntriesFromXml(XmlPullParser xmlPullParser, SettingsManager settingsManager, Class settingsClassType) throws Exception {

            if (xmlPullParser == null) {
                throw new Exception();
            }


            // The entry count drives the loop below; it must match the number of entry elements
            // that follow in the XML.
            int numberOfEntries = SettingsManager.getSingleIntValueTag(xmlPullParser, "numberOfEntries");


            ArrayList<IXmlConvertableSetting> entries = new ArrayList<>();

            SettingsManager.readToStartTag(xmlPullParser, "folderindices");
            Integer items = SettingsManager.getIntAttribute(xmlPullParser, "items");
            ArrayList<Integer> folderIndices = new ArrayList<>();

            IXmlConvertableSetting setting;
            ArrayList<IXmlConvertableSetting> folderData = new ArrayList<>();

            // Collects the positions stored as folders; each iteration advances to the next
            // folderIndex tag and reads its value attribute.
            for (int i = 0; i < items; i++) {
                SettingsManager.readToStartTag(xmlPullParser, "folderIndex");
                folderIndices.add(SettingsManager.getIntAttribute(xmlPullParser, "value"));
                xmlPullParser.next();
            }


            // Each position listed in the folder indices is parsed as FolderData, every other
            // position as settingsClassType. For indices 1 and 3 out of 4 entries, positions 0 and
            // 2 use the supplied class.
            for (int index = 0; index < numberOfEntries; index++) {

                if (folderIndices.contains(index)) {
                    setting = (IXmlConvertableSetting) settingsManager.createObjectFromXml(xmlPullParser, FolderData.class);
                } else {
                    setting = (IXmlConvertableSetting) settingsManager.createObjectFromXml(xmlPullParser, settingsClassType);
                }

                // A null object aborts the whole load, so partial lists are never installed.
                if (setting == null) {
                    throw new Exception();
                }


                entries.add(setting);
            }


            // The list is copied into a new Object array, replacing the previous entries only on
            // full success.
            this.entries = entries.toArray();
        }


        /**
         * Passes the repair call to each entry that supports it; other objects are left untouched.
         */
        public void fixMissingValuesAfterDeserialization() {
            for (Object o : entries) {
                if (o instanceof IXmlConvertableSetting) {
                    ((IXmlConvertableSetting) o).fixMissingValuesAfterDeserialization();
                }
            }
        }

        /**
         * Builds one restore candidate per entry in order, all initially marked for restore and
         * keeping their index and object. Every entry must implement INamedSetting, since each is
         * cast to read its name.
         */
        public ArrayList<ListEntryForRestoreDialog> getListEntriesToRestore() {
            ArrayList<ListEntryForRestoreDialog> list = new ArrayList<>();
            for (int i = 0; i < entries.length; i++) {
                Object entry = entries[i];
                ListEntryForRestoreDialog l = new ListEntryForRestoreDialog();
                l.IsFolder = entry instanceof FolderData;
                l.Name = ((INamedSetting) entry).getName();
                l.IndexInList = i;
                l.Restore = true;
                l.Element = entry;
                list.add(l);
            }

            return list;
        }
    }


    /**
     * Shared static fallback used by setSettings for missing settings: no entries and no
     * selection.
     */
    protected static ListSettingsV3 defaultSettings = new ListSettingsV3();

    static {
        defaultSettings.entries = new Object[0];
        defaultSettings.selectedEntryIndex = -1;
    }


    /**
     * Shows a dialog with a select-all checkbox and one checkbox per non-folder entry, initialised
     * from each entry's Restore flag. On OK the flags are written back, folders follow the
     * select-all box, and the text view shows the checked and total counts through the given
     * format string.
     */
    public static void showRestoreAuswahlDialog(ArrayList<ListEntryForRestoreDialog> entriesToRestore,
                                                final TextView tvEntriesToRestore,
                                                final String tvEntriesToRestoreFormatString,
                                                final Context context) {

        final LinearLayout llContent = new LinearLayout(context);
        llContent.setOrientation(LinearLayout.VERTICAL);

        Resources res = context.getResources();

        // The select-all box is added first, so it is the first child of llContent and is skipped
        // by identity wherever the entry boxes are walked.
        final CheckBox cbAuswahlAlle = new CheckBox(context);
        UIHelper.AddCheckBoxToDialog(llContent, cbAuswahlAlle, res.getString(R.string.dialog_restore_selectionAll), UIHelper.TextSizeEnum.Medium);
        // Clicking select-all copies its new state to every entry checkbox.
        cbAuswahlAlle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < llContent.getChildCount(); i++) {
                    View chkList = llContent.getChildAt(i);
                    if (chkList instanceof CheckBox && chkList != cbAuswahlAlle) {
                        ((CheckBox) chkList).setChecked(cbAuswahlAlle.isChecked());
                    }
                }
            }
        });


        // Select-all starts checked only if every candidate, folders included, is marked for
        // restore.
        boolean allEntriesAreSelected = true;
        for (ListEntryForRestoreDialog entryToRestore : entriesToRestore) {
            if (!entryToRestore.Restore) {
                allEntriesAreSelected = false;
                break;
            }
        }
        cbAuswahlAlle.setChecked(allEntriesAreSelected);


        // Die Checkboxen der einzelnen Listentrads
        for (final ListEntryForRestoreDialog entry : entriesToRestore) {
            // Folders get no checkbox of their own; their flag is set from select-all when OK is
            // pressed.
            if (!entry.IsFolder) {

                CheckBox cb = new CheckBox(context);
                // The candidate is stored in the checkbox tag so the OK handler can write the
                // result back to it.
                cb.setTag(R.id.VIEW_SET_TAG_ID, entry);
                cb.setChecked(entry.Restore);
                cb.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unchecking any entry clears select-all; checking entries never sets it
                        // again automatically.
                        if (!((CheckBox) v).isChecked()) {
                            cbAuswahlAlle.setChecked(false);
                        }
                    }
                });
                UIHelper.AddCheckBoxToDialog(llContent, cb, entry.Name, UIHelper.TextSizeEnum.Medium);
            }
        }

        // The checkbox list scrolls inside a fixed-height area so long lists fit in the dialog.
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(llContent);

        LinearLayout dialogLayout = new LinearLayout(context);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.addView(scrollView);

        // Base height before scaling and bottom margin, both multiplied by the screen factor
        // below; with a bottom margin of 0 the margin stays 0.
        final int scrollHeight = 450;
        final int deltaHeight = 0;
        // scrollView must already be inside dialogLayout, or getLayoutParams would be null. The 450 height
        // is scaled, so a factor of 2 gives 900.
        final LayoutParams layoutParams = (LayoutParams) scrollView.getLayoutParams();
        layoutParams.height = (int) (scrollHeight * MetronomiconActivity.screenFactor);
        layoutParams.bottomMargin = (int) (deltaHeight * MetronomiconActivity.screenFactor);
        scrollView.setLayoutParams(layoutParams);


        // Only an OK button is offered; closing the dialog otherwise leaves every Restore flag
        // unchanged.
        UIHelper.ShowOkDialog(0, dialogLayout, R.string.dialogButtonOK, context, false, true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CheckBox cb;
                        int numberOfEntries = 0;
                        int avaliableEntries = 0;
                        // Walks the entry checkboxes, storing each state in its candidate and
                        // counting totals. With 5 entry boxes of which 3 are checked, the counts
                        // become 3 and 5.
                        for (int i = 0; i < llContent.getChildCount(); i++) {
                            View chkList = llContent.getChildAt(i);
                            if (chkList instanceof CheckBox) {
                                cb = (CheckBox) chkList;
                                if (cb != cbAuswahlAlle) {
                                    ((ListEntryForRestoreDialog) cb.getTag(R.id.VIEW_SET_TAG_ID)).Restore = cb.isChecked();
                                    numberOfEntries++;
                                    if (cb.isChecked()) {
                                        avaliableEntries++;
                                    }
                                }
                            }
                        }

                        // Folders are restored exactly when select-all is checked at the moment OK
                        // is pressed.
                        for (ListEntryForRestoreDialog ler : entriesToRestore) {
                            if (ler.IsFolder) {
                                ler.Restore = cbAuswahlAlle.isChecked();
                            }
                        }

                        // The format string receives the checked count first and the total second,
                        // for example 3 and 5.
                        String number = String.format(tvEntriesToRestoreFormatString, avaliableEntries, numberOfEntries);

                        tvEntriesToRestore.setText(number);
                    }
                },
                null
        );
    }


    /**
     * Buttons and rows from the inflated layout; all are assigned in init and stay null before it
     * runs.
     */
    protected StandardButton btDummy1;
    protected StandardButton btDummy2;
    protected StandardButton btAdd;
    protected StandardButton btAddFolder;
    protected StandardButton btListOpenMoveButtons;
    protected StandardButton btForward;
    protected StandardButton btBackward;

    /**
     * Row holding the move-to-folder, up and down buttons; it is toggled by btListOpenMoveButtons.
     */
    protected LinearLayout llListOfMoveButtons;

    protected StandardButton btListMoveToFolder;
    protected StandardButton btListUp;
    protected StandardButton btListDown;

    protected StandardButton btMoveDummy1;
    protected StandardButton btMoveDummy2;
    protected StandardButton btMoveDummy3;
    protected StandardButton btListMoveIndicator;

    /**
     * Container whose children are the entry views in list order, hidden folder contents included.
     */
    protected LinearLayout linearLayoutList;

    protected LinearLayout llListOfListButtons;



    /**
     * Inflates the given layout into this view, looks up the list container and every button by
     * id, and wires click handlers and images. It must run before entries are added or settings
     * applied, since those paths use linearLayoutList and the buttons; it ends by syncing button
     * states and visibility with the logic.
     */
    protected void init(final int layoutId, final MetronomiconActivity activity, final ImageProvider imageProvider) {

        this.metronomiconActivity = activity;
        this.imageProvider = imageProvider;


        // Layout initialisieren
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this view means all later findViewById calls search the inflated layout.
        inflater.inflate(layoutId, this, true);


        // Hauptlayout
        linearLayoutList = findViewById(R.id.linLayoutEntries);
        // Außenrand des Hauptlayouts
        UIHelper.setViewMarginLayoutAware(findViewById(R.id.linLayoutEntriesOuter), 10, 0, 10, 0);


        // --- Untere Buttons in der Liste (OHNE Pfeil)
        llListOfListButtons = findViewById(R.id.llListOfListButtons);

        // The layout must contain every id looked up here; a missing id gives a null field and a
        // failure when it is configured below.
        btAdd = (StandardButton) findViewById(R.id.btListAdd);
        btAddFolder = (StandardButton) findViewById(R.id.btListAddFolder);

        btListOpenMoveButtons = findViewById(R.id.btListOpenMoveButtons);

        btForward = findViewById(R.id.btForward);
        btBackward = findViewById(R.id.btBackward);

        btDummy1 = (StandardButton) findViewById(R.id.btListDummy1);
        btDummy2 = (StandardButton) findViewById(R.id.btListDummy2);


        // Adding an entry is left to the subclass; adding a folder uses the dialog in this class.
        btAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onEntryAdd();
            }
        });
        btAddFolder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onFolderAdd();
            }
        });

        btAddFolder.setBitmap(R.drawable.list_add_folder_dark, imageProvider);
        btAddFolder.setImageBorder((int) (MetronomiconActivity.screenFactor * 10));
        btAddFolder.setBackgroundResource(R.color.buttonBackgroundLight);
        btAddFolder.setMarginLayoutAware(5, 10, 5, 10);


        btDummy1.setMarginLayoutAware(5, 10, 5, 10);
        btDummy2.setMarginLayoutAware(5, 10, 5, 10);


        // Toggles the move-button row, using its current visibility to choose between showing and
        // hiding.
        btListOpenMoveButtons.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (llListOfMoveButtons.getVisibility() != View.VISIBLE) {
                    showMoveButtons();
                } else {

                    hideMoveButtons();
                }
            }
        });


        btListOpenMoveButtons.setBitmap(R.drawable.list_move_mode, imageProvider);
        btListOpenMoveButtons.setImageCenterMode(StandardButton.CenterImageMode.FitWidth);
        btListOpenMoveButtons.setBackgroundResource(R.color.buttonBackgroundLight);
        btListOpenMoveButtons.setMarginLayoutAware(5, 10, 5, 10);

        setImageButtonBorder(btListOpenMoveButtons);


        btBackward.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                backwardButtonClicked();
            }
        });

        btBackward.setBitmap(R.drawable.beatlist_backward_dark, imageProvider);
        btBackward.setImageCenterMode(StandardButton.CenterImageMode.FitWidth);
        setImageButtonBorder(btBackward);
        btBackward.setBackgroundResource(R.color.buttonBackgroundLight);
        btBackward.setMarginLayoutAware(5,10,5,10);


        btForward.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                forwardButtonClicked();
            }
        });

        btForward.setBitmap(R.drawable.beatlist_forward_dark, imageProvider);
        btForward.setImageCenterMode(StandardButton.CenterImageMode.FitWidth);
        setImageButtonBorder(btForward);
        btForward.setBackgroundResource(R.color.buttonBackgroundLight);
        btForward.setMarginLayoutAware(5, 10, 10, 10);


        // --- UNTERES Listen-Menü (Mit Pfeil nach oben / unten)
        llListOfMoveButtons = findViewById(R.id.llListOfMoveButtons);


        // The move indicator is a disabled, transparent button showing the move-mode image at the
        // start of the move row.
        btListMoveIndicator = (StandardButton) findViewById(R.id.btListMoveIndicator);


        btListMoveToFolder = (StandardButton) findViewById(R.id.btListMoveToFolder);

        btListUp = (StandardButton) findViewById(R.id.btListUp);
        btListDown = (StandardButton) findViewById(R.id.btListDown);


        btMoveDummy1 = (StandardButton) findViewById(R.id.btListMoveDummy1);
        btMoveDummy2 = (StandardButton) findViewById(R.id.btListMoveDummy2);
        btMoveDummy3 = (StandardButton) findViewById(R.id.btListMoveDummy3);


        // Bottom margin of 10 separates the move row from what lies below it.
        llListOfMoveButtons.setBackgroundColor(getResources().getColor(R.color.listMoveButtonsBackground));
        UIHelper.setViewMarginLayoutAware(llListOfMoveButtons, 0, 0, 0, 10);

        btListMoveIndicator.setBackgroundColor(getResources().getColor(R.color.transparent));

        btListMoveIndicator.setBitmap(R.drawable.list_move_mode_grey, imageProvider);
        btListMoveIndicator.setImageCenterMode(StandardButton.CenterImageMode.FitWidth);
        // Disabled so it cannot be clicked; its disabled paint color is set transparent so it does
        // not look greyed out.
        btListMoveIndicator.setEnabled(false);
        btListMoveIndicator.setDisabledPaintColor(R.color.transparent);
        btListMoveIndicator.setMarginLayoutAware(0, 5, 15, 5);
        setImageButtonBorder(btListMoveIndicator);

        btListMoveToFolder.setBitmap(R.drawable.list_move_to_folder_light, imageProvider);
        btListMoveToFolder.setBackgroundColor(getResources().getColor(R.color.buttonBackgroundLight));
        btListMoveToFolder.setImageBorder((int) (MetronomiconActivity.screenFactor * 10));
        btListMoveToFolder.setMarginLayoutAware(5, 5, 5, 5);
        btListMoveToFolder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoveToFolder();
            }
        });

        btListUp.setBitmap(R.drawable.list_move_up, imageProvider);
        btListUp.setBackgroundColor(getResources().getColor(R.color.buttonBackgroundLight));
        btListUp.setMarginLayoutAware(5, 5, 5, 5);
        // Image borders are twice as large in landscape, scaled by the screen factor: with a
        // factor of 2 that is 20 in landscape and 10 in portrait.
        if (MetronomiconActivity.landscape) {
            btListUp.setImageBorder((int) (MetronomiconActivity.screenFactor * 10));
        } else {
            btListUp.setImageBorder((int) (MetronomiconActivity.screenFactor * 5));
        }
        // upDownButtonClicked already refreshes the buttons; a second refresh happens only while
        // the selection is marked editable.
        btListUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                upDownButtonClicked(true);
                if (isSettingEditable()) {
                    refreshMoveButtons();
                }
            }
        });


        btListDown.setBitmap(R.drawable.list_move_down, imageProvider);
        btListDown.setBackgroundColor(getResources().getColor(R.color.buttonBackgroundLight));
        btListDown.setMarginLayoutAware(5, 5, 10, 5);

        if (MetronomiconActivity.landscape) {
            btListDown.setImageBorder((int) (MetronomiconActivity.screenFactor * 10));
        } else {
            btListDown.setImageBorder((int) (MetronomiconActivity.screenFactor * 5));
        }
        btListDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                upDownButtonClicked(false);
                if (isSettingEditable()) {
                    refreshMoveButtons();
                }
            }
        });


        btMoveDummy1.setMarginLayoutAware(5, 10, 5, 10);
        btMoveDummy2.setMarginLayoutAware(5, 10, 5, 10);
        btMoveDummy3.setMarginLayoutAware(5, 10, 5, 10);

        // Initial button enablement and entry visibility are taken from the logic as it stands;
        // the editable flag starts false.
        refreshMoveButtons();
        refreshFolderStructure();
        selectedEntryIsEditable = false;
    }


    /**
     * Border of 20 in landscape or 10 in portrait, scaled by the screen factor; with a factor of
     * 1.5 that is 30 or 15.
     */
    private void setImageButtonBorder(StandardButton button) {
        if (MetronomiconActivity.landscape) {
            button.setImageBorder((int) (MetronomiconActivity.screenFactor * 20));
        } else {
            button.setImageBorder((int) (MetronomiconActivity.screenFactor * 10));
        }
    }


    /**
     * Asks for a folder name; on OK a new folder holding the typed text, which may be empty, is
     * added, selected and scrolled into view.
     */
    protected void onFolderAdd() {

        LinearLayout dialogLayout = new LinearLayout(context);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);

        TextView tvHeader = new TextView(context, null);
        tvHeader.setText(getResources().getString(R.string.dialogCreateFolder));
        tvHeader.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
        dialogLayout.addView(tvHeader);

        UIHelper.setViewMarginLayoutAware(tvHeader, UIHelper.NO_CHANGE, UIHelper.NO_CHANGE, UIHelper.NO_CHANGE, 5);

        final EditText input = new EditText(context, null);

        UIHelper.AddEditTextToDialog(dialogLayout, input);

        UIHelper.ShowOkDialog(0, dialogLayout, metronomiconActivity, true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FolderData folderData = new FolderData(input.getText().toString());

                        // The folder view gets this list as its owner and a new folder logic
                        // wrapping the data.
                        ListEntryFolder newEntry = new ListEntryFolder(context, ListBase.this,
                                new ListEntryFolderLogic(folderData), imageProvider);
                        addNewEntry(newEntry);
                    }
                }
        );
    }


    /**
     * Prefills the current name; OK stores the edited text on the folder entry, while cancelling
     * leaves the name unchanged.
     */
    protected void showFolderRenameDialog(final ListEntryFolder folderEntry) {
        LinearLayout dialogLayout = new LinearLayout(context);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);

        TextView tvHeader = new TextView(context, null);
        tvHeader.setText(getResources().getString(R.string.dialogRenameFolder));
        tvHeader.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
        dialogLayout.addView(tvHeader);

        UIHelper.setViewMarginLayoutAware(tvHeader, UIHelper.NO_CHANGE, UIHelper.NO_CHANGE, UIHelper.NO_CHANGE, 5);

        final EditText input = new EditText(context, null);

        input.setText(folderEntry.getName());

        UIHelper.AddEditTextToDialog(dialogLayout, input);

        UIHelper.ShowOkDialog(0, dialogLayout, metronomiconActivity, true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        folderEntry.setName(input.getText().toString());
                    }
                }
        );
    }


    /**
     * The message names the folder and adds a warning line when the folder holds at least one
     * item.
     */
    protected void showFolderDeleteDialog(final ListEntryFolder folderEntry) {
        String msg = getResources().getString(R.string.dialogDeleteFolder) + " " + folderEntry.getName();
        if (folderEntry.getFolder().getItemsInFolder() > 0) {
            msg += "\n" + getResources().getString(R.string.dialogDeleteNonEmptyFolder);
        }

        showEntryDeleteDialog(folderEntry, msg);
    }


    /**
     * Deletes the entry only when OK is chosen; deleteEntry clears the selection first if it is
     * this entry.
     */
    protected void showEntryDeleteDialog(final ListEntryBase entry, String message) {
        UIHelper.ShowOkCancelDialog(
                message,
                metronomiconActivity,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteEntry(entry);
                    }
                });
    }


    /**
     * The logic reorders the selected entry; afterwards the buttons are refreshed, since the new
     * position may reach either end, and the entry is scrolled into view.
     */
    protected void upDownButtonClicked(boolean upButton) {
        if (upButton) {
            listLogic.moveSelectedUp();
        } else {
            listLogic.moveSelectedDown();
        }
        refreshMoveButtons();
        scrollToSelectedEntry();
    }


    /**
     * Shows a pick list of move targets for the selected entry and moves it on OK; does nothing
     * without a selection.
     */
    protected void onMoveToFolder() {
        if (selectedEntry == null)
            return;

        LinearLayout dialogLayout = new LinearLayout(context);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);

        // The scroll view is placed in the dialog layout before the rows are added, and the rows
        // live in llSub.
        ScrollView scrollView = new ScrollView(context);
        dialogLayout.addView(scrollView);

        final LinearLayout llSub = new LinearLayout(context);
        llSub.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(llSub);

        // Row 0 is always the root, so folder rows start at child index 1.
        TextView rootTextView = new TextView(context);
        llSub.addView(rootTextView);
        rootTextView.setText("root");
        UIHelper.setViewMargin(rootTextView, 20, 5, 0, 10);

        ArrayList<ListEntryFolderLogic> folderSelection = new ArrayList<ListEntryFolderLogic>();
        // The logic fills folderSelection with the offered folders and returns the position of the
        // current one; adding 1 turns it into a row index, so a return of -1 highlights the root
        // row.
        final int selectedIndex = listLogic.getFolderSelection(selectedEntry.listEntryLogic, folderSelection) + 1;

        TextView textView;
        for (ListEntryFolderLogic localFolder : folderSelection) {
            textView = new TextView(context);
            llSub.addView(textView);
            textView.setText("└ " + localFolder.getFolder().getName());
            // Rows are indented by folder depth: 20 plus 25 per level, so depth 2 gives a left
            // margin of 70.
            UIHelper.setViewMargin(textView, 20 + localFolder.getFolderDetph() * 25, 0, 5, 10);
        }


        ((TextView) llSub.getChildAt(selectedIndex)).setTypeface(Typeface.DEFAULT_BOLD);
        ((TextView) llSub.getChildAt(selectedIndex)).setTextColor(getResources().getColor(R.color.listFolderSelectionSelectedEntry));

        // Every row gets large text and the same click handler.
        for (int i = 0; i < llSub.getChildCount(); i++) {
            ((TextView) llSub.getChildAt(i)).setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Large));

            // A click makes the tapped row the only bold, highlighted one; the OK handler later
            // finds the target by that boldness.
            llSub.getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets every row to the default look before highlighting the tapped one.
                    for (int y = 0; y < llSub.getChildCount(); y++) {
                        ((TextView) llSub.getChildAt(y)).setTypeface(Typeface.DEFAULT);
                        ((TextView) llSub.getChildAt(y)).setTextColor(getResources().getColor(R.color.listFolderSelectionDefaultEntry));
                    }

                    TextView textView = (TextView) v;
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                    textView.setTextColor(getResources().getColor(R.color.listFolderSelectionSelectedEntry));
                }
            });
        }


        // On OK the bold row is mapped back to a target folder and the selected entry is moved
        // there.
        UIHelper.ShowOkDialog(R.string.dialogMoveToFolder, dialogLayout, context, true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index des fett markierten Eintrags; Index 0 ist die Wurzel
                        int selectedEntryIndex = llSub.getChildCount();
                        // Stops at the first row whose typeface is exactly DEFAULT_BOLD; the click
                        // handler keeps at most one such row.
                        for (int i = 0; i < llSub.getChildCount(); i++) {
                            if (((TextView) llSub.getChildAt(i)).getTypeface() == Typeface.DEFAULT_BOLD) {
                                selectedEntryIndex = i;
                                break;
                            }
                        }

                        ListEntryFolderLogic moveToFolderEntry = null;

                        // Row 0 maps to a null target, meaning the root; row n maps to
                        // folderSelection entry n - 1.
                        if (selectedEntryIndex > 0) {
                            moveToFolderEntry = folderSelection.get(selectedEntryIndex - 1);
                        }

                        // Uses the selection as it is when OK is pressed, not when the dialog
                        // opened.
                        listLogic.moveToFolder(selectedEntry.listEntryLogic, moveToFolderEntry);


                        // Moving may change folder visibility and the entry's position, so
                        // buttons, visibility and scroll position are all brought up to date.
                        refreshMoveButtons();
                        refreshFolderStructure();
                        scrollToSelectedEntry();

                    }
                }
        );
    }


    /**
     * Highlights the toggle button and halves the weight of the list-button row from 36 to 18
     * while the move row is shown.
     */
    private void showMoveButtons() {
        btListOpenMoveButtons.setBackgroundResource(R.color.MainMenuButtonBackground_On);
        UIHelper.setViewHeightWidthWeight(llListOfListButtons, UIHelper.NO_CHANGE, UIHelper.NO_CHANGE, 18);
        llListOfMoveButtons.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the toggle button's normal background, sets the list-button row weight back to 36
     * and removes the move row from layout.
     */
    public void hideMoveButtons() {
        btListOpenMoveButtons.setBackgroundResource(R.color.buttonBackgroundLight);
        UIHelper.setViewHeightWidthWeight(llListOfListButtons, UIHelper.NO_CHANGE, UIHelper.NO_CHANGE, 36);
        llListOfMoveButtons.setVisibility(View.GONE);
    }


    /**
     * Shows or hides each entry view according to its logic's visibility; views are only toggled,
     * never added or removed.
     */
    public void refreshFolderStructure() {
        List<ListEntryBase> listEntryBaseList = getEntries();
        for (ListEntryBase listEntryBase : listEntryBaseList) {

            // GONE rather than INVISIBLE, so hidden entries take no space in the list.
            if (listEntryBase.listEntryLogic.isVisible()) {
                listEntryBase.setVisibility(VISIBLE);
            } else {
                listEntryBase.setVisibility(GONE);
            }
        }

    }


    /**
     * Syncs button enablement with the current selection and logic: move-to-folder needs a
     * selection, and up, down, backward and forward follow the logic's checks.
     */
    protected void refreshMoveButtons() {
        btListMoveToFolder.setEnabled(selectedEntry != null ? true : false);

        btListUp.setEnabled(listLogic.canMoveSelectedUp());
        btListDown.setEnabled(listLogic.canMoveSelectedDown());

        btBackward.setEnabled(listLogic.canSelectPrev());
        btForward.setEnabled(listLogic.canSelectNext());
    }


    /**
     * Closes the button menu of every entry view; the instanceof check skips any child that is not
     * an entry.
     */
    public void closeButtonMenuOnAllItems() {
        for (int i = 0; i < linearLayoutList.getChildCount(); i++) {
            if (linearLayoutList.getChildAt(i) instanceof ListEntryBase) {
                ListEntryBase entryBase = (ListEntryBase) linearLayoutList.getChildAt(i);
                entryBase.closeButtonMenu();
            }
        }
    }
}
