package com.cyvotia.heli;

import com.cyvotia.core.SceneUtil;
import com.cyvotia.plane.CrashTimer;
import com.cyvotia.heli.plane.RigidBody;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/** Helicopter physics: ground and water contact, crash detection and the coordinate debug display. */
public class HeliModel extends ModelBase
{
private CrashTimer crashReport = new CrashTimer();

private float pitchRate = 0.0f;
private float yawRate = 0.0f;
private float angVelZ = 0.0f;
private Matrix4f originMatrix = new Matrix4f();
private Matrix4f matrixB = new Matrix4f();
private Matrix4f bodyRotation = new Matrix4f();
private Matrix4f inverseRotation = new Matrix4f();
private Point3f position = new Point3f(0.0f, 0.0f, 0.0f);
private Vector4f thrustVector = new Vector4f(0.0f, 1.0f, 0.0f, 0.0f);
private Vector4f rotorForce = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);
private Vector4f dragForce = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);
private Vector4f accumulator = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);
private float anchorX = 0.0f;
private float anchorY = 0.0f;
private float anchorZ = 0.0f;

// skid friction scale
private float skidScale = 1.0f;

// Collision thresholds
private float vertAngle = 0.5f;
private float vertCrashSpeed = 110000.0f;
private float tailCrashSpeed = 9000.0f;
private float gravity2 = 9.81f;

/**
 * Volatile so values written by another thread are seen by the next step.
 */
private volatile float debugEnabled = 0.0f;

private volatile float tailSpin = 0.0f;
private volatile float collective2 = 0.0f;
private volatile float rotorSpeed = 0.0f;
private volatile float collectiveInput;


private float collided = 0.0f;
float loadFactor = 0.0f;
float autorotating = 0.0f;
float debugTimer = 0.0f;
float heading = 0.0f;


/**
 * Identity first, so matrixB and originMatrix end up as pure translations.
 */
private void updateMatrices(RigidBody j1)
{
    bodyRotation.setIdentity();
    inverseRotation.setIdentity();
    matrixB.setIdentity();
    originMatrix.setIdentity();

    bodyRotation.set(j1.getRotation());
    inverseRotation.set(j1.getInverseRotation());
    matrixB.setTranslation(j1.getTranslation());
    originMatrix.setTranslation(j1.getOrigin());
}

private void setPlacement(RigidBody j1, float f, float f1, float f2,
               float f3, float f4, float f5)
{
    j1.location.x = f;
    j1.location.y = f1;
    j1.location.z = f2;
    
    j1.setPosition(f, f1, f2);
    j1.setRotation(new Vector3f(f3, f4, f5));
}

private void setPlacementWithRotation(RigidBody j1, float f, float f1, float f2,
                        Matrix3f matrix3f)
{
    j1.setPosition(f, f1, f2);
    j1.setRotationMatrix(matrix3f);
}

