/*
 * Notifies registered listeners when an object closes, each through its own waiting thread. Adding
 * a listener starts a thread that blocks on its registration. Closing or removing the listener
 * wakes that thread. The thread then calls objectClosed only if its registration is still the one
 * stored in the listener map, so a removed listener wakes without being notified.
 */
package com.sun.opencard.common;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * abstract class for closable objects.
 */
public abstract class ClosableObject
{
	/**
	 * Maps each listener to its registration, and is the lock held while adding, removing and
	 * closing.
	 */
	private HashMap listeners = new HashMap();

	private boolean isActive = true;

	protected ClosableObject()
	{
	}

	/**
	 * add a close listent.
	 */
	public void addCloseListener(ObjectCloseListener listener)
	{
		CloseEventRegistration reg
			= new CloseEventRegistration(listener, this);

		synchronized (listeners)
		{
			// After close, new listeners are dropped and no thread is started for them, so they
			// are never notified.
			if (isActive)
			{
				reg.activate();
				// Adding the same listener again replaces its registration in the map.
				listeners.put(listener, reg);
			}
		}
	}

	/**
	 * close the object.
	 */
	protected void close()
	{
		synchronized (listeners)
		{
			// Cleared before waking anyone, so addCloseListener calls made after this point do
			// nothing.
			isActive = false;
			Collection cls = listeners.values();
			Iterator it = cls.iterator();

			// Entries stay in the map, so each woken thread finds itself still mapped and notifies
			// its listener once close releases the lock.
			while (it.hasNext())
			{
				((CloseEventRegistration) it.next()).handleEvent();
			}
		}
	}

	/**
	 * check if object is already closed.
	 */
	public boolean isActive()
	{
		return isActive;
	}

	/**
	 to remove a close listener.
	*/
	public void removeCloseListener(ObjectCloseListener listener)
	{
		synchronized (listeners)
		{
			CloseEventRegistration reg
				= (CloseEventRegistration) listeners.remove(listener);
			// The entry is already gone when the thread wakes, so that thread returns without
			// calling objectClosed.
			if (reg != null)
				reg.handleEvent();
		}
	}

	private class CloseEventRegistration
		implements Runnable
	{
		private ObjectCloseListener listener;
		private ClosableObject closableObject;
		private boolean isActive;

		CloseEventRegistration(ObjectCloseListener listener,
						  ClosableObject closableObject)
		{
			this.listener = listener;
			this.closableObject = closableObject;
		}

		void activate()
		{
			isActive = true;
			new Thread(this).start();
		}

		void handleEvent()
		{
			synchronized(this)
			{
				isActive = false;
				notify();
			}
		}

		public void run()
		{
			synchronized(this)
			{
				while (isActive)
				{
					try { wait(); } catch (InterruptedException ex)
					{
						ex.printStackTrace();
					}
				}
			}

			// The map check tells a wake caused by close (still mapped) from one caused by removal
			// (no longer mapped).
			synchronized (listeners)
			{
				if (listeners.get(listener) != this)
					return;
			}
			// Called outside both locks, on the registration's own thread.
			listener.objectClosed(closableObject);
		}
	}
}
