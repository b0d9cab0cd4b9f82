/*
 * Finds the application's install folder from the location of its own class file and opens files
 * or programs with the platform's default handler. getAppPath takes the resource URL of this class
 * and hands it to getAppPathByClassUrl, which cuts the jar file name and URL scheme off it. On
 * Windows, launch goes through shell32 loaded with JNA, and on Linux and other systems it runs
 * xdg-open or open and waits for the opener to finish.
 */
package it.ralvanex.ca.utils;

import com.sun.jna.Native;
import com.sun.jna.Platform;

import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.IOException;
import java.net.URLDecoder;

public class ApplicationUtils {

    /**
     * Only loaded on Windows and null elsewhere, so only the Windows branch of launch may use it.
     */
    private static ForkUtils shellApi;

    static {
        if (Platform.isWindows()) {
            shellApi = Native.loadLibrary("shell32",
                    ForkUtils.class);
        }
    }

    public static String getAppPath() {

        /*
     * ottengo l'indirizzo di questa classe in forma di risorsa
	     */
        String classPath = ApplicationUtils.class.getResource(ApplicationUtils.class.getSimpleName() + ".class").getPath();

        /*
     * calcolo la cartella dell'applicazione dal percorso della classe
	     */
        return getAppPathByClassUrl(classPath);
    }

    /**
     * Restituisce il percorso dell'applicazione dal parametro passato
     */
    public static String getAppPathByClassUrl(String classPath) {
        String jarPath = "";

        // Only a class inside a jar is handled; for any other path the result is the empty string.
        if (classPath.indexOf(".jar!") != -1) {
            try {
                /*
                 * estraggo il percorso del jar dall'URI
                 */
                PellaVelLogger.get().info(classPath);
                // Turns escapes such as %20 back into characters; URLDecoder also turns '+' into a
                // space.
                String mysPath = URLDecoder.decode(classPath, "UTF8");
                PellaVelLogger.get().info("Decode:" + mysPath);

                String parsedPath = mysPath.substring(0, mysPath.indexOf(".jar!"));

                /*
                 * escludo la parte finale riferita al nome java (file jar) per
                 * ottenere la cartella di installazione
                 */

                parsedPath = parsedPath.substring(0, parsedPath.lastIndexOf("/"));

                // Strips "file:/" (6 characters) to leave "C:/Program Files/app" on Windows, or
                // "file:" (5) to keep the leading slash of a Unix path.
                if (Platform.isWindows()) {
                    parsedPath = parsedPath.substring(6);
                } else {
                    parsedPath = parsedPath.substring(5);
                }
                PellaVelLogger.get().info("Parsato:" + parsedPath);
                jarPath = parsedPath;
                PellaVelLogger.get().info("Return:" + jarPath);
            } catch (Exception ex) {
                // On any failure jarPath is still "", so callers get an empty path rather than an
                // exception.
                PellaVelLogger.get().error(null, ex);
            }

        } else {
            PellaVelLogger.get().info("Path non valido " + classPath);
        }

        return jarPath;
    }

    public static void launch(String target, String arguments) throws IOException {
        if (Platform.isWindows()) {
            // The "open" verb with show command 1 opens the target with its associated program;
            // arguments are only passed in this branch.
            shellApi.ShellExecuteA(null, "open", target, arguments, null, 1);
        } else {
            if (Platform.isLinux()) {
                try {
                    String[] command = {"xdg-open", target};
                    Runtime rt = Runtime.getRuntime();
                    Process proc = rt.exec(command);
                    // Blocks the caller until xdg-open exits.
                    int exitVal = proc.waitFor();
                    System.out.println("Ritorno :" + exitVal);
                } catch (InterruptedException e) {
                    PellaVelLogger.get().error(null, e);
                }
            } else {
                try {

                    // Non-Linux, non-Windows systems use the "open" command.
                    String[] command = {"open", target};
                    Runtime rt = Runtime.getRuntime();
                    Process proc = rt.exec(command);
                    int exitVal = proc.waitFor();
                    System.out.println("Ritorno :" + exitVal);
                } catch (InterruptedException e) {
                    PellaVelLogger.get().error(null, e);
                }
            }
        }
    }

    public static boolean runningOnJava6() {
        String jvm_version = System.getProperty("java.version");
        // True only for version strings starting with "1.6".
        if (jvm_version.startsWith("1.6")) {
            return true;
        }
        return false;
    }
}
