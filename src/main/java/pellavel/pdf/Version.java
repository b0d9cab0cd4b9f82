package pellavel.pdf;

/**
 * The version of the PDF signing and viewing library.
 */
public class Version {

    public static String getVersion() {
        return "1.0.0";
    }
}
