package it.ralvanex.ca.tsd;

/**
 * Eccezione nella validazione della marca
 *
 *
 */
public class TSAMarkException extends Exception {

    /**
     * Raised when a time-stamp mark fails validation.
     */
    public TSAMarkException(String msg) {
        super(msg);
    }

}
