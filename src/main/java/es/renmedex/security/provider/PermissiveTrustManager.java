package es.renmedex.security.provider;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Administrador de confianza de certificados X.509 para autenticar conexiones
 * seguras. Valida los certificados con el administrador de la plataforma.
 * 
 * @see X509TrustManager
 */
final class PermissiveTrustManager implements X509TrustManager {

	/** Administrador de confianza de la plataforma */
	private final X509TrustManager delegate;

	/**
	 * @param keyStore almacén de certificados de confianza (null para el
	 *            almacén por defecto de la plataforma)
	 */
	public PermissiveTrustManager(final KeyStore keyStore) {
		delegate = platformTrustManager(keyStore);
	}

	/**
	 * Obtiene el administrador de confianza X.509 de la plataforma
	 * 
	 * @param keyStore almacén de certificados de confianza
	 * @return administrador de confianza X.509
	 */
	private static X509TrustManager platformTrustManager(
			final KeyStore keyStore) {
		try {
			// If the SunJSSE provider is not installed, the exception is a
			// GeneralSecurityException, so construction fails with IllegalStateException.
			TrustManagerFactory factory = TrustManagerFactory.getInstance(
					"PKIX", "SunJSSE");
			// A null key store makes the factory load the platform's default trust store.
			factory.init(keyStore);
			TrustManager[] managers = factory.getTrustManagers();
			// The first X509TrustManager is used and any other kinds are skipped.
			for (int i = 0; i < managers.length; i++) {
				if (managers[i] instanceof X509TrustManager) {
					return (X509TrustManager) managers[i];
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		// This is reached only when the factory returns no X509TrustManager.
		throw new IllegalStateException("X509TrustManager");
	}

	/**
	 * @return emisores aceptados
	 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
	 */
	public final X509Certificate[] getAcceptedIssuers() {
		return delegate.getAcceptedIssuers();
	}

	/**
	 * @param aCert array de certificados X509
	 * @param aAuthType tipo de autenticación
	 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[],
	 *      java.lang.String)
	 */
	public final void checkClientTrusted(final X509Certificate[] aCert,
			final String aAuthType) {
		try {
			delegate.checkClientTrusted(aCert, aAuthType);
		} catch (CertificateException e) {
			// The method declares no checked exception, so a rejected chain surfaces as an
			// unchecked SecurityException that keeps the original as its cause.
			throw new SecurityException(e.getMessage(), e);
		}
	}

	/**
	 * @param aCert array de certificados X509
	 * @param aAuthType tipo de autenticación
	 * 
	 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[],
	 *      java.lang.String)
	 */
	public final void checkServerTrusted(final X509Certificate[] aCert,
			final String aAuthType) {
		try {
			delegate.checkServerTrusted(aCert, aAuthType);
		} catch (CertificateException e) {
			// This follows the same rule as client checks: rejection is thrown as
			// SecurityException.
			throw new SecurityException(e.getMessage(), e);
		}
	}
}
