/*
 * Defines a mixed single- and double-byte code page that uses Cp1027's single-byte table and
 * registers under the listed alias names.
 */
package haus.nightmare.lib3270j.charset;

public class Cp939 extends AbstractDBCSCodePage {

    public static final String ID = "939";
    public static final String DESCRIPTION = "Japanese Latin Mixed DBCS";
    public static final int CPGID = 939;
    public static final int GCSGID = 1172;

    public Cp939() {
        // Uses Cp1027.MAPPING directly, so Cp1399's Euro edit to its own clone leaves this table
        // unchanged.
        super(ID, DESCRIPTION, CPGID, GCSGID, Cp1027.MAPPING, "x-IBM939,IBM939,Cp939");
    }
}

// End of haus/nightmare/lib3270j/charset/Cp939.java
