package com.cyvotia.core;

import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

/**
 * Inertial force from past movement: three positions, newest first, equally spaced over the time
 * span dt, give the acceleration a (second difference); the force is -mass * a, its length kept
 * within limit. Returns null when no force can be computed.
 */
public class ForceCalculator
{
    public Vector3f computeForce(Tuple3f newest, Tuple3f middle, Tuple3f oldest, float mass, float dt, float limit)
    {
	if(newest == null || middle == null || oldest == null || dt <= 0.0f)
	    {
		return null;
	    }
	float step = dt / 2.0f;
	Vector3f force = new Vector3f(newest.x - 2.0f * middle.x + oldest.x,
				      newest.y - 2.0f * middle.y + oldest.y,
				      newest.z - 2.0f * middle.z + oldest.z);
	force.scale(-mass / (step * step));
	float length = force.length();
	if(length != length)
	    {
		return null;
	    }
	if(length > limit)
	    {
		force.scale(limit / length);
	    }
	return force;
    }

    // the names its callers give computeForce
    public Vector3f computeTetherForce(Tuple3f a, Tuple3f b, Tuple3f c, float mass, float dt, float limit) { return computeForce(a, b, c, mass, dt, limit); }
    public Vector3f compute(Tuple3f a, Tuple3f b, Tuple3f c, float mass, float dt, float limit) { return computeForce(a, b, c, mass, dt, limit); }
    public Vector3f computeGroundForce(Tuple3f a, Tuple3f b, Tuple3f c, float mass, float dt, float limit) { return computeForce(a, b, c, mass, dt, limit); }
}
