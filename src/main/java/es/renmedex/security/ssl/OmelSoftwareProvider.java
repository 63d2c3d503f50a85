package es.renmedex.security.ssl;

import java.security.Provider;
import java.security.Security;

/**
 * Implementación del proveedor (<i>Security Provider</i>) que añade las
 * implementaciones (JCE / JSSE) de Omel al <i>framework</i> de seguridad de
 * Java
 */

public final class OmelSoftwareProvider extends Provider {

    public OmelSoftwareProvider() {
        super("OMEL", 1.1, "Provider OMEL");
    
        try {
            // If this class cannot be loaded, the socket factory property stays unset and the
            // JVM-wide default SSL socket factory is left as it was.
            Class.forName("java.lang.instrument.ClassDefinition");
            Security.setProperty("ssl.SocketFactory.provider", OmelSocketFactory.class.getName());
        } catch (Exception ex) {
        }
        
        put("Cipher.RSA/ECB/PKCS1Padding", OmelRsaCipher.class.getName());
        
        put("TrustManagerFactory.SUNX509", OmelTrustManagerFactory.class.getName());
        put("KeyManagerFactory.SUNX509", OmelKeyManagerFactory.class.getName());
    }

}
