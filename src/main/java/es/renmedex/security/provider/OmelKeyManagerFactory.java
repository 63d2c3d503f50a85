/*
 * KeyManagerFactory SPI that the OMEL providers register as SUNX509. The KeyStore form of
 * engineInit ignores its arguments and creates a WindowsKeyManager, which engineGetKeyManagers
 * wraps in a one-element array.
 */
package es.renmedex.security.provider;

import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

public final class OmelKeyManagerFactory extends KeyManagerFactorySpi {

    /**
     * Stays null if only the ManagerFactoryParameters form of engineInit runs.
     */
    private X509KeyManager km;

    /**
     * Inicializa el administrador de llaves
     */
    protected final void engineInit(final KeyStore ks, final char[] pwd) {
        km = new WindowsKeyManager(null, null);
    }

    /**
     * Obtiene los administradores de llaves
     */
    protected final KeyManager[] engineGetKeyManagers() {
        return new KeyManager[] { km };
    }

     protected final void engineInit(ManagerFactoryParameters params) {
         //No implementado
     }
}
