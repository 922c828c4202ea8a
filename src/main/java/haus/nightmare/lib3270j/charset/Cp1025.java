package haus.nightmare.lib3270j.charset;

/**
 * Code page 1025: Cyrillic Multilingual.
 * The table comes from the JDK's x-IBM1025 charset.
 */
public class Cp1025 extends AbstractCodePage
{
    /** Creates the page. */
    public Cp1025()
    {
        super("1025", "Cyrillic Multilingual", 1025, 1150, charsetTable("x-IBM1025"));
    }
}
