package haus.nightmare.lib3270j.charset;

/**
 * Code page 273: Germany / Austria.
 * The table comes from the JDK's IBM273 charset.
 */
public class Cp273 extends AbstractCodePage
{
    /** Creates the page. */
    public Cp273()
    {
        super("273", "Germany / Austria", 273, 697, charsetTable("IBM273"));
    }
}
