/* Stand-in for jME Physics 2's com.jmex.physics.impl.ode.geometry.OdeMesh: a triangle-mesh collision shape, an
   ode4j triangle mesh holding a copy of a jME mesh's vertices (scaled) and triangles. */
package com.jmex.physics.impl.ode.geometry;

import com.jme.math.Vector3f;
import com.jme.scene.TriMesh;
import com.jmex.physics.PhysicsCollisionGeometry;

import org.ode4j.ode.DTriMesh;
import org.ode4j.ode.DTriMeshData;
import org.ode4j.ode.OdeHelper;

public class OdeMesh extends PhysicsCollisionGeometry {
    private final int vertexCount;
    private final int triangleCount;
    private final Vector3f size = new Vector3f();

    public OdeMesh(TriMesh mesh, Vector3f scale) {
        super(mesh.getName(), OdeHelper.createTriMesh(null, OdeHelper.createTriMeshData(), null, null, null));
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
            vertices[i] *= scale.get(i % 3);
            min.set(i % 3, i < 3 ? vertices[i] : Math.min(min.get(i % 3), vertices[i]));
            max.set(i % 3, i < 3 ? vertices[i] : Math.max(max.get(i % 3), vertices[i]));
        }
        size.set(max.subtractLocal(min));
        DTriMeshData data = OdeHelper.createTriMeshData();
        data.build(vertices, indices);
        data.preprocess();
        ((DTriMesh) getOdeGeom().getGeom()).setTrimeshData(data);
        vertexCount = vertices.length / 3;
        triangleCount = indices.length / 3;
    }

    public int getVertexCount() {
        return vertexCount;
    }

    public int getTriangleCount() {
        return triangleCount;
    }

    /** The box around the vertices. */
    protected Vector3f getSize() {
        return size.clone();
    }
}
