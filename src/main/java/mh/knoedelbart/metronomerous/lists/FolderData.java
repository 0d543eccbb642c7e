/*
 * Holds one folder's name, its number of direct children and whether it is shown expanded, and
 * converts itself to and from XML or Java serialization. toXml writes a folder element with
 * version attribute v=2 and three value tags. initFromXml reads the same element, treats a missing
 * version as 1, and looks for the expanded flag only from version 2 on. ListBaseLogic rebuilds its
 * tree from the stored child count.
 */
package mh.knoedelbart.metronomerous.lists;

import java.io.IOException;
import java.io.Serializable;

import mh.knoedelbart.metronomerous.settings.INamedSetting;
import mh.knoedelbart.metronomerous.settings.IXmlConvertableSetting;
import mh.knoedelbart.metronomerous.settings.SettingsManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class FolderData implements Serializable, IXmlConvertableSetting, INamedSetting {

	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * Count of direct children. ListBaseLogic.setTreeStructure takes this many following subtrees
	 * from the flat list as the folder's children, so a wrong value shifts entries into or out of
	 * the folder.
	 */
	private int itemsInFolder;
	private boolean isExpanded = false;

	public FolderData() {
	}

	/**
	 * A new named folder starts with no children and collapsed.
	 */
	public FolderData(String name) {
		super();
		this.name = name;
		this.itemsInFolder = 0;
	}

	public int getItemsInFolder() {
		return itemsInFolder;
	}

	public void setItemsInFolder(int itemsInFolder) {
		this.itemsInFolder = itemsInFolder;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

	@Override
	public void toXml(XmlSerializer xmlSerializer) throws IOException {
		xmlSerializer.startTag("", "folder");
		// Version 2 is the format that carries the isExpanded tag, which initFromXml reads only
		// for this version or later.
		int currentXmlVersion = 2;
		SettingsManager.addAttribute(xmlSerializer, "v", currentXmlVersion);
		SettingsManager.addSingleValueTag(xmlSerializer, "name", this.name);
		SettingsManager.addSingleValueTag(xmlSerializer, "itemsInFolder", this.itemsInFolder);
		SettingsManager.addSingleValueTag(xmlSerializer, "isExpanded", this.isExpanded);
		xmlSerializer.endTag("", "folder");

	}

	@Override
	public void initFromXml(XmlPullParser xpp) throws IOException, XmlPullParserException {
		SettingsManager.readToStartTag(xpp, "folder");
		// A value of 0 is taken as a missing attribute. Such a file is read as version 1, and its
		// expanded flag falls back to false without reading the tag.
		int xmlVersion = SettingsManager.getIntAttribute(xpp, "v");
		if  (xmlVersion == 0) { // not present
			xmlVersion = 1;
		}
		this.name = SettingsManager.getSingleStringValueTag(xpp, "name");
		this.itemsInFolder = SettingsManager.getSingleIntValueTag(xpp, "itemsInFolder");

		this.isExpanded = SettingsManager.getOptionalSingleBoolValueTag(xpp, "isExpanded", 
								(xmlVersion>=2), // only read tag if version is 2 or greater
								false // Folders are collapsed by default
								);
	}

	@Override
	public void fixMissingValuesAfterDeserialization() {
		// no additions here
	}
}
