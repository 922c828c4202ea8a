/*
 * Holds one saved terminal connection profile (target, terminal size, protocol, TLS, code page and
 * proxy settings) and turns it into a lib3270j ConnectionConfig through toConnectionConfig. Both
 * constructors fill defaults, and the full constructor also replaces null, blank or non-positive
 * inputs with defaults. The setters store values as given, apart from setProxyType. Identity rests
 * only on the id: equals, hashCode and copy all follow it, so a copy counts as the same saved host
 * as its source.
 */
package haus.nightmare.j3270.storage;

import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.graphics.GraphicsMode;

import java.util.Objects;
import java.util.UUID;

/**
 * Saved host configuration for quick connections
 */
public class SavedHost {

    private String id;              // UUID for the saved host
    private String name;            // Friendly name
    private String host;            // Hostname or IP
    private int port;               // Port (default 23)
    private int model;              // Terminal model number, or 0 for dynamic (auto-sized)
    private int dynamicRows;        // Dynamic terminal rows (if model=0)
    private int dynamicCols;        // Dynamic terminal columns (if model=0)
    private String luName;          // LU name for TN3270E (optional)
    private boolean autoConnect;    // Auto-connect flag
    private String hostType;        // Host type (default: TSO)
    private boolean useTls;         // Use TLS/SSL encryption
    private boolean tlsVerifyCert;  // Verify TLS certificate (default: true)
    private boolean tn3270e;        // Use TN3270E protocol (default: true)
    private String graphicsMode;    // Graphics mode (default: BOTH)
    private String codePage;        // Host code page for EBCDIC conversion (default: 037)
    private String proxyType;       // Proxy type, e.g. NONE or HTTP
    private String proxyHost;       // Proxy hostname
    /**
     * Zero or a negative value is kept here; toConnectionConfig then picks a default port from the
     * proxy type.
     */
    private int proxyPort;          // Proxy port
    private String proxyUsername;   // Proxy username (optional)
    private String proxyPassword;   // Proxy password (optional)

    public SavedHost() {
        this.id = UUID.randomUUID().toString();
        this.name = "Mainframe";
        this.host = "127.0.0.1";
        this.port = 23;
        this.model = 4;
        this.dynamicRows = 62;
        this.dynamicCols = 160;
        this.luName = "";
        this.autoConnect = false;
        this.hostType = "TSO";
        this.useTls = false;
        this.tlsVerifyCert = true;
        this.tn3270e = true;
        this.graphicsMode = "BOTH";
        this.codePage = "037";
        this.proxyType = "NONE";
        this.proxyHost = "";
        this.proxyPort = 0;
        this.proxyUsername = "";
        this.proxyPassword = "";
    }

    /**
     * Used for loading and copying. Null strings become the defaults above, although a null name
     * becomes an empty string. A port or dynamic size of zero or less becomes 23, 62 or 160, and a
     * null or blank id gets a new UUID.
     */
    public SavedHost(String id, String name, String host, int port, int model,
                     int dynamicRows, int dynamicCols, String luName, boolean autoConnect, String hostType, boolean useTls, boolean tlsVerifyCert,
                     boolean tn3270e, String graphicsMode, String codePage,
                     String proxyType, String proxyHost, int proxyPort, String proxyUsername, String proxyPassword) {
        // A record that arrives without a usable id gets a new identity, so it will not equal any
        // other saved host.
        this.id = (id != null && !id.trim().isEmpty()) ? id : UUID.randomUUID().toString();
        this.name = name != null ? name : "";
        this.host = host != null ? host : "127.0.0.1";
        this.port = port > 0 ? port : 23;
        // The model is not checked here; toConnectionConfig maps 0 to dynamic and falls back to
        // Model 4 for numbers it cannot resolve.
        this.model = model;
        this.dynamicRows = dynamicRows > 0 ? dynamicRows : 62;
        this.dynamicCols = dynamicCols > 0 ? dynamicCols : 160;
        this.luName = luName != null ? luName : "";
        this.autoConnect = autoConnect;
        this.hostType = hostType != null ? hostType : "TSO";
        this.useTls = useTls;
        this.tlsVerifyCert = tlsVerifyCert;
        this.tn3270e = tn3270e;
        this.graphicsMode = graphicsMode != null ? graphicsMode : "BOTH";
        this.codePage = codePage != null ? codePage : "037";
        // Upper-cased so that the later ProxyType.valueOf lookup matches the enum names, for
        // example "http" becomes "HTTP"; a blank value becomes NONE.
        this.proxyType = (proxyType != null && !proxyType.trim().isEmpty()) ? proxyType.toUpperCase() : "NONE";
        this.proxyHost = proxyHost != null ? proxyHost : "";
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername != null ? proxyUsername : "";
        this.proxyPassword = proxyPassword != null ? proxyPassword : "";
    }

    /**
     * Create a copy of this host
     */
    public SavedHost copy() {
        // Keeps the same id, so the copy equals the original and has the same hash. Because it
        // goes through the full constructor, any null a setter stored becomes its default in the
        // copy.
        return new SavedHost(id, name, host, port, model, dynamicRows, dynamicCols, luName, autoConnect, hostType, useTls, tlsVerifyCert, tn3270e, graphicsMode, codePage,
                proxyType, proxyHost, proxyPort, proxyUsername, proxyPassword);
    }

