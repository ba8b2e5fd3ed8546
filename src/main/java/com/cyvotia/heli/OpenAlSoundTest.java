/*
 * Manages one shared OpenAL setup through JOAL: the AL handle, the listener settings and the
 * tracked sounds are all static. init must succeed before applyListener or shutdown do anything,
 * because both check the initialized flag. shutdown deletes the native sources and buffers of each
 * entry in sources, closes each entry of activeSounds and exits ALUT. runDemo plays a rotor sound,
 * restarts OpenAL, then starts 35 water-drop sounds 100 ms apart, waiting 25 seconds after each
 * phase.
 */
package com.cyvotia.heli;

import com.cyvotia.control.FlightModel;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.java.games.joal.AL;
import net.java.games.joal.ALFactory;
import net.java.games.joal.util.ALut;

/** Main OpenAl test class.
 */
public class OpenAlSoundTest 
{
	static AL al = null;
	/**
	 * Volatile, so a change made on one thread is seen by others; it guards against repeated init
	 * and shutdown.
	 */
	public static volatile boolean initialized = false;
	static Vector sources = new Vector();	
	static Hashtable activeSounds = new Hashtable();
	
	//default settings
	public static float[] listenerPosition = {0,2.0f,0};
	public static float[] listenerVelocity = {0,0,0};
	/**
	 * OpenAL takes six values here: the facing direction (0,0,-1), then the up vector (0,1,0).
	 */
	public static float[] listenerOrientation = {0,0,-1,0,1,0};
		
	public OpenAlSoundTest()
	{
	}
	
	/**
	 * Returns 0 if already initialized or on success, and -1 if ALUT or the factory throws; al
	 * stays null and the flag false, so a later call tries again.
	 */
	public static int init()
	{		
		if(initialized)
			return 0;
		
		try
		{
			ALut.alutInit();
			al = ALFactory.getAL();			
		} catch (Exception e) 
		{
			e.printStackTrace();
			al = null;
			return -1;
		}
		
		initialized = true;
		return 0;
	}
	
	public static boolean isInitialized()
	{
		return initialized;
	}
		
	/**
	 * Among entries whose loopMode equals flags and that hold a source, picks the one with the
	 * oldest lastPlayed and releases its source. Because tbest starts at the current time, only
	 * entries played strictly before now can win; returns -1 if none does.
	 */
	public int playNextReady()
	{
		SoundResource nextreadysnd = null;
		long tbest = Calendar.getInstance().getTimeInMillis();

		for(SoundResource soundresource : (Vector<SoundResource>)sources)
		{
			if(soundresource.loopMode != soundresource.flags || 
					soundresource.sourceId == soundresource.noSource)
				continue;
			
			if(soundresource.lastPlayed < tbest)
			{	
				nextreadysnd = soundresource;
				tbest = soundresource.lastPlayed;
			}			
		}
		
		//play on best source found
		if(nextreadysnd != null)
		{
			nextreadysnd.removeSource();
			return 0;
		}
		else
			return -1;
	}
	
	public static void applyListener()
	{
		if(!isInitialized())
			return;
		
		al.alListenerfv(AL.AL_POSITION, listenerPosition);
		al.alListenerfv(AL.AL_VELOCITY, listenerVelocity);
		al.alListenerfv(AL.AL_ORIENTATION, listenerOrientation);
	}
	
	public static void shutdown()
	{
		if(initialized == false)
			return;
			
		// Cleared first, so a second shutdown call returns at once.
		initialized = false; 
		SoundResource soundresL = null;

		for(SoundResource soundres : (Vector<SoundResource>)sources)
		{
			if(soundres.sourceId != soundres.noSource)
			{
				al.alDeleteSources(1, soundres.sourceIds);
				soundres.sourceId = soundres.noSource;
			}
			if (soundres.bufferId != soundres.noBuffer)
			{
				al.alDeleteBuffers(1, soundres.bufferIds);
				soundres.bufferId = soundres.noBuffer;
			}
		}

		Enumeration resources = activeSounds.elements();
		while(resources.hasMoreElements()) 
		{
			SoundResource resource = (SoundResource)resources.nextElement();
			resource.close();
		}
		activeSounds.clear();
		// Sources and buffers are deleted above, before ALUT exits and its context goes away.
		exitAl();
		
		al = null;
	}
	
	static void exitAl()
	{
		ALut.alutExit();
	}

	public void runDemo()
	{		
		if(init() < 0)
			System.err.println("Could not initialize");
		
		applyListener();
		
		//rotor background sound test
		FlightModel dummyflightmodel = new FlightModel();
		SoundPlayer soundplayer = new SoundPlayer(); 
		RotorSoundPlayer rotorsoundplayer = new RotorSoundPlayer(dummyflightmodel, 0f);
		rotorsoundplayer.variant = "Edge 540 25 Percent";		
		soundplayer.start(this, rotorsoundplayer);	
		
		System.out.println("sleep now and play....");
		try {Thread.sleep(25000);} catch (Exception e) {}

		System.out.println("exit=============");
		shutdown();
		init();
		applyListener();

		//water drops test
		int tryfill = 35;
		SoundResource[] waterdrops = new SoundResource[tryfill];
		
		for(int i=0; i<tryfill; ++i)
		{
			int waterdropsmode = AL.AL_FALSE;
			
			try {Thread.sleep(100);} catch (Exception e) {}
			// The first three drops get AL_TRUE as their mode, the rest AL_FALSE.
			if(i < 3) waterdropsmode = AL.AL_TRUE;
			

			waterdrops[i] = new SoundResource(this, "wavdata/waterdrop.wav", waterdropsmode); 
			waterdrops[i].loadSound();
			waterdrops[i].forceAddSource();
			waterdrops[i].applyParams();
			waterdrops[i].play();
		}		

		System.out.println("sleep now and play....");
		try {Thread.sleep(25000);} catch (Exception e) {}
		
		System.out.println("exit=============");
		exitAl();		
	}

	public static void main(String[] args)
	{
		OpenAlSoundTest test = new OpenAlSoundTest();
		test.runDemo();
	}
}
