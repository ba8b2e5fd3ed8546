/* Stand-in for jME Physics 2's com.jmex.physics.impl.ode.geometry.OdeMesh: a triangle-mesh collision shape holding
   a copy of a jME mesh's vertices and triangles in its odejava geometry. */
package com.jmex.physics.impl.ode.geometry;

import com.jme.math.Vector3f;
import com.jme.scene.TriMesh;
import com.jmex.physics.PhysicsCollisionGeometry;

import org.odejava.Geom;

public class OdeMesh extends PhysicsCollisionGeometry {
    private final Geom geom;
    private final int vertexCount;
    private final int triangleCount;
    private final Vector3f size = new Vector3f();

    public OdeMesh(TriMesh mesh) {
        super(mesh.getName());
        float[] vertices = new float[mesh.getVertexCount() * 3];
        mesh.getVertexBuffer().rewind();
        mesh.getVertexBuffer().get(vertices);
        int[] indices = new int[mesh.getIndexBuffer() == null ? 0 : mesh.getIndexBuffer().limit()];
        if (mesh.getIndexBuffer() != null) {
            mesh.getIndexBuffer().rewind();
            mesh.getIndexBuffer().get(indices);
        }
        Vector3f min = new Vector3f(), max = new Vector3f();
        for (int i = 0; i < vertices.length; i++) {
            min.set(i % 3, i < 3 ? vertices[i] : Math.min(min.get(i % 3), vertices[i]));
            max.set(i % 3, i < 3 ? vertices[i] : Math.max(max.get(i % 3), vertices[i]));
        }
        size.set(max.subtractLocal(min));
        geom = new Geom(vertices, indices);
        vertexCount = vertices.length / 3;
        triangleCount = indices.length / 3;
    }

    public Geom getOdeGeom() {
        return geom;
    }

    public int getVertexCount() {
        return vertexCount;
    }

    public int getTriangleCount() {
        return triangleCount;
    }

    /** The box around the vertices, scaled by the local scale. */
    protected Vector3f getSize() {
        return size.mult(getLocalScale());
    }
}
