package haus.nightmare.lib3270j.ecl.screenreco;

import haus.nightmare.lib3270j.ecl.ECLOIA;
import haus.nightmare.lib3270j.ecl.ECLPS;

/**
 * This ECLScreenDescriptor is used to match a text pattern somewhere on the screen.<br>
 *
 * An ECLSDString has the following form in its most complex::<br>
 *
 * <PRE>
 *     &lt;string [row="<i>startrow</i>"] [col="<i>startcol</i>"] [pos="<i>position</i>"]<br>
 *         [erow="<i>endrow</i>"] [ecol="<i>endcol</i>"]<br>
 *         [casesense="<i>casesense</i>"] [wrap="<i>wrap</i>"]<br>
 *         [optional="<i>optional</i>"]&gt;<br>
 * </PRE>
 *
 * which in its simplest form:<br>
 *
 * <PRE>
 *     &lt;string/&gt;
 * </PRE>
 *
 */
public class ECLSDString extends ECLScreenDescriptor {

    private static final long serialVersionUID = 1L;
    
    // Constants

    /** 
     * Constant indicating a string of a certain length at a certain position.
     */
    public static final int STRING_ABSOLUTE = 1;

    /**
     * Constant indicating a string in a rectangle.
     */
    public static final int STRING_INRECT = 2;

    // Local Variables

    /** 
     * The string to match
     */
    private String text;

    /** 
     * The type of string reconginition: STRING_ABSOLUTE or STRING_INRECT.
     */
    private int stringType = STRING_INRECT;

    /** 
     * The row in the rectangle at which to begin matching.
     */
    private int srow = 1;

    /** 
     * The column in the rectangle at which to begin matching.
     */
    private int scol = 1;

    /** 
     * The row in the rectangle at which to end matching.
     */
    private int erow = -1;

    /** 
     * The ending column in the rectangle at which to end matching.
     */
    private int ecol = -1;

    /** 
     * True if the string matching is case sensitive.
     */
    private boolean caseSense = false;

    /** 
     * The one based screen position for STRING_ABSOLUTE matching.
     */
    private int pos = -1;

    /** 
     * True if string matching wraps to the next line if needed.
     */
    private boolean wrap = false;

    // Constructors    

    /**
     * Creates a new ECLSDString with empty text.
     */
    public ECLSDString() {
        // This form leaves pos at -1, srow and scol at 1 and erow and ecol at -1, with
        // STRING_INRECT as the type.
        text = "";
    }

    /**
     * Creates a new ECLSDString to hold a text string to be
     * matched to the text anywhere on a screen
     *
     * @param text Text to match anywhere on the screen
     */
    public ECLSDString(String text) {
        // This form leaves srow, scol, erow and ecol at zero, so checkMatch searches the whole
        // screen for the text.
        super(false);


        if (text == null) {
            this.text = "";
        } else {
            this.text = text;
        }
        this.srow = 0;
        this.scol = 0;
        this.erow = 0;
        this.ecol = 0;

        this.stringType = STRING_INRECT;
    }

    /**
     * Creates a new ECLSDString to hold a text string to be
     * matched at a given position on a screen
     *
     * @param text Text to match on the screen
     * @param pos One based screen position of the text
     * @param caseSense Whether or not to do a case sensitive search
     */
    public ECLSDString(String text, int pos, boolean caseSense) {
        this(text, pos, caseSense, false);
    }

    /**
     * Creates a new ECLSDString to hold a text string to be
     * matched at a given position on a screen
     *
     * @param text Text to match on the screen
     * @param pos One based screen position of the text
     * @param caseSense Whether or not to do a case sensitive search
     * @param optional Whether or not the string is optional or not
     */
    public ECLSDString(String text, int pos, boolean caseSense,
            boolean optional) {
        // A pos greater than zero makes checkMatch compare at that position before it looks at any
        // row or column.
        super(optional);

        if (text == null) {
            this.text = "";
        } else {
            this.text = text;
        }
        this.pos = pos;
        this.caseSense = caseSense;
        stringType = STRING_ABSOLUTE;
    }

