package com.cyvotia.plane;

import com.cyvotia.control.FlightModel;
import com.cyvotia.ac3d.Ac3dModelLoader;
import com.cyvotia.core.SceneUtil;
import com.cyvotia.heli.Dimensions;
import com.cyvotia.heli.EngineModel;
import com.cyvotia.heli.EngineSettings;
import com.cyvotia.heli.BatteryPart;
import com.cyvotia.heli.FuelTank;
import com.cyvotia.heli.Governor;
import com.cyvotia.heli.GyroControl;
import com.cyvotia.heli.LiftSurface;
import com.cyvotia.heli.LogWriter;
import com.cyvotia.heli.OptionSpec;
import com.cyvotia.heli.MotionState;
import com.cyvotia.heli.PhysicsPropeller;
import com.cyvotia.heli.Receiver;
import com.cyvotia.heli.RenderPart;
import com.cyvotia.heli.Servo;
import com.cyvotia.heli.SimMixer;
import com.cyvotia.heli.SpeedControl;
import com.cyvotia.heli.Transmitter;
import com.jme.scene.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Instances are plain mutable state with no locking; updateFactor is the only volatile field.
 */
public class PlaneData {
	/**
	 * oneFloat is the version number generateParams stamps into verNumber.
	 */
	public final float zeroFloat = 0f;
	public final float oneFloat = 1f;
	/**
	 * Version thresholds: readParamsSectioned switches to the flat format when the file's version
	 * is below modeSix, and the readers use the raw control coefficients as live values from
	 * modeFour up; writeParamLines and writeParamsSectioned test the same values as literals.
	 */
	public static final float modeFour = 4f;
	public static final float modeFive = 5f;
	public static final float modeSix = 6f;

	/**
	 * Shared settings object: parseParamLine writes field of view, clip planes and zoom distances
	 * into it, the writers read them back, its pitch above 0 marks demo mode, and the writers and
	 * generators take the connection version, stats file name and default model name from it.
	 */
	FlightModel settings = null;

	/**
	 * Count of live collision points and the bound of every loop over the point arrays: 10 for the
	 * plane layout, 6 after setHeliPoints.
	 */
	int pointCount = 10;

	/**
	 * volatile, so a value one thread stores is seen by other threads without locking.
	 */
	public volatile float updateFactor = 0f;

	public float physicsMode = 1f;


	// box edges for water and terrain collision simulation
	public Point3f[] points = new Point3f[pointCount]; // [0]-tWheel [1]-flWheel [2]-frWheel [3]-rWingTip [4]-lWingTip [5]-tailEnd [6]-tailTop [7]-noseTip [8]-cg [9]-center
	/**
	 * Fresh copies of points, made by resetDefaultPoints and setHeliPoints once the layout
	 * including the center is complete; loadPointsFromTable leaves them unchanged.
	 */
	public Point3f[] initialPoints = new Point3f[pointCount];
	/**
	 * Also reachable as contactDistances; no method here resizes it, so it stays ten long even
	 * after setHeliPoints.
	 */
	public float pointWeights[] = new float[pointCount];
	Point3f[] tempPoints = new Point3f[pointCount];

	/**
	 * Filled with zero vectors by the constructor and shared as contactVelocities.
	 */
	public Vector3f[] pointVectors = new Vector3f[pointCount];
	/**
	 * Shared as both contactHeights and contactDepths; all three names point at this one array as
	 * built at construction.
	 */
	public float[] pointScalars = new float[pointCount];

	public float spareOffset = 0f;
	public float spareScale = 0f;
	public float spareLimit = 0f;
	public float retractType = 0f; // retract gear

	public float spareGain = 0f;
	// 3D model visual render properties
	public float renderFlag = 0;
	public float renderEnvBlend = 1;

	/**
	 * Array the renderers read; commitParts rebuilds it from renderPartList, so parsed renderPart
	 * lines only appear here after that call.
	 */
	public RenderPart[] renderParts = new RenderPart[0];

	/**
	 * Collects renderPart entries while a file is parsed; commitParts empties it after publishing
	 * them.
	 */
	private ArrayList<RenderPart> renderPartList = new ArrayList<RenderPart>();

	// planes with floats
	public float useFloats = 0; // 0 = no floats
	/**
	 * Added to the averaged wheel height when the center point is built; with useFloats 0 it
	 * becomes the center's height on its own.
	 */
	public float floatsOffset = -0.1f; // vertical offset of the float plane center
	public float floatsHeight = 0.12f;
	public float floatsWaterLineHeight = 0.13f;
	public float floatsVolumeUnits = 4.0f;

	public Vector3f planeNormal = new Vector3f(); // floats normal vect

	float maxDistanceA = 1000f;
	// Lowest height among all the points, as the ground contact search last found it.
	public float minScalar = 0f;
	// Air density factor the plane models give each lifting surface.
	public float airDensity = 1f;
	public int heliIndex = -1;
	float maxDistanceB = 1000f;
	int heliIndexB = -1;
	/**
	 * Set by loadPointsFromTable even when no key in the table matched; no method here clears it.
	 */
	public boolean pointsLoaded = false;

	// Keys & Indexes

	String flWheelKey = "COORD_FLWHEEL";
	String frWheelKey = "COORD_FRWHEEL";
	String tWheelKey = "COORD_TWHEEL";
	String rWingTipKey = "COORD_RWINGTIP";
	String lWingTipKey = "COORD_LWINGTIP";
	String tailEndKey = "COORD_TAILEND";
	String tailTopKey = "COORD_TAILTOP";
	String noseTipKey = "COORD_NOSETIP";
	String cgKey = "COORD_CG";
	/**
	 * Slot of each named point in points; centerIdx moves to 5 in setHeliPoints and back to 9 in
	 * resetDefaultPoints and loadPointsFromTable.
	 */
	int tWheelIdx = 0;
	int flWheelIdx = 1;
	int frWheelIdx = 2;
	int rWingTipIdx = 3;
	int lWingTipIdx = 4;
	int tailEndIdx = 5;
	int tailTopIdx = 6;
	int noseTipIdx = 7;
	int cgIdx = 8;
	public int centerIdx = 9;

	// indexes used by setHeliPoints
	public int slot0Idx = 0;
	public int slot1Idx = 1;
	public int slot2Idx = 2;
	public int slot3Idx = 3;
	public int slot4Idx = 4;

	public float modelType = 0f;
	int defaultPlaneType = 0;
	public final static int defaultSlot = 1;
	float useModelInitPos = 0;
	public Point3f initModelPos = new Point3f(2, 0.02f, -5f);
	public Point3f initModelRot = new Point3f(0f, 45f, 0f);
	/**
	 * Model format version from the verNumber line: below 4 the readers scale the live
	 * coefficients by the rates, and writeParamLines chooses which blocks it writes by it.
	 */
	public float verNumber = 0;
	public Vector3f initSpeedVect = new Vector3f(0f, 0f, 0f);
	public float maxSpeed = 15f;
	public float cruseSpeed = 10f;
	public float maxThrust = 100f;
	/**
	 * Computed once from the initial maxSpeed, 15 × 0.999 = 14.985; it does not follow later
	 * changes to maxSpeed, only a slowSpeed line or a generator resets it.
	 */
	public float slowSpeed = maxSpeed * 0.999f;
	public float hoverCGCoef = 3f;
	public float hoverCGAngle = 30f;
	public float hoverCGOffset = -0.05f;
	public float pElev = 1.1f;
	public float pitchTrimX = 0;
	public float pWingCG = 0;
	public float bodyCGOffset = -0.05f;
	public float pRuder = 0.5f;
	public float pBodyCG = 0;
	public float spareLift = 0;
	public float tRolSpeedLimit = 5f;
	public float tRolCoef = 1f;
	public float tRolFlag = 1f;
	public float ruderWashCoef = 1f;
	public float ruderCoef = 1f;
	/**
	 * ruderCoefLive, elevCoefLive and aelCoefLive are derived by the readers from the raw
	 * coefficients after parsing; no parameter line sets them and the writer does not save them.
	 */
	public float ruderCoefLive = 0f;
	public float spareRuder = 0f;
	public float ruderRotInertiaCoef = 1f;
	public float elevWashCoef = 1f;
	public float elevCoef = 1f;

	public float flatSpinCoef = 0f;
	public float tiltRotor = 0;

	public float frontCGWingCoef = 0;

	public float backCGWingCoef = 0;
	public float frontCGBodyCoef = 0;
	public float backCGBodyCoef = 0;
	public float elevCoefLive = 0f;
	public float spareWing = 0f;
	public float wingChordCoef = 4;
	public float aelChordCoef = 6;
	public float aelDragCoef = 1f;
	public float elevRotInertiaCoef = 1f;
	public float aelRotInertiaCoef = 0.94f;
	public float aelWashCoef = 1f;
	public float aelCoef = 1f;
	public float aelCoefLive = 0f;
	public float spareAel = 0f;
	public float stallCoef = 0f;
	public float stallGForceLimit = 0f;
	public float aelRate = 100;
	public float elevRate = 100;
	public float ruderRate = 100;
	public float aelExpo = 0;
	public float elevExpo = 0;
	public float ruderExpo = 0;
	public float liftConst = 4f;
	public float bodyWingSize = 0.2f;
	public float bodyLiftCoef = 1f;
	public float bodyDragCoef = 1f;
	public float bodyInducedDragCoef = 0f;
	public float wingWingSize = 1f;
	public float wingLiftCoef = 1f;
	public float wingDragCoef = 1f;
	public float wingInducedDragCoef = 0;
	public float frontDragCoef = 0.001f;
	public float wingCoef1 = 5f;
	public float wingCoef2 = 0f;
	float wingStallDeg = 30.0f;
	float surfacePropWashStallDeg = 15.0f;
	public float wingCGCoef = 1f;
	public float bodyCGCoef = 1f;

	public float elevCompCoef = 1f;
	public float elevCompFlag = 1f;
	public float dihedralCoef = 1f;
	public float dihedralRudCoef = 0.038f;
	public float dihedralElevCoef = 0.038f;
	public float dihedralFlag = 0f;
	public float highWingCoef = 1f;
	public float highWingFlag = 0f;
	public float tailDragerCoef = 1f;
	public float tailDragerSetting = 1f;

	public float maxAelerRate = 7.2f;
	public float maxRolRate = 100f;
	public float maxTumbleRate = 100f;
	public float maxRotRate = 100;
	public float xResistanceCoef = 3.0f;
	public float yResistanceCoef = 5.0f;
	public float zResistanceCoef = 3.0f;
	public float modelMass = 3.0f;
	public float xRotMass = 3.0f;
	public float yRotMass = 2.0f;
	public float zRotMass = 6.0f;
	public float gravity = 9.8f;

	public float landSpeed = 5f;

	public float landBounceCoef1 = 0.21f;
	public float landBounceCoef2 = 0.51f;
	public float colisionRotDegCoef = 0.1f;
	public float landXCoef = 1f;
	public float landYCoef = 1f;
	public float landZCoef = 1f;

	public float specialMode = 0f;
	public float vertCrashSpeed = 10f;

	public Point3f smokeExostPoint = new Point3f(0.05f, -0.12f, 0);
	public Vector3f smokeExostVect = new Vector3f(10f, 0, 0);
	public Vector3f tailRotorCoord = new Vector3f(.9f, 0.06f, -0.f);

	public float loadRealModel = 1.0f;

	public float planeType = defaultPlaneType;
	public float gearSideDrag = 3;
	public float gearDrag = 10f;
	public float bodyCrashDrag = 50f;
	public float wingTipCrashDrag = 20f;
	public String paramModelName = "paramModel.ac";
	public String modelName = "Model.ac";

	public float servoAelType = 3;
	public float servoAelSpec = 0.26f;
	public float servoAelStopDist = 0.2f;
	public float servoAelBandWidth = 0.01f;
	public float servoEleType = 3;
	public float servoEleSpec = 0.26f;
	public float servoEleStopDist = 0.2f;
	public float servoEleBandWidth = 0.01f;
	public float servoTroType = 3;
	public float servoTroSpec = 0.26f;
	public float servoTroStopDist = 0.2f;
	public float servoTroBandWidth = 0.01f;
	public float servoRudType = 3;
	public float servoRudSpec = 0.26f;
	public float servoRudStopDist = 0.2f;
	public float servoRudBandWidth = 0.01f;
	public float servoPitType = 3;
	public float servoPitSpec = 0.26f;
	public float servoPitStopDist = 0.2f;
	public float servoPitBandWidth = 0.01f;
	public float massFlag = 1f;

	public float reloadParamsFlag = 1.0f; // 1 = reload params from template

