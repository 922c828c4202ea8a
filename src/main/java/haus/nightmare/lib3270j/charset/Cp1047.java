package haus.nightmare.lib3270j.charset;

/**
 * Code page 1047: IBM Open Systems / z/OS Unix.
 * The table comes from the JDK's IBM1047 charset.
 */
public class Cp1047 extends AbstractCodePage
{
    /** Creates the page. */
    public Cp1047()
    {
        super("1047", "IBM Open Systems / z/OS Unix", 1047, 697, charsetTable("IBM1047"));
    }
}
