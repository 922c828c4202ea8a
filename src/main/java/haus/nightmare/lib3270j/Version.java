/*
 * Reports the library version, preferring the Implementation-Version from the package manifest and
 * falling back to the VERSION constant when that is absent or blank.
 */
package haus.nightmare.lib3270j;

public final class Version {
    public static final String NAME = "lib3270j";
    public static final String VERSION = "1.2.5";

    private Version()
    {
    }

    public static String getVersion()
    {
        Package pkg = Version.class.getPackage();
        if (pkg != null)
        {
            String v = pkg.getImplementationVersion();
            if (v != null && !v.isBlank())
            {
                return v;
            }
        }
        return VERSION;
    }
}
