/*
 * Presents a single key-store entry to JSSE as the client key. The alias given at construction is
 * chosen for every client handshake, and its certificate chain and private key are read from the
 * key store when asked, using the stored password. Server-side and alias-listing queries return
 * null.
 */
package es.renmedex.security.ssl;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

public class KeyStoreKeyManager implements X509KeyManager {

    private KeyStore keyStore;
    private String alias;
    private char[] password;

    public KeyStoreKeyManager(KeyStore keyStore, String alias, char[] password) throws Exception {
        this.keyStore = keyStore;
        this.alias = alias;
        this.password = password;
    }

    /**
     * Key types, issuers and socket are ignored, so the same alias is offered to every server.
     */
    public String chooseClientAlias(String[] keyType, Principal[] issuer, Socket socket) {
        return alias;

    }

    public String chooseServerAlias(String keyType, Principal[] issuer, Socket socket) {
        return null;
    }

    /**
     * Looks up the alias passed in, not the stored field. A missing entry gives null, and any
     * failure, such as a certificate that is not X.509, is printed and also gives null.
     */
    public X509Certificate[] getCertificateChain(String alias) {
        try
        {
            Certificate[] certs = keyStore.getCertificateChain(alias);
            if (certs == null) return null;
            X509Certificate[] certificateChain = new X509Certificate[certs.length];
            for (int i = 0; i < certs.length; i++) 
            {
                certificateChain[i] = (X509Certificate) certs[i];
            }
            return certificateChain;
            
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
        
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return null;
    }

    /**
     * Any failure while reading the key, including a wrong password, is rethrown as an unchecked
     * RuntimeException.
     */
    public PrivateKey getPrivateKey(String alias) {
        try {
            return (PrivateKey) keyStore.getKey(alias, password);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }
}