// Water contact: buoyancy, righting torque and drag; ends the run when sunk or capsized.
private void applyRotorForces()
{
    float penetration = -context.contactDepths[context.deepestIndex]; // depth of model below water

    // A negative value means the body is above the water, so no water forces apply.
    if(penetration < 0.0f)
        return;
    float depthFactor;
    // The state check makes the sink report start only once.
    if(penetration > 2.0f && crashReport.state == 0.0f)
    {
        crashReport.start();
        crashReport.delay = 1.5f;
        crashReport.duration = 2.0f;
        crashReport.verticalSpeed = body.velocity.y;
        crashReport.speed = body.speed;
        crashReport.message = "Your heli sunk deep under the water...";
        crashReport.publish();
        body.velocity.y = 0.0f;
        return;
    }
    // Depth maps piecewise to a lift factor, e.g. minDepth 1, maxDepth 3, depthSlope 2:
    // penetration 0.5 gives 0.5, penetration 2 gives 1 + 1*2/2 = 2.
    if(context.minDepth < context.maxDepth)
    {
        if(penetration > context.maxDepth)
            penetration = context.maxDepth;
        if(penetration < context.minDepth)
            depthFactor = penetration / context.minDepth;
        else
            depthFactor = 1.0f + (penetration - context.minDepth) * context.depthSlope / (context.maxDepth - context.minDepth);
    } else
    {
        if(penetration > context.maxDepth)
            penetration = context.maxDepth;
        // With minDepth at or above maxDepth this reduces to penetration / minDepth after the
        // clamp, e.g. min 2, max 2, penetration 1 gives 0.5.
        depthFactor = penetration / context.maxDepth * (context.maxDepth / context.minDepth);
    }
    // NaN is the only value unequal to itself, so this catches 0/0 from a zero minDepth or
    // maxDepth; an infinite result is caught by the cap of 20 below.
    if(depthFactor != depthFactor)
        depthFactor = 0.0f;
    if(depthFactor < 0.0f)
        depthFactor = 0.0f;
    if(depthFactor > 20.0f)
        depthFactor = 20.0f;
    // A depthFactor of 1 lifts exactly rotorOmega * gravity2, the same product loadFactor treats
    // as weight.
    rotorForce.y = depthFactor * rotorOmega * gravity2;
    if(context.onGround == 0.0f && depthFactor > 0.3f)
        context.wetFlag = 1.0f;
    if(rotorForce.length() > 0.0f)
    {
        Vector3f vector3f1 = new Vector3f(context.headingVector);
        Vector3f vector3f2 = new Vector3f(0.0f, 1.0f, 0.0f);
        Matrix3f matrix3f = new Matrix3f();

        // The inverse rotation carries world up into body coordinates for comparison with the
        // heading vector.
        matrix3f.set(body.getRotation());
        matrix3f.invert();
        matrix3f.transform(vector3f2);

        float f6 = rotorForce.length();
        // Torque scale is kept between 0.5 and 8 so righting never vanishes or grows without
        // limit.
        if(f6 < 0.5f)
            f6 = 0.5f;
        if(f6 > 8.0f)
            f6 = 8.0f;
        float z = (-vector3f2.z + vector3f1.z) * 2.8f;
        float x = (-vector3f2.x + vector3f1.x - 0.0f) * 2.8f;


        // 0.5235987755982988 rad is 30 degrees; within it the torque rights the body, beyond it
        // the sign flips and lift drops to 20%.
        if(vector3f1.angle(vector3f2) < 0.5235987755982988D)
        {
            body.angularVelocity.z = body.angularVelocity.z * 1.0f + 0.1f * x * f6;
            body.angularVelocity.x = body.angularVelocity.x * 1.0f - 0.1f * z * f6;
            dragForce.x = -0.1f * x * f6;
            dragForce.z = 0.1f * z * f6;


        } else
        {
            // Beyond 170 degrees the body is taken as capsized and a crash starts once.
            if(vector3f1.angle(vector3f2) * 180f / 3.1415927f > 170f && crashReport.state == 0.0f)
            {
                crashReport.start();
                crashReport.delay = 1.5f;
                crashReport.duration = 2.0f;
                crashReport.verticalSpeed = body.velocity.y;
                crashReport.speed = body.speed;
                crashReport.message = "Your heli is quite wet now ...Restarting the simulation.";
                crashReport.publish();
                body.velocity.y = 0.0f;
                return;
            }
            body.angularVelocity.z = body.angularVelocity.z * 1.0f - 0.1f * x * f6;
            body.angularVelocity.x = body.angularVelocity.x * 1.0f + 0.1f * z * f6;
            rotorForce.y = 0.2f * rotorForce.y;
            dragForce.x = 0.1f * x * f6;
            dragForce.z = -0.1f * z * f6;
        }
        if(vector3f1.angle(vector3f2) < 0.39269908169872414D)
        {
        }
    }
    // Drag uses a factor capped at 1, so it saturates while lift keeps rising with depth.
    if(depthFactor > 1.0f)
        depthFactor = 1.0f;
    Vector3f vector3f = new Vector3f(body.velocity);
    body.getWorldToLocal().transform(vector3f);
    // Water drag against horizontal motion
    float buoyancyCoef = 1.2f; // helicopter water resistance coefficient
    // Velocity is braked in body coordinates, five times harder along local z than along x, then
    // returned to world coordinates.
    accumulator.z = -vector3f.z * buoyancyCoef * 5.0f * depthFactor;
    accumulator.x = -vector3f.x * buoyancyCoef * 1.0f * depthFactor;
    body.getLocalToWorld().transform(accumulator);
    rotorForce.x += accumulator.x;
    rotorForce.z += accumulator.z;
}

