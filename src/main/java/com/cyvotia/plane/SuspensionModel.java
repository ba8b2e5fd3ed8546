package com.cyvotia.plane;

import com.cyvotia.control.FlightModel;

import javax.vecmath.Vector3f;

/**
 * Three independent pulse channels (front, rear, side). Each update advances a channel's timer by
 * flightModel.bias. Once the timer passes the rest length, a compression timer runs and yields a
 * force. When that timer reaches max travel, both timers return to zero and the cycle repeats.
 */
public class SuspensionModel 
{
	/**
	 * Multiplies degrees into radians, e.g. 90 * degToRad is about 1.5708.
	 */
	public float degToRad = (float)(Math.PI / 180.0);
	
	float travelBase = 0;
	
	/**
	 * Rest length, travel and damping are recomputed from the menu values on every update. Only
	 * the two timers per channel carry state between calls.
	 */
	float frontRestLength = 0;
	float frontMaxTravel = 0;
	float frontDamping = 0;
	/**
	 * Accumulates bias across updates and is cleared only when compression reaches max travel.
	 */
	float frontTimer = 0;
	float frontCompressTimer = 0;
	float frontForce = 0;
	
	/**
	 * Example with windTurbulence = 50: rest length is 3 + 4 * 0.5 = 5 and max travel is 3.75. The
	 * force ramps up until the compression timer reaches 2.25.
	 */
	float rearRestLength = 0;
	float rearMaxTravel = 0;
	float rearDamping = 0;
	float rearTimer = 0;
	float rearCompressTimer = 0;
	float rearForce = 0;

	/**
	 * Example with thermalTurbulence = 50: rest length is 3 + 40 * 0.5 = 23 and max travel is 17.25.
	 * The force ramps up until the compression timer reaches 10.35.
	 */
	float sideRestLength = 0;
	float sideMaxTravel = 0;
	float sideDamping = 0;
	float sideTimer = 0;
	float sideCompressTimer = 0;
	float sideForce = 0;
	
	/**
	 * Rebuilt from scratch on every update, so nothing from the previous frame leaks into it.
	 */
	public Vector3f forceVector = new Vector3f(0, 0, 0);
	// PlaneModel2 reads the wind vector as output, PlaneModel3 as direction: the same vector.
	public Vector3f output = forceVector, direction = forceVector;
	public Vector3f lastForceVector = new Vector3f(0, 0, 0);
	
