/* Stand-in for Xith3D's com.xith3d.scenegraph.RenderingAttributes: keeps the depth-buffer switches. */
package com.xith3d.scenegraph;

/**
 * These switches are only stored here, whereas Xith3D applies these depth tests.
 */
public class RenderingAttributes {
    private boolean depthBufferEnable = true;
    private boolean depthBufferWriteEnable = true;

    public void setDepthBufferEnable(boolean depthBufferEnable) {
        this.depthBufferEnable = depthBufferEnable;
    }

    public void setDepthBufferWriteEnable(boolean depthBufferWriteEnable) {
        this.depthBufferWriteEnable = depthBufferWriteEnable;
    }
}
