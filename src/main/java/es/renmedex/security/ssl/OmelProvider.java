package es.renmedex.security.ssl;

import java.security.Provider;
import java.security.Security;

/**
 * Implementación del proveedor (<i>Security Provider</i>) que añade las
 * implementaciones (JSSE) de Omel al <i>framework</i> de seguridad de
 * Java
 */

public final class OmelProvider extends Provider {

	private static final long serialVersionUID = -8522068451106127315L;

	/**
	 * Constructor de <code>OmelProvider</code>
	 */
	public OmelProvider() {
		// "OMEL" and 1.1 are the name and version that Security.getProvider and getProviders
		// report for this provider.
		super("OMEL", 1.1, "Provider OMEL");

		try {
			// The socket factory property is set only if this class loads. If the lookup throws,
			// the property stays as it was and only a message is printed.
			Class.forName("java.lang.instrument.ClassDefinition");
			Security.setProperty("ssl.SocketFactory.provider", OmelSocketFactory.class.getName());
		} catch (Exception ex) {
			System.out.println("Error OmelProviderSoftware() : "
					+ ex.getMessage());
		}
		// Both factories are registered under the SUNX509 name, so lookups of that name that
		// resolve to this provider get the Omel classes.
		put("TrustManagerFactory.SUNX509", OmelTrustManagerFactory.class
				.getName());
		put("KeyManagerFactory.SUNX509", OmelKeyManagerFactory.class.getName());
	}

}
