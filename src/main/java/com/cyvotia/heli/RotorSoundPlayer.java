/*
 * Turns aircraft flight values into pitch and gain settings for a set of positioned sound
 * channels. The caller writes public fields such as position, velocity, pitch, forwardSpeed and
 * crashTrigger, then calls reset. reset dispatches on the mode fixed at construction: mode 0
 * drives four looping helicopter channels plus a crash clip, mode 1 drives one looping engine
 * channel plus a crash clip, and any other mode does nothing. The Assembly methods expose the
 * channel count, channel array, loop flags and clip paths, and the channel entries must be filled
 * in before reset is called.
 */
package com.cyvotia.heli;

import com.cyvotia.control.FlightModel;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Plays sounds according to the location and state of an aircraft model.
 */

public class RotorSoundPlayer implements Assembly {
	
	public int channelCount = 6;
	
	/**
	 * Sized from the field initializer, then replaced in the constructor for modes 0 and 1.
	 */
	public SoundResource[] channels = new SoundResource[channelCount];
	public String[] clipPaths = new String[channelCount];
	public int[] loopFlags = new int[channelCount];

	private boolean paused = false;
	
	public Point3f position = new Point3f();
	public Vector3f velocity = new Vector3f();
	/**
	 * updatePlane and updateHeli set it back to 0 as they start the crash clip, so each trigger
	 * plays the clip once.
	 */
	public volatile float crashTrigger = 0;  //1 on crash
	/**
	 * A value of 1 mutes the looping channels; 2 makes updateHeli drive only the heli channel when
	 * engineOn is not 1.
	 */
	public float mode = 0;
	public float speed = 0;
	public float lowRotorFlag = 0;
	public float pitch = 0;
	public float forwardSpeed;
	/**
	 * forwardSpeed above threshold, or above 1.2 times it, enables the flap and blade effects in
	 * updateHeli; scale multiplies the 0.002 angular-rate limit in the same tests.
	 */
	public float threshold = 6.0f;
	public float scale = 1.0f;
	public float engineOn = 0f;
	public float gain = 1.0f;
	public float volume = 0;
	public float throttle = 0;
	public float blendPhase = 0;
	public float climbRate = 0;
	public float brake = 0;
	public float fade = 0;
	public float yawRate = 0;
	public float rollRate = 0;
	public Vector3f angularVelocity = new Vector3f();
	
	private float initialMode = 0.0f;
	
	FlightModel aircraft = null;
	
	//base directory of the sound files
	public String basePath = "models/";   
	public String variant = "";
	
	/**
	 * Channel indices for mode 0; each value matches the position of its clip in defaultClips.
	 */
	public final int STATE_BLADE = 0;
	public final int STATE_HELI = 1;
	public final int STATE_IDLE = 2;
	public final int STATE_FLAP = 3;
	public final int STATE_CRASH1 = 4;
	public final int STATE_CRASH2 = 5;
	
	/**
	 * Channel indices for mode 1.
	 */
	public final int CHANNEL_MAIN = 0;
	public final int CHANNEL_AUX = 1;
	
	public float spinRate = 0;
	public float tiltAngle = 0;
	public float pitchOffset = 0;
	public float gearHeight = 0;
	
    //default sound clips
    public String[] defaultClips = {
            "/wavdata/blade.wav",  //0
            "/wavdata/heli.wav",   //1
            "/wavdata/idle.wav",   //2
            "/wavdata/flap.wav",   //3
            "/wavdata/crash1.wav", //4
            "/wavdata/crash2.wav"  //5
    };
	
