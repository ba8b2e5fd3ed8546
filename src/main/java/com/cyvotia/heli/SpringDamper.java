/*
 * Keeps a smoothed point that trails a base position in x and z, and reports the trailing distance
 * as offsets limited to plus or minus maxOffset. Each update adds predictedPositionIn to
 * basePosition, so the base is a running sum of the inputs; one of two rules then moves the
 * smoothed point. getOffsetX, getOffsetZ and getOffsetVector read the result. reset zeroes
 * positions and offsets, and setMaxAngleDeg sets the limit in degrees, stored in radians.
 */
package com.cyvotia.heli;

import javax.vecmath.Vector3f;

import com.cyvotia.control.FlightModel;

public class SpringDamper {


	private float offsetX = 0;
	private float offsetZ = 0;
	/**
	 * Stored in radians: the default 0.5 is about 28.6 degrees, and setMaxAngleDeg(30) stores
	 * about 0.5236.
	 */
	private float maxOffset = 0.5f;
	FlightModel simulation = null;
	private float targetOffsetX = 0;
	private float targetOffsetZ = 0;
	private float lastDeltaTime = 0;	
	private Vector3f inputPosition = new Vector3f();
	private Vector3f basePosition = new Vector3f();
	private Vector3f velocity = new Vector3f();
	private Vector3f smoothedPosition = new Vector3f();
	float degToRad = 0.0174532925f;
	private float smoothTime = 0.3f;
	private Vector3f offsetVector = new Vector3f();
	
	public SpringDamper(FlightModel simIn)
	{
		simulation = simIn;
		reset();
	}
	
	public void reset()
	{
		// scale(0) zeroes each vector in place; targetOffsetX, targetOffsetZ and lastDeltaTime
		// keep their values.
		inputPosition.scale(0);
		basePosition.scale(0);
		velocity.scale(0);
		smoothedPosition.scale(0);
		offsetX = 0;
		offsetZ = 0;
	}
	
	public void setSmoothTime(float smoothTimeIn)
	{
		smoothTime = smoothTimeIn;
	}

	
	public Vector3f getOffsetVector()
	{
		// Axes are swapped and doubled: x takes 2*offsetZ, z takes -2*offsetX, and y is fixed at
		// 0.5. The same Vector3f is returned every call, so the next call overwrites what an
		// earlier caller holds.
		offsetVector.x = offsetZ*2f;
		offsetVector.y = 0.5f;
		offsetVector.z = -offsetX*2f;
		return offsetVector;
	}
	

	public void updateClamped(float deltaTimeIn, Vector3f predictedPositionIn, float incrementXIn, float incrementZIn, float smoothTimeIn)
	{
		smoothTime = smoothTimeIn;
				
		// Both update methods store the target offset as the negated increment; updateClamped
		// reaches the same value, because the smoothed point settles at base plus increment and
		// base minus smoothed is then -increment.
		targetOffsetX = -incrementXIn;
		targetOffsetZ = -incrementZIn;
		
		inputPosition.set(predictedPositionIn);
		lastDeltaTime = deltaTimeIn;
		basePosition.add(inputPosition);

		  
		// basic smoothing

		smoothedPosition.x += (basePosition.x + incrementXIn - smoothedPosition.x)*deltaTimeIn / smoothTime;
		// Each step closes the fraction deltaTimeIn/smoothTime of the gap: with deltaTimeIn 0.01,
		// smoothTime 0.3 and a gap of 0.3, the point moves 0.01. A deltaTimeIn larger than
		// smoothTime overshoots the target.
		smoothedPosition.z += (basePosition.z + incrementZIn - smoothedPosition.z)*deltaTimeIn / smoothTime;

		if(smoothedPosition.x > basePosition.x + maxOffset) smoothedPosition.x = basePosition.x + maxOffset; // clamp at maxOffset
		if(smoothedPosition.x < basePosition.x - maxOffset) smoothedPosition.x = basePosition.x - maxOffset;
		if(smoothedPosition.z > basePosition.z + maxOffset) smoothedPosition.z = basePosition.z + maxOffset;
		if(smoothedPosition.z < basePosition.z - maxOffset) smoothedPosition.z = basePosition.z - maxOffset;
		
		// The smoothed point now lies within maxOffset of the base, so these offsets are already
		// in range and the clamps below only guard against float rounding.
		offsetX = basePosition.x - smoothedPosition.x;
		offsetZ = basePosition.z - smoothedPosition.z;
		
		if(offsetX > maxOffset) offsetX = maxOffset; // clamp one last time
		if(offsetX < -maxOffset) offsetX = -maxOffset;
		if(offsetZ > maxOffset) offsetZ = maxOffset;
		if(offsetZ < -maxOffset) offsetZ = -maxOffset;
	
		
	}// end updateClamped
	
	
	
	
	
	public void updateDamped(float deltaTimeIn, Vector3f predictedPositionIn, float incrementXIn, float incrementZIn, float smoothTimeIn)
	{
		smoothTime = smoothTimeIn;
				
		targetOffsetX = -incrementXIn;
		targetOffsetZ = -incrementZIn;
		
		inputPosition.set(predictedPositionIn);
		lastDeltaTime = deltaTimeIn;
		basePosition.add(inputPosition);

		  
		// simple damping
		
		if(smoothedPosition.x > basePosition.x + maxOffset) smoothedPosition.x = basePosition.x + maxOffset; // clamp at maxOffset
		if(smoothedPosition.x < basePosition.x - maxOffset) smoothedPosition.x = basePosition.x - maxOffset;
		if(smoothedPosition.z > basePosition.z + maxOffset) smoothedPosition.z = basePosition.z + maxOffset;
		if(smoothedPosition.z < basePosition.z - maxOffset) smoothedPosition.z = basePosition.z - maxOffset;
		
		// The smoothed point is clamped against the new base, then turned into an offset that is
		// relaxed toward the target by deltaTimeIn/smoothTime: offset 0.2, target 0, deltaTimeIn
		// 0.03 and smoothTime 0.3 give 0.2 - 0.2*0.1 = 0.18.
		offsetX = basePosition.x - smoothedPosition.x;
		offsetZ = basePosition.z - smoothedPosition.z;
		
		
		offsetX -= (offsetX-targetOffsetX)*deltaTimeIn / smoothTime;
		offsetZ -= (offsetZ-targetOffsetZ)*deltaTimeIn / smoothTime;
		
		if(offsetX > maxOffset) offsetX = maxOffset; // clamp at maxOffset
		if(offsetX < -maxOffset) offsetX = -maxOffset;
		if(offsetZ > maxOffset) offsetZ = maxOffset;
		if(offsetZ < -maxOffset) offsetZ = -maxOffset;
	
	   // Rebuilding the smoothed point from the clamped offset keeps the two consistent, so the
	   // next call starts from the relaxed value.
	   smoothedPosition.x = basePosition.x - offsetX;
	   smoothedPosition.z = basePosition.z - offsetZ;
		
	}// end updateDamped
	

	
	
	public void setMaxAngleDeg(float maxAngleDegIn)
	{
		maxOffset = maxAngleDegIn*degToRad;
	}
	
	public float getMaxAngleDeg()
	{
		return maxOffset / degToRad;
	}
	
	public float getOffsetX()
	{
		// Normalised to -1..1 by maxOffset; with maxOffset 0 the offset is clamped to 0 and this
		// is 0/0, which is NaN in float arithmetic.
		return offsetX / maxOffset;
	}
	
	public float getOffsetZ()
	{
		return offsetZ / maxOffset;
	}
	
}
