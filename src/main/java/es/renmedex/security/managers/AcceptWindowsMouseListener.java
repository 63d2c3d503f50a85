package es.renmedex.security.managers;

/**
 * Pulsar el botón Aceptar (plataformas windows) acepta la selección.
 */
public class AcceptWindowsMouseListener extends AcceptMouseListener {

	/**
	 * Adds no behaviour of its own; a click still calls acceptSelection on the selector.
	 */
	public AcceptWindowsMouseListener(NewGraphicCertificateSelector selector) {
		super(selector);
	}
}
