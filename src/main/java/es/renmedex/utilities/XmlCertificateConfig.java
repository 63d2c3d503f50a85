package es.renmedex.utilities;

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

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Clase que proporciona funcionalidades importantes para componer el 
 * XML de configurantiva.
 *
 */
public class XmlCertificateConfig {
	
	private static final Logger logger = Logger.getLogger(XmlCertificateConfig.class);
	
	/**
	 * M&eacute;todo que devuelve todos los certificados de conexi&oacute;n
	 * ubicados en el config.xml del Broker
	 * 
	 * @param archivoXML ruta del fichero config.xml del Broker
	 * @return todos los certificados encontrados en el config.xml
	 */
	public static String[] readConnectionCertificates(String archivoXML) {
		
		// Returned as null, never as an empty array, when the file cannot be read or holds no
		// certificate.
		String[] certificados = null; 
		
		try {
			
			DocumentBuilderFactory dbFactory;
			DocumentBuilder dBuilder;
            dbFactory = DocumentBuilderFactory.newInstance();
            // No se resuelven entidades externas
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dBuilder = dbFactory.newDocumentBuilder();
            // A missing file or malformed XML lands in the catch below and is only logged.
            Document doc = dBuilder.parse(new File(archivoXML));
            
            doc.getDocumentElement().normalize();
            
            NodeList nodeList = doc.getElementsByTagName("ConfigCertificados");
            
            if(nodeList != null && nodeList.getLength() != 0) {

            	// CertificadoConexion is searched across the whole document; ConfigCertificados
            	// only has to exist, not enclose the matches.
            	NodeList nodeList2 = doc.getElementsByTagName("CertificadoConexion");
            	if(nodeList2 != null && nodeList2.getLength() != 0) {

            		certificados = new String[nodeList2.getLength()];
                    for(int cont=0; cont<nodeList2.getLength(); cont++) {
                    	
                    	// The text is taken untrimmed, so whitespace around the value in the file
                    	// is kept.
                    	certificados[cont] = ((Element)nodeList2.item(cont)).getTextContent();
                    }
            		
            	} else {
            		logger.error("No existe ningún certificado");
            	}
            	
            } else {
            	logger.error("No existe ningún certificado");
            }
		} catch(Exception ex) {
			
			logger.error("No se ha podido leer correctamente el fichero de configuracion " + archivoXML);
		}
		
		return certificados;
	}
	
	/**
	 * M&eacute;todo que devuelve el primer certificado de conexi&oacute;n
	 * ubicados en el config.xml del Broker
	 * 
	 * @param archivoXML ruta del fichero config.xml del Broker
	 * @return primer certificado encontrado en el config.xml
	 */
	public static String readConnectionCertificate(String archivoXML) {
		
		// Both a read failure and the absence of certificates return this empty string, not null.
		String certificado = ""; 
		
		try {
			
			DocumentBuilderFactory dbFactory;
			DocumentBuilder dBuilder;
            dbFactory = DocumentBuilderFactory.newInstance();
            // No se resuelven entidades externas
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new File(archivoXML));
            
            doc.getDocumentElement().normalize();
            
            NodeList nodeList = doc.getElementsByTagName("ConfigCertificados");
            
            if(nodeList != null && nodeList.getLength() != 0) {

            	NodeList nodeList2 = doc.getElementsByTagName("CertificadoConexion");
            	if(nodeList2 != null && nodeList2.getLength() != 0) {
            		
            		certificado = ((Element)nodeList2.item(0)).getTextContent();
            		
            	} else {
            		logger.error("No existe ningún certificado");
            	}
            	
            } else {
            	logger.error("No existe ningún certificado");
            }
		} catch(Exception ex) {
			
			logger.error("No se ha podido leer correctamente el fichero de configuracion " + archivoXML);
		}
		
