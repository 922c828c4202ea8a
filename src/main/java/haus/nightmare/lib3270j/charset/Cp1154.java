package haus.nightmare.lib3270j.charset;

/**
 * Code page 1154: Cyrillic with the euro sign.
 * The JDK has no 1154; it is 1025 with the euro sign at 0xE1.
 */
public class Cp1154 extends AbstractCodePage
{
    /** Creates the page. */
    public Cp1154()
    {
        super("1154", "Cyrillic Euro \u20ac", 1154, 65535, withChanges(charsetTable("x-IBM1025"), 0xE1, 0x20AC));
    }
}
