/*
 * Keeps two fixed-size newest-first histories, one of floats and one of 3D points, shifting older
 * entries back by one slot on each add and counting filled slots for averaging and fullness
 * checks.
 */
package com.cyvotia.core;

import javax.vecmath.Point3f;

public class SampleHistory  
{
    Point3f[] points = null;
    int pointCount = 0;
    int capacity = 50;
    float[] values = null;
    int valueCount = 0;

    public SampleHistory(int cap)
    {
	capacity = cap;
	points = new Point3f[cap];
	values = new float[cap];
	for(int i = 0; i < cap; i++)
	    {
		points[i] = new Point3f(0f,0f,0f);
		values[i] = 0f;
	    }
    }

    public void addValue(float value)
    {
	// Shifts every slot back by one, dropping the oldest; with capacity 3 and values [a,b,c],
	// adding d gives [d,a,b].
	for(int i = capacity; i >	1; i--)
	    {
		values[i-1] = values[i-2];
	    }
	values[0] = value;
	valueCount++;

	if(valueCount > capacity)
	    {
		valueCount = capacity;
	    }
    }

    public float average()
    {
	float retval = 0f;
	// Averages only filled slots, so after two adds of 2 and 4 the result is 3 regardless of
	// capacity; with no values it returns 0.
	for(int i = 0; i < valueCount; i++)
	    {
		retval += values[i];
	    }
	if(valueCount > 0)
	    {
		retval = retval / valueCount;
	    }
	return retval;
    }

    public void addPoint(Point3f point)
    {
	for(int i = capacity; i >	1; i--)
	    {
		// Copies values into the existing objects, so a point returned by getPoint changes as
		// later points are added.
		points[i-1].set(points[i-2]);
	    }
	points[0].set(point);
	pointCount++;
	// The point count caps at capacity-1, not capacity, which is the value isFull tests; with
	// capacity 50 it stops at 49.
	if(pointCount >= capacity)
	    {
		pointCount = capacity-1;
	    }
    }

    public Point3f getPoint(int index)
    {
	return this.points[index];
    }
    
    /**
       return whether the sample history is full
    */
    public boolean isFull()
    {
	if(pointCount == (capacity-1))
	    {
		return true;
	    }
	else return false;
    }

    /**
       return whether more than the given number of points
       have been recorded
    */
    public boolean isFilledUpTo(int atLeast)
    {
	if(atLeast < pointCount)
	    {
		return true;
	    }
	else return false;
    }

    public void clear()
    {
	pointCount = 0;
	valueCount = 0;
	for(int i = 0; i < capacity; i++)
	    {
		points[i] = new Point3f(0f,0f,0f);
		values[i] = 0f;
	    }
    }

}
