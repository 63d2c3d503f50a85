package es.renmedex.security;

import es.renmedex.security.interfaces.CertificateManager;
import es.renmedex.security.managers.VoidCertificateManager;
import es.renmedex.security.provider.AcceptAllHostnameVerifier;
import es.renmedex.security.provider.DelegatingSSLSocketFactory;
import es.renmedex.security.provider.OmelProvider;
import es.renmedex.security.messages.Messages;

import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

public final class OmelSecurity {

    private static final Logger log = Logger.getLogger(OmelSecurity.class);

    /**
     * The static block installs this verifier as the HttpsURLConnection default when the class
     * loads.
     */
    private static HostnameVerifier hostnameVerifier = new AcceptAllHostnameVerifier();

    private static CertificateManager certificateManager  = new VoidCertificateManager();

    // Inicializacion de todas las conexiones SSL
    static {
        // Inicializamos todas las conex. SSL con los valores por defecto
        log.debug("Inicializando manejadores de conexion SSL");
        // This runs once, at class load. A failure is only logged, and the JVM's SSL defaults stay
        // in place.
        try {
            // Insertamos el proveedor OMEL en la posicion 2
            Security.insertProviderAt(new OmelProvider(), 2);
            // Inicializamos los KeyManager y TrustManager
            final KeyManagerFactory kmf = KeyManagerFactory.getInstance("SUNX509");
            kmf.init(null, null);
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance("SUNX509");
            // A null KeyStore makes the trust manager use the JVM's default trust store.
            tmf.init((KeyStore)null);
            // Seleccionamos el protocolo SSL con soporte para cipher suite del servidor
            final SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            final SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();
            // Both defaults receive the same factory. Only connections created after this point
            // use it.
            DelegatingSSLSocketFactory.setDefaultSSLSocketFactory(sslSocketFactory);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
            System.setProperty("sun.security.ssl.allowUnsafeRenegotiation","false");
            log.debug("Fin manejadores de conexion SSL");
        } catch (final Exception e) {
            log.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
        }

    }


    private OmelSecurity() {
    	super();
    }

    /**
     * Fija el verificador de host
     * @param hostnameVerifier Verificador de host
     */
    public static void setHostnameVerifier(final HostnameVerifier hostnameVerifier) {
        // This only stores the value. The HttpsURLConnection default changes only when initSsl
        // runs. resetSsl overwrites the stored verifier before installing it.
        OmelSecurity.hostnameVerifier = hostnameVerifier;
    }

    /**
     * Obtiene el verificador de host actual
     * @return Verificador de host
     */
    public static HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    /**
     * Fija el manejador de certificados que usa esta librería
     * @param certificateManager Manejador a fijar
     */
    public static void setCertificateManager(final CertificateManager certificateManager) {
        // The SSL setup in this class does not read this manager.
        OmelSecurity.certificateManager = certificateManager;
    }

    /**
     * Obtiene el manejador de certificados actual
     * @return Manejador de certificados
     */
    public static CertificateManager getCertificateManager() {
        return certificateManager;
    }

    private static void resetSsl() {
        // Any verifier or manager set earlier is dropped before the defaults are rebuilt.
        hostnameVerifier = new AcceptAllHostnameVerifier();
        certificateManager = new VoidCertificateManager();
        // Inicializamos todas las conex. SSL con los valores por defecto
        log.debug("Inicializando manejadores de conexion SSL");
        try {
            // Insertamos el proveedor OMEL en la posicion 2
            Security.insertProviderAt(new OmelProvider(), 2);
            // Inicializamos los KeyManager y TrustManager
            final KeyManagerFactory kmf = KeyManagerFactory.getInstance("SUNX509");
            kmf.init(null, null);
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance("SUNX509");
            tmf.init((KeyStore)null);
            // Seleccionamos el protocolo SSL con soporte para cipher suite del servidor
            final SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            final SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();
            DelegatingSSLSocketFactory.setDefaultSSLSocketFactory(sslSocketFactory);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
            System.setProperty("sun.security.ssl.allowUnsafeRenegotiation","false");
            log.debug("Fin manejadores de conexion SSL");
        } catch (final Exception e) {
            log.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
            return;
        }
    }

    private static void initSsl() {
        log.debug("Inicializando manejadores de conexion SSL");
        try {
            // Insertamos el proveedor OMEL en la posicion 2
            Security.insertProviderAt(new OmelProvider(), 2);
            // Inicializamos los KeyManager y TrustManager
            final KeyManagerFactory kmf = KeyManagerFactory.getInstance("SUNX509");
            kmf.init(null, null);
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance("SUNX509");
            tmf.init((KeyStore)null);
            // Seleccionamos el protocolo SSL con soporte para cipher suite del servidor
            final SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            final SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();
            DelegatingSSLSocketFactory.setDefaultSSLSocketFactory(sslSocketFactory);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
            System.setProperty("sun.security.ssl.allowUnsafeRenegotiation","false");
            log.debug("Fin manejadores de conexion SSL");
        } catch (final Exception e) {
            log.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
            return;
        }
    }
}
