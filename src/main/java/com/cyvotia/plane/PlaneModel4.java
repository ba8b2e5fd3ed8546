/*
 * Simulates a fixed-wing model aircraft frame by frame. nextFrame filters out held, paused and
 * alert frames, copies the stick snapshot and runs stepPhysics. stepPhysics deflects the control
 * surfaces, lets the Wing parts compute their forces, turns their differences into angular-rate
 * changes (x roll, y yaw, z pitch), sums the linear forces and integrates them with the step
 * flight.bias. planeData.verNumber 4 selects one force pipeline and any other value the second,
 * while specialMode 1 or 2 replaces physics with stick-driven free flight. A load call must come
 * before frames, since it builds the parts, the analysis player and modelLoaded3.
 */
package com.cyvotia.plane;

import com.cyvotia.control.FlightModel;
import com.cyvotia.core.CameraController;
import com.cyvotia.core.DebugLog;
import com.cyvotia.core.ForceCalculator;
import com.cyvotia.core.ParticleListener;
import com.cyvotia.core.SampleHistory;
import com.cyvotia.core.SceneUtil;
import com.cyvotia.core.SensorReading;
import com.cyvotia.core.Task;
import com.cyvotia.heli.Dimensions;
import com.cyvotia.heli.RotorSoundPlayer;
import com.cyvotia.ac3d.Ac3dModelLoader;
import com.cyvotia.ac3d.ModelLoader;
import com.jme.scene.Node;
import com.xith3d.loaders.texture.TextureLoader;
import com.xith3d.scenegraph.TransformGroup;

import java.net.URL;
import java.util.Enumeration;

