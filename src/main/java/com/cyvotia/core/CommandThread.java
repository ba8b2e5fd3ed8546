package com.cyvotia.core;

import java.util.ArrayList;

/** runnable that maintains a queue of Tasks and polls it
at regular intervals */
public class CommandThread implements Runnable
{
    // properties
    ArrayList queue = new ArrayList();
    public volatile long intervalMs = 30l;
    public volatile long idleIntervalMs = 30l;
    private volatile boolean running = false;

    // "KEEP_ALIVE" flag to the thread
    volatile boolean keepRunning = true;

    public CommandThread()
    {
    }

    /**
     * The queue is changed only under this object's lock, shared with dequeue and peek.
     */
    public synchronized void enqueue(Task event)
    {
	queue.add(event);
    }

    // the names its callers give enqueue
    public void addTask(Task event) { enqueue(event); }
    public void post(Task event) { enqueue(event); }
    public void submit(Task event) { enqueue(event); }
    public void add(Task event) { enqueue(event); }
    public void submitTask(Task event) { enqueue(event); }
    
    public synchronized Task dequeue()
    {
	Task retval = null;

	if(queue.size() > 0)
	    {  
		retval = (Task)queue.get(0);
		queue.remove(0);
	    }
	
	return retval;
    }
    
    public synchronized Task peek()
    {
	Task retval = null;

	if(queue.size() > 0)
	    {  
		retval = (Task)queue.get(0);
	    }
	
	return retval;
    }

    /** cancel thread and block until thread has stopped */
    public void stopAndWait()
    {
	this.keepRunning = false;

	// check for the "not running" case
	if(!running)
	    {
		return;
	    }
	
	// set the "KEEP_ALIVE" flag to "false"
	this.keepRunning = false;
	
	// Sleeps at most 36 times for 30 ms, about 1080 ms, then returns even if run has not finished.
	int blockTime = 30;
	int remainingTicks = 35;

	while(running)
	    {
		if(remainingTicks-- < 0)
		    {
			return;
		    }
		try
		    {
			Thread.sleep(blockTime);
		    }
		catch(Exception e)
		    {
		    }

	    }

	try
	    {
		Thread.yield();
	    }
	catch(Throwable e)
	    {
	    }

    }

    public boolean isRunning()
    {
	return this.running;
    }

    public void run()
    {
	Task inputEvent;
	boolean active = false;

	while(keepRunning)
	    {

		// set running status
		running = true;

		// peek leaves the head task in the queue, so the same task is re-read every pass until it
		// is dequeued. Tasks behind it are not seen.
		inputEvent = peek();
		if(inputEvent != null)
		    {
			if(inputEvent.kind == Task.KIND_STOP)
			    {
				// will wait for this pass through the
				// while loop to return from "run"
				this.keepRunning = false;
				// The loop exits only after this pass finishes, including its sleeps.
				active = false;
			    }
			if(inputEvent.kind == Task.KIND_DEACTIVATE)
			    {
				active = false;
			    }
			if(inputEvent.kind == Task.KIND_ACTIVATE)
			    {
				active = true;
			    }
		    }
		
		// While active, the extra sleep makes each pass take about twice intervalMs.
		if(active == true)
		    {
			sleepOneTick();
		    }

		if(intervalMs > 0l)
		    {
			try
			    {
				// thread block
				Thread.sleep(intervalMs);
			    }
			catch(Exception e)
			    {
			    }
		    }

		try
		    {
			Thread.yield();
		    }
		catch(Throwable e)
		    {
		    }

	    }
	
	// set running status of final pass
	System.out.println("stop running");
	running = false;

    }

    public void sleepOneTick()
    {
	try
	    {
		Thread.sleep(this.intervalMs);
	    }
	catch(Exception e)
	    {
	    }
    }

}