	/**
	 * The front and side forces are computed before the force vector is built, because the vector
	 * subtracts them. Calling this with a zero bias leaves every timer where it is.
	 */
	public void update(FlightModel flightModel)
	{
		// Advance the front suspension timer.
		frontTimer += flightModel.bias;
		
		// Compute the front suspension desired rest length.
		frontRestLength = 3.0f + (40.0f * (1.0f - (flightModel.mainMenu.windGusts / 100.0f)));
		
		// Compute the front suspension maximum travel.
		frontMaxTravel = frontRestLength * 0.75f;
		
		// Compute the front suspension damping force.
		frontDamping = flightModel.mainMenu.windSpeed * (flightModel.mainMenu.windGusts / 100.0f);
		
		// Reset the front suspension compression force factor.
		frontForce = 0;
		
		// See if we are past the rest length for the front suspension.
		if ( frontTimer > frontRestLength )
		{
			// Advance the front suspension compression timer.
			frontCompressTimer += flightModel.bias;
			
			// See if the front suspension compression timer has travelled
			// its maximum amount.
			if ( frontCompressTimer < frontMaxTravel )
			{
				// See if we are in the first 60% of the compression.
				if ( frontCompressTimer < (frontMaxTravel * 0.6f) )
				{
					// Increase the front suspension force factor during
					// the beginning of the compression phase for the front
					// suspension.
					frontForce = (frontCompressTimer / (frontMaxTravel * 0.6f)) * frontDamping;
				}
				
				// See if we are past 90% of the maximum compression for the
				// front suspension.
				else if ( frontCompressTimer > (frontMaxTravel * 0.9f) )
				{
					// Decrease the front suspension force factor at the end of
					// compression for the front suspension.
					frontForce = (frontMaxTravel - frontCompressTimer) / (frontMaxTravel * 0.1f) * frontDamping;
				}
				
				else
				{
					// Use the full damping force in the middle of compression.
					frontForce = 1.0f * frontDamping;
				}
			}
			
			else
			{
				// Reset the front suspension compression timer.
				frontCompressTimer = 0;
				
				// Reset the front suspension timer.
				frontTimer = 0;
			}
		}
		
		// Advance the rear suspension timer.
		rearTimer += flightModel.bias;
		
		// Compute the rear suspension desired rest length.
		rearRestLength = 3.0f + (4.0f * (1.0f - (flightModel.mainMenu.windTurbulence / 100.0f)));
		
		// Compute the rear suspension maximum travel.
		rearMaxTravel = rearRestLength * 0.75f;
		
		// Compute the rear suspension damping force.
		rearDamping = flightModel.mainMenu.windSpeed * (flightModel.mainMenu.windTurbulence / 100.0f);
		
		// Reset the rear suspension compression force factor.
		rearForce = 0;
		
		// See if we are past the rest length for the rear suspension.
		if ( rearTimer > rearRestLength )
		{
			// Advance the rear suspension compression timer.
			rearCompressTimer += flightModel.bias;
			
			// See if the rear suspension compression timer has travelled
			// its maximum amount.
			if ( rearCompressTimer < rearMaxTravel )
			{
				// See if we are in the first 60% of the compression.
				if ( rearCompressTimer < (rearMaxTravel * 0.6f) )
				{
					// Increase the rear suspension force factor during
					// the beginning of the compression phase for the rear
					// suspension.
					rearForce = (rearCompressTimer / (rearMaxTravel * 0.6f)) * rearDamping;
				}
				
				// See if we are past 90% of the maximum compression for the
				// rear suspension.
				else if ( rearCompressTimer > (rearMaxTravel * 0.9f) )
				{
					// Decrease the rear suspension force factor at the end of
					// compression for the rear suspension.
					rearForce = (rearMaxTravel - rearCompressTimer) / (rearMaxTravel * 0.1f) * rearDamping;
				}
				
				else
				{
					// Use the full damping force in the middle of compression.
					rearForce = 1.0f * rearDamping;
				}
			}
			
			else
			{
				// Reset the rear suspension compression timer.
				rearCompressTimer = 0;
				
				// Reset the rear suspension timer.
				rearTimer = 0;
			}
		}
		
		// Advance the side suspension timer.
		sideTimer += flightModel.bias;
		
		// Compute the side suspension desired rest length.
		sideRestLength = 3.0f + (40.0f * (1.0f - (flightModel.mainMenu.thermalTurbulence / 100.0f)));
		
		// Compute the side suspension maximum travel.
		sideMaxTravel = sideRestLength * 0.75f;
		
		// Compute the side suspension damping force.
		sideDamping = flightModel.mainMenu.thermalSpeed * (flightModel.mainMenu.thermalTurbulence / 100.0f);
		
		// Reset the side suspension compression force factor.
		sideForce = 0;
		
		// See if we are past the rest length for the side suspension.
		if ( sideTimer > sideRestLength )
		{
			// Advance the side suspension compression timer.
			sideCompressTimer += flightModel.bias;
			
			// See if the side suspension compression timer has travelled
			// its maximum amount.
			if ( sideCompressTimer < sideMaxTravel )
			{
				// See if we are in the first 60% of the compression.
				if ( sideCompressTimer < (sideMaxTravel * 0.6f) )
				{
					// Increase the side suspension force factor during
					// the beginning of the compression phase for the side
					// suspension.
					sideForce = (sideCompressTimer / (sideMaxTravel * 0.6f)) * sideDamping;
				}
				
				// See if we are past 90% of the maximum compression for the
				// side suspension.
				else if ( sideCompressTimer > (sideMaxTravel * 0.9f) )
				{
					// Decrease the side suspension force factor at the end of
					// compression for the side suspension.
					sideForce = (sideMaxTravel - sideCompressTimer) / (sideMaxTravel * 0.1f) * sideDamping;
				}
				
				else
				{
					// Use the full damping force in the middle of compression.
					sideForce = 1.0f * sideDamping;
				}
			}
			
			else
			{
				// Reset the side suspension compression timer.
				sideCompressTimer = 0;
				
				// Reset the side suspension timer.
				sideTimer = 0;
			}
		}
		
		// Build the force vector: x and z from the heading angle, y pointing up.
		forceVector.x = (float)Math.cos( flightModel.mainMenu.windDirection * degToRad );
		// The cos/sin pair gives the horizontal part unit length before it is scaled.
		forceVector.z = (float)Math.sin( flightModel.mainMenu.windDirection * degToRad );
		forceVector.y = 1.0f;
		
		// Now apply the suspension force factors to the force vectors.
		forceVector.x *= (flightModel.mainMenu.windSpeed - frontForce);
		// The front force only reduces the horizontal components.
		forceVector.z *= (flightModel.mainMenu.windSpeed - frontForce);
		// The side force reduces the vertical component. The sign flip makes y negative while
		// thermalSpeed exceeds sideForce.
		forceVector.y *= -(flightModel.mainMenu.thermalSpeed - sideForce);
		
		// Store the last vector.
		lastForceVector.set(forceVector);
	}
}
