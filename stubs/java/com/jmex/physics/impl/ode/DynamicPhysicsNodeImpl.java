/* Stand-in for jME Physics 2's com.jmex.physics.impl.ode.DynamicPhysicsNodeImpl: the ODE kind of dynamic node,
   with its odejava body. */
package com.jmex.physics.impl.ode;

import com.jme.math.Vector3f;
import com.jmex.physics.DynamicPhysicsNode;

import org.odejava.Body;

public class DynamicPhysicsNodeImpl extends DynamicPhysicsNode {
    /** Mass parameters set on the body become the node's (the products of inertia are not kept). */
    private final Body body = new Body() {
        public void setMassParameters(float mass, float cx, float cy, float cz, float i11, float i22, float i33,
                float i12, float i13, float i23) {
            setMass(mass);
            setCenterOfMass(new Vector3f(cx, cy, cz));
            setInertia(i11, i22, i33);
        }
    };

    DynamicPhysicsNodeImpl(OdePhysicsSpace space) {
        super(space);
    }

    public Body getBody() {
        return body;
    }
}
