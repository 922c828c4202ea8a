package haus.nightmare.lib3270j.charset;

/**
 * Code page 1388: Simplified Chinese extended mixed single/double-byte (GBK repertoire). The JDK
 * lacks it; an ICU charset provider (icu4j-charset) on the class path supplies "ibm-1388",
 * otherwise the page works as 935, whose characters it extends.
 */
public class Cp1388 extends AbstractDBCSCodePage
{
    /** Creates the page. */
    public Cp1388()
    {
        super("1388", "Simplified Chinese Extended DBCS", 1388, 65535, charsetTable("ibm-1388", "x-IBM935"), "ibm-1388,x-IBM935,IBM935,Cp935");
    }
}
