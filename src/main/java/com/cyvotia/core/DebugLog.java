/*
 * Prints debug lines to standard output: a message alone, with a vector's labelled x, y, z (and w)
 * components, or with any count of floats.
 */
package com.cyvotia.core;

import javax.vecmath.Tuple3f;
import javax.vecmath.Tuple4f;

/**
 * Debug output to the console: a message, optionally followed by a vector or by numbers.
 */
public class DebugLog
{
    public static void log(String message)
    {
	System.out.println(message);
    }

    public static void log(String message, Tuple3f v)
    {
	System.out.println(message + " x=" + v.x + " y=" + v.y + " z=" + v.z);
    }

    public static void log(String message, Tuple4f v)
    {
	System.out.println(message + " x=" + v.x + " y=" + v.y + " z=" + v.z + " w=" + v.w);
    }

    public static void log(String message, float... values)
    {
	StringBuffer buf = new StringBuffer(message);
	for(int i = 0; i < values.length; i++)
	    {
		// A space after the message, then commas: log("v", 1, 2) prints "v 1.0,2.0".
		buf.append(i == 0 ? " " : ",");
		buf.append(values[i]);
	    }
	System.out.println(buf.toString());
    }
}
