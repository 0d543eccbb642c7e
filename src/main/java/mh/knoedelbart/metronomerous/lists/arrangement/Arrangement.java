/*
 * Holds a named arrangement: a tempo, a flag for beat sound maps and an ordered list of beat,
 * repeat-start and repeat-end elements. toXml writes one Arrangement tag with a child tag per
 * element, and initFromXml, also used by the string constructor, reads that layout back by
 * stepping the pull parser event by event, so the two methods must change together. Beat elements
 * keep their tempo as ratios to the arrangement BPM, so changing bpm changes every beat element's
 * playing tempo. The list is built by a constructor or initFromXml and then edited through
 * addElement, removeElement or the list from getElementList.
 */
package mh.knoedelbart.metronomerous.lists.arrangement;

import android.util.Xml;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mh.knoedelbart.metronomerous.settings.INamedSetting;
import mh.knoedelbart.metronomerous.settings.IXmlConvertableSetting;
import mh.knoedelbart.metronomerous.settings.SettingsManager;
import mh.knoedelbart.metronomerous.sound.settings.SoundArrangerSettingsV3;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Arrangement implements Serializable, IXmlConvertableSetting, INamedSetting {
    private static final long serialVersionUID = 1L;

    private String name;
    private int bpm;
    private boolean useBeatSoundMaps;
    private List<ArrangementElement> arrElementList;

    /**
     * Leaves every field unset, including the element list, so initFromXml must run before any
     * list method is called.
     */
    public Arrangement() {}

    /**
     * Generates a new <code>Arrangement</code>-Object.
     * @param name The name of the arrangement.
     * @param bpm The BPM the arrangement should have when play back.
     * @param useBeatSoundMaps If the beats should be handled according to their sound map.
     */
    public Arrangement(String name, int bpm, boolean useBeatSoundMaps) {
        this.name = name;
        this.bpm = bpm;
        this.useBeatSoundMaps = useBeatSoundMaps;
        arrElementList = new ArrayList<ArrangementElement>();
    }

    /**
     * Creates an <code>Arrangement</code> from its XML representation.
     */
    public Arrangement(String xml) {
        // This constructor will NOT validate user / program input!
        try {
            // Parse errors are thrown on, so no half-read arrangement reaches the caller.
            XmlPullParser parser = android.util.Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            this.initFromXml(parser);
        } catch (XmlPullParserException e) {
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Writes this <code>Arrangement</code> as XML.
     */
    @Override
    public void toXml(XmlSerializer serializer) throws IOException {
        serializer.startTag("", "Arrangement");
        // Version 2 marks output carrying UseBeatSoundMaps and OwnSoundMap; initFromXml checks
        // xmlVersion > 1 before reading either.
        serializer.attribute("", "XmlVersion", "2");
        serializer.attribute("", "Name", this.name);
        serializer.attribute("", "BPM", String.valueOf(this.bpm));
        serializer.attribute("", "UseBeatSoundMaps", String.valueOf(this.useBeatSoundMaps));
        // The reader loops exactly this many times and takes one child tag per pass, so this count
        // must match the tags written below.
        serializer.attribute("", "Elements", String.valueOf(this.arrElementList.size()));
        for (ArrangementElement ae : this.arrElementList) {
            // The tag name is the enum constant name, such as "RepeatStart", which initFromXml
            // matches by exact string.
            serializer.startTag("", String.valueOf(ae.getType()));
            if (ae.getType() == ArrElementType.RepeatStart) {
                serializer.attribute("", "Runs", String.valueOf(((ArrElementRepStart)ae).getRuns()));
            }
            if (ae.getType() == ArrElementType.Beat) {
                ArrElementBeat aeBeat = ((ArrElementBeat)ae);
                serializer.attribute("", "Name", aeBeat.getName());
                serializer.attribute("", "Bars", String.valueOf(aeBeat.getBars()));
                serializer.attribute("", "BeatsPerBar", String.valueOf(aeBeat.getBeatsPerBar()));
                serializer.attribute("", "BpmToArrBpm", String.valueOf(aeBeat.getBpmToArrBpm()));
                serializer.attribute("", "BpmChangeToArrBpm", String.valueOf(aeBeat.getBpmChangeToArrBpm()));

                serializer.startTag("", "BeatVols");
                // Arrays.toString gives "[2, 0, 0]", stripped here to "2, 0, 0"; initFromXml
                // splits on ", ", so the separator must stay the same on both sides.
                serializer.text(Arrays.toString(aeBeat.getBeatVols()).replace("[","").replace("]",""));
                serializer.endTag("", "BeatVols");

                serializer.startTag("", "AccVols");
                serializer.text(Arrays.toString(aeBeat.getAccVols()).replace("[","").replace("]",""));
                serializer.endTag("", "AccVols");

                serializer.startTag("", "OwnSoundMap");
                // A null sound map is written as HasOwnSoundMap="false" with no child and is read
                // back as null.
                boolean containsSoundMap = aeBeat.getSoundMap() != null;
                serializer.attribute("", "HasOwnSoundMap", String.valueOf(containsSoundMap));
                if (containsSoundMap) {
                    SoundArrangerSettingsV3.soundMapToXml(serializer, "BeatSoundMap", aeBeat.getSoundMap());
                }
                serializer.endTag("", "OwnSoundMap");
            }
            serializer.endTag("", String.valueOf(ae.getType()));
        }

        serializer.endTag("", "Arrangement");
    }

    @Override
    public void initFromXml(XmlPullParser parser) throws IOException, XmlPullParserException {
        String attributeName;
        String attributeValue;
        int arrElementCount = 0;

        // The attributes below are read from the Arrangement start tag, so the parser has to stand
        // on that tag first.
        SettingsManager.readToStartTag(parser, "Arrangement");

        int xmlVersion = SettingsManager.getIntAttribute(parser, "XmlVersion");
        this.name = SettingsManager.getStringAttribute(parser, "Name");
        this.bpm = SettingsManager.getIntAttribute(parser, "BPM");
        this.useBeatSoundMaps = true; // must be set true for old arrangements (they used beat sound maps without a parameter for that)
        if (xmlVersion > 1) {
            this.useBeatSoundMaps = SettingsManager.getBoolAttribute(parser, "UseBeatSoundMaps");
        }
        arrElementCount = SettingsManager.getIntAttribute(parser, "Elements");
        this.arrElementList = new ArrayList<ArrangementElement>();
        // Each pass begins with parser.next(), which must land on the next element's start tag, so
        // the input must have no text, such as indentation, between tags.
        for (int i = 0; i < arrElementCount; i++) {
            parser.next();
            if (parser.getName().equals("RepeatStart")) {
                // Only the first attribute is checked; if it is not Runs, runs stays 0, which
                // ArrElementRepStart shows as endless repetition.
                String attrName = parser.getAttributeName(0);
                String attrVal = parser.getAttributeValue(0);
                int runs = 0;
                if (attrName.equals("Runs")) {
                    runs = Integer.parseInt(attrVal);
                }
                this.arrElementList.add(new ArrElementRepStart(runs));
                // Moves onto this element's end tag so that the next pass's next() reaches the
                // following element.
                parser.next();
            } else if (parser.getName().equals("RepeatEnd")){
                this.arrElementList.add(new ArrElementRepEnd());
                parser.next();
            } else if (parser.getName().equals("Beat")){

                String beatName = "";
                // Missing attributes keep these defaults; a ratio of 1 and a change of 0 make the
                // beat play at the arrangement tempo with no tempo change.
                int bars = 0;
                int bpb = 0;
                double bpmToArrBpm = 1;
                double bpmChangeToArrBpm = 0;

                for (int j = 0; j < parser.getAttributeCount(); j++) {
                    attributeName = parser.getAttributeName(j);
                    attributeValue = parser.getAttributeValue(j);
                    if (attributeName.equals("Name")) {
                        beatName = attributeValue;
                    }
                    if (attributeName.equals("Bars")) {
                        bars = Integer.parseInt(attributeValue);
                    }
                    if (attributeName.equals("BeatsPerBar")) {
                        bpb = Integer.parseInt(attributeValue);
                    }
                    if (attributeName.equals("BpmToArrBpm")) {
                        bpmToArrBpm = Double.parseDouble(attributeValue);
                    }
                    if (attributeName.equals("BpmChangeToArrBpm")) {
                        bpmChangeToArrBpm = Double.parseDouble(attributeValue);
                    }
                }

                // If a volume tag is absent, the matching array stays empty instead of null.
                int[] vols4 = {};
                int[] vols16 = {};

                // The expected events are the BeatVols start tag, its text and its end tag, then
                // the same three for AccVols; each next() advances by one event of that chain.
                parser.next();
                if (parser.getName().equals("BeatVols")) {
                    parser.next();
                    String xmlVolStr = parser.getText();
                    // For example "4, 0, 2" gives vols4 = {4, 0, 2}; a non-number throws
                    // NumberFormatException, which, being an IllegalArgumentException, leaves the
                    // string constructor like the wrapped parse errors.
                    String[] strArray = xmlVolStr.split(", ");
                    vols4 = new int[strArray.length];
                    for (int j = 0; j < strArray.length; j++) {
                        vols4[j] = Integer.parseInt(strArray[j]);
                    }
                    parser.next();
                }
                parser.next();
                if (parser.getName().equals("AccVols")) {
                    parser.next();
                    String xmlVolStr = parser.getText();
                    String[] strArray = xmlVolStr.split(", ");
                    vols16 = new int[strArray.length];
                    for (int j = 0; j < strArray.length; j++) {
                        vols16[j] = Integer.parseInt(strArray[j]);
                    }
                    parser.next();
                }
                // Version 1 input has no OwnSoundMap tag, so its beats keep a null sound map.
                String[] beatSoundMap = null;
                if (xmlVersion > 1) {
                    parser.next();
                    if (parser.getName().equals("OwnSoundMap")) {
                        boolean containsSoundMap = SettingsManager.getBoolAttribute(parser, "HasOwnSoundMap");
                        if (containsSoundMap) {
                            beatSoundMap = SoundArrangerSettingsV3.soundMapFromXml(parser, "BeatSoundMap");
                            // These two steps and the one after the block depend on where
                            // soundMapFromXml leaves the parser; together they must reach the
                            // OwnSoundMap end tag.
                            parser.next();
                            parser.next();
                        }
                        parser.next();
                    }
                }

                this.arrElementList.add(new ArrElementBeat(beatName, bars, bpmToArrBpm, bpmChangeToArrBpm, vols4, bpb, vols16, beatSoundMap));
                // Moves onto the Beat end tag so the next pass starts from there.
                parser.next();
            }
        }
        // Steps from the last element's end tag onto the Arrangement end tag.
        parser.next();
    }

    public void addElement(ArrangementElement arrangementElement) {
        this.arrElementList.add(arrangementElement);
    }
    public void removeElement(ArrangementElement arrangementElement) {
        // Removes the first element equal to the argument; since the element classes shown do not
        // override equals, that means the same object, so a copy made by the ArrElementBeat copy
        // constructor is not removed.
        this.arrElementList.remove(arrangementElement);
    }
    @Override
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public int getBpm() {
        return bpm;
    }
    public void setBpm(int bpm) {
        this.bpm = bpm;
    }
    public boolean getUseBeatSoundMaps() { return useBeatSoundMaps; }
    public void setUseBeatSoundMaps(boolean useBeatSoundMaps) { this.useBeatSoundMaps = useBeatSoundMaps; }
    /**
     * Returns the live list, so edits through it change this arrangement and what toXml writes.
     */
    public List<ArrangementElement> getElementList() {
        return arrElementList;
    }
    /**
     * Builds a new list in element order that holds the same beat objects, so changes to those
     * objects still reach the arrangement.
     */
    public List<ArrElementBeat> getBeatElements() {
        List<ArrElementBeat> ret = new ArrayList<ArrElementBeat>();
        for (ArrangementElement element : this.arrElementList) {
            if (element.getType() == ArrElementType.Beat) {
                ret.add((ArrElementBeat) element);
            }
        }
        return ret;
    }

    /**
     * Returns -1 when the list is empty or holds only repeat markers.
     */
    public int getFirstBeatIndex() {
        for (int i = 0; i < this.arrElementList.size(); i++) {
            if (this.arrElementList.get(i).getType() == ArrElementType.Beat) {
                return i;
            }
        }
        return -1;
    }

    public boolean containsAtLeastOneBeat() {
        return this.getFirstBeatIndex() > -1;
    }

    @Override
    public void fixMissingValuesAfterDeserialization() {

    }

    /**
     * The constant names are written as XML tag names, so renaming one stops saved arrangements
     * from being read.
     */
    public enum ArrElementType {
        Beat,
        RepeatStart,
        RepeatEnd
    }
}
