/* Stand-in for Xith3D's com.xith3d.scenegraph.ColoringAttributes: keeps the shade model. */
package com.xith3d.scenegraph;

public class ColoringAttributes {
    public static final int SHADE_FLAT = 2;

    private int shadeModel;

    public void setShadeModel(int shadeModel) {
        this.shadeModel = shadeModel;
    }
}
