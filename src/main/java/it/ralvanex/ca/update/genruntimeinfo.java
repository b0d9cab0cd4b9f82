/*
 * Command-line entry for getRuntimeFile that takes the archive base directory, the download base
 * URL and the output file path as its three arguments. It logs any IOException instead of
 * rethrowing it.
 */
package it.ralvanex.ca.update;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class genruntimeinfo {

    public static void main(String[] args) {
        String dirbase = args[0];
        String urlbase = args[1];
        String output = args[2];
        try {
            UpdaterUtils.getRuntimeFile(dirbase, urlbase, output);
        } catch (IOException ex) {
            Logger.getLogger(genruntimeinfo.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

}
