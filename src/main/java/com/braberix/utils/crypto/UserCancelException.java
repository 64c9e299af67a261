package com.braberix.utils.crypto;

/**
 * A convenient custom exception for user cancel cases
 * 
 */
public class UserCancelException extends Exception {

	/**
	 * Default message when none is given; the String constructor replaces it entirely.
	 */
	public UserCancelException() {
		super("The user has cancelled the pin input");
	}

	/**
	 * 
	 * @param message
	 *            The detail message of this exception.
	 */
	public UserCancelException(String message) {
		super(message);
	}
}
