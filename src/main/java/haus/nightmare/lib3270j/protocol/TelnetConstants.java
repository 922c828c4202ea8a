/*
 * Two static switches map telnet command bytes and option codes to names; a code with no name
 * comes back as CMD- or OPT- plus its decimal value, so a lookup never returns null.
 */
package haus.nightmare.lib3270j.protocol;

/**
 * Names of telnet commands and options, for the negotiation log.
 */
public final class TelnetConstants {

    /**
     * No instances are made; both lookups are static.
     */
    private TelnetConstants() {
    }

    /** A telnet command byte (239 to 255). */
    public static String commandName(int command) {
        // The command must be passed as an unsigned value: a signed Java byte such as (byte) 0xFF
        // arrives as -1 and yields "CMD--1", not "IAC".
        switch (command) {
            case 239: return "EOR";
            case 240: return "SE";
            case 241: return "NOP";
            case 242: return "DM";
            case 243: return "BREAK";
            case 244: return "IP";
            case 245: return "AO";
            case 246: return "AYT";
            case 247: return "EC";
            case 248: return "EL";
            case 249: return "GA";
            case 250: return "SB";
            case 251: return "WILL";
            case 252: return "WONT";
            case 253: return "DO";
            case 254: return "DONT";
            case 255: return "IAC";
            default: return "CMD-" + command;
        }
    }

    /** A telnet option code. */
    public static String optionName(int option) {
        // Option codes are not contiguous, so a gap such as 5 falls to the default and yields
        // "OPT-5".
        switch (option) {
            case 0: return "BINARY";
            case 1: return "ECHO";
            case 3: return "SGA";
            case 6: return "TIMING-MARK";
            case 24: return "TTYPE";
            case 25: return "EOR";
            case 31: return "NAWS";
            case 39: return "NEW-ENVIRON";
            case 40: return "TN3270E";
            case 46: return "START-TLS";
            default: return "OPT-" + option;
        }
    }
}
