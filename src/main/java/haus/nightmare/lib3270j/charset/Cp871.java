package haus.nightmare.lib3270j.charset;

/**
 * Code page 871: Iceland.
 * The table comes from the JDK's IBM871 charset.
 */
public class Cp871 extends AbstractCodePage
{
    /** Creates the page. */
    public Cp871()
    {
        super("871", "Iceland", 871, 697, charsetTable("IBM871"));
    }
}
