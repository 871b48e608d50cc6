package com.sun.opencard.common;

/**
 * told when a ClosableObject it listens to is closed.
 */
public interface ObjectCloseListener
{
	public void objectClosed(ClosableObject object);
}
