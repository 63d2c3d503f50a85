package es.renmedex.security.managers;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Acepta la selección al pulsar Intro, o Espacio fuera del campo del PIN.
 */
public class NewGraphicCertificateSelector$keyaddapter extends KeyAdapter {

	final NewGraphicCertificateSelector selector;

	public NewGraphicCertificateSelector$keyaddapter(NewGraphicCertificateSelector selector) {
		this.selector = selector;
	}

	public void keyPressed(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.VK_ENTER
				|| (event.getKeyCode() == KeyEvent.VK_SPACE && event.getSource() != selector.textPin)) {
			selector.acceptSelection();
		}
	}
}
