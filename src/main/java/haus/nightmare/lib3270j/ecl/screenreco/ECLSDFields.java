package haus.nightmare.lib3270j.ecl.screenreco;

import haus.nightmare.lib3270j.ecl.ECLFieldList;
import haus.nightmare.lib3270j.ecl.ECLOIA;
import haus.nightmare.lib3270j.ecl.ECLPS;

/**
 * A screen descriptor matching the number of fields on a screen.
 * 
 */
public class ECLSDFields extends ECLScreenDescriptor
{
    private static final long   serialVersionUID = 1L;
    
    /** The number of fields as matching. */
    private int num = 0;

    /**
     * Creates a new field count screen descriptor.
     */
    public ECLSDFields()
    {
        super();
    }
    
    public ECLSDFields(int num)
    {
        this(num, false);
    }
    /**
     * Creates a new field count screen descriptor.
     * 
     * @param num  the number of fields on the screen
     * @param isInverted   true if the screen descriptor is inverted
     */
    public ECLSDFields(int num, boolean isInverted)
    {
        super(isInverted);
        this.num = num;
    }
    
    public int GetNum()
    {
        return num;
    }

    public int getNum()
    {
        return num;
    }
    
    public void SetNum(int num)
    {
        this.setNum(num);
    }

    public void setNum(int num)
    {
        this.num = num;
    }
    
    @Override
    protected boolean checkMatch(ECLPS ps, ECLOIA oia)
    {
        if (ps == null)
            return false;
        
        ECLFieldList flds = ps.getFieldList();
        // With no field list the descriptor fails even when the expected count is 0.
        if (flds == null)
            return false;
        
        int n = flds.getFieldCount();
        return (n == num);
    }

    @Override
    public String format(int indentCount, boolean writeAllWildcards)
    {
        StringBuilder sb = new StringBuilder("<numfields ");
        
        sb.append("number=\"").append(num).append("\" ");
        
        return formatAttributes(sb.toString(), writeAllWildcards);
    }
}
