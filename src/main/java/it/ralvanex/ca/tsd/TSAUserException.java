package it.ralvanex.ca.tsd;

/**
 * Eccezione nel enrollment delle credenziali
 *
 *
 */
public class TSAUserException extends Exception {

    /**
     * Raised when enrolling credentials fails.
     */
    public TSAUserException(String msg) {
        super(msg);
    }

}
