/*
 * JCA provider named "OMEL" that points the ssl.SocketFactory.provider security property at
 * DelegatingSSLSocketFactory when java.lang.instrument.ClassDefinition loads. It also maps
 * TrustManagerFactory.SUNX509 and KeyManagerFactory.SUNX509 to this package's SPIs.
 */
package es.renmedex.security.provider;

import java.security.Provider;
import java.security.Security;

public final class OmelSoftwareProvider extends Provider {

    private static final long serialVersionUID = -8522068451106127315L;

    /**
     * Registra el proveedor omel.
     */
    public OmelSoftwareProvider() {
        super("OMEL", 1.1, "Provider OMEL");

        try {
            // Solo se fija la factoria de sockets si existe la clase
            Class.forName("java.lang.instrument.ClassDefinition");
            Security.setProperty("ssl.SocketFactory.provider",
                    DelegatingSSLSocketFactory.class.getName());
        } catch (Exception e) {
            // A missing class or a failure setting the property is printed, and construction goes
            // on to register the mappings.
            System.out.println("Error OmelProviderSoftware() : " + e.getMessage());
        }
        put("TrustManagerFactory.SUNX509", PermissiveTrustManagerFactorySpi.class.getName());
        put("KeyManagerFactory.SUNX509", OmelKeyManagerFactory.class.getName());
    }
}
