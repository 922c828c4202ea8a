package haus.nightmare.lib3270j.ecl.screenreco;

import haus.nightmare.lib3270j.ecl.ECLField;
import haus.nightmare.lib3270j.ecl.ECLFieldList;
import haus.nightmare.lib3270j.ecl.ECLOIA;
import haus.nightmare.lib3270j.ecl.ECLPS;

/**
 * A screen descriptor matching the number of input fields (non-protected fields) on a screen.
 * 
 */
public class ECLSDInputFields extends ECLScreenDescriptor
{
    private static final long   serialVersionUID = 1L;
    
    /** The number of input fields (unprotected fields). */
    private int num = 0;

    /**
     * Creates a new input field count screen descriptor.
     */
    public ECLSDInputFields()
    {
        super();
    }
    
    public ECLSDInputFields(int num)
    {
        this(num, false);
    }
    
    /**
     * Creates a new input field count descriptor.
     * 
     * @param num  the number of input fields on the screen
     * @param isInverted   true if the screen descriptor is inverted
     */
    public ECLSDInputFields(int num, boolean isInverted)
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
        // With no field list the descriptor fails, whatever count is expected.
        if (flds == null)
            return false;
        
        int n = 0;
        // Only unprotected fields are counted; protected fields are skipped.
        for (ECLField fld : flds.getFields())
            if (!fld.isProtected())
                n++;
        return (n == num);
    }

    @Override
    public String format(int indentCount, boolean writeAllWildcards)
    {
        StringBuilder sb = new StringBuilder("<numinputfields ");
        
        sb.append("number=\"").append(num).append("\" ");
        
        return formatAttributes(sb.toString(), writeAllWildcards);
    }
}