	/**
	 * Mode 0 sets 5 channels, so partNames builds paths for the first five clips only, from blade
	 * through crash1. Mode 1 sets 2 channels, engine and crash, and any other mode sets 0.
	 */
	public RotorSoundPlayer(FlightModel aircraft, float initialMode) {
	    this.aircraft = aircraft;
	    this.initialMode = initialMode;
	    gearHeight = aircraft.nextSequence();
	    
	    if (this.initialMode == 0) {
	        channelCount = 5;
	        channels = new SoundResource[channelCount];
	        clipPaths = new String[channelCount];
	        defaultClips = new String[] {
	                "/wavdata/blade.wav",  //0
	                "/wavdata/heli.wav",   //1
	                "/wavdata/idle.wav",   //2
	                "/wavdata/flap.wav",   //3
	                "/wavdata/crash1.wav", //4
	                "/wavdata/crash2.wav"  //5
	        };
	        loopFlags = new int[] {
	                1, 1, 1, 1, 0, 0
	        };
	    } else if (this.initialMode == 1) {
            channelCount = 2;
            channels = new SoundResource[channelCount];
            clipPaths = new String[channelCount];
            defaultClips = new String[] {
                    "/wavdata/plane.wav",  //0
                    "/wavdata/crash1.wav", //1
            };
            loopFlags = new int[] { 1, 0 };
	    } else {
	        channelCount = 0;
	    }
	}
	
	public void setGearHeight(float f) { this.gearHeight = f; }
		
	public int partCount() { return channelCount; }
	
	public SoundResource[] parts() {
		return channels;
	}
	
	public int[] partIndices() {
		return loopFlags;
	}
	
	/** Builds the full paths of the sound clips. */
	public String[] partNames() {
		// Each path is basePath, then variant, then the clip; e.g. "models/" with variant "x" and
		// clip "/wavdata/idle.wav" gives "models/x/wavdata/idle.wav". The loop is bounded by
		// channelCount, not by defaultClips.length.
		for (int i=0; i<channelCount; i++) {
			clipPaths[i] = basePath + variant + defaultClips[i];
		}
		return clipPaths;
	}
	
	/**
	 * update, finish and isReady share one flag: after update isReady returns true, and after
	 * finish it returns false.
	 */
	public void update() {
		paused = true;
	}
	
	public void finish() {
		paused = false;
	}
	
	public boolean isReady() {
		return paused;
	}
	
	/** Updates the sounds for the current aircraft type. */
	public void reset() {
	    if (initialMode == 0)
	        updateHeli();
	    else if (initialMode == 1)
	        updatePlane();
	}
	
