package es.renmedex.security.managers;

/**
 * Al cerrar la ventana del selector (plataformas windows) se termina la aplicación.
 */
public class WindowCloseWindowsListener extends WindowCloseListener {

	/**
	 * Adds no behaviour of its own; closing is handled by WindowCloseListener.
	 */
	public WindowCloseWindowsListener(NewGraphicCertificateSelector selector) {
		super(selector);
	}
}
