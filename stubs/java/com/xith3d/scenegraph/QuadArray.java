/* Stand-in for Xith3D's com.xith3d.scenegraph.QuadArray: vertices taken four at a time as quads. */
package com.xith3d.scenegraph;

public class QuadArray extends Geometry {
    public QuadArray(int vertexCount, int vertexFormat) {
        super(vertexCount, vertexFormat);
    }

    public float[] calculateFaceNormals() {
        return calculateFaceNormals(4);
    }
}
