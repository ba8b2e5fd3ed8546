/* Stand-in for Xith3D's com.xith3d.scenegraph.Material: keeps the lighting colours of a surface. */
package com.xith3d.scenegraph;

import javax.vecmath.Color3f;

/**
 * The colours and switches are only stored here, with no getters, whereas Xith3D lights the shape
 * with them when it renders.
 */
public class Material {
    public static final int DIFFUSE = 2;

    private final Color3f ambientColor = new Color3f(0.2f, 0.2f, 0.2f);
    private final Color3f diffuseColor = new Color3f(1, 1, 1);
    private final Color3f emissiveColor = new Color3f();
    private final Color3f specularColor = new Color3f(1, 1, 1);
    private float shininess = 64;
    private int colorTarget = DIFFUSE;
    private boolean lightingEnable = true;

    public void setAmbientColor(Color3f color) {
        ambientColor.set(color);
    }

    public void setDiffuseColor(Color3f color) {
        diffuseColor.set(color);
    }

    public void setEmissiveColor(Color3f color) {
        emissiveColor.set(color);
    }

    public void setSpecularColor(Color3f color) {
        specularColor.set(color);
    }

    public void setShininess(float shininess) {
        this.shininess = shininess;
    }

    public void setColorTarget(int colorTarget) {
        this.colorTarget = colorTarget;
    }

    public void setLightingEnable(boolean lightingEnable) {
        this.lightingEnable = lightingEnable;
    }
}
