package com.valtarex.lib.debug;

/**
 * Trace
 * 
 * <p>Description: Writes the library's log lines to standard error, one line
 * a call, naming the context that logs it.
 * </p>
 */
public final class Trace {

	private Trace()
	{
	} // end constructor

	/**
	 * logInfo()
	 * 
	 * <p>Description: This method is used to log an informational message.
	 * </p>
	 * 
	 * @param szContext The context (class or component) that logs
	 * @param szMessage The message to log
	 */
	public static void logInfo(String szContext, String szMessage)
	{
		// The padded "INFO  " prefix keeps both levels the same width.
		System.err.println("INFO  [" + szContext + "] " + szMessage);
	} // end logInfo()

	/**
	 * logError()
	 * 
	 * <p>Description: This method is used to log an error message.
	 * </p>
	 * 
	 * @param szContext The context (class or component) that logs
	 * @param szMessage The message to log
	 */
	public static void logError(String szContext, String szMessage)
	{
		System.err.println("ERROR [" + szContext + "] " + szMessage);
	} // end logError()

	/**
	 * logError()
	 * 
	 * <p>Description: This method is used to log an error message with the
	 * throwable that caused it.
	 * </p>
	 * 
	 * @param szContext The context (class or component) that logs
	 * @param szMessage The message to log
	 * @param throwable The cause of the error
	 */
	public static void logError(String szContext, String szMessage, Throwable throwable)
	{
		// The throwable appears through toString(), class and message only, with no stack trace.
		logError(szContext, szMessage + " (" + throwable + ")");
	} // end logError(String, String, Throwable)
} // end class Trace
