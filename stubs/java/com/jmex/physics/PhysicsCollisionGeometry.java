/* Stand-in for jME Physics 2's com.jmex.physics.PhysicsCollisionGeometry: a collision shape, placed as a child of
   its physics node, with its ode4j geometry (in an odejava Geom). It is never drawn and takes no part in jME's
   picking or collision queries. */
package com.jmex.physics;

import com.jme.bounding.BoundingVolume;
import com.jme.intersection.CollisionResults;
import com.jme.intersection.PickResults;
import com.jme.math.Quaternion;
import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.jme.renderer.Renderer;
import com.jme.scene.Spatial;

import org.ode4j.math.DQuaternion;
import org.ode4j.ode.DBody;
import org.ode4j.ode.DGeom;
import org.odejava.Geom;

public abstract class PhysicsCollisionGeometry extends Spatial {
    private final Geom odeGeom;
    private PhysicsNode placedIn;

    protected PhysicsCollisionGeometry(String name, DGeom geom) {
        super(name);
        geom.setData(this);
        odeGeom = new Geom(geom);
    }

    public Geom getOdeGeom() {
        return odeGeom;
    }

    /**
     * Enables the geometry in node's collision space, where it lies in node: moving with node's body (relative to
     * its centre of mass), or fixed in the world when node has none.
     */
    void place(PhysicsNode node) {
        DGeom geom = odeGeom.getGeom();
        if (geom == null)
            return;
        geom.enable();
        DBody body = node.getOdeBody();
        if (placedIn != node || geom.getBody() != body) {
            if (geom.getSpace() != null)
                geom.getSpace().remove(geom);
            node.getSpace().geometries.add(geom);
            geom.setBody(body);
            placedIn = node;
            if (body == null) {
                Vector3f position = node.getLocalRotation().mult(getLocalTranslation()).addLocal(node.getLocalTranslation());
                geom.setPosition(position.x, position.y, position.z);
                geom.setQuaternion(toOde(node.getLocalRotation().mult(getLocalRotation())));
            }
        }
        if (body != null) {
            Vector3f offset = getLocalTranslation().subtract(((DynamicPhysicsNode) node).getCenterOfMass(null));
            geom.setOffsetPosition(offset.x, offset.y, offset.z);
            geom.setOffsetQuaternion(toOde(getLocalRotation()));
        }
    }

    static DQuaternion toOde(Quaternion q) {
        return new DQuaternion(q.w, q.x, q.y, q.z);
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
