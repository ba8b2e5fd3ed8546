/*
 * Simulates a radio-controlled airplane on the shared sim, body and planeData objects that RCModel
 * provides. loadObject reads the parameter file and builds aerodynamic Wing surfaces from named
 * transform groups of an AC3D model; it also loads collision geometry when loadRealModel is 1.
 * attach then creates the stick snapshot and places the body at its start pose. Each nextFrame
 * advances the crash alert, copies the sticks, runs simulateStep and lets the autopilot rewrite
 * the fallback stick values in sim.dataTask. Many steps read values that an earlier step wrote
 * into shared vectors in the same frame, so their order matters, and loadObject must run before
 * the first frame because saveState uses the recorder it creates.
 */
package com.cyvotia.plane;

import com.cyvotia.control.FlightModel;
import com.cyvotia.core.CameraController;
import com.cyvotia.core.DebugLog;
import com.cyvotia.core.ForceCalculator;
import com.cyvotia.core.Plane;
import com.cyvotia.core.SampleHistory;
import com.cyvotia.core.SceneUtil;
import com.cyvotia.core.Task;
import com.cyvotia.core.SensorReading;
import com.cyvotia.heli.Dimensions;
import com.cyvotia.heli.RCModel;
import com.cyvotia.heli.RotorSoundPlayer;
import com.cyvotia.ac3d.Ac3dModelLoader;
import com.cyvotia.ac3d.ModelLoader;
import com.jme.scene.Node;
import com.xith3d.loaders.texture.TextureLoader;
import com.xith3d.scenegraph.TransformGroup;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.vecmath.Matrix3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * Plane flight model on top of RCModel. Each frame simulateStep rebuilds the force terms, sums
 * them with gravity into body.forceAccumulator, integrates velocity and position over sim.bias, then
 * caps and integrates the angular rates. collisionMode 4 selects the surface-by-surface path;
 * every other value uses the simpler path with gear and front surfaces.
 */
public class PlaneModel extends RCModel {

/**
 * Created in attach and read by nextFrame, saveState and nearly every force step; it is null until
 * attach runs, so frames must not start earlier.
 */
public OrientationSnapshot controls = null;
/**
 * Built in loadObject from the body group with mode 1 of computeBoundingBox; apart from its part
 * name, the frame steps shown here do not read it.
 */
public Wing gearPart = null;
/**
 * Buoyancy set on y by applyWaterLanding and cleared at each applyGroundContact and in
 * clearForces. Any nonzero length enables the float leveling in simulateStep, and a nonzero y
 * turns off the turn terms in applyBankSteering and applyAileronControl.
 */
public Vector3f windForce = new Vector3f(0.0f, 0.0f, 0.0f);
public Vector4f rotation = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);
/**
 * Crash and message timer. state 0 means normal flight; the surface forces, clampToBounds and
 * several crash tests run only while it is 0, and nextFrame acts on the phase that update returns.
 */
public CrashTimer alert = new CrashTimer();
public BodyNode bodyNode = new BodyNode();
/**
 * The model data as the heli parts (PhysicsPropeller, MainRotor) read it.
 */
public PlaneData state = planeData, aircraftState = planeData;
/**
 * Ground or water damping force in world coordinates. It is zeroed at the start of each
 * applyGroundContact and rebuilt there while two gear points touch or the model floats.
 */
public Vector3f turbulence = new Vector3f(0.0f, 0.0f, 0.0f);
/**
 * Created in loadObject; saveState writes the pose into it every frame without a null test, so
 * frames need loadObject to have run.
 */
private RotorSoundPlayer recorder = null;
private Plane groundPlane = new Plane(new Vector3f(0.0f, 1.0f, 0.0f), new Vector3f(0.0f, 0.0f, 0.0f));
private String modelName = "";
/**
 * Ring of 21 past predicted positions for the massFlag >= 0 inertial force; initPhysics replaces
 * it, so after a reset the inertial force stays zero until 21 frames are recorded.
 */
private SampleHistory history = new SampleHistory(21);
/**
 * Helper that normalizes the damping force and scales angular rates by the step time.
 */
private SceneUtil filter = new SceneUtil();
/**
 * Assigned in loadObject and read without null tests by the frame steps, except elevatorFront,
 * rudderFront and the two front plates, which applyGearSteer and applyElevatorLoad test for null.
 */
private Wing mainWing = null;
private Wing leftWing = null;
private Wing rightWing = null;
private Wing sparePart = null;
private Wing bodyPart = null;
private Wing rightAileron = null;
private Wing leftAileron = null;
private Wing elevator = null;
private Wing rudder = null;
private Wing elevatorFront = null;
private Wing rudderFront = null;
private Wing elevatorFrontPlate = null;
private Wing rudderFrontPlate = null;
/**
 * Turns three past positions, a mass and a time span into the inertial force kept in forceVector.
 */
private ForceCalculator inertia = new ForceCalculator();
private String modelPath = "";
private String paramsFile = "/params.txt";
/**
 * True only after loadObject got through the main model without an exception; nextFrame skips the
 * simulation while it is false.
 */
private boolean modelLoaded = false;
private boolean ready = false;
/**
 * Inertial force from past motion. applyGroundContact and placeOnGround scale it to zero, and
 * simulateStep later replaces it in the same step with an inertia.compute result or with zero.
 */
private Vector3f forceVector = new Vector3f(0.0f, 0.0f, 0.0f);
private Vector3f thrustVector = new Vector3f(0.0f, 0.0f, 0.0f);
/**
 * Main wing force: lift plus side force in mode 4 (applyRudderLoad), lift only in the other modes
 * (applyGearLoad).
 */
private Vector3f leftWingForce = new Vector3f(0.0f, 0.0f, 0.0f);
/**
 * Body force: lift plus side force in mode 4 (applyYawDamping), lift only otherwise
 * (applyPitchDamping).
 */
private Vector3f rightWingForce = new Vector3f(0.0f, 0.0f, 0.0f);
/**
 * Weight along world -y. The constructor computes it before loadObject reads the parameters, so
 * initPhysics computes it again from the loaded mass and gravity.
 */
private Vector3f gravityVector = new Vector3f(0.0f, 0.0f, 0.0f);
/**
 * Scale from 0 to 1 set by computeLiftFactor. It is largest at low speed and full throttle and
 * multiplies the direct stick terms of the surfaces.
 */
private float liftFactor = 0.0f;
private SensorReading inputSeries = null;
private SensorReading outputSeries = null;
/**
 * Inertial force in units of the weight. It is set only in the massFlag >= 0 path and capped to
 * stallGForceLimit in applyAileronControl.
 */
private float speedRatio = 0.0f;
Wing extraPart = null;
/**
 * World up in body coordinates. updateUpVector refreshes it only in the mode 4 path, while the
 * autopilot and applyRollSteer read it.
 */
Vector3f upVector = new Vector3f(0.0f, 1.0f, 0.0f);
/**
 * Scratch vectors of the hover autopilot. reference stays fixed at body -x, and forwardVector is
 * measured against it.
 */
Vector3f frontVector = new Vector3f(0.0f, 1.0f, 0.0f);
Vector3f forwardVector = new Vector3f(-1.0f, 0.0f, 0.0f);
Vector3f reference = new Vector3f(-1.0f, 0.0f, 0.0f);
/**
 * Scratch gains shared by the autopilot branches; each branch writes them before reading them.
 */
float tmpFactor = 0.0f;
float heightFactor = 0.0f;
private boolean active = false;
/**
 * Wing tip positions from the previous trackWingTips call; null until its first call, which only
 * stores them.
 */
Vector3f lastLeftTip = null;
Vector3f lastRightTip = null;
float degToRad = 0.017453292f;
Point3f initPos = null;
int counter = 0;
/**
 * Seconds since the last status message in the keyboard modes, so that a message goes out at most
 * every 0.1 s.
 */
float messageTimer = 0.0f;
/**
 * Yaw angle in radians accumulated from the rudder in the keyboard modes; initPhysics does not
 * clear it.
 */
float headingAccum = 0.0f;
/**
 * 1 when the last checkCollision found a contact. The keyboard modes print it and clear it before
 * the next test.
 */
float collided = 0.0f;
float lastRoll = 0.0f;
float lastPitch = 0.0f;
float scaleFactor = 1.0f;
float lastYaw = 0.0f;
float lastThrottle = 0.0f;
/**
 * 1 while updateStallState applies the near-vertical pitch nudge.
 */
float flapOn = 0.0f;
/**
 * Collision geometry from loadColisionModel, passed to loaderView.addModel on every
 * checkCollision.
 */
Node colisionNode = null;

/**
 * Runs before any parameters are read, so the gravity computed here uses whatever mass and gravity
 * planeData holds at this point.
 */
public PlaneModel(FlightModel flightModel) {
	super(flightModel);
	// The class name starts the label, and loadObject later appends the model path.
	modelName += this.getClass().getName();
	System.out.println("=>Constrictor "+modelName);

	setTimeScale(1.0f);
	
	// gravity is at 1 g 
	gravityVector = new Vector3f(0.0f, -planeData.modelMass*planeData.gravity, 0.0f);
	}


// this is called from the new thread, to attach model to the scene graph
@Override
public void attach() {
	// Runs on a worker thread. An exception is printed and leaves the model inactive, because
	// setActive is the last step.
	try {
		System.out.println("=>PlaneModel Attach "+modelName);
		sim.hideMessage();
		
		// The snapshot must exist before the first frame, which copies the sticks into it.
		controls = new OrientationSnapshot(sim, this);
		
		// Places the body at its start pose and clears all forces.
		initPhysics(body, this);
		
		setActive();
		}
	catch(Exception e) {
		e.printStackTrace();
		}
	}


// this is called from the new thread, to free model resources
@Override
public void detach() {
	// Marks the model inactive and expires the renderer's owner when both exist.
	setInactive();
	if (getRenderer() != null && getRenderer().getOwner() != null) { getRenderer().getOwner().expire(); }
}


/**
 * Per frame: the renderer refreshes, two stop switches may end the frame, the pose is recorded,
 * changed servo settings are saved and the alert advances; only after that are the sticks copied
 * and, once the model is loaded, the physics and autopilot run.
 */
@Override
public void nextFrame(Task task) {

	getRenderer().refresh(); 

	// Both stop tests come after the first refresh, so the view is still refreshed while the model
	// is stopped.
	if (sim.thrInput == 1.0f) {
		return;  // model operation has been stopped 
	}

	if (sim.gearPosition == 1.0f) {
		return;  // model operation has been stopped 
	}
		
	// Runs before the physics step, so the recorder gets the pose left by the previous frame.
	saveState();

	// One-shot flag: it is cleared before saving, so the servo settings are written once per
	// change.
	if (sim.dataTask.servoSettingsChanged == 1.0f) {
		sim.dataTask.servoSettingsChanged = 0.0f;
		saveParams();
	}

	// Advances the alert timer by the frame time and returns the phase it reached.
	float alertState = alert.update(sim.bias);
	
	if (alertState == alert.messageState) {
		sim.showMessage(alert.label);
		
		// this keeps the airplane standing where it landed
		if (recorder != null) {
			recorder.crashTrigger = 1.0f;
			// updateFactor 1 makes computeThrustVector take thrust from the rudder stick instead
			// of the throttle.
			planeData.updateFactor = 1.0f;
			sim.lift = 1.0f;
			}
	}
	// In the halt phase nothing else in the frame runs.
	if (alertState == alert.haltState) {
		return;
	}
	
	// The restart phase puts the model back at its start pose.
	if (alertState == alert.restartState) {
		initPhysics(body, this);
	}
		
	try {
		// A helper task resets the model the same way before the sticks are read.
		if (task != null && task.kind == Task.TYPE_HELPER) { initPhysics(body, this); }

		// process messages and handle keyboard input
		controls.copyFromSource();

		// If the model is not loaded, then do nothing. 
		if (!modelLoaded) {
			return;
			}

		// Must follow copyFromSource, which fills controls for this frame.
		simulateStep(sim, body, controls);

		// Runs after the physics step, so the fallback stick values it writes are not seen by this
		// frame's forces.
		applyHoverAutoPilot();
		
		getRenderer().setFloats(sim.ui.getFloatState());
		
		getRenderer().refresh();
		
	} catch (Exception e) {
		// An exception in one frame is printed, and the next frame runs normally.
		System.out.println("next Frame exception="+e);
		e.printStackTrace();
	}
	}   // nextFrame

// scale the inertial force
public void scaleForce(float scale) {
	// Scales the inertial force in place; applyGroundContact passes 0 while the gear touches the
	// ground.
	forceVector.scale(scale);
	}

/**
 * Example: maxSpeed 20, speed 5 and throttle 0 give (20-5)/20 = 0.75 times (0+1)/2 = 0.5, so
 * 0.375. Speed at or above maxSpeed gives 0, and throttle -1 gives 0.
 */
private void computeLiftFactor() {
	liftFactor = Math.abs(body.speed);
	if (liftFactor > planeData.maxSpeed) liftFactor = planeData.maxSpeed;    // cap at maximum speed
	liftFactor = (planeData.maxSpeed-liftFactor)/planeData.maxSpeed;
	// The throttle stick runs from -1 to 1 and maps to 0 to 1.
	float throttle = (controls.throttle+1.0f)/2.0f;		
	liftFactor = liftFactor * (throttle);
	}

// zero all forces
private void clearForces() {
	// Called at the end of initPhysics, so a reset starts without forces from before.
	leftWingForce.scale(0.0f);
	rightWingForce.scale(0.0f);
	body.dampingForce.scale(0.0f);
	forceVector.scale(0.0f);
	thrustVector.scale(0.0f);
	turbulence.scale(0.0f);
	windForce.scale(0.0f);
	}

