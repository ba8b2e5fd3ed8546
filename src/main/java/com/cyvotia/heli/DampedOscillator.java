package com.cyvotia.heli;

public class DampedOscillator
	{
	float mass = 1;
	float stiffness  = 1;
	/**
	 * Computed once from the defaults (1). Changing mass or stiffness later does not update it.
	 */
	float naturalFreq  = (float) Math.sqrt( stiffness / mass );
	float dampingRatio = 0.3f;
	
	
	// initial values
	float initialPosition = 0; // initial fixed position
	float position = 0;
	
	float time  = 0; // simulation time
	
	float velocity = 0; // simulation state
	
	float acceleration = 0; // on-the-fly holding variable
	
	float initialVelocity = 0;
	
	/**
	 * 
	 * @param x - initial position
	 * @param v - initial velocity
	 */
	public DampedOscillator( float x , float v )
	{
		initialPosition = x;
		initialVelocity = v;
	}
	
	/**
	 * run simulation
	 */
	public void simulate()
		{
		time = 0;
		velocity = initialVelocity;
		acceleration = 0;
		
		// Output depends on the initial position and velocity, dampingRatio and naturalFreq. It prints 100 samples from t = 0.1
		// to t = 10. Example: x = 1, v = -0.3 at t = 10 gives e^-3*cos(10) ≈ -0.042.
		for(int i=0;i<100;i++)
			{
			// exponentially damped cosine
			time += 0.1f;
			position = (float) Math.exp( -dampingRatio*time ) * ( initialPosition * (float) Math.cos( naturalFreq * time )
					+ ( initialVelocity + dampingRatio * initialPosition ) / naturalFreq * (float) Math.sin( naturalFreq * time ) );
			
			System.out.println( position );
			}
	
		}
	}
