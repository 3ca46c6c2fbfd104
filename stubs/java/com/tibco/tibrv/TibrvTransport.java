// Stand-in for the Rendezvous Java API class TibrvTransport (the real library can't be had).
// The natives name transports by id; this keeps the id of each live transport.
package com.tibco.tibrv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class TibrvTransport
{
    private static final AtomicInteger nextId = new AtomicInteger();
    static final Map<Integer, TibrvTransport> transports = new ConcurrentHashMap<>();

    int id;

    static int register(TibrvTransport transport)
    {
        transport.id = nextId.incrementAndGet();
        transports.put(transport.id, transport);
        return transport.id;
    }
}
