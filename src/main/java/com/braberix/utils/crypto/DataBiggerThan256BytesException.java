package com.braberix.utils.crypto;

/**
 * A convenient custom exception
 * 
 */
public class DataBiggerThan256BytesException extends Exception {

	   public DataBiggerThan256BytesException() {
	      // No detail message, so getMessage() returns null and the type alone carries the
	      // meaning.
	      super();
	   }
}
