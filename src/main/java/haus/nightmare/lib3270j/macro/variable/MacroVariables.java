/*
 * Holds named macro variables in insertion order, keyed by the "$name$" form that canonicalName
 * builds, so "x", "$x" and "$x$" all reach the same entry. createVariable validates the name and
 * type, then parses the initial text into a typed value, falling back to zero, false or "" when
 * the text does not parse. The typed getters coerce whatever value is stored. setVariable either
 * converts text for an existing typed entry or infers a type for a new one. reset re-parses each
 * entry's kept initial text, and clone copies every entry into a new map.
 */
package haus.nightmare.lib3270j.macro.variable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MacroVariables implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Name, type and initial text are fixed once built, and only the value changes. The
     * constructor lowercases type, so a null type throws NullPointerException.
     */
    public static class VariableEntry implements Serializable, Cloneable {
        
        private static final long serialVersionUID = 1L;

        private final String name;
        private final String type;
        private Object value;
        private final String initialValue;

        public VariableEntry(String name, String type, Object value, String initialValue) {
            this.name = name;
            this.type = type.toLowerCase();
            this.value = value;
            this.initialValue = initialValue;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public String getInitialValue() {
            return initialValue;
        }

        @Override
        public VariableEntry clone() {
            // The copy shares the same value object reference. Values produced by parsing are
            // immutable boxed types or strings.
            return new VariableEntry(name, type, value, initialValue);
        }
    }

    /**
     * LinkedHashMap keeps creation order for getVarNames. Replacing an existing key with put keeps
     * that key's original position.
     */
    private final Map<String, VariableEntry> variables = new LinkedHashMap<>();
    /**
     * Set to true by every createVariable and setVariable call. clear and removeVariable leave it
     * unchanged.
     */
    private boolean useVars = false;

    /**
     * Trims the input and adds whichever "$" is missing at each end; null or blank input gives "".
     * For example, " x " becomes "$x$" and "$x" becomes "$x$". A lone "$" already starts and ends
     * with "$", so it comes back unchanged.
     */
    public static String canonicalName(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.trim();
        if (value.isEmpty()) {
            return "";
        }
        if (!value.startsWith("$")) {
            value = "$" + value;
        }
        if (!value.endsWith("$")) {
            value = value + "$";
        }
        return value;
    }

    /**
     * Unlike canonicalName, this requires the leading "$" after trimming, while the closing "$" is
     * optional. The inner part may hold only letters, digits, "_" and "-". "$a" and "$a$" pass.
     * "$$" fails, because its inner part is "$".
     */
    public static boolean isValidName(String raw) {
        if (raw == null || raw.length() < 2) {
            return false;
        }

        String value = raw.trim();
        if (!value.startsWith("$")) {
            return false;
        }

        String inner = value.endsWith("$") && value.length() > 2
            ? value.substring(1, value.length() - 1)
            : value.substring(1);

        if (inner.isEmpty()) {
            return false;
        }

        for (int i = 0; i < inner.length(); i++) {
            char c = inner.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '-') {
                return false;
            }
        }

        return true;
    }

    /**
     * The check ignores case and surrounding spaces. "int" and "integer" both pass, and
     * createVariable later maps "int" to "integer".
     */
    public static boolean isValidType(String type) {
        if (type == null) {
            return false;
        }

        String value = type.trim().toLowerCase();
        return value.equals("string")
            || value.equals("int")
            || value.equals("integer")
            || value.equals("double")
            || value.equals("boolean")
            || value.equals("field");
    }

    public boolean isUseVars() {
        return useVars;
    }

    public void setUseVars(boolean useVars) {
        this.useVars = useVars;
    }

    /**
     * Replaces any entry with the same canonical name. The raw initialValue is kept unparsed so
     * that reset can parse it again later.
     */
    public void createVariable(String name, String type, String initialValue) {
        if (!isValidName(name)) {
            throw new IllegalArgumentException("Invalid macro variable name: " + name);
        }

        if (!isValidType(type)) {
            throw new IllegalArgumentException("Invalid macro variable type: " + type);
        }

        String canonicalName = canonicalName(name);
        String normalizedType = type.trim().toLowerCase();
        if (normalizedType.equals("int")) {
            normalizedType = "integer";
        }

        Object value = parseValueForType(normalizedType, initialValue);
        variables.put(canonicalName, new VariableEntry(canonicalName, normalizedType, value, initialValue));
        useVars = true;
    }

    /**
     * A null rawValue gives the type's zero value, and "field" or string types get "". "field"
     * text falls through to the final return, trimmed but with its quotes kept.
     */
    private Object parseValueForType(String type, String rawValue) {
        if (rawValue == null) {
            switch (type) {
                case "integer":
                    return 0;
                case "double":
                    return 0.0d;
                case "boolean":
                    return false;
                default:
                    return "";
            }
        }

        String value = rawValue.trim();
        if (type.equals("string")) {
            // Quotes are stripped only when both ends carry the same kind of quote, so "'ab'"
            // gives ab while a lone "'" stays as is.
            if ((value.startsWith("'") && value.endsWith("'") && value.length() >= 2)
                || (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2)) {
                return value.substring(1, value.length() - 1);
            }
            return value;
        }

        if (type.equals("integer")) {
            if (value.isEmpty()) {
                return 0;
            }
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // Text that is not a plain integer is parsed as a double and truncated toward
                // zero. "3.9" gives 3 and "-2.5" gives -2. "3000000000" clamps to
                // Integer.MAX_VALUE under Java's narrowing rules, and unparseable text gives 0.
                try {
                    return (int) Double.parseDouble(value);
                } catch (NumberFormatException ignored) {
                    return 0;
                }
            }
        }

        if (type.equals("double")) {
            if (value.isEmpty()) {
                return 0.0d;
            }
            try {
                return Double.parseDouble(value);
            } catch (NumberFormatException ignored) {
                return 0.0d;
            }
        }

        if (type.equals("boolean")) {
            // Gives true only for "true" in any case; every other text gives false.
            return Boolean.parseBoolean(value);
        }

        return value;
    }

    public boolean containsKey(String name) {
        return variables.containsKey(canonicalName(name));
    }

    public VariableEntry getEntry(String name) {
        return variables.get(canonicalName(name));
    }

    /**
     * Returns null for an unknown name. The typed getters below map that null to "", 0, 0.0 or
     * false.
     */
    public Object get(String name) {
        VariableEntry entry = getEntry(name);
        return entry != null ? entry.getValue() : null;
    }

    public String getString(String name) {
        Object value = get(name);
        return value != null ? value.toString() : "";
    }

    /**
     * A stored Double 2.7 truncates to 2. Stored text is parsed only as an integer, so the string
     * "2.5" gives 0 here, unlike parseValueForType.
     */
    public int getInt(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(value.toString().trim());
            } catch (Exception ignored) {
                return 0;
            }
        }
        return 0;
    }

    public double getDouble(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value != null) {
            try {
                return Double.parseDouble(value.toString().trim());
            } catch (Exception ignored) {
                return 0.0d;
            }
        }
        return 0.0d;
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value != null) {
            return Boolean.parseBoolean(value.toString().trim());
        }
        return false;
    }

    /**
     * For an existing non-string entry, a String argument is re-parsed to the entry's type, so "7"
     * becomes 7 in an integer entry. Any non-String value is stored as given. A new entry infers
     * its type from Integer, Long, Double, Float or Boolean; any other value, null included, makes
     * a string entry. Its initial text is String.valueOf(value), which reset parses again later.
     */
    public void setVariable(String name, Object value) {
        String key = canonicalName(name);
        VariableEntry entry = variables.get(key);
        if (entry != null) {
            if (value instanceof String && !entry.getType().equals("string")) {
                entry.setValue(parseValueForType(entry.getType(), (String) value));
            } else {
                entry.setValue(value);
            }
        } else {
            String inferredType = "string";
            if (value instanceof Integer || value instanceof Long) {
                inferredType = "integer";
            } else if (value instanceof Double || value instanceof Float) {
                inferredType = "double";
            } else if (value instanceof Boolean) {
                inferredType = "boolean";
            }
            variables.put(key, new VariableEntry(key, inferredType, value, String.valueOf(value)));
        }
        useVars = true;
    }

    public void updateVariable(String name, Object value) {
        setVariable(name, value);
    }
    
    public void removeVariable(String name) {
        variables.remove(canonicalName(name));
    }

    /**
     * Returns a copy, so callers can change the list without touching the map.
     */
    public List<String> getVarNames() {
        return new ArrayList<>(variables.keySet());
    }

    public int size() {
        return variables.size();
    }

    public void clear() {
        variables.clear();
    }

    /**
     * Values go back to what their initial text parses to, and entries stay in place.
     */
    public void reset() {
        for (VariableEntry entry : variables.values()) {
            entry.setValue(parseValueForType(entry.getType(), entry.getInitialValue()));
        }
    }

    @Override
    public MacroVariables clone() {
        // Copies useVars and clones each entry, so setting values on the copy leaves this
        // instance's entries unchanged.
        MacroVariables copy = new MacroVariables();
        copy.useVars = this.useVars;
        for (Map.Entry<String, VariableEntry> e : variables.entrySet()) {
            copy.variables.put(e.getKey(), e.getValue().clone());
        }
        
        return copy;
    }
}
