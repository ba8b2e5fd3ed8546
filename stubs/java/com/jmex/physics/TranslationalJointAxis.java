/* Stand-in for jME Physics 2's com.jmex.physics.TranslationalJointAxis: a sliding joint axis. */
package com.jmex.physics;

public class TranslationalJointAxis extends JointAxis {
    TranslationalJointAxis(Joint joint) {
        super(joint);
    }

    /** How far node2 has moved along this axis relative to node1 since the joint was attached; 0 when detached. */
    public float getPosition() {
        if (joint.node1 == null || joint.node2 == null)
            return 0;
        return joint.offset().subtractLocal(joint.attachedOffset).dot(direction);
    }
}
