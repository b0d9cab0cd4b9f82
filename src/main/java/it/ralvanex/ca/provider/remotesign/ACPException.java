package it.ralvanex.ca.provider.remotesign;

/**
 * A refusal of the remote-signing server, with its return code ("0001" invalid user, "0002"
 * invalid password, ..., "FFFF" unknown or connection error).
 */
public class ACPException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String code;

	/**
	 * The code is kept apart from the message and returned as given, null included.
	 */
	public ACPException(String message, String code) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
