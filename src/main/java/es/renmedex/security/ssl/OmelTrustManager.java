package es.renmedex.security.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Implementación de la SPI <code>TrustManager</code> (JSSE) que implementa
 * {@link X509TrustManager}
 */
final class OmelTrustManager implements X509TrustManager {

	/** TrustManager de la plataforma que valida los certificados */
	private final X509TrustManager plataforma;

	/**
	 * Constructor de <code>OmelTrustManager</code>
	 * 
	 * @param certificado
	 *            Almacén de certificados de confianza (nulo para el de la
	 *            plataforma)
	 * 
	 * @exception KeyStoreException
	 */
	public OmelTrustManager(KeyStore certificado) throws KeyStoreException {
		try {
			// PKIX is requested from SunJSSE by name, so validation does not depend on which
			// provider ranks first.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
			// A null store makes the factory fall back to the platform's default trust store, as
			// the constructor's contract says.
			tmf.init(certificado);
			// SunJSSE's PKIX factory returns a single X509TrustManager, hence taking element 0 and
			// casting.
			plataforma = (X509TrustManager) tmf.getTrustManagers()[0];
		} catch (GeneralSecurityException e) {
			// Provider and algorithm lookup failures, and store errors from init, all leave as
			// KeyStoreException, the only checked type declared.
			throw new KeyStoreException(e);
		}
	}

	/**
	 * Devuelve los certificados considerados como válidos
	 * 
	 * @return Emisores aceptados por la plataforma
	 * 
	 * @see TrustManager
	 * @see X509TrustManager#getAcceptedIssuers()
	 */
	public final X509Certificate[] getAcceptedIssuers() {
		return plataforma.getAcceptedIssuers();
	}

	/**
	 * Comprueba si el certificado del cliente está firmado por un proveedor
	 * confiable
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
		// Checks pass through unchanged; a chain the platform rejects fails here with the same
		// CertificateException.
		plataforma.checkClientTrusted(chain, authType);
	}

	/**
	 * Comprueba si el certificado del servidor está firmado por un
	 * proveedor confiable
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
		plataforma.checkServerTrusted(chain, authType);
	}

}
