package haus.nightmare.lib3270j.ecl;

/**
 * ECL Exception class
 * 
 * <p>This exception represents errors from the ECL API.
 * 
 * <p>Exceptions contain:
 * <ul>
 *   <li>Location (tag) - where the error occurred</li>
 *   <li>Error ID - unique error identifier</li>
 *   <li>Text message - human-readable error message</li>
 *   <li>Reason code - optional numeric reason code</li>
 * </ul>
 */
public class ECLErr extends Exception {
    private static final long serialVersionUID = 1L;
    
    private String tag;
    private String id;
    private String text;
    private int reasonCode;
    
    /**
     * Default constructor
     */
    public ECLErr() {
        super();
        this.tag = "";
        this.id = "";
        this.text = "";
        this.reasonCode = 0;
    }
    
    /**
     * Constructor with message
     * 
     * @param message error message
     */
    public ECLErr(String message) {
        super(message);
        this.tag = "";
        this.id = "";
        this.text = message;
        this.reasonCode = 0;
    }
    
    /**
     * Constructor with tag, id, and reason code
     * 
     * @param tag error location
     * @param id error ID
     * @param reasonCode numeric reason code
     */
    public ECLErr(String tag, String id, int reasonCode) {
        // The reason code appears both in the formatted message and in text, so getText() and
        // getMessage() both show it.
        super(formatMsg(tag, id, "Reason " + reasonCode));
        this.tag = tag;
        this.id = id;
        this.text = "Reason " + reasonCode;
        this.reasonCode = reasonCode;
    }
    
    /**
     * Constructor with tag and id
     * 
     * @param tag error location
     * @param id error ID
     */
    public ECLErr(String tag, String id) {
        // An empty text still produces a message such as "tag id: " with a trailing separator,
        // because formatMsg leaves out only a null text.
        super(formatMsg(tag, id, ""));
        this.tag = tag;
        this.id = id;
        this.text = "";
        this.reasonCode = 0;
    }
    
    /**
     * Constructor with tag, id, and text
     * 
     * @param tag error location
     * @param id error ID
     * @param text error message
     */
    public ECLErr(String tag, String id, String text) {
        super(formatMsg(tag, id, text));
        this.tag = tag;
        this.id = id;
        this.text = text;
        this.reasonCode = 0;
    }
    
    /**
     * Constructor with tag, id, text, and reason code
     * 
     * @param tag error location
     * @param id error ID
     * @param text error message
     * @param reasonCode numeric reason code
     */
    public ECLErr(String tag, String id, String text, int reasonCode) {
        // The reason suffix becomes part of text, so text never equals the caller's plain text
        // argument in this constructor.
        super(formatMsg(tag, id, text + " (Reason " + reasonCode + ")"));
        this.tag = tag;
        this.id = id;
        this.text = text + " (Reason " + reasonCode + ")";
        this.reasonCode = reasonCode;
    }
    
    /**
     * Constructor with tag, id, field name, and action
     * 
     * @param tag error location
     * @param id error ID
     * @param fieldName field name
     * @param action action taken
     * @param useTag unused
     */
    public ECLErr(String tag, String id, String fieldName, String action, boolean useTag) {
        // useTag has no effect on the message. It only keeps this signature apart from the (tag,
        // id, fieldName, xyValue) form when overloads are resolved.
        super(formatMsg(tag, id, fieldName + " " + action));
        this.tag = tag;
        this.id = id;
        this.text = fieldName + " " + action;
        this.reasonCode = 0;
    }
    
    /**
     * Constructor with tag, id, field name, and action
     * 
     * @param tag error location
     * @param id error ID
     * @param fieldName field name
     * @param action action taken
     */
    public ECLErr(String tag, String id, String fieldName, String action) {
        // This passes false only to reach the five-argument overload that takes a boolean. The
        // flag itself changes nothing.
        this(tag, id, fieldName, action, false);
    }
    
    /**
     * Constructor with all fields
     * 
     * @param tag error location
     * @param id error ID
     * @param fieldName field name
     * @param xyValue position/value
     * @param action action taken
     */
    public ECLErr(String tag, String id, String fieldName, String xyValue, String action) {
        super(formatMsg(tag, id, fieldName + " " + xyValue + " " + action));
        this.tag = tag;
        this.id = id;
        this.text = fieldName + " " + xyValue + " " + action;
        this.reasonCode = 0;
    }
    
