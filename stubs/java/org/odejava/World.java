/* Stand-in for odejava's org.odejava.World: an ODE world; here it keeps the step size the project sets (the ode4j
   world itself is the physics space's, stepped by the time its update is given). */
package org.odejava;

public class World {
    private float stepSize = 0.05f;

    public void setStepSize(float stepSize) {
        this.stepSize = stepSize;
    }
}
