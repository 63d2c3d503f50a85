package es.renmedex.security.managers;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * La lista de URLs solo se puede usar mientras está elegido el entorno "Otros".
 */
public class OtherButtonChangeListener implements ChangeListener {

	final TradingGraphicCertificateSelector selector;

	public OtherButtonChangeListener(TradingGraphicCertificateSelector selector) {
		this.selector = selector;
	}

	/**
	 * This fires on any change of the button model, including rollover and press, so it mirrors
	 * isSelected each time.
	 */
	public void stateChanged(ChangeEvent e) {
		boolean otros = selector.otherButton.isSelected();
		selector.comboUrl.setEnabled(otros);
		selector.comboUrl.setBackground(otros ? selector.enabledColor : selector.disabledColor);
	}
}
