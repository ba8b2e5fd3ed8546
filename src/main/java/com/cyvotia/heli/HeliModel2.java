/*
 * Simulates a flying model helicopter once per frame. nextFrame reads the stick inputs through
 * applySettings2 and runs updateFlight, which calls stepPhysics for the rotation rates and then
 * integrates thrust, drag and contact forces into the anchor velocity and into position. The
 * resulting pose goes either to the physics engine in updateState or to the built-in ground and
 * water contact code in simulateStep. Every crash path arms the single CrashTimer crashReport, and
 * nextFrame advances it. Parameters come from a params.txt file through readParams and are saved
 * by writeParams. loadObject must succeed before attach does anything, and attach must run before
 * nextFrame does any flight work.
 */
package com.cyvotia.heli;
import com.cyvotia.control.FlightModel;
import com.cyvotia.core.SampleHistory;
import com.cyvotia.plane.RigidBody;
import com.cyvotia.core.ForceCalculator;
import com.cyvotia.plane.CrashTimer;
import com.cyvotia.plane.OrientationSnapshot;
import com.jme.scene.Node;
import com.jmex.physics.DynamicPhysicsNode;
import com.jmex.physics.Joint;
import com.jmex.physics.JointAxis;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Point4f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;
import com.cyvotia.core.CameraController;
import com.cyvotia.core.Task;
import com.jme.bounding.BoundingBox;
import com.jme.scene.Spatial;
import com.jmex.physics.PhysicsCollisionGeometry;
import com.jmex.physics.PhysicsNode;
import com.jmex.physics.contact.PendingContact;
import com.cyvotia.core.SceneUtil;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.StringTokenizer;
import com.cyvotia.ac3d.Ac3dModelLoader;
import com.cyvotia.ac3d.ModelLoader;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import javax.vecmath.Matrix3f;
import com.cyvotia.core.DebugLog;
import javax.vecmath.Tuple3f;
import com.cyvotia.plane.Wing;

	/**
	 * Frame-driven helicopter model. Per-frame rotation amounts live in pitchRate, yawRate and
	 * angVelZ, each a rate times bias. Velocity lives in anchorX/Y/Z and the integrated location
	 * in position. These fields carry the state from one frame to the next, so the order in which
	 * nextFrame calls its helpers decides which frame's values each one sees.
	 */
	public class HeliModel2 extends ModelBase {
	
		// The physics parts read the FlightModel under these names too; each holds the same object.
		private FlightModel rotor = flightModel, aerodynamics = flightModel;
		/**
		 * Flybar response time. updateState and the damped branch of stepPhysics pass half of it
		 * to SpringDamper.updateDamped; the clamped branch passes it whole to updateClamped.
		 */
		float flybarDelayCoef = 0.3f;
		/**
		 * Scales the stick input to the flybar. stepPhysics multiplies it into frontalArea, the
		 * factor applied to the aileron and elevator positions that are fed to the flybar damper.
		 */
		float flybarSwashMix = 1f;
		/**
		 * Largest head roll rate. stepPhysics turns it into sideArea, the per-frame rotation the
		 * aileron stick can command. For example, 1.8 with cyclicPower 100 and bias 0.01 gives 1.8
		 * × 2π × 0.01 ≈ 0.113 rad per frame.
		 */
		float maxHeadRollRate = 1.8f;
		/**
		 * Pitch counterpart of maxHeadRollRate. stepPhysics converts it the same way into
		 * airDensity, which the elevator input then scales.
		 */
		float maxHeadPitchRate = 1.4f;
		/**
		 * Weight of the flybar offsets that are subtracted from the cyclic command. The clamped
		 * branch of stepPhysics limits the field itself to 0..1.9 and the damped branch only
		 * floors it at 0, so writeParams saves the limited value.
		 */
		float flyBarMixRate = 1.8f;
		/**
		 * Sets how fast pitchRate and angVelZ approach the commanded value in the clamped flybar
		 * branch. Each frame moves them by mass × cyclicForceCoef of the gap, for example 0.036 ×
		 * 2 ≈ 7% per frame.
		 */
		float cyclicForceCoef = 2.0f;
		/**
		 * Zero selects the clamped flybar branch in stepPhysics; any other value selects the
		 * damped branch and cuts the autopilot attitude gains to a fifth. After clamping to 0..1
		 * it also sets how much thrust updateFlight removes as the rotation rate grows.
		 */
		float cyclicPowerReduceCoef = .3f;
		/**
		 * Scales bladeAngleOffset = bladeRatio / 130 × rotorFlexCoef, which exportState sends to
		 * the sound listener as brake.
		 */
		private float rotorFlexCoef = 1f;
		/**
		 * Passed unchanged to the sound listener as scale in exportState.
		 */
		private float bladeFlexCoef = .8f;
		/**
		 * Added to point 3 of the active pitch curve to form the listener threshold in
		 * exportState.
		 */
		private float bladeRelStallDeg = .1f;
		/**
		 * Multiplies the three ground righting rates in simulateStep. A value of 0 stops the skids
		 * from turning the body on contact.
		 */
		private float skidScale = 1f;
		private String label = "";
		/**
		 * Snapshot of the controller state, refreshed by copyFromSource at the start of each
		 * frame. Its aileron, elevator and idleUp values feed the flybar dampers and the
		 * special-mode check.
		 */
		private OrientationSnapshot bodyGeometry = null;
		/**
		 * Crash state machine used by every crash path in this class; crashTimer refers to the
		 * same object. State 0 means no crash is running, and each path arms it only in that
		 * state, so one crash cannot be overwritten by a second.
		 */
		private CrashTimer crashReport = new CrashTimer();
		private float startDelay = 0f;
		/**
		 * Rotor blade phase in radians. advanceRotor advances it by rotorSpeedRatio each frame and
		 * wraps it by one turn.
		 */
		private float rotorPhase = 0f;
		private float rotorSpeedFactor = .5f;
		private float dampingScale = 0f;
		private float rotorAngle = 0f;
		private float tailRotorFactor = .5f;
		private float bodyPitch = 0;
		private float bodyRoll = 0;
		private float bodyScale = 1.0f;
		private float trimBias = 0f;
		private float gustFactor = 0.0f;
		private float tiltCoef = 0f;
		private float pitchRateScale = 0f;
		private float yawBias = 0f;
		private float throttleBias = 0f;
		private float lagCoef = 0f;
		private float prevVelX = 0f, prevVelY = 0f, prevVelZ = 0f;
		private float fuelCoef = 0f;
		private float lateralBias = 0f;
		private float mastTilt = 0f;
		private float autoTimer = 0f;
		private float rotorInertia = 1f;
		private float pitchBias = 0f;
		private float massFlag = 1f;
		/**
		 * The 21 most recent positions. updateFlight adds one each frame and, once the history is
		 * full, derives the contact force from samples 0, 3 and 6. resetState replaces it with an
		 * empty history, so samples from before a reset cannot produce a force afterwards.
		 */
		private SampleHistory history = new SampleHistory(21);
		private SampleHistory trailBuffer = new SampleHistory(25);
		private float startX = 0;
		private float startY = 1.7f;
		private float startZ = 0f;
		/**
		 * Built from startX/Y/Z when the field initializers run, which is before the constructor
		 * assigns startY from eyeHeight, so it keeps the 1.7 default height.
		 */
		private Point3f startPosition = new Point3f(startX, startY, startZ);
		private float throttleRate = 0f;
		private float ampScale = 0.0f;
		private float speedCap = 0f;
		private float wobbleRate = 0.0f;
		private float climbRate = 0f;
		private float lastYaw = 0f;
		private float lastPitch = 0f;
		private float lastBank = 0f;
		private float yawRate2 = 0f;
		private float maxBankRad = 0.2617994f;
		private float deadband = 0.05235988f;
		private float rpmLimit = 60;
		private float pitchLimit = 15;
		private float yawOffset = 0;
		private float rollOffset = 0;
		private float speedLimit = 40;
		private Vector3f gravityDir = new Vector3f(0, 1, 0);
		private float pitchRate = 0;
		private float yawRate = 0;
		private float rollRate = 0;
		private float rollRate2;
		private float rollRate3;
		private float angVelZ;
		private float minPitch = 0;
		private float rollLimit = 0;
		private float thrustLimit = 0;

		private String modelRootPath = "landscapes/";
		private String modelPathName = "Farm Field LRes";

		private String modelFolder = "models/";
		private String modelFile = "Raptor90";
		
		private float wobbleAmount = 0.0f;
		private float wobbleFreq = 10f;
		private float frameTime = 0f, timeStep = 0f;

		private boolean attached = true;
		private long frameStartTime = 0;
		private long frameIntervalMs = 10;

		private float[] matrixValues = new float[16];
		
		private float[] quatValues = new float[4];
		
		/**
		 * originMatrix and matrixB receive the negated and the plain body translation in
		 * updateMatrices.
		 */
		private Matrix4f originMatrix = new Matrix4f();
		private Matrix4f matrixB = new Matrix4f();
		
		/**
		 * Body-to-world rotation and its inverse, copied from the body by updateMatrices at the
		 * end of each frame. updateFlight runs earlier in the frame and therefore works with the
		 * previous frame's orientation.
		 */
		private Matrix4f bodyRotation = new Matrix4f();
		private Matrix4f inverseRotation = new Matrix4f();

		private float minBoundX = -100000, maxBoundX = 100000, minBoundY = -100000, maxBoundY = 100000, minBoundZ = -100000,
				maxBoundZ = 100000;
		private float boundsPad = 0;

		/**
		 * Supplies computeForce, which updateFlight uses to turn recent positions into a contact
		 * force; it returns null when there is nothing to push against.
		 */
		private com.cyvotia.core.ForceCalculator boundsHelper = new com.cyvotia.core.ForceCalculator();
		private Point3f pointA = new Point3f(), pointB = new Point3f(),
				pointC = new Point3f(), originPoint = new Point3f(0, 0, 0),
				centerPoint = new Point3f(0, 0, 0),
				targetPoint = new Point3f(0, 0, 0);

		private float rollAccum = 0f;
		/**
		 * Blade tip speed, rpm / 60 × 3 × mainBladesDiam, written by updateFlight. stepPhysics
		 * squares it into the response factor mass, and its change per frame becomes windSpeed.
		 */
		private float tipSpeed = 0f;
		private float sideAccum = 0f;

		/**
		 * World-frame main-rotor thrust. Each frame updateFlight rebuilds it from thrustVector2
		 * plus ground turbulence, normalizes it, scales it by forwardSpeed and rotates it into
		 * world axes. updateState applies it as the base force, and simulateStep reads its y for
		 * loadFactor.
		 */
		private Vector4f thrustVector = new Vector4f(0, 1, 0, 0);
		/**
		 * Body-frame thrust direction, loaded from the thrustVector key with w set to 1.
		 * applyControls also uses it as its attitude reference.
		 */
		private Vector4f thrustVector2 = new Vector4f(0, 1, -.08f, 0);
		
		/**
		 * Degrees of cone change at full thrust-to-weight; updateFlight adds pitchMoment ×
		 * deltaAngle to the cone angle.
		 */
		private float deltaAngle = 15;
		
		private Vector4f tempVec4A = new Vector4f(0, 0, 0, 0);
		private Vector4f tempVec4B = new Vector4f(0, 0, 0, 0);
		/**
		 * Velocity obtained from the position difference. It is first in world axes, where it
		 * gives the drag, and is then transformed in place into body axes for the mast and
		 * rotor-plane components.
		 */
		private Vector4f localVelocity = new Vector4f(0, 0, 0, 0);
		private Vector4f mastVelocity = new Vector4f(0, 0, 0, 0);
		/**
		 * Body-frame x and z velocity. It drives translational lift in updateFlight and the
		 * pitchUpCoef terms in stepPhysics; stepPhysics runs first, so it uses last frame's value.
		 */
		private Vector4f rotPlaneVelocity = new Vector4f(0, 0, 0, 0);
		private Vector4f tempVec4C = new Vector4f(0, 0, 0, 0);
		/**
		 * Set by the water code in applyRotorForces from the righting terms.
		 */
		private Vector4f dragForce = new Vector4f(0, 0, 0, 0);
		/**
		 * Force along the body's up axis with magnitude lateralSpeed. updateFlight builds it and
		 * adds it to the acceleration sum.
		 */
		private Vector4f tailRotorForce = new Vector4f(0, 0, 0, 0);
		/**
		 * Aero drag force: a unit vector opposite the world velocity, scaled by dragCoef × v² ×
		 * dragArea, plus the blade-drag share added later. updateState also applies it to the
		 * physics body.
		 */
		private Vector4f dragVector = new Vector4f(0, 0, 0, 0);
		/**
		 * Extra force term added to every acceleration sum. It holds either skid friction from
		 * simulateStep or water drag from applyRotorForces, and stays in place until one of them
		 * rewrites it.
		 */
		private Vector4f accumulator = new Vector4f(0, 0, 0, 0);
		/**
		 * Unit vector opposite the velocity. updateFlight later scales it by |lateralSpeed| / 18
		 * and adds it to the drag.
		 */
		private Vector4f dampingForce = new Vector4f(0, 0, 0, 0);
		private Vector4f quatB = new Vector4f(0, 0, 0, 0);
		
		/**
		 * Push from nearby geometry, computed in updateFlight. It is forced to zero while the
		 * history is not full, during a crash, when the reset flag is set, and when the model is
		 * low above the terrain.
		 */
		private Vector3f contactForce = new Vector3f(0,0,0);

	private float gain = 1000000;
	/**
	 * Scales the engine cap in computeThrust. A value of 0 makes computeThrust return normPitch ×
	 * topRpm directly.
	 */
	private volatile float enginePowerCoef = 1f;
	/**
	 * Rate at which computeThrust lowers rotorRpm toward a lower target, multiplied by bias each
	 * frame.
	 */
	private volatile float engineBogDownCoef = 10f;
	/**
	 * Rate at which computeThrust raises rotorRpm toward a higher target the engine can reach.
	 */
	private volatile float engineSpeedUpCoef = 1f;
	private float throttleCoef = 1f;
	private float airSpeed = 0f;
	private float lateralInput = 0f;
	private float cyclicInput = 0f;
	private float throttleInput = 0f;
	private float elevInput = 0f;
	private float gravity = 0f;
	private float liftScale = 0f;
	private float liftOffset = 0f;
	private float liftCoef = 0f;
	private float accelX, accelY, accelZ, stepTime;

	/**
	 * Extra thrust at speed. Thrust is multiplied by 1 + (rotor-plane speed / maxPlaneSpeed) ×
	 * this coefficient, with the speed capped at maxPlaneSpeed.
	 */
	private float translationalThrustCoef=0f;

	private float tailRate = 10f;
	/**
	 * Scales the rotor-plane speed terms in stepPhysics that tilt pitchRate and angVelZ; the speed
	 * is divided by 200 before scaling.
	 */
	private float pitchUpCoef = 0f;
	private float hoverOffset = 0f;
	private float rotorGain = 1f;
	private float bladeMass = .1f;
	
	private float[] collectiveCurve = new float[] {0,.5f,.8f,.8f,.8f};
	/**
	 * Throttle curve used by computeLift when gainScale is not 0; throtCurve1 serves gainScale 0.
	 */
	private float[] throtCurve2 = new float[] {1,1,1,1,1};

	private float pitchMin = -10;
	/**
	 * Highest blade pitch. It divides collectiveOut in the autorotation energy gains of
	 * computeRotorSpeed and is the lookup index for baseThrust.
	 */
	private float hiPitch = 10;
	private float pitchScale = 1.6f;
	/**
	 * Blade pitch in degrees at stick positions -1, -0.5, 0, 0.5 and 1, interpolated by
	 * interpolatePitch when gainScale is 0; pitchCurve2 serves the other switch position. With
	 * these defaults, a centred stick gives 6.11 degrees.
	 */
	private float[] pitchCurve1 = new float[] {-1,0,6.11f,8,10};
	private float[] pitchCurve2 = new float[] {-10,-5,0,5,10};

	/**
	 * Tail pitch curves read by interpolateRotor. Both are all zero by default, so the tail torque
	 * subtracted in gyro mode C stays zero until the file sets them.
	 */
	private float[] tailPitchCurve1 = new float[] {0,0,0,0,0};
	private float[] tailPitchCurve2 = new float[] {0,0,0,0,0};
	private float angleStep = 0;
	/**
	 * Spawn position and rotation used by resetState when useModelInitPos is set or there is no
	 * main menu; readParams can replace both.
	 */
	private Point3f initModelPos = new Point3f(2, 0.02f, -5);
	private Point3f initModelRot = new Point3f(0, 2.5132742f, 0);
	/**
	 * Body-frame points that applyRotorPoints passes to physics.setHeliPoints: the tail end here
	 * and the four skid corners below.
	 */
	private Point4f tailEnd = new Point4f(0.9f, -0.1f, 0f, 1);

	private Point4f frontLeftSkid = new Point4f(-0.2f, -0.21f, -0.12f, 1);
	private Point4f frontRightSkid = new Point4f(-0.2f, -0.21f, .12f, 1);
	private Point4f backLeftSkid = new Point4f(.23f, -0.21f, -0.12f, 1);
	private Point4f backRightSkid = new Point4f(.23f, -0.21f, 0.12f, 1);
	private float dragScale = 1;
	private float dragBias = 0.5f;
	
	/**
	 * Crash thresholds. readParams replaces any value above 200 with 5, so these large defaults
	 * last only until a file is read. simulateStep compares vertCrashSpeed with the downward speed
	 * and tailCrashSpeed with the tail point's downward velocity.
	 */
	private float vertCrashSpeed = 110000f;
	private float tailCrashSpeed = 9000f;
	
	private float bladeDragCoef = 0.04f;
	/**
	 * Drag force is dragCoef × airSpeed² × dragArea; for example, 10 m/s gives 0.2 × 100 × 0.1 =
	 * 2.
	 */
	private float dragCoef = .2f;
	private float dragArea = 0.1f;
	private float bladeStallCoef = 0.006f;	
	/**
	 * Thrust coefficient. Thrust = mainBladesCoef × tip speed² × lookup(blade angle), so doubling
	 * the rpm quadruples the thrust.
	 */
	private float mainBladesCoef = 0.002f;
	/**
	 * Read and saved as a parameter. The autopilot overwrites it with its altitude target.
	 */
	private float groundLevel = -0.21f;
	/**
	 * Scales the rotor side force lateralSpeed, which grows with airspeed squared and with the
	 * sine of the cone angle.
	 */
	private float rotorLiftCoef = 0.025f;
	private float bladeLiftCoef = 1f;
	/**
	 * Expo passed to SceneUtil.biasCurve for aileron and elevator in applySettings2; rudExpo plays
	 * the same role for the rudder.
	 */
	private float cycExpo = .35f;
	private float rudExpo = -.25f;
	private float modelIsElectric = 0f;
	/**
	 * A non-zero value switches updateFlight to the simplified modes: 1 runs updateDynamics and 2
	 * runs updateFlightPhysics. In these modes the rotor spins only when off the ground.
	 */
	private float specialMode = 0f;
	private float speedOffset = 0;
	/**
	 * Energy gains used by computeRotorSpeed when descending with negative pitch. The low-RPM gain
	 * applies only while |thrust| is under half of modelWeight.
	 */
	private float autoLowRPMGainCoef = 50f;
	private float autoDownGainCoef = 35f;
	/**
	 * Upper bound on the energy-sustained rpm from computeRotorSpeed. It takes topRpm as it stands
	 * when the object is built, and readParams can replace it.
	 */
	private float topAutoRPM = topRpm;
	private float modelType = 0f;
	/**
	 * Gravity in m/s²; resetState sets it to 9.8.
	 */
	private float gravity2 = 9.81f;
	/**
	 * Main rotor rpm, set each frame by updateFlight through the throttle or governor path. The
	 * special modes set it to 0 on the ground and to topRpm otherwise.
	 */
	private float rotorRpm = 0f;
	private float lift = 0f;
	private float rpmOffset=0f;
	/**
	 * Mirrors the throttle-hold switch, read in applySettings2. A value of 1 selects the
	 * autorotation path in computeLift, stops the main-rotor torque in updateBody and enables the
	 * coordinate display in the special modes.
	 */
	private volatile float debugEnabled=0f;
	private float servoScale=1f;
	private float collective=0f;
	private volatile float rudderDamp=0f;
	/**
	 * Elevator input after expo. It drives angVelZ in stepPhysics and the first flybar couple in
	 * updateState.
	 */
	private volatile float collective2=0f;
	private volatile float throttleDamp=0f;
	/**
	 * Throttle stick input. stepPhysics low-pass filters it into collective, which picks the
	 * pitch-curve and throttle-curve points.
	 */
	private volatile float collectiveInput;

	private float yawDamp=0f, pitchDamp=0f, rollDamp=0f, tailDamp=0f;
	private float blendFactor=0.5f;
	private final float degToRad=0.017453292f;
	private final float degToRad2=0.017453292f*mainBladesDiam;
	/**
	 * Main rotor thrust in newtons along the thrust direction, stored under this name.
	 * computeRotorSpeed also zeroes it when it is under 0.001 × modelWeight.
	 */
	private float forwardSpeed=0f;		
	/**
	 * Rotor side force along the body up axis from updateFlight, capped at ±30 × modelWeight.
	 */
	private float lateralSpeed=0f;
	private float rollCoef=0f;
	private float pitchCoef=0f;
	private float yawCoef=0f;

	/**
	 * Pitch-curve blade angle in degrees for the current collective.
	 */
	private float collectiveOut=0f;
	/**
	 * Lift lookup by whole degree. Values rise by 0.2 per step to 3.2 at index 16, fall to 0 by
	 * index 23 and stay 0; interpolateLift reads it.
	 */
	private float[] liftTable = {0,.2f,.4f,.6f,.8f,1,1.2f,1.4f,1.6f,1.8f,2,2.2f,2.4f,2.6f,2.8f,3f,3.2f,2.8f,2.3f,1.7f,1.2f,0.6f,0.2f,0,0,0,0};
	/**
	 * Thrust lookup by whole degree of blade angle. It rises the same way to 3.2 at 16, then falls
	 * and holds 1 from index 21 on, so past the peak thrust never drops below the 5-degree value.
	 */
	private float[] lookupThrust = {0,.2f,.4f,.6f,.8f,1,1.2f,1.4f,1.6f,1.8f,2,2.2f,2.4f,2.6f,2.8f,3f,3.2f,2.8f,2.3f,1.7f,1.2f,1f,1f,1f,1f,1f};
	/**
	 * Tip speed at topRpm, topRpm / 60 × 3 × mainBladesDiam. With topRpm 1500 and a diameter of
	 * 1.2 this is 25 × 3.6 = 90.
	 */
	private float rotorOmega=(topRpm/60f)*(3f*mainBladesDiam);
	/**
	 * mainBladesCoef × rotorOmega² × interpolateLift(hiPitch). With hiPitch 10 the lookup gives
	 * liftTable[10] = 2. It is evaluated once, when the object is built.
	 */
	private float baseThrust=mainBladesCoef *rotorOmega * rotorOmega*interpolateLift(hiPitch);
	private float angleBias=0f;
	private float spinY=0f;
	private float spinZ=0f;
	private float cycleFlag;
	/**
	 * Control-slop tuning values, read and saved through the params file.
	 */
	private float aelSlopPoint = 0.2f;
	private float elevSlopPoint = 0.2f;
	private float aelSlopDelay = 15f;
	private float elevSlopDelay = 15f;
	private float headDampPoint = .3f;
	private float headDampDelay = 20f;
	private float aelFlybarDelay = 1.5f;
	private float cyclicScale=1.5f;
	private float rudSlopPoint = .2f;
	private float rudSlopDelay = 1f;
	private float gyroStopPoint = .3f;
	private float gyroStopDelay = 2f;
	private float rudServoDelay = 3f;
	private float collectiveGain = 1;
	private float gyroDelay2 = 2f;
	private float delayPoint2 = 0.2f;
	private float trotSlopDelay = 20;
	private float filterTime = 1;
	private float filteredRoll = 0;
	private float servoAelType = 3f;
	private float servoAelSpec2 = .26f;
	private float servoAelStopDist = 0.2f;
	private float dragCoefC = 0.01f;
	private float servoEleType = 3f;
	private float servoEleSpec = .26f;
	private float servoEleStopDist = 0.2f;
	private float servoEleBandWidth = 0.01f;
	private float servoTroType = 3f;
	private float servoTroSpec = .26f;
	private float servoTroStopDist = 0.2f;
	private float servoTroBandWidth = 0.01f;
	private float servoRudType = 3f;
	private float servoRudSpec = .26f;
	private float servoRudStopDist = 0.2f;
	private float servoRudBandWidth = 0.01f;
	private float servoPitType = 3f;
	private float servoPitSpec = .26f;
	private float servoPitStopDist = 0.2f;
	private float servoPitBandWidth = 0.01f;
	/**
	 * Autopilot settings. readParams maps apilotOn to originX and the gains to originY, originZ,
	 * pitch, yaw, roll and minX; applyControls reads them every frame.
	 */
	private Dimensions autoPilot = new Dimensions();
	private float rotorDir = -1f;
	private static float  counter=0;
	private float servoAelBandWidth = 0.01f;
	private float servoAelSpec3 = 0f;
	private float servoPitDelay = 5f;
	private float flybarGain = 0f;
	private float pitchCoef2 = 0f;
	private float spinCoef = 0f;
	private float tempStep;
	private boolean modelLoaded=false;
	private boolean attachedFlag=false;
	private float servoBoost=0f;
	private float filteredPitch = 0f;
	private float pitchBoost = 0f;
	private volatile float yawInput=0f;
	private volatile float lateralRate=0f;
	private volatile float climbBoost=0f;
	private volatile float pedalInput=0f;
	private volatile float altitudeRate=0f;
	private volatile float stallRate=0f;
	private float drag=0f;
	private Node rootNode = null;

	ArrayList partList = null;
	String[] partNames = null;
	int partCount = 0;
	int batchStart = 0;

	int batchEnd = 0;

		private ArrayList<MotionState> motionStates = new ArrayList<MotionState>();

	/**
	 * Break-part table built by buildContactSensors; pData and vertexSeeds refer to the same
	 * array.
	 */
	private MotionState[] parts = null;
	
	public float noiseScale = 1.0f;
	public float noiseOffset=0.0f;

	/**
	 * Largest contact velocity in the current step, set by onCollision and cleared in updateState.
	 * angularVelocity holds the rotated copy of that same velocity.
	 */
	com.jme.math.Vector3f maxWorldVelocity = new com.jme.math.Vector3f();
	com.jme.math.Vector3f angularVelocity = new com.jme.math.Vector3f();
	
	com.jme.math.Vector3f forceVector = new com.jme.math.Vector3f();

	float worldVelX = 0f;
	float worldVelY = 0f;
	float worldVelZ = 0f;
	float worldAngVelX = 0f;
	float worldAngVelY = 0f;
	float worldAngVelZ = 0f;

	/**
	 * Part names looked up in the loaded model. updateState appends "1" to them for the parts of
	 * the second set.
	 */
	String movableDiskName = "movabledisk";
	String paddleDiskName = "paddledisk";
	String paddle1Name = "paddle1";
	String paddle2Name = "paddle2";
	String headPartName = "headpart1";
	String tailDiskName = "taildisk";
	String spindleName = "spindle";
	String mainBlade1Name = "mainblade1";
	String mainBlade2Name = "mainblade2";
	String mainBlade3Name = "mainblade3";
	String mainBlade4Name = "mainblade4";
	String mainBlade1aName = "mainblade1a";
	String mainBlade2aName = "mainblade2a";
	String tailBlade1Name = "tailblade1";
	String tailBlade2Name = "tailblade2";

	Joint paddleDiskJoint = null;
	Joint paddle1Joint = null;
	Joint paddle2Joint = null;
	Joint headJoint = null;
	Joint tailDiskJoint = null;
	Joint spindleJoint = null;
	Joint tailJoint = null;
	JointAxis mainRotorAxis = null;
	JointAxis tailRotorAxis = null;

	DynamicPhysicsNode movableDiskNode = null;
	DynamicPhysicsNode paddleDiskNode = null;
	DynamicPhysicsNode paddle1Node = null;
	DynamicPhysicsNode paddle2Node = null;
	DynamicPhysicsNode headPartNode = null;
	DynamicPhysicsNode tailDiskNode = null;
	DynamicPhysicsNode spindleNode = null;
	DynamicPhysicsNode mainBlade1Node = null;
	DynamicPhysicsNode mainBlade2Node = null;
	DynamicPhysicsNode tailBlade1Node = null;
	DynamicPhysicsNode tailBlade2Node = null;

	float hubAngle = 0f;
	float paddleSpanA = 0.33f;
	float paddleSpanB = 0.33f;
	float headOffset = 0.26f;
	float bladeSpanA = 0.25f;
	float bladeSpanB = 0.25f;
	float headRotX = 0f;
	float headRotY = 0f;
	float headRotZ = 0f;
	float tailRotX = 0f;
	float tailRotY = 0f;
	float tailRotZ = 0f;
	float paddleAngle = 0f;
	float paddleRate = 0f;
	float tailBladeAngle = 0f;
	float tailBladeRate = 0f;
	float paddleStep = 0.1f;
	float bladeStep = 0.2f;

	Node modelRoot = null;
	Hashtable partTable = null;
	/**
	 * Flybar dampers created in attach. updateState uses airflowModel and stepPhysics uses
	 * mainBladeNodeB. resetState resets all four, so it needs attach to have run first.
	 */
	SpringDamper airflowModel = null;
	SpringDamper mainBladeNodeB = null;
	SpringDamper airflowModelB = null;
	SpringDamper airflowModelC = null;

	float radPerDegree = 0.017453292f;
	float viewYaw = 0f;
	float viewPitch = 0f;
	float viewRoll = 0f;
	float viewYawRate = 0f;
	float viewPitchRate = 0f;
	float viewRollRate = 0f;
	float viewDistance = 0f;
	float viewHeight = 0f;
	int frameCount = 0;
	float maxRange = 500f;
	Vector3f upVector = new Vector3f(0, 1, 0);
	Vector3f tempVec3A = new Vector3f(0, 0, 0);
	Vector3f tempVec3B = new Vector3f(0, 0, 0);
	float orientX = 0f;
	float orientY = 0f;
	float orientZ = 0f;
	float orientW = 0f;
	float lastOrientX = 0f;
	float lastOrientY = 0f;
	float lastOrientZ = 0f;
	float lastOrientW = 0f;

	private float rotorNoise = 0f;
	private float tailNoise = 0f;
	private float engineNoise = 0f;
	private float windNoise = 0f;
	private float noiseLevel = 0f;
	private float soundBaseFreq = 70f;
	private float soundFreqScale = 0.5f;
	private float soundMaxVolume = 50f;
	private float soundGainA = 1f;
	private float soundGainB = 1f;
	private float soundGainC = 1f;
	private float soundGainD = 1f;
	private float soundRange = 2f;
	private float soundPhase = 0f;
	private float soundPhaseStep = 0f;
	/**
	 * Half a turn in radians. stepPhysics caps the yaw at ten of these per second.
	 */
	private float halfTurn = 3.1415927f;
	private float lastUpdate = 0f;
	private float lastGroundHeight = -999f;

	/**
	 * Builds the model around the shared FlightModel: clears the speed and the rigid body, selects
	 * body mode 1 and takes the start height from eyeHeight.
	 */
	public HeliModel2(FlightModel app) {
		super(app);
		label += this.getClass().getName();
		System.out.println("=>Constrictor " + label);
		setSpeed(0.0f);
		bodyGeometry = new OrientationSnapshot(flightModel, null);
		rigidBody.reset();
		this.rigidBody.mode=1;
		this.startY = this.flightModel.eyeHeight;

	}

	/**
	 * Does nothing until loadObject has set modelLoaded. It then creates the flybar dampers,
	 * places the model through resetState and sets the flag that lets nextFrame run.
	 */
	@Override
	public void attach() {
		try {

			if (modelLoaded == false) {

				return;
			}
			System.out.println("=>HeliModelV3 Attach " + label);
			flightModel.hideMessage();
			airflowModel = new SpringDamper(flightModel);
			airflowModelB = new SpringDamper(flightModel);
			mainBladeNodeB= new SpringDamper(flightModel);
			airflowModelC= new SpringDamper(flightModel);
			resetState(rigidBody);
			attachedFlag = true;
		} catch (Exception E) {
			E.printStackTrace();
		}
	}

	/**
	 * Removes the scene node, expires the renderer's owner and clears attachedFlag, so nextFrame
	 * stops after its refresh.
	 */
	@Override
	public void detach() {
		if (rootNode!=null) {
			flightModel.app.root.detachChild(rootNode);
			rootNode=null;
		}
		if (this.getRenderer()!=null&&this.getRenderer().getOwner()!=null) {
			this.getRenderer().getOwner().expire();
		}
		
		attachedFlag = false;
	}

	// While a reload is requested, builds the node for the next model part.
	private void loadNextBatch() {
		// Each request is a one-shot flag: throttleMin is cleared at once, so one part node is
		// built per request. The mesh names come from modelRoot through the loader view.
		try {
			if (flightModel.throttleMin == 1) {
				flightModel.throttleMin = 0;
				
				if (partList == null) {

					ArrayList list = new ArrayList();
					
					flightModel.loaderView.collectMeshNames(this.modelRoot,list);
					partNames = (String[]) list.toArray(new String[0]);
					partCount = partNames.length;

				}
				// One part per request. With partCount 3, successive requests build part 0, 1, 2
				// and then 0 again; with partCount 0 nothing is built.
				int batchSize = 1;
				batchEnd = batchStart + batchSize;
				if (batchEnd >= partCount) {
					batchEnd = partCount;
				}
						// Once every part has been visited, the next request starts over from part
						// 0, and batchEnd is computed again from there.
						if (batchStart >= partCount) {
							batchStart=0;
							batchEnd = Math.min(batchSize, partCount);
						}
						System.out.println("0 total="+partCount+" from "+batchStart+" to " + batchEnd);
						for (int idx = batchStart; idx < batchEnd; idx++) {
							flightModel.loaderView.createPartNode(getModelName(), partNames[idx], 1.0f);
						}

						batchStart += batchSize;

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    private float velX = 0.0f; 
    private float velY = 0.0f;
    private float velZ = 0.0f;

    private float deltaTime = 0.0f; 
    private float deltaTimeBase = 0.0f;
    /**
     * The model's own integrated position. updateFlight advances it, the physics path overwrites
     * it from the engine body, and setPlacement starts each built-in frame from it.
     */
    private Point3f position = new Point3f(0.0f, 0.0f, 0.0f); 
    private Vector4f safetyBox = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f); 

    private float bodyVelX = 0.0f;
    private float bodyVelY = 0.0f;
    private float bodyVelZ = 0.0f;
    /**
     * Zero enables the physics-engine and contact paths in nextFrame; any other value skips them.
     */
    private float autoMode = 0.0f;
    private float collisionFlag = 0.0f;
    /**
     * Break parts collected while the params file is read. breakParts refers to this same list,
     * and buildContactSensors empties it after copying it.
     */
    private ArrayList<MotionState> seeds = new ArrayList<MotionState>();
    private MotionState[] vertexSeeds = null;

    /**
     * A value of 1 runs the frame through the physics engine in updateState. Any other value uses
     * the built-in contact code and the loader view's own collision check.
     */
    public float physicsMode = 1.0f;
    com.jme.math.Vector3f peakRotatedVelocity = new com.jme.math.Vector3f(); // body
    com.jme.math.Vector3f peakVelocity = new com.jme.math.Vector3f(); // world
    com.jme.math.Vector3f contactVelocity = new com.jme.math.Vector3f();
    float aoaIdle = 0.0f;
    float frameCounter = 0;
    String movableDiskFilter = "movabledisk";

    String tailDiskFilter = "taildisk";

    String spindleFilter = "spindle";

    String mainBlade1Filter = "mainblade1";

    String mainBlade2Filter = "mainblade2";
    Node wvQuaternionHead = null;

    Hashtable wvDynamicsIdent = null;
    /**
     * Drives rotorSpeedRatio while a crash runs. It falls by 5 each frame to a floor of 25 and
     * returns to 500 once the crash ends.
     */
    float fuel = 500.0f;

    /**
     * Per-frame entry. It builds one pending model part; then, once attached and not paused, it
     * advances the crash report, reads the inputs, runs updateFlight and moves the body with
     * either the physics engine or simulateStep. Last come the sound state and the autopilot
     * output.
     */
    @Override
    public void nextFrame(Task cmd) {
        // Runs before the attach check, so parts can be built while the model is detached.
        loadNextBatch();

        getRenderer().refresh();
        if (!attachedFlag) {
            return;
        }

        // Either flag set to 1 freezes the simulation for this frame, after the renderer refresh.
        if (sim.thrInput == 1.0f) {
            return;
        }

        if (sim.smoothing == 1.0f) {
            return;
        }

        try {
            // advance is given this frame's time and returns the timer state. In the armed state
            // the crash message is shown and the engine is cut through the listener, sim and
            // physics flags.
            float crashState = crashReport.advance(sim.bias);

            if (crashState == crashReport.STATE_ARMED) {
                sim.showMessage(crashReport.label);

                if (listener != null) {

                    listener.crashTrigger = 1.0f;
                    sim.lift = 1.0f;
                    physics.engineCut = 1.0f;
                }
            }

            // While the timer is recovering, all flight work is skipped.
            if (crashState == crashReport.stateRecover) {
                return;
            }

            // A finished crash puts the model back at its start position.
            if (crashState == crashReport.stateDone) {
                resetState(body);
            }

            // Servo settings edited elsewhere are read back and saved, then the flag is cleared so
            // this happens once per change.
            if (sim.dataTask.servoSettingsChanged == 1.0f) {
                sim.dataTask.servoSettingsChanged = 0.0f;
                loadCoefficients();
            }

            if (cmd != null) {
                if (cmd.kind == Task.KIND_SLOT_14) {
                    System.out.println("heli model - reset command accepted ");
                    resetState(body);
                }
            }

            // frameTime is the time step used throughout updateFlight; when it is 0, updateFlight
            // returns before integrating.
            frameTime = sim.bias;
            deltaTimeBase = sim.ui.frameDelta;
            bodyGeometry.copyFromSource();

            applySettings2();

            // Uses bladeRatio from the previous frame, since updateFlight recomputes it below.
            body.stiffness = bladeRatio;
            body.dampingRatio = debugEnabled;
            // rotorSpeedRatio is rpm / topRpm, for example 1200 / 1500 = 0.8.
            rotorSpeedRatio = getThrottle() / topRpm;
            body.torqueLimit = rotorSpeedRatio;

            // Computes rpm, rates and forces and integrates the anchor velocity into position.
            updateFlight();

            if (sim.loaderView != null && physicsMode != 1.0f) {
                sim.loaderView.update(getNode());
            }

            // Physics-engine path. A contact hit reported by the loader view arms a crash only
            // when none is already running.
            if (autoMode == 0.0f && physicsMode == 1.0f) {
                try {
                    updateState(cmd);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }

                if (sim.loaderView.contactHit == 1.0f) {
                    collisionFlag = 1.0f;

                    // only start a new crash report when none is running
                    if (crashReport.state == 0.0f) {
                        if (autoMode == 1.0f) { 
                            return;
                        }

                        if (autoMode == 2.0f) { 
                            return;
                        }

                        crashReport.resetPhase();

                        crashReport.phaseTime = 1.5f;
                        crashReport.phaseLength = 2.0f;

                        crashReport.impactTime = body.verticalVelocity.y;
                        crashReport.lastDelta = body.speed;

                        crashReport.label = "You just hit an object !";

                        crashReport.arm();
                    }
                }
            } else {
                // Built-in path, taken when physicsMode is not 1 or autoMode is set. The body is
                // placed at the integrated position and turned by this frame's rates before
                // contact handling.
                setPlacement(body, position.x, position.y, position.z, pitchRate, yawRate, angVelZ);

                // The previous displacements are saved before simulateStep, so the rotate call
                // below receives the change across this frame.
                prevVelX = pitchRate;
                prevVelY = yawRate;
                prevVelZ = angVelZ;

                // Stored per-frame displacements become rates for simulateStep and are multiplied
                // back afterwards. For example, pitchRate 0.02 with deltaTime 0.01 gives 2.0. A zero
                // deltaTime would put infinity or NaN into the body.
                body.angularTarget.x = pitchRate / sim.bias;
                body.angularTarget.y = yawRate / sim.bias;
                body.angularTarget.z = angVelZ / sim.bias;

                // anchorX/Y/Z is the velocity. simulateStep reads and changes it through
                // body.verticalVelocity, while heading keeps the unmodified copy that exportState
                // and applyControls read.
                body.verticalVelocity.set(anchorX, anchorY, anchorZ);
                body.heading.set(body.verticalVelocity);
                safetyBox.scale(0.0f);

                if (autoMode == 0.0f) {
                    simulateStep(body);
                }

                // Contact results flow back: the bounced velocity into the anchor, the changed
                // rates into the per-frame rotations and the clamped position into position.
                anchorX = body.verticalVelocity.x;
                anchorY = body.verticalVelocity.y;
                anchorZ = body.verticalVelocity.z;

                pitchRate = body.angularTarget.x * sim.bias;
                yawRate = body.angularTarget.y * sim.bias;
                angVelZ = body.angularTarget.z * sim.bias;

                position.set(body.predictedPosition);

                body.scratchPoint.x = pitchRate;
                body.scratchPoint.y = yawRate;
                body.scratchPoint.z = angVelZ;

                // setPlacement already turned the body by the old rates, so only the correction
                // made by simulateStep is applied here; together the two turns equal the new
                // rates.
                body.rotate(new Vector3f(pitchRate - prevVelX, yawRate - prevVelY,
                        angVelZ - prevVelZ));
            }

            // The matrices are refreshed after the move, so next frame's updateFlight uses this
            // orientation.
            updateMatrices(body);

            if (crashReport.state != 0.0f) {
                // after a crash the torque limit decays toward a floor
                rotorSpeedRatio = fuel / topRpm;
                fuel = fuel - 5;
                if (fuel < 25) {
                    fuel = 25;
                }

            } else {
                fuel = 500;
            }

            // Sound state goes out first, then the autopilot writes the fallback control values.
            exportState();

            applyControls();

            getRenderer().setFloats(sim.ui.getFloatState());

            getRenderer().refresh();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Full width of a spatial along world x: twice the x extent of a new bounding box fitted to
     * it. The spatial's model bound is replaced as a side effect. Null input or any failure gives
     * 0.
     */
    public float measureWidth(Spatial spatial) {
        try {
            if (spatial == null) {
                return 0.0f;
            }
            spatial.setModelBound(new BoundingBox());

            spatial.updateModelBound();
            spatial.updateGeometricState(0, true);

            BoundingBox worldBound = (BoundingBox) spatial.getWorldBound();

            return worldBound.xExtent * 2.0f;

        } catch (Exception e) {
            return 0.0f;
        }
    }

    /**
     * World-bound centre of a spatial after fitting a new box. It returns null for null input or
     * on failure, so callers that read .x need a spatial that was found.
     */
    public com.jme.math.Vector3f getBoundsCenter(Spatial spatial) {
        try {
            if (spatial == null) {
                return null;
            }
            spatial.setModelBound(new BoundingBox());

            spatial.updateModelBound();
            spatial.updateGeometricState(0, true);

            BoundingBox worldBound = (BoundingBox) spatial.getWorldBound();

            return worldBound.getCenter();

        } catch (Exception e) {
            return null;
        }
    }

    // utility routine to set colliders from geometry
    public void buildContactSensors() {

        // Makes sure the table has a tail-disc entry (the first value 10) and a head-disc entry
        // (20), then freezes the list into the shared array. Clearing seeds also empties
        // breakParts, so the next read starts from an empty list.
        boolean hasMovableDisk = false;
        boolean hasTailDisk = false;

        for (MotionState seed : seeds) {
            if (seed.getName().equals(movableDiskFilter)) {
                hasMovableDisk = true;
            }

            if (seed.getName().equals(tailDiskFilter)) {
                hasTailDisk = true;
            }
        }

        if (!hasTailDisk) {
            seeds.add(new MotionState(10.0f, tailDiskFilter, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f));
        }

        if (!hasMovableDisk) {
            seeds.add(new MotionState(20.0f, movableDiskFilter, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f));
        }

        // parts, pData and vertexSeeds all refer to one array, so the entries onCollision updates
        // are the ones updateState reads and writeParams saves.
        parts = pData = vertexSeeds = seeds.toArray(new MotionState[0]);

        seeds.clear();

    }

    /**
     * Lets every contact through except main blade 1 or 2 touching the spindle, in either order;
     * updateState joins those bodies together when the head breaks up. Always returns true.
     */
    @Override
    public boolean onContact(PendingContact c) {
        
       c.setIgnored(false);
        
        if (c.getGeometry1().getName().equals(mainBlade1Filter)
                && c.getGeometry2().getName().equals(spindleFilter)) {
            // only for self impacts
            c.setIgnored(true);
        }
        
        if (c.getGeometry1().getName().equals(mainBlade2Filter)
                && c.getGeometry2().getName().equals(spindleFilter)) {
            // only for self impacts
            c.setIgnored(true);
        }
        
        if (c.getGeometry2().getName().equals(mainBlade1Filter)
                && c.getGeometry1().getName().equals(spindleFilter)) {
            // only for self impacts
            c.setIgnored(true);
        }
        
        if (c.getGeometry2().getName().equals(mainBlade2Filter)
                && c.getGeometry1().getName().equals(spindleFilter)) {
            // only for self impacts
            c.setIgnored(true);
        }
        
        return true;
    }

    /**
     * Records each contact on the break-part entry whose name matches the colliding geometry, and
     * keeps track of the fastest velocity seen.
     */
    @Override
    public boolean onCollision(PendingContact pendingcontact,
            DynamicPhysicsNode dynamicphysicsnode,
            PhysicsCollisionGeometry physicscollisiongeometry,
            PhysicsNode physicsnode,
            PhysicsCollisionGeometry physicscollisiongeometry1) {
        
        if (physicscollisiongeometry1.getName().indexOf("GroundType")==0) {
            
            if (Landscape.getGroundType(physicscollisiongeometry1 ) >= 100) {
                
                // ignore contact with ground types of 100 and above
                
                pendingcontact.setIgnored(true);
                return false;
            }
        }

        // Before buildContactSensors has run there is no table, and the contact is reported as
        // unhandled.
        if (vertexSeeds == null) {
            return false;
        }

        boolean ignoreContact = false;

        for (int i = 0; i < vertexSeeds.length; i++) {

            // heading 1 flags the part for updateState. angle keeps the force magnitude, velocity
            // the rotated velocity and spin the body speed; updateState compares these with each
            // part's thresholds.
            if (physicscollisiongeometry.getName().equals(
                    vertexSeeds[i].getName())) {

                vertexSeeds[i].setHeading(1.0F);

                vertexSeeds[i].setAngle(dynamicphysicsnode.getForce(null)
                        .length());

                vertexSeeds[i].setVelocity(dynamicphysicsnode.getWorldRotation()
                        .toRotationMatrix().mult(
                                dynamicphysicsnode.getLinearVelocity(null)));
                

                vertexSeeds[i].setSpin(body.verticalVelocity.length());

                // Contacts on entries of density 10, 11 or 12 are recorded but ignored by the
                // solver; once set, ignoreContact stays on for the rest of the loop.
                if (vertexSeeds[i].getDensity() == 10) {
                    ignoreContact = true;
                }

                if (vertexSeeds[i].getDensity() == 11) {
                    ignoreContact = true;
                }

                if (vertexSeeds[i].getDensity() == 12) {
                    ignoreContact = true;
                }
            }
        }

        pendingcontact.setIgnored(ignoreContact);

        // peakVelocity keeps the largest linear velocity seen so far, and peakRotatedVelocity
        // keeps the rotated copy of that same peak.
        contactVelocity = dynamicphysicsnode.getLinearVelocity(null);
        if (peakVelocity.length() < contactVelocity.length()) {

            peakVelocity.set(contactVelocity);

            contactVelocity = dynamicphysicsnode.getWorldRotation().toRotationMatrix()
                    .mult(dynamicphysicsnode.getLinearVelocity(null));

            peakRotatedVelocity.set(contactVelocity);
        }

        // maxWorldVelocity and angularVelocity keep the peak of the current step; updateState
        // clears them before each step.
        if (maxWorldVelocity.length() < dynamicphysicsnode.getLinearVelocity(null).length()) {
            maxWorldVelocity.set(dynamicphysicsnode.getLinearVelocity(null));
            angularVelocity.set(dynamicphysicsnode.getWorldRotation().toRotationMatrix()
                    .mult(dynamicphysicsnode.getLinearVelocity(null)));
        }

        return true;
    }

    /**
     * Hands the body pose to the physics engine. activateModel is given the node, collisionNode,
     * modelWeight and the mesh centres; when it reports the model active, position and rotation
     * are copied over and the history is cleared.
     */
    public void resetInitialCoordinates(RigidBody rigidbody) {

        System.out.println("set init model coordinates");

        aoaIdle = 0.0f;
        frameCounter = 0.0f;

        // activate physics if it hasn't happened yet
        if (sim.loaderView.activateModel(getNode(), collisionNode,
                modelWeight * 1.0f, collisionData, this)) {

            System.out.println("set init model coordinates - odeActivated is true");

            // copy position and orientation to physics engine
            sim.loaderView.setPosition(getNode(), rigidbody.predictedPosition.x,
                    rigidbody.predictedPosition.y, rigidbody.predictedPosition.z);

            sim.loaderView.setRotation(getNode(),
                    CameraController.fromJmeMatrix3(rigidbody
                            .getRotation()));

            history.clear();

        }
    }

	/**
	 * The last two positions. prevForward gives the velocity by difference in updateFlight, and
	 * both feed computeForce when massFlag is negative.
	 */
	private Point3f prevForward = new Point3f(0.0f, 0.0f, 0.0f);
	private Point3f prevUp = new Point3f(0.0f, 0.0f, 0.0f);
	/**
	 * Per-step vertical force and roll damping, zeroed at the start of each updateState call.
	 */
	private Vector4f verticalForce = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);
	private Vector4f rollTorque = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);
	private volatile float sideLiftCoef = 0.0f;
	float prevThrottle = 0.0f;
	float headCreated = 0.0f;
	/**
	 * Becomes 1 once the tail has broken off. With the head intact and hold off, updateState then
	 * sets the yaw rate from tailAngle.
	 */
	float initTimeB = 0.0f;
	/**
	 * Becomes 1 after the head breaks up. It starts the reload timer and lets other parts detach.
	 */
	float lastRoll = 0.0f;
	/**
	 * -999 means no tip speed has been recorded yet, so stepPhysics takes the first frame's value
	 * without computing a change.
	 */
	float lastTipSpeed = -999.0f;
	float resetTimer = 0.0f;
	/**
	 * Latch that lets the landscape reload run only once per break-up.
	 */
	float lastThrottle = 0.0f;
	float tailAngle = 0.0f;
	String paddleDiskPart = "paddledisk";
	String paddle1Part = "paddle1";
	String paddle2Part = "paddle2";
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
	/**
	 * Chances used in the head break-up: each blade breaks free with 0.33, the head keeps spinning
	 * with 0.26, and each paddle flies off with 0.25.
	 */
	float blade1BreakChance = 0.33f;
	float blade2BreakChance = 0.33f;
	float paddle1SpinChance = 0.26f;
	float paddle1ContactChance = 0.25f;
	float paddle2ContactChance = 0.25f;
	Node collisionNode = null;
	Hashtable collisionData = null;
	/**
	 * frontalArea is the stick factor for the flybar, and sideArea and airDensity are the
	 * per-frame head roll and pitch rates from stepPhysics, together with the response factor
	 * mass; updateState reuses them in the flybar couples.
	 */
	float frontalArea = 0.0f;
	float sideArea = 0.0f;
	float airDensity = 0.0f;
	/**
	 * Rotor-plane speed and coning terms from stepPhysics, added into the flybar couples in
	 * updateState.
	 */
	float yawTorque = 0.0f;
	float pitchTorque = 0.0f;
	float mass = 0.0f;

	// Per-frame update: runs the reset timer, breaks off damaged parts, builds the rotor head
	// joints after a crash and applies rotor forces and the yaw rate to the root body.
	private void updateState(Task task) {
		// verticalForce and rollTorque must hold nothing from a previous step.
		verticalForce.scale(0.0f);
		rollTorque.scale(0.0f);
		// Contact points are refreshed first; when spareScale is 1 the water forces are applied.
		solver.findGroundContacts(body, physics);
		if (physics.spareScale == 1.0f) {
			applyRotorForces();
		}
		// tailAngle is 1.99 while the broken head keeps spinning (updateFactor 2) and 0 otherwise.
		if (headCreated == 1.0f) {
			if (physics.updateFactor == 2.0f) {
				tailAngle = 1.99f;
			} else {
				tailAngle = 0.00f;
			}
		}
		// After a head break the scene reloads once resetTimer passes retryDelay. A reset task
		// pushes the timer past the delay, so the reload runs on the next call.
		if (lastRoll == 1.0f) {
			resetTimer = resetTimer + rotor.bias;
			if (resetTimer > rotor.retryDelay && lastThrottle == 0.0f) {
				SceneUtil.loadLandscape(rotor, rotor.skyPath, rotor.parkName, rotor.modelsAltPath, rotor.defaultModel, true);
				lastThrottle = 1.0f;
			}

			//----- reset command ------------
			if (task != null) {
				if (task.kind == Task.KIND_SLOT_14) {
					System.out.println("heli model - reset command accepted ");
					resetTimer = rotor.retryDelay + 1.0f;
				}
			}
		}
		// If any head part (density 20) was hit, every head and tail part is flagged, so the tail
		// breaks together with the head.
		boolean breakHead = false;
		MotionState triggerFirer = null;
		for (int j = 0; j < parts.length; j++) {
			MotionState motionStateA = parts[j];
			if (motionStateA.getHeading() == 1.0f) {
				if (motionStateA.getDensity() == 20.0f) {
					breakHead = true;
				}
			}
		}

		if (breakHead == true) {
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
			// After the head break, each undetached part other than the head is removed (tail) or
			// turned into a free body when the peak contact value exceeds its sizeZ. drag 1 marks
			// the part done, so no part breaks twice.
			if (lastRoll == 1.00f && angularVelocity.length() > motionStateA.getSizeZ()
					&& motionStateA.getDrag() == 0.0f && motionStateA.getDensity() != 20.0f) {
				if (motionStateA.getDensity() == 10.0f) {
					rotor.loaderView.removeNode(getNode(), motionStateA.getName());
					motionStateA.setDrag(1.0f);
				} else {
					rotor.loaderView.createNode(getNode(), motionStateA.getName(), motionStateA.getFriction());
					motionStateA.setDrag(1.0f);
				}
			}

			// A peak contact y component above vertCrashSpeed flags the head as hit.
			if (Math.abs(angularVelocity.y) > vertCrashSpeed && motionStateA.getDensity() == 20.0f) {
				motionStateA.setHeading(1.00f);
			}

			// Flagged parts are handled once and then unflagged; drag 0 means the part is still
			// attached.
			if (motionStateA.getHeading() == 1.0f) {
				if (motionStateA.getDrag() == 0.0f) {
					if (motionStateA.getDensity() == 20.0f) {
						// ------ rotor head break-up -------
						String sysIndex = "";
						// A head part named with the suffix 1 selects the set of part names that
						// end in 1.
						if (motionStateA.getName().equals(movableDiskName + "1")) {
							sysIndex = "1";
						}
						motionStateA.setDrag(1.0f);
						rotor.lift = 1.0f;
						System.out.println("Action REMOVE on part: " + motionStateA.getName());
						rotor.loaderView.removeNode(getNode(), motionStateA.getName());
						rotor.loaderView.removeNode(getNode(), paddleDiskPart + sysIndex);
						System.out.println("Create head parts " + motionStateA.getName());
						mainBlade1Body = rotor.loaderView.createNode(getNode(), mainBlade1Name + sysIndex,
								motionStateA.getFriction());
						mainBlade2Body = rotor.loaderView.createNode(getNode(), mainBlade2Name + sysIndex,
								motionStateA.getFriction());
						mainBlade3Body = rotor.loaderView.createNode(getNode(), mainBlade3Part + sysIndex,
								motionStateA.getFriction());
						mainBlade4Body = rotor.loaderView.createNode(getNode(), mainBlade4Part + sysIndex,
								motionStateA.getFriction());
						mainBlade1aBody = rotor.loaderView.createNode(getNode(), mainBlade1aPart + sysIndex,
								motionStateA.getFriction());
						headPartBody = rotor.loaderView.createNode(getNode(), mainBlade2aPart + sysIndex,
								motionStateA.getFriction());
						spindleBody = rotor.loaderView.createNode(getNode(), spindleName + sysIndex,
								motionStateA.getFriction());
						heliBody = rotor.loaderView.getDynamicNode(getNode());
						// Blades 3 and 4 are flung upward with random spin; blades 1 and 2 and the
						// grips are joined by joints below.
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
						// Marks the head as created and starts the reload timer; updateFactor
						// stays 1 unless the spin choice below sets it to 2.
						headCreated = 1.0f;
						lastRoll = 1.0f;
						physics.updateFactor = 1.0f;
						if (mainBlade1Body != null) {
							if (mainBlade2Body != null) {
								com.jme.math.Vector3f upAxis = new com.jme.math.Vector3f(0.0f, 1.0f, 0.0f);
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
								// Blade 1 hinges on its grip about the body z axis within fixed
								// limits. Its anchor is the blade's inner edge, centre x minus
								// half the width; for example, centre 0.1 and width 0.6 give -0.2.
								if (mainBlade1aBody != null) {
									blade1Joint = rotor.loaderView.getPhysicsSpace().createJoint();
									blade1Joint.attach(mainBlade1Body, mainBlade1aBody);
									blade1Axis = blade1Joint.createRotationalAxis();
									blade1Axis.setDirection(sideAxisWorld);
									blade1Axis.setPositionMinimum(0.3455752f);
									blade1Axis.setPositionMaximum(0.7853982f);
									com.jme.math.Vector3f bladeCenter = getBoundsCenter(
											rotor.loaderView.findSpatial(mainBlade1Name + sysIndex, collisionNode));
									float offSetA1 = -measureWidth(
											rotor.loaderView.findSpatial(mainBlade1Name + sysIndex, collisionNode)) / 2f
											+ bladeCenter.x;
									blade1Joint.setAnchor(new com.jme.math.Vector3f(offSetA1, bladeCenter.y, 0));
								}
								// Blade 2 mirrors blade 1 about the -z axis and is anchored at its
								// outer edge, centre x plus half the width.
								if (headPartBody != null) {
									blade2Joint = rotor.loaderView.getPhysicsSpace().createJoint();
									blade2Joint.attach(mainBlade2Body, headPartBody);
									blade2Axis = blade2Joint.createRotationalAxis();
									blade2Axis.setDirection(backAxisWorld);
									blade2Axis.setPositionMinimum(0.3455752f);
									blade2Axis.setPositionMaximum(1.0995574f);
									com.jme.math.Vector3f bladeCenter = getBoundsCenter(
											rotor.loaderView.findSpatial(mainBlade2Name + sysIndex, collisionNode));
									float offSetA2 = measureWidth(
											rotor.loaderView.findSpatial(mainBlade2Name + sysIndex, collisionNode)) / 2f
											+ bladeCenter.x;
									blade2Joint.setAnchor(new com.jme.math.Vector3f(offSetA2, bladeCenter.y, 0));
								}
								// The spindle turns on the body about the up axis, with its anchor
								// moved onto the mast (x and z set to 0). The two grips hold the
								// blades half the spindle width to either side.
								if (spindleBody != null && heliBody != null) {
									mainJoint = rotor.loaderView.getPhysicsSpace().createJoint();
									mainJoint.attach(heliBody, spindleBody);
									JointAxis axis = mainJoint.createRotationalAxis();
									com.jme.math.Vector3f spindleAnchor = rotor.loaderView.getAnchor(getNode(),
											spindleName + sysIndex);
									if (spindleAnchor == null) {
										spindleAnchor = new com.jme.math.Vector3f();
									}
									spindleAnchor.x = 0;
									spindleAnchor.z = 0;
									System.out.println("HeliModelV3 spindle ancor=" + spindleAnchor);
									if (spindleAnchor != null) {
										mainJoint.setAnchor(spindleAnchor);
									}
									axis.setDirection(upAxisWorld);
									axis.setAvailableAcceleration(200.0f);
									grip1Joint = rotor.loaderView.getPhysicsSpace().createJoint();
									grip1Joint.attach(spindleBody, mainBlade1Body);
									JointAxis axis1 = grip1Joint.createRotationalAxis();
									axis1.setDirection(upAxisWorld);
									axis1.setPositionMinimum(-2.042035f);
									axis1.setPositionMaximum(2.042035f);
									float shift1 = measureWidth(
											rotor.loaderView.findSpatial(spindleName + sysIndex, collisionNode)) / 2f;
									System.out.println(
											"HeliModelV3 grip1 ancor=" + (-shift1 + spindleAnchor.x) + "," + spindleAnchor.y + ","
													+ (0));
									grip1Joint.setAnchor(new com.jme.math.Vector3f(-shift1 + spindleAnchor.x, spindleAnchor.y, 0));
									grip2Joint = rotor.loaderView.getPhysicsSpace().createJoint();
									grip2Joint.attach(spindleBody, mainBlade2Body);
									JointAxis axis2 = grip2Joint.createRotationalAxis();
									axis2.setDirection(upAxisWorld);
									axis2.setPositionMinimum(-2.042035f);
									axis2.setPositionMaximum(2.042035f);
									System.out.println(
											"HeliModelV3 grip2 ancor=" + (shift1 + spindleAnchor.x) + "," + spindleAnchor.y + ","
													+ (0));
									grip2Joint.setAnchor(new com.jme.math.Vector3f(shift1 + spindleAnchor.x, spindleAnchor.y, 0));
									/// add randomness
									randomValue = (float) Math.random();
									if (randomValue < paddle1SpinChance) {
										physics.updateFactor = 2.0f;
										axis.setDesiredVelocity(5.20f);
									} else {
										axis.setDesiredVelocity(0.0f);
										if (blade1Axis != null) {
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
									movableDiskBody = rotor.loaderView.createNode(getNode(),
											paddle1Part + sysIndex, motionStateA.getFriction());
									// Each paddle is flung free with its contact chance, or else
									// joined to the spindle.
									randomValue = (float) Math.random();
									if (randomValue < paddle1ContactChance && movableDiskBody != null) {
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
											paddle1Joint = rotor.loaderView.getPhysicsSpace().createJoint();
											paddle1Joint.attach(spindleBody, movableDiskBody);
										}
									}
									paddle2Body = rotor.loaderView.createNode(getNode(),
											paddle2Part + sysIndex, motionStateA.getFriction());
									randomValue = (float) Math.random();
									if (randomValue < paddle2ContactChance && paddle2Body != null) {
										paddle2Body.setAngularVelocity(new com.jme.math.Vector3f((float) Math.random() * 3f,
												3f + (float) Math.random() * 10f, (float) Math.random() * 3f));
										paddle2Body.setLinearVelocity(new com.jme.math.Vector3f((float) Math.random() * 1f,
												4f + (float) Math.random() * 10f, (float) Math.random() * 1f));
									} else {
										if (paddle2Body != null) {
											paddle2Joint = rotor.loaderView.getPhysicsSpace().createJoint();
											paddle2Joint.attach(spindleBody, paddle2Body);
										}
									}
									// Each blade breaks away with its chance: its grip is
									// detached, its hinge gets a random breaking force (20 to 120
									// for blade 1, 20 to 220 for blade 2) and it is thrown upward.
									randomValue = (float) Math.random();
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
									// Without a spindle, both blades get breaking forces and are
									// flung off with random motion.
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
					// Tail break-up removes the tail disc and both tail blades and records the
					// loss in initTimeB.
					if (motionStateA.getDensity() == 10.0f) {
						// ------ tail break-up -------
						System.out.println("Action REMOVE on part: " + motionStateA.getName());
						rotor.loaderView.removeNode(getNode(), motionStateA.getName());
						rotor.loaderView.removeNode(getNode(), tailBlade1Part);
						rotor.loaderView.removeNode(getNode(), tailBlade2Part);
						motionStateA.setDrag(1.0f);
						initTimeB = 1.0f;
					}
					// Density-1 parts break off when their recorded speeds exceed sizeY or sizeX,
					// or when getAngle, set from the contact force in onCollision, exceeds the
					// radius. When both speeds are under 0.3 the force must be four times larger.
					if (motionStateA.getDensity() == 1.0f) {
						float verticalSpeed = motionStateA.getVerticalSpeed();
						float horizontalSpeed = motionStateA.getHorizontalSpeed();
						if (horizontalSpeed > motionStateA.getSizeY() || verticalSpeed > motionStateA.getSizeX()) {
							System.out.println("Action REMOVE on part: " + motionStateA.getName());
							rotor.loaderView.createNode(getNode(), motionStateA.getName(),
									motionStateA.getFriction());
							motionStateA.setDrag(1.0f);
						}
						float mult = 1f;
						if (horizontalSpeed < 0.3f && verticalSpeed < 0.3f) {
							mult = 4f;
						}
						if (motionStateA.getAngle() > motionStateA.getRadius() * mult) {
							System.out.println("Action REMOVE on part: " + motionStateA.getName());
							DynamicPhysicsNode dp = rotor.loaderView.createNode(getNode(),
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

		// Peaks are cleared before the step, so onCollision records only this step's contacts.
		maxWorldVelocity.set(0.00f, 0.00f, 0.00f);
		angularVelocity.set(0.00f, 0.00f, 0.00f);

		// The engine steps by bias and the body pose is read back. prevForward and prevUp take the
		// body's previous positions, so the difference in updateFlight reflects the engine's
		// motion.
		if (rotor.loaderView.activateModel(getNode(), collisionNode, modelWeight * 1f, collisionData, this)) {
			prevThrottle = physics.spareScale;
			rotor.loaderView.stepModel(getNode(), rotor.bias);
			rotor.loaderView.setPose(getNode(), body);
			position.set(body.predictedPosition);
			prevForward.set(body.lastPosition);
			prevUp.set(body.previousPosition);
			com.jme.math.Vector3f angVel = new com.jme.math.Vector3f();
			com.jme.math.Vector3f linVel = new com.jme.math.Vector3f();
			Vector3f bodyAngVel = new Vector3f();
			// ---------- velocity computation ----------------
			rotor.loaderView.getDynamicNode(getNode()).getLinearVelocity(linVel);
			body.verticalVelocity.set(linVel.x, linVel.y, linVel.z);
			rotor.loaderView.getDynamicNode(getNode()).getAngularVelocity(angVel);
			bodyAngVel.set(angVel.x, angVel.y, angVel.z);
			// bodyAngVel holds the angular velocity in body coordinates. The flybar model below
			// uses it.
			body.getInverseRotation().transform(bodyAngVel);
			// pitchRate and angVelZ use the engine's angular velocity as read, times bias.
			pitchRate = angVel.x * rotor.bias;
			angVelZ = angVel.z * rotor.bias;
			body.scratchPoint.x = angVel.x * rotor.bias;
			body.scratchPoint.z = angVel.z * rotor.bias;
			// ---------- rotor force computation ---------------
			com.jme.math.Vector3f force = new com.jme.math.Vector3f(thrustVector.x, thrustVector.y, thrustVector.z);
			float fakedPressureHeight = 0.0f;
			float scale = 1f;
			if (verticalForce.y > 0.0f) {
				if (tailAngle < 0.2f) {
					rollTorque.x = rollTorque.x - angVel.z * 0.1f;
					rollTorque.z = rollTorque.z - angVel.x * 0.1f;
				}
			}

			if (verticalForce.y > 0.0f) {
				// lift fades out while climbing
				if (body.verticalVelocity.y > 0.0f) {
					float fadeSpeed = 2f;
					float climbSpeed = body.verticalVelocity.y;
					if (climbSpeed > fadeSpeed) {
						climbSpeed = fadeSpeed;
					}
					// Climbing at 1 m/s halves the force, and at 2 m/s or more it is gone; the
					// line after it damps vertical speed.
					verticalForce.y = verticalForce.y * (fadeSpeed - climbSpeed) / fadeSpeed;
				}
				verticalForce.y = verticalForce.y - body.verticalVelocity.y * 10.001f;
			}
			dragVector.scale(1.0f);
			force.x = force.x + verticalForce.x + dragVector.x;
			force.y = force.y + verticalForce.y + dragVector.y;
			force.z = force.z + verticalForce.z + dragVector.z;
			// Applied slightly above the centre, at (0, 0.1, 0).
			rotor.loaderView.getDynamicNode(getNode()).addForce(force, new com.jme.math.Vector3f(0.0f, 0.1f, 0.0f));

			// Flybar gain applied to the flybar offsets in both couples.
			float PERFORMANCE_RATIO = 5.5f;
			// ----------- flybar control approximation -----------
			float bladeNormal = 0.0f;
			Vector3f torque = new Vector3f();
			float time = 0.0f;
			// The stick positions scaled by frontalArea drive the flybar damper, together with
			// this step's body rates per frame.
			float bladeX = bodyGeometry.aileron * frontalArea;
			float bladeZ = bodyGeometry.elevator * frontalArea;
			time = flybarDelayCoef * 0.5f;
			airflowModel.updateDamped(rotor.bias,
					new Vector3f(bodyAngVel.x * rotor.bias, bodyAngVel.y * rotor.bias, bodyAngVel.z * rotor.bias),
					bladeX, bladeZ, time);
			float flybarLiftCoef = airflowModel.getOffsetZ();
			float flybarDragCoef = airflowModel.getOffsetX();
			// constGravity is the model's weight, g·modelWeight, which mass (tip speed squared over
			// modelWeight) cancels in the couples below.
			float constGravity = gravity2 * modelWeight;
			float timeScale = 1.0f / rotor.bias;
			// Elevator couple: collective2 minus the flybar z share, roll damping and the coning
			// term. It is applied as equal and opposite forces at offsets (1,0,0) and (-1,0,0),
			// which add turning but no net push. 1 / bias turns the per-frame factors back into
			// per-second values.
			float thrust = airDensity * mass * timeScale * constGravity * collective2 - flyBarMixRate * airDensity
					* mass * PERFORMANCE_RATIO * timeScale * constGravity * flybarLiftCoef
					- 0.0f * bodyAngVel.z * timeScale * mass * cyclicForceCoef * 1e-05f - rollTorque.x * 10.0f
					+ 3.0f * pitchTorque * timeScale;
			Vector3f lift = new Vector3f(0.0f, thrust, 0.0f);
			Vector3f forceDir = new Vector3f(1.0f, 0.0f, 0.0f);
			body.getRotation().transform(lift);
			force.set(lift.x, lift.y, lift.z);
			com.jme.math.Vector3f posA = new com.jme.math.Vector3f(forceDir.x, forceDir.y, forceDir.z);
			rotor.loaderView.getDynamicNode(getNode()).addForce(force, posA);
			// opposite force on the other side of the body
			lift = new Vector3f(0.0f, -thrust, 0.0f);
			forceDir = new Vector3f(-1.0f, 0.0f, 0.0f);
			body.getRotation().transform(lift);
			force.set(lift.x, lift.y, lift.z);
			posA = new com.jme.math.Vector3f(forceDir.x, forceDir.y, forceDir.z);
			rotor.loaderView.getDynamicNode(getNode()).addForce(force, posA);
			// Second couple, built from sideLiftCoef, the flybar x share, rollTorque.z and
			// yawTorque. It is applied at z -1 and +1; the 0.2 height offset lies along the force
			// line and adds no moment.
			thrust = sideArea * mass * timeScale * constGravity * sideLiftCoef
					- flyBarMixRate * sideArea * mass * PERFORMANCE_RATIO * timeScale * constGravity
							* flybarDragCoef
					- 0.0f * bodyAngVel.x * timeScale * mass * cyclicForceCoef * 1e-05f
					- rollTorque.z * 10.0f + 3.0f * yawTorque * timeScale;
			lift = new Vector3f(0.0f, thrust, 0.0f);
			forceDir = new Vector3f(0.0f, 0.0f, -1.0f);
			body.getRotation().transform(lift);
			force.set(lift.x, lift.y, lift.z);
			posA = new com.jme.math.Vector3f(forceDir.x, forceDir.y, forceDir.z);
			rotor.loaderView.getDynamicNode(getNode()).addForce(force, posA);
			// opposite force on the other side of the body
			lift = new Vector3f(0.0f, -thrust, 0.0f);
			forceDir = new Vector3f(0.0f, 0.2f, 1.0f);
			body.getRotation().transform(lift);
			force.set(lift.x, lift.y, lift.z);
			posA = new com.jme.math.Vector3f(forceDir.x, forceDir.y, forceDir.z);
			rotor.loaderView.getDynamicNode(getNode()).addForce(force, posA);
			// Yaw comes from the tail model rather than the engine. The engine rate is taken into
			// body axes, its y is replaced by yawRate / bias, and the result is written back in
			// world axes.
			rotor.loaderView.getDynamicNode(getNode()).getAngularVelocity(posA);
			torque.set(posA.x, posA.y, posA.z);
			body.getInverseRotation().transform(torque);
			torque.y = yawRate / rotor.bias;
			if (initTimeB == 1.0f && headCreated == 0.0f && debugEnabled == 0.0f) {
				torque.y = 10f * tailAngle;
			}
			body.getRotation().transform(torque);
			posA.set(torque.x, torque.y, torque.z);
			rotor.loaderView.getDynamicNode(getNode()).setAngularVelocity(posA);
		}
	}

	/**
	 * Applies the lift of each of the four rotors at its position on the body.
	 */
	private void applyBuoyancy() {
		
        // Horizontal drag opposing the world velocity uses the gear coefficients when floats are
        // fitted and the crash-drag coefficient otherwise. The method returns when useFloats is 0,
        // before any force is applied.
        Vector3f horizontalForce = new Vector3f();
        if (physics.useFloats == 1.0F) {
            horizontalForce.z = -body.verticalVelocity.z * physics.gearSideDrag * 0.1F;
            horizontalForce.x = -body.verticalVelocity.x * physics.gearDrag * 0.1F;
        } else {
            horizontalForce.z = -body.verticalVelocity.z * physics.bodyCrashDrag * 0.1F;
            horizontalForce.x = -body.verticalVelocity.x * physics.bodyCrashDrag * 0.05F;
        }
        
        com.jme.math.Vector3f force = new com.jme.math.Vector3f();
        com.jme.math.Vector3f pos = new com.jme.math.Vector3f();
        
        float thrust = 0.0f;
        float zLift = 0.0f;
        int rotorId = 0;
        
        float maxVz = physics.floatsHeight;
        if (physics.useFloats == 0.0F)
            return;
        /*
        * First rotor: lift added to the horizontal force.
        */
        rotorId = physics.slot1Idx;
        // A float point contributes only when it gives positive lift and its weight is at least
        // 100.
        thrust = buoyancyForce(physics.pointScalars[rotorId]);
        zLift = physics.pointWeights[rotorId];
        if (thrust > 0.0f && zLift >= 100.0F) {
        	// The first two rotors carry the horizontal force as well. horizontalForce.y is never
        	// set, so the vertical part is the lift alone.
        	force.set(horizontalForce.x, horizontalForce.y + thrust, horizontalForce.z);
        	pos.set(physics.points[rotorId].x, physics.points[rotorId].y, physics.points[rotorId].z);
        	flight.loaderView.getDynamicNode(getNode()).addForce(force, pos);
        }

        /*
        * Second rotor: lift added to the horizontal force.
        */
        rotorId = physics.slot2Idx;
        thrust = buoyancyForce(physics.pointScalars[rotorId]);
        zLift = physics.pointWeights[rotorId];
        if (thrust > 0.0f && zLift >= 100.0F) {
        	force.set(horizontalForce.x, horizontalForce.y + thrust, horizontalForce.z);
        	pos.set(physics.points[rotorId].x, physics.points[rotorId].y, physics.points[rotorId].z);
        	flight.loaderView.getDynamicNode(getNode()).addForce(force, pos);
        }

        /*
        * Third rotor: vertical lift only.
        */
        rotorId = physics.slot3Idx;
        thrust = buoyancyForce(physics.pointScalars[rotorId]);
        zLift = physics.pointWeights[rotorId];
        
        if (thrust > 0.0f && zLift >= 100.0F) {
	        force.set(0.0f, thrust, 0.0f);
	        pos.set(physics.points[rotorId].x, physics.points[rotorId].y, physics.points[rotorId].z);
	        flight.loaderView.getDynamicNode(getNode()).addForce(force, pos);
        }
        
        /*
         * Fourth rotor: vertical lift only.
         */
        rotorId = physics.slot4Idx;
        thrust = buoyancyForce(physics.pointScalars[rotorId]);
        zLift = physics.pointWeights[rotorId];
        
        if (thrust > 0.0f && zLift >= 100.0F) {
	        force.set(0.0f, thrust, 0.0f);
	        pos.set(physics.points[rotorId].x, physics.points[rotorId].y, physics.points[rotorId].z);
	        flight.loaderView.getDynamicNode(getNode()).addForce(force, pos);
        }
        
	}
	
	/**
	 * Lift from one float point. Submersion is floatsOffset minus the value, 0 when negative and
	 * capped at floatsHeight, then taken as a fraction of floatsHeight. For example, offset 0.1,
	 * value -0.05 and height 0.3 give 0.15 / 0.3 = 0.5 of airDensity × floatsVolumeUnits.
	 */
	float buoyancyForce(float velocity) {
		
		float force = 0;
		
		float thrustSpeed = (-velocity + physics.floatsOffset);
		
		if (thrustSpeed < 0.0f)
			return 0.0f;
		if (thrustSpeed > physics.floatsHeight)
			thrustSpeed = physics.floatsHeight;
		force = thrustSpeed / physics.floatsHeight * airDensity * physics.floatsVolumeUnits;
		return force;
	}

	/**
	 * Returns the autopilot settings object.
	 */
	@Override
	public Dimensions getHelper() {
		return autoPilot;
	}

	/**
	 * Replaces the autopilot settings object.
	 */
	@Override
	public void setHelper(Dimensions v) {
		autoPilot = v;
		// Replacing the helper writes the parameter set at once, so the new helper is kept.
		writeParams(flight.customPath + flight.paramsFile);
	}    
    private float servoAelSpec         =   0.26f;
    
	/**
	 * Pushes the servo parameters to the controller's five servos; the Tro values go to auxServo
	 * and the Pit values to throttleServo. loadCoefficients reads them back.
	 */
	@Override
	public void setServoSettings() {
		//configuration
		flight.dataTask.aileronServo.setMode((int)servoAelType);            
        flight.dataTask.aileronServo.setTimeConstant(servoAelSpec);           
        flight.dataTask.aileronServo.setThreshold(servoAelStopDist);        
        flight.dataTask.aileronServo.setDeadband(servoAelBandWidth);
		
        flight.dataTask.elevatorServo.setMode((int)servoEleType);          
        flight.dataTask.elevatorServo.setTimeConstant(servoEleSpec);            
        flight.dataTask.elevatorServo.setThreshold(servoEleStopDist);       
        flight.dataTask.elevatorServo.setDeadband(servoEleBandWidth);        
        
        flight.dataTask.auxServo.setMode((int)servoTroType);           
        flight.dataTask.auxServo.setTimeConstant(servoTroSpec);          
        flight.dataTask.auxServo.setThreshold(servoTroStopDist);       
        flight.dataTask.auxServo.setDeadband(servoTroBandWidth);        
                
        flight.dataTask.rudderServo.setMode((int)servoRudType);            
        flight.dataTask.rudderServo.setTimeConstant(servoRudSpec);           
        flight.dataTask.rudderServo.setThreshold(servoRudStopDist);       
        flight.dataTask.rudderServo.setDeadband(servoRudBandWidth);        

        flight.dataTask.throttleServo.setMode((int)servoPitType);            
        flight.dataTask.throttleServo.setTimeConstant(servoPitSpec);           
        flight.dataTask.throttleServo.setThreshold(servoPitStopDist);       
        flight.dataTask.throttleServo.setDeadband(servoPitBandWidth);  
	}

    private float verNumber = 0.0f;
    private float headFlexCoef = 1.0f;
    private float conningCoef = 0.0f;
    /**
     * A value of 1 makes updateFlight use the governor (computeHoverThrust), unless hold is on or,
     * with gainScale 0, the collective is below -0.04.
     */
    private float governorOn = 1.0f;
    private float[] throtCurve1 = {0.0f, 0.5f, 0.8f, 0.8f, 0.8f};
    private float loPitch = -10.0f;
    /**
     * 0 lets the main menu supply the spawn pose in resetState; any other value keeps the values
     * from the file.
     */
    private float useModelInitPos = 0.0f;
    /**
     * Largest body tilt from vertical, in radians, allowed on ground contact before simulateStep
     * reports a rotor strike; 0.5 is about 28.6 degrees.
     */
    private float vertAngle = 0.5f;
    /**
     * Rotor energy constant in computeRotorSpeed and computeLiftForSpeed. With bladeMass 0.1 and
     * rotorInertia 1, the stored energy is tip speed² × 0.1 × 2 × 0.006 × 0.01.
     */
    private float energyCoef = 0.006f;
    private float autoExtraGainCoef = 0.0f;
    private float setupComplete;
    private float elevFlybarDelay = 1.5f;
    /**
     * Ground effect starts below this height; 0 turns it off.
     */
    private float groundEffectLevel = 1.0f;
    /**
     * Sent to the sound listener as pitch.
     */
    private float groundEffectCoef = 2.0f;
    /**
     * The same list object as seeds, so parts parsed by readParams reach buildContactSensors.
     */
    private ArrayList<MotionState> breakParts = seeds;
    float paramCoef01 = 0.0f;
    float paramCoef02 = 0.0f;
    float paramCoef03 = 0.0f;
    float paramCoef04 = 0.0f;
    float paramCoef05 = 0.0f;
    float paramCoef06 = 0.0f;
    float paramCoef07 = 0.0f;
    float paramCoef08 = 0.0f;
    float paramCoef09 = 0.0f;
    float paramCoef10 = 0.0f;
    float paramCoef11 = 0.1f;
    float paramCoef12 = 0.2f;
    private float gyroType = 0.0f;
    /**
     * Gain passed to the governor before each gyro computation.
     */
    private float gyroGain = 70.0f;
    /**
     * Share of the previous yaw rate kept each frame in gyro modes B and C.
     */
    private float gyroTailSlopCoef = 0.5f;
    /**
     * Set when readParams fails; loadObject then stops before loading any geometry.
     */
    private boolean paramsReadFailed = false;

    // Reads "key value..." lines of the model parameter file into the model's fields.
    @Override
    public void readParams(String fName) {
        // Flight stats are loaded first, so the keys below can override the physics fields they
        // share.
        if (this.physics != null)
            this.physics.loadFlightStats("", fName);

        // modelType defaults to 0 for files without that key.
        this.modelType = 0.0f;
        // FlightModel.instanceCount is static, so this reset and the textureMode key affect every
        // user of that field, not just this model.
        FlightModel.instanceCount = 0.0f;

        SceneUtil.orderParams(fName);

        paramsReadFailed = false;
        LineNumberReader reader = null;
        try {
            // A missing resource leaves fURL null; the NullPointerException lands in the catch,
            // which sets paramsReadFailed.
            URL fURL = ClassLoader.getSystemResource(fName);
            System.out.println("Heli Model: readParams: File name=" + fName);

            String urlPath = fURL.getFile();
            // The leading slash before a drive letter is dropped before the path is handed to
            // FileReader as a file-system path.
            if (urlPath.indexOf(':') == 2)
                urlPath = urlPath.substring(1);

            String filePath = SceneUtil.decodeSpaces(urlPath);
            reader = new LineNumberReader(new FileReader(filePath));
            String aLine; StringTokenizer t;
            boolean eof = false;

            while (eof == false) {
                aLine = reader.readLine();
                if (aLine == null) { eof = true; }
                else {
                    // Only the space character separates tokens. Runs of spaces are skipped, but a
                    // tab-separated line stays a single token.
                    t = new StringTokenizer(aLine, " ");
                    // Every line must hold at least two space-separated tokens. A blank or
                    // one-word line is skipped.
                    if (t.countTokens() < 2) continue;
                    String s = t.nextToken();
                    String sVal = t.nextToken();
                    // A value that is not a number leaves v at 0, so the key still receives 0.
                    Double val = new Double(0.0); double v = 0.0;
                    try { val = new Double(sVal); v = val.doubleValue(); } catch(Exception e) {};

                    // Every key test runs on every line, with no else, so the last line holding a
                    // given key wins.
                    if (s.equals("coef01")) paramCoef01 = (float)v; if (s.equals("coef02")) paramCoef02 = (float)v;
                    if (s.equals("coef03")) paramCoef03 = (float)v; if (s.equals("coef04")) paramCoef04 = (float)v;
                    if (s.equals("coef05")) paramCoef05 = (float)v; if (s.equals("coef06")) paramCoef06 = (float)v;
                    if (s.equals("coef07")) paramCoef07 = (float)v; if (s.equals("coef08")) paramCoef08 = (float)v;
                    if (s.equals("coef09")) paramCoef09 = (float)v; if (s.equals("coef10")) paramCoef10 = (float)v;
                    if (s.equals("coef11")) paramCoef11 = (float)v; if (s.equals("coef12")) paramCoef12 = (float)v;
                    if (s.equals("cyclicPowerReduceCoef")) this.cyclicPowerReduceCoef = (float)v;

                    if (s.equals("renderFlag")) this.physics.renderFlag = (float)v;
                    if (s.equals("renderEnvBlend")) this.physics.renderEnvBlend = (float)v;
                    if (s.equals("physicsMode")) this.physicsMode = (float)v;
                    if (s.equals("rotorFlexCoef")) this.rotorFlexCoef = (float)v;
                    if (s.equals("setupComplete")) this.setupComplete = (float)v;
                    if (s.equals("cyclicPower")) this.cyclicPower = (float)v;
                    if (s.equals("tailRotorPower")) this.tailRotorPower = (float)v;
                    if (s.equals("governorRpm")) this.governorRpm = (float)v;
                    if (s.equals("topMainRotRPM")) this.topRpm = (float)v;
                    if (s.equals("governorOn")) this.governorOn = (float)v;
                    if (s.equals("rotorInertia")) this.rotorInertia = (float)v;
                    if (s.equals("bladeMass")) this.bladeMass = (float)v;
                    if (s.equals("loPitch")) this.loPitch = (float)v;
                    if (s.equals("hiPitch")) this.hiPitch = (float)v;

                    // pitch curves (5 points each)
                    if (s.equals("pitchCurve1")) { this.pitchCurve1[0] = (float)v;
                        String t1 = t.nextToken(); Double d1 = new Double(t1); this.pitchCurve1[1] = (float)d1.doubleValue();
                        String t2 = t.nextToken(); Double d2 = new Double(t2); this.pitchCurve1[2] = (float)d2.doubleValue();
                        String t3 = t.nextToken(); Double d3 = new Double(t3); this.pitchCurve1[3] = (float)d3.doubleValue();
                        sVal = t.nextToken(); val = new Double(sVal); this.pitchCurve1[4] = (float)val.doubleValue();
                    }
                    if (s.equals("pitchCurve2")) { this.pitchCurve2[0] = (float)v;
                        String t1 = t.nextToken(); Double d1 = new Double(t1); this.pitchCurve2[1] = (float)d1.doubleValue();
                        String t2 = t.nextToken(); Double d2 = new Double(t2); this.pitchCurve2[2] = (float)d2.doubleValue();
                        String t3 = t.nextToken(); Double d3 = new Double(t3); this.pitchCurve2[3] = (float)d3.doubleValue();
                        sVal = t.nextToken(); val = new Double(sVal); this.pitchCurve2[4] = (float)val.doubleValue();
                    }
                    // tail rotor pitch curves
                    if (s.equals("tailPitchCurve1")) { this.tailPitchCurve1[0] = (float)v;
                        String t1 = t.nextToken(); Double d1 = new Double(t1); this.tailPitchCurve1[1] = (float)d1.doubleValue();
                        String t2 = t.nextToken(); Double d2 = new Double(t2); this.tailPitchCurve1[2] = (float)d2.doubleValue();
                        String t3 = t.nextToken(); Double d3 = new Double(t3); this.tailPitchCurve1[3] = (float)d3.doubleValue();
                        sVal = t.nextToken(); val = new Double(sVal); this.tailPitchCurve1[4] = (float)val.doubleValue();
                    }
                    if (s.equals("tailPitchCurve2")) { this.tailPitchCurve2[0] = (float)v;
                        String t1 = t.nextToken(); Double d1 = new Double(t1); this.tailPitchCurve2[1] = (float)d1.doubleValue();
                        String t2 = t.nextToken(); Double d2 = new Double(t2); this.tailPitchCurve2[2] = (float)d2.doubleValue();
                        String t3 = t.nextToken(); Double d3 = new Double(t3); this.tailPitchCurve2[3] = (float)d3.doubleValue();
                        sVal = t.nextToken(); val = new Double(sVal); this.tailPitchCurve2[4] = (float)val.doubleValue();
                    }
                    if (s.equals("tailRotorCoord")) {
                        float v1 = (float)v; String t1 = t.nextToken(); Double val1 = new Double(t1);
                        float v2 = (float)val1.doubleValue(); sVal = t.nextToken(); val = new Double(sVal);
                        float v3 = (float)val.doubleValue(); this.physics.tailRotorCoord = new Vector3f(v1, v2, v3);
                    }
                    if (s.equals("throtCurve1")) { this.throtCurve1[0] = (float)v;
                        String t1 = t.nextToken(); Double d1 = new Double(t1); this.throtCurve1[1] = (float)d1.doubleValue();
                        String t2 = t.nextToken(); Double d2 = new Double(t2); this.throtCurve1[2] = (float)d2.doubleValue();
                        String t3 = t.nextToken(); Double d3 = new Double(t3); this.throtCurve1[3] = (float)d3.doubleValue();
                        sVal = t.nextToken(); val = new Double(sVal); this.throtCurve1[4] = (float)val.doubleValue();
                    }
                    if (s.equals("throtCurve2")) { this.throtCurve2[0] = (float)v;
                        String t1 = t.nextToken(); Double d1 = new Double(t1); this.throtCurve2[1] = (float)d1.doubleValue();
                        String t2 = t.nextToken(); Double d2 = new Double(t2); this.throtCurve2[2] = (float)d2.doubleValue();
                        String t3 = t.nextToken(); Double d3 = new Double(t3); this.throtCurve2[3] = (float)d3.doubleValue();
                        sVal = t.nextToken(); val = new Double(sVal); this.throtCurve2[4] = (float)val.doubleValue();
                    }
                    if (s.equals("useModelInitPos")) this.useModelInitPos = (float)v;
                    if (s.equals("initModelPos")) {
                        float v1 = (float)v; String t1 = t.nextToken(); Double val1 = new Double(t1);
                        float v2 = (float)val1.doubleValue(); sVal = t.nextToken(); val = new Double(sVal);
                        float v3 = (float)val.doubleValue(); this.initModelPos = new Point3f(v1, v2, v3);
                    }
                    if (s.equals("initModelRot")) {
                        float v1 = (float)v; String t1 = t.nextToken(); Double val1 = new Double(t1);
                        float v2 = (float)val1.doubleValue(); sVal = t.nextToken(); val = new Double(sVal);
                        float v3 = (float)val.doubleValue(); this.initModelRot = new Point3f(v1, v2, v3);
                    }
                    if (s.equals("tailEnd")) {
                        float v1 = (float)v; String t1 = t.nextToken(); Double val1 = new Double(t1);
                        float v2 = (float)val1.doubleValue(); sVal = t.nextToken(); val = new Double(sVal);
                        float v3 = (float)val.doubleValue(); this.tailEnd = new Point4f(v1, v2, v3, 1.0f);
                    }
                    if (s.equals("frontLeftSkid")) {
                        float v1 = (float)v; String t1 = t.nextToken(); Double val1 = new Double(t1);
                        float v2 = (float)val1.doubleValue(); sVal = t.nextToken(); val = new Double(sVal);
                        float v3 = (float)val.doubleValue(); this.frontLeftSkid = new Point4f(v1, v2, v3, 1.0f);
                    }
                    if (s.equals("frontRightSkid")) {
                        float v1 = (float)v; String t1 = t.nextToken(); Double val1 = new Double(t1);
                        float v2 = (float)val1.doubleValue(); sVal = t.nextToken(); val = new Double(sVal);
                        float v3 = (float)val.doubleValue(); this.frontRightSkid = new Point4f(v1, v2, v3, 1.0f);
                    }
                    if (s.equals("backLeftSkid")) {
                        float v1 = (float)v; String t1 = t.nextToken(); Double val1 = new Double(t1);
                        float v2 = (float)val1.doubleValue(); sVal = t.nextToken(); val = new Double(sVal);
                        float v3 = (float)val.doubleValue(); this.backLeftSkid = new Point4f(v1, v2, v3, 1.0f);
                    }
                    if (s.equals("backRightSkid")) {
                        float v1 = (float)v; String t1 = t.nextToken(); Double val1 = new Double(t1);
                        float v2 = (float)val1.doubleValue(); sVal = t.nextToken(); val = new Double(sVal);
                        float v3 = (float)val.doubleValue(); this.backRightSkid = new Point4f(v1, v2, v3, 1.0f);
                    }
                    // The thrustVector key fills thrustVector2, the body-frame direction;
                    // thrustVector itself is rebuilt every frame.
                    if (s.equals("thrustVector")) {
                        float v1 = (float)v; String t1 = t.nextToken(); Double val1 = new Double(t1);
                        float v2 = (float)val1.doubleValue(); sVal = t.nextToken(); val = new Double(sVal);
                        float v3 = (float)val.doubleValue(); this.thrustVector2 = new Vector4f(v1, v2, v3, 1.0f);
                    }
                    if (s.equals("smokeExostVect")) {
                        float v1 = (float)v; String t1 = t.nextToken(); Double val1 = new Double(t1);
                        float v2 = (float)val1.doubleValue(); sVal = t.nextToken(); val = new Double(sVal);
                        float v3 = (float)val.doubleValue();
                        this.physics.smokeExostVect = new Vector3f(v1, v2, v3);
                    }
                    if (s.equals("smokeExostPoint")) {
                        float v1 = (float)v; String t1 = t.nextToken(); Double val1 = new Double(t1);
                        float v2 = (float)val1.doubleValue(); sVal = t.nextToken(); val = new Double(sVal);
                        float v3 = (float)val.doubleValue();
                        this.physics.smokeExostPoint = new Point3f(v1, v2, v3);
                    }
                    if (s.equals("vertAngle")) this.vertAngle = (float)v;
                    if (s.equals("skidScale")) this.skidScale = (float)v;
                    if (s.equals("vertCrashSpeed")) this.vertCrashSpeed = (float)v;
                    if (s.equals("tailCrashSpeed")) this.tailCrashSpeed = (float)v;
                    if (s.equals("dragCoef")) this.dragCoef = (float)v;
                    if (s.equals("dragArea")) this.dragArea = (float)v;
                    if (s.equals("energyCoef")) this.energyCoef = (float)v;
                    if (s.equals("mainBladesDiam")) this.mainBladesDiam = (float)v;
                    if (s.equals("mainBladesCoef")) this.mainBladesCoef = (float)v;
                    if (s.equals("modelWeight")) this.modelWeight = (float)v;
                    if (s.equals("groundLevel")) this.groundLevel = (float)v;
                    if (s.equals("rotorLiftCoef")) this.rotorLiftCoef = (float)v;
                    if (s.equals("bladeLiftCoef")) this.bladeLiftCoef = (float)v;
                    if (s.equals("cycExpo")) this.cycExpo = (float)v;
                    if (s.equals("rudExpo")) this.rudExpo = (float)v;
                    if (s.equals("modelIsElectric")) this.modelIsElectric = (float)v;
                    if (s.equals("specialMode")) this.specialMode = (float)v;
                    // This check sits outside any key test, so it runs on every line. A positive
                    // flight.pitch therefore always replaces specialMode,
                    // wherever the specialMode line appears in the file.
                    if (flight.pitch > 0.0f) this.specialMode = flight.pitch;
                    if (s.equals("conningCoef")) this.conningCoef = (float)v;

                    // control-rod tuning
                    if (s.equals("aelSlopPoint")) this.aelSlopPoint = (float)v;
                    if (s.equals("elevSlopPoint")) this.elevSlopPoint = (float)v;
                    if (s.equals("aelSlopDelay")) this.aelSlopDelay = (float)v;
                    if (s.equals("elevSlopDelay")) this.elevSlopDelay = (float)v;
                    if (s.equals("headDampPoint")) this.headDampPoint = (float)v;
                    if (s.equals("headDampDelay")) this.headDampDelay = (float)v;
                    if (s.equals("aelFlybarDelay")) this.aelFlybarDelay = (float)v;
                    if (s.equals("elevFlybarDelay")) this.elevFlybarDelay = (float)v;

                    if (s.equals("rudSlopPoint")) this.rudSlopPoint = (float)v;
                    if (s.equals("rudSlopDelay")) this.rudSlopDelay = (float)v;
                    if (s.equals("trotSlopDelay")) this.trotSlopDelay = (float)v;
                    if (s.equals("gyroStopPoint")) this.gyroStopPoint = (float)v;
                    if (s.equals("gyroStopDelay")) this.gyroStopDelay = (float)v;
                    if (s.equals("rudServoDelay")) this.rudServoDelay = (float)v;

                    // ground-effect tuning
                    if (s.equals("groundEffectLevel")) this.groundEffectLevel = (float)v;
                    if (s.equals("groundEffectCoef")) this.groundEffectCoef = (float)v;

                    if (s.equals("autoExtraGainCoef")) this.autoExtraGainCoef = (float)v;
                    if (s.equals("autoLowRPMGainCoef")) this.autoLowRPMGainCoef = (float)v;
                    if (s.equals("autoDownGainCoef")) this.autoDownGainCoef = (float)v;
                    if (s.equals("topAutoRPM")) this.topAutoRPM = (float)v;

                    if (s.equals("modelType")) this.modelType = (float)v;
                    // The plane keys are stored crosswise: fieldOfViewFar sets nearPlane and
                    // fieldOfViewNear sets farPlane. writeParams writes them back the same way, so
                    // a save and reload keeps the values.
                    if (s.equals("fieldOfView")) flight.fovY = (float)v;
                    if (s.equals("fieldOfViewFar")) flight.nearPlane = (float)v;
                    if (s.equals("fieldOfViewNear")) flight.farPlane = (float)v;
                    if (s.equals("startZoomDistance")) flight.cameraDistance = (float)v;
                    if (s.equals("endZoomDistance")) flight.cameraHeight = (float)v;
                    if (s.equals("headFlexCoef")) this.headFlexCoef = (float)v;
                    if (s.equals("textureMode")) FlightModel.instanceCount = (float)v;
                    if (s.equals("deltaAngle")) this.deltaAngle = (float)v;
                    if (s.equals("translationalThrustCoef")) this.translationalThrustCoef = (float)v;
                    if (s.equals("pitchUpCoef")) this.pitchUpCoef = (float)v;

                    // per-servo simulation params
                    if (s.equals("servoAelType")) this.servoAelType = (float)v;
                    if (s.equals("servoAelSpec")) this.servoAelSpec = (float)v;
                    if (s.equals("servoAelStopDist")) this.servoAelStopDist = (float)v;
                    if (s.equals("servoAelBandWidth")) this.servoAelBandWidth = (float)v;
                    if (s.equals("servoEleType")) this.servoEleType = (float)v;
                    if (s.equals("servoEleSpec")) this.servoEleSpec = (float)v;
                    if (s.equals("servoEleStopDist")) this.servoEleStopDist = (float)v;
                    if (s.equals("servoEleBandWidth")) this.servoEleBandWidth = (float)v;
                    if (s.equals("servoTroType")) this.servoTroType = (float)v;
                    if (s.equals("servoTroSpec")) this.servoTroSpec = (float)v;
                    if (s.equals("servoTroStopDist")) this.servoTroStopDist = (float)v;
                    if (s.equals("servoTroBandWidth")) this.servoTroBandWidth = (float)v;
                    if (s.equals("servoRudType")) this.servoRudType = (float)v;
                    if (s.equals("servoRudSpec")) this.servoRudSpec = (float)v;
                    if (s.equals("servoRudStopDist")) this.servoRudStopDist = (float)v;
                    if (s.equals("servoRudBandWidth")) this.servoRudBandWidth = (float)v;
                    if (s.equals("servoPitType")) this.servoPitType = (float)v;
                    if (s.equals("servoPitSpec")) this.servoPitSpec = (float)v;
                    if (s.equals("servoPitStopDist")) this.servoPitStopDist = (float)v;
                    if (s.equals("servoPitBandWidth")) this.servoPitBandWidth = (float)v;

                    // gyro and torque
                    if (s.equals("gyroType")) this.gyroType = (float)v;
                    if (s.equals("gyroGain")) this.gyroGain = (float)v;
                    if (s.equals("gyroTailSlopCoef")) this.gyroTailSlopCoef = (float)v;
                    if (s.equals("gyroTailPowerCoef")) this.gyroTailPowerCoef = (float)v;
                    // The torque keys map to differently named fields: torkAccCoef to effectScale,
                    // torkRotCoef to noiseScale and weathervaneCoef to brakeScale. updateBody uses
                    // all three.
                    if (s.equals("torkAccCoef")) this.effectScale = (float)v;
                    if (s.equals("torkRotCoef")) this.noiseScale = (float)v;
                    if (s.equals("weathervaneCoef")) this.brakeScale = (float)v;
                    if (s.equals("verNumber")) this.verNumber = (float)v;
                    if (s.equals("massFlag")) this.massFlag = (float)v;

                    // floats -> ModelSettings
                    if (s.equals("useFloats")) this.physics.useFloats = (float)v;
                    if (s.equals("floatsOffset")) this.physics.floatsOffset = (float)v;
                    if (s.equals("floatsHeight")) this.physics.floatsHeight = (float)v;
                    if (s.equals("floatsWaterLineHeight")) this.physics.floatsWaterLineHeight = (float)v;
                    if (s.equals("floatsVolumeUnits")) this.physics.floatsVolumeUnits = (float)v;

                    // per-model autopilot params
                    if (s.equals("apilotOn")) this.autoPilot.originX = (float)v;
                    if (s.equals("apilotAelGain")) this.autoPilot.originY = (float)v;
                    if (s.equals("apilotElevGain")) this.autoPilot.originZ = (float)v;
                    if (s.equals("apilotRudGain")) this.autoPilot.pitch = (float)v;
                    if (s.equals("apilotTrotGain")) this.autoPilot.yaw = (float)v;
                    if (s.equals("apilotFBGain")) this.autoPilot.roll = (float)v;
                    if (s.equals("apilotRLGain")) this.autoPilot.minX = (float)v;

                    // rotor, engine and flybar params
                    if (s.equals("bladeRelStallDeg")) this.bladeRelStallDeg = (float)v;
                    if (s.equals("bladeFlexCoef")) this.bladeFlexCoef = (float)v;
                    if (s.equals("enginePowerCoef")) this.enginePowerCoef = (float)v;
                    if (s.equals("engineBogDownCoef")) this.engineBogDownCoef = (float)v;
                    if (s.equals("engineSpeedUpCoef")) this.engineSpeedUpCoef = (float)v;
                    if (s.equals("flybarDelayCoef")) this.flybarDelayCoef = (float)v;
                    if (s.equals("flybarSwashMix")) this.flybarSwashMix = (float)v;
                    if (s.equals("maxHeadRollRate")) this.maxHeadRollRate = (float)v;
                    if (s.equals("maxHeadPitchRate")) this.maxHeadPitchRate = (float)v;
                    if (s.equals("flyBarMixRate")) this.flyBarMixRate = (float)v;
                    if (s.equals("cyclicForceCoef")) this.cyclicForceCoef = (float)v;

                    // breakPart <name> followed by six numeric values
                    if (s.equals("breakPart")) {
                        String frag = sVal;
                        String tD = t.nextToken();  float delay = (float)(new Double(tD)).doubleValue();
                        String tX = t.nextToken();  float sX = (float)(new Double(tX)).doubleValue();
                        String tY = t.nextToken();  float sY = (float)(new Double(tY)).doubleValue();
                        String tZ = t.nextToken();  float sZ = (float)(new Double(tZ)).doubleValue();
                        String tR = t.nextToken();  float r0 = (float)(new Double(tR)).doubleValue();
                        String tK = t.nextToken();  float kindIdx = (float)(new Double(tK)).doubleValue();
                        MotionState bp = new MotionState(delay, frag, sX, sY, sZ, r0, kindIdx);
                        this.breakParts.add(bp);
                    }

                }
            } // end while

            // A crash speed above 200 is taken as 5, so the large defaults never survive a
            // successful read.
            if (this.vertCrashSpeed > 200.0f)
                this.vertCrashSpeed = 5.0f;
            if (this.tailCrashSpeed > 200.0f)
                this.tailCrashSpeed = 5.0f;

            // The physics massFlag follows modelIsElectric, not the massFlag key.
            this.physics.massFlag = this.modelIsElectric;
            // Only 2 survives for apilotOn and every other value becomes 0. applyControls acts
            // only on 1, which setHelper can still supply.
            if (this.autoPilot.originX != 2.0f)
                this.autoPilot.originX = 0.0f;
            // The reader is closed here after a complete read; the finally block closes it otherwise.
            reader.close();
            // Contact points and the break-part table are rebuilt from the values just read.
            this.applyRotorPoints();
            this.buildContactSensors();
        } // end try
        catch (Exception e) {
            e.printStackTrace();
            System.out.println(e);
            paramsReadFailed = true;
        }
        finally {
            if (reader != null) {
                try { reader.close(); } catch (Exception e) { e.printStackTrace(); }
            }
        }
    }
    /**
     * Heli model implementation
     */
 
    private float topTranslationalSpeed = 10f; 
    /**
	 * Break part data
	 */
	private MotionState pData[]=null; 
    /**
     * Tail power that gyro modes B and C use to turn the servo output into yaw, per second of
     * bias.
     */
    private float gyroTailPowerCoef = 50; 
    private float effectScale = 1.0f;
	 private float brakeScale = 1.0f;

/**
 * Writes every parameter as one "key value..." line that readParams accepts, overwriting the file,
 * then one line per break part and per render part.
 */
@Override
public void writeParams(String fileName) {

	System.out.println("writeParams: "+getClass().getName());
	URL pp=ClassLoader.getSystemResource(fileName);
	System.out.println(pp);
	String pn=pp.getFile();
	// A leading slash before a drive letter is dropped before the path is handed to decodeSpaces.
	if(pn.indexOf(':') == 2)pn=pn.substring(1);
	String fn=SceneUtil.decodeSpaces(pn);
	PrintWriter out = null;
	try {
		out = 
		new PrintWriter(new FileOutputStream(fn, false/*Set to true to append*/)); 
		out.println("renderFlag "+airframe.renderFlag);
		out.println("renderEnvBlend "+airframe.renderEnvBlend);
		out.println("physicsMode "+physicsMode );
		out.println("cyclicPowerReduceCoef "+cyclicPowerReduceCoef);
		out.println("rotorFlexCoef "+rotorFlexCoef);
		out.println("flybarDelayCoef "+flybarDelayCoef);
		out.println("flybarSwashMix "+flybarSwashMix);
		out.println("maxHeadRollRate "+maxHeadRollRate);
		out.println("maxHeadPitchRate "+maxHeadPitchRate);
		out.println("flyBarMixRate "+flyBarMixRate);
		out.println("cyclicForceCoef "+cyclicForceCoef);
		out.println("setupComplete "+setupComplete);

		out.println("cyclicPower "+cyclicPower);
		out.println("tailRotorPower "+tailRotorPower);
		out.println("governorRpm "+governorRpm);
		out.println("rotorInertia "+rotorInertia);
		out.println("topMainRotRPM "+topRpm);
		out.println("governorOn "+governorOn);

		out.println("bladeMass "+bladeMass);
	
		out.println("throtCurve1 "+throtCurve1[0]+" "+throtCurve1[1]+" "+throtCurve1[2]+" "+throtCurve1[3]+" "+throtCurve1[4]);
		out.println("throtCurve2 "+throtCurve2[0]+" "+throtCurve2[1]+" "+throtCurve2[2]+" "+throtCurve2[3]+" "+throtCurve2[4]);

		out.println("loPitch "+loPitch );
		out.println("hiPitch "+hiPitch );
		out.println("pitchCurve1 "+pitchCurve1[0]+" "+pitchCurve1[1]+" "+pitchCurve1[2]+" "+pitchCurve1[3]+" "+pitchCurve1[4]);
		out.println("pitchCurve2 "+pitchCurve2[0]+" "+pitchCurve2[1]+" "+pitchCurve2[2]+" "+pitchCurve2[3]+" "+pitchCurve2[4]);

		out.println("tailPitchCurve1 "+tailPitchCurve1[0]+" "+tailPitchCurve1[1]+" "+tailPitchCurve1[2]+" "+tailPitchCurve1[3]+" "+tailPitchCurve1[4]);
		out.println("tailPitchCurve2 "+tailPitchCurve2[0]+" "+tailPitchCurve2[1]+" "+tailPitchCurve2[2]+" "+tailPitchCurve2[3]+" "+tailPitchCurve2[4]);

		out.println("tailRotorCoord "+airframe.tailRotorCoord.x+" "+airframe.tailRotorCoord.y+" "+airframe.tailRotorCoord.z);
		out.println("useModelInitPos "+useModelInitPos);
		out.println("initModelPos "+initModelPos.x+" "+initModelPos.y+" "+initModelPos.z);
		out.println("initModelRot "+initModelRot.x+" "+initModelRot.y+" "+initModelRot.z);
		out.println("tailEnd "+tailEnd.x+" "+tailEnd.y+" "+tailEnd.z);
		out.println("frontLeftSkid "+frontLeftSkid.x+" "+frontLeftSkid.y+" "+frontLeftSkid.z);
		out.println("frontRightSkid "+frontRightSkid.x+" "+frontRightSkid.y+" "+frontRightSkid.z);
		out.println("backLeftSkid "+backLeftSkid.x+" "+backLeftSkid.y+" "+backLeftSkid.z);
		out.println("backRightSkid "+backRightSkid.x+" "+backRightSkid.y+" "+backRightSkid.z);
		out.println("thrustVector "+thrustVector2.x+" "+thrustVector2.y+" "+thrustVector2.z);
		out.println("vertAngle "+vertAngle);
		out.println("vertCrashSpeed "+vertCrashSpeed);
		out.println("tailCrashSpeed "+tailCrashSpeed);
		out.println("dragCoef "+dragCoef);
		out.println("dragArea "+dragArea);
		out.println("energyCoef "+energyCoef);
		out.println("mainBladesDiam "+mainBladesDiam );
		out.println("mainBladesCoef "+mainBladesCoef);
		out.println("modelWeight "+modelWeight );
		out.println("groundLevel "+groundLevel);
		out.println("rotorLiftCoef "+rotorLiftCoef);
		out.println("bladeLiftCoef "+bladeLiftCoef);
		out.println("cycExpo "+cycExpo);
		out.println("rudExpo "+rudExpo);
		out.println("modelIsElectric "+modelIsElectric);
		// On read, a positive flight pitch overrides specialMode, so 0 is written in that case and
		// the override never reaches the file.
		if(flightModel.pitch>0)specialMode=0;
		out.println("specialMode "+specialMode);
		out.println("conningCoef "+conningCoef);
		out.println("aelSlopPoint "+aelSlopPoint);
		out.println("elevSlopPoint "+elevSlopPoint);
		out.println("aelSlopDelay "+aelSlopDelay);
		out.println("elevSlopDelay "+elevSlopDelay);
		out.println("headDampPoint "+headDampPoint);
		out.println("headDampDelay "+headDampDelay);
		out.println("aelFlybarDelay "+aelFlybarDelay);
		out.println("elevFlybarDelay "+elevFlybarDelay);
		out.println("rudSlopPoint "+rudSlopPoint);
		out.println("rudSlopDelay "+rudSlopDelay);
		out.println("trotSlopDelay "+trotSlopDelay);
		out.println("gyroStopPoint "+gyroStopPoint);
		out.println("gyroStopDelay "+gyroStopDelay);
		out.println("rudServoDelay "+rudServoDelay);
		
		out.println("groundEffectLevel "+groundEffectLevel);
		out.println("groundEffectCoef "+groundEffectCoef);
		out.println("autoExtraGainCoef "+autoExtraGainCoef);
		out.println("autoLowRPMGainCoef "+autoLowRPMGainCoef);
		out.println("autoDownGainCoef "+autoDownGainCoef);
		out.println("topAutoRPM "+topAutoRPM);
		out.println("modelType "+modelType);

		// textureMode is the static FlightModel.instanceCount.
		out.println("textureMode "+FlightModel.instanceCount);
		out.println("startZoomDistance "+flightModel.cameraDistance);
		out.println("endZoomDistance "+flightModel.cameraHeight);
		out.println("fieldOfView "+flightModel.fovY);
		out.println("fieldOfViewFar "+flightModel.nearPlane);
		out.println("fieldOfViewNear "+flightModel.farPlane);	
		out.println("skidScale "+skidScale);	
		out.println("deltaAngle "+deltaAngle);	
		out.println("headFlexCoef "+headFlexCoef);	
		out.println("translationalThrustCoef "+translationalThrustCoef);	
		out.println("topTranslationalSpeed "+topTranslationalSpeed);	
		out.println("pitchUpCoef "+pitchUpCoef);	

		out.println("servoAelType "+servoAelType);	
		out.println("servoAelSpec "+servoAelSpec);	
		out.println("servoAelStopDist "+servoAelStopDist);	
		out.println("servoAelBandWidth "+servoAelBandWidth);	

		out.println("servoEleType "+servoEleType);	
		out.println("servoEleSpec "+servoEleSpec);	
		out.println("servoEleStopDist "+servoEleStopDist);	
		out.println("servoEleBandWidth "+servoEleBandWidth);	

		out.println("servoTroType "+servoTroType);	
		out.println("servoTroSpec "+servoTroSpec);	
		out.println("servoTroStopDist "+servoTroStopDist);	
		out.println("servoTroBandWidth "+servoTroBandWidth);	

		out.println("servoRudType "+servoRudType);	
		out.println("servoRudSpec "+servoRudSpec);	
		out.println("servoRudStopDist "+servoRudStopDist);	
		out.println("servoRudBandWidth "+servoRudBandWidth);	

		out.println("servoPitType "+servoPitType);	
		out.println("servoPitSpec "+servoPitSpec);	
		out.println("servoPitStopDist "+servoPitStopDist);	
		out.println("servoPitBandWidth "+servoPitBandWidth);	

		out.println("gyroType "+gyroType);	
		out.println("gyroGain "+gyroGain);	
		out.println("gyroTailSlopCoef "+gyroTailSlopCoef);	
		out.println("gyroTailPowerCoef "+gyroTailPowerCoef);	

		out.println("torkAccCoef "+effectScale);	
		out.println("torkRotCoef "+noiseScale);	
		out.println("weathervaneCoef "+brakeScale);	

		out.println("verNumber "+verNumber);	
		out.println("massFlag "+massFlag);	
		out.println("useFloats "+airframe.useFloats);	
		out.println("floatsOffset "+airframe.floatsOffset);	
		out.println("floatsHeight "+airframe.floatsHeight);	
		out.println("floatsWaterLineHeight "+airframe.floatsWaterLineHeight);	
		out.println("floatsVolumeUnits "+airframe.floatsVolumeUnits);	

		out.println("apilotOn "+autoPilot.originX);	
		out.println("apilotAelGain "+autoPilot.originY);	
		out.println("apilotElevGain "+autoPilot.originZ);	
		out.println("apilotRudGain "+autoPilot.pitch);	
		out.println("apilotTrotGain "+autoPilot.yaw);	
		out.println("apilotFBGain "+autoPilot.roll);	
		out.println("apilotRLGain "+autoPilot.minX);	
	
		out.println("bladeFlexCoef " +bladeFlexCoef);
		out.println("bladeRelStallDeg "+bladeRelStallDeg );
		out.println("enginePowerCoef " + enginePowerCoef);
		out.println("engineBogDownCoef " + engineBogDownCoef);
		out.println("engineSpeedUpCoef " + engineSpeedUpCoef);

		out.println("smokeExostVect "+airframe.smokeExostVect.x+" "
			+airframe.smokeExostVect.y+" "+airframe.smokeExostVect.z);
		out.println("smokeExostPoint "+airframe.smokeExostPoint.x+" "
			+airframe.smokeExostPoint.y+" "+airframe.smokeExostPoint.z);

		// Parts

		System.out.println("WriteParams - pData len="+pData.length);	
		// pData must be non-null. Any exception in this block skips finishWrite; the catch closes the stream.
		for(int i=0;i<pData.length;i++){
				out.println("breakPart "+pData[i].toParamString());
				System.out.println("WriteParams - pData len="+pData.length
							+" cmd=breakPart "+pData[i].toParamString());	
		}

		// RenderParts

		for(int i=0;i<airframe.renderParts.length;i++){
				out.println("renderPart "+airframe.renderParts[i].describe());
		}
	
		// The stream is closed before orderParams is given the file.
		out.close();
		SceneUtil.orderParams(fileName);
	} 
	catch (Exception e) {
		e.printStackTrace();
		if (out != null) out.close();

		System.out.println(e);
	} 
}
/**
 * Reads params.txt from the model folder, configures the servos and contact points, and loads the
 * collision geometry; modelLoaded is set only when all of that succeeds. The method returns 0 on
 * every path, so callers learn the outcome from modelLoaded.
 */
@Override
public int loadObject(String fp) {
	System.out.println("=>HeliModelV1:loadObject: "+label+" path="+fp);
	try {
		collisionData=null;
		String label=flightModel.defaultModel;
		// A new sound player is made on each load, keyed to the default model and its folder.
		listener  =new RotorSoundPlayer(flightModel,0.0f);
		listener.variant=flightModel.defaultModel;
		listener.basePath=flightModel.modelsAltPath;
		flightModel.showMessage("Loading model "+label);
		flightModel.config.active=0;
		readParams(fp+"/params.txt");
		// A failed params read stops the load here and leaves modelLoaded false, so attach does
		// nothing.
		if (paramsReadFailed) return 0;
		setServoSettings();
		applyRotorPoints();
		String path=fp+"/data/body.ac";
		String collisionPath=fp+"/data/colbody.ac";
		URL  collisionUrl=ClassLoader.getSystemResource(collisionPath);
	
		// Without colbody.ac the visible body doubles as the collision model and no mesh centres
		// are kept. A colbody.ac that fails to load falls back the same way.
		if(collisionUrl==null){
			System.out.println("Loading the colision model data from the model data");
			collisionNode=ModelLoader.load(
					ClassLoader.getSystemResource(path)).loadNode();
		}
		else{
			System.out.println("Colision model data provided in colbody.ac");
			try{
				System.out.println("Loading colision model data from "+collisionUrl);	
				Ac3dModelLoader collisionLoader=ModelLoader.load(collisionUrl);
				collisionNode=collisionLoader.loadNodeWithCenters();
				collisionData=collisionLoader.meshCenters;
				System.out.println("Colision model data loaded OK");
			}catch(Exception e){
				e.printStackTrace();
				System.out.println("Loading colision model data from "+collisionUrl+" failed "+e);
				collisionNode=ModelLoader.load(
					ClassLoader.getSystemResource(path)).loadNode();				
			}
		}

			getLoader().setOwner(this);
			getLoader().loadResource(fp);

		modelLoaded=true;
	}
	catch(Exception e){
		System.out.println("while opening "+e);
		e.printStackTrace();
	}
	return 0;
}
/**
 * Step physics
 */
private void stepPhysics(){
	// mass is the per-frame response factor for the cyclic and tail models: tip speed² × frameTime
	// × 0.0018 / modelWeight. Tip speed 90, frame 0.01 and weight 4 give 8100 × 0.01 × 0.0018 / 4
	// ≈ 0.036, so a slower rotor answers the sticks more weakly.
	mass = tipSpeed*tipSpeed*frameTime*0.0018f/modelWeight;
	float sldly=rudServoDelay;
		float flydly=filterTime;
		rotorSpeedRatio = rotorRpm/topRpm;
		// First-order filter of the throttle stick. With filterTime 1 it follows the input at
		// once; with 4 it would close a quarter of the gap each frame.
		filteredRoll += (collectiveInput-filteredRoll)/flydly;
		if(filteredRoll>1)filteredRoll=1;
		if(filteredRoll<-1)filteredRoll=-1;
		collective= filteredRoll;
		// windSpeed is the change in tip speed since the last frame; updateBody turns it into
		// torque through effectScale.
		if(lastTipSpeed==-999)
			lastTipSpeed=tipSpeed;
		else{
			windSpeed=tipSpeed-lastTipSpeed;
			lastTipSpeed=tipSpeed;
		}
		if(collective>1)collective=1;
		if(collective<-1)collective=-1;
		// Tail authority follows rpm / topRpm and is cut to 0 below 500 rpm.
		float effRotorRPMPrc=rotorSpeedRatio;

		if(rotorRpm<500)effRotorRPMPrc=0;
		governor.setGain(gyroGain);
 
		// copyFrom is given the rudder servo each frame before spareFilter filters the gyro
		// output.
		flightModel.dataTask.spareFilter.copyFrom(flightModel.dataTask.rudderServo);
		float rudderInput=0;
		
		
	// While targetPitch or targetRoll is 1 (applyControls sets targetRoll while the autopilot is
	// on), the rudder comes from the fallback value the autopilot wrote.
	if(flightModel.targetPitch!=1&&flightModel.targetRoll!=1)
		rudderInput=flightModel.dataTask.rudderRaw;
		else
		rudderInput=flightModel.dataTask.rudderFallback;
	 
	// Mode A: the yaw input, low-pass filtered over rudServoDelay frames, sets the yaw per frame
	// directly, scaled by mass, tail power and 2.2; updateBody is not called.
	if (gyroType == gyroModeA) {
			filteredPitch += (yawInput-filteredPitch)/sldly;
			if(filteredPitch>1)filteredPitch=1;
			if(filteredPitch<-1)filteredPitch=-1;
			yawRate = filteredPitch;
			yawRate=yawRate*mass*(tailRotorPower/100f)*2.2f;
	}
	else
	if (gyroType==gyroModeB) {
			// Mode B: the governor's rate-damping output for the rudder input and the current yaw
			// is filtered like the rudder and added to the kept share of yaw. updateBody then adds
			// the main-rotor torque.
			governor.setAngularRate(4.0f*(tailRotorPower/100f)*(2.0f*halfTurn));
			float gyroOutput=governor.computeRateDamping(
				rudderInput,
				yawRate,flightModel.bias);
			float servoOutput=flightModel.dataTask.spareFilter.update(gyroOutput,flightModel.bias);
			yawRate = yawRate*gyroTailSlopCoef
					+servoOutput*flightModel.bias*gyroTailPowerCoef*effRotorRPMPrc;

			updateBody();
		}else if(gyroType==gyroModeC){
			// Mode C: the stabilizer output also becomes the rudder value and acts with 0.4 of
			// mode B's tail power. Above 1000 rpm with hold off, the tail pitch curve's value
			// times bias is taken off the yaw.
			float gyroOutput=governor.computeStabilizer(
				rudderInput,
				yawRate,flightModel.bias);
			float servoOutput=flightModel.dataTask.spareFilter.update(gyroOutput,flightModel.bias);
			flightModel.dataTask.rudder=servoOutput;
			yawRate = yawRate*gyroTailSlopCoef
					+servoOutput*flightModel.bias*gyroTailPowerCoef*(tailRotorPower/100f)*effRotorRPMPrc*0.4f;

		updateBody();
		if (debugEnabled == 0.0f) {
			if(rotorRpm>1000){
				float tm=interpolateRotor(collective,gainScale);
				yawRate=yawRate-tm*flightModel.bias;
			}
		}
	}
	// Keeps |yawRate/bias| within halfTurn*10, that is 10π rad/s (five turns a second). A
	// zero bias makes both ratios non-finite.
	if(yawRate/flightModel.bias>halfTurn*10.0f)
		yawRate=halfTurn*10.0f*flightModel.bias;
	if(yawRate/flightModel.bias<-1.0f*halfTurn*10.0f)
		yawRate=-halfTurn*10.0f*flightModel.bias;

	// cyclicPowerReduceCoef 0 selects the clamped flybar. The rates approach the stick target
	// minus the flybar's share; for example, aileron 0.5, offset 0.2 and mix 1.8 give (0.5 - 0.5 ×
	// 0.2 × 1.8) × sideArea = 0.32 × sideArea.
	if(cyclicPowerReduceCoef==0f){
		
	frontalArea = flybarSwashMix*(cyclicPower/100f)*45f*degToRad;

	mainBladeNodeB.updateClamped(
			flightModel.bias, 
			new Vector3f(pitchRate, yawRate, angVelZ),
			bodyGeometry.aileron*frontalArea,
			bodyGeometry.elevator*frontalArea,
			flybarDelayCoef);

	if(flyBarMixRate>=1.9f)flyBarMixRate=1.9f;
	if(flyBarMixRate<0)flyBarMixRate=0;
	sideArea = maxHeadRollRate*(cyclicPower/100F)*360.0f*degToRad*
			flightModel.bias;
			airDensity = maxHeadPitchRate*(cyclicPower/100F)*360.0f*degToRad*
		flightModel.bias;
		
	float useR=(cyclicRoll-Math.abs(cyclicRoll)*
		mainBladeNodeB.getOffsetX()*flyBarMixRate)*sideArea;
	float useP=(collective2-Math.abs(collective2)*
		mainBladeNodeB.getOffsetZ()*flyBarMixRate)*airDensity;
		
		
	pitchRate=pitchRate+(useR-pitchRate)*mass*cyclicForceCoef;
	angVelZ=angVelZ+(useP-angVelZ)*mass*cyclicForceCoef;}
	else{
		// Otherwise the damped flybar runs with half the stick factor and half the delay. The
		// rates gain a stick-driven step and lose the flybar share, using 0.28 of the per-frame
		// head rates.
		frontalArea = flybarSwashMix*(cyclicPower/100f)*45f*degToRad*0.5f;

		mainBladeNodeB.updateDamped(
				flightModel.bias, 
				new Vector3f(pitchRate, yawRate, angVelZ),
				bodyGeometry.aileron*frontalArea,
				bodyGeometry.elevator*frontalArea,
				flybarDelayCoef*0.5f);

		if(flyBarMixRate<0)flyBarMixRate=0;
		sideArea = maxHeadRollRate*(cyclicPower/100F)*360.0f*degToRad*
				flightModel.bias*0.08f*3.5f;
			airDensity = maxHeadPitchRate*(cyclicPower/100F)*360.0f*degToRad*
		flightModel.bias*0.08f*3.5f;
		angVelZ=angVelZ+airDensity*mass*collective2
			-flyBarMixRate*airDensity*mass*5.5f*mainBladeNodeB.getOffsetZ()
			-angVelZ*mass*cyclicForceCoef*0.00001f;

		pitchRate=pitchRate+sideArea*mass*cyclicRoll-flyBarMixRate*sideArea*mass*5.5f*mainBladeNodeB.getOffsetX()
		-pitchRate*mass*cyclicForceCoef*0.00001f;
	}
	// Rotor-plane speed from the last updateFlight tilts the rates; 10 m/s along body z with
	// pitchUpCoef 1 lowers pitchRate by 0.05 per frame.
	pitchRate=pitchRate-((rotPlaneVelocity.z)/200f*pitchUpCoef);
	angVelZ=angVelZ+((rotPlaneVelocity.x)/200f*pitchUpCoef);
	yawTorque=-(rotPlaneVelocity.z)/200f*pitchUpCoef;
	pitchTorque=(rotPlaneVelocity.x)/200f*pitchUpCoef;

	// Coning: applied only while the body's up axis stays within 45 degrees of vertical

		if(conningCoef!=0){
			// v3 is world up passed through the inverse body rotation. Coning acts only while v3
			// is within 45 degrees of up, scaled by topRpm × 0.001 × conningCoef.
			Vector3f vup=new Vector3f(0,1,0);
			Vector3f v3=new Vector3f(0,1,0);
			Matrix3f m2=new Matrix3f(body.getRotation());
			m2.invert();
			m2.transform(v3);
			if(vup.angle(v3)<Math.PI/4)
			{
				angVelZ=angVelZ-conningCoef*0.001f*v3.x*topRpm;
				pitchRate=pitchRate+conningCoef*0.001f*v3.z*topRpm;
				yawTorque=yawTorque+conningCoef*0.001f*v3.z*topRpm;
				pitchTorque=pitchTorque-conningCoef*0.001f*v3.x*topRpm;
			}
		}
	// x != x holds only for NaN, so a bad step resets that rate to 0.
	if(pitchRate!=pitchRate)pitchRate=0;
	if(angVelZ!=angVelZ)angVelZ=0;
}
	private float turnRate = 0.0f;
    /**
     * Set each frame by updateFlight to tanOffset of the collective.
     */
    private float trimAngle;        // air speed vector (mtrs/sec)
    private Vector4f airVelocity = new Vector4f(0, 0, 0, 0);  // Air speed in the rotor plane
    private Vector4f rotPlaneOffset = new Vector4f(0, 0, 0, 0);
    /**
     * Velocity of the model in world axes, integrated from acceleration in updateFlight and
     * bounced by the contact code.
     */
    private float anchorX = 0;
    private float anchorY = 0;
    private float anchorZ = 0;
    /**
     * Rotor-plane speed above which translational lift stops growing.
     */
    private float maxPlaneSpeed = 10;
    private float dragMagnitude = 0;                                         // Aero drag (no other drag included)
    /**
     * Mirrors the aileron-side switch, read in applySettings2. 0 selects pitchCurve1 and
     * throtCurve1; any other value selects the second curves.
     */
    private float gainScale = 1.0f;
    private volatile float rollInput = 0.0f;
    private volatile float pitchInput = 0.0f;
	/**
	 * Mast speed divided by rotor revolutions per second; 0 below 100 rpm.
	 */
	private float inflowRatio = 0.0f;
	private float inflowFactor = 0.0f;        // Height above ground for turbulence near the ground
    /**
     * Scales the ground turbulence applied to the thrust direction.
     */
    private float turbulenceScale = 2.0f;
    private float aileType = 3.0f;

    private float aileSpec = 0.26f;

    private float aileStopDist = 0.2f;
    private float aileBandWidth = 0.01f;
    private float eleType = 3.0f;
    private float eleSpec = 0.26f;
    private float eleStopDist = 0.2f;
    private float eleBandWidth = 0.01f;
    private float troType = 3.0f;
    private float troSpec = 0.26f;
    private float troStopDist = 0.2f;
    private float troBandWidth = 0.01f;
    private float rudType = 3.0f;
    private float rudSpec = 0.26f;
    private float rudStopDist = 0.2f;
    private float rudBandWidth = 0.01f;
    private float pitType = 3.0f;
    private float pitSpec = 0.26f;
    private float pitStopDist = 0.2f;
    private float pitBandWidth = 0.01f;
    /**
     * A value of 1 zeroes the main thrust in updateFlight.
     */
    private float autorotating = 0.0f;
    Vector3f sideVector = new Vector3f(0, 0, 0);
    Vector3f forwardVector = new Vector3f(0, 0, 0);
    /**
     * Set by simulateStep while thrust is below weight. The next updateFlight zeroes drag, contact
     * and side forces and then clears it.
     */
    float resetFlag = 0.0f;
    float elapsedTime = 0.0f;
    private float savedAngVelX = 0.0f;
    private float savedAngVelY = 0.0f;
    private float savedAngVelZ = 0.0f;
    
	/**
	 * Formats to one decimal by truncation: 3.14159 → 3141 → 31 → "3.1". The fraction digit is
	 * taken through abs.
	 */
	String formatTenths (float x) {   // truncates to 1 decimal place
		long nth =(long)(x * 1000);
		nth =(long)(nth/100);	           // truncate to 1 dec place
		long nth1 = nth%10;
		long nth2 = (long)(nth/10);
		return "" + nth2 + "." + Math.abs(nth1);
	}
		
	/**
	 * Pads formatTenths output with spaces to len characters, at most 50; longer strings are left
	 * as they are. For example, "3.1" with len 6 gives "3.1   ".
	 */
	String formatPadded (float x, int len) { // F format with length
	  String s = formatTenths (x);
	  if (len > 50) len =50;
	  if (s.length() < len) s = (s + "                                                         ").substring(0, len);
	  return s;
	}
		
	@Override
	public void updateScene (Task task) { }

	/**
	 * Main force step: special modes, rotation rates, rpm, thrust, drag, side force, ground effect
	 * and contact force, summed into an acceleration and integrated into the anchor velocity and
	 * position.
	 */
	private void updateFlight() {
        
        elapsedTime += flight.bias;

        // elapsedTime advances before this return, so it keeps counting after a crash.
        if (crashReport.state == crashReport.stateRecover)  return;    // If crashed, don't do any more flight dynamics
        // Special modes and scenery collisions are handled before any forces, so a bounce set
        // there is integrated this frame.
        checkCollisions();

        // Special modes skip the flight model. Rotor rpm is 0 on the ground and topRpm otherwise,
        // and flight.smoothing follows the idle-up switch.
        if (specialMode !=0) { 
            // Are we on the ground ?  If so turn off rotor rpm
            if (body.dragCoefficientValue == 1) rotorRpm = 0;
            else rotorRpm = topRpm;
            if (bodyGeometry.idleUp == 1) {
                flight.smoothing = 1;
            } else flight.smoothing = 0;
            
            flight.mainMenu.refresh();

            return;
        } else {       // update tail rotor flag
            if (flight.smoothing == 1) {
                flight.smoothing = 0;
                flight.mainMenu.refresh();
            }
        }

        // Rates are recomputed only while no crash runs; the saved copies feed advanceRotor.
        if (crashReport.state == 0f && drag == 0) {
            stepPhysics();             // set angular velocity 
            savedAngVelX = pitchRate;
            savedAngVelY = yawRate;
            savedAngVelZ = angVelZ;
        }
      
        if (frameTime == 0) {
            System.out.println("calc(): Frame time=0");
           return;
        }

        // Velocity in world coordinates = (NEW position - OLD position) / frame time
        localVelocity.x =  position.x - prevForward.x;
        localVelocity.y =  position.y - prevForward.y;
        localVelocity.z =  position.z - prevForward.z;
        localVelocity.scale (1 / frameTime);
        
        getEventBuffer().update(flight);
       localVelocity.x  += getEventBuffer().forceVector.x ;
       localVelocity.y  += getEventBuffer().forceVector.y ;
       localVelocity.z  += getEventBuffer().forceVector.z ;

        // Calculate the aero drag:
        airVelocity.set(localVelocity);
        clampFinite(airVelocity);
        dragVector.x = -localVelocity.x;
        dragVector.y = -localVelocity.y;
        dragVector.z = -localVelocity.z;
        // A zero velocity gives a NaN unit vector; clampFinite zeroes the drag before the forces
        // are summed.
        normalize(dragVector);          // Return unit length
        dampingForce.set(dragVector);
        airSpeed = localVelocity.length();
        dragMagnitude = dragCoef * airSpeed * airSpeed * dragArea;
       
        dragVector.scale (dragMagnitude);  // unit vector along drag scaled to the drag strength
        
        DebugLog.log("mtrPS,km/hr,drag,timeframe,y",airSpeed, airSpeed*3.6f, dragMagnitude, frameTime, position.y);
        // The velocity is now taken into body axes using last frame's inverse rotation; its y is
        // the speed along the mast.
        inverseRotation.transform (localVelocity);
        mastVelocity = new Vector4f(0, localVelocity.y, 0, 0);
        DebugLog.log("mastSpeedVect", mastVelocity);
        lateralInput = localVelocity.y;               // component along the mast
        rotPlaneVelocity = new Vector4f(localVelocity.x, 0, localVelocity.z, 0);   // speed in the rotor plane
        DebugLog.log("rotPlaneSpeedVect", rotPlaneVelocity);
        float speedFactor = 1.0f;
        float rpsKnots = rotPlaneVelocity.length();
        
        // More thrust when moving through the air in the rotor plane (translational lift)
        if (rpsKnots > maxPlaneSpeed) rpsKnots = maxPlaneSpeed;
        // For example, 5 m/s in the rotor plane with translationalThrustCoef 0.2 gives 1 + 0.5 ×
        // 0.2 = 1.1.
        float horizSpeedFactor = 1.0f + (rpsKnots / maxPlaneSpeed) * translationalThrustCoef;

        trimAngle = tanOffset(collective, gainScale);
        
        // Governor mode holds governorRpm unless hold is on. With the first curve set (gainScale
        // 0), a collective below -0.04 falls back to the throttle curve.
        if (governorOn == 1 && debugEnabled == 0) {
            if (gainScale == 0 && collective < -0.04f) {
                rotorRpm = computeLift(gainScale, debugEnabled, collective);
            } else {
                rotorRpm = computeHoverThrust();
            }
        } else {
            rotorRpm = computeLift(gainScale, debugEnabled, collective);
        }

        if (rotorRpm > 100) {   // Don't bother calculating for (nearly) stationary rotors
            // For example, sinking at 3 m/s along the mast at 1500 rpm gives -3 / 25 = -0.12.
            inflowRatio = (lateralInput / (rotorRpm / 60f));
        } else  {
            inflowRatio = 0;
        }

        // asinDegrees turns this into an inflow angle. With a diameter of 1.2, -0.12 / 3.77 gives
        // about -1.8 degrees, so descending raises the effective blade angle by 1.8 degrees.
        inflowFactor = asinDegrees(inflowRatio);

        collectiveOut = interpolatePitch(collective, gainScale);
        // bladeRatio is the effective blade angle in degrees: the pitch-curve angle minus the
        // inflow angle.
        bladeRatio = collectiveOut - inflowFactor;

        Vector4f normSpeed1 = new Vector4f(localVelocity);
        normalize(normSpeed1);
        int coll = (int) bladeRatio;
        sign2(coll);
        if (Math.abs(coll) >= liftTable.length) {
            coll = liftTable.length-1;
        }

        // Tip speed is rpm / 60 × 3 × diameter; 1500 rpm on 1.2 m blades gives 90 m/s.
        tipSpeed = rotorAngle = rotorRpm / 60.0F * (mainBladesDiam * 3.0F);
        // Down thrust:
        forwardSpeed = (sign2(bladeRatio) * mainBladesCoef * rotorAngle * rotorAngle * interpolateTorque(Math.abs(bladeRatio))) * horizSpeedFactor;

        // Worked example of the thrust just computed: tip speed 90, mainBladesCoef 0.002 and
        // bladeRatio 6.11 give a lookup of 1.222 and 0.002 × 8100 × 1.222 ≈ 19.8 N. sign2 makes a
        // blade angle of exactly 0 count as negative.
        DebugLog.log("bldSpdPS,wAdjP,blCoef " + rotorAngle + "," + bladeRatio + "," + interpolateTorque(Math.abs(bladeRatio)));

        if (autorotating == 1) {
            forwardSpeed=0;
        }

        // A limit reported by the config also cuts the thrust.
        if (flight.config.checkLimit(0) > 0){
            forwardSpeed = 0.0f;
        }

        bladeAngleOffset = bladeRatio / 130 * rotorFlexCoef;
        advanceRotor();

        if (forwardSpeed != forwardSpeed) forwardSpeed = 0.0f;         // Avoid possible NaN
        // Very small thrust is replaced by 0.001 × |bladeRatio|, so the later ratios and signs
        // stay defined.
        if (Math.abs(forwardSpeed) < modelWeight * 0.001f) forwardSpeed = 0.001f * Math.abs(bladeRatio);
            // normSpeed1 is the body-frame velocity direction, so tilt is the angle of the airflow
            // above the rotor plane, in degrees.
            float tilt = (float)(Math.asin(normSpeed1.y) / Math.PI) * 180;            // Nose-up lean angle (deg)

            if (tilt != tilt) tilt = 0.0f;                                      // Avoid possible NaN
            float rotorLift = mainBladesDiam * mainBladesDiam * 3.14f;
            float pitchMoment = forwardSpeed / modelWeight;
            if (pitchMoment > 1) pitchMoment = 1;
            if (pitchMoment < -1) pitchMoment = -1;
            // Cone angle is the airflow angle plus thrust-to-weight (clamped to ±1) times
            // deltaAngle. For example, tilt -5 with half-weight thrust and deltaAngle 15 gives 5 +
            // 7.5 = 12.5 degrees.
            float coneAngle = -tilt + (pitchMoment * deltaAngle);
            float atanValue = rotorLift * (rotorRpm / topRpm);

            float thetaCnt = sign2(coneAngle) * sine(Math.abs(coneAngle) * degToRad);

            // The side force grows with disc size, rpm share, rotorLiftCoef, airspeed squared and
            // the sine of the cone angle.
            atanValue = rotorLiftCoef * atanValue * (airSpeed) * airSpeed * thetaCnt;

            lateralSpeed = atanValue * 2;
            if (lateralSpeed != lateralSpeed) {         // for possible NaNs
                lateralSpeed = 0.0f;
            }
            float maxSideForce = modelWeight * 30;          // 30 gees
            if (lateralSpeed > maxSideForce) lateralSpeed = maxSideForce;
            if (lateralSpeed < -maxSideForce) lateralSpeed = -maxSideForce;
            float tremainder = sine (Math.abs(coneAngle));

            float gforce = (rotorLift * (rotorRpm / topRpm));     // Blade drag calc.
            float bladeDrag = (bladeDragCoef * gforce * (airSpeed) * (airSpeed) * tremainder);
            if (bladeDrag != bladeDrag) {                         // Prevent possible NaNs
               bladeDrag = 0.0f;
            }
            float extraDrag = 0.0f;
            // The blade-drag share adds |lateralSpeed| / 18 newtons along the drag direction.
            float dragScale = Math.abs(lateralSpeed) / 18;  // Blade drags factor
            dampingForce.scale (dragScale);
            dragVector.x += dampingForce.x;
            dragVector.y += dampingForce.y;
            dragVector.z += dampingForce.z;
        // The side force acts along the body's up axis.
        tailRotorForce.x = 0;
        tailRotorForce.y = 1;
        tailRotorForce.z = 0;
        tailRotorForce.scale (lateralSpeed);                   // side force vector
        bodyRotation.transform (tailRotorForce);
        
        if (lateralSpeed != lateralSpeed) lateralSpeed = 0.0f;        // Avoid possible NaNs.
        // groundProximity is 0 at groundEffectLevel and above and rises as heightAt falls; for
        // example, level 1 and heightAt 0.25 give 0.75.
        float groundProximity = (groundEffectLevel - flight.mainMenu.terrain.heightAt(position)) / groundEffectLevel;
        if (groundProximity < 0) groundProximity = 0;                 // Not if too high
        if (groundEffectLevel == 0) groundProximity = 0f;

        // Random turbulence near the ground
       	float posOffset = ((float) Math.random() - 0.5f) * 0.04f * groundProximity * turbulenceScale;
		float negOffset = ((float) Math.random() - 0.5f) * 0.02f * groundProximity * turbulenceScale;

        // With turbulenceScale 2 and full proximity, the offsets stay within ±0.04 and ±0.02; the
        // ±0.5 clamps matter only for large scales.
        if (posOffset > 0.5f) posOffset = 0.5f;
        if (posOffset < -0.5f) posOffset = -0.5f;
        if (negOffset > 0.5f) negOffset = 0.5f;
        if (negOffset < -0.5f) negOffset = -0.5f;
        // Turbulence tilts the thrust direction, which is then normalized so the size of the
        // thrust is unchanged.
        thrustVector.set (thrustVector2.x + posOffset,thrustVector2.y,thrustVector2.z + negOffset, 0);
        thrustVector.normalize();
        float pBodyTorque = 0.0f;
        float tBodyTorque = 0.0f;
        float rBodyTorque = 0.0f;
    
        // Per-frame rotation over frameTime gives rad/s; dividing by 2π gives rev/s, which is
        // multiplied by 4. For example, 0.0157 rad in 0.01 s is 1.57 rad/s or 0.25 rev/s, so pd =
        // 1 and dFactor is 0. Only the upper bound is clamped; negative values count through abs.
        float pd = pitchRate / frameTime / 6.2831855f * 4f;    // pitching derivative
      float rd = angVelZ / frameTime / 6.2831855f * 4f;    // rolling derivative
        if (pd > 1) pd = 1;
        if (rd > 1) rd = 1;
        float dFactor = (1 - Math.abs(pd) - Math.abs(rd));
         if (dFactor < 0) dFactor = 0;
        if (cyclicPowerReduceCoef < 0.0f) cyclicPowerReduceCoef = 0.0f;
        if (cyclicPowerReduceCoef > 1.0f) cyclicPowerReduceCoef = 1.0f;
        // cyclicPowerReduceCoef blends unreduced and rate-reduced thrust. A bias of 0.3 with dFactor 0.5
        // leaves 0.7 + 0.15 = 0.85 of the thrust.
        forwardSpeed = forwardSpeed * (1-cyclicPowerReduceCoef) + cyclicPowerReduceCoef *  forwardSpeed * dFactor;

        // Thrust is applied along the turbulent direction and rotated into world axes.
        thrustVector.scale (forwardSpeed);
        bodyRotation.transform (thrustVector);
        
        DebugLog.log("thrustVect", thrustVector);
        DebugLog.log("dragVect", dragVector);
        clampFinite(thrustVector);      // clamping any possible NaNs
        clampFinite(tailRotorForce);
        clampFinite(dragVector);

        stepTime =frameTime;
        // With massFlag below 0, the contact force comes from the last three positions every
        // frame. Otherwise it comes from history samples 0, 3 and 6 once the history is full, and
        // is dropped when terrain.heightAt of the predicted position is below 0.5.
        if (massFlag < 0) {
            history.addPoint(position);
            contactForce = boundsHelper.computeForce (position,
            prevForward, prevUp, modelWeight * 0.4f, stepTime * 2, 10);
            if (contactForce == null) contactForce = new Vector3f(0,0,0);
        } else {
            history.addPoint(position);
            if(history.isFull()){
                contactForce = boundsHelper.computeForce (history.getPoint(0),
                history.getPoint(3),history.getPoint(6),  modelWeight * massFlag, stepTime*6.0F, 100);
                
                // null if no collision
                if (contactForce == null) contactForce = new Vector3f(0,0,0);
            }
            if (flight.mainMenu.terrain.heightAt(body.predictedPosition) < 0.5f) {
                contactForce = new Vector3f(0, 0, 0); }
        }

        if (crashReport.state != 0f) {
            contactForce = new Vector3f(0, 0, 0);
            tailRotorForce = new Vector4f(0, 0, 0, 0); 
            dragVector = new Vector4f(0, 0, 0, 0); 
            thrustVector.scale(0f);
        }
        
        if (resetFlag == 1) {
            dragVector.scale(0f);
            contactForce.scale(0f);
            tailRotorForce.scale(0f);
        }

        resetFlag = 0;                              // clear special flag
        // Until the history fills, no contact force is used in either branch.
        if(!history.isFull()) contactForce = new Vector3f(0,0,0);
        // Forces are summed in newtons and divided by modelWeight below to give acceleration. Weight
        // (modelWeight * gravity2) acts on Y only, so it still applies when the crash or reset branches
        // have zeroed the other forces.
        accelX = thrustVector.x + tailRotorForce.x + dragVector.x + contactForce.x + accumulator.x + 0f;
        accelY = thrustVector.y + tailRotorForce.y + dragVector.y + contactForce.y + accumulator.y - (modelWeight * gravity2) + rotPlaneOffset.y;
        accelZ = thrustVector.z + tailRotorForce.z + dragVector.z + contactForce.z + accumulator.z + 0f;
        DebugLog.log("accX,Y,Z", accelX, accelY, accelZ);
        accelX /= modelWeight;
        accelY /= modelWeight;
        accelZ /= modelWeight;
        // Semi-implicit Euler: velocity is updated first and position follows from the new
        // velocity. For example, accelY 2 m/s² over 0.01 s adds 0.02 m/s.
        anchorX += accelX * stepTime;
        anchorY += accelY * stepTime;
        anchorZ += accelZ * stepTime; 
        // prevForward now holds this frame's starting position, for next frame's velocity.
        prevUp.set(prevForward);
        prevForward.set(position);
        
        float hx = anchorX*stepTime;
        float hy = anchorY*stepTime;
        float hz = anchorZ*stepTime;

        if (hx != hx) hx = 0.0f;
        if (hy != hy) hy = 0.0f;
        if (hz != hz) hz = 0.0f;
        // When simulateStep has set the ground flag, velocity stops and horizontal motion is
        // cancelled. hy was taken before the reset, so this frame's vertical step still applies,
        // and the rates shrink to a tenth.
        if (body.dragCoefficientValue >= 1.0f) {
            anchorX = 0.0f;         // Stop at ground level
            anchorY = 0.0f;
            anchorZ = 0.0f;
            hx = 0.0f;
            hz = 0.0f;
            pitchRate *= 0.1f;
            angVelZ *= 0.1f;
        }
        position.x += hx;
        position.y += hy;       // final calc of new physics position
        position.z += hz;
}
    
    /**
     * Re-load servo settings and parameters.
     */
    private void loadCoefficients() {
        // Reads the five servos back into the servo fields, the reverse of setServoSettings, then
        // saves the whole parameter set.
        servoAelType =  flight.dataTask.aileronServo.getMode();
        servoAelSpec = flight.dataTask.aileronServo.getTimeConstant();
        servoAelStopDist = flight.dataTask.aileronServo.getThreshold();
        servoAelBandWidth =  flight.dataTask.aileronServo.getDeadband();

        servoEleType = flight.dataTask.elevatorServo.getMode();
        servoEleSpec = flight.dataTask.elevatorServo.getTimeConstant();
        servoEleStopDist = flight.dataTask.elevatorServo.getThreshold();
        servoEleBandWidth = flight.dataTask.elevatorServo.getDeadband();

        servoTroType = flight.dataTask.auxServo.getMode();
        servoTroSpec = flight.dataTask.auxServo.getTimeConstant();
        servoTroStopDist = flight.dataTask.auxServo.getThreshold();
        servoTroBandWidth = flight.dataTask.auxServo.getDeadband();

        servoRudType = flight.dataTask.rudderServo.getMode();
        servoRudSpec = flight.dataTask.rudderServo.getTimeConstant();
        servoRudStopDist  = flight.dataTask.rudderServo.getThreshold();
        servoRudBandWidth = flight.dataTask.rudderServo.getDeadband();

        servoPitType  = flight.dataTask.throttleServo.getMode();
        servoPitSpec = flight.dataTask.throttleServo.getTimeConstant();
        servoPitStopDist = flight.dataTask.throttleServo.getThreshold();
        servoPitBandWidth =flight.dataTask.throttleServo.getDeadband();

        writeParams(flight.customPath+flight.paramsFile);
    }

/**
 * Copies flight state to the sound listener each frame. listener.position receives body.heading,
 * the velocity copy taken before contact, and listener.velocity the predicted position; the
 * controls, rates, rotor animation values from advanceRotor and a threshold from the active pitch
 * curve follow.
 */
private void exportState(){

       listener.position.set(body.heading);
       listener.velocity.set(body.predictedPosition);
       listener.gain = flight.bias;
       listener.throttle = modelIsElectric;
       listener.pitch = groundEffectCoef;
       listener.forwardSpeed = bladeRatio;
       listener.engineOn =debugEnabled;
       listener.volume = gainScale;
       listener.blendPhase = collective2;
       listener.climbRate = cyclicRoll;
       listener.yawRate = yawInput;
       listener.rollRate = collectiveInput;
       listener.angularVelocity.x = pitchRate;
       listener.angularVelocity.y = yawRate;
       listener.angularVelocity.z = angVelZ;
       listener.spinRate = cameraX;
       listener.tiltAngle = cameraY;
       listener.pitchOffset = cameraZ;
       listener.brake = bladeAngleOffset;
       listener.scale = bladeFlexCoef;
           
       // The threshold is bladeRelStallDeg plus point 3 (stick 0.5) of the active pitch curve;
       // with the defaults, 0.1 + 8 = 8.1.
       if (gainScale == 0) {
            listener.threshold = bladeRelStallDeg+pitchCurve1[3];
       } else {
	    listener.threshold = bladeRelStallDeg+pitchCurve2[3];
       }
}

private float scratch = 0f, rateCorrection = 0f;

/**
 * Autopilot. When originX is 1 it takes over through the fallback controls, blending the pilot's
 * raw stick with attitude and drift corrections; otherwise it releases targetRoll.
 */
private void applyControls() {  // auto

        if (autoPilot.originX == 1) {
             flight.targetRoll = 1;            

        float rateMult = 1;
        // Any non-zero cyclicPowerReduceCoef cuts the attitude gains to a fifth.
        if (cyclicPowerReduceCoef != 0) rateMult = 0.2f;
        
         // The fallbacks start from the current raw values, so channels the autopilot leaves alone
         // pass straight through.
         flight.dataTask.rudderFallback =  flight.dataTask.rudderRaw;
         flight.dataTask.aileronSwitchFallback =  flight.dataTask.aileronSwitch;
         flight.dataTask.throttleHoldFallback = flight.dataTask.throttleHoldSwitch;

        upVector.set(thrustVector2.x,thrustVector2.y,thrustVector2.z);
        body.getInverseRotation().transform (upVector);
        
        // Control auto-pilot using attitude vectors.
        
          scratch = sign2(autoPilot.originY) * autoPilot.originY * autoPilot.originY * rateMult;

        // Gains are signed squares. For example, originY 0.5 gives scratch 0.25, keeps 1 - 0.125 =
        // 0.875 of the raw elevator and adds the attitude term upVector.z × maxX × 0.25.
        flight.dataTask.elevatorFallback = upVector.z * autoPilot.maxX * scratch + flight.dataTask.elevatorRaw * (1 - scratch * autoPilot.originY);
        
        scratch = sign2(autoPilot.originZ) * autoPilot.originZ * autoPilot.originZ * rateMult;

          flight.dataTask.aileronFallback = -upVector.x * autoPilot.maxY * scratch + flight.dataTask.aileronRaw * (1 - scratch * autoPilot.originZ);
       
        // The rudder correction uses the predicted position in body axes, weighted by
        // autoPilot.gain.
        sideVector.set(body.predictedPosition.x,body.predictedPosition.y,body.predictedPosition.z);
        body.getInverseRotation().transform (sideVector);                    
        
        scratch = sign2(autoPilot.pitch) * autoPilot.pitch * autoPilot.pitch;
         flight.dataTask.rudderFallback = sideVector.z * autoPilot.gain * scratch + flight.dataTask.rudderRaw * (1 - scratch * autoPilot.pitch);
        
        // COLLECTIVE:
        float factorA = -0.2f;
        // A positive autoPilot.yaw is an altitude target and is copied into groundLevel. The
        // throttle fallback moves by 0.5 per second of bias, 0.005 per 0.01 s frame. Above the
        // target it lowers unless already sinking faster than 0.1 m/s, in which case it rises;
        // below the target it rises unless climbing faster than 0.5 m/s.
        if (autoPilot.yaw > 0) {
            groundLevel = autoPilot.yaw; // altitude setting (mtrs)
            float delta3 = Math.abs(position.y - groundLevel); 	// vertical distance to target (metres)
            if (delta3 > 2) delta3=2;
            float factor3 = delta3/2f;

            float vAccel = Math.abs(body.heading.y) * 5;
            if (vAccel < 0.1f) vAccel = 0.1f;
            if (vAccel > 30) vAccel = 30;
            float triAngle =1;
            if (position.y < 0.5f) {
                factor3 = 1;
            } else  factor3 = 1;

            if (position.y > groundLevel) {
                if (body.verticalVelocity.y > -0.1f) {
                    flight.dataTask.throttleFallback -= (0.5f * flight.bias);
                } else {
                    flight.dataTask.throttleFallback += (0.5f * flight.bias);
                }
            } else {
                if (body.verticalVelocity.y > 0.5f) {
                    flight.dataTask.throttleFallback -= (0.5f * flight.bias);
                } else {
                    flight.dataTask.throttleFallback += (0.5f * flight.bias);
                }
            }
            if (flight.dataTask.throttleFallback > 1) flight.dataTask.throttleFallback = 1;
            if (flight.dataTask.throttleFallback < -1) flight.dataTask.throttleFallback = -1;
        } else{
            // Without an altitude target the raw throttle passes through.
            flight.dataTask.throttleFallback =  flight.dataTask.throttleRaw;   
        }

        // Drift correction opposes body-frame speed. rateCorrection is -z of the velocity for the
        // elevator and +x for the aileron, scaled by 0.09 and the signed-square gain.
        forwardVector.set(body.heading);
        body.getInverseRotation().transform (forwardVector);
        rateCorrection = -forwardVector.z;
        
        scratch = sign2(autoPilot.minX) * autoPilot.minX * autoPilot.minX;
        
        // No correction while already pushing further in the same direction
        if (upVector.z > .5F && flight.dataTask.elevatorFallback > 0) rateCorrection = 0;
        if (upVector.z < -.5F && flight.dataTask.elevatorFallback < 0) rateCorrection = 0;
        
         flight.dataTask.elevatorFallback = upVector.z * autoPilot.minX + flight.dataTask.elevatorFallback + rateCorrection * 0.09f * scratch * autoPilot.sizeX;
        
        rateCorrection = forwardVector.x;  //aileron
        if (upVector.x > .5F &&  flight.dataTask.aileronFallback < 0) rateCorrection = 0;
        if (upVector.x < -.5F &&  flight.dataTask.aileronFallback > 0) rateCorrection = 0;
        
        scratch = sign2(autoPilot.roll) * autoPilot.roll * autoPilot.roll * autoPilot.sizeY;
        
         flight.dataTask.aileronFallback = -upVector.x * autoPilot.roll + flight.dataTask.aileronFallback + rateCorrection * 0.09f * scratch;
         return;
       }
             flight.targetRoll = 0;
     }

/**
 * Sign with 0 counted as positive; sign2 counts 0 as negative.
 */
private float sign (float v) { // 0 returns plus
      if (v >= 0) return 1;
      else return -1;
    }
    
/**
 * Prints each component converted from radians to degrees by dividing by degToRad.
 */
private void printAnglesDeg(String title, Tuple3f v) {
	float degToRad = 0.017453292f;
	System.out.println(title + " x=" + (v.x / degToRad) + " y=" + (v.y / degToRad) + " z=" + (v.z / degToRad));
    }
    /** Helicopter physics: ground and water contact, crash detection and the coordinate debug display. */

private Vector4f rotorForce = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);

private volatile float tailSpin = 0.0f;
private volatile float rotorSpeed = 0.0f;


/**
 * Set to 1 when the special-mode display should report a collision; updateDynamics prints it and
 * then clears it.
 */
private float collided = 0.0f;
/**
 * (thrust y - weight) / weight from simulateStep: 0 at hover and -1 with no thrust; for example,
 * 30 N of thrust on 40 N of weight gives -0.25.
 */
float loadFactor = 0.0f;
float debugTimer = 0.0f;
/**
 * Accumulated yaw angle for the special modes.
 */
float heading = 0.0f;


/**
 * Copies the rotation, its inverse and the position translations from the body into the cached
 * matrices that updateFlight and computeRotorSpeed use.
 */
private void updateMatrices(RigidBody body)
{
    bodyRotation.setIdentity();
    inverseRotation.setIdentity();
    matrixB.setIdentity();
    originMatrix.setIdentity();

    bodyRotation.set(body.getRotation());
    inverseRotation.set(body.getInverseRotation());
    matrixB.setTranslation(body.getPosition());
    originMatrix.setTranslation(body.getNegatedPosition());
}

/**
 * Writes the position into both predictedPosition and the body position, then turns the body by
 * the given per-frame angles.
 */
private void setPlacement(RigidBody body, float x, float y, float z,
               float rotX, float rotY, float rotZ)
{
    body.predictedPosition.x = x;
    body.predictedPosition.y = y;
    body.predictedPosition.z = z;
    
    body.setPosition(x, y, z);
    body.rotate(new Vector3f(rotX, rotY, rotZ));
}

private void setPlacementWithRotation(RigidBody body, float x, float y, float z,
                        Matrix3f rotation)
{
    body.setPosition(x, y, z);
    body.setRotation(rotation);
}

// Water contact: buoyancy, righting torque and drag; ends the run when sunk or capsized.
private void applyRotorForces()
{
    float penetration = -physics.contactDepths[physics.centerIdx]; // depth of model below water

    // Nothing is applied while the model is above the water.
    if(penetration < 0.0f)
        return;
    float depthFactor;
    // More than 2 m under water arms a sinking crash and stops vertical motion.
    if(penetration > 2.0f && crashReport.state == 0.0f)
    {
        crashReport.resetPhase();
        crashReport.phaseTime = 1.5f;
        crashReport.phaseLength = 2.0f;
        crashReport.impactTime = body.verticalVelocity.y;
        crashReport.lastDelta = body.speed;
        crashReport.label = "Your heli sunk deep under the water...";
        crashReport.arm();
        body.verticalVelocity.y = 0.0f;
        return;
    }
    // Lift factor. Below the waterline it rises linearly to 1; above it, each extra depth adds
    // floatsVolumeUnits per remaining float height. For example, waterline 0.1, height 0.3, volume
    // 4 and depth 0.2 give 1 + 0.1 × 4 / 0.2 = 3.
    if(physics.floatsWaterLineHeight < physics.floatsHeight)
    {
        if(penetration > physics.floatsHeight)
            penetration = physics.floatsHeight;
        if(penetration < physics.floatsWaterLineHeight)
            depthFactor = penetration / physics.floatsWaterLineHeight;
        else
            depthFactor = 1.0f + (penetration - physics.floatsWaterLineHeight) * physics.floatsVolumeUnits / (physics.floatsHeight - physics.floatsWaterLineHeight);
    } else
    {
        // Otherwise the factor is depth / waterline, since the height terms cancel.
        if(penetration > physics.floatsHeight)
            penetration = physics.floatsHeight;
        depthFactor = penetration / physics.floatsHeight * (physics.floatsHeight / physics.floatsWaterLineHeight);
    }
    if(depthFactor != depthFactor)
        depthFactor = 0.0f;
    if(depthFactor < 0.0f)
        depthFactor = 0.0f;
    // Clamped to 0..20, so water lift stays at or below twenty times the weight.
    if(depthFactor > 20.0f)
        depthFactor = 20.0f;
    // A depthFactor of 1 lifts exactly modelWeight * gravity2, the same product loadFactor treats
    // as weight.
    rotorForce.y = depthFactor * modelWeight * gravity2;
    // Without floats, sinking deeper than 0.3 cuts the engine.
    if(physics.useFloats == 0.0f && depthFactor > 0.3f)
        physics.engineCut = 1.0f;
    if(rotorForce.length() > 0.0f)
    {
        // localUp is world up passed through the inverse body rotation. The rate changes use its
        // difference from the water plane's normal, with a strength clamped to 0.5..8.
        Vector3f planeNormal = new Vector3f(physics.planeNormal);
        Vector3f localUp = new Vector3f(0.0f, 1.0f, 0.0f);
        Matrix3f inverse = new Matrix3f();

        inverse.set(body.getRotation());
        inverse.invert();
        inverse.transform(localUp);

        float torqueScale = rotorForce.length();
        if(torqueScale < 0.5f)
            torqueScale = 0.5f;
        if(torqueScale > 8.0f)
            torqueScale = 8.0f;
        float z = (-localUp.z + planeNormal.z) * 2.8f;
        float x = (-localUp.x + planeNormal.x - 0.0f) * 2.8f;


        // Within 30 degrees of the normal the rates and dragForce take one sign. Beyond that, past
        // 170 degrees the model is declared capsized; otherwise the signs flip and the lift drops
        // to a fifth.
        if(planeNormal.angle(localUp) < 0.5235987755982988D)
        {
            body.angularTarget.z = body.angularTarget.z * 1.0f + 0.1f * x * torqueScale;
            body.angularTarget.x = body.angularTarget.x * 1.0f - 0.1f * z * torqueScale;
            dragForce.x = -0.1f * x * torqueScale;
            dragForce.z = 0.1f * z * torqueScale;


        } else
        {
            if(planeNormal.angle(localUp) * 180f / pi > 170f && crashReport.state == 0.0f)
            {
                crashReport.resetPhase();
                crashReport.phaseTime = 1.5f;
                crashReport.phaseLength = 2.0f;
                crashReport.impactTime = body.verticalVelocity.y;
                crashReport.lastDelta = body.speed;
                crashReport.label = "Your heli is quite wet now ...Restarting the simulation.";
                crashReport.arm();
                body.verticalVelocity.y = 0.0f;
                return;
            }
            body.angularTarget.z = body.angularTarget.z * 1.0f - 0.1f * x * torqueScale;
            body.angularTarget.x = body.angularTarget.x * 1.0f + 0.1f * z * torqueScale;
            rotorForce.y = 0.2f * rotorForce.y;
            dragForce.x = 0.1f * x * torqueScale;
            dragForce.z = -0.1f * z * torqueScale;
        }
        if(planeNormal.angle(localUp) < 0.39269908169872414D)
        {
        }
    }
    // Water drag uses at most full depth. It is five times stronger along body z than along x, and
    // is turned back through the world matrix into accumulator, which updateFlight adds to the
    // acceleration.
    if(depthFactor > 1.0f)
        depthFactor = 1.0f;
    Vector3f bodyVelocity = new Vector3f(body.verticalVelocity);
    body.getInverseWorldMatrix().transform(bodyVelocity);
    // Water drag against horizontal motion
    float buoyancyCoef = 1.2f; // helicopter water resistance coefficient
    accumulator.z = -bodyVelocity.z * buoyancyCoef * 5.0f * depthFactor;
    accumulator.x = -bodyVelocity.x * buoyancyCoef * 1.0f * depthFactor;
    body.getWorldMatrix().transform(accumulator);
    rotorForce.x += accumulator.x;
    rotorForce.z += accumulator.z;
}

// Ground contact, crash detection and skid friction for one step.
private void simulateStep(RigidBody body)
{
    // The ground flag is cleared each step and set again below when thrust is almost gone during
    // contact.
    body.dragCoefficientValue = 0.0f;
    float groundDamping = 0.56f;
    if(crashReport.state == crashReport.stateRecover)
        return;
    // Contact velocities and depths are refreshed before loadFactor and the contact count are
    // read.
    flight.groundHeight = flight.mainMenu.groundAt(position);
    partSolver.computeContactVelocities(body, physics);
    loadFactor = (thrustVector.y - modelWeight * gravity2) / (modelWeight * gravity2);
    int contactCount = partSolver.findGroundContacts(body, physics);
    rotorForce.scale(0.0f);
    // In water only the water forces run; ground handling and the wall check are skipped.
    if(physics.spareScale == 1.0f)
    {
        applyRotorForces();
        return;
    }
    if(contactCount > 0)
    {
        // Contact snaps the body to the ground; during a crash the body only bounces at 60%.
        partSolver.snapToGround(body, physics, 0.0f);
        if(crashReport.state != 0.0f)
        {
            body.verticalVelocity.y = -body.verticalVelocity.y * 0.6f;
            return;
        }
        // tilt is the body's angle from vertical, in radians.
        Vector3f bodyUp = new Vector3f(0.0f, 1.0f, 0.0f);
        Vector3f worldUp = new Vector3f(0.0f, 1.0f, 0.0f);
        body.getWorldMatrix().transform(bodyUp);
        float tilt = worldUp.angle(bodyUp);
        float skidFriction = 0.0f;
        Vector3f bodyVelocity = new Vector3f(body.verticalVelocity);
        body.getInverseWorldMatrix().transform(bodyVelocity);
        float upSign = 1.0f;
        if(bodyUp.y < 0.0f)
            upSign = -1f;
        // Too much tilt on contact is a rotor strike: a crash is armed and the body is thrown with
        // random spin.
        if(tilt > vertAngle && crashReport.state == 0.0f)
        {
            crashReport.resetPhase();
            crashReport.phaseTime = 1.5f;
            crashReport.phaseLength = 2.0f;
            crashReport.impactTime = body.verticalVelocity.y;
            crashReport.lastDelta = body.speed;
            crashReport.label = "Crash - Main rotor hit the ground";
            crashReport.arm();
            body.verticalVelocity.y = -4f - Math.abs(body.verticalVelocity.y) * 0.5f - (float)Math.random() - 1.0f;
            body.angularTarget.x = 1.0f + (float)Math.random() * 4f;
            body.angularTarget.y = 8f + (float)Math.random() * 8f;
            body.angularTarget.z = 1.0f + (float)Math.random() * 2.0f;
            return;
        }
        // When the contact point is the tail and it drops faster than tailCrashSpeed, the tail
        // fails. The second assignment builds on the first one's magnitude, so the body bounces
        // upward at 3 + 2.5 × that speed.
        if(physics.slot0Idx == physics.heliIndex && physics.pointVectors[physics.heliIndex].y < -tailCrashSpeed && crashReport.state == 0.0f)
        {
            crashReport.resetPhase();
            crashReport.phaseTime = 1.5f;
            crashReport.phaseLength = 2.0f;
            crashReport.impactTime = body.verticalVelocity.y;
            crashReport.lastDelta = body.speed;
            crashReport.label = "Crash - Tail failure";
            crashReport.arm();
            body.verticalVelocity.y = -3f - Math.abs(body.verticalVelocity.y) * 0.2f - (float)Math.random() - 1.0f;
            body.verticalVelocity.y = 3F + Math.abs(body.verticalVelocity.y) * 2.5F;
            body.angularTarget.x = 1.0f + (float)Math.random() * 1.0f;
            body.angularTarget.y = 6f + (float)Math.random() * 8f;
            body.angularTarget.z = 0.3f + (float)Math.random() * 2.0f;
            return;
        }
        // Touching down faster than vertCrashSpeed is a bad landing.
        if(body.verticalVelocity.y < -vertCrashSpeed && crashReport.state == 0.0f)
        {
            crashReport.resetPhase();
            crashReport.phaseTime = 1.5f;
            crashReport.phaseLength = 2.0f;
            crashReport.impactTime = body.verticalVelocity.y;
            crashReport.lastDelta = body.speed;
            crashReport.label = "Crash - Bad landing";
            crashReport.arm();
            body.verticalVelocity.y = -5f - Math.abs(body.verticalVelocity.y) * 0.5f - Math.abs(body.verticalVelocity.y) * 0.5F * (float)Math.random();
            body.angularTarget.x = 1.0f + (float)Math.random() * 2.0f;
            body.angularTarget.y = 2f + (float)Math.random() * 10F;
            body.angularTarget.z = 1.0f + (float)Math.random() * 5F;
            return;
        }
        // Counts the skid points whose depth value is under 0.5% of depthRange.
        int touchingPoints = 0;
        float frictionFactor = 1.0f;
        float scaledRateX = 120f;
        float scaledRateY = 120f;
        float scaledRateZ = 120f;
        // All depth thresholds below are fractions of depthRange, e.g. depthRange 100 gives 0.5
        // here, then 5, 1, 0.3 and 0.1.
        float depthRange = physics.points[physics.slot1Idx].z * 9F;
        float threshold = 0.005F * depthRange;
        if(physics.contactDepths[physics.slot2Idx] < threshold)
            touchingPoints++;
        if(physics.contactDepths[physics.slot1Idx] < threshold)
            touchingPoints++;
        if(physics.contactDepths[physics.slot4Idx] < threshold)
            touchingPoints++;
        if(physics.contactDepths[physics.slot3Idx] < threshold)
            touchingPoints++;
        if(touchingPoints > 0)
        {
            skidFriction = 0.0f;
            // Skid friction acts only when thrust is below weight and shrinks with fewer touching
            // points: one 1%, two 2%, three 6%, four full; e.g. loadFactor -0.5, depthRange 100
            // gives 25, or 0.5 on two points.
            if(loadFactor < 0.0f)
                skidFriction = -loadFactor * depthRange * 0.5f;
            if(touchingPoints == 1)
                skidFriction *= 0.01f;
            if(touchingPoints == 2)
                skidFriction *= 0.02f;
            if(touchingPoints == 3)
                skidFriction *= 0.06f;
            // Below -0.95 the thrust is almost gone, and the ground flag stops motion in
            // updateFlight.
            if(loadFactor < -0.95f)
                body.dragCoefficientValue = 1.0f;
            // With partial thrust the reset flag is set, so the next updateFlight drops drag,
            // contact and side forces.
            if(loadFactor < 0.0f && loadFactor > -1.0f)
                resetFlag = 1.0f;
            else
                resetFlag = 0.0f;
            // Friction grows with loadFactor squared times skidFriction, which is itself
            // proportional to -loadFactor, and is zero whenever thrust exceeds weight.
            frictionFactor = loadFactor * loadFactor;
            if(loadFactor > 0.0f)
                frictionFactor = 0.0f;

            // Friction opposes the horizontal world velocity and is zero whenever thrust exceeds
            // weight.
            accumulator.z = -body.verticalVelocity.z * physics.landXCoef * 1.0f * skidFriction * frictionFactor;
            accumulator.x = -body.verticalVelocity.x * physics.landXCoef * 1.0f * skidFriction * frictionFactor;
            accumulator.y = 0.0f;
        } else
        {
            accumulator.scale(0.0f);
        }
        float rightingRateX = 120f;
        float rightingRateY = 120f;
        float rightingRateZ = 120f;
        threshold = 0.05F * depthRange;
        // Unless all four points are within 5% of depthRange, the default rate 120 is scaled by
        // -loadFactor, or kept at 120 when loadFactor is not negative.
        if(!(physics.contactDepths[physics.slot2Idx] < threshold && physics.contactDepths[physics.slot1Idx] < threshold && physics.contactDepths[physics.slot4Idx] < threshold && physics.contactDepths[physics.slot3Idx] < threshold))
        {
            float rateScale = 0.0f;
            if(loadFactor < 0.0f)
                rateScale = -loadFactor;
            else
                rateScale = 1.0f;
            rightingRateX *= rateScale;
            rightingRateY *= rateScale;
            rightingRateZ *= rateScale;
        }
        // Each tighter check overrides the previous one when all four points qualify: 1% gives 12,
        // 0.3% gives 3 and 0.1% gives 1, so a settled model turns slowly.
        threshold = 0.01F * depthRange;
        if(physics.contactDepths[physics.slot2Idx] < threshold && physics.contactDepths[physics.slot1Idx] < threshold && physics.contactDepths[physics.slot4Idx] < threshold && physics.contactDepths[physics.slot3Idx] < threshold)
        {
            rightingRateX = 12F;
            rightingRateY = 12F;
            rightingRateZ = 12F;
        }
        threshold = 0.003F * depthRange;
        if(physics.contactDepths[physics.slot2Idx] < threshold && physics.contactDepths[physics.slot1Idx] < threshold && physics.contactDepths[physics.slot4Idx] < threshold && physics.contactDepths[physics.slot3Idx] < threshold)
        {
            rightingRateX = 3F;
            rightingRateY = 3F;
            rightingRateZ = 3F;
        }
        threshold = 0.001F * depthRange;
        if(physics.contactDepths[physics.slot2Idx] < threshold && physics.contactDepths[physics.slot1Idx] < threshold && physics.contactDepths[physics.slot4Idx] < threshold && physics.contactDepths[physics.slot3Idx] < threshold)
        {
            rightingRateX = 1f;
            rightingRateY = 1f;
            rightingRateZ = 1f;
        }
        // Per-point righting. The point named by heliIndex turns the body about x and z, one sign
        // of x is blocked, and z is quartered when the paired point's depth value exceeds 0.01.
        // That point's vertical value adds to the scale.
        threshold = 0.01f;
        upSign = 0.0f;
        scaledRateX = rightingRateX * skidScale;
        scaledRateY = rightingRateY * skidScale;
        scaledRateZ = rightingRateZ * skidScale;

        float depthScale = Math.abs(physics.pointVectors[physics.heliIndex].y) + 1.0F;
        if(physics.heliIndex == physics.slot2Idx)
        {
            if(body.angularTarget.x > 0.0f)
                body.angularTarget.x = 0.0f;
            if(physics.contactDepths[physics.slot4Idx] > threshold)
                scaledRateZ *= 0.25f;
            body.angularTarget.z = body.angularTarget.z - scaledRateZ * depthScale * flight.bias;
            body.angularTarget.x = body.angularTarget.x + scaledRateX * depthScale * flight.bias;
        } else
        if(physics.heliIndex == physics.slot1Idx)
        {
            if(body.angularTarget.x < 0.0f)
                body.angularTarget.x = 0.0f;
            if(physics.contactDepths[physics.slot3Idx] > threshold)
                scaledRateZ *= 0.25f;
            body.angularTarget.z = body.angularTarget.z - scaledRateZ * depthScale * flight.bias;
            body.angularTarget.x = body.angularTarget.x - scaledRateX * depthScale * flight.bias;
        } else
        if(physics.heliIndex == physics.slot4Idx)
        {
            if(body.angularTarget.x > 0.0f)
                body.angularTarget.x = 0.0f;
            if(physics.contactDepths[physics.slot2Idx] > threshold)
                scaledRateZ *= 0.25f;
            body.angularTarget.z = body.angularTarget.z + scaledRateZ * depthScale * flight.bias;
            body.angularTarget.x = body.angularTarget.x + scaledRateX * depthScale * flight.bias;
        } else
        if(physics.heliIndex == physics.slot3Idx)
        {
            if(body.angularTarget.x < 0.0f)
                body.angularTarget.x = 0.0f;
            if(physics.contactDepths[physics.slot1Idx] > threshold)
                scaledRateZ *= 0.25f;
            body.angularTarget.z = body.angularTarget.z + scaledRateZ * depthScale * flight.bias;
            body.angularTarget.x = body.angularTarget.x - scaledRateX * depthScale * flight.bias;
        } else
        if(physics.heliIndex == physics.slot0Idx)
        {
            // A tail contact only raises angularTarget.z, after flooring it at 0.
            if(body.verticalVelocity.y < -2.0f)
                skidFriction = -1.0f;
            if(body.angularTarget.z < 0.0f)
                body.angularTarget.z = 0.0f;
            body.angularTarget.z = body.angularTarget.z + scaledRateZ * depthScale * flight.bias;
            // With groundDamping at -1 the downward speed is kept on tail contact instead of
            // reflected; otherwise it bounces at 0.56, e.g. -5 becomes 2.8.
            groundDamping = -1.0f;
        }
        if(body.verticalVelocity.y < 0.0f)
            body.verticalVelocity.y = -body.verticalVelocity.y * groundDamping;
    }
    // The wall check runs for every step outside the water, even without contact.
    clampToBounds();
}

// Bounces the model off the scene walls and reports a crash on contact.
void clampToBounds()
{
    // Each face of the box moves the predicted position back inside, reflects the velocity normal
    // to that face and keeps 90% of the rest (70% on the z faces).
    float reflect = 1.0f;
    float wallHit = 0.0f;
    if(body.predictedPosition.x < flight.mainMenu.gymX1)
    {
        body.predictedPosition.x = flight.mainMenu.gymX1;
        body.verticalVelocity.x = -reflect * body.verticalVelocity.x;
        body.verticalVelocity.y = body.verticalVelocity.y * 0.9F;
        body.verticalVelocity.z = body.verticalVelocity.z * 0.9F;
        wallHit = 1.0f;
    }
    if(body.predictedPosition.x > flight.mainMenu.gymX2)
    {
        body.predictedPosition.x = flight.mainMenu.gymX2;
        body.verticalVelocity.x = -reflect * body.verticalVelocity.x;
        body.verticalVelocity.y = body.verticalVelocity.y * 0.9F;
        body.verticalVelocity.z = body.verticalVelocity.z * 0.9F;
        wallHit = 1.0f;
    }
    if(body.predictedPosition.y < flight.mainMenu.gymY1)
    {
        body.predictedPosition.y = flight.mainMenu.gymY1;
        body.verticalVelocity.y = -reflect * body.verticalVelocity.y;
        body.verticalVelocity.x = body.verticalVelocity.x * 0.9F;
        body.verticalVelocity.z = body.verticalVelocity.z * 0.9F;
        wallHit = 1.0f;
    }
    if(body.predictedPosition.y > flight.mainMenu.gymY2)
    {
        body.predictedPosition.y = flight.mainMenu.gymY2;
        body.verticalVelocity.y = -reflect * body.verticalVelocity.y;
        body.verticalVelocity.x = body.verticalVelocity.x * 0.9F;
        body.verticalVelocity.z = body.verticalVelocity.z * 0.9F;
        wallHit = 1.0f;
    }
    if(body.predictedPosition.z < flight.mainMenu.gymZ1)
    {
        body.predictedPosition.z = flight.mainMenu.gymZ1;
        body.verticalVelocity.z = -reflect * body.verticalVelocity.z;
        body.verticalVelocity.y = body.verticalVelocity.y * 0.7F;
        body.verticalVelocity.x = body.verticalVelocity.x * 0.7F;
        wallHit = 1.0f;
    }
    if(body.predictedPosition.z > flight.mainMenu.gymZ2)
    {
        body.predictedPosition.z = flight.mainMenu.gymZ2;
        body.verticalVelocity.z = -reflect * body.verticalVelocity.z;
        body.verticalVelocity.y = body.verticalVelocity.y * 0.7F;
        body.verticalVelocity.x = body.verticalVelocity.x * 0.7F;
        wallHit = 1.0f;
    }
    // Any wall hit arms a crash with random spin, but only when no crash is running.
    if(wallHit == 1.0f && crashReport.state == 0.0f)
    {
        crashReport.resetPhase();
        crashReport.phaseTime = 1.5f;
        crashReport.phaseLength = 2.0f;
        crashReport.impactTime = body.verticalVelocity.y;
        crashReport.lastDelta = body.speed;
        crashReport.label = "Model crashed -  Wall hit";
        crashReport.arm();
        body.angularTarget.x = 3.0f + (float)Math.random() * 3.0f;
        body.angularTarget.y = 6.0f + (float)Math.random() * 4.0f;
        body.angularTarget.z = 5.0f + (float)Math.random() * 2.0f;
    }
}

// Input decay, translational control and the coordinate debug display.
private void updateDynamics()
{
    heading += rotorSpeed * flight.bias * 2.0f;

// Input decay
    tailSpin = SceneUtil.sign(tailSpin) * SceneUtil.biasCurve(-0.8f, Math.abs(tailSpin));
    collective2 = SceneUtil.sign(collective2) * SceneUtil.biasCurve(-0.8f, Math.abs(collective2));
    // The throttle has a ±0.1 deadband and is pulled 0.1 toward zero each frame before the bias
    // curve; for example, 0.35 becomes 0.25.
    if(collectiveInput > 0.0f && collectiveInput < 0.1D)
        collectiveInput = 0.0f;
    if(collectiveInput < 0.0f && collectiveInput > -0.1D)
        collectiveInput = 0.0f;
    if(collectiveInput > 0.1D)
        collectiveInput -= 0.1f;
    if(collectiveInput < -0.1D)
        collectiveInput += 0.1f;
    collectiveInput = SceneUtil.sign(collectiveInput) * SceneUtil.biasCurve(-0.8f, Math.abs(collectiveInput));

// Convert the control inputs to per-step rotation amounts
    yawRate = rotorSpeed * 2.0f * flight.bias;
    pitchRate = tailSpin * 2.0f * flight.bias;
    angVelZ = collective2 * 2.0f * flight.bias;
    Vector3f translation = new Vector3f(-collectiveInput * flight.bias * 30.0f, 0.0f, 0.0f);

// Rotate translational control into world coordinates
    body.getRotation().transform(translation);

    anchorX = translation.x;
    anchorY = translation.y;
    anchorZ = translation.z;
    position.x += anchorX;
    position.y += anchorY;
    position.z += anchorZ;

    debugTimer += flight.bias;
    // Every 0.1 s, with the hold switch on, the coordinates are shown; with it off the message is
    // hidden.
    if(debugTimer > 0.1f && debugEnabled == 1.0f)
    {
        debugTimer = 0.0f;
        float distance = (float)Math.sqrt(position.x * position.x + position.y * position.y + position.z * position.z);
        String collisionText = "";
        String colidedString = "";
        if(collided == 1.0f)
            colidedString = "YES";
        else
            colidedString = "NO ";
        flight.showMessage("Colided=" + colidedString + "   XCoord=" + roundToHundredths(position.x) + "   YCoord=" + roundToHundredths(position.y) + "   ZCoord=" + roundToHundredths(position.z) + "      Distance=" + roundToHundredths(distance) + "              IdleUp hides/reloads colision objects, ThrottleHold hides this display");
    }
    if(debugEnabled == 0.0f)
        flight.hideMessage();
    collided = 0.0f;
}

   // Shares the crash report that nextFrame advances.
   private CrashTimer crashTimer = crashReport;
   /**
    * Aileron input after expo; it drives pitchRate in stepPhysics.
    */
   private volatile float cyclicRoll = 0.0F;
   private float angVelX = 0.0F;
   private float contactFlag = 0.0F;
   private float pi = 3.1415927F;
   private float windSpeed = 0.0F;
   /**
    * Created on first use by updateBody and kept from then on.
    */
   private Wing animationState = null;

   // Free-move mode: the model is translated directly from the stick inputs, facing away from the origin.
   private void updateFlightPhysics() {
      // basePitch is the bearing of the position from the origin in the horizontal plane, made
      // full-circle by adding π when z is negative and then turned by a further π.
      float horiz = (float)Math.sqrt(this.position.x * this.position.x + this.position.z * this.position.z);
      float basePitch = (float)Math.atan(this.position.x / horiz / (this.position.z / horiz));
      if (this.position.z / horiz < 0.0F) {
         basePitch += this.pi;
      }

      basePitch += this.pi;
      // The body rotation is rebuilt each frame from that bearing, minus a quarter turn, plus the
      // accumulated heading.
      Matrix3f yawRotation = new Matrix3f();
      this.heading += this.yawInput * this.aerodynamics.bias * 2.0F;
      yawRotation.rotY(basePitch + -1.5707964F + this.heading);
      this.body.setRotation(yawRotation);
      this.cyclicRoll = SceneUtil.sign(this.cyclicRoll) * SceneUtil.biasCurve(-0.8F, Math.abs(this.cyclicRoll));
      this.collective2 = SceneUtil.sign(this.collective2) * SceneUtil.biasCurve(-0.8F, Math.abs(this.collective2));
      if (this.collectiveInput > 0.0F && this.collectiveInput < 0.1D) {
         this.collectiveInput = 0.0F;
      }

      if (this.collectiveInput < 0.0F && this.collectiveInput > -0.1D) {
         this.collectiveInput = 0.0F;
      }

      if (this.collectiveInput > 0.1D) {
         this.collectiveInput -= 0.1F;
      }

      if (this.collectiveInput < -0.1D) {
         this.collectiveInput += 0.1F;
      }

      this.collectiveInput = SceneUtil.sign(this.collectiveInput) * SceneUtil.biasCurve(-0.8F, Math.abs(this.collectiveInput));
      // Stick inputs become displacements per frame. The aileron moves along the turned z axis and
      // the elevator along x, each at 20 × bias, and the throttle straight up at 10 × bias; for
      // example, full aileron at bias 0.01 moves 0.2 per frame.
      float pitchForce = this.cyclicRoll * this.aerodynamics.bias * 20.0F;
      float collForce = this.collectiveInput * this.aerodynamics.bias * 10.0F;
      float rollForce = -this.collective2 * this.aerodynamics.bias * 20.0F;
      Vector3f axisX = new Vector3f(1.0F, 0.0F, 0.0F);
      Vector3f axisZ = new Vector3f(0.0F, 0.0F, 1.0F);
      Matrix3f headingRotation = new Matrix3f();
      headingRotation.rotY(-this.heading);
      headingRotation.transform(axisX);
      headingRotation.transform(axisZ);
      this.body.getRotation().transform(axisX);
      this.body.getRotation().transform(axisZ);
      this.anchorX = axisX.x * rollForce + axisZ.x * pitchForce;
      this.anchorY = axisX.y * rollForce + axisZ.y * pitchForce + collForce;
      this.anchorZ = axisX.z * rollForce + axisZ.z * pitchForce;
      this.position.x += this.anchorX;
      this.position.y += this.anchorY;
      this.position.z += this.anchorZ;
      // This mode sets no rotation rates.
      this.pitchRate = 0.0F;
      this.yawRate = 0.0F;
      this.angVelZ = 0.0F;
      this.debugTimer += this.aerodynamics.bias;
      if (this.debugTimer > 0.1F && this.debugEnabled == 1.0D) {
         this.debugTimer = 0.0F;
         float distance = (float)Math.sqrt(this.position.x * this.position.x + this.position.y * this.position.y + this.position.z * this.position.z);
         String message = "";
         String colided;
         if (this.contactFlag == 1.0D) {
            colided = "YES";
         } else {
            colided = "NO ";
         }

         this.aerodynamics.showMessage("Colided=" + colided + "   XCoord=" + this.roundToHundredths(this.position.x) + "   YCoord=" + this.roundToHundredths(this.position.y) + "   ZCoord=" + this.roundToHundredths(this.position.z) + "      Distance=" + this.roundToHundredths(distance) + "              IdleUp hides/reloads colision objects, ThrottleHold hides this display");
      }

      if (this.debugEnabled == 0.0F) {
         this.aerodynamics.hideMessage();
      }

      this.contactFlag = 0.0F;
   }

   /**
    * Truncates toward zero to two decimals: 1.239 → 123.9 → 123 → 1.23, and -1.239 gives -1.23.
    */
   private float roundToHundredths(float num) {
      float a = num * 100.0F;
      int big = (int)a;
      a = big / 100.0F;
      return a;
   }

   /**
    * Holds the FlightModel lock for the special-mode moves and the loader-view collision query, so
    * code synchronized on that object cannot run in between.
    */
   private void checkCollisions() {
      synchronized(this.aerodynamics) {
         if (this.specialMode == 1.0F) {
            this.updateDynamics();
            this.body.rotate(this.body.scratchPoint);
            this.body.setPosition(this.body.predictedPosition);
         } else if (this.specialMode == 2.0F) {
            this.updateFlightPhysics();
            this.body.rotate(this.body.scratchPoint);
            this.body.setPosition(this.body.predictedPosition);
         }

         if (this.physicsMode != 1.0F && this.aerodynamics.loaderView.collides(this.getNode(), this.collisionNode)) {
            try {
               this.aerodynamics.loaderView.setPosition(this.getNode(), this.body.predictedPosition.x, this.body.predictedPosition.y, this.body.predictedPosition.z);
               this.aerodynamics.loaderView.setRotation(this.getNode(), CameraController.fromJmeMatrix3(this.body.getRotation()));
               this.aerodynamics.loaderView.update(this.getNode());
               this.contactFlag = 0.0F;
               if (this.aerodynamics.loaderView.contactHit != 1.0F) {
                  return;
               }

               this.contactFlag = 1.0F;
               if (this.crashTimer.state != 0.0F) {
                  return;
               }

               if (this.specialMode == 1.0F) {
                  return;
               }

               if (this.specialMode == 2.0F) {
                  return;
               }

               this.crashTimer.resetPhase();
               this.crashTimer.phaseTime = 1.5F;
               this.crashTimer.phaseLength = 2.0F;
               this.crashTimer.impactTime = this.body.verticalVelocity.y;
               this.crashTimer.lastDelta = this.body.speed;
               this.crashTimer.label = "You just hit an object !";
               this.crashTimer.arm();
               com.jme.math.Vector3f fn = new com.jme.math.Vector3f();
               com.jme.math.Vector3f pos = new com.jme.math.Vector3f();
               this.aerodynamics.loaderView.reset(this.getNode());
               fn = this.aerodynamics.loaderView.getContactNormal(this.getNode());
               float possibleDepth = this.aerodynamics.loaderView.getDistance(this.getNode());
               // push the model back out along the contact normal and bounce it off
               this.position.x += fn.x * 3.0F * possibleDepth;
               this.position.y += fn.y * 3.0F * possibleDepth;
               this.position.z += fn.z * 3.0F * possibleDepth;
               float bounce = (float)Math.sqrt(this.anchorX * this.anchorX + this.anchorY * this.anchorY + this.anchorZ * this.anchorZ);
               bounce *= 0.8F;
               this.anchorX = -bounce * fn.x;
               this.anchorY = -bounce * fn.y;
               this.anchorZ = -bounce * fn.z;
               this.pitchRate = (3.0F + (float)Math.random() * 3.0F) * this.aerodynamics.bias;
               this.yawRate = (5.0F + (float)Math.random() * 9.0F) * this.aerodynamics.bias;
               this.angVelZ = (1.0F + (float)Math.random() * 2.0F) * this.aerodynamics.bias;
            } catch (Exception e) {
            }

         }
      }
   }

   private void applySettings2() {
      this.debugEnabled = this.aerodynamics.dataTask.throttleHoldSwitch;
      this.gainScale = this.aerodynamics.dataTask.aileronSwitch;
      this.collective2 = this.aerodynamics.dataTask.elevator;
      this.cyclicRoll = this.aerodynamics.dataTask.aileron;
      this.yawInput = this.aerodynamics.dataTask.rudder;
      this.collectiveInput = this.aerodynamics.dataTask.throttle;
      this.collective2 = SceneUtil.sign(this.collective2) * SceneUtil.biasCurve(this.cycExpo, Math.abs(this.collective2));
      this.cyclicRoll = SceneUtil.sign(this.cyclicRoll) * SceneUtil.biasCurve(this.cycExpo, Math.abs(this.cyclicRoll));
      this.yawInput = SceneUtil.sign(this.yawInput) * SceneUtil.biasCurve(this.rudExpo, Math.abs(this.yawInput));
   }

   private void updateBody() {
      // Grows linearly with rotor speed up to 0.3 at topRpm; at half of topRpm it is 0.15.
      float baseSpeed = 0.3F * this.rotorRpm / this.topRpm;
      float bodyForce = baseSpeed + Math.abs(this.forwardSpeed) / 10.0F / this.modelWeight;
      bodyForce *= this.noiseScale;
      bodyForce += this.windSpeed * this.effectScale;
      if (this.debugEnabled == 0.0F && this.rotorRpm > 1000.0F) {
         this.yawRate += bodyForce * this.aerodynamics.bias;
      } else {
         this.yawRate *= 0.95F;
      }

      if (this.animationState == null) {
         Matrix3f normal = new Matrix3f();
         normal.setIdentity();
         Point3f pt1 = new Point3f();
         Point3f pt2 = new Point3f();
         Point3f pt3 = new Point3f();
         Point3f pt4 = new Point3f();
         Vector3f sideForward = new Vector3f(1.0F, 0.0F, 0.0F);
         float xs = 0.1F;
         float zs = 0.1F;
         float ys = 0.1F;
         pt1.x = -xs;
         pt1.y = ys;
         pt1.z = -zs;
         pt2.x = xs;
         pt2.y = ys;
         pt2.z = -zs;
         pt3.x = xs;
         pt3.y = ys;
         pt3.z = zs;
         pt4.x = -xs;
         pt4.y = ys;
         pt4.z = zs;
         this.animationState = new Wing(normal, sideForward, pt1, pt2, pt3, pt4, this.modelState, 0);
         this.animationState.moveBy(new Vector3f(this.pi / 2.0F, 0.0F, 0.0F));
      }

      if (this.animationState != null) {
         this.body.dragScale = 0.0F;
         this.body.groundContact.wingCoef2 = 1000000.0F;
         this.animationState.applyWingForces(this.body);
         this.yawRate -= 0.05F * this.animationState.lift * this.aerodynamics.bias * this.brakeScale;
      }

   }

   private int sign2(float x) {
      return x > 0.0F ? 1 : -1;
   }

   private float interpolateLift(float index) {
      int iPosition = (int)index;
      int iSign = this.sign2(iPosition);
      iPosition = Math.abs(iPosition);
      float P = Math.abs(index) - iPosition;
      if (iPosition >= this.liftTable.length - 1) {
         iPosition = this.liftTable.length - 2;
      }

      return this.liftTable[iPosition] + (this.liftTable[iPosition + 1] - this.liftTable[iPosition]) * P;
   }

   private float interpolateTorque(float index) {
      int iPosition = (int)index;
      int iSign = this.sign2(iPosition);
      iPosition = Math.abs(iPosition);
      float P = Math.abs(index) - iPosition;
      if (iPosition >= this.lookupThrust.length - 1) {
         iPosition = this.lookupThrust.length - 2;
      }

      return this.lookupThrust[iPosition] + (this.lookupThrust[iPosition + 1] - this.lookupThrust[iPosition]) * P;
   }

   private float quantizeStep(float input) {
      if (input > 30.0F) {
         input = 0.0F;
      } else if (input > 29.0F) {
         input = 1.0F;
      } else if (input > 28.0F) {
         input = 2.0F;
      } else if (input > 27.0F) {
         input = 4.0F;
      } else if (input > 26.0F) {
         input = 6.0F;
      } else if (input > 24.0F) {
         input = 8.0F;
      } else if (input > 22.0F) {
         input = 10.0F;
      } else if (input > 20.0F) {
         input = 12.0F;
      } else if (input > 19.0F) {
         input = 14.0F;
      } else if (input > 18.0F) {
         input = 16.0F;
      }

      return input;
   }

   private float sine(float x) {
      return (float)Math.sin(x);
   }

   private float computeLift(float coefficient, float liftPhase, float baseRotorRpm) {
      float modelSpeed = 0.0F;
      if (this.gain <= 0.0F) {
         return 0.0F;
      } else {
         float seedLift;
         if (this.modelState.engineCut == 1.0F) {
            seedLift = 0.0F;
            return seedLift;
         } else if (this.modelState.engineCut == 2.0F) {
            seedLift = 0.0F;
            return seedLift;
         } else {
            if (liftPhase == 1.0F) {
               seedLift = this.computeRotorSpeed();
               this.lift = this.computeLiftForSpeed(seedLift);
               return seedLift;
            } else {
               seedLift = 0.0F;
               // map the -1..1 input onto the throttle curve points and interpolate
               baseRotorRpm = (baseRotorRpm + 1.0F) / 2.0F;
               baseRotorRpm *= this.throtCurve1.length - 1;
               if (baseRotorRpm >= this.throtCurve1.length - 1.0D) {
                  baseRotorRpm = (float)this.throtCurve1.length - 1.0F - 0.001F;
               }

               if (baseRotorRpm <= 0.0D) {
                  baseRotorRpm = 1.0E-4F;
               }

               int indexRpm = (int)Math.floor(baseRotorRpm);
               float pRpm = baseRotorRpm - (float)Math.floor(baseRotorRpm);
               float targetRpm;
               if (coefficient == 0.0F) {
                  targetRpm = this.throtCurve1[indexRpm] + (this.throtCurve1[indexRpm + 1] - this.throtCurve1[indexRpm]) * pRpm;
               } else {
                  targetRpm = this.throtCurve2[indexRpm] + (this.throtCurve2[indexRpm + 1] - this.throtCurve2[indexRpm]) * pRpm;
               }

               seedLift = this.computeThrust(0.0F, targetRpm, targetRpm * this.topRpm);
               return seedLift;
            }
         }
      }
   }

   private float computeThrust(float throttleCurve, float normPitch, float targetRpm) {
      float maxLift = 0.0F;
      float liftCap = this.topRpm * this.mainBladesDiam / 20.0F;
      float engineLimit = liftCap * liftCap * this.pitchCurve1[4] * this.enginePowerCoef;
      float limitedSpeed = targetRpm * this.mainBladesDiam / 20.0F;
      float requestedLoad = limitedSpeed * limitedSpeed * this.bladeRatio;
      if (requestedLoad > engineLimit) {
         requestedLoad = engineLimit;
      }

      limitedSpeed = (float)Math.sqrt(requestedLoad / this.bladeRatio) * 20.0F / this.mainBladesDiam;
      if (limitedSpeed != limitedSpeed) {
         limitedSpeed = 0.0F;
      }

      if (limitedSpeed > 2.0F * this.topRpm) {
         limitedSpeed = 2.0F * this.topRpm;
      }

      float performance;
      if (targetRpm > this.rotorRpm) {
         if (limitedSpeed > this.rotorRpm) {
            performance = this.engineSpeedUpCoef;
            maxLift = this.rotorRpm + (limitedSpeed - this.rotorRpm) * performance * this.aerodynamics.bias;
         } else {
            performance = this.engineBogDownCoef;
            maxLift = this.rotorRpm - (this.rotorRpm - limitedSpeed) * performance * this.aerodynamics.bias;
         }
      } else {
         performance = this.engineBogDownCoef;
         maxLift = this.rotorRpm - (this.rotorRpm - targetRpm) * performance * this.aerodynamics.bias;
      }

      limitedSpeed = this.computeRotorSpeed();
      this.lift = this.computeLiftForSpeed(maxLift);
      if (this.enginePowerCoef == 0.0F) {
         maxLift = normPitch * this.topRpm;
      }

      if (!(maxLift > limitedSpeed)) {
         if (maxLift < limitedSpeed - 100.0F && throttleCurve == 0.0F) {
            maxLift = limitedSpeed;
         }
      }

      return maxLift;
   }

   // Rotor speed that the energy stored in the rotor can sustain after this frame's losses and gains.
   private float computeRotorSpeed() {
      float sustainedRpm = this.rotorRpm / 60.0F * (this.mainBladesDiam * 3.0F);
      if (Math.abs(this.forwardSpeed) < this.modelWeight * 0.001F) {
         this.forwardSpeed = 0.0F;
      }

      if (this.forwardSpeed != this.forwardSpeed) {
         this.forwardSpeed = 0.0F;
      }

      Vector4f upVec = new Vector4f(0.0F, 1.0F, 0.0F, 0.0F);
      this.bodyRotation.transform(upVec);
      float tempRefSpeed = this.forwardSpeed;
      if (Math.abs(this.forwardSpeed) < this.modelWeight * 0.45F) {
         // Below 0.45 of modelWeight the magnitude is held at that floor, signed by bladeRatio;
         // sign2 makes a blade angle of zero or less negative.
         tempRefSpeed = this.sign2(this.bladeRatio) * this.modelWeight * 0.45F;
      }

      this.lift -= Math.abs(this.lateralSpeed) * this.frameTime * 0.09F;
      float lateralLift = this.rotorRpm;
      if (lateralLift < 300.0F) {
         lateralLift = 100.0F;
      }

      this.lift -= lateralLift * this.frameTime * 0.009F;
      this.lift -= Math.abs(this.pitchRate) * this.frameTime * 250.0F;
      this.lift -= Math.abs(this.yawRate) * this.frameTime * 750.0F;
      this.lift -= Math.abs(this.angVelZ) * this.frameTime * 250.0F;
      if (this.lift < 0.0F) {
         this.lift = 0.0F;
      }

      if (upVec.y > 0.0F) {
         if (this.position.y < 1.0F && tempRefSpeed < 0.0F) {
            this.lift += tempRefSpeed * this.frameTime;
         } else {
            if (this.lateralInput < 0.0F && this.collectiveOut < 0.0F && Math.abs(this.forwardSpeed) < this.modelWeight * 0.5F) {
               this.lift += this.lateralInput * this.autoLowRPMGainCoef * (this.collectiveOut / this.hiPitch) * this.modelWeight * this.frameTime;
            }

            if (this.lateralInput < 0.0F && this.collectiveOut < 0.0F) {
               this.lift += this.lateralInput * this.autoDownGainCoef * (this.collectiveOut / this.hiPitch) * this.modelWeight * this.frameTime;
            }

            this.lift -= tempRefSpeed * this.frameTime;
            if (tempRefSpeed < 0.0F) {
               this.lift -= this.autoExtraGainCoef * tempRefSpeed * this.frameTime;
            }
         }
      } else {
         if (this.lateralInput > 0.0F && this.collectiveOut > 0.0F && Math.abs(this.forwardSpeed) < this.modelWeight * 0.5F) {
            this.lift += this.lateralInput * this.autoLowRPMGainCoef * (this.collectiveOut / this.hiPitch) * this.modelWeight * this.frameTime;
         }

         if (this.lateralInput > 0.0F && this.collectiveOut > 0.0F) {
            this.lift += this.lateralInput * this.autoDownGainCoef * (this.collectiveOut / this.hiPitch) * this.modelWeight * this.frameTime;
         }

         this.lift += tempRefSpeed * this.frameTime;
         if (tempRefSpeed > 0.0F) {
            this.lift += this.autoExtraGainCoef * tempRefSpeed * this.frameTime;
         }
      }

      if (this.lift < 0.0F) {
         this.lift = 0.0F;
      }

      sustainedRpm = (float)Math.sqrt(this.lift / (this.bladeMass * 2.0F * this.energyCoef * (this.rotorInertia / 100.0F))) * 60.0F / (this.mainBladesDiam * 3.0F);
      if (sustainedRpm > this.topAutoRPM) {
         sustainedRpm = this.topAutoRPM;
      }

      return sustainedRpm;
   }

   private float computeLiftForSpeed(float rpm) {
      float currentRpmFactor = rpm * this.mainBladesDiam * 3.0F / 60.0F;
      float currentRpmFactor2 = currentRpmFactor * currentRpmFactor;
      return currentRpmFactor2 * (this.bladeMass * 2.0F * this.energyCoef * (this.rotorInertia / 100.0F));
   }

   private float computeHoverThrust() {
      if (this.gain <= 0.0F) {
         return 0.0F;
      } else if (this.modelState.engineCut == 1.0F) {
         return 0.0F;
      } else if (this.modelState.engineCut == 2.0F) {
         return 0.0F;
      } else {
         return this.computeThrust(1.0F, 1.0F, this.governorRpm);
      }
   }

   private void setInputThrust(float newV) {
      this.governorRpm = newV;
   }

   private float getThrottle() {
      return this.rotorRpm;
   }

   /**
    * Clamped to 0..topRpm.
    */
   private void setThrottle(float throtIn) {
      if (throtIn < 0.0F) {
         throtIn = 0.0F;
      }

      if (throtIn > this.topRpm) {
         throtIn = this.topRpm;
      }

      this.rotorRpm = throtIn;
   }

   private float asinDegrees(float val) {
      float tiltArcRadius = (float)(this.mainBladesDiam * Math.PI);
      float tiltCosRadians = (float)Math.asin(val / tiltArcRadius);
      float tiltAscRadians = (float)(tiltCosRadians / (Math.PI / 2.0D));
      return tiltAscRadians * 90.0F;
   }

   private void normalize(Vector4f vec) {
      float length = (float)Math.sqrt(vec.x * vec.x + vec.y * vec.y + vec.z * vec.z);
      vec.x /= length;
      vec.y /= length;
      vec.z /= length;
   }

   private void resetAt(RigidBody r, Point3f spawn, Point3f AimPosition) {
      this.position.set(spawn);
      this.prevForward.set(spawn);
      this.prevUp.set(spawn);
      this.anchorX = 0.0F;
      this.anchorY = 0.0F;
      this.anchorZ = 0.0F;
      this.angVelX = 0.0F;
      this.spinY = 0.0F;
      this.spinZ = 0.0F;
      this.setPlacement(r, this.position.x, this.position.y, this.position.z, AimPosition.x, AimPosition.y, AimPosition.z);
   }
  private float rotorScale = 1.0F;
  private float torqueY = 0.0F;
  private float fuelLevel = 0.0F;
  private volatile float speed2 = 0.0F;

  private void resetState(RigidBody body)
  {
    System.out.println("=>HeliModel:initNew " + this.label);
    this.airflowModel.reset();
    this.airflowModelB.reset();
    this.mainBladeNodeB.reset();
    this.airflowModelC.reset();
    
    this.elapsedTime = 0.0F;
    
    this.simulation.keyboardInput.reset();
    this.crashReport.resetPhase();
    this.history = new SampleHistory(21);
    
    this.simulation.hideMessage();
    this.fuelLevel = 0.0F;
    this.rigidBody.dragCoefficientValue = 0.0F;
    
    this.gain = 1.0F;
    this.drag = 0.0F;
    this.gravity2 = 9.8F;
    this.yawInput = 0.0F;
    this.inflowFactor = 0.0F;
    this.pedalInput = 0.0F;
    this.speed2 = 0.0F;
    this.accelX = 0.0F;
    this.accelY = 0.0F;
    this.accelZ = 0.0F;
    this.anchorX = 0.0F;
    this.anchorY = 0.0F;
    this.anchorZ = 0.0F;
    
    this.debugEnabled = 0.0F;
    this.torqueY = 0.0F;
    
    this.pitchRate = 0.0F;
    this.yawRate = 0.0F;
    this.angVelZ = 0.0F;
    this.cyclicRoll = 0.0F;
    this.collective2 = 0.0F;
    this.yawInput = 0.0F;
    
    if ((this.simulation.mainMenu != null) && (this.useModelInitPos == 0.0F))
    {
      this.initModelPos = this.simulation.mainMenu.initModelPos;
      this.initModelRot.x = (this.simulation.mainMenu.initModelRot.x * this.degToRad);
      this.initModelRot.y = (this.simulation.mainMenu.initModelRot.y * this.degToRad);
      this.initModelRot.z = (this.simulation.mainMenu.initModelRot.z * this.degToRad);
    }
    
    Point3f ptLoc = new Point3f();
    ptLoc.set(this.initModelPos);
    
    this.rigidBody.setInitialState(ptLoc, this.initModelRot, new Point3f(0.0F, 0.0F, 0.0F), this.simulation.mainMenu.initSpeedVect);
    if ((this.simulation.mainMenu != null) && (this.simulation.mainMenu.initHeliPos != null) && (this.simulation.mainMenu.initHeliSpeedVect != null) && (this.simulation.mainMenu.initHeliRotMat != null))
    {
      this.rigidBody.setInitialStateWithRotation(this.simulation.mainMenu.initHeliPos, this.simulation.mainMenu.initHeliRotMat, new Point3f(0.0F, 0.0F, 0.0F), this.simulation.mainMenu.initHeliSpeedVect);
      ptLoc.set(this.simulation.mainMenu.initHeliPos);
    }
    
    this.rigidBody.predictedPosition.set(ptLoc);
    this.physics.engineCut = 0.0F;
    this.solver.updateContact(this.simulation, this.physics, this.rigidBody, 0.01F);
    ptLoc.set(this.rigidBody.getPosition().x, this.rigidBody.getPosition().y, this.rigidBody.getPosition().z);

    this.resetAt(this.rigidBody, ptLoc, this.initModelRot);
    this.resetAt(body, ptLoc, this.initModelRot);
    
    if ((this.simulation.mainMenu != null) && (this.simulation.mainMenu.initHeliPos != null) && (this.simulation.mainMenu.initHeliSpeedVect != null) && (this.simulation.mainMenu.initHeliRotMat != null))
    {
      this.rigidBody.reset();
      this.rigidBody.setInitialStateWithRotation(this.simulation.mainMenu.initHeliPos, this.simulation.mainMenu.initHeliRotMat, new Point3f(0.0F, 0.0F, 0.0F), this.simulation.mainMenu.initHeliSpeedVect);
      this.anchorX = this.simulation.mainMenu.initHeliSpeedVect.x;
      this.anchorY = this.simulation.mainMenu.initHeliSpeedVect.y;
      this.anchorZ = this.simulation.mainMenu.initHeliSpeedVect.z;
    }
    this.solver.updateContact(this.simulation, this.physics, this.rigidBody, 0.01F);
    ptLoc.set(this.rigidBody.getPosition().x, this.rigidBody.getPosition().y, this.rigidBody.getPosition().z);
    this.solver.transformContactPoints(this.rigidBody, this.physics);
    this.solver.transformContactPoints(body, this.physics);
    
    if (this.simulation.yawTrim == 1.0F)
    {
      Task task = new Task(Task.KIND_SLOT_13);
      this.simulation.dataTask.submit(task);
    }
    
    resetInitialCoordinates(this.rigidBody);
  }
  
  // Zeroes the vector when any component is NaN and clamps infinities to +/-1000.
  private void clampFinite(Vector4f v)
  {
    if (v.x != v.x)
    {
      v.x = 0.0F;
      v.y = 0.0F;
      v.z = 0.0F;
    }
    
    if (v.y != v.y)
    {
      v.x = 0.0F;
      v.y = 0.0F;
      v.z = 0.0F;
    }
    
    if (v.z != v.z)
    {
      v.x = 0.0F;
      v.y = 0.0F;
      v.z = 0.0F;
    }
    if (Float.isInfinite(v.x))
    {
      if (v.x == (1.0F / 0.0F)) {
        v.x = 1000.0F;
      } else {
        v.x = -1000.0F;
      }
    }
    if (Float.isInfinite(v.y))
    {
      if (v.y == (1.0F / 0.0F)) {
        v.y = 1000.0F;
      } else {
        v.y = -1000.0F;
      }
    }
    if (Float.isInfinite(v.z))
    {
      if (v.z == (1.0F / 0.0F)) {
        v.z = 1000.0F;
      } else {
        v.z = -1000.0F;
      }
    }
  }
  
  private float tanOffset(float pitchIn, float mode)
  {
    float angle = interpolatePitch(pitchIn, mode);
    // Degrees to radians (angle × π/180). For example, 10° gives tan ≈ 0.176, times π ≈ 0.554,
    // before mainBladesDiam.
    float rad = angle / 90.0F * this.pi / 2.0F;
    return this.mainBladesDiam * (float)(3.141592653589793D * Math.tan(rad));
  }
  
  private float interpolatePitch(float x, float mode)
  {
    float fraction = 0.0F;
    float pos = (x + 1.0F) / 2.0F * (this.pitchCurve1.length - 1);
    if (pos >= this.pitchCurve1.length - 1) {
      pos = this.pitchCurve1.length - 1 - 0.001F;
    }
    if (pos <= 0.0F) {
      pos = 0.001F;
    }
    int idx = (int)Math.floor(pos);
    fraction = pos - (float)Math.floor(pos);
    float value = 0.0F;
    if (mode == 0.0F) {
      value = this.pitchCurve1[idx] + (this.pitchCurve1[(idx + 1)] - this.pitchCurve1[idx]) * fraction;
    } else {
      value = this.pitchCurve2[idx] + (this.pitchCurve2[(idx + 1)] - this.pitchCurve2[idx]) * fraction;
    }
    return value;
  }
  
  private float interpolateRotor(float x, float mode)
  {
    float fraction = 0.0F;
    float pos = (x + 1.0F) / 2.0F * (this.tailPitchCurve1.length - 1);
    if (pos >= this.tailPitchCurve1.length - 1) {
      pos = this.tailPitchCurve1.length - 1 - 0.001F;
    }
    if (pos <= 0.0F) {
      pos = 0.001F;
    }
    int idx = (int)Math.floor(pos);
    fraction = pos - (float)Math.floor(pos);
    float value = 0.0F;
    if (mode == 0.0F) {
      value = this.tailPitchCurve1[idx] + (this.tailPitchCurve1[(idx + 1)] - this.tailPitchCurve1[idx]) * fraction;
    } else {
      value = this.tailPitchCurve2[idx] + (this.tailPitchCurve2[(idx + 1)] - this.tailPitchCurve2[idx]) * fraction;
    }
    return value;
  }
  
  private void applyRotorPoints()
  {
    Point3f fr = new Point3f(this.frontRightSkid.x, this.frontRightSkid.y, this.frontRightSkid.z);
    Point3f fl = new Point3f(this.frontLeftSkid.x, this.frontLeftSkid.y, this.frontLeftSkid.z);
    Point3f br = new Point3f(this.backRightSkid.x, this.backRightSkid.y, this.backRightSkid.z);
    Point3f bl = new Point3f(this.backLeftSkid.x, this.backLeftSkid.y, this.backLeftSkid.z);
    Point3f tm = new Point3f(this.tailEnd.x, this.tailEnd.y, this.tailEnd.z);
    
    this.physics.setHeliPoints(fr, fl, br, bl, tm);
    this.physics.pointsLoaded = true;
  }
  
  private void advanceRotor()
  {
    this.rotorPhase += this.rotorSpeedRatio;
    // The phase is wrapped by subtracting one full turn, so it stays within one turn only while
    // rotorSpeedRatio is at most 2π.
    if (this.rotorPhase > 6.283185307179586D) {
      this.rotorPhase -= 6.2831855F;
    }
    float cosYaw = 0.0F;
    float sinYaw = 0.0F;
    float phaseVal = this.rotorPhase;
    float rateX = this.savedAngVelX * 0.8F;
    float rateZ = this.savedAngVelZ * 0.8F;
    float directionAngle = 0.0F;
    float normRate = (float)Math.sqrt(rateX * rateX + rateZ * rateZ);
    if (normRate > 1.0E-4F) {
      // asin only covers -π/2..π/2, in radians.
      directionAngle = (float)Math.asin(rateX / normRate);
    }
    if (rateZ < 0.0F)
    {
      directionAngle = -1.5707964F - (directionAngle + 1.5707964F);
    }
    float yawRad = directionAngle + this.pi + phaseVal;
    Tuple3f rotVec = new Vector3f(rateX, phaseVal, rateZ);
    rotVec.x = (normRate * 5.0F * (float)Math.sin(yawRad) * this.rotorScale);
    rotVec.y = phaseVal;
    rotVec.z = (normRate * 5.0F * (float)Math.cos(yawRad) * this.rotorScale);
    
    this.cameraX = rotVec.x;
    this.cameraY = rotVec.y;
    this.cameraZ = rotVec.z;
  }
}
