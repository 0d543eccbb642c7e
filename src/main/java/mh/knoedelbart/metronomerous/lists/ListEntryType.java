/*
 * Tells plain entries from folders; each logic class returns one of these from getType.
 */
package mh.knoedelbart.metronomerous.lists;

public enum ListEntryType {
    Entry,
    Folder
}
