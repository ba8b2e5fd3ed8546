/*
 * Simulates a radio-controlled helicopter in the flight framework. A whitespace key/value
 * parameter file configures the rotor, engine, servo, gyro and contact settings, and each frame
 * the switch and stick channels become rotor rpm, blade pitch and forces, which are integrated
 * into position and rotation. nextFrame drives the loop: it polls the crash timer, reads inputs
 * and runs calculateFlight (collision check, control filtering, rpm and force model, integration).
 * It then pushes the result into heliBody, lets resetBody correct it for ground, water and walls,
 * and copies the corrected velocity, rates and position back. The positions, motion and angular
 * values, rotorRpm, rotorEnergy and crashTimer carry state between frames, and setMatrices at the
 * end of a frame supplies the rotation the next calculateFlight uses. loadObject must run first,
 * because attach returns early until it has set modelLoaded.
 */
package com.cyvotia.heli;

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

public class ModelBase extends RCModel {

  /**
   * Rotor speed as a fraction of topRpm. nextFrame sets it from rotorRpm before calculateFlight
   * runs, so the physics sees the previous frame's value; during a crash it is driven from
   * resetCounter instead. It goes to heliBody and the sound listener, and it advances rotorPhase
   * in updateRotorPhase.
   */
  public volatile float rotorSpeedRatio=0;
  /**
   * Effective blade pitch in degrees: the pitch-curve value minus the inflow angle from
   * tailAngleOf, so a descending model sees a larger angle. It indexes the lift tables, is copied
   * to heliBody.bladePitch and weights the power estimate in computeRpmFromPower.
   */
  public volatile float bladeRatio=0;
  /**
   * Written only by updateRotorPhase: x and z carry the rotor head tilt and y the rotor phase in
   * radians. pushToListener forwards all three.
   */
  public float cameraX;
  public float cameraY;
  public float cameraZ;
  public float bladeAngleOffset=0;
  /**
   * Percentages. updateControlFilters divides both by 100, so 60 scales the cyclic angles by 0.6;
   * tailRotorPower scales yaw in gyro modes A and C and sets the governor rate in mode B.
   */
  public float cyclicPower=60;
  public float tailRotorPower=60;
  public float governorRpm=2000;
  public float mainBladesDiam=1.6f;
  public float rotorInertia=50;
  public float modelWeight=3.6f;
  /**
   * Reference rotor speed. It divides rotorRpm into ratios, caps setRotorRpm and sets the engine
   * power ceiling in computeRpmFromPower; its default also seeds topAutoRpm and nominalTipSpeed
   * through their field initialisers.
   */
  public float topRpm=2000;

  private float bladeFlexCoef=0.8f;
  private float bladeRelStallDeg=0.1f;
  private float verNumber=0;

  private String logPrefix="";

  /**
   * Second rigid body, which resetModel places at the same start pose as heliBody; nextFrame
   * integrates heliBody only.
   */
  private com.cyvotia.plane.RigidBody spareBody=null;
  private com.cyvotia.plane.OrientationSnapshot snapshot=null;
  /**
   * Crash sequence state; 0 means normal flight. Every crash site in this class calls resetPhase,
   * sets the phase timings, impact values and label, then calls arm(). nextFrame advances the
   * timer each frame and reacts to its armed, recover and done states.
   */
  private com.cyvotia.plane.CrashTimer crashTimer=new com.cyvotia.plane.CrashTimer();

  private float rotorSpin=0;
  protected float rotorPhase=0;
  private float headCenterX=0.5f;
  private float headOffsetY=0;
  private float headOffsetZ=0;
  private float headCenterZ=0.5f;
  private float bodyYaw=0;
  private float bodyPitch=0;
  private float bodyScale=1f;
  private float windX=0;
  private float windY=0;
  private float windZ=0;
  private float gustX=0;
  private float gustY=0;
  private float gustZ=0;
  private float turbulence=0;
  private float prevX=0;
  private float prevY=0;
  private float prevZ=0;
  private float rollRate=0;
  private float pitchRate=0;
  private float yawRate=0;
  private float yawTrim=0;
  private float trimScale=1;
  private float trimOffset=0;

  private float massFlag=1;

  /**
   * Rolling record of 21 positions. calculateFlight adds one per frame and applies the lateral
   * force only once the history reports full. resetModel swaps in an empty history, so the lateral
   * force stays zero for the first frames after every reset.
   */
  private com.cyvotia.core.SampleHistory history=new com.cyvotia.core.SampleHistory(21);
  private float startX=0;
  private float startY=1.7f;
  private float startZ=0;
  /**
   * Built by a field initialiser from startX, startY and startZ, so the later assignment of startY
   * in the constructor does not change it.
   */
  protected Point3f startPoint=new Point3f(startX,startY,startZ);
  private float camYaw=0;
  private float camPitch=0;
  private float camRoll=0;
  private float camOffsetX=0;
  private float camOffsetY=0;
  private float camOffsetZ=0;
  private float camTargetX=0;
  private float camTargetY=0;
  private float camTargetZ=0;
  private float maxBankRad=0.2617994f;
  private float minBankRad=0.05235988f;

  private float viewAngle=60;
  private float viewDistance=15;
  private float viewYaw=0;
  private float viewPitch=0;
  private float viewHeight=40;
  private Vector3f upVector=new Vector3f(0,1,0);
  private float angularX=0;
  private float angularY=0;
  private float angularZ=0;
  private float lastAngularX;
  private float lastAngularY;
  private float lastAngularZ;
  private float angularAccX=0;
  private float angularAccY=0;
  private float angularAccZ=0;
  private String landscapesPath="landscapes/";
  private String landscapeName="Farm Field LRes";
  private String modelsPath="models/";
  private String modelName="Raptor90";
  private float sceneryOffset=0;
  private float sceneryScale=10;

  private float frameTime=0;
  private float frameDeltaSaved=0;
  private boolean firstFrame=true;
  private long lastFrameTime=0;
  private long frameInterval=10;
  private float[] matrixBuffer=new float[16];
  private float[] quatBuffer=new float[4];

  /**
   * Rebuilt from heliBody by setMatrices at the end of each frame. calculateFlight uses rotMatrix
   * to turn body-frame vectors into world vectors and rotMatrixInv for world to body, so both
   * describe the previous frame's attitude.
   */
  private Matrix4f negPosMatrix=new Matrix4f();
  private Matrix4f posMatrix=new Matrix4f();
  private Matrix4f rotMatrix=new Matrix4f();
  private Matrix4f rotMatrixInv=new Matrix4f();

  private float boundMinX=-100000;
  private float boundMaxX=100000;
  private float boundMinY=-100000;
  private float boundMaxY=100000;
  private float boundMinZ=-100000;
  private float boundMaxZ=100000;

  private float boundMargin=0;

  private com.cyvotia.core.ForceCalculator forceCalc=new com.cyvotia.core.ForceCalculator();
  private Point3f tmpPointA=new Point3f();
  private Point3f tmpPointB=new Point3f();
  private Point3f tmpPointC=new Point3f();

  /**
   * World position integrated by calculateFlight; lastPosition and prevPosition hold the two
   * positions before it. Velocity is their difference over frameTime. resetState sets all three to
   * the same point, so the first velocity after a reset is zero.
   */
  private Point3f position=new Point3f(0,0,0);
  private Point3f lastPosition=new Point3f(0,0,0);
  private Point3f prevPosition=new Point3f(0,0,0);

  private float bladeAngleCalc=0;

  private float bladeAngleMin=0;
  private float bladeAngleMax=0;

  /**
   * Main rotor thrust in world space. Each frame it is rebuilt from thrustDirection (body frame,
   * tilted slightly along -z by default) plus ground-effect jitter, then normalised, scaled by
   * bladeForce and rotated by rotMatrix.
   */
  private Vector4f thrustVector=new Vector4f(0,1,0,0);
  private Vector4f thrustDirection=new Vector4f(0,1,-0.08f,0);
  private float deltaAngle=15f;

  private Vector4f windForce=new Vector4f(0,0,0,0);
  private Vector4f velocity=new Vector4f(0,0,0,0);
  private Vector4f velocityCopy=new Vector4f(0,0,0,0);

  private Vector4f mastSpeedVec=new Vector4f(0,0,0,0);
  private Vector4f planeSpeedVec=new Vector4f(0,0,0,0);
  /**
   * Only its y component is used. handleWater sets it to buoyancy times weight, resetBody clears
   * it on each call, and calculateFlight adds it to the vertical force.
   */
  private Vector4f groundForce=new Vector4f(0,0,0,0);

  private Vector4f liftVec=new Vector4f(0,0,0,0);

  private Vector4f dragVec=new Vector4f(0,0,0,0);
  /**
   * Contact friction or water drag from resetBody and handleWater. nextFrame clears it before
   * resetBody runs, so whatever resetBody leaves here is the value added to the next frame's
   * forces.
   */
  private Vector4f bodyForce=new Vector4f(0,0,0,0);
  private Vector4f dragScaled=new Vector4f(0,0,0,0);
  private Vector4f sideForce=new Vector4f(0,0,0,0);
  private Vector3f lateralForce=new Vector3f(0,0,0);

  /**
   * computeRpmTarget and idleRpm both return 0 when this is 0 or less; resetModel sets it to 1.
   */
  private float engineEnable=1000000;
  /**
   * Engine tuning from the parameter file. enginePowerCoef scales the power ceiling, and at 0 it
   * makes the rotor follow the throttle curve directly. engineSpeedUpCoef and engineBogDownCoef
   * set how fast rpm closes on its target, scaled by flight.bias.
   */
  private volatile float enginePowerCoef=1;
  private volatile float engineBogDownCoef=10;
  private volatile float engineSpeedUpCoef=1;

  private float headFlexCoef=1;

  private float airSpeed=0;
  private float verticalSpeed=0;
  private float sideSpeed=0;
  private float forwardSpeed=0;
  private float lastAirSpeed=0;
  private float lastVerticalSpeed=0;
  private float motionX=0;
  private float motionY=0;
  private float motionZ=0;

  private float accX;
  private float accY;
  private float accZ;
  private float dt;

  private float translationalThrustCoef=0;
  private float topTranslationalSpeed=10;

  private float pitchUpCoef=0;
  private float conningCoef=0;

  /**
   * When this is 1 and throttleInput is 0, calculateFlight takes rpm from idleRpm, except at the
   * low end of the lever in curve set 1.
   */
  private float governorOn=1;
  private float bladeMass=0.1f;
  /**
   * Five-point throttle curves, each giving a fraction of topRpm across the lever. curve1 is used
   * while collectiveInput is 0 and curve2 otherwise.
   */
  private float[] throtCurve1={0f,0.5f,0.8f,0.8f,0.8f};
  private float[] throtCurve2={1f,1f,1f,1f,1f};
  private float loPitch=-10;
  private float hiPitch=10;
  private float pitchRange=1.6f;
  /**
   * Five-point blade pitch curves in degrees, with the same lever layout and the same switch
   * choice. pitchCurve1[4] also sets the engine power ceiling, and element 3 of the active curve
   * feeds the listener threshold.
   */
  private float[] pitchCurve1={-1f,0,6.11f,8,10f};
  private float[] pitchCurve2={-10f,-5f,0f,5f,10f};
  /**
   * Five-point tail curves read by interpolateTailCurve. They are used only in gyro mode C while
   * throttleInput is 0 and the rotor is above 1000 rpm.
   */
  private float[] tailPitchCurve1={0f,0f,0f,0f,0f};
  private float[] tailPitchCurve2={0f,0f,0f,0f,0f};

  private float useModelInitPos=0;
  /**
   * Start pose used when useModelInitPos is non-zero. Otherwise resetModel copies the position
   * from the main menu and converts the menu angles from degrees to radians; the rotation held
   * here is in radians.
   */
  private Point3f initModelPos=new Point3f(2,0.02f,-5);
  private Point3f initModelRot=new Point3f(0,2.5132742f,0);
  /**
   * Body-frame contact points: the tail end and the four skid corners. configureSkids hands their
   * x, y and z to the physics object and drops w.
   */
  private Point4f tailEnd=new Point4f(0.9f,-0.1f,0f,1f);
  private Point4f frontLeftSkid=new Point4f(-0.2f,-0.21f,-0.12f,1f);
  private Point4f frontRightSkid=new Point4f(-0.2f,-0.21f,0.12f,1f);
  private Point4f backLeftSkid=new Point4f(0.23f,-0.21f,-0.12f,1f);
  private Point4f backRightSkid=new Point4f(0.23f,-0.21f,0.12f,1f);
  private float skidScale=1;

  /**
   * vertAngle is the tilt, in radians, between body up and world up beyond which ground contact
   * counts as a rotor strike. The two crash speeds are downward speed limits. After parsing,
   * readParams replaces any value over 200 with 5, so the large defaults become 5 even when the
   * file has neither key.
   */
  private float vertAngle=0.5f;
  private float vertCrashSpeed=110000;
  private float tailCrashSpeed=9000;

  private float tailThrustCoef=0.04f;

  /**
   * Body drag is dragCoef*airSpeed²*dragArea; at 10 m/s the defaults give 0.2*100*0.1 = 2.
   */
  private float dragCoef=0.2f;
  private float dragArea=0.1f;
  /**
   * Together with bladeMass and rotorInertia this forms the constant that converts between tip
   * speed and stored rotor energy in energyFromRpm and computeRpmFromAcc.
   */
  private float energyCoef=0.006f;
  /**
   * Main rotor thrust is mainBladesCoef times tip speed squared times the lift-table value for the
   * blade angle.
   */
  private float mainBladesCoef=0.002f;
  private float groundLevel=-0.21f;
  private float rotorLiftCoef=0.025f;
  private float bladeLiftCoef=1;
  /**
   * Exponents passed to SceneUtil.biasCurve in readInputs, the first for the cyclic channels and
   * the second for the rudder.
   */
  private float cycExpo=0.35f;
  private float rudExpo=-0.25f;
  private float modelIsElectric=0;
  /**
   * 0 runs the full physics. 1 and 2 select integrateSimple or integrateOriented in
   * checkCollisions, and any non-zero value makes calculateFlight pin rpm at 2000 and skip the
   * force model. readParams lets a positive flight.pitch override the file value.
   */
  private float specialMode=0f;
  /**
   * Gains for the autorotation energy model in computeRpmFromAcc. topAutoRpm caps that model's
   * result, and because it is a field initialiser it starts from the default topRpm.
   */
  private float autoExtraGainCoef=0;
  private float autoLowRpmGainCoef=50;
  private float autoDownGainCoef=35;
  private float topAutoRpm=topRpm;
  private float modelType=0;
  private float gravity=9.8f;

  protected float rotorRpm=0;
  private float rotorEnergy=0;

  private float dragForce=0;

  /**
   * Per-frame copies set by readInputs. throttleInput comes from the throttle hold switch, and at
   * 1 rpm comes from the rotor energy model. collectiveInput comes from the aileron switch, and at
   * 0 it selects curve set 1. tailInput comes from the throttle channel. cyclicInput is not read
   * directly: updateControlFilters sets it to the smoothed tailInput, and it serves as the lever
   * position for every curve.
   */
  private volatile float throttleInput=0;
  private float collectiveInput=1;
  private float cyclicInput=0;
  private volatile float aileInput=0;
  private volatile float elevInput=0;
  private volatile float rudInput=0;
  private volatile float tailInput;
  private float throttleOut=0;
  private float collectiveOut=0;
  private float rudderOut=0;
  private float cyclicOut=0;
  private float mixRatio=0.5f;
  private final float degToRad=0.017453292f;
  private final float degToRadScaled=degToRad*mainBladesDiam;
  private float bladeForce=0;
  private float tailForce=0;
  private float tailThrust=0;
  private float advanceRatio=0;
  private float advanceAngle=0;
  private float inducedInput=0;

  /**
   * Lift tables indexed by whole degrees of blade angle. Both rise by 0.2 per degree to 3.2 at
   * index 16; after that A falls to 0 by index 23, while B settles at 1 from index 21.
   * interpolateA and interpolateB read between entries.
   */
  private float[] lookupCurveA={0f,0.2f,0.4f,0.6f,0.8f,1f,1.2f,1.4f,1.6f,1.8f,2f,2.2f,2.4f,2.6f,2.8f,3.0f,3.2f,2.8f,2.3f,1.7f,1.2f,0.6f,0.2f,0f,0f,0f,0f};
  private float[] lookupCurveB={0f,0.2f,0.4f,0.6f,0.8f,1f,1.2f,1.4f,1.6f,1.8f,2f,2.2f,2.4f,2.6f,2.8f,3.0f,3.2f,2.8f,2.3f,1.7f,1.2f,1f,1f,1f,1f,1};
  /**
   * Computed once from the defaults: (2000/60)*(1.6*3) = 160, and 0.002*160²*interpolateA(10) =
   * 51.2*2 = 102.4. Values read later from the parameter file do not update them.
   */
  private float nominalTipSpeed=(topRpm/60f)*(mainBladesDiam*3);
  private float nominalThrust=mainBladesCoef*nominalTipSpeed*nominalTipSpeed*interpolateA(hiPitch);

  private float driftX=0;
  private float driftY=0;
  private float driftZ=0;
  private float setupComplete;

