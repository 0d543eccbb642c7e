/*
 * Keeps the app's settings as one XML document held in a string, loads it from and saves it to a
 * private file, and turns it into setting objects and back. readSettings loads the file into
 * internXml only if the root tag and version check out. getSettingFromXml then finds a setting's
 * element by its key, builds an object of the given class, lets it read itself and registers it in
 * settingsXml, as setXml also does. createSettingsXml writes every registered object under a
 * versioned root, either for writeSettings or for a deflated Base64 export that ShareHelper
 * uploads or fetches back. Static helpers read and write the single-value tags and attributes that
 * setting classes use.
 */
package mh.knoedelbart.metronomerous.settings;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import android.util.Base64;
import mh.knoedelbart.metronomerous.util.ShareHelper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings("WeakerAccess")
public class SettingsManager {

    private static final String XML_VERSION_ATTRIBUTE = "Version";
    /**
     * Written on the root element and required when reading; a file with any other version fails
     * xmlDataIsValid, and readSettings then deletes it.
     */
    private static final Integer VERSION = 3;
    private static final String FILENAME_XML_SETTINGS = "settings.xml";
    private static final String XML_METRONOMEROUSSETTINGS_TAG = "MetronomerousSettings";
    /**
     * Set to an empty map only when readSettings fails. getSettingFromXml falls back to it when
     * parsing fails and gets null when the map is null or lacks the key.
     */
    private HashMap<SettingsKeyV3, Serializable> settings;
    /**
     * Setting objects that createSettingsXml writes out, filled by setXml and by each successful
     * getSettingFromXml, so a setting that was read is written back even if it is never set again;
     * the last put for a key wins.
     */
    private HashMap<SettingsKeyV3, IXmlConvertableSetting> settingsXml;
    private Context context;

    public SettingsManager(Context context) {
        this.context = context;
        settingsXml = new HashMap<>();
    }

    public enum SettingsKeyV3 {
        applicationSettings,
        beatManagerSettings,
        soundArrangerSettings,
        beatListSettings,
        arrListSettings,
        visualBeatViewSettings,
        vibManagerSettings,
    }

    /**
     * Current settings document: empty at first, then replaced by readSettings, setInternXml and
     * each writeSettings.
     */
    private String internXml = "";

    public void setInternXml(String xml)
    {
        internXml = xml;
    }

    public String getInternXml() { return internXml; }


    /**
     * Parses from internXml. On failure it uses the object kept in settings and lets it fill in
     * its missing values before returning it.
     */
    public IXmlConvertableSetting getSettingFromXml(SettingsKeyV3 key, Class settingClass)
    {

        try {
            return getSettingFromXml(key, settingClass, internXml);
        }
        catch (ParseException e)
        {
            IXmlConvertableSetting setting = settings != null ? (IXmlConvertableSetting)settings.get(key) : null;
            if(setting!=null) setting.fixMissingValuesAfterDeserialization();
            return setting;
        }
    }

    /**
     * Searches xml for the element named after key, ignoring case, creates settingClass and lets
     * it read itself. Throws ParseException with offset -1 when the element is absent or creation
     * fails, and caches the result only on success.
     */
    public IXmlConvertableSetting getSettingFromXml(SettingsKeyV3 key, Class settingClass, String xml) throws ParseException
    {
        IXmlConvertableSetting setting;


        XmlPullParser xmlSettingParser = getXmlParserForSetting(key, xml);

        if(xmlSettingParser==null) throw new ParseException("Setting nicht gefunden: " + key, -1);
        setting = createObjectFromXml(xmlSettingParser, settingClass);
        if(setting==null) throw new ParseException("Setting konnte nicht eingelesen werden: " + key, -1);

        settingsXml.put(key, setting);

        return setting;
    }

    public void setXml(SettingsKeyV3 key, IXmlConvertableSetting setting) {
        settingsXml.put(key, setting);
    }

    /**
     * Any failure, including a missing file, ends in a plain Exception, so callers cannot tell an
     * absent file from an invalid one.
     */
    public static String readSettingsFile(Context context) throws Exception {
        String xml = readFileContent(context, FILENAME_XML_SETTINGS);

        if(xmlDataIsValid(xml)) return xml;
        throw new Exception();
    }




