/* Stand-in for jME Physics 2's com.jmex.physics.impl.ode.geometry.OdeBox: a box collision shape whose edge
   lengths are its local scale. */
package com.jmex.physics.impl.ode.geometry;

import com.jme.math.Vector3f;
import com.jmex.physics.PhysicsCollisionGeometry;

public class OdeBox extends PhysicsCollisionGeometry {
    public OdeBox(String name) {
        super(name);
    }

    protected Vector3f getSize() {
        return getLocalScale().clone();
    }
}
