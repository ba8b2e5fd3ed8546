package com.cyvotia.plane;

import javax.vecmath.Matrix3f;

/**
 * The plane's body as ImpactResponse reads it: whether its collision model takes part, and its
 * heading angle about the vertical axis in degrees, synced from the rigid body.
 */
public class BodyNode {
	public boolean active = false;
	public float yaw = 0;

	public void syncWith(RigidBody body) {
		Matrix3f r = body.getRotation();
		yaw = (float) Math.toDegrees(Math.atan2(r.m02, r.m22));
	}
}
