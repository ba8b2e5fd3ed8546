/* Stand-in for odejava's org.odejava.Body: an ODE rigid body. The ODE kind of dynamic node supplies the body,
   which applies the mass parameters to that node's ode4j body. */
package org.odejava;

public abstract class Body {
    /** Mass, centre of mass and inertia tensor (i11, i22, i33 on the diagonal, i12, i13, i23 off it). */
    public abstract void setMassParameters(float mass, float cx, float cy, float cz, float i11, float i22, float i33,
            float i12, float i13, float i23);
}
