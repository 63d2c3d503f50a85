/*
 * Lets the user pick a signing certificate in a Swing dialog and then acts as the certificate
 * manager for that choice. Each constructor calls createSelector, which centres the dialog and
 * calls setCertificateName. That method fills a table with PKCS#12 files listed in the config file
 * plus Windows-MY keystore entries, waits for the dialog to close, and builds either a file-based
 * or a Windows-store manager. It registers that manager with OmelSecuritySoftware. Later calls
 * such as sign, getCertChain and getKeySize delegate to the built manager, chosen by the soporte
 * string saved at selection time.
 */
package es.renmedex.security.managers;

import es.renmedex.config.CertificateConfig;
import es.renmedex.security.OmelSecuritySoftware;
import es.renmedex.security.interfaces.SoftwareCertificateManager;
import es.renmedex.security.messages.Messages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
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

public class TradingGraphicCertificateManager
    implements SoftwareCertificateManager {

  static final Logger logger = Logger.getLogger(TradingGraphicCertificateManager.class);
  private String title;
  TradingGraphicCertificateSelector certificateSelector;
  private String configFile;
  private String soporte;
  private boolean loaded = false;
  /**
   * Set true when at least one P12 row is added; read once to decide whether the PIN field stays
   * usable, then reset so the next table build starts from false.
   */
  private boolean hasP12Certificates = false;
  
  /**
   * Optional whitelist of environment names used by getEntornoSeleccionado; null lets every combo
   * entry through.
   */
  private List entornos;

  /**
   * Selection background shared by the table and MyRenderer; colornor is the unselected
   * background.
   */
  static final Color colorfon = new Color(204, 204, 255);
  static final Color colornor = new Color(255, 255, 255);

  /**
   * Only one of these two delegates is assigned per selection, matching soporte; the other stays
   * null.
   */
  ParametrizedSoftwareCertificateManager softwareCertificateManager;
  WindowsSoftwareCertificateManager windowsCertificateManager;

  /**
   * With an empty configFile no P12 list is loaded. There is no retry loop here, so any exception
   * from building or using the selector reaches the caller.
   */
  public TradingGraphicCertificateManager (String title) {

    this.title = title;
    configFile = "";
    createSelector(null);

  }

  public TradingGraphicCertificateManager(String title, String configFile) {
    this.title = title;
    this.configFile = configFile;
    // Retry loop: each failure is logged and shown in a modal error dialog, and the selector is
    // rebuilt with that message. The loop ends only when createSelector returns normally, so
    // closing the dialog without a selection reopens it after the error.
    boolean repetir = true;
    String error = null;
    while (repetir) {
      try {
        createSelector(error);
        repetir = false;
      }
      catch (Exception e) {
        logger.error("Error.", e);
        error = e.getMessage();
        showErrorDialog(error);
      }
    }
  }

  /**
   * Same retry behaviour as the two-argument constructor; entornos is stored for later filtering
   * in getEntornoSeleccionado.
   */
  public TradingGraphicCertificateManager(String title,
                                          String configFile,
                                          List entornos) {
    this.title = title;
    this.configFile = configFile;
    this.entornos = entornos;
    boolean repetir = true;
    String error = null;
    while (repetir) {
      try {
        createSelector(error);
        repetir = false;
      }
      catch (Exception e) {
        logger.error("Error.", e);
        error = e.getMessage();
        showErrorDialog(error);
      }
    }
  }

  @SneakyThrows
  public String setCertificateName() {

    int i = 0;
    Vector miFila = new Vector();
    DefaultTableModel dm = new TradingCertificateTableModel(this);

    certificateSelector.certTable = new JTable(dm);

    //Cargamos las columnas en la tabla
    dm.addColumn(Messages.getBundle().getString("graphicCertificateSelector.columnaCertificado"));
    dm.addColumn(Messages.getBundle().getString("graphicCertificateSelector.columnaTipo"));
    String[] listaFicherosCertificadosP12 = null;
    // The P12 list is read only when a non-empty config path was given; otherwise only
    // Windows-store rows appear.
    if (configFile != null && !configFile.equals("")) {
      listaFicherosCertificadosP12 = CertificateConfig.loadCertificates(configFile);
      certificateSelector.setFicheroConfig(configFile);
    }

    logger.debug("No buscamos certificados insertados en tarjeta.");

    // Clears the PIN field so a PIN typed in an earlier build does not carry over.
    certificateSelector.textPin.setText("");
    String nombre;

    if (listaFicherosCertificadosP12 != null) {
      for (i = 0; i < listaFicherosCertificadosP12.length; i++) {
        // Blank entries, missing paths and directories are skipped silently. A row shows only the
        // file name, while certificadosSofware keeps the name together with the absolute path.
        if (!listaFicherosCertificadosP12[i].equals("")) {

          File certificado = new File(listaFicherosCertificadosP12[i]);
          if (certificado.exists() && certificado.isFile()) {
            miFila = new Vector();
            nombre = certificado.getName();
            miFila.add(nombre);
            // Column 1 stores a message key, not display text; MyRenderer turns it into an icon
            // and localized label.
            miFila.add("graphicCertificateSelector.certificadoP12");
            dm.addRow(miFila);
            hasP12Certificates = true;
            certificateSelector.certificadosSofware.add(new Object[] { nombre,
                certificado.
                getAbsolutePath() });
          }
        }
      }

    }
    // ahora buscamos los certificados en el almacén de windows
    KeyStore virtualStore =
        KeyStore.getInstance("Windows-MY", "SunMSCAPI");
    // The Windows-MY store is backed by the OS, so it is loaded with no stream and no password;
    // getInstance throws if the SunMSCAPI provider is absent.
    virtualStore.load(null, null);
    // iterate the keystore
    for (Enumeration enumeration = virtualStore.aliases();
         enumeration.hasMoreElements(); ) {
      String currentElement = (String) enumeration.nextElement();

      // Per-alias try: an expired or not-yet-valid certificate, which makes checkValidity throw,
      // or any other failure skips only this alias after logging.
      try {
        Certificate[] chain = virtualStore.getCertificateChain(
            currentElement);

        X509Certificate currentCertificate = (
            X509Certificate) chain[0];
        // tenemos que comprobar que el certificado es válido
        currentCertificate.checkValidity();
        //comprobar extensión con uso digital signature y el non repudiation
        String principal = currentCertificate.getSubjectX500Principal().
            toString().toUpperCase();

        // UID extraction on the upper-cased subject: with "CN=ANA, UID=7ABC, O=X", the text after
        // "UID=" up to the next comma is "7ABC"; with no later comma it runs to the end of the
        // string. Certificates without UID are skipped.
        int inicioUID = principal.indexOf("UID=");
        if (inicioUID != -1) {
          int finUID = principal.indexOf(",", inicioUID);
          if (finUID == -1) {
            finUID = principal.length();
          }
          String UID = principal.substring(inicioUID + 4, finUID);
          // Key usage bits follow the X.509 order: 0 digitalSignature, 1 nonRepudiation, 2
          // keyEncipherment. All three must be set, and a certificate without the extension (null
          // array) is excluded.
          boolean[] keyUsage = currentCertificate.getKeyUsage();
          if (keyUsage != null) {
            if (keyUsage[0] == true && keyUsage[1] == true &&
                keyUsage[2] == true) {
              // A leading digit below 5 rejects the certificate: "3ABC" is dropped and "7ABC" is
              // kept. A non-digit first character, or an empty UID, throws, is caught and leaves
              // lCorrecto true, so the certificate is kept.
              boolean lCorrecto = true;
              try {
                String primercaracter = UID.substring(0, 1);
                Integer primercar = new Integer(primercaracter);
                if (primercar.intValue() < 5) {
                  lCorrecto = false;
                }
              }
              catch (NumberFormatException ex1) {
                logger.debug( " - Certificado : "+ UID);
              }
              catch (Exception e2) {
                logger.debug( " - Certificado : "+ UID);
                }

              if (lCorrecto) {

                miFila = new Vector();
                // The UID serves both as the visible name and as the selection value passed to
                // WindowsSoftwareCertificateManager.
                miFila.add(UID);
                miFila.add("graphicCertificateSelector.certificadoRegSistema");
                dm.addRow(miFila);
                certificateSelector.certificadosWindows.add(new Object[] { UID,
                    UID});
              }
            }

          }
        }
      }
      catch (Exception ex) {
        logger.error("Se ha producido un error buscando certificados software en el keystore de windows.", ex);
      }

    }

    // Fixed column widths of 140 and 388 with auto-resize off; each column gets its own MyRenderer
    // instance.
    certificateSelector.certTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    certificateSelector.certTable.getColumnModel().getColumn(0).setPreferredWidth(140);
    certificateSelector.certTable.getColumnModel().getColumn(0).setCellRenderer(new
        MyRenderer());
    certificateSelector.certTable.getColumnModel().getColumn(1).setPreferredWidth(388);
    certificateSelector.certTable.getColumnModel().getColumn(1).setCellRenderer(new
        MyRenderer());
    certificateSelector.certTable.setSelectionMode(ListSelectionModel.
        SINGLE_SELECTION);
    certificateSelector.certTable.getTableHeader().setReorderingAllowed(false);
    certificateSelector.scrollcertTable = new JScrollPane(certificateSelector.certTable);
    certificateSelector.certTable.setGridColor(java.awt.Color.black);
    certificateSelector.certTable.setBackground(Color.white);
    // Restores the row picked last time, held in a static on the selector, only when that index
    // still exists in the new table.
    if (TradingGraphicCertificateSelector.ultimoFilaSeleccionada < dm.getRowCount()) {
      certificateSelector.certTable.
          setRowSelectionInterval(TradingGraphicCertificateSelector.ultimoFilaSeleccionada,
                                  TradingGraphicCertificateSelector.ultimoFilaSeleccionada);
    }
    certificateSelector.certTable.setFont(new Font("Arial", Font.PLAIN, 12));
    certificateSelector.certTable.setSelectionBackground(colorfon);
    certificateSelector.certTable.
        setSelectionForeground(java.awt.Color.black);
    certificateSelector.scrollcertTable = new JScrollPane(certificateSelector.certTable,
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    // Absolute placement inside the panel at x=5, y=0, 550 wide by 160 high.
    certificateSelector.jPanelCertificado.
        add(certificateSelector.scrollcertTable,
            new XYConstraints(5, 0, 550, 160));

    certificateSelector.bBorrarCertificado.setEnabled(false);
    loaded = false;
    // With no P12 rows the PIN field is greyed out and disabled, because only the P12 path takes
    // the PIN.
    if (!hasP12Certificates) {
      certificateSelector.textPin.setBackground(new Color(200, 200, 200));
      certificateSelector.textPin.setEnabled(false);
    }
    hasP12Certificates = false;

    // The listeners receive this manager so they can reach the table and selector.
    certificateSelector.certTable.addMouseListener(new TradingCertificateMouseListener(this));
    certificateSelector.certTable.addKeyListener(new TradingCertificateKeyListener(this));

    // Se muestra el selector
    certificateSelector.setVisible(true);
    certificateSelector.toFront();

    // The selection is read right after setVisible, so this relies on the dialog blocking until it
    // closes; no selection throws, which triggers the retry loop in the retry constructors.
    if (certificateSelector.certSelected == null) {
      throw new Exception("No se ha seleccionado un certificado.");
    }
    logger.info( " - Certificado seleccionado : "+ certificateSelector.certSelected);

    // "software" (case-insensitive) builds a P12 manager from the path and PIN; any other value
    // builds a Windows-store manager from the UID. Either one becomes the global manager in
    // OmelSecuritySoftware.
    soporte = certificateSelector.getSoporte();
    if (certificateSelector.getSoporte().equalsIgnoreCase("software")) {
      logger.debug("Soporte software ...");
      softwareCertificateManager =
          new ParametrizedSoftwareCertificateManager(certificateSelector.certSelected,
                                                     certificateSelector.pinSelected);
      //Ponemos el certificado que hemos parametrizado como el certificado a usar
      OmelSecuritySoftware.setCertificateManager(softwareCertificateManager);
    }
    else {
      logger.debug("Soporte software (certificado en keystore de windows)...");
      windowsCertificateManager =
          new WindowsSoftwareCertificateManager(certificateSelector.certSelected);
      //Ponemos el certificado que hemos parametrizado como el certificado a usar
      OmelSecuritySoftware.setCertificateManager(windowsCertificateManager);
    }
    return certificateSelector.certSelected;
  }

  /**
   * Returns the PIN captured by the selector, or whatever it holds if nothing was entered.
   */
  public String setPin() {
    return certificateSelector.pinSelected;
  }

  /**
   * Clamps the dialog size to the screen and centres it: a 600x400 dialog on a 1920x1080 screen
   * goes to (660, 340). Then it fills and shows the dialog; failures are logged and rethrown to
   * the constructor.
   */
  private void createSelector(String error) {
    // Genera los componentes gráficos
    certificateSelector = new
        TradingGraphicCertificateSelector(null, title, true, new File(configFile), error);
    Dimension dlgSize = certificateSelector.getSize();
    Dimension frmSize = Toolkit.getDefaultToolkit().getScreenSize();
    if (dlgSize.height > frmSize.height) {
      dlgSize.height = frmSize.height;
    }
    if (dlgSize.width > frmSize.width) {
      dlgSize.width = frmSize.width;
    }
    certificateSelector.setLocation((frmSize.width - dlgSize.width) / 2,
                                    (frmSize.height - dlgSize.height) / 2);
    try {
      setCertificateName();
    }
    catch (Exception ex) {
      logger.warn( "Error estableciendo certificado : "+ ex.getMessage(), ex);
      throw ex;
    }
  }

  /**
   * Uses the same clamp-and-centre placement as createSelector, then shows the error dialog before
   * the retry loop rebuilds the selector.
   */
  private static void showErrorDialog(String error) {
    // Genera los componentes gráficos
    MuestraErrorCertificateSelector selector = new
    MuestraErrorCertificateSelector(null, "Error", true, error);
    Dimension dlgSize = selector.getSize();
    Dimension frmSize = Toolkit.getDefaultToolkit().getScreenSize();
    if (dlgSize.height > frmSize.height) {
      dlgSize.height = frmSize.height;
    }
    if (dlgSize.width > frmSize.width) {
      dlgSize.width = frmSize.width;
    }
    selector.setLocation((frmSize.width - dlgSize.width) / 2,
                         (frmSize.height - dlgSize.height) / 2);
    try {
      selector.setVisible(true);
      selector.toFront();
    }
    catch (Exception ex) {
      logger.warn( "Error estableciendo certificado : " + ex.getMessage(), ex);
      throw ex;
    }
  }
  /**
   * Tests for "windows" rather than "software": the PIN is returned for any soporte other than
   * windows.
   */
  public String getPasswordP12() {
    if (!soporte.equalsIgnoreCase("windows"))
      return certificateSelector.pinSelected;
    else
      return null;
  }

  /**
   * Same "windows" test as getPasswordP12: for a P12 choice this returns the absolute path stored
   * at selection.
   */
  public String getPath() {
    if (!soporte.equalsIgnoreCase("windows")) {
      return certificateSelector.certSelected;
    }
    else {
      return null;
    }
  }

  /**
   * This and the methods below pick the delegate by the same "software" test used when it was
   * built, so the non-null manager is the one used.
   */
  public X509Certificate[] getCertChain() {
    if (soporte.equalsIgnoreCase("software")) {
      return softwareCertificateManager.getCertChain();
    }
    else {
      return windowsCertificateManager.getCertChain();
    }
  }

  public X509Certificate getCertificate() {
    if (soporte.equalsIgnoreCase("software")) {
      return softwareCertificateManager.getCertificate();
    }
    else {
      return windowsCertificateManager.getCertificate();
    }
  }

  public String getCertificateName() {
    if (soporte.equalsIgnoreCase("software")) {
      return softwareCertificateManager.getCertificateName();
    }
    else {
      return windowsCertificateManager.getCertificateName();
    }
  }

  public int getKeySize() {
    if (soporte.equalsIgnoreCase("software")) {
      return softwareCertificateManager.getKeySize();
    }
    else {
      return windowsCertificateManager.getKeySize();
    }
  }

  public byte[] sign(byte[] data) {
    if (soporte.equalsIgnoreCase("software")) {
      return softwareCertificateManager.sign(data);
    }
    else {
      return windowsCertificateManager.sign(data);
    }
  }

  public String getSoporte() {
    return soporte;
  }

  public byte[] getBytesCertificate() {
    return null;
  }

  /**
   * Loads an image from the classpath relative to this class; a null URI returns null, and any
   * exception is logged and also yields null.
   */
  protected static Image getImageM(String strUri) {
    Image imagen = null;
    try {
      Toolkit tk = Toolkit.getDefaultToolkit();
      if (strUri != null) {
        imagen = tk.createImage(TradingGraphicCertificateManager.class.getResource(strUri));
      }
    }
    catch (Exception e) {
      logger.error(
          "Se ha producido una excepci\u00f3n en DescarAutoPanel.getImageM(): " +
          e);
      logger.error("No se ha podido obtener la imagen: " + strUri);
    }
    return imagen;
  }

  public JTable getJTable() {
    return certificateSelector.certTable;

  }

  /**
   * Collects the combo entries, keeping only non-null ones that are in entornos when a list was
   * given. It writes them to the config file as the user's URLs before returning the selected
   * environment, so each call, including through isProduccionSeleccionado, rewrites the file.
   */
  public String getEntornoSeleccionado() {
    List lUrlsUsuarios = new ArrayList();
    for (int i = 0; i < certificateSelector.getCmbDatosConexionModel().getSize();
         i++) {
      String elemento = (String) certificateSelector.getCmbDatosConexionModel().
          getElementAt(i);
      if (elemento != null) {
        //sólo se admiten los valores pertenecientes a la lista de entornos, si se dio
        if (entornos == null || entornos.contains(elemento)) {
          lUrlsUsuarios.add(elemento);
        }
      }
    }
    String[] listaUrls = (String[]) lUrlsUsuarios.toArray(new String[
                                                          lUrlsUsuarios.size()]);
    CertificateConfig.writeUserUrls(configFile, listaUrls);
    return certificateSelector.getEntornoSeleccionado();
  }

  public String getUrlSeleccionado() {
    return certificateSelector.getUrlSeleccionado();
  }

  /**
   * Case-insensitive comparison of the selected environment against "PRODUCCION"; it inherits the
   * file write done by getEntornoSeleccionado.
   */
  public boolean isProduccionSeleccionado() {
    if (getEntornoSeleccionado().equalsIgnoreCase("PRODUCCION")) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Column 1 cells hold message keys: the two known keys get an icon and localized text, and any
   * other key is shown as is with no icon. Column 0 has its own renderer instance that never gets
   * an icon set.
   */
  public static class MyRenderer
      extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus, int row,
                                                   int column)

    {
      // Every row added holds only Strings, so this cast holds for both columns.
      String cadena = (String) value;
      ImageIcon ico = null;

      if (column == 1) {
        // si es el tipo de certificado vamos a ponerle además un icono...
        if (cadena.equals("graphicCertificateSelector.certificadoRegSistema")) {
          ico = new ImageIcon(TradingGraphicCertificateManager.
                              getImageM(
              "/es/renmedex/security/images/Software.gif"));
          cadena = Messages.getBundle().
              getString("graphicCertificateSelector.certificadoRegSistema");
        }
        else if (cadena.equals("graphicCertificateSelector.certificadoP12")) {
          ico = new ImageIcon(TradingGraphicCertificateManager.
                              getImageM(
              "/es/renmedex/security/images/P12.gif"));
          cadena = Messages.getBundle().
              getString("graphicCertificateSelector.certificadoP12");
        }
        // Called on every column 1 cell so that an unknown key clears any icon left from a
        // previously rendered cell.
        setIcon(ico);
      }
      setEnabled(true);
      setFont(new Font("Arial", Font.PLAIN, 13));
      setText(cadena);

      // The renderer component is reused for every cell, so the background must be set on each
      // call.
      if (isSelected) {
        setBackground(TradingGraphicCertificateManager.colorfon);
      }
      else {
        setBackground(TradingGraphicCertificateManager.colornor);
      }

      return this;
    }

  }
}