// force each aerodynamic surface to apply a force formula
// integrate all forces to update linear and angular velocity
private void simulateStep(FlightModel k, RigidBody bod, OrientationSnapshot cntrl) {
		
	// In the keyboard modes (specialMode 1 and 2), checkCollision first moves the model from the
	// sticks. The rotation it wrote into scratchPoint and the predicted position are applied here,
	// before any forces are computed.
	if (planeData.specialMode != 0.0f) {
		checkCollision();
		// k.smoothing follows the idleUp switch, and the main menu is refreshed every frame in
		// these modes.
		if (cntrl.idleUp == 1.0f) {
			k.smoothing = 1.0f;
			}
		else {
			k.smoothing = 0.0f;
			}
		
		k.mainMenu.refresh();
		
		bod.rotate(bod.scratchPoint);
		bod.setPosition(bod.predictedPosition);
		}
	else if (k.smoothing == 1.0f) {
		// Back in flight mode with smoothing still set, smoothing is cleared once and the menu
		// refreshed.
		k.smoothing = 0.0f;
		k.mainMenu.refresh();
	}
	
	// get the height above ground where the object is
	k.ailInput = k.mainMenu.getGroundLevel(bod.predictedPosition);

	// k.ailInput now holds the ground level below the model, which the contact, drag and drift
	// steps of this frame read.
	applyGroundContact(k, this, bod, cntrl);	

	// The surface forces are computed only without an active alert; during a crash only gravity,
	// damping and the ground and water terms act on the model.
	if (alert.state == 0.0f)  {
		
	// 4.0 - simplified mode
	if (planeData.verNumber == 4.0f) {

	// initialize force output values
	planeData.elevCoefLive = 0.0f;
	// Mode 4 leaves the live coefficients at zero. Its steps do not read them; setControlSurfaces
	// instead scales each deflection by its rate percentage.
	planeData.aelCoefLive = 0.0f;
	planeData.ruderCoefLive = 0.0f;	

	// Sizes and coefficients are applied again each frame, so edits to planeData take effect on
	// the next frame.
	applyStabilizerSetup();
			
	// this is used to calculate the "up" vector
	updateUpVector();
	
	// Deflections must be set before the surfaces compute their forces below.
	setControlSurfaces(cntrl);
	
	computeLiftFactor(); 
  
	// Reads mainWing.normalizedAngle before applyRudderLoad updates the main wing this frame.
	if (planeData.elevCompFlag != 0.0f) 
		applyPitchAssist();
  	
	// copyThrustToState runs before computeThrustVector, so body.impulse holds the previous frame's
	// thrust while thrustVector holds the new one. getSpeedRatio reads thrustVector, so the drift
	// steps must stay after computeThrustVector.
	copyThrustToState();
	computeThrustVector(thrustVector);	

	// Order matters: applyPitchDampingLeft reads the main wing values that applyRudderLoad has
	// just updated, and applyRollDamping reads the body values that applyYawDamping has just
	// updated.
	applyAileronControl();
	applyRudderLoad();
	applyYawDamping();
	applyPitchDampingLeft();
	applyRollDamping();

	// Dihedral roll based on how far world up leans along the body z axis.
	if (planeData.dihedralFlag != 0.0f) {
	applyRollSteer(bod);
	}

	// Pitch change that grows with throttle.
	if (planeData.highWingFlag != 0.0f) {
	applyWingDamping(bod);
	}

	// Mode 4 uses the cruise-speed variant of the torque roll.
	if (planeData.tRolFlag != 0.0f) {
	applyDriftRight();
	}

	} // mode 4.0
	else  {
	// initialize force output values
	planeData.elevCoefLive = 2.0f*planeData.elevCoef*(planeData.elevRate/100.0f);
	// Example: elevCoef 0.5 at a 100 percent rate gives 2*0.5*1 = 1, and at 50 percent it gives
	// 0.5.
	planeData.aelCoefLive = 2.0f*planeData.aelCoef*(planeData.aelRate/100.0f);
	planeData.ruderCoefLive = 2.0f*planeData.ruderCoef*(planeData.ruderRate/100.0f);	
	
	// Here the deflections are the raw sticks; the throws enter through the live coefficients
	// instead.
	setControlSurfacesSimple(cntrl);

	computeLiftFactor(); 
		
	if (planeData.elevCompFlag != 0.0f) 
		applyPitchAssist();
	
	// Rates decay only above 10 percent throttle, before thrust and surfaces add to them.
	applyDampingCurve();

	copyThrustToState();
	computeThrustVector(thrustVector);			
	// Reads mainWing.liftPoint before applyGearLoad updates the main wing.
	applyBankSteering();  
	applyGearLoad();
	// Overwrites rightWingForce with the body lift only.
	applyPitchDamping();
	// Pitch from the main wing and the elevator; this also refreshes the lever positions through
	// updateWingLimits.
	applyGroundSpring();
	// Yaw from the main wing and the rudder, plus roll and pitch coupling when dihedralFlag is
	// set.
	applyGearSteerLeft();
	
	// The front surfaces and the near-vertical nose push exist only for verNumber 1 and above.
	if (planeData.verNumber >= 1.0f) {
		applyGearSteer();
		applyElevatorLoad();
	}

	// Outside mode 4, the dihedral roll follows the world height of the body z axis.
	if (planeData.dihedralFlag != 0.0f) {
	applyYawSteer(bod);
	}

	if (planeData.highWingFlag != 0.0f) {
	applyWingDamping(bod);
	}

	// The other modes use the speed-ratio variant of the torque roll.
	if (planeData.tRolFlag != 0.0f) {
	applyDriftLeft();
	}
	
	}  
 	
	}
	
	// Runs even during an alert, so a tail on the ground still steers with the rudder.
	applyGroundSlide(bod);
		
	// May reverse velocity components before they are integrated below.
	clampToBounds();  // disallow flying outside world

	// calculate inertial force, based on past movements
	if (planeData.massFlag < 0.0f) {
		// A negative massFlag uses the last three frames directly, with the plain model mass and
		// twice the step time.
		forceVector = inertia.compute(bod.predictedPosition, bod.lastPosition, bod.previousPosition, planeData.modelMass * 1.0f, k.bias * 2.0f, 10.0f);
		// A null result counts as no inertial force.
		if (forceVector == null) forceVector = new Vector3f(0.0f, 0.0f, 0.0f);
		}
	else {
		// Otherwise samples 0, 3 and 6 of the history are used, with the mass scaled by massFlag
		// and six step times.
		history.addPoint(bod.predictedPosition);
		if (history.isFull()) {
			forceVector = inertia.compute(history.getPoint(0), history.getPoint(3), history.getPoint(6), planeData.modelMass * (planeData.massFlag), k.bias * 6.0f, 100.0f);
			}
		if (forceVector == null) forceVector = new Vector3f(0.0f, 0.0f, 0.0f);

		// sometimes models briefly go to water level, and this screws up simulation 
		if (k.mainMenu.groundManager.getHeightAt(bod.predictedPosition) < 0.5f) {
			forceVector = new Vector3f(0.0f, 0.0f, 0.0f);
			}
		
		// if history is not populated yet
		if (!history.isFull()) { forceVector = new Vector3f(0.0f, 0.0f, 0.0f); 	}
			
		// Example: an inertial force of twice the weight gives speedRatio 2.
		speedRatio = forceVector.length()/gravityVector.length();
		}
	
	// reset NaN components
	if (bod.dampingForce.x != bod.dampingForce.x) 		{ bod.dampingForce.x = 0.0f;}
	// x != x holds only for NaN, so each component carried over from the previous frame is zeroed
	// on its own.
	if (bod.dampingForce.y != bod.dampingForce.y) 		{ bod.dampingForce.y = 0.0f;}
	if (bod.dampingForce.z != bod.dampingForce.z) 		{ bod.dampingForce.z = 0.0f;}

	// Only the roll and pitch rates are zeroed here; the yaw rate is left as it is.
	if (factory.crashController != null && factory.crashController.blend == 1.0f) { // disable forces while the landing contact holds the body
		forceVector.scale(0.0f);			

		// zero out angular speed, when paused 
		bod.angularTarget.x = 0.0f;
		bod.angularTarget.z = 0.0f;
		}

	// Gravity, damping, turbulence and the water force still count during an alert, so a crashed
	// model keeps falling or floating.
	if (alert.state != 0.0f)  {
		// zero out all forces
		leftWingForce.scale(0.0f);
		rightWingForce.scale(0.0f);
		forceVector.scale(0.0f);			
		thrustVector.scale(0.0f);	
		}
	
	// calculate the total force
	bod.forceAccumulator.x = thrustVector.x+leftWingForce.x+rightWingForce.x+gravityVector.x+bod.dampingForce.x+forceVector.x+turbulence.x+windForce.x;
	bod.forceAccumulator.y = thrustVector.y+leftWingForce.y+rightWingForce.y+gravityVector.y+bod.dampingForce.y+forceVector.y+turbulence.y+windForce.y;
	bod.forceAccumulator.z = thrustVector.z+leftWingForce.z+rightWingForce.z+gravityVector.z+bod.dampingForce.z+forceVector.z+turbulence.z+windForce.z;
		
	// calculate acceleration, using f = ma;
	bod.forceScratch.x = bod.forceAccumulator.x / planeData.modelMass;
	bod.forceScratch.y = bod.forceAccumulator.y / planeData.modelMass;
	bod.forceScratch.z = bod.forceAccumulator.z / planeData.modelMass;
	
	// calculate speed change (velocity), using v = a*time;
	bod.scratchVector.set(bod.forceScratch);
	// Example: a net y force of -9.81 on mass 1 with a step of 0.02 gives a velocity change of
	// -0.196.
	bod.scratchVector.scale(k.bias);
		
	// add speed change to total speed of flight model
	bod.verticalVelocity.add(bod.scratchVector);

	// cap model velocity
	if (bod.verticalVelocity.x >  100.0f) bod.verticalVelocity.x=100.0f;
	// Each component is clamped on its own, so the speed along a diagonal can reach about 173.
	if (bod.verticalVelocity.y >  100.0f) bod.verticalVelocity.y=100.0f;
	if (bod.verticalVelocity.z >  100.0f) bod.verticalVelocity.z=100.0f;
	if (bod.verticalVelocity.x < -100.0f) bod.verticalVelocity.x=-100.0f;
	if (bod.verticalVelocity.y < -100.0f) bod.verticalVelocity.y=-100.0f;
	if (bod.verticalVelocity.z < -100.0f) bod.verticalVelocity.z=-100.0f;
	
	// Drag is added to the position change, not to velocity. It slows this frame's motion without
	// building up in body.verticalVelocity.
	Vector3f dragVector = computeSurfaceDrag();
	// The drag of this step is also kept on the body in frictionForce.
	bod.frictionForce.set(dragVector);
	// calculate position changes based on velocity
	bod.torqueScratch.set(bod.verticalVelocity);  
	// add drag induced position change to the raw (without drag) position change
	bod.torqueScratch.add(dragVector);  
	bod.torqueScratch.scale(k.bias);

	// The position history shifts before the new position is added; the next frame's inertial
	// force reads these three positions.
	bod.previousPosition.set(bod.lastPosition);
	bod.lastPosition.set(bod.predictedPosition);
	
	// In the keyboard modes checkCollision has already moved the predicted position, so no
	// velocity is added here.
	if (planeData.specialMode == 0.0f) 	bod.predictedPosition.add(bod.torqueScratch);   	
	
	// calculate velocity based on position change
	bod.heading.x = bod.predictedPosition.x-bod.lastPosition.x;
	bod.heading.y = bod.predictedPosition.y-bod.lastPosition.y;
	bod.heading.z = bod.predictedPosition.z-bod.lastPosition.z;
	// Dividing the displacement by the step time gives the measured velocity.
	bod.heading.scale(1.0f/k.bias);

	bod.speed = (float)Math.sqrt((bod.heading.x*bod.heading.x)+(bod.heading.y*bod.heading.y)+(bod.heading.z*bod.heading.z)); 

	// Damping is the negated measured velocity, normalized by filter. It is set after the position
	// update, so it enters the total force of the next frame, not this one. The NaN reset above
	// acts on this carried-over value.
	bod.dampingForce.x = -bod.heading.x;
	bod.dampingForce.y = -bod.heading.y;
	bod.dampingForce.z = -bod.heading.z;
	
	filter.normalize(bod.dampingForce);
	
	float maxSpeed=5.0f;
	float pitchSpeed=3.0f;
	
	// cap angular velocity
	if (bod.angularTarget.x > planeData.maxRolRate) bod.angularTarget.x = planeData.maxRolRate;
	// Each axis has its own limit: x uses maxRolRate, y uses maxRotRate and z uses maxTumbleRate.
	if (bod.angularTarget.x < -planeData.maxRolRate) bod.angularTarget.x = -planeData.maxRolRate;
	if (bod.angularTarget.y > planeData.maxRotRate) 		bod.angularTarget.y = planeData.maxRotRate;
	if (bod.angularTarget.y < -planeData.maxRotRate) 	bod.angularTarget.y = -planeData.maxRotRate;
	if (bod.angularTarget.z > planeData.maxTumbleRate) 	bod.angularTarget.z = planeData.maxTumbleRate;
	if (bod.angularTarget.z < -planeData.maxTumbleRate) 	bod.angularTarget.z = -planeData.maxTumbleRate;

	// The rotation integrated here is applied below only in controlMode 0. The keyboard modes
	// apply body.scratchPoint at the top of the next step, after checkCollision has written it
	// from the sticks.
	bod.scratchPoint = filter.scale(bod.angularTarget, k.bias);
	
	// The wind terms below change angularTarget after scratchPoint has been taken, so they first
	// act in the next frame.
	float factor = 0.1f;

	// windForce is nonzero only while applyWaterLanding floats the model, so this block levels a
	// floating plane.
	if (windForce.length() > 0.0f) {
		// up is world up in body coordinates, compared with the planeNormal from the model data.
		Vector3f vk = new Vector3f(planeData.planeNormal);
		Vector3f up=new Vector3f(0.0f, 1.0f, 0.0f);
		Matrix3f m=new Matrix3f();
		m.set(bod.getRotation());
		m.invert();
		m.transform(up);
		float wf = windForce.length();
		// Clamped so the leveling strength stays between 1 and 8 times factor.
		if (wf < 1.0f) wf = 1.0f;
		if (wf > 8.0f) wf = 8.0f;
		// The x rate gets four times the weight of the z rate.
		float xp = (-up.z+vk.z)*0.8f;
		float zp = (-up.x+vk.x)*0.2f;
		// slip proportional to alignment 
		if (vk.angle(up) < Math.PI / 4.0) {
			// Within 45 degrees, the rates move toward alignment.
			bod.angularTarget.z = 1.0f*bod.angularTarget.z + factor*zp*wf;
			// tumble proportional to misalignment 
			bod.angularTarget.x = 1.0f*bod.angularTarget.x - factor*xp*wf;
		}
		else {
			// Beyond 170 degrees the plane counts as floating upside down. The early return skips
			// rotate, setPosition and checkCollision for this step.
			if (vk.angle(up)*180.0f/(float)Math.PI > 170.0f && alert.state == 0.0f) {
				alert.reset();
				alert.phaseTime = 1.5f;
				alert.phaseLength = 2.0f;
				alert.impactTime = bod.verticalVelocity.y;
				alert.lastDelta = bod.speed;
				alert.label = "Your plane is upside down and quite wet now...";	
				alert.trigger();
				bod.verticalVelocity.y = 0.0f;
				return;
			}
			// Between 45 and 170 degrees, the signs are reversed.
			bod.angularTarget.z = 1.0f*bod.angularTarget.z - factor*zp*wf;
			bod.angularTarget.x = 1.0f*bod.angularTarget.x + factor*xp*wf;
			}
			// Within 22.5 degrees, both rates also lose 5 percent per frame.
			if (vk.angle(up) < Math.PI / 8.0) {
				// prevent axis flipping 
				bod.angularTarget.z = 1.0f*bod.angularTarget.z*0.95f;
				bod.angularTarget.x = 1.0f*bod.angularTarget.x*0.95f;
			}
		}

	// Only flight mode 0 applies the integrated rotation here.
	if (planeData.specialMode == 0.0f) {
	bod.rotate(bod.scratchPoint);  
	}
	bod.setPosition(bod.predictedPosition);
	
	// blendWeight is cleared at the end of every step that gets this far.
	bod.blendWeight = 0.0f;

	// This runs after the position update, so the collision test sees the new pose. The keyboard
	// modes already ran it at the top of the step.
	if (planeData.specialMode == 0.0f) checkCollision();
}

/**
 * Returns the negated event buffer force, reduced while gear points are near the ground level held
 * in sim.ailInput. Example with all three points below level + 0.05: x and z are scaled by
 * 0.6*0.4*0.4*0.4 = 0.0384, and y by a further 0.6, which gives about 0.023.
 */
