/*
 * Turns macro XML, given as a string, stream, reader or InputSource, into a MacroScreens model.
 * Every overload ends in parse(InputSource), which builds a DOM, checks the root tag and copies
 * the root attributes with defaults. It then walks the root's direct children: VARS entries become
 * variables, and each SCREEN becomes a MacroScreen holding its recognition description, actions,
 * next screens and recognition limit. Tag names are compared after lowercasing, but attribute
 * names are looked up exactly as written, so they must be lowercase in the XML. Attributes are
 * read through three helpers that fall back to a default, and any failure reaches the caller as a
 * RuntimeException.
 */
package haus.nightmare.lib3270j.macro;

import haus.nightmare.lib3270j.ecl.ECLScreenDesc;
import haus.nightmare.lib3270j.ecl.screenreco.ECLSDAttrib;
import haus.nightmare.lib3270j.ecl.screenreco.ECLSDBlock;
import haus.nightmare.lib3270j.ecl.screenreco.ECLSDChecksum;
import haus.nightmare.lib3270j.ecl.screenreco.ECLSDCursor;
import haus.nightmare.lib3270j.ecl.screenreco.ECLSDFields;
import haus.nightmare.lib3270j.ecl.screenreco.ECLSDInputFields;
import haus.nightmare.lib3270j.ecl.screenreco.ECLSDOIA;
import haus.nightmare.lib3270j.ecl.screenreco.ECLSDString;
import haus.nightmare.lib3270j.macro.action.MacroAction;
import haus.nightmare.lib3270j.macro.action.MacroActionCommWait;
import haus.nightmare.lib3270j.macro.action.MacroActionExtract;
import haus.nightmare.lib3270j.macro.action.MacroActionIf;
import haus.nightmare.lib3270j.macro.action.MacroActionInput;
import haus.nightmare.lib3270j.macro.action.MacroActionMessage;
import haus.nightmare.lib3270j.macro.action.MacroActionPause;
import haus.nightmare.lib3270j.macro.action.MacroActionPlayMacro;
import haus.nightmare.lib3270j.macro.action.MacroActionPrompt;
import haus.nightmare.lib3270j.macro.action.MacroActionVarUpdate;
import haus.nightmare.lib3270j.macro.variable.MacroVariables;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parses Macro XML into a MacroScreens object model.
 *
 * Root element: <HASCRIPT>
 */
public class MacroXmlParser {

    /**
     * Parse a Macro XML string into a MacroScreens object.
     * A null or blank string yields an empty MacroScreens.
     */
    public static MacroScreens parse(String xmlString) {
        // Null or whitespace-only input returns an empty model without touching the parser.
        // Trimming also removes whitespace in front of an XML declaration, which the XML grammar
        // does not allow there.
        if (xmlString == null || xmlString.trim().isEmpty()) {
            return new MacroScreens();
        }
        return parse(new InputSource(new StringReader(xmlString.trim())));
    }

    /**
     * Parse a Macro XML stream into a MacroScreens object.
     *
     * @param stream the XML input stream
     * @return the parsed MacroScreens
     * @throws RuntimeException if the XML cannot be read or parsed
     */
    public static MacroScreens parse(InputStream stream) {
        // With a byte stream, the parser works out the character encoding from a byte order mark
        // or the XML declaration.
        return parse(new InputSource(stream));
    }

    /**
     * A Reader already supplies characters, so an encoding named in the XML declaration is not
     * used for decoding.
     */
    public static MacroScreens parse(Reader reader) {
        return parse(new InputSource(reader));
    }

