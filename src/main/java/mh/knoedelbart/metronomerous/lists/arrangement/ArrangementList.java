package mh.knoedelbart.metronomerous.lists.arrangement;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.lists.FolderData;
import mh.knoedelbart.metronomerous.lists.ListBase;
import mh.knoedelbart.metronomerous.lists.ListEntryBase;
import mh.knoedelbart.metronomerous.lists.ListEntryBaseLogic;
import mh.knoedelbart.metronomerous.lists.ListEntryFolder;
import mh.knoedelbart.metronomerous.lists.ListEntryFolderLogic;
import mh.knoedelbart.metronomerous.util.ImageProvider;
import mh.knoedelbart.metronomerous.util.ShareHelper;
import mh.knoedelbart.metronomerous.util.UIHelper;
import mh.knoedelbart.metronomerous.views.StandardButton;

import org.xmlpull.v1.XmlSerializer;

/**
 * The ArrangementList class extends ListBase to hold Arrangement entries. Selecting an
 * arrangement starts the arrangement mode (through the selection listeners), and the selected
 * arrangement shows the list's one ArrangementProgressView below its name.
 */
public class ArrangementList extends ListBase {

	/** The progress view, moved into whichever arrangement is selected. */
	private ArrangementProgressView arrangementProgressView;

	/**
	 * Instantiates a new arrangement list.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public ArrangementList(Context context, AttributeSet attrs) {
		super(context, attrs);
		arrangementProgressView = new ArrangementProgressView(context, null);
	}

	/**
	 * Inits the list and its progress view.
	 *
	 * @param metronomiconActivity the activity
	 * @param effectiveDelayVis the visual delay of the progress view in ms
	 * @param imageProvider the image provider
	 */
	public void init(MetronomiconActivity metronomiconActivity, int effectiveDelayVis, ImageProvider imageProvider) {
		super.init(R.layout.listbase, metronomiconActivity, imageProvider);

		btAdd.setBitmap(R.drawable.add, imageProvider);
		btAdd.setBackgroundResource(R.color.buttonBackgroundLight);

		btAdd.setMarginLayoutAware(10, 10, 10, 10);

		arrangementProgressView.init(metronomiconActivity, effectiveDelayVis);

		// While expanded and playing, the progress view reports its playing row. The list scrolls
		// the least amount needed to show it, as it does for the selected entry.
		arrangementProgressView.addNewPlayposRowEventListener(event -> post(() -> {
			if (selectedEntry == null) return;
			int offset = selectedEntry.getTop() + arrangementProgressView.getTop();
			scrollToShow(offset + event.relevantAreaTop, offset + event.relevantAreaBottom);
		}));
	}

	/**
	 * Gets the progress view. It exists from construction on, so this is never null.
	 *
	 * @return the arrangement progress view
	 */
	public ArrangementProgressView getArrangementProgressView() {
		return arrangementProgressView;
	}

	/**
	 * Re-binds the progress view to the selected arrangement after its elements have changed.
	 */
	public void refresh() {
		if (selectedEntry instanceof ListEntryArrangement) {
			arrangementProgressView.setArrangement(((ListEntryArrangement) selectedEntry).getArrangement());
		}
	}

	/**
	 * Gets all arrangements holding at least one beat, in list order, those in folders included.
	 *
	 * @return the arrangement entries
	 */
	public List<ListEntryArrangement> getArrangementsWithBeats() {
		List<ListEntryArrangement> arrangements = new ArrayList<ListEntryArrangement>();
		for (ListEntryBaseLogic entryLogic : listLogic.getEntries()) {
			if (entryLogic.getView() instanceof ListEntryArrangement
					&& ((ListEntryArrangement) entryLogic.getView()).getArrangement().containsAtLeastOneBeat()) {
				arrangements.add((ListEntryArrangement) entryLogic.getView());
			}
		}
		return arrangements;
	}

