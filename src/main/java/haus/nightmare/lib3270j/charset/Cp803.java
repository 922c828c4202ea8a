package haus.nightmare.lib3270j.charset;

/**
 * Code page 803: Hebrew Character Set.
 * The JDK has no 803; the table comes from the charset "ibm-803" that the ICU charset provider
 * (icu4j-charset) registers, and without that provider falls back as charsetTable says.
 */
public class Cp803 extends AbstractCodePage
{
    /** Creates the page. */
    public Cp803()
    {
        super("803", "Hebrew Character Set", 803, 1147, charsetTable("ibm-803"));
    }
}
