package es.renmedex.security.managers;

import java.security.PrivateKey;

import javax.crypto.Cipher;

/**
 * Firma RSA PKCS#1 v1.5 con una clave privada: el cifrado "RSA/ECB/PKCS1Padding"
 * con la clave privada, que para la clave de la tarjeta sirve el proveedor OMEL.
 */
public class NuevaFirma {

	/** Clave privada de firma */
	private PrivateKey signatureKey_;

	public void setSignatureKey_(PrivateKey signatureKey) {
		this.signatureKey_ = signatureKey;
	}

	/**
	 * The private-key encryption returns the raw PKCS#1 v1.5 signature block. datos is signed as
	 * given and must fit the key length minus 11 bytes.
	 */
	public byte[] signData(byte[] datos) throws Exception {
		Cipher cifrador = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cifrador.init(Cipher.ENCRYPT_MODE, signatureKey_);
		return cifrador.doFinal(datos);
	}
}
