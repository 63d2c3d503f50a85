package es.renmedex.security.managers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * El botón Borrar P12 quita el certificado seleccionado de la lista y del fichero de configuración.
 */
public class DeleteButtonListener implements ActionListener {

	final NewGraphicCertificateSelector selector;

	public DeleteButtonListener(NewGraphicCertificateSelector selector) {
		this.selector = selector;
	}

	/**
	 * Does nothing when no row is selected, because deleteCertificate returns early in that case.
	 */
	public void actionPerformed(ActionEvent e) {
		selector.deleteCertificate();
	}
}
