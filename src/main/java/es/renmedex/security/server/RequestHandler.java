package es.renmedex.security.server;

import es.renmedex.security.managers.BasicPKCS11CertificateManager;
import es.renmedex.security.managers.NuevaFirma;
import es.renmedex.security.managers.ThreadDatos;
import es.renmedex.security.messages.Messages;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * La clase RequestHandler recibe peticiones remotas: obtención de la cadena de
 * certificados, longitud de clave y firma digital.
 */
class RequestHandler extends Thread {

	/** Logger para esta clase */
	private static final Logger LOG = Logger.getLogger(RequestHandler.class);

	/** Thread servidor proporcionado por la clase RemoteCertificateServer */
	private Thread parentThread;

	/** Socket */
	private Socket socket;

	/** Gestor de certificados */
	private BasicPKCS11CertificateManager certificateManager;

	/**
	 * Constructor de RequestHandler
	 * 
	 * @param socket
	 *            Un socket
	 * @param certManager
	 *            Un BasicPKCS11CertificateManager
	 * @param thread
	 *            Thread servidor proporcionado por la clase RemoteCertificateServer
	 * @param server
	 *            Instancia RemoteCertificateServer
	 */
	public RequestHandler(Socket socket, BasicPKCS11CertificateManager certManager, Thread thread,
			RemoteCertificateServer server) {
		super();
		this.socket = socket;

		this.certificateManager = certManager;
	}

	/**
	 * Método heredado de Thread, es el método que se ejecutará al arrancar el thread
	 * que trata las peticiones
	 */
	public void run() {
		// Protocol: the client sends two big-endian ints, the request (0 chain, 1 key size, 2
		// sign) and the certificate type. Any other request value gets no reply before the close.
		try {
			// ENTRADA - SALIDA
			DataInputStream iStream = new DataInputStream(socket.getInputStream());
			DataOutputStream oStream = new DataOutputStream(socket.getOutputStream());

			// TIPO PETICION
			int peticion = iStream.readInt();

			// TIPO CERTIFICADO (3: certificado SSL)
			int tipoCertificado = iStream.readInt();

			switch (peticion) {
				// CERTIFICADOS
				case 0: {
					LOG.info(Messages.getBundle().getString("requestHandler.peticionCertificados")
							+ socket.getInetAddress().getHostAddress());

					X509Certificate[] certificados;
					// Both branches read the same chain; the type only selects the log message.
					if (tipoCertificado == 3) {
						LOG.debug(Messages.getBundle().getString("requestHandler.tipoCertificadoSSL"));
						certificados = this.certificateManager.getCertChain();
					} else {
						LOG.debug(Messages.getBundle().getString("requestHandler.tipoCertificadoFirmaDigital"));
						certificados = this.certificateManager.getCertChain();
					}
					// Reply: count, then for each certificate an int length followed by its
					// Java-serialised bytes.
					oStream.writeInt(certificados.length);

					for (int i = 0; i < certificados.length; i++) {
						ByteArrayOutputStream bio = new ByteArrayOutputStream();
						ObjectOutputStream oos = new ObjectOutputStream(bio);
						oos.writeObject(certificados[i]);
						LOG.debug("cert[" + i + "] = "
								+ certificados[i].getSubjectDN().toString());
						oStream.writeInt(bio.size());
						oStream.write(bio.toByteArray());
					}
					break;
				}

				// LONGITUD DE CLAVE
				case 1: {
					LOG.info(Messages.getBundle().getString("requestHandler.peticionLongitudClave")
							+ socket.getInetAddress().getHostAddress());

					int longitud;
					if (tipoCertificado == 3) {
						LOG.debug(Messages.getBundle().getString("requestHandler.tipoCertificadoSSL"));
						longitud = this.certificateManager.getKeySize();
					} else {
						LOG.debug(Messages.getBundle().getString("requestHandler.tipoCertificadoFirmaDigital"));
						longitud = this.certificateManager.getKeySize();
					}

					// Shifting by 3 logs the size in bits, e.g. 256 bytes as 2048. The unshifted
					// value goes on the wire.
					LOG.debug(Messages.getBundle().getString("requestHandler.longitudClave")
							+ (longitud << 3));
					oStream.writeInt(longitud);

					break;
				}

				// FIRMA
				case 2: {
					LOG.info(Messages.getBundle().getString("requestHandler.peticionFirmaDigital")
							+ socket.getInetAddress().getHostAddress());

					// Firma resultante
					byte[] firma;

					// LONG CLAVE de firma 
					if (tipoCertificado == 3) {
						LOG.debug(Messages.getBundle().getString("requestHandler.tipoCertificadoSSL"));
						// The key size is written before the data is read. The signature later
						// goes out with no length prefix, so this is the only length the client
						// receives.
						oStream.writeInt(this.certificateManager.getKeySize());
					} else {
						LOG.debug(Messages.getBundle().getString("requestHandler.tipoCertificadoFirmaDigital"));
						oStream.writeInt(this.certificateManager.getKeySize());
					}

					// DATOS 
					int datosSize = iStream.readInt();
					byte [] datos = new byte[datosSize];
					iStream.readFully(datos);

					// FIRMAR
					if (tipoCertificado == 3) {
						this.certificateManager.getCertificateName();
						firma = this.certificateManager.getPKCS11Manager().sign(datos);
					} else {
						// Uses whichever key the enumeration yields first. With an empty table,
						// the empty alias is looked up.
						Enumeration e = ThreadDatos.getHtSignatureKey().keys();
						String alias = new String();
						if (e.hasMoreElements())
							alias = (String)e.nextElement();

						NuevaFirma nF = new NuevaFirma();              
						nF.setSignatureKey_((PrivateKey)ThreadDatos.getHtSignatureKey().get(alias));
						firma = nF.signData(datos);
					}

					// ENVIAR FIRMA
					oStream.write(firma);

					break;
				}
			}
		} catch (Exception e) {
			// Failures are only logged; the client sees just the closed connection.
			LOG.warn(Messages.getBundle().getString("exceptions.requestHandler.errorPeticion"), e);

		} finally {
			// Closes the socket on every path and ignores a failing close.
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

}
