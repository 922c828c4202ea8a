package haus.nightmare.lib3270j.ecl;

import haus.nightmare.lib3270j.ConnectionState;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.listener.ConnectionListener;
import haus.nightmare.lib3270j.security.ssl.HODSSLECLSessionImpl;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connessione 3270 con API in stile HostOnDemand.
 * 
 * <p>Questa classe rappresenta una connessione TN3270/TN3270E verso un mainframe.
 * Fornisce metodi per il controllo della comunicazione (connect/disconnect),
 * la gestione della sessione e la registrazione di listener per gli eventi.</p>
 * 
 * <p>Esempio di utilizzo:</p>
 * <pre>
 * ECLConnection connection = new ECLConnection(session);
 * 
 * // Aggiungi listener per eventi di comunicazione
 * connection.RegisterCommEvent(new ECLCommListener() {
 *     public void commConnected(ECLCommEvent event) { ... }
 *     public void commDisconnected(ECLCommEvent event) { ... }
 *     public void commError(ECLCommEvent event) { ... }
 *     public void CommNotifyError(ECLConnection conn, ECLErr error) { ... }
 *     public void CommNotifyStop(ECLConnection conn, int reason) { ... }
 *     public void CommNotifyEvent(ECLCommEvent event) { ... }
 * });
 * 
 * // Connetti al mainframe
 * connection.StartCommunication();
 * 
 * // ... lavora con la sessione ...
 * 
 * // Disconnetti
 * connection.StopCommunication();
 * </pre>
 * 
 */
public class ECLConnection {
    
    private final ECLSession session;
    private final Telnet3270Client client;
    private final List<ECLCommListener> commListeners = new CopyOnWriteArrayList<>();
    private final List<ECLCommNotify> commNotifies = new CopyOnWriteArrayList<>();
    
    // Configuration properties
    private String host;
    private int port = 23;
    private String codePage;
    private String deviceName;
    private String luName;
    private String workstationId = "";
    private boolean ssl = false;
    private boolean autoSysUnlock = true;
    private boolean keepAlive = true;
    private int keepAliveTimeout = 120;
    private String keepAliveType = "NOP";
    private boolean autoReconnect = false;
    private int maxRetry = 5;
    private boolean contentionResolution = false;
    private boolean luluSession = false;
    private boolean isNegCR = false;
    private boolean isBIND7FArchitectureViolation = false;
    private String keyRemap = "";
    
    // SSL settings
    private String certificateName = "";
    private String certificateSource = "";
    private String certificateURL = "";
    private String certificatePassword = "";
    private boolean certificateProvided = false;
    private String securityProtocol = "TLS";
    private String tlsProtocolVersion = "TLSv1.2";
    private boolean useJSSE = true;
    private String jsseTrustStore = "";
    private String jsseTrustStoreType = "JKS";
    private String jsseTrustStorePassword = "";
    
    // Proxy settings
    private String proxyType = "";
    private String proxyServerName = "";
    private String proxyServerPort = "";
    private String proxyUserId = "";
    private String proxyUserPassword = "";
    private String proxyAuthenMethod = "";
    private String proxySecurityProtocol = "";
    
    private Properties properties = new Properties();
    
    /**
     * Codice di stop per disabilitazione comunicazione.
     */
    public static final int STOP_UNREGISTER = 1;
    
    /** Codice di stop per disconnessione. */
    public static final int STOP_DISCONNECT = 2;
    
    /** Codice di stop per errore. */
    public static final int STOP_ERROR = 3;
    
    /**
     * Costruttore per connessione senza sessione specifica.
     */
    public ECLConnection() {
        this(null, null);
    }
    
    /**
     * Costruttore con sessione.
     * 
     * @param session Sessione 3270
     */
    public ECLConnection(ECLSession session) {
        this(session, (session != null) ? session.getClient() : null);
    }
    
    /**
     * Costruttore con host e porta.
     * 
     * @param host Hostname del mainframe
     * @param port Porta del server
     */
    public ECLConnection(String host, int port) {
        this(null, null);
        this.host = host;
        this.port = port;
    }
    
