/*
 * Stand-in for the Windows personal certificate store (provider "SunMSCAPI" of Windows
 * JREs): serves the key store "Windows-MY" from a PKCS#12 file, see WindowsMyKeyStore.
 * stubs/java.security registers it.
 */
package mscapi;

import java.security.Provider;

public final class WindowsStoreProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public WindowsStoreProvider() {
		super("SunMSCAPI", "1.0", "Almacen Windows-MY sobre un fichero PKCS#12");
		put("KeyStore.Windows-MY", WindowsMyKeyStore.class.getName());
	}
}