    /**
     * Creates a new ECLSDString to hold a text string to be
     * matched at a given row and column on a screen
     *
     * @param text Text to match on the screen
     * @param srow Starting row of the text
     * @param scol Starting column of the text
     */
    public ECLSDString(String text, int srow, int scol) {
        this(text, srow, scol, false, false);
    }

    /**
     * Creates a new ECLSDString to hold a text string to be
     * matched at a given row and column on a screen
     *
     * @param text Text to match on the screen
     * @param srow Starting row of the text
     * @param scol Starting column of the text
     * @param caseSense Whether or not to do a case sensitive search
     */
    public ECLSDString(String text, int srow, int scol, boolean caseSense) {
        this(text, srow, scol, caseSense, false);
    }

    /**
     * Creates a new ECLSDString to hold a text string to be
     * matched at a given row and column on a screen
     *
     * @param text Text to match on the screen
     * @param srow Starting row of the text
     * @param scol Starting column of the text
     * @param caseSense Whether or not to do a case sensitive search
     * @param optional Whether or not the string is optional or not
     */
    public ECLSDString(String text, int srow, int scol,
            boolean caseSense, boolean optional) {
        // Setting erow and ecol to -1 means format writes no erow or ecol. With STRING_ABSOLUTE
        // set, checkMatch compares the text exactly at srow/scol, unless pos was set above zero.
        super(optional);

        if (text == null) {
            this.text = "";
        } else {
            this.text = text;
        }
        this.srow = srow;
        this.scol = scol;
        this.erow = -1;
        this.ecol = -1;
        this.caseSense = caseSense;
        stringType = STRING_ABSOLUTE;
    }

    /**
     * A complex type of string matching where the match begins at the row
     * and column from the srow and scol and continue in the rectangle (which
     * is defined as the stuff on the screen between the staring row and the
     * ending row and between the starting column and the ending column.
     * If the option 'wrap' is true, the matching will "wrap" to the next line
     * if needed.
     *
     * @param text Text to match on the screen
     * @param srow Starting row to begin text search
     * @param scol Starting column to begin text search
     * @param erow Ening row
     * @param ecol Ending column
     * @param caseSense Whether or not to do a case sensitive search
     * @param optional Whether or not the string is optional or not
     */
    public ECLSDString(String text, int srow, int scol,
            int erow, int ecol, boolean caseSense, boolean optional) {
        this(text, srow, scol, erow, ecol, caseSense, optional, false);
    }

    /**
     * A complex type of string matching where the match begins at the row
     * and column from the srow and scol and continue in the rectangle (which
     * is defined as the stuff on the screen between the staring row and the
     * ending row and between the starting column and the ending column.
     * If the option 'wrap' is true, the matching will "wrap" to the next line
     * if needed.
     *
     * @param text Text to match on the screen
     * @param srow Starting row to begin text search
     * @param scol Starting column to begin text search
     * @param erow Ening row
     * @param ecol Ending column
     * @param caseSense Whether or not to do a case sensitive search
     * @param optional Whether or not the string is optional or not
     * @param wrap Whether or not the string matching to wrap at the end of the
     * line or not
     * @see getSRow
     */
    public ECLSDString(String text, int srow, int scol,
            int erow, int ecol, boolean caseSense,
            boolean optional, boolean wrap) {
        // Values of zero or less for the start fall back to row or column 1. Values of zero or
        // less for the end fall back to the last screen row or column.
        super(optional);

        if (text == null) {
            this.text = "";
        } else {
            this.text = text;
        }
        this.srow = srow;
        this.scol = scol;
        this.erow = erow;
        this.ecol = ecol;

        this.caseSense = caseSense;

        this.wrap = wrap;

        stringType = STRING_INRECT;
    }

    // Accessor methods

    /**
     * Returns the text for the ECLSDString.
     *
     * @return text
     * @see setText
     */
    public String getText() {
        return text;
    }

    /**
     * Returns the text for the ECLSDString.
     *
     * @return text
     * @see setText
     */
    public String GetText() {
        return text;
    }

    /**
     * Returns the text for the ECLSDString.
     *
     * @return text
     * @see setText
     */
    public String GetString() {
        return text;
    }

    /**
     * Returns the text for the ECLSDString.
     *
     * @return text
     * @see setText
     */
    public String getString() {
        return text;
    }

