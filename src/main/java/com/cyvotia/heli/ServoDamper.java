/*
 * Moves an output in [-1, 1] toward a demand at a limited rate. update splits the time step into 5
 * ms pieces and computes a drive from the remaining error. It blends that drive into velocity by
 * responsiveness and caps velocity at maxRate = 2/timeConstant; mode 6 passes the demand straight
 * through. setMode resets threshold, so setThreshold has to follow it, as the four-argument
 * constructor and copyFrom do.
 */
package com.cyvotia.heli;

public class ServoDamper {
	public final static int MODE_1 = 1;
	public final static int MODE_2 = 2;
	public final static int MODE_3 = 3;
	public final static int MODE_4 = 4;
	public final static int MODE_5 = 5;
	public final static int MODE_6 = 6;
	float timeConstant = 0.2f;
	float maxRate = 2 / timeConstant;
	float threshold = 0.2f;
	float deadband = 0.0f;
	int mode = 0; 
	float responsiveness = 0.2f;
	
	float velocity = 0;
	float output = 0;
	
	float drive = 0;
	float error = 0;
	float lastInput = 0;

	public static void main(String[] args) {
		
		ServoDamper sd = new ServoDamper();
		
		// Demo: starts at -1, drives toward 0 in 10 ms steps and prints the previous value each
		// time.
		sd.setOutput(-1);
		
		float last = -1;
		sd.setMode(MODE_1);
		sd.setTimeConstant(0.1f);
		sd.setDeadband(0.2f);
		for (int i = 0; i < 100; i++) {
			System.out.println("" + last);
			last = sd.update(0, 0.01f);
		}
	}
	
	
	/**
	 * Mode 3 gives responsiveness 0.4 and threshold 0.2; timeConstant 0.17 makes maxRate about
	 * 11.8.
	 */
	public ServoDamper() {
		setMode(MODE_3);
		setDeadband(0.01f);
		setTimeConstant(0.17f);
	}

	public ServoDamper(int mode, float timeConstant, float deadband, float threshold) {
		setMode(mode);
		setDeadband(deadband);
		setTimeConstant(timeConstant);
		setThreshold(threshold);
	}
	
	public void copyFrom(ServoDamper src) {
		setMode((int)src.getMode());
		setTimeConstant(src.getTimeConstant());
		setDeadband(src.getDeadband());
		setThreshold(src.getThreshold());
	}
			
	
	public void setTimeConstant(float value) {
		timeConstant = value;
		// A zero value gives an infinite maxRate under float division.
		maxRate = 2 / timeConstant;
	}
	
	public float getTimeConstant() {
		return timeConstant;
	}

	public void setThreshold(float value) { 
		threshold = value;
	}

	public float getThreshold() { 
		return threshold;
	}
	
	public void setDeadband(float value) {
		deadband = value;
	}

	public float getDeadband() {
		return deadband;
	}

	
	public float getMode() { 
		return mode;
	}
	
	public void setMode(int value) {
		
		// Modes outside 1 to 5, including 0 and 6, keep these values.
		responsiveness = 0.2f;
		threshold = 0.2f;
		
		mode = value;
		if (mode == MODE_1) {
			responsiveness = 0.2f;
			threshold = 0.4f;
		} else if (mode == MODE_2) {
			responsiveness = 0.2f;
		} else if (mode == MODE_3) {
			responsiveness = 0.4f;
		} else if (mode == MODE_4) {
			responsiveness = 0.6f;
		} else if (mode == MODE_5) {
			responsiveness = 0.8f;
		}
	}


	public float update(float demand, float dt) {

		if (mode == MODE_6) {
			output = demand;
			if (output > 1) {
				output = 1;
			}
			
			if (output < -1) {
				output = -1;
			}
			
			return output;
		}

		if (dt == 0) {
			return output;
		}

		// integrate in steps of at most 5 ms
		while (dt > 0.005f) {
			// Each recursive call handles one full 5 ms piece. For example, dt 0.012 gives two
			// pieces and a remainder of about 0.002, which the code below handles.
			update(demand, 0.005f);
			dt -= 0.005f;
		}
		
		if (dt == 0) {
			dt = 0.0001f;
		}
		
		error = Math.abs(demand - output);

		if (error > threshold) {
			drive = 1;

		} else {
			// For example, error 0.1 with threshold 0.2 gives drive 0.5; errors above threshold
			// drive at the full rate.
			drive = error / threshold;
		}

		if (error < deadband / 2) {
			// Inside half the deadband a tiny drive remains instead of zero, so velocity decays to
			// nearly zero rather than reversing sharply.
			drive = 0.001f;
		}

		// The sign follows the error; when demand equals output the drive is negative.
		if (!(demand > output)) {
			drive = -drive;
		}

		velocity *= (1 - responsiveness);
		// For example, from rest with responsiveness 0.4, maxRate 10 and drive 1, velocity becomes
		// 4 and output moves 0.02 in a 5 ms step.
		velocity += responsiveness * (maxRate * drive);

		if (velocity > maxRate) {
			velocity = maxRate;
		} 
		
		if (velocity < -maxRate) {
			velocity = -maxRate;
		} 

		output += velocity * dt;

		if (output > 1) {
			output = 1;
		}
		
		if (output < -1) {
			output = -1;
		}

		return output;
	}	
	
	public void setOutput(float demand) {
		// Jumps the output and drops velocity, so the next update starts from rest.
		velocity = 0;
		output = demand;
	}	

	public void reset() {
		velocity = 0;
		output = 0;
	}

	// the names its callers give update, the mode and the time constant (GamePadControl,
	// ServoSelectionDialog)
	public float filter(float demand, float dt) { return update(demand, dt); }
	public float getKind() { return getMode(); }
	public void setKind(int value) { setMode(value); }
	public float getSpeed() { return getTimeConstant(); }
	public void setSpeed(float value) { setTimeConstant(value); }
}