		return certificado;
	}
	
	/**
	 * M&eacute;todo que a&ntilde;ade un certificado de conexi&oacute;n como primero
	 * en el XML proporcionado. En caso de no existir ning&uacute;n certificado todavia, 
	 * lo crea para salvaguardar el uso normal del sistema.
	 * 
	 * @param archivoXML XML del Broker
	 * @param certificado nuevo certificado que se quiere introducir
	 */
	public static void writeConnectionCertificate(String archivoXML, String certificado) {
		
		try {
			
			DocumentBuilderFactory dbFactory;
			DocumentBuilder dBuilder;
	        dbFactory = DocumentBuilderFactory.newInstance();
	        // No se resuelven entidades externas
	        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        dBuilder = dbFactory.newDocumentBuilder();
	        Document doc = dBuilder.parse(new File(archivoXML));
	        
	        doc.getDocumentElement().normalize();
	        
	        // This check comes after parsing, so an unreadable file is reported as a write failure
	        // even for an empty certificate.
	        if(certificado == null || "".equals(certificado)) {
	        	
	        	logger.error("El certificado no es válido, por lo tanto no se editará el config.xml");
	        	return;
	        }
	
	        String uri = archivoXML;
	        // Records only whether ConfigCertificados exists; no CertificadoConexion element is
	        // needed for true.
	        boolean hayCertificado = true;
	        
	        NodeList nodeList = doc.getElementsByTagName("ConfigCertificados");
	        
	        if(nodeList != null && nodeList.getLength() != 0) {
	
	        	NodeList nodeList2 = doc.getElementsByTagName("CertificadoConexion");
	        	if(nodeList2 != null && nodeList2.getLength() != 0) {
	        		
	        		((Element)nodeList2.item(0)).getTextContent();
	        		
	        	} else {
	        		logger.error("No existe el atributo CertificadoConexion del nodo ConfigCertificados en el config.xml");
	        	}
	        } else {
	        	hayCertificado = false;
	        }
	
	        try {
	        
	        	File inFile = new File(uri);
	        	// The new content goes to a sibling file with the suffix "_temp", which replaces
	        	// the original only after it is fully written.
	        	File outFile = new File(uri + "_temp");
	        	Boolean escrito = false;
	
	        	//Construct the new file that will later be renamed to the original filename.
	        	BufferedReader br = new BufferedReader(new FileReader(inFile));
	        	BufferedWriter bw = new BufferedWriter(new FileWriter(outFile));
	        	
	        	String line = null;
		        if(hayCertificado) {
		        				
		        	//Read from the original file and write to the new
		        	while((line = br.readLine()) != null) {
		                     
		        		// This matches line text, not XML structure. The new element goes before
		        		// the first line mentioning CertificadoConexion, or before the closing
		        		// ConfigCertificados line if that comes first, so it becomes the first
		        		// certificate.
		        		if((line.contains("CertificadoConexion") || line.contains("</ConfigCertificados>")) && escrito == false) {
		        			
		        			bw.write("\t\t<CertificadoConexion>" + certificado + "</CertificadoConexion>");
	        				escrito = true;
	        				bw.newLine();
		        		}
	              
	        			bw.write(line);
	        			bw.newLine();
		        	}
		        } else {
		        	
		        	while((line = br.readLine()) != null) {
		
		        		// Without ConfigCertificados, a block holding just this certificate is
		        		// written before the line with the closing ConfigDA tag. A file with no
		        		// such line is copied unchanged.
		        		if(line.contains("</ConfigDA>")){
		        			bw.newLine();
		        			bw.write("\t" + "<ConfigCertificados>");
		        			bw.newLine();
		        			bw.write("\t\t" + "<CertificadoConexion>" + certificado + "</CertificadoConexion>");
		        			bw.newLine();
		        			bw.write("\t" + "</ConfigCertificados>");
		        			bw.newLine();
		        		}

		        		bw.write(line);
		        		bw.newLine();
		        	} 
		        }
	   
		        // Both streams are closed before the delete and rename so the written data is
		        // flushed. If deleting the original fails, it stays as it was and the _temp file
		        // is left beside it.
		        br.close();
		        bw.close();
		        
		        //Delete the original file.
		        if(inFile.delete()){
		        	
		        	//Rename the new file to the filename the original file had.
		        	outFile.renameTo(inFile);
		        }
	    
	        } catch(IOException ex){
	        	logger.debug("ERROR - error al escribir el fichero config.xml");
	        	ex.printStackTrace();
	        	return;
	        }
	        
		} catch(Exception ex) {
			
			logger.error("No se ha podido escribir el certificado.");
		}
	}

	/**
	 * M&eacute;todo que se encarga de eliminar del archivo indicado los certificados
	 * que contienen el certificado pasado. Si solo hay un certificado configurado
	 * y es ese, se elimina el nodo ConfigCertificados completo.
	 * 
	 * @param archivoXML archivo donde se guardan todos los certificados
	 * @param certificado certificado que se quiere eliminar
	 */
	public static void removeCertificates(String archivoXML, String certificado) {
		
		try {
			
			DocumentBuilderFactory dbFactory;
			DocumentBuilder dBuilder;
            dbFactory = DocumentBuilderFactory.newInstance();
            // No se resuelven entidades externas
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new File(archivoXML));
            
            doc.getDocumentElement().normalize();
            
            //Recuperación del nodo padre
            NodeList nodeListDA = doc.getElementsByTagName("ConfigDA");

            //Nodo de la lista de certificados
            NodeList nodeList = doc.getElementsByTagName("ConfigCertificados");
            
            if(nodeList != null && nodeList.getLength() != 0) {

            	NodeList nodeList2 = doc.getElementsByTagName("CertificadoConexion");
            	if(nodeList2 != null && nodeList2.getLength() != 0) {
            		
            		// Matching is by substring, so any certificate whose text contains the
            		// argument counts. A null argument throws, and the file is not rewritten. A
            		// single matching certificate removes the whole ConfigCertificados element.
            		if(nodeList2.getLength() == 1 && nodeList2.item(0).getTextContent().contains(certificado)) {
            			//Para solo un certificado configurado, si es el pasado
            			Node nodoCertificado = nodeList.item(0);
            			// ConfigCertificados must be a direct child of the first ConfigDA.
            			// Otherwise removeChild throws and the file is left untouched.
            			nodeListDA.item(0).removeChild(nodoCertificado);
            		} else {
	            		//Para cada certificado configurado
	            		for(int cont=nodeList2.getLength()-1; cont>=0; cont--) {
	            			
	            			// getElementsByTagName returns a live list that shrinks on removal.
	            			// Walking from the end keeps the remaining indices valid.
	            			Node nodoCertificado = nodeList2.item(cont);
	            			String nodoCertificadoStr = nodeList2.item(cont).getTextContent();
	            			if(nodoCertificadoStr.contains(certificado)) {
	            				
	            				// Each match must be a direct child of the first
	            				// ConfigCertificados. If not, removeChild throws and nothing is
	            				// written.
	            				nodeList.item(0).removeChild(nodoCertificado);
	            			}
	            		}
            		}
            		
            	} else {
            		logger.error("No existe ningún certificado");
            	}
            	
            } else {
            	logger.error("No existe ningún certificado");
            }

			// The file is rewritten from the DOM even when nothing matched.
			OutputFormat format = new OutputFormat();
			FileWriter writer = new FileWriter(archivoXML);
			XMLSerializer serializer = new XMLSerializer(writer, format);
			serializer.asDOMSerializer();
			serializer.serialize(doc.getDocumentElement());
			writer.flush();
			writer.close();
		} catch(Exception ex) {
			
			logger.error("No se ha podido leer correctamente el fichero de configuracion " + archivoXML);
		}
	}
	
	/**
	 * Escala el tamaño de algunos elementos visuales en base a la densidad
	 * de píxeles por pulgada de la pantalla.
	 * 
	 * @param tamanio tamaño de referencia para estableces todas las proporciones
	 * @return int nuevo tamaño escalado en base a la resolución del dispositivo
	 */
	public static int scaleForScreenResolution(int tamanio) {
		
		// Toolkit reports dots per inch. In a headless environment this call throws
		// HeadlessException.
		int resolution = Toolkit.getDefaultToolkit().getScreenResolution();
		
		// Each band multiplies and truncates toward zero. At 200 dpi a size of 10 becomes 20; at
		// 110 dpi a size of 15 becomes 16, since 16.5 is cut down. Under 100 dpi, such as 96, the
		// size is unchanged. The bands cover every int, so the final else is never reached.
		if(resolution < 100) return tamanio;
		else if(resolution >= 100 && resolution < 125) return (int)(tamanio * 1.1);
		else if(resolution >= 125 && resolution < 150) return (int)(tamanio * 1.2);
		else if(resolution >= 150 && resolution < 175) return (int)(tamanio * 1.4);
		else if(resolution >= 175 && resolution < 200) return (int)(tamanio * 1.7);
		else if(resolution >= 200 && resolution < 225) return (int)(tamanio * 2.0);
		else if(resolution >= 225 && resolution < 275) return (int)(tamanio * 2.2);
		else if(resolution >= 275 && resolution < 300) return (int)(tamanio * 2.6);
		else if(resolution >= 300 && resolution < 325) return (int)(tamanio * 3.0);
		else if(resolution >= 325 && resolution < 400) return (int)(tamanio * 3.5);
		else if(resolution >= 400 && resolution < 500) return (int)(tamanio * 4.0);
		else if(resolution >= 500 && resolution < 600) return (int)(tamanio * 5.0);
		else if(resolution >= 600) return (int)(tamanio * 6.0);
		else return tamanio;
	}
}
