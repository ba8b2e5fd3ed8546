/* Stand-in for jME Physics 2's com.jmex.physics.material.Material: a named physics material with its density. */
package com.jmex.physics.material;

public class Material {
    public static final Material DEFAULT = new Material("default", 1);
    public static final Material RUBBER = new Material("rubber", 0.95f);

    private final String name;
    private final float density;

    private Material(String name, float density) {
        this.name = name;
        this.density = density;
    }

    public float getDensity() {
        return density;
    }
}
