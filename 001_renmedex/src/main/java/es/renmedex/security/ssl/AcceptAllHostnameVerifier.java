package es.renmedex.security.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Implementación de la <code>HostnameVerifier</code>(JSSE) que siempre
 * aceptará todos los hosts.
 * 
 */

public final class AcceptAllHostnameVerifier implements HostnameVerifier {
    /**
     * Acepta todos los hosts
     * 
     * @param hostname
     *            Nombre del host
     * @param session
     *            Sesion SSL con el host
     * 
     * @return <code>true</code> (siempre, se aceptarán todos los hosts)
     * 
     * @see HostnameVerifier#verify(String, SSLSession)
     */
    public final boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
