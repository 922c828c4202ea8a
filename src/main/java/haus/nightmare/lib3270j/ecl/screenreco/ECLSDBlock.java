package haus.nightmare.lib3270j.ecl.screenreco;

import haus.nightmare.lib3270j.ecl.ECLOIA;
import haus.nightmare.lib3270j.ecl.ECLPS;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen descriptor matching a block of strings.
 * <p>
 * This descriptor may operate in 2 different modes:
 * <ul>
 *   <li>Block matching</li>
 *   <li>Absolute matching</li>
 * </ul>
 * <p>
 * In block matching mode you only pass an array of lines to find
 * in a block of the screen. The screen is scanned row by row to
 * find an occurrence of the first line of the block. If 
 * the line is found, further lines are taken directly from the 
 * following rows. The column offset always remains the same.
 * The block can be bound to a region of the screen by specifying
 * one or more of the values startRow, startCol, endRow, endCol.
 * If none of these values is specified the whole screen area is
 * searched. If you specify only a startRow and/or startCol the
 * area between startRow, startCol and the end of the screen is
 * searched. If you specify only an endRow or endCol the area 
 * between 1,1 and endRow,endCol is searched.
 * Valid values for startRow and endRow range between 1 and the
 * number of rows of the screen; valid values for startCol and
 * endCol range between 1 and the number of columns of the screen.
 * The block may not extend below endRow or to the right
 * of endCol.
 * <p>
 * In absolute matching mode the block is matched directly at the
 * specified location. You specify the starting row and column
 * and at least one string that must be matched. If more strings are
 * passed they are matched on the screen one by one, just like in
 * block matching mode though.
 * <p>
 * The caseSensitive flag of this screen descriptor controls 
 * whether the string match is case sensitive or not.
 * 
 */
public class ECLSDBlock extends ECLScreenDescriptor
{
    /**
     * The numbers shown for the fields below are their values when the no-argument constructor is
     * used.
     */
    private static final long   serialVersionUID = 1L;

    /** Indicates that there is an absolute block descriptor. */
    public static final int BLOCK_ABSOLUTE = 1;
    /** Indicates that there is a block descriptor inside a rectangle. */
    public static final int BLOCK_INRECT   = 2;

    /** The type of block (absolute or in-rect) */
    private int             blockType        = BLOCK_INRECT;
    /** The starting row where the location of the block is to start. */
    private int             srow             = 1;
    /** The starting column where the location of the block is to start. */
    private int             scol             = 1;
    /** The ending row where the location of the block is to end. */
    private int             erow             = -1;
    /** The ending column where the location of the block is to end. */
    private int             ecol             = -1;
    /** Indicates whether the match is case sensitive. */
    private boolean         caseSense        = false;
    /** The strings to match in this block. */
    private ECLSDBlockString[] strings       = new ECLSDBlockString[0];

    /**
     * Creates a new block screen descriptor.
     * This is a descriptor that must be further defined before 
     * it may be used for screen recognition.
     */
    public ECLSDBlock()
    {
    }

    /**
     * Creates a new block descriptor specifying the location of
     * the block on the screen (absolute). You have to call at 
     * least one addString method after calling this constructor.
     * 
     * @param row         the row where the block string area starts 
     * @param col         the column where the block string area starts
     * @param caseSensitive if the matching is case sensitive
     * @param invert      true to invert the result of this match
     */
    public ECLSDBlock(int row, int col, boolean caseSensitive, boolean invert)
    {
        super(invert);
        blockType        = BLOCK_ABSOLUTE;
        this.srow        = row;
        this.scol        = col;
        this.caseSense   = caseSensitive;
    }

    /**
     * Creates a new block descriptor without specifying the 
     * location on the screen (in-rect).
     * 
     * @param startRow    the row where the block string area starts 
     *                    or negative if none
     * @param startCol    the column where the block string area starts
     *                    or negative if none
     * @param endRow      the last row of the block string area
     *                    or negative if none
     * @param endCol      the last column of the block string area
     *                    or negative if none
     * @param caseSensitive if the matching is case sensitive
     * @param invert      true to invert the result of this match
     */
    public ECLSDBlock(int startRow, int startCol, int endRow, int endCol, 
                      boolean caseSensitive, boolean invert)
    {
        super(invert);
        blockType        = BLOCK_INRECT;
        this.srow        = startRow;
        this.scol        = startCol;
        this.erow        = endRow;
        this.ecol        = endCol;
        this.caseSense   = caseSensitive;
    }
    
