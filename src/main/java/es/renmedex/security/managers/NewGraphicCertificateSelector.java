/*
 * A Swing dialog lists certificates in a table, takes a PIN and stores the chosen certificate and
 * its PIN in public fields. Callers read those fields once the dialog hides. Two layouts exist.
 * initLayout uses fixed pixel positions and shows only the table and the PIN. initWindowsLayout
 * scales every size, sets the Windows classic look and adds buttons to browse for and delete .p12
 * files, plus an optional red message. The three HashSets hold Object[] pairs of {displayed name,
 * real identifier}. certList_CertSelected uses them to enable or disable the PIN field and the
 * delete button. acceptSelection uses them to swap the chosen name for its identifier and set
 * soporte.
 */
package es.renmedex.security.managers;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.table.DefaultTableModel;

import oracle.jdeveloper.layout.XYLayout;

import org.apache.log4j.Logger;

import es.renmedex.config.CertificateConfig;
import es.renmedex.config.ExtensionFileFilter;
import es.renmedex.security.messages.Messages;

/**
 * <p>
 * Título: NewGraphicCertificateSelector.java
 * </p>
 * <p>
 * Descripción: Contiene la pantalla que nos permite seleccionar un
 * certificado de entre una lista de certificados software, una lista de
 * certificados de Windows y, para tarjetas inteligentes, de la lista de los
 * que trae la tarjeta insertada
 * </p>
 */
public class NewGraphicCertificateSelector extends JDialog {
	
	/** Logger */
    static final Logger LOGGER = Logger.getLogger(NewGraphicCertificateSelector.class);
    
    /** Alias del certificado seleccionado */
    public String certSelected = null;
    
    /** PIN introducido */
    public String pinSelected = null;
    
    /** Panel que contiene a la lista de los certificados a elegir */
	public JPanel jPanelCertificado = new JPanel();
	
	/** Panel scroll para visualizar la lista [no visible] */
	public JScrollPane scrollcertTable;
	
	/** Elemen JTable que visualiza la lista de certificados [no visible] */
	public JTable certTable = new JTable();
	
	/** Lista que contiene los certificados a visualizar [no visible] */
	public Vector listaCertificados = new Vector();
	
	/** Color de fondo de la ventana */
	private final Color backgroundColor = new Color(223, 232, 202);
	
	/** Ultima fila seleccionada */
	public static int ultimoFilaSeleccionada = 0;
	
	/** Lista de los id de los certificados sotware */
	public ArrayList certificadosList = new ArrayList();
	
	/** Campo de texto para introducir el PIN */
	public JPasswordField textPin = new JPasswordField();
	
	/** Label del campo "Pin" */
	private JLabel pinLabel = new JLabel();
	
	/** Label para los mensajes a visualizar */
	private JLabel messageLabel = new JLabel();
	
	/** Botón aceptar */
	private JButton acceptButton = new JButton();
	
	/** Patch scroll para la visualización de la lista de certificados */
	public javax.swing.JScrollPane scrollpane;
	
	/**
	 * browseButton and bBorrarCertificado get text, listeners and bounds only in
	 * initWindowsLayout; in the other layout they stay unconfigured and off screen.
	 */
	private javax.swing.JButton browseButton = new javax.swing.JButton();
	public javax.swing.JButton bBorrarCertificado = new javax.swing.JButton();
	JFileChooser fileChooser = new JFileChooser();

	/**
	 * Starts as "tarjeta" and is changed only by acceptSelection, to "software" or "windows", when
	 * the chosen name matches a pair in the matching set.
	 */
	String soporte = "tarjeta";
	/**
	 * Path handed to CertificateConfig when a certificate is written or removed; it stays empty
	 * until setFicheroConfig is called.
	 */
	String ficheroConfig = "";
	/**
	 * Each element is an Object[] {name, identifier}; arrays compare by identity, so adding the
	 * same file twice stores two separate entries.
	 */
	HashSet certificadosSofware = new HashSet();
	HashSet certificadosWindows = new HashSet();
	HashSet certificadosTarjetaInsertada = new HashSet();

