/*
 * Runs the selector against a PKCS#11 card. The card is prepared once from the TARJETA1 PKCS#12
 * file, and the same certificate is also put in the Windows store. The tests share the static
 * pruebas, url, config and p12 and run in name order, so the three wrong PINs come before the
 * login with 123456. After login the test checks the support, key size and signing. It also checks
 * raw RSA encryption with TokenRsaPrivateKey, a public-key round trip against the original PKCS#12
 * key, and an HTTPS call.
 */
package es.renmedex.security.managers;

import static es.renmedex.security.Pruebas.boton;
import static es.renmedex.security.Pruebas.buscar;
import static es.renmedex.security.Pruebas.clic;
import static es.renmedex.security.Pruebas.edt;
import static es.renmedex.security.Pruebas.ventana;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.renmedex.security.OmelSecurity;
import es.renmedex.security.Pruebas;
import es.renmedex.security.Pruebas.Usuario;
import es.renmedex.security.provider.TokenRsaPrivateKey;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Tarjeta por PKCS#11 (SoftHSM): lista, PIN, login, firma y HTTPS */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TarjetaTest {

	private static Pruebas pruebas;
	private static String url;
	private static File config;
	private static File p12;

	@BeforeClass
	public static void preparar() throws Exception {
		pruebas = new Pruebas();
		url = pruebas.servidorHttps();
		p12 = pruebas.usuario("TARJETA1");
		pruebas.tarjeta(p12, "TARJETA1");
		// En Windows el certificado de la tarjeta se ve también en el almacén personal
		Pruebas.almacenWindows(p12);
		config = pruebas.config();
	}

	@Test
	public void pinErroneoTresVecesMuestraElErrorYSigueSinCertificado() throws Throwable {
		Usuario usuario = new Usuario(() -> {
			NewGraphicCertificateSelector s = null;
			// Three attempts with the wrong PIN 000000. Each attempt gets a new dialog, and it
			// lists only the card certificate even though that certificate is also in the Windows
			// store.
			for (int intento = 1; intento <= 3; intento++) {
				NewGraphicCertificateSelector dialogo = ventana(NewGraphicCertificateSelector.class, s);
				assertEquals(1, dialogo.certTable.getRowCount());
				assertEquals("TARJETA1", dialogo.certTable.getValueAt(0, 0));
				assertEquals("graphicCertificateSelector.certificadoTarjetaInsertada", dialogo.certTable.getValueAt(0, 1));
				// From the second attempt on, the dialog shows the previous failure in red, with
				// the PKCS#11 code CKR_PIN_INCORRECT in the message.
				if (intento > 1) {
					JLabel error = buscar(dialogo.getContentPane(), JLabel.class, l -> Color.RED.equals(l.getForeground()));
					assertTrue(error.getText(), error.getText().contains("CKR_PIN_INCORRECT"));
				}
				edt(() -> dialogo.textPin.setText("000000"));
				clic(boton(dialogo.getContentPane(), "Aceptar"));
				s = dialogo;
			}
			// After the third failure an error window appears, and once it is dismissed the
			// manager is left with no certificate.
			MuestraErrorCertificateSelector error = ventana(MuestraErrorCertificateSelector.class, null);
			edt(() -> boton(error.getContentPane(), "Aceptar").doClick());
		});
		GraphicCertificateManager manager = new GraphicCertificateManager("Tarjeta", config.getPath());
		usuario.terminar();
		assertNull(manager.getCertificate());
	}

	@Test
	public void tarjetaListaLoginFirmaYHttps() throws Throwable {
		Usuario usuario = new Usuario(() -> {
			NewGraphicCertificateSelector s = ventana(NewGraphicCertificateSelector.class, null);
			assertEquals("TARJETA1", s.certTable.getValueAt(0, 0));
			edt(() -> s.textPin.setText("123456"));
			clic(boton(s.getContentPane(), "Aceptar"));
		});
		GraphicCertificateManager manager = new GraphicCertificateManager("Tarjeta", config.getPath());
		usuario.terminar();

		assertEquals("tarjeta", manager.getSoporte());
		// Name and signature are read through OmelSecurity's current manager, which after this
		// construction must answer for TARJETA1.
		assertEquals("TARJETA1", OmelSecurity.getCertificateManager().getCertificateName());
		assertEquals(256, manager.getKeySize());
		PublicKey publica = manager.getCertificate().getPublicKey();
		byte[] datos = "datos a firmar".getBytes();
		assertTrue(Pruebas.verifica(publica, datos, OmelSecurity.getCertificateManager().sign(datos)));
		Cipher cifrador = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// Encrypting with TokenRsaPrivateKey under PKCS#1 padding must give bytes that verifica
		// accepts for datos, just as with sign.
		cifrador.init(Cipher.ENCRYPT_MODE, new TokenRsaPrivateKey());
		assertTrue(Pruebas.verifica(publica, datos, cifrador.doFinal(datos)));
		// Datos en update y el resto en un trozo de un array mayor
		cifrador.update(datos, 0, 5);
		byte[] conMargen = ("--" + new String(datos) + "--").getBytes();
		// datos is 14 bytes. update takes the first 5, datos. doFinal then takes 9 bytes from
		// offset 7 of --datos a firmar--, which is " a firmar", so the whole input is still datos.
		assertTrue(Pruebas.verifica(publica, datos, cifrador.doFinal(conMargen, 7, datos.length - 5)));
		// Con la clave pública cifra también lo dado en update
		cifrador.init(Cipher.ENCRYPT_MODE, publica);
		cifrador.update(datos);
		byte[] cifrado = cifrador.doFinal();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12)) {
			ks.load(in, Pruebas.CLAVE.toCharArray());
		}
		Cipher descifrador = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		// The cipher text is decrypted with SunJCE using the private key stored under alias cert
		// in the original PKCS#12 file, opened with Pruebas.CLAVE, and must give back datos.
		descifrador.init(Cipher.DECRYPT_MODE, (Key) ks.getKey("cert", Pruebas.CLAVE.toCharArray()));
		assertArrayEquals(datos, descifrador.doFinal(cifrado));
		assertEquals("200 UID=TARJETA1,CN=Usuario TARJETA1", Pruebas.get(url));
	}
}
