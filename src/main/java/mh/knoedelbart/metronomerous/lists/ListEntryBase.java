/*
 * Draws one row of a list as a relative layout and forwards its clicks to the owning list. The
 * constructor links the row to its logic object, then builds a top-right button bar whose open
 * button swaps for close, delete and edit buttons. Delete and edit close the bar and hand the row
 * to the list. Selection, editing and deselection only change background and foreground colours,
 * and each subclass decides how the foreground colour is applied. On each draw the row indents
 * itself by the nesting depth its logic reports.
 */
package mh.knoedelbart.metronomerous.lists;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.util.ImageProvider;
import mh.knoedelbart.metronomerous.util.UIHelper;
import mh.knoedelbart.metronomerous.views.StandardButton;

/**
 * Base-List-Entry
 */


public abstract class ListEntryBase extends RelativeLayout {

    protected ImageProvider imageProvider;
    protected ListBase parentList;
    /**
     * Logic object for this row; the constructor registers this view on it, and onDraw reads its
     * folder depth.
     */
    protected ListEntryBaseLogic listEntryLogic;
    /**
     * True after setEditEnabled(true) until edit is turned off again; deselect uses it to leave
     * edit mode first.
     */
    protected boolean editable;

    protected LinearLayout buttonLayout;
    /**
     * Holds close, delete and edit only; the open button is kept out, so opening and closing can
     * show one group and hide the other.
     */
    protected final ArrayList<StandardButton> MenuButtons;
    protected StandardButton btMenuOpen;
    protected StandardButton btMenuClose;
    protected StandardButton btDelete;
    protected StandardButton btEdit;

    /**
     * Scaled by MetronomiconActivity.screenFactor before use, so with a factor of 2 each menu
     * button is 100 pixels wide.
     */
    protected static final int menuButtonWidth = 50; //in dp, not pixel!

    /**
     * Pixel margins applied in onDraw; unlike the button sizes they are not scaled by the screen
     * factor.
     */
    private static final int marginL = 1, marginR = 1, marginB = 2, marginT = 2;

    public ListEntryBaseLogic getLogic(){
        return listEntryLogic;
    };

