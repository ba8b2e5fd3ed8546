/* Stand-in for jME Physics 2's com.jmex.physics.PhysicsNode: a jME scene node that belongs to a physics space,
   with its material and its collision geometries as children; while it is active, each step of the space puts
   those geometries into its ode4j collision space where the node is. */
package com.jmex.physics;

import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.TriMesh;
import com.jme.scene.shape.Box;
import com.jmex.physics.impl.ode.geometry.OdeBox;
import com.jmex.physics.impl.ode.geometry.OdeMesh;
import com.jmex.physics.material.Material;

import org.ode4j.ode.DBody;

import java.nio.FloatBuffer;

public abstract class PhysicsNode extends Node {
    private final PhysicsSpace space;
    private boolean active = true;
    private Material material = Material.DEFAULT;

    protected PhysicsNode(PhysicsSpace space) {
        this.space = space;
        space.nodes.add(this);
    }

    public PhysicsSpace getSpace() {
        return space;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    boolean isActive() {
        return active;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    Material getMaterial() {
        return material;
    }

    /** The ode4j body the node's geometries move with; none for a static node. */
    protected DBody getOdeBody() {
        return null;
    }

    /** Before a step: puts the collision geometries of an active node into the collision space where the node is. */
    void place() {
        if (active && getChildren() != null)
            for (Spatial child : getChildren())
                if (child instanceof PhysicsCollisionGeometry)
                    ((PhysicsCollisionGeometry) child).place(this);
    }

    /** Takes the node out of its space. */
    public void delete() {
        setActive(false);
        space.nodes.remove(this);
    }

    /**
     * Gives physicsNode one collision geometry for each triangle mesh under node, placed where the mesh is in
     * the world: a copy of the mesh when triangleAccurate (a jME Box stays a box), else a box around its vertices.
     */
    public static void generatePhysicsGeometry(Node node, PhysicsNode physicsNode, boolean triangleAccurate) {
        node.updateGeometricState(0, true);
        physicsNode.updateWorldVectors();
        addGeometries(node, physicsNode, triangleAccurate);
    }

    private static void addGeometries(Spatial spatial, PhysicsNode physicsNode, boolean triangleAccurate) {
        if (spatial instanceof Node) {
            if (((Node) spatial).getChildren() != null)
                for (Spatial child : ((Node) spatial).getChildren())
                    addGeometries(child, physicsNode, triangleAccurate);
            return;
        }
        if (!(spatial instanceof TriMesh))
            return;
        TriMesh mesh = (TriMesh) spatial;
        if (mesh.getVertexCount() == 0)
            return;
        Quaternion toNode = physicsNode.getWorldRotation().inverse();
        Vector3f scale = mesh.getWorldScale().divide(physicsNode.getWorldScale());
        Spatial geometry;
        if (triangleAccurate && !(mesh instanceof Box)) {
            geometry = new OdeMesh(mesh, scale);
            geometry.setLocalTranslation(physicsNode.worldToLocal(mesh.getWorldTranslation(), new Vector3f()));
        } else {
            FloatBuffer vertices = mesh.getVertexBuffer();
            Vector3f min = new Vector3f(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
            Vector3f max = min.negate();
            for (int i = 0; i < mesh.getVertexCount() * 3; i++) {
                min.set(i % 3, Math.min(min.get(i % 3), vertices.get(i)));
                max.set(i % 3, Math.max(max.get(i % 3), vertices.get(i)));
            }
            geometry = new OdeBox(mesh.getName());
            Vector3f centre = mesh.localToWorld(min.add(max).multLocal(0.5f), new Vector3f());
            geometry.setLocalTranslation(physicsNode.worldToLocal(centre, new Vector3f()));
            geometry.setLocalScale(max.subtract(min).multLocal(scale));
        }
        geometry.setLocalRotation(toNode.mult(mesh.getWorldRotation()));
        physicsNode.attachChild(geometry);
    }
}
