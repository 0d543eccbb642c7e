/*
 * Edits one arrangement, an ordered list of beat, repeat-start and repeat-end elements, inside the
 * list UI inherited from ListBase. init wires the header and add buttons once.
 * startArrangementEdit then loads an arrangement's elements into listLogic and rebuilds the rows;
 * it must run before any editing dialog, because the dialogs read the arrangement field. Creating
 * a beat or repeat start stops playback, opens one or two dialogs, and writes to the arrangement,
 * adds the row and refreshes arrangementList only in the OK handler; a repeat end is added at
 * once. Selecting, deselecting and reordering fire a NewStartPositionEvent to registered
 * listeners, and the global BPM wheel's value is passed to every row.
 */
package mh.knoedelbart.metronomerous.lists.arrangement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.lists.ListBase;
import mh.knoedelbart.metronomerous.lists.ListEntryBase;
import mh.knoedelbart.metronomerous.lists.ListEntryBaseLogic;
import mh.knoedelbart.metronomerous.lists.arrangement.Events.NewStartPositionEvent;
import mh.knoedelbart.metronomerous.lists.arrangement.Events.NewStartPositionEventListener;
import mh.knoedelbart.metronomerous.lists.beatlist.BeatList;
import mh.knoedelbart.metronomerous.sound.SoundArranger;
import mh.knoedelbart.metronomerous.util.ImageProvider;
import mh.knoedelbart.metronomerous.util.UIHelper;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;
import mh.knoedelbart.metronomerous.views.MyTableLayout;
import mh.knoedelbart.metronomerous.views.StandardButton;
import mh.knoedelbart.metronomerous.views.ToggleButton;
import mh.knoedelbart.metronomerous.views.VolChanger;

/**
 * A ListBase whose rows are ListEntryArrElement views, each wrapping an ArrangementElement. Row
 * order and arrangement element order are kept equal by startArrangementEdit, the add handlers,
 * the delete handler and upDownButtonClicked.
 */
public class ArrangementEditor extends ListBase  {

    /**
     * Sound map the user last confirmed with the cycle button in a beat dialog. New beats start
     * with it when keepLastSoundMap is true, and startArrangementEdit clears it so it is not
     * carried into another arrangement.
     */
    private SoundArranger.soundMapsEnum lastSelectedBeatSoundMap = null;
    /**
     * Receivers of NewStartPositionEvent. They are called in registration order on the thread that
     * changes the selection or order.
     */
    private List<NewStartPositionEventListener> newStartPositionListeners = new ArrayList<>();
    /**
     * Shared tempo wheel. Its current value is handed to every row's constructor and
     * refreshContent, and its change events trigger a refresh of all rows.
     */
    HorizSlideWheel globalBpmWheel;
    Arrangement arrangement;
    ListEntryArrangement arrListEntry;
    ArrangementList arrangementList;
    MetronomiconActivity metronomiconActivity;
    BeatList beatList;
    LinearLayout llListOfListButtons;

    //region initialization

    public ArrangementEditor(Context context, AttributeSet attrs) {
    super(context, attrs);
    }

