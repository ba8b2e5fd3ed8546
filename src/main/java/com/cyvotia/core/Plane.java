package com.cyvotia.core;

import javax.vecmath.Vector3f;

/**
 * A plane given by its normal and a point on it, such as the ground plane (normal 0,1,0 through
 * the origin).
 */
public class Plane
{
    public Vector3f normal = new Vector3f();
    public Vector3f point = new Vector3f();

    public Plane(Vector3f normal, Vector3f point)
    {
	this.normal.set(normal);
	this.point.set(point);
    }
}
