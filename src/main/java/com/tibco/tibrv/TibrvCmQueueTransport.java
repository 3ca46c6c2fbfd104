package com.tibco.tibrv;

/**
 * A TibrvCmQueueTransport represents a transport for Certified
 * Distributed Messaging.
 */
public class TibrvCmQueueTransport extends TibrvCmTransport
{
    // Constants
    public static final double DEFAULT_COMPLETE_TIME		   = 0.0;
    public static final int    DEFAULT_WORKER_WEIGHT		   = 1;
    public static final int    DEFAULT_WORKER_TASKS		   = 1;
    public static final int    DEFAULT_SCHEDULER_WEIGHT	   = 1;
    public static final double DEFAULT_SCHEDULER_HEARTBEAT	   = 1.0;
    public static final double DEFAULT_SCHEDULER_ACTIVATION   = 3.5;

    // Attributes
    private double completeTime  = 0;
    private int workerWeight	 = 1;
    private int workerTasks	 = 1;
	
    /**
     * The TibrvCmQueueTransport constructor creates a certified distributed queue.
     *
     * @param transport		RVD session transport. 
     * @param cmName	Name of the distributed queue.
     * @throws IllegalArgumentException if <code>transport</code> or <code>cmName</code> is null.
     * @throws TibrvException if the call to the TIB/Rendezvous library fails.
     */
    public TibrvCmQueueTransport(
	TibrvRvdTransport transport, 
	String cmName)
	throws TibrvException
    {
	// Same as passing worker weight 1, worker tasks 1, scheduler weight 1, heartbeat 1.0 and
	// activation 3.5.
	this(transport, cmName, DEFAULT_WORKER_WEIGHT, 
	    DEFAULT_WORKER_TASKS, DEFAULT_SCHEDULER_WEIGHT, DEFAULT_SCHEDULER_HEARTBEAT,
	    DEFAULT_SCHEDULER_ACTIVATION);
    }
    

    /**
     * The TibrvCmQueueTransport constructor creates a certified distributed queue.
     *
     * @param transport		RVD session transport. 
     * @param cmName	Name of the distributed queue.
     * @param workerWeight	Weight of the worker.
     * @param workerTasks	Maximum number of messages this worker can process in parallel.
     * @param schedulerWeight Weight of the scheduler.
     * @param schedulerHeartbeat Interval between heartbeats published by the scheduler. 
     * @param schedulerActivation Tolerance for delayed heartbeats.
     * @throws IllegalArgumentException if an argument is null, negative or out of range.
     * @throws TibrvException if the call to the TIB/Rendezvous library fails.
     */
    public TibrvCmQueueTransport(
	TibrvRvdTransport transport, 
	String cmName,
	int workerWeight, 
	int workerTasks,
	int schedulerWeight, 
	double schedulerHeartbeat,
	double schedulerActivation)
    throws TibrvException
    {
	// cmName is checked before transport, so with both null the message names cmName. Zero is
	// accepted for all three integer arguments.
	if (cmName == null)
	    throw new IllegalArgumentException("cmName is null");
	if (transport == null)
	    throw new IllegalArgumentException("transport is null");
	if (workerWeight < 0)
	    throw new IllegalArgumentException("negative workerWeight");
	if (workerTasks < 0)
	    throw new IllegalArgumentException("negative workerTasks");
	// Keeps the weight within 0..65535 so it fits in 16 bits.
	if ((schedulerWeight < 0) || (schedulerWeight > Tibrv.MAX_ID_VALUE))
	    throw new IllegalArgumentException("schedulerWeight out of range");

	this.transport = transport;
	this.cmName = cmName;
	byte[] cmNameEncoded = Tibrv.encodeString(cmName);
	
	// The (short) cast keeps the low 16 bits, so 65535 arrives as -1 and 40000 as -25536 with an
	// unchanged bit pattern.
	this.id = tibrvcmTransport_CreateDistributedQueueEx(
	    transport.id,
	    cmNameEncoded, 
	    (cmNameEncoded == null) ? -1 : cmNameEncoded.length, 
	    workerWeight, 
	    workerTasks,
	    (short)schedulerWeight, 
	    schedulerHeartbeat,
	    schedulerActivation);
	this.workerWeight = workerWeight;
	this.workerTasks = workerTasks;
    } 
    

    /**
     * Certified Queue Transport does not support createInbox.
     * 
     * @throws IllegalStateException always.
     */
    public String createInbox()
    throws TibrvException
    {
	// Always throws IllegalStateException, never the declared TibrvException.
	throw new IllegalStateException("Not permitted for Distributed CM transport");
    }

    /**
     * setCompleteTime sets the time within which this worker must identify a "stalled" task.
     *
     * @param completeTime Number of seconds in which a task must finish.
     * @throws TibrvException if the call to the TIB/Rendezvous library fails.
     */
    public void setCompleteTime(double completeTime) 
	throws TibrvException
    {
        // The native call comes first, so the cached value changes only if it returns.
        // getCompleteTime therefore reports the last value the library accepted.
        tibrvcmTransport_SetCompleteTime(id, completeTime);
        // Synchronized with getCompleteTime so a reader on another thread sees the new value.
        synchronized (this)
        {
            this.completeTime = completeTime;
        }
    }
	
