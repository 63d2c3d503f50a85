/*
 * Forwards a mouse click on the accept button to the selector's acceptSelection.
 */
package es.renmedex.security.managers;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Pulsar el botón Aceptar acepta la selección.
 */
public class AcceptMouseListener extends MouseAdapter {

	final NewGraphicCertificateSelector selector;

	public AcceptMouseListener(NewGraphicCertificateSelector selector) {
		this.selector = selector;
	}

	/**
	 * Fires only for a full press and release on the button, not for a press alone.
	 */
	public void mouseClicked(MouseEvent e) {
		selector.acceptSelection();
	}
}