    /**
     * Sets the text of the ECLSDString.
     *
     * @param text Text to set for the ECLSDString
     * @see getText
     */
    public void setText(String text) {
        // A null is stored as "", and an empty text always matches in checkMatch.
        if (text == null) {
            this.text = "";
        } else {
            this.text = text;
        }
    }

    /**
     * Sets the text of the ECLSDString.
     *
     * @param text Text to set for the ECLSDString
     * @see getText
     */
    public void SetText(String text) {
        this.setText(text);
    }

    /**
     * Sets the text of the ECLSDString.
     *
     * @param text Text to set for the ECLSDString
     * @see getText
     */
    public void SetString(String text) {
        this.setText(text);
    }

    /**
     * Sets the text of the ECLSDString.
     *
     * @param text Text to set for the ECLSDString
     * @see getText
     */
    public void setString(String text) {
        this.setText(text);
    }

    /**
     * Get the start row in the rectangle for the string to be matched.
     *
     * @return The row in the rectangle to begin matching.
     */
    public int getRow() {
        return srow;
    }

    /**
     * Get the start row in the rectangle for the string to be matched.
     *
     * @return The row in the rectangle to begin matching.
     */
    public int GetRow() {
        return srow;
    }

    /**
     * Get the start row in the rectangle for the string to be matched.
     *
     * @return The row in the rectangle to begin matching.
     */
    public int getSRow() {
        return srow;
    }

    /**
     * Get the start row in the rectangle for the string to be matched.
     *
     * @return The row in the rectangle to begin matching.
     */
    public int GetSRow() {
        return srow;
    }

    /**
     * Set the start row in the rectangle for the string to be matched.
     *
     * @param row The row in the rectangle to begin matching.
     * @see setCol
     */
    public void setRow(int row) {
        this.srow = row;
    }

    /**
     * Set the start row in the rectangle for the string to be matched.
     *
     * @param row The row in the rectangle to begin matching.
     * @see setCol
     */
    public void SetRow(int row) {
        this.setRow(row);
    }

    /**
     * Set the start row in the rectangle for the string to be matched.
     *
     * @param row The row in the rectangle to begin matching.
     * @see setCol
     */
    public void setSRow(int row) {
        this.setRow(row);
    }

    /**
     * Set the start row in the rectangle for the string to be matched.
     *
     * @param row The row in the rectangle to begin matching.
     * @see setCol
     */
    public void SetSRow(int row) {
        this.setRow(row);
    }

    /**
     * Get the start column in the rectangle for the string to be matched.
     *
     * @return The column in the rectangle to begin matching.
     * @see setRow
     */
    public int getCol() {
        return scol;
    }

    /**
     * Get the start column in the rectangle for the string to be matched.
     *
     * @return The column in the rectangle to begin matching.
     * @see setRow
     */
    public int GetCol() {
        return scol;
    }

    /**
     * Get the start column in the rectangle for the string to be matched.
     *
     * @return The column in the rectangle to begin matching.
     * @see setRow
     */
    public int getSCol() {
        return scol;
    }

    /**
     * Get the start column in the rectangle for the string to be matched.
     *
     * @return The column in the rectangle to begin matching.
     * @see setRow
     */
    public int GetSCol() {
        return scol;
    }

    /**
     * Set the start column in the rectangle for the string to be matched.
     *
     * @param col The column in the rectangle to begin matching.
     * @see getRow
     */
    public void setCol(int col) {
        this.scol = col;
    }

    /**
     * Set the start column in the rectangle for the string to be matched.
     *
     * @param col The column in the rectangle to begin matching.
     * @see getRow
     */
    public void SetCol(int col) {
        this.setCol(col);
    }

    /**
     * Set the start column in the rectangle for the string to be matched.
     *
     * @param col The column in the rectangle to begin matching.
     * @see getRow
     */
    public void setSCol(int col) {
        this.setCol(col);
    }

    /**
     * Set the start column in the rectangle for the string to be matched.
     *
     * @param col The column in the rectangle to begin matching.
     * @see getRow
     */
    public void SetSCol(int col) {
        this.setCol(col);
    }

