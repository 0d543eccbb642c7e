package mh.knoedelbart.metronomerous.lists.arrangement;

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
import mh.knoedelbart.metronomerous.util.ImageProvider;
import mh.knoedelbart.metronomerous.util.UIHelper;
import mh.knoedelbart.metronomerous.views.StandardButton;

/** represents an arrangement on the arrangement screen */
@SuppressWarnings("deprecation")
public class ListEntryArrangement extends ListEntryBase {

	/** the arrangement represented by this view */
	private Arrangement arrangement;

	/** the name text view */
	private TextView tvName;


	/**
	 * The entry's object must be an Arrangement. The share button is created hidden and placed in
	 * the base class's button bar.
	 */
	public ListEntryArrangement(final Context context, 
								final ListBase parentList, 
								final ListEntryBaseLogic entry, 
								final ImageProvider imageProvider) {

		super(context, entry, parentList, imageProvider);
		this.arrangement = (Arrangement) entry.getObject();

		
		// add textview
		tvName = new TextView(context);
		// The id lets select() place the progress view BELOW the name.
		tvName.setId(R.id.VIEW_LISTENTRY_CONTENT_ID);
		tvName.setText(this.arrangement.getName());
		tvName.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
		tvName.setTypeface(Typeface.DEFAULT_BOLD);
		tvName.setTextColor(getResources().getColor(R.color.listEntryForeground));
		// The extra 10 is in raw pixels and does not scale with screenFactor, unlike the margins.
		tvName.setPadding(tvName.getPaddingLeft()+10, tvName.getPaddingTop(), tvName.getPaddingRight(), tvName.getPaddingBottom());
		addView(tvName);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)tvName.getLayoutParams();
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Only the left margin is non-zero, because the others are multiplied by 0. For example, a
		// screenFactor of 2 gives 10 px on the left.
		layoutParams.setMargins((int)((5) * MetronomiconActivity.screenFactor), 
								(int)((0) * 10 * MetronomiconActivity.screenFactor),
								(int)((0) * 10 * MetronomiconActivity.screenFactor),
								(int)((0) * 10 * MetronomiconActivity.screenFactor));
		tvName.setLayoutParams(layoutParams);
		// add share button
		StandardButton buttonShare = new 
				StandardButton(context, null);
		buttonShare.setImageCenterMode(StandardButton.CenterImageMode.Center);
		buttonShare.setBitmap(R.drawable.share_dark, imageProvider);
		buttonShare.setMargin(2, 2, 20, 2);
		buttonShare.setImageBorder((int)(10 * MetronomiconActivity.screenFactor));
		buttonShare.setBackgroundResource(0);
		buttonShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu is closed before sharing. The cast assumes the parent list is an
				// ArrangementList.
				closeButtonMenu();
				((ArrangementList) parentList).shareArrangement(
						ListEntryArrangement.this.arrangement);
			}
		});
		// Position 0 puts the share button ahead of buttons already in the layout.
		buttonLayout.addView(buttonShare, 0); //add to buttonLayout at position 0
		MenuButtons.add(buttonShare); // keep track of the buttons added to the menu bar
        UIHelper.setViewHeightWidthWeight(buttonShare, RelativeLayout.LayoutParams.FILL_PARENT, 
        		(int)(menuButtonWidth * MetronomiconActivity.screenFactor), UIHelper.NO_CHANGE);
        
        // The button starts GONE and takes no space until it is shown.
        buttonShare.setVisibility(View.GONE);

	}

	public ListEntryArrangement(final Context context, 
								final ListBase parentList, 
								final String arrangementName,
								final int arrangementBars,
								boolean arrangementRepeat,
								final ImageProvider imageProvider) {

		// This creates a new Arrangement and wraps it, so the entry does not share an existing
		// one.
		this(context, parentList, new ListEntryBaseLogic(new Arrangement(arrangementName, 
													arrangementBars, arrangementRepeat)), imageProvider);
	}

	/** gets the arrangement represented by this view */
	@Override
	public Object getObject() {
		return this.arrangement;
	}

	/** gets the arrangement represented by this view */
	public Arrangement getArrangement() {
		return this.arrangement;
	}


	/** gets this arrangement's name */
	public String getName() {
		return (String)tvName.getText();
	}

	/** sets this arrangement's name (in view and object) */
	public void setName(final String newName) {
		tvName.setText(newName);
		// The view text and the arrangement's name are updated together so that deselect(), which
		// reloads the name, shows the same value.
		arrangement.setName(newName);
	}
	
	/** sets the color of this view's name text 
	 * @param colorId the id of the color
	 */
	@Override
	protected void setForegroundColor(final int colorId) {
		tvName.setTextColor(getResources().getColor(colorId));
	}
	
	/** opens the button menu and brings the progress view to front. */
	@Override
	protected void openButtonMenu() {
		super.openButtonMenu();
		
		//move the progress view to front, so it won't be behind other views
		for (int i = getChildCount()-1; i >= 0; --i) {
			if (getChildAt(i) instanceof ArrangementProgressView) {
				getChildAt(i).bringToFront();
				return;
			}
		}
	}

	/** selects this view. Pass in the playProgressView in here,
	 * as it only has to be rendered into the actual arrangement screen
	 * if this view actually gets selected. */
	public void select(final ArrangementProgressView playProgressView) {
		
		// playProgressView is added as a child here, so it must not already have a parent;
		// Android's addView throws if it does.
		super.select();
		
		//set playProgressView to preview mode
		playProgressView.setPreviewMode(true);
		
		// add playProgressView below name and adjust layout parameters
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)tvName.getLayoutParams();
		// Passing 0 removes CENTER_VERTICAL, which would otherwise conflict with ALIGN_PARENT_TOP;
		// deselect() reverses both rules.
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.setMargins((int)((5) * MetronomiconActivity.screenFactor), 
								(int)((5) * MetronomiconActivity.screenFactor),
								(int)((0) * MetronomiconActivity.screenFactor),
								(int)((0) * MetronomiconActivity.screenFactor));
		tvName.setLayoutParams(layoutParams);

		addView(playProgressView);
		layoutParams = (RelativeLayout.LayoutParams)playProgressView.getLayoutParams();
		layoutParams.addRule(RelativeLayout.BELOW, tvName.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.setMargins((int)((5) * MetronomiconActivity.screenFactor), 
								(int)((10) * MetronomiconActivity.screenFactor),
								(int)((0) * MetronomiconActivity.screenFactor),
								(int)((0) * MetronomiconActivity.screenFactor));
		playProgressView.setLayoutParams(layoutParams);
		
		// re-add the button layout as the last child
		removeView(buttonLayout);
		addView(buttonLayout);
	}

	/** deselects this view. */
	@Override
	public void deselect() {
		
		super.deselect();
		
		//remove playProgressView from layout and set into preview mode
		for (int i = getChildCount()-1; i >= 0; --i) { //remove the last child that is an ArrangementProgressView
			if (getChildAt(i) instanceof ArrangementProgressView) {
				((ArrangementProgressView)getChildAt(i)).setPreviewMode(true);
				removeViewAt(i);
				break;
			}
		}
		
		// This resets the text to the stored name, discarding any other text shown in the view.
		tvName.setText(arrangement.getName());

		tvName.setTextColor(getResources().getColor(R.color.listEntryForeground));
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)tvName.getLayoutParams();
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.setMargins((int)((5) * MetronomiconActivity.screenFactor), 
								(int)((0) * MetronomiconActivity.screenFactor),
								(int)((0) * MetronomiconActivity.screenFactor),
								(int)((0) * MetronomiconActivity.screenFactor));
		tvName.setLayoutParams(layoutParams);
		
	}
}
