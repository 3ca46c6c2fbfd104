// Stand-in for the Rendezvous Java API class TibrvMsg (the real library can't be had): a send
// subject and named String, int and byte[] fields, with the wire form that the rvd stand-in relays.
// While a message is dispatched it has a handle, by which the natives and TibrvCmListener name it.
package com.tibco.tibrv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TibrvMsg
{
    private static final AtomicLong nextHandle = new AtomicLong();
    private static final Map<Long, TibrvMsg> handles = new ConcurrentHashMap<>();

    long handle;
    private String sendSubject;
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public TibrvMsg()
    {
    }

    public void setSendSubject(String subject) throws TibrvException
    {
        sendSubject = subject;
    }

    public String getSendSubject()
    {
        return sendSubject;
    }

    /**
     * Adding a name that is already present replaces its value here, whereas Rendezvous adds a
     * second field with that name and leaves replacing to update.
     */
    public void add(String name, String value) throws TibrvException
    {
        fields.put(name, value);
    }

    public void add(String name, int value) throws TibrvException
    {
        fields.put(name, value);
    }

    public void add(String name, byte[] value) throws TibrvException
    {
        fields.put(name, value);
    }

    /** The field's value, or null when the message has no such field. */
    public Object get(String name) throws TibrvException
    {
        return fields.get(name);
    }

    public String toString()
    {
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<String, Object> field : fields.entrySet())
        {
            Object value = field.getValue();
            text.append(text.length() > 1 ? " " : "").append(field.getKey()).append('=');
            if (value instanceof String) text.append('"').append(value).append('"');
            else if (value instanceof byte[]) text.append('[').append(((byte[]) value).length).append(" bytes]");
            else text.append(value);
        }
        return text.append('}').toString();
    }

    /** The message's handle while it is dispatched: its certified envelope names it too. */
    long getEnvelope() throws TibrvException
    {
        return handle;
    }

    static long register(TibrvMsg msg)
    {
        msg.handle = nextHandle.incrementAndGet();
        handles.put(msg.handle, msg);
        return msg.handle;
    }

    static TibrvMsg getMsg(long handle)
    {
        return handles.get(handle);
    }

    /** Releases the handle; the native library calls it when a message is completed. */
    static void destroy(long handle)
    {
        handles.remove(handle);
    }

    byte[] encode()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeBytes(out, sendSubject == null ? new byte[0] : sendSubject.getBytes(StandardCharsets.UTF_8));
            out.writeInt(fields.size());
            for (Map.Entry<String, Object> field : fields.entrySet())
            {
                Object value = field.getValue();
                writeBytes(out, field.getKey().getBytes(StandardCharsets.UTF_8));
                if (value instanceof Integer)
                {
                    out.writeByte('i');
                    out.writeInt((Integer) value);
                }
                else if (value instanceof String)
                {
                    out.writeByte('s');
                    writeBytes(out, ((String) value).getBytes(StandardCharsets.UTF_8));
                }
                else
                {
                    out.writeByte('b');
                    writeBytes(out, (byte[]) value);
                }
            }
            return bytes.toByteArray();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static TibrvMsg decode(byte[] data) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        TibrvMsg msg = new TibrvMsg();
        msg.sendSubject = new String(readBytes(in), StandardCharsets.UTF_8);
        for (int count = in.readInt(); count > 0; count--)
        {
            String name = new String(readBytes(in), StandardCharsets.UTF_8);
            int type = in.readByte();
            if (type == 'i') msg.fields.put(name, in.readInt());
            else if (type == 's') msg.fields.put(name, new String(readBytes(in), StandardCharsets.UTF_8));
            else msg.fields.put(name, readBytes(in));
        }
        return msg;
    }

    static void writeBytes(DataOutputStream out, byte[] value) throws IOException
    {
        out.writeInt(value.length);
        out.write(value);
    }

    static byte[] readBytes(DataInputStream in) throws IOException
    {
        byte[] value = new byte[in.readInt()];
        in.readFully(value);
        return value;
    }
}
