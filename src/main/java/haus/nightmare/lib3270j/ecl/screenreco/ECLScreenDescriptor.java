package haus.nightmare.lib3270j.ecl.screenreco;

import haus.nightmare.lib3270j.ecl.ECLOIA;
import haus.nightmare.lib3270j.ecl.ECLPS;

import java.io.Serializable;

/**
 * An ECLScreeNDescirptor is a base class for screen recognition elements
 * such as strings, text callouts, and input fields.
 *
 */
public abstract class ECLScreenDescriptor implements Serializable, Cloneable {
    

    private static final long serialVersionUID = 1L;

    /** 
     * If true, the element is optional in the matching process.
     * The default is always required (optional is false).
     */
    protected boolean optional = false;

    /** 
     * If true, the element matched.
     */
    protected boolean match = false;

    /** 
     * If true, a "match" is actually a match when the text is
     * not present.        
     */
    protected boolean invert = false;

    /** 
     * This is an arbitrary identifier.  Each descriptor
     * can have this element set which proides a way to identify
     * optional screen elements.
     */
    protected String hostid = "";

   
    /**
     * Creates a new ECLScreenDescriptor.
     */
    protected ECLScreenDescriptor() {
    }

    /**
     * Creates a new ECLScreenDescriptor.
     */
    protected ECLScreenDescriptor(boolean optional) {
        // The no-argument constructor leaves optional false.
        this.optional = optional;
    }

    /**
     * Returns true if the ECLScreenDescriptor is optional.
     * An optinal element does not have to exist for a screen match.
     *
     * @return true if this is object is optional for ECLScreenReco
     */
    
    public boolean isOptional() {
        return optional;
    }

    /**
     * Returns true if the ECLScreenDescriptor is optional.
     * An optinal element does not have to exist for a screen match.
     *
     * @return true if this is object is optional for ECLScreenReco
     */
    public boolean IsOptional() {
        return optional;
    }

    /**
     * Sets if the element is optional or not.
     *
     * @param optional - if true, the descriptor is optional.
     */
    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    /**
     * Sets if the element is optional or not.
	 *
     * @param optional - if true, the descriptor is optional.
     */
    public void SetOptional(boolean optional) {
        this.setOptional(optional);
    }

    /**
     * Returns true if this element "matches" in the last screen match.
     *
     * @return true if this element "matches" in the last screen match.
     */
    public boolean isMatch() {
        return match;
    }

    /**
     * Returns true if this element "matches" in the last screen match.
     *
     * @return true if this element "matches" in the last screen match.
     */
    public boolean IsMatch() {
        return match;
    }

    /**
     * Sets if the descriptor matches a screen.
     *
     * @param match - if true, the descriptor matches a screen.
     */
    public void setMatch(boolean match) {
        this.match = match;
    }

   
   /**
     * Sets if the descriptor matches a screen.
     *
     * @param match - if true, the descriptor matches a screen.
     */
    public void SetMatch(boolean match){
       this.setMatch(match);
    }


    /**
     * Returns true if this element will "invert" a match if is true.
     *
     * @return true if this element "invert" a match if is true.
     */
    public boolean isInvertMatch() {
        return invert;
    }

    /**
     * Returns true if this element will "invert" a match if is true.
     *
     * @return true if this element "invert" a match if is true.
     */
    public boolean IsInvertMatch() {
        return invert;
    }

    /**
     * Sets if the element will return the "opposite" value when
     * a screen match is made.  When InvertMatch is true, the element will
     * return true if it does not exist and false if it does exist.
	 * This can be usefull
     * for things such as error mesages by setting up the ECLScreenReco
     * such that an error message is marked as invertMatch.  Now, when
     * it is processed, the item's match value will be "true" during an
     * ECLScreenReco match when the item does not exist.
     *
     * @param invert if true, a "match" is actually a match when the
     * text is not present.
     * @see isInvertMatch
     */
    public void setInvertMatch(boolean invert) {
        this.invert = invert;
    }

    /**
     * Sets if the element will return the "opposite" value when
     * a screen match is made.  When InvertMatch is true, the element will
     * return true if it does not exist and false if it does exist.
	 * This can be usefull
     * for things such as error mesages by setting up the ECLScreenReco
     * such that an error message is marked as invertMatch.  Now, when
     * it is processed, the item's match value will be "true" during an
     * ECLScreenReco match when the item does not exist.
     *
     * @param invert if true, a "match" is actually a match when the
     * text is not present.
     * @see isInvertMatch
     */
    public void SetInvertMatch(boolean invert) {
        this.setInvertMatch(invert);
    }

    /**
     * Returns an "host id" for the descriptor.  This is
     * an arbitrar identifier which can be used by the
     * host for any purpose.  This value is written as an attribute
     * when the descriptor is formatted.
     * 
     * @return the host id for the descriptor.
     * @see setHostid
     */
    public String getHostid() {
        return hostid;
    }

    /**
     * Returns an "host id" for the descriptor.  This is
     * an arbitrar identifier which can be used by the
     * host for any purpose.  This value is written as an attribute
     * when the descriptor is formatted.
     *
     * @return the host id for the descriptor.
     * @see setHostid
     */
    public String GetHostid() {
        return hostid;
    }

