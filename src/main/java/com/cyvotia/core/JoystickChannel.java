/*
 * Exposes one numbered channel of a SerialReader as a JInput analog Component, reading and writing
 * that reader's per-channel arrays at a fixed index. getPollData clamps the raw value into the
 * channel's lower and upper bounds, scales it to -1..1 around the channel midpoint and remembers
 * the result in lastValue. calibrateValue is a second scaling that uses the observed minimum and
 * maximum instead, and prints a debug line for channels 0 to 3.
 */
package com.cyvotia.core;

import net.java.games.input.Component;

public class JoystickChannel implements Component 
{
	static final String channelPrefix = "channel";			// Channel identifying string
	
	String channelName = "";
	int index = 0;
	SerialReader state = null;
	float lastValue = 0;
	
	public Identifier getIdentifier( )
	{
		return null;
	}
	
	public float getDeadZone( )
	{
		return 0;
	}
	
	public JoystickChannel( int index, SerialReader state ) 
	{
		// The index is zero-based but the name is one-based, so index 0 is named channel1.
		channelName = channelPrefix+(index+1);
		this.index = index;
	    this.state = state;
	}
	
	public float calibrateValue( )
	{
		// Scale raw integer to floating point.	
		int v = state.rawValues[ index ];

		// The level is recomputed and written back on every call as the integer midpoint of min
		// and max; for example, min 100 and max 201 give 150. The result is not clamped, so a
		// value past max or min gives more than 1 or less than -1.
		state.levels[ index ] = (state.maxValues[index]+state.minValues[index])/2;

		float result = 0 ;

		if ( v > state.levels[ index ] )
		{
			if ( state.maxValues[index] != state.levels[ index ] )
			{
				result = (float) ( v - state.levels[ index ] ) / ( state.maxValues[index] - state.levels[ index ] );
			}
		}
		else if ( state.levels[ index ] != state.minValues[index] )
		{
			result = (float) ( v - state.levels[ index ] ) / ( state.levels[ index ] - state.minValues[index] );
		}
				
		// For debug: print the raw value and its range.
		if ( index == 0 )
		{
			System.out.println( "ael=" + result + " " + v + "  " + state.minValues[index] + " " + state.maxValues[index] );
		}

		if ( index == 1 )
		{
			System.out.println( "ele=" + result + " " + v + "  " + state.minValues[index] + " " + state.maxValues[index] );
		}
		
		if ( index == 2)
		{
			System.out.println( "thr=" + result + " " + v + "  " + state.minValues[index] + " " + state.maxValues[index] );
		}
			
		if ( index == 3)
		{
			System.out.println( "rud=" + result + " " + v + "  " + state.minValues[index] + " " + state.maxValues[index] );
		}
		
		return result;
	}
	
	public float getPollData( )
	{				
		state.scaled[index] = state.rawValues[index];

		// Clamp out-of-bounds values.
		if ( state.scaled[index] > state.upperBounds[index] )
		{
			state.scaled[index] = state.upperBounds[index];
		}
		
		if ( state.scaled[index] < state.lowerBounds[index] )
		{
			state.scaled[index] = state.lowerBounds[index];
		}

		// Scale to -1..1 around the midpoint; an uncalibrated range gives 0.
		
		float result = 0;
		
		// A zero span would divide by zero, so it returns 0 and leaves lastValue unchanged.
		if ( ( state.upperBounds[index] - state.midpoints[index] ) == 0 )
		{
			return 0;
		}
		
		if ( ( state.midpoints[index] - state.lowerBounds[index] ) == 0 )
		{
			return 0;	
		}
		
		// With lower 0, midpoint 500 and upper 1000, a raw 1250 is clamped to 1000 and gives 1,
		// while a raw 0 gives -1.
		if ( state.scaled[index] >= state.midpoints[index] )
		{
			result = ( state.scaled[index] - state.midpoints[index] ) / ( state.upperBounds[index] - state.midpoints[index] );
		}
		else
		{
			result = ( state.scaled[index] - state.midpoints[index] ) / ( state.midpoints[index] - state.lowerBounds[index] );
		}

		// Scaled already lies within the bounds, so this clamp only matters when the midpoint lies
		// outside them.
		if ( result > 1 ) result = 1;
		if ( result < -1 ) result = -1;
		
		lastValue = result;
		
		return result;
	}
	
	public boolean isRelative()
	{
		return false;
	}
	
	public boolean isAnalog()
	{
		return true;
	}
	
	public boolean isValid()
	{
		return true;
	}
	
	public String getName()
	{
		return channelName;
	}
}
