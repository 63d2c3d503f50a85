/*
 * Shows a selector error in red on a light green background, with one accept button that disposes
 * of the dialog. Its size is 450 by 150 passed through CertificateConfig.scaleForResolution.
 */
package es.renmedex.security.managers;

import es.renmedex.config.CertificateConfig;
import es.renmedex.security.messages.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Diálogo que muestra un error del selector de certificados; Aceptar lo cierra.
 */
public class MuestraErrorCertificateSelector extends JDialog {

	private static final long serialVersionUID = 1L;

	/** Etiqueta con el mensaje de error */
	JLabel messageLabel = new JLabel();

	/** Botón aceptar */
	JButton acceptButton = new JButton();

	public MuestraErrorCertificateSelector(Frame owner, String title, boolean modal, String message) {
		super(owner, title, modal);
		// The button panel and the content pane both use this color, so the dialog shows a single
		// background.
		Color backgroundColor = new Color(223, 232, 202);
		messageLabel.setText(message);
		messageLabel.setForeground(Color.RED);
		// A 15-pixel empty border on each side keeps the message away from the dialog edges.
		messageLabel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		acceptButton.setText(Messages.getBundle().getString("graphicCertificateSelector.botonAceptar"));
		// Accept only disposes of the dialog. When modal is true, the caller's setVisible(true)
		// stays blocked until this dispose runs.
		acceptButton.addActionListener(e -> dispose());
		JPanel botones = new JPanel();
		botones.setBackground(backgroundColor);
		botones.add(acceptButton);
		getContentPane().setBackground(backgroundColor);
		getContentPane().add(messageLabel, BorderLayout.CENTER);
		getContentPane().add(botones, BorderLayout.SOUTH);
		setSize(new Dimension(CertificateConfig.scaleForResolution(450), CertificateConfig.scaleForResolution(150)));
	}
}
