// Stand-in for the Rendezvous Java API class TibrvRvdTransport (the real library can't be had): a
// TCP connection to the rvd daemon, here the stand-in RvdStandIn. The system property tibrv.daemon
// (host:port), when set, replaces the daemon that the caller names, so that every transport reaches
// the stand-in on this machine.
package com.tibco.tibrv;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TibrvRvdTransport extends TibrvTransport
{
    static final String DAEMON_PROPERTY = "tibrv.daemon";
    private static final int CONNECT_TIMEOUT_MILLIS = 1000;

    private final Socket socket = new Socket();
    private final DataOutputStream out;
    private volatile boolean valid;
    private final Map<Integer, CountDownLatch> unconfirmed = new ConcurrentHashMap<>();

    public TibrvRvdTransport(String service, String network, String daemon) throws TibrvException
    {
        String address = System.getProperty(DAEMON_PROPERTY, daemon);
        int colon = address == null ? -1 : address.lastIndexOf(':');
        if (colon < 0)
            throw new TibrvException(TibrvStatus.DAEMON_NOT_CONNECTED);
        try
        {
            socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))),
                           CONNECT_TIMEOUT_MILLIS);
            out = new DataOutputStream(socket.getOutputStream());
            // Each request goes at once: a subscription waits for the daemon's answer.
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            valid = true;
            Thread reader = new Thread(() -> receive(in), "rvd-transport-reader");
            reader.setDaemon(true);
            reader.start();
        }
        catch (IOException | IllegalArgumentException e)
        {
            throw new TibrvException(TibrvStatus.DAEMON_NOT_CONNECTED);
        }
        register(this);
    }

    /** Hands each message that the daemon delivers to the queue of the listener that it names. */
    private void receive(DataInputStream in)
    {
        try
        {
            while (true)
            {
                int listenerId = in.readInt();
                if (listenerId < 0)
                {
                    CountDownLatch subscribed = unconfirmed.get(-listenerId);
                    if (subscribed != null)
                        subscribed.countDown();
                    continue;
                }
                TibrvMsg msg = TibrvMsg.decode(TibrvMsg.readBytes(in));
                TibrvListener listener = TibrvListener.listeners.get(listenerId);
                if (listener != null)
                    listener.queue.post(listenerId, listener, msg);
            }
        }
        catch (IOException e)
        {
            valid = false;
        }
    }

    /** One request to the daemon: the operation, the listener it names and its parts. */
    private synchronized void write(char op, int listenerId, byte[]... parts) throws TibrvException
    {
        if (!valid)
            throw new TibrvException(TibrvStatus.DAEMON_NOT_CONNECTED);
        try
        {
            out.writeByte(op);
            out.writeInt(listenerId);
            for (byte[] part : parts)
                TibrvMsg.writeBytes(out, part);
            out.flush();
        }
        catch (IOException e)
        {
            valid = false;
            throw new TibrvException(TibrvStatus.DAEMON_NOT_CONNECTED);
        }
    }

    public void send(TibrvMsg msg) throws TibrvException
    {
        write('M', 0, msg.encode());
    }

    /**
     * Subscribes a listener; with a cmName it shares the subject with that queue's other members.
     * Waits, up to the connect timeout, for the daemon to confirm it, so that a message sent by any
     * transport after this returns reaches the listener.
     */
    void subscribe(int listenerId, String subject, String cmName) throws TibrvException
    {
        CountDownLatch subscribed = new CountDownLatch(1);
        unconfirmed.put(listenerId, subscribed);
        try
        {
            write('S', listenerId, subject.getBytes(StandardCharsets.UTF_8),
                  (cmName == null ? "" : cmName).getBytes(StandardCharsets.UTF_8));
            subscribed.await(CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            unconfirmed.remove(listenerId);
        }
    }

    void unsubscribe(int listenerId)
    {
        try
        {
            write('U', listenerId);
        }
        catch (TibrvException e)
        {
            // the daemon is gone, and the subscription with it
        }
    }

    public boolean isValid()
    {
        return valid;
    }

    public void destroy()
    {
        valid = false;
        transports.remove(id);
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            // already closed
        }
    }
}
