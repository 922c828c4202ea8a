package haus.nightmare.lib3270j.charset;

/**
 * Code page 037: US / Canada / Brazil.
 * The table comes from the JDK's IBM037 charset.
 */
public class Cp037 extends AbstractCodePage
{
    /** Unicode value per EBCDIC byte; other pages read it, so it must not be written. */
    public static final int[] MAPPING = charsetTable("IBM037");

    /** Creates the page. */
    public Cp037()
    {
        super("037", "US / Canada / Brazil", 37, 697, MAPPING);
    }
}
