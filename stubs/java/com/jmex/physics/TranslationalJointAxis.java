/* Stand-in for jME Physics 2's com.jmex.physics.TranslationalJointAxis: a sliding joint axis, handed on to the
   joint's ode4j slider. */
package com.jmex.physics;

import org.ode4j.ode.DBody;
import org.ode4j.ode.DSliderJoint;

public class TranslationalJointAxis extends JointAxis {
    TranslationalJointAxis(Joint joint) {
        super(joint);
    }

    /** How far the joint's slider has moved along this axis; 0 before the joint's first step and once detached. */
    public float getPosition() {
        return joint.odeJoint == null ? 0 : (float) ((DSliderJoint) joint.odeJoint).getPosition();
    }

    /** The motor's force is the acceleration times node2's mass. */
    float inertia(DBody body) {
        return (float) body.getMass().getMass();
    }
}
