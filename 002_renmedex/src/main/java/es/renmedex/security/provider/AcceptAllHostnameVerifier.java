package es.renmedex.security.provider;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class AcceptAllHostnameVerifier implements HostnameVerifier {

    /**
     * Verificador de host que acepta todos los nombres de host
     */
    public final boolean verify(final String hostname, final SSLSession sslSession) {
        return true;
    }
}
