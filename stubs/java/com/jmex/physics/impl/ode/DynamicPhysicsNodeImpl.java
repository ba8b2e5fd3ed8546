/* Stand-in for jME Physics 2's com.jmex.physics.impl.ode.DynamicPhysicsNodeImpl: the ODE kind of dynamic node,
   with its odejava body. */
package com.jmex.physics.impl.ode;

import com.jme.math.Vector3f;
import com.jmex.physics.DynamicPhysicsNode;

import org.ode4j.ode.DMass;
import org.ode4j.ode.OdeHelper;
import org.odejava.Body;

public class DynamicPhysicsNodeImpl extends DynamicPhysicsNode {
    /** Mass parameters set on the body become those of the node's ode4j body; the centre becomes the node's. */
    private final Body body = new Body() {
        public void setMassParameters(float mass, float cx, float cy, float cz, float i11, float i22, float i33,
                float i12, float i13, float i23) {
            DMass m = OdeHelper.createMass();
            m.setParameters(mass, 0, 0, 0, i11, i22, i33, i12, i13, i23);
            getOdeBody().setMass(m);
            setCenterOfMass(new Vector3f(cx, cy, cz));
        }
    };

    DynamicPhysicsNodeImpl(OdePhysicsSpace space) {
        super(space);
    }

    public Body getBody() {
        return body;
    }
}
