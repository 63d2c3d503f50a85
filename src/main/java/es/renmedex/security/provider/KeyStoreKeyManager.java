/*
 * Gives JSSE one fixed client key and chain from a KeyStore. The alias fixed at construction is
 * returned for every client request, whatever the key types or issuers, and the chain and private
 * key are read from the store on each call. All server-side and alias-listing methods return null.
 * OmelSecuritySoftware builds it with the alias found by its UID search.
 */
package es.renmedex.security.provider;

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

    public KeyStoreKeyManager(KeyStore keyStore, String alias, char[] password) {
        this.keyStore = keyStore;
        this.alias = alias;
        this.password = password;
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        // The alias is returned even when it is empty or its key type differs from what the server
        // asks for; JSSE then looks up the chain and key under it.
        return this.alias;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        try {
            Certificate[] certsChain = keyStore.getCertificateChain(alias);
            // Null when the alias has no key entry, as with the empty alias left when no
            // certificate matched.
            if (certsChain == null) return null;

            X509Certificate[] x509CertificateChain = new X509Certificate[certsChain.length];
            for (int i = 0; i < certsChain.length; i++) {
                x509CertificateChain[i] = (X509Certificate) certsChain[i];
            }

            return x509CertificateChain;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        try {
            // The password may be null. A missing alias yields null, while a wrong password or a
            // failed cast is rethrown unchecked.
            return (PrivateKey) keyStore.getKey(alias, this.password);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

}
