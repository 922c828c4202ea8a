package haus.nightmare.lib3270j.printer;

import haus.nightmare.lib3270j.tls.TlsCertificateVerifier;

/**
 * Printer session configuration.
 * <p>
 * Contains all parameters needed to establish a printer session, including
 * server address, printer LU name, device type, page geometry, and destination
 * settings.
 */
public class PrinterConfig {

    // ------------------------------------------------------------------
    // Destination types
    // ------------------------------------------------------------------

    /**
     * Output destination for print data.
     */
    public enum DestinationType {
        /** Accumulate print data in memory. */
        MEMORY,
        /** Write print data to a file. */
        FILE,
        /** Pipe print data to an external command. */
        COMMAND,
        /** Print data is delivered to registered listeners. */
        LISTENER
    }

    // ------------------------------------------------------------------
    // Connection fields
    // ------------------------------------------------------------------
    private String host;
    private int port = 23;
    private boolean useTls = false;
    private boolean tlsVerifyCert = true;
    private TlsCertificateVerifier certificateVerifier = null;
    private String sslProtocol = "TLS";
    private int connectTimeoutMs = 15000;
    /**
     * A value of 0 means no read timeout, following java.net.Socket.
     */
    private int soTimeoutMs = 0;
    private boolean tcpNoDelay = true;
    private boolean soKeepAlive = true;

    // ------------------------------------------------------------------
    // Printer identification
    // ------------------------------------------------------------------
    private String printerLuName = null;
    private String associatedDisplayLuName = null;
    private String deviceType = PrinterConstants.DEV_IBM_3287_1;
    private String codePage = "037";

    // ------------------------------------------------------------------
    // Page geometry (in character cells)
    // ------------------------------------------------------------------
    private int mpp = PrinterConstants.DEFAULT_MPP;
    private int mpl = PrinterConstants.DEFAULT_MPL;
    private int leftMargin = 1;
    private int rightMargin = 80;
    private int topMargin = 1;
    private int bottomMargin = 66;

    // ------------------------------------------------------------------
    // Print fidelity
    // ------------------------------------------------------------------
    private int cpi = PrinterConstants.DEFAULT_CPI;
    private int lpi = PrinterConstants.DEFAULT_LPI;

    // ------------------------------------------------------------------
    // Destination
    // ------------------------------------------------------------------
    private DestinationType destinationType = DestinationType.MEMORY;
    private String destinationTarget = null;

    // ------------------------------------------------------------------
    // Job behavior
    // ------------------------------------------------------------------
    private boolean formFeedAtEoj = true;
    private boolean autoFlushOnEoj = true;
    private boolean autoReconnect = false;

    // ------------------------------------------------------------------
    // Printer definition table
    // ------------------------------------------------------------------
    private PrinterDefinitionTable printerDefinitionTable =
            PrinterDefinitionTable.createPlainTextPDT();

    // ------------------------------------------------------------------
    // Vertical formatter channel table (channels 1-12)
    // Maps channel number to print line. Default: channel 1 = top of form,
    // channel 12 = bottom of form.
    // ------------------------------------------------------------------
    private final int[] channelTable = new int[13]; // index 0 unused, 1-12 = channels

    // ------------------------------------------------------------------
    // Auto-flush timer (timeout-based)
    // ------------------------------------------------------------------
    private long autoFlushTimeoutMs = 2000;

    // Default framing buffer limit (128 KiB).
    public static final int DEFAULT_MAX_FRAMING_BUFFER_SIZE = 128 * 1024;

    // ------------------------------------------------------------------
    // Graphic error handling (SCS GE/GEA)
    // ------------------------------------------------------------------
    // Action when a character cannot be represented in the character set:
    // 0 = no substitution
    // 1 = substitute with the specified character
    // 2 = inhibit invalid characters
    private int graphicErrorAction = 0;
    // Character used as substitution when action = 1 (default '?')
    private char graphicErrorReplacementChar = '?';

