/* Stand-in for jME Physics 2's com.jmex.physics.JointAxis (here also its rotational kind): an axis of a joint with
   its direction (world axes), limits and motor settings, kept as data. */
package com.jmex.physics;

import com.jme.math.Quaternion;
import com.jme.math.Vector3f;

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

    /** The angle (radians) node2 has turned about this axis relative to node1 since the joint was attached; 0 when detached. */
    public float getPosition() {
        if (joint.node1 == null || joint.node2 == null)
            return 0;
        Quaternion turn = joint.relativeRotation().mult(joint.attachedRotation.inverse());
        Vector3f axis = new Vector3f();
        float angle = turn.toAngleAxis(axis);
        if (angle > Math.PI)
            angle -= 2 * Math.PI;
        return angle * joint.node1.getLocalRotation().mult(axis).dot(direction);
    }
}
