/*
 * Lets the user pick the signing certificate in a dialog, then signs and answers certificate
 * queries through the manager built for that choice. Rows come from three sources: labels read
 * through PKCS#11 from an inserted card, PKCS#12 file paths listed in a configuration file, and
 * entries of the Windows personal keystore. After the dialog closes, the chosen support decides
 * whether a file, Windows or card manager is created and registered with OmelSecuritySoftware or
 * OmelSecurity. Every later getter and sign call dispatches on that stored support string. The
 * two-argument constructor reopens the dialog with the previous error shown when selection fails.
 */
package es.renmedex.security.managers;

import es.renmedex.config.CertificateConfig;
import es.renmedex.security.OmelSecurity;
import es.renmedex.security.OmelSecuritySoftware;
import es.renmedex.security.interfaces.SoftwareCertificateManager;
import es.renmedex.security.messages.Messages;
import es.renmedex.security.pkcs11.PKCS11Manager;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import lombok.SneakyThrows;

import oracle.jdeveloper.layout.XYConstraints;

import org.apache.log4j.Logger;

/** Clase que permite seleccionar por pantalla el certificado con el que se firma.
 **/
public class GraphicCertificateManager implements SoftwareCertificateManager{
	static final Logger logger = Logger.getLogger(GraphicCertificateManager.class);
	private String title;
	private String pendingName=null;
	/**El dialogo del login*/
	NewGraphicCertificateSelector selector;
	/**El nombre del archivo de configuración*/
	private String configFile;
	/**El tipo de técnica para firmar*/
	private String support;
	
	/**La etiqueta del último certificado en tarjeta*/
	public static String certTarjeta=null;

	/**Si el título contiene '&', solo se listan los certificados en tarjeta*/
	private boolean ampersandTitle=false;
	
	
	/**
	 * True only when a PKCS#12 file was listed while no card label had been recorded; it enables
	 * the delete button and is reset after each table build.
	 */
	private boolean canDelete=false;
	/**Indica la existencia de certificados*/
	private boolean hasCertificates=false;
	/**Color que se usará para un fondo*/
	final static Color colorfon = new Color(204,204,255);
	/**Normal. Color blanco para fondos*/
	final static Color colornor = new Color(255,255,255);
	/**
	 * Only the manager matching the chosen support is created, so the other two stay null.
	 */
	ParametrizedCertificateManager pkcs11CertificateManager;
	ParametrizedSoftwareCertificateManager softwareCertificateManager;
	WindowsSoftwareCertificateManager windowsCertificateManager;
	
	/**
	 * Attempts start at 1 and the limit is checked after incrementing, so with 3 a card dialog is
	 * shown at most three times: failures move the count to 2, 3, then 4, which stops the loop.
	 */
	private int maxAttempts=3;
	
	/** Inicializa el login.
	 * @param title :El título
	 **/
	@SneakyThrows
	public GraphicCertificateManager(String title){
		// No configuration file is passed, so no PKCS#12 rows are loaded; any failure escapes this
		// constructor through SneakyThrows.
		this.title=title;
		configFile="";
		showSelector(null);
	}

