/*
 * Modal Swing dialog in which the user picks a certificate from a table, types its PIN and chooses
 * an environment: production, or another URL taken from an editable combo. The caller reads the
 * choices from public fields and getters after the dialog hides. initialize places absolutely
 * positioned components, scaled by CertificateConfig, and attaches the listeners. acceptSelection
 * reads the selected row and maps software and Windows entries from display name to stored
 * reference through the sets of {name, reference} pairs. addP12Certificate and removeCertificate
 * keep the table and the config file in step, while certList_CertSelected enables the PIN field
 * and delete button to suit the current row.
 */
package es.renmedex.security.managers;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

import oracle.jdeveloper.layout.XYLayout;

import org.apache.log4j.Logger;

import es.renmedex.config.CertificateConfig;
import es.renmedex.config.ExtensionFileFilter;
import es.renmedex.security.messages.Messages;

@SuppressWarnings({"unchecked", "serial"})
public class TradingGraphicCertificateSelector extends JDialog {
	
	private static final long serialVersionUID = 1L;

	final static Logger logger = Logger.getLogger(TradingGraphicCertificateSelector.class);	
	
	// Results for the caller: after acceptSelection, certSelected holds the stored reference for
	// rows found in certificadosSofware or certificadosWindows, and the table text for any other
	// row.
	public String certSelected = null;
	public String pinSelected = null;
	String entorno = null;
	String urlEntorno = null;

	public JPanel jPanelURL = new JPanel();
	public JPanel jPanelCertificado = new JPanel();
	public JScrollPane scrollcertTable;
	public JTable certTable = new JTable();
	public Vector listaCertificados = new Vector();
	
	private final Color backgroundColor = new Color(223, 232, 202);
	
	// Static, so the last selected row index is shared by every instance of this dialog; it is
	// written in certList_CertSelected.
	static public int ultimoFilaSeleccionada=0;
	public ArrayList certificadosList = new ArrayList();
	 
	public JPasswordField textPin = new JPasswordField();
	private JLabel labelPin = new JLabel();
	private JLabel labelMensaje = new JLabel();
	private JButton botonAceptar = new JButton();
	public JScrollPane scrollpane;
	private JButton botonBuscarP12 = new JButton();
	public JButton bBorrarCertificado = new JButton();
	JFileChooser fileChooser = new JFileChooser();
	// Starts as "tarjeta" and is switched to "software" or "windows" only when acceptSelection
	// matches the chosen row in the corresponding set; read through getSoporte.
	String soporte="tarjeta";
	String ficheroConfig="";
	
	// Each set holds Object[] pairs {display name, reference}; arrays use identity equality, so
	// adding the same file twice keeps two pairs.
	HashSet certificadosSofware = new HashSet();
	HashSet certificadosWindows = new HashSet();
	HashSet certificadosTarjetaInsertada = new HashSet();
	
	String [] listaExtensiones =  {".p12"};

	JRadioButton prodButton;
	JRadioButton otherButton;
	JComboBox comboUrl;
	DefaultComboBoxModel comboModel;
	
	public Color enabledColor = Color.WHITE;
	// Background of a freshly created button, applied to the URL combo while it starts disabled.
	public Color disabledColor = botonBuscarP12.getBackground();

	
	// Exceptions from initialize, such as a null configFile or a look and feel that cannot be
	// loaded, are only logged, so the dialog can come back partly built.
	public TradingGraphicCertificateSelector(Frame frame, String title, boolean modal, File configFile) {
	    super(frame, title, modal);
		try {
		    initialize(title, configFile);
		} catch (Exception e) {
		    logger.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
		}
    }
    
	// The message is stored before initialize, because initialize adds labelMensaje only when its
	// text is non-empty; frame must be a JFrame or null, as the cast runs outside the try block.
	public TradingGraphicCertificateSelector(Frame frame, String title, boolean modal, File configFile, String mensaje) {
	    super((JFrame)frame, title, modal);
	    if(mensaje!=null && !mensaje.equalsIgnoreCase("")){
	    	this.labelMensaje.setText(mensaje);
	    }
		try {
		    initialize(title, configFile);
		} catch (Exception e) {
		    logger.warn(Messages.getBundle().getString("exceptions.excepcionDesconocida"), e);
		}
    }