    public static MacroScreens parse(InputSource source) {
        try {
            // A fresh factory is made on every call, so no parser settings carry over between
            // calls. The default factory is not namespace aware, so getTagName returns the name
            // exactly as written, including any prefix.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Disable external entities for security (XXE prevention)
            try {
                // Each feature sits in its own try so that a parser which rejects one feature name
                // still gets the others. With DOCTYPE declarations disallowed, any document
                // containing one fails to parse and surfaces through the outer catch.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Throwable ignored) {}
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            } catch (Throwable ignored) {}
            try {
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Throwable ignored) {}

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(source);
            Element root = doc.getDocumentElement();

            // Verify root element
            if (!root.getTagName().equalsIgnoreCase("HASCRIPT")) {
                // The match above ignores case, so <hascript> is accepted. This exception is
                // caught below and wrapped, so callers see its text inside the RuntimeException
                // message.
                throw new IllegalArgumentException(
                    "Root element must be <HASCRIPT>, found: <" + root.getTagName() + ">");
            }

            MacroScreens macro = new MacroScreens();

            // Parse macro attributes
            macro.setName(getAttr(root, "name", ""));
            // A missing root attribute takes the default shown. For example, an absent timeout
            // becomes 10000, and so does a non-numeric one such as "10s", because getIntAttr also
            // falls back on parse errors.
            macro.setDescription(getAttr(root, "description", ""));
            macro.setAuthor(getAttr(root, "author", ""));
            macro.setCreationDate(getAttr(root, "creationdate", ""));
            macro.setTimeout(getIntAttr(root, "timeout", 10000));
            macro.setPauseTime(getIntAttr(root, "pausetime", 300));
            // A boolean attribute that is present but not "true", "yes" or "1" reads as false.
            // This holds even where the default is true, as with blockinput.
            macro.setPromptAll(getBooleanAttr(root, "promptall", false));
            macro.setBlockInput(getBooleanAttr(root, "blockinput", true));
            macro.setUseVars(getBooleanAttr(root, "usevars", false));

            // Parse <VARS> and <SCREEN> children
            MacroVariables vars = macro.getVariables();
            // Only direct children are examined, and other tags are ignored. Screens are added in
            // document order, and several VARS blocks all feed the same variables object.
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() != Node.ELEMENT_NODE) continue;
                Element elem = (Element) child;
                String tagName = elem.getTagName().toLowerCase();

                if (tagName.equals("vars")) {
                    parseVars(elem, vars);
                } else if (tagName.equals("screen")) {
                    MacroScreen screen = parseScreen(elem, vars);
                    macro.add(screen);
                }
            }