    /**
     * Costruttore con proprietà Export Session.
     * 
     * <p>Costruisce l'ECLConnection a partire da proprietà di configurazione
     * nel formato HOD Export Session (es. SESSION_HOST, SESSION_PORT, ecc.).</p>
     * 
     * @param properties Proprietà di configurazione
     */
    public ECLConnection(java.util.Properties properties) {
        this(null, null);
        if (properties != null) {
            this.properties.putAll(properties);
            // Boolean values are rewritten before any key is read, so "true" or "TRUE" arrives
            // below as "1" and "false" as "0". This is why every boolean check further down
            // accepts both "true" and "1".
            convertData(this.properties);
            
            // Estrai parametri base dalle proprietà
            // Host (cerca diverse chiavi possibili)
            String hostValue = this.properties.getProperty("SESSION_HOST");
            // The keys are tried in a fixed order and the first key that is present wins. A key
            // holding only blanks still stops the search, and then the host stays unset.
            if (hostValue == null) hostValue = this.properties.getProperty("host");
            if (hostValue == null) hostValue = this.properties.getProperty("Host");
            if (hostValue == null) hostValue = this.properties.getProperty("SESSION_PRINT_SESSION_HOST");
            if (hostValue != null && !hostValue.trim().isEmpty()) {
                this.host = hostValue.trim();
            }
            
            // Port (cerca diverse chiavi possibili)
            String portValue = this.properties.getProperty("SESSION_PORT");
            if (portValue == null) portValue = this.properties.getProperty("port");
            if (portValue == null) portValue = this.properties.getProperty("Port");
            // Same first-present-wins rule as for the host. For example, SESSION_PORT="x" with
            // port="2323" keeps the default 23: the bad value is found first and fails to parse.
            if (portValue == null) portValue = this.properties.getProperty("SESSION_HOST_PORT");
            if (portValue == null) portValue = this.properties.getProperty("SESSION_PRINT_SESSION_HOST_PORT");
            if (portValue != null && !portValue.trim().isEmpty()) {
                try {
                    // A value that does not parse, or a missing key, leaves the port at 23. No
                    // range check is made, so "0" or "99999" is stored as given.
                    this.port = Integer.parseInt(portValue.trim());
                } catch (NumberFormatException e) {
                    // Mantieni il default
                }
            }
            
            // Code page
            String codePageValue = this.properties.getProperty("SESSION_CODE_PAGE");
            if (codePageValue == null) codePageValue = this.properties.getProperty("code_page");
            if (codePageValue == null) codePageValue = this.properties.getProperty("codepage");
            if (codePageValue == null) codePageValue = this.properties.getProperty("CodePage");
            if (codePageValue != null && !codePageValue.trim().isEmpty()) {
                this.codePage = codePageValue.trim();
            }
            
            // LU Name
            String luNameValue = this.properties.getProperty("SESSION_LU_NAME");
            if (luNameValue == null) luNameValue = this.properties.getProperty("lu_name");
            if (luNameValue == null) luNameValue = this.properties.getProperty("luname");
            if (luNameValue == null) luNameValue = this.properties.getProperty("SESSION_PRINT_SESSION_LU_NAME");
            if (luNameValue != null && !luNameValue.trim().isEmpty()) {
                this.luName = luNameValue.trim();
            }
            
            // Auto SysUnlock
            String autoSysUnlockValue = this.properties.getProperty("autoSysUnlock");
            if (autoSysUnlockValue != null) {
                // After convertData a "true" value is already "1". Any other text, such as "yes",
                // gives false rather than keeping the default.
                this.autoSysUnlock = "true".equalsIgnoreCase(autoSysUnlockValue) || "1".equals(autoSysUnlockValue);
            }
            
            // Keep Alive
            String keepAliveValue = this.properties.getProperty("SESSION_KEEPALIVE");
            if (keepAliveValue != null) {
                this.keepAlive = "true".equalsIgnoreCase(keepAliveValue) || "1".equals(keepAliveValue);
            }
            
            // Keep Alive Timeout
            String keepAliveTimeoutValue = this.properties.getProperty("keepAliveTimeout");
            if (keepAliveTimeoutValue != null) {
                try {
                    // Stored in seconds as given, with no lower bound. Zero or a negative number
                    // is accepted.
                    this.keepAliveTimeout = Integer.parseInt(keepAliveTimeoutValue.trim());
                } catch (NumberFormatException e) {
                    // Mantieni il default
                }
            }
            
            // Keep Alive Type
            String keepAliveTypeValue = this.properties.getProperty("keepAliveType");
            if (keepAliveTypeValue != null) {
                // Taken as is, without trimming or checking the value.
                this.keepAliveType = keepAliveTypeValue;
            }
            
            // Auto Reconnect
            String autoReconnectValue = this.properties.getProperty("SESSION_AUTORECONNECT");
            if (autoReconnectValue != null) {
                this.autoReconnect = "true".equalsIgnoreCase(autoReconnectValue) || "1".equals(autoReconnectValue);
            }
            
            // Max Retry / Reconnect Retries
            String maxRetryValue = this.properties.getProperty("SESSION_RECONNECT_RETRIES");
            if (maxRetryValue != null) {
                try {
                    // Parsed like the port. A bad number keeps the default of 5.
                    this.maxRetry = Integer.parseInt(maxRetryValue.trim());
                } catch (NumberFormatException e) {
                    // Mantieni il default
                }
            }
            
        }
    }
    
    /**
     * Costruttore principale.
     * 
     * @param session Sessione 3270
     * @param client Client Telnet3270
     */
    public ECLConnection(ECLSession session, Telnet3270Client client) {
        this.session = session;
        this.client = client;
        
        // When the client has a config, its values win over the session's. The session is read
        // only when the config is absent. That branch leaves keepAliveType and maxRetry at their
        // field defaults.
        if (client != null && client.getConfig() != null) {
            // Sincronizza le impostazioni dal config del client
            this.autoSysUnlock = client.getConfig().isAutoSysUnlock();
            this.keepAlive = client.getConfig().isKeepAliveEnabled();
            this.keepAliveTimeout = client.getConfig().getKeepAliveIntervalSeconds();
            this.keepAliveType = client.getConfig().getKeepAliveType();
            this.autoReconnect = client.getConfig().isAutoReconnect();
            this.maxRetry = client.getConfig().getReconnectMaxRetries();
        } else if (session != null) {
            // Senza config del client, prendi le impostazioni direttamente da ECLSession
            this.autoSysUnlock = session.isAutoSysUnlock();
            this.keepAlive = session.isKeepAlive();
            this.keepAliveTimeout = session.getKeepAliveTimeout();
            this.autoReconnect = session.isAutoReconnect();
        }
        
        // Registra listener per eventi dal client nativo
        if (client != null) {
            // The listener is attached once per constructed connection. Building two connections
            // on one client therefore delivers each client event to both.
            client.addConnectionListener(new ConnectionListener() {
                @Override
                public void onConnectionStateChanged(ConnectionState oldState, ConnectionState newState) {
                    // Tipi evento: 2 = sessione completa, 3 = non connesso, 1 = semi-connesso, 4 = altro
                    int eventType = 4;
                    // The order matters: a full session is tested first, so a state that is full
                    // and also half connected maps to 2. NOT_CONNECTED maps to 3, and anything
                    // else that is not half connected falls through to 4.
                    if (newState.isFullSession()) {
                        eventType = 2;
                    } else if (newState == ConnectionState.NOT_CONNECTED) {
                        eventType = 3;
                    } else if (newState.isHalfConnected()) {
                        eventType = 1;
                    }
                    
                    // Recupera connType e connectedLu per gli eventi di connessione
                    String connType = (client.getTelnetFSM() != null) ? client.getTelnetFSM().getConnectedType() : null;
                    String connectedLu = (client.getTelnetFSM() != null) ? client.getTelnetFSM().getConnectedLu() : null;
                    
                    // Built and sent on the client's callback thread, for every state change,
                    // including ones that map to type 4.
                    ECLCommEvent event = new ECLCommEvent(
                        ECLConnection.this,
                        eventType,
                        oldState,
                        newState,
                        "State: " + newState,
                        connType,
                        connectedLu
                    );
                    notifyCommEvent(event);
                }
                
                @Override
                public void onConnectionError(String errorMessage) {
                    // An error event keeps the current state as both old and new state, because no
                    // transition happened.
                    ConnectionState currentState = client.getConnectionState();
                    // Tipo evento 5 = errore
                    ECLCommEvent event = new ECLCommEvent(
                        ECLConnection.this,
                        5,
                        currentState,
                        currentState,
                        errorMessage,
                        null,
                        null
                    );
                    notifyCommEvent(event);
                }
                
                @Override
                public void onTN3270ENegotiated(String connType, String connectedLu) {
                    // Notifica evento (tipo 7 = TN3270E negoziato)
                    ConnectionState currentState = client.getConnectionState();
                    // Type 7 does not match any specific callback in notifyCommEvent. Legacy
                    // listeners see it only through CommNotifyEvent.
                    ECLCommEvent event = new ECLCommEvent(
                        ECLConnection.this,
                        7,
                        currentState,
                        currentState,
                        "TN3270E Negotiated",
                        connType,
                        connectedLu
                    );
                    notifyCommEvent(event);
                }
                
                @Override
                public void onTN3270EFunctionsNegotiated(boolean[] functions) {
                    // Sincronizza la proprietà contentionResolution basandosi sul flag CONTENTION_RESOLUTION
                    if (functions != null && functions.length > 5) {
                        setContentionResolution(functions[5]); // functions[5] = CONTENTION_RESOLUTION
                    }
                }
            });
        }
    }
    