	/**
	 * Uploads the arrangement as XML to the share server after the user confirms, and shows the
	 * key it is stored under.
	 *
	 * @param arrangement the arrangement to share
	 */
	public void shareArrangement(final Arrangement arrangement) {
		LinearLayout lLayout = new LinearLayout(context);
		lLayout.setOrientation(LinearLayout.VERTICAL);
		UIHelper.AddTextViewToDialog(lLayout, R.string.dialog_arr_share_notes);

		UIHelper.ShowOkDialog(R.string.dialog_arr_share, lLayout, R.string.dialog_arr_shareThis, context, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					XmlSerializer xmlSerializer = Xml.newSerializer();
					StringWriter writer = new StringWriter();
					xmlSerializer.setOutput(writer);
					xmlSerializer.startDocument("UTF-8", true);
					arrangement.toXml(xmlSerializer);
					xmlSerializer.endDocument();
					String data = writer.toString();

					// upload as SettingsManager.BackupViaShare does: the key with ".xml" names the upload
					final String shareId = ShareHelper.generateKey(data);
					String POSTdata = String.format("id=%s&content=%s", URLEncoder.encode(shareId + ".xml", "UTF-8"), URLEncoder.encode(data, "UTF-8"));
					if (ShareHelper.share(ShareHelper.getBaseUrl() + "uploadSetting.php", POSTdata) != 0) {
						UIHelper.showMessageDialog(R.string.dialog_arr_shareUnknownError, context);
						return;
					}

					LinearLayout keyLayout = new LinearLayout(context);
					keyLayout.setOrientation(LinearLayout.VERTICAL);
					UIHelper.setDefaultPadding(keyLayout);
					UIHelper.AddTextViewToDialog(keyLayout, R.string.dialog_arr_shareSuccess);
					EditText keyView = new EditText(context);
					keyView.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
					keyLayout.addView(keyView);
					keyView.setText(shareId);

					StandardButton copyButton = new StandardButton(context);
					keyLayout.addView(copyButton);
					copyButton.setText(getResources().getString(R.string.dialog_arr_shareCopyToClipboard));
					copyButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							UIHelper.clipBoardWrapSetText(shareId, context);
							Toast.makeText(context, getResources().getString(R.string.dialog_arr_shareCopiedToClipboard), Toast.LENGTH_SHORT).show();
						}
					});

					UIHelper.ShowOkDialog(0, keyLayout, context, null);
				} catch (IOException e) {
					UIHelper.showMessageDialog(R.string.dialog_arr_shareNetworkError, context);
				} catch (InterruptedException | ExecutionException e) {
					UIHelper.showMessageDialog(R.string.dialog_arr_shareUnknownError, context);
				}
			}
		});
	}

	/* (non-Javadoc)
	 * @see mh.knoedelbart.metronomerous.lists.ListBase#createListEntryBase(mh.knoedelbart.metronomerous.lists.ListEntryBaseLogic)
	 */
	@Override
	protected ListEntryBase createListEntryBase(ListEntryBaseLogic listEntryLogic) {
		// Objects that are neither an Arrangement nor FolderData produce no entry (null).
		if (listEntryLogic.getObject() instanceof Arrangement) {
			return new ListEntryArrangement(context, this, listEntryLogic, imageProvider);
		} else if (listEntryLogic.getObject() instanceof FolderData) {
			return new ListEntryFolder(context, this, (ListEntryFolderLogic) listEntryLogic, imageProvider);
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
		UIHelper.AddEditTextToDialog(lLayout, input);
		UIHelper.setViewMarginLayoutAware(input, UIHelper.NO_CHANGE, 0, UIHelper.NO_CHANGE, UIHelper.NO_CHANGE);

		UIHelper.ShowOkDialog(R.string.captionSaveAsNewArr, lLayout, metronomiconActivity, true, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// A new arrangement starts empty, at the current tempo, using the beats' sound maps.
				ListEntryArrangement e = new ListEntryArrangement(context, ArrangementList.this, input.getText().toString(),
						metronomiconActivity.getBeatManagerSettings().getBpm(), true, imageProvider);
				addNewEntry(e);
			}
		});
	}

	/* (non-Javadoc)
	 * @see mh.knoedelbart.metronomerous.lists.ListBase#onEntrySelect(mh.knoedelbart.metronomerous.lists.ListEntryBase)
	 */
	@Override
	public void onEntrySelect(ListEntryBase entry) {
		// Tapping the selected entry again deselects it, which ends the arrangement mode.
		if (entry.equals(selectedEntry)) {
			deselect();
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
		// the edited entry is selected first, so an arrangement is edited in arrangement mode
		if (selectedEntry != entry) {
			select(false, entry);
		}

		if (entry instanceof ListEntryArrangement) {
			metronomiconActivity.getArrangementEditor().startArrangementEdit((ListEntryArrangement) entry);
		} else if (entry instanceof ListEntryFolder) {
			// open rename dialog
			showFolderRenameDialog((ListEntryFolder) entry);
		}

		refreshMoveButtons();
	}

	/* (non-Javadoc)
	 * @see mh.knoedelbart.metronomerous.lists.ListBase#onEntryDelete(mh.knoedelbart.metronomerous.lists.ListEntryBase)
	 */
	@Override
	public void onEntryDelete(ListEntryBase entry) {
		// remove entry after showing a dialog
		if (entry instanceof ListEntryArrangement) {
			ListEntryArrangement arrEntry = (ListEntryArrangement) entry;
			showEntryDeleteDialog(arrEntry, getResources().getString(R.string.dialogTextDelete) + " " + arrEntry.getName());
		} else if (entry instanceof ListEntryFolder) {
			// open delete dialog
			showFolderDeleteDialog((ListEntryFolder) entry);
		}
	}

	/* (non-Javadoc)
	 * @see mh.knoedelbart.metronomerous.lists.ListBase#select(boolean, mh.knoedelbart.metronomerous.lists.ListEntryBase)
	 */
	@Override
	public void select(boolean selectedEntryIsNewEntry, ListEntryBase entry) {
		// The progress view moves from the previously selected arrangement to the new one.
		UIHelper.removeViewFromItsParent(arrangementProgressView);
		super.select(selectedEntryIsNewEntry, entry);
		if (entry instanceof ListEntryArrangement) {
			((ListEntryArrangement) entry).select(arrangementProgressView);
			arrangementProgressView.setArrangement(((ListEntryArrangement) entry).getArrangement());
		} else {
			arrangementProgressView.setArrangement(null);
		}
	}

	/* (non-Javadoc)
	 * @see mh.knoedelbart.metronomerous.lists.ListBase#deselect()
	 */
	@Override
	public void deselect() {
		super.deselect();
		arrangementProgressView.setArrangement(null);
	}

	/* (non-Javadoc)
	 * @see mh.knoedelbart.metronomerous.lists.ListBase#recreateChildViews()
	 */
	@Override
	public void recreateChildViews() {
		UIHelper.removeViewFromItsParent(arrangementProgressView);
		super.recreateChildViews();
		// the reselected arrangement gets the progress view again
		if (listLogic.getSelectedEntry() != null && selectedEntry instanceof ListEntryArrangement) {
			((ListEntryArrangement) selectedEntry).select(arrangementProgressView);
			arrangementProgressView.setArrangement(((ListEntryArrangement) selectedEntry).getArrangement());
		}
	}
}
