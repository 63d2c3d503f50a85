package es.renmedex.security.managers;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Pulsar el botón Aceptar del selector trading acepta la selección.
 */
public class AcceptButtonMouseAdapter extends MouseAdapter {

	final TradingGraphicCertificateSelector selector;

	public AcceptButtonMouseAdapter(TradingGraphicCertificateSelector selector) {
		this.selector = selector;
	}

	/**
	 * Any mouse button's click accepts. Activating the button from the keyboard does not reach
	 * this handler.
	 */
	public void mouseClicked(MouseEvent e) {
		selector.acceptSelection();
	}
}
