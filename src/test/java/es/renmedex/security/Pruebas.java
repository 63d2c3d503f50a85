package es.renmedex.security;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Ayudas de las pruebas: certificados hechos con keytool (CA, servidor y usuarios), un
 * servidor HTTPS que exige certificado de cliente, una tarjeta SoftHSM y el manejo de
 * los diálogos que se muestran (bajo Xvfb).
 */
public final class Pruebas {

	/**
	 * One password for every PKCS#12 store and private key made here. keytool uses it both as
	 * store password and as key password.
	 */
	public static final String CLAVE = "secreto";

	/** Directorio de los ficheros de la prueba */
	public final File dir;

	/** Crea la CA y el almacén de confianza de la plataforma (javax.net.ssl.trustStore) */
	public Pruebas() throws Exception {
		// Each instance gets a fresh directory. keytool and the other tools run with it as working
		// directory, so relative file names resolve there.
		dir = Files.createTempDirectory("pruebas").toFile();
		// bc:c adds a critical BasicConstraints extension, so PKIX accepts this certificate as
		// issuer of the server and user certificates.
		keytool("-genkeypair", "-alias", "ca", "-dname", "CN=CA Pruebas", "-ext", "bc:c", "-keystore", "ca.p12");
		keytool("-exportcert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-file", "ca.pem");
		keytool("-importcert", "-noprompt", "-alias", "ca", "-file", "ca.pem", "-keystore", "confianza.p12");
		// JVM-wide setting. Both the HTTPS client and the server (trust manager built from a null
		// KeyStore) trust only this CA.
		System.setProperty("javax.net.ssl.trustStore", new File(dir, "confianza.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", CLAVE);
	}

	private void keytool(String... args) throws Exception {
		// The JDK's own keytool with PKCS12 and the shared password, so every store matches
		// KeyStore.getInstance("PKCS12") with CLAVE.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
				"-storetype", "PKCS12", "-storepass", CLAVE));
		cmd.addAll(Arrays.asList(args));
		// Only key generation takes algorithm and size, so every key here is 2048-bit RSA.
		if (args[0].equals("-genkeypair")) {
			cmd.addAll(Arrays.asList("-keyalg", "RSA", "-keysize", "2048"));
		}
		ejecutar(cmd.toArray(new String[0]));
	}

	void ejecutar(String... cmd) throws Exception {
		// Stderr is merged and read fully before waitFor, so the process cannot stall on a full
		// pipe, and its output goes into the failure message.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String salida = new String(p.getInputStream().readAllBytes());
		assertTrue(String.join(" ", cmd) + "\n" + salida, p.waitFor() == 0);
	}

	/**
	 * Añade al fichero PKCS#12 (clave {@link #CLAVE}) la clave y el certificado de un
	 * sujeto, firmado por la CA con las extensiones dadas
	 */
	public File certificado(String fichero, String alias, String dname, String ext) throws Exception {
		// The order matters. keytool accepts the signed reply only once the CA is in the store to
		// complete the chain. The CA entry is then deleted, leaving just the subject's key entry.
		keytool("-genkeypair", "-alias", alias, "-dname", dname, "-keystore", fichero);
		keytool("-certreq", "-alias", alias, "-keystore", fichero, "-file", alias + ".csr");
		keytool("-gencert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-infile", alias + ".csr", "-ext", ext,
				"-outfile", alias + ".pem");
		keytool("-importcert", "-noprompt", "-alias", "ca", "-file", "ca.pem", "-keystore", fichero);
		keytool("-importcert", "-noprompt", "-alias", alias, "-file", alias + ".pem", "-keystore", fichero);
		keytool("-delete", "-alias", "ca", "-keystore", fichero);
		return new File(dir, fichero);
	}

	/** Certificado de usuario con UID, firma digital, no repudio y cifrado de clave */
	public File usuario(String uid) throws Exception {
		return certificado(uid + ".p12", "cert", "UID=" + uid + ", CN=Usuario " + uid,
				"KU=digitalSignature,nonRepudiation,keyEncipherment");
	}

	/** El fichero es el almacén personal de Windows (stand-in Windows-MY) */
	public static void almacenWindows(File p12) {
		// The file and the shared password are read as the Windows personal store.
		System.setProperty("windows.my.file", p12.getPath());
		System.setProperty("windows.my.password", CLAVE);
	}

	/** config.xml con los certificados dados */
	public File config(File... certificados) throws Exception {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ConfigDA>\n");
		// With no certificates the ConfigCertificados block is left out, the case the loaders read
		// as null.
		if (certificados.length > 0) {
			xml.append("\t<ConfigCertificados>\n");
			for (File c : certificados) {
				xml.append("\t\t<CertificadoConexion>").append(c.getPath()).append("</CertificadoConexion>\n");
			}
			xml.append("\t</ConfigCertificados>\n");
		}
		// Always the same name, so a later call overwrites the earlier config.
		File config = new File(dir, "config.xml");
		Files.writeString(config.toPath(), xml.append("</ConfigDA>\n"));
		return config;
	}

	/**
	 * Servidor HTTPS (TLS 1.2 o 1.3) en un puerto libre que exige certificado de
	 * cliente de la CA y responde con el sujeto del cliente
	 * 
	 * @return URL del servidor
	 */
	public String servidorHttps() throws Exception {
		certificado("servidor.p12", "servidor", "CN=localhost", "SAN=dns:localhost");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, "servidor.p12"))) {
			ks.load(in, CLAVE.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX", "SunJSSE");
		kmf.init(ks, CLAVE.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		// A null KeyStore takes the trust store set in the constructor, so only clients certified
		// by the test CA pass.
		tmf.init((KeyStore) null);
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// Port 0 picks a free port, which is read back for the URL.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
			public void configure(HttpsParameters params) {
				SSLParameters ssl = ctx.getDefaultSSLParameters();
				// The handshake fails without a client certificate.
				ssl.setNeedClientAuth(true);
				ssl.setProtocols(new String[] { "TLSv1.3", "TLSv1.2" });
				params.setSSLParameters(ssl);
			}
		});
		server.createContext("/", ex -> {
			// The body is the client's subject, e.g. "UID=USUARIO2,CN=Usuario USUARIO2", which the
			// tests compare with the chosen certificate.
			byte[] cuerpo = ((HttpsExchange) ex).getSSLSession().getPeerPrincipal().getName().getBytes();
			ex.sendResponseHeaders(200, cuerpo.length);
			ex.getResponseBody().write(cuerpo);
			ex.close();
		});
		server.start();
		return "https://localhost:" + server.getAddress().getPort() + "/";
	}

	/** GET de la URL con la configuración HTTPS por defecto que deja la librería */
	public static String get(String url) throws Exception {
		// No SSL settings here, so the connection uses whatever defaults the code under test
		// installed.
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = con.getInputStream()) {
			return con.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Comprueba una firma RSA PKCS#1 v1.5 de los datos */
	public static boolean verifica(PublicKey clave, byte[] datos, byte[] firma) throws Exception {
		// NONEwithRSA applies no hash, so this only matches signatures made over the raw bytes
		// given.
		Signature s = Signature.getInstance("NONEwithRSA");
		s.initVerify(clave);
		s.update(datos);
		return s.verify(firma);
	}

	/**
	 * Tarjeta SoftHSM (PIN 123456) con la clave y el certificado del PKCS#12, con la
	 * etiqueta del UID; el fichero de configuración es el de SOFTHSM2_CONF.
	 */
	public void tarjeta(File p12, String etiqueta) throws Exception {
		File tokens = new File(dir, "tokens");
		tokens.mkdirs();
		// Overwrites the file named by SOFTHSM2_CONF. The variable must be set, since new
		// File(null) throws NullPointerException.
		Files.writeString(new File(System.getenv("SOFTHSM2_CONF")).toPath(),
				"directories.tokendir = " + tokens + "\nobjectstore.backend = file\nlog.level = ERROR\n");
		ejecutar("softhsm2-util", "--init-token", "--free", "--label", "PRUEBA", "--pin", "123456", "--so-pin", "654321");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12)) {
			ks.load(in, CLAVE.toCharArray());
		}
		// PKCS#8 key and X.509 certificate in DER, the forms written to the token below.
		Files.write(new File(dir, "clave.der").toPath(), ks.getKey("cert", CLAVE.toCharArray()).getEncoded());
		Files.write(new File(dir, "cert.der").toPath(), ks.getCertificate("cert").getEncoded());
		String modulo = "/usr/lib/softhsm/libsofthsm2.so";
		for (String tipo : new String[] { "privkey", "cert" }) {
			// Key and certificate get the same id and label, so a PKCS#11 lookup pairs them.
			ejecutar("pkcs11-tool", "--module", modulo, "--login", "--pin", "123456", "--write-object",
					tipo.equals("cert") ? "cert.der" : "clave.der", "--type", tipo, "--id", "01", "--label", etiqueta);
		}
		System.setProperty("pkcs11.library", modulo);
	}

	/** Pasos que da el usuario en los diálogos, en otro hilo */
	public interface Pasos {
		void dar() throws Exception;
	}

	/** Hilo que da los pasos del usuario mientras la prueba abre el diálogo */
	public static final class Usuario extends Thread {
		private final Pasos pasos;
		private Throwable fallo;

		public Usuario(Pasos pasos) {
			this.pasos = pasos;
			// A daemon thread, so steps stuck on a dialog cannot keep the JVM alive.
			setDaemon(true);
			start();
		}

		public void run() {
			try {
				pasos.dar();
			} catch (Throwable t) {
				fallo = t;
				t.printStackTrace();
				// Disposing every window releases the test thread blocked on a modal dialog.
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
			}
		}

		/** Espera a que acabe y falla si falló un paso */
		public void terminar() throws Throwable {
			// Waits at most 60 s. Only a recorded failure is rethrown.
			join(60000);
			if (fallo != null) {
				throw fallo;
			}
		}
	}

	/** Espera a que se muestre una ventana nueva del tipo dado */
	public static <T extends Window> T ventana(Class<T> tipo, Window anterior) throws Exception {
		// 300 polls of 100 ms, about 30 s, before failing.
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				// Excluding the previous window lets a replacement dialog of the same class be
				// found.
				if (tipo.isInstance(w) && w != anterior && w.isShowing()) {
					// Gives the window time to finish showing before the steps act on it.
					Thread.sleep(300);
					return tipo.cast(w);
				}
			}
			Thread.sleep(100);
		}
		fail("No se muestra " + tipo.getSimpleName());
		return null;
	}

	public static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Componente del tipo dado que cumple la condición */
	public static <T extends Component> T buscar(Container c, Class<T> tipo, Predicate<T> condicion) {
		// Depth-first search; the first match wins, and null means none.
		for (Component hijo : c.getComponents()) {
			if (tipo.isInstance(hijo) && condicion.test(tipo.cast(hijo))) {
				return tipo.cast(hijo);
			}
			if (hijo instanceof Container) {
				T t = buscar((Container) hijo, tipo, condicion);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	public static AbstractButton boton(Container c, String texto) {
		return buscar(c, AbstractButton.class, b -> texto.equals(b.getText()));
	}

	/** Clic del ratón en el punto del componente */
	public static void clic(Component c, int x, int y) throws Exception {
		edt(() -> {
			// Press, release and click in that order, on the EDT, so listeners on any of the three
			// fire.
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
				c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1,
						false, MouseEvent.BUTTON1));
			}
		});
	}

	public static void clic(Component c) throws Exception {
		clic(c, c.getWidth() / 2, c.getHeight() / 2);
	}

	/** Clic en una fila de la tabla */
	public static void fila(JTable tabla, int fila) throws Exception {
		// The cell in column 0; the click goes to its centre.
		Rectangle celda = tabla.getCellRect(fila, 0, true);
		clic(tabla, celda.x + celda.width / 2, celda.y + celda.height / 2);
	}

	/** Pulsa una tecla en el componente */
	public static void tecla(Component c, int codigo) throws Exception {
		// Only KEY_PRESSED is sent, so handlers for release or typed keys never see it.
		edt(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, codigo,
				KeyEvent.CHAR_UNDEFINED)));
	}

	/** Guarda el estado con el que se pide terminar la aplicación, sin terminarla */
	@SuppressWarnings("removal")
	public static final class SalidaCapturada extends SecurityManager {
		public volatile Integer estado;

		public SalidaCapturada() {
			// Replaces any installed manager, so the caller must set null afterwards.
			System.setSecurityManager(this);
		}

		/**
		 * Left empty so every other permission is granted, including removing this manager.
		 */
		public void checkPermission(java.security.Permission perm) {
		}

		public void checkExit(int status) {
			estado = status;
			// Throwing makes System.exit return to the caller instead of ending the JVM.
			throw new SecurityException("exit " + status);
		}
	}
}
