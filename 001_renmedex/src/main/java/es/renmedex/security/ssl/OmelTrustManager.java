package es.renmedex.security.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Implementación de la SPI <code>TrustManager</code> (JSSE) que implementa
 * {@link X509TrustManager}
 */
final class OmelTrustManager implements X509TrustManager {

	/**
	 * Constructor de <code>OmelTrustManager</code>
	 * 
	 * @param certificado
	 *            Almacén de claves (no se utiliza)
	 * 
	 * @exception KeyStoreException
	 */
	public OmelTrustManager(KeyStore certificado) throws KeyStoreException {
	}

	/**
	 * Devuelve los certificados considerados como válidos
	 * 
	 * Siempre devuelve <code>null</code>
	 * 
	 * @return Nulo
	 * 
	 * @see TrustManager
	 * @see X509TrustManager#getAcceptedIssuers()
	 */
	public final X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	/**
	 * Comprueba si el certificado del cliente está firmado por un proveedor
	 * confiable
	 * 
	 * Siempre dará como válido el certificado
	 * 
	 * @param chain
	 *            Cadena de certificados a validar
	 * @param authType
	 *            Algoritmo de autenticación
	 * 
	 * @exception CertificateException
	 * 
	 * @see TrustManager
	 * @see X509TrustManager#checkClientTrusted(X509Certificate[], String)
	 */
	public final void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {

	}

	/**
	 * Comprueba si el certificado del servidor está firmado por un
	 * proveedor confiable
	 * 
	 * Siempre dará como válido el certificado
	 * 
	 * @param chain
	 *            Cadena de certificados a validar
	 * @param authType
	 *            Algoritmo de autenticación
	 * 
	 * @exception CertificateException
	 * 
	 * @see TrustManager
	 * @see X509TrustManager#checkServerTrusted(X509Certificate[], String)
	 */

	public final void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {

	}

}
