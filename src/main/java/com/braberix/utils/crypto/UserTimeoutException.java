package com.braberix.utils.crypto;

/**
 * A convenient custom exception for user timeout cases
 * 
 */
public class UserTimeoutException extends Exception {

	/**
	 * Default message used when a timeout is raised without detail.
	 */
	public UserTimeoutException() {
		super("Timeout");
	}

	/**
	 * 
	 * @param message The detail message of this exception.
	 */
	public UserTimeoutException(String message) {
		super(message);
	}

}