    /**
     * On success internXml holds the file text; on failure the file is deleted and internXml keeps
     * its previous value.
     */
    public void readSettings() {

        try {
            this.internXml = readSettingsFile(context);
        } catch (Exception ex) {
            // unreadable or outdated settings file: discard it
            context.deleteFile(FILENAME_XML_SETTINGS);
            settings = new HashMap<>();
        }
    }

    /**
     * Looks only at the first parser event, which must be a start tag named MetronomerousSettings
     * in any case with a version equal to VERSION; the rest of the document is not checked here.
     */
    public static boolean xmlDataIsValid(String xml)
    {
        try {
            // An empty string is rejected here; a null one makes the StringReader throw a
            // NullPointerException, which the catch below also turns into false.
            if(xml!=null && xml.length() <= 0) throw new Exception("settings.xml nicht lesbar");

            XmlPullParser xmlParser = Xml.newPullParser();

            xmlParser.setInput(new StringReader(xml));

            xmlParser.next();
            if(!xmlParser.getName().equalsIgnoreCase(XML_METRONOMEROUSSETTINGS_TAG)) throw new Exception("settings.xml hat unerwartetes Format");
            // A missing Version attribute reads as 0 and so fails too; the attribute is written in
            // lowercase and matched ignoring case.
            if(getIntAttribute(xmlParser, XML_VERSION_ATTRIBUTE) != VERSION) throw new Exception("settings.xml hat nicht die erwartete Version " + VERSION);


        } catch (Exception e)
        {

            return false;
        }

        return true;
    }

    public XmlPullParser getXmlParserForSetting(SettingsKeyV3 key)
    {
        return getXmlParserForSetting(key, internXml);
    }



