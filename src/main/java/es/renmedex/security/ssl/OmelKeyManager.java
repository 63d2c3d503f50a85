package es.renmedex.security.ssl;

import es.renmedex.security.OmelSecurity;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Implementación de la SPI <code>KeyManager</code> (JSSE) que implementa
 * {@link X509KeyManager} para la criptografía asimétrica
 * 
 */

public final class OmelKeyManager implements X509KeyManager {

    /**
     * Constructor de <code>OmelKeyManager</code>
     */
    public OmelKeyManager(KeyStore ks, char[] password)
            throws KeyStoreException {
    }

    /**
     * Devuelve el nombre del certificado del gestor de certificados
     * 
     * @param keyType
     *            Tipo de la clave (Clave pública, clave privada, etc.)
     * @param issuers
     *            Lista de los nombres principales del emisor
     * @param socket
     *            El socket
     * 
     * @return Alias de la clave-certificado utilizado (P.ej. nombre del
     *         certificado)
     * 
     * @see KeyManager
     */
    public final String chooseClientAlias(String[] keyType, Principal[] issuers,
            Socket socket) {
        // Key type, issuers and socket are ignored. The client identity is whatever certificate
        // name the certificate manager holds at handshake time, so switching its certificate
        // switches the identity presented.
        return OmelSecurity.getCertificateManager().getCertificateName();
    }

    /**
     * Devuelve el alias de la primera clave que coincida con el requerimiento
     * del <code>keyType</code>
     * 
     * Siempre devuelve <code>null</code>
     * 
     * @param keyType
     *            Tipo de la clave (Clave pública, clave privada, etc.)
     * @param issuers
     *            Lista de los nombres principales del emisor
     * @param socket
     *            El socket
     * 
     * @return Nulo
     * 
     * @see KeyManager#chooseServerAlias(String, Principal[], Socket)
     */
    public final String chooseServerAlias(String keyType, Principal[] issuers,
            Socket socket) {
        // With no server alias, this manager can only serve the client side of a handshake.
        return null;
    }

    /**
     * Devuelve la cadena de certificados del gestor de certificados
     * 
     * @param alias
     *            Alias de la clave del certificado (P.ej. nombre del
     *            certificado)
     * 
     * @return Cadena de certificados X.509
     * 
     * @see KeyManager#getCertificateChain(String)
     */
    public final X509Certificate[] getCertificateChain(String alias) {
        // The alias argument is never consulted. The chain comes from the certificate manager
        // whichever alias JSSE passes in.
        return OmelSecurity.getCertificateManager().getCertChain();
    }

    /**
     * Devuelve los alias de todo las claves-certificadas que coincidan con las
     * características del <code>keyType</code> proporcionado
     * 
     * Siempre devuelve <code>null</code>
     * 
     * @param keyType
     *            Tipo de la clave (Clave pública, clave privada, etc.)
     * @param issuers
     *            Lista de los nombres principales del emisor
     * 
     * @return Nulo
     * 
     * @see KeyManager#getClientAliases(String, Principal[])
     */
    public final String[] getClientAliases(String keyType, Principal[] issuers) {
        return null;
    }

    /**
     * Devuelve los alias de todo las claves-certificadas que coincidan con las
     * características del <code>keyType</code> proporcionado
     * 
     * Siempre devuelve <code>null</code>
     * 
     * @param keyType
     *            Tipo de la clave (Clave pública, clave privada, etc.)
     * @param issuers
     *            Lista de los nombres principales del emisor
     * 
     * @return Nulo
     * 
     * @see KeyManager#getServerAliases(String, Principal[])
     */
    public final String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

    /**
     * Devuelve una clave privada sin datos; la firma la realiza el gestor de
     * certificados
     * 
     * @param alias
     *            Alias de la clave (no se utiliza)
     * 
     * @return PrivateKey que representa una clave privada (OmelPrivateKey)
     * 
     * @see KeyManager#getPrivateKey(String)
     * @see OmelPrivateKey
     */
    public final PrivateKey getPrivateKey(String alias) {
        // A new instance is created on every call and holds no key material. Anything that reads
        // its modulus, exponent or encoding gets null.
        return new OmelPrivateKey();
    }
}
