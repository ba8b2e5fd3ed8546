package com.cyvotia.heli;
import javax.vecmath.Point3f;
import javax.vecmath.Point4f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * Helicopter flight model.
 */
public class HeliModel4 extends ModelBase {

    /**
     * Printed in the log line at the start of every reset, so it only identifies the model in
     * console output.
     */
    private String modelName = "";

    // crash / phase message handler
    private com.cyvotia.plane.CrashTimer crashMessage = new com.cyvotia.plane.CrashTimer();

    /**
     * Advanced by frameTime in updateRotorVelocity and pulled back by one full turn once it passes
     * 2π; it is also the y component of the rotor output vector.
     */
    private float rotorAngle = 0.0f;

    /**
     * Rebuilt with the same argument on every reset, so samples from an earlier flight are dropped
     * rather than cleared in place.
     */
    private com.cyvotia.core.SampleHistory history = new com.cyvotia.core.SampleHistory(21);

    // Additional control inputs
    private float cyclicPitch = 0.0f;
    private float cyclicRoll = 0.0f;
    private float collective = 0.0f;
    /**
     * Starts at 1.0E6, but applyPhysicsState sets it to 1.0, so the initial value only holds until
     * the first reset.
     */
    private float forceLimit = 1.0E6f;
    /**
     * Multiplies both horizontal components of the rotor output vector; a value of 1 leaves them
     * unscaled.
     */
    private float headFlexCoef = 1.0f;

    /**
     * Zeroed on reset and then overwritten with the menu's start velocity when start overrides are
     * present.
     */
    private float velocityX = 0.0f;
    private float velocityY = 0.0f;
    private float velocityZ = 0.0f;
    private float accelX;
    private float accelY;
    private float accelZ;

    /**
     * Five sample points spread evenly over normalized pitch -1..1, read by interpolatePitch when
     * the curve index is 0; pitchCurve2 is read for any other index.
     */
    private float[] pitchCurve1 = {-1.0f, 0.0f, 6.11f, 8.0f, 10.0f};
    private float[] pitchCurve2 = {-10.0f, -5.0f, 0.0f, 5.0f, 10.0f};
    /**
     * With every point at zero, interpolateForce returns 0 for any pitch and either curve index.
     */
    private float[] tailPitchCurve1 = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    private float[] tailPitchCurve2 = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    /**
     * While this is 0 and a main menu exists, reset takes the start pose from the menu instead of
     * initModelPos and initModelRot.
     */
    private float useModelInitPos = 0.0f;
    private Point3f initModelPos = new Point3f(2.0f, 0.02f, -5.0f);
    /**
     * Angles in radians; reset fills them from the menu's rotation by converting degrees.
     */
    private Point3f initModelRot = new Point3f(0.0f, 2.5132742f, 0.0f);

    /**
     * Contact points in body coordinates with w = 1; the left and right skids differ only in the
     * sign of z, and the front pair sits at x = -0.2 with the back pair at 0.23.
     */
    private Point4f tailEnd = new Point4f(0.9f, -0.1f, 0.0f, 1.0f);
    private Point4f frontLeftSkid = new Point4f(-0.2f, -0.21f, -0.12f, 1.0f);
    private Point4f frontRightSkid = new Point4f(-0.2f, -0.21f, 0.12f, 1.0f);
    private Point4f backLeftSkid = new Point4f(0.23f, -0.21f, -0.12f, 1.0f);
    private Point4f backRightSkid = new Point4f(0.23f, -0.21f, 0.12f, 1.0f);

    // Physics parameters
    private float gravity = 9.81f;

    /**
     * Declared volatile so a write on one thread is visible to another thread that reads it; reset
     * zeroes all of these.
     */
    private volatile float inputPitch = 0.0f;
    private volatile float inputRoll = 0.0f;
    private volatile float inputYaw = 0.0f;

    private float motionSpeed = 0.0f;
    private float stallFlag = 0.0f;
    private float liftForce = 0.0f;

    private volatile float throttle = 0.0f;
    private volatile float brake = 0.0f;
    private volatile float rudder = 0.0f;
    private volatile float mixture = 0.0f;

    private float normalForceY = 0.0f;

    // Airflow models
    com.cyvotia.plane.AirflowModel mainRotor = null;
    /**
     * applyPhysicsState calls reset on all four airflow models, so each must be assigned before a
     * reset runs.
     */
    com.cyvotia.plane.AirflowModel tailRotor = null;
    com.cyvotia.plane.AirflowModel engine = null;
    com.cyvotia.plane.AirflowModel gearbox = null;

    float elapsedTime5 = 0.0f;