    /**
     * Get the ending row in the rectangle for the string to be matched.
     *
     * @return The ending row in the rectangle to stop matching.
     * @see setERow
     */
    public int getERow() {
        return erow;
    }

    /**
     * Get the ending row in the rectangle for the string to be matched.
     *
     * @return The ending row in the rectangle to stop matching.
     * @see setERow
     */
    public int GetERow() {
        return erow;
    }

    /**
     * Set the ending row in the rectangle for the string to be matched.
     *
     * @param row The ending row in the rectangle to stop matching.
     * @see getERow
     */
    public void setERow(int row) {
        this.erow = row;
    }

    /**
     * Set the ending row in the rectangle for the string to be matched.
     *
     * @param row The ending row in the rectangle to stop matching.
     * @see getERow
     */
    public void SetERow(int row) {
        this.setERow(row);
    }

    /**
     * Get the ending column in the rectangle for the string to be matched.
     *
     * @return The ending column in the rectangle to stop matching.
     * @see setECol
     */
    public int getECol() {
        return ecol;
    }

    /**
     * Get the ending column in the rectangle for the string to be matched.
     * @return The ending column in the rectangle to stop matching.
     * @see setECol
     */
    public int GetECol() {
        return ecol;
    }

    /**
     * Set the ending column in the rectangle for the string to be matched.
     *
     * @param col The ending column in the rectangle to stop matching.
     * @see getECol
     */
    public void setECol(int col) {
        this.ecol = col;
    }

    /**
     * Set the ending column in the rectangle for the string to be matched.
     *
     * @param col The ending column in the rectangle to stop matching.
     * @see getECol
     */
    public void SetECol(int col) {
        this.setECol(col);
    }

    /**
     * Returns true if the text search is case sensitive.
     *
     * @return true if the text search is case sensitive, false otherwise
     * @see setCaseSense
     */
    public boolean isCaseSense() {
        return caseSense;
    }

    /**
     * Returns true if the text search is case sensitive.
     *
     * @return true if the text search is case sensitive, false otherwise
     * @see setCaseSense
     */
    public boolean IsCaseSense() {
        return caseSense;
    }

    /**
     * Sets the case sensitivity of the text search.
     *
     * @param caSe true if the text search is case sensitive, false otherwise
     * @see isCaseSense
     */
    public void setCaseSense(boolean caSe) {
        this.caseSense = caSe;
    }

    /**
     * Sets the case sensitivity of the text search.
     *
     * @param caSe true if the text search is case sensitive, false otherwise
     * @see isCaseSense
     */
    public void SetCaseSense(boolean caSe) {
        this.setCaseSense(caSe);
    }

    /**
     * Returns true if the text search wraps around the end of a line.
     *
     * @return true if the text search wraps around the end of a line
     * @see setWrap
     */
    public boolean isWrap() {
        return wrap;
    }

    /**
     * Returns true if the text search wraps around the end of a line.
     *
     * @return true if the text search wraps around the end of a line
     * @see setWrap
     */
    public boolean IsWrap() {
        return wrap;
    }

    /**
     * Sets the wrap for the text search.
     *
     * @param wrap true if the text search wraps around the end of a line
     * @see isWrap
     */
    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    /**
     * Sets the wrap for the text search.
     *
     * @param wrap true if the text search wraps around the end of a line
     * @see isWrap
     */
    public void SetWrap(boolean wrap) {
        this.setWrap(wrap);
    }

    /**
     * Returns the type of text window for matching.  It will be
     * the value #STRING_ABSOLUTE or #STRING_INRECT.
     *
     * @return #STRING_ABSOLUTE or #STRING_INRECT.
     * @see setStringType
     */
    public int getStringType() {
        return stringType;
    }

    /**
     * Returns the type of text window for matching.  It will be
     * the value #STRING_ABSOLUTE or #STRING_INRECT.
     *
     * @return #STRING_ABSOLUTE or #STRING_INRECT.
     * @see setStringType
     */
    public int GetStringType() {
        return stringType;
    }

    /**
     * Sets the type of text matching.  This can be either
     * #STRING_ABSOLUTE or #STRING_INRECT.
     *
     * @param t One of #STRING_ABSOLUTE or #STRING_INRECT
     * @see getStringType
     */
    public void setStringType(int t) {
        // No check is made that t is one of the two constants. Any value other than
        // STRING_ABSOLUTE is handled like STRING_INRECT by checkMatch and never writes erow/ecol
        // in format.
        this.stringType = t;
    }

