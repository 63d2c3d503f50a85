package es.renmedex.security.provider;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class AcceptAllHostnameVerifier implements HostnameVerifier {

    /**
     * Verificador de host que no acepta ningún nombre de host más: HttpsURLConnection
     * ya ha comparado el host con el certificado del servidor y solo lo consulta
     * cuando esa comprobación falla
     */
    public final boolean verify(final String hostname, final SSLSession sslSession) {
        // Returning false fails the connection whenever the default hostname check has already
        // failed.
        return false;
    }
}
