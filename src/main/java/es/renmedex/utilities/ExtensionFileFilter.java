package es.renmedex.utilities;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public final class ExtensionFileFilter extends FileFilter {

	public String extension = "";
	
	/**
	 * Constructor con particularizaci&oacute;n para nuestro JFileChooser de la extension de los archivos seg&uacute;n el requerimiento
	 */
        
        
	public ExtensionFileFilter( String extension )
	{ 
		this.extension = extension; 
	}


	/**
	 * M&eacute;todo accesorio para obtener la extensi&oacute;n del archivo que se est&aacute; considerando
	 * 
	 * @param archivo Parte File que obtendremos mediante el JFileChooser
	 */
	private static String getExtension( File archivo ) {
		String extension = null;
		String nombre = archivo.getName();
		int i = nombre.lastIndexOf('.');
		
		// A name whose only dot is the first character, such as ".txt", or the last gives null, so
		// only text after a non-leading dot counts.
		if( i > 0 && i < nombre.length() - 1 )
		{
			extension = nombre.substring( i+1 ).toLowerCase();
		}
		
		return extension;
	}


	

	/**
	 * M&eacute;todo accesorio que es el principal responsable de la b&uacute;squeda de un determinado tipo de archivo
	 * 
	 * @param archivo Parte File que obtendremos mediante el JFileChooser
	 */
	public final boolean accept(File archivo) {
		
		// Directories always pass so the chooser can still browse into them.
		if (archivo.isDirectory()) { 
			return true; 
		}

		String extension;
		
		
		if(( extension = getExtension( archivo )) != null) 
		{
			// The file's extension is lower-cased but this one is not, so it must be given
			// lower-case without the dot, e.g. "pdf", or nothing matches.
			if(extension.equals(this.extension))
			{
				return true;
			}
			else {
				return false;
			}
		}

		

		
		return false;
	}



	/**
	 * M&eacute;todo accesorio para obtener la descripci&oacute;n del filtro con la extensi&oacute;n que se debe emplear
	 */
	public final String getDescription()
	{

		
		return("Ficheros *." + this.extension);
	}
	

}
