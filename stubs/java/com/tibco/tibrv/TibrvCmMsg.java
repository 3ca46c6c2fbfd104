// Stand-in for the Rendezvous Java API class TibrvCmMsg (the real library can't be had).
package com.tibco.tibrv;

public class TibrvCmMsg
{
    /**
     * The certified sequence number of a message. No sender in this stand-in sends certified
     * messages, so every message is a non-certified one: 0.
     */
    public static long getSequence(TibrvMsg msg) throws TibrvException
    {
        return 0;
    }
}
