package es.renmedex.security.managers;

import java.security.KeyStore;

/**
 * Gestor de un certificado del almacén personal de Windows ("Windows-MY"), que no
 * necesita PIN.
 */
public class WindowsSoftwareCertificateManager extends ParametrizedSoftwareCertificateManager {

	/**
	 * @param name UID del certificado en el almacén
	 */
	public WindowsSoftwareCertificateManager(String name) throws Exception {
		super(loadWindowsStore(), name);
	}

	private static KeyStore loadWindowsStore() throws Exception {
		// Needs the SunMSCAPI provider, found on Windows JDKs. load(null, null) opens the store
		// without a password.
		KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
		ks.load(null, null);
		return ks;
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}
}
