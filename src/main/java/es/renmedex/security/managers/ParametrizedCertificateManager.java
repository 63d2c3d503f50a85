package es.renmedex.security.managers;

/**
 * Gestor de un certificado de tarjeta con la etiqueta y el PIN dados.
 */
public class ParametrizedCertificateManager extends BasicPKCS11CertificateManager {

	/**
	 * name and pin are assigned after the base constructor has run, so that constructor cannot see
	 * them.
	 */
	public ParametrizedCertificateManager(String name, String pin) {
		this.name = name;
		this.pin = pin;
	}
}
