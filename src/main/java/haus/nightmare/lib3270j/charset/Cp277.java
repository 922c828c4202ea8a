package haus.nightmare.lib3270j.charset;

/**
 * Code page 277: Denmark / Norway.
 * The table comes from the JDK's IBM277 charset.
 */
public class Cp277 extends AbstractCodePage
{
    /** Creates the page. */
    public Cp277()
    {
        super("277", "Denmark / Norway", 277, 697, charsetTable("IBM277"));
    }
}