    // Loads a resource relative to this class through the default Toolkit; returns null when
    // filename is null or when an exception is caught and logged.
    protected static Image getImageM(String filename) {
	Toolkit toolkit = null;
	Image image = null;
	    
	try {  
	    toolkit = Toolkit.getDefaultToolkit();
	    if (filename != null) {  
		image = toolkit.createImage(TradingGraphicCertificateSelector.class.getResource(filename));
	    }

	} catch (Exception e) {
	    logger.error("Se ha producido una excepci\u00f3n en DescarAutoPanel.getImageM(): " + e);
	    logger.error("No se ha podido obtener la imagen: " + filename);
	}
	return image;

    }
	
	// ficheroConfig is assigned first because createUrlPanel, called at the end, reads the saved
	// URLs from it. The look and feel is set before any component is configured, and if it cannot
	// be loaded the exception aborts the rest of this method.
	private void initialize(String title, File configFile) throws Exception {
		ficheroConfig = configFile.getPath();
		UIManager
				.setLookAndFeel("com.sun.java.swing.plaf.windows."
						+ "WindowsClassicLookAndFeel");			
			
		setTitle(title);
		


		setSize(new Dimension(CertificateConfig.scaleForResolution(600), CertificateConfig.scaleForResolution(450)));
		setBackground(backgroundColor);
		// A null layout means every child needs explicit setBounds; the scaled rectangles below
		// are its only positioning.
		getContentPane().setLayout(null);

		addWindowListener( new SelectorWindowAdapter(this));
		
				
		jPanelCertificado.setBounds(new Rectangle(CertificateConfig.scaleForResolution(10), CertificateConfig.scaleForResolution(100), CertificateConfig.scaleForResolution(570), CertificateConfig.scaleForResolution(240)));
		jPanelCertificado.setBorder(BorderFactory
				.createTitledBorder(Messages.getBundle().getString(
						"graphicCertificateSelector.tituloBorde")));
		jPanelCertificado.setBackground(backgroundColor);
		jPanelCertificado.setLayout(new XYLayout());

		textPin.setBounds(new Rectangle(CertificateConfig.scaleForResolution(120), CertificateConfig.scaleForResolution(355), CertificateConfig.scaleForResolution(290), CertificateConfig.scaleForResolution(25)));
		labelPin.setText(Messages.getBundle().getString(
				"graphicCertificateSelector.pin"));
		labelPin.setBounds(new Rectangle(CertificateConfig.scaleForResolution(80), CertificateConfig.scaleForResolution(355), CertificateConfig.scaleForResolution(35), CertificateConfig.scaleForResolution(25)));
		labelPin.setFont(new java.awt.Font("Dialog", Font.BOLD, CertificateConfig.scaleForResolution(14)));

		botonAceptar.setText(Messages.getBundle().getString(
				"graphicCertificateSelector.botonAceptar"));
		this.add(botonAceptar);
		
		botonAceptar.setBounds(new Rectangle(CertificateConfig.scaleForResolution(420), CertificateConfig.scaleForResolution(350), CertificateConfig.scaleForResolution(80), CertificateConfig.scaleForResolution(35)));
		botonAceptar.addMouseListener(new AcceptButtonMouseAdapter(this));
		// Attaching the same handler to the PIN field, its label, the button and the dialog lets
		// Enter accept from whichever of them has focus.
		textPin.addKeyListener(new keyaddapter());
		labelPin.addKeyListener(new keyaddapter());
		botonAceptar.addKeyListener(new keyaddapter());
		addKeyListener(new keyaddapter());

		// Only a message passed to the second constructor makes this label appear, drawn in red
		// above the PIN row.
		if(labelMensaje.getText()!=null && !labelMensaje.getText().equalsIgnoreCase("")){
			labelMensaje.setBounds(new Rectangle(CertificateConfig.scaleForResolution(120), CertificateConfig.scaleForResolution(285), CertificateConfig.scaleForResolution(570), CertificateConfig.scaleForResolution(20)));
			labelMensaje.setFont(new java.awt.Font("Dialog", Font.BOLD, CertificateConfig.scaleForResolution(12)));
			labelMensaje.setForeground(Color.RED);
			
			this.add(labelMensaje);
		}
		
		this.add(labelPin);
		this.add(textPin);

		botonBuscarP12.setText(Messages.getBundle().getString("graphicCertificateSelector.botonBuscarP12"));
		botonBuscarP12.addActionListener(new SearchP12ActionListener(this));
		this.add(botonBuscarP12);
		botonBuscarP12.setBounds(new Rectangle(CertificateConfig.scaleForResolution(102), CertificateConfig.scaleForResolution(290), CertificateConfig.scaleForResolution(175), CertificateConfig.scaleForResolution(35)));
		
		bBorrarCertificado.setText(Messages.getBundle().getString(
		"graphicCertificateSelector.botonBorrarP12"));
		bBorrarCertificado.addActionListener(new DeleteCertificateActionListener(this));
		this.add(bBorrarCertificado);
		bBorrarCertificado.setBounds(new Rectangle(CertificateConfig.scaleForResolution(292), CertificateConfig.scaleForResolution(290), CertificateConfig.scaleForResolution(175), CertificateConfig.scaleForResolution(35)));
		
		// The URL panel sits at the top (y 5) and the certificate panel below it (y 100), both 570
		// wide before scaling.
		this.getContentPane().add(createUrlPanel());
		this.getContentPane().add(jPanelCertificado);
		this.getContentPane().setBackground(backgroundColor);
	}

