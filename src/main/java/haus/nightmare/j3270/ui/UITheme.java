package haus.nightmare.j3270.ui;

/**
 * The colour scheme of the application's own windows (menus, dialogs, status bar). The terminal
 * grid keeps its host colours whichever theme is chosen.
 */
public enum UITheme {
    /** Dark greys with light text; the default. */
    DARK("Dark"),
    /** Light greys with dark text. */
    LIGHT("Light");

    /**
     * Shown in the Settings chooser through toString; parsing accepts it as well as the constant
     * name.
     */
    private final String label;

    UITheme(String label) {
        this.label = label;
    }

    /**
     * Parses a stored or configured theme name, ignoring case and surrounding blanks.
     *
     * @param value a name such as "DARK" or "light"; may be null
     * @return the matching theme, or DARK for null, blank or unknown names (the Settings default)
     */
    public static UITheme fromString(String value) {
        if (value != null) {
            String v = value.trim();
            for (UITheme t : values()) {
                // Both the constant name and the display label are accepted, so "DARK" and "Dark"
                // parse alike, whatever the case.
                if (t.name().equalsIgnoreCase(v) || t.label.equalsIgnoreCase(v)) {
                    return t;
                }
            }
        }
        return DARK;
    }

    /** The label shown in the Settings theme chooser. */
    @Override
    public String toString() {
        return label;
    }
}