	/**
	 * Worked example: climbRate 0 gives blendFactor 0.5, blendLow 0.3 and pitchBoost 0.75, so the
	 * engine plays at pitch 1.25 and gain 0.5. climbRate 1 gives blendFactor 1, so pitch 2.0 and
	 * gain 1.0.
	 */
	public void updatePlane() {
	    SoundResource ch1 = channels[CHANNEL_MAIN];
	    ch1.setPositionAndVelocity(position, velocity);
	    ch1.setPitchAndGain(1.0f, 0.0f);
	    float cutoff = 0.0f;
	    float flyingScale = 3.0f;
	    float pitchCutoff = 6.0f;
	    
	    float blendFactor = (climbRate+1)/2;
	    // When gearHeight is exactly 6.0, the absolute pitch replaces the climb rate as the blend
	    // source before clamping to 0..1.
	    if (gearHeight == 6.0f)
	        blendFactor = Math.abs(pitch);
	    if (blendFactor < 0)
	        blendFactor = 0;
	    if (blendFactor > 1)
	        blendFactor = 1;
	    
	    float volumeFactor = 0.2f;
        float blendLow = blendFactor-volumeFactor;
        if (blendLow < 0)
        	blendLow = 0;
	    
	    float pitchBoost = blendFactor*1.5f;
	    float lastPitchBoost = pitchBoost;
	    channels[CHANNEL_MAIN].setPitchAndGain(0.5f+pitchBoost, volumeFactor+blendLow);
	    
	    // With lowRotorFlag 1, the engine is silenced when the boost is below 0.05, meaning
	    // blendFactor under about 0.033; e.g. climbRate -1 gives blendFactor 0.
	    if (lowRotorFlag == 1.0f) {
	        if (pitchBoost < 0.05f) {
	        	channels[CHANNEL_MAIN].setPitchAndGain(0.5f+pitchBoost, 0.0f);
	        }
	    }
	    
	    // mode 1 mutes the sound
	    if (mode == 1.0f)
	    	channels[CHANNEL_MAIN].setPitchAndGain(1.0f, 0.0f);
	    
	    channels[CHANNEL_MAIN].play();
	    
	    if (crashTrigger == 1.0f) {
	    	//play the crash sound once when triggered
		    crashTrigger = 0;
		    SoundResource ch2 = channels[CHANNEL_AUX];
		    // The crash clip is given a zero velocity, unlike the engine channel.
		    ch2.setPositionAndVelocity(position, new Vector3f());
		    ch2.setPitchAndGain(1.0f, 1.0f);
		    ch2.play();
	    }
	}
	
	
	/**
	 * Starts by zeroing the gain of the four looping channels, so any channel that a branch below
	 * leaves untouched stays silent for this update.
	 */
	public void updateHeli() {
	    channels[STATE_HELI].setPositionAndVelocity(position, velocity);
	    channels[STATE_BLADE].setPositionAndVelocity(position, velocity);
	    channels[STATE_FLAP].setPositionAndVelocity(position, velocity);
	    channels[STATE_IDLE].setPositionAndVelocity(position, velocity);
	    channels[STATE_HELI].setPitchAndGain(1.0f, 0.0f);
	    channels[STATE_BLADE].setPitchAndGain(1.0f, 0.0f);
	    channels[STATE_FLAP].setPitchAndGain(1.0f, 0.0f);
	    channels[STATE_IDLE].setPitchAndGain(1.0f, 0.0f);

	    float cutoff = 0.0f;
	    float flyingScale = 3.0f;
	    
	    //climb compensation
	    float climbAngle = Math.abs(forwardSpeed)*0.016f;  //1.6% per fps
        if (climbAngle >  0.15f) climbAngle =  0.15f;
        if (climbAngle < -0.15f) climbAngle = -0.15f;
	    
	    float mainBlend = Math.abs(pitch) - climbAngle;
	    float tailBlend = 0;
	    float motionFactor = 0;
	    float turnSpeed = speed;
	    
	    // A speed of 0 becomes 1, and anything below 0.00001, including negatives, becomes
	    // 0.00001, so the division below never divides by zero.
	    if (turnSpeed == 0) turnSpeed = 1.0f;
	    if (turnSpeed < 0.00001f)
	        turnSpeed = 0.00001f;
	    // Example: angularVelocity.y 4 and speed 2 give factor 0.03, so pitch 1.0 with
	    // forwardSpeed 5 yields mainBlend 1.0 - 0.08 - 0.03 = 0.89.
	    float factor = angularVelocity.y/turnSpeed;
	    factor *= 0.015f;
	    if (factor > 0.1f) factor = 0.1f;
	    if (factor < -0.1f) factor = -0.1f;
	    
	    mainBlend -= factor;
	    if (mainBlend < 0.01f) mainBlend = 0.01f;
	    
	    // With engineOn 1, only blade and idle can sound: blade at pitch 0.9 times mainBlend and
	    // gain 0.6 once mainBlend reaches 0.3, and idle at gain 0.5.
	    if (engineOn == 1.0f) {
	        if (mainBlend < 0.3f) {
	            channels[STATE_BLADE].setPitchAndGain(1.0f, 0.0f);
	        } else {
	            channels[STATE_BLADE].setPitchAndGain(mainBlend*0.9f, 0.6f);
	        }                       
	        channels[STATE_HELI].setPitchAndGain(1.0f, 0.0f);
	        channels[STATE_IDLE].setPitchAndGain(1.0f, 0.5f);
	    } else {
	        // Below 0.1 only idle sounds, its pitch rising from 0.96 at the 0.01 floor of
	        // mainBlend.
	        if (mainBlend < 0.1f) {
	            channels[STATE_HELI].setPitchAndGain(1.0f, 0.0f);
	            channels[STATE_BLADE].setPitchAndGain(1.0f, 0.0f);
	            channels[STATE_FLAP].setPitchAndGain(1.0f, 0.0f);
	            channels[STATE_IDLE].setPitchAndGain(0.95f+mainBlend, 0.5f);
	        } else {        
	            tailBlend = 0.9f*mainBlend+climbAngle;
	            if (tailBlend > 1.0f)
	                tailBlend = 1.0f;
	            if (tailBlend < 0.1f) {
	                tailBlend = 0.2f;         
	            }    
	            
	            channels[STATE_HELI].setPitchAndGain(mainBlend, 1.0f);
	            channels[STATE_BLADE].setPitchAndGain(mainBlend, 0.4f);
	            channels[STATE_IDLE].setPitchAndGain(1.0f, 0.0f);
	            channels[STATE_FLAP].setPitchAndGain(1.0f, 0.0f);
	            
	            // Flap gain grows with the speed beyond threshold: with threshold 6, forwardSpeed
	            // 9 gives (9-6)/6 = 0.5, and 12 or more gives 1. It also needs a rate on
	            // angularVelocity x or z above 0.002 times scale.
	            if (mainBlend > 0.3f && Math.abs(forwardSpeed) > (threshold)) {
	                if ((Math.abs(angularVelocity.x) > 0.002*scale) || (Math.abs(angularVelocity.z) > 0.002*scale)) {
	                    float delta = Math.abs(forwardSpeed)-threshold;
	                    float flapVol = delta/threshold;
	                    if (flapVol > 1)
	                        flapVol = 1.0f;
	                    
	                    channels[STATE_FLAP].setPitchAndGain(1.0f, flapVol);
	                }
	            }
	            // Here the excess is divided by 1, not by threshold. With threshold 6, any speed
	            // above 7.2 gives an excess above 1, so the blade plays at pitch 1.0 and gain 0.4,
	            // replacing its mainBlend pitch.
	            if (mainBlend > 0.1f && Math.abs(forwardSpeed) > (threshold*1.2f)) {
	                if ((Math.abs(angularVelocity.x) > 0.002*scale) || (Math.abs(angularVelocity.z) > 0.002*scale)) {
	                    float delta = Math.abs(forwardSpeed)-threshold;
	                    float flapVol = delta/1.0f;
	                    if (flapVol > 1)
	                        flapVol = 1.0f;
	                    
	                    float absout = 0.4f*flapVol;
	                    channels[STATE_BLADE].setPitchAndGain(1.0f, absout);
	                }
	            }
	        }
	        // Applies only when engineOn is not 1 and overrides the branches above: heli pitch
	        // follows the absolute pitch clamped to 0.001..2 at full gain, and the other loops are
	        // silent.
	        if (mode == 2.0f) {
	            mainBlend = Math.abs(pitch);
	            if (mainBlend < 0.001f) mainBlend = 0.001f;
	            if (mainBlend > 2.0f) mainBlend = 2.0f;
	            channels[STATE_HELI].setPitchAndGain(mainBlend, 1.0f);
	            channels[STATE_BLADE].setPitchAndGain(1.0f, 0.0f);      
	            channels[STATE_FLAP].setPitchAndGain(1.0f, 0.0f);
	            channels[STATE_IDLE].setPitchAndGain(1.0f, 0.0f);
	        }
	    }
	    //mute
	    if (mode == 1.0f) {
	        channels[STATE_HELI].setPitchAndGain(1.0f, 0.0f);
	        channels[STATE_BLADE].setPitchAndGain(1.0f, 0.0f);      
	        channels[STATE_FLAP].setPitchAndGain(1.0f, 0.0f);
	        channels[STATE_IDLE].setPitchAndGain(1.0f, 0.0f);
	    }
	   
	    // All four loops are played on each update, including those set to gain 0.
	    channels[STATE_BLADE].play();
	    channels[STATE_HELI].play();  
	    channels[STATE_IDLE].play();
	    channels[STATE_FLAP].play();
		
	    if (crashTrigger == 1.0f) {
	        //play the crash sound once when triggered
		    crashTrigger = 0;
		    // Mode 0 plays only the STATE_CRASH1 channel here.
		    SoundResource channel = channels[STATE_CRASH1];
		    channel.setPositionAndVelocity(position, new Vector3f());
		    channel.setPitchAndGain(1.0f, 1.0f);
		    channel.play();
	    }
	}
	
		
}
