package haus.nightmare.lib3270j.charset;

/**
 * Code page 1371: Traditional Chinese extended mixed single/double-byte (937 with the euro sign
 * and more characters). The JDK lacks it; an ICU charset provider (icu4j-charset) on the class
 * path supplies "ibm-1371", otherwise the page works as 937.
 */
public class Cp1371 extends AbstractDBCSCodePage
{
    /** Creates the page. */
    public Cp1371()
    {
        super("1371", "Traditional Chinese Extended DBCS", 1371, 65535, charsetTable("ibm-1371", "x-IBM937"), "ibm-1371,x-IBM937,IBM937,Cp937");
    }
}
