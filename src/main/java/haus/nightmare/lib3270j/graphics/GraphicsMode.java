package haus.nightmare.lib3270j.graphics;

/**
 * Which host graphics the terminal reports in its query replies. The constant names are stored
 * in preferences, INI files and saved connections.
 */
public enum GraphicsMode {
    /** No host graphics. */
    NONE("No graphics", false, false),
    /** Vector graphics (GDDM/GOCA) only. */
    VECTOR("Vector graphics", true, false),
    /** Programmed symbols only. */
    PROGRAMMED_SYMBOLS("Programmed symbols", false, true),
    /** Vector graphics and programmed symbols. */
    BOTH("Vector graphics and programmed symbols", true, true);

    private final String description;
    private final boolean vector;
    private final boolean programmedSymbols;

    GraphicsMode(String description, boolean vector, boolean programmedSymbols) {
        this.description = description;
        this.vector = vector;
        this.programmedSymbols = programmedSymbols;
    }

    /**
     * Reads a stored or typed mode name, case-insensitively; "FULL" means BOTH. A null or unknown
     * name gives BOTH, the default everywhere else.
     */
    public static GraphicsMode fromString(String name) {
        if (name == null) {
            return BOTH;
        }
        // Surrounding blanks and letter case are ignored, so " vector " gives VECTOR.
        String n = name.trim().toUpperCase();
        // No constant is named FULL, so this alias has to be checked before the name loop.
        if (n.equals("FULL")) {
            return BOTH;
        }
        for (GraphicsMode m : values()) {
            if (m.name().equals(n)) {
                return m;
            }
        }
        // Any unrecognised name gives BOTH rather than an exception, so a mistyped preference
        // still yields a working mode.
        return BOTH;
    }

    /** A label for menus and combo boxes. */
    public String getDescription() {
        return description;
    }

    /** True when vector graphics are reported to the host. */
    public boolean isVectorGraphicsEnabled() {
        return vector;
    }

    /** True when programmed symbols are reported to the host. */
    public boolean isProgrammedSymbolsEnabled() {
        return programmedSymbols;
    }
}
