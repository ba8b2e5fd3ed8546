/* Stand-in for jME Physics 2's com.jmex.physics.impl.ode.StaticPhysicsNodeImpl: the ODE kind of static node
   (the project tells node kinds apart by this class name). */
package com.jmex.physics.impl.ode;

import com.jmex.physics.StaticPhysicsNode;

public class StaticPhysicsNodeImpl extends StaticPhysicsNode {
    StaticPhysicsNodeImpl(OdePhysicsSpace space) {
        super(space);
    }
}