	/**
	 * Flight stats from loadFlightStats; the generators feed each to interpolate, which maps -1, 0
	 * and 1 onto a minimum, default and maximum.
	 */
	public float setSpeed = 0f;
	public float setWingLoading = 0f;
	public float setWeight = 0f;
	public float setCtlSurfaces = 0f;
	public float setWingDrag = 0f;
	public float setStall = 0f;
	public float setCG = 0f;

	public float spareCtl = 0f;
	public float spareStall = 0f;
	public float spareWeight = 0f;
	public float spareSpeed = 0f;
	public float spareCG = 0f;
	public float spareC = 0f;
	public float spareE = 0f;
	public float spareO = 0f;

	/**
	 * Holds the autopilot settings in the fields of a Dimensions object: apilotOn goes to originX,
	 * the three gains to originY, originZ and pitch, the type to minY and the three coefficients
	 * to sizeX, sizeY and speed.
	 */
	public Dimensions autopilot = new Dimensions(1);

	// breakable parts
	private ArrayList<MotionState> breakPartList = new ArrayList<MotionState>();
	/**
	 * Null until commitParts first runs; writeParamLines reads its length, so a write before any
	 * read needs commitParts first.
	 */
	public MotionState[] breakParts = null;

	/**
	 * commitParts adds a break part by this name when the parsed list has none, so breakParts
	 * always contains propdisk after that call.
	 */
	String propDiskName = "propdisk";
	String propBlade1Name = "propblade1";
	String propBlade2Name = "propblade2";

	public Vector3f dimensions = new Vector3f(1,1,.2f); // cube dimensions size
	/**
	 * A centerOfGravity line replaces this with a new vector and rebinds centerOfMass and origin
	 * to it, keeping all three the same object.
	 */
	public Vector3f centerOfGravity = new Vector3f(0,0,0);
	// centerOfGravity as the heli parts read it (kept the same object below), and what they write back for display and sound.
	public Vector3f centerOfMass = centerOfGravity, origin = centerOfGravity;
	public float speedRatio = 0, rotorSpeed = 0, rotorDelta = 0, tipX = 0, tipY = 0, tipZ = 0;
	Ac3dModelLoader sceneGroup = null;
	Node rootNode = null;
	public PhysicsPropeller[] modelParts = new PhysicsPropeller[0];
	public LiftSurface[] partGroups = new LiftSurface[0];
	public Transmitter[] transmitters = new Transmitter[0];
	public Servo[] servos = new Servo[0];
	public SimMixer[] mixers = new SimMixer[0];
	public GyroControl[] gyros = new GyroControl[0];
	public Governor[] governors = new Governor[0];
	public EngineModel[] motors = new EngineModel[0];
	public EngineSettings[] engines = new EngineSettings[0];
	public SpeedControl[] speedControls = new SpeedControl[0];
	public BatteryPart[] batteries = new BatteryPart[0];
	public FuelTank[] fuelTanks = new FuelTank[0];
	public Receiver[] receivers = new Receiver[0];

	// landing gear parameters
	float mainGearBounce = 0.6f;
	float mainGearFriction = 0.08f;
	float mainGearFrictionOrt = 1.1f;
	float mainGearSpring = 100f;
	float noseGearBounce = 0.6f;
	float noseGearFriction = 0.08f;
	float noseGearFrictionOrt = 1.1f;
	float noseGearSpring = 100f;
	float tailGearBounce = 0.6f;
	float tailGearFriction = 0.08f;
	float tailGearFrictionOrt = 1.1f;
	float tailGearSpring = 100f;
	float noseGearTurnRatio = 0.2f;
	float tailGearTurnRatio = 1.0f;
	// PlaneModel2 reads the contact tables and point indexes under these names; each holds the same array or index.
	public Point3f[] contactPoints = points, worldContacts = initialPoints;
	public float[] contactHeights = pointScalars, contactDistances = pointWeights;
	/**
	 * The int aliases hold the values the index fields had at construction and are not updated
	 * afterwards by any method here.
	 */
	int contactCount = pointCount, tailIndex = tWheelIdx, leftWingIndex = flWheelIdx, rightWingIndex = frWheelIdx, leftGearIndex = rWingTipIdx;
	int rightGearIndex = lWingTipIdx, noseGearIndex = tailEndIdx, tailGearIndex = noseTipIdx;
	// PlaneModel reads the contact heights, point velocities and point indexes under these names.
	public float[] contactDepths = pointScalars; public Vector3f[] contactVelocities = pointVectors;
	int leftIndex = flWheelIdx, rightIndex = frWheelIdx, noseIndex = tailTopIdx, topIndex = rWingTipIdx, bottomIndex = lWingTipIdx, backIndex = tailEndIdx, frontIndex = noseTipIdx;
	// Wing position and pitch pivot PlaneModel works out from the model's parts.
	public float wingX = 0f, pitchCenter = 0f;
	// Rotor sound climb rate PlaneModel2 sets after a crash.
	public float climbRate = 0f;
	// Set by the heli model when a crash or water cuts the engine, cleared on reset.
	public float engineCut = 0f;

	/**
	 * Maps each section name to an OptionSpec of its lines; parseParamSections replaces the whole
	 * table, and writeParamsSectioned replaces the params entry and writes every entry back.
	 */
	public Hashtable sections = new Hashtable();
	/**
	 * Sections open with a line starting '#begin name' and close with '#end name', the name being
	 * the second space-separated word.
	 */
	String sectionBeginMarker = "#begin";
	String sectionEndMarker = "#end";

	/**
	 * Publishes the break and render parts collected by parseParamLine as arrays, making sure a
	 * propdisk break part exists; both readers call it after all lines are parsed.
	 */
	public void commitParts() {

		// found works as a flag: it becomes 1 once any collected entry is named propdisk.
		float found = 0f;

		for (MotionState partInfo : breakPartList) {
			if (partInfo.getName().equals(propDiskName))
				found = 1f;
		}

		// Without one, a propdisk entry is appended using fixed default arguments.
		if (found == 0f)
			breakPartList.add(new MotionState(10f,propDiskName,0f,0f,0f,0f, 1.0f));

		// Publishing and then clearing means a second call with no new parse lines leaves
		// breakParts holding only the default propdisk entry and renderParts empty.
		breakParts = breakPartList.toArray(new MotionState[0]);

		breakPartList.clear();

		renderParts = renderPartList.toArray(new RenderPart[0]);

		renderPartList.clear();
	}

	/**
	 * Only pointVectors is filled here; points and initialPoints hold nulls until
	 * resetDefaultPoints, loadPointsFromTable or setHeliPoints runs, so a computeFloatPlane call
	 * before then fails inside its own catch.
	 */
	public PlaneData(FlightModel setvis) {
		settings = setvis;
		for (int i = 0; i < pointCount; i++) {
			pointVectors[i] = new Vector3f();
		}
	}

	/**
	 * Switches to a 6 point layout: five given points plus a center averaged from slots 1-4.
	 */
	public void setHeliPoints(Point3f slot1Point, Point3f slot2Point, Point3f slot3Point, Point3f slot4Point, Point3f slot0Point) {

		// Replaces every point array with a 6-slot one and moves the center to index 5, so
		// references to the old arrays no longer see updates. The parameters come in slot order 1,
		// 2, 3, 4, 0.
		pointCount = 6;
		centerIdx = 5;
		points = new Point3f[pointCount];
		initialPoints = new Point3f[pointCount];
		tempPoints = new Point3f[pointCount];
		pointVectors = new Vector3f[pointCount];
		pointScalars = new float[pointCount];

		// Each point is copied into a new Point3f, so later changes to the caller's points do not
		// move these.
		points[slot0Idx] = new Point3f(slot0Point);
		points[slot1Idx] = new Point3f(slot1Point);
		points[slot2Idx] = new Point3f(slot2Point);
		points[slot3Idx] = new Point3f(slot3Point);
		points[slot4Idx] = new Point3f(slot4Point);

		points[centerIdx] = new Point3f();

		// The center is the mean of slots 1 to 4 plus floatsOffset; four corners at y -0.2 with
		// the default offset -0.1 put it at y -0.3.
		points[centerIdx].x = (points[slot1Idx].x + points[slot2Idx].x + points[slot3Idx].x + points[slot4Idx].x) / 4f;
		points[centerIdx].y = (points[slot1Idx].y + points[slot2Idx].y + points[slot3Idx].y + points[slot4Idx].y) / 4f + floatsOffset;
		points[centerIdx].z = (points[slot1Idx].z + points[slot2Idx].z + points[slot3Idx].z + points[slot4Idx].z) / 4f;

		// The normal is the cross product of slot1 minus slot3 and slot1 minus slot2; slots 1, 2
		// and 3 need to span a plane, since collinear ones give a zero vector that normalize turns
		// into NaN components.
		Vector3f temp1 = new Vector3f();
		temp1.set(points[slot1Idx]);
		temp1.sub(points[slot3Idx]);

		Vector3f temp2 = new Vector3f();
		temp2.set(points[slot1Idx]);
		temp2.sub(points[slot2Idx]);
		planeNormal.scale(0.0f);
		planeNormal.cross(temp1, temp2);
		planeNormal.normalize();

		// Flipping keeps the normal pointing up, with positive y, whichever winding order the
		// slots were given in.
		if (planeNormal.y < 0)
			planeNormal.scale(-1f);

		// Without floats the tilted plane is dropped: the center keeps its averaged x and z but
		// takes floatsOffset as its height, and the normal points straight up.
		if (useFloats == 0) {
			points[centerIdx].y = floatsOffset;
			planeNormal.set(0f, 1f, 0f);
		}

		System.out.println("PlaneData: setHeliColPoints: heli floats normal=" + planeNormal);

		// The snapshot is taken last so the copies include the finished center point.
		for (int i = 0; i < pointCount; i++) {
			initialPoints[i] = new Point3f(points[i]);
		}

	}

	/**
	 * Prints 100 samples of a damped cosine, exp(-0.3 t) times cos(w0 t), for t from about 0.1 to
	 * 10.0, to standard output; it changes no field.
	 */
	public void printDampingCurve() {
		float springK = 1;
		float mass = 1f;
		float dampCoef = 0.3f;

		float origin = 0;
		float vel0 = 0;
		float timeA = 0;
		float x0 = 1;
		float time = 0;

		// With spring constant 1 and mass 1, w0 comes out as 1.
		float w0 = (float) Math.sqrt(springK / mass);

		float value = 0;
		for (int i = 0; i < 100; i++) {

			// time grows by repeated float addition of 0.1, so later samples drift slightly from
			// exact tenths.
			time += 0.1f;

			// For the first sample, t = 0.1: exp(-0.03) ≈ 0.9704 times cos(0.1) ≈ 0.9950 gives
			// about 0.9656.
			value = (float) Math.exp(-dampCoef * time) * (float) Math.cos(w0 * time);

			System.out.println(value);
		}
	}

	/**
	 * Restores the built-in ten-point plane layout, then derives the center and normal from it. It
	 * writes into the existing arrays rather than allocating new ones, so it relies on the
	 * ten-slot arrays from construction.
	 */
	public void resetDefaultPoints() {

		pointCount = 10;
		centerIdx = 9;
		// Every slot, the center included, gets a new point before the named ones are overwritten;
		// the cg slot lands at the origin.
		for (int i = 0; i < pointCount; i++) {
			points[i] = new Point3f();
		}

		points[flWheelIdx] = new Point3f(-0.248f, -0.283f, 0.192f);
		points[frWheelIdx] = new Point3f(-0.248f, -0.284f, -0.186f);
		points[tWheelIdx] = new Point3f(0.743f, -0.064f, 0.003f);
		points[rWingTipIdx] = new Point3f(-0.052f, -0.043f, -0.708f);
		points[lWingTipIdx] = new Point3f(-0.048f, -0.054f, 0.724f);
		points[tailEndIdx] = new Point3f(0.904f, 0.018f, 0.002f);
		points[tailTopIdx] = new Point3f(0.716f, 0.25f, -0.008f);
		points[noseTipIdx] = new Point3f(-0.433f, 0.021f, -0f);
		points[cgIdx] = new Point3f(0.0f, 0.0f, 0.0f);
		// The center slot is filled by computeFloatPlane, so this call must come after the wheel
		// points are set.
		computeFloatPlane();
		// Copies are taken after the center exists so initialPoints holds the full layout.
		for (int i = 0; i < pointCount; i++) {
			initialPoints[i] = new Point3f(points[i]);
		}
	}

