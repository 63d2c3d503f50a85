/*
 * Sets up process-wide TLS client authentication from a software certificate. A caller passes a
 * SoftwareCertificateManager to setCertificateManager, which supplies an AcceptAllHostnameVerifier
 * if none is set and then runs initSsl. initSsl registers OmelSoftwareProvider and loads a key
 * store from PKCS#12 bytes, a PKCS#12 file, a WindowsSoftwareCertificateManager or the Windows-MY
 * store. It picks a client alias by the UID in the certificate subject and builds a TLSv1.2
 * SSLContext whose socket factory becomes the default for DelegatingSSLSocketFactory and
 * HttpsURLConnection. initSsl reads both static fields, so setHostnameVerifier must come before
 * setCertificateManager to have any effect, and most setup failures end the JVM with status 1.
 */
package es.renmedex.security;

import es.renmedex.security.interfaces.SoftwareCertificateManager;
import es.renmedex.security.managers.WindowsSoftwareCertificateManager;
import es.renmedex.security.messages.Messages;
import es.renmedex.security.provider.AcceptAllHostnameVerifier;
import es.renmedex.security.provider.DelegatingSSLSocketFactory;
import es.renmedex.security.provider.KeyStoreKeyManager;
import es.renmedex.security.provider.OmelSoftwareProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

public final class OmelSecuritySoftware {

    private static final Logger log = Logger.getLogger(OmelSecuritySoftware.class);

    /**
     * Read only by initSsl when it sets the HttpsURLConnection default, and null until
     * setHostnameVerifier or setCertificateManager assigns it.
     */
    private static HostnameVerifier hostnameVerifier;

    /**
     * Supplies the key store path, the PKCS#12 bytes and password, and the certificate name to
     * match. initSsl uses it without a null check, so it must be set before initSsl runs.
     */
    private static SoftwareCertificateManager certificateManager;


    private OmelSecuritySoftware() {
        super();
    }

    /**
     * Fija el verificador de host
     * @param hostnameVerifier Verificador de host
     */
    public static void setHostnameVerifier(final HostnameVerifier hostnameVerifier) {
        // Only stores the verifier; the HttpsURLConnection default changes the next time initSsl
        // runs, which is on the next setCertificateManager call.
        OmelSecuritySoftware.hostnameVerifier = hostnameVerifier;
    }

    /**
     * Obtiene el verificador de host actual
     * @return Verificador de host
     */
    public static HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    /**
     * Fija el manejador de certificados software que usa esta librería
     * @param certificateManager Manejador a fijar
     */
    public static void setCertificateManager(final SoftwareCertificateManager certificateManager) {
        // The fallback applies only when no verifier was set, so one set earlier is kept.
        if (hostnameVerifier == null) {
            hostnameVerifier = new AcceptAllHostnameVerifier();
        }
        OmelSecuritySoftware.certificateManager = certificateManager;
        // Runs the whole SSL setup synchronously; on most failures initSsl calls System.exit, so
        // in that case this method never returns to the caller.
        initSsl();
    }

    /**
     * Obtiene el manejador de certificados software actual
     * @return Manejador de certificados
     */
    public static SoftwareCertificateManager getCertificateManager() {
        return certificateManager;
    }

    private static void reinitSsl() {
        initSsl();
    }

