package com.cyvotia.heli;
import com.cyvotia.control.FlightModel;
import com.cyvotia.core.SampleHistory;
import com.cyvotia.plane.AirflowModel;
import com.cyvotia.heli.physics.ContactModel;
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

	public class HeliModel2 extends ModelBase {
	
		float flybarDelayCoef = 0.3f;
		float flybarSwashMix = 1f;
		float maxHeadRollRate = 1.8f;
		float maxHeadPitchRate = 1.4f;
		float flyBarMixRate = 1.8f;
		float cyclicForceCoef = 2.0f;
		float cyclicPowerReduceCoef = .3f;
		private float rotorFlexCoef = 1f;
		private float bladeFlexCoef = .8f;
		private float bladeRelStallDeg = .1f;
		private float skidScale = 0f;
		private String label = "";
		private OrientationSnapshot bodyGeometry = null;
		private CrashTimer crashReport = new CrashTimer();
		private float startDelay = 0f;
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
		private SampleHistory history = new SampleHistory(21);
		private SampleHistory trailBuffer = new SampleHistory(25);
		private float startX = 0;
		private float startY = 1.7f;
		private float startZ = 0f;
		/**
		 * Built from the starting values of startX, startY and startZ. The constructor later
		 * reassigns startY, but that does not change this point, which keeps 1.7.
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
		/**
		 * 15 degrees in radians (15 × 0.017453292).
		 */
		private float maxBankRad = 0.2617994f;
		/**
		 * 3 degrees in radians (3 × 0.017453292).
		 */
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

		/**
		 * 16 values, one per element of a 4×4 matrix.
		 */
		private float[] matrixValues = new float[16];
		
		private float[] quatValues = new float[4];
		
		private Matrix4f originMatrix = new Matrix4f();
		private Matrix4f matrixB = new Matrix4f();
		
		private Matrix4f bodyRotation = new Matrix4f();
		private Matrix4f inverseRotation = new Matrix4f();

		/**
		 * ±100000 on every axis.
		 */
		private float minBoundX = -100000, maxBoundX = 100000, minBoundY = -100000, maxBoundY = 100000, minBoundZ = -100000,
				maxBoundZ = 100000;
		private float boundsPad = 0;

		private com.cyvotia.core.ForceCalculator boundsHelper = new com.cyvotia.core.ForceCalculator();
		private Point3f pointA = new Point3f(), pointB = new Point3f(),
				pointC = new Point3f(), originPoint = new Point3f(0, 0, 0),
				centerPoint = new Point3f(0, 0, 0),
				targetPoint = new Point3f(0, 0, 0);

		private float rollAccum = 0f;
		private float tipSpeed = 0f;
		private float sideAccum = 0f;

		/**
		 * w = 0 marks a direction, so a Matrix4f transform rotates it but ignores translation.
		 */
		private Vector4f thrustVector = new Vector4f(0, 1, 0, 0);
		/**
		 * Same as thrustVector, tilted by -0.08 in z. It is not unit length: its length is about
		 * 1.0032.
		 */
		private Vector4f thrustVector2 = new Vector4f(0, 1, -.08f, 0);
		
		private float deltaAngle = 15;
		
		private Vector4f tempVec4A = new Vector4f(0, 0, 0, 0);
		private Vector4f tempVec4B = new Vector4f(0, 0, 0, 0);
		private Vector4f localVelocity = new Vector4f(0, 0, 0, 0);
		private Vector4f mastVelocity = new Vector4f(0, 0, 0, 0);
		private Vector4f rotPlaneVelocity = new Vector4f(0, 0, 0, 0);
		private Vector4f tempVec4C = new Vector4f(0, 0, 0, 0);
		private Vector4f dragForce = new Vector4f(0, 0, 0, 0);
		private Vector4f tailRotorForce = new Vector4f(0, 0, 0, 0);
		private Vector4f dragVector = new Vector4f(0, 0, 0, 0);
		private Vector4f accumulator = new Vector4f(0, 0, 0, 0);
		private Vector4f dampingForce = new Vector4f(0, 0, 0, 0);
		private Vector4f quatB = new Vector4f(0, 0, 0, 0);
		
		private Vector3f contactForce = new Vector3f(0,0,0);

	private float gain = 1000000;
	/**
	 * volatile makes a write from one thread visible to the next read in any other thread. A
	 * read-modify-write on these fields is still not atomic.
	 */
	private volatile float enginePowerCoef = 1f;
	private volatile float engineBogDownCoef = 10f;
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

	private float translationalThrustCoef=0f;

	private float tailRate = 10f;
	private float pitchUpCoef = 0f;
	private float hoverOffset = 0f;
	private float rotorGain = 1f;
	private float bladeMass = .1f;
	
	/**
	 * The curve tables have five entries each.
	 */
	private float[] collectiveCurve = new float[] {0,.5f,.8f,.8f,.8f};
	private float[] throtCurve2 = new float[] {1,1,1,1,1};

	private float pitchMin = -10;
	private float hiPitch = 10;
	private float pitchScale = 1.6f;
	private float[] pitchCurve1 = new float[] {-1,0,6.11f,8,10};
	/**
	 * Linear from -10 to 10 in steps of 5, spanning pitchMin to hiPitch.
	 */
	private float[] pitchCurve2 = new float[] {-10,-5,0,5,10};

	private float[] tailPitchCurve1 = new float[] {0,0,0,0,0};
	private float[] tailPitchCurve2 = new float[] {0,0,0,0,0};
	private float angleStep = 0;
	private Point3f initModelPos = new Point3f(2, 0.02f, -5);
	/**
	 * The Y rotation is 2.5132742 rad, which is 0.8π, or 144 degrees.
	 */
	private Point3f initModelRot = new Point3f(0, 2.5132742f, 0);
	/**
	 * w = 1 marks a point, so the translation part of a Matrix4f applies when this is transformed.
	 */
	private Point4f tailEnd = new Point4f(0.9f, -0.1f, 0f, 1);

	/**
	 * The four skid points are symmetric: x is -0.2 at the front and 0.23 at the back, z is ±0.12,
	 * and y is -0.21, which equals groundLevel.
	 */
	private Point4f frontLeftSkid = new Point4f(-0.2f, -0.21f, -0.12f, 1);
	private Point4f frontRightSkid = new Point4f(-0.2f, -0.21f, .12f, 1);
	private Point4f backLeftSkid = new Point4f(.23f, -0.21f, -0.12f, 1);
	private Point4f backRightSkid = new Point4f(.23f, -0.21f, 0.12f, 1);
	private float dragScale = 1;
	private float dragBias = 0.5f;
	
	private float vertCrashSpeed = 110000f;
	private float tailCrashSpeed = 9000f;
	
	private float bladeDragCoef = 0.04f;
	private float dragCoef = .2f;
	private float dragArea = 0.1f;
	private float bladeStallCoef = 0.006f;	
	private float mainBladesCoef = 0.002f;
	/**
	 * Matches the y of the skid points, so the skids rest at this height.
	 */
	private float groundLevel = -0.21f;
	private float rotorLiftCoef = 0.025f;
	private float bladeLiftCoef = 1f;
	private float cycExpo = .35f;
	private float rudExpo = -.25f;
	private float modelIsElectric = 0f;
	private float specialMode = 0f;
	private float speedOffset = 0;
	private float autoLowRPMGainCoef = 50f;
	private float autoDownGainCoef = 35f;
	/**
	 * Copies topRpm at construction. It does not track later changes.
	 */
	private float topAutoRPM = topRpm;
	private float modelType3 = 0f;
	private float gravity2 = 9.81f;
	private float rotorRpm = 0f;
	private float lift = 0f;
	private float rpmOffset=0f;
	private volatile float debugEnabled=0f;
	private float servoScale=1f;
	private float collective=0f;
	private volatile float rudderDamp=0f;
	private volatile float collective2=0f;
	private volatile float throttleDamp=0f;
	private volatile float collectiveInput;

	private float yawDamp=0f, pitchDamp=0f, rollDamp=0f, tailDamp=0f;
	private float blendFactor=0.5f;
	/**
	 * π/180, the number of radians in one degree.
	 */
	private final float degToRad3=0.017453292f;
	private final float degToRad2=0.017453292f*circleConst;
	private float forwardSpeed=0f;		
	private float lateralSpeed=0f;
	private float rollCoef=0f;
	private float pitchCoef=0f;
	private float yawCoef=0f;

	private float collectiveOut=0f;
	/**
	 * 27 entries. The values rise by 0.2 per index to a peak of 3.2 at index 16, then fall to 0 at
	 * index 23 and stay at 0.
	 */
	private float[] rotorLiftTable = {0,.2f,.4f,.6f,.8f,1,1.2f,1.4f,1.6f,1.8f,2,2.2f,2.4f,2.6f,2.8f,3f,3.2f,2.8f,2.3f,1.7f,1.2f,0.6f,0.2f,0,0,0,0};
	/**
	 * 26 entries, one fewer than the lift table. The values match the lift table up to index 20,
	 * then hold at 1 instead of falling to 0.
	 */
	private float[] rotorDragTable = {0,.2f,.4f,.6f,.8f,1,1.2f,1.4f,1.6f,1.8f,2,2.2f,2.4f,2.6f,2.8f,3f,3.2f,2.8f,2.3f,1.7f,1.2f,1f,1f,1f,1f,1f};
	/**
	 * Evaluated once, while the object is built. A later change to topRpm does not update
	 * rotorOmega or baseThrust.
	 */
	private float rotorOmega=(topRpm/60f)*(3f*circleConst);
	/**
	 * Java runs field initializers in textual order, so mainBladesCoef, rotorOmega and hiPitch
	 * must stay declared above this line or they would be read as 0. interpolateLift runs during
	 * construction and sees default values for any field declared below here.
	 */
	private float baseThrust=mainBladesCoef *rotorOmega * rotorOmega*interpolateLift(hiPitch);
	private float angleBias=0f;
	private float spinY=0f;
	private float spinZ=0f;
	private float cycleFlag;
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
	private float trotSlopPoint = 1;
	private float headDamp2 = 0;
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
	private Dimensions autoPilot = new Dimensions();
	private float rotorDir = -1f;
	/**
	 * Static, so one value is shared by every instance of this class.
	 */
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
	private float rollBoost = 0f;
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

	private MotionState[] parts = null;
	
	public float noiseScale = 1.0f;
	public float noiseOffset=0.0f;

	com.jme.math.Vector3f maxWorldVelocity = new com.jme.math.Vector3f();
	com.jme.math.Vector3f angularVelocity = new com.jme.math.Vector3f();
	
	com.jme.math.Vector3f forceVector = new com.jme.math.Vector3f();

	float worldVelX = 0f;
	float worldVelY = 0f;
	float worldVelZ = 0f;
	float worldAngVelX = 0f;
	float worldAngVelY = 0f;
	float worldAngVelZ = 0f;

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
	AirflowModel airflowModel = null;
	AirflowModel mainBladeNodeB = null;
	AirflowModel airflowModelB = null;
	AirflowModel airflowModelC = null;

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
	 * π in radians, which is 180 degrees.
	 */
	private float halfTurn = 3.1415927f;
	private FilterState filterState = new FilterState();
	private float lastUpdate = 0f;
	private float lastGroundHeight = -999f;
	private ContactModel contactModel = null;

	public HeliModel2(FlightModel app) {
		super(app);
		// label starts empty, so it becomes the fully qualified class name.
		label += this.getClass().getName();
		System.out.println("=>Constrictor " + label);
		setRotorSpeed(0.0f);
		bodyGeometry = new OrientationSnapshot(flightModel, null);
		rigidBody.reset();
		this.rigidBody.mode=1;
		// Runs after all field initializers. Fields already derived from startY keep the old
		// value.
		this.startY = this.flightModel.eyeHeight;

	}

	@Override
	public void attach() {
		// Does nothing unless modelLoaded is set. attachedFlag becomes true only after all four
		// airflow models are created and resetState returns. An exception is printed and leaves
		// the flag unchanged.
		try {

			if (modelLoaded == false) {

				return;
			}
			System.out.println("=>HeliModelV3 Attach " + label);
			flightModel.hideMessage();
			// Every attach builds fresh airflow models in place of any from an earlier attach.
			airflowModel = new AirflowModel(flightModel);
			airflowModelB = new AirflowModel(flightModel);
			mainBladeNodeB= new AirflowModel(flightModel);
			airflowModelC= new AirflowModel(flightModel);
			resetState(rigidBody);
			attachedFlag = true;
		} catch (Exception E) {
			E.printStackTrace();
		}
	}

	@Override
	public void detach() {
		// The null check and the reset to null let detach run more than once without detaching the
		// scene node twice.
		if (rootNode!=null) {
			flightModel.app.scene.detachChild(rootNode);
			rootNode=null;
		}
		if (this.getHelper()!=null&&this.getHelper().getNode()!=null) {
			this.getHelper().getNode().release();
		}
		
		// Cleared even if attach never finished.
		attachedFlag = false;
	}

	// While a reload is requested, builds the node for the next model part.
	private void loadNextBatch() {
		try {
			// throttleMin works as a one-shot request. It is cleared before any work, so each time
			// it is set to 1 only one batch is built, even if that batch throws.
			if (flightModel.throttleMin == 1) {
				flightModel.throttleMin = 0;
				
				if (partList == null) {

					ArrayList list = new ArrayList();
					
					flightModel.loaderView.collectMeshNames(this.modelRoot,list);
					partNames = (String[]) list.toArray(new String[0]);
					partCount = partNames.length;

				}
				int batchSize = 1;
				// With batchSize 1, each request builds a single part. For example, with partCount
				// 5 and batchStart 2, only part 2 is built and batchStart moves to 3.
				batchEnd = batchStart + batchSize;
				if (batchEnd >= partCount) {
					batchEnd = partCount;
				}
						// Once every part has been visited, the next request starts over from part
						// 0. batchEnd is computed before this reset.
						if (batchStart >= partCount) {
							batchStart=0;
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

}