    public ListEntryBase(Context context,
                         ListEntryBaseLogic logic,
                         ListBase list,
                         ImageProvider imgProvider) {
        super(context);

        imageProvider = imgProvider;
        parentList = list;
        listEntryLogic = logic;
        logic.setView(this);
        editable = false;

        // A tap anywhere on the row that no child button takes selects the row through the owning
        // list.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                parentList.onEntrySelect(ListEntryBase.this);
            }
        });

        this.buttonLayout = new LinearLayout(context);
        // The bar is added before its layout params are read, so the parent has already given it
        // RelativeLayout params and the cast below has something to cast.
        this.addView(buttonLayout);
        buttonLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        // align the button bar to the top right corner
        RelativeLayout.LayoutParams blp = (RelativeLayout.LayoutParams) buttonLayout.getLayoutParams();
        blp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        blp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonLayout.setLayoutParams(blp);

        //buttons
        MenuButtons = new ArrayList<>();

        // Each button is inserted at index 0, so each later button lands to the left; the final
        // order is edit, delete, close, open.
        btMenuOpen = new StandardButton(context, null);
        btMenuOpen.setImageCenterMode(StandardButton.CenterImageMode.Center);
        btMenuOpen.setBitmap(R.drawable.icon_menu_open_dark, imgProvider);
        btMenuOpen.setMargin(-5, 2, 5, 2);
        btMenuOpen.setImageBorder((int)(MetronomiconActivity.screenFactor * 5));
        btMenuOpen.setBackgroundResource(0);
        buttonLayout.addView(btMenuOpen, 0);
        UIHelper.setViewHeightWidthWeight(btMenuOpen, ViewGroup.LayoutParams.MATCH_PARENT, (int)(MetronomiconActivity.screenFactor * menuButtonWidth), UIHelper.NO_CHANGE);

        btMenuClose = new StandardButton(context, null);
        btMenuClose.setImageCenterMode(StandardButton.CenterImageMode.Center);
        btMenuClose.setBitmap(R.drawable.icon_menu_close_dark, imgProvider);
        btMenuClose.setMargin(-5, 2, 5, 2);
        btMenuClose.setImageBorder((int)(MetronomiconActivity.screenFactor * 5));
        btMenuClose.setBackgroundResource(0);
        buttonLayout.addView(btMenuClose, 0);
        MenuButtons.add(btMenuClose);
        UIHelper.setViewHeightWidthWeight(btMenuClose, ViewGroup.LayoutParams.MATCH_PARENT, (int)(MetronomiconActivity.screenFactor * menuButtonWidth), UIHelper.NO_CHANGE);


        // First closes the menu on every row so only one bar is open, then selects this row if it
        // is not already selected, then shows this row's menu.
        OnClickListener onBtOpenClose = new OnClickListener() {
            @Override
            public void onClick(View v) {
                parentList.closeButtonMenuOnAllItems();
                if (parentList.getSelectedEntry() != ListEntryBase.this)
                    parentList.onEntrySelect(ListEntryBase.this);
                openButtonMenu();
            }
        };
        btMenuOpen.setOnClickListener(onBtOpenClose);
        OnClickListener onBtCloseClose = new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeButtonMenu();
            }
        };
        btMenuClose.setOnClickListener(onBtCloseClose);


        btDelete = new StandardButton(context, null);
        btDelete.setImageCenterMode(StandardButton.CenterImageMode.Center);
        btDelete.setBitmap(R.drawable.icon_delete_dark, imgProvider);
        btDelete.setMargin(2, 2, 20, 2);
        btDelete.setImageBorder((int)(MetronomiconActivity.screenFactor * 10));
        btDelete.setBackgroundResource(0);
        btDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeButtonMenu();
                parentList.onEntryDelete(ListEntryBase.this);
            }
        });
        buttonLayout.addView(btDelete, 0);
        MenuButtons.add(btDelete);
        UIHelper.setViewHeightWidthWeight(btDelete, ViewGroup.LayoutParams.MATCH_PARENT, (int)(MetronomiconActivity.screenFactor * menuButtonWidth), UIHelper.NO_CHANGE);

        btEdit = new StandardButton(context, null);
        btEdit.setImageCenterMode(StandardButton.CenterImageMode.Center);
        btEdit.setBitmap(R.drawable.icon_edit_dark, imgProvider);
        btEdit.setMargin(2, 2, 20, 2);
        btEdit.setImageBorder((int)(MetronomiconActivity.screenFactor * 10));
        btEdit.setBackgroundResource(0);
        btEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeButtonMenu();
                parentList.onEntryEdit(ListEntryBase.this);
            }
        });
        buttonLayout.addView(btEdit, 0);
        MenuButtons.add(btEdit);
        UIHelper.setViewHeightWidthWeight(btEdit, ViewGroup.LayoutParams.MATCH_PARENT, (int)(MetronomiconActivity.screenFactor * menuButtonWidth), UIHelper.NO_CHANGE);

        // The bar starts collapsed, with only the open button showing.
        for (StandardButton button : MenuButtons) {
            button.setVisibility(GONE);
        }

        setDeselectedBackground();
    }

    /**
     * Gives the bar a solid background while open, shows close, delete and edit, and hides the
     * open button; closeButtonMenu reverses each of these steps.
     */
    protected void openButtonMenu(){
        buttonLayout.setBackgroundColor(getResources().getColor(R.color.listEntryButtonMenuBackground));
        for (StandardButton button : MenuButtons) {
            button.setVisibility(VISIBLE);
        }
        btMenuOpen.setVisibility(GONE);
    }
    public void closeButtonMenu() {
        buttonLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        for (StandardButton button : MenuButtons) {
            button.setVisibility(GONE);
        }
        btMenuOpen.setVisibility(VISIBLE);
    }


    @Override
    public void onDraw(Canvas canvas) {
        // The cast needs the row to sit inside a LinearLayout. At depth 2, for example, the left
        // margin is 1 + 2 * 20 = 41 pixels.
        LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) getLayoutParams();
        int folderDepthMargin = listEntryLogic.getFolderDetph() * 20;
        l.setMargins(marginL + folderDepthMargin, marginT, marginR, marginB);
        setLayoutParams(l);
        super.onDraw(canvas);
    }

    public abstract Object getObject();

    /**
     * Turning edit off returns to the selected colours, not the deselected ones, and editable
     * records the last value passed.
     */
    public void setEditEnabled(boolean enable) {
        if (enable) {
            setBackgroundResource(R.color.listEntryBackgroundEditable);
            setForegroundColor(R.color.listEntryForegroundEditable);
        } else{
            setBackgroundResource(R.color.listEntryBackgroundSelected);
            setForegroundColor(R.color.listEntryForegroundSelected);
        }
        editable = enable;
    }


    public void cancelEditEnabled() {
        setEditEnabled(false);
    }

    /**
     * Receives a colour resource id, which the subclass resolves itself.
     */
    protected abstract void setForegroundColor(int color);

    public void select() {
        setBackgroundResource(R.color.listEntryBackgroundSelected);
        setForegroundColor(R.color.listEntryForegroundSelected);
    }

    /**
     * Closes the button bar on every row in the list, leaves edit mode if it is active, then
     * restores the unselected colours.
     */
    public void deselect() {
        parentList.closeButtonMenuOnAllItems();
        if (editable)
            cancelEditEnabled();
        setDeselectedBackground();
        setForegroundColor(R.color.listEntryForeground);
    }

    /**
     * Called before another row is selected; here it does the same as deselect, but subclasses may
     * override it to do less.
     */
    public void deselectBeforeNewSelection() {
        deselect();
    }


    public void setDeselectedBackground(){
        setBackgroundResource(R.color.listEntryBackground);
    }
}
