/*
 * Tests how CertificateConfig and XmlCertificateConfig keep the connection certificate list on
 * temporary XML files. A newly written path goes first, removal matches on the file name alone,
 * and removing the last entry drops the whole block. Writing user URLs replaces the earlier ones.
 */
package es.renmedex.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import es.renmedex.utilities.XmlCertificateConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Reglas del fichero de configuración: CertificateConfig y su gemelo XmlCertificateConfig */
public class CertificateConfigTest {

	/**
	 * Writes a new temp file with a ConfigDA root around the given fragment and returns its path.
	 * An empty fragment gives a file with no certificate block.
	 */
	private static String config(String certificados) throws Exception {
		File f = File.createTempFile("config", ".xml");
		Files.writeString(f.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ConfigDA>\n" + certificados + "</ConfigDA>\n");
		return f.getPath();
	}

	private static final String DOS = "\t<ConfigCertificados>\n\t\t<CertificadoConexion>/a/uno.p12</CertificadoConexion>\n"
			+ "\t\t<CertificadoConexion>/a/dos.p12</CertificadoConexion>\n\t</ConfigCertificados>\n";

	@Test
	public void certificateConfigEscribePrimeroBorraYCreaElBloque() throws Exception {
		String path = config(DOS);
		// Writing /a/tres.p12 puts it at index 0, giving tres, uno, dos, and readFirstCertificate
		// then returns it.
		CertificateConfig.writeCertificate(path, "/a/tres.p12");
		assertArrayEquals(new String[] { "/a/tres.p12", "/a/uno.p12", "/a/dos.p12" }, CertificateConfig.loadCertificates(path));
		assertEquals("/a/tres.p12", CertificateConfig.readFirstCertificate(path));

		// Only the file name is passed, yet the entry holding the full path /a/uno.p12 is removed.
		CertificateConfig.removeCertificate(path, "uno.p12");
		assertArrayEquals(new String[] { "/a/tres.p12", "/a/dos.p12" }, CertificateConfig.loadCertificates(path));

		path = config("");
		// With no certificate block, loadCertificates returns null rather than an empty array.
		assertNull(CertificateConfig.loadCertificates(path));
		CertificateConfig.writeCertificate(path, "/a/uno.p12");
		assertArrayEquals(new String[] { "/a/uno.p12" }, CertificateConfig.loadCertificates(path));
		CertificateConfig.removeCertificate(path, "otro.p12");
		assertArrayEquals(new String[] { "/a/uno.p12" }, CertificateConfig.loadCertificates(path));
		// Con un solo certificado, si es ese, se quita el bloque entero
		CertificateConfig.removeCertificate(path, "uno.p12");
		assertNull(CertificateConfig.loadCertificates(path));
		assertEquals("", CertificateConfig.readFirstCertificate(path));
	}

	@Test
	public void urlsDeUsuarioSeSustituyen() throws Exception {
		String path = config(DOS);
		// With no user URLs stored, readUserUrls gives an empty array, unlike loadCertificates,
		// which gives null.
		assertArrayEquals(new String[0], CertificateConfig.readUserUrls(path));
		CertificateConfig.writeUserUrls(path, new String[] { "https://a/", "https://b/" });
		CertificateConfig.writeUserUrls(path, new String[] { "https://c/" });
		assertArrayEquals(new String[] { "https://c/" }, CertificateConfig.readUserUrls(path));
		assertEquals(2, CertificateConfig.loadCertificates(path).length);
	}

	@Test
	public void xmlCertificateConfigEscribePrimeroBorraYCreaElBloque() throws Exception {
		String path = config(DOS);
		XmlCertificateConfig.writeConnectionCertificate(path, "/a/tres.p12");
		assertArrayEquals(new String[] { "/a/tres.p12", "/a/uno.p12", "/a/dos.p12" },
				XmlCertificateConfig.readConnectionCertificates(path));
		assertEquals("/a/tres.p12", XmlCertificateConfig.readConnectionCertificate(path));
		// XmlCertificateConfig matches on the name alone in the same way; here the last entry,
		// dos, is removed.
		XmlCertificateConfig.removeCertificates(path, "dos.p12");
		assertArrayEquals(new String[] { "/a/tres.p12", "/a/uno.p12" }, XmlCertificateConfig.readConnectionCertificates(path));

		path = config("");
		XmlCertificateConfig.writeConnectionCertificate(path, "/a/uno.p12");
		assertArrayEquals(new String[] { "/a/uno.p12" }, XmlCertificateConfig.readConnectionCertificates(path));
		XmlCertificateConfig.removeCertificates(path, "otro.p12");
		assertArrayEquals(new String[] { "/a/uno.p12" }, XmlCertificateConfig.readConnectionCertificates(path));
		XmlCertificateConfig.removeCertificates(path, "uno.p12");
		// Removing the only certificate makes readConnectionCertificates return null, as
		// CertificateConfig does.
		assertNull(XmlCertificateConfig.readConnectionCertificates(path));
	}
}
