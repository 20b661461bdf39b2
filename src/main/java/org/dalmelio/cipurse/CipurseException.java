package org.dalmelio.cipurse;

/**
 * Thrown by every command, crypto and secure messaging call of the library. A wrapped exception
 * keeps its message.
 */
public class CipurseException extends Exception {

	private static final long serialVersionUID = 1L;

	public CipurseException(String message) {
		super(message);
	}

	public CipurseException(Exception cause) {
		super(cause.getMessage(), cause);
	}
}
