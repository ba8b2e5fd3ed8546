/* Stand-in for odejava's org.odejava.Geom (odejava is not served by any registry): an ODE collision geometry,
   here the triangle data of a mesh, until it is deleted. */
package org.odejava;

public class Geom {
    private float[] vertices;
    private int[] indices;

    public Geom(float[] vertices, int[] indices) {
        this.vertices = vertices;
        this.indices = indices;
    }

    /** Releases the geometry's data. */
    public void delete() {
        vertices = null;
        indices = null;
    }
}