// Ground contact, crash detection and skid friction for one step.
private void simulateStep(RigidBody j1)
{
    j1.resting = 0.0f;
    float f1 = 0.56f;
    // No contact handling after the crash report has finished.
    if(crashReport.state == crashReport.finished)
        return;
    Aerodynamics.clampedPoint = Aerodynamics.bounds.clamp(position);
    partSolver.computeContacts(j1, context);
    // Excess thrust as a fraction of weight: thrust 0 gives -1, thrust equal to weight gives 0,
    // twice the weight gives 1.
    loadFactor = (thrustVector.y - rotorOmega * gravity2) / (rotorOmega * gravity2);
    int i1 = partSolver.countContacts(j1, context);
    // rotorForce is rebuilt each step; only the water forces add to it.
    rotorForce.scale(0.0f);
    // While frozen only water forces apply, with no ground contact or crash checks.
    if(context.frozen == 1.0f)
    {
        applyRotorForces();
        return;
    }
    if(i1 > 0)
    {
        partSolver.resolveContacts(j1, context, 0.0f);
        // Once a crash is running, contact only bounces the body at 60% of its vertical speed,
        // e.g. -10 becomes 6.
        if(crashReport.state != 0.0f)
        {
            j1.velocity.y = -j1.velocity.y * 0.6f;
            return;
        }
        Vector3f vector3f = new Vector3f(0.0f, 1.0f, 0.0f);
        Vector3f vector3f1 = new Vector3f(0.0f, 1.0f, 0.0f);
        j1.getLocalToWorld().transform(vector3f);
        // Angle between world up and body up; above vertAngle (0.5 rad) any ground contact counts
        // as a rotor strike.
        float f2 = vector3f1.angle(vector3f);
        float f3 = 0.0f;
        Vector3f vector3f2 = new Vector3f(j1.velocity);
        j1.getWorldToLocal().transform(vector3f2);
        float f4 = 1.0f;
        if(vector3f.y < 0.0f)
            f4 = -1f;
        if(f2 > vertAngle && crashReport.state == 0.0f)
        {
            crashReport.start();
            crashReport.delay = 1.5f;
            crashReport.duration = 2.0f;
            crashReport.verticalSpeed = j1.velocity.y;
            crashReport.speed = j1.speed;
            crashReport.message = "Crash - Main rotor hit the ground";
            crashReport.publish();
            j1.velocity.y = -4f - Math.abs(j1.velocity.y) * 0.5f - (float)Math.random() - 1.0f;
            j1.angularVelocity.x = 1.0f + (float)Math.random() * 4f;
            j1.angularVelocity.y = 8f + (float)Math.random() * 8f;
            j1.angularVelocity.z = 1.0f + (float)Math.random() * 2.0f;
            return;
        }
        if(context.tail == context.activeIndex && context.tailPoints[context.activeIndex].y < -tailCrashSpeed && crashReport.state == 0.0f)
        {
            crashReport.start();
            crashReport.delay = 1.5f;
            crashReport.duration = 2.0f;
            crashReport.verticalSpeed = j1.velocity.y;
            crashReport.speed = j1.speed;
            crashReport.message = "Crash - Tail failure";
            crashReport.publish();
            j1.velocity.y = -3f - Math.abs(j1.velocity.y) * 0.2f - (float)Math.random() - 1.0f;
            j1.velocity.y = 3F + Math.abs(j1.velocity.y) * 2.5F;
            j1.angularVelocity.x = 1.0f + (float)Math.random() * 1.0f;
            j1.angularVelocity.y = 6f + (float)Math.random() * 8f;
            j1.angularVelocity.z = 0.3f + (float)Math.random() * 2.0f;
            return;
        }
        if(j1.velocity.y < -vertCrashSpeed && crashReport.state == 0.0f)
        {
            crashReport.start();
            crashReport.delay = 1.5f;
            crashReport.duration = 2.0f;
            crashReport.verticalSpeed = j1.velocity.y;
            crashReport.speed = j1.speed;
            crashReport.message = "Crash - Bad landing";
            crashReport.publish();
            j1.velocity.y = -5f - Math.abs(j1.velocity.y) * 0.5f - Math.abs(j1.velocity.y) * 0.5F * (float)Math.random();
            j1.angularVelocity.x = 1.0f + (float)Math.random() * 2.0f;
            j1.angularVelocity.y = 2f + (float)Math.random() * 10F;
            j1.angularVelocity.z = 1.0f + (float)Math.random() * 5F;
            return;
        }
        int i2 = 0;
        float f5 = 1.0f;
        float f6 = 120f;
        float f7 = 120f;
        float f12 = 120f;
        // All depth thresholds below are fractions of f15, e.g. f15 100 gives 0.5 here, then 5, 1,
        // 0.3 and 0.1.
        float f15 = context.massArray[context.right].z * 9F;
        float f8 = 0.005F * f15;
        if(context.contactDepths[context.left] < f8)
            i2++;
        if(context.contactDepths[context.right] < f8)
            i2++;
        if(context.contactDepths[context.back] < f8)
            i2++;
        if(context.contactDepths[context.rightBack] < f8)
            i2++;
        if(i2 > 0)
        {
            f3 = 0.0f;
            // Skid friction acts only when thrust is below weight and shrinks with fewer touching
            // points: one 1%, two 2%, three 6%, four full; e.g. loadFactor -0.5, f15 100 gives 25,
            // or 0.5 on two points.
            if(loadFactor < 0.0f)
                f3 = -loadFactor * f15 * 0.5f;
            if(i2 == 1)
                f3 *= 0.01f;
            if(i2 == 2)
                f3 *= 0.02f;
            if(i2 == 3)
                f3 *= 0.06f;
            // Below -0.95 thrust is nearly zero, so the body is marked resting.
            if(loadFactor < -0.95f)
                j1.resting = 1.0f;
            if(loadFactor < 0.0f && loadFactor > -1.0f)
                autorotating = 1.0f;
            else
                autorotating = 0.0f;
            // Friction grows with loadFactor squared times f3, which is itself proportional to
            // -loadFactor, and is zero whenever thrust exceeds weight.
            f5 = loadFactor * loadFactor;
            if(loadFactor > 0.0f)
                f5 = 0.0f;

            accumulator.z = -j1.velocity.z * context.dragCoef * 1.0f * f3 * f5;
            accumulator.x = -j1.velocity.x * context.dragCoef * 1.0f * f3 * f5;
            accumulator.y = 0.0f;
        } else
        {
            accumulator.scale(0.0f);
        }
        float f16 = 120f;
        float f17 = 120f;
        float f18 = 120f;
        f8 = 0.05F * f15;
        // Unless all four points are within 5% of f15, the default rate 120 is scaled by
        // -loadFactor, or kept at 120 when loadFactor is not negative.
        if(!(context.contactDepths[context.left] < f8 && context.contactDepths[context.right] < f8 && context.contactDepths[context.back] < f8 && context.contactDepths[context.rightBack] < f8))
        {
            float f13 = 0.0f;
            if(loadFactor < 0.0f)
                f13 = -loadFactor;
            else
                f13 = 1.0f;
            f16 *= f13;
            f17 *= f13;
            f18 *= f13;
        }
        f8 = 0.01F * f15;
        // Each tighter threshold overrides the one before, so the order 12, 3, 1 must stay: a
        // shallower contact on all four points gives a weaker righting rate.
        if(context.contactDepths[context.left] < f8 && context.contactDepths[context.right] < f8 && context.contactDepths[context.back] < f8 && context.contactDepths[context.rightBack] < f8)
        {
            f16 = 12F;
            f17 = 12F;
            f18 = 12F;
        }
        f8 = 0.003F * f15;
        if(context.contactDepths[context.left] < f8 && context.contactDepths[context.right] < f8 && context.contactDepths[context.back] < f8 && context.contactDepths[context.rightBack] < f8)
        {
            f16 = 3F;
            f17 = 3F;
            f18 = 3F;
        }
        f8 = 0.001F * f15;
        if(context.contactDepths[context.left] < f8 && context.contactDepths[context.right] < f8 && context.contactDepths[context.back] < f8 && context.contactDepths[context.rightBack] < f8)
        {
            f16 = 1f;
            f17 = 1f;
            f18 = 1f;
        }
        f8 = 0.01f;
        f4 = 0.0f;
        f6 = f16 * skidScale;
        f7 = f17 * skidScale;
        f12 = f18 * skidScale;

        // Deeper contact of the active point gives stronger correction, never less than 1x.
        float f14 = Math.abs(context.tailPoints[context.activeIndex].y) + 1.0F;
        // Only the active corner is handled; the angular velocity component that would roll
        // further into the ground is cleared first, then torque is applied, quartered when the
        // neighbouring point also touches.
        if(context.activeIndex == context.left)
        {
            if(j1.angularVelocity.x > 0.0f)
                j1.angularVelocity.x = 0.0f;
            if(context.contactDepths[context.back] > f8)
                f12 *= 0.25f;
            j1.angularVelocity.z = j1.angularVelocity.z - f12 * f14 * Aerodynamics.timeStep;
            j1.angularVelocity.x = j1.angularVelocity.x + f6 * f14 * Aerodynamics.timeStep;
        } else
        if(context.activeIndex == context.right)
        {
            if(j1.angularVelocity.x < 0.0f)
                j1.angularVelocity.x = 0.0f;
            if(context.contactDepths[context.rightBack] > f8)
                f12 *= 0.25f;
            j1.angularVelocity.z = j1.angularVelocity.z - f12 * f14 * Aerodynamics.timeStep;
            j1.angularVelocity.x = j1.angularVelocity.x - f6 * f14 * Aerodynamics.timeStep;
        } else
        if(context.activeIndex == context.back)
        {
            if(j1.angularVelocity.x > 0.0f)
                j1.angularVelocity.x = 0.0f;
            if(context.contactDepths[context.left] > f8)
                f12 *= 0.25f;
            j1.angularVelocity.z = j1.angularVelocity.z + f12 * f14 * Aerodynamics.timeStep;
            j1.angularVelocity.x = j1.angularVelocity.x + f6 * f14 * Aerodynamics.timeStep;
        } else
        if(context.activeIndex == context.rightBack)
        {
            if(j1.angularVelocity.x < 0.0f)
                j1.angularVelocity.x = 0.0f;
            if(context.contactDepths[context.right] > f8)
                f12 *= 0.25f;
            j1.angularVelocity.z = j1.angularVelocity.z + f12 * f14 * Aerodynamics.timeStep;
            j1.angularVelocity.x = j1.angularVelocity.x - f6 * f14 * Aerodynamics.timeStep;
        } else
        if(context.activeIndex == context.tail)
        {
            if(j1.velocity.y < -2.0f)
                f3 = -1.0f;
            if(j1.angularVelocity.z < 0.0f)
                j1.angularVelocity.z = 0.0f;
            j1.angularVelocity.z = j1.angularVelocity.z + f12 * f14 * Aerodynamics.timeStep;
            // With f1 at -1 the downward speed is kept on tail contact instead of reflected;
            // otherwise it bounces at 0.56, e.g. -5 becomes 2.8.
            f1 = -1.0f;
        }
        if(j1.velocity.y < 0.0f)
            j1.velocity.y = -j1.velocity.y * f1;
    }
    clampToBounds();
}

