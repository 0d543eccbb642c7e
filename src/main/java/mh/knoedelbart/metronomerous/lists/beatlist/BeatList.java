package mh.knoedelbart.metronomerous.lists.beatlist;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.lists.FolderData;
import mh.knoedelbart.metronomerous.lists.ListBase;
import mh.knoedelbart.metronomerous.lists.ListEntryBase;
import mh.knoedelbart.metronomerous.lists.ListEntryBaseLogic;
import mh.knoedelbart.metronomerous.lists.ListEntryFolder;
import mh.knoedelbart.metronomerous.lists.ListEntryFolderLogic;
import mh.knoedelbart.metronomerous.playback.BeatManager.BeatManagerSettingsV3;
import mh.knoedelbart.metronomerous.sound.SoundArranger;
import mh.knoedelbart.metronomerous.util.ImageProvider;
import mh.knoedelbart.metronomerous.util.UIHelper;

/**
 * The BeatList class extends ListBase to provide functionality for handling Beat entries with icons, text, menus.
 */
public class BeatList extends ListBase  {

	/**
	 * Instantiates a new beat list.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public BeatList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Plain ArrayList, so duplicates are kept and notification follows insertion order.
	 */
	private List<BeatSettingsChangedEventListener> beatSettingsChangedListener = new ArrayList<BeatSettingsChangedEventListener>();
	
	/**
	 * Adds a BeatSettingsChangedEvent listener.
	 *
	 * @param listener the listener
	 */
	public synchronized void addSettingsChangedEventListener(BeatSettingsChangedEventListener listener) {
		beatSettingsChangedListener.add(listener);		
	}
	
	/* (non-Javadoc)
	 * @see mh.knoedelbart.metronomerous.lists.ListBase#init(mh.knoedelbart.metronomerous.MetronomiconActivity, mh.knoedelbart.metronomerous.util.ImageProvider)
	 */
	public void init(MetronomiconActivity metronomiconActivity, ImageProvider imageProvider) {
		super.init(R.layout.listbase, metronomiconActivity, imageProvider);	

		btAdd.setBitmap(R.drawable.add, imageProvider);		
		btAdd.setBackgroundResource(R.color.buttonBackgroundLight);
		
		btAdd.setMarginLayoutAware(10, 10, 10, 10);
	}
	
	/* (non-Javadoc)
	 * @see mh.knoedelbart.metronomerous.lists.ListBase#createListEntryBase(mh.knoedelbart.metronomerous.lists.ListEntryBaseLogic)
	 */
	@Override
	protected ListEntryBase createListEntryBase(
			ListEntryBaseLogic listEntryLogic) {
		// Objects that are neither a Beat nor FolderData produce no entry (null).
		if (listEntryLogic.getObject() instanceof Beat) {
			return new ListEntryBeat(context, this, listEntryLogic, imageProvider);
		} else if (listEntryLogic.getObject() instanceof FolderData) {
			return new ListEntryFolder(context, this, (ListEntryFolderLogic)listEntryLogic, imageProvider);
		} else {
			return null;
		}
		
	}

