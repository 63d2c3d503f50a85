/*
 * Drives the certificate selector dialog from start to finish. Each test prepares files with
 * Pruebas and gives a Usuario a script that clicks through the NewGraphicCertificateSelector
 * windows. Meanwhile the test thread builds a GraphicCertificateManager, and its result is checked
 * after terminar. The tests cover a PKCS#12 file entered first with a wrong and then the right
 * PIN, a Windows-store certificate with no PIN, Buscar P12 and Borrar P12 editing the table and
 * the config file, the panel layout and the exit status on closing. The static remembered row and
 * the windows.my.file property are shared across tests and reset before each one.
 */
package es.renmedex.security.managers;

import static es.renmedex.security.Pruebas.boton;
import static es.renmedex.security.Pruebas.buscar;
import static es.renmedex.security.Pruebas.clic;
import static es.renmedex.security.Pruebas.edt;
import static es.renmedex.security.Pruebas.fila;
import static es.renmedex.security.Pruebas.tecla;
import static es.renmedex.security.Pruebas.ventana;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.renmedex.config.CertificateConfig;
import es.renmedex.security.Pruebas;
import es.renmedex.security.Pruebas.SalidaCapturada;
import es.renmedex.security.Pruebas.Usuario;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JLabel;

import org.junit.Before;
import org.junit.Test;

/** Selector de certificados: PKCS#12 y almacén de Windows hasta HTTPS, Buscar/Borrar P12 y cierre */
public class SelectorTest {

	private Pruebas pruebas;

	@Before
	public void preparar() throws Exception {
		pruebas = new Pruebas();
		// The remembered row is static, so without this reset a row chosen in an earlier test
		// could decide where the next dialog starts.
		NewGraphicCertificateSelector.ultimoFilaSeleccionada = 0;
		// Cleared so that a windows.my.file value left by an earlier test does not carry into the
		// next one.
		System.clearProperty("windows.my.file");
	}

