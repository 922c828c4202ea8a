package haus.nightmare.lib3270j.charset;

/**
 * Code page 1026: Turkey (Turkish Latin-5).
 * The table comes from the JDK's IBM1026 charset.
 */
public class Cp1026 extends AbstractCodePage
{
    /** Creates the page. */
    public Cp1026()
    {
        super("1026", "Turkey (Turkish Latin-5)", 1026, 1126, charsetTable("IBM1026"));
    }
}
