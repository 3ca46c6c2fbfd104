// Stand-in for the Rendezvous Java API class TibrvException (the real library can't be had).
package com.tibco.tibrv;

public class TibrvException extends Exception
{
    public final int error;

    public TibrvException(int status)
    {
        super(TibrvStatus.getText(status));
        error = status;
    }
}
