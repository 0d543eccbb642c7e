package mh.knoedelbart.metronomerous.lists.beatlist;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.lists.ListBase;
import mh.knoedelbart.metronomerous.lists.ListEntryBase;
import mh.knoedelbart.metronomerous.lists.ListEntryBaseLogic;
import mh.knoedelbart.metronomerous.playback.BeatManager.BeatManagerSettingsV3;
import mh.knoedelbart.metronomerous.sound.settings.SoundArrangerSettingsV3;
import mh.knoedelbart.metronomerous.util.ImageProvider;
import mh.knoedelbart.metronomerous.util.UIHelper;
import mh.knoedelbart.metronomerous.views.StandardButton;

/**
 * The Class ListEntryBeat to allow Lists to hold Beats.
 */
public class ListEntryBeat extends ListEntryBase {

	
	/** The Beat. */
	private Beat beat;
	
	/** The TextView holding the name of the Beat. */
	private TextView tvName;
	
	/** The btRevert button to revert to a not-in-Edit state. */
	StandardButton btRevert;	
	
	/** Temporary beatManagerSettings. */
	private BeatManagerSettingsV3 tempBeatManagerSettings;
	
	/** Temporary soundArrangerSettings. */
	private SoundArrangerSettingsV3 tempSoundArrangerSettings;
	
	/** Temporary Beat name. */
	private String tempName;
	
