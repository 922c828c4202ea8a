package haus.nightmare.lib3270j.charset;

/**
 * Code page 937: Traditional Chinese mixed single/double-byte. Both halves come from the JDK's
 * x-IBM937 charset.
 */
public class Cp937 extends AbstractDBCSCodePage
{
    /** Creates the page. */
    public Cp937()
    {
        super("937", "Traditional Chinese Mixed DBCS", 937, 65535, charsetTable("x-IBM937"), "x-IBM937,IBM937,Cp937");
    }

    /**
     * Code page 1371 under the name the registry also uses for it, {@code Cp937.Cp1371}; it is the
     * top-level {@link haus.nightmare.lib3270j.charset.Cp1371}.
     */
    public static class Cp1371 extends haus.nightmare.lib3270j.charset.Cp1371
    {
    }
}
