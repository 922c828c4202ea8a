package haus.nightmare.lib3270j.charset;

/**
 * Code page 278: Sweden / Finland.
 * The table comes from the JDK's IBM278 charset.
 */
public class Cp278 extends AbstractCodePage
{
    /** Creates the page. */
    public Cp278()
    {
        super("278", "Sweden / Finland", 278, 697, charsetTable("IBM278"));
    }
}