    // Maximum framing buffer size in bytes.
    private int maxFramingBufferSize = DEFAULT_MAX_FRAMING_BUFFER_SIZE;

    // ------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------

    /**
     * Creates a PrinterConfig with defaults.
     */
    public PrinterConfig() {
        initDefaultChannelTable();
    }

    /**
     * Creates a PrinterConfig with host and port.
     *
     * @param host host name or IP address
     * @param port port number
     */
    public PrinterConfig(String host, int port) {
        // Chaining to the no-argument constructor builds the channel table. Every constructor must
        // reach it, or all channels stay at line 0.
        this();
        this.host = host;
        this.port = port;
    }

    /**
     * Creates a PrinterConfig with host, port, and printer LU name.
     *
     * @param host host name or IP address
     * @param port port number
     * @param printerLuName printer LU name
     */
    public PrinterConfig(String host, int port, String printerLuName) {
        this(host, port);
        this.printerLuName = printerLuName;
    }

    /**
     * Creates a PrinterConfig with host, port, printer LU name, and TLS flag.
     *
     * @param host host name or IP address
     * @param port port number
     * @param printerLuName printer LU name
     * @param useTls whether to use TLS
     */
    public PrinterConfig(String host, int port, String printerLuName, boolean useTls) {
        this(host, port, printerLuName);
        this.useTls = useTls;
    }

    /**
     * Rebuilds every channel from the current mpl and topMargin. Channel 1 is always line 1,
     * whatever the top margin. A later top-margin change does not move the channels until mpl is
     * set again.
     */
    private void initDefaultChannelTable() {
        // Default: channel 1 = top of form (line 1), channel 12 = bottom (line MPL),
        // intermediate channels interpolated across the page length.
        channelTable[1] = 1;
        // Spreads channels 2 to 11 evenly between the top margin and the form length. With mpl 66
        // and topMargin 1 the step is (66 - 1) / 11 = 5, giving channel 2 = line 6, channel 3 =
        // line 11, up to channel 11 = line 51. Channel 12 is line 66. The floor of 1 keeps the
        // channels strictly increasing on very short forms.
        int linesPerChannel = Math.max(1, (mpl - topMargin) / 11);
        for (int ch = 2; ch <= 11; ch++) {
            // Math.min keeps each interpolated channel on the form when the step floor of 1 would
            // run past mpl. With mpl 5 and topMargin 1 the step is 1, so channel 11 would be line
            // 11 but is clamped to line 5.
            channelTable[ch] = Math.min(mpl, topMargin + (ch - 1) * linesPerChannel);
        }
        channelTable[12] = mpl;
    }

    // ------------------------------------------------------------------
    // Getters / setters
    // ------------------------------------------------------------------

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isUseTls() {
        return useTls;
    }

    public void setUseTls(boolean useTls) {
        this.useTls = useTls;
    }

    public boolean isTlsVerifyCert() {
        return tlsVerifyCert;
    }

    public void setTlsVerifyCert(boolean tlsVerifyCert) {
        this.tlsVerifyCert = tlsVerifyCert;
    }

    public TlsCertificateVerifier getCertificateVerifier() {
        return certificateVerifier;
    }

    public void setCertificateVerifier(TlsCertificateVerifier certificateVerifier) {
        this.certificateVerifier = certificateVerifier;
    }

    public String getSslProtocol() {
        return sslProtocol;
    }

    public void setSslProtocol(String sslProtocol) {
        this.sslProtocol = sslProtocol;
    }

    public int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public void setConnectTimeoutMs(int connectTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
    }

    public int getSoTimeoutMs() {
        return soTimeoutMs;
    }

    public void setSoTimeoutMs(int soTimeoutMs) {
        this.soTimeoutMs = soTimeoutMs;
    }