    // Returns without changes on an empty table; with rows present but none selected it falls back
    // to row 0.
    void acceptSelection(){
    	int selectedRow = 0;
    	if(certTable.getRowCount()==0){
    		return;
    	}
    	if(certTable.getSelectedRow()!=-1){
    		selectedRow = certTable.getSelectedRow();
    	}
    	
    	// Column 0 holds the display name, which the loops below may replace.
    	certSelected = (String)certTable.getModel().getValueAt(selectedRow,0);
    	pinSelected = new String(textPin.getPassword());
		
		logger.info("Bot\u00f3n aceptar pulsado ...");
			
		// Software and Windows certificates are shown by name; replace it with the stored reference
		Iterator it = certificadosSofware.iterator();
		Object intaux [];
		while(it.hasNext()){
			intaux = (Object[])it.next();
			// Matching ignores case and the loop does not stop at a hit, so the last matching pair
			// wins; the Windows loop runs second and overrides a software match with the same
			// name.
			if(certSelected.equalsIgnoreCase((String)intaux[0])){
				certSelected =  (String)intaux[1];
				soporte="software";
			}
		}
		Iterator itw = certificadosWindows.iterator();
		Object intauxw [];
		while(itw.hasNext()){
			intauxw = (Object[])itw.next();
			if(certSelected.equalsIgnoreCase((String)intauxw[0])){
				certSelected =  (String)intauxw[1];
				soporte="windows";
			}
		}
		
		logger.info(" Certificado seleccionado : " + certSelected);
		
		// Hides only when the PIN field is disabled, as for Windows rows, or a PIN was typed;
		// otherwise the dialog stays open, yet the environment fields below are still updated.
		if(!textPin.isEnabled() || !pinSelected.equals("")){
			this.hide();
		} 
		
		// prodButton starts selected and shares a ButtonGroup with otherButton, so exactly one of
		// these branches runs.
		if(prodButton.isSelected()){
			logger.info(" Entorno seleccionado : Producci\u00f3n");
			entorno = "PRODUCCION";
			urlEntorno = "";
		} else if(otherButton.isSelected()){
			logger.info(" Entorno seleccionado : Otros");
			// Reads the editor text, so a URL typed but never committed is still used; a new URL
			// is added to the combo model, which the caller can reach through
			// getCmbDatosConexionModel.
			String url = (String)comboUrl.getEditor().getItem();
			if(comboModel.getIndexOf(url)==-1){
				comboModel.addElement(url);
			}
			logger.info(" Url de entorno : " + url);
			entorno = "OTROS";
			urlEntorno = url;
		}
    }
    
    // System.exit(0) ends the whole JVM, not only this dialog, so clearing the results matters
    // only to code that runs during shutdown.
    void closeApplication() {
    	certSelected = null;
		pinSelected  = null;
        logger.info("Se cierra la aplicacion por pulsar en el boton de cierre.");
        System.exit(0);
    }	
	
	
	// Sets the size only; initialize is not run, so the radio buttons, combo and ficheroConfig
	// keep their field defaults.
	public TradingGraphicCertificateSelector(){
		try {
			setSize(new Dimension(CertificateConfig.scaleForResolution(619), CertificateConfig.scaleForResolution(551)));
			
		} catch (Exception e) {
			logger.error("Error NewGraphicCertificateSelector().",e);
			e.printStackTrace();
		}
	}

	// Same base size of 619 by 551 as the no-argument constructor, scaled for the screen
	// resolution.
	private void setDefaultSize(){
		setSize(new Dimension(CertificateConfig.scaleForResolution(619), CertificateConfig.scaleForResolution(551)));
	}
	

