/*
 * Advances a physically simulated helicopter by one frame and turns crash damage into loose parts.
 * stepPhysics first runs the solver, then walks the parts array. Each MotionState's density code
 * picks how that part breaks away, its heading acts as a pending-break request, and its drag marks
 * a part already handled. Losing the rotor head creates blade, spindle and paddle nodes and joins
 * them with joints that are randomly limited or detached. When updateParts allows a sync, the
 * physics space is stepped, rigidBody is refreshed from the main node, and lift, the main-rotor
 * cyclic couples and a yaw rate are applied back onto that node.
 */
package com.cyvotia.heli;

import com.cyvotia.core.SceneUtil;
import com.cyvotia.core.Task;
import com.cyvotia.plane.AirflowModel;
import com.cyvotia.plane.OrientationSnapshot;
import com.jme.scene.Node;
import com.jmex.physics.DynamicPhysicsNode;
import com.jmex.physics.Joint;
import com.jmex.physics.JointAxis;
import java.util.Hashtable;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public class HeliModel4 extends ModelBase

{

	/**
	 * Passed to mainRotor.applyForces at half its value, so the default 0.3 arrives as 0.15.
	 */
	float flybarDelayCoef = 0.3f;
	/**
	 * Weights the flybar terms h1 and h2 in both cyclic couples; raising it subtracts more of the
	 * rotor's forceX and forceZ from the stick terms.
	 */
	float flyBarMixRate = 1.8f;
    float cyclicForceCoef = 2;
    /**
     * Must be assigned before stepPhysics reaches the rotor step, which reads its posX and yaw
     * scaled by aeroScale.
     */
    private OrientationSnapshot body = null;
    /**
     * cyclicPitch and cyclicRoll hold the body's angular velocity about x and z multiplied by the
     * time step, which is the angle turned in one step; 2 rad/s at a 0.01 step gives 0.02.
     */
    private float cyclicPitch = 0;
    /**
     * Divided by aero.timeStep to become the yaw rate forced onto the main node on each synced
     * step; 0.02 over a 0.01 step gives 2 rad/s.
     */
    private float yawStep = 0;
    private float cyclicRoll = 0;
    /**
     * position, lastPosition and anchorPoint are copies of rigidBody's values taken right after
     * each synced step, so between syncs they keep the last synced values.
     */
    private Point3f position = new Point3f(0, 0, 0);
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

    private float gravity = 9.81f;
    /**
     * debugEnabled, inputPitch and inputRoll are volatile, so a write from another thread is
     * visible to the next physics step. inputRoll and inputPitch scale the stick terms of the roll
     * and pitch couples, and a nonzero debugEnabled turns off the tail-loss yaw override.
     */
    private volatile float debugEnabled = 0f;
    private volatile float inputPitch = 0;
    private volatile float inputRoll = 0;

    /**
     * Breakable parts, walked on every step; must be non-null before stepPhysics runs. Density 20
     * marks a rotor head, 10 a tail and 1 loose debris. Heading 1 is a pending-break request that
     * is cleared after each pass, and drag 1 marks a part whose node was already created or
     * removed, so each part is processed only once.
     */
    private MotionState[] parts = null;
    /**
     * netForce and peakVelocity are zeroed after the parts loop on each step, so the crash checks
     * see only what was stored into peakVelocity since the previous step.
     */
    com.jme.math.Vector3f netForce = new com.jme.math.Vector3f();
    com.jme.math.Vector3f peakVelocity = new com.jme.math.Vector3f();
    /**
     * Records options.throttle on each synced step.
     */
    float lastThrottle = 0;
    /**
     * Set to 1 when a rotor head is removed. From then on tailThrottle follows options.rotorState
     * at the start of each step, and the tail-loss yaw override no longer applies.
     */
    float engaged = 0;
    float initOffsetY = 0;
    /**
     * breakupActive switches on with head loss and enables the velocity-based break of every
     * remaining part. breakupTimer sums time steps, and breakupTriggered makes the landscape
     * reload happen only once.
     */
    float breakupActive = 0;
    float breakupTimer = 0;
    float breakupTriggered = 0;
    /**
     * Scene and physics node names for the rotor pieces. A head part named movabledisk1 appends
     * the tag "1" to each name, so it looks up mainblade11, spindle1 and so on.
     */
    String movableDiskName = "movabledisk";
    String paddleDiskName = "paddledisk";
    String paddle1Name = "paddle1";
    String paddle2Name = "paddle2";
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
     * Joints built during head loss. gripJoint1 and gripJoint2 tie the blades to the spindle,
     * bladeJoint1 and bladeJoint2 tie each blade to its a-piece, and the paddle joints tie the
     * paddles to the spindle. All stay null until then.
     */
    Joint spindleJoint = null;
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
    DynamicPhysicsNode spindleNode = null;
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
    /**
     * rootNode is searched by findSpatial for blade and spindle sizes, and is passed to
     * updateParts together with partTable.
     */
    Node rootNode = null;
    Hashtable partTable = null;
    /**
     * Must be set before stepPhysics runs; it supplies the forceX and forceZ that feed the flybar
     * terms of the cyclic couples.
     */
    AirflowModel mainRotor = null;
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
    float rotorDisk = 0;
    private float rollRate = 0;
    private float frontDragCoef = 0;
    float thrustY = 0;
    float rollInput2 = 0;

    // per-frame physics step: breaks off rotor parts and applies lift, drag and torque forces to the body
    private void stepPhysics(Task tk) {
        // Clear the per-step accumulators before the solver runs, so forces from the previous step
        // are not carried over.
        forceAccum.scale(0);
        sideForce.scale(0);
        solver.solve(rigidBody, options);

        // Water forces are applied only when throttle is exactly 1.
        if (options.throttle == 1) {
            applyWaterForces();
        }

        // Once the head is gone, tail throttle is driven by rotorState: state 2, set when the
        // spindle tilts, gives 1.99, and any other state gives 0.
        if (engaged == 1) {
            if (options.rotorState == 2) {
                tailThrottle = 1.99f;
            } else {
                tailThrottle = 0.0f;
            }
        }

        // check breakup
        if (breakupActive == 1) {
            // The reload check runs before the reset check. A reset therefore pushes the timer
            // past resetTime, and the reload happens on the following call.
            breakupTimer = breakupTimer + aero.timeStep;
            if (breakupTimer > aero.resetTime && breakupTriggered == 0) { // reload the landscape once after the reset time
                SceneUtil.loadLandscape(aero, aero.landscapeModel, aero.landscapeTexture, aero.landscapeDir, aero.landscapeSky, true);
                breakupTriggered = 1;
            }
            if (tk != null && tk.kind == Task.KIND_RESET) {
                System.out.println("heli model - reset command accepted ");
                breakupTimer = aero.resetTime + 1;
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
                            aero.physics.removeNode(getContext(), part.getName());
                            part.setDrag(1);
                        } else {
                            aero.physics.createNode(getContext(), part.getName(), part.getFriction());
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
                        aero.headRemoved = 1;
                        System.out.println("Action REMOVE on part: " + part.getName());
                        // Swap the solid head and paddle disk for separate blade, spindle and
                        // paddle bodies, each created with the head's friction.
                        aero.physics.removeNode(getContext(), part.getName());
                        aero.physics.removeNode(getContext(), paddleDiskName + tag);
                        System.out.println("Create head parts " + part.getName());
                        mainBladeNode1 = aero.physics.createNode(getContext(), mainBlade1Name + tag, part.getFriction());
                        mainBladeNode2 = aero.physics.createNode(getContext(), mainBlade2Name + tag, part.getFriction());
                        mainBladeNode3 = aero.physics.createNode(getContext(), mainBlade3Name + tag, part.getFriction());
                        mainBladeNode4 = aero.physics.createNode(getContext(), mainBlade4Name + tag, part.getFriction());
                        mainBladeNode1a = aero.physics.createNode(getContext(), mainBlade1aName + tag, part.getFriction());
                        mainBladeNode2a = aero.physics.createNode(getContext(), mainBlade2aName + tag, part.getFriction());
                        spindleNode = aero.physics.createNode(getContext(), spindleName + tag, part.getFriction());
                        // The body node's rotation turns the local up, forward and back axes into
                        // world axes for the joints below.
                        bodyNode = aero.physics.getMainNode(getContext());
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
                        options.rotorState = 1;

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
                                bladeJoint1 = aero.physics.getPhysicsSpace().createJoint();
                                bladeJoint1.attach(mainBladeNode1, mainBladeNode1a);
                                bladeAxis1 = bladeJoint1.createRotationalAxis();
                                bladeAxis1.setDirection(rotaxisFwGlob);
                                bladeAxis1.setPositionMinimum(0.34557520f);
                                bladeAxis1.setPositionMaximum(0.7853982f);
                                com.jme.math.Vector3f blade1Ancor = this.getSpatialCenter(aero.physics.findSpatial(mainBlade1Name + tag, rootNode));
                                wa = -this.getSpatialWidth(aero.physics.findSpatial(mainBlade1Name + tag, rootNode)) / 2.0f;
                                wa = wa + blade1Ancor.x;
                                bladeJoint1.setAnchor(new com.jme.math.Vector3f(wa, blade1Ancor.y, 0));

                            }
                            if (mainBladeNode2a != null) { // create grip item
                                // Mirror of blade 1: the back axis, a wider upper limit, and an
                                // anchor half a width toward positive x.
                                bladeJoint2 = aero.physics.getPhysicsSpace().createJoint();
                                bladeJoint2.attach(mainBladeNode2, mainBladeNode2a);
                                bladeAxis2 = bladeJoint2.createRotationalAxis();
                                bladeAxis2.setDirection(rotaxisBkGlob);
                                bladeAxis2.setPositionMinimum(0.34557520f);
                                bladeAxis2.setPositionMaximum(1.09955744f);
                                com.jme.math.Vector3f blade2Ancor = this.getSpatialCenter(aero.physics.findSpatial(mainBlade2Name + tag, rootNode));
                                wb = this.getSpatialWidth(aero.physics.findSpatial(mainBlade2Name + tag, rootNode)) / 2.0f;
                                wb = wb + blade2Ancor.x;
                                bladeJoint2.setAnchor(new com.jme.math.Vector3f(wb, blade2Ancor.y, 0));

                            }
                            if (spindleNode != null && bodyNode != null) { // create spindle joint (body to spindle)
                                // Hinge the spindle to the body about the world up axis.
                                spindleJoint = aero.physics.getPhysicsSpace().createJoint();
                                spindleJoint.attach(bodyNode, spindleNode);
                                JointAxis jax = spindleJoint.createRotationalAxis();
                                // Only the height of the named anchor is kept. Its x and z are
                                // zeroed, so the anchor sits straight above or below the origin at
                                // that height.
                                com.jme.math.Vector3f ancor = aero.physics.getAnchorOf(getContext(), spindleName + tag);
                                ancor.x = 0;
                                ancor.z = 0;
                                System.out.println("HeliModelV3 spindle ancor=" + ancor);
                                if (ancor != null) {
                                    spindleJoint.setAnchor(ancor);
                                }
                                jax.setDirection(rotAxisUpGlob);
                                // The spindle axis gets an available acceleration of 200; its
                                // desired velocity is chosen below.
                                jax.setAvailableAcceleration(200);

                                // Both grips hinge about world up within symmetric limits,
                                // anchored half a spindle width either side of the spindle anchor;
                                // a spindle 0.4 wide puts them at x -0.2 and 0.2.
                                gripJoint1 = aero.physics.getPhysicsSpace().createJoint(); // create joint grip-spindle
                                gripJoint1.attach(spindleNode, mainBladeNode1);
                                JointAxis al = gripJoint1.createRotationalAxis();
                                al.setDirection(rotAxisUpGlob);
                                al.setPositionMinimum(-2.042035f);
                                al.setPositionMaximum(2.042035f);
                                wa = this.getSpatialWidth(aero.physics.findSpatial(spindleName + tag, rootNode)) / 2.0f;
                                System.out.println("HeliModelV3 grip1 ancor=" + (-wa + ancor.x) + "," + ancor.y + "," + 0);
                                gripJoint1.setAnchor(new com.jme.math.Vector3f(-wa + ancor.x, ancor.y, 0));

                                gripJoint2 = aero.physics.getPhysicsSpace().createJoint(); // create joint grip-spindle
                                gripJoint2.attach(spindleNode, mainBladeNode2);
                                JointAxis bl = gripJoint2.createRotationalAxis();
                                bl.setDirection(rotAxisUpGlob);
                                bl.setPositionMinimum(-2.042035f);
                                bl.setPositionMaximum(2.042035f);
                                System.out.println("HeliModelV3 grip2 ancor=" + (wa + ancor.x) + "," + ancor.y + "," + 0);
                                gripJoint2.setAnchor(new com.jme.math.Vector3f(wa + ancor.x, ancor.y, 0));
                                // filter randomly tilt impact of spindle
                                randomRoll = (float) Math.random();

                                // With the default 0.26, about one crash in four drives the
                                // spindle at 5.2 and sets rotorState 2, which gives the tail
                                // throttle 1.99 on later steps. Otherwise the spindle is held at
                                // zero speed and the blade hinges get random limits.
                                if (randomRoll < tiltChance) { // activate tilt of the spindle
                                    options.rotorState = 2;
                                    jax.setDesiredVelocity(+5.2f);
                                } else {
                                    // create blades grip limitter
                                    jax.setDesiredVelocity(0);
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
                                paddleNode1 = aero.physics.createNode(getContext(), paddle1Name + tag, part.getFriction());
                                // Each paddle is created with the head's friction, then either
                                // flung free with a random upward speed or joined to the spindle;
                                // at 0.25, one paddle in four flies off.
                                randomRoll = (float) Math.random();
                                if (randomRoll < paddle1Chance) { // create fly part

                                    paddleNode1.setAngularVelocity(new com.jme.math.Vector3f((float) Math.random() * 1, 3 + (float) Math.random() * 10, (float) Math.random() * 3));
                                    paddleNode1.setLinearVelocity(new com.jme.math.Vector3f((float) Math.random() * 1, 4 + (float) Math.random() * 10, (float) Math.random() * 1));
                                } else {
                                    if (paddleNode1 != null) {
                                        paddleJoint1 = aero.physics.getPhysicsSpace().createJoint();
                                        paddleJoint1.attach(spindleNode, paddleNode1);
                                    }
                                }

                                paddleNode2 = aero.physics.createNode(getContext(), paddle2Name + tag, part.getFriction());
                                randomRoll = (float) Math.random();
                                if (randomRoll < paddle2Chance) { // create fly part

                                    paddleNode2.setAngularVelocity(new com.jme.math.Vector3f((float) Math.random() * 3, 3 + (float) Math.random() * 10, (float) Math.random() * 3));
                                    paddleNode2.setLinearVelocity(new com.jme.math.Vector3f((float) Math.random() * 1, 4 + (float) Math.random() * 10, (float) Math.random() * 1));
                                } else {
                                    if (paddleNode2 != null) {
                                        paddleJoint2 = aero.physics.getPhysicsSpace().createJoint();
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
                        aero.physics.removeNode(getContext(), part.getName());
                        aero.physics.removeNode(getContext(), tailBlade1Name);
                        aero.physics.removeNode(getContext(), tailBlade2Name);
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
                            aero.physics.createNode(getContext(), part.getName(), part.getFriction());
                            part.setDrag(1);
                        }
                        // The impact threshold is the radius times disim, and a nearly still part
                        // (both speeds below 0.3) needs four times the impact. With radius 0.5, an
                        // impact of 1.0 breaks a moving part but not a resting one, which needs
                        // more than 2.0.
                        float disim = 1.0f;
                        if(debrSpeedX < 0.3f && debrSpeedY < 0.3f) disim = 4.0f;
                        if (part.getImpact() > part.getRadius() * disim) { // remove debris, align velocity to impact
                            System.out.println("Action REMOVE on part: " + part.getName());
                            DynamicPhysicsNode node = aero.physics.createNode(getContext(), part.getName(), part.getFriction());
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
        boolean doSync = aero.physics.updateParts(getContext(), rootNode, timeFactor * 1.0f, partTable, this);

       
        
        if (doSync) {


            lastThrottle = options.throttle;

            // Step the space before syncing, so rigidBody reflects the state after this step.
            aero.physics.stepSpace(getContext(), aero.timeStep);

            aero.physics.syncRigidBody(getContext(), rigidBody);
            position.set(rigidBody.position);
            lastPosition.set(rigidBody.lastPosition);
            anchorPoint.set(rigidBody.anchorPoint);
            com.jme.math.Vector3f avel = new com.jme.math.Vector3f();
            com.jme.math.Vector3f lvel = new com.jme.math.Vector3f();
            Vector3f avelV = new Vector3f();
           
            // Linear velocity is copied as is. Angular velocity is kept twice: raw in avel, and
            // transformed by rigidBody.rotation() in avelV, which the rotor and yaw code use.
            aero.physics.getMainNode(getContext()).getLinearVelocity(lvel);
            rigidBody.velocity.set(lvel.x,lvel.y,lvel.z);
            aero.physics.getMainNode(getContext()).getAngularVelocity(avel);
            avelV.set(avel.x, avel.y, avel.z);
            rigidBody.rotation().transform(avelV);
            // Per-step angle increments taken from the raw x and z rates.
            cyclicPitch = avel.x * aero.timeStep;
            cyclicRoll = avel.z * aero.timeStep;
            rigidBody.angularRate.x = avel.x * aero.timeStep;
            rigidBody.angularRate.z = avel.z * aero.timeStep;

            // Body thrust starts from thrustVector; with the default (0,1,0) it contributes one
            // unit upward before lift and drag are added.
            com.jme.math.Vector3f thrust = new com.jme.math.Vector3f(thrustVector.x, thrustVector.y, thrustVector.z);


            float progress = 0;
            float gearState = 1;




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
            aero.physics.getMainNode(getContext()).addForce(thrust, new com.jme.math.Vector3f(0, 0.1f, 0));

            Vector3f rotVector = new Vector3f();
            // apply main rotor force, adjust by flybar

            float gx = 0;
            float h1 = 0;
            float h2 = 0;

            // The rotor gets the transformed angular velocity as per-step increments, the body's
            // posX and yaw scaled by aeroScale, and half the flybar delay; forceX and forceZ are
            // read back as h1 and h2.
            mainRotor.applyForces(aero.timeStep, new Vector3f(avelV.x * aero.timeStep, avelV.y * aero.timeStep, avelV.z * aero.timeStep), body.posX * aeroScale, body.yaw * aeroScale, flybarDelayCoef * 0.5f);

            h1 = mainRotor.getForceX(); // flybar delayed
            h2 = mainRotor.getForceZ();




            // Profiler mark 10, then the common scale factors: ng is gravity times timeFactor, and
            // rotorScaler is the inverse step, 100 for a 0.01 step.
            aero.profiler.mark(10);
            float ng = gravity * timeFactor;
            float rotorScaler = 1 / aero.timeStep;
            float S;

            Point3f rotAncor = new Point3f(0, 0.14f, 0);
            rigidBody.worldTransform().transform(rotAncor);

            Vector3f hForce = new Vector3f(mainRotor.getForceX(), 0.7f, -mainRotor.getForceZ());
            rigidBody.worldTransform().transform(hForce);
            hForce.normalize();

            // right y side 
            S = thrustX * rotorDisk * rotorScaler * ng * inputRoll
                    - flyBarMixRate * thrustX * rotorDisk * 5.5f * rotorScaler * ng * h1
                    - 0 * avelV.z * rotorScaler * rotorDisk * cyclicForceCoef * 0.00001f
                    - sideForce.x * 10f + 3f * trimX * rotorScaler + thrustY * frontDragCoef;


            // S, computed just above, is the roll couple: stick roll times thrustX, minus the
            // flybar share of h1, minus 10 times sideForce.x, plus the trim and drag terms. It is
            // applied as equal and opposite forces along local up at x 1 and x -1, so the net
            // force is zero and only a turning moment remains.
            Vector3f pv = new Vector3f(0, S, 0);
            Vector3f anch = new Vector3f(1, 0, 0);
            rigidBody.localRotation().transform(pv);
            thrust.set(pv.x, pv.y, pv.z);


            com.jme.math.Vector3f orientVect = new com.jme.math.Vector3f(anch.x, anch.y, anch.z);
            aero.physics.getMainNode(getContext()).addForce(thrust, orientVect);

            pv = new Vector3f(0, -S, 0);
            anch = new Vector3f(-1, 0, 0);
            rigidBody.localRotation().transform(pv);
            thrust.set(pv.x, pv.y, pv.z);
            orientVect = new com.jme.math.Vector3f(anch.x, anch.y, anch.z);
            aero.physics.getMainNode(getContext()).addForce(thrust, orientVect);




            // left y side 


            S = thrustZ * rotorDisk * rotorScaler * ng * inputPitch
                    - flyBarMixRate * thrustX * rotorDisk * 5.5f * rotorScaler * ng * h2
                    - 0 * avelV.x * rotorScaler * rotorDisk * cyclicForceCoef * 0.00001f
                    - sideForce.z * 10f + 3f * trimZ * rotorScaler + rollInput2 * rollRate;

            // The pitch couple S uses inputPitch, h2, sideForce.z, trimZ, and rollInput2 times
            // rollRate. It is applied along local up at z -1, with its opposite at (0, 0.2, 1), so
            // again the two cancel as a net force.
            pv = new Vector3f(0, S, 0);
            anch = new Vector3f(0, 0, -1);

            rigidBody.localRotation().transform(pv);
            thrust.set(pv.x, pv.y, pv.z);

            orientVect = new com.jme.math.Vector3f(anch.x, anch.y, anch.z);
            aero.physics.getMainNode(getContext()).addForce(thrust, orientVect);

            pv = new Vector3f(0, -S, 0);
            anch = new Vector3f(0, 0.2f, 1);

            rigidBody.localRotation().transform(pv);
            thrust.set(pv.x, pv.y, pv.z);
            orientVect = new com.jme.math.Vector3f(anch.x, anch.y, anch.z);
            aero.physics.getMainNode(getContext()).addForce(thrust, orientVect);

            // Yaw is set rather than pushed. The current angular velocity is transformed by
            // rotation(), its y is replaced by yawStep per second, and the result is transformed
            // by localRotation() and written back, keeping the other two components.
            aero.physics.getMainNode(getContext()).getAngularVelocity(orientVect);
            pv.set(orientVect.x, orientVect.y, orientVect.z);
            rigidBody.rotation().transform(pv);
            pv.y = yawStep / aero.timeStep;
            // tail lost while the head is intact: yaw follows the tail throttle
            if (initOffsetY == 1 && engaged == 0 && debugEnabled == 0) {
                // The factor is 10, so a tailThrottle of 0.5 gives a yaw rate of 5.
                pv.y = 10 * tailThrottle;
            }
            rigidBody.localRotation().transform(pv);
            orientVect.set(pv.x, pv.y, pv.z);            
            aero.physics.getMainNode(getContext()).setAngularVelocity(orientVect);
        }


    }
}
