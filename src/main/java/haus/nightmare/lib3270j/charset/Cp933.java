package haus.nightmare.lib3270j.charset;

/**
 * Code page 933: Korean mixed single/double-byte. Both halves come from the JDK's x-IBM933
 * charset.
 */
public class Cp933 extends AbstractDBCSCodePage
{
    /** Creates the page. */
    public Cp933()
    {
        super("933", "Korean Mixed DBCS", 933, 1173, charsetTable("x-IBM933"), "x-IBM933,IBM933,Cp933");
    }
}