    /**
     * Ottiene la sessione.
     * 
     * @return Sessione
     */
    public ECLSession GetSession() {
        return session;
    }
    
    /**
     * Alias per compatibilità con HostOnDemand API.
     */
    public ECLSession getSession() {
        return session;
    }
    
    /**
     * Ottiene il client Telnet3270.
     * 
     * @return Client Telnet3270
     */
    public Telnet3270Client GetClient() {
        return client;
    }
    
    /**
     * Alias per compatibilità.
     */
    public Telnet3270Client getClient() {
        return client;
    }
    
    // ========================================================================
    // Metodi di query dello stato
    // ========================================================================
    
    /**
     * Ottiene l'hostname del mainframe.
     * 
     * @return Hostname
     */
    public String GetHost() {
        if (client != null && client.getConfig() != null) {
            return client.getConfig().getHost();
        }
        // Never returns null: it gives an empty string when no host was set and there is no client
        // config.
        return host != null ? host : "";
    }
    
    /**
     * Alias per compatibilità.
     */
    public String getHost() {
        return GetHost();
    }
    
    /**
     * Ottiene la porta del server.
     * 
     * @return Porta
     */
    public int GetPort() {
        if (client != null && client.getConfig() != null) {
            // With a client config present, the local port field, including a value read from
            // properties, is not consulted.
            return client.getConfig().getPort();
        }
        return port;
    }
    
    /**
     * Alias per compatibilità.
     */
    public int getPort() {
        return GetPort();
    }
    
    /**
     * Ottiene la code page EBCDIC.
     * 
     * @return Code page
     */
    public String GetCodePage() {
        if (client != null) {
            // With a client, the client's code page is returned even if the local field was set.
            // "037" is used only when there is no client and no code page was set.
            return client.getCodePage();
        }
        return codePage != null ? codePage : "037";
    }
    
    /**
     * Alias per compatibilità.
     */
    public String getCodePage() {
        return GetCodePage();
    }
    
    /**
     * Ottiene il modello di terminale.
     * 
     * @return Modello terminale
     */
    public TerminalModel GetModel() {
        if (client != null && client.getConfig() != null) {
            return client.getConfig().getModel();
        }
        // Fixed fallback when no client config exists. It does not reflect any property or setter
        // in this class.
        return TerminalModel.IBM_3279_4;
    }
    
    /**
     * Alias per compatibilità.
     */
    public TerminalModel getModel() {
        return GetModel();
    }
    
    /**
     * Ottiene il nome LU.
     * 
     * @return Nome LU
     */
    public String GetLUName() {
        // Cerca prima nel client/FSM (connectedLu)
        if (client != null && client.getTelnetFSM() != null) {
            // The LU reported by negotiation has priority over the configured one. After
            // connecting, this may differ from what SetLUName stored.
            String connectedLu = client.getTelnetFSM().getConnectedLu();
            if (connectedLu != null) {
                return connectedLu;
            }
        }
        
        // Poi nel config
        if (client != null && client.getConfig() != null) {
            String configLuName = client.getConfig().getLuName();
            if (configLuName != null) {
                return configLuName;
            }
        }
        
        // Infine nella variabile locale
        return luName;
    }
    
    /**
     * Alias per compatibilità.
     */
    public String getLUName() {
        return GetLUName();
    }
    
    /**
     * Ottiene il device name TN3270.
     * Ritorna sempre il nome LU.
     * 
     * @return Device name
     */
    public String GetDevName() {
        // In questa implementazione device name e LU name coincidono
        return GetLUName();
    }
    
    /**
     * Alias per compatibilità.
     */
    public String getDevName() {
        return GetLUName();
    }
    
    /**
     * Ottiene il tipo di connessione.
     * 
     * @return "TN3270E", "TN3270", "NVT" o "UNKNOWN"
     */
    public String GetConnType() {
        // Without a client, the type is always UNKNOWN, whatever the properties say.
        if (client == null) {
            return "UNKNOWN";
        }
        
        ConnectionState state = client.getConnectionState();
        // The live state takes priority. The config flag below is only a guess used while not in a
        // 3270 or NVT state, for example before connecting.
        if (state.isTn3270e()) {
            return "TN3270E";
        } else if (state.is3270()) {
            return "TN3270";
        } else if (state.isNvt()) {
            return "NVT";
        }
        
        // Controlla se TN3270E è abilitato nella config
        if (client.getConfig() != null) {
            return client.getConfig().isTn3270eEnabled() ? "TN3270E" : "TN3270";
        }
        return "UNKNOWN";
    }
    
    /**
     * Alias per compatibilità.
     */
    public String getConnType() {
        return GetConnType();
    }
    
    /**
     * Ottiene lo stato della connessione.
     * 
     * @return State
     */
    public ConnectionState GetState() {
        return client != null ? client.getConnectionState() : ConnectionState.NOT_CONNECTED;
    }
    
    /**
     * Alias per compatibilità.
     */
    public ConnectionState getState() {
        return GetState();
    }
    
    /**
     * Ottiene il codice numerico dello stato.
     * 
     * @return State code
     */
    public int GetStateCode() {
        // The numeric code comes from the state enum, so it is NOT_CONNECTED's code when there is
        // no client.
        return GetState().toHoDStateCode();
    }
    