    /**
     * Steps through events until a tag whose name equals the key name, ignoring case, and returns
     * the parser positioned on it. It returns null for null or empty xml, at end of document, or
     * on any parse error.
     */
    public XmlPullParser getXmlParserForSetting(SettingsKeyV3 key, String xml)
    {
        XmlPullParser xmlParser;

        try {

            if(xml==null || xml.length()==0) throw new Exception();

            xmlParser = Xml.newPullParser();

            xmlParser.setInput(new StringReader(xml));


            do {
                xmlParser.next();
                // Without this check a document lacking the key would loop at END_DOCUMENT, where
                // the name is null.
                if (xmlParser.getEventType()==XmlPullParser.END_DOCUMENT) throw new Exception();
            } while(xmlParser.getName()==null || !xmlParser.getName().equalsIgnoreCase(key.name()));

            return xmlParser;

        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * settingClass needs a no-argument constructor it can reach; a class that does not implement
     * the interface, cannot be created, or whose initFromXml throws yields null.
     */
    public IXmlConvertableSetting createObjectFromXml(XmlPullParser xmlParser, Class settingClass)
    {
        IXmlConvertableSetting object;
        try {


            if (!IXmlConvertableSetting.class.isAssignableFrom(settingClass)) {
                throw new IllegalArgumentException("Klasse implementiert nicht IXmlConvertableSetting");
            }
            object = (IXmlConvertableSetting) settingClass.newInstance();
            object.initFromXml(xmlParser);
            return object;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * internXml is only assigned after createSettingsXml returns, so a serializing error leaves it
     * unchanged, while a failed file write still leaves it updated; all errors are ignored.
     */
    public void writeSettings()
    {
        try {
            writeFile(FILENAME_XML_SETTINGS, internXml = createSettingsXml());
        }
        catch (Exception ex) { }
    }

    /**
     * Writes the root with its version attribute and one lowercase element per registered setting,
     * in the map's iteration order. An IOException from the serializer is swallowed, and the text
     * written up to that point is returned.
     */
    public String createSettingsXml() throws XmlPullParserException, IOException
    {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try{
            xmlSerializer.setOutput(writer);


            xmlSerializer.startDocument("UTF-8", true);

            xmlSerializer.startTag("", XML_METRONOMEROUSSETTINGS_TAG);
            addAttribute(xmlSerializer, XML_VERSION_ATTRIBUTE, VERSION);

            for (SettingsKeyV3 key : settingsXml.keySet()) {
                // The lowercase names are matched back by the case-insensitive search in
                // getXmlParserForSetting.
                xmlSerializer.startTag("", key.name().toLowerCase());
                IXmlConvertableSetting setting = settingsXml.get(key);
                setting.toXml(xmlSerializer);
                xmlSerializer.endTag("", key.name().toLowerCase());
            }

            xmlSerializer.endTag("", XML_METRONOMEROUSSETTINGS_TAG);
            xmlSerializer.endDocument();

        } catch (IOException ex) {}

        return writer.toString();
    }


    /**
     * Deflates the XML bytes in the platform default charset and Base64-encodes them with flags 0,
     * which breaks the output into lines.
     */
    public String createSettingsXmlZipped() throws XmlPullParserException, IOException
    {
        String sXml = createSettingsXml();

        byte[] byteInputData = sXml.getBytes();
        Deflater myDeflater = new Deflater();
        myDeflater.setInput(sXml.getBytes());

        ByteArrayOutputStream baos = new ByteArrayOutputStream(byteInputData.length);
        // finish must come before the loop so that deflate drains all remaining input and finished
        // eventually turns true; output is gathered in 1024-byte chunks.
        myDeflater.finish();

        byte[] byteOutData = new byte[1024];
        byte[] byteOutputData;
        while (!myDeflater.finished())
        {
            int byteOutCount = myDeflater.deflate(byteOutData);
            baos.write(byteOutData, 0, byteOutCount);
        }
        myDeflater.end();

        baos.close();
        byteOutputData = baos.toByteArray();

        return Base64.encodeToString(byteOutputData, 0);
    }

    /**
     * Accepts plain XML or the Base64 deflated form from createSettingsXmlZipped. Blank input is
     * returned trimmed, and bad Base64 or truncated data gives a DataFormatException.
     */
    public static String getXmlFromZippedOrUnzippedContent(String zipped) throws DataFormatException
    {
        String content = zipped.trim();
        if(content.isEmpty()) return content;
        // Plain XML is recognised only by this exact prefix with single quotes. XML with double
        // quotes or anything before the declaration goes on to Base64 decoding and fails there.
        if(content.startsWith("<?xml version='1.0' ")) return content;

        byte[] zippedData;
        try {
            zippedData = Base64.decode(content, 0);
        } catch (IllegalArgumentException e) {
            // Rewrapped so that callers handle one exception type for every kind of bad input.
            throw new DataFormatException(e.getMessage());
        }

        Inflater decompresser = new Inflater();
        decompresser.setInput(zippedData);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            do {
                int bytesDecompressed = decompresser.inflate(buf);
                // Nothing inflated before the end: the stream is cut short or wants a dictionary.
                if (bytesDecompressed == 0 && !decompresser.finished()) throw new DataFormatException("Daten unvollständig");
                bos.write(buf, 0, bytesDecompressed);
            } while (!decompresser.finished());
        } finally {
            // Frees the inflater's native resources even when the loop throws.
            decompresser.end();
        }

        // Decodes with the platform default charset, the same one getBytes used when zipping.
        return new String(bos.toByteArray()).trim();
    }





    /**
     * Returns without moving if the parser is already on a start tag with that name, so two calls
     * with the same name land on the same element. At end of document it throws an IOException.
     */
    public static void readToStartTag(XmlPullParser xmlParser, String tagName) throws XmlPullParserException, IOException
    {
        while ((xmlParser.getName()==null || !xmlParser.getName().equalsIgnoreCase(tagName) || xmlParser.getEventType() != XmlPullParser.START_TAG)
                && xmlParser.getEventType() != XmlPullParser.END_DOCUMENT) {
            xmlParser.next();
        }

        if (xmlParser.getEventType() == XmlPullParser.END_DOCUMENT) {
            throw new IOException("unerwartetes Fileende bei Suche nach Tag: " + tagName);
        }
    }



    /**
     * Takes the first attribute whose name matches, ignoring case; it is false when absent and
     * true only for "true" in any case.
     */
    public static boolean getBoolAttribute(XmlPullParser xmlParser, String attrName) throws XmlPullParserException
    {
        String attrVal;
        boolean boolVal = false;

        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
            String attr = xmlParser.getAttributeName(i);
            attrVal = xmlParser.getAttributeValue(i);

            if (attr.equalsIgnoreCase(attrName)) {
                boolVal =  Boolean.parseBoolean(attrVal);
                break;
            }
        }

        return boolVal;
    }

    /**
     * Gives 0 when the attribute is absent; a non-numeric value throws NumberFormatException,
     * which is unchecked and not declared.
     */
    public static int getIntAttribute(XmlPullParser xmlParser, String attrName) throws XmlPullParserException
    {
        int intVal = 0;

        String attrVal;

        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
            String attr = xmlParser.getAttributeName(i);
            attrVal = xmlParser.getAttributeValue(i);

            if (attr.equalsIgnoreCase(attrName)) {
                intVal = Integer.parseInt(attrVal);
                break;
            }
        }

        return intVal;
    }


    /**
     * Gives 0 when the attribute is absent, and throws NumberFormatException for text that is not
     * a number.
     */
    public static float getFloatAttribute(XmlPullParser xmlParser, String attrName) throws XmlPullParserException
    {
        String attrVal;
        float floatVal = 0;

        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
            String attr = xmlParser.getAttributeName(i);
            attrVal = xmlParser.getAttributeValue(i);

            if (attr.equalsIgnoreCase(attrName)) {
                floatVal =  Float.parseFloat(attrVal);
                break;
            }
        }

        return floatVal;
    }

