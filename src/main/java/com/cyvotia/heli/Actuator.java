package com.cyvotia.heli;

import com.cyvotia.plane.PlaneModel;

/* basic generic interface for actuator
*/
public interface Actuator
{
	
	/**
	 * compute sim action 
	 * @param iv input (stick) position
	 * @param tv trim value
	 * @param dt delta time
	 * @param st simulator state
	 * @return
	 */
	float computeAction(float iv, float tv , float dt , PlaneModel st);
	
	/**
	 * Rotor parts match controls by the name and type pair.
	 */
	String getChannelName();
	
	String getChannelType();

	float getChannel();
	
}
