/*
 * Holds a list of screen-recognition conditions and decides whether a 3270 presentation space and
 * its operator information area satisfy them. Conditions are added one at a time through the Add
 * methods, whose lowercase twins mostly just delegate, or are rebuilt all at once from an XML
 * description by setXML, which clears the list first. getXML and toString write the list back out.
 * Matches evaluates every condition, combining mandatory ones with AND and optional ones with OR,
 * and stores the outcome in the match flag. The session, client and buffer overloads only obtain a
 * presentation space and OIA from their argument before calling the core overload.
 */
package haus.nightmare.lib3270j.ecl;

import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.ecl.screenreco.ECLSDAttrib;
import haus.nightmare.lib3270j.ecl.screenreco.ECLSDBlock;
import haus.nightmare.lib3270j.ecl.screenreco.ECLSDChecksum;
import haus.nightmare.lib3270j.ecl.screenreco.ECLSDCursor;
import haus.nightmare.lib3270j.ecl.screenreco.ECLSDFields;
import haus.nightmare.lib3270j.ecl.screenreco.ECLSDInputFields;
import haus.nightmare.lib3270j.ecl.screenreco.ECLSDOIA;
import haus.nightmare.lib3270j.ecl.screenreco.ECLSDString;
import haus.nightmare.lib3270j.ecl.screenreco.ECLScreenDescriptor;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ECLScreenDesc implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    /**
     * A copy-on-write list lets Matches, getXML and clone iterate a snapshot while other threads
     * add or remove conditions, without a ConcurrentModificationException.
     */
    private List<ECLScreenDescriptor> descriptors = new CopyOnWriteArrayList<ECLScreenDescriptor>();
    private String name = "";
    private boolean active = true;
    /**
     * Result of the most recent Matches call on a presentation space; SetMatch can overwrite it by
     * hand.
     */
    private boolean match = false;
    public boolean useOIAInhibitStatus = false;

    public ECLScreenDesc() {
    }

    /**
     * Null or blank XML leaves the list empty; otherwise malformed XML surfaces as the
     * RuntimeException thrown by setXML.
     */
    public ECLScreenDesc(String xml) {
        if (xml != null && !xml.trim().isEmpty()) {
            setXML(xml);
        }
    }

    /**
     * Null is ignored, but the same descriptor may be added more than once and is then evaluated
     * once per entry.
     */
    public void AddDescriptor(ECLScreenDescriptor d) { if (d != null) descriptors.add(d); }
    public void addDescriptor(ECLScreenDescriptor d) { AddDescriptor(d); }

    /**
     * Removes only the first entry equal to d; if it is absent the list is unchanged.
     */
    public void RemoveDescriptor(ECLScreenDescriptor d) { if (d != null) descriptors.remove(d); }
    public void removeDescriptor(ECLScreenDescriptor d) { RemoveDescriptor(d); }

    /**
     * Returns a read-only snapshot, so later additions are not reflected and attempts to modify it
     * throw UnsupportedOperationException.
     */
    public List<ECLScreenDescriptor> GetDescriptors() { return Collections.unmodifiableList(new ArrayList<ECLScreenDescriptor>(descriptors)); }
    public List<ECLScreenDescriptor> getDescriptors() { return GetDescriptors(); }

    /**
     * Index is zero-based in insertion order; an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    public ECLScreenDescriptor Get(int i) { return descriptors.get(i); }
    public ECLScreenDescriptor get(int i) { return Get(i); }

    public int Size() { return descriptors.size(); }
    public int size() { return Size(); }
    /**
     * Every descriptor counts as one condition, whether optional or mandatory.
     */
    public int getConditionCount() { return Size(); }

    public void Clear() { descriptors.clear(); }
    public void clear() { Clear(); }

    public String GetName() { return name; }
    public String getName() { return name; }

    /**
     * Null is stored as an empty string, so GetName never returns null.
     */
    public void SetName(String n) { this.name = n != null ? n : ""; }
    public void setName(String n) { SetName(n); }

    public boolean IsActive() { return active; }
    public boolean isActive() { return active; }

    public void SetActive(boolean a) { this.active = a; }
    public void setActive(boolean a) { SetActive(a); }

    public boolean IsMatch() { return match; }
    public boolean isMatch() { return match; }

    public void SetMatch(boolean m) { this.match = m; }
    public void setMatch(boolean m) { SetMatch(m); }

    /**
     * Null or empty text adds nothing, silently; this form gives the string no position.
     */
    public void AddString(String s) { if (s != null && !s.isEmpty()) AddDescriptor(new ECLSDString(s)); }
    public void addString(String s) { AddString(s); }

    /**
     * Defaults to a case-sensitive comparison.
     */
    public void AddString(String s, int row, int col) { AddString(s, row, col, true); }
    public void addString(String s, int row, int col) { AddString(s, row, col); }

    public void AddString(String s, int row, int col, boolean caseSense) {
        if (s != null && !s.isEmpty()) AddDescriptor(new ECLSDString(s, row, col, caseSense));
    }
    public void addString(String s, int row, int col, boolean caseSense) { AddString(s, row, col, caseSense); }

    public void AddString(String s, int pos, boolean caseSense) {
        if (s != null && !s.isEmpty()) AddDescriptor(new ECLSDString(s, pos, caseSense));
    }
    public void addString(String s, int pos, boolean caseSense) { AddString(s, pos, caseSense); }

    public void AddStringInRect(String s, int rowFrom, int colFrom, int rowTo, int colTo, boolean caseSense) {
        // Passes false in the two slots where setXML passes the optional and wrap flags, so
        // rectangles added here are mandatory and unwrapped.
        if (s != null && !s.isEmpty()) AddDescriptor(new ECLSDString(s, rowFrom, colFrom, rowTo, colTo, caseSense, false, false));
    }
    public void addStringInRect(String s, int rowFrom, int colFrom, int rowTo, int colTo, boolean caseSense) {
        AddStringInRect(s, rowFrom, colFrom, rowTo, colTo, caseSense);
    }

    public void AddCursorPos(int row, int col) { AddDescriptor(new ECLSDCursor(row, col)); }
    public void addCursorPos(int row, int col) { AddCursorPos(row, col); }

    public void AddCursorPos(int pos) { AddDescriptor(new ECLSDCursor(pos)); }
    public void addCursorPos(int pos) { AddCursorPos(pos); }

    public void AddNumFields(int n) { AddDescriptor(new ECLSDFields(n)); }
    public void addNumFields(int n) { AddNumFields(n); }

    public void AddNumInputFields(int n) { AddDescriptor(new ECLSDInputFields(n)); }
    public void addNumInputFields(int n) { AddNumInputFields(n); }

    /** Adds an explicit OIA inhibit status condition. */
    public void AddOIAStatus(int statusType) {
        // The no-argument constructor is used and the status set afterwards, as an explicit status
        // value rather than a parsed name.
        ECLSDOIA d = new ECLSDOIA();
        d.setExplicitInhibitStatus(statusType);
        AddDescriptor(d);
    }
    public void addOIAStatus(int statusType) { AddOIAStatus(statusType); }
    public void AddOIAInhibitStatus(int statusType) { AddOIAStatus(statusType); }
    public void addOIAInhibitStatus(int statusType) { AddOIAInhibitStatus(statusType); }

    public void AddAttrib(char attribType, int row, int col, int plane) {
        AddDescriptor(new ECLSDAttrib(attribType, row, col, plane));
    }
    public void addAttrib(char attribType, int row, int col, int plane) { AddAttrib(attribType, row, col, plane); }

    public void AddAttrib(char attribType, int row, int col, int plane, boolean negate) {
        // The descriptor constructors take their flag as "optional", so negation is set apart.
        ECLSDAttrib d = new ECLSDAttrib(attribType, row, col, plane);
        d.setInvertMatch(negate);
        AddDescriptor(d);
    }
    public void addAttrib(char attribType, int row, int col, int plane, boolean negate) { AddAttrib(attribType, row, col, plane, negate); }

    public void AddFieldAttr(int pos, int attr) {
        // The anonymous descriptor converts the 1-based pos to a 0-based field index, clamping
        // anything at or below zero to 0: pos 81 looks up field 80, pos 0 looks up field 0. No
        // field there means no match. format writes an attrib element with pos and attr, which
        // setXML reads back through its attr-without-value branch.
        AddDescriptor(new ECLScreenDescriptor() {
            private static final long serialVersionUID = 1L;
            protected boolean checkMatch(ECLPS ps, ECLOIA oia) {
                if (ps == null) return false;
                int idx = (pos > 0) ? (pos - 1) : 0;
                ECLField f = ps.getField(idx);
                if (f == null) return false;
                return ps.getFieldList().matchAttributes(f, attr);
            }
            public String format(int indent, boolean longForm) {
                return "<attrib pos=\"" + pos + "\" attr=\"" + attr + "\" />";
            }
        });
    }
    public void addFieldAttr(int pos, int attr) { AddFieldAttr(pos, attr); }

    public void AddFieldAttr(int row, int col, int attr) {
        // Row and column are each converted from 1-based to 0-based with the same clamping, so row
        // 2, col 10 looks up getField(1, 9), and row 0 is treated like row 1.
        AddDescriptor(new ECLScreenDescriptor() {
            private static final long serialVersionUID = 1L;
            protected boolean checkMatch(ECLPS ps, ECLOIA oia) {
                if (ps == null) return false;
                ECLField f = ps.getField((row > 0) ? row - 1 : 0, (col > 0) ? col - 1 : 0);
                if (f == null) return false;
                return ps.getFieldList().matchAttributes(f, attr);
            }
            public String format(int indent, boolean longForm) {
                return "<attrib row=\"" + row + "\" col=\"" + col + "\" attr=\"" + attr + "\" />";
            }
        });
    }
    public void addFieldAttr(int row, int col, int attr) { AddFieldAttr(row, col, attr); }
    public void AddChecksum(int checksum) { AddDescriptor(new ECLSDChecksum(checksum)); }
    public void addChecksum(int checksum) { AddChecksum(checksum); }

    public void AddChecksum(int checksum, boolean negate) {
        ECLSDChecksum d = new ECLSDChecksum(checksum);
        d.setInvertMatch(negate);
        AddDescriptor(d);
    }
    public void addChecksum(int checksum, boolean negate) { AddChecksum(checksum, negate); }

    public void AddBlock(String[] rows, int startRow, int startCol, boolean caseSense) {
        AddDescriptor(new ECLSDBlock(rows, startRow, startCol, caseSense));
    }
    public void addBlock(String[] rows, int startRow, int startCol, boolean caseSense) { AddBlock(rows, startRow, startCol, caseSense); }

    public void AddBlock(ECLSDBlock block) { AddDescriptor(block); }
    public void addBlock(ECLSDBlock block) { AddBlock(block); }

    /**
     * Synchronized so concurrent callers cannot interleave their writes to match. An empty list
     * always matches, even with a null presentation space; a null space with any conditions fails
     * without evaluating them. Every descriptor is evaluated, with no early exit.
     */
    public synchronized boolean Matches(ECLPS ps, ECLOIA oia) {
        if (descriptors.isEmpty()) { match = true; return true; }
        if (ps == null) { match = false; return false; }
        boolean hasMandatory = false, allMandatoryMatched = true;
        boolean hasOptional = false, anyOptionalMatched = false;
        for (ECLScreenDescriptor d : descriptors) {
            boolean result = d.matches(ps, oia);
            if (d.isOptional()) { hasOptional = true; if (result) anyOptionalMatched = true; }
            else { hasMandatory = true; if (!result) allMandatoryMatched = false; }
        }
        boolean res;
        // Mandatory conditions decide alone when present: mandatory A true, mandatory B false and
        // optional C true gives false. With only optional ones, any single success is enough: C
        // false and D true gives true.
        if (hasMandatory) res = allMandatoryMatched;
        else if (hasOptional) res = anyOptionalMatched;
        else res = true;
        match = res;
        return res;
    }
    public boolean matches(ECLPS ps, ECLOIA oia) { return Matches(ps, oia); }

    /**
     * A null session returns false without updating the match flag, unlike a null presentation
     * space passed to the core overload.
     */
    public boolean Matches(ECLSession session) {
        if (session == null) return false;
        return Matches(session.GetPS(), session.GetOIA());
    }
    public boolean matches(ECLSession session) { return Matches(session); }

    public boolean Matches(Telnet3270Client client) {
        if (client == null) return false;
        return Matches(client.getPS(), client.getOIA());
    }
    public boolean matches(Telnet3270Client client) { return Matches(client); }

    public boolean Matches(ScreenBuffer screenBuffer) {
        if (screenBuffer == null) return false;
        // The buffer is wrapped with null for the other two ECLPS arguments, and a null OIA is
        // passed, so OIA conditions are evaluated without one.
        return Matches(new ECLPS(screenBuffer, null, null), null);
    }
    public boolean matches(ScreenBuffer screenBuffer) { return Matches(screenBuffer); }

    /**
     * Serializes this descriptor collection to XML, one line per descriptor as produced by
     * {@link ECLScreenDescriptor#format(int, boolean)}.
     */
    public String getXML() {
        // The root element is description, which setXML recognises. Each descriptor line is
        // indented two spaces, and format gets indent 0 and the short form.
        StringBuilder b = new StringBuilder();
        b.append("<description>\n");
        for (ECLScreenDescriptor d : descriptors) b.append("  ").append(d.format(0, false)).append("\n");
        b.append("</description>");
        return b.toString();
    }
    public String GetXML() { return getXML(); }

    public void setXML(String xml) {
        // Clearing happens before validation, so null or blank XML empties the list, and a failure
        // in parse also leaves it empty.
        Clear();
        if (xml == null || xml.trim().isEmpty()) return;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Each parser feature is set in its own try block, so a parser that lacks one still
            // proceeds. Where supported, these reject DOCTYPE declarations and external entities.
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Throwable ignored) {
            }
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            } catch (Throwable ignored) {
            }
            try {
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Throwable ignored) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Trimming lets input with leading whitespace before the XML declaration still parse.
            Document doc = builder.parse(new InputSource(new StringReader(xml.trim())));
            Element root = doc.getDocumentElement();
            Element descRoot = root;
            // If root is not <description>, look for it inside
            if (!root.getTagName().equalsIgnoreCase("description")) {
                NodeList descList = root.getElementsByTagName("description");
                if (descList.getLength() > 0) {
                    descRoot = (Element) descList.item(0);
                }
            }
            // Parse all child elements as descriptor conditions
            NodeList nodes = descRoot.getChildNodes();
            // Only direct children are read; text and comment nodes are skipped, and tag names are
            // lowercased so String and STRING both work.
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                Element elem = (Element) node;
                String tag = elem.getTagName().toLowerCase();
                // Flags are on only when the attribute is exactly true in any case; an absent
                // attribute reads as an empty string and so as false. A missing hostid likewise
                // becomes an empty string.
                boolean isOptional = "true".equalsIgnoreCase(elem.getAttribute("optional"));
                boolean invertMatch = "true".equalsIgnoreCase(elem.getAttribute("invertmatch"));
                String hostid = elem.getAttribute("hostid");
                if (tag.equals("string")) {
                    String val = elem.getAttribute("value");
                    int row = parseIntAttr(elem, "row", 0);
                    int col = parseIntAttr(elem, "col", 0);
                    int erow = parseIntAttr(elem, "erow", -1);
                    int ecol = parseIntAttr(elem, "ecol", -1);
                    boolean caseSense = "true".equalsIgnoreCase(elem.getAttribute("casesense"));
                    boolean wrap = "true".equalsIgnoreCase(elem.getAttribute("wrap"));
                    ECLSDString sd;
                    // A string is positioned by pos, or when both row and col are above 0.
                    // Otherwise it can match anywhere and any erow/ecol is ignored.
                    if (elem.hasAttribute("pos")) {
                        sd = new ECLSDString(val, parseIntAttr(elem, "pos", 0), caseSense, isOptional);
                    } else if (row > 0 && col > 0) {
                        // Either end coordinate above zero selects the rectangle form, with the
                        // other passed through as -1; a pos attribute wins even when row and col
                        // are also present.
                        if (erow > 0 || ecol > 0) {
                            sd = new ECLSDString(val, row, col, erow, ecol, caseSense, isOptional, wrap);
                        } else {
                            sd = new ECLSDString(val, row, col, caseSense, isOptional);
                        }
                    } else {
                        sd = new ECLSDString(val);
                        sd.setCaseSense(caseSense);
                        sd.setOptional(isOptional);
                    }
                    sd.setInvertMatch(invertMatch);
                    sd.setHostid(hostid);
                    AddDescriptor(sd);
                } else if (tag.equals("cursor")) {
                    // Cursor defaults to row 1, col 1; the attribute is named position here, not
                    // pos, and any value above 0 takes precedence over row and col.
                    int row = parseIntAttr(elem, "row", 1);
                    int col = parseIntAttr(elem, "col", 1);
                    int pos = parseIntAttr(elem, "position", -1);
                    ECLSDCursor sc;
                    if (pos > 0) sc = new ECLSDCursor(pos, isOptional);
                    else sc = new ECLSDCursor(row, col, isOptional);
                    sc.setInvertMatch(invertMatch);
                    sc.setHostid(hostid);
                    AddDescriptor(sc);
                } else if (tag.equals("numfields") || tag.equals("fields")) {
                    // number is preferred over value; with neither attribute, or non-numeric text,
                    // the count is 0. For example, numfields value="12" yields 12.
                    int num = parseIntAttr(elem, elem.hasAttribute("number") ? "number" : "value", 0);
                    ECLSDFields sf = new ECLSDFields(num, isOptional);
                    sf.setInvertMatch(invertMatch);
                    sf.setHostid(hostid);
                    AddDescriptor(sf);
                } else if (tag.equals("numinputfields") || tag.equals("inputfields")) {
                    int num = parseIntAttr(elem, elem.hasAttribute("number") ? "number" : "value", 0);
                    ECLSDInputFields sif = new ECLSDInputFields(num, isOptional);
                    sif.setInvertMatch(invertMatch);
                    sif.setHostid(hostid);
                    AddDescriptor(sif);
                } else if (tag.equals("oia")) {
                    // status takes precedence over input; with neither, the condition expects the
                    // name NOTINHIBITED.
                    String input = "NOTINHIBITED";
                    if (elem.hasAttribute("status")) input = elem.getAttribute("status");
                    else if (elem.hasAttribute("input")) input = elem.getAttribute("input");
                    ECLSDOIA so = new ECLSDOIA(input, isOptional);
                    so.setInvertMatch(invertMatch);
                    so.setHostid(hostid);
                    AddDescriptor(so);
                } else if (tag.equals("checksum")) {
                    int checksum = parseIntAttr(elem, "value", 0);
                    ECLSDChecksum sc = new ECLSDChecksum(checksum, isOptional);
                    sc.setInvertMatch(invertMatch);
                    sc.setHostid(hostid);
                    AddDescriptor(sc);
                } else if (tag.equals("attrib") && elem.hasAttribute("attr") && !elem.hasAttribute("value")) {
                    int attr = parseIntAttr(elem, "attr", 0);
                    if (elem.hasAttribute("pos")) AddFieldAttr(parseIntAttr(elem, "pos", 0), attr);
                    else AddFieldAttr(parseIntAttr(elem, "row", 1), parseIntAttr(elem, "col", 1), attr);
                } else if (tag.equals("attrib")) {
                    String attribStr = elem.getAttribute("value");
                    char attrib = ECLSDAttrib.StringToAttrib(attribStr);
                    // Row and column default to 1 when missing or non-numeric.
                    int row = parseIntAttr(elem, "row", 1);
                    int col = parseIntAttr(elem, "col", 1);
                    String planeStr = elem.getAttribute("plane");
                    int plane = ECLSDAttrib.StringToPlane(planeStr);
                    ECLSDAttrib sa = new ECLSDAttrib(attrib, row, col, plane, isOptional);
                    sa.setInvertMatch(invertMatch);
                    sa.setHostid(hostid);
                    AddDescriptor(sa);
                } else if (tag.equals("block")) {
                    int row = parseIntAttr(elem, "row", 1);
                    int col = parseIntAttr(elem, "col", 1);
                    int erow = parseIntAttr(elem, "erow", -1);
                    int ecol = parseIntAttr(elem, "ecol", -1);
                    boolean caseSense = "true".equalsIgnoreCase(elem.getAttribute("casesense"));
                    ECLSDBlock sb;
                    // Same rule as strings: either end coordinate above zero selects the rectangle
                    // constructor.
                    if (erow > 0 || ecol > 0) sb = new ECLSDBlock(row, col, erow, ecol, caseSense, isOptional);
                    else sb = new ECLSDBlock(row, col, caseSense, isOptional);
                    sb.setInvertMatch(invertMatch);
                    sb.setHostid(hostid);
                    // Add string children
                    NodeList sNodes = elem.getElementsByTagName("string");
                    for (int k = 0; k < sNodes.getLength(); k++)
                        sb.addString(((Element) sNodes.item(k)).getAttribute("value"));
                    AddDescriptor(sb);
                }
                // Unknown child elements are ignored
            }
        } catch (Exception ex) {
            // Wraps every exception, checked or not, including parser configuration and SAX
            // errors; descriptors added before the failure stay in the list.
            throw new RuntimeException("Failed to parse ECLScreenDesc XML: " + ex.getMessage(), ex);
        }
    }
    public void SetXML(String xml) { setXML(xml); }

    /**
     * Trims whitespace before parsing, so " 5 " yields 5; a missing attribute or text such as
     * "abc" yields defaultVal.
     */
    private static int parseIntAttr(Element elem, String attName, int defaultVal) {
        if (!elem.hasAttribute(attName)) return defaultVal;
        try { return Integer.parseInt(elem.getAttribute(attName).trim()); }
        catch (NumberFormatException e) { return defaultVal; }
    }

    /**
     * Creates a copy whose descriptors are cloned individually via
     * {@link ECLScreenDescriptor#clone()}.
     */
    @Override
    public Object clone() {
        try {
            // super.clone copies name, active, match and useOIAInhibitStatus. Replacing the list
            // afterwards keeps the copy from sharing the original's list.
            ECLScreenDesc copy = (ECLScreenDesc) super.clone();
            copy.descriptors = new CopyOnWriteArrayList<ECLScreenDescriptor>();
            for (ECLScreenDescriptor d : this.descriptors) {
                // Each element is cloned through ECLScreenDescriptor.clone and cast back, so the
                // copy holds its own descriptor instances.
                copy.descriptors.add((ECLScreenDescriptor) d.clone());
            }
            return copy;
        } catch (CloneNotSupportedException ex) {
            // Fallback manual deep copy.
            ECLScreenDesc copy = new ECLScreenDesc();
            // This path copies only name and active; match and useOIAInhibitStatus keep their
            // defaults.
            copy.SetName(this.name);
            copy.SetActive(this.active);
            for (ECLScreenDescriptor d : this.descriptors) {
                copy.AddDescriptor((ECLScreenDescriptor) d.clone());
            }
            return copy;
        }
    }

    /**
     * Returns the XML form, so logging or printing shows every condition.
     */
    @Override
    public String toString() { return getXML(); }
}
