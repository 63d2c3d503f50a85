package es.renmedex.security.managers;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Al seleccionar un certificado con el teclado se actualiza el selector.
 */
public class CertificateKeyListener extends KeyAdapter {

	final GraphicCertificateManager manager;

	public CertificateKeyListener(GraphicCertificateManager manager) {
		this.manager = manager;
	}

	/**
	 * Key release is used so the table selection has already moved when it is read.
	 */
	public void keyReleased(KeyEvent e) {
		manager.selector.handleSelectionEvent();
	}
}
