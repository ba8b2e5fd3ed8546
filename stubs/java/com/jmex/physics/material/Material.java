/* Stand-in for jME Physics 2's com.jmex.physics.material.Material: a named physics material with its density and
   the contact surface it gives (friction coefficient and bounce). */
package com.jmex.physics.material;

public class Material {
    public static final Material DEFAULT = new Material("default", 1, 1, 0);
    public static final Material RUBBER = new Material("rubber", 0.95f, 1.5f, 0.4f);

    private final String name;
    private final float density;
    private final float mu;
    private final float bounce;

    private Material(String name, float density, float mu, float bounce) {
        this.name = name;
        this.density = density;
        this.mu = mu;
        this.bounce = bounce;
    }

    public float getDensity() {
        return density;
    }

    public float getMu() {
        return mu;
    }

    public float getBounce() {
        return bounce;
    }
}
