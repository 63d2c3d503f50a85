package es.renmedex.security.managers;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Al seleccionar un certificado con el teclado se actualiza el selector trading.
 */
public class CertificateKeyListener2 extends KeyAdapter {

	final TradingGraphicCertificateManager manager;

	public CertificateKeyListener2(TradingGraphicCertificateManager manager) {
		this.manager = manager;
	}

	public void keyReleased(KeyEvent e) {
		manager.certificateSelector.onCertificateChanged();
	}
}
