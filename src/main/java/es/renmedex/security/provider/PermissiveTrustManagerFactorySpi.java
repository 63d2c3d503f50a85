package es.renmedex.security.provider;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * Fábrica del administrador de confianza de certificados X.509 para autenticar
 * conexiones seguras.
 */
public final class PermissiveTrustManagerFactorySpi extends
		TrustManagerFactorySpi {

	/** Administrador de confianza X.509 */
	private X509TrustManager trustManager;
	
	/**
	 * Devuelve los administradores de confianza
	 * 
	 * @return un array de {@link TrustManager} con el administrador de
	 *         confianza
	 * @see javax.net.ssl.TrustManagerFactorySpi#engineGetTrustManagers()
	 */
	protected final TrustManager[] engineGetTrustManagers() {
		// Holds a null element until engineInit(KeyStore) has run. engineInit with parameters
		// leaves trustManager unset.
		return new TrustManager[] { trustManager };
	}

	/**
	 * @param params parámetros del administrador
	 * @see javax.net.ssl.TrustManagerFactorySpi#engineInit(javax.net.ssl.ManagerFactoryParameters)
	 */
	protected final void engineInit(final ManagerFactoryParameters params) {
	}

	/**
	 * @param keyStore almacén de claves (no se utiliza)
	 * @see javax.net.ssl.TrustManagerFactorySpi#engineInit(java.security.KeyStore)
	 */
	protected final void engineInit(final KeyStore keyStore) {
		// The keystore argument is ignored, and each call builds a new PermissiveTrustManager from
		// null.
		trustManager = new PermissiveTrustManager(null);
	}
}
