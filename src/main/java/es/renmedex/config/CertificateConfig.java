/*
 * Reads and edits an XML configuration file: it lists the CertificadoConexion values, writes or
 * removes one, and reads or replaces the UrlUsuario entries, plus a helper that scales a size by
 * screen DPI. Each XML method builds its own DOM parser with external general and parameter
 * entities turned off, parses the file at the given path, and keeps no state between calls apart
 * from the shared logger. Reads and DOM edits go through the parsed tree. writeCertificate instead
 * rewrites the file as text, line by line, through a temporary file. removeCertificate and
 * writeUserUrls serialize the whole modified tree back over the same path. Each XML method catches
 * exceptions inside and logs them, so callers see failure only as a null, empty or unchanged
 * result.
 */
package es.renmedex.config;

import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acciones referentes al certificado y a las urls del fichero de configuracion
 *
 */

public class CertificateConfig {

	/**
	 * The only static state, shared by every method for error reporting.
	 */
	private static final Logger logger =  Logger.getLogger( CertificateConfig.class );
	

    /**
     * Leer el listado de certificados del config.xml DA
     *
     */
    public static String[] loadCertificates (String ConfigDA) {
        // Stays null when the file cannot be parsed or holds no certificate, so callers must check
        // for null; readFirstCertificate returns an empty string in the same cases.
        String[] certificados = null;
        try {
        	DocumentBuilderFactory icpFactory = DocumentBuilderFactory.newInstance();
        	// If the parser does not support one of these features, setFeature throws, and the
        	// outer catch logs it as a read failure of the file.
        	icpFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	icpFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder icpBuilder = icpFactory.newDocumentBuilder();
	        Document doc = icpBuilder.parse(new File(ConfigDA));
	        // Merges adjacent text nodes so that getTextContent returns each value as one piece.
	        doc.getDocumentElement().normalize();
	        
	        NodeList nList;
	        // ConfigCertificados only has to exist; the CertificadoConexion search below covers
	        // the whole document, not just that element's children.
	        if((nList = doc.getElementsByTagName("ConfigCertificados"))!= null && nList.getLength() != 0){
	        	 NodeList nDA = doc.getElementsByTagName("CertificadoConexion");
	        	 if(nDA!= null && nDA.getLength() != 0){
	        		 // One slot per matching element, filled in document order.
	        		 certificados = new String[nDA.getLength()];
	        		 for (int temp = 0; temp < nDA.getLength(); temp++) {
	        			 	Node nNode = nDA.item(temp);
	    		        	// getElementsByTagName returns only element nodes, so this cast holds.
	    		        	Element eElement = (Element) nNode;
	    		        	certificados[temp] = eElement.getTextContent();
	    		        }

	        	 } else{
	        		logger.error("No existe ningún certificado");
	             }
	        } else{
	        	logger.error("No existe ningún certificado");
	        }
        } catch (Exception exc) {
			// Covers parse errors, a missing file and unsupported parser features alike.
			logger.error("No se ha podido leer correctamente el fichero de configuracion " + ConfigDA);
		}
         
        return certificados;
    }	
	

    /**
     * Leer el certificado del config.xml mediante un ConfigDA
     *
     */
	public static String readFirstCertificate (String ConfigDA) {
        // Returned unchanged when there is no certificate or reading fails.
        String certificado = "";
        try {
        	DocumentBuilderFactory icpFactory = DocumentBuilderFactory.newInstance();
        	icpFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	icpFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder icpBuilder = icpFactory.newDocumentBuilder();
	        Document doc = icpBuilder.parse(new File(ConfigDA));
	        doc.getDocumentElement().normalize();
	        
	        NodeList nList;
	        if((nList = doc.getElementsByTagName("ConfigCertificados"))!= null && nList.getLength() != 0){
	        	 NodeList nDA = doc.getElementsByTagName("CertificadoConexion");
	        	 if(nDA!= null && nDA.getLength() != 0){
	        	 
	        		 // Only the first CertificadoConexion in document order is used; any later
	        		 // ones are ignored.
	        		 Node nNode = nDA.item(0);
	        	 
	        		 Element eElement = (Element) nNode;
	        	 
	        		 certificado = eElement.getTextContent();
	        	 } else{
	        		 logger.error("No existe ningún certificado");
	             }
	        } else{
	        	logger.error("No existe ningún certificado");
	        }
        } catch (Exception exc) {
			logger.error("No se ha podido leer correctamente el fichero de configuracion " + ConfigDA);
		}
        
        return certificado;
    }
    
