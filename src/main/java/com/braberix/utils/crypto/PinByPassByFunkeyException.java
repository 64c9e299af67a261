package com.braberix.utils.crypto;

/**
 * A convenient custom exception
 * 
 */
public class PinByPassByFunkeyException extends Exception {

	/**
	 * 
	 * @param errorMessage
	 *            The detail message of this exception.
	 */
	public PinByPassByFunkeyException(String errorMessage) {
		 // Checked exception, so callers must catch it or declare it.
		 super(errorMessage);
	}
}