    /**
     * Only the previous spin rates, damped by 0.8, feed the rotor output vector in
     * updateRotorVelocity.
     */
    private float prevSpinRateX = 0.0f;
    private float prevSpinRateZ = 0.0f;

    /**
     * Reset the model state and place the body at its start pose.
     */
    private void applyPhysicsState(com.cyvotia.heli.plane.RigidBody rigidBody) {
        // Resets airflow models, inputs and state, settles the body with two 0.01 s solver steps
        // around pose resets, then attaches both bodies to the solver.
        System.out.println("=>HeliModel:initNew " + modelName);

        // Reset airflow models
        mainRotor.reset();
        engine.reset();
        tailRotor.reset();
        gearbox.reset();

        elapsedTime5 = 0.0f;

        // Clear inputs
        flightModel.keyboardInput.clear();

        // Reset phase timer
        crashMessage.resetPhase();

        // Reset diagnostics
        history = new com.cyvotia.core.SampleHistory(21);
        flightModel.hideMessage();

        // Initialize physics state
        liftForce = 0.0f;
        body.dragCoefficient = 0.0f;
        forceLimit = 1.0f;
        normalForceY = 0.0f;
        gravity = 9.8f;
        throttle = 0.0f;
        brake = 0.0f;
        rudder = 0.0f;
        mixture = 0.0f;
        accelX = 0.0f;
        accelY = 0.0f;
        accelZ = 0.0f;
        velocityX = 0.0f;
        velocityY = 0.0f;
        velocityZ = 0.0f;
        motionSpeed = 0.0f;

        stallFlag = 0.0f;

        // Control inputs
        cyclicPitch = 0.0f;
        cyclicRoll = 0.0f;
        collective = 0.0f;

        inputPitch = 0.0f;
        inputRoll = 0.0f;
        inputYaw = 0.0f;

        // Initial body pose
        if ((flightModel.mainMenu!= null)) {
            if (useModelInitPos == 0.0) {
                // Assigns the menu's own point object rather than a copy, so initModelPos and the
                // menu share it from here on.
                initModelPos = flightModel.mainMenu.initialPosition;
                // Degrees to radians, for example 90 becomes π/2 ≈ 1.5708.
                initModelRot.x = (float) (Math.PI / 180) * flightModel.mainMenu.initialRotation.x;
                initModelRot.y = (float) (Math.PI / 180) * flightModel.mainMenu.initialRotation.y;
                initModelRot.z = (float) (Math.PI / 180) * flightModel.mainMenu.initialRotation.z;
            }
        }

        // A separate point keeps later writes to the working position from touching initModelPos.
        Point3f s = new Point3f();
        s.set(initModelPos);
        body.setInitialState(s, initModelRot, new Point3f(0f,0f,0f), flightModel.mainMenu.initialVelocity);
        // Overrides apply only when all four start fields are set; a partial set leaves the menu's
        // initial pose in place.
        if ((flightModel.mainMenu != null) && (flightModel.mainMenu.startPosition!= null) && (flightModel.mainMenu.startRotation != null) && (flightModel.mainMenu.startVelocity!= null)) {
            // apply start overrides from menu
            body.setInitialState(flightModel.mainMenu.startPosition, flightModel.mainMenu.startRotation, new Point3f(0f,0f,0f), flightModel.mainMenu.startVelocity);
            s.set(flightModel.mainMenu.startPosition);
        }

        // Prime predicted position to body's initial state
        body.predictedPosition.set(s);
        // Cleared before the first step so the settling step runs without a UI offset.
        options.uiOffset = 0.0f;
        // Step physics once, then enforce initial pose again
        this.solver.step(flightModel, options, body, 0.01f);
        // Takes the position the body settled at, keeping that location while reset below restores
        // the initial rotation on both bodies.
        s.set(body.getPosition().x, body.getPosition().y, body.getPosition().z);
        reset(this.body, s, initModelRot);
        reset(rigidBody, s, initModelRot);
        // The reset above replaced the pose, so the start overrides are applied again, and their
        // velocity is copied into the velocity fields.
        if ((flightModel.mainMenu != null) && (flightModel.mainMenu.startPosition!= null) && (flightModel.mainMenu.startRotation != null) && (flightModel.mainMenu.startVelocity!= null)) {
            // re-apply start overrides after model reset
            body.reset();
            body.setInitialState(flightModel.mainMenu.startPosition, flightModel.mainMenu.startRotation, new Point3f(0f,0f,0f), flightModel.mainMenu.startVelocity);
            velocityX = flightModel.mainMenu.startVelocity.x;
            velocityY = flightModel.mainMenu.startVelocity.y;
            velocityZ = flightModel.mainMenu.startVelocity.z;
        }
        this.solver.step(flightModel, options, this.body,0.01f);
        s.set(body.getPosition().x, body.getPosition().y, body.getPosition().z);

        // Attach rigid body to physics solver
        solver.attach(body, options);
        solver.attach(rigidBody, options);

        // Apply auto-trim if configured
        if (flightModel.yawTrim == 1.0f) {
            com.cyvotia.core.Task task =
                    new com.cyvotia.core.Task(
                            com.cyvotia.core.Task.KIND_SLOT_13);
            flightModel.dataTask.add(task);
        }
        // Runs last, so it sees the body's final start state.
        setInitModelCoordinates(this.body);
    }

