package es.renmedex.security.pkcs11;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * Acceso a las tarjetas por PKCS#11. La librería del módulo se toma de la propiedad
 * del sistema "pkcs11.library".
 */
public class PKCS11Manager {

	private static final Logger logger = Logger.getLogger(PKCS11Manager.class);

	/** Módulo PKCS#11 abierto (no se confunda con java.lang.Module) */
	private static iaik.pkcs.pkcs11.Module module;

	/** Sesión con la tarjeta, con login hecho */
	private final Session session;

	/** Clave privada del certificado en la tarjeta */
	private final RSAPrivateKey privateKey;

	/** Certificado codificado (DER) */
	private final byte[] certificado;

	/**
	 * Abre el módulo PKCS#11 una sola vez.
	 * 
	 * @param obligatorio si es true, falla cuando no está configurada la librería;
	 *            si no, no se abre ninguna tarjeta
	 */
	@SneakyThrows
	public static synchronized void openPKCS11(boolean obligatorio) throws PKCS11Exception {
		// Later calls return at once whatever obligatorio is. module is set only after a
		// successful initialize, so a failed open can be retried.
		if (module != null) {
			return;
		}
		String libreria = System.getProperty("pkcs11.library");
		if (libreria == null || libreria.equals("")) {
			// An unset or empty property throws only when required. Otherwise module stays null
			// and getCertificateList returns an empty list.
			if (obligatorio) {
				throw new TokenException("No se ha configurado la librería PKCS#11 (pkcs11.library)");
			}
			logger.info("No se ha configurado la librería PKCS#11 (pkcs11.library)");
			return;
		}
		iaik.pkcs.pkcs11.Module nuevo = iaik.pkcs.pkcs11.Module.getInstance(libreria);
		nuevo.initialize(new DefaultInitializeArgs());
		// Assigned only after initialize succeeds.
		module = nuevo;
	}

	/**
	 * @return Etiquetas de los certificados de las tarjetas presentes
	 */
	public static Collection getCertificateList() throws TokenException {
		List etiquetas = new ArrayList();
		if (module == null) {
			return etiquetas;
		}
		for (Slot slot : tarjetas()) {
			Session sesion = slot.getToken().openSession(true, false, null, null);
			try {
				for (PKCS11Object cert : buscar(sesion, new X509PublicKeyCertificate())) {
					etiquetas.add(new String(((X509PublicKeyCertificate) cert).getLabel().getCharArrayValue()));
				}
			} finally {
				sesion.closeSession();
			}
		}
		return etiquetas;
	}

	/** Ranuras con una tarjeta presente e inicializada */
	private static List<Slot> tarjetas() throws TokenException {
		List<Slot> tarjetas = new ArrayList<Slot>();
		for (Slot slot : module.getSlotList(true)) {
			if (slot.getToken().getTokenInfo().isTokenInitialized()) {
				tarjetas.add(slot);
			}
		}
		return tarjetas;
	}

	private static PKCS11Object[] buscar(Session sesion, PKCS11Object plantilla) throws TokenException {
		sesion.findObjectsInit(plantilla);
		try {
			// At most 100 matches per search. findObjectsFinal always runs, so the session can
			// start the next search.
			return sesion.findObjects(100);
		} finally {
			sesion.findObjectsFinal();
		}
	}

	/**
	 * Busca la tarjeta con el certificado de la etiqueta dada, hace login con el PIN y
	 * localiza la clave privada del certificado.
	 */
	public PKCS11Manager(String etiqueta, String pin) throws TokenException {
		X509PublicKeyCertificate plantilla = new X509PublicKeyCertificate();
		plantilla.getLabel().setCharArrayValue(etiqueta.toCharArray());
		Session sesion = null;
		PKCS11Object[] certs = {};
		for (Slot slot : tarjetas()) {
			sesion = slot.getToken().openSession(true, false, null, null);
			try {
				certs = buscar(sesion, plantilla);
			} catch (TokenException e) {
				sesion.closeSession();
				throw e;
			}
			if (certs.length > 0) {
				break;
			}
			sesion.closeSession();
		}
		// With no card present, or no match on any card, certs stays empty and this throws.
		if (certs.length == 0) {
			throw new TokenException("No se encuentra el certificado " + etiqueta);
		}
		X509PublicKeyCertificate cert = (X509PublicKeyCertificate) certs[0];
		RSAPrivateKey clave = new RSAPrivateKey();
		// The private key is found by the certificate's CKA_ID.
		clave.getId().setByteArrayValue(cert.getId().getByteArrayValue());
		PKCS11Object[] claves;
		try {
			// A failed login or a missing key closes the session before the exception propagates.
			sesion.login(true, pin.toCharArray());
			claves = buscar(sesion, clave);
			if (claves.length == 0) {
				throw new TokenException("No se encuentra la clave privada del certificado " + etiqueta);
			}
		} catch (TokenException e) {
			sesion.closeSession();
			throw e;
		}
		session = sesion;
		privateKey = (RSAPrivateKey) claves[0];
		certificado = cert.getValue().getByteArrayValue();
	}

	/**
	 * Firma RSA PKCS#1 v1.5 (CKM_RSA_PKCS) de los datos con la clave de la tarjeta
	 */
	public synchronized byte[] sign(byte[] datos) throws TokenException {
		// synchronized because the single session is shared and each signInit must be followed by
		// its own sign. CKM_RSA_PKCS pads and signs the input as given and does no hashing.
		session.signInit(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS), privateKey);
		return session.sign(datos);
	}

	public RSAPrivateKey getPrivateKey() {
		return privateKey;
	}

	public byte[] getCertificado() {
		return certificado;
	}
}