private Vector3f computeSurfaceDrag() {
		
	// The buffer is updated from sim on every call.
	getEventBuffer().update(sim);
	Vector3f v = new Vector3f(getEventBuffer().forceVector);
	
	v.scale(-1.0f);
	// apply additional drag if any of the landing gear components are touching ground
	float rollV = sim.ailInput+0.1f;
	// Any gear point within 0.1 above ground level cuts the drag to 0.6, and y to 0.36.
	if (body.groundContact.contactPoints[body.groundContact.tailIndex].y < rollV || planeData.contactPoints[body.groundContact.leftIndex].y < rollV || body.groundContact.contactPoints[body.groundContact.rightIndex].y < rollV) {
		v.y = v.y*0.6f;
		v.scale(0.6f);
	}
	
	float steerV = sim.ailInput+0.1f;
	// The tail together with one main gear point near the ground cuts it by a further 0.4 for each
	// side.
	if (body.groundContact.contactPoints[body.groundContact.tailIndex].y < steerV && planeData.contactPoints[body.groundContact.leftIndex].y < steerV) {
		v.scale(0.4f);
	} 
	if (body.groundContact.contactPoints[body.groundContact.tailIndex].y < steerV && planeData.contactPoints[body.groundContact.rightIndex].y < steerV) {
		v.scale(0.4f);
	} 
	
	// this is for water landings 
	float sideV = sim.ailInput+0.05f;
	// All three points within 0.05 counts as sitting on water and cuts the drag once more.
	if (body.groundContact.contactPoints[body.groundContact.tailIndex].y < sideV && planeData.contactPoints[body.groundContact.leftIndex].y < sideV && body.groundContact.contactPoints[body.groundContact.rightIndex].y < sideV) {
		v.scale(0.4f);
	} 
	
	return v;	
}


/**
 * Active while autopilot.originX is 1. Each raw stick is first copied to its fallback, so axes the
 * autopilot leaves alone pass through unchanged. Then corrections are mixed in: with minY 0 the
 * plane is leveled from upVector, and with minY 1 a hover is held.
 */
private void applyHoverAutoPilot() {
	if (planeData.autopilot.originX == 1.0f) {
		sim.targetRoll = 1.0f;
		
		sim.dataTask.aileronFallback = sim.dataTask.aileronRaw;
		sim.dataTask.elevatorFallback = sim.dataTask.elevatorRaw;
		sim.dataTask.rudderFallback = sim.dataTask.rudderRaw;
		sim.dataTask.throttleFallback = sim.dataTask.throttleRaw;
		sim.dataTask.throttleHoldFallback = sim.dataTask.throttleHoldSwitch;
		sim.dataTask.aileronSwitchFallback = sim.dataTask.aileronSwitch;
		
		// level out
		if (planeData.autopilot.minY == 0.0f) {
			// tmpFactor is a signed square. Example: originZ 0.5 gives 0.25, so the elevator gets
			// upVector.z*sizeX*0.25 plus 1-0.125 = 0.875 of the raw stick.
			tmpFactor = sign(planeData.autopilot.originZ)* planeData.autopilot.originZ*planeData.autopilot.originZ;
			sim.dataTask.elevatorFallback = upVector.z*planeData.autopilot.sizeX*tmpFactor+sim.dataTask.elevatorRaw*(1.0f-tmpFactor*planeData.autopilot.originZ);
	
			tmpFactor = sign(planeData.autopilot.originY)* planeData.autopilot.originY*planeData.autopilot.originY;
			sim.dataTask.aileronFallback = -upVector.x*planeData.autopilot.sizeY*tmpFactor+sim.dataTask.aileronRaw*(1.0f-tmpFactor*planeData.autopilot.originY);
	
			tmpFactor = sign(planeData.autopilot.pitch)* planeData.autopilot.pitch*planeData.autopilot.pitch;
			sim.dataTask.rudderFallback = -upVector.z*planeData.autopilot.speed*tmpFactor+sim.dataTask.rudderRaw*(1.0f-tmpFactor*planeData.autopilot.pitch);
		}

		// hover hold 
		if (planeData.autopilot.minY == 1.0f) {
			// forwardVector is world y passed through the inverse rotation; frontVector is the
			// direction toward the world origin passed through it as well.
			forwardVector.set(0.0f, 1.0f, 0.0f);
			body.getInverseRotation().transform(forwardVector);
			frontVector.set(-body.predictedPosition.x, -body.predictedPosition.y, -body.predictedPosition.z);
			frontVector.normalize();

			body.getInverseRotation().transform(frontVector);
			// The angle between the transformed world y and reference, in degrees, decides which
			// hover branch runs.
			tmpFactor = forwardVector.angle(reference);
			tmpFactor = tmpFactor*180.0f/(float)Math.PI;   
	
			// Within 45 degrees the hover mode engages and its status text is shown.
			if (Math.abs(tmpFactor) <  45.0f) {
				sim.autoPilotMessage = sim.autoPilotStatus+ " - Hover Auto Pilot Engaged";

				if (Math.abs(tmpFactor) <  10.0f) {   // less than 10 deg from position
					if (planeData.autopilot.originZ > 0.5f) {
						// Example: originZ 0.8 gives gain 0.31, tmpFactor about 0.030 and a raw
						// elevator weight of 1-0.030*0.8, about 0.976.
						float gain = planeData.autopilot.originZ -0.49f;
						tmpFactor = sign(planeData.autopilot.originZ)* gain*gain*gain;
						heightFactor = gain;
						
						sim.dataTask.elevatorFallback = frontVector.z*planeData.autopilot.sizeX*heightFactor+sim.dataTask.elevatorRaw*(1.0f-tmpFactor*planeData.autopilot.originZ);
						sim.autoPilotMessage = sim.autoPilotStatus+ " - Hover Auto Pilot, Face Up Engaged";
					}
				}
				else {    // 10 deg from position or more
					// Beyond 10 degrees the elevator corrects from forwardVector.z with the plain
					// signed-square gain.
					tmpFactor = sign(planeData.autopilot.originZ)* planeData.autopilot.originZ*planeData.autopilot.originZ;
					sim.dataTask.elevatorFallback = forwardVector.z*planeData.autopilot.sizeX*tmpFactor+sim.dataTask.elevatorRaw*(1.0f-tmpFactor*planeData.autopilot.originZ);
				}
	
				tmpFactor = sign(planeData.autopilot.originY)* planeData.autopilot.originY*planeData.autopilot.originY;
				sim.dataTask.aileronFallback = -forwardVector.y*planeData.autopilot.sizeY*tmpFactor+sim.dataTask.aileronRaw*(1.0f-tmpFactor*planeData.autopilot.originY);

				// At this point tmpFactor is the aileron gain, so the rudder is corrected unless
				// originY squared exceeds 10.
				if (!(Math.abs(tmpFactor) > 10.0f)) {
					tmpFactor = sign(planeData.autopilot.pitch)* planeData.autopilot.pitch*planeData.autopilot.pitch;
					heightFactor = planeData.autopilot.pitch;
					sim.dataTask.rudderFallback = forwardVector.z*planeData.autopilot.speed*heightFactor+sim.dataTask.rudderRaw*(1.0f-tmpFactor*planeData.autopilot.pitch);
				}
			}
			else {
				// Outside 45 degrees only the status text is reset, and the fallbacks keep the raw
				// sticks.
				sim.autoPilotMessage = sim.autoPilotStatus;
			}
		}
		// Returning here keeps targetRoll at 1.
		return;
	}
	// targetRoll is 1 only while the autopilot is enabled.
	sim.targetRoll = 0.0f;
}

@Override
public Dimensions getHelper() {
	// The autopilot settings live in planeData; a null planeData gives no helper.
	if(planeData == null) return null;
	return planeData.autopilot;
}

@Override
public void setHelper(Dimensions helper) {
	if(planeData == null) return ;
	// Each change is written to the parameter file at once.
	planeData.autopilot = helper;
	planeData.writeParams(sim.customPath, sim.paramsFile);
}


// remember the data necessary to recreate the pilot view
private void saveState() {
	// Pose and velocity come from the previous step, and lowRotorFlag carries planeType.
	recorder.velocity.set(body.heading);
	recorder.position.set(body.predictedPosition);
	recorder.lowRotorFlag = planeData.planeType;
	recorder.throttle = controls.throttle;
}


/**
 * Set by attach and cleared by detach.
 */
private void setActive() {
	active = true;
	}


private void setInactive() {
	active = false;
	}


private boolean isActive() {
	return active;
	}


/**
 * Zero and NaN give -1. The callers multiply by the squared gain, so a zero gain still gives zero.
 */
private int sign(float d) {
	if (d > 0.0f) return 1;
	return -1;
	}


private void onPhysicsInit(RigidBody bod) {
	}


/**
 * prevent crossing the world limits. This is a crude, temporary solution.
 * It does NOT handle angular dynamics and produces an effect of bumping of the game world walls.
 */
private void clampToBounds() {
	
	// During an alert the model is not held inside the world box.
	if (alert.state != 0.0f)  {
		return;
		}

	// change 1 reverses the velocity component normal to the wall at full size. The other two keep
	// 90 percent at x and y walls and 70 percent at z walls. Example: vx -5 past gymX1 becomes +5.
	float change = 1.0f;	
	float bottom = 0.0f;

	// check side boundaries
	if (body.predictedPosition.x < sim.mainMenu.gymX1)  {
		body.predictedPosition.x = sim.mainMenu.gymX1;
		body.verticalVelocity.x = -change*body.verticalVelocity.x;
		body.verticalVelocity.y = body.verticalVelocity.y*0.9f;	
		body.verticalVelocity.z = body.verticalVelocity.z*0.9f;	
		bottom = 1.0f;
		}	
	if (body.predictedPosition.x > sim.mainMenu.gymX2)  {
		body.predictedPosition.x = sim.mainMenu.gymX2;
		body.verticalVelocity.x = -change*body.verticalVelocity.x;
		body.verticalVelocity.y = body.verticalVelocity.y*0.9f;	
		body.verticalVelocity.z = body.verticalVelocity.z*0.9f;	
		bottom = 1.0f;
	}

	// vertical limits	
	if (body.predictedPosition.y < sim.mainMenu.gymY1)  {
		body.predictedPosition.y = sim.mainMenu.gymY1;
		body.verticalVelocity.y = -change*body.verticalVelocity.y;
		body.verticalVelocity.x = body.verticalVelocity.x*0.9f;
		body.verticalVelocity.z = body.verticalVelocity.z*0.9f;	
		bottom = 1.0f;
		}
	if (body.predictedPosition.y > sim.mainMenu.gymY2)  {
		body.predictedPosition.y = sim.mainMenu.gymY2;
		body.verticalVelocity.y = -change*body.verticalVelocity.y;
		body.verticalVelocity.x = body.verticalVelocity.x*0.9f;
		body.verticalVelocity.z = body.verticalVelocity.z*0.9f;	
		bottom = 1.0f;
		}

	// check Z boundaries
	if (body.predictedPosition.z < sim.mainMenu.gymZ1)  {
		body.predictedPosition.z = sim.mainMenu.gymZ1;
		body.verticalVelocity.z = -change*body.verticalVelocity.z;
		body.verticalVelocity.y = body.verticalVelocity.y*0.7f;	
		body.verticalVelocity.x = body.verticalVelocity.x*0.7f;	
		bottom = 1.0f;
		}

	if (body.predictedPosition.z > sim.mainMenu.gymZ2)  {
		body.predictedPosition.z = sim.mainMenu.gymZ2;
		body.verticalVelocity.z = -change*body.verticalVelocity.z;
		body.verticalVelocity.y = body.verticalVelocity.y*0.7f;	
		body.verticalVelocity.x = body.verticalVelocity.x*0.7f;	
		bottom = 1.0f;
		}

		// Any wall contact without a running alert starts a crash with random rates: x from 3 to
		// 6, y from 6 to 10 and z from 5 to 7.
		if (bottom == 1.0f && alert.state == 0.0f)  {
					alert.reset();
					alert.phaseTime = 1.5f;
					alert.phaseLength = 2.0f;
					alert.impactTime = body.verticalVelocity.y;
					alert.lastDelta = body.speed;
					alert.label = "Model crashed -  Wall hit";	
					alert.trigger();
				
					// randomize angular speed
					body.angularTarget.x = 3.0f+(float)Math.random()*3.0f;
					body.angularTarget.y = 6.0f+(float)Math.random()*4.0f;
					body.angularTarget.z = 5.0f+(float)Math.random()*2.0f;
			return;
			}
	}


/**
 * Thrust falls linearly to zero as forward airspeed approaches the throttle fraction times
 * maxSpeed. Example: maxSpeed 20 and throttle 0 give power 0.5 and a limit of 10, so at forward
 * speed 4 the thrust is 0.6*0.5*maxThrust. Throttle -1 gives a limit of 0 and no thrust.
 */
private void computeThrustVector(Vector3f out) {
	float vMax = 0.0f;
	float vRel = 0.0f; 

	// wind relative to the body
	Vector3f wind = new Vector3f(body.heading);
	body.getInverseWorldMatrix().transform(wind);
	// Forward speed is the negated body x component; moving backward counts as 0.
	float speed = -wind.x;
	if (speed < 0.0f) speed = 0.0f; 
	float power=(controls.throttle+1.0f)/2.0f;
	vMax = power*planeData.maxSpeed;
	if (speed < vMax) {
		power = power*planeData.maxThrust;
		vRel = 1.0f-speed/vMax;
		vMax = vRel*power;
	}
	else
	{	
		vMax = 0.0f;
	}
		
    // A positive trial check result replaces the computed thrust with 0.2.
    if (sim.config.updateState(0.0f) > 0) {
		vMax = 0.2f;
    }
	
	// While updateFactor is 1 the rudder stick sets the thrust: full rudder either way gives 5.
	if (planeData.updateFactor == 1.0f) {
		vMax = Math.abs(controls.rudder)*5.0f;
	}
		
	// Calculate the thrust vector
	Vector4f vn=new Vector4f(-vMax, 0.0f, 0.0f, 0.0f);
	body.getWorldMatrix().transform(vn);
	
	out.x = vn.x;
	out.y = vn.y;
	out.z = vn.z;
	}


private void resetVector(Vector3f v){
	}


private void initVector(Vector3f v) {
	v = new Vector3f(0.0f, 0.0f, 0.0f);
	}


private float getSpeedRatio() {
	// Example: at rest with throttle 0 the thrust is 0.5*maxThrust, so the ratio is 0.5.
	return getForwardSpeed()/planeData.maxThrust;
	}


private void applyDriftLeft() {
	if (body.predictedPosition.y < sim.ailInput+1.0f) { 
		return;  // no airplane roll on the ground
	}

	Vector3f zq= new Vector3f(0.0f, 1.0f, 0.0f);
	body.getWorldMatrix().transform(zq);
	float levelFactor = 1.0f-Math.abs(zq.y); // less effect in vertical flight
	
	// Above 10 percent throttle and below tRolSpeedLimit, the roll grows with the thrust ratio and
	// with liftFactor. levelFactor is 0 when the body y axis is vertical and 1 when it is
	// horizontal.
	if ((controls.throttle+1.0f)/2.0f > 0.1f && body.speed < planeData.tRolSpeedLimit) {
		body.angularTarget.x = body.angularTarget.x + getSpeedRatio()*0.2f*liftFactor*planeData.tRolCoef*levelFactor;
	}
}


