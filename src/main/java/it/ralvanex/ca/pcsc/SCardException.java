package it.ralvanex.ca.pcsc;

/**
 * A PC/SC call that failed, with the reason.
 */
public class SCardException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only the message is kept. No PC/SC return code is stored.
     */
    public SCardException(String message) {
        super(message);
    }
}