    /**
     * Creates a new block screen descriptor specifying the location of
     * the block on the screen (absolute).
     * 
     * @param strings    the strings to find for this descriptor to return true
     * @param row        the row where the block string area starts 
     * @param col        the column where the block string area starts
     * @param caseSensitive if the matching is case sensitive
     */
    public ECLSDBlock(String[] strings, int row, int col, boolean caseSensitive)
    {
        super(false);
        this.blockType = BLOCK_ABSOLUTE;
        srow         = row;
        scol         = col;
        this.caseSense = caseSensitive;
        this.setStrings(strings);
    }
    
    /**
     * Retrieves the type of this block screen descriptor (absolute or in-rect).
     * 
     * @return   the type of this block screen descriptor
     */
    public int GetBlockType()
    {
        return blockType;
    }
    
    /**
     * Retrieves the type of this block screen descriptor (absolute or in-rect).
     * 
     * @return   the type of this block screen descriptor
     */
    public int getBlockType()
    {
        return blockType;
    }
    
    /**
     * Sets the type of this block screen descriptor (absolute or in-rect).
     * 
     * @param type   the type of this block to set
     */
    public void SetBlockType(int type)
    {
        setBlockType(type);
    }
    
    /**
     * Sets the type of this block screen descriptor (absolute or in-rect).
     * 
     * @param type   the type of this block to set
     */
    public void setBlockType(int type)
    {
        this.blockType = type;
    }

    /**
     * Retrieves the starting row of this block screen descriptor.
     * 
     * @return   the starting row of this block screen descriptor
     */
    public int GetSRow()
    {
        return srow;
    }
    
    /**
     * Retrieves the starting row of this block screen descriptor.
     * 
     * @return   the starting row of this block screen descriptor
     */
    public int getSRow()
    {
        return srow;
    }

    /**
     * Sets the starting row of this block screen descriptor.
     * In a block of type BLOCK_ABSOLUTE this would be the row where the 
     * strings to match start.
     * 
     * @param row   the new starting row of this block screen descriptor
     */
    public void SetSRow(int row)
    {
        this.setSRow(row);
    }
    
    /**
     * Sets the starting row of this block screen descriptor.
     * In a block of type BLOCK_ABSOLUTE this would be the row where the 
     * strings to match start.
     * 
     * @param row   the new starting row of this block screen descriptor
     */
    public void setSRow(int row)
    {
        this.srow = row;
    }

    /**
     * Retrieves the starting column of this block screen descriptor.
     * 
     * @return   the starting column of this block screen descriptor
     */
    public int GetSCol()
    {
        return scol;
    }
    
    /**
     * Retrieves the starting column of this block screen descriptor.
     * 
     * @return   the starting column of this block screen descriptor
     */
    public int getSCol()
    {
        return scol;
    }

    /**
     * Sets the starting col of this block screen descriptor.
     * In a block of type BLOCK_ABSOLUTE this would be the col where the 
     * strings to match start.
     * 
     * @param col   the new starting col of this block screen descriptor
     */
    public void SetSCol(int col)
    {
        this.setSCol(col);
    }

    /**
     * Sets the starting col of this block screen descriptor.
     * In a block of type BLOCK_ABSOLUTE this would be the col where the 
     * strings to match start.
     * 
     * @param col   the new starting col of this block screen descriptor
     */
    public void setSCol(int col)
    {
        this.scol = col;
    }

    /**
     * Retrieves the last row of a rectangle in which the block must be found.
     * 
     * @return    the last row of a rectangle in which the block must be found 
     *            or a value not greater than 0 if no value is set.
     */
    public int GetERow()
    {
        return erow;
    }

    /**
     * Retrieves the last row of a rectangle in which the block must be found.
     * 
     * @return    the last row of a rectangle in which the block must be found 
     *            or a value not greater than 0 if no value is set.
     */
    public int getERow()
    {
        return erow;
    }

    
    /**
     * Sets the last row of a rectangle in which the block must be found.
     * For the screen to be matched this value must not be less than the
     * set starting row value. 
     * A value not greater than 0 indicates that no lower bounds matter.
     * 
     * @param row    the last row of an area in which the block must be found
     */
    public void SetERow(int row)
    {
        this.setERow(row);
    }

    /**
     * Sets the last row of a rectangle in which the block must be found.
     * For the screen to be matched this value must not be less than the
     * set starting row value. 
     * A value not greater than 0 indicates that no lower bounds matter.
     * 
     * @param row    the last row of an area in which the block must be found
     */
    public void setERow(int row)
    {
        this.erow = row;
    }

    /**
     * Retrieves the last column of a rectangle in which the block must be found.
     * 
     * @return    the last column of a rectangle in which the block must be found 
     *            or a value not greater than 0 if no value is set.
     */
    public int GetECol()
    {
        return ecol;
    }

    /**
     * Retrieves the last column of a rectangle in which the block must be found.
     * 
     * @return    the last column of a rectangle in which the block must be found 
     *            or a value not greater than 0 if no value is set.
     */
    public int getECol()
    {
        return ecol;
    }