    /**
     * Alias per compatibilità.
     */
    public int getStateCode() {
        return GetStateCode();
    }
    
    /**
     * Verifica se connesso al mainframe.
     * 
     * @return true se connesso
     */
    public boolean IsConnected() {
        return client != null && client.isConnected();
    }
    
    /**
     * Alias per compatibilità.
     */
    public boolean isConnected() {
        return IsConnected();
    }
    
    /**
     * Verifica se la sessione è avviata.
     * 
     * @return true se avviata
     */
    public boolean IsStarted() {
        // Same test as IsConnected. There is no separate "started" flag.
        return IsConnected();
    }
    
    /**
     * Alias per compatibilità.
     */
    public boolean isStarted() {
        return IsStarted();
    }
    
    /**
     * Verifica se la sessione è pronta per interazione.
     * 
     * @return true se pronta
     */
    public boolean IsReady() {
        return client != null && client.getConnectionState().isFullSession();
    }
    
    /**
     * Alias per compatibilità.
     */
    public boolean isReady() {
        return IsReady();
    }
    
    /**
     * Verifica se in connessione.
     * 
     * @return true se in connessione
     */
    public boolean IsConnecting() {
        return client != null && client.getConnectionState().isHalfConnected();
    }
    
    /**
     * Alias per compatibilità.
     */
    public boolean isConnecting() {
        return IsConnecting();
    }
    
    /**
     * Verifica se in disconnessione.
     * 
     * @return true se non c'è client o lo stato è NOT_CONNECTED
     */
    public boolean IsDisconnecting() {
        // Also true when there is no client or the connection never started, not only during a
        // teardown.
        return client == null || client.getConnectionState() == ConnectionState.NOT_CONNECTED;
    }
    
    /**
     * Alias per compatibilità.
     */
    public boolean isDisconnecting() {
        return IsDisconnecting();
    }
    
    /**
     * Verifica se la connessione usa TLS.
     * 
     * @return true se TLS
     */
    public boolean IsSSL() {
        if (client != null && client.getConfig() != null) {
            return client.getConfig().isUseTls();
        }
        return ssl;
    }
    
    /**
     * Alias per compatibilità.
     */
    public boolean isSSL() {
        return IsSSL();
    }
    
    /**
     * Verifica se la connessione usa TLS (alias per SSL).
     * 
     * @return true se TLS
     */
    public boolean IsTLS() {
        return IsSSL();
    }
    
    /**
     * Alias per compatibilità.
     */
    public boolean isTLS() {
        return IsSSL();
    }
    
    // ========================================================================
    // Metodi di controllo connessione
    // ========================================================================
    
    /**
     * Avvia la comunicazione con il mainframe.
     * 
     * @throws IOException se si verifica un errore di I/O
     */
    public void Connect() throws IOException {
        // With no client, this returns without error or exception. A connection built from host
        // and port or from properties has no client, so nothing happens.
        if (client != null) {
            client.connect();
        }
    }
    
    /**
     * Alias per compatibilità.
     */
    public void connect() throws IOException {
        Connect();
    }
    
    /**
     * Disconnette la connessione.
     */
    public void Disconnect() {
        if (client != null) {
            // No notifyCommStop is sent here. Listeners learn about the disconnect only through
            // the client's state-change callback.
            client.disconnect();
        }
    }
    
    /**
     * Alias per compatibilità.
     */
    public void disconnect() {
        Disconnect();
    }
    
    /**
     * Avvia la comunicazione.
     * 
     * @throws IOException se si verifica un errore di I/O
     */
    public void StartCommunication() throws IOException {
        Connect();
    }
    
    /**
     * Alias per compatibilità.
     */
    public void startCommunication() throws IOException {
        Connect();
    }
    
    /**
     * Ferma la comunicazione.
     */
    public void StopCommunication() {
        Disconnect();
    }
    
    /**
     * Alias per compatibilità.
     */
    public void stopCommunication() {
        Disconnect();
    }
    
    // ========================================================================
    // Gestione listener eventi - ECLCommListener (legacy)
    // ========================================================================
    
    /**
     * Registra un listener per eventi di comunicazione (ECLCommListener - legacy).
     * 
     * @param listener Listener da registrare
     */
    public void RegisterCommEvent(ECLCommListener listener) {
        // Duplicates are ignored; equality follows the listener's own equals. The copy-on-write
        // list lets a listener unregister itself while a notification loop is running.
        if (listener != null && !commListeners.contains(listener)) {
            commListeners.add(listener);
        }
    }
    
    /**
     * Alias per compatibilità.
     */
    public void registerCommEvent(ECLCommListener listener) {
        RegisterCommEvent(listener);
    }
    
    /**
     * Rimuove un listener legacy ECLCommListener.
     * 
     * @param listener Listener da rimuovere
     */
    public void UnregisterCommEvent(ECLCommListener listener) {
        if (listener != null) {
            // CommNotifyStop is sent even if the listener was never registered. Any exception it
            // throws is swallowed.
            commListeners.remove(listener);
            // Notifica stop
            try {
                listener.CommNotifyStop(this, STOP_UNREGISTER);
            } catch (Exception e) {
                // Ignore
            }
        }
    }
    
    /**
     * Alias per compatibilità.
     */
    public void unregisterCommEvent(ECLCommListener listener) {
        UnregisterCommEvent(listener);
    }
    
    // ========================================================================
    // Gestione listener eventi - ECLCommNotify
    // ========================================================================
    
    /**
     * Registra un listener ECLCommNotify per eventi di comunicazione.
     * 
     * @param listener Listener da registrare
     * @param polling Non utilizzato
     */
    public void RegisterCommEvent(ECLCommNotify listener, boolean polling) {
        // The polling flag has no effect; registration works the same either way.
        if (listener != null && !commNotifies.contains(listener)) {
            commNotifies.add(listener);
        }
    }
    
    /**
     * Alias per compatibilità.
     */
    public void registerCommEvent(ECLCommNotify listener, boolean polling) {
        RegisterCommEvent(listener, polling);
    }
    
