package es.renmedex.security.managers;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Al cerrar la ventana del selector se termina la aplicación.
 */
public class WindowCloseListener extends WindowAdapter {

	final NewGraphicCertificateSelector selector;

	public WindowCloseListener(NewGraphicCertificateSelector selector) {
		this.selector = selector;
	}

	/**
	 * Passes every window closing to the selector's closeApplication; this listener does not
	 * dispose the window.
	 */
	public void windowClosing(WindowEvent e) {
		selector.closeApplication();
	}
}
