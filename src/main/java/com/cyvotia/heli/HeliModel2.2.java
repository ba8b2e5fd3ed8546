package com.cyvotia.heli;

import com.cyvotia.core.CameraController;
import com.cyvotia.core.SampleHistory;
import com.cyvotia.core.Task;
import com.cyvotia.plane.CrashTimer;
import com.cyvotia.plane.OrientationSnapshot;
import com.cyvotia.heli.plane.RigidBody;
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

public class HeliModel2 extends ModelBase {

    private OrientationSnapshot bodyGeometry = null;

    private CrashTimer crashReport = new CrashTimer();
    private float prevVelX = 0.0f;
    private float prevVelY = 0.0f;
    private float prevVelZ = 0.0f;

    private SampleHistory history = new SampleHistory(21);
    private float velX = 0.0f; 
    private float velY = 0.0f;
    private float velZ = 0.0f;

    private float deltaTime = 0.0f; 
    private float deltaTimeBase = 0.0f;
    private Point3f position = new Point3f(0.0f, 0.0f, 0.0f); 
    private Vector4f safetyBox = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f); 

    private float bodyVelX = 0.0f;
    private float bodyVelY = 0.0f;
    private float bodyVelZ = 0.0f;
    private float autoMode = 0.0f; 
    private volatile float debugEnabled = 0.0f;
    private boolean initHook = false;
    private float collisionFlag = 0.0f;
    private ArrayList<MotionState> seeds = new ArrayList<MotionState>();
    private MotionState[] vertexSeeds = null;

    public float physicsMode = 1.0f;
    com.jme.math.Vector3f sfFirstLocalSpagInt = new com.jme.math.Vector3f(); // body
    com.jme.math.Vector3f sfSecondLocalGrav = new com.jme.math.Vector3f(); // world
    com.jme.math.Vector3f sfCorrection = new com.jme.math.Vector3f();
    float aoaIdle = 0.0f;
    float frameCounter = 0;
    String disk6Filter = "movabledisk";

    String disk7Filter = "taildisk";

    String disk8Filter = "spindle";

    String psnTorqueFilter = "mainblade1";

    String programComparisonFilter = "mainblade2";
    Node wvQuaternionHead = null;

    Hashtable wvDynamicsIdent = null;
    float fuel = 500.0f;

    @Override
    public void nextFrame(Task cmd) {
        // Loading and the view refresh run before the early returns, so the display keeps updating
        // while uninitialised, frozen or replaying.
        loadNextBatch();

        getView().refreshView();
        if (!initHook) {
            return;
        }

        if (sim.frozen == 1.0f) {
            return;
        }

        if (sim.replaying == 1.0f) {
            return;
        }

        try {
            float nfoShowTimer_report0 = crashReport.advance(sim.deltaTime);

            if (nfoShowTimer_report0 == crashReport.STATE_ARMED) {
                sim.showMessage(crashReport.label);

                if (controls != null) {

                    controls.throttle = 1.0f;
                    sim.boosttop = 1.0f;
                    engine.requested = 1.0f;
                }
            }

            // During recovery the rest of the frame is skipped, including physics and state
            // updates.
            if (nfoShowTimer_report0 == crashReport.STATE_RECOVER) {
                return;
            }

            if (nfoShowTimer_report0 == crashReport.STATE_DONE) {
                resetState(body);
            }

            // A value of exactly 1 acts as a one-shot request. It is cleared before reloading, so
            // the coefficients load only once.
            if (sim.settings.flybarHillerCoef == 1.0f) {
                sim.settings.flybarHillerCoef = 0.0f;
                loadCoefficients();
            }

            if (cmd != null) {
                if (cmd.kind == Task.KIND_SLOT_14) {
                    System.out.println("heli model - reset command accepted ");
                    resetState(body);
                }
            }

            deltaTime = sim.deltaTime;
            deltaTimeBase = sim.dtbase;
            bodyGeometry.capture();

            applySettings2();

            body.stiffness = stiffnessValue;
            body.dampingRatio = debugEnabled;
            torqueLimit = getThrottle() / maxscale;
            body.torqueLimit = torqueLimit;

            updateFlight();

            if (sim.physics != null) {
                sim.physics.stepPhysics(getSim(), physicsMode);
            }

            if (autoMode == 0.0f && physicsMode == 1.0f) {
                try {
                    updateState(cmd);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }

                if (sim.physics.ready == 1.0f) {
                    collisionFlag = 1.0f;

                    // only start a new crash report when none is running
                    if (crashReport.state == 0.0f) {
                        if (autoMode == 1.0f) { 
                            return;
                        }

                        if (autoMode == 2.0f) { 
                            return;
                        }

                        crashReport.resetPhase();

                        crashReport.phaseTime = 1.5f;
                        crashReport.phaseLength = 2.0f;

                        crashReport.impactTime = body.verticalVelocity.y;
                        crashReport.lastDelta = body.speed;

                        crashReport.label = "You just hit an object !";

                        crashReport.arm();
                    }
                }
            } else {
                setPlacement(body, position.x, position.y, position.z, velX, velY, velZ);

                // The previous displacements are saved before advanceBody, so the rotate call
                // below receives the change across this frame.
                prevVelX = velX;
                prevVelY = velY;
                prevVelZ = velZ;

                // Stored per-frame displacements become rates for advanceBody and are multiplied
                // back afterwards. For example, velX 0.02 with deltaTime 0.01 gives 2.0. A zero
                // deltaTime would put infinity or NaN into the body.
                body.angularTarget.x = velX / sim.deltaTime;
                body.angularTarget.y = velY / sim.deltaTime;
                body.angularTarget.z = velZ / sim.deltaTime;

                body.verticalVelocity.set(bodyVelX, bodyVelY, bodyVelZ);
                body.heading.set(body.verticalVelocity);
                // Zeroes all four components.
                safetyBox.scale(0.0f);

                if (autoMode == 0.0f) {
                    advanceBody(body);
                }

                bodyVelX = body.verticalVelocity.x;
                bodyVelY = body.verticalVelocity.y;
                bodyVelZ = body.verticalVelocity.z;

                // Turns the rates back into per-frame displacements using the same deltaTime.
                velX = body.angularTarget.x * sim.deltaTime;
                velY = body.angularTarget.y * sim.deltaTime;
                velZ = body.angularTarget.z * sim.deltaTime;

                position.set(body.predictedPosition);

                body.scratchPoint.x = velX;
                body.scratchPoint.y = velY;
                body.scratchPoint.z = velZ;

                body.rotate(new Vector3f(velX - prevVelX, velY - prevVelY,
                        velZ - prevVelZ));
            }

            updateMatrices(body);

            if (crashReport.state != 0.0f) {
                // after a crash the torque limit decays toward a floor
                torqueLimit = fuel / maxscale;
                // Fuel drops by 5 per frame while a crash report is active and is clamped at 25,
                // so from 500 it reaches the floor after 95 frames. It is refilled to 500 as soon
                // as no report is running.
                fuel = fuel - 5;
                if (fuel < 25) {
                    fuel = 25;
                }

            } else {
                fuel = 500;
            }

            exportState();

            applyControls();

            float[] params = sim.display.exportValues();

            getView().applyState(params);

            getView().refreshView();
            return;
        } catch (Exception ecp96) {
            ecp96.printStackTrace();
            return;
        }
    }

    public float measureWidth(Spatial spatial) {
        try {
            if (spatial == null) {
                return 0.0f;
            }
            // A fresh BoundingBox replaces any earlier bound. The geometric state update makes the
            // world bound reflect current transforms before it is read.
            spatial.setModelBound(new BoundingBox());

            spatial.updateModelBound();
            spatial.updateGeometricState(0, true);

            BoundingBox bv1 = (BoundingBox) spatial.getWorldBound();

            // xExtent is a half-width, so an extent of 1.5 gives a width of 3.0. A null spatial or
            // any failure yields 0.
            return bv1.xExtent * 2.0f;

        } catch (Exception e) {
            return 0.0f;
        }
    }

    public com.jme.math.Vector3f getBoundsCenter(Spatial spatial) {
        try {
            if (spatial == null) {
                return null;
            }
            spatial.setModelBound(new BoundingBox());

            spatial.updateModelBound();
            spatial.updateGeometricState(0, true);

            BoundingBox bv1 = (BoundingBox) spatial.getWorldBound();

            return bv1.getCenter();

        } catch (Exception e) {
            // Null means either no spatial was given or computing the bound failed.
            return null;
        }
    }

    // utility routine to set colliders from geometry
    public void buildContactSensors() {

        boolean flag1 = false;
        boolean flag2 = false;

        for (MotionState seed : seeds) {
            if (seed.getName().equals(disk6Filter)) {
                flag1 = true;
            }

            if (seed.getName().equals(disk7Filter)) {
                flag2 = true;
            }
        }

        // A default entry is added only when no seed with that name exists, so names are not
        // duplicated.
        if (!flag2) {
            seeds.add(new MotionState(10.0f, disk7Filter, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f));
        }

        if (!flag1) {
            seeds.add(new MotionState(20.0f, disk6Filter, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f));
        }

        // The list is emptied after copying. A later call rebuilds vertexSeeds from only the seeds
        // added since, plus any missing default entries.
        vertexSeeds = seeds.toArray(new MotionState[0]);

        seeds.clear();

    }

    @Override
    public boolean onContact(PendingContact c) {
        
       // Cleared first so every contact starts un-ignored. The four checks below ignore either
       // main blade against the spindle, in both geometry orders.
       c.setIgnored(false);
        
        if (c.getGeometry1().getName().equals(psnTorqueFilter)
                && c.getGeometry2().getName().equals(disk8Filter)) {
            // only for self impacts
            c.setIgnored(true);
        }
        
        if (c.getGeometry1().getName().equals(programComparisonFilter)
                && c.getGeometry2().getName().equals(disk8Filter)) {
            // only for self impacts
            c.setIgnored(true);
        }
        
        if (c.getGeometry2().getName().equals(psnTorqueFilter)
                && c.getGeometry1().getName().equals(disk8Filter)) {
            // only for self impacts
            c.setIgnored(true);
        }
        
        if (c.getGeometry2().getName().equals(programComparisonFilter)
                && c.getGeometry1().getName().equals(disk8Filter)) {
            // only for self impacts
            c.setIgnored(true);
        }
        
        return true;
    }

    @Override
    public boolean onCollision(PendingContact pendingcontact,
            DynamicPhysicsNode dynamicphysicsnode,
            PhysicsCollisionGeometry physicscollisiongeometry,
            PhysicsNode physicsnode,
            PhysicsCollisionGeometry physicscollisiongeometry1) {
        
        // indexOf equal to 0 means the geometry name starts with "GroundType".
        if (physicscollisiongeometry1.getName().indexOf("GroundType")==0) {
            
            if (Landscape.getGroundType(physicscollisiongeometry1 ) >= 100) {
                
                // ignore contact with ground types of 100 and above
                
                pendingcontact.setIgnored(true);
                return false;
            }
        }

        // Before buildContactSensors has run there are no seeds, so the contact is left untouched.
        if (vertexSeeds == null) {
            return false;
        }

        boolean flag1 = false;

        for (int i2 = 0; i2 < vertexSeeds.length; i2++) {

            if (physicscollisiongeometry.getName().equals(
                    vertexSeeds[i2].getName())) {

                vertexSeeds[i2].setHeading(1.0F);

                vertexSeeds[i2].setAngle(dynamicphysicsnode.getForce(null)
                        .length());

                vertexSeeds[i2].setVelocity(dynamicphysicsnode.getWorldRotation()
                        .toRotationMatrix().mult(
                                dynamicphysicsnode.getLinearVelocity(null)));
                

                vertexSeeds[i2].setSpin(body.verticalVelocity.length());

                if (vertexSeeds[i2].getDensity() == 10) {
                    flag1 = true;
                }

                if (vertexSeeds[i2].getDensity() == 11) {
                    flag1 = true;
                }

                if (vertexSeeds[i2].getDensity() == 12) {
                    flag1 = true;
                }
            }
        }

        // The contact is ignored if any seed whose name matches this geometry has density 10, 11
        // or 12; otherwise it is explicitly un-ignored.
        pendingcontact.setIgnored(flag1);

        // sfSecondLocalGrav keeps the largest linear velocity seen so far, and sfFirstLocalSpagInt
        // keeps the rotated copy of that same peak.
        sfCorrection = dynamicphysicsnode.getLinearVelocity(null);
        if (sfSecondLocalGrav.length() < sfCorrection.length()) {

            sfSecondLocalGrav.set(sfCorrection);

            sfCorrection = dynamicphysicsnode.getWorldRotation().toRotationMatrix()
                    .mult(dynamicphysicsnode.getLinearVelocity(null));

            sfFirstLocalSpagInt.set(sfCorrection);
        }

        return true;
    }

    public void resetInitialCoordinates(RigidBody rigidbody) {

        System.out.println("set init model coordinates");

        aoaIdle = 0.0f;
        frameCounter = 0.0f;

        // activate physics if it hasn't happened yet
        if (sim.physics.activateOde(getSim(), wvQuaternionHead,
                wiringUnitId * 1.0f, wvDynamicsIdent, this)) {

            System.out.println("set init model coordinates - odeActivated is true");

            // copy position and orientation to physics engine
            sim.physics.setPosition(getSim(), rigidbody.predictedPosition.x,
                    rigidbody.predictedPosition.y, rigidbody.predictedPosition.z);

            sim.physics.setRotation(getSim(),
                    CameraController.fromJmeMatrix3(rigidbody
                            .getRotation()));

            // Cleared so samples from before the reset are not mixed with new ones.
            history.clear();

        }
    }

}
