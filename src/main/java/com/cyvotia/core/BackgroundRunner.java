package com.cyvotia.core;

import java.util.ArrayList;

/**
 * Stores and dispatches background tasks on a separate thread. 
 */
public class BackgroundRunner implements Runnable{

	ArrayList tasks = new ArrayList();
		
	public long pollIntervalMs=30L;
	public long waitIntervalMs=30L;
	private volatile boolean alive = true;
	volatile boolean keepRunning = true;
	
	public BackgroundRunner(){
		// The worker thread starts inside the constructor, after the field initialisers have run.
		new Thread(this).start();
	}
	
	/**
	 * Pushes this item on the list. 
	 * @param task
	 */
	synchronized public void enqueue(Task task){
		tasks.add(task);
	}
	
	/**
	 * Pulls first task on the list.
	 * @return null if no task
	 */
	synchronized public Task dequeue(){
		Task task =null;
		if (tasks.size()>0){
			// Tasks leave in the order enqueue added them.
			task= (Task)tasks.get(0);
			tasks.remove(0);
		}
		return task; 
	}
	
	/**
	 * Returns but does not remove the first thing on the list.
	 * @return null if no task
	 */
	synchronized public Task peek(){
		Task task =null;
		if (tasks.size()>0){
			task= (Task)tasks.get(0);
		} 
		return task; 
	}
	
	/**
	 * Stops the thread and will sleep until it can confirm the thread stopped. 
	 */
	public void stopAndWait(){
		keepRunning=false;
		while( alive ){
			try{ Thread.sleep(waitIntervalMs); }catch (Exception t){}
		}
	}
	
	public boolean isAlive(){
		return alive;
	}
	
	public void run(){
		 Task t=null;
		 
		 // Polls without sleeping until a task arrives.
		 while(keepRunning){
				t = dequeue();
				if (t!=null){
					processTask(t);
					t.increment();
					
					// The thread ends after its first task, and later tasks stay queued.
					keepRunning=false;
				}
				
		}
		System.out.println("stop running");
		alive = false;
	}

	/**
	 * Calls the task's listener and updates the task's state. 
	 * @param aTask
	 */
	public void processTask(Task aTask){
		
		//normal callback
		if (aTask!=null  &&  aTask.listener!=null){
			try{  
				aTask.listener.onTask( aTask );
			} catch (Exception e){
				System.out.println("BackgroundRunner: Exception:" + e);
				e.printStackTrace();
				//mark the task as failed
				aTask.priority=Task.PRIORITY_FAILED;
			}
			// State advances even when the listener threw. A null listener leaves the task
			// unchanged.
			aTask.state = Task.FLAG_SECOND;

		}
		
		System.out.println("work and sleep 30 ms");
	}
		

}
