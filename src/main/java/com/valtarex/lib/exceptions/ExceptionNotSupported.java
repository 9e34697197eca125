package com.valtarex.lib.exceptions;

/**
 * ExceptionNotSupported
 * 
 * <p>Description: Thrown when a request is not supported.
 * </p>
 */
public class ExceptionNotSupported extends Exception {

	/**
	 * Exception is Serializable, so the class fixes its serial version.
	 */
	private static final long serialVersionUID = 1L;

	public ExceptionNotSupported()
	{
		super();
	} // end constructor
} // end class ExceptionNotSupported
