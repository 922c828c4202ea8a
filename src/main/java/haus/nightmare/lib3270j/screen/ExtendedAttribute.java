package haus.nightmare.lib3270j.screen;

/**
 * Extended cell attribute
 */
public class ExtendedAttribute {
    
    /*
     * Base 3270 field colors.
     *
     * The base color is derived from the protected (0x20) and
     * intensify (0x0C == 0x08) bits of a field attribute.
     */

    public static byte getBase3270Color(int value) {
        // Bit 0x20 set means the field is protected. Intensified needs the 0x0C pair to equal
        // exactly 0x08, so 0x04 alone or 0x0C does not count.
        boolean prot = (value & 0x20) != 0;
        boolean intens = (value & 0x0C) == 0x08;

        // Example: 0x28 is protected and intensified, giving COLOR_BASE_INTENSIFY_PROTECT; 0x2C is
        // protected but not intensified, because 0x0C is not 0x08.
        if (prot)
            return intens
                ? ExtendedAttribute.COLOR_BASE_INTENSIFY_PROTECT
                : ExtendedAttribute.COLOR_BASE_NORMAL_PROTECT;
        else
            return intens
                ? ExtendedAttribute.COLOR_BASE_INTENSIFY_UNPROTECT
                : ExtendedAttribute.COLOR_BASE_NORMAL_UNPROTECT;
    }

    /**
     * Base color for unprotected, non-intensified fields
     */
    public static final byte COLOR_BASE_NORMAL_UNPROTECT = (byte) 0xf4;
    /**
     * Base color for unprotected, intensified fields
     */
    public static final byte COLOR_BASE_INTENSIFY_UNPROTECT = (byte) 0xf2;
    /**
     * Base color for protected, non-intensified fields
     */
    public static final byte COLOR_BASE_NORMAL_PROTECT = (byte) 0xf5;
    /**
     * Base color for protected, intensified fields
     */
    public static final byte COLOR_BASE_INTENSIFY_PROTECT = (byte) 0xf7;

    /*
     * Base character sets.
     */
    public static final byte CS_BASE = 0;
    /**
     * Character set codes held in cs; they are distinct values, not bit flags.
     */
    public static final byte CS_APL = 0x1;
    public static final byte CS_LINEDRAW = 0x2;
    public static final byte CS_DBCS = 0x3;
    public static final byte CS_GE = 0x4;

    public byte cs;

    /*
     * Base DBCS states.
     */
    public static final byte DB_NONE = 0;
    /**
     * DBCS state codes held in db; distinct values, not bit flags.
     */
    public static final byte DB_LEFT = 0x1;
    public static final byte DB_RIGHT = 0x2;
    public static final byte DB_SI = 0x3;
    public static final byte DB_SO = 0x4;

    public byte db;

    /*
     * Highlighting values.
     */

    /**
     * Blinking text
     */
    public static final byte GR_BLINK = (byte) 0x1;
    /**
     * Reverse video
     */
    public static final byte GR_REVERSE = (byte) 0x2;
    /**
     * Underscore
     */
    public static final byte GR_UNDERLINE  = (byte) 0x4;
    /**
     * Intensify
     */
    public static final byte GR_INTENSIFY   = (byte) 0x8;

    /**
     * Holds a combination of the GR_ flags, ORed together.
     */
    public byte gr;

    /*
     * SA values.
     */

    public byte ec;	// extended color attribute
    
    /*
     * Outline values
     */

    public static final byte OL_NONE = 0; // none apply
    public static final byte OL_UNDERLINE = 0x1; // underline
    public static final byte OL_RIGHT = 0x2; // right
    public static final byte OL_OVERLINE = 0x4; // overline
    public static final byte OL_LEFT = 0x8; // left
    /**
     * OL_BOX is 0xf, the OR of all four outline flags, so it can be tested like any of them.
     */
    public static final byte OL_BOX = 0xf; // box
    
    /**
     * Holds a combination of the OL_ bit flags.
     */
    public byte ol;	// outline attribute(s)

    public static final byte VL_NONE = 0;
    public static final byte VL_MANDATORY_FILL = 0x1;	// mandatory fill
    public static final byte VL_MANDATORY_ENTRY = 0x2;	// mandatory entry
    public static final byte VL_TRIGGER = 0x4;	// trigger

    /**
     * Holds a combination of the VL_ bit flags.
     */
    public byte vl;

    /*
     * Foreground and background colors.
     */

    public byte fg, bg;

    /*
     * Extended SA tr values.
     */

    public static final byte TR_DEFAULT = 0;
    public static final byte TR_OR = (byte) 0xf0;
    public static final byte TR_OPAQUE = (byte) 0xff;

    public byte tr;
    
    /*
     * Other state.
     */

    public byte ic;	/* programmed symbol index */
    public byte fa;	/* field attribute */

    /**
     * A char holds only one UTF-16 code unit, so characters beyond the Basic Multilingual Plane
     * cannot be stored here despite the name.
     */
    public char ucs4;
    
    public ExtendedAttribute() {		
    }

    /**
     * A null source leaves every attribute at zero, the same as the no-argument constructor.
     */
    public ExtendedAttribute(ExtendedAttribute other) {
        if (other != null) {
            copyFrom(other);
        }
    }

    /**
     * Resets every attribute, the field attribute included, so the cell no longer counts as a
     * field attribute.
     */
    public void clear() {
        ec = 0;
        fa = 0;
        fg = 0;
        bg = 0;
        gr = 0;
        cs = 0;
        ic = 0;
        db = 0;
        ol = 0;
        vl = 0;
        tr = 0;
        ucs4 = 0;
    }

    /**
     * Copies every attribute, so both cells compare alike field for field. other must not be null.
     */
    public void copyFrom(ExtendedAttribute other) {
        this.ec = other.ec;
        this.fa = other.fa;
        this.fg = other.fg;
        this.bg = other.bg;
        this.gr = other.gr;
        this.cs = other.cs;
        this.ic = other.ic;
        this.db = other.db;
        this.ol = other.ol;
        this.vl = other.vl;
        this.tr = other.tr;
        this.ucs4 = other.ucs4;
    }

    /**
     * Check if this cell is a field attribute.
     */
    public boolean isFieldAttribute() {
        // Any nonzero fa marks a field attribute cell, so a field attribute whose value is 0
        // cannot be told apart from an ordinary cell.
        return fa != 0;
    }

    @Override
    public String toString() {
        // Masking with 0xFF prints bytes as 00 to ff rather than sign-extended negatives. db, ol,
        // vl, tr, ic and fa-related state other than fa are not shown.
        return String.format("EA[ec=%02x fa=%02x fg=%02x bg=%02x gr=%02x cs=%02x u=%04x]",
            ec & 0xFF, fa & 0xFF, fg & 0xFF, bg & 0xFF, gr & 0xFF, cs & 0xFF, (int) ucs4);
    }
}
