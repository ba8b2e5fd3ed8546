/*
 * Simulates a model helicopter one fixed step at a time on top of ModelBase. nextFrame reads the
 * stick and switch values from simulation.dataTask, and simulateStep turns them into rotor RPM,
 * thrust, lift and drag, then integrates velocity and position; the result goes into bodyState,
 * where ground, water, wall and object contact adjust it before it is copied back. Rotor speed
 * comes either from the throttle curve through computeRotorSpeed or from a stored rotor energy
 * that computeEngineRpm drains and refills. The cyclic and tail inputs become per-step angular
 * increments held in windX, windY and windZ. Tuning values live in a text file of key-value lines
 * that readParams parses and writeParams rewrites. loadObject must succeed before attach does
 * anything, and attach must create airflow before resetState runs.
 */
package com.cyvotia.heli;

import com.cyvotia.control.FlightModel;
import com.cyvotia.core.DebugLog;
import com.cyvotia.core.ForceCalculator;
import com.cyvotia.core.CameraController;
import com.cyvotia.core.SampleHistory;
import com.cyvotia.core.SceneUtil;
import com.cyvotia.core.Task;
import com.cyvotia.plane.CrashTimer;
import com.cyvotia.plane.OrientationSnapshot;
import com.cyvotia.plane.RigidBody;
import com.cyvotia.plane.Wing;
import com.cyvotia.ac3d.ModelLoader;
import com.jme.scene.Node;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.StringTokenizer;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Point4f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public class HeliModel3 extends ModelBase
{
	/**
	 * Delay coefficient handed to airflow together with the flybar input; the damped cyclic branch
	 * (cyclicPowerReduceCoefF not 0) passes half of it.
	 */
	float flybarDelayCoef = 0.3F;
	/**
	 * Scales the flybar input angle, flybarSwashMix × cyclicPower/100 × 45° in radians; with
	 * cyclicPower 100 and the default 1.0 that is about 0.785 rad per unit stick, halved again in
	 * the damped branch.
	 */
	float flybarSwashMix = 1.0F;
	/**
	 * Full-stick roll rate in turns per second before the cyclicPower scaling: 1.8 × 360° ≈ 11.3
	 * rad/s, which with a 0.01 s step and cyclicPower 100 gives a limit of about 0.113 rad per
	 * step.
	 */
	float maxHeadRollRate = 1.8F;
	/**
	 * Pitch counterpart of maxHeadRollRate: 1.4 turns per second ≈ 8.8 rad/s at cyclicPower 100.
	 */
	float maxHeadPitchRate = 1.4F;
	/**
	 * Weight of the airflow offset taken away from the filtered cyclic. The clamped branch pins it
	 * to 0..1.9 and writes the clamp back into this field, so a larger value read from params is
	 * replaced on the first step.
	 */
	float flyBarMixRate = 1.8F;
	/**
	 * Share of the gap between the current and target head rate closed per step, multiplied by
	 * forceScale in applyRotorForces.
	 */
	float cyclicForceCoef = 2.0F;
	/**
	 * Zero selects the clamped flybar model in applyRotorForces and any other value the damped
	 * one; simulateStep also clamps it into 0..1 and uses it to cut thrust while the head rolls or
	 * pitches fast.
	 */
	float cyclicPowerReduceCoefF = 0.3F;
	/**
	 * Scales bladeAngleOffset = bladeRatio / 130 × rotorFlexCoef, so 13° of blade angle gives an
	 * offset of 0.1 at the default 1.0.
	 */
	private float rotorFlexCoef = 1.0F;
	/**
	 * Passed on to the sound listener as its scale and stored in params.
	 */
	private float bladeFlexCoef = 0.8F;
	/**
	 * Added to the fourth point of the active pitch curve to form the listener threshold.
	 */
	private float bladeRelStallDeg = 0.1F;
	private float verNumber = 0.0F;

	/**
	 * Receives the runtime class name in the constructor and appears only in console messages.
	 */
	private String modelName = "";

	/**
	 * Snapshot of orientation and stick data built in the constructor; nextFrame refreshes it at
	 * the start and end of every call, and applyRotorForces reads its aileron and elevator for the
	 * flybar.
	 */
	private OrientationSnapshot flightData = null;

	/**
	 * Crash sequence. State 0 means flying; every crash path calls reset, sets the phase times and
	 * a message and then calls arm, and nextFrame polls update each frame to show the message and
	 * to reset the model when the done phase comes.
	 */
	private CrashTimer crashState = new CrashTimer();

	private float throttleInput = 0.0F;

	/**
	 * Rotor blade angle in radians, advanced in updateCyclicPhase and wrapped back below 2π.
	 */
	private float rotorPhase = 0.0F;

	private float cyclicLimit = 0.5F;

	private float tailRotorDrive = 0.0F;

	private float tailRotorInput = 0.0F;

	private float swashRoll = 0.5F;

	private float swashPitch = 0.0F;

	private float governorState = 0.0F;

	private float headingScale = 1.0F;

	private float headingTrim = 0.0F;

	private float rollInput = 0.0F;

	private float pitchInput = 0.0F;

	private float autorotState = 0.0F;

	private float rotorSpeedCurrent = 0.0F;

	private float rotorSpeedPrev = 0.0F;

	private float engineRpm = 0.0F;

	private float prevRollRate = 0.0F;

	private float prevYawRate = 0.0F;

	private float prevPitchRate = 0.0F;

	private float engineRpmPrev = 0.0F;

	private float gearTarget = 0.0F;

	private float gearFlag = 0.0F;

	private float tailCollective = 0.0F;

	private float gearState = 1.0F;

	private float tailPitchValue = 0.0F;

	private float massFlag = 1.0F;

	/**
	 * Ring of recent positions. Once it holds 21 points simulateStep derives lastForce from
	 * entries 0, 3 and 6; resetState replaces it, so that force stays zero for the first steps
	 * after a reset.
	 */
	private SampleHistory sampleHistory = new SampleHistory(21);

	private SampleHistory shortHistory = new SampleHistory(25);

	private float altitudeFilter = 0.0F;

	private float altitudeRef = 1.7F;

	private float altitudeSpeed = 0.0F;

	/**
	 * Built from the three fields above at their initial values (0, 1.7, 0), because field
	 * initialisers run in declaration order; the later change of altitudeRef in the constructor
	 * does not reach it.
	 */
	private Point3f headPoint = new Point3f(altitudeFilter, altitudeRef, altitudeSpeed);

	private float trimRoll = 0.0F;

	private float trimPitch = 0.0F;

	private float trimYaw = 0.0F;

	private float fieldStrength = 0.0F;

	private float fieldDirection = 0.0F;

	private float fieldAngle = 0.0F;

	private float slopeX = 0.0F;

	private float slopeY = 0.0F;

	private float slopeZ = 0.0F;

	private float headingRate = 0.2617994F;

	private float headingRateMax = 0.05235988F;

	private float rotorSpeedLimit = 60.0F;

	private float rotorSpeedStep = 15.0F;

	private float rotorTorqueRef = 0.0F;

	private float rotorTorqueLimit = 0.0F;

	private float tailAngle = 40.0F;

	private Vector3f tailAxis = new Vector3f(0.0F, 1.0F, 0.0F);

	private float windX = 0.0F;

	private float windY = 0.0F;

	private float windZ = 0.0F;

	private float windForceSmooth;

	private float windForceCoef;

	private float windForceRef;

	private float landscapeBlendX = 0.0F;

	private float landscapeBlendY = 0.0F;

	private float landscapeBlendZ = 0.0F;

	private String landscapeDir = "landscapes/";

	private String landscapeName = "Farm Field LRes";

	private String modelsDir = "models/";

	private String modelFolder = "Raptor90";

	private float groundHeight = 0.0F;

	private float groundMinDist = 10.0F;

	private float frameTime = 0.0F;

	private float simFrameTime = 0.0F;

	private boolean sensorReady = true;

	private long lastUpdateNs = 0L;

	private long loopStepMs = 10L;

	private float[] forceBuffer = new float[16];

	private float[] forceBuffer2 = new float[4];

	/**
	 * Translation by the negated body position, rebuilt by updateMatrices together with the other
	 * three matrices.
	 */
	private Matrix4f negatedTranslation = new Matrix4f();

	private Matrix4f translationMatrix = new Matrix4f();

	/**
	 * Body-to-world rotation used by simulateStep for thrust and lift. updateMatrices refreshes it
	 * after the step, so each step uses the orientation left by the previous frame.
	 */
	private Matrix4f rotationMatrix = new Matrix4f();

	/**
	 * World-to-body rotation used to express the measured speed in the rotor frame.
	 */
	private Matrix4f inverseRotationMatrix = new Matrix4f();

	private float minX = -100000.0F;

	private float maxX = 100000.0F;

	private float minY = -100000.0F;

	private float maxY = 100000.0F;

	private float minZ = -100000.0F;

	private float maxZ = 100000.0F;

	private float groundOffset = 0.0F;

	/**
	 * Turns three positions, a mass and a time span into a force; see the two computeForce calls
	 * in simulateStep.
	 */
	private ForceCalculator forceCalc = new ForceCalculator();

	private Point3f contactPoint = new Point3f();

	private Point3f impactPoint = new Point3f();

	private Point3f anchorPoint = new Point3f();

	/**
	 * World position of the model that simulateStep integrates; prevPoint and lastPosition2 hold
	 * the two positions before it, and nextFrame copies it into bodyState and back out after
	 * contact handling.
	 */
	private Point3f accelPoint = new Point3f(0.0F, 0.0F, 0.0F);

	private Point3f prevPoint = new Point3f(0.0F, 0.0F, 0.0F);

	private Point3f lastPosition2 = new Point3f(0.0F, 0.0F, 0.0F);

	private float pitchAdvance = 0.0F;

	private float windDirection = 0.0F;

	private float windAngle = 0.0F;

	/**
	 * Work vector. Each step it is set from thrustDirBase plus ground-effect jitter, normalised,
	 * scaled by thrust and rotated into world space, so it ends up as the world thrust force that
	 * handleGroundContact then reads.
	 */
	private Vector4f thrustDir = new Vector4f(0.0F, 1.0F, 0.0F, 0.0F);

	/**
	 * Thrust axis in body space from the thrustVector key; the w of 1 set on reading is dropped
	 * because thrustDir is built with w 0.
	 */
	private Vector4f thrustDirBase = new Vector4f(0.0F, 1.0F, -0.08F, 0.0F);

	private float deltaAngle = 15.0F;

	private Vector4f gustVector = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);

	/**
	 * World velocity measured from the last position change; simulateStep then rotates it into
	 * body space in place.
	 */
	private Vector4f speedVect = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);

	private Vector4f speedVectCopy = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);

	private Vector4f mastSpeedVect = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);

	/**
	 * Body-space velocity in the rotor plane with y removed; applyRotorForces reads the previous
	 * step's value for the pitch-up term.
	 */
	private Vector4f rotPlaneSpeedVect = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);

	/**
	 * Only y enters the force sum; handleGroundContact zeroes it each frame before
	 * handleWaterContact may set it.
	 */
	private Vector4f buoyancyForce = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);

	private Vector4f liftVect = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);

	private Vector4f dragVect = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);

	/**
	 * Extra force from skid friction or water drag. nextFrame zeroes it before contact handling
	 * fills it, so each simulateStep uses the value from the previous frame's contact.
	 */
	private Vector4f dampingForce = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);

	private Vector4f dragDir = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);

	private Vector4f extraForce = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);

	private Vector3f lastForce = new Vector3f(0.0F, 0.0F, 0.0F);

	/**
	 * Only tested for ≤ 0, which stops the engine; resetState sets it to 1.
	 */
	private float engineHealth = 1E06F;

	/**
	 * Scales the maximum load the engine can carry in computeRotorSpeed; 0 bypasses the engine
	 * model and sets the RPM straight from throttle × topRpm.
	 */
	private volatile float enginePowerCoef = 1.0F;

	/**
	 * Per-second rate at which the RPM falls towards a lower value: each step moves by gap ×
	 * coefficient × simulation.bias.
	 */
	private volatile float engineBogDownCoef = 10.0F;

	/**
	 * Per-second rate at which the RPM climbs towards a higher reachable RPM, applied the same way
	 * as engineBogDownCoef.
	 */
	private volatile float engineSpeedUpCoef = 1.0F;

	/**
	 * Multiplies the head tilt outputs of updateCyclicPhase.
	 */
	private float headFlexCoef = 1.0F;

	private float speedMagnitude = 0.0F;

	private float verticalSpeed = 0.0F;

	private float sideSpeed = 0.0F;

	private float forwardSpeed = 0.0F;

	private float climbSpeed = 0.0F;

	private float turnSpeed = 0.0F;

	private float velX = 0.0F;

	private float velY = 0.0F;

	private float velZ = 0.0F;

	private float accelX;

	private float accelY;

	private float accelZ;

	private float timeStep;

	/**
	 * Extra thrust from speed in the rotor plane: gain = 1 + min(speed, topTranslationalSpeed) /
	 * topTranslationalSpeed × coef, so coef 0.2 at 5 m/s with a top of 10 gives 1.1.
	 */
	private float translationalThrustCoef = 0.0F;

	/**
	 * Speed at which the translational gain stops growing.
	 */
	private float topTranslationalSpeed = 10.0F;

	/**
	 * Tilts the head against rotor-plane speed each step: windX -= speed.z / 200 × coef and windZ
	 * += speed.x / 200 × coef.
	 */
	private float pitchUpCoef = 0.0F;

	/**
	 * Strength of the correction applyRotorForces adds from the tilt of world up in body space
	 * while that tilt is under 45°.
	 */
	private float conningCoef = 0.0F;

	/**
	 * With 1 and throttle hold off, simulateStep lets the governor hold governorRpm instead of
	 * following the throttle curve, except in normal mode with collective below −0.04.
	 */
	private float governorOn = 1.0F;

	/**
	 * One factor of the rotor energy constant bladeMass × 2 × energyCoef × rotorInertia / 100
	 * shared by computeEnginePower and computeEngineRpm.
	 */
	private float bladeMass = 0.1F;

	/**
	 * Five-point throttle curve for normal mode, as fractions of topRpm over stick −1..1;
	 * throtCurve2 is the idle-up curve. With these defaults stick 0 asks for 0.8 × topRpm.
	 */
	private float[] throtCurve1 = { 0.0F, 0.5F, 0.8F, 0.8F, 0.8F };

	private float[] throtCurve2 = { 1.0F, 1.0F, 1.0F, 1.0F, 1.0F };

	private float loPitch = -10.0F;

	/**
	 * Divides bladePitch in the autorotation energy gain, so pitch −5 with hiPitch 10 counts as
	 * −0.5; it also feeds nominalThrust at construction.
	 */
	private float hiPitch = 10.0F;

	private float bladeLiftAngle = 1.6F;

	/**
	 * Blade pitch in degrees at five stick points for normal mode, with pitchCurve2 for idle-up;
	 * point 4 also sets the engine's maximum load and point 3 the listener threshold.
	 */
	private float[] pitchCurve1 = { -1.0F, 0.0F, 6.11F, 8.0F, 10.0F };

	private float[] pitchCurve2 = { -10.0F, -5.0F, 0.0F, 5.0F, 10.0F };

	/**
	 * Tail pitch curves, subtracted from the yaw increment in rate-gyro mode; all zero by default,
	 * which subtracts nothing.
	 */
	private float[] tailPitchCurve1 = { 0.0F, 0.0F, 0.0F, 0.0F, 0.0F };

	private float[] tailPitchCurve2 = { 0.0F, 0.0F, 0.0F, 0.0F, 0.0F };

	/**
	 * 0 lets resetState take the start position and rotation from the menu; any other value keeps
	 * initModelPos and initModelRot.
	 */
	private float useModelInitPos = 0.0F;

	private Point3f initModelPos = new Point3f(2.0F, 0.02F, -5.0F);

	/**
	 * Start rotation in radians; the menu supplies degrees, which resetState converts with
	 * degToRad.
	 */
	private Point3f initModelRot = new Point3f(0.0F, 2.5132742F, 0.0F);

	/**
	 * Body-space contact point handed to physics by updateSkidPoints; w is 1 but only x, y and z
	 * are passed on, as for the four skid points below.
	 */
	private Point4f tailEnd = new Point4f(0.9F, -0.1F, 0.0F, 1.0F);

	private Point4f frontLeftSkid = new Point4f(-0.2F, -0.21F, -0.12F, 1.0F);

	private Point4f frontRightSkid = new Point4f(-0.2F, -0.21F, 0.12F, 1.0F);

	private Point4f backLeftSkid = new Point4f(0.23F, -0.21F, -0.12F, 1.0F);

	private Point4f backRightSkid = new Point4f(0.23F, -0.21F, 0.12F, 1.0F);

	/**
	 * Scales the per-step rotation rates applied while a contact point touches the ground.
	 */
	private float skidScale = 1.0F;

	/**
	 * Tilt between world up and body up, in radians, above which ground contact counts as a main
	 * rotor strike.
	 */
	private float vertAngle = 0.5F;

	/**
	 * Downward speed at touch-down above which the landing is a crash. readParams replaces any
	 * value over 200 with 5, so this default and tailCrashSpeed's become 5 once a params file has
	 * been read.
	 */
	private float vertCrashSpeed = 110000.0F;

	private float tailCrashSpeed = 9000.0F;

	private float bladeDragCoef = 0.04F;

	/**
	 * Body drag is dragCoef × speed² × dragArea; with the defaults at 10 m/s that is 0.2 × 100 ×
	 * 0.1 = 2 N.
	 */
	private float dragCoef = 0.2F;

	private float dragArea = 0.1F;

	/**
	 * Third factor of the rotor energy constant; a larger value needs more stored energy for the
	 * same RPM.
	 */
	private float energyCoef = 0.006F;

	/**
	 * Thrust per squared tip speed: thrust = coef × tip² × power curve, so the default 0.002 with
	 * a tip speed of 97.5 m/s and a curve value of 1.0 gives about 19 N.
	 */
	private float mainBladesCoef = 0.002F;

	private float groundLevel = -0.21F;

	/**
	 * Scales the lift the rotor disc makes from airflow through it in simulateStep.
	 */
	private float rotorLiftCoef = 0.025F;

	private float bladeLiftCoef = 1.0F;

	/**
	 * Expo handed to SceneUtil.biasCurve for aileron and elevator in updateControlInputs; rudExpo
	 * does the same for the rudder.
	 */
	private float cycExpo = 0.35F;

	private float rudExpo = -0.25F;

	/**
	 * Copied to physics.massFlag after reading params and sent to the sound listener as its
	 * throttle.
	 */
	private float modelIsElectric = 0.0F;

	/**
	 * 0 runs the normal physics. 1 and 2 switch simulateStep to the stick-driven moves of
	 * handleGroundCollision and handleCollisionOrientation and skip forces and ground contact; a
	 * positive simulation.pitch overrides the value read from params.
	 */
	private float specialMode = 0.0F;

	/**
	 * Extra energy factor for negative load in computeEngineRpm; autoLowRpmGainCoef and
	 * autoDownGainCoef scale the energy gained while descending with negative pitch.
	 */
	private float autoExtraGainCoef = 0.0F;

	private float autoLowRpmGainCoef = 50.0F;

	private float autoDownGainCoef = 35.0F;

	/**
	 * Copied once at construction. A topRpm read later from params does not change it
	 * unless the file also has a topAutoRPM line.
	 */
	private float topAutoRpm = topRpm;

	private float modelType = 0.0F;

	/**
	 * Used in the weight term modelWeight × gravity; resetState sets it to 9.8.
	 */
	private float gravity = 9.81F;

	/**
	 * Main rotor RPM, set once per simulateStep by one of the RPM paths; nextFrame reads it before
	 * the step for rotorSpeedRatio.
	 */
	private float rotorRpm = 0.0F;

	/**
	 * Stored rotational energy. computeEnginePower derives it from an RPM, and computeEngineRpm
	 * drains and refills it and turns it back into an RPM.
	 */
	private float rotorEnergy = 0.0F;

	private float dragForce = 0.0F;

	/**
	 * Throttle hold switch from dataTask, 1 when on; with hold on the rotor runs on stored energy
	 * alone.
	 */
	private volatile float hold = 0.0F;

	/**
	 * Idle-up switch from dataTask; any value other than 0 selects the second throttle, pitch and
	 * tail curves.
	 */
	private float idleUp = 1.0F;

	/**
	 * Smoothed collective in −1..1 that drives the pitch and throttle curves.
	 */
	private float collective = 0.0F;

	private volatile float aileron = 0.0F;

	private volatile float elevator = 0.0F;

	private volatile float rudder = 0.0F;

	/**
	 * Raw collective stick from dataTask before smoothing; the special modes reshape it in place.
	 */
	private volatile float collectiveStick;

	private float rotorCone = 0.0F;

	private float rotorFlap = 0.0F;

	private float bladeLag = 0.0F;

	private float bladeTwist = 0.0F;

	private float flapRatio = 0.5F;

	private final float degToRad = 0.017453292F;

	/**
	 * Computed from mainBladesDiam once, at construction, so a diameter read later from params
	 * does not change it.
	 */
	private final float bladeDegreeArc = degToRad * mainBladesDiam;

	private float thrust = 0.0F;

	private float rotorLift = 0.0F;

	private float tailThrust = 0.0F;

	private float inflowRatio = 0.0F;

	private float inflowAngle = 0.0F;

	private float bladePitch = 0.0F;

	/**
	 * Thrust factor per whole degree of blade angle, interpolated linearly: it rises by 0.2 per
	 * degree to 3.2 at 16° and falls to 0 at 23°, so 5.5° gives 1.1.
	 */
	private float[] powerTable = { 0.0F, 0.2F, 0.4F, 0.6F, 0.8F, 1.0F, 1.2F, 1.4F, 1.6F, 1.8F, 2.0F, 2.2F, 2.4F, 2.6F, 2.8F,
			3.0F, 3.2F, 2.8F, 2.3F, 1.7F, 1.2F, 0.6F, 0.2F, 0.0F, 0.0F, 0.0F, 0.0F };

	/**
	 * Lift factor per whole degree of disc angle, looked up like powerTable; past 20° it levels
	 * off at 1.0 instead of falling to 0.
	 */
	private float[] torqueTable = { 0.0F, 0.2F, 0.4F, 0.6F, 0.8F, 1.0F, 1.2F, 1.4F, 1.6F, 1.8F, 2.0F, 2.2F, 2.4F, 2.6F, 2.8F,
			3.0F, 3.2F, 2.8F, 2.3F, 1.7F, 1.2F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F };

	/**
	 * Tip speed at topRpm with the circumference taken as 3 × diameter, from the values present at
	 * construction.
	 */
	private float nominalBladeSpeed = topRpm / 60.0F * (mainBladesDiam * 3.0F);

	/**
	 * Evaluated at construction with hiPitch 10, where the power curve gives 2.0.
	 */
	private float nominalThrust = mainBladesCoef * nominalBladeSpeed * nominalBladeSpeed * interpolatePowerCurve(hiPitch);

	private float angularAccelX = 0.0F;

	private float angularAccelY = 0.0F;

	private float angularAccelZ = 0.0F;

	private float setupComplete;

	/**
	 * When the pitch filter's gap is smaller than this point, its divisor becomes aelSlopDelay, so
	 * small inputs respond slowly; elevSlopPoint and elevSlopDelay do the same for roll.
	 */
	private float aelSlopPoint = 0.2F;

	private float elevSlopPoint = 0.2F;

	private float aelSlopDelay = 15.0F;

	private float elevSlopDelay = 15.0F;

	/**
	 * Gap below which roll and pitch use headDampDelay, unless the slop point also applies, which
	 * is checked later and wins.
	 */
	private float headDampPoint = 0.3F;

	private float headDampDelay = 20.0F;

	/**
	 * Default filter divisors: roll starts from elevFlybarDelay and pitch from aelFlybarDelay; 1.5
	 * closes two thirds of the gap per step.
	 */
	private float aelFlybarDelay = 1.5F;

	private float elevFlybarDelay = 1.5F;

	/**
	 * Rudder gap below which rudSlopDelay replaces the servo delay in gyro-less mode.
	 */
	private float rudSlopPoint = 0.2F;

	private float rudSlopDelay = 1.0F;

	/**
	 * Rudder gap below which gyroStopDelay applies; rudSlopPoint is checked later and wins when
	 * both match.
	 */
	private float gyroStopPoint = 0.3F;

	private float gyroStopDelay = 2.0F;

	/**
	 * Base rudder filter divisor in gyro-less mode.
	 */
	private float rudServoDelay = 3.0F;

	/**
	 * Height below which ground effect jitters the thrust direction; 0 turns the effect off.
	 */
	private float groundEffectLevel = 1.0F;

	/**
	 * Scales the jitter amplitude from ground effect.
	 */
	private float groundEffectCoef = 2.0F;

	/**
	 * Collective gap below which trotSlopDelay replaces trotDelay.
	 */
	private float trotSlopPoint = 0.2F;

	private float trotSlopDelay = 20.0F;

	/**
	 * Base collective divisor; 1 makes the smoothed collective equal the stick each step.
	 */
	private float trotDelay = 1.0F;

	private float collectiveSmooth = 0.0F;

	/**
	 * Aileron servo type, time constant, stop distance and band width; setServoSettings pushes
	 * these twenty values into the five dataTask servos and readServoSettings pulls them back.
	 */
	private float servoAelTypeX = 3.0F;

	private float servoAelSpecX = 0.26F;

	private float servoAelStopX = 0.2F;

	private float servoAelBandX = 0.01F;

	private float servoEleTypeX = 3.0F;

	private float servoEleSpecX = 0.26F;

	private float servoEleStopX = 0.2F;

	private float servoEleBandX = 0.01F;

	private float servoTroTypeX = 3.0F;

	private float servoTroSpecX = 0.26F;

	private float servoTroStopX = 0.2F;

	private float servoTroBandX = 0.01F;

	private float servoRudTypeX = 3.0F;

	private float servoRudSpecX = 0.26F;

	private float servoRudStopX = 0.2F;

	private float servoRudBandX = 0.01F;

	private float servoPitTypeX = 3.0F;

	private float servoPitSpecX = 0.26F;

	private float servoPitStopX = 0.2F;

	private float servoPitBandX = 0.01F;

	/**
	 * Autopilot settings kept in a Dimensions object: originX is the on flag, originY, originZ and
	 * pitch the elevator, aileron and rudder gains, yaw the altitude target, and roll and minX the
	 * front-back and right-left gains, as the apilot keys of readParams map them.
	 */
	private Dimensions autopilot = new Dimensions();

	private float crashSpeedSetting = -1.0F;

	private static float zeroStatic = 0.0F;

	private float collectiveScale = 0.01F;

	private float thrustCut = 0.0F;

	private float maxRotorSpeedRpm = 5.0F;

	private float collectiveTrim = 0.0F;

	private float collectiveTrim2 = 0.0F;

	private float collectiveRate = 0.0F;

	private float bladeTipSpeed;

	private boolean modelLoaded = false;

	private boolean crashFlag = false;

	private float collided = 0.0F;

	private float lastCollision = 0.0F;

	private float rollFiltered = 0.0F;

	private float yawFiltered = 0.0F;

	private float pitchFiltered = 0.0F;

	private volatile float rotorDampA = 0.0F;

	private volatile float rotorDampB = 0.0F;

	private volatile float rotorDampC = 0.0F;

	private volatile float rotorDampD = 0.0F;

	private volatile float rotorDampE = 0.0F;

	private volatile float rotorDampF = 0.0F;

	private float crashFlagTime = 0.0F;

	private Node lastNode = null;

	Node collisionNode = null;

	SpringDamper airflow = null;

	int sensorIndex = 0;

	/**
	 * Falls by 5 per frame after a crash down to 25 and drives rotorSpeedRatio; goes back to 500
	 * while no crash is active.
	 */
	float crashRotorRpm = 500.0F;

	/**
	 * Thrust axis expressed through the inverse body rotation, recomputed by applyAutoPilot.
	 */
	Vector3f upAxis = new Vector3f(0.0F, 1.0F, 0.0F);

	Vector3f velocityDir = new Vector3f(0.0F, 0.0F, 0.0F);

	Vector3f anglesVec = new Vector3f(0.0F, 0.0F, 0.0F);

	float holdAltitude = 0.0F;

	float apGain = 0.0F;

	float apCorrection = 0.0F;

	float liftRatio = 0.0F;

	/**
	 * Set to 1 by ground contact when the load sits between −1 and 0; the next simulateStep drops
	 * drag, history force and lift once and clears it.
	 */
	float groundedFlag = 0.0F;

	float elapsedTime = 0.0F;

	float colTimer = 0.0F;

	/**
	 * Yaw accumulated from the rudder in the two special modes.
	 */
	float rotorAngleAcc = 0.0F;

	private float lastHeading = 0.0F;

	private float lastRoll = 0.0F;

	private float lastYaw = 0.0F;

	private float lastPitch = 0.0F;

	/**
	 * Compared with gyroTypeNone (0), gyroTypeRate (1) and gyroTypeHeadingHold (2); another value
	 * leaves the yaw increment without a tail update.
	 */
	private float gyroType = 0.0F;

	/**
	 * Gain handed to the governor each step before it computes the tail output.
	 */
	private float gyroGain = 70.0F;

	/**
	 * Share of the previous yaw increment kept each step in gyro modes; 0.5 halves it.
	 */
	private float gyroTailSlopCoef = 0.5F;

	/**
	 * Scales the filtered gyro output into the yaw increment in gyro modes.
	 */
	private float gyroTailPowerCoef = 50.0F;

	/**
	 * Scale of the rotor-acceleration part of the torque in applyGroundEffect; torkRotCoef scales
	 * the RPM and thrust part.
	 */
	private float torkAccCoef = 1.0F;

	private float torkRotCoef = 1.0F;

	/**
	 * Scales the yaw that the tail plate's lift adds in applyGroundEffect.
	 */
	private float weathervaneCoef = 1.0F;

	private float gyroTypeRate = 1.0F;

	private float gyroTypeHeadingHold = 2.0F;

	private float gyroTypeNone = 0.0F;

	private float gyroTypeDefault = 0.0F;

	private float pi = 3.1415927F;

	/**
	 * Tail gyro controller: applyRotorForces sets its gain and uses its stabiliser or rate-damping
	 * output as the rudder servo command.
	 */
	private Governor2 governor = new Governor2();

	private float bladeSpeedDelta = 0.0F;

	/**
	 * −999 marks that no earlier tip speed exists, so the first applyRotorForces records a
	 * baseline and leaves bladeSpeedDelta at 0.
	 */
	private float lastBladeSpeed = -999.0F;

	/**
	 * Small plate built on first use by applyGroundEffect and kept for later calls.
	 */
	private Wing wingModel = null;

	/**
	 * Sets up the snapshot and body state for a new model; loadObject and attach still have to run
	 * before nextFrame simulates anything. altitudeRef takes the simulation's altitude here, after
	 * headPoint was built from its earlier value.
	 */
	public HeliModel3(FlightModel flightModel)
	{
		super(flightModel);
		modelName = modelName + getClass().getName();
		System.out.println("=>HeliModelV1 Constrictor " + modelName);
		FlightModel current = simulation;
		setSpeed(0.0F);
		this.flightData = new OrientationSnapshot(simulation, null);
		bodyState.reset();
		bodyState.mode = 1;
		this.altitudeRef = simulation.altitude;
	}

	/**
	 * Returns at once unless loadObject set modelLoaded. airflow is created before resetState
	 * because resetState calls airflow.reset(), and crashFlag is set last, so nextFrame only
	 * simulates a model that has been reset.
	 */
	@Override
	public void attach()
	{
		try {
			if (!modelLoaded) return;
			System.out.println("=>HeliModelV1 Attach " + modelName);
			simulation.hideMessage();
			airflow = new SpringDamper(simulation);
			resetState(bodyState);
			crashFlag = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Undoes attach: removes the last scene node, expires the snapshot's owner and clears
	 * crashFlag, so nextFrame stops after refreshing the snapshot.
	 */
	@Override
	public void detach()
	{
		if (lastNode != null)
		{
			FlightModel.app.rootNode.detachChild(lastNode);
			lastNode = null;
		}
		if ((getFlightData() != null) && (getFlightData().getOwner() != null)) {
			getFlightData().getOwner().expire();
		}
		crashFlag = false;
	}

	/**
	 * Runs one frame: reads inputs, advances the physics, writes the result into bodyState, lets
	 * contact handling correct it, copies the corrected state back into the model's own fields,
	 * and finishes with sound and autopilot. Any exception is printed and the rest of the frame is
	 * skipped.
	 */
	@Override
	public void nextFrame(Task task)
	{
		this.getFlightData().refresh();
		// Without attach nothing moves; the snapshot has still been refreshed.
		if (!crashFlag) return;
		// A throttle input or smoothing flag of exactly 1 pauses the simulation for this frame.
		if (simulation.thrInput == 1.0F) {
			return;
		}

		if (simulation.smoothing == 1.0F) {
			return;
		}

		try {
			// update advances the crash timer by the frame step and reports its phase.
			float phase = crashState.update(simulation.bias);
			// On arming the message appears and, when a listener exists, its volume, the lift flag
			// and the engine cut are set to 1.
			if (phase == crashState.stateArmed)
			{
				simulation.showMessage(crashState.label);
				if (listener != null)
				{
					listener.volume = 1.0F;
					simulation.lift = 1.0F;
					physics.engineCut = 1.0F;
				}
			}
			// While recovering the model stays frozen.
			if (phase == crashState.stateRecover) {
				return;
			}
			// When the crash phase ends the model is put back at its start.
			if (phase == crashState.stateDone)
			{
				resetState(bodyState);
			}
			// A flag set on the data task asks for the servo settings to be copied back and saved;
			// it is cleared first so this happens once per change.
			if (simulation.dataTask.servoSettingsChanged == 1.0F)
			{
				simulation.dataTask.servoSettingsChanged = 0.0F;
				readServoSettings();
			}
			if (task != null && task.kind == Task.KIND_RESET)
			{
				System.out.println("heli model - reset command accepted ");
				resetState(bodyState);
			}
			// frameTime is the step simulateStep integrates with; a 0 there stops the step early.
			this.frameTime = simulation.bias;
			this.simFrameTime = simulation.ui.frameDelta;
			this.flightData.copyFromSource();
			// Reads sticks and switches and applies expo before the step.
			updateControlInputs();
			// bladeRatio and rotorRpm still hold the previous step's values here; simulateStep
			// below updates them.
			bodyState.bladePitch = bladeRatio;
			bodyState.throttle = hold;
			// Ratio of the previous step's RPM to topRpm, e.g. 1350 / 1500 = 0.9.
			rotorSpeedRatio = getRotorRpm() / topRpm;
			bodyState.rotorSpeed = rotorSpeedRatio;
			simulateStep();
			// Places the body at the new position and turns it by this step's angular increments.
			setState(bodyState, accelPoint.x, accelPoint.y, accelPoint.z, windX, windY, windZ);
			// The increments are saved so the rotation can be corrected after contact handling
			// changes them.
			prevRollRate = windX;
			prevYawRate = windY;
			prevPitchRate = windZ;
			// The increments are per step, so dividing by the step gives rates: 0.02 rad in 0.01 s
			// is 2 rad/s.
			bodyState.angularVelocity.x = windX / simulation.bias;
			bodyState.angularVelocity.y = windY / simulation.bias;
			bodyState.angularVelocity.z = windZ / simulation.bias;
			// heading gets a copy of the velocity, which the sound listener and the autopilot
			// read.
			bodyState.velocity.set(velX, velY, velZ);
			bodyState.heading.set(bodyState.velocity);
			// Cleared here so contact handling alone decides the damping the next step uses.
			dampingForce.scale(0.0F);
			// The special modes move the model directly and skip ground, water and wall contact.
			if (specialMode == 0.0F)
			{
				handleGroundContact(bodyState);
			}
			// Contact handling may have bounced or stopped the body, so its velocity and rates
			// become the model's again, with the rates turned back into per-step increments.
			velX = bodyState.velocity.x;
			velY = bodyState.velocity.y;
			velZ = bodyState.velocity.z;
			// Multiplying by the step restores the increment form, e.g. 2 rad/s × 0.01 s = 0.02
			// rad.
			windX = bodyState.angularVelocity.x * simulation.bias;
			windY = bodyState.angularVelocity.y * simulation.bias;
			windZ = bodyState.angularVelocity.z * simulation.bias;
			// Contact may have clamped the position, e.g. against a wall, so the integrated
			// position follows it.
			accelPoint.set(bodyState.predictedPosition);
			bodyState.scratchPoint.x = windX;
			bodyState.scratchPoint.y = windY;
			bodyState.scratchPoint.z = windZ;
			// The body was already turned by the saved increments; turning it by the difference
			// leaves it turned by the corrected ones.
			bodyState.rotate(new Vector3f(windX - prevRollRate, windY - prevYawRate, windZ - prevPitchRate));
			// The matrices built here are the ones the next simulateStep uses.
			updateMatrices(bodyState);
			// After a crash the rotor winds down gradually
			if (crashState.state != 0.0F)
			{
				// Example: with topRpm 1500 the ratio starts at 500 / 1500 ≈ 0.33 and reaches 25 /
				// 1500 ≈ 0.017 after 95 frames.
				rotorSpeedRatio = crashRotorRpm / topRpm;
				crashRotorRpm -= 5.0F;
				if (crashRotorRpm < 25.0F) {
					crashRotorRpm = 25.0F;
				}
			} else {
				crashRotorRpm = 500.0F;
			}
			// Sound and autopilot run after the step so they see this frame's state.
			setSimContextGain();
			applyAutoPilot();
			// UI floats are copied into the snapshot before its final refresh.
			float[] values = simulation.ui.getFloatState();
			getFlightData().setFloats(values);
			getFlightData().refresh();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the live autopilot settings object itself.
	 */
	@Override
	public Dimensions getHelper()
	{
		return autopilot;
	}

	/**
	 * Replaces the autopilot settings and saves all parameters at once to the current params file.
	 */
	@Override
	public void setHelper(Dimensions settings)
	{
		this.autopilot = settings;
		writeParams(simulation.modelsPath + simulation.paramsFile);
	}

	/**
	 * Pushes the five stored servo setups into dataTask: type as an int mode, then time constant,
	 * stop distance and band width; readServoSettings does the reverse.
	 */
	@Override
	public void setServoSettings()
	{
		simulation.dataTask.aileronServo.setMode((int) this.servoAelTypeX);
		simulation.dataTask.aileronServo.setTimeConstant(this.servoAelSpecX);
		simulation.dataTask.aileronServo.setThreshold(this.servoAelStopX);
		simulation.dataTask.aileronServo.setDeadband(this.servoAelBandX);
		simulation.dataTask.elevatorServo.setMode((int) this.servoEleTypeX);
		simulation.dataTask.elevatorServo.setTimeConstant(this.servoEleSpecX);
		simulation.dataTask.elevatorServo.setThreshold(this.servoEleStopX);
		simulation.dataTask.elevatorServo.setDeadband(this.servoEleBandX);
		simulation.dataTask.auxServo.setMode((int) this.servoTroTypeX);
		simulation.dataTask.auxServo.setTimeConstant(this.servoTroSpecX);
		simulation.dataTask.auxServo.setThreshold(this.servoTroStopX);
		simulation.dataTask.auxServo.setDeadband(this.servoTroBandX);
		simulation.dataTask.rudderServo.setMode((int) this.servoRudTypeX);
		simulation.dataTask.rudderServo.setTimeConstant(this.servoRudSpecX);
		simulation.dataTask.rudderServo.setThreshold(this.servoRudStopX);
		simulation.dataTask.rudderServo.setDeadband(this.servoRudBandX);
		simulation.dataTask.throttleServo.setMode((int) this.servoPitTypeX);
		simulation.dataTask.throttleServo.setTimeConstant(this.servoPitSpecX);
		simulation.dataTask.throttleServo.setThreshold(this.servoPitStopX);
		simulation.dataTask.throttleServo.setDeadband(this.servoPitBandX);
	}

	/**
	 * Parses a class-path text file of lines "key value…" and stores each known key in this model,
	 * in physics, in simulation or in the autopilot settings. Keys may come in any order and
	 * unknown keys are skipped; after the loop, crash speeds and the autopilot flag are fixed up
	 * and the skid points applied.
	 */
	@Override
	public void readParams(String paramName)
	{
		String messageName = paramName;
		// physics reads its own settings from the same file first.
		if (physics != null) physics.readParams("", messageName);
		// modelType and the texture mode fall back to 0 when the file omits them.
		this.modelType = 0.0F;
		FlightModel.instanceCount = 0.0F;
		SceneUtil.orderParams(paramName);
		LineNumberReader reader = null;
		try {
			// The file is found through the system class loader; a name that is not found gives a
			// null resource, and the outer catch ends the read.
			URL resource = ClassLoader.getSystemResource(paramName);
			System.out.println("Heli Model: readParams: File name=" + paramName);
			String file = resource.getFile();
			// A '/' before a drive letter is removed before the directory is extracted.
			if (file.indexOf(':') == 2) file = file.substring(1);
			String filePath = SceneUtil.decodeSpaces(file);
			reader = new LineNumberReader(new FileReader(filePath));
			int keepReading = 1;
			while (keepReading != 0) {
				String line = reader.readLine();
				if (line == null) {
					keepReading = 0;
					continue;
				}
				// Every line must hold at least a key and one value. A blank or one-word line is
				// skipped.
				StringTokenizer tokenizer = new StringTokenizer(line, " ");
				if (tokenizer.countTokens() < 2) continue;
				String key = tokenizer.nextToken();
				String valueText = tokenizer.nextToken();
				// A second token that is not a number leaves the value at 0.0.
				Double value = new Double(0.0D);
				try {
					value = new Double(valueText);
				} catch (Exception e) {
				}
				if (key.equals("renderFlag")) {
					physics.renderFlag = value.floatValue();
				}
				if (key.equals("renderEnvBlend")) {
					physics.renderEnvBlend = value.floatValue();
				}
				if (key.equals("cyclicPowerReduceCoef")) {
					this.cyclicPowerReduceCoefF = value.floatValue();
				}
				if (key.equals("rotorFlexCoef")) {
					this.rotorFlexCoef = value.floatValue();
				}
				if (key.equals("setupComplete")) {
					this.setupComplete = value.floatValue();
				}
				if (key.equals("cyclicPower")) {
					this.cyclicPower = value.floatValue();
				}
				if (key.equals("tailRotorPower")) {
					this.tailRotorPower = value.floatValue();
				}
				if (key.equals("governorMainRotRPM")) {
					this.governorRpm = value.floatValue();
				}
				if (key.equals("topMainRotRPM")) {
					this.topRpm = value.floatValue();
				}
				if (key.equals("governorOn")) {
					this.governorOn = value.floatValue();
				}
				if (key.equals("rotorInertia")) {
					this.rotorInertia = value.floatValue();
				}
				if (key.equals("bladeMass")) {
					this.bladeMass = value.floatValue();
				}
				if (key.equals("loPitch")) {
					this.loPitch = value.floatValue();
				}
				if (key.equals("hiPitch")) {
					this.hiPitch = value.floatValue();
				}
				// Five-value keys read four more tokens; a line with fewer throws from nextToken,
				// the outer catch ends the whole read, and the fix-ups after the loop are skipped.
				if (key.equals("pitchCurve1")) {
					this.pitchCurve1[0] = value.floatValue();
					String secondText = tokenizer.nextToken();
					Double second = new Double(secondText);
					this.pitchCurve1[1] = second.floatValue();
					String thirdText = tokenizer.nextToken();
					Double third = new Double(thirdText);
					this.pitchCurve1[2] = third.floatValue();
					String fourthText = tokenizer.nextToken();
					Double fourth = new Double(fourthText);
					this.pitchCurve1[3] = fourth.floatValue();
					String fifthText = tokenizer.nextToken();
					value = new Double(fifthText);
					this.pitchCurve1[4] = value.floatValue();
				}
				if (key.equals("pitchCurve2")) {
					this.pitchCurve2[0] = value.floatValue();
					String secondText = tokenizer.nextToken();
					Double second = new Double(secondText);
					this.pitchCurve2[1] = second.floatValue();
					String thirdText = tokenizer.nextToken();
					Double third = new Double(thirdText);
					this.pitchCurve2[2] = third.floatValue();
					String fourthText = tokenizer.nextToken();
					Double fourth = new Double(fourthText);
					this.pitchCurve2[3] = fourth.floatValue();
					String fifthText = tokenizer.nextToken();
					value = new Double(fifthText);
					this.pitchCurve2[4] = value.floatValue();
				}
				if (key.equals("tailPitchCurve1")) {
					this.tailPitchCurve1[0] = value.floatValue();
					String secondText = tokenizer.nextToken();
					Double second = new Double(secondText);
					this.tailPitchCurve1[1] = second.floatValue();
					String thirdText = tokenizer.nextToken();
					Double third = new Double(thirdText);
					this.tailPitchCurve1[2] = third.floatValue();
					String fourthText = tokenizer.nextToken();
					Double fourth = new Double(fourthText);
					this.tailPitchCurve1[3] = fourth.floatValue();
					String fifthText = tokenizer.nextToken();
					value = new Double(fifthText);
					this.tailPitchCurve1[4] = value.floatValue();
				}
				if (key.equals("tailPitchCurve2")) {
					this.tailPitchCurve2[0] = value.floatValue();
					String secondText = tokenizer.nextToken();
					Double second = new Double(secondText);
					this.tailPitchCurve2[1] = second.floatValue();
					String thirdText = tokenizer.nextToken();
					Double third = new Double(thirdText);
					this.tailPitchCurve2[2] = third.floatValue();
					String fourthText = tokenizer.nextToken();
					Double fourth = new Double(fourthText);
					this.tailPitchCurve2[3] = fourth.floatValue();
					String fifthText = tokenizer.nextToken();
					value = new Double(fifthText);
					this.tailPitchCurve2[4] = value.floatValue();
				}
				// Three-value keys build a new vector or point from x, y and z.
				if (key.equals("tailRotorCoord")) {
					float x = value.floatValue();
					String yText = tokenizer.nextToken();
					float y = new Double(yText).floatValue();
					String zText = tokenizer.nextToken();
					value = new Double(zText);
					float z = value.floatValue();
					physics.tailRotorCoord = new Vector3f(x, y, z);
				}
				if (key.equals("throtCurve1")) {
					this.throtCurve1[0] = value.floatValue();
					String secondText = tokenizer.nextToken();
					Double second = new Double(secondText);
					this.throtCurve1[1] = second.floatValue();
					String thirdText = tokenizer.nextToken();
					Double third = new Double(thirdText);
					this.throtCurve1[2] = third.floatValue();
					String fourthText = tokenizer.nextToken();
					Double fourth = new Double(fourthText);
					this.throtCurve1[3] = fourth.floatValue();
					String fifthText = tokenizer.nextToken();
					value = new Double(fifthText);
					this.throtCurve1[4] = value.floatValue();
				}
				if (key.equals("throtCurve2")) {
					this.throtCurve2[0] = value.floatValue();
					String secondText = tokenizer.nextToken();
					Double second = new Double(secondText);
					this.throtCurve2[1] = second.floatValue();
					String thirdText = tokenizer.nextToken();
					Double third = new Double(thirdText);
					this.throtCurve2[2] = third.floatValue();
					String fourthText = tokenizer.nextToken();
					Double fourth = new Double(fourthText);
					this.throtCurve2[3] = fourth.floatValue();
					String fifthText = tokenizer.nextToken();
					value = new Double(fifthText);
					this.throtCurve2[4] = value.floatValue();
				}
				if (key.equals("useModelInitPos")) {
					this.useModelInitPos = value.floatValue();
				}
				if (key.equals("initModelPos")) {
					float x = value.floatValue();
					String yText = tokenizer.nextToken();
					float y = new Double(yText).floatValue();
					String zText = tokenizer.nextToken();
					value = new Double(zText);
					float z = value.floatValue();
					this.initModelPos = new Point3f(x, y, z);
				}
				if (key.equals("initModelRot")) {
					float x = value.floatValue();
					String yText = tokenizer.nextToken();
					float y = new Double(yText).floatValue();
					String zText = tokenizer.nextToken();
					value = new Double(zText);
					float z = value.floatValue();
					this.initModelRot = new Point3f(x, y, z);
				}
				// Contact points get w 1; updateSkidPoints sends them to physics after the loop.
				if (key.equals("tailEnd")) {
					float x = value.floatValue();
					String yText = tokenizer.nextToken();
					float y = new Double(yText).floatValue();
					String zText = tokenizer.nextToken();
					value = new Double(zText);
					float z = value.floatValue();
					this.tailEnd = new Point4f(x, y, z, 1.0F);
				}
				if (key.equals("frontLeftSkid")) {
					float x = value.floatValue();
					String yText = tokenizer.nextToken();
					float y = new Double(yText).floatValue();
					String zText = tokenizer.nextToken();
					value = new Double(zText);
					float z = value.floatValue();
					this.frontLeftSkid = new Point4f(x, y, z, 1.0F);
				}
				if (key.equals("frontRightSkid")) {
					float x = value.floatValue();
					String yText = tokenizer.nextToken();
					float y = new Double(yText).floatValue();
					String zText = tokenizer.nextToken();
					value = new Double(zText);
					float z = value.floatValue();
					this.frontRightSkid = new Point4f(x, y, z, 1.0F);
				}
				if (key.equals("backLeftSkid")) {
					float x = value.floatValue();
					String yText = tokenizer.nextToken();
					float y = new Double(yText).floatValue();
					String zText = tokenizer.nextToken();
					value = new Double(zText);
					float z = value.floatValue();
					this.backLeftSkid = new Point4f(x, y, z, 1.0F);
				}
				if (key.equals("backRightSkid")) {
					float x = value.floatValue();
					String yText = tokenizer.nextToken();
					float y = new Double(yText).floatValue();
					String zText = tokenizer.nextToken();
					value = new Double(zText);
					float z = value.floatValue();
					this.backRightSkid = new Point4f(x, y, z, 1.0F);
				}
				if (key.equals("thrustVector")) {
					float x = value.floatValue();
					String yText = tokenizer.nextToken();
					float y = new Double(yText).floatValue();
					String zText = tokenizer.nextToken();
					value = new Double(zText);
					float z = value.floatValue();
					this.thrustDirBase = new Vector4f(x, y, z, 1.0F);
				}
				if (key.equals("smokeExostVect")) {
					float x = value.floatValue();
					String yText = tokenizer.nextToken();
					float y = new Double(yText).floatValue();
					String zText = tokenizer.nextToken();
					value = new Double(zText);
					float z = value.floatValue();
					physics.smokeExostVect = new Vector3f(x, y, z);
				}
				if (key.equals("smokeExostPoint")) {
					float x = value.floatValue();
					String yText = tokenizer.nextToken();
					float y = new Double(yText).floatValue();
					String zText = tokenizer.nextToken();
					value = new Double(zText);
					float z = value.floatValue();
					physics.smokeExostPoint = new Point3f(x, y, z);
				}
				if (key.equals("vertAngle")) {
					this.vertAngle = value.floatValue();
				}
				if (key.equals("skidScale")) {
					this.skidScale = value.floatValue();
				}
				if (key.equals("vertCrashSpeed")) {
					this.vertCrashSpeed = value.floatValue();
				}
				if (key.equals("tailCrashSpeed")) {
					this.tailCrashSpeed = value.floatValue();
				}
				if (key.equals("dragCoef")) {
					this.dragCoef = value.floatValue();
				}
				if (key.equals("dragArea")) {
					this.dragArea = value.floatValue();
				}
				if (key.equals("energyCoef")) {
					this.energyCoef = value.floatValue();
				}
				if (key.equals("mainBladesDiam")) {
					this.mainBladesDiam = value.floatValue();
				}
				if (key.equals("mainBladesCoef")) {
					this.mainBladesCoef = value.floatValue();
				}
				if (key.equals("modelWeight")) {
					this.modelWeight = value.floatValue();
				}
				if (key.equals("groundLevel")) {
					this.groundLevel = value.floatValue();
				}
				if (key.equals("rotorLiftCoef")) {
					this.rotorLiftCoef = value.floatValue();
				}
				if (key.equals("bladeLiftCoef")) {
					this.bladeLiftCoef = value.floatValue();
				}
				if (key.equals("cycExpo")) {
					this.cycExpo = value.floatValue();
				}
				if (key.equals("rudExpo")) {
					this.rudExpo = value.floatValue();
				}
				if (key.equals("modelIsElectric")) {
					this.modelIsElectric = value.floatValue();
				}
				if (key.equals("specialMode")) {
					this.specialMode = value.floatValue();
				}
				// Checked on every parsed line, so a positive simulation.pitch always wins over
				// the file's specialMode.
				if (simulation.pitch > 0.0F) this.specialMode = simulation.pitch;
				if (key.equals("conningCoef")) {
					this.conningCoef = value.floatValue();
				}
				if (key.equals("aelSlopPoint")) {
					this.aelSlopPoint = value.floatValue();
				}
				if (key.equals("elevSlopPoint")) {
					this.elevSlopPoint = value.floatValue();
				}
				if (key.equals("aelSlopDelay")) {
					this.aelSlopDelay = value.floatValue();
				}
				if (key.equals("elevSlopDelay")) {
					this.elevSlopDelay = value.floatValue();
				}
				if (key.equals("headDampPoint")) {
					this.headDampPoint = value.floatValue();
				}
				if (key.equals("headDampDelay")) {
					this.headDampDelay = value.floatValue();
				}
				if (key.equals("aelFlybarDelay")) {
					this.aelFlybarDelay = value.floatValue();
				}
				if (key.equals("elevFlybarDelay")) {
					this.elevFlybarDelay = value.floatValue();
				}
				if (key.equals("rudSlopPoint")) {
					this.rudSlopPoint = value.floatValue();
				}
				if (key.equals("rudSlopDelay")) {
					this.rudSlopDelay = value.floatValue();
				}
				if (key.equals("trotSlopDelay")) {
					this.trotSlopDelay = value.floatValue();
				}
				if (key.equals("gyroStopPoint")) {
					this.gyroStopPoint = value.floatValue();
				}
				if (key.equals("gyroStopDelay")) {
					this.gyroStopDelay = value.floatValue();
				}
				if (key.equals("rudServoDelay")) {
					this.rudServoDelay = value.floatValue();
				}
				if (key.equals("groundEffectLevel")) {
					this.groundEffectLevel = value.floatValue();
				}
				if (key.equals("groundEffectCoef")) {
					this.groundEffectCoef = value.floatValue();
				}
				if (key.equals("autoExtraGainCoef")) {
					this.autoExtraGainCoef = value.floatValue();
				}
				if (key.equals("autoLowRPMGainCoef")) {
					this.autoLowRpmGainCoef = value.floatValue();
				}
				if (key.equals("autoDownGainCoef")) {
					this.autoDownGainCoef = value.floatValue();
				}
				if (key.equals("topAutoRPM")) {
					this.topAutoRpm = value.floatValue();
				}
				if (key.equals("modelType")) {
					this.modelType = value.floatValue();
				}
				if (key.equals("fieldOfView")) simulation.fovY = value.floatValue();
				if (key.equals("fieldOfViewFar")) simulation.farPlane = value.floatValue();
				if (key.equals("fieldOfViewNear")) simulation.nearPlane = value.floatValue();
				if (key.equals("startZoomDistance")) simulation.cameraDistance = value.floatValue();
				if (key.equals("endZoomDistance")) simulation.cameraHeight = value.floatValue();
				if (key.equals("headFlexCoef")) {
					this.headFlexCoef = value.floatValue();
				}
				if (key.equals("textureMode")) {
					FlightModel.instanceCount = value.floatValue();
				}
				if (key.equals("deltaAngle")) {
					this.deltaAngle = value.floatValue();
				}
				if (key.equals("translationalThrustCoef"))
				{
					this.translationalThrustCoef = value.floatValue();
				}
				if (key.equals("pitchUpCoef"))
				{
					this.pitchUpCoef = value.floatValue();
				}
				if (key.equals("servoAelType"))
				{
					this.servoAelTypeX = value.floatValue();
				}
				if (key.equals("servoAelSpec"))
				{
					this.servoAelSpecX = value.floatValue();
				}
				if (key.equals("servoAelStopDist"))
				{
					this.servoAelStopX = value.floatValue();
				}
				if (key.equals("servoAelBandWidth"))
				{
					this.servoAelBandX = value.floatValue();
				}
				if (key.equals("servoEleType"))
				{
					this.servoEleTypeX = value.floatValue();
				}
				if (key.equals("servoEleSpec"))
				{
					this.servoEleSpecX = value.floatValue();
				}
				if (key.equals("servoEleStopDist"))
				{
					this.servoEleStopX = value.floatValue();
				}
				if (key.equals("servoEleBandWidth"))
				{
					this.servoEleBandX = value.floatValue();
				}
				if (key.equals("servoTroType"))
				{
					this.servoTroTypeX = value.floatValue();
				}
				if (key.equals("servoTroSpec"))
				{
					this.servoTroSpecX = value.floatValue();
				}
				if (key.equals("servoTroStopDist"))
				{
					this.servoTroStopX = value.floatValue();
				}
				if (key.equals("servoTroBandWidth"))
				{
					this.servoTroBandX = value.floatValue();
				}
				if (key.equals("servoRudType"))
				{
					this.servoRudTypeX = value.floatValue();
				}
				if (key.equals("servoRudSpec"))
				{
					this.servoRudSpecX = value.floatValue();
				}
				if (key.equals("servoRudStopDist"))
				{
					this.servoRudStopX = value.floatValue();
				}
				if (key.equals("servoRudBandWidth"))
				{
					this.servoRudBandX = value.floatValue();
				}
				if (key.equals("servoPitType"))
				{
					this.servoPitTypeX = value.floatValue();
				}
				if (key.equals("servoPitSpec"))
				{
					this.servoPitSpecX = value.floatValue();
				}
				if (key.equals("servoPitStopDist"))
				{
					this.servoPitStopX = value.floatValue();
				}
				if (key.equals("servoPitBandWidth"))
				{
					this.servoPitBandX = value.floatValue();
				}
				if (key.equals("gyroType"))
				{
					this.gyroType = value.floatValue();
				}
				if (key.equals("gyroGain"))
				{
					this.gyroGain = value.floatValue();
				}
				if (key.equals("gyroTailSlopCoef"))
				{
					this.gyroTailSlopCoef = value.floatValue();
				}
				if (key.equals("gyroTailPowerCoef"))
				{
					this.gyroTailPowerCoef = value.floatValue();
				}
				if (key.equals("torkAccCoef"))
				{
					this.torkAccCoef = value.floatValue();
				}
				if (key.equals("torkRotCoef"))
				{
					this.torkRotCoef = value.floatValue();
				}
				if (key.equals("weathervaneCoef"))
				{
					this.weathervaneCoef = value.floatValue();
				}
				if (key.equals("verNumber"))
				{
					this.verNumber = value.floatValue();
				}
				if (key.equals("massFlag"))
				{
					this.massFlag = value.floatValue();
				}
				if (key.equals("useFloats"))
				{
					physics.useFloats = value.floatValue();
				}
				if (key.equals("floatsOffset"))
				{
					physics.floatsOffset = value.floatValue();
				}
				if (key.equals("floatsHeight"))
				{
					physics.floatsHeight = value.floatValue();
				}
				if (key.equals("floatsWaterLineHeight"))
				{
					physics.floatsWaterLineHeight = value.floatValue();
				}
				if (key.equals("floatsVolumeUnits"))
				{
					physics.floatsVolumeUnits = value.floatValue();
				}
				// The apilot keys fill the Dimensions fields described at the autopilot field.
				if (key.equals("apilotOn"))
				{
					autopilot.originX = value.floatValue();
				}
				if (key.equals("apilotAelGain"))
				{
					autopilot.originY = value.floatValue();
				}
				if (key.equals("apilotElevGain"))
				{
					autopilot.originZ = value.floatValue();
				}
				if (key.equals("apilotRudGain"))
				{
					autopilot.pitch = value.floatValue();
				}
				if (key.equals("apilotTrotGain"))
				{
					autopilot.yaw = value.floatValue();
				}
				if (key.equals("apilotFBGain"))
				{
					autopilot.roll = value.floatValue();
				}
				if (key.equals("apilotRLGain"))
				{
					autopilot.minX = value.floatValue();
				}
				if (key.equals("bladeRelStallDeg"))
				{
					bladeRelStallDeg = value.floatValue();
				}
				if (key.equals("bladeFlexCoef"))
				{
					bladeFlexCoef = value.floatValue();
				}
				if (key.equals("enginePowerCoef"))
				{
					enginePowerCoef = value.floatValue();
				}
				if (key.equals("engineBogDownCoef"))
				{
					engineBogDownCoef = value.floatValue();
				}
				if (key.equals("engineSpeedUpCoef"))
				{
					engineSpeedUpCoef = value.floatValue();
				}
				if (key.equals("flybarDelayCoef"))
				{
					this.flybarDelayCoef = value.floatValue();
				}
				if (key.equals("flybarSwashMix"))
				{
					this.flybarSwashMix = value.floatValue();
				}
				if (key.equals("maxHeadRollRate"))
				{
					this.maxHeadRollRate = value.floatValue();
				}
				if (key.equals("maxHeadPitchRate"))
				{
					this.maxHeadPitchRate = value.floatValue();
				}
				if (key.equals("flyBarMixRate"))
				{
					this.flyBarMixRate = value.floatValue();
				}
				if (key.equals("cyclicForceCoef"))
				{
					this.cyclicForceCoef = value.floatValue();
				}
			}
			// Values over 200 are replaced by 5, e.g. 9000 becomes 5.
			if (this.vertCrashSpeed > 200.0F) this.vertCrashSpeed = 5.0F;
			if (this.tailCrashSpeed > 200.0F) this.tailCrashSpeed = 5.0F;
			// physics.massFlag follows modelIsElectric, not the massFlag key.
			physics.massFlag = this.modelIsElectric;
			// An on flag other than 2 is cleared at load, so a saved 1 comes back as 0 and the
			// autopilot starts off.
			if (this.autopilot.originX != 2.0F) this.autopilot.originX = 0.0F;
			reader.close();
			// Applies the skid and tail points just read.
			updateSkidPoints();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Rewrites the params file with one "key value…" line per setting in the format readParams
	 * accepts, followed by one renderPart line per physics render part.
	 */
	@Override
	public void writeParams(String paramName)
	{
		// The URL is resolved before the try, so a missing resource throws to the caller instead
		// of being printed.
		URL resource = ClassLoader.getSystemResource(paramName);
		System.out.println(resource);
		String file = resource.getFile();
		// Drops the '/' before a drive letter, as readParams does.
		if (file.indexOf(':') == 2) file = file.substring(1);
		String filePath = SceneUtil.decodeSpaces(file);
		try {
			// false truncates the file instead of appending to it.
			PrintWriter writer = new PrintWriter(new FileOutputStream(filePath, false));
			writer.println("renderFlag " + physics.renderFlag);
			writer.println("renderEnvBlend " + physics.renderEnvBlend);
			writer.println("cyclicPowerReduceCoef " + this.cyclicPowerReduceCoefF);
			writer.println("rotorFlexCoef " + this.rotorFlexCoef);
			writer.println("flybarDelayCoef " + this.flybarDelayCoef);
			writer.println("flybarSwashMix " + this.flybarSwashMix);
			writer.println("maxHeadRollRate " + this.maxHeadRollRate);
			writer.println("maxHeadPitchRate " + this.maxHeadPitchRate);
			writer.println("flyBarMixRate " + this.flyBarMixRate);
			writer.println("cyclicForceCoef " + this.cyclicForceCoef);
			writer.println("setupComplete " + this.setupComplete);
			writer.println("cyclicPower " + this.cyclicPower);
			writer.println("tailRotorPower " + this.tailRotorPower);
			writer.println("governorMainRotRPM " + this.governorRpm);
			writer.println("rotorInertia " + this.rotorInertia);
			writer.println("topMainRotRPM " + this.topRpm);
			writer.println("governorOn " + this.governorOn);
			writer.println("bladeMass " + this.bladeMass);
			writer.println("throtCurve1 " + this.throtCurve1[0] + " " + this.throtCurve1[1] + " " + this.throtCurve1[2] + " " + this.throtCurve1[3] + " " + this.throtCurve1[4]);
			writer.println("throtCurve2 " + this.throtCurve2[0] + " " + this.throtCurve2[1] + " " + this.throtCurve2[2] + " " + this.throtCurve2[3] + " " + this.throtCurve2[4]);
			writer.println("loPitch " + this.loPitch);
			writer.println("hiPitch " + this.hiPitch);
			writer.println("pitchCurve1 " + this.pitchCurve1[0] + " " + this.pitchCurve1[1] + " " + this.pitchCurve1[2] + " " + this.pitchCurve1[3] + " " + this.pitchCurve1[4]);
			writer.println("pitchCurve2 " + this.pitchCurve2[0] + " " + this.pitchCurve2[1] + " " + this.pitchCurve2[2] + " " + this.pitchCurve2[3] + " " + this.pitchCurve2[4]);
			writer.println("tailPitchCurve1 " + this.tailPitchCurve1[0] + " " + this.tailPitchCurve1[1] + " " + this.tailPitchCurve1[2] + " " + this.tailPitchCurve1[3] + " " + this.tailPitchCurve1[4]);
			writer.println("tailPitchCurve2 " + this.tailPitchCurve2[0] + " " + this.tailPitchCurve2[1] + " " + this.tailPitchCurve2[2] + " " + this.tailPitchCurve2[3] + " " + this.tailPitchCurve2[4]);
			writer.println("tailRotorCoord " + physics.tailRotorCoord.x + " " + physics.tailRotorCoord.y + " " + physics.tailRotorCoord.z);
			writer.println("useModelInitPos " + this.useModelInitPos);
			writer.println("initModelPos " + this.initModelPos.x + " " + this.initModelPos.y + " " + this.initModelPos.z);
			writer.println("initModelRot " + this.initModelRot.x + " " + this.initModelRot.y + " " + this.initModelRot.z);
			writer.println("tailEnd " + this.tailEnd.x + " " + this.tailEnd.y + " " + this.tailEnd.z);
			writer.println("frontLeftSkid " + this.frontLeftSkid.x + " " + this.frontLeftSkid.y + " " + this.frontLeftSkid.z);
			writer.println("frontRightSkid " + this.frontRightSkid.x + " " + this.frontRightSkid.y + " " + this.frontRightSkid.z);
			writer.println("backLeftSkid " + this.backLeftSkid.x + " " + this.backLeftSkid.y + " " + this.backLeftSkid.z);
			writer.println("backRightSkid " + this.backRightSkid.x + " " + this.backRightSkid.y + " " + this.backRightSkid.z);
			writer.println("thrustVector " + this.thrustDirBase.x + " " + this.thrustDirBase.y + " " + this.thrustDirBase.z);
			writer.println("vertAngle " + this.vertAngle);
			writer.println("vertCrashSpeed " + this.vertCrashSpeed);
			writer.println("tailCrashSpeed " + this.tailCrashSpeed);
			writer.println("dragCoef " + this.dragCoef);
			writer.println("dragArea " + this.dragArea);
			writer.println("energyCoef " + this.energyCoef);
			writer.println("mainBladesDiam " + this.mainBladesDiam);
			writer.println("mainBladesCoef " + this.mainBladesCoef);
			writer.println("modelWeight " + this.modelWeight);
			writer.println("groundLevel " + this.groundLevel);
			writer.println("rotorLiftCoef " + this.rotorLiftCoef);
			writer.println("bladeLiftCoef " + this.bladeLiftCoef);
			writer.println("cycExpo " + this.cycExpo);
			writer.println("rudExpo " + this.rudExpo);
			writer.println("modelIsElectric " + this.modelIsElectric);
			// With a positive simulation.pitch the field itself is set to 0, so the saved file
			// keeps normal mode.
			if (simulation.pitch > 0.0F) this.specialMode = 0.0F;
			writer.println("specialMode " + this.specialMode);
			writer.println("conningCoef " + this.conningCoef);
			writer.println("aelSlopPoint " + this.aelSlopPoint);
			writer.println("elevSlopPoint " + this.elevSlopPoint);
			writer.println("aelSlopDelay " + this.aelSlopDelay);
			writer.println("elevSlopDelay " + this.elevSlopDelay);
			writer.println("headDampPoint " + this.headDampPoint);
			writer.println("headDampDelay " + this.headDampDelay);
			writer.println("aelFlybarDelay " + this.aelFlybarDelay);
			writer.println("elevFlybarDelay " + this.elevFlybarDelay);
			writer.println("rudSlopPoint " + this.rudSlopPoint);
			writer.println("rudSlopDelay " + this.rudSlopDelay);
			writer.println("trotSlopDelay " + this.trotSlopDelay);
			writer.println("gyroStopPoint " + this.gyroStopPoint);
			writer.println("gyroStopDelay " + this.gyroStopDelay);
			writer.println("rudServoDelay " + this.rudServoDelay);
			writer.println("groundEffectLevel " + this.groundEffectLevel);
			writer.println("groundEffectCoef " + this.groundEffectCoef);
			writer.println("autoExtraGainCoef " + this.autoExtraGainCoef);
			writer.println("autoLowRPMGainCoef " + this.autoLowRpmGainCoef);
			writer.println("autoDownGainCoef " + this.autoDownGainCoef);
			writer.println("topAutoRPM " + this.topAutoRpm);
			writer.println("modelType " + this.modelType);
			writer.println("textureMode " + FlightModel.instanceCount);
			writer.println("startZoomDistance " + simulation.cameraDistance);
			writer.println("endZoomDistance " + simulation.cameraHeight);
			writer.println("fieldOfView " + simulation.fovY);
			writer.println("fieldOfViewFar " + simulation.farPlane);
			writer.println("fieldOfViewNear " + simulation.nearPlane);
			writer.println("skidScale " + this.skidScale);
			writer.println("deltaAngle " + this.deltaAngle);
			writer.println("headFlexCoef " + this.headFlexCoef);
			writer.println("translationalThrustCoef " + this.translationalThrustCoef);
			writer.println("topTranslationalSpeed " + this.topTranslationalSpeed);
			writer.println("pitchUpCoef " + this.pitchUpCoef);
			writer.println("servoAelType " + this.servoAelTypeX);
			writer.println("servoAelSpec " + this.servoAelSpecX);
			writer.println("servoAelStopDist " + this.servoAelStopX);
			writer.println("servoAelBandWidth " + this.servoAelBandX);
			writer.println("servoEleType " + this.servoEleTypeX);
			writer.println("servoEleSpec " + this.servoEleSpecX);
			writer.println("servoEleStopDist " + this.servoEleStopX);
			writer.println("servoEleBandWidth " + this.servoEleBandX);
			writer.println("servoTroType " + this.servoTroTypeX);
			writer.println("servoTroSpec " + this.servoTroSpecX);
			writer.println("servoTroStopDist " + this.servoTroStopX);
			writer.println("servoTroBandWidth " + this.servoTroBandX);
			writer.println("servoRudType " + this.servoRudTypeX);
			writer.println("servoRudSpec " + this.servoRudSpecX);
			writer.println("servoRudStopDist " + this.servoRudStopX);
			writer.println("servoRudBandWidth " + this.servoRudBandX);
			writer.println("servoPitType " + this.servoPitTypeX);
			writer.println("servoPitSpec " + this.servoPitSpecX);
			writer.println("servoPitStopDist " + this.servoPitStopX);
			writer.println("servoPitBandWidth " + this.servoPitBandX);
			writer.println("gyroType " + this.gyroType);
			writer.println("gyroGain " + this.gyroGain);
			writer.println("gyroTailSlopCoef " + this.gyroTailSlopCoef);
			writer.println("gyroTailPowerCoef " + this.gyroTailPowerCoef);
			writer.println("torkAccCoef " + this.torkAccCoef);
			writer.println("torkRotCoef " + this.torkRotCoef);
			writer.println("weathervaneCoef " + this.weathervaneCoef);
			writer.println("verNumber " + this.verNumber);
			writer.println("massFlag " + this.massFlag);
			writer.println("useFloats " + physics.useFloats);
			writer.println("floatsOffset " + physics.floatsOffset);
			writer.println("floatsHeight " + physics.floatsHeight);
			writer.println("floatsWaterLineHeight " + physics.floatsWaterLineHeight);
			writer.println("floatsVolumeUnits " + physics.floatsVolumeUnits);
			writer.println("apilotOn " + this.autopilot.originX);
			writer.println("apilotAelGain " + this.autopilot.originY);
			writer.println("apilotElevGain " + this.autopilot.originZ);
			writer.println("apilotRudGain " + this.autopilot.pitch);
			writer.println("apilotTrotGain " + this.autopilot.yaw);
			writer.println("apilotFBGain " + this.autopilot.roll);
			writer.println("apilotRLGain " + this.autopilot.minX);
			writer.println("bladeFlexCoef " + this.bladeFlexCoef);
			writer.println("bladeRelStallDeg " + this.bladeRelStallDeg);
			writer.println("enginePowerCoef " + this.enginePowerCoef);
			writer.println("engineBogDownCoef " + this.engineBogDownCoef);
			writer.println("engineSpeedUpCoef " + this.engineSpeedUpCoef);
			writer.println("smokeExostVect " + physics.smokeExostVect.x + " " + physics.smokeExostVect.y + " " + physics.smokeExostVect.z);
			writer.println("smokeExostPoint " + physics.smokeExostPoint.x + " " + physics.smokeExostPoint.y + " " + physics.smokeExostPoint.z);
			for (int i = 0; i < physics.renderParts.length; i++) {
				writer.println("renderPart " + physics.renderParts[i].describe());
			}
			writer.close();
			// Calls the same ordering helper as readParams on the file name after writing.
			SceneUtil.orderParams(paramName);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e);
		}
	}

	/**
	 * Loads a model folder: creates the rotor sound listener, reads objectName/params.txt, applies
	 * servo and skid settings, builds the collision node and loads the snapshot resources.
	 * modelLoaded becomes true only if every step succeeds; otherwise the error is printed and
	 * attach stays inactive. The return value is always 0.
	 */
	@Override
	public int loadObject(String objectName)
	{
		System.out.println("=>HeliModelV1:loadObject: " + modelName + " path=" + objectName);
		try
		{
			String loadedName = simulation.defaultModel;
			this.listener = new RotorSoundPlayer(simulation, 0.0F);
			this.listener.variant = simulation.defaultModel;
			this.listener.basePath = simulation.modelsAltPath;
			simulation.showMessage("Loading model " + loadedName);
			simulation.config.active = 0;
			// params.txt must be read before setServoSettings and updateSkidPoints use its values.
			readParams(objectName + "/params.txt");
			setServoSettings();
			updateSkidPoints();
			Object preloaded = null;
			String bodyPath = objectName + "/data/body.ac";
			// A separate colbody.ac, when present, is used for collisions; otherwise, or if it
			// fails to load, the visible body.ac is used.
			URL colPathURL = ClassLoader.getSystemResource(objectName + "/data/colbody.ac");
			if (colPathURL == null)
			{
				System.out.println("Loading the colision model data from the model data");
				collisionNode = ModelLoader.load(ClassLoader.getSystemResource(bodyPath)).buildNode();
			}
			else
			{
				System.out.println("Colision model data provided in colbody.ac");
				try
				{
					System.out.println("Loading colision model data from " + colPathURL);
					collisionNode = ModelLoader.load(colPathURL).buildCollisionNode();
					System.out.println("Colision model data loaded OK");
				}
				catch (Exception ex)
				{
					System.out.println("Loading colision model data from " + colPathURL + " failed " + ex);
					collisionNode = ModelLoader.load(ClassLoader.getSystemResource(bodyPath)).buildNode();
				}
			}
			// The snapshot's owner is this model, which detach later expires.
			this.getFlightData().setOwner(this);
			this.getFlightData().loadResource(objectName);
			modelLoaded = true;
		}
		catch (Exception e)
		{
			System.out.println("while opening " + e);
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Turns the sticks into this step's angular increments: the collective is smoothed, the tail
	 * or gyro sets windY, the cyclic and flybar set windX and windZ, and pitch-up and coning terms
	 * are added. Rates scale with forceScale, so a slow rotor gives little control.
	 */
	private void applyRotorForces()
	{
		// forceScale grows with tip speed squared. Example: 1500 rpm and diameter 1.3 give a tip
		// speed of 97.5 m/s, and 97.5² × 0.01 × 0.0018 / 5 kg ≈ 0.034.
		float forceScale = bladeTipSpeed * bladeTipSpeed * frameTime * 0.0018F / modelWeight;
		// Roll starts from elevFlybarDelay and pitch from aelFlybarDelay; the slop checks below
		// pair roll with the elev fields and pitch with the ael fields in the same way.
		float rollDelay = elevFlybarDelay;
		float pitchDelay = aelFlybarDelay;
		float rudderDelay = this.rudServoDelay;
		float throttleDelay = trotDelay;

		// Later checks override earlier ones, so a gap below both the head damp point and the slop
		// point ends with the slop delay. Example: aileron 0.5 with rollFiltered 0.4 is a gap of
		// 0.1, below 0.3 and 0.2, so roll uses elevSlopDelay 15.
		if (Math.abs(aileron - rollFiltered) < headDampPoint) rollDelay = headDampDelay;
		if (Math.abs(elevator - pitchFiltered) < headDampPoint) pitchDelay = headDampDelay;
		if (Math.abs(rudder - yawFiltered) < gyroStopPoint) rudderDelay = gyroStopDelay;
		if (Math.abs(aileron - rollFiltered) < elevSlopPoint) rollDelay = elevSlopDelay;
		if (Math.abs(elevator - pitchFiltered) < aelSlopPoint) pitchDelay = aelSlopDelay;
		if (Math.abs(rudder - yawFiltered) < rudSlopPoint) rudderDelay = rudSlopDelay;
		if (Math.abs(collectiveStick - collective) < trotSlopPoint) throttleDelay = trotSlopDelay;
		// Each step closes 1/throttleDelay of the gap: with trotDelay 1 it jumps to the stick, and
		// inside the slop band it uses 20 and moves 5% per step.
		collectiveSmooth += (collectiveStick - collectiveSmooth) / throttleDelay;
		if (collectiveSmooth > 1.0F) {
			collectiveSmooth = 1.0F;
		}
		if (collectiveSmooth < -1.0F) {
			collectiveSmooth = -1.0F;
		}
		collective = collectiveSmooth;
		// The first call only records a baseline.
		if (lastBladeSpeed == -999.0F)
			lastBladeSpeed = bladeTipSpeed;
		else {
			// Change of tip speed per step; it feeds the torque reaction in applyGroundEffect.
			bladeSpeedDelta = bladeTipSpeed - lastBladeSpeed;
			lastBladeSpeed = bladeTipSpeed;
		}
		if (collective > 1.0F) {
			collective = 1.0F;
		}
		if (collective < -1.0F) {
			collective = -1.0F;
		}
		// Below 500 rpm the gyro gets no tail authority.
		float rpmRatio = rotorRpm / topRpm;
		if (rotorRpm < 500.0F) rpmRatio = 0.0F;
		governor.setGain(gyroGain);
		// Copies the rudder servo's state into a spare filter, so the gyro output is filtered like
		// the rudder servo.
		simulation.dataTask.spareFilter.copyFrom(simulation.dataTask.rudderServo);
		float gyroBias = 0.0F;
		float rudderCmd;
		// Normally the raw rudder drives the gyro; when simulation.targetPitch or targetRoll is 1,
		// and the autopilot sets targetRoll, it uses rudderFallback instead.
		if ((simulation.targetPitch != 1.0F) && (simulation.targetRoll != 1.0F))
			rudderCmd = simulation.dataTask.rudderRaw;
		else {
			rudderCmd = simulation.dataTask.rudderFallback;
		}
		// No gyro: the filtered rudder alone sets the yaw increment, with no torque reaction; full
		// rudder with forceScale 0.034 and tailRotorPower 100 gives 1 × 0.034 × 1 × 2.2 ≈ 0.075
		// rad per step.
		if (gyroType == gyroTypeNone)
		{
			yawFiltered += (rudder - yawFiltered) / rudderDelay;
			if (yawFiltered > 1.0F) {
				yawFiltered = 1.0F;
			}
			if (yawFiltered < -1.0F) {
				yawFiltered = -1.0F;
			}
			windY = yawFiltered;
			windY = windY * forceScale * (tailRotorPower / 100.0F) * 2.2F;
		}
		else if (gyroType == gyroTypeHeadingHold)
		{
			// Heading hold: the governor's rate limit is 4 turns per second at tailRotorPower 100.
			governor.setAngularRate(4.0F * (tailRotorPower / 100.0F) * (2.0F * pi));
			float gyroOut = governor.computeStabilizer(rudderCmd, windY, simulation.bias);
			float servoOut = simulation.dataTask.spareFilter.update(gyroOut, simulation.bias);
			// gyroTailSlopCoef of the old increment remains and the filtered output adds to it,
			// scaled by the step and by rpmRatio.
			windY = windY * gyroTailSlopCoef + servoOut * simulation.bias * gyroTailPowerCoef * rpmRatio;
			// Adds main rotor torque and the tail plate's weathervane yaw.
			applyGroundEffect();
		}
		else if (gyroType == gyroTypeRate)
		{
			// Rate mode: the filtered output is also written back as the data task's rudder value.
			float gyroOut = governor.computeRateDamping(rudderCmd, windY, simulation.bias);
			float gyroRaw = gyroOut;
			float servoOut = simulation.dataTask.spareFilter.update(gyroOut, simulation.bias);
			simulation.dataTask.rudder = servoOut;
			windY = windY * gyroTailSlopCoef + servoOut * simulation.bias * gyroTailPowerCoef * (tailRotorPower / 100.0F) * rpmRatio * 0.4F;
			applyGroundEffect();
			// With hold off and the rotor above 1000 rpm the tail pitch curve is taken off the yaw
			// increment.
			if (hold == 0.0F && rotorRpm > 1000.0F)
			{
				float tailPitch = computeTailPitch(collective, idleUp);
				windY -= tailPitch * simulation.bias;
			}
		}
		// Caps the yaw rate at 10π rad/s, five turns per second; with a 0.01 s step the increment
		// stays within ±0.314.
		if (windY / simulation.bias > 10.0F * pi) {
			windY = 10.0F * pi * simulation.bias;
		}
		if (windY / simulation.bias < -10.0F * pi) {
			windY = -10.0F * pi * simulation.bias;
		}
		// Roll and pitch filters follow aileron and elevator with the delays chosen above and are
		// clamped to ±1.
		rollFiltered += (aileron - rollFiltered) / rollDelay;
		pitchFiltered += (elevator - pitchFiltered) / pitchDelay;
		if (rollFiltered > 1.0F) {
			rollFiltered = 1.0F;
		}
		if (rollFiltered < -1.0F) {
			rollFiltered = -1.0F;
		}
		if (pitchFiltered > 1.0F) {
			pitchFiltered = 1.0F;
		}
		if (pitchFiltered < -1.0F) {
			pitchFiltered = -1.0F;
		}
		// Clamped flybar model: the head rate chases a target set by the filtered stick minus the
		// airflow offset.
		if (cyclicPowerReduceCoefF == 0.0F) {
			float flybarInput = flybarSwashMix * (cyclicPower / 100.0F) * 45.0F * degToRad;
			// Flybar input per unit stick is flybarSwashMix × cyclicPower/100 × 45° in radians,
			// 0.785 at the defaults.
			airflow.updateClamped(simulation.bias, new Vector3f(windX, windY, windZ), flightData.aileron * flybarInput, flightData.elevator * flybarInput, flybarDelayCoef);
			if (flyBarMixRate >= 1.9F) flyBarMixRate = 1.9F;
			if (flyBarMixRate < 0.0F) flyBarMixRate = 0.0F;
			float maxRoll = maxHeadRollRate * (cyclicPower / 100.0F) * 360.0F * degToRad * simulation.bias;
			float maxPitch = maxHeadPitchRate * (cyclicPower / 100.0F) * 360.0F * degToRad * simulation.bias;
			// Target at full roll stick: (1 − offsetX × flyBarMixRate) × maxRoll, so an offset of
			// 0.1 with rate 1.8 gives 0.82 × maxRoll.
			float targetRoll = (rollFiltered - Math.abs(rollFiltered) * airflow.getOffsetX() * flyBarMixRate) * maxRoll;
			float targetPitch = (pitchFiltered - Math.abs(pitchFiltered) * airflow.getOffsetZ() * flyBarMixRate) * maxPitch;
			// Closes forceScale × cyclicForceCoef of the gap each step, about 0.034 × 2 ≈ 7% in
			// the example above.
			windX += (targetRoll - windX) * forceScale * cyclicForceCoef;
			windZ += (targetPitch - windZ) * forceScale * cyclicForceCoef;
		} else {
			float flybarInput = flybarSwashMix * (cyclicPower / 100.0F) * 45.0F * degToRad * 0.5F;
			airflow.updateDamped(simulation.bias, new Vector3f(windX, windY, windZ), flightData.aileron * flybarInput, flightData.elevator * flybarInput, flybarDelayCoef * 0.5F);
			if (flyBarMixRate < 0.0F) flyBarMixRate = 0.0F;
			// Same base rate as the clamped branch, scaled by 0.08 × 3.5 = 0.28.
			float maxRoll = maxHeadRollRate * (cyclicPower / 100.0F) * 360.0F * degToRad * simulation.bias * 0.08F * 3.5F;
			float maxPitch = maxHeadPitchRate * (cyclicPower / 100.0F) * 360.0F * degToRad * simulation.bias * 0.08F * 3.5F;
			windZ = windZ + maxPitch * forceScale * elevator - flyBarMixRate * maxPitch * forceScale * 5.5F * airflow.getOffsetZ() - windZ * forceScale * cyclicForceCoef * 1e-05F;
			windX = windX + maxRoll * forceScale * aileron - flyBarMixRate * maxRoll * forceScale * 5.5F * airflow.getOffsetX() - windX * forceScale * cyclicForceCoef * 1e-05F;
		}
		// Speed across the rotor plane tilts the head; 10 m/s with pitchUpCoef 1 adds 0.05 rad per
		// step.
		windX -= rotPlaneSpeedVect.z / 200.0F * pitchUpCoef;
		windZ += rotPlaneSpeedVect.x / 200.0F * pitchUpCoef;

		// Coning: within 45° of upright, the x and z of world up in body space push the head back
		// towards level by 0.001 × conningCoef.
		if (conningCoef != 0.0F) {
			Vector3f yAxis = new Vector3f(0.0F, 1.0F, 0.0F);
			Vector3f rotAxis = new Vector3f(0.0F, 1.0F, 0.0F);
			Matrix3f inverseRot = new Matrix3f(bodyState.getRotation());
			inverseRot.invert();
			inverseRot.transform(rotAxis);
			if (yAxis.angle(rotAxis) < 0.7853981633974483D) {
				windZ -= conningCoef * 0.001F * rotAxis.x;
				windX += conningCoef * 0.001F * rotAxis.z;
			}
		}
		// x != x holds only for NaN, so a NaN increment is reset to 0.
		if (windX != windX) {
			windX = 0.0F;
		}
		if (windZ != windZ) {
			windZ = 0.0F;
		}
	}

	/**
	 * Formats with one decimal by truncation: 3.47 → 3470 / 100 = 34 → "3.4".
	 */
	String formatFloat(float value)
	{
		long tenths = (long) (value * 1000.0F) / 100L;
		long fraction = tenths % 10L;
		long whole = tenths / 10L;
		return "" + whole + "." + Math.abs(fraction);
	}

	/**
	 * Pads the formatted text with spaces up to width, capped at 50; longer text is returned
	 * unchanged.
	 */
	String padFormatted(float value, int width)
	{
		String text = formatFloat(value);
		if (width > 50) width = 50;
		if (text.length() < width) text = (text + "                                                         ").substring(0, width);
		return text;
	}

	/**
	 * One physics step: picks the rotor RPM, derives thrust from blade angle and tip speed, adds
	 * rotor-disc lift and drag, sums the forces with gravity and integrates velocity and then
	 * position. applyRotorForces runs first, so its increments feed the energy drain and the
	 * thrust cut of this same step.
	 */
	private void simulateStep()
	{
		// Counts simulated time even while frozen.
		elapsedTime += simulation.bias;
		// Frozen while the crash timer recovers.
		if (crashState.state == crashState.stateRecover) return;
		checkObjectCollisions();

		// Special modes: the engine cut stops the rotor, idle-up sets the smoothing flag, and no
		// forces are computed.
		if (specialMode != 0.0F) {
			if (physics.engineCut == 1.0F) {
				rotorRpm = 0.0F;
			}
			if (flightData.idleUp == 1.0F) {
				simulation.smoothing = 1.0F;
			} else {
				simulation.smoothing = 0.0F;
			}
			simulation.mainMenu.refresh();
			return;
		}

		// Back in normal mode the smoothing flag is cleared once, so nextFrame stops pausing.
		if (simulation.smoothing == 1.0F) {
			simulation.smoothing = 0.0F;
			simulation.mainMenu.refresh();
		}
		// No control input while crashed; the increments and lastRoll, lastYaw and lastPitch keep
		// their earlier values.
		if (crashState.state == 0.0F && crashFlagTime == 0.0F)
		{
			applyRotorForces();
			lastRoll = windX;
			lastYaw = windY;
			lastPitch = windZ;
		}
		// A zero frame time would divide by zero below.
		if (frameTime == 0.0F) {
			System.out.println("calc(): Frame time=0");
			return;
		}

		// Velocity is measured, not taken from velX..velZ: the last position change over
		// frameTime, plus the event buffer's force vector.
		speedVect.x = accelPoint.x - prevPoint.x;
		speedVect.y = accelPoint.y - prevPoint.y;
		speedVect.z = accelPoint.z - prevPoint.z;
		speedVect.scale(1.0F / frameTime);
		getEventBuffer().update(simulation);
		speedVect.x = speedVect.x + getEventBuffer().forceVector.x;
		speedVect.y = speedVect.y + getEventBuffer().forceVector.y;
		speedVect.z = speedVect.z + getEventBuffer().forceVector.z;

		DebugLog.log("speedVect", speedVect);

		speedVectCopy.set(speedVect);
		sanitizeVector(speedVectCopy);

		// Drag points against the velocity. At zero speed normalisation gives NaN, and
		// sanitizeVector later turns the drag into zero.
		dragVect.x = -speedVect.x;
		dragVect.y = -speedVect.y;
		dragVect.z = -speedVect.z;
		normalizeVec4(dragVect);

		dragDir.set(dragVect);
		speedMagnitude = speedVect.length();
		// Quadratic drag, e.g. 0.2 × 10² × 0.1 = 2 N at 10 m/s.
		dragForce = dragCoef * speedMagnitude * speedMagnitude * dragArea;
		dragVect.scale(dragForce);

		DebugLog.log("mtrPS,km/hr,drag,timeframe,y", speedMagnitude, speedMagnitude * 3.6F, dragForce, frameTime, accelPoint.y);

		// In body space y is the speed along the mast, and x and z lie in the rotor plane.
		inverseRotationMatrix.transform(speedVect);
		mastSpeedVect = new Vector4f(0.0F, speedVect.y, 0.0F, 0.0F);

		DebugLog.log("mastSpeedVect", mastSpeedVect);

		verticalSpeed = speedVect.y;
		rotPlaneSpeedVect = new Vector4f(speedVect.x, 0.0F, speedVect.z, 0.0F);

		DebugLog.log("rotPlaneSpeedVect", rotPlaneSpeedVect);

		float baseGain = 1.0F;
		float planeSpeed = rotPlaneSpeedVect.length();
		if (planeSpeed > topTranslationalSpeed)
			planeSpeed = topTranslationalSpeed;
		// Rotor-plane speed is capped at topTranslationalSpeed before it sets the gain.
		float translationalGain = 1.0F + planeSpeed / topTranslationalSpeed * translationalThrustCoef;
		pitchAdvance = computePitchAdvance(collective, idleUp);
		// Governor on and hold off: governorRpm is held, unless idle-up is off with collective
		// below −0.04, where the throttle curve applies. Otherwise the throttle curve, or stored
		// energy when hold is on, sets the RPM.
		if (governorOn == 1.0F && hold == 0.0F) {
			if (idleUp == 0.0F && collective < -0.04F) {
				rotorRpm = computeThrottleRpm(idleUp, hold, collective);
			} else {
				rotorRpm = computeAutorotationRpm();
			}
		} else {
			rotorRpm = computeThrottleRpm(idleUp, hold, collective);
		}

		// Inflow ratio is vertical metres per revolution; under 100 rpm it is taken as 0.
		if (rotorRpm > 100.0F)
			inflowRatio = verticalSpeed / (rotorRpm / 60.0F);
		else {
			inflowRatio = 0.0F;
		}
		// asinDegrees divides by the blade circumference, so the inflow angle comes out in
		// degrees. Example: −2 m/s at 1500 rpm is −0.08 m per revolution. With diameter 1.3
		// (circumference ≈ 4.08) that is asin(−0.0196) ≈ −1.1°, which adds about 1.1° to
		// bladeRatio.
		inflowAngle = asinDegrees(inflowRatio);
		// The blade's angle to the airflow is the curve pitch minus the inflow angle, so climbing
		// lowers it and sinking raises it.
		bladePitch = interpolatePitchCurve(collective, idleUp);
		bladeRatio = bladePitch - inflowAngle;

		Vector4f speedDir = new Vector4f(speedVect);
		normalizeVec4(speedDir);

		int angleIndex = (int) bladeRatio;
		signInt(angleIndex);
		if (Math.abs(angleIndex) >= powerTable.length) {
			int lastIndex = powerTable.length - 1;
		}
		// Tip speed uses 3 × diameter as circumference: 1500 rpm with 1.3 gives 97.5 m/s.
		bladeTipSpeed = rotorRpm / 60.0F * (mainBladesDiam * 3.0F);
		// Thrust takes its sign from bladeRatio and its size from tip² and the power table: tip
		// 97.5 m/s, bladeRatio 5 (factor 1.0) and coef 0.002 give about 19 N before the
		// translational gain. signInt returns −1 at exactly 0.
		thrust = signInt(bladeRatio) * mainBladesCoef * bladeTipSpeed * bladeTipSpeed * interpolatePowerCurve(Math.abs(bladeRatio)) * translationalGain;
		DebugLog.log("bldSpdPS,wAdjP,blCoef " + bladeTipSpeed + "," + bladeRatio + "," + interpolatePowerCurve(Math.abs(bladeRatio)));
		// thrustCut or a positive limit check removes all thrust.
		if (thrustCut == 1.0F) thrust = 0.0F;
		if (simulation.config.checkLimit(0) > 0) {
			thrust = 0.0F;
		}
		// Blade flex offset handed to the sound listener.
		bladeAngleOffset = bladeRatio / 130.0F * rotorFlexCoef;
		// Head tilt for display, from the previous step's roll and pitch increments.
		updateCyclicPhase();
		// NaN thrust becomes 0, and then a small value by the rule below.
		if (thrust != thrust) thrust = 0.0F;
		// A thrust under 0.1% of the weight becomes a small positive value, 0.001 × |bladeRatio|.
		if (Math.abs(thrust) < modelWeight * 0.001F) thrust = 0.001F * Math.abs(bladeRatio);
		// Flight path angle in degrees from the speed direction; NaN at zero speed becomes 0.
		float climbAngle = (float) (Math.asin(speedDir.y) / 3.141592653589793) * 180.0F;
		if (climbAngle != climbAngle) climbAngle = 0.0F;
		float diskArea = mainBladesDiam * mainBladesDiam * 3.14F;
		float thrustRatio = thrust / modelWeight;
		if (thrustRatio > 1.0F) thrustRatio = 1.0F;
		if (thrustRatio < -1.0F) thrustRatio = -1.0F;
		// Disc angle to the airflow: the climb angle reversed plus thrust share × deltaAngle, so
		// level flight at a thrust share of 1 gives 15°.
		float discAngle = -climbAngle + thrustRatio * deltaAngle;
		// Rotor disc area, 3.14 × diameter², scaled by the RPM share.
		float effectiveArea = diskArea * (rotorRpm / topRpm);
		float liftCurve = signInt(discAngle) * interpolateTorqueCurve(Math.abs(discAngle));
		// Disc lift grows with speed squared and the torque table at the disc angle, is doubled,
		// and is capped at 30 × modelWeight either way.
		rotorLift = rotorLiftCoef * effectiveArea * speedMagnitude * speedMagnitude * liftCurve;
		rotorLift *= 2.0F;
		if (rotorLift != rotorLift) rotorLift = 0.0F;
		float liftLimit = modelWeight * 30.0F;
		if (rotorLift > liftLimit) rotorLift = liftLimit;
		if (rotorLift < -liftLimit) rotorLift = -liftLimit;
		float sinAngle = sinOf(Math.abs(discAngle));
		float bladeDrag = bladeDragCoef * effectiveArea * speedMagnitude * speedMagnitude * sinAngle;
		if (bladeDrag != bladeDrag) {
			float resetDrag = 0.0F;
		}
		float appliedDrag = 0.0F;
		// Induced drag of the disc lift, |lift| / 18, added along the drag direction.
		float liftDrag = Math.abs(rotorLift) / 18.0F;
		dragDir.scale(liftDrag);
		dragVect.x = dragVect.x + dragDir.x;
		dragVect.y = dragVect.y + dragDir.y;
		dragVect.z = dragVect.z + dragDir.z;

		// Disc lift acts along body up, rotated into world space.
		liftVect.x = 0.0F;
		liftVect.y = 1.0F;
		liftVect.z = 0.0F;
		liftVect.scale(rotorLift);
		rotationMatrix.transform(liftVect);
		if (rotorLift != rotorLift) rotorLift = 0.0F;

		// Ground effect share: 1 at terrain height 0, 0 at groundEffectLevel and above; level 1 at
		// height 0.25 gives 0.75.
		float groundEffect = (groundEffectLevel - simulation.mainMenu.terrain.heightAt(accelPoint)) / groundEffectLevel;
		if (groundEffect < 0.0F) groundEffect = 0.0F;
		if (groundEffectLevel == 0.0F) groundEffect = 0.0F;

		// Random tilt of the thrust axis of at most ±0.02 × share × coefficient in x and half that
		// in z, e.g. ±0.03 and ±0.015 for share 0.75 and coefficient 2.
		float jitterX = ((float) Math.random() - 0.5F) * 0.04F * groundEffect * groundEffectCoef;
		float jitterZ = ((float) Math.random() - 0.5F) * 0.02F * groundEffect * groundEffectCoef;
		if (jitterX > 0.5F) jitterX = 0.5F;
		if (jitterX < -0.5F) jitterX = -0.5F;
		if (jitterZ > 0.5F) jitterZ = 0.5F;
		if (jitterZ < -0.5F) jitterZ = -0.5F;

		// w 0 keeps the 4×4 rotation from adding translation.
		thrustDir.set(thrustDirBase.x + jitterX, thrustDirBase.y, thrustDirBase.z + jitterZ, 0.0F);
		thrustDir.normalize();

		float sideThrust = 0.0F;
		float forwardThrust = 0.0F;
		float upThrust = 0.0F;
		// Share of a quarter turn per second in roll or pitch: windX / frameTime is rad/s, so 0.25
		// turn/s gives 1. Only the upper bound is clamped; hoverShare uses absolute values.
		float rollShare = windX / frameTime / 6.2831855F * 4.0F;
		float pitchShare = windZ / frameTime / 6.2831855F * 4.0F;
		if (rollShare > 1.0F) rollShare = 1.0F;
		if (pitchShare > 1.0F) pitchShare = 1.0F;
		float hoverShare = 1.0F - Math.abs(rollShare) - Math.abs(pitchShare);
		if (hoverShare < 0.0F) {
			hoverShare = 0.0F;
		}
		if (cyclicPowerReduceCoefF < 0.0F) {
			cyclicPowerReduceCoefF = 0.0F;
		}
		if (cyclicPowerReduceCoefF > 1.0F) {
			cyclicPowerReduceCoefF = 1.0F;
		}
		// Blends full thrust with thrust × hoverShare: coefficient 0.3 and hoverShare 0.5 leave
		// 0.7 + 0.15 = 0.85 of it.
		thrust = thrust * (1.0F - cyclicPowerReduceCoefF) + cyclicPowerReduceCoefF * thrust * hoverShare;
		thrustDir.scale(thrust);
		rotationMatrix.transform(thrustDir);

		DebugLog.log("thrustVect", thrustDir);
		DebugLog.log("dragVect", dragVect);

		// Any NaN component zeroes the vector and infinities become ±1000 before the sum.
		sanitizeVector(thrustDir);
		sanitizeVector(liftVect);
		sanitizeVector(dragVect);
		timeStep = frameTime;
		// Negative massFlag: force from the last three positions over two steps; otherwise from
		// samples 0, 3 and 6 of the full history over six steps, with mass modelWeight × massFlag.
		if (massFlag < 0.0F) {
			sampleHistory.addPoint(accelPoint);
			lastForce = forceCalc.computeForce(accelPoint, prevPoint, lastPosition2, modelWeight * 0.4F, timeStep * 2.0F, 10.0F);
			if (lastForce == null) lastForce = new Vector3f(0.0F, 0.0F, 0.0F);
		} else {
			sampleHistory.addPoint(accelPoint);
			if (sampleHistory.isFull()) {
				lastForce = forceCalc.computeForce(sampleHistory.getPoint(0), sampleHistory.getPoint(3), sampleHistory.getPoint(6), modelWeight * massFlag, timeStep * 6.0F, 100.0F);
				if (lastForce == null) lastForce = new Vector3f(0.0F, 0.0F, 0.0F);
			}
			// Near the terrain, with a height query below 0.5, that force is dropped.
			if (simulation.mainMenu.terrain.heightAt(bodyState.predictedPosition) < 0.5F) {
				lastForce = new Vector3f(0.0F, 0.0F, 0.0F);
			}
		}
		// Crashed: only gravity, damping and buoyancy remain.
		if (crashState.state != 0.0F) {
			lastForce = new Vector3f(0.0F, 0.0F, 0.0F);
			liftVect = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);
			dragVect = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);
			thrustDir.scale(0.0F);
		}
		// For one step after a settled landing, drag, history force and lift are left out; the
		// flag is then cleared.
		if (groundedFlag == 1.0F)
		{
			dragVect.scale(0.0F);
			lastForce.scale(0.0F);
			liftVect.scale(0.0F);
		}
		groundedFlag = 0.0F;
		// Until 21 samples exist the history force is zero.
		if (!sampleHistory.isFull()) lastForce = new Vector3f(0.0F, 0.0F, 0.0F);
		// Gravity and buoyancy act only on y.
		accelX = thrustDir.x + liftVect.x + dragVect.x + lastForce.x + dampingForce.x + 0.0F;
		accelY = thrustDir.y + liftVect.y + dragVect.y + lastForce.y + dampingForce.y - modelWeight * gravity + buoyancyForce.y;
		accelZ = thrustDir.z + liftVect.z + dragVect.z + lastForce.z + dampingForce.z + 0.0F;

		DebugLog.log("accX,Y,Z", accelX, accelY, accelZ);

		// Force over modelWeight gives acceleration, so modelWeight acts as the mass.
		accelX /= modelWeight;
		accelY /= modelWeight;
		accelZ /= modelWeight;

		// Velocity is updated first and the new velocity moves the position; e.g. accelY 1 m/s²
		// over 0.01 s adds 0.01 m/s.
		velX += accelX * timeStep;
		velY += accelY * timeStep;
		velZ += accelZ * timeStep;
		// The position history shifts before the new position is written.
		lastPosition2.set(prevPoint);
		prevPoint.set(accelPoint);
		float stepX = velX * timeStep;
		float stepY = velY * timeStep;
		float stepZ = velZ * timeStep;
		if (stepX != stepX)
			stepX = 0.0F;
		if (stepY != stepY)
			stepY = 0.0F;
		if (stepZ != stepZ)
			stepZ = 0.0F;
		// Set by ground contact when vertical thrust is below 5% of the weight: velocity stops,
		// horizontal motion this step is dropped and roll and pitch increments shrink to 10%;
		// stepY was already computed from the earlier velocity.
		if (bodyState.dragCoefficientValue >= 1.0F) {
			velX = 0.0F;
			velY = 0.0F;
			velZ = 0.0F;
			stepX = 0.0F;
			stepZ = 0.0F;
			windX *= 0.1F;
			windZ *= 0.1F;
		}
		accelPoint.x = accelPoint.x + stepX;
		accelPoint.y = accelPoint.y + stepY;
		accelPoint.z = accelPoint.z + stepZ;
	}

	/**
	 * Copies the five servo setups back from dataTask and saves them together with all other
	 * settings.
	 */
	private void readServoSettings()
	{
		this.servoAelTypeX = simulation.dataTask.aileronServo.getMode();
		this.servoAelSpecX = simulation.dataTask.aileronServo.getTimeConstant();
		this.servoAelStopX = simulation.dataTask.aileronServo.getThreshold();
		this.servoAelBandX = simulation.dataTask.aileronServo.getDeadband();
		this.servoEleTypeX = simulation.dataTask.elevatorServo.getMode();
		this.servoEleSpecX = simulation.dataTask.elevatorServo.getTimeConstant();
		this.servoEleStopX = simulation.dataTask.elevatorServo.getThreshold();
		this.servoEleBandX = simulation.dataTask.elevatorServo.getDeadband();
		this.servoTroTypeX = simulation.dataTask.auxServo.getMode();
		this.servoTroSpecX = simulation.dataTask.auxServo.getTimeConstant();
		this.servoTroStopX = simulation.dataTask.auxServo.getThreshold();
		this.servoTroBandX = simulation.dataTask.auxServo.getDeadband();
		this.servoRudTypeX = simulation.dataTask.rudderServo.getMode();
		this.servoRudSpecX = simulation.dataTask.rudderServo.getTimeConstant();
		this.servoRudStopX = simulation.dataTask.rudderServo.getThreshold();
		this.servoRudBandX = simulation.dataTask.rudderServo.getDeadband();
		this.servoPitTypeX = simulation.dataTask.throttleServo.getMode();
		this.servoPitSpecX = simulation.dataTask.throttleServo.getTimeConstant();
		this.servoPitStopX = simulation.dataTask.throttleServo.getThreshold();
		this.servoPitBandX = simulation.dataTask.throttleServo.getDeadband();
		writeParams(simulation.modelsPath + simulation.paramsFile);
	}

	/**
	 * Hands this frame's state to the rotor sound listener field by field: position and velocity,
	 * sticks and switches, RPM ratio, blade angle, angular increments and the head tilt from
	 * updateCyclicPhase.
	 */
	private void setSimContextGain() {
		this.listener.velocity.set(bodyState.heading);
		this.listener.position.set(bodyState.predictedPosition);
		this.listener.gain = simulation.bias;
		this.listener.throttle = this.modelIsElectric;
		this.listener.pitch = this.rotorSpeedRatio;
		this.listener.forwardSpeed = this.bladeRatio;
		this.listener.engineOn = this.hold;
		this.listener.volume = this.idleUp;
		this.listener.blendPhase = this.elevator;
		this.listener.climbRate = this.aileron;
		this.listener.yawRate = this.rudder;
		this.listener.rollRate = this.collectiveStick;
		this.listener.angularVelocity.x = this.windX;
		this.listener.angularVelocity.y = this.windY;
		this.listener.angularVelocity.z = this.windZ;
		this.listener.spinRate = this.cameraX;
		this.listener.tiltAngle = this.cameraY;
		this.listener.pitchOffset = this.cameraZ;
		this.listener.brake = this.bladeAngleOffset;
		this.listener.scale = this.bladeFlexCoef;
		// Threshold: the fourth point of the active pitch curve, stick +0.5, plus
		// bladeRelStallDeg, e.g. 8 + 0.1 = 8.1° in normal mode.
		if (this.idleUp == 0.0F) this.listener.threshold = this.bladeRelStallDeg + this.pitchCurve1[3];
		else
			this.listener.threshold = this.bladeRelStallDeg + this.pitchCurve2[3];
	}

	/**
	 * When autopilot.originX is exactly 1, builds the fallback stick values in dataTask from the
	 * raw sticks plus corrections for tilt, position, altitude and drift, and sets targetRoll so
	 * applyRotorForces reads the fallback rudder; with any other value it clears targetRoll.
	 */
	private void applyAutoPilot() {
		if (this.autopilot.originX == 1.0F) {
			simulation.targetRoll = 1.0F;
			float cyclicScale = 1.0F;
			// The damped cyclic model gets a fifth of the gains.
			if (this.cyclicPowerReduceCoefF != 0.0F) {
				cyclicScale = 0.2F;
			}
			// Switch fallbacks follow the real switches.
			simulation.dataTask.rudderFallback = simulation.dataTask.rudderRaw;
			simulation.dataTask.aileronSwitchFallback = simulation.dataTask.aileronSwitch;
			simulation.dataTask.throttleHoldFallback = simulation.dataTask.throttleHoldSwitch;

			// The thrust axis in this frame shows how far the model leans.
			this.upAxis.set(this.thrustDirBase.x, this.thrustDirBase.y, this.thrustDirBase.z);
			this.bodyState.getInverseRotation().transform(this.upAxis);
			// Gains are signed squares: originY 0.5 gives 0.25, and the raw elevator keeps 1 −
			// 0.25 × 0.5 = 0.875 of its weight.
			this.apGain = signInt(this.autopilot.originY) * this.autopilot.originY * this.autopilot.originY * cyclicScale;
			simulation.dataTask.elevatorFallback = this.upAxis.z * this.autopilot.maxX * this.apGain + simulation.dataTask.elevatorRaw * (1.0F - this.apGain * this.autopilot.originY);
			this.apGain = signInt(this.autopilot.originZ) * this.autopilot.originZ * this.autopilot.originZ * cyclicScale;
			simulation.dataTask.aileronFallback = -this.upAxis.x * this.autopilot.maxY * this.apGain + simulation.dataTask.aileronRaw * (1.0F - this.apGain * this.autopilot.originZ);
			// The position in body space steers the rudder.
			this.velocityDir.set(this.bodyState.predictedPosition.x, this.bodyState.predictedPosition.y, this.bodyState.predictedPosition.z);
			this.bodyState.getInverseRotation().transform(this.velocityDir);
			this.apGain = signInt(this.autopilot.pitch) * this.autopilot.pitch * this.autopilot.pitch;
			simulation.dataTask.rudderFallback = this.velocityDir.z * this.autopilot.gain * this.apGain + simulation.dataTask.rudderRaw * (1.0F - this.apGain * this.autopilot.pitch);
			float minClimb = -0.2F;
			// Altitude hold: nudge the collective towards the target height
			if (this.autopilot.yaw > 0.0F) {
				// Altitude hold moves the throttle fallback by 0.001 × step per frame towards
				// holdAltitude, depending on whether the model is above or below it and on its
				// vertical speed and acceleration.
				this.holdAltitude = this.autopilot.yaw;
				float altError = Math.abs(this.accelPoint.y - this.holdAltitude);
				if (altError > 2.0F) altError = 2.0F;
				float altErrorRatio = altError / 2.0F;
				// step grows with vertical speed: 2 m/s gives 10, i.e. 0.01 per frame; it stays
				// within 0.1..30 and is fixed at 1 below 0.5 m.
				float step = Math.abs(this.bodyState.heading.y) * 5.0F;
				if (step < 0.1F) step = 0.1F;
				if (step > 30.0F) step = 30.0F;
				if (this.accelPoint.y < 0.5F) step = 1.0F;
				float band = 1.0F;
				if (this.accelPoint.y > this.holdAltitude) {
					if (this.bodyState.heading.y > -0.1F) {
						if (this.accelY > -0.2F)
							simulation.dataTask.throttleFallback = simulation.dataTask.throttleFallback - 0.001F * step;
					} else if (this.accelY < 0.2F)
						simulation.dataTask.throttleFallback = simulation.dataTask.throttleFallback + 0.001F * step;
				} else if (this.bodyState.heading.y < 0.1F * band) {
					if ((this.accelY < 0.0F) || (this.accelPoint.y < 0.1F))
						simulation.dataTask.throttleFallback = simulation.dataTask.throttleFallback + 0.001F * step;
				} else if (this.accelY > 0.0F)
					simulation.dataTask.throttleFallback = simulation.dataTask.throttleFallback - 0.001F * step;
				// Kept within the stick range −1..1.
				if (simulation.dataTask.throttleFallback > 1.0F) simulation.dataTask.throttleFallback = 1.0F;
				if (simulation.dataTask.throttleFallback < -1.0F) simulation.dataTask.throttleFallback = -1.0F;
			} else {
				// Without a target height the raw throttle passes through.
				simulation.dataTask.throttleFallback = simulation.dataTask.throttleRaw;
			}

			// Velocity in body space gives the drift that the last two corrections oppose.
			this.anglesVec.set(this.bodyState.heading);
			this.bodyState.getInverseRotation().transform(this.anglesVec);
			this.apCorrection = -this.anglesVec.z;
			this.apGain = signInt(this.autopilot.minX) * this.autopilot.minX * this.autopilot.minX;
			// No front-back correction while the model already leans past 0.5 and the elevator
			// pushes the same way; the aileron checks below do the same sideways.
			if ((this.upAxis.z > 0.5F) && (simulation.dataTask.elevatorFallback > 0.0F)) this.apCorrection = 0.0F;
			if ((this.upAxis.z < -0.5F) && (simulation.dataTask.elevatorFallback < 0.0F)) this.apCorrection = 0.0F;
			simulation.dataTask.elevatorFallback = this.upAxis.z * this.autopilot.minX + simulation.dataTask.elevatorFallback + this.apCorrection * 0.09F * this.apGain * this.autopilot.sizeX;

			this.apCorrection = this.anglesVec.x;
			if ((this.upAxis.x > 0.5F) && (simulation.dataTask.aileronFallback < 0.0F)) this.apCorrection = 0.0F;
			if ((this.upAxis.x < -0.5F) && (simulation.dataTask.aileronFallback > 0.0F)) this.apCorrection = 0.0F;
			this.apGain = signInt(this.autopilot.roll) * this.autopilot.roll * this.autopilot.roll * this.autopilot.sizeY;
			simulation.dataTask.aileronFallback = -this.upAxis.x * this.autopilot.roll + simulation.dataTask.aileronFallback + this.apCorrection * 0.09F * this.apGain;
			return;
		}
		// Off: applyRotorForces reads the raw rudder again.
		simulation.targetRoll = 0.0F;
	}

	/**
	 * Returns 1 for zero and positive values, −1 otherwise.
	 */
	private float signOf(float value) {
		if (value >= 0.0F) {
			return 1.0F;
		}
		return -1.0F;
	}

	/**
	 * Prints a tuple's components converted from radians to degrees.
	 */
	private void printVector(String label, Tuple3f vector) {
		System.out.println(label + " x=" + vector.x / degToRad + " y=" + vector.y / degToRad + " z=" + vector.z / degToRad);
	}

	@Override
	public void updateScene(Task task) {
	}

	/**
	 * Rebuilds the four matrices from the body after the frame's corrections; simulateStep uses
	 * them on the next frame.
	 */
	private void updateMatrices(RigidBody body)
	{
		this.rotationMatrix.setIdentity();
		this.inverseRotationMatrix.setIdentity();
		this.translationMatrix.setIdentity();
		this.negatedTranslation.setIdentity();
		this.rotationMatrix.set(body.getRotation());
		this.inverseRotationMatrix.set(body.getInverseRotation());
		this.translationMatrix.setTranslation(body.getPosition());
		this.negatedTranslation.setTranslation(body.getNegatedPosition());
	}

	/**
	 * Sets both the predicted and the actual position, then turns the body by roll, yaw and pitch
	 * as an increment, not as an absolute orientation.
	 */
	private void setState(RigidBody body, float x, float y, float z, float roll, float yaw, float pitch)
	{
		body.predictedPosition.x = x;
		body.predictedPosition.y = y;
		body.predictedPosition.z = z;
		body.setPositionComponents(x, y, z);
		body.rotate(new Vector3f(roll, yaw, pitch));
	}

	/**
	 * Sets the position and an absolute rotation.
	 */
	private void setStateRot(RigidBody body, float x, float y, float z, Matrix3f rotation)
	{
		body.setPositionComponents(x, y, z);
		body.setRotation(rotation);
	}

	/**
	 * Runs when physics reports water: sinking more than 2 m, or lying past 170° from the water
	 * normal, crashes; otherwise it sets buoyancy, rights the model towards the water normal and
	 * adds water drag.
	 */
	private void handleWaterContact()
	{
		// Depth is the negative of physics' scalar at the centre point; above the surface nothing
		// happens.
		float depth = -physics.pointScalars[physics.centerIdx];
		if (depth < 0.0F) {
			return;
		}
		float surfaceLevel = 0.0F;
		if (depth > 2.0F && crashState.state == 0.0F) {
			crashState.reset();
			crashState.phaseTime = 1.5F;
			crashState.phaseLength = 2.0F;
			crashState.impactTime = bodyState.velocity.y;
			crashState.lastDelta = bodyState.speed;
			crashState.label = "Your heli sunk deep under the water...";
			crashState.arm();
			bodyState.velocity.y = 0.0F;
			return;
		}
		float buoyancy;
		// With floats the first waterline height gives up to 1 × weight and the rest adds
		// floatsVolumeUnits more: waterline 0.05, height 0.1 and 3 units give 0.5 at depth 0.025
		// and 1 + 0.025 × 3 / 0.05 = 2.5 at 0.075.
		if (physics.floatsWaterLineHeight < physics.floatsHeight) {
			if (depth > physics.floatsHeight) {
				depth = physics.floatsHeight;
			}
			if (depth < physics.floatsWaterLineHeight) {
				buoyancy = depth / physics.floatsWaterLineHeight;
			} else {
				buoyancy = 1.0F + (depth - physics.floatsWaterLineHeight) * physics.floatsVolumeUnits / (physics.floatsHeight - physics.floatsWaterLineHeight);
			}
		} else {
			// Otherwise buoyancy reduces to depth / floatsWaterLineHeight, with depth capped at
			// floatsHeight.
			if (depth > physics.floatsHeight) {
				depth = physics.floatsHeight;
			}
			buoyancy = depth / physics.floatsHeight * (physics.floatsHeight / physics.floatsWaterLineHeight);
		}
		// NaN, e.g. from a zero height, becomes 0, and the result is kept within 0..20 times the
		// weight.
		if (buoyancy != buoyancy) {
			buoyancy = 0.0F;
		}
		if (buoyancy < 0.0F) {
			buoyancy = 0.0F;
		}
		if (buoyancy > 20.0F) {
			buoyancy = 20.0F;
		}
		buoyancyForce.y = buoyancy * modelWeight * gravity;
		// Without floats, buoyancy above 0.3 cuts the engine.
		if (physics.useFloats == 0.0F && buoyancy > 0.3F) {
			physics.engineCut = 1.0F;
		}
		float rightingRate = 0.1F;
		if (buoyancyForce.length() > 0.0F) {
			Vector3f waterNormal = new Vector3f(physics.planeNormal);
			Vector3f bodyUp = new Vector3f(0.0F, 1.0F, 0.0F);
			Matrix3f inverseRot = new Matrix3f();
			inverseRot.set(bodyState.getRotation());
			inverseRot.invert();
			inverseRot.transform(bodyUp);
			// Righting strength uses the buoyancy force bounded to 0.5..8.
			float force = buoyancyForce.length();
			if (force < 0.5F) {
				force = 0.5F;
			}
			if (force > 8.0F) {
				force = 8.0F;
			}
			float tiltZ = (-bodyUp.z + waterNormal.z) * 2.8F;
			float tiltX = (-bodyUp.x + waterNormal.x - 0.0F) * 2.8F;
			// Within 30° of the water normal the rates are pushed to align with it; further over
			// they are pushed the other way, and past 170° a crash is armed if none is active.
			if (waterNormal.angle(bodyUp) < 0.5235987755982988) {
				bodyState.angularVelocity.z = 1.0F * bodyState.angularVelocity.z + rightingRate * tiltX * force;
				bodyState.angularVelocity.x = 1.0F * bodyState.angularVelocity.x - rightingRate * tiltZ * force;
			} else {
				if (waterNormal.angle(bodyUp) * 180.0F / 3.1415927F > 170.0F && crashState.state == 0.0F) {
					crashState.reset();
					crashState.phaseTime = 1.5F;
					crashState.phaseLength = 2.0F;
					crashState.impactTime = bodyState.velocity.y;
					crashState.lastDelta = bodyState.speed;
					crashState.label = "Your heli is quite wet now ...Restarting the simulation.";
					crashState.arm();
					bodyState.velocity.y = 0.0F;
					return;
				}
				bodyState.angularVelocity.z = 1.0F * bodyState.angularVelocity.z - rightingRate * tiltX * force;
				bodyState.angularVelocity.x = 1.0F * bodyState.angularVelocity.x + rightingRate * tiltZ * force;
			}
			if (waterNormal.angle(bodyUp) < 0.39269908169872414) {}
		}
		// The drag share is capped at 1.
		if (buoyancy > 1.0F) {
			buoyancy = 1.0F;
		}
		// Drag works in body space, five times stronger along z than along x, and is turned back
		// into world space.
		Vector3f localVelocity = new Vector3f(bodyState.velocity);
		bodyState.getLocalFrame().transform(localVelocity);
		float waterDrag = 1.2F;
		dampingForce.z = -localVelocity.z * waterDrag * 5.0F * buoyancy;
		dampingForce.x = -localVelocity.x * waterDrag * 1.0F * buoyancy;
		bodyState.getWorldFrame().transform(dampingForce);
	}

	/**
	 * Contact pass after each step: finds touching points, sends water to handleWaterContact,
	 * checks for crashes, applies skid friction, levels the body around the touching point,
	 * bounces it, and finally keeps it inside the gym box.
	 */
	private void handleGroundContact(RigidBody body)
	{
		// Cleared each frame; only a heavy settled landing sets it again.
		body.dragCoefficientValue = 0.0F;
		float bounce = 0.56F;
		if (crashState.state == crashState.stateRecover)
		{
			return;
		}
		simulation.groundHeight = simulation.mainMenu.groundAt(accelPoint);
		partSolver.computeContactVelocities(body, physics);
		// liftRatio compares the world thrust's y with the weight: 0 at hover, −1 with no thrust,
		// e.g. 24.5 N up on 5 kg gives about −0.5.
		liftRatio = (thrustDir.y - modelWeight * gravity) / (modelWeight * gravity);
		int contacts = partSolver.findGroundContacts(body, physics);
		// Buoyancy is zeroed each frame, so it lasts only while water contact holds.
		buoyancyForce.scale(0.0F);
		if (physics.spareScale == 1.0F) {
			handleWaterContact();
			return;
		}
		if (contacts > 0)
		{
			// Snaps the body onto the ground before the checks.
			partSolver.snapToGround(body, physics, 0.0F);
			// Already crashed: only a bounce at 60% of the speed.
			if (crashState.state != 0.0F)
			{
				body.velocity.y = -body.velocity.y * 0.6F;
				return;
			}
			Vector3f bodyUp = new Vector3f(0.0F, 1.0F, 0.0F);
			Vector3f worldUp = new Vector3f(0.0F, 1.0F, 0.0F);
			body.getWorldFrame().transform(bodyUp);
			float tilt = worldUp.angle(bodyUp);
			Vector3f localVelocity = new Vector3f(body.velocity);
			body.getLocalFrame().transform(localVelocity);
			float upright = 1.0F;
			if (bodyUp.y < 0.0F)
			{
				float inverted = -1.0F;
			}
			// Leaning past vertAngle on contact is a rotor strike, with a random tumble.
			if (tilt > vertAngle && crashState.state == 0.0F)
			{
				crashState.reset();
				crashState.phaseTime = 1.5F;
				crashState.phaseLength = 2.0F;
				crashState.impactTime = body.velocity.y;
				crashState.lastDelta = body.speed;
				crashState.label = "Crash - Main rotor hit the ground";
				crashState.arm();
				body.velocity.y = -4.0F - Math.abs(body.velocity.y) * 0.5F - (float) Math.random() - 1.0F;
				body.angularVelocity.x = 1.0F + (float) Math.random() * 4.0F;
				body.angularVelocity.y = 8.0F + (float) Math.random() * 8.0F;
				body.angularVelocity.z = 1.0F + (float) Math.random() * 2.0F;
				return;
			}
			// A downward point speed beyond tailCrashSpeed at slot0Idx is its own crash.
			if (physics.heliIndex == physics.slot0Idx && physics.pointVectors[physics.heliIndex].y < -tailCrashSpeed && crashState.state == 0.0F)
			{
				crashState.reset();
				crashState.phaseTime = 1.5F;
				crashState.phaseLength = 2.0F;
				crashState.impactTime = body.velocity.y;
				crashState.lastDelta = body.speed;
				crashState.label = "Crash - Tail failure";
				crashState.arm();
				body.velocity.y = -3.0F - Math.abs(body.velocity.y) * 0.2F - (float) Math.random() - 1.0F;
				body.velocity.y = 3.0F + Math.abs(body.velocity.y) * 2.5F;
				body.angularVelocity.x = 1.0F + (float) Math.random() * 1.0F;
				body.angularVelocity.y = 6.0F + (float) Math.random() * 8.0F;
				body.angularVelocity.z = 0.3F + (float) Math.random() * 2.0F;
				return;
			}
			// Too fast down is a bad landing.
			if (body.velocity.y < -vertCrashSpeed && crashState.state == 0.0F)
			{
				crashState.reset();
				crashState.phaseTime = 1.5F;
				crashState.phaseLength = 2.0F;
				crashState.impactTime = body.velocity.y;
				crashState.lastDelta = body.speed;
				crashState.label = "Crash - Bad landing";
				crashState.arm();
				body.velocity.y = -5.0F - Math.abs(body.velocity.y) * 0.5F - Math.abs(body.velocity.y) * 0.5F * (float) Math.random();
				body.angularVelocity.x = 1.0F + (float) Math.random() * 2.0F;
				body.angularVelocity.y = 2.0F + (float) Math.random() * 10.0F;
				body.angularVelocity.z = 1.0F + (float) Math.random() * 5.0F;
				return;
			}
			float skidGain = 1.0F;
			// Skid size from the z of point slot1Idx: a z of 0.12 gives 1.08, so touchLimit is
			// 0.0054.
			float skidSize = physics.points[physics.slot1Idx].z * 9.0F;
			float touchLimit = 0.005F * skidSize;
			int touching = 0;
			if (physics.pointScalars[physics.slot2Idx] < touchLimit) {
				touching++;
			}
			if (physics.pointScalars[physics.slot1Idx] < touchLimit) {
				touching++;
			}
			if (physics.pointScalars[physics.slot4Idx] < touchLimit) {
				touching++;
			}
			if (physics.pointScalars[physics.slot3Idx] < touchLimit) {
				touching++;
			}
			// Friction grows with load below hover and with the number of touching points: ×0.01,
			// ×0.02 and ×0.06 for 1, 2 and 3, unreduced for 4.
			if (touching > 0)
			{
				float friction = 0.0F;
				if (liftRatio < 0.0F) {
					friction = -liftRatio * skidSize * 0.5F;
				}
				if (touching == 1) {
					friction *= 0.01F;
				}
				if (touching == 2) {
					friction *= 0.02F;
				}
				if (touching == 3) {
					friction *= 0.06F;
				}
				// Almost no thrust pins the body in simulateStep.
				if (liftRatio < -0.95F) {
					body.dragCoefficientValue = 1.0F;
				}
				if (liftRatio < 0.0F && liftRatio > -1.0F) {
					groundedFlag = 1.0F;
				} else {
					groundedFlag = 0.0F;
				}
				// Friction scales with liftRatio²; with lift above weight there is none.
				float loadSquared = liftRatio * liftRatio;
				if (liftRatio > 0.0F) {
					loadSquared = 0.0F;
				}
				dampingForce.z = -body.velocity.z * physics.landXCoef * 1.0F * friction * loadSquared;
				dampingForce.x = -body.velocity.x * physics.landXCoef * 1.0F * friction * loadSquared;
				dampingForce.y = 0.0F;
			}
			else
			{
				dampingForce.scale(0.0F);
			}
			// Leveling rate: 120, scaled by the load while a point is off the ground, then 12, 3
			// or 1 as all four points come within 0.01, 0.003 and 0.001 × skid size; each tighter
			// band overrides the one before.
			float rollRate = 120.0F;
			float yawRate = 120.0F;
			float pitchRate = 120.0F;
			float settleLimit = 0.05F * skidSize;
			if (!(physics.pointScalars[physics.slot2Idx] < settleLimit) || !(physics.pointScalars[physics.slot1Idx] < settleLimit) || !(physics.pointScalars[physics.slot4Idx] < settleLimit) || !(physics.pointScalars[physics.slot3Idx] < settleLimit))
			{
				float baseScale = 0.0F;
				float rateScale;
				if (liftRatio < 0.0F) {
					rateScale = -liftRatio;
				} else {
					rateScale = 1.0F;
				}
				rollRate *= rateScale;
				yawRate *= rateScale;
				pitchRate *= rateScale;
			}
			float flatLimit = 0.01F * skidSize * 1.0F;
			if (physics.pointScalars[physics.slot2Idx] < flatLimit && physics.pointScalars[physics.slot1Idx] < flatLimit && physics.pointScalars[physics.slot4Idx] < flatLimit && physics.pointScalars[physics.slot3Idx] < flatLimit)
			{
				rollRate = 12.0F;
				yawRate = 12.0F;
				pitchRate = 12.0F;
			}
			float closeLimit = 0.003F * skidSize * 1.0F;
			if (physics.pointScalars[physics.slot2Idx] < closeLimit && physics.pointScalars[physics.slot1Idx] < closeLimit && physics.pointScalars[physics.slot4Idx] < closeLimit && physics.pointScalars[physics.slot3Idx] < closeLimit)
			{
				rollRate = 3.0F;
				yawRate = 3.0F;
				pitchRate = 3.0F;
			}
			float restLimit = 0.001F * skidSize * 1.0F;
			if (physics.pointScalars[physics.slot2Idx] < restLimit && physics.pointScalars[physics.slot1Idx] < restLimit && physics.pointScalars[physics.slot4Idx] < restLimit && physics.pointScalars[physics.slot3Idx] < restLimit)
			{
				rollRate = 1.0F;
				yawRate = 1.0F;
				pitchRate = 1.0F;
			}
			float liftedLimit = 0.01F;
			float extraFriction = 0.0F;
			float rollStep = rollRate * skidScale;
			float yawStep = yawRate * skidScale;
			float pitchStep = pitchRate * skidScale;
			// A faster point turns harder: a point speed of 2 m/s gives 2 + 1 = 3.
			float impact = Math.abs(physics.pointVectors[physics.heliIndex].y) + 1.0F;
			// Pivot around the touching point: a rate towards it is stopped and the body rolls and
			// pitches away; the pitch step drops to a quarter when the point paired with it is
			// more than 0.01 off the ground.
			if (physics.heliIndex == physics.slot2Idx)
			{
				if (body.angularVelocity.x > 0.0F) body.angularVelocity.x = 0.0F;
				if (physics.pointScalars[physics.slot4Idx] > liftedLimit) pitchStep *= 0.25F;
				body.angularVelocity.z = body.angularVelocity.z - pitchStep * impact * simulation.bias;
				body.angularVelocity.x = body.angularVelocity.x + rollStep * impact * simulation.bias;
			}
			else if (physics.heliIndex == physics.slot1Idx)
			{
				if (body.angularVelocity.x < 0.0F) body.angularVelocity.x = 0.0F;
				if (physics.pointScalars[physics.slot3Idx] > liftedLimit) pitchStep *= 0.25F;
				body.angularVelocity.z = body.angularVelocity.z - pitchStep * impact * simulation.bias;
				body.angularVelocity.x = body.angularVelocity.x - rollStep * impact * simulation.bias;
			}
			else if (physics.heliIndex == physics.slot4Idx)
			{
				if (body.angularVelocity.x > 0.0F) body.angularVelocity.x = 0.0F;
				if (physics.pointScalars[physics.slot2Idx] > liftedLimit) pitchStep *= 0.25F;
				body.angularVelocity.z = body.angularVelocity.z + pitchStep * impact * simulation.bias;
				body.angularVelocity.x = body.angularVelocity.x + rollStep * impact * simulation.bias;
			}
			else if (physics.heliIndex == physics.slot3Idx)
			{
				if (body.angularVelocity.x < 0.0F) body.angularVelocity.x = 0.0F;
				if (physics.pointScalars[physics.slot1Idx] > liftedLimit) pitchStep *= 0.25F;
				body.angularVelocity.z = body.angularVelocity.z + pitchStep * impact * simulation.bias;
				body.angularVelocity.x = body.angularVelocity.x - rollStep * impact * simulation.bias;
			}
			else if (physics.heliIndex == physics.slot0Idx)
			{
				if (body.velocity.y < -2.0F) {
					float rebound = -1.0F;
				}
				if (body.angularVelocity.z < 0.0F) body.angularVelocity.z = 0.0F;
				body.angularVelocity.z = body.angularVelocity.z + pitchStep * impact * simulation.bias;
				// At slot0Idx bounce −1 leaves the downward speed unchanged; elsewhere a downward
				// speed comes back up at 56%.
				bounce = -1.0F;
			}
			if (body.velocity.y < 0.0F)
			{
				body.velocity.y = -body.velocity.y * bounce;
			}
		}
		// Gym box walls: the position is clamped, the speed across the wall reversed and the rest
		// damped to 90%, or 70% on the z walls; any hit is a crash.
		float wallBounce = 1.0F;
		float hitWall = 0.0F;
		if (body.predictedPosition.x < simulation.mainMenu.gymX1)
		{
			body.predictedPosition.x = simulation.mainMenu.gymX1;
			body.velocity.x = -wallBounce * body.velocity.x;
			body.velocity.y = body.velocity.y * 0.9F;
			body.velocity.z = body.velocity.z * 0.9F;
			hitWall = 1.0F;
		}
		if (body.predictedPosition.x > simulation.mainMenu.gymX2)
		{
			body.predictedPosition.x = simulation.mainMenu.gymX2;
			body.velocity.x = -wallBounce * body.velocity.x;
			body.velocity.y = body.velocity.y * 0.9F;
			body.velocity.z = body.velocity.z * 0.9F;
			hitWall = 1.0F;
		}
		if (body.predictedPosition.y < simulation.mainMenu.gymY1)
		{
			body.predictedPosition.y = simulation.mainMenu.gymY1;
			body.velocity.y = -wallBounce * body.velocity.y;
			body.velocity.x = body.velocity.x * 0.9F;
			body.velocity.z = body.velocity.z * 0.9F;
			hitWall = 1.0F;
		}
		if (body.predictedPosition.y > simulation.mainMenu.gymY2)
		{
			body.predictedPosition.y = simulation.mainMenu.gymY2;
			body.velocity.y = -wallBounce * body.velocity.y;
			body.velocity.x = body.velocity.x * 0.9F;
			body.velocity.z = body.velocity.z * 0.9F;
			hitWall = 1.0F;
		}
		if (body.predictedPosition.z < simulation.mainMenu.gymZ1)
		{
			body.predictedPosition.z = simulation.mainMenu.gymZ1;
			body.velocity.z = -wallBounce * body.velocity.z;
			body.velocity.y = body.velocity.y * 0.7F;
			body.velocity.x = body.velocity.x * 0.7F;
			hitWall = 1.0F;
		}
		if (body.predictedPosition.z > simulation.mainMenu.gymZ2)
		{
			body.predictedPosition.z = simulation.mainMenu.gymZ2;
			body.velocity.z = -wallBounce * body.velocity.z;
			body.velocity.y = body.velocity.y * 0.7F;
			body.velocity.x = body.velocity.x * 0.7F;
			hitWall = 1.0F;
		}
		if (hitWall == 1.0F && crashState.state == 0.0F)
		{
			crashState.reset();
			crashState.phaseTime = 1.5F;
			crashState.phaseLength = 2.0F;
			crashState.impactTime = body.velocity.y;
			crashState.lastDelta = body.speed;
			crashState.label = "Model crashed -  Wall hit";
			crashState.arm();
			body.angularVelocity.x = 3.0F + (float) Math.random() * 3.0F;
			body.angularVelocity.y = 6.0F + (float) Math.random() * 4.0F;
			body.angularVelocity.z = 5.0F + (float) Math.random() * 2.0F;
			return;
		}
	}

	/**
	 * Special mode 1, no physics: the sticks, softened by biasCurve(−0.8), turn the body and move
	 * it along its own x by the collective, and every 0.1 s with hold on the position and
	 * collision flag are shown.
	 */
	private void handleGroundCollision()
	{
		this.rotorAngleAcc += this.rudder * this.simulation.bias * 2.0F;
		this.aileron = SceneUtil.sign(this.aileron) * SceneUtil.biasCurve(-0.8F, Math.abs(this.aileron));
		this.elevator = SceneUtil.sign(this.elevator) * SceneUtil.biasCurve(-0.8F, Math.abs(this.elevator));
		// A collective deadband of ±0.1, then a shift towards 0 by 0.1: 0.5 becomes 0.4 before the
		// curve.
		if (this.collectiveStick > 0.0F && this.collectiveStick < 0.1)
			this.collectiveStick = 0.0F;
		if (this.collectiveStick < 0.0F && this.collectiveStick > -0.1)
			this.collectiveStick = 0.0F;
		if (this.collectiveStick > 0.1)
			this.collectiveStick -= 0.1F;
		if (this.collectiveStick < -0.1)
			this.collectiveStick += 0.1F;
		this.collectiveStick = SceneUtil.sign(this.collectiveStick) * SceneUtil.biasCurve(-0.8F, Math.abs(this.collectiveStick));
		this.windY = this.rudder * 2.0F * this.simulation.bias;
		this.windX = this.aileron * 2.0F * this.simulation.bias;
		this.windZ = this.elevator * 2.0F * this.simulation.bias;
		// Move per frame is collective × step × 30 along body x, e.g. 0.4 × 0.01 × 30 = 0.12.
		Vector3f move = new Vector3f(-this.collectiveStick * this.simulation.bias * 30.0F, 0.0F, 0.0F);
		this.bodyState.getRotation().transform(move);
		this.velX = move.x;
		this.velY = move.y;
		this.velZ = move.z;
		this.accelPoint.x = this.accelPoint.x + this.velX;
		this.accelPoint.y = this.accelPoint.y + this.velY;
		this.accelPoint.z = this.accelPoint.z + this.velZ;
		this.colTimer += this.simulation.bias;
		if (this.colTimer > 0.1F && this.hold == 1.0F) {
			this.colTimer = 0.0F;
			float distance = (float) Math.sqrt(this.accelPoint.x * this.accelPoint.x + this.accelPoint.y * this.accelPoint.y + this.accelPoint.z * this.accelPoint.z);
			String prefix = "";
			String collidedText;
			if (this.collided == 1.0F) collidedText = "YES"; else collidedText = "NO ";
			this.simulation.showMessage("Colided=" + collidedText + "   XCoord=" + round2(this.accelPoint.x) + "   YCoord=" + round2(this.accelPoint.y) + "   ZCoord=" + round2(this.accelPoint.z)
					+ "      Distance=" + round2(distance)
					+ "              IdleUp hides/reloads colision objects, ThrottleHold hides this display");
		}
		// Hold off hides the display; collided is cleared for the next check.
		if (this.hold == 0.0F) this.simulation.hideMessage();
		this.collided = 0.0F;
	}

	/**
	 * Special mode 2: keeps the body turned towards the origin about y, plus the rudder's
	 * accumulated yaw, and moves it by the sticks along the turned axes, with the collective
	 * moving it straight up.
	 */
	private void handleCollisionOrientation()
	{
		float horizontal = (float) Math.sqrt(this.accelPoint.x * this.accelPoint.x + this.accelPoint.z * this.accelPoint.z);
		// Heading of the position about y; z < 0 adds π so atan covers all four quadrants.
		float heading = (float) Math.atan(this.accelPoint.x / horizontal / (this.accelPoint.z / horizontal));
		if (this.accelPoint.z / horizontal < 0.0F) heading += 3.1415927F;
		float facing = heading + 3.1415927F;
		Matrix3f rotation = new Matrix3f();
		this.rotorAngleAcc += this.rudder * this.simulation.bias * 2.0F;
		rotation.rotY(facing - 1.5707964F + this.rotorAngleAcc);
		this.bodyState.setRotation(rotation);
		this.aileron = SceneUtil.sign(this.aileron) * SceneUtil.biasCurve(-0.8F, Math.abs(this.aileron));
		this.elevator = SceneUtil.sign(this.elevator) * SceneUtil.biasCurve(-0.8F, Math.abs(this.elevator));
		if (this.collectiveStick > 0.0F && this.collectiveStick < 0.1)
			this.collectiveStick = 0.0F;
		if (this.collectiveStick < 0.0F && this.collectiveStick > -0.1)
			this.collectiveStick = 0.0F;
		if (this.collectiveStick > 0.1)
			this.collectiveStick -= 0.1F;
		if (this.collectiveStick < -0.1)
			this.collectiveStick += 0.1F;
		this.collectiveStick = SceneUtil.sign(this.collectiveStick) * SceneUtil.biasCurve(-0.8F, Math.abs(this.collectiveStick));
		// Moves per frame: aileron and elevator × step × 20, collective × step × 10.
		float aileronMove = this.aileron * this.simulation.bias * 20.0F;
		float collectiveMove = this.collectiveStick * this.simulation.bias * 10.0F;
		float elevatorMove = -this.elevator * this.simulation.bias * 20.0F;
		Vector3f xAxis = new Vector3f(1.0F, 0.0F, 0.0F);
		Vector3f zAxis = new Vector3f(0.0F, 0.0F, 1.0F);
		// The axes are turned back by the accumulated yaw before the body rotation, so the sticks
		// move relative to the facing towards the origin.
		Matrix3f unturn = new Matrix3f();
		unturn.rotY(-this.rotorAngleAcc);
		unturn.transform(xAxis);
		unturn.transform(zAxis);
		this.bodyState.getRotation().transform(xAxis);
		this.bodyState.getRotation().transform(zAxis);
		this.velX = xAxis.x * elevatorMove + zAxis.x * aileronMove;
		this.velY = xAxis.y * elevatorMove + zAxis.y * aileronMove + collectiveMove;
		this.velZ = xAxis.z * elevatorMove + zAxis.z * aileronMove;
		this.accelPoint.x = this.accelPoint.x + this.velX;
		this.accelPoint.y = this.accelPoint.y + this.velY;
		this.accelPoint.z = this.accelPoint.z + this.velZ;
		// No spin is carried into the next frame.
		this.windX = 0.0F;
		this.windY = 0.0F;
		this.windZ = 0.0F;
		this.colTimer += this.simulation.bias;
		if (this.colTimer > 0.1F && this.hold == 1.0F)
		{
			this.colTimer = 0.0F;
			float distance = (float) Math.sqrt(this.accelPoint.x * this.accelPoint.x + this.accelPoint.y * this.accelPoint.y + this.accelPoint.z * this.accelPoint.z);
			String prefix = "";
			String collidedText;
			if (this.collided == 1.0F)
				collidedText = "YES";
			else
				collidedText = "NO ";
			this.simulation.showMessage("Colided=" + collidedText + "   XCoord=" + round2(this.accelPoint.x) + "   YCoord=" + round2(this.accelPoint.y) + "   ZCoord=" + round2(this.accelPoint.z)
					+ "      Distance=" + round2(distance)
					+ "              IdleUp hides/reloads colision objects, ThrottleHold hides this display");
		}
		if (this.hold == 0.0F) this.simulation.hideMessage();
		this.collided = 0.0F;
	}

	/**
	 * Truncates towards zero to two decimals: 1.239 → 1.23, −1.239 → −1.23.
	 */
	private float round2(float value) {
		return (int) (value * 100.0F) / 100.0F;
	}

	/**
	 * Holds the simulation lock while the special-mode moves run and the model's node is tested
	 * against collisionNode. A hit sets collided; in normal mode with no crash yet it arms a
	 * crash, pushes the model out along the contact normal by 3 × depth and sends it back along
	 * that normal at 80% speed with a random spin. Errors end the check quietly.
	 */
	private void checkObjectCollisions()
	{
		synchronized (this.simulation) {
			if (this.specialMode == 1.0F) {
				handleGroundCollision();
			} else if (this.specialMode == 2.0F) {
				handleCollisionOrientation();
			}
			if (simulation.loaderView.collides(getNode(), collisionNode)) {
				try {
					// The node must be at the body's current pose before the contact result is
					// read.
					simulation.loaderView.setPosition(getNode(), bodyState.predictedPosition.x, bodyState.predictedPosition.y, bodyState.predictedPosition.z);
					simulation.loaderView.setRotation(getNode(), CameraController.fromJmeMatrix3(bodyState.getRotation()));
					simulation.loaderView.update(getNode());
					this.collided = 0.0F;
					if (simulation.loaderView.contactHit != 1.0F) return;
					this.collided = 1.0F;
					if (this.crashState.state != 0.0F) return;
					if (this.specialMode == 1.0F) return;
					if (this.specialMode == 2.0F) return;
					this.crashState.reset();
					this.crashState.phaseTime = 1.5F;
					this.crashState.phaseLength = 2.0F;
					this.crashState.impactTime = bodyState.velocity.y;
					this.crashState.lastDelta = bodyState.speed;
					this.crashState.label = "You just hit an object !";
					this.crashState.arm();
					new com.jme.math.Vector3f();
					new com.jme.math.Vector3f();
					simulation.loaderView.reset(getNode());
					com.jme.math.Vector3f pushDir = simulation.loaderView.normal(getNode());
					float depth = simulation.loaderView.getDistance(getNode());
					this.accelPoint.x = this.accelPoint.x + pushDir.x * 3.0F * depth;
					this.accelPoint.y = this.accelPoint.y + pushDir.y * 3.0F * depth;
					this.accelPoint.z = this.accelPoint.z + pushDir.z * 3.0F * depth;
					// A speed of 10 m/s becomes 8 m/s opposite to pushDir.
					float speed = (float) Math.sqrt(this.velX * this.velX + this.velY * this.velY + this.velZ * this.velZ) * 0.8F;
					this.velX = -speed * pushDir.x;
					this.velY = -speed * pushDir.y;
					this.velZ = -speed * pushDir.z;
					this.windX = (3.0F + (float) Math.random() * 3.0F) * this.simulation.bias;
					this.windY = (5.0F + (float) Math.random() * 9.0F) * this.simulation.bias;
					this.windZ = (1.0F + (float) Math.random() * 2.0F) * this.simulation.bias;
					return;
				} catch (Exception e) {
					return;
				}
			}
			return;
		}
	}

	/**
	 * Copies switches and sticks from dataTask and shapes the cyclic and rudder through biasCurve
	 * with cycExpo and rudExpo, keeping each stick's sign.
	 */
	private void updateControlInputs()
	{
		this.hold = this.simulation.dataTask.throttleHoldSwitch;
		this.idleUp = this.simulation.dataTask.aileronSwitch;
		this.elevator = this.simulation.dataTask.elevator;
		this.aileron = this.simulation.dataTask.aileron;
		this.rudder = this.simulation.dataTask.rudder;
		this.collectiveStick = this.simulation.dataTask.throttle;
		this.elevator = SceneUtil.sign(this.elevator) * SceneUtil.biasCurve(this.cycExpo, Math.abs(this.elevator));
		this.aileron = SceneUtil.sign(this.aileron) * SceneUtil.biasCurve(this.cycExpo, Math.abs(this.aileron));
		this.rudder = SceneUtil.sign(this.rudder) * SceneUtil.biasCurve(this.rudExpo, Math.abs(this.rudder));
	}

	// Main rotor torque reaction and weathervane yaw of the tail fin.
	private void applyGroundEffect()
	{
		// Torque reaction: 0.3 at full RPM plus |thrust| / 10 / modelWeight, plus the tip-speed
		// change; at topRpm with 49 N on 5 kg that is 0.3 + 0.98 = 1.28, adding 0.0128 rad per
		// 0.01 s step.
		float torque = (0.3F * rotorRpm / topRpm + Math.abs(thrust) / 10.0F / modelWeight) * torkRotCoef + bladeSpeedDelta * torkAccCoef;
		// With hold on or at 1000 rpm and below there is no torque, and the yaw increment decays
		// by 5% per call.
		if (hold == 0.0F && rotorRpm > 1000.0F) {
			windY += torque * simulation.bias;
		} else {
			windY *= 0.95F;
		}
		// The plate is 0.2 × 0.2 with its normal along x, turned π/2 about x, and is created only
		// once.
		if (wingModel == null) {
			Matrix3f orientation = new Matrix3f();
			orientation.setIdentity();
			Point3f backLeft = new Point3f();
			Point3f backRight = new Point3f();
			Point3f frontRight = new Point3f();
			Point3f frontLeft = new Point3f();
			Vector3f normal = new Vector3f(1.0F, 0.0F, 0.0F);
			float right = 0.1F;
			float left = -0.1F;
			float front = 0.1F;
			float back = -0.1F;
			float top = 0.1F;
			float bottom = -0.1F;
			backLeft.x = left;
			backLeft.y = top;
			backLeft.z = back;
			backRight.x = right;
			backRight.y = top;
			backRight.z = back;
			frontRight.x = right;
			frontRight.y = top;
			frontRight.z = front;
			frontLeft.x = left;
			frontLeft.y = top;
			frontLeft.z = front;
			wingModel = new Wing(orientation, normal, backLeft, backRight, frontRight, frontLeft, physics, 0);
			wingModel.moveBy(new Vector3f(pi / 2.0F, 0.0F, 0.0F));
		}
		if (wingModel != null) {
			// These body fields are set before each wing update.
			bodyState.dragScale = 0.0F;
			bodyState.groundContact.wingCoef2 = 1E06F;
			wingModel.applyWingForces(bodyState);
			windY -= 0.05F * wingModel.lift * simulation.bias * weathervaneCoef;
		}
	}

	/**
	 * Returns 1 only for positive values; zero and negatives give −1.
	 */
	private int signInt(float value) {
		if (value > 0.0F) {
			return 1;
		}
		return -1;
	}

	/**
	 * Linear lookup by whole degrees: 5.5 → index 5 plus half the step to 6. The index is capped
	 * at length − 2 so index + 1 stays in range, and past the end the fraction extrapolates along
	 * the last segment.
	 */
	private float interpolatePowerCurve(float angle) {
		int whole = (int) angle;
		signInt(whole);
		int index = Math.abs(whole);
		float fraction = Math.abs(angle) - index;
		if (index >= this.powerTable.length - 1) index = this.powerTable.length - 2;
		return this.powerTable[index] + (this.powerTable[index + 1] - this.powerTable[index]) * fraction;
	}

	/**
	 * Same lookup on torqueTable; its last entries are equal, so large angles give 1.0.
	 */
	private float interpolateTorqueCurve(float angle) {
		int whole = (int) angle;
		signInt(whole);
		int index = Math.abs(whole);
		float fraction = Math.abs(angle) - index;
		if (index >= this.torqueTable.length - 1) index = this.torqueTable.length - 2;
		return this.torqueTable[index] + (this.torqueTable[index + 1] - this.torqueTable[index]) * fraction;
	}

	/**
	 * Maps a value onto a falling step: above 30 gives 0, 25 gives 8, 19.5 gives 14; 18 and below
	 * come back unchanged.
	 */
	private float limitRotorStep(float value) {
		if (value > 30.0F) value = 0.0F;
		else if (value > 29.0F)
			value = 1.0F;
		else if (value > 28.0F)
			value = 2.0F;
		else if (value > 27.0F)
			value = 4.0F;
		else if (value > 26.0F)
			value = 6.0F;
		else if (value > 24.0F)
			value = 8.0F;
		else if (value > 22.0F)
			value = 10.0F;
		else if (value > 20.0F)
			value = 12.0F;
		else if (value > 19.0F)
			value = 14.0F;
		else if (value > 18.0F)
			value = 16.0F;
		return value;
	}

	/**
	 * Sine of an argument in radians.
	 */
	private float sinOf(float value) {
		return (float) Math.sin(value);
	}

	/**
	 * RPM for throttle control: 0 with a dead or cut engine, stored energy alone with hold on,
	 * otherwise the active throttle curve times topRpm passed to computeRotorSpeed without the
	 * governor flag.
	 */
	private float computeThrottleRpm(float idleUpState, float holdState, float stick)
	{
		if (this.engineHealth <= 0.0F) return 0.0F;
		if (physics.engineCut == 1.0F) {
			return 0.0F;
		}
		float idleRpm = 0.0F;
		if (holdState == 1.0F)
		{
			// Hold: rotorEnergy is set to the energy of the RPM just computed.
			float autoRpm = computeEngineRpm();
			this.rotorEnergy = computeEnginePower(autoRpm);
			return autoRpm;
		}
		float heldRpm = 0.0F;
		// Stick −1..1 maps to positions 0..4 on the five-point curve, and the clamps keep index+1
		// inside the array. Example: stick 0 gives position 2.0, so throtCurve1[2] = 0.8 and a
		// target of 0.8 × topRpm.
		float position = (stick + 1.0F) / 2.0F * (this.throtCurve1.length - 1);
		if (position >= this.throtCurve1.length - 1) {
			position = this.throtCurve1.length - 1 - 0.001F;
		}
		if (position <= 0.0F) {
			position = 0.0001F;
		}
		int index = (int) Math.floor(position);
		float fraction = position - (float) Math.floor(position);
		float baseThrottle = 0.0F;
		float throttleValue;
		if (idleUpState == 0.0F) {
			throttleValue = this.throtCurve1[index] + (this.throtCurve1[index + 1] - this.throtCurve1[index]) * fraction;
		} else {
			throttleValue = this.throtCurve2[index] + (this.throtCurve2[index + 1] - this.throtCurve2[index]) * fraction;
		}
		// Example: curve value 0.8 and topRpm 1500 ask for 1200 rpm.
		return computeRotorSpeed(0.0F, throttleValue, throttleValue * this.topRpm);
	}

	/**
	 * Moves rotorRpm one step towards the target: the engine reaches only a limited RPM under the
	 * current blade load, rising uses engineSpeedUpCoef and falling engineBogDownCoef. Stored
	 * energy is kept in step with the result, and without the governor flag a throttle drop cannot
	 * pull the RPM more than 100 below what stored energy allows.
	 */
	private float computeRotorSpeed(float governed, float throttle, float targetRpm)
	{
		float currentRpm = 0.0F;
		float target = targetRpm;
		float maxTip = topRpm * mainBladesDiam / 20.0F;
		// Engine limit: the load tip² × bladeRatio is capped at the load of full RPM at
		// pitchCurve1[4], scaled by enginePowerCoef. When the cap does not bite, reachableRpm
		// equals the target. With bladeRatio 0 this is 0/0, and the NaN check sets it to 0.
		float maxLoad = maxTip * maxTip * this.pitchCurve1[4] * enginePowerCoef;
		// Example: a load of twice the cap gives a reachable RPM of target / √2, so 1500 becomes
		// about 1061.
		float tip = targetRpm * mainBladesDiam / 20.0F;
		float load = tip * tip * this.bladeRatio;
		if (load > maxLoad) load = maxLoad;
		float reachableRpm = (float) Math.sqrt(load / this.bladeRatio) * 20.0F / mainBladesDiam;
		if (reachableRpm != reachableRpm)
			reachableRpm = 0.0F;
		// Capped at twice topRpm.
		if (reachableRpm > 2.0F * topRpm) reachableRpm = 2.0F * topRpm;
		float newRpm;
		// Rise example: from 1000 towards 1500 with speed-up 1 and a 0.01 s step adds 5 rpm; fall
		// example: from 1600 towards 1500 with bog-down 10 takes off 10 rpm.
		if (target > rotorRpm)
		{
			if (reachableRpm > rotorRpm) newRpm = rotorRpm + (reachableRpm - rotorRpm) * engineSpeedUpCoef * simulation.bias;
			else
				newRpm = rotorRpm - (rotorRpm - reachableRpm) * engineBogDownCoef * simulation.bias;
		}
		else
		{
			newRpm = rotorRpm - (rotorRpm - target) * engineBogDownCoef * simulation.bias;
		}
		// computeEngineRpm is called for its RPM; the rotorEnergy it leaves is overwritten on the
		// next line with the energy of newRpm.
		float autoRpm = computeEngineRpm();
		rotorEnergy = computeEnginePower(newRpm);
		// Without an engine model the RPM follows the throttle directly.
		if (enginePowerCoef == 0.0F)
		{
			newRpm = throttle * topRpm;
		}
		// Without throttle the rotor keeps the speed its stored energy allows
		if (!(newRpm > autoRpm) && newRpm < autoRpm - 100.0F && governed == 0.0F)
		{
			newRpm = autoRpm;
		}
		return newRpm;
	}

	/**
	 * Converts stored rotor energy to RPM after one step of losses and gains: disc lift, RPM,
	 * angular increments and load drain it, and descending with negative pitch, or the mirror case
	 * when inverted, refills it. The result is capped at topAutoRpm. It also zeroes a tiny or NaN
	 * thrust.
	 */
	private float computeEngineRpm()
	{
		float tipSpeed = this.rotorRpm / 60.0F * (mainBladesDiam * 3.0F);
		if (Math.abs(this.thrust) < this.modelWeight * 0.001F)
			this.thrust = 0.0F;
		if (this.thrust != this.thrust)
			this.thrust = 0.0F;
		Vector4f up = new Vector4f(0.0F, 1.0F, 0.0F, 0.0F);
		this.rotationMatrix.transform(up);
		float load = this.thrust;
		// The load used for energy is at least 45% of the weight, signed like bladeRatio, so a
		// near-zero thrust still drains the rotor.
		if (Math.abs(this.thrust) < this.modelWeight * 0.45F)
			load = signInt(this.bladeRatio) * this.modelWeight * 0.45F;
		// Losses per step: 0.09 × |lift|, 0.009 × RPM (counted as 100 under 300 rpm), and 250, 750
		// and 250 × the roll, yaw and pitch increments, all times frameTime.
		this.rotorEnergy -= Math.abs(this.rotorLift) * this.frameTime * 0.09F;
		float rpm = this.rotorRpm;
		if (rpm < 300.0F)
			rpm = 100.0F;
		this.rotorEnergy -= rpm * this.frameTime * 0.009F;
		this.rotorEnergy -= Math.abs(this.windX) * this.frameTime * 250.0F;
		this.rotorEnergy -= Math.abs(this.windY) * this.frameTime * 750.0F;
		this.rotorEnergy -= Math.abs(this.windZ) * this.frameTime * 250.0F;
		if (this.rotorEnergy < 0.0F)
			this.rotorEnergy = 0.0F;
		// Upright: near the ground, below 1, a negative load drains energy.
		if (up.y > 0.0F)
		{
			if (this.accelPoint.y < 1.0F && load < 0.0F)
			{
				this.rotorEnergy += load * this.frameTime;
			}
			else
			{
				// Sinking with negative pitch gains energy, e.g. −3 m/s × 35 × (−5/10) × 5 kg ×
				// 0.01 s ≈ 2.6 from the down gain; the low-RPM gain adds more while thrust is
				// under half the weight.
				if (this.verticalSpeed < 0.0F && this.bladePitch < 0.0F && Math.abs(this.thrust) < this.modelWeight * 0.5F)
				{
					this.rotorEnergy += this.verticalSpeed * this.autoLowRpmGainCoef * (this.bladePitch / this.hiPitch) * this.modelWeight * this.frameTime;
				}
				if (this.verticalSpeed < 0.0F && this.bladePitch < 0.0F)
				{
					this.rotorEnergy += this.verticalSpeed * this.autoDownGainCoef * (this.bladePitch / this.hiPitch) * this.modelWeight * this.frameTime;
				}
				// Positive load drains and negative load adds, and autoExtraGainCoef adds more for
				// negative load.
				this.rotorEnergy -= load * this.frameTime;
				if (load < 0.0F) this.rotorEnergy -= this.autoExtraGainCoef * load * this.frameTime;
			}
		}
		else
		{
			// Inverted: the same rules with the signs mirrored.
			if (this.verticalSpeed > 0.0F && this.bladePitch > 0.0F && Math.abs(this.thrust) < this.modelWeight * 0.5F)
			{
				this.rotorEnergy += this.verticalSpeed * this.autoLowRpmGainCoef * (this.bladePitch / this.hiPitch) * this.modelWeight * this.frameTime;
			}
			if (this.verticalSpeed > 0.0F && this.bladePitch > 0.0F)
			{
				this.rotorEnergy += this.verticalSpeed * this.autoDownGainCoef * (this.bladePitch / this.hiPitch) * this.modelWeight * this.frameTime;
			}
			this.rotorEnergy += load * this.frameTime;
			if (load > 0.0F) this.rotorEnergy += this.autoExtraGainCoef * load * this.frameTime;
		}
		if (this.rotorEnergy < 0.0F) this.rotorEnergy = 0.0F;
		// Inverse of computeEnginePower: rpm = 60 × √(E / K) / (3 × diameter) with K = bladeMass ×
		// 2 × energyCoef × rotorInertia / 100.
		float rpmOut = 60.0F * (float) Math.sqrt(this.rotorEnergy / (this.bladeMass * 2.0F * this.energyCoef * (this.rotorInertia / 100.0F))) / (mainBladesDiam * 3.0F);
		if (rpmOut > this.topAutoRpm) rpmOut = this.topAutoRpm;
		return rpmOut;
	}

	/**
	 * Stored energy for an RPM: K × tip² with tip = rpm × 3 × diameter / 60, so 1500 rpm with
	 * diameter 1.3 gives K × 9506.
	 */
	private float computeEnginePower(float rpm) {
		float tip = rpm * mainBladesDiam * 3.0F / 60.0F;
		return tip * tip * (this.bladeMass * 2.0F * this.energyCoef * (this.rotorInertia / 100.0F));
	}

	/**
	 * Governor path: full throttle towards governorRpm with the governed flag set, so the
	 * stored-energy floor does not apply; 0 with a dead or cut engine.
	 */
	private float computeAutorotationRpm() {
		if (this.engineHealth <= 0.0F)
			return 0.0F;
		if (physics.engineCut == 1.0F)
			return 0.0F;
		return computeRotorSpeed(1.0F, 1.0F, this.governorRpm);
	}

	private void setGovernorRpm(float rpm) {
		this.governorRpm = rpm;
	}

	private float getRotorRpm() {
		return this.rotorRpm;
	}

	private void setRotorRpmLimited(float rpm) {
		// Keeps rpm within 0..topRpm.
		if (rpm < 0.0F) rpm = 0.0F;
		if (rpm > this.topRpm) rpm = this.topRpm;
		this.rotorRpm = rpm;
	}

	/**
	 * Angle in degrees whose sine is ratio over the circumference π × diameter; a ratio larger
	 * than the circumference gives NaN.
	 */
	private float asinDegrees(float ratio) {
		return (float) ((float) Math.asin(ratio / (float) (mainBladesDiam * 3.141592653589793)) / 1.5707963267948966D) * 90.0F;
	}

	/**
	 * Normalises x, y and z and leaves w alone; a zero vector becomes NaN.
	 */
	private void normalizeVec4(Vector4f vector)
	{
		float length = (float) Math.sqrt(vector.x * vector.x + vector.y * vector.y + vector.z * vector.z);
		vector.x /= length;
		vector.y /= length;
		vector.z /= length;
	}

	/**
	 * All three position samples are set to the same point, so the first measured speed is 0; the
	 * rotation goes through setState as an increment.
	 */
	private void resetWithPosition(RigidBody body, Point3f position, Point3f rotation)
	{
		this.accelPoint.set(position);
		this.prevPoint.set(position);
		this.lastPosition2.set(position);
		this.velX = 0.0F;
		this.velY = 0.0F;
		this.velZ = 0.0F;
		this.angularAccelX = 0.0F;
		this.angularAccelY = 0.0F;
		this.angularAccelZ = 0.0F;
		setState(body, this.accelPoint.x, this.accelPoint.y, this.accelPoint.z, rotation.x, rotation.y, rotation.z);
	}

	/**
	 * Same reset with an absolute rotation matrix.
	 */
	private void resetWithMatrix(RigidBody body, Point3f position, Matrix3f rotation) {
		this.accelPoint.set(position);
		this.prevPoint.set(position);
		this.lastPosition2.set(position);
		this.velX = 0.0F;
		this.velY = 0.0F;
		this.velZ = 0.0F;
		this.angularAccelX = 0.0F;
		this.angularAccelY = 0.0F;
		this.angularAccelZ = 0.0F;
		setStateRot(body, this.accelPoint.x, this.accelPoint.y, this.accelPoint.z, rotation);
	}

	/**
	 * Puts the model back at its start with controls, rates, crash state and histories cleared;
	 * airflow from attach must already exist.
	 */
	private void resetState(RigidBody body) {
		System.out.println("=>HeliModel:initNew " + modelName);
		this.airflow.reset();
		this.elapsedTime = 0.0F;
		this.simulation.keyboardInput.reset();
		this.crashState.reset();
		// A fresh history keeps the history force at 0 until 21 samples arrive.
		this.sampleHistory = new SampleHistory(21);
		this.simulation.hideMessage();
		this.collided = 0.0F;
		this.bodyState.dragCoefficientValue = 0.0F;
		this.engineHealth = 1.0F;
		this.crashFlagTime = 0.0F;
		this.gravity = 9.8F;
		this.rotorDampA = 0.0F;
		this.rotorDampB = 0.0F;
		this.rotorDampD = 0.0F;
		this.rotorDampF = 0.0F;
		this.accelX = 0.0F;
		this.accelY = 0.0F;
		this.accelZ = 0.0F;
		this.velX = 0.0F;
		this.velY = 0.0F;
		this.velZ = 0.0F;
		this.thrustCut = 0.0F;
		this.collectiveTrim = 0.0F;
		this.windX = 0.0F;
		this.windY = 0.0F;
		this.windZ = 0.0F;
		this.aileron = 0.0F;
		this.elevator = 0.0F;
		this.rudder = 0.0F;
		// With useModelInitPos 0 the menu gives the start, its rotation in degrees converted to
		// radians.
		if (simulation.mainMenu != null && this.useModelInitPos == 0.0F) {
			this.initModelPos = simulation.mainMenu.initModelPos;
			this.initModelRot.x = simulation.mainMenu.initModelRot.x * degToRad;
			this.initModelRot.y = simulation.mainMenu.initModelRot.y * degToRad;
			this.initModelRot.z = simulation.mainMenu.initModelRot.z * degToRad;
		}
		Point3f start = new Point3f();
		start.set(this.initModelPos);
		this.bodyState.setInitialState(start, this.initModelRot, new Point3f(0.0F, 0.0F, 0.0F), simulation.mainMenu.initSpeedVect);
		// A complete stored start pose from the menu overrides the position.
		if (simulation.mainMenu != null && simulation.mainMenu.initHeliPos != null && simulation.mainMenu.initHeliSpeedVect != null && simulation.mainMenu.initHeliRotMat != null) {
			this.bodyState.setInitialStateWithRotation(simulation.mainMenu.initHeliPos, simulation.mainMenu.initHeliRotMat, new Point3f(0.0F, 0.0F, 0.0F), simulation.mainMenu.initHeliSpeedVect);
			start.set(simulation.mainMenu.initHeliPos);
		}
		this.bodyState.predictedPosition.set(start);
		physics.engineCut = 0.0F;
		// The contact pass may move the body out of the ground, so the start is read back from it.
		partSolver.updateContact(simulation, physics, bodyState, 0.01F);
		start.set(this.bodyState.getPosition().x, this.bodyState.getPosition().y, this.bodyState.getPosition().z);
		resetWithPosition(bodyState, start, this.initModelRot);
		resetWithPosition(body, start, this.initModelRot);
		// With a stored pose the body is set again after the reset and starts with its stored
		// speed.
		if (simulation.mainMenu != null && simulation.mainMenu.initHeliPos != null && simulation.mainMenu.initHeliSpeedVect != null && simulation.mainMenu.initHeliRotMat != null) {
			this.bodyState.reset();
			this.bodyState.setInitialStateWithRotation(simulation.mainMenu.initHeliPos, simulation.mainMenu.initHeliRotMat, new Point3f(0.0F, 0.0F, 0.0F), simulation.mainMenu.initHeliSpeedVect);
			this.velX = simulation.mainMenu.initHeliSpeedVect.x;
			this.velY = simulation.mainMenu.initHeliSpeedVect.y;
			this.velZ = simulation.mainMenu.initHeliSpeedVect.z;
		}
		partSolver.transformContactPoints(bodyState, physics);
		partSolver.transformContactPoints(body, physics);
		// With stick auto-centring on (yawTrim 1), every reset also sends an activate task to the sensors.
		if (this.simulation.yawTrim == 1.0F)
		{
			Task activateTask = new Task(Task.KIND_ACTIVATE);
			this.simulation.commandThread.submit(activateTask);
		}
	}

	/**
	 * Any NaN component zeroes x, y and z; infinities become ±1000; w is not touched.
	 */
	private void sanitizeVector(Vector4f vector) {
		if (vector.x != vector.x) {
			vector.x = 0.0F;
			vector.y = 0.0F;
			vector.z = 0.0F;
		}
		if (vector.y != vector.y) {
			vector.x = 0.0F;
			vector.y = 0.0F;
			vector.z = 0.0F;
		}
		if (vector.z != vector.z) {
			vector.x = 0.0F;
			vector.y = 0.0F;
			vector.z = 0.0F;
		}
		if (Float.isInfinite(vector.x)) {
			if (vector.x == Float.POSITIVE_INFINITY) {
				vector.x = 1000.0F;
			} else {
				vector.x = -1000.0F;
			}
		}
		if (Float.isInfinite(vector.y)) {
			if (vector.y == Float.POSITIVE_INFINITY) {
				vector.y = 1000.0F;
			} else {
				vector.y = -1000.0F;
			}
		}
		if (Float.isInfinite(vector.z)) {
			if (vector.z == Float.POSITIVE_INFINITY) {
				vector.z = 1000.0F;
			} else {
				vector.z = -1000.0F;
			}
		}
	}

	/**
	 * Blade advance per turn: π × diameter × tan(pitch); 6° with diameter 1.3 gives 4.08 × 0.105 ≈
	 * 0.43 m.
	 */
	private float computePitchAdvance(float stick, float idleUpState) {
		float pitchRad = interpolatePitchCurve(stick, idleUpState) / 90.0F * 1.5707964F;
		return mainBladesDiam * (float) (3.141592653589793 * Math.tan(pitchRad));
	}

	/**
	 * Stick −1..1 maps to positions 0..4: stick 0.5 → 3.0 → pitchCurve1[3] = 8°, stick 0 → 6.11°.
	 * The position is kept in 0.001..3.999, so full stick gives nearly the last point.
	 */
	private float interpolatePitchCurve(float stick, float idleUpState) {
		float lowPitch = 0.0F;
		float position = (stick + 1.0F) / 2.0F * (this.pitchCurve1.length - 1);
		if (position >= this.pitchCurve1.length - 1) {
			position = this.pitchCurve1.length - 1 - 0.001F;
		}
		if (position <= 0.0F) {
			position = 0.001F;
		}
		int index = (int) Math.floor(position);
		float fraction = position - (float) Math.floor(position);
		float curvePitch = 0.0F;
		float pitch;
		if (idleUpState == 0.0F) {
			pitch = this.pitchCurve1[index] + (this.pitchCurve1[index + 1] - this.pitchCurve1[index]) * fraction;
		} else {
			pitch = this.pitchCurve2[index] + (this.pitchCurve2[index + 1] - this.pitchCurve2[index]) * fraction;
		}
		return pitch;
	}

	/**
	 * Same mapping on the tail curves, which are all 0 by default.
	 */
	private float computeTailPitch(float stick, float idleUpState) {
		float lowPitch = 0.0F;
		float position = (stick + 1.0F) / 2.0F * (this.tailPitchCurve1.length - 1);
		if (position >= this.tailPitchCurve1.length - 1) {
			position = this.tailPitchCurve1.length - 1 - 0.001F;
		}
		if (position <= 0.0F) {
			position = 0.001F;
		}
		int index = (int) Math.floor(position);
		float fraction = position - (float) Math.floor(position);
		float curvePitch = 0.0F;
		float pitch;
		if (idleUpState == 0.0F) {
			pitch = this.tailPitchCurve1[index] + (this.tailPitchCurve1[index + 1] - this.tailPitchCurve1[index]) * fraction;
		} else {
			pitch = this.tailPitchCurve2[index] + (this.tailPitchCurve2[index + 1] - this.tailPitchCurve2[index]) * fraction;
		}
		return pitch;
	}

	/**
	 * Sends the contact points to physics in the order front right, front left, back right, back
	 * left, tail, and marks them loaded; w is dropped.
	 */
	private void updateSkidPoints()
	{
		Point3f frontRight = new Point3f(this.frontRightSkid.x, this.frontRightSkid.y, this.frontRightSkid.z);
		Point3f frontLeft = new Point3f(this.frontLeftSkid.x, this.frontLeftSkid.y, this.frontLeftSkid.z);
		Point3f backRight = new Point3f(this.backRightSkid.x, this.backRightSkid.y, this.backRightSkid.z);
		Point3f backLeft = new Point3f(this.backLeftSkid.x, this.backLeftSkid.y, this.backLeftSkid.z);
		Point3f tail = new Point3f(this.tailEnd.x, this.tailEnd.y, this.tailEnd.z);
		this.physics.setHeliPoints(frontRight, frontLeft, backRight, backLeft, tail);
		this.physics.pointsLoaded = true;
	}

	// Rotor head tilt following the cyclic, phased with the rotor rotation
	private void updateCyclicPhase()
	{
		// The phase advances 1.333 rad per step at an RPM ratio of 1.
		rotorPhase += this.rotorSpeedRatio * 1.333F;
		if (rotorPhase > 6.283185307179586D) rotorPhase -= 6.2831855F;
		float baseRoll = 0.0F;
		float basePitch = 0.0F;
		float phase = rotorPhase;
		float rollTilt = this.lastRoll * 0.8F;
		float pitchTilt = this.lastPitch * 0.8F;
		float baseYaw = 0.0F;
		// The tilt comes from the previous step's roll and pitch increments at 80%.
		float tiltMagnitude = (float) Math.sqrt(rollTilt * rollTilt + pitchTilt * pitchTilt);
		float tiltAngle = 0.0F;
		if (tiltMagnitude > 0.0001F)
		{
			tiltAngle = (float) Math.asin(rollTilt / tiltMagnitude);
		}
		// asin covers only −90..90°, so a negative pitch mirrors the angle into the other half
		// circle.
		if (pitchTilt < 0.0F) tiltAngle = -1.5707964F - (tiltAngle + 1.5707964F);
		float headAngle = tiltAngle + 3.1415927F + phase;
		Tuple3f tilt = new Vector3f(rollTilt, phase, pitchTilt);
		// The output tilt turns with the phase: magnitude × 5 × sin and cos, so a tilt of 0.01
		// swings between ±0.05 × headFlexCoef.
		tilt.x = tiltMagnitude * 5.0F * (float) Math.sin(headAngle) * this.headFlexCoef;
		tilt.y = phase;
		tilt.z = tiltMagnitude * 5.0F * (float) Math.cos(headAngle) * this.headFlexCoef;
		// cameraX..Z carry the tilt and phase to setSimContextGain.
		this.cameraX = tilt.x;
		this.cameraY = tilt.y;
		this.cameraZ = tilt.z;
	}
}
