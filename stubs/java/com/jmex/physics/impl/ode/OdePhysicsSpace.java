/* Stand-in for jME Physics 2's com.jmex.physics.impl.ode.OdePhysicsSpace: the ODE kind of physics space, with its
   odejava world and step settings (kept as data; the stepping is the plain one of PhysicsSpace). */
package com.jmex.physics.impl.ode;

import com.jmex.physics.DynamicPhysicsNode;
import com.jmex.physics.PhysicsSpace;
import com.jmex.physics.StaticPhysicsNode;

import org.odejava.World;

public class OdePhysicsSpace extends PhysicsSpace {
    private final World world = new World();
    private int stepFunction;
    private int stepInteractions = 20;

    public DynamicPhysicsNode createDynamicNode() {
        return new DynamicPhysicsNodeImpl(this);
    }

    public StaticPhysicsNode createStaticNode() {
        return new StaticPhysicsNodeImpl(this);
    }

    public World getODEJavaWorld() {
        return world;
    }

    public void setStepFunction(int stepFunction) {
        this.stepFunction = stepFunction;
    }

    public void setStepInteractions(int stepInteractions) {
        this.stepInteractions = stepInteractions;
    }

    public void setStepSize(float stepSize) {
        world.setStepSize(stepSize);
    }
}