    /**
     * Sets the type of text matching.  This can be either
     * #STRING_ABSOLUTE or #STRING_INRECT.
     *
     * @param t One of #STRING_ABSOLUTE or #STRING_INRECT
     * @see getStringType
     */
    public void SetStringType(int t) {
        this.setStringType(t);
    }

    /**
     * Matches a string defined by this ECLSDString to the ps and oia
     * passed into this function.
     *
     * @param ps The ECLPS structure to search with the rectangle.
     * @param oia An ECLOIA structure for matching against.  We currently do not
     *    use this parameter.
     */
    @Override
    protected boolean checkMatch(ECLPS ps, ECLOIA oia) {

        // The branches are tried in this order: pos first, then the whole screen when all four
        // bounds are zero or less, then the rectangle, then an exact match at srow/scol. Changing
        // the order changes which one wins.
        boolean result = false;
        if (ps == null || text == null) {

            return result;
        } else if (text.isEmpty()) {
            // if text empty then matches
            result = true;

        } else {

            // Screen sizes are read once, and all bounds below are measured against them.
            int numRows = ps.getRows();
            int numCols = ps.getCols();
            if (pos > 0) {
                // if pos set then do match at position

                // position is one based
                String strToCheck = ps.getString(pos - 1,
                        text.length());
                if (strToCheck == null) {
                    result = false;
                } else {
                    if (caseSense) {
                        // Here the screen text must equal the text exactly, not just contain it.
                        result = text.equals(strToCheck);
                    } else {
                        result = text.equalsIgnoreCase(strToCheck);
                    }
                }

            } else if (srow <= 0 &&
                    scol <= 0 &&
                    erow <= 0 &&
                    ecol <= 0) {

                // Check the whole screen
                String strToCheck = ps.getString(0,
                        numRows * numCols);
                if (strToCheck == null) {
                    result = false;
                } else {

                    if (caseSense) {
                        result = strToCheck.contains(text);
                    } else {
                        // Both sides are lowercased, so the case-insensitive search is a plain
                        // substring test.
                        result = strToCheck.toLowerCase().contains(text.toLowerCase());
                    }

                }

            } else if (stringType != STRING_ABSOLUTE &&
                    (erow > 0 || ecol > 0 ||
                    srow <= 0 || scol <= 0)) {

                // This branch is also reached when srow or scol is zero or less but an end bound
                // is set. The missing start bound then begins at 1.
                int srowToUse = 1;
                int scolToUse = 1;

                if (srow > 0) {
                    srowToUse = srow;
                }

                if (scol > 0) {
                    scolToUse = scol;
                }

                int erowToUse = numRows;
                int ecolToUse = numCols;

                // An end bound past the screen is cut to the screen edge. A bound of zero or less
                // means the last row or column.
                if (erow > 0) {
                    // Clamp to the screen size
                    erowToUse = Math.min(erow, numRows);
                }

                if (ecol > 0) {
                    // Clamp to the screen size
                    ecolToUse = Math.min(ecol, numCols);
                }

                // An empty rectangle, where the start lies after the end, leaves result false.
                if (srowToUse <= erowToUse && scolToUse <= ecolToUse) {

                    // make sure valid
                    if (wrap == false) {
                        // Wrap not set, check each line

                        int numColsToGet = ecolToUse - scolToUse + 1;
                        
                        for (int curRow = srowToUse; 
                                curRow <= erowToUse; curRow++) {
                            
                            // Rows and columns are one based here and zero based for getString,
                            // hence the -1 on each.
                            String strToCheck = ps.getString(curRow - 1,
                                    scolToUse - 1, 
                                    numColsToGet);
                            
                            
                            // A row that can't be read is treated as empty, so the search moves on
                            // to the next row instead of stopping.
                            if (strToCheck == null) {
                                strToCheck = "";
                            } 
                            
                            if (caseSense) {
                                result = strToCheck.contains(text);
                            } else {
                                result = strToCheck.toLowerCase().contains(text.toLowerCase());
                            }

                            // The first row that holds the text ends the loop. Text that would
                            // cross from one row to the next is not found in this mode.
                            if (result) {
                                // Found, so return true
                                break;
                            }

                        } //for each row

                    } else {
                        // wrap check

                        StringBuilder areaToCheck = new StringBuilder();

                        // Build the area to be checked.  Take
                        // section needed from each line.
                        // Do a match at the end

                        int numColsToGet = ecolToUse - scolToUse + 1;

                        String strToCheck;
                        
                        for (int curRow = srowToUse; 
                                curRow <= erowToUse;
                                 curRow++) {

                            strToCheck = ps.getString(curRow - 1,
                                    scolToUse - 1,
                                    numColsToGet);

                            if (strToCheck != null) {
                                // The row pieces are joined with nothing between them. For
                                // example, "ABC" ending row 2 and "DEF" starting row 3 give
                                // "ABCDEF", so the text may span the line end. A row that can't be
                                // read is simply left out.
                                areaToCheck.append(strToCheck);
                            }

                        } // for curRow

                        String areaToCheckStr = areaToCheck.toString();

                        if (caseSense) {
                            result = areaToCheckStr.contains(text);
                        } else {
                            result = areaToCheckStr.toLowerCase().
                                    contains(text.toLowerCase());
                        }



                    } //wrap type
                } else {
                    // Invalid def. so match won't be successful
                }

            } else {
                // Find the text at the given starting col/row

                int rowToUse = srow - 1;
                // This branch is reached for STRING_ABSOLUTE, and also for STRING_INRECT when srow
                // and scol are above zero and erow and ecol are zero or less. In both cases the
                // text must start exactly at srow/scol.
                int colToUse = scol - 1;

                // Make sure in range
                if (rowToUse < 0 || rowToUse >= numRows ||
                        colToUse < 0 || colToUse >= numCols) {
                    result = false;
                } else {

                    String strToCheck = ps.getString(rowToUse,
                            colToUse,
                            text.length());
                    if (strToCheck == null) {
                        result = false;
                    } else {
                        if (caseSense) {
                            result = text.equals(strToCheck);
                        } else {
                            // Here equality is required, not containment, as in the pos branch.
                            result = text.equalsIgnoreCase(strToCheck);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns an XML formatted representation of the string descriptor.
     *
     * @param indentSize The indent level; not used by this descriptor.
     * @param showDefaultValues - if true, then we show all attributes.
     * If not, we only show those which are not defaults.
     */
    @Override
    public String format(int indentSize, boolean showDefaultValues) {
        StringBuilder result = new StringBuilder("<string ");

        // The value attribute is always written, even when the text is empty, and it is escaped
        // with escapeChars.
        result.append("value=\"").
                append(escapeChars(text)).
                append("\" ");

        // A string placed by its one-based screen position keeps that position instead of a row
        // and column.
        if (pos > 0) {
            result.append("pos=\"").append(pos).append("\" ");
        }

        if (pos <= 0 && (srow > 0 || showDefaultValues)) {
            result.append("row=\"").
                    append(srow).
                    append("\" ");
        }

        if (pos <= 0 && (scol > 0 || showDefaultValues)) {
            result.append("col=\"").
                    append(scol).
                    append("\" ");
        }

        // erow and ecol are written only for STRING_INRECT. An absolute descriptor never shows
        // them, even with showDefaultValues.
        if (stringType == STRING_INRECT &&
                (erow > 0 || ecol > 0 || showDefaultValues)) {
            if (erow > 0 || showDefaultValues) {
                result.append("erow=\"").
                        append(erow).
                        append("\" ");
            }

            if (ecol > 0 || showDefaultValues) {
                result.append("ecol=\"").
                        append(ecol).
                        append("\" ");
            }
        }

        if (caseSense || showDefaultValues) {
            result.append("casesense=\"").
                    append(caseSense).
                    append("\" ");
        }

        if (wrap || showDefaultValues) {
            result.append("wrap=\"").
                    append(wrap).
                    append("\" ");
        }

        // Every attribute above ends with a space, because formatAttributes appends its own
        // attributes directly and then closes the tag.
        return formatAttributes(result.toString(), showDefaultValues);
    }
}
