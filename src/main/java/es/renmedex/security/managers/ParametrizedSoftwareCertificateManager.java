package es.renmedex.security.managers;

import es.renmedex.security.interfaces.SoftwareCertificateManager;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Enumeration;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * Gestor de un certificado software guardado en un fichero PKCS#12 protegido por PIN.
 */
public class ParametrizedSoftwareCertificateManager implements SoftwareCertificateManager {

	static final Logger logger = Logger.getLogger(ParametrizedSoftwareCertificateManager.class);

	/** Almacén que contiene el certificado */
	final KeyStore keyStore;

	/** Alias de la entrada del certificado en el almacén */
	final String alias;

	/** Ruta del fichero PKCS#12 */
	private String path;

	/** PIN del fichero PKCS#12 */
	private String pin;

	/**
	 * Carga el fichero PKCS#12; un PIN erróneo lanza la excepción para que se
	 * vuelva a mostrar el selector.
	 */
	public ParametrizedSoftwareCertificateManager(String path, String pin) throws Exception {
		this.path = path;
		this.pin = pin;
		// A wrong PIN makes load throw, and try-with-resources still closes the file.
		keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream is = new FileInputStream(path)) {
			keyStore.load(is, pin.toCharArray());
		}
		// null accepts the first key entry whatever its UID. If the file has no private key, this
		// throws.
		alias = buscarAlias(null);
	}

	/**
	 * Usa un almacén ya cargado, con el certificado cuyo UID es el nombre dado
	 */
	ParametrizedSoftwareCertificateManager(KeyStore keyStore, String nombre) throws Exception {
		// path and pin stay null on this path, so sign passes a null password to getKey.
		this.keyStore = keyStore;
		alias = buscarAlias(nombre);
	}

	/** Alias de la primera entrada con clave privada (cuyo UID sea el nombre, si se da) */
	private String buscarAlias(String nombre) throws Exception {
		// Aliases come in the store's own order, so with several key entries the store decides
		// which one is first.
		for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
			String a = (String) e.nextElement();
			// uid returns upper case, hence equalsIgnoreCase. A certificate without a UID never
			// matches a given name.
			if (keyStore.isKeyEntry(a)
					&& (nombre == null || nombre.equalsIgnoreCase(uid((X509Certificate) keyStore.getCertificate(a))))) {
				logger.debug("Certificado encontrado : " + a);
				return a;
			}
		}
		throw new Exception("No se encuentra el certificado " + (nombre != null ? nombre : path));
	}

	/** UID del sujeto del certificado (el primero si hay varios), o null si no tiene */
	static String uid(X509Certificate cert) {
		// Upper-casing also matches "uid=". For example, "CN=X, UID=12345678Z+SERIALNUMBER=9"
		// gives "12345678Z".
		String nombre = cert.getSubjectX500Principal().toString().toUpperCase();
		int inicio = nombre.indexOf("UID=");
		if (inicio == -1) {
			return null;
		}
		int fin = nombre.indexOf(",", inicio);
		if (fin == -1) {
			fin = nombre.length();
		}
		String uid = nombre.substring(inicio + 4, fin);
		// A multi-valued attribute joins its parts with "+", and only the UID part is kept.
		if (uid.contains("+")) {
			uid = uid.substring(0, uid.indexOf("+")).trim();
		}
		return uid;
	}

	/** Longitud en bytes de la clave RSA del certificado */
	static int keySize(X509Certificate cert) {
		// This rounds bits up to whole bytes: a 2048-bit modulus gives 256, and a 2047-bit one
		// also gives 256.
		return (((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength() + 7) / 8;
	}

	public X509Certificate getCertificate() {
		return getCertChain()[0];
	}

	@SneakyThrows
	public X509Certificate[] getCertChain() {
		Certificate[] cadena = keyStore.getCertificateChain(alias);
		// Copying into X509Certificate[] throws ArrayStoreException if any chain element is not
		// X.509.
		return Arrays.copyOf(cadena, cadena.length, X509Certificate[].class);
	}

	public String getCertificateName() {
		return uid(getCertificate());
	}

	public int getKeySize() {
		return keySize(getCertificate());
	}

	/** Firma RSA PKCS#1 v1.5 de los datos con la clave del certificado */
	@SneakyThrows
	public byte[] sign(byte[] data) {
		// NONEwithRSA pads data without hashing it, so data must already be the digest and fit the
		// key length minus 11 bytes.
		Signature firma = Signature.getInstance("NONEwithRSA");
		firma.initSign((PrivateKey) keyStore.getKey(alias, pin != null ? pin.toCharArray() : null));
		firma.update(data);
		return firma.sign();
	}

	public String getPath() {
		return path;
	}

	public String getPasswordP12() {
		return pin;
	}

	public byte[] getBytesCertificate() {
		return null;
	}
}
