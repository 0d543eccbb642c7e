/*
 * Public fields for one item: name, restore flag, folder flag, element and position in the list.
 */
package mh.knoedelbart.metronomerous.lists;

public class ListEntryForRestoreDialog {

    public String Name;
    public boolean Restore;
    public boolean IsFolder;
    public Object Element;
    public int IndexInList;
}
