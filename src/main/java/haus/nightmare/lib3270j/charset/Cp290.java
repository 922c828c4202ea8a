package haus.nightmare.lib3270j.charset;

/**
 * Code page 290: Japanese Katakana SBCS.
 * The table comes from the JDK's IBM290 charset.
 */
public class Cp290 extends AbstractCodePage
{
    /** Unicode value per EBCDIC byte; other pages read it, so it must not be written. */
    public static final int[] MAPPING = charsetTable("IBM290");

    /** Creates the page. */
    public Cp290()
    {
        super("290", "Japanese Katakana SBCS", 290, 1172, MAPPING);
    }
}
