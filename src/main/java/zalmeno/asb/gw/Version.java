package zalmeno.asb.gw;

/**
 * classe di versione
 */
public class Version {
    /**
     * Ritorna la versione della libreria
     * @return la versione
     */
    public static String getVersion(){
        // A literal, so it changes only when this line is edited.
        return "1.2.0";
    }
    
    
}
