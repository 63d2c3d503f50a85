package es.renmedex.security.server;

import es.renmedex.security.managers.BasicPKCS11CertificateManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Servidor que atiende en un puerto las peticiones remotas de certificados, longitud
 * de clave y firma: cada conexión la atiende un {@link RequestHandler}.
 */
public class RemoteCertificateServer extends Thread {

	/** Logger para esta clase */
	private static final Logger LOG = Logger.getLogger(RemoteCertificateServer.class);

	/** Puerto de escucha */
	private int port;

	/** Gestor de certificados */
	private BasicPKCS11CertificateManager certificateManager;

	public RemoteCertificateServer(int port, BasicPKCS11CertificateManager certManager) {
		super("RemoteCertificateServer");
		this.port = port;
		this.certificateManager = certManager;
	}

	public void run() {
		// The socket is closed when accept fails. An IOException is the only way out of the loop,
		// and it ends the thread.
		try (ServerSocket serverSocket = new ServerSocket(port)) {
			LOG.info("Servidor de certificados escuchando en el puerto " + port);
			while (true) {
				Socket socket = serverSocket.accept();
				// One new thread per accepted connection. The handler closes the socket itself.
				new RequestHandler(socket, certificateManager, this, this).start();
			}
		} catch (IOException e) {
			LOG.error("Error en el servidor de certificados del puerto " + port, e);
		}
	}
}
