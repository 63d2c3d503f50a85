package es.renmedex.security.managers;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Al seleccionar un certificado con el ratón se actualiza el selector.
 */
public class CertificateMouseListener extends MouseAdapter {

	final GraphicCertificateManager manager;

	public CertificateMouseListener(GraphicCertificateManager manager) {
		this.manager = manager;
	}

	/**
	 * On release the click has already changed the table selection that is read.
	 */
	public void mouseReleased(MouseEvent e) {
		manager.selector.handleSelectionEvent();
	}
}
