package com.braberix.utils.crypto;

/**
 * A convenient custom exception
 * 
 */
public class CryptoInitializationException extends Exception {

	/**
	 * 
	 * @param message
	 *            The detail message of this exception.
	 */
	public CryptoInitializationException(String message) {
		// Checked exception, so callers must catch it or declare it.
		super(message);
	}
}
