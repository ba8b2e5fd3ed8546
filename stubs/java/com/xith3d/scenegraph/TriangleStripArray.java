/* Stand-in for Xith3D's com.xith3d.scenegraph.TriangleStripArray: vertices in strips of the given lengths. */
package com.xith3d.scenegraph;

import java.util.BitSet;

public class TriangleStripArray extends Geometry {
    private final int[] stripVertexCounts;
    private final BitSet capabilities = new BitSet();

    public TriangleStripArray(int vertexCount, int vertexFormat, int[] stripVertexCounts) {
        super(vertexCount, vertexFormat);
        this.stripVertexCounts = stripVertexCounts.clone();
    }

    public void setCapability(int bit) {
        capabilities.set(bit);
    }
}
