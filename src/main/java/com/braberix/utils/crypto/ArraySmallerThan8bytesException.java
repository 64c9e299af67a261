/*
 * Checked exception with no message or cause; callers must catch or declare it.
 */
package com.braberix.utils.crypto;

public class ArraySmallerThan8bytesException extends Exception {
	public ArraySmallerThan8bytesException() {
		super();
	}
}
