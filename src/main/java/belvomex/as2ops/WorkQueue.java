/*
 * Runs queued tasks on a fixed set of worker threads that the constructor starts. execute appends
 * to a shared LinkedList while holding its monitor. Each worker takes tasks in FIFO order, runs
 * the ones that are Runnable, skips other objects and swallows RuntimeExceptions. finish queues
 * one STOP_TOKEN per worker, and isDone polls the threads. A worker that took a token exits only
 * once the list is non-empty again, so isDone adds tokens while the list is empty.
 */
package belvomex.as2ops;

import java.util.LinkedList;

public class WorkQueue 
{ 
	private int threadCount; 
	
	public static final Object STOP_TOKEN = new Object(); 
	private LinkedList tasks; 
	
	private WorkerThread[] workers; 

	/**
	 * The workers start at once. With nThreads of zero there are no workers, so tasks never run
	 * and isDone is immediately true.
	 */
	public WorkQueue(int nThreads) 
	{ 
	    threadCount = nThreads; 
	    tasks = new LinkedList(); 
	    workers = new WorkerThread[nThreads]; 
	    
	    for (int i = 0; i < nThreads; i ++) 
	    { 
	    	workers[i] = new WorkerThread (); 
	    	workers[i].start(); 
	    } 
	}

	/**
	* Queues a task for the worker threads
	* 
	* 
	* 
	*/
	public void execute(Object r) 
	{ 
	    synchronized (tasks) 
	    { 
	    	tasks.addLast(r); 
	    	ThreadUtil.notifyAllWaiters(tasks); 
	    } 
	}

	/**
	* Queues one stop token per worker thread
	* 
	* 
	* 
	*/
	public void finish() 
	{ 
	    for (int i = 0; i < workers.length; i ++) 
	    { 
	    	execute(STOP_TOKEN); 
	    } 
	}

	public boolean isDone() 
	{ 
	    for (int i = 0; i < workers.length; i ++) 
	    {
	    	if(workers[i].isAlive()) 
	    	{
	    		// A worker holding a stop token still waits for a non-empty list before it exits,
	    		// so a token is added whenever the list is empty. Any live worker makes the result
	    		// false.
	    		if(tasks.size() == 0)
	    			execute(STOP_TOKEN);

	    		return false;
	    	}
	    } 

	    return true;
	}
	
	private class WorkerThread extends Thread 
	{ 
		@Override
		public void run() 
		{ 
		    Object task = null; 
		    
		    while(true) 
		    { 
		    	synchronized(tasks) 
		    	{ 
		    		// The wait is bounded at 100 ms, and the loop re-checks the size after each
		    		// wait.
		    		while (tasks.size() == 0) 
		    		{ 
		    			try 
		    			{ 
		    				ThreadUtil.waitForMillis(tasks, 100); 
		    			} 
		    			catch (Exception ex) 
		    			{} 
		    		} 

		    		// a stop token taken in the previous round ends this worker
		    		if(task == STOP_TOKEN) 
		    			return; 
		    		else 
		    			task = tasks.removeFirst(); 
		    	} 
		      
		    	try    
		    	{ 
		    		// The task runs outside the tasks monitor, so other workers can take tasks in
		    		// the meantime.
		    		if (task instanceof Runnable) 
		    			((Runnable) task).run(); 
		    	}
		    	catch (RuntimeException ex)
		    	{

		    	}
		    } 
		} 
	} 
}
