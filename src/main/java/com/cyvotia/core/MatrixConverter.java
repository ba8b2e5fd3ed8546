package com.cyvotia.core;

import com.jme.math.Quaternion;

import javax.vecmath.Matrix3f;

/**
 * Turns a vecmath rotation matrix into the jME rotation a scene or physics node takes.
 */
public class MatrixConverter
{
    public static Quaternion toQuaternion(Matrix3f m)
    {
	Quaternion q = new Quaternion();
	q.fromRotationMatrix(m.m00, m.m01, m.m02, m.m10, m.m11, m.m12, m.m20, m.m21, m.m22);
	return q;
    }
}