	public GraphicCertificateManager(String title,String configFile){
		// A '&' anywhere in the title limits the list to card certificates.
		if (title.indexOf("&")!=-1)
			ampersandTitle=true;
		this.title=title;
		this.configFile=configFile;
		boolean again=true;
		int attempts=1;
		String error=null;
		// showSelector builds a fresh dialog each pass, so the selector tested in the handlers is
		// the one that just failed.
		while (again) {
			try {
				showSelector(error);
				again = false;
			} catch (PKCS11Exception e) {
				logger.error("PKCS11Exception.",e);
				// The text is handed to the next dialog as its previous error.
				error="PIN blocked. ("+e.getMessage()+")";
				// A locked PIN ends the loop at once, whatever the attempt count.
				if (e.getErrorCode()==PKCS11Constants.CKR_PIN_LOCKED) {
					logger.error("Error PIN BLOQUEADO.");
					again = false;
					showError(error);
				}
				else if (selector.getSoporte().equalsIgnoreCase("tarjeta")) { 
					attempts++;
					if (attempts>maxAttempts) {
						again = false;
						showError(error);
					}
				}
			} catch (Exception ex) {
				logger.error("Error.",ex);
				error=ex.getMessage();
				if (selector.getSoporte().equalsIgnoreCase("tarjeta")) {
					attempts++;
					if (attempts>maxAttempts) {
						again = false;
						showError(error);
					}
				}
			}			
		}
	}
	/**Muestra en el login la lista de certificados disponibles y configura el gestor del certificado seleccionado.*/
	@SneakyThrows
	public String setCertificateName() {
		String[] configCert=null;
		Vector row=new Vector();

		// A new model is built on every call and filled in order: card rows, then file rows, then
		// Windows rows.
		DefaultTableModel model=new CertificateTableModel(this);
		selector.certTable=new JTable(model);
		model.addColumn(Messages.getBundle().getString("graphicCertificateSelector.columnaCertificado"));
		model.addColumn(Messages.getBundle().getString("graphicCertificateSelector.columnaTipo"));
		
		/* Carga certificados de la configuración */
		if (configFile!=null && !configFile.equals("")) {
			// Returns the certificate file paths stored in the configuration file; empty entries
			// are skipped below.
			configCert=CertificateConfig.loadCertificates(configFile);
			/* Se asigna el fichero de configuración al selector */
			selector.setFicheroConfig(configFile);
		}
		
		/* Carga certificados en tarjeta */
		
		/* Inicializa el gestor PKCS#11 */
		try {
			PKCS11Manager.openPKCS11(false);
		} catch (PKCS11Exception ex) {
			// An already-initialized module is expected on a second pass of the retry loop, so
			// only other codes are logged.
			if (ex.getErrorCode()!=PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
				logger.warn("No se ha podido obtener la lista de certificados en tarjeta : "+ex.getMessage(), ex);
			}
		} catch (Exception ex) {
			logger.warn("No se ha podido inicializar el módulo PKCS11",ex);
		}
		
		Collection certs;
		try {
			certs = PKCS11Manager.getCertificateList();
		} catch (Exception ex) {
			logger.warn("No se ha podido obtener la lista de certificados en tarjeta : "+ex.getMessage(), ex);
			// On failure an empty key set stands in, so the row loop and the duplicate check below
			// still run over an empty collection.
			Map certArray= new HashMap(); 
			certs = certArray.keySet();
		} 

		String cert;
		selector.textPin.setText("");
		for(Iterator it=certs.iterator();it.hasNext();) { 
			// certTarjeta is static, so it keeps the last card label across instances and affects
			// the canDelete check further down.
			certTarjeta=cert=(String)it.next();
			/* Incluye certificado */
			row = new Vector();
			row.add(cert);
			// Column 1 holds a message key, not text; MyRenderer turns it into the localized label
			// and its icon.
			row.add("graphicCertificateSelector.certificadoTarjetaInsertada");
			hasCertificates=true;
			model.addRow(row);
			selector.certificadosTarjetaInsertada.add(new Object[] {cert,cert});
		}
	

		// Both file and Windows certificates are skipped for '&' titles.
		if (!ampersandTitle){
			if (configCert!= null) {
				for (int i=0;i<configCert.length;i++){
					if (!configCert[i].equals("")) {
						File f = new File(configCert[i]);
						// Paths that do not exist or name a directory are dropped without a
						// message.
						if (f.exists() && f.isFile()) {
							row = new Vector();
							row.add(f.getName());
							row.add("graphicCertificateSelector.certificadoP12");
							model.addRow(row);
							hasCertificates=true;
							if (certTarjeta==null)
								canDelete=true;
	
							// The table shows the file name, while the absolute path is kept as
							// the value to use on selection.
							selector.certificadosSofware.add(new Object[] {f.getName(),f.getAbsolutePath()});
							
						}
					}
				}
			}
			
			/* Carga certificados del keystore de windows */
			KeyStore keystore;
			// Unlike the per-alias errors below, a failure to open the Windows personal store is
			// not caught here and leaves the method.
			keystore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
			keystore.load(null, null);
			String aliase;
			X509Certificate certificate = null;
			// Each alias has its own try, so an entry with no chain or an expired certificate is
			// logged and skipped without ending the scan.
			for (Enumeration enumer = keystore.aliases(); enumer.hasMoreElements(); ) {
				try {
					aliase = (String) enumer.nextElement();
					java.security.cert.Certificate[] certificadoalm = keystore.getCertificateChain(aliase);
					certificate = (X509Certificate) certificadoalm[0];
					certificate.checkValidity();
					String subjectStr = certificate.getSubjectX500Principal().toString().toUpperCase();
					// The label is the UID attribute of the upper-cased subject, taken up to the
					// next comma or the end; for example "CN=A,UID=ABC+SN=1,C=ES" gives
					// "ABC+SN=1", then "ABC" after the '+' cut.
					int inicio = subjectStr.indexOf("UID=");
					if (inicio!=-1){
						int fin = subjectStr.indexOf(",",inicio);
						if (fin==-1) fin = subjectStr.length();
						String label=subjectStr.substring(inicio+4,fin);
						// Hay etiquetas múltiples; se usa la primera
						if (label.contains("+")){
							label=label.substring(0,label.indexOf("+")).trim();
							logger.debug("->"+label+"<-");
						}
						boolean[] keyUsage=certificate.getKeyUsage();
						// getKeyUsage returns null when the extension is absent; entries 0 and 1
						// are digitalSignature and nonRepudiation, and both must be set for the
						// row to appear.
						if (keyUsage!=null && keyUsage[0] && keyUsage[1]) {
							boolean existe=false;
							// A Windows entry whose label matches a card label, ignoring case, is
							// not added again.
							for(Iterator it=certs.iterator();it.hasNext();) { 
								String etq=(String)it.next();
								if (etq.equalsIgnoreCase(label))
									existe=true;
							}
							if (!existe) {
								row = new Vector();
								row.add(label);
								row.add("graphicCertificateSelector.certificadoRegSistema");
								model.addRow(row);
								selector.certificadosWindows.add(new Object[] {label,label});
							}
						}
						
					}
				} catch (Exception ex) {
					logger.error("Se ha producido un error buscando certificados software en el keystore de windows." ,ex);
				}
			}
	
		}

		selector.certTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		selector.certTable.getColumnModel().getColumn(0).setPreferredWidth(CertificateConfig.scaleForResolution(140));
		selector.certTable.getColumnModel().getColumn(0).setCellRenderer(new MyRenderer());
		selector.certTable.getColumnModel().getColumn(1).setPreferredWidth(CertificateConfig.scaleForResolution(388));
		selector.certTable.getColumnModel().getColumn(1).setCellRenderer(new MyRenderer());
		selector.certTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		selector.certTable.getTableHeader().setReorderingAllowed(false);
		// The row height is scaled from the table's default height, as the column widths and font
		// are scaled for resolution.
		selector.certTable.setRowHeight(CertificateConfig.scaleForResolution(selector.certTable.getRowHeight()));
 		selector.scrollcertTable = new JScrollPane(selector.certTable);
		selector.certTable.setGridColor(Color.black);
		selector.certTable.setBackground(Color.white);
		// The row selected in an earlier dialog is restored only if it still exists in this list.
		if (NewGraphicCertificateSelector.ultimoFilaSeleccionada < model.getRowCount())
			selector.certTable.setRowSelectionInterval(NewGraphicCertificateSelector.ultimoFilaSeleccionada, NewGraphicCertificateSelector.ultimoFilaSeleccionada);
		Font font = new Font("Arial", Font.PLAIN, CertificateConfig.scaleForResolution(12));
		selector.certTable.setFont(font);
		selector.certTable.setSelectionBackground(colorfon);
		selector.certTable.setSelectionForeground(Color.black);
 		selector.scrollcertTable = new JScrollPane(selector.certTable,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
 		selector.jPanelCertificado.add(selector.scrollcertTable, new XYConstraints(CertificateConfig.scaleForResolution(5), 0, CertificateConfig.scaleForResolution(550), CertificateConfig.scaleForResolution(160)));
 		if (!canDelete)
 			selector.bBorrarCertificado.setEnabled(false);
 	
		// The flags are fields, so they are cleared here to keep one retry pass from carrying its
		// result into the next table build.
		canDelete=false;
		
 		// With no certificates at all the PIN field is greyed out and disabled.
 		if (!hasCertificates) {
 			selector.textPin.setBackground(new Color(200,200,200));
 			selector.textPin.setEnabled(false);
 		}
		hasCertificates=false;
	
 		/* Listeners de selección de certificados */
		selector.certTable.addMouseListener(new CertificateMouseListener(this));
		
		selector.certTable.addKeyListener(new CertificateKeyListener(this));
		
		// certSelected and pinSelected are read right after setVisible; a null selection throws,
		// which the constructor's retry loop handles.
		selector.setVisible(true);
		selector.toFront();
		
		if (selector.certSelected==null)
			throw new Exception ("No se ha seleccionado un certificado.");

		logger.info("Certificado seleccionado : "+selector.certSelected);
		// Until this line support is null, so the delegating getters below need a completed
		// selection.
		support=selector.getSoporte();
		// "software" builds from the file path and PIN, "windows" from the label alone, and any
		// other value is treated as a card with label and PIN.
		if (selector.getSoporte().equalsIgnoreCase("software")){
			/* Certificado software */
			logger.debug("Soporte software ...");
			softwareCertificateManager=new ParametrizedSoftwareCertificateManager(selector.certSelected,selector.pinSelected);
			OmelSecuritySoftware.setCertificateManager(softwareCertificateManager);	
		} else if (selector.getSoporte().equalsIgnoreCase("windows")){
			/* Certificado software */
			logger.debug("Soporte software (certificado en keystore de windows)...");
			windowsCertificateManager = new WindowsSoftwareCertificateManager(selector.certSelected);
			OmelSecuritySoftware.setCertificateManager(windowsCertificateManager);	
		} else {
			/* Certificado hardware */
			logger.debug("Soporte : "+selector.getSoporte());
			pkcs11CertificateManager=new ParametrizedCertificateManager(selector.certSelected,selector.pinSelected);
			// The card connection is opened before the manager is registered with OmelSecurity.
			pkcs11CertificateManager.initPKCS11Connection();
			OmelSecurity.setCertificateManager(pkcs11CertificateManager);
		}
		return selector.certSelected;
	}
	
	/** Obtiene el pin seleccionado por el usuario.
	 * @return El pin.
	 **/
	public String setPin(){
			// Returns the PIN typed in the dialog, despite the setter-style name.
			return selector.pinSelected;
	}
	
	/**Lanza el dialogo.
	 * @param error El error previo que se pasa al dialogo, o null.
	 */
	private void showSelector(String error) throws Exception{
		// configFile is an empty string when the one-argument constructor is used.
		selector = new NewGraphicCertificateSelector(null, title, true,new File(configFile), error);
		{
			//Obtiene el tamaño de pantalla, y muestra al dialogo centrado.
			Dimension frameSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension windowSize = selector.getSize();
			// The size is clamped to the screen so the centering offsets never go negative; for a
			// 1920x1080 screen and a 600x400 dialog the location is (660, 340).
			if (windowSize.height > frameSize.height) {
			windowSize.height = frameSize.height;
			}
			if (windowSize.width > frameSize.width) {
			windowSize.width = frameSize.width;
			}
			selector.setLocation((frameSize.width - windowSize.width) / 2, (frameSize.height - windowSize.height) / 2);
			try {
				setCertificateName();
			} catch (Exception e) {
				logger.warn("Error estableciendo certificado : "+e.getMessage(), e);
				// Rethrown so the constructor can count the failure and show the dialog again.
				throw e;
			}
		}
	}
	/**
	 * A separate error dialog, centered on the screen the same way as the selector.
	 */
	private static void showError(String message){
		MuestraErrorCertificateSelector selector = new MuestraErrorCertificateSelector(null, "Error", true,message);
		{
			//Obtiene el tamaño de pantalla, y muestra al dialogo centrado.
			Dimension frameSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension windowSize = selector.getSize();
			if (windowSize.height > frameSize.height) {
			windowSize.height = frameSize.height;
			}
			if (windowSize.width > frameSize.width) {
			windowSize.width = frameSize.width;
			}
			selector.setLocation((frameSize.width - windowSize.width) / 2, (frameSize.height - windowSize.height) / 2);
			try {
				selector.setVisible(true);
				selector.toFront();
			} catch (Exception e) {
				logger.warn("Error estableciendo certificado : "+e.getMessage(), e);
				throw e;
			}
		}
	}


	public String getPasswordP12() {
		// Windows certificates carry no PIN; for file and card supports the value typed in the
		// dialog is returned.
		if (!support.equalsIgnoreCase("windows"))
			return selector.pinSelected;
		else
			return null;
	}

	public String getPath() {
		// For file support this is the absolute path; for card support it is the card label.
		if (!support.equalsIgnoreCase("windows"))
			return selector.certSelected;
		else
			return null;
		}
	
	/**
	 * Like the getters and sign below, this forwards to the manager chosen by support, with any
	 * value other than "software" or "windows" going to the card manager.
	 */
	public X509Certificate[] getCertChain(){
		if (support.equalsIgnoreCase("software"))
			return softwareCertificateManager.getCertChain();
		else if (support.equalsIgnoreCase("windows"))
			return windowsCertificateManager.getCertChain();
		else
			return pkcs11CertificateManager.getCertChain();
	}

	public X509Certificate getCertificate(){
		if (support.equalsIgnoreCase("software"))
			return softwareCertificateManager.getCertificate();
		else if (support.equalsIgnoreCase("windows"))
			return windowsCertificateManager.getCertificate();
		else
			return pkcs11CertificateManager.getCertificate();
	}

	public String getCertificateName(){
		if (support.equalsIgnoreCase("software"))
			return softwareCertificateManager.getCertificateName();
		else if (support.equalsIgnoreCase("windows"))
			return windowsCertificateManager.getCertificateName();
		else
			return pkcs11CertificateManager.getCertificateName();
	}
	
	public int getKeySize(){
		if (support.equalsIgnoreCase("software"))
			return softwareCertificateManager.getKeySize();
		else if (support.equalsIgnoreCase("windows"))
			return windowsCertificateManager.getKeySize();
		else
			return pkcs11CertificateManager.getKeySize();
	}

	public byte[] sign(byte[] data){
		if (support.equalsIgnoreCase("software"))
			return softwareCertificateManager.sign(data);
		else if (support.equalsIgnoreCase("windows"))
			return windowsCertificateManager.sign(data);
		else
			return pkcs11CertificateManager.sign(data);
	}

	/** Devuelve el tipo de soporte que se utiliza.
	 * @return El soporte.
	 **/
	public String getSoporte() {
		return support;
	}
	public byte[] getBytesCertificate(){
		// Always returns null, whatever the support.
		return null;
	}

	/**
	 * A leading slash makes the location resolve from the classpath root; a null location, or an
	 * error while loading, yields a null image.
	 */
	protected static Image getImageM(String location) {
		Image elImage = null;
		try {
			Toolkit kit = Toolkit.getDefaultToolkit();
			if (location != null) {
				URL url = GraphicCertificateManager.class.getResource(location);
				elImage = kit.createImage(url);
			}
		} catch (Exception ex) {
			logger.error("Se ha producido una excepción en DescarAutoPanel.getImageM(): " + ex);
			logger.error("No se ha podido obtener la imagen: " + location);
		}
		return elImage;
	}

	public JTable getJTable() {
		return selector.certTable;
	}
		
	/**
	 * Shared by both columns; only column 1 gets an icon and translated text.
	 */
	public static class MyRenderer
		extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		public Component getTableCellRendererComponent(JTable compTabla, Object value,
				boolean isSelected, boolean hasFocus, int row, int column)
		{
			ImageIcon icon = null;
			// Every cell in the model is a String, so the cast holds for both columns.
			String texto = (String)value;
			if (column == 1)
			{
				// Any key other than the Windows and PKCS#12 ones, including the card key, gets
				// the card icon and text.
				if (texto.equals("graphicCertificateSelector.certificadoRegSistema"))
				{
					icon = new ImageIcon(GraphicCertificateManager.getImageM("/es/renmedex/security/images/Software.gif"));
					texto = Messages.getBundle().getString("graphicCertificateSelector.certificadoRegSistema");
				}
				else if (texto.equals("graphicCertificateSelector.certificadoP12"))
				{
					icon = new ImageIcon(GraphicCertificateManager.getImageM("/es/renmedex/security/images/P12.gif"));
					texto = Messages.getBundle().getString("graphicCertificateSelector.certificadoP12");
				}
				else
				{
					icon = new ImageIcon(GraphicCertificateManager.getImageM("/es/renmedex/security/images/Tarjeta.gif"));
					texto = Messages.getBundle().getString("graphicCertificateSelector.certificadoTarjetaInsertada");
				}
				setIcon(icon);
			}
			setEnabled(true);
			setFont(new Font("Arial", Font.PLAIN, CertificateConfig.scaleForResolution(13)));
			setText(texto);
			// Selected rows use the same background color as the table's own selection color.
			if (isSelected) {
				setBackground(GraphicCertificateManager.colorfon);
			} else {
				setBackground(GraphicCertificateManager.colornor);
			}
			return this;
		}
	}
}
