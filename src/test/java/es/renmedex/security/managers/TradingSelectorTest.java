/*
 * Drives TradingGraphicCertificateSelector through TradingGraphicCertificateManager. Besides a
 * certificate, the user picks an environment here: production, or OTROS with a URL from an
 * editable combo. The tests check which certificates are listed, what environment and URL the
 * manager returns, and whether the user URL list in the config is replaced or kept. They also
 * check when the URL combo is enabled and the exit status on closing. Each test uses a fresh
 * Pruebas and first clears windows.my.file.
 */
package es.renmedex.security.managers;

import static es.renmedex.security.Pruebas.boton;
import static es.renmedex.security.Pruebas.clic;
import static es.renmedex.security.Pruebas.edt;
import static es.renmedex.security.Pruebas.fila;
import static es.renmedex.security.Pruebas.ventana;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import es.renmedex.config.CertificateConfig;
import es.renmedex.security.Pruebas;
import es.renmedex.security.Pruebas.SalidaCapturada;
import es.renmedex.security.Pruebas.Usuario;

import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Selector trading: certificado, entorno y URL */
public class TradingSelectorTest {

	/**
	 * Key usages for the store certificates; the third one is given a shorter list without
	 * keyEncipherment.
	 */
	private static final String KU = "KU=digitalSignature,nonRepudiation,keyEncipherment";

	private Pruebas pruebas;

	@Before
	public void preparar() throws Exception {
		pruebas = new Pruebas();
		System.clearProperty("windows.my.file");
	}

	@Test
	public void otrosGuardaLaUrlDeLosEntornosYProduccionNo() throws Throwable {
		String url = pruebas.servidorHttps();
		pruebas.certificado("almacen.p12", "a", "UID=WINDOWS1, CN=Windows", KU);
		pruebas.certificado("almacen.p12", "b", "UID=1234, CN=Empieza por cifra menor que 5", KU);
		pruebas.certificado("almacen.p12", "c", "UID=SINCIFRADO, CN=Sin cifrado de clave",
				"KU=digitalSignature,nonRepudiation");
		Pruebas.almacenWindows(new File(pruebas.dir, "almacen.p12"));
		File config = pruebas.config(pruebas.usuario("USUARIO1"));
		// A URL saved beforehand, to show that choosing OTROS replaces the stored list.
		CertificateConfig.writeUserUrls(config.getPath(), new String[] { "https://fuera.example/" });
		List entornos = Arrays.asList(url, "https://pre.example/");

		Usuario usuario = new Usuario(() -> {
			TradingGraphicCertificateSelector s = ventana(TradingGraphicCertificateSelector.class, null);
			// Only the config file and WINDOWS1 are listed, so the selector leaves out the store
			// certificate whose UID is 1234 and the one without keyEncipherment.
			assertEquals(2, s.certTable.getRowCount());
			assertEquals("USUARIO1.p12", s.certTable.getValueAt(0, 0));
			assertEquals("WINDOWS1", s.certTable.getValueAt(1, 0));
			edt(() -> {
				// Chooses OTROS and types the HTTPS server address into the combo editor, all on
				// the event thread.
				s.otherButton.doClick();
				s.comboUrl.getEditor().setItem(url);
				s.textPin.setText(Pruebas.CLAVE);
			});
			clic(boton(s.getContentPane(), "Aceptar"));
		});
		TradingGraphicCertificateManager manager = new TradingGraphicCertificateManager("Trading", config.getPath(),
				entornos);
		usuario.terminar();
		assertEquals("OTROS", manager.getEntornoSeleccionado());
		assertEquals(url, manager.getUrlSeleccionado());
		// The saved list is now just url; fuera.example is gone.
		assertArrayEquals(new String[] { url }, CertificateConfig.readUserUrls(config.getPath()));
		assertEquals("USUARIO1", manager.getCertificateName());
		assertEquals("200 UID=USUARIO1,CN=Usuario USUARIO1", Pruebas.get(url));

		usuario = new Usuario(() -> {
			TradingGraphicCertificateSelector s = ventana(TradingGraphicCertificateSelector.class, null);
			// On the second run the saved url is among the combo entries.
			assertNotEquals(-1, s.comboModel.getIndexOf(url));
			// Row 1, WINDOWS1, is accepted with no PIN and with the environment left untouched,
			// and the manager returns PRODUCCION with an empty URL.
			fila(s.certTable, 1);
			clic(boton(s.getContentPane(), "Aceptar"));
		});
		manager = new TradingGraphicCertificateManager("Trading", config.getPath(), entornos);
		usuario.terminar();
		assertEquals("PRODUCCION", manager.getEntornoSeleccionado());
		assertEquals("", manager.getUrlSeleccionado());
		assertEquals("WINDOWS1", manager.getCertificateName());
		// The subject in the reply is that of the store certificate, CN=Windows.
		assertEquals("200 UID=WINDOWS1,CN=Windows", Pruebas.get(url));
	}

