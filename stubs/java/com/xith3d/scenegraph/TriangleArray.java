/* Stand-in for Xith3D's com.xith3d.scenegraph.TriangleArray: vertices taken three at a time as triangles. */
package com.xith3d.scenegraph;

public class TriangleArray extends Geometry {
    public TriangleArray(int vertexCount, int vertexFormat) {
        super(vertexCount, vertexFormat);
    }

    public float[] calculateFaceNormals() {
        return calculateFaceNormals(3);
    }
}
