package pellavel.pdf;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and files whose extension is registered. The Hashtable serves as a set, and
 * the value stored is the filter itself.
 */
final class ExtensionFileFilter extends FileFilter {
	private Hashtable filtersByExtension = null;
	private String description = null;
	private String fullDescription = null;
	private boolean useExtensionsInDescription = true;

	/**
	 * Creates a file filter with no extensions.
	 */
	public ExtensionFileFilter() {
		this.filtersByExtension = new Hashtable();
	}

	/**
	 * Creates a file filter that accepts files with the given extension.
	 */
	public ExtensionFileFilter(String extension, String description) {
		this();
		if (this.filtersByExtension == null) {
			this.filtersByExtension = new Hashtable(5);
		}
		// Keys are stored lowercase and getExtension lowercases too, so matching ignores case:
		// "A.PDF" matches "pdf".
		this.filtersByExtension.put(extension.toLowerCase(), this);
		this.fullDescription = null;
		if (description != null) {
			this.description = description;
			this.fullDescription = null;
		}
	}

	/**
	 * Return true if this file should be shown in the directory pane, false if
	 * it shouldn't.
	 */
	@Override
	public final boolean accept(File file) {
		if (file != null) {
			if (file.isDirectory()) {
				return true;
			}
			String extension;
			if ((extension = getExtension(file)) != null
					&& this.filtersByExtension.get(getExtension(file)) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Return the extension portion of the file's name .
	 */
	private static String getExtension(File file) {
		String extension;
		if (file != null) {
			String filename = file.getName();
			int dotIndex = filename.lastIndexOf('.');
			// dotIndex > 0 rejects names like ".pdf", and the upper bound rejects a trailing dot
			// as in "file.". Both yield null and the file is not accepted.
			if ((dotIndex > 0) && (dotIndex < (filename.length() - 1))) {
				extension = filename.substring(dotIndex + 1).toLowerCase();
				return extension;
			}
		}

		return null;
	}

	/**
	 * Return the human readable description of this filter. For example:
	 * "JPEG and GIF Image Files (*.jpg, *.gif)"
	 * 
	 * @see FileFilter#getDescription()
	 */
	@Override
	public final String getDescription() {
		// Built on the first call and then cached. Description "PDF" with extension "pdf" gives
		// "PDF (.pdf)"; further extensions are appended as ", ext" without a dot.
		if (this.fullDescription == null) {
			if ((this.description == null) || this.useExtensionsInDescription) {
				this.fullDescription = (this.description == null) ? "("
						: this.description + " (";
				// build the description from the extension list
				Enumeration extensions = this.filtersByExtension.keys();
				if (extensions != null) {
					this.fullDescription += "." + (String) extensions.nextElement();
					while (extensions.hasMoreElements()) {
						this.fullDescription += ", "
								+ (String) extensions.nextElement();
					}
				}
				this.fullDescription += ")";
			} else {
				this.fullDescription = this.description;
			}
		}
		return this.fullDescription;
	}

}