    /**
     * Replace NaN or infinite velocity values with safe defaults.
     * @param velocity velocity to sanitize
     */
    private void sanitize(Vector4f velocity) {
        // x != x is true only for NaN; a NaN in any component zeroes all three, for example (NaN,
        // 5, 2) becomes (0, 0, 0), and w is never changed.
        if (velocity.x != velocity.x) {
            velocity.x = (float) 0.0;
            velocity.y = (float) 0.0;
            velocity.z = (float) 0.0;
        }
        if (velocity.y != velocity.y) {
            velocity.x = (float) 0.0;
            velocity.y = (float) 0.0;
            velocity.z = (float) 0.0;
        }
        if (velocity.z != velocity.z) {
            velocity.x = (float) 0.0;
            velocity.y = (float) 0.0;
            velocity.z = (float) 0.0;
        }
        // Infinite components are clamped one at a time, so (∞, 3, -∞) becomes (1000, 3, -1000);
        // large finite values pass unchanged.
        if (Float.isInfinite(velocity.x)) {
            if (velocity.x == Float.POSITIVE_INFINITY) {
                velocity.x = +1000.0f;
            } else {
                velocity.x = -1000.0f;
            }
        }
        if (Float.isInfinite(velocity.y)) {
            if (velocity.y == Float.POSITIVE_INFINITY) {
                velocity.y = +1000.0f;
            } else {
                velocity.y = -1000.0f;
            }
        }
        if (Float.isInfinite(velocity.z)) {
            if (velocity.z == Float.POSITIVE_INFINITY) {
                velocity.z = +1000.0f;
            } else {
                velocity.z = -1000.0f;
            }
        }
    }

    /**
     * Compute tail boom angle from pitch curves.
     * @param pitchNormalized normalized pitch in -1..1
     * @param curveIndex 0 for the first curve, otherwise the second
     * @return boom angle
     */
    private float computeTailAngle(float pitchNormalized, float curveIndex) {
        // Dividing by 90 and multiplying by π/2 turns the curve value from degrees to radians; for
        // curve 0 at pitch 1 the curve gives 9.998°, which is 0.1745 rad, tan 0.1763, times π
        // 0.554, then scaled by tailArm.
        float angle =
                interpolatePitch(pitchNormalized, curveIndex)
                        / (float) 90;
        angle = angle * (float) (Math.PI / 2);
        float arcTanValue = (float) (Math.PI * Math.tan(angle));
        return tailArm * arcTanValue;
    }

    /**
     * Interpolate pitch curve by curve index and pitch.
     * @param pitchNormalized normalized pitch in -1..1
     * @param curveIndex 0 for the first curve, otherwise the second
     * @return interpolated pitch
     */
    private float interpolatePitch(
            float pitchNormalized, float curveIndex) {
        float force = (float) 0.0;
        // Maps pitch -1..1 onto index 0..4 for five points; pitch 0.25 gives 2.5, which blends
        // 6.11 and 8 into 7.055.
        float index =
                (pitchNormalized + 1.0f) / 2.0f
                        * (pitchCurve1.length - (float) 1);
        // Clamping 0.001 inside both ends keeps sortedOffset + 1 within the array, so the end
        // points are only approached: pitch -1 on curve 0 gives -0.999, not -1.
        if (index >= pitchCurve1.length - 1) {
            index = pitchCurve1.length - (float) 1 - 0.001f;
        }
        if (index <= 0.0) {
            index = 0.001f;
        }
        int sortedOffset = (int) Math.floor(index);
        float floorValue = index - (float) Math.floor(index);
        float pitchResult = (float) 0.0;
        // Both curves are indexed with pitchCurve1's length, so pitchCurve2 needs at least as many
        // points.
        if (curveIndex == (float) 0) {
            pitchResult =
                    pitchCurve1[sortedOffset]
                            + (pitchCurve1[sortedOffset + 1]
                                    - pitchCurve1[sortedOffset])
                                    * floorValue;
        } else {
            pitchResult =
                    pitchCurve2[sortedOffset]
                            + (pitchCurve2[sortedOffset + 1]
                                    - pitchCurve2[sortedOffset])
                                    * floorValue;
        }
        return pitchResult;
    }

