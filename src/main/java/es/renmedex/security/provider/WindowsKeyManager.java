/*
 * Finds a client certificate in the current user's Windows-MY store through SunMSCAPI. It takes
 * the first valid certificate whose subject UID equals
 * OmelSecurity.getCertificateManager().getCertificateName(). Whichever of chooseClientAlias or
 * getPrivateKey searches first caches the result in alias, so a completed search is not repeated.
 * The certificate chain comes from OmelSecurity's certificate manager rather than from the store,
 * and getPrivateKey reopens the store on every call to read the key.
 */
package es.renmedex.security.provider;

import es.renmedex.security.OmelSecurity;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.X509ExtendedKeyManager;

public final class WindowsKeyManager extends X509ExtendedKeyManager {

    /**
     * Null means not yet searched, or that the store could not be opened. Otherwise it holds the
     * matching alias, or "" when nothing matched, and an empty string is not searched again.
     */
    private String alias;

    /**
     * Administrador de llaves de windows
     */
    public WindowsKeyManager(final KeyStore ks, final char[] password) {
        // Both arguments are discarded; the store is always loaded from Windows-MY when needed.
        super();
    }

    /**
     * Elige el alias del usuario, por defecto es autenticacion
     */
     public final String chooseClientAlias(String[] keyTypes,
             Principal[] principal, Socket socket) {
         if (alias==null) {
           //Buscamos el alias del certificado para la firma digital
            try {
                // On a JVM without the SunMSCAPI provider, getInstance throws, the outer catch
                // prints it, and alias stays null.
                KeyStore ksw = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
                ksw.load(null, null);
                String aliasDigital = "";
                final Enumeration e = ksw.aliases();
                Certificate[] certsw;
                int inicio;
                int fin;
                String uid;

                while (e.hasMoreElements()) {
                    final String actual = (String) e.nextElement();
                    certsw = ksw.getCertificateChain(actual);
                    final X509Certificate cert = (X509Certificate) certsw[0];

                    try {
                        // Follows the same UID rule as OmelSecuritySoftware: "UID=12345678Z +
                        // SERIALNUMBER=1" reduces to "12345678Z", and expired certificates and
                        // subjects without a UID are passed over.
                        cert.checkValidity();
                        final String nombre = cert.getSubjectX500Principal().toString().toUpperCase();
                        if ((inicio = nombre.indexOf("UID=")) == -1) {continue;}
                        if ((fin = nombre.indexOf(",", inicio)) == -1) {fin = nombre.length();}
                        uid = nombre.substring(inicio + 4, fin);
                        if (uid.contains("+")) {
                            uid = uid.substring(0, uid.indexOf("+")).trim();
                            System.out.println("->" + uid + "<-");
                        }
                        // Compared with the name held by OmelSecurity's manager. A null name
                        // matches nothing, because equalsIgnoreCase(null) is false.
                        if (uid.equalsIgnoreCase(OmelSecurity.getCertificateManager().getCertificateName())) {
                            aliasDigital = actual;
                            break;
                        }
                    } catch (CertificateExpiredException ex) {
                        System.err.println("   Certificado expirado : " + cert.getSubjectX500Principal().toString().toUpperCase());
                    } catch (Exception ex) {
                        System.err.println("   Certificado : " + cert.getSubjectX500Principal().toString().toUpperCase() + " Exception: " + ex.getMessage());
                    }
                }
                // Stored even when empty, so a search that found nothing is not repeated.
                alias = aliasDigital;
            } catch (Exception e) {
                System.err.println("Error : " + e.getMessage());
            }
        }

        // Returns null if the store could not be read and "" if nothing matched; keyTypes,
        // principal and socket are never consulted.
        return alias;
    }

    /**
     * Alias que sirve para implementacion servidor.
     */
    public final String chooseServerAlias(final String key, final Principal[] principal,
        final Socket sock) {
      return null;
    }

    /**
     * Obtenemos el certificado digital.
     */
    public final X509Certificate[] getCertificateChain(final String alias) {
      // Ignores both the alias argument and the Windows store; the chain is whatever
      // OmelSecurity's certificate manager returns.
      return OmelSecurity.getCertificateManager().getCertChain();
    }

    /**
     * Este metodo no se utiliza.
     */
    public final String[] getClientAliases(String keyType, Principal[] issuers) {
      return null;
    }

    /**
     * Este metodo no se utiliza.
     */
    public final String[] getServerAliases(String keyType, Principal[] issuers) {
      return null;
    }

    public final PrivateKey getPrivateKey(String alias) {
        // Runs the same search as chooseClientAlias, and both fill the shared field.
        if (this.alias==null) {
           //Buscamos el alias del certificado para la firma
            try {
                KeyStore ksw = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
                ksw.load(null, null);
                String aliasDigital = "";
                final Enumeration e = ksw.aliases();
                Certificate[] certsw;
                int inicio;
                int fin;
                String uid;

                while (e.hasMoreElements()) {
                    final String actual = (String) e.nextElement();
                    certsw = ksw.getCertificateChain(actual);
                    final X509Certificate cert = (X509Certificate) certsw[0];

                    try {
                        cert.checkValidity();
                        final String nombre = cert.getSubjectX500Principal().toString().toUpperCase();
                        if ((inicio = nombre.indexOf("UID=")) == -1) {
                            continue;
                        }
                        if ((fin = nombre.indexOf(",", inicio)) == -1) {
                            fin = nombre.length();
                        }
                        uid = nombre.substring(inicio + 4, fin);
                        if(uid.contains("+")) {
                            uid=uid.substring(0, uid.indexOf("+")).trim();
                            System.out.println("->" + uid + "<-");
                        }
                        if (uid.equalsIgnoreCase(OmelSecurity.getCertificateManager().getCertificateName())) {
                            aliasDigital = actual;
                            break;
                        }
                    } catch (CertificateExpiredException ex) {
                        System.err.println("   Certificado expirado : " + cert.getSubjectX500Principal().toString().toUpperCase());
                    } catch (Exception ex) {
                        System.err.println("   Certificado : " + cert.getSubjectX500Principal().toString().toUpperCase() + " Exception: " + ex.getMessage());
                    }
                }
                this.alias = aliasDigital;
            } catch (Exception e) {
              e.printStackTrace();
            }
        }
        try {
            KeyStore ksw = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            ksw.load(null, null);
            // The alias argument is ignored in favour of the cached this.alias, and the key is
            // read with a null password. An empty alias gives null here, not the fallback below.
            return (PrivateKey)ksw.getKey(this.alias, null);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including one from opening the store, gives a TokenRsaPrivateKey
            // instead of propagating.
            return new TokenRsaPrivateKey();
        }
    }
}
