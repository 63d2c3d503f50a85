package es.renmedex.security.managers;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Al cerrar la ventana del selector trading se termina la aplicación.
 */
public class SelectorWindowAdapter extends WindowAdapter {

	final TradingGraphicCertificateSelector selector;

	public SelectorWindowAdapter(TradingGraphicCertificateSelector selector) {
		this.selector = selector;
	}

	/**
	 * Closing the window from its title bar ends the application instead of only hiding the
	 * dialog.
	 */
	public void windowClosing(WindowEvent e) {
		selector.closeApplication();
	}
}
