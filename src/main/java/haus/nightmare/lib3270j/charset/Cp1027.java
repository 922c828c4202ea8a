package haus.nightmare.lib3270j.charset;

/**
 * Code page 1027: Japanese Latin SBCS.
 * The JDK has 1027 only as the single-byte half of its 939 charset, so the table is taken from
 * there.
 */
public class Cp1027 extends AbstractCodePage
{
    /** Unicode value per EBCDIC byte; other pages read it, so it must not be written. */
    public static final int[] MAPPING = charsetTable("x-IBM939");

    /** Creates the page. */
    public Cp1027()
    {
        super("1027", "Japanese Latin SBCS", 1027, 1172, MAPPING);
    }
}
