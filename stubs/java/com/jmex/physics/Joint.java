/* Stand-in for jME Physics 2's com.jmex.physics.Joint: a joint between two dynamic nodes, handed on to ode4j. At the
   first step after attach it becomes an ode4j hinge (a rotational axis), slider (a translational axis) or fixed joint
   (no axis), at the anchor (in the first node's axes, from its origin) and axis direction (world axes) then set; it
   breaks (detaches) when the force or torque it carries passes its breaking values. */
package com.jmex.physics;

import com.jme.math.Vector3f;

import org.ode4j.ode.DFixedJoint;
import org.ode4j.ode.DHingeJoint;
import org.ode4j.ode.DJoint;
import org.ode4j.ode.DSliderJoint;
import org.ode4j.ode.OdeHelper;

public class Joint {
    private final PhysicsSpace space;
    private DynamicPhysicsNode node1;
    private DynamicPhysicsNode node2;
    DJoint odeJoint;
    private JointAxis axis;
    private final Vector3f anchor = new Vector3f();
    private final DJoint.DJointFeedback feedback = new DJoint.DJointFeedback();
    private float breakingLinearForce = Float.POSITIVE_INFINITY;
    private float breakingTorque = Float.POSITIVE_INFINITY;

    Joint(PhysicsSpace space) {
        this.space = space;
    }

    public void attach(DynamicPhysicsNode node1, DynamicPhysicsNode node2) {
        detach();
        this.node1 = node1;
        this.node2 = node2;
    }

    public void detach() {
        if (odeJoint != null)
            odeJoint.destroy();
        odeJoint = null;
        node1 = null;
        node2 = null;
    }

    public JointAxis createRotationalAxis() {
        return axis = new JointAxis(this);
    }

    public TranslationalJointAxis createTranslationalAxis() {
        return (TranslationalJointAxis) (axis = new TranslationalJointAxis(this));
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

    /** Before a step, once the nodes' bodies are placed: the ode4j joint, and its axis' stops and motor. */
    void place() {
        if (node1 == null)
            return;
        if (odeJoint == null) {
            Vector3f at = node1.getLocalRotation().mult(anchor).addLocal(node1.getLocalTranslation());
            Vector3f direction = axis == null ? null : axis.direction;
            if (axis instanceof TranslationalJointAxis) {
                DSliderJoint slider = OdeHelper.createSliderJoint(space.odeWorld);
                slider.attach(node1.getOdeBody(), node2.getOdeBody());
                slider.setAxis(direction.x, direction.y, direction.z);
                odeJoint = slider;
            } else if (axis != null) {
                DHingeJoint hinge = OdeHelper.createHingeJoint(space.odeWorld);
                hinge.attach(node1.getOdeBody(), node2.getOdeBody());
                hinge.setAnchor(at.x, at.y, at.z);
                hinge.setAxis(direction.x, direction.y, direction.z);
                odeJoint = hinge;
            } else {
                DFixedJoint fixed = OdeHelper.createFixedJoint(space.odeWorld);
                fixed.attach(node1.getOdeBody(), node2.getOdeBody());
                fixed.setFixed();
                odeJoint = fixed;
            }
            odeJoint.setFeedback(feedback);
        }
        if (axis != null)
            axis.apply(node2.getOdeBody());
    }

    /** After a step: detaches the joint when it carried more than its breaking force or torque. */
    void checkBreaking() {
        if (odeJoint != null && (feedback.f1.length() > breakingLinearForce || feedback.t1.length() > breakingTorque))
            detach();
    }
}