    public boolean isTcpNoDelay() {
        return tcpNoDelay;
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    public boolean isSoKeepAlive() {
        return soKeepAlive;
    }

    public void setSoKeepAlive(boolean soKeepAlive) {
        this.soKeepAlive = soKeepAlive;
    }

    public String getPrinterLuName() {
        return printerLuName;
    }

    public void setPrinterLuName(String printerLuName) {
        this.printerLuName = printerLuName;
    }

    public String getAssociatedDisplayLuName() {
        return associatedDisplayLuName;
    }

    public void setAssociatedDisplayLuName(String associatedDisplayLuName) {
        this.associatedDisplayLuName = associatedDisplayLuName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        // A blank or null value falls back to the 3287-1 type. Other values are trimmed but not
        // checked against the known device names.
        this.deviceType = deviceType != null && !deviceType.trim().isEmpty()
                ? deviceType.trim() : PrinterConstants.DEV_IBM_3287_1;
    }

    public String getCodePage() {
        return codePage;
    }

    public void setCodePage(String codePage) {
        // A blank or null value falls back to code page 037. Other values are only trimmed.
        this.codePage = codePage != null && !codePage.trim().isEmpty()
                ? codePage.trim() : "037";
    }

    public int getMpp() {
        return mpp;
    }

    /**
     * Non-positive widths fall back to the default. A right margin beyond the new width is pulled
     * back to it. The left margin is not checked against the new width.
     */
    public void setMpp(int mpp) {
        this.mpp = mpp > 0 ? mpp : PrinterConstants.DEFAULT_MPP;
        if (rightMargin > this.mpp) {
            rightMargin = this.mpp;
        }
    }

    public int getMpl() {
        return mpl;
    }

    /**
     * Non-positive lengths fall back to the default. A bottom margin beyond the new length is
     * pulled back to it, so bottomMargin never exceeds mpl after this call.
     */
    public void setMpl(int mpl) {
        this.mpl = mpl > 0 ? mpl : PrinterConstants.DEFAULT_MPL;
        if (bottomMargin > this.mpl) {
            bottomMargin = this.mpl;
        }
        // Setting the form length discards every channel set through setChannelLine. Set mpl
        // first, then any custom channels.
        initDefaultChannelTable();
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    /**
     * Raised to at least 1. The right margin is not adjusted, so it can end up left of this value.
     */
    public void setLeftMargin(int leftMargin) {
        this.leftMargin = Math.max(1, leftMargin);
    }

    public int getRightMargin() {
        return rightMargin;
    }

    /**
     * Clamped to the range leftMargin to mpp as they stand at call time. Set mpp and the left
     * margin before the right margin, or the value may be cut. With mpp 80 and leftMargin 10, an
     * argument of 5 becomes 10 and 132 becomes 80.
     */
    public void setRightMargin(int rightMargin) {
        this.rightMargin = Math.min(mpp, Math.max(leftMargin, rightMargin));
    }

    public int getTopMargin() {
        return topMargin;
    }

    /**
     * Raised to at least 1. The bottom margin and the channel table are not adjusted.
     */
    public void setTopMargin(int topMargin) {
        this.topMargin = Math.max(1, topMargin);
    }

    public int getBottomMargin() {
        return bottomMargin;
    }

    /**
     * Clamped to the range topMargin to mpl at call time, so set mpl and the top margin first.
     * With mpl 66 and topMargin 3, an argument of 1 becomes 3.
     */
    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = Math.min(mpl, Math.max(topMargin, bottomMargin));
    }

    public int getCpi() {
        return cpi;
    }

    public void setCpi(int cpi) {
        this.cpi = cpi > 0 ? cpi : PrinterConstants.DEFAULT_CPI;
    }

    public int getLpi() {
        return lpi;
    }

    public void setLpi(int lpi) {
        this.lpi = lpi > 0 ? lpi : PrinterConstants.DEFAULT_LPI;
    }

    public DestinationType getDestinationType() {
        return destinationType;
    }

    public void setDestinationType(DestinationType destinationType) {
        // Null selects MEMORY, so the destination type is never null.
        this.destinationType = destinationType != null ? destinationType : DestinationType.MEMORY;
    }

    public String getDestinationTarget() {
        return destinationTarget;
    }

    public void setDestinationTarget(String destinationTarget) {
        this.destinationTarget = destinationTarget;
    }

    public boolean isFormFeedAtEoj() {
        return formFeedAtEoj;
    }

    public void setFormFeedAtEoj(boolean formFeedAtEoj) {
        this.formFeedAtEoj = formFeedAtEoj;
    }

    public boolean isAutoFlushOnEoj() {
        return autoFlushOnEoj;
    }

    public void setAutoFlushOnEoj(boolean autoFlushOnEoj) {
        this.autoFlushOnEoj = autoFlushOnEoj;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public PrinterDefinitionTable getPrinterDefinitionTable() {
        return printerDefinitionTable;
    }

    public void setPrinterDefinitionTable(PrinterDefinitionTable printerDefinitionTable) {
        // Null selects a fresh plain-text table, so the table is never null.
        this.printerDefinitionTable = printerDefinitionTable != null
                ? printerDefinitionTable : PrinterDefinitionTable.createPlainTextPDT();
    }

    public long getAutoFlushTimeoutMs() {
        return autoFlushTimeoutMs;
    }

    public void setAutoFlushTimeoutMs(long autoFlushTimeoutMs) {
        // Stored without range checking, so zero and negative values are kept as given.
        this.autoFlushTimeoutMs = autoFlushTimeoutMs;
    }

    public int getGraphicErrorAction() {
        return graphicErrorAction;
    }

    public void setGraphicErrorAction(int graphicErrorAction) {
        // Stored without range checking. The comment on the field lists 0 to 2 as the meaningful
        // values.
        this.graphicErrorAction = graphicErrorAction;
    }

    public char getGraphicErrorReplacementChar() {
        return graphicErrorReplacementChar;
    }

    public void setGraphicErrorReplacementChar(char c) {
        this.graphicErrorReplacementChar = c;
    }

    /**
     * Gets the print line for a vertical channel (1-12).
     * Channel 1 = top of form (line 1), channel 12 = bottom (line MPL).
     *
     * @param channel channel number (1-12)
     * @return the print line number, or 1 if channel is invalid
     */
    public int getChannelLine(int channel) {
        // Out-of-range channels map to line 1, the top of form, rather than throwing.
        if (channel < 1 || channel > 12) return 1;
        return channelTable[channel];
    }

    /**
     * Sets the print line for a vertical channel (1-12).
     *
     * @param channel channel number (1-12)
     * @param line print line number
     */
    public void setChannelLine(int channel, int line) {
        if (channel >= 1 && channel <= 12) {
            // Lines are clamped to the range 1 to mpl, so 0 becomes 1 and 100 becomes 66 on a
            // 66-line form. Channels outside 1 to 12 are ignored without error.
            channelTable[channel] = Math.max(1, Math.min(mpl, line));
        }
    }

    /**
     * Gets a copy of the entire vertical channel table.
     * Index 0 is unused; indices 1-12 correspond to channels 1-12.
     *
     * @return copy of the channel table
     */
    public int[] getChannelTable() {
        // Returns a copy, so callers cannot alter the table except through setChannelLine.
        return channelTable.clone();
    }

    /**
     * Returns maximum framing buffer size in bytes.
     *
     * @return maximum framing buffer size in bytes
     */
    public int getMaxFramingBufferSize() {
        return maxFramingBufferSize;
    }

    /**
     * Sets maximum framing buffer size in bytes.
     *
     * @param maxFramingBufferSize maximum size in bytes; non-positive values select the default
     */
    public void setMaxFramingBufferSize(int maxFramingBufferSize) {
        // Zero or negative sizes select the 128 KiB default.
        this.maxFramingBufferSize = maxFramingBufferSize > 0
            ? maxFramingBufferSize
            : DEFAULT_MAX_FRAMING_BUFFER_SIZE;
    }
}
