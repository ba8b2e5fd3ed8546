/* Stand-in for odejava's org.odejava.World: an ODE world; here it keeps its step size. */
package org.odejava;

public class World {
    private float stepSize = 0.05f;

    public void setStepSize(float stepSize) {
        this.stepSize = stepSize;
    }
}