private void applyDriftRight() {
	if (body.predictedPosition.y < sim.ailInput+1.0f) { 
		return;  // no airplane roll on the ground
	}
	
	Vector3f zq= new Vector3f(0.0f, 1.0f, 0.0f);
	body.getWorldMatrix().transform(zq);
	float levelFactor = 1.0f-Math.abs(zq.y); // less effect in vertical flight
	
	// Example: at half cruseSpeed the roll added is 0.5*0.2*tRolCoef*levelFactor, and at or above
	// cruseSpeed it is 0.
	if ((controls.throttle+1.0f)/2.0f > 0.1f && body.speed < planeData.maxSpeed) {
		float speedFactor = body.heading.length()/body.groundContact.cruseSpeed;
		if (speedFactor > 1.0f)  speedFactor  = 1.0f;
		body.angularTarget.x = body.angularTarget.x + (1.0f-speedFactor)*0.2f*planeData.tRolCoef*levelFactor;
		// Here tRolSpeedLimit bounds the roll rate itself.
		if (body.angularTarget.x >  planeData.tRolSpeedLimit)  body.angularTarget.x = planeData.tRolSpeedLimit;
		if (body.angularTarget.x < -planeData.tRolSpeedLimit)  body.angularTarget.x = -planeData.tRolSpeedLimit;
	}
}


// save thrust vector 
private void copyThrustToState() {
	body.impulse.set(thrustVector);
}

// compares the speed of both wing tips and twists the plane when they differ a lot
private void trackWingTips() {
	
	// The tips are taken one unit out along body +z and -z.
	Vector3f lt = new Vector3f(0.0f, 0.0f, 1.0f);
	Vector3f rt = new Vector3f(0.0f, 0.0f, -1.0f);

	// get world coordinates for wing tips
	body.getWorldMatrix().transform(lt);
	body.getWorldMatrix().transform(rt);
	
	lt.add(body.getPosition());
	rt.add(body.getPosition());	
	
	// The first call only records the tips.
	if (lastLeftTip == null) {
		lastLeftTip = new Vector3f();
		lastRightTip = new Vector3f();
		lastLeftTip.set(lt);
		lastRightTip.set(rt);	
		return;
	}

	Vector3f lSpeed = new Vector3f();
	Vector3f rSpeed = new Vector3f();

	// calculate tip velocity
	lSpeed.x = lt.x-lastLeftTip.x;
	lSpeed.y = lt.y-lastLeftTip.y;
	lSpeed.z = lt.z-lastLeftTip.z;
	rSpeed.x = rt.x-lastRightTip.x;
	rSpeed.y = rt.y-lastRightTip.y;
	rSpeed.z = rt.z-lastRightTip.z;
	lSpeed.scale(1.0f/sim.bias); 
	rSpeed.scale(1.0f/sim.bias);
	float sl = lSpeed.length();
	float sr = rSpeed.length();
	lastLeftTip.set(lt);
	lastRightTip.set(rt);
	
	// Speeds below 1 count as 1, so slow motion does not trigger the twist.
	if (sl < 1.0f) sl = 1.0f;
	if (sr < 1.0f) sr = 1.0f;
	
	float lf = -1.0f;
	float RATIO_THRESH=0.5f;   
	float f = 0.0f;
	float ratio;
	
	// Example: left 1 and right 3 give a ratio of 0.33, below 0.5, so the x rate grows by 0.001.
	if (sr > sl) {
		lf = -lf;
		ratio = sl/sr;
	}
	else {
		ratio = sr/sl;
	}
	if (ratio  < RATIO_THRESH) {
		body.angularTarget.x = body.angularTarget.x + 0.001f*lf;	
	}
}

// give plane a twist, if one wing has more lift than the other
private void applyBankSteering() {
	
	// Both wing halves are updated before their lift is compared.
	leftWing.update(body);
	rightWing.update(body);
	
	// The lift difference times the chord coefficient, divided by the roll inertia, becomes a roll
	// increment.
	float briefTap = (rightWing.lift-leftWing.lift) * 0.001f * planeData.wingChordCoef / planeData.xRotMass;

	body.angularTarget.x = body.angularTarget.x + 1.0f * briefTap;
	
	// cap rotational roll force
	if (body.angularTarget.x > planeData.maxAelerRate) body.angularTarget.x = planeData.maxAelerRate;
	if (body.angularTarget.x < -planeData.maxAelerRate) body.angularTarget.x = -planeData.maxAelerRate;

	// Each aileron applies its fin forces before its update.
	leftAileron.applyFinForces(body);
	leftAileron.update(body);
	rightAileron.applyFinForces(body);
	rightAileron.update(body);
	
	float tumbleForce = (rightAileron.liftVector.y-leftAileron.liftVector.y)*0.01f*planeData.aelCoefLive*planeData.aelChordCoef;	
	float slipTap = (rightAileron.sideForce.y-leftAileron.sideForce.y)*0.0002f*liftFactor*planeData.aelWashCoef;
	
	float tumble = tumbleForce / planeData.xRotMass;
	float slip = slipTap / planeData.xRotMass;
	
	// Direct stick term of 600 per second times aileron. It is scaled by liftFactor below, so it
	// fades toward maxSpeed.
	float steer = 600.0f * controls.aileron * planeData.aelWashCoef * sim.bias / planeData.xRotMass;	
	
	// less tail slip in vertical flight
	Vector3f zq= new Vector3f(1.0f, 0.0f, 0.0f);
	body.getWorldMatrix().transform(zq);
	// A NaN from biasCurve counts as 0.
	float levelFactor = SceneUtil.biasCurve(0.4f, 1.0f-Math.abs(zq.y));
	if (levelFactor != levelFactor) levelFactor = 0.0f;
	
	// no turn while floating
	if (windForce.y != 0.0f) {
		levelFactor = 0.0f;
	}
	
	// aelRotInertiaCoef sets how much of the previous roll rate carries over; the main wing lift
	// point adds roll through stallCoef.
	body.angularTarget.x = planeData.aelRotInertiaCoef * body.angularTarget.x + 1.0f * tumble + steer*liftFactor + mainWing.liftPoint.z*planeData.stallCoef*levelFactor;
	if (body.angularTarget.x > planeData.maxAelerRate) body.angularTarget.x = planeData.maxAelerRate;
	if (body.angularTarget.x < -planeData.maxAelerRate) body.angularTarget.x = -planeData.maxAelerRate;

	// bank into turn
	Vector3f r1 = leftWing.deflection;
	Vector3f r2 = rightWing.deflection;
	
	// Opposite x deflections of the wing halves turn into yaw.
	float bankForce = -((r1.x - r2.x) * 0.004f * planeData.flatSpinCoef) / planeData.yRotMass;
	body.angularTarget.y = body.angularTarget.y + bankForce;
}

private void updateUpVector() {
	// used to establish turn roll angles
	upVector.set(0.0f, 1.0f, 0.0f);
	// A negative upVector.y marks inverted flight, which reverses the bank yaw in
	// applyAileronControl.
	body.getInverseRotation().transform(upVector);
 }
 
// roll and yaw 
private void applyAileronControl() {
	// All four surfaces update their forces, and the ailerons their damping, before any of them is
	// read.
	leftWing.updateForces(body);
	rightWing.updateForces(body);
	leftAileron.updateForces(body);
	rightAileron.updateForces(body);
	leftAileron.updateDamping(body);
	rightAileron.updateDamping(body);
	
	float rightElev=0.0f;
	float leftElev=0.0f;
	float rightAil=0.0f;
	float leftAil=0.0f;
	float tipOn=0.0f;
	
	// brief turn input when the wings deflect in opposite directions
	float briefTap;
	// The wing-half term counts only when the two halves deflect in opposite directions.
	if (rightWing.deflection.y > 0.0f && leftWing.deflection.y < 0.0f || rightWing.deflection.y < 0.0f && leftWing.deflection.y > 0.0f) {
		briefTap = (rightWing.deflection.y - leftWing.deflection.y) * 0.001f * planeData.wingChordCoef;
	}
	else {
		briefTap = 0.0f;
	}
	briefTap = briefTap / planeData.xRotMass;
	
	float twist = (rightAileron.liftVector.y+rightAileron.deflection.y*planeData.aelDragCoef - (leftAileron.liftVector.y+leftAileron.deflection.y*planeData.aelDragCoef))*0.0001f*planeData.aelChordCoef/planeData.xRotMass; 
	
	float yaw = (rightAileron.sideForce.y-leftAileron.sideForce.y)*4e-05f*planeData.aelWashCoef/planeData.xRotMass;
	
	// less tail slip in vertical flight
	Vector3f zq= new Vector3f(1.0f, 0.0f, 0.0f);
	body.getWorldMatrix().transform(zq);
	float levelFactor = SceneUtil.biasCurve(0.4f, 1.0f-Math.abs(zq.y));
	
	// The cap is written back into speedRatio, so it holds until the next recompute.
	if (speedRatio > planeData.stallGForceLimit) {
		speedRatio = planeData.stallGForceLimit;
	}

	// slip varies with speed
	float tailSlip = 0.0001f*levelFactor*(1.0f+speedRatio)*planeData.stallCoef/planeData.xRotMass;
	
	if (windForce.y != 0.0f) {
		tailSlip = 0.0f;
	}

	Vector3f r1 = leftWing.deflection;
	Vector3f r2 = rightWing.deflection;

	float bankForce = 0.0f;

	// only for symmetrical deflections
	if (r1.y > 0.0f && r2.y > 0.0f || r1.y < 0.0f && r2.y < 0.0f) {
		// Same-sign deflections give yaw, reversed when inverted.
		bankForce = (r2.y - r1.y) * 0.004f * planeData.flatSpinCoef;
		if (upVector.y < 0.0f) {
			bankForce = -bankForce;
		}
	}
	
	float bankRate = -bankForce / planeData.yRotMass;
	body.angularTarget.y = body.angularTarget.y + bankRate * levelFactor;
	
	// As in applyBankSteering, aelRotInertiaCoef keeps part of the previous rate and the new terms
	// are added.
	body.angularTarget.x = planeData.aelRotInertiaCoef * body.angularTarget.x + briefTap * 1.0f + twist * 1.0f + yaw*1.0f + tipOn*0.0f + tailSlip*1.0f;
	if (body.angularTarget.x > planeData.maxAelerRate) body.angularTarget.x = planeData.maxAelerRate;
	if (body.angularTarget.x < -planeData.maxAelerRate) body.angularTarget.x = -planeData.maxAelerRate;
}

/**
 * Forward component of the thrust, not of the airspeed.
 */
private float getForwardSpeed() {
	// forward speed relative to body
	Vector3f v=new Vector3f(thrustVector);
	body.getInverseWorldMatrix().transform(v);
	return -v.x;
	}


private void applyGearLoad() {
	// Outside mode 4 only the lift is used and the side force is left out.
	mainWing.update(body);
	leftWingForce.set(mainWing.liftDirection);
	}


private void applyStabilizerSetup() {

	// The main wing and body take their sizes and coefficients from planeData; ailerons, elevator,
	// rudder and wing halves get unit size, lift and drag with no induced drag.
	mainWing.setSurfaceParams(planeData.wingWingSize, planeData.wingLiftCoef, planeData.wingDragCoef, planeData.wingInducedDragCoef);
	bodyPart.setSurfaceParams(planeData.bodyWingSize, planeData.bodyLiftCoef, planeData.bodyDragCoef, planeData.bodyInducedDragCoef);
	
	leftAileron.setSurfaceParams(1.0f, 1.0f, 1.0f, 0.0f);
	rightAileron.setSurfaceParams(1.0f, 1.0f, 1.0f, 0.0f);
	elevator.setSurfaceParams(1.0f, 1.0f, 1.0f, 0.0f);
	rudder.setSurfaceParams(1.0f, 1.0f, 1.0f, 0.0f);
	leftWing.setSurfaceParams(1.0f, 1.0f, 1.0f, 0.0f);
	rightWing.setSurfaceParams(1.0f, 1.0f, 1.0f, 0.0f);
	}

// main wing lift and drag
private void applyRudderLoad() {
	// Mode 4: main wing lift plus side force.
	mainWing.updateForces(body);
	leftWingForce.set(mainWing.liftDirection); 
	leftWingForce.add(mainWing.sideDirection); 
	}


// body lift and drag
private void applyYawDamping() {
	// An exception is printed, and the step goes on with whatever rightWingForce then holds.
	try {
	bodyPart.updateForces(body);
	rightWingForce.set(bodyPart.liftDirection);
	rightWingForce.add(bodyPart.sideDirection);
	} catch (Exception e) {
		System.out.println(e);
		e.printStackTrace();
	}
	}

private void applyPitchDamping() {
	try {
	bodyPart.update(body);
	rightWingForce.set(bodyPart.liftDirection);
	} catch (Exception e) {
		System.out.println(e);
		e.printStackTrace();
	}
	}


/**
 * Resets in this order: fresh history, engine flag and alert cleared, pose from the world or the
 * model data, an optional full pose override, ground placement, gravity from the loaded mass, and
 * finally cleared forces.
 */
