package haus.nightmare.lib3270j.charset;

/**
 * Code page 280: Italy.
 * The table comes from the JDK's IBM280 charset.
 */
public class Cp280 extends AbstractCodePage
{
    /** Creates the page. */
    public Cp280()
    {
        super("280", "Italy", 280, 697, charsetTable("IBM280"));
    }
}
