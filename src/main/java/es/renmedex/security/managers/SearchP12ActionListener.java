package es.renmedex.security.managers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * El botón Buscar P12 del selector trading añade un fichero PKCS#12 a la lista y a la configuración.
 */
public class SearchP12ActionListener implements ActionListener {

	final TradingGraphicCertificateSelector selector;

	public SearchP12ActionListener(TradingGraphicCertificateSelector selector) {
		this.selector = selector;
	}

	/**
	 * All the work is done by the selector, and this listener keeps no state.
	 */
	public void actionPerformed(ActionEvent e) {
		selector.addP12Certificate();
	}
}
