package es.renmedex.security.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Implementación de la <code>HostnameVerifier</code>(JSSE) que no aceptará
 * ningún host que no haya pasado la comprobación estándar.
 * 
 */

public final class AcceptAllHostnameVerifier implements HostnameVerifier {
    /**
     * No acepta ningún host más: HttpsURLConnection ya ha comparado el host con
     * el certificado del servidor y solo consulta este verificador cuando esa
     * comprobación falla
     * 
     * @param hostname
     *            Nombre del host
     * @param session
     *            Sesion SSL con el host
     * 
     * @return <code>false</code> (siempre, no se acepta el host)
     * 
     * @see HostnameVerifier#verify(String, SSLSession)
     */
    public final boolean verify(String hostname, SSLSession session) {
        // Neither argument is read, so every host that reaches this verifier is refused, whatever
        // the session holds.
        return false;
    }
}
