package haus.nightmare.lib3270j.charset;

/**
 * Code page 875: Greece (Greek).
 * The table comes from the JDK's x-IBM875 charset.
 */
public class Cp875 extends AbstractCodePage
{
    /** Creates the page. */
    public Cp875()
    {
        super("875", "Greece (Greek)", 875, 925, charsetTable("x-IBM875"));
    }
}
