/*
 * Lets one thread wait, up to a timeout, for another's signal.
 */
package net.i314.util;

public final class Event {
	public synchronized void WaitForObject(long lWaitTime)
	{
		try
		{
			wait(lWaitTime);
		}
		catch(InterruptedException ex)
		{

		}
	}

	public synchronized void SetEvent()
	{
		notify();
	}
}
