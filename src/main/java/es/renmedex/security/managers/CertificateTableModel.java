package es.renmedex.security.managers;

import javax.swing.table.DefaultTableModel;

/**
 * Modelo de la tabla de certificados: sus celdas no se pueden editar.
 */
public class CertificateTableModel extends DefaultTableModel {

	private static final long serialVersionUID = 1L;
	final GraphicCertificateManager manager;

	public CertificateTableModel(GraphicCertificateManager manager) {
		this.manager = manager;
	}

	/**
	 * Read-only cells keep the label in column 0 and the type key in column 1 unchanged.
	 */
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