    /**
     * Este método escribe el certificado dentro del config.xml y cond un repaldo
     * No todos los certificados vienen dentro de un ConfigDA
     */
    public static void writeCertificate (String path, String certificado) {

        try {
	
        	DocumentBuilderFactory icpFactory = DocumentBuilderFactory.newInstance();
        	icpFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	icpFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder icpBuilder = icpFactory.newDocumentBuilder();
	        Document doc = icpBuilder.parse(new File(path));
	        doc.getDocumentElement().normalize();
	        
	        // This check runs only after the parse, so an unreadable file is reported as a write
	        // failure even when the certificate is empty.
	        if(certificado == null || "".equals(certificado)){
	        	logger.error("El certificado no es válido, por lo tanto no se editará el config.xml");
	        	return;
	        }
	        
	        String path_base = path;
	        
	        // Set to false only when ConfigCertificados is absent; when that element exists with
	        // no CertificadoConexion inside, it stays true and the text pass inserts the new line
	        // before the closing tag.
	        boolean existeCertificado = true;
	        NodeList nList;
	        if((nList = doc.getElementsByTagName("ConfigCertificados"))!= null && nList.getLength() != 0){
	        	 NodeList nDA = doc.getElementsByTagName("CertificadoConexion");
	        	 if(nDA!= null && nDA.getLength() != 0){
	        		 
	        		 Node nNode = nDA.item(0);
		        	 Element eElement = (Element) nNode;
		        	 // The value read here is discarded; the DOM is used only to choose between
		        	 // the two text rewrites below.
		        	 eElement.getTextContent();
		        	existeCertificado = true; 
		        	 
	        	 } else{
	        		 logger.error("No existe el atributo CertificadoConexion del nodo ConfigCertificados en el config.xml");
	             }
	        } else{
	        	existeCertificado = false;
	        }
	        
	        try{
	        	
	        	// Se escribe en un fichero temporal que despues sustituye al original
	            File inputFile = new File(path_base);
	        	// The temp file sits next to the original, for example config.xml becomes
	        	// config.xml_temp.
	        	File tempFile = new File(path_base + "_temp");
	        	Boolean renombrar = false;
	        	
	        	BufferedReader reader = new BufferedReader(new FileReader(inputFile));
	        	BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile)); 
	        	String currentLine;

	        	if(existeCertificado){
	        		 while((currentLine = reader.readLine()) != null) {
	        			    // The new element goes just before the first matching line, and the
	        			    // matched line is still copied after it. For a file holding A, the
	        			    // result is the new certificate line followed by A. The renombrar flag
	        			    // keeps this to one insertion.
	        			    if((currentLine.contains("CertificadoConexion") || currentLine.contains("</ConfigCertificados>")) && !renombrar){
	        			    	writer.write("\t\t<CertificadoConexion>" + certificado + "</CertificadoConexion>");
	        	            	renombrar = true;
	        	            	writer.newLine();
	        	            }
	        				writer.write(currentLine);
	        				writer.newLine();
	        	        }	
	        	} else{
	        		 while((currentLine = reader.readLine()) != null) {
	        			    // A full ConfigCertificados block is written before every line
	        			    // containing the closing ConfigDA tag. Matching is done on text, so it
	        			    // depends on the tags sitting on their own lines.
	        			    if(currentLine.contains("</ConfigDA>")){
		        				writer.newLine();
		        	            writer.write("\t<ConfigCertificados>");
		        	            writer.newLine();
		        	            writer.write("\t\t<CertificadoConexion>" + certificado + "</CertificadoConexion>");
		        	            writer.newLine();
		        	            writer.write("\t</ConfigCertificados>");
		        	            writer.newLine();
	        	            }
              				writer.write(currentLine);
	        	            writer.newLine();
	        	        }	
	        	}

	        	// Both streams are closed before the delete and rename so that the files are no
	        	// longer held open.
	        	reader.close();
	        	writer.close();
	        	// The temp file replaces the original only if the delete succeeds; otherwise the
	        	// original stays and config.xml_temp is left beside it.
	        	if (inputFile.delete()) {
	        		tempFile.renameTo(inputFile);   
	        	}
	        } catch (IOException e){
	        	// I/O errors during the rewrite are logged only at debug level, and the stack
	        	// trace goes to standard error.
	        	logger.debug("ERROR - error al escribir el fichero config.xml");
	        	e.printStackTrace();
	        }
        } catch (Exception exc) {
			logger.error("No se ha podido escribir el certificado.");
		}
    }
    
    /**
     * Este método borra el certificado dentro del config.xml
     * 
     */
    public static void removeCertificate (String path, String certificado) {

        try {
	
        	DocumentBuilderFactory icpFactory = DocumentBuilderFactory.newInstance();
        	icpFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	icpFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder icpBuilder = icpFactory.newDocumentBuilder();
	        Document doc = icpBuilder.parse(new File(path));
	        doc.getDocumentElement().normalize();
	        
	        // The first ConfigDA element is taken as the parent of ConfigCertificados when the
	        // whole block is removed.
	        NodeList ConfigDA = doc.getElementsByTagName("ConfigDA");
	        NodeList nList;
	        if((nList = doc.getElementsByTagName("ConfigCertificados"))!= null && nList.getLength() != 0){

	        	 NodeList nDA = doc.getElementsByTagName("CertificadoConexion");
	        	 if(nDA!= null && nDA.getLength() != 0){
		        	 
		        	 // The match uses contains, so any value that holds the given text as a
		        	 // substring counts. When the only certificate matches, the whole
		        	 // ConfigCertificados block is removed. An empty argument matches every value.
		        	 if(nDA.getLength() == 1 && nDA.item(0).getTextContent().contains(certificado)){
		        		 ConfigDA.item(0).removeChild(nList.item(0));
		        	 }else{
		        		 // The NodeList is live, so going from the last index down keeps removals
		        		 // from shifting items not yet checked. Children are removed from the
		        		 // first ConfigCertificados, which assumes that each certificate sits
		        		 // directly under it.
		        		 for (int i = nDA.getLength() - 1; i >= 0; i--) {
		        			 if(nDA.item(i).getTextContent().contains(certificado)){
		        					 nList.item(0).removeChild(nDA.item(i));
		        			 }
		        		 }
		        	 }
	        	 } else{
	        		 logger.error("No existe ningún certificado");
	             }
	        } else{
	        	logger.error("No existe ningún certificado");
	        }
	        
	        // The file is rewritten even when nothing matched. The serializer from the
	        // JDK-internal packages writes the root element straight over the original path.
	        OutputFormat format = new OutputFormat();
	    	FileWriter writer = new FileWriter(path);
	    	XMLSerializer serializer = new XMLSerializer(writer, format);
	    	serializer.asDOMSerializer();
	    	
	    	serializer.serialize(doc.getDocumentElement());
	    	writer.flush();
	    	writer.close();
        } catch (Exception exc) {
			logger.error("No se ha podido leer correctamente el fichero de configuracion " + path);
		}
    }
    
    /**
     * Se detecta la resolución de la pantalla y se escala el tamaño
     * según convenga para la misma.
     */
    public static int scaleForResolution (int size)
    {
    	// Every branch below assigns this variable, so the starting value is never returned.
    	int scaleWindows = 96;
    			
    	int dpis = Toolkit.getDefaultToolkit().getScreenResolution();

    	// Each band multiplies by a fixed factor and the cast truncates. For example, 144 dpi
    	// falls in the 1.2 band, so 20 becomes 24, and at 110 dpi a size of 15 gives 16.5, which
    	// becomes 16.
    	if(dpis < 100){
    		scaleWindows =  size;
    	}else if(dpis >= 100 && dpis < 125){
    		scaleWindows = (int) (size * 1.1);
    	}else if(dpis >= 125 && dpis < 150){
    		scaleWindows = (int) (size * 1.2);
    	}else if(dpis >= 150 && dpis < 175){
    		scaleWindows = (int) (size * 1.4);
    	}else if(dpis >= 175 && dpis < 200){
    		scaleWindows = (int) (size * 1.7);
    	}else if(dpis >= 200 && dpis < 225){
    		scaleWindows = (int) (size * 2.0);
    	}else if(dpis >= 225 && dpis < 275){
    		scaleWindows = (int) (size * 2.2);
    	}else if(dpis >= 275 && dpis < 300){
    		scaleWindows = (int) (size * 2.6);
    	}else if(dpis >= 300 && dpis < 325){
    		scaleWindows = (int) (size * 3.0);
    	}else if(dpis >= 325 && dpis < 400){
    		scaleWindows = (int) (size * 3.5);
    	}else if(dpis >= 400 && dpis < 500){
    		scaleWindows = (int) (size * 4.0);
    	}else if(dpis >= 500 && dpis < 600){
    		scaleWindows = (int) (size * 5.0);
    	}else if(dpis >= 600){
    		scaleWindows = (int) (size * 6.0);
    	}else{
    		scaleWindows = size;
    	}
    	
    	return scaleWindows;
    }
    
    /**
     * Leer las urls que ha introducido el usuario 
     *
     */
    public static String[] readUserUrls (String ConfigDA) {
        // An empty array rather than null is returned when the file is missing, has no URLs or
        // fails to parse.
        String[] resultado = new String[0];
        try {
	    	File fConfigGral = new File(ConfigDA);
	
			// A missing file returns the empty array without logging anything.
			if(fConfigGral.exists()){
				DocumentBuilderFactory icpFactory = DocumentBuilderFactory.newInstance();
				icpFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				icpFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            DocumentBuilder icpBuilder = icpFactory.newDocumentBuilder();
	
		        Document doc = icpBuilder.parse(fConfigGral);
		        doc.getDocumentElement().normalize();
		
		        NodeList nList;
		        if((nList = doc.getElementsByTagName("ConfigUrlUsuario"))!= null && nList.getLength() != 0){
		        	 // UrlUsuario is searched across the whole document once ConfigUrlUsuario
		        	 // exists anywhere in it.
		        	 NodeList nDA = doc.getElementsByTagName("UrlUsuario");
		        	 if(nDA!= null && nDA.getLength() != 0){
		        		 
		        		 resultado = new String[nDA.getLength()];
		        		 
		        		 for (int i = 0; i < nDA.getLength(); i++) {
		        			 resultado[i] = nDA.item(i).getTextContent();
		        		 }
		        	 } else{
		        		 logger.error("No existe ninguna url introducida por el usuario");
		             }
		        } else{
		        	logger.error("No existe ninguna url introducida por el usuario");
		        }
			}
	
        } catch (Exception exc) {
			logger.error("No se ha podido leer correctamente el fichero de configuracion " + ConfigDA);
		}
        return resultado;
    }		
	
    /**
     * Escribir las urls que ha introducido el usuario 
     */
    public static void writeUserUrls (String path, String[] urls) {

        try {
	
        	File fConfigGral = new File(path);
        	
			// When the file does not exist, nothing is written and nothing is logged.
			if(fConfigGral.exists()){
	        	DocumentBuilderFactory icpFactory = DocumentBuilderFactory.newInstance();
	        	icpFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	icpFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            DocumentBuilder icpBuilder = icpFactory.newDocumentBuilder();
	
		        Document doc = icpBuilder.parse(fConfigGral);
		        
		        Element docElem = doc.getDocumentElement();
		        
		        // Se eliminan las urls anteriores junto con el espacio en blanco que las precede
                NodeList nodeListUrlsUsuario = docElem.getElementsByTagName("ConfigUrlUsuario");
                
                if(nodeListUrlsUsuario != null) {
                    for(int i = 0; i < nodeListUrlsUsuario.getLength(); i++) {
                        Element el = (Element)nodeListUrlsUsuario.item(i);
                        
                        // The whitespace-only text node before the old block is dropped, so that
                        // the indented output below does not pile up blank lines on each save.
                        Node trDelete = el.getPreviousSibling();
                        if (trDelete != null && trDelete.getNodeType() == Node.TEXT_NODE && trDelete.getNodeValue().trim().length()==0)
                        	el.getParentNode().removeChild(trDelete);
                        el.getParentNode().removeChild(el);
                    }
                }

		        // The new block is appended as the last child of the root, wherever the old one
		        // was. An empty array gives an empty ConfigUrlUsuario element. A null array throws
		        // before the file is written, so the file is left unchanged.
		        Element nConfigUrls = doc.createElement("ConfigUrlUsuario");
		        
		        for (String url : urls) {
		            Element nUrl = doc.createElement("UrlUsuario");
		            nUrl.appendChild(doc.createTextNode(url));
		            nConfigUrls.appendChild(nUrl);
		        }

		        docElem.appendChild(nConfigUrls);
		        
		        DOMSource source = new DOMSource(doc);
	
		        Transformer transformer = TransformerFactory.newInstance().newTransformer();
		        
		        // The whole document is written back over the original file, with indentation.
		        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		        transformer.transform(source, new StreamResult(path));
		        
			}

        } catch (Exception exc) {
			// Unlike the other handlers, this one passes the exception to the logger, so its stack
			// trace is recorded.
			logger.error("No se ha podido escribir las url del usuario en el fichero de configuracion " + path, exc);
		}
    }
}