    /**
     * Constructor with cause
     * 
     * @param cause the cause
     */
    public ECLErr(Throwable cause) {
        // tag, id and text stay empty here. getMessage() comes from Throwable and reflects the
        // cause, not these fields.
        super(cause);
        this.tag = "";
        this.id = "";
        this.text = "";
        this.reasonCode = 0;
    }
    
    /**
     * Constructor with message and cause
     * 
     * @param message error message
     * @param cause the cause
     */
    public ECLErr(String message, Throwable cause) {
        super(message, cause);
        this.tag = "";
        this.id = "";
        this.text = message;
        this.reasonCode = 0;
    }
    
    /**
     * Format standard error message
     * 
     * @param tag error location
     * @param id error ID
     * @param text error text
     * @return formatted message
     */
    private static String formatMsg(String tag, String id, String text) {
        // Builds "tag id: text". A null or empty tag or id is left out together with its
        // separator, and a null text adds nothing. For example, ("T", "ECL0015", "x") gives "T
        // ECL0015: x".
        StringBuilder msg = new StringBuilder();
        if (tag != null && !tag.isEmpty()) {
            msg.append(tag).append(" ");
        }
        if (id != null && !id.isEmpty()) {
            msg.append(id).append(": ");
        }
        if (text != null) {
            msg.append(text);
        }
        return msg.toString();
    }
    
    /**
     * Get error location/tag
     * 
     * @return tag string
     */
    public String getTag() {
        return tag;
    }
    
    /**
     * Get error location/tag (legacy naming)
     * 
     * @return tag string
     */
    public String GetTag() {
        return tag;
    }
    
    /**
     * Get error ID
     * 
     * @return error ID
     */
    public String getID() {
        return id;
    }
    
    /**
     * Get error ID (legacy naming)
     * 
     * @return error ID
     */
    public String GetID() {
        return id;
    }
    
    /**
     * Get error location
     * 
     * @return tag string
     */
    public String getLocation() {
        return tag;
    }
    
    /**
     * Get error location (legacy naming)
     * 
     * @return tag string
     */
    public String GetLocation() {
        return tag;
    }
    
    /**
     * Get reason code
     * 
     * @return reason code
     */
    public int getReasonCode() {
        return reasonCode;
    }
    
    /**
     * Get reason code (legacy naming)
     * 
     * @return reason code
     */
    public int GetReasonCode() {
        return reasonCode;
    }
    
    /**
     * Get message number from error ID (extracts 4-digit number after ECL prefix)
     * 
     * @return message number (0 if not parseable)
     */
    public int getMsgNumber() {
        // This needs at least "ECL" plus four characters. For example, "ECL0015" gives 15, and any
        // non-digit in positions 3 to 6 gives 0.
        if (id != null && id.length() >= 7 && id.startsWith("ECL")) {
            try {
                return Integer.parseInt(id.substring(3, 7));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
    
    /**
     * Get message number from error ID (legacy naming)
     * 
     * @return message number (0 if not parseable)
     */
    public int GetMsgNumber() {
        return getMsgNumber();
    }
    
    /**
     * Get text message
     * 
     * @return text message string
     */
    public String getText() {
        return text;
    }
    
    /**
     * Get text message (legacy naming)
     * 
     * @return text message string
     */
    public String GetText() {
        return text;
    }
    
    /**
     * Get message text (same as getMessage())
     * 
     * @return message string
     */
    public String getMsgText() {
        return getMessage();
    }
    
    /**
     * Get message text (legacy naming)
     * 
     * @return message string
     */
    public String GetMsgText() {
        return getMessage();
    }
    
    /**
     * Get error text
     * 
     * @return error message
     */
    public String getErrorText() {
        return getMessage();
    }
    
    /**
     * Get error text (legacy naming)
     * 
     * @return error message
     */
    public String GetErrorText() {
        return getMessage();
    }
    
    @Override
    public String toString() {
        return "ECLErr[tag=" + tag + ", id=" + id + ", text=" + text + ", reasonCode=" + reasonCode + "]";
    }
}
