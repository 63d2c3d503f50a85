/*
 * Forwards every socket creation and cipher-suite query to one static SSLSocketFactory. Code that
 * obtains this class as its socket factory therefore uses whatever factory was last registered.
 * The delegate must be set before any method is called, or each call fails with a
 * NullPointerException.
 */
package es.renmedex.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * 
 * La clase OmelSocketFactory delega la creación de sockets en la fábrica
 * establecida mediante {@link #setDefaultSSLSocketFactory(SSLSocketFactory)}
 */

public class OmelSocketFactory extends SSLSocketFactory {
    /**
     * The field is static, so one call to setDefaultSSLSocketFactory affects every instance,
     * including those the JSSE creates from the ssl.SocketFactory.provider setting.
     */
    private static SSLSocketFactory defaultFactory;

    /**
     * Replaces the delegate. Sockets that were already created keep the factory that made them.
     */
    public static void setDefaultSSLSocketFactory(SSLSocketFactory factory) {
        OmelSocketFactory.defaultFactory = factory;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return defaultFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
            throws IOException {
        // Layers TLS over an already connected socket. autoClose tells the delegate whether
        // closing the TLS socket also closes s.
        return defaultFactory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return defaultFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
            int localPort) throws IOException {
        return defaultFactory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
            InetAddress localAddress, int localPort) throws IOException {
        return defaultFactory.createSocket(address, port, localAddress,
                localPort);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return defaultFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return defaultFactory.getSupportedCipherSuites();
    }
}