	/* (non-Javadoc)
	 * @see mh.knoedelbart.metronomerous.lists.ListBase#onEntryAdd()
	 */
	@Override
	protected void onEntryAdd() {
		// add new entry
		LinearLayout lLayout = new LinearLayout(context);
		lLayout.setOrientation(LinearLayout.VERTICAL);
		
		TextView tvName = new TextView(context, null);
		tvName.setText(getResources().getString(R.string.dialogTextName));
		tvName.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
		lLayout.addView(tvName);
		UIHelper.setViewMarginLayoutAware(tvName, UIHelper.NO_CHANGE, UIHelper.NO_CHANGE, UIHelper.NO_CHANGE, 5);

		final EditText input = new EditText(context, null);
		BeatManagerSettingsV3 beatManagerSettings = metronomiconActivity.getBeatManagerSettings();
		// The default name combines the current bars and tempo. For example, 4 beats per bar at
		// 120 BPM gives "4", then the txtEntrynameBpb text, then "  120BPM".
		input.setText(beatManagerSettings.getBeatsPerBar() + getResources().getString(R.string.txtEntrynameBpb) +
				"  " + beatManagerSettings.getBpm() + "BPM");
		UIHelper.AddEditTextToDialog(lLayout, input);
		UIHelper.setViewMarginLayoutAware(input, UIHelper.NO_CHANGE, 0, UIHelper.NO_CHANGE, UIHelper.NO_CHANGE);     

		
		UIHelper.ShowOkDialog(R.string.captionSaveAsNewBeatList, lLayout, metronomiconActivity, true, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {				
				// This must run before the settings getters below, because the new entry takes the
				// settings as they are after the switch.
				metronomiconActivity.createAndSwitchToBeatSettingSoundMap();
				ListEntryBeat e = new ListEntryBeat(context, BeatList.this, input.getText().toString(),
						metronomiconActivity.getBeatManagerSettings(), metronomiconActivity.getSoundArrangerSettings(), imageProvider);
				addNewEntry(e);			
			}
		});		
		
	}	

	/* (non-Javadoc)
	 * @see mh.knoedelbart.metronomerous.lists.ListBase#onEntrySelect(mh.knoedelbart.metronomerous.lists.ListEntryBase)
	 */
	@Override
	public void onEntrySelect(ListEntryBase entry) {	
		// Tapping the selected entry again renames an editable beat. An editable folder does
		// nothing here. A non-editable entry is deselected.
		if (entry.equals(selectedEntry)) {
			// deselect
			if (selectedEntryIsEditable) {
				
				// if selected entry is editable an Entry of type ListEntryBeat, rename the beat
				if (entry instanceof ListEntryBeat) {
					final ListEntryBeat beatEntry = ((ListEntryBeat)entry);
					LinearLayout lLayout = new LinearLayout(context);
					lLayout.setOrientation(LinearLayout.VERTICAL);
					final EditText input = new EditText(context, null);
					input.setText(beatEntry.getName());
					UIHelper.AddEditTextToDialog(lLayout, input);
					UIHelper.ShowOkDialog(0, lLayout, metronomiconActivity, true, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {							
							// While the beat is in edit mode, ListEntryBeat keeps the new name as
							// pending. It reaches the Beat only when edit mode is turned off.
							beatEntry.setName(input.getText().toString());							
						}
					});  
				}  
					
				
			}
			else {
				
				deselect();
			}
		} else {
			select(false, entry);			
		}
						
		refreshMoveButtons();
	}
	
	/* (non-Javadoc)
	 * @see mh.knoedelbart.metronomerous.lists.ListBase#onEntryEdit(mh.knoedelbart.metronomerous.lists.ListEntryBase)
	 */
	@Override
	public void onEntryEdit(ListEntryBase entry) {						
		// This compares references, while onEntrySelect uses equals().
		if (selectedEntry != entry) { 
			// the select event refers to another entry, so first close the current one and select the new one
			if (selectedEntry != null) {
				selectedEntry.deselect();
			}
			
			select(false, entry);	
			
			
			// when selecting a new beat for editing, change the settings for soundArranger and beatManager
			if (entry instanceof ListEntryBeat) {
				// select() above has already fired the beat-settings event once for a beat. This
				// fires it a second time, after edit mode is on.
				selectedEntry.setEditEnabled(true);
				selectedEntryIsEditable = true;
				fireBeatSettingsChangedEvent();				
			} else if (entry instanceof ListEntryFolder) {
				// open rename dialog
				showFolderRenameDialog((ListEntryFolder) entry);				
			}				
			
			fireListSelectionChangedEvent(false, selectedEntry);						
		} else {
			// if the selected entry appears to be the one just edited, toggle its editability
			if (entry instanceof ListEntryBeat) {
				// Toggling off makes ListEntryBeat copy its temporary name and settings into the
				// Beat. Toggling on snapshots the Beat's current values.
				selectedEntryIsEditable = !selectedEntryIsEditable;
				selectedEntry.setEditEnabled(selectedEntryIsEditable);
			} else if (entry instanceof ListEntryFolder) {
				// open rename dialog
				showFolderRenameDialog((ListEntryFolder) entry);				
			}
		}
		
		fireListSelectionIsEditableChangedEvent();
		
		refreshMoveButtons();
	}
	
	/* (non-Javadoc)
	 * @see mh.knoedelbart.metronomerous.lists.ListBase#onEntryDelete(mh.knoedelbart.metronomerous.lists.ListEntryBase)
	 */
	@Override
	public void onEntryDelete(ListEntryBase entry) {
		// remove entry after showing a dialog		
		if (entry instanceof ListEntryBeat) {
			ListEntryBeat beatEntry = (ListEntryBeat)entry;				
			showEntryDeleteDialog(beatEntry, getResources().getString(R.string.dialogTextDelete) + " " + beatEntry.getName());
		} else if (entry instanceof ListEntryFolder) {
			// open delete dialog
			showFolderDeleteDialog((ListEntryFolder) entry);				
		}					
	}
	
	/**
	 * Updates the BeatManagerSettings of a Beat in case the beat is in editable state, by
	 * changing the BeatManagerSettings of the selected beat.
	 *
	 * @param settings the new beat manager settings
	 */
	public void updateBeatManagerSettings(BeatManagerSettingsV3 settings) {
		// Any settings change while a beat is selected switches that beat into edit mode first.
		// The new settings therefore land in the entry's temporary fields, not in the Beat itself.
		setSelectedEntryEditable();
		
		// if Beat Editing State is set, change Beat BeatManagerSettings
		if (selectedEntryIsEditable && !selectedEntryIsFolder()) {				
			((ListEntryBeat)selectedEntry).setBeatManagerSettings(settings);
		}
	}
	
	/**
	 * Updates the SoundArrangerSettings of a Beat in case the beat is in editable state, by
	 * changing the SoundArrangerSettings of the selected beat.
	 *
	 * @param soundArranger the SoundArranger whose settings replace those of the selected Beat
	 */	
	public void updateSoundArrangerSettings(SoundArranger soundArranger) {
		setSelectedEntryEditable();		

		// if Beat Editing State is set, change Beat SoundArrangerSettings
		if (selectedEntryIsEditable && !selectedEntryIsFolder()) {				
			// The sound map is switched before reading the settings, so the entry stores the
			// settings of the beat-specific map.
			soundArranger.createAndSwitchToBeatSettingSoundMap();
			((ListEntryBeat)selectedEntry).setSoundArrangerSettings(soundArranger.getSettings());
		}									
	}

	private void setSelectedEntryEditable() {
		// This is a no-op when nothing is selected, a folder is selected, or edit mode is already
		// on. Calling setEditEnabled(true) again would re-copy the beat's stored values into the
		// entry's temporary fields and drop pending edits.
		if (selectedEntry!= null && !selectedEntryIsFolder() && !selectedEntryIsEditable) { 
			selectedEntry.setEditEnabled(true);
			selectedEntryIsEditable = true;
			fireListSelectionIsEditableChangedEvent();
		}		
	}
		
	/* (non-Javadoc)
	 * @see mh.knoedelbart.metronomerous.lists.ListBase#select(boolean, mh.knoedelbart.metronomerous.lists.ListEntryBase)
	 */
	@Override
	public void select(boolean selectedEntryIsNewEntry, ListEntryBase selEntry) {
		// Selection listeners are told about every selection. Beat-settings listeners are told
		// only when the selection is not a folder.
		super.select(selectedEntryIsNewEntry, selEntry);
		fireListSelectionChangedEvent(false, selectedEntry);
		if (!selectedEntryIsFolder()) {
			fireBeatSettingsChangedEvent();		
		}
	}

	private void fireBeatSettingsChangedEvent() {
		// Listeners run synchronously on the calling thread, in the order they were added. A
		// listener added twice is called twice.
		BeatSettingsChangedEvent event = new BeatSettingsChangedEvent(this);
		for (BeatSettingsChangedEventListener listener : beatSettingsChangedListener) {
			listener.handleBeatSettingsChangedEvent(event);
		}
	}
	
	/**
	 * The BeatSettingsChangedEventListener provides the interface for informing about
	 * a change of the BeatSettings.
	 */
	public interface BeatSettingsChangedEventListener {
		
		/**
		 * Handle beat settings changed event.
		 *
		 * @param event the event
		 */
		public void handleBeatSettingsChangedEvent(BeatSettingsChangedEvent event);
	}
	
	
	/**
	 * The Class BeatSettingsChangedEvent used as container for the event itself.
	 */
	public class BeatSettingsChangedEvent extends EventObject {

		/** The Constant serialVersionUID. */
		private static final long serialVersionUID = 1L;

		/**
		 * Instantiates a new beat settings changed event.
		 *
		 * @param source the source
		 */
		public BeatSettingsChangedEvent(Object source) {
			super(source);			
		}
		
	}
	
}
