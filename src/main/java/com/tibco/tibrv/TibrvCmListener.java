package com.tibco.tibrv;

/**
 * The TibrvCmListener class represents a listener for Certified Messaging. 
 */
public class TibrvCmListener extends TibrvListener
{
    /**
     * Type code passed to Tibrv.tibrv_IsValid when checking this id.
     */
    private static final int ID_TYPE_CM_SUB = 101;

    /**
     * Read by fire() to decide whether confirming certified messages is left to the application.
     */
    boolean explicitConfirmation = false;
    
    /**
     * The TibrvCmListener constructor creates a TibrvCmListener object
     * to receive Certified Messages on the given transport and subject.
     *
     * @param queue		Message queue for delivery of the message.
     * @param callback		Callback for message delivery.
     * @param transport		Certified Messaging transport to listen on. 
     * @param subject		Message subject.
     * @param closure		User-defined closure object.
     * @throws TibrvException if the call to the TIB/Rendezvous library fails.
     */
    public TibrvCmListener (TibrvQueue      queue,
                            TibrvMsgCallback callback,
			    TibrvCmTransport transport,
			    String              subject,
			    Object              closure)
	throws TibrvException
    {
        super(callback, subject, queue, closure);
	this.transport = transport;
	
	byte[] subjectEncoded = Tibrv.encodeString(subject);

	// queue and transport are dereferenced here, so a null one throws NullPointerException after
	// the superclass constructor has run. id is set only if the native create returns.
	this.id = tibrvcmEvent_CreateListener(
	    queue.id,
	    transport.id,
	    subjectEncoded,
	    (subjectEncoded==null) ? -1 : subjectEncoded.length);
    }

    /**
     * Checks the validity of the listener.
     * 
     * @return true if the object is valid, false if destroyed.
     */
    public boolean isValid()
    {
	return Tibrv.tibrv_IsValid(id, ID_TYPE_CM_SUB);
    }

    /**
     * Destroys the listener.
     * 
     * @param explicitlyAcceptPending If true, confirm any messages already pulled in from the certified transport.
     */
    public void destroy(boolean explicitlyAcceptPending)
    {
	tibrvcmEvent_Destroy(id, explicitlyAcceptPending);
    }

    /**
     * Destroys the listener without accepting pending messages, as with
     * destroy(<code>false</code>).
     */
    public void destroy()
    {
	tibrvcmEvent_Destroy(id, false);
    }

    /**
     * Set the listener to explicit confirmation mode.
     * <p>
     * In explicit confirmation mode, messages are not confirmed automatically
     * when the callback returns.
     *
     * @see #isExplicitConfirm
     * @see #confirmMsg
     */
    public void setExplicitConfirm()
        throws TibrvException
    {	synchronized (this)
        {
            // Set before the native call, so the flag stays true even if that call throws.
            explicitConfirmation = true;
        }

	tibrvcmEvent_SetExplicitConfirm(id);
    }

    /**
     * Returns true if the listener is set to explicit confirmation mode.
     *
     * @return	true if in explicit confirmation mode, false if in automatic
     *		confirmation mode.
     * @see #setExplicitConfirm
     */
    public boolean isExplicitConfirm()
    {	
        synchronized (this)
        {
            return explicitConfirmation; 
        }
    }

    /**
     * Confirm a message previously received via callback.
     *
     * @param msg		Message to confirm.
     * @throws TibrvException if the call to the native library failed.
     * @see #setExplicitConfirm
     * @see #isExplicitConfirm
     */
    public void confirmMsg(TibrvMsg msg)
        throws TibrvException
    {
	// msg must be non-null. Both its handle and the object itself go to the native call.
	tibrvcmEvent_ConfirmMsg(id, msg.handle, msg);
    }

    private void completeNonCertifiedMsg(TibrvMsg msg)
    {
        tibrvcmEvent_CompleteNonCertifiedMsg(transport.id, msg.handle);
    }

    // Internal dispatch method
    void fire()
    {
        TibrvMsg msg = TibrvMsg.getMsg(TibrvListener.getDispatchedMsgHandle());
        long sequence = 0;
        long envelope = 0;

        // A failed sequence read leaves sequence at 0, so the message is then handled as
        // non-certified.
        try
        {
            sequence = TibrvCmMsg.getSequence(msg);
            // The envelope is fetched before the callback, and only for certified messages in
            // automatic mode.
            if (sequence > 0 &&
                !explicitConfirmation)
                envelope = msg.getEnvelope();
        }
        catch (TibrvException e)
        {
        }

        // A runtime exception from the callback propagates and skips the confirmation step below.
        callback.onMsg(this, msg);

        try
        {
            // In automatic mode a certified message is confirmed through its envelope, which is
            // then destroyed. In explicit mode nothing happens here and the application must call
            // confirmMsg. Non-certified messages are completed on the transport.
            if (sequence > 0)
            {
                if (!explicitConfirmation)
                {
                    tibrvcmEvent_ConfirmMsg(id, envelope, null);
                    TibrvMsg.destroy(envelope);
                }
            }
            else
            {
                completeNonCertifiedMsg(msg);
            }
        }
        catch (TibrvException e) {}
    }

    // Native methods
    private native int  tibrvcmEvent_CreateListener(int queueId, int transportId,
						    byte[] subject, int subjectLen)
	throws TibrvException;
    private static native void tibrvcmEvent_Destroy        (int id, boolean explicitlyAcceptPending);
    private static native void tibrvcmEvent_SetExplicitConfirm(int id)
        throws TibrvException;
    private static native void tibrvcmEvent_ConfirmMsg       (int id, long msgHandle, TibrvMsg msg)
        throws TibrvException;
    private static native void tibrvcmEvent_CompleteNonCertifiedMsg(int transportId, long msgHandle);
}
