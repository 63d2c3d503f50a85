package es.renmedex.security.interfaces;

import java.security.cert.X509Certificate;

/**
 * Gestor del certificado con el que se autentica y firma el usuario.
 */
public interface CertificateManager {

	/** @return Certificado del usuario */
	X509Certificate getCertificate();

	/** @return Cadena de certificados, empezando por el del usuario */
	X509Certificate[] getCertChain();

	/** @return UID del sujeto del certificado */
	String getCertificateName();

	/**
	 * @param data Datos a firmar
	 * @return Firma RSA PKCS#1 v1.5 de los datos
	 */
	byte[] sign(byte[] data);

	/** @return Longitud de la clave en bytes */
	int getKeySize();
}
