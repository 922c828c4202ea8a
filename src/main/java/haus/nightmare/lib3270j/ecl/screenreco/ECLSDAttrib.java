package haus.nightmare.lib3270j.ecl.screenreco;

import haus.nightmare.lib3270j.ecl.ECLOIA;
import haus.nightmare.lib3270j.ecl.ECLPS;

/**
 * A screen descriptor for matching an attribute byte in a certain plane
 * and at a certain location.
 * <p>
 * The plane may have one of the following values:
 * <ul>
 *   <li>TEXT_PLANE</li>
 *   <li>COLOR_PLANE</li>
 *   <li>DBCS_PLANE</li>
 *   <li>GRID_PLANE</li>
 *   <li>FIELD_PLANE</li>
 *   <li>EXFIELD_PLANE</li>
 * </ul>
 * 
 */
public class ECLSDAttrib extends ECLScreenDescriptor
{
    private static final long   serialVersionUID = 1L;

    /** Represents the text plane. */
    public static final int TEXT_PLANE    = 1;
    /** Represents the color plane. */
    public static final int COLOR_PLANE   = 2;
    /** Represents the DBCS plane. */
    public static final int DBCS_PLANE    = 4;
    /** Represents the grid plane. */
    public static final int GRID_PLANE    = 8;
    /** Represents the field plane. */
    public static final int FIELD_PLANE   = 16;
    /** Represents the extended field plane. */
    public static final int EXFIELD_PLANE = 32;

    /** The attribute value. */
    private char            attrib        = 0x00;
    /** The row where the attribute is located. */
    private int             row           = 1;
    /** The column where the attribute is located. */
    private int             col           = 1;
    /** The plane where the attribute is located. */
    private int             plane         = FIELD_PLANE;

    /**
     * Default constructor.
     * By default this descriptor will match if the attribute byte in the field plane at
     * row 1, column 1 is a 0x00, i.e. you will most certainly not want to create a 
     * descriptor using this constructor but rather set at least the attribute byte,
     * using the setAttrib() method.
     */
    public ECLSDAttrib ()
    {
        
    }

    /**
     * Creates a new attribute screen descriptor.
     * 
     * @param attribute  the attribute byte to match
     * @param row        The row where the attribute is located.
     * @param col        The column where the attribute is located.
     * @param plane      The plane where the attribute is located.
     */
    public ECLSDAttrib(char attribute, int row, int col, int plane)
    {
        this(attribute, row, col, plane, false);
    }

    /**
     * Creates a new attribute screen descriptor.
     * 
     * @param attribute  the attribute byte to match
     * @param row        the row where the attribute is located
     * @param col        the column where the attribute is located
     * @param plane      The plane where the attribute is located.
     * @param invert     true if the screen descriptor is inverted
     */
    public ECLSDAttrib(char attribute, int row, int col, int plane, boolean invert)
    {
        super(invert);
        attrib = attribute;
        this.row = row;
        this.col = col;
        this.plane = plane;
    }

    /**
     * Retrieves the attribute byte this screen descriptor is to match.
     * 
     * @return the attribute byte the screen descriptor is to match
     */
    public char GetAttrib()
    {
        return attrib;
    }

    /**
     * Retrieves the attribute byte this screen descriptor is to match.
     * 
     * @return the attribute byte the screen descriptor is to match
     */
    public char getAttrib()
    {
        return attrib;
    }

    /**
     * Sets the attribute byte this screen descriptor is to match.
     * 
     * @param attribute   The attribute byte to match.
     */
    public void SetAttrib(char attribute)
    {
        setAttrib(attribute);
    }

    /**
     * Sets the attribute byte this screen descriptor is to match.
     * 
     * @param attribute   The attribute byte to match.
     */
    public void setAttrib(char attribute)
    {
        attrib = attribute;
    }

    /**
     * Retrieves the row where the attribute byte is expected
     * 
     * @return row where the attribute byte is expected
     */
    public int GetRow()
    {
        return row;
    }

    /**
     * Retrieves the row where the attribute byte is expected
     * 
     * @return row where the attribute byte is expected
     */
    public int getRow()
    {
        return row;
    }

    
    /**
     * Sets the row where the attribute byte is expected.
     * 
     * @param row  the row where the attribute byte is expected
     */
    public void SetRow(int row)
    {
        setRow(row);
    }

    /**
     * Sets the row where the attribute byte is expected.
     * 
     * @param row  the row where the attribute byte is expected
     */
    public void setRow(int row)
    {
        this.row = row;
    }

    /**
     * Retrieves the column where the attribute byte is expected
     * 
     * @return column where the attribute byte is expected
     */
    public int GetCol()
    {
        return col;
    }

    /**
     * Retrieves the column where the attribute byte is expected
     * 
     * @return column where the attribute byte is expected
     */
    public int getCol()
    {
        return col;
    }

    /**
     * Sets the column where the attribute byte is expected.
     * 
     * @param col  the column where the attribute byte is expected.
     */
    public void SetCol(int col)
    {
        setCol(col);
    }

    /**
     * Sets the column where the attribute byte is expected.
     * 
     * @param col  the column where the attribute byte is expected.
     */
    public void setCol(int col)
    {
        this.col = col;
    }

