package es.renmedex.security.managers;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Al seleccionar un certificado con el teclado se actualiza el selector trading.
 */
public class TradingCertificateKeyListener extends KeyAdapter {

	final TradingGraphicCertificateManager manager;

	public TradingCertificateKeyListener(TradingGraphicCertificateManager manager) {
		this.manager = manager;
	}

	/**
	 * keyReleased is used so the table selection has already moved when the selector reads it.
	 */
	public void keyReleased(KeyEvent e) {
		manager.certificateSelector.onCertificateChanged();
	}
}