	String[] listaExtensiones = {".p12"};


	
	/**
	 * Builds an ownerless, non-modal dialog; any exception during layout is logged and leaves a
	 * partly built window.
	 */
	public NewGraphicCertificateSelector(String titleCertSelector) {
		super((Frame) null, titleCertSelector, false);
		try {
			initLayout(titleCertSelector);
		} catch (Exception ex) {
			LOGGER.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), ex);
		}
	}
	
	/**
	 * Same as the plain layout, but with a caller-chosen owner and modality.
	 */
	public NewGraphicCertificateSelector(Frame owner, String titleCertSelector, boolean modal) {
		super(owner, titleCertSelector, modal);
		try {
			initLayout(titleCertSelector);
		} catch (Exception ex) {
			LOGGER.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), ex);
		}
	}

	/**
	 * Builds the scaled layout with browse and delete buttons instead of the fixed-pixel one.
	 */
	public NewGraphicCertificateSelector(Frame owner, String titleCertSelector, boolean modal, File certificadoWindows) {
		super(owner, titleCertSelector, modal);
		try {
			initWindowsLayout(titleCertSelector);
		} catch (Exception ex) {
			LOGGER.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), ex);
		}
	}
	
	/**
	 * The message is set before the layout is built, because initWindowsLayout adds messageLabel
	 * only when it already has text. The cast means owner must be a JFrame or null, or a
	 * ClassCastException is thrown.
	 */
	public NewGraphicCertificateSelector(Frame owner, String titleCertSelector, boolean modal, File certificadoWindows, String texto) {
		super((JFrame)owner, titleCertSelector, modal);
		if (texto != null && !texto.equalsIgnoreCase("")) {
			this.messageLabel.setText(texto);
		}
		try {
			initWindowsLayout(titleCertSelector);
		} catch (Exception ex) {
			LOGGER.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), ex);
		}
	}
	
	/**
	 * Obtiene una imagen a partir de un recurso
	 * 
	 * @param file
	 *            Nombre del fichero
	 * @return Imagen cargada, o null si no se ha podido obtener
	 */
	protected static Image getImageM(String file) {
		Image image = null;
		Toolkit toolkit = null;
		try {
			toolkit = Toolkit.getDefaultToolkit();
			if (file != null) {
				// The resource path resolves relative to this class's package unless it starts
				// with "/"; failures are logged and null is returned.
				image = toolkit.createImage(NewGraphicCertificateSelector.class.getResource(file));
			}
		} catch (Exception e) {
			LOGGER.error(
					"Se ha producido una excepción en DescarAutoPanel.getImageM(): " + e);
			LOGGER.error(
					"No se ha podido obtener la imagen: " + file);
		}
		return image;
	}	
		
	/**
	 * It creates the graphic components of the window
	 */
	private void initLayout(String titleCertSelector) {
		this.setTitle(titleCertSelector);
		this.setSize(new Dimension(600, 350));
		this.setBackground(backgroundColor);
		// The null layout means every component is positioned only by its setBounds call.
		this.getContentPane().setLayout(null);
			
		/* Closing the window exits the application */
		this.addWindowListener(new WindowCloseListener(this));

		/* Panel that will contain the list of the available certificates */
		jPanelCertificado.setBounds(new Rectangle(10, 5, 575, 270));
		jPanelCertificado.setBorder(BorderFactory.
				createTitledBorder(Messages.getBundle().getString(
						"graphicCertificateSelector.tituloBorde")));
		jPanelCertificado.setBackground(backgroundColor);
		jPanelCertificado.setLayout(null);

		/* Text field that contains the PIN*/
		textPin.setBounds(new Rectangle(65, 175, 290, 25));
		/* Pin label */
		pinLabel.setText(Messages.getBundle().getString(
				"graphicCertificateSelector.pin"));
		pinLabel.setBounds(new Rectangle(25, 175, 35, 25));
		pinLabel.setFont(new java.awt.Font("Dialog", Font.BOLD, 14));
		/* Accept button */
		acceptButton.setText(Messages.getBundle().getString(
				"graphicCertificateSelector.botonAceptar"));
		// The accept button goes straight onto the dialog, not into the bordered panel, at
		// absolute coordinates.
		this.add(acceptButton);
		acceptButton.setBounds(new Rectangle(17, 230, 80, 35));
		acceptButton.addMouseListener(new AcceptMouseListener(this));
		/* Link the keys to the fuctions buttons */
		textPin.addKeyListener(new keyaddapter());
		pinLabel.addKeyListener(new keyaddapter());
		acceptButton.addKeyListener(new keyaddapter());
		addKeyListener(new keyaddapter());
		
		jPanelCertificado.add(pinLabel, null);
		jPanelCertificado.add(textPin, null);

		scrollcertTable = new JScrollPane(certTable);
		scrollcertTable.setBounds(new Rectangle(15, 20, 545, 145));
		jPanelCertificado.add(scrollcertTable, null);
		this.getContentPane().add(jPanelCertificado, null);

		this.getContentPane().setBackground(backgroundColor);
	}	
	
	/**
	 * Crea los componentes gráficos para plataformas windows 
	 * @param titleCertSelector título de la ventana
	 */
	private void initWindowsLayout(String titleCertSelector) throws ClassNotFoundException, IllegalAccessException, InstantiationException, UnsupportedLookAndFeelException {
		// Changes the look and feel for the whole application; if it fails, the rest of this
		// layout is skipped and the constructor only logs the exception.
		UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsClassicLookAndFeel");
		this.setTitle(titleCertSelector);
		// Every coordinate, size and font size here goes through scaleForResolution, so positions
		// keep their proportions relative to one another.
		this.setSize(new Dimension(CertificateConfig.scaleForResolution(600), CertificateConfig.scaleForResolution(350)));
		this.setBackground(backgroundColor);
		this.getContentPane().setLayout(null);

		/* Al cerrar la ventana se termina la aplicación */
		this.addWindowListener(new WindowCloseWindowsListener(this));

		/* Panel que contendrá la lista de los certificados posibles */
		jPanelCertificado.setBounds(new Rectangle(CertificateConfig.scaleForResolution(10), CertificateConfig.scaleForResolution(5), CertificateConfig.scaleForResolution(575), CertificateConfig.scaleForResolution(240)));
		jPanelCertificado.setBorder(BorderFactory.
				createTitledBorder(Messages.getBundle().getString(
						"graphicCertificateSelector.tituloBorde")));
		jPanelCertificado.setBackground(backgroundColor);
		jPanelCertificado.setLayout(new XYLayout());

		/* Campo de texto sobre el que introducir el PIN */
		textPin.setBounds(new Rectangle(CertificateConfig.scaleForResolution(120), CertificateConfig.scaleForResolution(255), CertificateConfig.scaleForResolution(290), CertificateConfig.scaleForResolution(25)));
		/* Etiqueta del Pin */
		pinLabel.setText(Messages.getBundle().getString(
				"graphicCertificateSelector.pin"));
		pinLabel.setBounds(new Rectangle(CertificateConfig.scaleForResolution(80), CertificateConfig.scaleForResolution(255), CertificateConfig.scaleForResolution(35), CertificateConfig.scaleForResolution(25)));
		pinLabel.setFont(new java.awt.Font("Dialog", Font.BOLD, CertificateConfig.scaleForResolution(14)));
		/* Botón aceptar */
		acceptButton.setText(Messages.getBundle().getString(
				"graphicCertificateSelector.botonAceptar"));
		this.add(acceptButton);
		acceptButton.setBounds(new Rectangle(CertificateConfig.scaleForResolution(420), CertificateConfig.scaleForResolution(250), CertificateConfig.scaleForResolution(80), CertificateConfig.scaleForResolution(35)));
		acceptButton.addMouseListener(new AcceptWindowsMouseListener(this));
		/* Asociar las teclas a las funciones de los botones */
		textPin.addKeyListener(new keyaddapter());
		pinLabel.addKeyListener(new keyaddapter());
		acceptButton.addKeyListener(new keyaddapter());
		addKeyListener(new keyaddapter());
		
		// messageLabel is added only when the constructor supplied non-empty text, so the area
		// below the PIN stays empty otherwise.
		if (messageLabel.getText() != null && !messageLabel.getText().equalsIgnoreCase("")) {
			/* Etiqueta del Mensaje */
			messageLabel.setBounds(new Rectangle(CertificateConfig.scaleForResolution(120), CertificateConfig.scaleForResolution(285), CertificateConfig.scaleForResolution(570), CertificateConfig.scaleForResolution(20)));
			messageLabel.setFont(new java.awt.Font("Dialog", Font.BOLD, CertificateConfig.scaleForResolution(12)));
			messageLabel.setForeground(Color.RED);
			this.add(messageLabel);
		}
		
		// The PIN label and field go directly onto the dialog; the panel's XYLayout does not place
		// them.
		this.add(pinLabel);
		this.add(textPin);

		browseButton.setText(Messages.getBundle().getString(
				"graphicCertificateSelector.botonBuscarP12"));
		browseButton.addActionListener(new BrowseButtonListener(this));
		this.add(browseButton);
		browseButton.setBounds(new Rectangle(CertificateConfig.scaleForResolution(102), CertificateConfig.scaleForResolution(195), CertificateConfig.scaleForResolution(175), CertificateConfig.scaleForResolution(35)));

		bBorrarCertificado.setText(Messages.getBundle().getString(
				"graphicCertificateSelector.botonBorrarP12"));
		bBorrarCertificado.addActionListener(new DeleteButtonListener(this));
		this.add(bBorrarCertificado);
		bBorrarCertificado.setBounds(new Rectangle(CertificateConfig.scaleForResolution(292), CertificateConfig.scaleForResolution(195), CertificateConfig.scaleForResolution(175), CertificateConfig.scaleForResolution(35)));

		
		this.getContentPane().add(jPanelCertificado);
		this.getContentPane().setBackground(backgroundColor);
	}
		
	/**
	 * Acción a realizar cuando se pulsa el botón Aceptar
	 */
	void acceptSelection() {
		// Defaulting to 0 means Accept with no selected row uses the first row.
		int fila = 0;

		// With an empty table the method returns and leaves certSelected and pinSelected
		// unchanged.
		if (certTable.getRowCount() == 0)
			return;

		if ( certTable.getSelectedRow() != -1 )
		{
			fila = certTable.getSelectedRow();
		}
		// Column 0 holds the displayed name that the pair sets are matched against.
		this.certSelected = (String) certTable.getModel().getValueAt(fila, 0);
		this.pinSelected = new String(textPin.getPassword());
		LOGGER.info("Botón aceptar pulsado ...");
		// Names are matched ignoring case. For example, row "firma.p12" with pair {"firma.p12",
		// "C:\certs\firma.p12"} becomes certSelected "C:\certs\firma.p12" with soporte "software".
		// The Windows loop then compares that new value against the Windows names.
		Iterator itera = certificadosSofware.iterator();
		Object[] param = null;
		while (itera.hasNext()) {
			param = (Object[])itera.next();
			if (certSelected.equalsIgnoreCase((String)param[0])) {
				this.certSelected = (String)param[1];
				this.soporte="software";
			}
		}
		itera = certificadosWindows.iterator();
		while (itera.hasNext()) {
			param = (Object[])itera.next();
			if (certSelected.equalsIgnoreCase((String)param[0])){
				this.certSelected = (String)param[1];
				this.soporte="windows";
			}
		}

		LOGGER.info(" Certificado seleccionado : " + this.certSelected);
		
		// The dialog hides only if the PIN field is disabled or non-empty; otherwise it stays
		// open, even though certSelected and pinSelected are already set.
		if (textPin.isEnabled()) {
			if (!pinSelected.equals("")) {
				this.hide();
			}
		} else {
			this.hide();
		}
	}
		
	/**
	 * Cierra la aplicacion
	 */
	void closeApplication() {
		// Results are cleared so a reader sees null; System.exit ends the JVM, so nothing runs
		// after this call.
		this.certSelected = null;
		this.pinSelected = null;
		LOGGER.info("Se cierra la aplicacion por pulsar en el boton de cierre.");
		System.exit(0);
	}

	/**
	 * Only sets a scaled size; no components, listeners or look and feel are set up.
	 */
	public NewGraphicCertificateSelector() {
		try {
			this.setSize(new Dimension(CertificateConfig.scaleForResolution(619), CertificateConfig.scaleForResolution(551)));
		}
		catch(Exception e) {
			LOGGER.error("Error NewGraphicCertificateSelector().", e);
			e.printStackTrace();
		}
	}
	
	private void setDefaultSize() {
		this.setSize(new Dimension(CertificateConfig.scaleForResolution(619), CertificateConfig.scaleForResolution(551)));
	}
	
	void browseCertificate() {
		// The file filter and a fixed starting directory are reset on every call, so earlier
		// navigation in the chooser is not kept.
		fileChooser.setFileFilter(new ExtensionFileFilter("p12"));
		fileChooser.setCurrentDirectory(new File("c:/"));
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
        	// Only the ending is checked, and only as "p12" or "P12": "a.p12" and "a.P12" are
        	// accepted, while "a.pfx" is only logged.
        	if (fileChooser.getSelectedFile().getName().endsWith("p12") || fileChooser.getSelectedFile().getName().endsWith("P12")){
        		// The file is recorded three ways: as a {file name, absolute path} pair, in the
        		// config file, and as a table row. The row goes in at index min(1, rowCount), so
        		// it is at the top of an empty table and just below the first row otherwise. Its
        		// second column holds a message key, not translated text. The cast requires the
        		// table model to be a DefaultTableModel.
        		certificadosSofware.add(new Object[] {fileChooser.getSelectedFile().getName(), fileChooser.getSelectedFile().getAbsolutePath()});
        		CertificateConfig.writeCertificate(ficheroConfig, fileChooser.getSelectedFile().getAbsolutePath());
        		((DefaultTableModel)certTable.getModel()).insertRow(Math.min(1, certTable.getRowCount()), new Object[] { fileChooser.getSelectedFile().getName(), "graphicCertificateSelector.certificadoP12" });
        	}
        	else
        		LOGGER.error("El fichero no tiene extensión .p12");
        }
        else 
        	LOGGER.info("Apertura de fichero abortada por el usuario");
	}
	
	/**
	 * Deletes the selected row; with no selection it does nothing.
	 */
	void deleteCertificate(){
		if (certTable.getSelectedRow() == -1)
			return;
		//Selecciona el alias del certificado
		this.certSelected = (String) certTable.getModel().getValueAt(certTable.getSelectedRow(), 0);
		// The config entry is removed by the displayed name in column 0, while browseCertificate
		// wrote the absolute path.
		CertificateConfig.removeCertificate(ficheroConfig, this.certSelected);
		int numfil = certTable.getSelectedRow();
		((DefaultTableModel)certTable.getModel()).removeRow(numfil);
		// If rows remain, row 0 is selected and the PIN and delete controls are refreshed for it.
		if (certTable.getRowCount() == 0)
			return;
		certTable.setRowSelectionInterval(0, 0);
		//Selecciona el alias del certificado
		this.certSelected = (String) certTable.getModel().getValueAt(0, 0);
		certList_CertSelected();
	}
	
	/**
	 * Reads the selected cell's name and sets the PIN field and delete button for it. Any
	 * exception, such as no selected row, is logged and the controls are left as they were.
	 */
	public void certList_CertSelected() {
		boolean soloSW = false;
		boolean enTarjeta = false;

		try {
			textPin.setFocusable(true);
			//Selecciona la columna
			int  i = certTable.getSelectedColumn();

			//Selecciona la fila
			int fil = certTable.getSelectedRow();

			// Any selected column above 0 is moved one column to the left, so in a two-column
			// table clicking column 1 reads the name in column 0. A column of -1 stays -1 and
			// makes getValueAt throw.
			if (i > 0)
				i--;
			//Selecciona el alias del certificado
			this.certSelected = (String) certTable.getModel().getValueAt(fil, i);
			ultimoFilaSeleccionada = fil;

			Iterator itera = certificadosWindows.iterator();
			while (itera.hasNext()) {
				Object[] param = (Object[])itera.next();
				// Matching here is case-sensitive, unlike the case-insensitive matching in
				// acceptSelection.
				if (certSelected.equals(param[0])) {
					soloSW=true;
				}
			}

			itera = certificadosTarjetaInsertada.iterator();
			while (itera.hasNext()) {
				Object[] param = (Object[])itera.next();
				if (certSelected.equals(param[0])) {
					enTarjeta=true;
				}
			}

			// The Windows check wins over the card check. A Windows entry disables both the PIN
			// field and the delete button. A card entry keeps the PIN field but cannot be deleted.
			// Any other entry keeps both.
			if (soloSW){
				bBorrarCertificado.setEnabled(false);
				textPin.setEnabled(false);
				textPin.setBackground(new Color(200, 200, 200));
			}
			else if (enTarjeta){
				bBorrarCertificado.setEnabled(false);
				textPin.setEnabled(true);
				textPin.setBackground(new Color(255, 255, 255));
			}
			else{
				bBorrarCertificado.setEnabled(true);
				textPin.setEnabled(true);
				textPin.setBackground(new Color(255, 255, 255));
			}

		} catch (Exception e) {
			LOGGER.error(" Error seleccionando certificado : " + this.certSelected, e);
		}
	}
	
	/**
	 * Exceptions that reach here are printed to stderr instead of the log.
	 */
	void handleSelectionEvent() {
		try {
			this.certList_CertSelected();

		} catch (Exception ex1) {
			System.err.println("Error escuchando el evento. "
					+ ex1.getMessage());
		}
	}
	
	/**
	 * Holds "tarjeta", "software" or "windows", the only values this class assigns.
	 */
	public String getSoporte() {
		return soporte;
	}

	public String getFicheroConfig() {
		return ficheroConfig;
	}

	public void setFicheroConfig(String ficheroConfig) {
		this.ficheroConfig = ficheroConfig;
	}

	/**
	 * Acepta la selección al pulsar Intro, o Espacio fuera del campo del PIN.
	 */
	public class keyaddapter extends KeyAdapter {

		/**
		 * Space from the PIN field is ignored so the PIN can contain spaces; Enter from any
		 * listened component, or Space from the others, calls acceptSelection.
		 */
		public void keyPressed(KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.VK_ENTER
					|| (event.getKeyCode() == KeyEvent.VK_SPACE && event.getSource() != textPin)) {
				acceptSelection();
			}
		}
	}
}