    /**
     * Retrieves the plane where the attribute byte is expected
     * 
     * @return plane where the attribute byte is expected
     */
    public int GetPlane()
    {
        return plane;
    }

    /**
     * Retrieves the plane where the attribute byte is expected
     * 
     * @return plane where the attribute byte is expected
     */
    public int getPlane()
    {
        return plane;
    }

    /**
     * Sets the plane where the attribute byte is expected.
     * 
     * @param plane  the plane where the attribute byte is expected.
     */
    public void SetPlane(int plane)
    {
        setPlane(plane);
    }

    /**
     * Sets the plane where the attribute byte is expected.
     * 
     * @param plane  the plane where the attribute byte is expected.
     */
    public void setPlane(int plane)
    {
        this.plane = plane;
    }
    
    /**
     * Returns the constant's name; any value that is not one of the six planes is written as
     * FIELD_PLANE, so an unknown plane does not survive a format and re-read.
     */
    public static String PlaneToString(int plane)
    {
        String s;
        
        switch (plane) {
            case TEXT_PLANE:
                s = "TEXT_PLANE";
                break;
                
            case COLOR_PLANE:
                s = "COLOR_PLANE";
                break;
                
            case DBCS_PLANE:
                s = "DBCS_PLANE";
                break;
                
            case GRID_PLANE:
                s = "GRID_PLANE";
                break;
                
            case FIELD_PLANE:
                s = "FIELD_PLANE";
                break;

            case EXFIELD_PLANE:
                s = "EXFIELD_PLANE";
                break;

            default:
                s = "FIELD_PLANE";
                break;
        }
        
        return s;
    }

    /**
     * Parses a plane name case-insensitively; a null string or text that is neither a known name
     * nor an integer gives FIELD_PLANE.
     */
    public static int StringToPlane(String s)
    {
        int plane;
        
        if (s == null)
            return FIELD_PLANE; // The default plane if there is no setting
        else if (s.equalsIgnoreCase("TEXT_PLANE"))
            plane = TEXT_PLANE;
        else if (s.equalsIgnoreCase("COLOR_PLANE"))
            plane = COLOR_PLANE;
        else if (s.equalsIgnoreCase("DBCS_PLANE"))
            plane = DBCS_PLANE;
        else if (s.equalsIgnoreCase("GRID_PLANE"))
            plane = GRID_PLANE;
        else if (s.equalsIgnoreCase("FIELD_PLANE"))
            plane = FIELD_PLANE;
        else if (s.equalsIgnoreCase("EXFIELD_PLANE"))
            plane = EXFIELD_PLANE;
        else {
            // A plain number is taken as the plane value itself, so "16" gives FIELD_PLANE and an
            // unknown value such as "3" is kept unchecked.
            try {
                plane = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                plane = FIELD_PLANE; // The default plane if we cannot understand the setting
            }
        }
        
        return plane;
    }
    
    /**
     * Writes the attribute as lower-case hex with a 0x prefix and no padding, for example 0x1d or
     * 0x0.
     */
    public static String AttribToString(char attrib)
    {
        return "0x" + Integer.toHexString(((int) attrib) & 0xffff);
    }

    /**
     * A null or empty string gives 0; otherwise any 'x' switches to hex, so both "0x1D" and "x1d"
     * give 0x1d, and text without one is read as decimal.
     */
    public static char StringToAttrib(String s)
    {
        if (s == null || s.isEmpty())
            return (char) 0;
        
        // The index is taken from the trimmed string, matching the string it is applied to on the
        // next line.
        int pos = s.trim().toLowerCase().indexOf('x');
        String a = s.trim();
        // A string that is not a valid number throws NumberFormatException here; unlike
        // StringToPlane there is no fallback.
        if (pos != -1) {
            a = a.substring(pos + 1);
            return (char) Integer.parseInt(a, 16);
        } else
            return (char) Integer.parseInt(a);
    }

    @Override
    protected boolean checkMatch(ECLPS ps, ECLOIA oia)
    {
        // Row and column are 1-based; a position outside the current screen never matches, before
        // the invert flag is applied by the base class.
        if (ps == null)
            return false;
        
        int rows = ps.getRows();
        int cols = ps.getCols();
        
        if (row < 1 || row > rows)
            return false;
        if (col < 1 || col > cols)
            return false;
        
        // The address is 0-based and row-major: on an 80-column screen row 2, column 1 gives (2 -
        // 1) * 80 + 0 = 80.
        int addr = (row - 1) * cols + (col - 1);
        
        char[] data = new char[1];
        ps.getPlane(plane, data, addr, 1);
        
        // Only one character of the selected plane is compared, and it must equal the attribute
        // exactly.
        return (data[0] == attrib);
    }

    /**
     * Every attribute is always written, unlike the block descriptor, which leaves out its unset
     * values.
     */
    @Override
    public String format(int indentCount, boolean writeAllWildcards)
    {
        StringBuilder sb = new StringBuilder("<attrib ");
        
        sb.append("value=\"").append(AttribToString(attrib)).append("\" ");
        sb.append("row=\"").append(row).append("\" ");
        sb.append("col=\"").append(col).append("\" ");
        sb.append("plane=\"").append(PlaneToString(plane)).append("\" ");
        
        return formatAttributes(sb.toString(), writeAllWildcards);
    }

}