// Bounces the model off the scene walls and reports a crash on contact.
void clampToBounds()
{
    float f = 1.0f;
    float f1 = 0.0f;
    // Each wall reflects the velocity component normal to it at full speed and damps the other two
    // by 0.9, or by 0.7 on z walls.
    if(body.location.x < Aerodynamics.bounds.minX)
    {
        body.location.x = Aerodynamics.bounds.minX;
        body.velocity.x = -f * body.velocity.x;
        body.velocity.y = body.velocity.y * 0.9F;
        body.velocity.z = body.velocity.z * 0.9F;
        f1 = 1.0f;
    }
    if(body.location.x > Aerodynamics.bounds.maxX)
    {
        position.x = Aerodynamics.bounds.maxX;
        body.velocity.x = -f * body.velocity.x;
        body.velocity.y = body.velocity.y * 0.9F;
        body.velocity.z = body.velocity.z * 0.9F;
        f1 = 1.0f;
    }
    if(body.location.y < Aerodynamics.bounds.minY)
    {
        position.y = Aerodynamics.bounds.minY;
        body.velocity.y = -f * body.velocity.y;
        body.velocity.x = body.velocity.x * 0.9F;
        body.velocity.z = body.velocity.z * 0.9F;
        f1 = 1.0f;
    }
    if(body.location.y > Aerodynamics.bounds.maxY)
    {
        position.y = Aerodynamics.bounds.maxY;
        body.velocity.y = -f * body.velocity.y;
        body.velocity.x = body.velocity.x * 0.9F;
        body.velocity.z = body.velocity.z * 0.9F;
        f1 = 1.0f;
    }
    if(body.location.z < Aerodynamics.bounds.minZ)
    {
        position.z = Aerodynamics.bounds.minZ;
        body.velocity.z = -f * body.velocity.z;
        body.velocity.y = body.velocity.y * 0.7F;
        body.velocity.x = body.velocity.x * 0.7F;
        f1 = 1.0f;
    }
    if(body.location.z > Aerodynamics.bounds.maxZ)
    {
        position.z = Aerodynamics.bounds.maxZ;
        body.velocity.z = -f * body.velocity.z;
        body.velocity.y = body.velocity.y * 0.7F;
        body.velocity.x = body.velocity.x * 0.7F;
        f1 = 1.0f;
    }
    // Any wall hit starts one crash report and a random spin.
    if(f1 == 1.0f && crashReport.state == 0.0f)
    {
        crashReport.start();
        crashReport.delay = 1.5f;
        crashReport.duration = 2.0f;
        crashReport.verticalSpeed = body.velocity.y;
        crashReport.speed = body.speed;
        crashReport.message = "Model crashed -  Wall hit";
        crashReport.publish();
        body.angularVelocity.x = 3.0f + (float)Math.random() * 3.0f;
        body.angularVelocity.y = 6.0f + (float)Math.random() * 4.0f;
        body.angularVelocity.z = 5.0f + (float)Math.random() * 2.0f;
    }
}

