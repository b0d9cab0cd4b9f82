package it.ralvanex.ca.utils;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

/**
 * The shell32 call ApplicationUtils.launch makes on Windows.
 */
public interface ForkUtils extends Library {

    /**
     * A return value above 32 means success. Lower values are error codes.
     */
    Pointer ShellExecuteA(Pointer hwnd, String operation, String file, String parameters,
            String directory, int showCmd);
}
