package haus.nightmare.lib3270j.charset;

/**
 * DBCS Code Page Implementation for Code Page 930 (SBCS + DBCS EBCDIC Katakana Variant).
 *
 * SBCS set is Code Page 290.
 */
public class Cp930 extends AbstractDBCSCodePage {

    public static final String ID = "930";
    public static final String DESCRIPTION = "Japanese Katakana Mixed DBCS";
    public static final int CPGID = 930;
    public static final int GCSGID = 1172;

    public Cp930() {
        // The single-byte half comes from Cp290's table, which is shared rather than copied, so
        // any write to it also reaches Cp290.
        super(ID, DESCRIPTION, CPGID, GCSGID, Cp290.MAPPING, "x-IBM930,IBM930,Cp930");
    }
}

// End of haus/nightmare/lib3270j/charset/Cp930.java
