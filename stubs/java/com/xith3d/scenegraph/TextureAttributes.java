/* Stand-in for Xith3D's com.xith3d.scenegraph.TextureAttributes: keeps the texture mode and blend colour. */
package com.xith3d.scenegraph;

import javax.vecmath.Color4f;

/**
 * These settings are only stored here, whereas Xith3D combines texture and colour by them.
 */
public class TextureAttributes {
    public static final int MODULATE = 2;

    private int textureMode = MODULATE;
    private final Color4f textureBlendColor = new Color4f();
    private int perspectiveCorrectionMode;

    public void setTextureMode(int textureMode) {
        this.textureMode = textureMode;
    }

    public void setTextureBlendColor(Color4f color) {
        textureBlendColor.set(color);
    }

    public void setPerspectiveCorrectionMode(int perspectiveCorrectionMode) {
        this.perspectiveCorrectionMode = perspectiveCorrectionMode;
    }
}
