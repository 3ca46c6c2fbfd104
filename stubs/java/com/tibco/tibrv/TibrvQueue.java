// Stand-in for the Rendezvous Java API class TibrvQueue (the real library can't be had): the
// messages that reach a listener wait here until dispatch() delivers them on its caller's thread.
package com.tibco.tibrv;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TibrvQueue
{
    private static TibrvQueue defaultQueue;
    private static final ThreadLocal<Long> dispatchedMsgHandle = ThreadLocal.withInitial(() -> 0L);

    int id;
    private final BlockingQueue<Event> events = new LinkedBlockingQueue<>();

    private static final class Event
    {
        final int listenerId;
        final TibrvListener listener;
        final TibrvMsg msg;

        Event(int listenerId, TibrvListener listener, TibrvMsg msg)
        {
            this.listenerId = listenerId;
            this.listener = listener;
            this.msg = msg;
        }
    }

    public static synchronized TibrvQueue getDefaultQueue()
    {
        if (defaultQueue == null)
        {
            defaultQueue = new TibrvQueue();
            defaultQueue.id = 1;
        }
        return defaultQueue;
    }

    void post(int listenerId, TibrvListener listener, TibrvMsg msg)
    {
        events.add(new Event(listenerId, listener, msg));
    }

    static long getDispatchedMsgHandle()
    {
        return dispatchedMsgHandle.get();
    }

    /**
     * Waits for the next message and delivers it to its listener's callback. A message whose
     * listener has been destroyed meanwhile is dropped. An interrupt ends the wait.
     */
    public void dispatch() throws TibrvException
    {
        Event event;
        try
        {
            event = events.take();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return;
        }
        if (TibrvListener.listeners.get(event.listenerId) != event.listener)
            return;
        long handle = TibrvMsg.register(event.msg);
        dispatchedMsgHandle.set(handle);
        try
        {
            event.listener.fire();
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
        }
        finally
        {
            dispatchedMsgHandle.set(0L);
            TibrvMsg.destroy(handle);
        }
    }
}
