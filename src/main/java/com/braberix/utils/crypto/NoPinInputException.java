package com.braberix.utils.crypto;

/**
 * A convenient custom exception for no PIN input cases
 * 
 */
public class NoPinInputException extends Exception {

	/**
	 * 
	 * @param message
	 *            The detail message of this exception.
	 */
	public NoPinInputException(String message) {
		// Checked exception, so callers must catch it or declare it.
		super(message);
	}
}
