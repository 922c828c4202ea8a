/*
 * Holds one line of text for a block screen descriptor and renders it as a string element,
 * escaping the text through the descriptor base class; every setter and the constructor turn null
 * into an empty string, so the getters never return null.
 */
package haus.nightmare.lib3270j.ecl.screenreco;

import java.io.Serializable;

/**
 * A string in a block screen descriptor.
 * 
 */
public class ECLSDBlockString implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;
    
    private String text = "";

    public ECLSDBlockString()
    {
        
    }
    
    public ECLSDBlockString(String text)
    {
        // Block matching reads the length of each line and compares it, so an empty string stands
        // in for null here.
        this.text = (text != null ? text : "");
    }
    
    public String GetText()
    {
        return text;
    }

    public String getText()
    {
        return text;
    }

    public String GetString()
    {
        return text;
    }

    public String getString()
    {
        return text;
    }
    
    public void SetText(String t)
    {
        setText(t);
    }
    
    public void SetString(String t)
    {
        setText(t);
    }
    
    public void setString(String t)
    {
        setText(t);
    }
    
    public void setText(String t)
    {
        text = (t != null ? t : "");
    }
    
    public String format(int indentCount, boolean writeAllWildcards)
    {
        return "<string value=\"" + ECLScreenDescriptor.escapeChars(text) + "\" />";
    }
    
    @Override
    public Object clone()
    {
        try {
            // A shallow copy is enough because the only instance state is an immutable String.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

}