    /**
     * Sets an "host id" for the descriptor.  This is
     * an arbitrar identifier which can be used by the
     * host for any purpose.  This value is written as an attribute
     * when the descriptor is formatted.
     * @param value The value to set for the hostId
     * @see getHostid
     */
    public void setHostid(String value) {
        if (value == null) {
            hostid = "";
        } else {
            hostid = value;
        }

    }

    /**
     * Sets an "host id" for the descriptor.  This is
     * an arbitrar identifier which can be used by the
     * host for any purpose.  This value is written as an attribute
     * when the descriptor is formatted.
     * @param id The value to set for the hostId
     * @see getHostid
     */
    public void SetHostid(String id) {
        this.setHostid(id);
    }

    /**
     * Checks to see if the specified screen contents match this ECL
     * descriptor definition.
     * 
     *
     * @param eclPS The ECLPS object with the screen you wish to check.
     * @param eclOIA The corresponding OIA for the screen contents.
     * This is not used by all descriptors.
	 * @return true if the descritpor matches the screen,  false otherwise
     */
    public boolean matches(ECLPS eclPS, ECLOIA eclOIA) {
        // invert is applied after checkMatch, so subclasses report only whether the text is
        // present. A subclass must not invert its own result.
        boolean result = this.checkMatch(eclPS, eclOIA);

        if (invert) {
            result = !result;
        }

        // The stored match is the value after inversion. isMatch therefore reports the outcome of
        // the last call to matches, not whether the text was present.
        this.setMatch(result);

        return result;
    }

    /**
     * Checks to see if the specified screen contents match this ECL
     * descriptor definition.
     * 
     *
     * @param eclPS The ECLPS object with the screen you wish to check.
     * @param eclOIA The corresponding OIA for the screen contents.
     * This is not used by all descriptors.
	 * @return true if the descritpor matches the screen,  false otherwise
     */
    public boolean Matches(ECLPS eclPS, ECLOIA eclOIA) {
        return this.matches(eclPS, eclOIA);

    }

    /**
     * The routine which actually checks the screen contents of
     * the descriptor defintion.  This routine is overwritten
     * by sub classes.  The matches routine checks this and then
     * uses the invert member to change the value if needed.
     *
     * @param eclPS The ECLPS object with the screen you wish to check.
     * @param eclOIA The corresponding OIA for the screen contents.
     * This is not used by all descriptors.
	 * @return true if the descritpor matches the screen,  false otherwise
     */
    protected abstract boolean checkMatch(ECLPS eclPS, ECLOIA eclOIA);

    /**
     * Returns an XML formatted representation of the screen descriptor.
     *
     * @param indentSize The indent level.
     * @param showDefaultValues if set to true, all values are shown.  If false,
     * only required vlaues are shown.
	 * @return The string representation of the descriptor
     */
    public abstract String format(int indentSize, boolean showDefaultValues);

    public String Format(int indentSize, boolean showDefaultValues) {
        return this.format(indentSize, showDefaultValues);
    }

    /**
     * The values argument must hold an open tag with its attributes and a trailing space, because
     * this appends more attributes and then closes the tag with "/>". Nothing can be added after
     * this call.
     */
    protected String formatAttributes(String values, boolean showDefaultValues) {
        StringBuilder result = new StringBuilder(values);

        if (optional || showDefaultValues) {
            result.append("optional=\"").append(optional).append("\" ");
        }

        if (invert || showDefaultValues) {
            result.append("invertmatch=\"").append(invert).append("\" ");
        }

        // hostid is written only when it is not empty, even if showDefaultValues is true.
        if (hostid != null && !hostid.isEmpty()) {
            result.append("hostid=\"").
                    append(escapeChars(hostid)).
                    append("\" ");
        }

        result.append("/>");

        return result.toString();

    }

    /**
     * Escapes the special XML characters from the string.
     * These can be put into the XML but must be escaped for the
     * parsers to handle them correctly.  Specially this does the
     * following replacements:
     * 
     * replaces " with &amp;quot;
     * replaces \' with &amp;apos;
     * replaces &amp; with &amp;amp;
     * replaces &lt; with &amp;lt;
     * replaces &gt; &amp;gt;
     * 
     * @param str The string to escape
     * @return The new string with the escape-able characters escaped,
     * or "" if str is null.
     */
    public static String escapeChars(String str) {
        if (str == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();

        char currentChar;

        int len = str.length();

        // Each character is handled only once, so an '&' in the input becomes "&amp;" and an
        // inserted entity is never escaped again. For example, "a<b" becomes "a&lt;b".
        for (int i = 0; i < len; i++) {
            currentChar = str.charAt(i);

            if (currentChar == '<') {

                // &lt;
                result.append("&lt;");

            } else if (currentChar == '>') {

                // &gt;
                result.append("&gt;");

            } else if (currentChar == '&') {

                result.append("&amp;");

            } else if (currentChar == '\'') {

                result.append("&apos;");

            } else if (currentChar == '\"') {

                result.append("&quot;");

            } else {

                result.append(currentChar);

            }
        } // for

        return result.toString();
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies the fields one by one. That is enough here because the fields
            // are primitives or Strings, which can't be changed.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }

    }

}
