// Stand-in for the Rendezvous Java API class TibrvCmTransport (the real library can't be had).
// A distributed queue is an rvd transport and a queue name; the native
// tibrvcmTransport_CreateDistributedQueueEx joins it through joinQueue.
package com.tibco.tibrv;

public class TibrvCmTransport extends TibrvTransport
{
    TibrvRvdTransport transport;
    String cmName;

    /** Called by the native library: joins the queue cmName over the rvd transport transportId. */
    static int joinQueue(int transportId, byte[] cmName) throws TibrvException
    {
        TibrvTransport transport = transports.get(transportId);
        if (!(transport instanceof TibrvRvdTransport) || !((TibrvRvdTransport) transport).isValid())
            throw new TibrvException(TibrvStatus.INVALID_TRANSPORT);
        TibrvCmTransport queue = new TibrvCmTransport();
        queue.transport = (TibrvRvdTransport) transport;
        queue.cmName = Tibrv.decodeString(cmName);
        return register(queue);
    }

    /** Leaves the queue; its listeners are destroyed on their own. */
    public void destroy()
    {
        transports.remove(id);
    }
}
