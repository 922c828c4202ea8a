package com.ibm.eNetwork.ECL;

/**
 * Backward compatible API surface preserving legacy ECL constants.
 */
public interface ECLConstants extends haus.nightmare.lib3270j.ecl.ECLConstants {

  /** Plane selector. */
  public static final int TEXT_PLANE = 1;

  /** Plane selector. */
  public static final int COLOR_PLANE = 2;

  /** Plane selector. */
  public static final int GRID_PLANE = 0x08;

  /** Plane selector. */
  public static final int FIELD_PLANE = 0x10;

  /** Plane selector. */
  public static final int EXFIELD_PLANE = 0x20;

  /** Plane selector. */
  public static final int NLS_PLANE = 0x40;

  /** Plane selector. */
  public static final int HOST_PLANE = 0x80;

  /** Plane selector. */
  public static final int RAWTEXT_PLANE = 0x100;

  /** Plane selector. */
  public static final int DBCS_PLANE = 0x04;

  /** Plane selector. */
  public static final int COLOR_ATTRIBUTES_PLANE = 0x200;

  /** All plane selector. */
  public static final int ALL_PLANES = 319;

  /** Search direction. */
  public static final int SEARCH_FORWARD = 1;

  /** Search direction. */
  public static final int SEARCH_BACKWARD = 2;

  /** Search field selector. */
  public static final int ALL_FIELDS = 0;

  /** Search field selector. */
  public static final int MODIFIED_FIELD = 1;

  /** Search field selector. */
  public static final int HILIGHT_FIELD = 0x10;

  /** Search field selector. */
  public static final int PROTECTED_FIELD = 0x20;

  /** Search field selector. */
  public static final int ALPHANUM_FIELD = 2;

  /** Search field selector. */
  public static final int DISPLAYABLE_FIELD = 0x40;

  /** Search field selector. */
  public static final int PENDETECTABLE_FIELD = 0x80;

  /** Search field selector. */
  public static final int UNMODIFIED_FIELD = 0x100;

  /** Search field selector. */
  public static final int NUMERIC_FIELD = 0x200;

  /** Search field selector. */
  public static final int LOLIGHT_FIELD = 0x1000;

  /** Search field selector. */
  public static final int UNPROTECTED_FIELD = 0x2000;

  /** Search field selector. */
  public static final int NON_DISPLAYABLE_FIELD = 0x4000;

  /** Search field selector. */
  public static final int NON_PENDETECTABLE_FIELD = 0x8000;

  /** Enter key string. */
  public static final String ENTER_STR = "[enter]";

  /** Clear key string. */
  public static final String CLEAR_STR = "[clear]";

  /** Reset key string. */
  public static final String RESET_STR = "[reset]";

  /** Tab key string. */
  public static final String TAB_STR = "[tab]";

  /** Forward tab key string. */
  public static final String FWDTAB_STR = "[tab]";

  /** Backtab key string. */
  public static final String BACKTAB_STR = "[backtab]";

  /** Backspace key string. */
  public static final String BACKSP_STR = "[backspace]";

  /** Delete key string. */
  public static final String DELCHAR_STR = "[delete]";

  /** Insert key string. */
  public static final String INSERT_STR = "[insert]";

  /** Home key string. */
  public static final String HOME_STR = "[home]";

  /** Newline key string. */
  public static final String NEWLINE_STR = "[newline]";

  /** Endline key string. */
  public static final String ENDLINE_STR = "[eof]";

  /** Erase-to-end key string. */
  public static final String ERASEEOF_STR = "[eraseeof]";

  /** Erase-field key string. */
  public static final String ERASEFLD_STR = "[erasefld]";

  /** Erase-input key string. */
  public static final String ERASEINPUT_STR = "[erinp]";

  /** ATTN key string. */
  public static final String ATTN_STR = "[attn]";

  /** SYS REQ key string. */
  public static final String SYSREQ_STR = "[sysreq]";

  /** Dup key string. */
  public static final String DUP_STR = "[dup]";

  /** Field mark key string. */
  public static final String FLDMRK_STR = "[fieldmark]";

  /** PA1 key string. */
  public static final String PA1_STR = "[pa1]";

  /** PA2 key string. */
  public static final String PA2_STR = "[pa2]";

  /** PA3 key string. */
  public static final String PA3_STR = "[pa3]";

  /** Cursor up key string. */
  public static final String CURUP_STR = "[up]";

  /** Cursor down key string. */
  public static final String CURDOWN_STR = "[down]";

  /** Cursor left key string. */
  public static final String CURLEFT_STR = "[left]";

  /** Cursor right key string. */
  public static final String CURRIGHT_STR = "[right]";

  /** Page up key string. */
  public static final String PAGEUP_STR = "[pageup]";

  /** Page down key string. */
  public static final String PAGEDWN_STR = "[pagedn]";

  /** Copy key string. */
  public static final String COPY_STR = "[copy]";

  /** Paste key string. */
  public static final String PASTE_STR = "[paste]";

  /** Cut key string. */
  public static final String CUT_STR = "[cut]";

