package com.braberix.utils.crypto;

/**
 * A convenient general custom exception
 * 
 */
public class GeneralException extends Exception {
	/**
	 * @param errorCode the unhandled error code
	 */
	public GeneralException(int errorCode) {
		// An error code of 5 gives the message "Unhandled error = 5".
		super("Unhandled error = " + errorCode);
	}

	/**
	 * @param message The detail message of this exception.
	 */
	public GeneralException(String message) {
		super(message);
	}
}
