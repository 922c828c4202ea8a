package haus.nightmare.lib3270j.charset;

/**
 * Code page 838: Thai Extended.
 * The table comes from the JDK's IBM-Thai charset.
 */
public class Cp838 extends AbstractCodePage
{
    /** Creates the page. */
    public Cp838()
    {
        super("838", "Thai Extended", 838, 65535, charsetTable("IBM-Thai"));
    }
}
