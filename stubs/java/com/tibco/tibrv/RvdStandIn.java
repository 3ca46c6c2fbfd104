// Stand-in for the rvd daemon (the real one can't be had). Usage: RvdStandIn <tcp port>.
// Transports connect over TCP. Each message sent is relayed, as it was sent, to every listener whose
// subject matches by Rendezvous rules: elements split at '.', '*' matches one element, '>' as the
// last element matches one or more. Listeners of one distributed queue (one cmName) share a message:
// one member of the group gets it, in turn. The broker's directory stand-in runs in this process.
package com.tibco.tibrv;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RvdStandIn implements Closeable
{
    private final ServerSocket server;
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private final List<Subscription> subscriptions = new ArrayList<>();
    private final Map<String, Integer> turns = new HashMap<>();
    private final BrokerDirectoryStandIn directory = new BrokerDirectoryStandIn();

    public static void main(String[] args) throws IOException
    {
        RvdStandIn daemon = new RvdStandIn(Integer.parseInt(args[0]));
        System.out.println("rvd stand-in listening on port " + daemon.getPort());
        daemon.run();
    }

    /** Port 0 takes a free port. */
    public RvdStandIn(int port) throws IOException
    {
        server = new ServerSocket(port);
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    /** Accepts transports on a background thread. */
    public void start()
    {
        Thread acceptor = new Thread(this::run, "rvd-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void run()
    {
        while (!server.isClosed())
        {
            try
            {
                Connection connection = new Connection(server.accept());
                connections.add(connection);
                Thread reader = new Thread(connection::serve, "rvd-stand-in-connection");
                reader.setDaemon(true);
                reader.start();
            }
            catch (IOException e)
            {
                // the server socket was closed
            }
        }
    }

    public void close() throws IOException
    {
        server.close();
        for (Connection connection : connections)
            connection.socket.close();
    }

    private static final class Subscription
    {
        final Connection connection;
        final int listenerId;
        final String[] pattern;
        final String cmName;

        Subscription(Connection connection, int listenerId, String subject, String cmName)
        {
            this.connection = connection;
            this.listenerId = listenerId;
            this.pattern = subject.split("\\.", -1);
            this.cmName = cmName;
        }
    }

    private final class Connection
    {
        final Socket socket;
        final DataOutputStream out;

        Connection(Socket socket) throws IOException
        {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
            socket.setTcpNoDelay(true);
        }

        void serve()
        {
            try
            {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true)
                {
                    int op = in.readByte();
                    int listenerId = in.readInt();
                    if (op == 'S')
                    {
                        String subject = new String(TibrvMsg.readBytes(in), StandardCharsets.UTF_8);
                        String cmName = new String(TibrvMsg.readBytes(in), StandardCharsets.UTF_8);
                        synchronized (RvdStandIn.this)
                        {
                            subscriptions.add(new Subscription(this, listenerId, subject, cmName));
                        }
                        confirm(listenerId);
                    }
                    else if (op == 'U')
                        synchronized (RvdStandIn.this)
                        {
                            subscriptions.removeIf(s -> s.connection == this && s.listenerId == listenerId);
                        }
                    else
                        route(TibrvMsg.readBytes(in));
                }
            }
            catch (IOException | TibrvException e)
            {
                // the transport went away
            }
            finally
            {
                connections.remove(this);
                synchronized (RvdStandIn.this)
                {
                    subscriptions.removeIf(s -> s.connection == this);
                }
            }
        }

        /** Tells the transport that the subscription is in place: its listener id, negated. */
        synchronized void confirm(int listenerId) throws IOException
        {
            out.writeInt(-listenerId);
            out.flush();
        }

        synchronized void deliver(int listenerId, byte[] data)
        {
            try
            {
                out.writeInt(listenerId);
                TibrvMsg.writeBytes(out, data);
                out.flush();
            }
            catch (IOException e)
            {
                // the transport went away; its reader drops its subscriptions
            }
        }
    }

    static boolean matches(String[] pattern, String[] subject)
    {
        for (int i = 0; i < pattern.length; i++)
        {
            if (pattern[i].equals(">") && i == pattern.length - 1)
                return subject.length > i;
            if (i >= subject.length || !(pattern[i].equals("*") || pattern[i].equals(subject[i])))
                return false;
        }
        return pattern.length == subject.length;
    }

    private void route(byte[] data) throws IOException, TibrvException
    {
        TibrvMsg msg = TibrvMsg.decode(data);
        String[] subject = msg.getSendSubject().split("\\.", -1);
        List<Subscription> receivers = new ArrayList<>();
        synchronized (this)
        {
            Map<String, List<Subscription>> queues = new LinkedHashMap<>();
            for (Subscription subscription : subscriptions)
                if (matches(subscription.pattern, subject))
                {
                    if (subscription.cmName.isEmpty())
                        receivers.add(subscription);
                    else
                        queues.computeIfAbsent(subscription.cmName, name -> new ArrayList<>()).add(subscription);
                }
            for (Map.Entry<String, List<Subscription>> queue : queues.entrySet())
            {
                // Members of a distributed queue are picked here by a per-queue counter, with no
                // scheduler, worker weights or task limits as in Rendezvous; the counter starts at
                // 1, so with two members the first message goes to index 1 and the next to index
                // 0.
                int turn = turns.merge(queue.getKey(), 1, Integer::sum);
                receivers.add(queue.getValue().get(turn % queue.getValue().size()));
            }
        }
        for (Subscription receiver : receivers)
            receiver.connection.deliver(receiver.listenerId, data);
        for (TibrvMsg answer : directory.answer(msg))
            route(answer.encode());
    }
}