  /**
   * Filter thresholds and divisors for updateControlFilters. When a channel is within the point
   * value of its smoothed value, the matching delay becomes the divisor of the step, so a larger
   * delay makes the smoothed value follow the stick more slowly.
   */
  private float aelSlopPoint=0.2f;
  private float elevSlopPoint=0.2f;
  private float aelSlopDelay=15f;
  private float elevSlopDelay=15f;
  private float headDampPoint=0.3f;
  private float headDampDelay=20f;
  private float aelFlybarDelay=1.5f;
  private float elevFlybarDelay=1.5f;
  private float rudSlopPoint=0.2f;
  private float rudSlopDelay=1.0f;
  private float gyroStopPoint=0.3f;
  private float gyroStopDelay=2.0f;
  private float rudServoDelay=3.0f;
  /**
   * When terrain.heightAt returns less than groundEffectLevel, the thrust direction gets random
   * jitter scaled by groundEffectCoef; a level of 0 turns the jitter off.
   */
  private float groundEffectLevel=1.0f;
  private float groundEffectCoef=2.0f;
  private float tailSlopPoint=0.2f;
  private float trotSlopDelay=20f;
  private float gyroDelay=1.0f;
  private float gyroState=0;

  /**
   * Servo model settings for each channel: mode, time constant, threshold and deadband.
   * setServoSettings pushes them to the data task's servo objects, and loadServoSettings pulls
   * them back.
   */
  private float servoAelType=3;
  private float servoAelSpec=0.26f;
  private float servoAelStopDist=0.2f;
  private float servoAelBandWidth=0.01f;
  private float servoEleType=3;
  private float servoEleSpec=0.26f;
  private float servoEleStopDist=0.2f;
  private float servoEleBandWidth=0.01f;
  private float servoTroType=3;
  private float servoTroSpec=0.26f;
  private float servoTroStopDist=0.2f;
  private float servoTroBandWidth=0.01f;
  private float servoRudType=3;
  private float servoRudSpec=0.26f;
  private float servoRudStopDist=0.2f;
  private float servoRudBandWidth=0.01f;
  private float servoPitType=3;
  private float servoPitSpec=0.26f;
  private float servoPitStopDist=0.2f;
  private float servoPitBandWidth=0.01f;

  private Dimensions helper=new Dimensions();
  private float lastCollective=-1.0f;

  private static float frameCount=0;

  private float minStep=0.01f;
  private float bladeDisabled=0;
  private float maxStep=5;
  private float crashTime=0;
  private float crashSpin=0;
  private float crashTilt=0;

  /**
   * Rotor tip speed: rotorRpm/60 times mainBladesDiam times 3. Its square scales both thrust and
   * control power.
   */
  private float rotorAngVel;
  private boolean modelLoaded=false;
  private float colided=0;
  private float lastColided=0;

  private float smoothedAileron=0;
  private float smoothedRudder=0;
  private float smoothedElevator=0;

  private volatile float rawAile=0;
  private volatile float rawElev=0;
  private volatile float rawRudder=0;
  private volatile float rawThrottle=0;
  private volatile float rawCollective=0;
  private volatile float rawTail=0;
  private float noCheck=0;

  private Node rootNode=null;
  Node collisionNode=null;

  private boolean markedActive=false;

  int spareCount=0;
  float resetCounter=500;
  Vector3f tmpUp=new Vector3f(0,1,0);
  Vector3f tmpVel=new Vector3f(0,0,0);
  Vector3f tmpBodyPos=new Vector3f(0,0,0);

  float altitudeRef=0;
  float tmpGain=0;
  float tmpDrift=0;
  float throttleFactor=0;
  float tailClamp=0;
  float timer=0;
  float spinAngle=0;

  private float freshStart=1;
  private float resetTimer=0;

  private float prevAngularX=0;
  private float prevAngularY=0;
  private float prevAngularZ=0;

  /**
   * updateControlFilters selects the yaw handling by comparing this with gyroModeA (0), gyroModeB
   * (2) and gyroModeC (1).
   */
  private float gyroType=0;
  private float gyroGain=70;
  private float gyroTailSlopCoef=0.5f;
  private float gyroTailPowerCoef=50;
  protected float torkAccCoef=1f;
  protected float torkRotCoef=1f;
  protected float weathervaneCoef=1f;

  protected float gyroModeC=1;
  protected float gyroModeB=2;
  protected float gyroModeA=0;
  private float gyroOffset=0;

  private float piApprox=3.1415927f;

  /**
   * Yaw controller for gyro modes B and C; its gain is set from gyroGain on every filter update.
   */
  protected Governor2 governor=new Governor2();

  /**
   * rotorDelta is the change in rotorAngVel since the previous filter update. lastRotorAng starts
   * at -999, so the first update only records a value. updateWing turns rotorDelta into yaw
   * torque.
   */
  private float rotorDelta=0;
  private float lastRotorAng=-999f;

  /**
   * Created on first use by updateWing and reused after that.
   */
  private com.cyvotia.plane.Wing wing=null;

  /**
   * Builds the orientation snapshot and the spare body, resets both bodies and puts heliBody in
   * mode 1. Parameters and meshes are loaded later by loadObject.
   */
  public ModelBase(com.cyvotia.control.FlightModel flight) {
    super(flight);

    logPrefix+=this.getClass().getName();
    System.out.println("=>Heli Model Constrictor "+logPrefix);
    this.setSpeed(0f);
    snapshot=new com.cyvotia.plane.OrientationSnapshot(this.flight,null);
    spareBody=new com.cyvotia.plane.RigidBody(flight,physics);
    heliBody.reset();
    spareBody.reset();
    heliBody.mode=1;
    startY=this.flight.eyeHeight;
  }

  /**
   * Makes the model live. It does nothing until loadObject has set modelLoaded; then it clears the
   * message, resets both bodies to the start pose and sets active so nextFrame simulates. If
   * resetModel throws, the exception is printed and active stays unchanged.
   */
  @Override
  public void attach() {
    try{
    if(!modelLoaded) return;
    System.out.println("=>HeliModel Attach "+logPrefix);
    flight.hideMessage();
    resetModel(spareBody);
    freshStart=0;
    setActiveFlag();
    active=true;
    } catch(Exception ex) { ex.printStackTrace();}
  }

  /**
   * Removes the scene node if one was set, expires the renderer's owner and clears active, so
   * nextFrame stops simulating.
   */
  @Override
  public void detach() {
    if(rootNode!=null) {
      flight.app.root.detachChild(rootNode);
      rootNode=null;
    }
    if(this.getRenderer()!=null && this.getRenderer().getOwner()!=null) {
      this.getRenderer().getOwner().expire();
    }
    active=false;
  }

  /**
   * Per-frame entry point. The renderer refreshes before the early returns, so a model that is not
   * simulating is still drawn. The order matters: inputs are read before calculateFlight, heliBody
   * receives the integrated state before resetBody corrects it, and setMatrices comes last so the
   * next frame's force model uses the corrected attitude.
   */
  @Override
  public void nextFrame(com.cyvotia.core.Task task) {

    getRenderer().refresh();
    if(!active) return;
    if(flight.thrInput==1) return;
    if(flight.smoothing==1) return;

    try {

    // advance moves the crash sequence on by the frame time and returns its state. In the armed
    // state the crash message is shown, and when a listener exists the crash cue, flight.lift and
    // the engine cut are set. In the recover state the whole frame is skipped, and in the done
    // state the model returns to its start pose.
    float state=crashTimer.advance(flight.bias);

    if(state==crashTimer.stateArmed) {
      flight.showMessage(crashTimer.label);
      if(listener!=null) {
        listener.crashTrigger=1;
        flight.lift=1;
        physics.engineCut=1;
      }
    }

    if(state==crashTimer.stateRecover) {
      return;
    }

    if(state==crashTimer.stateDone) {
      resetModel(spareBody);
      freshStart=0;
    }

    // Servo changes made elsewhere are pulled into the fields and saved. The flag is cleared first
    // so the same change is not handled again next frame.
    if(flight.dataTask.servoSettingsChanged==1) {
      flight.dataTask.servoSettingsChanged=0;
      loadServoSettings();
    }

    if(task!=null && task.kind==com.cyvotia.core.Task.RESET) {
      System.out.println("heli model - reset command accepted ");
      resetModel(spareBody);
      freshStart=0;
    }

    // flight.bias is the frame time used as dt throughout; a value of zero makes calculateFlight
    // return before integrating.
    frameTime=flight.bias;
    frameDeltaSaved=flight.ui.frameDelta;

    snapshot.copyFromSource();

    readInputs();

        heliBody.bladePitch=bladeRatio;
        heliBody.throttle=throttleInput;
        // Computed before calculateFlight, so heliBody and updateRotorPhase use the rotor speed
        // from the previous frame.
        rotorSpeedRatio=getRotorRpm()/topRpm;
        heliBody.rotorSpeed=rotorSpeedRatio;

        calculateFlight();

        // angularX/Y/Z are per-frame rotation angles from updateControlFilters, and applyState
        // rotates heliBody by them. The copies in prevX..prevZ let the later rotate apply only
        // what resetBody adds.
        applyState(heliBody,position.x,position.y,position.z,angularX,angularY,angularZ);
        prevX=angularX;
        prevY=angularY;
        prevZ=angularZ;

        // resetBody works with rates, so the angles are divided by the frame time here and
        // multiplied back below: 0.01 rad in a 0.01 s frame is 1 rad/s.
        heliBody.angularTarget.x=angularX/flight.bias;
        heliBody.angularTarget.y=angularY/flight.bias;
        heliBody.angularTarget.z=angularZ/flight.bias;

        // verticalVelocity holds the whole velocity vector. resetBody edits it for bounces and
        // friction, and it is then copied back into motionX..Z.
        heliBody.verticalVelocity.set(motionX,motionY,motionZ);
        heliBody.heading.set(heliBody.verticalVelocity);

        bodyForce.scale(0);

        // Ground, water and wall handling runs only when specialMode is 0; the positioning modes
        // move freely.
        if(specialMode==0)resetBody(heliBody);

        motionX=heliBody.verticalVelocity.x;
        motionY=heliBody.verticalVelocity.y;
        motionZ=heliBody.verticalVelocity.z;

        angularX=heliBody.angularTarget.x*flight.bias;
        angularY=heliBody.angularTarget.y*flight.bias;
        angularZ=heliBody.angularTarget.z*flight.bias;

        // resetBody may have clamped predictedPosition to the gym bounds or snapped it to the
        // ground, so position takes that value.
        position.set(heliBody.predictedPosition);

        heliBody.scratchPoint.x=angularX;
        heliBody.scratchPoint.y=angularY;
        heliBody.scratchPoint.z=angularZ;

        // Only the change resetBody made to the angular values is applied here, because applyState
        // already rotated the body by the values from updateControlFilters.
        heliBody.rotate(new Vector3f(angularX-prevX,angularY-prevY,angularZ-prevZ));

        setMatrices(heliBody);

        // after a crash the rotor winds down step by step
        if(crashTimer.state!=0) {
          // With topRpm 2000 the ratio starts at 500/2000 = 0.25 and drops by 5/2000 per frame,
          // reaching the 25/2000 floor after 95 frames. Outside a crash the counter returns to
          // 500.
          rotorSpeedRatio=resetCounter/topRpm;
          resetCounter-=5f;
          if(resetCounter<25)resetCounter=25;
        }
        else resetCounter=500;

        // The listener gets the frame's final state. The autopilot then writes the fallback
        // channels, including rudderFallback, which updateControlFilters reads on the next frame.
        pushToListener();
        updateAutopilot();
        float query[]=flight.ui.getFloatState();
        getRenderer().setFloats(query);
        getRenderer().refresh();

        } catch(Exception ex) { ex.printStackTrace();}

  }

  @Override
  public Dimensions getHelper() {
    return helper;
  }

  @Override
  public void setHelper(Dimensions helper) {
    this.helper=helper;
    writeParams(flight.customPath+flight.paramsFile);
  }

