package haus.nightmare.lib3270j.charset;

/**
 * Code page 870: Eastern Europe / Latin-2.
 * The table comes from the JDK's IBM870 charset.
 */
public class Cp870 extends AbstractCodePage
{
    /** Creates the page. */
    public Cp870()
    {
        super("870", "Eastern Europe / Latin-2", 870, 959, charsetTable("IBM870"));
    }
}
