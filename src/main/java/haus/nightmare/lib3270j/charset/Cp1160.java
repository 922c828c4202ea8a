package haus.nightmare.lib3270j.charset;

/**
 * Code page 1160: Thai with the euro sign.
 * The JDK has no 1160; it is 838 with the euro sign at 0xFE.
 */
public class Cp1160 extends AbstractCodePage
{
    /** Creates the page. */
    public Cp1160()
    {
        super("1160", "Thai Euro \u20ac", 1160, 65535, withChanges(charsetTable("IBM-Thai"), 0xFE, 0x20AC));
    }
}
