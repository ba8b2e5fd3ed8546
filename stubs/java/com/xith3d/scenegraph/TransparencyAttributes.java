/* Stand-in for Xith3D's com.xith3d.scenegraph.TransparencyAttributes: keeps the mode, value and blend functions. */
package com.xith3d.scenegraph;

/**
 * Mode, value and blend functions are only stored here, whereas Xith3D blends the shape's pixels
 * by them when it renders.
 */
public class TransparencyAttributes {
    public static final int BLENDED = 2;
    public static final int BLEND_SRC_ALPHA = 2;
    public static final int BLEND_ONE_MINUS_SRC_ALPHA = 3;

    private int transparencyMode = 4;
    private float transparency;
    private int srcBlendFunction = BLEND_SRC_ALPHA;
    private int dstBlendFunction = BLEND_ONE_MINUS_SRC_ALPHA;

    public TransparencyAttributes() {
    }

    public TransparencyAttributes(int mode, float transparency) {
        this.transparencyMode = mode;
        this.transparency = transparency;
    }

    public TransparencyAttributes(int mode, float transparency, int srcBlendFunction, int dstBlendFunction) {
        this(mode, transparency);
        this.srcBlendFunction = srcBlendFunction;
        this.dstBlendFunction = dstBlendFunction;
    }

    public void setTransparencyMode(int mode) {
        this.transparencyMode = mode;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    public void setSrcBlendFunction(int function) {
        this.srcBlendFunction = function;
    }

    public void setDstBlendFunction(int function) {
        this.dstBlendFunction = function;
    }
}
