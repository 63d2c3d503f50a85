package es.renmedex.security.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

/**
 * Implementación de la SPI <code>KeyManagerFactory</code> de proveedor java que
 * proporciona el <code>KeyManager</code> {@link OmelKeyManager}
 */

public final class OmelKeyManagerFactory extends KeyManagerFactorySpi {

    /** KeyManager proporcionado por la factoría */
    private X509KeyManager keyManager;

    /**
     * Constructor de <code>OmelKeyManagerFactory</code>
     */
    public OmelKeyManagerFactory() {
    }

    /**
     * Inicia la instancia del Key Manager
     * 
     * @param keyStore
     *            Almacén de clave
     * @param pass
     *            Una contraseña
     * 
     * @throws KeyStoreException
     * 
     * @see OmelKeyManager
     */
    protected final void engineInit(KeyStore keyStore, char[] pass)
            throws KeyStoreException {
        // The key store and password are ignored. Each init replaces the previous manager with a
        // new OmelKeyManager built from two nulls, so what it offers never depends on the caller's
        // store.
        keyManager = new OmelKeyManager(null, null);
    }

    /**
     * Devuelve el KeyManager.
     * 
     * La array devuelta contendrá un elemento.
     * 
     * @return El KeyManager.
     * 
     * @see KeyManager
     */
    protected final KeyManager[] engineGetKeyManagers() {
        // Before any engineInit this array holds one null element rather than being empty.
        return new KeyManager[] { keyManager };
    }

    /**
     * No realiza ninguna acción.
     * 
     * @param managerFactoryParameters
     *            Factoría de parametros para el Key Manager
     */
    protected final void engineInit(ManagerFactoryParameters managerFactoryParameters) {
    }
}
