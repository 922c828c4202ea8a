package haus.nightmare.lib3270j.charset;

/**
 * Code page 803: Hebrew Character Set.
 * The JDK has no 803; the name is the one an ICU charset provider (icu4j-charset) registers,
 * and without such a provider the table falls back as charsetTable says.
 */
public class Cp803 extends AbstractCodePage
{
    /** Creates the page. */
    public Cp803()
    {
        super("803", "Hebrew Character Set", 803, 1147, charsetTable("ibm-803"));
    }
}
