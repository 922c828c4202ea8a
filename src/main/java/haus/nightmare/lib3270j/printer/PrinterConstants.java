package haus.nightmare.lib3270j.printer;

/**
 * Constants used by the 3270 printer engine.
 * <p>
 * Contains LU type identification, SCS control codes, SCS extended sequences,
 * printer-specific 3270 data stream orders, status codes, device types, and
 * other constants needed for printer stream processing.
 */
public final class PrinterConstants {

    private PrinterConstants() {
        // utility class
    }

    // ------------------------------------------------------------------
    // LU Types (TN3270E BIND negotiation)
    // ------------------------------------------------------------------
    public static final short LU_TYPE_UNKNOWN = 0x00;
    /**
     * These values are compared against the LU type carried in the BIND. Type 1 selects SCS
     * parsing and type 3 selects 3270 data stream parsing.
     */
    public static final short LU_TYPE_1_SCS  = 0x01; // SCS data stream
    public static final short LU_TYPE_3_DS   = 0x03; // 3270 data stream

    // ------------------------------------------------------------------
    // Device types negotiated over TN3270E
    // ------------------------------------------------------------------
    public static final String DEV_IBM_3287_1 = "IBM-3287-1";
    public static final String DEV_IBM_3287_2 = "IBM-3287-2";
    public static final String DEV_IBM_3286_2 = "IBM-3286-2";
    public static final String DEV_IBM_387_1  = "IBM-387-1";
    public static final String DEV_IBM_387_2  = "IBM-387-2";

    // ------------------------------------------------------------------
    // SCS control codes
    // ------------------------------------------------------------------
    public static final int SCS_NUL  = 0x00;
    public static final int SCS_NOP  = 0x03;
    /**
     * Several SCS codes equal 3270 order bytes: 0x05 is also ORDER_PT, 0x08 is ORDER_GE, 0x15 is
     * ORDER_NL, and 0x0C and 0x0D are ORDER_FF and ORDER_CR. Decoding therefore depends on whether
     * the LU type is SCS or 3270 data stream.
     */
    public static final int SCS_VCS  = 0x04;   // Vertical Channel Select
    public static final int SCS_HT   = 0x05;   // Horizontal Tab
    public static final int SCS_RNLS = 0x06;   // Required New Line Select (RNL)
    /**
     * Same byte as SCS_RNLS. Both names exist, so code may use either, but a switch may list only
     * one.
     */
    public static final int SCS_RNL  = 0x06;   // alias
    public static final int SCS_RCR  = 0x07;   // Required Carriage Return
    public static final int SCS_GE   = 0x08;
    public static final int SCS_VT   = 0x0B;   // Vertical Tab
    public static final int SCS_FF   = 0x0C;   // Form Feed
    public static final int SCS_CR   = 0x0D;   // Carriage Return
    public static final int SCS_SO   = 0x0E;
    public static final int SCS_SI   = 0x0F;
    public static final int SCS_ENP  = 0x14;   // Enable Presentation
    public static final int SCS_NL   = 0x15;   // New Line
    public static final int SCS_BS   = 0x16;
    public static final int SCS_POC  = 0x17;   // Place Operator Controls
    public static final int SCS_INP  = 0x24;   // Inhibit Presentation
    public static final int SCS_LF   = 0x25;
    public static final int SCS_BEL  = 0x2F;
    public static final int SCS_IRS  = 0x33;   // Interrecord Separator
    public static final int SCS_PP   = 0x34;   // Print Position
    public static final int SCS_TRN  = 0x35;   // Transparent
    /**
     * Same byte as SCS_TRN. A switch may list only one of the two names.
     */
    public static final int SCS_TRS  = 0x35;   // alias for SCS_TRN
    public static final int SCS_NBS  = 0x36;   // Numeric Backspace
    public static final int SCS_SUB  = 0x3F;
    public static final int SCS_SP   = 0x40;
    public static final int SCS_RSP  = 0x41;   // Required Space

    // Prefix of 2-byte SCS sequences (0x2B followed by a sub-command byte).
    public static final int SCS_PREFIX_2B = 0x2B;

    // ------------------------------------------------------------------
    // SCS extended sequences (sub-command byte following x'2B')
    // ------------------------------------------------------------------
    // SA — Select Attribute (x'2B' SA b1 ...)
    public static final int SCS_SA = 0x28;

    // Primary codes after 0x2B
    public static final int SCS_SHF    = 0xC1;  // Set Horizontal Format
    public static final int SCS_SHF_ALT = 0xD1; // Set Horizontal Format (alternate)
    public static final int SCS_SVF    = 0xC2;  // Set Vertical Format
    public static final int SCS_SVF_ALT = 0xD2; // Set Vertical Format (alternate)
    public static final int SCS_SLD    = 0xC6;  // Set Line Density
    public static final int SCS_SLD_ALT = 0xD6; // Set Line Density (alternate)
    /**
     * Shares 0xD2 with SCS_SVF_ALT, so the two cannot both be case labels in one Java switch.
     * Callers must tell them apart by context.
     */
    public static final int SCS_SPD    = 0xD2;  // Set Presentation Density
    /**
     * Same value as PP_VERT_ABS, and SCS_GEA matches PP_HORIZ_ABS. Each pair is read in a
     * different position of the sequence.
     */
    public static final int SCS_PPV    = 0xC4;  // Print Position Vertical
    /**
     * Shares 0xC6 with SCS_SLD for the same reason. A switch on the byte after 0x2B can use only
     * one of them.
     */
    public static final int SCS_PPA    = 0xC6;  // Print Position Absolute
    public static final int SCS_GEA    = 0xC8;  // Graphic Escape with Attribute
    public static final int SCS_STO    = 0xD3;  // Set Text Orientation
    public static final int SCS_SCS    = 0xD4;  // Select Character Set
    public static final int SCS_SEAC   = 0xD5;  // Select Extended Attribute Color

