/*
 * Keeps an integrated position and a lagging velocity, and turns stick input into a command
 * clamped to [-1, 1]. update, updateScaled and updateLagged each add left_right into position and
 * hold velocity within maxOffset of it. They therefore share state, which reset clears.
 * updateDirect and updateRatio work from their arguments alone and only store the result in
 * output, which getOutput returns.
 */
package com.cyvotia.heli;

public class Axis {

	float lastValue=0;
	String name = "";
	private float output=0;
	private float position=0;
	private float velocity=0;
	
	public Axis(String name) {
		this.name = name;
	}


	public void reset() {
		position = 0;
		velocity = 0;
		output = 0;
	}
	
	public float update(float dt, 
			float alpha, 
			float left_right, 
			float offset, 
			float maxOffset,
			float timeConstant) {

		position += left_right * dt;

		// velocity trails position plus alpha*offset as a first-order lag. For example, after
		// reset with dt 0.1, alpha 1, offset 0.5, timeConstant 0.5 and no input, velocity grows by
		// 0.1, so with maxOffset 1 output becomes (0-0.1)/1 = -0.1.
		velocity += (position + alpha * offset - velocity) 
			* dt / timeConstant;

		if (velocity > position + maxOffset) { velocity = position + maxOffset; }
		if (velocity < position - maxOffset) { velocity = position - maxOffset; }

		output = (position - velocity)
				/ maxOffset;

		if (output > 1) {
			output = 1;
		}
		
		if (output < -1) {
			output = -1;
		}

		return output;
	}

	public float updateScaled(float dt, 
			float alpha, 
			float left_right, 
			float offset, 
			float maxOffset,
			float timeConstant) {

		position += left_right * dt;
		
		// Here velocity integrates alpha*offset directly. offset is replaced by 1 only after this
		// step, so a zero offset adds nothing to velocity; the 1 is used only for the clamp and
		// the output term.
		velocity += alpha * dt * offset * 1.0f;

		if (velocity > position + maxOffset) { velocity = position + maxOffset; }
		if (velocity < position - maxOffset) { velocity = position - maxOffset; }
		
		if (offset == 0) {
			offset = 1;
		}
		
		if (left_right>offset) { left_right = offset; }
		if (left_right<-offset) { left_right = -offset; }

		output = (velocity - position)
				/ maxOffset *0.6f;
		// The inner 0.2 factor on alpha*offset is the only difference from updateLagged.
		output += 0.2f* (alpha * offset*0.2f  - left_right * timeConstant);

		if (output > 1) {
			output = 1;
		}
		
		if (output < -1) {
			output = -1;
		}

		return output;
	}

	public float updateLagged(float dt, 
			float alpha, 
			float left_right, 
			float offset, 
			float maxOffset,
			float timeConstant) {

		position += left_right * dt;
		
		velocity += alpha * dt * offset * 1.0f;

		if (velocity > position + maxOffset) { velocity = position + maxOffset; }
		if (velocity < position - maxOffset) { velocity = position - maxOffset; }
		
		if (offset == 0) {
			offset = 1;
		}
		
		if (left_right>offset) { left_right = offset; }
		if (left_right<-offset) { left_right = -offset; }

		output = (velocity - position)
				/ maxOffset *0.6f;
		output += 0.2f* (alpha * offset - left_right * timeConstant);

		if (output > 1) {
			output = 1;
		}
		
		if (output < -1) {
			output = -1;
		}

		return output;
	}

	public float updateDirect(float dt, 
			float alpha, 
			float left_right, 
			float maxOffset,
			float timeConstant) {
		
		// A zero maxOffset becomes 1 before clamping. For example, alpha 0.5, maxOffset 2 and
		// left_right 3 (clamped to 2) give (1-2)*timeConstant, which is -0.5 for timeConstant 0.5.
		if (maxOffset==0) { maxOffset=1; }
		
		if (left_right>maxOffset) { left_right=maxOffset; }
		if (left_right<-maxOffset) { left_right=-maxOffset; }
		
		output = (alpha*maxOffset-left_right);
		output *= timeConstant;
		
		if (output > 1) {
			output = 1;
		}
		
		if (output < -1) {
			output = -1;
		}
		
		return output;
	}	

	public float updateRatio(float dt, 
			float alpha, 
			float left_right, 
			float maxOffset,
			float timeConstant) {
		
		if (maxOffset==0) { maxOffset=1; }
		
		if (left_right>maxOffset) { left_right=maxOffset; }
		if (left_right<-maxOffset) { left_right=-maxOffset; }
		
		// For example, alpha 0.5, left_right 1 and maxOffset 2 give 0.5-0.5 = 0 whatever
		// timeConstant is.
		output = (alpha-left_right/maxOffset);
		output *= timeConstant;
		
		if (output > 1) {
			output = 1;
		}
		
		if (output < -1) {
			output = -1;
		}
		
		return output;
	}

	public float getOutput() {
		return output;
	}
}
