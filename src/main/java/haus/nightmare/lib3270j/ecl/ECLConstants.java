package haus.nightmare.lib3270j.ecl;

/**
 * ECL Constants Interface
 * 
 * <p>This interface defines all constants used throughout the ECL API.
 * 
 * <p>Constants are organized by category:
 * <ul>
 *   <li>Plane types</li>
 *   <li>Colors (0-15) - 3270 color codes</li>
 *   <li>Highlights - 3270 extended attribute values</li>
 *   <li>Search directions</li>
 *   <li>Operator inhibit reasons</li>
 *   <li>Field types</li>
 *   <li>Status field values</li>
 * </ul>
 * 
 */
public interface ECLConstants {
    
    // ========== Plane Types ==========
    
    /** Text plane */
    int PLANE_TEXT = 1;
    
    /** Color attribute plane */
    int PLANE_COLOR = 2;
    
    /** Highlighting attribute plane */
    int PLANE_HILITE = 3;
    
    /** Extended attribute plane (combined color + hilite) */
    int PLANE_EXTENDED = 4;
    
    /** Field attribute map plane */
    int PLANE_FIELD = 5;
    
    /** DBCS data plane */
    int PLANE_DBCS = 6;
    
    /** Grid plane */
    int PLANE_GRID = 8;
    
    // ========== Plane bitmask flags ==========
    
    /** Text plane */
    int TEXT_PLANE = 0x01;
    
    /** Color plane */
    int COLOR_PLANE = 0x02;
    
    /** DBCS attribute plane */
    int DBCS_PLANE = 0x04;
    
    /** Grid plane */
    int GRID_PLANE = 0x08;
    
    /** Field attribute plane */
    int FIELD_PLANE = 0x10;
    
    /** Extended field attribute plane */
    int EXFIELD_PLANE = 0x20;
    
    /** NLS plane */
    int NLS_PLANE = 0x40;
    
    /** Host destination plane */
    int HOST_PLANE = 0x80;
    
    /** Raw text plane */
    int RAWTEXT_PLANE = 0x100;
    
    /** Color attributes plane */
    int COLOR_ATTRIBUTES_PLANE = 0x200;
    
    /** All planes bitmask */
    int ALL_PLANES = 0x13F;
    
    // ========== Colors (3270 color codes) ==========
    
    /** Colors */
    char COLOR_NEUTRAL_BLACK = 0x00;  // '\x00'
    /**
     * The values 0x00 to 0x0F are stored as char so they can be placed straight into a plane
     * buffer. The ones that match control characters, such as 0x09, 0x0A, 0x0C and 0x0D, are still
     * plain color codes here.
     */
    char COLOR_BLUE = 0x01;           // '\x01'
    char COLOR_RED = 0x02;            // '\x02'
    char COLOR_PINK = 0x03;           // '\x03'
    char COLOR_GREEN = 0x04;          // '\x04'
    char COLOR_TURQUOISE = 0x05;      // '\x05'
    char COLOR_YELLOW = 0x06;         // '\x06'
    char COLOR_NEUTRAL_WHITE = 0x07;  // '\x07'
    char COLOR_BLACK = 0x08;          // '\x08'
    char COLOR_DEEP_BLUE = 0x09;      // '\t'
    char COLOR_ORANGE = 0x0A;         // '\n'
    char COLOR_PURPLE = 0x0B;         // '\x0b'
    char COLOR_PALE_GREEN = 0x0C;     // '\f'
    char COLOR_PALE_TURQUOISE = 0x0D; // '\r'
    char COLOR_GREY = 0x0E;           // '\x0e'
    char COLOR_WHITE = 0x0F;          // '\x0f'
    
    // ========== Highlights (3270 extended attribute values) ==========
    
    /** Highlight values */
    char HILITE_DEFAULT = 0x00;
    /**
     * These highlight values are separate bits above 0xF0, so BLINK, REVERSE and UNDERSCORE never
     * overlap. HILITE_DEFAULT is zero and has no bit set.
     */
    char HILITE_BLINK = 0xF1;
    char HILITE_REVERSE = 0xF2;
    char HILITE_UNDERSCORE = 0xF4;
    
    // ========== Search Directions ==========
    
    /** Search directions */
    int SEARCH_FORWARD = 0x01;
    /**
     * SEARCH_* and DIR_* share the values 1 and 2. A method that accepts one of the two sets
     * cannot tell them apart.
     */
    int SEARCH_BACKWARD = 0x02;
    
    // ========== Move Directions ==========
    
    /** Move/translate directions */
    int DIR_FORWARD = 0x01;
    int DIR_BACKWARD = 0x02;
    
    // ========== Operator Inhibit Reasons ==========
    
    /** Operator Inhibit Reasons */
    int INHIBIT_NOT_INHIBITED = 0x0;
    /**
     * Inhibit reasons are sequential codes, not bit flags, so they can be compared for equality
     * but not combined.
     */
    int INHIBIT_SYSTEM_LOCK = 0x1;
    int INHIBIT_NUMERIC_ONLY = 0x2;
    int INHIBIT_PROTECTED_FIELD = 0x3;
    int INHIBIT_OVERFLOW = 0x4;
    int INHIBIT_COMM_CHECK = 0x5;
    int INHIBIT_OPERATOR_DUE = 0x6;
    
    // ========== Field Types ==========
    
    /** Field types */
    int TYPE_ALPHANUMERIC = 0x00;
    int TYPE_NUMERIC = 0x01;
    int TYPE_DBCS = 0x02;
    
    /** Field Type Extensions */
    int ALPHANUMERIC_NORMAL = 0x00;
    /**
     * These values equal TYPE_ALPHANUMERIC, TYPE_NUMERIC and TYPE_DBCS, so either set may be
     * compared against the same field-type value.
     */
    int ALPHANUMERIC_NUMERIC = 0x01;
    int ALPHANUMERIC_DBCS = 0x02;
    
    // ========== Status Field Values ==========
    
    /** Status Field values */
    int STATUS_READY = 0;
    /**
     * Status values start at 0 with STATUS_READY and do not line up with the INHIBIT_* codes. For
     * example, the value 4 is INHIBIT_OVERFLOW but STATUS_X_WAIT.
     */
    int STATUS_X_SYSTEM = 1;
    int STATUS_X_NUM = 2;
    int STATUS_X_PROT = 3;
    int STATUS_X_WAIT = 4;
    int STATUS_X_INSERT = 5;
    int STATUS_X_COMM = 6;
    int STATUS_X_OVERFLOW = 7;
    int STATUS_X_OP = 8;
}
