package haus.nightmare.lib3270j;

import haus.nightmare.lib3270j.ft.FTConfig;
import haus.nightmare.lib3270j.graphics.GraphicsMode;
import haus.nightmare.lib3270j.tls.TlsCertificateVerifier;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The settings of one host session: where to connect, how (TLS, proxy, TN3270E), the terminal
 * model and code page, and the session's behaviour (unlock, reconnect, keep-alive).
 */
public class ConnectionConfig {

    private static final Logger log = Logger.getLogger(ConnectionConfig.class.getName());

    /** The proxy a connection goes through. */
    public enum ProxyType {
        NONE, HTTP, SOCKS4, SOCKS5
    }

    /** Framing buffer limit: 128 KiB, as for printer sessions. */
    public static final int DEFAULT_MAX_FRAMING_BUFFER_SIZE = 131072;

    private String host;
    private int port;
    private TerminalModel model;
    /**
     * 24 x 80 is used for a dynamic model until setDynamicDimensions is called.
     */
    private int dynamicRows = 24;
    private int dynamicCols = 80;

    private String luName;
    private String terminalName;
    private String codePage = "037";
    private GraphicsMode graphicsMode = GraphicsMode.BOTH;

    private boolean tn3270eEnabled = true;
    private boolean startTlsEnabled;
    private boolean nvtLocalEcho;
    private final Map<String, String> environmentVariables = new LinkedHashMap<>();
    private final Map<String, String> userVariables = new LinkedHashMap<>();
    private int maxFramingBufferSize = DEFAULT_MAX_FRAMING_BUFFER_SIZE;
    /**
     * 30000 ms is 30 seconds.
     */
    private int connectTimeoutMs = 30000;

    private boolean autoSysUnlock = true;
    private boolean autoReconnect;
    private int reconnectMaxRetries = 5;

    private boolean keepAliveEnabled;
    /**
     * 120 seconds is 2 minutes.
     */
    private int keepAliveIntervalSeconds = 120;
    private String keepAliveType = "NOP";

    private boolean useTls;
    private boolean tlsVerifyCert = true;
    private TlsCertificateVerifier certificateVerifier;
    private String sslProtocol = "TLS";
    private String enabledProtocols;
    private String keyStorePath;
    private String keyStorePassword;
    private String keyStoreAlias;
    private String trustStorePath;
    private String trustStoreType;
    private String trustStorePassword;

    private ProxyType proxyType = ProxyType.NONE;
    private String proxyHost;
    private int proxyPort;
    private String proxyUser;
    private String proxyPassword;

    private String hostType = "TSO";
    private FTConfig.HostType ftHostType = FTConfig.HostType.TSO;
    private boolean savedConnection;
    private String savedProfileId;
    private String savedProfileName;

    /** A plain (non-TLS) connection. */
    public ConnectionConfig(String host, int port, TerminalModel model) {
        this(host, port, model, false);
    }

    /** A connection, with or without TLS. */
    public ConnectionConfig(String host, int port, TerminalModel model, boolean useTls) {
        this.host = host;
        this.port = port;
        // A null model falls back to the 3279 model 4.
        this.model = model != null ? model : TerminalModel.IBM_3279_4;
        this.useTls = useTls;
    }

