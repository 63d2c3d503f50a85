package es.renmedex.security.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * Implementación de la SPI <code>TrustManagerFactory</code> de proveedor java que 
 * proporciona el <code>TrustManager</code> {@link OmelTrustManager}
 */
public final class OmelTrustManagerFactory extends TrustManagerFactorySpi {

	private X509TrustManager trustManager;
	
	/**
	 * Constructor de <code>OmelTrustManagerFactory</code>
	 */
	public OmelTrustManagerFactory() {
	}

	/**
	 * Inicia la instancia de <code>OmelTrustManager</code>
	 * 
	 * @param keyStore Almacén de clave
	 *
	 * @throws KeyStoreException
	 *
	 * @see OmelTrustManager
	 */
	protected final void engineInit(KeyStore keyStore) throws KeyStoreException {
		// The supplied store is ignored. Passing null makes every manager use the platform's
		// default trust store, and each init replaces the previous manager.
		trustManager = new OmelTrustManager(null);
	}

	/**
	 * Devuelve el TrustManager.
	 *
	 * La array devuelta contendrá un elemento.
	 *
	 * @return un TrustManagerArray.
	 *
	 * @see TrustManager
	 */
	protected final TrustManager[] engineGetTrustManagers() {
		// Before any engineInit the array holds one null element.
		return new TrustManager[] { trustManager };
	}

	/**
	 * No realiza ninguna acción.
	 *
	 * @param managerFactoryParameters Factoría de parametros para el Trust
	 * Manager
	 */
	protected final void engineInit(ManagerFactoryParameters managerFactoryParameters) {
	}

}
