package haus.nightmare.lib3270j.security.ssl;

import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.ecl.ECLConnection;

import java.security.cert.Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * The TLS facts of an {@link ECLConnection}: the negotiated protocol, cipher suite and the
 * host's certificates. Each call reads the connection's current TLS session, so the answers
 * follow reconnects; without TLS (or without a client) they are null.
 */
public class HODSSLECLSessionImpl {

    private static final Logger log = Logger.getLogger(HODSSLECLSessionImpl.class.getName());

    /**
     * May be null; every getter then answers null.
     */
    private final ECLConnection connection;

    /**
     * Creates the view of a connection's TLS session.
     *
     * @param connection the connection
     */
    public HODSSLECLSessionImpl(ECLConnection connection) {
        this.connection = connection;
    }

    /**
     * Returns the current TLS session.
     *
     * @return the session, or null when the connection is not up over TLS
     */
    public SSLSession getSSLSession() {
        // Neither the connection's client nor its session is cached; either may be null or
        // replaced between calls.
        Telnet3270Client client = connection != null ? connection.getClient() : null;
        return client != null ? client.getSslSession() : null;
    }

    /**
     * Returns the negotiated protocol, e.g. {@code TLSv1.3}.
     *
     * @return the protocol, or null without TLS
     */
    public String getProtocol() {
        // Separate getters may see different sessions if the connection changes between the calls.
        SSLSession s = getSSLSession();
        return s != null ? s.getProtocol() : null;
    }

    /**
     * Returns the negotiated cipher suite.
     *
     * @return the cipher suite, or null without TLS
     */
    public String getCipherSuite() {
        SSLSession s = getSSLSession();
        return s != null ? s.getCipherSuite() : null;
    }

    /**
     * Returns the host's certificate chain, host certificate first.
     *
     * @return the chain, or null without TLS or when the host was not verified
     */
    public Certificate[] getPeerCertificates() {
        SSLSession s = getSSLSession();
        if (s == null) {
            return null;
        }
        try {
            // Throws when the host was not authenticated; that case is turned into a null answer.
            return s.getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            log.log(Level.FINE, "TLS peer not verified", e);
            return null;
        }
    }
}
