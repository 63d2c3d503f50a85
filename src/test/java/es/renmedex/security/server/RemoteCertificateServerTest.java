/*
 * Starts one RemoteCertificateServer on a free local port over a ParametrizedCertificateManager
 * backed by the card. The tests then speak its socket protocol, where each connection opens with a
 * request code and a certificate type as two ints. Code 0 returns 1, a length and a serialized
 * certificate, and code 1 returns the key size. Code 2 sends a signature length, reads a data
 * length and the data, and then writes the signature. Unknown code 7 gets the connection closed
 * with nothing sent.
 */
package es.renmedex.security.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.renmedex.security.OmelSecurity;
import es.renmedex.security.Pruebas;
import es.renmedex.security.managers.ParametrizedCertificateManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

/** Servidor remoto de certificados sobre la tarjeta, como lo arranca el ejemplo */
public class RemoteCertificateServerTest {

	private static int puerto;
	private static X509Certificate certificado;

	@BeforeClass
	public static void arrancar() throws Exception {
		Pruebas pruebas = new Pruebas();
		pruebas.tarjeta(pruebas.usuario("TARJETA1"), "TARJETA1");
		ParametrizedCertificateManager manager = new ParametrizedCertificateManager("TARJETA1", "123456");
		// The PKCS#11 connection is opened before the manager is registered and its certificate is
		// read.
		manager.initPKCS11Connection();
		OmelSecurity.setCertificateManager(manager);
		certificado = manager.getCertificate();
		// Binding port 0 picks a free port, and the socket is closed again so the server can bind
		// that port.
		try (ServerSocket libre = new ServerSocket(0)) {
			puerto = libre.getLocalPort();
		}
		new RemoteCertificateServer(puerto, manager).start();
		// Gives the server half a second to listen before the first connection.
		Thread.sleep(500);
	}

	private static Socket peticion(int peticion, int tipoCertificado) throws Exception {
		Socket socket = new Socket("localhost", puerto);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeInt(peticion);
		out.writeInt(tipoCertificado);
		return socket;
	}

	@Test
	public void sirveCadenaLongitudDeClaveYFirmas() throws Exception {
		try (Socket s = peticion(0, 3)) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			assertEquals(1, in.readInt());
			// The second int is the byte length of the serialized certificate, which must
			// deserialize to an object equal to the card certificate.
			byte[] serializado = new byte[in.readInt()];
			in.readFully(serializado);
			assertEquals(certificado, new ObjectInputStream(new ByteArrayInputStream(serializado)).readObject());
		}
		try (Socket s = peticion(1, 3)) {
			assertEquals(256, new DataInputStream(s.getInputStream()).readInt());
		}
		byte[] datos = "datos a firmar".getBytes();
		for (int tipo : new int[] { 3, 1 }) {
			try (Socket s = peticion(2, tipo)) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] firma = new byte[in.readInt()];
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				// Los datos llegan en dos trozos
				out.writeInt(datos.length);
				out.write(datos, 0, 5);
				out.flush();
				Thread.sleep(200);
				out.write(datos, 5, datos.length - 5);
				in.readFully(firma);
				assertTrue("tipo " + tipo, Pruebas.verifica(certificado.getPublicKey(), datos, firma));
			}
		}
	}

	@Test
	public void peticionDesconocidaCierraSinRespuestaYSigueSirviendo() throws Exception {
		try (Socket s = peticion(7, 3)) {
			// A read of -1 means the server closed the socket without writing anything.
			assertEquals(-1, s.getInputStream().read());
		}
		// A later request still gets its answer, so the unknown request did not stop the server.
		try (Socket s = peticion(1, 3)) {
			assertEquals(256, new DataInputStream(s.getInputStream()).readInt());
		}
	}
}
