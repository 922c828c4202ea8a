/*
 * Reports the program version, preferring the package's manifest implementation version over the
 * built-in constant.
 */
package haus.nightmare.j3270;

/**
 * Utility class to get the version of the program.
 */
public final class Version {
    public final static String VERSION = "1.2.5";
    public final static String NAME = "j3270";

    private Version() {
    }

    public static String getVersion() {
        Package pkg = haus.nightmare.j3270.Version.class.getPackage();

        if (pkg != null) {
            String version = pkg.getImplementationVersion();

            // Blank values, such as only spaces, count as missing and fall through to the
            // constant.
            if (version != null && !version.isBlank()) {
                return version;
            }
        }

        return VERSION;
    }
}
