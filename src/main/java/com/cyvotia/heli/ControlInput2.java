/*
 * An input channel with a name, a type, a float-to-float readChannel and a scale.
 */
package com.cyvotia.heli;

public interface ControlInput2 {

	public String getChannelName();
	public String getChannelType();
	public float readChannel(float channelIn);
	public float getScale();
	
}
