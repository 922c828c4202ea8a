package haus.nightmare.lib3270j.ecl.screenreco;

import haus.nightmare.lib3270j.ecl.ECLField;
import haus.nightmare.lib3270j.ecl.ECLFieldList;
import haus.nightmare.lib3270j.ecl.ECLOIA;
import haus.nightmare.lib3270j.ecl.ECLPS;

/**
 * A screen descriptor matching screen checksums.
 * <p>
 * The checksum of a screen depends on the positions 
 * of the fields on the screen. For each field the distance
 * to the next field is taken into account; the last field
 * contributes its distance to the end of the screen.
 * <p>
 * The checksum is calculated as
 * <code>
 * checksum = 17; // the initial checksum
 * 
 * checksum = checksum * 37 + (NextFieldPos - FieldPos - 1); // for each field
 * 
 * checksum = checksum * 37 + (NumPositions - LastFieldPos);  // the last field
 * </code>
 * The "numPositions" value is the size of the screen.
 * A screen without fields has the checksum 0.
 * 
 */
public class ECLSDChecksum extends ECLScreenDescriptor
{
    private static final long   serialVersionUID = 1L;

    /** The checksum value to match. */
    private int value = 0;
    
    /**
     * Creates a new checksum screen descriptor.
     */
    public ECLSDChecksum()
    {
        super();
    }
    
    public ECLSDChecksum(int value)
    {
        this(value, false);
    }
    
    public ECLSDChecksum(int value, boolean inverted)
    {
        super(inverted);
        this.value = value;
    }
    
    public int GetValue()
    {
        return value;
    }
    
    public int getValue()
    {
        return value;
    }
    
    public void SetValue(int value)
    {
        setValue(value);
    }

    public void setValue(int value)
    {
        this.value = value;
    }
    
    /**
     * Calculates the checksum from the distances between the field starts
     * and the distance of the last field to the end of the screen.
     */
    public static int CalculateChecksum(ECLFieldList fields, int size) 
    {
        int checksum = 0;
        
        if (fields == null || fields.getFieldCount() <= 0)
            return checksum;
        
        int n = fields.getFieldCount();
        
        ECLField field = null;
        checksum = 17;
        
        // Loops n - 1 times over pairs of fields; field carries the later field of each pair, so
        // after the loop it is the last field.
        for (int i = 0; i < n - 1; i++) {
            if (i == 0)
                field = fields.getFirstField();
            ECLField field2 = fields.getNextField(field);
            // A missing neighbour adds nothing for that step, but the multiply is skipped as well.
            if (field != null && field2 != null) {
                checksum = checksum * 37 + (field2.getStart() - field.getStart() - 1);
            }
            field = field2;
        }
        
        // With exactly one field the loop does not run, so the first field is also the last.
        if (field == null)
            field = fields.getFirstField();
        
        checksum = checksum * 37 + (field != null ? size - field.getStart() : 0);
       
        return checksum;
    }

    @Override
    protected boolean checkMatch(ECLPS ps, ECLOIA oia)
    {
        if (ps == null)
            return false;
        
        int checksum = CalculateChecksum(ps.getFieldList(), ps.getSize());
        return (checksum == value);
    }

    @Override
    public String format(int indentCount, boolean writeAllWildcards)
    {
        StringBuilder sb = new StringBuilder("<checksum ");
        
        sb.append("value=\"").append(value).append("\" ");
        
        return formatAttributes(sb.toString(), writeAllWildcards);
    }
}
