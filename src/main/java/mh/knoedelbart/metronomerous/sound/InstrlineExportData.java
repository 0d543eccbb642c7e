/*
 * Plain holder whose public fields store an instrument name, a subdivision type and a volume
 * string, all set by the constructor.
 */
package mh.knoedelbart.metronomerous.sound;

public class InstrlineExportData {
    public String Instrument;
    public Instrline.SubdivisionType SubdivisionType;
    public String VolString;

    public InstrlineExportData(String instrument, Instrline.SubdivisionType subdivisionType, String volString)
    {
        Instrument = instrument;
        SubdivisionType = subdivisionType;
        VolString = volString;
    }
}
