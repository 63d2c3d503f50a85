package es.renmedex.security.interfaces;

/**
 * Gestor de un certificado software: fichero PKCS#12 o almacén de Windows.
 */
public interface SoftwareCertificateManager extends CertificateManager {

	/** @return Ruta del fichero PKCS#12, o null si no es un fichero */
	String getPath();

	/** @return PIN del fichero PKCS#12, o null si no lo necesita */
	String getPasswordP12();

	/** @return Contenido del PKCS#12 en memoria, o null si se lee de la ruta */
	byte[] getBytesCertificate();
}