    /**
     * Builds a config from a host string that may carry options, separated by spaces:
     * <ul>
     * <li>{@code L:} before the host: connect with TLS;</li>
     * <li>{@code P:} before the host: plain TN3270, without TN3270E;</li>
     * <li>{@code lu@host}: ask for that LU (several LUs separated by commas are tried in turn);</li>
     * <li>{@code host:port}: a port that overrides the given one;</li>
     * <li>{@code --proxy=URL} or {@code -proxy=URL}: http://, socks4://, socks4a://, socks5:// or
     * socks:// with optional user:password@.</li>
     * </ul>
     */
    public static ConnectionConfig parseHostString(String hostString, int port, TerminalModel model) {
        // The host starts empty, so a null or blank string gives a config with no host and the
        // given port.
        ConnectionConfig config = new ConnectionConfig("", port, model);
        if (hostString == null) {
            return config;
        }
        // Each token that is not a proxy option replaces the host, so the last one wins; TLS,
        // non-TN3270E and LU settings from earlier tokens remain.
        for (String token : hostString.trim().split("\\s+")) {
            // Only a blank input yields an empty token, since splitting "" gives one empty string.
            if (token.isEmpty()) {
                continue;
            }
            if (token.startsWith("--proxy=") || token.startsWith("-proxy=")) {
                // Takes everything after the first '=', so the URL itself may contain '='.
                config.applyProxyUrl(token.substring(token.indexOf('=') + 1));
                continue;
            }
            String h = token;
            // Prefixes may be combined, as in "L:P:host".
            while (h.length() > 2 && h.charAt(1) == ':' && (h.charAt(0) == 'L' || h.charAt(0) == 'P'
                    || h.charAt(0) == 'l' || h.charAt(0) == 'p')) {
                if (Character.toUpperCase(h.charAt(0)) == 'L') {
                    config.setUseTls(true);
                } else {
                    config.setTn3270eEnabled(false);
                }
                h = h.substring(2);
            }
            // The last '@' separates the LU, so "a@b@host" asks for LU "a@b"; a leading '@' (at ==
            // 0) stays in the host name.
            int at = h.lastIndexOf('@');
            if (at > 0) {
                config.setLuName(h.substring(0, at));
                h = h.substring(at + 1);
            }
            int colon = h.lastIndexOf(':');
            // Only a single colon is read as a port, so "host:23" gives port 23 while an IPv6
            // literal such as "fe80::1" stays whole.
            if (colon > 0 && h.indexOf(':') == colon) {
                try {
                    config.setPort(Integer.parseInt(h.substring(colon + 1)));
                    h = h.substring(0, colon);
                } catch (NumberFormatException ignored) {
                    // Not a port: the whole text stays the host name.
                }
            }
            config.setHost(h);
        }
        return config;
    }

