/*
 * Simulates a fixed-wing model aircraft frame by frame on top of a rigid-body physics engine,
 * covering model loading, ground and float contact, part breakage and an autopilot. nextFrame
 * checks the inputs and the crash timer state, records the pose, and then either moves the model
 * kinematically in a special mode (stepPhysics and checkCrash) or runs simulateFrame.
 * simulateFrame turns stick deflections and surface forces into a force sum and angular targets,
 * which applyForces feeds to the physics body as forces and force couples. The engine calls
 * onCollision during stepWorld, and breakParts uses and then clears the impacts it records on the
 * following frame. A load must succeed before any frame simulates, and attach runs initModel to
 * place the body.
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
import com.cyvotia.heli.Landscape;
import com.cyvotia.heli.MotionState;
import com.cyvotia.heli.RotorSoundPlayer;
import com.cyvotia.ac3d.Ac3dModelLoader;
import com.cyvotia.ac3d.ModelLoader;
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
import com.xith3d.loaders.texture.TextureLoader;
import com.xith3d.scenegraph.TransformGroup;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public class PlaneModel3 extends PlaneModel {

    /**
     * Created by each load. recordState writes the pose, heading, type and throttle into it every
     * frame, and nextFrame sets its crashTrigger while the crash timer is armed.
     */
    private RotorSoundPlayer recorder2 = null;
    // The inherited alert, under the name this model reads it by.
    CrashTimer flightState = alert;
    private ParticleListener upAxis = new ParticleListener(
            new Vector3f(0, 1, 0), new Vector3f(0, 0, 0));
    /**
     * Built from the runtime class name in the constructor and extended with the load path after
     * each load; it appears only in log output.
     */
    private String logTag = "";
    /**
     * Position history that samplePlaneGround feeds with one point per frame. initModel recreates
     * it and placeAtInit clears it, so positions from before a reset never reach the ground force
     * estimate.
     */
    private SampleHistory groundSamples = new SampleHistory(21);
    private SceneUtil mathUtil = new SceneUtil();

    /**
     * Aerodynamic surfaces built by a load. simulateFrame reads the wing, the two wing halves,
     * both ailerons, the elevator, the rudder and the body. They stay null until a load succeeds,
     * and the modelLoaded2 gate in nextFrame keeps the simulation from reaching them before then.
     */
    private Wing wingPart = null;
    private Wing leftWingPart = null;
    private Wing rightWingPart = null;
    private Wing spareWingPart = null;
    private Wing bodyPart = null;
    private Wing rightAileronPart = null;
    private Wing leftAileronPart = null;
    private Wing elevatorPart = null;
    private Wing rudderPart = null;
    private Wing elevatorPlatePart = null;
    private Wing rudderPlatePart = null;
    private Wing elevatorFrontPart = null;
    private Wing rudderFrontPart = null;

    /**
     * Turns three spaced position samples into a ground reaction force in samplePlaneGround.
     */
    private ForceCalculator groundForceCalc = new ForceCalculator();

    /**
     * Path of the last load request, recorded by both load methods.
     */
    private String modelPath3 = "";
    private String paramsPath = "/params.txt";

    /**
     * Set only after a model file loads without an exception, and nextFrame returns before
     * simulating while it is false. loadObject2 clears it while loading the collision model and
     * restores the earlier value only on success.
     */
    private boolean modelLoaded2 = false;
    private boolean initialized = false;

    /**
     * Replaced on every samplePlaneGround call; it is a zero vector until the position history
     * fills.
     */
    private Vector3f groundReaction = new Vector3f(0, 0, 0);

    /**
     * Holds the world-space thrust force that computeFlapForce writes each frame. syncWind copies
     * it into rigidBody.impulse before the new thrust is computed, so impulse carries the previous
     * frame's value. applyForces adds it to the total force.
     */
    private Vector3f windVelocity = new Vector3f(0, 0, 0);
    /**
     * Wing lift plus wing side force, built by computeLiftDirection and summed into the total
     * force in applyForces.
     */
    private Vector3f sumForce = new Vector3f(0, 0, 0);
    /**
     * Body lift plus body side force from updateBodyVel, summed into the total force in
     * applyForces.
     */
    private Vector3f dragForce = new Vector3f(0, 0, 0);
    /**
     * Only its length is read, as the weight that samplePlaneGround divides the ground force by.
     */
    private Vector3f gravityVec = new Vector3f(0, 0, 0);

    /**
     * Set by updateStability to a value from 0 to 1. It is 0 at or above slowSpeed and rises
     * toward 1 as speed falls, scaled by the throttle fraction.
     */
    private float stability = 0;

    private SensorReading slipFilter = null;
    private SensorReading slipFilterAlt = null;

    /**
     * Ground force over weight from samplePlaneGround. applyWingForces uses it, capped at
     * stallGForceLimit, as the load factor in the stall term.
     */
    private float wingLoad = 0;

    /**
     * Linear velocity read from the physics body in applyForces. applyWheelForces uses it for
     * float and crash drag, and computeLiftDirection uses it on the next frame, so there it is one
     * step old.
     */
    com.jme.math.Vector3f linearVel = new com.jme.math.Vector3f();
    Vector3f linearVelCopy = new Vector3f();
    /**
     * Angular velocity read from the physics body. Its copy is rotated into body space and becomes
     * the negated carry-over for the angular targets.
     */
    com.jme.math.Vector3f angularVel = new com.jme.math.Vector3f();
    Vector3f angularVelCopy = new Vector3f();
    DynamicPhysicsNode planeNode = null;
    float controlTimer = 0;
    float pitchGain = 0.33f;
    float rollGain = 0.33f;
    float yawGain = 0.26f;
    float dampingA = 0.25f;
    float dampingB = 0.25f;
    /**
     * Largest contact velocity seen by onCollision since the last breakParts call (maxImpactVel),
     * and that velocity rotated by the node's world rotation (impactSum). breakParts reads them
     * and resets both to zero.
     */
    com.jme.math.Vector3f impactSum = new com.jme.math.Vector3f();
    com.jme.math.Vector3f maxImpactVel = new com.jme.math.Vector3f();
    com.jme.math.Vector3f tempVel = new com.jme.math.Vector3f();
    /**
     * Weight of the model (gravity times mass). It scales the wheel contact forces, float buoyancy
     * and the ground load factor.
     */
    float gravityMag = 0;
    /**
     * Multiplier on the damping force in simulateFrame. applyWheelForces sets it from how deep the
     * nose point sits below a surface whose weight is at least 100, so it takes effect on the next
     * frame.
     */
    float liftScale = 1.0f;
    /**
     * Joint parts created lazily by setupRotationalGear and setupSlideGear on their first call.
     */
    DynamicPhysicsNode mainGearNode = null;
    DynamicPhysicsNode gearBaseNode = null;
    Joint gearJoint = null;
    JointAxis gearRotAxis = null;
    TranslationalJointAxis gearSlideAxis = null;
    /**
     * Shared scratch vector holding the body's -x axis flattened onto the horizontal plane. The
     * gear contacts take it as their friction direction.
     */
    com.jme.math.Vector3f frictionDir = new com.jme.math.Vector3f();
    /**
     * When true, gear contacts in onCollision add small random roll or pitch kicks that grow with
     * speed up to 1.
     */
    boolean debugJitter = false;
    /**
     * World up expressed in body space, refreshed each frame by updateUpVector2. The wing,
     * roll-steer and autopilot terms read it.
     */
    Vector3f upVector = new Vector3f(0, 1, 0);
    /**
     * Scratch axes for the hover autopilot; refVector stays fixed at body -x and serves as the
     * reference for the angle test.
     */
    Vector3f forwardVec = new Vector3f(0, 1, 0);
    Vector3f axisX = new Vector3f(-1, 0, 0);
    Vector3f refVector = new Vector3f(-1, 0, 0);
    /**
     * Autopilot scratch values. angleDeg is reused both for an angle in degrees and for the blend
     * weights.
     */
    float angleDeg = 0;
    float hoverBlend = 0;
    /**
     * Set by attach and cleared by detach.
     */
    private boolean paused = false;
    Vector3f lastPos = null;
    Vector3f lastDir = null;
    /**
     * Wing lift magnitude divided by 9.8 and by the model mass. computeLiftDirection compares it
     * with 3 before adding extra drag.
     */
    float gForce = 0;
    float degToRad = (float) (Math.PI / 180);
    Point3f initPos = null;
    int stepCount = 0;
    /**
     * Step time accumulated by the special modes, so that their coordinate readout refreshes at
     * most once every 0.1 seconds.
     */
    float displayTimer = 0;
    /**
     * Yaw accumulated from the rudder in the special modes, at 2 radians per second of full stick.
     */
    float yawAngle = 0;
    /**
     * 1 when the last kinematic check in checkCrash reported a contact, otherwise 0. The
     * special-mode readout shows it.
     */
    float collided = 0;
    float rollOffset = 0;
    float pitchOffset = 0;
    float speedScale = 1.0f;
    float heightOffset = 0;
    float turnOffset = 0;
    /**
     * 1 while updateTilt applies its sideways pitch correction.
     */
    float stallActive = 0;
    /**
     * Mesh centres from a separate collision model file. loadObject clears it and loadObject2
     * fills it; activateCollision receives it.
     */
    Hashtable colliderTable = null;
    /**
     * Scene node used for collision, built by loadObject2 from either the collision model file or
     * the main model.
     */
    Node collisionNode = null;

    public PlaneModel3(FlightModel flightModel) {
        super(flightModel);
        // Appends the runtime class name, which may be a subclass, to the log tag.
        logTag += this.getClass().getName();
        System.out.println("=>Constrictor " + logTag);
        setTimeScale(1.0f);
        // Weight is computed once from the values planeData holds at construction, and no method
        // shown here recomputes it.
        gravityMag = planeData.gravity * planeData.modelMass;
        gravityVec = new Vector3f(0, -gravityMag, 0);
    }

    // The base-class accessors under the names this model calls them by.
    String getFlightNode() {
        // Returns the owner key that every loaderView call uses to find this model's physics body.
        return getOwner();
    }

    SuspensionModel getAirState() {
        // Returns the event buffer. simulateFrame calls its update and uses its direction,
        // negated, as the per-step movement.
        return getEventBuffer();
    }

    void attachModel(Ac3dModelLoader model) {
        // Hands the loaded model to the base class as its display node.
        setDisplayNode(model);
    }

    @Override
    public void attach() {

        try {
            System.out.println("=>PlaneModelV5 Attach " + logTag);
            // Sets up controls, places the body, pauses and rearms the crash timer, in that order.
            // Any exception is printed, so attach can leave the model partly set up.
            flightModel.hideMessage();
            // controls must exist before initModel, because initModel copies the stick state into
            // it and reads throttle hold from it.
            controls = new OrientationSnapshot(flightModel, this);
            initModel(rigidBody, this);
            suspend();
            // The crash timer's first phase lasts retryDelay, and its elapsed time starts at zero
            // before the reset.
            flightState.initialPhaseLength = flightModel.retryDelay;
            flightState.elapsed = 0;
            flightState.reset();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void detach() {
        // Clears the pause and, when the landscape has an owner, expires that owner.
        resume();
        if (getLandscape() != null && getLandscape().getOwner() != null) {
            getLandscape().getOwner().expire();
        }
    }

    @Override
    public void nextFrame(Task task) {

        try {

            // Refreshes the landscape before any of the early returns, so the scene still updates
            // while the simulation is held.
            getLandscape().refresh();

            // thrInput equal to 1 holds the simulation; nothing past the landscape refresh runs
            // this frame.
            if (flightModel.thrInput == 1) {
                return;
            }
            if (flightModel.gearPosition == 1) {
                return;
            }
            // Advances the crash timer by this frame's step; bias serves as the step length
            // throughout the class.
            flightState.update(flightModel.bias);
            if (flightState.getState() == flightState.STATE_ARMED) {
                flightModel.showMessage(flightState.label);
                if (recorder2 != null) {
                    // On the armed state the sound trigger is set and updateFactor becomes 1,
                    // which makes computeFlapForce return zero thrust from then on.
                    recorder2.crashTrigger = 1.0f;
                    planeData.updateFactor = 1.0f;
                    flightModel.lift = 1.0f;
                }
            }

            // Once the crash timer has ended, frames do nothing beyond the landscape refresh.
            if (flightState.getState() == flightState.STATE_ENDED) {
                return;
            }

            if (flightState.getState() == flightState.STATE_LOAD) {

                // The load state rebuilds the landscape with the current sky, park and model paths
                // and skips the simulation this frame.
                SceneUtil.loadLandscape(flightModel, flightModel.skyPath,
                        flightModel.parkName, flightModel.modelsAltPath,
                        flightModel.defaultModel, true);

                return;
            }

            // A task of kind KIND_SLOT_14 reloads the landscape, unless the crash timer is in its
            // settle state; then it re-places the model through initModel instead.
            if (task != null && task.kind == Task.KIND_SLOT_14) {

                if (flightState.getState() != flightState.STATE_SETTLE) {
                    SceneUtil.loadLandscape(flightModel, flightModel.skyPath,
                            flightModel.parkName, flightModel.modelsAltPath,
                            flightModel.defaultModel, true);
                    return;
                }
                initModel(rigidBody, this);
            }

            // Records the pose before the modelLoaded2 check, so recorder2 must already exist from
            // a load.
            recordState(); // save flight record/replay info

            // The flag is cleared before saving, so one change leads to one parameter write.
            if (flightModel.dataTask.servoSettingsChanged == 1) {
                flightModel.dataTask.servoSettingsChanged = 0;
                saveParams();
            }

            // The stick values are copied once per frame, before either branch reads them.
            controls.copyFromSource();

            if (!modelLoaded2)
                return;

            // Any positive specialMode moves the model kinematically and skips the aerodynamic
            // model.
            if (planeData.specialMode > 0) {
                stepPhysics();

            } else {
                simulateFrame(flightModel, task, rigidBody, controls);
            }

            // Pushes the float state to the landscape and refreshes it again, so the scene shows
            // this frame's result.
            getLandscape().setFloats(flightModel.ui.getFloatState());
            getLandscape().refresh();

        } catch (Exception ex) {
            // Errors during a frame are logged and the frame is skipped
            ex.printStackTrace();
        }

    }

    private void stepPhysics() {

        // checkCrash moves the pose for the active mode and runs the kinematic collision test. The
        // rotation rates left in scratchPoint and the new predicted position are then applied to
        // the body.
        checkCrash();
        // smoothing follows idle-up while in a special mode. simulateFrame resets it and calls
        // updateSimulationState once on the first normal frame after that.
        if (controls.idleUp == 1) {
            flightModel.smoothing = 1;
        } else {
            flightModel.smoothing = 0;
        }
        flightModel.mainMenu.updateSimulationState();
        rigidBody.rotate(rigidBody.scratchPoint);
        rigidBody.setPosition(rigidBody.predictedPosition);
    }

    /**
     * Moves the model
     */
    private void simulateFrame(FlightModel flight, Task task,
            RigidBody rigidBody, OrientationSnapshot controls) {

        // Resets the smoothing flag that stepPhysics may have left set, and tells the main menu
        // once.
        if (flight.smoothing == 1) {
            flight.smoothing = 0;
            flight.mainMenu.updateSimulationState();
        }

        // Check loc data
        flight.ailInput = flight.mainMenu.getGroundLevel(
                rigidBody.predictedPosition);

        // Load factor from the ground force estimate; it must be updated before applyWingForces
        // reads wingLoad.
        wingLoad = samplePlaneGround(rigidBody.predictedPosition);
        // Displacement since the last position divided by the step gives a velocity. For example,
        // moving 0.2 in x over a 0.01 step gives heading.x = 20.
        rigidBody.heading.x = rigidBody.predictedPosition.x
                - rigidBody.lastPosition.x;
        rigidBody.heading.y = rigidBody.predictedPosition.y
                - rigidBody.lastPosition.y;
        rigidBody.heading.z = rigidBody.predictedPosition.z
                - rigidBody.lastPosition.z;
        rigidBody.heading.scale(1 / flight.bias);

        rigidBody.speed = (float) Math
                .sqrt(rigidBody.heading.x * rigidBody.heading.x
                        + rigidBody.heading.y * rigidBody.heading.y
                        + rigidBody.heading.z * rigidBody.heading.z);

        // The damping force points against the motion as a unit vector scaled by liftScale. For
        // example, liftScale 4 gives a damping force of length 4 opposite the heading.
        rigidBody.dampingForce.x = -rigidBody.heading.x;
        rigidBody.dampingForce.y = -rigidBody.heading.y;
        rigidBody.dampingForce.z = -rigidBody.heading.z;
        mathUtil.normalize(rigidBody.dampingForce);
        rigidBody.dampingForce.scale(liftScale);

        // Surface parameters are reset, the body-space up vector is refreshed and the deflections
        // are set before any surface computes its forces, because the force methods read all
        // three.
        resetWingParams();
        updateUpVector2();
        applyControlSurfaces(controls);
        updateStability();

        if (planeData.elevCompFlag != 0) {
            applyPitchAssist();
        }

        // Copies the previous frame's thrust into the impulse before computeFlapForce overwrites
        // windVelocity.
        syncWind();

        // Thrust, wing torques, lift, body force, elevator and rudder run in this order. Each of
        // applyWingForces, applyElevatorLoad and applyRudderForce first scales one axis of
        // angularTarget by its inertia coefficient, and later steps add to what earlier ones left.
        computeFlapForce(windVelocity);
        applyWingForces();
        computeLiftDirection();
        updateBodyVel();
        applyElevatorLoad();
        applyRudderForce();

        // Optional effects from the aircraft parameters each add to one axis of angularTarget.
        if (planeData.dihedralFlag != 0) {
            applyRollSteer(rigidBody);
        }

        if (planeData.highWingFlag != 0) {
            applyWingDamping(rigidBody);
        }

        if (planeData.tRolFlag != 0) {
            applyYawAssist();
        }

        // Limit rotation rate
        if (rigidBody.angularTarget.x > planeData.maxRolRate) {
            rigidBody.angularTarget.x = planeData.maxRolRate;
        }
        if (rigidBody.angularTarget.x < -planeData.maxRolRate) {
            rigidBody.angularTarget.x = -planeData.maxRolRate;
        }
        if (rigidBody.angularTarget.y > planeData.maxRotRate) {
            rigidBody.angularTarget.y = planeData.maxRotRate;
        }
        if (rigidBody.angularTarget.y < -planeData.maxRotRate) {
            rigidBody.angularTarget.y = -planeData.maxRotRate;
        }
        if (rigidBody.angularTarget.z > planeData.maxTumbleRate) {
            rigidBody.angularTarget.z = planeData.maxTumbleRate;
        }
        if (rigidBody.angularTarget.z < -planeData.maxTumbleRate) {
            rigidBody.angularTarget.z = -planeData.maxTumbleRate;
        }

        // Part breakage uses the impacts onCollision recorded during the previous physics step,
        // before applyForces steps the world again.
        breakParts(task);
        applyForces(task);

        // The event buffer's direction, negated and multiplied by the step, moves the predicted
        // position.
        getAirState().update(flight);
        rigidBody.gravity.set(getAirState().direction);
        rigidBody.gravity.scale(-1);

        // Move the model as calculated
        rigidBody.predictedPosition.x += rigidBody.gravity.x * flight.bias;
        rigidBody.predictedPosition.y += rigidBody.gravity.y * flight.bias;
        rigidBody.predictedPosition.z += rigidBody.gravity.z * flight.bias;

        // The autopilot writes fallback stick values that the next frame's inputs can use.
        applyAutoPilot();
    }

    private void setupRotationalGear() {

        // Builds the joint between the body and its "maingear" part only on the first call. Later
        // calls only reset the axis limits.
        if (gearBaseNode == null) {
            gearBaseNode = flightModel.loaderView
                    .findBody(getFlightNode());
            mainGearNode = flightModel.loaderView.findPart(
                    getFlightNode(), "maingear", 1.0f);
            gearJoint = flightModel.loaderView.getJointFactory()
                    .createJoint();
            if (gearBaseNode == null) {
                return;
            }
            if (mainGearNode == null) {
                return;
            }
            gearJoint.attach(gearBaseNode, mainGearNode);
            gearRotAxis = gearJoint.createRotationalAxis();
            com.jme.math.Vector3f worldAxis = new com.jme.math.Vector3f(
                    0f, 0f, 1f);

            // The joint axis is the body's local z axis rotated into world space by the body's
            // current rotation.
            worldAxis = gearBaseNode.getLocalRotation().toRotationMatrix()
                    .mult(worldAxis);
            gearRotAxis.setDirection(worldAxis);
            // The motor drives the axis at -100 with acceleration 10, and the joint breaks above a
            // torque of 80 or a linear force of 100000.
            gearRotAxis.setDesiredVelocity(-100);
            gearRotAxis.setAvailableAcceleration(10f);
            gearJoint.setBreakingTorque(80f);
            gearJoint.setBreakingLinearForce(100000f);
            gearJoint.setAnchor(new com.jme.math.Vector3f(-0f, -0.17f, 0f));
        }
        // Limits the rotation to the range 0 to 0.62831855 on every call.
        gearRotAxis.setPositionMinimum(0f);
        gearRotAxis.setPositionMaximum(0.62831855f);
        System.out.println("flightMode=" + flightModel.dataTask.aileronSwitch);

    }

    private void setupSlideGear() {

        // Same lazy set-up as setupRotationalGear, but with a sliding axis along the body's local
        // y, limited to -0.01 to 0.11.
        if (gearBaseNode == null) {
            gearBaseNode = flightModel.loaderView
                    .findBody(getFlightNode());
            mainGearNode = flightModel.loaderView.findPart(
                    getFlightNode(), "maingear", 1.0f);
            gearJoint = flightModel.loaderView.getJointFactory()
                    .createJoint();
            if (gearBaseNode == null) {
                return;
            }
            if (mainGearNode == null) {
                return;
            }
            gearJoint.attach(gearBaseNode, mainGearNode);
            gearSlideAxis = gearJoint.createTranslationalAxis();
            com.jme.math.Vector3f worldAxis = new com.jme.math.Vector3f(
                    0f, 1f, 0f);

            worldAxis = gearBaseNode.getLocalRotation().toRotationMatrix()
                    .mult(worldAxis);
            gearSlideAxis.setDirection(worldAxis);
            gearSlideAxis.setPositionMinimum(-0.01f);
            gearSlideAxis.setPositionMaximum(0.11f);
            gearJoint
                    .setAnchor(new com.jme.math.Vector3f(-0.13f, -0.07f, 0f));
        }
        // The slide motor settings are applied on every call.
        gearSlideAxis.setDesiredVelocity(1f);
        gearSlideAxis.setAvailableAcceleration(130f);
    }

    private void applyForces(Task task) {

        // Everything here runs only while the physics engine accepts the body. activateCollision
        // receives the mass, the collision node and the mesh centres.
        if (flightModel.loaderView.activateCollision(getFlightNode(), collisionNode,
                planeData.modelMass * 1.0f, colliderTable, this)) {

            // Retractable gear follows the throttle hold switch
            if (planeData.retractType == 1 && planeData.spareGain != 2) {
                if (controls.throttleHold == 0) {
                    planeData.spareGain = 1;

                } else {
                    planeData.spareGain = 0;
                }
            }

            // Rescales the angular targets to a 0.01 reference step. At bias 0.02 they double, and
            // at 0.01 they stay the same.
            rigidBody.angularTarget.scale(flightModel.bias / 0.01f);
            // Steps the world first. The forces added below therefore act during the next
            // stepWorld call.
            flightModel.loaderView.stepWorld(getFlightNode(),
                    flightModel.bias * 1.0f);

            flightModel.loaderView.attachBody(getFlightNode(),
                    rigidBody);
            flightModel.loaderView.findBody(getFlightNode())
                    .getLinearVelocity(linearVel);
            linearVelCopy.x = linearVel.x;
            linearVelCopy.y = linearVel.y;
            linearVelCopy.z = linearVel.z;
            rigidBody.getInverseRotation().transform(linearVelCopy);
            // verticalVelocity receives the full world-space linear velocity. The gear contact
            // code uses its length as the ground speed.
            rigidBody.verticalVelocity.set(linearVel.x, linearVel.y, linearVel.z);
            flightModel.loaderView.findBody(getFlightNode())
                    .getAngularVelocity(angularVel);
            // Angular velocity rotated into body space; it sets the angular targets at the end of
            // this method.
            angularVelCopy.set(angularVel.x, angularVel.y, angularVel.z);
            rigidBody.getInverseRotation().transform(angularVelCopy);

            // Horizontal forward direction for the friction of later contacts.
            Vector3f retractVec = new Vector3f(-1, 0, 0);
            rigidBody.getRotation().transform(retractVec);
            frictionDir.x = retractVec.x;
            frictionDir.y = 0;
            frictionDir.z = retractVec.z;
            com.jme.math.Vector3f totalForce = new com.jme.math.Vector3f();

            // x != x holds only for NaN. Such components are set to zero so one bad value cannot
            // reach the physics body.
            if (rigidBody.dampingForce.x != rigidBody.dampingForce.x) {
                rigidBody.dampingForce.x = 0;
            }
            if (rigidBody.dampingForce.y != rigidBody.dampingForce.y) {
                rigidBody.dampingForce.y = 0;
            }
            if (rigidBody.dampingForce.z != rigidBody.dampingForce.z) {
                rigidBody.dampingForce.z = 0;
            }

            // Sum of thrust, wing force, body force and damping, applied at offset zero, so it
            // pushes without turning.
            totalForce.x = windVelocity.x + sumForce.x + dragForce.x
                    + rigidBody.dampingForce.x;
            totalForce.y = windVelocity.y + sumForce.y + dragForce.y
                    + rigidBody.dampingForce.y;
            totalForce.z = windVelocity.z + sumForce.z + dragForce.z
                    + rigidBody.dampingForce.z;

            flightModel.loaderView.findBody(getFlightNode()).addForce(
                    totalForce,
                    new com.jme.math.Vector3f(0, 0, 0));

            float smoothing = 0;
            Vector3f forceAxis = new Vector3f();

            float gravity = gravityMag;
            float invStep = 1.0f / flightModel.bias;
            // The pitch target becomes a pair of equal and opposite body-y forces at +x and -x,
            // rotated into world space. This forms a couple that turns the body without a net
            // push. A target of 0.05 gives forces of 5 and -5.
            float desVelocity = rigidBody.angularTarget.z * 100f;
            rigidBody.angularTarget.z = 0;
            forceAxis = new Vector3f(0, desVelocity, 0);
            Vector3f offsetAxis = new Vector3f(1, 0, 0);
            rigidBody.getRotation().transform(forceAxis);
            totalForce.set(forceAxis.x, forceAxis.y, forceAxis.z);
            com.jme.math.Vector3f newAxis = new com.jme.math.Vector3f(
                    offsetAxis.x, offsetAxis.y, offsetAxis.z);
            flightModel.loaderView.findBody(getFlightNode()).addForce(
                    totalForce, newAxis);

            forceAxis = new Vector3f(0, -desVelocity, 0);
            offsetAxis = new Vector3f(-1, 0, 0);
            rigidBody.getRotation().transform(forceAxis);
            totalForce.set(forceAxis.x, forceAxis.y, forceAxis.z);
            newAxis = new com.jme.math.Vector3f(offsetAxis.x,
                    offsetAxis.y, offsetAxis.z);
            flightModel.loaderView.findBody(getFlightNode()).addForce(
                    totalForce, newAxis);

            // The roll target becomes the same kind of couple, with body-y forces at -z and +z.
            desVelocity = rigidBody.angularTarget.x * 100f;
            rigidBody.angularTarget.x = 0;
            forceAxis = new Vector3f(0, desVelocity, 0);
            offsetAxis = new Vector3f(0, 0, -1);
            rigidBody.getRotation().transform(forceAxis);
            totalForce.set(forceAxis.x, forceAxis.y, forceAxis.z);
            newAxis = new com.jme.math.Vector3f(offsetAxis.x,
                    offsetAxis.y, offsetAxis.z);
            flightModel.loaderView.findBody(getFlightNode()).addForce(
                    totalForce, newAxis);

            forceAxis = new Vector3f(0, -desVelocity, 0);
            offsetAxis = new Vector3f(0, 0, 1);
            rigidBody.getRotation().transform(forceAxis);
            totalForce.set(forceAxis.x, forceAxis.y, forceAxis.z);
            newAxis = new com.jme.math.Vector3f(offsetAxis.x,
                    offsetAxis.y, offsetAxis.z);
            flightModel.loaderView.findBody(getFlightNode()).addForce(
                    totalForce, newAxis);

            // The yaw target becomes a single body-z force at the +x offset.
            desVelocity = rigidBody.angularTarget.y * 100f;
            rigidBody.angularTarget.y = 0;
            forceAxis = new Vector3f(0, 0, -desVelocity);
            offsetAxis = new Vector3f(1, 0, 0);
            rigidBody.getRotation().transform(forceAxis);
            totalForce.set(forceAxis.x, forceAxis.y, forceAxis.z);
            newAxis = new com.jme.math.Vector3f(offsetAxis.x,
                    offsetAxis.y, offsetAxis.z);
            flightModel.loaderView.findBody(getFlightNode()).addForce(
                    totalForce, newAxis);

            // Each target restarts from the negated body angular rate times the step. The next
            // frame's inertia coefficients scale this before new torques are added.
            rigidBody.angularTarget.x = -angularVelCopy.x * flightModel.bias;
            rigidBody.angularTarget.y = -angularVelCopy.y * flightModel.bias;
            rigidBody.angularTarget.z = -angularVelCopy.z * flightModel.bias;

            // Ground contact and buoyancy forces are added after the aerodynamic ones, so they
            // also act in the next step.
            applyWheelForces();

        }
    }

    /**
     * Applies ground contact forces at the sample points and float buoyancy
     */
    private void applyWheelForces() {

        // Resets the per-step contact summary. spareOffset becomes 1 if any point has a contact
        // distance under 100, spareScale becomes 1 if any point lies below a surface with weight
        // 100 or more, and spareLimit tracks the lowest point height.
        float pointHeight = 0;
        planeData.spareOffset = 0;
        planeData.spareScale = 0;
        planeData.spareLimit = 999999;

        Matrix4f matrix = rigidBody.getWorldMatrix();

        // Sample all points
        for (int i = 0; i < planeData.pointCount; i++) {

            // Each contact point is moved into world space with the current world matrix, and the
            // height and contact distance below it are sampled.
            planeData.initialPoints[i] = new Point3f();
            planeData.initialPoints[i].set(planeData.points[i]);
            matrix.transform(planeData.initialPoints[i]);

            pointHeight = flightModel.mainMenu.groundManager
                    .getHeightAt(planeData.initialPoints[i]);
            planeData.pointScalars[i] = pointHeight;
            planeData.pointWeights[i] = flightModel.mainMenu.groundManager.getContactDistance();
            if (planeData.pointWeights[i] < 100) {
                planeData.spareOffset = 1;
            }
            if (planeData.spareLimit > pointHeight) {
                planeData.spareLimit = pointHeight;
            }
            if (pointHeight < 0) {
                // Check material
                if (planeData.pointWeights[i] >= 100) {
                    planeData.spareScale = 1;
                }
            }

        }

        // The first point's height is stored as the ground offset shown in the settings.
        planeData.settings.groundOffset = planeData.pointScalars[0];

        // A nose point below a surface with weight 100 or more multiplies the damping force by
        // speed. For example, with a heading length of 0.1, it gives 15 when deeper than 1 and 2
        // when between 0 and 1.
        liftScale = 1.0f;
        if (planeData.pointScalars[planeData.noseTipIdx] < -1) {
            // Check material
            if (planeData.pointWeights[planeData.noseTipIdx] >= 100) {
                liftScale = Math.abs(rigidBody.heading.length()) * 150f;
            }
        } else if (planeData.pointScalars[planeData.noseTipIdx] < 0) {
            // Check material
            if (planeData.pointWeights[planeData.noseTipIdx] >= 100) {
                liftScale = Math.abs(rigidBody.heading.length()) * 20f;
            }
        }

        // Floats double the damping multiplier.
        if (planeData.useFloats == 1) {
            liftScale *= 2f;
        }
        com.jme.math.Vector3f liftVec2 = new com.jme.math.Vector3f();
        com.jme.math.Vector3f center = new com.jme.math.Vector3f();
        float frontPointHeight = 0;
        float backPointHeight = 0;
        float sideHeightFactor = 0;
        int sideHeightIdx = 0;
        Vector3f sideVec = new Vector3f();

        // Horizontal drag from the last physics velocity. Floats use the gear drag coefficients,
        // otherwise the body crash drag with a smaller x factor.
        if (planeData.useFloats == 1) {
            sideVec.z = -linearVel.z * planeData.gearSideDrag * 0.1f;
            sideVec.x = -linearVel.x * planeData.gearDrag * 0.1f;
        } else {
            sideVec.z = -linearVel.z * planeData.bodyCrashDrag * 0.1f;
            sideVec.x = -linearVel.x * planeData.bodyCrashDrag * 0.05f;

        }

        // The right wing tip pushes up only when it is below a surface with weight 100 or more.
        // Depth is capped at 0.05, so the force is at most 1.5 times the weight. A depth of 0.02
        // gives 0.4 × 1.5 = 0.6 of the weight.
        int sideIndex = planeData.rWingTipIdx;
        pointHeight = planeData.pointScalars[sideIndex];
        float groundWeight = planeData.pointWeights[sideIndex];
        if (pointHeight < 0) {
            // Check material
            if (groundWeight >= 100) {
                if (-pointHeight > 0.05f) {
                    pointHeight = -0.05f;
                }
                liftVec2.set(sideVec.x,
                        sideVec.y - pointHeight / 0.05f * gravityMag * 1.5f,
                        sideVec.z);
                center.set(planeData.points[sideIndex].x, planeData.points[sideIndex].y,
                        planeData.points[sideIndex].z);
                flightModel.loaderView.findBody(getFlightNode()).addForce(liftVec2, center);
            }
        }

        // The left wing tip uses the same contact rule as the right one.
        sideIndex = planeData.lWingTipIdx;
        pointHeight = planeData.pointScalars[sideIndex];
        groundWeight = planeData.pointWeights[sideIndex];

        if (pointHeight < 0) {
            // Check material
            if (groundWeight >= 100) {
                if (-pointHeight > 0.05f) {
                    pointHeight = -0.05f;
                }
                liftVec2.set(sideVec.x,
                        sideVec.y - pointHeight / 0.05f * gravityMag * 1.5f,
                        sideVec.z);
                center.set(planeData.points[sideIndex].x, planeData.points[sideIndex].y,
                        planeData.points[sideIndex].z);
                flightModel.loaderView.findBody(getFlightNode()).addForce(liftVec2, center);
            }
        }

        // Front point

        sideIndex = planeData.noseTipIdx;
        pointHeight = planeData.pointScalars[sideIndex];
        groundWeight = planeData.pointWeights[sideIndex];

        // The nose uses the same contact rule with a gain of 0.2 instead of 1.5.
        if (pointHeight < 0) {
            // Check material
            if (groundWeight >= 100) {
                if (-pointHeight > 0.05f) {
                    pointHeight = -0.05f;
                }
                liftVec2.set(sideVec.x,
                        sideVec.y - pointHeight / 0.05f * gravityMag * 0.2f,
                        sideVec.z);
                center.set(planeData.points[sideIndex].x, planeData.points[sideIndex].y,
                        planeData.points[sideIndex].z);
                flightModel.loaderView.findBody(getFlightNode()).addForce(liftVec2, center);

                // The first nose contact during the settle state advances the crash timer out of
                // it.
                if (flightState.getState() == flightState.STATE_SETTLE) {
                    flightState.advance();              // Found the surface, leave the settle state
                }
            }
        }

        // Back point
        sideIndex = planeData.tailEndIdx;
        pointHeight = planeData.pointScalars[sideIndex];
        groundWeight = planeData.pointWeights[sideIndex];
        // The tail uses the same contact rule with a gain of 0.5.
        if (pointHeight < 0) {
            // Check material
            if (groundWeight >= 100) {
                if (-pointHeight > 0.05f) {
                    pointHeight = -0.05f;
                }
                liftVec2.set(sideVec.x,
                        sideVec.y - pointHeight / 0.05f * gravityMag * 0.5f,
                        sideVec.z);
                center.set(planeData.points[sideIndex].x, planeData.points[sideIndex].y,
                        planeData.points[sideIndex].z);
                flightModel.loaderView.findBody(getFlightNode()).addForce(liftVec2, center);
            }
        }

        // Without floats, only the four contact points above apply.
        if (planeData.useFloats == 0) {
            return;
        }

        // Floats

        // Front left
        int pointIdx = planeData.flWheelIdx;
        pointHeight = planeData.pointScalars[pointIdx];
        // Each float point adds buoyancy from computeLift when it is below a surface with weight
        // 100 or more. The tail float gets buoyancy without the drag terms.
        float lift = computeLift(pointHeight);
        groundWeight = planeData.pointWeights[pointIdx];

        if (lift > 0 && groundWeight >= 100) {

            liftVec2.set(sideVec.x, sideVec.y + lift, sideVec.z);
            center.set(planeData.points[pointIdx].x, planeData.points[pointIdx].y,
                    planeData.points[pointIdx].z);
            flightModel.loaderView.findBody(getFlightNode()).addForce(liftVec2, center);
        }

        // Front right
        pointIdx = planeData.frWheelIdx;
        pointHeight = planeData.pointScalars[pointIdx];
        lift = computeLift(pointHeight);
        groundWeight = planeData.pointWeights[pointIdx];

        if (lift > 0 && groundWeight >= 100) {

            liftVec2.set(sideVec.x, sideVec.y + lift, sideVec.z);
            center.set(planeData.points[pointIdx].x, planeData.points[pointIdx].y,
                    planeData.points[pointIdx].z);
            flightModel.loaderView.findBody(getFlightNode()).addForce(liftVec2, center);

        }

        // Tail
        pointIdx = planeData.tWheelIdx;
        pointHeight = planeData.pointScalars[pointIdx];
        lift = computeLift(pointHeight);
        groundWeight = planeData.pointWeights[pointIdx];

        if (lift > 0 && groundWeight >= 100) {

            liftVec2.set(0, lift, 0);
            center.set(planeData.points[pointIdx].x, planeData.points[pointIdx].y,
                    planeData.points[pointIdx].z);

            flightModel.loaderView.findBody(getFlightNode()).addForce(liftVec2, center);

        }

    }

    float computeLift(float in) {

        // Immersion is floatsOffset minus the point height, clamped to 0 to floatsHeight, then
        // turned into a fraction of floatsHeight times the weight and volume units. With offset
        // 0.1, height -0.05 and floatsHeight 0.2, the immersion is 0.15, giving 0.75 × weight ×
        // units. A point above the offset gives zero.
        float result = -in + planeData.floatsOffset;
        if (result < 0) {
            return 0;
        }
        if (result > planeData.floatsHeight) {
            result = planeData.floatsHeight;
        }
        result = result / planeData.floatsHeight
                * gravityMag * planeData.floatsVolumeUnits;
        return result;
    }

    /**
     * Initialize position and speed
     */
    public void placeAtInit(RigidBody rigidBody) {
        System.out.println("set init model coordinates");

        // Copies the rigid body's position, rotation and velocity into the physics body, but only
        // if the engine accepts it. The position history is cleared at the same time.
        if (flightModel.loaderView.activateCollision(getFlightNode(), collisionNode,
                planeData.modelMass * 1.0f, colliderTable, this)) {
            System.out.println("set init model coordinates - odeActivated is true");

            flightModel.loaderView.setNodePosition(getFlightNode(), rigidBody.predictedPosition.x,
                    rigidBody.predictedPosition.y, rigidBody.predictedPosition.z);
            flightModel.loaderView.setNodeRotation(getFlightNode(),
                    CameraController.fromJmeMatrix3(rigidBody.getRotation()));
            flightModel.loaderView.findBody(getFlightNode()).setLinearVelocity(
                    new com.jme.math.Vector3f(rigidBody.velocity.x, rigidBody.velocity.y,
                    rigidBody.velocity.z));
            groundSamples.clear();
        }

    }

    MotionState findPartById(float action) {

        // Part ids are compared as whole numbers, and 0 means no link. The first part whose posX
        // equals the id is returned.
        int id = (int) action;
        if (id == 0) {
            return null;
        }
        for (int i = 0; i < planeData.breakParts.length; i++) {
            if (planeData.breakParts[i].getPosX() == (float) id) {
                return planeData.breakParts[i];
            }
        }
        return null;
    }

    private DynamicPhysicsNode removePart(MotionState part, int depth) {

        System.out.println("Action REMOVE on part: " + part.getName()
                + " pos=" + rigidBody.predictedPosition);
        // Link chains are followed at most five levels deep, so a loop in the posY/posZ links
        // cannot recurse forever.
        if (depth > 5) {
            return null;
        }
        // Looks up the part's physics node by name and friction, marks it broken (drag 1) and
        // advances the crash timer once per part.
        DynamicPhysicsNode node = flightModel.loaderView.findPart(
                getFlightNode(), part.getName(), part.getFriction());
        part.setDrag(1);
        flightState.advance();              // New part broke

        MotionState member = null;
        // Linked parts named by posY and posZ break along with this one. Their nodes are not
        // returned.
        if (part.getPosY() > 0) {
            member = findPartById(part.getPosY());
        }
        if (member != null) {
            removePart(member, depth + 1);
        }

        member = null;
        if (part.getPosZ() > 0) {
            member = findPartById(part.getPosZ());
        }
        if (member != null) {
            removePart(member, depth + 1);
        }
        return node;
    }

    /**
     * Checks parts for stress, removes if collision/stress high
     */
    private void breakParts(Task task) {

        DynamicPhysicsNode pNode = null;
        MotionState part = null;

        for (int i = 0; i < planeData.breakParts.length; i++) {

            // Check impacts for prop disk to break off prop

            part = planeData.breakParts[i];
            // A vertical impact faster than vertCrashSpeed marks every part with density 10 as
            // hit.
            if (Math.abs(maxImpactVel.y) > planeData.vertCrashSpeed) {
                if (part.getDensity() == 10.0f) {
                    part.setHeading(1);
                }
            }

            // A hit part with density 10 that is not yet broken is removed from the scene outright
            // rather than released as a loose body.
            if (part.getHeading() == 1) {
                if (part.getDrag() == 0) {
                    if (part.getDensity() == 10.0f) {
                        System.out.println("REMOVE propdisk: Action REMOVE on part: " + part.getName()
                                + " pos=" + rigidBody.predictedPosition);

                        flightModel.loaderView.removeNode(getFlightNode(), part.getName());
                        part.setDrag(1);

                        flightState.advance();
                    }
                }
            }
        }

        for (int i = 0; i < planeData.breakParts.length; i++) {

            // Check overall plane breaking out
            part = planeData.breakParts[i];
            // While the crash timer is armed, any impact faster than a part's sizeZ breaks every
            // unbroken part except those with density 10. Each broken node is thrown with a random
            // spin and an upward velocity between 6 and 16.
            if (flightState.getState() == flightState.STATE_ARMED && maxImpactVel.length() > part.getSizeZ()) {
                if (part.getDrag() == 0) {
                    if (part.getDensity() != 10.0) {
                        pNode = removePart(part, 0);
                        if (pNode != null) {
                            pNode.setAngularVelocity((new com.jme.math.Vector3f((float) Math.random() * 6f,
                                    6f + (float) Math.random() * 10f, (float) Math.random() * 6f)));
                            pNode.setLinearVelocity(new com.jme.math.Vector3f((float) Math.random() * 6f,
                                    6f + (float) Math.random() * 10f, (float) Math.random() * 6f));
                        }
                        part.setDrag(1);
                    }
                }
            }

            if (part.getHeading() == 1) {
                if (part.getDrag() == 0) {
                    if (part.getDensity() == 1.0) {
                        // A hit part with density 1 breaks when its horizontal speed exceeds
                        // sizeX, its vertical speed exceeds sizeY, or the contact force stored in
                        // angle exceeds radius times a factor. The factor is 4 when both speeds
                        // are under 0.3, so a radius of 10 then allows a force of 40.
                        float force = part.getVerticalSpeed();
                        float speed = part.getHorizontalSpeed();
                        float personalFactor = 1;                         // Slow contacts tolerate more
                        if (speed < 0.3f && force < 0.3f) {
                            personalFactor = 4.0f;
                        }

                        if (speed > part.getSizeX() || force > part.getSizeY()
                                || part.getAngle() > part.getRadius() * personalFactor) {
                            System.out.println("Action REMOVE on part: " + part.getName());

                            pNode = removePart(part, 0);
                            if (pNode != null) {
                                pNode.setAngularVelocity((new com.jme.math.Vector3f((float) Math.random() * 6f,
                                        6f + (float) Math.random() * 10f, (float) Math.random() * 6f)));
                                pNode.setLinearVelocity(new com.jme.math.Vector3f((float) Math.random() * 6f,
                                        6f + (float) Math.random() * 10f, (float) Math.random() * 6f));

                            }

                        }
                    }
                }

                // Clear the contact flag for the next step
                part.setHeading(0);

            }

        }

        // Clears the impacts and the surface flag so the next physics step starts its record
        // fresh.
        impactSum.set(0, 0, 0);
        maxImpactVel.set(0, 0, 0);
        planeData.spareScale = 0;
    }

    /**
     * Contacts are not ignored by default
     */
    @Override
    public boolean onContact(PendingContact contact) {

        // Every contact the engine proposes is kept.
        contact.setIgnored(false);
        return (true);
    }

    /**
     * Sets up gear contacts and records impacts on breakable parts
     */
    @Override
    public boolean onCollision(PendingContact contact, DynamicPhysicsNode n1,
            PhysicsCollisionGeometry g1, PhysicsNode n2,
            PhysicsCollisionGeometry g2) {

        // Without a part table no contact is handled, and false is returned.
        if (planeData.breakParts == null) {
            return (false);
        }

        // Main gear contacts are ignored while the gear is retracted (spareGain 1). Otherwise they
        // bounce and get more friction sideways than forward. A main gear contact then continues
        // to the ground type and part checks below.
        if (g1.getName().indexOf("maingear") == 0) {
            if (planeData.spareGain == 1) {
                contact.setIgnored(true);
                return (true);

            } else {
                contact.setIgnored(false);
                contact.setBounce(0.6f);
                contact.setMu(0.1f);
                contact.setMuOrthogonal(1.6f);
                contact.setSpringConstant(0.01f);

                // Get local forward
                Vector3f retractVec = new Vector3f(-1, 0, 0);
                rigidBody.getRotation().transform(retractVec);
                frictionDir.x = retractVec.x;
                frictionDir.y = 0;
                frictionDir.z = retractVec.z;
                contact.setFrictionDirection(frictionDir);
                if (debugJitter) {
                    float len = rigidBody.verticalVelocity.length();
                    if (len < 0.01f) {
                        len = 0.0f;
                    }
                    if (len > 1) {
                        len = 1;
                    }
                    float ratio = len / 1.0f;
                    // Random jitter on the contact
                    float chance = 0.1f;
                    float doSpin = 1;
                    if (Math.random() < 0.5) {
                        doSpin = -1;
                    }
                    if (Math.random() < chance) {
                        rigidBody.angularTarget.x = doSpin * 0.2f * ratio;
                    }
                }
            }
        }

        if (g1.getName().equals("tailgear")) {
            if (planeData.spareGain == 1) {
                contact.setIgnored(true);
                return (true);

            } else {
                contact.setBounce(0.8f);
                contact.setMu(0.1f);
                contact.setMuOrthogonal(0.8f);

                // Get local forward
                Vector3f retractVec = new Vector3f(-1, 0, -1 * controls.rudder);
                rigidBody.getRotation().transform(retractVec);
                frictionDir.x = retractVec.x;
                frictionDir.y = 0;
                frictionDir.z = retractVec.z;
                contact.setFrictionDirection(frictionDir);
                rigidBody.angularTarget.y = controls.rudder
                        * rigidBody.verticalVelocity.length() * flightModel.bias;

                if (debugJitter) {
                    float len = rigidBody.verticalVelocity.length();
                    if (len < 0.01f) {
                        len = 0.0f;
                    }
                    if (len > 1) {
                        len = 1;
                    }
                    float ratio = len / 1.0f;
                    float chance = 0.05f;

                    if (Math.random() < chance) {
                        rigidBody.angularTarget.z = 0.2f * ratio;
                    }
                }
            }
        }

        if (g1.getName().equals("nosegear")) {
            if (planeData.spareGain == 1) {
                contact.setIgnored(true);
                return (true);

            } else {
                contact.setBounce(0.8f);
                contact.setMu(0.1f);
                contact.setMuOrthogonal(0.8f);

                // Get local forward
                Vector3f retractVec = new Vector3f(-1, 0, 1 * controls.rudder);
                rigidBody.getRotation().transform(retractVec);
                frictionDir.x = retractVec.x;
                frictionDir.y = 0;
                frictionDir.z = retractVec.z;
                contact.setFrictionDirection(frictionDir);
                rigidBody.angularTarget.y = controls.rudder
                        * rigidBody.verticalVelocity.length() * flightModel.bias * 0.1f;

                if (debugJitter) {
                    float len = rigidBody.verticalVelocity.length();
                    if (len < 0.01f) {
                        len = 0.0f;
                    }
                    if (len > 1) {
                        len = 1;
                    }
                    float ratio = len / 1.0f;
                    float chance = 0.1f;

                    if (Math.random() < chance) {
                        rigidBody.angularTarget.z = -0.2f * ratio;
                    }
                }
            }
        }

        // Contacts with ground types of weight 100 or more are ignored by the physics engine and
        // only flag spareScale. Their support comes from the buoyancy terms in applyWheelForces.
        if (g2.getName().indexOf("GroundType") == 0
                && Landscape.getGroundType(g2) >= 100) {
            contact.setIgnored(true);
            planeData.spareScale = 1;
            return (true);
        }

        boolean impactOk = false;

        // Check if part/obj involved with impact
        for (int i = 0; i < planeData.breakParts.length; i++) {

            if (g1.getName().equals(planeData.breakParts[i].getName())) {
                planeData.breakParts[i].setHeading(1);
                planeData.breakParts[i].setAngle(
                        n1.getForce(null).length());

                planeData.breakParts[i].setVelocity(n1.getWorldRotation()
                        .toRotationMatrix().mult(
                        n1.getLinearVelocity(null)));

                planeData.breakParts[i].setSpin(rigidBody.verticalVelocity.length());

                if (planeData.breakParts[i].getDensity() == 10.0f) {
                    impactOk = true;
                }
                if (planeData.breakParts[i].getDensity() == 11.0f) {
                    impactOk = true;
                }
                if (planeData.breakParts[i].getDensity() == 12.0f) {
                    impactOk = true;
                }
            }
        }

        contact.setIgnored(impactOk);
        tempVel = n1.getLinearVelocity(null);

        // Keeps only the fastest contact velocity of the step, together with its rotated form, for
        // breakParts.
        if (maxImpactVel.length() < tempVel.length()) {
            maxImpactVel.set(tempVel);
            tempVel = n1.getWorldRotation().toRotationMatrix().mult(
                    n1.getLinearVelocity(null));
            impactSum.set(tempVel);
        }

        return (true);
    }

    /**
     * Find width
     */
    public float getWidth(Spatial node) {

        // Replaces the node's model bound with a box and updates its state, then returns twice the
        // x half-extent. It returns 0 for null or on any exception.
        try {
            if (node == null) {
                return 0;
            }
            node.setModelBound(new BoundingBox());
            node.updateModelBound();
            node.updateGeometricState(0, true);

            BoundingBox bbox = (BoundingBox) node.getWorldBound();
            return bbox.xExtent * 2f;

        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Find the geometric center of model
     * 
     * @param node The node
     * @return The center of the world bound, or null
     */
    public com.jme.math.Vector3f getCenter2(Spatial node) {

        // Uses the same bounding box update as getWidth and returns the box centre, or null for
        // null or on any exception.
        try {
            if (node == null) {
                return null;
            }
            node.setModelBound(new BoundingBox());
            node.updateModelBound();
            node.updateGeometricState(0, true);

            BoundingBox bbox = (BoundingBox) node.getWorldBound();
            return bbox.getCenter();

        } catch (Exception ex) {
            return null;
        }
    }

    float samplePlaneGround(Point3f position) {

        // Once the history is full, samples 2, 5 and 8 feed the force estimate over a span of six
        // steps. The result is divided by the weight, so a force twice the weight returns 2.
        groundSamples.addPoint(position);
        groundReaction = null;

        if (groundSamples.isFull()) {
            groundReaction = groundForceCalc
                    .computeGroundForce(groundSamples.getPoint(2),
                    groundSamples.getPoint(5),
                    groundSamples.getPoint(8),
                    planeData.modelMass * planeData.massFlag,
                    flightModel.bias * 6f,
                    100);
        }
        if (groundReaction == null) {
            groundReaction = new Vector3f(0, 0, 0);
        }

        return groundReaction.length() / gravityVec.length();

    }

    /**
     * Updates stability from speed and throttle
     */
    private void updateStability() {
        // With slowSpeed 10 and speed 4, the first step gives 0.6; at throttle 0 the throttle
        // fraction is 0.5, so stability becomes 0.3.
        stability = Math.abs(rigidBody.speed);
        if (stability > planeData.slowSpeed) {
            stability = planeData.slowSpeed; // Max
        }
        stability = (planeData.slowSpeed - stability) / planeData.slowSpeed;
        float upright = (controls.throttle + 1) / 2;
        stability *= upright;

    }

    private void clearForces2() {

        // Zeroes all accumulated forces so the first frame after initModel does not reuse forces
        // from before the reset.
        sumForce.scale(0);
        dragForce.scale(0);
        rigidBody.dampingForce.scale(0);
        groundReaction.scale(0);
        windVelocity.scale(0);
        windForce.scale(0);
    }

    /**
     * Applies the autopilot to the control outputs
     */
    private void applyAutoPilot() {

        // The autopilot is on when originX is 1. The fallback inputs start as copies of the raw
        // inputs, and the mode then overwrites some of them.
        if (planeData.autopilot.originX == 1) {

            flightModel.targetRoll = 1;
            flightModel.dataTask.aileronFallback = flightModel.dataTask.aileronRaw;
            flightModel.dataTask.elevatorFallback = flightModel.dataTask.elevatorRaw;
            flightModel.dataTask.rudderFallback = flightModel.dataTask.rudderRaw;
            flightModel.dataTask.throttleFallback = flightModel.dataTask.throttleRaw;
            flightModel.dataTask.throttleHoldFallback = flightModel.dataTask.throttleHoldSwitch;
            flightModel.dataTask.aileronSwitchFallback = flightModel.dataTask.aileronSwitch;

            if (planeData.autopilot.minY == 0) {
                // Level mode: each axis blends a correction from the up vector with the raw stick.
                // The weight w is the gain squared with its sign, and the raw input gets 1 - w ×
                // gain. A gain of 0.5 gives w = 0.25 and a raw weight of 0.875. signOf returns -1
                // for 0, which still gives w = 0.
                angleDeg = signOf(planeData.autopilot.originZ) * planeData.autopilot.originZ
                        * planeData.autopilot.originZ;
                flightModel.dataTask.elevatorFallback = upVector.z * planeData.autopilot.sizeX
                        * angleDeg + flightModel.dataTask.elevatorRaw * (1 - angleDeg
                        * planeData.autopilot.originZ);
                angleDeg = signOf(planeData.autopilot.originY) * planeData.autopilot.originY
                        * planeData.autopilot.originY;
                flightModel.dataTask.aileronFallback =
                        -upVector.x * planeData.autopilot.sizeY * angleDeg + flightModel.dataTask.aileronRaw
                        * (1 - angleDeg * planeData.autopilot.originY);
                angleDeg = signOf(planeData.autopilot.pitch) * planeData.autopilot.pitch
                        * planeData.autopilot.pitch;
                flightModel.dataTask.rudderFallback = -upVector.z * planeData.autopilot.speed * angleDeg
                        + flightModel.dataTask.rudderRaw
                        * (1 - angleDeg * planeData.autopilot.pitch);

            }

            if (planeData.autopilot.minY == 1) {

                // Try to become level

                axisX.set(0, 1, 0);
                rigidBody.getInverseRotation().transform(axisX);

                forwardVec.set(-rigidBody.predictedPosition.x,
                        -rigidBody.predictedPosition.y,
                        -rigidBody.predictedPosition.z);
                forwardVec.normalize();

                rigidBody.getInverseRotation().transform(forwardVec);
                angleDeg = axisX.angle(refVector); // Difference between angles
                angleDeg = angleDeg * 180f / (float) (Math.PI);

                if (Math.abs(angleDeg) < 45) {

                    flightModel.autoPilotMessage = flightModel.autoPilotStatus + " - Hover Auto Pilot Engaged";
                    // Within 10 degrees and with an elevator gain above 0.5, the elevator steers
                    // toward the origin. For example, gain 0.7 gives an excess of 0.21 as the
                    // correction weight, and the excess cubed times the gain sets how much raw
                    // input is removed.
                    if (Math.abs(angleDeg) < 10) {

                        if (planeData.autopilot.originZ > 0.5f) {
                            float excess = planeData.autopilot.originZ - 0.49f;
                            angleDeg = signOf(planeData.autopilot.originZ) * excess * excess * excess;
                            hoverBlend = excess;
                            flightModel.dataTask.elevatorFallback = forwardVec.z
                                    * planeData.autopilot.sizeX * hoverBlend + flightModel.dataTask.elevatorRaw
                                    * (1 - angleDeg * planeData.autopilot.originZ);

                            flightModel.autoPilotMessage = flightModel.autoPilotStatus + " - Hover Auto Pilot, Face Up Engaged";
                        }

                    } else {
                        // Between 10 and 45 degrees, the elevator uses the level-mode blend on the
                        // z component of the up axis.
                        angleDeg = signOf(planeData.autopilot.originZ)
                                * planeData.autopilot.originZ * planeData.autopilot.originZ;
                        flightModel.dataTask.elevatorFallback = axisX.z * planeData.autopilot.sizeX
                                * angleDeg + flightModel.dataTask.elevatorRaw * (1 - angleDeg
                                * planeData.autopilot.originZ);
                    }
                    angleDeg = signOf(planeData.autopilot.originY) * planeData.autopilot.originY
                            * planeData.autopilot.originY;
                    flightModel.dataTask.aileronFallback = -axisX.y * planeData.autopilot.sizeY
                            * angleDeg + flightModel.dataTask.aileronRaw * (1 - angleDeg
                            * planeData.autopilot.originY);

                    if (!(Math.abs(angleDeg) > 10)) {
                        angleDeg = signOf(planeData.autopilot.pitch) * planeData.autopilot.pitch
                                * planeData.autopilot.pitch;
                        hoverBlend = planeData.autopilot.pitch;
                        flightModel.dataTask.rudderFallback = axisX.z
                                * planeData.autopilot.speed * hoverBlend + flightModel.dataTask.rudderRaw
                                * (1 - angleDeg * planeData.autopilot.pitch);
                    }
                } else {
                    flightModel.autoPilotMessage = flightModel.autoPilotStatus;
                }
            }
            return;
        }

        // With the autopilot off, targetRoll returns to 0.
        flightModel.targetRoll = 0;
    }

    @Override
    public Dimensions getHelper() {
        if (planeData == null) {
            return null;
        }
        // Returns planeData's autopilot dimensions, or null when no plane data is loaded.
        return planeData.autopilot;
    }

    /**
     * Route changes on to local dimension object
     */
    @Override
    public void setHelper(Dimensions helper) {
        if (planeData == null) {
            return;
        }
        // The new dimensions are written to the parameter file right away.
        planeData.autopilot = helper;
        planeData.storeParams(flightModel.customPath, flightModel.paramsFile);
    }

    private void recordState() {
        // Copies velocity, position, plane type and throttle into the recorder; recorder2 must
        // already exist.
        recorder2.velocity.set(rigidBody.heading);
        recorder2.position.set(rigidBody.predictedPosition);
        recorder2.lowRotorFlag = planeData.planeType;
        recorder2.climbRate = controls.throttle;
    }

    private void suspend() {
        paused = true;
    }

    private void resume() {
        paused = false;
    }

    private boolean isSuspended() {
        return paused;
    }

    private int signOf(float val) {
        // Zero counts as negative.
        if (val > 0) {
            return 1;
        }
        return -1;
    }

    private void computeFlapForce(Vector3f newForce) {

        float liftGain = 0;
        // Forward speed is the negated body x of the heading, floored at 0.01. Thrust falls
        // linearly from maxThrust times the throttle fraction at standstill to zero at maxSpeed
        // times the throttle fraction. For example, throttle 0 gives fraction 0.5; with maxSpeed
        // 20 and speed 4 that is 0.6 of half the maximum thrust.
        Vector3f flapDistance = new Vector3f(rigidBody.heading);
        rigidBody.getInverseWorldMatrix().transform(flapDistance);
        float distanceValue = -flapDistance.x;
        if (distanceValue < 0) {
            distanceValue = 0;
        }
        float airScale = (controls.throttle + 1) / 2;
        float flapZone = 0;
        float flapPower = planeData.maxSpeed * airScale;
        // Apply a minimum value
        if (distanceValue < 0.01f) {
            distanceValue = 0.01f;
        }

        float flapMax = planeData.maxThrust * airScale;

        if (distanceValue < flapPower) {
            // Thrust falls off as the forward speed rises
            float ratio = distanceValue / flapPower;
            ratio = 1 - ratio;
            liftGain = flapMax * ratio;
        } else {
            liftGain = 0;
        }
        // A positive config state forces a fixed thrust of 0.2, and updateFactor 1 (armed crash)
        // forces zero. The updateFactor check comes last, so it wins.
        if (flightModel.config.updateState(0.0f) > 0) {
            liftGain = 0.2f;
        }
        if (planeData.updateFactor == 1) {
            liftGain = 0.0f;
        }

        if (liftGain != liftGain) {
            liftGain = 0;
        }

        // A w component of 0 makes the world matrix rotate the thrust without translating it, so
        // thrust points along body -x.
        Vector4f thrustForce = new Vector4f(
                -(liftGain), 0, 0, 0);

        rigidBody.getWorldMatrix().transform(thrustForce);
        newForce.x = thrustForce.x;
        newForce.y = thrustForce.y;
        newForce.z = thrustForce.z;

    }

    private void emptyHook(Vector3f newForce) {
    }

    private void unusedHook(Vector3f newForce) {

        Vector3f thrustForce12 = new Vector3f(0, 0, 0);
    }

    /**
     * Ratio of forward speed to maximum thrust
     */
    private float getSpeedRatio2() {
        // Divides the body forward component of windVelocity by maxThrust.
        return getForwardSpeed2() / planeData.maxThrust;
    }

    private void applyYawAssist() {
        // No assist close to the ground
        if (rigidBody.predictedPosition.y < flightModel.ailInput + 1) {
            return;
        }

        Vector3f upTemp = new Vector3f(0, 1, 0);
        rigidBody.getWorldMatrix().transform(upTemp);
        // verticalRatio2 is near 1 when the body's up axis lies flat in the world and near 0 when
        // it points straight up or down.
        float verticalRatio2 = 1 - Math.abs(upTemp.y);
        float adjust = (controls.throttle + 1) / 2;
        if (adjust > 0.1f) {
            // Below slowSpeed, the roll target grows as speed falls under cruise speed. It is
            // clamped to ±tRolSpeedLimit.
            if (rigidBody.speed < planeData.slowSpeed) {
                // Find how much speed assist is needed

                float ratio = rigidBody.heading.length()
                        / rigidBody.groundContact.cruseSpeed;
                if (ratio > 1) {
                    ratio = 1;
                }
                ratio = 1 - ratio;
                rigidBody.angularTarget.x += ratio * 0.2f * planeData.tRolCoef
                        * verticalRatio2;
                if (rigidBody.angularTarget.x > planeData.tRolSpeedLimit) {
                    rigidBody.angularTarget.x = planeData.tRolSpeedLimit;
                }
                if (rigidBody.angularTarget.x < -planeData.tRolSpeedLimit) {
                    rigidBody.angularTarget.x = -planeData.tRolSpeedLimit;
                }
            }
        }
    }

    private void syncWind() {
        rigidBody.impulse.set(windVelocity);
    }

    private void updateUpVector2() {
        // Up vector in body space
        upVector.set(0, 1, 0);
        // World up rotated into body space.
        rigidBody.getInverseRotation().transform(upVector);
    }

    private void applyWingForces() {
        float wingAngle = 0;
        float cgAngle = 0;
        float cgRatio = 0;

        // Both wing halves and both ailerons are updated from the body, and the ailerons also
        // apply their deflections, before their vectors are read.
        leftWingPart.updateFromBody(rigidBody);
        rightWingPart.updateFromBody(rigidBody);
        leftAileronPart.updateFromBody(rigidBody);
        rightAileronPart.updateFromBody(rigidBody);
        leftAileronPart.updateSurface(rigidBody);
        rightAileronPart.updateSurface(rigidBody);

        float wingLeftRight = 0;
        float wingLeftRight2 = 0;
        float WingForce = 0;

        float rudderLeftRight = 0;
        float rudderLeftRight2 = 0;
        float rudderForce = 0;

        float bodyLeftRight = 0;
        float force = 0;
        float force2 = 0;
        float pitchForce = 0;

        float totalStallForce = 0;

        // Left wing & right wing lift with opposite signs rolls the plane
        if (((rightWingPart.dragVector.y > 0 && leftWingPart.dragVector.y < 0)
                || (rightWingPart.dragVector.y < 0 && leftWingPart.dragVector.y > 0))) {
            wingAngle = rightWingPart.dragVector.y - leftWingPart.dragVector.y;
            wingAngle *= 0.001f;
            wingAngle *= planeData.wingChordCoef;

        } else {
            wingAngle = 0;
        }
        wingAngle /= planeData.xRotMass;

        // Aileron roll is the right minus the left vertical lift plus weighted drag, scaled and
        // divided by xRotMass. The wash difference adds a smaller term.
        float rollRate = (rightAileronPart.liftVector.y + rightAileronPart.dragVector.y
                * planeData.aelDragCoef - (leftAileronPart.liftVector.y + leftAileronPart.dragVector.y
                * planeData.aelDragCoef));

        rollRate = rollRate * 0.0001f * planeData.aelChordCoef;
        rollRate /= planeData.xRotMass;

        float aelerWash = (rightAileronPart.washVector.y - leftAileronPart.washVector.y);
        aelerWash = aelerWash * 0.00004f * planeData.aelWashCoef;
        aelerWash /= planeData.xRotMass;

        Vector3f rightUp = new Vector3f(1, 0, 0);
        rigidBody.getWorldMatrix().transform(rightUp);
        // Reduce to only apply at some point
        float upRatio = 1 - Math.abs(rightUp.y); // 0 - 1
        upRatio = SceneUtil.biasCurve(0.4f, upRatio);

        float loadFactor = wingLoad;
        if (loadFactor > planeData.stallGForceLimit) {
            loadFactor = planeData.stallGForceLimit;
        }

        // The stall roll term grows with the load factor, which is capped at stallGForceLimit, and
        // it is dropped whenever windForce has a vertical component.
        float stallForce = 0.0001f * upRatio * (1 + loadFactor) * planeData.stallCoef
                / planeData.xRotMass;

        float dragStall = 0;
        if (windForce.y != 0) {
            stallForce = 0;
            dragStall = 0;

        }
        Vector3f left = leftWingPart.dragVector;
        Vector3f right = rightWingPart.dragVector;
        float touchingGround = 0;

        // Halves whose vertical drag has the same sign give a yaw term from their difference. It
        // reverses when the model is upside down and is scaled by upRatio.
        if (left.y > 0 && right.y > 0 || left.y < 0 && right.y < 0) {
            cgAngle = right.y - left.y;
            cgAngle = cgAngle * 0.004f * planeData.flatSpinCoef;
            // Reverse when upside down
            if (upVector.y < 0) {
                cgAngle = -cgAngle;
            }
        }

        cgRatio = -cgAngle;
        cgRatio /= planeData.yRotMass;
        rigidBody.angularTarget.y += cgRatio * upRatio;

        // The roll target carried from applyForces is first scaled by aelRotInertiaCoef. The new
        // roll terms are then added and the result is clamped to ±maxAelerRate.
        rigidBody.angularTarget.x = planeData.aelRotInertiaCoef
                * rigidBody.angularTarget.x;
        rigidBody.angularTarget.x += wingAngle * 1.0F;
        rigidBody.angularTarget.x += rollRate * 1.0F;
        rigidBody.angularTarget.x += aelerWash * 1.0F;
        rigidBody.angularTarget.x += touchingGround * 0;
        rigidBody.angularTarget.x += stallForce * 1.0F;

        // Limit rotation rate

        if (rigidBody.angularTarget.x > planeData.maxAelerRate) {
            rigidBody.angularTarget.x = planeData.maxAelerRate;
        }
        if (rigidBody.angularTarget.x < -planeData.maxAelerRate) {
            rigidBody.angularTarget.x = -planeData.maxAelerRate;
        }

    }

    /**
     * Forward component of the wind force in body space
     */
    private float getForwardSpeed2() {

        // Forward speed is the negated body x of windVelocity.
        Vector3f localVelocity = new Vector3f(windVelocity);
        rigidBody.getInverseWorldMatrix().transform(localVelocity);
        return -localVelocity.x;
    }

    /**
     * Resets surface parameters back to starting points.
     */
    private void resetWingParams() {

        // Wing and body get their configured size and coefficients; every other surface gets unit
        // values with zero induced drag.
        wingPart.setSurfaceParams(planeData.wingWingSize, planeData.wingLiftCoef,
                planeData.wingDragCoef, planeData.wingInducedDragCoef);
        bodyPart.setSurfaceParams(planeData.bodyWingSize, planeData.bodyLiftCoef,
                planeData.bodyDragCoef, planeData.bodyInducedDragCoef);
        leftAileronPart.setSurfaceParams(1, 1, 1, 0);
        rightAileronPart.setSurfaceParams(1, 1, 1, 0);
        elevatorPart.setSurfaceParams(1, 1, 1, 0);
        rudderPart.setSurfaceParams(1, 1, 1, 0);
        leftWingPart.setSurfaceParams(1, 1, 1, 0);
        rightWingPart.setSurfaceParams(1, 1, 1, 0);
    }

    /**
     * Compute plane main lift direction
     */
    private void computeLiftDirection() {

        // The total wing force is its lift plus its side force. gForce is the lift over 9.8 and
        // over the mass.
        wingPart.updateFromBody(rigidBody);
        sumForce.set(wingPart.liftDirection);
        sumForce.add(wingPart.sideDirection);

        Vector3f velocityDir = new Vector3f(linearVel.x, linearVel.y, linearVel.z);
        float noseDiff = velocityDir.angle(sumForce) / degToRad;
        gForce = wingPart.liftDirection.length() / 9.8f / planeData.modelMass;

        // When the force is within 98 degrees of the last velocity and gForce is above 3, a drag
        // of 0.1 times the lift magnitude is added against the velocity. A lift of 100 adds 10
        // against the motion.
        if (noseDiff < 98 && gForce > 3) {
            // Compensate when speeds exceed acceptance range
            float momentum = 0.1f;
            Vector3f drift = new Vector3f(linearVel.x, linearVel.y, linearVel.z);
            drift.normalize();
            drift.scale(-wingPart.liftDirection.length() * momentum);
            sumForce.add(drift);
            float noseDiff2 = velocityDir.angle(sumForce) / degToRad;
        }
        // The result is sanitized before applyForces sums it.
        SceneUtil.sanitize(sumForce);
    }

    /**
     * Applies slot settings to the wing halves
     */
    private void applyStepSettings() {

        // Draws axes, the surface box and velocity arrows for each wing half, at settings cursors
        // 10 and 20.
        flightModel.settings.setCursor(10);
        leftWingPart.drawAxes(flightModel.settings, rigidBody);
        leftWingPart.drawSurfaceBox(flightModel.settings, rigidBody);
        leftWingPart.drawVelocityArrows(flightModel.settings, rigidBody);

        flightModel.settings.setCursor(20);
        rightWingPart.drawAxes(flightModel.settings, rigidBody);
        rightWingPart.drawSurfaceBox(flightModel.settings, rigidBody);
        rightWingPart.drawVelocityArrows(flightModel.settings, rigidBody);

    }

    /**
     * Updates the body force
     */
    private void updateBodyVel() {
        try {
            // Body force is its lift plus its side force. On an exception it is printed, and
            // dragForce keeps whatever was set before the failure.
            bodyPart.updateFromBody(rigidBody);
            dragForce.set(bodyPart.liftDirection);
            dragForce.add(bodyPart.sideDirection);

        } catch (Exception ex) {

            System.out.println(ex);
            ex.printStackTrace();
        }
    }

    private void initModel(RigidBody body, PlaneModel model) {

        System.out.println("=>PlaneModel:init " + logTag);
        // Starts with a fresh position history, thrust allowed, keyboard and crash timer reset,
        // and the current sticks copied.
        groundSamples = new SampleHistory(21);

        planeData.updateFactor = 0;
        flightModel.keyboardInput.reset();
        flightState.reset();

        flightModel.hideMessage();
        controls.copyFromSource();

        // Throttle hold off at start sets spareGain 2, which keeps the gear out of the throttle
        // hold switch in applyForces.
        if (controls.throttleHold == 0) {
            planeData.spareGain = 2;
        } else {
            planeData.spareGain = 0;
        }

        // Default pose used when there is no main menu.
        initPos = new Point3f(0, 0.6f, 4);

        Point3f rot = new Point3f(0 * degToRad, 0 * degToRad, 0 * degToRad);
        Point3f spin = new Point3f(0, 0, 0);
        Vector3f vel = new Vector3f(0, 0, 0);
        body.angularTarget = new Point3f();

        if (flightModel.mainMenu != null) {

            // Position comes from the menu or the plane data, depending on useModelInitPos. Ground
            // height is capped at 0, and the model is lifted by the depth of the front-left wheel
            // point. With base y 0, a wheel at -0.3 and ground at -0.5, it starts at 0.8.
            if (planeData.useModelInitPos == 0) {
                initPos = new Point3f(flightModel.mainMenu.initModelPos);

                // Set initial ground height
                float initialHeight = flightModel.mainMenu.groundManager
                        .getHeightAt(flightModel.mainMenu.initModelPos);

                if (initialHeight > 0) {
                    initialHeight = 0;
                }
                initPos.y = flightModel.mainMenu.initModelPos.y + Math
                        .abs(planeData.points[planeData.flWheelIdx].y) - initialHeight;

                rot.x = flightModel.mainMenu.initModelRot.x * degToRad;
                rot.y = flightModel.mainMenu.initModelRot.y * degToRad;
                rot.z = flightModel.mainMenu.initModelRot.z * degToRad;

                // Tilt rotor models start rolled back a quarter turn on z.
                if (planeData.tiltRotor == 1) {
                    rot.z = (flightModel.mainMenu.initModelRot.z - 90) * degToRad;
                }
                vel = new Vector3f(flightModel.mainMenu.initSpeedVect);

            } else {
                initPos = new Point3f(planeData.initModelPos);

                // Set initial ground height
                float initialHeight = flightModel.mainMenu.groundManager
                        .getHeightAt(planeData.initModelPos);

                if (initialHeight > 0) {
                    initialHeight = 0;
                }
                initPos.y = planeData.initModelPos.y + Math
                        .abs(planeData.points[planeData.flWheelIdx].y) - initialHeight;

                rot.x = planeData.initModelRot.x * degToRad;
                rot.y = planeData.initModelRot.y * degToRad;
                rot.z = planeData.initModelRot.z * degToRad;

                if (planeData.tiltRotor == 1) {
                    rot.z = (planeData.initModelRot.z - 90) * degToRad;
                }
                vel = new Vector3f(planeData.initSpeedVect);
            }
        }

        body.setInitialState(initPos, rot, spin, vel);
        // A complete plane pose stored in the menu replaces the pose set just before.
        if (flightModel.mainMenu != null && flightModel.mainMenu.initPlanePos != null
                && flightModel.mainMenu.initPlaneSpeedVect != null
                && flightModel.mainMenu.initPlaneRotMat != null) {

            body.setInitialStateWithRotation(flightModel.mainMenu.initPlanePos, flightModel.mainMenu.initPlaneRotMat,
                    new Point3f(0, 0, 0), flightModel.mainMenu.initPlaneSpeedVect);
            initPos.set(flightModel.mainMenu.initPlanePos);
            vel.set(flightModel.mainMenu.initPlaneSpeedVect);
        }

        System.out.println("PlaneModel: init: before: initPos=" + initPos);
        // The three positions are set equal, so the first frame's heading and speed are zero.
        body.predictedPosition.set(initPos);
        body.lastPosition.set(initPos);
        body.previousPosition.set(initPos);
        // Settles the wheels on the ground with a 0.01 step.
        settleBody(flightModel, rigidBody, 0.01f);
        System.out.println("PlaneModel: init: after... initPos=" + initPos);
        gravityVec = new Vector3f(0, -gravityMag, 0);

        // yawTrim 1 queues a KIND_SLOT_13 task.
        if (flightModel.yawTrim == 1) {
            Task task = new Task(Task.KIND_SLOT_13);
            flightModel.dataTask.addTask(task);
        }

        // Forces are cleared before the pose is copied into the physics body.
        clearForces2();
        placeAtInit(body);
    }

    @Override
    void resetControls() {
        controls.rudder = 0;
        controls.aileron = 0;
    }

    /**
     * Damp value by %
     */
    private float dampValue(float max, float ang, float damp) {

        if (damp * flightModel.bias > 0.9f) {
            float limit = 0.9f;
        }
        // Returns ang × (1 − damp × step). With damp 5 and step 0.01 it keeps 95%.
        return ang - ang * damp * flightModel.bias;
    }

    /**
     * Damp rotation rates by given %
     */
    private void dampRates() {

        // Damps all three angular targets, but only when the throttle fraction is above 0.1.
        float airScale = (controls.throttle + 1) / 2;
        if (airScale > 0.1f) {
            rigidBody.angularTarget.x = dampValue(planeData.maxRolRate,
                    rigidBody.angularTarget.x, planeData.xResistanceCoef);

            rigidBody.angularTarget.y = dampValue(planeData.maxRotRate,
                    rigidBody.angularTarget.y, planeData.yResistanceCoef);

            // Damp pitch

            rigidBody.angularTarget.z = dampValue(planeData.maxTumbleRate,
                    rigidBody.angularTarget.z, planeData.zResistanceCoef);
        }
    }

    /**
     * Applies pitch compensation from the wing angle
     */
    @Override
    void applyPitchAssist() {
        if (planeData.verNumber >= 1) {
            Vector3f forward = new Vector3f(0, 1, 0);
            rigidBody.getWorldMatrix().transform(forward);

            // mixer is twice the throttle fraction times the vertical part of the body up axis,
            // capped at 1. It is 0 with rudder beyond ±0.3 or below cruise speed.
            float mixer = 2 * ((controls.throttle + 1) / 2) * Math.abs(forward.y);
            if (controls.rudder > 0.3f) {
                mixer = 0;
            }
            if (controls.rudder < -0.3f) {
                mixer = 0;
            }
            if (mixer > 1) {
                mixer = 1;
            }
            if (rigidBody.speed < rigidBody.groundContact.cruseSpeed) {
                mixer = 0;
            }

            // Pitch assist pushes the pitch target by elevCompCoef times the step in the direction
            // of the wing's normalised angle. It is 0 when that angle is 0.
            if (wingPart.normalizedAngle > 0) {
                rigidBody.angularTarget.z += planeData.elevCompCoef
                        * flightModel.bias * mixer;
            }
            if (wingPart.normalizedAngle < 0) {
                rigidBody.angularTarget.z -= planeData.elevCompCoef
                        * flightModel.bias * mixer;
            }
            return;
        }

        // Versions below 1 apply the full push without the mixer.
        if (wingPart.normalizedAngle > 0) {
            rigidBody.angularTarget.z += planeData.elevCompCoef
                    * flightModel.bias;
        }
        if (wingPart.normalizedAngle < 0) {
            rigidBody.angularTarget.z -= planeData.elevCompCoef
                    * flightModel.bias;
        }
    }

    /**
     * Applies the dihedral roll effect
     */
    @Override
    void applyRollSteer(RigidBody rigidBody) {

        // Adds roll in proportion to the sideways (body z) part of world up.
        rigidBody.angularTarget.x = rigidBody.angularTarget.x
                + upVector.z * 0.2f * planeData.dihedralCoef;
    }

    /**
     * Applies the high wing pitch effect
     */
    @Override
    void applyWingDamping(RigidBody rigidBody) {

        float airScale = (controls.throttle + 1) / 2;
        // Subtracts pitch in proportion to the throttle fraction.
        rigidBody.angularTarget.z -= airScale * 0.02f * planeData.highWingCoef;
    }

    /**
     * Updates the surface offsets from the CG
     */
    @Override
    void updateWingLimits() {

        // Copies each surface's lift point x offset into the plane data.
        Point3f p1 = wingPart.liftPoint;
        Point3f p2 = rudderPart.liftPoint;
        Point3f p3 = bodyPart.liftPoint;
        Point3f p4 = elevatorPart.liftPoint;

        planeData.wingX = p1.x;
        planeData.bodyCGOffset = p3.x;
        planeData.pRuder = p2.x;
        planeData.pElev = p4.x;

        // Thrust point offset from the CG

        planeData.pitchCenter = planeData.points[planeData.cgIdx].x
                + planeData.pWingCG;
        planeData.spareLift = planeData.points[planeData.cgIdx].x
                + planeData.pBodyCG;

        if (planeData.verNumber >= 1) {
            planeData.pitchCenter = planeData.pWingCG;
            planeData.spareLift = planeData.pBodyCG;
            planeData.wingX = 0;
            planeData.bodyCGOffset = 0;
        }
    }

    private void applyElevatorLoad() {

        // The elevator is updated and its deflection applied before its vectors are read.
        elevatorPart.updateFromBody(rigidBody);
        elevatorPart.updateSurface(rigidBody);

        float elevAngle = wingPart.liftVector.y + wingPart.dragVector.y;
        float elevAngle2 = elevatorPart.liftVector.y + elevatorPart.dragVector.y;

        elevAngle2 += 0.01f * elevatorPart.washVector.y * planeData.elevWashCoef;

        float forceAvg = 0;
        // The pitch moment is the wing's vertical force times pWingCG plus the elevator's vertical
        // force, including wash, times pElev, divided by zRotMass. It is added after the inertia
        // scaling of the carried target.
        forceAvg = planeData.pWingCG * elevAngle + planeData.pElev * elevAngle2;

        forceAvg /= planeData.zRotMass;

        rigidBody.angularTarget.z = rigidBody.angularTarget.z * planeData.elevRotInertiaCoef;
        rigidBody.angularTarget.z += forceAvg * 0.0001f * planeData.wingCGCoef;

    }

    /**
     * Applies rudder force
     */
    private void applyRudderForce() {

        rudderPart.updateFromBody(rigidBody);
        rudderPart.updateSurface(rigidBody);

        // The yaw moment is the body's sideways force times pBodyCG plus the rudder's, including
        // wash, times pRuder. It is added after the inertia scaling with gain landYCoef.
        float ruderAngle = -(bodyPart.liftVector.z + bodyPart.dragVector.z);
        float rudderAngle2 = -(rudderPart.liftVector.z + rudderPart.dragVector.z);

        rudderAngle2 -= 0.01f * rudderPart.washVector.z * planeData.ruderWashCoef;
        float heading = 0;

        heading = planeData.pBodyCG * ruderAngle + planeData.pRuder * rudderAngle2;

        float correction = 0;
        float domUp = planeData.yRotMass;

        float forceAvg = 0;
        forceAvg = heading / domUp;

        rigidBody.angularTarget.y = rigidBody.angularTarget.y * planeData.ruderRotInertiaCoef;
        rigidBody.angularTarget.y += heading * 0.0001f * planeData.landYCoef;

        // The more rudder angle, the more drag on pitch
        if (planeData.dihedralFlag != 0) {
            // With dihedral, rudder in either direction reduces the pitch target.
            rigidBody.angularTarget.z = rigidBody.angularTarget.z
                    - Math.abs(rudderAngle2) / planeData.zRotMass
                    * planeData.dihedralCoef * 0.003f * planeData.dihedralElevCoef;
        }

        // Steer on the water with floats
        if (planeData.spareOffset == 0 && planeData.spareScale == 1 && planeData.useFloats == 1) {

            Vector3f catDirection = new Vector3f(-1, 0, -1 * controls.rudder);
            rigidBody.getRotation().transform(catDirection);
            frictionDir.x = catDirection.x;
            frictionDir.y = 0;
            frictionDir.z = catDirection.z;

            rigidBody.angularTarget.y += controls.rudder * rigidBody.verticalVelocity.length() * 0.01f;
        }

    }

    /**
     * Moves the model directly from the sticks
     */
    private void moveFreeMode() {
        // Free mode: the rudder adds yaw, and throttle gets a ±0.1 dead zone with the rest shifted
        // toward zero (0.5 becomes 0.4) before curve shaping.
        yawAngle += controls.rudder * flightModel.bias * 2.0f;
        if (controls.throttle > 0 && controls.throttle < 0.1) {
            controls.throttle = 0;
        }
        if (controls.throttle < 0 && controls.throttle > -0.1) {
            controls.throttle = 0;
        }
        if (controls.throttle > 0.1) {
            controls.throttle = controls.throttle - 0.1f;
        }
        if (controls.throttle < -0.1) {
            controls.throttle = controls.throttle + 0.1f;
        }
        controls.throttle = SceneUtil.sign(controls.throttle)
                * SceneUtil.biasCurve(-0.8f, Math.abs(controls.throttle));
        controls.aileron = SceneUtil.sign(controls.aileron)
                * SceneUtil.biasCurve(-0.8f, Math.abs(controls.aileron));
        controls.elevator = SceneUtil.sign(controls.elevator)
                * SceneUtil.biasCurve(-0.8f, Math.abs(controls.elevator));
        // The rotation rates go to scratchPoint for stepPhysics to apply. The position moves along
        // body -x by 30 times throttle per second.
        rigidBody.scratchPoint.y = controls.rudder * 2.0f * flightModel.bias;
        rigidBody.scratchPoint.x = controls.aileron * 2.0f * flightModel.bias;
        rigidBody.scratchPoint.z = controls.elevator * 2.0f * flightModel.bias;
        Vector3f step = new Vector3f(-controls.throttle * flightModel.bias * 30.0f, 0, 0);
        rigidBody.getRotation().transform(step);
        rigidBody.torqueScratch.x = step.x;
        rigidBody.torqueScratch.y = step.y;
        rigidBody.torqueScratch.z = step.z;
        Vector3f nextPosition = rigidBody.getPosition();
        rigidBody.predictedPosition.x = nextPosition.x;
        rigidBody.predictedPosition.y = nextPosition.y;
        rigidBody.predictedPosition.z = nextPosition.z;
        rigidBody.predictedPosition.x += rigidBody.torqueScratch.x;
        rigidBody.predictedPosition.y += rigidBody.torqueScratch.y;
        rigidBody.predictedPosition.z += rigidBody.torqueScratch.z;
        // The readout refreshes every 0.1 seconds while throttle hold is on. It shows the contact
        // result of the previous checkCrash, since collided is reset here and set later.
        displayTimer += flightModel.bias;
        if (displayTimer > 0.1f && controls.throttleHold == 1) {
            displayTimer = 0;
            float distance = (float) Math.sqrt(rigidBody.predictedPosition.x * rigidBody.predictedPosition.x
                    + rigidBody.predictedPosition.y * rigidBody.predictedPosition.y
                    + rigidBody.predictedPosition.z * rigidBody.predictedPosition.z);
            String line = "";
            String collidedText;
            if (collided == 1) {
                collidedText = "YES";
            } else {
                collidedText = "NO ";
            }
            flightModel.showMessage("Colided=" + collidedText + "   XCoord=" + roundTo2(rigidBody.predictedPosition.x)
                    + "   YCoord=" + roundTo2(rigidBody.predictedPosition.y)
                    + "   ZCoord=" + roundTo2(rigidBody.predictedPosition.z)
                    + "      Distance=" + roundTo2(distance)
                    + "              IdleUp hides/reloads colision objects, ThrottleHold hides this display");
        }
        if (controls.throttleHold == 0) {
            flightModel.hideMessage();
        }
        collided = 0;
    }

    /**
     * Moves the model around the origin, facing it
     */
    private void moveOrbitMode() {
        // Orbit mode: bearing is the angle of the horizontal position from +z, with half a turn
        // added for negative z. The model faces half a turn from the bearing, plus the
        // quarter-turn and yaw offsets.
        float horizontal = (float) Math.sqrt(rigidBody.predictedPosition.x * rigidBody.predictedPosition.x
                + rigidBody.predictedPosition.z * rigidBody.predictedPosition.z);
        float bearing = (float) Math.atan(rigidBody.predictedPosition.x / horizontal
                / (rigidBody.predictedPosition.z / horizontal));
        if (rigidBody.predictedPosition.z / horizontal < 0) {
            bearing += 3.1415927f;
        }
        float facing = bearing + 3.1415927f;
        Matrix3f rotation = new Matrix3f();
        yawAngle += controls.rudder * flightModel.bias * 2.0f;
        rotation.rotY(facing - 1.5707964f + yawAngle);
        rigidBody.setRotation(rotation);
        if (controls.throttle > 0 && controls.throttle < 0.1) {
            controls.throttle = 0;
        }
        if (controls.throttle < 0 && controls.throttle > -0.1) {
            controls.throttle = 0;
        }
        if (controls.throttle > 0.1) {
            controls.throttle = controls.throttle - 0.1f;
        }
        if (controls.throttle < -0.1) {
            controls.throttle = controls.throttle + 0.1f;
        }
        // Applies the same dead zone and curve shaping as free mode.
        controls.throttle = SceneUtil.sign(controls.throttle)
                * SceneUtil.biasCurve(-0.8f, Math.abs(controls.throttle));
        controls.aileron = SceneUtil.sign(controls.aileron)
                * SceneUtil.biasCurve(-0.8f, Math.abs(controls.aileron));
        controls.elevator = SceneUtil.sign(controls.elevator)
                * SceneUtil.biasCurve(-0.8f, Math.abs(controls.elevator));
        // Elevator moves along one axis and aileron along the other, and throttle climbs straight
        // up. Undoing the yaw here, then applying the body rotation just set, cancels yaw, so
        // movement stays tied to the line toward the origin.
        float sideStep = controls.aileron * flightModel.bias * 20.0f;
        float climb = controls.throttle * flightModel.bias * 10.0f;
        float forwardStep = -controls.elevator * flightModel.bias * 20.0f;
        Vector3f side = new Vector3f(1, 0, 0);
        Vector3f forward = new Vector3f(0, 0, 1);
        Matrix3f yawTurn = new Matrix3f();
        yawTurn.rotY(-yawAngle);
        yawTurn.transform(side);
        yawTurn.transform(forward);
        rigidBody.getRotation().transform(side);
        rigidBody.getRotation().transform(forward);
        rigidBody.torqueScratch.x = side.x * forwardStep + forward.x * sideStep;
        rigidBody.torqueScratch.y = side.y * forwardStep + forward.y * sideStep + climb;
        rigidBody.torqueScratch.z = side.z * forwardStep + forward.z * sideStep;
        rigidBody.predictedPosition.x += rigidBody.torqueScratch.x;
        rigidBody.predictedPosition.y += rigidBody.torqueScratch.y;
        rigidBody.predictedPosition.z += rigidBody.torqueScratch.z;
        // Angular targets are cleared, and only yaw goes to scratchPoint.
        rigidBody.angularTarget.scale(0);
        rigidBody.scratchPoint.y = controls.rudder * 2.0f * flightModel.bias;
        displayTimer += flightModel.bias;
        if (displayTimer > 0.1f && controls.throttleHold == 1) {
            displayTimer = 0;
            float distance = (float) Math.sqrt(rigidBody.predictedPosition.x * rigidBody.predictedPosition.x
                    + rigidBody.predictedPosition.y * rigidBody.predictedPosition.y
                    + rigidBody.predictedPosition.z * rigidBody.predictedPosition.z);
            String line = "";
            String collidedText;
            if (collided == 1) {
                collidedText = "YES";
            } else {
                collidedText = "NO ";
            }
            flightModel.showMessage("Colided=" + collidedText + "   XCoord=" + roundTo2(rigidBody.predictedPosition.x)
                    + "   YCoord=" + roundTo2(rigidBody.predictedPosition.y)
                    + "   ZCoord=" + roundTo2(rigidBody.predictedPosition.z)
                    + "      Distance=" + roundTo2(distance)
                    + "              IdleUp hides/reloads colision objects, ThrottleHold hides this display");
        }
        if (controls.throttleHold == 0) {
            flightModel.hideMessage();
        }
        collided = 0;
    }

    /**
     * Truncates to two decimals
     */
    @Override
    float roundTo2(float value) {
        // Truncates toward zero, so 1.239 gives 1.23 and -1.239 gives -1.23.
        return (int) (value * 100.0f) / 100.0f;
    }

    private void checkCrash() {
        try {
            // Moves by the special mode first, then tests the new pose with a kinematic collision
            // check.
            if (planeData.specialMode == 1) {
                moveFreeMode();
            } else if (planeData.specialMode == 2) {
                moveOrbitMode();
            }
            if (!flightModel.loaderView.activateKinematic(getFlightNode(), collisionNode)) {
                return;
            }
            flightModel.loaderView.setNodePosition(getFlightNode(), rigidBody.predictedPosition.x,
                    rigidBody.predictedPosition.y, rigidBody.predictedPosition.z);
            flightModel.loaderView.setNodeRotation(getFlightNode(),
                    CameraController.fromJmeMatrix3(rigidBody.getRotation()));
            flightModel.loaderView.updateKinematic(getFlightNode());
            collided = 0;
            // A reported contact sets collided. Crash handling only follows in the settle state
            // with specialMode 0.
            if (flightModel.loaderView.contactHit != 1) {
                return;
            }
            collided = 1;
            if (flightState.state != flightState.STATE_SETTLE) {
                return;
            }
            if (planeData.specialMode == 0) {
                // Pushes the model out along the contact normal by three times the depth (0.3 for
                // a depth of 0.1), then scales velocity and spin and marks the crash with the
                // current speed.
                flightModel.loaderView.resolveCollision(getFlightNode());
                com.jme.math.Vector3f normal = flightModel.loaderView.getCollisionNormal(getFlightNode());
                float depth = flightModel.loaderView.getCollisionDepth(getFlightNode());
                rigidBody.predictedPosition.x += normal.x * 3.0f * depth;
                rigidBody.predictedPosition.y += normal.y * 3.0f * depth;
                rigidBody.predictedPosition.z += normal.z * 3.0f * depth;
                rigidBody.verticalVelocity.x = rigidBody.verticalVelocity.x * normal.x * 2.0f;
                rigidBody.verticalVelocity.y = rigidBody.verticalVelocity.y * normal.y * 2.0f;
                rigidBody.verticalVelocity.z = rigidBody.verticalVelocity.z * normal.z * 2.0f;
                rigidBody.angularTarget.x = -rigidBody.angularTarget.x * 5.1f;
                rigidBody.angularTarget.y = -rigidBody.angularTarget.y * 5.0f + 0.1f;
                rigidBody.angularTarget.z = -rigidBody.angularTarget.z * 5.0f + 10.2f;
                flightState.reset();
                flightState.lastDelta = rigidBody.speed;
                flightState.label = "CPlane crashed into an object!";
                flightState.markCrashed();
                return;
            }
            return;
        } catch (Exception ex) {
            System.out.println("PlaneModel: checkOdeNew: exception=" + ex);
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Tilts the model at high speed and pitches it when stalled on its side
     */
    private void updateTilt() {
        // The side pitch correction runs only while tilt is between 0 and 90 and the elevator is
        // at -0.2 or below.
        if (rigidBody.tiltAngle > 0 && rigidBody.tiltAngle < 90) {
            stallActive = 1;
        } else {
            stallActive = 0;
        }
        if (controls.elevator > -0.2f) {
            stallActive = 0;
        }
        if (stallActive == 1) {
            Vector3f side = new Vector3f(1, 0, 0);
            rigidBody.getWorldMatrix().transform(side);
            float sideAngle = side.angle(new Vector3f(0, 1, 0)) / degToRad;
            Vector3f up = new Vector3f(0, 1, 0);
            rigidBody.getWorldMatrix().transform(up);
            // When the body x axis is within hoverCGAngle of vertical, pitch is pushed by
            // hoverCGCoef per second, in a direction set by whether the model is upright.
            if (sideAngle < planeData.hoverCGAngle || sideAngle > 180 - planeData.hoverCGAngle) {
                if (up.y > 0) {
                    rigidBody.angularTarget.z -= flightModel.bias * planeData.hoverCGCoef;
                } else {
                    rigidBody.angularTarget.z += flightModel.bias * planeData.hoverCGCoef;
                }
            }
        }
        // The speed threshold grows with tilt, from slowSpeed at 0 to 3.5 times slowSpeed at 90.
        // Above it, tilt rises 35 per second up to 90; otherwise it falls 25 per second down to 0.
        float speedLimit = planeData.slowSpeed * (1 + 2.5f * (rigidBody.tiltAngle / 90));
        if (rigidBody.speed > speedLimit) {
            if (rigidBody.tiltAngle < 90) {
                rigidBody.tiltAngle += 35.0f * flightModel.bias;
                if (rigidBody.tiltAngle >= 90) {
                    rigidBody.tiltAngle = 90;
                }
            }
        } else {
            if (rigidBody.tiltAngle > 0) {
                rigidBody.tiltAngle -= 25.0f * flightModel.bias;
            }
            if (rigidBody.tiltAngle <= 0) {
                rigidBody.tiltAngle = 0;
            }
        }
    }

    @Override
    void saveParams() {
        // Copies mode, time constant, threshold and deadband of the five servos into the plane
        // data, then writes the parameter file.
        planeData.servoAelType = flightModel.dataTask.aileronServo.getMode();
        planeData.servoAelSpec = flightModel.dataTask.aileronServo.getTimeConstant();
        planeData.servoAelStopDist = flightModel.dataTask.aileronServo.getThreshold();
        planeData.servoAelBandWidth = flightModel.dataTask.aileronServo.getDeadband();
        planeData.servoEleType = flightModel.dataTask.elevatorServo.getMode();
        planeData.servoEleSpec = flightModel.dataTask.elevatorServo.getTimeConstant();
        planeData.servoEleStopDist = flightModel.dataTask.elevatorServo.getThreshold();
        planeData.servoEleBandWidth = flightModel.dataTask.elevatorServo.getDeadband();
        planeData.servoRudType = flightModel.dataTask.rudderServo.getMode();
        planeData.servoRudSpec = flightModel.dataTask.rudderServo.getTimeConstant();
        planeData.servoRudStopDist = flightModel.dataTask.rudderServo.getThreshold();
        planeData.servoRudBandWidth = flightModel.dataTask.rudderServo.getDeadband();
        planeData.servoTroType = flightModel.dataTask.throttleServo.getMode();
        planeData.servoTroSpec = flightModel.dataTask.throttleServo.getTimeConstant();
        planeData.servoTroStopDist = flightModel.dataTask.throttleServo.getThreshold();
        planeData.servoTroBandWidth = flightModel.dataTask.throttleServo.getDeadband();
        planeData.servoPitType = flightModel.dataTask.auxServo.getMode();
        planeData.servoPitSpec = flightModel.dataTask.auxServo.getTimeConstant();
        planeData.servoPitStopDist = flightModel.dataTask.auxServo.getThreshold();
        planeData.servoPitBandWidth = flightModel.dataTask.auxServo.getDeadband();
        planeData.storeParams(flightModel.customPath, flightModel.paramsFile);
    }

    private void restoreSettings() {
        // Reverse of saveParams, with modes cast to int. Each load calls it after reading the
        // parameters.
        flightModel.dataTask.aileronServo.setMode((int) planeData.servoAelType);
        flightModel.dataTask.aileronServo.setTimeConstant(planeData.servoAelSpec);
        flightModel.dataTask.aileronServo.setThreshold(planeData.servoAelStopDist);
        flightModel.dataTask.aileronServo.setDeadband(planeData.servoAelBandWidth);
        flightModel.dataTask.elevatorServo.setMode((int) planeData.servoEleType);
        flightModel.dataTask.elevatorServo.setTimeConstant(planeData.servoEleSpec);
        flightModel.dataTask.elevatorServo.setThreshold(planeData.servoEleStopDist);
        flightModel.dataTask.elevatorServo.setDeadband(planeData.servoEleBandWidth);
        flightModel.dataTask.rudderServo.setMode((int) planeData.servoRudType);
        flightModel.dataTask.rudderServo.setTimeConstant(planeData.servoRudSpec);
        flightModel.dataTask.rudderServo.setThreshold(planeData.servoRudStopDist);
        flightModel.dataTask.rudderServo.setDeadband(planeData.servoRudBandWidth);
        flightModel.dataTask.throttleServo.setMode((int) planeData.servoTroType);
        flightModel.dataTask.throttleServo.setTimeConstant(planeData.servoTroSpec);
        flightModel.dataTask.throttleServo.setThreshold(planeData.servoTroStopDist);
        flightModel.dataTask.throttleServo.setDeadband(planeData.servoTroBandWidth);
        flightModel.dataTask.auxServo.setMode((int) planeData.servoPitType);
        flightModel.dataTask.auxServo.setTimeConstant(planeData.servoPitSpec);
        flightModel.dataTask.auxServo.setThreshold(planeData.servoPitStopDist);
        flightModel.dataTask.auxServo.setDeadband(planeData.servoPitBandWidth);
    }

    @Override
    public void onTask(Task task) {
    }

    private void applyControlSurfaces(OrientationSnapshot controls) {
        // Tilt rotor models update their tilt before the deflections are set.
        if (planeData.tiltRotor == 1) {
            updateTilt();
        }
        // Each surface deflects up to 0.7853982 times its rate percentage. Aileron 1 with aelRate
        // 100 gives +0.785 on the left and −0.785 on the right, and rate 50 halves that.
        float maxDeflection = 0.7853982f;
        rudderPart.setDeflection(new Vector3f(0, 0,
                -controls.rudder * maxDeflection * (planeData.ruderRate / 100)));
        elevatorPart.setDeflection(new Vector3f(0, 0,
                -controls.elevator * maxDeflection * (planeData.elevRate / 100)));
        leftAileronPart.setDeflection(new Vector3f(0, 0,
                controls.aileron * maxDeflection * (planeData.aelRate / 100)));
        rightAileronPart.setDeflection(new Vector3f(0, 0,
                -controls.aileron * maxDeflection * (planeData.aelRate / 100)));
        // With dihedral, a share of the rudder is mixed into the ailerons in opposite directions.
        if (planeData.dihedralFlag == 1) {
            // Mix rudder into the ailerons
            leftAileronPart.setDeflection(new Vector3f(0, 0,
                    controls.aileron * maxDeflection * (planeData.aelRate / 100)
                    + planeData.dihedralRudCoef * controls.rudder * maxDeflection * (planeData.ruderRate / 100)));
            rightAileronPart.setDeflection(new Vector3f(0, 0,
                    -controls.aileron * maxDeflection * (planeData.aelRate / 100)
                    - planeData.dihedralRudCoef * controls.rudder * maxDeflection * (planeData.ruderRate / 100)));
        }
    }

    private int loadObjectV4(String path) {
        System.out.println("PlaneModel: loadObject_v4: start: path=" + path);
        // Builds plain surfaces without geometry, gives the body and rudder fixed offsets, and
        // then continues like loadObject without setting the landscape owner.
        planeData.loadParams(path, "/params.txt");
        System.out.println("=>Load " + logTag);
        modelPath3 = path;
        modelLoaded2 = false;
        String modelName = flightModel.defaultModel;
        recorder2 = new RotorSoundPlayer(flightModel, 1.0f);
        recorder2.variant = flightModel.defaultModel;
        recorder2.basePath = flightModel.modelsAltPath;
        flightModel.showMessage("Loading model " + modelName);
        flightModel.config.active = 0;
        if (flightModel.rollTrim == 1) {
            TextureLoader.tf.setCachePath(new StringBuilder().append(path).append("/").append("data/").toString());
        }
        restoreSettings();
        DebugLog.log("PlaneModel:loadObject:" + planeData.modelName);
        String defaultFile = path + "/data/plane03t.ac";
        String modelFile = path + "/data/" + planeData.modelName;
        URL url = null;
        try {
            url = ClassLoader.getSystemResource(modelFile);
            System.out.println(url);
            Ac3dModelLoader model = ModelLoader.load(url);
            wingPart = new Wing(planeData);
            wingPart.airDensity = rigidBody.groundContact.airDensity;
            leftWingPart = new Wing(planeData);
            leftWingPart.airDensity = rigidBody.groundContact.airDensity;
            rightWingPart = new Wing(planeData);
            rightWingPart.airDensity = rigidBody.groundContact.airDensity;
            bodyPart = new Wing(planeData);
            bodyPart.airDensity = rigidBody.groundContact.airDensity;
            gearPart = new Wing(planeData);
            leftAileronPart = new Wing(planeData);
            rightAileronPart = new Wing(planeData);
            elevatorPart = new Wing(planeData);
            rudderPart = new Wing(planeData);
            elevatorPlatePart = null;
            rudderPlatePart = null;
            elevatorFrontPart = null;
            rudderFrontPart = null;
            wingPart.partName = "wing";
            bodyPart.partName = "body";
            leftAileronPart.partName = "lael";
            rightAileronPart.partName = "rael";
            elevatorPart.partName = "elev";
            rudderPart.partName = "ruder";
            leftWingPart.partName = "lwing";
            rightWingPart.partName = "rwing";
            gearPart.partName = "gear";
            bodyPart.setOffsetRotation(new Vector3f(-1.5707964f, 0, 0));
            bodyPart.setOffset(new Vector3f(1, 0, 0));
            rudderPart.setOffsetRotation(new Vector3f(-1.5707964f, 0, 0));
            rudderPart.setOffset(new Vector3f(1.5f, 0.5f, 0));
            planeData.initParts();
            planeData.assignGroups(model.groups);
            modelLoaded2 = true;
        } catch (Exception ex) {
            System.out.println("while loading " + url);
            ex.printStackTrace();
        }
        if (planeData.loadRealModel == 1) {
            loadObject2(path);
        }
        logTag = logTag + " loaded from " + path;
        getLandscape().loadResource(path);
        System.out.println("=>Load complete " + logTag);
        return 0;
    }

    @Override
    public int loadObject(String path) {
        // Resets the mesh centres, reads the parameters, creates the recorder and restores the
        // servos before the model is parsed.
        colliderTable = null;
        planeData.loadParams(path, "/params.txt");
        System.out.println("PlaneModel: loadObject: start: path=" + path);
        System.out.println("=>Load " + logTag);
        modelPath3 = path;
        modelLoaded2 = false;
        String modelName = flightModel.defaultModel;
        recorder2 = new RotorSoundPlayer(flightModel, 1.0f);
        recorder2.variant = flightModel.defaultModel;
        recorder2.basePath = flightModel.modelsAltPath;
        flightModel.showMessage("Loading model " + modelName);
        flightModel.config.active = 0;
        if (flightModel.rollTrim == 1) {
            TextureLoader.tf.setCachePath(new StringBuilder().append(path).append("/").append("data/").toString());
        }
        restoreSettings();
        DebugLog.log("PlaneModel:loadObject:" + planeData.modelName);
        String defaultFile = path + "/data/plane03t.ac";
        String modelFile = path + "/data/" + planeData.modelName;
        URL url = null;
        try {
            // The model is found through the system class loader under path/data/ plus the model
            // name.
            url = ClassLoader.getSystemResource(modelFile);
            System.out.println(url);
            Ac3dModelLoader model = ModelLoader.load(url);
            model.indexGroups();
            // Surfaces are measured from named transform groups; the body falls back to
            // "world_tg". The wing halves are measured from the aileron groups.
            TransformGroup wingGroup = (TransformGroup) model.groups.get("MainWing_tg");
            TransformGroup bodyGroup = (TransformGroup) model.groups.get("MainBody_tg");
            if (bodyGroup == null) {
                bodyGroup = (TransformGroup) model.groups.get("world_tg");
            }
            TransformGroup leftAileronGroup = (TransformGroup) model.groups.get("LAeleron_tg");
            TransformGroup rightAileronGroup = (TransformGroup) model.groups.get("RAeleron_tg");
            TransformGroup elevatorGroup = (TransformGroup) model.groups.get("Elevator_tg");
            TransformGroup rudderGroup = (TransformGroup) model.groups.get("Ruder_tg");
            TransformGroup propGroup = (TransformGroup) model.groups.get("Prop_tg");
            TransformGroup elevatorPlateGroup = (TransformGroup) model.groups.get("ElevatorFrontPlate_tg");
            TransformGroup rudderPlateGroup = (TransformGroup) model.groups.get("RuderFrontPlate_tg");
            if (rudderPlateGroup == null) {
                System.out.println("ruderFrontPlateTg=null");
            }
            if (elevatorPlateGroup == null) {
                System.out.println("elevatorFrontPlateTg=null");
            }
            TransformGroup wingRot = (TransformGroup) model.groups.get("MainWing_rot");
            if ((TransformGroup) model.groups.get("MainBody_rot") == null) {
                TransformGroup worldRot = (TransformGroup) model.groups.get("world_rot");
            }
            TransformGroup leftAileronRot = (TransformGroup) model.groups.get("LAeleron_rot");
            TransformGroup rightAileronRot = (TransformGroup) model.groups.get("RAeleron_rot");
            TransformGroup elevatorRot = (TransformGroup) model.groups.get("Elevator_rot");
            TransformGroup rudderRot = (TransformGroup) model.groups.get("Ruder_rot");
            TransformGroup propRot = (TransformGroup) model.groups.get("Prop_rot");
            wingPart = modelHelper.computeBoundingBox(wingGroup, planeData, 2);
            wingPart.airDensity = rigidBody.groundContact.airDensity;
            leftWingPart = modelHelper.computeBoundingBox(leftAileronGroup, planeData, 2);
            leftWingPart.airDensity = rigidBody.groundContact.airDensity;
            rightWingPart = modelHelper.computeBoundingBox(rightAileronGroup, planeData, 2);
            rightWingPart.airDensity = rigidBody.groundContact.airDensity;
            bodyPart = modelHelper.computeBoundingBox(bodyGroup, planeData, 0);
            bodyPart.airDensity = rigidBody.groundContact.airDensity;
            gearPart = modelHelper.computeBoundingBox(bodyGroup, planeData, 1);
            leftAileronPart = modelHelper.computeBoundingBox(leftAileronGroup, planeData, 1);
            rightAileronPart = modelHelper.computeBoundingBox(rightAileronGroup, planeData, 1);
            elevatorPart = modelHelper.computeBoundingBox(elevatorGroup, planeData, 1);
            rudderPart = modelHelper.computeBoundingBox(rudderGroup, planeData, 1);
            elevatorPlatePart = modelHelper.computeBoundingBox(elevatorGroup, planeData, 1);
            rudderPlatePart = modelHelper.computeBoundingBox(rudderGroup, planeData, 1);
            elevatorFrontPart = modelHelper.computeBoundingBox(elevatorPlateGroup, planeData, 1);
            rudderFrontPart = modelHelper.computeBoundingBox(rudderPlateGroup, planeData, 1);
            wingPart.partName = "wing";
            bodyPart.partName = "body";
            leftAileronPart.partName = "lael";
            rightAileronPart.partName = "rael";
            elevatorPart.partName = "elev";
            rudderPart.partName = "ruder";
            leftWingPart.partName = "lwing";
            rightWingPart.partName = "rwing";
            gearPart.partName = "gear";
            elevatorPlatePart.partName = "elevFp";
            rudderPlatePart.partName = "ruderFp";
            planeData.initParts();
            planeData.assignGroups(model.groups);
            // Reached only when everything above ran without an exception; otherwise modelLoaded2
            // stays false and no frame simulates.
            modelLoaded2 = true;
        } catch (Exception ex) {
            System.out.println("while loading " + url);
            ex.printStackTrace();
        }
        // The collision model loads only when loadRealModel is 1.
        if (planeData.loadRealModel == 1) {
            loadObject2(path);
        }
        logTag = logTag + " loaded from " + path;
        // The landscape gets this model as owner, which detach later expires.
        getLandscape().setOwner(this);
        getLandscape().loadResource(path);
        System.out.println("=>Load complete " + logTag);
        return 0;
    }

    private int loadObject2(String path) {
        System.out.println("PlaneModel: loadObject2 start");
        boolean mainLoaded = modelLoaded2;
        modelLoaded2 = false;
        // The collision file from paramModelName is loaded by path, and its group names are
        // printed.
        String collisionFile = path + "/data/" + planeData.paramModelName;
        String colBodyFile = path + "/data/colbody.ac";
        URL url = null;
        try {
            url = ClassLoader.getSystemResource(collisionFile);
            System.out.println(url);
            Ac3dModelLoader model = ModelLoader.load(collisionFile);
            model.indexGroups();
            Enumeration keys = model.groups.keys();
            while (keys.hasMoreElements()) {
                System.out.println("key=" + (String) keys.nextElement());
            }
            // An optional colbody.ac resource supplies a separate collision body and mesh centres.
            // Without it, or if it fails to load, the collision node is built from the main
            // collision model.
            url = ClassLoader.getSystemResource(colBodyFile);
            if (url == null) {
                System.out.println("Loading the colision model data from the model data");
                collisionNode = model.buildNode();
            } else {
                System.out.println("Colision model data provided in colbody.ac");
                try {
                    System.out.println("Loading colision model data from " + url);
                    Ac3dModelLoader collisionModel = ModelLoader.load(url);
                    collisionNode = collisionModel.buildCollisionNode();
                    colliderTable = collisionModel.meshCenters;
                } catch (Exception ex) {
                    System.out.println("Loading colision model data from " + url + " failed " + ex);
                    collisionNode = model.buildNode();
                }
            }
            System.out.println("Loading model colision points, p#=" + model.groups.size());
            // Contact points come from the collision model's groups, and the same model becomes
            // the display node.
            planeData.loadCollisionPoints(model.groups);
            attachModel(model);
            modelLoaded2 = mainLoaded;
        } catch (Exception ex) {
            System.out.println("while loading " + url);
            ex.printStackTrace();
        }
        return 0;
    }

    private void settleBody(FlightModel flight, RigidBody body, float step) {
        // Uses the ground level from the last simulateFrame. Where contacts are found, a wheel
        // spring step settles the body and zeroes the ground reaction and velocity.
        flight.mainMenu.groundManager.setSource(flight.ailInput);
        if (modelHelper.findGroundContacts(body, planeData) > 0) {
            modelHelper.applyWheelSpring(body, planeData, step);
            groundReaction.scale(0);
            body.verticalVelocity.scale(0);
        }
    }
}