import javax.vecmath.Matrix3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public class PlaneModel4 extends PlaneModel {
  /**
   * Created anew by each load call. recordAnalysis copies the body's velocity, position, load
   * factor and throttle into it on every processed frame, and an alert message event sets its
   * crashTrigger.
   */
  private RotorSoundPlayer analysis = null;
  private ParticleListener orientation = new ParticleListener(new Vector3f(0f, 1f, 0f), new Vector3f(0f,0f,0f));
  
  /**
   * Starts empty, receives the runtime class name in the constructor and the model path after each
   * load, and is used only in console output.
   */
  private String logTag = "";
  
  /**
   * Holds recent body positions with a capacity of 21 and is fed once per step. Once full, samples
   * 2, 5 and 8 give windCalculator three positions three frames apart. initState replaces it, so
   * thermal lift stays zero for the first 21 steps after a reset.
   */
  private SampleHistory velocityHistory = new SampleHistory(21);
  
  /**
   * One shared filter serves three purposes: smoothing the damping force, turning angular velocity
   * into the applied rotation step, and smoothing the nose-wheel yaw rate in applyGroundContact.
   */
  private SceneUtil smoother = new SceneUtil();  
  
  // wings
  private Wing mainWing = null;
  /**
   * Left and right wing halves, whose lift and vertical drag differences feed the roll and yaw
   * terms. In loadObject they are built from the aileron transform groups.
   */
  private Wing leftWing = null, rightWing = null, tailWing = null;
  /**
   * Fuselage part. Its force (and, in the verNumber 4 pipeline, its moment) goes into bodyForce,
   * and its lateral forces feed the yaw stability term.
   */
  private Wing body = null;
  private Wing rightAileron = null, leftAileron = null;
  private Wing elevator = null, rudder = null;
  
  /**
   * loadObjectV4 leaves these null and loadObject builds them. The plate-force methods skip a
   * plate while it is null.
   */
  private Wing elevatorFrontPlate = null, rudderFrontPlate = null;
  private Wing elevatorPlateSensor =null, rudderPlateSensor = null;

  /**
   * Turns three successive positions, a mass and two gain values into the thermal lift vector. A
   * null result is replaced by a zero vector.
   */
  private ForceCalculator windCalculator = new ForceCalculator();

  private String modelPath4 = "";
  private String paramsFileName = "/params.txt";
  /**
   * Becomes true only once a load has built all wing parts, and nextFrame skips physics while it
   * is false. loadCollisionModel clears it while it works and restores the prior value when it
   * succeeds.
   */
  private boolean modelLoaded3 = false;
  
  private boolean spareFlag = false;
  
  /**
   * Thermal or wind lift, reassigned each step after the contact handling and before the force
   * sum. It is zeroed near terrain, during capture and while an alert is active.
   */
  private Vector3f liftForce =    new Vector3f(0f,0f,0f);
  /**
   * Holds the prop-wash thrust that applyPropWash writes each step. It is added to the total
   * force, and forwardSpeed reads it back in model space.
   */
  private Vector3f gravityForce = new Vector3f(0f,0f,0f);
  /**
   * Main wing force, set by applyStabilizerForce (force plus moment) or applyGearForce (force
   * only).
   */
  private Vector3f wingForce =    new Vector3f(0f,0f,0f);
  /**
   * Fuselage force, set by applyFrontPlateForce (force plus moment) or applyRearPlateForce2 (force
   * only).
   */
  private Vector3f bodyForce =    new Vector3f(0f,0f,0f);
  /**
   * Weight vector (0, -mass * gravity, 0). initState rebuilds it so it follows the current
   * planeData.
   */
  private Vector3f gravityVector3 =  new Vector3f(0f,0f,0f);
  
  /**
   * Throttle-scaled authority from computeThrottle, in 0..1 for throttle inputs between -1 and 1.
   * It shrinks to zero as speed reaches planeData.maxSpeed.
   */
  private float throttleFactor = 0f;

  private SensorReading spareReading = null;

  private SensorReading lastReading = null;
  
  /**
   * Thermal lift magnitude divided by weight. It is set only in the history-based lift branch of
   * stepPhysics and read one step later by applyPitchRoll.
   */
  private float speedRatio2 = 0f; 

  Wing auxWing = null;

  /**
   * World up (0,1,0) expressed in body coordinates by computeUpAxis. The verNumber 4 pipeline and
   * autopilot mode 0 read its components as tilt measures.
   */
  Vector3f upAxis = new Vector3f(0f, 1f, 0f);
  /**
   * Autopilot mode 1 overwrites noseAxis and worldUp on every frame it runs. worldForward keeps
   * (-1,0,0) as the axis that worldUp is measured against.
   */
  Vector3f noseAxis = new Vector3f(0f, 1f, 0f);
  Vector3f worldUp = new Vector3f(-1f, 0f, 0f);
  Vector3f worldForward = new Vector3f(-1f, 0f, 0f);

  /**
   * Scratch values for the autopilot blend. tmpGain holds the signed squared or cubed gain, and
   * tmpFactor holds the linear factor for the current channel.
   */
  float tmpGain = 0f;
  float tmpFactor = 0f;

  /**
   * Set by attach after a successful setup and cleared by detach.
   */
  private boolean attached = false;

  /**
   * World positions of the two sampled body points from the previous updateWingSides call. Both
   * stay null until the first call seeds them.
   */
  Vector3f prevWingUp = null;
  Vector3f prevWingSide = null;

  /**
   * Degrees-to-radians factor (pi / 180). Dividing an angle by it converts radians back to
   * degrees.
   */
  float degToRad = 0.017453292f;

  /**
   * Start position chosen by initState. It is overwritten with the capture position when a
   * complete capture pose exists.
   */
  Point3f initPos = null;

  int frameCounter = 0;

  /**
   * Time accumulated by the free-flight modes so the info message refreshes about every 0.1 time
   * units.
   */
  float displayTimer = 0f;
  /**
   * Yaw accumulated from the rudder in the free-flight modes, at 2 radians per time unit at full
   * stick.
   */
  float heading = 0f;
  /**
   * 1 when the last coarse collision check reported a hard hit. It is shown in the info message
   * and cleared after display.
   */
  float collided = 0f;

  float spareOffset = 0f;
  float spareBias = 0f;
  float spareScale = 1f;
  float spareAngle = 0f;
  float spareHeight = 0f;

  // node used for the fine collision checks
  Node collisionModel = null;
  
  /**
   * Derives the log tag from the runtime class, fixes the model scale at 1, and builds the weight
   * vector from the planeData that the superclass constructor provides.
   */
  public PlaneModel4(FlightModel parent) {
    super(parent);

    logTag = logTag + getClass().getName();

    System.out.println("=>Constrictor "+ logTag);

    FlightModel owner = flight;
    setModelScale(1f);
    gravityVector3 = new Vector3f(0f, -planeData.modelMass * planeData.gravity, 0f);
  }


  // -----------------------------------------------------------------------
  @Override
  public void attach() {
    // The OrientationSnapshot created here is what nextFrame copies each frame. markAttached comes
    // last, so an exception leaves the attached flag unchanged and is only printed.
    try {
      System.out.println("=>PlaneModelV4 Attach " + logTag);
      
      // remove instructions that are temporarily overlaid during load
      flight.hideMessage();
      
      controls = new OrientationSnapshot(flight, this);
      initState(rigidBody, this);
      markAttached();
    }
    catch (Exception x) {
      x.printStackTrace();
    }
  }


  // -----------------------------------------------------------------------
  // Clear all data related to this object from the input
  @Override
  public void detach() {
    // Clears the flag first, then disposes the scene view when both the scene and its view exist.
    markDetached();
    if ((scene() != null) && (scene().getView() != null))
      scene().getView().dispose();
  }
  

  // -----------------------------------------------------------------------
  @Override
  public void nextFrame(Task task) {   
    // The scene updates before any early return, so the view keeps refreshing while the model is
    // held or paused.
    scene().update();
    // A thrInput or gearPosition of exactly 1 freezes the frame before any analysis, alert or
    // physics work.
    if (flight.thrInput == 1f)
      return;
    
    if (flight.gearPosition == 1f)
      return;

    // Needs the RotorSoundPlayer created by a load call.
    recordAnalysis();
    
    // One-shot request: the flag is cleared before saveParams, so each request saves once.
    if (flight.dataTask.saveRequest == 1f) {
      flight.dataTask.saveRequest = 0f;
      saveParams();
    }    
    // Advances the alert by the frame step and returns one event id. A message event shows the
    // text and, once analysis exists, sets its crash trigger, planeData.updateFactor and
    // flight.lift to 1; updateFactor 1 makes applyPropWash take its thrust from the rudder.
    float eventId = alert.update(flight.bias);
    if (eventId == alert.EVENT_MESSAGE) {
      flight.showMessage(alert.message);
      if (analysis != null) {
        analysis.crashTrigger = 1f;
        planeData.updateFactor = 1f;
        flight.lift = 1f;
      }
    }
    
    // A pause event ends the frame here, after the alert has already advanced.
    if (eventId == alert.EVENT_PAUSE)
      return;
    
    // A restart event resets the body to its start state, and the frame then continues from that
    // fresh state.
    if (eventId == alert.EVENT_RESTART)
      initState(rigidBody, this);
    
    try { 
      // a reset event restores the start state
      if ((task != null) && (task.kind == Task.KIND_RESET)) {
        // A reset task does the same as a restart event, and both can occur in one frame.
        initState(rigidBody, this);
      }
      
      // Controls are copied even before the model has loaded, so the snapshot stays current.
      controls.copyFromSource();

      if (!modelLoaded3)
        return;
      
      // Physics runs first, then the autopilot writes its output channels, then the camera is set
      // and the scene redrawn with the new pose.
      stepPhysics(flight, rigidBody, controls);
      applyAutoPilot();
      scene().setCamera(flight.ui.getCamera());
      scene().update();
    }
    catch (Exception x) {
      // An exception anywhere in the step is printed and ends the frame. The next frame starts
      // from whatever state was reached.
      System.out.println("next Frame exception="+x);
      x.printStackTrace();
    }  
  }
  
  // -----------------------------------------------------------------------
  private void computeThrottle() {  
    // Speed is clamped to maxSpeed, turned into the remaining fraction, and multiplied by the
    // throttle mapped from -1..1 to 0..1. For example, maxSpeed 20, speed 5 and throttle 0 give
    // (15 / 20) * 0.5 = 0.375, and any speed at or above maxSpeed gives 0.
    throttleFactor = Math.abs(rigidBody.speed);
    if (throttleFactor > planeData.maxSpeed)
      throttleFactor = planeData.maxSpeed;

    throttleFactor = (planeData.maxSpeed - throttleFactor) / planeData.maxSpeed;
    float a = (controls.throttle + 1) / 2;
    throttleFactor = throttleFactor * a;
  }

  
  // -------------------------------------------------------
  /**
   * Clear all forces
   */
  private void resetForces() {
    // Zeros every per-step force, including the inherited turbulence and waterLift. initState
    // calls it last so that a reset starts from no force.
    wingForce.scale(0);
    bodyForce.scale(0);
    rigidBody.dampingForce.scale(0f);
    liftForce.scale(0);
    gravityForce.scale(0);
    
    turbulence.scale(0);
    waterLift.scale(0);
  }
  
  // -----------------------------------------------------------------------
  private void stepPhysics(FlightModel flight, RigidBody body, OrientationSnapshot snapshot) {  
    // Apply position constraints prior to physics computations
    
    if ((this.planeData.specialMode) > 0f) { 
      // The free-flight modes (specialMode above 0) run their stick-driven update and collision
      // check here, because the later rotation and collision steps run only when specialMode is 0.
      checkCollisions();
      
      // holdSwitch selects flight.smoothing, and in this mode the menu is refreshed on every
      // frame.
      if (snapshot.holdSwitch == 1f)
        flight.smoothing = 1f;
      else
        flight.smoothing = 0f;   
      
      flight.mainMenu.refresh();
         
      // Applies the rotation step that the free-flight update just set.
      body.rotate(body.rotationStep);
      body.setPosition(body.position);
    }
    else {
      // On leaving the free-flight modes, smoothing is turned off and the menu refreshed, but only
      // on that change.
      if (flight.smoothing == 1f) {
        flight.smoothing = 0f;
        flight.mainMenu.refresh();
      }
    }
    
    // flight.ailInput stores the terrain height under the body here. computeDragForce, the ground
    // roll methods and applyWaterDrag compare heights against it.
    flight.ailInput = flight.mainMenu.groundHeight(body.position);
    
    // Contact handling runs before the forces, so turbulence and waterLift hold this frame's
    // values when they are summed.
    applyGroundCollision(flight, this, body, snapshot);    

    // the flight model only runs while no alert is active
    if (alert.state == 0f) { 
      // The verNumber 4 pipeline sets deflections in radians scaled by the percent settings. The
      // live coefficients are zeroed because none of the methods it calls reads them.
      if (this.planeData.verNumber == 4) {
        this.planeData.lift = 0f;
        this.planeData.aelCoefLive = 0f; 
        this.planeData.ruderCoefLive = 0f;

        // Order matters: coefficients, up axis, deflections, then throttle factor, because the
        // force methods after this read all four.
        resetWingPoints();
        computeUpAxis();
        applyWheelSpring(snapshot);
        computeThrottle();

        if (this.planeData.pitchAssist != 0f)
          applyPitchAssist();

        // copyDeltaForce runs before applyPropWash, so rigidBody.propForce receives the thrust
        // from the previous step.
        copyDeltaForce();
        applyPropWash(gravityForce);
        // Roll and yaw come from the wings and ailerons, pitch from the elevator, and yaw from the
        // rudder and body. Each reads the deflections set above.
        applyPitchRoll();
        applyStabilizerForce(); 
        applyFrontPlateForce();
        applyRollStability();
        applyYawStability();

        // rudderAileronMix, yawDragEnabled and groundRollEnabled act as switches: any nonzero
        // value enables the term.
        if (this.planeData.rudderAileronMix != 0f)
          applyLeftWingLift(body);

        if (this.planeData.yawDragEnabled != 0f)
          applyYawDrag(body);

        if (this.planeData.groundRollEnabled != 0f)
          applyCrosswindCorrection();
      }
      else {
        // The other pipeline scales the surface coefficients by the percent settings. For example,
        // elevatorCoef 1 and elevatorPercent 50 give lift 2 * 1 * 0.5 = 1.
        this.planeData.lift = 2f * this.planeData.elevatorCoef * (this.planeData.elevatorPercent / 100);
        this.planeData.aelCoefLive = 2f * this.planeData.aileronCoef * (this.planeData.aileronPercent / 100);      
        this.planeData.ruderCoefLive = 2f * this.planeData.rudderCoef * (this.planeData.rudderPercent / 100);    

        // Here the raw stick values become the deflections, and the live coefficients above do the
        // scaling.
        applyWheelSpringSimple(snapshot);
        computeThrottle();

        if (this.planeData.pitchAssist != 0f)
          applyPitchAssist();

        // Rate damping comes first, so the stability terms below add onto already damped rates.
        applyRudderDamping();
        copyDeltaForce();
        applyPropWash(gravityForce);
        applyWheelSteering();
        applyGearForce();
        applyRearPlateForce2();
        applyPitchStability();
        applyRollDamping2();

        // Plate forces apply for any verNumber of at least 1 that reaches this branch, which means
        // values other than 4.
        if (this.planeData.verNumber >= 1) {
          applyRearPlateForce();
          applyRearPlateForce3();
        }

        if (this.planeData.rudderAileronMix != 0f)
          applyTailLift(body);      

        if (this.planeData.yawDragEnabled != 0f)
          applyYawDrag(body);

        if (this.planeData.groundRollEnabled != 0f)
          applyGroundRoll();
      }
    }
        
    // apply ground contact forces    
    applyGroundContact(body);
    
    // Wall limits are enforced after the contact and rate changes but before the linear
    // integration.
    clampPosition();
    
    // A negative thermalFactor uses the last three body positions with the plain mass. Otherwise
    // the positions come from the history, three frames apart, with mass times thermalFactor and
    // larger gains.
    if (this.planeData.thermalFactor < 0f) {
      liftForce = windCalculator.compute(body.position, body.lastPosition, body.previousPosition, this.planeData.modelMass * 1f, flight.bias * 2f, 10f);  
      
      if (liftForce == null)
        liftForce = new Vector3f(0f,0f,0f);
    }
    else {
      // The history is fed every step, even before it is full.
      velocityHistory.add(body.position);
      
      if (velocityHistory.isFull())
        liftForce = windCalculator.compute(velocityHistory.get(2), velocityHistory.get(5), velocityHistory.get(8), this.planeData.modelMass * this.planeData.thermalFactor, flight.bias * 6f, 100f);   
      
      if (liftForce == null)
        liftForce = new Vector3f(0f,0f,0f);
    
      // There is no thermal lift within 0.5 above terrain, nor until the history holds 21 samples.
      if (flight.mainMenu.terrain.distanceAbove(body.position) < 0.5f)
        liftForce = new Vector3f(0f,0f,0f);
      
      if (!velocityHistory.isFull())
        liftForce = new Vector3f(0f,0f,0f);
      
      // For example, lift 2 and weight 10 give 0.2. applyPitchRoll uses this value one step later,
      // capped at maxThermalRatio.
      speedRatio2 = liftForce.length() / gravityVector3.length(); 
    }
    
    // NaN checks
    if (body.dampingForce.x != body.dampingForce.x) 
      body.dampingForce.x = 0f;  
    // A component that compares unequal to itself is NaN, so each one is reset to 0 before it can
    // spread into the velocity.
    if (body.dampingForce.y != body.dampingForce.y) 
      body.dampingForce.y = 0f;  
    if (body.dampingForce.z != body.dampingForce.z) 
      body.dampingForce.z = 0f; 
    
    // While capture is active, thermal lift is removed and angular rates x and z are zeroed,
    // leaving only y.
    if ((physics.capture != null) && (physics.capture.active==1f)) {
      liftForce.scale(0f);
      body.angularVelocity.x = 0f;
      body.angularVelocity.z = 0f;
    }
        
    // During an alert the aerodynamic and lift forces are cleared, but weight, damping, turbulence
    // and waterLift still act, so the body keeps falling and settling.
    if (alert.state != 0f) {
      // reset all forces as they queue up else
      wingForce.scale(0);
      bodyForce.scale(0);
      liftForce.scale(0);
      gravityForce.scale(0);
    }

    // Sums all linear forces. Each contributor must already hold this step's value or zero.
    body.totalForce.x = gravityForce.x + wingForce.x + bodyForce.x + gravityVector3.x + body.dampingForce.x + liftForce.x + turbulence.x + waterLift.x;
    body.totalForce.y = gravityForce.y + wingForce.y + bodyForce.y + gravityVector3.y + body.dampingForce.y + liftForce.y + turbulence.y + waterLift.y;
    body.totalForce.z = gravityForce.z + wingForce.z + bodyForce.z + gravityVector3.z + body.dampingForce.z + liftForce.z + turbulence.z + waterLift.z;
        
    // a = F / m with modelMass, which must be nonzero.
    body.acceleration.x = body.totalForce.x / this.planeData.modelMass;   
    body.acceleration.y = body.totalForce.y / this.planeData.modelMass;
    body.acceleration.z = body.totalForce.z / this.planeData.modelMass; 

    // Explicit Euler step: velocity += acceleration * bias.
    body.velocityDelta.set(body.acceleration);
    body.velocityDelta.scale(flight.bias);
    
    body.velocity.add(body.velocityDelta);

    // Each velocity component is capped to -100..100 independently.
    if (body.velocity.x > 100f) 
      body.velocity.x = 100f;    
    if (body.velocity.y > 100f) 
      body.velocity.y = 100f;  
    if (body.velocity.z > 100f) 
      body.velocity.z = 100f;  
    
    if (body.velocity.x < -100f) 
      body.velocity.x = -100f;    
    if (body.velocity.y < -100f) 
      body.velocity.y = -100f;  
    if (body.velocity.z < -100f) 
      body.velocity.z = -100f;      
    
    // Drag enters as a displacement term added to the velocity rather than as a summed force, and
    // it is also stored in groundForce.
    Vector3f drag = computeDragForce();
    
    body.groundForce.set(drag);
    
    body.displacement.set(body.velocity);
    body.displacement.add(drag);
    
    // For example, velocity (10,0,0), drag (-1,0,0) and bias 0.02 move the body 0.18 along x.
    body.displacement.scale(flight.bias); 
    
    // keep last positions
    body.previousPosition.set(body.lastPosition);
    // The position history shifts before the move, so lastPosition is the pre-move point used for
    // the measured velocity below.
    body.lastPosition.set(body.position); 
    
    // Only the normal mode integrates position here; the free-flight modes set it themselves.
    if (this.planeData.specialMode == 0f)
      body.position.add(body.displacement);
    
    // Measured velocity equals the actual displacement divided by bias, so a move of 0.5 in a step
    // of 0.02 gives 25. It can differ from body.velocity when position was not integrated here.
    body.linearVelocity.x = body.position.x - body.lastPosition.x;
    body.linearVelocity.y = body.position.y - body.lastPosition.y;
    body.linearVelocity.z = body.position.z - body.lastPosition.z;
    
    body.linearVelocity.scale(1/flight.bias);
    
    body.speed = (float) Math.sqrt((body.linearVelocity.x * body.linearVelocity.x) + (body.linearVelocity.y * body.linearVelocity.y) + (body.linearVelocity.z * body.linearVelocity.z)); 
    
    // The negated measured velocity, smoothed, becomes the damping force in the next step's sum.
    body.dampingForce.x = -body.linearVelocity.x;
    body.dampingForce.y = -body.linearVelocity.y;
    body.dampingForce.z = -body.linearVelocity.z;
    
    smoother.filter(body.dampingForce);

    // clamp down of rotation velocities as it makes the model a bit more controllable and stable
    float rotationRatio = 5f;
    float r = 3f;
    // After all contributions, angular rates are capped per axis to planeData.maxRateX, maxRateY
    // and maxRateZ.
    if (body.angularVelocity.x > this.planeData.maxRateX) 
      body.angularVelocity.x = this.planeData.maxRateX;
    if (body.angularVelocity.x < -this.planeData.maxRateX) 
      body.angularVelocity.x = -this.planeData.maxRateX;    
    if (body.angularVelocity.y > this.planeData.maxRateY) 
      body.angularVelocity.y = this.planeData.maxRateY;
    if (body.angularVelocity.y < -this.planeData.maxRateY) 
      body.angularVelocity.y = -this.planeData.maxRateY;   
    if (body.angularVelocity.z > this.planeData.maxRateZ) 
      body.angularVelocity.z = this.planeData.maxRateZ;
    if (body.angularVelocity.z < -this.planeData.maxRateZ) 
      body.angularVelocity.z = -this.planeData.maxRateZ;   
    
    // The applied rotation step comes from the smoothed angular velocity and the step size.
    body.rotationStep = smoother.smoothRotation(body.angularVelocity, flight.bias);
    
    // get closer to wing up (auto level) while floating on water
    float f0 = 0.1f;
    
    // Water self-leveling runs only when waterLift is nonzero, that is, when applyWaterLanding
    // produced buoyancy this step.
    if (waterLift.length() > 0f) {
      
      Vector3f wingUp = new Vector3f(this.planeData.uprightAxis);
      
      Vector3f up = new Vector3f(0f,1f,0f);
      
      // The inverse rotation brings world up into body space so it can be compared with
      // planeData.uprightAxis.
      Matrix3f m = new Matrix3f();
      
      m.set(body.getRotationMatrix());
      m.invert();
      m.transform(up);

      // Leveling strength grows with buoyancy but is clamped to 1..8.
      float spareLength = waterLift.length();
      
      if (spareLength < 1f)
        spareLength = 1f;
      
      if (spareLength > 8f) 
        spareLength = 8f;
      
      // The z mismatch drives rate x with gain 0.8, and the x mismatch drives rate z with gain
      // 0.2.
      float y = (-up.z + wingUp.z) * 0.8f;
      float x = (-up.x + wingUp.x) * 0.2f;
      
      // Within 45 degrees of upright the rates push toward upright; beyond that the signs flip.
      if (wingUp.angle(up) < (Math.PI / 4)) {
        body.angularVelocity.z = 1f * body.angularVelocity.z + f0 * x * spareLength;
        body.angularVelocity.x = 1f * body.angularVelocity.x - f0 * y * spareLength;
      }
      else {
        // plane turned over on the water
        if ((((wingUp.angle(up) * 180f) / (float) Math.PI) > 170f) && (alert.state == 0f)) {
          // Past 170 degrees with no alert active, a wet-crash alert is raised, vertical speed is
          // zeroed, and the step ends before rotation and the final collision check.
          alert.reset();
          alert.delay = 1.5f;
          alert.displayTime = 2f;
          alert.impactVelocity = body.velocity.y;
          alert.impactSpeed = body.speed;
          alert.message = "Your plane is upside down and quite wet now...";
          alert.trigger();
          body.velocity.y = 0f;
          return;
        }
       
        body.angularVelocity.z = 1f * body.angularVelocity.z - f0 * x * spareLength;
        body.angularVelocity.x = 1f * body.angularVelocity.x + f0 * y * spareLength;
      }
        
      // Within 22.5 degrees of upright, rates x and z lose 5 percent per step so the leveling
      // settles.
      if (wingUp.angle(up) < (Math.PI / 8)) {
        body.angularVelocity.z = 1f * body.angularVelocity.z * 0.95f;
        body.angularVelocity.x = 1f * body.angularVelocity.x * 0.95f;
      }
    }

    // -----------------------------------------------------
    // set the position of the body
    // -----------------------------------------------------
    if (this.planeData.specialMode == 0f)
      body.rotate(body.rotationStep);
    
    // The position is pushed to the body even in the free-flight modes.
    body.setPosition(body.position);
    // Cleared at the end of each completed step.
    body.impactFlag = 0f;
    
    // One more collision check
    if (this.planeData.specialMode == 0f)
      checkCollisions();    
  }

  
  
  // -------------------------------------------------------
  /**
   * Compute the drag force, reduced when the model is close to the ground
   */
  private Vector3f computeDragForce() {
    // The controls holder is updated first so that dragForce reflects this frame.
    controlsHolder().update(flight);
    
    Vector3f drag = new Vector3f(controlsHolder().dragForce);
    drag.scale(-1f);
  
    // A point within 0.1 above the terrain height in flight.ailInput counts as touching.
    float t0 = flight.ailInput + 0.1f;
    
    // If any gear point is low, vertical drag is multiplied by 0.36 and the rest by 0.6.
    if ((rigidBody.groundContact.contactPoints[rigidBody.groundContact.noseGearIndex].y < t0) || (planeData.contactPoints[rigidBody.groundContact.leftGearIndex].y < t0) || (rigidBody.groundContact.contactPoints[rigidBody.groundContact.rightGearIndex].y < t0)) { 
      drag.y = drag.y * 0.6f;
      drag.scale(0.6f);
    }
    
    float t1 = flight.ailInput + 0.1f;

    // Reductions stack. With all three gear points within 0.05 of the ground, horizontal drag ends
    // at 0.6 * 0.4 * 0.4 * 0.4 = 0.0384 of its value and vertical drag at 0.02304.
    if ((rigidBody.groundContact.contactPoints[rigidBody.groundContact.noseGearIndex].y < t1) && (planeData.contactPoints[rigidBody.groundContact.leftGearIndex].y < t1)) {
      drag.scale(0.4f);    
    }    
    
    if ((rigidBody.groundContact.contactPoints[rigidBody.groundContact.noseGearIndex].y < t1) && (planeData.contactPoints[rigidBody.groundContact.rightGearIndex].y < t1)) {
      drag.scale(0.4f);    
    }
    
    float t2 = flight.ailInput + 0.05f;
    if ((rigidBody.groundContact.contactPoints[rigidBody.groundContact.noseGearIndex].y < t2) && (planeData.contactPoints[rigidBody.groundContact.leftGearIndex].y < t2) && (rigidBody.groundContact.contactPoints[rigidBody.groundContact.rightGearIndex].y < t2)) {
      drag.scale(0.4f);    
    } 
    
    return drag;
  }
  
  // ---------------------------------------------
  /**
   * Compute autopilot controls based on current settings and model position. It is assumed that the controls are wired
   * to the dataTask.
   */
  private void applyAutoPilot() {
    // With the helper enabled, each output first copies its input. The chosen mode then blends
    // correction terms into throttle, roll and pitch, while yaw, gear and flap stay as copied.
    if (planeData.helper.enabled == 1f) {
      flight.autoPilotActive = 1f;
      
      flight.dataTask.rollOut = flight.dataTask.rollIn;
      flight.dataTask.throttleOut = flight.dataTask.throttleIn;
      flight.dataTask.pitchOut = flight.dataTask.pitchIn;
      flight.dataTask.yawOut = flight.dataTask.yawIn;
      flight.dataTask.gearOut = flight.dataTask.gearIn;
      flight.dataTask.flapOut = flight.dataTask.flapIn;
      
      if (planeData.helper.mode == 0f) {
        
        // Blend rule: out = axis * coef * tmpGain + in * (1 - tmpGain * gain), where tmpGain is
        // sign times gain squared. A gain of 0.5 gives tmpGain 0.25 and keeps 0.875 of the input;
        // a gain of 1 replaces the input entirely.
        tmpGain = signOf(planeData.helper.throttleGain) * planeData.helper.throttleGain * planeData.helper.throttleGain;
        flight.dataTask.throttleOut = (upAxis.z * planeData.helper.throttleCoef * tmpGain) + (flight.dataTask.throttleIn * (1f - (tmpGain * planeData.helper.throttleGain))); 

        tmpGain = signOf(planeData.helper.rollGain) * planeData.helper.rollGain * planeData.helper.rollGain;
        flight.dataTask.rollOut = (-upAxis.x * planeData.helper.rollCoef * tmpGain) + (flight.dataTask.rollIn * (1f - (tmpGain * planeData.helper.rollGain)));

        tmpGain = signOf(planeData.helper.pitchGain) * planeData.helper.pitchGain * planeData.helper.pitchGain;
        flight.dataTask.pitchOut = (-upAxis.z * planeData.helper.pitchCoef * tmpGain) + (flight.dataTask.pitchIn * (1f - (tmpGain * planeData.helper.pitchGain)));
      }

      
      if (planeData.helper.mode == 1f) {
        // Mode 1 expresses world up in body space, and the direction from the body toward the
        // origin in body space.
        worldUp.set(0f,1f,0f);

        rigidBody.getInverseRotation().transform(worldUp);
        
        noseAxis.set(-rigidBody.position.x,-rigidBody.position.y,-rigidBody.position.z);
        noseAxis.normalize();
        rigidBody.getInverseRotation().transform(noseAxis);      
        
        // Measures the angle between body-space world up and (-1,0,0) in degrees; the hover helper
        // engages below 45.
        tmpGain = worldUp.angle(worldForward) ;
        tmpGain = (tmpGain * 180f) / (float) Math.PI;
        
        // add the message "autopilot engaged"
        if (Math.abs(tmpGain) < 45f) {
          flight.title = flight.baseTitle + " - Hover Auto Pilot Engaged";
          
          // handle special case where the plane is face up
          if (Math.abs(tmpGain) < 10f) {
            
            // Within 10 degrees, throttle is blended only when throttleGain exceeds 0.5, using a
            // cubic gain. A throttleGain of 0.8 gives a = 0.31 and tmpGain of about 0.0298,
            // keeping about 0.976 of the input.
            if (planeData.helper.throttleGain > 0.5f) {
              float a = planeData.helper.throttleGain - 0.49f;
              tmpGain = signOf(planeData.helper.throttleGain) * a * a * a;
              tmpFactor = a;
              flight.dataTask.throttleOut = (noseAxis.z * planeData.helper.throttleCoef * tmpFactor) + (flight.dataTask.throttleIn * (1f - (tmpGain * planeData.helper.throttleGain)));
              flight.title = flight.baseTitle + " - Hover Auto Pilot, Face Up Engaged"; 
            }
          }
          else {
            // Between 10 and 45 degrees, throttle uses the squared blend against worldUp.z.
            tmpGain = signOf(planeData.helper.throttleGain) * planeData.helper.throttleGain * planeData.helper.throttleGain;
            flight.dataTask.throttleOut = (worldUp.z * planeData.helper.throttleCoef * tmpGain) + (flight.dataTask.throttleIn * (1f - (tmpGain * planeData.helper.throttleGain)));
          }

          tmpGain = signOf(planeData.helper.rollGain) * planeData.helper.rollGain * planeData.helper.rollGain;
          // Roll blends against -worldUp.y using the squared roll gain.
          flight.dataTask.rollOut = (-worldUp.y * planeData.helper.rollCoef * tmpGain) + (flight.dataTask.rollIn * (1f - (tmpGain * planeData.helper.rollGain)));
          
          if (Math.abs(tmpGain) > 10f)
            ;
          else {
            // Pitch uses the linear pitchGain on worldUp.z, but the squared gain for the input
            // weight.
            tmpGain = signOf(planeData.helper.pitchGain) * planeData.helper.pitchGain * planeData.helper.pitchGain;
            tmpFactor = planeData.helper.pitchGain;

            flight.dataTask.pitchOut = (worldUp.z * planeData.helper.pitchCoef * tmpFactor) + (flight.dataTask.pitchIn * (1f - (tmpGain * planeData.helper.pitchGain)));
          }
        }
        else
          flight.title = flight.baseTitle;
        
      }
    }
    else
      flight.autoPilotActive = 0f;
  }

  
  // -----------------------------------------------------
  @Override
  public Dimensions getHelper() {
    // Returns null when no planeData exists.
    if (planeData == null)
      return null;
    else
      return planeData.helper;
  }

  
  // -------------------------------------------
  @Override
  public void setHelper(Dimensions newHelper) {
    // Replacing the helper reapplies it to the channel map and configuration so the new settings
    // take effect.
    if (planeData == null)
      return;
    
    planeData.helper = newHelper;
    planeData.applyHelper(flight.channelMap, flight.channelConfig);
  }
  
  /**
   * Mirrors the body state into the analysis player on each processed frame, so it depends on a
   * prior load.
   */
  private void recordAnalysis() {
    analysis.velocity.set(rigidBody.linearVelocity);
    analysis.position.set(rigidBody.position);
    
    analysis.loadFactor = planeData.loadFactor;
    analysis.throttle = controls.throttle;
  }
  
  // -----------------------------------------------------
  // mark object as being attached
  private void markAttached() {
    attached = true;
  }

  // -----------------------------------------------------
  // mark object as not being attached...
  private void markDetached() {
    attached = false;
  }

  // -------------------------------------------
  // returns true if this scene object is attached
  private boolean isAttached() {
    return attached;
  }

  
  // ---------------------------------------------
  private int signOf(float y) {
    // Zero counts as negative and returns -1.
    if (y > 0f)
      return 1;
    else
      return -1;
  }
  
  
  private void applyGroundLimit(RigidBody ub) {
  }
  

  // ------------------------
  /**
   * Place constraint on position and velocity so the object does not hit walls or ground...
   */
  private void clampPosition() {
    
    // if an alert dialog is open ignore so it is not painted over
    if (alert.state != 0f)
      return;
    
    // A bounceFactor of 1 reverses the velocity component at the wall at full magnitude.
    float bounceFactor = 1f;
    float crashTrigger = 0f;
          
    // For each face of the menu box, position is clamped, the normal velocity reflected and the
    // others scaled by 0.9 (0.7 for z faces). Hitting minX with velocity (-4,2,1) leaves
    // (4,1.8,0.9).
    if (rigidBody.position.x < flight.mainMenu.minX) {
      rigidBody.position.x = flight.mainMenu.minX;

      rigidBody.velocity.x = -bounceFactor * rigidBody.velocity.x;
      rigidBody.velocity.y = rigidBody.velocity.y * 0.9f;
      rigidBody.velocity.z = rigidBody.velocity.z * 0.9f;
      crashTrigger = 1f;
    }
    
    if (rigidBody.position.x > flight.mainMenu.maxX) {
      rigidBody.position.x = flight.mainMenu.maxX;
      rigidBody.velocity.x = -bounceFactor * rigidBody.velocity.x;
      rigidBody.velocity.y = rigidBody.velocity.y * 0.9f;
      rigidBody.velocity.z = rigidBody.velocity.z * 0.9f;
      crashTrigger = 1f;
    }
    
    if (rigidBody.position.y < flight.mainMenu.minY) {
      rigidBody.position.y = flight.mainMenu.minY;
      rigidBody.velocity.y = -bounceFactor * rigidBody.velocity.y;
      rigidBody.velocity.x = rigidBody.velocity.x * 0.9f;
      rigidBody.velocity.z = rigidBody.velocity.z * 0.9f;
      
      crashTrigger = 1f;
    }
    
    if (rigidBody.position.y > flight.mainMenu.maxY) {
      rigidBody.position.y = flight.mainMenu.maxY;
      rigidBody.velocity.y = -bounceFactor * rigidBody.velocity.y;
      rigidBody.velocity.x = rigidBody.velocity.x * 0.9f;
      rigidBody.velocity.z = rigidBody.velocity.z * 0.9f;
      
      crashTrigger = 1f;
    }
    
    if (rigidBody.position.z < flight.mainMenu.minZ) {
      rigidBody.position.z = flight.mainMenu.minZ;
      rigidBody.velocity.z = -bounceFactor * rigidBody.velocity.z;
      rigidBody.velocity.y = rigidBody.velocity.y * 0.7f;
      rigidBody.velocity.x = rigidBody.velocity.x * 0.7f;
      
      crashTrigger = 1f;
    }
    
    if (rigidBody.position.z > flight.mainMenu.maxZ) {
      rigidBody.position.z = flight.mainMenu.maxZ;
      rigidBody.velocity.z = -bounceFactor * rigidBody.velocity.z;
      rigidBody.velocity.y = rigidBody.velocity.y * 0.7f;
      rigidBody.velocity.x = rigidBody.velocity.x * 0.7f;
      
      crashTrigger = 1f;
    }
    
    // Any face hit with no alert open raises a wall-crash alert and sets a random spin of 3..6
    // around x, 6..10 around y and 5..7 around z.
    if ((crashTrigger == 1f) && (alert.state == 0f)) {
      alert.reset();
      alert.delay = 1.5f;
      alert.displayTime = 2f;
      alert.impactVelocity = rigidBody.velocity.y;
      alert.impactSpeed = rigidBody.speed;
      alert.message = "Model crashed -  Wall hit";
      alert.trigger();
      
      rigidBody.angularVelocity.x = 3f + (float) Math.random() * 3f;
      rigidBody.angularVelocity.y = 6f + (float) Math.random() * 4f;
      rigidBody.angularVelocity.z = 5f + (float) Math.random() * 2f;
      return;
    }
    
  }

  // -------------------------------------------
  private void applyPropWash(Vector3f modelForce) {
    float ofs = 0f;

    // get model velocity in model space
    Vector3f v = new Vector3f(rigidBody.linearVelocity);  
    // Velocity is taken into model space, where forward is -x, and backward motion counts as zero
    // forward speed.
    rigidBody.getInverseWorldMatrix().transform(v);
    
    // forward speed
    float a = -v.x;
    if (a < 0f)
      a = 0f;
    
    // Throttle -1..1 maps to 0..1, scaling both the wash distance and the force.
    float c = (controls.throttle + 1f) / 2f;
    float pwd = 0f;
    
    float washDistance = planeData.propWashDistance * c;   // prop wash distance in meters
    float washForce = planeData.propWashForce * c;
    
    float maxForce;
    // Force falls linearly with forward speed and vanishes at the wash distance: distance 10,
    // force 4 and forward speed 5 give 2. At a throttle fraction of 0 the distance is 0, so the
    // branch yields 0 without dividing.
    if (a < washDistance)
      maxForce = (1f - a / washDistance) * washForce;
    else
      maxForce = 0f;

    // A pressed key replaces the thrust with 0.2.
    if (flight.keys.pressed(0f) > 0)
      maxForce = 0.2f;
    
    // With updateFactor 1, set by water stalls and alert messages, thrust comes only from rudder
    // deflection times 5.
    if (planeData.updateFactor == 1f)
      maxForce = Math.abs(controls.rudder) * 5f;
    
    // adjust model force and convert back to world space
    Vector4f w = new Vector4f(-maxForce, 0f, 0f, 0f);
    // The model-space thrust along -x is rotated into world space and written into the caller's
    // vector.
    rigidBody.getWorldMatrix().transform(w);

    modelForce.x = w.x;
    modelForce.y = w.y;
    modelForce.z = w.z;
  }

  private void applyExtraForce(Vector3f a) {
    
  }

  private void resetExtraForce(Vector3f a) {
    new Vector3f(0f, 0f, 0f);
  }
  
  // returns a measure of how fast the craft is moving in terms of the prop wash force
  private float groundSpeed() {
    // Full throttle at standstill gives thrust equal to propWashForce, and therefore a result of
    // 1.
    return forwardSpeed() / planeData.propWashForce;
  } 
  
  private void applyGroundRoll() {
    // Acts only when the body is at least 1 above the terrain height.
    if (rigidBody.position.y < (flight.ailInput + 1f))
      return;
    
    Vector3f a = new Vector3f(0f,1f,0f);
    rigidBody.getWorldMatrix().transform(a);
    // c is 0 with the wings level and 1 on edge, and it scales the roll push.
    float c = 1f - Math.abs(a.y);
    
    // Adds roll rate when the throttle exceeds 10 percent and speed is below groundRollLimit.
    if ((((controls.throttle + 1f) / 2f) > 0.1f) && (rigidBody.speed < planeData.groundRollLimit)) {
      rigidBody.angularVelocity.x = rigidBody.angularVelocity.x + groundSpeed() * 0.2f * throttleFactor * planeData.groundRollCoef * c;
    }
  }

  // --------------------------------------------------------
  private void applyCrosswindCorrection() {
    if (rigidBody.position.y < (flight.ailInput + 1f))
      return;
    
    Vector3f a = new Vector3f(0f,1f,0f);
    rigidBody.getWorldMatrix().transform(a);
    float c = 1f - Math.abs(a.y);

    if ((((controls.throttle + 1f) / 2f) > 0.1f) && (rigidBody.speed < planeData.maxSpeed)) {
      // e is speed over minFlightSpeed, capped at 1, so the push fades to zero at flight speed.
      // minFlightSpeed 10 and speed 4 give 0.6 * 0.2 * coef * c.
      float e = rigidBody.linearVelocity.length() / rigidBody.groundContact.minFlightSpeed;
      
      if (e > 1f)
        e = 1f;
      
      rigidBody.angularVelocity.x = rigidBody.angularVelocity.x + (1f - e) * 0.2f * planeData.groundRollCoef * c;

      // The resulting roll rate is clamped to plus or minus groundRollLimit.
      if (rigidBody.angularVelocity.x > planeData.groundRollLimit)
        rigidBody.angularVelocity.x = planeData.groundRollLimit;
      if (rigidBody.angularVelocity.x < -planeData.groundRollLimit)
        rigidBody.angularVelocity.x = -planeData.groundRollLimit;
    }
  }

  
  // ------------------------------------------------------
  private void copyDeltaForce() {
    // Copies the current prop thrust into the rigid body's propForce.
    rigidBody.propForce.set(gravityForce);
  }    

  // ---------------------------------------
  // compare the motion of both wing sides
  private void updateWingSides() {
    // Tracks two body-fixed points one unit along +z and -z in world space and compares their
    // speeds.
    Vector3f wingSide = new Vector3f(0f,0f,1f);
    Vector3f wingUp = new Vector3f(0f,0f,-1f);
    
    rigidBody.getWorldMatrix().transform(wingSide);
    rigidBody.getWorldMatrix().transform(wingUp);
    
    wingSide.add(rigidBody.getPosition());
    wingUp.add(rigidBody.getPosition());
    
    // The first call only seeds the previous points and returns.
    if (prevWingUp == null) {
      prevWingUp = new Vector3f();
      prevWingSide = new Vector3f();
      
      prevWingUp.set(wingSide);
      prevWingSide.set(wingUp);
      return;
    }
    
    Vector3f m = new Vector3f();
    Vector3f n = new Vector3f();
    // m is the motion of the +z point, which is stored in prevWingUp, and n that of the -z point;
    // both become speeds once divided by bias.
    m.x = wingSide.x - prevWingUp.x;
    m.y = wingSide.y - prevWingUp.y;
    m.z = wingSide.z - prevWingUp.z;
    
    n.x = wingUp.x - prevWingSide.x;
    n.y = wingUp.y - prevWingSide.y;
    n.z = wingUp.z - prevWingSide.z;
    
    m.scale(1/flight.bias);
    n.scale(1/flight.bias);
    
    float t0 = m.length();
    float t1 = n.length();
    
    prevWingUp.set(wingSide);
    prevWingSide.set(wingUp);
    
    // Speeds are floored at 1, so slow motion gives a ratio near 1.
    if (t0 < 1f)
      t0 = 1f;
    if (t1 < 1f)
      t1 = 1f;
    
    float f1 = -1f;
    float t2 = 0.5f;
    float f2;
    
    // When one point moves less than half as fast as the other, the roll rate is nudged by 0.001:
    // plus when the -z point is faster, minus otherwise. Speeds 3 and 1 give a ratio of 0.33 and a
    // change of -0.001.
    if (t1 > t0) {
      f1 = -f1;
      f2 = t0 / t1;
    }
    else
      f2 = t1 / t0;
    
    if (f2 < t2) {
      rigidBody.angularVelocity.x = rigidBody.angularVelocity.x + 0.001f * f1; 
    }
  }
  

  // ---------------------------------------
  // applies steering force and yaw from wings and ailerons
  private void applyWheelSteering() {
    
    // Used by the non-4 pipeline: the wing lift difference becomes a roll change scaled by
    // wingRollCoef / rollInertia and clamped to maxRoll.
    leftWing.computeForces(rigidBody);
    rightWing.computeForces(rigidBody);    
    
    float fx = 0f;
    float fz = (rightWing.lift - leftWing.lift) * 0.001f * planeData.wingRollCoef / planeData.rollInertia;
    
    rigidBody.angularVelocity.x = rigidBody.angularVelocity.x + (1f * fz);
    
    if (rigidBody.angularVelocity.x > planeData.maxRoll)
      rigidBody.angularVelocity.x = planeData.maxRoll;
    if (rigidBody.angularVelocity.x < -planeData.maxRoll)
      rigidBody.angularVelocity.x = -planeData.maxRoll;
    
    // apply rotation due to aileron forces    
    leftAileron.updateDeflection(rigidBody);
    // Each aileron updates its deflection before its forces are computed.
    leftAileron.computeForces(rigidBody);
    
    rightAileron.updateDeflection(rigidBody);
    rightAileron.computeForces(rigidBody);
    
    // The aileron vertical lift difference becomes a term on rate x, scaled by aelCoefLive and
    // aileronYawCoef.
    float yawForce = (rightAileron.liftVector.y - leftAileron.liftVector.y) * 0.01f * planeData.aelCoefLive * planeData.aileronYawCoef;
    fx = (rightAileron.controlVector.y - leftAileron.controlVector.y) * 0.0002f * throttleFactor * planeData.aileronRollCoef;
    
    yawForce = yawForce / planeData.rollInertia;
    fx = fx / planeData.rollInertia;

    // A stick term proportional to aileron, step and throttleFactor, added below through
    // throttleFactor again.
    float f_touchDown = 600f * controls.aileron * planeData.aileronRollCoef * flight.bias / planeData.rollInertia;
   
    // add touch down force
    Vector3f bodyXAxis = new Vector3f(1f,0f,0f);
    rigidBody.getWorldMatrix().transform(bodyXAxis);
    // levelFactor grows as the body x axis levels out. A NaN result becomes 0, and it is also 0
    // while floating.
    float levelFactor = SceneUtil.biasCurve(0.4f, 1f - Math.abs(bodyXAxis.y));
    if (levelFactor != levelFactor)
      levelFactor = 0f;
    
    if (waterLift.y != 0f)
      levelFactor = 0f;

    // Roll rate is rebuilt from the damped current rate plus the aileron terms and the main wing's
    // z center times touchDownCoef, then clamped again.
    rigidBody.angularVelocity.x = (planeData.rollDamping * rigidBody.angularVelocity.x) + (1f * yawForce) + (f_touchDown * throttleFactor) + (mainWing.center.z * planeData.touchDownCoef * levelFactor);
    
    if (rigidBody.angularVelocity.x > planeData.maxRoll)
      rigidBody.angularVelocity.x = planeData.maxRoll;
    if (rigidBody.angularVelocity.x < -planeData.maxRoll)
      rigidBody.angularVelocity.x = -planeData.maxRoll;
    
    // create yaw due to rebalance
    Vector3f wingForce = leftWing.dragVector; 
    Vector3f wingForce2 = rightWing.dragVector;
    
    // The difference in the wings' x drag becomes a yaw change over yawInertia.
    float fy = -((wingForce.x - wingForce2.x) * 0.004f * planeData.yawBalanceCoef) / planeData.yawInertia;
    
    rigidBody.angularVelocity.y = rigidBody.angularVelocity.y + fy;
  }
  

  
  // -----------------------------------------------------------------------------------------
  private void computeUpAxis() {   
    // upAxis is reset first because the transform works in place.
    upAxis.set(0f,1f,0f);
    rigidBody.getInverseRotation().transform(upAxis);
  }
  
  
  // -----------------------------------------------------------------------------------------
  // Compute and apply pitch and roll forces due to the tilt of the main wing and ailerons 
  private void applyPitchRoll() {
    // verNumber 4 roll: aerodynamic forces for wings and ailerons, plus aileron control forces.
    leftWing.computeAeroForces(rigidBody);
    rightWing.computeAeroForces(rigidBody);
    
    leftAileron.computeAeroForces(rigidBody);
    rightAileron.computeAeroForces(rigidBody);
    
    leftAileron.computeControlForces(rigidBody);
    rightAileron.computeControlForces(rigidBody);
    
    float f_touchDown = 0f;
    float fz;
    
    // detect flip over
    if (((rightWing.dragVector.y > 0f) && (leftWing.dragVector.y < 0f)) || ((rightWing.dragVector.y < 0f) && (leftWing.dragVector.y > 0f))) {
      // Wings whose vertical drag has opposite signs produce a roll term. Same signs give none
      // here, but they feed the yaw balance below.
      fz = (rightWing.dragVector.y - leftWing.dragVector.y) * 0.001f * planeData.wingRollCoef;
    }
    else
      fz = 0f;
    
    fz = fz / planeData.rollInertia;
 
    // apply aileron yaw forces
    float aileronYaw = (rightAileron.liftVector.y + (rightAileron.dragVector.y * planeData.aileronLiftMix) - (leftAileron.liftVector.y + (leftAileron.dragVector.y * planeData.aileronLiftMix)));
    // Aileron lift plus drag, mixed by aileronLiftMix and differenced between sides, becomes a
    // roll-rate term.
    aileronYaw = aileronYaw * 0.0001f * planeData.aileronYawCoef / planeData.rollInertia;
      
    // apply aileron roll forces 
    float aileronRoll = (rightAileron.controlVector.y - leftAileron.controlVector.y) * 0.00004f * planeData.aileronRollCoef / planeData.rollInertia; 
    
    // add touch down force
    Vector3f bodyXAxis = new Vector3f(1f,0f,0f);
    rigidBody.getWorldMatrix().transform(bodyXAxis);

    // levelFactor reflects how level the body x axis is, and it scales both the touch-down roll
    // and the yaw balance.
    float levelFactor = SceneUtil.biasCurve(0.4f, 1f - Math.abs(bodyXAxis.y)); 
    
    // Uses speedRatio2 from the previous step, capped at maxThermalRatio.
    float liftRatio = speedRatio2;
    if (liftRatio > planeData.maxThermalRatio)
      liftRatio = planeData.maxThermalRatio;
    
    // The touch down term grows with last frame's lift ratio, capped at maxThermalRatio; for
    // example, a ratio of 0.25 makes it 1.25 times larger.
    float touchDownRoll = 0.0001f * levelFactor * (1f + liftRatio) * planeData.touchDownCoef / planeData.rollInertia;
    
    // There is no touch-down roll while floating.
    if (waterLift.y != 0f) {
      touchDownRoll = 0f;
    }

    // determine rotation due to balance around z axis
    Vector3f wingForce3 = leftWing.dragVector;
    Vector3f wingForce1 = rightWing.dragVector;

    float balanceYaw = 0f;
    
    // When both wings are pushed the same way, their vertical drag difference gives a yaw term,
    // reversed when the body is inverted.
    if (((wingForce3.y > 0f) && (wingForce1.y > 0f)) || ((wingForce3.y < 0f) && (wingForce1.y < 0f))) {
      balanceYaw = (wingForce1.y - wingForce3.y) * 0.004f * planeData.yawBalanceCoef;
      
      if (upAxis.y < 0f)
        balanceYaw = -balanceYaw;
    }
    
    float fy = -balanceYaw / planeData.yawInertia;
    
    rigidBody.angularVelocity.y = rigidBody.angularVelocity.y + fy * levelFactor;
    
    // Roll rate = rollDamping * rate plus the flip, aileron and touch-down terms, then clamped to
    // maxRoll.
    rigidBody.angularVelocity.x = (planeData.rollDamping * rigidBody.angularVelocity.x) + (fz * 1f) + (aileronYaw * 1f) + (aileronRoll * 1f) + (f_touchDown * 0f) + (touchDownRoll * 1f);
    
    if (rigidBody.angularVelocity.x > planeData.maxRoll)
      rigidBody.angularVelocity.x = planeData.maxRoll;
    if (rigidBody.angularVelocity.x < -planeData.maxRoll)
      rigidBody.angularVelocity.x = -planeData.maxRoll;
  }
  

  // -------------------------------------------
  // return forward speed from local coords
  private float forwardSpeed() {
    // Returns the prop thrust held in gravityForce, taken into model space, where forward is -x.
    Vector3f v = new Vector3f(gravityForce);  
    rigidBody.getInverseWorldMatrix().transform(v);
    return -v.x;
  }
  
  
  // ---------------------------------------
  /**
   * Compute the main wing force
   */
  private void applyGearForce() {
    // Non-4 wing force: force only, without the moment.
    mainWing.computeForces(rigidBody);
    wingForce.set(mainWing.force);
  }
  
  /**
   * Each verNumber 4 step gives the main wing and body their configured lift, drag and side
   * coefficients and angles, and gives the other parts 1, 1, 1 and angle 0.
   */
  private void resetWingPoints() {
    mainWing.setCoefficients(planeData.wingLiftCoef, planeData.wingDragCoef, planeData.wingSideCoef, planeData.wingAngle);   
    
    body.setCoefficients(planeData.bodyLiftCoef, planeData.bodyDragCoef, planeData.bodySideCoef, planeData.bodyAngle);
    
    leftAileron.setCoefficients(1f, 1f, 1f, 0f);
    rightAileron.setCoefficients(1f, 1f, 1f, 0f);
    
    elevator.setCoefficients(1f, 1f, 1f, 0f);
    rudder.setCoefficients(1f, 1f, 1f, 0f);
    
    leftWing.setCoefficients(1f, 1f, 1f, 0f);
    rightWing.setCoefficients(1f, 1f, 1f, 0f);
  }
  
  // --------------------------------------------------------
  private void applyStabilizerForce() {
    // apply wing highlift/stabilization force
    mainWing.computeAeroForces(rigidBody);
    // Both the force and the moment vectors are summed into wingForce.
    wingForce.set(mainWing.force);
    wingForce.add(mainWing.moment);
  }
  

  // -------------------------------------------------------------------------------
  // Compute and apply body forces
  private void applyFrontPlateForce() {
    // An exception is printed and leaves bodyForce at its previous value, so the step continues.
    try {
      body.computeAeroForces(rigidBody);
      bodyForce.set(body.force);
      bodyForce.add(body.moment);    
    }
    catch (Exception x) {
      System.out.println(x);
      x.printStackTrace();
    }
  }
  
  // --------------------------------------------
  private void applyRearPlateForce2() {
    try {
      body.computeForces(rigidBody);
      bodyForce.set(body.force);    
    }
    catch (Exception x) {
      System.out.println(x);
      x.printStackTrace();
    }
  }
  
  // ----------------------------------------------------------------
  // Restore rigidbody to a known state
  // -----------------------------------------------------------------------
  private void initState(RigidBody body, PlaneModel snapshot) {
    System.out.println("=>PlaneModel:init " + logTag);
    
    // A new history restarts thermal lift from zero.
    velocityHistory = new SampleHistory(21);
    
    // Clears the stall flag set by water landings and alert messages.
    planeData.updateFactor = 0f;
    
    flight.timer.reset();

    // reset from possible crash
    alert.reset();
    flight.hideMessage();
    
    // assign initial model rotations
    initPos = new Point3f(0,0.6f,4);
    // Start rotation in radians, zero by default. A zero scale and zero direction are passed to
    // setState unless a start source replaces them.
    Point3f initRot = new Point3f(0 * degToRad, 0 * degToRad, 0 * degToRad);
    Point3f initScale = new Point3f(0.0f, 0.0f, 0.0f);
    Vector3f initDir = new Vector3f(0f,0f,0f);

    body.angularVelocity = new Point3f();

    if (flight.mainMenu != null) {

      // use the position that has currently been selected from the menu
      if (planeData.useCustomStart == 0F) {
        // From the menu start, the position is lifted by the left gear depth and by how far the
        // point lies below terrain. Start y 2, gear y -0.3 and terrain distance -0.5 give 2.8; a
        // point above terrain adds nothing.
        initPos = new Point3f(flight.mainMenu.startPosition);
        float f = flight.mainMenu.terrain.distanceAbove(flight.mainMenu.startPosition);
        
        if (f > 0)
          f = 0f;
        
        initPos.y = flight.mainMenu.startPosition.y + Math.abs(planeData.points[planeData.leftGearIndex].y) - f;
        
        initRot.x = flight.mainMenu.startRotation.x * degToRad;
        initRot.y = flight.mainMenu.startRotation.y * degToRad;
        initRot.z = flight.mainMenu.startRotation.z * degToRad;
              
        // In vertical mode, the start rotation around z is reduced by 90 degrees.
        if (planeData.verticalMode == 1f) {
          initRot.z = (flight.mainMenu.startRotation.z - 90f) * degToRad;
        }
        
        initDir = new Vector3f(flight.mainMenu.startDirection);
      }
      else {
        // A custom start comes from planeData and follows the same height rule.
        initPos = new Point3f(planeData.startPosition);  
        
        float f = flight.mainMenu.terrain.distanceAbove(planeData.startPosition);
        
        if (f > 0)
          f = 0f;
        
        initPos.y = planeData.startPosition.y + Math.abs(planeData.points[planeData.leftGearIndex].y) - f;        
        
        initRot.x = planeData.startRotation.x * degToRad;
        initRot.y = planeData.startRotation.y * degToRad;
        initRot.z = planeData.startRotation.z * degToRad;
              
        if (planeData.verticalMode == 1f) {
          initRot.z = (planeData.startRotation.z - 90f) * degToRad;
        }
        
        initDir = new Vector3f(planeData.startDirection);
      }
    }

    // set initial rigidbody position
    body.setState(initPos, initRot, initScale, initDir);
    
    // set start position based on current capture task data
    if ((flight.mainMenu != null) && (flight.mainMenu.capturePosition != null) && (flight.mainMenu.captureDirection != null) && (flight.mainMenu.captureRotation != null)) {
      
      // A complete capture pose overrides the start pose.
      body.setState(flight.mainMenu.capturePosition, flight.mainMenu.captureRotation, new Point3f(0f,0f,0f), flight.mainMenu.captureDirection);
      initPos.set(flight.mainMenu.capturePosition);
      initDir.set(flight.mainMenu.captureDirection);
    }
    
    System.out.println("PlaneModel: init: before: initPos=" + initPos);
    // All three history positions equal the start, so the first measured velocity is zero.
    body.position.set(initPos);
    body.lastPosition.set(initPos);
    body.previousPosition.set(initPos);

    // Sets the terrain level and, if any contact point touches, settles the body with factor 0.01
    // and stops it.
    applyWaterDrag(flight, rigidBody, 0.01f);
    
    System.out.println("PlaneModel: init: after... initPos=" + initPos);
    // Rebuilds the weight vector from the current mass and gravity.
    gravityVector3 = new Vector3f(0f, -planeData.modelMass * planeData.gravity, 0f);
    
    // reset upright channel if flag is set 
    if (flight.yawTrim == 1f) {
      // With yawTrim 1, a reset also posts an upright task.
      Task event = new Task(Task.KIND_UPRIGHT);
      flight.dataTask.post(event);
    }
    
    // Forces are cleared last, so nothing from before the reset enters the next sum.
    resetForces();
  }


  // --------------------------------------------
  // remove control forces that could kick in when switching between models
  @Override
  void resetControls() {
    // Zeroes the rudder and aileron inputs.
    controls.rudder = 0f;
    controls.aileron = 0f;
  }
  
  
  // ------------------------------------------------------------------------
  private float dampen(float y, float rot, float coef) {
    if ((coef * flight.bias) > 0.9f) {
      float limit = 0.9f;
    }
    
    // Returns rot * (1 - coef * bias); rot 2, coef 5 and bias 0.02 give 1.8.
    float f = rot - (rot * coef * flight.bias);   
    return f;
  }

  
  // ------------------------------------------------------------------------
  private void applyRudderDamping() {
    // Damping applies only when the throttle is above 10 percent.
    if (((controls.throttle + 1f) / 2f) > 0.1f)
      ;
    else
      return;
    
    // Each axis is damped by its own coefficient.
    rigidBody.angularVelocity.x = dampen(planeData.maxRateX, rigidBody.angularVelocity.x, planeData.dampingX);
    rigidBody.angularVelocity.y = dampen(planeData.maxRateY, rigidBody.angularVelocity.y, planeData.dampingY);
    rigidBody.angularVelocity.z = dampen(planeData.maxRateZ, rigidBody.angularVelocity.z, planeData.dampingZ);

  }

  // -------------------------------------------------------------------
  @Override
  void applyPitchAssist() {
 
    // For verNumber of at least 1, the push is scaled by f = 2 * throttle fraction * |world y of
    // body y|, capped at 1. f is zeroed beyond 0.3 rudder or below minFlightSpeed. Throttle 0.5
    // (fraction 0.75) and |y| 0.8 give 1.2, capped to 1.
    if (planeData.verNumber >= 1f) {
      Vector3f ortDir = new Vector3f(0f,1f,0f);
      rigidBody.getWorldMatrix().transform(ortDir);        
      
      float f = 2f * ((controls.throttle + 1f) / 2f) * Math.abs(ortDir.y);
      
      if (controls.rudder > 0.3f)
        f = 0f;
      
      if (controls.rudder < -0.3f)
        f = 0f;
      
      if (f > 1f)
        f = 1f;
      
      if (rigidBody.speed < rigidBody.groundContact.minFlightSpeed)
        f = 0f;
      
      // Pitch rate moves by pitchAssistRate * bias toward the sign of the main wing's attack
      // angle; a zero attack angle adds nothing.
      if (mainWing.attackAngle > 0f)
        rigidBody.angularVelocity.z = rigidBody.angularVelocity.z + (planeData.pitchAssistRate * flight.bias) * f;
      if (mainWing.attackAngle < 0f)
        rigidBody.angularVelocity.z = rigidBody.angularVelocity.z - (planeData.pitchAssistRate * flight.bias) * f;
    }
    else {
      // With verNumber below 1, the push is unscaled.
      if (mainWing.attackAngle > 0f)
        rigidBody.angularVelocity.z = rigidBody.angularVelocity.z + (planeData.pitchAssistRate * flight.bias);
      if (mainWing.attackAngle < 0f)
        rigidBody.angularVelocity.z = rigidBody.angularVelocity.z - (planeData.pitchAssistRate * flight.bias);
    }
  }
  
  // -------------------------------
  @Override
  void applyLeftWingLift(RigidBody body) {
    // Roll rate follows the z component of world up in body space.
    body.angularVelocity.x = body.angularVelocity.x + upAxis.z * 0.2f * planeData.tailLiftCoef; 
  }
  
  // -------------------------------
  @Override
  void applyTailLift(RigidBody body) {
    Vector3f ort = new Vector3f(0f,1f,0f);
    body.getWorldMatrix().transform(ort);
    
    Vector3f nrt = new Vector3f(0f,0f,1f);
    body.getWorldMatrix().transform(nrt);    
    
    // Roll rate follows the world y of the body z axis, at 0.2 * tailLiftCoef per unit.
    body.angularVelocity.x = body.angularVelocity.x + nrt.y * 0.2f * planeData.tailLiftCoef;     
  }


  // Apply yaw drag
  @Override
  void applyYawDrag(RigidBody body) {
    float x = (controls.throttle + 1f) / 2f;
    // Reduces rate z in proportion to throttle fraction and yawDragCoef each step.
    body.angularVelocity.z = body.angularVelocity.z - x * 0.02f * planeData.yawDragCoef;
  } 


  // Apply ground contact forces here to make vehicle more stable
  @Override
  void applyGroundContact(RigidBody body) {
    // The nose gear point is taken into world space, and below 0.025 the wheel steers.
    Point3f p = new Point3f(planeData.points[planeData.noseGearIndex]);
    body.getWorldMatrix().transform(p);
    
    if (p.y < 0.025f) {
      float f = controls.rudder;
      f = f * (planeData.rudderPercent / 100f);
      
      float c = body.speed;
      if (c > 1f)
        c = 1f;
      
      // Yaw target = rudder * percent * min(speed, 1) squared * 150.3, so rudder 0.5 at 100
      // percent and speed 2 give 75.15. The result of smoothValue with the step size replaces the
      // yaw rate.
      float g = (c * c) * f * 150.3f;
      
      body.angularVelocity.y = smoother.smoothValue(g, flight.bias);
      
      c = (body.speed * 1f);
      if (c > 0.2f)
        c = 0.2f;
    }
    
  }

  // --------------------------------------------------------------------
  private void applyGroundLoad() {
    // Selects probe 10 before computing the left wing's forces, and probe 20 before the right
    // wing's.
    flight.probe.select(10);
    leftWing.computeForcesAt(flight.probe, rigidBody);
    
    flight.probe.select(20); 
    rightWing.computeForcesAt(flight.probe, rigidBody);    
  }
  
  // ----------------------------------------------------------
  private void applyRearPlateForce() {
    // Absent in models loaded by loadObjectV4.
    if (rudderFrontPlate == null)
      return;
    rudderFrontPlate.computeForces(rigidBody);
    
    // Rudder plate lift adds yaw scaled by elevatorPlateCoef / yawInertia, and the rudder sensor's
    // vertical lift is subtracted with elevatorSensorCoef.
    float f = rudderFrontPlate.lift * 0.003f * planeData.elevatorPlateCoef / planeData.yawInertia;
    
    rigidBody.angularVelocity.y = rigidBody.angularVelocity.y + f;
    
    if (rudderPlateSensor != null) {
      rudderPlateSensor.computeForces(rigidBody);
      
      float f1 = rudderPlateSensor.liftVector.y * 0.003f * planeData.elevatorSensorCoef / planeData.yawInertia;
      
      rigidBody.angularVelocity.y = rigidBody.angularVelocity.y - f1; 
    }
  }
  
  private void applyRearPlateForce3() {
    if (elevatorFrontPlate == null)
      return;
    
    elevatorFrontPlate.computeForces(rigidBody);    
    
    // Elevator plate lift adds to rate z with rudderPlateCoef, and the sensor subtracts with
    // rudderSensorCoef.
    float f = elevatorFrontPlate.lift * 0.003f * planeData.rudderPlateCoef / planeData.yawInertia;
    
    rigidBody.angularVelocity.z = rigidBody.angularVelocity.z + f; 
    
    if (elevatorPlateSensor != null) {
      elevatorPlateSensor.computeForces(rigidBody);    

      float f1 = elevatorPlateSensor.lift * 0.003f * planeData.rudderSensorCoef / planeData.yawInertia;
      
      rigidBody.angularVelocity.z = rigidBody.angularVelocity.z - f1; 
    }
    
    // ----------------------------------------------------
    // rotate the body back upwards when it lies on its side
    Vector3f ort = new Vector3f(1f,0f,0f);
    rigidBody.getWorldMatrix().transform(ort);    
    // Angle between the body x axis and world up, in degrees. Within levelAngle of 0 or 180, rate
    // z gains levelRate * bias; with levelAngle 20 that means below 20 or above 160.
    float a = ort.angle(new Vector3f(0f,1f,0f)) / degToRad;
    
    if ((a < planeData.levelAngle) || (a > (180f - planeData.levelAngle))) {
      // do auto level here
      rigidBody.angularVelocity.z = rigidBody.angularVelocity.z + (flight.bias * planeData.levelRate); 
    }
  }
  


  // config these values before load or live scene change
  @Override
  void updateWingLimits() {
    // Positions come from each part's center x, and arms from the wing point plus offsets. For
    // verNumber of at least 1, the arms become the plain offsets and the wing and body positions
    // 0; applyPitchStability calls this each time it runs.
    planeData.wingPosition = mainWing.center.x;
    planeData.bodyPosition = body.center.x;
    planeData.rudderPosition = rudder.center.x;
    planeData.elevatorPosition = elevator.center.x;
    
    planeData.wingArm = planeData.points[planeData.wingIndex].x + planeData.wingOffset;
    planeData.bodyArm = planeData.points[planeData.wingIndex].x + planeData.bodyOffset;
    
    if (planeData.verNumber >= 1f) {   
      planeData.wingArm = planeData.wingOffset; 
      planeData.bodyArm = planeData.bodyOffset; 
      planeData.wingPosition = 0f;
      planeData.bodyPosition = 0f;
    }
  }
  
  
  // ------------------------------------------------------------------------
  private void applyRollStability() {
    // verNumber 4 pitch: the main wing's vertical lift plus drag at wingOffset and the elevator's
    // at elevatorPosition form a moment over pitchInertia.
    elevator.computeAeroForces(rigidBody);
    elevator.computeControlForces(rigidBody);
    
    float avrgLift = mainWing.liftVector.y + mainWing.dragVector.y;
    
    float liftComponent = 0.01f * elevator.controlVector.y * planeData.elevatorThrottleCoef;
    float rudders = elevator.liftVector.y + elevator.dragVector.y + liftComponent;

    float rudderMoment = 0f;
    
    float avrgLift2 = ((planeData.wingOffset * avrgLift) + (planeData.elevatorPosition * rudders)) / planeData.pitchInertia;
    
    // Rate z is damped by pitchDamping, then the moment is added, scaled by 0.0001 *
    // pitchStability.
    rigidBody.angularVelocity.z = rigidBody.angularVelocity.z * planeData.pitchDamping + avrgLift2 * 0.0001f * planeData.pitchStability;
  }

  
  // ---------------------------------------------------
  // Rotate balance stability
  private void applyPitchStability() {  
    // Arms and positions are refreshed before they are used.
    updateWingLimits();

    elevator.computeForces(rigidBody);
    elevator.updateDeflection(rigidBody);
   
    float avrgLift = mainWing.liftVector.y;
    
    // Elevator lift is scaled by the planeData.lift set earlier in the step, plus a stick term 80
    // * elevator * throttleFactor * elevatorThrottleCoef.
    float avrgLift2 = (elevator.liftVector.y * planeData.lift) + (80f * controls.elevator * throttleFactor * planeData.elevatorThrottleCoef);
    
    float balancer = 0f;
    float avrgResult = (planeData.wingPosition - planeData.wingArm) * avrgLift + (planeData.elevatorPosition - planeData.wingArm) * avrgLift2;
    
    float f0;
    
    // crafts that use the front wing for stabilization mirror the torque
    if (planeData.verNumber >= 1f)
      f0 = (-planeData.wingOffset * avrgLift) + (planeData.elevatorPosition * avrgLift2);
    else {
      // verNumber below 1 uses the wing lift unscaled and sets pitchStability to 1, overwriting
      // the configured value.
      f0 = 1f * avrgLift + (planeData.elevatorPosition * avrgLift2);
      planeData.pitchStability = 1f;
    } 
    
    f0 = f0 / planeData.pitchInertia;

    // The same damped update as the verNumber 4 pitch method.
    rigidBody.angularVelocity.z = rigidBody.angularVelocity.z * planeData.pitchDamping + (f0 * 0.0001f * planeData.pitchStability);
  }
  
  // ------------------------------------------------------------------------
  // yaw stability from body and rudder
  private void applyYawStability() {
    // verNumber 4 yaw: side forces of the body and rudder at their offsets.
    rudder.computeAeroForces(rigidBody);
    rudder.computeControlForces(rigidBody);
    
    float avrgLift = (-(body.liftVector.z + body.dragVector.z));

    // The rudder control force enters with rudderThrottleCoef.
    float avrgLift2 = (-(rudder.liftVector.z + rudder.dragVector.z)) - 0.01f * rudder.controlVector.z * planeData.rudderThrottleCoef; 
    
    float fz = 0f;
    
    fz = (planeData.bodyOffset * avrgLift) + (planeData.rudderPosition * avrgLift2);

    float fy = fz / planeData.yawInertia;
    
    // Yaw rate is damped by yawDamping, plus the moment scaled by 0.0001 * yawStability.
    rigidBody.angularVelocity.y = rigidBody.angularVelocity.y * planeData.yawDamping + (fz * 0.0001f * planeData.yawStability);
    
    if (planeData.rudderAileronMix != 0f) {
      // With mixing on, the magnitude of the rudder side force also reduces rate z.
      rigidBody.angularVelocity.z = rigidBody.angularVelocity.z - Math.abs(avrgLift2) / planeData.pitchInertia * planeData.tailLiftCoef * 0.003f * planeData.rudderPitchCoef;
    }
  }
  
  
  // ------------------------------------------------------
  // yaw damping from main wing and rudder
  private void applyRollDamping2() {
    // Non-4 yaw: the main wing side force and the rudder side force scaled by ruderCoefLive, plus
    // a stick term of 40 * rudder * throttleFactor.
    rudder.computeForces(rigidBody);
    rudder.updateDeflection(rigidBody);
   
    float avrgLift2 = (-mainWing.liftVector.z);
    
    float maxAutoInput = 40f;
    float avrgLift = -rudder.liftVector.z * planeData.ruderCoefLive + maxAutoInput * controls.rudder * throttleFactor * planeData.rudderThrottleCoef;
    
    float avrgResult = (planeData.bodyPosition - planeData.bodyArm) * avrgLift2 + (planeData.rudderPosition - planeData.bodyArm) * avrgLift;

    float avrgLift3 = 0f;
    
    if (planeData.verNumber >= 1f)
      avrgLift3 = (-planeData.bodyOffset * avrgLift2) + planeData.rudderPosition * avrgLift;
    else {
      avrgLift3 = 1f * avrgLift2 + planeData.rudderPosition * avrgLift; 
      // verNumber below 1 sets yawStability to 1.
      planeData.yawStability = 1f;
    }
      
    float fz = avrgLift3 / planeData.yawInertia;
    
    // apply yaw damper
    rigidBody.angularVelocity.y = rigidBody.angularVelocity.y * planeData.yawDamping + (avrgLift3 * 0.0001f * planeData.yawStability);
    
    if (planeData.rudderAileronMix != 0f) {
      // With mixing on, the rudder side force adds roll via rudderMix and reduces rate z.
      rigidBody.angularVelocity.x = 1f * rigidBody.angularVelocity.x + avrgLift / planeData.rollInertia * planeData.tailLiftCoef * 0.12f * planeData.rudderMix;
      
      // apply balancing force due to wing tilt
      rigidBody.angularVelocity.z = rigidBody.angularVelocity.z - Math.abs(avrgLift) / planeData.pitchInertia * planeData.tailLiftCoef * 0.003f * planeData.rudderPitchCoef;
    }
  }
  
  // ------------------------------------------------------
  // free flight mode, steered directly by the sticks
  private void updateFlightModelA() {
    // Free-flight mode 1: the sticks drive rotation and forward motion directly, without forces.
    heading += controls.rudder * flight.bias * 2f; 
      
    // Deadband: throttle within 0.1 of zero becomes 0, and larger values move 0.1 toward zero, so
    // 0.5 becomes 0.4.
    if ((controls.throttle > 0f) && (controls.throttle < 0.1)) {
      controls.throttle = 0f;
    }
    
    if ((controls.throttle < 0f) && (controls.throttle > -0.1)) {
      controls.throttle = 0f;
    }
    
    if (controls.throttle > 0.1)
      controls.throttle = controls.throttle  - 0.1f;  
    
    if (controls.throttle < -0.1)
      controls.throttle = controls.throttle  + 0.1f; 
    
    // The expo curve shapes each stick's magnitude while keeping its sign.
    controls.throttle = SceneUtil.sign(controls.throttle) * SceneUtil.biasCurve(-0.8f, Math.abs(controls.throttle)); 

    controls.aileron = SceneUtil.sign(controls.aileron) * SceneUtil.biasCurve(-0.8f, Math.abs(controls.aileron)); 
    
    controls.elevator = SceneUtil.sign(controls.elevator) * SceneUtil.biasCurve(-0.8f, Math.abs(controls.elevator)); 
    
    // Rotation per step is stick * 2 * bias on each axis.
    rigidBody.rotationStep.y = controls.rudder * 2f * flight.bias;
    rigidBody.rotationStep.x = controls.aileron * 2f * flight.bias;
    rigidBody.rotationStep.z = controls.elevator * 2f * flight.bias;
    
    float forwardSpeed = 30f;
    
    // Moves along body -x at 30 units per time unit at full throttle.
    Vector3f v = new Vector3f(-controls.throttle * flight.bias * forwardSpeed, 0f, 0f);

    rigidBody.getRotationMatrix().transform(v);
    rigidBody.displacement.x = v.x;
    rigidBody.displacement.y = v.y;
    rigidBody.displacement.z = v.z;

    // Position is resynced from the body before the move.
    Vector3f pos = rigidBody.getPosition();    
    
    rigidBody.position.x = pos.x;
    rigidBody.position.y = pos.y;
    rigidBody.position.z = pos.z;

    rigidBody.position.x = rigidBody.position.x + rigidBody.displacement.x;
    rigidBody.position.y = rigidBody.position.y + rigidBody.displacement.y;
    rigidBody.position.z = rigidBody.position.z + rigidBody.displacement.z;
    
    displayTimer += flight.bias;
    // With infoSwitch 1, coordinates and collision state refresh about every 0.1 time units;
    // infoSwitch 0 hides the message.
    if ((displayTimer > 0.1f) && (controls.infoSwitch == 1f)) {
      displayTimer = 0f;
      float distance = (float) Math.sqrt(rigidBody.position.x * rigidBody.position.x + rigidBody.position.y * rigidBody.position.y + rigidBody.position.z * rigidBody.position.z);

      String s = "";
      String collidedText;
      if (collided == 1f)
        collidedText = "YES";
      else
        collidedText = "NO ";

      flight.showMessage("Colided=" + collidedText + "   XCoord=" + roundTo2(rigidBody.position.x) + "   YCoord=" + roundTo2(rigidBody.position.y) + "   ZCoord=" + roundTo2(rigidBody.position.z) + "      Distance=" + roundTo2(distance)
              + "              IdleUp hides/reloads colision objects, ThrottleHold hides this display");
    }
    
    if (controls.infoSwitch == 0f)
      flight.hideMessage();
    
    // Cleared after display, so the following collision check sets it afresh.
    collided = 0f;
  }

  
  
  // ------------------------------------------------------
  // free flight mode, heading faces away from the origin
  private void updateFlightModelB() {
    // Free-flight mode 2: the body faces along the line from the origin, turned by the rudder
    // heading. pi is added when z is negative to pick the right quadrant.
    float v2 = (float) Math.sqrt(rigidBody.position.x * rigidBody.position.x + rigidBody.position.z * rigidBody.position.z);
    float angle = (float) Math.atan((rigidBody.position.x / v2) / (rigidBody.position.z / v2));
    
    if ((rigidBody.position.z / v2) < 0)
      angle = angle + (float) Math.PI;  
    
    float v = angle + (float) Math.PI;
    Matrix3f dirMat = new Matrix3f();
    
    heading += controls.rudder * flight.bias * 2f;
    
    // Rotates about y by (angle + pi) - pi/2 + heading.
    dirMat.rotY(v - (float) Math.PI / 2f + heading);
    
    rigidBody.setRotationMatrix(dirMat);
    
    if ((controls.throttle > 0f) && (controls.throttle < 0.1)) {
      controls.throttle = 0f;
    }
    
    if ((controls.throttle < 0f) && (controls.throttle > -0.1)) {
      controls.throttle = 0f;
    }
    
    if (controls.throttle > 0.1)
      controls.throttle = controls.throttle  - 0.1f;  
    
    if (controls.throttle < -0.1)
      controls.throttle = controls.throttle  + 0.1f; 
    
    controls.throttle = SceneUtil.sign(controls.throttle) * SceneUtil.biasCurve(-0.8f, Math.abs(controls.throttle)); 
    
    controls.aileron = SceneUtil.sign(controls.aileron) * SceneUtil.biasCurve(-0.8f, Math.abs(controls.aileron)); 
    
    controls.elevator = SceneUtil.sign(controls.elevator) * SceneUtil.biasCurve(-0.8f, Math.abs(controls.elevator)); 
    
    // Aileron moves forward, throttle up and elevator sideways, at 20, 10 and 20 units per time
    // unit at full stick.
    float forwardForce = controls.aileron * flight.bias * 20f;
    float upForce = controls.throttle * flight.bias * 10f;  
    float sideForce = -controls.elevator * flight.bias * 20f;    
    
    Vector3f worldSideVector = new Vector3f(1f,0f,0f);
    Vector3f worldForwardsVector = new Vector3f(0f,0f,1f);
    
    // The side and forward axes are turned by -heading, then by the body rotation, before scaling.
    Matrix3f dirMat2 = new Matrix3f();
    dirMat2.rotY(-heading);
    dirMat2.transform(worldSideVector);
    dirMat2.transform(worldForwardsVector);    
    
    rigidBody.getRotationMatrix().transform(worldSideVector);
    rigidBody.getRotationMatrix().transform(worldForwardsVector);    
    
    rigidBody.displacement.x = (worldSideVector.x * sideForce) + (worldForwardsVector.x * forwardForce);
    rigidBody.displacement.y = (worldSideVector.y * sideForce) + (worldForwardsVector.y * forwardForce) + upForce;
    rigidBody.displacement.z = (worldSideVector.z * sideForce) + (worldForwardsVector.z * forwardForce);
    
    rigidBody.position.x = rigidBody.position.x + rigidBody.displacement.x;
    rigidBody.position.y = rigidBody.position.y + rigidBody.displacement.y;
    rigidBody.position.z = rigidBody.position.z + rigidBody.displacement.z;   
    
    // Angular velocity is cleared, so only the rudder produces a rotation step.
    rigidBody.angularVelocity.scale(0f);
    rigidBody.rotationStep.y = controls.rudder * 2f * flight.bias;  
    
    displayTimer += flight.bias;
    if ((displayTimer > 0.1f) && (controls.infoSwitch == 1f)) {
      displayTimer = 0f;
      float distance = (float) Math.sqrt(rigidBody.position.x * rigidBody.position.x + rigidBody.position.y * rigidBody.position.y + rigidBody.position.z * rigidBody.position.z);
 
      String s = "";
      String collidedText;
      if (collided == 1f)
        collidedText = "YES";
      else
        collidedText = "NO ";
 
      flight.showMessage("Colided=" + collidedText + "   XCoord=" + roundTo2(rigidBody.position.x) + "   YCoord=" + roundTo2(rigidBody.position.y) + "   ZCoord=" + roundTo2(rigidBody.position.z) + "      Distance=" + roundTo2(distance)
              + "              IdleUp hides/reloads colision objects, ThrottleHold hides this display");        
    }
    
    if (controls.infoSwitch == 0f)
      flight.hideMessage();
    
    collided = 0f;    
  }

  
  // -----------------------------------------------------------------------
  @Override
  float roundTo2(float x) {
    // Truncates toward zero at two decimals: 1.239 gives 1.23 and -1.239 gives -1.23.
    return (int) (x * 100f) / 100f;
  }


  // ------------------------------------------------------------------------------------------------------
  /**
   * Check collisions with the coarse collision scanner and react to a hard hit
   */
  private void checkCollisions() {
    
    try {
      // The free-flight updates run before the check, so it sees their new position.
      if (planeData.specialMode == 1f) {
        updateFlightModelA();
      }
      else if (planeData.specialMode == 2f) {
        updateFlightModelB();
      }

      // When the loader view cannot prepare the collision model, no check is done.
      if (!flight.loaderView.prepare(flight(), collisionModel))
        return;
      
      flight.loaderView.setPosition(flight(), rigidBody.position.x, rigidBody.position.y, rigidBody.position.z);
      
      flight.loaderView.setRotation(flight(), CameraController.fromJmeMatrix3(rigidBody.getRotationMatrix()));
      
      // Coarse check at the current pose; collided is set only on a hard hit.
      flight.loaderView.check(flight());
      
      collided = 0f;    
      
      // if this was not a hard block, everything is done
      if (flight.loaderView.hardHit != 1f)
        return;
      
      collided = 1f;    
      
      // No reaction while the alert is not ready.
      if (alert.state != alert.STATE_READY)
        return; 
      
      // In normal mode the body is pushed out along the contact normal by 3 * depth, and the
      // velocity components are scaled by 2 * normal. With normal (0,1,0) and depth 0.1 the body
      // rises 0.3, x and z speed vanish, and y speed doubles.
      if (planeData.specialMode == 0f) {
        com.jme.math.Vector3f normal = new com.jme.math.Vector3f();
        com.jme.math.Vector3f v1 = new com.jme.math.Vector3f();
  
        flight.loaderView.resolve(flight());
        normal = flight.loaderView.getNormal(flight());
  
        float depth = flight.loaderView.getDepth(flight());
        
        rigidBody.position.x = rigidBody.position.x + normal.x * 3f * depth;
        rigidBody.position.y = rigidBody.position.y + normal.y * 3f * depth;
        rigidBody.position.z = rigidBody.position.z + normal.z * 3f * depth;
        
        // enforce normal
        rigidBody.velocity.x = rigidBody.velocity.x * normal.x * 2f;
        rigidBody.velocity.y = rigidBody.velocity.y * normal.y * 2f;
        rigidBody.velocity.z = rigidBody.velocity.z * normal.z * 2f;
        
        // emulate spinning effect when crashing
        rigidBody.angularVelocity.x = -rigidBody.angularVelocity.x * 5.1f;
        // Rates are reversed and amplified, with offsets, to produce a crash spin.
        rigidBody.angularVelocity.y = -rigidBody.angularVelocity.y * 5f + 0.1f;
        rigidBody.angularVelocity.z = -rigidBody.angularVelocity.z * 5f + 10.2f;
        
        alert.reset();
        alert.impactSpeed = rigidBody.speed;
        alert.message = "CPlane crashed into an object!";
        alert.trigger();
      }
    }
    catch (Exception n) {
      System.out.println("PlaneModel: checkOdeNew: exception=" + n);
      n.printStackTrace();
    }

  } 

  
  // ---------------------------------------------------------------------------------
  private void saveCurrentState() {
    // Rewinds the position history to the saved position, then advances one step with the saved
    // velocity.
    rigidBody.previousPosition.x = rigidBody.savedPosition.x;
    rigidBody.previousPosition.y = rigidBody.savedPosition.y;
    rigidBody.previousPosition.z = rigidBody.savedPosition.z;
    
    rigidBody.lastPosition.x = rigidBody.savedPosition.x;
    rigidBody.lastPosition.y = rigidBody.savedPosition.y;
    rigidBody.lastPosition.z = rigidBody.savedPosition.z;
    
    rigidBody.position.x = rigidBody.lastPosition.x + (rigidBody.savedVelocity.x * flight.bias); 
    rigidBody.position.y = rigidBody.lastPosition.y + (rigidBody.savedVelocity.y * flight.bias);
    rigidBody.position.z = rigidBody.lastPosition.z + (rigidBody.savedVelocity.z * flight.bias);
  }    

  float hoverFlag = 0f;

  // ---------------------------------------------------------------------------------
  /**
   * Keeps the model from flipping over while hovering and adjusts the hover angle with the speed
   */
  private void updateAutoLevel() {
    // Auto-level applies only while hoverAngle is strictly between 0 and 90 and the elevator is at
    // -0.2 or below.
    if ((rigidBody.hoverAngle > 0f) && (rigidBody.hoverAngle < 90f))
      hoverFlag = 1f;
    else
      hoverFlag = 0f; 
    
    if (controls.elevator > -0.2f)
      hoverFlag = 0f; 
    
    if (hoverFlag == 1f) {
      Vector3f nrt = new Vector3f(1f,0f,0f);
      rigidBody.getWorldMatrix().transform(nrt);  
      
      float a = nrt.angle(new Vector3f(0f,1f,0f));
      a = a / degToRad;
      
      Vector3f ort = new Vector3f(0f,1f,0f);
      rigidBody.getWorldMatrix().transform(ort);  
      
      // Uses the same vertical test as applyRearPlateForce3, but the push direction depends on
      // whether the body y axis points up.
      if ((a < planeData.levelAngle) || (a > (180f - planeData.levelAngle))) {
        // do auto level here
        if (ort.y > 0f)
          rigidBody.angularVelocity.z = rigidBody.angularVelocity.z - (flight.bias * planeData.levelRate); 
        else
          rigidBody.angularVelocity.z = rigidBody.angularVelocity.z + (flight.bias * planeData.levelRate); 
      }
    }
    
    float speedLimit = planeData.maxSpeed; 
    // The speed limit grows with hoverAngle, up to 3.5 * maxSpeed at 90.
    speedLimit = speedLimit * (1f + (2.5f) * (rigidBody.hoverAngle/90f)); 
    
    // Above the limit, hoverAngle rises 35 per time unit up to 90; otherwise it falls 25 per time
    // unit down to 0.
    if (rigidBody.speed > speedLimit) {
      if (rigidBody.hoverAngle < 90f) {
        rigidBody.hoverAngle = rigidBody.hoverAngle + 35f * flight.bias;
        
        if (rigidBody.hoverAngle >= 90f)
          rigidBody.hoverAngle = 90f;
      }
    }
    else {
      if (rigidBody.hoverAngle > 0f)
        rigidBody.hoverAngle = rigidBody.hoverAngle - 25f * flight.bias;
      if (rigidBody.hoverAngle <= 0f)
        rigidBody.hoverAngle = 0f;
    }
  }
  
  // ---------------------------------------------------------------------------------------
  /**
   * Copy the current channel settings into the physics parameters
   */
  @Override
  void saveParams() {
    // Reads index, scale, offset and expo from five input channels into planeData, then reapplies
    // the helper mapping.
    planeData.throttleIndex = flight.dataTask.throttleChannel.getIndex();
    planeData.throttleScale = flight.dataTask.throttleChannel.getScale();
    planeData.throttleOffset = flight.dataTask.throttleChannel.getOffset();
    planeData.throttleExpo = flight.dataTask.throttleChannel.getExpo();
    
    planeData.rollIndex = flight.dataTask.rollChannel.getIndex();
    planeData.rollScale = flight.dataTask.rollChannel.getScale();
    planeData.rollOffset = flight.dataTask.rollChannel.getOffset();
    planeData.rollExpo = flight.dataTask.rollChannel.getExpo();
    
    planeData.pitchIndex = flight.dataTask.pitchChannel.getIndex();
    planeData.pitchScale = flight.dataTask.pitchChannel.getScale();
    planeData.pitchOffset = flight.dataTask.pitchChannel.getOffset();
    planeData.pitchExpo = flight.dataTask.pitchChannel.getExpo();
    
    planeData.yawIndex = flight.dataTask.yawChannel.getIndex();
    planeData.yawScale = flight.dataTask.yawChannel.getScale();
    planeData.yawOffset = flight.dataTask.yawChannel.getOffset();
    planeData.yawExpo = flight.dataTask.yawChannel.getExpo();
    
    planeData.gearIndex = flight.dataTask.gearChannel.getIndex();
    planeData.gearScale = flight.dataTask.gearChannel.getScale();
    planeData.gearOffset = flight.dataTask.gearChannel.getOffset();
    planeData.gearExpo = flight.dataTask.gearChannel.getExpo();
        
    planeData.applyHelper(flight.channelMap, flight.channelConfig);
  }
 
  /**
   * Push the loaded channel parameters to the input channels
   */
  private void loadParams2() {
    // The inverse of saveParams, with indices cast to int.
    flight.dataTask.throttleChannel.setIndex((int) planeData.throttleIndex);
    flight.dataTask.throttleChannel.setScale(planeData.throttleScale);
    flight.dataTask.throttleChannel.setOffset(planeData.throttleOffset);
    flight.dataTask.throttleChannel.setExpo(planeData.throttleExpo);
    
    flight.dataTask.rollChannel.setIndex((int) planeData.rollIndex);
    flight.dataTask.rollChannel.setScale(planeData.rollScale);
    flight.dataTask.rollChannel.setOffset(planeData.rollOffset);
    flight.dataTask.rollChannel.setExpo(planeData.rollExpo);
    
    flight.dataTask.pitchChannel.setIndex((int) planeData.pitchIndex);
    flight.dataTask.pitchChannel.setScale(planeData.pitchScale);
    flight.dataTask.pitchChannel.setOffset(planeData.pitchOffset);
    flight.dataTask.pitchChannel.setExpo(planeData.pitchExpo);
    
    flight.dataTask.yawChannel.setIndex((int) planeData.yawIndex);
    flight.dataTask.yawChannel.setScale(planeData.yawScale);
    flight.dataTask.yawChannel.setOffset(planeData.yawOffset);
    flight.dataTask.yawChannel.setExpo(planeData.yawExpo);
    
    flight.dataTask.gearChannel.setIndex((int) planeData.gearIndex);
    flight.dataTask.gearChannel.setScale(planeData.gearScale);
    flight.dataTask.gearChannel.setOffset(planeData.gearOffset);
    flight.dataTask.gearChannel.setExpo(planeData.gearExpo);
  }

  
  // ------------------------------------------------------------------------
  @Override
  public void updateScene(Task userData) {
    
  }
  
  // -----------------------------------------------------------------------
  private void applyWheelSpring(OrientationSnapshot controls) {
    // In verticalMode 1, auto-level runs before the deflections are set.
    if (planeData.verticalMode == 1f) {
      updateAutoLevel();
    }
    
    // pi / 4 radians, so full stick at 100 percent deflects 45 degrees, and rudder 1 at 50 percent
    // gives -0.3927.
    float f = 0.7853982f;
    
    rudder.setDeflection(new Vector3f(0f,0f, -controls.rudder * f * (planeData.rudderPercent / 100f)));
    elevator.setDeflection(new Vector3f(0f,0f, -controls.elevator * f * (planeData.elevatorPercent / 100f)));
    
    // The ailerons deflect opposite each other.
    leftAileron.setDeflection(new Vector3f(0f,0f, controls.aileron * f * (planeData.aileronPercent / 100f)));
    rightAileron.setDeflection(new Vector3f(0f,0f, -controls.aileron * f * (planeData.aileronPercent / 100f)));
    
    // mix the rudder into the ailerons
    if (planeData.rudderAileronMix == 1f) {
      // A rudderAileronMix of exactly 1 adds the rudder, times rudderMix, to both ailerons with
      // opposite signs.
      leftAileron.setDeflection(new Vector3f(0f,0f, (controls.aileron * f * (planeData.aileronPercent / 100f)) + (planeData.rudderMix * controls.rudder * f * (planeData.rudderPercent / 100f))));
      rightAileron.setDeflection(new Vector3f(0f,0f, (-controls.aileron * f * (planeData.aileronPercent / 100f)) - (planeData.rudderMix * controls.rudder * f * (planeData.rudderPercent / 100f))));      
    }
  }

  // -----------------------------------------------------------------------
  private void applyWheelSpringSimple(OrientationSnapshot controls) {
    if (planeData.verticalMode == 1f) {
      updateAutoLevel();
    }

    // Uses raw stick values without percent scaling.
    rudder.setDeflection(new Vector3f(0f,0f, -controls.rudder));
    elevator.setDeflection(new Vector3f(0f,0f, -controls.elevator));
    leftAileron.setDeflection(new Vector3f(0f,0f, controls.aileron));
    rightAileron.setDeflection(new Vector3f(0f,0f, -controls.aileron));
  }

  // ---------------------------------------------------------
  /**
   * Load the model with freshly created wing parts
   */
  private int loadObjectV4(String path) {
    // Builds plain Wing parts without transform groups. Only the parameter file, the channel
    // settings and the AC3D node table come from the model files.
    System.out.println("PlaneModel: loadObject_v4: start: path=" + path);
    this.planeData.load(path, "/params.txt");
    System.out.println("=>Load " + logTag);
    modelPath4 = path;
    // Cleared first, so frames skip physics while the parts are rebuilt.
    modelLoaded3 = false;
    String modelName = flight.modelName;
    analysis = new RotorSoundPlayer(flight, 1f);
    analysis.modelName = flight.modelName;
    analysis.sceneName = flight.sceneName;
    flight.showMessage("Loading model " + modelName);
    flight.keys.state = 0f;
    if (flight.cacheTextures == 1f) {
      TextureLoader.tf.setCachePath(new StringBuilder().append(path).append("/").append("data/").toString());
    }
    loadParams2();
    DebugLog.log("PlaneModel:loadObject:" + this.planeData.modelFile);
    String defaultModel = path + "/data/plane03t.ac";
    String modelFile = path + "/data/" + this.planeData.modelFile;
    URL url = null;
    try {
      // Classpath lookup of path/data/ plus the model file named in the parameters.
      url = ClassLoader.getSystemResource(modelFile);
      System.out.println(url);
      Ac3dModelLoader loader = ModelLoader.load(url);
      mainWing = new Wing(this.planeData);
      mainWing.groundSurface = rigidBody.groundContact.groundSurface;
      leftWing = new Wing(this.planeData);
      leftWing.groundSurface = rigidBody.groundContact.groundSurface;
      rightWing = new Wing(this.planeData);
      rightWing.groundSurface = rigidBody.groundContact.groundSurface;
      body = new Wing(this.planeData);
      body.groundSurface = rigidBody.groundContact.groundSurface;
      gearWing = new Wing(this.planeData);
      leftAileron = new Wing(this.planeData);
      rightAileron = new Wing(this.planeData);
      elevator = new Wing(this.planeData);
      rudder = new Wing(this.planeData);
      elevatorFrontPlate = null;
      rudderFrontPlate = null;
      elevatorPlateSensor = null;
      rudderPlateSensor = null;
      mainWing.name = "wing";
      body.name = "body";
      leftAileron.name = "lael";
      rightAileron.name = "rael";
      elevator.name = "elev";
      rudder.name = "ruder";
      leftWing.name = "lwing";
      rightWing.name = "rwing";
      gearWing.name = "gear";
      // Body and rudder are rotated -pi/2 about x and offset by fixed vectors.
      body.setRotation(new Vector3f(-1.5707964f, 0f, 0f));
      body.setOffset(new Vector3f(1f, 0f, 0f));
      rudder.setRotation(new Vector3f(-1.5707964f, 0f, 0f));
      rudder.setOffset(new Vector3f(1.5f, 0.5f, 0f));
      this.planeData.resetParts();
      this.planeData.assignParts(loader.nodes);
      // Set last, so an exception leaves physics paused.
      modelLoaded3 = true;
    }
    catch (Exception x) {
      System.out.println("while loading " + url);
      x.printStackTrace();
    }
    // Collision loading depends on planeData.collisionEnabled.
    if (this.planeData.collisionEnabled == 1f) {
      loadCollisionModel(path);
    }
    logTag = logTag + " loaded from " + path;
    // Unlike loadObject, this does not register the model with the scene.
    scene().setModelPath(path);
    System.out.println("=>Load complete " + logTag);
    return 0;
  }

  // ---------------------------------------------------------
  /**
   * Load the model and build the wing parts from its named transform groups
   */
  @Override
  public int loadObject(String path) {
    // Parameters load first, since the model file, channel settings and collision flag come from
    // them.
    this.planeData.load(path, "/params.txt");
    System.out.println("PlaneModel: loadObject: start: path=" + path);
    System.out.println("=>Load " + logTag);
    modelPath4 = path;
    // Physics pauses during the load.
    modelLoaded3 = false;
    String modelName = flight.modelName;
    // A new RotorSoundPlayer is created for each load.
    analysis = new RotorSoundPlayer(flight, 1f);
    analysis.modelName = flight.modelName;
    analysis.sceneName = flight.sceneName;
    flight.showMessage("Loading model " + modelName);
    flight.keys.state = 0f;
    // Sets the texture cache path under path/data/.
    if (flight.cacheTextures == 1f) {
      TextureLoader.tf.setCachePath(new StringBuilder().append(path).append("/").append("data/").toString());
    }
    // The loaded channel settings go to the input channels before the model is read.
    loadParams2();
    DebugLog.log("PlaneModel:loadObject:" + this.planeData.modelFile);
    String defaultModel = path + "/data/plane03t.ac";
    String modelFile = path + "/data/" + this.planeData.modelFile;
    URL url = null;
    try {
      url = ClassLoader.getSystemResource(modelFile);
      System.out.println(url);
      Ac3dModelLoader loader = ModelLoader.load(url);
      // build() fills the node table that the lookups below read.
      loader.build();
      TransformGroup mainWingTg = (TransformGroup) loader.nodes.get("MainWing_tg");
      TransformGroup mainBodyTg = (TransformGroup) loader.nodes.get("MainBody_tg");
      // MainBody_tg falls back to world_tg.
      if (mainBodyTg == null) {
        mainBodyTg = (TransformGroup) loader.nodes.get("world_tg");
      }
      TransformGroup leftAileronTg = (TransformGroup) loader.nodes.get("LAeleron_tg");
      TransformGroup rightAileronTg = (TransformGroup) loader.nodes.get("RAeleron_tg");
      TransformGroup elevatorTg = (TransformGroup) loader.nodes.get("Elevator_tg");
      TransformGroup rudderTg = (TransformGroup) loader.nodes.get("Ruder_tg");
      TransformGroup propTg = (TransformGroup) loader.nodes.get("Prop_tg");
      TransformGroup elevatorFrontPlateTg = (TransformGroup) loader.nodes.get("ElevatorFrontPlate_tg");
      TransformGroup ruderFrontPlateTg = (TransformGroup) loader.nodes.get("RuderFrontPlate_tg");
      // Missing plate groups are only logged, and the null group is still passed to createWing.
      if (ruderFrontPlateTg == null) {
        System.out.println("ruderFrontPlateTg=null");
      }
      if (elevatorFrontPlateTg == null) {
        System.out.println("elevatorFrontPlateTg=null");
      }
      TransformGroup mainWingRot = (TransformGroup) loader.nodes.get("MainWing_rot");
      if ((TransformGroup) loader.nodes.get("MainBody_rot") == null) {
        TransformGroup worldRot = (TransformGroup) loader.nodes.get("world_rot");
      }
      TransformGroup leftAileronRot = (TransformGroup) loader.nodes.get("LAeleron_rot");
      TransformGroup rightAileronRot = (TransformGroup) loader.nodes.get("RAeleron_rot");
      TransformGroup elevatorRot = (TransformGroup) loader.nodes.get("Elevator_rot");
      TransformGroup rudderRot = (TransformGroup) loader.nodes.get("Ruder_rot");
      TransformGroup propRot = (TransformGroup) loader.nodes.get("Prop_rot");
      // The last createWing argument is 2 for the wings, 0 for the body and 1 for the control
      // parts and gear. The wing halves reuse the aileron groups, and the plates reuse the
      // elevator and rudder groups.
      mainWing = physics.createWing(mainWingTg, this.planeData, 2);
      mainWing.groundSurface = rigidBody.groundContact.groundSurface;
      leftWing = physics.createWing(leftAileronTg, this.planeData, 2);
      leftWing.groundSurface = rigidBody.groundContact.groundSurface;
      rightWing = physics.createWing(rightAileronTg, this.planeData, 2);
      rightWing.groundSurface = rigidBody.groundContact.groundSurface;
      body = physics.createWing(mainBodyTg, this.planeData, 0);
      body.groundSurface = rigidBody.groundContact.groundSurface;
      gearWing = physics.createWing(mainBodyTg, this.planeData, 1);
      leftAileron = physics.createWing(leftAileronTg, this.planeData, 1);
      rightAileron = physics.createWing(rightAileronTg, this.planeData, 1);
      elevator = physics.createWing(elevatorTg, this.planeData, 1);
      rudder = physics.createWing(rudderTg, this.planeData, 1);
      elevatorFrontPlate = physics.createWing(elevatorTg, this.planeData, 1);
      rudderFrontPlate = physics.createWing(rudderTg, this.planeData, 1);
      elevatorPlateSensor = physics.createWing(elevatorFrontPlateTg, this.planeData, 1);
      rudderPlateSensor = physics.createWing(ruderFrontPlateTg, this.planeData, 1);
      mainWing.name = "wing";
      body.name = "body";
      leftAileron.name = "lael";
      rightAileron.name = "rael";
      elevator.name = "elev";
      rudder.name = "ruder";
      leftWing.name = "lwing";
      rightWing.name = "rwing";
      gearWing.name = "gear";
      elevatorFrontPlate.name = "elevFp";
      rudderFrontPlate.name = "ruderFp";
      // Parts are reset before being reassigned from the node table.
      this.planeData.resetParts();
      this.planeData.assignParts(loader.nodes);
      // Set only when everything above has succeeded.
      modelLoaded3 = true;
    }
    catch (Exception x) {
      System.out.println("while loading " + url);
      x.printStackTrace();
    }
    if (this.planeData.collisionEnabled == 1f) {
      loadCollisionModel(path);
    }
    logTag = logTag + " loaded from " + path;
    // Registers this model with the scene before setting its path.
    scene().setModel(this);
    scene().setModelPath(path);
    System.out.println("=>Load complete " + logTag);
    return 0;
  }

  // ---------------------------------------------------------
  /**
   * Create collision validation nodes. Collision validation nodes are used once coarse collision is detected.
   * The collision geometry is taken from colbody.ac in the model data; if this file is not available the
   * model geometry is used.
   */
  private int loadCollisionModel(String modelPathLocal) {
    System.out.println("PlaneModel: loadObject2 start");
    // The flag is cleared while collision data loads and restored only on success, so a failure
    // keeps physics paused.
    boolean mainLoaded = modelLoaded3;
    modelLoaded3 = false;

    // planeData.collisionFile supplies the collision points and fallback geometry; colbody.ac,
    // when present, supplies the geometry.
    String partsPath = modelPathLocal + "/data/" + planeData.collisionFile;
    String path2 = modelPathLocal + "/data/colbody.ac";

    URL url = null;

    try {
      url = ClassLoader.getSystemResource(partsPath);
      System.out.println(url);

      // Loaded by path; its node names are printed.
      Ac3dModelLoader loader1 = ModelLoader.loadPath(partsPath);
      loader1.build();
      
      Enumeration e = loader1.nodes.keys();
      
      while (e.hasMoreElements()) {
        System.out.println("key=" + (String) e.nextElement());
      }
        
      url = ClassLoader.getSystemResource(path2);
      
      // Without colbody.ac the collision file's node is used, and a failed colbody.ac load falls
      // back the same way.
      if (url == null) {
        // fall back to original model for collisions
        System.out.println("Loading the colision model data from the model data");
        collisionModel = loader1.getNode();
      }
      else {
        // load collision model from the provided file
        System.out.println("Colision model data provided in colbody.ac");
        try {
          System.out.println("Loading colision model data from " + url);
          collisionModel = ModelLoader.load(url).getModelNode();
        }
        catch (Exception x) {
          System.out.println("Loading colision model data from " + url + " failed " + x);
          collisionModel = loader1.getNode();
        }
      }
        
      // Load model collision points
      System.out.println("Loading model colision points, p#=" + loader1.nodes.size());
      // Collision points come from the collision file's nodes.
      planeData.setCollisionPoints(loader1.nodes);
        
      buildCollision(loader1);
      modelLoaded3 = mainLoaded;
    }
    catch (Exception x) {
      System.out.println("while loading " + url);
      x.printStackTrace();
    }
    
    return 0;
  }
  

  // ---------------------------------------------------------------------
  private void applyWaterLanding(PlaneModel plane) {

    // Reads the given plane's data, shadowing the field.
    PlaneData planeData = plane.planeData;
    
    // depth of the center below the water level
    float f = -planeData.pointDepths[planeData.centerIndex];

    // When the center is not below the water, nothing changes.
    if (f < 0f)
      return;
    
    float g;
    
    // h keeps the uncapped depth for the rough-water test.
    float h = f;

    if (f > planeData.hullDepth)
      f = planeData.hullDepth;
    
    float g0 = 0f;

    // Floats shallower than the hull use the V-hull curve: buoyancy rises linearly to 1 weight at
    // floatDepth, then by buoyancyGain. floatDepth 0.1, hullDepth 0.3, gain 2 and depth 0.2 give 1
    // + 0.1 * 2 / 0.2 = 2.
    if (planeData.floatDepth < planeData.hullDepth) {
      // v-type hull
      if (f > planeData.hullDepth)
        f = planeData.hullDepth;
      
      if (f < planeData.floatDepth) {
        g = f / planeData.floatDepth;
      }
      else {
        g = 1f + (f - planeData.floatDepth) * planeData.buoyancyGain / (planeData.hullDepth - planeData.floatDepth);
      }
      
      // In rough-water mode, a depth of at least twice hullDepth stalls the engine.
      if ((planeData.roughWaterMode == 1f) && (h >= (planeData.hullDepth * 2f)))
        plane.planeData.updateFactor = 1f;
    }
    else {
      // flat bottom
      if (f > planeData.hullDepth)
        f = planeData.hullDepth;
      
      // Flat bottom: buoyancy rises linearly to floatDepth / hullDepth at full hull depth.
      g = f / planeData.hullDepth * (planeData.floatDepth / planeData.hullDepth);
      
      if ((planeData.roughWaterMode == 1f) && (h >= (planeData.floatDepth * 2f)))
        plane.planeData.updateFactor = 1f;
    }

    // apply and cap
    if (g != g)
      g = 0f;

    if (g < g0)
      g = g0;    

    // After the NaN check, the factor is clamped to 0..20 weights.
    if (g > 20f)
      g = 20f;
  
    // Buoyancy is g times the weight, pointing up.
    plane.waterLift.y = g * planeData.modelMass * planeData.gravity;
    
    // Outside rough-water mode, buoyancy above one weight stalls the engine.
    if ((planeData.roughWaterMode == 0f) && (g > 1f))
      plane.planeData.updateFactor = 1f;
    
    // A stall with no alert active raises the stall alert and skips the drag.
    if ((plane.planeData.updateFactor == 1f) && (plane.alert.state == 0f)) {
      plane.alert.reset();
      plane.alert.delay = 4.5f;
      plane.alert.displayTime = 1f;
      plane.alert.impactVelocity = plane.rigidBody.velocity.y;
      plane.alert.impactSpeed = plane.rigidBody.speed;
      plane.alert.message = "Rough Water Landing. Your engine stalled. ";
      plane.alert.trigger();
      return;
    }

    // ease the vertical speed quickly when on water
    if (Math.abs(plane.rigidBody.velocity.y) > 0.05f)
      plane.rigidBody.velocity.y = plane.rigidBody.velocity.y * 0.94f;
    else
      plane.rigidBody.velocity.y = plane.rigidBody.velocity.y * 0.9999f;
    
    // water drag
    if (g > 1f)
      g = 1f;
    
    // Water drag in model space resists z motion five times more than x, both scaled by g capped
    // at 1.
    Vector3f v = new Vector3f(plane.rigidBody.velocity);
    plane.rigidBody.getInverseWorldMatrix().transform(v);  
    
    plane.turbulence.z = -v.z * planeData.waterDragCoef * 5f * (g);
    plane.turbulence.x = -v.x * planeData.waterDragCoef * 1f * (g);
    
    // splash front
    if (planeData.verticalMode == 1f) {
      // Splash drag: vertical mode resists +y motion five times harder; otherwise it resists +x
      // motion and replaces the x drag set above.
      if (v.y > 0f)
        plane.turbulence.y = -v.y * planeData.splashCoef * 5f * (g);
      else
        plane.turbulence.y = -v.y * planeData.splashCoef * (g);
    }
    else {
      // splash side
      if (v.x > 0f)
        plane.turbulence.x = -v.x * planeData.splashCoef * 5f * (g);
      else
        plane.turbulence.x = -v.x * planeData.splashCoef * (g);
    }

    // Turbulence is rotated back into world space, then sanitized.
    plane.rigidBody.getWorldMatrix().transform(plane.turbulence);
    
    // sanitize turbulence force
    SceneUtil.sanitize(plane.turbulence);
  }

  
  // -----------------------------------------------------------------------------
  private void applyGroundCollision(FlightModel flight, PlaneModel plane, RigidBody body, OrientationSnapshot snapshot) {
    PlaneData planeData = plane.planeData;
    
    // Contact data is updated even when ground is disabled.
    physics.updateContacts(body, planeData);   
    
    // Turbulence is cleared each frame so old drag does not carry over.
    plane.turbulence.scale(0);
  
    if (!plane.planeData.groundEnabled)
      return;
    
    int n = physics.countContacts(body, planeData);
    
    plane.waterLift.scale(0);
    
    // Water mode replaces all ground handling.
    if (planeData.waterMode == 1f) {
      applyWaterLanding(plane);
      return;
    }

    // With contacts present, penetration is resolved and air time reset.
    if (n > 0) {
      physics.resolveContacts(body, planeData, 0f);
      
      plane.setAirTime(0f);
      
      Vector3f v1 = new Vector3f(0f,1f,0f);
      plane.rigidBody.getWorldMatrix().transform(v1);  
      
      // f0 is 1 when upright and -1 when inverted, and g follows gearDirection.
      float f0 = 1f;
      if (v1.y < 0f)
        f0 = -1f;
      
      float g = 1f;
      if (plane.planeData.gearDirection != 1f)
        g = -1f;
      
      // With two of the three gear points within 0.05 of the ground, rolling friction of 15 times
      // waterDragCoef acts along z, and splash drag acts on the side or vertical axis.
      float h = 0.05f; // threshold
      if (((planeData.pointDepths[planeData.noseGearIndex] < h) && (planeData.pointDepths[planeData.leftGearIndex] < h))
          || ((planeData.pointDepths[planeData.noseGearIndex] < h) && (planeData.pointDepths[planeData.rightGearIndex] < h))
          || ((planeData.pointDepths[planeData.rightGearIndex] < h) && (planeData.pointDepths[planeData.leftGearIndex] < h))) {
        // rolling friction with two points on the ground
        Vector3f v0 = new Vector3f(plane.rigidBody.velocity);
        plane.rigidBody.getInverseWorldMatrix().transform(v0);  
        
        plane.turbulence.z = -v0.z * planeData.waterDragCoef * 15f;
        
        if (planeData.verticalMode == 1f) {
          if (v0.y > 0f)
            plane.turbulence.y = -v0.y * planeData.splashCoef * 15f;
          else
            plane.turbulence.y = -v0.y * planeData.splashCoef;
        }
        else {
          if (v0.x > 0f)
            plane.turbulence.x = -v0.x * planeData.splashCoef * 15f;
          else
            plane.turbulence.x = -v0.x * planeData.splashCoef;
        }
        
        plane.rigidBody.getWorldMatrix().transform(plane.turbulence);
        
        // sanitize turbulence force
        SceneUtil.sanitize(plane.turbulence);
      }

      // target velocities
      float M = 160f; // velocity 
      // M, B and X set how hard contacts push the rates. They drop from 160, 40 and 80 to 15 when
      // all three gears are within 0.03, and to 4 within 0.01.
      float B = 40f;
      float X = 80f; // angular velocity
      
      h = 0.03f;
      if ((planeData.pointDepths[planeData.noseGearIndex] < h) && (planeData.pointDepths[planeData.leftGearIndex] < h) && (planeData.pointDepths[planeData.rightGearIndex] < h)) {
        // maximum velocity should go down quickly
        M = 15f;
        B = 15f;
        X = 15f;
      }
      
      h = 0.01f;
      if ((planeData.pointDepths[planeData.noseGearIndex] < h) && (planeData.pointDepths[planeData.leftGearIndex] < h) && (planeData.pointDepths[planeData.rightGearIndex] < h)) {
        M = 4f;
        B = 4f;
        X = 4f;
      }

      float S = 0f; 
        
      // j = 1 + |contact y|, so the push grows with the contact point's height offset.
      float j = Math.abs(plane.planeData.contactPoints[planeData.contactIndex].y) + 1f;
      
      // A gear contact blocks rotation into itself and adds a roll and pitch push. With M 4, j 1
      // and bias 0.02, the left gear takes 0.08 from rate x.
      if (planeData.contactIndex == planeData.leftGearIndex) {
        if (body.angularVelocity.x > 0f)
          body.angularVelocity.x = 0f;
          
        body.angularVelocity.z = body.angularVelocity.z - g * (X / 2f) * j * flight.bias;
        body.angularVelocity.x = body.angularVelocity.x - M * j * flight.bias;
      }
      else if (planeData.contactIndex == planeData.rightGearIndex) {
        if (body.angularVelocity.x < 0f)
          body.angularVelocity.x = 0f;
        
        body.angularVelocity.z = body.angularVelocity.z - g * (X / 2f) * j * flight.bias;
        body.angularVelocity.x = body.angularVelocity.x + M * j * flight.bias;
      }
      else if (planeData.contactIndex == planeData.noseGearIndex) {
        // A nose gear contact blocks negative pitch and adds pitch.
        if (body.angularVelocity.z < 0f)
          body.angularVelocity.z = 0f;
        
        body.angularVelocity.z = body.angularVelocity.z + g * X * j * flight.bias;
      }
      else if (planeData.contactIndex == planeData.topIndex) {
        // A top contact pitches by f0 and stops yaw.
        body.angularVelocity.z = body.angularVelocity.z - f0 * X * j * flight.bias;
        body.angularVelocity.y = 0f;
      }
      else if (planeData.contactIndex == planeData.leftTipIndex) {
        // Wing tip: when nearly level (|up.y| above 0.7) the push acts on three axes; otherwise it
        // is a severe crash with strong yaw and a second resolve.
        if (Math.abs(v1.y) > 0.7f) {
          body.angularVelocity.x = body.angularVelocity.x + f0 * M * j * flight.bias;
          body.angularVelocity.z = body.angularVelocity.z + f0 * M * j * flight.bias;
          body.angularVelocity.y = body.angularVelocity.y - f0 * M * j * flight.bias;
        }
        else {
          body.angularVelocity.y = body.angularVelocity.y - 3f * M * j * flight.bias;
          physics.resolveContacts(body, planeData, 0f, 0.2f);
          
          if (plane.alert.state != plane.alert.STATE_CRASHED) {
            plane.alert.reset();
            plane.alert.message = "Severe crash !!!";
            plane.alert.trigger();
            plane.rigidBody.velocity.y = plane.rigidBody.velocity.y * 0.5f;
          }
        }
      }
      else if (planeData.contactIndex == planeData.rightTipIndex) {
        if (Math.abs(v1.y) > 0.7f) {
          body.angularVelocity.x = body.angularVelocity.x - f0 * M * j * flight.bias;
          body.angularVelocity.z = body.angularVelocity.z + f0 * M * j * flight.bias;
          body.angularVelocity.y = body.angularVelocity.y + f0 * M * j * flight.bias;
        }
        else {
          body.angularVelocity.y = body.angularVelocity.y + 3f * M * j * flight.bias;
          physics.resolveContacts(body, planeData, 0f, 0.2f);
          
          if (plane.alert.state != plane.alert.STATE_CRASHED) {
            plane.alert.reset();
            plane.alert.message = "Severe crash !!!";
            plane.alert.trigger();
            plane.rigidBody.velocity.y = plane.rigidBody.velocity.y * 0.5f;
          }
        }
      }
      else if (planeData.contactIndex == planeData.tailIndex) {
        // Tail and nose contacts pitch by f0, the nose five times harder, and stop yaw.
        body.angularVelocity.z = body.angularVelocity.z + f0 * 2f * X * j * flight.bias;
        body.angularVelocity.y = 0f;
      }
      else if (planeData.contactIndex == planeData.noseIndex) {
        body.angularVelocity.z = body.angularVelocity.z + 5f * f0 * X * j * flight.bias;
        body.angularVelocity.y = 0f;
      }
      
      // damp rotations when no alert is active
      if (plane.alert.state == 0f) {
        // With no alert active, rates x and z keep 65 percent, yaw is clamped to plus or minus 12,
        // and above 6 it spins down 5 percent per step.
        body.angularVelocity.x = body.angularVelocity.x * 0.65f;
        body.angularVelocity.z = body.angularVelocity.z * 0.65f;
      
        if (body.angularVelocity.y > 12f)
          body.angularVelocity.y = 12f;
        if (body.angularVelocity.y < -12f)
          body.angularVelocity.y = -12f;
        
        // if high speed first spin down
        if (Math.abs(body.angularVelocity.y) > 6f)
          body.angularVelocity.y = body.angularVelocity.y * 0.95f;
      }

      if (plane.alert.state == 0f) {
        // A crash occurs when the contact point's vertical speed exceeds crashSpeed. Otherwise,
        // touching with the top point while inverted counts as an upside-down landing.
        if (Math.abs(planeData.pointVelocities[planeData.contactIndex].y) > plane.planeData.crashSpeed) {
          plane.alert.reset();
          plane.alert.impactVelocity = plane.rigidBody.velocity.y;
          plane.alert.impactSpeed = plane.rigidBody.speed;
          plane.alert.message = "Plane crashed!";
          plane.alert.trigger();
          plane.rigidBody.velocity.y = plane.rigidBody.velocity.y * 0.5f;
        }
        else if ((f0 < 0f) && (planeData.contactIndex == planeData.topIndex)) {
          plane.alert.reset();
          plane.alert.impactVelocity = plane.rigidBody.velocity.y;
          plane.alert.impactSpeed = plane.rigidBody.speed;
          plane.alert.message = "Plane landed upside down!";
          plane.alert.trigger();
        }
      }
    }
  }

  // ------------------------------------------------------
  // place the model on the ground and stop it
  private void applyWaterDrag(FlightModel flight, RigidBody rigidBody, float f0) {
    // Sets the terrain level to the ground height stored in flight.ailInput; initState calls this
    // with 0.01.
    flight.mainMenu.terrain.setLevel(flight.ailInput);
    
    // If any contact point touches, contacts are resolved with f0, and lift and velocity are
    // zeroed.
    if (physics.countContacts(rigidBody, planeData) > 0) {
      physics.resolveContacts(rigidBody, planeData, f0);
      
      liftForce.scale(0f);
      
      rigidBody.velocity.scale(0f);
    }
  }
  
}