  /**
   * The types are stored as floats and truncated to int here.
   */
  public void setServoSettings() {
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

  /**
   * Loads tuning values from a text file found through the system class loader. Fields whose keys
   * are absent keep their current values, so defaults survive a partial file. Any exception other
   * than a bad single value, such as a missing resource or a short multi-value line, is printed
   * and stops parsing at that line.
   */
  public void readParams(String paramsFile) {
    modelType=0;
    // textureMode is stored in this static count, so it is cleared before parsing and only a
    // textureMode line sets it again.
    com.cyvotia.control.FlightModel.instanceCount=0;
    com.cyvotia.core.SceneUtil.orderParams(paramsFile);
    LineNumberReader lr=null;
    try {
      URL url=ClassLoader.getSystemResource(paramsFile);
      System.out.println("Heli Model: readParams: File name="+paramsFile);
      // A URL path such as /C:/... has its colon at index 2, so the leading slash is dropped to
      // give a usable file path; encoded spaces are then decoded.
      String urlString=url.getFile();
      if(urlString.indexOf(':') == 2)
      urlString=urlString.substring(1);
      urlString=com.cyvotia.core.SceneUtil.decodeSpaces(urlString);
      lr=new LineNumberReader(new FileReader(urlString));
      boolean run=true;
      while(run){
        String line=lr.readLine();
        if(line==null) {
          run=false;
          continue;
        }
        // Each line is a key and a value separated by spaces. A line with fewer than two tokens
        // is skipped.
        StringTokenizer tok=new StringTokenizer(line," ");
        if(tok.countTokens()<2) continue;
        String key=tok.nextToken();
        String value=tok.nextToken();
        // A value that is not a number leaves param at 0, so a single-value key with a bad value
        // sets its field to 0 rather than being skipped.
        Double param=new Double(0);
        try{
         param=new Double(value);
        }catch(Exception ex){}
        if(key.equals("setupComplete"))setupComplete=param.floatValue();
        if(key.equals("cyclicPower"))cyclicPower=param.floatValue();
        if(key.equals("tailRotorPower"))tailRotorPower=param.floatValue();
        if(key.equals("governorMainRotRPM"))governorRpm=param.floatValue();
        if(key.equals("topMainRotRPM"))topRpm=param.floatValue();
        if(key.equals("governorOn"))governorOn=param.floatValue();
        if(key.equals("rotorInertia"))rotorInertia=param.floatValue();
        if(key.equals("bladeMass"))bladeMass=param.floatValue();
        if(key.equals("loPitch"))loPitch=param.floatValue();
        if(key.equals("hiPitch"))hiPitch=param.floatValue();
        // Multi-value keys take their first number from param and read the rest from the
        // tokenizer. A missing or non-numeric token throws, and the outer catch ends the whole
        // read.
        if(key.equals("pitchCurve1")) {
          pitchCurve1[0]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          pitchCurve1[1]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          pitchCurve1[2]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          pitchCurve1[3]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          pitchCurve1[4]=param.floatValue();
        }
        if(key.equals("pitchCurve2")) {
          pitchCurve2[0]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          pitchCurve2[1]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          pitchCurve2[2]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          pitchCurve2[3]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          pitchCurve2[4]=param.floatValue();
        }
        if(key.equals("tailPitchCurve1")) {
          tailPitchCurve1[0]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          tailPitchCurve1[1]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          tailPitchCurve1[2]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          tailPitchCurve1[3]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          tailPitchCurve1[4]=param.floatValue();
        }
        if(key.equals("tailPitchCurve2")) {
          tailPitchCurve2[0]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          tailPitchCurve2[1]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          tailPitchCurve2[2]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          tailPitchCurve2[3]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          tailPitchCurve2[4]=param.floatValue();
        }
        // Three-value keys build a fresh vector or point from x, y and z.
        if(key.equals("tailRotorCoord")) {
          float x=param.floatValue();
          value=tok.nextToken();
          float y=new Double(value).floatValue();
          value=tok.nextToken();
          param=new Double(value);
          float z=param.floatValue();
          physics.tailRotorCoord=new Vector3f(x,y,z);
        }
        if(key.equals("throtCurve1")) {
          throtCurve1[0]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          throtCurve1[1]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          throtCurve1[2]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          throtCurve1[3]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          throtCurve1[4]=param.floatValue();
        }
        if(key.equals("throtCurve2")) {
          throtCurve2[0]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          throtCurve2[1]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          throtCurve2[2]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          throtCurve2[3]=param.floatValue();
          value=tok.nextToken();
          param=new Double(value);
          throtCurve2[4]=param.floatValue();
        }
        if(key.equals("useModelInitPos"))useModelInitPos=param.floatValue();
        if(key.equals("initModelPos")) {
          float x=param.floatValue();
          value=tok.nextToken();
          float y=new Double(value).floatValue();
          value=tok.nextToken();
          param=new Double(value);
          float z=param.floatValue();
          initModelPos=new Point3f(x,y,z);
        }
        if(key.equals("initModelRot")) {
          float x=param.floatValue();
          value=tok.nextToken();
          float y=new Double(value).floatValue();
          value=tok.nextToken();
          param=new Double(value);
          float z=param.floatValue();
          initModelRot=new Point3f(x,y,z);
        }
        if(key.equals("tailEnd")) {
          float x=param.floatValue();
          value=tok.nextToken();
          float y=new Double(value).floatValue();
          value=tok.nextToken();
          param=new Double(value);
          float z=param.floatValue();
          tailEnd=new Point4f(x,y,z,1f);
        }
        if(key.equals("frontLeftSkid")) {
          float x=param.floatValue();
          value=tok.nextToken();
          float y=new Double(value).floatValue();
          value=tok.nextToken();
          param=new Double(value);
          float z=param.floatValue();
          frontLeftSkid=new Point4f(x,y,z,1f);
        }
        if(key.equals("frontRightSkid")) {
          float x=param.floatValue();
          value=tok.nextToken();
          float y=new Double(value).floatValue();
          value=tok.nextToken();
          param=new Double(value);
          float z=param.floatValue();
          frontRightSkid=new Point4f(x,y,z,1f);
        }
        if(key.equals("backLeftSkid")) {
          float x=param.floatValue();
          value=tok.nextToken();
          float y=new Double(value).floatValue();
          value=tok.nextToken();
          param=new Double(value);
          float z=param.floatValue();
          backLeftSkid=new Point4f(x,y,z,1f);
        }
        if(key.equals("backRightSkid")) {
          float x=param.floatValue();
          value=tok.nextToken();
          float y=new Double(value).floatValue();
          value=tok.nextToken();
          param=new Double(value);
          float z=param.floatValue();
          backRightSkid=new Point4f(x,y,z,1f);
        }
        if(key.equals("thrustVector")) {
          float x=param.floatValue();
          value=tok.nextToken();
          float y=new Double(value).floatValue();
          value=tok.nextToken();
          param=new Double(value);
          float z=param.floatValue();
          // The file key thrustVector fills thrustDirection, with w set to 1. calculateFlight
          // rebuilds thrustVector from its x, y and z with w set to 0.
          thrustDirection=new Vector4f(x,y,z,1f);
        }
        if(key.equals("smokeExostVect")) {
          float x=param.floatValue();
          value=tok.nextToken();
          float y=new Double(value).floatValue();
          value=tok.nextToken();
          param=new Double(value);
          float z=param.floatValue();
          physics.smokeExostVect=new Vector3f(x,y,z);
        }
        if(key.equals("smokeExostPoint")) {
          float x=param.floatValue();
          value=tok.nextToken();
          float y=new Double(value).floatValue();
          value=tok.nextToken();
          param=new Double(value);
          float z=param.floatValue();
          physics.smokeExostPoint=new Point3f(x,y,z);
        }
        if(key.equals("vertAngle")) vertAngle=param.floatValue();
        if(key.equals("skidScale")) skidScale=param.floatValue();
        if(key.equals("vertCrashSpeed"))vertCrashSpeed=param.floatValue();
        if(key.equals("tailCrashSpeed"))tailCrashSpeed=param.floatValue();
        if(key.equals("dragCoef")) dragCoef=param.floatValue();
        if(key.equals("dragArea")) dragArea=param.floatValue();
        if(key.equals("energyCoef")) energyCoef=param.floatValue();
        if(key.equals("mainBladesDiam")) mainBladesDiam=param.floatValue();

        if(key.equals("mainBladesCoef")) {
          mainBladesCoef=param.floatValue();
        }
        if(key.equals("modelWeight"))modelWeight=param.floatValue();
        if(key.equals("groundLevel")) groundLevel=param.floatValue();
        if(key.equals("rotorLiftCoef")) rotorLiftCoef=param.floatValue();
        if(key.equals("bladeLiftCoef")) bladeLiftCoef=param.floatValue();
        if(key.equals("cycExpo"))cycExpo=param.floatValue();
        if(key.equals("rudExpo"))rudExpo=param.floatValue();
        if(key.equals("modelIsElectric"))modelIsElectric=param.floatValue();
        if(key.equals("specialMode")) specialMode=param.floatValue();
        // This runs on every line, so a positive flight.pitch replaces specialMode whatever the
        // order of the keys.
        if(flight.pitch>0)specialMode=flight.pitch;
        if(key.equals("conningCoef"))conningCoef=param.floatValue();
        if(key.equals("aelSlopPoint")) aelSlopPoint=param.floatValue();
        if(key.equals("elevSlopPoint")) elevSlopPoint=param.floatValue();
        if(key.equals("aelSlopDelay")) aelSlopDelay=param.floatValue();
        if(key.equals("elevSlopDelay")) elevSlopDelay=param.floatValue();
        if(key.equals("headDampPoint")) headDampPoint=param.floatValue();
        if(key.equals("headDampDelay"))headDampDelay=param.floatValue();
        if(key.equals("aelFlybarDelay"))aelFlybarDelay=param.floatValue();
        if(key.equals("elevFlybarDelay"))elevFlybarDelay=param.floatValue();
        if(key.equals("rudSlopPoint")) rudSlopPoint=param.floatValue();
        if(key.equals("rudSlopDelay")) rudSlopDelay=param.floatValue();
        if(key.equals("trotSlopDelay")) trotSlopDelay=param.floatValue();
        if(key.equals("gyroStopPoint")) gyroStopPoint=param.floatValue();
        if(key.equals("gyroStopDelay")) gyroStopDelay=param.floatValue();
        if(key.equals("rudServoDelay")) rudServoDelay=param.floatValue();
        if(key.equals("groundEffectLevel")) groundEffectLevel=param.floatValue();
        if(key.equals("groundEffectCoef")) groundEffectCoef=param.floatValue();
        if(key.equals("autoExtraGainCoef"))autoExtraGainCoef=param.floatValue();
        if(key.equals("autoLowRPMGainCoef"))autoLowRpmGainCoef=param.floatValue();
        if(key.equals("autoDownGainCoef"))autoDownGainCoef=param.floatValue();
        if(key.equals("topAutoRPM"))topAutoRpm=param.floatValue();
        if(key.equals("modelType"))modelType=param.floatValue();
        if(key.equals("fieldOfView"))flight.fovY=param.floatValue();
        if(key.equals("fieldOfViewFar"))flight.nearPlane=param.floatValue();
        if(key.equals("fieldOfViewNear"))flight.farPlane=param.floatValue();
        if(key.equals("startZoomDistance")) flight.cameraDistance=param.floatValue();
        if(key.equals("endZoomDistance")) flight.cameraHeight=param.floatValue();
        if(key.equals("headFlexCoef")) headFlexCoef=param.floatValue();
        if(key.equals("textureMode"))com.cyvotia.control.FlightModel.instanceCount=param.floatValue();
        if(key.equals("deltaAngle")) deltaAngle=param.floatValue();
        if(key.equals("translationalThrustCoef"))translationalThrustCoef=param.floatValue();
        if(key.equals("pitchUpCoef"))pitchUpCoef=param.floatValue();
        if(key.equals("servoAelType")) servoAelType=param.floatValue();
        if(key.equals("servoAelSpec")) servoAelSpec=param.floatValue();
        if(key.equals("servoAelStopDist")) servoAelStopDist=param.floatValue();
        if(key.equals("servoAelBandWidth")) servoAelBandWidth=param.floatValue();
        if(key.equals("servoEleType")) servoEleType=param.floatValue();
        if(key.equals("servoEleSpec")) servoEleSpec=param.floatValue();
        if(key.equals("servoEleStopDist")) servoEleStopDist=param.floatValue();
        if(key.equals("servoEleBandWidth")) servoEleBandWidth=param.floatValue();
        if(key.equals("servoTroType")) servoTroType=param.floatValue();
        if(key.equals("servoTroSpec")) servoTroSpec=param.floatValue();
        if(key.equals("servoTroStopDist")) servoTroStopDist=param.floatValue();
        if(key.equals("servoTroBandWidth")) servoTroBandWidth=param.floatValue();
        if(key.equals("servoRudType")) servoRudType=param.floatValue();
        if(key.equals("servoRudSpec")) servoRudSpec=param.floatValue();
        if(key.equals("servoRudStopDist")) servoRudStopDist=param.floatValue();
        if(key.equals("servoRudBandWidth")) servoRudBandWidth=param.floatValue();
        if(key.equals("servoPitType")) servoPitType=param.floatValue();
        if(key.equals("servoPitSpec")) servoPitSpec=param.floatValue();
        if(key.equals("servoPitStopDist")) servoPitStopDist=param.floatValue();
        if(key.equals("servoPitBandWidth")) servoPitBandWidth=param.floatValue();
        if(key.equals("gyroType")) gyroType=param.floatValue();
        if(key.equals("gyroGain")) gyroGain=param.floatValue();
        if(key.equals("gyroTailSlopCoef")) gyroTailSlopCoef=param.floatValue();
        if(key.equals("gyroTailPowerCoef")) gyroTailPowerCoef=param.floatValue();
        if(key.equals("torkAccCoef")) torkAccCoef=param.floatValue();
        if(key.equals("torkRotCoef")) torkRotCoef=param.floatValue();
        if(key.equals("weathervaneCoef")) weathervaneCoef=param.floatValue();
        if(key.equals("verNumber")) verNumber=param.floatValue();
        if(key.equals("massFlag")) massFlag=param.floatValue();
        if(key.equals("useFloats"))physics.useFloats=param.floatValue();
        if(key.equals("floatsOffset"))physics.floatsOffset=param.floatValue();
        if(key.equals("floatsHeight"))physics.floatsHeight=param.floatValue();
        if(key.equals("floatsWaterLineHeight"))physics.floatsWaterLineHeight=param.floatValue();
        if(key.equals("floatsVolumeUnits"))physics.floatsVolumeUnits=param.floatValue();
        // The apilot keys are stored in helper fields by position: On, Ael, Elev, Rud, Trot, FB
        // and RL go to originX, originY, originZ, pitch, yaw, roll and minX.
        if(key.equals("apilotOn"))helper.originX=param.floatValue();
        if(key.equals("apilotAelGain"))helper.originY=param.floatValue();
        if(key.equals("apilotElevGain"))helper.originZ=param.floatValue();
        if(key.equals("apilotRudGain"))helper.pitch=param.floatValue();
        if(key.equals("apilotTrotGain"))helper.yaw=param.floatValue();
        if(key.equals("apilotFBGain"))helper.roll=param.floatValue();
        if(key.equals("apilotRLGain"))helper.minX=param.floatValue();
        if(key.equals("bladeRelStallDeg"))bladeRelStallDeg=param.floatValue();
        if(key.equals("bladeFlexCoef"))bladeFlexCoef=param.floatValue();
        if(key.equals("enginePowerCoef"))enginePowerCoef=param.floatValue();
        if(key.equals("engineBogDownCoef"))engineBogDownCoef=param.floatValue();
        if(key.equals("engineSpeedUpCoef"))engineSpeedUpCoef=param.floatValue();
      }

      if(vertCrashSpeed>200) vertCrashSpeed=5;
      if(tailCrashSpeed>200)tailCrashSpeed=5;

      // physics.massFlag is taken from modelIsElectric, not from the massFlag field read above.
      physics.massFlag=modelIsElectric;

      // originX keeps only the value 2; any other value, including 1, becomes 0 after loading.
      if(helper.originX!=2)helper.originX=0;

      lr.close();
      // Skid points reach physics here only after a complete read; loadObject calls configureSkids
      // again either way.
      configureSkids();
    } catch(Exception ex) {
      ex.printStackTrace();
      System.out.println(ex);
    } finally {
      if(lr!=null) {
        try { lr.close(); } catch(Exception ex) {}
      }
    }
  }

  /**
   * Writes every parameter as a key followed by space-separated values, in the layout readParams
   * parses, and overwrites the file found through the same class-loader lookup. If the resource is
   * missing, url is null and the exception is thrown before the try block, so it reaches the
   * caller.
   */
  public void writeParams(String paramsFile) {
    URL url=ClassLoader.getSystemResource(paramsFile);
    System.out.println(url);
    String urlString=url.getFile();
    if(urlString.indexOf(':') == 2)
    urlString=urlString.substring(1);
    urlString=com.cyvotia.core.SceneUtil.decodeSpaces(urlString);
    try {
      PrintWriter out=new PrintWriter(new FileOutputStream(urlString,false));
      out.println("setupComplete "+setupComplete);
      out.println("cyclicPower "+cyclicPower);
      out.println("tailRotorPower "+tailRotorPower);
      out.println("governorMainRotRPM "+governorRpm);
      out.println("rotorInertia "+rotorInertia);
      out.println("topMainRotRPM "+topRpm);
      out.println("governorOn "+governorOn);
      out.println("bladeMass "+bladeMass);
      out.println("throtCurve1 "+throtCurve1[0]+" "+throtCurve1[1]+" "+throtCurve1[2]+" "+throtCurve1[3]+" "+throtCurve1[4]);
      out.println("throtCurve2 "+throtCurve2[0]+" "+throtCurve2[1]+" "+throtCurve2[2]+" "+throtCurve2[3]+" "+throtCurve2[4]);
      out.println("loPitch "+loPitch);
      out.println("hiPitch "+hiPitch);
      out.println("pitchCurve1 "+pitchCurve1[0]+" "+pitchCurve1[1]+" "+pitchCurve1[2]+" "+pitchCurve1[3]+" "+pitchCurve1[4]);
      out.println("pitchCurve2 "+pitchCurve2[0]+" "+pitchCurve2[1]+" "+pitchCurve2[2]+" "+pitchCurve2[3]+" "+pitchCurve2[4]);
      out.println("tailPitchCurve1 "+tailPitchCurve1[0]+" "+tailPitchCurve1[1]+" "+tailPitchCurve1[2]+" "+tailPitchCurve1[3]+" "+tailPitchCurve1[4]);
      out.println("tailPitchCurve2 "+tailPitchCurve2[0]+" "+tailPitchCurve2[1]+" "+tailPitchCurve2[2]+" "+tailPitchCurve2[3]+" "+tailPitchCurve2[4]);
      out.println("tailRotorCoord "+physics.tailRotorCoord.x+" "+physics.tailRotorCoord.y+" "+physics.tailRotorCoord.z);
      out.println("useModelInitPos "+useModelInitPos);
      out.println("initModelPos "+initModelPos.x+" "+initModelPos.y+" "+initModelPos.z);
      out.println("initModelRot "+initModelRot.x+" "+initModelRot.y+" "+initModelRot.z);
      out.println("tailEnd "+tailEnd.x+" "+tailEnd.y+" "+tailEnd.z);
      out.println("frontLeftSkid "+frontLeftSkid.x+" "+frontLeftSkid.y+" "+frontLeftSkid.z);
      out.println("frontRightSkid "+frontRightSkid.x+" "+frontRightSkid.y+" "+frontRightSkid.z);
      out.println("backLeftSkid "+backLeftSkid.x+" "+backLeftSkid.y+" "+backLeftSkid.z);
      out.println("backRightSkid "+backRightSkid.x+" "+backRightSkid.y+" "+backRightSkid.z);
      out.println("thrustVector "+thrustDirection.x+" "+thrustDirection.y+" "+thrustDirection.z);
      out.println("vertAngle "+vertAngle);
      out.println("vertCrashSpeed "+vertCrashSpeed);
      out.println("tailCrashSpeed "+tailCrashSpeed);
      out.println("dragCoef "+dragCoef);
      out.println("dragArea "+dragArea);
      out.println("energyCoef "+energyCoef);
      out.println("mainBladesDiam "+mainBladesDiam);
      out.println("mainBladesCoef "+mainBladesCoef);
      out.println("modelWeight "+modelWeight);
      out.println("groundLevel "+groundLevel);
      out.println("rotorLiftCoef "+rotorLiftCoef);
      out.println("bladeLiftCoef "+bladeLiftCoef);
      out.println("cycExpo "+cycExpo);
      out.println("rudExpo "+rudExpo);
      out.println("modelIsElectric "+modelIsElectric);
      // With a positive flight.pitch the override is not saved: specialMode becomes 0 in memory as
      // well as in the file.
      if(flight.pitch>0)specialMode=0f;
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
      out.println("autoLowRPMGainCoef "+autoLowRpmGainCoef);
      out.println("autoDownGainCoef "+autoDownGainCoef);
      out.println("topAutoRPM "+topAutoRpm);
      out.println("modelType "+modelType);
      // The static instanceCount is written under the textureMode key, which readParams reads it
      // back from.
      out.println("textureMode "+com.cyvotia.control.FlightModel.instanceCount);
      out.println("startZoomDistance "+flight.cameraDistance);
      out.println("endZoomDistance "+flight.cameraHeight);
      out.println("fieldOfView "+flight.fovY);
      out.println("fieldOfViewFar "+flight.nearPlane);
      out.println("fieldOfViewNear "+flight.farPlane);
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
      out.println("torkAccCoef "+torkAccCoef);
      out.println("torkRotCoef "+torkRotCoef);
      out.println("weathervaneCoef "+weathervaneCoef);
      out.println("verNumber "+verNumber);
      out.println("massFlag "+massFlag);
      out.println("useFloats "+physics.useFloats);
      out.println("floatsOffset "+physics.floatsOffset);
      out.println("floatsHeight "+physics.floatsHeight);
      out.println("floatsWaterLineHeight "+physics.floatsWaterLineHeight);
      out.println("floatsVolumeUnits "+physics.floatsVolumeUnits);
      out.println("apilotOn "+helper.originX);
      out.println("apilotAelGain "+helper.originY);
      out.println("apilotElevGain "+helper.originZ);
      out.println("apilotRudGain "+helper.pitch);
      out.println("apilotTrotGain "+helper.yaw);
      out.println("apilotFBGain "+helper.roll);
      out.println("apilotRLGain "+helper.minX);
      out.println("bladeFlexCoef "+bladeFlexCoef);
      out.println("bladeRelStallDeg "+bladeRelStallDeg);
      out.println("enginePowerCoef "+enginePowerCoef);
      out.println("engineBogDownCoef "+engineBogDownCoef);
      out.println("engineSpeedUpCoef "+engineSpeedUpCoef);

      out.println("smokeExostVect "+physics.smokeExostVect.x+" "+physics.smokeExostVect.y+" "+physics.smokeExostVect.z);
      out.println("smokeExostPoint "+physics.smokeExostPoint.x+" "+physics.smokeExostPoint.y+" "+physics.smokeExostPoint.z);
      out.close();
      // orderParams runs on the file name again after writing, as it does before every read.
      com.cyvotia.core.SceneUtil.orderParams(paramsFile);

    }catch(Exception ex) { ex.printStackTrace();
      System.out.println(ex);
    }
  }

  /**
   * Loads a model directory. It sets up the rotor sound player, reads params.txt, pushes the servo
   * settings and places the skid points, then loads the collision mesh and the renderer resources.
   * modelLoaded is set before the meshes load, so a failure there does not stop attach. The method
   * returns 0 in every case.
   */
  @Override
  public int loadObject(String pathBase) {
    System.out.println("=>Load "+logPrefix+" path="+pathBase);
    try {
      String modelX=flight.defaultModel;
      listener=new RotorSoundPlayer(flight,0f);
      listener.variant=flight.defaultModel;
      listener.basePath=flight.modelsAltPath;
      String paramsFile=pathBase+"/params.txt";
      flight.showMessage("Loading model "+modelX);
      flight.config.active=0;

      readParams(paramsFile);
      setServoSettings();
      configureSkids();
      modelLoaded=true;
      Node modelNode=null;
      String bodyFileName="data/body.ac";
      String collisionFileName="data/colbody.ac";

        String modelFileName=pathBase+"/"+bodyFileName;
        String collisionModelFileName=pathBase+"/"+collisionFileName;
        // The collision mesh comes from data/colbody.ac when that resource exists. When it does
        // not, or when building it throws, the visible body.ac is built and used instead.
        URL checkURL=ClassLoader.getSystemResource(collisionModelFileName);
        if(checkURL==null){
          System.out.println("Loading the colision model data from the model data");
          URL url=ClassLoader.getSystemResource(modelFileName);
          collisionNode=com.cyvotia.ac3d.ModelLoader.of(url).build();
        }
        else {
          System.out.println("Colision model data provided in colbody.ac");
          URL url=checkURL;
          try{
          System.out.println("Loading colision model data from "+url);
          collisionNode=com.cyvotia.ac3d.ModelLoader.of(url).buildCollision();
          System.out.println("Colision model data loaded OK");
          }catch(Exception excep) {
          System.out.println("Loading colision model data from "+url+" failed "+excep);
          url=ClassLoader.getSystemResource(modelFileName);
          collisionNode=com.cyvotia.ac3d.ModelLoader.of(url).build();
          }
        }

      getRenderer().setOwner(this);
      getRenderer().loadResource(pathBase);

    } catch(Exception ex) {
      System.out.println("while opening "+ex);
      ex.printStackTrace();
    }
    return 0;
  }

  /**
   * Turns the filtered stick inputs into this frame's rotation angles angularX/Y/Z. Each channel
   * follows its input by an exponential step, value += (input - value)/delay, with the delay
   * chosen by how close the value already is. Yaw depends on gyroType. The cyclic result is scaled
   * by controlPower, so the rotor's authority grows with tip speed squared and frame time and
   * shrinks with weight.
   */
  private void updateControlFilters() {

        // With tip speed 160, a 0.01 s frame and 3.6 kg: 25600*0.01*0.0018/3.6 = 0.128.
        float controlPower=rotorAngVel*rotorAngVel*frameTime*0.0018f/modelWeight;
        float aelTmp=elevFlybarDelay;
        float elevTmp=aelFlybarDelay;
        float rudTmp=rudServoDelay;
        float gyroDelayTmp=gyroDelay;

        // The slop checks run after the damping checks, so when both thresholds are met the slop
        // delay is the one used.
        if(Math.abs(aileInput-smoothedAileron)<headDampPoint) aelTmp=headDampDelay;
        if(Math.abs(elevInput-smoothedElevator)<headDampPoint) elevTmp=headDampDelay;
        if(Math.abs(rudInput-smoothedRudder)<gyroStopPoint) rudTmp=gyroStopDelay;

        if(Math.abs(aileInput-smoothedAileron)<elevSlopPoint) aelTmp=elevSlopDelay;
        if(Math.abs(elevInput-smoothedElevator)<aelSlopPoint) elevTmp=aelSlopDelay;
        if(Math.abs(rudInput-smoothedRudder)<rudSlopPoint) rudTmp=rudSlopDelay;
        if(Math.abs(tailInput-cyclicInput)<tailSlopPoint) gyroDelayTmp=trotSlopDelay;

        // gyroState follows tailInput. With a delay of 20, an input of 1 and a state of 0 it moves
        // to 0.05 in one frame; with a delay of 1 it jumps straight to the input.
        gyroState=gyroState+(tailInput-gyroState)/gyroDelayTmp;

        if(gyroState>1)gyroState=1;
        if(gyroState<-1)gyroState=-1;

        // The smoothed value becomes cyclicInput, the lever position for the throttle, pitch and
        // tail curves.
        cyclicInput=gyroState;

        if(lastRotorAng==-999f) {
          lastRotorAng=rotorAngVel;
        } else {
          rotorDelta=rotorAngVel-lastRotorAng;
          lastRotorAng=rotorAngVel;
        }

        if(cyclicInput>1) cyclicInput=1;
        if(cyclicInput<-1) cyclicInput=-1;

        // Below 500 rpm revRatio is 0, so gyro modes B and C have no tail authority while the
        // rotor is slow.
        float revRatio=rotorRpm/topRpm;

        if(rotorRpm<500)revRatio=0;

        governor.setGain(gyroGain);

        // spareFilter takes the rudder servo's settings on every update, before it filters the
        // gyro output.
        flight.dataTask.spareFilter.copyFrom(flight.dataTask.rudderServo);
        float driveRot=0f;
        float collective;

        // When updateAutopilot has set targetRoll, or targetPitch is 1, the rudder command comes
        // from the fallback value instead of the raw stick.
        if(flight.targetPitch!=1&&flight.targetRoll!=1) collective=flight.dataTask.rudderRaw;
        else collective=flight.dataTask.rudderFallback;

        // Mode A: the yaw angle is the smoothed rudder times controlPower, the tail percentage and
        // 2.2, with no rate feedback.
        if(gyroType==gyroModeA) {
          smoothedRudder+=(rudInput-smoothedRudder)/rudTmp;
          if(smoothedRudder>1)smoothedRudder=1;
          if(smoothedRudder<-1)smoothedRudder=-1;
          angularY=smoothedRudder;
          angularY=angularY*controlPower*(tailRotorPower/100)*2.2f;
        }

        else if (gyroType==gyroModeB) {

          // The governor rate is 4*(tailRotorPower/100)*2π, so 60 gives about 15.1. The governor
          // output passes through the servo filter, and angularY keeps the gyroTailSlopCoef share
          // of its old value plus the filtered term, which is zero below 500 rpm.
          governor.setAngularRate(4f*(tailRotorPower/100f)*(2*piApprox));

          float rudd=governor.computeRateDamping(collective,angularY,flight.bias);
          float factor=flight.dataTask.spareFilter.update(rudd,flight.bias);
          angularY=angularY*gyroTailSlopCoef+factor*flight.bias*gyroTailPowerCoef*revRatio;
          updateWing();

        } else if(gyroType==gyroModeC) {

          // Mode C also writes the filtered output back into flight.dataTask.rudder. While
          // throttleInput is 0 and the rotor is above 1000 rpm, it subtracts the tail-curve value
          // at the current lever position.
          float rudd=governor.computeStabilizer(collective, angularY, flight.bias);
          float ruddCopy=rudd;
          float factor=flight.dataTask.spareFilter.update(rudd,flight.bias);
          flight.dataTask.rudder=factor;

          angularY=angularY*gyroTailSlopCoef+factor*flight.bias*gyroTailPowerCoef*(tailRotorPower/100)*revRatio*0.4f;
          updateWing();

          if(throttleInput==0&&rotorRpm>1000) {
            float dir=interpolateTailCurve(cyclicInput,collectiveInput);
            angularY-=dir*flight.bias;
          }
        }

        // Yaw is limited to 10π rad/s, so in a 0.01 s frame angularY cannot exceed about 0.314.
        if(angularY/flight.bias>10*piApprox)angularY=10*piApprox*flight.bias;
        if(angularY/flight.bias<-10*piApprox)angularY=-10*piApprox*flight.bias;

        smoothedAileron+=(aileInput-smoothedAileron)/aelTmp;
        smoothedElevator+=(elevInput-smoothedElevator)/elevTmp;

        if(smoothedAileron>1)smoothedAileron=1;
        if(smoothedAileron<-1)smoothedAileron=-1;
        if(smoothedElevator>1)smoothedElevator=1;
        if(smoothedElevator<-1)smoothedElevator=-1;

        angularX=smoothedAileron;
        angularZ=smoothedElevator;

        // planeSpeedVec is the body-frame horizontal velocity from the previous calculateFlight,
        // so speed across the disc tilts it: 10 m/s along x with pitchUpCoef 1 adds 0.05 to
        // angularZ.
        angularX-=(planeSpeedVec.z/200f)*pitchUpCoef;
        angularZ+=(planeSpeedVec.x/200f)*pitchUpCoef;

        // self levelling while the model is tilted less than 45 degrees
        if(conningCoef!=0){
          Vector3f vecA=new Vector3f(0,1,0);

          Vector3f vecX=new Vector3f(0,1,0);
          // World up is carried into the body frame by the inverse rotation, so its x and z parts
          // measure the tilt that the correction works against.
          Matrix3f sceneRot=new Matrix3f(heliBody.getRotation());
          sceneRot.invert();
          sceneRot.transform( vecX );

          if(vecA.angle(vecX)<0.7853981633974483) {
            angularZ-=conningCoef*vecX.x;
            angularX+=conningCoef*vecX.z;
          }
        }

        // With cyclicPower 60, both cyclic angles become the smoothed stick value times
        // controlPower times 0.33.
        angularZ=angularZ*controlPower*(cyclicPower/100)*0.55f;
        angularX=angularX*controlPower*(cyclicPower/100)*0.55f;

        // x != x is true only for NaN; a NaN angle is replaced with 0 so it cannot reach the body.
        if(angularX!=angularX) angularX=0;
        if(angularZ!=angularZ) angularZ=0;
  }

  /**
   * Advances the flight model by frameTime. It checks collisions, filters the controls and chooses
   * rotor rpm. It then computes thrust, rotor lift, drag and lateral force in world space, adds
   * gravity, and integrates velocity and position. The force sum is divided by modelWeight, so
   * modelWeight acts as mass while modelWeight*gravity is the weight.
   */
  private void calculateFlight(){

    if(crashTimer.state==crashTimer.stateRecover) return;

    checkCollisions();

    // Special modes skip the force model: rpm is pinned at 2000, flight.smoothing mirrors the
    // snapshot's idle-up switch, and the menu is refreshed.
    if(specialMode!=0){
      rotorRpm=2000;

      if(snapshot.idleUp==1) {
        flight.smoothing=1;
      }
      else {
        flight.smoothing=0;
      }
      flight.mainMenu.refresh();
      return;
    }
    // Leaving a special mode clears smoothing, so nextFrame stops skipping frames.
    if(flight.smoothing==1) {
      flight.smoothing=0;
      flight.mainMenu.refresh();
    }

    // During a crash, or when noCheck is set, the filters are skipped and the angular values set
    // by the crash code are kept. The saved copies feed updateRotorPhase.
    if(crashTimer.state==0&&noCheck==0){
       updateControlFilters();
       prevAngularX=angularX;
       prevAngularY=angularY;
       prevAngularZ=angularZ;
    }

    // velocity is divided by frameTime below, so a zero frame time ends the step here.
    if(frameTime==0) {
      System.out.println("calc(): Frame time=0");
      return;
    }

    // Moving 0.05 m in a 0.01 s frame gives 5 m/s; the event buffer's force vector is then added
    // to this velocity.
    velocity.x=position.x-lastPosition.x;
    velocity.y=position.y-lastPosition.y;
    velocity.z=position.z-lastPosition.z;
    velocity.scale(1/frameTime);

    getEventBuffer().update(flight);
    velocity.x+=getEventBuffer().forceVector.x;
    velocity.y+=getEventBuffer().forceVector.y;
    velocity.z+=getEventBuffer().forceVector.z;

    com.cyvotia.core.DebugLog.log("speedVect",velocity);

    velocityCopy.set(velocity);
    sanitizeVector4(velocityCopy);

    // This is a unit vector against the motion. At zero speed, normalising divides by zero and
    // gives NaN, which sanitizeVector4 later turns into zero drag.
    dragVec.x=-velocity.x;
    dragVec.y=-velocity.y;
    dragVec.z=-velocity.z;

    normalizeVec4(dragVec);

    // dragScaled keeps the unit direction so that rotor drag can be scaled separately below.
    dragScaled.set(dragVec);

    airSpeed=velocity.length();
    dragForce=(dragCoef*airSpeed*airSpeed*dragArea);

    dragVec.scale(dragForce);

    com.cyvotia.core.DebugLog.log("mtrPS,km/hr,drag,timeframe,y",airSpeed,airSpeed*3.6f,dragForce,frameTime,position.y);

    // From here on, velocity is in the body frame: its y part is the speed along the mast, and its
    // x and z parts are the speed across the rotor disc.
    rotMatrixInv.transform(velocity);

    mastSpeedVec=new Vector4f(0,velocity.y,0,0);
    com.cyvotia.core.DebugLog.log("mastSpeedVect",mastSpeedVec);
    verticalSpeed=velocity.y;

    planeSpeedVec=new Vector4f(velocity.x,0,velocity.z,0);

    com.cyvotia.core.DebugLog.log("rotPlaneSpeedVect",planeSpeedVec);

    // Translational lift is 1 + min(disc speed,
    // topTranslationalSpeed)/topTranslationalSpeed*translationalThrustCoef. So 5 m/s with a top
    // speed of 10 and a coefficient of 0.2 gives 1.1, and the gain stops growing above the top
    // speed.
    float translationFactor=1f;
    float lenX=planeSpeedVec.length();
    if(lenX>topTranslationalSpeed)lenX=topTranslationalSpeed;
    float factor=1+(lenX/topTranslationalSpeed)*translationalThrustCoef;

    translationFactor=factor;

    bladeAngleCalc=computeMainPitch(cyclicInput,collectiveInput);

    // With the governor on and throttleInput 0, rpm comes from idleRpm, except in curve set 1 with
    // the lever below -0.04, where the throttle curve applies. Otherwise computeRpmTarget decides:
    // the throttle curve, or the rotor energy model when throttleInput is 1.
    if(governorOn==1 && throttleInput==0) {
      if(collectiveInput==0&&cyclicInput<-0.04f) {
        rotorRpm=computeRpmTarget(collectiveInput,throttleInput,cyclicInput);
      }
      else {
        rotorRpm=idleRpm();
      }
    } else {
      rotorRpm=computeRpmTarget(collectiveInput,throttleInput,cyclicInput);
    }

    // advanceRatio is mast speed over revolutions per second, and tailAngleOf turns it into an
    // inflow angle in degrees. At -2 m/s and 1800 rpm: -2/30 = -0.0667, and atan(-0.0667/(1.6π)) ≈
    // -0.0133 rad, about -0.76°, so a 5° curve value gives a bladeRatio of 5.76. Below 100 rpm no
    // correction is applied.
    if(rotorRpm>100) {
      advanceRatio=verticalSpeed/(rotorRpm/60f);
    }
    else {
      advanceRatio=0;
    }

    advanceAngle=tailAngleOf(advanceRatio);
    inducedInput=interpolatePitchCurve(cyclicInput,collectiveInput);
    bladeRatio=inducedInput-advanceAngle;

    Vector4f velTmp=new Vector4f(velocity);
    normalizeVec4(velTmp);

    int index=(int)bladeRatio;
    sign(index);
    if(Math.abs(index)>=lookupCurveA.length){
      int lastIndex=lookupCurveA.length-1;
    }

    // At 1800 rpm with a diameter of 1.6, the tip speed is 30*4.8 = 144.
    rotorAngVel=rotorRpm/60f*(mainBladesDiam*3);
    // With bladeRatio 5 the table gives 1.0, so the force is 0.002*144² ≈ 41.5 times
    // translationFactor. sign() returns -1 for 0, but a zero angle reads table entry 0, which is
    // 0.
    bladeForce=sign(bladeRatio)*mainBladesCoef*rotorAngVel*rotorAngVel*interpolateA(Math.abs(bladeRatio))*translationFactor;

    com.cyvotia.core.DebugLog.log("bldSpdPS,wAdjP,blCoef "+rotorAngVel+","+bladeRatio+","+interpolateA(Math.abs(bladeRatio)));

    // A disabled blade, or a positive result from the config limit check, removes main rotor
    // thrust for this frame.
    if(bladeDisabled==1) bladeForce=0;
    if(flight.config.checkLimit(0)>0)bladeForce=0;

    // bladeAngleOffset only reaches the listener, as its brake value.
    bladeAngleOffset=bladeRatio/130;

    updateRotorPhase();

    if(bladeForce!=bladeForce) bladeForce=0;

    // Tiny forces are replaced by 0.001*|bladeRatio|. With 3.6 kg, anything under 0.0036 becomes
    // 0.005 for a 5° angle.
    if(Math.abs(bladeForce)<modelWeight*0.001f)
    bladeForce=0.001f*Math.abs(bladeRatio);

    // Climb angle of the world velocity in degrees, asin(y)/π*180; a zero velocity gives NaN here,
    // which is reset to 0 below.
    float speedInCorr=(float)(Math.asin(velTmp.y)/3.141592653589793)*180f;

    if(speedInCorr!=speedInCorr) speedInCorr=0;

    // Holds mainBladesDiam²*3.14, the disc-size factor used in the rotor lift and drag terms
    // below.
    float radius=mainBladesDiam*mainBladesDiam*3.14f;

    // Thrust-to-weight, clamped to ±1, tilts the inflow angle by up to deltaAngle degrees: level
    // flight at half the weight with deltaAngle 15 gives speedX = 7.5.
    float thrust=bladeForce/modelWeight;
    if(thrust>1)thrust=1;
    if(thrust<-1)thrust=-1;

    float speedX=-speedInCorr+(thrust)*deltaAngle;

    float blAreaRelSpeed=radius*(rotorRpm/topRpm);

    float speedOut=sign(speedX)*interpolateB(Math.abs(speedX));

    // Rotor lift from airflow through the disc: rotorLiftCoef*area*rpm ratio*airSpeed²*table
    // value, doubled and then limited to ±30*modelWeight.
    tailForce=rotorLiftCoef*blAreaRelSpeed*airSpeed*airSpeed*speedOut;
    tailForce*=2;

    if(tailForce!=tailForce) tailForce=0;

    float flCorr=modelWeight*30;

    if(tailForce>flCorr) tailForce=flCorr;
    if(tailForce<-flCorr) tailForce=-flCorr;

    float correct=sinOf(Math.abs(speedX));
    float outputCorr=tailThrustCoef*blAreaRelSpeed*airSpeed*airSpeed*correct;
    if(outputCorr!=outputCorr) outputCorr=0;
    outputCorr=0;

    // Rotor drag is |tailForce|/18 along the unit drag direction and is added to the body drag.
    outputCorr=Math.abs(tailForce)/18f;
    dragScaled.scale(outputCorr);

    dragVec.x=dragVec.x+dragScaled.x;
    dragVec.y=dragVec.y+dragScaled.y;
    dragVec.z=dragVec.z+dragScaled.z;

    // Rotor lift points along body up and is rotated into world space.
    liftVec.x=0;
    liftVec.y=1;
    liftVec.z=0;

    liftVec.scale(tailForce);

    rotMatrix.transform(liftVec);

    if(tailForce!=tailForce)tailForce=0;

    // Ground-effect weight: with a level of 1 and heightAt returning 0.5, gCorr is 0.5; at or
    // above the level it is 0.
    float gCorr=(groundEffectLevel-flight.mainMenu.terrain.heightAt(position))/groundEffectLevel;

    if(gCorr<0)gCorr=0;
    if(groundEffectLevel==0)gCorr=0;

    // Random tilt of the thrust direction, at most ±0.02*gCorr*coef on x and ±0.01*gCorr*coef on
    // z, each capped at ±0.5.
    float xRot=((float)Math.random()-0.5f)*0.04f*gCorr*groundEffectCoef;
    float zRot=((float)Math.random()-0.5f)*0.02f*gCorr*groundEffectCoef;

    if(xRot>0.5f)xRot=0.5f;
    if(xRot<-0.5f)xRot=-0.5f;

    if(zRot>0.5f)zRot=0.5f;
    if(zRot<-0.5f)zRot=-0.5f;

    // Setting w to 0 keeps the rotation from adding translation. Normalising before scaling makes
    // bladeForce the full thrust magnitude.
    thrustVector.set(thrustDirection.x+xRot,thrustDirection.y,thrustDirection.z+zRot,0f);

    thrustVector.normalize();

    thrustVector.scale(bladeForce);

    rotMatrix.transform(thrustVector);

    com.cyvotia.core.DebugLog.log("thrustVect",thrustVector);

    com.cyvotia.core.DebugLog.log("dragVect",dragVec);

    // NaN or infinite components from the steps above are cleared before they reach the force sum.
    sanitizeVector4(thrustVector);
    sanitizeVector4(liftVec);
    sanitizeVector4(dragVec);

    dt=frameTime;

    // With a negative massFlag, the lateral force comes from the last three positions over 2*dt.
    // Otherwise it comes from history samples 0, 3 and 6 over 6*dt, and only while heightAt at the
    // predicted position is at least 0.5. A null result counts as no force.
    if(massFlag<0){

    history.addPoint(position);

    lateralForce=forceCalc.computeForce(
          position,lastPosition,prevPosition,modelWeight*0.4f,dt*2f,10f);

    if(lateralForce==null) lateralForce=new Vector3f(0,0,0);
    } else {

    history.addPoint(position);

    if(history.isFull()){

    lateralForce=forceCalc.computeForce(
      history.getPoint(0),history.getPoint(3),history.getPoint(6)
    ,modelWeight*massFlag
    ,dt*6f,100f);

    if(lateralForce==null) lateralForce=new Vector3f(0,0,0);
    }

    if(flight.mainMenu.terrain.heightAt(heliBody.predictedPosition)<0.5f) {
          lateralForce=new Vector3f(0,0,0);
    }
    }

    // During a crash only gravity, bodyForce and groundForce act.
    if(crashTimer.state!=0) {
      lateralForce=new Vector3f(0,0,0);
      liftVec=new Vector4f(0f,0f,0f,0f);
      dragVec=new Vector4f(0f,0f,0f,0f);
      thrustVector.scale(0);
    }

    // resetBody sets tailClamp while the skids rest with thrust below weight. It removes drag,
    // lift and lateral force for one frame and is then cleared, so resetBody must set it again on
    // each frame.
    if(tailClamp==1) {

      dragVec.scale(0);
      lateralForce.scale(0);
      liftVec.scale(0);
    }

    tailClamp=0;

    // An unfilled history, as right after resetModel, means no lateral force in either branch.
    if(history.isFull()==false) {
      lateralForce=new Vector3f(0,0,0);
    }

    // Sum of the world forces, with gravity as modelWeight*gravity; a 3.6 kg model hovers when the
    // upward sum reaches 35.28.
    accX=thrustVector.x+liftVec.x+dragVec.x
    +lateralForce.x+bodyForce.x+0;

    accY=thrustVector.y+liftVec.y+dragVec.y
    +lateralForce.y+bodyForce.y - modelWeight*gravity+groundForce.y;

    accZ=thrustVector.z+liftVec.z+dragVec.z
    +lateralForce.z+bodyForce.z+0;

    com.cyvotia.core.DebugLog.log("accX,Y,Z",accX,accY,accZ);

      // Dividing by modelWeight turns the force sum into an acceleration.
      accX/=modelWeight;
      accY/=modelWeight;
      accZ/=modelWeight;

    com.cyvotia.core.DebugLog.log("accX,Y,Z",accX,accY,accZ);
    com.cyvotia.core.DebugLog.log("accX,Y,Z",accX*dt,accY*dt,accZ*dt,dt);

    // Velocity is updated first, and the displacement then uses the new velocity plus 0.5*a*dt².
    motionX+=accX*dt;
    motionY+=accY*dt;
    motionZ+=accZ*dt;

    // The position history shifts before the move, so the next finite difference spans exactly
    // this step.
    prevPosition.set(lastPosition);
    lastPosition.set(position);

    float x1=motionX*dt+0.5f*accX*dt*dt;
    float y1=motionY*dt+0.5f*accY*dt*dt;
    float z1=motionZ*dt+0.5f*accZ*dt*dt;

    if(x1!=x1) x1=0;
    if(y1!=y1) y1=0;
    if(z1!=z1) z1=0;

    // resetBody sets the coefficient to 1 when the model sits on its skids with almost no thrust.
    // Horizontal motion and displacement then stop and the x and z angles drop to a tenth, while
    // y1 still applies.
    if(heliBody.dragCoefficientValue>=1) {
      motionX=0;
      motionY=0;
      motionZ=0;
      x1=0;
      z1=0;
      angularX*=0.1f;
      angularZ*=0.1f;
    }

    position.x+=x1;
    position.y+=y1;
    position.z+=z1;
  }

  private void setActiveFlag(){
    markedActive=true;
  }

  private void clearActiveFlag() {
    markedActive=false;
  }

  private boolean isActiveFlag() {
    return markedActive;
  }

  /**
   * Reads every channel's servo settings back from the data task and saves the parameter file.
   */
  private void loadServoSettings() {
    servoAelType=flight.dataTask.aileronServo.getMode();
    servoAelSpec=flight.dataTask.aileronServo.getTimeConstant();
    servoAelStopDist=flight.dataTask.aileronServo.getThreshold();
    servoAelBandWidth=flight.dataTask.aileronServo.getDeadband();
    servoEleType=flight.dataTask.elevatorServo.getMode();
    servoEleSpec=flight.dataTask.elevatorServo.getTimeConstant();
    servoEleStopDist=flight.dataTask.elevatorServo.getThreshold();
    servoEleBandWidth=flight.dataTask.elevatorServo.getDeadband();
    servoTroType=flight.dataTask.auxServo.getMode();
    servoTroSpec=flight.dataTask.auxServo.getTimeConstant();
    servoTroStopDist=flight.dataTask.auxServo.getThreshold();
    servoTroBandWidth=flight.dataTask.auxServo.getDeadband();
    servoRudType=flight.dataTask.rudderServo.getMode();
    servoRudSpec=flight.dataTask.rudderServo.getTimeConstant();
    servoRudStopDist=flight.dataTask.rudderServo.getThreshold();
    servoRudBandWidth=flight.dataTask.rudderServo.getDeadband();
    servoPitType=flight.dataTask.throttleServo.getMode();
    servoPitSpec=flight.dataTask.throttleServo.getTimeConstant();
    servoPitStopDist=flight.dataTask.throttleServo.getThreshold();
    servoPitBandWidth=flight.dataTask.throttleServo.getDeadband();
    writeParams(flight.customPath+flight.paramsFile);
  }

  /**
   * Copies the frame's final state to the sound listener under the listener's field names.
   */
  private void pushToListener() {
    listener.velocity.set(heliBody.heading);
    listener.position.set(heliBody.predictedPosition);
    listener.gain=flight.bias;
    listener.throttle=modelIsElectric;
    listener.pitch=rotorSpeedRatio;
    listener.forwardSpeed=bladeRatio;
    listener.engineOn=throttleInput;
    listener.volume=collectiveInput;
    listener.blendPhase=elevInput;
    listener.climbRate=aileInput;
    listener.yawRate=rudInput;
    listener.rollRate=tailInput;
    listener.angularVelocity.x=angularX;
    listener.angularVelocity.y=angularY;
    listener.angularVelocity.z=angularZ;
    listener.spinRate=cameraX;
    listener.tiltAngle=cameraY;
    listener.pitchOffset=cameraZ;
    listener.brake=bladeAngleOffset;
    listener.scale=bladeFlexCoef;

    // The threshold is bladeRelStallDeg plus point 3 of the pitch curve that the idle switch
    // selects.
    if(collectiveInput==0) {
      listener.threshold=bladeRelStallDeg+pitchCurve1[3];
    }
    else listener.threshold=bladeRelStallDeg+pitchCurve2[3];
  }

  /**
   * Runs only when helper.originX is 1. It sets targetRoll, so updateControlFilters takes the
   * rudder from rudderFallback, and it computes the rudder, elevator, aileron and throttle
   * fallbacks from attitude, position and velocity. Otherwise targetRoll is cleared.
   */
  private void updateAutopilot() {

   if(helper.originX==1) {
       flight.targetRoll=1;

       flight.dataTask.rudderFallback=flight.dataTask.rudderRaw;
       flight.dataTask.aileronSwitchFallback=flight.dataTask.aileronSwitch;
       flight.dataTask.throttleHoldFallback=flight.dataTask.throttleHoldSwitch;

       // thrustDirection is carried through the inverse rotation; its z and x parts drive the
       // elevator and aileron terms.
       tmpUp.set(thrustDirection.x,thrustDirection.y,thrustDirection.z);
       heliBody.getInverseRotation().transform(tmpUp);

       // Gains are signed squares, sign(g)*g², so 0.5 gives 0.25 and -0.5 gives -0.25. The raw
       // stick keeps a weight of 1 - g'*g, so at g = 0.5 its share is 1 - 0.125 = 0.875.
       tmpGain=sign(helper.originY)*helper.originY*helper.originY;
       flight.dataTask.elevatorFallback=tmpUp.z*helper.maxX*tmpGain+flight.dataTask.elevatorRaw*(1f-tmpGain*helper.originY);

       tmpGain=sign(helper.originZ)*helper.originZ*helper.originZ;
       flight.dataTask.aileronFallback=-tmpUp.x*helper.maxY*tmpGain+flight.dataTask.aileronRaw*(1f-tmpGain*helper.originZ);

       // The rudder term uses the position carried through the inverse rotation, weighted by
       // helper.gain.
       tmpVel.set(heliBody.predictedPosition.x,heliBody.predictedPosition.y,heliBody.predictedPosition.z);
       heliBody.getInverseRotation().transform(tmpVel);
       tmpGain=sign(helper.pitch)*helper.pitch*helper.pitch;
       flight.dataTask.rudderFallback=tmpVel.z*helper.gain*tmpGain+flight.dataTask.rudderRaw*(1f-tmpGain*helper.pitch);

        // hold the altitude given by the throttle gain
        float dfix=-0.20f;

         // A positive helper.yaw is a target height. Below it, the throttle fallback rises 0.0025
         // per frame while not climbing and falls 0.001 while climbing fast. Above it, the
         // fallback falls 0.002 while level or climbing and rises 0.003 when sinking faster than
         // dfix. The result stays within ±1; with no target the raw throttle is passed through.
         if(helper.yaw>0) {
         altitudeRef=helper.yaw;
          if(heliBody.predictedPosition.y>altitudeRef+10) dfix=-2.5f;
           if(heliBody.predictedPosition.y>altitudeRef+5) dfix=-1.5f;
            if(heliBody.predictedPosition.y>altitudeRef+1.5) dfix=-0.55f;
         if(heliBody.predictedPosition.y<altitudeRef) {
              if(heliBody.heading.y<=0) flight.dataTask.throttleFallback+=0.0025f;
              if(heliBody.heading.y>0.8f) flight.dataTask.throttleFallback-=0.00100f;
         } else{
           if(heliBody.heading.y>=0) flight.dataTask.throttleFallback-=0.002f;
            if(heliBody.heading.y<dfix) flight.dataTask.throttleFallback+=0.003f;
         }
         if(flight.dataTask.throttleFallback>1) flight.dataTask.throttleFallback=1;
         if(flight.dataTask.throttleFallback<-1) flight.dataTask.throttleFallback=-1;
         } else {
         flight.dataTask.throttleFallback=flight.dataTask.throttleRaw;
         }

       // Drift is the velocity in the body frame. The drift term is dropped when the tilt already
       // exceeds 0.5 in the direction the fallback command pushes.
       tmpBodyPos.set(heliBody.heading);
       heliBody.getInverseRotation().transform(tmpBodyPos);
       tmpDrift=-tmpBodyPos.z;
       tmpGain=sign(helper.minX)*helper.minX*helper.minX;

       if(tmpUp.z>0.5f&&flight.dataTask.elevatorFallback>0)tmpDrift=0;
       if(tmpUp.z<-0.5f&&flight.dataTask.elevatorFallback<0)tmpDrift=0;

       flight.dataTask.elevatorFallback=tmpUp.z*helper.minX+flight.dataTask.elevatorFallback+tmpDrift*0.09f*tmpGain*helper.sizeX;
       tmpDrift=tmpBodyPos.x;
       if(tmpUp.x>0.5f&&flight.dataTask.aileronFallback<0)tmpDrift=0;
       if(tmpUp.x<-0.5f&&flight.dataTask.aileronFallback>0)tmpDrift=0;
       tmpGain=sign(helper.roll)*helper.roll*helper.roll*helper.sizeY;
       flight.dataTask.aileronFallback=-tmpUp.x*helper.roll+flight.dataTask.aileronFallback+tmpDrift*0.09f*tmpGain;
       return;
   }
   flight.targetRoll=0;
  }

  private float signum (float v) {
    if(v>=0) return 1;
    return -1;
  }

  /**
   * Dividing by degToRad prints radians as degrees.
   */
  private void logVector(String txt, Tuple3f vec) {
    System.out.println(txt+" x="+vec.x/degToRad+" y="+vec.y/degToRad+" z="+vec.z/degToRad);
  }

  @Override
  public void updateScene(com.cyvotia.core.Task task){
  }

  /**
   * Both rotation matrices and both translation matrices come from the body; calculateFlight uses
   * the rotations on the next frame.
   */
  private void setMatrices(com.cyvotia.plane.RigidBody body) {

      rotMatrix.setIdentity();
      rotMatrixInv.setIdentity();
      posMatrix.setIdentity();
      negPosMatrix.setIdentity();

      rotMatrix.set(body.getRotation());
      rotMatrixInv.set(body.getInverseRotation());

      posMatrix.setTranslation(body.getPosition());
      negPosMatrix.setTranslation(body.getNegatedPosition());
  }

  /**
   * Sets the position and predicted position directly, but rotates by the given angles as an
   * increment, not to an absolute orientation.
   */
  private void applyState(com.cyvotia.plane.RigidBody body,float x,float y,float z,float rotX,float rotY,float rotZ) {
    body.predictedPosition.x=x;
    body.predictedPosition.y=y;
    body.predictedPosition.z=z;
    body.setPosition(x,y,z);
    body.rotate(new Vector3f(rotX,rotY,rotZ));
  }

  /**
   * Sets an absolute position and orientation.
   */
  private void applyPositionRotation(com.cyvotia.plane.RigidBody body,float x,float y,float z,Matrix3f rot) {
    body.setPosition(x,y,z);
    body.setOrientation(rot);
  }

  /**
   * Water contact: the depth of the centre point sets buoyancy, righting rates and water drag.
   * Sinking deeper than 2, or turning over past 170°, arms a crash.
   */
  private void handleWater() {
    // A negative depth means the centre point is above the water, so nothing is done.
    float depth=-physics.pointScalars[physics.centerIdx];
    if(depth<0) return;
    float unusedLift=0f;
    if(depth>2 && crashTimer.state==0) {
      crashTimer.resetPhase();
      crashTimer.phaseTime=1.5f;
      crashTimer.phaseLength=2.0f;
      crashTimer.impactTime=heliBody.verticalVelocity.y;
      crashTimer.lastDelta=heliBody.speed;
      crashTimer.label="Your heli sunk deep under the water...";
      crashTimer.arm();
      heliBody.verticalVelocity.y=0;
      return;
    }
    float buoyancy;
    // With the waterline below the float top, buoyancy rises linearly to 1 at the waterline and
    // faster above it: floatsHeight 0.3, waterline 0.1, volume units 2 and depth 0.2 give
    // 1+0.1*2/0.2 = 2. Otherwise it is depth over the waterline height.
    if(physics.floatsWaterLineHeight<physics.floatsHeight) {
      if(depth>physics.floatsHeight) depth=physics.floatsHeight;
      if(depth<physics.floatsWaterLineHeight) {
        buoyancy=depth/physics.floatsWaterLineHeight;
      } else {
        buoyancy=1+(depth-physics.floatsWaterLineHeight)*physics.floatsVolumeUnits/(physics.floatsHeight-physics.floatsWaterLineHeight);
      }
    } else {
      if(depth>physics.floatsHeight) depth=physics.floatsHeight;
      buoyancy=depth/physics.floatsHeight*(physics.floatsHeight/physics.floatsWaterLineHeight);
    }
    // NaN or negative buoyancy becomes 0, and buoyancy is capped at 20; a buoyancy of 1 holds
    // exactly the model's weight.
    if(buoyancy!=buoyancy) buoyancy=0;
    if(buoyancy<0) buoyancy=0;
    if(buoyancy>20) buoyancy=20;
    groundForce.y=buoyancy*modelWeight*gravity;
    // without floats the engine drowns
    if(physics.useFloats==0 && buoyancy>0.3f) physics.engineCut=1;
    float rightingGain=0.1f;
    // Righting compares the water plane normal with world up carried into the body frame. The push
    // uses the buoyant force clamped to 0.5..8, and its signs are reversed once the angle exceeds
    // 30°.
    if(groundForce.length()>0) {
      Vector3f normal=new Vector3f(physics.planeNormal);
      Vector3f up=new Vector3f(0,1,0);
      Matrix3f rot=new Matrix3f();
      rot.set(heliBody.getRotation());
      rot.invert();
      rot.transform(up);
      float length=groundForce.length();
      if(length<0.5f) length=0.5f;
      if(length>8) length=8;
      float tiltZ=(-up.z+normal.z)*2.8f;
      float tiltX=(-up.x+normal.x-0f)*2.8f;
      if(normal.angle(up)<0.5235987755982988) {
        heliBody.angularTarget.z=1f*heliBody.angularTarget.z+rightingGain*tiltX*length;
        heliBody.angularTarget.x=1f*heliBody.angularTarget.x-rightingGain*tiltZ*length;
      } else {
        if(normal.angle(up)*180f/3.1415927f>170 && crashTimer.state==0) {
          crashTimer.resetPhase();
          crashTimer.phaseTime=1.5f;
          crashTimer.phaseLength=2.0f;
          crashTimer.impactTime=heliBody.verticalVelocity.y;
          crashTimer.lastDelta=heliBody.speed;
          crashTimer.label="Your heli is quite wet now ...Restarting the simulation.";
          crashTimer.arm();
          heliBody.verticalVelocity.y=0;
          return;
        }
        heliBody.angularTarget.z=1f*heliBody.angularTarget.z-rightingGain*tiltX*length;
        heliBody.angularTarget.x=1f*heliBody.angularTarget.x+rightingGain*tiltZ*length;
      }
      if(normal.angle(up)<0.39269908169872414) {}
    }
    // For water drag, buoyancy is capped at 1, and local z motion is resisted five times as hard
    // as x.
    if(buoyancy>1) buoyancy=1;
    Vector3f localVel=new Vector3f(heliBody.verticalVelocity);
    heliBody.getLocalFrame().transform(localVel);
    float waterDrag=1.2f;
    bodyForce.z=-localVel.z*waterDrag*5f*buoyancy;
    bodyForce.x=-localVel.x*waterDrag*1f*buoyancy;
    heliBody.getWorldFrame().transform(bodyForce);
  }

  /**
   * Corrects heliBody after integration for water, ground contact and the gym bounds. Ground
   * contact can arm one of three crashes; otherwise skid friction, damping rates and bounce are
   * applied. Leaving any bound clamps the position, reflects the velocity and arms a wall crash.
   */
  private void resetBody(com.cyvotia.plane.RigidBody target) {
    // The skid lock is cleared on every call and set again below only while it still applies.
    target.dragCoefficientValue=0;
    float bounce=0.56f;
    if(crashTimer.state==crashTimer.stateRecover) return;
    flight.groundHeight=flight.mainMenu.groundAt(position);
    partSolver.computeContactVelocities(target,physics);
    // throttleFactor is (thrust up - weight)/weight: -1 with no thrust and 0 at hover, so 17.64 up
    // on a 3.6 kg model gives -0.5.
    throttleFactor=(thrustVector.y-modelWeight*gravity)/(modelWeight*gravity);
    int contacts=partSolver.findGroundContacts(target,physics);
    groundForce.scale(0);
    // On water only handleWater runs; ground and wall checks are skipped.
    if(physics.spareScale==1) {
      handleWater();
      return;
    }
    if(contacts>0) {
      partSolver.snapToGround(target,physics,0f);
      // While crashing, ground contact only reflects 60% of the vertical speed.
      if(crashTimer.state!=0) {
        target.verticalVelocity.y=-target.verticalVelocity.y*0.6f;
        return;
      }
      Vector3f up=new Vector3f(0,1,0);
      Vector3f worldUp=new Vector3f(0,1,0);
      target.getWorldFrame().transform(up);
      float angle=worldUp.angle(up);
      Vector3f localVel=new Vector3f(target.verticalVelocity);
      target.getLocalFrame().transform(localVel);
      float side=1f;
      if(up.y<0) {
        float flipped=-1f;
      }
      // The crash checks run in order and the first match returns: tilt past vertAngle, then the
      // slot0 point moving down faster than tailCrashSpeed, then the body sinking faster than
      // vertCrashSpeed. Each one sets a random tumble.
      if(angle>vertAngle && crashTimer.state==0) {
        crashTimer.resetPhase();
        crashTimer.phaseTime=1.5f;
        crashTimer.phaseLength=2.0f;
        crashTimer.impactTime=target.verticalVelocity.y;
        crashTimer.lastDelta=target.speed;
        crashTimer.label="Crash - Main rotor hit the ground";
        crashTimer.arm();
        target.verticalVelocity.y=-4f-Math.abs(target.verticalVelocity.y)*0.5f-(float)Math.random()-1f;
        target.angularTarget.x=1f+(float)Math.random()*4f;
        target.angularTarget.y=8f+(float)Math.random()*8f;
        target.angularTarget.z=1f+(float)Math.random()*2f;
        return;
      }
      if(physics.heliIndex==physics.slot0Idx && physics.pointVectors[physics.heliIndex].y<-tailCrashSpeed && crashTimer.state==0) {
        crashTimer.resetPhase();
        crashTimer.phaseTime=1.5f;
        crashTimer.phaseLength=2.0f;
        crashTimer.impactTime=target.verticalVelocity.y;
        crashTimer.lastDelta=target.speed;
        crashTimer.label="Crash - Tail failure";
        crashTimer.arm();
        target.verticalVelocity.y=-3f-Math.abs(target.verticalVelocity.y)*0.2f-(float)Math.random()-1f;
        target.verticalVelocity.y=3f+Math.abs(target.verticalVelocity.y)*2.5f;
        target.angularTarget.x=1f+(float)Math.random()*1f;
        target.angularTarget.y=6f+(float)Math.random()*8f;
        target.angularTarget.z=0.3f+(float)Math.random()*2f;
        return;
      }
      if(target.verticalVelocity.y<-vertCrashSpeed && crashTimer.state==0) {
        crashTimer.resetPhase();
        crashTimer.phaseTime=1.5f;
        crashTimer.phaseLength=2.0f;
        crashTimer.impactTime=target.verticalVelocity.y;
        crashTimer.lastDelta=target.speed;
        crashTimer.label="Crash - Bad landing";
        crashTimer.arm();
        target.verticalVelocity.y=-5f-Math.abs(target.verticalVelocity.y)*0.5f-Math.abs(target.verticalVelocity.y)*0.5f*(float)Math.random();
        target.angularTarget.x=1f+(float)Math.random()*2f;
        target.angularTarget.y=2f+(float)Math.random()*10f;
        target.angularTarget.z=1f+(float)Math.random()*5f;
        return;
      }
      float one=1f;
      // The contact limits scale with skidSpan, nine times the z offset of the slot1 point; with
      // 0.12 the span is 1.08 and touchLimit is 0.0054.
      float skidSpan=physics.points[physics.slot1Idx].z*9f;
      float touchLimit=0.005f*skidSpan;
      int touching=0;
      if(physics.pointScalars[physics.slot2Idx]<touchLimit) touching++;
      if(physics.pointScalars[physics.slot1Idx]<touchLimit) touching++;
      if(physics.pointScalars[physics.slot4Idx]<touchLimit) touching++;
      if(physics.pointScalars[physics.slot3Idx]<touchLimit) touching++;
      // Skid friction acts only while thrust is below weight: -throttleFactor*skidSpan*0.5, cut to
      // 1%, 2% or 6% with one, two or three points touching, and full with four. At throttleFactor
      // -0.5 and span 1.08 it is 0.27, which is then multiplied by a load of 0.25.
      if(touching>0) {
        float friction=0;
        if(throttleFactor<0) friction=-throttleFactor*skidSpan*0.5f;
        if(touching==1) friction*=0.01f;
        if(touching==2) friction*=0.02f;
        if(touching==3) friction*=0.06f;
        // Below -0.95 the model counts as resting, and calculateFlight locks its horizontal
        // motion.
        if(throttleFactor<-0.95f) target.dragCoefficientValue=1;
        if(throttleFactor<0&&throttleFactor>-1) {
          tailClamp=1;
        } else {
          tailClamp=0;
        }
        float load=throttleFactor*throttleFactor;
        if(throttleFactor>0) load=0;
        bodyForce.z=-target.verticalVelocity.z*physics.landXCoef*1f*friction*load;
        bodyForce.x=-target.verticalVelocity.x*physics.landXCoef*1f*friction*load;
        bodyForce.y=0;
      } else {
        bodyForce.scale(0);
      }
      // Damping tiers: 120, scaled by -throttleFactor when any point is above liftLimit and thrust
      // is below weight, then 12, 3 or 1 as all four points come within tighter limits. Later
      // tiers overwrite earlier ones, so the tightest tier that is met wins.
      float rollDamp=120;
      float pitchDamp=120;
      float yawDamp=120;
      float liftLimit=0.05f*skidSpan;
      if(!(physics.pointScalars[physics.slot2Idx]<liftLimit) || !(physics.pointScalars[physics.slot1Idx]<liftLimit)
          || !(physics.pointScalars[physics.slot4Idx]<liftLimit) || !(physics.pointScalars[physics.slot3Idx]<liftLimit)) {
        float unusedScale=0;
        float loadScale;
        if(throttleFactor<0) {
          loadScale=-throttleFactor;
        } else {
          loadScale=1;
        }
        rollDamp*=loadScale;
        pitchDamp*=loadScale;
        yawDamp*=loadScale;
      }
      float nearLimit=0.01f*skidSpan*1f;
      if(physics.pointScalars[physics.slot2Idx]<nearLimit && physics.pointScalars[physics.slot1Idx]<nearLimit
          && physics.pointScalars[physics.slot4Idx]<nearLimit && physics.pointScalars[physics.slot3Idx]<nearLimit) {
        rollDamp=12;
        pitchDamp=12;
        yawDamp=12;
      }
      float closeLimit=0.003f*skidSpan*1f;
      if(physics.pointScalars[physics.slot2Idx]<closeLimit && physics.pointScalars[physics.slot1Idx]<closeLimit
          && physics.pointScalars[physics.slot4Idx]<closeLimit && physics.pointScalars[physics.slot3Idx]<closeLimit) {
        rollDamp=3;
        pitchDamp=3;
        yawDamp=3;
      }
      float flatLimit=0.001f*skidSpan*1f;
      if(physics.pointScalars[physics.slot2Idx]<flatLimit && physics.pointScalars[physics.slot1Idx]<flatLimit
          && physics.pointScalars[physics.slot4Idx]<flatLimit && physics.pointScalars[physics.slot3Idx]<flatLimit) {
        rollDamp=1;
        pitchDamp=1;
        yawDamp=1;
      }
      float liftedDepth=0.01f;
      float unusedOffset=0;
      float rollTorque=rollDamp*skidScale;
      float pitchTorque=pitchDamp*skidScale;
      float yawTorque=yawDamp*skidScale;
      // impact is the contact point's vertical speed plus 1. Each skid slot first clears any x
      // rate of one sign, then adds x and z rates of fixed sign scaled by impact and frame time;
      // the z term is quartered when the paired slot is more than 0.01 up.
      float impact=Math.abs(physics.pointVectors[physics.heliIndex].y)+1f;
      if(physics.heliIndex==physics.slot2Idx) {
        if(target.angularTarget.x>0) target.angularTarget.x=0;
        if(physics.pointScalars[physics.slot4Idx]>liftedDepth) yawTorque*=0.25f;
        target.angularTarget.z=target.angularTarget.z-yawTorque*impact*flight.bias;
        target.angularTarget.x=target.angularTarget.x+rollTorque*impact*flight.bias;
      } else if(physics.heliIndex==physics.slot1Idx) {
        if(target.angularTarget.x<0) target.angularTarget.x=0;
        if(physics.pointScalars[physics.slot3Idx]>liftedDepth) yawTorque*=0.25f;
        target.angularTarget.z=target.angularTarget.z-yawTorque*impact*flight.bias;
        target.angularTarget.x=target.angularTarget.x-rollTorque*impact*flight.bias;
      } else if(physics.heliIndex==physics.slot4Idx) {
        if(target.angularTarget.x>0) target.angularTarget.x=0;
        if(physics.pointScalars[physics.slot2Idx]>liftedDepth) yawTorque*=0.25f;
        target.angularTarget.z=target.angularTarget.z+yawTorque*impact*flight.bias;
        target.angularTarget.x=target.angularTarget.x+rollTorque*impact*flight.bias;
      } else if(physics.heliIndex==physics.slot3Idx) {
        if(target.angularTarget.x<0) target.angularTarget.x=0;
        if(physics.pointScalars[physics.slot1Idx]>liftedDepth) yawTorque*=0.25f;
        target.angularTarget.z=target.angularTarget.z+yawTorque*impact*flight.bias;
        target.angularTarget.x=target.angularTarget.x-rollTorque*impact*flight.bias;
      } else if(physics.heliIndex==physics.slot0Idx) {
        if(target.verticalVelocity.y<-2f) {
          float hardHit=-1f;
        }
        if(target.angularTarget.z<0) target.angularTarget.z=0;
        target.angularTarget.z=target.angularTarget.z+yawTorque*impact*flight.bias;
        bounce=-1f;
      }
      // Downward speed is reflected: a bounce of 0.56 sends back 56%, while -1 leaves the velocity
      // as it was.
      if(target.verticalVelocity.y<0) target.verticalVelocity.y=-target.verticalVelocity.y*bounce;
    }
    // At the gym bounds the position is clamped, the normal velocity is reversed in full, and the
    // other two parts are kept at 90%, or 70% on the z walls.
    float restitution=1f;
    float wallHit=0f;
    if(target.predictedPosition.x<flight.mainMenu.gymX1) {
      target.predictedPosition.x=flight.mainMenu.gymX1;
      target.verticalVelocity.x=-restitution*target.verticalVelocity.x;
      target.verticalVelocity.y=target.verticalVelocity.y*0.9f;
      target.verticalVelocity.z=target.verticalVelocity.z*0.9f;
      wallHit=1;
    }
    if(target.predictedPosition.x>flight.mainMenu.gymX2) {
      target.predictedPosition.x=flight.mainMenu.gymX2;
      target.verticalVelocity.x=-restitution*target.verticalVelocity.x;
      target.verticalVelocity.y=target.verticalVelocity.y*0.9f;
      target.verticalVelocity.z=target.verticalVelocity.z*0.9f;
      wallHit=1;
    }
    if(target.predictedPosition.y<flight.mainMenu.gymY1) {
      target.predictedPosition.y=flight.mainMenu.gymY1;
      target.verticalVelocity.y=-restitution*target.verticalVelocity.y;
      target.verticalVelocity.x=target.verticalVelocity.x*0.9f;
      target.verticalVelocity.z=target.verticalVelocity.z*0.9f;
      wallHit=1;
    }
    if(target.predictedPosition.y>flight.mainMenu.gymY2) {
      target.predictedPosition.y=flight.mainMenu.gymY2;
      target.verticalVelocity.y=-restitution*target.verticalVelocity.y;
      target.verticalVelocity.x=target.verticalVelocity.x*0.9f;
      target.verticalVelocity.z=target.verticalVelocity.z*0.9f;
      wallHit=1;
    }
    if(target.predictedPosition.z<flight.mainMenu.gymZ1) {
      target.predictedPosition.z=flight.mainMenu.gymZ1;
      target.verticalVelocity.z=-restitution*target.verticalVelocity.z;
      target.verticalVelocity.y=target.verticalVelocity.y*0.7f;
      target.verticalVelocity.x=target.verticalVelocity.x*0.7f;
      wallHit=1;
    }
    if(target.predictedPosition.z>flight.mainMenu.gymZ2) {
      target.predictedPosition.z=flight.mainMenu.gymZ2;
      target.verticalVelocity.z=-restitution*target.verticalVelocity.z;
      target.verticalVelocity.y=target.verticalVelocity.y*0.7f;
      target.verticalVelocity.x=target.verticalVelocity.x*0.7f;
      wallHit=1;
    }
    // Any wall hit arms the crash with a random tumble.
    if(wallHit==1 && crashTimer.state==0) {
      crashTimer.resetPhase();
      crashTimer.phaseTime=1.5f;
      crashTimer.phaseLength=2.0f;
      crashTimer.impactTime=target.verticalVelocity.y;
      crashTimer.lastDelta=target.speed;
      crashTimer.label="Model crashed -  Wall hit";
      crashTimer.arm();
      target.angularTarget.x=3f+(float)Math.random()*3f;
      target.angularTarget.y=6f+(float)Math.random()*4f;
      target.angularTarget.z=5f+(float)Math.random()*2f;
      return;
    }
  }

  /**
   * Positioning mode 1 steers the model directly. tailInput gets a 0.1 dead zone and is shifted
   * toward 0 (0.5 becomes 0.4) before the curve, then moves the model along body x by
   * -tailInput*bias*30. Every 0.1 s with throttleInput 1 the coordinates are shown, and
   * throttleInput 0 hides them.
   */
  private void integrateSimple() {

        spinAngle+=rudInput*flight.bias*2;

        aileInput=com.cyvotia.core.SceneUtil.sign(aileInput)*com.cyvotia.core.SceneUtil.biasCurve(-0.8f,Math.abs(aileInput));
        elevInput=com.cyvotia.core.SceneUtil.sign(elevInput)*com.cyvotia.core.SceneUtil.biasCurve(-0.8f,Math.abs(elevInput));

        if(tailInput>0&&tailInput<0.1) tailInput=0;
        if(tailInput<0&&tailInput>-0.1) tailInput=0;

        if(tailInput>0.1) tailInput-=0.1f;
        if(tailInput<-0.1) tailInput+=0.1f;

        tailInput=com.cyvotia.core.SceneUtil.sign(tailInput)*com.cyvotia.core.SceneUtil.biasCurve(-0.8f,Math.abs(tailInput));

        angularY=rudInput*2*flight.bias;
        angularX=aileInput*2*flight.bias;
        angularZ=elevInput*2*flight.bias;

        Vector3f motor=new Vector3f(-tailInput*flight.bias*30,0,0);
        heliBody.getRotation().transform(motor);
        motionX=motor.x;
        motionY=motor.y;
        motionZ=motor.z;

        position.x+=motionX;
        position.y+=motionY;
        position.z+=motionZ;

      timer+=flight.bias;

      if(timer>0.1f&&throttleInput==1) {
      timer=0;
      float distance=(float)Math.sqrt(position.x*position.x+position.y*position.y+position.z*position.z);
      flight.showMessage("Colided="+(colided==1?"YES":"NO ")+"   XCoord="+round2(position.x)+
      "   YCoord="+round2(position.y)+
      "   ZCoord="+round2(position.z)+
      "      Distance="+round2(distance)+
      "              IdleUp hides/reloads colision objects, ThrottleHold hides this display"
      );
      }
      if(throttleInput==0)
      flight.hideMessage();
      colided=0;
  }

  /**
   * Positioning mode 2: the rotation about y follows the model's bearing from the origin plus the
   * accumulated rudder spin. The model moves in that turned frame: elevator along forward, aileron
   * sideways, tailInput straight up. Rates are zeroed so the body keeps the orientation set here.
   */
  private void integrateOriented() {

        float angle1=(float)Math.sqrt(position.x*position.x+position.z*position.z);
        // atan of x over z gives the bearing, and adding π when z is negative puts it in the
        // correct half-plane.
        float tangent1=(float)Math.atan(position.x/angle1/ (position.z/angle1));
        if(position.z/angle1<0) tangent1+=3.1415927f;
        float heading=tangent1+3.1415927f;
        Matrix3f rotation=new Matrix3f();
        spinAngle+=rudInput*flight.bias*2;
        rotation.rotY(heading-1.5707964f+spinAngle);
        heliBody.setRotation(rotation);

        aileInput=com.cyvotia.core.SceneUtil.sign(aileInput)*com.cyvotia.core.SceneUtil.biasCurve(-0.8f,Math.abs(aileInput));
        elevInput=com.cyvotia.core.SceneUtil.sign(elevInput)*com.cyvotia.core.SceneUtil.biasCurve(-0.8f,Math.abs(elevInput));

        if(tailInput>0&&tailInput<0.1) tailInput=0;
        if(tailInput<0&&tailInput>-0.1) tailInput=0;

        if(tailInput>0.1) tailInput-=0.1f;
        if(tailInput<-0.1) tailInput+=0.1f;

        tailInput=com.cyvotia.core.SceneUtil.sign(tailInput)*com.cyvotia.core.SceneUtil.biasCurve(-0.8f,Math.abs(tailInput));

        float upGain=aileInput*flight.bias*20;
        float popGain=tailInput*flight.bias*10;
        float sideGain=-elevInput*flight.bias*20;

        Vector3f forward=new Vector3f(1,0,0);
        Vector3f side=new Vector3f(0,0,1);

        Matrix3f rot1=new Matrix3f();
        rot1.rotY(-spinAngle);
        rot1.transform(forward);
        rot1.transform(side);

        heliBody.getRotation().transform(forward);
        heliBody.getRotation().transform(side);

        motionX=forward.x*sideGain+side.x*upGain;
        motionY=forward.y*sideGain+side.y*upGain+popGain;
        motionZ=forward.z*sideGain+side.z*upGain;

        position.x+=motionX;
        position.y+=motionY;
        position.z+=motionZ;

        angularX=0;
        angularY=0;
        angularZ=0;

      timer+=flight.bias;

      if(timer>0.1f&&throttleInput==1) {
      timer=0;
      float distance=(float)Math.sqrt(position.x*position.x+position.y*position.y+position.z*position.z);
      flight.showMessage("Colided="+(colided==1?"YES":"NO ")+"   XCoord="+round2(position.x)+
      "   YCoord="+round2(position.y)+
      "   ZCoord="+round2(position.z)+
      "      Distance="+round2(distance)+
      "              IdleUp hides/reloads colision objects, ThrottleHold hides this display"
      );
      }
      if(throttleInput==0)
      flight.hideMessage();
      colided=0;
  }

  /**
   * Truncates toward zero to two decimals: 1.239 gives 1.23 and -1.239 gives -1.23.
   */
  private float round2(float v) {
    return (int)(v*100)/100f;
  }

  /**
   * Runs under the flight lock. The special modes integrate their movement first. On contact with
   * the collision node, the node is posed from heliBody. On a hit in normal flight a crash is
   * armed and the model is pushed out along the contact normal by three times the reported
   * distance. Its speed is cut to 80% and pointed against the normal, and random rates start a
   * tumble.
   */
  private void checkCollisions() {

    synchronized(flight){

        if(specialMode==1)integrateSimple();
        else
        if(specialMode==2)integrateOriented();

        if(!flight.loaderView.collides(this.getNode(), collisionNode)){
           return;
        }

        try{
        flight.loaderView.setPosition(this.getNode(),heliBody.predictedPosition.x,heliBody.predictedPosition.y,heliBody.predictedPosition.z);
        flight.loaderView.setRotation(this.getNode(),com.cyvotia.core.CameraController.fromJmeMatrix3(heliBody.getRotation()));
        flight.loaderView.update(this.getNode());

        colided=0;

       if(flight.loaderView.contactHit!=1) return;

        colided=1;

        // Contact during a crash or in a positioning mode only sets colided for the on-screen
        // report.
        if(crashTimer.state!=0) return;
        if(specialMode==1)return;
        if(specialMode==2)return;

        crashTimer.resetPhase();
        crashTimer.phaseTime=1.5f;
        crashTimer.phaseLength=2.0f;
        crashTimer.impactTime=heliBody.verticalVelocity.y;
        crashTimer.lastDelta=heliBody.speed;
        crashTimer.label="You just hit an object !";
        crashTimer.arm();
        com.jme.math.Vector3f tmpV=new com.jme.math.Vector3f();
        com.jme.math.Vector3f tmpV2=new com.jme.math.Vector3f();

        flight.loaderView.reset(this.getNode());

        com.jme.math.Vector3f hit=flight.loaderView.normal(getNode());
        float distance=flight.loaderView.getDistance(getNode());

        // push the model out along the contact normal
        position.x+=hit.x*3*distance;
        position.y+=hit.y*3*distance;
        position.z+=hit.z*3*distance;

        float moto=(float)Math.sqrt(motionX*motionX+motionY*motionY+motionZ*motionZ);
        moto*=0.8f;
        motionX=-moto*hit.x;
        motionY=-moto*hit.y;
        motionZ=-moto*hit.z;

        angularX=(3+(float)Math.random()*3)*flight.bias;
        angularY=(5+(float)Math.random()*9)*flight.bias;
        angularZ=(1+(float)Math.random()*2)*flight.bias;

        }catch(Exception ex){
        System.out.println("Check ODE Exception = "+ex);
        ex.printStackTrace();
        }
    }
  }

  /**
   * The switches are copied as they are. The cyclic and rudder channels go through biasCurve on
   * their magnitude with the sign restored, so the curve shapes the response without flipping its
   * direction.
   */
  private void readInputs() {
    throttleInput=flight.dataTask.throttleHoldSwitch;
    collectiveInput=flight.dataTask.aileronSwitch;
    elevInput=flight.dataTask.elevator;
    aileInput=flight.dataTask.aileron;
    rudInput=flight.dataTask.rudder;
    tailInput=flight.dataTask.throttle;

    elevInput=com.cyvotia.core.SceneUtil.sign(elevInput) * com.cyvotia.core.SceneUtil.biasCurve(cycExpo,Math.abs(elevInput));
    aileInput=com.cyvotia.core.SceneUtil.sign(aileInput) * com.cyvotia.core.SceneUtil.biasCurve(cycExpo,Math.abs(aileInput));
    rudInput=com.cyvotia.core.SceneUtil.sign(rudInput) * com.cyvotia.core.SceneUtil.biasCurve(rudExpo,Math.abs(rudInput));
  }

  /**
   * Yaw from rotor torque and tail-fin forces. The torque is (0.3*rpm ratio +
   * |bladeForce|/10/weight)*torkRotCoef + rotorDelta*torkAccCoef; at ratio 0.9 and 36 of force on
   * 3.6 kg that is 0.27+1 = 1.27. It applies only while throttleInput is 0 and the rotor is above
   * 1000 rpm; otherwise yaw decays by 5% per frame.
   */
  private void updateWing() {

    float torque=(0.3f*rotorRpm/topRpm+Math.abs(bladeForce)/10f/modelWeight)*torkRotCoef+rotorDelta*torkAccCoef;
    if(throttleInput==0&&rotorRpm>1000) {
      angularY+=torque*flight.bias;
    } else {
      angularY*=0.95f;
    }

    // The fin is built once as a 0.2 by 0.2 square at height 0.1 with its force along x, then
    // moved by π/2 on x.
    if(wing==null) {

      Matrix3f data=new Matrix3f();
      data.setIdentity();

      Point3f p1=new Point3f();
      Point3f p2=new Point3f();
      Point3f p3=new Point3f();
      Point3f p4=new Point3f();

      Vector3f forceVect=new Vector3f(1,0,0);

      float maxX=0.1f;
      float minX=-0.1f;
      float maxZ=0.1f;
      float minZ=-0.1f;
      float top=0.1f;
      float bottom=-0.1f;

      p1.x=minX;
      p1.y=top;
      p1.z=minZ;
      p2.x=maxX;
      p2.y=top;
      p2.z=minZ;
      p3.x=maxX;
      p3.y=top;
      p3.z=maxZ;
      p4.x=minX;
      p4.y=top;
      p4.z=maxZ;

      wing=new com.cyvotia.plane.Wing(data,forceVect,p1,p2,p3,p4,physics,0);
      wing.moveBy(new Vector3f(piApprox/2f,0f,0f));
    }

    // Each call sets the body's drag scale and wing coefficient before applying the fin forces;
    // the fin lift then yaws the body by 0.05*lift*bias*weathervaneCoef.
    if(wing!=null) {

      heliBody.dragScale=0f;
      heliBody.groundContact.wingCoef2=1000000;
      wing.applyWingForces(heliBody);

      angularY-=0.05f*wing.lift*flight.bias*weathervaneCoef;
    }
  }

  /**
   * Returns -1 for 0 as well as for negatives, whereas signum returns 1 for 0.
   */
  private int sign(float val) {
    if(val>0) return 1;
    return -1;
  }

  /**
   * Linear lookup on |x| degrees, so 10.5 gives 2.0+0.2*0.5 = 2.1. Past the end, the index stops
   * at the last segment and the fraction grows; because the last two entries are equal, the value
   * stays at 0.
   */
  private float interpolateA(float x) {
    int index=(int)x;
    index*=sign(index);
    index=Math.abs(index);
    float deequiv=Math.abs(x)-index;
    if(index>=lookupCurveA.length-1) index=lookupCurveA.length-2;
    return lookupCurveA[index]+(lookupCurveA[index+1]-lookupCurveA[index])*deequiv;
  }

  /**
   * The same lookup on table B, which stays at 1 past its end.
   */
  private float interpolateB(float x) {
    int index=(int)x;
    index*=sign(index);
    index=Math.abs(index);
    float deequiv=Math.abs(x)-index;
    if(index>=lookupCurveB.length-1) index=lookupCurveB.length-2;
    return lookupCurveB[index]+(lookupCurveB[index+1]-lookupCurveB[index])*deequiv;
  }

  /**
   * Step map for values above 18: 25 gives 8, 29.5 gives 1 and anything above 30 gives 0; 18 or
   * less is returned unchanged.
   */
  private float mapThrottle(float thr) {
    if(thr>30) thr=0f;
    else if(thr>29) thr=1.0f;
    else if(thr>28) thr=2.0f;
    else if(thr>27) thr=4.0f;
    else if(thr>26) thr=6.0f;
    else if(thr>24) thr=8.0f;
    else if(thr>22) thr=10.0f;
    else if(thr>20) thr=12.0f;
    else if(thr>19) thr=14.0f;
    else if(thr>18) thr=16.0f;
    return thr;
  }

  private float sinOf(float ang) {
    return ((float)Math.sin(ang));
  }

  /**
   * Returns 0 when the engine is off or cut, and the rotor energy model's rpm when throttle is 1.
   * Otherwise the lever maps to 0..4 on the curve, so cyclic 0.3 gives 2.6 and value =
   * curve[2]+0.6*(curve[3]-curve[2]). value*topRpm goes to computeRpmFromPower with collective 0,
   * so the autorotation floor applies.
   */
  private float computeRpmTarget(float collective,float throttle,float cyclic) {

    if(engineEnable<=0) return 0f;
    if(physics.engineCut==1) return 0f;

    float rpmFactor=0;

     if(throttle==1) {
       float speedTarg=computeRpmFromAcc();
       rotorEnergy=energyFromRpm(speedTarg);
       return speedTarg;
     }

    float baseValue=0;
    float leverPos=((cyclic+1f)/2f)*(throtCurve1.length-1);

    if(leverPos>=throtCurve1.length-1) leverPos=throtCurve1.length-1-0.001f;
    if(leverPos<=0) leverPos=0.0001f;

    int lo=(int)Math.floor(leverPos);
    int hi=lo+1;

    float leverFraction=leverPos-(float)Math.floor(leverPos);
    float unusedValue=0;
    float value;

    if(collective==0) {
      value=throtCurve1[lo]+(throtCurve1[hi]-throtCurve1[lo])*leverFraction;
    }
    else {
      value=throtCurve2[lo]+(throtCurve2[hi]-throtCurve2[lo])*leverFraction;
    }

    return computeRpmFromPower(0,value,value*topRpm);
  }

  /**
   * Moves rotorRpm toward the target, limited by engine power. The ceiling is
   * (topRpm*diam/20)²*pitchCurve1[4]*enginePowerCoef, which is 160²*10 = 256000 with the defaults.
   * At bladeRatio 20, a 2000 rpm target asks for 512000, so diff drops to sqrt(12800)*20/1.6 ≈
   * 1414 rpm.
   */
  private float computeRpmFromPower(float collective,float level,float powerFactor) {

    float rotorTarget=0;
    float powerFactor2=powerFactor;

    float kk=(topRpm*mainBladesDiam/20f);
    float powerTop=kk*kk*pitchCurve1[4]*enginePowerCoef;

    kk=(powerFactor*mainBladesDiam/20f);
    float powerNow=kk*kk*bladeRatio;

    if(powerNow>powerTop)powerNow=powerTop;
    // A zero bladeRatio makes this 0/0, and the NaN becomes 0 on the next line.
    float diff=(float)Math.sqrt(powerNow/bladeRatio)*20f/mainBladesDiam;
      if(diff!=diff)diff=0;

      if(diff>2*topRpm) diff=2*topRpm;

          // Below the target, rpm closes on diff at the speed-up rate, for example 1500 toward
          // 2000 with coefficient 1 and bias 0.01 gives 1505; if diff is below the current rpm,
          // rpm falls toward it at the bog-down rate. Above the target, rpm falls toward the
          // target at the bog-down rate.
          if(powerFactor2>rotorRpm) {
           if(diff>rotorRpm) rotorTarget=rotorRpm+(diff-rotorRpm)*engineSpeedUpCoef*flight.bias;
           else
            rotorTarget=rotorRpm-(rotorRpm-diff)*engineBogDownCoef*flight.bias;
          }
          else {
            rotorTarget=rotorRpm-(rotorRpm-powerFactor2)*engineBogDownCoef*flight.bias;
          }

          // The energy model runs on every call, and rotorEnergy is then reset to match the chosen
          // rpm, so switching throttleInput to 1 starts the energy model from the current rotor
          // speed.
          float speedTarg=computeRpmFromAcc();
          rotorEnergy=energyFromRpm(rotorTarget);

          if(enginePowerCoef==0)
          rotorTarget=level*topRpm;

          // the rotor never falls far below what autorotation keeps it at
          if(!(rotorTarget>speedTarg) && rotorTarget<speedTarg-100 && collective==0) rotorTarget=speedTarg;

      return rotorTarget;
  }

  /**
   * Rotor energy model. Energy is drained by rotor lift, rpm and body rotation, with yaw costing
   * three times as much. Lift costs energy, and descent with negative pitch adds energy; the roles
   * reverse when the rotor axis points down. The remaining energy converts back to rpm, capped at
   * topAutoRpm.
   */
  private float computeRpmFromAcc(){

    float wingSpeed=rotorRpm/60*(mainBladesDiam*3);

    if(Math.abs(bladeForce)<modelWeight*0.001f)
    bladeForce=0;

    if(bladeForce!=bladeForce) bladeForce=0;

    Vector4f changeVec=new Vector4f(0,1,0,0);
    rotMatrix.transform(changeVec);

    // The lift term uses at least 0.45 of the weight, signed by the blade angle.
    float forceCorr=bladeForce;
    if(Math.abs(bladeForce)<modelWeight*0.45f)
    forceCorr=sign(bladeRatio)*modelWeight*0.45f;

    rotorEnergy-=Math.abs(tailForce)*frameTime*0.09f;

    // Below 300 rpm the drag loss is charged as if the rotor were turning at 100.
    float rpmCheck=rotorRpm;
    if(rpmCheck<300) rpmCheck=100;
    rotorEnergy-=rpmCheck*frameTime*0.009f;

    rotorEnergy-=Math.abs(angularX)*frameTime*250;
    rotorEnergy-=Math.abs(angularY)*frameTime*750;
    rotorEnergy-=Math.abs(angularZ)*frameTime*250;

    if(rotorEnergy<0) rotorEnergy=0;

    if(changeVec.y>0) {

      // Below world height 1 with negative lift, energy only drains.
      if(position.y<1&&forceCorr<0) {
          rotorEnergy+=forceCorr*frameTime;
      }
      else {

        if(verticalSpeed<0&&inducedInput<0&&Math.abs(bladeForce)<modelWeight*0.5f) {
        rotorEnergy+=verticalSpeed*autoLowRpmGainCoef*(inducedInput/hiPitch)*modelWeight*frameTime;
        }

        if(verticalSpeed<0&&inducedInput<0) {
        rotorEnergy+=verticalSpeed*autoDownGainCoef*(inducedInput/hiPitch)*modelWeight*frameTime;
        }

        rotorEnergy-=forceCorr*frameTime;

        if(forceCorr<0) rotorEnergy-=autoExtraGainCoef*forceCorr*frameTime;
      }
    } else {

        if(verticalSpeed>0&&inducedInput>0&&Math.abs(bladeForce)<modelWeight*0.5f) {
        rotorEnergy+=verticalSpeed*autoLowRpmGainCoef*(inducedInput/hiPitch)*modelWeight*frameTime;
        }

        if(verticalSpeed>0&&inducedInput>0) {
        rotorEnergy+=verticalSpeed*autoDownGainCoef*(inducedInput/hiPitch)*modelWeight*frameTime;
        }

      rotorEnergy+=forceCorr*frameTime;
      if(forceCorr>0) rotorEnergy+=autoExtraGainCoef*forceCorr*frameTime;
    }

    if(rotorEnergy<0)rotorEnergy=0;

    // Inverse of energyFromRpm: 12.44 of energy with k = 0.1*2*0.006*0.5 = 0.0006 gives
    // sqrt(20736) = 144, and 144*60/4.8 = 1800 rpm.
    wingSpeed=60f*(float)Math.sqrt(rotorEnergy/(bladeMass*2f*energyCoef*(rotorInertia/100f)))/(mainBladesDiam*3);

    if(wingSpeed>topAutoRpm) wingSpeed=topAutoRpm;

    return wingSpeed;
  }

  /**
   * Energy is tip speed squared times k, where k = bladeMass*2*energyCoef*rotorInertia/100; 1800
   * rpm with a diameter of 1.6 gives 144²*0.0006 ≈ 12.44.
   */
  private float energyFromRpm(float rpm) {

    float tipSpeed=rpm*mainBladesDiam*3f/60f;

    return tipSpeed*tipSpeed*(bladeMass*2f*energyCoef*(rotorInertia/100f));
  }

  /**
   * Governor target; passing collective 1 keeps the autorotation floor in computeRpmFromPower from
   * applying.
   */
  private float idleRpm() {

    if(engineEnable<=0) return 0f;
    if(physics.engineCut==1) return 0f;

    return computeRpmFromPower(1,1,governorRpm);
  }

  private void setGovernorRpm(float rpmVal) {
    governorRpm=rpmVal;
  }

  private float getRotorRpm() {
    return rotorRpm;
  }

  /**
   * Clamps to the range 0..topRpm.
   */
  private void setRotorRpm(float rpmVal) {
    if(rpmVal<0)rpmVal=0;
    if(rpmVal>topRpm)rpmVal=topRpm;
    rotorRpm=rpmVal;
  }

  /**
   * atan(angle/(diam*π)), converted to degrees by dividing by π/2 and multiplying by 90.
   */
  private float tailAngleOf(float angle) {
    return (float)((float)Math.atan(angle/(float)(mainBladesDiam*3.141592653589793))/1.5707963267948966)*90f;
  }

  /**
   * Normalises x, y and z only; w is left as it was, and a zero vector gives NaN components.
   */
  private void normalizeVec4(Vector4f vec) {

    float mod=(float)Math.sqrt(vec.x*vec.x+vec.y*vec.y+vec.z*vec.z);

    vec.x=vec.x/mod;
    vec.y=vec.y/mod;
    vec.z=vec.z/mod;
  }

  /**
   * Places the model at pos with all three position samples equal and zero velocity and drift,
   * then passes rot to applyState as a rotation increment.
   */
  private void resetState(com.cyvotia.plane.RigidBody body,Point3f pos, Point3f rot) {

        position.set(pos);

        lastPosition.set(pos);
        prevPosition.set(pos);

        motionX=0;
        motionY=0;
        motionZ=0;

        driftX=0;
        driftY=0;
        driftZ=0;

        applyState(
            body,
            position.x,
            position.y,
            position.z,
            rot.x,
            rot.y,
            rot.z
        );
  }

  /**
   * The same reset, but with an absolute orientation matrix.
   */
  private void resetStateWithRotation(com.cyvotia.plane.RigidBody body, Point3f pos, Matrix3f rot) {

        position.set(pos);

        lastPosition.set(pos);
        prevPosition.set(pos);

        motionX=0;
        motionY=0;
        motionZ=0;

        driftX=0;
        driftY=0;
        driftZ=0;

        applyPositionRotation(
            body,
            position.x,
            position.y,
            position.z,
            rot
        );
  }

  /**
   * Full reset to the start pose. It clears inputs, crash state, history, rates and velocity,
   * picks the start pose from the menu or the file, lets the contact solver settle the body and
   * places both bodies there. A heli pose, rotation and speed from the menu override the rest, and
   * that speed seeds the motion.
   */
  private void resetModel(com.cyvotia.plane.RigidBody target) {
    System.out.println("=>HeliModel:initNew "+logPrefix);
    flight.keyboardInput.reset();

    crashTimer.resetPhase();

    // A fresh history keeps the lateral force off until it refills.
    history=new com.cyvotia.core.SampleHistory(21);

    flight.hideMessage();
    colided=0;

    heliBody.dragCoefficientValue=0;

    engineEnable=1;
    noCheck=0;

    gravity=9.8f;
    rawAile=0;
    rawElev=0;
    rawThrottle=0;
    rawTail=0;

    accX=0;
    accY=0;
    accZ=0;

    motionX=0;
    motionY=0;
    motionZ=0;

    bladeDisabled=0;
    crashTime=0;
    angularX=0;
    angularY=0;
    angularZ=0;

    aileInput=0;
    elevInput=0;
    rudInput=0;

    if(flight.mainMenu!=null&&useModelInitPos==0){

      initModelPos=flight.mainMenu.initModelPos;
      // Menu angles are in degrees, so 90 becomes 1.5708 rad.
      initModelRot.x=flight.mainMenu.initModelRot.x*degToRad;
      initModelRot.y=flight.mainMenu.initModelRot.y*degToRad;
      initModelRot.z=flight.mainMenu.initModelRot.z*degToRad;
    }

    Point3f initPosTmp=new Point3f();

    initPosTmp.set(initModelPos);

    heliBody.setInitialState(initPosTmp,initModelRot,new Point3f(0,0,0),flight.mainMenu.initSpeedVect);

    if(flight.mainMenu!=null) {
      if(flight.mainMenu.initHeliPos!=null&&flight.mainMenu.initHeliSpeedVect!=null&&flight.mainMenu.initHeliRotMat!=null) {
      heliBody.setInitialStateWithRotation(flight.mainMenu.initHeliPos,
        flight.mainMenu.initHeliRotMat,
        new Point3f(0f,0f,0f),flight.mainMenu.initHeliSpeedVect);
      initPosTmp.set(flight.mainMenu.initHeliPos);
      }
    }

    heliBody.predictedPosition.set(initPosTmp);

    physics.engineCut=0;
    // The contact update may move the body, so the start position is read back from it afterwards.
    partSolver.updateContact(flight,physics,heliBody,0.01f);

    initPosTmp.set(heliBody.getPosition().x,heliBody.getPosition().y,heliBody.getPosition().z);

    resetState(heliBody,initPosTmp,initModelRot);
    resetState(target,initPosTmp,initModelRot);

    if(flight.mainMenu!=null) {
    if(flight.mainMenu.initHeliPos!=null&&flight.mainMenu.initHeliSpeedVect!=null&&flight.mainMenu.initHeliRotMat!=null) {
    heliBody.reset();
    heliBody.setInitialStateWithRotation(flight.mainMenu.initHeliPos,
        flight.mainMenu.initHeliRotMat,
        new Point3f(0f,0f,0f),flight.mainMenu.initHeliSpeedVect);

        motionX=flight.mainMenu.initHeliSpeedVect.x;
        motionY=flight.mainMenu.initHeliSpeedVect.y;
        motionZ=flight.mainMenu.initHeliSpeedVect.z;
    }
    }

    partSolver.transformContactPoints(heliBody,physics);
    partSolver.transformContactPoints(target,physics);

    // With yawTrim set to 1, a view reset task is queued on the data task.
    if(flight.yawTrim==1) {
      com.cyvotia.core.Task task=new com.cyvotia.core.Task(
            com.cyvotia.core.Task.VIEW_RESET);
      flight.dataTask.submit(task);
    }
  }

  /**
   * Any NaN component zeroes x, y and z, and infinities become ±1000 per component; w is not
   * touched.
   */
  private void sanitizeVector4(Vector4f vec){

    if(vec.x!=vec.x) { vec.x=0;vec.y=0;vec.z=0; }
    if(vec.y!=vec.y) { vec.x=0;vec.y=0;vec.z=0; }
    if(vec.z!=vec.z) { vec.x=0;vec.y=0;vec.z=0; }

    if(Float.isInfinite(vec.x)) {
      if(vec.x==Float.POSITIVE_INFINITY) vec.x=1000;
      else vec.x=-1000;
    }

    if(Float.isInfinite(vec.y)) {
      if(vec.y==Float.POSITIVE_INFINITY) vec.y=1000;
      else vec.y=-1000;
    }

    if(Float.isInfinite(vec.z)) {
      if(vec.z==Float.POSITIVE_INFINITY) vec.z=1000;
      else vec.z=-1000;
    }
  }

  /**
   * Converts the pitch-curve degrees to radians (/90*π/2) and returns diam*π*tan of that angle: 6°
   * gives tan(0.1047) ≈ 0.105, and 1.6*π*0.105 ≈ 0.528.
   */
  private float computeMainPitch(float cyclic, float collective) {
    float binX=interpolatePitchCurve(cyclic,collective)/90f*1.5707964f;
    return mainBladesDiam*(float)(3.141592653589793*Math.tan(binX));
  }

  /**
   * The lever value -1..1 maps to 0..4, clamped to 0.001..3.999, and the result is read between
   * neighbouring points: default curve 2 at 0.5 gives 3.0, so 5°. The end points are approached
   * but never read exactly.
   */
  private float interpolatePitchCurve(float cyclic,float collective) {

    int lo,hi;
    float leverFactor2;
    float unusedValue=0;

    float leverFactor=((cyclic+1f)/2f)*(pitchCurve1.length-1);

    if(leverFactor>=pitchCurve1.length-1) leverFactor=pitchCurve1.length-1-0.001f;
    if(leverFactor<=0) leverFactor=0.001f;

    lo=(int)Math.floor(leverFactor);
    hi=lo+1;

    leverFactor2=leverFactor-(float)Math.floor(leverFactor);

    float value;
    if(collective==0)
    value=pitchCurve1[lo]+(pitchCurve1[hi]-pitchCurve1[lo])*leverFactor2;
    else
    value=pitchCurve2[lo]+(pitchCurve2[hi]-pitchCurve2[lo])*leverFactor2;

    return value;
  }

  /**
   * The same lookup on the tail pitch curves.
   */
  private float interpolateTailCurve(float cyclic,float collective) {

    int lo,hi;
    float leverFactor2;
    float unusedValue=0;

    float leverFactor=((cyclic+1f)/2f)*(tailPitchCurve1.length-1);

    if(leverFactor>=tailPitchCurve1.length-1) leverFactor=tailPitchCurve1.length-1-0.001f;
    if(leverFactor<=0) leverFactor=0.001f;

    lo=(int)Math.floor(leverFactor);
    hi=lo+1;

    leverFactor2=leverFactor-(float)Math.floor(leverFactor);

    float value;
    if(collective==0)
    value=tailPitchCurve1[lo]+(tailPitchCurve1[hi]-tailPitchCurve1[lo])*leverFactor2;
    else
    value=tailPitchCurve2[lo]+(tailPitchCurve2[hi]-tailPitchCurve2[lo])*leverFactor2;

    return value;
  }

  /**
   * Passes front right, front left, back right, back left and tail end to physics in that order,
   * and marks the points as loaded.
   */
  private void configureSkids() {

    Point3f p1=new Point3f(frontRightSkid.x,frontRightSkid.y,frontRightSkid.z);
    Point3f p2=new Point3f(frontLeftSkid.x,frontLeftSkid.y,frontLeftSkid.z);
    Point3f p3=new Point3f(backRightSkid.x,backRightSkid.y,backRightSkid.z);
    Point3f p4=new Point3f(backLeftSkid.x,backLeftSkid.y,backLeftSkid.z);
    Point3f p5=new Point3f(tailEnd.x,tailEnd.y,tailEnd.z);

    physics.setHeliPoints(p1,p2,p3,p4,p5);
    physics.pointsLoaded=true;
  }

  // rotor head tilt from the smoothed cyclic, turning with the rotor phase
  private void updateRotorPhase() {
    // The phase advances by rotorSpeedRatio radians per frame and wraps past 2π. The tilt
    // magnitude is the length of 0.8 times the saved angular x and z; with 0.03 and 0.04 after
    // scaling it is 0.05, giving an amplitude of 0.25*headFlexCoef. asin gives its direction,
    // which is mirrored for negative roll, and adding the phase turns the tilt with the rotor.
    this.rotorPhase+=rotorSpeedRatio;

    if(this.rotorPhase>6.283185307179586) this.rotorPhase-=6.2831855f;

    float unusedA=0;
    float unusedB=0;
    float phase=this.rotorPhase;

    float pitch=prevAngularX*0.8f;
    float roll=prevAngularZ*0.8f;

    float unusedC=0f;

    float angle1=(float)(Math.sqrt(pitch*pitch+roll*roll));

    float tangent1=0f;
    if(angle1>0.0001f) {
    tangent1=(float)Math.asin(pitch/angle1);
    }

    if(roll<0) tangent1=-1.5707964f-(tangent1+1.5707964f);

    float direction=tangent1+3.1415927f+phase;

    Tuple3f rotorTmp=new Vector3f(pitch,phase,roll);

    rotorTmp.x=angle1*5f*(float)Math.sin(direction)*headFlexCoef;
    rotorTmp.y=phase;
    rotorTmp.z=angle1*5f*(float)Math.cos(direction)*headFlexCoef;

    cameraX=rotorTmp.x;
    cameraY=rotorTmp.y;
    cameraZ=rotorTmp.z;
  }

}
