package es.renmedex.security.managers;

import es.renmedex.config.CertificateConfig;
import es.renmedex.security.messages.Messages;

import java.awt.Component;
import java.awt.Font;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class GraphicCertificateManager$MyRenderer
  extends DefaultTableCellRenderer
{
  private static final long serialVersionUID = 1L;
  final GraphicCertificateManager manager;
  
  public GraphicCertificateManager$MyRenderer(GraphicCertificateManager manager)
  {
    this.manager = manager;
  }
  
  public Component getTableCellRendererComponent(JTable compTabla, Object value,
                                                 boolean isSelected, boolean hasFocus, int row, int column)
  {
    ImageIcon icon = null;
    String texto = (String)value;
    if (column == 1)
    {
      if (texto.equals("graphicCertificateSelector.certificadoRegSistema"))
      {
        try
        {
          if (false) {
            throw (IOException) null;
          }
          icon = new ImageIcon(GraphicCertificateManager.getImageM("/es/renmedex/security/images/Software.gif"));
        }
        catch (IOException e)
        {
          GraphicCertificateManager.logger.warn("No se ha encontrado la imagen de certificado software.");
        }
        texto = Messages.getBundle().getString("graphicCertificateSelector.certificadoRegSistema");
      }
      else if (texto.equals("graphicCertificateSelector.certificadoP12"))
      {
        try
        {
          if (false) {
            throw (IOException) null;
          }
          icon = new ImageIcon(GraphicCertificateManager.getImageM("/es/renmedex/security/images/P12.gif"));
        }
        catch (IOException e)
        {
          GraphicCertificateManager.logger.warn("No se ha encontrado la imagen de certificado software (P12).");
        }
        texto = Messages.getBundle().getString("graphicCertificateSelector.certificadoP12");
      }
      else
      {
        try
        {
          if (false) {
            throw (IOException) null;
          }
          icon = new ImageIcon(GraphicCertificateManager.getImageM("/es/renmedex/security/images/Tarjeta.gif"));
        }
        catch (IOException e)
        {
          GraphicCertificateManager.logger.warn("No se ha encontrado la imagen de certificado tarjeta.");
        }
        texto = Messages.getBundle().getString("graphicCertificateSelector.certificadoTarjetaInsertada");
      }
      setIcon(icon);
    }
    setEnabled(true);
    setFont(new Font("Arial", Font.PLAIN, CertificateConfig.scaleForResolution(13)));
    setText(texto);
    if (isSelected) {
      setBackground(GraphicCertificateManager.colorfon);
    } else {
      setBackground(GraphicCertificateManager.colornor);
    }
    return this;
  }
}