private void initPhysics(RigidBody bod, PlaneModel model) {
	System.out.println("=>PlaneModel:init "+modelName);
	// With an empty history the inertial force stays zero for the first 21 frames.
	history = new SampleHistory(21);
	
	// Brings back throttle-driven thrust after updateFactor was set.
	planeData.updateFactor = 0.0f;
	
	sim.keyboardInput.reset();
	
	alert.reset();

	sim.hideMessage();
	
	// set initial model orientation and position
	initPos = new Point3f(0.0f, 0.6f, 4.0f);
	// Used as it is when there is no main menu.
	Point3f initRot = new Point3f(0.0f*degToRad, 0.0f*degToRad, 0.0f*degToRad);
	
	Point3f rotAxis = new Point3f(0.0f, 0.0f, 0.0f);
	Vector3f linSpeed = new Vector3f(0.0f, 0.0f, 0.0f);
	// A fresh rate object, so no spin carries over from before the reset.
	bod.angularTarget = new Point3f();

	if (sim.mainMenu != null) {
		
		// the start position is stored with the world
		if (planeData.useModelInitPos == 0.0f) {
			// useModelInitPos 0 takes the start pose from the world.
			initPos = new Point3f(sim.mainMenu.initModelPos);
			
			float lev = sim.mainMenu.groundManager.getHeightAt(sim.mainMenu.initModelPos);

			// Ground above zero counts as zero, so only ground below zero raises the start height.
			if (lev > 0.0f) {
				lev = 0.0f;
			}
			// Example: start y 0, left contact point y -0.3 and ground at -2 give 0 + 0.3 + 2 =
			// 2.3.
			initPos.y = sim.mainMenu.initModelPos.y+Math.abs(planeData.points[planeData.leftIndex].y)-lev;
			initRot.x = sim.mainMenu.initModelRot.x*degToRad;
			initRot.y = sim.mainMenu.initModelRot.y*degToRad;
			initRot.z = sim.mainMenu.initModelRot.z*degToRad;
			// Tilt rotor models start with the z rotation turned by -90 degrees.
			if (planeData.tiltRotor == 1.0f) {
				initRot.z = (sim.mainMenu.initModelRot.z-90.0f)*degToRad;
			}
			linSpeed = new Vector3f(sim.mainMenu.initSpeedVect);
		}
		else {
			// the model data provides position and velocity
			initPos = new Point3f(planeData.initModelPos);
			
			float lev = sim.mainMenu.groundManager.getHeightAt(planeData.initModelPos);

			if (lev > 0.0f) {
				lev = 0.0f;
			}
			initPos.y = planeData.initModelPos.y+Math.abs(planeData.points[planeData.leftIndex].y)-lev;
			initRot.x = planeData.initModelRot.x*degToRad;
			initRot.y = planeData.initModelRot.y*degToRad;
			initRot.z = planeData.initModelRot.z*degToRad;
			if (planeData.tiltRotor == 1.0f) {
				initRot.z = (planeData.initModelRot.z-90.0f)*degToRad;
			}
			linSpeed = new Vector3f(planeData.initSpeedVect);
			}
	}
	
	// Sets the pose, rotation and velocity from the values above.
	bod.setInitialState(initPos, initRot, rotAxis, linSpeed);
	
	// A full plane pose from the main menu overrides the start, using its rotation matrix.
	if (sim.mainMenu != null && sim.mainMenu.initPlanePos != null && sim.mainMenu.initPlaneSpeedVect != null && sim.mainMenu.initPlaneRotMat != null) {
		bod.setInitialStateWithRotation(sim.mainMenu.initPlanePos, sim.mainMenu.initPlaneRotMat, new Point3f(0.0f, 0.0f, 0.0f), sim.mainMenu.initPlaneSpeedVect);
		initPos.set(sim.mainMenu.initPlanePos);
		linSpeed.set(sim.mainMenu.initPlaneSpeedVect);
	}
	
	System.out.println("PlaneModel: init: before: initPos="+initPos);
	// All three positions start equal, so the first inertial estimate sees no past motion.
	bod.predictedPosition.set(initPos);
	bod.lastPosition.set(initPos);
	bod.previousPosition.set(initPos);
				
	// If the start pose touches the ground, the velocity is cleared and the model starts at rest.
	placeOnGround(sim, body, 0.1f); 
	System.out.println("PlaneModel: init: after... initPos="+initPos);

	// gravity is at 1 g 
	gravityVector = new Vector3f(0.0f, -planeData.modelMass*planeData.gravity, 0.0f); 
	
	// if requested, send an activation message to the model
	if (sim.yawTrim == 1.0f) {
		// sim.yawTrim 1 requests an activation task on the command thread.
		Task t = new Task(Task.TYPE_ACTIVATE);
		sim.commandThread.submit(t);
	}
	
	// Runs last, so forces left over from placement do not carry into the first frame.
	clearForces();
	}   // init

void resetControls() {
	// Only rudder and aileron are centered.
	controls.rudder = 0.0f;
	controls.aileron = 0.0f;
}

// decay is the amount removed per second
private float applyDecay(float input, float value, float decay) {
	if (decay*sim.bias > 0.9f) {
		float limit = 0.9f;
	}
	
	// Example: value 2, decay 5 and step 0.02 give 2 - 2*0.1 = 1.8; decay times step above 1
	// reverses the sign.
	return value - value*decay*sim.bias;
}


private void applyDampingCurve() {
	// apply dampening to model's angular velocity when there is thrust
	if ((controls.throttle+1.0f)/2.0f > 0.1f) {
		// Each axis decays by its own resistance coefficient.
		body.angularTarget.x = applyDecay(planeData.maxRolRate, body.angularTarget.x, planeData.xResistanceCoef);
		body.angularTarget.y = applyDecay(planeData.maxRotRate, body.angularTarget.y, planeData.yResistanceCoef);
		body.angularTarget.z = applyDecay(planeData.maxTumbleRate, body.angularTarget.z, planeData.zResistanceCoef);
	}
}

/**
 * Example: throttle 0 and body y axis vertical give 2*0.5*1 = 1. The factor is capped at 1 and is
 * 0 with rudder beyond ±0.3 or below cruise speed. The sign of mainWing.normalizedAngle sets the direction,
 * and trim 0 does nothing.
 */
void applyPitchAssist() {
	if (planeData.verNumber >= 1.0f) {
		Vector3f zq= new Vector3f(0.0f, 1.0f, 0.0f);
		body.getWorldMatrix().transform(zq);

		float levelFactor = 2.0f*((controls.throttle+1.0f)/2.0f)*Math.abs(zq.y);   // less effect in vertical flight
		
		if (controls.rudder > 0.3f) levelFactor = 0.0f;
		if (controls.rudder < -0.3f) levelFactor = 0.0f;
		if (levelFactor > 1.0f) levelFactor  = 1.0f;
		if (body.speed < body.groundContact.cruseSpeed) levelFactor = 0.0f;
		if (mainWing.normalizedAngle > 0.0f) {
			body.angularTarget.z = body.angularTarget.z + planeData.elevCompCoef * sim.bias * levelFactor;
		}
		if (mainWing.normalizedAngle < 0.0f) {
			body.angularTarget.z = body.angularTarget.z - planeData.elevCompCoef * sim.bias * levelFactor;
		}
		return;
	}
	// Models below verNumber 1 get the full correction regardless of throttle, attitude, speed or
	// rudder.
	if (mainWing.normalizedAngle > 0.0f) {
		body.angularTarget.z = body.angularTarget.z + planeData.elevCompCoef * sim.bias;
	}
	if (mainWing.normalizedAngle < 0.0f) {
		body.angularTarget.z = body.angularTarget.z - planeData.elevCompCoef * sim.bias;
	}
}

/**
 * Mode 4 dihedral: the roll grows with upVector.z. For example, upVector.z 0.5 and dihedralCoef 1
 * add 0.1 per frame, with no scaling by step time.
 */
void applyRollSteer(RigidBody bod) {
	bod.angularTarget.x = bod.angularTarget.x + upVector.z*0.2f*planeData.dihedralCoef;
	}


/**
 * The roll grows with the world height of the body z axis: xq.y 0.3 and dihedralCoef 1 add 0.06
 * per frame.
 */
void applyYawSteer(RigidBody bod) {
	Vector3f zq= new Vector3f(0.0f, 1.0f, 0.0f);
	bod.getWorldMatrix().transform(zq);
	
	Vector3f xq= new Vector3f(0.0f, 0.0f, 1.0f);
	bod.getWorldMatrix().transform(xq);
	
	bod.angularTarget.x = bod.angularTarget.x + xq.y*0.2f*planeData.dihedralCoef;
	}

/**
 * Example: full throttle and highWingCoef 1 lower the z rate by 0.02 per frame.
 */
void applyWingDamping(RigidBody bod) {
	float levelFactor = (controls.throttle+1.0f)/2.0f;
	bod.angularTarget.z = bod.angularTarget.z - levelFactor*0.02f*planeData.highWingCoef;  
	}


// when the tail touches ground, rotation is driven by the rudder
void applyGroundSlide(RigidBody bod) {

	// The tail point is moved to world space and compared with height 0.025, not with the ground
	// level in sim.ailInput.
	Point3f pos = new Point3f(planeData.points[planeData.tailIndex]);
	bod.getWorldMatrix().transform(pos);
	if (pos.y < 0.025f) {
		float impactAngle = controls.rudder*(planeData.ruderRate/100.0f);
		float svel = bod.speed;
		if (svel > 1.0f) svel = 1.0f;

		// Replaces the yaw rate. Speed is capped at 1, so at speed 0.5 the term passed to
		// filter.multiply is a quarter of its full value.
		bod.angularTarget.y = filter.multiply(svel*svel*impactAngle*150.3f, sim.bias);
		
		if (bod.speed*1.0f > 0.2f) {
			float levelFactor = 0.2f;
		}
	}
}

private void applyKeyboardSample() {
	// The velocity arrows of each wing half are drawn at their own cursor rows, 10 and 20.
	sim.settings.setCursor(10);
	leftWing.drawVelocityArrows(sim.settings, body);
	
	sim.settings.setCursor(20);
	rightWing.drawVelocityArrows(sim.settings, body);
	}


/**
 * Yaw from the front rudder, opposed by the front rudder plate when it exists; without a front
 * rudder nothing happens.
 */
private void applyGearSteer() {
	
	if (rudderFront == null) {
		return;
		}
	
	rudderFront.update(body);
	float side = rudderFront.lift*0.003f*planeData.backCGBodyCoef/planeData.yRotMass;
	body.angularTarget.y = body.angularTarget.y + side;

	if (rudderFrontPlate != null) {
		rudderFrontPlate.update(body);
		float side2 = rudderFrontPlate.liftVector.y*0.003f*planeData.frontCGWingCoef/planeData.yRotMass;
		body.angularTarget.y = body.angularTarget.y - side2;
	}
}


/**
 * Pitch from the front elevator, opposed by its plate, plus a steady push while the body x axis is
 * near vertical.
 */
private void applyElevatorLoad() {
	
	if (elevatorFront == null) {
		return;
		}
	elevatorFront.update(body);
	float nose = elevatorFront.lift*0.003f*planeData.backCGWingCoef/planeData.yRotMass;
	body.angularTarget.z = body.angularTarget.z + nose;

	if (elevatorFrontPlate != null) {
		elevatorFrontPlate.update(body);
		float nose2 = elevatorFrontPlate.lift*0.003f*planeData.spareWing/planeData.yRotMass;
		body.angularTarget.z = body.angularTarget.z - nose2;
	}

	// push the nose when flying close to vertical
	Vector3f zq= new Vector3f(1.0f, 0.0f, 0.0f);
	body.getWorldMatrix().transform(zq);

	// Angle of the body x axis to world up, in degrees.
	float deg = zq.angle(new Vector3f(0.0f, 1.0f, 0.0f))/degToRad;

	// Example: hoverCGAngle 20 pushes within 20 degrees of straight up or straight down.
	if (deg < planeData.hoverCGAngle || deg > 180.0f-planeData.hoverCGAngle) {	
		body.angularTarget.z = body.angularTarget.z + sim.bias * planeData.hoverCGCoef;
	}
}

// calculate the X positions of the surfaces
void updateWingLimits() {
	// Copies the x of each surface lift point into the planeData lever positions. From verNumber 1
	// the pitch and yaw centers become the plain CG offsets, and the wing and body offsets are
	// zeroed.
	Point3f lw = mainWing.liftPoint;
	Point3f ll = rudder.liftPoint;
	Point3f bp = bodyPart.liftPoint;
	Point3f rw = elevator.liftPoint;

	planeData.wingX = lw.x;
	planeData.bodyCGOffset = bp.x;
	planeData.pRuder = ll.x;
	planeData.pElev = rw.x;
	
	planeData.pitchCenter = planeData.points[planeData.cgIdx].x + planeData.pWingCG;
	planeData.spareLift = planeData.points[planeData.cgIdx].x + planeData.pBodyCG;
	
	if (planeData.verNumber >= 1.0f) {
	planeData.pitchCenter = planeData.pWingCG;
	planeData.spareLift = planeData.pBodyCG;
	
	planeData.wingX = 0.0f;
	planeData.bodyCGOffset = 0.0f;
	}
}


/**
 * Mode 4 pitch: the lift plus deflection of the main wing and the elevator, taken as moments about
 * the CG.
 */
private void applyPitchDampingLeft() {
	elevator.updateForces(body);
	elevator.updateDamping(body);
	
	float l1 = mainWing.liftVector.y+mainWing.deflection.y;
	float l2 = elevator.liftVector.y+elevator.deflection.y+0.01f*elevator.sideForce.y*planeData.elevWashCoef;
	float rollSurge = 0.0f;
	
	// Example: pWingCG -0.1 with l1 10 and pElev -0.8 with l2 -2 give -1 + 1.6 = 0.6; with
	// zRotMass 1 and wingCGCoef 1 that adds 0.00006.
	float force = (planeData.pWingCG*l1+planeData.pElev*l2)/planeData.zRotMass;
	
	// elevRotInertiaCoef keeps part of the previous pitch rate.
	body.angularTarget.z = body.angularTarget.z*planeData.elevRotInertiaCoef+force*0.0001f*planeData.wingCGCoef;
}

private void applyGroundSpring() {
	
	// The lever positions are refreshed before the moment is formed.
	updateWingLimits();
	
	elevator.update(body);
	elevator.applyFinForces(body);
	
	float l1 = mainWing.liftVector.y;
	// The elevator term adds the stick directly: 80 times elevator times liftFactor times
	// elevWashCoef.
	float l2 = elevator.liftVector.y*planeData.elevCoefLive+80.0f*controls.elevator*liftFactor*planeData.elevWashCoef;
	float rollSurge = 0.0f;
	float moment = (planeData.wingX-planeData.pitchCenter)*l1+(planeData.pElev-planeData.pitchCenter)*l2;
	float force;
	
	// From verNumber 1, the main wing lift acts at pWingCG with its sign reversed.
	if (planeData.verNumber >= 1.0f) {
		force = -planeData.pWingCG*l1+planeData.pElev*l2;
	}
	else
	{
		force = 1.0f*l1+planeData.pElev*l2;
		// Older models set wingCGCoef to 1 in planeData, and the value stays for later frames.
		planeData.wingCGCoef = 1.0f;   
	}
	
	float scaled = force/planeData.zRotMass;
	body.angularTarget.z = body.angularTarget.z*planeData.elevRotInertiaCoef+scaled*0.0001f*planeData.wingCGCoef;
}

/**
 * Mode 4 yaw: body and rudder side lift, taken as moments about the CG.
 */
private void applyRollDamping() {
	rudder.updateForces(body);
	rudder.updateDamping(body);
	
	float l2 = -(bodyPart.liftVector.z+bodyPart.deflection.z);
	float l1 = -(rudder.liftVector.z+rudder.deflection.z)-0.01f*rudder.sideForce.z*planeData.ruderWashCoef;
	float gi = 0.0f;  

	float force = planeData.pBodyCG*l2+planeData.pRuder*l1;
	float factor = force/planeData.yRotMass;
		
	// ruderRotInertiaCoef keeps part of the previous yaw rate, and landYCoef scales the new
	// moment.
	body.angularTarget.y = body.angularTarget.y*planeData.ruderRotInertiaCoef+force*0.0001f*planeData.landYCoef;
	}

