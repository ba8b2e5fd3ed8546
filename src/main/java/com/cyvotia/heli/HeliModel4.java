/*
 * Holds the state of a simulated model helicopter: tuning constants, throttle and pitch curves,
 * rotor and body force vectors, skid contact points, and named rotor-head parts with their physics
 * joints. The constructor builds on ModelBase, resets state, creates a PartLoader and initialises
 * partConfig in that order. attach does its work only once ready is true: it creates four
 * AirflowModel instances, calls setupParts and sets active6. detach reverses this by removing the
 * attached scene node, flushing the simulation and clearing active6. showNextPart lets a user step
 * through the loaded part names one at a time, highlighting each in turn.
 */
package com.cyvotia.heli;
import com.cyvotia.control.FlightModel;
import com.cyvotia.plane.AirflowModel;
import com.cyvotia.model.parts.InputState;
import com.cyvotia.model.parts.PartGroup;
import com.cyvotia.model.parts.PartLoader;
import com.cyvotia.scene.geometry.MeshNode;
import com.cyvotia.util.FloatHistory;
import com.cyvotia.util.MatrixHelper;
import com.cyvotia.util.NodeTools;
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
    private PartLoader partLoader = null;
    private InputState inputState = new InputState();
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
    private FloatHistory pitchHistory = new FloatHistory(21);
    private FloatHistory rollHistory = new FloatHistory(25);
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
    private MatrixHelper matrixHelper = new MatrixHelper();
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
    private Vector4f bodyVelocity = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);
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
    private float yawRateFiltered;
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
    private float dragCoef = 0.04F;
    private float rotDamping = 0.2F;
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
     * degToRad is π/180. degToRadScaled multiplies that by the inherited speedScale, read once
     * when the object is created.
     */
    private final float degToRad = 0.017453292F;
    private final float degToRadScaled = 0.017453292F * speedScale;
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
     * rotorOmega is rotorRpm / 60 × speedScale × 3. For example, with rotorRpm 1800 and speedScale
     * 1, it is 30 × 3 = 90.
     */
    private float rotorOmega = rotorRpm / 60.0F * (speedScale * 3.0F);
    /**
     * Field initialisers run top to bottom, so rotTailMass, maxPitch and rotorOmega are already
     * set when this line runs. pitchFactor is called here, before the constructor body. With
     * rotorOmega at 90, this gives 0.002 × 8100 = 16.2 times pitchFactor(10).
     */
    private float rotorInertia = rotTailMass * rotorOmega * rotorOmega * pitchFactor(maxPitch);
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
    private float paddleForceCoef = 1.0F;
    private float paddleYaw = 0.0F;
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
    private float yawSpin = 0.0F;
    private float spinRateRoll = 0.0F;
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
    private ArrayList<CollisionNode> collisionList = new ArrayList<>();
    private CollisionNode[] collisionNodes = null;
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
    MeshNode mainRotorMesh = null;
    MeshNode tailRotorMesh = null;
    AirflowModel mainRotor = null;
    AirflowModel tailRotor = null;
    AirflowModel engine = null;
    AirflowModel gearbox = null;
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
    private float gyroPitchGain = 1.0F;
    private float gyroYawGain = 1.0F;
    private float gyroScale = 1.0F;
    private float gyroLimit = 2.0F;
    private float tailSlopAngle = 0.0F;
    private float yaw = 0.0F;
    private float piValue = 3.1415927F;
    private ModelPhysics loaderView = new ModelPhysics();
    private float rotorShift = 0.0F;
    private float lastHeight = -999.0F;
    private PartGroup mainGroup = null;
    private PartGroup tailGroup = null;
    private PartGroup headGroup = null;
    private float targetVspeed = 0.0F;
    private float spareBlade = 0.0F;
    float newZ = 0.0F;
    float reverse = 0.0F;

    /**
     * Construction order matters: super sets flightModel, then modelName and resetState, then the
     * PartLoader, then partConfig, then the eye height.
     */
    public HeliModel4(FlightModel flightModel) {
        super(flightModel);
        // modelName starts as an empty string, so afterwards it is exactly the fully qualified
        // class name.
        modelName = modelName + getClass().getName();
        System.out.println("=>Constrictor " + modelName);
        // resetState runs before partLoader is created and before partConfig.init is called in
        // this constructor. It can rely only on field defaults and on what super has set up.
        resetState(0.0F);
        // The loader is built from this.flightModel, which super has already assigned, with null
        // as its second argument.
        partLoader = new PartLoader(this.flightModel, null);
        partConfig.init();
        partConfig.mode = 1;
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
            // All four AirflowModel instances are created before setupParts runs. Each attach that
            // gets past the ready check replaces any instances from a previous call.
            mainRotor = new AirflowModel(flightModel);
            engine = new AirflowModel(flightModel);
            tailRotor = new AirflowModel(flightModel);
            gearbox = new AirflowModel(flightModel);
            setupParts(partConfig);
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
        if (getSimContext() != null && getSimContext().getSimulation() != null) {
            getSimContext().getSimulation().flush();
        }
        // active6 is cleared on every call, whether or not a node or simulation was present.
        active6 = false;
    }

    // Steps through the part names one at a time each time a step is requested
    private void showNextPart() {
        try {
            // A step runs only when partStep equals exactly 1.0. Resetting it to 0 at once means
            // each request advances by a single part, however often this method is called.
            if (flightModel.partStep == 1.0F) {
                flightModel.partStep = 0.0F;
                // Part names are gathered from partsNode into nodeNames whenever nodeList is null,
                // and nodeCount is taken from the resulting array.
                if (nodeList == null) {
                    ArrayList list = new ArrayList<>();
                    NodeTools.collectNames(partsNode, list);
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
                }
                System.out.println("0 total=" + nodeCount + " from " + nodeFrom + " to " + nodeTo);
                for (int i = nodeFrom; i < nodeTo; i++) {
                    // Each selected name is highlighted under the root node with a value of 1.0.
                    // Any exception in the step is caught and printed, and it does not reach the
                    // caller.
                    flightModel.nodeTools.highlight(getRootNode(), nodeNames[i], 1.0F);
                }
                nodeFrom += step;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
