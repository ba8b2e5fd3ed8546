/*
 * Moves a helicopter body each step, detects and answers contacts, and models rotor speed through
 * a stored rotor energy. loadInputs copies the stick axes from sim.input and shapes them. update
 * then, while holding the sim lock, runs stepSimulation or updateKinematics depending on
 * bellHillerMODE, and resolves contacts with the physics world. The rotor methods pass speeds back
 * and forth with kRotorEnergy: kF1 turns rpm into energy, and computeSpeedLimit turns energy back
 * into rpm after draining it with the bump values that the contact response sets and
 * updateKinematics zeroes. position and the fpX/fpY/fpZ step are shared by motion, collision and
 * reset.
 */
package com.cyvotia.heli;

import com.cyvotia.core.CameraController;
import com.cyvotia.core.Util;
import com.cyvotia.plane.CrashTimer;
import com.cyvotia.heli.plane.RigidBody;
import com.cyvotia.plane.Wing;
import com.jme.scene.Node;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public class HeliModel4 extends ModelBase {
	private CrashTimer hardCollisionFX = new CrashTimer();
	private float bodyImpactForce = 0.0F;
	private float bumpRoll = 0.0F;
	private float bumpPitch = 0.0F;
	private float dtScale = 0.0F;
	private Matrix4f modelMatrix = new Matrix4f();
	private Point3f position = new Point3f(0,0,0);
	private Point3f preTransformAnchor= new Point3f(0,0,0);
	private Point3f originLocal= new Point3f(0,0,0);
	private float maxCustomForce = 1000000;
	/**
	 * These gains are volatile and shape computeSpeedTarget. K1 scales the energy cap, K3 sets the
	 * rise rate and K2 the fall rate; K1 equal to 0 switches to a direct rpm value.
	 */
	private volatile float epufSnagaK1 = 1.0F;
	private volatile float epufSnagaK2 = 10.0F;
	private volatile float epufSnagaK3 = 1.0F;
	private float PHIm = 0.0F;
	private float fpX = 0.0F;
	private float fpY = 0.0F;
	private float fpZ = 0.0F;

	private float currentMass	 = 0.1F;

	/**
	 * Both tables have five entries and are indexed by computeForce across the pitch range -1..1,
	 * so A and B must keep the same length.
	 */
	private float bellHillerA[]  = new float[] { 0.0F, 0.5F, 0.8F, 0.8F, 0.8F};
	private float bellHillerB[]  = new float[] { 1.0F, 1.0F, 1.0F, 1.0F, 1.0F};
	private float bellHillerHP  = 10;
	/**
	 * Only entry 4 is read; it multiplies the rotor energy cap in computeSpeedTarget.
	 */
	private float bellHillerHK[] = new float[] { -1F, 0.0F, 6.11F, 8.0F, 10.0F};
	private float bellHillerK2	 = 0.006F;
	private float bellHillerC	 = 0.35f; 
	private float bellHillerD	 = -0.25f; 
	private float bellHillerMODE	 = 0.0f; 
	private float autoExtraGainCoef = 0.0f;
	private float autoLowRPMGainCoef = 50.0f;
	private float autoDownGainCoef = 35.0f;
	/**
	 * Copies maxRotorRPM when this object's fields are initialised, so later changes to
	 * maxRotorRPM do not change this cap.
	 */
	private float topAutoRPM = maxRotorRPM;
	private float rotorSpeed	=0;                            
	private float kRotorEnergy =0; 
	private volatile float debugEnabled = 0.0f;  
	private float hiGain = 1.0F;                                              

	private volatile float inputPitch = 0;    // axis values read from sim.input
	private volatile float inputRoll = 0;
	private volatile float inputYaw = 0;
	private volatile float rotorSpin;
	private float sideVelocity	 = 0;                    
	private float pitchTorque = 0.0F;  
	private float PHIb = 0.0F;               
	private float prevSteer 		 = 0;                          
	private float prevYaw 	 = 0;  
	private float prevRoll 	 = 0;                                        
	/**
	 * Used as a contact flag: update sets it to 1 on contact, and updateKinematics reports it in
	 * the debug text and then clears it.
	 */
	private float bankAngle		 = 0;                                
	/**
	 * A value of 1 makes update return at once, skipping both motion and contact handling.
	 */
	public float colisionMode = 1;
	Node rootNode=null;
	float debugTimer=0;
	float avgangle=0;
	private float hillForceScale = 1.0F;
	private float rotorLoadScale = 1.0F;
	private float hardCrashScale = 1.0F;
	private float wheelRadius = 3.1415927F;
	private float hillAngle = 0.0F;
	private Wing bodyBox = null;
	private Wing leftSensor = null;
	private Wing rightSensor = null;

	/**
	 * Heading comes from the body's position around the world origin: atan of x/z, plus pi when z
	 * is negative, plus pi again. The result is the bearing back toward the origin, and the
	 * accumulated yaw offset is added to it.
	 */
	private void updateKinematics() {
		float localZY= (float) Math.sqrt( (float)(position.x*position.x+position.z*position.z));
		float diretion=(float) Math.atan((float)( position.x/localZY/(position.z/localZY)));
		if(position.z/localZY <0.0f)
			diretion=diretion +  3.14159265F;
		diretion=diretion + 3.14159265F;
		Matrix3f localMatrix3f1 = new Matrix3f();
		// Yaw is integrated rather than applied directly, so holding the stick at 1 turns the body
		// 2 radians per second.
		avgangle+=inputYaw * sim.timeStep*2;
		localMatrix3f1.rotY(diretion - 1.57079637F+avgangle);
		body.setRotation(localMatrix3f1); 
		float f3 = 0.8F;
		// The curve is applied on top of the one in loadInputs, and the sign is kept by bending
		// only the magnitude.
		inputPitch = Util.sign(inputPitch) * Util.biasCurve(-f3, Math.abs(inputPitch));
		inputRoll  = Util.sign(inputRoll) * Util.biasCurve(-f3, Math.abs(inputRoll));
		// dead band of 0.1 around zero, then the expo curve
		if (rotorSpin > 0.0f && rotorSpin < 0.1)                                
			rotorSpin = 0.0f;
		if (rotorSpin < 0.0f && rotorSpin > -0.1)                                
			rotorSpin = 0.0f;
		// Values outside the band are moved 0.1 toward zero, so 0.5 becomes 0.4 and the output has
		// no jump at the band edge.
		if (rotorSpin > 0.1)                                
			rotorSpin  -= 0.1f;
		if (rotorSpin < -0.1)                                
			rotorSpin  += 0.1f;
		rotorSpin = Util.sign(rotorSpin) * Util.biasCurve(-f3, Math.abs(rotorSpin));
		// The step per frame scales with timeStep: pitch 1 at a timeStep of 0.01 moves 0.2 units
		// along the forward axis.
		float f4 = inputPitch * sim.timeStep * 20.0F;
		float f5 = rotorSpin * sim.timeStep * 10.0F;
		float f6 = -inputRoll * sim.timeStep * 20.0F;
		Vector3f localVector3f1 = new Vector3f(1.0F, 0.0F, 0.0F);
		Vector3f localVector3f2 = new Vector3f(0.0F, 0.0F, 1.0F);
		Matrix3f localMatrix3f = new Matrix3f();
		// The axes are rotated by -avgangle and then by the body rotation, which contains
		// +avgangle. Both turns are about Y, so they cancel: the translation frame follows only
		// the bearing to the origin, and yaw turns just the body.
		localMatrix3f.rotY(-avgangle);
		localMatrix3f.transform(localVector3f1);
		localMatrix3f.transform(localVector3f2);
		body.getRotation().transform(localVector3f1);
		body.getRotation().transform(localVector3f2);
		this.fpX = (localVector3f1.x * f6 + localVector3f2.x * f4);
		this.fpY = (localVector3f1.y * f6 + localVector3f2.y * f4+f5);
		this.fpZ = (localVector3f1.z * f6 + localVector3f2.z * f4);
		position.x=position.x+fpX;
		position.y=position.y+fpY;
		position.z=position.z+fpZ;
		
		

		// The bump values last one step only; they are cleared here so that computeSpeedLimit
		// drains energy only in the frame in which a contact set them.
		bumpRoll = 0;
		bumpPitch = 0;
		bodyImpactForce = 0;

		debugTimer += this.sim.timeStep;
		// Refreshes the message at most every 0.1 s of sim time, and only while the debug axis
		// reads exactly 1.
		if((debugTimer> 0.1f) && (debugEnabled == 1)) {
			debugTimer = 0.0f;  
			float dist = (float)Math.sqrt(position.x*position.x + position.y* position.y +position.z*position.z);
			String msg = "";
			String col;
			if (bankAngle == 1)
				col = "YES";
			else
				col = "NO ";               
			
			msg = "Colided=" + col + "   XCoord=" + hum(position.x) + "   YCoord=" + hum(position.y) +
			"   ZCoord=" + hum(position.z) + "      Distance=" + hum(dist);
				msg +=                 "              IdleUp hides/reloads colision objects, ThrottleHold hides this display";                      
			this.sim.showMessage(msg);

		}                                                                                
		if (debugEnabled == 0.0f)
			this.sim.clearMessages();

		bankAngle = 0;
	}
	/**
	 * Truncates toward zero to two decimals: 3.14159 gives 3.14 and -1.239 gives -1.23.
	 */
	private float hum(float c){
		return (int)(c*100.0f)/ 100.0f;
	}

	private void update() {
		if (colisionMode == 1)                                                                                                 
			return;                                                                                                  
		// Everything, including the contact sync, runs under the sim lock so that the physics
		// world is not stepped at the same time.
		synchronized(this.sim) {
			if(bellHillerMODE == 1.0f)
				stepSimulation();
			else if(bellHillerMODE == 2.0f)
				updateKinematics();
			if(this.sim.physics.hasContact(getBodyId(), rootNode)) {
				try {
					// The physics body is placed at the predicted pose before stepBody, so the
					// contact result refers to where the body is about to be.
					this.sim.physics.setBodyPosition(getBodyId(), body.predictedPosition.x,body.predictedPosition.y,body.predictedPosition.z);
					this.sim.physics.setBodyRotation(getBodyId(), CameraController.fromJmeMatrix3(body.getRotation()));
					this.sim.physics.stepBody(getBodyId());

					bankAngle = 0;
					if (sim.physics.contactFlag == 1.0) {
						bankAngle = 1;
						// The response below runs only while the crash timer is idle and
						// bellHillerMODE is neither 1 nor 2; otherwise only the flag is set.
						if(hardCollisionFX.state != 0)	
							return;
						if(bellHillerMODE == 1.0f)
							return;
						if(bellHillerMODE == 2.0f)
							return;
						hardCollisionFX.resetPhase();
						hardCollisionFX.phaseTime = 1.5f;
						hardCollisionFX.phaseLength = 2.0f;
						// The timer records the vertical velocity and the speed at impact along
						// with its timing and label before arm() starts it.
						hardCollisionFX.impactTime = body.verticalVelocity.y;
						hardCollisionFX.lastDelta = body.speed;
						hardCollisionFX.label = "You just hit an object !";
						hardCollisionFX.arm();
						com.jme.math.Vector3f localVector3f = new com.jme.math.Vector3f();
						com.jme.math.Vector3f localVector3f1 = new com.jme.math.Vector3f();
						sim.physics.clearForces(getBodyId());
						com.jme.math.Vector3f localVector3f3 = this.sim.physics.getContactNormal(getBodyId());
						float CPhllc = this.sim.physics.getContactDepth(getBodyId());
						// push the body back out along the contact normal
						position.x +=3.0F * localVector3f3.x * CPhllc;
						position.y +=3.0F * localVector3f3.y * CPhllc;
						position.z +=3.0F * localVector3f3.z * CPhllc;
						// The new step keeps 80% of the old speed, pointed opposite the contact
						// normal; the old direction is discarded.
						float velocityMagnitude = (float)Math.sqrt(fpX*fpX + fpY*fpY +fpZ*fpZ);
						velocityMagnitude *= 0.8F;
						fpX = -velocityMagnitude * localVector3f3.x;
						fpY = -velocityMagnitude * localVector3f3.y;
						fpZ = -velocityMagnitude * localVector3f3.z;
						// Random jolts scale with timeStep, so their size per second does not
						// depend on frame rate; updateKinematics clears them on the next step.
						bumpRoll = (3.0f + (float)Math.random() * 3.0f) * this.sim.timeStep;
						bumpPitch = (5.0f + (float)Math.random() * 9.0f) * this.sim.timeStep;
						bodyImpactForce = (1.0f + (float)Math.random() * 2.0f) * this.sim.timeStep;
					}
				} catch(Exception e) {
					// Any failure in the physics calls ends the step without a response, leaving
					// position as updateKinematics set it.
					return;
				}
			}
		}
	}
	/**
	 * Roll and pitch share curve bellHillerC and yaw uses bellHillerD; rotorSpin is copied raw and
	 * shaped later in updateKinematics.
	 */
	private void loadInputs()
	{
		debugEnabled = sim.input.DebuginfoAxis;  
		hiGain = sim.input.TimeAxis;                                                                
		inputRoll = sim.input.rollAxis;                                                
		inputPitch = sim.input.pitchAxis;       
		inputYaw = sim.input.yawAxis;           
		rotorSpin = sim.input.spinAxis;           
		inputRoll  = Util.sign(inputRoll )  * Util.biasCurve(bellHillerC, Math.abs(inputRoll));
		inputPitch = Util.sign(inputPitch)  * Util.biasCurve(bellHillerC, Math.abs(inputPitch));
		inputYaw   = Util.sign(inputYaw  )  * Util.biasCurve(bellHillerD, Math.abs(inputYaw));
	}
	private void applyBodyCollision()	{                                                      
		// Load grows with rotor speed relative to maxRotorRPM and with side speed relative to
		// sideDragFactor: at full rpm and no side speed it is 0.3 before scaling.
		float f1 = 0.3F * rotorSpeed / this.maxRotorRPM + Math.abs(sideVelocity) / 10.0F / this.sideDragFactor;
		f1 = f1 * this.rotorLoadScale + this.hillAngle * this.hillForceScale;
		// Above 1000 rpm with debug off the pitch bump builds up each step; otherwise it decays by
		// 5% per call.
		if ((debugEnabled == 0.0f) && (rotorSpeed > 1000.0F))
			this.bumpPitch += f1 * sim.timeStep;
		else
			this.bumpPitch *= 0.95F;
		// The box is built once, on first use: a 0.2 by 0.2 square at height 0.1, moved by half of
		// wheelRadius along x.
		if (bodyBox == null)
		{
			Matrix3f rotation = new Matrix3f();
			rotation.setIdentity();

			Point3f corner0 = new Point3f();
			Point3f corner1 = new Point3f();
			Point3f corner2 = new Point3f();
			Point3f corner3 = new Point3f();

			Vector3f vertical = new Vector3f(1.0F, 0.0F, 0.0F);
			float f2;
			float f3;
			float f4;
			float f5;
			float f6;
			float f7;
			f2 = f3 = 0.1F;
			f4 = f5 = -0.1F;
			f6 = 0.1F;
			f7 = -0.1F;

			corner0.x = f4; corner0.y = f6; corner0.z = f7;
			corner1.x = f2; corner1.y = f6; corner1.z = f7;
			corner2.x = f2; corner2.y = f6; corner2.z = f3;
			corner3.x = f4; corner3.y = f6; corner3.z = f3;

			this.bodyBox = new Wing(rotation, vertical, corner0, corner1, corner2, corner3, this.options, 0);

			Vector3f localVector = new Vector3f(this.wheelRadius / 2.0F, 0.0F, 0.0F);
			this.bodyBox.moveBy(localVector);
		}
		if (this.bodyBox != null) {
			this.body.blendWeight = 0;
			super.body.groundContact.friction = 1000000.0F;
			this.bodyBox.updateFromBody(super.body);
			// The box's lift pushes the pitch bump back down, weighted by hardCrashScale.
			this.bumpPitch -= 0.05F * this.bodyBox.lift * sim.timeStep * this.hardCrashScale;
		}                                                                                                       
	} 
	float leftContact = 0.0f;
	float rightContact = 0.0F;
	/**
	 * The sensors are created lazily on the first call: the left one is offset along +z and the
	 * right one along +x, each by half of wheelRadius.
	 */
	void updateSensors()
	{
		// create the left and right sensor boxes if needed

		if (leftSensor == null)
		{
			leftSensor = createSensorBox();
			Vector3f localVector1 = new Vector3f(0.0F, 0.0F, this.wheelRadius / 2.0F);
			leftSensor.moveBy(localVector1);
		}

		if (rightSensor == null)
		{
			rightSensor = createSensorBox();
			Vector3f localVector2 = new Vector3f(this.wheelRadius / 2.0F, 0.0F, 0.0F);
			rightSensor.moveBy(localVector2);
		}
		if ((this.leftSensor == null) || (this.rightSensor == null)) {
			// nothing to update without both sensors
		} else {

			super.body.blendWeight = 0.0F;
			super.body.groundContact.friction = 1000000.0F;
			Vector3f localVector3 = new Vector3f(body.verticalVelocity);
			// The velocity is moved into the body frame so that its x and z signs can decide which
			// way each sensor reading points.
			body.getInverseWorldMatrix().transform(localVector3);
			this.leftSensor.updateFromBody(body);
			this.rightSensor.updateFromBody(body);
			// Each reading is the length of the sensor's x vector, capped at 1 and then made
			// negative by the velocity direction, so it stays in -1..1.
			this.leftContact = this.leftSensor.x.length();
			this.rightContact = this.rightSensor.x.length();
			if (this.leftContact > 1.0F)
				this.leftContact = 1.0F;
			if (this.rightContact > 1.0F)
				this.rightContact = 1.0F;
			if (localVector3.x > 0.0F)
				this.leftContact = (-this.leftContact);
			if (localVector3.z < 0.0F)
				this.rightContact = (-this.rightContact);
			Util.sanitize(this.leftContact);
			Util.sanitize(this.rightContact);
		}
	}
	/**
	 * Builds the same small flat square used for bodyBox, centred on the body with identity
	 * rotation, so callers position it with moveBy.
	 */
	private Wing createSensorBox() {
		Matrix3f rotation = new Matrix3f();
		rotation.setIdentity();

		Point3f corner0 = new Point3f();
		Point3f corner1 = new Point3f();
		Point3f corner2 = new Point3f();
		Point3f corner3 = new Point3f();

		Vector3f vertical = new Vector3f(1.0F, 0.0F, 0.0F);
		float f2;
		float f3;
		float f4;
		float f5;
		float f6;
		float f7;
		f2 = f3 = 0.1F;
		f4 = f5 = -0.1F;
		f6 = 0.1F;
		f7 = -0.1F;

		corner0.x = f4; corner0.y = f6; corner0.z = f7;
		corner1.x = f2; corner1.y = f6; corner1.z = f7;
		corner2.x = f2; corner2.y = f6; corner2.z = f3;
		corner3.x = f4; corner3.y = f6; corner3.z = f3;

		return new Wing(rotation, vertical, corner0, corner1, corner2, corner3, options, 0);
	}
	/**
	 * Zero, negative values and NaN all give -1; only values strictly greater than zero give 1.
	 */
	private int sign2(float f) {
		if (f > 0.0F){
			return 1; 
		}else	{
			return -1;
		}
	} 
	/**
	 * The whole part picks the segment and the fractional part the blend; the sign is dropped, so
	 * -1.5 and 1.5 return the same value. Above the table, i is clamped to the last segment but
	 * frac keeps only the fraction, so 6.5 with five entries gives the midpoint of entries 3 and
	 * 4.
	 */
	private float interpolateTableA(float throttle) {
		int i = (int)throttle;
		int sgn = sign2(i);
		i = Math.abs(i);
		float frac = Math.abs(throttle);
		frac -= i;
		if (i >= throttleCurveA.length - 1)
			i = throttleCurveA.length - 2;

		return throttleCurveA[i] + frac * (throttleCurveA[(i + 1)] - throttleCurveA[i]);
	}
	private float interpolateTableB(float throttle) {
		int i = (int)throttle;
		int sgn = sign2(i);
		i = Math.abs(i);
		float frac = Math.abs(throttle);
		frac -= i;
		if (i >= throttleCurveB.length - 1)
			i = throttleCurveB.length - 2;

		return throttleCurveB[i] + frac * (throttleCurveB[(i + 1)] - throttleCurveB[i]);
	}
	/**
	 * Maps bands at and above 18 to step values, for example 25 gives 8 and anything above 30
	 * gives 0; values of 18 or less are returned unchanged.
	 */
	private float quantizeAngle(float angle) {
		if (angle > 30)
			angle = 0.0f;
		else if (angle > 29.0f)
			angle = 1.0f;
		else if (angle > 28.0f)
			angle = 2.0f;
		else if (angle > 27.0f)
			angle = 4.0f;
		else if (angle > 26.0f)
			angle = 6.0f;
		else if (angle > 24.0f)
			angle = 8.0f;
		else if (angle > 22.0f)
			angle = 10.0f;
		else if (angle > 20.0f)
			angle = 12.0f;
		else if (angle > 19.0f)
			angle = 14.0f;
		else if (angle > 18.0f)
			angle = 16.0f;
		return angle;


	}
	/**
	 * Takes radians, as Math.sin does.
	 */
	private float sine(float angle) {
		float sinRaw = (float)Math.sin(angle);
		

		return sinRaw;
	}

	/**
	 * Returns a target rotor rpm, or 0 when force is disabled or options.mode is 1 or 2. Flag 1
	 * returns the energy-limited speed directly.
	 */
	private float computeForce(float c, float epufKontrola1, float epufPitch) {
		if (maxCustomForce <= 0.0F) return 0.0F;
		if( this.options.mode == 1.0f ) return 0;
		if( this.options.mode == 2.0f ) return 0;
		float f1 = 0.0F;
		if (epufKontrola1 == 1.0F) {
			f1 = computeSpeedLimit();
			kRotorEnergy = kF1(f1);
			return f1;
		}
		float f3 = 0.0F;

		// Maps pitch -1..1 onto table positions 0..4: pitch 0 gives index 2 (0.8 from A), and
		// -0.75 gives 0.5, which blends entries 0 and 1 to 0.25. The clamps keep i1+1 inside the
		// array.
		float f2 = (epufPitch + 1.0F) / 2.0F * (this.bellHillerA.length - 1);
		if (f2 >= this.bellHillerA.length - 1)
			f2 = this.bellHillerA.length - 1 - 0.001F;
		if (f2 <= 0.0F)
			f2 = 0.0001F;
		int i1 = (int)Math.floor(f2);
		float f4 = f2 - (float)Math.floor(f2);
		float f5 =0;

		if (c == 0.0F)
			f3 = this.bellHillerA[i1] + (this.bellHillerA[(i1 + 1)] - this.bellHillerA[i1]) * f4;
				else
					f3 = this.bellHillerB[i1] + (this.bellHillerB[(i1 + 1)] - this.bellHillerB[i1]) * f4;	
		// Passes 0 as the first argument, which lets computeSpeedTarget raise a low result to the
		// energy limit.
		f1 = computeSpeedTarget(f5, f3, f3 * this.maxRotorRPM);
		return f1;
	}
	/**
	 * Turns the target rpm f2 into a rotor energy, caps it, and converts back, so f8 equals f2
	 * unless the cap of maxRotorRPM times the square root of HK[4]*K1/rotorInertia is reached. It
	 * then moves from rotorSpeed toward that value at a rate-limited pace.
	 */
	private float computeSpeedTarget(float f, float f1, float f2) {
		float f3 = 0.0F;
		f3 = f2;
		float f4 = this.maxRotorRPM * this.rotorRadius / 20.0F;
		float f5 = f4 * f4 * this.bellHillerHK[4] * this.epufSnagaK1;
		float f6 = f2 * this.rotorRadius / 20.0F;
		float f7 = f6 * f6 * this.rotorInertia;
		if (f7 > f5)
			f7 = f5;
		float f8 = (float)Math.sqrt(f7 / this.rotorInertia) * 20.0F / this.rotorRadius;
		// A NaN result is replaced by 0 here, because NaN is never equal to itself.
		if (f8 != f8)
			f8 = 0.0F;
		if (f8 > 2.0F * this.maxRotorRPM)
			f8 = 2.0F * this.maxRotorRPM;
		// Rate limiting: with rotorSpeed 1000, target 1500, K3 1 and dt 0.01 the result is 1005;
		// with target 500, K2 10 and dt 0.01 it is 950.
		if (f3 > this.rotorSpeed)
			if (f8 > this.rotorSpeed)
				f8 = this.rotorSpeed + (f8 - this.rotorSpeed) * this.epufSnagaK3 * sim.timeStep;
			else
				f8 = this.rotorSpeed - (this.rotorSpeed - f8) * this.epufSnagaK2 * sim.timeStep;
		else {
			f8 = this.rotorSpeed - (this.rotorSpeed - f3) * this.epufSnagaK2 * sim.timeStep;
		}
		// The limit is read before kRotorEnergy is reset to match f8, so it reflects the energy
		// from before this step.
		float f9 = computeSpeedLimit();
		this.kRotorEnergy = kF1(f8);
		if (this.epufSnagaK1 == 0.0F)
			f8 = f1 * this.maxRotorRPM;
		if (f8 > f9)
		{
		}
		else if (f8 < f9 - 100.0F) { if (f == 0.0F) f8 = f9; }
		return f8;
	}
	/**
	 * Drains and refills kRotorEnergy and converts it back to rpm, capped at topAutoRPM. The
	 * branch depends on whether the model's up axis still points up in world space.
	 */
	private float computeSpeedLimit()
	{
		float f1 = rotorSpeed / 60.0F * (this.rotorRadius * 3.0F);
		if (Math.abs(this.sideVelocity) < this.sideDragFactor * 0.001F)
			this.sideVelocity = 0.0F;
		if (this.sideVelocity != this.sideVelocity)
			this.sideVelocity = 0.0F;                
		Vector4f upVector = new Vector4f(0, 1, 0, 0);
		this.modelMatrix.transform(upVector);
		float f2 = this.sideVelocity;
		// Side speeds smaller than 0.45 of sideDragFactor are replaced by that minimum, with the
		// sign taken from sign2 of rotorInertia.
		if (Math.abs(this.sideVelocity) < this.sideDragFactor * 0.45F) f2 = sign2(this.rotorInertia) * this.sideDragFactor * 0.45F;
		this.kRotorEnergy -= Math.abs(pitchTorque) * dtScale * 0.09F;
		float f3 = rotorSpeed;
		// Below 300 rpm the drain uses 100 rpm, so slow rotors still lose energy at a fixed
		// minimum rate.
		if (f3 < 300.0F) f3 = 100.0F;
		this.kRotorEnergy -= f3 * dtScale * 0.009F;
		this.kRotorEnergy -= Math.abs(bumpRoll)  * dtScale * 250.0F;                                    
		this.kRotorEnergy -= Math.abs(this.bumpPitch) * dtScale * 750.0F;   
		this.kRotorEnergy -= Math.abs(bodyImpactForce) * dtScale * 250.0F;   
		if (this.kRotorEnergy < 0.0F)                                                 
			this.kRotorEnergy = 0.0F;
		if (upVector.y > 0.0)
		{
			if ((this.position.y < 1.0F) && (f2 < 0.0F))
				this.kRotorEnergy += f2 * dtScale;
			else
			{
				// PHIm and PHIb of the same sign, matching the up direction, add energy; the
				// low-rpm term also needs a side speed under half of sideDragFactor.
				if ((PHIm < 0.0F) && (this.PHIb < 0.0F) && (Math.abs(this.sideVelocity) < this.sideDragFactor * 0.5F))
					this.kRotorEnergy += PHIm * this.autoLowRPMGainCoef * (this.PHIb / this.bellHillerHP) * this.sideDragFactor * dtScale;
				if ((PHIm < 0.0F) && (this.PHIb < 0.0F))
					this.kRotorEnergy += PHIm * this.autoDownGainCoef * (this.PHIb / this.bellHillerHP) * this.sideDragFactor * dtScale;
				this.kRotorEnergy -= f2 * dtScale;
				if (f2 < 0.0F)
					this.kRotorEnergy -= this.autoExtraGainCoef * f2 * dtScale;
			}
		}
		else
		{
			if ((PHIm > 0.0F) && (this.PHIb > 0.0F) && (Math.abs(this.sideVelocity) < this.sideDragFactor * 0.5F))
				this.kRotorEnergy += PHIm * this.autoLowRPMGainCoef * (this.PHIb / this.bellHillerHP) * this.sideDragFactor * dtScale;
			if ((PHIm > 0.0F) && (this.PHIb > 0.0F))
				this.kRotorEnergy += PHIm * this.autoDownGainCoef * (this.PHIb / this.bellHillerHP) * this.sideDragFactor * dtScale;
			this.kRotorEnergy += f2 * dtScale;
			if (f2 > 0.0F)
				this.kRotorEnergy += this.autoExtraGainCoef * f2 * dtScale;
		}
		if (this.kRotorEnergy < 0.0F) this.kRotorEnergy = 0.0F;

		// This is the inverse of kF1: energy divided by the kF1 factor, square-rooted, then scaled
		// back to rpm.
		float f4 = 60.0F * (float)Math.sqrt(this.kRotorEnergy / (this.currentMass * 2.0F * this.bellHillerK2 * (this.airDensity / 100.0F))) / (this.rotorRadius * 3.0F);
		if (f4 > this.topAutoRPM) f4 = this.topAutoRPM;                                
		return f4;
	}
	/**
	 * Squares an rpm-based speed and multiplies it by mass, bellHillerK2 and air density/100. For
	 * example, rpm 600 with radius 1 gives 30 squared, or 900, times that factor.
	 */
	private float kF1(float rpm) {
		float fi1 = rpm * this.rotorRadius * 3.0F / 60.0F;
		return fi1 * fi1 * (this.currentMass * 2.0F * this.bellHillerK2 * (this.airDensity / 100.0F));
	}
	private float computeForce1() {
		if (maxCustomForce <= 0.0F) return 0.0F;
		if( this.options.mode == 1.0f ) return 0;
		if( this.options.mode == 2.0f ) return 0;
		// Uses the value stored by setThrottle, and passes 1 so that the lift to the energy limit
		// is skipped.
		float f2 = computeSpeedTarget(1, 1, speedTarget);
		return f2;
	}
	private void setThrottle(float throttle) {
		speedTarget = throttle;
	}
	private float getSpeed3() {
		return rotorSpeed;
	}
	/**
	 * Clamps to 0..maxRotorRPM before storing.
	 */
	private void setSpeed3(float speed) {
		if (speed < 0.0F) speed = 0.0F;
		if (speed > this.maxRotorRPM) speed = this.maxRotorRPM;
		rotorSpeed = speed;
	}

	/**
	 * Returns degrees. An input of rotorRadius*pi/2 gives asin(0.5), which is 30 degrees; inputs
	 * beyond rotorRadius*pi give NaN from asin.
	 */
	private float angleFromSine(float sine) {
		float angle = (float)Math.asin(sine / (float)(this.rotorRadius * 3.1415926535897931D));
		angle /= 1.5707963267948966D;
		angle *= 90.0F;
		return angle;
	}

	/**
	 * Only x, y and z are scaled and w is left alone; a zero-length vector produces NaN
	 * components.
	 */
	private void normalize(Vector4f n) {
		float len = (float)Math.sqrt(n.x * n.x + n.y * n.y + n.z * n.z);
		n.x /= len;
		n.y /= len;
		n.z /= len;
	}
	/**
	 * All three anchor points take the new position and the step and previous-input values are
	 * cleared before setState, so the first step after a reset starts from rest.
	 */
	private void reset(RigidBody body, Point3f newPos, Point3f newTarget) {
		this.position.set(newPos);
		this.preTransformAnchor.set(newPos);
		this.originLocal.set(newPos);

		this.fpZ=this.fpX=this.fpY=0;

		this.prevSteer = 0.0F;
		this.prevYaw = 0.0F;
		this.prevRoll = 0.0F;

		setState(body, this.position.x, this.position.y, this.position.z, newTarget.x, newTarget.y, newTarget.z);
	}
}
