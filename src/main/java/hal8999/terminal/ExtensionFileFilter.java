/*
 * Swing file filter that accepts directories and files whose lower-cased name ends with one of its
 * extensions.
 */
package hal8999.terminal;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class ExtensionFileFilter extends FileFilter {

	private String description;
	private String[] extensions;

	ExtensionFileFilter(String description, String[] extensions) {
		this.description = description;
		this.extensions = extensions;
	}

	/**
	 * Fills only fields still null, so values given at construction are kept.
	 */
	public final void initIfNull(String description, String[] extensions) {
		if (this.description == null) this.description = description;
		if (this.extensions == null) this.extensions = extensions;
	}

	public final String getDescription() {
		return description;
	}

	public final boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		// Only the name is lower-cased, so extensions must be given in lower case to match.
		String s = f.getName().toLowerCase();
		for (int i = 0; i < extensions.length; i++) {
			if (s.endsWith(extensions[i])) {
				return true;
			}
		}
		return false;
	}
}
