package haus.nightmare.lib3270j.protocol;

/**
 * Names of TN3270E (RFC 2355) codes, for the negotiation and record log.
 */
public final class TN3270EConstants {

    /**
     * Static lookups only; never instantiated.
     */
    private TN3270EConstants() {
    }

    /** The reason code of a DEVICE-TYPE REJECT. */
    public static String reasonName(int reason) {
        // Unknown codes still get a printable name carrying the number, so the log keeps them.
        switch (reason) {
            case 0: return "CONN-PARTNER";
            case 1: return "DEVICE-IN-USE";
            case 2: return "INV-ASSOCIATE";
            case 3: return "INV-NAME";
            case 4: return "INV-DEVICE-TYPE";
            case 5: return "TYPE-NAME-ERROR";
            case 6: return "UNKNOWN-ERROR";
            case 7: return "UNSUPPORTED-REQ";
            default: return "REASON-" + reason;
        }
    }

    /** A function code of a FUNCTIONS exchange. */
    public static String functionName(int function) {
        // Codes outside 0 to 6 log as FUNCTION-n rather than failing.
        switch (function) {
            case 0: return "BIND-IMAGE";
            case 1: return "DATA-STREAM-CTL";
            case 2: return "RESPONSES";
            case 3: return "SCS-CTL-CODES";
            case 4: return "SYSREQ";
            case 5: return "CONTENTION-RESOLUTION";
            case 6: return "SNA-SENSE";
            default: return "FUNCTION-" + function;
        }
    }

    /** The data type of a TN3270E record header. */
    public static String dataTypeName(int dataType) {
        // Anything outside 0 to 9 prints as TYPE-n.
        switch (dataType) {
            case 0: return "3270-DATA";
            case 1: return "SCS-DATA";
            case 2: return "RESPONSE";
            case 3: return "BIND-IMAGE";
            case 4: return "UNBIND";
            case 5: return "NVT-DATA";
            case 6: return "REQUEST";
            case 7: return "SSCP-LU-DATA";
            case 8: return "PRINT-EOJ";
            case 9: return "BID";
            default: return "TYPE-" + dataType;
        }
    }

    /** The reason byte of an UNBIND. */
    public static String unbindReasonName(int reason) {
        // Only 1 and 2 are named; 0 and every other value print as REASON-n.
        switch (reason) {
            case 1: return "NORMAL";
            case 2: return "BIND-FORTHCOMING";
            default: return "REASON-" + reason;
        }
    }

    /** An SNA data flow control command. */
    public static String dfcCommandName(int command) {
        // Codes 1 to 5 are named; others print as DFC-n.
        switch (command) {
            case 1: return "CLEAR";
            case 2: return "CANCEL";
            case 3: return "RQR";
            case 4: return "STSN";
            case 5: return "SIGNAL";
            default: return "DFC-" + command;
        }
    }
}
