package es.renmedex.security.managers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * El botón Buscar P12 añade un fichero PKCS#12 a la lista y al fichero de configuración.
 */
public class BrowseButtonListener implements ActionListener {

	final NewGraphicCertificateSelector selector;

	public BrowseButtonListener(NewGraphicCertificateSelector selector) {
		this.selector = selector;
	}

	/**
	 * Delegates to the selector, which adds the chosen file only if its name ends in p12.
	 */
	public void actionPerformed(ActionEvent e) {
		selector.browseCertificate();
	}
}
