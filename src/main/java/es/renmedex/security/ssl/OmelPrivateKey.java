package es.renmedex.security.ssl;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * Implementación de la interfaz <code>PrivateKey</code> (JSSE) que irá asociada
 * a la criptografía asimétrica realizada por el módulo OMEL
 * 
 */

public final class OmelPrivateKey implements RSAPrivateKey {

	/**
	 * Devuelve el módulo de la clave RSA
	 * 
	 * Siempre devuelve <code>null</code>
	 * 
	 * @return Nulo
	 * 
	 * @see RSAPrivateKey#getModulus()
	 */
	public final BigInteger getModulus() {
		// This and getPrivateExponent return null, so code that sizes or uses the key through its
		// RSA parameters has nothing to work with.
		return null;
	}

	/**
	 * Devuelve el exponente privado de la clave RSA
	 * 
	 * Siempre devuelve <code>null</code>
	 * 
	 * @return Nulo
	 * 
	 * @see RSAPrivateKey#getPrivateExponent()
	 */
	public final BigInteger getPrivateExponent() {
		return null;
	}

	/**
	 * Devuelve el algoritmo utilizado por la clave RSA
	 * 
	 * @return RSA
	 * 
	 * @see RSAPrivateKey#getAlgorithm()
	 */
	public final String getAlgorithm() {
		// Reports RSA so the key is matched to RSA algorithms, such as the RSA/ECB/PKCS1Padding
		// cipher registered by OmelSoftwareProvider.
		return "RSA";
	}

	/**
	 * Devuelve el formato de la clave RSA
	 * 
	 * @return X509
	 * 
	 * @see RSAPrivateKey#getFormat()
	 */
	public final String getFormat() {
		return "X509";
	}

	/**
	 * Devuelve los datos codificados de la clave RSA
	 * 
	 * Siempre devuelve nulo
	 * 
	 * @return Nulo
	 * 
	 * @see RSAPrivateKey#getEncoded()
	 */
	public final byte[] getEncoded() {
		return null;
	}

}
