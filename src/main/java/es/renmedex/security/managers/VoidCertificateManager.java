/*
 * CertificateManager with no certificate behind it: the getters return null, an empty name or
 * zero, and sign returns null rather than a signature.
 */
package es.renmedex.security.managers;

import es.renmedex.security.interfaces.CertificateManager;

import java.security.cert.X509Certificate;

public class VoidCertificateManager implements CertificateManager
{

	public X509Certificate getCertificate()
	{
		return null;
	}

	public X509Certificate[] getCertChain() {
		return null;
	}

	public String getCertificateName() {
		return "";
	}

	public byte[] sign(byte[] data) {
		return null;
	}

	public int getKeySize() {
		return 0;
	}
	

}
