/* Stand-in for jME Physics 2's com.jmex.physics.JointAxis (here also its rotational kind): the axis of a joint, with
   its direction (world axes), limits and motor (a desired velocity reached with at most the available acceleration),
   handed on to the joint's ode4j hinge. */
package com.jmex.physics;

import com.jme.math.Vector3f;

import org.ode4j.math.DMatrix3C;
import org.ode4j.math.DVector3;
import org.ode4j.ode.DBody;
import org.ode4j.ode.DHingeJoint;
import org.ode4j.ode.DJoint.PARAM_N;

public class JointAxis {
    final Joint joint;
    final Vector3f direction = new Vector3f(0, 0, 1);
    private float positionMinimum = Float.NEGATIVE_INFINITY;
    private float positionMaximum = Float.POSITIVE_INFINITY;
    private float desiredVelocity;
    private float availableAcceleration;

    JointAxis(Joint joint) {
        this.joint = joint;
    }

    public void setDirection(Vector3f direction) {
        this.direction.set(direction);
    }

    public void setPositionMinimum(float positionMinimum) {
        this.positionMinimum = positionMinimum;
    }

    public void setPositionMaximum(float positionMaximum) {
        this.positionMaximum = positionMaximum;
    }

    public void setDesiredVelocity(float desiredVelocity) {
        this.desiredVelocity = desiredVelocity;
    }

    public void setAvailableAcceleration(float availableAcceleration) {
        this.availableAcceleration = availableAcceleration;
    }

    /** The angle (radians) of the joint's hinge; 0 before the joint's first step and once detached. */
    public float getPosition() {
        return joint.odeJoint == null ? 0 : (float) ((DHingeJoint) joint.odeJoint).getAngle();
    }

    /** Sets the ode4j joint's stops and motor; the motor's force is the acceleration times node2's inertia about the axis. */
    void apply(DBody body2) {
        joint.odeJoint.setParam(PARAM_N.dParamLoStop1, positionMinimum);
        joint.odeJoint.setParam(PARAM_N.dParamHiStop1, positionMaximum);
        joint.odeJoint.setParam(PARAM_N.dParamVel1, desiredVelocity);
        joint.odeJoint.setParam(PARAM_N.dParamFMax1, availableAcceleration * inertia(body2));
    }

    float inertia(DBody body) {
        DVector3 axis = new DVector3();
        body.vectorFromWorld(direction.x, direction.y, direction.z, axis);
        DMatrix3C i = body.getMass().getI();
        double sum = 0;
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                sum += axis.get(r) * i.get(r, c) * axis.get(c);
        return (float) (sum / axis.lengthSquared());
    }
}
