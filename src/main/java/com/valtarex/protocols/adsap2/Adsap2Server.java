package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Adsap2Server implements InterfaceAdsap2, Runnable {

	// parameters
	private static final String TRACE_CONTEXT = "Adsap2Server";

	/**
	 * The first character selects which protocols each connection enables. The default is "0".
	 */
	private static String SSL = System.getProperty("ENABLESSLV3", "0");

	InterfaceAdsap2RequestHandler m_RequestHandler = null;
	
	private ArrayList<PrivateKey>        m_alPrivateKeys           = null;
	private ArrayList<X509Certificate[]> m_alX509certChains        = null;
	

	private int m_nPort = 3871;
	private String[] m_aszCiphers = ADSAP2_CIPHERS;
	/**
	 * Parsed when the object is built, so a non-numeric property makes the constructor throw
	 * NumberFormatException. The default of 60000 ms is one minute, and the same value is passed
	 * to the monitor as its delay.
	 */
	private long m_lInactivityTimeout = Long.parseLong(System.getProperty("Adsap2Server.InactivityTimeout",
		"60000"));

	private Thread m_tAcceptConnections = null;

	protected final ExecutionMonitor m_AcceptMonitor = new ExecutionMonitor();

	private ServerSocket m_ServerSocket = null;
	private MonitorConnections m_MonitorConnections = null;
	private Vector m_vConnections = new Vector();

	// constructors
	public Adsap2Server(ArrayList<PrivateKey> alPrivateKeys, ArrayList<X509Certificate[]> alX509certChains,
		InterfaceAdsap2RequestHandler requestHandler) throws ExceptionRequestFailed
	{
		// validate parameters
		if (alPrivateKeys.size() != alX509certChains.size())
		{
			Trace.logError(TRACE_CONTEXT, "Private Key array nad Certificate array must be the same size.");
			throw new ExceptionRequestFailed();
		} // end if

		// add all keys and certificates to instance
		m_alPrivateKeys = new ArrayList();
		// The lists are copied, so later changes to the caller's lists do not affect this server.
		// Index i of each list forms one pair.
		m_alPrivateKeys.addAll(alPrivateKeys);
		m_alX509certChains = new ArrayList();
		m_alX509certChains.addAll(alX509certChains);
		
		// store input parameters
		m_RequestHandler = requestHandler;
	} // end constructor

	// contructor, one pair of cert and pk
	public Adsap2Server(PrivateKey privateKey, X509Certificate[] x509certChain,
		InterfaceAdsap2RequestHandler requestHandler)
	{
		// A single pair needs no size check.
		m_alPrivateKeys = new ArrayList();
		m_alPrivateKeys.add(privateKey);
		
	    m_alX509certChains = new ArrayList();
	    m_alX509certChains.add(x509certChain);
		//note x509certChain[] can hold more than one cert, ie cert, ca, root ca
	    
		m_RequestHandler = requestHandler;
	}

	/* InterfaceAdsap2 Implementation */
	/**
	 * setPort()
	 * 
	 * <p>Description: This method is used to specify which port to use for
	 * inbound ADSAP2 requests.
	 * </p>
	 * 
	 * @param nPort The port number to use for ADSAP2
	 * 
	 * @exception ExceptionRequestFailed Thrown if unable to set what port to
	 * use, usually due to a failure in processing.
	 */
	public void setPort(int nPort) throws ExceptionRequestFailed
	{
		// validate current state
		if (isServiceActive() == true)
		{
			// All setters refuse changes while the service is active, because run() and the
			// connections read these fields without locking.
			Trace.logError(TRACE_CONTEXT, "Unable to set port. Service already in progress");
			throw new ExceptionRequestFailed();
		} // end if

		// set port
		m_nPort = nPort;

	} // end setPort()

	/**
	 * setCiphers()
	 * 
	 * <p>Description: This method is used to request the implementation use a
	 * particular set of cipher-suites. This must be called prior to starting
	 * the service.
	 * </p>
	 * 
	 * @param aszCiphers An array of cipher-suites to use
	 * 
	 * @exception ExceptionRequestFailed Thrown if called when the service is
	 * currently running, or if the service is unable to set the specified
	 * ciphers.
	 */
	public void setCiphers(String[] aszCiphers) throws ExceptionRequestFailed
	{
		// validate that the service is not running
		if (isServiceActive() == true)
		{
			Trace.logError(TRACE_CONTEXT, "Unable to set ciphers. Service already in progress");
			throw new ExceptionRequestFailed();
		} // end if

		// set ciphers
		m_aszCiphers = aszCiphers;

	} // end setCiphers()

	/**
	 * 
	 * setInactivityTimeout()
	 * 
	 * <p>Description: This method is called by an external consumer to override
	 * the default inactivity timeout with their own. The default inactivity
	 * timeout is set to one minute.
	 * </p>
	 * 
	 * @param lInactivityTimeout The number of milliseconds to wait before an
	 * inactive client session is disconnected.
	 * 
	 * @exception ExceptionRequestFailed Thrown if inactivity timeout cannot be
	 * set.
	 */
	public void setInactivityTimeout(long lInactivityTimeout) throws ExceptionRequestFailed
	{
		// validate current state
		if (isServiceActive() == true)
		{
			Trace.logError(TRACE_CONTEXT, "Unable to set inactivity timeout. Service already in progress");
			throw new ExceptionRequestFailed();
		} // end if

		// set inactivity timeout to specified value
		m_lInactivityTimeout = lInactivityTimeout;

	} // end setInactivityTimeout()

	/**
	 * setRequestHandler()
	 * 
	 * <p>Description: This method is used to specify the object to handle all
	 * incoming requests.
	 * </p>
	 * 
	 * @param requestHandler The object to process all incoming requests
	 * 
	 * @exception ExceptionRequestFailed Thrown if the service is currently running.
	 */
	public void setRequestHandler(InterfaceAdsap2RequestHandler requestHandler) throws ExceptionRequestFailed
	{
		// validate current state
		if (isServiceActive() == true)
		{
			Trace.logError(TRACE_CONTEXT, "Unable to set request handler. Service already in progress");
			throw new ExceptionRequestFailed();
		} // end if

		// store request handler
		m_RequestHandler = requestHandler;

	} // end setRequestHandler()

	/**
	 * isServiceActive()
	 * 
	 * <p>Description: This method is used by an external consumer to determine
	 * if the service is currently available or not.
	 * </p>
	 * 
	 * @return Returns true if the service has been started, or false otherwise.
	 */
	public synchronized boolean isServiceActive()
	{
		// check if the service is current available or not
		if ((m_tAcceptConnections == null) && (m_ServerSocket == null))
		{
			// The service counts as inactive only when both are null. During shutdown the thread
			// field is cleared first, and the service stays active until run() also clears the
			// server socket.
			return false;
		} // end if

		// service is available
		return true;

	} // isServiceActive()

	/**
	 * startService()
	 * 
	 * <p>Description: This method is used to start the ADSAP2 service at the
	 * specified port number.
	 * </p>
	 * 
	 * @exception ExceptionRequestFailed Thrown if the service is unable to be
	 * started.
	 */
	public synchronized void startService() throws ExceptionRequestFailed
	{
		// check if service already started
		if (isServiceActive() == true)
		{
			Trace.logError(TRACE_CONTEXT, "Service already in progress, cannot start another.");
			throw new ExceptionRequestFailed();
		} // end if

		// start thread/listener
		Trace.logInfo(TRACE_CONTEXT, "Starting ADSAP2 Service.");
		m_tAcceptConnections = new Thread(this, "ADSAP2 Server");
		// Clears the flags of any earlier run, so the wait below blocks until this new thread
		// signals.
		m_AcceptMonitor.reset();
		m_tAcceptConnections.start();

		// wait until thread started properly (keeps API synchronized)
		m_AcceptMonitor.waitUntilStartupComplete();

		// the thread has already ended if it could not listen
		if (isServiceActive() == false)
		{
			Trace.logError(TRACE_CONTEXT, "Unable to start ADSAP2 Service.");
			throw new ExceptionRequestFailed();
		} // end if

	} // end startService()

	/**
	 * stopService()
	 * 
	 * <p>Description: This method is used to stop the ADSAP2 service and abort
	 * any pending client communication.
	 * </p>
	 */
	public synchronized void stopService()
	{
		// tell the thread to stop (thread may have not started yet)
		Trace.logInfo(TRACE_CONTEXT, "Stopping the ADSAP2 Server Service.");
		Thread tAcceptConnections = m_tAcceptConnections; // explicit local var
		// The accept loop runs only while this field holds its own thread, so clearing it ends the
		// loop.
		m_tAcceptConnections = null; // tells loop to exit...asap

		// interrupt wait on accept()
		if (tAcceptConnections != null)
		{
			// The interrupt alone does not wake accept(). The socket close below does.
			tAcceptConnections.interrupt();
		} // end if

		// If the server socket is created, close it to cause the thread to wake
		// up
		closeServerSocket();

		// if thread actually started then wait for it to happen
		if (tAcceptConnections != null)
		{
			// Wait for thread to stop
			Trace.logInfo(TRACE_CONTEXT, "Waiting for Service to Stop.");
			try
			{
				// Safe to call while holding this lock, because run() calls no synchronized method
				// of this class.
				tAcceptConnections.join();
			} // end try
			catch (InterruptedException iException)
			{
				// just catch it...too bad
				Trace.logError(TRACE_CONTEXT, "join() interrupted, lets continue", iException);
			} // end catch
		} // end if

		// now stopped
		Trace.logInfo(TRACE_CONTEXT, "ADSAP2 Service Stopped.");

	} // end stopService()

	/**
	 * closeServerSocket()
	 * 
	 * <p>Description: This method is used to close the server socket if it is
	 * currently in use.
	 * </p>
	 */
	private void closeServerSocket()
	{
		// any server socket currently?
		ServerSocket serverSocket = m_ServerSocket; // explicit local var
		if (serverSocket == null)
		{
			// socket not created or already closed, or in the process of being
			// closed
			Trace.logInfo(TRACE_CONTEXT, "Socket already closed or being closed.");
			return;
		} // end if

		// close socket...causes exception to thrown by accept() on listening
		// thread when attempting to accept a new connection.
		try
		{
			Trace.logInfo(TRACE_CONTEXT, "Closing Server Socket.");
			serverSocket.close();
		} // end try
		catch (IOException ioException)
		{
			Trace.logError(TRACE_CONTEXT, "Unable to close server socket", ioException);
		} // end catch

	} // closeServerSocket()

	/**
	 * removeConnection()
	 * 
	 * <p>Description: This method is used by a client session to remove itself
	 * from the list of active sessions.
	 * </p>
	 * 
	 * @param connection The active ADSAP2 client session to be removed.
	 */
	public void removeConnection(Adsap2Connection connection)
	{
		// remove the connection from our list
		m_vConnections.remove(connection);
		Trace.logInfo(TRACE_CONTEXT, "Connection Removed. Current number of connections: "
			+ m_vConnections.size());

		// check if we need to suspend our timeout checking
		if ((m_vConnections.size() <= 0) && (m_MonitorConnections != null))
		{
			// Suspends checking while there are no connections. The null test skips this once
			// run() has finished its cleanup.
			m_MonitorConnections.suspendThread();
		} // end if

	} // end removeConnection()

	/**
	 * addConnection()
	 * 
	 * <p>Description: This method is used by a client session to add itself to
	 * the list of active sessions.
	 * </p>
	 * 
	 * @param connection The active ADSAP2 client session to be added.
	 */
	public void addConnection(Adsap2Connection connection)
	{
		// add the connection to our list
		m_vConnections.add(connection);
		Trace.logInfo(TRACE_CONTEXT, "Connection Added. Current number of connections: "
			+ m_vConnections.size());

		// check if we need to activate our timeout interval checking
		if (m_MonitorConnections != null)
		{
			// Called on every add. Resuming a monitor that is already running has no further
			// effect.
			m_MonitorConnections.resumeThread();
		} // end if

	} // end addConnection(Adsap2Connection)

	/**
	 * processInactiveConnections()
	 * 
	 * <p>Description: This method is called when a timeout occurs and is used
	 * to determine which client session, if any, has been idle too long.
	 * </p>
	 */
	private void processInactiveConnections()
	{
		// get current time
		long lCurrentTime = System.currentTimeMillis();

		// for each connection established
		Enumeration e = ((Vector) m_vConnections.clone()).elements();
		// Walks a clone because stopConnection() calls removeConnection(), which changes
		// m_vConnections while it is being walked.
		while (e.hasMoreElements() == true)
		{
			// get next connection
			Adsap2Connection connection = (Adsap2Connection) e.nextElement();

			// check if timed out or not
			if ((lCurrentTime - connection.getLastActivityTime()) > m_lInactivityTimeout)
			{
				Trace.logInfo(TRACE_CONTEXT, "Dropping connection due to inacitivity.");
				connection.stopConnection();
			} // end if
		} // end while
	} // end processInactiveConnections()

	/**
	 * run()
	 * 
	 * <p>Description: This method implements the execution thread needed to
	 * accept connections on the ADSAP2 server port.
	 * </p>
	 */
	public void run()
	{
		// Loop until interrupted or something goes wrong
		Socket tcpClientSocket = null;
		try
		{
			// verify a request handler exists
			if (m_RequestHandler == null)
			{
				Trace.logError(TRACE_CONTEXT, "No request handler specified.");
				// Returns before startupComplete(). The finally block still marks start-up done
				// through executionComplete() and clears m_tAcceptConnections, so startService()
				// wakes up and reports failure.
				return;
			} // end if

			// create client timeout monitor
			m_MonitorConnections = new MonitorConnections(m_lInactivityTimeout);
			// The monitor starts suspended because there are no connections yet. addConnection()
			// resumes it.
			m_MonitorConnections.start();
			m_MonitorConnections.suspendThread();

			// create a server socket
			m_ServerSocket = new ServerSocket(m_nPort);

			// start-up complete
			m_AcceptMonitor.startupComplete();

			// Keep the connections coming
			while (m_tAcceptConnections == Thread.currentThread())
			{
				// wait for specified socket accept...a break is requested by
				// closing the socket
				Trace.logInfo(TRACE_CONTEXT, "Waiting to accept a connection...");
				// ServerSocket.accept() is not woken by interrupt(). Closing the socket makes it
				// throw, which ends the loop.
				tcpClientSocket = m_ServerSocket.accept();
				// The reference is not kept here. The connection adds itself to m_vConnections and
				// runs on its own thread.
				new Adsap2Connection(tcpClientSocket);
			} // end while

		} // end try
		catch (IOException ioException)
		{
			Trace.logError(TRACE_CONTEXT, "Unable to create socket or accept connection, connection closed.",
				ioException);
		} // end catch
		finally
		{
			// stop the monitoring of inactivity timeout
			m_tAcceptConnections = null;
			closeServerSocket();
			// Cleared only after the close, so isServiceActive() stays true until the socket is
			// shut.
			m_ServerSocket = null;
			if (m_MonitorConnections != null)
			{
				m_MonitorConnections.stopThread();
			} // end if
			// Nulled before the connections are stopped, so removeConnection() no longer touches
			// the monitor.
			m_MonitorConnections = null;

			// stop all the current connections
			while (m_vConnections.size() > 0)
			{
				try
				{
					// Another connection thread may empty the Vector between the size check and
					// this remove. remove(0) then throws, which is caught below. The
					// removeConnection() call made by stopConnection() finds nothing left to
					// remove.
					Adsap2Connection connection = (Adsap2Connection) m_vConnections.remove(0);
					connection.stopConnection();
				} // end try
				catch (ArrayIndexOutOfBoundsException aioobException)
				{
					Trace.logInfo(TRACE_CONTEXT, "Looks like connection went away on us...");
					// just get out
				} // end catch

			} // end while

			// clean-up
			m_vConnections.clear();

			// notify request handler
			if (m_RequestHandler != null)
			{
				// Called on every exit from run(), including a failed start-up.
				m_RequestHandler.serverStopped();
			} // end if

			// mark execution completed
			m_AcceptMonitor.executionComplete();
		} // end finally
	} // end run()

	/**
	 * MonitorConnections
	 * 
	 * <p>Description: Periodically drops client sessions that have been idle
	 * too long, unless suspended.
	 * </p>
	 */
	private class MonitorConnections extends ThreadContinuous {
		private static final String TRACE_CONTEXT = "MonitorConnections";
		
		/**
		 * Volatile because it is written by the accept and connection threads and read by the
		 * monitor thread.
		 */
		private volatile boolean m_bThreadSuspended = false;

		MonitorConnections(long lDelayTime)
		{
			super(lDelayTime);
		} // end constructor

		/* ThreadContinuous implementation */
		protected void performTask()
		{
			if (m_bThreadSuspended == false)
			{
				processInactiveConnections();
			} // end if

		} // end performTask()

		public void suspendThread()
		{
			Trace.logInfo(TRACE_CONTEXT, "Thread suspended.");
			m_bThreadSuspended = true;
		} // end suspendThread()

		public void resumeThread()
		{
			Trace.logInfo(TRACE_CONTEXT, "Thread resumed.");
			m_bThreadSuspended = false;
		} // end resumeThread()
	} // end class MonitorConnections

	/**
	 * Adsap2Connection
	 * 
	 * <p>Description: A single client connection, wrapped in SSL and served
	 * on its own thread.
	 * </p>
	 */
	private class Adsap2Connection implements Runnable {

		private static final String TRACE_CONTEXT = "Adsap2Connection";
		
		
		private SSLSocket m_sslsClient = null;
		private Socket m_sClientTcp = null;
		private Thread m_tRequestHandler = null;
		private long m_lLastActivity = System.currentTimeMillis();

		public Adsap2Connection(Socket sClientTcp)
		{
			// store socket
			m_sClientTcp = sClientTcp;

			// add connection to current list of active connections
			Adsap2Server.this.addConnection(this);

			// wait for next request to arrive
			startConnection();

		} // end constructor

		public synchronized long getLastActivityTime()
		{
			return m_lLastActivity;
		} // end getLastActivityTime()

		/**
		 * Synchronized together with getLastActivityTime(), because a long field without volatile
		 * or locking may be read half-written.
		 */
		private synchronized void updateLastActivityTime()
		{
			m_lLastActivity = System.currentTimeMillis();
		} // end updateLastActivityTime()

		private void startConnection()
		{
			// validate current state
			if (m_tRequestHandler != null)
			{
				Trace.logError(TRACE_CONTEXT, "Connection already started.");
				return;
			} // end if

			// start request handler to accept requests
			m_tRequestHandler = new Thread(this, "Adsap2Connection [" + m_sClientTcp.getInetAddress().getHostAddress()
				+ ":" + m_sClientTcp.getPort() + "]");
			m_tRequestHandler.start();

		} // end startConnection()

		/**
		 * Safe to call more than once: after the first call m_tRequestHandler is null, so later
		 * calls return early.
		 */
		public void stopConnection()
		{
			// check if already released or not started
			if (m_tRequestHandler == null)
			{
				Trace.logInfo(TRACE_CONTEXT, "Connection already stopped.");
				return;
			} // end if

			// interrupt waiting on next request packet (local var for thread
			// safe)
			Thread tRequestHandler = m_tRequestHandler;
			// Cleared before the interrupt, so the run() loop sees the stop request when it wakes
			// up.
			m_tRequestHandler = null;
			if (tRequestHandler != null)
			{
				tRequestHandler.interrupt();
			} // end if

			// close SSL/TCP socket (to kill reading thread if trying to read)
			if (m_sslsClient != null)
			{
				try
				{
					m_sslsClient.close();
				} // end try
				catch (IOException ioException)
				{
					Trace.logError(TRACE_CONTEXT, "Problem closing SSL/TCP socket while stopping connection",
						ioException);
				} // end catch
			} // end if
			else if (m_sClientTcp != null)
			{
				try
				{
					m_sClientTcp.close();
				} // end try
				catch (IOException ioException)
				{
					Trace.logError(TRACE_CONTEXT, "Problem closing TCP socket while stopping connection",
						ioException);
				} // end catch
			} // end else

			// clean-up
			m_sslsClient = null;
			m_sClientTcp = null;

			// remove connection
			Adsap2Server.this.removeConnection(this);

		} // end stopConnection()

		public void run()
		{
			// ssl session object
			Adsap2Session adsap2Session = null;

			// if still master thread
			if (m_tRequestHandler == Thread.currentThread())
			{
				// get the remote ip address
				String szRemoteIp = m_sClientTcp.getInetAddress().getHostAddress();

				// get trusted certificates
				X509Certificate[] ax509cTrustedCerts = m_RequestHandler.getCertificates(szRemoteIp);
				
				// The property is read again for each connection, so a change applies to new
				// connections only. Only its first character counts: "10" acts like "1".
				SSL = System.getProperty("ENABLESSLV3", "0");
				// An empty value becomes char 0, which falls through to the default branch and
				// gets the same protocols as "0".
				char sslChar = SSL.isEmpty() ? 0 : SSL.charAt(0);
				
				Trace.logInfo(TRACE_CONTEXT, "ADSAP2 setEnabledCipherSuites SSL=" + SSL);        
			 	
				// Each attempt offers the pairs from index i to the end, so a pair that makes the
				// factory or socket creation throw is dropped on the next attempt. The first
				// attempt that succeeds ends the loop at the break below.
				for ( int i=0; i < m_alPrivateKeys.size(); i++ )   //set the SSL connection with the key cert combos from i on, the handshake picks the matching one
				{
					try
					{
						SSLSocketFactory sslssFactory  = SSLHelper.getSSLSocketFactory(m_alPrivateKeys.subList(i,
							                m_alPrivateKeys.size()), m_alX509certChains.subList(i, m_alX509certChains.size()),
							                ax509cTrustedCerts);
						// The last argument is autoClose, so closing the SSL socket also closes
						// the wrapped TCP socket.
						m_sslsClient = (SSLSocket) sslssFactory.createSocket(m_sClientTcp, szRemoteIp, m_sClientTcp
							.getPort(), true);
						
						switch (sslChar) {
							case '0':
								//TLS protocols only
								String[] securedClientProtocols = new String[] { 
									"TLSv1.2", "TLSv1.1", "TLSv1"
								};
								m_sslsClient.setEnabledProtocols ( securedClientProtocols ); 
								break;
							case '1':
								//secure versions must be enabled
								String[] enabledProtocols = new String[] { 
										"TLSv1.2", "TLSv1.1" 
								};
								m_sslsClient.setEnabledProtocols ( enabledProtocols ); 
								break;
							case '2':		
								//legacy, also allows SSLv3 (at the expense of lessened security)
								String[] sslProtocols = new String[] { 
										"TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3"
								};
								m_sslsClient.setEnabledProtocols ( sslProtocols ); 
								break;
							// Values '3' to '6' leave the socket's own protocols unchanged.
							case '3':
							case '4':
							case '5':
							case '6':
								//keep the socket's own protocol defaults
								break;
							default:
								//default to TLS protocols only
								String[] defaultSecuredClientProtocols = new String[] { 
									"TLSv1.2", "TLSv1.1", "TLSv1"
								};
								m_sslsClient.setEnabledProtocols ( defaultSecuredClientProtocols ); 
						}
						
						break;
					} // end try
					catch (IOException ioException)
					{
						Trace.logError(TRACE_CONTEXT, "Unable to create SSL Client Socket for key "+i, ioException);
					} // end catch			
				}				
					
				// Still null here only if every key and certificate pair failed. stopConnection()
				// then closes the plain TCP socket, because there is no SSL socket.
				if (m_sslsClient==null){
					
					Trace.logError(TRACE_CONTEXT, "Unable to create SSL Client Socket for key, tried all key combos"  );
					// get out, doomed for failure
					stopConnection();
					return;
				} // remove the tcp socket
				// From here on the SSL socket owns the TCP socket, so stopConnection() closes only
				// the SSL socket.
				m_sClientTcp = null;

				// enable only the minimum cipher-suites
				m_sslsClient.setEnabledCipherSuites(m_aszCiphers);
				m_sslsClient.setEnableSessionCreation(true);

				// require client authentication
				m_sslsClient.setNeedClientAuth(true);
				// Server mode together with setNeedClientAuth(true): the handshake fails unless
				// the client presents a certificate.
				m_sslsClient.setUseClientMode(false);

				/*********************************
				 * create the ADSAP2 transaction *
				 *********************************/

				try
				{
					// create the ADSAP2 session object
					Trace.logInfo(TRACE_CONTEXT, "Creating Session to use for handling requests");
					adsap2Session = new Adsap2Session(m_sslsClient);

					// handshake with client
					adsap2Session.startSession();
				} // end try
				catch (Exception exception)
				{
					Trace.logError(TRACE_CONTEXT, "Unable to create a session.", exception);
					// Because autoClose is set, closing the SSL socket here also closes the TCP
					// socket.
					stopConnection();
					return;
				} // end catch

			} // end if
			// The activity time was set when this object was built, so time spent on the handshake
			// counts toward the inactivity timeout until this point.
			updateLastActivityTime();

			// loop until asked to stop
			while (m_tRequestHandler == Thread.currentThread())
			{
				/**************************
				 * process each request ...*
				 **************************/
				Trace.logInfo(TRACE_CONTEXT, "Waiting for Next Request to Process...");
				try
				{
					// process the next request
					adsap2Session.processRequest(m_RequestHandler);

					// update activity counter
					updateLastActivityTime();
				} // end try
				catch (ExceptionRequestFailed erfException)
				{
					Trace.logError(TRACE_CONTEXT, "Failure encountered while processing a request", erfException);
					stopConnection();
					return;
				} // end catch
				catch (ExceptionNotSupported ensException)
				{
					Trace.logError(TRACE_CONTEXT, "Unsupported Request received.", ensException);
					stopConnection();
					return;
				} // end catch
				catch (IOException ioException)
				{
					Trace.logError(TRACE_CONTEXT, "Unable to process the request.", ioException);
					stopConnection();
					return;
				} // end catch
			} // end while
		} // run()
	} // end class Adsap2Connection

	/**
	 * ExecutionMonitor
	 * 
	 * <p>Description: Lets callers wait until the accept thread has started
	 * up or finished executing.
	 * </p>
	 */
	private class ExecutionMonitor {
		private boolean m_bStartupComplete = false;
		private boolean m_bExecutionComplete = false;

		public ExecutionMonitor()
		{
		} // end constructor

		/**
		 * reset()
		 * 
		 * <p>Description: This method is called before the thread is started
		 * again, so that callers wait for the new start-up.
		 * </p>
		 */
		public synchronized void reset()
		{
			m_bStartupComplete = false;
			m_bExecutionComplete = false;
		} // end reset()

		/**
		 * waitUntilStartupComplete()
		 * 
		 * <p>Description: This method is used to wait until the thread has
		 * started or not.
		 * </p>
		 */
		public synchronized void waitUntilStartupComplete()
		{
			// wait until started...by marking as complete
			Trace.logInfo(TRACE_CONTEXT, "Checking if Start-up Completed.");
			// The flag is checked in a loop so that spurious wake-ups and interrupts do not end
			// the wait early. An interrupt is logged and the wait goes on.
			while (m_bStartupComplete == false)
			{
				try
				{
					Trace.logInfo(TRACE_CONTEXT, "Waiting for Start-up to complete.");
					wait();
				} // end try
				catch (InterruptedException e)
				{
					Trace.logInfo(TRACE_CONTEXT, "Wait on Start-up Interrupted...");
				} // end catch
			} // end while
			Trace.logInfo(TRACE_CONTEXT, "Done waiting for Start-up to complete.");

		} // waitUntilStartupComplete()

		/**
		 * waitUntilExecutionComplete()
		 * 
		 * <p>Description: This method is used to wait until the thread has
		 * finished executing.
		 * </p>
		 */
		public synchronized void waitUntilExecutionComplete()
		{
			// wait until finished...by marking as complete
			Trace.logInfo(TRACE_CONTEXT, "Checking if Execution Completed.");
			while (m_bExecutionComplete == false)
			{
				try
				{
					Trace.logInfo(TRACE_CONTEXT, "Waiting for execution to complete.");
					wait();
				} // end try
				catch (InterruptedException e)
				{
					Trace.logInfo(TRACE_CONTEXT, "Wait on execution Interrupted...");
				} // end catch
			} // end while
			Trace.logInfo(TRACE_CONTEXT, "Done waiting for execution to complete.");

		} // waitUntilExecutionComplete()

		/**
		 * startupComplete()
		 * 
		 * <p>Description: This method is called by the thread to request that
		 * all threads waiting for Start-up be woken-up as Start-up as completed.
		 * </p>
		 */
		public synchronized void startupComplete()
		{
			// mark start-up completed
			Trace.logInfo(TRACE_CONTEXT, "Marking Start-up completed");
			m_bStartupComplete = true;
			notifyAll();

		} // end startupComplete()

		/**
		 * executionComplete()
		 * 
		 * <p>Description: This method is called by the thread to request that
		 * all threads waiting for execution completion be woken-up as execution
		 * has completed.
		 * </p>
		 */
		public synchronized void executionComplete()
		{
			// mark execution completed
			Trace.logInfo(TRACE_CONTEXT, "Marking Execution Complete");
			// This happens when run() ends before listening. Setting the flag releases a
			// startService() still waiting for start-up.
			if (m_bStartupComplete == false)
			{
				// bizarre
				Trace.logError(TRACE_CONTEXT, "Execution marked complete prior to start-up");
				m_bStartupComplete = true;
			} // end
			m_bExecutionComplete = true;
			notifyAll();

		} // end executionComplete()
	} // end class ExecutionMonitor
} // end class Adsap2Server
