/* Stand-in for Xith3D's com.xith3d.scenegraph.Background: a leaf holding the geometry drawn behind the scene. */
package com.xith3d.scenegraph;

public class Background extends Node {
    private BranchGroup geometry;

    public void setGeometry(BranchGroup geometry) {
        this.geometry = geometry;
    }
}