    /**
     * Must run once before startArrangementEdit, because it stores the activity, the lists and the
     * wheel that every later method uses.
     */
    public void init(MetronomiconActivity parentActivity, ImageProvider imageProvider, BeatList beatList, ArrangementList arrangementList, HorizSlideWheel globalBpmWheel) {
        this.beatList = beatList;
        this.arrangementList = arrangementList;
        this.globalBpmWheel = globalBpmWheel;
        metronomiconActivity = parentActivity;

        // linearLayoutList is only dereferenced when the event fires, so registering this listener
        // before super.init does not touch it yet. Posting to the view moves the row refresh onto
        // the UI thread's message queue.
        globalBpmWheel.addValueChangedListener(new HorizSlideWheel.ValueChangedEventListener() {
            @Override
            public void handleValueChangedEvent(HorizSlideWheel.ValueChangedEvent event) {
                linearLayoutList.post(new Runnable() {
                    @Override
                    public void run() {
                        // Every child is cast to ListEntryArrElement, so the list must hold only
                        // such rows, and the child count must match getNumberOfEntries.
                        for (int i = 0; i < getNumberOfEntries(); i++) {
                            ((ListEntryArrElement) linearLayoutList.getChildAt(i)).refreshContent(event.value);
                        }
                    }
                });
            }
        });

        // Sets up the inherited list from the listbase layout. The moves of btListUp and
        // btListDown further down come after this call.
        super.init(R.layout.listbase, parentActivity, imageProvider);

        //initializing top line
        StandardButton btArrEditorEditIndicator = (StandardButton)parentActivity.findViewById(R.id.btArrEditorEditIndicator);
        btArrEditorEditIndicator.setBackgroundColor(getResources().getColor(R.color.buttonBackgroundLight));
        btArrEditorEditIndicator.setBitmap(R.drawable.icon_edit_dark, imageProvider);
        btArrEditorEditIndicator.setImageCenterMode(StandardButton.CenterImageMode.FitWidth);
        // The border scales with the screen: with screenFactor 2.0 it is (int)30.0 = 30 pixels.
        btArrEditorEditIndicator.setImageBorder((int)(MetronomiconActivity.screenFactor * 15.0F));
        btArrEditorEditIndicator.setMarginLayoutAware(10, 10, 0, 5);
        // The edit icon and the name button both open the same base-data dialog.
        btArrEditorEditIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editArrangementBaseData();
            }
        });

        StandardButton btArrEditorName = (StandardButton)parentActivity.findViewById(R.id.btArrEditorName);
        btArrEditorName.setBackgroundColor(getResources().getColor(R.color.buttonBackgroundLight));
        btArrEditorName.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
        btArrEditorName.setTypeface(Typeface.DEFAULT_BOLD);
        btArrEditorName.setTextColor(getResources().getColor(R.color.arrangementEditHeaderForeground));
        btArrEditorName.setMarginLayoutAware(0, 10, 5, 5);
        btArrEditorName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editArrangementBaseData();
            }
        });

        StandardButton btArrEditorTopLineRightFill = (StandardButton)parentActivity.findViewById(R.id.btArrEditorTopLineRightFill);
        btArrEditorTopLineRightFill.setMarginLayoutAware(6, 10, 0, 5);

        StandardButton btArrEditorTopLineLeftFill = (StandardButton)parentActivity.findViewById(R.id.btArrEditorTopLineLeftFill);
        btArrEditorTopLineLeftFill.setMarginLayoutAware(0, 10, 60, 5);

        StandardButton btArrEditorClose = (StandardButton)parentActivity.findViewById(R.id.btArrEditorClose);
        btArrEditorClose.setBackgroundColor(getResources().getColor(R.color.buttonBackgroundLight));
        btArrEditorClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Closing goes through the activity's back handling; nothing is hidden here.
               parentActivity.handleOnBackBackPressed();
            }
        });
        btArrEditorClose.setBitmap(R.drawable.icon_check_dark, imageProvider);
        btArrEditorClose.setImageBorder((int)(MetronomiconActivity.screenFactor * 15.0F));
        btArrEditorClose.setMarginLayoutAware(5, 10, 10, 5);

        //overwriting parent class initialization
        llListOfListButtons = findViewById(R.id.llListOfListButtons);
        // The inherited bar of list buttons is hidden, and its up/down buttons are moved into the
        // editor's own button row below.
        llListOfListButtons.setVisibility(View.GONE);

        LinearLayout llAddListButtons = (LinearLayout)parentActivity.findViewById(R.id.llArrEditorListOfButtons);
        // An Android view can have only one parent, and addView throws if the child already has
        // one. Each button is therefore detached before it is added to llArrEditorListOfButtons.
        UIHelper.removeViewFromItsParent(btListUp);
        llAddListButtons.addView(btListUp);
        UIHelper.removeViewFromItsParent(btListDown);
        llAddListButtons.addView(btListDown);

        //initializing add and view buttons
        StandardButton btArrEditorNewRepStart = (StandardButton)parentActivity.findViewById(R.id.btArrEditorNewRepStart);
        btArrEditorNewRepStart.setBackgroundColor(getResources().getColor(R.color.buttonBackgroundLight));
        btArrEditorNewRepStart.setBitmap(R.drawable.repeat_start_dark_center, imageProvider);
        btArrEditorNewRepStart.setMarginLayoutAware(10, 5, 5, 10);
        btArrEditorNewRepStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewRepStart();
            }
        });

        StandardButton btArrEditorNewRepEnd = (StandardButton)parentActivity.findViewById(R.id.btArrEditorNewRepEnd);
        btArrEditorNewRepEnd.setBackgroundColor(getResources().getColor(R.color.buttonBackgroundLight));
        btArrEditorNewRepEnd.setBitmap(R.drawable.repeat_end_dark_center, imageProvider);
        btArrEditorNewRepEnd.setMarginLayoutAware(5, 5, 5, 10);
        btArrEditorNewRepEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewRepEnd();
            }
        });

        StandardButton btArrEditorNewBeat = (StandardButton)parentActivity.findViewById(R.id.btArrEditorNewBeat);
        btArrEditorNewBeat.setBackgroundColor(getResources().getColor(R.color.buttonBackgroundLight));
        btArrEditorNewBeat.setBitmap(R.drawable.arr_edit_beat_add_dark, imageProvider);
        btArrEditorNewBeat.setMarginLayoutAware(5, 5, 5, 10);
        btArrEditorNewBeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewBeat();
            }
        });

        StandardButton btArrEditorImportBeat = (StandardButton)parentActivity.findViewById(R.id.btArrEditorImportBeat);
        btArrEditorImportBeat.setBackgroundColor(getResources().getColor(R.color.buttonBackgroundLight));
        btArrEditorImportBeat.setBitmap(R.drawable.arr_edit_beat_import_dark, imageProvider);
        btArrEditorImportBeat.setMarginLayoutAware(5, 5, 5, 10);
        btArrEditorImportBeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newBeatImport();
            }
        });

        //dummy button
        StandardButton btArrEditorDummy1 = (StandardButton)parentActivity.findViewById(R.id.btArrEditorDummy);
        // This button only receives margins and has no click listener.
        btArrEditorDummy1.setMarginLayoutAware(5, 5, 5, 10);

        //standard up down move buttons of list class
        btListUp.setMarginLayoutAware(5, 5, 5, 10);
        btListDown.setMarginLayoutAware(5, 5, 10, 10);
    }

    //endregion initialization

    private void editArrangementBaseData(){
        // Builds a vertical dialog with the arrangement name, its base BPM and the per-beat sound
        // map flag. Nothing is stored until OK is pressed.
        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);

        //arrangement name edit
        TextView tv = new TextView(context, null);
        tv.setText(getResources().getString(R.string.dialogTextName));
        tv.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
        l.addView(tv);
        UIHelper.setViewMarginLayoutAware(tv, UIHelper.NO_CHANGE, UIHelper.NO_CHANGE, UIHelper.NO_CHANGE, 5);

        EditText et = new EditText(context, null);
        et.setText(arrangement.getName());
        UIHelper.AddEditTextToDialog(l, et);

        //arrangement bpm edit
        HorizSlideWheel wheel = new HorizSlideWheel(context, null);
        // The wheel spans 5 to 600 and starts at the arrangement's current BPM, the same range the
        // beat editor uses.
        wheel.init(5, 600, arrangement.getBpm(), true, imageProvider);
        UIHelper.AddWheelToDialog(l, wheel, R.string.dialog_arr_arrBaseBPM);

        //arrangement use different sound maps for every beat
        CheckBox useSoundMapForEachBeat = new CheckBox(context);
        useSoundMapForEachBeat.setChecked(arrangement.getUseBeatSoundMaps());
        UIHelper.AddCheckBoxToDialog(l, useSoundMapForEachBeat, getResources().getString(R.string.dialog_arr_useSoundMaps), UIHelper.TextSizeEnum.Medium);

        UIHelper.ShowOkDialog(0, l, metronomiconActivity, true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Button btLayoutArrEditorName = (Button)metronomiconActivity.findViewById(R.id.btArrEditorName);
                String name = et.getText().toString();
                int bpm = wheel.getValue();

                arrangement.setName(name);
                // The header shows the name, a space, the BPM and the suffix. For example, name
                // Intro and 120 give "Intro 120BPM", the same format startArrangementEdit uses.
                btLayoutArrEditorName.setText(name + " " + bpm + "BPM");
                // Also renames the ListEntryArrangement that startArrangementEdit received.
                arrListEntry.setName(name);
                arrangement.setBpm(bpm);
                // Rows are refreshed directly with the new BPM. The next line also fires the
                // wheel's change event, whose listener from init posts a second refresh.
                for (int i = 0; i < getNumberOfEntries(); i++) {
                    ((ListEntryArrElement) linearLayoutList.getChildAt(i)).refreshContent(bpm);
                }
                // Keeps the global wheel in step with the new base BPM and notifies the wheel's
                // listeners.
                globalBpmWheel.setValueAndFireValueChangedEvent(bpm);

                arrangement.setUseBeatSoundMaps(useSoundMapForEachBeat.isChecked());
            }
        });
    }

    /**
     * Loads listEntry's arrangement into the editor and shows the edit layout. Each element is
     * wrapped in a ListEntryBaseLogic in model order and added with addEntryWithoutAddedEvent,
     * because these elements already exist in the arrangement.
     */
    public void startArrangementEdit(ListEntryArrangement listEntry){
        arrListEntry = listEntry;
        arrangement = listEntry.getArrangement();

        Button btLayoutArrEditorName = (Button)metronomiconActivity.findViewById(R.id.btArrEditorName);
        btLayoutArrEditorName.setText(arrangement.getName() + " " + arrangement.getBpm() + "BPM");

        // Entries and selection are cleared first, so a previously edited arrangement leaves no
        // rows or selected entry behind.
        listLogic.getEntries().clear();
        listLogic.select(null);
        List<ArrangementElement> elements = arrangement.getElementList();
        for (ArrangementElement elem : elements) {
            ListEntryBaseLogic lel = new ListEntryBaseLogic(elem);
            listLogic.addEntryWithoutAddedEvent(lel);
        }
        // Views are rebuilt once, after all entries are in place. The move buttons are then
        // refreshed for the now empty selection.
        recreateChildViews();
        refreshMoveButtons();
        metronomiconActivity.toggleSubLayout(R.id.layoutArrangementEdit, -1, -1);

        lastSelectedBeatSoundMap = null;
    }

    //region events

    public synchronized void addNewStartPositionListener(NewStartPositionEventListener listener) {
        newStartPositionListeners.add(listener);
    }

    public synchronized void removeNewStartPositionListener(NewStartPositionEventListener listener) {
        newStartPositionListeners.remove(listener);
    }

    //endregion

    //region list ui functions overwrite

    protected ListEntryBase createListEntryBase(ListEntryBaseLogic lel) {
        // Builds the row view for one entry, seeded with the current global BPM. Every row is a
        // ListEntryArrElement, which the casts elsewhere in this class rely on.
        return new ListEntryArrElement(context, this, lel, imageProvider, globalBpmWheel.getValue());
    }

    protected void onFolderAdd(){

    }

    /**
     * Opens the import dialog. BeatImporter receives beatList and the other arrangements that
     * contain beats. Continue turns its selection into a new ArrElementBeat and opens the beat
     * editor on it. The element is appended and a row added only when that editor is confirmed.
     */
    protected void onEntryAdd(){
        AlertDialog.Builder builder = new AlertDialog.Builder(metronomiconActivity);
        builder.setMessage(R.string.dialogTextName);

        //create list with arrangements containing beats
        List<ListEntryArrangement> arrListEntries = arrangementList.getArrangementsWithBeats();
        List<Arrangement> arrangements = new ArrayList<>();
        for (ListEntryArrangement arrEntry : arrListEntries) {
            Arrangement arr = arrEntry.getArrangement();
            // Comparison by reference keeps the arrangement being edited out of the import
            // sources.
            if (arr != this.arrangement)
                arrangements.add(arr);
        }

        BeatImporter importer = new BeatImporter(metronomiconActivity, this.arrangement, beatList, arrangements, imageProvider, context, null);
        UIHelper.ShowOkDialog(0, importer, R.string.dialogButtonContinue, metronomiconActivity, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final ArrElementBeat newElement = importer.getArrElementBeatFromSelection();
                final ListEntryArrElement entry = new ListEntryArrElement(metronomiconActivity.getBaseContext(), ArrangementEditor.this,
                                                                    new ListEntryBaseLogic(newElement), imageProvider, globalBpmWheel.getValue());
                // keepLastSoundMap is false here, so the imported beat shows its own sound map
                // instead of the last one cycled to.
                editBeatElement(entry, false, new Runnable() {
                        @Override
                        public void run() {
                            // Model, row and arrangement list are updated together, in that order,
                            // and only when the beat editor's final OK runs this handler.
                            arrangement.addElement(newElement);
                            addNewEntry(false, entry);
                            arrangementList.refresh();
                        }
                });
            }
        });
    }

    /**
     * Tapping the selected row again deselects it; tapping another row selects it through the
     * overridden select, which also fires a NewStartPositionEvent. The deselect branch clears
     * selectedEntry directly instead of calling deselect(), so no index-0 start event is sent from
     * here.
     */
    public void onEntrySelect(ListEntryBase selectedEntry){
        if (selectedEntry.equals(this.selectedEntry)) {
            this.selectedEntry.deselect();
            this.selectedEntry = null;
            fireListSelectionChangedEvent(false, null);
        } else {
            select(false, selectedEntry);
            fireListSelectionChangedEvent(false, selectedEntry);
        }

        // The move buttons depend on the selection, so they are refreshed after either branch.
        refreshMoveButtons();
    }

    /**
     * Playback is stopped before an element is edited. The entry is selected first, so the start
     * position follows it. Beats and repeat starts open their dialogs; any other element type is
     * ignored.
     */
    public void onEntryEdit(ListEntryBase entry){
        metronomiconActivity.stopPlaying();

        ListEntryArrElement arrEntry = (ListEntryArrElement)entry;

        // The reference check avoids selecting again, and firing the start event again, when the
        // row is already selected.
        if (selectedEntry != arrEntry)
            select(false, arrEntry);

        ArrangementElement elem = arrEntry.getArrangementElement();

        if (elem.getType() == Arrangement.ArrElementType.Beat) {
            editBeatElement(arrEntry, false, new Runnable() {
                @Override
                public void run() {
                    arrangementList.refresh();
                }
            });
        } else if (elem.getType() == Arrangement.ArrElementType.RepeatStart)
            editRepStartElement(arrEntry, new Runnable() {
                @Override
                public void run() {
                    arrangementList.refresh();
                    refreshMoveButtons();
                }
            });
    }

    /**
     * Asks for confirmation with the localized delete text followed by the row's main content. On
     * OK the row is removed from the list, then the element from the arrangement, then
     * arrangementList is refreshed.
     */
    public void onEntryDelete(ListEntryBase entry){
        metronomiconActivity.stopPlaying();

        final ListEntryArrElement arrEntry = (ListEntryArrElement)entry;

        UIHelper.ShowOkCancelDialog(metronomiconActivity.getResources().getString(R.string.dialogTextDelete) + " " + arrEntry.getMainContentString(),
                metronomiconActivity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteEntry(arrEntry);
                        arrangement.removeElement(arrEntry.getArrangementElement());
                        arrangementList.refresh();
                    }
                });
    }

    /**
     * After the parent updates the selection, the selected index becomes the new start position
     * sent to listeners.
     */
    public void select(boolean selectedEntryIsNewEntry, ListEntryBase entry){
        super.select(selectedEntryIsNewEntry, entry);
        setStartElementAndFireEvent(getSelectedIndex());
    }

    /**
     * Clearing the selection resets the start position to the first element, index 0.
     */
    public void deselect(){
        super.deselect();
        setStartElementAndFireEvent(0);
    }

    /**
     * The parent moves the selected row. The arrangement's element list is then cleared and
     * refilled from getObjects(), so the model order matches the new row order. The raw cast
     * assumes every list object is an ArrangementElement, as every entry created in this class
     * wraps one. Playback stops and the start position follows the moved entry.
     */
    protected void upDownButtonClicked(boolean up){
        super.upDownButtonClicked(up);
        metronomiconActivity.stopPlaying();

        // The list is changed in place, so this relies on getElementList returning the
        // arrangement's own list.
        List<ArrangementElement> arrangementElemList = arrangement.getElementList();
        arrangementElemList.clear();
        for (ArrangementElement listObject : (List<ArrangementElement>) (List) getObjects()) {
            arrangementElemList.add(listObject);
        }
        setStartElementAndFireEvent(getSelectedIndex());
        arrangementList.refresh();
    }

    /**
     * Builds one event with this editor as source, the current arrangement, the index and a
     * trailing 0, and delivers it synchronously to each listener.
     */
    private void setStartElementAndFireEvent(int index) {
        NewStartPositionEvent e = new NewStartPositionEvent(this, arrangement , index, 0);
        for (NewStartPositionEventListener listener : newStartPositionListeners)
            listener.handleNewStartPositionEvent(e);
    }

    //endregion list ui functions overwrite

    //region create or edit new list elements

    private void createNewBeat() {
        // The new beat gets the name from suggestNewBeatName and the sound map that SoundArranger
        // currently has active. The editor opens with keepLastSoundMap true, so a map cycled to
        // for an earlier new beat is preset. Only the confirm handler adds the beat.
        metronomiconActivity.stopPlaying();

        final ArrangementElement elem = ArrElementBeat.createEmptyElement(suggestNewBeatName(),
                metronomiconActivity.getSoundArranger().getCurrentSoundMapSoundDescr());

        final ListEntryArrElement entry = new ListEntryArrElement(context, this,
                new ListEntryBaseLogic(elem), imageProvider, globalBpmWheel.getValue());

        editBeatElement(entry, true, new Runnable() {
            @Override
            public void run() {
                arrangement.addElement(elem);
                addNewEntry(true, entry);
                arrangementList.refresh();
            }
        });
    }

    /**
     * Delegates to onEntryAdd, which only opens the import dialog and returns. This refresh
     * therefore runs before any import is chosen; a confirmed import refreshes again in its own
     * handler.
     */
    private void newBeatImport() {
        metronomiconActivity.stopPlaying();

        onEntryAdd();

        arrangementList.refresh();
    }

    /**
     * The repeat count is asked for first; the element and its row are added only when the dialog
     * is confirmed.
     */
    private void createNewRepStart(){
        metronomiconActivity.stopPlaying();

        final ArrangementElement elem = ArrElementRepStart.createEmptyElement();
        final ListEntryArrElement entry = new ListEntryArrElement(context, this, new ListEntryBaseLogic(elem), imageProvider, globalBpmWheel.getValue());

        editRepStartElement(entry, new Runnable() {
            @Override
            public void run() {
                arrangement.addElement(elem);
                addNewEntry(true, entry);
                arrangementList.refresh();
            }
        });
    }

    /**
     * A repeat end has no settings, so it is added to the model and the list immediately, without
     * a dialog.
     */
    private void createNewRepEnd(){
        metronomiconActivity.stopPlaying();

        ArrangementElement elem = ArrElementRepEnd.createEmptyElement();
        arrangement.addElement(elem);
        addNewEntry(true, new ListEntryArrElement(context, this, new ListEntryBaseLogic(elem), imageProvider, globalBpmWheel.getValue()));
        arrangementList.refresh();
    }

    /**
     * Two-step editor for a beat. The first dialog collects the name, bars (1 to 512), BPM, BPM
     * change and sound map. Continue builds a second dialog with beat volumes, beats per bar and
     * the accent table. Values from both steps are written to elem only on the second OK, after
     * which handler runs.
     */
    private void editBeatElement(final ListEntryArrElement entry, boolean keepLastSoundMap, final Runnable handler) {
        // Fixed order of all sound map enum values; the cycle button works with indices into this
        // list.
        List<SoundArranger.soundMapsEnum> soundMapEnums = Arrays.asList(SoundArranger.soundMapsEnum.values());

        SoundArranger soundArranger = metronomiconActivity.getSoundArranger();

        final ArrElementBeat elem = (ArrElementBeat) entry.getArrangementElement();

        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);

        //beat name edit
        EditText et = new EditText(context, null);
        et.setText(elem.getName());
        UIHelper.AddEditTextToDialog(l, et);

        //beat bars count
        final HorizSlideWheel barWheel = new HorizSlideWheel(context, null);
        barWheel.init(1, 512, elem.getBars(), true, imageProvider);
        UIHelper.AddWheelToDialog(l, barWheel, R.string.dialog_arr_beatBars);

        //beat bpm
        final HorizSlideWheel bpmWheel = new HorizSlideWheel(context, null);
        // The stored BPM is converted against the arrangement BPM for display. The converted value
        // is also kept to detect a change on OK.
        final int bpmOld = elem.getBpmToArrBpm(arrangement.getBpm());
        bpmWheel.init(5, 600, bpmOld, true, imageProvider);
        UIHelper.AddWheelToDialog(l, bpmWheel, getResources().getString(R.string.dialog_arr_beatBPM) + " " + arrangement.getBpm());

        //beat bpm change in whole element
        final HorizSlideWheel bpmChangeWheel = new HorizSlideWheel(context, null);
        final int bpmChangeInWholeElementOld = elem.getBpmChangeInWholeElementToArrBpm(arrangement.getBpm());
        // Unlike the BPM wheel, this wheel allows negative values, down to -600.
        bpmChangeWheel.init(-600, 600, bpmChangeInWholeElementOld, true, imageProvider);
        UIHelper.AddWheelToDialog(l, bpmChangeWheel, R.string.dialog_arr_beatBPMChange);

        //show sounds used current sound map
        ArrayList<String> soundMap = new ArrayList<>();
        // soundMap is the working copy the dialog edits. It starts empty when the beat has no map
        // and is written back to elem only on the final OK.
        if (elem.getSoundMap() != null)
            soundMap.addAll(Arrays.asList(elem.getSoundMap()));

        TextView tvBeatSounds = new TextView(context);
        String beatSoundsString = getResources().getString(R.string.dialog_arr_beatSounds);
        // Three display cases: a preset last map (its name plus its sounds), no map at all (the
        // not-set text), or the beat's own sounds without a map name.
        if (keepLastSoundMap && lastSelectedBeatSoundMap != null) {
            soundMap.clear();
            soundMap.addAll(Arrays.asList(soundArranger.getSoundMapSoundDescr(lastSelectedBeatSoundMap)));

            tvBeatSounds.setText(beatSoundsString + " " +
                    soundArranger.getSoundMapName(lastSelectedBeatSoundMap) +
                    "\n" +
                    String.join(",", soundMap));
        } else if (soundMap.isEmpty())
            tvBeatSounds.setText(beatSoundsString + " °\n" + getResources().getString(R.string.dialog_arr_beatSoundsNotSet));
        else
            tvBeatSounds.setText(beatSoundsString + "\n" +String.join(",", soundMap));

        tvBeatSounds.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Small));
        UIHelper.AddViewToDialog(l, tvBeatSounds);

        Button l_bChBtSounds = new Button(context);
        UIHelper.AddButtonToDialog(l, l_bChBtSounds, getResources().getString(R.string.dialog_arr_beatSoundsChange), UIHelper.TextSizeEnum.Small);

        // One-element arrays let the click lambda change these values, because captured locals
        // must be effectively final. l_changed records that the user cycled at least once; l_index
        // is the enum index currently shown.
        final boolean[] l_changed = {false};
        final int[] l_index = {0};
        l_bChBtSounds.setOnClickListener(v -> {
            int i;
            // The first click shows the last confirmed map, or index 0, without advancing. Later
            // clicks advance modulo size - 1: with 4 enum values they go 0, 1, 2, 0, so the last
            // value is never reached by advancing.
            if (!l_changed[0]) {
                if (lastSelectedBeatSoundMap != null)
                    i = soundMapEnums.indexOf(lastSelectedBeatSoundMap);
                else
                    i = 0;
                l_changed[0] = true;
            } else
                i = (l_index[0] + 1) % (soundMapEnums.size() - 1);    //last sound map is excluded from cycling

            // The chosen map's sounds replace the working copy, and the label shows the map's
            // name; nothing reaches elem until the final OK.
            String[] sm = soundArranger.getSoundMapSoundDescr(soundMapEnums.get(i));
            soundMap.clear();
            soundMap.addAll(Arrays.asList(sm));

            tvBeatSounds.setText(beatSoundsString + " " + soundArranger.getSoundMapName(soundMapEnums.get(i)) + "\n" + String.join(",", soundMap));
            l_index[0] = i;
        });

        //volume changers
        DialogInterface.OnClickListener dialogButtonClickListener = (dialog, which) -> {
            LayoutInflater inflater = (LayoutInflater) metronomiconActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.sublayout_beat, null);
            layout.setVisibility(View.VISIBLE);
            layout.setBackgroundResource(0);

            final ToggleButton btBeat_Beat = (ToggleButton)layout.findViewById(R.id.btBeat_Beat);
            final ToggleButton btBeat_Accents16 = (ToggleButton)layout.findViewById(R.id.btBeat_Accents16);
            final ToggleButton btBeat_Accents3 = (ToggleButton)layout.findViewById(R.id.btBeat_Accents3);
            btBeat_Beat.init(0, 0, true, imageProvider);
            btBeat_Accents16.init(R.drawable.n16_transparent_selected, R.drawable.n16_transparent_unselected, false, imageProvider);
            btBeat_Accents3.init(R.drawable.n3_transparent_selected, R.drawable.n3_transparent_unselected, false, imageProvider);
            // The Beat tab starts visible and the accent page starts hidden.
            layout.findViewById(R.id.layoutBeat_Beat).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.layoutBeat_Accents).setVisibility(View.GONE);

            final HorizSlideWheel bpbWheel = layout.findViewById(R.id.bpbWheel);
            // Beats per bar range from 1 to 24, matching the 24 rows of the accent table.
            bpbWheel.init(1, 24, elem.beatsPerBar, false, imageProvider);

            TextView tvBeatsPerBar = layout.findViewById(R.id.tvBeatsPerBar);
            tvBeatsPerBar.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));

            if (MetronomiconActivity.landscape)
                UIHelper.setViewMargin(layout.findViewById(R.id.llBeatsPerBarWheel), 0, 2, 0, 0);

            ((VolChanger)layout.findViewById(R.id.vol4)).initWithVol(elem.beatVols[0], "", -1, "", imageProvider);
            ((VolChanger)layout.findViewById(R.id.vol16_2)).initWithVol(elem.beatVols[1], "", -1, "", imageProvider);
            ((VolChanger)layout.findViewById(R.id.vol8)).initWithVol(elem.beatVols[2], "", -1, "", imageProvider);
            ((VolChanger)layout.findViewById(R.id.vol16_4)).initWithVol(elem.beatVols[3], "", -1, "", imageProvider);
            ((VolChanger)layout.findViewById(R.id.vol3_2)).initWithVol(elem.beatVols[4], "", -1, "", imageProvider);
            ((VolChanger)layout.findViewById(R.id.vol3_3)).initWithVol(elem.beatVols[5], "", -1, "", imageProvider);
            ((VolChanger)layout.findViewById(R.id.vol5)).initWithVol(elem.beatVols[6], "", -1, "", imageProvider);
            ((VolChanger)layout.findViewById(R.id.vol7)).initWithVol(elem.beatVols[7], "", -1, "", imageProvider);

            // vol3_1 has no beatVols slot of its own; it mirrors vol4, which holds beatVols[0].
            // Changing vol3_1 sets vol4 with an event, and vol4's listener sets vol3_1 without
            // one, so the pair updates once and does not loop.
            layout.findViewById(R.id.vol3_1).setBackgroundResource(R.color.volChangerBackground);
            ((VolChanger)layout.findViewById(R.id.vol3_1)).setVolume(elem.beatVols[0], false);
            ((VolChanger)layout.findViewById(R.id.vol3_1)).addVolumeChangedEventListener(event -> {
                ((VolChanger)layout.findViewById(R.id.vol4)).setVolume(event.vol, true);
            });
            ((VolChanger)layout.findViewById(R.id.vol4)).addVolumeChangedEventListener(event -> {
                ((VolChanger)layout.findViewById(R.id.vol3_1)).setVolume(event.vol, false);     //set without event so the vol3_1 listener is not triggered
            });

            // Accent table with 24 rows, one per possible beat. Each row gets a disabled number
            // label, six accent changers and two disabled decorative changers.
            MyTableLayout tl = layout.findViewById(R.id.tableAccVol);
            tl.init(6, 8);
            // 6 * 24 = 144 slots, holding the six accent changers of each of the 24 rows.
            VolChanger[] accVolChanger = new VolChanger[6 * 24];
            for (int i = 0; i < 24; i++) {
                VolChanger vc = new VolChanger(tl.getContext(), null);
                vc.init("", R.drawable.volchanger_overlay_lines, String.valueOf(i + 1), imageProvider);
                vc.setBackgroundResource(R.color.transparent);
                vc.setEnabled(false);
                tl.addViewElement(vc, 0);
                // For row i = 2 the indices are 12 to 17. j % 6 selects addViewElement's second
                // argument: 1, 2, 3, 4, 2, 3.
                for (int j = 6 * i; j < 6 * i + 6; j++) {
                    VolChanger vcAcc = new VolChanger(tl.getContext(), null);
                    accVolChanger[j] = vcAcc;
                    switch (j % 6) {
                        case 0: tl.addViewElement(vcAcc, 1); break;
                        case 1: tl.addViewElement(vcAcc, 2); break;
                        case 2: tl.addViewElement(vcAcc, 3); break;
                        case 3: tl.addViewElement(vcAcc, 4); break;
                        case 4: tl.addViewElement(vcAcc, 2); break;
                        case 5: tl.addViewElement(vcAcc, 3); break;
                    }
                }
                vc = new VolChanger(tl.getContext(), null);
                vc.init("", R.drawable.volchanger_overlay_lines, null, imageProvider);
                vc.setBackgroundResource(R.color.transparent);
                vc.setEnabled(false);
                vc.setMargin(0, 0, -1, 0);
                tl.addViewElement(vc, 4);
                vc = new VolChanger(tl.getContext(), null);
                vc.init("", R.drawable.volchanger_overlay_lines_end, null, imageProvider);
                vc.setBackgroundResource(R.color.transparent);
                vc.setEnabled(false);
                vc.setMargin(-1, 0, 0, 0);
                tl.addViewElement(vc, 5);

                // Overlays are set after all six changers of the row exist. Slot k of row i always
                // reads accVols[6*i+k], and setBeatVolLayoutResults later receives the same
                // changers through accVolChanger.
                accVolChanger[6 * i + 0].initWithVol(elem.accVols[6 * i + 0], "", R.drawable.volchanger_overlay_acc4_1, null, imageProvider);
                accVolChanger[6 * i + 1].initWithVol(elem.accVols[6 * i + 1], "", R.drawable.volchanger_overlay_acc4_2, null, imageProvider);
                accVolChanger[6 * i + 2].initWithVol(elem.accVols[6 * i + 2], "", R.drawable.volchanger_overlay_acc3_2, null, imageProvider);
                accVolChanger[6 * i + 3].initWithVol(elem.accVols[6 * i + 3], "", R.drawable.volchanger_overlay_acc4_2, null, imageProvider);
                accVolChanger[6 * i + 4].initWithVol(elem.accVols[6 * i + 4], "", R.drawable.volchanger_overlay_acc3_3, null, imageProvider);
                accVolChanger[6 * i + 5].initWithVol(elem.accVols[6 * i + 5], "", R.drawable.volchanger_overlay_acc4_3, null, imageProvider);

                tl.finishRow();
            }
            // Initial state: rows up to beatsPerBar are shown in the Accents16 arrangement.
            refreshAccVolVisible(tl, elem.beatsPerBar, false);
            // Change events arrive while the wheel may still be rolling. The posted check
            // refreshes the table only once rolling has stopped, and keeps the current Accents3
            // choice.
            bpbWheel.addValueChangedListener(event -> {
                bpbWheel.post(() -> {
                    if (!bpbWheel.isRollingActive())
                        refreshAccVolVisible(tl, event.value, btBeat_Accents3.isSet());
                });
            });

            // The three tab toggles act as a radio group. Each listener clears the other two and
            // swaps which page is visible. The two accent tabs share one page and differ only in
            // the beat3 flag passed to refreshAccVolVisible.
            btBeat_Beat.addToggledEventListener(event -> {
                btBeat_Accents16.set(false);
                btBeat_Accents3.set(false);
                layout.findViewById(R.id.layoutBeat_Beat).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.layoutBeat_Accents).setVisibility(View.GONE);
            });
            btBeat_Accents16.addToggledEventListener(event -> {
                btBeat_Beat.set(false);
                btBeat_Accents3.set(false);
                layout.findViewById(R.id.layoutBeat_Beat).setVisibility(View.GONE);
                layout.findViewById(R.id.layoutBeat_Accents).setVisibility(View.VISIBLE);
                refreshAccVolVisible(tl, bpbWheel.getValue(), false);
            });
            btBeat_Accents3.addToggledEventListener(event -> {
                btBeat_Beat.set(false);
                btBeat_Accents16.set(false);
                layout.findViewById(R.id.layoutBeat_Beat).setVisibility(View.GONE);
                layout.findViewById(R.id.layoutBeat_Accents).setVisibility(View.VISIBLE);
                refreshAccVolVisible(tl, bpbWheel.getValue(), true);
            });

            StandardButton btBeat_AccentsClear = (StandardButton)layout.findViewById(R.id.btBeat_AccentsClear);
            btBeat_AccentsClear.setTextColor(getResources().getColor(R.color.toggleButtonUnSelectedText));
            btBeat_AccentsClear.setMargin(0, 0, 0, 0);
            // A label longer than 6 characters gets the tiny text size and no padding.
            if (btBeat_AccentsClear.getText().length() > 6) {
                btBeat_AccentsClear.setTextSize(UIHelper.TextSizeEnum.Tiny);
                btBeat_AccentsClear.setPadding(0, 0, 0, 0);
            }

            // Clear sets both first-beat controls, vol4 and vol3_1, to the activity's default
            // first-beat volume, and every other beat and accent volume to 0, firing events.
            btBeat_AccentsClear.setOnClickListener(v -> {
                ((VolChanger)layout.findViewById(R.id.vol4)).setVolume(metronomiconActivity.getDefaultVolumeForFirstBeatOnClear(), true);
                ((VolChanger)layout.findViewById(R.id.vol16_2)).setVolume(0, true);
                ((VolChanger)layout.findViewById(R.id.vol8)).setVolume(0, true);
                ((VolChanger)layout.findViewById(R.id.vol16_4)).setVolume(0, true);
                ((VolChanger)layout.findViewById(R.id.vol3_1)).setVolume(metronomiconActivity.getDefaultVolumeForFirstBeatOnClear(), true);
                ((VolChanger)layout.findViewById(R.id.vol3_2)).setVolume(0, true);
                ((VolChanger)layout.findViewById(R.id.vol3_3)).setVolume(0, true);
                ((VolChanger)layout.findViewById(R.id.vol5)).setVolume(0, true);
                ((VolChanger)layout.findViewById(R.id.vol7)).setVolume(0, true);

                for (VolChanger vc : accVolChanger) {
                    vc.setVolume(0, true);
                }
            });

            // Sizes depend on orientation. In portrait with screenFactor 1.0, the tab and wheel
            // rows get (int)(2 * 30) = 60 and the pages 380. fontSize is passed as a layout weight
            // for bpbWheel, not as a text size.
            int fontSize;
            float factor;
            if (MetronomiconActivity.landscape) {
                factor = 1.3f;
                fontSize = 5;
            } else {
                factor = 2f;
                fontSize = 10;
            }

            View v = layout.findViewById(R.id.llTabButtons);
            UIHelper.setViewHeightWidthWeight(v,(int)(MetronomiconActivity.screenFactor * (factor * 30)), UIHelper.NO_CHANGE, 1);

            v = layout.findViewById(R.id.llBeatsPerBarWheel);
            UIHelper.setViewHeightWidthWeight(v,(int)(MetronomiconActivity.screenFactor * (factor * 30)), UIHelper.NO_CHANGE, 1);

            v = layout.findViewById(R.id.layoutBeat_Beat);
            UIHelper.setViewHeightWidthWeight(v, (int)(MetronomiconActivity.screenFactor * (factor * 190)), UIHelper.NO_CHANGE, 1);

            v = layout.findViewById(R.id.layoutBeat_Accents);
            UIHelper.setViewHeightWidthWeight(v, (int)(MetronomiconActivity.screenFactor * (factor * 190)), UIHelper.NO_CHANGE, 1);
            UIHelper.setViewHeightWidthWeight(layout.findViewById(R.id.btBeat_Beat), UIHelper.NO_CHANGE, UIHelper.NO_CHANGE, 2);
            UIHelper.setViewHeightWidthWeight(layout.findViewById(R.id.btBeat_Accents16), UIHelper.NO_CHANGE, UIHelper.NO_CHANGE, 2);
            UIHelper.setViewHeightWidthWeight(layout.findViewById(R.id.btBeat_Accents3), UIHelper.NO_CHANGE, UIHelper.NO_CHANGE, 2);
            UIHelper.setViewHeightWidthWeight(layout.findViewById(R.id.btBeat_AccentsClear), UIHelper.NO_CHANGE, UIHelper.NO_CHANGE, 2);

            UIHelper.setViewHeightWidthWeight(layout.findViewById(R.id.bpbWheel), UIHelper.NO_CHANGE, UIHelper.NO_CHANGE, fontSize);
            UIHelper.setViewHeightWidthWeight(layout.findViewById(R.id.tvBeatsPerBar), UIHelper.NO_CHANGE, UIHelper.NO_CHANGE, 6);

            UIHelper.ShowOkDialog(0, layout, metronomiconActivity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // All values are written here, on the second dialog's OK: volumes from the
                    // layout and the accent changers first, then the name and bars from the first
                    // dialog.
                    elem.setBeatVolLayoutResults(layout, accVolChanger);
                    elem.setName(et.getText().toString());
                    elem.setBars(barWheel.getValue());
                    // BPM and BPM change are stored only when their wheel differs from its initial
                    // value, so a field the user did not touch keeps its stored form.
                    if (bpmOld != bpmWheel.getValue())
                        elem.setBpmToArrBpm(arrangement.getBpm(), bpmWheel.getValue());
                    if (bpmChangeInWholeElementOld != bpmChangeWheel.getValue())
                        elem.setBpmChangeInWholeElementToArrBpm(arrangement.getBpm(), bpmChangeWheel.getValue());

                    elem.setSoundMap(soundMap.toArray(new String[]{}));    //populate sound map to arrangement for play
                    // The row is refreshed with the global BPM, the same value the other rows use.
                    entry.refreshContent(globalBpmWheel.getValue());

                    // Only a map chosen with the cycle button is remembered for the next new beat.
                    if (l_changed[0])
                        lastSelectedBeatSoundMap = soundMapEnums.get(l_index[0]);

                    // handler runs after elem is fully updated, so the add handlers insert a
                    // finished element.
                    if (handler != null)
                        handler.run();
                }
            });
        };
        // Continue on the first dialog saves nothing; it only opens the second dialog.
        UIHelper.ShowOkDialog(0, l, R.string.dialogButtonContinue, metronomiconActivity, dialogButtonClickListener);
    }

    /**
     * Shows the first bpb rows and hides the rest. In each shown row, beat3 decides which children
     * are visible: 3, 5 and 7 for Accents3, otherwise 2, 4 and 6. Child 1's overlay is swapped to
     * match. Example: bpb 4 shows rows 0 to 3 and makes rows 4 to 23 invisible.
     */
    private void refreshAccVolVisible(MyTableLayout tl, int bpb, boolean beat3) {
        for (int i = 0; i < bpb; i++) {
            TableRow tr = ((TableRow) tl.getChildAt(i));

            tr.setVisibility(View.VISIBLE);
            if (beat3) {
                tr.getChildAt(2).setVisibility(View.GONE);
                tr.getChildAt(4).setVisibility(View.GONE);
                tr.getChildAt(6).setVisibility(View.GONE);
                tr.getChildAt(3).setVisibility(View.VISIBLE);
                tr.getChildAt(5).setVisibility(View.VISIBLE);
                tr.getChildAt(7).setVisibility(View.VISIBLE);
                ((VolChanger)tr.getChildAt(1)).setContentBitmap(R.drawable.volchanger_overlay_acc3_1);
            } else {
                tr.getChildAt(2).setVisibility(View.VISIBLE);
                tr.getChildAt(4).setVisibility(View.VISIBLE);
                tr.getChildAt(6).setVisibility(View.VISIBLE);
                tr.getChildAt(3).setVisibility(View.GONE);
                tr.getChildAt(5).setVisibility(View.GONE);
                tr.getChildAt(7).setVisibility(View.GONE);
                ((VolChanger)tr.getChildAt(1)).setContentBitmap(R.drawable.volchanger_overlay_acc4_1);
            }
        }
        // INVISIBLE, unlike GONE, keeps a hidden row's space, so the table height does not change
        // with beats per bar.
        for (int i = bpb; i < 24; i++)
            tl.getChildAt(i).setVisibility(View.INVISIBLE);
    }

    /**
     * Edits the repeat count of a repeat start. The wheel ranges from 0 to 999 and shows 0 as the
     * infinity sign through valueMap. On OK the runs are stored, the row is refreshed, and then
     * handler runs.
     */
    private void editRepStartElement(final ListEntryArrElement arrEntry, final Runnable handler) {
        final ArrElementRepStart elem = (ArrElementRepStart) arrEntry.getArrangementElement();

        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);

        //repeat runs count
        final HorizSlideWheel runsWheel = new HorizSlideWheel(context, null);
        HashMap<Integer, String> valueMap = new HashMap<>();
        valueMap.put(0, "∞");
        runsWheel.init(0, 999, elem.getRuns(), true, imageProvider, valueMap);
        UIHelper.AddWheelToDialog(l, runsWheel, R.string.dialog_arr_RepeatRuns);

        UIHelper.ShowOkDialog(0, l, metronomiconActivity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                elem.setRuns(runsWheel.getValue());
                arrEntry.refreshContent(globalBpmWheel.getValue());

                if (handler != null)
                    handler.run();
            }
        });
    }

    //endregion create or edit new list elements


    private String suggestNewBeatName(){
        // Returns the first of beatA to beatZ that no beat element of the arrangement uses,
        // compared case-sensitively. Example: with beatA and beatB present, c advances twice and
        // beatC is returned. If all 26 names are taken, c ends one past 'Z' and that character is
        // appended.
        char c = 'A';
        String name;
        boolean found = true;
        while (found && c <= 'Z') {
            found = false;
            name = "beat" + c;
            for (ArrElementBeat elem : arrangement.getBeatElements()) {
                if (name.equals(elem.getName())) {
                    found = true;
                    break;
                }
            }
            // c advances only when the name is taken, so the loop ends with c at the first free
            // letter.
            if (found)
                c++;
        }
        return "beat" + c;
    }

}
