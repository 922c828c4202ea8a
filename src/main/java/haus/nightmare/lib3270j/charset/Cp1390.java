/*
 * Defines code page 1390 as the Cp290 single-byte table with one entry changed, plus double-byte
 * support through the first supported JVM charset among the listed names.
 */
package haus.nightmare.lib3270j.charset;

public class Cp1390 extends AbstractDBCSCodePage
{
    public static final String ID = "1390";
    public static final String DESCRIPTION = "Japanese Katakana Extended Mixed DBCS (with Euro)";
    public static final int CPGID = 1390;
    public static final int GCSGID = 1172;
    public static final int[] MAPPING;

    static
    {
        MAPPING = (int[]) Cp290.MAPPING.clone();
        // Index 225 (0xE1) decodes to the euro sign; the clone leaves Cp290.MAPPING itself
        // unchanged.
        MAPPING[225] = '\u20ac';
    }

    public Cp1390()
    {
        super("1390", "Japanese Katakana Extended Mixed DBCS (with Euro)", 1390, 1172, MAPPING, "x-IBM1390,IBM1390,Cp1390,x-IBM930,IBM930,Cp930");
    }
}
