package com.valtarex.lib.exceptions;

/**
 * ExceptionRequestFailed
 * 
 * <p>Description: Thrown when a request cannot be carried out.
 * </p>
 */
public class ExceptionRequestFailed extends Exception {

	/**
	 * Exception is Serializable, so the class fixes its serial version.
	 */
	private static final long serialVersionUID = 1L;

	public ExceptionRequestFailed()
	{
		super();
	} // end constructor
} // end class ExceptionRequestFailed
