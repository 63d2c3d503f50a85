package es.renmedex.security.provider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Esta clase es una factoria de sockets de cliente SSL que delega en otra
 * factoria definida por defecto.
 */
public class DelegatingSSLSocketFactory extends SSLSocketFactory {

	/**
	 * Instancia por defecto del {@link SSLSocketFactory}
	 */
	private static SSLSocketFactory defaultFactory;

	/**
	 * Establece la instancia del {@link SSLSocketFactory}
	 * 
	 * @param factory {@link SSLSocketFactory} instancia a establecer
	 */
	public static void setDefaultSSLSocketFactory(final SSLSocketFactory factory) {
		// The field is static, so this switches the target for every instance, including ones
		// already created.
		defaultFactory = factory;
	}

	/**
	 * @param host nombre de host
	 * @param port puerto en el que está la conexión
	 * 
	 * @return socket creado sin conexión
	 * 
	 * @throws IOException Si se produce algún error crear el nuevo socket
	 * @see javax.net.SocketFactory#createSocket(java.lang.String, int)
	 */
	public Socket createSocket(final String host, final int port)
			throws IOException {
		// Every method delegates straight to the static factory; until a non-null one is set, each
		// call throws NullPointerException.
		return defaultFactory.createSocket(host, port);
	}

	/**
	 * @param socket socket
	 * @param host nombre de host
	 * @param port puerto de la conexión
	 * @param autoclose boolean autoclose
	 * 
	 * @return socket creado sobre el socket dado
	 * 
	 * @throws IOException Si se produce algún error crear el nuevo socket
	 * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.Socket,
	 *      java.lang.String, int, boolean)
	 */
	public Socket createSocket(final Socket socket, final String host,
			final int port, final boolean autoclose) throws IOException {
		// This layers TLS over an already connected socket. With autoclose true, closing the
		// returned socket also closes the given one.
		return defaultFactory.createSocket(socket, host, port, autoclose);
	}

	/**
	 * @param host dirección ip de host
	 * @param port puerto de la conexión
	 * @return socket creado sin conexión
	 * @throws IOException Si se produce algún error crear el nuevo socket
	 * @see javax.net.SocketFactory#createSocket(java.net.InetAddress, int)
	 */
	public Socket createSocket(final InetAddress host, final int port)
			throws IOException {
		return defaultFactory.createSocket(host, port);
	}

	/**
	 * @param host nombre de host
	 * @param port puerto de la conexión
	 * @param localHost dirección ip local
	 * @param localPort puerto local
	 * 
	 * @return socket creado
	 * 
	 * @throws IOException Si se produce algún error crear el nuevo socket
	 * @see javax.net.SocketFactory#createSocket(java.lang.String, int,
	 *      java.net.InetAddress, int)
	 */
	public Socket createSocket(final String host, final int port,
			final InetAddress localHost, final int localPort)
			throws IOException {
		// The local address and port choose which local endpoint the outgoing connection binds to.
		return defaultFactory.createSocket(host, port, localHost, localPort);
	}

	/**
	 * @param host dirección ip a la que conectarse
	 * @param port puerto de la conexión
	 * @param localHost dirección ip local a la que conectarse
	 * @param localPort puerto local
	 * 
	 * @return socket creado
	 * 
	 * @throws IOException Si se produce algún error crear el nuevo socket
	 * @see javax.net.SocketFactory#createSocket(java.net.InetAddress, int,
	 *      java.net.InetAddress, int)
	 */
	public Socket createSocket(final InetAddress host, final int port,
			final InetAddress localHost, final int localPort)
			throws IOException {
		return defaultFactory.createSocket(host, port, localHost, localPort);
	}

	/**
	 * @return lista de suites de cifrado por defecto
	 * @see javax.net.ssl.SSLSocketFactory#getDefaultCipherSuites()
	 */
	public String[] getDefaultCipherSuites() {
		// The array comes unchanged from the target factory, so its contents depend on which
		// factory was set.
		return defaultFactory.getDefaultCipherSuites();
	}

	/**
	 * @return lista de suites de cifrado soportadas
	 * @see javax.net.ssl.SSLSocketFactory#getSupportedCipherSuites()
	 */
	public String[] getSupportedCipherSuites() {
		return defaultFactory.getSupportedCipherSuites();
	}

}
