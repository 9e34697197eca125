package com.valtarex.lib.util;

/**
 * ThreadContinuous
 * 
 * <p>Description: A thread that performs its task once every delay period
 * until it is asked to stop.
 * </p>
 */
public abstract class ThreadContinuous extends Thread {

	private final long m_lDelayTime;
	/**
	 * Volatile so a stop made by another thread is seen by the loop.
	 */
	private volatile boolean m_bRunning = true;

	public ThreadContinuous(long lDelayTime)
	{
		m_lDelayTime = lDelayTime;
	} // end constructor

	/**
	 * performTask()
	 * 
	 * <p>Description: This method is called once every delay period.
	 * </p>
	 */
	protected abstract void performTask();

	/**
	 * stopThread()
	 * 
	 * <p>Description: This method is used to stop the thread; the task is not
	 * performed again.
	 * </p>
	 */
	public void stopThread()
	{
		m_bRunning = false;
		// Wakes the thread if it is sleeping so it does not wait out the delay.
		interrupt();
	} // end stopThread()

	/**
	 * run()
	 * 
	 * <p>Description: This method waits the delay period, then performs the
	 * task, until the thread is stopped.
	 * </p>
	 */
	public void run()
	{
		while (m_bRunning == true)
		{
			try
			{
				// The first task runs only after one full delay, not at start.
				Thread.sleep(m_lDelayTime);
			} // end try
			catch (InterruptedException iException)
			{
				// Re-checks the running flag rather than running the task early.
				continue;
			} // end catch

			// A stop that arrives while sleeping ends normally still skips the task.
			if (m_bRunning == true)
			{
				performTask();
			} // end if
		} // end while
	} // end run()
} // end class ThreadContinuous