	@Test
	public void p12ConPinErroneoVuelveYConElBuenoHaceHttps() throws Throwable {
		String url = pruebas.servidorHttps();
		File config = pruebas.config(pruebas.usuario("USUARIO1"), pruebas.usuario("USUARIO2"));
		// The script works on the dialog that the manager constructor below opens, and terminar is
		// called only after that constructor returns.
		Usuario usuario = new Usuario(() -> {
			NewGraphicCertificateSelector s = ventana(NewGraphicCertificateSelector.class, null);
			assertEquals(2, s.certTable.getRowCount());
			// Row 1 is USUARIO2.p12, the second of the two files passed to config.
			assertEquals("USUARIO2.p12", s.certTable.getValueAt(1, 0));
			fila(s.certTable, 1);
			edt(() -> s.textPin.setText("erroneo"));
			clic(boton(s.getContentPane(), "Aceptar"));
			// A wrong PIN does not end the selection: a new selector window follows the first one
			// and shows a non-empty message in a red label.
			NewGraphicCertificateSelector otro = ventana(NewGraphicCertificateSelector.class, s);
			JLabel error = buscar(otro.getContentPane(), JLabel.class, l -> Color.RED.equals(l.getForeground()));
			assertTrue(error.getText(), error.getText().length() > 0);
			edt(() -> otro.textPin.setText(Pruebas.CLAVE));
			tecla(otro.textPin, KeyEvent.VK_ENTER);
		});
		GraphicCertificateManager manager = new GraphicCertificateManager("Certificado", config.getPath());
		usuario.terminar();

		// A PKCS#12 file is reported as support software, and its signature over datos must verify
		// with the public key of the first certificate in the chain.
		assertEquals("software", manager.getSoporte());
		assertEquals("USUARIO2", manager.getCertificateName());
		assertEquals(256, manager.getKeySize());
		byte[] datos = "datos".getBytes();
		assertTrue(Pruebas.verifica(manager.getCertChain()[0].getPublicKey(), datos, manager.sign(datos)));
		// The expected reply carries the client subject, so it shows that the USUARIO2 certificate
		// was the one sent over TLS.
		assertEquals("200 UID=USUARIO2,CN=Usuario USUARIO2", Pruebas.get(url));
		// Boolean.getBoolean is true only for the text true, so the HTTPS call must not have set
		// that property to true.
		assertFalse(Boolean.getBoolean("sun.security.ssl.allowUnsafeRenegotiation"));
		// El certificado del servidor es de localhost, no de 127.0.0.1
		try {
			Pruebas.get(url.replace("localhost", "127.0.0.1"));
			fail("Se acepta un servidor con el certificado de otro host");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("hostname"));
		}
	}

	@Test
	public void certificadoDelAlmacenDeWindowsSinPinHaceHttps() throws Throwable {
		String url = pruebas.servidorHttps();
		Pruebas.almacenWindows(pruebas.usuario("WINDOWS1"));
		File config = pruebas.config();
		Usuario usuario = new Usuario(() -> {
			NewGraphicCertificateSelector s = ventana(NewGraphicCertificateSelector.class, null);
			assertEquals("WINDOWS1", s.certTable.getValueAt(0, 0));
			fila(s.certTable, 0);
			// A Windows-store row needs no PIN, so the PIN field is disabled once that row is
			// selected.
			assertFalse(s.textPin.isEnabled());
			clic(boton(s.getContentPane(), "Aceptar"));
		});
		GraphicCertificateManager manager = new GraphicCertificateManager("Certificado", config.getPath());
		usuario.terminar();

		assertEquals("windows", manager.getSoporte());
		assertEquals("WINDOWS1", manager.getCertificateName());
		assertEquals("200 UID=WINDOWS1,CN=Usuario WINDOWS1", Pruebas.get(url));
	}

	/** Elige el fichero con Buscar P12 */
	private static void buscarP12(NewGraphicCertificateSelector s, File p12) throws Exception {
		// Queued with invokeLater rather than edt because the click opens the file chooser, and
		// this thread must keep polling until the chooser is showing.
		javax.swing.SwingUtilities.invokeLater(() -> boton(s.getContentPane(), "Buscar P12").doClick());
		while (!s.fileChooser.isShowing()) {
			Thread.sleep(100);
		}
		edt(() -> {
			s.fileChooser.setSelectedFile(p12);
			s.fileChooser.approveSelection();
		});
		// The pause gives the selector time to add the chosen file to the table and the config
		// before the caller checks them.
		Thread.sleep(300);
	}

	@Test
	public void buscarYBorrarP12EditanLaTablaYElConfig() throws Throwable {
		File uno = pruebas.usuario("USUARIO1");
		File dos = pruebas.usuario("USUARIO2");
		// Sin ningún certificado el diálogo se muestra igual
		File config = pruebas.config();
		Usuario usuario = new Usuario(() -> {
			NewGraphicCertificateSelector s = ventana(NewGraphicCertificateSelector.class, null);
			assertEquals(0, s.certTable.getRowCount());
			buscarP12(s, uno);
			assertEquals("USUARIO1.p12", s.certTable.getValueAt(0, 0));
			buscarP12(s, dos);
			assertEquals("USUARIO2.p12", s.certTable.getValueAt(1, 0));
			// The config lists the newest file first. After uno and then dos are added, the table
			// shows uno, dos, but loadCertificates returns dos, uno.
			assertEquals(Arrays.asList(dos.getPath(), uno.getPath()),
					Arrays.asList(CertificateConfig.loadCertificates(config.getPath())));

			fila(s.certTable, 0);
			// Borrar P12 removes the selected row 0, USUARIO1, from both the table and the config,
			// which leaves USUARIO2 at row 0.
			edt(() -> boton(s.getContentPane(), "Borrar P12").doClick());
			assertEquals(1, s.certTable.getRowCount());
			assertEquals("USUARIO2.p12", s.certTable.getValueAt(0, 0));
			assertEquals(Arrays.asList(dos.getPath()), Arrays.asList(CertificateConfig.loadCertificates(config.getPath())));
			edt(() -> s.textPin.setText(Pruebas.CLAVE));
			clic(boton(s.getContentPane(), "Aceptar"));
		});
		GraphicCertificateManager manager = new GraphicCertificateManager("Certificado", config.getPath());
		usuario.terminar();
		assertEquals("USUARIO2", manager.getCertificateName());
		// After the additions and the removal, the rewritten config must still close its ConfigDA
		// element.
		assertTrue(Files.readString(config.toPath()).contains("</ConfigDA>"));
	}

	@Test
	public void disenoSinWindowsPoneLaTablaEnElPanel() {
		NewGraphicCertificateSelector s = new NewGraphicCertificateSelector(null, "Certificado", false);
		// With false as the third argument, the certificate panel sits directly in the content
		// pane and holds the table's scroll pane.
		assertEquals(s.getContentPane(), s.jPanelCertificado.getParent());
		assertEquals(s.jPanelCertificado, s.scrollcertTable.getParent());
	}

	@Test
	public void cerrarLaVentanaTerminaLaAplicacion() throws Throwable {
		File config = pruebas.config(pruebas.usuario("USUARIO1"));
		SalidaCapturada salida = new SalidaCapturada();
		Usuario usuario = new Usuario(() -> {
			NewGraphicCertificateSelector s = ventana(NewGraphicCertificateSelector.class, null);
			javax.swing.SwingUtilities.invokeLater(() -> s.dispatchEvent(new WindowEvent(s, WindowEvent.WINDOW_CLOSING)));
			// Polls every 100 ms, with no time limit, until SalidaCapturada records an exit
			// status.
			while (salida.estado == null) {
				Thread.sleep(100);
			}
			// Closing must exit with status 0. The dialog still answers afterwards, so the PIN is
			// entered and accepted to let the manager constructor return.
			assertEquals(Integer.valueOf(0), salida.estado);
			edt(() -> s.textPin.setText(Pruebas.CLAVE));
			clic(boton(s.getContentPane(), "Aceptar"));
		});
		new GraphicCertificateManager("Certificado", config.getPath());
		// Removes any security manager before terminar, so that none stays in place after this
		// test.
		System.setSecurityManager(null);
		usuario.terminar();
	}
}
