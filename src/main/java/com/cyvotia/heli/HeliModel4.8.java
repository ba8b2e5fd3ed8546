/*
 * Simulates a helicopter body against ground, water and the bounding box, on top of the state
 * inherited from AdvancedModel (body, options, aero, solver, mass). updatePhysics is the per-step
 * entry: it clears the force accumulator, hands water cases to applyWaterForces, checks contact
 * crashes and shapes landing behaviour, then calls constrainToBounds. Every crash path tests
 * crashMessage.state == 0 before arming the shared CrashTimer, so only the first crash after a
 * reset fills the message and kicks the velocities. stepSimulation shapes the volatile inputs,
 * moves the local position field and drives the debug log.
 */
package com.cyvotia.heli;

import com.cyvotia.core.SceneUtil;
import com.cyvotia.core.Task;
import com.cyvotia.plane.CrashTimer;
import com.cyvotia.heli.plane.RigidBody;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public class HeliModel4 extends AdvancedModel {

    /**
     * Shared crash state; a zero state means no crash is pending, and each crash branch fills
     * phase timings, vertical speed, total speed and a label before calling arm().
     */
    private CrashTimer crashMessage = new CrashTimer();
    private float cyclicPitch = 0.0f;
    private float cyclicRoll = 0.0f;
    private float collective = 0.0f;
    private Matrix4f centerOffset = new Matrix4f();
    private Matrix4f translationMatrix = new Matrix4f();
    private Matrix4f bodyToWorld = new Matrix4f();
    private Matrix4f inverseRotation = new Matrix4f();
    private Point3f position = new Point3f(0.0f, 0.0f, 0.0f);
    /**
     * Thrust in world units; updatePhysics compares its y component against mass * gravity to get
     * collectiveRatio.
     */
    private Vector4f thrustVector = new Vector4f(0.0f, 1.0f, 0.0f, 0.0f);
    private Vector4f forceAccum = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);
    private Vector4f sideForce = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);
    private Vector4f accumulator = new Vector4f(0, 0, 0, 0);
    private float velocityX = 0.0f;
    private float velocityY = 0.0f;
    private float velocityZ = 0.0f;
    /**
     * Multiplies the three landing-balance gains (oK, twang, animFactor) after they are chosen
     * from the skid loads.
     */
    private float gripScale = 1.0f;
    /**
     * Tilt limit in radians between body up and world up; beyond it a ground contact counts as a
     * main rotor strike.
     */
    private float vertAngle = 0.5f;
    /**
     * Compared against plane.velocity.y, so only a downward speed above this magnitude counts as a
     * bad landing.
     */
    private float vertCrashSpeed = 110000.0f;
    /**
     * Compared against the y of the tail contact point, not against a velocity.
     */
    private float tailCrashSpeed = 9000.0f;
    private float gravity = 9.81f;
    /**
     * The input fields are volatile so that values written by another thread are seen here;
     * debugEnabled is tested for exactly 1 or 0.
     */
    private volatile float debugEnabled = 0.0f;
    private volatile float inputPitch = 0.0f;
    private volatile float inputRoll = 0.0f;
    private volatile float inputYaw = 0.0f;
    private volatile float rotorSpin;
    /**
     * Printed as the collision flag in the debug log and set back to 0 at the end of every
     * stepSimulation, so it shows YES only if it was set to 1 between two steps.
     */
    private float bankAngle = 0.0f;

    /**
     * Thrust surplus relative to weight: 0 at hover, -1 with no thrust, positive with excess lift.
     */
    float collectiveRatio = 0.0f;
    /**
     * Set to 1 only while collectiveRatio lies strictly between -1 and 0 and at least one skid is
     * resting.
     */
    float lowCollectiveFlag = 0.0f;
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
    public void onTask(Task task) {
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
        plane.position.x = time;
        plane.position.y = mass;
        plane.position.z = damping;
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
        float height = -options.contactLoads[options.mainContact];
        if (height < 0.0f)
            return;

// Special case: too deep inside water, heli sinks to the bottom

        if (height > 2.0f && crashMessage.state == 0.0f) {
            crashMessage.resetPhase();
            crashMessage.phaseTime = 1.5f;
            crashMessage.phaseLength = 2.0f;
            // extra info for message
            float value = body.velocity.y;
            crashMessage.impactTime = value;
            // speed value for message
            float delta = body.speed;
            crashMessage.lastDelta = delta;
            crashMessage.label = "Your heli sunk deep under the water...";
            crashMessage.arm();
            body.velocity.y = 0.0f;
            return;
        }


        float buoyancy = 0.0f;


        // With minLoad < maxLoad buoyancy is linear up to 1 at minLoad and then rises by loadGain
        // over the range to maxLoad, e.g. minLoad 0.5, maxLoad 1.5, loadGain 2 and depth 1.0 give
        // 1 + 0.5 * 2 / 1 = 2.
        if (options.minLoad < options.maxLoad) {

            if (height > options.maxLoad) {
                height = options.maxLoad;
            }

            if (height < options.minLoad) {
                buoyancy = height / options.minLoad;
            } else {

                buoyancy = 1.0f + (height - options.minLoad) * options.loadGain / (options.maxLoad - options.minLoad);
            }
        } else {

            if (height > options.maxLoad) {
                height = options.maxLoad;
            }
            // Here the two maxLoad factors cancel, so the result is the clamped depth divided by
            // minLoad.
            buoyancy = height / options.maxLoad * (options.maxLoad / options.minLoad);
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
        forceAccum.y = buoyancy * mass * gravity;


        // A clear idleFlag combined with noticeable buoyancy raises the idle request in the shared
        // options.
        if (options.idleFlag == 0.0f) {
            if (buoyancy > 0.3f) {
                options.idleRequest = 1.0f;
            }
        }


// Alignment with water surface ---------------------

        float alignStrength = 0.1f;


        // forceAccum was cleared before this call and only y is set so far, so the alignment runs
        // only when buoyancy is positive.
        if (forceAccum.length() > 0.0f) {

            Vector3f desiredUp = new Vector3f(options.targetUp);
            Vector3f currentUp = new Vector3f(0.0f, 1.0f, 0.0f);
            Matrix3f inverseRotation = new Matrix3f();
            inverseRotation.set(body.getRotation());
            inverseRotation.invert();
            // Turning world up by the inverse body rotation expresses it in body coordinates,
            // where it is compared with options.targetUp.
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
            float clx = 2.8f * (-currentUp.z + desiredUp.z);
            float cly = 0.0f;
            float clz = 2.8f * (-currentUp.x + desiredUp.x - cly);

// Apply physics
            if (desiredUp.angle(currentUp) < 0.5235987755982988) {
                body.angularVelocity.z = 1.0f * body.angularVelocity.z + alignStrength * clz * forceMag;
                body.angularVelocity.x = 1.0f * body.angularVelocity.x - alignStrength * clx * forceMag;
                sideForce.x = -(alignStrength * clz * forceMag);
                sideForce.z = alignStrength * clx * forceMag;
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
                    float value = body.velocity.y;
                    crashMessage.impactTime = value;
                    // speed value for message
                    float delta = body.speed;
                    crashMessage.lastDelta = delta;
                    crashMessage.label = "Your heli is quite wet now ...Restarting the simulation.";
                    crashMessage.arm();
                    body.velocity.y = 0.0f;
                    return;
                }

                // Between 30 and 170 degrees the nudges and side forces take the opposite sign and
                // buoyancy drops to 20 percent.
                body.angularVelocity.z = 1.0f * body.angularVelocity.z - alignStrength * clz * forceMag;
                body.angularVelocity.x = 1.0f * body.angularVelocity.x + alignStrength * clx * forceMag;
                forceAccum.y = 0.2f * forceAccum.y;
                sideForce.x = alignStrength * clz * forceMag;
                sideForce.z = -(alignStrength * clx * forceMag);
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
        plane.dragCoefficient = 0.0f;
        float groundDamping = 0.56f;

        // During crash recovery no ground, water or wall handling runs.
        if (crashMessage.state == crashMessage.stateRecover) {
            return;
        }


        aero.groundHeight = aero.bounds.heightAt(position);

        solver.prepare(plane, options);


        // For example, mass 2 gives a weight of 19.62, and thrust.y 9.81 makes collectiveRatio
        // -0.5.
        collectiveRatio = (thrustVector.y - mass * gravity) / (mass * gravity);


        int contactCount = solver.countContacts(plane, options);

        // Every path starts with zero force, so the water code can assign forceAccum.y instead of
        // adding to it.
        forceAccum.scale(0.0f);


        // The water path returns early, so it skips both the contact logic and constrainToBounds.
        if (options.inWater == 1.0f) {
            applyWaterForces();
            return;
        }


        if (contactCount > 0) {


            solver.applyContact(plane, options, 0.0f);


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


                float value = plane.velocity.y;
                crashMessage.impactTime = value;

                float b = plane.speed;
                crashMessage.lastDelta = b;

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
            if (options.activeContact == options.tailContact && options.contactPoints[options.activeContact].y < -tailCrashSpeed) {


                if (crashMessage.state == 0.0f) {


                    crashMessage.resetPhase();
                    crashMessage.phaseTime = 1.5f;
                    crashMessage.phaseLength = 2.0f;

                    float value = plane.velocity.y;
                    crashMessage.impactTime = value;

                    float c = plane.speed;
                    crashMessage.lastDelta = c;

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

                float value = plane.velocity.y;
                crashMessage.impactTime = value;

                float d = plane.speed;
                crashMessage.lastDelta = d;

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
            float strength = options.contactStiffness[options.contactFrontRight].z;
            strength *= 9.0f;

            float topStrength = 0.005f * strength;

            // number of contact points carrying almost no load
            int restingCount = 0;

            // restingCount is the number of the four skid contacts whose load is under 0.5 percent
            // of strength.
            if (options.contactLoads[options.contactFrontLeft] < topStrength)
                restingCount++;
            if (options.contactLoads[options.contactFrontRight] < topStrength)
                restingCount++;
            if (options.contactLoads[options.contactRearLeft] < topStrength)
                restingCount++;
            if (options.contactLoads[options.contactRearRight] < topStrength)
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
                    plane.dragCoefficient = 1.0f;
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


                accumulator.z = -plane.velocity.z * options.contactDamping * 1.0f * chopForce * cb;
                accumulator.x = -plane.velocity.x * options.contactDamping * 1.0f * chopForce * cb;
                accumulator.y = 0.0f;
            } else {

                // Without resting skids no skid friction is kept from the previous step.
                accumulator.scale(0.0f);
            }


            // The three landing-balance gains start at 120 and are lowered in steps below.
            float oK = 120.0f;
            float twang = 120.0f;
            float animFactor = 120.0f;

            topStrength = 0.05f * strength;
            // If at least one skid carries 5 percent of strength or more and thrust is short, the
            // gains are scaled by the deficit, e.g. ratio -0.5 gives 60.
            if (options.contactLoads[options.contactFrontLeft] < topStrength && options.contactLoads[options.contactFrontRight] < topStrength && options.contactLoads[options.contactRearLeft] < topStrength && options.contactLoads[options.contactRearRight] < topStrength) {


            } else {

                float pf = 0.0f;

                if (collectiveRatio < 0.0f) {
                    pf = -collectiveRatio;


                    oK = oK * pf;
                    twang = twang * pf;
                    animFactor = animFactor * pf;
                } else {
                    pf = 1.0f;


                }

            }


            // The later thresholds are stricter and override the earlier ones, so with every skid
            // under 0.1 percent all gains end at 1; keep this order when adding steps.
            topStrength = 0.01f * strength * 1.0f;
            if (options.contactLoads[options.contactFrontLeft] < topStrength && options.contactLoads[options.contactFrontRight] < topStrength && options.contactLoads[options.contactRearLeft] < topStrength && options.contactLoads[options.contactRearRight] < topStrength) {
                oK = 12.0f;
                twang = 12.0f;
                animFactor = 12.0f;
            }


            topStrength = 0.003f * strength * 1.0f;
            if (options.contactLoads[options.contactFrontLeft] < topStrength && options.contactLoads[options.contactFrontRight] < topStrength && options.contactLoads[options.contactRearLeft] < topStrength && options.contactLoads[options.contactRearRight] < topStrength) {
                oK = 3.0f;
                twang = 3.0f;
                animFactor = 3.0f;
            }


            topStrength = 0.001f * strength * 1.0f;
            if (options.contactLoads[options.contactFrontLeft] < topStrength && options.contactLoads[options.contactFrontRight] < topStrength && options.contactLoads[options.contactRearLeft] < topStrength && options.contactLoads[options.contactRearRight] < topStrength) {
                oK = 1.0f;
                twang = 1.0f;
                animFactor = 1.0f;
            }


            oK = oK * gripScale;
            twang = twang * gripScale;
            animFactor = animFactor * gripScale;


            // tyreSlip is at least modelLength (1) plus the depth of the active contact point.
            float tyreSlip = Math.abs(options.contactPoints[options.activeContact].y) + modelLength;

// landing balance


            if (options.activeContact == options.contactFrontLeft) {


                // Front left: positive x spin is dropped before the new positive kick, and the
                // kick on z is cut to a quarter when the rear left skid carries load, e.g. gain
                // 120, tyreSlip 1 and timeStep 0.01 change the spin by 1.2 per step.
                if (plane.angularVelocity.x > 0.0f) {
                    plane.angularVelocity.x = 0.0f;
                }

                if (options.contactLoads[options.contactRearLeft] > 0.01f) {
                    animFactor = 0.25f * animFactor;
                }
                plane.angularVelocity.z = plane.angularVelocity.z - animFactor * tyreSlip * aero.timeStep;
                plane.angularVelocity.x = plane.angularVelocity.x + oK * tyreSlip * aero.timeStep;
            } else if (options.activeContact == options.contactFrontRight) {


                // The right side mirrors the left with the sign of x reversed; rear contacts push
                // z the opposite way from front contacts.
                if (plane.angularVelocity.x < 0.0f) {
                    plane.angularVelocity.x = 0.0f;
                }
                if (options.contactLoads[options.contactRearRight] > 0.01f) {
                    animFactor = 0.25f * animFactor;
                }


                plane.angularVelocity.z = plane.angularVelocity.z - animFactor * tyreSlip * aero.timeStep;
                plane.angularVelocity.x = plane.angularVelocity.x - oK * tyreSlip * aero.timeStep;
            } else if (options.activeContact == options.contactRearLeft) {


                if (plane.angularVelocity.x > 0.0f) {
                    plane.angularVelocity.x = 0.0f;
                }

                if (options.contactLoads[options.contactFrontLeft] > 0.01f) {
                    animFactor = 0.25f * animFactor;
                }
                plane.angularVelocity.z = plane.angularVelocity.z + animFactor * tyreSlip * aero.timeStep;
                plane.angularVelocity.x = plane.angularVelocity.x + oK * tyreSlip * aero.timeStep;
            } else if (options.activeContact == options.contactRearRight) {


                if (plane.angularVelocity.x < 0.0f) {
                    plane.angularVelocity.x = 0.0f;
                }

                if (options.contactLoads[options.contactFrontRight] > 0.01f) {
                    animFactor = 0.25f * animFactor;
                }
                plane.angularVelocity.z = plane.angularVelocity.z + animFactor * tyreSlip * aero.timeStep;
                plane.angularVelocity.x = plane.angularVelocity.x - oK * tyreSlip * aero.timeStep;
            } else if (options.activeContact == options.tailContact) {


                // Tail contact only pushes z upward, and groundDamping -1 makes the bounce below
                // keep the downward speed unchanged instead of reflecting it.
                if (plane.angularVelocity.z < 0.0f) {
                    plane.angularVelocity.z = 0.0f;
                }

                plane.angularVelocity.z = plane.angularVelocity.z + animFactor * tyreSlip * aero.timeStep;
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
        if (body.position.x < aero.bounds.minX) {
            body.position.x = aero.bounds.minX;
            body.velocity.x = -reflect * body.velocity.x;
            body.velocity.y = body.velocity.y * 0.9f;
            body.velocity.z = body.velocity.z * 0.9f;
            // Despite its name, xLimit is set by a hit on any axis and is used only to raise the
            // wall crash.
            xLimit = 1.0f;
        }
        if (body.position.x > aero.bounds.maxX) {
            position.x = aero.bounds.maxX;
            body.velocity.x = -reflect * body.velocity.x;
            body.velocity.y = body.velocity.y * 0.9f;
            body.velocity.z = body.velocity.z * 0.9f;
            xLimit = 1.0f;
        }

// Y axis
        if (body.position.y < aero.bounds.minY) {
            position.y = aero.bounds.minY;
            body.velocity.y = -reflect * body.velocity.y;
            body.velocity.x = body.velocity.x * 0.9f;
            body.velocity.z = body.velocity.z * 0.9f;
            xLimit = 1.0f;
        }
        if (body.position.y > aero.bounds.maxY) {
            position.y = aero.bounds.maxY;
            body.velocity.y = -reflect * body.velocity.y;
            body.velocity.x = body.velocity.x * 0.9f;
            body.velocity.z = body.velocity.z * 0.9f;
            xLimit = 1.0f;
        }

// Z axis
        if (body.position.z < aero.bounds.minZ) {
            position.z = aero.bounds.minZ;
            body.velocity.z = -reflect * body.velocity.z;
            body.velocity.y = body.velocity.y * 0.7f;
            body.velocity.x = body.velocity.x * 0.7f;
            xLimit = 1.0f;
        }
        if (body.position.z > aero.bounds.maxZ) {
            position.z = aero.bounds.maxZ;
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

                float value = body.velocity.y;
                crashMessage.impactTime = value;

                float e = body.speed;
                crashMessage.lastDelta = e;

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


        heading += inputYaw * aero.timeStep * 2.0f;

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
        cyclicRoll = (inputYaw) * 2.0f * aero.timeStep;
        cyclicPitch = (inputPitch) * 2.0f * aero.timeStep;
        collective = (inputRoll) * 2.0f * aero.timeStep;


        // The spin gives a step along body x, e.g. spin 0.5 and timeStep 0.01 give -0.15, turned
        // into world axes before it is added to position.
        Vector3f velocity = new Vector3f(-rotorSpin * aero.timeStep * 30.0f, 0.0f, 0.0f);
        body.getRotation().transform(velocity);


        velocityX = velocity.x;
        velocityY = velocity.y;
        velocityZ = velocity.z;


        position.x = position.x + velocityX;
        position.y = position.y + velocityY;
        position.z = position.z + velocityZ;


        logTimer += aero.timeStep;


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
                    + "   XCoord=" + truncate(position.x)
                    + "   YCoord=" + truncate(position.y)
                    + "   ZCoord=" + truncate(position.z)
                    + "      Distance=" + truncate(xzDistance)
                    + "              IdleUp hides/reloads colision objects, ThrottleHold hides this display";


            aero.log(msgText);
        }
        // With debugging off the log is cleared on every step.
        if (debugEnabled == 0.0f) {
            aero.clearLog();
        }

        bankAngle = 0.0f;

    }

}
