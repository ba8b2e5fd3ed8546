/*
 * Two controller outputs for rate and stability share the phase accumulators phaseA and phaseH.
 * The rate-damping output comes from the gap between them, and the stabilizer output from the
 * change in measured rate between calls. resetPhase zeroes both accumulators.
 */
package com.cyvotia.heli;

public class Governor2
	{
	/* 
	 * template for rate/stability governors
	 */
	float phaseA = 0 , phaseH = 0;
	float pi = (float) Math.PI;
	float gain = 2;
	float angularRate = 2*(2 * pi );
	
	float sign = 0; // used to remember direction
	
	float output = 0;
	
	float dummy = 0;
	
	float lastInput = -999;
	
	public Governor2(){}
	
	
	public void resetPhase()
		{
		phaseA = 0;
		phaseH = 0;
		}
	public void setGain(float aGain)
		{
		gain = aGain;
		}
	public float getGain()
	{
	    return gain;
	}
	
	void setAngularRate(float rate) {
		angularRate = rate;
	}
	float getAngularRate(){
		return angularRate;
	}
	
	public float computeRateDamping( float rl , float velF , float dt  )
		{
		float error = 0; // error2
		
		// update velocities
		phaseA += velF;
		// phaseH sums the commanded rate times dt, while phaseA sums raw velF on each call. The
		// gap in turns, times gain*0.1, is capped at 1 and then signed; for example, a gap of π
		// with gain 2 gives 0.1.
		phaseH += rl * angularRate * dt;
		
		if(phaseA<phaseH) // behind
			{
			error = ( phaseH-phaseA );
			sign = 1;
			}
		else
			{
			error = ( phaseA-phaseH );
			sign = -1;
			}
		
		error = error / (2*pi);
		
		output = error;
		output = output * gain  * 0.1f;
		
		if(output>1) output = 1;
		
		output *= sign;
		return output;
		}
	
	public  float computeStabilizer( float stickF , float velF , float dt  )
	{
		float diff = 0;
		
		// -999 marks that there is no previous sample, so the first call uses diff 0 and returns
		// targetRl*gain*0.04 clamped to ±1.
		if(lastInput == -999)
			 lastInput = velF;
		else
			diff = lastInput - velF;
		
		lastInput = velF;
		
		float error = 0; // error2
		
		float targetRl = stickF * 1;
		
		phaseA += velF;
		phaseH += targetRl * angularRate * dt;
		
		error = targetRl - diff/dt/50; // 50 deg/sec
		
		output = error;
		output = output * gain  * 0.04f;
		
		if(output>1) output = 1;
		if(output<-1) output = -1;
			
		return output;
	}

	
	}