    /**
     * Rimuove un listener ECLCommNotify per eventi di comunicazione.
     * 
     * @param listener Listener da rimuovere
     */
    public void UnregisterCommEvent(ECLCommNotify listener) {
        if (listener != null) {
            // Same rule as the legacy variant: the stop notice is sent whether or not the listener
            // was present.
            commNotifies.remove(listener);
            // Notifica stop
            try {
                listener.CommNotifyStop(this, STOP_UNREGISTER);
            } catch (Exception e) {
                // Ignore
            }
        }
    }
    
    /**
     * Alias per compatibilità.
     */
    public void unregisterCommEvent(ECLCommNotify listener) {
        UnregisterCommEvent(listener);
    }
    
    /**
     * Notifica tutti i listener (ECLCommListener e ECLCommNotify) di un errore.
     * 
     * @param error Errore occorso
     */
    public void notifyCommError(ECLErr error) {
        // Notifica ECLCommListener (legacy)
        for (ECLCommListener listener : commListeners) {
            // Each listener gets its own try block, so one failing listener does not keep the
            // others from being notified. Legacy listeners are always served before ECLCommNotify
            // ones.
            try {
                listener.CommNotifyError(this, error);
            } catch (Exception e) {
                // Ignore
            }
        }
        
        // Notifica ECLCommNotify
        for (ECLCommNotify listener : commNotifies) {
            try {
                listener.CommNotifyError(this, error);
            } catch (Exception e) {
                // Ignore
            }
        }
    }
    
    /**
     * Notifica tutti i listener (ECLCommListener e ECLCommNotify) di uno stop.
     * 
     * @param reason Motivo dello stop
     */
    public void notifyCommStop(int reason) {
        // Notifica ECLCommListener (legacy)
        for (ECLCommListener listener : commListeners) {
            // Same isolation and ordering as notifyCommError. The reason is passed through
            // unchecked.
            try {
                listener.CommNotifyStop(this, reason);
            } catch (Exception e) {
                // Ignore
            }
        }
        
        // Notifica ECLCommNotify
        for (ECLCommNotify listener : commNotifies) {
            try {
                listener.CommNotifyStop(this, reason);
            } catch (Exception e) {
                // Ignore
            }
        }
    }
    
    /**
     * Notifica i listener di un evento.
     * 
     * @param event Evento
     */
    private void notifyCommEvent(ECLCommEvent event) {
        // Notifica ECLCommListener (legacy)
        for (ECLCommListener listener : commListeners) {
            // CommNotifyEvent always runs first. If it throws, the specific callback for this
            // listener is skipped, but the other listeners are still notified.
            try {
                // Notifica l'evento generale
                listener.CommNotifyEvent(event);
                
                // Notifica l'evento specifico (2 = connesso, 3 = disconnesso, 5 = errore)
                if (event.getEventType() == 2) {
                    listener.commConnected(event);
                } else if (event.getEventType() == 3) {
                    listener.commDisconnected(event);
                } else if (event.getEventType() == 5) {
                    // For type 5, a legacy listener receives two calls, commError and then
                    // CommNotifyError, with a COMM0001 error built from the event message.
                    listener.commError(event);
                    
                    // Notifica anche CommNotifyError
                    listener.CommNotifyError(this, new ECLErr(
                        "ECLConnection",
                        "COMM0001",
                        event.getMessage()
                    ));
                }
            } catch (Exception e) {
                // Ignora errori nei listener
            }
        }
        
        // Notifica ECLCommNotify
        for (ECLCommNotify listener : commNotifies) {
            try {
                // Determina se la notifica è "connected" basandosi sul tipo di evento
                boolean isConnected = event.isConnected();
                
                // Notifica lo stato
                listener.CommNotify(isConnected);
                
                // Se è un errore, notifica anche l'errore
                if (event.getEventType() == 5) {
                    // A new error object is built for each listener, so listeners never share one
                    // instance.
                    ECLErr error = new ECLErr(
                        "ECLConnection",
                        "COMM0001",
                        event.getMessage()
                    );
                    listener.CommNotifyError(this, error);
                }
            } catch (Exception e) {
                // Ignora errori nei listener
            }
        }
    }
    
    // ========================================================================
    // Conversione proprietà
    // ========================================================================
    
