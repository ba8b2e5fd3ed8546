/*
 * A plain snapshot of one flight state: rotation matrix, Euler angles, stick positions, speed,
 * position, angular rates, rotor rpm, blade pitch, flags and tilt. It has helpers to print the
 * state and to derive angles from a rotation matrix.
 */
package com.cyvotia.heli;

import javax.vecmath.Matrix3f;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

class RotorState
	{
	long timestamp = 0;
	
	Matrix3f rotation = new Matrix3f();
	float rollAngle = 0;
	float pitchAngle = 0;
	float yawAngle = 0;
	
	float stickAile = 0;
	float stickElev = 0;
	float stickColl = 0;
	float stickRudder = 0;
	float stickThrottle = 0;
	float stickGyro = 0;
	
	float modelType = 0;

	Vector3f speed = new Vector3f();
	Point3f position = new Point3f();
	
	float rollRate = 0;
	float pitchRate = 0;
	float yawRate = 0;
	
	float mainRotRpm = 0;
	
	float realBladePitch = 0;
	
	float crashFlag = 0;
	float stopEngineFlag = 0;
	
	float tiltX = 0;
	float tiltZ = 0;

	void dumpState() {
		System.out.println("mRot="+rotation);
		System.out.println("rot angles ="+rollAngle+" "+pitchAngle+" "+yawAngle);
		System.out.println("sticks ="+stickAile+" "+stickElev+" "+stickColl+" "+stickRudder+" "+stickThrottle+" "+stickGyro);
		System.out.println("model type="+modelType+" speed="+speed+" position="+position);
		System.out.println("rot angle speed ="+rollRate+" "+pitchRate+" "+yawRate);
		System.out.println("mainRotRPM="+mainRotRpm+" realBladePitch="+realBladePitch+" crashFlag="+crashFlag+" stopEngineFlag="+stopEngineFlag+" XZTilt="+tiltX+" "+tiltZ);
	}
	
	 public void printVectorDegrees(String name, Tuple3f v) {
		  // deg is radians per degree, so dividing by it converts radians to degrees; π/2 prints
		  // as 90.
		  float deg = (float)(Math.PI/180);
		System.out.println(name+" x="+v.x/deg+" y="+v.y/deg+" z="+v.z/deg);
	  }
	  
	  /**
	   * Each angle is the negated atan or asin of matrix entries; the identity matrix gives zeros.
	   * atan of a ratio spans only ±90°, and a zero denominator gives ±π/2 through float infinity,
	   * or NaN when both entries are zero.
	   */
	  public Vector3f computeEulerAngles( Matrix3f m )
	    {
	      Vector3f r = new Vector3f();
	     
	      r.x = -(float)Math.atan( m.m12 / m.m22 ); // elevator roll
	      r.y = -(float)Math.asin( -m.m02 );	// bank
	      r.z = -(float)Math.atan( m.m01 / m.m00 ); // yaw ( looks crazy on inverted )
	      
	      return r;
	    }

	}
