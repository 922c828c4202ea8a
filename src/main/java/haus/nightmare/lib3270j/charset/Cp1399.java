package haus.nightmare.lib3270j.charset;

/**
 * Code Page 1399
 *
 * Based on Cp1027 with the Euro sign added.
 */
public class Cp1399 extends AbstractDBCSCodePage {

    public static final String ID = "1399";
    public static final String DESCRIPTION = "Japanese Latin Extended Mixed DBCS (with Euro)";
    public static final int CPGID = 1399;
    public static final int GCSGID = 1172;

    // Inherit base SBCS mappings from Cp1027
    public static final int[] MAPPING = Cp1027.MAPPING.clone();

    static {
        // Index 0xE1 is the only byte that differs from Cp1027; the clone keeps this write from
        // changing Cp1027.MAPPING or Cp939, which share that table.
        MAPPING[0xE1] = 0x20AC; // Euro sign
    }

    public Cp1399() {
        // The alias list also names the 939 charsets, so a lookup by those names may match this
        // class as well as Cp939.
        super(ID, DESCRIPTION, CPGID, GCSGID, MAPPING, "x-IBM1399,IBM1399,Cp1399,x-IBM939,IBM939,Cp939");
    }
}

// End of haus/nightmare/lib3270j/charset/Cp1399.java
