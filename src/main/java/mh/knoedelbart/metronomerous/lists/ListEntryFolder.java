/*
 * Shows a folder as a list row, with its icon and bold name at the top left above the base button
 * bar. The expanded flag lives in the FolderData reached through the folder logic, and the icon
 * follows it. Selecting expands the folder and shows a light open icon, and deselecting collapses
 * it. Deselecting before another selection keeps the expanded state and shows the dark open or
 * closed icon. Foreground colour changes apply only to the name label.
 */
package mh.knoedelbart.metronomerous.lists;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.util.ImageProvider;
import mh.knoedelbart.metronomerous.util.UIHelper;
import mh.knoedelbart.metronomerous.views.StandardButton;

/**
 * List-Entry for Folders
 */


public class ListEntryFolder extends ListEntryBase {

    private StandardButton folderImage;
    private TextView tvName;
    private LinearLayout llContent;

    public FolderData getFolder(){
        return ((ListEntryFolderLogic)listEntryLogic).getFolder();
    }
    public String getName(){
        return (String)tvName.getText();
    }
    public boolean isExpanded(){
        return ((ListEntryFolderLogic)listEntryLogic).isExpanded();
    }
    @Override
    public Object getObject(){
        return getFolder();
    }

    public ListEntryFolder(Context context,
                           ListBase list,
                           ListEntryFolderLogic logic,
                           ImageProvider imgProvider) {

        // The base constructor has already built the button bar and registered this row with the
        // logic before the content is added.
        super(context,  logic, list, imgProvider);

        this.llContent = new LinearLayout(context);
        this.addView(llContent);
        // align the content to the top left corner
        RelativeLayout.LayoutParams lllp = (RelativeLayout.LayoutParams) llContent.getLayoutParams();
        lllp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lllp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lllp.setMargins(5, 0, 0, 0);
        llContent.setLayoutParams(lllp);

        this.tvName = new TextView(context);
        tvName.setText(logic.getFolder().getName());
        tvName.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
        tvName.setTypeface(Typeface.DEFAULT_BOLD);
        this.tvName.setTextColor(getResources().getColor(R.color.listFolderEntryForeground));
        this.llContent.addView(tvName, 0);
        UIHelper.setViewHeightWidthWeight(tvName, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, UIHelper.NO_CHANGE);
        UIHelper.setViewLayoutGravity(tvName, Gravity.CENTER_VERTICAL);

        folderImage = new StandardButton(context, null);
        folderImage.setImageCenterMode(StandardButton.CenterImageMode.FitWidth);
        // Starts with the closed icon and swaps to the open one if the folder was stored as
        // expanded.
        folderImage.setBitmap(R.drawable.folder_dark, imgProvider, (int)(MetronomiconActivity.screenFactor * 2));
        if (logic.isExpanded())
            folderImage.setBitmap(R.drawable.folder_dark_open, imgProvider);
        folderImage.setBackgroundResource(0);
        // A tap on the icon is passed to the row's own click listener, so it selects the folder
        // just like a tap on the row.
        folderImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performClick();
            }
        });
        // Inserted at index 0, so the icon sits to the left of the name.
        this.llContent.addView(folderImage, 0);
        UIHelper.setViewHeightWidthWeight(folderImage, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, UIHelper.NO_CHANGE);
        UIHelper.setViewLayoutGravity(folderImage, Gravity.CENTER_VERTICAL);
    }

    /**
     * Updates the stored folder data and the label together so the two stay in step.
     */
    public void setName(String name){
        getFolder().setName(name);
        tvName.setText(name);
    }
    @Override
    protected void setForegroundColor(int color) {
        this.tvName.setTextColor(getResources().getColor(color));
    }

    /**
     * Replaces the base selection completely: it expands the folder and uses the folder colours.
     */
    public void select(){
        ((ListEntryFolderLogic)listEntryLogic).setExpanded(true);
        folderImage.setBitmap(R.drawable.folder_light_open, imageProvider);
        setBackgroundResource(R.color.listFolderEntryBackgroundSelected);
        setForegroundColor(R.color.listFolderEntryForegroundSelected);
    }

    /**
     * Clears the expanded flag first, so the call below sees a collapsed folder and keeps the
     * closed icon. Unlike the base deselect, it closes only this row's menu and does not check
     * edit mode.
     */
    public void deselect(){
        ((ListEntryFolderLogic)listEntryLogic).setExpanded(false);
        this.folderImage.setBitmap(R.drawable.folder_dark, imageProvider);
        deselectBeforeNewSelection();
    }

    @Override
    public void deselectBeforeNewSelection() {
        closeButtonMenu();
        setDeselectedBackground();
        this.folderImage.setBitmap(R.drawable.folder_dark, imageProvider);
        if (((ListEntryFolderLogic)listEntryLogic).isExpanded())
            this.folderImage.setBitmap(R.drawable.folder_dark_open, imageProvider);
        setForegroundColor(R.color.listFolderEntryForeground);
    }

    @Override
    public void setDeselectedBackground(){
        setBackgroundResource(R.color.listFolderEntryBackground);
    }
}
