package es.renmedex.config;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** Filtro de ficheros por extension.
 * Podremos colocar un filtro para que el dialogo de ficheros solo nos muestre
 * aquellos ficheros que tuvieran la extension deseada. Para poder usarlo se puede
 * hacer de la siguiente manera:<br/><br/>
 * <code>
 * 		chooser.setDialogTitle("Guarda el fichero como...");<br/>
 * 		chooser.setFileFilter(new ExtensionFileFilter("amr"));<br/>
 * 		chooser.addChoosableFileFilter(new ExtensionFileFilter("mmr"));<br/>
 * </code>
 * @see JFileChooser
 */
@SuppressWarnings("serial")
public final class ExtensionFileFilter extends FileFilter {
	private String extension;

	public ExtensionFileFilter(String extension) {
		this.extension = extension;
	}

	// Devuelve la extension de un File
	private static String getExtension (File f) {
		String ext = null;
		String s = f.getName();
		// The extension is whatever follows the last dot. For example, "a.tar.gz" gives "gz",
		// while ".bashrc" and "a." give null.
		int i = s.lastIndexOf('.');

		if (i > 0 &&  i < s.length() - 1) {
			// The extension is lowercased, so the filter only matches when the constructor gets a
			// lowercase extension.
			ext = s.substring(i+1).toLowerCase();
		}
		return ext;
	}

	// Seleccionar un fichero
	public final  boolean accept (File f) {
		// Directories are always accepted so the user can browse through folders.
		if (f.isDirectory()) {
			return true;
		}
		String extension = getExtension(f);
		if (extension != null) {
			if (extension.equals(this.extension)) {
				return true;
			}
			else {
				return false;
			}
		}
		return false;
	}

	// Descripcion del filtro
	public final  String getDescription() {
		return "Ficheros *." + this.extension;
	}
}
