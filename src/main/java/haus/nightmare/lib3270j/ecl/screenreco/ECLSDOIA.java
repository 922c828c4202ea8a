package haus.nightmare.lib3270j.ecl.screenreco;

import haus.nightmare.lib3270j.ecl.ECLOIA;
import haus.nightmare.lib3270j.ecl.ECLPS;

/**
 * A screen descriptor matching the status of the input inhibited 
 * OIA indicator.
 * <p>
 * This screen descriptor turns on matching of the OIA input inhibited
 * indicator if its type is set to OIA_NOTINHIBITED. A screen descriptor with 
 * the OIA indicator set to OIA_DONTCARE will always return true.
 * <p>
 * When an explicit input inhibit status is set, this is the value that matters.
 * If such a status is set and the indicator has another one, this screen 
 * descriptor will return false.
 * 
 */
public class ECLSDOIA extends ECLScreenDescriptor
{
    private static final long   serialVersionUID = 1L;
    
    /** The match OIA indicator type is don't care. */
    public static final int OIA_DONTCARE = 0;
    /** The match OIA indicator type is not inhibited. */
    public static final int OIA_NOTINHIBITED = 1;
    
    /** The type of OIA indicator (don't care or not inhibited) */
    private int oiaType = OIA_NOTINHIBITED;
    
    /** An explicit input inhibit status as set by the user. */
    private Integer explicitInhibitStatus = null;

    /**
     * Creates a new OIA screen descriptor.
     */
    public ECLSDOIA()
    {
        super();
    }

    public ECLSDOIA(int oiaType)
    {
       this(oiaType, false);
    }

    /**
     * Creates a new OIA screen descriptor.
     * 
     * @param oiaType      one of the OIA_XXX constants
     * @param invertMatch  true to invert the result of the match
     */
    public ECLSDOIA(int oiaType, boolean invertMatch)
    {
        super(invertMatch);
        this.oiaType = oiaType;
    }
    
    public ECLSDOIA(String type, boolean invertMatch)
    {
        super(invertMatch);
        this.setOIAType(type);
    }
    
    public int GetOIAType()
    {
        return oiaType;
    }
    
    public int getOIAType()
    {
        return oiaType;
    }
    
    public void SetOIAType(int oiaType)
    {
        this.setOIAType(oiaType);
    }
    
    /**
     * Setting the type by number clears any explicit status, so the type set last wins.
     */
    public void setOIAType(int oiaType)
    {
        this.oiaType = oiaType;
        this.explicitInhibitStatus = null;
    }
    
    public void SetOIAType(String oiaType)
    {
        this.setOIAType(oiaType);
    }

    /**
     * Unlike the int setter, this one does not clear an explicit status that was set before.
     */
    public void setOIAType(String oiaType)
    {
        if (oiaType == null)
            this.oiaType = OIA_NOTINHIBITED;
        else {
            if (oiaType.equalsIgnoreCase("DONTCARE"))
                this.oiaType = OIA_DONTCARE;
            else if (oiaType.equalsIgnoreCase("NOTINHIBITED") || oiaType.equalsIgnoreCase("true"))
                this.oiaType = OIA_NOTINHIBITED;
            else if (oiaType.equalsIgnoreCase("false")) {
                // "false" is stored as NOTINHIBITED with the invert flag set, so it matches an
                // inhibited screen. This overrides the invertMatch flag given to the constructor.
                this.oiaType = OIA_NOTINHIBITED;
                this.invert = true;
            } else {
                try {
                    // A number is kept as the exact inhibit status to compare, and oiaType stays
                    // as it was, so a DONTCARE type still lets any status match.
                    this.explicitInhibitStatus = Integer.parseInt(oiaType);
                } catch (NumberFormatException e) {
                    // Ignore silently
                    this.oiaType = OIA_NOTINHIBITED;
                }
            }
        }
    }
    
    public Integer getExplicitInhibitStatus()
    {
        return explicitInhibitStatus;
    }
    
    public void setExplicitInhibitStatus(Integer status)
    {
        explicitInhibitStatus = status;
    }

    @Override
    protected boolean checkMatch(ECLPS ps, ECLOIA oia)
    {
        // Without OIA information the descriptor matches, before any inversion.
        if (oia == null)
            return true;
            
        if (oiaType == OIA_DONTCARE)
            return true;
        else {
            if (explicitInhibitStatus != null)
                return (oia.getInputInhibited() == explicitInhibitStatus.intValue());
            else
                return (oia.getInputInhibited() == 0); // 0 means input is not inhibited
        }
    }

    @Override
    public String format(int indentCount, boolean writeAllWildcards)
    {
        StringBuilder sb = new StringBuilder("<oia ");
        
        // An explicit status is written as a number, and "false" is written as NOTINHIBITED
        // together with the invert flag.
        if (explicitInhibitStatus != null)
            sb.append("status=\"").append(explicitInhibitStatus).append("\" ");
        else if (oiaType == OIA_DONTCARE)
            sb.append("status=\"DONTCARE\" ");
        else
            sb.append("status=\"NOTINHIBITED\" input=\"true\" ");
        
        return formatAttributes(sb.toString(), writeAllWildcards);
    }

}
