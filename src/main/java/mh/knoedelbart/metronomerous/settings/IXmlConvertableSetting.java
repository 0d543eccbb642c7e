/*
 * The contract a setting must meet to be written to and read from XML, plus a hook for filling
 * values after deserialization.
 */
package mh.knoedelbart.metronomerous.settings;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public interface IXmlConvertableSetting {

    public void toXml(XmlSerializer serializer) throws IOException;

    public void initFromXml(XmlPullParser parser) throws IOException, XmlPullParserException;

    /**
     * ApplicationSettingsV3 implements this by resetting its delay and track-length fields to
     * default numbers.
     */
    public void fixMissingValuesAfterDeserialization();


}
