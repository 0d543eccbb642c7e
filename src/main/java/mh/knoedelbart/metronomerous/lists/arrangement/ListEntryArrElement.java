/*
 * Builds the list row for one arrangement element, and the element's type picks the layout. Beat
 * elements get a bold main line with a smaller second line stacked under it. Other elements get a
 * horizontal strip with a repeat-start or repeat-end icon before the element's text. The text
 * views are kept so refreshContent and setForegroundColor can update them without rebuilding the
 * row.
 */
package mh.knoedelbart.metronomerous.lists.arrangement;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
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

/** represents the content of an element of an arrangement. */
public class ListEntryArrElement extends ListEntryBase {

	/** the arrangement element represented by this view */
	private ArrangementElement arrElement;

	/** the main text view */
	private TextView tvMainContent;
	/** the sub text view (only used for beat elements) */
	private TextView tvSubContent;


	/**
	 * index is used only for the beat's sub content text; non-beat elements ignore it here and in
	 * refreshContent.
	 */
	public ListEntryArrElement(final Context context, 
							   final ListBase parentList,
							   final ListEntryBaseLogic item,
							   final ImageProvider imageProvider,
							   final int index) {

		super(context, item, parentList, imageProvider);
		// The item must hold an ArrangementElement or this cast throws ClassCastException; no
		// member here replaces the element afterwards.
		arrElement = (ArrangementElement) item.getObject();
		
		//Für Takt Elemente
		if (arrElement.getType() == Arrangement.ArrElementType.Beat) {
			ArrElementBeat beat = (ArrElementBeat) arrElement;
			final String mainContent;
			mainContent = beat.getMainContentString(false, getResources());
			final String subContent; 
			subContent = beat.getSubContentString(getResources(), index);

			// add main textview
			tvMainContent = new TextView(context);
			// The id lets the sub text view anchor itself BELOW this one.
			tvMainContent.setId(R.id.VIEW_LISTENTRY_CONTENT_ID);
			tvMainContent.setText(mainContent);
			tvMainContent.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
			tvMainContent.setTypeface(Typeface.DEFAULT_BOLD);
			tvMainContent.setTextColor(getResources().getColor(R.color.listEntryForeground));
			addView(tvMainContent);
			// Layout params exist only once the view has a parent, so addView must come before
			// getLayoutParams; the cast relies on the row handing out RelativeLayout params.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)tvMainContent.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// The left inset scales with screenFactor, e.g. 20 × 1.5 gives 30 pixels, and the int
			// cast drops any fraction.
			layoutParams.setMargins((int)(20 * MetronomiconActivity.screenFactor), 0, 0, 0);
			tvMainContent.setLayoutParams(layoutParams);

			//add subcontent
			tvSubContent = new TextView(context);
			tvSubContent.setText(subContent);
			tvSubContent.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Tiny));
			tvSubContent.setTextColor(getResources().getColor(R.color.listEntryForeground));
			addView(tvSubContent);
			layoutParams = (RelativeLayout.LayoutParams)tvSubContent.getLayoutParams();
			// Placed under the main line and stretched between both parent edges, so its width is
			// bounded by the row.
			layoutParams.addRule(RelativeLayout.BELOW, tvMainContent.getId());
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.setMargins((int)(20 * MetronomiconActivity.screenFactor), 0, 0, 0);
			tvSubContent.setLayoutParams(layoutParams);
		}
		//Für Beginn/Ende der Wiederholung
		else {
			// Non-beat elements get no sub text view, which leaves tvSubContent null; only code
			// behind the Beat check may use it.
			LinearLayout layout = new LinearLayout(context);
			addView(layout);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)layout.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.setMargins((int)(20 * MetronomiconActivity.screenFactor), 0, 0, 0);
			layout.setLayoutParams(layoutParams);

			tvMainContent = new TextView(context);
			tvMainContent.setText(arrElement.getMainContentString(false, getResources()));
			tvMainContent.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
			tvMainContent.setTextColor(getResources().getColor(R.color.listFolderEntryForeground));
			// Inserting at index 0 here and again for the icon below puts the icon left of the
			// text.
			layout.addView(tvMainContent, 0);
			UIHelper.setViewHeightWidthWeight(tvMainContent, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, UIHelper.NO_CHANGE);
			UIHelper.setViewLayoutGravity(tvMainContent, Gravity.CENTER_VERTICAL);

			StandardButton icon = new StandardButton(context, null);
			icon.setImageCenterMode(StandardButton.CenterImageMode.FitHeightLeft);
			// The repeat start icon is the default; only RepeatEnd switches it, so any other
			// non-beat type also shows the start icon.
			int mIcon = R.drawable.repeat_start_black;
			if (arrElement.getType() == Arrangement.ArrElementType.RepeatEnd) {
				mIcon = R.drawable.repeat_end_black;
			}
			icon.setBitmap(mIcon, imageProvider, (int)(3 * MetronomiconActivity.screenFactor));
			icon.setBackgroundResource(0);
			layout.addView(icon, 0);
			UIHelper.setViewHeightWidthWeight(icon, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, UIHelper.NO_CHANGE);
		}
	}


	/** gets the arrangement element represented by this view */
	@Override
	public Object getObject() {
		return arrElement;
	}
	/** gets the arrangement element represented by this view */
	public ArrangementElement getArrangementElement() {
		return arrElement;
	}

	/**
	 * Unlike the row labels, which pass false, this asks the element for its text with the flag
	 * set to true.
	 */
	public String getMainContentString() {
		return arrElement.getMainContentString(true, getResources());
	}
	
	/** sets the color of this view's main text
	 * @param colorId the id of the color
	 */
	@Override
	protected void setForegroundColor(int colorId) {
		// Only the main text is recolored; the beat sub text keeps the color set in the
		// constructor.
		tvMainContent.setTextColor(getResources().getColor(colorId));
	}

	/** Methode zum neuen setzen des Inhaltes der ListEntry Arrangementelement
	 * @param index die zugehörige Beats-Nummer
	 */
	public void refreshContent(int index) {
		// The type check mirrors the constructor, so tvSubContent is touched only when it was
		// created.
		if (arrElement.getType()==Arrangement.ArrElementType.Beat) {

			ArrElementBeat beat = (ArrElementBeat) arrElement;
			final String mainContent;
			mainContent = beat.getMainContentString(false, getResources());
			final String subContent; 
			subContent = beat.getSubContentString(getResources(), index);

			tvMainContent.setText(mainContent);
			tvSubContent.setText(subContent);
		}
		else {
			tvMainContent.setText(arrElement.getMainContentString(false, getResources()));
		}
	}
}
