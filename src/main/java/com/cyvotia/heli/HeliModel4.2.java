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
package com.cyvotia.heli;

import com.cyvotia.core.CameraController;
import com.cyvotia.core.SampleHistory;
import com.cyvotia.core.Task;
import com.cyvotia.plane.CrashTimer;
import com.cyvotia.heli.plane.FlightState;
import com.cyvotia.plane.OrientationSnapshot;
import com.jme.bounding.BoundingBox;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jmex.physics.DynamicPhysicsNode;
import com.jmex.physics.PhysicsCollisionGeometry;
import com.jmex.physics.PhysicsNode;
import com.jmex.physics.contact.PendingContact;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public class HeliModel4 extends ModelBase
{

    private OrientationSnapshot body = null;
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
     * In the local branch these hold the body's angularTarget times sim.timeStep, so dividing by
     * sim.timeStep on the next frame gives back the rate; that round trip needs a nonzero
     * timeStep.
     */
    private float cyclicPitch = 0.0f;
    private float cyclicRoll = 0.0f;
    private float collective = 0.0f;
    private float frameTime = 0.0f;
    private float lastSpeed = 0.0f;
    private Point3f position = new Point3f(0.0f, 0.0f, 0.0f);
    private Vector4f accumulator = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);
    private float velocityX = 0.0f;
    private float velocityY = 0.0f;
    private float velocityZ = 0.0f;
    /**
     * A value of 1 or 2 stops a collision from arming the crash timer, and only 0 lets the local
     * branch call updatePhysics.
     */
    private float mode = 0.0f;
    private volatile float debugEnabled = 0.0f;
    private boolean active6 = false;
    private float bankAngle = 0.0f;
    /**
     * Filled during setup; finishSetup moves its contents into parts and empties it.
     */
    private ArrayList<MotionState> breakParts = new ArrayList<MotionState>();
    private MotionState[] parts = null;
    /**
     * 1 steps the body through sim.physics, and any other value uses the local integration branch.
     */
    public float physicsMode = 1.0f;
    com.jme.math.Vector3f netForce = new com.jme.math.Vector3f();
    /**
     * The largest linear velocity seen in handleContact; netForce gets the rotated form of that
     * velocity each time a new peak is reached.
     */
    com.jme.math.Vector3f peakVelocity = new com.jme.math.Vector3f();
    com.jme.math.Vector3f currentVelocity = new com.jme.math.Vector3f();
    float engaged = 0.0f;
    float initOffsetY = 0.0f;
    /**
     * Matched against part and geometry names in finishSetup and the contact callbacks.
     */
    String movableDiskName = "movabledisk";
    String tailDiskName = "taildisk";
    String spindleName = "spindle";
    String mainBlade1Name = "mainblade1";
    String mainBlade2Name = "mainblade2";
    Node rootNode = null;
    Hashtable partTable = null;
    /**
     * Starts at 500, loses 5 each frame while a crash message runs, stops at 25, and returns to
     * 500 once the timer is idle; going from 500 to 25 takes (500 - 25) / 5 = 95 frames.
     */
    float countdown = 500.0f;
    @Override
    public void update(Task task)
    {
        // Loading and refreshing happen before the early returns, so the view still refreshes
        // while the model is inactive, paused or frozen.
        loadNextBatch();
        getRenderer().refresh();
        if (!this.active6) {
            return;
        }
        if (sim.paused == 1.0f) {
            return;
        }
        if (sim.frozen == 1.0f) {
            return;
        }
        try {
            // advance returns one of the timer's state markers, which is compared with stateArmed,
            // stateRecover and stateDone below.
            float deltaDuringCrashSituation = crashMessage.advance(sim.timeStep);
            if (deltaDuringCrashSituation == crashMessage.stateArmed) {
                sim.showLabel(crashMessage.label);
                if (telemetry != null) {
                    telemetry.ready = 1.0f;
                    sim.throttle = 1.0f;
                    options.manual = 1.0f;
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
            if (sim.rotor.flybarHillerCoef == 1.0f) {
                sim.rotor.flybarHillerCoef = 0.0f;
                loadSettings();
            }
            if (task != null && task.kind == Task.KIND_SLOT_14) {
                System.out.println("heli model - reset command accepted ");
                applyPhysicsState(rigidBody);
            }
            frameTime = sim.timeStep;
            lastSpeed = sim.lastTimeStep;
            // Order matters: the snapshot is copied and the inputs are read before the rigid
            // body's parameters are set and step runs.
            body.copyFromSource();
            loadInputs();
            rigidBody.stiffness = stiffnessValue;
            rigidBody.dampingRatio = debugEnabled;
            // Replaced further down by a value based on countdown while a crash message is
            // running.
            speedRatio = getSpeed3() / speedScale;
            rigidBody.torqueLimit = speedRatio;
            step();
            if (sim.physics != null) {
                sim.physics.update(getSim(), physicsMode);
            }

            if (physicsMode == 1.0f) {
                try {
                    stepPhysics(task);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A collision always sets bankAngle, but it arms the crash message only if the
                // timer is idle and mode is neither 1 nor 2.
                if (sim.physics.collided == 1.0f) {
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
                rigidBody.angularTarget.x = cyclicPitch / sim.timeStep;
                rigidBody.angularTarget.y = cyclicRoll / sim.timeStep;
                rigidBody.angularTarget.z = collective / sim.timeStep;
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
                cyclicPitch = rigidBody.angularTarget.x * sim.timeStep;
                cyclicRoll = rigidBody.angularTarget.y * sim.timeStep;
                collective = rigidBody.angularTarget.z * sim.timeStep;
                position.set(rigidBody.position);
                rigidBody.scratchPoint.x = cyclicPitch;
                rigidBody.scratchPoint.y = cyclicRoll;
                rigidBody.scratchPoint.z = collective;
                rigidBody.rotate(new Vector3f(cyclicPitch - prevX, cyclicRoll - prevY, collective - prevZ));
            }
            // Runs in both branches, after the body's state has been updated.
            loadPose(rigidBody);

            // while a crash message runs, the speed ratio falls from the countdown value
            if (this.crashMessage.state != 0.0f) {
                speedRatio = countdown / speedScale;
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
            updateAfterStep();
            float output2[] = sim.output.getValues();
            getRenderer().applyFrame(output2);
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
    public boolean filterContact(PendingContact pc) {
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
    public boolean handleContact(PendingContact pc, DynamicPhysicsNode node1, PhysicsCollisionGeometry geom1, PhysicsNode node2, PhysicsCollisionGeometry geom2) {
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
    public void setInitModelCoordinates(FlightState p) {
        System.out.println("set init model coordinates");
        engaged = 0.0f;
        initOffsetY = 0.0f;
        if (this.sim.physics.activate(getSim(), rootNode, odeScale * 1.0f, partTable, this)) {
            System.out.println("set init model coordinates - odeActivated is true");

            sim.physics.placeBody(getSim(), p.position.x, p.position.y, p.position.z);

            sim.physics.placeBody(getSim(), CameraController.fromJmeMatrix3(p.getRotation()));
            history.clear();
        }
    }

}