    private static void initSsl() {
        log.info("Inicializando manejadores de conexion SSL (Software)");

        // Sits outside the try, so an exception here reaches the caller instead of exiting.
        // insertProviderAt returns -1 and changes nothing when a provider named "OMEL" is already
        // installed, so repeated calls keep the first one.
        Security.insertProviderAt(new OmelSoftwareProvider(), 2);

        try {
            KeyStore ks;

            // Sources are tried in this order: a non-null path selects PKCS#12, then a
            // WindowsSoftwareCertificateManager supplies its own KeyStore, and otherwise the
            // current user's Windows-MY store is read through SunMSCAPI.
            if (certificateManager.getPath() != null) {
                ks = KeyStore.getInstance("PKCS12");
                File f;
                FileInputStream is;
                // When bytes are present the file is never opened and the path only selects this
                // branch; getPasswordP12 must be non-null here, or toCharArray throws and the
                // process exits.
                if (certificateManager.getBytesCertificate() != null) {
                    ks.load(new ByteArrayInputStream(certificateManager.getBytesCertificate()),
                        certificateManager.getPasswordP12().toCharArray());
                } else  {
                    // A missing path, or one that names a directory, stops the JVM with status 1.
                    if (!(f = new File(certificateManager.getPath())).exists() || !f.isFile()) {
                        log.error("No existe el fichero " + certificateManager.getPath());
                        System.exit(1);
                    }
                    is = new FileInputStream(certificateManager.getPath());
                    // The finally releases the file handle even when a wrong password makes load
                    // throw.
                    try {
                        ks.load(is, certificateManager.getPasswordP12().toCharArray());
                    } finally {
                        is.close();
                    }
                }

            } else if (certificateManager instanceof WindowsSoftwareCertificateManager){
                ks = ((WindowsSoftwareCertificateManager) certificateManager).getKeyStore();
            } else {
                log.info("  Buscando certificado en el keystore de Windows.");
                ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
                ks.load(null, null);
            }

            final TrustManagerFactory tmf = TrustManagerFactory.getInstance("SUNX509");
            // The trust managers come from the same key store that holds the client key, through
            // whichever SUNX509 TrustManagerFactory the provider list resolves.
            tmf.init(ks);

            // Stays empty when no certificate matches; the empty alias is rejected only on the
            // branch without a password below.
            String alias = "";
            final Enumeration e = ks.aliases();
            Certificate[] certs;
            int inicio;
            int fin;
            String uid;

            // Buscamos el alias del certificado en el almacen
            while (e.hasMoreElements()) {
                final String actual = (String)e.nextElement();
                log.debug(actual);
                certs = ks.getCertificateChain(actual);
                // Entries with no chain, such as plain trusted certificates, are skipped.
                if (certs == null) {continue;}
                final X509Certificate cert = (X509Certificate) certs[0];

                try {
                    // An expired or not-yet-valid certificate throws here, is logged and is
                    // skipped, and the loop goes on to the next alias.
                    cert.checkValidity();
                    // Un certificado sin UID no tiene nombre que buscar: vale el primero válido
                    if (certificateManager.getCertificateName() == null) {alias = actual; break;}
                    final String nombre = cert.getSubjectX500Principal().toString().toUpperCase();
                    // Example: the subject "CN=ANA, UID=12345678Z + SERIALNUMBER=1, O=X" gives uid
                    // "12345678Z + SERIALNUMBER=1" up to the next comma. Cutting at '+' and
                    // trimming then leaves "12345678Z", which is compared case-insensitively with
                    // getCertificateName. A subject with no "UID=" is passed over.
                    if ((inicio = nombre.indexOf("UID=")) == -1) {continue;}
                    if ((fin = nombre.indexOf(",", inicio)) == -1) {fin = nombre.length();}
                    uid = nombre.substring(inicio + 4, fin);
                    if(uid.contains("+")) {
                        uid=uid.substring(0, uid.indexOf("+")).trim();
                        log.debug("->" + uid + "<-");
                    }
                    if (uid.equalsIgnoreCase(certificateManager.getCertificateName())) {
                        alias = actual;
                        break;
                    }

                } catch (CertificateExpiredException ex) {
                    log.warn("   Certificado expirado : " + cert.getSubjectX500Principal().toString().toUpperCase(), ex);
                } catch (Exception ex) {
                    log.error("   Error con el certificado : " + cert.getSubjectX500Principal(), ex);
                }

            }

            KeyManager[] mgr;
            // With a password, the key manager is built even if alias is still empty; without one,
            // an empty alias raises the exception below and so ends the process.
            if(certificateManager.getPasswordP12()!=null) {
                mgr=new KeyManager[] {new KeyStoreKeyManager(ks, alias,
                    certificateManager.getPasswordP12().toCharArray())};
            } else {
                if (alias.equalsIgnoreCase("")) {
                    log.error("No se ha especificado el certificado software a utilizar.");
                    throw new Exception("Certificate for digital signature is invalid.");
                }

                mgr=new KeyManager[] {new KeyStoreKeyManager(ks, alias, null)};
            }
            // Seleccionamos el protocolo SSL con soporte para cipher suite del servidor
            final SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            ctx.init(mgr, tmf.getTrustManagers(), new SecureRandom());
            final SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();
            // The same factory is handed to both DelegatingSSLSocketFactory and
            // HttpsURLConnection, so both present this client key.
            DelegatingSSLSocketFactory.setDefaultSSLSocketFactory(sslSocketFactory);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
            System.setProperty("sun.security.ssl.allowUnsafeRenegotiation","false");
            log.info("Fin manejadores de conexion SSL (Software)");
        } catch (final Exception e) {
            log.error(Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
            // The process stops here; the return after it is never reached.
            System.exit(1);
            return;
        }
    }
}
