package haus.nightmare.lib3270j.charset;

/**
 * Code page 420: Arabic Bilingual.
 * The table comes from the JDK's IBM420 charset.
 */
public class Cp420 extends AbstractCodePage
{
    /** Creates the page. */
    public Cp420()
    {
        super("420", "Arabic Bilingual", 420, 235, charsetTable("IBM420"));
    }
}
