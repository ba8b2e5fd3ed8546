package com.cyvotia.heli;

import com.cyvotia.core.SceneUtil;
import com.cyvotia.core.Task;
import com.cyvotia.plane.AirflowModel;
import com.cyvotia.plane.OrientationSnapshot;
import com.jme.scene.Node;
import com.jmex.physics.DynamicPhysicsNode;
import com.jmex.physics.Joint;
import com.jmex.physics.JointAxis;
import java.util.Hashtable;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * Helicopter model that breaks apart on crash. Float fields such as headCreated, lastRoll,
 * initTimeB and lastThrottle are used as 0/1 flags. A part's density picks its crash handling: 20
 * is the rotor head, 10 is the tail, 1 is a generic part that can break off.
 */
public class HeliModel2 extends ModelBase {

	float flybarDelayCoef = 0.3f;
	float flyBarMixRate = 1.8f;
	float cyclicForceCoef = 2.0f;
	private OrientationSnapshot bodyGeometry = null;
	private float pitchRate = 0.0f;
	private float yawRate = 0.0f;
	private float angVelZ = 0.0f;
	private Point3f position = new Point3f(0.0f, 0.0f, 0.0f);
	private Point3f prevForward = new Point3f(0.0f, 0.0f, 0.0f);
	private Point3f prevUp = new Point3f(0.0f, 0.0f, 0.0f);
	private Vector4f thrustVector = new Vector4f(0.0f, 1.0f, 0.0f, 0.0f);
	private Vector4f verticalForce = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);
	private Vector4f rollTorque = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);
	private Vector4f dragVector = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);
	private float vertCrashSpeed = 110000.0f;
	private float gravity2 = 9.81f;
	private volatile float debugEnabled = 0.0f;
	private volatile float sideLiftCoef = 0.0f;
	private volatile float collective2 = 0.0f;
	private MotionState[] parts = null;
	com.jme.math.Vector3f maxWorldVelocity = new com.jme.math.Vector3f();
	com.jme.math.Vector3f angularVelocity = new com.jme.math.Vector3f();
	float prevThrottle = 0.0f;
	float headCreated = 0.0f;
	float initTimeB = 0.0f;
	float lastRoll = 0.0f;
	float resetTimer = 0.0f;
	float lastThrottle = 0.0f;
	String movableDiskName = "movabledisk";
	String paddleDiskPart = "paddledisk";
	String paddle1Part = "paddle1";
	String paddle2Part = "paddle2";
	String spindleName = "spindle";
	String mainBlade1Name = "mainblade1";
	String mainBlade2Name = "mainblade2";
	String mainBlade3Part = "mainblade3";
	String mainBlade4Part = "mainblade4";
	String mainBlade1aPart = "mainblade1a";
	String mainBlade2aPart = "mainblade2a";
	String tailBlade1Part = "tailblade1";
	String tailBlade2Part = "tailblade2";
	Joint mainJoint = null;
	Joint grip1Joint = null;
	Joint grip2Joint = null;
	Joint blade1Joint = null;
	Joint blade2Joint = null;
	Joint paddle1Joint = null;
	Joint paddle2Joint = null;
	JointAxis blade1Axis = null;
	JointAxis blade2Axis = null;
	DynamicPhysicsNode movableDiskBody = null;
	DynamicPhysicsNode paddle2Body = null;
	DynamicPhysicsNode mainBlade1Body = null;
	DynamicPhysicsNode mainBlade2Body = null;
	DynamicPhysicsNode mainBlade3Body = null;
	DynamicPhysicsNode mainBlade4Body = null;
	DynamicPhysicsNode mainBlade1aBody = null;
	DynamicPhysicsNode headPartBody = null;
	DynamicPhysicsNode spindleBody = null;
	DynamicPhysicsNode heliBody = null;
	float randomValue = 0.0f;
	float blade1BreakChance = 0.33f;
	float blade2BreakChance = 0.33f;
	float paddle1SpinChance = 0.26f;
	float paddle1ContactChance = 0.25f;
	float paddle2ContactChance = 0.25f;
	Node collisionNode = null;
	Hashtable collisionData = null;
	AirflowModel airflowModel = null;
	float frontalArea = 0.0f;
	float sideArea = 0.0f;
	float airDensity = 0.0f;
	float yawTorque = 0.0f;
	float pitchTorque = 0.0f;
	float mass = 0.0f;

	// Per-frame update: runs the reset timer, breaks off damaged parts, builds the rotor head
	// joints after a crash and applies rotor forces and the yaw rate to the root body.
	private void updateState(Task task) {
		// Cleared at the start of each frame so that this frame's force sums do not carry values
		// over from the previous frame.
		verticalForce.scale(0.0f);
		rollTorque.scale(0.0f);
		solver.solve(body, heliState);
		if (heliState.throttle == 1.0f) {
			applyRotorForces();
		}
		// Phase 2 is set only when the broken head keeps spinning (see the spin chance below).
		// That case turns tailAngle on, which later drives the yaw override.
		if (headCreated == 1.0f) {
			if (heliState.phase == 2.0f) {
				tailAngle = 1.99f;
			} else {
				tailAngle = 0.00f;
			}
		}
		// The reset timer runs only after a crash (lastRoll is set when the head breaks).
		// lastThrottle makes the landscape reload happen once per crash.
		if (lastRoll == 1.0f) {
			resetTimer = resetTimer + rotor.frameTime;
			if (resetTimer > rotor.resetThreshold && lastThrottle == 0.0f) {
				SceneUtil.loadLandscape(rotor, rotor.aileType, rotor.ailePath, rotor.elevType, rotor.elevPath, true);
				lastThrottle = 1.0f;
			}

			//----- reset command ------------
			if (task != null) {
				// This pushes the timer past the threshold. The check above has already run this
				// frame, so the reload happens on the next frame.
				if (task.kind == Task.KIND_SLOT_14) {
					System.out.println("heli model - reset command accepted ");
					resetTimer = rotor.resetThreshold + 1.0f;
				}
			}
		}
		boolean triggerA = false;
		MotionState triggerFirer = null;
		// First pass: a pending break request on any head part (density 20) marks the whole
		// assembly for breaking.
		for (int j = 0; j < parts.length; j++) {
			MotionState motionStateA = parts[j];
			if (motionStateA.getHeading() == 1.0f) {
				if (motionStateA.getDensity() == 20.0f) {
					triggerA = true;
				}
			}
		}

		// Breaking the head also requests a break on every tail part (density 10), so head and
		// tail always come apart in the same frame.
		if (triggerA == true) {
			for (int j = 0; j < parts.length; j++) {
				MotionState motionStateA = parts[j];
				if (motionStateA.getDensity() == 20.0f) {
					motionStateA.setHeading(1.0f);
				}
				if (motionStateA.getDensity() == 10.0f) {
					motionStateA.setHeading(1.0f);
				}
			}
		}

		for (int j = 0; j < parts.length; j++) {
			MotionState motionStateA = parts[j];
			// Drag 1 marks a part as already handled, so each part is detached or removed at most
			// once.
			if (lastRoll == 1.00f && angularVelocity.length() > motionStateA.getSizeZ()
					&& motionStateA.getDrag() == 0.0f && motionStateA.getDensity() != 20.0f) {
				if (motionStateA.getDensity() == 10.0f) {
					rotor.shaftLimit.removePart(getScene(), motionStateA.getName());
					motionStateA.setDrag(1.0f);
				} else {
					rotor.shaftLimit.createPart(getScene(), motionStateA.getName(), motionStateA.getFriction());
					motionStateA.setDrag(1.0f);
				}
			}

			if (Math.abs(angularVelocity.y) > vertCrashSpeed && motionStateA.getDensity() == 20.0f) {
				motionStateA.setHeading(1.00f);
			}

			// Heading 1 is a one-frame break request. It is cleared at the end of this block
			// whether or not the part was handled.
			if (motionStateA.getHeading() == 1.0f) {
				if (motionStateA.getDrag() == 0.0f) {
					if (motionStateA.getDensity() == 20.0f) {
						// ------ rotor head break-up -------
						String sysIndex = "";
						// Replacement parts for the second head take the suffix "1", e.g.
						// "mainblade1" becomes "mainblade11". Any other head name uses the
						// unsuffixed set.
						if (motionStateA.getName().equals(movableDiskName + "1")) {
							sysIndex = "1";
						}
						// Marked handled before any parts are created, so a later request on this
						// part is ignored.
						motionStateA.setDrag(1.0f);
						rotor.rotorFlag = 1.0f;
						System.out.println("Action REMOVE on part: " + motionStateA.getName());
						rotor.shaftLimit.removePart(getScene(), motionStateA.getName());
						rotor.shaftLimit.removePart(getScene(), paddleDiskPart + sysIndex);
						System.out.println("Create head parts " + motionStateA.getName());
						mainBlade1Body = rotor.shaftLimit.createPart(getScene(), mainBlade1Name + sysIndex,
								motionStateA.getFriction());
						mainBlade2Body = rotor.shaftLimit.createPart(getScene(), mainBlade2Name + sysIndex,
								motionStateA.getFriction());
						mainBlade3Body = rotor.shaftLimit.createPart(getScene(), mainBlade3Part + sysIndex,
								motionStateA.getFriction());
						mainBlade4Body = rotor.shaftLimit.createPart(getScene(), mainBlade4Part + sysIndex,
								motionStateA.getFriction());
						mainBlade1aBody = rotor.shaftLimit.createPart(getScene(), mainBlade1aPart + sysIndex,
								motionStateA.getFriction());
						headPartBody = rotor.shaftLimit.createPart(getScene(), mainBlade2aPart + sysIndex,
								motionStateA.getFriction());
						spindleBody = rotor.shaftLimit.createPart(getScene(), spindleName + sysIndex,
								motionStateA.getFriction());
						heliBody = rotor.shaftLimit.getRootBody(getScene());
						if (mainBlade3Body != null) {
							mainBlade3Body.setAngularVelocity(new com.jme.math.Vector3f((float) Math.random() * 3f,
									3f + (float) Math.random() * 3f, (float) Math.random() * 3f));
							mainBlade3Body.setLinearVelocity(new com.jme.math.Vector3f((float) Math.random() * 3f,
									5f + (float) Math.random() * 10f, (float) Math.random() * 3f));
						}
						if (mainBlade4Body != null) {
							mainBlade4Body.setAngularVelocity(new com.jme.math.Vector3f((float) Math.random() * 3f,
									3f + (float) Math.random() * 3f, (float) Math.random() * 3f));
							mainBlade4Body.setLinearVelocity(new com.jme.math.Vector3f((float) Math.random() * 3f,
									5f + (float) Math.random() * 10f, (float) Math.random() * 3f));
						}
						if (mainBlade1Body == null) {
							System.out.println(mainBlade1Name + sysIndex + " not found");
						}
						if (mainBlade2Body == null) {
							System.out.println(mainBlade2Name + sysIndex + " not found");
						}
						if (mainBlade1aBody == null) {
							System.out.println(mainBlade1aPart + sysIndex + " not found");
						}
						if (headPartBody == null) {
							System.out.println(mainBlade2aPart + sysIndex + " not found");
						}
						if (spindleBody == null) {
							System.out.println(spindleName + " not found");
						}
						headCreated = 1.0f;
						lastRoll = 1.0f;
						heliState.phase = 1.0f;
						if (mainBlade1Body != null) {
							if (mainBlade2Body != null) {
								com.jme.math.Vector3f upAxis = new com.jme.math.Vector3f(0.0f, 1.0f, 0.0f);
								// Hinge axes are taken from the root body's current rotation, so
								// the joints match the body's orientation at the moment of the
								// crash.
								com.jme.math.Vector3f upAxisWorld = heliBody.getLocalRotation().toRotationMatrix()
										.mult(upAxis);
								com.jme.math.Vector3f sideAxis = new com.jme.math.Vector3f(0.0f, 0.0f, 1.0f);
								com.jme.math.Vector3f sideAxisWorld = heliBody.getLocalRotation().toRotationMatrix()
										.mult(sideAxis);
								com.jme.math.Vector3f backAxis = new com.jme.math.Vector3f(0.0f, 0.0f, -1.0f);
								com.jme.math.Vector3f backAxisWorld = heliBody.getLocalRotation().toRotationMatrix()
										.mult(backAxis);
								float accelerationLimit = 0.0f;
								float maxForce = 0.0f;
								if (mainBlade1aBody != null) {
									blade1Joint = rotor.shaftLimit.getPhysicsSpace().createJoint();
									blade1Joint.attach(mainBlade1Body, mainBlade1aBody);
									blade1Axis = blade1Joint.createRotationalAxis();
									blade1Axis.setDirection(sideAxisWorld);
									// Limits are in radians. 0.3455752 is about 0.11π (20°),
									// 0.7853982 is π/4 (45°) and 1.0995574 is 0.35π (63°).
									blade1Axis.setPositionMinimum(0.3455752f);
									blade1Axis.setPositionMaximum(0.7853982f);
									com.jme.math.Vector3f pp = getBoundsCenter(
											rotor.shaftLimit.findSpatial(mainBlade1Name + sysIndex, collisionNode));
									// The hinge sits at the blade's inner edge. With a center x of
									// 1.0 and a width of 0.8, the anchor is at 0.6. Blade 2 below
									// uses +width/2, so it hinges on the opposite edge.
									float offSetA1 = -measureWidth(
											rotor.shaftLimit.findSpatial(mainBlade1Name + sysIndex, collisionNode)) / 2f
											+ pp.x;
									blade1Joint.setAnchor(new com.jme.math.Vector3f(offSetA1, pp.y, 0));
								}
								if (headPartBody != null) {
									blade2Joint = rotor.shaftLimit.getPhysicsSpace().createJoint();
									blade2Joint.attach(mainBlade2Body, headPartBody);
									blade2Axis = blade2Joint.createRotationalAxis();
									blade2Axis.setDirection(backAxisWorld);
									blade2Axis.setPositionMinimum(0.3455752f);
									blade2Axis.setPositionMaximum(1.0995574f);
									com.jme.math.Vector3f pp = getBoundsCenter(
											rotor.shaftLimit.findSpatial(mainBlade2Name + sysIndex, collisionNode));
									float offSetA2 = measureWidth(
											rotor.shaftLimit.findSpatial(mainBlade2Name + sysIndex, collisionNode)) / 2f
											+ pp.x;
									blade2Joint.setAnchor(new com.jme.math.Vector3f(offSetA2, pp.y, 0));
								}
								if (spindleBody != null && heliBody != null) {
									mainJoint = rotor.shaftLimit.getPhysicsSpace().createJoint();
									mainJoint.attach(heliBody, spindleBody);
									JointAxis axis = mainJoint.createRotationalAxis();
									com.jme.math.Vector3f ancor2 = rotor.shaftLimit.getAnchor(getScene(),
											spindleName + sysIndex);
									// Only the spindle's height is kept, so the main joint and
									// both grips sit on the vertical axis through the origin. The
									// grips then land at ±shift1.
									ancor2.x = 0;
									ancor2.z = 0;
									System.out.println("HeliModelV3 spindle ancor=" + ancor2);
									if (ancor2 != null) {
										mainJoint.setAnchor(ancor2);
									}
									axis.setDirection(upAxisWorld);
									// Caps how fast the spindle motor can reach its desired
									// velocity.
									axis.setAvailableAcceleration(200.0f);
									grip1Joint = rotor.shaftLimit.getPhysicsSpace().createJoint();
									grip1Joint.attach(spindleBody, mainBlade1Body);
									JointAxis axis1 = grip1Joint.createRotationalAxis();
									axis1.setDirection(upAxisWorld);
									// ±2.042035 is ±0.65π, about ±117° of swing for each grip.
									axis1.setPositionMinimum(-2.042035f);
									axis1.setPositionMaximum(2.042035f);
									float shift1 = measureWidth(
											rotor.shaftLimit.findSpatial(spindleName + sysIndex, collisionNode)) / 2f;
									System.out.println(
											"HeliModelV3 grip1 ancor=" + (-shift1 + ancor2.x) + "," + ancor2.y + ","
													+ (0));
									grip1Joint.setAnchor(new com.jme.math.Vector3f(-shift1 + ancor2.x, ancor2.y, 0));
									grip2Joint = rotor.shaftLimit.getPhysicsSpace().createJoint();
									grip2Joint.attach(spindleBody, mainBlade2Body);
									JointAxis axis2 = grip2Joint.createRotationalAxis();
									axis2.setDirection(upAxisWorld);
									axis2.setPositionMinimum(-2.042035f);
									axis2.setPositionMaximum(2.042035f);
									System.out.println(
											"HeliModelV3 grip2 ancor=" + (shift1 + ancor2.x) + "," + ancor2.y + ","
													+ (0));
									grip2Joint.setAnchor(new com.jme.math.Vector3f(shift1 + ancor2.x, ancor2.y, 0));
									/// add randomness
									randomValue = (float) Math.random();
									// With chance 0.26 the head keeps spinning at 5.2 rad/s and
									// the phase becomes 2. Otherwise the motor is stopped and each
									// blade hinge is locked into a random narrow range.
									if (randomValue < paddle1SpinChance) {
										heliState.phase = 2.0f;
										axis.setDesiredVelocity(5.20f);
									} else {
										axis.setDesiredVelocity(0.0f);
										if (blade1Axis != null) {
											// val lies in roughly ±0.35π. For val = 0.6 the hinge
											// is limited to [0.3, 0.6].
											float val = ((float) Math.random() - 0.5f) * (float) Math.PI * 0.7f;
											if (val > 0) {
												blade1Axis.setPositionMinimum(val / 2f);
												blade1Axis.setPositionMaximum(val);
											} else {
												blade1Axis.setPositionMinimum(-val);
												blade1Axis.setPositionMaximum(-val / 2f);
											}
										}
										if (blade2Axis != null) {
											float val = ((float) Math.random() - 0.5f) * (float) Math.PI * 0.7f;
											if (val > 0) {
												blade2Axis.setPositionMinimum(val / 2f);
												blade2Axis.setPositionMaximum(val);
											} else {
												blade2Axis.setPositionMinimum(-val);
												blade2Axis.setPositionMaximum(-val / 2f);
											}
										}
									}
									movableDiskBody = rotor.shaftLimit.createPart(getScene(),
											paddle1Part + sysIndex, motionStateA.getFriction());
									randomValue = (float) Math.random();
									// With chance 0.25 the paddle is thrown off with an upward
									// velocity. Otherwise it stays jointed to the spindle.
									if (randomValue < paddle1ContactChance) {
										movableDiskBody
												.setAngularVelocity(new com.jme.math.Vector3f((float) Math.random() * 1f,
														3f + (float) Math.random() * 10f,
														(float) Math.random() * 3f));
										movableDiskBody
												.setLinearVelocity(new com.jme.math.Vector3f((float) Math.random() * 1f,
														4f + (float) Math.random() * 10f,
														(float) Math.random() * 1f));
									} else {
										if (movableDiskBody != null) {
											paddle1Joint = rotor.shaftLimit.getPhysicsSpace().createJoint();
											paddle1Joint.attach(spindleBody, movableDiskBody);
										}
									}
									paddle2Body = rotor.shaftLimit.createPart(getScene(),
											paddle2Part + sysIndex, motionStateA.getFriction());
									randomValue = (float) Math.random();
									if (randomValue < paddle2ContactChance) {
										paddle2Body.setAngularVelocity(new com.jme.math.Vector3f((float) Math.random() * 3f,
												3f + (float) Math.random() * 10f, (float) Math.random() * 3f));
										paddle2Body.setLinearVelocity(new com.jme.math.Vector3f((float) Math.random() * 1f,
												4f + (float) Math.random() * 10f, (float) Math.random() * 1f));
									} else {
										if (paddle2Body != null) {
											paddle2Joint = rotor.shaftLimit.getPhysicsSpace().createJoint();
											paddle2Joint.attach(spindleBody, paddle2Body);
										}
									}
									randomValue = (float) Math.random();
									// The grip is released so the blade is held only by its hinge,
									// which now breaks above 20–120. Blade 2 below breaks above
									// 20–220.
									if (randomValue < blade1BreakChance && blade1Joint != null) {
										grip1Joint.detach();
										blade1Joint.setBreakingLinearForce(20f + (float) Math.random() * 100f);
										mainBlade1Body.setLinearVelocity(new com.jme.math.Vector3f((float) Math.random() * 5f,
												2f + (float) Math.random() * 16f, (float) Math.random() * 5f));
										if (blade1Axis != null) {
											randomValue = (float) Math.random() * (float) Math.PI * 0.7f;
										}
									}
									randomValue = (float) Math.random();
									if (randomValue < blade2BreakChance && blade2Joint != null) {
										grip2Joint.detach();
										blade2Joint.setBreakingLinearForce(20f + (float) Math.random() * 200f);
										mainBlade2Body.setLinearVelocity(new com.jme.math.Vector3f((float) Math.random() * 5f,
												2f + (float) Math.random() * 16f, (float) Math.random() * 5f));
										if (blade2Axis != null) {
											randomValue = (float) Math.random() * (float) Math.PI * 0.7f;
										}
									}
								} else {
									// Without a spindle there are no grips. Both blades are thrown
									// clear, held only by hinges that break above a random force.
									if (blade1Joint != null) {
										blade1Joint.setBreakingLinearForce(20f + (float) Math.random() * 100f);
									}
									if (blade2Joint != null) {
										blade2Joint.setBreakingLinearForce(20f + (float) Math.random() * 200f);
									}
									mainBlade1Body.setAngularVelocity(new com.jme.math.Vector3f((float) Math.random() * 3f,
											3f + (float) Math.random() * 3f, (float) Math.random() * 3f));
									mainBlade2Body.setAngularVelocity(new com.jme.math.Vector3f((float) Math.random() * 3f,
											3f + (float) Math.random() * 3f, (float) Math.random() * 3f));
									mainBlade1Body.setLinearVelocity(new com.jme.math.Vector3f((float) Math.random() * 3f,
											5f + (float) Math.random() * 10f, (float) Math.random() * 3f));
									mainBlade2Body.setLinearVelocity(new com.jme.math.Vector3f((float) Math.random() * 3f,
											5f + (float) Math.random() * 10f, (float) Math.random() * 3f));
								}
							}
						}
					}
					// Removing the tail also removes both tail blades. initTimeB enables the yaw
					// override further down.
					if (motionStateA.getDensity() == 10.0f) {
						// ------ tail break-up -------
						System.out.println("Action REMOVE on part: " + motionStateA.getName());
						rotor.shaftLimit.removePart(getScene(), motionStateA.getName());
						rotor.shaftLimit.removePart(getScene(), tailBlade1Part);
						rotor.shaftLimit.removePart(getScene(), tailBlade2Part);
						motionStateA.setDrag(1.0f);
						initTimeB = 1.0f;
					}
					if (motionStateA.getDensity() == 1.0f) {
						float hspeed = motionStateA.getVerticalSpeed();
						float vspeed = motionStateA.getHorizontalSpeed();
						if (vspeed > motionStateA.getSizeY() || hspeed > motionStateA.getSizeX()) {
							System.out.println("Action REMOVE on part: " + motionStateA.getName());
							rotor.shaftLimit.createPart(getScene(), motionStateA.getName(),
									motionStateA.getFriction());
							motionStateA.setDrag(1.0f);
						}
						float mult = 1f;
						if (vspeed < 0.3f && hspeed < 0.3f) {
							mult = 4f;
						}
						// When the part is nearly still (both speeds under 0.3), the energy limit
						// is four times higher, so resting contact does not break it. With radius
						// 5, the limit is 5 while moving and 20 when still.
						if (motionStateA.getKineticEnergy() > motionStateA.getRadius() * mult) {
							System.out.println("Action REMOVE on part: " + motionStateA.getName());
							DynamicPhysicsNode dp = rotor.shaftLimit.createPart(getScene(),
									motionStateA.getName(), motionStateA.getFriction());
							if (dp != null) {
								dp.setAngularVelocity(new com.jme.math.Vector3f((float) Math.random() * 6f,
										6f + (float) Math.random() * 10f, (float) Math.random() * 6f));
								dp.setLinearVelocity(new com.jme.math.Vector3f((float) Math.random() * 6f,
										6f + (float) Math.random() * 10f, (float) Math.random() * 6f));
							}
							motionStateA.setDrag(1.0f);
						}
					}
				}
				motionStateA.setHeading(0.0f);
			}
		}

		// Cleared before the step so values from the previous frame are not carried into it.
		maxWorldVelocity.set(0.00f, 0.00f, 0.00f);
		angularVelocity.set(0.00f, 0.00f, 0.00f);

		// Body state is read and forces are applied only when the simulation step reports success.
		// Otherwise this frame leaves the body untouched.
		if (rotor.shaftLimit.simulate(getScene(), collisionNode, timeStep * 1f, collisionData, this)) {
			prevThrottle = heliState.throttle;
			rotor.shaftLimit.applyTimeStep(getScene(), rotor.frameTime);
			rotor.shaftLimit.readBodyState(getScene(), body);
			position.set(body.predictedPosition);
			prevForward.set(body.lastPosition);
			prevUp.set(body.previousPosition);
			com.jme.math.Vector3f angVel = new com.jme.math.Vector3f();
			com.jme.math.Vector3f linVel = new com.jme.math.Vector3f();
			Vector3f cp = new Vector3f();
			// ---------- velocity computation ----------------
			rotor.shaftLimit.getRootBody(getScene()).getLinearVelocity(linVel);
			body.verticalVelocity.set(linVel.x, linVel.y, linVel.z);
			rotor.shaftLimit.getRootBody(getScene()).getAngularVelocity(angVel);
			cp.set(angVel.x, angVel.y, angVel.z);
			// cp holds the angular velocity in body coordinates. The flybar model below uses it.
			body.getInverseRotation().transform(cp);
			pitchRate = angVel.x * rotor.frameTime;
			angVelZ = angVel.z * rotor.frameTime;
			body.scratchPoint.x = angVel.x * rotor.frameTime;
			body.scratchPoint.z = angVel.z * rotor.frameTime;
			// ---------- rotor force computation ---------------
			com.jme.math.Vector3f force = new com.jme.math.Vector3f(thrustVector.x, thrustVector.y, thrustVector.z);
			float fakedPressureHeight = 0.0f;
			float scale = 1f;
			if (verticalForce.y > 0.0f) {
				// Roll and pitch are damped only while the rotor lifts and tailAngle is off (below
				// 0.2).
				if (tailAngle < 0.2f) {
					rollTorque.x = rollTorque.x - angVel.z * 0.1f;
					rollTorque.z = rollTorque.z - angVel.x * 0.1f;
				}
			}

			if (verticalForce.y > 0.0f) {
				// lift fades out while climbing
				if (body.verticalVelocity.y > 0.0f) {
					float cValue = 2f;
					float tt = body.verticalVelocity.y;
					if (tt > cValue) {
						tt = cValue;
					}
					// Lift fades linearly with climb speed. At vy = 1 it is scaled by (2−1)/2 =
					// 0.5, and at vy ≥ 2 it drops to 0. The line after then subtracts 10.001·vy as
					// vertical damping.
					verticalForce.y = verticalForce.y * (cValue - tt) / cValue;
				}
				verticalForce.y = verticalForce.y - body.verticalVelocity.y * 10.001f;
			}
			dragVector.scale(1.0f);
			force.x = force.x + verticalForce.x + dragVector.x;
			force.y = force.y + verticalForce.y + dragVector.y;
			force.z = force.z + verticalForce.z + dragVector.z;
			rotor.shaftLimit.getRootBody(getScene()).addForce(force, new com.jme.math.Vector3f(0.0f, 0.1f, 0.0f));

			float PERFORMANCE_RATIO = 5.5f;
			// ----------- flybar control approximation -----------
			float bladeNormal = 0.0f;
			Vector3f torque = new Vector3f();
			float time = 0.0f;
			float bladeX = bodyGeometry.posX * frontalArea;
			float bladeZ = bodyGeometry.yaw * frontalArea;
			time = flybarDelayCoef * 0.5f;
			airflowModel.update(rotor.frameTime,
					new Vector3f(cp.x * rotor.frameTime, cp.y * rotor.frameTime, cp.z * rotor.frameTime),
					bladeX, bladeZ, time);
			float flybarLiftCoef = airflowModel.getLiftCoef();
			float flybarDragCoef = airflowModel.getDragCoef();
			// constGravity·timeScale is g·timeStep/frameTime. When the two steps are equal, it is
			// g (9.81).
			float constGravity = gravity2 * timeStep;
			float timeScale = 1.0f / rotor.frameTime;
			// The terms multiplied by 0.0f add nothing, so this value depends on collective2, the
			// flybar lift, rollTorque.x and pitchTorque.
			float thrust = airDensity * mass * timeScale * constGravity * collective2 - flyBarMixRate * airDensity
					* mass * PERFORMANCE_RATIO * timeScale * constGravity * flybarLiftCoef
					- 0.0f * cp.z * timeScale * mass * cyclicForceCoef * 1e-05f - rollTorque.x * 10.0f
					+ 3.0f * pitchTorque * timeScale;
			Vector3f lift = new Vector3f(0.0f, thrust, 0.0f);
			Vector3f forceDir = new Vector3f(1.0f, 0.0f, 0.0f);
			body.getRotation().transform(lift);
			force.set(lift.x, lift.y, lift.z);
			com.jme.math.Vector3f posA = new com.jme.math.Vector3f(forceDir.x, forceDir.y, forceDir.z);
			// The same lift is applied up at +x and down at −x. Together they add no net force,
			// only a turning effect about the body's z axis.
			rotor.shaftLimit.getRootBody(getScene()).addForce(force, posA);
			// opposite force on the other side of the body
			lift = new Vector3f(0.0f, -thrust, 0.0f);
			forceDir = new Vector3f(-1.0f, 0.0f, 0.0f);
			body.getRotation().transform(lift);
			force.set(lift.x, lift.y, lift.z);
			posA = new com.jme.math.Vector3f(forceDir.x, forceDir.y, forceDir.z);
			rotor.shaftLimit.getRootBody(getScene()).addForce(force, posA);
			// Same scheme as above, built from sideLiftCoef, flybar drag, rollTorque.z and
			// yawTorque. It is applied at −z, with the opposing force at (0, 0.2, 1).
			thrust = sideArea * mass * timeScale * constGravity * sideLiftCoef
					- flyBarMixRate * airDensity * mass * PERFORMANCE_RATIO * timeScale * constGravity
							* flybarDragCoef
					- 0.0f * cp.x * timeScale * mass * cyclicForceCoef * 1e-05f
					- rollTorque.z * 10.0f + 3.0f * yawTorque * timeScale;
			lift = new Vector3f(0.0f, thrust, 0.0f);
			forceDir = new Vector3f(0.0f, 0.0f, -1.0f);
			body.getRotation().transform(lift);
			force.set(lift.x, lift.y, lift.z);
			posA = new com.jme.math.Vector3f(forceDir.x, forceDir.y, forceDir.z);
			rotor.shaftLimit.getRootBody(getScene()).addForce(force, posA);
			// opposite force on the other side of the body
			lift = new Vector3f(0.0f, -thrust, 0.0f);
			forceDir = new Vector3f(0.0f, 0.2f, 1.0f);
			body.getRotation().transform(lift);
			force.set(lift.x, lift.y, lift.z);
			posA = new com.jme.math.Vector3f(forceDir.x, forceDir.y, forceDir.z);
			rotor.shaftLimit.getRootBody(getScene()).addForce(force, posA);
			rotor.shaftLimit.getRootBody(getScene()).getAngularVelocity(posA);
			torque.set(posA.x, posA.y, posA.z);
			body.getInverseRotation().transform(torque);
			// The body's y angular velocity is replaced by yawRate per frame time. The x and z
			// components are kept from the simulation.
			torque.y = yawRate / rotor.frameTime;
			// After the tail has broken off and before any head is built, yaw is driven only by
			// tailAngle: 10 · 1.99 = 19.9 when it is on, 0 otherwise.
			if (initTimeB == 1.0f && headCreated == 0.0f && debugEnabled == 0.0f) {
				torque.y = 10f * tailAngle;
			}
			body.getRotation().transform(torque);
			posA.set(torque.x, torque.y, torque.z);
			// This sets the angular velocity directly instead of adding a torque, so it overrides
			// whatever rotation the simulation produced about y.
			rotor.shaftLimit.getRootBody(getScene()).setAngularVelocity(posA);
		}
	}
}