	/**
	 * Builds planeNormal and the center point from the two front wheels and the tail wheel,
	 * reading the slots at flWheelIdx, frWheelIdx and tWheelIdx, so those must be set first.
	 */
	public void computeFloatPlane() {
		try {

			// The center gets a new object on each call, so any holder of the previous center
			// point keeps its old value.
			points[centerIdx] = new Point3f();
			Vector3f temp1 = new Vector3f();
			temp1.set(points[flWheelIdx]);
			temp1.sub(points[frWheelIdx]);

			Vector3f temp2 = new Vector3f();
			temp2.set(points[flWheelIdx]);
			temp2.sub(points[tWheelIdx]);
			planeNormal.scale(0.0f);
			planeNormal.cross(temp1, temp2);
			// Zeroing z before normalizing leaves a normal in the x-y plane, so the float plane
			// can pitch but not roll.
			planeNormal.z = 0f;
			planeNormal.normalize();

			if (planeNormal.y < 0)
				planeNormal.scale(-1f);

			System.out.println("PlaneData: loadPoints: heli floats normal=" + planeNormal);

			// The center is the unit normal scaled by the mean wheel height plus floatsOffset.
			// With the default points the normal is about (-0.216, 0.976, 0), the mean height
			// -0.210, the factor -0.310, and the center about (0.067, -0.303, 0).
			points[centerIdx].set(planeNormal);
			points[centerIdx].z = 0f;
			points[centerIdx].scale((points[flWheelIdx].y + points[frWheelIdx].y + points[tWheelIdx].y) / 3f + floatsOffset);

			// In the default useFloats 0 case the center above becomes (0.067, -0.1, 0) and the
			// normal (0, 1, 0).
			if (useFloats == 0) {
				points[centerIdx].y = floatsOffset;
				planeNormal.set(0f, 1f, 0f);
			}

		} catch (Exception ex) {
			// Any exception, such as null wheel points before a layout exists, ends here after
			// being logged; planeNormal and the center may then be left partly updated.
			System.out.println("PlaneData: loadPlaneFloat Data exception " + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Overrides the eight named collision points from a table of Point3f values keyed by the
	 * COORD_ names, then recomputes the float plane; the cg key is handled separately by
	 * loadCgFromTable.
	 */
	public void loadPointsFromTable(Hashtable wheelcoord) {

		pointCount = 10;
		centerIdx = 9;

		for (int i = 0; i < pointCount; i++) {
			if (points[i] != null) 
				System.out.println("loadPoints start p["+i+"]="+points[i]);
		}

		Point3f temppoint = null;

		// Each found point is stored by reference, so the table and points share that Point3f
		// object. A missing key keeps whatever the slot held, null if no layout was set before. A
		// value under a key that is not a Point3f fails the cast and throws out of the method.
		temppoint = (Point3f) wheelcoord.get(flWheelKey);
		if (temppoint != null)
			points[flWheelIdx] = temppoint;
		else
			System.out.println("Default value taken for " + flWheelKey);

		temppoint = (Point3f) wheelcoord.get(frWheelKey);
		if (temppoint != null)
			points[frWheelIdx] = temppoint;
		else
			System.out.println("Default value taken for " + frWheelKey);

		temppoint = (Point3f) wheelcoord.get(tWheelKey);
		if (temppoint != null)
			points[tWheelIdx] = temppoint;
		else
			System.out.println("Default value taken for " + tWheelKey);

		temppoint = (Point3f) wheelcoord.get(lWingTipKey);
		if (temppoint != null)
			points[lWingTipIdx] = temppoint;
		else
			System.out.println("Default value taken for " + lWingTipKey);

		temppoint = (Point3f) wheelcoord.get(rWingTipKey);
		if (temppoint != null)
			points[rWingTipIdx] = temppoint;
		else
			System.out.println("Default value taken for " + rWingTipKey);

		temppoint = (Point3f) wheelcoord.get(tailEndKey);
		if (temppoint != null)
			points[tailEndIdx] = temppoint;
		else
			System.out.println("Default value taken for " + tailEndKey);

		temppoint = (Point3f) wheelcoord.get(tailTopKey);
		if (temppoint != null)
			points[tailTopIdx] = temppoint;
		else
			System.out.println("Default value taken for " + tailTopKey);

		temppoint = (Point3f) wheelcoord.get(noseTipKey);
		if (temppoint != null)
			points[noseTipIdx] = temppoint;
		else
			System.out.println("Default value taken for " + noseTipKey);

		// The flag is set whether or not any key matched.
		pointsLoaded = true;

		// Unlike resetDefaultPoints, initialPoints is not refreshed here, so it still holds the
		// copies from the last full layout build.
		computeFloatPlane();
		for (int i = 0; i < pointCount; i++) {
			if (points[i] != null) 
				System.out.println("loadPoints loaded p["+i+"]="+points[i]);
		}

	}

	/**
	 * Only the cg slot changes; with no cg entry the slot keeps its value, which is still printed.
	 */
	public void loadCgFromTable(Hashtable wheelcoord) {

		Point3f temppoint = null;

		temppoint = (Point3f) wheelcoord.get(cgKey);
		if (temppoint != null)
			points[cgIdx] = temppoint;

		System.out.println("cg="+points[cgIdx]);

	}

	/**
	 * Copies one file byte for byte, creating or truncating the target; both names are plain file
	 * system paths, and any failure is printed rather than thrown.
	 */
	public static void copyFile(String fileNameA, String fileNameB) {
		System.out.println("copyFile: "+fileNameA+" to "+fileNameB);
		FileInputStream fin = null;
		FileOutputStream fout = null;
		try {
			File finFile = new File(fileNameA);
			File foutFile = new File(fileNameB);

			// The source is opened before the target, so a missing source throws before the target
			// file is created or truncated.
			fin = new FileInputStream(finFile);
			fout = new FileOutputStream(foutFile);

			System.out.println(finFile.getAbsolutePath());
			System.out.println(foutFile.getAbsolutePath());

			int b;
			// read returns -1 only at end of file, which ends the loop; each byte goes straight
			// through the unbuffered streams.
			while ((b = fin.read()) != -1) {
				fout.write(b);
			}
			fin.close();
			fout.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// close on a stream already closed in the try does nothing more; these repeat closes
			// cover the paths where an exception skipped the first ones.
			try {
				if (fin != null)
					fin.close();
			} catch (Exception e) {
			}
			try {
				if (fout != null)
					fout.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Reads a classpath resource through the system class loader and returns its lines trimmed; it
	 * opens the URL's path with FileReader, so the resource has to be a plain file on disk.
	 */
	public static String[] readResourceLines(String filename) {
		Vector vect = null;
		int num = 0;
		vect = new Vector();
		int idx = 0;
		try {

			// getSystemResource returns null for a missing name; the exception that follows is
			// caught and printed, and an empty array is returned.
			String path = ClassLoader.getSystemResource(filename).getFile();
			// Windows file URLs give paths like '/C:/dir/file'; a colon at index 2 marks that
			// case, and dropping the leading slash yields 'C:/dir/file'.
			if (path.indexOf(':') == 2)
				path = path.substring(1);

			path = SceneUtil.decodeSpaces(path);
			
			LineNumberReader lreader = new LineNumberReader(new FileReader(path));
			boolean anotherline = true;
			while (anotherline) {
				String aline = lreader.readLine();
				if (aline != null) {
					vect.add(num, aline);
					num++;
				} else {
					anotherline = false;
				}
			}
			lreader.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println(ex);
		}

		// Only lines read before any failure are returned, each trimmed, which strips the
		// three-space indent writeParamsSectioned puts on section lines.
		String[] stringarray = new String[num];
		for (idx = 0; idx < num; idx++) {
			stringarray[idx] = (String) vect.get(idx);
			stringarray[idx] = stringarray[idx].trim();
		}
		return stringarray;
	}

	/**
	 * Splits trimmed lines into named sections, each the lines strictly between a #begin name line
	 * and the next #end line with the same name, and stores each as an OptionSpec in a fresh
	 * sections table.
	 */
	public void parseParamSections(String[] apropitems) {
		sections = new Hashtable();
		int start=-1;
		int end=-1;
		String startName=null;
		String endName=null;
		String[] alines = null;
		String aline=null;
		int linesLen=0;
		
		for (int i = 0; i < apropitems.length; i++) {
			aline=apropitems[i];
			// indexOf == 0 is a prefix test, so '#beginner x' also opens a section; lines must
			// already be trimmed, as readResourceLines returns them.
			if (aline.indexOf(sectionBeginMarker) == 0)
			{
						String[] items = aline.split(" ");
						if (items != null && (items.length >= 2)) {
							start=i;
							startName = items[1];
						}
			}
			if (aline.indexOf(sectionEndMarker) == 0)
			{
				String[] items = aline.split(" ");
				if (items != null && (items.length >= 2)) {
					end=i;
					endName = items[1];
				}
				// A section closes only when the #end name equals the open name and the #begin
				// came earlier; an #end with another name is ignored and the section stays open. A
				// second #begin before the #end replaces the open start, dropping the first.
				if(startName!=null && startName.equals(endName)
					&& start>=0 && start<i)
				{
					// The body is the lines strictly between the markers: #begin at 3 and #end at
					// 7 give 7 - 3 - 1 = 3 lines, 4 to 6; a section with nothing inside gives a
					// zero-length array.
					alines = new String[i-start-1];
					linesLen=0;
					for (int j = start+1; j < i; j++ ) 
					{
						aline=apropitems[j];
						alines[linesLen]=aline;
						linesLen++;
					}
						OptionSpec aspec = new OptionSpec(alines);
						// A repeated section name replaces the earlier entry in the table.
						sections.put(startName, aspec);
						start=-1;
						startName=null;
				}
			}
		}
	}
	
	/**
	 * Entry point for reading a model's params: checks the version the model files report and
	 * either hands off to readParamsLegacy or reads the params section of the sectioned file.
	 * Other sections stay in the sections table so writeParamsSectioned can write them back.
	 */
	public void readParamsSectioned(String apath, String afilename) {

			// Everything runs inside one try whose catch is empty, so a failure, including a
			// version array shorter than two values, ends the read silently with fields partly
			// set.
			try {
				
				// readModelParams is asked with an empty file name; its second value is the
				// version compared with modeSix, and anything below 6 selects the flat format.
				float[] mdat = SceneUtil.readModelParams(apath, "");
				
				System.out.println("mdat 0="+mdat[0]+" mdat 1="+mdat[1]);
				if(mdat[1]<PlaneData.modeSix){
					readParamsLegacy(apath, afilename);
					return;
				}
				
				System.out.println("ver 7: pd.readParams " + apath + " name=" + afilename);
				// The static instanceCount and modelType are reset first, so a file without
				// textureMode or modelType lines leaves them at 0 rather than at a previous
				// model's values.
				FlightModel.instanceCount = 0;
				modelType = 0;
				
				String filename = "";
				filename = apath + afilename;
				
				String[] apropitems = null;
				apropitems = readResourceLines(filename);

				parseParamSections(apropitems);
				
				// A file with no params section still gets an empty one, so the loop below runs
				// zero times and the writer later has an entry to replace.
				OptionSpec aspec = (OptionSpec) sections.get("params");
				if(aspec==null){
					System.out.println("PlaneData: readParams: Warning: params file empty");
					apropitems=new String[0];
					aspec=new OptionSpec(apropitems);
					sections.put("params", aspec);
				}
				String[] params=aspec.getValues();
					
				String aline;
				for (int i = 0; i < params.length; i++) {
					aline = params[i];
					// An exception from one line is dropped and the next line still runs.
					try {
						parseParamLine(aline);
					} catch (Exception e) {
					}
				}

	                
				// apilotOn is normalized: only 2 survives, and any other value, 1 included,
				// becomes 0.
				if (autopilot.originX != 2f) {
					autopilot.originX = 0.0f;
				}

				// Both steps need the parsed values: the float plane uses floatsOffset and
				// useFloats, and commitParts publishes the parts the lines collected.
				computeFloatPlane();

				commitParts();

				// From version 4 the live coefficients equal the raw ones; below it they are
				// doubled and scaled by the rate percent, so elevCoef 1.5 with elevRate 50 gives 2
				// × 1.5 × 0.5 = 1.5, and with elevRate 100 gives 3.
				if (verNumber >= modeFour) {
					elevCoefLive = elevCoef;
					aelCoefLive = aelCoef;
					ruderCoefLive = ruderCoef;
				} else {
					elevCoefLive = 2f * elevCoef * (elevRate / 100f);
					aelCoefLive = 2f * aelCoef * (aelRate / 100f);
					ruderCoefLive = 2f * ruderCoef * (ruderRate / 100f);
				}
				
			} catch (Exception e) {
				
			}
		
	}

	/**
	 * Reads the flat format, where every line of the file is a 'name value' parameter line and
	 * there are no sections; the sections table is left as it was.
	 */
	public void readParamsLegacy(String apath, String afilename) {

		String filename = "";
		System.out.println("ver. 1-6: pd.readParams " + apath + " name=" + afilename);
		filename = apath + afilename;

		FlightModel.instanceCount = 0;
		modelType = 0;

		// SceneUtil.orderParams gets the file before it is read.
		SceneUtil.orderParams(filename);

		try {
			// A missing resource makes getSystemResource return null, and the resulting exception
			// is printed; the float plane, commitParts and live coefficient steps are then
			// skipped.
			String path = ClassLoader.getSystemResource(filename).getFile();
			if (path.indexOf(':') == 2)
				path = path.substring(1);
			path = SceneUtil.decodeSpaces(path);

			LineNumberReader lreader = new LineNumberReader(new FileReader(path));
			boolean anotherline = true;
			System.out.println("pd.readParams " + apath + " name=" + path + " found, reading");
			String aline;
			while (anotherline) {
				aline = lreader.readLine();
				if (aline != null) {
					try {
						// Each line of the file, blank ones included, goes to parseParamLine,
						// which skips what it cannot use.
						parseParamLine(aline);
					} catch (Exception e) {
					}
				} else {
					anotherline = false;
				}
			}

			// Same post-processing as the sectioned reader, in the same order.
			if (autopilot.originX != 2f) {
				autopilot.originX = 0.0f;
			}

			computeFloatPlane();

			commitParts();

			if (verNumber >= modeFour) {
				elevCoefLive = elevCoef;
				aelCoefLive = aelCoef;
				ruderCoefLive = ruderCoef;
			} else {
				elevCoefLive = 2f * elevCoef * (elevRate / 100f);
				aelCoefLive = 2f * aelCoef * (aelRate / 100f);
				ruderCoefLive = 2f * ruderCoef * (ruderRate / 100f);
			}

			lreader.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println(ex);
		}
	}
	
	/**
	 * Applies one 'name value' line to the matching field. Names are compared with equals, so they
	 * are case sensitive, and an unknown name changes nothing except through the demo override
	 * below.
	 */
	private void parseParamLine(String aline)
	{
				// Any exception from the line, including too few tokens or a short vector, lands
				// in the empty outer catch, so a bad line is skipped without a message.
				try {
					StringTokenizer tokens = new StringTokenizer(aline, " ");
					String aword = tokens.nextToken();
					String param = tokens.nextToken();
					// A value that is not a number leaves dval at 0, so 'maxSpeed fast' sets
					// maxSpeed to 0; the two model name keys take param as it is.
					Double dval = new Double(0);
					try {
						dval = new Double(param);
					} catch (Exception ee) {
					}

					// The tests are independent ifs, not an else chain, so every name is checked
					// against all of the keys.
					if (aword.equals("renderFlag"))
						renderFlag = dval.floatValue();
					if (aword.equals("renderEnvBlend"))
						renderEnvBlend = dval.floatValue();
					if (aword.equals("retractType"))
						retractType = dval.floatValue();
					if (aword.equals("physicsMode"))
						physicsMode = dval.floatValue();
					if (aword.equals("modelType"))
						modelType = dval.floatValue();
					if (aword.equals("paramModelName"))
						paramModelName = param;
					if (aword.equals("modelName"))
						modelName = param;
					if (aword.equals("verNumber"))
						verNumber = dval.floatValue();
					if (aword.equals("maxSpeed"))
						maxSpeed = dval.floatValue();
					if (aword.equals("cruseSpeed"))
						cruseSpeed = dval.floatValue();
					if (aword.equals("maxThrust"))
						maxThrust = dval.floatValue();
					if (aword.equals("slowSpeed"))
						slowSpeed = dval.floatValue();
					if (aword.equals("pElev"))
						pElev = dval.floatValue();
					if (aword.equals("pWingCG"))
						pWingCG = dval.floatValue();
					if (aword.equals("pRuder"))
						pRuder = dval.floatValue();
					if (aword.equals("pBodyCG"))
						pBodyCG = dval.floatValue();
					if (aword.equals("tRolSpeedLimit"))
						tRolSpeedLimit = dval.floatValue();
					if (aword.equals("tRolCoef"))
						tRolCoef = dval.floatValue();
					if (aword.equals("tRolFlag"))
						tRolFlag = dval.floatValue();
					if (aword.equals("ruderWashCoef"))
						ruderWashCoef = dval.floatValue();
					if (aword.equals("ruderCoef"))
						ruderCoef = dval.floatValue();
					if (aword.equals("ruderRotInertiaCoef"))
						ruderRotInertiaCoef = dval.floatValue();
					if (aword.equals("elevWashCoef"))
						elevWashCoef = dval.floatValue();
					if (aword.equals("elevCoef"))
						elevCoef = dval.floatValue();
					if (aword.equals("wingChordCoef"))
						wingChordCoef = dval.floatValue();
					if (aword.equals("aelChordCoef"))
						aelChordCoef = dval.floatValue();
					if (aword.equals("aelDragCoef"))
						aelDragCoef = dval.floatValue();
					if (aword.equals("elevRotInertiaCoef"))
						elevRotInertiaCoef = dval.floatValue();
					if (aword.equals("aelRotInertiaCoef"))
						aelRotInertiaCoef = dval.floatValue();
					if (aword.equals("aelWashCoef"))
						aelWashCoef = dval.floatValue();
					if (aword.equals("aelCoef"))
						aelCoef = dval.floatValue();
					if (aword.equals("stallCoef"))
						stallCoef = dval.floatValue();
					if (aword.equals("stallGForceLimit"))
						stallGForceLimit = dval.floatValue();
					if (aword.equals("aelRate"))
						aelRate = dval.floatValue();
					if (aword.equals("elevRate"))
						elevRate = dval.floatValue();
					if (aword.equals("ruderRate"))
						ruderRate = dval.floatValue();
					if (aword.equals("aelExpo"))
						aelExpo = dval.floatValue();
					if (aword.equals("elevExpo"))
						elevExpo = dval.floatValue();
					if (aword.equals("ruderExpo"))
						ruderExpo = dval.floatValue();
					if (aword.equals("liftConst"))
						liftConst = dval.floatValue();
					if (aword.equals("bodyWingSize"))
						bodyWingSize = dval.floatValue();
					if (aword.equals("bodyLiftCoef"))
						bodyLiftCoef = dval.floatValue();
					if (aword.equals("bodyDragCoef"))
						bodyDragCoef = dval.floatValue();
					if (aword.equals("bodyInducedDragCoef"))
						bodyInducedDragCoef = dval.floatValue();
					if (aword.equals("wingWingSize"))
						wingWingSize = dval.floatValue();
					if (aword.equals("wingLiftCoef"))
						wingLiftCoef = dval.floatValue();
					if (aword.equals("wingDragCoef"))
						wingDragCoef = dval.floatValue();
					if (aword.equals("wingInducedDragCoef"))
						wingInducedDragCoef = dval.floatValue();
					if (aword.equals("flatSpinCoef"))
						flatSpinCoef = dval.floatValue();
					if (aword.equals("frontDragCoef"))
						frontDragCoef = dval.floatValue();
					if (aword.equals("wingCoef1"))
						wingCoef1 = dval.floatValue();
					if (aword.equals("wingCoef2"))
						wingCoef2 = dval.floatValue();
					if (aword.equals("wingStallDeg"))
						wingStallDeg = dval.floatValue();
					if (aword.equals("surfacePropWashStallDeg"))
						surfacePropWashStallDeg = dval.floatValue();
					if (aword.equals("wingCGCoef"))
						wingCGCoef = dval.floatValue();
					if (aword.equals("bodyCGCoef"))
						bodyCGCoef = dval.floatValue();
					if (aword.equals("hoverCGCoef"))
						hoverCGCoef = dval.floatValue();
					if (aword.equals("hoverCGAngle"))
						hoverCGAngle = dval.floatValue();
					if (aword.equals("elevCompCoef"))
						elevCompCoef = dval.floatValue();
					if (aword.equals("elevCompFlag"))
						elevCompFlag = dval.floatValue();
					if (aword.equals("dihedralCoef"))
						dihedralCoef = dval.floatValue();
					if (aword.equals("dihedralRudCoef"))
						dihedralRudCoef = dval.floatValue();
					if (aword.equals("dihedralElevCoef"))
						dihedralElevCoef = dval.floatValue();
					if (aword.equals("dihedralFlag"))
						dihedralFlag = dval.floatValue();
					if (aword.equals("highWingCoef"))
						highWingCoef = dval.floatValue();
					if (aword.equals("highWingFlag"))
						highWingFlag = dval.floatValue();
					if (aword.equals("tailDrager"))
						tailDragerCoef = dval.floatValue();
					if (aword.equals("maxAelerRate"))
						maxAelerRate = dval.floatValue();
					if (aword.equals("maxRolRate"))
						maxRolRate = dval.floatValue();
					if (aword.equals("maxTumbleRate"))
						maxTumbleRate = dval.floatValue();
					if (aword.equals("maxRotRate"))
						maxRotRate = dval.floatValue();
					if (aword.equals("xResistanceCoef"))
						xResistanceCoef = dval.floatValue();
					if (aword.equals("yResistanceCoef"))
						yResistanceCoef = dval.floatValue();
					if (aword.equals("zResistanceCoef"))
						zResistanceCoef = dval.floatValue();
					if (aword.equals("modelMass"))
						modelMass = dval.floatValue();
					if (aword.equals("xRotMass"))
						xRotMass = dval.floatValue();
					if (aword.equals("yRotMass"))
						yRotMass = dval.floatValue();
					if (aword.equals("zRotMass"))
						zRotMass = dval.floatValue();
					if (aword.equals("gravity"))
						gravity = dval.floatValue();
					if (aword.equals("landSpeed"))
						landSpeed = dval.floatValue();
					if (aword.equals("landXCoef"))
						landXCoef = dval.floatValue();
					if (aword.equals("landYCoef"))
						landYCoef = dval.floatValue();
					if (aword.equals("landZCoef"))
						landZCoef = dval.floatValue();
					if (aword.equals("landBounceCoef1"))
						landBounceCoef1 = dval.floatValue();
					if (aword.equals("landBounceCoef2"))
						landBounceCoef2 = dval.floatValue();
					if (aword.equals("colisionRotDegCoef"))
						colisionRotDegCoef = dval.floatValue();
					if (aword.equals("vertCrashSpeed"))
						vertCrashSpeed = dval.floatValue();
					if (aword.equals("planeType"))
						planeType = dval.floatValue();
					if (aword.equals("loadRealModel"))
						loadRealModel = dval.floatValue();
					// Several file names map onto differently named fields: fieldOfViewFar fills
					// nearPlane, fieldOfViewNear fills farPlane, textureMode fills the static
					// FlightModel.instanceCount, and the two zoom distances fill cameraDistance
					// and cameraHeight; writeParamLines uses the same pairing, so the values
					// round-trip.
					if (aword.equals("fieldOfView"))
						settings.fovY = dval.floatValue();
					if (aword.equals("fieldOfViewFar"))
						settings.nearPlane = dval.floatValue();
					if (aword.equals("fieldOfViewNear"))
						settings.farPlane = dval.floatValue();
					if (aword.equals("useModelInitPos"))
						useModelInitPos = dval.floatValue();
					if (aword.equals("textureMode"))
						FlightModel.instanceCount = dval.floatValue();
					if (aword.equals("startZoomDistance"))
						settings.cameraDistance = dval.floatValue();
					if (aword.equals("endZoomDistance"))
						settings.cameraHeight = dval.floatValue();
					if (aword.equals("specialMode"))
						specialMode = dval.floatValue();

					// Runs for every line that gets this far, whatever its name, so in demo mode,
					// with settings.pitch above 0, specialMode always ends up as the pitch value
					// rather than the file's.
					boolean isdemo = settings.pitch > 0;
					if (isdemo)
						specialMode = settings.pitch;

					if (aword.equals("gearSideDrag"))
						gearSideDrag = dval.floatValue();
					if (aword.equals("gearDrag"))
						gearDrag = dval.floatValue();
					if (aword.equals("bodyCrashDrag"))
						bodyCrashDrag = dval.floatValue();
					if (aword.equals("wingTipCrashDrag"))
						wingTipCrashDrag = dval.floatValue();
					if (aword.equals("frontCGWingCoef"))
						frontCGWingCoef = dval.floatValue();
					if (aword.equals("backCGWingCoef"))
						backCGWingCoef = dval.floatValue();
					if (aword.equals("frontCGBodyCoef"))
						frontCGBodyCoef = dval.floatValue();
					if (aword.equals("backCGBodyCoef"))
						backCGBodyCoef = dval.floatValue();
					if (aword.equals("tiltRotor"))
						tiltRotor = dval.floatValue();
					if (aword.equals("servoAelType"))
						servoAelType = dval.floatValue();
					if (aword.equals("servoAelSpec"))
						servoAelSpec = dval.floatValue();
					if (aword.equals("servoAelStopDist"))
						servoAelStopDist = dval.floatValue();
					if (aword.equals("servoAelBandWidth"))
						servoAelBandWidth = dval.floatValue();
					if (aword.equals("servoEleType"))
						servoEleType = dval.floatValue();
					if (aword.equals("servoEleSpec"))
						servoEleSpec = dval.floatValue();
					if (aword.equals("servoEleStopDist"))
						servoEleStopDist = dval.floatValue();
					if (aword.equals("servoEleBandWidth"))
						servoEleBandWidth = dval.floatValue();
					if (aword.equals("servoTroType"))
						servoTroType = dval.floatValue();
					if (aword.equals("servoTroSpec"))
						servoTroSpec = dval.floatValue();
					if (aword.equals("servoTroStopDist"))
						servoTroStopDist = dval.floatValue();
					if (aword.equals("servoTroBandWidth"))
						servoTroBandWidth = dval.floatValue();
					if (aword.equals("servoRudType"))
						servoRudType = dval.floatValue();
					if (aword.equals("servoRudSpec"))
						servoRudSpec = dval.floatValue();
					if (aword.equals("servoRudStopDist"))
						servoRudStopDist = dval.floatValue();
					if (aword.equals("servoRudBandWidth"))
						servoRudBandWidth = dval.floatValue();
					if (aword.equals("servoPitType"))
						servoPitType = dval.floatValue();
					if (aword.equals("servoPitSpec"))
						servoPitSpec = dval.floatValue();
					if (aword.equals("servoPitStopDist"))
						servoPitStopDist = dval.floatValue();
					if (aword.equals("servoPitBandWidth"))
						servoPitBandWidth = dval.floatValue();

					if (aword.equals("massFlag"))
						massFlag = dval.floatValue();

					if (aword.equals("useFloats"))
						useFloats = dval.floatValue();

					if (aword.equals("floatsOffset"))
						floatsOffset = dval.floatValue();
					if (aword.equals("floatsHeight"))
						floatsHeight = dval.floatValue();
					if (aword.equals("floatsWaterLineHeight"))
						floatsWaterLineHeight = dval.floatValue();
					if (aword.equals("floatsVolumeUnits"))
						floatsVolumeUnits = dval.floatValue();

					// autopilot parse
					if (aword.equals("apilotOn"))
						autopilot.originX = dval.floatValue();
					if (aword.equals("apilotAelGain"))
						autopilot.originY = dval.floatValue();
					if (aword.equals("apilotElevGain"))
						autopilot.originZ = dval.floatValue();
					if (aword.equals("apilotRudGain"))
						autopilot.pitch = dval.floatValue();
					if (aword.equals("apilotType"))
						autopilot.minY = dval.floatValue();
					if (aword.equals("apilotAelCoef"))
						autopilot.sizeX = dval.floatValue();
					if (aword.equals("apilotElevCoef"))
						autopilot.sizeY = dval.floatValue();
					if (aword.equals("apilotRudCoef"))
						autopilot.speed = dval.floatValue();

					// landing gear
					if (aword.equals("mainGearBounce"))
						mainGearBounce = dval.floatValue();
					if (aword.equals("mainGearFriction"))
						mainGearFriction = dval.floatValue();
					if (aword.equals("mainGearFrictionOrt"))
						mainGearFrictionOrt = dval.floatValue();
					if (aword.equals("mainGearSpring"))
						mainGearSpring = dval.floatValue();
					if (aword.equals("noseGearBounce"))
						noseGearBounce = dval.floatValue();
					if (aword.equals("noseGearFriction"))
						noseGearFriction = dval.floatValue();
					if (aword.equals("noseGearFrictionOrt"))
						noseGearFrictionOrt = dval.floatValue();
					if (aword.equals("noseGearSpring"))
						noseGearSpring = dval.floatValue();
					if (aword.equals("tailGearBounce"))
						tailGearBounce = dval.floatValue();
					if (aword.equals("tailGearFriction"))
						tailGearFriction = dval.floatValue();
					if (aword.equals("tailGearFrictionOrt"))
						tailGearFrictionOrt = dval.floatValue();
					if (aword.equals("tailGearSpring"))
						tailGearSpring = dval.floatValue();
					if (aword.equals("noseGearTurnRatio"))
						noseGearTurnRatio = dval.floatValue();
					if (aword.equals("tailGearTurnRatio"))
						tailGearTurnRatio = dval.floatValue();

					// smoke effect params
					if (aword.equals("smokeExostPoint"))
						smokeExostPoint = new Point3f(dval.floatValue(), new Double(tokens.nextToken()).floatValue(),
								new Double(tokens.nextToken()).floatValue());
					// Three-value lines build the new object only after all three numbers parse,
					// so a line with fewer values throws and leaves the old point or vector in
					// place.
					if (aword.equals("smokeExostVect"))
						smokeExostVect = new Vector3f(dval.floatValue(), new Double(tokens.nextToken()).floatValue(),
								new Double(tokens.nextToken()).floatValue());

					if (aword.equals("tailRotorCoord"))
						tailRotorCoord = new Vector3f(dval.floatValue(), new Double(tokens.nextToken()).floatValue(),
								new Double(tokens.nextToken()).floatValue());

					if (aword.equals("initModelPos"))
						initModelPos = new Point3f(dval.floatValue(), new Double(tokens.nextToken()).floatValue(),
								new Double(tokens.nextToken()).floatValue());
					if (aword.equals("initModelRot"))
						initModelRot = new Point3f(dval.floatValue(), new Double(tokens.nextToken()).floatValue(),
								new Double(tokens.nextToken()).floatValue());
					if (aword.equals("initSpeedVect"))
						initSpeedVect = new Vector3f(dval.floatValue(), new Double(tokens.nextToken()).floatValue(),
								new Double(tokens.nextToken()).floatValue());

					// breakConditions

					if (aword.equals("breakPart")) {
						// A breakPart line needs the name and six numbers; a shorter one throws
						// and adds nothing.
						String part = param;
						float condition = new Double(tokens.nextToken()).floatValue();
						float scale = new Double(tokens.nextToken()).floatValue();
						float cond2 = new Double(tokens.nextToken()).floatValue();
						float scale2 = new Double(tokens.nextToken()).floatValue();
						float cond3 = new Double(tokens.nextToken()).floatValue();
						float scale3 = new Double(tokens.nextToken()).floatValue();

						// optional part offset
						float part_ox = 0.0f;
						float part_oy = 0.0f;
						float part_oz = 0.0f;
						// Offsets are read one by one, so a line with only one offset keeps it and
						// leaves the other two at 0, for example a trailing 0.1 gives (0.1, 0, 0).
						try {
							part_ox = new Double(tokens.nextToken()).floatValue();
							part_oy = new Double(tokens.nextToken()).floatValue();
							part_oz = new Double(tokens.nextToken()).floatValue();
						} catch (Exception eex) {
						}
						
						MotionState apart = new MotionState(condition, part, scale, cond2, scale2, cond3, scale3, part_ox,
								part_oy, part_oz);
						// The part stays pending until commitParts copies the list into
						// breakParts.
						breakPartList.add(apart);
					}

					// renderPart takes a name and one level, with an optional second level that
					// defaults to 0.
					if (aword.equals("renderPart")) {
						String part = param;
						float breaklevelvisual = new Double(tokens.nextToken()).floatValue();
						float breaklevelvisual2d = 0.0f;
						try {
							breaklevelvisual2d = new Double(tokens.nextToken()).floatValue();
						} catch (Exception e2d) {
						}
						RenderPart rpart = new RenderPart(part, breaklevelvisual, breaklevelvisual2d);
						renderPartList.add(rpart);
					}

					// bullet cube physics params
					if (aword.equals("dimensions")) {
						dimensions = new Vector3f(dval.floatValue(), new Double(tokens.nextToken()).floatValue(),
								new Double(tokens.nextToken()).floatValue());
					}

					if (aword.equals("centerOfGravity")) {
						centerOfGravity = new Vector3f(dval.floatValue(), new Double(tokens.nextToken()).floatValue(),
								new Double(tokens.nextToken()).floatValue());
						centerOfMass = origin = centerOfGravity;
					}

					// Scratch list for the name lists below; each list line replaces the matching
					// array as a whole rather than appending to it.
					String[] nods = new String[100];

					// Names are taken until the tokens run out, so i ends as the name count:
					// 'modelReceivers r1 r2' fills nods with r1 and r2 and builds two receivers.
					// At most 100 names fit, since storing past the end of nods also ends the
					// loop.
					if (aword.equals("modelReceivers")) {
						int i = 0;
						nods[i] = param;
						boolean endcycle = true;
						while (endcycle) {
							i++;
							try {
								nods[i] = tokens.nextToken();
							} catch (Exception ee) {
								endcycle = false;
							}

						}
						receivers = new Receiver[i];
						for (int j = 0; j < i; j++) {
							receivers[j] = new Receiver(nods[j]);
						}
					}

					if (aword.equals("modelServos")) {
						int i = 0;
						nods[i] = param;
						boolean endcycle = true;
						while (endcycle) {
							i++;
							try {
								nods[i] = tokens.nextToken();
							} catch (Exception ee) {
								endcycle = false;
							}

						}
						servos = new Servo[i];
						for (int j = 0; j < i; j++) {
							servos[j] = new Servo(nods[j]);
						}
					}

					if (aword.equals("modelMixers")) {
						int i = 0;
						nods[i] = param;
						boolean endcycle = true;
						while (endcycle) {
							i++;
							try {
								nods[i] = tokens.nextToken();
							} catch (Exception ee) {
								endcycle = false;
							}

						}
						mixers = new SimMixer[i];
						for (int j = 0; j < i; j++) {
							mixers[j] = new SimMixer(nods[j]);
						}

					}

					if (aword.equals("modelTransmiters")) {
						int i = 0;
						nods[i] = param;
						boolean endcycle = true;
						while (endcycle) {
							i++;
							try {
								nods[i] = tokens.nextToken();
							} catch (Exception ee) {
								endcycle = false;
							}
						}
						transmitters = new Transmitter[i];
						for (int j = 0; j < i; j++) {
							transmitters[j] = new Transmitter(nods[j]);
						}
					}

					if (aword.equals("modelGovernors")) {
						int i = 0;
						nods[i] = param;
						boolean endcycle = true;
						while (endcycle) {
							i++;
							try {
								nods[i] = tokens.nextToken();
							} catch (Exception ee) {
								endcycle = false;
							}
						}
						governors = new Governor[i];
						for (int j = 0; j < i; j++) {
							governors[j] = new Governor(nods[j]);
						}
					}

					if (aword.equals("modelGyros")) {
						int i = 0;
						nods[i] = param;
						boolean endcycle = true;
						while (endcycle) {
							i++;
							try {
								nods[i] = tokens.nextToken();
							} catch (Exception ee) {
								endcycle = false;
							}

						}
						gyros = new GyroControl[i];
						for (int j = 0; j < i; j++) {
							gyros[j] = new GyroControl(nods[j]);
						}
					}

					if (aword.equals("modelMotors")) {
						int i = 0;
						nods[i] = param;
						boolean endcycle = true;
						while (endcycle) {
							i++;
							try {
								nods[i] = tokens.nextToken();
							} catch (Exception ee) {
								endcycle = false;
							}
						}
						motors = new EngineModel[i];
						for (int j = 0; j < i; j++) {
							motors[j] = new EngineModel(nods[j]);
						}

					}

					if (aword.equals("modelEngines")) {
						int i = 0;
						nods[i] = param;
						boolean endcycle = true;
						while (endcycle) {
							i++;
							try {
								nods[i] = tokens.nextToken();
							} catch (Exception ee) {
								endcycle = false;
							}
						}
						engines = new EngineSettings[i];
						for (int j = 0; j < i; j++) {
							engines[j] = new EngineSettings(nods[j]);
						}
					}

					if (aword.equals("modelSpeedcontrols")) {
						int i = 0;
						nods[i] = param;
						boolean endcycle = true;
						while (endcycle) {
							i++;
							try {
								nods[i] = tokens.nextToken();
							} catch (Exception ee) {
								endcycle = false;
							}
						}
						speedControls = new SpeedControl[i];
						for (int j = 0; j < i; j++) {
							speedControls[j] = new SpeedControl(nods[j]);
						}
					}

					if (aword.equals("modelBateries")) {
						int i = 0;
						nods[i] = param;
						boolean endcycle = true;
						while (endcycle) {
							i++;
							try {
								nods[i] = tokens.nextToken();
							} catch (Exception ee) {
								endcycle = false;
							}
						}
						batteries = new BatteryPart[i];
						for (int j = 0; j < i; j++) {
							batteries[j] = new BatteryPart(nods[j]);
						}
					}

					if (aword.equals("modelFueltanks")) {
						int i = 0;
						nods[i] = param;
						boolean endcycle = true;
						while (endcycle) {
							i++;
							try {
								nods[i] = tokens.nextToken();
							} catch (Exception ee) {
								endcycle = false;
							}
						}
						fuelTanks = new FuelTank[i];
						for (int j = 0; j < i; j++) {
							fuelTanks[j] = new FuelTank(nods[j]);
						}
					}

				} catch (Exception e) {
				}


	}
	
	/**
	 * Writes the sectioned format, or hands over to writeParamsLegacy when the connection version
	 * is below 6. The resource must already exist: a null URL throws from getFile, outside the
	 * try.
	 */
	// The plane models call the readers and writers by these names.
	public void readParams(String apath, String afilename) { readParamsSectioned(apath, afilename); }
	public void loadParams(String apath, String afilename) { readParamsSectioned(apath, afilename); }
	public void writeParams(String apath, String afilename) { writeParamsSectioned(apath, afilename); }
	public void storeParams(String apath, String afilename) { writeParamsSectioned(apath, afilename); }
	/**
	 * finishLoad and initParts both discard any loaded collision points and restore the built-in
	 * plane layout.
	 */
	public void finishLoad() { resetDefaultPoints(); }
	public void initParts() { resetDefaultPoints(); }
	/**
	 * Both table loaders take the eight COORD_ point keys; assignGroups reads only the cg key.
	 */
	public void setNamedNodes(Hashtable groups) { loadPointsFromTable(groups); }
	public void loadCollisionPoints(Hashtable groups) { loadPointsFromTable(groups); }
	public void assignGroups(Hashtable groups) { loadCgFromTable(groups); }

	public void writeParamsSectioned(String apath, String afilename) {

		if(settings.connection.getVersion() < 6f) {
			writeParamsLegacy(apath, afilename);
			return;
		}
		
		String filename = "";
		filename = apath + afilename;

		String sectionName = "params";
		
		URL aurl = ClassLoader.getSystemResource(filename);
		System.out.println(aurl);
		String path = aurl.getFile();
		if (path.indexOf(':') == 2)
			path = path.substring(1);
		path = SceneUtil.decodeSpaces(path);
		
		PrintWriter alog=null;
		try {
			
			// the params section is written first
			LogWriter writer=new LogWriter(sectionName);
			String[] list;

			// The lines are gathered in the LogWriter rather than written, so they can be sorted
			// and stored as the new params section before the file is opened.
			writeParamLines(writer);
			
			list=writer.getLines();
			
			// Sorting orders the lines by name, so 'aelCoef 1.0' precedes 'elevCoef 1.0' whatever
			// order writeParamLines produced them in.
			Arrays.sort(list);

			OptionSpec aspec=new OptionSpec(list);
			
			// The freshly built params section replaces the one read from the file, while all
			// other sections are kept.
			sections.put(sectionName, aspec);
			
			// The file is opened for overwrite only after the params lines are ready, so an
			// exception while gathering them leaves the old file intact.
			alog=new PrintWriter(new FileOutputStream(path,false));
			
			String paramsSectionName=sectionName;
			
			list = ((OptionSpec)sections.get(sectionName)).getValues();
			
			String name=sectionName;
			// Each section is written as '#begin name', its lines indented by three spaces, then
			// '#end name'; readResourceLines trims the indent away when the file is read back.
			alog.println(sectionBeginMarker+" "+name);
			for(int i=0; i<list.length; i++)
			{
				alog.println("   "+list[i]);
			}
			alog.println(sectionEndMarker+" "+name);
			
			// Every other section kept from the last read follows in name order, each after a
			// blank line; the params entry is skipped below since it was already written.
			String[] usedSections=(String[])sections.keySet().toArray(new String[0]);
			Arrays.sort(usedSections);
			
			if(usedSections!=null)
				for(int i=0; i<usedSections.length; i++)
				{
					name=usedSections[i];
					list = ((OptionSpec)sections.get(name)).getValues();
					if(list==null || name.equals(paramsSectionName))
						continue;

					// The value array is sorted in place before it is written.
					Arrays.sort(list);
					
					alog.println("");
					alog.println(sectionBeginMarker+" "+name);
					for(int j=0; j<list.length; j++)
					{
						alog.println("   "+list[j]);
					}
					alog.println(sectionEndMarker+" "+name);
				}
			
			alog.close();

		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println(ex);
		} finally {
			if (alog != null)
				alog.close();
		}

	}
	
	/**
	 * Writes the flat format straight to the file, then passes it to SceneUtil.orderParams.
	 */
	public void writeParamsLegacy(String apath, String afilename) {

		String filename = "";
		filename = apath + afilename;

		URL aurl = ClassLoader.getSystemResource(filename);
		System.out.println(aurl);
		String path = aurl.getFile();
		if (path.indexOf(':') == 2)
			path = path.substring(1);
		path = SceneUtil.decodeSpaces(path);

		PrintWriter alog=null;
		try {
			alog=new PrintWriter(new FileOutputStream(path,false));
			
			LogWriter writer=new LogWriter("params");
			// Here the LogWriter writes straight into the file, so lines appear in writeParamLines
			// order with no sections and no sorting.
			writer.setWriter(alog);
			writeParamLines(writer);
			
			// Closing before orderParams flushes the buffered PrintWriter, so SceneUtil sees the
			// complete file.
			alog.close();
			
			SceneUtil.orderParams(filename);

		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println(ex);
		} finally {
			if (alog != null)
				alog.close();
		}

	}
	
	/**
	 * Emits every saved parameter as a 'name value' line through the given LogWriter, choosing
	 * blocks by verNumber; each key must match the name parseParamLine tests for, or the value is
	 * lost on the next read.
	 */
	void writeParamLines(LogWriter alog)
	{
		// Files below version 4 also store the seven raw control and CG coefficients; from version
		// 4 on they are left out.
		if(verNumber < 4f){
				alog.writeLine("ruderCoef " + ruderCoef);

					alog.writeLine("frontCGBodyCoef " + frontCGBodyCoef);

					alog.writeLine("backCGBodyCoef " + backCGBodyCoef);

					alog.writeLine("elevCoef " + elevCoef);

					alog.writeLine("frontCGWingCoef " + frontCGWingCoef);

					alog.writeLine("backCGWingCoef " + backCGWingCoef);

					alog.writeLine("aelCoef " + aelCoef);
		}
		
		// Below version 6 the full aerodynamic, camera, servo and rate block is written; a version
		// 6 or later file keeps only the lines after this block, and on reading the other fields
		// keep their defaults or earlier values.
		if(verNumber < 6f){
				alog.writeLine("tailRotorCoord " + tailRotorCoord.x + " " + tailRotorCoord.y + " " + tailRotorCoord.z);
				alog.writeLine("gearSideDrag " + gearSideDrag);

				alog.writeLine("gearDrag " + gearDrag);

				alog.writeLine("bodyCrashDrag " + bodyCrashDrag);
				alog.writeLine("wingTipCrashDrag " + wingTipCrashDrag);

				alog.writeLine("maxSpeed " + maxSpeed);

				alog.writeLine("cruseSpeed " + cruseSpeed);

				alog.writeLine("maxThrust " + maxThrust);

				alog.writeLine("slowSpeed " + slowSpeed);

				alog.writeLine("pElev " + pElev);

				alog.writeLine("pWingCG " + pWingCG);

				alog.writeLine("pRuder " + pRuder);

				alog.writeLine("pBodyCG " + pBodyCG);

				alog.writeLine("tRolSpeedLimit " + tRolSpeedLimit);

				alog.writeLine("tRolCoef " + tRolCoef);

				alog.writeLine("tRolFlag " + tRolFlag);

				alog.writeLine("ruderWashCoef " + ruderWashCoef);

				alog.writeLine("ruderRotInertiaCoef " + ruderRotInertiaCoef);

				alog.writeLine("elevWashCoef " + elevWashCoef);

				alog.writeLine("elevRotInertiaCoef " + elevRotInertiaCoef);

				alog.writeLine("aelRotInertiaCoef " + aelRotInertiaCoef);

				alog.writeLine("stallCoef " + stallCoef);

				alog.writeLine("stallGForceLimit " + stallGForceLimit);

				alog.writeLine("wingChordCoef " + wingChordCoef);

				alog.writeLine("aelChordCoef " + aelChordCoef);

				alog.writeLine("aelDragCoef " + aelDragCoef);

				alog.writeLine("liftConst " + liftConst);

				alog.writeLine("bodyWingSize " + bodyWingSize);

				alog.writeLine("bodyLiftCoef " + bodyLiftCoef);

				alog.writeLine("bodyDragCoef " + bodyDragCoef);

				alog.writeLine("bodyInducedDragCoef " + bodyInducedDragCoef);

				alog.writeLine("wingWingSize " + wingWingSize);

				alog.writeLine("wingLiftCoef " + wingLiftCoef);

				alog.writeLine("wingDragCoef " + wingDragCoef);

				alog.writeLine("wingInducedDragCoef " + wingInducedDragCoef);

				alog.writeLine("frontDragCoef " + frontDragCoef);

				alog.writeLine("wingCoef1 " + wingCoef1);

				alog.writeLine("wingCoef2 " + wingCoef2);

				alog.writeLine("wingCGCoef " + wingCGCoef);

				alog.writeLine("bodyCGCoef " + bodyCGCoef);

				alog.writeLine("hoverCGCoef " + hoverCGCoef);

				alog.writeLine("hoverCGAngle " + hoverCGAngle);

				alog.writeLine("elevCompCoef " + elevCompCoef);

				alog.writeLine("elevCompFlag " + elevCompFlag);

				alog.writeLine("dihedralCoef " + dihedralCoef);

				alog.writeLine("dihedralRudCoef " + dihedralRudCoef);

				alog.writeLine("dihedralElevCoef " + dihedralElevCoef);

				alog.writeLine("dihedralFlag " + dihedralFlag);

				alog.writeLine("highWingCoef " + highWingCoef);

				alog.writeLine("highWingFlag " + highWingFlag);

				alog.writeLine("tailDrager " + tailDragerCoef);

				alog.writeLine("maxAelerRate " + maxAelerRate);

				alog.writeLine("maxRolRate " + maxRolRate);

				alog.writeLine("maxTumbleRate " + maxTumbleRate);

				alog.writeLine("maxRotRate " + maxRotRate);

				alog.writeLine("xResistanceCoef " + xResistanceCoef);

				alog.writeLine("yResistanceCoef " + yResistanceCoef);

				alog.writeLine("zResistanceCoef " + zResistanceCoef);

				alog.writeLine("xRotMass " + xRotMass);

				alog.writeLine("yRotMass " + yRotMass);

				alog.writeLine("zRotMass " + zRotMass);

				alog.writeLine("landSpeed " + landSpeed);

				alog.writeLine("landXCoef " + landXCoef);

				alog.writeLine("landYCoef " + landYCoef);

				alog.writeLine("landZCoef " + landZCoef);

				alog.writeLine("landBounceCoef1 " + landBounceCoef1);

				alog.writeLine("landBounceCoef2 " + landBounceCoef2);

				alog.writeLine("colisionRotDegCoef " + colisionRotDegCoef);

				alog.writeLine("loadRealModel " + loadRealModel);

				alog.writeLine("paramModelName " + paramModelName);

				alog.writeLine("textureMode " + FlightModel.instanceCount);

				alog.writeLine("startZoomDistance " + settings.cameraDistance);

				alog.writeLine("endZoomDistance " + settings.cameraHeight);

				alog.writeLine("fieldOfView " + settings.fovY);

				alog.writeLine("fieldOfViewFar " + settings.nearPlane);

				alog.writeLine("fieldOfViewNear " + settings.farPlane);

					alog.writeLine("tiltRotor " + tiltRotor);

					alog.writeLine("flatSpinCoef " + flatSpinCoef);

					alog.writeLine("wingStallDeg " + wingStallDeg);

					alog.writeLine("surfacePropWashStallDeg " + surfacePropWashStallDeg);

					alog.writeLine("aelWashCoef " + aelWashCoef);

					alog.writeLine("vertCrashSpeed " + vertCrashSpeed);

					alog.writeLine("aelRate " + aelRate);

					alog.writeLine("elevRate " + elevRate);

					alog.writeLine("ruderRate " + ruderRate);

					alog.writeLine("aelExpo " + aelExpo);

					alog.writeLine("elevExpo " + elevExpo);

					alog.writeLine("ruderExpo " + ruderExpo);

					alog.writeLine("physicsMode " + physicsMode);

					alog.writeLine("massFlag " + massFlag);

					alog.writeLine("floatsWaterLineHeight " + floatsWaterLineHeight);

					alog.writeLine("servoAelType " + servoAelType);

					alog.writeLine("servoAelSpec " + servoAelSpec);

					alog.writeLine("servoAelStopDist " + servoAelStopDist);

					alog.writeLine("servoAelBandWidth " + servoAelBandWidth);

					alog.writeLine("servoEleType " + servoEleType);

					alog.writeLine("servoEleSpec " + servoEleSpec);

					alog.writeLine("servoEleStopDist " + servoEleStopDist);

					alog.writeLine("servoEleBandWidth " + servoEleBandWidth);

					alog.writeLine("servoTroType " + servoTroType);

					alog.writeLine("servoTroSpec " + servoTroSpec);

					alog.writeLine("servoTroStopDist " + servoTroStopDist);

					alog.writeLine("servoTroBandWidth " + servoTroBandWidth);

					alog.writeLine("servoRudType " + servoRudType);

					alog.writeLine("servoRudSpec " + servoRudSpec);

					alog.writeLine("servoRudStopDist " + servoRudStopDist);

					alog.writeLine("servoRudBandWidth " + servoRudBandWidth);

					alog.writeLine("servoPitType " + servoPitType);

					alog.writeLine("servoPitSpec " + servoPitSpec);

					alog.writeLine("servoPitStopDist " + servoPitStopDist);

					alog.writeLine("servoPitBandWidth " + servoPitBandWidth);
			}
		
		// The lines from here on are written for every version.
		alog.writeLine("modelName " + modelName);
		
		alog.writeLine("renderFlag " + renderFlag);
			
		alog.writeLine("renderEnvBlend " + renderEnvBlend);
			
		alog.writeLine("retractType " + retractType);

		alog.writeLine("modelType " + modelType);

		alog.writeLine("verNumber " + verNumber);

		alog.writeLine("useModelInitPos " + useModelInitPos);

		alog.writeLine("initModelPos " + initModelPos.x + " " + initModelPos.y + " " + initModelPos.z);

		alog.writeLine("initModelRot " + initModelRot.x + " " + initModelRot.y + " " + initModelRot.z);

		alog.writeLine("initSpeedVect " + initSpeedVect.x + " " + initSpeedVect.y + " " + initSpeedVect.z);

		alog.writeLine("smokeExostPoint " + smokeExostPoint.x + " " + smokeExostPoint.y + " " + smokeExostPoint.z);

		alog.writeLine("smokeExostVect " + smokeExostVect.x + " " + smokeExostVect.y + " " + smokeExostVect.z);

		// a demo mode override is not saved
		boolean isdemo=settings.pitch>0;
		
		
		if(isdemo)
			specialMode=0f;
		
		alog.writeLine("specialMode " + specialMode);

		// Restoring afterwards keeps the demo value in memory; the file's own specialMode was
		// already replaced during parsing, so 0 is what gets saved in demo mode.
		if(isdemo)
			specialMode=settings.pitch;

		alog.writeLine("modelMass " + modelMass);

		alog.writeLine("gravity " + gravity);

		alog.writeLine("planeType " + planeType);

		alog.writeLine("useFloats " + useFloats);

		alog.writeLine("floatsOffset " + floatsOffset);

		alog.writeLine("floatsHeight " + floatsHeight);

		alog.writeLine("floatsVolumeUnits " + floatsVolumeUnits);

		alog.writeLine("apilotOn " + autopilot.originX);

		alog.writeLine("apilotAelGain " + autopilot.originY);

		alog.writeLine("apilotElevGain " + autopilot.originZ);

		alog.writeLine("apilotRudGain " + autopilot.pitch);

		alog.writeLine("apilotType " + autopilot.minY);

		alog.writeLine("apilotAelCoef " + autopilot.sizeX);

		alog.writeLine("apilotElevCoef " + autopilot.sizeY);

		alog.writeLine("apilotRudCoef " + autopilot.speed);

		alog.writeLine("mainGearBounce " + mainGearBounce);

		alog.writeLine("mainGearFriction " + mainGearFriction);

		alog.writeLine("mainGearFrictionOrt " + mainGearFrictionOrt);

		alog.writeLine("mainGearSpring " + mainGearSpring);

		alog.writeLine("noseGearBounce " + noseGearBounce);

		alog.writeLine("noseGearFriction " + noseGearFriction);

		alog.writeLine("noseGearFrictionOrt " + noseGearFrictionOrt);

		alog.writeLine("noseGearSpring " + noseGearSpring);

		alog.writeLine("tailGearBounce " + tailGearBounce);

		alog.writeLine("tailGearFriction " + tailGearFriction);

		alog.writeLine("tailGearFrictionOrt " + tailGearFrictionOrt);

		alog.writeLine("tailGearSpring " + tailGearSpring);

		alog.writeLine("noseGearTurnRatio " + noseGearTurnRatio);

		alog.writeLine("tailGearTurnRatio " + tailGearTurnRatio);

		// breakParts must be non-null here, which commitParts guarantees; it starts null, so
		// writing before any read needs that call.
		for (int i = 0; i < breakParts.length; i++) {
			alog.writeLine("breakPart " + breakParts[i].toParamString());
		}

		for (int i = 0; i < renderParts.length; i++) {
			alog.writeLine("renderPart " + renderParts[i].describe());
		}

		alog.writeLine("dimensions " + dimensions.x + " " + dimensions.y + " " + dimensions.z);

		alog.writeLine("centerOfGravity " + centerOfGravity.x + " " + centerOfGravity.y + " " + centerOfGravity.z);

		// Each list becomes one line, the key before the first name and a line end after the last,
		// so servos a and b give 'modelServos a b'; an empty array writes nothing, and parsing
		// then leaves that array unchanged.
		for (int i = 0; i < receivers.length; i++) {
			if (i == 0)
				alog.write("modelReceivers");
			alog.write(" " + receivers[i].getName());
			if (i == receivers.length - 1)
				alog.writeLine("");
		}

		for (int i = 0; i < servos.length; i++) {
			if (i == 0)
				alog.write("modelServos");
			alog.write(" " + servos[i].getName());
			if (i == servos.length - 1)
				alog.writeLine("");
		}

		for (int i = 0; i < mixers.length; i++) {
			if (i == 0)
				alog.write("modelMixers");
			alog.write(" " + mixers[i].getName());
			if (i == mixers.length - 1)
				alog.writeLine("");
		}

		for (int i = 0; i < gyros.length; i++) {
			if (i == 0)
				alog.write("modelGyros");
			alog.write(" " + gyros[i].getName());
			if (i == gyros.length - 1)
				alog.writeLine("");
		}

		for (int i = 0; i < governors.length; i++) {
			if (i == 0)
				alog.write("modelGovernors");
			alog.write(" " + governors[i].getName());
			if (i == governors.length - 1)
				alog.writeLine("");
		}

		// The keys modelTransmiters and modelBateries are spelled exactly as parseParamLine
		// matches them; changing one side alone breaks the round trip.
		for (int i = 0; i < transmitters.length; i++) {
			if (i == 0)
				alog.write("modelTransmiters");
			alog.write(" " + transmitters[i].getName());
			if (i == transmitters.length - 1)
				alog.writeLine("");
		}

		for (int i = 0; i < motors.length; i++) {
			if (i == 0)
				alog.write("modelMotors");
			alog.write(" " + motors[i].getName());
			if (i == motors.length - 1)
				alog.writeLine("");
		}

		for (int i = 0; i < engines.length; i++) {
			if (i == 0)
				alog.write("modelEngines");
			alog.write(" " + engines[i].getName());
			if (i == engines.length - 1)
				alog.writeLine("");
		}

		for (int i = 0; i < speedControls.length; i++) {
			if (i == 0)
				alog.write("modelSpeedcontrols");
			alog.write(" " + speedControls[i].getName());
			if (i == speedControls.length - 1)
				alog.writeLine("");
		}

		for (int i = 0; i < fuelTanks.length; i++) {
			if (i == 0)
				alog.write("modelFueltanks");
			alog.write(" " + fuelTanks[i].getName());
			if (i == fuelTanks.length - 1)
				alog.writeLine("");
		}

		for (int i = 0; i < batteries.length; i++) {
			if (i == 0)
				alog.write("modelBateries");
			alog.write(" " + batteries[i].getName());
			if (i == batteries.length - 1)
				alog.writeLine("");
		}

	}

	/**
	 * Reads flight stats lines of the form name value; unknown names are ignored, and a line with
	 * fewer than two tokens is skipped.
	 */
	public void loadFlightStats(String apath, String afilename) {

		String filename = apath + afilename;
		LineNumberReader lreader = null;
		// textureMode is reset to 0 here as well, and nothing in the stats lines sets it again.
		FlightModel.instanceCount = 0;

		SceneUtil.orderParams(filename);

		try {
			String path = ClassLoader.getSystemResource(filename).getFile();
			if (path.indexOf(':') == 2)
				path = path.substring(1);
			path = SceneUtil.decodeSpaces(path);
			
			lreader = new LineNumberReader(new FileReader(path));
			boolean anotherline = true;
			while (anotherline) {
				String aline = lreader.readLine();
				if (aline != null) {
					StringTokenizer tokens = new StringTokenizer(aline, " ");
					if (tokens.countTokens() < 2) continue;
					String aword = tokens.nextToken();
					String param = tokens.nextToken();
					// A non-numeric value leaves dval at 0, so the matching field is set to 0.
					Double dval = new Double(0);
					try {
						dval = new Double(param);
					} catch (Exception ee) {
					}

					if (aword.equals("setSpeed"))
						setSpeed = dval.floatValue();

					if (aword.equals("setWingLoading"))
						setWingLoading = dval.floatValue();

					if (aword.equals("setWeight"))
						setWeight = dval.floatValue();

					if (aword.equals("setCtlSurfaces"))
						setCtlSurfaces = dval.floatValue();

					if (aword.equals("setWingDrag"))
						setWingDrag = dval.floatValue();

					if (aword.equals("setStall"))
						setStall = dval.floatValue();

					if (aword.equals("setCG"))
						setCG = dval.floatValue();

					if (aword.equals("setReloadParams"))
						reloadParamsFlag = dval.floatValue();

					if (aword.equals("setTailDrager"))
						tailDragerSetting = dval.floatValue();

				} else {
					anotherline = false;
				}
			}
			lreader.close();
		} catch (Exception ex) {
			System.out.println(ex);
		} finally {
			try {
				if (lreader != null)
					lreader.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Writes the nine stats lines that loadFlightStats reads, then passes the file to
	 * SceneUtil.orderParams. A missing resource throws before the try.
	 */
	public void saveFlightStats(String apath, String afilename) {

		String filename = "";
		filename = apath + afilename;

		URL aurl = ClassLoader.getSystemResource(filename);
		System.out.println(aurl);
		String path = aurl.getFile();
		if (path.indexOf(':') == 2)
			path = path.substring(1);
		path = SceneUtil.decodeSpaces(path);

		try {
			PrintWriter alog=new PrintWriter(new FileOutputStream(path,false));

			alog.println("setSpeed "+setSpeed);
			alog.println("setWingLoading "+setWingLoading);
			alog.println("setWeight "+setWeight);
			alog.println("setCtlSurfaces "+setCtlSurfaces);
			alog.println("setWingDrag "+setWingDrag);
			alog.println("setStall "+setStall);
			alog.println("setCG "+setCG);
			alog.println("setReloadParams "+reloadParamsFlag);
			alog.println("setTailDrager "+tailDragerSetting);
			
			// Closing before orderParams flushes the buffered PrintWriter, so SceneUtil sees all
			// nine lines.
			alog.close();	
			SceneUtil.orderParams(filename);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println(ex);
		}
	}

	/**
	 * Checks a plain file system path relative to the working directory, unlike the readers, which
	 * resolve names on the classpath; a directory counts as missing, and any exception gives
	 * false.
	 */
	public boolean fileExists(String filename) {

		try {
	        File f = new File(filename);  
	        if(!f.exists() || !f.isFile()) {  
	            return false;
	        }else{  
	        	return true;
	        }   
		}catch (Exception ex) {
            return false;
		}
	}

	// maps a setting in [-1, 1] linearly onto min..def..max
	float interpolate(float setting, float min, float def, float max) {
		// setting -1 gives min, 0 gives def and 1 gives max; with (1, 14, 24), -0.5 gives 1 + 13 ×
		// 0.5 = 7.5 and 0.5 gives 14 + 10 × 0.5 = 19. Values outside -1 to 1 extrapolate, so 2
		// gives 34.
		if(setting<=0)
			return min+(def-min)*(setting+1f);
		else if(setting>0)
			return def+(max-def)*(setting);
		// Reached only when setting is NaN, since every other value passes one of the two tests;
		// NaN therefore maps to 0.
		return 0;
	}

	// derives the params file from the flight stats file
	public void generateParams(String copyTo) {
		// Works on this object under the name data, in order: read the stats, optionally refresh
		// the template files, read the params, overwrite the derived fields, then write params and
		// stats back.
		PlaneData data=this;

		// Nothing happens unless the stats file exists under copyTo.
		if(!fileExists(copyTo+settings.planePropFile))
			return;
		
		System.out.println("planeprop.txt found - exit");

		// modelName and planeType are saved because the params read below would replace them with
		// the values in the params file.
		String tempName = data.modelName;
		float tempType = data.planeType;

		data.loadFlightStats(copyTo, settings.planePropFile);

		String templateTo = settings.defaultModel;
		int plane = 1;

		// With reloadParamsFlag 1 the params file and parameter model from the first template are
		// copied into the default model's folder; copyFile uses file system paths while the later
		// read resolves copyTo on the classpath.
		if (reloadParamsFlag == 1f) {
			String path = "Data/PlaneTemplate" + plane;
			String from = path + "/params.txt";
			String to = "models/" +templateTo+ "/params.txt";
			copyFile(from, to);

			from = path + "/data/PlaneParamModel.ac";
			to = "models/" +templateTo+ "/data/PlaneParamModel.ac";
			copyFile(from, to);
		}
		String filename = "/params.txt";

		// This read goes through readParamsLegacy instead when the reported version is below 6.
		data.readParamsSectioned(copyTo, filename);

		data.modelName = tempName;
		data.planeType = tempType;

		// Each derived field follows its stat: setWeight -1, 0 and 1 give modelMass 1, 14 and 24,
		// and setWeight 0.5 gives 19.
		data.modelMass = interpolate(data.setWeight, 1f, 14f, 24f);

		data.gearDrag = interpolate(data.setWeight, 1f, 10f, 20f);
		data.gearSideDrag = interpolate(data.setWeight, 1f, 10f, 20f);
		data.wingTipCrashDrag = interpolate(data.setWeight, 2, 20f, 40f);
		data.bodyCrashDrag = interpolate(data.setWeight, 4f, 40f, 80f);

		data.maxThrust = interpolate(data.setWeight, 30f, 250f, 400f);

		data.cruseSpeed = interpolate(data.setSpeed, 5f, 10f, 20f);
		data.maxSpeed = interpolate(data.setSpeed, 10, 40f, 70f);
		data.landSpeed = interpolate(data.setSpeed, 4f, 8f, 16f);

		data.slowSpeed = interpolate(data.setSpeed, 2f, 8f, 16f);

		data.stallCoef = interpolate(data.setStall, 0f, 0.85f, 1.65f);
		data.wingDragCoef = interpolate(data.setWingDrag, 0.3f, 1.5f, 3.0f);
		data.frontDragCoef = interpolate(data.setWingDrag, 0.02f, 0.08f, 0.16f);

		// The wing loading stat is negated, so higher loading lowers liftConst: setWingLoading 1
		// gives interpolate(-1, ...) = 0.1, and -1 gives 4.
		data.liftConst = interpolate(-data.setWingLoading, 0.1f, 1.2f, 4f);

		data.aelWashCoef = interpolate(data.setCtlSurfaces, 0.01f, 0.2f, 0.6f);
		data.aelCoef = interpolate(data.setCtlSurfaces, 0.1f, 0.4f, 1f);

		data.elevCoef = interpolate(data.setCtlSurfaces, 1f, 90f, 350f);
		data.elevWashCoef = interpolate(data.setCtlSurfaces, 0f, 30f, 140f);

		data.ruderCoef = interpolate(data.setCtlSurfaces, 0.1f, 40f, 140f);
		data.ruderWashCoef = interpolate(data.setCtlSurfaces, 0.1f, 80f, 140f);

		// Minimum, default and maximum are all 90, so this field is 90 for any setting from -1 to
		// 1.
		data.surfacePropWashStallDeg = interpolate(data.setCtlSurfaces, 90f, 90f, 90f);
		data.wingStallDeg = interpolate(data.setCtlSurfaces, 15f, 20f, 60f);

		data.bodyCGCoef = 1f;
		data.wingCGCoef = 1f;

		data.pBodyCG = interpolate(data.setCG, -30f, 0f, 30f);

		data.pWingCG = interpolate(data.setCG, -30, 0f, 30f);

		data.elevCompCoef = interpolate(data.setWeight, 1f, 10f, 20f);
		data.elevCompFlag = 1f;

		// verNumber 1 is below 4, so writeParamLines emits every block and later reads scale the
		// live coefficients by the rates.
		data.verNumber = data.oneFloat;

		data.tailDragerCoef = data.tailDragerSetting;

		// The stats are saved after the params, writing back the values loadFlightStats read,
		// since the params read does not touch them.
		data.writeParamsSectioned(copyTo, filename);

		data.saveFlightStats(copyTo, settings.planePropFile);

	}

	// derives a version 5 params file from the flight stats file
	public void generateLegacyParams(String copyTo) {
		PlaneData data=this;

		if(!fileExists(copyTo+settings.planePropFile))
			return;
		
		System.out.println("planeprop.txt found - exit");

		String tempName = data.modelName;
		float tempType = data.planeType;

		data.loadFlightStats(copyTo, settings.planePropFile);

		String templateTo = settings.defaultModel;
		int plane = 1;

		if (reloadParamsFlag == 1f) {
			String path = "Data/PlaneTemplate" + plane;
			String from = path + "/params.txt";
			String to = "models/" +templateTo+ "/params.txt";
			copyFile(from, to);

			from = path + "/data/PlaneParamModel.ac";
			to = "models/" +templateTo+ "/data/PlaneParamModel.ac";
			copyFile(from, to);
		}
		String filename = "/params.txt";

		data.readParamsSectioned(copyTo, filename);

		data.modelName = tempName;
		data.planeType = tempType;

		// Same sequence as generateParams with different ranges plus fixed values for many fields;
		// where a field is assigned twice the last assignment wins.
		data.modelMass = interpolate(data.setWeight, 1f, 8f, 24f);
		data.gearDrag = interpolate(data.setWeight, 1f, 5f, 10f);
		data.gearSideDrag = interpolate(data.setWeight, 3f, 15f, 30f);

		data.wingTipCrashDrag = interpolate(data.setWeight, 2, 20f, 40f);
		data.bodyCrashDrag = interpolate(data.setWeight, 4f, 40f, 80f);

		data.maxThrust = interpolate(data.setWeight, 30f, 140f, 400f);

		data.xRotMass = interpolate(data.setWeight, 0.1f, 0.5f, 3f);
		data.yRotMass = interpolate(data.setWeight, 0.1f, 0.5f, 3f);
		data.zRotMass = interpolate(data.setWeight, 0.1f, 0.5f, 3f);

		data.cruseSpeed = interpolate(data.setSpeed, 5f, 40f, 90f);
		data.maxSpeed = interpolate(data.setSpeed, 10f, 80f, 170f);
		data.landSpeed = interpolate(data.setSpeed, 4f, 12f, 36f);
		data.slowSpeed = interpolate(data.setSpeed, 2f, 8f, 26f);
		// This second cruseSpeed assignment replaces the one above: setSpeed 0 gives 40 from
		// either, but setSpeed 1 now gives 80 instead of 90.
		data.cruseSpeed = interpolate(data.setSpeed, 7f, 40f, 80f);

		data.stallCoef = interpolate(data.setStall, 0f, 1f, 10f);
		// This range falls as the stat rises: setStall -1, 0 and 1 give 1, 0.1 and 0.
		data.aelDragCoef =interpolate(data.setStall, 1f, 0.1f, 0f);
		data.stallGForceLimit = 20f;

		data.wingInducedDragCoef = interpolate(data.setWingDrag, 0f, 0.1f, 0.4f);
		data.bodyInducedDragCoef = interpolate(data.setWingDrag, 0.f, 0.01f, 0.04f);
		data.frontDragCoef = 0f;

		// Wing loading is negated as in generateParams and drives wing size here; setWingLoading 0
		// gives a wing size of 1.2 and a body size of 1.2 / 5 = 0.24.
		data.wingWingSize = interpolate(-data.setWingLoading, 0.1f, 1.2f, 3.0f);
		data.bodyWingSize = data.wingWingSize / 5f;

		data.wingLiftCoef = 1.1f;
		data.wingDragCoef = 0.9f;
		data.bodyLiftCoef = 1.1f;
		data.bodyDragCoef = 0.9f;
		// wingLiftCoef ends at 1.0, replacing the 1.1 set above.
		data.wingLiftCoef = 1.0f;

		data.hoverCGAngle = 30f;

		data.hoverCGCoef = 0.1f;

		data.maxAelerRate = 500f;
		data.maxRolRate = 500f;
		data.maxRotRate = 500f;
		data.maxTumbleRate = 100f;

		data.tRolCoef = 1f;
		data.tRolFlag = 1f;

		data.useFloats = 0f;

		data.wingCoef1 = 5f;
		data.wingCoef2 = 0.1f;

		data.wingTipCrashDrag = 20f;

		data.xResistanceCoef = 3.0f;
		data.yResistanceCoef = 5.0f;
		data.zResistanceCoef = 3.0f;

		data.elevRate =interpolate(data.setCtlSurfaces, 10f, 50f, 100f);
		data.ruderRate =interpolate(data.setCtlSurfaces, 10f, 50f, 100f);
		data.aelRate =interpolate(data.setCtlSurfaces, 10f, 50f, 100f);

		data.aelExpo = 0f;
		data.elevExpo = 0f;
		data.ruderExpo = 0f;

		data.aelRotInertiaCoef = 1f;
		data.elevRotInertiaCoef = 1f;
		data.ruderRotInertiaCoef = 1f;

		// The raw control coefficients are zeroed; with verNumber 5 they are not written, since
		// that block only goes out below version 4.
		data.aelCoef = 0f;
		data.elevCoef = 0f;
		data.ruderCoef = 0f;

		data.aelWashCoef =interpolate(data.setCtlSurfaces, 0f, 0.1f, 1f);
		data.elevWashCoef =interpolate(data.setCtlSurfaces, 0f, 0.1f, 1f);
		data.ruderWashCoef =interpolate(data.setCtlSurfaces, 0f, 0.1f, 1f);

		data.aelChordCoef =interpolate(data.setCtlSurfaces, 0.1f, 5f, 15f);
		data.wingChordCoef = data.aelChordCoef * 2f;

		data.pElev =interpolate(data.setCtlSurfaces, 0.1f, 10f, 25f);
		data.pRuder =interpolate(data.setCtlSurfaces, 0.1f, 8f, 15f);
		// setCtlSurfaces 0 and setCG 0.5 give pElev 10, pWingCG 10 × 0.5 = 5 and pBodyCG -0.05 ×
		// 0.5 = -0.025.
		data.pWingCG = data.pElev * data.setCG;

		data.pBodyCG = data.bodyCGOffset * data.setCG;

		data.wingCGCoef = 1f;
		data.bodyCGCoef = 1f;

		data.elevCompCoef =interpolate(data.setWeight, 0f, 3f, 6f);
		data.elevCompFlag = 1f;

		data.verNumber = PlaneData.modeFour;

		data.tailDragerCoef = data.tailDragerSetting;

		data.backCGBodyCoef = 0f;
		data.backCGWingCoef = 0f;
		data.frontCGBodyCoef = 0f;
		data.frontCGWingCoef = 0f;


		// liftConst is fixed at 1 whatever setWingLoading is, since that stat drives wing size
		// instead.
		data.liftConst = 1f;

		// verNumber ends at 5 for the write, so the file gets the version-below-6 block, and on
		// reading the live coefficients equal the raw ones.
		data.verNumber = PlaneData.modeFive;

		data.writeParamsSectioned(copyTo, filename);

		data.saveFlightStats(copyTo, settings.planePropFile);

	}
	
}
