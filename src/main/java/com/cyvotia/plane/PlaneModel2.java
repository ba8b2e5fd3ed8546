/*
 * Drives one simulated aircraft model through loading, placement and per-frame simulation.
 * loadObject reads the parameter file and the AC3D meshes, builds and links the physics parts, and
 * must run before nextFrame; attach then places the model above the ground. In the normal mode a
 * frame derives heading and speed from the body's predicted and last positions, handles part
 * breakage, steps the physics body and blends an autopilot into the stick inputs; the special
 * modes move the body directly instead. The physics callbacks onContact and onCollision tune or
 * drop contacts and record hits in data.breakParts and the peak velocity fields, which updateParts
 * reads and clears on the next normal-mode frame before the physics step.
 */
package com.cyvotia.plane;

import com.cyvotia.ac3d.Ac3dModelLoader;
import com.cyvotia.ac3d.ModelLoader;
import com.cyvotia.control.FlightModel;
import com.cyvotia.core.CameraController;
import com.cyvotia.core.ForceCalculator;
import com.cyvotia.core.ParticleListener;
import com.cyvotia.core.SceneUtil;
import com.cyvotia.core.SensorReading;
import com.cyvotia.core.Task;
import com.cyvotia.heli.Dimensions;
import com.cyvotia.heli.Landscape;
import com.cyvotia.heli.LiftSurface;
import com.cyvotia.heli.MotionState;
import com.cyvotia.heli.PhysicsJoint;
import com.cyvotia.heli.PhysicsPart;
import com.cyvotia.heli.PhysicsPropeller;
import com.cyvotia.heli.RotorSoundPlayer;
import com.cyvotia.heli.SimPart;
import com.jme.bounding.BoundingBox;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jmex.physics.DynamicPhysicsNode;
import com.jmex.physics.Joint;
import com.jmex.physics.JointAxis;
import com.jmex.physics.PhysicsCollisionGeometry;
import com.jmex.physics.PhysicsNode;
import com.jmex.physics.TranslationalJointAxis;
import com.jmex.physics.contact.PendingContact;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * State is split between inherited fields (data, flight, body, alert, controls) and the crash and
 * autopilot fields below; several float fields such as headPartsCreated and debrisActive serve as
 * 0/1 flags rather than quantities.
 */
public class PlaneModel2 extends PlaneModel {
	// --- Model Loading related data ---
	private RotorSoundPlayer rotorSound = null;
	private ParticleListener particleListener = new ParticleListener(new Vector3f(0, 1, 0), new Vector3f(0, 0, 0));
	private String modelTag = ""; // Text used for debug information

	private SceneUtil sceneUtil = new SceneUtil();	
	private ForceCalculator forceCalc = new ForceCalculator();
	
	private String crashMessage = "";
	private String paramsPath = "/params.txt"; // Relative path of the parameter file
		
	private boolean isActive = false;
	
	// --- Model simulation data ---
	private Vector3f rotorSpeed = new Vector3f(0, 0, 0);
	private Vector3f bodyOffset = new Vector3f(0, 0, 0);
	private Vector3f windVelocity = new Vector3f(0, 0, 0);
	private Vector3f gravityVector2 = new Vector3f(0, 0, 0); // gravity for this model

	private float gravityForce = 0;
	
	private SensorReading chaseCamera = null;	
	private SensorReading cockpitCamera = null;

	private float pendingDelta = 0; 

	// --- Crash data ---
	com.jme.math.Vector3f linearVelocity = new com.jme.math.Vector3f();
	/**
	 * Refreshed by applyPhysicsState after each physics step, together with the vectors around it:
	 * linearVelocity is the physics body's world velocity, localVelocity the same vector turned
	 * into body axes, and angularVelocity the body's raw spin.
	 */
	Vector3f localVelocity = new Vector3f();
	com.jme.math.Vector3f angularVelocity = new com.jme.math.Vector3f();

	/**
	 * Set to the model's main physics body when the head breaks, so the spindle joint can hang
	 * from it.
	 */
	DynamicPhysicsNode rotorNode = null;
	
	float randomValue = 0;

	// Crash configuration data - chance of actual event	
	float bladeBreakChanceA = 0.33f, bladeBreakChanceB = 0.33f; // The chance (0 to 1) that a blade will actually break when attempted
	/**
	 * Each value is compared with a fresh Math.random draw in updateParts when the head breaks:
	 * below crashChance the spindle keeps being driven, below a paddle chance that paddle is flung
	 * free instead of jointed, and below a blade chance that blade's grip joint is detached.
	 */
	float crashChance = 0.26f, paddle1SpinChance = 0.25f, paddle2SpinChance = 0.25f;
	
	// === 3D Joint fields ===	 
	com.jme.math.Vector3f fastestVelocity = new com.jme.math.Vector3f(), peakVelocity = new com.jme.math.Vector3f(); // Peak contact velocities
	/**
	 * onCollision keeps the fastest contact-body velocity seen since the last updateParts call, as
	 * returned in peakVelocity and turned by the body's world rotation in fastestVelocity;
	 * updateParts reads peakVelocity and then zeroes both.
	 */
	com.jme.math.Vector3f tempVelocity = new com.jme.math.Vector3f();
	
	/**
	 * Weight of the model, data.gravity times data.modelMass; it scales the gear reactions in
	 * applyAirForces and the float lift in computeLift.
	 */
	float gravityMagnitude = 0;
	
	/**
	 * Built by createWheelJoints; each stays null when its named nodes are not in the model, and
	 * the arm and gear joints exist only when their wheel joint does.
	 */
	PhysicsJoint wheel1Joint;
	PhysicsJoint wheel1GearJoint;
	PhysicsJoint wheel2Joint;
	PhysicsJoint wheel3Joint;

	PhysicsJoint arm2Joint;
	PhysicsJoint arm3Joint;

	PhysicsJoint spareJoint1; // not used yet
	PhysicsJoint spareJoint2; // not used yet
	
	// Collision and Crash related data
	float forceScale = 1.0f; // General force scaling that may be selectively set
					
	/**
	 * These three are created together, lazily, by whichever of updateFlightMode or
	 * updateHoverAxis runs first while mainGearBody is still null.
	 */
	DynamicPhysicsNode mainGearPart = null;
	DynamicPhysicsNode mainGearBody = null;
	Joint mainGearJoint = null; // The joint connecting main gear to the fuselage

	/**
	 * Only one of the two axes is built for the shared main-gear joint: rotorAxis by
	 * updateFlightMode, liftAxis by updateHoverAxis.
	 */
	JointAxis rotorAxis = null;
	TranslationalJointAxis liftAxis = null;

	/**
	 * The three flags below are set to 1 by updateParts and nothing in this class sets them back
	 * to 0.
	 */
	float headPartsCreated = 0; // We create the head parts when crashed, only one time
	float tailRemoved = 0; // We remove the tail parts after collision, only one time
	float debrisActive = 0; // Flag indicating that we are in a crashed state and debris may be created
	
	float spareFloat1 = 0;
	float spareFloat2 = 0;

	/**
	 * Base names of mesh nodes looked up when the head breaks; updateParts appends "1" to the
	 * disk, blade, spindle and paddle names when the broken part is movabledisk1, choosing the set
	 * of nodes whose names end in 1. The tail blade names are used without a suffix.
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
	
	/**
	 * Joints built in updateParts when the head breaks; each is replaced by a new joint on a later
	 * head break.
	 */
	Joint spindleJoint = null;
	Joint grip1Joint = null;
	Joint grip2Joint = null;
	Joint bladeJoint1 = null;
	Joint bladeJoint2 = null;
	Joint paddleJoint1 = null;
	Joint paddleJoint2 = null;

	JointAxis bladeAxis1 = null;
	JointAxis bladeAxis2 = null;

	DynamicPhysicsNode paddleNode1 = null;
	DynamicPhysicsNode paddleNode2 = null;
	
	DynamicPhysicsNode spareNode = null;
	
	DynamicPhysicsNode bladeNodeA = null;
	DynamicPhysicsNode bladeNodeB = null;
	
	DynamicPhysicsNode mainBlade3Node = null;
	DynamicPhysicsNode mainBlade4Node = null;

	DynamicPhysicsNode mainBlade1aNode = null;
	DynamicPhysicsNode mainBlade2aNode = null;

	DynamicPhysicsNode spindleNode = null;

	com.jme.math.Vector3f frictionDirection = new com.jme.math.Vector3f();

	/**
	 * When true, gear contacts in onCollision occasionally set a small body.angularTarget spin
	 * scaled by the body's speed.
	 */
	boolean jitterEnabled = false;
	
	/**
	 * Scratch vectors for the two autopilots, kept as fields to avoid allocating each frame; every
	 * use sets them before reading, so nothing carries over between frames.
	 */
	Vector3f hoverDirection = new Vector3f(0, 1, 0);	
	
	Vector3f bodyUp = new Vector3f(-1, 0, 0);
	Vector3f referenceAxis = new Vector3f(-1, 0, 0); // For defining hover main auto pilot direction

	/**
	 * Intermediate terms of the autopilot blends; each use overwrites them before reading.
	 */
	float scratchWeight = 0;
	float scratchValue = 0;
	Vector3f upVector = new Vector3f(0, 1, 0);
	Vector3f positionScratch = new Vector3f(0, 0, 0);
	Vector3f speedScratch = new Vector3f(0, 0, 0);
	
	/**
	 * Updated only while data.autopilot.yaw is positive, so it holds the last positive value.
	 */
	float groundLimit = 0; // Target altitude for the hover auto pilot
	
	/**
	 * Set by attach and cleared by detach; isUpdating reads it.
	 */
	private boolean updating = false; // Set while the model is attached

	/**
	 * Multiplier applied to the degree-valued start rotations before they reach the rigid body.
	 */
	float degToRad = 0.017453292f;
	
	// model runtime data
	Point3f startPosition = null; // Initial position
	
	// Timer for the debug display
	float elapsedTime3 = 0;

	/**
	 * Yaw added by the rudder in the two special movement modes; it is only ever added to here, so
	 * the turn persists across frames and across mode changes.
	 */
	float headingOffset = 0;
	
	/**
	 * Set to 1 by checkCollisions on a detected hit; the coordinate readout shows it and then
	 * clears it back to 0.
	 */
	float collided = 0;

	float spareFloat3 = 0;

	/**
	 * Mesh centre table from the collision model, passed to activateModel; null when the collision
	 * model is missing.
	 */
	Hashtable partTable = null;

	/**
	 * Collision geometry built in loadObject; an empty Node when the collision file loads as null.
	 */
	Node colisionNode = null;
	
	Ac3dModelLoader colladaModel;

	// The inherited ground contact solver, under the name this model reads it by.
	WheelContactSolver groundContact = eventHandler;

	/**
	 * super(sim) must leave data set, because the weight below reads data.gravity and
	 * data.modelMass. Field initialisers such as groundContact run after super returns and before
	 * this body. Example: gravity 9.81 and mass 2 give gravityMagnitude 19.62 and a gravity vector
	 * of (0, -19.62, 0).
	 */
	public PlaneModel2(FlightModel sim) {
		super(sim);

		modelTag += this.getClass().getName();
		System.out.println("=>Constrictor " + modelTag);
		
		setModelType(flight.lastThrottle);
		
		gravityMagnitude = data.gravity * data.modelMass;
		
		gravityVector2 =  new Vector3f(0, -gravityMagnitude, 0);
	}

	/**
	 * Called at the start of every frame; the body is empty, so the frame keeps the inputs as they
	 * stand.
	 */
	void resetInputs() {
	}

	// The base-class accessors under the names this model calls them by.
	String getModelKey() { return getOwner(); }
	/**
	 * getHelperFlag selects the autopilot in nextFrame (0 runs updateHoverControl, anything else
	 * updateAutoPilot) and the stored start state in initPlacement.
	 */
	float getHelperFlag() { return modelTypeValue; }
	SuspensionModel getSensor() { return getEventBuffer(); }
	String getPlaneDir() { return getModelPath(); }
	String getModelFolder() { return getModelType(); }
	void setColladaModel(Ac3dModelLoader model) { setDisplayNode(model); }
	// The params editor reloads, relinks and re-attaches the parts after saving.
	public void attach(PlaneModel model) { setSimContext(model); }
	/**
	 * rebuild repeats the name-based part linking; refresh rebinds the parts to this model;
	 * attach(model) first rereads each part's parameters from data.sections.
	 */
	public void rebuild() { linkParts(); }
	public void refresh() { initPhysicsPose(); }

	/**
	 * Creates the wheel and arm joints from the tagged axis nodes
	 */
	void createWheelJoints() {
		// Needs colladaModel from loadObject, since every axis is read from its named _tg nodes.
		// wheel1Joint joins the wheel1 and wheel1gear nodes, then wheel1GearJoint joins that
		// joint's first node to the main body; wheel2 and wheel3 get the same treatment through
		// their arm joints.
		wheel1Joint = PhysicsJoint.createJointByName(flight, getModelKey(), "wheel1", "wheel1gear");
		if(wheel1Joint != null) wheel1GearJoint = PhysicsJoint.createJoint2(flight, wheel1Joint.firstNode, flight.loaderView.getBody(getModelKey()));
		if(wheel1Joint != null) {
			wheel1Joint.createAxis(body.getWorldMatrix(), "wheel1axis_tg", colladaModel.namedNodes);
		}
		if(wheel1GearJoint != null) {
			wheel1GearJoint.createAxis(body.getWorldMatrix(), "wheel1gearaxis_tg", colladaModel.namedNodes);
			wheel1GearJoint.axis.setPositionMinimum(-0.47123894f);
			wheel1GearJoint.axis.setPositionMaximum(0.47123894f);
			wheel1GearJoint.axis.setPositionMinimum(0);
			wheel1GearJoint.axis.setPositionMaximum(0);
			float position = -wheel1GearJoint.axis.getPosition();
			System.out.println("f=" + position);
		}
		wheel2Joint = PhysicsJoint.createJointByName(flight, getModelKey(), "wheel2", "arm2");
		wheel3Joint = PhysicsJoint.createJointByName(flight, getModelKey(), "wheel3", "arm3");
		if(wheel2Joint != null) {
			wheel2Joint.createAxis(body.getWorldMatrix(), "wheel2axis_tg", colladaModel.namedNodes);
		}
		if(wheel3Joint != null) {
			wheel3Joint.createAxis(body.getWorldMatrix(), "wheel3axis_tg", colladaModel.namedNodes);
		}
		if(wheel2Joint != null) {
			arm2Joint = PhysicsJoint.createJoint2(flight, wheel2Joint.firstNode, flight.loaderView.getBody(getModelKey()));
		}
		if(wheel3Joint != null) {
			arm3Joint = PhysicsJoint.createJoint2(flight, wheel3Joint.firstNode, flight.loaderView.getBody(getModelKey()));
		}
		if(arm2Joint != null) {
			arm2Joint.createAxis(body.getWorldMatrix(), "arm2axis_tg", colladaModel.namedNodes);
		}
		if(arm3Joint != null) {
			arm3Joint.createAxis(body.getWorldMatrix(), "arm3axis_tg", colladaModel.namedNodes);
		}
	}

