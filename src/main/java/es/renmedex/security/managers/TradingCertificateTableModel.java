package es.renmedex.security.managers;

import javax.swing.table.DefaultTableModel;

/**
 * Modelo de la tabla de certificados del selector trading: sus celdas no se pueden editar.
 */
public class TradingCertificateTableModel extends DefaultTableModel {

	private static final long serialVersionUID = 1L;
	final TradingGraphicCertificateManager manager;

	public TradingCertificateTableModel(TradingGraphicCertificateManager manager) {
		this.manager = manager;
	}

	/**
	 * Editing would let the user overwrite the type key that MyRenderer turns into a label and
	 * icon.
	 */
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
