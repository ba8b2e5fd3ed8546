/* Stand-in for jME Physics 2's com.jmex.physics.PhysicsSpace (jME Physics 2 is not served by any registry).
   It keeps its nodes, joints and contact callbacks; update moves each active dynamic node under the forces
   and torques added to it, in plain explicit Euler steps. No physics engine is rebuilt: there is no gravity,
   no collision detection and no joint solving, so joints and contact callbacks are kept as data only. */
package com.jmex.physics;

import com.jmex.physics.contact.ContactCallback;
import com.jmex.physics.impl.ode.OdePhysicsSpace;

import java.util.ArrayList;
import java.util.List;

public abstract class PhysicsSpace {
    final List<PhysicsNode> nodes = new ArrayList<PhysicsNode>();
    private final List<Joint> joints = new ArrayList<Joint>();
    private final List<ContactCallback> contactCallbacks = new ArrayList<ContactCallback>();
    private float updateRate = 100;
    private float pendingTime;

    public static PhysicsSpace create() {
        return new OdePhysicsSpace();
    }

    public abstract DynamicPhysicsNode createDynamicNode();

    public abstract StaticPhysicsNode createStaticNode();

    public Joint createJoint() {
        Joint joint = new Joint();
        joints.add(joint);
        return joint;
    }

    public List<ContactCallback> getContactCallbacks() {
        return contactCallbacks;
    }

    /** Steps per second; a rate of 0 or less makes each update one step of the time given. */
    public void setUpdateRate(float updateRate) {
        this.updateRate = updateRate;
    }

    public void update(float time) {
        if (updateRate <= 0) {
            step(time);
            return;
        }
        pendingTime += time;
        float stepSize = 1 / updateRate;
        while (pendingTime >= stepSize) {
            step(stepSize);
            pendingTime -= stepSize;
        }
    }

    private void step(float dt) {
        for (PhysicsNode node : new ArrayList<PhysicsNode>(nodes))
            if (node instanceof DynamicPhysicsNode)
                ((DynamicPhysicsNode) node).step(dt);
    }

    public void delete() {
        nodes.clear();
        joints.clear();
        contactCallbacks.clear();
    }
}
