package com.cyvotia.core;

import javax.vecmath.Vector3f;

/**
 * The plane particles bounce off (StarEmitter), or that a model rests on.
 */
public class ParticleListener extends Plane
{
    public ParticleListener(Vector3f normal, Vector3f point)
    {
	super(normal, point);
    }
}
