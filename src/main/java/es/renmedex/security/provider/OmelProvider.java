package es.renmedex.security.provider;

import java.security.Provider;
import java.security.Security;

public final class OmelProvider extends Provider {

    /**
     * Registra el proveedor de seguridad omel.
     */
    public OmelProvider() {
        super("OMEL", 1.1, "Provider OMEL");
        try {
            // Solo se fija la factoria de sockets si existe la clase
            Class.forName("java.lang.instrument.ClassDefinition");
            // This sets the JVM-wide SSL socket factory only if the instrument class loads. Any
            // exception leaves the default untouched.
            Security.setProperty("ssl.SocketFactory.provider",
                DelegatingSSLSocketFactory.class.getName());
        } catch (final Exception e) {}

        put("Cipher.RSA/ECB/PKCS1Padding", RsaTokenCipherSpi.class.getName());
        put("TrustManagerFactory.SUNX509", PermissiveTrustManagerFactorySpi.class.getName());
        put("KeyManagerFactory.SUNX509", OmelKeyManagerFactory.class.getName());
    }
}
