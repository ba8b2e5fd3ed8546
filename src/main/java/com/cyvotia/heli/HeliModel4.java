/*
 * Holds the state of a simulated model helicopter: tuning constants, throttle and pitch curves,
 * rotor and body force vectors, skid contact points, and named rotor-head parts with their physics
 * joints. The constructor builds on ModelBase, resets state, creates an OrientationSnapshot and initialises
 * partConfig in that order. attach does its work only once ready is true: it creates four
 * SpringDamper instances, calls setupParts and sets active6. detach reverses this by removing the
 * attached scene node, flushing the simulation and clearing active6. showNextPart lets a user step
 * through the loaded part names one at a time, highlighting each in turn.
 */
package com.cyvotia.heli;
import com.cyvotia.control.FlightModel;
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
import com.cyvotia.core.SampleHistory;
import com.cyvotia.core.Task;
import com.cyvotia.plane.CrashTimer;
import com.cyvotia.plane.OrientationSnapshot;
import com.cyvotia.plane.RigidBody;
import com.cyvotia.plane.PlaneData;
import com.cyvotia.core.ForceCalculator;
import com.cyvotia.core.ModelPhysics;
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
import java.io.FileOutputStream;
import java.io.PrintWriter;
import javax.vecmath.Matrix3f;
import com.cyvotia.ac3d.ModelLoader;
import com.cyvotia.core.DebugLog;
import javax.vecmath.Tuple3f;
import com.cyvotia.plane.Wing;

/**
 * Nearly all state here is per instance and starts from the defaults below; only debugTick is
 * static, so that one value is shared by every HeliModel4.
 */