	/**
	 * Instantiates a new ListEntryBeat.
	 *
	 * @param context the context
	 * @param parentList the parent list
	 * @param listEntryBaseLogic the logic of the entry
	 * @param imageProvider the image provider
	 */
	public ListEntryBeat(final Context context, final ListBase parentList, ListEntryBaseLogic listEntryBaseLogic, ImageProvider imageProvider) {
		super(context, listEntryBaseLogic, parentList, imageProvider);
		
		// The logic object must be a Beat, otherwise this cast throws ClassCastException.
		beat = (Beat)listEntryBaseLogic.getObject();
		
		// add text
		tvName = new TextView(context);
		tvName.setText(beat.getName());
		tvName.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
		tvName.setTypeface(Typeface.DEFAULT_BOLD);
		tvName.setTextColor(getResources().getColor(R.color.listEntryForeground));
		tvName.setPadding(tvName.getPaddingLeft() + 10, tvName.getPaddingTop(),
				tvName.getPaddingRight(), tvName.getPaddingBottom());
		addView(tvName);
		RelativeLayout.LayoutParams tvLayoutParams = (RelativeLayout.LayoutParams) tvName.getLayoutParams();
		tvLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		tvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Margins are scaled by screenFactor. For example, a factor of 2 gives a 10 px left
		// margin.
		tvLayoutParams.setMargins((int)(MetronomiconActivity.screenFactor * 5), (int)(MetronomiconActivity.screenFactor * 0),
				(int)(MetronomiconActivity.screenFactor * 0), (int)(MetronomiconActivity.screenFactor * 0));
 		tvName.setLayoutParams(tvLayoutParams);
 		
 		// add new buttons especially for ListEntryBeat		
		btRevert = new StandardButton(context, null);
		btRevert.setImageCenterMode(StandardButton.CenterImageMode.Center);
		btRevert.setBitmap(R.drawable.icon_save_revert, imageProvider);
		btRevert.setMargin(2, 2, 20, 2);
		btRevert.setImageBorder((int)(MetronomiconActivity.screenFactor * 10));
		btRevert.setBackgroundResource(0);
		btRevert.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Reverting hides this button and deselects through the parent list. The entry's
				// deselect() then resets the label to the Beat's stored name.
				btRevert.setVisibility(View.GONE);
				parentList.deselect();
			}
		});
		// Index 0 places the revert button before the existing buttons.
		buttonLayout.addView(btRevert, 0);
		UIHelper.setViewHeightWidthWeight(btRevert, RelativeLayout.LayoutParams.MATCH_PARENT, (int)(MetronomiconActivity.screenFactor * menuButtonWidth), UIHelper.NO_CHANGE);
		// The button stays hidden until setEditEnabled(true) shows it.
		btRevert.setVisibility(View.GONE);
	}
	
	/**
	 * Instantiates a new list entry beat.
	 *
	 * @param context the context
	 * @param parentList the parent list
	 * @param name the name
	 * @param beatManagerSettings the beat manager settings
	 * @param soundArrangerSettings the sound arranger settings
	 * @param imageProvider the image provider
	 */
	public ListEntryBeat(final Context context, final ListBase parentList, String name,
			BeatManagerSettingsV3 beatManagerSettings, SoundArrangerSettingsV3 soundArrangerSettings, ImageProvider imageProvider) {
		this(context, parentList, new ListEntryBaseLogic(new Beat(name, beatManagerSettings, soundArrangerSettings)), imageProvider);		
	}
	
	@Override
	public Object getObject() {
		return beat;
	}

	/**
	 * Gets the Beat belonging to the entry.
	 *
	 * @return the beat object
	 */
	public Beat getBeat() {
		return beat;
	}
	
	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		// The name is read from the label, so during editing this returns the pending name, not
		// the Beat's stored name.
		return (String)tvName.getText();
	}
	
	/**
	 * Gets the beat manager settings.
	 *
	 * @return the beat manager settings
	 */
	public BeatManagerSettingsV3 getBeatManagerSettings() {	
		return beat.getBeatManagerSettings();
	}
	
	/**
	 * Gets the sound arranger settings.
	 *
	 * @return the sound arranger settings
	 */
	public SoundArrangerSettingsV3 getSoundArrangerSettings() {
		return beat.getSoundArrangerSettings();
	}

	/**
	 * Sets the name.
	 *
	 * @param newName the new name
	 */
	public void setName(String newName) {
		// While editing, the new name stays pending in tempName until edit mode ends. The label
		// shows the new name in both cases.
		if (editable) {
			tempName = newName;
		} else {
			beat.setName(newName);
		}
		tvName.setText(newName);
	}
	
	/**
	 * Sets the beat manager settings.
	 *
	 * @param beatManagerSettings the new beat manager settings
	 */
	public void setBeatManagerSettings(BeatManagerSettingsV3 beatManagerSettings) {
		if (editable) { 
			tempBeatManagerSettings = beatManagerSettings;
		} else {
			beat.setBeatManagerSettings(beatManagerSettings);
		}		
	}
	
	/**
	 * Sets the sound arranger settings.
	 *
	 * @param soundArrangerSettings the new sound arranger settings
	 */
	public void setSoundArrangerSettings(SoundArrangerSettingsV3 soundArrangerSettings) {
		if (editable) { 
			tempSoundArrangerSettings = soundArrangerSettings;
		}
		else {
			beat.setSoundArrangerSettings(soundArrangerSettings);
		}
	}
	
	@Override
	protected void setForegroundColor(final int color) {
		tvName.setTextColor(getResources().getColor(color));
	}
	
	@Override
	public void deselect() {
		super.deselect();
		// The label is restored from the Beat, so a rename that was never committed disappears
		// from view.
		tvName.setText(beat.getName());
		tvName.setTextColor(getResources().getColor(R.color.listEntryForeground));
		btEdit.setBitmap(R.drawable.icon_edit_dark, imageProvider);
		btRevert.setVisibility(View.GONE);
	}

	@Override
	public void setEditEnabled(boolean editEnabled) {
		super.setEditEnabled(editEnabled);
		if (editEnabled) {
			openButtonMenu();
			parentList.hideMoveButtons();
			btMenuClose.setVisibility(View.GONE);
			btDelete.setVisibility(View.GONE);
			btRevert.setVisibility(View.VISIBLE);
			buttonLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			btEdit.setBitmap(R.drawable.icon_save, imageProvider);	
			
			// Snapshot the Beat's values so that saving with no changes writes the same values
			// back. Calling this again mid-edit discards any pending changes.
			tempBeatManagerSettings = beat.getBeatManagerSettings();
			tempSoundArrangerSettings = beat.getSoundArrangerSettings();
			tempName = beat.getName();
			
		} else {
			closeButtonMenu();
			btRevert.setVisibility(View.GONE);
			btEdit.setBitmap(R.drawable.icon_edit_dark, imageProvider);
			
			// This is the commit point for edits. The temporary fields start as null, so turning
			// edit mode off without an earlier setEditEnabled(true) writes nulls into the Beat.
			beat.setBeatManagerSettings(tempBeatManagerSettings);
			beat.setSoundArrangerSettings(tempSoundArrangerSettings);
			beat.setName(tempName);
		}		
	}
	
	@Override
	public void cancelEditEnabled() {
		// Only the edit icon is reset. The temporary values and the Beat are left unchanged.
		btEdit.setBitmap(R.drawable.icon_edit_dark, imageProvider);
	}
}
