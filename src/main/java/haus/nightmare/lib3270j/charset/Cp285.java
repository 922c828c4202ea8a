package haus.nightmare.lib3270j.charset;

/**
 * Code page 285: United Kingdom.
 * The table comes from the JDK's IBM285 charset.
 */
public class Cp285 extends AbstractCodePage
{
    /** Creates the page. */
    public Cp285()
    {
        super("285", "United Kingdom", 285, 697, charsetTable("IBM285"));
    }
}
