/*
 * Carries a client's identity: application name, handle value, UID, display and filter key.
 * Because it is a closable object, close listeners registered on it are notified when it is
 * closed. Equality looks only at the handle value, and toString reports the name and value.
 */
package com.sun.opencard.server;

import com.sun.opencard.common.ClosableObject;
import com.sun.opencard.common.OCFDebug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class OCFClientHandle
    extends ClosableObject
    implements Serializable
{
    /**
     * Owner UID; the dispatcher rejects a caller whose nonzero UID differs from this one.
     */
    private long _uid;
    /**
     * The only field compared by equals.
     */
    private long _value;
    private String _appName;
    private String _display;
    private String _filterKey;

    public OCFClientHandle(String appName, long handleValue, long uid, String display, String key)
    {
        _uid = uid;
        _appName = appName;
        _value = handleValue;
        _display = display;
        _filterKey = key;
    }

    protected void close()
    {
        // Logs first, then lets the base class wake and notify the close listeners.
        debug("close", "");
        super.close();
    }

    void debug(String method, String message)
    {
        try
        {
            // Logging failures are swallowed so that callers of debug never see them.
            OCFDebug.debugln( "OCFClientHandle::" + method + " " + message);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Compares this object against the specified object.
     */
    public boolean equals(OCFClientHandle obj)
    {
        // Name, UID, display and filter key may all differ and the handles still count as equal; a
        // null argument throws NullPointerException.
        if (obj.getValue() == this._value)
            return true;
        else
            return false;
    }

    /**
    * Returns Display of client
    */
    public String getDisplay()
    {
        return _display;
    }

    /**
    * Returns FilterKey of client
    */
    public String getFilterKey()
    {
        return _filterKey;
    }


    /**
     * Returns Name of client
     */
    public String getName()
    {
        return _appName;
    }

    /**
     * Returns UID of client
     */
    public long getUID()
    {
        return _uid;
    }

    /**
     * Returns handle value
     */
    public long getValue()
    {
        return _value;
    }


    /**
     * Reads this object from an ObjectInputStream.
     */
    public void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        // Restores every non-transient field using default serialization.
        in.defaultReadObject();
    }


    /**
     * Returns a string representation of this object.
     */
    public String toString()
    {
        String rtn = "";
        rtn += "Client handle app name  = " + _appName;
        rtn += "\nClient handle value = " + _value;
        // UID, display and filter key are left out of this text.
        return rtn;
    }

    /**
    * Writes this object to an ObjectOutputStream.
    **/
    public void writeObject(ObjectOutputStream out)
        throws IOException
    {
        out.defaultWriteObject();
    }
}
