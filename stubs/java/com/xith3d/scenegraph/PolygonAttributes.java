/* Stand-in for Xith3D's com.xith3d.scenegraph.PolygonAttributes: keeps face culling and polygon mode. */
package com.xith3d.scenegraph;

/**
 * These settings are only stored here, whereas Xith3D culls and fills polygons by them.
 */
public class PolygonAttributes {
    public static final int CULL_NONE = 0;
    public static final int POLYGON_FILL = 2;

    private int cullFace = 1;
    private int polygonMode = POLYGON_FILL;
    private boolean backFaceNormalFlip;

    public void setCullFace(int cullFace) {
        this.cullFace = cullFace;
    }

    public void setPolygonMode(int polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setBackFaceNormalFlip(boolean backFaceNormalFlip) {
        this.backFaceNormalFlip = backFaceNormalFlip;
    }
}
