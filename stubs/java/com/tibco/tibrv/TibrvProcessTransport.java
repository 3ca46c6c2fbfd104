// Stand-in for the Rendezvous Java API class TibrvProcessTransport (the real library can't be had):
// the process's own transport, which Tibrv.processTransport() hands out. Nothing here sends on it.
package com.tibco.tibrv;

public class TibrvProcessTransport extends TibrvTransport
{
    private static TibrvProcessTransport processTransport;

    static synchronized TibrvProcessTransport getProcessTransport()
    {
        if (processTransport == null)
            processTransport = new TibrvProcessTransport();
        return processTransport;
    }
}
