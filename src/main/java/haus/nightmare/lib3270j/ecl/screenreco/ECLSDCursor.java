package haus.nightmare.lib3270j.ecl.screenreco;

import haus.nightmare.lib3270j.ecl.ECLOIA;
import haus.nightmare.lib3270j.ecl.ECLPS;

/**
 * A screen descriptor matching cursor position.
 * <p>
 * You may match the cursor position either by matching the 
 * absolute position of the cursor or its row and column 
 * coordinates. In the first case you make an object of 
 * this class by specifying the absolute position of the 
 * cursor (1 <= pos <= numberOfRows * numberOfColumns),
 * in the second case row and col specify the row and column
 * where the cursor must be located for the screen descriptor
 * to return true (i.e. 1 <= row <= numberOfRows,
 * 1 <= col <= numberOfColumns).
 * 
 */
public class ECLSDCursor extends ECLScreenDescriptor
{
    private static final long   serialVersionUID = 1L;

    /** The row where the cursor is expected */
    private int row = 1;
    /** The column where the cursor is expected */
    private int col = 1;
    
    /** The absolute position of the cursor that must match. */
    private int pos = -1;
    
    /**
     * Creates a new cursor screen descriptor.
     * By default this descriptor matches if the cursor
     * is found at row 1, column 1.
     */
    public ECLSDCursor()
    {
        super();
        
    }

    /**
     * Creates a new cursor position descriptor.
     * 
     * @param position   the absolute position the cursor must be in in order for the
     *            screen descriptor to return true
     */
    public ECLSDCursor(int position)
    {
        this(position, false);
    }

    /**
     * Creates a new cursor position descriptor.
     * 
     * @param position   the absolute position the cursor must be in in order for the
     *            screen descriptor to return true
     * @param invertMatch true to invert the result of the match
     */
    public ECLSDCursor(int position, boolean invertMatch)
    {
        super(invertMatch);
        this.pos = position;
    }

    /**
     * Creates a new cursor position descriptor.
     * 
     * @param row   the row the cursor must be in in order for the
     *            screen descriptor to return true
     * @param col   the column the cursor must be in in order for the
     *            screen descriptor to return true
     */
    public ECLSDCursor(int row, int col)
    {
        this(row, col, false);
    }

    /**
     * Creates a new cursor position descriptor.
     * 
     * @param row   the row the cursor must be in in order for the
     *            screen descriptor to return true
     * @param col   the column the cursor must be in in order for the
     *            screen descriptor to return true
     * @param invertMatch true to invert the result of the match
     */
    public ECLSDCursor(int row, int col, boolean invertMatch)
    {
        super(invertMatch);
        this.row = row;
        this.col = col;
    }

    /**
     * Retrieves the absolute position of the cursor that does match.
     * This method returns -1 if the position is not used.
     * 
     * @return the absolute position of the cursor that does match
     *             or -1 if it is not used
     */
    public int GetPos()
    {
        return pos;
    }

    /**
     * Retrieves the absolute position of the cursor that does match.
     * This method returns -1 if the position is not used.
     * 
     * @return the absolute position of the cursor that does match
     *             or -1 if it is not used
     */
    public int getPos()
    {
        return pos;
    }

    /**
     * Sets the absolute position of the cursor that does match.
     * You may pass -1 to mark the position as not used.
     * 
     * @param position     the absolute position of the cursor
     *             that does match
     */
    public void SetPos(int position)
    {
        this.setPos(position);
    }

    /**
     * Sets the absolute position of the cursor that does match.
     * You may pass -1 to mark the position as not used.
     * 
     * @param position     the absolute position of the cursor
     *             that does match
     */
    public void setPos(int position)
    {
        this.pos = position;
    }

    /**
     * Retrieves the row where the cursor has to be.
     * 
     * @return    the row where the cursor has to be.
     */
    public int GetRow()
    {
        return row;
    }

    /**
     * Retrieves the row where the cursor has to be.
     * 
     * @return    the row where the cursor has to be.
     */
    public int getRow()
    {
        return row;
    }

    /**
     * Sets the row where the cursor has to be.
     * This value is not used when the absolute position
     * of the cursor is used for matching.
     * 
     * @param row            the row where the cursor has to be
     */
    public void SetRow(int row)
    {
        this.setRow(row);
    }

    /**
     * Sets the row where the cursor has to be.
     * This value is not used when the absolute position
     * of the cursor is used for matching.
     * 
     * @param row            the row where the cursor has to be
     */
    public void setRow(int row)
    {
        this.row = row;
    }

    /**
     * Retrieves the column where the cursor has to be.
     * 
     * @return    the column where the cursor has to be.
     */
    public int GetCol()
    {
        return col;
    }

    /**
     * Retrieves the column where the cursor has to be.
     * 
     * @return    the column where the cursor has to be.
     */
    public int getCol()
    {
        return col;
    }

    /**
     * Sets the column where the cursor has to be.
     * This value is not used when the absolute position
     * of the cursor is used for matching.
     * 
     * @param col    the column where the cursor has to be
     */
    public void SetCol(int col)
    {
        this.setCol(col);
    }

    /**
     * Sets the column where the cursor has to be.
     * This value is not used when the absolute position
     * of the cursor is used for matching.
     * 
     * @param col    the column where the cursor has to be
     */
    public void setCol(int col)
    {
        this.col = col;
    }

    @Override
    protected boolean checkMatch(ECLPS ps, ECLOIA oia)
    {
        if (ps == null)
            return false;
        
        // Only a position greater than 0 selects absolute matching, so 0 and -1 both fall back to
        // row and column.
        if (pos > 0)
            return (ps.getCursorPos() + 1 == pos); // Match absolute position
        else {
            int r = ps.getCursorRow() + 1;
            int c = ps.getCursorCol() + 1;
            return (r == row && c == col);
        }
    }

    @Override
    public String format(int indentCount, boolean writeAllWildcards)
    {
        StringBuilder sb = new StringBuilder("<cursor ");
        
        // Row and column are written only when no absolute position is set, matching the choice
        // made in checkMatch.
        if (pos > 0) {
            sb.append("position=\"").append(pos).append("\" ");
        } else {
            sb.append("row=\"").append(row).append("\" ");
            sb.append("col=\"").append(col).append("\" ");
        }
        
        return formatAttributes(sb.toString(), writeAllWildcards);
    }
}