    // SPD (Set Presentation Density) sub-command (x'2B' SPD sub-cmd ...)
    public static final int SPD_TYPE_ID = 0x29; // x'2B' x'29' — Set presentation density

    // PP vertical/horizontal sub-commands
    public static final int PP_VERT_ABS  = 0xC4;
    public static final int PP_VERT_REL  = 0x4C;
    public static final int PP_HORIZ_ABS = 0xC8;
    public static final int PP_HORIZ_REL = 0x48;

    // SA (Select Attribute) type identifiers (x'2B' x'28' type-id value ...)
    public static final int SA_RESET          = 0x00;
    public static final int SA_HILITE         = 0x41;
    public static final int SA_COLOR          = 0x42;
    public static final int SA_CHARSET        = 0x43;
    public static final int SA_EXT_HILITE     = 0x45;

    // SA highlight/color values
    public static final int SEAC_DEFAULT       = 0x00;
    /**
     * Equals SEAC_DEFAULT. Both names mean "no highlight".
     */
    public static final int SEAC_NORMAL        = 0x00;
    public static final int SEAC_BLINK         = 0xF1;
    public static final int SEAC_REVERSE       = 0xF2;
    public static final int SEAC_UNDERLINE     = 0xF4;
    public static final int SEAC_ITALIC        = 0xF8;
    public static final int SEAC_EMPHASIZED    = 0xF9;
    public static final int SEAC_DOUBLE_STRIKE = 0xFA;
    public static final int SEAC_SUPERSCRIPT   = 0xFB;
    public static final int SEAC_SUBSCRIPT     = 0xFC;

    // GEA (Graphic Escape Action) action codes
    public static final int GEA_NO_SUBSTITUTION       = 0x00;
    public static final int GEA_SUBSTITUTE_SPECIFIED  = 0x01;
    public static final int GEA_INHIBIT_INVALID       = 0x02;

    // Line presentation constants
    public static final int POS_ABSOLUTE = 0x01;
    public static final int POS_RELATIVE = 0x02;

    // ------------------------------------------------------------------
    // Printer-specific 3270 orders
    // ------------------------------------------------------------------
    public static final int ORDER_SBA = 0x11;   // Set Buffer Address
    public static final int ORDER_SF  = 0x1D;   // Start Field
    public static final int ORDER_SFE = 0x29;   // Start Field Extended
    public static final int ORDER_SA  = 0x28;   // Set Attribute (3270 order; distinct from SCS_SA)
    public static final int ORDER_MF  = 0x2C;   // Modify Field
    public static final int ORDER_IC  = 0x13;   // Insert Cursor
    public static final int ORDER_PT  = 0x05;   // Program Tab
    public static final int ORDER_RA  = 0x3C;   // Repeat to Address
    public static final int ORDER_EUA = 0x12;   // Erase Unprotected to Address
    public static final int ORDER_GE  = 0x08;   // Graphic Escape
    public static final int ORDER_NL  = 0x15;   // New Line (3270 order)
    public static final int ORDER_EM  = 0x19;   // End of Medium
    public static final int ORDER_FF  = 0x0C;   // Form Feed (3270 order)
    public static final int ORDER_CR  = 0x0D;   // Carriage Return (3270 order)

    // ------------------------------------------------------------------
    // Printer status constants for listeners
    // ------------------------------------------------------------------
    public static final int STATUS_CONNECTING     = 0x028A; // 650
    public static final int STATUS_NEGOTIATING    = 0x028B; // 651
    public static final int STATUS_CONNECTED      = 0x028C; // 652
    public static final int STATUS_SECURITY       = 0x028E; // 654
    public static final int STATUS_BIND_ERROR     = 0x028F; // 655
    public static final int STATUS_DISCONNECTED   = 0x0290; // 656

    public static final int STATUS_PRINTER_READY  = 0x02BC; // 700
    public static final int STATUS_PRINTING       = 0x02BD; // 701
    public static final int STATUS_PAGE_COMPLETE  = 0x02BE; // 702
    public static final int STATUS_JOB_COMPLETE   = 0x02BF; // 703
    public static final int STATUS_PRINTER_BUSY   = 0x02C0; // 704
    public static final int STATUS_PRINTER_ERROR  = 0x02C1; // 705
    public static final int STATUS_PRINTER_CLOSED = 0x02C2; // 706

    // ------------------------------------------------------------------
    // Default page geometry (in character cells)
    // ------------------------------------------------------------------
    public static final int DEFAULT_MPP = 80;
    /**
     * At 6 lines per inch, 66 lines fill an 11-inch form. At 10 characters per inch, 80 columns
     * span 8 inches.
     */
    public static final int DEFAULT_MPL = 66;   // 66 lines x 80 cols at 10cpi/6lpi
    public static final int DEFAULT_CPI = 10;
    public static final int DEFAULT_LPI = 6;

    // ------------------------------------------------------------------
    // Write Control Character (WCC) bits for printer Write commands
    // ------------------------------------------------------------------
    public static final int WCC_START_PRINT_BIT = 0x08;
    /**
     * The print format is (wcc & 0x30) >> 4. For example, WCC 0x38 has the start-print bit 0x08 set
     * and format 3, which is 80 columns.
     */
    public static final int WCC_PRINT_FORMAT_MASK = 0x30;

    // WCC Print Format Codes
    public static final int PRINT_FMT_UNFORMATTED = 0x00;
    public static final int PRINT_FMT_40_COL      = 0x01;
    public static final int PRINT_FMT_64_COL      = 0x02;
    public static final int PRINT_FMT_80_COL      = 0x03;
}
