package es.renmedex.security.managers;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Al seleccionar un certificado con el ratón se actualiza el selector trading.
 */
public class TradingCertificateMouseListener extends MouseAdapter {

	final TradingGraphicCertificateManager manager;

	public TradingCertificateMouseListener(TradingGraphicCertificateManager manager) {
		this.manager = manager;
	}

	/**
	 * mouseReleased is used so the clicked row is already selected when the selector reads it.
	 */
	public void mouseReleased(MouseEvent e) {
		manager.certificateSelector.onCertificateChanged();
	}
}