    /**
     * Interpolate tail force curve by curve index and pitch.
     * @param pitchNormalized normalized pitch in -1..1
     * @param curveIndex 0 for the first curve, otherwise the second
     * @return interpolated force
     */
    private float interpolateForce(
            float pitchNormalized, float curveIndex) {
        float force = (float) 0.0;
        // Same clamped linear scheme as interpolatePitch, with the index length taken from
        // tailPitchCurve1 for both tail curves.
        float index =
                (pitchNormalized + 1.0f) / 2.0f
                        * (tailPitchCurve1.length - (float) 1);
        if (index >= tailPitchCurve1.length - 1) {
            index = tailPitchCurve1.length - (float) 1 - 0.001f;
        }
        if (index <= 0.0) {
            index = 0.001f;
        }
        int sortedOffset = (int) Math.floor(index);
        float floorValue = index - (float) Math.floor(index);
        float forceResult = (float) 0.0;
        if (curveIndex == (float) 0) {
            forceResult =
                    tailPitchCurve1[sortedOffset]
                            + (tailPitchCurve1[sortedOffset + 1]
                                    - tailPitchCurve1[sortedOffset])
                                    * floorValue;
        } else {
            forceResult =
                    tailPitchCurve2[sortedOffset]
                            + (tailPitchCurve2[sortedOffset + 1]
                                    - tailPitchCurve2[sortedOffset])
                                    * floorValue;
        }
        return forceResult;
    }

    /**
     * Configure derived model parameters like contact points.
     */
    private void deriveParams() {
        // Drops the w component of each homogeneous contact point before passing the points to the
        // options.
        Point3f frontRight =
                new Point3f(
                        frontRightSkid.x,
                        frontRightSkid.y,
                        frontRightSkid.z);
        Point3f frontLeft =
                new Point3f(
                        frontLeftSkid.x,
                        frontLeftSkid.y,
                        frontLeftSkid.z);
        Point3f backRight =
                new Point3f(
                        backRightSkid.x,
                        backRightSkid.y,
                        backRightSkid.z);
        Point3f backLeft =
                new Point3f(
                        backLeftSkid.x,
                        backLeftSkid.y,
                        backLeftSkid.z);
        Point3f tail = new Point3f(tailEnd.x, tailEnd.y, tailEnd.z);
        // Argument order is front right, front left, back right, back left, then tail end.
        options.setSkidPositions(frontRight, frontLeft, backRight, backLeft, tail);
        options.derived = true;
    }

    /**
     * Advance the rotor angle and compute the rotor output vector.
     */
    private void updateRotorVelocity() {
        rotorAngle += frameTime;
        if (rotorAngle > 2 * Math.PI) {
            rotorAngle -= (float) (2 * Math.PI);
        }
        float velRoll = (float) 0.0;
        float velPitch = (float) 0.0;
        float velYaw = rotorAngle;
        // Damped previous spin rates form the tilt vector whose length and direction set the rotor
        // output.
        float p = prevSpinRateX * (float) 0.8;
        float r = prevSpinRateZ * (float) 0.8;
        float yaw = (float) 0.0;

        float speed =
                (float) Math.sqrt((float) (p * p + r * r));
        float tilt = (float) 0.0;
        // Below this length tilt stays 0, which avoids dividing by zero inside asin.
        if (speed > 0.0001f) {
            tilt = (float) Math.asin(p / speed);
        }
        // asin alone only covers -π/2..π/2; for negative r this turns tilt into -π - tilt, so the
        // full circle is reached, for example p = 0 and r = -1 gives -π.
        if (r < 0.0) {
            float adjustedTilt = tilt + (float) (Math.PI / 2);
            tilt = -(float) (Math.PI / 2) - adjustedTilt;
        }

        // Adds a half turn plus the current rotor angle; with p = 1, r = 0 and rotor angle 0 the
        // tilt is 3π/2, giving x = -5 × headFlexCoef and z = 0.
        tilt += (float) Math.PI;
        tilt += velYaw;

        Tuple3f rotorVection = new Vector3f(p, velYaw, r);
        rotorVection.x =
                ((float) 5.0)
                        * speed
                        * ((float) Math.sin(tilt))
                        * headFlexCoef;
        rotorVection.y = velYaw;
        rotorVection.z =
                ((float) 5.0)
                        * speed
                        * ((float) Math.cos(tilt))
                        * headFlexCoef;

        // The vector's starting values are all overwritten above, so the outputs depend only on
        // the computed components.
        outputX = rotorVection.x;
        outputY = rotorVection.y;
        outputZ = rotorVection.z;
    }

}