    /**
     * getCompleteTime returns the currently set complete time for this task.
     *
     * @return Currently set complete time.
     */
    public double getCompleteTime()
    {
        synchronized (this)
        {
            return completeTime;
        }
    }

    /**
     * setTaskBacklogLimitInBytes sets the number of bytes beyond which this worker will 
     * stop delivery of new tasks.
     *
     * @param bytes Maximum number of bytes the worker will accept for processing.
     * @throws TibrvException if the call to the TIB/Rendezvous library fails.
     */
    public void setTaskBacklogLimitInBytes(int bytes)
	throws TibrvException
    {
	// No local check and no cached copy, so any validation happens in the native call.
	tibrvcmTransport_SetTaskBacklogLimitInBytes(id, bytes);
    }
	
    /**
     * setTaskBacklogLimitInMessages sets the number of messages beyond which this worker will 
     * stop delivery of new tasks.
     *
     * @param messages Maximum number of messages the worker will accept for processing.
     * @throws TibrvException if the call to the TIB/Rendezvous library fails.
     */
    public void setTaskBacklogLimitInMessages(int messages)
	throws TibrvException
    {
	tibrvcmTransport_SetTaskBacklogLimitInMessages(id, messages);
    }
	
    /**
     * setWorkerWeight define the share of the total processing capacity of the distributed queue
     * this worker is allowed to take.
     *
     * @param weight Worker weight.
     * @throws IllegalArgumentException if <code>weight</code> is negative.
     * @throws TibrvException if the call to the TIB/Rendezvous library fails.
     */
    public void setWorkerWeight(int weight)
	throws TibrvException
    {
        // Rejected before reaching the native library. 0 is allowed.
        if (weight < 0)
            throw new IllegalArgumentException("negative workerWeight");
        
	// Same order as setCompleteTime: the cache follows only a successful native call.
	tibrvcmTransport_SetWorkerWeight(id, weight);
        synchronized (this)
        {
            workerWeight = weight;
        }
    }
	
    /**
     * getWorkerWeight returns the current worker weight.
     *
     * @return Worker weight.
     */
    public int getWorkerWeight() 
    {
        synchronized (this)
        {
            return workerWeight;
        }
    }
	
    /**
     * setWorkerTasks defines number of tasks this worker is able to run simultaneously.
     *
     * @param number Maximum number of tasks the worker will process in parallel.
     * @throws IllegalArgumentException if <code>number</code> is negative.
     * @throws TibrvException if the call to the TIB/Rendezvous library fails.
     */
    public void setWorkerTasks(int number)
	throws TibrvException
    {
        // Rejected before reaching the native library. 0 is allowed.
        if (number < 0)
            throw new IllegalArgumentException("negative workerTasks");
        
        // The cached value is updated only if this call returns.
        tibrvcmTransport_SetWorkerTasks(id, number);
        synchronized (this)
        {
            workerTasks = number;
        }
    }
	
    /**
     * getWorkerTasks returns the current number of tasks this worker is allowed to process 
     * in parallel.
     *
     * @return Number of tasks this worker is allowed to process in parallel.
     */
    public int getWorkerTasks() 
    {
        synchronized (this)
        {
            return workerTasks;
        }
    }
	
    /**
     * getUnassignedMessageCount checks the number of messages in the queue that have
     * not been assigned to any worker.
     *
     * @return Number of unassigned messages in the queue.
     * @throws TibrvException if the call to the TIB/Rendezvous library fails.
     */
    public int getUnassignedMessageCount()
	throws TibrvException
    {
	return tibrvcmTransport_GetUnassignedMessageCount(id);
    }
    
    private static native int tibrvcmTransport_CreateDistributedQueueEx(
	int transportId, 
	byte[] cmName, 
	int cmNameLen, 
	int workerWeight, 
	int workerTasks, 
	short schedulerWeight, 
	double schedulerHeartbeat, 
	double schedulerActivation)
	throws TibrvException;
    private static native void tibrvcmTransport_SetCompleteTime(
	int id, double completeTime) 
	throws TibrvException;
    private static native void tibrvcmTransport_SetTaskBacklogLimitInBytes(
	int id, int bytes)
	throws TibrvException;
    private static native void tibrvcmTransport_SetTaskBacklogLimitInMessages(
	int id, int messages)
	throws TibrvException;
    private static native void tibrvcmTransport_SetWorkerWeight(
	int id, int weight)
	throws TibrvException;
    private static native void tibrvcmTransport_SetWorkerTasks(
	int id, int number)
	throws TibrvException;
    private static native int tibrvcmTransport_GetUnassignedMessageCount(
	int id);
}
