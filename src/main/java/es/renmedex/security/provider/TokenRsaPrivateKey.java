package es.renmedex.security.provider;

import es.renmedex.security.OmelSecurity;
import es.renmedex.security.interfaces.CertificateManager;
import es.renmedex.security.managers.BasicPKCS11CertificateManager;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * Objeto que representa la clave privada RSA del certificado X509 contenido en
 * el token / software
 */
public final class TokenRsaPrivateKey implements RSAPrivateKey {

	/** Identificador de la versión de la clase */
	private static final long serialVersionUID = 8477779344046179157L;

	/** Clave privada en el token */
	protected iaik.pkcs.pkcs11.objects.RSAPrivateKey tokenPrivateKey_;

	/**
	 * Inicializa un objeto que utiliza la clave privada del certificado X509
	 * para la autenticación por smartcard del usuario
	 */
	public TokenRsaPrivateKey() {
		// The token key is loaded only for a BasicPKCS11CertificateManager. Otherwise, or when
		// loading throws, tokenPrivateKey_ stays null and getModulus returns null.
		CertificateManager certManager = OmelSecurity.getCertificateManager();
		if (certManager instanceof BasicPKCS11CertificateManager) {
			BasicPKCS11CertificateManager pkcs11CertificateManager = (BasicPKCS11CertificateManager) certManager;
			try {
				tokenPrivateKey_ = pkcs11CertificateManager
						.getPrivateKey();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * @param privateKey clave privada
	 * @return esta misma clave
	 */
	private RSAPrivateKey checkTokenKey(
			final iaik.pkcs.pkcs11.objects.RSAPrivateKey privateKey) {
		BigInteger hexadecimalModulus = new BigInteger(privateKey.getModulus()
				.toString(false), 16);

		BigInteger regularModulus = new BigInteger(1, privateKey.getModulus()
				.getByteArrayValue());

		BigInteger alternativeModulus = new BigInteger(privateKey.getModulus()
				.getByteArrayValue());

		BigInteger pubExp = new BigInteger(privateKey.getPublicExponent()
				.getByteArrayValue());
		BigInteger pubExpL = new BigInteger(1, privateKey.getPublicExponent()
				.getByteArrayValue());

		privateKey.getPrivateExponent().setSensitive(false); // remove CKA_SENSITIVE
		privateKey.getPrivateExponent().setSensitive(true); // restore CKA_SENSITIVE
		return this;
	}

	/**
	 * @return Modulo de la clave
	 * @see java.security.interfaces.RSAKey#getModulus()
	 */
	public BigInteger getModulus() {
		if (tokenPrivateKey_ != null) {
			// Signum 1 reads the bytes as unsigned: 0x80 0x01 gives 32769, where the signed
			// constructor would give -32767.
			return new BigInteger(1, tokenPrivateKey_.getModulus()
					.getByteArrayValue());
		}
		return null;
	}

	/**
	 * @return Exponente de la clave
	 * @see java.security.interfaces.RSAPrivateKey#getPrivateExponent()
	 */
	public BigInteger getPrivateExponent() {
		BigInteger exponent = null;
		try {
			// Any failure, including a null token key or a token refusing to reveal the exponent,
			// is printed and yields null.
			exponent = new BigInteger(1, tokenPrivateKey_.getPrivateExponent()
					.getByteArrayValue());
		} catch (Exception ex) {
			System.err.println("Error : " + ex.getMessage());
		}
		return exponent;
	}

	/**
	 * @return Algoritmo de cifrado RSA
	 * @see java.security.Key#getAlgorithm()
	 */
	public String getAlgorithm() {
		return "RSA";
	}

	/**
	 * @return String con el formato X509
	 * @see java.security.Key#getFormat()
	 */
	public String getFormat() {
		return "X509";
	}

	/**
	 * @return array de bytes de la clave
	 * @see java.security.Key#getEncoded()
	 */
	public byte[] getEncoded() {
		return null;
	}
}
