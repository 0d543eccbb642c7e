/*
 * Holds a list element together with its row view and its parent folder, and answers tree
 * questions by walking up the parent chain.
 */
package mh.knoedelbart.metronomerous.lists;

public class ListEntryBaseLogic {
    private ListEntryBase view;
    private ListEntryFolderLogic parent;
    private Object object;

    public void setView(ListEntryBase view) {
        this.view = view;
    }
    public ListEntryBase getView() {
        return view;
    }

    public ListEntryBaseLogic(Object element){
        object = element;
    }

    public ListEntryType getType(){
        return ListEntryType.Entry;
    }

    public Object getObject(){
        return object;
    }

    public ListEntryFolderLogic getParent() {
        return parent;
    }

    public void setParent(ListEntryFolderLogic parent) {
        this.parent = parent;
    }

    /**
     * A row inside a folder that is itself inside a top-level folder returns 2.
     */
    public int getFolderDetph() {
        if (parent!= null)
            return parent.getFolderDetph() + 1;
        else
            return 0;
    }

    /**
     * True only if every ancestor folder is expanded; a row without a parent is always visible.
     */
    public boolean isVisible() {
        return parent==null || (parent!=null && parent.isVisible() && parent.isExpanded());
    }
}
