package es.renmedex.security.managers;

import es.renmedex.security.interfaces.CertificateManager;
import es.renmedex.security.pkcs11.PKCS11Manager;
import es.renmedex.security.provider.TokenRsaPrivateKey;

import iaik.pkcs.pkcs11.objects.RSAPrivateKey;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * Gestor de un certificado de tarjeta inteligente, accedido por PKCS#11.
 */
public class BasicPKCS11CertificateManager implements CertificateManager {

	static final Logger logger = Logger.getLogger(BasicPKCS11CertificateManager.class);

	/** Etiqueta del certificado en la tarjeta */
	protected String name;

	/** PIN de la tarjeta */
	protected String pin;

	/** Sesión abierta con la tarjeta */
	private PKCS11Manager pkcs11Manager;

	/** Certificado leído de la tarjeta */
	private X509Certificate certificate;

	/**
	 * Abre la sesión con la tarjeta que tiene el certificado, hace login con el PIN
	 * (un PIN erróneo o bloqueado lanza PKCS11Exception) y guarda la clave de firma en
	 * ThreadDatos bajo el nombre del certificado.
	 */
	public void initPKCS11Connection() throws Exception {
		// The PKCS#11 module must be open before a session can be created on the card.
		PKCS11Manager.openPKCS11(true);
		pkcs11Manager = new PKCS11Manager(name, pin);
		// The DER bytes read from the card become the certificate that the name and key size are
		// derived from.
		certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(pkcs11Manager.getCertificado()));
		// Must run after the certificate is parsed, because the map key is the UID taken from that
		// certificate.
		ThreadDatos.getHtSignatureKey().put(getCertificateName(), new TokenRsaPrivateKey());
		logger.info("Sesión abierta con la tarjeta para el certificado " + name);
	}

	public PKCS11Manager getPKCS11Manager() {
		return pkcs11Manager;
	}

	public RSAPrivateKey getPrivateKey() {
		return pkcs11Manager.getPrivateKey();
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public X509Certificate[] getCertChain() {
		// The chain holds only the card certificate, with no issuer certificates.
		return new X509Certificate[] { certificate };
	}

	public String getCertificateName() {
		// Reuses the software manager helpers, so card and file certificates are named and sized
		// the same way.
		return ParametrizedSoftwareCertificateManager.uid(certificate);
	}

	public int getKeySize() {
		return ParametrizedSoftwareCertificateManager.keySize(certificate);
	}

	/** Firma RSA PKCS#1 v1.5 de los datos en la tarjeta */
	@SneakyThrows
	public byte[] sign(byte[] data) {
		return pkcs11Manager.sign(data);
	}
}
