package haus.nightmare.lib3270j.tls;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Decides whether to trust a server certificate chain that the default trust check refused, for
 * example a self-signed or private-CA certificate the user accepts.
 */
@FunctionalInterface
public interface TlsCertificateVerifier {

    /**
     * @param chain the server's certificate chain
     * @param authType the key exchange algorithm
     * @param defaultException why the default trust check refused the chain
     * @return true to trust the chain for this connection
     */
    boolean verify(X509Certificate[] chain, String authType, CertificateException defaultException);
}
