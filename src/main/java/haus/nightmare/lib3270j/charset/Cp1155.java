package haus.nightmare.lib3270j.charset;

/**
 * Code page 1155: Turkey (Turkish Latin-5) with the euro sign.
 * The JDK has no 1155; it is 1026 with the lira sign at 0x9A and the euro sign at 0x9F.
 */
public class Cp1155 extends AbstractCodePage
{
    /** Creates the page. */
    public Cp1155()
    {
        super("1155", "Turkey (Turkish Latin-5 Euro \u20ac)", 1155, 65535, withChanges(charsetTable("IBM1026"), 0x9A, 0x20BA, 0x9F, 0x20AC));
    }
}
