/* Stand-in for odejava's org.odejava.Geom (odejava is not served by any registry): holds an ode4j collision
   geometry until it is deleted. */
package org.odejava;

import org.ode4j.ode.DGeom;

public class Geom {
    private DGeom geom;

    public Geom(DGeom geom) {
        this.geom = geom;
    }

    /** The ode4j geometry; null once deleted. */
    public DGeom getGeom() {
        return geom;
    }

    /** Destroys the ode4j geometry, which leaves its collision space. */
    public void delete() {
        if (geom != null)
            geom.destroy();
        geom = null;
    }
}