private void applyGearSteerLeft() {
	rudder.update(body);
	rudder.applyFinForces(body);
	
	float l2 = -mainWing.liftVector.z;
	// Direct rudder term: 40 times rudder times liftFactor times ruderWashCoef.
	float l1 = -rudder.liftVector.z*planeData.ruderCoefLive+40.0f*controls.rudder*liftFactor*planeData.ruderWashCoef;
	float gi = 0.0f;  

	float moment = (planeData.bodyCGOffset-planeData.spareLift)*l2+(planeData.pRuder-planeData.spareLift)*l1;
	float force;
	if (planeData.verNumber >= 1.0f) {
	   force = -planeData.pBodyCG*l2+planeData.pRuder*l1;
	}
	else
	{
	   force = 1.0f*l2+planeData.pRuder*l1;
	   // Older models set landYCoef to 1 in planeData.
	   planeData.landYCoef = 1.0f;
	}
	
	float factor = force/planeData.yRotMass;
	
	body.angularTarget.y = body.angularTarget.y*planeData.ruderRotInertiaCoef+force*0.0001f*planeData.landYCoef;
	
	if (planeData.dihedralFlag != 0.0f) {
		// The rudder force also changes the roll and lowers the z rate by its magnitude.
		body.angularTarget.x = 1.0f*body.angularTarget.x + l1/planeData.xRotMass*planeData.dihedralCoef*0.12f*planeData.dihedralRudCoef;
		body.angularTarget.z = body.angularTarget.z - Math.abs(l1)/planeData.zRotMass*planeData.dihedralCoef*0.003f*planeData.dihedralElevCoef;
	}
	}


// directly positions the model from the controls
private void applyKeyboardControl() {
	headingAccum += controls.rudder*sim.bias*2.0f;

	// dead zone
	if (controls.throttle > 0.0f && controls.throttle < 0.1) controls.throttle = 0.0f;
	// Dead zone of 0.1: for example, 0.05 becomes 0 and 0.5 becomes 0.4 before the response curve.
	if (controls.throttle < 0.0f && controls.throttle > -0.1) controls.throttle = 0.0f;
	if (controls.throttle > 0.1) controls.throttle=controls.throttle-0.1f;
	if (controls.throttle < -0.1) controls.throttle=controls.throttle+0.1f;
	// response proportional to current input
	controls.throttle = SceneUtil.sign(controls.throttle)*SceneUtil.biasCurve(-0.8f, Math.abs(controls.throttle)); 
	controls.aileron = SceneUtil.sign(controls.aileron)*SceneUtil.biasCurve(-0.8f, Math.abs(controls.aileron));
	controls.elevator = SceneUtil.sign(controls.elevator)*SceneUtil.biasCurve(-0.8f, Math.abs(controls.elevator));
	  	
	// simulateStep applies these rotation steps through scratchPoint.
	body.scratchPoint.y = controls.rudder*2.0f*sim.bias; // turn
	body.scratchPoint.x = controls.aileron*2.0f*sim.bias; // bank
	body.scratchPoint.z = controls.elevator*2.0f*sim.bias; // pitch

	// Full throttle moves the model 30 units per second along body -x.
	Vector3f vn=new Vector3f(-controls.throttle*sim.bias*30.0f, 0.0f, 0.0f);
	// take the vector from local to global system
	body.getRotation().transform(vn);
	body.torqueScratch.x = vn.x;
	body.torqueScratch.y = vn.y;
	body.torqueScratch.z = vn.z;
	
	// The move starts from the body's current position.
	Vector3f v = body.getPosition();
	body.predictedPosition.x = v.x;
	body.predictedPosition.y = v.y;
	body.predictedPosition.z = v.z;	

	body.predictedPosition.x = body.predictedPosition.x+body.torqueScratch.x;
	body.predictedPosition.y = body.predictedPosition.y+body.torqueScratch.y;
	body.predictedPosition.z = body.predictedPosition.z+body.torqueScratch.z;

	messageTimer += sim.bias;
	// With throttleHold on, the position and the last collision result are shown at most every 0.1
	// s.
	if (messageTimer > 0.1f && controls.throttleHold == 1.0f) {
		messageTimer = 0.0f;
		float dist = (float)Math.sqrt(body.predictedPosition.x*body.predictedPosition.x+body.predictedPosition.y*body.predictedPosition.y+body.predictedPosition.z*body.predictedPosition.z);
		String s;
		if (collided == 1.0f) {
			s = "YES";
			}
		else {
			s = "NO ";
			}
		sim.showMessage("Colided="+s+"   XCoord="+roundTo2(body.predictedPosition.x)+"   YCoord="+roundTo2(body.predictedPosition.y)+"   ZCoord="+roundTo2(body.predictedPosition.z)
				+"      Distance="+roundTo2(dist)
				+"              IdleUp hides/reloads colision objects, ThrottleHold hides this display");
		}
	if (controls.throttleHold == 0.0f) {
		sim.hideMessage();
		}

	// Cleared after display. checkCollision may set it again right after this returns, so the
	// display shows the previous frame's result.
	collided = 0.0f;
}

// moves the model facing the origin
private void applyAltControl() {
	
	// Horizontal distance to the origin; at the origin it is 0 and the bearing below becomes NaN.
	float dist = (float)Math.sqrt(body.predictedPosition.x*body.predictedPosition.x+body.predictedPosition.z*body.predictedPosition.z);
	// The dist terms cancel, leaving atan of x/z; a negative z adds pi so that all four quadrants
	// are covered.
	float direction = (float)Math.atan(body.predictedPosition.x/dist/(body.predictedPosition.z/dist));
	if (body.predictedPosition.z/dist < 0.0f) {
		direction += (float)Math.PI;
	}
	float heading = direction + (float)Math.PI;
	
	Matrix3f orientation = new Matrix3f();
	headingAccum += controls.rudder*sim.bias*2.0f;
	// The orientation is rebuilt each call from the bearing to the origin plus the accumulated
	// rudder.
	orientation.rotY(heading-(float)(Math.PI / 2.0)+headingAccum);
	body.setRotation(orientation);

	// dead zone
	if (controls.throttle > 0.0f && controls.throttle < 0.1) controls.throttle = 0.0f;
	if (controls.throttle < 0.0f && controls.throttle > -0.1) controls.throttle = 0.0f;
	if (controls.throttle > 0.1) controls.throttle=controls.throttle-0.1f;
	if (controls.throttle < -0.1) controls.throttle=controls.throttle+0.1f;
	controls.throttle = SceneUtil.sign(controls.throttle)*SceneUtil.biasCurve(-0.8f, Math.abs(controls.throttle)); 
	controls.aileron = SceneUtil.sign(controls.aileron)*SceneUtil.biasCurve(-0.8f, Math.abs(controls.aileron));
	controls.elevator = SceneUtil.sign(controls.elevator)*SceneUtil.biasCurve(-0.8f, Math.abs(controls.elevator));
	  	
	// The aileron moves the model forward and the elevator sideways at 20 units per second; the
	// throttle moves it vertically at 10.
	float forward = controls.aileron*sim.bias*20.0f;
	float vertical = controls.throttle*sim.bias*10.0f;    
	float side = -controls.elevator*sim.bias*20.0f;

	Vector3f v=new Vector3f(1.0f, 0.0f, 0.0f);
	Vector3f h=new Vector3f(0.0f, 0.0f, 1.0f);
	
	Matrix3f m= new Matrix3f();
	// The motion axes are turned by -headingAccum before the body rotation is applied.
	m.rotY(-headingAccum);
	m.transform(v);
	m.transform(h);
	
	body.getRotation().transform(v);     
	body.getRotation().transform(h);
	
	body.torqueScratch.x = v.x*side+h.x*forward;
	body.torqueScratch.y = v.y*side+h.y*forward+vertical;
	body.torqueScratch.z = v.z*side+h.z*forward;
	
	body.predictedPosition.x = body.predictedPosition.x+body.torqueScratch.x;
	body.predictedPosition.y = body.predictedPosition.y+body.torqueScratch.y;
	body.predictedPosition.z = body.predictedPosition.z+body.torqueScratch.z;
	
	// The physics rates are cleared, so only the rudder turn remains.
	body.angularTarget.scale(0.0f);  // no rotation

	body.scratchPoint.y = controls.rudder*2.0f*sim.bias; // turn

	messageTimer += sim.bias;
	if (messageTimer > 0.1f && controls.throttleHold == 1.0f) {
		messageTimer = 0.0f;
		float dist3 = (float)Math.sqrt(body.predictedPosition.x*body.predictedPosition.x+body.predictedPosition.y*body.predictedPosition.y+body.predictedPosition.z*body.predictedPosition.z);
		String s;
		if (collided == 1.0f) {
			s = "YES";
			}
		else {
			s = "NO ";
			}
		sim.showMessage("Colided="+s+"   XCoord="+roundTo2(body.predictedPosition.x)+"   YCoord="+roundTo2(body.predictedPosition.y)+"   ZCoord="+roundTo2(body.predictedPosition.z)
				+"      Distance="+roundTo2(dist3)
				+"              IdleUp hides/reloads colision objects, ThrottleHold hides this display");
		}
	if (controls.throttleHold == 0.0f) {
		sim.hideMessage();
		}

	collided = 0.0f;
}

float roundTo2(float val) {
	// Truncates toward zero: 1.239 gives 1.23 and -1.239 gives -1.23.
	return (int)(val*100.0f)/100.0f;
}


/**
 * perform collision detection against the world objects
 */
private void checkCollision() {
	
	try {	
	// The keyboard modes move the model before the collision test.
	if (planeData.specialMode == 1.0f) {
		applyKeyboardControl();
	}
	else if (planeData.specialMode == 2.0f) {
		applyAltControl();
	}
	
	// When addModel returns false the test ends, and collided keeps its value.
	if (!sim.loaderView.addModel(getName(), colisionNode)) {   
		return;  // disabled, do not run
		}

	// The collision view receives the predicted pose.
	sim.loaderView.setPosition(getName(), body.predictedPosition.x, body.predictedPosition.y, body.predictedPosition.z); 
	sim.loaderView.setRotation(getName(), CameraController.fromJmeMatrix3(body.getRotation())); 
	sim.loaderView.updateModel(getName());
	
	collided = 0.0f;

	if (sim.loaderView.contactHit != 1.0f)  {
		return;
		}
	collided = 1.0f;	

	// A new crash starts only from the idle alert state.
	if (alert.state != alert.idleState)  {
		return;
		}
	
	// The collision response runs only in flight mode 0.
	if (!(planeData.specialMode > 0.0f))  {
		com.jme.math.Vector3f collisionVelocity = new com.jme.math.Vector3f();
		com.jme.math.Vector3f relativeVelocity = new com.jme.math.Vector3f();

		sim.loaderView.reset(getName());
		com.jme.math.Vector3f normal = sim.loaderView.getContactNormal(getName());
		float depth = sim.loaderView.getPenetrationDepth(getName());

		// push the model out along the contact normal
		body.predictedPosition.x = body.predictedPosition.x + normal.x*3.0f*depth;
		body.predictedPosition.y = body.predictedPosition.y + normal.y*3.0f*depth;
		body.predictedPosition.z = body.predictedPosition.z + normal.z*3.0f*depth;

		// Each velocity component is multiplied by twice the matching normal component: with
		// normal (0, 1, 0), x and z go to 0 and y doubles.
		body.verticalVelocity.x = body.verticalVelocity.x*normal.x*2.0f;
		body.verticalVelocity.y = body.verticalVelocity.y*normal.y*2.0f;
		body.verticalVelocity.z = body.verticalVelocity.z*normal.z*2.0f;

		// The rates are reversed and amplified, with fixed offsets added to y and z.
		body.angularTarget.x = -body.angularTarget.x * 5.1f;
		body.angularTarget.y = -body.angularTarget.y * 5.0f + 0.1f;
		body.angularTarget.z = -body.angularTarget.z * 5.0f + 10.2f;

		alert.reset();
		alert.lastDelta = body.speed;
		alert.label = "CPlane crashed into an object!";	
		alert.trigger();
		return;
		}
	}	catch (Exception e) {
		// An exception is printed and the frame continues.
		System.out.println("PlaneModel: checkOdeNew: exception="+e);
		e.printStackTrace();
	}
}


private void resetPosition() {
	// Restarts the position history at the initial position, with the predicted position one step
	// of body.velocity ahead.
	body.previousPosition.x = body.initialPosition.x;
	body.previousPosition.y = body.initialPosition.y;
	body.previousPosition.z = body.initialPosition.z;
		
	body.lastPosition.x = body.initialPosition.x;
	body.lastPosition.y = body.initialPosition.y;
	body.lastPosition.z = body.initialPosition.z;

	body.predictedPosition.x = body.lastPosition.x + body.velocity.x*sim.bias;
	body.predictedPosition.y = body.lastPosition.y + body.velocity.y*sim.bias;
	body.predictedPosition.z = body.lastPosition.z + body.velocity.z*sim.bias;
	}


/**
 * Tilt rotor stall state: tiltAngle runs from 0 to 90, rising at 35 per second above stallSpeed
 * and falling at 25 per second below it.
 */
private void updateStallState() {
	
	// flapOn needs tilt strictly between 0 and 90 and the elevator at -0.2 or lower.
	if (body.tiltAngle > 0.0f && body.tiltAngle < 90.0f) {
		flapOn = 1.0f;
	}
	else {
		flapOn = 0.0f;
	}

	// if not pitching down, don't engage flaps
	if (controls.elevator > -0.2f) {flapOn = 0.0f;}
			
	if (flapOn == 1.0f) {
		Vector3f zq= new Vector3f(1.0f, 0.0f, 0.0f);
		body.getWorldMatrix().transform(zq);
		float deg = zq.angle(new Vector3f(0.0f, 1.0f, 0.0f))/degToRad;
	
		Vector3f upv = new Vector3f(0.0f, 1.0f, 0.0f);
		body.getWorldMatrix().transform(upv);

		// Near vertical, the pitch is nudged with a sign that depends on whether body up points
		// above the horizon.
		if (deg < planeData.hoverCGAngle || deg > 180.0f-planeData.hoverCGAngle) {
			if (upv.y > 0.0f) {
				body.angularTarget.z = body.angularTarget.z - sim.bias * planeData.hoverCGCoef;
			} else {
				body.angularTarget.z = body.angularTarget.z + sim.bias * planeData.hoverCGCoef;
			}
		}
	}

	// Example: tilt 0 gives maxSpeed, and tilt 90 gives 3.5 times maxSpeed.
	float stallSpeed = planeData.maxSpeed*(1.0f+2.5f*(body.tiltAngle/90.0f));
	
	if (body.speed > stallSpeed) {
		if (body.tiltAngle < 90.0f) { 
			body.tiltAngle = body.tiltAngle + 35.0f*sim.bias;
			if (body.tiltAngle >= 90.0f) {
				body.tiltAngle = 90.0f;
			}
		}
	} 
	else 
	{						
		if (body.tiltAngle > 0.0f) { 
			body.tiltAngle = body.tiltAngle - 25.0f*sim.bias;
		}
		if (body.tiltAngle <= 0.0f) { 
			body.tiltAngle = 0.0f;
		}	
	}
}

/**
 * Copies the mode, time constant, threshold and deadband of the five servos into planeData and
 * writes the parameter file; loadParams does the reverse.
 */