	// The name is checked again after the chooser returns, since a typed file name can bypass the
	// filter; names ending in "p12" or "P12" pass.
	void addP12Certificate(){
		fileChooser.setFileFilter(new ExtensionFileFilter("p12"));
		fileChooser.setCurrentDirectory(new File("c:/"));
		int returnVal = fileChooser.showOpenDialog(this);
		
		if(returnVal == JFileChooser.APPROVE_OPTION) {			
			if((!fileChooser.getSelectedFile().getName().endsWith("p12"))&&(!fileChooser.getSelectedFile().getName().endsWith("P12"))){
				logger.error("El fichero no tiene extensi\u00f3n .p12");
				return;
			}
			certificadosSofware.add(new Object[]{fileChooser.getSelectedFile().getName(),fileChooser.getSelectedFile().getAbsolutePath()});
			// The path goes into the config file, then the row is inserted at index 1, or 0 for an
			// empty table, so an existing first row stays on top; the second cell holds the
			// message key as literal text.
			CertificateConfig.writeCertificate(ficheroConfig, fileChooser.getSelectedFile().getAbsolutePath());
			((DefaultTableModel)certTable.getModel()).insertRow(Math.min(1,certTable.getRowCount()),new Object[]{fileChooser.getSelectedFile().getName(),"graphicCertificateSelector.certificadoP12"});
		} else{
		 logger.info("Apertura de fichero abortada por el usuario");
		}
	}
	
	// Does nothing without a selection. Removes the entry from the config by display name, then
	// from the table, then reselects row 0 and refreshes the controls through
	// certList_CertSelected.
	void removeCertificate(){
		if(certTable.getSelectedRow()==-1){
			return;
		}
		certSelected = (String)certTable.getModel().getValueAt(certTable.getSelectedRow(),0);
		CertificateConfig.removeCertificate(ficheroConfig, certSelected);
		int selectedRow = certTable.getSelectedRow();
		((DefaultTableModel)certTable.getModel()).removeRow(selectedRow);
		if(certTable.getRowCount()==0){
			return;
		}
		certTable.setRowSelectionInterval(0, 0);
		certSelected = (String)certTable.getModel().getValueAt(0,0);
		certList_CertSelected();		
	}
		
	// Steps back one column when a later column was clicked, so on a two-column table a click in
	// column 1 still reads the name in column 0. Windows rows disable both the PIN and delete;
	// rows in certificadosTarjetaInsertada keep the PIN but disable delete; any other row enables
	// both. With no row selected the row index is -1, getValueAt throws, and the catch logs it.
	public void certList_CertSelected() {
	    try {
	    textPin.setFocusable(true);
	
	    int selectedColumn = certTable.getSelectedColumn();
	    int selectedRow = certTable.getSelectedRow();
	
	    if ( selectedColumn > 0 ) {
	    	selectedColumn--;
	    }
	    
	    certSelected = ((String)(certTable.getModel().getValueAt(selectedRow, selectedColumn)));
	    ultimoFilaSeleccionada = selectedRow;
	    boolean tarjetaInsertada = false;
	    boolean windows =false;
	    Iterator it = certificadosWindows.iterator();
	    Object intaux [];
	    while(it.hasNext()){	    
	    	intaux = (Object[])it.next();	    	
	    	// Uses case-sensitive equals, whereas acceptSelection matches names ignoring case.
	    	if(certSelected.equals(intaux[0])){	    		
	    		windows = true;	    		
	    	}
	    }    
	    it = certificadosTarjetaInsertada.iterator();
	    while(it.hasNext()){	    
	    	intaux = (Object[])it.next();	    	
	    	if(certSelected.equals(intaux[0])){	    		
	    		tarjetaInsertada = true;	    		
	    	}
	    }    
	    if(windows){
	    	bBorrarCertificado.setEnabled(false);
	    	textPin.setEnabled(false);
	    	textPin.setBackground(new Color(200,200,200));
	    } else {
	    	if(tarjetaInsertada){
	    		bBorrarCertificado.setEnabled(false);
		    	textPin.setEnabled(true);
		    	textPin.setBackground(new Color(255,255,255));
	    	} else {	
	    		bBorrarCertificado.setEnabled(true);
	    		textPin.setEnabled(true);
		    	textPin.setBackground(new Color(255,255,255));
	    	}		    	
	    }
	    return;
	}
	catch(Exception e) {
		logger.error(" Error seleccionando certificado : " + certSelected, e);
	}
	}
	
