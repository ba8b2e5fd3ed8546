/*
 * Holds public float settings with defaults; the int constructor changes only sizes and speed.
 */
package com.cyvotia.heli;

public class Dimensions
{

	public float
		sizeX = 5,
		sizeY = 5,
		minX = 0,
		minY = 0,
		maxX = 4,
		originX = 0,
		originY = 0,
		originZ = 0,
		roll = 0,
		gain = 1.0f,
		speed = 1.0f,
		yaw = 0,
		maxY = 4,
		pitch = 0
		;

	public Dimensions() {}

	public Dimensions(int layout) {
		// Only layout 1 changes anything: sizeX and sizeY become 2 and speed 5; any other value
		// keeps the defaults.
		if (layout == 1)
		{
			sizeX = 2;
			sizeY = 2;
			speed = 5;
		}
	}

}