    /**
     * Converte i dati delle proprietà in valori numerici.
     * Converte "true" -> "1", "false" -> "0"
     * 
     * @param props Proprietà da convertire
     */
    public void convertData(java.util.Properties props) {
        if (props == null) return;
        
        // stringPropertyNames returns a snapshot, so replacing values inside the loop is allowed.
        // Entries whose key or value is not a String are skipped. Only exact true or false in any
        // case changes: "True" becomes "1", while "on" stays "on".
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key);
            if (value != null) {
                if ("true".equalsIgnoreCase(value)) {
                    props.put(key, "1");
                } else if ("false".equalsIgnoreCase(value)) {
                    props.put(key, "0");
                }
            }
        }
    }
    
    // ========================================================================
    // Setter per retrocompatibilità
    // ========================================================================
    
    public void SetHost(String host) { 
        // The local field and the client config are both updated. Without a config, only the local
        // field changes and GetHost returns it.
        this.host = host; 
        if (client != null && client.getConfig() != null) {
            client.getConfig().setHost(host);
        }
    }
    
    public void setHost(String host) { SetHost(host); }
    
    public void SetPort(int port) { 
        this.port = port; 
        if (client != null && client.getConfig() != null) {
            client.getConfig().setPort(port);
        }
    }
    
    public void setPort(int port) { SetPort(port); }
    
    public void SetCodePage(String cp) { 
        this.codePage = cp;
        if (client != null) {
            // Applied to the client even when the client has no config, unlike the other setters.
            client.setCodePage(cp);
        }
    }
    
    public void setCodePage(String cp) { SetCodePage(cp); }
    
    public void SetDeviceName(String deviceName) { 
        this.deviceName = deviceName;
        // Salva anche nelle properties
        properties.put("deviceName", deviceName != null ? deviceName : "");
        if (client != null && client.getConfig() != null) {
            client.getConfig().setTerminalName(deviceName);
        }
    }
    
    public void setDeviceName(String deviceName) { SetDeviceName(deviceName); }
    
    /**
     * An explicitly set name wins; otherwise this falls back to GetLUName, which may be null.
     */
    public String GetDeviceName() { return deviceName != null ? deviceName : GetLUName(); }
    
    public String getDeviceName() { return GetDeviceName(); }
    
    public void SetLUName(String luName) { 
        this.luName = luName;
        if (client != null && client.getConfig() != null) {
            client.getConfig().setLuName(luName);
        }
    }
    
    public void setLUName(String luName) { SetLUName(luName); }
    
    /**
     * Kept only locally. It is not passed to the client.
     */
    public void SetWorkstationID(String wsId) { this.workstationId = wsId; }
    
    public void setWorkstationID(String wsId) { SetWorkstationID(wsId); }
    
    public String GetWorkstationID() { return workstationId; }
    
    public String getWorkstationID() { return workstationId; }
    
    public void SetSSL(boolean ssl) { 
        this.ssl = ssl;
        if (client != null && client.getConfig() != null) {
            client.getConfig().setUseTls(ssl);
        }
    }
    
    public void setSSL(boolean ssl) { SetSSL(ssl); }
    
    /**
     * Imposta la modalità di resolution della contesa (Contention Resolution).
     * 
     * @param contentionResolution true per abilitare
     */
    public void setContentionResolution(boolean contentionResolution) { 
        // The local value is kept even without an FSM, and it is what the getter returns until
        // TN3270E has been negotiated.
        this.contentionResolution = contentionResolution; 
        // Applica alla FSM del client
        if (client != null && client.getTelnetFSM() != null) {
            client.getTelnetFSM().setContentionResolutionNegotiated(contentionResolution);
        }
    }
    
    public void SetContentionResolution(boolean contentionResolution) { setContentionResolution(contentionResolution); }
    
    /**
     * Once TN3270E has been negotiated, the FSM value overrides anything set locally.
     */
    public boolean getContentionResolution() { 
        // Se TN3270E è negoziato, usa il valore dalla FSM
        if (client != null && client.getTelnetFSM() != null && 
            client.getTelnetFSM().isTn3270eNegotiated()) {
            return client.getTelnetFSM().isContentionResolutionNegotiated();
        }
        // Altrimenti usa il valore locale
        return contentionResolution;
    }
    
    /**
     * Alias per compatibilità.
     */
    public boolean isContentionResolution() {
        return getContentionResolution();
    }
    
    public boolean GetContentionResolution() { return getContentionResolution(); }
    
    public boolean IsContentionResolution() {
        return getContentionResolution();
    }
    
    public boolean isAutoSysUnlock() { 
        // Cerca prima nel client/config
        if (client != null && client.getConfig() != null) {
            return client.getConfig().isAutoSysUnlock();
        }
        // Poi nelle properties
        String value = properties.getProperty("autoSysUnlock");
        if (value != null) {
            return "true".equalsIgnoreCase(value) || "1".equals(value);
        }
        // Infine nella variabile locale
        return autoSysUnlock;
    }
    
    /**
     * Alias per compatibilità.
     */
    public boolean IsAutoSysUnlock() {
        return isAutoSysUnlock();
    }
    
    public boolean getAutoSysUnlock() { return isAutoSysUnlock(); }
    
    public boolean GetAutoSysUnlock() { return isAutoSysUnlock(); }
    
    public void setAutoSysUnlock(boolean autoSysUnlock) { 
        this.autoSysUnlock = autoSysUnlock;
        // Salva anche nelle properties
        properties.setProperty("autoSysUnlock", String.valueOf(autoSysUnlock));
        // Applica al client se presente
        if (client != null) {
            // Sent to the client directly, even without a config. The getter, however, reads only
            // the config.
            client.setAutoSysUnlock(autoSysUnlock);
        }
    }
    
    public void SetAutoSysUnlock(boolean autoSysUnlock) { setAutoSysUnlock(autoSysUnlock); }
    
    public boolean isKeepAlive() { 
        // Cerca prima nel client/config
        if (client != null && client.getConfig() != null) {
            return client.getConfig().isKeepAliveEnabled();
        }
        return keepAlive;
    }
    
    public boolean getKeepAlive() { return isKeepAlive(); }
    
    public boolean IsKeepAlive() { return isKeepAlive(); }
    
    public boolean GetKeepAlive() { return isKeepAlive(); }
    
    public void setKeepAlive(boolean keepAlive) { 
        this.keepAlive = keepAlive;
        // The property is written but never read back here; isKeepAlive looks only at the config
        // or the field.
        properties.setProperty("SESSION_KEEPALIVE", String.valueOf(keepAlive));
        if (client != null) {
            client.setKeepAliveEnabled(keepAlive);
        }
    }
    
    public void SetKeepAlive(boolean keepAlive) { setKeepAlive(keepAlive); }
    
    public int getKeepAliveTimeout() {
        if (client != null && client.getConfig() != null) {
            return client.getConfig().getKeepAliveIntervalSeconds();
        }
        return keepAliveTimeout;
    }
    
    public int GetKeepAliveTimeout() { return getKeepAliveTimeout(); }
    
    public void setKeepAliveTimeout(int timeout) { 
        this.keepAliveTimeout = timeout;
        properties.setProperty("keepAliveTimeout", String.valueOf(timeout));
        if (client != null) {
            // No range check; the value is in seconds, as in the constructor.
            client.setKeepAliveIntervalSeconds(timeout);
        }
    }
    
    public void SetKeepAliveTimeout(int timeout) { setKeepAliveTimeout(timeout); }
    
    public String getKeepAliveType() { 
        // Cerca prima nel client/config
        if (client != null && client.getConfig() != null) {
            return client.getConfig().getKeepAliveType();
        }
        return keepAliveType;
    }
    
    public String GetKeepAliveType() { return getKeepAliveType(); }
    
    public void setKeepAliveType(String type) { 
        this.keepAliveType = type;
        // A null type is stored as an empty property, but it is still passed as null to the
        // config.
        properties.setProperty("keepAliveType", type != null ? type : "");
        if (client != null && client.getConfig() != null) {
            client.getConfig().setKeepAliveType(type);
        }
    }
    
    public void SetKeepAliveType(String type) { setKeepAliveType(type); }
    
    public boolean isAutoReconnect() { 
        // Cerca prima nel client/config
        if (client != null && client.getConfig() != null) {
            return client.getConfig().isAutoReconnect();
        }
        return autoReconnect;
    }
    
    public boolean getAutoReconnect() { return isAutoReconnect(); }
    
    public boolean IsAutoReconnect() { return isAutoReconnect(); }
    
    public boolean GetAutoReconnect() { return isAutoReconnect(); }
    
    public void setAutoReconnect(boolean autoReconnect) { 
        this.autoReconnect = autoReconnect;
        properties.setProperty("SESSION_AUTORECONNECT", String.valueOf(autoReconnect));
        if (client != null) {
            client.setAutoReconnect(autoReconnect);
        }
    }
    
    public void SetAutoReconnect(boolean autoReconnect) { setAutoReconnect(autoReconnect); }
    
    public int getMaxRetry() { 
        if (client != null && client.getConfig() != null) {
            return client.getConfig().getReconnectMaxRetries();
        }
        return maxRetry;
    }
    
    public int GetMaxRetry() { return getMaxRetry(); }
    
    public void setMaxRetry(int maxRetry) { 
        this.maxRetry = maxRetry;
        // Stored as given; zero or a negative value is accepted.
        properties.setProperty("SESSION_RECONNECT_RETRIES", String.valueOf(maxRetry));
        if (client != null && client.getConfig() != null) {
            client.getConfig().setReconnectMaxRetries(maxRetry);
        }
    }
    
    public void SetMaxRetry(int maxRetry) { setMaxRetry(maxRetry); }
    
    /**
     * Ottiene il numero massimo di tentativi di riconnessione.
     * Alias per getMaxRetry().
     * 
     * @return Numero massimo di tentativi
     */
    public int getReconnectMaxRetries() {
        return getMaxRetry();
    }
    
    /**
     * Imposta il numero massimo di tentativi di riconnessione.
     * Alias per setMaxRetry().
     * 
     * @param maxRetry Numero massimo di tentativi
     */
    public void setReconnectMaxRetries(int maxRetry) {
        setMaxRetry(maxRetry);
    }
    
    /**
     * Kept only locally; nothing here reads it.
     */
    public void set_LULU_Session(boolean luluSession) { this.luluSession = luluSession; }
    
    public boolean is_LULU_Session() { return luluSession; }
    
    public boolean get_LULU_Session() { return luluSession; }
    
    public boolean isNegotiateCResolution() {
        // Delega alla FSM se disponibile
        if (client != null && client.getTelnetFSM() != null) {
            // With an FSM present, the FSM's value wins, so the local field only matters before
            // the FSM exists.
            return client.getTelnetFSM().isNegotiateContentionResolution();
        }
        return isNegCR;
    }
    
    public void setNegotiatedCResolution(boolean isNegCR) {
        this.isNegCR = isNegCR;
        // Applica alla FSM del client
        if (client != null && client.getTelnetFSM() != null) {
            client.getTelnetFSM().setNegotiateContentionResolution(isNegCR);
        }
    }
    
    public boolean isBIND7FArchitectureViolation() {
        // A local flag only; it is not passed to the client.
        return isBIND7FArchitectureViolation;
    }
    
    public void setBIND7FArchitectureViolation(boolean violation) {
        this.isBIND7FArchitectureViolation = violation;
    }
    
    public void setKeyRemap(String keyRemap) { this.keyRemap = keyRemap; }
    
    public void SetKeyRemap(String keyRemap) { setKeyRemap(keyRemap); }
    
    public String getKeyRemap() { return keyRemap; }
    
    public String GetKeyRemap() { return keyRemap; }
    
    // Metodi SSL/TLS/Certificate
    public void setCertificateName(String name) { 
        this.certificateName = name;
        // Propaga al config (keyStoreAlias)
        if (client != null && client.getConfig() != null) {
            // The name is copied to the config as the key store alias. The getter returns the
            // local copy.
            client.getConfig().setKeyStoreAlias(name);
        }
    }
    
    public void SetCertificateName(String name) { setCertificateName(name); }
    
    public String getCertificateName() { return certificateName; }
    
    public String GetCertificateName() { return certificateName; }
    
    public void setCertificateSource(String source) { this.certificateSource = source; }
    
    public void SetCertificateSource(String source) { setCertificateSource(source); }
    
    public String getCertificateSource() { return certificateSource; }
    
    public String GetCertificateSource() { return certificateSource; }
    
    public void setCertificateURL(String url) { 
        this.certificateURL = url;
        // Propaga al config (keyStorePath)
        if (client != null && client.getConfig() != null) {
            client.getConfig().setKeyStorePath(url);
        }
    }
    
    public void SetCertificateURL(String url) { setCertificateURL(url); }
    
    public String getCertificateURL() { return certificateURL; }
    
    public String GetCertificateURL() { return certificateURL; }
    
    public void setCertificatePassword(String password) { 
        this.certificatePassword = password;
        // Propaga al config (keyStorePassword)
        if (client != null && client.getConfig() != null) {
            // The password is passed to the config in clear text, and the getter returns it
            // unchanged.
            client.getConfig().setKeyStorePassword(password);
        }
    }
    
    public void SetCertificatePassword(String password) { setCertificatePassword(password); }
    
    public String getCertificatePassword() { return certificatePassword; }
    
    public String GetCertificatePassword() { return certificatePassword; }
    
    public void setCertificateProvided(boolean certificateProvided) { 
        this.certificateProvided = certificateProvided; 
    }
    
    public void SetCertificateProvided(boolean certificateProvided) { setCertificateProvided(certificateProvided); }
    
    public boolean isCertificateProvided() { return certificateProvided; }
    
    public void setSecurityProtocol(String protocol) { 
        this.securityProtocol = protocol;
        // Propaga al config (sslProtocol)
        if (client != null && client.getConfig() != null) {
            client.getConfig().setSslProtocol(protocol);
        }
    }
    
    public void SetSecurityProtocol(String protocol) { setSecurityProtocol(protocol); }
    
    public String getSecurityProtocol() { return securityProtocol; }
    
    public String GetSecurityProtocol() { return securityProtocol; }
    
    public void setTLSProtocolVersion(String version) { 
        this.tlsProtocolVersion = version;
        // Propaga al config (sslProtocol/enabledProtocols)
        if (client != null && client.getConfig() != null && version != null) {
            // Aggiorna sia sslProtocol che enabledProtocols
            client.getConfig().setSslProtocol(version);
            client.getConfig().setEnabledProtocols(version);
        }
    }
    
    public void SetTLSProtocolVersion(String version) { setTLSProtocolVersion(version); }
    
    public String getTLSProtocolVersion() { return tlsProtocolVersion; }
    
    public String GetTLSProtocolVersion() { return tlsProtocolVersion; }
    
    /**
     * Kept only locally; it does not change the client config.
     */
    public void setUseJSSE(boolean useJSSE) { this.useJSSE = useJSSE; }
    
    public void SetUseJSSE(boolean useJSSE) { setUseJSSE(useJSSE); }
    
    public boolean isUseJSSE() { return useJSSE; }
    
    public void setJSSETrustStore(String trustStore) { 
        this.jsseTrustStore = trustStore;
        // Propaga al config (trustStorePath)
        if (client != null && client.getConfig() != null) {
            client.getConfig().setTrustStorePath(trustStore);
        }
    }
    
    public void SetJSSETrustStore(String trustStore) { setJSSETrustStore(trustStore); }
    
    public String getJSSETrustStore() { return jsseTrustStore; }
    
    public String GetJSSETrustStore() { return jsseTrustStore; }
    
    public void setJSSETrustStoreType(String trustStoreType) { 
        this.jsseTrustStoreType = trustStoreType;
        // Propaga al config (trustStoreType)
        if (client != null && client.getConfig() != null) {
            client.getConfig().setTrustStoreType(trustStoreType);
        }
    }
    
    public void SetJSSETrustStoreType(String trustStoreType) { setJSSETrustStoreType(trustStoreType); }
    
    public String getJSSETrustStoreType() { return jsseTrustStoreType; }
    
    public String GetJSSETrustStoreType() { return jsseTrustStoreType; }
    
    public void setJSSETrustStorePassword(String password) { 
        this.jsseTrustStorePassword = password; 
        // Propaga al config (trustStorePassword)
        if (client != null && client.getConfig() != null) {
            client.getConfig().setTrustStorePassword(password);
        }
    }
    
    public void SetJSSETrustStorePassword(String password) { setJSSETrustStorePassword(password); }
    
    public String getJSSETrustStorePassword() { return jsseTrustStorePassword; }
    
    public String GetJSSETrustStorePassword() { return jsseTrustStorePassword; }
    
    // Sessione SSL: quella della sessione se presente, altrimenti una nuova legata a questa connessione
    public HODSSLECLSessionImpl getSSLSessionImpl() {
        // Without a session, each call returns a new instance, so two calls never give the same
        // object.
        return session != null ? session.getSSLSessionImpl() : new HODSSLECLSessionImpl(this);
    }
    
    public HODSSLECLSessionImpl GetSSLSessionImpl() { return getSSLSessionImpl(); }
    
    // Metodi Proxy
    public void setProxy(String proxyServerName) { this.proxyServerName = proxyServerName; }
    
    public void SetProxy(String proxyServerName) { setProxy(proxyServerName); }
    
    public String getProxy() { return proxyServerName; }
    
    public String GetProxy() { return proxyServerName; }
    
    public void setProxyType(String proxyType) { this.proxyType = proxyType; }
    
    public void SetProxyType(String proxyType) { setProxyType(proxyType); }
    
    public String getProxyType() { return proxyType; }
    
    public String GetProxyType() { return proxyType; }
    
    public void setProxyServerName(String proxyServerName) { this.proxyServerName = proxyServerName; }
    
    public void SetProxyServerName(String proxyServerName) { setProxyServerName(proxyServerName); }
    
    public String getProxyServerName() { return proxyServerName; }
    
    public String GetProxyServerName() { return proxyServerName; }
    
    public void setProxyServerPort(String proxyServerPort) { this.proxyServerPort = proxyServerPort; }
    
    public void SetProxyServerPort(String proxyServerPort) { setProxyServerPort(proxyServerPort); }
    
    public String getProxyServerPort() { return proxyServerPort; }
    
    public String GetProxyServerPort() { return proxyServerPort; }
    
    public void setProxyUserID(String proxyUserId) { this.proxyUserId = proxyUserId; }
    
    public void SetProxyUserID(String proxyUserId) { setProxyUserID(proxyUserId); }
    
    public String getProxyUserID() { return proxyUserId; }
    
    public String GetProxyUserID() { return proxyUserId; }
    
    public void setProxyUserPassword(String password) { this.proxyUserPassword = password; }
    
    public void SetProxyUserPassword(String password) { setProxyUserPassword(password); }
    
    public String getProxyUserPassword() { return proxyUserPassword; }
    
    public String GetProxyUserPassword() { return proxyUserPassword; }
    
    public void setProxyAuthenMethod(String proxyAuthenMethod) { this.proxyAuthenMethod = proxyAuthenMethod; }
    
    public void SetProxyAuthenMethod(String proxyAuthenMethod) { setProxyAuthenMethod(proxyAuthenMethod); }
    
    public String getProxyAuthenMethod() { return proxyAuthenMethod; }
    
    public String GetProxyAuthenMethod() { return proxyAuthenMethod; }
    
    public void setProxySecurityProtocol(String proxySecurityProtocol) { this.proxySecurityProtocol = proxySecurityProtocol; }
    
    public void SetProxySecurityProtocol(String proxySecurityProtocol) { setProxySecurityProtocol(proxySecurityProtocol); }
    
    public String getProxySecurityProtocol() { return proxySecurityProtocol; }
    
    public String GetProxySecurityProtocol() { return proxySecurityProtocol; }
    
    // Proprietà
    public void setProperties(java.util.Properties props) {
        if (props != null) {
            // New keys are merged into the existing ones, which are never cleared. Host, port and
            // the other fields parsed by the constructor are not read again, so later values here
            // do not change them.
            this.properties.putAll(props);
            // Converte "true"/"false" in "1"/"0"
            convertData(this.properties);
        }
    }
    
    public void SetProperties(java.util.Properties props) { setProperties(props); }
    
    public java.util.Properties getProperties() {
        // The live object is returned, not a copy. Changes made by the caller skip convertData; an
        // "autoSysUnlock" entry, for example, still affects isAutoSysUnlock when there is no
        // client config.
        return properties;
    }
    
    public java.util.Properties GetProperties() { return getProperties(); }
    
    @Override
    public String toString() {
        // Every getter here may query the client, so the text shows the live state, not only the
        // local fields.
        return String.format("ECLConnection[host=%s, port=%d, state=%s, lu=%s, ssl=%b]",
            GetHost(), GetPort(), GetState(), GetLUName(), IsSSL());
    }
}