    /**
     * Sets the last column of a rectangle in which the block must be found.
     * For the screen to be matched this value must not be less than the
     * set starting column value. 
     * A value not greater than 0 indicates that no right bounds matter.
     * 
     * @param col    the last column of an area in which the block must be found
     */
    public void SetECol(int col)
    {
        this.setECol(col);
    }

    /**
     * Sets the last column of a rectangle in which the block must be found.
     * For the screen to be matched this value must not be less than the
     * set starting column value. 
     * A value not greater than 0 indicates that no right bounds matter.
     * 
     * @param col    the last column of an area in which the block must be found
     */
    public void setECol(int col)
    {
        this.ecol = col;
    }

    /**
     * Retrieves whether string comparisons are case sensitive.
     * 
     * @return    true if string comparisons are case sensitive
     */
    public boolean IsCaseSense()
    {
        return caseSense;
    }

    /**
     * Retrieves whether string comparisons are case sensitive.
     * 
     * @return    true if string comparisons are case sensitive
     */
    public boolean isCaseSense()
    {
        return caseSense;
    }

    /**
     * Sets whether string comparisons are case sensitive.
     * 
     * @param s    true to indicate that the string comparisons are 
     *             to be case sensitive
     */
    public void SetCaseSense(boolean s)
    {
        this.setCaseSense(s);
    }
    
    /**
     * Sets whether string comparisons are case sensitive.
     * 
     * @param s    true to indicate that the string comparisons are 
     *             to be case sensitive
     */
    public void setCaseSense(boolean s)
    {
        this.caseSense = s;
    }
    
    /**
     * Retrieves the strings that comprise this block.
     * Their contents will be matched "as is", i.e. trailing or leading
     * spaces will be significant when matching. 
     * 
     * @return the strings of this block
     */
    public String[] GetStrings()
    {
        return getStrings();
    }
    
    /**
     * Retrieves the strings that comprise this block.
     * Their contents will be matched "as is", i.e. trailing or leading
     * spaces will be significant when matching. 
     * 
     * @return the strings of this block
     */
    public String[] getStrings()
    {
        String[] s = new String[strings.length];
        
        for (int i = 0; i < strings.length; i++)
            s[i] = (strings[i] != null ? strings[i].getText() : "");
        
        return s;
    }
    
    /** 
     * Sets the array of strings that must match for
     * this screen descriptor to return true. 
     * 
     * @param s   The array of strings that must match for
     *            this screen descriptor to return true.
     */
    public void SetStrings(String[] s)
    {
        setStrings(s);
    }

    /**
     * Sets the array of strings to match.
     * If you pass the strings yourself, their
     * contents will be matched "as is", i.e. trailing or leading
     * spaces will be significant when matching. 
     * 
     * @param s   the array of strings that must match for
     *            this screen descriptor to return true
     */
    public void setStrings(String[] s)
    {
        // Null is stored as an empty block, and an empty block matches any non-null screen.
        if (s == null)
            strings = new ECLSDBlockString[0];
        else {
            strings = new ECLSDBlockString[s.length];
            
            for (int i = 0; i < s.length; i++)
                strings[i] = new ECLSDBlockString(s[i]);
        }
    }
    
    /**
     * The given array is stored as it is, without a copy, so later changes to it alter this
     * descriptor.
     */
    public void setBlockStrings(ECLSDBlockString[] s)
    {
        strings = (s != null ? s : new ECLSDBlockString[0]);
    }
    
    /**
     * Adds a string to the end of the string list.
     * If you add the string yourself, their
     * contents will be matched "as is", i.e. trailing or leading
     * spaces will be significant when matching. 
     * 
     * @param str    the string to add
     */
    public void addString(String str)
    {
        // The array is replaced on each call, so adding n strings one at a time costs O(n squared)
        // copies.
        ECLSDBlockString[] _strings = new ECLSDBlockString[strings.length + 1];
        System.arraycopy(strings, 0, _strings, 0, strings.length);
        _strings[strings.length] = new ECLSDBlockString(str);
        strings = _strings;
    }
    
