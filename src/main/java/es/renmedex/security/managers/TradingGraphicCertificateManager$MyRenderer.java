package es.renmedex.security.managers;

import es.renmedex.security.messages.Messages;

import java.awt.Component;
import java.awt.Font;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class TradingGraphicCertificateManager$MyRenderer
    extends DefaultTableCellRenderer {

  private static final long serialVersionUID = 1L;
  final TradingGraphicCertificateManager manager;

  public TradingGraphicCertificateManager$MyRenderer(TradingGraphicCertificateManager manager) {

    this.manager = manager;
  }

  public Component getTableCellRendererComponent(JTable table, Object value,
                                                 boolean isSelected,
                                                 boolean hasFocus, int row,
                                                 int column)

  {
    String cadena = (String) value;
    ImageIcon ico = null;

    if (column == 1) {
      // si es el tipo de certificado vamos a ponerle además un icono...
      if (cadena.equals("graphicCertificateSelector.certificadoRegSistema")) {
        try {
          if (false) {
            throw (IOException) null;
          }
          ico = new ImageIcon(TradingGraphicCertificateManager.
                              getImageM(
              "/es/renmedex/security/images/Software.gif"));
        }
        catch (IOException e) {
          TradingGraphicCertificateManager.logger.warn("No se ha encontrado la imagen de certificado software.");
        }
        cadena = Messages.getBundle().
            getString("graphicCertificateSelector.certificadoRegSistema");
      }
      else if (cadena.equals("graphicCertificateSelector.certificadoP12")) {
        try {
          if (false) {
            throw (IOException) null;
          }
          ico = new ImageIcon(TradingGraphicCertificateManager.
                              getImageM(
              "/es/renmedex/security/images/P12.gif"));
        }
        catch (IOException e) {
         TradingGraphicCertificateManager.logger.warn("No se ha encontrado la imagen de certificado software (P12).");
        }
        cadena = Messages.getBundle().
            getString("graphicCertificateSelector.certificadoP12");
      }
      setIcon(ico);
    }
    setEnabled(true);
    setFont(new Font("Arial", Font.PLAIN, 13));
    setText(cadena);

    if (isSelected) {
      setBackground(TradingGraphicCertificateManager.colorfon);
    }
    else {
      setBackground(TradingGraphicCertificateManager.colornor);
    }

    return this;
  }

}
