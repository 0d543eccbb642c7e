/*
 * Keeps a folder's child logic objects in insertion order and copies their count into the folder
 * data on every change. Helper methods find the first, last and deepest last child and count all
 * descendants.
 */
package mh.knoedelbart.metronomerous.lists;

import java.util.ArrayList;
import java.util.List;

public class ListEntryFolderLogic extends ListEntryBaseLogic {

    private boolean isExpanded = false;
    private List<ListEntryBaseLogic> childs;

    public ListEntryFolderLogic(FolderData element) {
        super(element);
        this.childs = new ArrayList<ListEntryBaseLogic>();
    }

    public ListEntryType getType(){
        return ListEntryType.Folder;
    }

    public boolean isExpanded() {
        return getFolder().isExpanded();
    }
    public void setExpanded(boolean expanded){
        getFolder().setExpanded(expanded);
    }

    public FolderData getFolder(){
        return (FolderData)getObject();
    }

    public void clearChilds(){
        childs.clear();
        getFolder().setItemsInFolder(0);
    }

    /**
     * Stores the direct child count, not the nested total; a child added twice is counted twice.
     */
    public void addChild(ListEntryBaseLogic child){
        childs.add(child);
        getFolder().setItemsInFolder(childs.size());
    }
    public void removeChild(ListEntryBaseLogic child){
        childs.remove(child);
        getFolder().setItemsInFolder(childs.size());
    }

    public ListEntryBaseLogic getFirstChild(){
        if (childs.size() > 0)
            return childs.get(0);
        return null;
    }
    public ListEntryBaseLogic getLastChild(){
        if (childs.size() > 0)
            return childs.get(childs.size()-1);
        return null;
    }
    /**
     * Follows the last child down through folders. With children x and folder B holding y and z,
     * this returns z; if B is empty it returns B, and with no children it returns null.
     */
    public ListEntryBaseLogic getLastSubChild(){
        ListEntryBaseLogic last = getLastChild();
        if (last != null  && last.getType() == ListEntryType.Folder){
            ListEntryBaseLogic subLast = ((ListEntryFolderLogic)last).getLastSubChild();
            if (subLast != null)
                return subLast;
        }
        return last;
    }

    public List<ListEntryBaseLogic> getChilds() {
        return childs;
    }

    /**
     * Counts each folder as an item and adds its contents, so children x and B holding y and z
     * give 2 + 2 = 4.
     */
    public int getTotalSubItemCount() {
        int count = childs.size();
        for (ListEntryBaseLogic child : childs) {
            if (child.getType() == ListEntryType.Folder)
                count+= ((ListEntryFolderLogic)child).getTotalSubItemCount();
        }
        return count;
    }
}
