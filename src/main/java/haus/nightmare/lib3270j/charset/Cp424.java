package haus.nightmare.lib3270j.charset;

/**
 * Code page 424: Hebrew (with Latin).
 * The table comes from the JDK's IBM424 charset.
 */
public class Cp424 extends AbstractCodePage
{
    /** Creates the page. */
    public Cp424()
    {
        super("424", "Hebrew (with Latin)", 424, 941, charsetTable("IBM424"));
    }
}
