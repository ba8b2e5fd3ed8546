/* Stand-in for jME Physics 2's com.jmex.physics.impl.ode.geometry.OdeBox: a box collision shape, an ode4j box whose
   edge lengths are its local scale. */
package com.jmex.physics.impl.ode.geometry;

import com.jme.math.Vector3f;
import com.jmex.physics.PhysicsCollisionGeometry;

import org.ode4j.ode.DBox;
import org.ode4j.ode.OdeHelper;

public class OdeBox extends PhysicsCollisionGeometry {
    public OdeBox(String name) {
        super(name, OdeHelper.createBox(1, 1, 1));
    }

    public void setLocalScale(Vector3f scale) {
        super.setLocalScale(scale);
        ((DBox) getOdeGeom().getGeom()).setLengths(scale.x, scale.y, scale.z);
    }

    protected Vector3f getSize() {
        return getLocalScale().clone();
    }
}
