package it.ralvanex.pellavel.gui;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * The output file of one input. With a suffix ("_signed") it goes before the extension, which ext
 * replaces when given (photo.jpg, "_signed", ".pdf" gives photo_signed.pdf); without a suffix ext
 * is appended (doc.txt, ".p7m" gives doc.txt.p7m). A folder destination holds the output, below
 * it the input's path under commonDir; any other destination names the output (ext appended
 * without a suffix).
 */
public final class DestinationResolver {

    private DestinationResolver() {
    }

    public static File resolve(Component owner, File input, File dest, String suffix, String ext, File commonDir)
            throws IOException {
        String name = input.getName();
        String outName;
        if (suffix != null) {
            // Only the last dot counts: "archive.tar.gz" with "_signed" gives
            // "archive.tar_signed.gz". ".profile" has its dot at 0, so base is "" and the whole
            // name is the extension.
            int dot = name.lastIndexOf('.');
            String base = dot < 0 ? name : name.substring(0, dot);
            String inExt = dot < 0 ? "" : name.substring(dot);
            // An empty ext keeps the input's own extension; ext must not be null.
            outName = base + suffix + (ext.equals("") ? inExt : ext);
        } else {
            outName = name + ext;
        }
        File out;
        if (dest.isDirectory()) {
            File dir = dest;
            if (commonDir != null) {
                // The trailing separator stops "/a/bc" from counting as inside "/a/b". With
                // commonDir /in and input /in/x/f.txt the output goes to dest/x/.
                String common = commonDir.getCanonicalPath() + File.separator;
                String parent = input.getCanonicalFile().getParent() + File.separator;
                if (parent.startsWith(common)) {
                    dir = new File(dest, parent.substring(common.length()));
                }
            }
            out = new File(dir, outName);
        } else if (suffix == null && !dest.getName().toLowerCase().endsWith(ext.toLowerCase())) {
            out = new File(dest.getPath() + ext);
        } else {
            out = dest;
        }
        // With no owner, an existing file is overwritten without asking.
        if (owner != null && out.exists() && JOptionPane.showConfirmDialog(owner,
                Messages.bundle.getString("frmSignature.dest.overwrite") + "\n" + out.getAbsolutePath(),
                Messages.bundle.getString("frmSignature.att"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            // Declining is reported to the caller as an IOException.
            throw new IOException("Sovrascrittura annullata: " + out);
        }
        return out;
    }
}
