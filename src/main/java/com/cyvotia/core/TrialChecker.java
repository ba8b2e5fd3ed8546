/*
 * Enforces a trial time budget kept in a LicenceManager store. checkVersion skips the limit for 2-
 * and 3-channel setups or a licensed store, and otherwise sets status to 1 and loads the remaining
 * seconds. tickClock or tickClockBy then count them down, and once more than 60 seconds have built
 * up they start one low-priority thread (run) that writes the remaining time back and clears the
 * counters. updateState reports the trial end to the flight model, and consumeCredit spends a
 * separate stored count.
 */
package com.cyvotia.core;

import com.cyvotia.control.FlightModel;
import com.cyvotia.ui.ClearView;

/** Trial restriction. Holds limitation settings, and counts down simulation time in the background.
 */
public class TrialChecker implements Runnable
{
	FlightModel model;
	ClearView view;
	
	public LicenceManager settings=new LicenceManager();
	
	public float status=-1.f;
	public float previousRemaining=0.f;
	public float remaining=0;
	public float expired=1;
	public float active=0.f;
	
	float elapsed=0.f;
	float lastTime=0.f;
	
	public String versionNumber="4.98";
	
	int minVersion=498;
	
	String timeoutValue="900";
	String trialSeconds="600";
	
	public String timeKey="v001";
	String countKey="v002";
	
	public String defaultSeconds="600"; 
	
	String secondDefault="2";
	String firstDefault="2";
	String versionKey="Version";
	
	/**
	 * Written by the background thread and read by the ticking methods; threadStarted lets only
	 * one save thread run at a time.
	 */
	volatile boolean checked=false;
	volatile float threadStarted=0.0f;
	
	public TrialChecker(ClearView view)
	{
		this.view=view;
		this.model=view.context;
	}
	
	public void checkVersion()
	{
		if(model.channelCount==2)
		{
			status=0;
			return;
		}
		
		if(model.channelCount==3)
		{
			status=0;
			return;
		}
		
		settings.open();

		
		String versionString="";

		if(settings.exists()==false)
		{
			settings.create();
		}
		else
		{
			if(settings.read(versionKey)==null)
				settings.write(versionKey,""+minVersion);			
			
			versionString=settings.read(versionKey);
						
			if(versionString==null)
				return;
			
			// A stored version below minVersion (for example 497 against 498) is raised and the
			// stored time is reset to trialSeconds.
			if(Integer.parseInt(versionString)<minVersion)
			{
				settings.write(versionKey,""+minVersion);
				settings.write(timeKey,trialSeconds);
			}
		}


		
		// licence valid
		if(settings.isLicensed())
		{
			status=0;
		}
		else 
		{
	
			
			settings.initialize(timeKey,timeoutValue,countKey,secondDefault);
			
			status=1;
			previousRemaining=remaining;
			String timeString=settings.read(timeKey);
			
			if(timeString==null)
				return;
			
			remaining=Integer.parseInt(timeString);
			
			previousRemaining=remaining;
		}
			
		
	}
	
	
	/**
	 * Returns 0 while time remains or no limit applies, 1 on the first call after time runs out
	 * (after showing the message and lowering performance), and 2 on every later call.
	 */
	public int updateState(float dt)
	{
		if(model.config.status==1)
		{
			if(model.model==null || model.model.isConnected()==false)
	    	{
				// Time is only charged while disconnected with elevator input above 0.05 and
				// throttle input exactly 0.
				if(model.eleInput>0.05f && model.thrInput==0.0f)
	    			model.config.tickClockBy(dt);
	    	}
			
			if(model.config.remaining<=0.0f)
			{
				if(model.config.active==0)
				{
					model.showMessage(model.trialEndedMessage);
					
					model.dataTask.perf=model.dataTask.basePerf;					

					if(model.lastSignal==0.0f)
						model.lastSignal=1.0f;

					model.config.active=1.0f;
				}
				else 
				{
					return 2;
				}
		  		return 1;
			}
		}
		
		return 0;
	}

	// the names its callers give updateState
	public int trialRemaining(float dt) { return updateState(dt); }
	public int checkLimit(float dt) { return updateState(dt); }
	public int compare(float dt) { return updateState(dt); }
	
	
	public void run()
	{
		try
		{
			Thread.sleep(1000);
		}
		catch(Exception ex)
		{}
		
		// Whole seconds are stored: 123.7 remaining is written as 123; at 60 or less firstDefault
		// is written instead.
		if(remaining>60.0f)
			checked=settings.write(timeKey,""+(int)remaining);
		else
			checked=settings.write(timeKey,firstDefault);
		
		if(checked==false)
			expired=0.f;
		
		
		// Clearing these lets the next minute of ticking start another save thread.
		elapsed=0.f;
		threadStarted=0.0f;
	}
	
	
	public void tickClock()
	{
		if(status==1)
		{
			if(remaining<=0.0f)
			{
				// Remaining reaches exactly 0 through the clamp below; writing 0 and moving to -1
				// makes this happen once.
				if(remaining==0.f)
				{
					settings.write(timeKey,"0");
					
					expired=0.f;
					remaining=-1;
				}
				
				return;
			}
			
			float dt=0.f;
			
			// The first call only records the time, so dt is 0; simTime going from 10.5 to 11.0
			// then gives 0.5.
			if(lastTime==0.0f)
				lastTime=model.simTime;
			
			dt=model.simTime-lastTime;
			lastTime=model.simTime;
			
			// new data is present
			if(model.simTime>0)
			{
				elapsed+=dt;
				remaining-=dt;
				
				if(elapsed>60.0f)
				{
					if(remaining<0)
						remaining=0;
					
					if(threadStarted==1.f)
						return;
					
					Thread backThread=new Thread(this);
					threadStarted=1.0f;
					
					backThread.setPriority(Thread.MIN_PRIORITY);
					backThread.start();
				}
			}
		}	
	}
		
	/**
	 * Same countdown as tickClock with dt given by the caller, except that expiry does not write 0
	 * to the store.
	 */
	public void tickClockBy(float dt)
	{
		if(status==1)
		{
			if(remaining<=0.0f)
			{
				if(remaining==0.f)
				{
					expired=0.f;
					remaining=-1;
				}
				
				return;
			}
			
			
			if(lastTime==0.0f)
				lastTime=model.simTime;
			

			elapsed+=dt;
			remaining-=dt;
			
			if(elapsed>60.0f)
			{
				if(remaining<0)
					remaining=0;
				
				if(threadStarted==1.f)
					return;
				
				Thread backThread=new Thread(this);
				threadStarted=1.0f;
				
				backThread.setPriority(Thread.MIN_PRIORITY);
				backThread.start();
			}
		}	
	}	
	
	/**
	 * The decrement is stored even when it goes below zero: a stored 0 becomes -1 and returns
	 * false, while 2 becomes 1 and returns true.
	 */
	public boolean consumeCredit()
	{
		try
		{
			
			String countString=settings.read(countKey);
			
			if(countString==null)
				return false;			
			
			int count=Integer.parseInt(countString);
			
			count--;
			
			settings.write(countKey,""+count);
			
			if(count<0)
				return false;
		}
		catch(Exception ex)
		{
			return false;
		}
		
		return true;
	}
}
