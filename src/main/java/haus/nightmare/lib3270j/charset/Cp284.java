package haus.nightmare.lib3270j.charset;

/**
 * Code page 284: Spain / Latin America.
 * The table comes from the JDK's IBM284 charset.
 */
public class Cp284 extends AbstractCodePage
{
    /** Creates the page. */
    public Cp284()
    {
        super("284", "Spain / Latin America", 284, 697, charsetTable("IBM284"));
    }
}