            return macro;

        } catch (Exception e) {
            // Parser errors, I/O errors and the root check all arrive here. If the cause has no
            // message, the text ends in "null".
            throw new RuntimeException("Failed to parse <HASCRIPT> macro XML: " + e.getMessage(), e);
        }
    }

    /**
     * Parse the <VARS> section and create variables.
     */
    private static void parseVars(Element varsNode, MacroVariables vars) {
        // Only <create> children, in any case, define variables. An entry without a name is
        // skipped, and type defaults to "string" while value defaults to an empty string.
        NodeList children = varsNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) continue;
            Element elem = (Element) child;

            if (elem.getTagName().equalsIgnoreCase("create")) {
                String name = getAttr(elem, "name", "");
                String type = getAttr(elem, "type", "string");
                String value = getAttr(elem, "value", "");

                if (!name.isEmpty()) {
                    vars.createVariable(name, type, value);
                }
            }
        }
    }

    /**
     * Parse a <SCREEN> element into a MacroScreen.
     */
    private static MacroScreen parseScreen(Element screenNode, MacroVariables vars) {
        // A screen without a name attribute gets an empty name, and its description is given that
        // same name below.
        String name = getAttr(screenNode, "name", "");
        MacroScreen screen = new MacroScreen(name);

        // Screen attributes
        screen.setEntryScreen(getBooleanAttr(screenNode, "entryscreen", false) ||
                             getBooleanAttr(screenNode, "startscreen", false));
        // Entry and exit flags each accept two attribute spellings, entryscreen or startscreen and
        // exitscreen or stopscreen. Either one being true sets the flag.
        screen.setExitScreen(getBooleanAttr(screenNode, "exitscreen", false) ||
                            getBooleanAttr(screenNode, "stopscreen", false));
        screen.setTransientScreen(getBooleanAttr(screenNode, "transient", false));
        // -1 marks "no screen pause". PlayThread only uses a screen pause of zero or more and
        // otherwise falls back to the macro-level pausetime.
        screen.setPauseTime(getIntAttr(screenNode, "pausetime", -1));

        // Parse child elements
        NodeList children = screenNode.getChildNodes();
        // Children are handled in document order. Unrecognised tags, such as a stray VARS inside a
        // screen, are ignored.
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) continue;
            Element elem = (Element) child;
            String tagName = elem.getTagName().toLowerCase();

            if (tagName.equals("description")) {
                ECLScreenDesc desc = parseDescription(elem);
                desc.SetName(name);
                screen.setDescription(desc);

            } else if (tagName.equals("actions")) {
                MacroActions actions = parseActions(elem);
                screen.setActions(actions);

            } else if (tagName.equals("nextscreens")) {
                MacroNextScreens nextScreens = parseNextScreens(elem);
                screen.setNextScreens(nextScreens);

            } else if (tagName.equals("recolimit")) {
                // A limit of 0, which is the default, is treated by PlayThread as no limit,
                // because it only checks limits greater than zero. The goto target defaults to an
                // empty string.
                int limit = getIntAttr(elem, "value", 0);
                String gotoScreen = getAttr(elem, "goto", "");
                screen.setRecoLimit(limit);
                screen.setRecoGoto(gotoScreen);
            }
        }

        return screen;
    }

    /**
     * Parse a <DESCRIPTION> element into ECLScreenDesc.
     */
    private static ECLScreenDesc parseDescription(Element descNode) {
        // Each recognised child becomes one descriptor, added in document order; unknown tags add
        // nothing.
        ECLScreenDesc desc = new ECLScreenDesc();

        NodeList children = descNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) continue;
            Element elem = (Element) child;
            String tag = elem.getTagName().toLowerCase();

            // These two flags are read for every child before its tag is known. The raw attrib
            // branch below does not use them.
            boolean optional = getBooleanAttr(elem, "optional", false);
            boolean invert = getBooleanAttr(elem, "invertmatch", false);

            if (tag.equals("string")) {
                String value = getAttr(elem, "value", "");
                int row = getIntAttr(elem, "row", 0);
                int col = getIntAttr(elem, "col", 0);
                boolean caseSense = getBooleanAttr(elem, "casesense", false);
                // A positive pos selects the linear-position form and ignores row and col. For
                // example, pos="81" with row="2" matches at position 81, while a missing pos uses
                // row and col.
                int pos = getIntAttr(elem, "pos", 0);
                ECLSDString ds = pos > 0 ? new ECLSDString(value, pos, caseSense, optional)
                        : new ECLSDString(value, row, col, caseSense, optional);
                ds.setInvertMatch(invert);
                desc.AddDescriptor(ds);

            } else if (tag.equals("cursor")) {
                int row = getIntAttr(elem, "row", 0);
                int col = getIntAttr(elem, "col", 0);
                // Written as "position" (ECLSDCursor.format, ECLScreenDesc); "pos" is read too.
                int pos = getIntAttr(elem, "position", getIntAttr(elem, "pos", 0));
                ECLSDCursor dc;
                // Both row and col must be positive to use them. For example, row="5" with no col
                // falls back to the position form, which has position 0 when neither position
                // attribute is present.
                if (row > 0 && col > 0) {
                    dc = new ECLSDCursor(row, col, optional);
                } else {
                    dc = new ECLSDCursor(pos, optional);
                }
                dc.setInvertMatch(invert);
                desc.AddDescriptor(dc);

            } else if (tag.equals("numfields")) {
                // Counts are written as "number" (ECLSDFields.format); "value" is read too.
                int value = getIntAttr(elem, "number", getIntAttr(elem, "value", 0));
                // An unparsable "number" falls back to "value", then to 0.
                ECLSDFields df = new ECLSDFields(value, optional);
                df.setInvertMatch(invert);
                desc.AddDescriptor(df);

            } else if (tag.equals("numinputfields")) {
                // Same attribute rule as numfields: "number", then "value", then 0.
                int value = getIntAttr(elem, "number", getIntAttr(elem, "value", 0));
                ECLSDInputFields df = new ECLSDInputFields(value, optional);
                df.setInvertMatch(invert);
                desc.AddDescriptor(df);

            } else if (tag.equals("oia")) {
                // Support both <oia status="..."/> and <oia input="..."/>
                String status = getAttr(elem, "status",
                              getAttr(elem, "input", "NOTINHIBITED"));
                // status takes priority over input, and NOTINHIBITED is used when neither is
                // present.
                ECLSDOIA doia = new ECLSDOIA(status, optional);
                // A status of "false" has already set the inversion (input inhibited); keep it.
                doia.setInvertMatch(invert || doia.isInvertMatch());
                desc.AddDescriptor(doia);

            } else if (tag.equals("checksum")) {
                // A missing or non-numeric checksum becomes 0.
                int value = getIntAttr(elem, "value", 0);
                ECLSDChecksum dck = new ECLSDChecksum(value, optional);
                dck.setInvertMatch(invert);
                desc.AddDescriptor(dck);

            } else if (tag.equals("attrib") && elem.hasAttribute("attr") && !elem.hasAttribute("value")) {
                // An attrib that has a numeric attr and no value attribute records a raw field
                // attribute on the description instead of a descriptor. If pos is present the
                // linear form is used; otherwise row and col are used, each defaulting to 1.
                int attr = getIntAttr(elem, "attr", 0);
                if (elem.hasAttribute("pos")) desc.AddFieldAttr(getIntAttr(elem, "pos", 0), attr);
                else desc.AddFieldAttr(getIntAttr(elem, "row", 1), getIntAttr(elem, "col", 1), attr);
            } else if (tag.equals("attrib")) {
                // In this textual form, the value and plane strings are converted by ECLSDAttrib.
                // Plane defaults to FIELD_PLANE and row and col default to 1.
                char attrib = ECLSDAttrib.StringToAttrib(getAttr(elem, "value", ""));
                int row = getIntAttr(elem, "row", 1);
                int col = getIntAttr(elem, "col", 1);
                int plane = ECLSDAttrib.StringToPlane(getAttr(elem, "plane", "FIELD_PLANE"));
                ECLSDAttrib da = new ECLSDAttrib(attrib, row, col, plane, optional);
                da.setInvertMatch(invert);
                desc.AddDescriptor(da);

            } else if (tag.equals("block")) {
                int row = getIntAttr(elem, "row", 1);
                int col = getIntAttr(elem, "col", 1);
                // erow and ecol default to -1. If either is positive, the end-bounded constructor
                // is used, so erow="3" alone still passes -1 as the end column.
                int lrow = getIntAttr(elem, "erow", -1);
                int lcol = getIntAttr(elem, "ecol", -1);
                boolean caseSense = getBooleanAttr(elem, "casesense", false);

                ECLSDBlock db;
                if (lrow > 0 || lcol > 0) {
                    db = new ECLSDBlock(row, col, lrow, lcol, caseSense, optional);
                } else {
                    db = new ECLSDBlock(row, col, caseSense, optional);
                }
                db.setInvertMatch(invert);

                // Parse <string> children within block
                NodeList blockChildren = elem.getElementsByTagName("string");
                // getElementsByTagName searches all descendants, not just direct children. It
                // matches "string" case-sensitively, so an uppercase STRING inside a block is not
                // collected.
                for (int s = 0; s < blockChildren.getLength(); s++) {
                    Element strElem = (Element) blockChildren.item(s);
                    String value = getAttr(strElem, "value", "");
                    db.addString(value);
                }
                desc.AddDescriptor(db);
            }
        }

        return desc;
    }

    /**
     * Parse an <ACTIONS> element into MacroActions.
     */
    private static MacroActions parseActions(Element actionsNode) {
        // The actions element carries its own promptall flag, separate from the root one.
        MacroActions actions = new MacroActions();
        actions.setPromptAll(getBooleanAttr(actionsNode, "promptall", false));

        NodeList children = actionsNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) continue;
            // Unknown action tags yield null and are dropped, which keeps the rest of the list.
            MacroAction action = parseActionElement((Element) child);
            if (action != null) {
                actions.add(action);
            }
        }

        return actions;
    }

    /**
     * Parse a single action element (input, prompt, extract, etc.).
     */
    private static MacroAction parseActionElement(Element elem) {
        // Dispatch uses the lowercased tag, so <INPUT> and <input> are the same action.
        String tag = elem.getTagName().toLowerCase();

        if (tag.equals("input")) {
            MacroActionInput action = new MacroActionInput();
            action.setValue(getAttr(elem, "value", ""));
            action.setRow(getIntAttr(elem, "row", 0));
            action.setCol(getIntAttr(elem, "col", 0));
            // Cursor movement and host-key translation both default to on for input actions.
            action.setMoveCursor(getBooleanAttr(elem, "movecursor", true));
            action.setXlateHostKeys(getBooleanAttr(elem, "xlatehostkeys", true));
            action.setEncrypted(getBooleanAttr(elem, "encrypted", false));
            return action;

        } else if (tag.equals("prompt")) {
            MacroActionPrompt action = new MacroActionPrompt();
            action.setName(getAttr(elem, "name", ""));
            action.setDescription(getAttr(elem, "description", ""));
            action.setTitle(getAttr(elem, "title", "Macro Prompt"));
            action.setDefaultValue(getAttr(elem, "default", ""));
            action.setRow(getIntAttr(elem, "row", 0));
            action.setCol(getIntAttr(elem, "col", 0));
            // A missing or non-numeric len becomes 80.
            action.setLen(getIntAttr(elem, "len", 80));
            action.setClear(getBooleanAttr(elem, "clear", false));
            action.setEncrypted(getBooleanAttr(elem, "encrypted", false));
            action.setMoveCursor(getBooleanAttr(elem, "movecursor", true));
            action.setXlateHostKeys(getBooleanAttr(elem, "xlatehostkeys", true));
            action.setVariable(getAttr(elem, "variable", ""));
            action.setRequired(getBooleanAttr(elem, "required", false));
            action.setDontSend(getBooleanAttr(elem, "dontsend", false));
            return action;

        } else if (tag.equals("extract")) {
            MacroActionExtract action = new MacroActionExtract();
            action.setName(getAttr(elem, "name", ""));
            // Extraction defaults to starting at row 1, column 1. -1 for erow and ecol means no
            // end coordinate was given.
            action.setRow(getIntAttr(elem, "row", 1));
            action.setCol(getIntAttr(elem, "col", 1));
            action.setErow(getIntAttr(elem, "erow", -1));
            action.setEcol(getIntAttr(elem, "ecol", -1));
            action.setPlane(getAttr(elem, "plane", "TEXT_PLANE"));
            action.setContinuous(getBooleanAttr(elem, "continuous", false));
            action.setFieldLevel(getBooleanAttr(elem, "fieldlevel", false));
            action.setVariable(getAttr(elem, "variable", ""));
            return action;

        } else if (tag.equals("pause")) {
            MacroActionPause action = new MacroActionPause();
            // A trimmed integer becomes a fixed timeout, so " 500 " gives 500. Any other text,
            // such as "x+1", is stored untrimmed as an expression. A missing value gives 10000.
            String rawValue = getAttr(elem, "value", "10000");
            try {
                int timeout = Integer.parseInt(rawValue.trim());
                action.setTimeout(timeout);
            } catch (NumberFormatException e) {
                action.setTimeoutExpr(rawValue);
            }
            return action;

        } else if (tag.equals("message")) {
            MacroActionMessage action = new MacroActionMessage();
            action.setTitle(getAttr(elem, "title", ""));
            action.setValue(getAttr(elem, "value", ""));
            return action;

        } else if (tag.equals("playmacro")) {
            MacroActionPlayMacro action = new MacroActionPlayMacro();
            action.setName(getAttr(elem, "name", ""));
            // Without a startscreen attribute, the marker "*DEFAULT*" is stored.
            action.setStartScreen(getAttr(elem, "startscreen", "*DEFAULT*"));
            return action;

        } else if (tag.equals("commwait")) {
            MacroActionCommWait action = new MacroActionCommWait();
            // A commwait defaults to waiting for CONNECTION_READY with a timeout of 10000.
            action.setValue(getAttr(elem, "value", "CONNECTION_READY"));
            action.setTimeout(getIntAttr(elem, "timeout", 10000));
            return action;

        } else if (tag.equals("varupdate")) {
            MacroActionVarUpdate action = new MacroActionVarUpdate();
            action.setName(getAttr(elem, "name", ""));
            action.setValue(getAttr(elem, "value", ""));
            return action;

        } else if (tag.equals("if")) {
            // The condition defaults to the text "true".
            MacroActionIf action = new MacroActionIf(getAttr(elem, "condition", "true"));
            // Parse nested if/else actions
            NodeList children = elem.getChildNodes();
            // Children of any <else>, in any case, go to the else list, and all other element
            // children go to the if list. Each is parsed recursively, so nested ifs work. Several
            // else elements all append to one else list.
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() != Node.ELEMENT_NODE) continue;
                Element ce = (Element) child;
                if (ce.getTagName().equalsIgnoreCase("else")) {
                    NodeList elseChildren = ce.getChildNodes();
                    for (int j = 0; j < elseChildren.getLength(); j++) {
                        Node ec = elseChildren.item(j);
                        if (ec.getNodeType() != Node.ELEMENT_NODE) continue;
                        MacroAction ca = parseActionElement((Element) ec);
                        if (ca != null) action.addElseAction(ca);
                    }
                } else {
                    MacroAction ca = parseActionElement(ce);
                    if (ca != null) action.addIfAction(ca);
                }
            }
            return action;
        }

        return null; // Unknown action type - skip
    }

    /**
     * Parse a <NEXTSCREENS> element.
     */
    private static MacroNextScreens parseNextScreens(Element nsNode) {
        MacroNextScreens nextScreens = new MacroNextScreens();
        // A timeout of 0, the default, makes PlayThread fall back to the macro timeout.
        nextScreens.setTimeout(getIntAttr(nsNode, "timeout", 0));

        // This matches "nextscreen" descendants case-sensitively at any depth. Entries without a
        // name are skipped.
        NodeList screens = nsNode.getElementsByTagName("nextscreen");
        for (int i = 0; i < screens.getLength(); i++) {
            Element elem = (Element) screens.item(i);
            String name = getAttr(elem, "name", "");
            if (!name.isEmpty()) {
                nextScreens.addNextScreen(name);
            }
        }

        return nextScreens;
    }

    // --- Helper methods ---

    private static String getAttr(Element elem, String name, String defaultValue) {
        // The value is returned untrimmed. A present but empty attribute returns an empty string,
        // not the default.
        if (elem != null && elem.hasAttribute(name)) {
            return elem.getAttribute(name);
        }
        return defaultValue;
    }

    /**
     * The value is trimmed and then parsed. Empty text, non-numeric text or a number outside the
     * int range all throw NumberFormatException and yield the default.
     */
    private static int getIntAttr(Element elem, String name, int defaultValue) {
        if (elem != null && elem.hasAttribute(name)) {
            try {
                return Integer.parseInt(elem.getAttribute(name).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Only "true" or "yes" in any case, or exactly "1", count as true. Any other present value,
     * including an empty one, is false rather than the default.
     */
    private static boolean getBooleanAttr(Element elem, String name, boolean defaultValue) {
        if (elem != null && elem.hasAttribute(name)) {
            String val = elem.getAttribute(name).trim();
            return val.equalsIgnoreCase("true") || val.equalsIgnoreCase("yes") || val.equals("1");
        }
        return defaultValue;
    }
}