    /**
     * Gives an empty string when the attribute is absent.
     */
    public static String getStringAttribute(XmlPullParser xmlParser, String attrName) throws XmlPullParserException
    {
        String strVal = "";

        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
            String attr = xmlParser.getAttributeName(i);
            String attrVal = xmlParser.getAttributeValue(i);

            if (attr.equalsIgnoreCase(attrName)) {
                strVal = attrVal;
                break;
            }
        }

        return strVal;
    }

    /**
     * Reads the value attribute of the next element with this name, as written by
     * addSingleValueTag, and leaves the parser on that start tag.
     */
    public static boolean getSingleBoolValueTag(XmlPullParser xmlParser, String name) throws XmlPullParserException, IOException
    {
        readToStartTag(xmlParser, name);
        return getBoolAttribute(xmlParser, "value");
    }

    public static int getSingleIntValueTag(XmlPullParser xmlParser, String name) throws XmlPullParserException, IOException
    {
        readToStartTag(xmlParser, name);
        return getIntAttribute(xmlParser, "value");
    }

    public static String getSingleStringValueTag(XmlPullParser xmlParser, String name) throws XmlPullParserException, IOException
    {
        readToStartTag(xmlParser, name);
        return getStringAttribute(xmlParser, "value");
    }

    /**
     * The caller decides whether the tag exists; when it does not, the parser is not moved and
     * defaultVal is returned.
     */
    public static boolean getOptionalSingleBoolValueTag(XmlPullParser xmlParser, String name, boolean tagExists, boolean defaultVal) throws XmlPullParserException, IOException
    {
        if(tagExists) return getSingleBoolValueTag(xmlParser, name);
        else return defaultVal;
    }

    public static int getOptionalSingleIntValueTag(XmlPullParser xmlParser, String name, boolean tagExists, int defaultVal) throws XmlPullParserException, IOException
    {
        if(tagExists) return getSingleIntValueTag(xmlParser, name);
        else return defaultVal;
    }

    public static String getOptionalSingleStringValueTag(XmlPullParser xmlParser, String name, boolean tagExists, String defaultVal) throws XmlPullParserException, IOException {
        if(tagExists) return getSingleStringValueTag(xmlParser, name);
        else return defaultVal;
    }


    /**
     * Attribute names are lowercased; the getters match them ignoring case.
     */
    public static void addAttribute(XmlSerializer xmlSerializer, String key, boolean value) throws IOException {
        xmlSerializer.attribute("", key.toLowerCase(), String.valueOf(value));
    }

    public static void addAttribute(XmlSerializer xmlSerializer, String key, int value) throws IOException {
        xmlSerializer.attribute("", key.toLowerCase(), String.valueOf(value));
    }

    public static void addAttribute(XmlSerializer xmlSerializer, String key, float value) throws IOException {
        xmlSerializer.attribute("", key.toLowerCase(), String.valueOf(value));
    }

    /**
     * A null value is written as the text "null", because String.valueOf with a null String
     * reference yields that.
     */
    public static void addAttribute(XmlSerializer xmlSerializer, String key, String value) throws IOException {
        xmlSerializer.attribute("", key.toLowerCase(), String.valueOf(value));
    }

    /**
     * Writes an empty element named key in lowercase, with value as its only attribute.
     */
    public static void addSingleValueTag(XmlSerializer xmlSerializer, String key, boolean value) throws IOException {
        xmlSerializer.startTag("", key.toLowerCase());
        addAttribute(xmlSerializer, "value", value);
        xmlSerializer.endTag("", key.toLowerCase());
    }

    public static void addSingleValueTag(XmlSerializer xmlSerializer, String key, int value) throws IOException {
        xmlSerializer.startTag("", key.toLowerCase());
        addAttribute(xmlSerializer, "value", value);
        xmlSerializer.endTag("", key.toLowerCase());
    }

    public static void addSingleValueTag(XmlSerializer xmlSerializer, String key, String value) throws IOException {
        xmlSerializer.startTag("", key.toLowerCase());
        addAttribute(xmlSerializer, "value", value);
        xmlSerializer.endTag("", key.toLowerCase());
    }

    /**
     * Reads line by line in the default charset and appends "\n" after each line, so line endings
     * are normalised and a trailing newline is always added. A missing file throws
     * FileNotFoundException.
     */
    private static String readFileContent(Context context, String fileName) throws Exception {
        FileInputStream fis = context.openFileInput(fileName);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line).append("\n");
        }
        reader.close();
        fis.close();
        return stringBuilder.toString();

    }

    private void writeFile(String fileName, String content) throws Exception {
        // The new content goes to a fresh temporary file that replaces the old file only once it
        // is fully written, so a failed write keeps the old settings.
        context.deleteFile(fileName + ".new");
        FileOutputStream fos = context.openFileOutput(fileName + ".new", Context.MODE_PRIVATE);
        OutputStreamWriter sw = new OutputStreamWriter(fos);
        sw.append(content);
        sw.close();
        fos.flush();
        fos.close();
        // If the rename fails, the .new file is left behind, the old settings file stays, and an
        // IOException tells writeSettings.
        if (!context.getFileStreamPath(fileName + ".new").renameTo(context.getFileStreamPath(fileName))) throw new IOException("settings.xml nicht ersetzt");
    }


    /**
     * Uploads the zipped export under a key that ShareHelper.generateKey derives from the data. It
     * returns that key when share returns 0 and an empty string otherwise; IOException still
     * propagates.
     */
    public String BackupViaShare() throws IOException
    {
        boolean uploadError = true;
        String id = "";
        try {
            String data = createSettingsXmlZipped();
            id = ShareHelper.generateKey(data);
            String URL = ShareHelper.getBaseUrl() + "uploadSetting.php";
            // Both fields are URL-encoded because Base64 text contains '+', '/' and '=', which
            // form decoding would alter. The stored id gets ".xml" appended, but the key returned
            // to the caller does not.
            String POSTdata = String.format("id=%s&content=%s", URLEncoder.encode(id + ".xml", "UTF-8"), URLEncoder.encode(data, "UTF-8"));
            uploadError = ShareHelper.share(URL, POSTdata) != 0;
        } catch (InterruptedException | ExecutionException | XmlPullParserException e) {
            uploadError = true;
        }
        return uploadError ? "" : id;
    }

    /**
     * Fetches the stored text for id, passing 2000 to ShareHelper.load. It returns an empty string
     * when one of the caught exceptions occurs, and IOException propagates.
     */
    public static String GetRestoreDataViaShare(String id) throws IOException, InvalidParameterException {

        String response = "";
        try {
            String URL = ShareHelper.getBaseUrl() + "getSetting.php";
            String POSTdata = String.format("id=%s", URLEncoder.encode(id, "UTF-8"));
            response = ShareHelper.load(URL, POSTdata, 2000);
            // Undoes backslash escaping of backslashes and then of double and single quotes. Going
            // in this order turns the escaped text \\\" back into \".
            response=response.replace("\\\\", "\\");
            response=response.replace("\\\"", "\"");
            response=response.replace("\\\'", "\'");
        } catch (MalformedURLException | StreamCorruptedException | InterruptedException | ExecutionException e) {
            return response;
        }
        return response;
    }

}
