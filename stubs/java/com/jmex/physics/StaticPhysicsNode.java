/* Stand-in for jME Physics 2's com.jmex.physics.StaticPhysicsNode: a physics node that never moves. */
package com.jmex.physics;

public abstract class StaticPhysicsNode extends PhysicsNode {
    protected StaticPhysicsNode(PhysicsSpace space) {
        super(space);
    }
}