  /** Select all key string. */
  public static final String SELECTALL_STR = "[selectall]";

  /** PF1 key string. */
  public static final String F1_STR = "[pf1]";

  /** PF2 key string. */
  public static final String F2_STR = "[pf2]";

  /** PF3 key string. */
  public static final String F3_STR = "[pf3]";

  /** PF4 key string. */
  public static final String F4_STR = "[pf4]";

  /** PF5 key string. */
  public static final String F5_STR = "[pf5]";

  /** PF6 key string. */
  public static final String F6_STR = "[pf6]";

  /** PF7 key string. */
  public static final String F7_STR = "[pf7]";

  /** PF8 key string. */
  public static final String F8_STR = "[pf8]";

  /** PF9 key string. */
  public static final String F9_STR = "[pf9]";

  /** PF10 key string. */
  public static final String F10_STR = "[pf10]";

  /** PF11 key string. */
  public static final String F11_STR = "[pf11]";

  /** PF12 key string. */
  public static final String F12_STR = "[pf12]";

  /** PF13 key string. */
  public static final String F13_STR = "[pf13]";

  /** PF14 key string. */
  public static final String F14_STR = "[pf14]";

  /** PF15 key string. */
  public static final String F15_STR = "[pf15]";

  /** PF16 key string. */
  public static final String F16_STR = "[pf16]";

  /** PF17 key string. */
  public static final String F17_STR = "[pf17]";

  /** PF18 key string. */
  public static final String F18_STR = "[pf18]";

  /** PF19 key string. */
  public static final String F19_STR = "[pf19]";

  /** PF20 key string. */
  public static final String F20_STR = "[pf20]";

  /** PF21 key string. */
  public static final String F21_STR = "[pf21]";

  /** PF22 key string. */
  public static final String F22_STR = "[pf22]";

  /** PF23 key string. */
  public static final String F23_STR = "[pf23]";

  /** PF24 key string. */
  public static final String F24_STR = "[pf24]";

  /** Shifted PF1 key string. */
  public static final String SHIFT_F1_STR = "[Spf1]";

  /** Shifted PF2 key string. */
  public static final String SHIFT_F2_STR = "[Spf2]";

  /** Shifted PF3 key string. */
  public static final String SHIFT_F3_STR = "[Spf3]";

  /** Shifted PF4 key string. */
  public static final String SHIFT_F4_STR = "[Spf4]";

  /** Shifted PF5 key string. */
  public static final String SHIFT_F5_STR = "[Spf5]";

  /** Shifted PF6 key string. */
  public static final String SHIFT_F6_STR = "[Spf6]";

  /** Shifted PF7 key string. */
  public static final String SHIFT_F7_STR = "[Spf7]";

  /** Shifted PF8 key string. */
  public static final String SHIFT_F8_STR = "[Spf8]";

  /** Shifted PF9 key string. */
  public static final String SHIFT_F9_STR = "[Spf9]";

  /** Shifted PF10 key string. */
  public static final String SHIFT_F10_STR = "[Spf10]";

  /** Shifted PF11 key string. */
  public static final String SHIFT_F11_STR = "[Spf11]";

  /** Shifted PF12 key string. */
  public static final String SHIFT_F12_STR = "[Spf12]";

  /** Shifted PF13 key string. */
  public static final String SHIFT_F13_STR = "[Spf13]";

  /** Shifted PF14 key string. */
  public static final String SHIFT_F14_STR = "[Spf14]";

  /** Shifted PF15 key string. */
  public static final String SHIFT_F15_STR = "[Spf15]";

  /** Shifted PF16 key string. */
  public static final String SHIFT_F16_STR = "[Spf16]";

  /** Shifted PF17 key string. */
  public static final String SHIFT_F17_STR = "[Spf17]";

  /** Shifted PF18 key string. */
  public static final String SHIFT_F18_STR = "[Spf18]";

  /** Shifted PF19 key string. */
  public static final String SHIFT_F19_STR = "[Spf19]";

  /** Shifted PF20 key string. */
  public static final String SHIFT_F20_STR = "[Spf20]";

  /** Protected field attribute bit. */
  public static final short ATTR_PROTECTED = 0x20;

  /** Alphanumeric field attribute bit. */
  public static final short ATTR_ALPHANUM = 0x10;

  /** Display field attribute bit 1. */
  public static final short ATTR_DISPLAY1 = 0x08;

  /** Display field attribute bit 2. */
  public static final short ATTR_DISPLAY2 = 0x04;

  /** Modified field attribute bit. */
  public static final short ATTR_MDT = 0x01;

  /** Underline extended attribute flag. */
  public static final short EXT_ATTR_3270_UNDERLINE = 0xc0;

  /** Reverse extended attribute flag. */
  public static final short EXT_ATTR_3270_REVERSE = 0x80;

  /** Blink extended attribute flag. */
  public static final short EXT_ATTR_3270_BLINK = 0x40;

  /** EBCDIC extended attribute flag. */
  public static final short EXT_ATTR_3270_EBCDIC = 0;

  /** No timeout value. */
  public static final int NO_TIMEOUT = -1;

}
