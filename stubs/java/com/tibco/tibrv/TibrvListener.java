// Stand-in for the Rendezvous Java API class TibrvListener (the real library can't be had): a
// subscription to a subject on an rvd transport, alone or as a member of a distributed queue.
package com.tibco.tibrv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TibrvListener
{
    private static final AtomicInteger nextId = new AtomicInteger();
    static final Map<Integer, TibrvListener> listeners = new ConcurrentHashMap<>();

    int id;
    TibrvTransport transport;
    TibrvMsgCallback callback;
    TibrvQueue queue;
    String subject;
    private TibrvRvdTransport rvdTransport;

    /** For TibrvCmListener, whose native call creates the subscription. */
    TibrvListener(TibrvMsgCallback callback, String subject, TibrvQueue queue, Object closure)
    {
        this.callback = callback;
        this.subject = subject;
        this.queue = queue;
    }

    public TibrvListener(TibrvQueue queue, TibrvMsgCallback callback, TibrvTransport transport,
                         String subject, Object closure) throws TibrvException
    {
        this(callback, subject, queue, closure);
        this.transport = transport;
        if (!(transport instanceof TibrvRvdTransport))
            throw new TibrvException(TibrvStatus.INVALID_TRANSPORT);
        this.id = listen(this, (TibrvRvdTransport) transport, null);
    }

    private static int listen(TibrvListener listener, TibrvRvdTransport rvdTransport, String cmName)
        throws TibrvException
    {
        int id = nextId.incrementAndGet();
        listener.rvdTransport = rvdTransport;
        listeners.put(id, listener);
        try
        {
            rvdTransport.subscribe(id, listener.subject, cmName);
        }
        catch (TibrvException e)
        {
            listeners.remove(id);
            throw e;
        }
        return id;
    }

    /** Called by the native tibrvcmEvent_CreateListener: joins the listener to its queue's group. */
    static int listenInQueue(TibrvListener listener, int queueId, int transportId, byte[] subject)
        throws TibrvException
    {
        TibrvTransport queue = TibrvTransport.transports.get(transportId);
        if (!(queue instanceof TibrvCmTransport))
            throw new TibrvException(TibrvStatus.INVALID_TRANSPORT);
        listener.subject = Tibrv.decodeString(subject);
        return listen(listener, ((TibrvCmTransport) queue).transport, ((TibrvCmTransport) queue).cmName);
    }

    /** Called by destroy() and by the native tibrvcmEvent_Destroy: ends the subscription. */
    static void unlisten(int id)
    {
        TibrvListener listener = listeners.remove(id);
        if (listener != null)
            listener.rvdTransport.unsubscribe(id);
    }

    static long getDispatchedMsgHandle()
    {
        return TibrvQueue.getDispatchedMsgHandle();
    }

    void fire()
    {
        callback.onMsg(this, TibrvMsg.getMsg(getDispatchedMsgHandle()));
    }

    public void destroy()
    {
        unlisten(id);
    }
}