    @Override
    protected boolean checkMatch(ECLPS ps, ECLOIA oia)
    {
        if (ps == null)
            return false;
        // An empty block matches any non-null screen.
        if (strings == null || strings.length == 0)
            return true;
        
        int rows = ps.getRows();
        int cols = ps.getCols();
        
        // getStrings turns null entries into empty strings, so the loops below never see null.
        String[] ss = getStrings();
        
        // An in-rect block with a start but no end is searched from its start to the screen's end.
        if (blockType == BLOCK_ABSOLUTE) {
            // Absolute matching (the block placed at srow/scol)
            for (int i = 0; i < ss.length; i++) {
                // Converts to 0-based coordinates; line i of the block is placed i rows below
                // srow.
                int row = srow + i - 1;
                int col = scol - 1;

                // A block that runs past the last screen row fails rather than being cut short.
                if (row < 0 || row >= rows)
                    return false;
                if (col < 0 || col >= cols)
                    return false;
                
                String str1 = ss[i]; 
                // The screen text read is exactly as long as the expected string, so a string
                // longer than the rest of its row relies on what ps.getString does at the row
                // edge.
                String str = ps.getString(row, col, str1.length());
                if (str == null)
                    return false;
                
                if (caseSense) {
                    if (!str1.equals(str))
                        return false;
                } else {
                    if (!str1.equalsIgnoreCase(str))
                        return false;
                }
            }
            return true;
       } else {
            // In-rect matching

           int r1 = (srow > 0 ? srow : 1);
           // Start values not greater than 0 default to 1, and end values not greater than 0
           // default to the last row or column; ends beyond the screen are clipped to it.
           int c1 = (scol > 0 ? scol : 1);
           int r2 = (erow > 0 ? Math.min(erow, rows) : rows);
           int c2 = (ecol > 0 ? Math.min(ecol, cols) : cols);
           
           if (r1 > r2)
               return false;
           if (c1 > c2)
               return false;
           
           int blen = ss.length;
           int dr = r2 - r1 + 1;
           
           // The rectangle must be at least as tall as the block has lines.
           if (dr < blen)
               return false;
           
           // Each row of the rectangle is read at its full width, and the positions of the block
           // lines below are relative to c1.
           List<String> sl = new ArrayList<>();
           int dc = c2 - c1 + 1;
           for (int r = r1; r <= r2; r++) {
               String str = ps.getString(r - 1, c1 - 1, dc);
               if (str == null)
                   str = "";
               sl.add(str);
           }
           
           String first = (caseSense ? ss[0] : ss[0].toLowerCase());
           // Only rows with enough rows below them for the whole block are tried as the first
           // line.
           for (int i = 0; i <= sl.size() - blen; i++) {
               String str = (caseSense ? sl.get(i) : sl.get(i).toLowerCase());
               // Every place the first line occurs in a row is tried, not just the first one, so a
               // later place can still match when an earlier one fails. The search ends at the row's
               // end, where an empty first line would otherwise be found again and again.
               for (int k = str.indexOf(first); k != -1;
                       k = (k < str.length() ? str.indexOf(first, k + 1) : -1)) {
                   boolean match = true;
                   for (int j = 1; j < blen; j++) {
                       String str1 = (caseSense ? sl.get(i + j) : sl.get(i + j).toLowerCase());
                       String s1 =  (caseSense ? ss[j] : ss[j].toLowerCase());
                       // Later lines must fit inside the rectangle width at the same column, which
                       // keeps the block from running past endCol.
                       if (k + s1.length() > str1.length()) {
                           match = false;
                           break;
                       }
                       if (!str1.startsWith(s1, k)) {
                           match = false;
                           break;
                       }
                   }
                   if (match)
                       return true;
               }
           }
           
           return false;
       }
    }

    @Override
    public String format(int indentCount, boolean writeAllWildcards)
    {
        StringBuilder sb = new StringBuilder("<block ");
        
        // Start values not greater than 0 are left out unless writeAllWildcards is set.
        if (srow > 0 || writeAllWildcards)
            sb.append("row=\"").append(srow).append("\" ");
        if (scol > 0 || writeAllWildcards)
            sb.append("col=\"").append(scol).append("\" ");
        // End values are written only for in-rect blocks, so an absolute block keeps no range when
        // formatted.
        if (blockType == BLOCK_INRECT) {
            if (erow > 0 || ecol > 0 || writeAllWildcards) {
                if (erow > 0 || writeAllWildcards)
                    sb.append("erow=\"").append(erow).append("\" ");
                if (ecol > 0 || writeAllWildcards)
                    sb.append("ecol=\"").append(ecol).append("\" ");
            }
        }
        if (caseSense || writeAllWildcards)
            sb.append("casesense=\"").append(caseSense).append("\" ");
        if (optional || writeAllWildcards)
            sb.append("optional=\"").append(optional).append("\" ");
        if (invert || writeAllWildcards)
            sb.append("invertmatch=\"").append(invert).append("\" ");
        // This element builds its own attributes instead of calling formatAttributes, so changes
        // there must be repeated here.
        if (hostid != null && !hostid.isEmpty())
            sb.append("hostid=\"").append(escapeChars(hostid)).append("\" ");
        
        sb.append(">\n");
        for (ECLSDBlockString bs : strings)
            sb.append("     ").append(bs.format(indentCount + 1, writeAllWildcards)).append("\n");
        sb.append("</block>");
        
        return sb.toString();
    }

}
