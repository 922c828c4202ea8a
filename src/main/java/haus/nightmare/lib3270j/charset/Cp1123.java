package haus.nightmare.lib3270j.charset;

/**
 * Code page 1123: Cyrillic Ukraine.
 * The table comes from the JDK's x-IBM1123 charset.
 */
public class Cp1123 extends AbstractCodePage
{
    /** Creates the page. */
    public Cp1123()
    {
        super("1123", "Cyrillic Ukraine", 1123, 1326, charsetTable("x-IBM1123"));
    }
}