	@Test
	public void sinEntornosNiFilaRecordadaGuardaLasUrls() throws Throwable {
		File config = pruebas.config(pruebas.usuario("USUARIO1"));
		CertificateConfig.writeUserUrls(config.getPath(), new String[] { "https://fuera.example/" });
		// Fila que dejó elegida el otro selector; este solo tiene una
		NewGraphicCertificateSelector.ultimoFilaSeleccionada = 1;
		Usuario usuario = new Usuario(() -> {
			TradingGraphicCertificateSelector s = ventana(TradingGraphicCertificateSelector.class, null);
			edt(() -> s.textPin.setText(Pruebas.CLAVE));
			clic(boton(s.getContentPane(), "Aceptar"));
		});
		// Built without an environment list. Row 1 does not exist in this one-row table, yet
		// USUARIO1 is still chosen.
		TradingGraphicCertificateManager manager = new TradingGraphicCertificateManager("Trading", config.getPath());
		usuario.terminar();
		assertEquals("USUARIO1", manager.getCertificateName());
		assertEquals("PRODUCCION", manager.getEntornoSeleccionado());
		// With production chosen, the URL saved earlier is left as it was.
		assertArrayEquals(new String[] { "https://fuera.example/" }, CertificateConfig.readUserUrls(config.getPath()));
	}

	@Test
	public void laListaDeUrlsSoloSeUsaConOtros() throws Exception {
		// Built on the test thread and never shown; only the button clicks go through edt.
		TradingGraphicCertificateSelector s = new TradingGraphicCertificateSelector(null, "Trading", false,
				pruebas.config());
		// Production is the starting choice, so the URL combo starts disabled.
		assertFalse(s.comboUrl.isEnabled());
		edt(() -> s.otherButton.doClick());
		assertTrue(s.comboUrl.isEnabled());
		// Enabling and disabling the combo also switches its background between enabledColor and
		// disabledColor.
		assertEquals(s.enabledColor, s.comboUrl.getBackground());
		edt(() -> s.prodButton.doClick());
		assertFalse(s.comboUrl.isEnabled());
		assertEquals(s.disabledColor, s.comboUrl.getBackground());
	}

	@Test
	public void cerrarLaVentanaTerminaLaAplicacion() throws Exception {
		TradingGraphicCertificateSelector s = new TradingGraphicCertificateSelector(null, "Trading", false,
				pruebas.config());
		SalidaCapturada salida = new SalidaCapturada();
		try {
			// Sent on the test thread. The exit may surface here as a SecurityException, and in
			// that case the status must already be 0.
			s.dispatchEvent(new WindowEvent(s, WindowEvent.WINDOW_CLOSING));
		} catch (SecurityException e) {
			assertEquals(Integer.valueOf(0), salida.estado);
		} finally {
			// Removes the security manager whether or not the close threw.
			System.setSecurityManager(null);
		}
		// Status 0 is required whether or not an exception was thrown.
		assertEquals(Integer.valueOf(0), salida.estado);
	}
}
