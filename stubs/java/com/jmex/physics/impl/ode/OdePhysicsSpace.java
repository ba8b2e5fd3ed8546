/* Stand-in for jME Physics 2's com.jmex.physics.impl.ode.OdePhysicsSpace: the ODE kind of physics space, with its
   odejava world (which keeps the step size) and its step settings: step function 0 steps the ode4j world exactly,
   any other its quick step with the given number of iterations. */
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

    protected void stepWorld(float dt) {
        if (stepFunction == 0) {
            odeWorld.step(dt);
            return;
        }
        odeWorld.setQuickStepNumIterations(stepInteractions);
        odeWorld.quickStep(dt);
    }
}
