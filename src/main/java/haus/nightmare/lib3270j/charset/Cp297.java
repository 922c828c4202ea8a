package haus.nightmare.lib3270j.charset;

/**
 * Code page 297: France.
 * The table comes from the JDK's IBM297 charset.
 */
public class Cp297 extends AbstractCodePage
{
    /** Creates the page. */
    public Cp297()
    {
        super("297", "France", 297, 697, charsetTable("IBM297"));
    }
}
