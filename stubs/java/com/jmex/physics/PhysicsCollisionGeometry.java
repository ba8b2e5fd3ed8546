/* Stand-in for jME Physics 2's com.jmex.physics.PhysicsCollisionGeometry: a collision shape, placed as a child of
   its physics node. It is never drawn and takes no part in jME's picking or collision queries. */
package com.jmex.physics;

import com.jme.bounding.BoundingVolume;
import com.jme.intersection.CollisionResults;
import com.jme.intersection.PickResults;
import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.jme.renderer.Renderer;
import com.jme.scene.Spatial;

public abstract class PhysicsCollisionGeometry extends Spatial {
    protected PhysicsCollisionGeometry(String name) {
        super(name);
    }

    /** The size of the box around the shape, in the physics node's units. */
    protected abstract Vector3f getSize();

    protected float getVolume() {
        Vector3f size = getSize();
        return size.x * size.y * size.z;
    }

    public int getVertexCount() {
        return 0;
    }

    public int getTriangleCount() {
        return 0;
    }

    public void draw(Renderer renderer) {
    }

    public void updateModelBound() {
    }

    public void setModelBound(BoundingVolume bound) {
    }

    public void updateWorldBound() {
    }

    public void findCollisions(Spatial scene, CollisionResults results) {
    }

    public boolean hasCollision(Spatial scene, boolean checkTriangles) {
        return false;
    }

    public void findPick(Ray ray, PickResults results) {
    }
}
