/* Stand-in for jME Physics 2's com.jmex.physics.PhysicsDebugger. jME Physics drew the collision geometries,
   joints and contacts of a space as outlines; that debug renderer is not rebuilt, so this draws nothing. */
package com.jmex.physics;

import com.jme.renderer.Renderer;

public class PhysicsDebugger {
    public static void drawPhysics(PhysicsSpace space, Renderer renderer) {
    }
}