// Input decay, translational control and the coordinate debug display.
private void updateDynamics()
{
    heading += rotorSpeed * Aerodynamics.timeStep * 2.0f;

// Input decay
    tailSpin = SceneUtil.sign(tailSpin) * SceneUtil.decay(-0.8f, Math.abs(tailSpin));
    collective2 = SceneUtil.sign(collective2) * SceneUtil.decay(-0.8f, Math.abs(collective2));
    // Inputs within 0.1 of zero are dropped; larger ones move 0.1 toward zero before decay, e.g.
    // 0.35 becomes 0.25.
    if(collectiveInput > 0.0f && collectiveInput < 0.1D)
        collectiveInput = 0.0f;
    if(collectiveInput < 0.0f && collectiveInput > -0.1D)
        collectiveInput = 0.0f;
    if(collectiveInput > 0.1D)
        collectiveInput -= 0.1f;
    if(collectiveInput < -0.1D)
        collectiveInput += 0.1f;
    collectiveInput = SceneUtil.sign(collectiveInput) * SceneUtil.decay(-0.8f, Math.abs(collectiveInput));

// Convert the control inputs to per-step rotation amounts
    yawRate = rotorSpeed * 2.0f * Aerodynamics.timeStep;
    pitchRate = tailSpin * 2.0f * Aerodynamics.timeStep;
    angVelZ = collective2 * 2.0f * Aerodynamics.timeStep;
    // Translation along local x opposite to collectiveInput at 30 units per second per unit input,
    // e.g. timestep 0.01 and input 0.5 give -0.15.
    Vector3f vector3f = new Vector3f(-collectiveInput * Aerodynamics.timeStep * 30.0f, 0.0f, 0.0f);

// Rotate translational control into world coordinates
    body.getRotation().transform(vector3f);

    anchorX = vector3f.x;
    anchorY = vector3f.y;
    anchorZ = vector3f.z;
    position.x += anchorX;
    position.y += anchorY;
    position.z += anchorZ;

    debugTimer += Aerodynamics.timeStep;
    // Text refreshes at most every 0.1 s of simulated time and only when debugEnabled is exactly
    // 1.
    if(debugTimer > 0.1f && debugEnabled == 1.0f)
    {
        debugTimer = 0.0f;
        float distance = (float)Math.sqrt(position.x * position.x + position.y * position.y + position.z * position.z);
        String collisionText = "";
        String colidedString = "";
        if(collided == 1.0f)
            colidedString = "YES";
        else
            colidedString = "NO ";
        Aerodynamics.showText("Colided=" + colidedString + "   XCoord=" + roundToHundredths(position.x) + "   YCoord=" + roundToHundredths(position.y) + "   ZCoord=" + roundToHundredths(position.z) + "      Distance=" + roundToHundredths(distance) + "              IdleUp hides/reloads colision objects, ThrottleHold hides this display");
    }
    // Only exactly 0 hides the text; other values neither show nor hide it.
    if(debugEnabled == 0.0f)
        Aerodynamics.hideText();
    // Cleared every step, so the display shows YES only if set during this step.
    collided = 0.0f;
}

}
