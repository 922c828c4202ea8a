package haus.nightmare.lib3270j.charset;

/**
 * Code page 935: Simplified Chinese mixed single/double-byte. Both halves come from the JDK's
 * x-IBM935 charset.
 */
public class Cp935 extends AbstractDBCSCodePage
{
    /** Creates the page. */
    public Cp935()
    {
        super("935", "Simplified Chinese Mixed DBCS", 935, 65535, charsetTable("x-IBM935"), "x-IBM935,IBM935,Cp935");
    }

    /**
     * Code page 1388 under the name the registry also uses for it, {@code Cp935.Cp1388}; it is the
     * top-level {@link haus.nightmare.lib3270j.charset.Cp1388}.
     */
    public static class Cp1388 extends haus.nightmare.lib3270j.charset.Cp1388
    {
    }
}