void saveParams() {

	planeData.servoTroType = sim.dataTask.throttleServo.getMode();
	planeData.servoTroSpec = sim.dataTask.throttleServo.getTimeConstant();
	planeData.servoTroStopDist = sim.dataTask.throttleServo.getThreshold();
	planeData.servoTroBandWidth = sim.dataTask.throttleServo.getDeadband();

	planeData.servoAelType = sim.dataTask.aileronServo.getMode();
	planeData.servoAelSpec = sim.dataTask.aileronServo.getTimeConstant();
	planeData.servoAelStopDist = sim.dataTask.aileronServo.getThreshold();
	planeData.servoAelBandWidth = sim.dataTask.aileronServo.getDeadband();

	planeData.servoEleType = sim.dataTask.elevatorServo.getMode();
	planeData.servoEleSpec = sim.dataTask.elevatorServo.getTimeConstant();
	planeData.servoEleStopDist = sim.dataTask.elevatorServo.getThreshold();
	planeData.servoEleBandWidth = sim.dataTask.elevatorServo.getDeadband();

	planeData.servoRudType = sim.dataTask.rudderServo.getMode();
	planeData.servoRudSpec = sim.dataTask.rudderServo.getTimeConstant();
	planeData.servoRudStopDist = sim.dataTask.rudderServo.getThreshold();
	planeData.servoRudBandWidth = sim.dataTask.rudderServo.getDeadband();

	planeData.servoPitType = sim.dataTask.auxServo.getMode();
	planeData.servoPitSpec = sim.dataTask.auxServo.getTimeConstant();
	planeData.servoPitStopDist = sim.dataTask.auxServo.getThreshold();
	planeData.servoPitBandWidth = sim.dataTask.auxServo.getDeadband();
	
	planeData.writeParams(sim.customPath, sim.paramsFile);
}


private void loadParams() {
	
	// The mode is stored as a float, so it is cast back to int.
	sim.dataTask.throttleServo.setMode((int)planeData.servoTroType);
	sim.dataTask.throttleServo.setTimeConstant(planeData.servoTroSpec);
	sim.dataTask.throttleServo.setThreshold(planeData.servoTroStopDist);
	sim.dataTask.throttleServo.setDeadband(planeData.servoTroBandWidth);

	sim.dataTask.aileronServo.setMode((int)planeData.servoAelType);
	sim.dataTask.aileronServo.setTimeConstant(planeData.servoAelSpec);
	sim.dataTask.aileronServo.setThreshold(planeData.servoAelStopDist);
	sim.dataTask.aileronServo.setDeadband(planeData.servoAelBandWidth);

	sim.dataTask.elevatorServo.setMode((int)planeData.servoEleType);
	sim.dataTask.elevatorServo.setTimeConstant(planeData.servoEleSpec);
	sim.dataTask.elevatorServo.setThreshold(planeData.servoEleStopDist);
	sim.dataTask.elevatorServo.setDeadband(planeData.servoEleBandWidth);

	sim.dataTask.rudderServo.setMode((int)planeData.servoRudType);
	sim.dataTask.rudderServo.setTimeConstant(planeData.servoRudSpec);
	sim.dataTask.rudderServo.setThreshold(planeData.servoRudStopDist);
	sim.dataTask.rudderServo.setDeadband(planeData.servoRudBandWidth);

	sim.dataTask.auxServo.setMode((int)planeData.servoPitType);
	sim.dataTask.auxServo.setTimeConstant(planeData.servoPitSpec);
	sim.dataTask.auxServo.setThreshold(planeData.servoPitStopDist);
	sim.dataTask.auxServo.setDeadband(planeData.servoPitBandWidth);
}

@Override
public void updateScene(Task task) {
}

// control surface deflection scaled by the configured throws
private void setControlSurfaces(OrientationSnapshot ctrl) {
	
	// Tilt rotor models update their stall state before the surfaces are set.
	if (planeData.tiltRotor == 1.0f) {
		updateStallState();
	}
	
	// Full stick at a 100 percent rate gives pi/4, which is 45 degrees; at 50 percent it gives
	// 22.5.
	float maxdef = 0.7853982f;
	
	rudder.setDeflection(new Vector3f(0.0f, 0.0f, -ctrl.rudder*maxdef*(planeData.ruderRate/100.0f)));
	elevator.setDeflection(new Vector3f(0.0f, 0.0f, -ctrl.elevator*maxdef*(planeData.elevRate/100.0f)));
	
	// The ailerons get opposite signs.
	leftAileron.setDeflection(new Vector3f(0.0f, 0.0f, ctrl.aileron*maxdef*(planeData.aelRate/100.0f)));
	rightAileron.setDeflection(new Vector3f(0.0f, 0.0f, -ctrl.aileron*maxdef*(planeData.aelRate/100.0f)));
	
	// With dihedralFlag 1 the rudder is mixed into the ailerons, replacing the two settings above.
	if (planeData.dihedralFlag == 1.0f) {	
	leftAileron.setDeflection(new Vector3f(0.0f, 0.0f, ctrl.aileron*maxdef*(planeData.aelRate/100.0f)+planeData.dihedralRudCoef*ctrl.rudder*maxdef*(planeData.ruderRate/100.0f)));
	rightAileron.setDeflection(new Vector3f(0.0f, 0.0f, -ctrl.aileron*maxdef*(planeData.aelRate/100.0f)-planeData.dihedralRudCoef*ctrl.rudder*maxdef*(planeData.ruderRate/100.0f)));
	}
}

// raw control surface deflection
private void setControlSurfacesSimple(OrientationSnapshot ctrl) {

	if (planeData.tiltRotor == 1.0f) {
		updateStallState();
	}
	
	// The raw stick values become the deflections.
	rudder.setDeflection(new Vector3f(0.0f, 0.0f, -ctrl.rudder));
	elevator.setDeflection(new Vector3f(0.0f, 0.0f, -ctrl.elevator));

	// ailerons (difference in lift causes rotation around z axis)
	leftAileron.setDeflection(new Vector3f(0.0f, 0.0f, ctrl.aileron));
	rightAileron.setDeflection(new Vector3f(0.0f, 0.0f, -ctrl.aileron));
	}


// loads the model and its parameters and starts the view
@Override
public int loadObject(String path) {
	
	// The parameters come first, because the model file name, the collision switch and the servo
	// settings all come from them.
	planeData.readParams(path, paramsFile);
	
	System.out.println("PlaneModel: loadObject: start: path="+path);
	System.out.println("=>Load "+modelName);
	modelPath = path;
	// Stays false until the main model below loads, so frames in between skip the physics.
	modelLoaded = false;   // model not yet loaded

    String modelFile = sim.defaultModel;
    
    // The recorder is created before any frame can run saveState.
    recorder = new RotorSoundPlayer(sim, 1.0f);
    recorder.variant = sim.defaultModel; 
    recorder.basePath = sim.modelsAltPath;
    
    sim.showMessage("Loading model "+modelFile);
    sim.config.active = 0.0f;   // re-arms the trial check for the new model
    
    // sim.rollTrim 1 points the texture cache at the model's data folder.
    if (sim.rollTrim == 1.0f) {
    String csp = "";
    csp += path;
    csp += "/";
    csp += "data/";
    TextureLoader.tf.setCachePath(csp);
    }
	
	// The servo settings from the parameter file go to the live servos.
	loadParams();
	
	DebugLog.log("PlaneModel:loadObject:"+planeData.modelName);
	
	String defaultModelPath = path+"/data/plane03t.ac";
	String modelFilePath = path+"/data/"+planeData.modelName;
	URL modelResource = null;
	try {
		// The model file is looked up on the class path.
		modelResource = ClassLoader.getSystemResource(modelFilePath);
		System.out.println(modelResource);
		
		Ac3dModelLoader loaderRigid = ModelLoader.load(modelResource);
		loaderRigid.buildTransformGraph();
		
		// the articulated parts of the model are looked up by name
		TransformGroup MainWing_tg = (TransformGroup) loaderRigid.groups.get("MainWing_tg");
		TransformGroup MainBody_tg = (TransformGroup) loaderRigid.groups.get("MainBody_tg");
		// else fall back to the world group
		if (MainBody_tg == null) MainBody_tg = (TransformGroup) loaderRigid.groups.get("world_tg");
		
		TransformGroup LAeleron_tg = (TransformGroup) loaderRigid.groups.get("LAeleron_tg");
		TransformGroup RAeleron_tg = (TransformGroup) loaderRigid.groups.get("RAeleron_tg");
		TransformGroup Elevator_tg = (TransformGroup) loaderRigid.groups.get("Elevator_tg");	
		TransformGroup Ruder_tg = (TransformGroup) loaderRigid.groups.get("Ruder_tg");
		TransformGroup Prop_tg = (TransformGroup) loaderRigid.groups.get("Prop_tg");
		TransformGroup ElevatorFrontPlate_tg = (TransformGroup) loaderRigid.groups.get("ElevatorFrontPlate_tg");
		TransformGroup RuderFrontPlate_tg = (TransformGroup) loaderRigid.groups.get("RuderFrontPlate_tg");
		// Missing front plates are only reported; their surfaces are then built from null groups.
		if (RuderFrontPlate_tg == null) System.out.println("ruderFrontPlateTg=null");
		if (ElevatorFrontPlate_tg == null) System.out.println("elevatorFrontPlateTg=null");
		TransformGroup MainWing_rot = (TransformGroup) loaderRigid.groups.get("MainWing_rot");
		TransformGroup MainBody_rot = (TransformGroup) loaderRigid.groups.get("MainBody_rot");
		if (MainBody_rot == null) MainBody_rot = (TransformGroup) loaderRigid.groups.get("world_rot");
		
		TransformGroup LAeleron_rot = (TransformGroup) loaderRigid.groups.get("LAeleron_rot");
		TransformGroup RAeleron_rot = (TransformGroup) loaderRigid.groups.get("RAeleron_rot");
		TransformGroup Elevator_rot = (TransformGroup) loaderRigid.groups.get("Elevator_rot");	
		TransformGroup Ruder_rot = (TransformGroup) loaderRigid.groups.get("Ruder_rot");
		TransformGroup Prop_rot = (TransformGroup) loaderRigid.groups.get("Prop_rot");
		
		// Several surfaces share groups: the wing halves and the ailerons both come from the
		// aileron groups with different modes, and the front elevator and front rudder come from
		// the elevator and rudder groups.
		mainWing = factory.computeBoundingBox(MainWing_tg, planeData, 2);
		// Only the main wing, the wing halves and the body get the air density.
		mainWing.airDensity = body.groundContact.airDensity;
		leftWing = factory.computeBoundingBox(LAeleron_tg, planeData, 2);
		leftWing.airDensity = body.groundContact.airDensity;
		rightWing = factory.computeBoundingBox(RAeleron_tg, planeData, 2);
		rightWing.airDensity = body.groundContact.airDensity;
		bodyPart = factory.computeBoundingBox(MainBody_tg, planeData, 0);
		bodyPart.airDensity = body.groundContact.airDensity;
		gearPart = factory.computeBoundingBox(MainBody_tg, planeData, 1);
		
		leftAileron = factory.computeBoundingBox(LAeleron_tg, planeData, 1);
		rightAileron = factory.computeBoundingBox(RAeleron_tg, planeData, 1);
		elevator = factory.computeBoundingBox(Elevator_tg, planeData, 1);
		rudder = factory.computeBoundingBox(Ruder_tg, planeData, 1);
		elevatorFront = factory.computeBoundingBox(Elevator_tg, planeData, 1);
		rudderFront = factory.computeBoundingBox(Ruder_tg, planeData, 1);
		elevatorFrontPlate = factory.computeBoundingBox(ElevatorFrontPlate_tg, planeData, 1);
		rudderFrontPlate = factory.computeBoundingBox(RuderFrontPlate_tg, planeData, 1);

		mainWing.partName = "wing";
		bodyPart.partName = "body";
		leftAileron.partName = "lael";
		rightAileron.partName = "rael";
		elevator.partName = "elev";
		rudder.partName = "ruder";
		leftWing.partName = "lwing";
		rightWing.partName = "rwing";
		gearPart.partName = "gear";
		elevatorFront.partName = "elevFp";
		rudderFront.partName = "ruderFp";
		
		// planeData links its parts and looks up its groups.
		planeData.initParts();
		planeData.assignGroups(loaderRigid.groups);
		
	    // Reached only without an exception; otherwise frames skip the physics.
	    modelLoaded = true; 
	}
	catch(Exception e)
	{
		System.out.println("while loading "+modelResource);
		e.printStackTrace();
	}
	
	// loadRealModel 1 also loads the collision geometry and points.
	if (planeData.loadRealModel == 1.0f) {
		loadColisionModel(path);
	}

	modelName = modelName + " loaded from " + path;

	getRenderer().setOwner(this);
	
	// create the view for rendering
	getRenderer().loadResource(path);
	
	System.out.println("=>Load complete "+modelName);
	
	// Returns 0 whether or not the model loaded.
	return 0;
	}   // loadObject


/**
 * loads the colision model and the colision points.
 */
private int loadColisionModel(String path) {	
	
	System.out.println("PlaneModel: loadObject2 start");
	// modelLoaded is saved and cleared during this load and restored only on success, so a failed
	// collision load leaves the frames without physics.
	boolean mainLoaded = modelLoaded;
	
	modelLoaded = false;   // model not yet loaded

	String path2 = path+"/data/"+planeData.paramModelName;
	String path3 = path+"/data/colbody.ac";
	URL modelResource = null;

	try {
		modelResource = ClassLoader.getSystemResource(path2);
		System.out.println(modelResource);

		Ac3dModelLoader loaderCol2 = ModelLoader.loadPath(path2);
		// A fresh group table receives only this model's groups.
		loaderCol2.groups = new Hashtable<>();
		loaderCol2.buildTransformGraph();
		  
		// The group names are logged.
		Enumeration e = loaderCol2.groups.keys();
		while (e.hasMoreElements())  
			System.out.println("key="+(String)e.nextElement());

		// use the model data unless colbody.ac is provided
		modelResource = ClassLoader.getSystemResource(path3);

		// Without colbody.ac, the collision node comes from the parameter model.
		if (modelResource == null) {
			System.out.println("Loading the colision model data from the model data");
			colisionNode = loaderCol2.loadNode(); 
		} else {
			System.out.println("Colision model data provided in colbody.ac");
			try {
				System.out.println("Loading colision model data from "+modelResource);
				colisionNode = ModelLoader.load(modelResource).loadNodeWithCenters(); 
			} catch (Exception et) {
				// If colbody.ac fails to load, the parameter model is used instead.
				System.out.println("Loading colision model data from "+modelResource+" failed "+et);
				colisionNode = loaderCol2.loadNode(); 
			} 
		}  
		    
		System.out.println("Loading model colision points, p#="+loaderCol2.groups.size());

		// extract the points and populate the planeData points
		planeData.loadCollisionPoints(loaderCol2.groups);
		    
		// setDisplayNode uses the same loader.
		setDisplayNode(loaderCol2);
			  
		modelLoaded = mainLoaded;
	} catch(Exception e)
	{
		System.out.println("while loading "+modelResource);
		e.printStackTrace();
	}
	
	return 0;
}


/**
 * Floating on water: lift proportional to the depth of the float point,
 * with damping of the vertical movement and of the pitch in the water.
 */