	// certList_CertSelected already catches its own exceptions; anything else escaping is printed
	// to standard error.
	void onCertificateChanged() {
        try {
            
            certList_CertSelected();
            
        } catch (Exception e) {
            System.err.println("Error escuchando el evento. " + e.getMessage());
        }
    }
	
	// Replaces the jPanelURL built at field initialisation. The combo starts disabled with no
	// selection; OtherButtonChangeListener receives this dialog so it can react to changes of
	// otherButton.
	private JPanel createUrlPanel(){		
		jPanelURL = new JPanel();
		jPanelURL.setBounds(new Rectangle(CertificateConfig.scaleForResolution(10), CertificateConfig.scaleForResolution(5), CertificateConfig.scaleForResolution(570), CertificateConfig.scaleForResolution(80)));
		jPanelURL.setBorder(BorderFactory
				.createTitledBorder("URL"));
		jPanelURL.setBackground(backgroundColor);
		jPanelURL.setLayout(new GridBagLayout());
		
		Font font = botonBuscarP12.getFont();
		
	    ButtonGroup bg = new ButtonGroup();
	    
	    prodButton = new JRadioButton();
	    prodButton.setText(Messages.getBundle().getString("tradingGraphicCertificateSelector.prodButton"));
	    prodButton.setSelected(true);
	    prodButton.setOpaque(false);
	    prodButton.setFont(font);
	   
    
	    otherButton = new JRadioButton();
	    otherButton.setText(Messages.getBundle().getString("tradingGraphicCertificateSelector.otherButton"));
	    otherButton.setOpaque(false);
	    otherButton.setFont(font);

	    // Seeded with the URLs that CertificateConfig.readUserUrls returns for the config file.
	    comboModel = new DefaultComboBoxModel(CertificateConfig.readUserUrls(ficheroConfig));
        comboUrl = new JComboBox();
	    comboUrl.setModel(comboModel);
	    comboUrl.setEditable(true);
	    comboUrl.setEnabled(false);
	    comboUrl.setBackground(disabledColor);
	    comboUrl.setSelectedIndex(-1);
	    comboUrl.getEditor().getEditorComponent();
	
	    bg.add(prodButton);
	    bg.add(otherButton);
	    	    	    
		GridBagConstraints c = new GridBagConstraints();
	    c.fill = GridBagConstraints.BOTH;
	    
	    c.weightx = 0.0;
	    c.gridx = 0;
	    c.gridy = 0;
	    c.ipady = 10;
	    jPanelURL.add(prodButton, c);
	    
	    c.weightx = 0.0;
	    c.gridx = 0;
	    c.gridy = 1;
	    c.ipady = 0;
	    jPanelURL.add(otherButton, c);
	    
	    // The production button sits alone in row 0; otherButton and the combo share row 1, and
	    // weightx 1.0 gives the combo all the extra width.
	    c.weightx = 1.0;
	    c.gridx = 1;
	    c.gridy = 1;
	    jPanelURL.add(comboUrl, c);
	    
	    otherButton.addChangeListener(new OtherButtonChangeListener(this));
	    
		return jPanelURL;
	}
	
	public String getSoporte() {
		return soporte;
	}

	public String getFicheroConfig() {
		return ficheroConfig;
	}
	
	public void setFicheroConfig(String ficheroConfig) {
		this.ficheroConfig = ficheroConfig;
	}
	
	// null until acceptSelection runs; then "PRODUCCION" with an empty URL, or "OTROS" with the
	// URL taken from the combo editor.
	public String getEntornoSeleccionado() {
		return entorno;
	}
	
	public String getUrlSeleccionado() {
		return urlEntorno;
	}
	
	public DefaultComboBoxModel getCmbDatosConexionModel(){
		return comboModel;
	}

	// Accepts the selection when Enter, or Space outside the PIN field, is pressed
	public class keyaddapter extends KeyAdapter {
		/**
		 * Space is ignored when it comes from the PIN field, so a space can be typed into a PIN
		 * without accepting.
		 */
		public void keyPressed( KeyEvent event ) {
			if ( event.getKeyCode() == KeyEvent.VK_ENTER || (event.getKeyCode() == KeyEvent.VK_SPACE && event.getSource() != textPin) ) {
				acceptSelection();
			}
		}
	}

}
