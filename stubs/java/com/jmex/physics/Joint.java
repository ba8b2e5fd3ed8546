/* Stand-in for jME Physics 2's com.jmex.physics.Joint: a joint between two dynamic nodes, kept as data (no joint
   solver is rebuilt, so a joint does not hold its nodes together); its axes report how far the nodes have moved
   about or along them since the joint was attached. */
package com.jmex.physics;

import com.jme.math.Quaternion;
import com.jme.math.Vector3f;

import java.util.ArrayList;
import java.util.List;

public class Joint {
    DynamicPhysicsNode node1;
    DynamicPhysicsNode node2;
    Quaternion attachedRotation;
    Vector3f attachedOffset;
    private final List<JointAxis> axes = new ArrayList<JointAxis>();
    private final Vector3f anchor = new Vector3f();
    private float breakingLinearForce = Float.POSITIVE_INFINITY;
    private float breakingTorque = Float.POSITIVE_INFINITY;

    Joint() {
    }

    public void attach(DynamicPhysicsNode node1, DynamicPhysicsNode node2) {
        this.node1 = node1;
        this.node2 = node2;
        attachedRotation = relativeRotation();
        attachedOffset = offset();
    }

    public void detach() {
        node1 = null;
        node2 = null;
    }

    /** node2's rotation in node1's axes. */
    Quaternion relativeRotation() {
        return node1.getLocalRotation().inverse().mult(node2.getLocalRotation());
    }

    /** node2's position less node1's, in world axes. */
    Vector3f offset() {
        return node2.getLocalTranslation().subtract(node1.getLocalTranslation());
    }

    public JointAxis createRotationalAxis() {
        JointAxis axis = new JointAxis(this);
        axes.add(axis);
        return axis;
    }

    public TranslationalJointAxis createTranslationalAxis() {
        TranslationalJointAxis axis = new TranslationalJointAxis(this);
        axes.add(axis);
        return axis;
    }

    public void setAnchor(Vector3f anchor) {
        this.anchor.set(anchor);
    }

    public void setBreakingLinearForce(float force) {
        breakingLinearForce = force;
    }

    public void setBreakingTorque(float torque) {
        breakingTorque = torque;
    }
}