    /**
     * Create a ConnectionConfig from this saved host
     * This provides the full connection parameters including model, dynamic dimensions, and host type
     */
    public ConnectionConfig toConnectionConfig() {
        TerminalModel terminalModel;
        // Model 0 is the marker for an auto-sized terminal.
        if (this.model == 0) {
            terminalModel = TerminalModel.IBM_DYNAMIC;
        } else {
            try {
                // Any exception from the model lookup, for example for an unsupported number,
                // drops back to the colour Model 4.
                terminalModel = TerminalModel.forModel(this.model, true); // colour (3279) model
            } catch (Exception e) {
                terminalModel = TerminalModel.IBM_3279_4; // Fallback to Model 4
            }
        }

        // Use the ConnectionConfig constructor that accepts TerminalModel
        ConnectionConfig config = new ConnectionConfig(host, port, terminalModel, useTls);

        // Mark as saved connection and record the profile it came from
        config.setSavedConnection(true);
        // Records the profile id and name on the config so that a live connection can be traced
        // back to this saved entry.
        config.setSavedProfileId(id);
        config.setSavedProfileName(name);

        // Set host type
        config.setHostType(hostType != null ? hostType : "TSO");

        // Set dynamic dimensions if using dynamic model
        if (this.model == 0 || terminalModel.isDynamic()) {
            // Rows and columns are sent only for a dynamic model; fixed models keep the geometry
            // of their model.
            config.setDynamicDimensions(dynamicRows, dynamicCols);
        }

        // Set LU name if specified
        if (luName != null && !luName.trim().isEmpty()) {
            // A blank LU name is left unset rather than sent as an empty name.
            config.setLuName(luName.trim());
        }

        // Set TLS certificate verification
        config.setTlsVerifyCert(tlsVerifyCert);

        // Set TN3270E protocol enabled/disabled
        config.setTn3270eEnabled(tn3270e);

        // Set graphics mode if specified
        if (graphicsMode != null && !graphicsMode.isEmpty()) {
            // Only non-empty strings are converted; an empty graphics mode leaves the config's own
            // setting in place.
            config.setGraphicsMode(GraphicsMode.fromString(graphicsMode));
        }

        // Set code page if specified
        if (codePage != null && !codePage.isEmpty()) {
            // An empty code page likewise leaves the config's default untouched.
            config.setCodePage(codePage);
        }

        // Set proxy if configured
        if (proxyType != null && !proxyType.equalsIgnoreCase("NONE") && proxyHost != null && !proxyHost.trim().isEmpty()) {
            // A proxy is applied only when its type is not NONE and its host is non-blank; for
            // example, type HTTP with an empty host connects directly.
            try {
                // An unknown or blank type makes valueOf throw IllegalArgumentException, which the
                // catch below swallows, so the connection is built without a proxy.
                ConnectionConfig.ProxyType pt = ConnectionConfig.ProxyType.valueOf(proxyType.toUpperCase());
                // Use default port if not specified
                int port = proxyPort > 0 ? proxyPort :
                        (pt == ConnectionConfig.ProxyType.HTTP ? 8080 : 1080);
                // The local port here is the proxy port and shadows the field. A proxyPort of 0 on
                // HTTP gives 8080 and on any other type gives 1080. Blank credentials are passed
                // as null.
                config.setProxy(
                        pt,
                        proxyHost.trim(),
                        port,
                        proxyUsername != null && !proxyUsername.trim().isEmpty() ? proxyUsername.trim() : null,
                        proxyPassword != null && !proxyPassword.isEmpty() ? proxyPassword : null
                );
            } catch (IllegalArgumentException e) {
                // Invalid proxy type, ignore
            }
        }

        return config;
    }

    // Getters and setters

    public String getId() {
        return id;
    }

    public void setId(String id) {
        // Changing the id alters equals and hashCode, so do not change it while the object sits in
        // a hash-based collection.
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public int getDynamicRows() {
        return dynamicRows;
    }

    public void setDynamicRows(int dynamicRows) {
        this.dynamicRows = dynamicRows;
    }

    public int getDynamicCols() {
        return dynamicCols;
    }

    public void setDynamicCols(int dynamicCols) {
        this.dynamicCols = dynamicCols;
    }

    public String getLuName() {
        return luName;
    }

    public void setLuName(String luName) {
        this.luName = luName;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public String getHostType() {
        return hostType;
    }

    public void setHostType(String hostType) {
        this.hostType = hostType;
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

    public boolean isTn3270e() {
        return tn3270e;
    }

    public void setTn3270e(boolean tn3270e) {
        this.tn3270e = tn3270e;
    }

    public String getGraphicsMode() {
        return graphicsMode;
    }

    public void setGraphicsMode(String graphicsMode) {
        this.graphicsMode = graphicsMode;
    }

    public String getCodePage() {
        return codePage;
    }

    public void setCodePage(String codePage) {
        this.codePage = codePage;
    }

    public String getProxyType() {
        // Null-safe: a null stored through the setters is reported as NONE.
        return proxyType != null ? proxyType : "NONE";
    }

    public void setProxyType(String proxyType) {
        // Upper-cases the value and maps null to NONE. A blank string is stored as it is, and
        // toConnectionConfig then drops the proxy through its catch.
        this.proxyType = proxyType != null ? proxyType.toUpperCase() : "NONE";
    }

    public String getProxyHost() {
        // Returns an empty string in place of a stored null.
        return proxyHost != null ? proxyHost : "";
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUsername() {
        // Returns an empty string in place of a stored null.
        return proxyUsername != null ? proxyUsername : "";
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        // Returns an empty string in place of a stored null.
        return proxyPassword != null ? proxyPassword : "";
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    @Override
    public String toString() {
        // Used as the display label: the name wins whenever it has non-space text.
        if (name != null && !name.trim().isEmpty()) {
            return name;
        }
        return host + (port > 0 ? ":" + port : "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SavedHost savedHost = (SavedHost) o;
        // Two profiles are equal when their ids match, even if every other setting differs.
        return Objects.equals(id, savedHost.id);
    }

    @Override
    public int hashCode() {
        // Hashes only the id, to stay consistent with equals.
        return Objects.hash(id);
    }
}