public class HeliModel4 extends ModelBase {
    /**
     * These flybar and cyclic values have no access modifier, so any class in com.cyvotia.heli
     * can read and overwrite them directly, unlike the private fields that follow.
     */
    float flybarGain = 0.3F;
    float flybarDelay = 1.0F;
    float headPitchMaxRate = 1.8F;
    float headRollMaxRate = 1.4F;
    float flybarSwapRate = 1.8F;
    float cyclicInputCoef = 2.0F;
    float cyclicExpo = 0.3F;
    private float cyclicInputReduce = 1.0F;
    private float cyclicBlendCoef = 0.8F;
    private float tailBlendCoef = 0.1F;
    private float elevatorBlend = 0.0F;
    private String modelName = "";
    private OrientationSnapshot partLoader = null;
    // The physics parts read the PlaneData and the FlightModel under these names; each holds the same object.
    private PlaneData options = planeData;
    private FlightModel aero = flightModel;
    private float pitchInput = 0.0F;
    private float rollInput = 0.0F;
    private float rotorSwapRate = 0.5F;
    private float rotorHelixAngle = 0.0F;
    private float tailBased = 0.0F;
    private float tailAngleCoef = 0.5F;
    private float cyclicBased = 0.0F;
    private float rollInputCoef = 0.0F;
    private float pitchInputCoef = 1.0F;
    private float brakeCoef = 0.0F;
    private float rudderCoef = 0.0F;
    private float tailBladeRateCoef = 0.0F;
    private float headDampingCoef = 0.0F;
    private float swashRateCoef = 0.0F;
    private float autoExtra = 0.0F;
    private float lowTorque = 0.0F;
    private float drift = 0.0F;
    private float tailCrashLimit = 0.0F;
    private float tailMass = 0.0F;
    private float flybar = 0.0F;
    private float accelUp = 0.0F;
    private float autoDown = 0.0F;
    private float throttleFloor = 0.0F;
    private float throttleCeiling = 1.0F;
    private float autoThrottle = 0.0F;
    private float trimGain = 1.0F;
    /**
     * The two histories are built with different sizes, 21 for pitch and 25 for roll.
     */
    private SampleHistory pitchHistory = new SampleHistory(21);
    private SampleHistory rollHistory = new SampleHistory(25);
    private float eyeX = 0.0F;
    private float eyeY = 1.7F;
    private float eyeZ = 0.0F;
    /**
     * eyePosition copies the three float values once, when the object is created, giving (0, 1.7,
     * 0). Later assignments to eyeX, eyeY or eyeZ, including the one in the constructor, do not
     * change it.
     */
    private Point3f eyePosition = new Point3f(eyeX, eyeY, eyeZ);
    private float posX = 0.0F;
    private float posY = 0.0F;
    private float posZ = 0.0F;
    private float prevPosY = 0.0F;
    private float velocityX = 0.0F;
    private float velocityY = 0.0F;
    private float velocityZ = 0.0F;
    private float headingAngle = 0.0F;
    private float bankAngle = 0.0F;
    /**
     * maxTiltAngle is 15 × 0.017453292 = 0.2617994, which is 15 degrees in radians. tiltStep is 3
     * degrees in radians, so exactly five steps of 0.05235988 reach the limit.
     */
    private float maxTiltAngle = 0.2617994F;
    private float tiltStep = 0.05235988F;
    private float wingSweep = 60.0F;
    private float rotorDeltaAngle = 15.0F;
    private float sweepAngle = 0.0F;
    private float sweepRate = 0.0F;
    private float sweepBack = 40.0F;
    private Vector3f upAxis = new Vector3f(0.0F, 1.0F, 0.0F);
    private float axisAngleX = 0.0F;
    private float axisAngleY = 0.0F;
    private float axisAngleZ = 0.0F;
    private float lastAngleX;
    private float lastAngleY;
    private float lastAngleZ;
    private float deltaAngleX = 0.0F;
    private float deltaAngleY = 0.0F;
    private float deltaAngleZ = 0.0F;
    private String landscapeDir = "landscapes/";
    private String landscapeName = "Farm Field LRes";
    private String modelDir = "models/";
    private String modelFile = "Raptor90";
    private float elapsedTime = 0.0F;
    private float timeLimit = 10.0F;
    private float frameTime = 0.0F;
    private float tickTime = 0.0F;
    private boolean firstFrame = true;
    private long lastTick = 0L;
    private long tickInterval = 10L;
    /**
     * These arrays are sized for one 4x4 matrix (16 floats) and one quaternion (4 floats).
     */
    private float[] matrixValues = new float[16];
    private float[] quatValues = new float[4];
    /**
     * The four matrices are allocated once, together with the model, rather than being created
     * each time a matrix is needed.
     */
    private Matrix4f bodyMatrix = new Matrix4f();
    private Matrix4f rotationMatrix = new Matrix4f();
    private Matrix4f tempMatrix = new Matrix4f();
    private Matrix4f inverseMatrix = new Matrix4f();
    // Bounds start inverted so that the first point sets them
    private float maxX = -100000.0F;
    private float minX = 100000.0F;
    private float maxY = -100000.0F;
    private float minY = 100000.0F;
    private float maxZ = -100000.0F;
    private float minZ = 100000.0F;
    /**
     * boundsSize starts at zero, and the inverted min/max pairs above give no usable extent until
     * at least one point has been taken into them.
     */
    private float boundsSize = 0.0F;
    private ForceCalculator matrixHelper = new ForceCalculator();
    private Point3f bodyPosition = new Point3f();
    private Point3f prevBodyPosition = new Point3f();
    private Point3f targetPosition = new Point3f();
    private Point3f rotorHubPosition = new Point3f(0.0F, 0.0F, 0.0F);
    private Point3f tailHubPosition = new Point3f(0.0F, 0.0F, 0.0F);
    private Point3f centerOfMass = new Point3f(0.0F, 0.0F, 0.0F);
    private float pitchAngle = 0.0F;
    private float rollAngle = 0.0F;
    private float yawAngle = 0.0F;
    /**
     * Direction vectors use w = 0, so a Matrix4f transform applies only rotation and scale to them
     * and ignores translation. rotorAxis leans from straight up by a z of -0.08, about 4.6
     * degrees.
     */
    private Vector4f upVector = new Vector4f(0.0F, 1.0F, 0.0F, 0.0F);
    private Vector4f rotorAxis = new Vector4f(0.0F, 1.0F, -0.08F, 0.0F);
    private float rotorTiltLimit = 15.0F;
    /**
     * These world-space vectors and the force vectors after them all start at zero.
     */
    private Vector4f worldUp = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);
    private Vector4f worldRotorAxis = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);
    private Vector4f worldForward = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);
    private Vector4f worldSide = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);
    private Vector4f liftForce = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);
    private Vector4f dragForce = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);
    private Vector4f tailForce = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);
    private Vector4f gravityForce = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);
    private Vector4f mainThrust = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);
    private Vector4f tailThrust = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);
    private Vector3f bodyVelocity = new Vector3f(0.0F, 0.0F, 0.0F);
    private Vector4f windVelocity = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);
    private Vector3f torque = new Vector3f(0.0F, 0.0F, 0.0F);
    private float maxForce = 1E06F;
    /**
     * The volatile fields in this class get cross-thread visibility without locks: a write from
     * one thread is seen by the next read on any other thread. Compound updates such as += are
     * still not atomic.
     */
    private volatile float controlScale = 1.0F;
    private volatile float controlRate = 10.0F;
    private volatile float controlGain = 1.0F;
    private float airDensity = 1.0F;
    private float liftFactor = 0.0F;
    private float powerCoef = 0.0F;
    private float powerLimitCoef = 0.0F;
    private float rollDemand = 0.0F;
    private float pitchDemand = 0.0F;
    private float yawDemand = 0.0F;
    private float collectiveDemand = 0.0F;
    private float rollRateFiltered = 0.0F;
    private float pitchRateFiltered = 0.0F;
    private float filteredYaw;
    private float verticalRateFiltered;
    private float forwardSpeed;
    private float sideSpeed;
    private float verticalSpeed = 0.0F;
    private float speedLimit = 10.0F;
    private float autoPilotCoef = 0.0F;
    private float elapsedTime2 = 0.0F;
    private float slopeGain = 1.0F;
    private float contactDamping = 0.1F;
    /**
     * The throttle and pitch curve arrays in this group are all declared with five entries. Keep
     * their lengths equal if points are added or removed.
     */
    private float[] throttleCurve = {0.0F, 0.5F, 0.8F, 0.8F, 0.8F};
    private float[] throttleCurveGain = {1.0F, 1.0F, 1.0F, 1.0F, 1.0F};
    private float minPitch = -10.0F;
    private float maxPitch = 10.0F;
    private float pitchExpo = 1.6F;
    /**
     * pitchCurvePoints runs from -10 to 10 in steps of 5, so its ends equal minPitch and maxPitch.
     */
    private float[] pitchCurve = {-1.0F, 0.0F, 6.11F, 8.0F, 10.0F};
    private float[] pitchCurvePoints = {-10.0F, -5.0F, 0.0F, 5.0F, 10.0F};
    private float[] throttleCurveOut = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
    private float[] pitchCurveOut = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
    private float currentPitch = 0.0F;
    private Point3f startPosition = new Point3f(2.0F, 0.02F, -5.0F);
    private Point3f startRotation = new Point3f(0.0F, 2.5132742F, 0.0F);
    /**
     * Contact points use w = 1, so transforms move them with the body. All four skid points have y
     * = -0.21, the same as groundLevel. Together they span 0.43 in x (from -0.2 to 0.23) and 0.24
     * in z (from -0.12 to 0.12).
     */
    private Point4f tailEnd = new Point4f(0.9F, -0.1F, 0.0F, 1.0F);
    private Point4f frontLeftSkid = new Point4f(-0.2F, -0.21F, -0.12F, 1.0F);
    private Point4f frontRightSkid = new Point4f(-0.2F, -0.21F, 0.12F, 1.0F);
    private Point4f backLeftSkid = new Point4f(0.23F, -0.21F, -0.12F, 1.0F);
    private Point4f backRightSkid = new Point4f(0.23F, -0.21F, 0.12F, 1.0F);
    private float massScale = 1.0F;
    private float inertiaScale = 0.5F;
    private float maxRotorForce = 110000.0F;
    private float maxTailForce = 9000.0F;
    private float inducedCoef = 0.04F;
    private float dragCoef = 0.2F;
    private float bowSurface = 0.1F;
    private float enginePower = 0.006F;
    private float rotTailMass = 0.002F;
    private float groundLevel = -0.21F;
    private float rotorForceCoef = 0.025F;
    private float rotorTorqueRate = 1.0F;
    private float tailTorqueCoef = 0.35F;
    private float tailOffset = -0.25F;
    private float tailBladeAngle = 0.0F;
    private float tailBlade = 0.0F;
    private float servoAngle = 0.0F;
    private float tailPowerCoef = 50.0F;
    private float tailSweep = 35.0F;
    /**
     * topRotorSpeed takes the inherited rotorRpm value as it is at construction. Later changes to
     * rotorRpm do not reach it.
     */
    private float topRotorSpeed = rotorRpm;
    private float rotorSpeed = 0.0F;
    private float gravity = 9.81F;
    private float gustSpeed = 0.0F;
    private float gustTimer = 0.0F;
    private float altitude = 0.0F;
    private volatile float verticalForce = 0.0F;
    private float gravityCoef = 1.0F;
    private float rotorPower = 0.0F;
    private volatile float rotorTorque = 0.0F;
    private volatile float engineForce = 0.0F;
    private volatile float fuelLevel = 0.0F;
    private volatile float engineRpm;
    private float pitchShift = 0.0F;
    private float rollShift = 0.0F;
    private float yawShift = 0.0F;
    private float elevatorShift = 0.0F;
    private float tailSlopCoef = 0.5F;
    /**
     * degToRad is π/180. degToRadScaled multiplies that by the inherited topRpm, read once
     * when the object is created.
     */
    private final float stepScale = 0.017453292F;
    private final float degToRadScaled = 0.017453292F * topRpm;
    private float rotorAngle = 0.0F;
    private float rotorDiskAngle = 0.0F;
    private float tailRotorAngle = 0.0F;
    private float tailDiskAngle = 0.0F;
    private float paddleAngle = 0.0F;
    private float swashAngle = 0.0F;
    /**
     * Both tables rise in steps of 0.2 to a peak of 3.2 at index 16. After that, liftTable falls
     * away to zero, while torqueTable settles at 1.0. liftTable has 27 entries and torqueTable has
     * 26.
     */
    private float[] liftTable = {0.0F, 0.2F, 0.4F, 0.6F, 0.8F, 1.0F, 1.2F, 1.4F, 1.6F, 1.8F, 2.0F, 2.2F, 2.4F, 2.6F, 2.8F,
            3.0F, 3.2F, 2.8F, 2.3F, 1.7F, 1.2F, 0.6F, 0.2F, 0.0F, 0.0F, 0.0F, 0.0F};
    private float[] torqueTable = {0.0F, 0.2F, 0.4F, 0.6F, 0.8F, 1.0F, 1.2F, 1.4F, 1.6F, 1.8F, 2.0F, 2.2F, 2.4F, 2.6F, 2.8F,
            3.0F, 3.2F, 2.8F, 2.3F, 1.7F, 1.2F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F};
    /**
     * rotorOmega is rotorRpm / 60 × topRpm × 3. For example, with rotorRpm 1800 and topRpm
     * 1, it is 30 × 3 = 90.
     */
    private float rotorOmega = rotorRpm / 60.0F * (topRpm * 3.0F);
    /**
     * Field initialisers run top to bottom, so rotTailMass, maxPitch and rotorOmega are already
     * set when this line runs. pitchFactor is called here, before the constructor body. With
     * rotorOmega at 90, this gives 0.002 × 8100 = 16.2 times pitchFactor(10).
     */
    private float rotorInertia = rotTailMass * rotorOmega * rotorOmega * interpolateTableA(maxPitch);
    private float rotorEnergy = 0.0F;
    private float rotorLoad = 0.0F;
    private float rotorDrag = 0.0F;
    private float rotorBrake;
    private float rotSmoothCoef = 0.2F;
    private float tailSmoothCoef = 0.2F;
    private float rotSlopDelay = 15.0F;
    private float tailSlopDelay = 15.0F;
    private float glideSlope = 0.3F;
    private float slopLimit = 20.0F;
    private float groundEffectHeight = 1.5F;
    private float groundEffectRange = 1.5F;
    private float groundEffectMin = 0.2F;
    private float groundEffectMax = 1.0F;
    private float skidFriction = 0.3F;
    private float groundEffectCoef = 2.0F;
    private float mastShaft = 3.0F;
    private float mastStiffness = 1.0F;
    private float tailRotorForceCoef = 2.0F;
    private float collectiveBlend = 0.2F;
    private float paddleForceLimit = 20.0F;
    private float spinSmoothing = 1.0F;
    private float filteredSpin = 0.0F;
    /**
     * The elevator, aileron, rudder, collective and throttle groups all start with the same four
     * values: max 3.0, min 0.26, rate 0.2, step 0.01.
     */
    private float elevatorMax = 3.0F;
    private float elevatorMin = 0.26F;
    private float elevatorRate = 0.2F;
    private float elevatorStep = 0.01F;
    private float aileronMax = 3.0F;
    private float aileronMin = 0.26F;
    private float aileronRate = 0.2F;
    private float aileronStep = 0.01F;
    private float rudderMax = 3.0F;
    private float rudderMin = 0.26F;
    private float rudderRate = 0.2F;
    private float rudderStep = 0.01F;
    private float collectiveMax = 3.0F;
    private float collectiveMin = 0.26F;
    private float collectiveRate = 0.2F;
    private float collectiveStep = 0.01F;
    private float throttleMax = 3.0F;
    private float throttleMin = 0.26F;
    private float throttleRate = 0.2F;
    private float throttleStep = 0.01F;
    private Dimensions autoPilot = new Dimensions();
    private float rudderSign = -1.0F;
    /**
     * debugTick is static, so it belongs to the class rather than to each model, and every
     * instance reads and writes the same value.
     */
    private static float debugTick = 0.0F;
    private float headRate = 0.01F;
    private float headOffset = 0.0F;
    private float flybarCoef = 5.0F;
    private float rollSpin = 0.0F;
    private float pitchSpin = 0.0F;
    private float rotorSpin = 0.0F;
    private float rotorDisk;
    private boolean ready = false;
    private boolean active6 = false;
    private float accelX = 0.0F;
    private float accelY = 0.0F;
    private float accelZ = 0.0F;
    /**
     * The current and previous gyro rates are volatile, like the control and engine values above.
     */
    private volatile float gyroRollRate = 0.0F;
    private volatile float gyroPitchRate = 0.0F;
    private volatile float gyroYawRate = 0.0F;
    private volatile float prevGyroRollRate = 0.0F;
    private volatile float prevGyroPitchRate = 0.0F;
    private volatile float prevGyroYawRate = 0.0F;
    private float gyroSideSlipAngle = 0.0F;
    private Node attachedNode = null;
    ArrayList nodeList = null;
    String[] nodeNames = null;
    int nodeCount = 0;
    int nodeFrom = 0;
    int nodeTo = 0;
    /**
     * collisionList starts out empty, while the array form collisionNodes stays null until it is
     * assigned.
     */
    private ArrayList<MotionState> collisionList = new ArrayList<>();
    private MotionState[] collisionNodes = null;
    public float physicsMode = 1.0F;
    public float timeScale = 0.0F;
    com.jme.math.Vector3f vSpeed = new com.jme.math.Vector3f();
    com.jme.math.Vector3f preSpeed = new com.jme.math.Vector3f();
    com.jme.math.Vector3f maxSpeed = new com.jme.math.Vector3f();
    float bankVSpeed = 0.0F;
    float bankZSpeed = 0.0F;
    float engaged = 0.0F;
    float fireCoef = 0.0F;
    float stencilCoef = 0.0F;
    float desiredAlt = 0.0F;
    /**
     * These are the part names for the rotor head, blades and tail. The Joint, JointAxis and
     * DynamicPhysicsNode fields below follow the same parts and are all null at construction.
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
    Joint movableDiskJoint = null;
    Joint paddleDiskJoint = null;
    Joint paddle1Joint = null;
    Joint paddle2Joint = null;
    Joint headJoint = null;
    Joint tailDiskJoint = null;
    Joint spindleJoint = null;
    JointAxis spindleAxis = null;
    JointAxis tailAxis = null;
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
    float bladeFlap = 0.0F;
    float diskRadius = 0.33F;
    float paddleDiskRadius = 0.33F;
    float paddleRadius = 0.26F;
    float headRadius = 0.25F;
    float tailDiskRadius = 0.25F;
    float swashX = 0.0F;
    float swashY = 0.0F;
    float swashZ = 0.0F;
    float paddleX = 0.0F;
    float paddleY = 0.0F;
    float paddleZ = 0.0F;
    float headX = 0.0F;
    float headY = 0.0F;
    float headZ = 0.0F;
    float tailPitch = 0.0F;
    float tailPitchRate = 0.1F;
    float swashRate = 0.2F;
    Node partsNode = null;
    Hashtable partTable = null;
    com.cyvotia.ac3d.Ac3dModelLoader bodyModel = null, collisionModel = null;
    SpringDamper mainRotor = null;
    SpringDamper airflowModel = null;
    SpringDamper engine = null;
    SpringDamper gearbox = null;
    /**
     * degree holds the same value as degToRad, but it is not final, so it can be changed.
     */
    float degree = 0.017453292F;
    float rollOffset = 0.0F;
    float rollStabOffset = 0.0F;
    float pitchOffset = 0.0F;
    float pitchStabOffset = 0.0F;
    float headStabOffset = 0.0F;
    float swashOffset = 0.0F;
    float aileronOffset = 0.0F;
    float aileronStabOffset = 0.0F;
    int frameCount = 0;
    float updateInterval = 500.0F;
    Vector3f normalUp = new Vector3f(0.0F, 1.0F, 0.0F);
    Vector3f normal = new Vector3f(0.0F, 0.0F, 0.0F);
    Vector3f tangent = new Vector3f(0.0F, 0.0F, 0.0F);
    float terrainHeight = 0.0F;
    float terrainSlope = 0.0F;
    float contactDepth = 0.0F;
    float contactForce = 0.0F;
    float contactTime = 0.0F;
    float slideRate = 0.0F;
    float slideSpeed = 0.0F;
    float slideAngle = 0.0F;
    private float gyroHeading = 0.0F;
    private float flightRoll = 0.0F;
    private float flightPitch = 0.0F;
    private float flightYaw = 0.0F;
    private float gyroError = 0.0F;
    private float gyroGain = 70.0F;
    private float gyroSlopCoef = 0.5F;
    private float gyroPowerCoef = 50.0F;
    private float gyroRollGain = 1.0F;
    private float powerScale = 1.0F;
    private float impactScale = 1.0F;
    private float gyroScale = 1.0F;
    private float gyroLimit = 2.0F;
    private float tailSlopAngle = 0.0F;
    private float yaw = 0.0F;
    private float tailD = 3.1415927F;
    private float rotorShift = 0.0F;
    private float lastBladeSpeed = -999.0F;
    private float incline = 0.0F;
    private float spareBlade = 0.0F;
    float newZ = 0.0F;
    float reverse = 0.0F;

    /**
     * Construction order matters: super sets flightModel, then modelName and resetState, then the
     * OrientationSnapshot, then partConfig, then the eye height.
     */
    public HeliModel4(FlightModel flightModel) {
        super(flightModel);
        // modelName starts as an empty string, so afterwards it is exactly the fully qualified
        // class name.
        modelName = modelName + getClass().getName();
        System.out.println("=>Constrictor " + modelName);
        // resetState runs before partLoader is created and before partConfig.init is called in
        // this constructor. It can rely only on field defaults and on what super has set up.
        setSpeed(0.0F);
        // The loader is built from this.flightModel, which super has already assigned, with null
        // as its second argument.
        partLoader = new OrientationSnapshot(this.flightModel, null);
        rigidBody.reset();
        rigidBody.mode = 1;
        // This replaces the 1.7 default of eyeY with the flight model's eye height. eyePosition
        // keeps its earlier copy.
        eyeY = this.flightModel.eyeHeight;
    }

    @Override
    public void attach() {
        try {
            // Nothing happens until ready is true, and ready is false at construction. An early
            // call simply returns, leaving active6 false.
            if (!ready) {
                return;
            }
            System.out.println("=>HeliModelV4 Attach " + modelName);
            flightModel.hideMessage();
            // All four SpringDamper instances are created before setupParts runs. Each attach that
            // gets past the ready check replaces any instances from a previous call.
            mainRotor = new SpringDamper(flightModel);
            engine = new SpringDamper(flightModel);
            airflowModel = new SpringDamper(flightModel);
            gearbox = new SpringDamper(flightModel);
            applyPhysicsState(rigidBody);
            // active6 becomes true only if every step above finishes without throwing. Any
            // exception is printed, and active6 is left as it was.
            active6 = true;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    public void detach() {
        // Nulling attachedNode after detaching it makes a second detach skip this step.
        if (attachedNode != null) {
            FlightModel.app.rootNode.detachChild(attachedNode);
            attachedNode = null;
        }
        // The simulation is flushed only when both the context and its simulation exist. This lets
        // detach run before anything has been set up.
        if (getSimContext() != null && getSimContext().getOwner() != null) {
            getSimContext().getOwner().expire();
        }
        // active6 is cleared on every call, whether or not a node or simulation was present.
        active6 = false;
    }

    // Steps through the part names one at a time each time a step is requested
    private void showNextPart() {
        try {
            // A step runs only when partStep equals exactly 1.0. Resetting it to 0 at once means
            // each request advances by a single part, however often this method is called.
            if (flightModel.throttleMin == 1.0F) {
                flightModel.throttleMin = 0.0F;
                // Part names are gathered from partsNode into nodeNames whenever nodeList is null,
                // and nodeCount is taken from the resulting array.
                if (nodeList == null) {
                    ArrayList list = new ArrayList<>();
                    ModelPhysics.collectMeshNames(partsNode, list);
                    nodeNames = (String[]) list.toArray(new String[0]);
                    nodeCount = nodeNames.length;
                }
                int step = 1;
                // nodeTo is clipped to nodeCount, and nodeFrom goes back to 0 once it passes the
                // end. For example, with three names, successive steps highlight index 0, then 1,
                // then 2. With no names, both bounds are 0 and nothing is highlighted.
                nodeTo = nodeFrom + step;
                if (nodeTo >= nodeCount) {
                    nodeTo = nodeCount;
                }
                if (nodeFrom >= nodeCount) {
                    nodeFrom = 0;
                    nodeTo = Math.min(step, nodeCount);
                }
                System.out.println("0 total=" + nodeCount + " from " + nodeFrom + " to " + nodeTo);
                for (int i = nodeFrom; i < nodeTo; i++) {
                    // Each selected name is highlighted under the root node with a value of 1.0.
                    // Any exception in the step is caught and printed, and it does not reach the
                    // caller.
                    flightModel.loaderView.createNode(getNode(), nodeNames[i], 1.0F);
                }
                nodeFrom += step;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Runs one helicopter model each frame and connects it to a physics engine. update first refreshes
     * rendering, then stops early if the model is inactive, paused or frozen. Otherwise it advances a
     * crash timer and reads inputs, then steps the body in one of two ways: through the engine when
     * physicsMode is 1, or by local integration through setState and updatePhysics, with the results
     * copied back into its own fields. The engine's contact callbacks drop blade-to-spindle hits and
     * record impact data on named break parts, which finishSetup must first gather into the parts
     * array. setInitModelCoordinates activates the physics world and places the body at a given flight
     * state.
     */


    private CrashTimer crashMessage = new CrashTimer();

    /**
     * Hold cyclicPitch, cyclicRoll and collective from before the local integration step, so
     * rotate can receive only the change made during that step.
     */
    private float prevX = 0.0f;
    private float prevY = 0.0f;
    private float prevZ = 0.0f;
    /**
     * Cleared whenever setInitModelCoordinates activates the physics world.
     */
    private SampleHistory history = new SampleHistory(21);
    /**
     * In the local branch these hold the body's angularTarget times sim.bias, so dividing by
     * sim.bias on the next frame gives back the rate; that round trip needs a nonzero
     * timeStep.
     */
    private float cyclicPitch = 0.0f;
    private float cyclicRoll = 0.0f;
    private float collective = 0.0f;
    private float lastSpeed = 0.0f;
    private Point3f position = new Point3f(0.0f, 0.0f, 0.0f);
    private Vector4f accumulator = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);
    /**
     * A value of 1 or 2 stops a collision from arming the crash timer, and only 0 lets the local
     * branch call updatePhysics.
     */
    private float mode = 0.0f;
    private volatile float debugEnabled = 0.0f;
    /**
     * Filled during setup; finishSetup moves its contents into parts and empties it.
     */
    private ArrayList<MotionState> breakParts = new ArrayList<MotionState>();
    private MotionState[] parts = null;
    com.jme.math.Vector3f netForce = new com.jme.math.Vector3f();
    /**
     * The largest linear velocity seen in onCollision; netForce gets the rotated form of that
     * velocity each time a new peak is reached.
     */
    com.jme.math.Vector3f peakVelocity = new com.jme.math.Vector3f();
    com.jme.math.Vector3f currentVelocity = new com.jme.math.Vector3f();
    float initOffsetY = 0.0f;
    Node rootNode = null;
    /**
     * Starts at 500, loses 5 each frame while a crash message runs, stops at 25, and returns to
     * 500 once the timer is idle; going from 500 to 25 takes (500 - 25) / 5 = 95 frames.
     */
    float countdown = 500.0f;
    @Override
    public void nextFrame(Task task)
    {
        // Loading and refreshing happen before the early returns, so the view still refreshes
        // while the model is inactive, paused or frozen.
        showNextPart();
        getRenderer().refresh();
        if (!this.active6) {
            return;
        }
        if (sim.thrInput == 1.0f) {
            return;
        }
        if (sim.smoothing == 1.0f) {
            return;
        }
        try {
            // advance returns one of the timer's state markers, which is compared with stateArmed,
            // stateRecover and stateDone below.
            float deltaDuringCrashSituation = crashMessage.advance(sim.bias);
            if (deltaDuringCrashSituation == crashMessage.stateArmed) {
                sim.showMessage(crashMessage.label);
                if (listener != null) {
                    listener.crashTrigger = 1.0f;
                    sim.throttle = 1.0f;
                    options.engineCut = 1.0f;
                }
            }
            // While recovering, the frame ends here, so no physics step, pose or render output
            // happens.
            if (deltaDuringCrashSituation == crashMessage.stateRecover) {
                return;
            }
            if (deltaDuringCrashSituation == crashMessage.stateDone) {
                applyPhysicsState(rigidBody);
            }
            // A value of 1 acts as a one-time request: it is cleared before loadSettings so the
            // settings load only once.
            if (sim.dataTask.servoSettingsChanged == 1.0f) {
                sim.dataTask.servoSettingsChanged = 0.0f;
                loadSettings();
            }
            if (task != null && task.kind == Task.KIND_SLOT_14) {
                System.out.println("heli model - reset command accepted ");
                applyPhysicsState(rigidBody);
            }
            frameTime = sim.bias;
            lastSpeed = sim.ui.frameDelta;
            // Order matters: the snapshot is copied and the inputs are read before the rigid
            // body's parameters are set and step runs.
            partLoader.copyFromSource();
            loadInputs();
            rigidBody.stiffness = bladeRatio;
            rigidBody.dampingRatio = debugEnabled;
            // Replaced further down by a value based on countdown while a crash message is
            // running.
            rotorSpeedRatio = getSpeed3() / topRpm;
            rigidBody.torqueLimit = rotorSpeedRatio;
            step();
            if (sim.loaderView != null && physicsMode != 1.0f) {
                sim.loaderView.update(getNode());
            }

            if (physicsMode == 1.0f) {
                try {
                    stepPhysics(task);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A collision always sets bankAngle, but it arms the crash message only if the
                // timer is idle and mode is neither 1 nor 2.
                if (sim.loaderView.contactHit == 1.0f) {
                    bankAngle = 1.0f;
                    if (crashMessage.state == 0.0f) {
                        if (mode == 1.0f) {
                            return;
                        }
                        if (mode == 2.0f) {
                            return;
                        }
                        crashMessage.resetPhase();
                        crashMessage.phaseTime = 1.5f;
                        crashMessage.phaseLength = 2.0f;
                        // The timer stores the body's vertical velocity y and its speed at the
                        // moment of impact.
                        crashMessage.impactTime = rigidBody.verticalVelocity.y;
                        crashMessage.lastDelta = rigidBody.speed;
                        crashMessage.label = "You just hit an object !";
                        crashMessage.arm();
                    }
                }
            } else {
                setState(rigidBody,
                        position.x,
                        position.y,
                        position.z,
                        cyclicPitch,
                        cyclicRoll,
                        collective);

                // Saved before integration so that the rotate call at the end receives only this
                // step's change.
                prevX = cyclicPitch;
                prevY = cyclicRoll;
                prevZ = collective;
                // Turns the stored per-step values back into rates; for example cyclicPitch 0.02
                // with timeStep 0.01 gives angularTarget.x 2.0.
                rigidBody.angularTarget.x = cyclicPitch / sim.bias;
                rigidBody.angularTarget.y = cyclicRoll / sim.bias;
                rigidBody.angularTarget.z = collective / sim.bias;
                rigidBody.verticalVelocity.set(velocityX, velocityY, velocityZ);
                rigidBody.heading.set(rigidBody.verticalVelocity);
                // The accumulator is zeroed on every local step, so nothing carries over between
                // frames.
                accumulator.scale(0.0f);

                if (mode == 0.0f) {
                    updatePhysics(rigidBody);
                }
                velocityX = rigidBody.verticalVelocity.x;
                velocityY = rigidBody.verticalVelocity.y;
                velocityZ = rigidBody.verticalVelocity.z;
                // Turns the rates back into per-step values: angularTarget.x 3.0 times timeStep
                // 0.01 gives 0.03, so rotate then receives 0.03 - 0.02 = 0.01 for pitch.
                cyclicPitch = rigidBody.angularTarget.x * sim.bias;
                cyclicRoll = rigidBody.angularTarget.y * sim.bias;
                collective = rigidBody.angularTarget.z * sim.bias;
                position.set(rigidBody.predictedPosition);
                rigidBody.scratchPoint.x = cyclicPitch;
                rigidBody.scratchPoint.y = cyclicRoll;
                rigidBody.scratchPoint.z = collective;
                rigidBody.rotate(new Vector3f(cyclicPitch - prevX, cyclicRoll - prevY, collective - prevZ));
            }
            // Runs in both branches, after the body's state has been updated.
            loadPose(rigidBody);

            // while a crash message runs, the speed ratio falls from the countdown value
            if (this.crashMessage.state != 0.0f) {
                rotorSpeedRatio = countdown / topRpm;
                countdown = countdown - 5.0f;
                if (countdown < 25.0f) {
                    countdown = 25.0f;
                }
            } else {
                countdown = 500.0f;
            }
            // The stabilizer and post-step update run before the output values are passed to the
            // renderer.
            applyStabilizer();
            exportState();
            getRenderer().setFloats(sim.ui.getFloatState());
            getRenderer().refresh();

        } catch (Exception e) {

            // Any exception is printed, and the rest of the frame is skipped.
            e.printStackTrace();
        }
    }

    /**
     * Replaces the spatial's model bound with a new BoundingBox and updates its geometric state,
     * then returns the full x width (twice xExtent) of the world bound; it returns 0 for null
     * input or any exception.
     */
    public float getSpatialWidth(Spatial p) {
        try {
            if (p == null) {
                return 0.0f;
            }
            p.setModelBound(new BoundingBox());
            p.updateModelBound();
            p.updateGeometricState(0.0f, true);

            BoundingBox b = (BoundingBox) p.getWorldBound();
            return b.xExtent * 2.0f;
        } catch (Exception e) {

            return 0.0f;
        }

    }

    /**
     * Rebuilds the bound in the same way as getSpatialWidth and returns the world bound's center,
     * or null for null input or any exception.
     */
    public com.jme.math.Vector3f getSpatialCenter(Spatial p) {
        try {
            if (p == null) {
                return null;
            }
            p.setModelBound(new BoundingBox());
            p.updateModelBound();
            p.updateGeometricState(0.0f, true);

            BoundingBox b = (BoundingBox) p.getWorldBound();
            return b.getCenter();
        } catch (Exception e) {

            return null;
        }
    }

    /**
     * Adds a default tail disk and movable disk if breakParts lacks them, then moves the list into
     * parts; because the list is emptied, a later call starts from an empty list.
     */
    public void finishSetup() {
        // Index 0 marks that the movable disk was found, and index 1 the tail disk.
        float discovered[] = {0, 0};
        for (MotionState part : breakParts) {
            if (part.getName().equals(movableDiskName)) {
                discovered[0] = 1;
            }
            if (part.getName().equals(tailDiskName)) {
                discovered[1] = 1;
            }
        }
        if (discovered[1] == 0) {
            breakParts.add(new MotionState(10.0f, tailDiskName, 0, 0, 0, 0, 1.0f));
        }
        if (discovered[0] == 0) {
            breakParts.add(new MotionState(20.0f, movableDiskName, 0, 0, 0, 0, 1.0f));
        }
        parts = breakParts.toArray(new MotionState[0]);
        breakParts.clear();
    }

    /**
     * Checks the blade and spindle names in both geometry orders; each contact starts as not
     * ignored, and the method always returns true.
     */
    @Override
    public boolean onContact(PendingContact pc) {
        // ignore collision from blade to spindle
        pc.setIgnored(false);
        if (pc.getGeometry1().getName().equals(mainBlade1Name)
                && pc.getGeometry2().getName().equals(spindleName)) {
            pc.setIgnored(true);
        }
        if (pc.getGeometry1().getName().equals(mainBlade2Name)
                && pc.getGeometry2().getName().equals(spindleName)) {
            pc.setIgnored(true);
        }
        if (pc.getGeometry2().getName().equals(mainBlade1Name)
                && pc.getGeometry1().getName().equals(spindleName)) {
            pc.setIgnored(true);
        }
        if (pc.getGeometry2().getName().equals(mainBlade2Name)
                && pc.getGeometry1().getName().equals(spindleName)) {
            pc.setIgnored(true);
        }
        return true;
    }

    @Override
    public boolean onCollision(PendingContact pc, DynamicPhysicsNode node1, PhysicsCollisionGeometry geom1, PhysicsNode node2, PhysicsCollisionGeometry geom2) {
        // indexOf equal to 0 means the geometry name starts with "GroundType"; ground types of 100
        // or more are ignored and end the handling with false.
        if (geom2.getName().indexOf("GroundType") == 0) {
            float type = Landscape.getGroundType(geom2);
            if (type >= 100.0f) {
                pc.setIgnored(true);
                return false;
            }
        }
        // Until finishSetup has run, every contact that gets past the ground check returns false.
        if (parts == null) {
            return false;
        }
        boolean ignoreCollistion = false;
        for (int i = 0; i < parts.length; i++) {
            if (geom1.getName().equals(parts[i].getName())) {
                // For each part whose name matches geom1, this records a heading of 1, the node's
                // force magnitude, its velocity multiplied by its world rotation matrix, and the
                // length of the body's vertical velocity.
                parts[i].setHeading(1.0f);
                parts[i].setAngle(node1.getForce(null).length());
                parts[i].setVelocity(node1.getWorldRotation().toRotationMatrix().mult(node1.getLinearVelocity(null)));
                parts[i].setSpin(rigidBody.verticalVelocity.length());
                // parts of these kinds hit without a physical contact
                if (parts[i].getDensity() == 10.0f) {
                    ignoreCollistion = true;
                }
                if (parts[i].getDensity() == 11.0f) {
                    ignoreCollistion = true;
                }
                if (parts[i].getDensity() == 12.0f) {
                    ignoreCollistion = true;
                }
            }
        }
        pc.setIgnored(ignoreCollistion);
        // Replaced on every contact; peakVelocity and netForce change only when this length is
        // greater than the stored peak.
        currentVelocity = node1.getLinearVelocity(null);
        if (peakVelocity.length() < currentVelocity.length()) {
            peakVelocity.set(currentVelocity);
            currentVelocity = node1.getWorldRotation().toRotationMatrix().mult(node1.getLinearVelocity(null));
            netForce.set(currentVelocity);
        }
        return true;
    }

    /**
     * Resets engaged and initOffsetY, then activates the physics world with the root node and part
     * table. Only if activation returns true does it place the body at the flight state's
     * position, then at its converted rotation, and clear the history.
     */
    public void setInitModelCoordinates(RigidBody p) {
        System.out.println("set init model coordinates");
        engaged = 0.0f;
        initOffsetY = 0.0f;
        if (this.sim.loaderView.activateModel(getNode(), rootNode, modelWeight * 1.0f, partTable, this)) {
            System.out.println("set init model coordinates - odeActivated is true");

            sim.loaderView.setPosition(getNode(), p.predictedPosition.x, p.predictedPosition.y, p.predictedPosition.z);

            sim.loaderView.setRotation(getNode(), CameraController.fromJmeMatrix3(p.getRotation()));
            history.clear();
        }
    }
    /*
     * Advances a physically simulated helicopter by one frame and turns crash damage into loose parts.
     * stepPhysics first runs the solver, then walks the parts array. Each MotionState's density code
     * picks how that part breaks away, its heading acts as a pending-break request, and its drag marks
     * a part already handled. Losing the rotor head creates blade, spindle and paddle nodes and joins
     * them with joints that are randomly limited or detached. When updateParts allows a sync, the
     * physics space is stepped, rigidBody is refreshed from the main node, and lift, the main-rotor
     * cyclic couples and a yaw rate are applied back onto that node.
     */


	/**
	 * Passed to mainRotor.applyForces at half its value, so the default 0.3 arrives as 0.15.
	 */
	float flybarDelayCoef = 0.3f;
	/**
	 * Weights the flybar terms flybarOffsetZ and flybarOffsetX in both cyclic couples; raising it
	 * subtracts more of the rotor's forceX and forceZ from the stick terms.
	 */
	float flyBarMixRate = 1.8f;
    float cyclicForceCoef = 2;
    private Point3f lastPosition = new Point3f(0, 0, 0);
    private Point3f anchorPoint = new Point3f(0, 0, 0);

    // predefined vector attributes, to avoid runtime creation - optimization
    private Vector4f thrustVector = new Vector4f(0, 1, 0, 0);
    /**
     * Lift and side forces summed during a step; zeroed at the start of every stepPhysics call, so
     * nothing added before that call survives into the step.
     */
    private Vector4f forceAccum = new Vector4f(0, 0, 0, 0);
    /**
     * Side moment collected per step and zeroed with forceAccum; its x and z then feed the roll
     * and pitch couples, each weighted by 10.
     */
    private Vector4f sideForce = new Vector4f(0, 0, 0, 0);
    /**
     * Added component by component into the thrust that is applied to the main node on every
     * synced step.
     */
    private Vector4f dragVector = new Vector4f(0, 0, 0, 0);
    /**
     * Threshold on the absolute vertical component of peakVelocity; above it every density-20 part
     * is flagged for removal in the same pass.
     */
    private float vertCrashSpeed = 110000;
    private volatile float inputPitch = 0;
    private volatile float inputRoll = 0;
    /**
     * Records options.throttle on each synced step.
     */
    float lastThrottle = 0;
    /**
     * breakupActive switches on with head loss and enables the velocity-based break of every
     * remaining part. breakupTimer sums time steps, and breakupTriggered makes the landscape
     * reload happen only once.
     */
    float breakupActive = 0;
    float breakupTimer = 0;
    float breakupTriggered = 0;
    Joint gripJoint1 = null;
    Joint gripJoint2 = null;
    Joint bladeJoint1 = null;
    Joint bladeJoint2 = null;
    Joint paddleJoint1 = null;
    Joint paddleJoint2 = null;
    /**
     * Rotational axes of bladeJoint1 and bladeJoint2, kept so their limits can be redrawn at
     * random after the joints are created.
     */
    JointAxis bladeAxis1 = null;
    JointAxis bladeAxis2 = null;
    /**
     * Filled from createNode during head loss. createNode can return null, and the code logs or
     * checks for that on several of these nodes.
     */
    DynamicPhysicsNode paddleNode1 = null;
    DynamicPhysicsNode paddleNode2 = null;
    DynamicPhysicsNode mainBladeNode1 = null;
    DynamicPhysicsNode mainBladeNode2 = null;
    DynamicPhysicsNode mainBladeNode3 = null;
    DynamicPhysicsNode mainBladeNode4 = null;
    DynamicPhysicsNode mainBladeNode1a = null;
    DynamicPhysicsNode mainBladeNode2a = null;
    DynamicPhysicsNode bodyNode = null;
    /**
     * Scratch value reused for every random draw in the head-loss branch.
     */
    float randomRoll = 0;
    /**
     * Probabilities compared with Math.random(). At 0.33, one draw in three detaches a blade; 0.26
     * governs spindle tilt, and 0.25 governs each paddle flying off.
     */
    float breakChance1 = 0.33f;
    float breakChance2 = 0.33f;
    float tiltChance = 0.26f;
    float paddle1Chance = 0.25f;
    float paddle2Chance = 0.25f;
    float aeroScale = 0;
    /**
     * thrustX, thrustZ, trimX, trimZ, rotorDisk, rollRate, frontDragCoef, thrustY and rollInput2
     * are coefficients of the two cyclic couples. All start at 0, so until they are set elsewhere
     * each term they multiply adds nothing.
     */
    float thrustZ = 0;
    float thrustX = 0;
    float trimZ = 0;
    float trimX = 0;
    private float rollRate = 0;
    private float frontDragCoef = 0;
    float thrustY = 0;
    float rollInput2 = 0;

    // per-frame physics step: breaks off rotor parts and applies lift, drag and torque forces to the body
    private void stepPhysics(Task task) {
        // Clear the per-step accumulators before the solver runs, so forces from the previous step
        // are not carried over.
        forceAccum.scale(0);
        sideForce.scale(0);
        solver.findGroundContacts(rigidBody, options);

        // Water forces are applied only when throttle is exactly 1.
        if (options.spareScale == 1) {
            applyWaterForces();
        }

        // Once the head is gone, tail throttle is driven by rotorState: state 2, set when the
        // spindle tilts, gives 1.99, and any other state gives 0.
        if (engaged == 1) {
            if (options.updateFactor == 2) {
                tailThrottle = 1.99f;
            } else {
                tailThrottle = 0.0f;
            }
        }

        // check breakup
        if (breakupActive == 1) {
            // The reload check runs before the reset check. A reset therefore pushes the timer
            // past resetTime, and the reload happens on the following call.
            breakupTimer = breakupTimer + aero.bias;
            if (breakupTimer > aero.retryDelay && breakupTriggered == 0) { // reload the landscape once after the reset time
                SceneUtil.loadLandscape(aero, aero.skyPath, aero.parkName, aero.modelsAltPath, aero.defaultModel, true);
                breakupTriggered = 1;
            }
            if (task != null && task.kind == Task.KIND_RESET) {
                System.out.println("heli model - reset command accepted ");
                breakupTimer = aero.retryDelay + 1;
            }

        }
        // First pass: if any head part has a pending break, every head and tail part is flagged,
        // so a head loss always takes the tail with it in the same step.
        float headRemove = 0;
        Object head = null;
        for (int i = 0; i < parts.length; i++) {
            MotionState part = parts[i];
            if (part.getHeading() == 1) {
                if (part.getDensity() == 20) {
                    headRemove = 1;
                }
            }
        }
        if (headRemove == 1) {
            for (int i = 0; i < parts.length; i++) {
                MotionState part = parts[i];
                if (part.getDensity() == 20) {
                    part.setHeading(1);
                }
                if (part.getDensity() == 10) {
                    part.setHeading(1);
                }
            }
        }

        // Main pass over every part. Every branch below skips a part whose drag is already 1,
        // which keeps each removal or creation a one-off.
        for (int i = 0; i < parts.length; i++) {
            MotionState part = parts[i];


            if (breakupActive == 1) {
                // During breakup, any unprocessed part other than a head breaks away once the peak
                // speed exceeds its size z: a tail node is removed, and any other part gets its
                // own physics node. With getSizeZ at 5, a peak speed of 6 detaches the part.
                if (peakVelocity.length() > part.getSizeZ()) {
                    if (part.getDrag() == 0 && part.getDensity() != 20) {

                        if (part.getDensity() == 10) { // tail part: remove its node
                            aero.loaderView.removeNode(getNode(), part.getName());
                            part.setDrag(1);
                        } else {
                            aero.loaderView.createNode(getNode(), part.getName(), part.getFriction());
                            part.setDrag(1);
                        }
                    }
                }

            }

            // A hard vertical hit flags the head, and the block below then processes it in this
            // same iteration.
            if (Math.abs(peakVelocity.y) > vertCrashSpeed) {
                if (part.getDensity() == 20) {
                    part.setHeading(1);
                }
            }

            if (part.getHeading() == 1) {
                if (part.getDrag() == 0) { // process only once
                    if (part.getDensity() == 20) { // main head part, create all blades nodes, spindle node, anchor attributes


                        // A head part named movabledisk1 selects the node set suffixed with 1; any
                        // other head name uses the names without a suffix.
                        String tag = "";
                        if (part.getName().equals(movableDiskName + "1")) {
                            tag = "1";
                        }
                        // Mark the head handled at once so this branch never runs twice for it,
                        // and report head loss through aero.headRemoved.
                        part.setDrag(1);
                        aero.lift = 1;
                        System.out.println("Action REMOVE on part: " + part.getName());
                        // Swap the solid head and paddle disk for separate blade, spindle and
                        // paddle bodies, each created with the head's friction.
                        aero.loaderView.removeNode(getNode(), part.getName());
                        aero.loaderView.removeNode(getNode(), paddleDiskName + tag);
                        System.out.println("Create head parts " + part.getName());
                        mainBladeNode1 = aero.loaderView.createNode(getNode(), mainBlade1Name + tag, part.getFriction());
                        mainBladeNode2 = aero.loaderView.createNode(getNode(), mainBlade2Name + tag, part.getFriction());
                        mainBladeNode3 = aero.loaderView.createNode(getNode(), mainBlade3Name + tag, part.getFriction());
                        mainBladeNode4 = aero.loaderView.createNode(getNode(), mainBlade4Name + tag, part.getFriction());
                        mainBladeNode1a = aero.loaderView.createNode(getNode(), mainBlade1aName + tag, part.getFriction());
                        mainBladeNode2a = aero.loaderView.createNode(getNode(), mainBlade2aName + tag, part.getFriction());
                        spindleNode = aero.loaderView.createNode(getNode(), spindleName + tag, part.getFriction());
                        // The body node's rotation turns the local up, forward and back axes into
                        // world axes for the joints below.
                        bodyNode = aero.loaderView.getDynamicNode(getNode());
                        // Blades 3 and 4 are never jointed; they are thrown with random spin and
                        // an upward speed of 5 to 15.
                        if (mainBladeNode3 != null) {
                            mainBladeNode3.setAngularVelocity(new com.jme.math.Vector3f((float) Math.random() * 3, 3 + (float) Math.random() * 3, (float) Math.random() * 3));
                            mainBladeNode3.setLinearVelocity(new com.jme.math.Vector3f((float) Math.random() * 3, 5 + (float) Math.random() * 10, (float) Math.random() * 3));
                        }
                        if (mainBladeNode4 != null) {
                            mainBladeNode4.setAngularVelocity(new com.jme.math.Vector3f((float) Math.random() * 3, 3 + (float) Math.random() * 3, (float) Math.random() * 3));
                            mainBladeNode4.setLinearVelocity(new com.jme.math.Vector3f((float) Math.random() * 3, 5 + (float) Math.random() * 10, (float) Math.random() * 3));
                        }

                        if (mainBladeNode1 == null) {
                            System.out.println(mainBlade1Name + tag + " not found");
                        }
                        if (mainBladeNode2 == null) {
                            System.out.println(mainBlade2Name + tag + " not found");
                        }
                        if (mainBladeNode1a == null) {
                            System.out.println(mainBlade1aName + tag + " not found");
                        }
                        if (mainBladeNode2a == null) {
                            System.out.println(mainBlade2aName + tag + " not found");
                        }
                        if (spindleNode == null) {
                            System.out.println(spindleName + " not found");
                        }

                        // engaged and breakupActive turn on rotor-off behaviour and the velocity
                        // break of all other parts from here on. rotorState 1 may be raised to 2
                        // below if the spindle tilts.
                        engaged = 1;
                        breakupActive = 1;
                        options.updateFactor = 1;

                        if (mainBladeNode1 != null && mainBladeNode2 != null) {

                            // Body up, forward and back directions in world space, used as hinge
                            // directions: up for the spindle and grips, forward and back for the
                            // two blade hinges.
                            com.jme.math.Vector3f rotaxisUp = new com.jme.math.Vector3f(0, 1, 0);
                            com.jme.math.Vector3f rotAxisUpGlob = bodyNode.getLocalRotation().toRotationMatrix().mult(rotaxisUp);
                            com.jme.math.Vector3f rotaxisFw = new com.jme.math.Vector3f(0, 0, 1);
                            com.jme.math.Vector3f rotaxisFwGlob = bodyNode.getLocalRotation().toRotationMatrix().mult(rotaxisFw);
                            com.jme.math.Vector3f rotaxisBk = new com.jme.math.Vector3f(0, 0, -1);
                            com.jme.math.Vector3f rotaxisBkGlob = bodyNode.getLocalRotation().toRotationMatrix().mult(rotaxisBk);


                            // wa and wb first hold the blade hinge x offsets, then half the
                            // spindle width, then random limit angles.
                            float wa = 0;
                            float wb = 0;

                            if (mainBladeNode1a != null) { // create grip item
                                // Hinge blade 1 to its a-piece about the forward axis. The anchor
                                // sits half a blade width toward negative x from the blade centre,
                                // at z 0; a centre x of 1.0 and a width of 0.8 give an anchor x of
                                // 0.6.
                                bladeJoint1 = aero.loaderView.getPhysicsSpace().createJoint();
                                bladeJoint1.attach(mainBladeNode1, mainBladeNode1a);
                                bladeAxis1 = bladeJoint1.createRotationalAxis();
                                bladeAxis1.setDirection(rotaxisFwGlob);
                                bladeAxis1.setPositionMinimum(0.34557520f);
                                bladeAxis1.setPositionMaximum(0.7853982f);
                                com.jme.math.Vector3f blade1Ancor = this.getSpatialCenter(aero.loaderView.findSpatial(mainBlade1Name + tag, rootNode));
                                wa = -this.getSpatialWidth(aero.loaderView.findSpatial(mainBlade1Name + tag, rootNode)) / 2.0f;
                                wa = wa + blade1Ancor.x;
                                bladeJoint1.setAnchor(new com.jme.math.Vector3f(wa, blade1Ancor.y, 0));

                            }
                            if (mainBladeNode2a != null) { // create grip item
                                // Mirror of blade 1: the back axis, a wider upper limit, and an
                                // anchor half a width toward positive x.
                                bladeJoint2 = aero.loaderView.getPhysicsSpace().createJoint();
                                bladeJoint2.attach(mainBladeNode2, mainBladeNode2a);
                                bladeAxis2 = bladeJoint2.createRotationalAxis();
                                bladeAxis2.setDirection(rotaxisBkGlob);
                                bladeAxis2.setPositionMinimum(0.34557520f);
                                bladeAxis2.setPositionMaximum(1.09955744f);
                                com.jme.math.Vector3f blade2Ancor = this.getSpatialCenter(aero.loaderView.findSpatial(mainBlade2Name + tag, rootNode));
                                wb = this.getSpatialWidth(aero.loaderView.findSpatial(mainBlade2Name + tag, rootNode)) / 2.0f;
                                wb = wb + blade2Ancor.x;
                                bladeJoint2.setAnchor(new com.jme.math.Vector3f(wb, blade2Ancor.y, 0));

                            }
                            if (spindleNode != null && bodyNode != null) { // create spindle joint (body to spindle)
                                // Hinge the spindle to the body about the world up axis.
                                spindleJoint = aero.loaderView.getPhysicsSpace().createJoint();
                                spindleJoint.attach(bodyNode, spindleNode);
                                JointAxis spindleJointAxis = spindleJoint.createRotationalAxis();
                                // Only the height of the named anchor is kept. Its x and z are
                                // zeroed, so the anchor sits straight above or below the origin at
                                // that height.
                                com.jme.math.Vector3f ancor = aero.loaderView.getAnchor(getNode(), spindleName + tag);
                                if (ancor != null) {
                                    ancor.x = 0;
                                    ancor.z = 0;
                                }
                                System.out.println("HeliModelV3 spindle ancor=" + ancor);
                                if (ancor != null) {
                                    spindleJoint.setAnchor(ancor);
                                } else {
                                    ancor = new com.jme.math.Vector3f();
                                }
                                spindleJointAxis.setDirection(rotAxisUpGlob);
                                // The spindle axis gets an available acceleration of 200; its
                                // desired velocity is chosen below.
                                spindleJointAxis.setAvailableAcceleration(200);

                                // Both grips hinge about world up within symmetric limits,
                                // anchored half a spindle width either side of the spindle anchor;
                                // a spindle 0.4 wide puts them at x -0.2 and 0.2.
                                gripJoint1 = aero.loaderView.getPhysicsSpace().createJoint(); // create joint grip-spindle
                                gripJoint1.attach(spindleNode, mainBladeNode1);
                                JointAxis gripAxis1 = gripJoint1.createRotationalAxis();
                                gripAxis1.setDirection(rotAxisUpGlob);
                                gripAxis1.setPositionMinimum(-2.042035f);
                                gripAxis1.setPositionMaximum(2.042035f);
                                wa = this.getSpatialWidth(aero.loaderView.findSpatial(spindleName + tag, rootNode)) / 2.0f;
                                System.out.println("HeliModelV3 grip1 ancor=" + (-wa + ancor.x) + "," + ancor.y + "," + 0);
                                gripJoint1.setAnchor(new com.jme.math.Vector3f(-wa + ancor.x, ancor.y, 0));

                                gripJoint2 = aero.loaderView.getPhysicsSpace().createJoint(); // create joint grip-spindle
                                gripJoint2.attach(spindleNode, mainBladeNode2);
                                JointAxis gripAxis2 = gripJoint2.createRotationalAxis();
                                gripAxis2.setDirection(rotAxisUpGlob);
                                gripAxis2.setPositionMinimum(-2.042035f);
                                gripAxis2.setPositionMaximum(2.042035f);
                                System.out.println("HeliModelV3 grip2 ancor=" + (wa + ancor.x) + "," + ancor.y + "," + 0);
                                gripJoint2.setAnchor(new com.jme.math.Vector3f(wa + ancor.x, ancor.y, 0));
                                // filter randomly tilt impact of spindle
                                randomRoll = (float) Math.random();

                                // With the default 0.26, about one crash in four drives the
                                // spindle at 5.2 and sets rotorState 2, which gives the tail
                                // throttle 1.99 on later steps. Otherwise the spindle is held at
                                // zero speed and the blade hinges get random limits.
                                if (randomRoll < tiltChance) { // activate tilt of the spindle
                                    options.updateFactor = 2;
                                    spindleJointAxis.setDesiredVelocity(+5.2f);
                                } else {
                                    // create blades grip limitter
                                    spindleJointAxis.setDesiredVelocity(0);
                                    if (bladeAxis1 != null) { // random grip axis limit
                                        // wa is Math.random() minus 0.5, times 0.7 pi, so it falls
                                        // in about -1.10 to 1.10. A positive draw sets the range
                                        // from wa/2 to wa, so 0.6 gives 0.3 to 0.6; a negative
                                        // draw uses -wa and -wa/2 instead.
                                        wa = ((float) Math.random() - 0.5f) * (float) Math.PI * 0.7f;
                                        if (wa > 0) { // prerotate blades for impact

                                            bladeAxis1.setPositionMinimum(wa / 2.0f);
                                            bladeAxis1.setPositionMaximum(wa);
                                        } else {
                                            bladeAxis1.setPositionMinimum(-wa);
                                            bladeAxis1.setPositionMaximum(-wa / 2.0f);
                                        }
                                    }
                                    // Blade 2 draws its own angle the same way, independently of
                                    // blade 1.
                                    if (bladeAxis2 != null) { // random grip axis limit
                                        wb = ((float) Math.random() - 0.5f) * (float) Math.PI * 0.7f;
                                        if (wb > 0) { // prerotate blades for impact

                                            bladeAxis2.setPositionMinimum(wb / 2.0f);
                                            bladeAxis2.setPositionMaximum(wb);
                                        } else {
                                            bladeAxis2.setPositionMinimum(-wb);
                                            bladeAxis2.setPositionMaximum(-wb / 2.0f);
                                        }
                                    }

                                }
                                // make paddle disc creation / instantion
                                paddleNode1 = aero.loaderView.createNode(getNode(), paddle1Name + tag, part.getFriction());
                                // Each paddle is created with the head's friction, then either
                                // flung free with a random upward speed or joined to the spindle;
                                // at 0.25, one paddle in four flies off.
                                randomRoll = (float) Math.random();
                                if (randomRoll < paddle1Chance && paddleNode1 != null) { // create fly part

                                    paddleNode1.setAngularVelocity(new com.jme.math.Vector3f((float) Math.random() * 1, 3 + (float) Math.random() * 10, (float) Math.random() * 3));
                                    paddleNode1.setLinearVelocity(new com.jme.math.Vector3f((float) Math.random() * 1, 4 + (float) Math.random() * 10, (float) Math.random() * 1));
                                } else {
                                    if (paddleNode1 != null) {
                                        paddleJoint1 = aero.loaderView.getPhysicsSpace().createJoint();
                                        paddleJoint1.attach(spindleNode, paddleNode1);
                                    }
                                }

                                paddleNode2 = aero.loaderView.createNode(getNode(), paddle2Name + tag, part.getFriction());
                                randomRoll = (float) Math.random();
                                if (randomRoll < paddle2Chance && paddleNode2 != null) { // create fly part

                                    paddleNode2.setAngularVelocity(new com.jme.math.Vector3f((float) Math.random() * 3, 3 + (float) Math.random() * 10, (float) Math.random() * 3));
                                    paddleNode2.setLinearVelocity(new com.jme.math.Vector3f((float) Math.random() * 1, 4 + (float) Math.random() * 10, (float) Math.random() * 1));
                                } else {
                                    if (paddleNode2 != null) {
                                        paddleJoint2 = aero.loaderView.getPhysicsSpace().createJoint();
                                        paddleJoint2.attach(spindleNode, paddleNode2);
                                    }
                                }
                                // filter and create blades randomly, set impact velocities
                                randomRoll = (float) Math.random();
                                // A blade is released only if its blade hinge exists. Its grip
                                // joint is detached, its hinge gets a breaking force of 20 to 120,
                                // and the blade is thrown upward at 2 to 18.
                                if (randomRoll < breakChance1 && bladeJoint1 != null) {
                                    gripJoint1.detach(); // detach blade from spindle
                                    bladeJoint1.setBreakingLinearForce(20 + (float) Math.random() * 100);
                                    mainBladeNode1.setLinearVelocity(new com.jme.math.Vector3f((float) Math.random() * 5, 2 + (float) Math.random() * 16, (float) Math.random() * 5));
                                    if (bladeAxis1 != null) {
                                        randomRoll = (float) Math.random() * (float) Math.PI * 0.7f;
                                    }
                                }
                                randomRoll = (float) Math.random();
                                if (randomRoll < breakChance2 && bladeJoint2 != null) {
                                    gripJoint2.detach(); // detach blade from spindle
                                    // Blade 2's hinge breaks at 20 to 220, twice the random span
                                    // of blade 1.
                                    bladeJoint2.setBreakingLinearForce(20 + (float) Math.random() * 200);
                                    mainBladeNode2.setLinearVelocity(new com.jme.math.Vector3f((float) Math.random() * 5, 2 + (float) Math.random() * 16, (float) Math.random() * 5));
                                    if (bladeAxis2 != null) {
                                        randomRoll = (float) Math.random() * (float) Math.PI * 0.7f;
                                    }
                                }

                            } else {
                                // handling of mainblades if spindle and joint is lost!            
                                if (bladeJoint1 != null) {
                                    // Without a spindle or body, both blades keep only their
                                    // hinges, which are made breakable, and are thrown with random
                                    // spin and an upward speed of 5 to 15.
                                    bladeJoint1.setBreakingLinearForce(20 + (float) Math.random() * 100);
                                }
                                if (bladeJoint2 != null) {
                                    bladeJoint2.setBreakingLinearForce(20 + (float) Math.random() * 200);
                                }
                                mainBladeNode1.setAngularVelocity(new com.jme.math.Vector3f((float) Math.random() * 3, 3 + (float) Math.random() * 3, (float) Math.random() * 3));
                                mainBladeNode2.setAngularVelocity(new com.jme.math.Vector3f((float) Math.random() * 3, 3 + (float) Math.random() * 3, (float) Math.random() * 3));
                                mainBladeNode1.setLinearVelocity(new com.jme.math.Vector3f((float) Math.random() * 3, 5 + (float) Math.random() * 10, (float) Math.random() * 3));
                                mainBladeNode2.setLinearVelocity(new com.jme.math.Vector3f((float) Math.random() * 3, 5 + (float) Math.random() * 10, (float) Math.random() * 3));
                            }

                        }
                    }
                    // Tail loss removes the tail and both tail blades, and sets initOffsetY, which
                    // later hands yaw control to the tail throttle.
                    if (part.getDensity() == 10) {
                        System.out.println("Action REMOVE on part: " + part.getName());
                        aero.loaderView.removeNode(getNode(), part.getName());
                        aero.loaderView.removeNode(getNode(), tailBlade1Name);
                        aero.loaderView.removeNode(getNode(), tailBlade2Name);
                        part.setDrag(1);
                        initOffsetY = 1;
                    }
                    // Debris breaks away when its horizontal speed passes sizeX or its vertical
                    // speed passes sizeY.
                    if (part.getDensity() == 1) {
                        float debrSpeedY = part.getVerticalSpeed();
                        float debrSpeedX = part.getHorizontalSpeed();
                        if (debrSpeedX > part.getSizeX() || debrSpeedY > part.getSizeY()) {
                            System.out.println("Action REMOVE on part: " + part.getName());
                            aero.loaderView.createNode(getNode(), part.getName(), part.getFriction());
                            part.setDrag(1);
                        }
                        // The impact threshold is the radius times disim, and a nearly still part
                        // (both speeds below 0.3) needs four times the impact. With radius 0.5, an
                        // impact of 1.0 breaks a moving part but not a resting one, which needs
                        // more than 2.0.
                        float disim = 1.0f;
                        if(debrSpeedX < 0.3f && debrSpeedY < 0.3f) disim = 4.0f;
                        if (part.getAngle() > part.getRadius() * disim) { // remove debris, align velocity to impact
                            System.out.println("Action REMOVE on part: " + part.getName());
                            DynamicPhysicsNode node = aero.loaderView.createNode(getNode(), part.getName(), part.getFriction());
                            if (node != null) {
                                node.setAngularVelocity(new com.jme.math.Vector3f((float) Math.random() * 6, 6 + (float) Math.random() * 10, (float) Math.random() * 6));
                                node.setLinearVelocity(new com.jme.math.Vector3f((float) Math.random() * 6, 6 + (float) Math.random() * 10, (float) Math.random() * 6));
                            }
                            part.setDrag(1);
                        }
                    }

                }
                // Clear the request whether or not anything happened, so a part is processed only
                // while its heading is raised again.
                part.setHeading(0);
            }

        }

        ///////////////////////////////
        ////////// force reset  //////
        //////////////////////////
        netForce.set(0, 0, 0);
        peakVelocity.set(0, 0, 0);

        // updateParts gets this model, the part table and timeFactor. Its result gates the whole
        // force phase: on a false return, damage is still handled but the body is neither stepped
        // nor pushed.
        boolean doSync = aero.loaderView.activateModel(getNode(), rootNode, modelWeight * 1.0f, partTable, this);

       
        
        if (doSync) {


            lastThrottle = options.spareScale;

            // Step the space before syncing, so rigidBody reflects the state after this step.
            aero.loaderView.stepModel(getNode(), aero.bias);

            aero.loaderView.setPose(getNode(), rigidBody);
            position.set(rigidBody.predictedPosition);
            lastPosition.set(rigidBody.lastPosition);
            anchorPoint.set(rigidBody.previousPosition);
            com.jme.math.Vector3f avel = new com.jme.math.Vector3f();
            com.jme.math.Vector3f lvel = new com.jme.math.Vector3f();
            Vector3f avelV = new Vector3f();
           
            // Linear velocity is copied as is. Angular velocity is kept twice: raw in avel, and
            // transformed by rigidBody.rotation() in avelV, which the rotor and yaw code use.
            aero.loaderView.getDynamicNode(getNode()).getLinearVelocity(lvel);
            rigidBody.velocity.set(lvel.x,lvel.y,lvel.z);
            aero.loaderView.getDynamicNode(getNode()).getAngularVelocity(avel);
            avelV.set(avel.x, avel.y, avel.z);
            rigidBody.getInverseRotation().transform(avelV);
            // Per-step angle increments taken from the raw x and z rates.
            cyclicPitch = avel.x * aero.bias;
            collective = avel.z * aero.bias;
            rigidBody.scratchPoint.x = avel.x * aero.bias;
            rigidBody.scratchPoint.z = avel.z * aero.bias;

            // Body thrust starts from thrustVector; with the default (0,1,0) it contributes one
            // unit upward before lift and drag are added.
            com.jme.math.Vector3f thrust = new com.jme.math.Vector3f(thrustVector.x, thrustVector.y, thrustVector.z);






            // apply blades airflow
            if (forceAccum.y > 0) { // activate only when positive lift
                // Side damping of 0.1 times the z and x rates is added only while tail throttle is
                // under 0.2.
                if (tailThrottle < 0.2f) { // emulate loss of side moments if no throttle
                    sideForce.x = sideForce.x + (-avel.z * 0.1f);
                    sideForce.z = sideForce.z + (-avel.x * 0.1f);
                }

                // Climbing reduces lift linearly up to 2 upward: at a vy of 1 the factor is
                // (2-1)/2 = 0.5, and at 2 or more it is 0. The next line then subtracts 10.001
                // times vy in either direction, so sinking adds lift.
                if (rigidBody.velocity.y > 0) {
                    float vely = rigidBody.velocity.y;
                    float coef = 2;
                    if (vely > coef) {
                        vely = coef;
                    }
                    forceAccum.y = forceAccum.y * (coef - vely) / coef;
                }
                forceAccum.y = forceAccum.y + (-rigidBody.velocity.y * 10.001f); // reduce huge vector of vertical forces
            }

            
            dragVector.scale(1);

            thrust.x = thrust.x + forceAccum.x + dragVector.x; // apply drag and lift forces
            thrust.y = thrust.y + forceAccum.y + dragVector.y; // apply drag and lift to y
            thrust.z = thrust.z + forceAccum.z + dragVector.z;


            // The combined thrust is applied at (0, 0.1, 0) on the main node.
            aero.loaderView.getDynamicNode(getNode()).addForce(thrust, new com.jme.math.Vector3f(0, 0.1f, 0));

            // apply main rotor force, adjust by flybar

            float flybarOffsetZ = 0;
            float flybarOffsetX = 0;

            // The rotor gets the transformed angular velocity as per-step increments, the body's
            // posX and yaw scaled by aeroScale, and half the flybar delay; forceX and forceZ are
            // read back as flybarOffsetZ and flybarOffsetX.
            mainRotor.updateDamped(aero.bias, new Vector3f(avelV.x * aero.bias, avelV.y * aero.bias, avelV.z * aero.bias), partLoader.aileron * aeroScale, partLoader.elevator * aeroScale, flybarDelayCoef * 0.5f);

            flybarOffsetZ = mainRotor.getOffsetZ(); // flybar delayed
            flybarOffsetX = mainRotor.getOffsetX();




            // Profiler mark 10, then the common scale factors: weightForce is gravity times
            // modelWeight, and rotorScaler is the inverse step, 100 for a 0.01 step.
            float weightForce = gravity * modelWeight;
            float rotorScaler = 1 / aero.bias;
            float couple;

            Point3f rotAncor = new Point3f(0, 0.14f, 0);
            rigidBody.getWorldMatrix().transform(rotAncor);

            Vector3f hForce = new Vector3f(mainRotor.getOffsetX(), 0.7f, -mainRotor.getOffsetZ());
            rigidBody.getWorldMatrix().transform(hForce);
            hForce.normalize();

            // right y side 
            couple = thrustX * rotorDisk * rotorScaler * weightForce * inputRoll
                    - flyBarMixRate * thrustX * rotorDisk * 5.5f * rotorScaler * weightForce * flybarOffsetZ
                    - 0 * avelV.z * rotorScaler * rotorDisk * cyclicForceCoef * 0.00001f
                    - sideForce.x * 10f + 3f * trimX * rotorScaler + thrustY * frontDragCoef;


            // The couple computed just above is the roll couple: stick roll times thrustX, minus
            // the flybar share of flybarOffsetZ, minus 10 times sideForce.x, plus the trim and drag
            // terms. It is applied as equal and opposite forces along local up at x 1 and x -1, so
            // the net force is zero and only a turning moment remains.
            Vector3f pv = new Vector3f(0, couple, 0);
            Vector3f anch = new Vector3f(1, 0, 0);
            rigidBody.getRotation().transform(pv);
            thrust.set(pv.x, pv.y, pv.z);


            com.jme.math.Vector3f orientVect = new com.jme.math.Vector3f(anch.x, anch.y, anch.z);
            aero.loaderView.getDynamicNode(getNode()).addForce(thrust, orientVect);

            pv = new Vector3f(0, -couple, 0);
            anch = new Vector3f(-1, 0, 0);
            rigidBody.getRotation().transform(pv);
            thrust.set(pv.x, pv.y, pv.z);
            orientVect = new com.jme.math.Vector3f(anch.x, anch.y, anch.z);
            aero.loaderView.getDynamicNode(getNode()).addForce(thrust, orientVect);




            // left y side 


            couple = thrustZ * rotorDisk * rotorScaler * weightForce * inputPitch
                    - flyBarMixRate * thrustZ * rotorDisk * 5.5f * rotorScaler * weightForce * flybarOffsetX
                    - 0 * avelV.x * rotorScaler * rotorDisk * cyclicForceCoef * 0.00001f
                    - sideForce.z * 10f + 3f * trimZ * rotorScaler + rollInput2 * rollRate;

            // The pitch couple uses inputPitch, flybarOffsetX, sideForce.z, trimZ, and rollInput2
            // times rollRate. It is applied along local up at z -1, with its opposite at (0, 0.2, 1), so
            // again the two cancel as a net force.
            pv = new Vector3f(0, couple, 0);
            anch = new Vector3f(0, 0, -1);

            rigidBody.getRotation().transform(pv);
            thrust.set(pv.x, pv.y, pv.z);

            orientVect = new com.jme.math.Vector3f(anch.x, anch.y, anch.z);
            aero.loaderView.getDynamicNode(getNode()).addForce(thrust, orientVect);

            pv = new Vector3f(0, -couple, 0);
            anch = new Vector3f(0, 0.2f, 1);

            rigidBody.getRotation().transform(pv);
            thrust.set(pv.x, pv.y, pv.z);
            orientVect = new com.jme.math.Vector3f(anch.x, anch.y, anch.z);
            aero.loaderView.getDynamicNode(getNode()).addForce(thrust, orientVect);

            // Yaw is set rather than pushed. The current angular velocity is transformed by
            // rotation(), its y is replaced by cyclicRoll per second, and the result is transformed
            // by localRotation() and written back, keeping the other two components.
            aero.loaderView.getDynamicNode(getNode()).getAngularVelocity(orientVect);
            pv.set(orientVect.x, orientVect.y, orientVect.z);
            rigidBody.getInverseRotation().transform(pv);
            pv.y = cyclicRoll / aero.bias;
            // tail lost while the head is intact: yaw follows the tail throttle
            if (initOffsetY == 1 && engaged == 0 && debugEnabled == 0) {
                // The factor is 10, so a tailThrottle of 0.5 gives a yaw rate of 5.
                pv.y = 10 * tailThrottle;
            }
            rigidBody.getRotation().transform(pv);
            orientVect.set(pv.x, pv.y, pv.z);            
            aero.loaderView.getDynamicNode(getNode()).setAngularVelocity(orientVect);
        }


    }


	/*
	 *  push the tuning values into the control channels
	 */

	@Override
	public void setServoSettings()
	{
	    // Each channel gets its four tuning values in max, min, rate, step order. The max is cast
	    // to int first, so the default 3.0f reaches setMax as 3 and any fraction is dropped.
	    flight.dataTask.aileronServo.setMode( (int)aileronMax );
	    flight.dataTask.aileronServo.setTimeConstant( aileronMin );
	    flight.dataTask.aileronServo.setThreshold( aileronRate );
	    flight.dataTask.aileronServo.setDeadband( aileronStep );

	    flight.dataTask.elevatorServo.setMode( (int)elevatorMax );
	    flight.dataTask.elevatorServo.setTimeConstant( elevatorMin );
	    flight.dataTask.elevatorServo.setThreshold( elevatorRate );
	    flight.dataTask.elevatorServo.setDeadband( elevatorStep );

	    // The primary channel uses the same slot order, filled from the stiffness, damping, travel
	    // and threshold fields.
	    flight.dataTask.auxServo.setMode( (int)primaryStiffness );
	    flight.dataTask.auxServo.setTimeConstant( primaryDamping );
	    flight.dataTask.auxServo.setThreshold( primaryTravel );
	    flight.dataTask.auxServo.setDeadband( primaryThreshold );

	    flight.dataTask.rudderServo.setMode( (int)flapsMax );
	    flight.dataTask.rudderServo.setTimeConstant( flapsMin );
	    flight.dataTask.rudderServo.setThreshold( flapsRate );
	    flight.dataTask.rudderServo.setDeadband( flapsStep );

	    flight.dataTask.throttleServo.setMode( (int)brakeMax );
	    flight.dataTask.throttleServo.setTimeConstant( brakeMin );
	    flight.dataTask.throttleServo.setThreshold( brakeRate );
	    flight.dataTask.throttleServo.setDeadband( brakeStep );

	}	/* end setServoSettings() */



	/*
	 * manage simple ground simulation
	 */

	private void applyWheelForces()
	{
		// The y component stays zero, so only x and z oppose body motion. Mode 1 scales them by
		// tailRatio and ratio. Any other mode scales both by yawGain, with x at half the z factor.
		// For example, verticalVelocity.z 2 and yawGain 5 give z = -2 * 5 * 0.1 = -1.0.
		Vector3f wheelVelocity = new Vector3f();
		if( options.useFloats==1 )
		{
			wheelVelocity.z = -body.verticalVelocity.z * options.gearSideDrag * 0.1f;
			wheelVelocity.x = -body.verticalVelocity.x * options.gearDrag * 0.1f;
		}
		else
		{
			wheelVelocity.z = -body.verticalVelocity.z * options.bodyCrashDrag  * 0.1f;
			wheelVelocity.x = -body.verticalVelocity.x * options.bodyCrashDrag  * 0.05f;
		}

		com.jme.math.Vector3f work = new com.jme.math.Vector3f();
		com.jme.math.Vector3f mass = new com.jme.math.Vector3f();
		float applicationForce = 0.0f;
		float raw = 0.0f;
		int i = 0;
		float range = options.floatsHeight;

		// Mode 0 applies no ground forces at all and returns here.
		if( options.useFloats==0 )
			return;

		// All four contacts follow the same pattern. The index selects compression, load and
		// offset from parallel arrays in options, so each index must fit all three arrays. A force
		// is added only when the spring result is positive and the load is at least 100.
		i = options.slot1Idx;
		applicationForce = computeSpringForce( options.pointScalars[i] );
		raw   = options.pointWeights[i];
		if( applicationForce>0.0f && raw >= 100.0f )
		{
		    // The first two contacts add the damping velocity to the upward spring force, and the
		    // contact's offset is passed as the second argument to addForce.
		    work.set( wheelVelocity.x, wheelVelocity.y + applicationForce, wheelVelocity.z );	// velocity and compression
		    mass.set( options.points[i].x, options.points[i].y, options.points[i].z );
		    flight.loaderView.getDynamicNode( this.getNode() ).addForce( work, mass );
		}

		i = options.slot2Idx;
		applicationForce = computeSpringForce( options.pointScalars[i] );
		raw   = options.pointWeights[i];
		if( applicationForce>0.0f && raw >= 100.0f )
		{
		    work.set( wheelVelocity.x, wheelVelocity.y + applicationForce, wheelVelocity.z );	// velocity and compression
		    mass.set( options.points[i].x, options.points[i].y, options.points[i].z );
		    flight.loaderView.getDynamicNode( this.getNode() ).addForce( work, mass );
		}

		i = options.slot3Idx;
		applicationForce = computeSpringForce( options.pointScalars[i] );
		raw   = options.pointWeights[i];
		if( applicationForce>0.0f && raw >= 100.0f )
		{
		    // The third and fourth contacts push straight up with the spring force alone, with no
		    // velocity damping.
		    work.set( 0.0f, applicationForce, 0.0f );	// compression only
		    mass.set( options.points[i].x, options.points[i].y, options.points[i].z );
		    flight.loaderView.getDynamicNode( this.getNode() ).addForce(  work, mass );
		}

		i = options.slot4Idx;
		applicationForce = computeSpringForce( options.pointScalars[i] );
		raw   = options.pointWeights[i];
		if( applicationForce>0.0f && raw >= 100.0f )
		{
		    work.set( 0.0f, applicationForce, 0.0f );	// compression only
		    mass.set( options.points[i].x, options.points[i].y, options.points[i].z );
		    flight.loaderView.getDynamicNode( this.getNode() ).addForce(  work, mass );
		}

	}	/* end applyWheelForces() */



	/*
	 * calculate application force from a spring compression
	 */
	float computeSpringForce( float springCompression )
	{
		float retval = 0.0f;
		// Compression is restLength minus the given value, so an input above restLength yields no
		// force. The result is clamped at range, so the output runs from zero up to springScale *
		// stiffnessScale. For example, restLength 1, input 0.6 and range 0.5 give compression 0.4,
		// which is 0.8 of that maximum.
		float compression = -springCompression + options.floatsOffset;
		if( compression<0.0f )
			return 0.0f;
		if( compression > options.floatsHeight )	// test upper limit
			compression = options.floatsHeight;
		retval = compression / options.floatsHeight * gravity * options.floatsVolumeUnits;
		return retval;
	}


	/*
	 * helpers
	 */

	@Override
	public Dimensions getHelper()
	{
		// Returns the instance held in autoPilot itself, not a copy.
		return autoPilot;
	}


	/**
	 * Stores the given object, then calls writeParams with CONFIG_PREFIX joined to CONFIG_SUFFIX,
	 * so every call to set also writes the parameters.
	 */
	@Override
	public void setHelper(Dimensions helpers)
	{
		autoPilot = helpers;

		String key = flight.customPath + flight.paramsFile;
		this.writeParams( key );
	}

    private float primaryStiffness = 3.0f;
    private float primaryDamping = 0.26f;
    private float primaryTravel = 0.2f;
    private float primaryThreshold = 0.01f;

    private float flapsMax = 3.0f;
    private float flapsMin = 0.26f;
    private float flapsRate = 0.2f;
    private float flapsStep = 0.01f;

    private float brakeMax = 3.0f;
    private float brakeMin = 0.26f;
    private float brakeRate = 0.2f;
    private float brakeStep = 0.01f;
    /*
     * Loads a helicopter model's flight, geometry, servo, gyro, autopilot and rendering parameters
     * from a text resource. The values go into fields of this class, fields it inherits, and the
     * shared options, flight and FlightModel objects. readParams finds the resource through the system
     * class loader, reads it line by line, splits each line on spaces into a keyword and its values,
     * and assigns every field whose keyword matches; unknown keywords are ignored. Only after the
     * whole file is read does it clamp a few values and call deriveParams and finishSetup, so those
     * two see the complete raw parameter set. Field initializers give the defaults for any keyword the
     * file omits.
     */
    /**
     *  Helicopter model. Holds the flight parameters of the model,
     *  which are read from a "keyword value ..." parameter file.
     */

  float flybarSwashMix = 1.0f;
  float maxHeadRollRate = 1.8f;
  float maxHeadPitchRate = 1.4f;
  float cyclicPowerReduceCoef = 0.3f;
  /**
   * readParams only writes the private fields that carry a keyword mapping. Fields with no
   * keyword, such as headFlexCoef's neighbours pitchUpCoef or lengthFactor, keep their initializer
   * until a line such as "pitchUpCoef" or "translationalThrustCoef" overwrites them.
   */
  private float rotorFlexCoef = 1.0f;
  private float bladeFlexCoef = 0.8f;
  private float bladeRelStallDeg = 0.1f;
  private float verNumber = 0.0f;
  private float massFlag = 1.0f;
  /**
   * Filled by the "thrustVector" keyword, not by a keyword with this field's own name. A parsed
   * line always stores 1.0 as the fourth component, whatever the file says.
   */
  private Vector4f thrustVector2 = new Vector4f( 0.0f, 1.0f, -0.08f, 0.0f );
  private float deltaAngle = 15.0f;
  /**
   * Declared volatile, so a write from readParams becomes visible to any other thread that later
   * reads these engine coefficients, without extra locking.
   */
  private volatile float enginePowerCoef = 1.0f;
  private volatile float engineBogDownCoef = 10.0f;
  private volatile float engineSpeedUpCoef = 1.0f;
  private float headFlexCoef = 1.0f;
  private float lengthFactor = 0.0f;
  private float pitchUpCoef = 0.0f;
  private float conningCoef = 0.0f;
  private float governorOn = 1.0f;
  private float bladeMass = 0.1f;
  /**
   * Five-entry table filled in place by the "throtCurve1" line. The array object itself is never
   * replaced, so any reference taken before readParams sees the new values.
   */
  private float[] forceTableA = { 0.0f, 0.5f, 0.8f, 0.8f, 0.8f };
  /**
   * Filled in place by the "throtCurve2" line, in the same way as forceTableA.
   */
  private float[] forceTableB = { 1.0f, 1.0f, 1.0f, 1.0f, 1.0f };
  private float loPitch = -10.0f;
  private float hiPitch = 10.0f;
  /**
   * Each curve holds exactly five points. readParams writes all five indexes from one line, so a
   * line with fewer than five numbers throws and stops the whole read.
   */
  private float[] pitchCurve1 = { -1.0f, 0.0f, 6.11f, 8.0f, 10.0f };
  private float[] pitchCurve2 = { -10.0f, -5.0f, 0.0f, 5.0f, 10.0f };
  private float[] tailPitchCurve1 = { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
  private float[] tailPitchCurve2 = { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
  private float useModelInitPos = 0.0f;
  /**
   * Replaced by a new Point3f when the file has an "initModelPos" line; the matching
   * "useModelInitPos" keyword sets the separate flag above.
   */
  private Point3f initModelPos = new Point3f( 2.0f, 0.02f, -5.0f );
  private Point3f initModelRot = new Point3f( 0.0f, 2.5132742f, 0.0f );
  /**
   * Set by the "skidScale" keyword.
   */
  private float gripScale = 1.0f;
  private float vertAngle = 0.5f;
  private float tailCrashSpeed = 9000.0f;
  private float dragArea = 0.1f;
  private float energyCoef = 0.006f;
  private float mainBladesCoef = 0.002f;
  private float rotorLiftCoef = 0.025f;
  private float bladeLiftCoef = 1.0f;
  private float cycExpo = 0.35f;
  private float rudExpo = -0.25f;
  private float modelIsElectric = 0.0f;
  private float autoExtraGainCoef = 0.0f;
  private float autoLowRPMGainCoef = 50.0f;
  private float autoDownGainCoef = 35.0f;
  /**
   * Copies topRpm once, when the object is constructed, before readParams runs. A
   * "topMainRotRPM" line in the file does not update this field; only a "topAutoRPM" line changes
   * it.
   */
  private float topAutoRPM = topRpm;
  private float modelType = 0.0f;
  /**
   * Has no initializer, so it starts at 0.0f until a "setupComplete" line sets it.
   */
  private float setupComplete;
  private float aelSlopPoint = 0.2f;
  private float elevSlopPoint = 0.2f;
  private float aelSlopDelay = 15.0f;
  private float elevSlopDelay = 15.0f;
  private float headDampPoint = 0.3f;
  private float headDampDelay = 20.0f;
  private float aelFlybarDelay = 1.5f;
  private float elevFlybarDelay = 1.5f;
  private float rudSlopPoint = 0.2f;
  private float rudSlopDelay = 1.0f;
  private float gyroStopPoint = 0.3f;
  private float gyroStopDelay = 2.0f;
  private float rudServoDelay = 3.0f;
  /**
   * Set by the "groundEffectLevel" keyword rather than one matching its own name.
   */
  private float groundClearance = 1.0f;
  private float trotSlopDelay = 20.0f;
  private boolean paramsReadFailed = false;

/**
 * Runs once at startup to load the named parameter resource. It returns normally even when reading
 * fails, because every exception is caught and printed. In that case only the lines before the
 * failure have been applied, and the clamps, deriveParams and finishSetup are not run.
 */
@Override
public void readParams(String modelName){      //startup init 
	
// Reset before reading, so a file without a "modelType" line leaves 0 even if an earlier call set
// another value. Most other fields are not reset this way and keep what a previous call stored.
modelType = 0;
paramsReadFailed = false;

  String currentLine; StringTokenizer tokenLine; 
  String keyword, value;  Double valueDouble;                
  LineNumberReader inputStream = null; 
  // The static FlightModel.instanceCount is cleared first, so it stays 0 unless a "textureMode"
  // line sets it.
  FlightModel.instanceCount = 0;  boolean notEnd = true;
  // Called with the resource name before the resource is opened.
  SceneUtil.orderParams( modelName );
  
  try{                              
  	// getSystemResource returns null when the resource is missing; the getFile call below then
  	// throws, and the outer catch reports the error.
  	URL fileURL = ClassLoader.getSystemResource( modelName );                                   
	System.out.println("Heli Model: readParams: File name="+modelName);  
      	// getFile returns the URL's path part, still URL-encoded, which is why it goes through
      	// SceneUtil.decodeSpaces before being opened as a local file.
      	String fileName = fileURL.getFile();     
      	if( fileName.indexOf(':') == 2){
	    fileName = fileName.substring(1);    
	}  // strip the leading slash before a drive letter
      	fileName = SceneUtil.decodeSpaces(fileName);                                                 
		
	// FileReader needs a plain file on disk. A resource packed inside an archive yields a path it
	// cannot open, and the resulting exception lands in the outer catch.
	inputStream = new LineNumberReader( new FileReader(fileName) );
		
	// Runs until readLine returns null at end of file. Every line must hold at least a keyword and
	// one value, because both tokens are taken unconditionally.
	while( notEnd ){
	  	currentLine = inputStream.readLine();
		if( currentLine==null ){ notEnd = false; 
		} else {
	    	   // Only the space character separates tokens. A tab-separated line arrives as a
	    	   // single token; it and an empty line are skipped.
	    	   tokenLine = new StringTokenizer( currentLine, " " );
	    	   if( tokenLine.countTokens() < 2 ) continue;
	           keyword = tokenLine.nextToken();       
                   value = tokenLine.nextToken();
                   // The first value defaults to 0.0 and is parsed tolerantly. Example: "bladeMass
                   // abc" sets bladeMass to 0. This tolerance also lets "breakPart", whose first
                   // value is a name, get past this step with value still holding that name.
                   valueDouble = new Double( 0.0 );
	           try{ 
			valueDouble = new Double( value );
		        } catch( Exception e){
		   }
		   // The tests are separate ifs, not an else-if chain, so every line is checked against
		   // every keyword. A keyword repeated in the file ends with the value of its last
		   // occurrence.
		   if( keyword.equals("coef01")){ coef01 = valueDouble.floatValue();  }
		   if( keyword.equals("coef02")){ coef02 = valueDouble.floatValue();  }
		   if( keyword.equals("coef03")){ coef03 = valueDouble.floatValue();  }
		   if( keyword.equals("coef04")){ coef04 = valueDouble.floatValue();  } 
		   if( keyword.equals("coef05")){ coef05 = valueDouble.floatValue();  }
		   if( keyword.equals("coef06")){ coef06 = valueDouble.floatValue();  }
		   if( keyword.equals("coef07")){ coef07 = valueDouble.floatValue();  }
		   if( keyword.equals("coef08")){ coef08 = valueDouble.floatValue();  }
		   if( keyword.equals("coef09")){ coef09 = valueDouble.floatValue();  }
		   if( keyword.equals("coef10")){ coef10 = valueDouble.floatValue();  }
		   if( keyword.equals("coef11")){ coef11 = valueDouble.floatValue();  }
		   if( keyword.equals("coef12")){ coef12 = valueDouble.floatValue();  }
		   if( keyword.equals("cyclicPowerReduceCoef")){ 
                        cyclicPowerReduceCoef = valueDouble.floatValue();  }
		  
		   // These keywords write into the shared options object, not into fields of this class.
		   if( keyword.equals("renderFlag")){
		        options.renderFlag = valueDouble.floatValue();  }
		   if( keyword.equals("renderEnvBlend")){
                        options.renderEnvBlend = valueDouble.floatValue();  } 
		   if( keyword.equals("physicsMode")){  
		        physicsMode = valueDouble.floatValue();  } 
		   if( keyword.equals("rotorFlexCoef")){       
		        rotorFlexCoef = valueDouble.floatValue();  } 
		   if( keyword.equals("setupComplete")){    
                        setupComplete = valueDouble.floatValue();  }
                   // cyclicPower, tailRotorPower, governorMainRotRPM, topRpm and
                   // rotorInertia are not declared in this class; they are written here like the
                   // class's own fields.
                   if( keyword.equals("cyclicPower")){
                        cyclicPower = valueDouble.floatValue();  }
                   if( keyword.equals("tailRotorPower")){
                        tailRotorPower = valueDouble.floatValue();  }
		   if( keyword.equals("governorMainRotRPM")){
                        governorRpm = valueDouble.floatValue();  }
                   if( keyword.equals("topMainRotRPM")){
                        topRpm = valueDouble.floatValue();  }
		   if( keyword.equals("governorOn")){
                        governorOn = valueDouble.floatValue();  }
		   if( keyword.equals("rotorInertia")){
                        rotorInertia = valueDouble.floatValue();  } 
		   if( keyword.equals("bladeMass")){
                        bladeMass = valueDouble.floatValue();  }
		   if( keyword.equals("loPitch")){
                        loPitch = valueDouble.floatValue();  }
                   if( keyword.equals("hiPitch")){
                        hiPitch = valueDouble.floatValue();  }
		   // The first point comes from the tolerant parse above. The next four are read with
		   // strict parses and no local catch, so a bad or missing number aborts the rest of the
		   // file through the outer catch.
		   if( keyword.equals("pitchCurve1")){
                        pitchCurve1[0] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        pitchCurve1[1] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        pitchCurve1[2] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        pitchCurve1[3] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        pitchCurve1[4] = valueDouble.floatValue();                 
                   }
		   // Same five-value format as pitchCurve1, written into pitchCurve2 in place.
		   if( keyword.equals("pitchCurve2")){
                        pitchCurve2[0] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        pitchCurve2[1] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        pitchCurve2[2] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        pitchCurve2[3] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        pitchCurve2[4] = valueDouble.floatValue();   
                   }  
		   // Same five-value format, written into tailPitchCurve1.
		   if( keyword.equals("tailPitchCurve1")){
                        tailPitchCurve1[0] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        tailPitchCurve1[1] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        tailPitchCurve1[2] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        tailPitchCurve1[3] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        tailPitchCurve1[4] = valueDouble.floatValue();                 
                   }
		   // Same five-value format, written into tailPitchCurve2.
		   if( keyword.equals("tailPitchCurve2")){
                        tailPitchCurve2[0] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        tailPitchCurve2[1] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        tailPitchCurve2[2] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        tailPitchCurve2[3] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        tailPitchCurve2[4] = valueDouble.floatValue();   
                   }                                      
		   // Reads x y z from one line and builds a new Vector3f in options. Only the y and z
		   // values are parsed strictly.
		   if( keyword.equals("tailRotorCoord")){
                        float x = valueDouble.floatValue(); 
                        value = tokenLine.nextToken(); 
                        float y = new Double(value).floatValue();  
                        value = tokenLine.nextToken();  
                        valueDouble = new Double( value );
                        float z = valueDouble.floatValue();  
                        options.tailRotorCoord 
                             = new Vector3f( x,y,z);
                   }
		   // The throtCurve keywords fill forceTableA and forceTableB; the keyword names and the
		   // field names differ.
		   if( keyword.equals("throtCurve1")){
                        forceTableA[0] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        forceTableA[1] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        forceTableA[2] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        forceTableA[3] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        forceTableA[4] = valueDouble.floatValue();                 
                   }
		   if( keyword.equals("throtCurve2")){
                        forceTableB[0] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        forceTableB[1] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        forceTableB[2] = valueDouble.floatValue(); 
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        forceTableB[3] = valueDouble.floatValue();  
                        value = tokenLine.nextToken();
                        valueDouble = new Double( value );
                        forceTableB[4] = valueDouble.floatValue();   
                   }                                                           
		   if( keyword.equals("useModelInitPos")){
                        useModelInitPos = valueDouble.floatValue();  }
		   // Three values x y z replace the whole Point3f. The same three-value pattern is used
		   // for initModelRot and for the four skid and tail points below.
		   if( keyword.equals("initModelPos")){
                        float x = valueDouble.floatValue(); 
                        value = tokenLine.nextToken(); 
                        float y = new Double(value).floatValue();  
                        value = tokenLine.nextToken();  
                        valueDouble = new Double( value );
                        float z = valueDouble.floatValue();  
                        initModelPos = new Point3f( x,y,z);
                   }
		   if( keyword.equals("initModelRot")){
                        float x = valueDouble.floatValue(); 
                        value = tokenLine.nextToken(); 
                        float y = new Double(value).floatValue();  
                        value = tokenLine.nextToken();  
                        valueDouble = new Double( value );
                        float z = valueDouble.floatValue();  
                        initModelRot = new Point3f( x,y,z);
                   }	
		   // The file gives only x y z; the fourth component is fixed at 1.0.
		   if( keyword.equals("tailEnd")){
                        float x = valueDouble.floatValue(); 
                        value = tokenLine.nextToken(); 
                        float y = new Double(value).floatValue();  
                        value = tokenLine.nextToken();  
                        valueDouble = new Double( value );
                        float z = valueDouble.floatValue();  
                        tailEnd = new Point4f( x,y,z,1.0f);
                   }
		   if( keyword.equals("frontLeftSkid")){
                        float x = valueDouble.floatValue(); 
                        value = tokenLine.nextToken(); 
                        float y = new Double(value).floatValue();  
                        value = tokenLine.nextToken();  
                        valueDouble = new Double( value );
                        float z = valueDouble.floatValue();  
                        frontLeftSkid = new Point4f( x,y,z,1.0f);
                   }
		   if( keyword.equals("frontRightSkid")){
                        float x = valueDouble.floatValue(); 
                        value = tokenLine.nextToken(); 
                        float y = new Double(value).floatValue();  
                        value = tokenLine.nextToken();  
                        valueDouble = new Double( value );
                        float z = valueDouble.floatValue();  
                        frontRightSkid = new Point4f( x,y,z,1.0f);
                   }
		   if( keyword.equals("backLeftSkid")){
                        float x = valueDouble.floatValue(); 
                        value = tokenLine.nextToken(); 
                        float y = new Double(value).floatValue();  
                        value = tokenLine.nextToken();  
                        valueDouble = new Double( value );
                        float z = valueDouble.floatValue();  
                        backLeftSkid = new Point4f( x,y,z,1.0f);
                   }
		   if( keyword.equals("backRightSkid")){
                        float x = valueDouble.floatValue(); 
                        value = tokenLine.nextToken(); 
                        float y = new Double(value).floatValue();  
                        value = tokenLine.nextToken();  
                        valueDouble = new Double( value );
                        float z = valueDouble.floatValue();  
                        backRightSkid = new Point4f( x,y,z,1.0f);
                   }
		   // Fills thrustVector2, with the fourth component set to 1.0.
		   if( keyword.equals("thrustVector")){
                        float thrustx = valueDouble.floatValue(); 
                        value = tokenLine.nextToken(); 
                        float thrusty 
                             = new Double(value).floatValue();  
                        value = tokenLine.nextToken();  
                        valueDouble = new Double( value );
                        float thrustz = valueDouble.floatValue();  
                        thrustVector2 = new Vector4f(thrustx,thrusty,thrustz,1.0f);
                     }
		   // The file keywords are spelled "smokeExostVect" and "smokeExostPoint"; a line using
		   // the options field name is ignored as unknown.
		   if( keyword.equals("smokeExostVect")){
                        float exhaustx = valueDouble.floatValue(); 
                        value = tokenLine.nextToken(); 
                        float exhausty = new Double(value).floatValue();  
                        value = tokenLine.nextToken();  
                        valueDouble = new Double( value );
                        float exhaustz = valueDouble.floatValue();  
                        options.smokeExostVect 
                          = new Vector3f( exhaustx,exhausty,exhaustz );
                     }
		   if( keyword.equals("smokeExostPoint")){
                        float exhaustx = valueDouble.floatValue(); 
                        value = tokenLine.nextToken(); 
                        float exhausty = new Double(value).floatValue();  
                        value = tokenLine.nextToken();  
                        valueDouble = new Double( value );   
                        float exhaustz = valueDouble.floatValue();  
                        options.smokeExostPoint  
                          = new Point3f( exhaustx,exhausty,exhaustz );
                     }
                    if( keyword.equals("vertAngle")){
                        vertAngle = valueDouble.floatValue();  }
	             if( keyword.equals("skidScale")){
                        gripScale = valueDouble.floatValue();  }
                     if( keyword.equals("vertCrashSpeed")){
                        vertCrashSpeed = valueDouble.floatValue();  }
                     if( keyword.equals("tailCrashSpeed")){
                        tailCrashSpeed = valueDouble.floatValue();  }                            
                     if( keyword.equals("dragCoef")){
                        dragCoef = valueDouble.floatValue();  }
                     if( keyword.equals("dragArea")){
                        dragArea = valueDouble.floatValue();  }                            
                     if( keyword.equals("energyCoef")){
                        energyCoef = valueDouble.floatValue();  }                          
                     // mainBladesDiam and modelWeight are not declared in this class.
                     if( keyword.equals("mainBladesDiam")){
                        mainBladesDiam = valueDouble.floatValue();  }
                     if( keyword.equals("mainBladesCoef")){
                        mainBladesCoef = valueDouble.floatValue();  }
                     if( keyword.equals("modelWeight")){
                        modelWeight = valueDouble.floatValue();  }                           
                     if( keyword.equals("groundLevel")){
                        groundLevel = valueDouble.floatValue();  }                  
                     if( keyword.equals("rotorLiftCoef")){
                        rotorLiftCoef = valueDouble.floatValue();  }      
                     if( keyword.equals("bladeLiftCoef")){
                        bladeLiftCoef = valueDouble.floatValue();  }     
		     if( keyword.equals("cycExpo")){
                        cycExpo = valueDouble.floatValue();  }
		     if( keyword.equals("rudExpo")){
                        rudExpo = valueDouble.floatValue();  } 
		     if( keyword.equals("modelIsElectric")){
                        modelIsElectric = valueDouble.floatValue();  }       
        	     // mode first takes the "specialMode" value. The override test below is outside
        	     // any keyword check, so it runs on every line, and a positive flight.pitch
        	     // wins over the file. Example: with modeOverride 2 and "specialMode 1" anywhere
        	     // in the file, mode ends as 2.
        	     if( keyword.equals("specialMode")){
                        mode = valueDouble.floatValue();  }             
           	     if( flight.pitch > 0.0f ){
                         mode = flight.pitch; }         
                     if( keyword.equals("conningCoef")){
                        conningCoef = valueDouble.floatValue();  }                    
                     if( keyword.equals("aelSlopPoint")){
                        aelSlopPoint = valueDouble.floatValue();  }
                     if( keyword.equals("elevSlopPoint")){
                        elevSlopPoint = valueDouble.floatValue();  }
                     if( keyword.equals("aelSlopDelay")){
                        aelSlopDelay = valueDouble.floatValue();  } 
	     	     if( keyword.equals("elevSlopDelay")){
                        elevSlopDelay = valueDouble.floatValue();  } 
                     if( keyword.equals("headDampPoint")){
                        headDampPoint = valueDouble.floatValue();  }
                     if( keyword.equals("headDampDelay")){        
                        headDampDelay = valueDouble.floatValue();  } 
		     if( keyword.equals("aelFlybarDelay")){
                        aelFlybarDelay = valueDouble.floatValue();  } 
                     if( keyword.equals("elevFlybarDelay")){
                        elevFlybarDelay = valueDouble.floatValue();  } 
		     if( keyword.equals("rudSlopPoint")){
                        rudSlopPoint = valueDouble.floatValue();  } 
                     if( keyword.equals("rudSlopDelay")){
                        rudSlopDelay = valueDouble.floatValue();  }  
		     if( keyword.equals("trotSlopDelay")){
                        trotSlopDelay = valueDouble.floatValue();  }                           
                     if( keyword.equals("gyroStopPoint")){
                        gyroStopPoint = valueDouble.floatValue();  }
                     if( keyword.equals("gyroStopDelay")){
                        gyroStopDelay = valueDouble.floatValue();  } 
		     if( keyword.equals("rudServoDelay")){
                        rudServoDelay = valueDouble.floatValue();  }
		     // The keyword "groundEffectLevel" stores into groundClearance.
		     if( keyword.equals("groundEffectLevel")){ 
                        groundClearance = valueDouble.floatValue();  }
		     if( keyword.equals("groundEffectCoef")){ 
                        groundEffectCoef = valueDouble.floatValue();  }
                     if( keyword.equals("autoExtraGainCoef")){
                        autoExtraGainCoef = valueDouble.floatValue();  }
                     if( keyword.equals("autoLowRPMGainCoef")){
                        autoLowRPMGainCoef = valueDouble.floatValue();  }
                     if( keyword.equals("autoDownGainCoef")){
                        autoDownGainCoef = valueDouble.floatValue();  }
                     if( keyword.equals("topAutoRPM")){
                        topAutoRPM = valueDouble.floatValue();  } 
		     if( keyword.equals("modelType")){
                        modelType = valueDouble.floatValue();  } 
		     // These camera and view keywords write into the shared flight object, each into the
		     // flight field named on its line.
		     if( keyword.equals("fieldOfView")){ 
                        flight.fovY = valueDouble.floatValue();  }
		     if( keyword.equals("fieldOfViewFar")){ 
                        flight.nearPlane = valueDouble.floatValue();  }                         
                     if( keyword.equals("fieldOfViewNear")){ 
                        flight.farPlane = valueDouble.floatValue();  }
		     if( keyword.equals("startZoomDistance")){ 
                        flight.cameraDistance = valueDouble.floatValue();  }
		     if( keyword.equals("endZoomDistance")){ 
                        flight.cameraHeight = valueDouble.floatValue();  }
		     if( keyword.equals("headFlexCoef")){ 
                        headFlexCoef = valueDouble.floatValue();  }
		     // "textureMode" stores into the static FlightModel.instanceCount, which was cleared
		     // to 0 before the loop.
		     if( keyword.equals("textureMode")){ 
                        FlightModel.instanceCount = valueDouble.floatValue();  }
		     if( keyword.equals("deltaAngle")){ 
                        deltaAngle = valueDouble.floatValue();  }
		     // "translationalThrustCoef" stores into lengthFactor.
		     if( keyword.equals("translationalThrustCoef")){ 
                        lengthFactor = valueDouble.floatValue();  }
		     if( keyword.equals("pitchUpCoef")){ 
                        pitchUpCoef = valueDouble.floatValue();  }
                     // Each servo keyword sets one field of its channel group, following the order
                     // Type, Spec, StopDist, BandWidth described at the servo field declarations.
                     if( keyword.equals("servoAelType")){
                        aileronMax	        
                                      = valueDouble.floatValue();  }
                     if( keyword.equals("servoAelSpec")){
                        aileronMin =  
                                 valueDouble.floatValue();  }
                     if( keyword.equals("servoAelStopDist")){
                        aileronRate =  
                                 valueDouble.floatValue();  } 
                        if( keyword.equals("servoAelBandWidth")){
                           aileronStep =  
                                     valueDouble.floatValue();  } 
                        if( keyword.equals("servoEleType")){
                           elevatorMax =		      
                                    valueDouble.floatValue();  }
                        if( keyword.equals("servoEleSpec")){
                           elevatorMin =      
                                 valueDouble.floatValue();  }
                        if( keyword.equals("servoEleStopDist")){
                           elevatorRate =      
                                 valueDouble.floatValue();  } 
                        if( keyword.equals("servoEleBandWidth")){
                           elevatorStep =      
                                 valueDouble.floatValue();  }  
                        if( keyword.equals("servoTroType")){
                           primaryStiffness =
                                   valueDouble.floatValue();  }
                        if( keyword.equals("servoTroSpec")){
                           primaryDamping =
                                 valueDouble.floatValue();  }
                        if( keyword.equals("servoTroStopDist")){
                           primaryTravel =      
                                valueDouble.floatValue();  } 
                        if( keyword.equals("servoTroBandWidth")){
                           primaryThreshold = 
                                  valueDouble.floatValue();  }
                        if( keyword.equals("servoRudType")){
                           flapsMax =
                                   valueDouble.floatValue();  }
                        if( keyword.equals("servoRudSpec")){
                           flapsMin =
                                 valueDouble.floatValue();  }
                        if( keyword.equals("servoRudStopDist")){
                           flapsRate =      
                                valueDouble.floatValue();  } 
                        if( keyword.equals("servoRudBandWidth")){
                           flapsStep = 
                                   valueDouble.floatValue();  }  
                        if( keyword.equals("servoPitType")){         
                           brakeMax    
                               = valueDouble.floatValue();  }
                        if( keyword.equals("servoPitSpec")){
                            brakeMin =  
                                   valueDouble.floatValue();  }
                        if( keyword.equals("servoPitStopDist")){
                            brakeRate =      
                                 valueDouble.floatValue();  } 
                        if( keyword.equals("servoPitBandWidth")){
                           brakeStep =     
                               valueDouble.floatValue();  }  
			// The gyro fields written here are not declared in this class.
			if( keyword.equals("gyroType")){
                           gyroType 
                                      = valueDouble.floatValue();  }
                        if( keyword.equals("gyroGain")){
                           gyroGain =   
                                  valueDouble.floatValue();  }   
			if( keyword.equals("gyroTailSlopCoef")){
                           gyroTailSlopCoef = 
                                  valueDouble.floatValue();  }
                        if( keyword.equals("gyroTailPowerCoef")){
                           gyroTailPowerCoef =    
                                valueDouble.floatValue();  }                            
                        // "torkAccCoef", "torkRotCoef" and "weathervaneCoef" store into slopeGain,
                        // powerScale and impactScale.
                        if( keyword.equals("torkAccCoef")){
                           slopeGain = valueDouble.floatValue(); }
                        if( keyword.equals("torkRotCoef")){
                           powerScale = valueDouble.floatValue(); }
                        if( keyword.equals("weathervaneCoef")){
                           impactScale = valueDouble.floatValue(); }
                        if( keyword.equals("verNumber")){
                           verNumber = valueDouble.floatValue(); }   
                        if( keyword.equals("massFlag")){
                           massFlag = valueDouble.floatValue();  }  
			// The float keywords write into the shared options object.
			if( keyword.equals("useFloats")){
                           options.useFloats = valueDouble.floatValue(); } 
                        if( keyword.equals("floatsOffset")){
                           options.floatsOffset = valueDouble.floatValue(); } 
                        if( keyword.equals("floatsHeight")){
                           options.floatsHeight = valueDouble.floatValue(); } 
                        if( keyword.equals("floatsWaterLineHeight")){
                           options.floatsWaterLineHeight = valueDouble.floatValue(); }  
                        if( keyword.equals("floatsVolumeUnits")){
                           options.floatsVolumeUnits = valueDouble.floatValue(); }
                        // Each apilot keyword fills one AutoPilot field, in the order originX,
                        // originY, originZ, pitch, yaw, roll, minX. originX is normalised after
                        // the loop.
                        if( keyword.equals("apilotOn")){
                           autoPilot.originX = valueDouble.floatValue(); } 
                        if( keyword.equals("apilotAelGain")){
                           autoPilot.originY = valueDouble.floatValue(); }
                        if( keyword.equals("apilotElevGain")){
                           autoPilot.originZ = valueDouble.floatValue(); }
                        if( keyword.equals("apilotRudGain")){
                           autoPilot.pitch = valueDouble.floatValue(); }
                        if( keyword.equals("apilotTrotGain")){
                           autoPilot.yaw = valueDouble.floatValue(); }
                        if( keyword.equals("apilotFBGain")){
                           autoPilot.roll = valueDouble.floatValue(); }
                        if( keyword.equals("apilotRLGain")){
                           autoPilot.minX = valueDouble.floatValue(); }
			if( keyword.equals("bladeRelStallDeg")){
                           bladeRelStallDeg = valueDouble.floatValue(); }
                        if( keyword.equals("bladeFlexCoef")){
                           bladeFlexCoef = valueDouble.floatValue(); }
                        if( keyword.equals("enginePowerCoef")){
                           enginePowerCoef = valueDouble.floatValue(); }
                        if( keyword.equals("engineBogDownCoef")){
                           engineBogDownCoef = valueDouble.floatValue(); }
                        if( keyword.equals("engineSpeedUpCoef")){
                           engineSpeedUpCoef = valueDouble.floatValue(); }
			if( keyword.equals("flybarDelayCoef")){
                           flybarDelayCoef = valueDouble.floatValue();}
                        if( keyword.equals("flybarSwashMix")){
                           flybarSwashMix = valueDouble.floatValue(); }  
                        if( keyword.equals("maxHeadRollRate")){
                           maxHeadRollRate = valueDouble.floatValue(); }
                        if( keyword.equals("maxHeadPitchRate")){
                           maxHeadPitchRate = valueDouble.floatValue(); }
                        if( keyword.equals("flyBarMixRate")){
                           flyBarMixRate = valueDouble.floatValue(); }
                        if( keyword.equals("cyclicForceCoef")){
                           cyclicForceCoef = valueDouble.floatValue(); } 
                        // frontDragCoef and rollRate are not declared in this class;
                        // "sideDragCoef" stores into rollRate.
                        if( keyword.equals("frontDragCoef")){
                           frontDragCoef = valueDouble.floatValue(); } 
                        if( keyword.equals("sideDragCoef")){
                           rollRate = valueDouble.floatValue(); } 
                        // Line format is "breakPart <model> cx cy cz ax ay az". value still holds
                        // the model name, because its tolerant parse failed without replacing it.
                        // All six numbers are parsed strictly.
                        if( keyword.equals("breakPart")){
                           String breakModel = value; 
                           value = tokenLine.nextToken();  
                           float centerX  = new Double( value ).floatValue();
                           value = tokenLine.nextToken();  
                           float centerY  = new Double( value ).floatValue();
                           value = tokenLine.nextToken();  
                           float centerZ  = new Double( value ).floatValue();
                           value = tokenLine.nextToken();  
                           float axisX  = new Double( value ).floatValue();
                           value = tokenLine.nextToken();  
                           float axisY  = new Double( value ).floatValue();
                           value = tokenLine.nextToken();  
                           float axisZ  = new Double( value ).floatValue();    
			   // The constructor takes centerX before the model name and the remaining coordinates
			   // after it. Each breakPart line appends a new entry.
			   MotionState breakPart = new MotionState( centerX, breakModel, centerY, centerZ,
                                                                    axisX, axisY, axisZ );
			   breakParts.add( breakPart );
                        }                  
            }                      
          }
       // Runs after the whole file, so it also catches the defaults. Any crash speed above 200,
       // including the 110000 and 9000 initial values, becomes 5; values of 200 or less are kept.
       if( vertCrashSpeed > 200 ){ vertCrashSpeed = 5; }
       if( tailCrashSpeed > 200 ){ tailCrashSpeed = 5; }
       // Copied after the loop, so the last "modelIsElectric" line, or its 0.0 default, is what
       // options sees.
       options.massFlag = modelIsElectric; 
       // The apilotOn value is reduced to two states: exactly 2 is kept, and anything else, such
       // as 1 or 2.5, becomes 0.
       if( autoPilot.originX != 2 ){ autoPilot.originX = 0; }
       inputStream.close();
       // deriveParams and finishSetup run only after every raw value is stored and clamped, so
       // anything they compute reflects the full file. An exception earlier skips both.
       deriveParams();
       finishSetup();
       } catch ( Exception e ){ e.printStackTrace();
		System.out.println( e );
		paramsReadFailed = true;
		if( inputStream != null ){ try{ inputStream.close(); } catch( Exception ce ){ } }}
 
  }

  /**
   * Declared after readParams, which Java allows for fields. Like the other defaults they stay 0
   * unless a matching "coefNN" line is read.
   */
  float coef01 = 0;  float coef02 = 0; float coef03 = 0;
  float coef04 = 0;
  float coef05 = 0, coef06 = 0, coef07 = 0, coef08 = 0, coef09 = 0, coef10 = 0, coef11 = 0, coef12 = 0;
    /*
     * Holds the tuning values for one helicopter model, writes them out as "key value" text lines,
     * loads the model's parameters and geometry, and steps the rotor-head and tail response.
     * loadObject reads params.txt and then runs setServoSettings and deriveParams. It then loads collision
     * geometry from colbody.ac when that file exists, or else builds a placeholder from body.ac, and
     * registers the model with the simulation. updateDynamics reads and rewrites shared state each
     * step: filtered spin and yaw, cyclicRoll, cyclicPitch, collective and the spin terms. writeParams
     * saves the current field values, including any that updateDynamics has clamped, such as
     * flyBarMixRate.
     */
    /**
     * Most fields are plain floats, with flags stored as 0 or 1. Many are saved by writeParams under a
     * key that differs from the field name, so the key list in writeParams is the mapping to follow
     * when renaming.
     */

    /**
     * Compared with gyroModeHeading, gyroModeRate and gyroModeTail; any other value leaves
     * cyclicRoll untouched apart from the range clamp.
     */
    private float gyroType = 0;
    /**
     * In the rate and tail gyro branches this is the fraction of the previous cyclicRoll kept each
     * step; 0.5 halves it before the new drive term is added.
     */
    private float gyroTailSlopCoef = 0.5f;
    private float gyroTailPowerCoef = 50;

    /**
     * writes  model parameter variables to disk
     * @param path specifies where to write to
     */
    @Override
    public void writeParams(String path) {
        // Only the resource at path can be written, because the file name comes from the class
        // path lookup; a path that is not already on the class path cannot be created here.
        System.out.println("writeParams: " + this.getClass().getName());
        FileOutputStream out = null; // declare a file output object
        PrintWriter p; // declare a print stream object

        // Open a file into which we'll write the persistence data.
        URL url = ClassLoader.getSystemResource(path);
        System.out.println(url);

        // getSystemResource returns null for a path that is not on the class path, and this
        // dereference sits outside the try, so the resulting NullPointerException reaches the
        // caller.
        String filename = url.getFile();
        if( filename.indexOf( ':' ) == 2 ) filename = filename.substring( 1 );  // strip the slash before a drive letter
        // URL.getFile returns the path in URL-encoded form, so it goes through
        // SceneUtil.decodeSpaces before being opened as a local file.
        filename = SceneUtil.decodeSpaces( filename );

        try {
            // Create a new file output stream
            // and connect print stream to it
            out = new FileOutputStream( filename, false );
            // PrintWriter buffers its output, so nothing is guaranteed to reach the file until
            // close runs.
            p = new PrintWriter( out );

            // Write the data to the file
            p.println( "frontDragCoef " + frontDragCoef );
            p.println( "sideDragCoef " + rollRate );

            p.println( "renderFlag " + options.renderFlag );
            p.println( "renderEnvBlend " + options.renderEnvBlend );
            p.println( "physicsMode " + physicsMode );

            p.println( "cyclicPowerReduceCoef " + cyclicPowerReduceCoef );
            p.println( "rotorFlexCoef " + rotorFlexCoef );
            p.println( "flybarDelayCoef " + flybarDelayCoef );
            p.println( "flybarSwashMix " + flybarSwashMix );
            p.println( "maxHeadRollRate " + maxHeadRollRate );
            p.println( "maxHeadPitchRate " + maxHeadPitchRate );
            p.println( "flyBarMixRate " + flyBarMixRate );
            p.println( "cyclicForceCoef " + cyclicForceCoef );

            p.println( "setupComplete " + setupComplete );

            p.println( "cyclicPower " + cyclicPower );
            p.println( "tailRotorPower " + tailRotorPower );
            p.println( "governorMainRotRPM " + governorRpm );
            p.println( "rotorInertia " + rotorInertia );
            p.println( "topMainRotRPM " + topRpm );
            p.println( "governorOn " + governorOn );
            p.println( "bladeMass " + bladeMass );
            p.println( "throtCurve1 " + forceTableA[0] + " " + forceTableA[1]
                    + " " + forceTableA[2] + " " + forceTableA[3] + " " + forceTableA[4] );
            p.println( "throtCurve2 " + forceTableB[0] + " " + forceTableB[1]
                    + " " + forceTableB[2] + " " + forceTableB[3] + " " + forceTableB[4] );
            p.println( "loPitch " + loPitch );   // negative
            p.println( "hiPitch " + hiPitch );   // positive
            p.println( "pitchCurve1 " + pitchCurve1[0] + " " + pitchCurve1[1]
                    + " " + pitchCurve1[2] + " " + pitchCurve1[3] + " " + pitchCurve1[4] );
            p.println( "pitchCurve2 " + pitchCurve2[0] + " " + pitchCurve2[1]
                    + " " + pitchCurve2[2] + " " + pitchCurve2[3] + " " + pitchCurve2[4] );
            p.println( "tailPitchCurve1 " + tailPitchCurve1[0] + " " + tailPitchCurve1[1]
                    + " " + tailPitchCurve1[2] + " " + tailPitchCurve1[3] + " " + tailPitchCurve1[4] );
            p.println( "tailPitchCurve2 " + tailPitchCurve2[0] + " " + tailPitchCurve2[1]
                    + " " + tailPitchCurve2[2] + " " + tailPitchCurve2[3] + " " + tailPitchCurve2[4] );
            p.println( "tailRotorCoord " + options.tailRotorCoord.x + " " + options.tailRotorCoord.y + " " + options.tailRotorCoord.z );

            p.println( "useModelInitPos " + useModelInitPos );
            p.println( "initModelPos " + initModelPos.x + " " + initModelPos.y + " " + initModelPos.z );
            p.println( "initModelRot " + initModelRot.x + " " + initModelRot.y + " " + initModelRot.z );
            p.println( "tailEnd " + tailEnd.x + " " + tailEnd.y + " " + tailEnd.z );                    // tail end coordinate
            p.println( "frontLeftSkid " + frontLeftSkid.x + " " + frontLeftSkid.y + " " + frontLeftSkid.z );
            p.println( "frontRightSkid " + frontRightSkid.x + " " + frontRightSkid.y + " " + frontRightSkid.z );
            p.println( "backLeftSkid " + backLeftSkid.x + " " + backLeftSkid.y + " " + backLeftSkid.z );
            p.println( "backRightSkid " + backRightSkid.x + " " + backRightSkid.y + " " + backRightSkid.z );

            p.println( "thrustVector " + thrustVector2.x + " " + thrustVector2.y + " " + thrustVector2.z );
            p.println( "vertAngle " + vertAngle );
            p.println( "vertCrashSpeed " + vertCrashSpeed );   // destruct speed, vertical
            p.println( "tailCrashSpeed " + tailCrashSpeed );
            p.println( "dragCoef " + dragCoef );
            p.println( "dragArea " + dragArea );

            p.println( "energyCoef " + energyCoef );
            p.println( "mainBladesDiam " + mainBladesDiam );
            p.println( "mainBladesCoef " + mainBladesCoef );
            p.println( "modelWeight " + modelWeight );
            p.println( "groundLevel " + groundLevel );
            p.println( "rotorLiftCoef " + rotorLiftCoef );

            p.println( "bladeLiftCoef " + bladeLiftCoef );
            p.println( "cycExpo " + cycExpo );
            p.println( "rudExpo " + rudExpo );
            p.println( "modelIsElectric " + modelIsElectric );
            // Writing has a side effect: when flight.pitch is positive, mode is reset to 0 on the
            // object itself, not just in the saved line.
            if( flight.pitch > 0 ) mode = 0;
            p.println( "specialMode " + mode );
            p.println( "conningCoef " + conningCoef );
            p.println( "aelSlopPoint " + aelSlopPoint );
            p.println( "elevSlopPoint " + elevSlopPoint );
            p.println( "aelSlopDelay " + aelSlopDelay );
            p.println( "elevSlopDelay " + elevSlopDelay );
            p.println( "headDampPoint " + headDampPoint );
            p.println( "headDampDelay " + headDampDelay );
            p.println( "aelFlybarDelay " + aelFlybarDelay );
            p.println( "elevFlybarDelay " + elevFlybarDelay );
            p.println( "rudSlopPoint " + rudSlopPoint );
            p.println( "rudSlopDelay " + rudSlopDelay );
            p.println( "trotSlopDelay " + trotSlopDelay );
            p.println( "gyroStopPoint " + gyroStopPoint );
            p.println( "gyroStopDelay " + gyroStopDelay );
            p.println( "rudServoDelay " + rudServoDelay );
            p.println( "groundEffectLevel " + groundClearance );
            p.println( "groundEffectCoef " + groundEffectCoef );
            p.println( "autoExtraGainCoef " + autoExtraGainCoef );
            p.println( "autoLowRPMGainCoef " + autoLowRPMGainCoef );
            p.println( "autoDownGainCoef " + autoDownGainCoef );
            p.println( "topAutoRPM " + topAutoRPM );
            p.println( "modelType " + modelType );
            p.println( "textureMode " + FlightModel.instanceCount );
            p.println( "startZoomDistance " + flight.cameraDistance );
            p.println( "endZoomDistance " + flight.cameraHeight );

            p.println( "fieldOfView " + flight.fovY );
            p.println( "fieldOfViewFar " + flight.nearPlane );
            p.println( "fieldOfViewNear " + flight.farPlane );
            p.println( "skidScale " + gripScale );
            p.println( "deltaAngle " + deltaAngle );
            p.println( "headFlexCoef " + headFlexCoef );
            p.println( "translationalThrustCoef " + lengthFactor );
            p.println( "topTranslationalSpeed " + speedLimit );
            p.println( "pitchUpCoef " + pitchUpCoef );
            p.println( "servoAelType " + aileronMax );
            p.println( "servoAelSpec " + aileronMin );
            p.println( "servoAelStopDist " + aileronRate );
            p.println( "servoAelBandWidth " + aileronStep );
            p.println( "servoEleType " + elevatorMax );
            p.println( "servoEleSpec " + elevatorMin );
            p.println( "servoEleStopDist " + elevatorRate );
            p.println( "servoEleBandWidth " + elevatorStep );
            p.println( "servoTroType " + primaryStiffness );
            p.println( "servoTroSpec " + primaryDamping );
            p.println( "servoTroStopDist " + primaryTravel );
            p.println( "servoTroBandWidth " + primaryThreshold );
            p.println( "servoRudType " + flapsMax );
            p.println( "servoRudSpec " + flapsMin );
            p.println( "servoRudStopDist " + flapsRate );
            p.println( "servoRudBandWidth " + flapsStep );
            p.println( "servoPitType " + brakeMax );
            p.println( "servoPitSpec " + brakeMin );
            p.println( "servoPitStopDist " + brakeRate );
            p.println( "servoPitBandWidth " + brakeStep );

            p.println( "gyroType " + gyroType );
            p.println( "gyroGain " + gyroGain );
            p.println( "gyroTailSlopCoef " + gyroTailSlopCoef );
            p.println( "gyroTailPowerCoef " + gyroTailPowerCoef );

            p.println( "torkAccCoef " + slopeGain );
            p.println( "torkRotCoef " + powerScale );
            p.println( "weathervaneCoef " + impactScale );
            p.println( "verNumber " + verNumber );
            p.println( "massFlag " + massFlag );

            p.println( "useFloats " + options.useFloats );
            p.println( "floatsOffset " + options.floatsOffset );
            p.println( "floatsHeight " + options.floatsHeight );
            p.println( "floatsWaterLineHeight " + options.floatsWaterLineHeight );
            p.println( "floatsVolumeUnits " + options.floatsVolumeUnits );

            p.println( "apilotOn " + autoPilot.originX );
            p.println( "apilotAelGain " + autoPilot.originY );
            p.println( "apilotElevGain " + autoPilot.originZ );
            p.println( "apilotRudGain " + autoPilot.pitch );
            p.println( "apilotTrotGain " + autoPilot.yaw );
            p.println( "apilotFBGain " + autoPilot.roll );
            p.println( "apilotRLGain " + autoPilot.minX );

            p.println( "bladeFlexCoef " + bladeFlexCoef );
            p.println( "bladeRelStallDeg " + bladeRelStallDeg );
            p.println( "enginePowerCoef " + enginePowerCoef );
            p.println( "engineBogDownCoef " + engineBogDownCoef );
            p.println( "engineSpeedUpCoef " + engineSpeedUpCoef );

            p.println( "smokeExostVect " + options.smokeExostVect.x + " " + options.smokeExostVect.y + " " + options.smokeExostVect.z );
            p.println( "smokeExostPoint " + options.smokeExostPoint.x + " " + options.smokeExostPoint.y + " " + options.smokeExostPoint.z );

            // One breakPart line is written per element of parts, using that element's describe()
            // text as the value.
            System.out.println( "WriteParams - pData len=" + parts.length );
            for (int i = 0; i < parts.length; i++) {
                p.println( "breakPart " + parts[i].describe() ); // a broken off part
                System.out.println( "WriteParams - pData len=" + parts.length + " cmd=" + "breakPart" + " " + parts[i].describe() );
            }

            // close flushes the buffered lines. sortResourceLines runs after it, so it sees the
            // complete file; it is given the resource path, not the decoded file name.
            p.close();
            SceneUtil.orderParams( path );

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println( e );
            if( out != null ) { try { out.close(); } catch (Exception ce) { } }
        }
    }

    /**
     * loads a new model
     * @param oPath
     * @return  0
     */
    @Override
    public int loadObject(String oPath) {
        // Every step runs inside one try block, so a failure anywhere skips registration and
        // leaves ready unchanged.
        System.out.println( "=>HeliModelV1:loadObject: " + modelName + " path=" + oPath );
        try {

            // Cleared first because only the colbody.ac branch refills it; otherwise part centres
            // from a previously loaded model would remain after a body.ac load.
            partTable = null; // clean up part list
            String variant = flight.defaultModel;

            // A new sound player replaces the previous one on every load; variant and basePath are
            // set after construction.
            listener = new RotorSoundPlayer( flight, 0 );
            listener.variant = flight.defaultModel;
            listener.basePath = flight.modelsAltPath;

            flight.showMessage( "Loading model " + variant );

            flight.config.active = 0;

            // setServoSettings and deriveParams run after readParams, so they see the values just read
            // from params.txt.
            readParams( oPath + "/params.txt" ); // initialise model directly from .txt
            if( paramsReadFailed ) return 0;

            setServoSettings();
            deriveParams();

            String objFileName = oPath + "/data/body.ac";
            String colName = oPath + "/data/colbody.ac";

            // Whether colbody.ac exists on the class path decides which geometry source is used.
            URL collisionURL = ClassLoader.getSystemResource( colName );

            if( collisionURL == null ) {
                System.out.println( "Loading the colision model data from the model data" );

                // Without collision data, the model is loaded from body.ac and only a placeholder
                // node is built, so partTable stays null.
                bodyModel = ModelLoader.load( ClassLoader.getSystemResource( objFileName ) );
                rootNode = bodyModel.createPlaceholderModel();
            } else {

                System.out.println( "Colision model data provided in colbody.ac" );
                try {
                    System.out.println( "Loading colision model data from " + collisionURL );
                    // loadNodeWithCenters must run before meshCenters is read, because partTable
                    // is taken from the same loaded model.
                    collisionModel = ModelLoader.load( collisionURL );
                    rootNode = collisionModel.loadNodeWithCenters();
                    partTable = collisionModel.meshCenters;
                    System.out.println( "Colision model data loaded OK" );
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println( "Loading colision model data from " + collisionURL + " failed " + e );

                    bodyModel = ModelLoader.load( ClassLoader.getSystemResource( objFileName ) );
                    rootNode = bodyModel.createPlaceholderModel();
                }

            }
            // Registration happens only after geometry has loaded, so the simulation never
            // receives this model with rootNode unset.
            getSimulation().setOwner( this );
            getSimulation().loadResource( oPath );
            ready = true;

        } catch (Exception e) {
            System.out.println( "while opening " + e );
            e.printStackTrace();
        }
        // The return value is 0 whether loading succeeded or failed, so callers have to check
        // ready instead.
        return 0;
    }

    /**
     * crude model of rotor dynamics etc.
     */
    private void updateDynamics() {
        // Lift scales with the square of bladeSpeed and inversely with weight: bladeSpeed 10,
        // rotorAreaCoef 1 and modelWeight 2 give 100 * 0.0018 / 2 = 0.09. This value gates how
        // fast the head follows its targets below.
        rotorDisk = bladeSpeed * bladeSpeed * frameTime * 0.0018f / modelWeight;
        float powerSmooth = spinSmoothing;
        float gyroFilterStrength = rudServoDelay;

        rotorSpeedRatio = rotorSpeed / topRpm;

        // First-order smoothing that moves 1/powerSmooth of the gap each call: with powerSmooth 4
        // and rotorSpin 1 starting from 0, it gives 0.25, then 0.4375. The result is then clamped
        // to -1..1.
        filteredSpin += (rotorSpin - filteredSpin) / powerSmooth;
        if( filteredSpin > 1 ) filteredSpin = 1;
        if( filteredSpin < -1 ) filteredSpin = -1;
        rollInput = filteredSpin;

        // -999 marks the first call; incline is only computed once a previous bladeSpeed exists.
        if( lastBladeSpeed == -999 ) {
            lastBladeSpeed = bladeSpeed;
        } else {
            incline = bladeSpeed - lastBladeSpeed;
            lastBladeSpeed = bladeSpeed;
        }
        if( rollInput > 1 ) rollInput = 1;
        if( rollInput < -1 ) rollInput = -1;

        float mixAdjustedRotorSpeedRatio = rotorSpeedRatio;
        // Below 500 rpm the rotor-speed factor used by the rate and tail gyro drive terms is zero,
        // so the gyro adds no drive while spooling up.
        if( rotorSpeed < 500 ) {

            mixAdjustedRotorSpeedRatio = 0;  // tail rotor is 0
        }
        // The gain, the path binding and the receiver source are refreshed every step, so tuning
        // changes take effect without a reload.
        governor.setGain( gyroGain );
        flight.dataTask.spareFilter.copyFrom( flight.dataTask.rudderServo );
        float receiverTailAngle = 0;

        // When either target flag equals 1, the receiver tail value comes from messageActive;
        // otherwise it comes from customPath.
        if( flight.targetPitch == 1 || flight.targetRoll == 1 )
            receiverTailAngle = flight.dataTask.rudderFallback;
        else
            receiverTailAngle = flight.dataTask.rudderRaw;

        // Heading mode ignores the governor: yaw input is filtered, clamped and scaled by
        // rotorDisk times the tail power fraction times 2.2. For example, 1 * 0.09 * 1.0 * 2.2 =
        // 0.198.
        if( gyroType == gyroModeA ) {
            filteredYaw += (inputYaw - filteredYaw) / gyroFilterStrength;

            if( filteredYaw > 1 ) filteredYaw = 1;
            if( filteredYaw < -1 ) filteredYaw = -1;
            cyclicRoll = filteredYaw;
            cyclicRoll *= rotorDisk * (tailRotorPower / 100f) * 2.2f;
        } else if( gyroType == gyroModeB ) {
            // Rate mode sets the governor's angular rate from tail power and tailD before asking
            // it for the damping term, so the order of these two calls matters.
            governor.setAngularRate( 4f * (tailRotorPower / 100f) * (2f * tailD) );
            float tailDriveFactor = governor.computeRateDamping( receiverTailAngle, cyclicRoll, flight.bias );
            tailDriveFactor = flight.dataTask.spareFilter.update( tailDriveFactor, flight.bias );
            // The new cyclicRoll keeps gyroTailSlopCoef of the old value and adds the governor
            // output, which has been looked up against the bias and scaled by gyroTailPowerCoef
            // and the rotor-speed factor.
            cyclicRoll = cyclicRoll * gyroTailSlopCoef + tailDriveFactor * flight.bias * gyroTailPowerCoef * mixAdjustedRotorSpeedRatio;
            applyBodyCollision();

        } else if( gyroType == gyroModeC ) {

            float tailDriveFactor = governor.computeStabilizer( receiverTailAngle, cyclicRoll, flight.bias );
            tailDriveFactor = flight.dataTask.spareFilter.update( tailDriveFactor, flight.bias );
            // The tail drive value is also stored in dataTask.retryDelay, which makes it shared
            // state visible outside this method.
            flight.dataTask.rudder = tailDriveFactor;

            // Same blend as rate mode, with the tail power fraction and an extra factor of 0.4
            // applied to the drive term.
            cyclicRoll = cyclicRoll * gyroTailSlopCoef + tailDriveFactor * flight.bias * gyroTailPowerCoef * (tailRotorPower / 100f) * mixAdjustedRotorSpeedRatio * .4f;
            applyBodyCollision();
            if( debugEnabled == 0 ) {
                // The interpolateForce correction applies only with debugEnabled at 0 and the
                // rotor above 1000 rpm.
                if( rotorSpeed > 1000 ) {

                    float scaleFactor = interpolateForce( rollInput, pitchInput );
                    cyclicRoll -= scaleFactor * flight.bias;
                }
            }
        }

        // cyclicRoll is kept within plus or minus 10 * tailD * bias. With tailD 0.5 and bias 0.01
        // the limit is 0.05. A bias of 0 makes the division non-finite.
        if( cyclicRoll / flight.bias > 10 * tailD ) cyclicRoll = 10 * tailD * flight.bias;
        if( cyclicRoll / flight.bias < -10 * tailD ) cyclicRoll = -10 * tailD * flight.bias;
        if( cyclicPowerReduceCoef == 0 ) {

            // Direct model: head rates are computed as targets, and cyclicPitch and collective
            // ease toward them.
            aeroScale = flybarSwashMix * (cyclicPower / 100f) * 45 * stepScale;
            airflowModel.updateClamped(
                    flight.bias, new Vector3f( cyclicPitch, cyclicRoll, collective ),
                    partLoader.aileron * aeroScale, partLoader.elevator * aeroScale,
                    flybarDelayCoef );
            if( flyBarMixRate >= 1.9f ) flyBarMixRate = 1.9f;
            if( flyBarMixRate < 0 ) flyBarMixRate = 0;
            // Full-stick head rate in degrees per step: maxHeadRollRate 1.8, cyclicPower 100,
            // stepScale 0.01 and bias 1 give 1.8 * 1 * 360 * 0.01 = 6.48. The roll rate feeds the
            // pitch target and the pitch rate feeds the roll target.
            thrustZ = maxHeadRollRate * (cyclicPower / 100f) * 360 * stepScale * flight.bias;
            thrustX = maxHeadPitchRate * (cyclicPower / 100f) * 360 * stepScale * flight.bias;

            // Stick input is reduced by its own magnitude times damping times the mix rate:
            // inputPitch 0.5, damping 0.4 and mix 1.8 give 0.5 - 0.5 * 0.72 = 0.14, which is then
            // multiplied by thrustZ.
            float pitchScaling = (inputPitch - Math.abs( inputPitch ) * airflowModel.getOffsetX() * flyBarMixRate) * thrustZ;
            float rollScaling = (inputRoll - Math.abs( inputRoll ) * airflowModel.getOffsetZ() * flyBarMixRate) * thrustX;
            // Each step closes rotorDisk * cyclicForceCoef of the gap, so a product above 1
            // overshoots the target.
            cyclicPitch += (pitchScaling - cyclicPitch) * rotorDisk * cyclicForceCoef;
            collective += (rollScaling - collective) * (rotorDisk) * cyclicForceCoef;
        } else {
            // Integrating model: half the aero scale, half the flybar delay, and rates further
            // scaled by 0.08 * 3.5 = 0.28.
            aeroScale = flybarSwashMix * (cyclicPower / 100f) * 45 * stepScale * .5f;
            airflowModel.updateDamped(
                    flight.bias, new Vector3f( cyclicPitch, cyclicRoll, collective ),
                    partLoader.aileron * aeroScale, partLoader.elevator * aeroScale,
                    flybarDelayCoef * .5f );

            if( flyBarMixRate < 0 ) flyBarMixRate = 0;
            thrustZ = maxHeadRollRate * (cyclicPower / 100f) * 360 * stepScale * flight.bias * .08f * 3.5f;
            thrustX = maxHeadPitchRate * (cyclicPower / 100f) * 360 * stepScale * flight.bias * .08f * 3.5f;

            // Values accumulate here instead of easing to a target: stick input adds to them, and
            // a damping term that does not depend on stick direction subtracts. The 0.00001 leak
            // pulls them back toward zero only very slowly.
            collective = collective + thrustX * rotorDisk * (inputRoll ) - flyBarMixRate * thrustX * rotorDisk * 5.5f * airflowModel.getOffsetZ() - collective * rotorDisk * cyclicForceCoef * .00001f;
            cyclicPitch = cyclicPitch + thrustZ * rotorDisk * (inputPitch ) - flyBarMixRate * thrustZ * rotorDisk * 5.5f * airflowModel.getOffsetX() - cyclicPitch * rotorDisk * cyclicForceCoef * .00001f;
        }

        // Forward and side speed in the rotor plane tilt the head through pitchUpCoef. rollSpin
        // and pitchSpin are overwritten here, so coning can only add to these values.
        cyclicPitch -= rotPlaneSpeedVector.z / 200 * pitchUpCoef;
        collective += rotPlaneSpeedVector.x / 200 * pitchUpCoef;
        rollSpin = -(rotPlaneSpeedVector.z) / 200 * pitchUpCoef;
        pitchSpin = (rotPlaneSpeedVector.x) / 200 * pitchUpCoef;

        if( conningCoef != 0 )  // conning coef
        {
            Vector3f vert = new Vector3f( 0, 1, 0 );

            Vector3f correctedNormal = new Vector3f( 0, 1, 0 );
            // Transforming world up by the inverse rotation expresses it in body axes; its x and z
            // components measure how far the body is tilted.
            Matrix3f rotorMatrix = new Matrix3f( rigidBody.getRotation() );
            rotorMatrix.invert(); // rotor inverse
            rotorMatrix.transform( correctedNormal );
            float angle = vert.angle( correctedNormal );

            // only within 45 degrees of upright
            if( angle < Math.PI / 4 ) {
                collective -= conningCoef * .001f * correctedNormal.x * topRpm;
                cyclicPitch += conningCoef * .001f * correctedNormal.z * topRpm;
                rollSpin += conningCoef * .001f * correctedNormal.z * topRpm;
                pitchSpin -= conningCoef * .001f * correctedNormal.x * topRpm;
            }

        }

        // x != x is true only for NaN, so a NaN in either value is reset to 0 before the next step
        // reads it; cyclicRoll is not reset here.
        if( cyclicPitch != cyclicPitch ) cyclicPitch = 0;// reset NaN
        if( collective != collective ) collective = 0;

    }
    /*
     * Advances a helicopter model one frame at a time. step() takes the position change since
     * lastPosition plus wind as air velocity and rotates it into the body frame. From it come rotor
     * thrust, rotor-plane lift, airframe drag and a tether force, which are summed with gravity and
     * integrated into velocity and position over the frame time. applyStabilizer() blends the pilot
     * inputs in flight.dataTask with corrections from body-frame thrust, velocity and heading, and can
     * drive collective toward a target height using the accelY left by step(). exportState() copies
     * control and rotor values into listener, and loadSettings() reads five control channels and
     * writes the parameter file.
     */
    /**
     * Helicopter model: rotor aerodynamics and forces.
     */

    /**
     * A negative value selects the anchor-based tether calculation; otherwise the history-based
     * one is used, with this value scaling its mass term.
     */
    private float tetherCoef = 1.0f;  //in seconds
    private Matrix4f bodyToWorld = new Matrix4f();
    private Matrix4f worldToBody = new Matrix4f();
    private float tailThrottle = 0;
    /**
     * World velocity plus wind at first, then transformed in place into the body frame halfway
     * through step().
     */
    private Vector4f airVelocity =   new Vector4f(0,0,0,0);
    private Vector4f airVelocityCopy = new Vector4f(0,0,0,0);
    private Vector4f mastSpeedVector = new Vector4f(0,0,0,0);
    private Vector4f rotPlaneSpeedVector = new Vector4f(0,0,0,0);
    private Vector4f liftVector = new Vector4f(0,0,0,0);
    private Vector4f dragDirection = new Vector4f(0,0,0,0);
    private Vector3f tetherForce = new Vector3f(0,0,0);
    private float airSpeed = 0;
    private float slip = 0;
    private float stepTime;
    private float dragMagnitude = 0;
    private volatile float debugFlag = 0;
    private float pitchTorque = 0;
    private float liftMagnitude = 0;
    private float flowAngle = 0;
    private float flowFactor = 0;
    private float targetAngle = 0;
    private float stallFlag = 0;
    private float bladeSpeed;
    private float pauseFlag = 0;
    float targetHeight = 0;
    float lowCollectiveFlag = 0;
    float elapsedTime5 = 0;
    private float prevSpinRateX = 0;
    private float prevSpinRateY = 0;
    private float prevSpinRateZ = 0;

    /** format value as dd.d */
    String f(float val) {
        // Truncates to tenths by integer division; 3.75 gives 3750/100 = 37, so whole 3 and
        // fraction 7, giving "3.7".
        long tenths = (long)(1000.f*val)/100L;
        long fraction = tenths%10L;
        long whole = tenths/10L;
        return "" + whole + "." + Math.abs(fraction);
    }

    /** return a string of length l filled with formatted val */
    String f(float val, int l) {
        // l is capped at 50 before padding; a formatted value that is already l characters or
        // longer comes back unchanged.
        String str2 = f(val);
        if (l > 50)  l = 50;
        if (str2.length()<l) { //pad with spaces
            str2 = (str2 + "                                                         ").substring(0,l);
        }
        return str2;
    }

    /**
     * Requires body, flight and the air model to be set; the order is sensors and dynamics, then
     * air velocity, rotor thrust, lift, drag, tether, summation and integration.
     */
    private void step() {
        elapsedTime5 += flight.bias;

        // During recovery only elapsedTime5 advances; nothing is updated or integrated.
        if (crashMessage.state == crashMessage.stateRecover) return;

        update();
        
        // In this mode rotorSpeed is pinned at 2000 and the method returns before any forces, so
        // position does not move; smoothing follows partLoader.idleUp.
        if (mode != 0) {
            rotorSpeed = 2000;
            if (partLoader.idleUp == 1)
                flight.smoothing = 1;
            else {
                flight.smoothing = 0;
            }
            flight.mainMenu.refresh();
            return;
        }
        else { //end of time machine mode
            // On leaving the mode, smoothing is reset once and the menu refreshed.
            if (flight.smoothing == 1.0f) {
                flight.smoothing = 0;
                flight.mainMenu.refresh();
            }
        }
        // Sensors and dynamics run only when not crashed and not paused; the three prevSpinRate
        // fields then take the current cyclicPitch, cyclicRoll and collective values.
        if ((crashMessage.state == 0.0f) && (pauseFlag==0))
        {
            updateSensors();
            updateDynamics();
            prevSpinRateX = cyclicPitch;
            prevSpinRateY = cyclicRoll;
            prevSpinRateZ = collective;
        }
        if (frameTime != 0) {

            // Velocity is displacement over frameTime; for example, 0.5 m in x during 0.02 s gives
            // 25 m/s.
            airVelocity.x =   position.x - lastPosition.x;
            airVelocity.y =   position.y - lastPosition.y;
            airVelocity.z =   position.z - lastPosition.z;
            airVelocity.scale(1/ frameTime);
            // The air model is updated before its wind is read, so this frame's wind is added.
            getEventBuffer().update(flight);
            airVelocity.x += getEventBuffer().forceVector.x;
            airVelocity.y += getEventBuffer().forceVector.y;
            airVelocity.z += getEventBuffer().forceVector.z;

            // Only the copy is sanitized; airVelocity itself goes on unsanitized.
            airVelocityCopy.set(airVelocity);
            sanitize(airVelocityCopy);

            // Drag points against the air velocity with magnitude dragCoef*v²*dragArea; at 10 m/s
            // with the defaults that is 0.2*100*0.1 = 2 N.
            dragVector.x = -airVelocity.x;
            dragVector.y = -airVelocity.y;
            dragVector.z = -airVelocity.z;
            normalize(dragVector);//direction of drag
            // Keeps the unit drag direction, which is later scaled by lift to add lift-dependent
            // drag.
            dragDirection.set(dragVector);//for later use
            airSpeed = airVelocity.length();

            dragMagnitude = dragCoef*airSpeed*airSpeed*dragArea; //in Newtons
            dragVector.scale(dragMagnitude);
            DebugLog.log("mtrPS,km/hr,drag,timeframe,y", airSpeed, airSpeed*3.6f, dragMagnitude, frameTime, position.y);
            
            // From here airVelocity is in the body frame: y runs along the mast and becomes slip,
            // while x and z lie in the rotor plane.
            inverseRotation.transform(airVelocity);//Body vector
            mastSpeedVector = new Vector4f(0,airVelocity.y,0,0);
            DebugLog.log("mastSpeedVect", mastSpeedVector);
            slip = airVelocity.y;
            rotPlaneSpeedVector = new Vector4f(airVelocity.x,0,airVelocity.z,0);
            DebugLog.log("rotPlaneSpeedVect", rotPlaneSpeedVector);

            float speedKoef;
            speedKoef = rotPlaneSpeedVector.length(); //in m/s
            if (speedKoef>speedLimit) {
                speedKoef=speedLimit;
            }
            speedKoef = 1.0f + (speedKoef/ speedLimit) * lengthFactor;

            tailThrottle = computeTailAngle(rollInput, pitchInput);

            // Normally the governor path uses computeDriveForce; computeForce is used with the
            // governor off, with debugEnabled set, or when pitchInput is 0 and rollInput is below
            // -0.04.
            if ((governorOn == 1.0f) && (debugEnabled == 0.0f)) {
                if ( (pitchInput == 0) && (rollInput < -0.04f)) {
                    rotorSpeed = computeForce( pitchInput,  debugEnabled, rollInput);
                }
                else {
                    rotorSpeed = computeForce1(); //usual case
                }
            }
            else {
                rotorSpeed = computeForce( pitchInput,  debugEnabled, rollInput);
            }
            
            // Slip is divided by revolutions per second; 1200 gives 20, so a slip of 2 gives 0.1.
            // Below 100 the angle is forced to 0, which avoids dividing by a tiny speed.
            if (rotorSpeed > 100) {
                flowAngle = slip/(rotorSpeed/60.0f); //flow angle
            }
            else {
                flowAngle = 0;
            }
            flowFactor = angleFromSine(flowAngle); //degs
            targetAngle = interpolatePitch(rollInput, pitchInput); //degrees
            bladeRatio = targetAngle - flowFactor;
            Vector4f vect1 = new Vector4f(airVelocity);
            normalize(vect1);//direction of angleOfAttack

            // Truncates bladeRatio toward zero, then takes its magnitude clamped to the last index
            // of liftTable.
            int idx = (int)(bladeRatio);
            int idx2;
            idx2 = sign2(idx);
            idx = Math.abs(idx);
            if (idx>= liftTable.length) idx = liftTable.length-1;
            // Revolutions per second times mainBladesDiam*3.
            bladeSpeed = (rotorSpeed/60.0f)*(mainBladesDiam*3.0f); //tip speed
            // Grows with the square of the tip speed; its sign follows bladeRatio, and it is used
            // below as the thrust magnitude in newtons.
            pitchTorque = sign2(bladeRatio)*mainBladesCoef*bladeSpeed*bladeSpeed*
                interpolateTableA(Math.abs(bladeRatio))*speedKoef;
            
            DebugLog.log("bldSpdPS,wAdjP,blCoef "+bladeSpeed+","+bladeRatio+","+interpolateTableA(Math.abs(bladeRatio)));
            
            if (stallFlag==1) pitchTorque=0;
            if (flight.config.compare(0.0f) > 0) pitchTorque=0;

            // For example, an error of 13 degrees gives 0.1*rotorFlexCoef.
            bladeAngleOffset = bladeRatio/(130.0f)*rotorFlexCoef; //deg

            updateRotorVelocity();
            float alphaAA;
            // Only NaN differs from itself, so a NaN thrust becomes 0.
            if (pitchTorque != pitchTorque) pitchTorque=0;
            // A magnitude below modelWeight*0.001 is replaced by 0.001*|bladeRatio|, which is never
            // negative.
            if (Math.abs(pitchTorque)<modelWeight*0.001f) pitchTorque=0.001f*Math.abs(bladeRatio);
            
            // Angle of the body air velocity out of the rotor plane, in degrees; a NaN result is
            // reset to 0 on the next line.
            alphaAA = (float)(Math.asin(vect1.y)/3.141592653589793)*180.0f;//deg
            if (alphaAA != alphaAA) alphaAA=0.0f;
            float area1 = mainBladesDiam*mainBladesDiam*3.14f;
            // Thrust per unit modelWeight, clamped to ±1; thrust equal to half of modelWeight shifts
            // the angle by +7.5 degrees with the default deltaAngle.
            float liftProj = pitchTorque/modelWeight; 
            if (liftProj >1.0f) liftProj=1.0f;
            if (liftProj<-1.0f) liftProj=-1.0f;
                        
            alphaAA = -alphaAA + liftProj*deltaAngle;
            // Rotor disc area scaled by rotorSpeed/topRpm.
            float alphaAAFactor = (area1*(rotorSpeed/topRpm));
            float sineAoA = sign2(alphaAA)*sine(Math.abs(alphaAA)*stepScale);
            liftMagnitude = rotorLiftCoef*alphaAAFactor*airSpeed*airSpeed*sineAoA;//lift on main lift surfaces             

            // After doubling, lift is clamped to ±30*modelWeight, which caps its acceleration at 30
            // once it is divided by modelWeight.
            liftMagnitude*=2.0f;
            if (liftMagnitude != liftMagnitude) liftMagnitude=0;
            float k = modelWeight*30.0f;
            if (liftMagnitude > k) liftMagnitude = k;
            if (liftMagnitude < -k) liftMagnitude = -k;

            float cosineAoA = sine( Math.abs(alphaAA) );
            float dragProj = inducedCoef*alphaAAFactor*airSpeed*airSpeed*cosineAoA;
            if (dragProj != dragProj) {dragProj=0.0f;}
            dragProj = 0;
            float thrustReduce = 18.0f;
            // Adds drag of |lift|/18 along the drag direction; for example, lift 36 adds 2.
            float rotAreaFcr = Math.abs(liftMagnitude)/thrustReduce;
            dragDirection.scale(rotAreaFcr);
            dragVector.x += dragDirection.x; 
            dragVector.y += dragDirection.y;
            dragVector.z += dragDirection.z;

            // Lift acts along the body y axis and is then rotated to the world frame.
            liftVector.x = 0; //Body frame
            liftVector.y = 1;
            liftVector.z = 0;
            liftVector.scale(liftMagnitude); //Body
            bodyToWorld.transform(liftVector); //now in world frame

            if (liftMagnitude != liftMagnitude) liftMagnitude=0;
            // The fraction is 0 at or above groundClearance and 1 at terrain height; a zero
            // clearance forces 0, which overrides the infinite or NaN quotient.
            float groundEffect = (groundClearance-flight.mainMenu.terrain.heightAbove(position))/ groundClearance;
            if (groundEffect < 0) groundEffect = 0.0f;
            if (groundClearance== 0) groundEffect=0;
            // Random jitter of up to ±0.02*fraction*coef in x and ±0.01 in z; with the defaults on
            // the ground x can reach ±0.04. The ±0.5 clamps only bind for large coefficients.
            float groundEffectX = ((float)Math.random() -0.5f)*0.04f*groundEffect*groundEffectCoef;
            float groundEffectZ = ((float)Math.random() -0.5f)*0.02f*groundEffect*groundEffectCoef;
            if (groundEffectX > 0.5f)  groundEffectX=0.5f;
            if (groundEffectX < -0.5f)  groundEffectX=-0.5f;
            if (groundEffectZ > 0.5f)  groundEffectZ=0.5f;
            if (groundEffectZ < -0.5f)  groundEffectZ=-0.5f;
            // Jitter is added to the base direction and then normalized, so only the direction
            // wobbles and not the magnitude.
            thrustVector.set(thrustVector2.x+groundEffectX,thrustVector2.y,thrustVector2.z+groundEffectZ,0);//Body
            thrustVector.normalize(); 

            float k2 = 0;
            k = 0;
            float k3 = 0;
            // Rates are scaled by 4/(2π); for example, cyclicPitch/frameTime = π/4 gives k = 0.5.
            // Only the upper bound is capped, but k3 uses magnitudes and is floored at 0.
            k = cyclicPitch/frameTime;
            k /= (2.0f*3.1415927f);
            k *= 4.0f;
            k2 = collective/frameTime;
            k2 /= (2.0f*3.1415927f);
            k2 *= 4.0f;
            if (k>1) k=1;
            if (k2>1) k2=1;
            k3 = 1.0f-Math.abs(k)-Math.abs(k2);
            if (k3<0) k3=0;
            if (cyclicPowerReduceCoef<0) cyclicPowerReduceCoef = 0;
            if (cyclicPowerReduceCoef>1) cyclicPowerReduceCoef = 1;
            // With the default 0.3 and k3 = 0.5, thrust becomes 0.7 + 0.3*0.5 = 0.85 of its value.
            pitchTorque=pitchTorque*(1-cyclicPowerReduceCoef)+cyclicPowerReduceCoef*pitchTorque*k3;//cyclic input reduces thrust
            thrustVector.scale(pitchTorque);//Body
            bodyToWorld.transform(thrustVector);//Newtons
            DebugLog.log("thrustVect", thrustVector);
            DebugLog.log("dragVect", dragVector);

            sanitize(thrustVector);
            sanitize(liftVector);
            sanitize(dragVector);

            stepTime =  frameTime;//update time step

            // The anchor-based force uses the current and last positions; a null result becomes
            // zero.
            if (tetherCoef<0) {
                history.addPoint(position);
                tetherForce = matrixHelper.computeTetherForce(position, //in Newtons
                    lastPosition, anchorPoint,  modelWeight*0.4f, stepTime*2.0f, 10.0f);
                if (tetherForce == null)  tetherForce = new Vector3f(0.0f,0.0f,0.0f);
            }
            else {
                history.addPoint(position);
                // Three samples three entries apart span six steps, hence stepTime*6.
                if (history.isFull()) {
                    tetherForce = matrixHelper.computeTetherForce(history.getPoint(0),
                        history.getPoint(3),history.getPoint(6),
                        modelWeight*tetherCoef, stepTime*6.0f, 100.0f);//Newtons
                    if (tetherForce == null)  tetherForce = new Vector3f(0,0,0);
                }
                // Within 0.5 m of the terrain the tether force is zeroed.
                if (flight.mainMenu.terrain.heightAbove(rigidBody.predictedPosition)<0.5f) {
                        tetherForce = new Vector3f(0.0f,0.0f,0.0f);
                    }
            }
            // New zero vectors replace lift and drag, so the stored field objects change identity
            // here.
            if (crashMessage.state != 0) {
                tetherForce = new Vector3f(0,0,0);
                liftVector = new Vector4f(0,0,0,0);
                dragVector = new Vector4f(0,0,0,0);
                thrustVector.scale(0);
            }
            // Thrust is kept; the flag is cleared every frame, so it must be set again each frame
            // to hold.
            if (lowCollectiveFlag==1) {
                dragVector.scale(0.0f);
                tetherForce.scale(0.0f);
                liftVector.scale(0.0f);
            }
            lowCollectiveFlag=0;

            if (!history.isFull()) {
                tetherForce = new Vector3f(0,0,0);
            }
            accelX =  thrustVector.x+liftVector.x+dragVector.x+tetherForce.x+
                accumulator.x + 0.0f;
            // Gravity enters as modelWeight*gravity, and forceAccum contributes only in y.
            accelY =  thrustVector.y+liftVector.y+dragVector.y+tetherForce.y+
                accumulator.y - modelWeight*gravity +
                forceAccum.y;
            accelZ =  thrustVector.z+liftVector.z+dragVector.z+tetherForce.z+
                accumulator.z + 0.0f;

            DebugLog.log("accX,Y,Z", accelX, accelY, accelZ);
            // modelWeight is the divisor that turns force into acceleration. Velocity is updated
            // before distance, so distance uses the new velocity; for example, a net 2 N with
            // modelWeight 1 over 0.02 s adds 0.04 m/s.
            accelX = accelX / modelWeight;
            accelY = accelY / modelWeight;
            accelZ = accelZ / modelWeight;
            velocityX += accelX * stepTime;
            velocityY += accelY * stepTime;
            velocityZ += accelZ * stepTime;
            anchorPoint.set(lastPosition);
            lastPosition.set(position);
            float distX,distY,distZ;
            distX = velocityX* stepTime;
            distY = velocityY* stepTime;
            distZ = velocityZ* stepTime;
            if (distX != distX) distX = 0;
            if (distY != distY) distY = 0;
            if (distZ != distZ) distZ = 0;

            // Velocities are zeroed, but distY was already computed, so y still moves this frame;
            // cyclic pitch and collective decay to 10%.
            if (rigidBody.dragCoefficientValue >= 1) {
                velocityX = 0;
                velocityY = 0;
                velocityZ = 0;
                distX = distZ = 0;
                cyclicPitch *= 0.1f;
                collective *= 0.1f;
            }

            position.x += distX;
            position.y += distY;
            position.z += distZ;

        }
        else {
            // Nothing is integrated on such a frame.
            System.out.println("calc(): Frame time=0");
        }
    }

    /**
     * Each channel's gain, rate, limit and deadband go into four fields in that order, whatever
     * the field names suggest; the file is written at customPath+paramsFile.
     */
    private void loadSettings() {
        elevatorMax = flight.dataTask.elevatorServo.getMode();
        elevatorMin = flight.dataTask.elevatorServo.getTimeConstant();
        elevatorRate = flight.dataTask.elevatorServo.getThreshold();
        elevatorStep = flight.dataTask.elevatorServo.getDeadband();
        brakeMax = flight.dataTask.throttleServo.getMode();
        brakeMin = flight.dataTask.throttleServo.getTimeConstant();
        brakeRate = flight.dataTask.throttleServo.getThreshold();
        brakeStep = flight.dataTask.throttleServo.getDeadband();
        primaryStiffness = flight.dataTask.auxServo.getMode();
        primaryDamping = flight.dataTask.auxServo.getTimeConstant();
        primaryTravel = flight.dataTask.auxServo.getThreshold();
        primaryThreshold = flight.dataTask.auxServo.getDeadband();
        flapsMax = flight.dataTask.rudderServo.getMode();
        flapsMin = flight.dataTask.rudderServo.getTimeConstant();
        flapsRate = flight.dataTask.rudderServo.getThreshold();
        flapsStep = flight.dataTask.rudderServo.getDeadband();
        aileronMax = flight.dataTask.aileronServo.getMode();
        aileronMin = flight.dataTask.aileronServo.getTimeConstant();
        aileronRate = flight.dataTask.aileronServo.getThreshold();
        aileronStep = flight.dataTask.aileronServo.getDeadband();
        writeParams(flight.customPath+flight.paramsFile);
    }

    private void exportState() {
        listener.velocity.set(rigidBody.heading);
        // Velocity takes rigidBody.predictedPosition, and attitude takes heading.
        listener.position.set(rigidBody.predictedPosition);
        listener.gain = flight.bias;
        listener.throttle = modelIsElectric;
        listener.pitch = headingAngle;
        listener.forwardSpeed = bladeRatio;
        listener.engineOn = debugEnabled;
        listener.volume = pitchInput;
        listener.blendPhase = inputRoll;
        listener.climbRate = inputPitch;
        listener.yawRate = inputYaw;
        listener.rollRate = rotorSpin;
        listener.angularVelocity.x = cyclicPitch;
        listener.angularVelocity.y = cyclicRoll;
        listener.angularVelocity.z = collective;
        listener.spinRate = cameraX;
        listener.tiltAngle = cameraY;
        listener.pitchOffset = cameraZ;
        listener.brake = bladeAngleOffset;
        listener.scale = bladeFlexCoef;
        // With the defaults this gives 0.1+8 = 8.1 for pitchInput 0, otherwise 0.1+5 = 5.1.
        if (pitchInput==0)
            listener.threshold = bladeRelStallDeg+pitchCurve1[3];
        else
            listener.threshold = bladeRelStallDeg+pitchCurve2[3];
    }

    /**
     * Active only when autoPilot.originX is 1; otherwise targetRoll is cleared and the dataTask
     * outputs are left untouched.
     */
    private Vector3f bodyThrust = new Vector3f(), bodyHeading = new Vector3f();
    private float blend = 0, correction = 0;

    private void applyStabilizer() {
        if (autoPilot.originX == 1) {
            flight.targetRoll = 1;
            float k = 1.0f;
            // reduced stabilization gain while cyclic power reduction is active
            if (cyclicPowerReduceCoef != 0.0f) {
                k = 0.2f;
            }
            // Yaw, throttle and aux pass through first; yaw and collective may be overwritten
            // below.
            flight.dataTask.rudderFallback = flight.dataTask.rudderRaw;
            flight.dataTask.aileronSwitchFallback = flight.dataTask.aileronSwitch;
            flight.dataTask.throttleHoldFallback = flight.dataTask.throttleHoldSwitch;
            bodyThrust.set(thrustVector2.x,thrustVector2.y,thrustVector2.z);
            // The base thrust direction is rotated by the inverse rotation, giving the tilt that
            // pitch and roll corrections act on.
            rigidBody.getInverseRotation().transform(bodyThrust);//now is body frame

            // blend multiplies sign2 of the gain by the gain's square and by k, and (1 -
            // blend*gain) weights the pilot input against the tilt term.
            blend = sign2(autoPilot.sizeY) * autoPilot.sizeY*autoPilot.sizeY*k;
            flight.dataTask.elevatorFallback = bodyThrust.z * autoPilot.sizeX * blend + flight.dataTask.elevatorRaw * (1 - blend*autoPilot.sizeY);
            blend = sign2(autoPilot.originZ) * autoPilot.originZ*autoPilot.originZ*k;
            flight.dataTask.aileronFallback = -bodyThrust.x * autoPilot.maxY * blend + flight.dataTask.aileronRaw * (1 - blend*autoPilot.originZ);
            
            // predictedPosition is rotated into the body frame, and its z drives the yaw
            // correction.
            bodyVelocity.set(rigidBody.predictedPosition.x,
                rigidBody.predictedPosition.y,rigidBody.predictedPosition.z);
            rigidBody.getInverseRotation().transform(bodyVelocity);
            blend = sign2(autoPilot.pitch) * autoPilot.pitch*autoPilot.pitch;
            flight.dataTask.rudderFallback = bodyVelocity.z * autoPilot.speed * blend + flight.dataTask.rudderRaw 
                * (1 - blend * autoPilot.pitch);

            // A positive autoPilot.yaw is the target height in meters. Collective is nudged by
            // 0.001*velocityFactor per call, up or down depending on the side of the target and on
            // heading.y and accelY.
            if (autoPilot.yaw > 0.0f) { //hold altitude
                targetHeight = autoPilot.yaw; //meters
                float heightDiff = Math.abs(position.y-targetHeight);
                if (heightDiff > 2.0f) heightDiff=2.0f;
                heightDiff/=2.0f;
                // velocityFactor is 5*|heading.y| clamped to 0.1..30, and forced to 1 below 0.5 m;
                // for example, heading.y of 2 gives a step of 0.01.
                float velocityFactor = Math.abs(rigidBody.heading.y)*5.0f;
                if (velocityFactor < 0.1f) velocityFactor=0.1f;
                if (velocityFactor > 30.0f) velocityFactor=30.0f;
                if (position.y < 0.5f) {
                    velocityFactor=1;
                }
                k=1;
                if (position.y > targetHeight) {
                    if (rigidBody.heading.y > -0.1f) {
                        if (accelY > -0.2f) {
                            flight.dataTask.throttleFallback -= 0.001f*velocityFactor;//down
                        }
                    }
                    else {
                        if (accelY < 0.2f) {
                            flight.dataTask.throttleFallback += 0.001f*velocityFactor;//up
                        }
                    }
                }
                else { //position.y <= targetHeight
                    if (rigidBody.heading.y < 0.1f*k) {
                        if ((accelY < 0) || (position.y < 0.1f)) {
                            flight.dataTask.throttleFallback += 0.001f*velocityFactor;//up
                        }
                    }
                    else {
                        if (accelY > 0) {
                            flight.dataTask.throttleFallback -= 0.001f*velocityFactor;//down
                        }
                    }
                }
                // Keeps the accumulated collective within ±1.
                if (flight.dataTask.throttleFallback > 1.0f)  flight.dataTask.throttleFallback=1.0f;
                if (flight.dataTask.throttleFallback < -1.0f)  flight.dataTask.throttleFallback=-1.0f;
            }
            else {
                flight.dataTask.throttleFallback = flight.dataTask.throttleRaw;
            }

            // correction uses heading in the body frame; it is suppressed when the thrust tilt
            // already exceeds 0.5 in the same direction as the output, so the stabilizer does not
            // push further.
            bodyHeading.set(rigidBody.heading);
            rigidBody.getInverseRotation().transform(bodyHeading);
            correction = -bodyHeading.z;
            blend = sign2(autoPilot.minX) * autoPilot.minX*autoPilot.minX;
            if ((bodyThrust.z > 0.5f) && (flight.dataTask.elevatorFallback > 0)) {
                correction = 0;
            }
            if ((bodyThrust.z < -0.5f) && (flight.dataTask.elevatorFallback < 0)) {
                correction = 0;
            }
            flight.dataTask.elevatorFallback = bodyThrust.z * autoPilot.minX + flight.dataTask.elevatorFallback +
                correction * 0.09f * blend * autoPilot.minX;

            // Roll mirrors pitch with x and the signs reversed, and its blend also includes
            // autoPilot.gain.
            correction = bodyHeading.x;
            if ((bodyThrust.x > 0.5f) && (flight.dataTask.aileronFallback < 0)) {
                correction = 0;
            }
            if ((bodyThrust.x < -0.5f) && (flight.dataTask.aileronFallback > 0)) {
                correction = 0;
            }
            blend = sign2(autoPilot.roll) * autoPilot.roll*autoPilot.roll * autoPilot.gain;
            flight.dataTask.aileronFallback = -bodyThrust.x * autoPilot.roll + flight.dataTask.aileronFallback +
                    correction * 0.09f * blend;
            return;
        }
        flight.targetRoll = 0;
    }

    /**
     * Zero counts as positive and returns 1.
     */
    private float sign(float val1) {
        if (val1 >= 0.0f) return 1.0f;
        return -1.0f;
    }
    /*
     * Simulates a helicopter body against ground, water and the bounding box, on top of the state
     * inherited from AdvancedModel (body, options, aero, solver, mass). updatePhysics is the per-step
     * entry: it clears the force accumulator, hands water cases to applyWaterForces, checks contact
     * crashes and shapes landing behaviour, then calls constrainToBounds. Every crash path tests
     * crashMessage.state == 0 before arming the shared CrashTimer, so only the first crash after a
     * reset fills the message and kicks the velocities. stepSimulation shapes the volatile inputs,
     * moves the local position field and drives the debug log.
     */

    private Matrix4f centerOffset = new Matrix4f();
    private Matrix4f translationMatrix = new Matrix4f();
    private Matrix4f inverseRotation = new Matrix4f();
    private volatile float inputYaw = 0.0f;

    /**
     * Thrust surplus relative to weight: 0 at hover, -1 with no thrust, positive with excess lift.
     */
    float collectiveRatio = 0.0f;
    float logTimer = 0.0f;

    private void printVectorDegrees(String label, Tuple3f vec) {
        // The constant is pi/180, so dividing converts each radian component to degrees, e.g.
        // 0.5236 prints as about 30.
        float deg = 0.017453292f;
        System.out.println(label + " x=" + vec.x / deg + " y=" + vec.y / deg + " z=" + vec.z / deg);
    }

    /**
     * Tasks are ignored by this model.
     */
    @Override
    public void updateScene(Task task) {
    }

    private void loadPose(RigidBody plane) {
        // Each matrix is reset to identity first, so setTranslation leaves a pure translation
        // instead of mixing in rotation left over from the previous call.
        bodyToWorld.setIdentity();
        inverseRotation.setIdentity();
        translationMatrix.setIdentity();
        centerOffset.setIdentity();


        bodyToWorld.set(plane.getRotation());
        inverseRotation.set(plane.getInverseRotation());
        translationMatrix.setTranslation(plane.getPosition());
        centerOffset.setTranslation(plane.getNegatedPosition());
    }

    private void setState(RigidBody plane, float time, float mass, float damping, float thrust, float sideSpeed,
                          float lift) {

        // The first three arguments become position x, y and z, whatever their names; the
        // remaining three form the rotation vector.
        plane.predictedPosition.x = time;
        plane.predictedPosition.y = mass;
        plane.predictedPosition.z = damping;
        plane.setPositionComponents(time, mass, damping);
        plane.rotate(new Vector3f(thrust, sideSpeed, lift));
    }

    private void setPoseWithRotation(RigidBody plane, float time, float mass, float damping, Matrix3f matrix) {
        // The rotation is multiplied onto the current one rather than replacing it, so repeated
        // calls compose.
        plane.setPositionComponents(time, mass, damping);
        plane.multiplyRotation(matrix);
    }

    private void applyWaterForces() {

        // A negative main contact load gives a positive depth; depth below zero means out of the
        // water and no force is applied.
        float height = -options.pointScalars[options.centerIdx];
        if (height < 0.0f)
            return;

// Special case: too deep inside water, heli sinks to the bottom

        if (height > 2.0f && crashMessage.state == 0.0f) {
            crashMessage.resetPhase();
            crashMessage.phaseTime = 1.5f;
            crashMessage.phaseLength = 2.0f;
            // extra info for message
            crashMessage.impactTime = body.velocity.y;
            // speed value for message
            crashMessage.lastDelta = body.speed;
            crashMessage.label = "Your heli sunk deep under the water...";
            crashMessage.arm();
            body.velocity.y = 0.0f;
            return;
        }


        float buoyancy = 0.0f;


        // With minLoad < maxLoad buoyancy is linear up to 1 at minLoad and then rises by loadGain
        // over the range to maxLoad, e.g. minLoad 0.5, maxLoad 1.5, loadGain 2 and depth 1.0 give
        // 1 + 0.5 * 2 / 1 = 2.
        if (options.floatsWaterLineHeight < options.floatsHeight) {

            if (height > options.floatsHeight) {
                height = options.floatsHeight;
            }

            if (height < options.floatsWaterLineHeight) {
                buoyancy = height / options.floatsWaterLineHeight;
            } else {

                buoyancy = 1.0f + (height - options.floatsWaterLineHeight) * options.floatsVolumeUnits / (options.floatsHeight - options.floatsWaterLineHeight);
            }
        } else {

            if (height > options.floatsHeight) {
                height = options.floatsHeight;
            }
            // Here the two maxLoad factors cancel, so the result is the clamped depth divided by
            // minLoad.
            buoyancy = height / options.floatsHeight * (options.floatsHeight / options.floatsWaterLineHeight);
        }


        // NaN check
        if (buoyancy != buoyancy) {
            // Only NaN differs from itself, e.g. a 0/0 division when the load limits are zero.
            buoyancy = 0.0f;
        }

        if (buoyancy < 0.0f) {
            buoyancy = 0.0f;
        }


        if (buoyancy > 20.0f) {
            buoyancy = 20.0f;
        }


        // Buoyancy is a multiple of the weight: 1 balances gravity and the clamp above caps the
        // lift at 20 times the weight.
        forceAccum.y = buoyancy * modelWeight * gravity;


        // A clear idleFlag combined with noticeable buoyancy raises the idle request in the shared
        // options.
        if (options.useFloats == 0.0f) {
            if (buoyancy > 0.3f) {
                options.engineCut = 1.0f;
            }
        }


// Alignment with water surface ---------------------

        float alignStrength = 0.1f;


        // forceAccum was cleared before this call and only y is set so far, so the alignment runs
        // only when buoyancy is positive.
        if (forceAccum.length() > 0.0f) {

            Vector3f desiredUp = new Vector3f(options.planeNormal);
            Vector3f currentUp = new Vector3f(0.0f, 1.0f, 0.0f);
            Matrix3f inverseRotation = new Matrix3f();
            inverseRotation.set(body.getRotation());
            inverseRotation.invert();
            // Turning world up by the inverse body rotation expresses it in body coordinates,
            // where it is compared with options.planeNormal.
            inverseRotation.transform(currentUp);

            float forceMag = forceAccum.length();

            // The force magnitude is clamped to 0.5..8 so the alignment torque still acts at small
            // buoyancy and cannot blow up at large buoyancy.
            if (forceMag < 0.5f) {
                forceMag = 0.5f;
            }
            if (forceMag > 8.0f) {
                forceMag = 8.0f;
            }


            // Correction terms are 2.8 times the difference between the target and current up
            // components; a tilt along z drives the x spin and a tilt along x drives the z spin.
            float tiltZ = 2.8f * (-currentUp.z + desiredUp.z);
            float tiltY = 0.0f;
            float tiltX = 2.8f * (-currentUp.x + desiredUp.x - tiltY);

// Apply physics
            if (desiredUp.angle(currentUp) < 0.5235987755982988) {
                body.angularVelocity.z = 1.0f * body.angularVelocity.z + alignStrength * tiltX * forceMag;
                body.angularVelocity.x = 1.0f * body.angularVelocity.x - alignStrength * tiltZ * forceMag;
                sideForce.x = -(alignStrength * tiltX * forceMag);
                sideForce.z = alignStrength * tiltZ * forceMag;
            } else {


                // Past 30 degrees the angle is taken in degrees so the nearly inverted case can be
                // tested against 170.
                float ang = desiredUp.angle(currentUp);
                ang = ang * 180.0f / 3.1415927f;

                if (ang > 170.0f && crashMessage.state == 0.0f) {
                    crashMessage.resetPhase();
                    crashMessage.phaseTime = 1.5f;
                    crashMessage.phaseLength = 2.0f;
                    // extra info for message
                    crashMessage.impactTime = body.velocity.y;
                    // speed value for message
                    crashMessage.lastDelta = body.speed;
                    crashMessage.label = "Your heli is quite wet now ...Restarting the simulation.";
                    crashMessage.arm();
                    body.velocity.y = 0.0f;
                    return;
                }

                // Between 30 and 170 degrees the nudges and side forces take the opposite sign and
                // buoyancy drops to 20 percent.
                body.angularVelocity.z = 1.0f * body.angularVelocity.z - alignStrength * tiltX * forceMag;
                body.angularVelocity.x = 1.0f * body.angularVelocity.x + alignStrength * tiltZ * forceMag;
                forceAccum.y = 0.2f * forceAccum.y;
                sideForce.x = alignStrength * tiltX * forceMag;
                sideForce.z = -(alignStrength * tiltZ * forceMag);
            }

            if (desiredUp.angle(currentUp) < 0.39269908169872414) {


            }
        }
// -------------------------------------------------

// Water resistance

        if (buoyancy > 1.0f)
            buoyancy = 1.0f;

        // The world velocity is turned into body axes so drag can differ along and across the
        // fuselage.
        Vector3f velocity = new Vector3f(body.velocity);
        body.getInverseWorldMatrix().transform(velocity);

        float waterDrag = 1.2f;
        // With waterDrag 1.2 the body z coefficient is 6 and the x coefficient is 1.2, e.g. body
        // vz 2 at full immersion gives -12; buoyancy was capped at 1 above so deep water adds no
        // extra drag.
        accumulator.z = -velocity.z * waterDrag * 5.0f * buoyancy;
        accumulator.x = -velocity.x * waterDrag * 1.0f * buoyancy;


        // The drag is turned back into world axes and only x and z are added, leaving the buoyant
        // y force unchanged.
        body.getWorldMatrix().transform(accumulator);
        forceAccum.x += accumulator.x;
        forceAccum.z += accumulator.z;
    }

    private void updatePhysics(RigidBody plane) {


        // The drag coefficient is cleared every step and only set again in the resting-skid
        // branch, so it never carries over.
        plane.dragCoefficientValue = 0.0f;
        float groundDamping = 0.56f;

        // During crash recovery no ground, water or wall handling runs.
        if (crashMessage.state == crashMessage.stateRecover) {
            return;
        }


        aero.groundHeight = aero.mainMenu.groundAt(position);

        solver.computeContactVelocities(plane, options);


        // For example, mass 2 gives a weight of 19.62, and thrust.y 9.81 makes collectiveRatio
        // -0.5.
        collectiveRatio = (thrustVector.y - modelWeight * gravity) / (modelWeight * gravity);


        int contactCount = solver.findGroundContacts(plane, options);

        // Every path starts with zero force, so the water code can assign forceAccum.y instead of
        // adding to it.
        forceAccum.scale(0.0f);


        // The water path returns early, so it skips both the contact logic and constrainToBounds.
        if (options.spareScale == 1.0f) {
            applyWaterForces();
            return;
        }


        if (contactCount > 0) {


            solver.snapToGround(plane, options, 0.0f);


            // While a crash is pending, ground contact only bounces the body at 60 percent of its
            // vertical speed and skips the crash checks and bounds.
            if (crashMessage.state != 0.0f) {
                plane.velocity.y = -plane.velocity.y * 0.6f;
                return;
            }


            Vector3f upVector = new Vector3f(0.0f, 1.0f, 0.0f);

            Vector3f down = new Vector3f(0, 1, 0);


            // upVector becomes body up in world axes, and tilt is its angle in radians to world
            // up.
            plane.getWorldMatrix().transform(upVector);
            float tilt = down.angle(upVector);


            Vector3f velCopy = new Vector3f(plane.velocity);
            plane.getInverseWorldMatrix().transform(velCopy);


            float dir = 1.0f;

            if (upVector.y < 0.0f) {
                dir = -1.0f;
            }

            // Rotor strike: the vertical speed becomes at most -5, e.g. vy -2 with random 0.5
            // gives -4 - 1 - 0.5 - 1 = -6.5, and the random spins fall in x [1,5), y [8,16), z
            // [1,3).
            if (tilt > vertAngle && crashMessage.state == 0.0f) {


                crashMessage.resetPhase();
                crashMessage.phaseTime = 1.5f;
                crashMessage.phaseLength = 2.0f;


                crashMessage.impactTime = plane.velocity.y;

                crashMessage.lastDelta = plane.speed;

                crashMessage.label = "Crash - Main rotor hit the ground";

                crashMessage.arm();


                plane.velocity.y = -4.0f - Math.abs(plane.velocity.y) * 0.5f - ((float) Math.random()) - 1.0f;


                plane.angularVelocity.x = 1.0f + ((float) Math.random()) * 4.0f;
                plane.angularVelocity.y = 8.0f + ((float) Math.random()) * 8.0f;
                plane.angularVelocity.z = 1.0f + ((float) Math.random()) * 2.0f;

                return;
            }


            // Triggers only when the tail contact is active and its point's y goes below
            // -tailCrashSpeed.
            if (options.heliIndex == options.slot0Idx && options.pointVectors[options.heliIndex].y < -tailCrashSpeed) {


                if (crashMessage.state == 0.0f) {


                    crashMessage.resetPhase();
                    crashMessage.phaseTime = 1.5f;
                    crashMessage.phaseLength = 2.0f;

                    crashMessage.impactTime = plane.velocity.y;

                    crashMessage.lastDelta = plane.speed;

                    crashMessage.label = "Crash - " + "Tail" + " failure";

                    crashMessage.arm();


                    // The first assignment feeds the second, so the body ends up moving upward,
                    // e.g. vy 0 and random 0 give -4 and then 3 + 2.5 * 4 = 13.
                    plane.velocity.y = -3.0f - Math.abs(plane.velocity.y) * 0.2f - ((float) Math.random()) - 1.0f;

                    plane.velocity.y = 3.0f + Math.abs(plane.velocity.y) * 2.5f;


                    plane.angularVelocity.x = 1.0f + ((float) Math.random()) * 1.0f;
                    plane.angularVelocity.y = 6.0f + ((float) Math.random()) * 8.0f;
                    plane.angularVelocity.z = 0.3f + ((float) Math.random()) * 2.0f;
                    return;
                }
            }

            // A hard landing uses a random fraction of the impact speed, e.g. vy -120000 with
            // random 0.5 gives -5 - 60000 - 30000 = -90005.
            if (plane.velocity.y < -vertCrashSpeed && crashMessage.state == 0.0f) {


                crashMessage.resetPhase();
                crashMessage.phaseTime = 1.5f;
                crashMessage.phaseLength = 2.0f;

                crashMessage.impactTime = plane.velocity.y;

                crashMessage.lastDelta = plane.speed;

                crashMessage.label = "Crash" + " - " + "Bad landing";

                crashMessage.arm();


                plane.velocity.y = -5.0f - Math.abs(plane.velocity.y) * 0.5f - Math.abs(plane.velocity.y) * 0.5f * ((float) Math.random());


                plane.angularVelocity.x = 1.0f + ((float) Math.random()) * 2.0f;
                plane.angularVelocity.y = 2.0f + ((float) Math.random()) * 10.0f;
                plane.angularVelocity.z = 1.0f + ((float) Math.random()) * 5.0f;
                return;
            }

            float modelLength = 1.0f;

            // Load thresholds below are fractions of nine times the front right contact stiffness
            // z.
            float strength = options.points[options.slot1Idx].z;
            strength *= 9.0f;

            float topStrength = 0.005f * strength;

            // number of contact points carrying almost no load
            int restingCount = 0;

            // restingCount is the number of the four skid contacts whose load is under 0.5 percent
            // of strength.
            if (options.pointScalars[options.slot2Idx] < topStrength)
                restingCount++;
            if (options.pointScalars[options.slot1Idx] < topStrength)
                restingCount++;
            if (options.pointScalars[options.slot4Idx] < topStrength)
                restingCount++;
            if (options.pointScalars[options.slot3Idx] < topStrength)
                restingCount++;

            if (restingCount > 0) {


                // Friction comes only from a thrust deficit; with ratio -0.5, strength 90 and two
                // resting skids chopForce is 0.5 * 90 * 0.5 * 0.02 = 0.45.
                float chopForce = 0.0f;
                if (collectiveRatio < 0.0f) {
                    chopForce = -collectiveRatio * strength * 0.5f;
                }

                // No scale applies to four resting skids, so a fully unloaded skid set gets the
                // whole chopForce.
                if (restingCount == 1) {
                    chopForce = 0.01f * chopForce;
                }
                if (restingCount == 2) {
                    chopForce = 0.02f * chopForce;
                }
                if (restingCount == 3) {
                    chopForce = 0.06f * chopForce;
                }

                // Near-zero thrust (ratio below -0.95) switches on full drag.
                if (collectiveRatio < -0.95f) {
                    plane.dragCoefficientValue = 1.0f;
                }


                float tch = -1.0f;
                lowCollectiveFlag = 0.0f;
                float cv = collectiveRatio;
                if (cv < 0.0f && cv > tch) {
                    lowCollectiveFlag = 1.0f;
                }


                // cb is the squared deficit and is zero with surplus lift, so the friction grows
                // quickly as thrust falls; the example above with cb 0.25 gives accumulator.z =
                // -vz * contactDamping * 0.1125.
                float cb = collectiveRatio * collectiveRatio;
                if (collectiveRatio > 0.0f) {
                    cb = 0.0f;
                }


                accumulator.z = -plane.velocity.z * options.landXCoef * 1.0f * chopForce * cb;
                accumulator.x = -plane.velocity.x * options.landXCoef * 1.0f * chopForce * cb;
                accumulator.y = 0.0f;
            } else {

                // Without resting skids no skid friction is kept from the previous step.
                accumulator.scale(0.0f);
            }


            // The three landing-balance gains start at 120 and are lowered in steps below.
            float rollGain = 120.0f;
            float yawGain = 120.0f;
            float pitchGain = 120.0f;

            topStrength = 0.05f * strength;
            // If at least one skid carries 5 percent of strength or more and thrust is short, the
            // gains are scaled by the deficit, e.g. ratio -0.5 gives 60.
            if (options.pointScalars[options.slot2Idx] < topStrength && options.pointScalars[options.slot1Idx] < topStrength && options.pointScalars[options.slot4Idx] < topStrength && options.pointScalars[options.slot3Idx] < topStrength) {


            } else {

                float gainScale = 0.0f;

                if (collectiveRatio < 0.0f) {
                    gainScale = -collectiveRatio;


                    rollGain = rollGain * gainScale;
                    yawGain = yawGain * gainScale;
                    pitchGain = pitchGain * gainScale;
                } else {
                    gainScale = 1.0f;


                }

            }


            // The later thresholds are stricter and override the earlier ones, so with every skid
            // under 0.1 percent all gains end at 1; keep this order when adding steps.
            topStrength = 0.01f * strength * 1.0f;
            if (options.pointScalars[options.slot2Idx] < topStrength && options.pointScalars[options.slot1Idx] < topStrength && options.pointScalars[options.slot4Idx] < topStrength && options.pointScalars[options.slot3Idx] < topStrength) {
                rollGain = 12.0f;
                yawGain = 12.0f;
                pitchGain = 12.0f;
            }


            topStrength = 0.003f * strength * 1.0f;
            if (options.pointScalars[options.slot2Idx] < topStrength && options.pointScalars[options.slot1Idx] < topStrength && options.pointScalars[options.slot4Idx] < topStrength && options.pointScalars[options.slot3Idx] < topStrength) {
                rollGain = 3.0f;
                yawGain = 3.0f;
                pitchGain = 3.0f;
            }


            topStrength = 0.001f * strength * 1.0f;
            if (options.pointScalars[options.slot2Idx] < topStrength && options.pointScalars[options.slot1Idx] < topStrength && options.pointScalars[options.slot4Idx] < topStrength && options.pointScalars[options.slot3Idx] < topStrength) {
                rollGain = 1.0f;
                yawGain = 1.0f;
                pitchGain = 1.0f;
            }


            rollGain = rollGain * gripScale;
            yawGain = yawGain * gripScale;
            pitchGain = pitchGain * gripScale;


            // tyreSlip is at least modelLength (1) plus the depth of the active contact point.
            float tyreSlip = Math.abs(options.pointVectors[options.heliIndex].y) + modelLength;

// landing balance


            if (options.heliIndex == options.slot2Idx) {


                // Front left: positive x spin is dropped before the new positive kick, and the
                // kick on z is cut to a quarter when the rear left skid carries load, e.g. gain
                // 120, tyreSlip 1 and timeStep 0.01 change the spin by 1.2 per step.
                if (plane.angularVelocity.x > 0.0f) {
                    plane.angularVelocity.x = 0.0f;
                }

                if (options.pointScalars[options.slot4Idx] > 0.01f) {
                    pitchGain = 0.25f * pitchGain;
                }
                plane.angularVelocity.z = plane.angularVelocity.z - pitchGain * tyreSlip * aero.bias;
                plane.angularVelocity.x = plane.angularVelocity.x + rollGain * tyreSlip * aero.bias;
            } else if (options.heliIndex == options.slot1Idx) {


                // The right side mirrors the left with the sign of x reversed; rear contacts push
                // z the opposite way from front contacts.
                if (plane.angularVelocity.x < 0.0f) {
                    plane.angularVelocity.x = 0.0f;
                }
                if (options.pointScalars[options.slot3Idx] > 0.01f) {
                    pitchGain = 0.25f * pitchGain;
                }


                plane.angularVelocity.z = plane.angularVelocity.z - pitchGain * tyreSlip * aero.bias;
                plane.angularVelocity.x = plane.angularVelocity.x - rollGain * tyreSlip * aero.bias;
            } else if (options.heliIndex == options.slot4Idx) {


                if (plane.angularVelocity.x > 0.0f) {
                    plane.angularVelocity.x = 0.0f;
                }

                if (options.pointScalars[options.slot2Idx] > 0.01f) {
                    pitchGain = 0.25f * pitchGain;
                }
                plane.angularVelocity.z = plane.angularVelocity.z + pitchGain * tyreSlip * aero.bias;
                plane.angularVelocity.x = plane.angularVelocity.x + rollGain * tyreSlip * aero.bias;
            } else if (options.heliIndex == options.slot3Idx) {


                if (plane.angularVelocity.x < 0.0f) {
                    plane.angularVelocity.x = 0.0f;
                }

                if (options.pointScalars[options.slot1Idx] > 0.01f) {
                    pitchGain = 0.25f * pitchGain;
                }
                plane.angularVelocity.z = plane.angularVelocity.z + pitchGain * tyreSlip * aero.bias;
                plane.angularVelocity.x = plane.angularVelocity.x - rollGain * tyreSlip * aero.bias;
            } else if (options.heliIndex == options.slot0Idx) {


                // Tail contact only pushes z upward, and groundDamping -1 makes the bounce below
                // keep the downward speed unchanged instead of reflecting it.
                if (plane.angularVelocity.z < 0.0f) {
                    plane.angularVelocity.z = 0.0f;
                }

                plane.angularVelocity.z = plane.angularVelocity.z + pitchGain * tyreSlip * aero.bias;
                groundDamping = -1.0f;
            }


            // On other contacts a downward speed turns into an upward bounce at 56 percent, e.g.
            // -2 becomes 1.12.
            if (plane.velocity.y < 0.0f) {
                plane.velocity.y = -plane.velocity.y * groundDamping;
            }
        }


// Check wall collisions for all axes
        constrainToBounds();
    }

    // Helper: clamp position to the bounds and bounce velocity off walls
    void constrainToBounds() {
        // reflect 1 reverses the component normal to a wall without loss, while the other two
        // components are damped to 90 percent on x and y walls and to 70 percent on z walls.
        float reflect = 1.0f;
        float xLimit = 0.0f;
// X axis
        if (body.predictedPosition.x < aero.mainMenu.gymX1) {
            body.predictedPosition.x = aero.mainMenu.gymX1;
            body.velocity.x = -reflect * body.velocity.x;
            body.velocity.y = body.velocity.y * 0.9f;
            body.velocity.z = body.velocity.z * 0.9f;
            // Despite its name, xLimit is set by a hit on any axis and is used only to raise the
            // wall crash.
            xLimit = 1.0f;
        }
        if (body.predictedPosition.x > aero.mainMenu.gymX2) {
            body.predictedPosition.x = aero.mainMenu.gymX2;
            body.velocity.x = -reflect * body.velocity.x;
            body.velocity.y = body.velocity.y * 0.9f;
            body.velocity.z = body.velocity.z * 0.9f;
            xLimit = 1.0f;
        }

// Y axis
        if (body.predictedPosition.y < aero.mainMenu.gymY1) {
            body.predictedPosition.y = aero.mainMenu.gymY1;
            body.velocity.y = -reflect * body.velocity.y;
            body.velocity.x = body.velocity.x * 0.9f;
            body.velocity.z = body.velocity.z * 0.9f;
            xLimit = 1.0f;
        }
        if (body.predictedPosition.y > aero.mainMenu.gymY2) {
            body.predictedPosition.y = aero.mainMenu.gymY2;
            body.velocity.y = -reflect * body.velocity.y;
            body.velocity.x = body.velocity.x * 0.9f;
            body.velocity.z = body.velocity.z * 0.9f;
            xLimit = 1.0f;
        }

// Z axis
        if (body.predictedPosition.z < aero.mainMenu.gymZ1) {
            body.predictedPosition.z = aero.mainMenu.gymZ1;
            body.velocity.z = -reflect * body.velocity.z;
            body.velocity.y = body.velocity.y * 0.7f;
            body.velocity.x = body.velocity.x * 0.7f;
            xLimit = 1.0f;
        }
        if (body.predictedPosition.z > aero.mainMenu.gymZ2) {
            body.predictedPosition.z = aero.mainMenu.gymZ2;
            body.velocity.z = -reflect * body.velocity.z;
            body.velocity.y = body.velocity.y * 0.7f;
            body.velocity.x = body.velocity.x * 0.7f;
            xLimit = 1.0f;
        }

// Crash if any wall hit
        if (xLimit == 1.0f) {
            // The wall crash keeps the reflected velocity and only adds random spins, x [3,6), y
            // [6,10), z [5,7).
            if (crashMessage.state == 0.0f) {


                crashMessage.resetPhase();
                crashMessage.phaseTime = 1.5f;
                crashMessage.phaseLength = 2.0f;

                crashMessage.impactTime = body.velocity.y;

                crashMessage.lastDelta = body.speed;

                crashMessage.label = "Model crashed -  Wall hit";

                crashMessage.arm();

                body.angularVelocity.x = 3.0f + ((float) Math.random()) * 3.0f;
                body.angularVelocity.y = 6.0f + ((float) Math.random()) * 4.0f;
                body.angularVelocity.z = 5.0f + ((float) Math.random()) * 2.0f;
            }
        }
    }

    /**
     * Heading integrates inputYaw at twice its value per unit of time.
     */
    float heading = 0.0f;

    private void stepSimulation() {


        heading += inputYaw * aero.bias * 2.0f;

        // The magnitude goes through SceneUtil.biasCurve with -0.8 and the sign is restored, so
        // the curve only ever sees non-negative input.
        inputPitch = SceneUtil.sign(inputPitch) * SceneUtil.biasCurve(-0.8f, Math.abs(inputPitch));
        inputRoll = SceneUtil.sign(inputRoll) * SceneUtil.biasCurve(-0.8f, Math.abs(inputRoll));

        // Rotor spin has a dead zone: magnitudes under 0.1 snap to zero and larger ones move 0.1
        // toward zero before shaping, e.g. 0.35 becomes 0.25.
        if (rotorSpin > 0.0f && rotorSpin < 0.1) rotorSpin = 0.0f;
        if (rotorSpin < 0.0f && rotorSpin > -0.1) rotorSpin = 0.0f;
        if (rotorSpin > 0.1) rotorSpin -= 0.1f;
        if (rotorSpin < -0.1) rotorSpin += 0.1f;
        rotorSpin = SceneUtil.sign(rotorSpin) * SceneUtil.biasCurve(-0.8f, Math.abs(rotorSpin));


        // Each of these is the per-step change for one input: the input times 2 times timeStep.
        cyclicRoll = (inputYaw) * 2.0f * aero.bias;
        cyclicPitch = (inputPitch) * 2.0f * aero.bias;
        collective = (inputRoll) * 2.0f * aero.bias;


        // The spin gives a step along body x, e.g. spin 0.5 and timeStep 0.01 give -0.15, turned
        // into world axes before it is added to position.
        Vector3f velocity = new Vector3f(-rotorSpin * aero.bias * 30.0f, 0.0f, 0.0f);
        body.getRotation().transform(velocity);


        velocityX = velocity.x;
        velocityY = velocity.y;
        velocityZ = velocity.z;


        position.x = position.x + velocityX;
        position.y = position.y + velocityY;
        position.z = position.z + velocityZ;


        logTimer += aero.bias;


// Status output at intervals
        if (logTimer > 0.1f && debugEnabled == 1.0f) {
            logTimer = 0.0f;


            // Despite its name, the distance includes y, so it is the full distance of position
            // from the origin.
            float xzDistance = (float) Math.sqrt(position.x * position.x + position.y * position.y + position.z * position.z);

            String msgText = "";

            String colided = "";
            if (bankAngle == 1.0f) {
                colided = "YES";
            } else {
                colided = "NO ";
            }
            msgText = "Colided=" + colided
                    + "   XCoord=" + hum(position.x)
                    + "   YCoord=" + hum(position.y)
                    + "   ZCoord=" + hum(position.z)
                    + "      Distance=" + hum(xzDistance)
                    + "              IdleUp hides/reloads colision objects, ThrottleHold hides this display";


            aero.showMessage(msgText);
        }
        // With debugging off the log is cleared on every step.
        if (debugEnabled == 0.0f) {
            aero.hideMessage();
        }

        bankAngle = 0.0f;

    }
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

	private float bodyImpactForce = 0.0F;
	private float bumpRoll = 0.0F;
	private float bumpPitch = 0.0F;
	private float dtScale = 0.0F;
	private Matrix4f modelMatrix = new Matrix4f();
	// the stepped body's last and previous positions, which reset sets with the position
	private Point3f preTransformAnchor= lastPosition;
	private Point3f originLocal= anchorPoint;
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
	private float kRotorEnergy =0;
	private float sideVelocity	 = 0;  
	private float PHIb = 0.0F;               
	private float prevSteer 		 = 0;                          
	private float prevYaw 	 = 0;  
	private float prevRoll 	 = 0;                                
	/**
	 * A value of 1 makes update return at once, skipping both motion and contact handling.
	 */
	public float colisionMode = 1;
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
		float horizontalDistance= (float) Math.sqrt( position.x*position.x+position.z*position.z);
		float bearing=(float) Math.atan( position.x/horizontalDistance/(position.z/horizontalDistance));
		if(position.z/horizontalDistance <0.0f)
			bearing=bearing +  3.14159265F;
		bearing=bearing + 3.14159265F;
		Matrix3f headingRotation = new Matrix3f();
		// Yaw is integrated rather than applied directly, so holding the stick at 1 turns the body
		// 2 radians per second.
		avgangle+=inputYaw * sim.bias*2;
		headingRotation.rotY(bearing - 1.57079637F+avgangle);
		body.setRotation(headingRotation); 
		float curveBias = 0.8F;
		// The curve is applied on top of the one in loadInputs, and the sign is kept by bending
		// only the magnitude.
		inputPitch = SceneUtil.sign(inputPitch) * SceneUtil.biasCurve(-curveBias, Math.abs(inputPitch));
		inputRoll  = SceneUtil.sign(inputRoll) * SceneUtil.biasCurve(-curveBias, Math.abs(inputRoll));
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
		rotorSpin = SceneUtil.sign(rotorSpin) * SceneUtil.biasCurve(-curveBias, Math.abs(rotorSpin));
		// The step per frame scales with timeStep: pitch 1 at a timeStep of 0.01 moves 0.2 units
		// along the forward axis.
		float forwardStep = inputPitch * sim.bias * 20.0F;
		float climbStep = rotorSpin * sim.bias * 10.0F;
		float sideStep = -inputRoll * sim.bias * 20.0F;
		Vector3f sideAxis = new Vector3f(1.0F, 0.0F, 0.0F);
		Vector3f forwardAxis = new Vector3f(0.0F, 0.0F, 1.0F);
		Matrix3f reverseYaw = new Matrix3f();
		// The axes are rotated by -avgangle and then by the body rotation, which contains
		// +avgangle. Both turns are about Y, so they cancel: the translation frame follows only
		// the bearing to the origin, and yaw turns just the body.
		reverseYaw.rotY(-avgangle);
		reverseYaw.transform(sideAxis);
		reverseYaw.transform(forwardAxis);
		body.getRotation().transform(sideAxis);
		body.getRotation().transform(forwardAxis);
		this.fpX = (sideAxis.x * sideStep + forwardAxis.x * forwardStep);
		this.fpY = (sideAxis.y * sideStep + forwardAxis.y * forwardStep+climbStep);
		this.fpZ = (sideAxis.z * sideStep + forwardAxis.z * forwardStep);
		position.x=position.x+fpX;
		position.y=position.y+fpY;
		position.z=position.z+fpZ;
		
		

		// The bump values last one step only; they are cleared here so that computeSpeedLimit
		// drains energy only in the frame in which a contact set them.
		bumpRoll = 0;
		bumpPitch = 0;
		bodyImpactForce = 0;

		debugTimer += this.sim.bias;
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
			this.sim.hideMessage();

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
			if(this.sim.loaderView.collides(getNode(), rootNode)) {
				try {
					// The physics body is placed at the predicted pose before stepBody, so the
					// contact result refers to where the body is about to be.
					this.sim.loaderView.setPosition(getNode(), body.predictedPosition.x,body.predictedPosition.y,body.predictedPosition.z);
					this.sim.loaderView.setRotation(getNode(), CameraController.fromJmeMatrix3(body.getRotation()));
					this.sim.loaderView.update(getNode());

					bankAngle = 0;
					if (sim.loaderView.contactHit == 1.0) {
						bankAngle = 1;
						// The response below runs only while the crash timer is idle and
						// bellHillerMODE is neither 1 nor 2; otherwise only the flag is set.
						if(crashMessage.state != 0)	
							return;
						if(bellHillerMODE == 1.0f)
							return;
						if(bellHillerMODE == 2.0f)
							return;
						crashMessage.resetPhase();
						crashMessage.phaseTime = 1.5f;
						crashMessage.phaseLength = 2.0f;
						// The timer records the vertical velocity and the speed at impact along
						// with its timing and label before arm() starts it.
						crashMessage.impactTime = body.verticalVelocity.y;
						crashMessage.lastDelta = body.speed;
						crashMessage.label = "You just hit an object !";
						crashMessage.arm();
						sim.loaderView.reset(getNode());
						com.jme.math.Vector3f contactNormal = this.sim.loaderView.getContactNormal(getNode());
						float depth = this.sim.loaderView.getDistance(getNode());
						// push the body back out along the contact normal
						position.x +=3.0F * contactNormal.x * depth;
						position.y +=3.0F * contactNormal.y * depth;
						position.z +=3.0F * contactNormal.z * depth;
						// The new step keeps 80% of the old speed, pointed opposite the contact
						// normal; the old direction is discarded.
						float velocityMagnitude = (float)Math.sqrt(fpX*fpX + fpY*fpY +fpZ*fpZ);
						velocityMagnitude *= 0.8F;
						fpX = -velocityMagnitude * contactNormal.x;
						fpY = -velocityMagnitude * contactNormal.y;
						fpZ = -velocityMagnitude * contactNormal.z;
						// Random jolts scale with timeStep, so their size per second does not
						// depend on frame rate; updateKinematics clears them on the next step.
						bumpRoll = (3.0f + (float)Math.random() * 3.0f) * this.sim.bias;
						bumpPitch = (5.0f + (float)Math.random() * 9.0f) * this.sim.bias;
						bodyImpactForce = (1.0f + (float)Math.random() * 2.0f) * this.sim.bias;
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
		debugEnabled = sim.dataTask.throttleHoldSwitch;  
		pitchInput = sim.dataTask.aileronSwitch;                                                                
		inputRoll = sim.dataTask.elevator;                                                
		inputPitch = sim.dataTask.aileron;       
		inputYaw = sim.dataTask.rudder;           
		rotorSpin = sim.dataTask.throttle;           
		inputRoll  = SceneUtil.sign(inputRoll )  * SceneUtil.biasCurve(bellHillerC, Math.abs(inputRoll));
		inputPitch = SceneUtil.sign(inputPitch)  * SceneUtil.biasCurve(bellHillerC, Math.abs(inputPitch));
		inputYaw   = SceneUtil.sign(inputYaw  )  * SceneUtil.biasCurve(bellHillerD, Math.abs(inputYaw));
	}
	private void applyBodyCollision()	{                                                      
		// Load grows with rotor speed relative to topRpm and with side speed relative to
		// modelWeight: at full rpm and no side speed it is 0.3 before scaling.
		float load = 0.3F * rotorSpeed / this.topRpm + Math.abs(sideVelocity) / 10.0F / this.modelWeight;
		load = load * this.rotorLoadScale + this.hillAngle * this.hillForceScale;
		// Above 1000 rpm with debug off the pitch bump builds up each step; otherwise it decays by
		// 5% per call.
		if ((debugEnabled == 0.0f) && (rotorSpeed > 1000.0F))
			this.bumpPitch += load * sim.bias;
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
			float cornerMaxX;
			float cornerMaxZ;
			float cornerMinX;
			float cornerY;
			float cornerMinZ;
			cornerMaxX = cornerMaxZ = 0.1F;
			cornerMinX = -0.1F;
			cornerY = 0.1F;
			cornerMinZ = -0.1F;

			corner0.x = cornerMinX; corner0.y = cornerY; corner0.z = cornerMinZ;
			corner1.x = cornerMaxX; corner1.y = cornerY; corner1.z = cornerMinZ;
			corner2.x = cornerMaxX; corner2.y = cornerY; corner2.z = cornerMaxZ;
			corner3.x = cornerMinX; corner3.y = cornerY; corner3.z = cornerMaxZ;

			this.bodyBox = new Wing(rotation, vertical, corner0, corner1, corner2, corner3, this.options, 0);

			Vector3f offset = new Vector3f(this.wheelRadius / 2.0F, 0.0F, 0.0F);
			this.bodyBox.moveBy(offset);
		}
		if (this.bodyBox != null) {
			this.body.blendWeight = 0;
			super.body.groundContact.wingCoef2 = 1000000.0F;
			this.bodyBox.updateFromBody(super.body);
			// The box's lift pushes the pitch bump back down, weighted by hardCrashScale.
			this.bumpPitch -= 0.05F * this.bodyBox.lift * sim.bias * this.hardCrashScale;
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
			Vector3f offset = new Vector3f(0.0F, 0.0F, this.wheelRadius / 2.0F);
			leftSensor.moveBy(offset);
		}

		if (rightSensor == null)
		{
			rightSensor = createSensorBox();
			Vector3f offset = new Vector3f(this.wheelRadius / 2.0F, 0.0F, 0.0F);
			rightSensor.moveBy(offset);
		}
		if ((this.leftSensor == null) || (this.rightSensor == null)) {
			// nothing to update without both sensors
		} else {

			super.body.blendWeight = 0.0F;
			super.body.groundContact.wingCoef2 = 1000000.0F;
			Vector3f bodyFrameVelocity = new Vector3f(body.verticalVelocity);
			// The velocity is moved into the body frame so that its x and z signs can decide which
			// way each sensor reading points.
			body.getInverseWorldMatrix().transform(bodyFrameVelocity);
			this.leftSensor.updateFromBody(body);
			this.rightSensor.updateFromBody(body);
			// Each reading is the length of the sensor's x vector, capped at 1 and then made
			// negative by the velocity direction, so it stays in -1..1.
			this.leftContact = this.leftSensor.liftDirection.length();
			this.rightContact = this.rightSensor.liftDirection.length();
			if (this.leftContact > 1.0F)
				this.leftContact = 1.0F;
			if (this.rightContact > 1.0F)
				this.rightContact = 1.0F;
			if (bodyFrameVelocity.x > 0.0F)
				this.leftContact = (-this.leftContact);
			if (bodyFrameVelocity.z < 0.0F)
				this.rightContact = (-this.rightContact);
			this.leftContact = SceneUtil.sanitize(this.leftContact);
			this.rightContact = SceneUtil.sanitize(this.rightContact);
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
		float cornerMaxX;
		float cornerMaxZ;
		float cornerMinX;
		float cornerY;
		float cornerMinZ;
		cornerMaxX = cornerMaxZ = 0.1F;
		cornerMinX = -0.1F;
		cornerY = 0.1F;
		cornerMinZ = -0.1F;

		corner0.x = cornerMinX; corner0.y = cornerY; corner0.z = cornerMinZ;
		corner1.x = cornerMaxX; corner1.y = cornerY; corner1.z = cornerMinZ;
		corner2.x = cornerMaxX; corner2.y = cornerY; corner2.z = cornerMaxZ;
		corner3.x = cornerMinX; corner3.y = cornerY; corner3.z = cornerMaxZ;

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
		if (i >= liftTable.length - 1)
			i = liftTable.length - 2;

		return liftTable[i] + frac * (liftTable[(i + 1)] - liftTable[i]);
	}
	private float interpolateTableB(float throttle) {
		int i = (int)throttle;
		int sgn = sign2(i);
		i = Math.abs(i);
		float frac = Math.abs(throttle);
		frac -= i;
		if (i >= torqueTable.length - 1)
			i = torqueTable.length - 2;

		return torqueTable[i] + frac * (torqueTable[(i + 1)] - torqueTable[i]);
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
	private float computeForce(float idleUpState, float holdState, float stick) {
		if (maxCustomForce <= 0.0F) return 0.0F;
		if( this.options.engineCut == 1.0f ) return 0;
		if( this.options.engineCut == 2.0f ) return 0;
		float rpm = 0.0F;
		if (holdState == 1.0F) {
			rpm = computeSpeedLimit();
			kRotorEnergy = kF1(rpm);
			return rpm;
		}
		float throttleValue = 0.0F;

		// Maps pitch -1..1 onto table positions 0..4: pitch 0 gives index 2 (0.8 from A), and
		// -0.75 gives 0.5, which blends entries 0 and 1 to 0.25. The clamps keep index+1 inside the
		// array.
		float tablePosition = (stick + 1.0F) / 2.0F * (this.bellHillerA.length - 1);
		if (tablePosition >= this.bellHillerA.length - 1)
			tablePosition = this.bellHillerA.length - 1 - 0.001F;
		if (tablePosition <= 0.0F)
			tablePosition = 0.0001F;
		int index = (int)Math.floor(tablePosition);
		float fraction = tablePosition - (float)Math.floor(tablePosition);
		float governed =0;

		if (idleUpState == 0.0F)
			throttleValue = this.bellHillerA[index] + (this.bellHillerA[(index + 1)] - this.bellHillerA[index]) * fraction;
				else
					throttleValue = this.bellHillerB[index] + (this.bellHillerB[(index + 1)] - this.bellHillerB[index]) * fraction;	
		// Passes 0 as the first argument, which lets computeSpeedTarget raise a low result to the
		// energy limit.
		rpm = computeSpeedTarget(governed, throttleValue, throttleValue * this.topRpm);
		return rpm;
	}
	/**
	 * Turns targetRpm into a rotor energy, caps it, and converts back, so rpm equals targetRpm
	 * unless the cap of topRpm times the square root of HK[4]*K1/bladeRatio is reached. It
	 * then moves from rotorSpeed toward that value at a rate-limited pace.
	 */
	private float computeSpeedTarget(float governed, float throttleValue, float targetRpm) {
		float target = 0.0F;
		target = targetRpm;
		float maxTip = this.topRpm * this.mainBladesDiam / 20.0F;
		float maxLoad = maxTip * maxTip * this.bellHillerHK[4] * this.epufSnagaK1;
		float tip = targetRpm * this.mainBladesDiam / 20.0F;
		float load = tip * tip * this.bladeRatio;
		if (load > maxLoad)
			load = maxLoad;
		float rpm = (float)Math.sqrt(load / this.bladeRatio) * 20.0F / this.mainBladesDiam;
		// A NaN result is replaced by 0 here, because NaN is never equal to itself.
		if (rpm != rpm)
			rpm = 0.0F;
		if (rpm > 2.0F * this.topRpm)
			rpm = 2.0F * this.topRpm;
		// Rate limiting: with rotorSpeed 1000, target 1500, K3 1 and dt 0.01 the result is 1005;
		// with target 500, K2 10 and dt 0.01 it is 950.
		if (target > this.rotorSpeed)
			if (rpm > this.rotorSpeed)
				rpm = this.rotorSpeed + (rpm - this.rotorSpeed) * this.epufSnagaK3 * sim.bias;
			else
				rpm = this.rotorSpeed - (this.rotorSpeed - rpm) * this.epufSnagaK2 * sim.bias;
		else {
			rpm = this.rotorSpeed - (this.rotorSpeed - target) * this.epufSnagaK2 * sim.bias;
		}
		// The limit is read before kRotorEnergy is reset to match rpm, so it reflects the energy
		// from before this step.
		float autoRpm = computeSpeedLimit();
		this.kRotorEnergy = kF1(rpm);
		if (this.epufSnagaK1 == 0.0F)
			rpm = throttleValue * this.topRpm;
		if (rpm > autoRpm)
		{
		}
		else if (rpm < autoRpm - 100.0F) { if (governed == 0.0F) rpm = autoRpm; }
		return rpm;
	}
	/**
	 * Drains and refills kRotorEnergy and converts it back to rpm, capped at topAutoRPM. The
	 * branch depends on whether the model's up axis still points up in world space.
	 */
	private float computeSpeedLimit()
	{
		float tipSpeed = rotorSpeed / 60.0F * (this.mainBladesDiam * 3.0F);
		if (Math.abs(this.sideVelocity) < this.modelWeight * 0.001F)
			this.sideVelocity = 0.0F;
		if (this.sideVelocity != this.sideVelocity)
			this.sideVelocity = 0.0F;                
		Vector4f upVector = new Vector4f(0, 1, 0, 0);
		this.bodyToWorld.transform(upVector);
		float load = this.sideVelocity;
		// Side speeds smaller than 0.45 of modelWeight are replaced by that minimum, with the
		// sign taken from sign2 of bladeRatio.
		if (Math.abs(this.sideVelocity) < this.modelWeight * 0.45F) load = sign2(this.bladeRatio) * this.modelWeight * 0.45F;
		this.kRotorEnergy -= Math.abs(pitchTorque) * dtScale * 0.09F;
		float rpm = rotorSpeed;
		// Below 300 rpm the drain uses 100 rpm, so slow rotors still lose energy at a fixed
		// minimum rate.
		if (rpm < 300.0F) rpm = 100.0F;
		this.kRotorEnergy -= rpm * dtScale * 0.009F;
		this.kRotorEnergy -= Math.abs(bumpRoll)  * dtScale * 250.0F;                                    
		this.kRotorEnergy -= Math.abs(this.bumpPitch) * dtScale * 750.0F;   
		this.kRotorEnergy -= Math.abs(bodyImpactForce) * dtScale * 250.0F;   
		if (this.kRotorEnergy < 0.0F)                                                 
			this.kRotorEnergy = 0.0F;
		if (upVector.y > 0.0)
		{
			if ((this.position.y < 1.0F) && (load < 0.0F))
				this.kRotorEnergy += load * dtScale;
			else
			{
				// PHIm and PHIb of the same sign, matching the up direction, add energy; the
				// low-rpm term also needs a side speed under half of modelWeight.
				if ((PHIm < 0.0F) && (this.PHIb < 0.0F) && (Math.abs(this.sideVelocity) < this.modelWeight * 0.5F))
					this.kRotorEnergy += PHIm * this.autoLowRPMGainCoef * (this.PHIb / this.bellHillerHP) * this.modelWeight * dtScale;
				if ((PHIm < 0.0F) && (this.PHIb < 0.0F))
					this.kRotorEnergy += PHIm * this.autoDownGainCoef * (this.PHIb / this.bellHillerHP) * this.modelWeight * dtScale;
				this.kRotorEnergy -= load * dtScale;
				if (load < 0.0F)
					this.kRotorEnergy -= this.autoExtraGainCoef * load * dtScale;
			}
		}
		else
		{
			if ((PHIm > 0.0F) && (this.PHIb > 0.0F) && (Math.abs(this.sideVelocity) < this.modelWeight * 0.5F))
				this.kRotorEnergy += PHIm * this.autoLowRPMGainCoef * (this.PHIb / this.bellHillerHP) * this.modelWeight * dtScale;
			if ((PHIm > 0.0F) && (this.PHIb > 0.0F))
				this.kRotorEnergy += PHIm * this.autoDownGainCoef * (this.PHIb / this.bellHillerHP) * this.modelWeight * dtScale;
			this.kRotorEnergy += load * dtScale;
			if (load > 0.0F)
				this.kRotorEnergy += this.autoExtraGainCoef * load * dtScale;
		}
		if (this.kRotorEnergy < 0.0F) this.kRotorEnergy = 0.0F;

		// This is the inverse of kF1: energy divided by the kF1 factor, square-rooted, then scaled
		// back to rpm.
		float autoRpm = 60.0F * (float)Math.sqrt(this.kRotorEnergy / (this.currentMass * 2.0F * this.bellHillerK2 * (this.rotorInertia / 100.0F))) / (this.mainBladesDiam * 3.0F);
		if (autoRpm > this.topAutoRPM) autoRpm = this.topAutoRPM;                                
		return autoRpm;
	}
	/**
	 * Squares an rpm-based speed and multiplies it by mass, bellHillerK2 and air density/100. For
	 * example, rpm 600 with radius 1 gives 30 squared, or 900, times that factor.
	 */
	private float kF1(float rpm) {
		float tip = rpm * this.mainBladesDiam * 3.0F / 60.0F;
		return tip * tip * (this.currentMass * 2.0F * this.bellHillerK2 * (this.rotorInertia / 100.0F));
	}
	private float computeForce1() {
		if (maxCustomForce <= 0.0F) return 0.0F;
		if( this.options.engineCut == 1.0f ) return 0;
		if( this.options.engineCut == 2.0f ) return 0;
		// Uses the value stored by setThrottle, and passes 1 so that the lift to the energy limit
		// is skipped.
		return computeSpeedTarget(1, 1, governorRpm);
	}
	private void setThrottle(float throttle) {
		governorRpm = throttle;
	}
	private float getSpeed3() {
		return rotorSpeed;
	}
	/**
	 * Clamps to 0..topRpm before storing.
	 */
	private void setSpeed3(float speed) {
		if (speed < 0.0F) speed = 0.0F;
		if (speed > this.topRpm) speed = this.topRpm;
		rotorSpeed = speed;
	}

	/**
	 * Returns degrees. An input of mainBladesDiam*pi/2 gives asin(0.5), which is 30 degrees; inputs
	 * beyond mainBladesDiam*pi give NaN from asin.
	 */
	private float angleFromSine(float sine) {
		float angle = (float)Math.asin(sine / (float)(this.mainBladesDiam * 3.1415926535897931D));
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
    /**
     * Helicopter flight model.
     */

    /**
     * Starts at 1.0E6, but applyPhysicsState sets it to 1.0, so the initial value only holds until
     * the first reset.
     */
    private float forceLimit = 1.0E6f;

    private float motionSpeed = 0.0f;

    private volatile float throttle = 0.0f;
    private volatile float brake = 0.0f;
    private volatile float rudder = 0.0f;
    private volatile float mixture = 0.0f;

    private float normalForceY = 0.0f;

    /**
     * Reset the model state and place the body at its start pose.
     */
    private void applyPhysicsState(RigidBody rigidBody) {
        // Resets airflow models, inputs and state, settles the body with two 0.01 s solver steps
        // around pose resets, then attaches both bodies to the solver.
        System.out.println("=>HeliModel:initNew " + modelName);

        // Reset airflow models
        mainRotor.reset();
        engine.reset();
        airflowModel.reset();
        gearbox.reset();

        elapsedTime5 = 0.0f;

        // Clear inputs
        flightModel.keyboardInput.reset();

        // Reset phase timer
        crashMessage.resetPhase();

        // Reset diagnostics
        history = new com.cyvotia.core.SampleHistory(21);
        flightModel.hideMessage();

        // Initialize physics state
        liftMagnitude = 0.0f;
        body.dragCoefficientValue = 0.0f;
        forceLimit = 1.0f;
        normalForceY = 0.0f;
        gravity = 9.8f;
        throttle = 0.0f;
        brake = 0.0f;
        rudder = 0.0f;
        mixture = 0.0f;
        accelX = 0.0f;
        accelY = 0.0f;
        accelZ = 0.0f;
        velocityX = 0.0f;
        velocityY = 0.0f;
        velocityZ = 0.0f;
        motionSpeed = 0.0f;

        stallFlag = 0.0f;

        // Control inputs
        cyclicPitch = 0.0f;
        cyclicRoll = 0.0f;
        collective = 0.0f;

        inputPitch = 0.0f;
        inputRoll = 0.0f;
        inputYaw = 0.0f;

        // Initial body pose
        if ((flightModel.mainMenu!= null)) {
            if (useModelInitPos == 0.0) {
                // Assigns the menu's own point object rather than a copy, so initModelPos and the
                // menu share it from here on.
                initModelPos = flightModel.mainMenu.initModelPos;
                // Degrees to radians, for example 90 becomes π/2 ≈ 1.5708.
                initModelRot.x = (float) (Math.PI / 180) * flightModel.mainMenu.initModelRot.x;
                initModelRot.y = (float) (Math.PI / 180) * flightModel.mainMenu.initModelRot.y;
                initModelRot.z = (float) (Math.PI / 180) * flightModel.mainMenu.initModelRot.z;
            }
        }

        // A separate point keeps later writes to the working position from touching initModelPos.
        Point3f s = new Point3f();
        s.set(initModelPos);
        body.setInitialState(s, initModelRot, new Point3f(0f,0f,0f), flightModel.mainMenu.initSpeedVect);
        // Overrides apply only when all four start fields are set; a partial set leaves the menu's
        // initial pose in place.
        if ((flightModel.mainMenu != null) && (flightModel.mainMenu.initHeliPos!= null) && (flightModel.mainMenu.initHeliRotMat != null) && (flightModel.mainMenu.initHeliSpeedVect!= null)) {
            // apply start overrides from menu
            body.setInitialStateWithRotation(flightModel.mainMenu.initHeliPos, flightModel.mainMenu.initHeliRotMat, new Point3f(0f,0f,0f), flightModel.mainMenu.initHeliSpeedVect);
            s.set(flightModel.mainMenu.initHeliPos);
        }

        // Prime predicted position to body's initial state
        body.predictedPosition.set(s);
        // Cleared before the first step so the settling step runs without a UI offset.
        options.engineCut = 0.0f;
        // Step physics once, then enforce initial pose again
        this.solver.updateContact(flightModel, options, body, 0.01f);
        // Takes the position the body settled at, keeping that location while reset below restores
        // the initial rotation on both bodies.
        s.set(body.getPosition().x, body.getPosition().y, body.getPosition().z);
        reset(this.body, s, initModelRot);
        reset(rigidBody, s, initModelRot);
        // The reset above replaced the pose, so the start overrides are applied again, and their
        // velocity is copied into the velocity fields.
        if ((flightModel.mainMenu != null) && (flightModel.mainMenu.initHeliPos!= null) && (flightModel.mainMenu.initHeliRotMat != null) && (flightModel.mainMenu.initHeliSpeedVect!= null)) {
            // re-apply start overrides after model reset
            body.reset();
            body.setInitialStateWithRotation(flightModel.mainMenu.initHeliPos, flightModel.mainMenu.initHeliRotMat, new Point3f(0f,0f,0f), flightModel.mainMenu.initHeliSpeedVect);
            velocityX = flightModel.mainMenu.initHeliSpeedVect.x;
            velocityY = flightModel.mainMenu.initHeliSpeedVect.y;
            velocityZ = flightModel.mainMenu.initHeliSpeedVect.z;
        }
        this.solver.updateContact(flightModel, options, this.body,0.01f);
        s.set(body.getPosition().x, body.getPosition().y, body.getPosition().z);

        // Attach rigid body to physics solver
        solver.transformContactPoints(body, options);
        solver.transformContactPoints(rigidBody, options);

        // Apply auto-trim if configured
        if (flightModel.yawTrim == 1.0f) {
            com.cyvotia.core.Task task =
                    new com.cyvotia.core.Task(
                            com.cyvotia.core.Task.KIND_SLOT_13);
            flightModel.dataTask.add(task);
        }
        // Runs last, so it sees the body's final start state.
        setInitModelCoordinates(this.body);
    }

    /**
     * Replace NaN or infinite velocity values with safe defaults.
     * @param velocity velocity to sanitize
     */
    private void sanitize(Vector4f velocity) {
        // x != x is true only for NaN; a NaN in any component zeroes all three, for example (NaN,
        // 5, 2) becomes (0, 0, 0), and w is never changed.
        if (velocity.x != velocity.x) {
            velocity.x = (float) 0.0;
            velocity.y = (float) 0.0;
            velocity.z = (float) 0.0;
        }
        if (velocity.y != velocity.y) {
            velocity.x = (float) 0.0;
            velocity.y = (float) 0.0;
            velocity.z = (float) 0.0;
        }
        if (velocity.z != velocity.z) {
            velocity.x = (float) 0.0;
            velocity.y = (float) 0.0;
            velocity.z = (float) 0.0;
        }
        // Infinite components are clamped one at a time, so (∞, 3, -∞) becomes (1000, 3, -1000);
        // large finite values pass unchanged.
        if (Float.isInfinite(velocity.x)) {
            if (velocity.x == Float.POSITIVE_INFINITY) {
                velocity.x = +1000.0f;
            } else {
                velocity.x = -1000.0f;
            }
        }
        if (Float.isInfinite(velocity.y)) {
            if (velocity.y == Float.POSITIVE_INFINITY) {
                velocity.y = +1000.0f;
            } else {
                velocity.y = -1000.0f;
            }
        }
        if (Float.isInfinite(velocity.z)) {
            if (velocity.z == Float.POSITIVE_INFINITY) {
                velocity.z = +1000.0f;
            } else {
                velocity.z = -1000.0f;
            }
        }
    }

    /**
     * Compute tail boom angle from pitch curves.
     * @param pitchNormalized normalized pitch in -1..1
     * @param curveIndex 0 for the first curve, otherwise the second
     * @return boom angle
     */
    private float computeTailAngle(float pitchNormalized, float curveIndex) {
        // Dividing by 90 and multiplying by π/2 turns the curve value from degrees to radians; for
        // curve 0 at pitch 1 the curve gives 9.998°, which is 0.1745 rad, tan 0.1763, times π
        // 0.554, then scaled by tailArm.
        float angle =
                interpolatePitch(pitchNormalized, curveIndex)
                        / (float) 90;
        angle = angle * (float) (Math.PI / 2);
        float arcTanValue = (float) (Math.PI * Math.tan(angle));
        return mainBladesDiam * arcTanValue;
    }

    /**
     * Interpolate pitch curve by curve index and pitch.
     * @param pitchNormalized normalized pitch in -1..1
     * @param curveIndex 0 for the first curve, otherwise the second
     * @return interpolated pitch
     */
    private float interpolatePitch(
            float pitchNormalized, float curveIndex) {
        float force = (float) 0.0;
        // Maps pitch -1..1 onto index 0..4 for five points; pitch 0.25 gives 2.5, which blends
        // 6.11 and 8 into 7.055.
        float index =
                (pitchNormalized + 1.0f) / 2.0f
                        * (pitchCurve1.length - (float) 1);
        // Clamping 0.001 inside both ends keeps sortedOffset + 1 within the array, so the end
        // points are only approached: pitch -1 on curve 0 gives -0.999, not -1.
        if (index >= pitchCurve1.length - 1) {
            index = pitchCurve1.length - (float) 1 - 0.001f;
        }
        if (index <= 0.0) {
            index = 0.001f;
        }
        int sortedOffset = (int) Math.floor(index);
        float floorValue = index - (float) Math.floor(index);
        float pitchResult = (float) 0.0;
        // Both curves are indexed with pitchCurve1's length, so pitchCurve2 needs at least as many
        // points.
        if (curveIndex == (float) 0) {
            pitchResult =
                    pitchCurve1[sortedOffset]
                            + (pitchCurve1[sortedOffset + 1]
                                    - pitchCurve1[sortedOffset])
                                    * floorValue;
        } else {
            pitchResult =
                    pitchCurve2[sortedOffset]
                            + (pitchCurve2[sortedOffset + 1]
                                    - pitchCurve2[sortedOffset])
                                    * floorValue;
        }
        return pitchResult;
    }

    /**
     * Interpolate tail force curve by curve index and pitch.
     * @param pitchNormalized normalized pitch in -1..1
     * @param curveIndex 0 for the first curve, otherwise the second
     * @return interpolated force
     */
    private float interpolateForce(
            float pitchNormalized, float curveIndex) {
        float force = (float) 0.0;
        // Same clamped linear scheme as interpolatePitch, with the index length taken from
        // tailPitchCurve1 for both tail curves.
        float index =
                (pitchNormalized + 1.0f) / 2.0f
                        * (tailPitchCurve1.length - (float) 1);
        if (index >= tailPitchCurve1.length - 1) {
            index = tailPitchCurve1.length - (float) 1 - 0.001f;
        }
        if (index <= 0.0) {
            index = 0.001f;
        }
        int sortedOffset = (int) Math.floor(index);
        float floorValue = index - (float) Math.floor(index);
        float forceResult = (float) 0.0;
        if (curveIndex == (float) 0) {
            forceResult =
                    tailPitchCurve1[sortedOffset]
                            + (tailPitchCurve1[sortedOffset + 1]
                                    - tailPitchCurve1[sortedOffset])
                                    * floorValue;
        } else {
            forceResult =
                    tailPitchCurve2[sortedOffset]
                            + (tailPitchCurve2[sortedOffset + 1]
                                    - tailPitchCurve2[sortedOffset])
                                    * floorValue;
        }
        return forceResult;
    }

    /**
     * Configure derived model parameters like contact points.
     */
    private void deriveParams() {
        // Drops the w component of each homogeneous contact point before passing the points to the
        // options.
        Point3f frontRight =
                new Point3f(
                        frontRightSkid.x,
                        frontRightSkid.y,
                        frontRightSkid.z);
        Point3f frontLeft =
                new Point3f(
                        frontLeftSkid.x,
                        frontLeftSkid.y,
                        frontLeftSkid.z);
        Point3f backRight =
                new Point3f(
                        backRightSkid.x,
                        backRightSkid.y,
                        backRightSkid.z);
        Point3f backLeft =
                new Point3f(
                        backLeftSkid.x,
                        backLeftSkid.y,
                        backLeftSkid.z);
        Point3f tail = new Point3f(tailEnd.x, tailEnd.y, tailEnd.z);
        // Argument order is front right, front left, back right, back left, then tail end.
        options.setHeliPoints(frontRight, frontLeft, backRight, backLeft, tail);
        options.pointsLoaded = true;
    }

    /**
     * Advance the rotor angle and compute the rotor output vector.
     */
    private void updateRotorVelocity() {
        rotorAngle += frameTime;
        if (rotorAngle > 2 * Math.PI) {
            rotorAngle -= (float) (2 * Math.PI);
        }
        float velRoll = (float) 0.0;
        float velPitch = (float) 0.0;
        float velYaw = rotorAngle;
        // Damped previous spin rates form the tilt vector whose length and direction set the rotor
        // output.
        float p = prevSpinRateX * (float) 0.8;
        float r = prevSpinRateZ * (float) 0.8;
        float yaw = (float) 0.0;

        float speed =
                (float) Math.sqrt((float) (p * p + r * r));
        float tilt = (float) 0.0;
        // Below this length tilt stays 0, which avoids dividing by zero inside asin.
        if (speed > 0.0001f) {
            tilt = (float) Math.asin(p / speed);
        }
        // asin alone only covers -π/2..π/2; for negative r this turns tilt into -π - tilt, so the
        // full circle is reached, for example p = 0 and r = -1 gives -π.
        if (r < 0.0) {
            float adjustedTilt = tilt + (float) (Math.PI / 2);
            tilt = -(float) (Math.PI / 2) - adjustedTilt;
        }

        // Adds a half turn plus the current rotor angle; with p = 1, r = 0 and rotor angle 0 the
        // tilt is 3π/2, giving x = -5 × headFlexCoef and z = 0.
        tilt += (float) Math.PI;
        tilt += velYaw;

        Tuple3f rotorVection = new Vector3f(p, velYaw, r);
        rotorVection.x =
                ((float) 5.0)
                        * speed
                        * ((float) Math.sin(tilt))
                        * headFlexCoef;
        rotorVection.y = velYaw;
        rotorVection.z =
                ((float) 5.0)
                        * speed
                        * ((float) Math.cos(tilt))
                        * headFlexCoef;

        // The vector's starting values are all overwritten above, so the outputs depend only on
        // the computed components.
        cameraX = rotorVection.x;
        cameraY = rotorVection.y;
        cameraZ = rotorVection.z;
    }
}