    /**
     * Routes the connection through the proxy a URL names: http://, https://, socks4://,
     * socks4a://, socks5:// or socks://, with an optional user:password@ and port (8080 for HTTP,
     * 1080 for SOCKS by default). An unreadable URL or another scheme leaves the connection as it
     * was.
     */
    public void applyProxyUrl(String url) {
        try {
            URI uri = new URI(url.trim());
            // A URL without a scheme is taken as HTTP.
            String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "http";
            ProxyType type;
            if (scheme.equals("http") || scheme.equals("https")) {
                type = ProxyType.HTTP;
            } else if (scheme.equals("socks4") || scheme.equals("socks4a")) {
                type = ProxyType.SOCKS4;
            } else if (scheme.equals("socks5") || scheme.equals("socks")) {
                type = ProxyType.SOCKS5;
            } else {
                return;
            }
            // URI reports -1 for a missing port, which selects the default.
            int p = uri.getPort() > 0 ? uri.getPort() : (type == ProxyType.HTTP ? 8080 : 1080);
            String user = null;
            String pass = null;
            String info = uri.getUserInfo();
            if (info != null) {
                // The user info splits at the first colon, so the password may contain colons.
                int c = info.indexOf(':');
                user = c >= 0 ? info.substring(0, c) : info;
                pass = c >= 0 ? info.substring(c + 1) : null;
            }
            // Without a host part the proxy settings stay as they were.
            if (uri.getHost() != null && !uri.getHost().isEmpty()) {
                setProxy(type, uri.getHost(), p, user, pass);
            }
        } catch (Exception e) {
            // The URL may carry credentials, so it is not logged.
            log.warning("Failed to parse proxy URL");
        }
    }

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }

    public TerminalModel getModel() { return model; }

    /** True for the dynamic model, whose size comes from {@link #setDynamicDimensions}. */
    public boolean isDynamicModel() {
        // Never null: the constructor replaces a null model with the default.
        return model.isDynamic();
    }

    public int getDynamicRows() { return dynamicRows; }
    public int getDynamicCols() { return dynamicCols; }

    /** Sets the screen size of a dynamic model. */
    public void setDynamicDimensions(int rows, int cols) {
        this.dynamicRows = rows;
        this.dynamicCols = cols;
    }

    public String getLuName() { return luName; }
    public void setLuName(String luName) { this.luName = luName; }

    /** The LU names to try in turn: the LU name, split at commas. */
    public List<String> getLuNames() {
        List<String> names = new ArrayList<>();
        if (luName != null) {
            // Blank entries are dropped, so "LU1, ,LU2" gives [LU1, LU2]; a null LU name gives an
            // empty list. A new list is built on each call.
            for (String n : luName.split(",")) {
                if (!n.trim().isEmpty()) {
                    names.add(n.trim());
                }
            }
        }
        return names;
    }

    public String getTerminalName() { return terminalName; }
    public void setTerminalName(String terminalName) { this.terminalName = terminalName; }
    public String getCodePage() { return codePage; }
    public void setCodePage(String codePage) { this.codePage = codePage; }
    public GraphicsMode getGraphicsMode() { return graphicsMode; }
    public void setGraphicsMode(GraphicsMode graphicsMode) { this.graphicsMode = graphicsMode; }

    public boolean isTn3270eEnabled() { return tn3270eEnabled; }
    public void setTn3270eEnabled(boolean tn3270eEnabled) { this.tn3270eEnabled = tn3270eEnabled; }
    public boolean isStartTlsEnabled() { return startTlsEnabled; }
    public boolean isNvtLocalEcho() { return nvtLocalEcho; }
    /**
     * These are the live maps, not copies; callers add entries to them directly, and insertion
     * order is kept.
     */
    public Map<String, String> getEnvironmentVariables() { return environmentVariables; }
    public Map<String, String> getUserVariables() { return userVariables; }
    public int getMaxFramingBufferSize() { return maxFramingBufferSize; }
    public int getConnectTimeoutMs() { return connectTimeoutMs; }

    public boolean isAutoSysUnlock() { return autoSysUnlock; }
    public void setAutoSysUnlock(boolean autoSysUnlock) { this.autoSysUnlock = autoSysUnlock; }
    public boolean isAutoReconnect() { return autoReconnect; }
    public void setAutoReconnect(boolean autoReconnect) { this.autoReconnect = autoReconnect; }
    public int getReconnectMaxRetries() { return reconnectMaxRetries; }
    public void setReconnectMaxRetries(int reconnectMaxRetries) { this.reconnectMaxRetries = reconnectMaxRetries; }

    public boolean isKeepAliveEnabled() { return keepAliveEnabled; }
    public void setKeepAliveEnabled(boolean keepAliveEnabled) { this.keepAliveEnabled = keepAliveEnabled; }
    public int getKeepAliveIntervalSeconds() { return keepAliveIntervalSeconds; }
    public void setKeepAliveIntervalSeconds(int seconds) { this.keepAliveIntervalSeconds = seconds; }
    /** "NOP" sends IAC NOP; "TIMING-MARK" sends DO TIMING-MARK. */
    public String getKeepAliveType() { return keepAliveType; }
    public void setKeepAliveType(String keepAliveType) { this.keepAliveType = keepAliveType; }

    public boolean isUseTls() { return useTls; }
    public void setUseTls(boolean useTls) { this.useTls = useTls; }
    public boolean isTlsVerifyCert() { return tlsVerifyCert; }
    public void setTlsVerifyCert(boolean tlsVerifyCert) { this.tlsVerifyCert = tlsVerifyCert; }
    public TlsCertificateVerifier getCertificateVerifier() { return certificateVerifier; }
    public void setCertificateVerifier(TlsCertificateVerifier verifier) { this.certificateVerifier = verifier; }
    public String getSslProtocol() { return sslProtocol; }
    public void setSslProtocol(String sslProtocol) { this.sslProtocol = sslProtocol; }
    /** Comma-separated protocol names (e.g. "TLSv1.2,TLSv1.3"), or null for the JDK's default. */
    public String getEnabledProtocols() { return enabledProtocols; }
    public void setEnabledProtocols(String enabledProtocols) { this.enabledProtocols = enabledProtocols; }
    public String getKeyStorePath() { return keyStorePath; }
    public void setKeyStorePath(String keyStorePath) { this.keyStorePath = keyStorePath; }
    public String getKeyStorePassword() { return keyStorePassword; }
    public void setKeyStorePassword(String keyStorePassword) { this.keyStorePassword = keyStorePassword; }
    public String getKeyStoreAlias() { return keyStoreAlias; }
    public void setKeyStoreAlias(String keyStoreAlias) { this.keyStoreAlias = keyStoreAlias; }
    public String getTrustStorePath() { return trustStorePath; }
    public void setTrustStorePath(String trustStorePath) { this.trustStorePath = trustStorePath; }
    public String getTrustStoreType() { return trustStoreType; }
    public void setTrustStoreType(String trustStoreType) { this.trustStoreType = trustStoreType; }
    public String getTrustStorePassword() { return trustStorePassword; }
    public void setTrustStorePassword(String trustStorePassword) { this.trustStorePassword = trustStorePassword; }

    /** Routes the connection through a proxy; user and password may be null. */
    public void setProxy(ProxyType type, String host, int port, String user, String password) {
        // A null type means no proxy, while host, port and credentials are still stored.
        this.proxyType = type != null ? type : ProxyType.NONE;
        this.proxyHost = host;
        this.proxyPort = port;
        this.proxyUser = user;
        this.proxyPassword = password;
    }

    public ProxyType getProxyType() { return proxyType; }
    public String getProxyHost() { return proxyHost; }
    public int getProxyPort() { return proxyPort; }
    public String getProxyUser() { return proxyUser; }
    public String getProxyPassword() { return proxyPassword; }

    /** The host type name: TSO, VM, CMS or CICS. */
    public String getHostType() { return hostType; }

    /** Sets the host type by name and the file-transfer host type with it (VM transfers as CMS). */
    public void setHostType(String hostType) {
        // The name is stored exactly as given; only the file-transfer type is derived, ignoring
        // case and blanks.
        this.hostType = hostType;
        String t = hostType == null ? "" : hostType.trim().toUpperCase(Locale.ROOT);
        if (t.equals("CMS") || t.equals("VM")) {
            ftHostType = FTConfig.HostType.CMS;
        } else if (t.equals("CICS")) {
            ftHostType = FTConfig.HostType.CICS;
        } else {
            // Any other name, including null, transfers as TSO.
            ftHostType = FTConfig.HostType.TSO;
        }
    }

    /** The file-transfer host type; never null. */
    public FTConfig.HostType getFtHostType() { return ftHostType; }

    /** Sets the file-transfer host type and the host type name with it. */
    public void setFtHostType(FTConfig.HostType ftHostType) {
        this.ftHostType = ftHostType != null ? ftHostType : FTConfig.HostType.TSO;
        // Keeps the two fields in step: after setFtHostType(CMS) the host type reads "CMS" even if
        // "VM" was set before.
        this.hostType = this.ftHostType.name();
    }

    public boolean isSavedConnection() { return savedConnection; }
    public void setSavedConnection(boolean savedConnection) { this.savedConnection = savedConnection; }
    public String getSavedProfileId() { return savedProfileId; }
    public void setSavedProfileId(String savedProfileId) { this.savedProfileId = savedProfileId; }
    public String getSavedProfileName() { return savedProfileName; }
    public void setSavedProfileName(String savedProfileName) { this.savedProfileName = savedProfileName; }
}