private void applyWaterLanding(PlaneModel bod) {
	PlaneData pd = bod.planeData;

	// Depth below the water surface at the center point; a negative value means above water, and
	// nothing happens.
	float depth = -pd.contactDepths[pd.centerIdx];
	if (depth < 0.0f) return;
	// delta keeps the unclamped depth for the tests below.
	float delta = depth;
	
	if (depth > pd.floatsHeight) depth = pd.floatsHeight;
	
	float factor2 = 0.0f;
	float lift;
	// Example with waterline 0.1, float height 0.3 and volume units 4: depth 0.05 gives lift 0.5,
	// and depth 0.2 gives 1 + 0.1*4/0.2 = 3.
	if (pd.floatsWaterLineHeight < pd.floatsHeight) {
		if (depth > pd.floatsHeight) { depth = pd.floatsHeight; }
		if (depth < pd.floatsWaterLineHeight) {
			lift = depth/pd.floatsWaterLineHeight;
		} else {
			lift = 1.0f+(depth-pd.floatsWaterLineHeight)*pd.floatsVolumeUnits/(pd.floatsHeight-pd.floatsWaterLineHeight);
		}
		// Sinking to twice the float height sets updateFactor to 1.
		if (pd.useFloats == 1.0f && delta >= pd.floatsHeight*2.0f) { bod.planeData.updateFactor = 1.0f; }
	} else {
		if (depth > pd.floatsHeight) { depth = pd.floatsHeight; }
		// With the waterline at or above the float height, lift grows linearly to waterline/height
		// at full depth.
		lift = depth/pd.floatsHeight*(pd.floatsWaterLineHeight/pd.floatsHeight); 
		if (pd.useFloats == 1.0f && delta >= pd.floatsWaterLineHeight*2.0f) { bod.planeData.updateFactor = 1.0f; }
	}
	
	if (lift != lift) {
		lift = 0.0f;
		}
	if (lift < 0.0f)  {
		lift = 0.0f;
		}
	// cap lift to prevent water landings from pushing the plane up to the sky
	if (lift > 20.0f) lift = 20.0f;
	// Lift 1 carries exactly the weight.
	bod.windForce.y = lift*pd.modelMass*pd.gravity;
	
	// Without floats, any lift above 1 sets updateFactor.
	if (pd.useFloats == 0.0f && lift > 1.0f)  { 
		bod.planeData.updateFactor = 1.0f;
		}
	
	// This alert ends the step before any braking.
	if (bod.planeData.updateFactor == 1.0f && bod.alert.state == 0.0f) {
		bod.alert.reset();
		bod.alert.phaseTime = 4.5f;
		bod.alert.phaseLength = 1.0f;
		bod.alert.impactTime = bod.body.verticalVelocity.y;
		bod.alert.lastDelta = bod.body.speed;
		bod.alert.label = "Rough Water Landing. Your engine stalled. ";	
		bod.alert.trigger();
		return;
	}

	// brake on water
	if (Math.abs(bod.body.verticalVelocity.y) > 0.05f) {
		// A vertical speed above 0.05 loses 6 percent per frame; below that it loses almost
		// nothing.
		bod.body.verticalVelocity.y = bod.body.verticalVelocity.y * 0.94f;   	
		}
	else {
		bod.body.verticalVelocity.y = bod.body.verticalVelocity.y * 0.9999f;
		}
	
	// Capped at 1 for the damping.
	if (lift > 1.0f) lift = 1.0f;
	
	Vector3f vl = new Vector3f(bod.body.verticalVelocity);
	// The velocity is moved into body coordinates so the damping acts per body axis.
	bod.body.getInverseWorldMatrix().transform(vl);
	// nose up and down in water
	bod.turbulence.z = -vl.z*bod.planeData.landZCoef*5.0f*lift;
	// The x damping here is replaced below unless the model is a tilt rotor.
	bod.turbulence.x = -vl.x*bod.planeData.landZCoef*1.0f*lift;
	
	if (bod.planeData.tiltRotor == 1.0f) {
		if (vl.y > 0.0f) {
			bod.turbulence.y = -vl.y*bod.planeData.landXCoef*5.0f*lift;
		} 
		else {
			bod.turbulence.y = -vl.y*bod.planeData.landXCoef*lift;
		}
	} else if (vl.x > 0.0f) {
		bod.turbulence.x = -vl.x*bod.planeData.landXCoef*5.0f*lift;
	} 
	else {
		bod.turbulence.x = -vl.x*bod.planeData.landXCoef*lift;
	}
	
	// Back to world coordinates, then passed through SceneUtil.sanitize.
	bod.body.getWorldMatrix().transform(bod.turbulence);
	SceneUtil.sanitize(bod.turbulence);
}


/**
 * Ground and water contact: friction, braking of the rotation and crash detection.
 */
private void applyGroundContact(FlightModel k, PlaneModel ctrl, RigidBody bod, OrientationSnapshot cntrl) {
	
	PlaneData pd = ctrl.planeData;

	// Contact velocities are computed even when no points are loaded.
	factory.computeContactVelocities(bod, pd);
	
	ctrl.turbulence.scale(0.0f);	
	   
	if (!ctrl.planeData.pointsLoaded)  {
		return;	
	}
	   
	// Number of contact points found below the ground.
	int gDepth = factory.findGroundContacts(bod, pd);
	// Water buoyancy is cleared here and set again only by applyWaterLanding.
	ctrl.windForce.scale(0.0f);

	// spareScale 1 treats the surface as water.
	if (pd.spareScale == 1.0f) {
		applyWaterLanding(ctrl);
		return;
	}

	// With ground contact the wheel springs act and the inertial force is dropped.
	if (gDepth > 0) {
		factory.applyWheelSpring(bod, pd, 0.0f);
		ctrl.scaleForce(0.0f);  

		Vector3f bodyUp = new Vector3f(0.0f, 1.0f, 0.0f);
		ctrl.body.getWorldMatrix().transform(bodyUp);
		// -1 when the body is upside down.
		float upCapFactor = 1.0f;
		if (bodyUp.y < 0.0f) {
			upCapFactor = -1.0f;
			}
		
		// Tail draggers brake pitch with one sign, and other layouts with the opposite sign.
		float slideFactor = 1.0f;
		if (ctrl.planeData.tailDragerSetting != 1.0f) {
			slideFactor = -1.0f;
			}
		
		float groundFriction = 0.05f;
		// Two gear points within 0.05 get nose and side damping from the body-frame velocity.
		if (ctrl.planeData.contactDepths[ctrl.planeData.tailIndex] < groundFriction && ctrl.planeData.contactDepths[ctrl.planeData.leftIndex] < groundFriction
			|| ctrl.planeData.contactDepths[ctrl.planeData.tailIndex] < groundFriction && ctrl.planeData.contactDepths[ctrl.planeData.rightIndex] < groundFriction
			|| ctrl.planeData.contactDepths[ctrl.planeData.rightIndex] < groundFriction && ctrl.planeData.contactDepths[ctrl.planeData.leftIndex] < groundFriction) {

			Vector3f vl = new Vector3f(ctrl.body.verticalVelocity);
			ctrl.body.getInverseWorldMatrix().transform(vl);
			// nose up and down on ground
			ctrl.turbulence.z = -vl.z*ctrl.planeData.landZCoef*15.0f;
			
			if (ctrl.planeData.tiltRotor == 1.0f) {
				if (vl.y > 0.0f) {
					ctrl.turbulence.y = -vl.y*ctrl.planeData.landXCoef*15.0f;
				} 
				else {
					ctrl.turbulence.y = -vl.y*ctrl.planeData.landXCoef;
				}
			} else if (vl.x > 0.0f) {
				ctrl.turbulence.x = -vl.x*ctrl.planeData.landXCoef*15.0f;
			} 
			else {
				ctrl.turbulence.x = -vl.x*ctrl.planeData.landXCoef;
			}
			
			ctrl.body.getWorldMatrix().transform(ctrl.turbulence);
			SceneUtil.sanitize(ctrl.turbulence);
		}

		// friction, lower when all three points touch
		float sideBrake = 160.0f;
		float yawBrake = 40.0f;
		float pitchBrake = 80.0f;
		float lowDepth = 0.03f;
		// Braking is lighter when all three gear points are shallow: 15 within 0.03 and 4 within
		// 0.01.
		if (ctrl.planeData.contactDepths[ctrl.planeData.tailIndex] < lowDepth && ctrl.planeData.contactDepths[ctrl.planeData.leftIndex] < lowDepth && ctrl.planeData.contactDepths[ctrl.planeData.rightIndex] < lowDepth) {
			sideBrake = 15.0f;
			float yawBrake2 = 15.0f;
			pitchBrake = 15.0f;
		}
		float minDepth = 0.01f;
		if (ctrl.planeData.contactDepths[ctrl.planeData.tailIndex] < minDepth && ctrl.planeData.contactDepths[ctrl.planeData.leftIndex] < minDepth && ctrl.planeData.contactDepths[ctrl.planeData.rightIndex] < minDepth) {
			sideBrake = 4.0f;
			float yawBrake3 = 4.0f;
			pitchBrake = 4.0f;
		}
		float incrementalSpeed = 0.0f;
		// The larger the y magnitude of the contact point at pd.heliIndex, the stronger the
		// braking; 0 gives a factor of 1.
		float breakForce = Math.abs(ctrl.planeData.contactPoints[pd.heliIndex].y)+1.0f;

		// The point at pd.heliIndex selects which rates are braked. For the left point, the x rate
		// is held at or below 0 and pushed further negative by sideBrake*breakForce times the
		// step.
		if (pd.heliIndex == pd.leftIndex) {
			if (bod.angularTarget.x > 0.0f) bod.angularTarget.x = 0.0f;
			bod.angularTarget.z = bod.angularTarget.z - slideFactor*(pitchBrake/2.0f)*breakForce*k.bias;
			bod.angularTarget.x = bod.angularTarget.x - sideBrake*breakForce*k.bias;
		}
		else if (pd.heliIndex == pd.rightIndex) {			
			if (bod.angularTarget.x < 0.0f) bod.angularTarget.x = 0.0f;
			bod.angularTarget.z = bod.angularTarget.z - slideFactor*(pitchBrake/2.0f)*breakForce*k.bias;
			bod.angularTarget.x = bod.angularTarget.x + sideBrake*breakForce*k.bias;
		}
		else if (pd.heliIndex == pd.tailIndex) {			
			if (bod.angularTarget.z < 0.0f) bod.angularTarget.z = 0.0f;
			bod.angularTarget.z = bod.angularTarget.z + slideFactor*pitchBrake*breakForce*k.bias;
		}
		else if (pd.heliIndex == pd.noseIndex) {			
			bod.angularTarget.z = bod.angularTarget.z - upCapFactor*pitchBrake*breakForce*k.bias;
			bod.angularTarget.y = 0.0f;
		}
		else if (pd.heliIndex == pd.topIndex) {			
			// With the top point down and |bodyUp.y| above 0.7 the model is only braked; more
			// tilted counts as a severe crash.
			if (Math.abs(bodyUp.y) > 0.7f) {
				bod.angularTarget.x = bod.angularTarget.x + upCapFactor*sideBrake*breakForce*k.bias;
				bod.angularTarget.z = bod.angularTarget.z + upCapFactor*sideBrake*breakForce*k.bias;
				bod.angularTarget.y = bod.angularTarget.y - upCapFactor*sideBrake*breakForce*k.bias;
				}
			else {
				bod.angularTarget.y = bod.angularTarget.y - 3.0f*sideBrake*breakForce*k.bias;
				factory.applyScaledWheelSpring(bod, pd, 0.0f, 0.2f);

				if (ctrl.alert.state != ctrl.alert.crashState) {
					ctrl.alert.reset();
					ctrl.alert.label = "Severe crash !!!";	
					ctrl.alert.trigger();
					ctrl.body.verticalVelocity.y = ctrl.body.verticalVelocity.y*0.5f;  					
					}
				}					
		}
		else if (pd.heliIndex == pd.bottomIndex) {			
			if (Math.abs(bodyUp.y) > 0.7f) { 
				bod.angularTarget.x = bod.angularTarget.x - upCapFactor*sideBrake*breakForce*k.bias;
				bod.angularTarget.z = bod.angularTarget.z + upCapFactor*sideBrake*breakForce*k.bias;
				bod.angularTarget.y = bod.angularTarget.y + upCapFactor*sideBrake*breakForce*k.bias;
			}	
			else {
				bod.angularTarget.y = bod.angularTarget.y + 3.0f*sideBrake*breakForce*k.bias;
				factory.applyScaledWheelSpring(bod, pd, 0.0f, 0.2f);

				if (ctrl.alert.state != ctrl.alert.crashState) {
					ctrl.alert.reset();
					ctrl.alert.label = "Severe crash !!!";	
					ctrl.alert.trigger();
					ctrl.body.verticalVelocity.y = ctrl.body.verticalVelocity.y*0.5f;  					
					}
				}					
		}
		else if (pd.heliIndex == pd.backIndex) {		 	
			// Back and front points push the pitch and stop the yaw.
			bod.angularTarget.z = bod.angularTarget.z + upCapFactor*2.0f*pitchBrake*breakForce*k.bias;
			bod.angularTarget.y = 0.0f;
		}
		else if (pd.heliIndex == pd.frontIndex) {					
			bod.angularTarget.z = bod.angularTarget.z + 5.0f*upCapFactor*pitchBrake*breakForce*k.bias;
			bod.angularTarget.y = 0.0f;
		}

		// cap rotation, as long as no alert is active
		if (ctrl.alert.state == 0.0f)  {
			bod.angularTarget.x = bod.angularTarget.x * 0.65f;
			bod.angularTarget.z = bod.angularTarget.z * 0.65f;
			if (bod.angularTarget.y > 12.0f) 	    bod.angularTarget.y = 12.0f;
			if (bod.angularTarget.y < -12.0f) 	    bod.angularTarget.y = -12.0f;
			if (Math.abs(bod.angularTarget.y) > 6.0f) {
				bod.angularTarget.y = bod.angularTarget.y*0.95f;
			}
		}
			
		if (ctrl.alert.state == 0.0f)  {
			// A vertical contact speed above vertCrashSpeed is a crash; otherwise, touching with
			// the nose while inverted counts as landing upside down.
			if (Math.abs(pd.contactVelocities[pd.heliIndex].y) > ctrl.planeData.vertCrashSpeed) {
				ctrl.alert.reset();
				ctrl.alert.impactTime = ctrl.body.verticalVelocity.y;
				ctrl.alert.lastDelta = ctrl.body.speed;
				ctrl.alert.label = "Plane crashed!";	
				ctrl.alert.trigger();
				ctrl.body.verticalVelocity.y = ctrl.body.verticalVelocity.y*0.5f;  					
				}
			else if (upCapFactor < 0.0f && pd.heliIndex == pd.noseIndex) {
				ctrl.alert.reset();
				ctrl.alert.impactTime = ctrl.body.verticalVelocity.y;
				ctrl.alert.lastDelta = ctrl.body.speed;
				ctrl.alert.label = "Plane landed upside down!";	
				ctrl.alert.trigger();
				}
		}
		return;
	}
}

// set the surface level and resolve initial ground contacts
private void placeOnGround(FlightModel k, RigidBody bod, float offset) {
	// The ground level comes from k.ailInput, which holds the level measured in the previous step.
	k.mainMenu.groundManager.setLevel(k.ailInput);
	// If the body touches the ground it is sprung up by offset and its inertial force and velocity
	// are cleared, so a grounded start begins at rest.
	if (factory.findGroundContacts(bod, planeData) > 0) {
		factory.applyWheelSpring(bod, planeData, offset);
		forceVector.scale(0.0f);
		bod.verticalVelocity.scale(0.0f);
	}
}
 
}
