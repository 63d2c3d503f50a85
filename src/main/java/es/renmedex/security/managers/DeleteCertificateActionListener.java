package es.renmedex.security.managers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * El botón Borrar P12 del selector trading quita el certificado seleccionado de la lista y de la configuración.
 */
public class DeleteCertificateActionListener implements ActionListener {

	final TradingGraphicCertificateSelector selector;

	public DeleteCertificateActionListener(TradingGraphicCertificateSelector selector) {
		this.selector = selector;
	}

	/**
	 * Calls the trading selector's removeCertificate, not the deleteCertificate method of
	 * NewGraphicCertificateSelector.
	 */
	public void actionPerformed(ActionEvent e) {
		selector.removeCertificate();
	}
}
