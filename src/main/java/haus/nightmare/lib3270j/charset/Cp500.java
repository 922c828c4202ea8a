package haus.nightmare.lib3270j.charset;

/**
 * Code page 500: International Latin-1.
 * The table comes from the JDK's IBM500 charset.
 */
public class Cp500 extends AbstractCodePage
{
    /** Creates the page. */
    public Cp500()
    {
        super("500", "International Latin-1", 500, 697, charsetTable("IBM500"));
    }
}