	/**
	 * controls is created before initPlacement because placement calls controls.copyFromSource to
	 * pick the starting spareGain. An exception is printed and leaves the model partly attached.
	 */
	@Override
	public void attach() {
		try {
			System.out.println("=>PlaneModelV5 Attach " + modelTag);
			flight.hideMessage();
			controls = new OrientationSnapshot(flight, this);
			initPlacement(body, this);
			enableUpdates();
			alert.initialPhaseLength = flight.retryDelay;
			alert.elapsed = 0; // Min display time
			alert.reset(); // Make sure we can display alerts while paused
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Clears the update flag and expires the assembly's owner when there is one; before loadObject
	 * has set an owner only the flag changes.
	 */
	@Override
	public void detach() {
		disableUpdates();
		// getOwner() is null before loading.
		if(getAssembly() != null) {
			if(getAssembly().getOwner() != null) {
				getAssembly().getOwner().expire();
			}
		}
	}

	/**
	 * Per-frame entry point. Any exception ends the frame and is printed. loadObject must have run
	 * first, because saveState2 uses the rotor sound player it creates.
	 */
	@Override
	public void nextFrame(Task task) {
	try {
		resetInputs();		
	
		// The assembly is refreshed at the start and again at the end of the frame, so the early
		// returns below still leave it refreshed once.
		getAssembly().refresh();
						
		// A throttle or gear input of 1 ends the frame here, before alert timing, physics or
		// autopilot.
		if(flight.thrInput == 1) return;
		if(flight.gearPosition == 1) return;

		alert.update(flight.bias);

		// On READY the alert label is shown and, once rotorSound exists, the crash flags are
		// raised; updateFactor 1 is the same value updateParts sets when the head breaks.
		if(alert.getState() == alert.STATE_READY) {
			flight.showMessage(alert.label);
			if(rotorSound != null) {
				rotorSound.crashTrigger = 1;			
				data.updateFactor = 1;
				flight.lift = 1;
			}
		}		
		// While the alert holds, the frame stops here and the model stays paused.
		if(alert.getState() == alert.STATE_HOLD) return;
		
		if(alert.getState() == alert.STATE_ERROR) {
			SceneUtil.loadLandscape(flight, flight.skyPath, flight.parkName, flight.modelsAltPath, flight.defaultModel, true);
			return;
		}
		
		// A reset task re-places the model while the alert is idle (STATE_CRASH is state 0) and
		// reloads the scene in any other alert state.
		if (task != null && task.kind == Task.RESET) {
			if(alert.getState() != alert.STATE_CRASH) {
				SceneUtil.loadLandscape(flight, flight.skyPath, flight.parkName, flight.modelsAltPath, flight.defaultModel, true);
				return;
			}
			initPlacement(body, this);
		}		

		// The sound player receives body.heading before it is recomputed below, so the sound
		// trails the body by one frame.
		saveState2();
		
		// The flag is cleared before saving, so one settings change writes the params file once.
		if(flight.dataTask.servoSettingsChanged == 1) {
			flight.dataTask.servoSettingsChanged = 0;
			saveParams();
		}
		controls.copyFromSource();

		// Body gravity is the sensor output reversed; an output of (0, 9.8, 0) becomes (0, -9.8,
		// 0).
		getSensor().update(flight);
		body.gravity.set(getSensor().output);
		body.gravity.scale(-1);
		
		// Any specialMode above 0 moves the body directly through checkCollisions (modes 1 and 2
		// choose orbit or chase control) and only refreshes part geometry; mode 0 runs breakage,
		// the physics step and an autopilot.
		if(data.specialMode > 0) {
			updateFlight();
			updateGeometry();
		} else {
			// Leaving a special mode clears the smoothing flag once and tells the menu.
			if(flight.smoothing == 1) {
				flight.smoothing = 0;
				flight.mainMenu.updateSimulationState();
			}
			// Heading is the last displacement divided by flight.bias: a move of 0.05 along x with
			// bias 0.01 gives heading.x = 5 and, with no other motion, speed 5.
			body.heading.x = body.predictedPosition.x - body.lastPosition.x;
			body.heading.y = body.predictedPosition.y - body.lastPosition.y;
			body.heading.z = body.predictedPosition.z - body.lastPosition.z;
			body.heading.scale(1 / flight.bias);

			body.speed = (float)Math.sqrt(
				body.heading.x * body.heading.x + 
				body.heading.y * body.heading.y + 
				body.heading.z * body.heading.z
			);
			
			// Breakage runs before the physics step, so nodes created or removed here take part in
			// this frame's step.
			updateParts(task);
			
			applyPhysicsState(task);
			
			// getHelperFlag 0 uses the hover assist; every other value uses updateAutoPilot.
			if(getHelperFlag() == 0.0f) {
				updateHoverControl();
			} else {
				updateAutoPilot();				
			}			
		}
		// Ground and float forces are applied after the branch, in special modes as well as in
		// mode 0.
		applyAirForces();
		getAssembly().setFloats(flight.ui.getFloatState());
		getAssembly().refresh();
	} catch(Exception ex) {
		ex.printStackTrace();
	}
	}

	// ---------------------------------- Flight Mode -----------------------------
	
	private void updateFlight() {
		// checkCollisions also runs the orbit or chase control that fills body.scratchPoint and
		// predictedPosition, so it must come before the rotate and setPosition below.
		checkCollisions();
		
		// The idle-up switch drives the smoothing flag, and the menu is told every frame.
		if(controls.idleUp == 1) flight.smoothing = 1;
		else {
			flight.smoothing = 0;
		}
		flight.mainMenu.updateSimulationState();
		
		body.rotate(body.scratchPoint);							
		body.setPosition(body.predictedPosition);
	}

	/**
	 * Lazily builds the main-gear joint with a rotational axis along the body's local z turned by
	 * its current rotation; later calls only reset the axis range. The joint breaks under a torque
	 * above 80 or a linear force above 100000.
	 */
	private void updateFlightMode() {

		if(mainGearBody == null) {
			mainGearBody = flight.loaderView.getBody(getModelKey());
			mainGearPart = flight.loaderView.createNode(getModelKey(), "maingear", 1);
			mainGearJoint = flight.loaderView.getWorld().createJoint();

			// When either lookup fails the method returns with the joint created but nothing
			// attached, and the lookup is repeated on the next call while mainGearBody stays null.
			if(mainGearBody == null) return;
			if(mainGearPart == null) return;
	
			mainGearJoint.attach(mainGearBody, mainGearPart);
																		
			rotorAxis = mainGearJoint.createRotationalAxis();						
			
			com.jme.math.Vector3f axisRelative = new com.jme.math.Vector3f(0, 0, 1);
			com.jme.math.Vector3f axis = mainGearBody.getLocalRotation().toRotationMatrix().mult(axisRelative);
			rotorAxis.setDirection(axis);
			
			rotorAxis.setDesiredVelocity(-100);
			rotorAxis.setAvailableAcceleration(10);
			
			mainGearJoint.setBreakingTorque(80);
			mainGearJoint.setBreakingLinearForce(100000);
			
			mainGearJoint.setAnchor(new com.jme.math.Vector3f(-0.00f, -0.17f, 0.0f));
		}
		        										
		rotorAxis.setPositionMinimum(0);						
		rotorAxis.setPositionMaximum(0.62831855f);
			
		System.out.println("flightMode=" + flight.dataTask.aileronSwitch);		
	}

	/**
	 * Same lazy construction as updateFlightMode, but with a translational axis along the body's
	 * local y limited to -0.01..0.11. Each call re-applies a desired velocity of 1 with an
	 * available acceleration of 130.
	 */
	private void updateHoverAxis() {

		if(mainGearBody == null) {
			mainGearBody = flight.loaderView.getBody(getModelKey());
			mainGearPart = flight.loaderView.createNode(getModelKey(), "maingear", 1);
			mainGearJoint = flight.loaderView.getWorld().createJoint();

			if(mainGearBody == null) return;
			if(mainGearPart == null) return;
	
			mainGearJoint.attach(mainGearBody, mainGearPart);
			
			liftAxis = mainGearJoint.createTranslationalAxis();
			
			com.jme.math.Vector3f axisRelative = new com.jme.math.Vector3f(0, 1, 0);
			com.jme.math.Vector3f axis = mainGearBody.getLocalRotation().toRotationMatrix().mult(axisRelative);
			liftAxis.setDirection(axis);
			
			liftAxis.setPositionMinimum(-0.01f);
			liftAxis.setPositionMaximum(0.11f);
									
			mainGearJoint.setAnchor(new com.jme.math.Vector3f(-0.13f, -0.07f, 0.0f));
		}	
		liftAxis.setDesiredVelocity(1f);
		liftAxis.setAvailableAcceleration(130);		
	}
	
	private void applyPhysicsState(Task task) {
		// Runs only when activateModel reports the physics body ready; otherwise this frame has no
		// physics step. After stepping, the physics state is copied back into body and the
		// velocities are read for control and display.
		if(flight.loaderView.activateModel(getModelKey(), colisionNode, data.modelMass * 1.0f, partTable, this)) {

			// With retractable gear, spareGain follows throttle hold each frame (1 when hold is
			// off, 0 when on), except that the value 2 set by initPlacement is kept. onContact and
			// onCollision drop gear contacts while it is 1.
			if(data.retractType == 1 && data.spareGain != 2.0f) {
				if(controls.throttleHold == 0) data.spareGain = 1;
				else data.spareGain = 0;
			}
						
			// Scales angularTarget by flight.bias / 0.01: bias 0.02 doubles it and bias 0.005
			// halves it.
			body.angularTarget.scale(flight.bias / 0.01f);
		
			flight.loaderView.stepModel(getModelKey(), flight.bias * 1);
			flight.loaderView.applyState(getModelKey(), body);

			com.jme.math.Vector3f tempV = new com.jme.math.Vector3f();
			flight.loaderView.getBody(getModelKey()).getLinearVelocity(linearVelocity);
			localVelocity.x = linearVelocity.x;
			localVelocity.y = linearVelocity.y;
			localVelocity.z = linearVelocity.z;
			
			// localVelocity ends in body axes, while verticalVelocity receives the full world
			// vector, not only y; onCollision uses its length as the body speed.
			body.getInverseRotation().transform(localVelocity);
			
			body.verticalVelocity.set(linearVelocity.x, linearVelocity.y, linearVelocity.z);
			
			flight.loaderView.getBody(getModelKey()).getAngularVelocity(angularVelocity);
			// Compute the angular velocity for display and control purposes			
			body.scratchVector.set(angularVelocity.x, angularVelocity.y, angularVelocity.z);
			body.getInverseRotation().transform(body.scratchVector);

			// frictionDirection is the body's -x axis flattened onto the ground plane and left
			// unnormalised, so a pitched body gives a shorter vector.
			Vector3f dir = new Vector3f(-1, 0, 0);
			body.getRotation().transform(dir);
			frictionDirection.x = dir.x;
			frictionDirection.y = 0;
			frictionDirection.z = dir.z;

			com.jme.math.Vector3f clamped = new com.jme.math.Vector3f();

			// Reset NaN components
			if(body.dampingForce.x != body.dampingForce.x) body.dampingForce.x = 0;
			if(body.dampingForce.y != body.dampingForce.y) body.dampingForce.y = 0;
			if(body.dampingForce.z != body.dampingForce.z) body.dampingForce.z = 0;
			
			clamped.x = (rotorSpeed.x + bodyOffset.x + windVelocity.x + body.dampingForce.x);
			clamped.y = (rotorSpeed.y + bodyOffset.y + windVelocity.y + body.dampingForce.y);
			clamped.z = (rotorSpeed.z + bodyOffset.z + windVelocity.z + body.dampingForce.z);
			
			// Refreshes part world transforms and runs the propeller and lift surface updates
			// after the step.
			updateGeometry();
		}
	}	
	
	/**
	 * Transforms each contact point into world space and samples the ground there, then pushes
	 * reactions at the four gear points and, with floats enabled, buoyancy at both wings and the
	 * tail.
	 */
	private void applyAirForces() {		
		Object entity = null;

		data.spareOffset = 0; // 1 if we have contact on the ground
		data.spareScale = 0; // 1 if we have contact on the water
		
		// Starts high so the first sampled height replaces it; it ends as the lowest contact
		// height, or stays 999999 when contactCount is 0.
		data.spareLimit = 999999;
		
		Matrix4f mat = body.getWorldMatrix();
		
		// Only the first data.contactCount entries are refreshed; the gear and wing indices below
		// read whatever the arrays hold at those slots.
		for(int i = 0; i < data.contactCount; i++) {					
			// A new world point is made per contact, so the model-space contactPoints stay
			// untouched by the transform.
			data.worldContacts[i] = new Point3f();
			data.worldContacts[i].set(data.contactPoints[i]);
			mat.transform(data.worldContacts[i]);

			// getContactDistance takes no point, so it is read right after getHeightAt for the
			// same contact.
			data.contactHeights[i] = flight.mainMenu.groundManager.getHeightAt(data.worldContacts[i]);
			data.contactDistances[i] = flight.mainMenu.groundManager.getContactDistance();
			
			if(data.contactDistances[i] < 100) {
				data.spareOffset = 1;
			}
			
			if(data.spareLimit > data.contactHeights[i]) {
				data.spareLimit = data.contactHeights[i];
			}		
									
			if(data.contactHeights[i] < 0 && data.contactDistances[i] >= 100) {
				data.spareScale = 1;
			}
						
		}			
		
		forceScale = 1;
		// The tail gear point scales forceScale by the heading length: deeper than 1 below the
		// surface uses 150, shallower but still below uses 20, so heading length 2 at depth -0.5
		// gives 40. Floats then double it.
		if(data.contactHeights[data.tailGearIndex] < -1 && data.contactDistances[data.tailGearIndex] >= 100) {
			forceScale = Math.abs(body.heading.length()) * 150;
		} else if(data.contactHeights[data.tailGearIndex] < 0 && data.contactDistances[data.tailGearIndex] >= 100) {
			forceScale = Math.abs(body.heading.length()) * 20;
		}

		if(data.useFloats == 1) {
			forceScale *= 2;
		}

		com.jme.math.Vector3f force = new com.jme.math.Vector3f();
		com.jme.math.Vector3f location = new com.jme.math.Vector3f();

		float depth = 0, lift = 0, contactDistance = 0.05f;		
		int groundIndex = 0;
				
		Vector3f drag = new Vector3f();
		
		// Drag opposes world x and z velocity: floats use gearSideDrag and gearDrag at 0.1,
		// otherwise bodyCrashDrag at 0.1 for z and 0.05 for x. The y component stays 0.
		if(data.useFloats == 1) {
			drag.z = -linearVelocity.z * data.gearSideDrag * 0.1f;
			drag.x = -linearVelocity.x * data.gearDrag * 0.1f;
		} else {
			drag.z = -linearVelocity.z * data.bodyCrashDrag * 0.1f;
			drag.x = -linearVelocity.x * data.bodyCrashDrag * 0.05f;
		}

		// Apply forces at gear 
		groundIndex = data.leftGearIndex;
		depth = data.contactHeights[groundIndex];
		lift = data.contactDistances[groundIndex];
						
		// A gear point pushes only when below the surface and its contact distance is at least
		// 100. Depth is clamped to -0.05, so the upward term -(depth / 0.05) × gravityMagnitude ×
		// 1.5 runs from 0 to 1.5 weights; depth -0.025 gives 0.75 of the weight at this wheel.
		if(depth < 0 && lift >= 100) {
			if(-depth > contactDistance) {
				depth = -contactDistance;
			}
			force.set(drag.x, drag.y - (depth / contactDistance) * gravityMagnitude * 1.5f, drag.z);
			location.set(data.contactPoints[groundIndex].x, data.contactPoints[groundIndex].y, data.contactPoints[groundIndex].z);
			flight.loaderView.getBody(getModelKey()).addForce(force, location);				
		}
		groundIndex = data.rightGearIndex;
		depth = data.contactHeights[groundIndex];
		lift = data.contactDistances[groundIndex];
						
		if(depth < 0 && lift >= 100) {
			if(-depth > contactDistance) {
				depth = -contactDistance;
			}
			force.set(drag.x, drag.y - (depth / contactDistance) * gravityMagnitude * 1.5f, drag.z);
			location.set(data.contactPoints[groundIndex].x, data.contactPoints[groundIndex].y, data.contactPoints[groundIndex].z);
			flight.loaderView.getBody(getModelKey()).addForce(force, location);		
		}
		groundIndex = data.tailGearIndex;
		depth = data.contactHeights[groundIndex];
		lift = data.contactDistances[groundIndex];
		
		if(depth < 0 && lift >= 100) {
			if(-depth > contactDistance) {
				depth = -contactDistance;
			}
			// The tail gear uses a factor of 0.2 instead of 1.5; its ground contact also triggers
			// the alert when it is idle in STATE_CRASH.
			force.set(drag.x, drag.y - (depth / contactDistance) * gravityMagnitude * 0.2f, drag.z);
			location.set(data.contactPoints[groundIndex].x, data.contactPoints[groundIndex].y, data.contactPoints[groundIndex].z);
			flight.loaderView.getBody(getModelKey()).addForce(force, location);				
			
			if(alert.getState() == alert.STATE_CRASH) {
				alert.trigger();
			}
		}
		groundIndex = data.noseGearIndex;
		depth = data.contactHeights[groundIndex];
		lift = data.contactDistances[groundIndex];
						
		if(depth < 0 && lift >= 100) {
			if(-depth > contactDistance) {
				depth = -contactDistance;
			}
			// The nose gear uses a factor of 0.5.
			force.set(drag.x, drag.y - (depth / contactDistance) * gravityMagnitude * 0.5f, drag.z);
			location.set(data.contactPoints[groundIndex].x, data.contactPoints[groundIndex].y, data.contactPoints[groundIndex].z);
			flight.loaderView.getBody(getModelKey()).addForce(force, location);		
		}		

		// Without floats the wing and tail points get no buoyancy.
		if(data.useFloats == 0) {
			return;
		}				

		// Apply forces at wings 
		groundIndex = data.leftWingIndex;
		// computeLift returns 0 above the float line, so only immersed points push; the tail force
		// carries no drag.
		lift = computeLift(data.contactHeights[groundIndex]);
		if(lift > 0 && data.contactDistances[groundIndex] >= 100) {
			force.set(drag.x, drag.y + lift, drag.z);
			location.set(data.contactPoints[groundIndex].x, data.contactPoints[groundIndex].y, data.contactPoints[groundIndex].z);
			flight.loaderView.getBody(getModelKey()).addForce(force, location);
		}
		groundIndex = data.rightWingIndex;
		lift = computeLift(data.contactHeights[groundIndex]);
		if(lift > 0 && data.contactDistances[groundIndex] >= 100) {
			force.set(drag.x, drag.y + lift, drag.z);
			location.set(data.contactPoints[groundIndex].x, data.contactPoints[groundIndex].y, data.contactPoints[groundIndex].z);
			flight.loaderView.getBody(getModelKey()).addForce(force, location);
		}
		groundIndex = data.tailIndex;
		lift = computeLift(data.contactHeights[groundIndex]);
		if(lift > 0 && data.contactDistances[groundIndex] >= 100) {
			force.set(0, lift, 0);
			location.set(data.contactPoints[groundIndex].x, data.contactPoints[groundIndex].y, data.contactPoints[groundIndex].z);
			flight.loaderView.getBody(getModelKey()).addForce(force, location);
		}
	}
	
	float computeLift(float contactHeight) {
		// Immersion is floatsOffset minus the contact height, clamped to 0..floatsHeight and
		// turned into a share of the weight: offset 0.1, height -0.05 and floatsHeight 0.3 give
		// 0.15 / 0.3 = 0.5 of gravityMagnitude × floatsVolumeUnits.
		float lift = -contactHeight + data.floatsOffset;
		if(lift < 0) return(0);
		if(lift > data.floatsHeight) lift = data.floatsHeight;
		lift = (lift / data.floatsHeight) * gravityMagnitude * data.floatsVolumeUnits;
		return(lift);
	}
	
	/**
	 * Copies position, rotation and linear velocity from the rigid body into the physics body;
	 * angular velocity is not set, and nothing is copied when activateModel fails.
	 */
	public void initFromState(RigidBody model) {
		System.out.println("set init model coordinates");
		if(flight.loaderView.activateModel(getModelKey(), colisionNode, data.modelMass * 1.0f, partTable, this)) {
			System.out.println("set init model coordinates - odeActivated is true");
			flight.loaderView.setBodyPosition(getModelKey(), model.predictedPosition.x, model.predictedPosition.y, model.predictedPosition.z);
			flight.loaderView.setBodyRotation(getModelKey(), CameraController.fromJmeMatrix3(model.getRotation()));
			flight.loaderView.getBody(getModelKey()).setLinearVelocity(new com.jme.math.Vector3f(model.velocity.x, model.velocity.y, model.velocity.z));
		}
	}

	MotionState findPart(float r) {
		// Ids are stored as floats and truncated, so 3.9 looks for part 3. Returns the first part
		// whose getPosX equals the id, or null for id 0 or no match.
		int id = (int)r;
		if(id == 0) return(null); // Id of 0 means not attached
		for(int i = 0; i < data.breakParts.length; i++) {
			if(data.breakParts[i].getPosX() == id) return(data.breakParts[i]);			
		}
		return(null);
	}
	
	/**
	 * Spawns a loose physics node for the part, marks it with drag 1 and sounds the alert, then
	 * removes the children named by getPosY and getPosZ the same way. Levels above 5 return null
	 * before spawning, so at most six levels are spawned; only the top node is returned, for the
	 * caller to fling.
	 */
	private DynamicPhysicsNode removePart(MotionState part, int level) {
		
		System.out.println("Action REMOVE on part: " + part.getName() + " pos=" + body.predictedPosition);
		
		if(level > 5) return(null); // Prevent recursive crash
		
		DynamicPhysicsNode rotor = flight.loaderView.createNode(getModelKey(), part.getName(), part.getFriction());			
		part.setDrag(1);
		
		alert.trigger(); // Make a sound for each part removed
												
		MotionState child = null;
		if(part.getPosY() > 0) child = findPart(part.getPosY());
		if(child != null) removePart(child, level + 1);
		child = null;
		if(part.getPosZ() > 0) child = findPart(part.getPosZ());
		if(child != null) removePart(child, level + 1);
		return(rotor);
	}
	
	/**
	 * Turns the hits recorded by onCollision into breakage once per frame, then clears the hit
	 * flags and peak velocities. Each breaking branch sets drag to 1 and every branch requires
	 * drag 0, so a part breaks at most once.
	 */
	private void updateParts(Task task) {
		// After the head has broken, climbRate reports whether the spindle kept spinning
		// (updateFactor 2).
		if(headPartsCreated == 1) {
			if(data.updateFactor == 2) {
				data.climbRate = 1.99f;
			} else {
				data.climbRate = 0f;
			}
		}
		
		// Search for main crash events...
		float tailBoomRemoved = 0; // We use this to remove all parts under the boom if we crashed the boom
		Object entity = null;
		for(int i = 0; i < data.breakParts.length; i++) {
			MotionState part = data.breakParts[i];
			// A vertical peak speed above vertCrashSpeed flags every part coded 10 or 20 for
			// removal this frame, whether or not that part was hit.
			if (Math.abs(peakVelocity.y) > data.vertCrashSpeed) {
				if(part.getDensity() == 10 || part.getDensity() == 20) {
					part.setHeading(1);
					if(part.getDensity() == 20) {
						tailBoomRemoved = 1;
					}
				}
			}				
		}
		if(tailBoomRemoved == 1) {
			for(int i = 0; i < data.breakParts.length; i++) {
				MotionState part = data.breakParts[i];
				if(part.getDensity() == 10 || part.getDensity() == 20) {
					part.setHeading(1);
				}				
			}
		}
		
		for(int i = 0; i < data.breakParts.length; i++) {
			MotionState part = data.breakParts[i];
			// Remove any parts that we crashed too hard
			if(debrisActive == 1 && peakVelocity.length() > part.getSizeZ() && part.getDrag() == 0
					&& part.getDensity() != 10 && part.getDensity() != 20) {
				// After the head has broken, any other part whose sizeZ is below the peak contact
				// speed breaks off as well, e.g. sizeZ 4 against a peak speed of 5.
				DynamicPhysicsNode rotor = removePart(part, 0);
				if(rotor != null) {
					// Random spin and a velocity with 6 to 16 on y send the piece upward and away.
					rotor.setAngularVelocity(new com.jme.math.Vector3f((float)Math.random() * 6, 6 + (float)Math.random() * 10, (float)Math.random() * 6));
					rotor.setLinearVelocity(new com.jme.math.Vector3f((float)Math.random() * 6, 6 + (float)Math.random() * 10, (float)Math.random() * 6));
				}						
				part.setDrag(1); // Make sure we dont break this part again if we force it
			}
			// Code 20 breaks the rotor head: the disk and paddle disk nodes are removed and the
			// blades, spindle and paddles are spawned as separate bodies.
			if(part.getHeading() == 1 && part.getDrag() == 0) {
				if(part.getDensity() == 20) {
					
					// The name suffix is "1" only for movabledisk1, which selects the matching set
					// of node names.
					String tailRotorIndex = "";
					if(part.getName().equals(movableDiskName + "1")) tailRotorIndex = "1";
					part.setDrag(1);
					flight.lift = 1;					
					
					System.out.println("Action REMOVE on part: " + part.getName());
					
					flight.loaderView.removeNode(getModelKey(), part.getName());
					flight.loaderView.removeNode(getModelKey(), paddleDiskName + tailRotorIndex);
										
					// Stops the lift surfaces, propellers and motors tied to this part, so they no
					// longer act on the body.
					disablePartsNamed(part.getName());
					
					System.out.println("Create head parts " + part.getName());
					
					// createNode may return null for a name missing from the mesh; each null is
					// reported below and skips the joints that need it.
					bladeNodeA = flight.loaderView.createNode(getModelKey(), mainBlade1Name + tailRotorIndex, part.getFriction());
					bladeNodeB = flight.loaderView.createNode(getModelKey(), mainBlade2Name + tailRotorIndex, part.getFriction());
					mainBlade3Node = flight.loaderView.createNode(getModelKey(), mainBlade3Name + tailRotorIndex, part.getFriction());
					mainBlade4Node = flight.loaderView.createNode(getModelKey(), mainBlade4Name + tailRotorIndex, part.getFriction());
					
					mainBlade1aNode = flight.loaderView.createNode(getModelKey(), mainBlade1aName + tailRotorIndex, part.getFriction());
					mainBlade2aNode = flight.loaderView.createNode(getModelKey(), mainBlade2aName + tailRotorIndex, part.getFriction());

					spindleNode = flight.loaderView.createNode(getModelKey(), spindleName + tailRotorIndex, part.getFriction());
					
					// Get the rotor body so we can attach it to the spindle						
					rotorNode = flight.loaderView.getBody(getModelKey());

					if(mainBlade3Node != null) {
						mainBlade3Node.setAngularVelocity(new com.jme.math.Vector3f((float)Math.random() * 3, 3 + (float)Math.random() * 3, (float)Math.random() * 3));
						mainBlade3Node.setLinearVelocity(new com.jme.math.Vector3f((float)Math.random() * 3, 5 + (float)Math.random() * 10, (float)Math.random() * 3));
					}
					if(mainBlade4Node != null) {
						mainBlade4Node.setAngularVelocity(new com.jme.math.Vector3f((float)Math.random() * 3, 3 + (float)Math.random() * 3, (float)Math.random() * 3));
						mainBlade4Node.setLinearVelocity(new com.jme.math.Vector3f((float)Math.random() * 3, 5 + (float)Math.random() * 10, (float)Math.random() * 3));
					}
					
					if(bladeNodeA == null) System.out.println(mainBlade1Name + tailRotorIndex + " not found");
					if(bladeNodeB == null) System.out.println(mainBlade2Name + tailRotorIndex + " not found");
					
					if(mainBlade1aNode == null) System.out.println(mainBlade1aName + tailRotorIndex + " not found");
					if(mainBlade2aNode == null) System.out.println(mainBlade2aName + tailRotorIndex + " not found");

					if(spindleNode == null) System.out.println(spindleName + " not found");
					
					// Setting debrisActive enables the general breakage test above on later
					// frames.
					headPartsCreated = 1;
					debrisActive = 1;
					data.updateFactor = 1;
					
					alert.trigger();
					
					// Blade joints need both blade nodes. The axes are the main body's local y
					// (spin), z and -z, each turned by its current rotation.
					if(bladeNodeA != null && bladeNodeB != null) {

						com.jme.math.Vector3f axisRelative = new com.jme.math.Vector3f(0, 1, 0);
						com.jme.math.Vector3f axis = rotorNode.getLocalRotation().toRotationMatrix().mult(axisRelative);
						com.jme.math.Vector3f axisRelative1 = new com.jme.math.Vector3f(0, 0, 1);
						com.jme.math.Vector3f axis1 = rotorNode.getLocalRotation().toRotationMatrix().mult(axisRelative1);
						com.jme.math.Vector3f axisRelative2 = new com.jme.math.Vector3f(0, 0, -1);
						com.jme.math.Vector3f axis2 = rotorNode.getLocalRotation().toRotationMatrix().mult(axisRelative2);
						
						float restrict1 = 0;
						float restrict2 = 0;
						if(mainBlade1aNode != null) {						
							bladeJoint1 = flight.loaderView.getWorld().createJoint();
							bladeJoint1.attach(bladeNodeA, mainBlade1aNode);
							bladeAxis1 = bladeJoint1.createRotationalAxis();
							bladeAxis1.setDirection(axis1);
							// The flap joint's anchor x is the blade's centre minus half its
							// width, one end of the blade along x; blade 2 uses plus half its
							// width. A centre at x 0.4 and width 0.6 put blade 1's anchor at 0.1.
							bladeAxis1.setPositionMinimum(0.3455752f);						
							bladeAxis1.setPositionMaximum(0.7853982f);								
							
							com.jme.math.Vector3f anchor1 = getSpatialCenter(flight.loaderView.findSpatial(mainBlade1Name + tailRotorIndex, colisionNode));
							float offset1 = -getSpatialWidth(flight.loaderView.findSpatial(mainBlade1Name + tailRotorIndex, colisionNode)) / 2;
							bladeJoint1.setAnchor(new com.jme.math.Vector3f(offset1 + anchor1.x, anchor1.y, 0f));							
						}
						
						if(mainBlade2aNode != null) {
							bladeJoint2 = flight.loaderView.getWorld().createJoint();
							bladeJoint2.attach(bladeNodeB, mainBlade2aNode);
							bladeAxis2 = bladeJoint2.createRotationalAxis();
							bladeAxis2.setDirection(axis2);
							bladeAxis2.setPositionMinimum(0.3455752f);						
							bladeAxis2.setPositionMaximum(1.0995574f);
							
							com.jme.math.Vector3f anchor2 = getSpatialCenter(flight.loaderView.findSpatial(mainBlade2Name + tailRotorIndex, colisionNode));
							float offset2 = getSpatialWidth(flight.loaderView.findSpatial(mainBlade2Name + tailRotorIndex, colisionNode)) / 2;
							bladeJoint2.setAnchor(new com.jme.math.Vector3f(offset2 + anchor2.x, anchor2.y, 0f));
						}
								
						// The spindle hangs from the main body at the node's anchor forced onto x
						// = z = 0, and spins about the body's y; without an anchor the origin is
						// used.
						if(spindleNode != null && rotorNode != null) {
							spindleJoint = flight.loaderView.getWorld().createJoint();
							spindleJoint.attach(rotorNode, spindleNode);							
							JointAxis spindleAxis = spindleJoint.createRotationalAxis();
							com.jme.math.Vector3f anchor = flight.loaderView.getAnchor(getModelKey(), spindleName + tailRotorIndex);
							if(anchor == null) anchor = new com.jme.math.Vector3f();
							anchor.x = 0;
							anchor.z = 0;
							System.out.println("HeliModelV3 spindle ancor=" + anchor);
							if(anchor != null) spindleJoint.setAnchor(anchor);
							
							spindleAxis.setDirection(axis);
							spindleAxis.setAvailableAcceleration(200);
							
							// Each grip sits half the spindle's width to one side of the anchor,
							// so a width of 0.2 puts them at x -0.1 and 0.1, and swings at most
							// ±2.042 about the spin axis.
							grip1Joint = flight.loaderView.getWorld().createJoint();
							grip1Joint.attach(spindleNode, bladeNodeA);

							JointAxis grip1Axis = grip1Joint.createRotationalAxis();
							grip1Axis.setDirection(axis);
							grip1Axis.setPositionMinimum(-2.042035f);						
							grip1Axis.setPositionMaximum(2.042035f);
							
							float offset = getSpatialWidth(flight.loaderView.findSpatial(spindleName + tailRotorIndex, colisionNode)) / 2;
							System.out.println("HeliModelV3 grip1 ancor=" + (-offset + anchor.x) + "," + anchor.y + "," + 0);
							grip1Joint.setAnchor(new com.jme.math.Vector3f(-offset + anchor.x, anchor.y, 0f));
														
							grip2Joint = flight.loaderView.getWorld().createJoint();
							grip2Joint.attach(spindleNode, bladeNodeB);
							JointAxis grip2Axis = grip2Joint.createRotationalAxis();
							grip2Axis.setDirection(axis);							
							grip2Axis.setPositionMinimum(-2.042035f);						
							grip2Axis.setPositionMaximum(2.042035f);
							
							System.out.println("HeliModelV3 grip2 ancor=" + (offset + anchor.x) + "," + anchor.y + "," + 0);							

							grip2Joint.setAnchor(new com.jme.math.Vector3f(offset + anchor.x, anchor.y, 0f));

							// Below crashChance the spindle keeps being driven at 5.2 and
							// updateFactor becomes 2, which makes updateParts report climbRate
							// 1.99 on later frames; otherwise the spindle is stopped and each
							// blade's flap range is redrawn.
							randomValue = (float)Math.random();
							if(randomValue < crashChance) { // Spindle keeps spinning
								data.updateFactor = 2;

								spindleAxis.setDesiredVelocity(5.2f);								
							} else {
								spindleAxis.setDesiredVelocity(0f);
								if(bladeAxis1 != null) {
									// temp lies within ±0.35π; a positive draw sets the range to
									// [temp / 2, temp], so 0.6 gives 0.3 to 0.6.
									float temp = ((float)Math.random() - 0.5f) * 3.1415927f * 0.7f;
									if(temp > 0) {
										bladeAxis1.setPositionMinimum(temp / 2);
										bladeAxis1.setPositionMaximum(temp);
									} else {
										bladeAxis1.setPositionMinimum(-temp);
										bladeAxis1.setPositionMaximum(-temp / 2);
									}
								}
								if(bladeAxis2 != null) {
									float temp = ((float)Math.random() - 0.5f) * 3.1415927f * 0.7f;
									if(temp > 0) {
										bladeAxis2.setPositionMinimum(temp / 2);
										bladeAxis2.setPositionMaximum(temp);
									} else {
										bladeAxis2.setPositionMinimum(-temp);
										bladeAxis2.setPositionMaximum(-temp / 2);
									}
								}
							}
														
							// Paddles either fly off or stay attached to the spindle
							
							paddleNode1 = flight.loaderView.createNode(getModelKey(), paddle1Name + tailRotorIndex, part.getFriction());	
							// Each paddle is either flung with its own random velocity or jointed
							// to the spindle, never both.
							randomValue = (float)Math.random();
							if(randomValue < paddle1SpinChance && paddleNode1 != null) {
								paddleNode1.setAngularVelocity(new com.jme.math.Vector3f((float)Math.random() * 1, 3 + (float)Math.random() * 10, (float)Math.random() * 3));
								paddleNode1.setLinearVelocity(new com.jme.math.Vector3f((float)Math.random() * 1, 4 + (float)Math.random() * 10, (float)Math.random() * 1));								
							} else {
								if(paddleNode1 != null) {
									paddleJoint1 = flight.loaderView.getWorld().createJoint();
									paddleJoint1.attach(spindleNode, paddleNode1);
								}
							}
							paddleNode2 = flight.loaderView.createNode(getModelKey(), paddle2Name + tailRotorIndex, part.getFriction());	
							randomValue = (float)Math.random();
							if(randomValue < paddle2SpinChance && paddleNode2 != null) {
								paddleNode2.setAngularVelocity(new com.jme.math.Vector3f((float)Math.random() * 3, 3 + (float)Math.random() * 10, (float)Math.random() * 3));
								paddleNode2.setLinearVelocity(new com.jme.math.Vector3f((float)Math.random() * 1, 4 + (float)Math.random() * 10, (float)Math.random() * 1));								
							} else {
								if(paddleNode2 != null) {
									paddleJoint2 = flight.loaderView.getWorld().createJoint();
									paddleJoint2.attach(spindleNode, paddleNode2);
								}
							}
							// A breaking blade loses its grip joint, gets a random breaking force
							// on its flap joint (20 to 120 for blade 1, 20 to 220 for blade 2) and
							// is thrown upward.
							randomValue = (float)Math.random();
							if(randomValue < bladeBreakChanceA) { // Blade 1 breaks
								if(bladeJoint1 != null) {
									grip1Joint.detach();							
									bladeJoint1.setBreakingLinearForce(20 + (float)Math.random() * 100);									
									bladeNodeA.setLinearVelocity(new com.jme.math.Vector3f((float)Math.random() * 5, 2 + (float)Math.random() * 16, (float)Math.random() * 5));											
									if(bladeAxis1 != null) {
										randomValue = (float)Math.random() * 3.1415927f * 0.7f;
									}
								}				
							}
							randomValue = (float)Math.random();
							if(randomValue < bladeBreakChanceB) { // Blade 2 breaks							
								if(bladeJoint2 != null) {
									grip2Joint.detach();
									bladeJoint2.setBreakingLinearForce(20 + (float)Math.random() * 200);
									bladeNodeB.setLinearVelocity(new com.jme.math.Vector3f((float)Math.random() * 5, 2 + (float)Math.random() * 16, (float)Math.random() * 5));								
									if(bladeAxis2 != null) {
										randomValue = (float)Math.random() * 3.1415927f * 0.7f;
									}
								}									
							}
						} else {
							// Without a spindle, the blades get no grip joints: only the flap
							// joints get breaking forces, and both blades are flung.
							if(bladeJoint1 != null) bladeJoint1.setBreakingLinearForce(20 + (float)Math.random() * 100);
							if(bladeJoint2 != null) bladeJoint2.setBreakingLinearForce(20 + (float)Math.random() * 200);
							bladeNodeA.setAngularVelocity(new com.jme.math.Vector3f((float)Math.random() * 3, 3 + (float)Math.random() * 3, (float)Math.random() * 3));
							bladeNodeB.setAngularVelocity(new com.jme.math.Vector3f((float)Math.random() * 3, 3 + (float)Math.random() * 3, (float)Math.random() * 3));								
							bladeNodeA.setLinearVelocity(new com.jme.math.Vector3f((float)Math.random() * 3, 5 + (float)Math.random() * 10, (float)Math.random() * 3));
							bladeNodeB.setLinearVelocity(new com.jme.math.Vector3f((float)Math.random() * 3, 5 + (float)Math.random() * 10, (float)Math.random() * 3));								
						}
					}					
				}
								
				// Code 10 removes the part and both tail blade nodes at once; the entry stays in
				// the list, marked with drag 1.
				if(part.getDensity() == 10) {
					
					System.out.println("Action REMOVE on part: " + part.getName());
										
					flight.loaderView.removeNode(getModelKey(), part.getName());
					flight.loaderView.removeNode(getModelKey(), tailBlade1Name);
					flight.loaderView.removeNode(getModelKey(), tailBlade2Name);

					part.setDrag(1);

					disablePartsNamed(part.getName()); // We prevent us from detecting contact with our own parts
										
					tailRemoved = 1;
					alert.trigger(); // Make a sound for each part removed					
				}
			 
				// Code 1 parts break when horizontal speed exceeds sizeX or vertical speed exceeds
				// sizeY. Otherwise the value onCollision stored with setAngle, the contact body's
				// force magnitude, is compared with radius × div; div is 4 when both speeds are
				// under 0.3, so radius 50 needs a force above 200 instead of 50.
				if(part.getDensity() == 1) {				
					float height = part.getVerticalSpeed(); 
					float speed = part.getHorizontalSpeed();
					if(speed > part.getSizeX() || height > part.getSizeY()) {
						DynamicPhysicsNode rotor = removePart(part, 0);
						if(rotor != null) {							
							rotor.setAngularVelocity(new com.jme.math.Vector3f((float)Math.random() * 6, 6 + (float)Math.random() * 10, (float)Math.random() * 6));
							rotor.setLinearVelocity(new com.jme.math.Vector3f((float)Math.random() * 6, 6 + (float)Math.random() * 10, (float)Math.random() * 6));
						}						
						part.setDrag(1);
						disablePartsNamed(part.getName()); // We prevent us from detecting contact with our own parts								
					} else {
						float div = 1;
						if(speed < 0.3f && height < 0.3f) div = 4;
						if(part.getAngle() > (part.getRadius() * div)) {
							System.out.println("Action REMOVE on part: " + part.getName());
							DynamicPhysicsNode rotor = removePart(part, 0);
							if(rotor != null) {
								rotor.setAngularVelocity(new com.jme.math.Vector3f((float)Math.random() * 6, 6 + (float)Math.random() * 10, (float)Math.random() * 6));
								rotor.setLinearVelocity(new com.jme.math.Vector3f((float)Math.random() * 6, 6 + (float)Math.random() * 10, (float)Math.random() * 6));
							}
							part.setDrag(1);
						}
					}					
				}				
			}
			// Hit flags are cleared for every part each frame, so a part that did not break needs
			// a new contact to be tested again.
			part.setHeading(0);
		}					
		// Peaks restart at zero so the next frame's contacts are measured on their own.
		fastestVelocity.set(0, 0, 0);
		peakVelocity.set(0, 0, 0);		
	}
	
	// ============================= ODE Listener Interface Functions =========================
	@Override
	public boolean onContact(com.jmex.physics.contact.PendingContact contact) {
		
		// Wheel nodes named wheel1 to wheel3 on either side are dropped while spareGain is 1 and
		// otherwise get full bounce and fixed friction. Every other contact is kept, and the
		// method returns true in all cases.
		if(
			contact.getNode1().getName().equals("wheel1") || 
			contact.getNode1().getName().equals("wheel2") ||
			contact.getNode1().getName().equals("wheel3") ||
			contact.getNode2().getName().equals("wheel1") || 
			contact.getNode2().getName().equals("wheel2") ||
			contact.getNode2().getName().equals("wheel3")
		) {
			if(data.spareGain == 1) {
				contact.setIgnored(true);
				return(true);				
			} else {
				contact.setBounce(1.0f);
				contact.setMu(0.6f);
				contact.setMuOrthogonal(0.9f);
			}
		}
		
		contact.setIgnored(false);				
		return true;
	}				
	
	@Override
	public boolean onCollision(PendingContact contact, 
		DynamicPhysicsNode node1, PhysicsCollisionGeometry myObject, 
		PhysicsNode node2, PhysicsCollisionGeometry theirObject)
	{
		
		// Returns false without touching the contact until breakParts exists.
		if(data.breakParts == null) { 
			return(false); // Parts were not initialized
		}

		// indexOf(...) == 0 is a prefix test. The setIgnored(false) below is not final: unless a
		// return intervenes, the later setIgnored(removePart) decides whether the contact is kept.
		if(myObject.getName().indexOf("maingear") == 0) {
			if(data.spareGain == 1) {
				contact.setIgnored(true);
				return(true);				
			}

			contact.setIgnored(false);

			contact.setBounce(data.mainGearBounce);
			contact.setMu(data.mainGearFriction);
			contact.setMuOrthogonal(data.mainGearFrictionOrt);
			contact.setSpringConstant(data.mainGearSpring);

			// Friction acts along the body's -x axis flattened onto the ground plane.
			Vector3f dir = new Vector3f(-1, 0, 0);
			body.getRotation().transform(dir);
			frictionDirection.x = dir.x;
			frictionDirection.y = 0;
			frictionDirection.z = dir.z;
			
			contact.setFrictionDirection(frictionDirection);
					
			// Speed is clamped to 0..1 with values under 0.01 treated as 0; about one contact in
			// ten sets a roll spin of ±0.2 × speed with a random sign.
			if(jitterEnabled) {
				float spinForce = body.verticalVelocity.length();
				if(spinForce < 0.01f) {
					spinForce = 0;
				}
				if(spinForce > 1) {
					spinForce = 1;
				}
				spinForce = spinForce / 1;
				
				float spinFlip = 1;
				if(Math.random() < 0.5) spinFlip = -1;
				
				if(Math.random() < 0.1f) {
					body.angularTarget.x = 0.2f * spinFlip * spinForce;
				}			
			}
		}

		if(myObject.getName().equals("tailgear")) {
			if(data.spareGain == 1) {
				contact.setIgnored(true);
				return(true);				
			}

			contact.setBounce(data.tailGearBounce);
			contact.setMu(data.tailGearFriction);
			contact.setMuOrthogonal(data.tailGearFrictionOrt);
			contact.setSpringConstant(data.tailGearSpring);

			// The rudder tilts the friction direction: a turn ratio of 0.5 and rudder 0.4 give a
			// local z of -0.2 before rotation. The nose gear uses the opposite sign.
			Vector3f dir = new Vector3f(-1, 0, -data.tailGearTurnRatio * controls.rudder);
			body.getRotation().transform(dir);
			frictionDirection.x = dir.x;
			frictionDirection.y = 0;
			frictionDirection.z = dir.z;
			
			contact.setFrictionDirection(frictionDirection);
			
			if(jitterEnabled) {
				float spinForce = body.verticalVelocity.length();
				if(spinForce < 0.01f) {
					spinForce = 0;
				}
				if(spinForce > 1) {
					spinForce = 1;
				}
				spinForce = spinForce / 1;
				// About one tail contact in twenty sets a positive spin about z; the nose gear
				// uses one in ten and a negative spin.
				if(Math.random() < 0.05f) {
					body.angularTarget.z = 0.2f * spinForce;
				}			
			}
		}
		
		if(myObject.getName().equals("nosegear")) {
			if(data.spareGain == 1) {
				contact.setIgnored(true);
				return(true);				
			}

			contact.setBounce(data.noseGearBounce);
			contact.setMu(data.noseGearFriction);
			contact.setMuOrthogonal(data.noseGearFrictionOrt);
			contact.setSpringConstant(data.noseGearSpring);

			Vector3f dir = new Vector3f(-1, 0, data.noseGearTurnRatio * controls.rudder);
			body.getRotation().transform(dir);
			frictionDirection.x = dir.x;
			frictionDirection.y = 0;
			frictionDirection.z = dir.z;
			
			contact.setFrictionDirection(frictionDirection);
			
			if(jitterEnabled) {
				float spinForce = body.verticalVelocity.length();
				if(spinForce < 0.01f) {
					spinForce = 0;
				}
				if(spinForce > 1) {
					spinForce = 1;
				}
				spinForce = spinForce / 1;
				if(Math.random() < 0.1f) {
					body.angularTarget.z = -0.2f * spinForce;
				}			
			}	
		}	
			
		// Ground geometry of type 100 or more is passed through and sets spareScale, the same flag
		// applyAirForces sets for submerged points.
		if(theirObject.getName().indexOf("GroundType") == 0) {
			if(Landscape.getGroundType(theirObject) >= 100) {
				contact.setIgnored(true);
				data.spareScale = 1;
				return(true);
			}
		}
		
		boolean removePart = false;
			
		// Each break part with this geometry's name is flagged for updateParts with the contact
		// body's force magnitude (stored as its angle), its world-rotated velocity and the body
		// speed. Codes 10, 11 and 12 let the body pass through the obstacle.
		for(int i = 0; i < data.breakParts.length; i++) {
			if(myObject.getName().equals(data.breakParts[i].getName())) {
				data.breakParts[i].setHeading(1);
				data.breakParts[i].setAngle(node1.getForce(null).length());
				data.breakParts[i].setVelocity(node1.getWorldRotation().toRotationMatrix().mult(node1.getLinearVelocity(null)));
				data.breakParts[i].setSpin(body.verticalVelocity.length());

				if(data.breakParts[i].getDensity() == 10) removePart = true;
				if(data.breakParts[i].getDensity() == 11) removePart = true;
				if(data.breakParts[i].getDensity() == 12) removePart = true;
			}
		}
				
		contact.setIgnored(removePart);
		
		// Track the fastest contact velocity since the last frame
		tempVelocity = node1.getLinearVelocity(null);
		// Only a contact faster than the current peak replaces it; peakVelocity keeps the velocity
		// as returned, fastestVelocity the same velocity turned by the body's world rotation.
		if(peakVelocity.length() < tempVelocity.length()) {
			peakVelocity.set(tempVelocity);
			tempVelocity = node1.getWorldRotation().toRotationMatrix().mult(node1.getLinearVelocity(null)); // Returns velocity relative to world
			fastestVelocity.set(tempVelocity);
		}		
	    return true;
	}	
	
	/**
	 * Replaces the spatial's model bound with a fresh box and updates its world state before
	 * reading, so calling it changes the spatial's bound. Returns the full world width along x
	 * (twice xExtent), or 0 for a missing spatial or any failure.
	 */
	public float getSpatialWidth(Spatial spatial) {
		try {
			if(spatial == null) return(0); // Part does not exist
			
			spatial.setModelBound(new BoundingBox());
			spatial.updateModelBound();
			
			spatial.updateGeometricState(0, true);
				
			BoundingBox box = (BoundingBox)spatial.getWorldBound();
			return(box.xExtent * 2);
		} catch(Exception ex) {
			return(0);
		}
	}
	
	/**
	 * Same bound refresh as getSpatialWidth; returns the world-space box centre, or null for a
	 * missing spatial or any failure, and that null reaches the caller.
	 */
	public com.jme.math.Vector3f getSpatialCenter(Spatial spatial) {
		try {
			if(spatial == null) return(null); // Part does not exist
			
			spatial.setModelBound(new BoundingBox());
			spatial.updateModelBound();
			
			spatial.updateGeometricState(0, true);
				
			BoundingBox box = (BoundingBox)spatial.getWorldBound();
			return(box.getCenter());
		} catch(Exception ex) {
			return(null);
		}		
	}

	// ================================= AutoPilots ==========================================
	
	private void updateAutoPilot() {
		// When engaged, every fallback channel first copies the pilot's raw input, so channels not
		// overwritten below pass straight through.
		if(data.autopilot.originX == 1) {
			flight.targetRoll = 1;
			flight.dataTask.aileronFallback = flight.dataTask.aileronRaw;
			flight.dataTask.elevatorFallback = flight.dataTask.elevatorRaw;
			flight.dataTask.rudderFallback = flight.dataTask.rudderRaw;
			flight.dataTask.throttleFallback = flight.dataTask.throttleRaw;
			flight.dataTask.throttleHoldFallback = flight.dataTask.throttleHoldSwitch;
			flight.dataTask.aileronSwitchFallback = flight.dataTask.aileronSwitch;

			// Each axis blends a correction with the stick: w = sign(g) × g², output = correction
			// × gain × w + raw × (1 − w × g). For g = 1 the stick term vanishes; for g = 0.5, w =
			// 0.25 and the stick keeps 0.875.
			if(data.autopilot.minY == 0) {
				hoverDirection.set(0, 1, 0);
				hoverDirection.normalize();
				body.getInverseRotation().transform(hoverDirection);
				
				scratchWeight = sign3(data.autopilot.originZ) * data.autopilot.originZ * data.autopilot.originZ; 
				flight.dataTask.elevatorFallback = hoverDirection.z * data.autopilot.sizeX * scratchWeight + flight.dataTask.elevatorRaw * (1 - scratchWeight * data.autopilot.originZ);            
	
				// Compute roll command from hover direction
				scratchWeight = sign3(data.autopilot.originY) * data.autopilot.originY * data.autopilot.originY; 
				flight.dataTask.aileronFallback = -hoverDirection.x * data.autopilot.sizeY * scratchWeight + flight.dataTask.aileronRaw * (1 - scratchWeight * data.autopilot.originY);            
				
				scratchWeight = sign3(data.autopilot.pitch) * data.autopilot.pitch * data.autopilot.pitch; 
				flight.dataTask.rudderFallback = -hoverDirection.z * data.autopilot.speed * scratchWeight + flight.dataTask.rudderRaw * (1 - scratchWeight * data.autopilot.pitch);
			}
			// bodyUp is world up in body axes and hoverDirection points from the body toward the
			// origin; the correction engages only while bodyUp is within 45 degrees of
			// referenceAxis.
			if(data.autopilot.minY == 1) {
				bodyUp.set(0, 1, 0);
				body.getInverseRotation().transform(bodyUp);
				hoverDirection.set(-body.predictedPosition.x, -body.predictedPosition.y, -body.predictedPosition.z);
				hoverDirection.normalize();
				body.getInverseRotation().transform(hoverDirection);				
				
				scratchWeight = bodyUp.angle(referenceAxis);
				scratchWeight = scratchWeight * 180 / 3.1415927f;
				if(Math.abs(scratchWeight) < 45) {
					flight.autoPilotMessage = flight.autoPilotStatus + " - Hover Auto Pilot Engaged";				
					// Within 10 degrees and with originZ above 0.5, the elevator aims at the
					// origin with a cubic weight: originZ 0.8 gives temp 0.31, a correction gain
					// of 0.31 and a stick share of about 0.976.
					if(Math.abs(scratchWeight) < 10) {
						if(data.autopilot.originZ > 0.5f) {
							float temp = (data.autopilot.originZ - 0.49f);
							scratchWeight = sign3(data.autopilot.originZ) * temp * temp * temp; 
							scratchValue = temp;
							flight.dataTask.elevatorFallback = hoverDirection.z * data.autopilot.sizeX * scratchValue + flight.dataTask.elevatorRaw * (1 - scratchWeight * data.autopilot.originZ);            
							
							flight.autoPilotMessage = flight.autoPilotStatus + " - Hover Auto Pilot, Face Up Engaged";				
						}
					} else {
						scratchWeight = sign3(data.autopilot.originZ) * data.autopilot.originZ * data.autopilot.originZ; 
						flight.dataTask.elevatorFallback = bodyUp.z * data.autopilot.sizeX * scratchWeight + flight.dataTask.elevatorRaw * (1 - scratchWeight * data.autopilot.originZ);
					}
					scratchWeight = sign3(data.autopilot.originY) * data.autopilot.originY * data.autopilot.originY; 
					flight.dataTask.aileronFallback = -bodyUp.y * data.autopilot.sizeY * scratchWeight + flight.dataTask.aileronRaw * (1 - scratchWeight * data.autopilot.originY);
					if(!(Math.abs(scratchWeight) > 10)) {
						scratchWeight = sign3(data.autopilot.pitch) * data.autopilot.pitch * data.autopilot.pitch; 
						scratchValue = data.autopilot.pitch;
						flight.dataTask.rudderFallback = bodyUp.z * data.autopilot.speed * scratchValue + flight.dataTask.rudderRaw * (1 - scratchWeight * data.autopilot.pitch);
					}
				} else {
					// Outside 45 degrees only the status text is set, and the fallbacks keep the
					// raw inputs copied above.
					flight.autoPilotMessage = flight.autoPilotStatus;					
				}
			}
		} else {
			// Disengaged, only targetRoll changes; the fallback channels keep their last values.
			flight.targetRoll = 0;
		}
	}
	
	private void updateHoverControl() {
	
		// Hover assist for getHelperFlag 0. Pitch and roll use the same signed-square blend as
		// updateAutoPilot, scaled by decomp 0.2 so the stick keeps most of its authority; g = 1
		// leaves the stick 0.8.
		float weight = 0;
		
		if(data.autopilot.originX == 1) {
			flight.targetRoll = 1;
			
			float decomp = 0.2f;
			
			// Only these three channels are copied; elevator and aileron are computed below, and
			// throttle is either driven or copied later.
			flight.dataTask.rudderFallback = flight.dataTask.rudderRaw;
			flight.dataTask.throttleHoldFallback = flight.dataTask.throttleHoldSwitch;
			flight.dataTask.aileronSwitchFallback = flight.dataTask.aileronSwitch;
						
			upVector.set(0, 1, 0);
			body.getInverseRotation().transform(upVector);
			
			// Stablization
			
			scratchWeight = sign3(data.autopilot.originZ) * data.autopilot.originZ * data.autopilot.originZ * decomp; 
			flight.dataTask.elevatorFallback = upVector.z * data.autopilot.sizeX * scratchWeight + flight.dataTask.elevatorRaw * (1 - scratchWeight * data.autopilot.originZ);            
			
			scratchWeight = sign3(data.autopilot.originY) * data.autopilot.originY * data.autopilot.originY * decomp; 
			flight.dataTask.aileronFallback = -upVector.x * data.autopilot.sizeY * scratchWeight + flight.dataTask.aileronRaw * (1 - scratchWeight * data.autopilot.originY);
			
			// Steering
			
			positionScratch.set(body.predictedPosition.x, body.predictedPosition.y, body.predictedPosition.z);
			// The rudder steers by the body-frame z of the world position.
			body.getInverseRotation().transform(positionScratch);
								
			scratchWeight = sign3(data.autopilot.pitch) * data.autopilot.pitch * data.autopilot.pitch; 
			
			flight.dataTask.rudderFallback = positionScratch.z * data.autopilot.speed * scratchWeight + flight.dataTask.rudderRaw * (1 - scratchWeight * data.autopilot.pitch);

			float groundCompensation = -0.2f;

			// throttleFallback is not reset, so it integrates, moving 0.5 × flight.bias per frame.
			// Above the target it falls unless the body already sinks faster than 0.1; below it
			// rises unless climbing faster than 0.5. With bias 0.01 a sweep from -1 to 1 takes 400
			// frames.
			if(data.autopilot.yaw > 0) groundLimit = data.autopilot.yaw;
			if(data.autopilot.yaw > 0) {	
				weight = Math.abs(body.predictedPosition.y - groundLimit);
				if(weight > 2) weight = 2;
				weight = weight / 2;
								
				float factor = Math.abs(body.heading.y) * 5.0f;
				if(factor < 0.1f) factor = 0.1f;
				if(factor > 30.0f) factor = 30.0f;
				if(body.predictedPosition.y < 0.5f) factor = 1;

				float throttleResponse = 1.0f;
				float gain = factor * 5.0f;
				float compensation = 0;
				
				// Step the throttle towards the target altitude
				if(body.predictedPosition.y > groundLimit) {
					if(body.verticalVelocity.y > -0.1f) {
						flight.dataTask.throttleFallback -= 0.5f * flight.bias;
					} else {						
						flight.dataTask.throttleFallback += 0.5f * flight.bias;
					}
				} else {
					if(body.verticalVelocity.y > 0.5f) {
						flight.dataTask.throttleFallback -= 0.5f * flight.bias;
					} else {
						flight.dataTask.throttleFallback += 0.5f * flight.bias;
					}
				}
				
				// Keeps the integrated throttle within -1..1.
				if(flight.dataTask.throttleFallback > 1) {
					flight.dataTask.throttleFallback = 1;
				}
				if(flight.dataTask.throttleFallback < -1) {
					flight.dataTask.throttleFallback = -1;
				}
				
			} else {
				flight.dataTask.throttleFallback = flight.dataTask.throttleRaw;              
			}
			
			// Forward speed in body axes feeds back into the elevator; the feedback is dropped
			// when upVector.z is beyond ±0.5 and the elevator command already has the same sign.
			speedScratch.set(body.heading);
			body.getInverseRotation().transform(speedScratch);
			
			scratchValue = -speedScratch.z;
			scratchWeight = sign3(data.autopilot.minX) * data.autopilot.minX * data.autopilot.minX; 
			
			if(upVector.z > 0.5f && flight.dataTask.elevatorFallback > 0) {
				scratchValue = 0;
			}
			if(upVector.z < -0.5f && flight.dataTask.elevatorFallback < 0) {				
				scratchValue = 0;
			}
			
			// Limit speed of forward and backward movement
			flight.dataTask.elevatorFallback = upVector.z * data.autopilot.minX + flight.dataTask.elevatorFallback
			+ scratchValue * 0.09f * scratchWeight * data.autopilot.maxY;			

			// Sideways speed feeds the aileron the same way, weighted by the roll gain and the
			// speed setting.
			scratchValue = speedScratch.x;
			
			if(upVector.x > 0.5f && flight.dataTask.aileronFallback < 0) {
				scratchValue = 0;
			}			
			if(upVector.x < -0.5f && flight.dataTask.aileronFallback > 0) {
				scratchValue = 0;
			}			

			scratchWeight = sign3(data.autopilot.roll) * data.autopilot.roll * data.autopilot.roll * data.autopilot.speed; 
			
			// Limit strafe snap
			flight.dataTask.aileronFallback = -upVector.x * data.autopilot.roll + flight.dataTask.aileronFallback
			+ scratchValue * 0.09f * scratchWeight;
		} else {
			flight.targetRoll = 0;
		}
	}

	@Override
	public Dimensions getHelper() {
		// Returns null until data exists.
		if(data == null) return(null);
		return(data.autopilot);
	}

	@Override
	public void setHelper(Dimensions helper) {
		// Replacing the autopilot settings writes the params file at once.
		if(data == null) return;
		data.autopilot = helper;
		data.writeParams(flight.customPath, flight.paramsFile);
	}

	/**
	 * Copies this frame's motion and mode values into the sound player; nothing is read back.
	 */
	private void saveState2() {

		// Save for use when changing models
		
		rotorSound.velocity.set(body.heading);
		rotorSound.position.set(body.predictedPosition);
		rotorSound.lowRotorFlag = data.planeType;		
		rotorSound.climbRate = data.climbRate;		
	}
	
	private void enableUpdates() {
		updating = true;
	}

	private void disableUpdates() {
		updating = false;
	}

	private boolean isUpdating() {
		return(updating);
	}
	
	/**
	 * Zero counts as negative, but in the signed-square weights sign3(0) × 0 × 0 is still 0.
	 */
	private int sign3(float i) {
		return((i > 0)? 1 : -1);
	}
		
	/**
	 * Resets crash and input state, picks a start pose, lifts it above the ground and pushes it
	 * into both the rigid body and the physics body. The pose comes from the first source present:
	 * the stored plane state when getHelperFlag is 1, the stored heli state when it is 0, the
	 * model's params when useModelInitPos is 1, else the menu's start.
	 */
	private void initPlacement(RigidBody model, PlaneModel plane) {
		System.out.println("=>PlaneModel:init " + modelTag);
		data.updateFactor = 0; // The model is ready to fly again		
		flight.keyboardInput.reset();
		alert.reset(); // Stop any beeping on reset
		flight.hideMessage();		
		
		controls.copyFromSource();
		// The value 2 survives the spareGain update in applyPhysicsState until something else
		// changes it.
		if(controls.throttleHold == 0) {
			data.spareGain = 2;	
		} else {
			data.spareGain = 0;
		}
		
		startPosition = new Point3f(0, 0.6f, 4);
		Point3f initRot = new Point3f(0 * degToRad, 0 * degToRad, 0 * degToRad);
		Point3f initAngularVector = new Point3f(0, 0, 0);
		Vector3f initSpeedVect = new Vector3f(0, 0, 0);
			
		Matrix3f startRotation = null;
		if(flight.mainMenu != null) {						
			if(getHelperFlag() == 1 && flight.mainMenu.initPlanePos != null && flight.mainMenu.initPlaneSpeedVect != null && flight.mainMenu.initPlaneRotMat != null) {

				startPosition.set(flight.mainMenu.initPlanePos);
				initSpeedVect.set(flight.mainMenu.initPlaneSpeedVect);

				startRotation = new Matrix3f(flight.mainMenu.initPlaneRotMat);
			} else {
				if(getHelperFlag() == 0 && flight.mainMenu.initHeliPos != null && flight.mainMenu.initHeliSpeedVect != null && flight.mainMenu.initHeliRotMat != null) {

					startPosition.set(flight.mainMenu.initHeliPos);
					initSpeedVect.set(flight.mainMenu.initHeliSpeedVect);

					startRotation = new Matrix3f(flight.mainMenu.initHeliRotMat);
				} else {
					if(data.useModelInitPos == 1) {
						startPosition = new Point3f(data.initModelPos);
						initRot.x = data.initModelRot.x * degToRad;
						initRot.y = data.initModelRot.y * degToRad;
						initRot.z = data.initModelRot.z * degToRad;
						initSpeedVect = data.initSpeedVect;
					} else {
						startPosition = new Point3f(flight.mainMenu.initModelPos);
						initRot.x = flight.mainMenu.initModelRot.x * degToRad;
						initRot.y = flight.mainMenu.initModelRot.y * degToRad;
						initRot.z = flight.mainMenu.initModelRot.z * degToRad;
						initSpeedVect = new Vector3f(flight.mainMenu.initSpeedVect);
					}
				}
			}
		}
		
		flight.mainMenu.groundManager.setSource(flight.ailInput);
		
		// The ground is probed from y = 1000 above the start point. getNodeDistance gives the
		// bottom of the collision bounds relative to the origin, so a bottom at -0.3 gives
		// groundReturn = groundLevel + 0.31, leaving that bottom 0.01 above the ground. Higher
		// starts are kept.
		Point3f ray = new Point3f(startPosition.x, 1000, startPosition.z);
		
		// We scan the ground from high above...
		float groundLevel = 1000 - flight.mainMenu.groundManager.getHeightAt(ray);			
		float modelHeight = getNodeDistance(colisionNode);
		float groundReturn = groundLevel - modelHeight + 0.01f;
		
		if(startPosition.y < groundReturn) {
			startPosition.y = groundReturn;
		}
		
		if(startRotation != null) {
			model.setInitialStateWithRotation(
				startPosition, startRotation, new Point3f(0, 0, 0), initSpeedVect
			);
		} else {
			model.setInitialState(
				startPosition, initRot, initAngularVector, initSpeedVect
			);
		}
		
		// Predicted, last and previous positions all equal the start, so the first frame computes
		// zero heading and speed.
		model.predictedPosition.set(startPosition);
		model.lastPosition.set(startPosition);
		model.previousPosition.set(startPosition);		
		
		// Parts are rebound to this model before initFromState copies the pose into the physics
		// body.
		initPhysicsPose();
		
		System.out.println("PlaneModel: init: after... initPos=" + startPosition);
		
		gravityVector2 =  new Vector3f(0, -gravityMagnitude, 0);
				
		// With yawTrim set, an activate task is posted for the data task to handle.
		if(flight.yawTrim == 1) {
			Task task = new Task(Task.KIND_ACTIVATE);
			flight.dataTask.post(task);
		}
		
		initFromState(model);
	}	
	
	/**
	 * Alternative placement that takes the height from the left wing contact point instead of the
	 * collision bounds: start y = init y + |contact y| − ground, with ground clamped to at most 0,
	 * so init y 0.5, contact y -0.2 and ground -1 give 1.7. A complete stored plane state
	 * overrides the pose afterwards.
	 */
	private void initPlacementAlt(RigidBody model, PlaneModel plane) {
		System.out.println("=>PlaneModel:init " + modelTag);
		data.updateFactor = 0; // The model is ready to fly again		
		flight.keyboardInput.reset();
		alert.reset(); // Stop any beeping on reset
		flight.hideMessage();		
				
		controls.copyFromSource();
		if(controls.throttleHold == 0) {
			data.spareGain = 2;	
		} else {
			data.spareGain = 0;
		}
			
		// Default Parameters
		startPosition = new Point3f(0, 0.6f, 4);
		Point3f initRot = new Point3f(0 * degToRad, 0 * degToRad, 0 * degToRad);
		Point3f initAngularVector = new Point3f(0, 0, 0);
		Vector3f initSpeedVect = new Vector3f(0, 0, 0);
		// angularTarget is replaced with a fresh zero vector before the state is set.
		model.angularTarget = new Point3f();
		
		if(flight.mainMenu != null) {						
			
			if(data.useModelInitPos == 0) {
				startPosition = new Point3f(flight.mainMenu.initModelPos);
				float baseHeight = flight.mainMenu.groundManager.getHeightAt(flight.mainMenu.initModelPos);
				if(baseHeight > 0) baseHeight = 0;
				startPosition.y = flight.mainMenu.initModelPos.y + Math.abs(data.contactPoints[data.leftWingIndex].y) - baseHeight;
				initRot.x = flight.mainMenu.initModelRot.x * degToRad;
				initRot.y = flight.mainMenu.initModelRot.y * degToRad;
				initRot.z = flight.mainMenu.initModelRot.z * degToRad; 
				// A tilt rotor model starts with 90 degrees taken off its z rotation.
				if(data.tiltRotor == 1) {
					initRot.z = (flight.mainMenu.initModelRot.z - 90)  * degToRad;
				}
				initSpeedVect = new Vector3f(flight.mainMenu.initSpeedVect);
			} else {
				startPosition = new Point3f(data.initModelPos);
				float baseHeight = flight.mainMenu.groundManager.getHeightAt(data.initModelPos);
				if(baseHeight > 0) baseHeight = 0;
				startPosition.y = data.initModelPos.y + Math.abs(data.contactPoints[data.leftWingIndex].y) - baseHeight;
				initRot.x = data.initModelRot.x * degToRad;
				initRot.y = data.initModelRot.y * degToRad;
				initRot.z = data.initModelRot.z * degToRad; 
				if(data.tiltRotor == 1) {
					initRot.z = (data.initModelRot.z - 90)  * degToRad;
				}
				initSpeedVect = new Vector3f(data.initSpeedVect);
			}
		}
		
		// Initialized the controlled rigid body model
		model.setInitialState(startPosition, initRot, initAngularVector, initSpeedVect);
		
		// Override with the stored plane state if there is one
		if(flight.mainMenu != null && flight.mainMenu.initPlanePos != null && flight.mainMenu.initPlaneSpeedVect != null && flight.mainMenu.initPlaneRotMat != null) {					
			model.setInitialStateWithRotation(
				flight.mainMenu.initPlanePos, flight.mainMenu.initPlaneRotMat, new Point3f(0, 0, 0), flight.mainMenu.initPlaneSpeedVect
			);
			startPosition.set(flight.mainMenu.initPlanePos);
			initSpeedVect.set(flight.mainMenu.initPlaneSpeedVect);
		}		
				
		System.out.println("PlaneModel: init: before: initPos=" + startPosition);
				
		model.predictedPosition.set(startPosition);
		model.lastPosition.set(startPosition);
		model.previousPosition.set(startPosition);
									 		
		float collisionOffset = 0.01f;

		// Snaps the wheels onto the ground and zeroes vertical velocity when any contact is found.
		applyGroundContact(flight, body, collisionOffset);
		
		System.out.println("PlaneModel: init: after... initPos=" + startPosition);
		
		gravityVector2 =  new Vector3f(0, -gravityMagnitude, 0);
				
		if(flight.yawTrim == 1) {
			Task task = new Task(Task.KIND_ACTIVATE);
			flight.dataTask.post(task);
		}
		
		initFromState(model);
	}
	
	/**
	 * Moves the model freely with the controls and shows its coordinates
	 */
	private void updateCameraOrbit() {
										
		// Free-fly mode 1: sticks move and turn the body directly, with no physics. Throttle has a
		// 0.1 dead zone and is shifted toward zero outside it, so 0.35 becomes 0.25; all three
		// sticks then pass through biasCurve with their sign kept.
		headingOffset += controls.rudder * flight.bias * 2;
	
		// Dead zone and response curve for the sticks
		if(controls.throttle > 0 && controls.throttle < 0.1) controls.throttle = 0;
		if(controls.throttle < 0 && controls.throttle > -0.1) controls.throttle = 0;
		if(controls.throttle > 0.1) controls.throttle = controls.throttle - 0.1f;
		if(controls.throttle < -0.1) controls.throttle = controls.throttle + 0.1f;
		
		controls.throttle = SceneUtil.sign(controls.throttle) * SceneUtil.biasCurve(-0.8f, Math.abs(controls.throttle));
		controls.aileron = SceneUtil.sign(controls.aileron) * SceneUtil.biasCurve(-0.8f, Math.abs(controls.aileron));
		controls.elevator = SceneUtil.sign(controls.elevator) * SceneUtil.biasCurve(-0.8f, Math.abs(controls.elevator));
		
		body.scratchPoint.y = controls.rudder * 2 * flight.bias;
		body.scratchPoint.x = controls.aileron * 2 * flight.bias;
		body.scratchPoint.z = controls.elevator * 2 * flight.bias;
		
		// Throttle moves the body along its -x axis by throttle × bias × 30 per frame, starting
		// from the current position.
		Vector3f oldPos = new Vector3f(-controls.throttle * flight.bias * 30, 0, 0);
		body.getRotation().transform(oldPos);
		body.torqueScratch.x = oldPos.x;
		body.torqueScratch.y = oldPos.y;
		body.torqueScratch.z = oldPos.z;
		
		Vector3f current = body.getPosition();
		
		body.predictedPosition.x = current.x; 
		body.predictedPosition.y = current.y; 
		body.predictedPosition.z = current.z; 
		
		body.predictedPosition.x = body.predictedPosition.x + body.torqueScratch.x;
		body.predictedPosition.y = body.predictedPosition.y + body.torqueScratch.y;
		body.predictedPosition.z = body.predictedPosition.z + body.torqueScratch.z;
		
		// The readout refreshes once more than 0.1 of bias time has built up, and only while
		// throttle hold is 1; hold 0 hides it.
		elapsedTime3 += flight.bias;
		if(elapsedTime3 > 0.1f && controls.throttleHold == 1) {					
			elapsedTime3 = 0;
			float distance = (float)Math.sqrt(
					body.predictedPosition.x * body.predictedPosition.x + 
					body.predictedPosition.y * body.predictedPosition.y + 
					body.predictedPosition.z * body.predictedPosition.z 					
			);

			String counter = "";
			String status = "";
			if(collided == 1) status = "YES";							
			else {
				status = "NO ";
			}

			flight.showMessage("Colided=" + status + "   XCoord=" + roundTo2(body.predictedPosition.x) + "   YCoord=" + roundTo2(body.predictedPosition.y) + "   ZCoord=" + roundTo2(body.predictedPosition.z) + "      Distance=" + roundTo2(distance) + "              IdleUp hides/reloads colision objects, ThrottleHold hides this display");
		}
		if(controls.throttleHold == 0) {
			flight.hideMessage();
		}		
		
		// collided is cleared every frame, so the readout shows only hits found since the last
		// frame.
		collided = 0;						
	}

	/**
	 * Turns the model to face away from the origin and moves it with the controls
	 */
	private void updateChaseCamera() {					
		// Mode 2: yaw is the bearing of the position around y, computed as atan(x / z) with π
		// added when z is negative, which covers the full circle like atan2(x, z); a further π,
		// minus π/2, plus the rudder's headingOffset sets the facing.
		float radius = (float)Math.sqrt(
				body.predictedPosition.x * body.predictedPosition.x + 
				body.predictedPosition.z * body.predictedPosition.z 					
		);
		
		float yaw = (float)Math.atan(
				(body.predictedPosition.x / radius) / (body.predictedPosition.z / radius)
		);
		
		if((body.predictedPosition.z / radius) < 0) yaw += 3.1415927f;

		yaw += 3.1415927f;
		
		Matrix3f rotation = new Matrix3f();
		headingOffset += controls.rudder * flight.bias * 2;
		rotation.rotY(yaw - 1.5707964f + headingOffset);
		
		body.setRotation(rotation);

		if(controls.throttle > 0 && controls.throttle < 0.1) controls.throttle = 0;
		if(controls.throttle < 0 && controls.throttle > -0.1) controls.throttle = 0;
		if(controls.throttle > 0.1) controls.throttle = controls.throttle - 0.1f;
		if(controls.throttle < -0.1) controls.throttle = controls.throttle + 0.1f;
		
		controls.throttle = SceneUtil.sign(controls.throttle) * SceneUtil.biasCurve(-0.8f, Math.abs(controls.throttle));
		controls.aileron = SceneUtil.sign(controls.aileron) * SceneUtil.biasCurve(-0.8f, Math.abs(controls.aileron));
		controls.elevator = SceneUtil.sign(controls.elevator) * SceneUtil.biasCurve(-0.8f, Math.abs(controls.elevator));
		
		// Movement is the aileron's zDelta along local z, turned by -headingOffset and then by the
		// body rotation.
		float zDelta = controls.aileron * flight.bias * 20;
		float xDelta = controls.throttle * flight.bias * 10;
		float yDelta = -controls.elevator * flight.bias * 20;
		float riseDelta = 0;
		float sideDelta = 0;
		
		Vector3f localX = new Vector3f(1, 0, 0);
		Vector3f localZ = new Vector3f(0, 0, 1);
		Matrix3f transform = new Matrix3f();
						
		transform.rotY(-headingOffset);
		transform.transform(localX);
		transform.transform(localZ);
						
		// Transform both of the axis by the current body orientation
		body.getRotation().transform(localX);		
		body.getRotation().transform(localZ);

		body.torqueScratch.x = localX.x * sideDelta + localZ.x * zDelta;
		body.torqueScratch.y = localX.y * sideDelta + localZ.y * zDelta + riseDelta;
		body.torqueScratch.z = localX.z * sideDelta + localZ.z * zDelta;

		body.predictedPosition.x = body.predictedPosition.x + body.torqueScratch.x;
		body.predictedPosition.y = body.predictedPosition.y + body.torqueScratch.y;
		body.predictedPosition.z = body.predictedPosition.z + body.torqueScratch.z;
			
		// Spin targets are cleared, so this mode turns the body only through setRotation and
		// scratchPoint.
		body.angularTarget.scale(0);
		
		body.scratchPoint.y = controls.rudder * 2 * flight.bias;
		
		elapsedTime3 += flight.bias;
		if(elapsedTime3 > 0.1f && controls.throttleHold == 1) {					
			elapsedTime3 = 0;
			float distance = (float)Math.sqrt(
					body.predictedPosition.x * body.predictedPosition.x + 
					body.predictedPosition.y * body.predictedPosition.y + 
					body.predictedPosition.z * body.predictedPosition.z 					
			);

			String counter = "";
			String status = "";
			if(collided == 1) status = "YES";							
			else {
				status = "NO ";
			}

			flight.showMessage("Colided=" + status + "   XCoord=" + roundTo2(body.predictedPosition.x) + "   YCoord=" + roundTo2(body.predictedPosition.y) + "   ZCoord=" + roundTo2(body.predictedPosition.z) + "      Distance=" + roundTo2(distance) + "              IdleUp hides/reloads colision objects, ThrottleHold hides this display");
		}
		if(controls.throttleHold == 0) {
			flight.hideMessage();
		}		
		
		collided = 0;						
	}
	
	@Override
	float roundTo2(float temp) {
		// Truncates toward zero rather than rounding: 1.239 gives 1.23 and -1.239 gives -1.23.
		return((int)(temp * 100) / 100f);
	}
	
	/**
	 * Applies the special-mode control first, then probes the collision body at the predicted
	 * pose. Without a detected hit it returns with collided unchanged; a hit syncs the physics
	 * body to the pose and sets collided from contactHit.
	 */
	private void checkCollisions() {					
	try {
		if(data.specialMode == 1) {
			updateCameraOrbit();
		} else if(data.specialMode == 2) {
			updateChaseCamera();
		}				
		boolean detect = flight.loaderView.checkCollision(getModelKey(), colisionNode);		
		if(!detect) return;
		flight.loaderView.setBodyPosition(getModelKey(), body.predictedPosition.x, body.predictedPosition.y, body.predictedPosition.z);
		flight.loaderView.setBodyRotation(getModelKey(), CameraController.fromJmeMatrix3(body.getRotation()));		
		flight.loaderView.sync(getModelKey());
		
		collided = 0;
		
		if(flight.loaderView.contactHit != 1) return;
				
		collided = 1;					
		
		// Only an idle alert (STATE_CRASH) in mode 0 goes on to the crash response.
		if(alert.state != alert.STATE_CRASH) return;
		
		if(data.specialMode != 0) return;
		
		com.jme.math.Vector3f limits = new com.jme.math.Vector3f();
		com.jme.math.Vector3f tempV2 = new com.jme.math.Vector3f();
		
		flight.loaderView.clearForces(getModelKey());
		
		com.jme.math.Vector3f velocity = flight.loaderView.getContactNormal(getModelKey());
		float scale = flight.loaderView.getPenetrationDepth(getModelKey());
				
		// The body is pushed out along the contact normal by three times the penetration depth:
		// normal (0, 1, 0) and depth 0.02 raise it by 0.06. Velocity is scaled component-wise by
		// twice the normal and the spin targets are reversed and amplified.
		body.predictedPosition.x = body.predictedPosition.x + velocity.x * 3 * scale;
		body.predictedPosition.y = body.predictedPosition.y + velocity.y * 3 * scale;
		body.predictedPosition.z = body.predictedPosition.z + velocity.z * 3 * scale;
				
		body.verticalVelocity.x = body.verticalVelocity.x * velocity.x * 2;
		body.verticalVelocity.y = body.verticalVelocity.y * velocity.y * 2;
		body.verticalVelocity.z = body.verticalVelocity.z * velocity.z * 2;

		body.angularTarget.x = -body.angularTarget.x * 5.1f;
		body.angularTarget.y = -body.angularTarget.y * 5.0f + 0.1f;
		body.angularTarget.z = -body.angularTarget.z * 5.0f + 10.2f;
		
		// Make the crash status visible
		alert.reset();
		alert.lastDelta = body.speed;
		alert.label = "CPlane crashed into an object!";
		alert.show();
	} catch(Exception ex) {
	    System.out.println("PlaneModel: checkOdeNew: exception=" + ex);
	    ex.printStackTrace();
	}
	}

	/**
	 * Copies the mode, time constant, threshold and deadband of all five servos into data, then
	 * writes the whole params file.
	 */
	@Override
	void saveParams() {
		data.servoAelType = flight.dataTask.aileronServo.getMode();
		data.servoAelSpec = flight.dataTask.aileronServo.getTimeConstant();
		data.servoAelStopDist = flight.dataTask.aileronServo.getThreshold();
		data.servoAelBandWidth = flight.dataTask.aileronServo.getDeadband();
				
		data.servoEleType = flight.dataTask.elevatorServo.getMode();
		data.servoEleSpec = flight.dataTask.elevatorServo.getTimeConstant();
		data.servoEleStopDist = flight.dataTask.elevatorServo.getThreshold();
		data.servoEleBandWidth = flight.dataTask.elevatorServo.getDeadband();
		
		data.servoTroType = flight.dataTask.throttleServo.getMode();
		data.servoTroSpec = flight.dataTask.throttleServo.getTimeConstant();
		data.servoTroStopDist = flight.dataTask.throttleServo.getThreshold();
		data.servoTroBandWidth = flight.dataTask.throttleServo.getDeadband();
		
		data.servoRudType = flight.dataTask.rudderServo.getMode();
		data.servoRudSpec = flight.dataTask.rudderServo.getTimeConstant();
		data.servoRudStopDist = flight.dataTask.rudderServo.getThreshold();
		data.servoRudBandWidth = flight.dataTask.rudderServo.getDeadband();
				
		data.servoPitType = flight.dataTask.auxServo.getMode();
		data.servoPitSpec = flight.dataTask.auxServo.getTimeConstant();
		data.servoPitStopDist = flight.dataTask.auxServo.getThreshold();
		data.servoPitBandWidth = flight.dataTask.auxServo.getDeadband();

		data.writeParams(flight.customPath, flight.paramsFile);
	}
		
	/**
	 * Inverse of saveParams; loadObject runs it after readParams, so the servos start with the
	 * stored settings.
	 */
	private void restoreModelState() {
		// Servo modes are stored as floats and truncated back to int.
		flight.dataTask.aileronServo.setMode((int)data.servoAelType);
		flight.dataTask.aileronServo.setTimeConstant(data.servoAelSpec);
		flight.dataTask.aileronServo.setThreshold(data.servoAelStopDist);
		flight.dataTask.aileronServo.setDeadband(data.servoAelBandWidth);

		flight.dataTask.elevatorServo.setMode((int)data.servoEleType);
		flight.dataTask.elevatorServo.setTimeConstant(data.servoEleSpec);
		flight.dataTask.elevatorServo.setThreshold(data.servoEleStopDist);
		flight.dataTask.elevatorServo.setDeadband(data.servoEleBandWidth);

		flight.dataTask.throttleServo.setMode((int)data.servoTroType);
		flight.dataTask.throttleServo.setTimeConstant(data.servoTroSpec);
		flight.dataTask.throttleServo.setThreshold(data.servoTroStopDist);
		flight.dataTask.throttleServo.setDeadband(data.servoTroBandWidth);

		flight.dataTask.rudderServo.setMode((int)data.servoRudType);
		flight.dataTask.rudderServo.setTimeConstant(data.servoRudSpec);
		flight.dataTask.rudderServo.setThreshold(data.servoRudStopDist);
		flight.dataTask.rudderServo.setDeadband(data.servoRudBandWidth);

		flight.dataTask.auxServo.setMode((int)data.servoPitType);
		flight.dataTask.auxServo.setTimeConstant(data.servoPitSpec);
		flight.dataTask.auxServo.setThreshold(data.servoPitStopDist);
		flight.dataTask.auxServo.setDeadband(data.servoPitBandWidth);				
	}	

	/**
	 * Scene updates need no work in this model.
	 */
	@Override
	public void updateScene(Task task) {
	}

	/**
	 * Loads the model parameters, its physics parts and its collision body
	 * @param path the model folder
	 * @return always 0
	 */	
	@Override
	public int loadObject(String path) {
		
		// Parameters are read before loadPartsFromFile so part creation sees them, and written
		// straight back, so the file is rewritten on every load. If loading the collision body
		// throws, colisionNode, partTable and colladaModel keep their earlier values and the load
		// still reports 0.
		int status = 0;
		
		System.out.println("PlaneModel: loadObject: start: path=" + path);
		
		flight.showMessage("Loading model " + flight.defaultModel);								
		flight.config.active = 0;
		this.data.readParams(path, "/params.txt");
		
		loadPartsFromFile(path);
		
		this.data.writeParams(path, "/params.txt");
		this.data.finishLoad();

		// nextFrame relies on this player through saveState2 and the crash trigger.
		rotorSound = new RotorSoundPlayer(flight, 1);
		
		rotorSound.variant = flight.defaultModel;
		rotorSound.basePath = flight.modelsAltPath;
		
		restoreModelState();
				
		// Now load the collision body
		try {
			colladaModel = ModelLoader.load(path + "/data/colbody.ac");
			
			if(colladaModel != null) {
				colisionNode = colladaModel.loadNodeWithCenters();
				partTable = colladaModel.meshCenters;
				data.setNamedNodes(colladaModel.namedNodes);
			} else {
				colisionNode = new Node();
				partTable = null;
			}
			this.setColladaModel(colladaModel);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		this.getAssembly().setOwner(this);
		this.getAssembly().loadResource(path);
		
		System.out.println("=>Load complete " + modelTag);						
		return(status);
	}

	/**
	 * Builds a PhysicsPart for each scene node whose key ends in _tg, sorts them into
	 * data.partGroups for lift surfaces and data.modelParts for propellers, and links everything
	 * by name.
	 */
	private void loadPartsFromFile(String path) {
		String fullPath = path + "/data/fmodel.ac";
		System.out.println("PlaneModel: loadObjectNewDev: start " + fullPath);
		
		try {
			Node node = null;
		
			data.sceneGroup = ModelLoader.load(fullPath);		
			data.rootNode = data.sceneGroup.loadNode();	

			Ac3dModelLoader.printSceneGraph(data.rootNode, "fmodel: ");
			
			// Load tagged parts from mesh
			Enumeration keys = data.sceneGroup.namedNodes.keys();

			String key;
			int counter = 0;
			Node partNode = null;
			// The first pass counts keys ending in _tg to size the array. A key shorter than 3
			// characters is not counted.
			while ( keys.hasMoreElements() ) {
				key = (String)keys.nextElement();
				if(key.endsWith("_tg")) {
					counter++;
				}
			}
			PhysicsPart[] newParts = new PhysicsPart[counter];
			int index = 0;

			// Both passes walk the same unchanged table, so the second sees the keys the first
			// counted, in the same order.
			keys = data.sceneGroup.namedNodes.keys();
			while ( keys.hasMoreElements() ) {
				key = (String)keys.nextElement();
				if(key.endsWith("_tg")) {
					System.out.println("PlaneModel: loadObjectNewDev: key=" + key);
					
					node = (Node)data.sceneGroup.namedNodes.get(key);

					// A failed part leaves its slot for the next one and the array is trimmed
					// afterwards: five tagged nodes with one failure give four parts.
					newParts[index] = PhysicsPart.create(node, this);					
					// If the part creation failed, move on
					if(newParts[index] == null) {
						System.out.println("part creation failed for node name " + node.getName());
						continue; 
					}
											
					index++;
					
					System.out.println("Created part " + index + " for " + node.getName());
				}
			}

			if(index < counter) {
				PhysicsPart[] tempArray = new PhysicsPart[index];
				for(int i = 0; i < index; i++) {
					tempArray[i] = newParts[i];
				}
				newParts = tempArray;
			}

			// Counting first sizes the two typed arrays exactly before they are filled.
			int wingParts = 0;
			int propParts = 0;
			for(int i = 0; i < newParts.length; i++) {
				if(isInstanceOf(newParts[i], new LiftSurface(""))) wingParts++;
				if(isInstanceOf(newParts[i], new PhysicsPropeller(""))) propParts++;
			}
			
			data.modelParts = new PhysicsPropeller[propParts];
			data.partGroups = new LiftSurface[wingParts];

			wingParts = 0;
			propParts = 0;
			for(int i = 0; i < newParts.length; i++) {
				if(isInstanceOf(newParts[i], new LiftSurface(""))) {
					data.partGroups[wingParts] = (LiftSurface)newParts[i];
					wingParts++;
				}
				if(isInstanceOf(newParts[i], new PhysicsPropeller(""))) {
					data.modelParts[propParts] = (PhysicsPropeller)newParts[i];
					propParts++;
				}
			}
			
			linkParts();
			
			System.out.println("Total PhysicsParts created: " + newParts.length + " PropParts=" + propParts + " WingParts=" + wingParts);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * asSubclass throws unless the first object's class is the second's class or a subclass of it,
	 * so this acts as an instanceof test against the second object's runtime class. A null first
	 * argument throws inside the try and gives false; the fresh instance passed in only supplies
	 * the class.
	 */
	boolean isInstanceOf(Object testSubclass, Object baseClass) {
		try {
			testSubclass.getClass().asSubclass(baseClass.getClass());
			return(true);
		} catch(Exception ex) {}
		return(false);
	}
		
	private void initParts(SimPart[] parts) {
		// Points each part at planeDir + modelFolder + "/" and the shared section cache, reads its
		// parameters and saves them straight back.
		for(int i = 0; i < parts.length; i++) {
			parts[i].setParamDir(getPlaneDir() + getModelFolder() + "/");
			parts[i].setParamCache(data.sections);
			parts[i].readParams();
			parts[i].saveParams();
		}
	}	
	
	public void disablePartsNamed(String name) {
		// Disables every lift surface, propeller and motor whose break part name equals name; the
		// match is exact and case-sensitive.
		for(int i = 0; i < data.partGroups.length; i++) {
			System.out.println("attempt to disable " + data.partGroups[i].getChannelName());
			if(data.partGroups[i].getBreakPartName().equals(name)) {
				data.partGroups[i].disable();
			}				
		}	
		for(int i = 0; i < data.modelParts.length; i++) {
			if(data.modelParts[i].getBreakPartName().equals(name)) {
				data.modelParts[i].disable();
			}				
		}
		for(int i = 0; i < data.motors.length; i++) {
			if(data.motors[i].getBreakPartName().equals(name)) {
				data.motors[i].disable();
			}				
		}
	}	
	
	public void linkParts() {
	
		// Initialize all the physics part objects
		initParts(data.servos);
		initParts(data.receivers);
		initParts(data.mixers);
		initParts(data.gyros);
		initParts(data.governors);
		initParts(data.transmitters);
		initParts(data.motors);

		for(int i = 0; i < data.partGroups.length; i++) {
			data.partGroups[i].findThrustWash(data.modelParts);
		}		
		
		for(int i = 0; i < data.modelParts.length; i++) {
			data.modelParts[i].findMotor(data.receivers);
			data.modelParts[i].findMotor(data.mixers);
			data.modelParts[i].findMotor(data.gyros);
			data.modelParts[i].findMotor(data.governors);			
			data.modelParts[i].findMotor(data.servos);
		}
		for(int i = 0; i < data.modelParts.length; i++) {
			data.modelParts[i].findEngine(data.motors);			
		}
		for(int i = 0; i < data.servos.length; i++) {
			data.servos[i].findControlledPart(data.modelParts);
			data.servos[i].findControlledPart(data.partGroups);
			data.servos[i].findControllingInput(data.receivers);
			data.servos[i].findControllingInput(data.mixers);
			data.servos[i].findControllingInput(data.gyros);			
			data.servos[i].findControllingInput(data.governors);
		}
		
		for(int i = 0; i < data.motors.length; i++) {
			data.motors[i].bindThrottle(data.receivers);
			data.motors[i].bindThrottle(data.mixers);
			data.motors[i].bindThrottle(data.gyros);			
			data.motors[i].bindThrottle(data.governors);
			data.motors[i].bindThrottle(data.servos);
		}
	
		for(int i = 0; i < data.mixers.length; i++) {
			data.mixers[i].connectInputs(data.receivers);
			data.mixers[i].connectInputs(data.mixers);
			data.mixers[i].connectInputs(data.gyros);
			data.mixers[i].connectInputs(data.governors);			
		}
			
		for(int i = 0; i < data.gyros.length; i++) {
			data.gyros[i].findSources(data.receivers);
			data.gyros[i].findSources(data.mixers);
			data.gyros[i].findSources(data.gyros);
			data.gyros[i].findSources(data.governors);			
		}
		
		for(int i = 0; i < data.receivers.length; i++) {
			data.receivers[i].findSelectedInput(data.transmitters);
		}
	}
	
	public void setSimContext(PlaneModel model) {
	
		// For each group, reloads parameters from data.sections and binds the parts to model where
		// that part supports it.
		for(int i = 0; i < data.motors.length; i++) {
			data.motors[i].setParamCache(data.sections);
			data.motors[i].readParams();
			data.motors[i].setSimContextIfPresent(model);
		}
		for(int i = 0; i < data.receivers.length; i++) {
			data.receivers[i].setParamCache(data.sections);
			data.receivers[i].readParams();
			data.receivers[i].setSimContextIfPresent(model);
		}
		for(int i = 0; i < data.transmitters.length; i++) {
			data.transmitters[i].setParamCache(data.sections);
			data.transmitters[i].readParams();
			data.transmitters[i].setSimContextIfPresent(model);
		}
		for(int i = 0; i < data.servos.length; i++) {
			data.servos[i].setParamCache(data.sections);
			data.servos[i].readParams();
			data.servos[i].setSimContextIfPresent(model);
		}
		for(int i = 0; i < data.mixers.length; i++) {
			data.mixers[i].setParamCache(data.sections);
			data.mixers[i].readParams();
			data.mixers[i].setSimContextIfPresent(model);
		}
		for(int i = 0; i < data.gyros.length; i++) {
			data.gyros[i].setParamCache(data.sections);
			data.gyros[i].readParams();
			data.gyros[i].setSimContextIfPresent(model);
		}
		for(int i = 0; i < data.governors.length; i++) {
			data.governors[i].setParamCache(data.sections);
			data.governors[i].readParams();
			data.governors[i].setSimContextIfPresent(model);
		}
		for(int i = 0; i < data.modelParts.length; i++) {
			data.modelParts[i].setParamCache(data.sections);
			data.modelParts[i].readParams();
			data.modelParts[i].setSimContextIfPresent(model);
		}
		for(int i = 0; i < data.partGroups.length; i++) {
			data.partGroups[i].setParamCache(data.sections);
			data.partGroups[i].readParams();
			data.partGroups[i].setSimContextIfPresent(model);
		}
	}
	
	public void updateGeometry() {
		// Rebinds every part to this model and updates the scene graph's world transforms before
		// the part updates, so propellers and then lift surfaces see this frame's transforms.
		for(int i = 0; i < data.modelParts.length; i++) {
			data.modelParts[i].setSimContext(this);
		}
		for(int i = 0; i < data.motors.length; i++) {
			data.motors[i].setSimContext(this);
		}
		for(int i = 0; i < data.receivers.length; i++) {
			data.receivers[i].setSimContext(this);
		}
		for(int i = 0; i < data.transmitters.length; i++) {
			data.transmitters[i].setSimContext(this);
		}
		for(int i = 0; i < data.servos.length; i++) {
			data.servos[i].setSimContext(this);
		}
		for(int i = 0; i < data.mixers.length; i++) {
			data.mixers[i].setSimContext(this);
		}
		for(int i = 0; i < data.gyros.length; i++) {
			data.gyros[i].setSimContext(this);
		}
		for(int i = 0; i < data.governors.length; i++) {
			data.governors[i].setSimContext(this);
		}
		
		data.rootNode.updateGeometricState(0, true);
			
		for(int i = 0; i < data.modelParts.length; i++) {
			data.modelParts[i].update(this);
		}
		for(int i = 0; i < data.partGroups.length; i++) {
			data.partGroups[i].update(this);
		}
	}	
	
	public void initPhysicsPose() {
		
		// Called by initPlacement and refresh; after the menu refresh and a scene graph update, it
		// attaches every part group except receivers and mixers to this model.
		flight.mainMenu.refresh();

		data.rootNode.updateGeometricState(0, true);
				
		for(int i = 0; i < data.modelParts.length; i++) {
			data.modelParts[i].attachSimContext(this);
		}
		for(int i = 0; i < data.motors.length; i++) {
			data.motors[i].attachSimContext(this);
		}
		for(int i = 0; i < data.partGroups.length; i++) {
			data.partGroups[i].attachSimContext(this);
		}
		for(int i = 0; i < data.gyros.length; i++) {
			data.gyros[i].attachSimContext(this);
		}
		for(int i = 0; i < data.governors.length; i++) {
			data.governors[i].attachSimContext(this);
		}
		for(int i = 0; i < data.transmitters.length; i++) {
			data.transmitters[i].attachSimContext(this);
		}
		for(int i = 0; i < data.servos.length; i++) {
			data.servos[i].attachSimContext(this);
		}		
	}	

	/**
	 * Distance from the bottom of the node's bounds to its origin
	 */
	public float getNodeDistance(Node node) {
		// Probes the world bound from (0, -1000, 0): for a box above that point and spanning x = z
		// = 0, distanceToEdge returns its bottom y + 1000, so subtracting 1000 yields the bottom
		// y. The node's model bound is replaced as a side effect, and any failure, including a
		// null node, gives 1.0.
		float retValue = 1.0f;
		try {			
			node.setModelBound(new BoundingBox());
			node.updateModelBound();
			
			node.updateGeometricState(0, true);
				
			return node.getWorldBound().distanceToEdge(new com.jme.math.Vector3f(0, -1000, 0)) - 1000;
		} catch(Exception ex) {
			return retValue;
		}
	}
		
	private void applyGroundContact(FlightModel sim, RigidBody model, float collisionOffset) {
		// Finds wheel contacts for the rigid body; when any exist it applies the wheel spring with
		// the given offset and zeroes the whole verticalVelocity vector.
		sim.mainMenu.groundManager.setSource(sim.ailInput);
		int counter = groundContact.findGroundContacts(model, data);				
		if(counter > 0) {
			groundContact.applyWheelSpring(model, data, collisionOffset);
			model.verticalVelocity.scale(0);	
		}
	}	
}
